package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 機種ごとの、Bluetooth Low Energy 接続ハンドラ.
 */
public class BleConfigurationHandlers {

    /**
     * ハンドラのメッセージ処理タスク.
     */
    public interface IHandlerTask {
        /**
         * メッセージを処理します.
         *
         * @param aWhat   メッセージの識別フラグ
         * @param aObject メッセージで送られた値
         */
        void onHandleMessage(final int aWhat, final Object aObject);
    }

    /**
     * QW3452 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW3452Handler extends UseAllFeaturesModelHandlerBase {
        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3452Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        /**
         * A new task is returned on each call. It shares the enclosing handler's fields, including
         * mWatchGoogleAnalyticsInfo.
         */
        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Handles the second half of the connection sequence, one message code per step. Unlisted
         * codes are ignored. The private constructor means instances come only from
         * getSecondHalfConnectHandlerTask.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3452Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        // Nothing is written unless the payload is a byte[]. Otherwise 999 is
                        // posted. The local SBLE value is updated before the write request.
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;
                    case 34:
                        // A non-byte[] payload is passed on as null to the DST value creator.
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    case 36:
                        // The usage data is sent only when info is present, the device type allows
                        // sending from the current usage area, and the data size is enabled. The
                        // time write below happens either way.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        // Kinds 3 and 4 write the current time without waiting for a response.
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                        } else {
                            ble.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    case 43:
                        // A non-byte[] payload leaves the module id untouched, and the sequence
                        // still continues below.
                        byte[] serialData = aObject instanceof byte[] ? (byte[]) aObject : null;
                        if (serialData != null) {
                            final String serial = CasioLibUtil.toHexStringNoSpace(serialData);
                            final WatchInfo watchInfo = ble.getWatchInfo();
                            final GattClientService aGattClientService = getGattClientService();
                            // The module id is overwritten only when the hex string is non-empty
                            // and differs from the stored one. The serial is cleared at the same
                            // time so it cannot stay paired with a new module id.
                            if (!TextUtils.isEmpty(serial) && !serial.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(serial);
                                watchInfo.setSerial(null);
                                aGattClientService.updateWatchInfo(watchInfo);
                            }
                            // This runs whenever serial bytes arrived, even if the module id did
                            // not change. A null payload skips the module id update, but the
                            // sequence still continues below.
                            ble.requestGetSerialAsync();

                        }
                        // Kinds 0, 1 and 5 read the watch condition next. Every other kind goes
                        // directly to the air data write.
                        if (mKindsOfConnection == 0
                                || mKindsOfConnection == 1
                                || mKindsOfConnection == 5) {
                            ble.requestReadCwfsWatchCondition();
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;
                    // Kind 3 transfers CEP data instead of writing leap second information.
                    case 108:
                        if (mKindsOfConnection == 3) {
                            ble.requestTransCEPData();
                        } else {
                            //閏秒
                            ble.requestWriteCwfsLeapSecondInformation();
                        }
                        break;
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        BleConfigurationHandlers.finishHandling(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    case 45:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    // A non-byte[] payload posts 999 and leaves the case before the transfer
                    // decision. The battery level is narrowed to a byte before it is stored.
                    case 46:
                        if (aObject instanceof byte[]) {
                            byte[] watchCondition = (byte[]) aObject;
                            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(watchCondition);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            watchInfo.setBatteryLogLatest((byte) batteryLevel);
                            getGattClientService().updateWatchInfo(watchInfo);
                        } else {
                            sendEmptyMessage(999);
                            break;
                        }
                        // When data transmit on connection is disabled, the log and point memory
                        // transfer is skipped by posting 105 directly.
                        if (getGattClientService().isEnabledDataTransmitOnConnection()) {
                            ble.requestTransLogAndPointMemoryData(true);
                        } else {
                            sendEmptyMessage(105);
                        }
                        break;
                    case 104:
                        ble.requestTransLogAndPointMemoryData(false);
                        break;
                    case 105:
                        // Kind 3 writes leap second information. Every other kind writes air data.
                        if (mKindsOfConnection == 3) {
                            //閏秒
                            ble.requestWriteCwfsLeapSecondInformation();
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * QW3459 / QW5536 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {
        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        /**
         * The Google Analytics info stays null until a 102 message carries one.
         */
        public QW3459_5536Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Second-half connection steps for this model. Unlisted codes are ignored. State lives in
         * the enclosing handler, not in the task.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                // For kinds 3 and 4 the result is marked as success-and-disconnect. Every other
                // kind blocks this handler's looper thread for 1000 ms before finishing. The order
                // after that is fixed: finishHandling, then finishAllSettings, then
                // notifyOnFinishIfNeeded.
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3459_5536Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;
                    case 34:
                        // The WT5 city variant of the DST values is used when the device type
                        // requires it. A non-byte[] payload is passed on as null.
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                        } else {
                            ble.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    case 43:
                        // A non-byte[] payload leaves the module id untouched, and the sequence
                        // still continues below.
                        byte[] serialData = aObject instanceof byte[] ? (byte[]) aObject : null;
                        if (serialData != null) {
                            final String serial = CasioLibUtil.toHexStringNoSpace(serialData);
                            final WatchInfo watchInfo = ble.getWatchInfo();
                            final GattClientService aGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(serial) && !serial.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(serial);
                                watchInfo.setSerial(null);
                                aGattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();

                        }
                        // Branch order matters. A pending reset takes precedence over the
                        // connection kind and uses END. Kinds 0 and 1 use ABORT with true, and
                        // kind 3 uses ABORT with false. All other kinds skip the transfer and post
                        // 102 with no payload.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;
                        }
                        if (mKindsOfConnection == 3) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;
                        }
                        sendEmptyMessage(102);
                        break;
                    // The stored info is replaced only when the payload is a
                    // WatchGoogleAnalyticsInfo. With a null payload, such as one posted directly
                    // from 43, the earlier value on this handler is kept.
                    case 102:
                        // Google Analytics data
                        if (aObject instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = ((WatchGoogleAnalyticsInfo) aObject);
                        }
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 108:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        BleConfigurationHandlers.finishHandling(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * QW5594 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW5594Handler extends UseAllFeaturesModelHandlerBase {
        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        /**
         * The Google Analytics info stays null until a 102 message carries one.
         */
        public QW5594Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Second-half connection steps for this model. Unlisted codes are ignored. State lives in
         * the enclosing handler, not in the task.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5594Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    // Same Google Analytics branch order as the QW3459 / QW5536 handler: reset
                    // first, then kinds 0 and 1, then kind 3, otherwise post 102.
                    case 6:
                        if (mIsNeedResetGoogleAnalyticsData) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;
                        }
                        if (mKindsOfConnection == 3) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;
                        }
                        sendEmptyMessage(102);
                        break;
                    case 34:
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    // The usage data is sent only under the same three conditions as in the other
                    // handlers. Kinds 0, 1 and 5 then read the S-mode customization. Other kinds
                    // go straight to 51.
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection == 0
                                || mKindsOfConnection == 1
                                || mKindsOfConnection == 5) {
                            ble.requestReadCwfsSModeCustomize();
                        } else {
                            sendEmptyMessage(51);
                        }
                        break;
                    // Kind 4 skips the exercise data transfer and goes straight to 103.
                    case 106:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            ble.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
                        }
                        break;
                    case 108:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    // Kind 8 is the one kind that neither marks success-and-disconnect nor sleeps
                    // the 1000 ms. Other kinds behave as in the other handlers.
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }

                        BleConfigurationHandlers.finishHandling(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    // For kind 4 the chain is 102 -> 50 -> 106 -> 103. This skips the mission log
                    // read, the altitude transfer and the exercise transfer, and goes straight to
                    // the air data write.
                    case 102:
                        // Google Analytics data
                        if (aObject instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = ((WatchGoogleAnalyticsInfo) aObject);
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            ble.requestReadCwfsMissionLog();
                        }
                        break;
                    case 103:
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;
                    // Kind 4 skips the altitude transfer.
                    case 50:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            ble.requestTransAltitudeData();
                        }
                        break;
                    // Only kind 3 starts altimeter correction. Every other kind continues at 52.
                    case 51:
                        if (mKindsOfConnection == 3) {
                            ble.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    // Kinds 3, 4 and 8 write the current time without waiting for a response. Only
                    // kind 8 then posts 200 itself. For kinds 3 and 4 nothing in this case
                    // advances the sequence.
                    case 52:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4 && mKindsOfConnection != 8) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(200);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
