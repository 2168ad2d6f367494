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

    /**
     * One step of a connection sequence, run for each message the handler receives.
     */
    public interface IHandlerTask {
        void onHandleMessage(int i, Object obj);
    }

    /**
     * Holds the analytics info received during a connection so that message 36 can send it.
     */
    public static final class QW5672Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5672Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5672Handler handler) {
            return handler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5672Handler handler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            handler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Runs the second half of the connection sequence. Each message either issues the next
         * request on the configuration or posts another message to this handler.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5672Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5672Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        // Any payload that is not a byte[] posts message 999 instead of writing
                        // SBLE.
                        if (aObj instanceof byte[]) {
                            byte[] moduleIdArray = (byte[]) aObj;
                            // The module id bytes are applied to the configuration before the same
                            // bytes are written.
                            configuration.updateCwfsSBLE(moduleIdArray);
                            configuration.requestWriteCwfsSBLE(moduleIdArray);
                            return;
                        }
                        QW5672Handler.this.sendEmptyMessage(999);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34: {
                        byte[] dstWatchStateValuesRawData = null;
                        // A payload that is not a byte[] is passed on as null raw data.
                        if (aObj instanceof byte[]) {
                            dstWatchStateValuesRawData = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5672Handler.this.getGattClientService(), QW5672Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData));
                        return;
                    }
                    case 36:
                        // Usage data is sent only when an analytics info is held, the usage area
                        // allows it, and its data size is enabled. A failed test skips only the
                        // send; the next request still follows.
                        if (QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this) != null && QW5672Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5672Handler.this.getGattClientService().getApplicationContext()) && QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this).isEnableDataSize()) {
                            QW5672Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this), configuration.getWatchInfo().getDevice());
                        }
                        // Kinds 3 and 4 write the CT without waiting for a response.
                        if (QW5672Handler.this.mKindsOfConnection == 3 || QW5672Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = QW5672Handler.this.getGattClientService();
                            // When the module id differs, the stored serial is cleared so it
                            // cannot be paired with the new module. The changed info is then saved
                            // through the service.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            // The serial is requested whenever module id bytes arrived, even if
                            // the id did not change.
                            configuration.requestGetSerialAsync();
                        }
                        // The watch condition read follows even when no module id bytes were
                        // received.
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }
                    case 46:
                        // The bytes only need to be a byte[] here; QW5672Handler does not store or
                        // inspect the condition.
                        if (!(aObj instanceof byte[])) {
                            QW5672Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        // A pending analytics reset takes priority over the connection kind.
                        if (QW5672Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5672Handler.this.mKindsOfConnection == 0 || QW5672Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5672Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5672Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        // The info is replaced only by a WatchGoogleAnalyticsInfo payload.
                        // Otherwise the earlier value stays and the air data write goes ahead
                        // anyway.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5672Handler.setWatchGoogleAnalyticsInfo(QW5672Handler.this, (WatchGoogleAnalyticsInfo) aObj);
                        }
                        configuration.requestWriteAirData(QW5672Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        // Kinds 3 and 4 record SUCCESS_AND_DISCONNECT before the settings are
                        // finished. Every other kind sleeps one second on this handler's thread,
                        // so other messages wait behind it.
                        if (QW5672Handler.this.mKindsOfConnection == 3 || QW5672Handler.this.mKindsOfConnection == 4) {
                            QW5672Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        // These three steps run in this order for every connection kind.
                        BleConfigurationHandlers.f(QW5672Handler.this.getBaseHandler(), QW5672Handler.this.mKindsOfConnection);
                        QW5672Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public static final class QW3509Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3509Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW3509Handler handler) {
            return handler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW3509Handler handler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            handler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static boolean isWatchConditionEnabled(QW3509Handler handler) {
            return handler.isEnableWatchCondition();
        }

        public static void setWatchCondition(QW3509Handler handler, byte[] aWatchConditionValue) {
            handler.setWatchConditionResult(aWatchConditionValue);
        }

        private boolean isEnableWatchCondition() {
            byte[] watchConditionValue = this.mWatchConditionValue;
            if (watchConditionValue == null) {
                return false;
            }
            int status = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(watchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue);
            // Returns false until a condition has been stored. Otherwise either test is enough:
            // battery level 18 with temperature -5 passes, and so does battery level 17 with
            // temperature 0, but battery level 17 with temperature -1 fails.
            return 18 <= status || temperature >= 0;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            // Keeps its own copy, so later changes to the caller's array do not change the stored
            // condition. The argument must not be null; the only caller checks for byte[] first.
            this.mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Runs the same kind of sequence as QW5672Handler, with a watch condition check and a DEX
         * data exchange added.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3509Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW3509Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            byte[] moduleIdArray = (byte[]) aObj;
                            configuration.updateCwfsSBLE(moduleIdArray);
                            configuration.requestWriteCwfsSBLE(moduleIdArray);
                            return;
                        }
                        QW3509Handler.this.sendEmptyMessage(999);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34: {
                        byte[] dstWatchStateValuesRawData = null;
                        if (aObj instanceof byte[]) {
                            dstWatchStateValuesRawData = (byte[]) aObj;
                        }
                        // Models that use WT5 cities build the values with their own creator; all
                        // others use the same one as QW5672Handler.
                        configuration.requestWriteCwfsDstWatchStateValues(QW3509Handler.this.getDeviceType().isUseWT5City() ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(QW3509Handler.this.getGattClientService(), QW3509Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData) : DstWatchStateValuesCreator.getDstWatchStateValues(QW3509Handler.this.getGattClientService(), QW3509Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData));
                        return;
                    }
                    case 36:
                        if (QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this) != null && QW3509Handler.this.getDeviceType().isSendAWSFromUsageArea(QW3509Handler.this.getGattClientService().getApplicationContext()) && QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this).isEnableDataSize()) {
                            QW3509Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this), configuration.getWatchInfo().getDevice());
                        }
                        // Here message 36 requests DEX data instead of writing the CT. The CT
                        // write comes later, from message 212.
                        configuration.requestDEXData();
                        return;
                    case 43: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = QW3509Handler.this.getGattClientService();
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
                        if (!(aObj instanceof byte[])) {
                            QW3509Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        // The condition is stored before it is tested, so the check here and the
                        // later one in message 102 both see this reading.
                        byte[] watchConditionValue = (byte[]) aObj;
                        QW3509Handler.setWatchCondition(QW3509Handler.this, watchConditionValue);
                        if (QW3509Handler.isWatchConditionEnabled(QW3509Handler.this)) {
                            if (QW3509Handler.this.mIsNeedResetGoogleAnalyticsData) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                                return;
                            } else if (QW3509Handler.this.mKindsOfConnection == 0 || QW3509Handler.this.mKindsOfConnection == 1 || QW3509Handler.this.mKindsOfConnection == 4) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                return;
                            } else if (QW3509Handler.this.mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                return;
                            } else {
                                QW3509Handler.this.sendEmptyMessage(102);
                                return;
                            }
                        }
                        // When the condition test fails, analytics transfer is skipped and the
                        // flow goes straight to message 102.
                        QW3509Handler.this.sendEmptyMessage(102);
                        return;
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            QW3509Handler.setWatchGoogleAnalyticsInfo(QW3509Handler.this, (WatchGoogleAnalyticsInfo) aObj);
                            // The DEX data notification is sent only when the insert returns a row
                            // id above zero.
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(configuration.getWatchInfo().getDevice().getAddress(), WatchDataManager.WatchDataType.GOOGLE_ANALYTICS, QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this).getData()) > 0L) {
                                configuration.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        // With a failing condition, the air data write is skipped and the DST
                        // watch state read is requested through message 108.
                        if (QW3509Handler.isWatchConditionEnabled(QW3509Handler.this)) {
                            configuration.requestWriteAirData(QW3509Handler.this.mKindsOfConnection);
                            return;
                        }
                        QW3509Handler.this.sendEmptyMessage(108);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW3509Handler.this.mKindsOfConnection == 3 || QW3509Handler.this.mKindsOfConnection == 4) {
                            QW3509Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.f(QW3509Handler.this.getBaseHandler(), QW3509Handler.this.mKindsOfConnection);
                        QW3509Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    case 210:
                        // Message 212 is posted after 5 seconds, so the CT write still happens if
                        // message 211 never arrives.
                        QW3509Handler.this.sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                        return;
                    case 211: {
                        // Cancels the pending message 212 from message 210, so it cannot also fire
                        // after the data handling below.
                        QW3509Handler.this.removeMessages(212);
                        byte[] data;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        } else {
                            data = new byte[0];
                        }
                        // A missing or empty payload counts as no data and moves on to the CT
                        // write at once.
                        if (data.length > 0) {
                            configuration.requestWriteDEXData(data);
                            return;
                        } else {
                            QW3509Handler.this.sendEmptyMessage(212);
                            return;
                        }
                    }
                    case 212:
                        // Connection kinds 3 and 4 write without waiting for a response; all other
                        // kinds wait.
                        if (QW3509Handler.this.mKindsOfConnection == 3 || QW3509Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    }
}
