package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Holds per-model handlers. In each task, aWhat names the connect step that just finished, and the
 * switch starts the next request. The order of the connection steps therefore lives in these
 * switches.
 */
public class BleConfigurationHandlers {

    public interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObject);
    }

    public static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Tide data setting cached in case 45 and written back in case 204. It stays null when
         * mUpdateReturnWatchSetting is false.
         */
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3475Handler(Looper aLooper, BleConfiguration aBase) {
            super(aLooper, aBase);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            /**
             * True while the next watch condition read is the first one, which continues with air
             * data. Case 205 clears it so that a later read finishes the sequence instead.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObject) {
                Log.Tag tag = Log.Tag.BLUETOOTH;
                Log.d(tag, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration configuration = getConfiguration();

                switch (aWhat) {
                case 5:
                    if (aObject instanceof byte[]) {
                        byte[] sble = (byte[]) aObject;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                    } else {
                        // Any payload that is not a byte array aborts the sequence through message
                        // 999.
                        sendEmptyMessage(999);
                    }
                    break;

                case 6:
                    // Kinds 9 and 10 go through the advertise and connection parameter steps (55,
                    // 56, 53, 54) before the module id read. All other kinds read the module id
                    // directly.
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10) {
                        configuration.requestReadCwfsModuleId();
                    } else {
                        configuration.requestReadCwfsAdvertiseParameterManager();
                    }
                    break;

                case 43: {
                    // A payload that is not a byte array skips the module id update, but the
                    // sequence still goes on to the watch condition.
                    byte[] moduleIdValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    if (moduleIdValue != null) {
                        String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);

                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService clientService = getGattClientService();

                        // Only a non-empty id that differs from the stored one is saved. The
                        // serial is cleared with it so that a stored serial never outlives its
                        // module id.
                        if (!TextUtils.isEmpty(moduleId) && (!moduleId.equals(watchInfo.getModuleId()))) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);

                            clientService.updateWatchInfo(watchInfo);
                        }

                        // The serial is requested whenever a module id arrived, whether or not it
                        // changed.
                        configuration.requestGetSerialAsync();
                    }

                    // Kinds 3 and 4 skip the watch condition read and post 46 directly.
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                    } else {
                        sendEmptyMessage(46);
                    }
                }
                    break;

                case 108:
                    // Kinds 13 and 14 skip the leap second write and go straight to the current
                    // time update.
                    if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
                        configuration.requestWriteCwfsLeapSecondInformation();
                    } else {
                        configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                    }
                    break;

                case 200:
                    // Steps 200, 204 and 205 run in this order. When mUpdateReturnWatchSetting is
                    // false, each step is skipped by posting the next one.
                    if (mUpdateReturnWatchSetting) {
                        configuration.requestReturnRewriteStepCountData();
                    } else {
                        sendEmptyMessage(204);
                    }
                    break;

                case 209: {
                    if (getDeviceType().isNeedPendingNotification()) {
                        getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                    }

                    // Disconnect-on-write stores kind -3 and ends with SUCCESS_AND_DISCONNECT.
                    // Kinds 3 and 4 end the same way but keep their stored kind.
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.applyKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                    finishWriteSetting();

                    configuration.notifyOnFinishIfNeeded();
                }
                    break;

                case 45:
                    // The tide value is captured before the DST steps so that case 204 can return
                    // it later.
                    if (mUpdateReturnWatchSetting) {
                        RemoteValueCache remoteValueCache = configuration.getWatchInfo().getRemoteValueCache();
                        mReturnTideDataAppSettingValue = remoteValueCache.getTideDataValue((byte) 2);
                    }

                    if (getConnectWatchClient().isEnableMultiple()) {
                        configuration.requestReadCwfsDstWatchStateReader();
                    } else {
                        configuration.requestReadCwfsDstWatchState();
                    }
                    break;

                case 46: {
                    int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aObject);
                    Log.d(tag, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);

                    WatchInfo watchInfo = configuration.getWatchInfo();
                    watchInfo.setBatteryLogLatest((byte) batteryLevel);
                    getGattClientService().updateWatchInfo(watchInfo);

                    // The battery level is logged on every read. Only the first read continues
                    // with air data; a later read finishes the notified settings.
                    if (mReadWatchConditionAtFirst) {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;
                    }

                    finishWriteNotifiedSetting();

                    configuration.notifyOnFinishIfNeeded();

                    // For kind 128, the final step 209 is posted from here after the second read.
                    if (mKindsOfConnection == 128) {
                        sendEmptyMessage(209);
                    }
                }
                    break;

                case 34: {
                    // A payload that is not a byte array is passed on as null.
                    byte[] dstRemoteValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstRemoteValue));
                }
                    break;

                case 35:
                    if (aObject instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObject;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), reader));
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 36:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        // Kinds 3 and 4 write the current time without waiting for a response.
                        // Those kinds end with SUCCESS_AND_DISCONNECT.
                        configuration.requestWriteCctsCt();
                    } else {
                        configuration.requestWriteCctsCtNoWaitResponse();
                    }
                    break;

                case 53:
                    if (aObject instanceof byte[]) {
                        byte[] connectionParam = (byte[]) aObject;
                        configuration.updateCwfsConnectionParameterManager(connectionParam);
                        configuration.requestWriteCwfsConnectionParameterManager(connectionParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 54:
                    configuration.requestReadCwfsModuleId();
                    break;

                case 55:
                    if (aObject instanceof byte[]) {
                        byte[] advertiseParam = (byte[]) aObject;
                        configuration.updateCwfsAdvertiseParameterManager(advertiseParam);
                        configuration.requestWriteCwfsAdvertiseParameterManager(advertiseParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 56:
                    configuration.requestReadCwfsConnectionParameterManager();
                    break;

                case 203:
                    // 203 only forwards to 200.
                    sendEmptyMessage(200);
                    break;

                case 204:
                    if (mUpdateReturnWatchSetting) {
                        configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                    } else {
                        sendEmptyMessage(205);
                    }
                    break;

                case 205: {
                    // Disconnect-on-write ends the whole sequence here with finishAllSettings and
                    // skips the final watch condition read.
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        BleConfigurationHandlers.applyKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        configuration.notifyOnFinishIfNeeded();
                        return;
                    }

                    // Watch condition read from here on is the final one, not the first.
                    mReadWatchConditionAtFirst = false;
                    // Kinds 9, 10, 12 and 128 read the watch condition again. With the flag
                    // cleared, case 46 then finishes the notified settings. All other kinds finish
                    // now.
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10 && mKindsOfConnection != 12 && mKindsOfConnection != 128) {
                        finishWriteNotifiedSetting();

                        configuration.notifyOnFinishIfNeeded();
                    } else {
                        configuration.requestReadCwfsWatchCondition();
                    }
                }
                    break;

                default:
                    break;
                }
            }
        }
    }

    public static final class QW5618Handler extends UseAllFeaturesModelHandlerBase {
        public QW5618Handler(Looper aLooper, BleConfiguration aBase) {
            super(aLooper, aBase);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            /**
             * Set in case 43 and cleared in case 200. In this handler only a first read does
             * anything in case 46.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObject) {
                Log.d(Log.Tag.BLUETOOTH, "QW5618Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration configuration = getConfiguration();

                switch (aWhat) {
                case 5:
                    if (aObject instanceof byte[]) {
                        byte[] sble = (byte[]) aObject;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 6:
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10) {
                        configuration.requestReadCwfsModuleId();
                    } else {
                        configuration.requestReadCwfsAdvertiseParameterManager();
                    }
                    break;

                case 43: {
                    byte[] moduleIdValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    if (moduleIdValue != null) {
                        String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);

                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService clientService = getGattClientService();

                        if (!TextUtils.isEmpty(moduleId) && (!moduleId.equals(watchInfo.getModuleId()))) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);

                            clientService.updateWatchInfo(watchInfo);
                        }

                        configuration.requestGetSerialAsync();
                    }

                    // Unlike QW3475Handler, every kind reads the watch condition here, including 3
                    // and 4.
                    mReadWatchConditionAtFirst = true;
                    configuration.requestReadCwfsWatchCondition();
                }
                    break;

                case 46:
                    // A read that arrives after case 200 cleared the flag is ignored.
                    if (mReadWatchConditionAtFirst) {
                        // An analytics reset takes precedence over the kind-specific transfer.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }

                        // Kinds 9/10 and 13/14 both request an aborted transfer and differ only in
                        // the boolean argument. Every other kind goes straight to the air data
                        // write through 102.
                        switch (mKindsOfConnection) {
                        case 9:
                        case 10:
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        case 13:
                        case 14:
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        default:
                            sendEmptyMessage(102);
                            break;
                        }
                    }
                    break;

                case 102:
                    configuration.requestWriteAirData(mKindsOfConnection);
                    break;

                case 108:
                    // Kinds 13 and 14 skip the DST steps and write the current time update
                    // instead.
                    if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                    } else {
                        configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                    }
                    break;

                case 200: {
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        BleConfigurationHandlers.applyKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        configuration.notifyOnFinishIfNeeded();
                        return;
                    }

                    // Watch condition read from here on is the final one, not the first.
                    mReadWatchConditionAtFirst = false;
                    // Only kinds 9, 10 and 12 read the watch condition again. For the other kinds
                    // nothing further is requested here.
                    if (mKindsOfConnection == 9 || mKindsOfConnection == 10 || mKindsOfConnection == 12) {
                        configuration.requestReadCwfsWatchCondition();
                    }
                }
                    break;

                case 203:
                    sendEmptyMessage(200);
                    break;

                case 209: {
                    // These endings match QW3475Handler case 209, but this handler calls
                    // finishAllSettings.
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        // This blocks the handler's looper thread for one second before finishing,
                        // and any message queued on that looper waits as well.
                        SystemClock.sleep(1000L);
                    } else {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.applyKindsOfConnection(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();

                    configuration.notifyOnFinishIfNeeded();
                }
                    break;

                case 34: {
                    byte[] dstRemoteValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstRemoteValue));
                }
                    break;

                case 35:
                    if (aObject instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObject;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), reader));
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 36:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        configuration.requestWriteCctsCt();
                    } else {
                        configuration.requestWriteCctsCtNoWaitResponse();
                    }
                    break;

                case 53:
                    if (aObject instanceof byte[]) {
                        byte[] connectionParam = (byte[]) aObject;
                        configuration.updateCwfsConnectionParameterManager(connectionParam);
                        configuration.requestWriteCwfsConnectionParameterManager(connectionParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 54:
                    configuration.requestReadCwfsModuleId();
                    break;

                case 55:
                    if (aObject instanceof byte[]) {
                        byte[] advertiseParam = (byte[]) aObject;
                        configuration.updateCwfsAdvertiseParameterManager(advertiseParam);
                        configuration.requestWriteCwfsAdvertiseParameterManager(advertiseParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 56:
                    configuration.requestReadCwfsConnectionParameterManager();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
