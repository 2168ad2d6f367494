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
 * 時計のGoogle アナリティクス用コンフィグデータを解析するクラスです.<br>
 *
 */
public abstract class WatchGoogleAnalyticsInfo {
    /** アクセサが取得するデータ */
    protected final byte[] mData;

    /**
     * One 2-hour slot of the radio log; this class sets only mCalendar and mRadioSignalCount.
     */
    public static class GetTimeLogInfo {
        public Calendar mCalendar;
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;
    }

    /**
     * These are per-day totals, where -1 means no sample for that day.
     */
    public static class HeavyLoadOperationInfo {
        /** lightの動作回数. */
        public int mLightCount = -1;
        /** buzzerの動作回数. */
        public int mBuzzerCount = -1;
        /** 潮汐計算起動回数. */
        public int mTideCalcCount = -1;
    }

    public static class AutoHandSetInfo {
        public Calendar mCalendar;
        public int mAutoHandSetHands;
    }

    /**
     * This is a per-day result: the maxima start at -1 (no sample), and the flags are OR-ed over
     * every slot of the day.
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
     * Reads a 216-byte data block at fixed offsets.
     */
    public static class WatchGoogleAnalyticsInfoVer20 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * Block [A] holds 24 records of 6 bytes, 144 bytes from offset 0. The indexes below 144
         * are byte offsets within one record.
         */
        private static final int DATA_A_COUNT = 24;
        private static final int DATA_A_ONE_LENGTH = 6;

        /**
         * Block [B] holds 7 records of 2 bytes at offsets 144-157, and block [C] follows at 158.
         */
        private static final int DATA_B_COUNT = 7;
        private static final int DATA_B_ONE_LENGTH = 2;

        // [A] 2時間毎データ 144バイト
        // [A-5][A-6][A-7][A-8]は同配置
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 3;
        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 4;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;
        private static final int TIDE_SYSTEM_LOG_INDEX = 5;
        private static final int TIDE_SYSTEM_LOG_LENGTH = 1;

        // [B] BLEオートタイム修正
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 145;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        // [C] その他
        private static final int LATEST_BATTERY_LOG_INDEX = 158;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 160;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 178;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 196;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;
        private static final int SLEEP_TIME_LOG_INDEX = 214;
        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * コンストラクタ.<br>
         *
         * @param importTime GoogleAnalayticsのデータが取得された時間
         * @param data MultiConfigのGoogleAnalyticsのデータ内容
         */
        public WatchGoogleAnalyticsInfoVer20(long importTime, byte[] data) {
            super(importTime, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 216 is the end of the last [C] field (214 + 2); any other length reports false.
            return mData.length == 216;
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            byte[] batteryLog = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] batteryPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                    EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] temperatureLog = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] temperaturePeakOnWeekLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);

            return getBatteryPeakOnWeekLog(deviceType, batteryLog, batteryPeakOnWeekLog, temperatureLog,
                    temperaturePeakOnWeekLog);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            byte[] powerGenerationLog = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] chargePowerOneWeekLog = new int[powerGenerationLog.length];
            for (int i = 0; i < powerGenerationLog.length; i++) {
                // Codes above 0x1C come out as -1 and pass into the result unchanged.
                chargePowerOneWeekLog[i] = convertChargePowerFromWatchData(powerGenerationLog[i]);
            }

            byte[] powerGenerationPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] chargePowerPeakOnWeekLog = new int[powerGenerationPeakOnWeekLog.length];
            for (int i = 0; i < powerGenerationPeakOnWeekLog.length; i++) {
                chargePowerPeakOnWeekLog[i] = convertChargePowerFromWatchData(powerGenerationPeakOnWeekLog[i]);
            }
            return getChargePowerOneWeekLog(chargePowerOneWeekLog, chargePowerPeakOnWeekLog);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long nearTime) {
            byte[] powerGenerationPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] chargePowerPeakOnWeekLog = new int[powerGenerationPeakOnWeekLog.length];
            for (int i = 0; i < powerGenerationPeakOnWeekLog.length; i++) {
                chargePowerPeakOnWeekLog[i] = convertChargePowerFromWatchData(powerGenerationPeakOnWeekLog[i]);
            }
            return getChargePowerTotalOneWeekLog(chargePowerPeakOnWeekLog, nearTime);
        }

        /**
         * 腕時計から読み込んだ充電器と静電気の「充電量」値を、int型の実際の意味のある状態に変換.<br>
         *
         * @param data 変換する生データ
         * @return 変換した値
         */
        private int convertChargePowerFromWatchData(byte data) {

            // The mask reads the byte as 0-255, so bytes from 0x80 up, negative as Java bytes,
            // fall through to -1.
            int power = data & 0xFF;

            // Codes 0x00-0x09 map to 0-9, 0x0A-0x13 map to 10-100 in steps of 10, and 0x14-0x1C
            // map to 200-1000 in steps of 100. For example, 0x0C gives 30 and 0x16 gives 400.
            if (power <= 0x09) {
                return power;
            } else if (power <= 0x13) {
                return (power - 0x09) * 10;
            } else if (power <= 0x1C) {
                return (power - 0x12) * 100;
            }
            return -1;
        }

        @Override
        public WatchGoogleAnalyticsInfo.HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long nearTime) {
            byte[] heavyLoadOperationInfoOneWeekLog = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX,
                    HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            // An empty tide array is passed, so mTideCalcCount stays -1 in every entry.
            return getHeavyLoadOperationLog(heavyLoadOperationInfoOneWeekLog, new byte[0], nearTime);
        }

        /**
         * lightとbuzzerの動作・潮汐計算起動回数を取得...
         * @param heavyLoadOpeData lightとbuzzerの動作ログ
         * @param tideSystemData 潮汐計算ログ
         * @param nearTime これより古いログは対象外
         * @return 日毎の集計結果
         */
        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData,
                long nearTime) {

            HeavyLoadOperationInfo[] logInfoList = { new HeavyLoadOperationInfo() };

            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            // The import time is floored to a multiple of 2 hours of epoch millis, so 13:45
            // becomes 12:00; each step back is one 2-hour slot.
            long calendarTime = getImportTime() / toMillis * toMillis;

            // データロギングされたのが何時か (Todayの偶数時のログからスタート)
            int todayEvenHour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // todayEvenHour holds HOUR_OF_DAY / 2, a slot number from 0 to 11, not an hour; 13:xx
            // gives 6.
            int index = 0;
            int length = Math.max(heavyLoadOpeData.length, tideSystemData.length);
            // 取得した最新のGoogleAnalyticsのimportTimeから、対象のnearTimeよりも古いログは不要
            for (; index < length && calendarTime >= nearTime; calendarTime -= toMillis, index++) {

                // 2時間毎のログを日単位にまとめる (0:今日、1:1日前、...)
                int dayShiftCount = (index + (12 - todayEvenHour)) / 12;
                // dayShiftCount rises by at most one per step, so growing the array by one entry
                // and filling it at once never leaves a null entry.
                if (logInfoList.length < dayShiftCount + 1) {
                    logInfoList = Arrays.copyOf(logInfoList, dayShiftCount + 1);
                    logInfoList[dayShiftCount] = new WatchGoogleAnalyticsInfo.HeavyLoadOperationInfo();
                }

                if (index < heavyLoadOpeData.length) {
                    // 連結されて上位4ビットがbuzzerの動作回数、下位4ビットがlightの動作回数
                    int lightCount = heavyLoadOpeData[index] & 0x0F;
                    // The byte is sign-extended by >> 4, and the 0x0F mask keeps only the upper
                    // nibble; 0xA3 gives light 3 and buzzer 10.
                    int buzzerCount = (heavyLoadOpeData[index] >> 4) & 0x0F;
                    // -1 marks a day with no sample yet, so the first sample replaces it and later
                    // ones add to it. A day with only zero counts reads 0, while a day the loop
                    // never reaches reads -1.
                    if (logInfoList[dayShiftCount].mLightCount < 0) {
                        logInfoList[dayShiftCount].mLightCount = lightCount;
                    } else {
                        logInfoList[dayShiftCount].mLightCount += lightCount;
                    }
                    if (logInfoList[dayShiftCount].mBuzzerCount < 0) {
                        logInfoList[dayShiftCount].mBuzzerCount = buzzerCount;
                    } else {
                        logInfoList[dayShiftCount].mBuzzerCount += buzzerCount;
                    }
                }
                if (index < tideSystemData.length) {
                    // 潮汐計算起動回数
                    int tideCalcCount = tideSystemData[index] & 0x0F;
                    if (logInfoList[dayShiftCount].mTideCalcCount < 0) {
                        logInfoList[dayShiftCount].mTideCalcCount = tideCalcCount;
                    } else {
                        logInfoList[dayShiftCount].mTideCalcCount += tideCalcCount;
                    }
                }
            }

            return logInfoList;
        }

        /**
         * 針位置自動検出・パルスコントローラーのログを日毎に集計する.<br>
         *
         * @param secondHandPositionAutoDetectionLogData 秒針の位置自動検出ログ
         * @param minuteHandPositionAutoDetectionLogData 分針の位置自動検出ログ
         * @param secondHandCorrectionPulseRateData 秒針の補正パルス率
         * @param minuteHandCorrectionPulseRateData 分針の補正パルス率
         * @param frequentPulseControllerLevelLogData パルスコントローラーのレベルログ
         * @param nearTime これより古いログは対象外
         * @return 日毎の集計結果
         */
        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(
                byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
                byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData,
                byte[] frequentPulseControllerLevelLogData, long nearTime) {

            // This uses the same day grouping as getHeavyLoadOperationLog. The loop runs to the
            // longest of the five arrays, and each array is read only where it reaches.
            AutoHandSetSecondFormatInfo[] logInfoList = { new AutoHandSetSecondFormatInfo() };

            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData="
                    + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData="
                    + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData="
                    + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData="
                    + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData="
                    + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            long calendarTime = getImportTime() / toMillis * toMillis;

            int todayEvenHour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            int length = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length,
                    minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length),
                    minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            int index = 0;
            for (; index < length && calendarTime >= nearTime; calendarTime -= toMillis, index++) {

                // 2時間毎のログを日単位にまとめる (0:今日、1:1日前、...)
                int dayShiftCount = (index + (12 - todayEvenHour)) / 12;
                if (logInfoList.length < dayShiftCount + 1) {
                    logInfoList = Arrays.copyOf(logInfoList, dayShiftCount + 1);
                    logInfoList[dayShiftCount] = new WatchGoogleAnalyticsInfo.AutoHandSetSecondFormatInfo();
                }

                if (index < secondHandPositionAutoDetectionLogData.length) {
                    // 下位4ビットが検出値、0x10が極性エラー、0x20が輪列エラー
                    byte value = secondHandPositionAutoDetectionLogData[index];
                    int detectionValue = value & 0x0F;
                    boolean polarityError = (value & 0x10) != 0;
                    boolean gearError = (value & 0x20) != 0;
                    AutoHandSetSecondFormatInfo info = logInfoList[dayShiftCount];
                    // The maximum starts at -1, so the first sample always replaces it. The flags
                    // are OR-ed, so one error in any slot marks the whole day.
                    if (info.mSecondHandPositionAutoDetectionMaxValue < detectionValue) {
                        info.mSecondHandPositionAutoDetectionMaxValue = detectionValue;
                    }
                    info.mSecondHandPositionAutoDetectionPolarityError |= polarityError;
                    info.mSecondHandPositionAutoDetectionGearError |= gearError;
                }
                if (index < minuteHandPositionAutoDetectionLogData.length) {
                    byte value = minuteHandPositionAutoDetectionLogData[index];
                    int detectionValue = value & 0x0F;
                    boolean gearError = (value & 0x20) != 0;
                    AutoHandSetSecondFormatInfo info = logInfoList[dayShiftCount];
                    if (info.mMinuteHandPositionAutoDetectionMaxValue < detectionValue) {
                        info.mMinuteHandPositionAutoDetectionMaxValue = detectionValue;
                    }
                    info.mMinuteHandPositionAutoDetectionGearError |= gearError;
                }
                // 秒針: レベルログの下位4ビット
                if (index < secondHandPositionAutoDetectionLogData.length
                        && index < secondHandCorrectionPulseRateData.length
                        && index < frequentPulseControllerLevelLogData.length) {
                    // This check runs only where all three arrays reach the index, so a shorter
                    // array leaves that slot out of the check.
                    int level = frequentPulseControllerLevelLogData[index] & 0x0F;
                    int detectionValue = secondHandPositionAutoDetectionLogData[index] & 0x0F;
                    int pulseRate = secondHandCorrectionPulseRateData[index] & 0xFF;
                    // A slot sets the error when the level is 11, the detection value is 0 and the
                    // pulse rate is 90-100 inclusive. Once set for a day, it stays set.
                    logInfoList[dayShiftCount].mPulseControllerError |= level == 11 && detectionValue == 0
                            && 90 <= pulseRate && pulseRate <= 100;
                }
                // 分針: レベルログの上位4ビット
                if (index < minuteHandPositionAutoDetectionLogData.length
                        && index < minuteHandCorrectionPulseRateData.length
                        && index < frequentPulseControllerLevelLogData.length) {
                    int level = (frequentPulseControllerLevelLogData[index] >> 4) & 0x0F;
                    int detectionValue = minuteHandPositionAutoDetectionLogData[index] & 0x0F;
                    int pulseRate = minuteHandCorrectionPulseRateData[index] & 0xFF;
                    logInfoList[dayShiftCount].mPulseControllerError |= level == 11 && detectionValue == 0
                            && 90 <= pulseRate && pulseRate <= 100;
                }
            }

            return logInfoList;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT));
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] getTimeLog) {

            List<GetTimeLogInfo> getTimeLogHistory = new ArrayList<>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(getTimeLog));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            long calendarTime = getImportTime() / toMillis * toMillis;

            // nearTime does not apply here; every byte yields one entry.
            for (int i = 0; i < getTimeLog.length; i++, calendarTime -= toMillis) {

                GetTimeLogInfo getTimeLogInfo = new GetTimeLogInfo();

                Calendar tmpCal = TimeCorrectInfo.getCommonCalendarUTC();
                tmpCal.setTimeInMillis(calendarTime);

                getTimeLogInfo.mCalendar = tmpCal;
                // Only the lower 2 bits are read, and mGpsTimePlaceCount is never set, so it stays
                // 0. Each entry gets its own Calendar, newest first and 2 hours apart.
                getTimeLogInfo.mRadioSignalCount = getTimeLog[i] & 0x03;

                getTimeLogHistory.add(getTimeLogInfo);
            }

            return getTimeLogHistory;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // Collections.emptyList() is immutable, so adding to it throws.
            return Collections.emptyList();
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        @Override
        public void getJSONData(JSONObject data) throws JSONException {

            data.accumulate("[A-5] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-6] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-7] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-8] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-12] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            // accumulate on an existing key turns its value into a JSONArray, so this key ends up
            // holding the heavy-load hex string followed by the tide hex string.
            data.accumulate("[A-12] heavy_load_operation_log", toHexStringForJSON(TIDE_SYSTEM_LOG_INDEX, TIDE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[B-1] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            data.accumulate("[B-2] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            data.accumulate("[C-1] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            data.accumulate("[C-2] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            data.accumulate("[C-3] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            data.accumulate("[C-4] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            data.accumulate("[C-5] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            data.accumulate("[C-7] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        /**
         * 睡眠時間を取得する.<br>
         */
        @Override
        public int[] getSleepTime(long nearTime) {
            // This always returns a one-element array holding 0, whatever nearTime is; the sleep
            // time bytes at 214 are not read here.
            return new int[] {0};
        }
    }

}
