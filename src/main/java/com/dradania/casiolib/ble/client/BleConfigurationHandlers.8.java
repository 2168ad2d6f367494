package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers {

    public interface IHandlerTask {

        void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * Drives the second half of the connect sequence for this model. Each message code handled
     * here requests the next operation, branching on mKindsOfConnection and the handler flags.
     */
    public static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5623_5624Handler(final Looper aLooper,
                final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Gates case 46. Case 43 sets it to true and case 200 sets it to false, so the watch
             * condition read that case 200 requests stops the sequence instead of restarting the
             * analytics transfer. Each task from getSecondHalfConnectHandlerTask starts with it
             * true.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5623_5624Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="
                        + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5:
                        byte[] updateSBLE = null;
                        if (aObj instanceof byte[]) {
                            updateSBLE = (byte[]) aObj;
                        }
                        if (updateSBLE == null) {
                            sendEmptyMessage(999);
                            break;
                        }
                        // The cached value is updated before the write is requested. A payload
                        // that is not a byte array posts 999 and nothing is written.
                        configuration.updateCwfsSBLE(updateSBLE);
                        configuration.requestWriteCwfsSBLE(updateSBLE);
                        break;
                    case 6:
                        // Kinds 9 and 10 start with the advertise parameter read. All other kinds
                        // start with the module id read.
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    case 43: {
                        byte[] serialNumber = null;
                        if (aObj instanceof byte[]) {
                            serialNumber = (byte[]) aObj;
                        }
                        String moduleId = null;
                        if (serialNumber != null) {
                            moduleId = CasioLibUtil.toHexStringNoSpace(serialNumber);
                            final WatchInfo watchInfo = configuration.getWatchInfo();
                            final GattClientService service = getGattClientService();
                            // A changed module id invalidates the stored serial.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo
                                    .getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            // The serial is requested whenever serial bytes arrived, even if the
                            // module id did not change.
                            configuration.requestGetSerialAsync();
                        }

                        // This runs even when the payload was not a byte array, so a missing
                        // serial still moves on to the watch condition read.
                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                    }
                    break;
                    case 46:
                        // Only the first watch condition read continues the sequence.
                        if (!mReadWatchConditionAtFirst) {
                            break;
                        }
                        // The reset flag takes precedence over the kind of connection. Kinds with
                        // no transfer go straight to 102 with no payload, so the analytics info
                        // from before is kept.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END,
                                    true);
                        } else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    true);
                        } else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 102:
                        // A payload that is not a WatchGoogleAnalyticsInfo leaves the field as it
                        // was. The field may still hold a value from an earlier run, or null.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 34:
                        // A payload that is not a byte array is passed on as null. Unlike cases 5,
                        // 53 and 55, it does not post 999.
                        byte[] destSetting = null;
                        if (aObj instanceof byte[]) {
                            destSetting = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator
                                .getDstWatchStateValues(getGattClientService(),
                                        getConnectWatchClient(), destSetting));
                        break;
                    case 35:
                        // Only a DstWatchStateValuesReader payload is accepted. Anything else
                        // posts 999.
                        if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObj;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator
                                    .getDstWatchStateValuesOnMultiple(getGattClientService(),
                                            getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 200: {
                        // In disconnect-on-write mode the sequence ends here: kinds of connection
                        // goes to -3, the cause is SUCCESS_AND_DISCONNECT, and the watch condition
                        // is not read again.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            clearKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        mReadWatchConditionAtFirst = false;
                        // Only kinds 9, 10 and 12 request the watch condition again. Other kinds
                        // request nothing more from this case.
                        if (mKindsOfConnection == 9 ||
                                mKindsOfConnection == 10 ||
                                mKindsOfConnection == 12) {
                            configuration.requestReadCwfsWatchCondition();
                        }
                    }
                    break;
                    case 203:
                        // 203 is handled exactly like 200.
                        sendEmptyMessage(200);
                        break;
                    case 108: {
                        // Kinds 13 and 14 skip the DST read and write the current time update
                        // directly, passing the disconnect flag along.
                        if (mKindsOfConnection == 13 ||
                                mKindsOfConnection == 14) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(
                                    mIsNeedDisconnectOnWriteCurrentTime);
                            break;
                        }
                        // Watches with multiple enabled read the DST reader form. Others read the
                        // plain DST state.
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                    }
                    break;
                    case 209: {
                        // The disconnect flag outranks kinds 3 and 4. Both set
                        // SUCCESS_AND_DISCONNECT, but only the flag also sets kinds of connection
                        // to -3.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // Blocks the thread running this task for 1000 ms before the sequence
                            // is finished. Only the plain path waits; the disconnect paths finish
                            // at once.
                            SystemClock.sleep(1000L);
                        }
                        // Clear the kinds of connection, then finish the settings, then notify,
                        // the same order as the early exit in case 200.
                        clearKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;

                    case 53: {
                        // Same pattern as case 5: a payload that is not a byte array posts 999.
                        // Otherwise the cache is updated and then the write is requested.
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesArr = (byte[]) aObj;
                        configuration.updateCwfsConnectionParameterManager(bytesArr);
                        configuration.requestWriteCwfsConnectionParameterManager(bytesArr);
                    }
                    break;

                    case 55: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesArr = (byte[]) aObj;
                        configuration.updateCwfsAdvertiseParameterManager(bytesArr);
                        configuration.requestWriteCwfsAdvertiseParameterManager(bytesArr);
                    }
                    break;
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;

                    case 36:
                        // The AWS send needs all three: stored analytics info, a usage area that
                        // allows it, and an enabled data size. The current time write below runs
                        // either way.
                        if (mWatchGoogleAnalyticsInfo != null &&
                                getDeviceType().isSendAWSFromUsageArea(
                                        getGattClientService().getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo,
                                            configuration.getWatchInfo().getDevice());
                        }

                        // Kinds 3 and 4 write the current time without waiting for a response.
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                }
            }
        }

        /**
         * Static accessors to the private analytics info field. Neither one checks for null.
         */
        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(final QW5623_5624Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(final QW5623_5624Handler aHandler, final WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }
    }

    /**
     * Second half connect sequence for this model. Kind 4 skips the fish and exercise transfers:
     * 102 leads to 301, then 103, then the air data write.
     */
    public static final class QW5602Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5602Handler(final Looper aLooper,
                final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5602Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="
                        + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5:
                        byte[] updateSBLE = null;
                        if (aObj instanceof byte[]) {
                            updateSBLE = (byte[]) aObj;
                        }
                        if (updateSBLE == null) {
                            sendEmptyMessage(999);
                            break;
                        }
                        configuration.updateCwfsSBLE(updateSBLE);
                        configuration.requestWriteCwfsSBLE(updateSBLE);
                        break;
                    case 6:
                        // The reset flag comes first. Kinds 0 and 1 abort and pass true, kind 3
                        // aborts and passes false, and every other kind goes straight to 102 with
                        // no payload.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 34:
                        byte[] dstWatchSetting = null;
                        if (aObj instanceof byte[]) {
                            dstWatchSetting = (byte[]) aObj;
                        }
                        // Models that use WT5 cities build the DST values with the WT5City
                        // variant. A payload that is not a byte array is passed as null.
                        configuration.requestWriteCwfsDstWatchStateValues(getDeviceType()
                                .isUseWT5City() ?
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                        getGattClientService(),
                                        getConnectWatchClient(), dstWatchSetting) :
                                DstWatchStateValuesCreator
                                        .getDstWatchStateValues(getGattClientService(),
                                                getConnectWatchClient(),
                                                dstWatchSetting));
                        break;
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null &&
                                getDeviceType().isSendAWSFromUsageArea(getGattClientService()
                                        .getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo,
                                            configuration.getWatchInfo().getDevice());
                        }
                        // Kinds 0, 1 and 5 read S mode customize 2. Other kinds skip straight to
                        // 57.
                        if (mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 5) {
                            configuration.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;
                    case 52:
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    case 57:
                        // Only kind 3 starts altimeter correction. Others continue at 52, the
                        // current time write.
                        if (mKindsOfConnection == 3) {
                            configuration.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    // Kinds 3 and 4 end as SUCCESS_AND_DISCONNECT. This handler finishes without
                    // the one-second wait used in the other handler.
                    case 200: {
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        clearKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 301:
                        // Kind 4 skips the exercise transfer and goes on to the air data write.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5602);
                        }
                        break;
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        // Kind 4 skips the fish data transfer. The analytics payload is stored
                        // whichever branch is taken.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(301);
                        } else {
                            configuration.requestTransFishData();
                        }
                        break;
                    case 103:
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                }
            }
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(final QW5602Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(final QW5602Handler aHandler, final WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }
    }
}
