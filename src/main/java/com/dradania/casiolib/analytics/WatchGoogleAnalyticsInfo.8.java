package com.dradania.casiolib.analytics;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Analytics に送信する Watch データのベースクラス
 */
public abstract class WatchGoogleAnalyticsInfo {
    protected final byte[] mData;

    /**
     * Counts start at -1, meaning no entry was seen for that day. Otherwise they hold sums of
     * 4-bit counts.
     */
    public static class HeavyLoadOperationInfo {
        public int mLightCount = -1;
        public int mBuzzerCount = -1;
        public int mTideCalcCount = -1;
    }

    /**
     * Max values stay -1 until a sample is seen. The error flags are OR'ed over every slot of a
     * day.
     */
    public static class AutoHandSetSecondFormatInfo {
        public int mSecondHandPositionAutoDetectionMaxValue = -1;
        public boolean mSecondHandPositionAutoDetectionPolarityError = false;
        public boolean mSecondHandPositionAutoDetectionGearError = false;
        public int mMinuteHandPositionAutoDetectionMaxValue = -1;
        public boolean mMinuteHandPositionAutoDetectionGearError = false;
        public boolean mPulseControllerError = false;
    }

    /**
     * Ver11 fills only mCalendar and mRadioSignalCount; mGpsTimePlaceCount stays at its default 0.
     */
    public static class GetTimeLogInfo {
        public Calendar mCalendar;
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;
    }

    public static class AutoHandSetInfo {
        public int mAutoHandSetHands;
        public Calendar mCalendar;
    }

    public static class WatchGoogleAnalyticsInfoVer11 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * The A block is DATA_A_COUNT records of DATA_A_ONE_LENGTH bytes, 24 × 16 = 384 bytes,
         * which is why the B fields start at offset 384. The A index constants 0..15 are offsets
         * within one such record.
         */
        private static final int DATA_A_ONE_LENGTH = 16;
        /**
         * The B block is 7 records of 2 bytes, offsets 384..397, so the C fields start at 398.
         */
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DATA_A_COUNT = 24;
        private static final int DATA_B_COUNT = 7;

        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;
        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;
        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;
        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;
        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;
        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;
        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;
        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;
        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;
        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;
        private static final int BLE_SLEEP_TIME_LOG_INDEX = 5;
        private static final int BLE_SLEEP_TIME_LOG_LENGTH = 1;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 6;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 7;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 8;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
        private static final int RECOVER_SYSTEM_LOG_INDEX = 9;
        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;
        private static final int BLE_SYSTEM_LOG_INDEX = 10;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;
        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 11;
        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;
        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;
        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;
        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 13;
        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 14;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;
        private static final int TWO_HOURS_RESERVED_INDEX = 15;
        private static final int TWO_HOURS_RESERVED_LENGTH = 1;
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 384;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 385;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;
        private static final int CROWN_ROTATION_COUNT_INDEX = 398;
        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;
        private static final int LATEST_BATTERY_LOG_INDEX = 400;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 401;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;
        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 402;
        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 403;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 404;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 422;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 440;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;
        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 458;
        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;
        private static final int SLEEP_TIME_LOG_INDEX = 460;
        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        public WatchGoogleAnalyticsInfoVer11(long importTime, byte[] data) {
            super(importTime, data);
        }

        @Override
        public boolean hasWatchStatusData() {
            // This version always reports watch status data.
            return true;
        }

        @Override
        public boolean isEnableDataSize() {
            // 462 is the end of the last field, SLEEP_TIME_LOG at offset 460 plus its 2 bytes. Any
            // change to the C layout must keep this in step.
            return mData.length == 462;
        }

        @Override
        public void getJSONData(JSONObject jo) throws JSONException {
            // A
            jo.accumulate("[A-1] second_hand_movement_pulse_rate",
                    toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-2] minute_hand_movement_pulse_rate",
                    toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-3] second_hand_correction_pulse_rate",
                    toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-4] minute_hand_correction_pulse_rate",
                    toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-5] frequent_pulse_controller_level_log",
                    toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-6] ble_sleep_time_log",
                    toHexStringForJSON(BLE_SLEEP_TIME_LOG_INDEX, BLE_SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-7] every_two_hours_battery_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-8] every_two_hours_temperature_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-9] every_two_hours_power_generation_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-12] radio_wave_system_log",
                    toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-13] second_hand_position_auto_detection_log",
                    toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-14] minute_hand_position_auto_detection_log",
                    toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            // B
            jo.accumulate("[B-4] ble_autotime_trial_log",
                    toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            jo.accumulate("[B-3] radio_wave_auto_time_adjustment_log",
                    toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            // C
            jo.accumulate("[C-1] crown_rotation_count",
                    toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX, CROWN_ROTATION_COUNT_LENGTH));
            jo.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            jo.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            jo.accumulate("[C-4] latest_power_generation_log",
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
            jo.accumulate("[C-5] every_eight_hours_battery_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            jo.accumulate("[C-6] every_eight_hours_temperature_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            jo.accumulate("[C-7] every_eight_hours_power_generation_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            jo.accumulate("[C-8] first_sleep_time_log",
                    toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
            jo.accumulate("[C-9] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // The two-hour battery and temperature series are picked out of the A records. The
            // eight-hour series are read as 18 contiguous bytes each.
            byte[] twoHoursBatteryLog = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursBatteryLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] twoHoursTemperatureLog = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursTemperatureLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, twoHoursBatteryLog, everyEightHoursBatteryLog, twoHoursTemperatureLog, everyEightHoursTemperatureLog);
        }

        // region BLE Log

        @Override
        public int getAutoTimeCountOtherBLE() {
            // other BLE は常に 0 を返す
            return 0;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            byte[] data = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getGetTimeLogHistory(data);
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] radioWaveSystemLogData) {
            List<GetTimeLogInfo> ret = new ArrayList<>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemLogData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // There is no lastImportTime cutoff here, unlike the other parsers, so one entry is
            // returned per byte of data.
            for (int i = 0; i < radioWaveSystemLogData.length; i++) {
                GetTimeLogInfo info = new GetTimeLogInfo();
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                calendar.setTimeInMillis(timestamp);
                info.mCalendar = calendar;
                // Only the low two bits count, so each value is 0..3.
                info.mRadioSignalCount = radioWaveSystemLogData[i] & 0x03;
                ret.add(info);
                timestamp -= twoHourInMillis;
            }
            return ret;
        }

        @Override
        public int[] getSleepTime(long lastImportTime) {
            byte[] data = getTargetData(BLE_SLEEP_TIME_LOG_INDEX, BLE_SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getSleepTime(data, lastImportTime);
        }

        private int[] getSleepTime(byte[] sleepTimeData, long lastImportTime) {
            // Element n holds the summed sleep time of the n-th day back. -1 means no entry
            // reached that day.
            int[] ret = new int[1];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            for (int i = 0; i < sleepTimeData.length; i++, timestamp -= twoHourInMillis) {
                // Entries run newest first, each 2 hours older than the one before. Once a slot
                // starts before lastImportTime all later ones do too, so the loop stops. If the
                // rounded import time is already earlier, the result is just [-1].
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }
                // The low nibble counts tens, so 0x06 gives 60 and the maximum is 150. The high
                // nibble is ignored.
                int sleepTime = (sleepTimeData[i] & 0x0f) * 10;
                // Groups the 2-hour entries into days counted back from the import day, by UTC
                // hour. Entries with i below baseIndex land in index 0, and each following run of
                // 12 goes to the next index. With baseIndex 5, i = 0..4 give 0, i = 5..16 give 1
                // and i = 17..23 give 2. With baseIndex 0 nothing lands in index 0, so ret[0]
                // stays -1.
                int index = (i + 12 - baseIndex) / 12;
                if (ret.length < index + 1) {
                    // index rises by at most one per step, so growing by one never leaves a gap.
                    // The new int slot starts at 0 rather than -1, and adding to 0 gives the same
                    // result as assigning.
                    ret = Arrays.copyOf(ret, index + 1);
                }
                if (ret[index] < 0) {
                    ret[index] = sleepTime;
                } else {
                    ret[index] += sleepTime;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret));
            return ret;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // This always returns an immutable empty list for this version.
            return Collections.emptyList();
        }

        @Override
        public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long lastImportTime) {
            byte[] secondHandPositionAutoDetection = getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] minuteHandPositionAutoDetection = getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] secondHandCorrectionPulseRate = getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] minuteHandCorrectionPulseRate = getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] frequentPulseControllerLevel = getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getAutoHandSetSecondFormatLog(secondHandPositionAutoDetection, minuteHandPositionAutoDetection, secondHandCorrectionPulseRate, minuteHandCorrectionPulseRate, frequentPulseControllerLevel, lastImportTime);
        }

        @Override
        public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long lastImportTime) {
            byte[] heavyLoadOpeData = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            // The tide calculation counts are read from the TWO_HOURS_RESERVED slot, offset 15 of
            // each A record.
            byte[] tideSystemData = getTargetData(TWO_HOURS_RESERVED_INDEX, TWO_HOURS_RESERVED_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getHeavyLoadOperationLog(heavyLoadOpeData, tideSystemData, lastImportTime);
        }

        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long lastImportTime) {
            // The result always has at least one element; element n is the n-th day back.
            HeavyLoadOperationInfo[] ret = {new HeavyLoadOperationInfo()};
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // The loop runs to the longer of the two arrays. Each array is checked against i on
            // its own, so a shorter one simply stops contributing.
            for (int i = 0, length = Math.max(heavyLoadOpeData.length, tideSystemData.length); i < length; i++, timestamp -= twoHourInMillis) {
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }
                int index = (i + 12 - baseIndex) / 12;
                if (ret.length < index + 1) {
                    ret = Arrays.copyOf(ret, index + 1);
                    // Arrays.copyOf fills new object slots with null, so the new day needs its own
                    // instance before the field access below. index grows by at most one per step,
                    // so no earlier slot is left null.
                    ret[index] = new HeavyLoadOperationInfo();
                }

                if (i < heavyLoadOpeData.length) {
                    byte data = heavyLoadOpeData[i];
                    // The low nibble is the light count and the high nibble the buzzer count; 0x23
                    // gives light 3 and buzzer 2.
                    int lightCount = data & 0x0f;
                    // The byte is sign-extended when shifted, so the mask is what keeps the result
                    // in 0..15.
                    int buzzerCount = (data >> 4) & 0x0f;
                    // -1 marks a day with no entry yet. The first value replaces it, and later
                    // ones are added.
                    if (ret[index].mLightCount < 0) {
                        ret[index].mLightCount = lightCount;
                    } else {
                        ret[index].mLightCount += lightCount;
                    }
                    if (ret[index].mBuzzerCount < 0) {
                        ret[index].mBuzzerCount = buzzerCount;
                    } else {
                        ret[index].mBuzzerCount += buzzerCount;
                    }
                }
                if (i < tideSystemData.length) {
                    byte data = tideSystemData[i];
                    int tideSystemCount = data & 0x0f;
                    if (ret[index].mTideCalcCount < 0) {
                        ret[index].mTideCalcCount = tideSystemCount;
                    } else {
                        ret[index].mTideCalcCount += tideSystemCount;
                    }
                }
            }
            return ret;
        }

        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
                                                                            byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData,
                                                                            byte[] frequentPulseControllerLevelLogData, long lastImportTime) {
            // The result always has at least one element; element n is the n-th day back.
            AutoHandSetSecondFormatInfo[] ret = {new AutoHandSetSecondFormatInfo()};
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // The loop runs to the longest of the five arrays. Each check below tests i only
            // against the arrays it reads.
            int length = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length, minuteHandPositionAutoDetectionLogData.length),
                    secondHandCorrectionPulseRateData.length), minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            for (int i = 0; i < length; i++, timestamp -= twoHourInMillis) {
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }

                int index = (i + 12 - baseIndex) / 12;
                if (ret.length < index + 1) {
                    ret = Arrays.copyOf(ret, index + 1);
                    ret[index] = new AutoHandSetSecondFormatInfo();
                }

                if (i < secondHandPositionAutoDetectionLogData.length) {
                    byte data = secondHandPositionAutoDetectionLogData[i];
                    // Bits 0..3 hold the max value, bit 4 the polarity error and bit 5 the gear
                    // error. Per day the largest max value is kept and the error flags are OR'ed,
                    // so one flagged slot marks the whole day.
                    int maxValue = data & 0x0f;
                    boolean mPolarityError = (data & 0b00010000) != 0;
                    boolean mGearError = (data & 0b00100000) != 0;
                    // The field starts at -1, so the first sample always replaces it, even a 0.
                    if (ret[index].mSecondHandPositionAutoDetectionMaxValue < maxValue) {
                        ret[index].mSecondHandPositionAutoDetectionMaxValue = maxValue;
                    }
                    ret[index].mSecondHandPositionAutoDetectionPolarityError |= mPolarityError;
                    ret[index].mSecondHandPositionAutoDetectionGearError |= mGearError;
                }

                if (i < minuteHandPositionAutoDetectionLogData.length) {
                    byte data = minuteHandPositionAutoDetectionLogData[i];
                    int maxValue = data & 0x0f;
                    // Only the gear bit is read for the minute hand; bit 4 is not used here.
                    boolean mGearError = (data & 0b00100000) != 0;
                    if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < maxValue) {
                        ret[index].mMinuteHandPositionAutoDetectionMaxValue = maxValue;
                    }
                    ret[index].mMinuteHandPositionAutoDetectionGearError |= mGearError;
                }

                // A second hand pulse controller error needs three things at once. The controller
                // level in the low nibble must be 0x0b, the max value 0, and the correction pulse
                // rate 90..100 inclusive, read as unsigned 0..255. All three arrays must reach i.
                if (i < secondHandPositionAutoDetectionLogData.length &&
                        i < secondHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    int controllerLevelSecondHand = frequentPulseControllerLevelLogData[i] & 0x0f;
                    int maxValueSecondHand = secondHandPositionAutoDetectionLogData[i] & 0x0f;
                    int pulseRateSecondHand = secondHandCorrectionPulseRateData[i] & 0xff;
                    boolean error = false;
                    error |= controllerLevelSecondHand == 0x0b &&
                            maxValueSecondHand == 0x00 &&
                            (90 <= pulseRateSecondHand && pulseRateSecondHand <= 100);
                    ret[index].mPulseControllerError |= error;
                }
                if (i < minuteHandPositionAutoDetectionLogData.length &&
                        i < minuteHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    // The minute hand uses the high nibble of the same controller-level byte. The
                    // mask undoes the sign extension after the shift.
                    int controllerLevelMinuteHand = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0f;
                    int maxValueMinuteHand = minuteHandPositionAutoDetectionLogData[i] & 0x0f;
                    int pulseRateMinuteHand = minuteHandCorrectionPulseRateData[i] & 0xff;
                    boolean error = false;
                    error |= controllerLevelMinuteHand == 0x0b &&
                            maxValueMinuteHand == 0x00 &&
                            (90 <= pulseRateMinuteHand && pulseRateMinuteHand <= 100);
                    ret[index].mPulseControllerError |= error;
                }
            }
            return ret;
        }
        // endregion


        // region Power Generation

        /**
         * ver11 ログデータの発電電力の値を変換する関数
         *
         * @param watchData ver11 ログデータの発電電力
         * @return 変換後の発電電力、範囲外の場合は -1
         */
        private int convertChargePowerFromWatchData(byte watchData) {
            // Masking with 0xFF reads the byte as unsigned 0..255, so bytes above 0x7F fall
            // through to -1 instead of matching the first branch as negatives.
            int value = watchData & 0xFF;
            // There are three ranges. 0x00..0x09 map to 0..9, 0x0A..0x13 to 10..100 in steps of
            // 10, and 0x14..0x1C to 200..1000 in steps of 100. For example, 0x13 gives 100, 0x14
            // gives 200 and 0x1C gives 1000.
            if (value <= 0x09) {
                return value;
            } else if (value <= 0x13) {
                return (value - 0x09) * 10;
            } else if (value <= 0x1C) {
                return (value - 0x12) * 100;
            }
            // Anything above 0x1C is out of range, and callers get this -1 unchanged in their
            // converted arrays.
            return -1;
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            byte[] autoAdjustmentLogs = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] twoHoursLogs = new int[autoAdjustmentLogs.length];
            // Bytes outside the known ranges become -1 and are passed on as they are.
            for (int i = 0; i < autoAdjustmentLogs.length; i++) {
                twoHoursLogs[i] = convertChargePowerFromWatchData(autoAdjustmentLogs[i]);
            }

            byte[] everyEightHoursLogs = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursLogsDecimal = new int[everyEightHoursLogs.length];
            for (int i = 0; i < everyEightHoursLogs.length; i++) {
                everyEightHoursLogsDecimal[i] = convertChargePowerFromWatchData(everyEightHoursLogs[i]);
            }
            return getChargePowerOneWeekLog(twoHoursLogs, everyEightHoursLogsDecimal);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long lastImportTime) {
            byte[] everyEightHoursLogs = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursLogsDecimal = new int[everyEightHoursLogs.length];
            // Bytes outside the known ranges become -1 and are passed on as they are.
            for (int i = 0; i < everyEightHoursLogs.length; i++) {
                everyEightHoursLogsDecimal[i] = convertChargePowerFromWatchData(everyEightHoursLogs[i]);
            }
            return getChargePowerTotalOneWeekLog(everyEightHoursLogsDecimal, lastImportTime);
        }
        // endregion
    }
}
