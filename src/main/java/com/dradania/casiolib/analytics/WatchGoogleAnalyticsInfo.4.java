package com.dradania.casiolib.analytics;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one watch analytics payload. Each nested VerNN class maps one fixed byte layout onto
 * named log fields. The layout has an interleaved A block, then a B block, then contiguous C
 * fields.
 */
public abstract class WatchGoogleAnalyticsInfo {
    /**
     * The reference is final but the bytes are not. Every INDEX constant in the subclasses is an
     * offset into this array.
     */
    protected final byte[] mData;

    public static class AutoHandSetInfo {
        public int mAutoHandSetHands;
        public Calendar mCalendar;
    }

    /**
     * Layout arithmetic: A records are 16 bytes × 24 = 384 bytes, so the B block starts at 384,
     * where the autotime trial log sits. B is 2 × 7 = 14 bytes (384..397), which puts the crown
     * counter at 398. The DEX offsets from 464 up lie after these.
     */
    public static class WatchGoogleAnalyticsInfoVer14 extends WatchGoogleAnalyticsInfoAfterVer2Base {
        /**
         * ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 10;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * ble_sleep_time_log (1バイト × 24セット)
         **/
        private static final int BLE_SLEEP_TIME_LOG_INDEX = 5;
        private static final int BLE_SLEEP_TIME_LOG_LENGTH = 1;

        /**
         * ble_autotime_trial_log (1バイト × 7セット)
         **/
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 384;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * dex_ble_stw_ct_log (4バイト)
         **/
        private static final int DEX_BLE_STW_CT_LOG_INDEX = 470;
        private static final int DEX_BLE_STW_CT_LOG_LENGTH = 4;

        /**
         * dex_key_ct_mode_bt_log (1バイト)
         **/
        private static final int DEX_KEY_CT_MODE_BT_LOG_INDEX = 464;
        private static final int DEX_KEY_CT_MODE_BT_LOG_LENGTH = 1;

        /**
         * dex_key_ct_mode_alm_log (1バイト)
         **/
        private static final int DEX_KEY_CT_MODE_ALM_LOG_INDEX = 469;
        private static final int DEX_KEY_CT_MODE_ALM_LOG_LENGTH = 1;

        /**
         * DEX_KEY_CT_MODE_SHIFT_LOG (2バイト)
         **/
        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX = 474;
        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH = 2;


        /**
         * CROWN_ROTATION_COUNTER (2バイト)
         */
        private static final int CROWN_ROTATION_COUNT_INDEX = 398;
        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;


        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 16;
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DATA_B_COUNT = 7;
    }

    /**
     * Layout: the A block is 4-byte records × 24 = 96 bytes (0..95). Within each record, byte 0 is
     * recover, 1 is BLE, 2 is heavy load and 3 is reserved. The B block is 2 × 7 = 14 bytes
     * (96..109). C starts at 110 with battery, and 111 is reserved. That gives 112 bytes in all,
     * the size isEnableDataSize demands.
     */
    public static class WatchGoogleAnalyticsInfoVer15 extends WatchGoogleAnalyticsInfoAfterVer2Base {
        /**
         * recover_system_log (1バイト × 24セット)
         **/
        private static final int RECOVER_SYSTEM_LOG_INDEX = 0;
        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        /**
         * ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 1;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 2;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 96;
        /**
         * Only the first byte of each 2-byte B record is read: length 1, stepping
         * DATA_B_ONE_LENGTH.
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 110;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * latest_power_generation_log の予備用 (1バイト)
         */
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 111;
        /**
         * Byte 111 is never emitted, but it counts toward the 112-byte total.
         */
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;


        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 4;
        /**
         * DATA_A_ONE_LENGTH × DATA_A_COUNT is the size of the A block. Changing either value moves
         * every B and C offset after it.
         */
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DATA_B_COUNT = 7;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 3;
        /**
         * Offset 3 fills the last byte of each 4-byte A record. No getter reads it.
         */
        private static final int TWO_HOURS_RESERVED_LENGTH = 1;


        public WatchGoogleAnalyticsInfoVer15(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // Exact match: a payload one byte longer or shorter is rejected. Adding a field means
            // updating this total together with every later offset.
            return mData.length == 112;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            // JSONObject.accumulate turns an existing key's value into a JSONArray rather than
            // replacing it. So js must not already hold these keys, or they come out as arrays.
            js.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            // C fields are contiguous bytes at absolute offsets, so the two-argument form without
            // a record stride is used.
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            // This layout carries no watch status data. The autotime-other count is therefore
            // always 0 and the hand-set log always empty.
            return false;
        }


        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // Collections.emptyList() is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
    }

    /**
     * Layout: the A block is 6 × 24 = 144 bytes (0..143). Record bytes 0-2 are the two-hour
     * battery, temperature and power values, 3 is recover, 4 is BLE and 5 is heavy load. B is
     * 144..157. C runs from 158 to 219, 220 bytes in all.
     */
    public static class WatchGoogleAnalyticsInfoVer16 extends WatchGoogleAnalyticsInfoAfterVer2Base {
        /**
         * recover_system_log (1バイト × 24セット)
         **/
        private static final int RECOVER_SYSTEM_LOG_INDEX = 3;
        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        /**
         * ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 4;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 5;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 158;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-3] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [C-4] latest_power_generation_log (2バイト)
         */
        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 160;
        /**
         * Only byte 160 is read as the latest power value. Byte 161 is held as reserved, so C-5
         * still starts at 162.
         */
        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 161;
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;


        /**
         * [C-5] every_eight_hours_battery_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 162;
        /**
         * The three eight-hour series are 18 bytes each, back to back: 162-179, 180-197 and
         * 198-215.
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        /**
         * [C-6] every_eight_hours_temperature_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 180;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        /**
         * [C-7] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 198;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * [C-8] first_sleep_time_log (2バイト)
         */
        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 216;
        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * [C-9] sleep_time_log (2バイト)
         */
        private static final int SLEEP_TIME_LOG_INDEX = 218;
        private static final int SLEEP_TIME_LOG_LENGTH = 2;


        /**
         * 〜[A-9] every_two_hours_* (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;


        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 6;
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DATA_B_COUNT = 7;

        public WatchGoogleAnalyticsInfoVer16(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 220 = 144 (A) + 14 (B) + 62 (C: 2 + 2 + 54 + 2 + 2).
            return mData.length == 220;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            js.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
            js.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }


        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        /**
         * デバイス状態ログ(電池状態ログ）の取得
         *
         * @return Watch's data in byte
         */
        @Override
        public byte[] getBatteryLogHistory() {
            // Returns the 18 raw C-5 bytes with no conversion.
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // Collects raw bytes only: 24 two-hour samples (one per A record) and 18 eight-hour
            // samples, for both battery and temperature. The overload combines them according to
            // deviceType.
            byte[] targetBattery = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyBattery = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] targetTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyTemperature = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, targetBattery, historyBattery, targetTemperature, historyTemperature);
        }


        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            // The 0xFF mask reads the byte as 0..255. Without it, bytes ≥ 0x80 would be negative,
            // pass the first test and be returned as negative values instead of -1.
            int v = 0xFF & value;
            // Piecewise scale: 0-9 map to themselves, 10-19 to 10..100 in steps of 10, and 20-28
            // to 200..1000 in steps of 100. For example 15 → 60 and 23 → 500. The ranges join
            // without a gap: 9 → 9, 10 → 10, 19 → 100, 20 → 200.
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            // Anything from 29 up gives -1. That value is stored in the result arrays as is, so
            // consumers must treat -1 as "no value".
            return -1;
        }


        @Override
        public int[] getChargePowerOneWeekLog() {
            // Each series is converted separately and keeps its own length (24 and 18) before the
            // overload merges them.
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            // The total uses only the eight-hour series. utcSecond is passed through unchanged.
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }


        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

    /**
     * Layout: the A block is 4 × 24 = 96 bytes (0..95). Record bytes 0-2 are the two-hour battery,
     * temperature and power values, and 3 is reserved. There is no B block, so C follows directly:
     * battery at 96, temperature at 97, eight-hour power at 98..115. That gives 116 bytes. There
     * is no eight-hour battery or temperature series, and this class overrides neither
     * getBatteryLogHistory nor getBatteryPeakOnWeekLog.
     */
    public static class WatchGoogleAnalyticsInfoVer17 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * [C-1] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 96;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-2] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 97;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [C-3] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 98;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * 〜[A-3] every_two_hours_* (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 3;
        private static final int TWO_HOURS_RESERVED_LENGTH = 1;


        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 4;
        private static final int DATA_A_COUNT = 24;


        public WatchGoogleAnalyticsInfoVer17(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 116 = 96 (A) + 2 + 18 (C).
            return mData.length == 116;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-1] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-2] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-3] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[C-1] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-2] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-3] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }


        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            // Same table as the Ver16 and Ver18 copies. A change to the scale has to be made in
            // all three.
            int v = 0xFF & value;
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            return -1;
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            // As in Ver16, both series are converted element by element before the overload merges
            // them.
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

    /**
     * Layout: the A block is 6 × 24 = 144 bytes. Record bytes 0-2 are the two-hour values, 3 is
     * radio wave, 4 is heavy load and 5 is reserved. B is 144..157. C has battery at 158,
     * temperature at 159, the eight-hour series at 160..177, 178..195 and 196..213, and sleep time
     * at 214..215. This layout has no C-4 or C-8 field.
     */
    public static class WatchGoogleAnalyticsInfoVer18 extends WatchGoogleAnalyticsInfoAfterVer2Base {
        /**
         * every_two_hours_battery_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        /**
         * every_two_hours_temperature_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * every_two_hours_power_generation_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
        /**
         * radio_wave_system_log (1バイト × 24セット)
         **/
        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 3;
        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

        /**
         * HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 4;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 5;
        private static final int TWO_HOURS_RESERVED_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * [B-3] radio_wave_auto_time_adjustment_log (2バイト × 7セット)
         */
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 145;
        /**
         * B-4 reads the first byte of each 2-byte B record and B-3 the second, so together the two
         * series fill the 14-byte B block.
         */
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 158;
        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-3] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;
        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;


        /**
         * [C-5] every_eight_hours_battery_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 160;
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        /**
         * [C-6] every_eight_hours_temperature_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 178;
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        /**
         * [C-7] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 196;
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;


        /**
         * [C-9] sleep_time_log (2バイト)
         */
        private static final int SLEEP_TIME_LOG_INDEX = 214;
        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 6;
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DATA_B_COUNT = 7;

        public WatchGoogleAnalyticsInfoVer18(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 216 = 144 (A) + 14 (B) + 58 (C: 2 + 54 + 2).
            return mData.length == 216;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-16] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            js.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }


        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }


        /**
         * デバイス状態ログ(電池状態ログ）の取得
         *
         * @return Watch's data in byte
         */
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
            // Same gathering as Ver16, but the eight-hour offsets here start at 160 and 178, not
            // 162 and 180.
            byte[] targetBattery = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyBattery = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] targetTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyTemperature = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, targetBattery, historyBattery, targetTemperature, historyTemperature);
        }


        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            int v = 0xFF & value;
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            return -1;
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            // Only the eight-hour power series at 196..213 feeds the total.
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }


        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }
}
