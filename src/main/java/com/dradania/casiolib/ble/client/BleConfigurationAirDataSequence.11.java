package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Arrays;

/**
 * GATT Client Configuration for the Air Data Transfer, the sequence.
 */
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;
    private volatile Looper mHandlerThreadLooper;
    /**
     * Each sequence replaces this handler. It is volatile because it is assigned on the caller's
     * thread and read on the handler thread.
     */
    private volatile Handler mCurrentHandler = null;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;

    public enum LogKind {
        DEBUG,
        WARNING
    }

    public interface IOnWriteCallback {
        public void onWrite(WriteState ws);
    }

    /**
     * CANCEL_ABNORMAL doubles as the handler's starting state, and COMPLETED is set only by
     * message 102.
     */
    public enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    /**
     * Shared shape of every requestWrite* method: if the device type says the watch lacks the
     * setting, post the message for the next step; if no cached value exists, post 999 to end the
     * sequence abnormally; otherwise write the cached value. When the write is issued, this method
     * posts no message itself.
     */
    private void requestWriteSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForExercise()");
        // Read the volatile field once so every message from this call goes to the same handler,
        // even if mCurrentHandler is replaced meanwhile.
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // A null device type does not skip the step: the method goes on to read the cache and
        // write.
        if (deviceType != null && !deviceType.isEnableExerciseSetting()) {
            // Not supported by this watch: go on with the next step.
            currentHandler.sendEmptyMessage(53);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
        // A missing cache entry ends the whole sequence through 999 rather than skipping only this
        // setting.
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Exercise data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForExercise(value);
    }

    private void requestWriteSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(67);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no HeartRateMonitor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
    }

    private void requestWriteSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(77);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no MarkingNaviPoint data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
    }

    private void requestWriteSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            currentHandler.sendEmptyMessage(118);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize(value);
    }

    private void requestWriteSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(79);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize2 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
    }

    private void requestWriteSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(81);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize3 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize3(value);
    }

    private void requestWriteSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(69);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
    }

    private void requestWriteSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForProgramTMR()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableProgramTmrSetting()) {
            currentHandler.sendEmptyMessage(49);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Program TMR data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForProgramTMR(value);
    }

    /**
     * The cached reminder value is looked up per unit, so each unit needs its own call.
     */
    private void requestWriteSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForReminder() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(59);
            return;
        }
        // This value comes from a unit-keyed getter, not the plain service/characteristic lookup.
        final byte[] settingForReminderValue = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);
        if (settingForReminderValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for Reminder data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForReminder(settingForReminderValue);
    }

    private void requestWriteSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(65);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunMeasurement data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
    }

    private void requestWriteSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunModeFace()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableRunModeFaceSetting()) {
            currentHandler.sendEmptyMessage(61);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunModeFace data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
    }

    private void requestWriteSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForSTWTargetTime()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableStwTargetTimeSetting()) {
            currentHandler.sendEmptyMessage(47);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no STW TargetTime data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSTWTargetTime(value);
    }

    private void requestWriteSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForSensor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Unlike its siblings, this step is gated by the sensor read-and-write flag, not an
        // isEnable* flag.
        if (deviceType != null && !deviceType.isUseReadAndWriteSettingForSensor()) {
            currentHandler.sendEmptyMessage(41);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for Sensor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSensor(value);
    }

    private void requestWriteSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTMR()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTmrSetting()) {
            currentHandler.sendEmptyMessage(45);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for TMR data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTMR(value);
    }

    private void requestWriteSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(73);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no TargetValue data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTargetValue(value);
    }

    private void requestWriteSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(75);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no UserProfile data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForUserProfile(value);
    }

    /**
     * Tide data is cached per unit and is written with its first byte split off.
     */
    private void requestWriteTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteTideData() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTideData()) {
            currentHandler.sendEmptyMessage(55);
            return;
        }
        final byte[] tideDataValue = mWatchInfo.getRemoteValueCache().getTideDataValue(unit);
        if (tideDataValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Tide Data data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        // The first byte is the unit, the rest the tide data itself.
        mWatchFeaturesService.writeCasioTideData(tideDataValue[0],
                Arrays.copyOfRange(tideDataValue, 1, tideDataValue.length));
    }

    /**
     * The timer name is cached per unit and is written as one whole array, with no byte split off.
     */
    private void requestWriteTimerName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteTimerName() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTimerNameSetting()) {
            currentHandler.sendEmptyMessage(51);
            return;
        }
        final byte[] timerNameValue = mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);
        if (timerNameValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Timer Name data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioTimerName(timerNameValue);
    }

    /**
     * Runs one sequence after the BLE firmware update finishes. The callback receives the final
     * WriteState, at most once per handler, because both terminal messages set mClose first.
     */
    private void runReconnectAfterBleUpdateFinishProcess(final IOnWriteCallback callback) {
        final WriteAirDataType writeAirDataType = WriteAirDataType.NORDIC_BLE_FIRM;
        logAirUpdate(LogKind.DEBUG, "24-2", writeAirDataType.getGlobalType(),
                "runReconnectAfterBleUpdateFinishProcess()");
        // Set the categories the listener waits for before the handler exists and before the first
        // CCC write. Otherwise replies from that write could be matched against stale categories.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());

        // Steps of the sequence run as messages on the handler thread.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Once true, every later message is only logged and then ignored.
            private boolean mClose = false;
            // Starts as CANCEL_ABNORMAL, so a close (4) arriving before 102 or 110 is reported as
            // a failure.
            private WriteState mWriteState = WriteState.CANCEL_ABNORMAL;

            @Override
            public void handleMessage(final Message message) {
                // Logged before the mClose check, so messages that arrive after closing still show
                // up in the log.
                BleConfigurationAirDataSequence.writeAirUpdateLog(LogKind.DEBUG, "24-2 or 25",
                        writeAirDataType.getGlobalType(),
                        "runReconnectAfterBleUpdateFinishProcess() > handleMessage() mClose=" + mClose + ", what="
                                + message.what);
                // Message codes not handled below are dropped without effect.
                if (!mClose) {
                    final Object obj = message.obj;
                    final int what = message.what;
                    if (what == 3) {
                        BleConfigurationAirDataSequence.requestDataRequestSPCcc(BleConfigurationAirDataSequence.this, true);
                        return;
                    }
                    // Ends the sequence normally. If 102 already ran, the state is COMPLETED and
                    // the success notice was already sent, so the failure notice and
                    // finishAirDataUpdate are skipped.
                    if (what == 4) {
                        mClose = true;
                        // Covers both CANCEL_NORMAL and the initial CANCEL_ABNORMAL. Either way
                        // the update is reported as not completed.
                        if (mWriteState != WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.getGattClientService(BleConfigurationAirDataSequence.this)
                                    .notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getDevice(), writeAirDataType.getGlobalType(), false);
                            BleConfigurationAirDataSequence.finishAirDataUpdate(BleConfigurationAirDataSequence.this);
                        }
                        callback.onWrite(mWriteState);
                        return;
                    }
                    if (what == 6) {
                        BleConfigurationAirDataSequence.requestDataRequestSP(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    if (what == 8) {
                        BleConfigurationAirDataSequence.requestDataRequestSPCcc(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    // Success: record COMPLETED and report the update as done, then disable the
                    // CCC. The callback is deferred until the close message 4.
                    if (what == 102) {
                        mWriteState = WriteState.COMPLETED;
                        BleConfigurationAirDataSequence.getGattClientService(BleConfigurationAirDataSequence.this)
                                .notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                        .getDevice(), writeAirDataType.getGlobalType(), true);
                        // Passing false here disables the CCC that was enabled at the start.
                        BleConfigurationAirDataSequence.requestDataRequestSPCcc(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    // Cancel path. The state becomes CANCEL_NORMAL whatever the payload is. Only
                    // the sequence result depends on the ConvoyData check.
                    if (what == 110) {
                        final RemoteCasioWatchFeaturesService.ConvoyData data;
                        // Any other payload type, or null, is treated as having no data, so the
                        // ABORT marking below is skipped.
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }
                        // ABORT is recorded only when all three conditions hold: kind of data is 3
                        // and the fail reason reports no issue.
                        if (data != null && data.getKindOfData() == 3 && data.isFailReasonNoIssue()) {
                            BleConfigurationAirDataSequence.getSequenceResultInfo(BleConfigurationAirDataSequence.this)
                                    .setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Answer the watch with request code 3 for the same categories registered
                        // on the listener.
                        BleConfigurationAirDataSequence.sendDataRequestSP(BleConfigurationAirDataSequence.this, (byte) 3,
                                writeAirDataType.getDrspCategories());
                        return;
                    }
                    // Abnormal end, including the 999 posted by the requestWrite* methods. Unlike
                    // 4, this does not notify the GATT service or call finishAirDataUpdate; it
                    // only reports CANCEL_ABNORMAL.
                    if (what == 999) {
                        mClose = true;
                        callback.onWrite(WriteState.CANCEL_ABNORMAL);
                        return;
                    }
                }
            }
        };
        // Starts the sequence by enabling the CCC. The handler is assigned first so the messages
        // this produces find it in place.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Static entry point that only delegates to the instance check.
     */
    public static boolean verifyGpsMapUpdate(final BleConfigurationAirDataSequence sequence,
                                             final ConditionDataInfo conditionDataInfo) {
        return sequence.checkUpdateGpsMap(conditionDataInfo);
    }

    /**
     * Static entry point that only delegates to the instance read request.
     */
    public static void readSettingForNotificationMethod(final BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForNotificationMethod();
    }

    /**
     * Static entry point that only delegates to the instance firmware write.
     */
    public static void writeCasioFirmware(final BleConfigurationAirDataSequence sequence,
                                          final ConditionDataInfo conditionDataInfo) {
        sequence.writeCasioFirm(conditionDataInfo);
    }
}
