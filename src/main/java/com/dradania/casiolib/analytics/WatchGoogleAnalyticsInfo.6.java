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

// Holds the nested info holders and the version 13 and 14 log parsers, which read fixed-offset
// byte ranges of the watch data and turn them into heavy-load, sleep, time, auto hand-set and
// battery/charge logs.
// Members used here and declared elsewhere in the class:
//   public byte[] getData()
//   public byte[] getData(int index, int length)
//   public String toHexStringForJSON(int index, int length)
//   public String toHexStringForJSON(int index, int length, int rowLength, int rowCount)
//   public byte[] getTargetData(int index, int length, int rowLength, int rowCount)
//   public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long minTime)
//   public List<AutoHandSetInfo> getAutoHandsetLog()
//   public byte[] getBatteryLogHistory()
//   public byte[] getBatteryLogLatest()
//   public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType type)
//   public int[] getChargePowerOneWeekLog()
//   public int[] getChargePowerTotalOneWeekLog(long minTime)
//   public List<GetTimeLogInfo> getGetTimeLogHistory()
//   public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long minTime)
//   public long getImportTime()
//   public int[] getSleepTime(long minTime)
//   public abstract static class WatchGoogleAnalyticsInfoAfterVer2Base extends WatchGoogleAnalyticsInfo
public abstract class WatchGoogleAnalyticsInfo {

	/**
	 * Counts summed per day bucket. -1 means no slot contributed to that field.
	 */
	public static class HeavyLoadOperationInfo {
		public int mLightCount = -1;
		public int mBuzzerCount = -1;
		public int mTideCalcCount = -1;
	}

	/**
	 * Per-day hand detection summary. Max values start at -1 and the error flags start false until
	 * a slot sets them.
	 */
	public static class AutoHandSetSecondFormatInfo {
		public int mSecondHandPositionAutoDetectionMaxValue = -1;
		public boolean mSecondHandPositionAutoDetectionPolarityError = false;
		public boolean mSecondHandPositionAutoDetectionGearError = false;
		public int mMinuteHandPositionAutoDetectionMaxValue = -1;
		public boolean mMinuteHandPositionAutoDetectionGearError = false;
		public boolean mPulseControllerError = false;
	}

	public static class GetTimeLogInfo {
		public Calendar mCalendar;
		public int mRadioSignalCount;
		public int mGpsTimePlaceCount;
	}

	public static class AutoHandSetInfo {
		public Calendar mCalendar;
		public int mAutoHandSetHands;
	}

	protected final byte[] mData;

	public static class WatchGoogleAnalyticsInfoVer13 extends WatchGoogleAnalyticsInfoAfterVer2Base {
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
		private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 5;
		private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;
		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 6;
		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;
		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 7;
		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
		private static final int RECOVER_SYSTEM_LOG_INDEX = 8;
		private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;
		private static final int BLE_SYSTEM_LOG_INDEX = 9;
		private static final int BLE_SYSTEM_LOG_LENGTH = 1;
		private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 10;
		private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;
		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 11;
		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;
		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;
		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;
		private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 13;
		private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

		private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 336;
		private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;
		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 337;
		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

		private static final int CROWN_ROTATION_COUNT_INDEX = 350;
		private static final int CROWN_ROTATION_COUNT_LENGTH = 2;

		private static final int LATEST_BATTERY_LOG_INDEX = 352;
		private static final int LATEST_BATTERY_LOG_LENGTH = 1;
		private static final int LATEST_TEMPERATURE_LOG_INDEX = 353;
		private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;
		private static final int LATEST_POWER_GENERATION_LOG_INDEX = 354;
		private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;
		private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 355;
		private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;
		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 356;
		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;
		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 374;
		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;
		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 392;
		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

		private static final int FIRST_SLEEP_TIME_LOG_INDEX = 410;
		private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;
		private static final int SLEEP_TIME_LOG_INDEX = 412;
		private static final int SLEEP_TIME_LOG_LENGTH = 2;

		/**
		 * Layout: block A is 24 rows of 14 bytes (bytes 0-335), and the A constants are offsets
		 * inside a row. Block B is 7 rows of 2 bytes (336-349). Block C is single fields from 350
		 * to 413. Together they make the 414 bytes that isEnableDataSize checks.
		 */
		private static final int DATA_A_COUNT = 24;
		private static final int DATA_A_ONE_LENGTH = 14;
		private static final int DATA_B_COUNT = 7;
		private static final int DATA_B_ONE_LENGTH = 2;

		public WatchGoogleAnalyticsInfoVer13(long importTime, byte[] data) {
			super(importTime, data);
		}

		@Override
		public boolean isEnableDataSize() {
			// Any other length marks the data as unusable for this layout. Every offset above
			// assumes exactly 414 bytes.
			return (mData.length == 414);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}

		@Override
		public void getJSONData(JSONObject json) throws JSONException {
			// Key strings are part of the JSON output. Renaming or reordering them changes what
			// consumers receive.
			json.accumulate("[A-1] second_hand_movement_pulse_rate", toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-2] minute_hand_movement_pulse_rate", toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-3] second_hand_correction_pulse_rate", toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-4] minute_hand_correction_pulse_rate", toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-5] frequent_pulse_controller_level_log", toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-13] second_hand_position_auto_detection_log", toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-14] minute_hand_position_auto_detection_log", toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			// The B fields at 336 and 337 are the two bytes of the first 2-byte B row, read across
			// all 7 rows.
			json.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			json.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			json.accumulate("[C-1] crown_rotation_count", toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX, CROWN_ROTATION_COUNT_LENGTH));
			json.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
			json.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
			json.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
			json.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
			json.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
			json.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
			json.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
			json.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
		}

		/**
		 * Decodes a one-byte charge-power code read as unsigned. Codes 0-9 map to 0-9, 10-19 to
		 * 10-100 in steps of 10, and 20-28 to 200-1000 in steps of 100. For example, 12 gives 30
		 * and 23 gives 500. Any other code, including bytes 0x80 and above, gives -1.
		 */
		private int convertChargePowerFromWatchData(byte chargePowerFromWatchData) {
			int sourceData = (chargePowerFromWatchData & 0xff);
			if (sourceData <= 9) {
				// 0～9
				return sourceData;
			} else if (sourceData <= 19) {
				// 10～19
				return (sourceData - 9) * 10;
			} else if (sourceData <= 28) {
				// 20～28
				return (sourceData - 18) * 100;
			} else {
				return -1;
			}
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			// This format has no BLE auto-time count other than this fixed 0.
			return 0;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			// Callers get an empty list, never null.
			return Collections.emptyList();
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
			// The two-hour logs have one byte per A row, 24 entries covering 48 hours. The
			// eight-hour logs are 18 bytes covering 144 hours.
			byte[] every_two_hours_battery_log = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] every_eight_hours_battery_log = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
			byte[] every_two_hours_temperature_log = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] every_eight_hours_temperature_log = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
			return getBatteryPeakOnWeekLog(deviceType, every_two_hours_battery_log, every_eight_hours_battery_log, every_two_hours_temperature_log, every_eight_hours_temperature_log);
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Both logs are decoded with convertChargePowerFromWatchData before they are combined.
			// Undecodable codes reach the shared method as -1.
			byte[] every_two_hours_power_generation_log = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			int size = every_two_hours_power_generation_log.length;
			int[] every_two_hours_power_generation_log_ary = new int[size];
			for (int i = 0; i < size; i++) {
				every_two_hours_power_generation_log_ary[i] = convertChargePowerFromWatchData(every_two_hours_power_generation_log[i]);
			}
			byte[] every_eight_hours_power_generation_log_var = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int size2 = every_eight_hours_power_generation_log_var.length;
			int[] every_eight_hours_power_generation_log = new int[size2];
			for (int i = 0; i < size2; i++) {
				every_eight_hours_power_generation_log[i] = convertChargePowerFromWatchData(every_eight_hours_power_generation_log_var[i]);
			}

			return getChargePowerOneWeekLog(every_two_hours_power_generation_log_ary, every_eight_hours_power_generation_log);
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long importTime) {
			// Only the eight-hour log feeds the total. The two-hour log is not read here.
			byte[] every_eight_hours_power_generation_log_var = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int size2 = every_eight_hours_power_generation_log_var.length;
			int[] every_eight_hours_power_generation_log = new int[size2];
			for (int i = 0; i < size2; i++) {
				every_eight_hours_power_generation_log[i] = convertChargePowerFromWatchData(every_eight_hours_power_generation_log_var[i]);
			}

			return getChargePowerTotalOneWeekLog(every_eight_hours_power_generation_log, importTime);
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			// Time-fetch history comes from the per-row radio wave byte, one entry per two-hour
			// slot.
			byte[] every_two_hours_get_radio_signal_log = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getGetTimeLogHistory(every_two_hours_get_radio_signal_log);
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] every_two_hours_get_log) {
			List<GetTimeLogInfo> ret = new ArrayList<>();
			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(every_two_hours_get_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			// The import time is floored to a two-hour boundary of epoch millis (a UTC boundary).
			// Entry i is then stamped i * 2 hours earlier, so entry 0 is the newest slot.
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;

			for (int i = 0; i < every_two_hours_get_log.length; i++) {
				GetTimeLogInfo info = new GetTimeLogInfo();
				Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
				cal.setTimeInMillis(now_time);
				info.mCalendar = cal;
				// Only the low two bits carry the radio signal count. mGpsTimePlaceCount is not
				// set by this parser and keeps its default of 0.
				info.mRadioSignalCount = every_two_hours_get_log[i] & 0x03;
				ret.add(info);
				now_time -= two_hours_millis;
			}
			return ret;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long importTime) {
			byte[] heavy_load_operation_log = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			// This format has no tide data. The empty array leaves mTideCalcCount at -1 in every
			// bucket.
			return getHeavyLoadOperationLog(heavy_load_operation_log, new byte[0], importTime);
		}

		private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long importTime) {
			// Bucket 0 is always present. If the first slot is already older than the cutoff, the
			// caller gets one object with every count still -1.
			HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[1];
			HeavyLoadOperationInfo info = new HeavyLoadOperationInfo();
			ret[0] = info;

			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			// The loop runs over the longer input, and each field is read only while i is inside
			// its own array.
			int length = Math.max(heavyLoadOpeData.length, tideSystemData.length);
			for (int i = 0; i < length; i++) {
				// The importTime parameter is a lower bound. The first two-hour slot older than it
				// ends the loop, so later, older entries are never counted.
				if (now_time < importTime) {
					break;
				}
				// offset is hour/2 of the import time in UTC, so 0 to 11, and the numerator is
				// never below 1. Entry i goes to day bucket (12 + i - offset) / 12. At 09:xx UTC
				// offset is 4: entries 0 to 3 land in bucket 0, 4 to 15 in bucket 1, and 16 to 23
				// in bucket 2.
				int index = (12 + i - offset) / 12;
				// Because i grows by one per pass, index grows by at most one, so the array only
				// ever gains one slot. Each new slot gets a fresh object here, which keeps every
				// bucket non-null.
				if (ret.length <= index) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new HeavyLoadOperationInfo();
				}
				if (i < heavyLoadOpeData.length) {
					// The low nibble is the light count and the high nibble the buzzer count, each
					// 0 to 15 per two-hour slot.
					int light_count = heavyLoadOpeData[i] & 0x0f;
					int buzzer_count = (heavyLoadOpeData[i] >> 4) & 0x0f;
					// A field at -1 means no entry yet. The first value replaces it, so -1 never
					// leaks into a sum.
					if (ret[index].mLightCount < 0) {
						ret[index].mLightCount = light_count;
					} else {
						ret[index].mLightCount += light_count;
					}
					if (ret[index].mBuzzerCount < 0) {
						ret[index].mBuzzerCount = buzzer_count;
					} else {
						ret[index].mBuzzerCount += buzzer_count;
					}
				}
				if (i < tideSystemData.length) {
					int count = tideSystemData[i] & 0x0f;
					if (ret[index].mTideCalcCount < 0) {
						ret[index].mTideCalcCount = count;
					} else {
						ret[index].mTideCalcCount += count;
					}
				}
				now_time -= two_hours_millis;
			}

			return ret;
		}

		@Override
		public int[] getSleepTime(long importTime) {
			// This format returns a single zero bucket. The sleep bytes are not parsed here.
			return new int[]{0};
		}

		/**
		 * Buckets sleep minutes by day in the same way as the heavy-load log.
		 */
		private int[] getSleepTime(byte[] sleep_time_log, long importTime) {
			int[] dayLog = new int[1];
			Arrays.fill(dayLog, -1);
			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleep_time_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			for (int i = 0; i < sleep_time_log.length; i++) {
				if (now_time < importTime) {
					break;
				}
				// The low nibble counts ten-minute units, e.g. 0x05 gives 50 minutes. The high
				// nibble is ignored.
				int minute = (sleep_time_log[i] & 0x0F) * 10;
				int index = (12 + i - offset) / 12;
				// Arrays.copyOf pads new slots with 0, not -1, so only bucket 0 starts at -1. A
				// later bucket's first value is added to 0.
				if (dayLog.length <= index) {
					dayLog = Arrays.copyOf(dayLog, index + 1);
				}
				if (dayLog[index] < 0) {
					dayLog[index] = minute;
				} else {
					dayLog[index] += minute;
				}
				now_time -= two_hours_millis;
			}

			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(dayLog));
			return dayLog;
		}

		@Override
		public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long importTime) {
			byte[] second_hand_position_auto_detection_log = getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] minute_hand_position_auto_detection_log = getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] second_hand_correction_pulse_rate = getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] minute_hand_correction_pulse_rate = getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] frequent_pulse_controller_level_log = getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getAutoHandSetSecondFormatLog(second_hand_position_auto_detection_log, minute_hand_position_auto_detection_log, second_hand_correction_pulse_rate, minute_hand_correction_pulse_rate, frequent_pulse_controller_level_log, importTime);
		}

		private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] second_hand_position_auto_detection_log, byte[] minute_hand_position_auto_detection_log,
																			byte[] second_hand_correction_pulse_rate, byte[] minute_hand_correction_pulse_rate,
																			byte[] frequent_pulse_controller_level_log, long importTime) {
			AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[1];
			ret[0] = new AutoHandSetSecondFormatInfo();

			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(second_hand_position_auto_detection_log));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minute_hand_position_auto_detection_log));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(second_hand_correction_pulse_rate));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minute_hand_correction_pulse_rate));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequent_pulse_controller_level_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			int length = Math.max(Math.max(Math.max(Math.max(second_hand_position_auto_detection_log.length, minute_hand_position_auto_detection_log.length), second_hand_correction_pulse_rate.length), minute_hand_correction_pulse_rate.length), frequent_pulse_controller_level_log.length);
			for (int i = 0; i < length; i++) {
				if (now_time < importTime) {
					break;
				}
				int index = (12 + i - offset) / 12;
				if (ret.length <= index) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new AutoHandSetSecondFormatInfo();
				}
				if (i < second_hand_position_auto_detection_log.length) {
					int second_hand_position_auto_detection_max_value = second_hand_position_auto_detection_log[i] & 0x0f;
					// Bit 0x10 is the polarity error and bit 0x20 the gear error. Both are
					// OR-accumulated across the day.
					boolean second_hand_position_auto_detection_polarity_error = (second_hand_position_auto_detection_log[i] & 0x10) != 0;
					boolean second_hand_position_auto_detection_gear_error = (second_hand_position_auto_detection_log[i] & 0x20) != 0;
					// The max value starts at -1, so a reading of 0 still replaces it. Afterwards
					// the bucket keeps the largest low nibble seen that day.
					if (ret[index].mSecondHandPositionAutoDetectionMaxValue < second_hand_position_auto_detection_max_value) {
						ret[index].mSecondHandPositionAutoDetectionMaxValue = second_hand_position_auto_detection_max_value;
					}
					ret[index].mSecondHandPositionAutoDetectionPolarityError |= second_hand_position_auto_detection_polarity_error;
					ret[index].mSecondHandPositionAutoDetectionGearError |= second_hand_position_auto_detection_gear_error;
				}
				if (i < minute_hand_position_auto_detection_log.length) {
					int minute_hand_position_auto_detection_max_value = minute_hand_position_auto_detection_log[i] & 0x0f;
					boolean minute_hand_position_auto_detection_gear_error = (minute_hand_position_auto_detection_log[i] & 0x20) != 0;
					if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < minute_hand_position_auto_detection_max_value) {
						ret[index].mMinuteHandPositionAutoDetectionMaxValue = minute_hand_position_auto_detection_max_value;
					}
					ret[index].mMinuteHandPositionAutoDetectionGearError |= minute_hand_position_auto_detection_gear_error;
				}
				// Each flag needs all three source arrays to reach index i. A shorter array skips
				// the check for that entry; it does not fail.
				if (i < second_hand_position_auto_detection_log.length && i < second_hand_correction_pulse_rate.length && i < frequent_pulse_controller_level_log.length) {
					int frequentPulseControllerLevelLog = frequent_pulse_controller_level_log[i] & 0x0f;
					int secondHandPositionAutoDetectionLog = second_hand_position_auto_detection_log[i] & 0x0f;
					int secondHandCorrectionPulseRate = second_hand_correction_pulse_rate[i] & 0xff;

					// The second hand is flagged when the low nibble of the pulse controller level
					// is 11, the detection max is 0, and the correction rate byte is 90 to 100
					// inclusive. Flags are OR-ed, so one matching slot marks the whole day.
					ret[index].mPulseControllerError |= ((frequentPulseControllerLevelLog == 11) && (secondHandPositionAutoDetectionLog == 0) && (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100));
				}
				if (i < minute_hand_position_auto_detection_log.length && i < minute_hand_correction_pulse_rate.length && i < frequent_pulse_controller_level_log.length) {
					// The minute hand uses the high nibble of the same pulse controller byte. The
					// second hand uses the low nibble.
					int frequentPulseControllerLevelLog = (frequent_pulse_controller_level_log[i] >> 4) & 0x0f;
					int minuteHandPositionAutoDetectionLog = minute_hand_position_auto_detection_log[i] & 0x0f;
					int minuteHandCorrectionPulseRate = minute_hand_correction_pulse_rate[i] & 0xff;

					ret[index].mPulseControllerError |= ((frequentPulseControllerLevelLog == 11) && (minuteHandPositionAutoDetectionLog == 0) && (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100));
				}
				now_time -= two_hours_millis;
			}

			return ret;
		}

	}

	public static class WatchGoogleAnalyticsInfoVer14 extends WatchGoogleAnalyticsInfoAfterVer2Base {

		/**
		 * Package-private, so only code in this package can create this version directly.
		 */
		WatchGoogleAnalyticsInfoVer14(long importTime, byte[] data) {
			super(importTime, data);
		}

		@Override
		public boolean isEnableDataSize() {
			// This format is valid only at exactly 476 bytes.
			return (mData.length == 476);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}
	}

}
