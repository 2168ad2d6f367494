package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Each method sends one characteristic with WRITE_TYPE_DEFAULT, which asks the peer for a write
 * response, plus a byte tag fixed per method. A false return from writeCharacteristic is reported
 * at once through the matching notify callback with status 6. When it returns true, nothing is
 * reported here.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * Sends alarm settings either whole or as two writes tagged 21 and 22. The split is used when
     * isUseSettingForALM2() holds and at least 20 bytes are given. In the split case, bytes past
     * index 19 are not sent.
     */
    public void writeCasioSettingForALM(byte[] value) {
        if (isUseSettingForALM2()) {
            if (value.length >= 20) {
                // Written in two parts: bytes 0-3, then bytes 4-19
                byte[] part1 = Arrays.copyOfRange(value, 0, 4);
                boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                                      part1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 21);
                Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + success);
                // Part 2 is skipped when part 1 fails, so the second half never goes out alone.
                if (!success) {
                    notifyOnWriteWfsSettingForALM(6);
                    return;
                }
                byte[] part2 = Arrays.copyOfRange(value, 4, 20);
                success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                              part2, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 22);
                Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnWriteWfsSettingForALM(6);
                }
                return;
            }
        }
        // Reached when the split mode is off or the value is shorter than 20 bytes; the whole
        // array then goes out in one write tagged 21.
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 21);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForALM(6);
        }
    }

    public void writeCasioSettingForBLE(byte[] value) {
        // Works on a copy, so whatever setEnableAutoReconnectTime changes affects only what is
        // sent, not the caller's array.
        byte[] setting = Arrays.copyOf(value, value.length);
        setEnableAutoReconnectTime(setting);

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            // All three BLE writes pass false as the second callback argument on failure.
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBLEForDisconnect(byte[] value) {
        byte[] setting = Arrays.copyOf(value, value.length);
        // The value must hold at least 10 bytes. Byte 9 is forced to 0 on a copy, leaving the
        // caller's array unchanged. All three BLE writes share tag 17 and report failure the same
        // way.
        setting[9] = 0;

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBLEForReconnect(byte[] value) {
        byte[] setting = Arrays.copyOf(value, value.length);
        // This is the counterpart of the disconnect write: the same copy, with byte 9 set to 3
        // instead of 0.
        setting[9] = 3;

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForBLEForReconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBasic(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 19);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(6);
        }
    }

    public void writeCasioSettingForCountDownAlarm(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 51);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForCountDownAlarm() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForCountDownAlarm(6);
        }
    }

    public void writeCasioSettingForCustomAlert(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 63);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForCustomAlert() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForCustomAlert(6);
        }
    }

    public void writeCasioSettingForExercise(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_EXERCISE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 45);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForExercise() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForExercise(6);
        }
    }

    public void writeCasioSettingForFish(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_FISH,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 75);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForFish() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForFish(6);
        }
    }

    public void writeCasioSettingForHeartRateMonitor(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 65);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForHeartRateMonitor() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHeartRateMonitor(6);
        }
    }

    public void writeCasioSettingForHeartRateZone(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -126);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForPaceGuide() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForPaceGuide(6);
        }
    }

    public void writeCasioSettingForMTRunModeFace(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -127);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForMTRunModeFace() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForMTRunModeFace(6);
        }
    }

    public void writeCasioSettingForMTSetting(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MT_SETTING,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -125);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForMTSetting() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForMTSetting(6);
        }
    }

    /**
     * Needs at least 17 bytes. Null or shorter input is logged and reported as a failure without
     * any write. Unit 1 is sent only after writeCharacteristic returned true for unit 0, so a
     * rejected first unit never leaves the second one sent alone.
     */
    public void writeCasioSettingForMarkingNaviPoint(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 16) {
            // Unit 0 is always the first 16 bytes behind the prefix 0, 17 bytes in all.
            byte[] data = new byte[17];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 16);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                                  (byte) 70);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(6);
                return;
            }
            // Unit 1 takes everything from byte 16 on, plus its prefix. A 32-byte value gives 17
            // bytes here; a 17-byte value gives only 2.
            data = new byte[value.length - 15];
            data[0] = 1;
            System.arraycopy(value, 16, data, 1,
                             value.length - 16);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                          (byte) 70);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(6);
            }
            return;
        }
        // Reached for null or for values of 16 bytes or fewer.
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForMarkingNaviPoint(6);
    }

    public void writeCasioSettingForModeCustomize(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 56);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForModeCustomize(6);
        }
    }

    /**
     * Same two-unit scheme as the navi-point write, but split after 17 bytes, so at least 18 are
     * needed. Unit 1 is skipped if unit 0 fails.
     */
    public void writeCasioSettingForModeCustomize2(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 17) {
            byte[] data = new byte[18];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 17);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                                  (byte) 74);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForModeCustomize2(6);
                return;
            }
            // A 34-byte value gives 18 bytes to each unit; an 18-byte value leaves unit 1 with 2.
            data = new byte[value.length - 16];
            data[0] = 1;
            System.arraycopy(value, 17, data, 1,
                             value.length - 17);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                          (byte) 74);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForModeCustomize2(6);
            }
            return;
        }
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForModeCustomize2(6);
    }

    public void writeCasioSettingForModeCustomize3(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 89);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize3() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForModeCustomize3(6);
        }
    }

    public void writeCasioSettingForNotificationMethod(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 66);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForNotificationMethod() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForNotificationMethod(6);
        }
    }

    public void writeCasioSettingForPaceGuide(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_PACE_GUIDE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -128);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForPaceGuide() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForPaceGuide(6);
        }
    }

    public void writeCasioSettingForProgramTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 42);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForProgramTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForProgramTMR(6);
        }
    }

    public void writeCasioSettingForReminder(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_REMINDER,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 49);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForReminder() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForReminder(6);
        }
    }

    public void writeCasioSettingForRunMeasurement(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 64);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForRunMeasurement() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForRunMeasurement(6);
        }
    }

    public void writeCasioSettingForRunModeFace(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 62);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForRunModeFace() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForRunModeFace(6);
        }
    }

    public void writeCasioSettingForSTW(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 28);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTW(6);
        }
    }

    public void writeCasioSettingForSTWConnectionParameter(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                              (byte) 43);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWConnectionParameter() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTWConnectionParameter(6);
        }
    }

    public void writeCasioSettingForSTWTargetLastTime(byte[] value) {
        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME,
                                    value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                    (byte) 52);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetLastTime() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTWTargetLastTime(6);
        }
    }

    /**
     * Same two-unit split as the navi-point write: unit 0 carries bytes 0-15 and unit 1 the rest,
     * both sent with tag 41.
     */
    public void writeCasioSettingForSTWTargetTime(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 16) {
            byte[] data = new byte[17];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 16);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 41);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
                return;
            }
            // With 20 input bytes, unit 1 is 5 bytes: the prefix 1 plus bytes 16-19.
            data = new byte[value.length - 15];
            data[0] = 1;
            System.arraycopy(value, 16, data, 1,
                             value.length - 16);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 41);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
            }
            return;
        }
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForSTWTargetTime(6);
    }

    /**
     * Builds and writes one schedule-timer entry. The two times are handled independently, so
     * either can be absent while the other is set.
     */
    public void writeCasioSettingForScheduleTimer(byte timerNo,
                                                  int time1_calendarField, long time1_timeMillis,
                                                  long time2_timeMillis) {
        // The frame is always 12 bytes: the timer number, the calendar field, then two 5-byte
        // times starting at offsets 2 and 7.
        byte[] data = new byte[12];
        data[0] = timerNo;
        // Only the low 8 bits of the int survive the cast, so the field value has to fit in one
        // byte.
        data[1] =
                (byte) time1_calendarField;
        // Each time is 5 BCD bytes (yy MM dd HH mm) in UTC; all 0xFF means no time
        if (time1_timeMillis <= 0) {
            // Any value at or below zero counts as no time, including the epoch itself. The fill
            // end index is exclusive, so 2..7 covers bytes 2 through 6.
            Arrays.fill(data, 2,
                        7, (byte) 0xFF);
        } else {
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time1_timeMillis);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so January (0) is sent as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Two BCD digits hold only 0-99, so the century is dropped: 2025 becomes 25, sent as
            // 0x25.
            data[2] =
                    BleUtil.toBCDFromInt(year % 100);
            data[3] =
                    BleUtil.toBCDFromInt(month);
            data[4] =
                    BleUtil.toBCDFromInt(day);
            // For 14:05 this gives hour 0x14 and minute 0x05.
            data[5] =
                    BleUtil.toBCDFromInt(hour);
            data[6] =
                    BleUtil.toBCDFromInt(minute);
        }
        // The second time follows the same rule as the first, filling bytes 7 through 11 when
        // absent.
        if (time2_timeMillis <= 0) {
            Arrays.fill(data, 7,
                        12, (byte) 0xFF);
        } else {
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time2_timeMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            data[7] =
                    BleUtil.toBCDFromInt(year % 100);
            data[8] =
                    BleUtil.toBCDFromInt(month);
            data[9] =
                    BleUtil.toBCDFromInt(day);
            data[10] =
                    BleUtil.toBCDFromInt(hour);
            data[11] =
                    BleUtil.toBCDFromInt(minute);
        }
        // This goes out as a single write, and its length never varies.
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER,
                                              data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                              (byte) 60);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForScheduleTimer() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForScheduleTimer(6);
        }
    }

    public void writeCasioSettingForSensor(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_SENSOR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 47);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSensor() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSensor(6);
        }
    }

    public void writeCasioSettingForTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 24);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(6);
        }
    }

    public void writeCasioSettingForTargetValue(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TARGET_VALUE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 67);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForTargetValue() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTargetValue(6);
        }
    }

    public void writeCasioSettingForUserProfile(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_USER_PROFILE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 69);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForUserProfile() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForUserProfile(6);
        }
    }

    public void writeCasioSmartAlarm(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SMART_ALARM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 80);
        Log.d(Tag.BLUETOOTH, "writeCasioSmartAlarm() success=" + success);
        if (!success) {
            notifyOnWriteWfsSmartAlarm(6);
        }
    }
}
