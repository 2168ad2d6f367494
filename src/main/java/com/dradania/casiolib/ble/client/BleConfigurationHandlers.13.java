package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers {

    /**
     * One step of a handler's message-driven sequence. The message code selects the step, and the
     * payload may be null or of another type.
     */
    public static interface IHandlerTask {
        void onHandleMessage(int what, Object obj);

    }

    public static final class QW3599Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3599Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Only created through getSecondHalfConnectHandlerTask. Each call returns a new task,
             * so per-task state starts fresh.
             */
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3599Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                byte[] value = null;

                // A module ID that differs from the stored one clears the serial, so a serial read
                // for another module is never kept. The serial is then requested even when the ID
                // is unchanged. The watch condition read runs even without a byte[] payload.
                switch (aWhat) {
                    case 5:
                        // A payload that is not byte[] aborts with 999. Otherwise the value is
                        // stored first, then written back.
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            config.updateCwfsSBLE(value);
                            config.requestWriteCwfsSBLE(value);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        config.requestReadCwfsModuleId();
                        break;

                    case 34:
                        // A missing or non-byte[] payload leaves value null, and the DST values
                        // are still built and written with it.
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                        }
                        config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599(getGattClientService(), getConnectWatchClient(), value));
                        break;

                    case 35:
                        // A payload that is not a multiple-reader aborts with 999 instead of
                        // writing.
                        if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aObj;
                            config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple(getGattClientService(), getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 36:
                        // Analytics are sent only if step 102 stored an info object, the usage
                        // area allows sending and the data size is enabled. Otherwise the current
                        // time write still runs.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
                        }
                        // Connection kinds 3 and 4 write the current time without waiting for a
                        // response. All other kinds use the waiting variant.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestWriteCctsCtNoWaitResponse();
                        } else {
                            config.requestWriteCctsCt();
                        }
                        break;

                    case 43:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = config.getWatchInfo();
                            GattClientService service = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) &&
                                    !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            config.requestGetSerialAsync();
                        }
                        config.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        // The reset flag wins over the connection kind. Kinds 0 and 1 abort with
                        // true and kind 3 aborts with false. Every other kind skips the transfer
                        // and goes straight to step 102.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else {
                            if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                                config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3) {
                                config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 102:
                        // Another payload type leaves the previous info in place, which is null
                        // until one arrives. Step 36 reads this field.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        config.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        // Only kinds 3 and 4 transfer dive data. Other kinds jump to step 302.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestTransDiveV2Data();
                        } else {
                            sendEmptyMessage(302);
                        }
                        break;

                    case 200:
                        // Kinds 3 and 4 end with a disconnect. The other kinds block the calling
                        // thread for 1000 ms before the finish steps run.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        // Finish steps run in this order: connection settings callback, then
                        // finishAllSettings, then the notify.
                        BleConfigurationHandlers.onFinishConnectionSettings(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;

                    case 302:
                        // Clients with multiple enabled use the QW3599 reader. Others use the
                        // plain DST state read.
                        if (getConnectWatchClient().isEnableMultiple()) {
                            config.requestReadCwfsDstWatchStateReaderOnQW3599();
                        } else {
                            config.requestReadCwfsDstWatchState();
                        }
                        break;

                    default:
                        break;
                }
            }

        }

    }

    public static final class QW3590Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mReturnTideDataAppSettingValue;

        public QW3590Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
            mReturnTideDataAppSettingValue = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Decides what step 46 does after a watch condition read. True writes air data; false
             * finishes. Step 205 clears it and step 43 sets it again.
             */
            private boolean mReadWatchConditionAtFirst = true;

            /**
             * Only created through getSecondHalfConnectHandlerTask. Each call returns a new task,
             * so mReadWatchConditionAtFirst starts true.
             */
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                byte[] value = null;

                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            config.updateCwfsSBLE(value);
                            config.requestWriteCwfsSBLE(value);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        // With mUpdateReturnWatchSetting false, the chain passes 200, 204 and 205
                        // without any writes.
                        if (mKindsOfConnection == 9 ||
                                mKindsOfConnection == 10) {
                            config.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            config.requestReadCwfsModuleId();
                        }
                        break;

                    case 34:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                        }
                        config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
                        break;

                    case 36:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestWriteCctsCtNoWaitResponse();
                        } else {
                            config.requestWriteCctsCt();
                        }
                        break;

                    case 43:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = config.getWatchInfo();
                            GattClientService service = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) &&
                                    !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            config.requestGetSerialAsync();
                        }
                        // Kinds 3 and 4 skip the watch condition read and post 46 directly.
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            sendEmptyMessage(46);
                        } else {
                            mReadWatchConditionAtFirst = true;
                            config.requestReadCwfsWatchCondition();
                        }
                        break;

                    case 46: {
                        //バッテリーレベル
                        value = (byte[]) aObj;
                        int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(value);
                        Log.d(Log.Tag.BLUETOOTH,
                                "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + battery);
                        WatchInfo watchInfo = config.getWatchInfo();
                        // The cast keeps only the low 8 bits of the level.
                        watchInfo.setBatteryLogLatest((byte) battery);
                        getGattClientService().updateWatchInfo(watchInfo);
                        // On the first read the sequence continues with the air data write. A
                        // later read, after step 205, ends the write-notified setting instead.
                        if (mReadWatchConditionAtFirst) {
                            config.requestWriteAirData(mKindsOfConnection);
                        } else {
                            finishWriteNotifiedSetting();
                            config.notifyOnFinishIfNeeded();
                            // Only kind 128 goes on to step 209 after the re-read.
                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }

                    case 53:
                        if (aObj instanceof byte[]) {
                            byte[] cwfsCP = (byte[]) aObj;
                            config.updateCwfsConnectionParameterManager(cwfsCP);
                            config.requestWriteCwfsConnectionParameterManager(cwfsCP);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 54:
                        config.requestReadCwfsModuleId();
                        break;

                    case 55:
                        if (aObj instanceof byte[]) {
                            byte[] cwfsAP = (byte[]) aObj;
                            config.updateCwfsAdvertiseParameterManager(cwfsAP);
                            config.requestWriteCwfsAdvertiseParameterManager(cwfsAP);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 56:
                        config.requestReadCwfsConnectionParameterManager();
                        break;

                    case 108:
                        // Kinds 13 and 14 write a current time update and pass along the
                        // disconnect flag. Others read the DST state.
                        if (mKindsOfConnection == 14 || mKindsOfConnection == 13) {
                            config.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            config.requestReadCwfsDstWatchState();
                        }
                        break;

                    case 200:
                        if (mUpdateReturnWatchSetting) {
                            config.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;

                    case 203:
                        // Restarts the return chain at step 200.
                        sendEmptyMessage(200);
                        break;

                    case 204:
                        if (mUpdateReturnWatchSetting) {
                            config.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;

                    case 205:
                        // When a disconnect is needed after the current time write, the kind is
                        // set to -3 and all settings finish here. Steps 46 and 209 are not
                        // reached.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            config.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            BleConfigurationHandlers.onFinishConnectionSettings(getBaseHandler(), mKindsOfConnection);

                            finishAllSettings();
                            config.notifyOnFinishIfNeeded();
                        } else {
                            mReadWatchConditionAtFirst = false;
                            // Kinds 9, 10, 12 and 128 read the watch condition once more before
                            // finishing. Other kinds finish now.
                            if (mKindsOfConnection != 9 &&
                                    mKindsOfConnection != 10 &&
                                    mKindsOfConnection != 12 &&
                                    mKindsOfConnection != 128) {
                                finishWriteNotifiedSetting();
                                config.notifyOnFinishIfNeeded();
                            } else {
                                config.requestReadCwfsWatchCondition();
                            }
                        }
                        break;

                    case 209:
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }
                        // The disconnect flag and kinds 3 and 4 both end as
                        // success-and-disconnect. Only the flag also sets the kind to -3.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            config.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if (mKindsOfConnection == 3 ||
                                    mKindsOfConnection == 4) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }

                        BleConfigurationHandlers.onFinishConnectionSettings(getBaseHandler(), mKindsOfConnection);

                        // Unlike steps 200 and 205, this path finishes with finishWriteSetting,
                        // not finishAllSettings.
                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            }

        }

    }

    public static class ModidTest5501TerminateTimeoutTask implements Runnable {

        public static final long TIMEOUT = 2000L;

        private final ConnectWatchClient mConnectWatchClient;

        public ModidTest5501TerminateTimeoutTask(final ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");
            final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            // Writes only while the server exists and the client is connected. A run after a
            // disconnect does nothing.
            if (server != null && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                server.writeRequest((byte) -1, new byte[]{0});
            }
        }
    }

}
