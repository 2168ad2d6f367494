package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BleConfigurationHandlers {

    ///////////////////////////////////////////////////////////
    // nested class.
    ///////////////////////////////////////////////////////////
    public interface IHandlerTask {
        public void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * This handler drives the second half of the connect sequence as a chain of message codes.
     * Each step either sends a request to the watch or posts the next code, and the route depends
     * on mKindsOfConnection.
     */
    public static final class QW5713Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5713Handler(Looper aLooper, BleConfiguration aConfig) {
            super(aLooper, aConfig);
        }

        // Runs each step of the second half of the connect sequence.
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5713Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration mConfig = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        // A payload that is not a byte array diverts to 999 and the profiles are
                        // not updated.
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] mSBLEActionProfiles = (byte[]) aObj;
                        mConfig.updateCwfsSBLE(mSBLEActionProfiles);
                        // Kind 8 records the profiles locally but never writes them back to the
                        // watch. It jumps straight to 102.
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(102);

                            break;
                        }

                        mConfig.requestWriteCwfsSBLE(mSBLEActionProfiles);
                        break;
                    }

                    case 6:
                        mConfig.requestReadCwfsModuleId();
                        break;

                    case 34: {
                        // This stays null unless the payload is a byte array, and the creators
                        // receive it as null in that case.
                        byte[] mDstWatchState = null;
                        if (aObj instanceof byte[]) {
                            mDstWatchState = (byte[]) aObj;
                        }

                        byte[] mDstWatchStateSetValue;
                        if( getDeviceType().isUseWT5City()) {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        } else {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        }

                        mConfig.requestWriteCwfsDstWatchStateValues(mDstWatchStateSetValue);
                        break;
                    }

                    case 36: {
                        // Sending needs the info stored by step 102, the usage-area check, and a
                        // valid data size. If any of these fails, only the upload is skipped and
                        // the sequence still continues.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, mConfig.getWatchInfo().getDevice());
                        }

                        // Only kind 3 starts altimeter correction. All other kinds continue at 52.
                        if( mKindsOfConnection == 3 ) {
                            mConfig.requestStartCorrectAltimeter();
                            break;
                        }

                        sendEmptyMessage(52);
                        break;
                    }

                    case 43: {
                        final byte[] mModuleIds;
                        if (aObj instanceof byte[]) {
                            mModuleIds = (byte[]) aObj;
                        } else {
                            mModuleIds = null;
                        }

                        if (mModuleIds != null) {
                            final String mModuleId = CasioLibUtil
                                    .toHexStringNoSpace(mModuleIds);
                            final WatchInfo mWatchInfo = mConfig.getWatchInfo();
                            final GattClientService mGattClientService = getGattClientService();

                            // The stored serial is cleared only when a non-empty module id differs
                            // from the saved one, so a serial from another module is never kept.
                            // The same id, or an empty hex string, leaves WatchInfo untouched.
                            if (!TextUtils.isEmpty(mModuleId) && !mModuleId.equals(mWatchInfo.getModuleId())) {
                                mWatchInfo.setModuleId(mModuleId);
                                mWatchInfo.setSerial(null);
                                mGattClientService.updateWatchInfo(mWatchInfo);
                            }
                            // The serial is requested again whenever ids arrived, even if they are
                            // unchanged. If ids are missing, the serial step is skipped, but the
                            // watch condition is still read.
                            mConfig.requestGetSerialAsync();
                        }
                        mConfig.requestReadCwfsWatchCondition();
                        break;
                    }

                    case 46: {
                        // A non-byte payload diverts to 999 without storing a condition.
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] mWatchConditions = (byte[]) aObj;
                        updateWatchConditionResult(QW5713Handler.this, mWatchConditions);

                        // A pending analytics reset takes priority over the connection-kind
                        // routing below and uses the END timeout.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);

                            break;
                        }

                        switch (mKindsOfConnection) {
                            case 0:
                            case 1: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                break;
                            }

                            case 3: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                break;
                            }

                            default:
                                sendEmptyMessage(102);
                                break;
                        }
                        break;
                    }

                    case 50:
                        // Kind 4 skips the altitude transfer and goes to 106.
                        if( mKindsOfConnection == 4 ) {
                            sendEmptyMessage(106);
                            break;
                        }
                        mConfig.requestTransAltitudeData();
                        break ;

                    case 52:
                        // Kind 8 skips DEX entirely and goes straight to 59.
                        if( mKindsOfConnection == 8 ) {
                            sendEmptyMessage(59);
                            break;
                        }

                        // Device types that skip DEX go straight to 212 and bypass the 210/211
                        // exchange.
                        if( getDeviceType().skipDEXSequence()) {
                            sendEmptyMessage(212);
                            break;
                        }

                        mConfig.requestDEXData();
                        break ;

                    case 59: {
                        switch( mKindsOfConnection ) {
                            case 3:
                            case 4:
                            case 8:
                                // Kinds 3, 4 and 8 write without waiting for a reply. Of these,
                                // only kind 8 advances to 200 from this step.
                                mConfig.requestWriteCctsCtNoWaitResponse();
                                if( mKindsOfConnection == 8 ) {
                                    sendEmptyMessage(200);
                                }
                                break;

                            default:
                                mConfig.requestWriteCctsCt();
                                break;
                        }
                        break;
                    }

                    case 102: {
                        // Only a WatchGoogleAnalyticsInfo payload is stored; anything else keeps
                        // the previous value. Step 36 reads it later.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            setWatchGoogleAnalyticsInfo( QW5713Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                        }

                        // Kind 4 skips the mission log and goes to 50.
                        if( mKindsOfConnection == 4 ) {
                            sendEmptyMessage(50);
                            break;
                        }

                        mConfig.requestReadCwfsMissionLog();
                        break;
                    }

                    case 106:
                        // Kind 8 skips the air-data write and goes to 108.
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(108);
                            break;
                        }
                        mConfig.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        mConfig.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        if( mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4 ) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if( mKindsOfConnection != 8 ) {
                            // This blocks the looper thread for one second before finishing. Kinds
                            // 3 and 4 instead mark the result as success-and-disconnect, and kind
                            // 8 finishes immediately.
                            SystemClock.sleep(1000);
                        }
                        // Finishing is notified before settings are closed and listeners are told,
                        // so keep this order.
                        onFinishConnection(getBaseHandler(), mKindsOfConnection);

                        finishAllSettings();
                        mConfig.notifyOnFinishIfNeeded();
                        break;

                    case 210:
                        // This is a fallback. If 211 does not arrive within 5000 ms, the sequence
                        // continues at 212 anyway.
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 211: {
                        removeMessages(212);
                        final byte[] buffer;
                        if (aObj instanceof byte[]) {
                            buffer = (byte[]) aObj;
                        } else {
                            buffer = new byte[0];
                        }

                        if (buffer.length > 0) {
                            mConfig.requestWriteDEXData(buffer);
                            break;
                        }

                        sendEmptyMessage(212);
                        break;
                    }

                    case 212:
                        // Only kinds 0, 1 and 5 read SModeCustomize3. The rest go directly to 59.
                        if (mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 5) {
                            mConfig.requestReadCwfsSModeCustomize3();
                        } else {
                            sendEmptyMessage(59);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            // A new task is created on each call. Because it is an inner instance, the messages it
            // posts go to this handler.
            return new QW5713Handler.SecondHalfConnectHandlerTask();
        }

        /**
         * This replaces the handler's analytics info, and null is accepted. Step 36 tests for null
         * before sending.
         */
        public static void setWatchGoogleAnalyticsInfo(QW5713Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5713Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            // Callers must pass a non-null array, because its length is read first. Case 46
            // ensures this with its instanceof check. The copy keeps the stored value unchanged if
            // the caller later modifies its own array.
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        public static void updateWatchConditionResult(QW5713Handler aHandler, byte[] aWatchConditionValue) {
            aHandler.setWatchConditionResult(aWatchConditionValue);
        }
    }
    /**
     * This handler is the same message-driven connect chain as QW5713Handler. It uses exercise and
     * split-data steps and has no altimeter, mission-log or kind-8 shortcuts.
     */
    public static final class QW3552Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3552Handler(Looper aLooper, BleConfiguration aConfig) {
            super(aLooper, aConfig);
        }

        // Runs each step of the second half of the connect sequence.
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3552Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration mConfig = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] mSBLEActionProfiles = (byte[]) aObj;
                        mConfig.updateCwfsSBLE(mSBLEActionProfiles);

                        mConfig.requestWriteCwfsSBLE(mSBLEActionProfiles);
                        break;
                    }

                    case 6:
                        mConfig.requestReadCwfsModuleId();
                        break;

                    case 43: {
                        final byte[] mModuleIds;
                        if (aObj instanceof byte[]) {
                            mModuleIds = (byte[]) aObj;
                        } else {
                            mModuleIds = null;
                        }

                        if (mModuleIds != null) {
                            final String mModuleId = CasioLibUtil.toHexStringNoSpace(mModuleIds);
                            final WatchInfo mWatchInfo = mConfig.getWatchInfo();
                            final GattClientService mGattClientService = getGattClientService();

                            // The stored serial is cleared only when a non-empty module id differs
                            // from the saved one. An equal or empty id leaves WatchInfo untouched.
                            if (!TextUtils.isEmpty(mModuleId) && !mModuleId.equals(mWatchInfo.getModuleId())) {
                                mWatchInfo.setModuleId(mModuleId);
                                mWatchInfo.setSerial(null);
                                mGattClientService.updateWatchInfo(mWatchInfo);
                            }
                            mConfig.requestGetSerialAsync();
                        }
                        mConfig.requestReadCwfsWatchCondition();
                        break;
                    }

                    case 46: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] mWatchConditions = (byte[]) aObj;
                        updateWatchConditionResult( QW3552Handler.this, mWatchConditions );

                        // A pending analytics reset takes priority over the connection-kind
                        // routing below and uses the END timeout.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);

                            break;
                        }

                        switch (mKindsOfConnection) {
                            case 0:
                            case 1:
                            // Unlike QW5713Handler, kind 4 also transfers analytics here instead
                            // of skipping to 102.
                            case 4:
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                break;
                            case 3: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                break;
                            }
                            default:
                                sendEmptyMessage(102);
                                break;
                        }
                        break;
                    }

                    case 36:
                        // Sending needs the info stored by step 102, the usage-area check, and a
                        // valid data size. If any of these fails, only the upload is skipped.
                        if( getWatchGoogleAnalyticsInfo(QW3552Handler.this) != null
                        && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                        && getWatchGoogleAnalyticsInfo(QW3552Handler.this).isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(getWatchGoogleAnalyticsInfo(QW3552Handler.this), mConfig.getWatchInfo().getDevice());
                        }

                        if(mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            // Kinds 0, 1, 3 and 4 transfer exercise data. All other kinds skip
                            // directly to split data at 103.
                            mConfig.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW3552);
                        } else {
                            sendEmptyMessage(103);
                        }

                        break;

                    case 108:
                        mConfig.requestReadCwfsDstWatchState();
                        break;

                    case 34: {
                        // This stays null unless the payload is a byte array, and the creators
                        // receive it as null in that case.
                        byte[] mDstWatchState = null;
                        if (aObj instanceof byte[]) {
                            mDstWatchState = (byte[]) aObj;
                        }

                        byte[] mDstWatchStateSetValue;
                        if( getDeviceType().isUseWT5City()) {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        } else {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        }

                        mConfig.requestWriteCwfsDstWatchStateValues(mDstWatchStateSetValue);
                        break;
                    }

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            setWatchGoogleAnalyticsInfo(QW3552Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                            // The notification is sent only when the insert returns a positive row
                            // id. Air data is written afterwards whether or not analytics info
                            // arrived.
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(
                                    mConfig.getWatchInfo().getDevice().getAddress(),
                                    WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
                                    getWatchGoogleAnalyticsInfo(QW3552Handler.this).getData()) > 0L) {
                                mConfig.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        mConfig.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 103:
                        mConfig.requestTransSplitData(ConvoyDataReceiveServer.DataType.SPLIT);
                        break;

                    case 213:
                        mConfig.requestDEXData();
                        break ;

                    case 211: {
                        // This cancels the 5-second fallback posted by 210, so that 212 runs only
                        // once per reply. A missing or non-byte payload counts as empty.
                        removeMessages(212);
                        final byte[] buffer;
                        if (aObj instanceof byte[]) {
                            buffer = (byte[]) aObj;
                        } else {
                            buffer = new byte[0];
                        }

                        if (buffer.length > 0) {
                            mConfig.requestWriteDEXData(buffer);
                            break;
                        }

                        sendEmptyMessage(212);
                        break;
                    }

                    case 210:
                        // This is a fallback. If 211 does not arrive within 5000 ms, the sequence
                        // continues at 212 anyway.
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 212:
                        // Kinds 3 and 4 write without waiting for a reply. This class has no
                        // SModeCustomize3 step.
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            mConfig.requestWriteCctsCtNoWaitResponse();
                        } else {
                            mConfig.requestWriteCctsCt();
                        }
                        break;

                    case 200:
                        if( mKindsOfConnection == 3 ||
                        mKindsOfConnection == 4 ) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // Every kind except 3 and 4 blocks the looper for one second here,
                            // including kind 8. This differs from QW5713Handler.
                            SystemClock.sleep(1000);
                        }
                        onFinishConnection(getBaseHandler(), mKindsOfConnection);

                        finishAllSettings();
                        mConfig.notifyOnFinishIfNeeded();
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

        /**
         * This replaces the handler's analytics info, and null is accepted. Step 36 tests for null
         * before sending.
         */
        public static void setWatchGoogleAnalyticsInfo(QW3552Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW3552Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        public static void updateWatchConditionResult(QW3552Handler aHandler, byte[] aWatchConditionValue) {
            aHandler.setWatchConditionResult(aWatchConditionValue);
        }
    }

}
