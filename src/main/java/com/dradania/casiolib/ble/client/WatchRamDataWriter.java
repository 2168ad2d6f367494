/*
 * Drives one checked write of a fixed RAM value to a connected watch as a chain of BLE steps, each
 * started only when the previous step's completion reaches a Handler on a private thread. The
 * public writeRamData registers a listener on the watch features service and enables convoy
 * notification. That completion opens a data-request transaction, the watch's version notification
 * decides whether the value is written, and the watch's echo of the write is compared with what
 * was sent. The transaction is then closed and notification disabled. The listener turns service
 * callbacks into Handler messages through one-time expected-message slots that the request methods
 * fill before each write. finish quits the thread, unregisters the listener and reports the result
 * to the caller.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ・実際に書き込んだ後で書き込み結果確認のためのチェックは行う
 * ・書き込み順は下記になり、書き込み完了通知のタイミングで次回書き込みを行う
 * ①対象となる項目の最低バージョンに関する通知ONを行う
 * ②書き込み開始を宣言する
 * ③最低バージョンを通知される
 * ③対象バージョンの場合は各項目を書き込む
 * ④書き込み終了を宣言する
 * ⑤最低バージョン通知をOFFにする
 * ・全て完了した場合ときに終了通知を返す
 * ・制御不能なコールバックを受け取った場合は、終了通知を返す
 */
public class WatchRamDataWriter {

    /**
     * Time the handler waits after opening the transaction for the watch's version notification,
     * 5000 ms; when it passes, MSG_INTERRUPT_NORMAL closes the exchange without writing.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Time allowed for each GATT write result, 10000 ms; when it passes, MSG_INTERRUPT_ABNORMAL is
     * delivered to the handler.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);

    /**
     * Set by the private writeRamData and read by the listener callbacks through
     * getCurrentHandler; callHandler drops a callback while it is still null.
     */
    private volatile Handler mCurrentHandler = null;
    /**
     * Looper of the worker thread made per run; finish quits it, which discards any timeout
     * messages still queued.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * One listener instance, added in the public writeRamData and removed in finish.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final IOnFinishListener mCallback;

    /**
     * Codes 1 to 5 report that a write issued by this class completed; callHandler forwards them
     * only when the callback status is GATT_SUCCESS.
     */
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 3;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_WRITE = 5;

    /**
     * Codes 50 and 51 carry a watch notification, with the parsed ConvoyRamData as msg.obj.
     */
    private static final int MSG_CHANGED_CONVOY_WRITE = 50;
    private static final int MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION = 51;

    /**
     * 98 ends the run normally by closing the transaction; 99 is both the failure signal and the
     * timeout message armed after each request.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;


    /**
     * Maps each service callback to the message the handler expects next: a request method records
     * the expectation before its write and the callback consumes it. An unrequested convoy or
     * data-request result therefore becomes MSG_INTERRUPT_ABNORMAL.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * A single slot, unlike the two lists below; reading it resets it to
         * MSG_INTERRUPT_ABNORMAL, which onWriteConvoyCcc treats as nothing to do.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /**
         * FIFO queues: each request appends its message and each write callback removes the
         * oldest, so results are matched to requests in the order they were issued.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        /**
         * Guards all three slots, which the request methods fill and the service callbacks drain.
         */
        private final Object mCallbackMsgLock = new Object();

        /**
         * Removes every pending MSG_INTERRUPT_ABNORMAL first, so any callback cancels the running
         * result timeout before the next step arms its own. A non-success state replaces what with
         * MSG_INTERRUPT_ABNORMAL.
         */
        private void callHandler(int state, int what, Object obj){
            if (what == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - callHandler interrupt abnormal.");
            }

            Handler currentHandler = getCurrentHandler();
            if (currentHandler != null ) {
                currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL);
                if(state == BluetoothGatt.GATT_SUCCESS) {
                    if(obj == null) {
                        currentHandler.sendEmptyMessage(what);
                    } else {
                        currentHandler.sendMessage(currentHandler.obtainMessage(what, obj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter is failed. what=" + what);
                    currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }

        private void callHandler(int state, int what) {
            callHandler(state, what, null);
        }

        /**
         * Consuming the value resets the slot, so a second CCC result for the same request is
         * ignored.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int ret = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return ret;
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                // An empty queue means an unrequested write result, reported as
                // MSG_INTERRUPT_ABNORMAL.
                return mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
            }
        }

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - onChangedConvoy " +
                    "value=" + CasioLibUtil.toHexString(value));

            final RemoteCasioWatchFeaturesService.ConvoyRamData convoyRamData = new RemoteCasioWatchFeaturesService.ConvoyRamData(value);
            int what;

            // Command 0x00 maps to the write echo and 0x02 to the version notification; any other
            // command aborts, with the data still attached.
            byte command = convoyRamData.getCommand();
            switch (command) {
                case 0x00:
                    what = MSG_CHANGED_CONVOY_WRITE;
                    break;
                case 0x02:
                    what = MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION;
                    break;
                default:
                    what = MSG_INTERRUPT_ABNORMAL;
                    break;
            }
            // A notification has no status, so GATT_SUCCESS is passed and the mapped message is
            // always delivered with convoyRamData as its obj.
            callHandler(BluetoothGatt.GATT_SUCCESS, what, convoyRamData);
        }

        @Override
        public void onWriteConvoy(int state) {
            int what = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - onWriteConvoy " +
                    "state=" + state + ", msg=" + what);
            callHandler(state, what);
        }

        @Override
        public void onWriteConvoyCcc(int state) {
            int what = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - onWriteConvoyCcc " +
                    "state=" + state + ", msg=" + what);
            // A CCC result whose slot is already reset is ignored rather than aborting the run.
            if (what != MSG_INTERRUPT_ABNORMAL) {
                callHandler(state, what);
            }
        }

        @Override
        public void onWriteDataRequestSP(int state) {
            int what = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - onWriteDataRequestSP " +
                    "state=" + state + ", msg=" + what);
            callHandler(state, what);
        }

        public void setOneTimeWriteCccCallbackMsg(final int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(final int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }
    }


    /**
     * 書き込みを行う
     * @param aRamDataType 書き込む対象
     */
    public void writeRamData(RamDataType aRamDataType) {
        // Without the service no thread or listener is set up, and the caller hears false at once
        // without going through finish.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                    "not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
        } else {
            // HandlerThreadを生成
            HandlerThread handlerThread = new HandlerThread("watch-ramdata-writer-handler");
            handlerThread.start();
            // getLooper blocks until the new thread has prepared its looper, so the Handler built
            // next gets a live queue.
            mHandlerThreadLooper = handlerThread.getLooper();

            // Listenerに登録
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
            // The listener is registered before the first write so the CCC result is caught. The
            // wrapper routes the handler's verdict through finish for teardown.
            writeRamData(aRamDataType, new IOnFinishListener() {

                @Override
                public void onFinish(boolean bResult) {
                    finish(bResult);
                }
            });
        }
    }

    /**
     * コンストラクタ
     * @param aClient コネクトされているClient
     * @param aCallback 書き込み終了時に呼び出すコールバック
     */
    public WatchRamDataWriter(final ConnectWatchClient aClient, IOnFinishListener aCallback) {
        // The service is fetched once here; a null result is only acted on when writeRamData runs.
        this.mConnectWatchClient = aClient;
        this.mWatchFeaturesService = aClient.getCasioWatchFeaturesService();
        this.mCallback = aCallback;
    }

    public enum RamDataType {
        /**
         * Writes data 23 with length 2 at address 59156, only to watches reporting version 1 or 2;
         * for example, version 3 skips the write and the run ends with true.
         */
        MTU_SIZE(59156, 2, 23L) {
            @Override
            public boolean isTargetVersion(final int ramVer) {
                return (ramVer == 1 || ramVer == 2);
            }
        }
        ;

        /**
         * Address, length and data are sent in the write and compared with the watch's echo, so
         * all three must match exactly, data as a long.
         */
        private final int mAddress;
        private final int mLength;
        private final long mData;

        RamDataType(int address, int length, long value) {
            this.mAddress = address;
            this.mLength = length;
            this.mData = value;
        }

        public int getAddress() {
            return mAddress;
        }

        public long getData() {
            return mData;
        }

        public int getLength() {
            return mLength;
        }

        /**
         * Decides from the watch's reported version whether this entry is written; false ends the
         * run normally without writing.
         */
        public abstract boolean isTargetVersion(final int ramVer);
    }

    public interface IOnFinishListener {
        void onFinish(boolean bResult);
    }

    /**
     * Runs on the handler thread from inside handleMessage; quitting the looper discards queued
     * timeouts, so no later message reaches the handler.
     */
    private void finish(boolean bResult) {
        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - finish() success=" + bResult);

        // Handlerを終了する
        mHandlerThreadLooper.quit();

        // Listenerから登録解除
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        // 終了処理を呼び出す
        mCallback.onFinish(bResult);
    }


    /**
     * Builds the state machine for one run and starts it by enabling convoy notification.
     * requestWriteConvoyCcc must come after the Handler assignment because it reads
     * mCurrentHandler.
     */
    private void writeRamData(final RamDataType aRamDataType, final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() type=" + aRamDataType);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // mClose is set before every call to aCallback, so later messages are ignored and the
            // callback fires at most once per run.
            @SuppressWarnings("unused")
            private boolean mClose = false;
            @SuppressWarnings("unused")
            private int mConvoyWriteCount = 0;
            // Set by the first MSG_INTERRUPT_ABNORMAL; it makes a second abort end at once and
            // turns the final result false.
            private boolean mAbnormal = false;

            @Override
            public void handleMessage(Message msg) {

                if (mClose) {
                    return;
                }

                final Object obj = msg.obj;

                // Steps in order: notification enabled, transaction opened with command 0, version
                // awaited, value written, echo checked, transaction closed with command 4,
                // notification disabled.
                switch (msg.what) {
                    // 最低バージョンの通知開始完了
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        // 書き込み開始を時計側に通知する
                        requestWriteDataRequestSP((byte) 0, (byte) 3);

                        // 時計からの通知待ちタイムアウトを設定する
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, getWaitWatchTimeoutTime());
                        break;

                    // 書き込み開始通知開始完了
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        // 時計からのバージョン通知待ち
                        break;

                    // 正常終了
                    case MSG_INTERRUPT_NORMAL:
                        // Reached from the 5 s wait when no version arrives, or when the version
                        // is not a target. Both close the transaction and end with true unless an
                        // abort came first.
                        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt normal.");
                        // 書き込み通知を終了
                        requestWriteDataRequestSP((byte) 4, (byte) 3);
                        break;

                    // 時計からの通知待ちタイムアウト
                    case MSG_INTERRUPT_ABNORMAL:
                        // The first abort still tries to close the transaction and disable
                        // notification; if that close also fails or times out, the second abort
                        // reports false at once.
                        Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt abnormal.");
                        if (mAbnormal) {
                            mClose = true;
                            aCallback.onFinish(false);
                            break;
                        }
                        mAbnormal = true;
                        // 書き込み通知を終了
                        requestWriteDataRequestSP((byte) 4, (byte) 3);
                        break;

                    // バージョン通知
                    case MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION:

                        // タイムアウトキャンセル
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // msg.obj holds the ConvoyRamData attached by onChangedConvoy; checking
                        // type and command again catches a message without usable data.
                        final RemoteCasioWatchFeaturesService.ConvoyRamData ramVerNotification;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
                            ramVerNotification = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
                        } else {
                            ramVerNotification = null;
                        }

                        // ramver 通知を検証
                        if (ramVerNotification == null || ramVerNotification.getCommand() != 2) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                                    "invalid ramver notification data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        // For MTU_SIZE, a reported 1 or 2 sends the write; any other value goes to
                        // MSG_INTERRUPT_NORMAL.
                        final int ramVer = ramVerNotification.getRamVer() ;
                        if (aRamDataType.isTargetVersion(ramVer)) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData
                                    .createFromWrite(
                                            aRamDataType.getAddress(),
                                            aRamDataType.getLength(),
                                            aRamDataType.getData())
                            );
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                                    "no target. ramver=" + ramVer);
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;

                    // 書き込み通知
                    case MSG_CHANGED_CONVOY_WRITE:

                        final RemoteCasioWatchFeaturesService.ConvoyRamData writeNotification;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
                            writeNotification = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
                        } else {
                            writeNotification = null;
                        }

                        if (writeNotification == null
                                || writeNotification.getCommand() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                                    "invalid write data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        // The echo must repeat the sent values; for MTU_SIZE it must read address
                        // 59156, length 2 and data 23.
                        if (writeNotification.getWriteAddress() == aRamDataType.getAddress()
                                && writeNotification.getWriteLength() == aRamDataType.getLength()
                                && writeNotification.getWriteData() == aRamDataType.getData()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                                    "completed write.");
                            // 書き込み通知を終了
                            requestWriteDataRequestSP((byte) 4, (byte) 3);
                        } else {
                            // 書き込み内容が一致しないので切断する
                            Log.w(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() " +
                                    "mismatch write data. " +
                                    "write=[" + aRamDataType.getAddress()
                                    + ", " + aRamDataType.getLength()
                                    + ", " + aRamDataType.getData()
                                    + "] receive=[" + writeNotification.getWriteAddress()
                                    + ", " + writeNotification.getWriteLength()
                                    + ", " + writeNotification.getWriteData()
                                    + "]");
                            // On mismatch no further step is queued here; the exchange finishes as
                            // failed at this point and the link is dropped.
                            mConnectWatchClient.disconnectCompatible();
                            mClose = true;
                            aCallback.onFinish(false);
                        }
                        break;

                    // 終了処理
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:

                        // バージョン通知をOFF
                        requestWriteConvoyCcc(false);
                        break;

                    // 最低バージョンの通知終了完了
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        mClose = true;
                        // Both the normal and abnormal paths end here after closing the
                        // transaction and disabling notification; false is reported after an abort.
                        aCallback.onFinish(!mAbnormal);
                        break;

                    // 書き込み完了
                    case MSG_FINISH_WRITE_CONVOY_WRITE:
                        mConvoyWriteCount ++;
                        // The first write is sent when the version notification arrives. After its
                        // completion the count becomes 1 and nothing further is sent,
                        // so the data goes out exactly once.
                        if (mConvoyWriteCount < 1) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService
                                    .ConvoyRamData.createFromWrite(
                                            aRamDataType.getAddress(),
                                            aRamDataType.getLength(),
                                            aRamDataType.getData())
                            );
                        }
                        break;
                }
            }
        };

        // 最低バージョンの通知開始
        requestWriteConvoyCcc(true);
    }

    private static long getWaitWatchTimeoutTime() {
        return WAIT_WATCH_TIMEOUT_TIME;
    }

    private Handler getCurrentHandler() {
        return mCurrentHandler;
    }


    // ----------------------------------
    // DATA REQUEST SP
    // ----------------------------------

    private void requestWriteDataRequestSP(final byte command, final byte type) {
        // Address and length are passed as 0 for the start and end commands.
        requestWriteDataRequestSP(command, type, 0, 0);
    }

    /**
     * Command 0 expects the start-transaction completion and 4 the end-transaction completion; any
     * other command aborts without writing.
     */
    private void requestWriteDataRequestSP(final byte command, final byte type, final int address, final int length) {
        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteWFSDataRequestSP() commands=" + command);

        final Handler handler = getCurrentHandler();
        int what;
        switch (command) {
            case 0x00:
                what = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;
            case 0x04:
                what = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + command);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        // The expectation is queued before the write so that a fast callback finds it.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(what);
        mWatchFeaturesService.writeCasioDataRequestSP(command, type, address, length);

        // If the completion is already queued, its callback has already removed the timeouts, and
        // a timeout armed now would never be cancelled, so none is armed.
        if (!handler.hasMessages(what)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, getBleResultTimeOutTime());
        }
    }


    // ----------------------------------
    // WRITE CONVOY
    // ----------------------------------

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData convoyRamData) {
        // Only write commands (0x00) are sent, with MSG_FINISH_WRITE_CONVOY_WRITE queued as the
        // expected result; the same already-queued check governs the timeout.
        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteConvoy() " +
                "data=" + CasioLibUtil.toHexString(convoyRamData.getData()));

        final Handler handler = getCurrentHandler();

        final byte command = convoyRamData.getCommand();
        switch (command) {
            case 0x00:
                mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(MSG_FINISH_WRITE_CONVOY_WRITE);
                mWatchFeaturesService.writeCasioConvoy(convoyRamData.getData());
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown command. command=" + command);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        if (!handler.hasMessages(MSG_FINISH_WRITE_CONVOY_WRITE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, getBleResultTimeOutTime());
        }
    }


    // ----------------------------------
    // WRITE CONVOY CCC
    // ----------------------------------

    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteConvoyCcc() enable=" + enable);

        final Handler handler = getCurrentHandler();
        // enable picks which completion the CCC slot expects; the slot holds one value, so a new
        // call replaces any unconsumed one.
        int what = enable? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(what);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!handler.hasMessages(what)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, getBleResultTimeOutTime());
        }
    }

    private static long getBleResultTimeOutTime() {
        return BLE_RESULT_TIMEOUT_TIME;
    }
}
