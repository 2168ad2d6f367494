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
 * Base for the watch log formats: subclasses read fields out of the raw mData bytes and turn them
 * into the info objects below.
 */
public abstract class WatchGoogleAnalyticsInfo {
    /**
     * Ver8 accepts this buffer only when it is exactly 452 bytes long (see isEnableDataSize).
     */
    protected final byte[] mData;

    /**
     * -1 means no sample has been merged into this slot yet. The merge code replaces -1 with the
     * first value and adds later values to it.
     */
    public static class HeavyLoadOperationInfo {
        public int mLightCount = -1;
        public int mBuzzerCount = -1;
        public int mTideCalcCount = -1;
    }

    /**
     * The max values start at -1, so the first 4-bit reading (0..15) always replaces them. The
     * error flags are OR-ed over every sample in the slot, so once one is set it stays set.
     */
    public static class AutoHandSetSecondFormatInfo {
        public int mSecondHandPositionAutoDetectionMaxValue = -1;
        public boolean mSecondHandPositionAutoDetectionPolarityError = false;
        public boolean mSecondHandPositionAutoDetectionGearError = false;
        public int mMinuteHandPositionAutoDetectionMaxValue = -1;
        public boolean mMinuteHandPositionAutoDetectionGearError = false;
        public boolean mPulseControllerError = false;
    }

    public static class AutoHandSetInfo {
        public Calendar mCalendar;
        public int mAutoHandSetHands;
    }

    /**
     * Ver8 sets only mCalendar and mRadioSignalCount. mGpsTimePlaceCount keeps its default of 0.
     */
    public static class GetTimeLogInfo {
        public Calendar mCalendar;
        public int mRadioSignalCount;
        public int mGpsTimePlaceCount;
    }

    /**
     * Watch Google Analytics Version.8
     */
    public static class WatchGoogleAnalyticsInfoVer8 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * Block A is 24 records of 16 bytes, covering bytes 0..383. Each A field's index is its
         * byte in the first record, and the same field repeats every 16 bytes.
         */
        private static final int DATA_A_COUNT = 24;
        private static final int DATA_A_ONE_LENGTH = 16;
        private static final int DATA_B_COUNT = 2;
        private static final int DATA_B_ONE_LENGTH = 4;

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
        private static final int SLEEP_TIME_LOG_INDEX = 5;
        private static final int SLEEP_TIME_LOG_LENGTH = 1;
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
        private static final int TIDE_SYSTEM_LOG_INDEX = 15;
        private static final int TIDE_SYSTEM_LOG_LENGTH = 1;

        /**
         * Block B is 2 records of 4 bytes, covering bytes 384..391, and is read with
         * DATA_B_ONE_LENGTH / DATA_B_COUNT. Block C starts right after it at 392.
         */
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX = 384;
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH = 1;
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX = 385;
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH = 1;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 386;
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;
        /**
         * Byte 387 is reserved. Nothing here reads or exports it.
         */
        private static final int DAILY_LOG_RESERVED_INDEX = 387;
        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        /**
         * Block C holds single-copy fields, read with plain getData(index, length). The last field
         * ends at 434 + 18 = 452, the size checked in isEnableDataSize.
         */
        private static final int CROWN_ROTATION_COUNT_INDEX = 392;
        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;
        private static final int LATEST_BATTERY_LOG_INDEX = 394;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 395;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;
        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 396;
        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;
        /**
         * Byte 397 is reserved and is left out of the JSON export.
         */
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 397;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 398;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 416;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 434;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        public WatchGoogleAnalyticsInfoVer8(long currentTimeMillis,
                byte[] data) {
            super(currentTimeMillis, data);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        /**
         * Hands the two-hourly A samples and the eight-hourly C samples of both battery and
         * temperature to the shared overload. Battery values are not interpreted here.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            byte[] targetData = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX,
                    EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursBatteryLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                    EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);

            byte[] targetDataTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursTemperatureLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);

            return getBatteryPeakOnWeekLog(deviceType, targetData, everyEightHoursBatteryLog,
                    targetDataTemperature, everyEightHoursTemperatureLog);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            byte[] targetData = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            // Each raw power byte is decoded through convertChargePowerFromWatchData before
            // aggregation, so undecodable bytes arrive as -1.
            int[] twoHoursInfo = new int[targetData.length];
            for (int i = 0; i < targetData.length; i++) {
                twoHoursInfo[i] = convertChargePowerFromWatchData(targetData[i]);
            }

            byte[] everyEightHoursPowerGenerationLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursPowerGenerationInfo = new int[everyEightHoursPowerGenerationLog.length];
            for (int i = 0; i < everyEightHoursPowerGenerationLog.length; i++) {
                everyEightHoursPowerGenerationInfo[i] = convertChargePowerFromWatchData(
                        everyEightHoursPowerGenerationLog[i]);
            }

            return getChargePowerOneWeekLog(twoHoursInfo, everyEightHoursPowerGenerationInfo);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long shrinkTime) {

            byte[] everyEightHoursPowerGenerationLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursPowerGenerationInfo = new int[everyEightHoursPowerGenerationLog.length];
            for (int i = 0; i < everyEightHoursPowerGenerationLog.length; i++) {
                everyEightHoursPowerGenerationInfo[i] = convertChargePowerFromWatchData(everyEightHoursPowerGenerationLog[i]);
            }

            return getChargePowerTotalOneWeekLog(everyEightHoursPowerGenerationInfo, shrinkTime);
        }

        @Override
        public int[] getSleepTime(long shrinkTime) {
            return getSleepTime(getTargetData(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT), shrinkTime);
        }

        /**
         * Groups the two-hourly sleep samples into day buckets, newest first. The result has one
         * entry per bucket reached before the shrinkTime cutoff.
         */
        private int[] getSleepTime(byte[] sleepTimeLogData, long shrinkTime) {
            int[] ret = new int[1];
            // Only bucket 0 can stay -1. Buckets added later by Arrays.copyOf start at 0, so the
            // "< 0" branch below only fires for bucket 0.
            Arrays.fill(ret, -1);

            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeLogData)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            // Floors the import time to a 2-hour boundary. For example, an import at 13:37 UTC
            // gives 12:00 as the timestamp of sample 0.
            time = (getImportTime() / time * time);

            // Number of whole 2-hour slots since midnight UTC. For 13:37 this is 13 / 2 = 6.
            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // Stops at the first sample older than shrinkTime, so older samples never reach the
            // result. If shrinkTime is later than the floored import time, only the -1 bucket is
            // returned.
            for (int i = 0; i < sleepTimeLogData.length && time >= shrinkTime; i++) {
                // Only the low nibble counts, scaled by 10. For example, 0x3C gives 12 * 10 = 120,
                // and the high nibble is ignored.
                int sleepTime = (sleepTimeLogData[i] & 0x0F) * 10;

                int logIndex = i;
                // Bucket = (12 + i - before) / 12. With before = 6, samples i = 0..5 go to bucket
                // 0, i = 6..17 to bucket 1 and i = 18..23 to bucket 2. With before = 0, sample 0
                // already lands in bucket 1.
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    // logIndex grows by at most one per step, so extending the array by one slot
                    // is always enough.
                    ret = Arrays.copyOf(ret, logIndex + 1);
                }

                if (ret[logIndex] < 0) {
                    ret[logIndex] = sleepTime;
                } else {
                    ret[logIndex] += sleepTime;
                }

                time -= TimeUnit.HOURS.toMillis(2);
            }

            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret)); //$NON-NLS-1$
            return ret;

        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // Ver8 has no auto hand-set log. The shared Collections.EMPTY_LIST is immutable, so
            // callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            // Ver8 does not report this count and always returns 0.
            return 0;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(
                    getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
        }

        /**
         * One entry per input byte, newest first, stepping back 2 hours from the floored import
         * time. Unlike the other logs there is no shrinkTime cutoff and no day grouping.
         */
        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] data) {
            List<GetTimeLogInfo> list = new ArrayList<>();

            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(data)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);

            for (int i = 0; i < data.length; i++) {
                GetTimeLogInfo getTimeLog = new GetTimeLogInfo();

                // A new Calendar is needed for each entry because the instance is stored in the
                // result, not copied.
                Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
                cal.setTimeInMillis(time);
                getTimeLog.mCalendar = cal;

                // Only the low two bits count, so the value is 0..3.
                getTimeLog.mRadioSignalCount = data[i] & 0x0003;

                list.add(getTimeLog);

                time -= TimeUnit.HOURS.toMillis(2);
            }

            return list;
        }

        @Override
        public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long shrinkTime) {
            return getHeavyLoadOperationLog(
                    getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX,
                            HEAVY_LOAD_OPERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(TIDE_SYSTEM_LOG_INDEX,
                            TIDE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    shrinkTime);
        }

        /**
         * Merges the heavy-load and tide bytes into the same day buckets as getSleepTime, summing
         * counts per bucket. A bucket with no sample for a field keeps -1 there.
         */
        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemLogData,
                long shrinkTime) {

            // 重い動作ログ
            HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[1];
            ret[0] = new HeavyLoadOperationInfo();

            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemLogData)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);

            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // The arrays may differ in length. The loop runs to the longest one, and each field is
            // read only while i is inside its own array.
            int listCount = Math.max(heavyLoadOpeData.length, tideSystemLogData.length);
            for (int i = 0; i < listCount && time >= shrinkTime; i++) {
                int logIndex = i;
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    // copyOf pads with null. Since logIndex rises by at most one per step, the new
                    // last slot is always the one filled here and no null is left behind.
                    ret = Arrays.copyOf(ret, logIndex + 1);
                    ret[logIndex] = new HeavyLoadOperationInfo();
                }

                {
                    if (i < heavyLoadOpeData.length) {
                        // Low nibble is the light count and high nibble is the buzzer count. For
                        // example, 0xA3 gives light 3 and buzzer 10. The & 0x0F after the signed
                        // shift drops the sign extension.
                        int light = heavyLoadOpeData[i] & 0x0F;
                        int buzzer = (heavyLoadOpeData[i] >> 4) & 0x0F;
                        if (0 > ret[logIndex].mLightCount) {
                            ret[logIndex].mLightCount = light;
                        } else {
                            ret[logIndex].mLightCount += light;
                        }
                        if (0 > ret[logIndex].mBuzzerCount) {
                            ret[logIndex].mBuzzerCount = buzzer;
                        } else {
                            ret[logIndex].mBuzzerCount += buzzer;
                        }
                    }
                }

                {
                    if (i < tideSystemLogData.length) {
                        // Only the low nibble of the tide byte is counted.
                        int tideCalc = tideSystemLogData[i] & 0x0F;
                        // 潮計算回数
                        if (0 > ret[logIndex].mTideCalcCount) {
                            ret[logIndex].mTideCalcCount = tideCalc;
                        } else {
                            ret[logIndex].mTideCalcCount += tideCalc;
                        }
                    }

                }

                time -= TimeUnit.HOURS.toMillis(2);
            }

            return ret;
        }

        @Override
        public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long shrinkTime) {
            return getAutoHandSetSecondFormatLog(
                    getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX,
                            SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX,
                            MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX,
                            FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    shrinkTime);
        }

        /**
         * Builds one record per day bucket, grouped the same way as getSleepTime. Within a bucket
         * it keeps the highest detection value, ORs the error bits and ORs the pulse-controller
         * rule for both hands.
         */
        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] secondHandPositionAutoDetectionLogData,
                byte[] minuteHandPositionAutoDetectionLogData, byte[] secondHandCorrectionPulseRateData,
                byte[] minuteHandCorrectionPulseRateData, byte[] frequentPulseControllerLevelLogData,
                long shrinkTime) {

            AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[1];
            ret[0] = new AutoHandSetSecondFormatInfo();

            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData)); //$NON-NLS-1$

            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);
            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            int listCount = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length,
                    minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length),
                    minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            // Same shrinkTime cutoff and bucket growth as the heavy-load log. New slots get a
            // fresh object, so the -1 and false defaults hold.
            for (int i = 0; i < listCount && time >= shrinkTime; i++) {
                int logIndex = i;
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    ret = Arrays.copyOf(ret, logIndex + 1);
                    ret[logIndex] = new AutoHandSetSecondFormatInfo();
                }

                if (i < secondHandPositionAutoDetectionLogData.length) {
                    // 秒針の位置自動検出ログ
                    // 値
                    int secondHandMax = secondHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 極性エラー
                    boolean secondHandPolarityError = (secondHandPositionAutoDetectionLogData[i] & 0x10) != 0;
                    // 歯車エラー
                    boolean secondHandGearError = (secondHandPositionAutoDetectionLogData[i] & 0x20) != 0;

                    // The strict "<" keeps the first maximum, and equal later values change
                    // nothing.
                    if (ret[logIndex].mSecondHandPositionAutoDetectionMaxValue < secondHandMax) {
                        // Keep highest value
                        ret[logIndex].mSecondHandPositionAutoDetectionMaxValue = secondHandMax;
                    }
                    // 極性エラー
                    ret[logIndex].mSecondHandPositionAutoDetectionPolarityError |= secondHandPolarityError;
                    // 歯車エラー
                    ret[logIndex].mSecondHandPositionAutoDetectionGearError |= secondHandGearError;
                }
                if (i < minuteHandPositionAutoDetectionLogData.length) {
                    // 分針の位置自動検出ログ
                    // 値
                    int minuteHandMax = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 歯車エラー
                    boolean minuteHandGearError = (minuteHandPositionAutoDetectionLogData[i] & 0x20) != 0;

                    if (ret[logIndex].mMinuteHandPositionAutoDetectionMaxValue < minuteHandMax) {
                        // Keep highest value
                        ret[logIndex].mMinuteHandPositionAutoDetectionMaxValue = minuteHandMax;
                    }
                    // 歯車エラー
                    ret[logIndex].mMinuteHandPositionAutoDetectionGearError |= minuteHandGearError;
                }

                // パルスコントローラエラー

                if (i < secondHandPositionAutoDetectionLogData.length &&
                        i < secondHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    // 秒針：エラー検出

                    // 高速パルスコントローラ段数
                    int secondHandSection = frequentPulseControllerLevelLogData[i] & 0x0F;
                    // 秒針停止位置
                    int secondHandPosition = secondHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 秒訂正パルスレート
                    int secondHandCorrectionPulseRate = secondHandCorrectionPulseRateData[i] & 0xFF;

                    // A pulse-controller error needs all three conditions in the same sample:
                    // level 11, stop position 0 and a correction rate of 90..100 inclusive. One
                    // matching sample marks the whole bucket.
                    ret[logIndex].mPulseControllerError |=
                            (secondHandSection == 11) &&
                                    (secondHandPosition == 0x00) &&
                                    (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100);
                }
                if (i < minuteHandPositionAutoDetectionLogData.length &&
                        i < minuteHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    // 分針：エラー検出

                    // 高速パルスコントローラ段数
                    int minuteHandSection = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0F;
                    // 分針停止位置
                    int minuteHandPosition = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 分訂正パルスレート
                    int minuteHandCorrectionPulseRate = minuteHandCorrectionPulseRateData[i] & 0xFF;

                    // Shares the error flag with the second-hand check, so either hand can set it.
                    ret[logIndex].mPulseControllerError |=
                            (minuteHandSection == 11) &&
                                    (minuteHandPosition == 0x00) &&
                                    (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100);
                }

                time -= TimeUnit.HOURS.toMillis(2);
            }
            return ret;
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        /**
         * Decodes one power byte in three ranges: 0..9 map to themselves, 10..19 map to (v - 9) *
         * 10 (10..100), and 20..28 map to (v - 18) * 100 (200..1000). For example, 12 gives 30 and
         * 25 gives 700. 29 and above give -1.
         */
        private int convertChargePowerFromWatchData(byte data) {
            int ret;
            // Masking makes the byte unsigned, so 0x80..0xFF fall into the -1 range instead of the
            // first one.
            int temp = 0xff & data;
            if (temp <= 9) {
                ret = temp;
            } else if (temp <= 19) {
                ret = (temp - 9) * 10;
            } else if (temp <= 28) {
                ret = (temp - 18) * 100;
            } else {
                ret = -1;
            }
            return ret;
        }

        /**
         * Exports every A, B and C field as a hex string under a fixed label, skipping the
         * reserved bytes. JSONObject.accumulate turns a value into an array if its key already
         * exists, so calling this twice on one object doubles every entry.
         */
        @Override
        public void getJSONData(JSONObject logData) throws JSONException {
            // A
            logData.accumulate("[A-1] second_hand_movement_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX,
                            SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-2] minute_hand_movement_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX,
                            MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-3] second_hand_correction_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX,
                            SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-4] minute_hand_correction_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX,
                            MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-5] frequent_pulse_controller_level_log", //$NON-NLS-1$
                    toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX,
                            FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-6] sleep_time_log", //$NON-NLS-1$
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX,
                            SLEEP_TIME_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-7] every_two_hours_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX,
                            EVERY_TWO_HOURS_BATTERY_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-8] every_two_hours_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                            EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-9] every_two_hours_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                            EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-10] recover_system_log", //$NON-NLS-1$
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX,
                            RECOVER_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-11] ble_system_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX,
                            BLE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-12] radio_wave_system_log", //$NON-NLS-1$
                    toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX,
                            RADIO_WAVE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-13] second_hand_position_auto_detection_log", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-14] minute_hand_position_auto_detection_log", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-15] heavy_load_operation_log", //$NON-NLS-1$
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX,
                            HEAVY_LOAD_OPERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-16] tide_system_log", //$NON-NLS-1$
                    toHexStringForJSON(TIDE_SYSTEM_LOG_INDEX,
                            TIDE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));

            // B
            logData.accumulate("[B-1] ble_time_adjustment_24hour_after_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX,
                            BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));
            logData.accumulate("[B-2] ble_time_adjustment_24hour_before_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX,
                            BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));
            logData.accumulate("[B-3] radio_wave_auto_time_adjustment_log", //$NON-NLS-1$
                    toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX,
                            RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));

            // C
            logData.accumulate("[C-1] crown_rotation_count", //$NON-NLS-1$
                    toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX,
                            CROWN_ROTATION_COUNT_LENGTH));
            logData.accumulate("[C-2] latest_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX,
                            LATEST_BATTERY_LOG_LENGTH));
            logData.accumulate("[C-3] latest_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX,
                            LATEST_TEMPERATURE_LOG_LENGTH));
            logData.accumulate("[C-4] latest_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX,
                            LATEST_POWER_GENERATION_LOG_LENGTH));
            logData.accumulate("[C-5] every_eight_hours_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                            EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            logData.accumulate("[C-6] every_eight_hours_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                            EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            logData.accumulate("[C-7] every_eight_hours_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                            EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
        }

        @Override
        public boolean isEnableDataSize() {
            // 452 = 24 * 16 (block A) + 2 * 4 (block B) + 60 (block C), which is the end of the
            // last eight-hourly power field. Any other length is rejected for this format.
            return mData.length == 452;
        }
    }
}
