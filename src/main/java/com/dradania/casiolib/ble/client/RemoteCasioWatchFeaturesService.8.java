package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Client side of the watch features service. It sends each write and descriptor-write completion
 * on to its own notify call, and issues reads. Each read method sends its own failure notification
 * when readCharacteristic refuses the request.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    //-----------------------------------------------------------------------
    // Members.
    //-----------------------------------------------------------------------


    private int mConvoyWriteType = -1;


    //-----------------------------------------------------------------------
    // Public methods: onCharacteristicWrite.
    //-----------------------------------------------------------------------


    @Override
    public boolean onCharacteristicWrite(GattUuid aServiceUuid, GattUuid aCharacteristicUuid, int aResult, byte[] aValue) {
        // The method returns true only for a characteristic of this service that it recognises.
        // Any other service or characteristic gives false, so the caller knows the callback was
        // not handled here. Arguments are compared with ==, so they must be the very GattUuid
        // constants, not equal copies.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // Only some branches forward aValue: city name, all features, multiple all
                // features, tide data and correct sensor. The rest report just the result.
                // Destination of key commander and setting for BLE also pass true as a second
                // argument.
                notifyOnWriteWfsDestinationOfKeyCommander(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnWriteWfsDstWatchState(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CITY_NAME) {
                notifyOnWriteWfsCityName(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnWriteWfsVersionInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                notifyOnWriteWfsAllFeatures(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsMultipleReadRequestForAllFeatures(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                notifyOnWriteWfsMultipleAllFeatures(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnWriteWfsLocationAndRadioInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LEAP_SECOND_INFORMATION) {
                notifyOnWriteWfsLeapSecondInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnWriteWfsSettingForSTWTargetTime(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnWriteWfsSettingForProgramTMR(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnWriteWfsSettingForSTWConnectionParameter(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnWriteWfsSettingForExercise(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TIDE_DATA) {
                notifyOnWriteWfsTideData(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnWriteWfsSettingForSensor(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_REMINDER_NAME) {
                notifyOnWriteWfsReminderName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnWriteWfsSettingForReminder(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnWriteWfsCountDownAlarmName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnWriteWfsSettingForCountDownAlarm(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnWriteWfsSettingForSTWTargetLastTime(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnWriteWfsLocationIndicator(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnWriteWfsCorrectSensor(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MISSION_LOG) {
                notifyOnWriteWfsMissionLog(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnWriteWfsSettingForModeCustomize(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                notifyOnWriteWfsCurrentTimeManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER) {
                notifyOnWriteWfsConnectionParameterManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER) {
                notifyOnWriteWfsAdvertiseParameterManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER) {
                notifyOnWriteWfsSettingForScheduleTimer(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_NOTIFICATION_MANAGER) {
                notifyOnWriteWfsNotificationManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_NOTIFICATION) {
                notifyOnWriteWfsNotification(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE) {
                notifyOnWriteWfsSettingForRunModeFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT) {
                notifyOnWriteWfsSettingForCustomAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT) {
                notifyOnWriteWfsSettingForRunMeasurement(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR) {
                notifyOnWriteWfsSettingForHeartRateMonitor(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD) {
                notifyOnWriteWfsSettingForNotificationMethod(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TARGET_VALUE) {
                notifyOnWriteWfsSettingForTargetValue(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TIMER_NAME) {
                notifyOnWriteWfsTimerName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_USER_PROFILE) {
                notifyOnWriteWfsSettingForUserProfile(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE) {
                notifyOnWriteLocationServiceForRunMode(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONNECTION_CHECK) {
                notifyOnWriteWfsConnectionCheck(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2) {
                notifyOnWriteWfsSettingForModeCustomize2(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_FISH) {
                notifyOnWriteWfsSettingForFish(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SYNCHRONOUS_BUZZER) {
                notifyOnWriteWfsSynchronousBuzzer(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_REWRITE_STEP_COUNT_DATA) {
                notifyOnWriteWfsRewriteStepCountData(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_FACE) {
                notifyOnWriteWfsActivityFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_PHYSICAL_SETTINGS) {
                notifyOnWriteWfsPhysicalSettings(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SMART_ALARM) {
                notifyOnWriteWfsSmartAlarm(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_FACE) {
                notifyOnWriteWfsWatchFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WIDGET_LIST) {
                notifyOnWriteWfsWidgetList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_LIST) {
                notifyOnWriteWfsActivityList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_ITEM) {
                notifyOnWriteWfsActivityItem(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TRAINING_ALERT) {
                notifyOnWriteWfsTrainingAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_FORM_ALERT) {
                notifyOnWriteWfsFormAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_SETTINGS) {
                notifyOnWriteWfsActivitySettings(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_WIDGET_LIST) {
                notifyOnWriteWfsActivityWidgetList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3) {
                notifyOnWriteWfsSettingForModeCustomize3(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_PACE_GUIDE) {
                notifyOnWriteWfsSettingForPaceGuide(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE) {
                notifyOnWriteWfsSettingForMTRunModeFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE) {
                notifyOnWriteWfsSettingForHeartRateZone(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MT_SETTING) {
                notifyOnWriteWfsSettingForMTSetting(aResult);
                return true;
            }
        }
        // This is reached both for other services and for an unlisted characteristic of this
        // service.
        return false;
    }


    //-----------------------------------------------------------------------
    // Public methods: onDescriptorWrite.
    //-----------------------------------------------------------------------


    @Override
    public boolean onDescriptorWrite(GattUuid aServiceUuid, GattUuid aCharacteristicUuid, GattUuid aDescriptorUuid, int aResult) {
        // Descriptor writes follow the same rule: true when handled, false for anything unmatched.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            // Here the key commander notification and the BLE setting notification pass true, as
            // their characteristic-write counterparts do.
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteDestinationOfKeyCommanderCcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForBLECcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForHandSetCcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                // This branch and the convoy branch below match on the characteristic alone. A
                // write to any of their descriptors lands here, not only a CCC write, while the
                // other branches require CCC.
                notifyOnWriteWfsDataRequestSPCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                // Restore the convoy write type that was saved before this descriptor write.
                if (mConvoyWriteType != -1) {
                    BluetoothGattService wfs = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (wfs != null) {
                        BluetoothGattCharacteristic convoy = wfs.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());
                        if (convoy != null) {
                            // The saved type is applied only when both the service and the convoy
                            // characteristic can still be found. Otherwise it is dropped below
                            // without being applied.
                            convoy.setWriteType(mConvoyWriteType);
                        }
                    }
                    // This is cleared in every case, so a saved type is restored at most once. A
                    // later convoy descriptor write leaves the write type alone unless a new type
                    // has been saved by then.
                    mConvoyWriteType = -1;
                }
                // Listeners are notified after the restore, so the characteristic already carries
                // the saved write type again when they run.
                notifyOnWriteWfsConvoyCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsAllFeaturesCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsMultipleAllFeaturesCcc(aResult);
                return true;
            }
        }
        return false;
    }


    //-----------------------------------------------------------------------
    // Public methods: read CASIO watch features service.
    //-----------------------------------------------------------------------


    public void readCasioActivityFace(byte aActivityFace) {
        // The byte array is the request parameter. The same face is echoed back on failure so the
        // listener can match the failure to its request.
        boolean success = readCharacteristic((byte) 78, new byte[] { aActivityFace });
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityFace() aActivityFace=" + aActivityFace
                + ", success=" + success);
        // On a refused request the listener gets result 6 straight away. On success nothing is
        // notified from here.
        if (!success) {
            notifyOnReadWfsActivityFace(6, new byte[] { aActivityFace });
        }
    }


    public void readCasioActivityItem(byte aActivityType, byte aSubClass, byte aSubClassKeyItem) {
        // Sub class 70 ignores aSubClassKeyItem and reads key items 0 and 1 in turn. Every other
        // sub class reads only the requested key item. The payload is {0, activity type, sub
        // class, key item}, and the leading 0 is logged as the unit.
        if (aSubClass == 70) {
            // For this sub class, read key items 0 and 1.
            boolean success = readCharacteristic((byte) 84,
                    new byte[] { 0, aActivityType, aSubClass, 0 });
            Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                    + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=0 success=" + success);
            if (!success) {
                // A failed item read passes null rather than echoing the request, so the listener
                // cannot tell from the notification which item failed.
                notifyOnReadWfsActivityItem(6, null);
            }

            // The second read is issued only if the first was accepted. A refusal at either step
            // gives exactly one failure notification and stops further reads.
            if (success) {
                success = readCharacteristic((byte) 84,
                        new byte[] { 0, aActivityType, aSubClass, 1 });
                Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                        + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=1 success=" + success);
                if (!success) {
                    notifyOnReadWfsActivityItem(6, null);
                    return; // stop loading.
                }
            }
        } else {
            // Same payload layout as above, with the caller's key item in the last byte.
            boolean success = readCharacteristic((byte) 84,
                    new byte[] { 0, aActivityType, aSubClass, aSubClassKeyItem });
            Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                    + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=" + CasioLibUtil.toHexString(aSubClassKeyItem) + " success=" + success);
            if (!success) {
                notifyOnReadWfsActivityItem(6, null);
            }
        }
    }


    public void readCasioActivityList() {
        // Reads without a parameter use the overload that takes the characteristic constant and
        // the byte code. A failure passes null data.
        boolean success = readCharacteristic(GattUuid.CASIO_ACTIVITY_LIST, (byte) 83);
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityList() success=" + success);
        if (!success) {
            notifyOnReadWfsActivityList(6, null);
        }
    }


    public void readCasioActivitySettings() {
        boolean success = readCharacteristic(GattUuid.CASIO_ACTIVITY_SETTINGS, (byte) 87);
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivitySettings() success=" + success);
        if (!success) {
            notifyOnReadWfsActivitySettings(6, null);
        }
    }


    public void readCasioActivityWidgetList(byte aActivityType) {
        // The activity type is sent as the parameter and echoed back on failure, as in
        // readCasioActivityFace.
        boolean success = readCharacteristic((byte) 88, new byte[] { aActivityType });
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityWidgetList() aActivityType=" + aActivityType
                + ", success=" + success);
        if (!success) {
            notifyOnReadWfsActivityWidgetList(6, new byte[] { aActivityType });
        }
    }


    public void readCasioAdvertiseParameterManager() {
        boolean success = readCharacteristic(GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, (byte) 59);
        Log.d(Log.Tag.BLUETOOTH, "readCasioAdvertiseParameterManager() success=" + success);
        if (!success) {
            notifyOnReadWfsAdvertiseParameterManager(6, null);
        }
    }


    public void readCasioAppInformation() {
        boolean success = readCharacteristic(GattUuid.CASIO_APP_INFORMATION, (byte) 34);
        Log.d(Log.Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
        if (!success) {
            // The app information failure passes false instead of data, so its listener has a
            // different shape from the byte-array reads.
            notifyOnReadWfsAppInformation(6, false);
        }
    }


    public void readCasioBLEFeatures() {
        boolean success = readCharacteristic(GattUuid.CASIO_BLE_FEATURES, (byte) 16);
        Log.d(Log.Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            // This failure passes an empty array rather than null, so this listener always
            // receives a non-null array on failure.
            notifyOnReadWfsBLEFeatures(6, new byte[0]);
        }
    }


    public void readCasioCityName(byte aUnit) {
        // The unit is the only parameter byte and is echoed back in the failure notification, so
        // each unit's failure can be told apart.
        boolean success = readCharacteristic((byte) 31, new byte[] { aUnit });
        Log.d(Log.Tag.BLUETOOTH, "readCasioCityName() unit=" + aUnit
                + ", success=" + success);
        if (!success) {
            notifyOnReadWfsCityName(6, new byte[] { aUnit });
        }
    }


    public void readCasioConnectionParameterManager() {
        boolean success = readCharacteristic(GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, (byte) 58);
        Log.d(Log.Tag.BLUETOOTH, "readCasioConnectionParameterManager() success=" + success);
        if (!success) {
            // As with the other manager reads, failure carries null data and only the result
            // identifies it.
            notifyOnReadWfsConnectionParameterManager(6, null);
        }
    }


    public void readCasioCorrectSensor() {
        boolean success = readCharacteristic(GattUuid.CASIO_CORRECT_SENSOR, (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "readCasioCorrectSensor() success=" + success);
        if (!success) {
            // The correct-sensor read follows the same pattern: a refused request gives result 6
            // with null data.
            notifyOnReadWfsCorrectSensor(6, null);
        }
    }

}
