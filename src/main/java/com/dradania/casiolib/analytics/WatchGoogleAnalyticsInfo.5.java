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

public abstract class WatchGoogleAnalyticsInfo {
	/**
	 * A -1 maximum means no detection byte reached that day.
	 */
	public static class AutoHandSetSecondFormatInfo {

		public int mSecondHandPositionAutoDetectionMaxValue = -1;
		public boolean mSecondHandPositionAutoDetectionPolarityError;
		public boolean mSecondHandPositionAutoDetectionGearError;
		public int mMinuteHandPositionAutoDetectionMaxValue = -1;
		public boolean mMinuteHandPositionAutoDetectionGearError;
		public boolean mPulseControllerError;
	}
	public static class AutoHandSetInfo {
		public Calendar mCalendar;
		public int mAutoHandSetHands;
	}
	public static class GetTimeLogInfo {
		public Calendar mCalendar;
		public int mRadioSignalCount;
		public int mGpsTimePlaceCount;
	}
	/**
	 * -1 in a count means no slot of that day fed it.
	 */
	public static class HeavyLoadOperationInfo {

		public int mLightCount = -1;
		public int mBuzzerCount = -1;
		public int mTideCalcCount = -1;
	}
	/**
	 * Decodes one fixed-layout analytics byte array. Every field sits at a fixed offset given by
	 * the INDEX and LENGTH pairs below.
	 */
	public static class WatchGoogleAnalyticsInfoVer14 extends WatchGoogleAnalyticsInfoAfterVer2Base {
		private static final int	MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;
		private static final int	MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int	MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;
		private static final int	MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int	FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;
		private static final int	FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;
		private static final int	RADIO_WAVE_SYSTEM_LOG_INDEX = 11;
		private static final int	RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

		private static final int	RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 385;
		private static final int	RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 6;
		private static final int	EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 7;
		private static final int	EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 8;
		private static final int	EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
		private static final int	RECOVER_SYSTEM_LOG_INDEX = 9;
		private static final int	RECOVER_SYSTEM_LOG_LENGTH = 1;

		private static final int	SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;
		private static final int	SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int	SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;
		private static final int	SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int	SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;
		private static final int	SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 13;
		private static final int	MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	HOUR_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 14;
		private static final int	HOUR_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	HEAVY_LOAD_OPERATION_LOG_INDEX = 15;
		private static final int	HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

		/**
		 * 400..403 are single bytes; 403 is held reserved.
		 */
		private static final int	LATEST_BATTERY_LOG_INDEX = 400;
		private static final int	LATEST_BATTERY_LOG_LENGTH = 1;

		private static final int	LATEST_TEMPERATURE_LOG_INDEX = 401;
		private static final int	LATEST_TEMPERATURE_LOG_LENGTH = 1;

		private static final int	LATEST_POWER_GENERATION_LOG_INDEX = 402;
		private static final int	LATEST_POWER_GENERATION_LOG_LENGTH = 1;

		private static final int	LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 403;
		private static final int	LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

		/**
		 * The three eight-hour logs lie back to back, 18 bytes each (404, 422, 440). The sleep and
		 * key-count fields follow at 458 onward. Changing a length here shifts every later offset.
		 */
		private static final int	EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 404;
		private static final int	EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

		private static final int	EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 422;
		private static final int	EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

		private static final int	EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 440;
		private static final int	EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

		private static final int	FIRST_SLEEP_TIME_LOG_INDEX = 458;
		private static final int	FIRST_SLEEP_TIME_LOG_LENGTH = 2;

		private static final int	SLEEP_TIME_LOG_INDEX = 460;
		private static final int	SLEEP_TIME_LOG_LENGTH = 2;

		/**
		 * A two-byte field ending at 463, so the next field read starts at 464.
		 */
		private static final int	DEX_KSW_CT_LOG_INDEX = 462;

		private static final int	DEX_KSW_CT_LOG_LENGTH = 2;

		private static final int	DEX_KEY_CT_MODE_DEX_LOG_INDEX = 465;
		private static final int	DEX_KEY_CT_MODE_DEX_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_WT_LOG_INDEX = 466;
		private static final int	DEX_KEY_CT_MODE_WT_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_STW_LOG_INDEX = 467;
		private static final int	DEX_KEY_CT_MODE_STW_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_TMR_LOG_INDEX = 468;
		private static final int	DEX_KEY_CT_MODE_TMR_LOG_LENGTH = 1;

		/**
		 * Feeds the base both the two-hour and the eight-hour battery and temperature logs.
		 */
		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType type) {
			return getBatteryPeakOnWeekLog(
					type,
					getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, 16, 24),
					getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH),
					getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, 16, 24),
					getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
		}

		/**
		 * Maps a watch charge code to a power value in three bands: 0..9 stay as is, 10..19 become
		 * (x-9)*10 (10..100), and 20..28 become (x-18)*100 (200..1000). Any code above 28 gives
		 * -1. For example, 12 gives 30 and 25 gives 700.
		 */
		private int convertChargePowerFromWatchData(byte x) {
			int ret = -1;
			int _x = (x & 0xFF);
			if (_x <= 9) {
				ret = _x;
			} else if (_x <= 19) {
				final int _ret = _x - 9;
				ret = _ret * 10;
			} else if (_x <= 28) {
				final int _ret = _x - 18;
				ret = _ret * 100;
			}
			return ret;
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Each byte is converted before the base sees it. Codes over 28 therefore reach it as
			// -1.
			byte[] every_two_hours_power_generation_log = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, 16, 24);
			int [] every_two_hours_power_generation_data = new int[every_two_hours_power_generation_log.length];
			for (int i = 0; i < every_two_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_two_hours_power_generation_log[i]);
				every_two_hours_power_generation_data[i] = power;
			}

			// The eight-hour log goes through the same conversion as the two-hour one.
			byte[] every_eight_hours_power_generation_log = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int [] every_eight_hours_power_generation_data = new int[every_eight_hours_power_generation_log.length];
			for (int i = 0; i < every_eight_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_eight_hours_power_generation_log[i]);
				every_eight_hours_power_generation_data[i] = power;
			}

			return getChargePowerOneWeekLog(
					every_two_hours_power_generation_data, every_eight_hours_power_generation_data);
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long baseTime) {
			byte[] every_eight_hours_power_generation_log = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int [] every_eight_hours_power_generation_data = new int[every_eight_hours_power_generation_log.length];
			for (int i = 0; i < every_eight_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_eight_hours_power_generation_log[i]);
				every_eight_hours_power_generation_data[i] = power;
			}

			return getChargePowerTotalOneWeekLog(every_eight_hours_power_generation_data, baseTime);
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
		public int[] getSleepTime(long importTime) {
			// Always returns one zero slot, whatever the import time.
			return new int[1];
		}


		@Override
		public int getAutoTimeCountOtherBLE() {
			// なし
			return 0;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			// Collections.EMPTY_LIST cannot be changed, so a caller that adds to it gets an
			// exception.
			return Collections.EMPTY_LIST;
		}


		public WatchGoogleAnalyticsInfoVer14(long importTime, byte[] data) {
			super(importTime, data);

		}


		/**
		 * Sums per-day light, buzzer and tide counts from two-hour slot bytes, newest first. Index
		 * 0 is the import day.
		 */
		private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long baseTime) {
			// Always holds at least one day, even when both inputs are empty.
			HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[] { new HeavyLoadOperationInfo() };

			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));


			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			// Flooring epoch millis to two hours aligns the slot to an even UTC hour, which
			// matches now. For example, 13:47 UTC gives the 12:00 slot and now=6.
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			// Walks back in time one slot per byte. It stops at the end of the longer array or
			// once a slot starts before baseTime.
			for (int i = 0, max = Math.max(heavyLoadOpeData.length, tideSystemData.length); i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				// Groups two-hour slots into UTC days, with 0 as the bucket of the import day. For
				// example, with now=5, slots i=0..4 go to 0, i=5..16 go to 1 and i=17..28 go to 2.
				// With now=0, slot 0 already goes to 1, so bucket 0 keeps its -1 defaults.
				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				// The index rises by at most one per step, so growing by one always fills the new
				// last slot. This leaves no null entry behind.
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new HeavyLoadOperationInfo();
				}
				if (i < heavyLoadOpeData.length) {
					// The low nibble holds the light count and the high nibble holds the buzzer
					// count.
					final int light = heavyLoadOpeData[i] & 0x0F;
					final int buzzer = (heavyLoadOpeData[i] >> 4) & 0x0F;
					// -1 means no sample has reached this day yet. The first sample replaces it;
					// later samples add to it.
					if (ret[index].mLightCount < 0) {
						ret[index].mLightCount = light;
					} else {
						ret[index].mLightCount += light;
					}
					if (ret[index].mBuzzerCount < 0) {
						ret[index].mBuzzerCount = buzzer;
					} else {
						ret[index].mBuzzerCount += buzzer;
					}
				}
				// Only the tide source fills mTideCalcCount. Since the public overload passes an
				// empty array, that field stays -1 there.
				if (i < tideSystemData.length) {
					final int tide = tideSystemData[i] & 0x0F;
					if (ret[index].mTideCalcCount < 0) {
						ret[index].mTideCalcCount = tide;
					} else {
						ret[index].mTideCalcCount += tide;
					}
				}
			}

			return ret;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long baseTime) {
			// The tide input is empty here, so mTideCalcCount is always -1 in the result.
			return getHeavyLoadOperationLog(
					getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, 16, 24),
					new byte[0],
					baseTime);
		}

		/**
		 * Sums per-day sleep time from two-hour slot bytes. The day bucketing matches the
		 * heavy-load log.
		 */
		private int[] getSleepTime(byte[] sleepTimeData, long baseTime) {
			int[] ret = new int[1];
			// -1 marks a day with no sample.
			Arrays.fill(ret, -1);

			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeData));

			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			for (int i = 0, max = sleepTimeData.length; i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				// Each count in the low nibble stands for ten units, so 0x03 gives 30.
				int tmp = (sleepTimeData[i] & 0x0F) * 10;

				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				// Arrays.copyOf pads with 0, not -1. So only bucket 0 can stay at -1, and later
				// buckets simply add.
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
				}
				if (ret[index] < 0) {
					ret[index] = tmp;
				} else {
					ret[index] += tmp;
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret));
			return ret;
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] radioWaveSystemData) {
			List<GetTimeLogInfo> ret = new ArrayList<GetTimeLogInfo>();

			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemData));

			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			// Unlike the other logs, this one is not cut at baseTime. It gives one entry per byte,
			// each stamped with its slot start in UTC and stepping back two hours.
			for (int i = 0; i < radioWaveSystemData.length; i++, time -= TWO_HOURS) {
				GetTimeLogInfo info = new GetTimeLogInfo();

				Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
				cal.setTimeInMillis(time);
				info.mCalendar = cal;
				// Only the low two bits count. mGpsTimePlaceCount stays 0.
				info.mRadioSignalCount = radioWaveSystemData[i] & 0x03;

				ret.add(info);
			}

			return ret;
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			return getGetTimeLogHistory(
					getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, 16, 24));
		}
		/**
		 * Combines the hand-detection, correction-rate and controller-level logs into one record
		 * per day.
		 */
		private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(
				byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
				byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData, byte[] frequentPulseControllerLevelLogData,
				long baseTime) {

			AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[] { new AutoHandSetSecondFormatInfo() };
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));


			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			// Runs as long as any of the five logs still has a byte for the slot.
			for (int i = 0, max = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length, minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length), minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
					i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				// Uses the same day bucketing as the heavy-load log. A new bucket starts with -1
				// maxima and no error flags.
				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new AutoHandSetSecondFormatInfo();
				}
				if (i < secondHandPositionAutoDetectionLogData.length) {  // 秒針位置自動検出ログ
					final int value = secondHandPositionAutoDetectionLogData[i] & 0x0F;
					// Bits 0..3 hold the detection value, bit 4 (0x10) the polarity error and bit
					// 5 (0x20) the gear error. The minute-hand log uses only the gear bit.
					final boolean polarityError = (secondHandPositionAutoDetectionLogData[i] & 0x10) != 0x00;
					final boolean gearError = (secondHandPositionAutoDetectionLogData[i] & 0x20) != 0x00;
					// Keeps the highest detection value of the day. Any value, being 0..15,
					// replaces the -1 start.
					if (ret[index].mSecondHandPositionAutoDetectionMaxValue < value) {
						ret[index].mSecondHandPositionAutoDetectionMaxValue = value;
					}
					// Error flags are ORed, so one flagged slot marks the whole day.
					ret[index].mSecondHandPositionAutoDetectionPolarityError |= polarityError;
					ret[index].mSecondHandPositionAutoDetectionGearError |= gearError;
				}
				if( i < minuteHandPositionAutoDetectionLogData.length ) {  // 分針位置自動検出ログ
					final int value = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
					final boolean gearError = (minuteHandPositionAutoDetectionLogData[i] & 0x20) != 0x00;
					if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < value) {
						ret[index].mMinuteHandPositionAutoDetectionMaxValue = value;
					}
					ret[index].mMinuteHandPositionAutoDetectionGearError |= gearError;
				}
				// パルス制御エラー判定: 制御レベル0x0B、検出値0、補正パルス率90～100
				if (i < secondHandPositionAutoDetectionLogData.length
						&& i < secondHandCorrectionPulseRateData.length
						&& i < frequentPulseControllerLevelLogData.length) {
					// The second hand reads the low nibble of the shared controller-level byte;
					// the minute hand reads the high nibble. Both need level 0x0B, detection 0 and
					// a correction rate of 90..100 inclusive to set the error.
					final int frequentPulseControllerLevel = frequentPulseControllerLevelLogData[i] & 0x0F;
					final int secondHandPositionAutoDetection = secondHandPositionAutoDetectionLogData[i] & 0x0F;
					final int secondHandCorrectionPulseRate = secondHandCorrectionPulseRateData[i] & 0xFF;
					ret[index].mPulseControllerError |= (frequentPulseControllerLevel == 0x0B)
							&& (secondHandPositionAutoDetection == 0x00)
							&& (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100);
				}
				if (i < minuteHandPositionAutoDetectionLogData.length
						&& i < minuteHandCorrectionPulseRateData.length
						&& i < frequentPulseControllerLevelLogData.length) {
					final int frequentPulseControllerLevel = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0F;
					final int minuteHandPositionAutoDetection = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
					final int minuteHandCorrectionPulseRate = minuteHandCorrectionPulseRateData[i] & 0xFF;
					ret[index].mPulseControllerError |= (frequentPulseControllerLevel == 0x0B)
							&& (minuteHandPositionAutoDetection == 0x00)
							&& (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100);
				}
			}

			return ret;
		}

		@Override
		public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long baseTime) {
			return getAutoHandSetSecondFormatLog(
					getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24),
					getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24),
					getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24),
					getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24),
					getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, 16, 24),
					baseTime);
		}

		/* (非 Javadoc)
		 * @see com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo#getJSONData(org.json.JSONObject)
		 */
		@Override
		public void getJSONData(JSONObject jsonData) throws JSONException {
			jsonData.accumulate("[A-1] second_hand_movement_pulse_rate", toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-2] minute_hand_movement_pulse_rate", toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-3] second_hand_correction_pulse_rate", toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-4] minute_hand_correction_pulse_rate", toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-5] frequent_pulse_controller_level_log", toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-6] ble_sleep_time_log", toHexStringForJSON(5, 0x01, 16, 24));
			jsonData.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-11] ble_system_log", toHexStringForJSON(10, 0x01, 16, 24));
			jsonData.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-13] second_hand_position_auto_detection_log", toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-14] minute_hand_position_auto_detection_log", toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-15] hour_hand_position_auto_detection_log", toHexStringForJSON(HOUR_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, HOUR_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-16] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, 16, 24));
			// Keys keep their label prefixes. B-4 comes before B-3 here, so output order follows
			// these calls, not the labels.
			jsonData.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(384, 0x01, 2, 7));
			jsonData.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, 2, 7));
			// Unlike the A and B groups above, the C and D groups use the two-argument form.
			jsonData.accumulate("[C-1] crown_rotation_count", toHexStringForJSON(398, 0x02));
			jsonData.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
			jsonData.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
			jsonData.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
			jsonData.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
			jsonData.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
			jsonData.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
			jsonData.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
			jsonData.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
			jsonData.accumulate("[D-1] dex_ksw_ct_log", toHexStringForJSON(DEX_KSW_CT_LOG_INDEX, DEX_KSW_CT_LOG_LENGTH));
			jsonData.accumulate("[D-2] dex_key_ct_mode_bt_log", toHexStringForJSON(464, 1));
			jsonData.accumulate("[D-3] dex_key_ct_mode_dex_log", toHexStringForJSON(DEX_KEY_CT_MODE_DEX_LOG_INDEX, DEX_KEY_CT_MODE_DEX_LOG_LENGTH));
			jsonData.accumulate("[D-4] dex_key_ct_mode_wt_log", toHexStringForJSON(DEX_KEY_CT_MODE_WT_LOG_INDEX, DEX_KEY_CT_MODE_WT_LOG_LENGTH));
			jsonData.accumulate("[D-5] dex_key_ct_mode_stw_log", toHexStringForJSON(DEX_KEY_CT_MODE_STW_LOG_INDEX, DEX_KEY_CT_MODE_STW_LOG_LENGTH));
			jsonData.accumulate("[D-6] dex_key_ct_mode_tmr_log", toHexStringForJSON(DEX_KEY_CT_MODE_TMR_LOG_INDEX, DEX_KEY_CT_MODE_TMR_LOG_LENGTH));
			jsonData.accumulate("[D-7] dex_key_ct_mode_alm_log", toHexStringForJSON(469, 1));
			jsonData.accumulate("[D-8] dex_ble_stw_ct_log", toHexStringForJSON(470, 4));
			jsonData.accumulate("[D-9] dex_key_ct_mode_shift_log", toHexStringForJSON(474, 2));
		}
	}
}
