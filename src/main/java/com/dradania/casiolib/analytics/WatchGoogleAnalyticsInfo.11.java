package com.dradania.casiolib.analytics;

import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Analytics data read from a watch. Each version subclass reads fixed byte ranges of the
// stored data and reports them as JSON.
public abstract class WatchGoogleAnalyticsInfo {

	/**
	 * Raw bytes from the watch. Each subclass reads fixed ranges through getData, and
	 * isEnableDataSize compares this length with the end of that version's layout.
	 */
	protected final byte[] mData;

	/**
	 * One entry of the get-time log history, with two counts and a time.
	 */
	public static class GetTimeLogInfo {

		public int mGpsTimePlaceCount;
		public int mRadioSignalCount;
		public Calendar mCalendar;
	}

	/**
	 * One entry of the auto hand set log.
	 */
	public static class AutoHandSetInfo {

		public int mAutoHandSetHands;
		public Calendar mCalendar;
	}

	/**
	 * Layout: 0..77 counters and level history, 78..201 battery, temperature and charge logs,
	 * 202..240 monitoring, sleep and time logs.
	 */
	public static class WatchGoogleAnalyticsInfoVer6 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;
		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		/**
		 * The pulse output starts at 8 because the crown turn byte at 7 comes first in the data,
		 * although it is declared after this.
		 */
		private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;

		private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

		/**
		 * A single byte between the connection count (5..6) and the pulse output (8..11).
		 */
		private static final int CROWN_TURN_INDEX = 7;

		private static final int CROWN_TURN_LENGTH = 1;

		private static final int PARUKON_LEVEL_INDEX = 12;

		private static final int PARUKON_LEVEL_LENGTH = 64;

		private static final int CORRECT_MODE_INDEX = 76;

		private static final int CORRECT_MODE_LENGTH = 2;

		/**
		 * 5 + 2 + 71 = 78. The 71 covers bytes 7 to 77 (crown turn, pulse output, level history,
		 * mode count), so this lands right after the mode count at 76..77.
		 */
		private static final int BATTERY_LOG_LATEST_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH + 71;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		/**
		 * Written as a literal. It must stay BATTERY_LOG_LATEST_INDEX + 1 for the sum in
		 * HEAVY_LOAD_MONITORING_INDEX to hold.
		 */
		private static final int TEMPERATURE_LOG_LATEST_INDEX = 79;

		private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

		private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;

		private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = 94;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 106;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 130;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = 148;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 166;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

		/**
		 * 78 + (1+1+2+12+12+24+18+18+36) = 78 + 124 = 202. The sum is correct only while the nine
		 * log ranges stay back to back from 78. Their indices above are written as literals (79,
		 * 80, 82, ... 166), so a change to any of those lengths must be made in both places.
		 */
		private static final int HEAVY_LOAD_MONITORING_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH
				+ TEMPERATURE_LOG_LATEST_LENGTH
				+ CHARGE_POWER_LOG_LATEST_LENGTH
				+ BATTERY_LOG_EVERY_2H_HISTORY_LENGTH
				+ TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH
				+ CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH
				+ TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH
				+ CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		private static final int HAND_RECOVERY_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		private static final int HAND_RECOVERY_LENGTH = 1;

		private static final int SLEEP_INDEX = HAND_RECOVERY_INDEX
				+ HAND_RECOVERY_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		private static final int AUTO_TIME_LOG_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int AUTO_TIME_LOG_LENGTH = 4;

		private static final int GET_TIME_LOG_INDEX = AUTO_TIME_LOG_INDEX
				+ AUTO_TIME_LOG_LENGTH;

		private static final int GET_TIME_LOG_LENGTH = 30;

		private static final int TIME_ADJUSTMENT_LOG_INDEX = GET_TIME_LOG_INDEX
				+ GET_TIME_LOG_LENGTH;

		private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer6(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			// accumulate turns an existing key into an array, so calling this twice on the same
			// object, or on one that already holds these keys, yields arrays instead of single hex
			// strings.
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("crown_rotation_count",
					toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));
			jsonObject.accumulate("adjust_plus_output_count", toHexStringForJSON(
					CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));
			jsonObject.accumulate("pulse_controller_level_history", toHexStringForJSON(
					PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));
			jsonObject.accumulate("adjust_mode_count", toHexStringForJSON(
					CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));
			jsonObject.accumulate("latest_battery_log", toHexStringForJSON(
					BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_temperature_log", toHexStringForJSON(
					TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
							CHARGE_POWER_LOG_LATEST_LENGTH));
			jsonObject.accumulate("every_two_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count",
					toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("hand_recovery_count", toHexStringForJSON(HAND_RECOVERY_INDEX,
					HAND_RECOVERY_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("auto_time_adjustment_log",
					toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
			jsonObject.accumulate("manual_time_adjustment_log",
					toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
			jsonObject.accumulate("time_adjustment_result_log",
					toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 241 is one past the last field: the time adjustment log at 240. Any change to a
			// length or index above moves this end and must be matched here.
			return mData.length == 241;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			// Only the 8-hour range (130..147, 18 bytes) is returned. The 2-hour battery range is
			// reached only through getBatteryPeakOnWeekLog.
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType productType) {
			// The argument order is 2-hour battery, 8-hour battery, 2-hour temperature, 8-hour
			// temperature. All are byte arrays, so a swap still compiles.
			return getBatteryPeakOnWeekLog(productType, getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_2H_HISTORY_LENGTH), getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			return getChargePowerOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long saveTime) {
			// Only the 8-hour charge power range is passed here, not the 2-hour one.
			return getChargePowerTotalOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH), saveTime);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			// saveTime is not used. The result always has exactly one element, built from the two
			// sleep bytes at 204..205.
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
		}
	}

	/**
	 * The shortest layout, 34 bytes. It has no latest logs, no 2-hour history and no time
	 * adjustment logs.
	 */
	public static class WatchGoogleAnalyticsInfoVer7 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;
		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		private static final int HEAVY_LOAD_MONITORING_INDEX = 7;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		/**
		 * 7 + 1 = 8, so the 8-hour battery log spans 8..25 and the sleep count starts at 26.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		/**
		 * Same 18 bytes as Ver5 and Ver6. Ver4 uses 12.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int SLEEP_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		private static final int CORRECT_TIME_ON_WATCH_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int CORRECT_TIME_ON_WATCH_LENGTH = 1;

		private static final int CORRECT_CITY_ON_WATCH_INDEX = CORRECT_TIME_ON_WATCH_INDEX
				+ CORRECT_TIME_ON_WATCH_LENGTH;

		private static final int CORRECT_CITY_ON_WATCH_LENGTH = 1;

		private static final int CORRECT_DST_ON_WATCH_INDEX = CORRECT_CITY_ON_WATCH_INDEX
				+ CORRECT_CITY_ON_WATCH_LENGTH;

		private static final int CORRECT_DST_ON_WATCH_LENGTH = 1;

		private static final int SWAP_CITY_ON_WATCH_INDEX = CORRECT_DST_ON_WATCH_INDEX
				+ CORRECT_DST_ON_WATCH_LENGTH;

		private static final int SWAP_CITY_ON_WATCH_LENGTH = 1;

		private static final int PHONE_FINDER_INDEX = SWAP_CITY_ON_WATCH_INDEX
				+ SWAP_CITY_ON_WATCH_LENGTH;

		private static final int PHONE_FINDER_LENGTH = 2;

		public WatchGoogleAnalyticsInfoVer7(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			// As in the other versions, accumulate on an already filled object gives arrays rather
			// than strings.
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count", toHexStringForJSON(
					HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("correct_time_on_watch_count", toHexStringForJSON(
					CORRECT_TIME_ON_WATCH_INDEX, CORRECT_TIME_ON_WATCH_LENGTH));
			jsonObject.accumulate("correct_city_on_watch_count", toHexStringForJSON(
					CORRECT_CITY_ON_WATCH_INDEX, CORRECT_CITY_ON_WATCH_LENGTH));
			jsonObject.accumulate("correct_dst_on_watch_count", toHexStringForJSON(
					CORRECT_DST_ON_WATCH_INDEX, CORRECT_DST_ON_WATCH_LENGTH));
			jsonObject.accumulate("swap_city_on_watch_count", toHexStringForJSON(
					SWAP_CITY_ON_WATCH_INDEX, SWAP_CITY_ON_WATCH_LENGTH));
			jsonObject.accumulate("phone_finder", toHexStringForJSON(
					PHONE_FINDER_INDEX, PHONE_FINDER_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 34 is one past the phone finder count at 32..33.
			return mData.length == 34;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			// saveTime is not used. The result always has one element, from the sleep bytes at
			// 26..27.
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}
	}

	/**
	 * Every index is chained from the one before, so changing a length shifts all later fields and
	 * the 171 size check.
	 */
	public static class WatchGoogleAnalyticsInfoVer5 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;
		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		private static final int BATTERY_LOG_LATEST_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		private static final int TEMPERATURE_LOG_LATEST_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH;

		private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

		/**
		 * This byte sits between the latest temperature and the latest charge power. It is never
		 * reported, but it shifts every later index by one.
		 */
		private static final int TEMPERATURE_LOG_LATEST_RESERVE_INDEX = TEMPERATURE_LOG_LATEST_INDEX
				+ TEMPERATURE_LOG_LATEST_LENGTH;

		private static final int TEMPERATURE_LOG_LATEST_RESERVE_LENGTH = 1;

		private static final int CHARGE_POWER_LOG_LATEST_INDEX = TEMPERATURE_LOG_LATEST_RESERVE_INDEX
				+ TEMPERATURE_LOG_LATEST_RESERVE_LENGTH;

		private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = CHARGE_POWER_LOG_LATEST_INDEX
				+ CHARGE_POWER_LOG_LATEST_LENGTH;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = BATTERY_LOG_EVERY_2H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX
				+ TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX
				+ CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX
				+ TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

		private static final int HEAVY_LOAD_MONITORING_INDEX = CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX
				+ CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		/**
		 * This byte is never reported, but the sleep count and everything after it depend on its
		 * length.
		 */
		private static final int HEAVY_LOAD_MONITORING_RESERVE_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_RESERVE_LENGTH = 1;

		private static final int SLEEP_INDEX = HEAVY_LOAD_MONITORING_RESERVE_INDEX
				+ HEAVY_LOAD_MONITORING_RESERVE_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		private static final int AUTO_TIME_LOG_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int AUTO_TIME_LOG_LENGTH = 4;

		private static final int GET_TIME_LOG_INDEX = AUTO_TIME_LOG_INDEX
				+ AUTO_TIME_LOG_LENGTH;

		private static final int GET_TIME_LOG_LENGTH = 30;

		private static final int TIME_ADJUSTMENT_LOG_INDEX = GET_TIME_LOG_INDEX
				+ GET_TIME_LOG_LENGTH;

		private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer5(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			// The reserve bytes are left out of the output. All other fields are emitted in layout
			// order.
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("latest_battery_log", toHexStringForJSON(
					BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_temperature_log", toHexStringForJSON(
					TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
							CHARGE_POWER_LOG_LATEST_LENGTH));
			jsonObject.accumulate("every_two_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count",
					toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("auto_time_adjustment_log",
					toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
			jsonObject.accumulate("manual_time_adjustment_log",
					toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
			jsonObject.accumulate("time_adjustment_result_log",
					toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 171 is one past the time adjustment log at 170.
			return mData.length == 171;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType productType) {
			// Same argument order as in the other versions: battery 2h, battery 8h, temperature
			// 2h, temperature 8h.
			return getBatteryPeakOnWeekLog(productType, getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_2H_HISTORY_LENGTH), getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			return getChargePowerOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long saveTime) {
			return getChargePowerTotalOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH), saveTime);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			// saveTime is not used. The result always has one element, from the sleep bytes at
			// 134..135.
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
		}
	}

	/**
	 * Same byte layout and size check (171) as Ver5. Only the watch status flag and the auto hand
	 * set log differ.
	 */
	public static class WatchGoogleAnalyticsInfoVer5HasWatchStatusData extends
			WatchGoogleAnalyticsInfoVer5 {

		public WatchGoogleAnalyticsInfoVer5HasWatchStatusData(long saveTime,
				byte[] data) {
			super(saveTime, data);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			// Collections.emptyList() is immutable, so callers cannot add entries to the returned
			// list.
			return Collections.emptyList();
		}
	}

	/**
	 * 28 bytes, with only an 8-hour battery history and no temperature or charge power logs.
	 */
	public static class WatchGoogleAnalyticsInfoVer4 extends
			WatchGoogleAnalyticsInfo {

		private static final int SAVE_TIME_INDEX = 0;

		private static final int SAVE_TIME_LENGTH = 5;

		/**
		 * Offsets run 0..4 save time, 5..6, 7..8, 9..10, 11..12, then the swap city byte at 13.
		 */
		private static final int AUTO_RECEIVE_INDEX = SAVE_TIME_INDEX
				+ SAVE_TIME_LENGTH;

		private static final int AUTO_RECEIVE_LENGTH = 2;

		private static final int KEY_TIME_CONNECTION_INDEX = AUTO_RECEIVE_INDEX
				+ AUTO_RECEIVE_LENGTH;

		private static final int KEY_TIME_CONNECTION_LENGTH = 2;

		private static final int NORMAL_CONNECTION_INDEX = KEY_TIME_CONNECTION_INDEX
				+ KEY_TIME_CONNECTION_LENGTH;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		private static final int FIND_ME_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH;

		private static final int FIND_ME_LENGTH = 2;

		private static final int SWAP_CITY_INDEX = FIND_ME_INDEX
				+ FIND_ME_LENGTH;

		private static final int SWAP_CITY_LENGTH = 1;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = SWAP_CITY_INDEX
				+ SWAP_CITY_LENGTH;

		/**
		 * 12 bytes here, against 18 in Ver5, Ver6 and Ver7. The range spans 14..25, followed by
		 * the latest battery byte at 26.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 12;

		private static final int BATTERY_LOG_LATEST_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		private static final int HEAVY_LOAD_MONITORING_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer4(long saveTime, byte[] data) {
			// This version extends the outer class directly, not
			// WatchGoogleAnalyticsInfoAfterVer2Base, and passes null as the third constructor
			// argument.
			super(saveTime, data, null);
		}

		@Override
		public boolean isEnableDataSize() {
			// 28 is one past the heavy load byte at 27.
			return mData.length == 28;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}
	}
}
