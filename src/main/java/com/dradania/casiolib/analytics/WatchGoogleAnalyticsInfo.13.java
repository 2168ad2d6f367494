package com.dradania.casiolib.analytics;

import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WatchGoogleAnalyticsInfo {
    /** ログデータ */
    protected final byte[] mData;

    /**
     * One entry of getGetTimeLogHistory. mCalendar is UTC with seconds and milliseconds zero. The
     * GPS count is 0 to 2 and the radio count 0 or 1.
     */
    public static class GetTimeLogInfo {
        public Calendar mCalendar;
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;
    }

    /**
     * mAutoHandSetHands holds one bit, 0x1, 0x2 or 0x4 by kind, or 0 for an unknown kind.
     */
    public static class AutoHandSetInfo {
        public int mAutoHandSetHands;
        public Calendar mCalendar;
    }


    public abstract static class WatchGoogleAnalyticsInfoAfterVer2Base extends WatchGoogleAnalyticsInfo {
        /** 無効値  */
        protected static final byte INVALID_VALUE = (byte)0xFF;

        /**
         * 過去1週間の電池ログのうち、ピーク電池残量の履歴を取得する
         *
         * @param todayData       今日の電池残量
         * @param beforeData      今日より前6日間の電池残量
         * @param todayFlags      今日の電池残量フラグ
         * @param beforeFlags     今日より前6日間の電池残量フラグ
         */
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType,
                byte[] todayData, byte[] beforeData, byte[] todayFlags, byte[] beforeFlags) {
            int[] ret = new int[7];
            Arrays.fill(ret, -1);

            byte[] latestBatteryLog = getBatteryLogLatest();
            // Today's peak starts from the latest battery log byte rather than -1. Earlier days
            // stay -1 when they have no valid entry.
            ret[0] = latestBatteryLog[0];

            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() today data=" + CasioLibUtil.toHexString(todayData));
            for (int i = 0; i < todayData.length; i++) {
                int value = (int)(todayData[i] & 0xFF);
                // Flags are optional. When null, every entry except 0xFF counts. When given, the
                // flags must be at least as long as the data.
                if (todayFlags != null) {
                    if (!deviceType.isEnabledBatteryDataOnGoogleAnalytics(todayFlags[i])) {
                        continue;
                    }
                }
                if (value == 0xFF) {
                    continue;
                }

                if (ret[0] < value) {
                    ret[0] = value;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() before data=" + CasioLibUtil.toHexString(beforeData));
            for (int index = 1; index < 7; index++) {
                // Same three-per-day layout: day index covers entries (index - 1) * 3 to (index -
                // 1) * 3 + 2. beforeData and beforeFlags need at least 18 entries.
                int i = (index - 1) * 3;
                for (int j = i; j < i+3; j++) {
                    int value = (int)(beforeData[j] & 0xFF);
                    if (beforeFlags != null) {
                        if (!deviceType.isEnabledBatteryDataOnGoogleAnalytics(beforeFlags[j])) {
                            continue;
                        }
                    }
                    if (value == 0xFF) {
                        continue;
                    }

                    if (ret[index] < value) {
                        ret[index] = value;
                    }
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() ret=" + Arrays.toString(ret));

            return ret;
        }

        /**
         * 過去1週間の充電ログを取得する。リトルエンディアン2byteの値に変換して集計する。
         *
         * @param todayData            今日の充電残量
         * @param beforeData           今日より前6日間の充電残量
         * @see #getChargePowerOneWeekLog(int[], int[])
         */
        public int[] getChargePowerOneWeekLog(byte[] todayData, byte[] beforeData) {
            int[] todayInt = new int[todayData.length / 2];
            int[] beforeInt = new int[beforeData.length / 2];

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() today data=" + CasioLibUtil.toHexString(todayData));
            for (int i = 0; i < todayInt.length; i++) {
                // Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660. An odd trailing byte is
                // dropped by the length / 2 above.
                todayInt[i] = (((int)(todayData[i * 2] & 0xFF))
                        | ((((int)todayData[i * 2 + 1]) & 0xFF) << 8));
            }
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() before data=" + CasioLibUtil.toHexString(beforeData));
            for (int i = 0; i < beforeInt.length; i++) {
                beforeInt[i] = (((int)(beforeData[i * 2] & 0xFF))
                        | ((((int)beforeData[i * 2 + 1]) & 0xFF) << 8));
            }

            return getChargePowerOneWeekLog(todayInt, beforeInt);
        }

        /**
         * リトルエンディアン2byteの充電ログを数値に変換し、日ごとの合計を求める
         *
         * @param data データ
         * @param time UTC基準のミリセック
         * @return データ配列
         * @see #getChargePowerTotalOneWeekLog(int[], long)
         */
        public int[] getChargePowerTotalOneWeekLog(byte[] data, long time) {
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() data=" + CasioLibUtil.toHexString(data));
            int[] inputData = new int[data.length / 2];

            for (int i = 0; i < inputData.length; i++) {
                inputData[i] = (((int)(data[i * 2] & 0xFF))
                        | ((((int)data[i * 2 + 1]) & 0xFF) << 8));
            }

            return getChargePowerTotalOneWeekLog(inputData, time);
        }

        /**
         * 8時間ごとの充電ログから、当日と前6日間の日ごとの合計を求める。
         * 有効なログが無い日は-1とする。
         *
         * @param data データ
         * @param time UTC基準のミリセック
         * @return データ配列
         */
        public int[] getChargePowerTotalOneWeekLog(int[] data, long time) {
            int[] ret = new int[7];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() data=" + Arrays.toString(data));

            // 当日の場合
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time);
            // Each day has three 8-hour slots. hourIndex (0 to 2) is how many of today's UTC slots
            // have passed. At 17:00 it is 2, so today sums data[0] and data[1], and yesterday
            // starts at data[2].
            int hourIndex = calendar.get(Calendar.HOUR_OF_DAY) / 8;
            // From 00:00 to 07:59 UTC hourIndex is 0, so today stays -1. This loop does not check
            // the length, so data needs at least hourIndex entries.
            for (int j = 0; j < hourIndex; j++) {
                // 0xFFFE and 0xFFFF are skipped as non-values. Negative entries can only come from
                // callers passing ints directly, since the byte overload yields 0 to 0xFFFF.
                if (data[j] < 0 || data[j] == 0xFFFE || data[j] == 0xFFFF) {
                    continue;
                }
                if (ret[0] < 0) {
                    ret[0] = 0;
                }
                ret[0] += data[j];
            }

            // それ以前の６日間
            for (int i = 1; i < 7; i++) {
                int startIndex = hourIndex + (i - 1) * 3;
                // If the log is too short the week ends early, and the remaining days keep -1.
                if (data.length < startIndex + 3) {
                    break;
                }
                for (int j = startIndex; j < startIndex + 3; j++) {
                    if (data[j] < 0 || data[j] == 0xFFFE || data[j] == 0xFFFF) {
                        continue;
                    }
                    if (ret[i] < 0) {
                        ret[i] = 0;
                    }
                    ret[i] += data[j];
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() ret=" + Arrays.toString(ret));

            return ret;
        }

        /**
         * 過去1週間の充電ログから、当日と前6日間それぞれの有効なログの平均値を求める。
         * 有効なログが無い日は-1とする。
         *
         * @param todayData    今日の充電残量
         * @param beforeData   今日より前6日間の充電残量
         */
        public int[] getChargePowerOneWeekLog(int[] todayData, int[] beforeData) {
            int[] ret = new int[7];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() today data=" + Arrays.toString(todayData));

            // 当日の場合
            int count = 0;
            for (int i = 0; i < todayData.length; i++) {
                if (todayData[i] < 0 || todayData[i] == 0xFFFE || todayData[i] == 0xFFFF) {
                    continue;
                }
                if (ret[0] < 0) {
                    ret[0] = 0;
                }
                ret[0] += todayData[i];
                count++;
            }
            if (count > 0) {
                // Integer division truncates. For example, 10, 11 and a skipped 0xFFFF average to
                // 21 / 2 = 10.
                ret[0] = ret[0] / count;
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() before data=" + Arrays.toString(beforeData));
            // それ以前の６日間
            for (int i = 1; i < 7; i++) {
                // beforeData needs at least 18 entries, three per earlier day. A shorter array
                // throws ArrayIndexOutOfBoundsException.
                int startIndex = (i - 1) * 3;
                count = 0;
                for (int j = startIndex; j < startIndex + 3; j++) {
                    if (beforeData[j] < 0 || beforeData[j] == 0xFFFE || beforeData[j] == 0xFFFF) {
                        continue;
                    }
                    if (ret[i] < 0) {
                        ret[i] = 0;
                    }
                    ret[i] += beforeData[j];
                    count++;
                }
                if (count > 0) {
                    ret[i] = ret[i] / count;
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() ret=" + Arrays.toString(ret));
            return ret;
        }


        public WatchGoogleAnalyticsInfoAfterVer2Base(long time, byte[] data) {
            super(time, data, null);
        }

        public int getSleepTime(byte[] time) {
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(time));

            int count = (int)(time[0] & 0xFF);
            // 上位バイトのみ10倍して下位バイトと合成する
            count = count | ((((((int)time[1]) & 0x00FF) << 8)) * 10);
            return count;
        }

        public int getAutoTimeCountOtherBLE(byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "getAutoTimeCountOtherBLE() data=" + CasioLibUtil.toHexString(data));
            int ret = 0;
            // Counts set bits among the low six bits of data[0] and bits 0x10 and 0x20 of data[1],
            // so the result is 0 to 8. data needs at least two bytes.
            int value = (int)(data[0] & 0x3F);
            for (int i = 0; i < 6; i++) {
                if (((value >> i) & 0x1) != 0) {
                    ret++;
                }
            }

            // Sign extension of the byte does not matter, because only bits 0x10 and 0x20 are
            // tested.
            value = (int)data[1];
            if ((value & 0x10) != 0) {
                ret++;
            }
            if ((value & 0x20) != 0) {
                ret++;
            }
            return ret;
        }

        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] data) {
            List<GetTimeLogInfo> list = new ArrayList<GetTimeLogInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(data));

            /*
             * 1件6byte：年月日時分（BCD）＋フラグ
             */
            int pos = 0;
            // Records are 6 bytes. Parsing ends at a partial record or a year byte of 0xFF, and
            // also breaks when any byte from month to minute is 0xFF. The flag byte is not
            // checked.
            while ((pos + 5 < data.length)
                    && (data[pos] != INVALID_VALUE)) {
                if ((data[pos + 1] == INVALID_VALUE)
                        || (data[pos + 2] == INVALID_VALUE)
                        || (data[pos + 3] == INVALID_VALUE)
                        || (data[pos + 4] == INVALID_VALUE)) {
                    break;
                }
                GetTimeLogInfo item = new GetTimeLogInfo();

                int year = 2000 + BleUtil.toIntFromBCD(data[pos]);
                int month = BleUtil.toIntFromBCD(data[pos + 1]);
                int day = BleUtil.toIntFromBCD(data[pos + 2]);
                int hour = BleUtil.toIntFromBCD(data[pos + 3]);
                int minute = BleUtil.toIntFromBCD(data[pos + 4]);
                byte value = data[pos + 5];
                pos += 6;

                // 時刻の計算はUTC基準
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                // set() leaves MILLISECOND untouched, so it is cleared first so that records from
                // the same minute compare equal.
                calendar.setTimeInMillis(0);
                calendar.set(year, month - 1, day, hour, minute, 0);
                item.mCalendar = calendar;
                item.mGpsTimePlaceCount = 0;
                // Bit 0 gates every count. 0x10 and 0x20 each add one GPS count, and 0x40 adds one
                // radio count. For example, 0x31 gives 2 GPS and 0 radio, and 0x40 alone gives 0.
                if ((value & 0x10) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mGpsTimePlaceCount = 1;
                    }
                }
                if ((value & 0x20) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mGpsTimePlaceCount++;
                    }
                }
                item.mRadioSignalCount = 0;
                if ((value & 0x40) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mRadioSignalCount = 1;
                    }
                }

                list.add(item);
            }
            return list;
        }

        public List<AutoHandSetInfo> getAutoHandsetLog(byte[] data) {
            List<AutoHandSetInfo> list = new ArrayList<AutoHandSetInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandsetLog() data=" + CasioLibUtil.toHexString(data));

            Calendar commonCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());

            /*
             * 1件6byte：月日時（BCD）＋種別（6byte目）
             */
            int pos = 0;
            while ((pos + 5 < data.length) && (data[pos] != INVALID_VALUE)) {
                // A month, day or kind byte of 0xFF ends parsing. The hour byte is not checked.
                if ((data[pos + 1] == INVALID_VALUE) || (data[pos + 2] == INVALID_VALUE) || (data[pos + 5] == INVALID_VALUE)) {
                    break;
                }
                AutoHandSetInfo item = new AutoHandSetInfo();

                int month = BleUtil.toIntFromBCD(data[pos]);
                int day = BleUtil.toIntFromBCD(data[pos + 1]);
                int hour = BleUtil.toIntFromBCD(data[pos + 2]);
                // Bytes 3 and 4 of each record are not read.
                byte what = data[pos + 5];
                pos += 6;

                // 時刻の計算はUTC基準
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                calendar.setTimeInMillis(0);
                // Records carry no year, so the current UTC year is assumed. A record later than
                // now must be from last year, such as a December entry read in January.
                calendar.set(commonCalendar.get(Calendar.YEAR), month - 1, day, hour, 0, 0);
                if (calendar.after(commonCalendar)) {
                    // 未来データなら、1年前に調整
                    calendar.add(Calendar.YEAR, -1);
                }
                item.mCalendar = calendar;
                item.mAutoHandSetHands = 0;
                // Kinds 0, 1 and 2 map to bits 0x1, 0x2 and 0x4. Any other kind stays 0.
                if (what == 0) {
                    item.mAutoHandSetHands = 0x1;
                }
                else if (what == 1) {
                    item.mAutoHandSetHands = 0x2;
                }
                else if (what == 2) {
                    item.mAutoHandSetHands = 0x4;
                }
                list.add(item);
            }

            return list;
        }
    }


    public static class WatchGoogleAnalyticsInfoVer1 extends WatchGoogleAnalyticsInfo {

        private static final int SAVE_TIME_INDEX = 0;
        private static final int SAVE_TIME_LENGTH = 5;
        private static final int AUTO_RECEIVE_INDEX = 5;
        private static final int AUTO_RECEIVE_LENGTH = 2;
        private static final int KEY_TIME_CONNECTION_INDEX = 7;
        private static final int KEY_TIME_CONNECTION_LENGTH = 2;
        private static final int NORMAL_CONNECTION_INDEX = 9;
        private static final int NORMAL_CONNECTION_LENGTH = 2;
        private static final int FIND_ME_INDEX = 11;
        private static final int FIND_ME_LENGTH = 2;
        private static final int SLEEP_INDEX = 13;
        private static final int SLEEP_LENGTH = 2;
        /**
         * Offsets run contiguously. The last field, hand recovery at 101 with length 1, ends at
         * 102, the size isEnableDataSize requires. Changing any length means shifting every later
         * index.
         */
        private static final int SWAP_CITY_INDEX = 10 + 5;
        private static final int SWAP_CITY_LENGTH = 1;
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 11 + 5;
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;
        private static final int PARUKON_LEVEL_INDEX = 15 + 5;
        private static final int PARUKON_LEVEL_LENGTH = 64;
        private static final int CORRECT_MODE_INDEX = 64 + 20;
        private static final int CORRECT_MODE_LENGTH = 2;
        private static final int CROWN_TURN_INDEX = 66 + 20;
        private static final int CROWN_TURN_LENGTH = 1;
        private static final int BATTERY_LOG_HISTORY_INDEX = 67 + 20;
        private static final int BATTERY_LOG_HISTORY_LENGTH = 12;
        private static final int BATTERY_LOG_LATEST_INDEX = 79 + 20;
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;
        private static final int HEAVY_LOAD_MONITORING_INDEX = 80 + 20;
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;
        private static final int HAND_RECOVERY_INDEX = 81 + 20;
        private static final int HAND_RECOVERY_LENGTH = 1;

        /**
         * コンストラクタ
         * @param data ログデータ
         */
        public WatchGoogleAnalyticsInfoVer1(long time, byte[] data) {
            super(time, data, null);
        }

        @Override
        public boolean isEnableDataSize() {
            return mData.length == 102;
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public boolean hasWatchStatusData() {
            // Version 1 data carries no watch status.
            return false;
        }


        /**
         * accumulate stores a plain value for a new key. Calling this twice on one object would
         * turn each key's value into an array.
         */
        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            // 前回接続日時
            json.accumulate("last_connection_date", toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
            json.accumulate("auto_receive", toHexStringForJSON(AUTO_RECEIVE_INDEX, AUTO_RECEIVE_LENGTH));
            // キータイムのうち接続した回数
            json.accumulate("key_time_connection", toHexStringForJSON(KEY_TIME_CONNECTION_INDEX, KEY_TIME_CONNECTION_LENGTH));
            json.accumulate("key_connection_count", toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
            // Find Me を使用した回数
            json.accumulate("find_me", toHexStringForJSON(FIND_ME_INDEX, FIND_ME_LENGTH));
            json.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
            json.accumulate("swap_city", toHexStringForJSON(SWAP_CITY_INDEX, SWAP_CITY_LENGTH));
            json.accumulate("adjust_plus_output_count", toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));
            json.accumulate("pulse_controller_level_history", toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));
            json.accumulate("adjust_mode_count", toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));
            json.accumulate("crown_rotation_count", toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));
            // 8時間毎のバッテリーログ
            json.accumulate("every_eight_hours_battery_log", toHexStringForJSON(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH));
            // 直近のバッテリーログ
            json.accumulate("latest_battery_log", toHexStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
            // Heavy Load Monitoring 検出回数
            json.accumulate("heavy_load_monitoring_detection_count", toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
            // 針復帰回数
            json.accumulate("hand_recovery_count", toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));
        }
    }
}
