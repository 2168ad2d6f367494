package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

// Read requests for the watch features. Each request logs whether it could be started; when it
// could not, the matching notify method is called with status 6.
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * Starts a read of the count down alarm name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioCountDownAlarmName(byte aUnit) {
        // The unit is the only payload byte. On failure it is echoed back in the notification so
        // the listener can match the failure to the unit it asked for.
        boolean success = readCharacteristic((byte) 50, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioCountDownAlarmName() unit=" + aUnit + ", success=" + success);
        // Logging comes before the failure notification, so within this method the log line is
        // written before any listener reacts to status 6.
        if (!success)
            notifyOnReadWfsCountDownAlarmName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the form alert of the given target.
     *
     * @param aAlertTarget Target for alert
     */
    public void readCasioFormAlert(byte aAlertTarget) {
        // The alert target is sent as the payload and echoed in the failure notification, the same
        // way as the unit-based reads.
        boolean success = readCharacteristic((byte) 86, new byte[]{aAlertTarget});

        Log.d(Log.Tag.BLUETOOTH, "readCasioFormAlert() aAlertTarget=" + aAlertTarget + ", success=" + success);
        // Status 6 is the one failure code every read in this class reports. Changing it in one
        // place would make that read report differently from all the others.
        if (!success)
            notifyOnReadWfsFormAlert(6, new byte[]{aAlertTarget});
    }

    /**
     * Starts a read of the current time manager setting of a connected device.
     */
    public void readCasioCurrentTimeManager() {
        // This read uses the same UUID as readCasioSettingForModeCustomize. The two calls differ
        // only in the byte passed: 57 here, 56 there.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE,
                (byte) 57
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioCurrentTimeManager() success=" + success);
        // This failure passes null rather than an empty array. Listeners of this class must accept
        // both shapes, depending on which read failed.
        if (!success)
            notifyOnReadWfsCurrentTimeManager(6, null);
    }

    /**
     * Starts a read of the destination of key commander of a connected device.
     */
    public void readCasioDestinationOfKeyCommander() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, (byte) 25);

        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);
        // Besides the null payload, false is passed as a third argument. readCasioSettingForBLE
        // does the same with an empty array.
        if (!success)
            notifyOnReadWfsDestinationOfKeyCommander(6, null, false);
    }

    /**
     * Starts a read of the DST flag of a connected device.
     */
    public void readCasioDstFlag() {
        // No byte is passed here, unlike the other UUID-based reads. This is the only call to the
        // one-argument overload.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_FLAG
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        // This failure passes an empty array, not null. The DST, operation log, QX code, basic,
        // TMR, BLE, STW and ALM reads do the same, while most other reads pass null.
        if (!success)
            notifyOnReadWfsDstFlag(6, new byte[] {});

    }

    /**
     * Starts a read of the DST settings of a connected device.
     */
    public void readCasioDstSetting() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_SETTING,
                (byte) 30
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
        if (!success)
            notifyOnReadWfsDstSetting(6, new byte[] {});

    }

    /**
     * Starts a read of the DST watch state of a connected device.
     */
    public void readCasioDstWatchState() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
                (byte) 29
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
        if (!success)
            notifyOnReadWfsDstWatchState(6, new byte[] {});
    }

    /**
     * Starts a read of the Kisyu data information of a connected device.
     */
    public void readCasioKisyuDataInformation() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION,
                (byte) 39
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioKisyuDataInformation() success=" + success);
        if (!success)
            notifyOnReadWfsKisyuDataInformation(6, null);
    }

    /**
     * Starts a read of the location indicator of a connected device.
     */
    public void readCasioLocationIndicator() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_LOCATION_INDICATOR,
                (byte) 53
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioLocationIndicator() success=" + success);
        if (!success)
            notifyOnReadWfsLocationIndicator(6, null);
    }

    /**
     * Starts a read of the mission log of a connected device.
     */
    public void readCasioMissionLog() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_MISSION_LOG,
                (byte) 55
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioMissionLog() success=" + success);
        if (!success)
            notifyOnReadWfsMissionLog(6, null);
    }

    /**
     * Starts a read of the module ID of a connected device.
     */
    public void readCasioModuleId() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_MODULE_ID, (byte) 38);

        Log.d(Log.Tag.BLUETOOTH, "readCasioModuleId() success=" + success);
        if (!success)
            notifyOnReadWfsModuleId(6, null);
    }

    /**
     * Starts a read of the Nordic BLE FW update information of a connected device.
     */
    public void readCasioNordicBleFwUpdateInformation() {
        // Java bytes are signed, so (byte) -124 has the bit pattern 0x84. A positive literal
        // cannot exceed 127 without the cast.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION,
                (byte) -124
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioNordicBleFwUpdateInformation() success=" + success);
        if (!success)
            notifyOnReadWfsNordicBleFwUpdateInformation(6, null);
    }

    /**
     * Starts a read of the notification manager setting of a connected device.
     */
    public void readCasioNotificationManager() {
        // The payload is the fixed byte 0x30 rather than a caller-supplied unit. Unlike the
        // unit-based reads, the failure notification passes null instead of echoing the payload.
        boolean success = readCharacteristic((byte) 61, new byte[]{0x30});

        Log.d(Log.Tag.BLUETOOTH, "readCasioNotificationManager() success=" + success);
        if (!success)
            notifyOnReadWfsNotificationManager(6, null);
    }

    /**
     * Starts a read of the operation log of a connected device.
     */
    public void readCasioOperationLog() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_OPERATION_LOG,
                (byte) 90
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioOperationLog() success=" + success);
        if (!success)
            notifyOnReadWfsOperationLog(6, new byte[] {});
    }

    /**
     * Starts a read of the physical settings of a connected device.
     */
    public void readCasioPhysicalSettings() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_PHYSICAL_SETTINGS,
                (byte) 79
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioPhysicalSettings() success=" + success);
        if (!success)
            notifyOnReadWfsPhysicalSettings(6, null);
    }

    /**
     * Starts a read of the QX code of a connected device.
     */
    public void readCasioQxCode() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_QX_CODE, (byte) 91);

        Log.d(Log.Tag.BLUETOOTH, "readCasioQxCode() success=" + success);
        if (!success)
            notifyOnReadWfsQxCode(6, new byte[] {});
    }

    /**
     * Starts a read of the reminder name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioReminderName(byte aUnit) {
        // The unit byte is echoed back on failure, the same as in readCasioSettingForReminder,
        // which uses 49 instead of 48.
        boolean success = readCharacteristic((byte) 48, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioReminderName() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsReminderName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the STW control of a connected device.
     */
    public void readCasioSTWControl() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_STW_CONTROL,
                (byte) 44
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSTWControl() success=" + success);
        if (!success)
            notifyOnReadWfsSTWControl(6, null);
    }

    /**
     * Starts a read of the ALM settings of a connected device; with ALM2 in use, the second part
     * is read once the first read could be started.
     */
    public void readCasioSettingForALM() {
        // With ALM2 in use, the same characteristic is read twice, with 21 and then 22. The second
        // read is tried only once the first has started, so one call sends at most one failure
        // notification.
        if (isUseSettingForALM2()) {
            boolean success = readCharacteristic(
                    BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    (byte) 21
            );

            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + success);
            if (!success)
                notifyOnReadWfsSettingForALM(6, new byte[] {});

            // If the first read could not be started, its failure is already reported above.
            // Trying the second read would then send a second status 6 notification for the same
            // call.
            if (success) {
                success = readCharacteristic(
                        BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                        (byte) 22
                );

                Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + success);
                // This failure passes the same empty payload as a failure of the first part, so a
                // listener cannot tell from the payload which part failed.
                if (!success)
                    notifyOnReadWfsSettingForALM(6, new byte[] {});
            }
            // Without this return, the single-read path below would also run and request 21 a
            // second time.
            return;
        }

        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                (byte) 21
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForALM(6, new byte[] {});
    }

    /**
     * Starts a read of the BLE settings of a connected device.
     */
    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_BLE,
                (byte) 17
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        // The failure notification carries an empty payload and false, matching the shape used by
        // readCasioDestinationOfKeyCommander apart from the payload type.
        if (!success)
            notifyOnReadWfsSettingForBLE(6, new byte[] {}, false);

    }

    /**
     * Starts a read of the basic settings of a connected device.
     */
    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC,
                (byte) 19
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForBasic(6, new byte[] {});
    }

    /**
     * Starts a read of the custom alert settings of a connected device.
     */
    public void readCasioSettingForCustomAlert() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, (byte) 63);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForCustomAlert() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForCustomAlert(6, null);
    }

    /**
     * Starts a read of the count down alarm setting of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioSettingForCountDownAlarm(byte aUnit) {
        // The unit is echoed on failure. The matching name read, readCasioCountDownAlarmName, uses
        // 50 instead of 51.
        boolean success = readCharacteristic((byte) 51, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForCountDownAlarm() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsSettingForCountDownAlarm(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the exercise settings of a connected device.
     */
    public void readCasioSettingForExercise() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE, (byte) 45);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForExercise() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForExercise(6, null);
    }

    /**
     * Starts a read of the fish settings of a connected device.
     */
    public void readCasioSettingForFish() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_FISH,
                (byte) 75
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForFish() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForFish(6, null);
    }

    /**
     * Starts a read of the heart rate monitor settings of a connected device.
     */
    public void readCasioSettingForHeartRateMonitor() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR,
                (byte) 65
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForHeartRateMonitor() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForHeartRateMonitor(6, null);
    }

    /**
     * Starts a read of the heart rate zone settings of a connected device.
     */
    public void readCasioSettingForHeartRateZone() {
        // (byte) -126 has the bit pattern 0x82.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE, (byte) -126);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForHeartRateZone() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForHeartRateZone(6, null);
    }

    /**
     * Starts a read of the MT run mode face settings of a connected device.
     */
    public void readCasioSettingForMTRunModeFace() {
        // (byte) -127 has the bit pattern 0x81.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE, (byte) -127);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMTRunModeFace() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMTRunModeFace(6, null);
    }

    /**
     * Starts a read of the MT setting of a connected device.
     */
    public void readCasioSettingForMTSetting() {
        // (byte) -125 has the bit pattern 0x83.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MT_SETTING, (byte) -125);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMTSetting() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMTSetting(6, null);
    }

    /**
     * Starts a read of the marking navigation point settings of units 0 and 1; unit 1 is read
     * only when the read of unit 0 could be started.
     */
    public void readCasioSettingForMarkingNaviPoint() {
        // Unit 0 is read first and unit 1 second. If unit 0 fails, unit 1 is never tried. If only
        // unit 1 fails, the listener may already have a normal result for unit 0.
        boolean success = readCharacteristic((byte) 70, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMarkingNaviPoint() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMarkingNaviPoint(6, null);

        if (success) {
            success = readCharacteristic((byte) 70, new byte[]{1});

            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMarkingNaviPoint() unit=1 success=" + success);
            // Both failures here pass null, so the notification does not say which unit could not
            // be read.
            if (!success)
                notifyOnReadWfsSettingForMarkingNaviPoint(6, null);
        }
    }

    /**
     * Starts a read of the mode customize settings of a connected device.
     */
    public void readCasioSettingForModeCustomize() {
        // Shares its UUID with readCasioCurrentTimeManager, and only the byte 56 differs from that
        // read's 57.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE,
                (byte) 56
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize(6, null);
    }

    /**
     * Starts a read of the mode customize 2 settings of units 0 and 1; unit 1 is read only when
     * the read of unit 0 could be started.
     */
    public void readCasioSettingForModeCustomize2() {
        // Same two-unit order as the marking navigation point read. Unit 1 is requested only after
        // unit 0 has started.
        boolean success = readCharacteristic((byte) 74, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize2() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize2(6, null);

        if (success) {
            success = readCharacteristic((byte) 74, new byte[]{1});
            
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize2() unit=1 success=" + success);
            // Both unit failures send null, so the failed unit cannot be told apart from the
            // payload.
            if (!success)
                notifyOnReadWfsSettingForModeCustomize2(6, null);
        }
    }

    /**
     * Starts a read of the mode customize 3 settings of a connected device.
     */
    public void readCasioSettingForModeCustomize3() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3,
                (byte) 89
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize3() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize3(6, null);
    }

    /**
     * Starts a read of the notification method settings of a connected device.
     */
    public void readCasioSettingForNotificationMethod() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD,
                (byte) 66
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForNotificationMethod() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForNotificationMethod(6, null);
    }

    /**
     * Starts a read of the program TMR settings of a connected device.
     */
    public void readCasioSettingForProgramTMR() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                (byte) 42
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForProgramTMR() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForProgramTMR(6, null);
    }

    /**
     * Starts a read of the reminder setting of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioSettingForReminder(byte aUnit) {
        boolean success = readCharacteristic((byte) 49, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForReminder() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsSettingForReminder(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the run measurement settings of a connected device.
     */
    public void readCasioSettingForRunMeasurement() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT,
                (byte) 64
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForRunMeasurement() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForRunMeasurement(6, null);
    }

    /**
     * Starts a read of the run mode face settings of a connected device.
     */
    public void readCasioSettingForRunModeFace() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE,
                (byte) 62
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForRunModeFace() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForRunModeFace(6, null);
    }

    /**
     * Starts a read of the stopwatch settings of a connected device.
     */
    public void readCasioSettingForSTW() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
                (byte) 28
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
        // Besides the empty payload, -1 is passed as the second argument. A listener has to accept
        // that value on this failure path.
        if (!success)
            notifyOnReadWfsSettingForSTW(6, -1, new byte[] {});
    }

    /**
     * Starts a read of the stopwatch connection parameter of a connected device.
     */
    public void readCasioSettingForSTWConnectionParameter() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, (byte) 43);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWConnectionParameter() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWConnectionParameter(6, null);
    }

    /**
     * Starts a read of the stopwatch target last time of a connected device.
     */
    public void readCasioSettingForSTWTargetLastTime() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME, (byte) 52);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetLastTime() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWTargetLastTime(6, null);
    }

    /**
     * Starts a read of the stopwatch target time of units 0 and 1; unit 1 is read only when the
     * read of unit 0 could be started.
     */
    public void readCasioSettingForSTWTargetTime() {
        // Units 0 and 1 are read in order, and a failure of unit 0 ends the call with a single
        // notification.
        boolean success = readCharacteristic((byte) 41, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetTime() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWTargetTime(6, null);

        if (success) {
            success = readCharacteristic((byte) 41, new byte[]{1});
            
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetTime() unit=1 success=" + success);
            // As with unit 0, a null payload is passed, so the failed unit is not identified.
            if (!success)
                notifyOnReadWfsSettingForSTWTargetTime(6, null);
        }
    }

    /**
     * Starts a read of the sensor settings of a connected device.
     */
    public void readCasioSettingForSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR, (byte) 47);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSensor() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSensor(6, null);
    }

    /**
     * Starts a read of the timer settings of a connected device.
     */
    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_TMR,
                (byte) 24
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForTMR(6, new byte[] {});
    }

    /**
     * Starts a read of the target value settings of a connected device.
     */
    public void readCasioSettingForTargetValue() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, (byte) 67);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTargetValue() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForTargetValue(6, null);
    }

    /**
     * Starts a read of the user profile settings of a connected device.
     */
    public void readCasioSettingForUserProfile() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE, (byte) 69);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForUserProfile() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForUserProfile(6, null);
    }

    /**
     * Starts a read of the smart alarm of a connected device.
     */
    public void readCasioSmartAlarm() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SMART_ALARM,
                (byte) 80
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSmartAlarm() success=" + success);
        if (!success)
            notifyOnReadWfsSmartAlarm(6, null);
    }

    /**
     * Starts a read of the timer name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioTimerName(byte aUnit) {
        // The unit byte is echoed in the failure notification so the listener knows which timer
        // name could not be read.
        boolean success = readCharacteristic((byte) 68, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioTimerName() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsTimerName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the training alert of a connected device.
     */
    public void readCasioTrainingAlert() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_TRAINING_ALERT,
                (byte) 85
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioTrainingAlert() success=" + success);
        if (!success)
            notifyOnReadWfsTrainingAlert(6, null);
    }
}
