package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BleConfigurationHandlers {


    /**
     * One step of a connection sequence. The what value selects the step, and obj carries that
     * step's result, which may be null or of an unexpected type.
     */
    public static interface IHandlerTask {

        void onHandleMessage(int what, Object obj);

    }


    /**
     * Handler for the second half of the connection sequence. It also gates the air data and
     * analytics steps on battery level and temperature, and adds a DEX and exercise data stage.
     */
    public static final class QW5736Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        /**
         * Set only when message 102 carries analytics info, and read at message 36.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5736Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        // バッテリー残量と温度から時計の状態を判定する
        private boolean isEnableWatchCondition() {
            // The value stays null until message 46 delivers a byte array, so an earlier check
            // returns false. It is never cleared afterwards, so later checks reuse the last
            // reading.
            if (mWatchConditionValue == null) {
                Log.w(Log.Tag.BLUETOOTH, "QW5736Handler#isEnableWatchCondition() mWatchConditionValue == null");
                return false;
            }
            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            Log.d(Log.Tag.BLUETOOTH, "QW5736Handler#isEnableWatchCondition() batteryLevel="
                    + CasioLibUtil.toHexString((byte) batteryLevel) + ", temperature="
                    + CasioLibUtil.toHexString((byte) temperature));
            // True unless both readings fail: a battery level below 18 together with a negative
            // temperature is the only case rejected. For example, level 17 at -1 gives false,
            // while level 17 at 0 or level 18 at -5 gives true. The byte casts above only shape
            // the log output, not this check.
            return 18 <= batteryLevel || temperature >= 0;
        }

        private void setWatchConditionResult(byte[] value) {
            // Keeps a private copy so that later changes to the caller's array cannot alter the
            // stored reading. Callers must pass a non-null array; the only caller checks the type
            // first.
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            // Returns a new task on each call. Any state the steps share is kept in this handler's
            // fields, not in the task.
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Each message code triggers one request or one follow-up message. The reply to that
         * request arrives as a later message.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5736Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        // The configuration is updated first, and then the same array is written
                        // to the watch.
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        // A payload that is not a byte array is passed on as null rather than
                        // rejected.
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        // The device type picks which value set is written; the payload is the
                        // same either way.
                        configuration.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), value)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
                        return;
                    }

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        // The analytics send above depends on the info captured at message 102 and
                        // is skipped while that is still null. Kinds 3 and 4 then write without
                        // waiting for a response.
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            // An empty hex string leaves the stored id and serial untouched. A
                            // changed id clears the serial before it is stored.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            // The serial is requested whenever a module id arrived, even if it is
                            // unchanged. A missing payload skips the serial but still reads the
                            // watch condition.
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        setWatchConditionResult((byte[]) obj);
                        // A failing condition skips the whole analytics transfer below and jumps
                        // to message 102. Message 103 checks the same stored value again before
                        // writing air data.
                        if (!isEnableWatchCondition()) {
                            sendEmptyMessage(102);
                            return;
                        }
                        // Order matters here. A pending reset wins over the connection kind and
                        // ends with END. Kinds 0 and 1 abort with true, and kind 3 aborts with
                        // false. Every other kind, 4 included, skips the transfer and goes to 102.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        // On this model, 102 starts the DEX data step, and air data waits for 103.
                        // The other two models write air data directly at 102.
                        configuration.requestDEXData();
                        return;

                    case 103:
                        // Air data is written only when the stored condition passes. Otherwise the
                        // flow goes straight to the DST state read at 108.
                        if (isEnableWatchCondition()) {
                            configuration.requestWriteAirData(mKindsOfConnection);
                            return;
                        }
                        sendEmptyMessage(108);
                        return;

                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    case 200:
                        // The failure cause is set before the finish callbacks below so they see
                        // SUCCESS_AND_DISCONNECT for kinds 3 and 4. Unlike the other two models,
                        // this one never pauses before finishing.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        BleConfigurationHandlers.onFinishSecondHalfConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    case 210:
                        // Arms a five-second fallback: if message 211 does not arrive in time, 212
                        // fires by itself and the flow moves on to the exercise data transfer.
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                        return;

                    case 211: {
                        // Cancels the pending fallback so 212 runs only once, either from the
                        // write path or from the send below, never also from the timer.
                        removeMessages(212);
                        // A payload that is not a byte array counts as empty, so it skips the
                        // write and goes straight to 212.
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : new byte[0];
                        if (value.length > 0) {
                            configuration.requestWriteDEXData(value);
                            return;
                        }
                        sendEmptyMessage(212);
                        return;
                    }

                    case 212:
                        configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.LIFELOG_QW5736);
                        return;

                    default:
                        return;
                }
            }

        }

    }


    /**
     * Handler for the second half of the connection sequence. It writes DST values in the WT2City
     * layouts and switches to a multiple reader when enabled.
     */
    public static final class QW3575Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW3575Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3575Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City(getGattClientService(),
                                getConnectWatchClient(), value));
                        return;
                    }

                    case 35:
                        // Only a WT2City reader is accepted here. Any other payload, null
                        // included, sends message 999.
                        if (obj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) obj;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple(getGattClientService(),
                                    getConnectWatchClient(), reader));
                            return;
                        }
                        sendEmptyMessage(999);
                        return;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    // This model checks only the payload type. The reading is neither stored nor
                    // evaluated, so the analytics branches below run regardless of battery or
                    // temperature.
                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;

                    case 108:
                        // When multiple is enabled, the state is read through the WT2City reader;
                        // otherwise the plain DST state is read.
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReaderOnWT2City();
                            return;
                        }
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    case 200:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            // Blocks the thread running this handler for one second before
                            // finishing. No other message is handled during that time. Kinds 3 and
                            // 4 skip the pause and instead finish with SUCCESS_AND_DISCONNECT.
                            SystemClock.sleep(1000L);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        BleConfigurationHandlers.onFinishSecondHalfConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    default:
                        return;
                }
            }

        }

    }


    /**
     * Handler for the second half of the connection sequence. It writes plain DST values and
     * pauses one second before finishing unless the kind is 3 or 4.
     */
    public static final class QW5756Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5756Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5756Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                getConnectWatchClient(), value));
                        return;
                    }

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;

                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    case 200:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            SystemClock.sleep(1000L);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        BleConfigurationHandlers.onFinishSecondHalfConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    default:
                        return;
                }
            }

        }

    }

}
