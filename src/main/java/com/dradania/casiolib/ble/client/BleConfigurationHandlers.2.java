package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.Resources2;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;

public class BleConfigurationHandlers {
    /**
     * ConfigurationHandlerのタスク処理用インターフェイス
     */
    public interface IHandlerTask {
        void onHandleMessage(int what, Object object);
    }

    /**
     * Configuration sequence for this model, driven by message codes. Codes handled here are
     * shared by both connection kinds. Every other code goes to the task chosen when message 18
     * arrives.
     */
    public static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };
        /**
         * Stays null until message 18 is handled, so any code that reaches the default branch
         * before then is silently dropped. Each message 18 replaces the task with a fresh
         * instance, which also resets that task's own state.
         */
        private IHandlerTask mHandlerTask = null;

        public CasioEqb500Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                case 2:
                    // Sleeping blocks this handler's looper thread for 2000 ms, so no other
                    // message on this looper runs meanwhile.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    // For a random address the sequence first reads BLEF, and message 18 is not
                    // sent from here. Only a non-random address goes straight on to message 18.
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        config.requestReadCwfsBLEF();
                        break;
                    }
                    sendEmptyMessage(18);
                    break;
                case 18:
                    InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
                            getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    if ((inhibitServiceDiscoveryServer != null) &&
                            inhibitServiceDiscoveryServer.isLimitedRandomAddress()) {
                        mHandlerTask = new RandomAddressHandlerTask();
                    } else {
                        mHandlerTask = new DefaultHandlerTask();
                    }

                    config.requestReadCwfsSBLE();
                    break;
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    // A null payload or one that is not a byte array skips the SBLE write and
                    // moves straight to the alert level write.
                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                    } else {
                        //updateCwfsSBLEを先にやる
                        config.updateCwfsSBLE(readCwfsSBLE);
                        // Writes back the same array that was just passed to the configuration
                        // update.
                        config.requestWriteCwfsSBLE(readCwfsSBLE);
                    }
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 7:
                    config.requestReadCwfsSBasic(false);
                    break;
                default:
                    // 以降の処理は接続種別ごとのタスクに任せる
                    IHandlerTask handlerTask = mHandlerTask;
                    if (handlerTask != null) {
                        handlerTask.onHandleMessage(what, object);
                    }
                    break;
            }
        }

        /**
         * 限定ランダムアドレスでない場合のタスク
         */
        public class DefaultHandlerTask implements IHandlerTask {
            /**
             * Starts true and only message 201 clears it. Once false, messages 13 and 14 take the
             * alternate branch for the rest of this task instance.
             */
            private boolean mWriteEnableCccInConfig = true;

            private DefaultHandlerTask() {}

            @Override
            public void onHandleMessage(int what, Object object) {
                BleConfiguration config = getConfiguration();
                switch (what) {
                    case 4:
                        SystemClock.sleep(100);
                        config.requestWriteCvssANotComSetNotCcc(true);
                        break;
                    // In this task codes 207 and 200 finish identically. In the random address
                    // task, 200 also requests connection priority.
                    case 207: /* FALL THROUGH */
                    case 200:
                        finishWriteNotifiedSetting();
                        config.notifyOnFinishIfNeeded();
                        break;
                    case 32:
                        byte[] readCwfsSBasic = null;
                        if (object instanceof byte[]) {
                            readCwfsSBasic = (byte[]) object;
                        }

                        // The read value may be null here. The same array is written back only
                        // when the check returns true. Otherwise the sequence moves on to the CCC
                        // write.
                        if (config.checkAndUpdateCwfsSBasic(readCwfsSBasic)) {
                            config.requestWriteCwfsSBasic(readCwfsSBasic);
                        } else {
                            config.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;
                    case 33:
                        config.requestWriteCvssANotWReqNotCcc(true);
                        break;
                    case 201:
                        mWriteEnableCccInConfig = false;
                        // Retries the same write with false, after which message 13 and message 14
                        // follow the non-CCC path.
                        config.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    case 12:
                        SystemClock.sleep(100);
                        config.requestWriteIasAl();
                        break;
                    case 13:
                        if(mWriteEnableCccInConfig) {
                            config.requestWriteCwfsSBleCcc(true);
                        } else {
                            config.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    case 14:
                        if(mWriteEnableCccInConfig) {
                            finishWriteSetting();
                            config.notifyOnFinishIfNeeded();
                            // The no-response timeout is armed only while the notified setting is
                            // still unfinished. If it already finished, the sequence ends without
                            // a timer.
                            if(!isFinishedNotifiedSetting()) {
                                // The timeout value comes from the shared helper in this class.
                                setNoResponseFailedMessage(BleConfigurationHandlers.getNoResponseTimeoutMillis());
                            }
                        } else {
                            // When the CCC is disabled, message 14 writes the current time instead
                            // of finishing the write setting.
                            config.requestWriteCctsCt();
                        }
                        break;
                }
            }
        }

        /**
         * 限定ランダムアドレスの場合のタスク
         */
        public class RandomAddressHandlerTask implements IHandlerTask {

            private RandomAddressHandlerTask() {}

            @Override
            public void onHandleMessage(int what, Object object) {
                BleConfiguration config = getConfiguration();
                switch (what) {
                    case 12:
                        config.requestWriteCvssCvsf();
                        break;
                    case 200:
                        config.requestConnectionPriority();
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;
                    case 207:
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;
                    case 16:
                        config.requestWriteCctsLti();
                        break;
                    case 17:
                        config.requestWriteCctsCt();
                        break;
                    case 32:
                        byte[] readCwfsSBasicForRandomAddress = null;
                        if (object instanceof byte[]) {
                            readCwfsSBasicForRandomAddress = (byte[]) object;
                        }

                        if (config.checkAndUpdateCwfsSBasic(readCwfsSBasicForRandomAddress)) {
                            config.requestWriteCwfsSBasic(readCwfsSBasicForRandomAddress);
                        } else {
                            // Unlike the default task, a rejected or absent basic value goes
                            // directly to the BLE CCC write.
                            config.requestWriteCwfsSBleCcc(true);
                        }
                        break;
                    case 33:
                        config.requestWriteCwfsSBleCcc(true);
                        break;
                }
            }
        }
    }

    /**
     * Find-me configuration using only the immediate alert service.
     */
    public static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
        };

        /**
         * Set only when message 18 is handled. If message 8 arrives before that, it takes the
         * non-random branch.
         */
        private boolean mIsRandomAddress = false;

        public CasioEqb500FindMeHandler(Looper looper, BleConfiguration config) {
            super(looper, config);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                case 18:
                    InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
                            getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    mIsRandomAddress = (inhibitServiceDiscoveryServer != null) &&
                            inhibitServiceDiscoveryServer.isLimitedRandomAddress();
                    config.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    // A limited random address finishes all settings right after the alert CCC
                    // write. Otherwise the notification CCC write follows.
                    if (mIsRandomAddress) {
                        config.requestConnectionPriority();
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(true);
                    }
                    break;
                case 14:
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;
                case 2:

                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }

                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        config.requestReadCwfsBLEF();
                        break;
                    }

                    sendEmptyMessage(18);
                    break;
            }
        }
    }

    /**
     * Same opening steps as the other handlers, then a DST version and DST data exchange before
     * the settings finish.
     */
    public static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };

        /**
         * Set only on message 100. Message 38 stores the app version only when this is true.
         */
        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        private final int mAppWatchVersion;
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEqb510Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
            // The app DST version is captured once per handler instance and used for every
            // comparison and write afterwards.
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsSBLE();
                    break;
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                        break;
                    }

                    //updateCwfsSBLEを先にやる
                    config.updateCwfsSBLE(readCwfsSBLE);
                    config.requestWriteCwfsSBLE(readCwfsSBLE);
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    config.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 13:
                    // With the CCC enabled, this handler goes on to read the DST watch state.
                    // Otherwise it retries the notification CCC write with false.
                    if (mWriteEnableCccInConfig) {
                        config.requestReadCwfsDstWatchState();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 34:
                    byte[] valueStateDst = null;
                    if (object instanceof byte[]) {
                        valueStateDst = (byte[]) object;
                    }
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), valueStateDst));
                    break;
                case 100:
                    // The app version is written on this path, and the later message 38 persists
                    // it locally.
                    mIsUpdatedDstVersion = true;
                    config.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                case 37:
                    byte[] valueVersion = null;
                    if (object instanceof byte[]) {
                        valueVersion = (byte[]) object;
                    }

                    if (valueVersion == null) {
                        // A missing version payload sends message 999 instead of continuing the
                        // sequence.
                        sendEmptyMessage(999);
                        break;
                    }
                    int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(valueVersion);
                    // 時計とアプリのDSTバージョンが同じならDSTデータは送らない
                    if (watchVersion == mAppWatchVersion) {
                        config.requestWriteCwfsVersionInformation(watchVersion);
                        break;
                    }
                    // During pairing without DST update enabled, the watch's own version is
                    // written back unchanged. The flag makes message 200 show the reconnect
                    // message.
                    if (isPairingConnect()) {
                        if (!CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            // ペアリング時は更新せず、再接続を促す
                            mSendReconnectToUpdateDstRuleNotification = true;
                            config.requestWriteCwfsVersionInformation(watchVersion);
                            break;
                        }
                    }
                    // This handler passes false. The ECB500 handler passes true at the same step.
                    config.requestSendDstData(false);
                    break;
                case 38:
                    if (mIsUpdatedDstVersion) {
                        BleConfigurationHandlers.updateDstVersion(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 36:
                    SystemClock.sleep(100);
                    config.requestWriteIasAl();
                    break;
                case 7:
                    config.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 201:
                    mWriteEnableCccInConfig = false;
                    config.requestWriteCvssANotWReqNotCcc(false);
                    break;
                case 202:
                    config.requestReadCwfsVersionInformation();
                    break;
                case 14:
                    if(mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        if(!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(BleConfigurationHandlers.getNoResponseTimeoutMillis());
                        }
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;
                case 200:
                    finishWriteNotifiedSetting();
                    boolean isNotifyOnFinishNeeded = config.notifyOnFinishIfNeeded();

                    // The reconnect message is set only when the finish notification was actually
                    // needed and pairing deferred the DST update.
                    if (isNotifyOnFinishNeeded && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService()
                                .getString(Resources2.string.lib_please_reconnect_the_watch_to_update));
                    }

                    break;
            }
        }
    }

    /**
     * Like the EQB510 handler, but it reads SALM before the DST state. It builds DST values with
     * the On5427 variant and sends DST data with true.
     */
    public static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };

        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        private final int mAppWatchVersion;
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEcb500Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsSBLE();
                    break;
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                        break;
                    }

                    //updateCwfsSBLEを先にやる
                    config.updateCwfsSBLE(readCwfsSBLE);
                    config.requestWriteCwfsSBLE(readCwfsSBLE);
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    config.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 13:
                    if (mWriteEnableCccInConfig) {
                        // Here message 13 reads SALM. The DST watch state read is issued on
                        // message 15 instead.
                        config.requestReadCwfsSALM();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 15:
                    config.requestReadCwfsDstWatchState();
                    break;
                case 34:
                    byte[] valueStateDst = null;
                    if (object instanceof byte[]) {
                        valueStateDst = (byte[]) object;
                    }
                    // Uses the On5427 builder, not the one the EQB510 handler uses, on a possibly
                    // null payload.
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(
                            getGattClientService(), getConnectWatchClient(), valueStateDst));
                    break;
                case 100:
                    mIsUpdatedDstVersion = true;
                    config.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                case 38:
                    if (mIsUpdatedDstVersion) {
                        BleConfigurationHandlers.updateDstVersion(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 36:
                    SystemClock.sleep(100);
                    config.requestWriteIasAl();
                    break;
                case 7:
                    // This handler writes the alert CCC on message 7 and the notification CCC on
                    // message 8. The EQB510 handler does the notification CCC write directly on 7.
                    config.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    config.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 37:
                    byte[] valueVersion = null;
                    if (object instanceof byte[]) {
                        valueVersion = (byte[]) object;
                    }

                    if (valueVersion == null) {
                        sendEmptyMessage(999);
                        break;
                    }
                    int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(valueVersion);
                    // 時計とアプリのDSTバージョンが同じならDSTデータは送らない
                    if (watchVersion == mAppWatchVersion) {
                        config.requestWriteCwfsVersionInformation(watchVersion);
                        break;
                    }
                    if (isPairingConnect()) {
                        if (!CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            // ペアリング時は更新せず、再接続を促す
                            mSendReconnectToUpdateDstRuleNotification = true;
                            config.requestWriteCwfsVersionInformation(watchVersion);
                            break;
                        }
                    }
                    config.requestSendDstData(true);
                    break;
                case 201:
                    mWriteEnableCccInConfig = false;
                    config.requestWriteCvssANotWReqNotCcc(false);
                    break;
                case 202:
                    config.requestReadCwfsVersionInformation();
                    break;
                case 14:
                    if(mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        if(!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(BleConfigurationHandlers.getNoResponseTimeoutMillis());
                        }
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;
                case 200:
                    finishWriteNotifiedSetting();
                    boolean isNotifyOnFinishNeeded = config.notifyOnFinishIfNeeded();

                    if (isNotifyOnFinishNeeded && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService()
                                .getString(Resources2.string.lib_please_reconnect_the_watch_to_update));
                    }
                    break;
                case 208:
                    // Records the find-me success cause before finishing, so the finish
                    // notification carries that cause.
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    config.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }
}
