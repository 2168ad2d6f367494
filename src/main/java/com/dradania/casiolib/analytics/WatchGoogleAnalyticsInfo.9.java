package com.dradania.casiolib.analytics;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WatchGoogleAnalyticsInfo {
    protected final byte[] mData;

    public static class AutoHandSetInfo {
        public int mAutoHandSetHands;
        public Calendar mCalendar;
    }

    public static class WatchGoogleAnalyticsInfoVer10 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        private static final int DATA_A_COUNT = 24;
        private static final int DATA_A_ONE_LENGTH = 4;
        private static final int DATA_B_COUNT = 2;
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int SLEEP_TIME_LOG_INDEX = 0;
        private static final int SLEEP_TIME_LOG_LENGTH = 1;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 1;
        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 2;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 3;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX = 96;
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX = 97;
        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH = 1;

        /**
         * The C block starts right after B: 96 + 2 x 2 = 100.
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 100;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 101;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * コンストラクタ
         *
         * @param id ID
         * @param data データバイト列
         */
        public WatchGoogleAnalyticsInfoVer10(long id, byte[] data) {
            super(id, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // The record must be exactly 102 bytes. The A block is 24 records of 4 bytes, filling
            // bytes 0..95. The B block is 2 records of 2 bytes, filling 96..99. The latest
            // temperature byte at 101 is the last one. Changing any count or offset requires
            // changing this size too.
            return mData.length == 102;
        }

        @Override
        public boolean hasWatchStatusData() {
            // This layout holds no watch-status bytes.
            return false;
        }

        // -- WatchGoogleAnalyticsInfoAfterVer2 のための関数群 -- //

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // This format carries no auto hand-set records, so an immutable empty list is
            // returned. Callers must not add to it.
            return Collections.emptyList();
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            // This format has no count for this value, so it always reports 0.
            return 0;
        }

        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            // JSONObject.accumulate turns an existing key into an array. Calling this twice on the
            // same object therefore nests the values instead of replacing them.
            json.accumulate("[A-6] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[B-1] ble_time_adjustment_24hour_after_log",
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX, BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[B-2] ble_time_adjustment_24hour_before_log",
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX, BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));

            json.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
        }
    }

    public static class WatchGoogleAnalyticsInfoVer9 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        private static final int DATA_A_COUNT = 24;
        private static final int DATA_A_ONE_LENGTH = 4;
        private static final int DATA_B_COUNT = 7;
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 0;
        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 1;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 2;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int TWO_HOURS_LOG_RESERVED_INDEX = 3;
        private static final int TWO_HOURS_LOG_RESERVED_LENGTH = 1;

        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 96;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        private static final int DAILY_LOG_RESERVED_INDEX = 97;
        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        /**
         * The C block starts right after B: 96 + 7 x 2 = 110.
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 110;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 111;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 112;
        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 113;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        /**
         * The three eight-hour logs are laid out back to back: 114 + 18 = 132 and 132 + 18 = 150.
         * Resizing one shifts the start of the ones after it.
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 114;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 132;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 150;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 168;
        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

        private static final int SLEEP_TIME_LOG_INDEX = 170;
        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * コンストラクタ
         *
         * @param id ID
         * @param data データバイト列
         */
        public WatchGoogleAnalyticsInfoVer9(long id, byte[] data) {
            super(id, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // The record must be exactly 172 bytes. A is 24 x 4 = 96 bytes, filling 0..95. B is 7
            // x 2 = 14 bytes, filling 96..109. The single C bytes sit at 110..113. Three 18-byte
            // eight-hour logs fill 114..167. The two 2-byte sleep logs end at 171.
            return mData.length == 172;
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        // -- WatchGoogleAnalyticsInfoAfterVer2 のための関数群 -- //

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long id) {
            // データ取得
            byte[] value = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);

            // int配列に変換
            int[] values = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                // Each of the 18 history bytes is converted on its own. Bytes outside the 0..28
                // scale are passed on as -1 rather than dropped, so the array length always stays
                // 18.
                values[i] = convertChargePowerFromWatchData(value[i]);
            }

            return getChargePowerTotalOneWeekLog(values, id);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // As in version 10, the list is immutable and always empty.
            return Collections.emptyList();
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            // This version has no sleep entry in the A block. Its sleep logs are the two C-block
            // fields written at the end.
            json.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[B-4] ble_autotime_trial_log",
                    toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));

            json.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));

            json.accumulate("[C-4] latest_power_generation_log",
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));

            json.accumulate("[C-5] every_eight_hours_battery_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));

            json.accumulate("[C-6] every_eight_hours_temperature_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));

            json.accumulate("[C-7] every_eight_hours_power_generation_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));

            json.accumulate("[C-8] first_sleep_time_log",
                    toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));

            json.accumulate("[C-9] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        /**
         * 充電量の取得.<br/>
         * ウォッチのデータを充電量に変換.<br/>
         * @param data データ
         * @return 充電量
         */
        private int convertChargePowerFromWatchData(byte data) {
            int value = data & 0xff;
            if (value <= 9) {
                return value;
            } else if (value <= 19) {
                return (value - 9) * 10;
            } else if (value <= 28) {
                return (value - 18) * 100;
            }

            return -1;
        }
    }
}
