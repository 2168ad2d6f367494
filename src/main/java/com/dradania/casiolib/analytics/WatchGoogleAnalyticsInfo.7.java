package com.dradania.casiolib.analytics;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WatchGoogleAnalyticsInfo {
    protected final byte[] mData;

    public static class AutoHandSetInfo {
        public Calendar mCalendar;
        public int      mAutoHandSetHands;
    }

    /**
     * Parser for the version 12 daily log, a fixed 76-byte layout made of block A, block B and the
     * D fields.
     */
    public static class WatchGoogleAnalyticsInfoVer12 extends WatchGoogleAnalyticsInfoAfterVer2Base {
        private static final int BLE_SYSTEM_LOG_INDEX = 0;
        private static final int BLE_SYSTEM_LOG_LENGTH = 1;
        private static final int DATA_A_ONE_LENGTH = 2;
        /**
         * Block A holds 24 records of 2 bytes each, filling bytes 0 to 47. The A-11 field is at
         * offset 0 of each record and the A-15 field at offset 1.
         */
        private static final int DATA_A_COUNT = 24;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 1;
        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * Block B starts right after block A at byte 48. It holds 7 records of 2 bytes each,
         * filling bytes 48 to 61.
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 48;
        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;
        private static final int DATA_B_COUNT = 7;
        private static final int DATA_B_ONE_LENGTH = 2;
        private static final int DAILY_LOG_RESERVED_INDEX = 49;
        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        /**
         * The D fields are packed back to back from byte 62 to byte 75.
         */
        private static final int DEX_KSW_CT_LOG_INDEX = 62;
        private static final int DEX_KSW_CT_LOG_LENGTH = 2;

        private static final int DEX_KEY_CT_MODE_BT_LOG_INDEX = 64;
        private static final int DEX_KEY_CT_MODE_BT_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_DEX_LOG_INDEX = 65;
        private static final int DEX_KEY_CT_MODE_DEX_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_WT_LOG_INDEX = 66;
        private static final int DEX_KEY_CT_MODE_WT_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_STW_LOG_INDEX = 67;
        private static final int DEX_KEY_CT_MODE_STW_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_TMR_LOG_INDEX = 68;
        private static final int DEX_KEY_CT_MODE_TMR_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_ALM_LOG_INDEX = 69;
        private static final int DEX_KEY_CT_MODE_ALM_LOG_LENGTH = 1;

        private static final int DEX_BLE_STW_CT_LOG_INDEX = 70;
        private static final int DEX_BLE_STW_CT_LOG_LENGTH = 4;

        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX = 74;
        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH = 2;

        public WatchGoogleAnalyticsInfoVer12(long deviceInstanceId, byte[] dataBuffDaily) {
            super(deviceInstanceId, dataBuffDaily);
        }

        @Override
        public boolean isEnableDataSize() {
            // 76 = 48 (block A) + 14 (block B) + 14 (D fields). The last field ends at 74 + 2 =
            // 76, so any other length is rejected.
            return (mData.length == 76);
        }

        @Override
        public boolean hasWatchStatusData() {
            // This layout has no watch status, hand-set, charge or other-BLE data, so these
            // overrides return empty or zero values instead of reading mData.
            return false;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long currentDate) {
            return new int[0];
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public void getJSONData(JSONObject jsonObject) throws JSONException {
            // accumulate turns an existing key into an array, so calling this twice on the same
            // object repeats every value.
            jsonObject.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jsonObject.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jsonObject.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            jsonObject.accumulate("[D-1] dex_ksw_ct_log", toHexStringForJSON(DEX_KSW_CT_LOG_INDEX, DEX_KSW_CT_LOG_LENGTH));
            jsonObject.accumulate("[D-2] dex_key_ct_mode_bt_log", toHexStringForJSON(DEX_KEY_CT_MODE_BT_LOG_INDEX, DEX_KEY_CT_MODE_BT_LOG_LENGTH));
            jsonObject.accumulate("[D-3] dex_key_ct_mode_dex_log", toHexStringForJSON(DEX_KEY_CT_MODE_DEX_LOG_INDEX, DEX_KEY_CT_MODE_DEX_LOG_LENGTH));
            jsonObject.accumulate("[D-4] dex_key_ct_mode_wt_log", toHexStringForJSON(DEX_KEY_CT_MODE_WT_LOG_INDEX, DEX_KEY_CT_MODE_WT_LOG_LENGTH));
            jsonObject.accumulate("[D-5] dex_key_ct_mode_stw_log", toHexStringForJSON(DEX_KEY_CT_MODE_STW_LOG_INDEX, DEX_KEY_CT_MODE_STW_LOG_LENGTH));
            jsonObject.accumulate("[D-6] dex_key_ct_mode_tmr_log", toHexStringForJSON(DEX_KEY_CT_MODE_TMR_LOG_INDEX, DEX_KEY_CT_MODE_TMR_LOG_LENGTH));
            jsonObject.accumulate("[D-7] dex_key_ct_mode_alm_log", toHexStringForJSON(DEX_KEY_CT_MODE_ALM_LOG_INDEX, DEX_KEY_CT_MODE_ALM_LOG_LENGTH));
            jsonObject.accumulate("[D-8] dex_ble_stw_ct_log", toHexStringForJSON(DEX_BLE_STW_CT_LOG_INDEX, DEX_BLE_STW_CT_LOG_LENGTH));
            jsonObject.accumulate("[D-9] dex_key_ct_mode_shift_log", toHexStringForJSON(DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX, DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH));
        }
    }

}
