package com.dradania.casiolib.analytics;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base for the watch log layouts. Each subclass maps fixed byte ranges of mData to
 * named fields and reports whether the data size fits its layout.
 */
public abstract class WatchGoogleAnalyticsInfo {

    /**
     * These are the raw log bytes given to the constructor. Every field is read by offset into
     * this array, and isEnableDataSize compares its length with the subclass layout.
     */
    protected final byte[] mData;


    /**
     * This holds the GPS and radio signal reception counts for one time adjustment, with its date.
     * getGetTimeLogHistory returns a list of these built from the 30-byte manual time log.
     */
    public static class GetTimeLogInfo {
        // 時刻合わせ時に受信した GPS または 電波信号をカウントする
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;

        // 日付
        public Calendar mCalendar;
    }

    /**
     * This holds one hand position detection entry with its date. getAutoHandsetLog returns a list
     * of these built from the 30-byte hand position detection log.
     */
    public static class AutoHandSetInfo {
        public int mAutoHandSetHands;

        // 日付
        public Calendar mCalendar;
    }


    /**
     * This is the layout of the 242-byte version 2 log. It has no temperature fields and keeps
     * byte 79 as reserve.
     */
    public static class WatchGoogleAnalyticsInfoVer2 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /** 最終接続日時. */
        private static final int SAVE_TIME_INDEX = 0;
        /**
         * Each index is the previous index plus the previous length. Moving one field means
         * shifting every later index and the size check in isEnableDataSize.
         */
        private static final int SAVE_TIME_LENGTH = 5;

        /** キー接続モードの回数. */
        private static final int NORMAL_CONNECTION_INDEX = 5;
        private static final int NORMAL_CONNECTION_LENGTH = 2;

        /** クラウンを回転させた回数. */
        private static final int CROWN_TURN_INDEX = 7;
        private static final int CROWN_TURN_LENGTH = 1;

        /** 補正パルス出力の累計. */
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        /** パルスコントローラのレベル履歴. */
        private static final int PARUKON_LEVEL_INDEX = 12;
        private static final int PARUKON_LEVEL_LENGTH = 64;

        /** 補正モードの回数. */
        private static final int CORRECT_MODE_INDEX = 76;
        private static final int CORRECT_MODE_LENGTH = 2;

        /** 最新のバッテリー値. */
        private static final int BATTERY_LOG_LATEST_INDEX = 78;
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        /** 予備. */
        private static final int BATTERY_LOG_LATEST_RESERVE_INDEX = 79;
        private static final int BATTERY_LOG_LATEST_RESERVE_LENGTH = 1;

        /** 最新の発電量. */
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

        /** 2時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;
        /**
         * If each battery entry is one byte like the latest value, 12 two-hour entries cover 24
         * hours and 18 eight-hour entries cover 144 hours. Together that is 168 hours, the
         * one-week span the week log methods work on.
         */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 94;
        /**
         * Charge power history lengths are twice the battery history lengths for the same period
         * (24 against 12, 36 against 18). This matches the 2-byte latest charge power against the
         * 1-byte latest battery value.
         */
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

        /** 8時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 118;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 136;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /** 重負荷検知器の検知回数. */
        private static final int HEAVY_LOAD_MONITORING_INDEX = 172;
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

        /** 針位置合わせ器の補正回数. */
        private static final int HAND_RECOVERY_INDEX = 173;
        private static final int HAND_RECOVERY_LENGTH = 1;

        /** スリープの累計時間. */
        private static final int SLEEP_INDEX = 174;
        private static final int SLEEP_LENGTH = 2;

        /** 自動時刻合わせのログ. */
        private static final int AUTO_TIME_LOG_INDEX = 176;
        private static final int AUTO_TIME_LOG_LENGTH = 4;

        /** 手動での時刻合わせ取得状況. */
        private static final int GET_TIME_LOG_INDEX = 180;
        private static final int GET_TIME_LOG_LENGTH = 30;

        /** 時刻合わせの結果ログ. */
        private static final int TIME_ADJUSTMENT_LOG_INDEX = 210;
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = 211;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;

        /** 針位置検出ログ. */
        private static final int AUTO_HANDSET_LOG_INDEX = 212;
        private static final int AUTO_HANDSET_LOG_LENGTH = 30;


        /**
         * コンストラクタ.
         * @param time 時刻
         * @param data 時計ログデータ
         */
        public WatchGoogleAnalyticsInfoVer2(long time, byte[] data) {
            super(time, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // The layout below is packed with no gaps, so the expected size is where the last
            // field ends: the hand position detection log at 212 plus 30 bytes gives 242. Adding,
            // removing or resizing any field must change this number too.
            return mData.length == 242;
        }

        @Override
        public boolean hasWatchStatusData() {
            // This layout always reports that it carries watch status data.
            return true;
        }

        /* Override Methods - WatchGoogleAnalyticsInfo */

        @Override
        public byte[] getBatteryLogLatest() {

            // 最新のバッテリー値 read
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {

            // 8時間ごとのバッテリー値 read
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            // 2時間ごと・8時間ごとの発電量 read
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        /**
         * Only the 8-hour charge history goes into the weekly total, unlike
         * getChargePowerOneWeekLog, which reads both the 2-hour and the 8-hour histories.
         */
        @Override
        public int[] getChargePowerTotalOneWeekLog(final long start) {

            // 8時間ごとの発電量 read
            byte[] data = getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                    CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH);

            return getChargePowerTotalOneWeekLog(data, start);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            // 2時間ごとのバッテリー値 read
            byte[] batteryHistory = getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_2H_HISTORY_LENGTH);

            // This layout has no temperature fields, so null is passed for both temperature
            // arguments below.
            byte[] batteryEvery8Hours = getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);

            // 温度ログはない
            return getBatteryPeakOnWeekLog(deviceType, batteryHistory,
                    batteryEvery8Hours, null, null);
        }

        /**
         * The whole 30-byte manual time log is handed over at once, and each entry found there
         * becomes one GetTimeLogInfo.
         */
        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {

            // 手動での時刻合わせ取得状況 read
            byte[] data = getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH);

            return getGetTimeLogHistory(data);
        }

        /**
         * The 4-byte automatic time log is read as a whole and reduced to a single count.
         */
        @Override
        public int getAutoTimeCountOtherBLE() {

            // 自動時刻合わせのログ read
            byte[] autoTimeData = getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH);

            return getAutoTimeCountOtherBLE(autoTimeData);
        }

        @Override
        public int[] getSleepTime(final long start) {

            // スリープ累計 read
            byte[] sleepTimeData = getData(SLEEP_INDEX, SLEEP_LENGTH);

            // One total is built from the 2-byte sleep counter, so the returned array always has
            // exactly one element.
            return new int[] { getSleepTime(sleepTimeData) };
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {

            // 針位置検出ログ read
            byte[] autoHandSetData = getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH);

            return getAutoHandsetLog(autoHandSetData);
        }


        /**
         * JSONObject.accumulate turns an existing value into an array and appends to it. Calling
         * this twice on the same object therefore gives two-element arrays instead of replacing
         * the values.
         */
        @Override
        public void getJSONData(JSONObject jsonObject)
                throws JSONException {

            // 最終接続日時 read
            jsonObject.accumulate("last_connection_date",
                    toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));

            // キー接続モードの回数
            jsonObject.accumulate("key_connection_count",
                    toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));

            // クラウンを回転させた回数
            jsonObject.accumulate("crown_rotation_count",
                    toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));

            // 補正パルス出力の累計
            jsonObject.accumulate("adjust_plus_output_count",
                    toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));

            // パルスコントローラのレベル履歴
            jsonObject.accumulate("pulse_controller_level_history",
                    toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));

            // 補正モードの回数
            jsonObject.accumulate("adjust_mode_count",
                    toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));

            // 最新のバッテリー値 read
            jsonObject.accumulate("latest_battery_log",
                    toHexStringForJSON(BATTERY_LOG_LATEST_INDEX,
                            BATTERY_LOG_LATEST_LENGTH));

            // 最新の発電量 read
            jsonObject.accumulate("latest_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
                            CHARGE_POWER_LOG_LATEST_LENGTH));

            // 2時間ごとのバッテリー値 read
            jsonObject.accumulate("every_two_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの発電量 read
            jsonObject.accumulate("every_two_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));

            // 8時間ごとのバッテリー値 read
            jsonObject.accumulate("every_eight_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの発電量 read
            jsonObject.accumulate(
                    "every_eight_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));

            // 重負荷検知器の検知回数 read
            jsonObject.accumulate("heavy_load_monitoring_detection_count",
                    toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX,
                            HEAVY_LOAD_MONITORING_LENGTH));

            // 針位置合わせ器の補正回数 read
            jsonObject.accumulate("hand_recovery_count",
                    toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));

            // スリープの累計時間 read
            jsonObject.accumulate("sleep_count",
                    toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));

            // 自動時刻合わせのログ read
            jsonObject.accumulate("auto_time_adjustment_log",
                    toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));

            // 手動での時刻合わせ取得状況
            jsonObject.accumulate("manual_time_adjustment_log",
                    toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));

            // 時刻合わせの結果ログ
            jsonObject.accumulate("time_adjustment_result_log",
                    toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));

            // 針位置検出ログ
            jsonObject.accumulate("hand_position_detection_log",
                    toHexStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }
    }

    /**
     * This is the layout of the 272-byte version 3 log: the version 2 fields plus the latest,
     * 2-hour and 8-hour internal temperature.
     */
    public static class WatchGoogleAnalyticsInfoVer3 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /** 最終接続日時. */
        private static final int SAVE_TIME_INDEX = 0;
        /**
         * This uses the same packing rule as version 2, and the offsets match version 2 up to the
         * 2-hour battery history at 82.
         */
        private static final int SAVE_TIME_LENGTH = 5;

        /** キー接続モードの回数. */
        private static final int NORMAL_CONNECTION_INDEX = 5;
        private static final int NORMAL_CONNECTION_LENGTH = 2;

        /** クラウンを回転させた回数. */
        private static final int CROWN_TURN_INDEX = 7;
        private static final int CROWN_TURN_LENGTH = 1;

        /** 補正パルス出力の累計. */
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;
        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        /** パルスコントローラのレベル履歴. */
        private static final int PARUKON_LEVEL_INDEX = 12;
        private static final int PARUKON_LEVEL_LENGTH = 64;

        /** 補正モードの回数. */
        private static final int CORRECT_MODE_INDEX = 76;
        private static final int CORRECT_MODE_LENGTH = 2;

        /** 最新のバッテリー値. */
        private static final int BATTERY_LOG_LATEST_INDEX = 78;
        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        /** 最新の内部温度. */
        private static final int TEMPERATURE_LOG_LATEST_INDEX = 79;
        /**
         * In the version 2 layout byte 79 is a reserve byte. Here it holds the latest internal
         * temperature, so the latest charge power stays at 80 in both layouts.
         */
        private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

        /** 最新の発電量. */
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;
        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

        /** 2時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの内部温度. */
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = 94;
        /**
         * From here on the offsets shift against version 2. The 12 bytes of 2-hour temperature
         * push later fields by 12. The 18 bytes of 8-hour temperature push the fields after them
         * by a further 18, so the heavy load count moves from 172 to 202.
         */
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 106;
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

        /** 8時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 130;
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの内部温度. */
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = 148;
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 166;
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /** 重負荷検知器の検知回数. */
        private static final int HEAVY_LOAD_MONITORING_INDEX = 202;
        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

        /** 針位置合わせ器の補正回数. */
        private static final int HAND_RECOVERY_INDEX = 203;
        private static final int HAND_RECOVERY_LENGTH = 1;

        /** スリープの累計時間. */
        private static final int SLEEP_INDEX = 204;
        private static final int SLEEP_LENGTH = 2;

        /** 自動時刻合わせのログ. */
        private static final int AUTO_TIME_LOG_INDEX = 206;
        private static final int AUTO_TIME_LOG_LENGTH = 4;

        /** 手動での時刻合わせ取得状況. */
        private static final int GET_TIME_LOG_INDEX = 210;
        private static final int GET_TIME_LOG_LENGTH = 30;

        /** 時刻合わせの結果ログ. */
        private static final int TIME_ADJUSTMENT_LOG_INDEX = 240;
        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = 241;
        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;

        /** 針位置検出ログ. */
        private static final int AUTO_HANDSET_LOG_INDEX = 242;
        private static final int AUTO_HANDSET_LOG_LENGTH = 30;


        /**
         * コンストラクタ.
         * @param time 時刻
         * @param data 時計ログデータ
         */
        public WatchGoogleAnalyticsInfoVer3(long time, byte[] data) {
            super(time, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // This follows the same rule as version 2. The three temperature fields add 1 + 12 +
            // 18 = 30 bytes, but byte 79 was already counted as reserve in version 2, so the log
            // grows by 30 overall. The hand position detection log at 242 plus 30 bytes gives 272.
            return mData.length == 272;
        }

        /* Override Methods - WatchGoogleAnalyticsInfo */

        @Override
        public byte[] getBatteryLogLatest() {

            // 最新のバッテリー値 read
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {

            // 8時間ごとのバッテリー値 read
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            // 2時間ごと・8時間ごとの発電量 read
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long start) {

            // 8時間ごとの発電量 read
            byte[] data = getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                    CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH);

            return getChargePowerTotalOneWeekLog(data, start);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            // 2時間ごとのバッテリー値 read
            byte[] batteryHistory = getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_2H_HISTORY_LENGTH);

            byte[] batteryEvery8Hours = getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);

            // 内部温度 read
            byte[] temperatureHistory = getData(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
                    TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH);

            byte[] temperatureEvery8Hours = getData(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
                    TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH);

            // Battery and temperature are each passed 2-hour first, then 8-hour. The temperature
            // arrays have the same lengths as the battery arrays (12 and 18), so a swapped
            // argument would not show up as a size difference.
            return getBatteryPeakOnWeekLog(deviceType, batteryHistory,
                    batteryEvery8Hours, temperatureHistory, temperatureEvery8Hours);
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {

            // 手動での時刻合わせ取得状況 read
            byte[] data = getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH);

            return getGetTimeLogHistory(data);
        }

        @Override
        public int getAutoTimeCountOtherBLE() {

            // 自動時刻合わせのログ read
            byte[] autoTimeData = getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH);

            return getAutoTimeCountOtherBLE(autoTimeData);
        }

        @Override
        public int[] getSleepTime(final long start) {

            // スリープ累計 read
            byte[] sleepTimeData = getData(SLEEP_INDEX, SLEEP_LENGTH);

            return new int[] { getSleepTime(sleepTimeData) };
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {

            // 針位置検出ログ read
            byte[] autoHandSetData = getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH);

            return getAutoHandsetLog(autoHandSetData);
        }


        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        /**
         * Keys shared with version 2 carry the same names, so output from both layouts falls under
         * one key set, with three temperature keys added. Renaming a key here would split that
         * field across the two layouts.
         */
        @Override
        public void getJSONData(JSONObject jsonObject)
                throws JSONException {

            // 最終接続日時 read
            jsonObject.accumulate("last_connection_date",
                    toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));

            // キー接続モードの回数
            jsonObject.accumulate("key_connection_count",
                    toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));

            // クラウンを回転させた回数
            jsonObject.accumulate("crown_rotation_count",
                    toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));

            // 補正パルス出力の累計
            jsonObject.accumulate("adjust_plus_output_count",
                    toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));

            // パルスコントローラのレベル履歴
            jsonObject.accumulate("pulse_controller_level_history",
                    toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));

            // 補正モードの回数
            jsonObject.accumulate("adjust_mode_count",
                    toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));

            // 最新のバッテリー値 read
            jsonObject.accumulate("latest_battery_log",
                    toHexStringForJSON(BATTERY_LOG_LATEST_INDEX,
                            BATTERY_LOG_LATEST_LENGTH));

            // 最新の内部温度 read
            jsonObject.accumulate("latest_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_LATEST_INDEX,
                            TEMPERATURE_LOG_LATEST_LENGTH));

            // 最新の発電量 read
            jsonObject.accumulate("latest_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
                            CHARGE_POWER_LOG_LATEST_LENGTH));

            // 2時間ごとのバッテリー値 read
            jsonObject.accumulate("every_two_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの内部温度 read
            jsonObject.accumulate("every_two_hours_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
                            TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの発電量 read
            jsonObject.accumulate("every_two_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));

            // 8時間ごとのバッテリー値 read
            jsonObject.accumulate("every_eight_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの内部温度 read
            jsonObject.accumulate("every_eight_hours_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
                            TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの発電量 read
            jsonObject.accumulate(
                    "every_eight_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));

            // 重負荷検知器の検知回数 read
            jsonObject.accumulate("heavy_load_monitoring_detection_count",
                    toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX,
                            HEAVY_LOAD_MONITORING_LENGTH));

            // 針位置合わせ器の補正回数 read
            jsonObject.accumulate("hand_recovery_count",
                    toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));

            // スリープの累計時間 read
            jsonObject.accumulate("sleep_count",
                    toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));

            // 自動時刻合わせのログ read
            jsonObject.accumulate("auto_time_adjustment_log",
                    toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));

            // 手動での時刻合わせ取得状況
            jsonObject.accumulate("manual_time_adjustment_log",
                    toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));

            // 時刻合わせの結果ログ
            jsonObject.accumulate("time_adjustment_result_log",
                    toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));

            // 針位置検出ログ
            jsonObject.accumulate("hand_position_detection_log",
                    toHexStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }
    }
}
