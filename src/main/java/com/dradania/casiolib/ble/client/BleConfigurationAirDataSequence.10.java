package com.dradania.casiolib.ble.client;

import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Drives single read and write steps against the watch features service. Each step ends with a
 * numeric message on mCurrentHandler. The listener sends it when the watch answers. It is sent
 * from here when the device type lacks the feature, using a code unique to that step, or when the
 * value to write is missing from the remote value cache, using 999.
 */
public class BleConfigurationAirDataSequence {
    public enum LogKind { DEBUG, WARNING }

    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    // Receives the numeric result code of each request; 999 marks a failed request.
    private volatile Handler mCurrentHandler = null;
    /**
     * Holds the one-time result codes set just before convoy, DataRequestSP and CCC writes.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private void requestReadSettingForCustomAlert() {
        final String methodName = "requestReadSettingForCustomAlert()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        // The volatile field is read once, so any skip message goes to the handler that was
        // current when the step began.
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // With a null device type the capability check is skipped and the read always goes out.
        // Only a known type without the feature is answered here, with 62, so the sequence moves
        // on without a round trip to the watch.
        if (deviceType != null) {
            if (!deviceType.isEnableCustomAlertSetting()) {
                handler.sendEmptyMessage(62);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForCustomAlert();
    }

    private void requestReadSettingForExercise() {
        final String methodName = "requestReadSettingForExercise()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableExerciseSetting()) {
                handler.sendEmptyMessage(52);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForExercise();
    }

    private void requestReadSettingForHeartRateMonitor() {
        final String methodName = "requestReadSettingForHeartRateMonitor()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableHeartRateMonitorSetting()) {
                handler.sendEmptyMessage(66);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();
    }

    private void requestReadSettingForMarkingNaviPoint() {
        final String methodName = "requestReadSettingForMarkingNaviPoint()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableMarkingNaviPointSetting()) {
                handler.sendEmptyMessage(76);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();
    }

    private void requestReadSettingForModeCustomize() {
        final String methodName = "requestReadSettingForModeCustomize()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomizeSetting()) {
                handler.sendEmptyMessage(117);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize();
    }

    private void requestReadSettingForModeCustomize2() {
        final String methodName = "requestReadSettingForModeCustomize2()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomize2Setting()) {
                handler.sendEmptyMessage(78);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize2();
    }

    private void requestReadSettingForModeCustomize3() {
        final String methodName = "requestReadSettingForModeCustomize3()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomize3Setting()) {
                handler.sendEmptyMessage(80);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize3();
    }

    private void requestReadSettingForNotificationMethod() {
        final String methodName = "requestReadSettingForNotificationMethod()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableNotificationMethodSetting()) {
                handler.sendEmptyMessage(68);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForNotificationMethod();
    }

    private void requestReadSettingForProgramTMR() {
        final String methodName = "requestReadSettingForProgramTMR()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableProgramTmrSetting()) {
                handler.sendEmptyMessage(48);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForProgramTMR();
    }

    private void requestReadSettingForReminder(byte reminderNo) {
        // The reminder number is logged as "unit" and passed through without any range check.
        final String methodName = "requestReadSettingForReminder() unit=" + reminderNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableReminderSetting()) {
                // This is the same capability flag as the reminder name write, but reading reports
                // 58 and that write reports 57, so the two steps stay distinguishable.
                handler.sendEmptyMessage(58);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForReminder(reminderNo);
    }

    private void requestReadSettingForRunMeasurement() {
        final String methodName = "requestReadSettingForRunMeasurement()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableRunMeasurementSetting()) {
                handler.sendEmptyMessage(64);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForRunMeasurement();
    }

    private void requestReadSettingForRunModeFace() {
        final String methodName = "requestReadSettingForRunModeFace()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableRunModeFaceSetting()) {
                handler.sendEmptyMessage(60);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForRunModeFace();
    }

    private void requestReadSettingForSTWTargetTime() {
        final String methodName = "requestReadSettingForSTWTargetTime()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableStwTargetTimeSetting()) {
                handler.sendEmptyMessage(46);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForSTWTargetTime();
    }

    private void requestReadSettingForSensor() {
        final String methodName = "requestReadSettingForSensor()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isUseReadAndWriteSettingForSensor()) {
                handler.sendEmptyMessage(40);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForSensor();
    }

    private void requestReadSettingForTMR() {
        final String methodName = "requestReadSettingForTMR()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTmrSetting()) {
                handler.sendEmptyMessage(44);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForTMR();
    }

    private void requestReadSettingForTargetValue() {
        final String methodName = "requestReadSettingForTargetValue()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTargetValueSetting()) {
                handler.sendEmptyMessage(72);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForTargetValue();
    }

    private void requestReadSettingForUserProfile() {
        final String methodName = "requestReadSettingForUserProfile()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableUserProfileSetting()) {
                handler.sendEmptyMessage(74);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForUserProfile();
    }

    /**
     * The city number is passed through without any range check. Code 54 is reported when tide
     * data is unsupported.
     */
    private void requestReadTideData(byte cityNo) {
        final String methodName = "requestReadTideData() unit=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTideData()) {
                handler.sendEmptyMessage(54);
                return;
            }
        }
        mWatchFeaturesService.readCasioTideData(cityNo);
    }

    private void requestReadTimerName(byte timerNo) {
        final String methodName = "requestReadTimerName() unit=" + timerNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTimerNameSetting()) {
                handler.sendEmptyMessage(50);
                return;
            }
        }
        mWatchFeaturesService.readCasioTimerName(timerNo);
    }

    /**
     * There is no capability check, so version information is requested for every device type.
     */
    private void requestReadVersionInformation() {
        logAirUpdate(LogKind.DEBUG, "1", null, "requestReadVersionInformation()");
        mWatchFeaturesService.readCasioVersionInformation();
    }

    /**
     * There is no capability check, so the watch condition is requested for every device type.
     */
    private void requestReadWatchCondition() {
        final String methodName = "requestReadWatchCondition()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        mWatchFeaturesService.readCasioWatchCondition();
    }

    private void requestWriteCityName(byte cityNo) {
        final String methodName = "requestWriteCityName() watchNo=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // The capability check comes before the cache lookup, so an unsupported device answers
            // 35 even when no city name is cached.
            if (!deviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
                handler.sendEmptyMessage(35);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(cityNo);
        // A missing cached value fails the step with 999 and no write is attempted.
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no City Name data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioCityName(data);
    }

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData data) {
        final String methodName = "requestWriteConvoy() data="
                + CasioLibUtil.toHexString(data.getData());
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        int callbackMsg = 0;
        final byte kindOfData = data.getKindOfData();
        // Only kinds 1, 3, 4 and 5 are sent, mapped to result codes 15 to 18. Any other kind, 2
        // included, fails the step and nothing is written.
        switch (kindOfData) {
            case 1:
                callbackMsg = 15;
                break;
            case 3:
                callbackMsg = 16;
                break;
            case 4:
                callbackMsg = 17;
                break;
            case 5:
                callbackMsg = 18;
                break;
            default:
                logAirUpdate(LogKind.WARNING, null ,null, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(999);
                return;
        }

        // The listener keeps this code for the next convoy write only, so it must be set before
        // the write is issued. Otherwise a fast completion would find no code or a stale one.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(data.getData());
    }

    private void requestWriteConvoyCcc(boolean enable) {
        final String methodName = "requestWriteConvoyCcc() enable=" + enable;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        int callbackMsg;
        if (enable) {
            callbackMsg = 5;
        } else {
            callbackMsg = 6;
        }
        // Convoy and DataRequestSP notification writes share one one-time CCC slot in the
        // listener, so issue one and let it finish before the other. Enabling reports code 5,
        // disabling reports 6.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
    }

    private void requestWriteDataRequestSP(byte commands, byte kindOfInfo) {
        final String methodName = "requestWriteWFSDataRequestSP() commands=" + commands;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        final Handler handler = mCurrentHandler;
        int callbackMsg = 0;

        // Commands 0, 3, 4, 6, 7, 8 and 9 map in order to result codes 7 to 13. Any other command,
        // such as 1, 2 or 5, fails the step and nothing is written.
        switch (commands) {
            case 0:
                callbackMsg = 7;
                break;
            case 3:
                callbackMsg = 8;
                break;
            case 4:
                callbackMsg = 9;
                break;
            case 6:
                callbackMsg = 10;
                break;
            case 7:
                callbackMsg = 11;
                break;
            case 8:
                callbackMsg = 12;
                break;
            case 9:
                callbackMsg = 13;
                break;
            default:
                logAirUpdate(LogKind.WARNING, null ,null, "unknown commands. commands=" + commands);
                handler.sendEmptyMessage(999);
                return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        // kindOfInfo is passed through unchanged, and the last argument is always 0 here.
        mWatchFeaturesService.writeCasioDataRequestSP(commands, kindOfInfo, 0);
    }

    private void requestWriteDataRequestSPCcc(boolean enable) {
        final String methodName = "requestWriteDataRequestSPCcc() enable=" + enable;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        int callbackMsg;
        if (enable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        // Enabling reports code 3, disabling reports 4. This uses the same CCC slot as the convoy
        // notification write.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
    }


    /**
     * There is no capability check, so only a missing cached value for this watch number stops the
     * write.
     */
    private void requestWriteDstSetting(byte watchNo) {
        final String methodName = "requestWriteDstSetting() watchNo=" + watchNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final byte[] data = mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no DST Setting data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(data);
    }

    private void requestWriteDstWatchState(byte watchNo) {
        final String methodName = "requestWriteDstWatchState() watchNo=" + watchNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final byte[] data;
        // A negative watch number (-128 to -1) writes the whole cached characteristic value. Zero
        // and above use the per-watch lookup.
        if (watchNo < 0) {
            data = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            data = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);
        }
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no DST Watch State data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(data);
    }

    private void requestWriteLocationAndRadioInformation(byte cityNo) {
        final String methodName = "requestWriteLocationAndRadioInformation() watchNo=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // The capability check comes before the cache lookup, so an unsupported device answers
            // 37 without needing cached location data.
            if (!deviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
                handler.sendEmptyMessage(37);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(cityNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Location & Radio Information data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeLocationAndRadioInformation(data);
    }

    private void requestWriteNotificationManager() {
        final String methodName = "requestWriteNotificationManager()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // Code 71 is reported when the device type has no notification manager. The cache is
            // not read in that case.
            if (!deviceType.isEnableNotificationManager()) {
                handler.sendEmptyMessage(71);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no NotificationMethod data");
            handler.sendEmptyMessage(999);
            return;
        }
        // The command in the fetched value is set to 49 before the write, so this needs a non-null
        // value from the cache lookup above.
        RemoteCasioWatchFeaturesService.setNotificationManagerCommand(data, (byte) 49);
        mWatchFeaturesService.writeCasioNotificationManager(data);
    }

    private void requestWriteReminderName(byte reminderNo) {
        final String methodName = "requestWriteReminderName() unit=" + reminderNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(57);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getReminderNameValue(reminderNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Reminder Name data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioReminderName(data);
    }

    private void requestWriteSettingForALM() {
        final String methodName = "requestWriteSettingForALM()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableAlmSetting()) {
                handler.sendEmptyMessage(43);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Setting for ALM data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForALM(data);
    }

    private void requestWriteSettingForBasic() {
        final String methodName = "requestWriteSettingForBasic()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // Code 39 is reported when Basic settings are not part of the ROM update for this
            // device type. The cache is not read in that case.
            if (!deviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
                handler.sendEmptyMessage(39);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Setting for Basic data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForBasic(data);
    }

    private void requestWriteSettingForCustomAlert() {
        final String methodName = "requestWriteSettingForCustomAlert()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableCustomAlertSetting()) {
                // This is the write counterpart of the custom alert read. It reports 63 when
                // unsupported, against 62 for the read.
                handler.sendEmptyMessage(63);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no CustomAlert data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForCustomAlert(data);
    }
}
