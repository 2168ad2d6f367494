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

	protected final byte[] mData;

	/**
	 * Each entry's calendar holds the start of a two-hour slot in UTC.
	 */
	public static class GetTimeLogInfo {
		/**
		 * Date when the count was acquired.
		 */
		public Calendar mCalendar;

		/** Number of radio signal reception counts */
		public int mRadioSignalCount;

		/** GPS time acquisition location notification count */
		public int mGpsTimePlaceCount;
	}

	/**
	 * -1 in a count means no log slot was applied to that bucket, as distinct from a count of
	 * zero.
	 */
	public static class HeavyLoadOperationInfo {
		/** Number of light operations */
		public int mLightCount = -1;
		/** Number of buzzer operations */
		public int mBuzzerCount = -1;
		/** Number of tidal calculation operations */
		public int mTideCalcCount = -1;
	}

	/**
	 * A max value of -1 means no detection data reached the bucket. The flags start false and can
	 * only become true.
	 */
	public static class AutoHandSetSecondFormatInfo {
		/** Max value of second hand position automatic detection */
		public int mSecondHandPositionAutoDetectionMaxValue = -1;
		/** Whether a second hand position automatic detection polarity error occurred */
		public boolean mSecondHandPositionAutoDetectionPolarityError = false;
		/** Whether a second hand position automatic detection gear error occurred */
		public boolean mSecondHandPositionAutoDetectionGearError = false;

		/** Max value of minute hand position automatic detection */
		public int mMinuteHandPositionAutoDetectionMaxValue = -1;
		/** Whether a minute hand position automatic detection gear error occurred */
		public boolean mMinuteHandPositionAutoDetectionGearError = false;

		/** Fast pulse controller display error occurrence */
		public boolean mPulseControllerError = false;

	}

	/**
	 * Auto Hand Set log information
	 */
	public static class AutoHandSetInfo {
		/**
		 * The number of hands adjusted by automatic hand adjustment
		 */
		public int mAutoHandSetHands;
		/**
		 * Start time
		 */
		public Calendar mCalendar;
	}

	/**
	 * The offsets tile exactly the 314 bytes that isEnableDataSize requires. There are 24 records
	 * of 10 bytes (24 × 10 = 240) with per-record fields 0 to 9, then 7 records of 2 bytes at 240
	 * to 253 (7 × 2 = 14). Single fields follow from 254 to 313. Moving any index or length shifts
	 * every later field.
	 */
	public static class WatchGoogleAnalyticsInfoVer19 extends WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoAfterVer2Base {
		/** Latest Battery Log */
		private static final int LATEST_BATTERY_LOG_INDEX = 254;
		private static final int LATEST_BATTERY_LOG_LENGTH = 1;
		/** Latest temperature information */
		private static final int LATEST_TEMPERATURE_LOG_INDEX = 255;
		private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;
		/** First Time in Deep Sleep */
		private static final int FIRST_SLEEP_TIME_LOG_INDEX = 310;
		private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;
		/** Latest Time in Deep Sleep */
		private static final int SLEEP_TIME_LOG_INDEX = 312;
		private static final int SLEEP_TIME_LOG_LENGTH = 2;

		/** Battery level log every eight hours */
		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 256;
		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;
		/** Temperature log every eight hours */
		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 274;
		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;
		/** Power generation log every eight hours */
		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 292;
		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;
		/** Battery level log every two hours */
		private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 3;
		private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;
		/** Temperature log every two hours */
		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 4;
		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;
		/** Power generation log every two hours */
		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 5;
		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;
		/** Heavy load operation information */
		private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 9;
		private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;
		/** Second hand automatic correction pulse rate information */
		private static final int SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 0;
		private static final int SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;
		/** Minute hand auto correction pulse rate information */
		private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 1;
		private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;
		/** Frequent pulse controller display information */
		private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 2;
		private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;
		/** Radio wave system log information */
		private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 6;
		private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;
		/** Radio wave auto time adjustment log information */
		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 241;
		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;
		/** BLE auto time setting trial log information */
		private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 240;
		private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;
		/** Second hand position automatic detection log */
		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 7;
		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;
		/** Minute hand position automatic detection log */
		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 8;
		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int DATA_A_ONE_LENGTH = 10;
		private static final int DATA_A_COUNT = 24;
		private static final int DATA_B_ONE_LENGTH = 2;
		private static final int DATA_B_COUNT = 7;

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType type) {
			// The arguments pass battery two-hour then eight-hour data, followed by temperature in
			// the same order.
			return getBatteryPeakOnWeekLog(type, getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH),
					getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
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
		public int[] getSleepTime(long time) {
			return new int[]{0};
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long time) {
			// Only the eight-hour series feeds this total. Out-of-range codes reach the base
			// calculation as -1.
			byte[] everyEightHoursData = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int[] everyEightHoursChargePower = new int[everyEightHoursData.length];
			for (int i = 0; i < everyEightHoursData.length; i++) {
				everyEightHoursChargePower[i] = convertChargePowerFromWatchData(everyEightHoursData[i]);
			}
			return getChargePowerTotalOneWeekLog(everyEightHoursChargePower, time);
		}

		/**
		 * Converts charge information on the device to the actual value.
		 * @param chargePowerFromWatchData Charge information extracted from device data
		 * @return Actual charge value, or -1 if the value is out of range
		 */
		private int convertChargePowerFromWatchData(byte chargePowerFromWatchData) {
			// Masking reads the byte as 0 to 255, so codes of 0x80 and above take the out-of-range
			// branch instead of going negative.
			int data = chargePowerFromWatchData & 0xFF;
			// Codes map to three scales. 0x00 to 0x09 give 0 to 9. 0x0A to 0x13 give steps of 10,
			// from (10 − 9) × 10 = 10 to (19 − 9) × 10 = 100. 0x14 to 0x1C give steps of 100, from
			// (20 − 18) × 100 = 200 to (28 − 18) × 100 = 1000. Anything from 0x1D up returns -1.
			if (data < 0x0A) {
				return data;
			} else if (data < 0x14) {
				return (data - 9) * 10;

			} else if (data < 0x1D) {
				return (data - 18) * 100;
			} else {
				// 範囲外の値の場合
				return -1;
			}
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Both series go through the same conversion, so -1 can appear in either array.
			byte[] everyTwoHoursData = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			int[] everyTwoHoursChargePower = new int[everyTwoHoursData.length];
			for (int i = 0; i < everyTwoHoursData.length; i++) {
				everyTwoHoursChargePower[i] = convertChargePowerFromWatchData(everyTwoHoursData[i]);
			}
			byte[] everyEightHoursData = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int[] everyEightHoursChargePower = new int[everyEightHoursData.length];
			for (int i = 0; i < everyEightHoursData.length; i++) {
				everyEightHoursChargePower[i] = convertChargePowerFromWatchData(everyEightHoursData[i]);
			}
			return getChargePowerOneWeekLog(everyTwoHoursChargePower, everyEightHoursChargePower);
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {

			// ログなし
			return Collections.emptyList();


		}


		@Override
		public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(final long time) {
			// ログ情報
			return getAutoHandSetSecondFormatLog(
					getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT),
					time);
		}

		/**
		 * Folds the per-slot hand logs into buckets of 12 two-hour slots. The result has at least
		 * one element, and bucket 0 holds the slots after the last 00:00 UTC before import.
		 */
		private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(final byte[] secondHandPositionAutoDetectionLogData,
				final byte[] minuteHandPositionAutoDetectionLogData, final byte[] secondHandCorrectionPulseRateData,
				final byte[] minuteHandCorrectionPulseRateData, final byte[] frequentPulseControllerLevelLogData, final long time) {
			// 情報を12時間毎にまとめて持つ
			AutoHandSetSecondFormatInfo[] infoArray = new AutoHandSetSecondFormatInfo[1];
			infoArray[0] = new AutoHandSetSecondFormatInfo();

			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));

			// ログの2時間の区切り直後をもとに配列に入れる, 最後の時刻以前のデータを無視する
			long targetTime = (getImportTime() / TimeUnit.HOURS.toMillis(2)) * TimeUnit.HOURS.toMillis(2);
			// 取り込み時刻の2時間単位のインデックス
			int offsetLogIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

			// The arrays may differ in length, and the loop runs to the longest one. Each field
			// below is read only while i is inside its own array.
			int logDataMaxLenght = Math.max(Math.max(Math.max(Math.max(
					secondHandPositionAutoDetectionLogData.length,
					minuteHandPositionAutoDetectionLogData.length),
					secondHandCorrectionPulseRateData.length),
					minuteHandCorrectionPulseRateData.length),

					frequentPulseControllerLevelLogData.length);

			// Slots are walked newest first, one per two hours, until the data runs out or a slot
			// starts before time. A slot starting exactly at time is still included. Flooring the
			// epoch millis to two hours lands on even UTC hours. Each bucket gathers 12 slots with
			// boundaries at 00:00 UTC. Example: an import at 05:30 UTC gives a first slot of 04:00
			// and an offset of 2. Then i=0 and i=1 go to bucket 0, i=2 (00:00) through i=13 go to
			// bucket 1, and i=14 onward go to bucket 2. When the import hour is 00 or 01 the
			// offset is 0, so i=0 already lands in bucket 1 and bucket 0 keeps its defaults.
			for (int i = 0; i < logDataMaxLenght && !(targetTime < time); i++, targetTime -= TimeUnit.HOURS.toMillis(2)) {
				// 12時間区切りの配列に入れる
				int positionArrayIndex = (i + 12 - offsetLogIndex) / 12;
				// 足りない場合は追加する
				if (infoArray.length < positionArrayIndex + 1) {
					// The bucket index rises by at most one per slot, so growing by one and
					// filling only the new last element never leaves a null behind.
					infoArray = Arrays.copyOf(infoArray, positionArrayIndex + 1);

					infoArray[positionArrayIndex] = new AutoHandSetSecondFormatInfo();
				}

				// 0～3bitが値、4bit目が極性エラー、5bit目がギアエラー
				if (i < secondHandPositionAutoDetectionLogData.length) {
					byte sl = secondHandPositionAutoDetectionLogData[i];
					int value = sl & 0x0F;
					boolean polarityError = (sl & 0x10) != 0;
					boolean gearError = (sl & 0x20) != 0;
					final AutoHandSetSecondFormatInfo info = infoArray[positionArrayIndex];

					// Starting from -1, any 4-bit value 0 to 15 replaces it, and the bucket keeps
					// the highest value among its slots.
					if (info.mSecondHandPositionAutoDetectionMaxValue < value) {
						info.mSecondHandPositionAutoDetectionMaxValue = value;
					}
					// OR keeps an error once any slot in the bucket reported it.
					info.mSecondHandPositionAutoDetectionPolarityError = info.mSecondHandPositionAutoDetectionPolarityError | polarityError;
					info.mSecondHandPositionAutoDetectionGearError = info.mSecondHandPositionAutoDetectionGearError | gearError;
				}

				if (i < minuteHandPositionAutoDetectionLogData.length) {
					byte ml = minuteHandPositionAutoDetectionLogData[i];
					int value = ml & 0x0F;
					// 極性はないことにする
					boolean gearError = (ml & 0x20) != 0;
					final AutoHandSetSecondFormatInfo info = infoArray[positionArrayIndex];

					if (info.mMinuteHandPositionAutoDetectionMaxValue < value) {
						info.mMinuteHandPositionAutoDetectionMaxValue = value;
					}
					info.mMinuteHandPositionAutoDetectionGearError = info.mMinuteHandPositionAutoDetectionGearError | gearError;
				}


				// フリークエントパルスコントローラーの表示エラーのチェック（秒）
				if (i < secondHandPositionAutoDetectionLogData.length &&
						i < secondHandCorrectionPulseRateData.length &&
						i < frequentPulseControllerLevelLogData.length) {


					// PulseControllerが0x0B、HandPositionが0、CorrectionPulseRateが90～100
					if ((frequentPulseControllerLevelLogData[i] & 0x0F) == 0x0B
							&& (secondHandPositionAutoDetectionLogData[i] & 0x0F) == 0x00
							&& 90 <= (secondHandCorrectionPulseRateData[i] & 0xFF) && (secondHandCorrectionPulseRateData[i] & 0xFF) <= 100) {
						// The second-hand check uses the low nibble of the controller byte and the
						// minute-hand check below uses the high nibble. Both set this one flag, so
						// a bucket does not record which hand triggered it. The rate bounds 90 and
						// 100 are inclusive and read unsigned.
						infoArray[positionArrayIndex].mPulseControllerError = true;

					}

				}


				// フリークエントパルスコントローラーの表示エラーのチェック（分）
				if (i < minuteHandPositionAutoDetectionLogData.length &&
						i < minuteHandCorrectionPulseRateData.length &&
						i < frequentPulseControllerLevelLogData.length) {


					// PulseController(上位4bit)が0x0B、HandPositionが0、CorrectionPulseRateが90～100
					if (((frequentPulseControllerLevelLogData[i] >> 4) & 0x0F) == 0x0B
							&& (minuteHandPositionAutoDetectionLogData[i] & 0x0F) == 0x00
							&& 90 <= (minuteHandCorrectionPulseRateData[i] & 0xFF) && (minuteHandCorrectionPulseRateData[i] & 0xFF) <= 100) {
						infoArray[positionArrayIndex].mPulseControllerError = true;

					}

				}



			}
			return infoArray;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long time) {
			final byte[] heavyLoadOpeData = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			// 潮汐計算のデータはない
			final byte[] tideSystemData = new byte[0];

			// tideSystemData is always empty here, so mTideCalcCount stays -1 in every bucket.
			return getHeavyLoadOperationLog(heavyLoadOpeData, tideSystemData, time);

		}

		/**
		 * Same slot walk and bucketing as the hand-detection log. Light and buzzer counts are
		 * summed per bucket.
		 */
		private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(final byte[] heavyLoadOpeData, final byte[] tideSystemData, final long time) {
			// 情報を12時間毎にまとめて持つ
			HeavyLoadOperationInfo[] infoArray = new HeavyLoadOperationInfo[1];
			infoArray[0] = new HeavyLoadOperationInfo();

			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));

			long targetTime = (getImportTime() / TimeUnit.HOURS.toMillis(2)) * TimeUnit.HOURS.toMillis(2);
			int offsetLogIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

			int logDataMaxLength = Math.max(heavyLoadOpeData.length, tideSystemData.length);

			for (int i = 0; i < logDataMaxLength && !(targetTime < time); i++, targetTime -= TimeUnit.HOURS.toMillis(2)) {
				// 12時間区切りの配列に入れる
				int positionArrayIndex = (i + 12 - offsetLogIndex) / 12;
				// 足りない場合は追加する
				if (infoArray.length < positionArrayIndex + 1) {
					infoArray = Arrays.copyOf(infoArray, positionArrayIndex + 1);

					infoArray[positionArrayIndex] = new HeavyLoadOperationInfo();
				}

				// 下位4bitがライト回数、上位4bitがブザー回数
				if (i < heavyLoadOpeData.length) {
					byte operation = heavyLoadOpeData[i];
					int lightCount = operation & 0x0F;
					// Masking after the shift drops the sign bits that a negative byte would
					// extend, keeping the buzzer count in 0 to 15.
					int buzzerCount = (operation >> 4) & 0x0F;
					final HeavyLoadOperationInfo info = infoArray[positionArrayIndex];

					// -1 means no slot has reached this bucket yet, so the first value replaces it
					// instead of being added. A bucket with no data reads -1, while one whose
					// slots all held zero reads 0.
					if (info.mLightCount < 0) {
						info.mLightCount = lightCount;
					} else {
						info.mLightCount = info.mLightCount + lightCount;
					}
					if (info.mBuzzerCount < 0) {
						info.mBuzzerCount = buzzerCount;
					} else {
						info.mBuzzerCount = info.mBuzzerCount + buzzerCount;
					}
				}

				if (i < tideSystemData.length) {
					int tideCalcCount = tideSystemData[i] & 0x0F;
					final HeavyLoadOperationInfo info = infoArray[positionArrayIndex];

					if (info.mTideCalcCount < 0) {
						info.mTideCalcCount = tideCalcCount;
					} else {
						info.mTideCalcCount = info.mTideCalcCount + tideCalcCount;
					}
				}
			}
			return infoArray;
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			byte[] libWaveSystemData = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getGetTimeLogHistory(libWaveSystemData);

		}

		/**
		 * Unlike the bucketed logs, this keeps every entry and applies no cutoff time. Entries are
		 * newest first, each dated at its slot start. mGpsTimePlaceCount is not set here and stays
		 * 0.
		 */
		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(final byte[] radioWaveSystemData) {
			List<GetTimeLogInfo> list = new ArrayList<>();
			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemData));

			// 2時間毎に遡って時刻を割り当てる
			long targetTime = (getImportTime() / TimeUnit.HOURS.toMillis(2)) * TimeUnit.HOURS.toMillis(2);
			for (int i = 0; i < radioWaveSystemData.length; i++) {
				GetTimeLogInfo info = new GetTimeLogInfo();
				Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
				// A new calendar per entry keeps the list items from sharing one instance.
				calendar.setTimeInMillis(targetTime);
				info.mCalendar = calendar;
				// 下位2bitが電波受信回数
				info.mRadioSignalCount = radioWaveSystemData[i] & 0x03;
				list.add(info);
				targetTime -= TimeUnit.HOURS.toMillis(2);
			}
			return list;
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			return 0;
		}

		@Override
		public boolean isEnableDataSize() {
			// 314 is the end of the last field, the sleep time log at 312 plus 2 bytes.
			return mData.length == 314;
		}


		/**
		 * @param data Watch data stored in the device
		 */
		public WatchGoogleAnalyticsInfoVer19(long importTime, byte[] data) {
			super(importTime, data);
		}



		@Override
		public boolean hasWatchStatusData() {
			return true;
		}

		@Override
		public void getJSONData(JSONObject jObj) throws JSONException {
			jObj.accumulate("[A-1] second_hand_correction_pulse_rate", toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-2] minute_hand_correction_pulse_rate", toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-3] frequent_pulse_controller_level_log", toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-5] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-6] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-7] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-8] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-9] second_hand_position_auto_detection_log", toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-10] minute_hand_position_auto_detection_log", toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[A-12] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			jObj.accumulate("[B-1] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			jObj.accumulate("[B-2] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			jObj.accumulate("[C-1] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
			jObj.accumulate("[C-2] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
			jObj.accumulate("[C-3] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
			jObj.accumulate("[C-4] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
			jObj.accumulate("[C-5] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
			jObj.accumulate("[C-6] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
			jObj.accumulate("[C-7] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
		}
	}
}
