package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public class BleConfigurationHandlers {

    public interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * Connection steps for this model arrive as message codes at SecondHalfConnectHandlerTask. The
     * watch condition and analytics info are kept on the handler rather than the task, so they
     * survive when a new task instance is created.
     */
    public static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5588Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5588Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            // A zero-length result gives an empty hex string, which is never
                            // stored as the module ID. The serial is still requested.
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            // The stored serial is cleared only when the module ID really changes,
                            // so it cannot stay paired with a different module. The updated info
                            // is then pushed to the service.
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        // The watch condition read is requested even when no byte[] came back, so
                        // the sequence keeps moving.
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 102: {
                        // A 102 without a WatchGoogleAnalyticsInfo keeps the previous info, which
                        // may still be null. Message 36 then skips the analytics send.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        // This uses the same watch condition gate as message 46. When the gate
                        // fails, sending 108 skips the air data write and goes straight to reading
                        // the DST watch state.
                        if (isEnableWatchCondition()) {
                            tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            sendEmptyMessage(108);
                        }
                        break;
                    }
                    case 36:
                        // Usage data is sent only when analytics info was received on 102 and both
                        // the usage area and the data size allow it. The current time is written
                        // after that in every case.
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        // Kinds 3 and 4 write the current time without waiting for a response. All
                        // other kinds wait for one.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    case 46:
                        // A payload that is not byte[] ends the sequence with 999 and leaves the
                        // stored watch condition unchanged.
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        // The condition must be stored before it is tested. Message 102 also tests
                        // it later.
                        setWatchConditionResult((byte[]) aObj);
                        // Analytics data is only transferred when the watch condition allows it
                        if (!isEnableWatchCondition()) {
                            sendEmptyMessage(102);
                            break;
                        }
                        // The reset flag is checked first, so it wins over every connection kind.
                        // Kinds 0 and 1 transfer with ABORT and true, and kind 3 with ABORT and
                        // false. Any other kind, such as 4, skips the transfer and goes straight
                        // to 102.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        // A payload that is not byte[] is passed on as null.
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        // The local SBLE copy is updated before the write request is made from the
                        // same bytes.
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        // Kinds 3 and 4 end marked as success-and-disconnect. Other kinds sleep
                        // for 1000 ms on the handler's thread, which blocks its other messages for
                        // that second.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        // Handler-level settings are finished first, then all settings, and the
                        // finish notification goes out last.
                        BleConfigurationHandlers.finishHandlerSettings(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            // Each call returns a new task. Any state it relies on lives in the enclosing handler.
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * The array is copied so that later changes to the caller's buffer cannot change the
         * stored condition. The value stays until the next byte[] payload arrives for message 46.
         */
        private void setWatchConditionResult(byte[] aData) {
            mWatchConditionValue = Arrays.copyOf(aData, aData.length);
        }

        /**
         * Returns false until a watch condition has been stored. With one stored, it is true when
         * the battery level is at least 18 or the temperature is at least 0. For example, battery
         * 17 with temperature -1 gives false, and battery 17 with temperature 0 gives true.
         */
        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }

            int tEnableBatteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int tEnableTemperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);

            return ((18 <= tEnableBatteryLevel)
                    || (0 <= tEnableTemperature));
        }

    }

    public static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5603Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5603Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            // The stored serial is cleared only when the module ID really changes.
                            // A zero-length result gives an empty ID, which is never stored.
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        // The watch condition read is requested even when no byte[] came back.
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    // There is no watch condition check here, so air data is always written.
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        // Kinds 3 and 4 write the current time without waiting for a response.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        // Unlike QW5588Handler, this model has no watch condition gate. The byte[]
                        // payload is only type-checked, and its content is ignored.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        // Kinds 3 and 4 end marked as success-and-disconnect. Other kinds sleep
                        // for 1000 ms on the handler's thread, which blocks its other messages for
                        // that second.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.finishHandlerSettings(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

    }

    public static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5604Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5604Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            // The stored serial is cleared only when the module ID really changes.
                            // A zero-length result gives an empty ID, which is never stored.
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        // The watch condition read is requested even when no byte[] came back.
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    // There is no watch condition check here, so air data is always written.
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        // Kinds 3 and 4 write the current time without waiting for a response.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        // Unlike QW5588Handler, this model has no watch condition gate. The byte[]
                        // payload is only type-checked, and its content is ignored.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        // Kinds 3 and 4 end marked as success-and-disconnect. Other kinds sleep
                        // for 1000 ms on the handler's thread, which blocks its other messages for
                        // that second.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.finishHandlerSettings(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

    }

}
