/*
 * Tracks each watch connection through its stages and reports connection and time-adjust events to
 * Analytics. AnalyticsServer keeps one AnalyticsCasioLibServer per BluetoothDevice, which
 * getCasioLibServer creates and later calls reuse across connections. It forwards
 * GattClientService connection-state callbacks to that entry. Each entry records device details in
 * onConnected, moves its ConnectionStep forward, sends events at configuration finish or
 * disconnect, and clears itself on disconnect for the next connection. onConnected and the setters
 * have no effect until getCasioLibServer has created the device's entry.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.dradania.casiolib.analytics.Analytics.Action;
import com.dradania.casiolib.analytics.Analytics.Category;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 複数スレッドから呼び出される可能性が存在する.
 */
public class AnalyticsServer {

    /**
     * Stage reached in the current connection. Its value is added to the connection-kind base in
     * sendConnectionStateAnalytics, so the last digit of the reported number shows how far the
     * connection got.
     */
    public static enum ConnectionStep {
        NONE(0),
        CONNECTED(1),
        DISCOVER_SERVICES(2),
        FINISH_CONFIG(3);

        private final int mValue;
        private ConnectionStep(final int aValue) {
            mValue = aValue;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * 時刻修正を行った場合の消去状態とする接続からの経過時間.
     */
    private static final long TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS = 2 * 1000;
    //------------------------------
    // メンバー変数
    //------------------------------
    private final GattClientService mGattClientService;
    /**
     * Entries are only ever added, by getCasioLibServer, and never removed; a disconnect resets an
     * entry's state instead. The concurrent map lets callbacks on different threads look up
     * entries without extra locking.
     */
    private final Map<BluetoothDevice, AnalyticsCasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<BluetoothDevice, AnalyticsCasioLibServer>();

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(final ConnectionStateChangeArgs aArgs) {
            // Callbacks for devices with no entry are ignored. CONNECTED here is treated as the
            // end of configuration, which is separate from the link-level connect handled by
            // onConnected.
            final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aArgs.mDevice);
            if (connectInfo != null) {
                switch (aArgs.mConnectionState) {
                case DISCONNECTED:  // 切断.
                    connectInfo.onDisconnected();
                    break;

                case CONNECTED:  // 接続完了.
                    connectInfo.onFinishConfig(aArgs.mWfsBlefKindsOfConnection);
                    break;

                default:
                    break;
                }
            }
        }

        @Override
        public void onScanCallBackFailed() {
        }

        @Override
        public void onBluetoothStateChange(final int aState) {
        }

        @Override
        public void onFinishedReadAirVersion(final boolean aResult) {
        }

        @Override
        public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
        }
    };

    //------------------------------
    // メンバー関数
    //------------------------------

    /**
     * Instantiates a new analytics server.
     *
     * @param aService
     *            the service
     */
    public AnalyticsServer(final GattClientService aService) {
        mGattClientService = aService;
        aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    }

    /**
     * リソースの解放を行う.
     */
    public void close() {
        // The listener stays registered until this call. Each entry is detached from its watch
        // client and time service, but the entries themselves stay in the map.
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        for (final AnalyticsCasioLibServer connectInfo : mCasioLibServerMap.values()) {
            connectInfo.removeServiceListeners();
        }
    }

    /**
     * Execコマンドのシーケンス結果を取得する.
     *
     * @param aDevice the device with the forward socket
     * @return the seqResultInfo
     */
    public WatchDataSequenceResultInfo getAirDataSequenceResultInfo(final BluetoothDevice aDevice) {
        final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        return connectInfo == null ? null : connectInfo.getAirDataSequenceResultInfo();
    }

    /**
     * Gets the ICasioLibServer implementation.
     *
     * @param aDevice
     *            the device
     * @return the CasioLibServer
     */
    public ICasioLibServer getCasioLibServer(final BluetoothDevice aDevice) {
        // Each call reattaches the listeners to the device's current ConnectWatchClient and sets
        // the step to DISCOVER_SERVICES. Calling it therefore records that services have been
        // discovered for the current connection.
        AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        if (connectInfo == null) {
            // 接続情報をnull　→切断済みならmGattClientServiceから取得だと存在しないので.
            connectInfo = new AnalyticsCasioLibServer(aDevice);
            mCasioLibServerMap.put(aDevice, connectInfo);
        }
        connectInfo.resetServiceListeners();
        connectInfo.onServicesDiscovered();
        return connectInfo;
    }

    /**
     * Called to indicate that connect state change.
     *
     * @param aDevice
     *            the device(forwarding port)
     */
    public void onConnected(final BluetoothDevice aDevice) {
        // Does nothing before getCasioLibServer has created the entry; the same holds for each
        // setter below.
        final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        if (connectInfo == null) {
            return;
        }

        connectInfo.onConnected();
    }

    /**
     * Execコマンドのシーケンス結果を設定する.
     *
     * @param aDevice
     *            the device
     * @param aInfo
     *            the seqResultInfo
     */
    public void setAirDataSequenceResultInfo(final BluetoothDevice aDevice, final WatchDataSequenceResultInfo aInfo) {
        final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        if (connectInfo == null) {
            return;
        }

        connectInfo.setAirDataSequenceResultInfo(aInfo);
    }

    /**
     * 現在の接続の解析データの収集を無効にする.
     */
    public void setDisableAnalyticsOnCurrentConnection(final BluetoothDevice aDevice) {
        final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        if (connectInfo == null) {
            return;
        }

        connectInfo.setDisableAnalyticsOnCurrentConnection();
    }

    /**
     * ユーザー動作により切断要求を実行したことを設定.
     *
     * @param aDevice
     */
    public void setDisconnectedFromUser(final BluetoothDevice aDevice) {
        final AnalyticsCasioLibServer connectInfo = mCasioLibServerMap.get(aDevice);
        if (connectInfo == null) {
            return;
        }

        connectInfo.setDisconnectedFromUser();
    }

    //------------------------------
    // インナークラス
    //------------------------------
    /**
     * 複数スレッドから呼び出される可能性が存在する.
     */
    public final class AnalyticsCasioLibServer implements ICasioLibServer, RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener,
    IOnRemoteRssiChangedListener {
        private final BluetoothDevice mDevice;
        private ConnectWatchClient mConnectWatchClient = null;
        private RemoteCasioCurrentTimeService mCasioCurrentTimeService = null;
        /**
         * clear resets this to true, so setDisableAnalyticsOnCurrentConnection affects only the
         * connection in progress.
         */
        private boolean mEnableAnalytics;

        private ConnectionStep mConnectionStep;
        private String mDeviceName;
        private DeviceType mDeviceType;
        private boolean mIsConnectNewDevice;
        private ConnectType mConnectType;
        /**
         * Kind of connection received at configuration finish, and -1 until then. Values 2, 3 and
         * 4 select their own base in getKindsOfConnectionValue. Value 3 also marks a
         * time-correction connection for watches that do not pair.
         */
        private int mWfsBlefKindsOfConnection;
        private long mConnectedElapsedTime;
        /**
         * elapsedRealtime of the last successful current-time write, compared with the disconnect
         * time in isTimeAdjust.
         */
        private long mWriteCurrentTimeServiceTime = 0;
        private boolean mIsDisconnectedFromUser;
        private int[] mRssiArray = new int[0];
        private WatchDataSequenceResultInfo mAirDataSequenceResultInfo;
        /**
         * Guards only mAirDataSequenceResultInfo; the other fields are written without it.
         */
        private final Object mAirDataSequenceResultInfoLock = new Object();
        //------------------------------
        // メンバー関数
        //------------------------------

        /**
         * Instantiates a new analytics casio lib server.
         *
         * @param aDevice the device
         */
        public AnalyticsCasioLibServer(final BluetoothDevice aDevice) {
            mDevice = aDevice;
            clear();
        }

        /**
         * Returns the entry to its pre-connection state. It runs on construction and at the end of
         * onDisconnected, after every event for the ended connection has been sent, because those
         * sends read the fields it resets.
         */
        private void clear() {
            removeServiceListeners();
            mConnectWatchClient = null;
            mCasioCurrentTimeService = null;

            mEnableAnalytics = true;
            mConnectionStep = ConnectionStep.NONE;
            mDeviceName = null;
            mDeviceType = null;
            mIsConnectNewDevice = false;
            mConnectType = null;
            mWfsBlefKindsOfConnection = -1;
            mConnectedElapsedTime = 0;
            mIsDisconnectedFromUser = false;
            mRssiArray = new int[0];
            mAirDataSequenceResultInfo = null;
        }

        @Override
        public void close() {
        }

        /**
         * Execコマンドのシーケンス結果を取得する.
         *
         * @return the seqResultInfo
         */
        public WatchDataSequenceResultInfo getAirDataSequenceResultInfo() {
            synchronized(mAirDataSequenceResultInfoLock) {
                return mAirDataSequenceResultInfo;
            }
        }

        // 接続種別ごとの基準値
        private int getKindsOfConnectionValue() {
            // Base values are 30, 40 and 50 for connection kinds 2, 3 and 4, then 10 for a watch
            // that was not yet paired and 20 otherwise. The kind checks come first, so a new
            // device connecting with kind 3 still gets 40.
            if (mWfsBlefKindsOfConnection == 2) {
                return 30;

            } else if (mWfsBlefKindsOfConnection == 3) {
                return 40;

            } else if (mWfsBlefKindsOfConnection == 4) {
                return 50;

            } else if (mIsConnectNewDevice) {
                return 10;

            } else {
                return 20;
            }
        }

        /**
         * 時刻修正を行ったタイミングか検出する.
         *
         * @return 当該の時刻修正を行ったタイミングの場合 true
         */
        private boolean isTimeAdjust() {
            // True within two seconds of the last successful time write. For a write at elapsed
            // 100000 ms and a check at 101500 ms, the gap of 1500 is under 2000, so the disconnect
            // counts as a time adjust.
            return SystemClock.elapsedRealtime() - mWriteCurrentTimeServiceTime < TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS;
        }

        @Override
        public void onChangedRemoteRssi(final int[] aRssiArray) {
            mRssiArray = aRssiArray;
        }

        /**
         * 接続されたときの処理
         */
        public void onConnected() {
            // Reads name, type and pairing state from the service's WatchInfo, which must exist
            // for the device. A watch not yet paired counts as a new device for the base value.
            mConnectionStep = ConnectionStep.CONNECTED;
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
            mDeviceName = watchInfo.getDeviceName();
            mDeviceType = watchInfo.getDeviceType();
            mIsConnectNewDevice = !watchInfo.isPaired();
            mConnectedElapsedTime = SystemClock.elapsedRealtime();
        }

        /**
         * 切断されたときの処理
         */
        private void onDisconnected() {
            // A sequence still held at disconnect is marked as ended by disconnection before the
            // entry is cleared.
            synchronized(mAirDataSequenceResultInfoLock) {
                if (mAirDataSequenceResultInfo != null) {
                    mAirDataSequenceResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.DISCONNECT);
                }
            }

            sendConnectedAnalyticsOnDisconnect();
            // A connection that reached FINISH_CONFIG already reported its state in
            // onFinishConfig, so only an earlier drop is reported here. For example, a new device
            // dropped at CONNECTED gives 10 + 1 = 11.
            if (mConnectionStep != ConnectionStep.FINISH_CONFIG) {
                sendConnectionStateAnalytics();
            }

            clear();
        }

        /**
         * 設定が完了した(AirWorksを呼び出すなど、アクションを開始する前)
         */
        private void onFinishConfig(final int aWfsBlefKindsOfConnection) {
            mConnectionStep = ConnectionStep.FINISH_CONFIG;
            mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
            // The connect event needs the connect type. If the type is not known yet,
            // setConnectType sends the event once it arrives, so whichever of the two comes second
            // triggers the send.
            if (mConnectType != null) {
                sendConnectedAnalyticsOnFinishConfig();
            }
            sendConnectionStateAnalytics();
        }

        /**
         * サービスの検出が終了したときの処理
         */
        private void onServicesDiscovered() {
            mConnectionStep = ConnectionStep.DISCOVER_SERVICES;
        }

        /**
         * RemoteWatchService の WriteCurrentTime が呼び出されたとき.
         */
        private void onWriteCurrentTimeService() {
            // CTSにWriteを実行した場合。
            // 実際にはWriteの開始でも、終了でもないが複数回実行された場合の誤差は大目にみる
            mWriteCurrentTimeServiceTime = SystemClock.elapsedRealtime();
        }

        private void removeServiceListeners() {
            if (mConnectWatchClient != null) {
                mConnectWatchClient.removeOnRemoteRssiChangedListener(this);
            }
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.removeListener(this);
                mCasioCurrentTimeService = null;
            }
        }

        private void sendConnectedAnalytics(final Action aAction) {
            Log.d(Tag.OTHER, "sendConnectedAnalytics() device=" + mDeviceName + ", enable=" + mEnableAnalytics + ", action=" + aAction);

            // Skips the event when analytics are off for this connection or no device name was
            // read, because the name is used as the event label.
            if (!mEnableAnalytics) {
                return;
            }
            if (mDeviceName == null) {
                return;
            }

            CasioLib.getInstance().getAnalytics().sendEventTracker(Category.WATCH, aAction, mDeviceName);
        }

        private void sendConnectedAnalyticsOnDisconnect() {
            // Watches that do not pair sent their event at configuration finish. A connection that
            // never reached FINISH_CONFIG scheduled nothing. Both cases return here.
            if (mDeviceType == null || mDeviceType.isNoPairing()) {
                // 接続電文が未送信
                return;
            }
            if (mConnectionStep != ConnectionStep.FINISH_CONFIG) {
                // アクションが未開始
                return;
            }

            // Cancels the CONNECT event if its two-second delay from configuration finish has not
            // yet run out. Then, if the last time write was under two seconds ago, TIME_ADJUST is
            // sent, so a short connection used to write the time is reported as a time adjust.
            mGattClientService.cancel(ScheduledTaskService.getType("private/connect_event_tracker", mDevice));
            if (isTimeAdjust()) {
                // WriteCTS の経過時間が少ない場合は時刻修正とみなす
                sendConnectedAnalytics(Action.TIME_ADJUST);
            }
        }

        private void sendConnectedAnalyticsOnFinishConfig() {
            if (mDeviceType == null) {
                return;
            }
            // Watches that do not pair send at once: kind 3 counts as a time adjust, and any other
            // kind as a connect.
            if (mDeviceType.isNoPairing()) {
                // コマンド操作のみ時計
                // 時刻補正の接続なら時刻修正、それ以外は接続として送信する
                if (mWfsBlefKindsOfConnection == 3) {
                    sendConnectedAnalytics(Action.TIME_ADJUST);
                } else {
                    sendConnectedAnalytics(Action.CONNECT);
                }

            } else {
                // 接続イベントは遅延して送信し、その前に切断された場合はキャンセルする。
                if (mConnectType == ConnectType.NORMAL) {
                    // Only NORMAL connections schedule the event, keyed per device so that
                    // sendConnectedAnalyticsOnDisconnect can cancel it. Paired watches with other
                    // connect types send no connect event.
                    mGattClientService.schedule(
                            ScheduledTaskService.getType("private/connect_event_tracker", mDevice),
                            new Runnable() {
                                @Override
                                public void run() {
                                    sendConnectedAnalytics(Action.CONNECT);
                                }
                            },
                            TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS);
                }
            }
        }

        private void sendConnectionStateAnalytics() {
            // For example, kind 3 at FINISH_CONFIG gives 40 + 3 = 43, and a known device with kind
            // -1 dropped at DISCOVER_SERVICES gives 20 + 2 = 22. The value is computed before the
            // checks, so it always appears in the log.
            final long value = getKindsOfConnectionValue() + mConnectionStep.getValue();

            Log.d(Tag.OTHER, "sendConnectionStateAnalytics() device=" + mDeviceName + ", value=" + value + ", enable=" + mEnableAnalytics + ", kinds=" + mWfsBlefKindsOfConnection + ", connectType=" + mConnectType + ", connectionStep=" + mConnectionStep);

            if (!mEnableAnalytics) {
                return;
            }
            if (mDeviceName == null) {
                return;
            }
            if (mDeviceType == null) {
                return;
            }

            // NONE means no connection stage was recorded, so there is nothing to report.
            if (mConnectionStep == ConnectionStep.NONE) {
                return;
            }

            // FINDME connections of paired watches are not reported; watches that do not pair are
            // reported whatever the connect type.
            if (!mDeviceType.isNoPairing()) {
                if (mConnectType == ConnectType.FINDME) {
                    return;
                }
            }

            // The device name goes in the action slot and the number in the label, through the
            // overload that takes a raw action string.
            CasioLib.getInstance().getAnalytics().sendEventTracker(Category.CONNECTION_STATUS, mDeviceName, String.valueOf(value));
        }

        /**
         * Execコマンドのシーケンス結果を設定する.
         *
         * @param aInfo
         *            the seqResultInfo
         */
        public void setAirDataSequenceResultInfo(final WatchDataSequenceResultInfo aInfo) {
            synchronized(mAirDataSequenceResultInfoLock) {
                mAirDataSequenceResultInfo = aInfo;
            }
        }

        private void setConnectType(final ConnectType aType) {
            mConnectType = aType;
            // If configuration already finished while the type was still unknown, the connect
            // event is sent now.
            if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                // 構成完了後に接続種別が設定された場合
                sendConnectedAnalyticsOnFinishConfig();
            }
        }

        /**
         * 現在の接続の解析データの収集を無効にする.
         */
        public void setDisableAnalyticsOnCurrentConnection() {
            mEnableAnalytics =false;
        }

        /**
         * ユーザー動作により切断要求を実行したことを設定.
         */
        public void setDisconnectedFromUser() {
            mIsDisconnectedFromUser = true;
        }

        @Override
        public void onFinishedConfiguration(final ConnectType aType, final int aWfsBlefKinds) {
            setConnectType(aType);
        }

        @Override
        public void onWriteCurrentTime(final int aStatus, final boolean aIsHostTime) {
            Log.d(Tag.BLUETOOTH, "WAC-11630 AnalyticsServer.AnalyticsCasioLibServer.onWriteCurrentTime() aStatus=" + aStatus);
            // Only a successful write starts the time-adjust window; a failed write leaves the
            // previous timestamp in place.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                onWriteCurrentTimeService();
            }
        }

        @Override
        public void onWriteLocalTimeInformation(final int aStatus) {
        }

        public void resetServiceListeners() {
            removeServiceListeners();
            // Looks up the device's current client on each call, since a reconnect can bring a new
            // one. The client must exist, while a missing time service only skips that listener.
            mConnectWatchClient = mGattClientService.getConnectWatchClient(mDevice);
            mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();

            mConnectWatchClient.addOnRemoteRssiChangedListener(this);
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.addListener(this);
            }
        }
    }
}
