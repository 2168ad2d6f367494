package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Each watch model gets a handler that runs its connection setup as a chain of messages. Each
 * step's reply arrives as the next message, so reordering cases changes the protocol order.
 */
public class BleConfigurationHandlers {
    public interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);
    }

    public static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase {
        /**
         * Volatile because startSecondHalfTask swaps the task while replies are still being
         * dispatched to it.
         */
        private volatile IHandlerTask mHandlerTask;
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] {
                BleConstants.GattUuid.TX_POWER_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE};
        private final int mAppWatchVersion;
        /**
         * Stays -1 until the BLE features value has been read, so no branch on it is valid before
         * message 18.
         */
        private int mKindsOfConnection = -1;
        private boolean mIsNeedResetGoogleAnalyticsData = false;
        private boolean mIsUpdatedDstVersion = false;

        public CasioShb100Handler(
                Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
            // A watch that is already registered takes the reconnect path (check AI first). Any
            // other watch takes the new-connection path (read name first).
            if (isRegisteredWatchInfo())
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            else
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            // Captured once, so every comparison and save in one connection uses the same DST
            // version.
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        /**
         * New connection order: read watch name (23), read BLE features (18), write AI (26), then
         * the second half.
         */
        public class FirstHalfNewConnectHandlerTask implements IHandlerTask {
            private String mReadWatchName = null;

            private FirstHalfNewConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 2:
                    if (isWaitOnFirstWrite())
                        SystemClock.sleep(2000);
                    config.requestReadCwfsWn();
                    break;

                case 23: // watch name read
                    // Any reply of the wrong type ends setup through the same 999 message that
                    // every failure path sends.
                    if (!(aObj instanceof String)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mReadWatchName = (String) aObj;
                    config.requestReadCwfsBLEF();
                    break;

                case 18: // BLE features read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    setKindsOfConnection(RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])aObj));
                    config.setWfsBlefKindsOfConnection(getKindsOfConnection());

                    if (getConnectingContinueResultForRestrictMultiConnection(getKindsOfConnection())
                            == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + getKindsOfConnection());
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999);
                        return;
                    }
                    // A new connection may only continue with kinds 0 or 1. Every other value
                    // fails as a mismatch.
                    if (getKindsOfConnection() == 0
                            || getKindsOfConnection() == 1) {
                        // Only set here, so just a brand-new pairing asks for the analytics data
                        // to be transferred with END.
                        setNeedResetGoogleAnalyticsData(true);
                        config.requestWriteCwfsAi();
                        return;
                    }
                    Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                    setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                    sendEmptyMessage(999);
                    break;

                case 26: // AI written
                    WatchInfo watchInfo = config.getWatchInfo();
                    // The name read in step 23 is applied only now, after the AI write succeeded.
                    if (mReadWatchName != null)
                        watchInfo.setName(mReadWatchName);
                    if (!getDeviceType().isPartTimeLinkAndAlwaysConnect())
                        getGattClientService().saveWatchInfo(watchInfo);
                    startSecondHalfTask();
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Reconnect order: check AI (25), read BLE features (18), write the stored name back (24),
         * then the second half.
         */
        public class FirstHalfReconnectHandlerTask implements IHandlerTask {
            private FirstHalfReconnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsAi();
                    break;

                case 18: // BLE features read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    setKindsOfConnection(RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])aObj));
                    config.setWfsBlefKindsOfConnection(getKindsOfConnection());

                    if (getConnectingContinueResultForRestrictMultiConnection(getKindsOfConnection())
                            == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + getKindsOfConnection());
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999);
                        return;
                    }
                    // Unlike a new connection, no kinds value is rejected here beyond the
                    // multi-connection check above.
                    config.requestWriteCwfsWn(config.getWatchInfo().getName());
                    break;

                case 25: // AI checked, true if it matches
                    if (!(aObj instanceof Boolean)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    if ((Boolean) aObj) {
                        config.requestReadCwfsBLEF();
                    } else {
                        getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                        config.deleteWatchInfo();
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                        sendEmptyMessage(999);
                    }
                    break;

                case 24: // watch name written
                    startSecondHalfTask();
                    break;

                default:
                    break;
                }
            }
        }

        public class SecondHalfFindMeHandlerTask implements IHandlerTask {
            private SecondHalfFindMeHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 208:
                    // Drops any queued 999 so a pending failure cannot be handled after the
                    // success cause is set.
                    removeMessages(999);
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                case 8:
                    removeMessages(999);
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;

                default:
                    break;
                }
            }
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                // Last step of the second half. Kinds 3 and 4 finish with SUCCESS_AND_DISCONNECT.
                // The others sleep one second on the handler thread first.
                case 200: // current time written
                    if (getKindsOfConnection() == 3
                            || getKindsOfConnection() == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    // Only kind 3 records an auto-connect history entry and stores its time as the
                    // last adjustment time.
                    if (getKindsOfConnection() == 3) {
                        final WatchInfo watchInfo = config.getWatchInfo();
                        final long lastAdjustTimeMillis = watchInfo.addAutoConnectHistory();
                        getGattClientService().updateWatchInfo(watchInfo);
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, lastAdjustTimeMillis);
                    }
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                case 5: // SBLE read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    config.updateCwfsSBLE((byte[])aObj);
                    config.requestWriteCwfsSBLE((byte[])aObj);
                    break;

                // Reached after the SBLE write for kinds 0/1, or sent directly by
                // startSecondHalfTask for the other kinds.
                case 6:
                    sendEmptyMessage(303);
                    break;

                // A reset request always wins over the kinds-based choice. Kinds 0/1 abort with
                // true, kind 3 with false, and any other kind skips the transfer and goes straight
                // to the version read.
                case 303: // transfer Google Analytics data if needed
                    if (isNeedResetGoogleAnalyticsData()) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        break;
                    }
                    if (getKindsOfConnection() == 0
                            || getKindsOfConnection() == 1) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (getKindsOfConnection() == 3) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        config.requestReadCwfsVersionInformation();
                    }
                    break;

                // Continues to the same version read that 303 starts directly when no transfer is
                // needed.
                case 102:
                    config.requestReadCwfsVersionInformation();
                    break;

                case 101: // DST data written
                    // Marks that DST data was written in this connection, so message 38 saves the
                    // version only then.
                    setUpdatedDstVersion(true);
                    config.requestWriteCwfsVersionInformation(getAppWatchVersion());
                    break;

                case 38: // version information written
                    if (isUpdatedDstVersion()) {
                        final GattClientService service = getGattClientService();
                        BleConfigurationHandlers.saveDstVersion(service, getAppWatchVersion());
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                case 37: // version information read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    // DST data is rewritten only when the watch's DST version differs from the
                    // app's. Otherwise the chain skips to reading the watch state.
                    if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion((byte[])aObj) != getAppWatchVersion()) {
                        config.requestWriteDstData(false);
                        break;
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                case 36: // DST watch state values written
                    if (getKindsOfConnection() == 3
                            || getKindsOfConnection() == 4) {
                        config.requestWriteCctsCtNoWaitResponse();
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;

                case 34: // DST watch state read
                    // A missing or wrong-typed state value is passed on as null instead of failing
                    // the setup.
                    byte[] dstWatchStateValues = null;
                    if (aObj instanceof byte[]) {
                        dstWatchStateValues = (byte[])aObj;
                    }
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateValues));
                    break;

                default:
                    break;
                }
            }
        }

        private void setNeedResetGoogleAnalyticsData(boolean isNeed) {
            mIsNeedResetGoogleAnalyticsData = isNeed;
        }

        private void setKindsOfConnection(int kindsOfConnection) {
            mKindsOfConnection = kindsOfConnection;
        }

        private void setUpdatedDstVersion(boolean isUpdated) {
            mIsUpdatedDstVersion = isUpdated;
        }

        /**
         * The task is swapped before the next request goes out, so its reply reaches the new task.
         */
        private void startSecondHalfTask() {
            // Kind 2 only runs the find-me exchange: enable alert notifications and wait for 8 or
            // 208.
            if (getKindsOfConnection() == 2) {
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                getConfiguration().requestWriteCiasAlCcc(true);
                return;
            }

            mHandlerTask = new SecondHalfConnectHandlerTask();

            // Only kinds 0 and 1 read and rewrite SBLE. Other kinds skip straight to message 6.
            if (getKindsOfConnection() != 0
                    && getKindsOfConnection() != 1) {
                sendEmptyMessage(6);
                return;
            }
            getConfiguration().requestReadCwfsSBLE();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int aWhat, Object aObj) {
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

        private int getKindsOfConnection() {
            return mKindsOfConnection;
        }

        private boolean isNeedResetGoogleAnalyticsData() {
            return mIsNeedResetGoogleAnalyticsData;
        }

        private boolean isUpdatedDstVersion() {
            return mIsUpdatedDstVersion;
        }

        private int getAppWatchVersion() {
            return mAppWatchVersion;
        }
    }

    /**
     * Same second-half chain as CasioShb100Handler, with a module ID step inserted between 6 and
     * the analytics transfer.
     */
    public static final class QW5519Handler extends UseAllFeaturesModelHandlerBase {
        private final int mAppWatchVersion;
        private final boolean mReadModuleId;
        private boolean mIsUpdatedDstVersion = false;

        /**
         * readModuleId decides whether message 6 reads the module ID or skips that step.
         */
        public QW5519Handler(Looper looper, BleConfiguration configuration, boolean readModuleId) {
            super(looper, configuration);
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
            mReadModuleId = readModuleId;
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {
            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5519Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 5: // SBLE read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    config.updateCwfsSBLE((byte[])aObj);
                    config.requestWriteCwfsSBLE((byte[])aObj);
                    break;

                case 200: // current time written
                    if (mKindsOfConnection == 3
                            || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    if (mKindsOfConnection == 3) {
                        final WatchInfo watchInfo = config.getWatchInfo();
                        final long lastAdjustTimeMillis = watchInfo.addAutoConnectHistory();
                        getGattClientService().updateWatchInfo(watchInfo);
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, lastAdjustTimeMillis);
                    }
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                // When the read is skipped, 43 arrives with no object, so value is null. In that
                // case the module ID is not updated and no serial is requested.
                case 43: // module ID read, or skipped
                    byte[] value = null;
                    if (aObj instanceof byte[])
                        value = (byte[])aObj;
                    if (value != null) {
                        // Bytes {0x12, 0x34} give "1234".
                        String moduleId = CasioLibUtil.toHexStringNoSpace(value);

                        WatchInfo watchInfo = config.getWatchInfo();
                        GattClientService service = getGattClientService();
                        // A changed module ID replaces the stored one and clears the stored serial
                        // before saving.
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            service.updateWatchInfo(watchInfo);
                        }
                        // The serial is requested on every module ID read, changed or not.
                        config.requestGetSerialAsync();
                    }
                    // From here the branching matches CasioShb100Handler's message 303.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        break;
                    }
                    if (mKindsOfConnection == 0
                            || mKindsOfConnection == 1) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        config.requestReadCwfsVersionInformation();
                    }
                    break;

                case 102:
                    config.requestReadCwfsVersionInformation();
                    break;

                case 101: // DST data written
                    setUpdatedDstVersion(true);
                    config.requestWriteCwfsVersionInformation(getAppWatchVersion());
                    break;

                case 38: // version information written
                    if (isUpdatedDstVersion()) {
                        final GattClientService service = getGattClientService();
                        BleConfigurationHandlers.saveDstVersion(service, getAppWatchVersion());
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                case 37: // version information read
                    byte[] zoneEntry = null;
                    if (aObj instanceof byte[])
                        zoneEntry = (byte[])aObj;
                    // Unlike message 34, a missing version value fails the setup.
                    if (zoneEntry == null) {
                        sendEmptyMessage(999);
                        return;
                    }
                    if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(zoneEntry) != getAppWatchVersion()) {
                        config.requestWriteDstData(false);
                        break;
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                case 6:
                    if (isReadModuleId()) {
                        config.requestReadCwfsModuleId();
                    } else {
                        // Sends 43 with no object, so the module ID handling above is skipped.
                        sendEmptyMessage(43);
                    }
                    break;

                case 36: // DST watch state values written
                    if (mKindsOfConnection == 3
                            || mKindsOfConnection == 4) {
                        config.requestWriteCctsCtNoWaitResponse();
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;

                case 34: // DST watch state read
                    byte[] dstWatchStateValues = null;
                    if (aObj instanceof byte[])
                        dstWatchStateValues = (byte[])aObj;
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateValues));
                    break;

                default:
                    break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            // Returns a fresh task on every call, so no state carries over from an earlier task.
            return new SecondHalfConnectHandlerTask();
        }

        @Override
        public void onReadKindsOfConnection() {
            nextReadKindsOfConnection();
        }

        private boolean isUpdatedDstVersion() {
            return mIsUpdatedDstVersion;
        }

        private void setUpdatedDstVersion(boolean isUpdated) {
            mIsUpdatedDstVersion = isUpdated;
        }

        private int getAppWatchVersion() {
            return mAppWatchVersion;
        }

        private boolean isReadModuleId() {
            return mReadModuleId;
        }
    }

}
