/*
 * Manages one BLE link to one watch: it checks companion association, bonds when the device type
 * needs it, and opens a new BluetoothGatt or reconnects the old one. Every GATT event passes
 * through the inner callback, which waits for bonding after connecting, discovers services, builds
 * per-service wrappers and feature servers, and then runs an asynchronous configuration whose
 * result makes the link CONNECTED, retries it, or fails it. For 8 s after a user connect request a
 * dropped link still reports CONNECTING and most failures lead to a silent new attempt. After
 * configuration, RSSI is polled (except for FINDME) and a TX-power read is polled; a failed or
 * unanswered poll drops the link. A queue of tokens orders longer exchanges with the watch,
 * starting a queued task only when no token other than the app-setting one is running; one lock
 * guards the gatt field and another the token list.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfiguration.FailureCause;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.calendar.CalendarServer;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.call.IncomingCallServer;
import com.dradania.casiolib.dfu.DfuAdapter;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.phonefinder.PhoneFinderServer;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Management class for a remote watch.
 */
public class ConnectWatchClient {
    /**
     * Delays for the private/connection_timeout task. setConnectionTimeoutTask(true), as the
     * connect runnable calls it, arms 10 s and lets onConnectionStateChange cancel it; with false
     * it arms 20 s and onServicesDiscovered cancels it instead. When the task fires, the attempt
     * fails with the last recorded FailureCause.
     */
    private static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10000L;
    private static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 20000L;
    /** Allow time to retry the connection after the connection fails .[ms] */
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8000L;

    /**
     * Bond-wait rounds in connected() before the overlay appears: with 300 ms rounds, showOverlay
     * is called on the third round, about 600 ms after waiting began, and each later round only
     * extends the overlay's close time.
     */
    private static final int OVERLAY_WAITE_COUNT = 2;

    /**
     * Remote RSSI is polled every 60 s, starting immediately (initial delay 0) once configuration
     * finishes; FINDME connections do not poll.
     */
    private static final int READ_REMOTE_RSSI_INTERVAL_MS = 60000;
    /**
     * Stored in the RSSI history for a failed read, and used to fill the whole history when
     * polling is cancelled, so listeners then see -100 in every slot.
     */
    public static final int REMOTE_RSSI_MIN = -100;
    /**
     * Length of the RSSI history handed to listeners; index 0 is the newest reading and the oldest
     * one drops off the end.
     */
    private static final int REMOTE_RSSI_ARRAY_NUM = 10;

    /**
     * TX-power poll intervals and fail times, picked in readyReadTxPower. Each poll arms a fail
     * timer; if no successful GATT response cancels it within the fail time, failReadTxPower drops
     * the link. For example, a short-mode device polls every 7 s and disconnects if a read stays
     * unanswered for 30 s, while FINDME reads the device name every 550 ms with only 450 ms to
     * answer.
     */
    private static final int READ_TX_POWER_INTERVAL_MS = 60000;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7 * 1000;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550;
    /**
     * Used instead of the 60 s interval when polling starts through
     * readyReadTxPowerForLongInterval; resetReadTxPowerIfNeeded recognizes long mode by comparing
     * the task period with this exact value.
     */
    private static final int READ_TX_POWER_INTERVAL_MS_ON_LONG = 120000;
    private static final int READ_TX_POWER_FAIL_TIME_MS = 50000;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30 * 1000;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = 450;

    /**
     * Request code passed to startIntentSenderForResult when the companion-device chooser is
     * launched from associate().
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    /**
     * BondState が BOND_BONDED になるのを待つ間隔 [ms]
     */
    private static final int WAIT_BONDING_INTERVAl = 300;
    /** BOND_NONE のまま待機する最大回数 */
    private static final int WAIT_BOND_NONE_COUNT = 10;

    /**
     * Kind of connection, taken from WatchInfo for each attempt and defaulting to NORMAL. FINDME
     * switches the TX-power poll to reading the device name at short intervals and suppresses RSSI
     * polling.
     */
    public enum ConnectType {
        /** 通常の接続 */
        NORMAL,
        /** Find Me による接続 */
        FINDME,
    }

    /**
     * Raw states stored in mConnectionState; getConnectionState may report CONNECTING while the
     * stored value is DISCONNECTED, during the retry window after a connect request.
     */
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED,
    }

    /** 端末と接続するためのGATTオブジェクト。未接続時は null */
    private BluetoothGattWrapper mBluetoothGatt = null;
    /** {@link #mBluetoothGatt}への操作の排他用ロックオブジェクト */
    private final Object mBluetoothGattLock = new Object();

    /**
     * Last known characteristic values, keyed by service and characteristic. Successful reads,
     * notifications and successful writes fill it; it is cleared whenever the gatt is closed and
     * at each new connection, and seeded from WatchInfo for part-time-link always-connect devices.
     */
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();

    /**
     * Stored connection state, written only by setAndNotifyOnConnectionStateChange. Readers that
     * must honour the retry window call getConnectionState instead; the GATT callback reads this
     * field directly to judge which events are stale.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Connect type of the current attempt; null until the first connect runnable runs. It is set
     * before connecting, switched to FINDME when configuration reports SUCCESS_FINDME, and to
     * NORMAL when tryToConnection adopts a gatt opened elsewhere.
     */
    private volatile ConnectType mConnectType = null;
    /**
     * Connection kind reported by the last finished configuration, -1 before any. readyReadTxPower
     * picks the short polling interval for kinds 0, 1 and 5 on devices that use short TX-power
     * reads.
     */
    private volatile int mWfsBlefKindsOfConnection = -1;
    /**
     * One-shot flags read by the next setAndNotifyOnConnectionStateChange call, which passes their
     * OR to the service as nextDisconnectedIsUpdate and then clears both, whatever the new state
     * is.
     */
    private volatile boolean mIsDisconnectedForUpdateWatchSoft = false;
    /** 切断されたら、Nordic製品に対する書き込み動作を実行するかどうか */
    private volatile boolean mIsDisconnectedForUpdateNordicBleFirm = false;
    /**
     * 切断時にAirDataの送信事前確認を実行するかどうか
     */
    private volatile boolean mUpdateAirDataOnDisconnect = false;
    /**
     * 接続待機の解除フラグ
     */
    private volatile boolean mIsSetWaitForConnectionResult = false;

    /**
     * Non-null only while scanning for this watch to start a firmware transfer; while set,
     * configurationFailed does not retry a failed configuration.
     */
    private NordicBleFirmScanConnector mNordicBleFirmScanConnector = null;
    /**
     * Created lazily by getLLEDataSyncServer and kept for the life of this client; it is not in
     * mCasioLibServerMap, so a disconnect does not close it.
     */
    private LLEDataSyncServer mLLEDataSyncServer = null;

    /**
     * Wrappers for the GATT services found on the watch, filled by readyRemoteGattServices after
     * discovery and cleared on disconnect. Each GATT callback offers its event to the wrappers in
     * turn until one returns true.
     */
    private final Map<RemoteGattService, RemoteGattServiceBase> mRemoteGattServicesMap = new ConcurrentHashMap<RemoteGattService, RemoteGattServiceBase>();
    /**
     * Feature servers built for this connection by readyRemoteGattServices according to device
     * type. closeCasioLibServers closes and removes all of them, which happens before each
     * rebuild, on disconnect and on close.
     */
    private final Map<CasioLibServer, ICasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<CasioLibServer, ICasioLibServer>();

    /**
     * Recent RSSI readings, newest first; written by addRemoteRssi and Arrays.fill and copied
     * before being handed to listeners.
     */
    private final int[] mRemoteRssiArray = new int[REMOTE_RSSI_ARRAY_NUM];
    /**
     * Concurrent set so listeners can be added or removed from any thread, including from inside a
     * notification, since notifyOnChangedRemoteRssi iterates a copy.
     */
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners = Collections
            .<IOnRemoteRssiChangedListener>newSetFromMap(new ConcurrentHashMap<IOnRemoteRssiChangedListener, Boolean>());
    /**
     * SystemClock.elapsedRealtime of the last user-level connect request. isAllowedConnectFailed
     * measures the 8 s retry window from it, and resetAllowedConnectFailed sets it to 0 to end the
     * window early.
     */
    private long mConnectRequestTime;

    /**
     * Target watch; replaceable through setDevice, and used to key scheduled tasks, preferences
     * and WatchInfo lookups.
     */
    private BluetoothDevice mDevice;

    /**
     * Association recorded from outside through setIsAssociated; connect() treats it like a
     * matching CompanionDeviceManager association.
     */
    private boolean mIsAssociated = false;

    /**
     * Notification mode; only DISABLE_DURING_LLE makes isDuringLLE return true.
     */
    public enum PendingNotificationType {
        ENABLE,
        DISABLE_DURING_LLE,
    }

    /**
     * Starts as ENABLE and changes only through setPendingNotification.
     */
    private PendingNotificationType mPendingNotfication = PendingNotificationType.ENABLE;

    /**
     * 接続処理や端末にデータを送信する処理などの排他制御に使う ConnectionProcessToken の List
     */
    private final List<ConnectionProcessToken> mConnectionProcessTokenList = new ArrayList<>();
    /**
     * Guards mConnectionProcessTokenList and the mRunning flags read while scanning it; every
     * method that walks or changes the list holds it.
     */
    private final Object mConnectionProcessTokenListLock = new Object();

    /**
     * Fixed tokens compared by identity. Their task is null, so runTask only marks them running;
     * they are put at the head of the queue when requested and leave it through releaseToken or
     * when the state becomes DISCONNECTED.
     */
    private final ConnectionProcessToken mConnectionProcessTokenOnAppSetting = new ConnectionProcessToken(
            ConnectionProcessTokenType.APP_SETTING, null, null);
    private final ConnectionProcessToken mConnectionProcessTokenOnSynchronousBuzzer = new ConnectionProcessToken(
            ConnectionProcessTokenType.SYNCHRONOUS_BUZZER, null, null);

    /** ペアリング中かどうかを表すフラグ */
    private boolean mIsCreatingBond = false;

    /**
     * One callback instance serves every connectGatt call of this client, so its fields
     * (configuration, service count, bonding wait) carry over between attempts and are reset
     * explicitly in connected() and disconnected().
     */
    private final CasioLibBluetoothGattCallback mGattCallback;

    /**
     * Owning service: supplies handlers, scheduling, WatchInfo, permission checks and preferences,
     * and receives every reported connection state change.
     */
    private final GattClientService mGattClientService;

    /**
     * Nothing connects here; connect() or createBond() starts the work.
     */
    public ConnectWatchClient(GattClientService service, BluetoothDevice device) {
        mGattCallback = new CasioLibBluetoothGattCallback();
        mGattClientService = service;
        mDevice = device;
    }

    /**
     * Adding a listener immediately delivers the current RSSI history to all listeners, not just
     * the new one.
     */
    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.add(listener);
        notifyOnChangedRemoteRssi();
    }

    /**
     * Bond changes are first handed to a running configuration. A BONDING to BONDED step resumes
     * the connection only if createBondRunnable started the bond and the device type needs
     * bonding; BONDING to NONE is treated as failed pairing, ending the retry window and
     * disconnecting with notification. Apart from that forwarding, other transitions change
     * nothing here.
     */
    public void bondStateChanged(int newBondState, int oldBondState) {
        Log.d(Log.Tag.BLUETOOTH, "bondStateChanged() " + bondStateString(oldBondState) + " => "
                + bondStateString(newBondState) + " mIsCreatingBond=" + mIsCreatingBond);
        mGattCallback.bondStateChanged(newBondState, oldBondState);
        // May be null; it is only dereferenced on the path that posts the connect runnable.
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if (oldBondState == BluetoothDevice.BOND_BONDING && newBondState == BluetoothDevice.BOND_BONDED) {
            if (mIsCreatingBond) {
                mIsCreatingBond = false;
                DeviceType deviceType = getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "ConnectWatchClient.bondStateChanged() deviceType=null");
                    return;
                }
                if (deviceType.isNeedCreateBond()) {
                    // ペアリング完了後に接続処理を行う
                    handler.post(createConnectInternalRunnable());
                } else {
                    deviceType.isPairingInsteadOfLlsAl();
                }
            }
        } else if (oldBondState == BluetoothDevice.BOND_BONDING && newBondState == BluetoothDevice.BOND_NONE) {
            mIsCreatingBond = false;
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * Releases everything this client holds. The bonding executor is shut down here, so a later
     * connected() call would have its wait task rejected; close belongs at the end of the client's
     * life, not at a disconnect.
     */
    public void close() {
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
        closeBluetoothGatt();
        closeCasioLibServers();
        mGattCallback.close();
    }

    /**
     * 接続
     */
    public void connect() {
        // Starts a connection with the type stored in WatchInfo, NORMAL if none, after clearing
        // the last failure cause. When companion devices are in use and no association matches
        // this device's address, it only starts the association and returns; a new connect() call
        // is then needed to actually connect.
        mGattCallback.setLastFailureCause(FailureCause.UNKNWON);

        WatchInfo info = getWatchInfo();
        ConnectType connectType = info.getConnectType();
        // 関連端末として未登録の場合は関連付けを行う
        if (CasioLibUtil.isUseCompanion()) {
            CompanionDeviceManager deviceManager = mGattClientService.getSystemService(CompanionDeviceManager.class);
            boolean isAssociated = false;
            // Addresses are compared upper-cased so a difference in letter case does not hide a
            // match; API 33 exposes associations as AssociationInfo objects, older releases as
            // address strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                for (AssociationInfo associationInfo : deviceManager.getMyAssociations()) {
                    String macaddressForBLE = mDevice.getAddress().toUpperCase();
                    String macaddressForAssociate = associationInfo.getDeviceMacAddress().toString().toUpperCase();
                    if (macaddressForBLE.equals(macaddressForAssociate)) {
                        isAssociated = true;
                    }
                }
            } else {
                for (String address : deviceManager.getAssociations()) {
                    String macaddressForBLE = mDevice.getAddress().toUpperCase();
                    String macaddressForAssociate = address.toUpperCase();
                    if (macaddressForBLE.equals(macaddressForAssociate)) {
                        isAssociated = true;
                    }
                }
            }
            // Either a framework association or the flag set through setIsAssociated is enough to
            // connect right away.
            if (isAssociated || getIsAssociated()) {
                connectInternal(connectType == null ? ConnectType.NORMAL : connectType, true);
                return;
            }
            associate(mDevice.getAddress());
            return;
        }
        connectInternal(connectType == null ? ConnectType.NORMAL : connectType, true);
    }

    /**
     * Create bonding with the Casio device.
     */
    public void createBond() {
        // Starts pairing only from BOND_NONE; when the device is already bonding or bonded nothing
        // happens. On Android 12 and later BLUETOOTH_CONNECT is required, and without it the call
        // returns after a warning. The bond itself is started on the scan/connect handler by
        // createBondRunnable.
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond()");
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if (handler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return;
            }
            int bondState = mDevice.getBondState();
            Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond() bondState=" + bondStateString(bondState));
            if (bondState == BluetoothDevice.BOND_NONE) {
                handler.post(createBondRunnable());
            }
        } else {
            Log.e(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond() handler=null");
        }
    }

    /**
     * 切断
     */
    public void disconnect() {
        // Does nothing when already disconnected. Clearing the request time first matters:
        // otherwise getConnectionState would keep reporting CONNECTING for the rest of the 8 s
        // window after the link is closed.
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * 互換性を保つための切断関数。
     */
    public void disconnectCompatible() {
        // Instead of closing the GATT link directly, writes the disconnect form of the watch's BLE
        // setting, after recording the disconnect as user-initiated for analytics. It falls back
        // to disconnect() when that mechanism is disabled, the watch-features service is absent,
        // or the read or the write fails. The value to modify comes from the cache when present,
        // otherwise from a read whose callback issues the write.
        mGattClientService.getAnalyticsServer().setDisconnectedFromUser(mDevice);

        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }

        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            // サービスが無効のため切断
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }

        // Ends the retry window now, so the link drop that follows the write is neither reported
        // as connecting nor answered with a new attempt.
        resetAllowedConnectFailed();

        // The listener stays registered until the write result arrives; a failed read also removes
        // it.
        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean isNotify) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // 切断漏れが発生するため、失敗時は切断を行う
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
                    service.removeListener(this);
                    ConnectWatchClient.this.disconnect();
                    return;
                }

                service.writeCasioSettingForBLEForDisconnect(value);
            }

            @Override
            public void onWriteSettingForBLE(int status, boolean isNotify) {
                service.removeListener(this);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // 切断漏れが発生するため、失敗時は切断を行う
                    ConnectWatchClient.this.disconnect();
                }
            }
        });

        // キャッシュに存在するかチェックし、存在しない場合は読み込みを開始
        final byte[] value = getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                GattUuid.CASIO_SETTING_FOR_BLE);
        // A cached value lets the write go out at once; without one, the read's callback above
        // supplies the value and issues the write.
        if (value == null) {
            // まず設定を読み込む
            service.readCasioSettingForBLE();
        } else {
            // キャッシュを元に書き込みを行う
            service.writeCasioSettingForBLEForDisconnect(value);
        }
    }

    /**
     * 互換性を保つための再接続のための切断関数。
     */
    public void disconnectCompatibleForReconnect() {
        // Same sequence as disconnectCompatible but writes the reconnect form of the setting, and
        // the disconnect is not recorded as user-initiated. Each failure path falls back to
        // disconnect().
        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }

        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            // サービスが無効のため切断
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatibleForReconnect() service is null.");
            disconnect();
            return;
        }

        resetAllowedConnectFailed();

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean isNotify) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // 切断漏れが発生するため、失敗時は切断を行う
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatibleForReconnect() failed read Setting for BLE.");
                    service.removeListener(this);
                    ConnectWatchClient.this.disconnect();
                    return;
                }

                service.writeCasioSettingForBLEForReconnect(value);
            }

            @Override
            public void onWriteSettingForBLE(int status, boolean isNotify) {
                service.removeListener(this);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // 切断漏れが発生するため、失敗時は切断を行う
                    ConnectWatchClient.this.disconnect();
                }
            }
        });

        // キャッシュに存在するかチェックし、存在しない場合は読み込みを開始
        final byte[] value = getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                GattUuid.CASIO_SETTING_FOR_BLE);
        if (value == null) {
            // まず設定を読み込む
            service.readCasioSettingForBLE();
        } else {
            // キャッシュを元に書き込みを行う
            service.writeCasioSettingForBLEForReconnect(value);
        }
    }

    /**
     * Feature-server getters read mCasioLibServerMap and return null when that server was not
     * created for this device type or the map was cleared on disconnect; the cast relies on each
     * key holding the server type put in readyRemoteGattServices.
     */
    public AppControlServer getAppControlServer() {
        return (AppControlServer) mCasioLibServerMap.get(CasioLibServer.APP_CONTROL_SERVER);
    }

    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer) mCasioLibServerMap.get(CasioLibServer.BLE_CONFIGURATION_SERVER);
    }

    /**
     * Returns the current wrapper, possibly null; callers that use it repeatedly should keep this
     * snapshot, since another thread may close and clear the field.
     */
    public BluetoothGattWrapper getBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    /**
     * Service getters first check under the lock that a gatt exists, then read the map outside it;
     * the result is null with no gatt or when discovery did not create that service.
     */
    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioAlertNotificationService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteCasioAllFeaturesServer getCasioAllFeaturesServer() {
        return (RemoteCasioAllFeaturesServer) mCasioLibServerMap.get(CasioLibServer.ALL_FEATURES_SERVER);
    }

    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioCurrentTimeService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }

    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioImmediateAlertService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
        return (RemoteCasioMultipleAllFeaturesServer) mCasioLibServerMap
                .get(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER);
    }

    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioPhoneAlertStatusService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioVirtualServerService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioWatchFeaturesService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }

    /**
     * 同期ブザー用の ConnectionProcessToken を取得する。
     * 同期ブザーのトークンがすでにある場合はそのトークンを返す。
     * 同期ブザーと競合するトークンが実行中の場合は null を返す。
     * それ以外の場合は同期ブザーのトークンを先頭に追加して実行する。
     *
     * @return ConnectionProcessToken
     */
    public ConnectionProcessToken getConnectionProcessTokenForSynchronousBuzzerIfEnable() {
        // Tries to grant the synchronous-buzzer token at once instead of queueing it. The list is
        // scanned from the head: reaching the buzzer token returns it unchanged; reaching a
        // running token of a listed data-transfer type returns null; otherwise the token goes to
        // the head, marked running. For example, [WATCH_DATA_WRITER running] yields null, while
        // [NOTIFICATION_MANAGER_SERVER running] yields the token, which then runs alongside it.
        // The caller must release it, since a running buzzer token holds back
        // runNextConnectionProcessToken.
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenForSynchronousBuzzerIfEnable() " +
                    "tokenList=" + mConnectionProcessTokenList);
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnSynchronousBuzzer) {
                    return mConnectionProcessTokenOnSynchronousBuzzer;
                }
                // Tokens that are not running never block the buzzer, nor do running ones of other
                // types such as APP_SETTING.
                if (token.mRunning) {
                    ConnectionProcessTokenType tokenType = token.mType;
                    if (tokenType == ConnectionProcessTokenType.CITY_READER_WRITER
                            || tokenType == ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT
                            || tokenType == ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER
                            || tokenType == ConnectionProcessTokenType.WATCH_DATA_WRITER
                            || tokenType == ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE
                            || tokenType == ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER
                            || tokenType == ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER
                            || tokenType == ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER) {
                        return null;
                    }
                }
            }
            // The head position makes isFirstConnectionProcessTokenType report the buzzer while it
            // holds the token.
            mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnSynchronousBuzzer);
            mConnectionProcessTokenOnSynchronousBuzzer.runTask();
            return mConnectionProcessTokenOnSynchronousBuzzer;
        }
    }

    /**
     * 画面からの接続用トークンを取得する。
     * すでに取得されている場合は、既存のトークンを返す。
     *
     * @return 画面からの接続優先のトークン
     */
    public ConnectionProcessToken getConnectionProcessTokenFromAppSetting() {
        // An existing app-setting token is returned as is; a new one goes to the head, marked
        // running. It never counts as running in runNextConnectionProcessToken, so it does not
        // hold back other tasks, but while the app is foreground and connected it limits them to
        // types flagged to run during app setting.
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenFromAppSetting() tokenList=" +
                    mConnectionProcessTokenList);
            if (!mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting)) {
                mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnAppSetting);
                mConnectionProcessTokenOnAppSetting.runTask();
            }
            return mConnectionProcessTokenOnAppSetting;
        }
    }

    /**
     * @return 接続状態を取得する。
     */
    public ConnectionState getConnectionState() {
        // Example: with a connect requested at time t and the link dropping at t+3 s, this still
        // returns CONNECTING; from t+8 s on it returns DISCONNECTED. CONNECTING and CONNECTED are
        // returned unchanged.
        if (mConnectionState == ConnectionState.DISCONNECTED && isAllowedConnectFailed()) {
            return ConnectionState.CONNECTING;
        } else {
            return mConnectionState;
        }
    }

    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer) mCasioLibServerMap.get(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Synchronized on this client so concurrent first calls still create a single instance.
     */
    public synchronized LLEDataSyncServer getLLEDataSyncServer() {
        if (mLLEDataSyncServer == null) {
            mLLEDataSyncServer = new LLEDataSyncServer(mGattClientService, this);
        }
        return mLLEDataSyncServer;
    }

    /**
     * Read from WatchInfo on every call, so it follows changes there; it may be null, which
     * several callers check.
     */
    public DeviceType getDeviceType() {
        return getWatchInfo().getDeviceType();
    }

    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer) mCasioLibServerMap.get(CasioLibServer.EXTEND_CONNECTING_SERVER);
    }

    public RemoteGAPService getGAPService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteGAPService) mRemoteGattServicesMap.get(RemoteGattService.GAP_SERVICE);
    }

    public BluetoothGattCallback getGattCallback() {
        return mGattCallback;
    }

    public RemoteImmediateAlertService getImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteImmediateAlertService) mRemoteGattServicesMap.get(RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }

    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer) mCasioLibServerMap
                .get(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }

    public boolean getIsAssociated() {
        return mIsAssociated;
    }

    public RemoteLinkLossService getLinkLossService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteLinkLossService) mRemoteGattServicesMap.get(RemoteGattService.LINK_LOSS_SERVICE);
    }

    public LocationAndHeightServer getLocationAndHeightServer() {
        return (LocationAndHeightServer) mCasioLibServerMap.get(CasioLibServer.LOCATION_AND_HEIGHT_SERVER);
    }

    public MailServer getMailServer() {
        return (MailServer) mCasioLibServerMap.get(CasioLibServer.MAIL_SERVER);
    }

    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteMoreAlertNotificationService) mRemoteGattServicesMap
                .get(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    public NotificationManagerServer getNotificationManagerServer() {
        return (NotificationManagerServer) mCasioLibServerMap.get(CasioLibServer.NOTIFICATION_MANAGER_SERVER);
    }

    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    public RunModeLocationServer getRunModeLocationServer() {
        return (RunModeLocationServer) mCasioLibServerMap.get(CasioLibServer.RUN_MODE_LOCATION_SERVER);
    }

    public ScheduleTimerServer getScheduleTimerServer() {
        return (ScheduleTimerServer) mCasioLibServerMap.get(CasioLibServer.SCHEDULE_TIMER_SERVER);
    }

    public SynchronousBuzzerServer getSynchronousBuzzerServer() {
        return (SynchronousBuzzerServer) mCasioLibServerMap.get(CasioLibServer.SYNCHRONOUS_BUZZER_SERVER);
    }

    public TimeAdjustmentServerForAlwaysConnect getTimeAdjustmentServerForAlwaysConnect() {
        return (TimeAdjustmentServerForAlwaysConnect) mCasioLibServerMap
                .get(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT);
    }

    public RemoteTxPowerService getTxPowerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteTxPowerService) mRemoteGattServicesMap.get(RemoteGattService.TX_POWER_SERVICE);
    }

    public CasioLibWatchPrefs getWatchPrefs() {
        return CasioLibWatchPrefs.getInstance(mGattClientService, mDevice.getAddress());
    }

    /**
     * Snapshots the gatt under the lock and queries it outside; false with no gatt, no such
     * service or no such characteristic. Results reflect the last service discovery of that gatt.
     */
    public boolean hasCharacteristic(GattUuid serviceUuid, GattUuid characteristicUuid) {
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(serviceUuid.getUuid());
        if (service == null) {
            return false;
        }
        return service.getCharacteristic(characteristicUuid.getUuid()) != null;
    }

    public boolean hasService(GattUuid serviceUuid) {
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return false;
        }
        return gatt.getService(serviceUuid.getUuid()) != null;
    }

    /**
     * True only while a configuration is in progress and it reports connection kind 3; once
     * configuration ends the field is null and this returns false.
     */
    public boolean isAutoTimeConnectionForPartTimeLink() {
        if (mGattCallback == null || mGattCallback.mCurrentConfiguration == null) {
            return false;
        }
        return mGattCallback.mCurrentConfiguration.getWfsBlefKindsOfConnection() == 3;
    }

    /**
     * Without BLUETOOTH_CONNECT on Android 12 and later the bond state is not read, so the device
     * counts as not bonded.
     */
    public boolean isBonded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * 指定したタイプ/サブ名称を持つトークンを含んでいるかを返す
     *
     * @return マッチするtokenがある場合は true, それ以外の場合は false
     */
    public boolean isContainConnectionProcessToken(ConnectionProcessTokenType type, String subName) {
        // Matches queued and running tokens alike through isEquals, where a null subName matches
        // only a null subName.
        synchronized (mConnectionProcessTokenListLock) {
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token.isEquals(type, subName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isDuringLLE() {
        switch (mPendingNotfication) {
            case DISABLE_DURING_LLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * A preference that forces the multiple mode off wins; otherwise the multiple-all-features
     * server must exist, which happens only when the watch exposes that characteristic, and report
     * the mode enabled.
     */
    public boolean isEnableMultiple() {
        if (CasioLibPrefs.getForceDisableHTWTMultipleMode(mGattClientService)) {
            return false;
        }
        RemoteCasioMultipleAllFeaturesServer service = getCasioMultipleAllFeaturesServer();

        return service != null && service.isEnableMultiple();
    }

    /**
     * 接続中かつ画面からの接続用トークンを保持しているかどうかを返す
     *
     * @return 該当する場合は true, それ以外の場合は false
     */
    public boolean isGetConnectionProcessTokenFromAppSetting() {
        // Uses getConnectionState, so within the retry window after a drop the state is CONNECTING
        // and this returns false.
        synchronized (mConnectionProcessTokenListLock) {
            return getConnectionState() == ConnectionState.CONNECTED
                    && mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting);
        }
    }

    /**
     * True while the service holds connections in a waiting state and setWaitForConnectionResult
     * has not been called since the last service discovery, which clears the flag.
     */
    public boolean isNeedWaitForConnection() {
        Log.d(Log.Tag.BLUETOOTH, "isNeedWaitForConnection" + " isEnabledWaitForConnection=" +
                mGattClientService.isEnabledWaitForConnection() +
                ", isSetWaitForConnectionResult=" + mIsSetWaitForConnectionResult);
        return mGattClientService.isEnabledWaitForConnection() && !mIsSetWaitForConnectionResult;
    }

    public boolean isServiceDiscovering() {
        return mGattCallback.isServiceDiscovering();
    }

    /**
     * Foreground changes can unblock queued work: foreground-only tokens may start once the app is
     * foreground, and the app-setting restriction applies only in foreground.
     */
    public void onApplicationBackground() {
        runNextConnectionProcessToken();
    }

    public void onApplicationForeground() {
        runNextConnectionProcessToken();
    }

    public void onBluetoothStateEnabled() {
        mGattCallback.onBluetoothStateEnabled();
    }

    public void readyReadTxPower() {
        readyReadTxPower(false);
    }

    public void readyReadTxPowerForLongInterval() {
        readyReadTxPower(true);
    }

    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.remove(listener);
    }

    public void setDEXData(byte[] data) {
        mGattCallback.setDEXData(data);
    }

    /**
     * Replaces only the device reference; an existing gatt and tasks already scheduled under the
     * old device are left as they are.
     */
    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public void setIsAssociated(boolean isAssociated) {
        mIsAssociated = isAssociated;
    }

    /**
     * この後の切断で、Nordic 製品に対する書き込み動作を実行する。
     */
    public void setNextDisconnectedIsUpdateNordicBleFirm() {
        // Only sets a flag; the next state change passes it to the service and, if that change is
        // to DISCONNECTED, starts the scan that leads to the firmware transfer. The next state
        // change of any kind clears it.
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient setNextDisconnectedIsUpdateNordicBleFirm()");
        mIsDisconnectedForUpdateNordicBleFirm = true;
    }

    /**
     * この後の切断がウォッチソフト更新のためのものであることを設定する
     */
    public void setNextDisconnectedIsUpdateWatchSoft() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient setNextDisconnectedIsUpdateWatchSoft()");
        mIsDisconnectedForUpdateWatchSoft = true;
    }

    public void setPendingNotification(PendingNotificationType pendingNotification) {
        mPendingNotfication = pendingNotification;
    }

    /**
     * 接続待機を解除し、接続状態を通知する
     */
    public void setWaitForConnectionResult() {
        // Marks the wait as answered so isNeedWaitForConnection turns false, then reports
        // CONNECTING, asking for the air-data check on unpaired watches. The service hears of it
        // only if the stored state is not already CONNECTING, because
        // setAndNotifyOnConnectionStateChange skips unchanged states.
        mIsSetWaitForConnectionResult = true; // 接続待機を解除

        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !getWatchInfo().isPaired());
    }

    public void updateRemoteValueCacheToConnectingWatchInfo() {
        Log.d(Log.Tag.BLUETOOTH, "updateRemoteValueCacheToConnectingWatchInfo()");
        // Stores this client's cache in WatchInfo and persists it through the service; connected()
        // later refills the cache from there for part-time-link always-connect devices.
        WatchInfo info = getWatchInfo();
        info.setRemoteValueCache(getRemoteValueCache());

        mGattClientService.updateWatchInfo(info);
    }

    /**
     * Readable names for logging; unknown values print as the number.
     */
    private static String bondStateString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return String.valueOf(bondState);
        }
    }

    /**
     * Shifts every reading one slot toward the end and writes the new one at index 0. Example with
     * three slots: [-60, -70, -80] plus -55 becomes [-55, -60, -70].
     */
    private void addRemoteRssi(int aRemoteRssi) {
        for (int i = mRemoteRssiArray.length - 1; 0 < i; i--) {
            mRemoteRssiArray[i] = mRemoteRssiArray[i - 1];
        }
        mRemoteRssiArray[0] = aRemoteRssi;
    }

    /**
     * Starts a CompanionDeviceManager association limited to this one address, through the current
     * foreground activity, which must exist. The callbacks only log or launch the chooser, so a
     * created association does not connect by itself.
     */
    private void associate(final String deviceAddress) {
        Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
        CompanionDeviceManager deviceManager = activity.getSystemService(CompanionDeviceManager.class);
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceAddress(deviceAddress)
                .build();
        BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder()
                .setScanFilter(scanFilter)
                .build();
        AssociationRequest associationRequest = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(true)
                .build();

        deviceManager.associate(associationRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onAssociationCreated(AssociationInfo associationInfo) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationCreated");
                int associationId = associationInfo.getId();
                CharSequence displayName = associationInfo.getDisplayName();
                MacAddress deviceMacAddress = associationInfo.getDeviceMacAddress();
                String deviceAddressPrint = "onAssociationCreated: ID=" + associationId + " / " + displayName + " - " + deviceMacAddress;
                Log.d(Log.Tag.BLUETOOTH, "[Companion] : " + deviceAddressPrint);
            }

            @Override
            public void onAssociationPending(IntentSender chooserLauncher) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationPending");
                try {
                    Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
                    activity.startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e);
                }
            }

            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onDeviceFound");
                // On API 33 and later the chooser is launched from onAssociationPending, so this
                // callback returns there and launches it only on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return;
                }
                try {
                    Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
                    activity.startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e);
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onFailure");
            }
        }, null);
    }

    /**
     * Resets the history to the minimum and notifies listeners before cancelling the poll, so
     * listeners see -100 in every slot.
     */
    private void cancelReadRemoteRssi() {
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
    }

    /**
     * Cancels both the polling task and any pending fail timer, so a response that never came
     * cannot still drop the link.
     */
    private void cancelReadTxPower() {
        mGattClientService.cancel(getScheduledType("private/read_tx_power_polling"));
        cancelReadTxPowerFailTimer();
    }

    private void cancelReadTxPowerFailTimer() {
        mGattClientService.cancel(getScheduledType("private/read_tx_power_fail"));
    }

    /**
     * ConnectionProcessTokenList をクリアする。
     */
    private void clearAllConnectionProcessToken() {
        // Drops queued and running tokens alike; tasks already posted still run, and their later
        // releaseToken finds nothing to remove, so no next token is started.
        synchronized (mConnectionProcessTokenListLock) {
            mConnectionProcessTokenList.clear();
        }
    }

    /**
     * Closes and clears the wrapper under the lock, then clears the value cache even when no gatt
     * was open.
     */
    private void closeBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mRemoteValueCache.clear();
    }

    /**
     * Closes each server before clearing the map.
     */
    private void closeCasioLibServers() {
        for (Map.Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
            entry.getValue().close();
        }
        mCasioLibServerMap.clear();
    }

    /**
     * Posts the connect work to the scan/connect handler and does nothing when that handler is
     * null. Only user requests pass isRequestConnect as true; retries keep the first timestamp, so
     * the window is not extended: a request at 0 s and a retry at 5 s still stop retrying at 8 s.
     * Devices that need bonding and have none are bonded first and connected later from
     * bondStateChanged.
     */
    private void connectInternal(final ConnectType connectType, boolean isRequestConnect) {
        Log.d(Log.Tag.BLUETOOTH, "connectInternal");
        // 本接続時は呼び出し時間を記録する
        if (isRequestConnect) {
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if (handler != null) {
            Runnable task = createConnectInternalRunnable();
            // ペアリングが必要な機種で未ペアリングの場合はペアリングを先に行う
            if (getDeviceType().isNeedCreateBond()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    return;
                }
                if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    handler.post(createBondRunnable());
                } else {
                    handler.post(task);
                }
            } else {
                handler.post(task);
            }
        }
    }

    /**
     * Re-checks the bond state when it runs, since it may have changed after posting. From
     * BOND_NONE it reports CONNECTING with the air-data check requested, starts the bond with
     * mIsCreatingBond set so bondStateChanged knows to continue, and arms a one-minute timeout.
     */
    private Runnable createBondRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "createBondRunnable() > run()");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    return;
                }
                if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, true);
                    mDevice.setPin(new byte[]{0});
                    mIsCreatingBond = true;
                    mDevice.createBond();
                    Log.d(Log.Tag.BLUETOOTH, "call createBond()");
                    // ペアリング待ちタイムアウト
                    mGattClientService.getCallScanConnectHandler().postDelayed(createBondTimeoutRunnable(),
                            TimeUnit.MINUTES.toMillis(1));
                }
            }
        };
    }

    /**
     * After a minute a still-pending bond counts as failed: the flag is cleared, the retry window
     * ended and the link dropped with notification. If bondStateChanged already cleared the flag,
     * this does nothing.
     */
    private Runnable createBondTimeoutRunnable() {
        return () -> {
            Log.w(Log.Tag.BLUETOOTH, "createBond() timeout. mIsCreatingBond=" + mIsCreatingBond);
            if (mIsCreatingBond) {
                mIsCreatingBond = false;

                //ペアリング失敗なので切断
                mGattClientService.getCallScanConnectHandler();
                resetAllowedConnectFailed();
                disconnectInternal(true);
            }
        };
    }

    /**
     * Performs one connection attempt on the scan/connect handler. It reads the connect type at
     * run time, returns quietly if the adapter is off, arms the connection timeout, then either
     * calls connect() on the existing gatt or closes it and opens a new one with autoConnect
     * false. Finally it reports CONNECTING unless the device needs bonding and is not yet paired.
     */
    private Runnable createConnectInternalRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "createConnectInternalRunnable() > run()");
                WatchInfo info = getWatchInfo();
                ConnectType connectType = info.getConnectType();
                if (connectType == null) {
                    connectType = ConnectType.NORMAL;
                }
                Log.d(Log.Tag.BLUETOOTH, "connect device=" + mDevice + ", connect-type="
                        + connectType + ", app-version="
                        + CasioLibUtil.getApplicationVersionName(mGattClientService));

                if (!mGattClientService.isBluetoothAdapterEnabled()) {
                    return;
                }

                // Armed before connecting, so an attempt that never produces a callback, including
                // one where connectGatt returned null, still ends in failToConnect after 10 s.
                mGattCallback.setConnectionTimeoutTask(true);
                // 接続前に接続種別を保存する。
                mConnectType = connectType;
                if (info.isAdvertising()) {
                    // アドバタイズ時間を更新する
                    info.updateAdvertiseTime(connectType);
                }

                BluetoothGattWrapper gatt;

                synchronized (mBluetoothGattLock) {
                    gatt = mBluetoothGatt;
                }
                boolean ret = false;
                // Without the permission the bond state counts as BOND_NONE, which also clears the
                // wait-first-write flag below.
                int bondState = BluetoothDevice.BOND_NONE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                } else {
                    bondState = mDevice.getBondState();
                }

                DeviceType deviceType = info.getDeviceType();
                boolean isFirstConcurrent = deviceType != null && deviceType.isPartTimeLink();
                boolean isConnectedOnFW = isConnectedOnFW();
                // Only a bonded device keeps the wait-first-write flag set by
                // onBluetoothStateEnabled.
                if (bondState != BluetoothDevice.BOND_BONDED) {
                    mGattCallback.removeWaitFirstWriteDevice();
                }
                // Reuse of the old gatt through connect() is limited to devices that are not
                // part-time link, not already connected at framework level, and platforms where
                // the utility allows it; any other case closes the old gatt, which also clears the
                // value cache, and opens a fresh one.
                if (gatt != null && !isFirstConcurrent && !isConnectedOnFW && CasioLibUtil.isNeedCallReconnectApi()) {
                    Log.d(Log.Tag.BLUETOOTH, "call reconnect API");
                    ret = gatt.connect();
                } else {
                    // 既存の BluetoothGatt を閉じてから新規に接続する
                    closeBluetoothGatt();
                    BluetoothGatt newGatt = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    } else {
                        newGatt = mDevice.connectGatt(mGattClientService, false, mGattCallback);
                        Log.d(Log.Tag.BLUETOOTH, "connectGatt(autoConnect:false) called.");
                    }

                    synchronized (mBluetoothGattLock) {
                        // The field is replaced even when connectGatt returned null; ret records
                        // whether a gatt was obtained.
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(mGattClientService, newGatt);
                    }
                    ret = newGatt != null;
                }

                // After a successful start, a connection priority request is scheduled 50 ms later
                // when the utility asks for it for this device type, bond state and boot state; it
                // runs only if a gatt is still open then.
                if (ret && CasioLibUtil.isCallConnectionPriorityOnConnect(mGattClientService,
                        deviceType, bondState, mGattCallback.isConnectedAfterBootDevice())) {
                    mGattClientService.schedule(getScheduledType("private/connection_update"),
                            new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mBluetoothGattLock) {
                                        if (mBluetoothGatt != null) {
                                            mBluetoothGatt.requestConnectionPriority(2);
                                        }
                                    }
                                }
                            }, 50L);

                }

                if (!ret) {
                    Log.w(Log.Tag.BLUETOOTH, "connection failed.");
                }
                if (info.isPaired() || !getDeviceType().isNeedCreateBond()) {
                    setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !info.isPaired());
                }
            }
        };
    }

    /**
     * Asks the open gatt, if any, to disconnect, then tears down at once through the callback's
     * disconnected(), which closes the gatt and stores DISCONNECTED. The flag only decides whether
     * listeners are told. The framework's own disconnect event arriving later is then ignored by
     * tryToConnection, since the state is already DISCONNECTED and the event is no successful
     * connect.
     */
    private void disconnectInternal(boolean needCallGattDisconnect) {
        Log.d(Log.Tag.BLUETOOTH, "disconnect");
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }

        if (gatt != null) {
            gatt.disconnect();
        }

        mGattCallback.disconnected(needCallGattDisconnect);
    }

    /**
     * Handles every TX-power failure: absent gatt, service or characteristic, an error response,
     * or no response within the fail time.
     */
    private void failReadTxPower() {
        Log.d(Log.Tag.BLUETOOTH, "failReadTxPower()");
        cancelReadTxPower();
        disconnect();
    }

    private CalendarServer getCalendarServer() {
        return (CalendarServer) mCasioLibServerMap.get(CasioLibServer.CALENDAR_SERVER);
    }

    private String getScheduledType(String key) {
        return ScheduledTaskService.getType(key, mDevice);
    }

    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * Called after configuration finishes; resets the history first, then starts polling
     * immediately for connections that are not FINDME.
     */
    private void initReadRemoteRssi() {
        cancelReadRemoteRssi();
        if (mConnectType != ConnectType.FINDME) {
            mGattClientService.schedule(getScheduledType("private/read_remote_rssi"),
                    new ReadRemoteRssiTimerTask(), 0L, READ_REMOTE_RSSI_INTERVAL_MS);
        }
    }

    /**
     * 接続要求後一定時間内は、切断状態でも接続中として扱う
     */
    private boolean isAllowedConnectFailed() {
        // Example: a request at elapsed time 100000 ms makes this true until 108000 ms. After
        // resetAllowedConnectFailed the stored time is 0, so it is false unless the system booted
        // less than 8 s ago.
        return (SystemClock.elapsedRealtime() - mConnectRequestTime) < CONNECT_FAILED_ALLOWED_TIME;
    }

    /**
     * Asks the service whether the framework itself lists this device as connected, which can
     * differ from this client's own state.
     */
    private boolean isConnectedOnFW() {
        return mGattClientService.getConnectedDeicesOnFW().contains(mDevice);
    }

    /**
     * Identifies the response to the poll started by readyReadTxPower: the device name for FINDME,
     * the TX power level otherwise. Such a response only cancels the fail timer, while other
     * successful operations also restart polling.
     */
    private boolean isReadTxPowerResponse(GattUuid serviceUuid, GattUuid characteristicUuid) {
        if (mConnectType == ConnectType.FINDME) {
            return serviceUuid == GattUuid.GAP_SERVICE && characteristicUuid == GattUuid.DEVICE_NAME;
        }
        return serviceUuid == GattUuid.TX_POWER_SERVICE && characteristicUuid == GattUuid.TX_POWER_LEVEL;
    }

    /**
     * Each listener gets the same copy, so changes a listener makes do not reach the history;
     * iterating a snapshot lets listeners unregister during the call.
     */
    private void notifyOnChangedRemoteRssi() {
        final int[] array = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);
        for (IOnRemoteRssiChangedListener listener : new ArrayList<IOnRemoteRssiChangedListener>(
                mOnRemoteRssiChangedListeners)) {
            listener.onChangedRemoteRssi(array);
        }
    }

    /**
     * Runs on the service handler. The connection kind is stored before readyReadTxPower runs, so
     * the interval choice sees the new value; servers learn the result before RSSI and TX-power
     * polling start.
     */
    private void notifyOnFinishedConfiguration(final ConnectType aConnectType,
            final int aWfsBlefKindsOfConnection) {
        mGattClientService.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
                for (Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
                    entry.getValue().onFinishedConfiguration(aConnectType, aWfsBlefKindsOfConnection);
                }

                // 同時にReadRemoteRssiを開始
                initReadRemoteRssi();
                // 同時にReadTxPowerを開始
                readyReadTxPower();
            }
        });

    }

    /**
     * 解放されたトークンをリストから削除し、次のトークンを実行する
     */
    private void onConnectionProcessTokenReleased(ConnectionProcessToken releasedToken) {
        // Only a token still in the list leads to the next one, so a second release, or a release
        // after the list was cleared on disconnect, does nothing. The next token is started from a
        // posted runnable, not inside the caller's stack.
        synchronized (mConnectionProcessTokenListLock) {
            if (mConnectionProcessTokenList.remove(releasedToken)) {
                mGattClientService.getServiceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runNextConnectionProcessToken();
                    }
                });
            }
        }
    }

    /**
     * Restarts TX-power polling with parameters from the connect type and device. FINDME polls the
     * device name but stops entirely once all expected services were discovered. Other types poll
     * the TX power level: every 7 s with 30 s to answer on short-mode devices with connection kind
     * 0, 1 or 5, otherwise every 60 s (120 s in long mode) with 50 s to answer. The first poll
     * comes one interval after scheduling.
     */
    private void readyReadTxPower(boolean isLongInterval) {
        // まず既存の設定をキャンセル
        cancelReadTxPower();
        ConnectType connectType = mConnectType;
        int wfsBlefKindsOfConnection = mWfsBlefKindsOfConnection;

        DeviceType deviceType = getDeviceType();

        // The cancel above has already run, so this return leaves no polling at all.
        if (connectType == ConnectType.FINDME && mGattCallback.isDiscoveredAllServices(deviceType)) {
            return;
        }
        final GattUuid serviceUuid;
        final GattUuid characteristicUuid;
        final int interval;
        final int failTime;
        if (connectType == ConnectType.FINDME) {
            serviceUuid = GattUuid.GAP_SERVICE;
            characteristicUuid = GattUuid.DEVICE_NAME;
            interval = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
            failTime = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;
        } else {
            serviceUuid = GattUuid.TX_POWER_SERVICE;
            characteristicUuid = GattUuid.TX_POWER_LEVEL;
            if (deviceType != null
                    && deviceType.isUseShortReadTxPower()
                    && (wfsBlefKindsOfConnection == 0
                            || wfsBlefKindsOfConnection == 1
                            || wfsBlefKindsOfConnection == 5)) {
                interval = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
                failTime = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
            } else {
                interval = isLongInterval ? READ_TX_POWER_INTERVAL_MS_ON_LONG : READ_TX_POWER_INTERVAL_MS;
                failTime = READ_TX_POWER_FAIL_TIME_MS;
            }

        }
        final GattUuid mServiceUuid = serviceUuid;
        final GattUuid mCharacteristicUuid = characteristicUuid;
        final int mFailTime = failTime;
        // Each poll checks that the gatt, service and characteristic exist; any one absent counts
        // as a failure and drops the link.
        mGattClientService.schedule(getScheduledType("private/read_tx_power_polling"), new Runnable() {

            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "start read Tx Power.");
                final BluetoothGattWrapper gatt;
                synchronized (mBluetoothGattLock) {
                    gatt = mBluetoothGatt;
                }
                if (gatt == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
                    failReadTxPower();
                    return;
                }

                BluetoothGattService service = gatt.getService(mServiceUuid.getUuid());
                if (service == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
                    failReadTxPower();
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacteristicUuid
                        .getUuid());
                if (characteristic == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
                    failReadTxPower();
                    return;
                }

                // In schedule-timer log mode no read is issued, but the fail timer below is still
                // armed, so the link then depends on other successful GATT traffic cancelling it
                // in time.
                if (!CasioLibPrefs.isScheduleTimerLogMode(mGattClientService)) {
                    gatt.readCharacteristic(characteristic);
                }

                // 応答がない場合の失敗タイマーをスケジュールする
                mGattClientService.schedule(
                        getScheduledType("private/read_tx_power_fail"),
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. no response.");
                                failReadTxPower();
                            }
                        }, mFailTime);
            }
        }, interval, interval);
    }

    /**
     * Builds the per-service wrappers and the feature servers after discovery. A wrapper is
     * created when its service is present, or for every wrapper when the watch-features service
     * carries the all-features characteristic. Servers from an earlier discovery are closed and
     * recreated, some only for particular device types; finally the all-features server, if any,
     * is attached to every wrapper.
     */
    private void readyRemoteGattServices() {
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return;
        }
        Handler serviceHandler = mGattClientService.getServiceHandler();
        GattUuid watchFeaturesUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
        boolean hasAllFeatures = hasCharacteristic(watchFeaturesUuid, GattUuid.CASIO_ALL_FEATURES);
        boolean hasMultipleAllFeatures = hasCharacteristic(watchFeaturesUuid, GattUuid.CASIO_MULTIPLE_ALL_FEATURES);
        DeviceType deviceType = mGattClientService.getWatchInfo(mDevice).getDeviceType();
        // Existing entries are overwritten, not cleared first; the map is emptied on disconnect.
        if (gatt.getService(GattUuid.GAP_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.GAP_SERVICE, new RemoteGAPService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.IMMEDIATE_ALERT_SERVICE,
                    new RemoteImmediateAlertService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.LINK_LOSS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.LINK_LOSS_SERVICE,
                    new RemoteLinkLossService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE,
                    new RemoteMoreAlertNotificationService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.TX_POWER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.TX_POWER_SERVICE,
                    new RemoteTxPowerService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(watchFeaturesUuid.getUuid()) != null) {
            RemoteCasioWatchFeaturesService service = new RemoteCasioWatchFeaturesService(gatt, deviceType,
                    mGattClientService, serviceHandler);
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE, service);
            // Mission-log reads are forwarded to the service for this device.
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadMissionLog(int status, byte[] value) {
                    mGattClientService.notifyMissionLogReceived(mDevice, value);
                }
            });
        }
        if (hasAllFeatures || gatt.getService(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE,
                    new RemoteCasioPhoneAlertStatusService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_CURRENT_TIME_SERVICE,
                    new RemoteCasioCurrentTimeService(gatt, deviceType, mGattClientService, this));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE,
                    new RemoteCasioImmediateAlertService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE,
                    new RemoteCasioAlertNotificationService(gatt, deviceType));
        }
        if (hasAllFeatures || gatt.getService(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE,
                    new RemoteCasioVirtualServerService(gatt, deviceType));
        }
        closeCasioLibServers();
        mCasioLibServerMap.put(CasioLibServer.BLE_CONFIGURATION_SERVER,
                new BleConfigurationServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.APP_CONTROL_SERVER,
                new AppControlServer(mGattClientService, this, gatt, serviceHandler));
        // Part-time-link devices get no incoming-call, calendar or time-adjustment server, and the
        // mail server is told so through its flag.
        boolean isPartTimeLink = deviceType != null && deviceType.isPartTimeLink();
        if (!isPartTimeLink) {
            IncomingCallServer incomingCallServer = IncomingCallServer.create(mGattClientService, this, serviceHandler);
            if (incomingCallServer != null) {
                mCasioLibServerMap.put(CasioLibServer.INCOMING_CALL_SERVER, incomingCallServer);
            }
            mCasioLibServerMap.put(CasioLibServer.CALENDAR_SERVER,
                    new CalendarServer(mGattClientService, this, serviceHandler));
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER,
                    new TimeAdjustmentServer(mGattClientService, this));
        }
        if (deviceType != null && deviceType.isPartTimeLinkAndAlwaysConnect()) {
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
                    new TimeAdjustmentServerForAlwaysConnect(mGattClientService, this));
        }
        PhoneFinderServer phoneFinderServer = PhoneFinderServer.create(this, serviceHandler);
        if (phoneFinderServer != null) {
            mCasioLibServerMap.put(CasioLibServer.PHONE_FINDER_SERVER, phoneFinderServer);
        }
        boolean isTriggerEmailCheckFromWatch = deviceType != null && deviceType.isTriggerEmailCheckFromWatch();
        mCasioLibServerMap.put(CasioLibServer.MAIL_SERVER,
                new MailServer(mGattClientService, this, !isPartTimeLink, isTriggerEmailCheckFromWatch, serviceHandler));
        if (deviceType == DeviceType.CASIO_EQB_500
                || deviceType != null && deviceType.isUseGoogleAnalyticsData()) {
            mCasioLibServerMap.put(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER,
                    new ConvoyDataReceiveServer(mGattClientService, this, deviceType, serviceHandler));
        }
        if (deviceType != null && deviceType.enableExtendConnectingServer()) {
            mCasioLibServerMap.put(CasioLibServer.EXTEND_CONNECTING_SERVER,
                    new ExtendConnectingServer(mGattClientService, this, deviceType));
        }
        mCasioLibServerMap.put(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER,
                new InhibitServiceDiscoveryServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.ANALYTICS_SERVER,
                mGattClientService.getAnalyticsServer().getCasioLibServer(mDevice));
        // Attached only after every wrapper is in the map, since the loop reaches only entries
        // present at this point.
        if (hasAllFeatures) {
            RemoteCasioAllFeaturesServer allFeaturesServer = new RemoteCasioAllFeaturesServer(this);
            mCasioLibServerMap.put(CasioLibServer.ALL_FEATURES_SERVER, allFeaturesServer);
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                entry.getValue().setAllFeaturesServer(allFeaturesServer);
            }
        }
        if (hasMultipleAllFeatures) {
            mCasioLibServerMap.put(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER,
                    new RemoteCasioMultipleAllFeaturesServer(this));
        }
        mCasioLibServerMap.put(CasioLibServer.LOCATION_AND_HEIGHT_SERVER,
                new LocationAndHeightServer(mGattClientService, this, mDevice));
        if (deviceType != null && deviceType.isUseNotificationManagerServer()) {
            mCasioLibServerMap.put(CasioLibServer.NOTIFICATION_MANAGER_SERVER,
                    new NotificationManagerServer(mGattClientService, this));
        }
        if (deviceType != null && deviceType.isUseScheduleTimerServer()) {
            mCasioLibServerMap.put(CasioLibServer.SCHEDULE_TIMER_SERVER,
                    new ScheduleTimerServer(mGattClientService, this));
        }
        mCasioLibServerMap.put(CasioLibServer.RUN_MODE_LOCATION_SERVER,
                new RunModeLocationServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.SYNCHRONOUS_BUZZER_SERVER,
                new SynchronousBuzzerServer(mGattClientService, this));
    }

    /**
     * Ends the 8 s retry window at once, so later failures are reported instead of retried.
     */
    private void resetAllowedConnectFailed() {
        mConnectRequestTime = 0;
    }

    /**
     * Restarts polling only if it is currently scheduled, keeping the mode: a period of exactly
     * 120000 ms restarts long mode, anything else the normal selection. Called after successful
     * GATT operations other than the poll's own response, so active traffic pushes the next poll a
     * full interval away.
     */
    private void resetReadTxPowerIfNeeded() {
        final String type = getScheduledType("private/read_tx_power_polling");
        if (mGattClientService.hasTask(type)) {
            Log.d(Log.Tag.BLUETOOTH, "reset read Tx Power.");
            long period = mGattClientService.getScheduledTaskPeriod(type);
            if (period == READ_TX_POWER_INTERVAL_MS_ON_LONG) {
                readyReadTxPowerForLongInterval();
            } else {
                readyReadTxPower();
            }
        }
    }

    /**
     * 実行中のトークンがない場合、キューの順番に次のトークンを実行する。
     * 画面からの接続用トークンがある場合は、画面設定中に実行可能なトークンのみ実行する。
     * アプリがバックグラウンドの場合は、フォアグラウンド専用のトークンを実行しない。
     */
    private void runNextConnectionProcessToken() {
        // Starts at most one queued token, and only when no token other than the app-setting one
        // is running. It walks the list in order and starts the first eligible token: while the
        // app is foreground, connected and app setting holds its token, only types marked to run
        // during app setting qualify; otherwise foreground-only types wait in background. Example:
        // foreground and connected with [APP_SETTING, WATCH_DATA_WRITER, CITY_READER_WRITER]
        // starts the city reader/writer and leaves the writer queued.
        synchronized (mConnectionProcessTokenListLock) {
            boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks()
                    .isApplicationInForeground();
            // getConnectionState counts the retry window as CONNECTING, so the app-setting
            // restriction lifts while the link is being re-established.
            boolean isConnected = (getConnectionState() == ConnectionState.CONNECTED);
            boolean lockOnAppSetting = mConnectionProcessTokenList
                    .contains(mConnectionProcessTokenOnAppSetting);
            boolean containRunning = false;
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnAppSetting) {
                    continue;
                }
                if (token.mRunning) {
                    containRunning = true;
                    break;
                }
            }
            Log.d(Log.Tag.OTHER, "ConnectWatchClient runNextConnectionProcessToken() " +
                    "isApplicationInForeground=" + isForeground +
                    ", isConnected=" + isConnected + ", lockOnAppSetting=" + lockOnAppSetting +
                    ", containRunning=" + containRunning + ", tokenList=" + mConnectionProcessTokenList);
            if (containRunning) {
                return;
            }
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnAppSetting) {
                    continue;
                }
                if (isForeground && isConnected && lockOnAppSetting) {
                    // 画面設定中は、画面設定中に実行可能なタスクのみ処理する
                    if (!token.mType.mRunOnAppSetting) {
                        continue;
                    }
                    // トークンを開始する
                    token.runTask();
                } else if (isForeground || !token.mType.mRunOnOnlyForeground) {
                    // トークンを開始する
                    token.runTask();
                } else {
                    continue;
                }
                break;
            }
        }
    }

    private void setAndNotifyOnConnectionStateChange(final ConnectionState aConnectionState,
            final boolean aNotify, final boolean updateAirData) {
        // Shorthand with status 0, connection kind -1 and no message.
        setAndNotifyOnConnectionStateChange(0, aConnectionState, aNotify, -1, updateAirData, null);
    }

    /**
     * Stores the new state and tells the service only when it differs from the previous one;
     * DISCONNECTED also drops every token. The update flags are passed on, the firmware scan
     * starts when the firmware flag meets a disconnect, and both flags are cleared on every call.
     * Finally a deferred air-data check runs if the state, as reported with the retry window, is
     * now disconnected.
     */
    private void setAndNotifyOnConnectionStateChange(final int aStatus, final ConnectionState aConnectionState,
            final boolean aNotify, final int aWfsBlefKindsOfConnection, final boolean updateAirData,
            final String message) {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setAndNotifyOnConnectionStateChange() mDevice=" +
                mDevice +
                ", mConnectionState=" + mConnectionState + ", aConnectionState=" + aConnectionState +
                ", aWfsBlefKindsOfConnection=" + aWfsBlefKindsOfConnection +
                ", aNotify=" + aNotify);
        boolean changed = (mConnectionState != aConnectionState);
        mConnectionState = aConnectionState;
        if (aConnectionState == ConnectionState.DISCONNECTED) {
            // 切断時にトークンを破棄する。
            clearAllConnectionProcessToken();
        }
        // A CONNECTING report is marked as waiting while the service holds connections until
        // setWaitForConnectionResult is called.
        boolean isWaitForConnection = (aConnectionState == ConnectionState.CONNECTING)
                && isNeedWaitForConnection();
        boolean nextDisconnectedIsUpdate = mIsDisconnectedForUpdateWatchSoft
                || mIsDisconnectedForUpdateNordicBleFirm;
        if (changed) {
            mGattClientService.onConnectionStateChange(mDevice, aStatus, aConnectionState,
                    aNotify, aWfsBlefKindsOfConnection, updateAirData, nextDisconnectedIsUpdate, message,
                    isWaitForConnection);
        }

        if (mIsDisconnectedForUpdateNordicBleFirm && aConnectionState == ConnectionState.DISCONNECTED) {
            startLeScanForUpdateNordicBleFirm();
        }

        mIsDisconnectedForUpdateWatchSoft = false;
        mIsDisconnectedForUpdateNordicBleFirm = false;

        // 切断時のAirData送信の事前確認
        if (getConnectionState() == ConnectionState.DISCONNECTED && mUpdateAirDataOnDisconnect) {
            Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setAndNotifyOnConnectionStateChange() " +
                    "update air data on disconnect");
            // フラグを閉じ、サービス呼び出し
            mUpdateAirDataOnDisconnect = false;
            ServerCheckService.startCheckAccess(mGattClientService);
        }
    }

    /**
     * Runs the air-data server check now if already disconnected, otherwise defers it to the state
     * change that reports DISCONNECTED.
     */
    private void setUpdateAirDataOnDisconnect() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setUpdateAirDataOnDisconnect()");
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            ServerCheckService.startCheckAccess(mGattClientService);
        } else {
            mUpdateAirDataOnDisconnect = true;
        }
    }

    /**
     * Replaces any running scan with one restricted to this device. When the device is seen, the
     * scan stops, the update data is loaded (null aborts with a warning), and DfuAdapter takes
     * over; its state reports go through the client the service holds for this device, each marked
     * as a watch-software update, and the scan restarts when the adapter asks. A scan timeout only
     * stops the scan.
     */
    private void startLeScanForUpdateNordicBleFirm() {
        stopLeScanForUpdateNordicBleFirm();
        mNordicBleFirmScanConnector = new NordicBleFirmScanConnector(mGattClientService,
                new NordicBleFirmScanConnector.INordicScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
                        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient - Connect for Update Nordic Ble Firm.");
                        stopLeScanForUpdateNordicBleFirm();
                        byte[] data = DfuAdapter.loadData(mGattClientService, mDevice, getDeviceType());
                        if (data == null) {
                            Log.w(Log.Tag.BLUETOOTH,
                                    "ConnectWatchClient - can not connect for Update Nordic Ble Firm, because write data is null.");
                            return;
                        }
                        int dfuScope = DfuAdapter.getDfuScopeFromNordicBleFirmStep(mGattClientService, mDevice);
                        DfuAdapter.getInstance().start(mGattClientService, mDevice, device, name, data, dfuScope,
                                new DfuAdapter.IDfuListener() {
                                    @Override
                                    public void onConnectionStateChange(ConnectionState state, boolean needRestartScan) {
                                        ConnectWatchClient client = mGattClientService.getConnectWatchClient(mDevice);
                                        client.mIsDisconnectedForUpdateWatchSoft = true;
                                        client.setAndNotifyOnConnectionStateChange(state, true, false);
                                        if (needRestartScan) {
                                            client.startLeScanForUpdateNordicBleFirm();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onTimeout() {
                        stopLeScanForUpdateNordicBleFirm();
                    }
                });
        List<BluetoothDevice> devices = new ArrayList<>();
        devices.add(mDevice);
        mNordicBleFirmScanConnector.setMode(ScanConnectorBase.Mode.SCAN, devices);
    }

    /**
     * Switches the connector to STOP and forgets it; does nothing when no scan runs.
     */
    private void stopLeScanForUpdateNordicBleFirm() {
        NordicBleFirmScanConnector connector = mNordicBleFirmScanConnector;
        if (connector != null) {
            connector.setMode(ScanConnectorBase.Mode.STOP, null);
            mNordicBleFirmScanConnector = null;
        }
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, since it is not public API, and only
     * when the utility enables it; any failure is logged and ignored.
     */
    private void unpairDevice() {
        if (CasioLibUtil.isEnableCallRemoveBondApi(mGattClientService)) {
            try {
                BluetoothDevice.class.getMethod("removeBond").invoke(mDevice);
            } catch (Exception e) {
                Log.w(Log.Tag.BLUETOOTH, "cannot unpair device. device=" + mDevice);
            }
        }
    }

    /**
     * 現在のトークンリストの先頭が type, subName と合致しているかを返す
     *
     * @return トークンリストの先頭が type, subName と合致している場合は true, それ以外の場合は false
     */
    public boolean isFirstConnectionProcessTokenType(ConnectionProcessTokenType type, String subName) {
        // The head may be an app-setting or buzzer token, which are inserted at index 0, rather
        // than the oldest request.
        synchronized (mConnectionProcessTokenListLock) {
            Iterator<ConnectionProcessToken> iterator = mConnectionProcessTokenList.iterator();
            if (iterator.hasNext()) {
                ConnectionProcessToken token = iterator.next();
                return token.isEquals(type, subName);
            }
            return false;
        }
    }

    /**
     * 現在のトークンリストの先頭が type と合致しているかを返す
     *
     * @return トークンリストの先頭が type と合致している場合は true, それ以外の場合は false
     */
    public boolean isFirstConnectionProcessTokenType(ConnectionProcessTokenType type) {
        // Matches only tokens requested without a sub-name.
        return isFirstConnectionProcessTokenType(type, null);
    }

    /**
     * 排他制御用トークンをリクエストする。
     * トークンをキューに追加し、処理するべきタイミングで task を実行する。
     * 同じタイプ/サブ名称の未実行トークンがある場合は、その位置で置き換える。
     *
     * @param type task の実行タイプ
     * @param subName type に併せてサブ名称を付加
     * @param r 実行する task
     */
    public void requestConnectionProcessToken(ConnectionProcessTokenType type, String subName,
            ConnectionProcessTokenTask r) {
        // Queues a task under a token and tries to start the queue at once. A queued token with
        // the same type and sub-name that is not yet running is replaced in place, so its task
        // never runs and the new one keeps its place: [APP_SETTING, WATCH_DATA_WRITER queued,
        // CITY_READER_WRITER] plus a new WATCH_DATA_WRITER request keeps that order with the new
        // task. A running token of the same kind is not replaced; the request goes to the end.
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient requestConnectionProcessToken() " +
                    "aType=" + type + ", tokenList=" + mConnectionProcessTokenList);
            ConnectionProcessToken queuedToken = null;
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                // 未実行の同じタイプのトークンがあれば置き換え対象とする
                if (token.isEquals(type, subName) && !token.mRunning) {
                    queuedToken = token;
                    break;
                }
            }
            final ConnectionProcessToken token = new ConnectionProcessToken(type, subName, r);
            if (queuedToken == null) {
                mConnectionProcessTokenList.add(token);
            } else {
                // 既存のトークンと順番を入れ替え、既存のトークンは削除。
                int index = mConnectionProcessTokenList.indexOf(queuedToken);
                mConnectionProcessTokenList.remove(queuedToken);
                mConnectionProcessTokenList.add(index, token);
            }
            runNextConnectionProcessToken();
        }
    }

    /**
     * 排他制御用トークンをリクエストする。
     *
     * @param type task の実行タイプ
     * @param r 実行する task
     */
    public void requestConnectionProcessToken(ConnectionProcessTokenType type, ConnectionProcessTokenTask r) {
        requestConnectionProcessToken(type, null, r);
    }

    /**
     * Periodic RSSI poll. It posts the read to the service handler, takes the gatt snapshot there
     * and skips when there is none; results arrive in onReadRemoteRssi.
     */
    public class ReadRemoteRssiTimerTask implements Runnable {
        private ReadRemoteRssiTimerTask() {}

        @Override
        public void run() {
            mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "start readRemoteRssi");
                    final BluetoothGattWrapper gatt;
                    synchronized (mBluetoothGattLock) {
                        gatt = mBluetoothGatt;
                    }
                    if (gatt != null) {
                        gatt.readRemoteRssi();
                    }
                }
            });
        }
    }

    /**
     * Keys of mRemoteGattServicesMap, one per wrapper type created in readyRemoteGattServices.
     */
    public enum RemoteGattService {
        GAP_SERVICE, IMMEDIATE_ALERT_SERVICE, LINK_LOSS_SERVICE, MORE_ALERT_NOTIFICATION_SERVICE, TX_POWER_SERVICE,
        CASIO_WATCH_FEATURES_SERVICE, CASIO_PHONE_ALERT_STATUS_SERVICE, CASIO_CURRENT_TIME_SERVICE,
        CASIO_IMMEDIATE_ALERT_SERVICE, CASIO_ALERT_NOTIFICATION_SERVICE, CASIO_VIRTUAL_SERVER_SERVICE,
    }

    /**
     * Keys of mCasioLibServerMap; the getters cast the stored server according to its key.
     */
    public enum CasioLibServer {
        BLE_CONFIGURATION_SERVER, APP_CONTROL_SERVER,
        INCOMING_CALL_SERVER, CALENDAR_SERVER, PHONE_FINDER_SERVER, TIME_ADJUSTMENT_SERVER, TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
        MAIL_SERVER, CONVOY_DATA_RECEIVE_SERVER, EXTEND_CONNECTING_SERVER, INHIBIT_SERVICE_DISCOVERY_SERVER, GMIX_SERVER, ANALYTICS_SERVER,
        ALL_FEATURES_SERVER, MULTIPLE_ALL_FEATURES_SERVER, LOCATION_AND_HEIGHT_SERVER, NOTIFICATION_MANAGER_SERVER,
        SCHEDULE_TIMER_SERVER,
        RUN_MODE_LOCATION_SERVER,
        SYNCHRONOUS_BUZZER_SERVER,
    }

    /**
     * 共通処理クラス
     */
    public class CasioLibBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * 接続後に行う構成(configuration)状態を管理するクラス。 ここが non-null のときは構成処理の実行中であることを意味する。
         */
        private BleConfiguration mCurrentConfiguration = null;
        /**
         * Guards mCurrentConfiguration, which is non-null while a configuration runs; it is
         * created in onServicesDiscovered and cleared in its onFinish or in disconnected().
         */
        private final Object mCurrentConfigurationLock = new Object();

        /**
         * ペアリング待ち処理を保持する
         */
        private volatile Future<?> mWaitBondingFuture = null;

        /**
         * Set just before discoverServices is called from the bond-wait task, and cleared when
         * discovery reports or on disconnect.
         */
        private volatile boolean mIsServiceDiscovering = false;

        private final Set<BluetoothDevice> mWaitFirstWriteDevices = new CopyOnWriteArraySet<>();

        /**
         * Cleared when Bluetooth is switched on and set on the first successful connection
         * afterward; the connect runnable passes it into the connection-priority decision.
         */
        private volatile boolean mIsConnectedAfterBtBoot = false;
        /**
         * Set when Bluetooth comes on and this device is bonded, if the utility asks for it;
         * cleared for unbonded devices before connecting and after a successful configuration.
         * BleConfiguration receives it as its wait-first-write flag.
         */
        private volatile boolean mIsWaitFirstWrite = false;
        /**
         * Set when configuration ends with FORCE_BT_REBOOT_ON_DISCONNECT; the next disconnected()
         * consumes it and asks the service to restart Bluetooth.
         */
        private volatile boolean mIsResetBluetoothOnDisconnect = false;

        /**
         * Reset to UNKNWON by connect(), set by configurationFailed, and used as the cause when a
         * timeout or a GATT error ends the attempt.
         */
        private volatile FailureCause mLastFailureCause = FailureCause.UNKNWON;

        /**
         * Bond state seen on the first round of the bond-wait loop, -1 before;
         * onServicesDiscovered treats any known state other than BOND_BONDED as not bonded.
         */
        private volatile int mConnectBondState = -1;

        /**
         * Services found by the last discovery of this connection, -1 when none was done;
         * connected() and disconnected() both leave it at -1.
         */
        private volatile int mServiceSize = -1;
        /**
         * Tells which callback cancels the connection timeout: true for onConnectionStateChange,
         * false for onServicesDiscovered.
         */
        private volatile boolean mConnectionTimeoutForConnected = false;
        /**
         * Starts open. onFinish closes it while the configuration result is processed, and
         * onConnectionStateChange waits on it for up to 2 s, so a link change arriving then is
         * handled after the CONNECTED report instead of interleaved with it.
         */
        private final ConditionVariable mConnectionStateConditionVariable = new ConditionVariable(true);

        /**
         * Runs the bond-wait loop off the GATT callback thread; being single-threaded, a new
         * connection's loop starts only after the previous one ends.
         */
        private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();

        /**
         * Forwards only to a running configuration; without one the change is ignored here.
         */
        public void bondStateChanged(int newBondState, int pastBondState) {
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    mCurrentConfiguration.bondStateChanged(newBondState, pastBondState);
                }
            }
        }

        public void close() {
            mWaitBondingExecutor.shutdownNow();
        }

        /**
         * 接続が解除された時に呼ばれる。リソースの解放を行う。
         */
        public void disconnected(boolean isNeedNotice) {
            // Tears down the connection in an order that matters: the gatt is refreshed before it
            // is closed, DISCONNECTED is stored and reported before timers and the configuration
            // are cancelled, and the servers are closed later on the service handler, after work
            // already queued there. The bond-wait task is interrupted, polling stops, the wrappers
            // are dropped, and Bluetooth is restarted if a configuration asked for that.
            mGattClientService.restartScanIfNeeded();
            mIsServiceDiscovering = false;

            DeviceType deviceType = getDeviceType();
            // すべてのサービスを発見できていなかった場合は、キャッシュをクリアさせるためにRefreshを行う
            if (mServiceSize != -1) {
                // A refresh is requested only after a discovery happened and found fewer services
                // than the device type expects; for example 6 found against 8 expected refreshes,
                // while no discovery at all (size -1) skips this.
                if (!isDiscoveredAllServices(deviceType)
                        && CasioLibUtil.isCallRefreshOnDisconnect(mGattClientService)) {
                    synchronized (mBluetoothGattLock) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.refresh();
                        }
                    }
                }
                mServiceSize = -1;
            }

            closeBluetoothGatt();

            if (deviceType != null && deviceType.isClearCurrentWatchNotificationList()) {
                NotificationManagerServer server = getNotificationManagerServer();
                if (server != null) {
                    server.onDisconnected();
                }
            }

            setAndNotifyOnConnectionStateChange(ConnectionState.DISCONNECTED, isNeedNotice, false);
            // ペアリング待ち処理をキャンセルする。
            if (mWaitBondingFuture != null) {
                mWaitBondingFuture.cancel(true);
            }

            // cancel read remote rssi
            cancelReadRemoteRssi();
            // cancel read tx power
            cancelReadTxPower();

            mGattClientService.cancel(getScheduledType("private/terminate_timeout"));
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    mCurrentConfiguration.cancel();
                    mCurrentConfiguration = null;
                }
            }
            mRemoteGattServicesMap.clear();
            mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    closeCasioLibServers();
                }
            });
            boolean isReset = mIsResetBluetoothOnDisconnect;
            mIsResetBluetoothOnDisconnect = false;
            // Unknown and part-time-link devices hide the Find Me display on every disconnect.
            if (deviceType == null || deviceType.isPartTimeLink()) {
                CasioLib.getInstance().hideFindMe();
            }
            // 切断したら、Bluetooth再起動
            if (isReset) {
                mGattClientService.requestResetBluetooth();
            }

        }

        /**
         * @return 最新の接続失敗理由を返す。
         */
        public FailureCause getLastFailureCause() {
            return mLastFailureCause;
        }

        public boolean isConnectedAfterBootDevice() {
            return mIsConnectedAfterBtBoot;
        }

        /**
         * 発見したサービス数が機種のサービス数以上のときに true を返す。
         *
         * @return すべてのサービスを発見したときに true。
         */
        public boolean isDiscoveredAllServices(DeviceType deviceType) {
            // Compares the discovered count with the count expected for the device type. With 8
            // expected, a discovery of 8 or more gives true and one of 6 gives false; with no
            // discovery yet (-1) it is false. A null device type expects -1, so the result is then
            // always true.
            int serviceSize = -1;
            if (deviceType == null) {
                serviceSize = -1;
            } else {
                serviceSize = deviceType.getServiceSize();
            }
            Log.d(Log.Tag.BLUETOOTH, "service size connect=" + mServiceSize + ", device=" + serviceSize);

            return serviceSize <= mServiceSize;
        }

        /**
         * サービス発見中であるかどうかを判定する。
         *
         * @return サービス発見中のときに true。
         */
        public boolean isServiceDiscovering() {
            return mIsServiceDiscovering;
        }

        /**
         * Clears the after-boot flag and, when the utility wants it, decides from the
         * bonded-device list whether the next configuration must wait for a first write; without
         * the permission the list is not read and the flag becomes false.
         */
        public void onBluetoothStateEnabled() {
            mIsConnectedAfterBtBoot = false;
            if (CasioLibUtil.isWaitFirstWriteOnBluetoothChanged()) {
                Set<BluetoothDevice> deivces = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                } else {
                    BluetoothAdapter adapter = mGattClientService.getBluetoothAdapter();
                    deivces = adapter.getBondedDevices();
                }
                mIsWaitFirstWrite = deivces != null && deivces.contains(mDevice);
            }
        }

        /**
         * API 33 form of the notification callback. Unknown service or characteristic UUIDs are
         * dropped before caching; known values are cached, then offered to the wrappers until one
         * claims them.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged(33) UUID=" + characteristic.getUuid());
            BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }

            mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
            // サービス/キャラクタリスティックごとの処理を実行
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicChanged(serviceUuid, characteristicUuid, value)) {
                    break;
                }
            }
        }

        /**
         * API 33 form of the read callback. The gatt wrapper is told first; the value is cached on
         * success only, while the service wrappers see every status. Then the TX-power bookkeeping
         * runs: status 0 or 240 counts as success and cancels the fail timer, other successful
         * reads also restart polling, and a failed poll response drops the link through
         * failReadTxPower.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead(33) UUID=" + characteristic.getUuid() +
                    ", status=" + status);
            Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(value));
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicRead(characteristic);
                }
            }

            BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
            }
            // サービス/キャラクタリスティックごとの処理を実行
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicRead(serviceUuid, characteristicUuid, status,
                        value)) {
                    break;
                }
            }

            // readTxPower チェック
            boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS || status == 240;
            boolean isReadTxPowerResponse = isReadTxPowerResponse(serviceUuid, characteristicUuid);

            if (isSuccess) {
                cancelReadTxPowerFailTimer();
                if (!isReadTxPowerResponse) {
                    resetReadTxPowerIfNeeded();
                }
            } else if (isReadTxPowerResponse) {
                failReadTxPower();
            }
        }

        /**
         * Legacy callback that takes the value from the characteristic; the version check keeps it
         * from running on API 33 and later, where the byte-array form handles notifications.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // API Level 33 以上では呼ばれないため、32 以下の場合のみ処理する
            if (Build.VERSION.SDK_INT < 33) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged(32) UUID=" + characteristic.getUuid());
                BluetoothGattService service = characteristic.getService();
                final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
                if (serviceUuid == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                    return;
                }
                final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
                if (characteristicUuid == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                    return;
                }

                byte[] value = characteristic.getValue();
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
                // サービス/キャラクタリスティックごとの処理を実行
                for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                    if (entry.getValue().onCharacteristicChanged(serviceUuid, characteristicUuid, value)) {
                        break;
                    }
                }
            }

        }

        /**
         * Legacy read callback with the same steps as the API 33 form, taking the value from the
         * characteristic.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            // API Level 33 以上では呼ばれないため、32 以下の場合のみ処理する
            if (Build.VERSION.SDK_INT < 33) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead(32) UUID=" + characteristic.getUuid() +
                        ", status=" + status);
                Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(characteristic.getValue()));
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.onCharacteristicRead(characteristic);
                    }
                }

                BluetoothGattService service = characteristic.getService();
                final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
                if (serviceUuid == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                    return;
                }
                final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
                if (characteristicUuid == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                    return;
                }

                final byte[] value = characteristic.getValue();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
                }
                // サービス/キャラクタリスティックごとの処理を実行
                for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                    if (entry.getValue().onCharacteristicRead(serviceUuid, characteristicUuid, status,
                            value)) {
                        break;
                    }
                }
                // readTxPower チェック
                boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS || status == 240;
                boolean isReadTxPowerResponse = isReadTxPowerResponse(serviceUuid, characteristicUuid);

                if (isSuccess) {
                    cancelReadTxPowerFailTimer();
                    if (!isReadTxPowerResponse) {
                        resetReadTxPowerIfNeeded();
                    }
                } else if (isReadTxPowerResponse) {
                    failReadTxPower();
                }
            }

        }

        /**
         * Handles a write result. On success the written bytes are taken from the gatt wrapper's
         * write cache and copied before that wrapper is told the write completed, then cached as
         * the remote value. Successful writes other than the all-features read request cancel the
         * connection-extension task. Service wrappers get a null value for a failed write, and
         * TX-power bookkeeping treats status 0 or 240 as success.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + characteristic.getUuid() + ", status=" + status);
            } else {
                Log.w(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + characteristic.getUuid() + ", status=" + status);
            }
            BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            byte[] value = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 書き込んだ値を取得する
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        value = mBluetoothGatt.getWriteValueCache().get(serviceUuid, characteristicUuid);
                    }
                }
                if (value != null) {
                    value = Arrays.copyOf(value, value.length);
                }
            }
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicWrite(characteristic);
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The cached value may be null when the wrapper held no record of the write.
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
                if (serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        || characteristicUuid != GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                    ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                    if (extendConnectingServer != null) {
                        extendConnectingServer.cancelExtentionTask();
                    }
                }
            }
            // サービス/キャラクタリスティックごとの処理を実行
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicWrite(serviceUuid, characteristicUuid, status, value)) {
                    break;
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS || status == 240) {
                cancelReadTxPowerFailTimer();
                if (!isReadTxPowerResponse(serviceUuid, characteristicUuid)) {
                    resetReadTxPowerIfNeeded();
                }
            }
        }

        /**
         * Decides what a link change means. After waiting for a configuration report in progress,
         * tryToConnection filters stale or foreign events. A successful connect proceeds to
         * connected(). Inside the 8 s window a failed connect or a drop is answered with a silent
         * new attempt; outside it an error fails the attempt with the last cause, while a clean
         * drop is reported as a disconnect. Example: request at 0 s, a drop with an error at 4 s
         * is retried, at 9 s it fails.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - client device=" + device + ", status=" + status
                    + ", newState=" + newState);
            // 構成処理の完了通知中は待機する
            mConnectionStateConditionVariable.block(2000L);
            Log.d(Log.Tag.BLUETOOTH, "  onConnectionStateChange opened condition variable.");
            boolean isSuccessConnection = newState == BluetoothProfile.STATE_CONNECTED
                    && status == BluetoothGatt.GATT_SUCCESS;
            if (!tryToConnection(gatt, isSuccessConnection)) {
                return;
            }
            // The 10 s connect timeout is cancelled here; a timeout armed for service discovery is
            // left for onServicesDiscovered.
            if (mConnectionTimeoutForConnected) {
                mGattClientService.cancel(getScheduledType("private/connection_timeout"));
            }
            boolean isAllowedConnectFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "connection state successConnection=" + isSuccessConnection
                    + ", isAllowedConnectionFailed=" + isAllowedConnectFailed);
            if (mConnectionState != ConnectionState.CONNECTING && mConnectionState != ConnectionState.CONNECTED) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    failToConnect(true);
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected(gatt);
                    return;
                }
                if (isAllowedConnectFailed) {
                    // 許容時間内なので再接続する
                    disconnected(false);
                    connectInternal(mConnectType, false);
                    return;
                }
                failToConnect(true, getLastFailureCause());
                return;
            }
            // Outside the window only an error status counts as a failure; a clean drop goes
            // through disconnected() with listeners told. Inside the window listeners are not told
            // and a new attempt follows.
            if (status != BluetoothGatt.GATT_SUCCESS && !isAllowedConnectFailed) {
                failToConnect(true, getLastFailureCause());
            } else {
                disconnected(!isAllowedConnectFailed);
            }
            if (isAllowedConnectFailed) {
                connectInternal(mConnectType, false);
            }
        }

        /**
         * Descriptor writes follow the write pattern: the gatt wrapper is told first, unknown
         * UUIDs are dropped, a success cancels the connection-extension task, and the result is
         * offered to the service wrappers until one claims it.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWrite() Cha-UUID=" + descriptor.getCharacteristic().getUuid()
                    + ", Des-UUID=" + descriptor.getUuid() + ", status=" + status);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onDescriptorWrite(descriptor);
                }
            }
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            final GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            if (descriptorUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor UUID. UUID=" + descriptor.getUuid());
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                if (extendConnectingServer != null) {
                    extendConnectingServer.cancelExtentionTask();
                }
            }
            // サービス/キャラクタリスティックごとの処理を実行
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onDescriptorWrite(serviceUuid, characteristicUuid, descriptorUuid, status)) {
                    break;
                }
            }
        }

        /**
         * A failed read is stored as -100, so the history advances by one slot per result.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(Log.Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + rssi + ", status =" + status);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onReadRemoteRssi();
                }
            }
            addRemoteRssi(status != BluetoothGatt.GATT_SUCCESS ? REMOTE_RSSI_MIN : rssi);
            notifyOnChangedRemoteRssi();
        }

        /**
         * Cancels the discovery-phase timeout if that is the one armed and records the service
         * count; on an empty result while the framework reports the device connected, it refreshes
         * the cache and discovers again without configuring. Otherwise it builds wrappers and
         * servers and starts one asynchronous configuration; a discovery arriving while one still
         * runs is ignored. The configuration's result is handled in onBleConfigurationFinish under
         * the condition variable.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!mConnectionTimeoutForConnected) {
                mGattClientService.cancel(getScheduledType("private/connection_timeout"));
            }
            int size = gatt.getServices().size();
            mServiceSize = size;
            Log.d(Log.Tag.BLUETOOTH, "onServicesDiscovered() service size=" + size);
            mIsServiceDiscovering = false;
            if (size == 0 && isConnectedOnFW()) {
                // サービスが見つからない場合はキャッシュをクリアして再検索する
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.refresh();
                        mBluetoothGatt.discoverServices();
                    }
                }
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(Log.Tag.BLUETOOTH, "onDiscovered service=" + service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.d(Log.Tag.BLUETOOTH, "   characteristic=" + characteristic.getUuid().toString()
                            + ", prop=" + characteristic.getProperties() + ", perm="
                            + characteristic.getPermissions());
                }
            }
            // Each discovery re-arms the wait-for-connection hold checked by
            // isNeedWaitForConnection.
            mIsSetWaitForConnectionResult = false;
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration == null) {
                    readyRemoteGattServices();
                    // Unpaired watches count as new connections, which also asks for the air-data
                    // check after configuration.
                    final boolean isNewConnect = !getWatchInfo().isPaired();
                    // True only if the bond-wait loop saw a state other than BOND_BONDED on its
                    // first round; with no loop run it stays false.
                    boolean isNotBonded = mConnectBondState != -1
                            && mConnectBondState != BluetoothDevice.BOND_BONDED;
                    mCurrentConfiguration = new BleConfiguration(mGattClientService, isNewConnect, isNotBonded,
                            isWaitFirstWriteDevice(), mConnectType, ConnectWatchClient.this,
                            new BleConfiguration.IOnBleConfigurationListener() {
                                @Override
                                public void onFinish(boolean isSuccess, FailureCause cause,
                                        int wfsBlefKindsOfConnection, String message) {
                                    mConnectionStateConditionVariable.close();
                                    synchronized (mCurrentConfigurationLock) {
                                        mCurrentConfiguration = null;
                                    }
                                    onBleConfigurationFinish(isSuccess, cause, wfsBlefKindsOfConnection, message,
                                            mDevice, isNewConnect);
                                    mConnectionStateConditionVariable.open();
                                }
                            });
                    mCurrentConfiguration.runAsync();
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "before configuration is running. cancel this configuration.");
                }
            }
        }

        public void removeWaitFirstWriteDevice() {
            mIsWaitFirstWrite = false;
        }

        /**
         * Must only be called while a configuration runs: the field is dereferenced without a null
         * check.
         */
        public void setDEXData(byte[] data) {
            synchronized (mCurrentConfigurationLock) {
                mCurrentConfiguration.setDEXData(data);
            }
        }

        public void setLastFailureCause(FailureCause lastFailureCause) {
            mLastFailureCause = lastFailureCause;
        }

        private void addConnectedAfterBootDevice() {
            mIsConnectedAfterBtBoot = true;
        }

        /**
         * 接続に失敗したときに呼ばれる。
         */
        private void failToConnect(boolean isNeedNotice) {
            failToConnect(isNeedNotice, FailureCause.UNKNWON);
        }

        /**
         * 接続に失敗したときに呼ばれる。
         *
         * @param needCallDeviceGattDisconnect
         *            BluetoothDevice の disconnect を呼び出す場合は true
         * @param aFailureCause 失敗理由
         */
        private void failToConnect(boolean needCallDeviceGattDisconnect, FailureCause aFailureCause) {
            // Ends the retry window and tears the link down. A missing-service cause goes straight
            // to disconnected(), without asking the gatt to disconnect; other causes use
            // disconnectInternal, which disconnects the gatt first. The final close normally only
            // clears the cache, since teardown has already closed the gatt.
            Log.d(Log.Tag.BLUETOOTH, "failToConnect FailureCause=" + aFailureCause);
            resetAllowedConnectFailed();
            if (aFailureCause == FailureCause.NOT_FOUND_SERVICE) {
                disconnected(needCallDeviceGattDisconnect);
            } else {
                disconnectInternal(needCallDeviceGattDisconnect);
            }
            closeBluetoothGatt();
        }

        /**
         * Applies a configuration result. Success with the watch record stored finishes the
         * connection: the retry window ends, connection time and history are saved, and if the
         * link is still CONNECTING it becomes CONNECTED, servers are told and polling starts. A
         * failed store is handled as DB_INSERT_ERROR, other failures go to configurationFailed.
         * Afterwards new connections that are now paired get the air-data check, and certain
         * causes restart Bluetooth or end the link.
         */
        private void onBleConfigurationFinish(final boolean isSuccessConfiguration, final FailureCause aFailureCause,
                final int aWfsBlefKindsOfConnection, final String message, BluetoothDevice aDevice,
                boolean updateAirData) {
            boolean isAllowedConnectFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "configuration state successConfiguration="
                    + isSuccessConfiguration + ", cause=" + aFailureCause
                    + ", isAllowedConnectionFailed=" + isAllowedConnectFailed);
            WatchInfo info = getWatchInfo();
            if (isSuccessConfiguration) {
                boolean isSuccessDBInsert = info.getIsSuccessDBInsert();
                if (isSuccessDBInsert) {
                    removeWaitFirstWriteDevice();
                    resetAllowedConnectFailed();
                    mGattClientService.updateWatchInfoConnectedTime(info, aWfsBlefKindsOfConnection);
                    info.saveConnectionHistory(aWfsBlefKindsOfConnection);
                    if (mConnectionState == ConnectionState.CONNECTING) {
                        if (aFailureCause == FailureCause.SUCCESS_FINDME) {
                            mConnectType = ConnectType.FINDME;
                        }
                        setAndNotifyOnConnectionStateChange(BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTED,
                                true, aWfsBlefKindsOfConnection, updateAirData, message);
                        notifyOnFinishedConfiguration(mConnectType, aWfsBlefKindsOfConnection);
                        // This test device type gets a 2 s terminate task after connecting;
                        // disconnected() cancels it.
                        if (info.getDeviceType() == DeviceType.MODID_TEST_5501) {
                            mGattClientService.schedule(
                                    getScheduledType("private/terminate_timeout"),
                                    new BleConfigurationHandlers.ModidTest5501TerminateTimeoutTask(ConnectWatchClient.this),
                                    2000L);
                        }

                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
                    }
                } else {
                    configurationFailed(FailureCause.DB_INSERT_ERROR, isAllowedConnectFailed);
                }
            } else {
                configurationFailed(aFailureCause, isAllowedConnectFailed);
            }
            if (updateAirData && info.isPaired()) {
                setUpdateAirDataOnDisconnect();
            }
            // FORCE_BT_REBOOT restarts Bluetooth now; FORCE_BT_REBOOT_ON_DISCONNECT waits for the
            // next disconnect if still linked; SUCCESS_AND_DISCONNECT ends the link unless
            // setting-based disconnect and auto-connect are both on, in which case the link is
            // left to time out.
            if (aFailureCause == FailureCause.FORCE_BT_REBOOT) {
                // Bluetooth再起動
                mGattClientService.requestResetBluetooth();
            } else if (aFailureCause == FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT
                    && getConnectionState() != ConnectionState.DISCONNECTED) {
                // 切断後にBluetooth再起動
                mIsResetBluetoothOnDisconnect = true;
            } else if (aFailureCause == FailureCause.SUCCESS_AND_DISCONNECT) {
                if (CasioLibUtil.isUseSettingForBleForDisconnect()
                        && CasioLibPrefs.isUseAutoConnect(mGattClientService)) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "wait for supervision timeout. this app cannot disconnect.");
                    return;
                }
                disconnect();
            }

        }

        /** 接続タイムアウトのタスクを登録する */
        private void setConnectionTimeoutTask(boolean isForConnected) {
            long time = isForConnected
                    ? CONNECTION_TIMEOUT_FOR_CONNECTED
                    : CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED;
            mConnectionTimeoutForConnected = isForConnected;
            mGattClientService.schedule(getScheduledType("private/connection_timeout"),
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.w(Log.Tag.BLUETOOTH, "connection timeout.");
                            failToConnect(true, getLastFailureCause());
                        }
                    }, time);
        }

        /**
         * @return true if success
         */
        private boolean tryToConnection(final BluetoothGatt aBluetoothGatt, boolean aAlreadyCallNewConnectGatt) {
            // Checks whether a connection event belongs to this client. While connecting or
            // connected, only an event for the device of the current gatt is accepted. While
            // disconnected, only a successful connect can be adopted: a gatt opened by the scan
            // connector is replaced by the event's own instance, and if the device matches, the
            // client switches to a NORMAL connection and reports CONNECTING. Everything runs under
            // the gatt lock, which Java lets the nested close calls take again.
            BluetoothDevice callbackDevice = aBluetoothGatt.getDevice();
            synchronized (mBluetoothGattLock) {
                if (mConnectionState == ConnectionState.CONNECTING
                        || mConnectionState == ConnectionState.CONNECTED) {
                    if (mBluetoothGatt == null) {
                        Log.w(Log.Tag.BLUETOOTH,
                                "not connect. connectionState is connecting, but bluetoothGatt is null.");
                        return false;
                    }
                    BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (callbackDevice.equals(gattDevice)) {
                        return true;
                    }
                    Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. gattDevice=" + gattDevice);
                    return false;
                }

                if (aAlreadyCallNewConnectGatt) {
                    if (mBluetoothGatt != null && !callbackDevice.equals(mBluetoothGatt.getDevice())) {
                        // A gatt left over for another device is closed before adopting the new
                        // one.
                        closeBluetoothGatt();
                    }
                    BluetoothGatt newConnectGatt = mGattClientService
                            .getBluetoothGattFromScanConnector(callbackDevice);
                    if (newConnectGatt != null) {
                        if (newConnectGatt != aBluetoothGatt) {
                            Log.w(Log.Tag.BLUETOOTH,
                                    "close newConnectGatt and use callback Gatt instance.");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                    != PackageManager.PERMISSION_GRANTED) {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            } else {
                                newConnectGatt.close();
                            }
                        }
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(mGattClientService, aBluetoothGatt);
                    }
                    if (mBluetoothGatt == null) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. failed to try new connect.");
                        return false;
                    }
                    BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (callbackDevice.equals(gattDevice)) {
                        Log.d(Log.Tag.BLUETOOTH, "set to new connect gatt.");
                        mConnectType = ConnectType.NORMAL;
                        WatchInfo info = getWatchInfo();
                        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !info.isPaired());
                        return true;
                    }
                    Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. try close gatt. gattDevice="
                            + gattDevice);
                    closeBluetoothGatt();
                }
                return false;
            }
        }

        private boolean isWaitFirstWriteDevice() {
            return mIsWaitFirstWrite;
        }

        /**
         * Retries, by a silent teardown and a new attempt, only inside the 8 s window, for causes
         * other than the two mismatch results, and when no firmware-update scan is pending or
         * running; otherwise the attempt fails with the cause. Example: a configuration error 5 s
         * after the request is retried, the same error at 9 s disconnects with notification.
         */
        private void configurationFailed(FailureCause aFailureCause, boolean isAllowedConnectFailed) {
            setLastFailureCause(aFailureCause);
            boolean isNeedRetry;
            if (isAllowedConnectFailed
                    && aFailureCause != FailureCause.MISMATCH_AI
                    && aFailureCause != FailureCause.MISMATCH_KINDS_OF_CONNECTION
                    && !mIsDisconnectedForUpdateNordicBleFirm
                    && mNordicBleFirmScanConnector == null) {
                isNeedRetry = true;
            } else {
                isNeedRetry = false;
            }
            if (isNeedRetry) {
                // 一度切断してから再接続する
                disconnected(false);
                connectInternal(mConnectType, false);
            } else {
                resetAllowedConnectFailed();
                failToConnect(true, aFailureCause);
            }
        }

        /**
         * 端末と接続完了
         */
        private void connected(final BluetoothGatt aBluetoothGatt) {
            // Prepares a fresh connection and starts the bond-wait task. The value cache is
            // cleared and, for part-time-link always-connect devices, refilled from WatchInfo; the
            // service count is reset so a later teardown knows no discovery happened yet. Service
            // discovery itself is issued from the task once bonding allows.
            mRemoteValueCache.clear();
            if (getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                mRemoteValueCache.replaceData(getWatchInfo().getRemoteValueCache().getData());
            }
            mServiceSize = -1;
            mGattClientService.getAnalyticsServer().onConnected(mDevice);

            addConnectedAfterBootDevice();
            mGattClientService.removeNotConnectedAfterBootCompletedDevice(mDevice);
            if (mWaitBondingFuture != null && !mWaitBondingFuture.isDone()) {
                Log.d(Log.Tag.BLUETOOTH, "before fueture is running");
            }

            final DeviceType deviceType = getDeviceType();
            final boolean isCreateBond = CasioLibUtil.isPairingOnConnect(mGattClientService, deviceType);
            mWaitBondingFuture = null;
            // ペアリング完了を待ってから ServiceDiscovery を行う
            mWaitBondingFuture = mWaitBondingExecutor.submit(new Runnable() {
                // Captured on the first round from mWaitBondingFuture, which may still be null
                // then because submit can start the task before its result is stored; it is read
                // again each round until set.
                private Future<?> mFuture = null;
                private int mWaitCount = 0;
                private int mBondNoneCount = 0;

                // The loop continues only while the framework lists this device as connected, the
                // client is still CONNECTING and disconnected() has not cancelled the task.
                private boolean isEnable() {
                    if (!isConnectedOnFW()) {
                        return false;
                    }
                    if (mConnectionState != ConnectionState.CONNECTING) {
                        return false;
                    }
                    if (mFuture != null && mFuture.isCancelled()) {
                        return false;
                    }
                    return true;
                }

                // Polls the bond state every 300 ms. While pairing on connect is wanted and the
                // device is not bonded, it waits, showing the overlay after two rounds, with
                // BOND_NONE rounds capped at ten. If still BOND_NONE afterwards, it either fails
                // (no create-bond API and no app control) or starts a bond itself for NORMAL
                // connections and waits again. Otherwise it starts service discovery once and
                // exits.
                @Override
                public void run() {
                    mConnectBondState = -1;
                    while (isEnable()) {
                        if (mFuture == null) {
                            mFuture = mWaitBondingFuture;
                        }
                        int state;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            state = BluetoothDevice.BOND_NONE;
                        } else {
                            state = mDevice.getBondState();
                        }
                        Log.d(Log.Tag.BLUETOOTH, "device bond state = " + state);
                        if (mConnectBondState == -1) {
                            mConnectBondState = state;
                        }
                        if (isCreateBond && state != BluetoothDevice.BOND_BONDED
                                && mBondNoneCount < WAIT_BOND_NONE_COUNT) {
                            Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                            if (mWaitCount == OVERLAY_WAITE_COUNT) {
                                mGattClientService.showOverlay();
                            } else if (mWaitCount > OVERLAY_WAITE_COUNT) {
                                mGattClientService.updateOverlayCloseTime();
                            }
                            mWaitCount++;
                            if (state == BluetoothDevice.BOND_NONE) {
                                mBondNoneCount++;
                            }
                            SystemClock.sleep(WAIT_BONDING_INTERVAl);
                            continue;
                        }
                        // When the create-bond API is allowed but the connection is not NORMAL or
                        // pairing on connect is off, discovery proceeds without a bond; the same
                        // happens without the API when the device allows app control.
                        if (isCreateBond && state == BluetoothDevice.BOND_NONE) {
                            if (!CasioLibUtil.isEnableCallCreateBondApi()) {
                                if (deviceType == null || !deviceType.isEnableAppControl()) {
                                    failToConnect(true);
                                    break;
                                }
                            } else if (mConnectType == ConnectType.NORMAL
                                    && CasioLibUtil.isCallPairingOnConnect(mGattClientService)) {
                                // ペアリング開始
                                mBondNoneCount = 0;
                                mGattClientService.closeOverlay();
                                Log.d(Log.Tag.BLUETOOTH, "waiting before create bond...");
                                // Waits the configured pairing time minus 3 s before creating the
                                // bond; a configured 5000 ms gives a 2000 ms pause, and 3000 ms or
                                // less none. The connection is checked again after the pause.
                                long waitTime = CasioLibUtil.getWaitTimeForPairing(mGattClientService) - 3000L;
                                if (waitTime > 0) {
                                    SystemClock.sleep(waitTime);
                                }
                                if (!isEnable()) {
                                    break;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    continue;
                                }
                                Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                                mDevice.createBond();
                                continue;
                            }
                        }
                        // Set before discoverServices is called, so isServiceDiscovering is
                        // already true when the result arrives.
                        mIsServiceDiscovering = true;
                        boolean ret = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        } else {
                            ret = aBluetoothGatt.discoverServices();
                        }
                        Log.d(Log.Tag.BLUETOOTH, "called discoverServices() ret=" + ret);
                        break;
                    }
                    // 最後にOVERLAYを閉じる
                    mGattClientService.closeOverlay();
                }
            });
        }
    }

    /**
     * 排他制御に使うトークン。
     */
    public final class ConnectionProcessToken {

        /**
         * Type and sub-name identify the request for replacement and matching; the task is null
         * for the fixed tokens.
         */
        private final ConnectionProcessTokenType mType;
        private final String mSubName;
        private final ConnectionProcessTokenTask mTask;
        /**
         * Read and written under the list lock by every caller here; set when the token starts and
         * never reset, since a finished token leaves the list.
         */
        private boolean mRunning = false;

        private ConnectionProcessToken(ConnectionProcessTokenType type,
                String subName,
                ConnectionProcessTokenTask task) {
            mType = type;
            mSubName = subName;
            mTask = task;
        }

        /**
         * Task が存在する場合に、タスクを実行する
         */
        private void runTask() {
            // Marks the token running before posting, so queue scans see it at once; the task
            // itself runs later on the service handler and must end with releaseToken.
            Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken runTask() " +
                    "post task=" + ConnectionProcessToken.this.toString());
            mRunning = true;
            if (mTask != null) {
                mGattClientService.getServiceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken run task=" +
                                ConnectionProcessToken.this);
                        mTask.run(ConnectionProcessToken.this);
                    }
                });
            }
        }

        /**
         * タイプとサブ名称が一致する場合に true を返す
         */
        public boolean isEquals(ConnectionProcessTokenType type, String subName) {
            // Example: a token with sub-name null matches (type, null) but not (type, "a"); equal
            // strings match.
            return mType == type
                    && ((mSubName == null) ? (subName == null) : mSubName.equals(subName));
        }

        /**
         * 排他が必要な処理が終わったら、このメソッドをコールしてロックを解除する。
         */
        public void releaseToken() {
            // Release once the exclusive work ends; the next queued token is then started.
            // Releasing a token already removed has no effect.
            Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken releaseToken() " +
                    "task=" + ConnectionProcessToken.this.toString());
            onConnectionProcessTokenReleased(this);
        }

        /**
         * Example: a running WATCH_DATA_WRITER token with sub-name "X" prints as
         * WatchDataWriterX_token_R.
         */
        @Override
        public String toString() {
            return "" + ((mSubName == null) ? mType.mTag + "_token" :
                    mType.mTag + mSubName + "_token")
                    + (mRunning ? "_R" : "");
        }
    }

    /**
     * Token kinds, each with a tag and two scheduling flags: whether the kind may run while the
     * app-setting token restricts the queue, and whether it may run only in foreground.
     */
    public enum ConnectionProcessTokenType {
        APP_SETTING("AppSetting", false, false),
        SYNCHRONOUS_BUZZER(SynchronousBuzzerServer.class, false, false),
        CITY_READER_WRITER(CityReaderWriter.class, true, false),
        TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT(TimeAdjustmentServerForAlwaysConnect.class, false, false),
        CONVOY_DATA_RECEIVE_SERVER(ConvoyDataReceiveServer.class, false, false),
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE(BleConfigurationAirDataSequence.class, false, false),
        /**
         * Foreground-only, so its tag gets the _Fg suffix: BleConfigurationAirDataSequence_Fg.
         */
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND(BleConfigurationAirDataSequence.class, false, true),
        WATCH_DATA_WRITER(WatchDataWriter.class, false, false),
        WATCH_DATA_WRITER_FOR_TIDE(WatchDataWriter.class, true, false),
        WATCH_DATA_WRITER_FOR_DEX(WatchDataWriter.class, true, false),
        WATCH_DATA_FOR_LOG_RECEIVER(WatchDataForLogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3475_LOG_RECEIVER(WatchDataForQW3475LogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3515_LOG_RECEIVER(WatchDataForQW3515LogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER(WatchDataForQW3515LifelogReceiver.class, false, false),
        SCHEDULE_TIMER_SERVER(ScheduleTimerServer.class, true, false),
        NOTIFICATION_MANAGER_SERVER(NotificationManagerServer.class, false, false),
        CLIENT_WRITE_CHARACTERISTIC("CLIENT_WRITE_CHARACTERISTIC", true, false),
        CLIENT_WRITE_CCCD("CLIENT_WRITE_CCCD", true, false),
        ;

        private final String mTag;
        private final boolean mRunOnAppSetting;
        private final boolean mRunOnOnlyForeground;

        /**
         * Tags come from the class's simple name, so several kinds can share a tag, as the three
         * WatchDataWriter kinds do.
         */
        private ConnectionProcessTokenType(Class<?> clazz, boolean runOnAppSetting, boolean runOnOnlyForeground) {
            this(clazz.getSimpleName(), runOnAppSetting, runOnOnlyForeground);
        }

        private ConnectionProcessTokenType(String tag, boolean runOnAppSetting, boolean runOnOnlyForeground) {
            // フォアグラウンド専用の場合はタグに "_Fg" を付加する
            mTag = (runOnOnlyForeground) ? tag + "_Fg" : tag;
            mRunOnAppSetting = runOnAppSetting;
            mRunOnOnlyForeground = runOnOnlyForeground;
        }
    }

    /**
     * Work run when its token is granted; run is called on the service handler, and the
     * implementation must call token.releaseToken when done, or the queue stays blocked.
     */
    public static abstract class ConnectionProcessTokenTask {

        public abstract void run(ConnectionProcessToken token);
    }
}
