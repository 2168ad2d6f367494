/*
 * Holds a table of daylight-saving rule rows and answers whether an instant falls inside a rule's
 * summer-time period. Each row is 12 bytes decoded from a comma-separated rule file whose first
 * line is a header. Rule numbers 41 to 45 are worked out from fixed calendar arithmetic; all other
 * numbers look up the first matching table row and turn its BCD fields into start and end
 * calendars in the instant's year. Weekly scanning plus minute-level bisection finds the next or
 * previous DST change, and this drives getDstRule and the reverse lookups that map a time zone or
 * a start/end pair back to a rule number. The static checkDstRuleFile validates a file before
 * loading, and loadDstRules prefers a downloaded file and falls back to the bundled asset.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final public class DstRules
{
	/**
	 * Not read by any code in this class.
	 */
	public static final boolean ENABLE_LOG = false;

	/**
	 * A city rule number equal to this makes the private isSummerTime return true for every
	 * instant, before any table lookup or Ramadan test.
	 */
	final static public int DST_RULE_DST_ON = -1;

	/**
	 * 夏時間国データ
	 */
	final private List<byte[]> mData;

	/**
	 * load casts each decoded field to a byte, so a file value of 0xff arrives here as -1; a row
	 * holding it in any of its 12 bytes counts as undefined (see isUndefine).
	 */
	private static final byte UNDEFINE_DATA = -1;
	/**
	 * A file day value of 0xfe becomes -2 after the byte cast; it tells setDstStartData and
	 * setDstEndData to take the date from the week byte instead of the day byte.
	 */
	private static final byte UNUSE_DAY_DATA = -2;

	/** インデックス 夏時間国 No */
	private final static int INDEX_NO = 0;
	/** インデックス 開始 ~月 */
	private final static int INDEX_START_MONTH = 1;
	/** インデックス 開始 ~日 */
	private final static int INDEX_START_DAY = 2;
	/** インデックス 開始 ~番目の曜日 */
	private final static int INDEX_START_WEEK = 3;
	/** インデックス 開始 時 */
	private final static int INDEX_START_HOUR = 4;
	/** インデックス 開始 分 */
	private final static int INDEX_START_MINUTE = 5;
	/** インデックス 終了 ~月 */
	private final static int INDEX_END_MONTH = 6;
	/** インデックス 終了 ~日 */
	private final static int INDEX_END_DAY = 7;
	/** インデックス 終了 ~番目の曜日 */
	private final static int INDEX_END_WEEK = 8;
	/** インデックス 終了 時 */
	private final static int INDEX_END_HOUR = 9;
	/** インデックス 終了 分 */
	private final static int INDEX_END_MINUTE = 10;
	/** インデックス フラグ (夏時間国データ用) */
	private final static int INDEX_FLAG = 11;
	/** 開始終了の定義数 */
	private final static int DST_DEFINE_SIZE = 45;
	/** DSTルールのbyte配列の長さ */
	private final static int DST_RULE_VALUE_LENGTH = 12;
	/** BCDのビットShift数 */
	private final static int BCD_BIT_SHIFT = 4;
	/** BCDの開始終了の BCDデータの最終候補の数値 */
	private final static int LAST_WEEK_VALUE = 14;
	/** BCDのビットマスク 1111 */
	private final static int BCD_BIT_MASK = 0x0f;
	/** フラグのUTCフラグビットマスク 001 */
	private static final int FLAG_USE_UTC_MASK = 1;
	/** フラグの年越しフラグビットマスク 010 */
	private static final int FLAG_OVER_YEAR_MASK = FLAG_USE_UTC_MASK << 1;

	/**
	 * Reads the rule-number byte as unsigned 0..255, so that a number stored as 0x80 or above
	 * still compares correctly with an int rule number.
	 */
	private static final int NO_MASK = 0xff;
	/**
	 * 1時間のミリ秒
	 */
	private static final long DST_OFFSET_ONE_HOUR = TimeUnit.HOURS.toMillis(1);

	/**
	 * Only used by the table-rule path, when flag bit 0 asks for the start and end to be evaluated
	 * in UTC.
	 */
	private final static TimeZone TIME_ZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();
	/**
	 * Only used to format the debug log lines in checkDstRamadanPeriod.
	 */
	private final static CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

	/**
	 * The search methods only ever ask this predicate about an instant, so the same search serves
	 * table rules in getDstRule and a platform TimeZone in getDstRuleFromTimeZone.
	 */
	public static interface IDstCheckable
	{
		/**
		 * Returns whether the given epoch milliseconds fall inside summer time.
		 */
		abstract boolean isSummerTime(long aTimeMillis);
	}

	/**
	 * Steps away from aBaseTime in 7-day jumps until the DST state changes, then bisects that week
	 * down to the minute. When aTomorrow is true the steps go backwards, so the result is the
	 * latest change at or before the base. When it is false they go forward, giving the next
	 * change. If there is no change after 60 weekly steps (about 420 days), it returns 0 when the
	 * base is in DST and -1 when it is not. Callers read 0 as "always DST" and a negative value as
	 * "never".
	 */
	private static long getChangeDstTime(@NonNull IDstCheckable aChecker, long aBaseTime, boolean aTomorrow)
	{
		// 基準時刻の夏時間フラグ
		boolean baseDst = aChecker.isSummerTime(aBaseTime);

		// 探査する時間
		long tempTime = aBaseTime;

		// The sign of one week's step: -1 walks into the past, +1 into the future.
		final int oneWeek = aTomorrow ? -1 : 1;

		for (int i = 0; i <= 60; i++)
		{
			// The check comes before the step, so exactly 60 steps are tried before giving up.
			if (i == 60)
			{
				// 60週経過しても変化が無かった場合
				Log.w(Log.Tag.OTHER, "not found change Dst Time. dst=" + baseDst);

				return baseDst ? 0 : -1;
			}

			tempTime += oneWeek * TimeUnit.DAYS.toMillis(7);

			// The first week whose state differs from the base brackets the change between
			// tempTime and the week before it.
			if (baseDst != aChecker.isSummerTime(tempTime))
			{
				break;
			}
		}

		if (aTomorrow)
		{
			// Bisection needs the earlier instant first; on a backward scan tempTime is the
			// earlier one.
			return getChangeDstTime(aChecker, tempTime, aBaseTime);
		}
		else
		{
			return getChangeDstTime(aChecker, aBaseTime, tempTime);

		}
	}

	/**
	 * Bisects between two instants whose DST states differ; it expects isSummerTime(aStart) and
	 * isSummerTime(aEnd) to differ. Both ends are cut down to whole minutes plus 1 ms. The
	 * recursion stops once they are in the same minute or in adjacent minutes. The result is
	 * therefore always a minute boundary plus 1 ms. The ±1-minute probes in the reverse lookups
	 * rely on that.
	 */
	private static long getChangeDstTime(@NonNull IDstCheckable aChecker, long aStart, long aEnd)
	{
		// 分まで切り捨て
		final long STEP = TimeUnit.MINUTES.toMillis(1);
		// Example: aStart 10:00:30.500 becomes 10:00:00.000, and the increment below turns it into
		// 10:00:00.001.
		long start = aStart - (aStart % STEP);
		long end = aEnd - (aEnd % STEP);

		// startの次の分 or dstの変更されている時間
		start++;
		end++;
		// Example: aStart 10:00:30 and aEnd 10:01:45 give start 10:00:00.001 and end 10:01:00.001,
		// which are adjacent minutes, so the recursion ends here.
		if (start == end || start + STEP == end)
		{
			// startとendが同じ分または連続
			// 中間時刻の計算は終わり

			if (aChecker.isSummerTime(start) != aChecker.isSummerTime(start + STEP))
			{
				// The state flips across this minute, so the change is at the later boundary.
				return start + STEP;
			}
			else
			{
				// Otherwise the state already differs at the earlier boundary, so the change is
				// taken to be start.
				return start;
			}
		}

		// 開始終了の中間時刻
		long mid = (aStart + aEnd) / 2;

		// The midpoint uses the untruncated instants. A span of about 420 days reaches one-minute
		// width in roughly 20 levels of recursion.
		if (aChecker.isSummerTime(aStart) == aChecker.isSummerTime(mid))
		{
			// 開始終了の中間時刻が開始時刻と同じ夏時間の場合

			return getChangeDstTime(aChecker, mid, aEnd);
		}
		else
		{
			return getChangeDstTime(aChecker, aStart, mid);
		}
	}

	/**
	 * 基準時刻がタイムゾーンの夏時間内か判定する
	 *
	 * @param aTimeZone {@link TimeZone}
	 *
	 * @param aBaseTime 基準時刻
	 *
	 * @return 夏時間の場合 true
	 */
	public static boolean isSummerTimeInZone(@NonNull TimeZone aTimeZone, long aBaseTime)
	{
		return isSummerTime(aTimeZone, aBaseTime);
	}

	// タイムゾーンのDSTオフセットが0以外なら夏時間
	private static boolean isSummerTime(@NonNull TimeZone aTimeZone, long aBaseTime)
	{
		Calendar calendar = TimeCorrectInfo.getCommonCalendar(aTimeZone, aBaseTime);

		// Any non-zero DST offset counts as summer time, whatever its size.
		return calendar.get(Calendar.DST_OFFSET) != 0;
	}

	/**
	 * Static wrapper that exposes the isGlidePoint switch. getDstRule's checker passes false, so
	 * its search ignores Ramadan periods.
	 */
	public static boolean isSummerTimeForRules(@NonNull DstRules aRules, @NonNull CityInfo aCityInfo,
		@NonNull DeviceType aDeviceType, long aTargetTimeMillis, boolean isGlidePoint)
	{
		return aRules.isSummerTime(aCityInfo, aDeviceType, aTargetTimeMillis, isGlidePoint);
	}

	public boolean isSummerTime(@NonNull CityInfo aCityInfo, @NonNull DeviceType aDeviceType)
	{
		// Uses the corrected current time, and applies Ramadan exclusions.
		return isSummerTime(aCityInfo, aDeviceType, TimeCorrectInfo.getInstance().currentTimeMillis(), true);
	}

	public boolean isSummerTime(@NonNull CityInfo aCityInfo, @NonNull DeviceType aDeviceType, long aTimeMillis)
	{
		// Applies Ramadan exclusions, which are only tested for table-based rules.
		return isSummerTime(aCityInfo, aDeviceType, aTimeMillis, true);
	}

	/**
	 * Pulls the city's rule number, time zone and DST difference in minutes for the given device
	 * type, then hands them to the number-based check.
	 */
	private boolean isSummerTime(@NonNull CityInfo aCityInfo, @NonNull DeviceType aDeviceType, long aTimeMillis,
		boolean isGlidePoint)
	{
		// 各種値の取り出し
		int dstNo = aCityInfo.getDstRule(aDeviceType);

		String timezoneStr = aCityInfo.getTimeZoneString(aDeviceType);

		TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(timezoneStr);

		int offset = aCityInfo.getDstDiff(aDeviceType);

		return isSummerTime(dstNo, timeZone, offset, aTimeMillis, isGlidePoint);
	}

	/**
	 * Decides in a fixed order. A rule number of -1 means always DST. Numbers 41 to 45 use fixed
	 * calendar logic and ignore the table, aDiff and Ramadan. Any other number uses the first
	 * table row with that number. An undefined row gives false. A Ramadan period gives false when
	 * isGlidePoint is true. No matching row gives false.
	 */
	private boolean isSummerTime(int aDstNo, @NonNull TimeZone aTimeZone, int aDiff, long aBaseTime,
		boolean isGlidePoint)
	{
		if (aDstNo == DST_RULE_DST_ON)
		{
			return true;
		}

		switch (aDstNo)
		{
			case 41:
				return isSummerTimeOnDstRule41(aTimeZone, aBaseTime);

			case 42:
				return isSummerTimeOnDstRule42(aTimeZone, aBaseTime);

			case 43:
				return isSummerTimeOnDstRule43(aTimeZone, aBaseTime);

			case 44:
				return isSummerTimeOnDstRule44(aTimeZone, aBaseTime);

			case 45:
				return isSummerTimeOnDstRule45(aTimeZone, aBaseTime);
		}

		// Linear search; if a file has duplicate numbers, only the first row with the number is
		// used.
		final int size = getSize();

		for (int index = 0; index < size; ++index)
		{
			// DSTルールと基準ルールを比較する
			if (getNo(index) == aDstNo)
			{
				// データが未定義の場合
				if (isUndefine(index))
				{
					return false;
				}

				// ラマダン期間指定
				if (isGlidePoint && CasioLib.getInstance().getAirData().getDstInfo().getDstRamadan().isRamadan(aDstNo,
					aTimeZone, aBaseTime, aDiff))
				{
					// ラマダン期間
					return false;
				}

				// 夏時間ルールデータ
				byte[] dstData = getData(index);

				// The row's fields are applied to the base instant's year inside the table-rule
				// evaluator.
				return isSummerTime(aTimeZone, aBaseTime, aDiff, dstData);
			}
		}

		return false;
	}

	/**
	 * DST here is the complement of a window within the base year. The window runs from a February
	 * Sunday at 00:00 minus one hour to the third Sunday of October at 00:00. An instant before
	 * the February start or after the October end therefore counts as DST.
	 */
	private static boolean isSummerTimeOnDstRule41(@NonNull TimeZone timezone, long aBaseTime)
	{
		Calendar cal = createCalendar(timezone, aBaseTime);
		int year = cal.get(Calendar.YEAR);
		boolean isLongGoDst = false;
		// Listed years take the fourth Sunday of February as the window start; every other year
		// takes the third.
		switch (year)
		{
			case 2012:
			case 2015:
			case 2023:
			case 2026:
			case 2034:
			case 2037:
			case 2039:
			case 2042:
			case 2045:
			case 2048:
			case 2050:
			case 2053:
			case 2061:
			case 2064:
			case 2066:
			case 2072:
			case 2075:
			case 2077:
			case 2080:
			case 2091:
				isLongGoDst = true;
		}

		Calendar endCal = createHourCalendar(timezone, aBaseTime);

		// MONTH is 0-based, so 9 is October; DAY_OF_WEEK 1 is Sunday. The hour calendar keeps the
		// base instant's year.
		endCal.set(Calendar.MONTH, 9);
		endCal.set(Calendar.DAY_OF_WEEK, 1);
		endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
		endCal.set(Calendar.HOUR_OF_DAY, 0);

		Calendar startCal = createHourCalendar(timezone, aBaseTime);

		startCal.set(Calendar.MONTH, 1);
		startCal.set(Calendar.DAY_OF_WEEK, 1);
		startCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, isLongGoDst ? 4 : 3);
		startCal.set(Calendar.HOUR_OF_DAY, 0);

		// Moves the window start one hour earlier than midnight of the chosen Sunday.
		startCal.setTimeInMillis(startCal.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return !isSummerTime(cal, startCal, endCal);
	}

	/**
	 * Starts on the Friday two days before March's last Sunday at 02:00. Ends on October's last
	 * Sunday at 02:00 minus one hour, so at 01:00.
	 */
	private static boolean isSummerTimeOnDstRule42(@NonNull TimeZone timezone, long aBaseTime)
	{
		Calendar cal = createCalendar(timezone, aBaseTime);

		Calendar startCal = createHourCalendar(timezone, aBaseTime);

		startCal.set(Calendar.MONTH, Calendar.MARCH);
		startCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		startCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		startCal.set(Calendar.HOUR_OF_DAY, 2);
		// The get() resolves the last Sunday first; setting DAY_OF_MONTH afterwards makes the
		// calendar resolve by day of month. Example for 2024: the last Sunday is the 31st, so the
		// start is 29 March 02:00.
		startCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) - 2);

		Calendar endCal = createHourCalendar(timezone, aBaseTime);

		endCal.set(Calendar.MONTH, Calendar.OCTOBER);
		endCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		endCal.set(Calendar.HOUR_OF_DAY, 2);

		// Example for 2024: October's last Sunday is the 27th, so the end is 27 October 01:00
		// local time.
		endCal.setTimeInMillis(endCal.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(cal, startCal, endCal);
	}

	/**
	 * The start and end days switch between the 21st and the 22nd of March and September according
	 * to the year, and each boundary is at 00:00; the end is then moved back one hour. Years
	 * outside 2000..2099 always use the 22nd.
	 */
	private static boolean isSummerTimeOnDstRule43(@NonNull TimeZone timezone, long aBaseTime)
	{
		Calendar cal = createCalendar(timezone, aBaseTime);

		boolean isGo420 = false;
		int year = cal.get(Calendar.YEAR);
		// Example: 2020 is a leap year and gives the 21st; 2021 gives the 22nd.
		if (2000 <= year && year <= 2023)
		{
			// 2000年または閏年の場合は21日,それ以外は22日
			if (year == 2000 || isLeapYear(year))
			{
				isGo420 = true;
			}
		}
		else if (2024 <= year && year <= 2055)
		{
			// 閏年またはその翌年の場合は21日,それ以外は22日
			if (isLeapYear(year) || isLeapYear(year - 1))
			{
				isGo420 = true;
			}
		}
		else if (2056 <= year && year <= 2087)
		{
			// 閏年またはその翌年,翌々年の場合は21日,それ以外は22日
			if (isLeapYear(year) || isLeapYear(year - 1) || isLeapYear(year - 2))
			{
				isGo420 = true;
			}
		}
		else if (2088 <= year && year <= 2099)
		{
			// 常に21日
			isGo420 = true;
		}

		Calendar startCal = createHourCalendar(timezone, aBaseTime);

		startCal.set(Calendar.MONTH, Calendar.MARCH);
		// Both boundaries use the same day choice for that year.
		startCal.set(Calendar.DAY_OF_MONTH, isGo420 ? 21 : 22);
		startCal.set(Calendar.HOUR_OF_DAY, 0);

		Calendar endCal = createHourCalendar(timezone, aBaseTime);

		endCal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		endCal.set(Calendar.DAY_OF_MONTH, isGo420 ? 21 : 22);
		endCal.set(Calendar.HOUR_OF_DAY, 0);

		endCal.setTimeInMillis(endCal.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(cal, startCal, endCal);
	}

	/**
	 * Starts at hour 24 of March's last Thursday, which lenient Calendar rolls over to 00:00 on
	 * the following Friday. Ends at 00:00 on September's last Friday, minus one hour. If that
	 * Friday is the 28th or later, the Friday a week earlier is used instead.
	 */
	private static boolean isSummerTimeOnDstRule44(@NonNull TimeZone timezone, long aBaseTime)
	{
		Calendar cal = createCalendar(timezone, aBaseTime);

		Calendar startCal = createHourCalendar(timezone, aBaseTime);

		startCal.set(Calendar.MONTH, Calendar.MARCH);
		startCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		startCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		startCal.set(Calendar.HOUR_OF_DAY, 24);

		Calendar endCal = createHourCalendar(timezone, aBaseTime);

		endCal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		endCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		endCal.set(Calendar.HOUR_OF_DAY, 0);

		// Example: in September 2023 the Fridays are the 1st, 8th, 15th, 22nd and 29th, so the
		// 29th is replaced by the 22nd. In 2024 the last Friday is the 27th and stays.
		if (endCal.get(Calendar.DAY_OF_MONTH) >= 28)
		{
			//最終金曜日が28日以降の場合は、その前の週の金曜日とする
			endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -2);
		}

		endCal.setTimeInMillis(endCal.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(cal, startCal, endCal);
	}

	/**
	 * Starts on the Saturday before March's last Sunday at 22:00. Ends on the Saturday before
	 * October's last Sunday at 23:00, moved back one hour to 22:00.
	 */
	private static boolean isSummerTimeOnDstRule45(@NonNull TimeZone timezone, long aBaseTime)
	{
		Calendar cal = createCalendar(timezone, aBaseTime);

		Calendar startCal = createHourCalendar(timezone, aBaseTime);

		startCal.set(Calendar.MONTH, Calendar.MARCH);
		startCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		startCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		startCal.set(Calendar.HOUR_OF_DAY, 22);
		// As in rule 42, the get() resolves the last Sunday before the day-of-month override steps
		// back one day.
		startCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) - 1);

		Calendar endCal = createHourCalendar(timezone, aBaseTime);

		endCal.set(Calendar.MONTH, Calendar.OCTOBER);
		endCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		endCal.set(Calendar.HOUR_OF_DAY, 23);

		endCal.set(Calendar.DAY_OF_MONTH, endCal.get(Calendar.DAY_OF_MONTH) - 1);

		endCal.setTimeInMillis(endCal.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(cal, startCal, endCal);
	}

	/**
	 * Gregorian rule. Example: 1900 is not a leap year, 2000 is, 2024 is.
	 */
	private static boolean isLeapYear(int aYear)
	{
		return ((aYear % 4) == 0) && (((aYear % 100) != 0) || ((aYear % 400) == 0));
	}

	/**
	 * Strictly between the two calendars; an instant exactly on the start or end counts as
	 * outside.
	 */
	private static boolean isSummerTime(@NonNull Calendar aBaseCalendar, @NonNull Calendar aStartCalendar,
		@NonNull Calendar aEndCalendar)
	{
		return (aBaseCalendar.after(aStartCalendar) && aBaseCalendar.before(aEndCalendar));
	}

	/**
	 * Evaluates one table row in the base instant's year. Flag bit 0 switches the evaluation to
	 * UTC. Flag bit 1 marks a period that runs across New Year, in which case DST is everything
	 * outside end..start. Start and end are built from the base time with seconds zeroed, so the
	 * fields the row sets replace the month, day, hour and minute.
	 */
	private static boolean isSummerTime(TimeZone aTimeZone, long aBaseTime, int aDiff, byte[] aDstData)
	{
		// UTCで夏時間を判断
		final boolean isUseUtc = (aDstData[INDEX_FLAG] & FLAG_USE_UTC_MASK) != 0;

		TimeZone timezone = isUseUtc ? TIME_ZONE_UTC : aTimeZone;

		Calendar baseCal = createCalendar(timezone, aBaseTime);

		Calendar startCal = createMinuteCalendar(timezone, aBaseTime);

		Calendar endCal = createMinuteCalendar(timezone, aBaseTime);

		setDstStartData(aDstData, startCal);

		setDstEndData(aDstData, endCal);

		// A row whose start and end resolve to the same instant is read as permanent DST.
		if (startCal.equals(endCal))
		{
			// 開始終了が同一の場合
			// DST ONと同じ扱いにする
			return true;
		}

		if (!isUseUtc)
		{
			// 終了日の時刻はDST上のもの
			// 事前にDST解除をローカル時刻に変換しておく
			long end = endCal.getTimeInMillis();
			// The end is written in DST clock time, so aDiff minutes are subtracted to compare on
			// the standard-time scale. Example: aDiff 60 turns an end of 03:00 into 02:00.
			endCal.setTimeInMillis(end - TimeUnit.MINUTES.toMillis(aDiff));
		}

		// Example of a period across New Year: with a start in October and an end in April, a base
		// instant in January is not between April and October, so the method returns true.
		if ((aDstData[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) == 0)
		{
			// 年越しでない場合 Start ～ End
			return isSummerTime(baseCal, startCal, endCal);
		}
		else
		{
			// 年越しの場合 End ～ Start 以外
			return !isSummerTime(baseCal, endCal, startCal);
		}
	}

	@NonNull
	private static Calendar createCalendar(@NonNull TimeZone aTimeZone, long aTimeMillis)
	{
		return TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeMillis);
	}

	@NonNull
	private static Calendar createMinuteCalendar(@NonNull TimeZone aTimeZone, long aTimeMillis)
	{
		// Zeroing seconds and milliseconds keeps rule boundaries on exact minutes while the base
		// calendar keeps full precision.
		Calendar calendar = createCalendar(aTimeZone, aTimeMillis);

		//分までの精度で検索する
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	@NonNull
	private static Calendar createHourCalendar(@NonNull TimeZone aTimeZone, long aTimeMillis)
	{
		// The fixed rules 41 to 45 set only the hour, so the minute is zeroed here as well.
		Calendar calendar = createMinuteCalendar(aTimeZone, aTimeMillis);

		calendar.set(Calendar.MINUTE, 0);

		return calendar;
	}

	// ----------------------------------------------------------------------------
	// 構築
	// ----------------------------------------------------------------------------

	private DstRules(final List<byte[]> aDstData)
	{
		// Every lookup scans this list by position; an empty list makes all rule checks return
		// false.
		mData = aDstData;
	}

	// ----------------------------------------------------------------------------
	// ローダ
	// ----------------------------------------------------------------------------

	public static boolean checkDstRuleFile(@NonNull File aFile, @NonNull DstInfoFiles.DstRule aTarget)
	{
		// RULE and RULE_2 are the only accepted targets; they differ only in the allowed flag
		// range.
		final DstInfoFiles.DstRule VERSION_1 = DstInfoFiles.DstRule.RULE;
		final DstInfoFiles.DstRule VERSION_2 = DstInfoFiles.DstRule.RULE_2;

		if (aTarget != VERSION_1 && aTarget != VERSION_2)
		{
			throw new IllegalArgumentException("target=" + aTarget);
		}

		// A missing file gives false without throwing; an unsupported target throws.
		if (!aFile.exists())
		{
			Log.w(Log.Tag.OTHER, "checkDstRuleFile() file is not found.");

			return false;
		}

		// Stays NO_DATA, and the result is false, when no header row was parsed, for example in an
		// empty file.
		CheckFileResult ret = CheckFileResult.NO_DATA;
		FileReader reader = null;

		String line = null;

		try
		{
			reader = FileReader.createFromFile(aFile);

			// The header row holds one expected total per column, and sum collects the actual
			// column totals of the data rows. -1 in siz[0] means no header has been parsed.
			int siz[] = new int[DST_RULE_VALUE_LENGTH];
			int sum[] = new int[DST_RULE_VALUE_LENGTH];

			Arrays.fill(siz, -1);
			Arrays.fill(sum, 0);

			int count = 0;

			// 先頭行はサイズ行
			boolean isHeader = true;
			// A break anywhere in the body leaves this loop, so the first bad row stops the check.
			while (true)
			{
				line = reader.readLine();
				if (line == null)
				{
					break;
				}

				String[] value = line.split(",");
				// A row needs at least 12 fields here, while load only keeps rows with exactly 12.
				if (value.length < DST_RULE_VALUE_LENGTH)
				{
					Log.w(Log.Tag.OTHER, "Unknown value:" + line);

					ret = CheckFileResult.FORMAT_ERR;
					break;
				}

				// The header row is read with parseInt (decimal only), and data rows with decode,
				// which also accepts 0x-prefixed hex.
				if (!isHeader)
				{
					try
					{
						int no = Integer.decode(value[0]);
						int startMonth = Integer.decode(value[1]);
						int startDay = Integer.decode(value[2]);
						int startWeek = Integer.decode(value[3]);
						int startHour = Integer.decode(value[4]);
						int startMinute = Integer.decode(value[5]);
						int endMonth = Integer.decode(value[6]);
						int endDay = Integer.decode(value[7]);
						int endWeek = Integer.decode(value[8]);
						int endHour = Integer.decode(value[9]);
						int endMinute = Integer.decode(value[10]);
						int dstFlag = Integer.decode(value[11]);

						// Every decoded field adds to its column total before the range checks
						// run.
						sum[0] += no;
						sum[1] += startMonth;
						sum[2] += startDay;
						sum[3] += startWeek;
						sum[4] += startHour;
						sum[5] += startMinute;
						sum[6] += endMonth;
						sum[7] += endDay;
						sum[8] += endWeek;
						sum[9] += endHour;
						sum[10] += endMinute;
						sum[11] += dstFlag;

						// Rule numbers must run 1, 2, 3 ... in file order, with no gap or repeat,
						// and may not exceed 40.
						count++;

						// no check
						if (count != no || no < 1 || 40 < no)
						{
							Log.w(Log.Tag.OTHER, "invalid no:" + line);

							ret = CheckFileResult.FORMAT_ERR;
							break;
						}

						// startMonth check
						if (startMonth < 1 || 9 < startMonth)
						{
							// Allowed months are the BCD forms 1..9 and 0x10..0x12, plus 0xff for
							// undefined.
							if (startMonth < 0x10 || 0x12 < startMonth)
							{
								if (startMonth != 0xff)
								{
									Log.w(Log.Tag.OTHER, "invalid start month:" + line);

									ret = CheckFileResult.FORMAT_ERR;
									break;
								}
							}
						}

						// startDay check
						if (startDay < 1 || 9 < startDay)
						{
							// Allowed days are BCD 1..31, plus 0xfe (take the date from the week
							// byte) and 0xff (undefined).
							if (startDay < 0x10 || 0x19 < startDay)
							{
								if (startDay < 0x20 || 0x29 < startDay)
								{
									if (startDay < 0x30 || 0x31 < startDay)
									{
										if (startDay != 0xfe && startDay != 0xff)
										{
											Log.w(Log.Tag.OTHER, "invalid start day:" + line);

											ret = CheckFileResult.FORMAT_ERR;
											break;
										}
									}
								}
							}
						}

						// startWeek check
						if (startWeek < 0 || 6 < startWeek)
						{
							// The week byte's low nibble must be a weekday 0..6 and its high
							// nibble 0..5 or 0xe (last week); 0xfe and 0xff are also allowed.
							if (startWeek < 0x10 || 0x16 < startWeek)
							{
								if (startWeek < 0x20 || 0x26 < startWeek)
								{
									if (startWeek < 0x30 || 0x36 < startWeek)
									{
										if (startWeek < 0x40 || 0x46 < startWeek)
										{
											if (startWeek < 0x50 || 0x56 < startWeek)
											{
												if (startWeek < 0xe0 || 0xe6 < startWeek)
												{
													if (startWeek != 0xfe && startWeek != 0xff)
													{
														Log.w(Log.Tag.OTHER, "invalid start week:" + line);

														ret = CheckFileResult.FORMAT_ERR;
														break;
													}
												}
											}
										}
									}
								}
							}
						}

						// startHour check
						if (startHour < 0 || 9 < startHour)
						{
							// Allowed hours are BCD 0..24; 0x24 is accepted and lenient Calendar
							// treats it as midnight of the next day.
							if (startHour < 0x10 || 0x19 < startHour)
							{
								if (startHour < 0x20 || 0x24 < startHour)
								{
									if (startHour != 0xff)
									{
										Log.w(Log.Tag.OTHER, "invalid start hour:" + line);

										ret = CheckFileResult.FORMAT_ERR;
										break;
									}
								}
							}
						}

						// startMinute check
						if (startMinute != 0 && startMinute != 0x15 && startMinute != 0x30 &&
							startMinute != 0x45 && startMinute != 0xff)
						{
							// Only quarter-hour minutes written in BCD, or 0xff, are allowed.
							Log.w(Log.Tag.OTHER, "invalid start minute:" + line);

							ret = CheckFileResult.FORMAT_ERR;
							break;
						}

						// endMonth check
						if (endMonth < 1 || 9 < endMonth)
						{
							if (endMonth < 0x10 || 0x12 < endMonth)
							{
								if (endMonth != 0xff)
								{
									Log.w(Log.Tag.OTHER, "invalid end month:" + line);

									ret = CheckFileResult.FORMAT_ERR;
									break;
								}
							}
						}

						// endDay check
						if (endDay < 1 || 9 < endDay)
						{
							if (endDay < 0x10 || 0x19 < endDay)
							{
								if (endDay < 0x20 || 0x29 < endDay)
								{
									if (endDay < 0x30 || 0x31 < endDay)
									{
										if (endDay != 0xfe && endDay != 0xff)
										{
											Log.w(Log.Tag.OTHER, "invalid end day:" + line);

											ret = CheckFileResult.FORMAT_ERR;
											break;
										}
									}
								}
							}
						}

						// endWeek check
						if (endWeek < 0 || 6 < endWeek)
						{
							if (endWeek < 0x10 || 0x16 < endWeek)
							{
								if (endWeek < 0x20 || 0x26 < endWeek)
								{
									if (endWeek < 0x30 || 0x36 < endWeek)
									{
										if (endWeek < 0x40 || 0x46 < endWeek)
										{
											if (endWeek < 0x50 || 0x56 < endWeek)
											{
												if (endWeek < 0xe0 || 0xe6 < endWeek)
												{
													if (endWeek != 0xfe && endWeek != 0xff)
													{
														Log.w(Log.Tag.OTHER, "invalid end week:" + line);

														ret = CheckFileResult.FORMAT_ERR;
														break;
													}
												}
											}
										}
									}
								}
							}
						}

						// endHour check
						if (endHour < 0 || 9 < endHour)
						{
							if (endHour < 0x10 || 0x19 < endHour)
							{
								if (endHour < 0x20 || 0x24 < endHour)
								{
									if (endHour != 0xff)
									{
										Log.w(Log.Tag.OTHER, "invalid end hour:" + line);

										ret = CheckFileResult.FORMAT_ERR;
										break;
									}
								}
							}
						}

						// endMinute check
						if (endMinute != 0 && endMinute != 0x15 && endMinute != 0x30 &&
							endMinute != 0x45 && endMinute != 0xff)
						{
							Log.w(Log.Tag.OTHER, "invalid end minute:" + line);

							ret = CheckFileResult.FORMAT_ERR;
							break;
						}

						// Example: RULE accepts flag values 0..3 (the UTC and New Year bits) and
						// RULE_2 accepts 0..0xf; both accept 0xff.
						if (aTarget == VERSION_1)
						{
							// flag check
							if (dstFlag < 0 || 3 < dstFlag)
							{
								if (dstFlag != 0xff)
								{
									Log.w(Log.Tag.OTHER, "invalid flag:" + line);

									ret = CheckFileResult.FORMAT_ERR;
									break;
								}
							}
						}
						else if (aTarget == VERSION_2)
						{
							// flag check
							if (dstFlag < 0 || 0xf < dstFlag)
							{
								if (dstFlag != 0xff)
								{
									Log.w(Log.Tag.OTHER, "invalid flag:" + line);

									ret = CheckFileResult.FORMAT_ERR;
									break;
								}
							}
						}
					}
					catch (NumberFormatException e)
					{
						// 数値への変換に失敗
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
						ret = CheckFileResult.FORMAT_ERR;

						break;
					}
				}
				else
				{
					try
					{
						siz[0] = Integer.parseInt(value[0]);
						siz[1] = Integer.parseInt(value[1]);
						siz[2] = Integer.parseInt(value[2]);
						siz[3] = Integer.parseInt(value[3]);
						siz[4] = Integer.parseInt(value[4]);
						siz[5] = Integer.parseInt(value[5]);
						siz[6] = Integer.parseInt(value[6]);
						siz[7] = Integer.parseInt(value[7]);
						siz[8] = Integer.parseInt(value[8]);
						siz[9] = Integer.parseInt(value[9]);
						siz[10] = Integer.parseInt(value[10]);
						siz[11] = Integer.parseInt(value[11]);

						// Only a successfully parsed header switches to data rows; a bad header
						// ends the loop with FORMAT_ERR.
						isHeader = false;
					}
					catch (NumberFormatException e)
					{
						// 数値への変換に失敗
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
						ret = CheckFileResult.FORMAT_ERR;

						break;
					}
				}
			}

			// Column totals are compared only when a header exists and no row failed. Example:
			// data rows numbered 1 and 2 need a header whose first value is 3.
			if (siz[0] != -1 && ret != CheckFileResult.FORMAT_ERR)
			{
				// サイズチェック
				boolean match = true;
				for (int i = 0; i < DST_RULE_VALUE_LENGTH; i++)
				{
					match &= (siz[i] == sum[i]);
				}

				if (match)
				{
					ret = CheckFileResult.SUCCESS;
				}
				else
				{
					ret = CheckFileResult.SIZE_CHECK_ERR;
				}

				if (!match)
				{
					Log.w(Log.Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(siz) +
						", count=" + Arrays.toString(sum));
				}
			}
		}
		catch (NumberFormatException e)
		{
			// 数値への変換に失敗
			Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			ret = CheckFileResult.FORMAT_ERR;
		}
		catch (IOException e)
		{
			Log.w(Log.Tag.OTHER, "catch:", e);
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}

		// An IOException leaves ret at its last value, so the result is false unless the total
		// comparison had already succeeded.
		boolean success = ret == CheckFileResult.SUCCESS;

		Log.d(Log.Tag.OTHER, "checkDstRuleFile() ret=" + success);

		Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);

		return success;
	}

	@NonNull
	public static DstRules loadDstRules(@NonNull Context aContext, @NonNull DstInfoFiles.DstRule aTarget)
	{
		// Validates the target in the same way as checkDstRuleFile.
		final DstInfoFiles.DstRule VERSION_1 = DstInfoFiles.DstRule.RULE;
		final DstInfoFiles.DstRule VERSION_2 = DstInfoFiles.DstRule.RULE_2;

		if (aTarget != VERSION_1 && aTarget != VERSION_2)
		{
			throw new IllegalArgumentException("target=" + aTarget);
		}

		final List<byte[]> buff = new ArrayList<>();

		// The downloaded file is used only when the DST version says so and the file exists.
		if (CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile())
		{
			File targetFile = aTarget.getLocalFile(aContext, false);

			if (targetFile.exists())
			{
				FileReader reader = null;

				try
				{
					reader = FileReader.createFromFile(targetFile);

					load(reader, buff);
				}
				catch (IOException e)
				{
					Log.w(Log.Tag.OTHER, "catch:", e);
				}
				finally
				{
					if (reader != null)
					{
						reader.close();
					}
				}
			}
		}

		// The asset is the fallback whenever the downloaded file yields no rows: when it is
		// disabled, missing or unreadable, or when every row was skipped.
		if (buff.isEmpty())
		{
			FileReader reader = null;

			try
			{
				File targetFile = aTarget.getLocalFile(aContext, true);

				// The asset is opened using the path of the file returned for the asset case.
				reader = FileReader.createFromAssets(aContext, targetFile.getPath());

				load(reader, buff);
			}
			catch (IOException e)
			{
				Log.w(Log.Tag.OTHER, "catch:", e);
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
		}

		// Always returns an instance; if both sources fail, the list is empty and every rule
		// lookup answers false.
		return new DstRules(buff);
	}

	@NonNull
	public static DstRules loadDstRulesFromFile(File aDstRules)
	{
		// No validation or fallback here: a missing or unreadable file gives an empty rule table.
		final List<byte[]> buff = new ArrayList<>();

		if (aDstRules.exists())
		{
			FileReader reader = null;

			try
			{
				reader = FileReader.createFromFile(aDstRules);

				load(reader, buff);
			}
			catch (IOException e)
			{
				Log.w(Log.Tag.OTHER, "catch:", e);
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
		}
		return new DstRules(buff);
	}

	/**
	 * Skips the first line as the header. It keeps only rows with exactly 12 decodable fields,
	 * each cast to a byte, so 0xff becomes -1 and 0xfe becomes -2. A row is added only after all
	 * 12 fields decode, so one bad field drops the whole row without stopping the read.
	 */
	private static void load(@NonNull FileReader aReader, @NonNull List<byte[]> aDstData)
		throws IOException
	{
		String line = null;

		boolean isHeader = true;
		while (true)
		{
			line = aReader.readLine();
			if (line == null)
			{
				break;
			}

			if (isHeader)
			{
				isHeader = false;
				continue;
			}

			String[] value = line.split(",");
			if (value.length != DST_RULE_VALUE_LENGTH)
			{
				Log.w(Log.Tag.OTHER, "Unknown DST Rule data:" + line);
				continue;
			}

			try
			{
				// byte配列に変換
				byte[] buf = new byte[DST_RULE_VALUE_LENGTH];
				for (int i = 0; i < DST_RULE_VALUE_LENGTH; i++)
				{
					// The byte cast keeps the low 8 bits of the decoded value. The sentinel
					// comparisons against UNDEFINE_DATA and UNUSE_DAY_DATA depend on this.
					buf[i] = (byte) Integer.decode(value[i]).intValue();
				}

				// データ追加
				aDstData.add(buf);
			}
			catch (NumberFormatException e)
			{
				// 数値への変換に失敗
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			}
		}
	}

	private int getNo(int aIndex)
	{
		// Masking undoes sign extension, so a stored 0xff reads as 255 and not -1.
		return mData.get(aIndex)[INDEX_NO] & NO_MASK;
	}

	// ----------------------------------------------------------------------------
	// 全項目
	// ----------------------------------------------------------------------------

	/**
	 * 開始終了定義数取得
	 */
	public int getSize()
	{
		return mData.size();
	}

	/**
	 * 夏時間ルール取得
	 */
	final public byte[] getData(int aIndex)
	{
		// Returns the row array stored in the list, not a copy made here.
		return mData.get(aIndex);
	}

	/**
	 * Returns {start, end} in epoch milliseconds for the city's rule: the current DST period if
	 * the city is in DST now, otherwise the next one. It returns null for a null city, for a rule
	 * without summer time, or when the search finds no change. It returns {0, 0} for a rule whose
	 * start equals its end.
	 */
	public long[] getDstRule(CityInfo aCityInfo, @NonNull DeviceType aDeviceType)
	{
		if (aCityInfo == null)
		{
			return null;
		}

		final int dstRuleNo = aCityInfo.getDstRule(aDeviceType);

		if (!hasSummerTime(dstRuleNo))
		{
			return null;
		}
		else if (isAlwaysSummerTime(dstRuleNo))
		{
			return new long[]{0, 0};
		}

		// Passes isGlidePoint false to the search, so Ramadan exclusions do not break up the DST
		// period that is found.
		IDstCheckable checker = new IDstCheckable()
		{
			@Override
			public boolean isSummerTime(long aTimeMillis)
			{
				return isSummerTimeForRules(DstRules.this, aCityInfo, aDeviceType, aTimeMillis, false);
			}
		};

		// その時計の現在の夏時間設定時刻から次に変更があるときまで
		// その時刻指定をした時刻の延長線では夏時間設定時刻での一部指定されない事がある為
		// 違う時刻指定の基準時刻を渡す
		long baseTime = TimeCorrectInfo.getInstance().currentTimeMillis();

		// Only changes the base for rule 22 inside a fixed window of dates; see
		// updateDstRuleStartTime.
		baseTime = updateDstRuleStartTime(baseTime, aCityInfo, aDeviceType);

		// In DST the backward search finds when the current period began; outside DST the forward
		// search finds the next start.
		long startTimeMillis = isSummerTime(aCityInfo, aDeviceType, baseTime, false) ?
			getChangeDstTime(checker, baseTime, true) : getChangeDstTime(checker, baseTime, false);

		// The end is the first change after the start, and it comes from the same minute
		// bisection.
		long endTimeMillis = getChangeDstTime(checker, startTimeMillis, false);

		// 0 or -1 from getChangeDstTime means no change within about 420 days.
		if (startTimeMillis <= 0 || endTimeMillis <= 0)
		{
			return null;
		}

		long[] dstTime = new long[]{startTimeMillis, endTimeMillis};

		return dstTime;
	}

	/**
	 * 夏時間期間の存在判定
	 *
	 * @param aDstRuleNo 夏時間指定番号
	 */
	private boolean hasSummerTime(int aDstRuleNo)
	{
		// The fixed rules 41 to 45 always count as having summer time, without a table row.
		if (aDstRuleNo == 41)
		{
			return true;
		}
		else if (aDstRuleNo == 42)
		{
			return true;
		}
		else if (aDstRuleNo == 43)
		{
			return true;
		}
		else if (aDstRuleNo == 44)
		{
			return true;
		}
		else if (aDstRuleNo == 45)
		{
			return true;
		}

		// Only the first row with the number is checked; any undefined byte means no summer time.
		final int size = getSize();

		for (int index = 0; index < size; ++index)
		{
			// DSTルールと基準ルールを比較する
			if (getNo(index) == aDstRuleNo)
			{
				// データが未定義の場合
				if (isUndefine(index))
				{
					// 夏時間期間無し
					return false;
				}

				// 夏時間期間有り
				return true;
			}
		}

		return false;
	}

	/**
	 * 常に夏時間かどうか判定する
	 *
	 * @param aDstRuleNo 夏時間指定番号
	 */
	private boolean isAlwaysSummerTime(int aDstRuleNo)
	{
		// The fixed rules 41 to 45 give false here unless the table has a row with that number.
		byte[] dstData = null;

		final int size = getSize();

		for (int index = 0; index < size; ++index)
		{
			// DSTルールと基準ルールを比較する
			if (getNo(index) == aDstRuleNo)
			{
				// データが未定義の場合
				if (isUndefine(index))
				{
					return false;
				}

				dstData = getData(index);
				break;
			}
		}

		if (dstData == null)
		{
			return false;
		}

		// 夏時間が開始終了同一か判定
		boolean isSameStartEnd = true;

		// Compares the five start fields with the five end fields byte for byte; the number and
		// flag bytes are not compared.
		isSameStartEnd &= dstData[INDEX_START_MONTH] == dstData[INDEX_END_MONTH];
		isSameStartEnd &= dstData[INDEX_START_DAY] == dstData[INDEX_END_DAY];
		isSameStartEnd &= dstData[INDEX_START_WEEK] == dstData[INDEX_END_WEEK];
		isSameStartEnd &= dstData[INDEX_START_HOUR] == dstData[INDEX_END_HOUR];
		isSameStartEnd &= dstData[INDEX_START_MINUTE] == dstData[INDEX_END_MINUTE];

		return isSameStartEnd;
	}

	/**
	 * DSTデータが未定義か？を判定する
	 */
	private boolean isUndefine(int aIndex)
	{
		// Looks at all 12 bytes, including the number and flag bytes.
		byte[] data = mData.get(aIndex);

		for (byte d : data)
		{
			if (d == UNDEFINE_DATA)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds the rule number whose DST period matches a platform TimeZone's next change. A zone
	 * without DST savings, or one with no change within about 420 days, gives 0. A zone that is
	 * always in DST gives the first rule number whose row has equal start and end. Otherwise every
	 * rule with summer time is probed one minute either side of the zone's next start and end.
	 */
	public int getDstRuleFromTimeZone(@NonNull TimeZone aTimeZone)
	{
		// The zone's DST savings in minutes also serve as the DST difference for the table-rule
		// check below.
		final int diff = (int) TimeUnit.MILLISECONDS.toMinutes(aTimeZone.getDSTSavings());
		if (diff == 0)
		{
			return 0;
		}

		IDstCheckable checker = new IDstCheckable()
		{
			@Override
			public boolean isSummerTime(long aTimeMillis)
			{
				return isSummerTimeInZone(aTimeZone, aTimeMillis);
			}
		};

		// 現在の日時
		long baseTime = TimeCorrectInfo.getInstance().currentTimeMillis();

		// The forward search from now gives the zone's next change, whatever its direction.
		long startTime = getChangeDstTime(checker, baseTime, false);
		if (startTime < 0)
		{
			// 永続的にサマータイム無し
			return 0;
		}
		else if (startTime == 0)
		{
			// 常にサマータイム
			// 常にサマータイムのルールを探す
			for (int i = 0; i <= 45; i++)
			{
				// Scans rule numbers 0 to 45 in ascending order and takes the first one whose row
				// has equal start and end fields.
				if (isAlwaysSummerTime(i))
				{
					return i;
				}
			}

			// 見つからない場合は何もない
			return 0;
		}

		// The change after startTime closes the period that the candidates must match.
		long endTime = getChangeDstTime(checker, startTime, false);
		if (endTime <= 0)
		{
			return 0;
		}

		// The state just before startTime equals the current state, because startTime is the first
		// change after now.
		boolean currentDst = isSummerTime(aTimeZone, baseTime);

		List<Integer> matches = new ArrayList<>();

		for (int i = 0; i <= 45; i++)
		{
			if (!hasSummerTime(i))
			{
				continue;
			}

			// A candidate is kept only if it matches the current state one minute before the
			// start, flips one minute after it, is still flipped one minute before the end and is
			// back one minute after it. The searches return minute boundaries, so these probes
			// fall on either side of each change.
			if (isSummerTime(i, aTimeZone, diff, startTime - 1000 * 60, true) != currentDst)
			{
				// 開始時刻の1分前と現在の状態が異なる日時
			}
			else if (isSummerTime(i, aTimeZone, diff, startTime + 1000 * 60, true) == currentDst)
			{
				// 開始時刻の1分後に入れ替っていない日時
			}
			else if (isSummerTime(i, aTimeZone, diff, endTime - 1000 * 60, true) == currentDst)
			{
				// 終了時刻の1分前と現在の状態が同じ日時
			}
			else if (isSummerTime(i, aTimeZone, diff, endTime + 1000 * 60, true) != currentDst)
			{
				// 終了時刻の1分後に入れ替っていない日時
			}
			else
			{
				matches.add(i);
			}
		}

		if (matches.isEmpty())
		{
			return 0;
		}

		// With one match it is returned. With several, the three groups of checks below are run in
		// order, and a later group overrides an earlier one.
		int ret = matches.get(0);
		if (matches.size() > 1)
		{
			// 複数のルールがマッチした場合は、オフセットでルールを決定する

			final long raw = aTimeZone.getRawOffset();

			int selected = 0;

			// Example: matches {2, 5} with a raw offset of +1 hour. The first group picks 2 and
			// the second overrides it with 5, so the result is 5. Matches {3, 7} with a raw offset
			// of 0 select nothing in any group, so the result is 0.
			if (matches.contains(45) && TimeUnit.HOURS.toMillis(-3) == raw)
			{
				selected = 45;
			}
			else if (matches.contains(2) && TimeUnit.HOURS.toMillis(-1) <= raw && raw <= TimeUnit.HOURS.toMillis(2))
			{
				selected = 2;
			}
			else if (!matches.contains(2) && !matches.contains(3) && !matches.contains(14) && !matches.contains(45))
			{
				selected = ret;
			}

			if (matches.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == raw)
			{
				selected = 23;
			}
			else if (matches.contains(20) && TimeUnit.HOURS.toMillis(13) == raw)
			{
				selected = 20;
			}
			else if (matches.contains(5) || matches.contains(23) || matches.contains(20))
			{
				selected = 5;
			}

			if (matches.contains(24) && TimeUnit.HOURS.toMillis(-6) == raw)
			{
				selected = 24;
			}
			else if (matches.contains(17) || matches.contains(24))
			{
				selected = 17;
			}

			// selected starts at 0, so a multiple match that no group settles returns 0 even
			// though matches were found.
			ret = selected;
		}

		return ret;
	}

	/**
	 * Finds the rule number whose period starts exactly at aStartDate and ends exactly at
	 * aEndDate, for the zone picked by timeZoneIndex and the DST difference aDiff in minutes.
	 * Unlike the time-zone variant, the expected states are fixed: off before the start, on after
	 * it, on before the end and off after it. Ramadan exclusions apply to the probes.
	 */
	public int getDstRuleFromStartEnd(Calendar aStartDate, Calendar aEndDate, int aDiff,
		int timeZoneIndex)
	{
		// 夏時間の差が無い場合
		final boolean useDefaultRule = aDiff == 0;
		if (useDefaultRule)
		{
			return 0;
		}

		long startTime = aStartDate.getTimeInMillis();
		long endTime = aEndDate.getTimeInMillis();

		// Two epoch-zero calendars are read as "not set" and give 0.
		if (startTime == 0 && endTime == 0)
		{
			// 開始終了時刻が未設定の場合
			return 0;
		}

		final TimeZone aTimeZone = TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZoneIndex));

		final List<Integer> matches = new ArrayList<>();
		for (int i = 0; i <= 45; i++)
		{
			if (!hasSummerTime(i))
			{
				continue;
			}

			// Each candidate is probed one minute before and after both the start and the end.
			if (isSummerTime(i, aTimeZone, aDiff, startTime - 1000 * 60, true) != false)
			{
				// 開始時刻の1分前も夏時間
			}
			else if (isSummerTime(i, aTimeZone, aDiff, startTime + 1000 * 60, true) != true)
			{
				// 開始時刻の1分後に開始してない日時
			}
			else if (isSummerTime(i, aTimeZone, aDiff, endTime - 1000 * 60, true) != true)
			{
				// 終了時刻の1分前が夏時間でない
			}
			else if (isSummerTime(i, aTimeZone, aDiff, endTime + 1000 * 60, true) != false)
			{
				// 終了時刻の1分後も夏時間
			}
			else
			{
				matches.add(i);
			}
		}

		// 最初にマッチしたルール番号を取得
		int ret = matches.isEmpty() ? 0 : matches.get(0);

		// Same tie-break as in getDstRuleFromTimeZone: the groups run in order, later groups
		// override earlier ones, and an unsettled multiple match gives 0.
		if (matches.size() > 1)
		{
			// 複数のルールがマッチした場合は、オフセットでルールを決定する

			final long raw = aTimeZone.getRawOffset();

			int selected = 0;

			if (matches.contains(45) && TimeUnit.HOURS.toMillis(-3) == raw)
			{
				selected = 45;
			}
			else if (matches.contains(2) && TimeUnit.HOURS.toMillis(-1) <= raw && raw <= TimeUnit.HOURS.toMillis(2))
			{
				selected = 2;
			}
			else if (!matches.contains(2) && !matches.contains(3) && !matches.contains(14) && !matches.contains(45))
			{
				selected = ret;
			}

			if (matches.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == raw)
			{
				selected = 23;
			}
			else if (matches.contains(20) && TimeUnit.HOURS.toMillis(13) == raw)
			{
				selected = 20;
			}
			else if (matches.contains(5) || matches.contains(23) || matches.contains(20))
			{
				selected = 5;
			}

			if (matches.contains(24) && TimeUnit.HOURS.toMillis(-6) == raw)
			{
				selected = 24;
			}
			else if (matches.contains(17) || matches.contains(24))
			{
				selected = 17;
			}

			ret = selected;
		}

		return ret;
	}

	// ----------------------------------------------------------------------------
	// DstRuleフィールド
	// ----------------------------------------------------------------------------

	/** DST開始時刻判定用のデータを取り出します。 */
	static private void setDstStartData(byte[] aDstData, Calendar aCalendar)
	{
		// Start 月
		aCalendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(aDstData[INDEX_START_MONTH]) - 1);

		// The month is set before the day fields. A day byte of -2 selects the weekday form, and
		// any other value is read as a BCD day of month.
		if (aDstData[INDEX_START_DAY] == UNUSE_DAY_DATA)
		{
			// The byte is sign-extended before the shift, so the mask keeps only the high nibble.
			// Example: 0xe0 is -32 as a byte, -32 >> 4 is -2, and -2 & 0x0f is 14.
			int day = aDstData[INDEX_START_WEEK] >> BCD_BIT_SHIFT & BCD_BIT_MASK;
			// Example: a week byte of 0xe0 gives -1 with weekday 0, so the last Sunday; 0x20 gives
			// the second Sunday.
			day = day == LAST_WEEK_VALUE ? -1 : day; // -1 は"最後の週"を示す
			// The low nibble is a weekday 0..6 with 0 meaning Sunday, shifted by one to match
			// Calendar.SUNDAY = 1.
			int week = aDstData[INDEX_START_WEEK] & BCD_BIT_MASK;

			// Week month (wom)
			aCalendar.set(Calendar.DAY_OF_WEEK, week + 1); // 1以上の値が必要(0は無い）
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, day); // 0以下の値も有効
		}
		else
		{
			// Day(dom)
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aDstData[INDEX_START_DAY]));
		}

		// Hour(hod)
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aDstData[INDEX_START_HOUR]));

		// Minute
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aDstData[INDEX_START_MINUTE]));
	}

	/** DST終了時刻判定用のデータを取り出します。 */
	static private void setDstEndData(byte[] aDstData, Calendar aCalendar)
	{
		// End 月
		aCalendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(aDstData[INDEX_END_MONTH]) - 1);

		// Day
		if (aDstData[INDEX_END_DAY] == UNUSE_DAY_DATA)
		{
			// Same week-byte decoding as the start; the high nibble is masked after sign
			// extension, and 14 becomes -1.
			int day = aDstData[INDEX_END_WEEK] >> BCD_BIT_SHIFT & BCD_BIT_MASK;
			day = day == LAST_WEEK_VALUE ? -1 : day; // 14は"最後の週"を示すため-1とする
			int week = aDstData[INDEX_END_WEEK] & BCD_BIT_MASK;

			// Week month (wom)
			aCalendar.set(Calendar.DAY_OF_WEEK, week + 1); // 1以上の値が必要
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, day); // 0以下の値も有効
		}
		else
		{
			// Day(dom)
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aDstData[INDEX_END_DAY]));
		}

		// Hour(hod)
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aDstData[INDEX_END_HOUR]));

		// Minute
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aDstData[INDEX_END_MINUTE]));
	}

	/**
	 * 夏時間ルール22で基準日時が2014/09/25 24:00～2015/12/31 24:00の期間内の場合は
	 * 基準日時を2016/01/01 1時に変更する
	 *
	 * @param aTime       現在日時
	 * @param aCityInfo   {@link CityInfo}
	 * @param aDeviceType {@link CasioLibUtil.DeviceType}
	 *
	 * @return 変更後の日時、対象外の場合は日時をそのまま返す
	 */
	private long updateDstRuleStartTime(long aTime, CityInfo aCityInfo, DeviceType aDeviceType)
	{
		// Only rule 22 is affected. The window is checked in the city's own time zone.
		int dstNo = aCityInfo.getDstRule(aDeviceType);

		if (dstNo == 22)
		{
			String timezoneStr = aCityInfo.getTimeZoneString(aDeviceType);

			TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(timezoneStr);

			// 基準日時
			Calendar calendar = createCalendar(timeZone, aTime);

			// 期間開始
			Calendar dstStartCal = createHourCalendar(timeZone, aTime);

			// 期間終了
			Calendar dstEndCal = createHourCalendar(timeZone, aTime);

			dstStartCal.set(Calendar.YEAR, 2014);
			// JANUARY is 0, so this sets month 8, September. Hour 24 rolls over to 26 September
			// 00:00.
			dstStartCal.set(Calendar.MONTH, Calendar.SEPTEMBER - Calendar.JANUARY);
			dstStartCal.set(Calendar.DAY_OF_MONTH, 25);
			// With the end at 31 December hour 24, the window runs strictly from 26 September 2014
			// 00:00 to 1 January 2016 00:00.
			dstStartCal.set(Calendar.HOUR_OF_DAY, 24);

			dstEndCal.set(Calendar.YEAR, 2015);
			dstEndCal.set(Calendar.MONTH, Calendar.DECEMBER - Calendar.JANUARY);
			dstEndCal.set(Calendar.DAY_OF_MONTH, 31);
			dstEndCal.set(Calendar.HOUR_OF_DAY, 24);

			if (isSummerTime(calendar, dstStartCal, dstEndCal))
			{
				// The calendar keeps the base instant's minutes, seconds and milliseconds, so the
				// result is 1 January 2016 at 01:mm:ss.
				calendar.set(Calendar.YEAR, 2016);
				calendar.set(Calendar.MONTH, 0);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 1);

				return calendar.getTimeInMillis();
			}
		}

		return aTime;
	}

	/**
	 * @param aRuleNo        {@link DstRules#getData(int)}のDSTルール番号
	 * @param aStartResultT0 ラマダン開始日時
	 * @param aEndResultT1   ラマダン終了日時
	 * @param aTitle         簡単なタイトル
	 *
	 * @return ラマダン期間がDST期間内に収まっていればtrue
	 */
	public boolean checkDstRamadanPeriod(final int aRuleNo, @NonNull final Calendar aStartResultT0, @NonNull final
	Calendar aEndResultT1, @NonNull final String aTitle)
	{
		// ラマダン期間の開始は終了より前であること
		if (!aStartResultT0.before(aEndResultT1))
		{
			Log.w(Log.Tag.OTHER, "invalid ramadan (start < end):" + aTitle);
			return false;
		}

		// Checks that a Ramadan period lies strictly inside one DST period of the given table
		// rule. It fails for a start not before the end, for a missing or undefined row, for years
		// the New Year flag does not allow, for a rule with equal start and end, and for either
		// Ramadan end falling outside the DST period.
		final int mNo = aRuleNo;

		byte[] dstData = null;

		final int size = getSize();

		// First matching row only; an undefined row ends the search with dstData still null.
		for (int index = 0; index < size; ++index)
		{
			if (getNo(index) == mNo)
			{
				// データが未定義の場合
				if (isUndefine(index))
				{
					break;
				}

				dstData = getData(index);
				break;
			}
		}

		if (dstData == null)
		{
			Log.w(Log.Tag.OTHER, "invalid ramadan (undefine dst rule):" + aTitle);

			return false;
		}

		// 年越しフラグ
		final boolean isOverYear = (dstData[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0;
		if (isOverYear)
		{
			int year1 = aStartResultT0.get(Calendar.YEAR);
			int year2 = aEndResultT1.get(Calendar.YEAR);

			// For a period across New Year, Ramadan may end in the same year or the following
			// year; otherwise both ends must be in the same year.
			if (!(year1 == year2 || year1 + 1 == year2))
			{
				Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 1):" + aTitle);
				return false;
			}
		}
		else
		{
			if (aStartResultT0.get(Calendar.YEAR) != aEndResultT1.get(Calendar.YEAR))
			{
				Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 0):" + aTitle);
				return false;
			}
		}

		// ラマダン開始日時を基準にDST開始終了日時を求める
		Calendar t0 = (Calendar) aStartResultT0.clone();
		// Both DST boundaries are built on copies of the Ramadan start, so they take its year and
		// time zone.
		Calendar t1 = (Calendar) aStartResultT0.clone();

		setDstStartData(dstData, t0);

		if (isOverYear)
		{
			// Ramadan that starts before this year's DST start belongs to the period that began
			// last year.
			if (aStartResultT0.before(t0))
			{
				t0.set(Calendar.YEAR, t0.get(Calendar.YEAR) - 1);
				// The row is applied again after the year changes, because a weekday-based date
				// such as the last Sunday falls on a different day each year.
				setDstStartData(dstData, t0);
			}
			else
			{
				// Otherwise the period that began this year ends next year.
				t1.set(Calendar.YEAR, t1.get(Calendar.YEAR) + 1);
			}
		}

		// The end is taken as written in the row; no DST difference is subtracted here, unlike the
		// table-rule isSummerTime.
		setDstEndData(dstData, t1);

		Log.d(Log.Tag.OTHER, "DST    :" + DateFormat.format(FORMAT, t0) + ", " + DateFormat.format(FORMAT, t1));
		Log.d(Log.Tag.OTHER, "Ramadan:" + DateFormat.format(FORMAT, aStartResultT0) + ", " + DateFormat.format(FORMAT,
			aEndResultT1));

		// 開始終了が同時刻(DST ON)の場合は不可
		if (t0.equals(t1))
		{
			// Equal boundaries mean permanent DST, which is rejected as a period for Ramadan.
			Log.w(Log.Tag.OTHER, "invalid ramadan (dst on):" + aTitle);
			return false;
		}

		// ラマダン期間がDST期間(t0～t1)内であること
		if (!(t0.before(aStartResultT0) && aStartResultT0.before(t1)))
		{
			// Both Ramadan ends must be strictly after t0 and strictly before t1; touching either
			// boundary fails.
			Log.w(Log.Tag.OTHER, "invalid ramadan (start year period):" + aTitle);
			return false;
		}

		if (!(t0.before(aEndResultT1) && aEndResultT1.before(t1)))
		{
			Log.w(Log.Tag.OTHER, "invalid ramadan (end year period):" + aTitle);
			return false;
		}

		// Both Ramadan ends lie inside the DST period.
		return true;
	}
}
