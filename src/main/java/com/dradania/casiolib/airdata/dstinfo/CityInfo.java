/*
 * Holds one immutable city record: offset, DST difference and rule, coordinates, per-device zone
 * and flag overrides, codes and an optional name blob. Records come from four sources: the nested
 * Loader reading bundled CSV assets (optionally overlaid with downloaded CSVs), the nested
 * Builder, or static factories that synthesise pseudo cities from a zone, coordinates or raw watch
 * data. Loader.loadCityList reads its sources in a fixed order into one list and requires a record
 * numbered 0 (UTC). Device-dependent getters substitute per-device values for the TYPE_B_2KEY,
 * TYPE_B_3KEY and STB_1000 types (below, the type-B group) and for GBA_400. The factories copy the
 * three-letter code from the globally loaded list, so that list should exist first.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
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

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * Every field except the three-letter code is final; that code is set after construction by build,
 * the factories or assignThreeLetterCode. Natural order puts the UTC record first and sorts the
 * rest by city name.
 */
public final class CityInfo implements Parcelable, Comparable{
	private static final String EMPTY_STR       = "";
	/**
	 * Sentinel for per-device time zones that were never set; getTimeZone falls back to mTimeZone
	 * when the type-B override still holds it.
	 */
	private static final int TIME_ZONE_UNSET    = Integer.MIN_VALUE;
	/**
	 * Serves both as the UTC city number tested by isUtc and as the DST rule that
	 * createCityInfoFromTimezone passes in.
	 */
	private static final int NO_UTC             = 0;   // UTC都市のcityNo

	/**
	 * isEnableWT rejects city numbers of 9000 and above even though they still fall in the WT_APP
	 * range (0 to 9999).
	 */
	private static final int VIRTUAL_CITY_START_NO = 9000;

	/**
	 * Marks a city as "extra": isExtra tests the stored flags against it and getCityNoOnDstFlag
	 * returns it. Builder defaults both flags to this value, so a row without flag columns is
	 * extra for every device.
	 */
	private static final int DST_FLAG_EXTRA     = 101;
	/**
	 * Returned by getCode for extra cities, and the Builder's default code when the CSV cell is
	 * empty or a placeholder.
	 */
	public static final String CODE_EXTRA       = "APP";

	/**
	 * An empty string means no valid three-letter code; only codes of exactly
	 * THREE_LETTER_CODE_LENGTH characters are kept by the loaders.
	 */
	private static final String NO_THREE_LETTER_CODE = EMPTY_STR;
	private static final int THREE_LETTER_CODE_LENGTH = 3;

	/**
	 * Derived in getCityType from cityNo / 10000: 0 gives WT_APP, 1 PRESET, 2 IOS, 3 ANDROID; any
	 * other quotient gives null.
	 */
	public enum CityType {
		WT_APP,
		PRESET,
		IOS,
		ANDROID,
	}
	
	private final String mCity;
	private final String mCountry;
	private final int mCityNo;
	private final String mDisplayCity;
	/**
	 * All offsets and DST differences are held in minutes; the CSV loaders convert hour strings
	 * with parseHourStringToMinutes.
	 */
	private final int mTimeZone;         // タイムゾーン
	private final int mDstDiff;          // サマータイムの時間差
	/**
	 * Values 101 and 102 are remapped per device by getDstRule; other values are returned as
	 * stored.
	 */
	private final int mDstRule;          // 夏時間の適用期間
	private final double mLongitude;
	private final double mLatitude;
	private final String mIconFileName;
	private final int mGroup;
	private final String mTimeZoneId;     //TimeZone.getAvailableIDs()のID

	/**
	 * Consulted by isEnableWT: mIsCity100 for the type-B group, mIsCity309 for GBA_400.
	 */
	private final boolean mIsCity100;
	private final boolean mIsCity309;

	/**
	 * Per-device overrides: mTimeZoneTypeB can replace mTimeZone in getTimeZone, while
	 * mTimeZoneGBA is only compared with mTimeZone in isExtra.
	 */
	private final int mTimeZoneTypeB;
	/**
	 * Builder stores these flags as the CSV value minus one.
	 */
	private final int mDstFlagTypeB;
	private final int mTimeZoneGBA;
	private final int mDstFlagGBA;
	
	private final String mCode;           // 地名コード
	/**
	 * May be null; writeToParcel writes length 0 for null or empty, and the parcel constructor
	 * turns length 0 back into null.
	 */
	private final byte[] mCityNameBinary; // 地名のバイナリ
	/**
	 * Not final so that it can be assigned after construction through assignThreeLetterCode or
	 * setThreeLetterCode.
	 */
	private String mThreeLetterCode = NO_THREE_LETTER_CODE;


	/**
	 * コンストラクタ
	 * @param parcel
	 */
	private CityInfo(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them; any field added or moved
		// must change both methods together.
		mCity = parcel.readString();
		mCountry = parcel.readString();
		mCityNo = parcel.readInt();
		mDisplayCity = parcel.readString();
		mTimeZone = parcel.readInt();
		mDstDiff = parcel.readInt();
		mDstRule = parcel.readInt();
		mLongitude = parcel.readDouble();
		mLatitude = parcel.readDouble();
		mIconFileName = parcel.readString();
		mGroup = parcel.readInt();
		mTimeZoneId = parcel.readString();

		mIsCity100 = (parcel.readInt() != 0);
		mIsCity309 = (parcel.readInt() != 0);
		mTimeZoneTypeB = parcel.readInt();
		mTimeZoneGBA = parcel.readInt();
		mCode = parcel.readString();
		mDstFlagTypeB = parcel.readInt();
		mDstFlagGBA = parcel.readInt();

		// Length prefix written by writeToParcel; 0 or less restores null, so an empty array comes
		// back as null.
		int length = parcel.readInt();
		if (length <= 0) {
			mCityNameBinary = null;
		}
		else {
			mCityNameBinary = new byte[length];
			parcel.readByteArray(mCityNameBinary);
		}
		mThreeLetterCode = parcel.readString();
	}

	/**
	 * コンストラクタ
	 * @param city
	 * @param country
	 * @param cityNo
	 * @param displayCity 表示される都市文字列
	 * @param timeZone
	 * @param dstDiff
	 * @param dstRule
	 * @param longitude
	 * @param latitude
	 * @param iconFileName
	 * @param group
	 * @param timeZoneId
	  * @param code
	 * @param cityNameBinary
	 */
	private CityInfo(String city, String country, int cityNo, String displayCity, int timeZone, int dstDiff, int dstRule, double longitude,
	              double latitude, String iconFileName, int group, String timeZoneId, boolean isCity100, boolean isCity309, int timeZoneTypeB, int timeZoneGBA, String code, int dstFlagTypeB, int dstFlagGBA, byte[] cityNameBinary) {
		// City and country are trimmed and nulls become empty strings, so toString can call
		// isEmpty on them; the time zone ID and code are kept as given and may be null.
		mCity = (city != null)?city.trim():EMPTY_STR;
		mCountry = (country != null)?country.trim():EMPTY_STR;
		mCityNo = cityNo;
		mDisplayCity = (displayCity != null)?displayCity:EMPTY_STR;
		mTimeZone   = timeZone;
		mDstDiff = dstDiff;
		mDstRule = dstRule;
		mLongitude = longitude;
		mLatitude = latitude;
		mIconFileName = (iconFileName != null)?iconFileName:EMPTY_STR;
		mGroup = group;
		mTimeZoneId = timeZoneId;

		mIsCity100 = isCity100;
		mIsCity309 = isCity309;
		mTimeZoneTypeB = timeZoneTypeB;
		mTimeZoneGBA = timeZoneGBA;
		mCode = code;
		mDstFlagTypeB = dstFlagTypeB;
		mDstFlagGBA = dstFlagGBA;
		mCityNameBinary = cityNameBinary;
	}


	/**
	 * 擬似都市データを作成する
	 *
	 * @param cityNo
	 * @param timeZone
	 * @param dstDiff
	 * @param dstRule
	 * @param cityNameBinary
	 * @return
	 */
	public static CityInfo createDummyCityInfoFrom(final int cityNo,
	                                               final int timeZone,
	                                               final int dstDiff,
	                                               final int dstRule,
	                                               final byte[] cityNameBinary,
	                                               final double latitude,
	                                               final double longitude) {

		// Turns the offset in minutes into a zone string, then resolves it through TimeCorrectInfo
		// to a GMT-based TimeZone whose ID becomes mTimeZoneId.
		final String androidTimeZone = CasioLibUtil.getTimeZone(timeZone);
		// Group -1, both per-device zones unset and both DST flags extra, so isExtra is true for
		// every device type and getTimeZone always returns the timeZone argument.
		final CityInfo cityInfo = new CityInfo(null, null, cityNo, null, timeZone, dstDiff, dstRule, longitude, latitude, null,
				-1, TimeCorrectInfo.getCommonTimeZoneGMT(androidTimeZone).getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, cityNameBinary);
		// Copies the three-letter code of the first loaded city with the same number; without a
		// match it stays empty.
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}


	/**
	 * 擬似都市データを作成する
	 *
	 * @param cityNo
	 * @param timeZone
	 * @param dstDiff
	 * @param dstRule
	 * @return
	 */
	public static CityInfo createDummyCityInfoFrom(final int cityNo,
	                                               final int timeZone,
	                                               final int dstDiff,
	                                               final int dstRule) {
		// No name binary, and latitude and longitude are 0.
		return createDummyCityInfoFrom(cityNo, timeZone, dstDiff, dstRule, null, 0, 0);
	}

	/**
	 * 擬似都市データを作成する
	 *
	 * @param cityNo
	 * @param timeZone
	 * @param dstDiff
	 * @param dstRule
	 * @param cityNameBinary
	 * @param info
	 * @return
	 */
	public static CityInfo createDummyCityInfoFrom(final int cityNo,
	                                               final int timeZone,
	                                               final int dstDiff,
	                                               final int dstRule,
	                                               final byte[] cityNameBinary,
	                                               final double latitude,
	                                               final double longitude,
	                                               final CityInfo info) {

		// Keeps info's names, icon, group, zone ID, per-device overrides, code and flags, but
		// takes number, zone, DST values, coordinates and name binary from the arguments; info
		// must be non-null.
		final CityInfo cityInfo = new CityInfo(info.mCity, info.mCountry, cityNo, info.mDisplayCity, timeZone, dstDiff, dstRule, longitude, latitude, info.mIconFileName,
		                                       info.mGroup, info.mTimeZoneId, info.mIsCity100, info.mIsCity309, info.mTimeZoneTypeB, info.mTimeZoneGBA, info.mCode, info.mDstFlagTypeB, info.mDstFlagGBA, cityNameBinary);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}


	/**
	 * TimeZoneから都市情報を生成する
	 *
	 * サマータイムは60分範囲で有効にさせる
	 * @param cityNameBinary
	 * @param timeZone
	 * @return
	 */
	public static CityInfo createCityInfoFromTimezone(final byte[] cityNameBinary, final double latitude, final double longitude, final int timeZone) {

		final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
		TimeCorrectInfo correctInfo = TimeCorrectInfo.getInstance();
		calendar.setTime(correctInfo.currentDate());

		final String androidTimeZone = CasioLibUtil.getTimeZone(timeZone);
		// Fixed city number 65533, DST difference 60 and rule NO_UTC (0); 65533 / 10000 is 6, so
		// getCityType returns null for these records.
		final CityInfo cityInfo = new CityInfo(null, null, 65533, null, timeZone, 60, NO_UTC, longitude, latitude, null, -1, TimeCorrectInfo.getCommonTimeZoneGMT(androidTimeZone).getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, cityNameBinary);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}

	/**
	 * TzLib情報から都市情報を生成する
	 * @param cityNameBinary
	 * @param latitude
	 * @param longitude
	 * @param dstIdData
	 * @return
	 */
	public static CityInfo createCityInfoFromTzLib(final byte[] cityNameBinary, final double latitude, final double longitude, final DstIdData dstIdData) {
		// Fixes the instant for which TzLib reports offset and DST data: the current date from
		// TimeCorrectInfo, in a UTC calendar.
		final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
		TimeCorrectInfo correctInfo = TimeCorrectInfo.getInstance();
		calendar.setTime(correctInfo.currentDate());

		final TzLibApi.TimeZoneInfo tzinfo = TzLibApi.getInstance().getTimeZoneInfo(latitude, longitude, calendar);
		// Maps TzLib's DST id to this library's id through dstIdData; 0 is treated as having no
		// DST rule.
		final int dstId = dstIdData.getDstIdFromTzLibDstId(tzinfo.dstId);

		// 夏時間ルールなしの場合は60分とする
		int dstDiff = 60;
		// With dstId 0 the record keeps 60 whatever tzinfo.dstDiff holds; any other id takes
		// TzLib's difference.
		if(dstId != 0) {
			dstDiff = tzinfo.dstDiff;
		}

		int timezone = tzinfo.timeZone;
		final String androidTimeZone = CasioLibUtil.getTimeZone(timezone);
		final CityInfo cityInfo = new CityInfo(null, null, 65533, null, timezone, dstDiff, dstId, longitude, latitude, null, -1, TimeCorrectInfo.getCommonTimeZoneGMT(androidTimeZone).getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, cityNameBinary);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}

	/**
	 * TzLib情報から都市情報を生成する（TimeZoneは指定値を使用する）
	 *
	 * @param cityNameBinary
	 * @param latitude
	 * @param longitude
	 * @param dstIdData
	 * @param timezone
	 * @return
	 */
	@Deprecated
	public static CityInfo createCityInfoFromTzLibWithTimezone(final byte[] cityNameBinary, final double latitude, final double longitude, final DstIdData dstIdData, int timezone) {
		final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
		TimeCorrectInfo correctInfo = TimeCorrectInfo.getInstance();
		calendar.setTime(correctInfo.currentDate());

		// Only the DST id and difference come from the TzLib lookup; unlike
		// createCityInfoFromTzLib, the zone stored is the timezone argument rather than
		// tzinfo.timeZone.
		final TzLibApi.TimeZoneInfo tzinfo = TzLibApi.getInstance().getTimeZoneInfo(latitude, longitude, calendar);
		final int dstId = dstIdData.getDstIdFromTzLibDstId(tzinfo.dstId);

		// 夏時間ルールなしの場合は60分とする
		int dstDiff = 60;
		if(dstId != 0) {
			dstDiff = tzinfo.dstDiff;
		}

		final String androidTimeZone = CasioLibUtil.getTimeZone(timezone);
		final CityInfo cityInfo = new CityInfo(null, null, 65533, null, timezone, dstDiff, dstId, longitude, latitude, null, -1, TimeCorrectInfo.getCommonTimeZoneGMT(androidTimeZone).getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, cityNameBinary);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}

	/**
	 * Basicデータの第2都市情報から擬似都市を作成する
	 *
	 * @param cityNameBinary
	 * @return
	 */
	public static CityInfo createDummyCityInfoFromBasic(final byte[] cityNameBinary) {
		// The watch values are multiplied by 15 to get minutes, so a stored 36 becomes 540
		// minutes.
		final int timeZone = RemoteCasioWatchFeaturesService.getBasic2ndCityTimeZone(cityNameBinary) * 15;
		final int dstDiff = RemoteCasioWatchFeaturesService.getBasic2ndCityDstOffset(cityNameBinary) * 15;
		// No DST offset gives rule 0; any nonzero offset gives rule -1.
		final int dstRule = 0 == dstDiff ? 0 : -1;

		// City number -1 gives -1 / 10000 == 0 in integer division, so getCityType reports WT_APP
		// while isEnableWT returns false for the type-B group and GBA_400. Both per-device zones
		// equal timeZone, yet isExtra still holds for every device because both flags are
		// DST_FLAG_EXTRA.
		final CityInfo cityInfo = new CityInfo(null, null, -1, null, timeZone, dstDiff, dstRule, 0, 0, null, -1, null, false, false, timeZone, timeZone, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, null);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}


	/**
	 * TimeZoneから擬似都市を作成する
	 * 
	 * @param timeZone
	 * @return
	 */
	public static CityInfo createDummyCityInfoFromTimeZone(final int cityNo, final TimeZone timeZone, final int dstRule) {
		// Raw offset in minutes without DST; for example 32400000 ms gives 540.
		final int timezone = (int)TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset());
		// Zones that report no DST savings still get 60, the same default the other factories use;
		// 3600000 ms of savings also gives 60.
		final int dstDiff = ((int)TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings()) == 0) ? 60 : (int)TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings());
		// The display name is the offset string itself, since these records have no city name.
		final String displayCity = CasioLibUtil.getTimeZone(timezone);

		final CityInfo cityInfo = new CityInfo(null, null, cityNo, displayCity, timezone, dstDiff, dstRule, 0, 0, null, -1, timeZone.getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA, null);
		setThreeLetterCode(cityInfo);
		return cityInfo;
	}
	
	/**
	 * 夏時間中かどうか判定する。
	 * @return
	 */
	public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
		// Delegates to the DstRules held by the library's global AirData, which decides from this
		// record and the device type.
		return CasioLib.getInstance().getAirData().getDstInfo().getDstRules().isSummerTime(this, deviceType);
	}
	
	/**
	 * 指定時刻でサマータイム中かどうか判定する。
	 * @param type
	 * @param ts 時間情報
	 * @return サマータイム中はtrue, それ以外false
	 */
	public boolean isSummerTime(long ts, CasioLibUtil.DeviceType type) {
		return CasioLib.getInstance().getAirData().getDstInfo().getDstRules().isSummerTime(this, type, ts);
	}

	/**
	 * TimeZoneIdのタイムゾーンが現在夏時間中かどうか判定する。 
	 * @return
	 */
	public boolean isSummerTimeOnAndroidTimeZone() {
		// Without a zone ID there is no platform zone to consult, so the answer is false.
		if(TextUtils.isEmpty(mTimeZoneId)) {
			return false;
		}
		// DST is in effect when the calendar built by TimeCorrectInfo for that zone has a nonzero
		// DST_OFFSET.
		final Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZone(mTimeZoneId));
		return 0 != calendar.get(Calendar.DST_OFFSET);
	}

	/**
	 * TimeZoneIdから端末のサマータイムを確認する。
	 * @param ts 時間のタイムスタンプ
	 * @return
	 */
	public boolean isSummerTimeOnAndroidTimeZone(final long ts) {
		if(TextUtils.isEmpty(mTimeZoneId)) {
			return false;
		}
		// Same test as the no-argument overload, but with the calendar positioned at ts.
		final Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZone(mTimeZoneId), ts);
		return 0 != calendar.get(Calendar.DST_OFFSET);
	}


	/**
	 * @see Comparable#compareTo(Object)
	 */
	@Override
	public int compareTo(Object another) {
		// Any object that is not a CityInfo sorts after this one.
		if (!(another instanceof CityInfo))
		{
			return -1;
		}

		CityInfo anotherCity = (CityInfo)another;
		String anotherString = anotherCity.getCity();
		String thisString    = getCity();

		if( thisString == null ) return -1;
		if( anotherString == null ) return 1;

		// The UTC record (city number 0) sorts first, before the name comparison is reached.
		if (isUtc()) {//UTCは一番上へ
			return -1;
		}
		if (anotherCity.isUtc()) {
			return 1;
		}

		// Otherwise compares case-sensitively by city name; pseudo cities with an empty name sort
		// before named ones.
		return thisString.compareTo(anotherString);
	}

	/**
	 * @see Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0; //無し
	}

	/**
	 * @see android.os.Parcelable.Creator
	 */
	public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {//インターフェイス定数

		/**
		 * @see android.os.Parcelable.Creator#createFromParcel(Parcel)
		 */
		@Override
		public CityInfo createFromParcel(Parcel source) {
			// Rebuilds the record through the private parcel constructor, which reads in
			// writeToParcel order.
			return new CityInfo(source);
		}

		/**
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public CityInfo[] newArray(int size) {
			return new CityInfo[size];
		}
	};//シリアライズ

	/**
	 * 都市名(city.csvのCity項目)
	 * @return
	 */
	public String getCity() {
		return mCity;
	}


	public byte[] getCityNameBinary() {
		return mCityNameBinary;
	}

	/**
	 * デバイス種別に応じたDSTフラグを取得する
	 * @param type
	 * @return
	 */
	public int getCityNoOnDstFlag(final CasioLibUtil.DeviceType type) {
		// Extra cities report DST_FLAG_EXTRA for every device; otherwise GBA_400 gets its own flag
		// and every other device type gets the type-B flag.
		if (isExtra(type)) {
			return DST_FLAG_EXTRA;
		}
		else {
			if (type == CasioLibUtil.DeviceType.GMIX_GBA_400) {
				return mDstFlagGBA;
			}
			else {
				return mDstFlagTypeB;
			}
		}
	}

	/**
	 * cityNo(city.csvのno項目)
	 * @return
	 */
	public int getCityNo() {
		return mCityNo;
	}

	/**
	 * City種別
	 *
	 * @return
	 */
	public CityType getCityType() {
		// Worked values: 30012 / 10000 == 3 gives ANDROID, 12345 gives PRESET, and numbers from
		// -9999 to 9999 give 0 and so WT_APP.
		final int cityNoThousandth = getCityNo() / 10000;

		if (0 == cityNoThousandth) {
			return CityType.WT_APP;
		}
		else
		if (1 == cityNoThousandth) {
			return CityType.PRESET;
		}
		else
		if (2 == cityNoThousandth) {
			return CityType.IOS;
		}
		else
		if (3 == cityNoThousandth) {
			return CityType.ANDROID;
		}

		// Reached for quotients outside 0 to 3, such as 65533 or 40000; callers comparing with a
		// CityType simply see no match.
		return null;
	}

	/**
	 * 都市コードを取得する。
	 *
	 * @param type
     * @return
     */
	public String getCode(final CasioLibUtil.DeviceType type) {
		if (isExtra(type)) {
			return CODE_EXTRA;
		}
		else {
			return mCode;
		}
	}


	/**
	 * 国名(city.csvのcountry項目)
	 * @return
	 */
	public String getCountry() {
		return mCountry;
	}


	/**
	 * city.csvのDisplayCY項目
	 * 
	 * 表示都市名
	 * @return
	 */
	public String getDisplayCity() {
		return mDisplayCity;
	}


	/**
	 * アプリ上で表示するための都市名
	 *
	 * Android/iPhone なら _ を スペースに置き換える
	 *
	 * @return
	 */
	public String getDisplayCityForApp() {
		final CityType cityType = getCityType();

		if (cityType == CityType.ANDROID || cityType == CityType.IOS) {
			// replaceAll treats "_" as a regex, which here matches only the underscore; a name
			// derived from "America/Los_Angeles" shows as "Los Angeles".
			return mCity.replaceAll("_", " ");
		}

		return mCity;
	}


	public String getDisplayCountryForApp() {
		final CityType cityType = getCityType();

		if (cityType == CityType.ANDROID || cityType == CityType.IOS) {
			// IOS and ANDROID records carry no country, so an empty string is shown instead.
			return "";
		}

		return mCountry;
	}


	/**
	 * city.csvのDSTDIFF項目
	 *
	 * @param deviceType
	 * @return
	 */
	public int getDstDiff(final CasioLibUtil.DeviceType deviceType) {
		// The type-B group and GBA_400 always get 60 minutes for WT_APP cities; other devices or
		// city types get the stored difference.
		if (((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY)
						|| (deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY)
						|| (deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)
						|| (deviceType == CasioLibUtil.DeviceType.GMIX_GBA_400))
						&& (getCityType() == CityType.WT_APP))
		{
			return 60;
		}

		return mDstDiff;
	}


	/**
	 * 都市のDSTルールを返します
	 *
	 * ルール101/102はデバイス種別によって返却値を変える
	 *
	 * @param deviceType
	 * @return
	 */
	public int getDstRule(final CasioLibUtil.DeviceType deviceType) {
		// Rules 101 and 102 are mirrored by device: the type-B group maps 101 to 25 and 102 to 0,
		// all other devices map 101 to 0 and 102 to 25.
		if(mDstRule == 101) {
			if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) ||
					(deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) ||
					(deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
				return 25;
			}

			return 0;
		}
		else if(mDstRule == 102) {
			if ((deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) ||
					(deviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) ||
					(deviceType == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
				return 0;
			}

			return 25;
		}
		
		return mDstRule;
	}


	/**
	 * city.csvのgroup項目
	 * @return
	 */
	public int getGroup() {
		return mGroup;
	}


	/**
	 * city.csvのIconFile項目
	 * @return
	 */
	public String getIconFileName() {
		return mIconFileName;
	}


	/**
	 * 緯度
	 * @return
	 */
	public double getLatitude() {
		return mLatitude;
	}


	/**
	 * 経度
	 * @return
	 */
	public double getLongitude() {
		return mLongitude;
	}


	/**
	 * 空港コードを取得する
	 * @return
	 */
	public String getThreeLetterCode() {
		return mThreeLetterCode;
	}


	/**
	 * タイムゾーンを取得する
	 *
	 * @param type
	 * @return
	 */
	public int getTimeZone(final CasioLibUtil.DeviceType type) {
		// The type-B override applies only to WT_APP cities whose override is set; every other
		// case, including GBA_400, gets mTimeZone.
		if ((type == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) || (type == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) || (type == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
			if ((getCityType() == CityType.WT_APP) && TIME_ZONE_UNSET != mTimeZoneTypeB) {
				return mTimeZoneTypeB;
			}
		}
		return mTimeZone;
	}


	/**
	 * TimeZone.getAvailableIDs()のIDを取得する
	 * @return
	 */
	public String getTimeZoneId() {
		return mTimeZoneId;
	}


	/**
	 * タイムゾーンの名称を取得する
	 *
	 * @param type
	 * @return
	 */
	public String getTimeZoneString(final CasioLibUtil.DeviceType type) {
		// Formats the device-dependent offset in minutes through CasioLibUtil.getTimeZone.
		return CasioLibUtil.getTimeZone(getTimeZone(type));
	}

	/**
	 * ワールドタイムで利用可能なCityInfoか
	 * @return
	 */
	public boolean isEnableWT(final CasioLibUtil.DeviceType type) {
		// Only WT_APP cities below 9000 qualify; after that the type-B group needs mIsCity100,
		// GBA_400 needs mIsCity309, and other device types accept every such city.
		if (getCityType() != CityType.WT_APP) {
			return false;
		}

		if (getCityNo() >= VIRTUAL_CITY_START_NO) {
			return false;
		}

		if ((type == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY) || (type == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) || (type == CasioLibUtil.DeviceType.CASIO_STB_1000)) {
			return mIsCity100;
		}
		else if (type == CasioLibUtil.DeviceType.GMIX_GBA_400) {
			return mIsCity309;
		}
		else {
			return true;
		}
	}


	/**
	 * For GBA_400 a city is extra when its GBA zone differs from its base zone or its GBA flag is
	 * DST_FLAG_EXTRA. An unset GBA zone (Integer.MIN_VALUE) never equals a real offset such as
	 * 540, so such a city is extra. Because the flags hold the CSV value minus one, a CSV flag of
	 * 102 is stored as 101 and counts as extra.
	 */
	public boolean isExtra(final CasioLibUtil.DeviceType type) {
		if (type == CasioLibUtil.DeviceType.GMIX_GBA_400) {
			if (mTimeZone != mTimeZoneGBA || mDstFlagGBA == DST_FLAG_EXTRA) {
				return true;
			}
			else {
				return false;
			}
		}

		// Every non-GBA device type decides by the type-B flag alone.
		if (mDstFlagTypeB == DST_FLAG_EXTRA) {
			return true;
		}

		return false;
	}


	/**
	 * UTCかどうか判定する
	 *
	 * @return
	 */
	public boolean isUtc() {
		// UTC is identified purely by city number 0, not by zone or name.
		return  mCityNo == (NO_UTC);
	}


	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Uses "city, country" when both exist, either one alone, and the display name only when
		// both are empty, as in the pseudo-city factories.
		final boolean countryEmpty = mCountry.isEmpty();
		final boolean cityEmpty = mCity.isEmpty();

		if(countryEmpty && cityEmpty) {
			return mDisplayCity;
		}
		else if(countryEmpty) {
			return mCity;
		} else if(cityEmpty) {
			return mCountry;
		} else {
			return mCity+ ", " + mCountry; 
		}
	}


	/**
	 * 時間表記の文字列を分に変換する
	 *
	 * @param baseValue
	 * @return
	 */
	public static int parseHourStringToMinutes(final String baseValue) {
		// Hour strings may carry fractions: "5.5" gives 330, "-3.5" gives -210, "1" gives 60.
		// Non-numeric text throws NumberFormatException, which the Builder setters catch and log.
		return parseHourToMinite(baseValue);
	}


	/**
	 * @param baseValue
	 * @return
	 */
	private static int parseHourToMinite(final String baseValue) {
		// Math.round on the float product absorbs small float errors, so "5.75" yields exactly
		// 345.
		return Math.round(Float.parseFloat(baseValue) * 60.0F);
	}


	/**
	 * @see Parcelable#writeToParcel(Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must stay in step with the parcel constructor.
		dest.writeString(mCity);
		dest.writeString(mCountry);
		dest.writeInt(mCityNo);
		dest.writeString(mDisplayCity);
		dest.writeInt(mTimeZone);
		dest.writeInt(mDstDiff);
		dest.writeInt(mDstRule);
		dest.writeDouble(mLongitude);
		dest.writeDouble(mLatitude);
		dest.writeString(mIconFileName);
		dest.writeInt(mGroup);
		dest.writeString(mTimeZoneId);

		dest.writeInt(mIsCity100 ? 1 : 0);
		dest.writeInt(mIsCity309 ? 1 : 0);
		dest.writeInt(mTimeZoneTypeB);
		dest.writeInt(mTimeZoneGBA);
		dest.writeString(mCode);
		dest.writeInt(mDstFlagTypeB);
		dest.writeInt(mDstFlagGBA);

		// Null and empty arrays are both written as length 0 with no bytes, so both read back as
		// null.
		if (mCityNameBinary == null || mCityNameBinary.length == 0) {
			dest.writeInt(0);
		}
		else {
			dest.writeInt(mCityNameBinary.length);
			dest.writeByteArray(mCityNameBinary);
		}
		dest.writeString(mThreeLetterCode);
	}

	/**
	 * iOSのcityNoをAndroidのcityNoに変換する
	 *
	 * @return AndroidのcityNo
	 */
	public static int getAndroidCityNoFromIOS(final int iosCityNo) {
		// Only IOS numbers (the 20000s) are converted, keeping the lower three digits: 20123
		// becomes 30123, but 21005 becomes 30005 because the digit in the thousands place is
		// dropped. Every other number is returned unchanged.
		final int category = iosCityNo / 10000;

		if (category == 2) {
			// 下3桁を取り出す
			final int number = iosCityNo % 1000;

			// Android都市のcityNoは30000から始まる
			return 30000 + number;
		}

		return iosCityNo;
	}


	/**
	 * city.csvからCityInfoのリストを取得する為のLoaderクラス
	 *
	 */
	public static final class Loader {
		/**
		 * One Loader gathers all city sources into a single list for the context it was built
		 * with.
		 */
		private final Context mContext;
		private final boolean mUseDownloadData;
		/**
		 * Filled by the load methods and cleared by loadCityList; getCityInfoList returns this
		 * same list object.
		 */
		private final List<CityInfo> mCityList = new ArrayList<CityInfo>();

		/**
		 * @param context
		 */
		public Loader(final Context context) {
			mContext = context;
			// Whether downloaded CSVs overlay the assets is read once here, so a later change of
			// the download state needs a new Loader.
			mUseDownloadData = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile();
		}

		/**
		 * Column layout of the world-time CSV: asset rows need columns 0 to 17, column 18 is an
		 * optional three-letter code, and downloaded rows need only the first four columns.
		 */
		public static class IndexWTCity {
			public static final int DOWNLOAD_DATA_MIN_LENGTH = 4;
			public static final int MIN_LENGTH               = 18;

			public static final int CITY_NO             =  0;
			public static final int TIMEZONE            =  1;   ///<タイムゾーン
			public static final int DST_DIFF            =  2;   ///<サマータイムの時間差
			public static final int DST_RULE            =  3;   ///<サマータイムルール
			public static final int CITY                =  4;
			public static final int DISPLAY_CITY        =  5;
			public static final int COUNTRY             =  6;
			public static final int ICON_FILE_NAME      =  7;
			public static final int LONGITUDE           =  8;
			public static final int LATITUDE            =  9;
			public static final int GROUP               = 10;
			public static final int IS_CITY100          = 11;
			public static final int IS_CITY309          = 12;
			public static final int TIMEZONE_TYPE_B     = 13;   ///<GSHOCKタイプBのタイムゾーン
			public static final int TIMEZONE_GBA        = 14;   ///<GMIX タイムゾーン
			public static final int CODE                = 15;
			public static final int DST_FLAG_TYPE_B     = 16;
			public static final int DST_FLAG_GBA        = 17;
			public static final int IATA_CODE           = 18;   ///< 空港コード

			private IndexWTCity() {}
		}

		/**
		 * CITY_HT csv上のIndex定義
		 */
		public static class IndexHTCity {
			/**
			 * Asset rows need columns 0 to 5; column 6 is an optional three-letter code.
			 */
			public static final int MIN_LENGTH          = 6;
			public static final int DOWNLOAD_DATA_MIN_LENGTH = 4;

			public static final int CITY_NO             = 0;
			public static final int TIMEZONE            = 1;   ///<タイムゾーン
			public static final int DST_DIFF            = 2;   ///<サマータイムの時間差
			public static final int DST_RULE            = 3;   ///<サマータイムルール
			public static final int TIMEZONE_ID         = 4;   ///<TimeZone.getAvailableIDs()のID
			public static final int DISPLAY_CITY        = 5;
			public static final int IATA_CODE           = 6;   ///<3レターコード

			private IndexHTCity() {}
		}

		/**
		 * Rows of the downloaded add file carry zone ID, display name and city number, in that
		 * order.
		 */
		public static class IndexHTCityAdd {
			public static final int DOWNLOAD_DATA_MIN_LENGTH = 3;

			public static final int TIMEZONE_ID         = 0;   ///<TimeZone.getAvailableIDs()のID
			public static final int DISPLAY_CITY        = 1;   ///<表示都市
			public static final int CITY_NO             = 2;

			private IndexHTCityAdd() {}
		}

		/**
		 * マップ用都市情報のIndex
		 */
		public static class IndexMapPoint {
			/**
			 * Map point rows carry only number, offset and coordinates; the longitude column comes
			 * before the latitude column.
			 */
			public static final int MIN_LENGTH          = 4;

			public static final int CITY_NO             = 0;
			public static final int TIMEZONE            = 1;   ///<タイムゾーン
			public static final int LONGITUDE           = 2;
			public static final int LATITUDE            = 3;

			private IndexMapPoint() {}
		}

		/**
		 * プリセット(地名選択)csv 用定義
		 */
		public static class IndexPreset {
			/**
			 * Column 0 of the preset CSV is not read; the city number comes from column 4.
			 */
			public static final int MIN_LENGTH      = 7;

			public static final int NO             = 0;
			public static final int TIMEZONE       = 1;   ///<タイムゾーン
			public static final int DST_DIFF       = 2;   ///<サマータイムの時間差
			public static final int DST_RULE       = 3;   ///<サマータイムルール
			public static final int CITY_NO        = 4;
			public static final int CITY           = 5;
			public static final int DISPLAY_CITY   = 6;

			private IndexPreset() {}
		}

		/**
		 * HT都市情報を読み込む
		 */
		private void loadHTCityList() {
			// Rows are gathered as builders first, so downloaded data can overwrite or add entries
			// before anything is built.
			final List<Builder> builderList = new ArrayList<Builder>();

			// assetsのファイル
			FileReader reader = null;

			try {
				final AirDataConfig.DstInfoFiles.DstRule targetRule = AirDataConfig.DstInfoFiles.DstRule.CITY_HT;

				// The asset path comes from getLocalFile with true; the downloaded copy later uses
				// false.
				reader = FileReader.createFromAssets(mContext, targetRule.getLocalFile(mContext, true).getPath());
				// The first line of each CSV is a header and is skipped.
				boolean checkSkip = true;

				String line;
				String[] element;
				Builder builder;

				while ((line = reader.readLine()) != null) {
					if (checkSkip) {
						checkSkip = false;
						continue;
					}

					// String.split drops trailing empty fields, so a row whose final cells are
					// empty arrives shorter; this is why the optional code column is
					// length-checked before use.
					element = line.split(",");

					if (element.length < IndexHTCity.MIN_LENGTH) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						continue;
					}

					final String id = element[IndexHTCity.CITY_NO];
					final String timezone = element[IndexHTCity.TIMEZONE];
					final String dstDiff = element[IndexHTCity.DST_DIFF];
					final String dstRule = element[IndexHTCity.DST_RULE];
					final String timeZoneId = element[IndexHTCity.TIMEZONE_ID];

					final String displayCity = element[IndexHTCity.DISPLAY_CITY];
					// A code is kept only when the column exists and holds exactly three
					// characters; otherwise the record gets NO_THREE_LETTER_CODE.
					final String threeLetterCode = (element.length >= IndexHTCity.IATA_CODE+1 && !TextUtils.isEmpty(element[IndexHTCity.IATA_CODE]) && element[IndexHTCity.IATA_CODE].length() == THREE_LETTER_CODE_LENGTH) ? element[IndexHTCity.IATA_CODE] : NO_THREE_LETTER_CODE;

					try {
						builder = new Builder();

						/* 固有情報 */
						builder.setCityNo(id)/* 都市固有ID */.setTimeZone(timezone)/* TIME ZONE */.setDstDiff(dstDiff)/* サマータイムの変化の時差 */.setDstRule(dstRule)/* サマータイムのルールID */;

						/* 付加情報(必要に応じてセットする) */
						builder.setTimeZoneId(timeZoneId).setDisplayCity(displayCity).setThreeLetterCode(threeLetterCode);

						builderList.add(builder);
					} catch (final IllegalStateException e) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
					}
				}
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			// Downloaded overlays are applied only when enabled at construction time, and each
			// file only when it exists.
			if (mUseDownloadData) {
				final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_HT.getLocalFile(mContext, false);

				if (file.exists()) {

					reader = null;
					try {
						reader = FileReader.createFromFile(file);

						boolean checkSkip = true;

						String line;
						String[] element;

						while ((line = reader.readLine()) != null) {
							if (checkSkip) {
								checkSkip = false;
								continue;
							}

							element = line.split(",");

							// Downloaded rows need only number, offset, DST difference and DST
							// rule.
							if (element.length < IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH) {
								Log.w(Log.Tag.OTHER, "Unknown value:" + line);
								continue;
							}

							{
								final String id = element[IndexHTCity.CITY_NO];
								final String timezone = element[IndexHTCity.TIMEZONE];
								final String dstDiff = element[IndexHTCity.DST_DIFF];
								final String dstRule = element[IndexHTCity.DST_RULE];

								try {
									final Builder targetBuilder = new Builder();

									/* 一意のID */
									targetBuilder.setCityNo(id);

									{
										// Looks for an asset builder with the same city number; on
										// a hit its offset and DST values are overwritten,
										// otherwise the new builder, carrying only these four
										// values, is appended.
										boolean hit = false;
										Builder updateBuilder = targetBuilder;
										for (Builder builder : builderList) {
											if (builder.getCityNo() == targetBuilder.getCityNo()) {
												updateBuilder = builder;
												hit = true;
												break;
											}
										}
										updateBuilder.setTimeZone(timezone).setDstDiff(dstDiff).setDstRule(dstRule);
										// 一致する都市がなければ新規に追加する
										if (!hit) {
											builderList.add(targetBuilder);
										}
									}
								} catch (final IllegalStateException e) {
									Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
								}
							}
						}
					} catch (final IOException e) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}

				{
					// The add file is read whenever downloads are enabled, whether or not the
					// downloaded CITY_HT file existed.
					final File addFile = AirDataConfig.DstInfoFiles.DstRule.CITY_HTADD.getLocalFile(mContext, false);

					if (addFile.exists()) {
						reader = null;
						try {
							reader = FileReader.createFromFile(addFile);
							boolean checkSkip = true;

							String line;
							String[] element;
							// DL追加分のチェック
							while ((line = reader.readLine()) != null) {
								if (checkSkip) {
									checkSkip = false;
									continue;
								}

								element = line.split(",");

								if (element.length < IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH) {
									Log.w(Log.Tag.OTHER, "Unknown value:" + line);
									continue;
								}

								{
									final String id = element[IndexHTCityAdd.TIMEZONE_ID];      //TimeZone.getAvailableIDs()のID
									final String displayCity = element[IndexHTCityAdd.DISPLAY_CITY];//表示文字
									final String cityNoAndroid = element[IndexHTCityAdd.CITY_NO];

									try {
										final Builder targetBuilder = new Builder();

										/* 一意のID */
										targetBuilder.setCityNo(cityNoAndroid);

										// Add-file rows only update builders that already exist;
										// rows with unknown numbers are ignored. A builder whose
										// city name was already derived from an earlier zone ID
										// keeps that name, because setTimeZoneId only derives one
										// while the city is still null.
										for (Builder builder : builderList) {
											if (builder.getCityNo() == targetBuilder.getCityNo()) {
												builder.setTimeZoneId(id).setDisplayCity(displayCity);
												break;
											}
										}
									} catch (final IllegalStateException e) {
										Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
									}

								}
							}
						} catch (final IOException e) {
							Log.w(Log.Tag.OTHER, "catch:", e);
						} finally {
							if (reader != null) {
								reader.close();
							}
						}
					}
				}
			}

			/* 取得したCSV情報をまとめる */
			for (Builder builder : builderList) {
				// Builders are built in list order: asset rows first, then rows appended from the
				// download.
				mCityList.add(builder.build());
			}
		}

		/**
		 * マップ用都市情報を読み込む
		 */
		private void loadMapPointList() {
			FileReader reader = null;

			try {
				final AirDataConfig.DstInfoFiles.DstRule targetRule = AirDataConfig.DstInfoFiles.DstRule.MAP_POINT;

				// Map points come only from the asset file; no downloaded overlay exists for them.
				reader = FileReader.createFromAssets(mContext, targetRule.getLocalFile(mContext, true).getPath());
				boolean checkSkip = true;
				String line;
				String[] element;
				Builder builder;

				while ((line = reader.readLine()) != null) {
					if (checkSkip) {
						checkSkip = false;
						continue;
					}

					element = line.split(",");

					if (element.length < IndexMapPoint.MIN_LENGTH) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						continue;
					}

					final String id = element[IndexMapPoint.CITY_NO];
					final String timezone = element[IndexMapPoint.TIMEZONE];
					final String lon = element[IndexMapPoint.LONGITUDE];
					final String lat = element[IndexMapPoint.LATITUDE];

					try {
						builder = new Builder();

						/* 固有情報 */
						builder.setCityNo(id)/* 都市固有ID */.setTimeZone(timezone)/* TIME ZONE */;

						/* 付加情報(必要に応じてセットする) */
						builder.setLatLng(lat, lon).setGroup("1");

						// Built at once with group 1; setLatLng takes latitude first, matching the
						// variables passed.
						mCityList.add(builder.build());
					} catch (final IllegalStateException e) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
					}
				}
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		/**
		 * プリセット都市情報を読み込む
		 */
		private void loadPresetList() {
			// Builders are collected first so the downloaded preset file can overwrite their
			// offsets and DST values before building.
			final List<Builder> builderList = new ArrayList<Builder>();

			// assetsのファイル
			FileReader reader = null;

			try {
				final AirDataConfig.DstInfoFiles.DstRule targetRule = AirDataConfig.DstInfoFiles.DstRule.SELECTION;

				reader = FileReader.createFromAssets(mContext, targetRule.getLocalFile(mContext, true).getPath());
				boolean checkSkip = true;

				String line;
				String[] element;
				Builder builder;

				while ((line = reader.readLine()) != null) {
					if (checkSkip) {
						checkSkip = false;
						continue;
					}

					element = line.split(",");

					if (element.length < IndexPreset.MIN_LENGTH) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						continue;
					}

					final String timezone  = element[IndexPreset.TIMEZONE];
					final String dstDiff   = element[IndexPreset.DST_DIFF];
					final String dstRule   = element[IndexPreset.DST_RULE];
					final String id        = element[IndexPreset.CITY_NO];
					final String city      = element[IndexPreset.CITY];
					final String displayCity = element[IndexPreset.DISPLAY_CITY];

					try {
						builder = new Builder();

						/* 固有情報 */
						builder.setCityNo(id).setTimeZone(timezone).setDstDiff(dstDiff).setDstRule(dstRule);

						/* 付加情報(必要に応じてセットする) */
						builder.setCity(city).setDisplayCity(displayCity);

						builderList.add(builder);
					} catch (final IllegalStateException e) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
					}
				}
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			if (mUseDownloadData) {
				final File file = AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(mContext, false);

				if (file.exists()) {

					reader = null;
					try {
						reader = FileReader.createFromFile(file);

						boolean checkSkip = true;

						String line;
						String[] element;

						while ((line = reader.readLine()) != null) {
							if (checkSkip) {
								checkSkip = false;
								continue;
							}

							element = line.split(",");

							// Downloaded preset rows use fixed columns 0 to 3 (number, offset, DST
							// difference, DST rule) rather than IndexPreset.
							if (element.length < 4) {
								Log.w(Log.Tag.OTHER, "Unknown value:" + line);
								continue;
							}

							{
								final String id = element[0];
								final String timezone = element[1];
								final String dstDiff = element[2];
								final String dstRule = element[3];

								try {
									// Downloaded preset numbers lack the 10000 offset of the
									// PRESET range, so "5" matches builder 10005; a non-numeric
									// number is caught here as NumberFormatException.
									final int cityNoAndroid = Integer.parseInt(id) + 10000;

									// Only existing preset builders are updated; unmatched
									// downloaded rows are ignored.
									for (Builder builder : builderList) {
										if (builder.getCityNo() == cityNoAndroid) {
											builder.setTimeZone(timezone).setDstDiff(dstDiff).setDstRule(dstRule);
											break;
										}
									}
								} catch (final IllegalStateException | NumberFormatException e) {
									Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
								}
							}
						}
					} catch (final IOException e) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
			}

			/* 取得したCSV情報をまとめる */
			for (Builder builder : builderList) {
				mCityList.add(builder.build());
			}
		}


		/**
		 * WorldTime用の都市情報を読み込む
		 */
		private void loadWTCityList() {
			// World-time rows carry every column, including per-device zones, flags and codes.
			final ArrayList<Builder> builderList = new ArrayList<Builder>();

			// assetsのファイル
			FileReader reader = null;

			try {
				final AirDataConfig.DstInfoFiles.DstRule targetRule = AirDataConfig.DstInfoFiles.DstRule.CITY_WT;

				reader = FileReader.createFromAssets(mContext, targetRule.getLocalFile(mContext, true).getPath());

				String line;
				String[] element;
				Builder builder;
				boolean checkSkip = true;

				while ((line = reader.readLine()) != null) {
					if (checkSkip) {
						checkSkip = false;
						continue;
					}

					element = line.split(",");

					if (element.length < IndexWTCity.MIN_LENGTH) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						continue;
					}

					final String cityNoWT = element[IndexWTCity.CITY_NO];
					final String timezone = element[IndexWTCity.TIMEZONE];
					final String dstDiff  = element[IndexWTCity.DST_DIFF];
					final String dstRule  = element[IndexWTCity.DST_RULE];
					final String city     = element[IndexWTCity.CITY];
					final String displayCity  = element[IndexWTCity.DISPLAY_CITY];
					final String country  = element[IndexWTCity.COUNTRY];
					final String icon     = element[IndexWTCity.ICON_FILE_NAME];
					final String longitude = element[IndexWTCity.LONGITUDE];
					final String latitude  = element[IndexWTCity.LATITUDE];
					final String group     = element[IndexWTCity.GROUP];
					// Any non-empty cell, even "0", marks the city as available for that device
					// family.
					final boolean isCity100 = !TextUtils.isEmpty(element[IndexWTCity.IS_CITY100]);
					final boolean isCity309 = !TextUtils.isEmpty(element[IndexWTCity.IS_CITY309]);
					final String timeZoneTypeB = element[IndexWTCity.TIMEZONE_TYPE_B];
					final String timeZoneGBA = element[IndexWTCity.TIMEZONE_GBA];

					final String code = element[IndexWTCity.CODE];
					final String dstFlagTypeB = element[IndexWTCity.DST_FLAG_TYPE_B];
					final String dstFlagGBA = element[IndexWTCity.DST_FLAG_GBA];
					final String threeLetterCode = (element.length >= IndexWTCity.IATA_CODE+1 && !TextUtils.isEmpty(element[IndexWTCity.IATA_CODE]) && element[IndexWTCity.IATA_CODE].length() == THREE_LETTER_CODE_LENGTH) ? element[IndexWTCity.IATA_CODE] : NO_THREE_LETTER_CODE;

					try {
						builder = new Builder();

						/* 固有情報 */
						builder.setCityNo(cityNoWT)/* 都市固有ID */.setTimeZone(timezone)/* TIME ZONE */.setDstDiff(dstDiff)/* 時間差 */.setDstRule(dstRule)/* ルール */;

						/* 付加情報(必要に応じてセットする) */
						builder.setCity(city).setDisplayCity(displayCity).setCountry(country)/* 国 */.setIconFileName(icon);/* ICONファイル * */

						/* 緯度経度 */
						builder.setLatLng(latitude, longitude)/* グループ */.setGroup(group);/* group */

						// Per-device zones, code and flags treat an empty cell or the placeholder
						// as absent, keeping the unset or extra defaults.
						builder.setIsCity100(isCity100).setIsCity309(isCity309)
								.setTimeZoneTypeB(timeZoneTypeB)/* TZ_TYPE_B */
								.setTimeZoneGBA(timeZoneGBA);/* TZ_TYPE_GBA */

						builder.setCode(code)/* 都市コード */.setDstFlagTypeB(dstFlagTypeB)/* DST_FLAG_TYPE_B */.setDstFlagGBA(dstFlagGBA)/* DST_FLAG_GBA */;
						builder.setThreeLetterCode(threeLetterCode);

						builderList.add(builder);
					}
					catch (final IllegalStateException e) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
					}
				}
			}
			catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}

			if (mUseDownloadData) {
				final File file = AirDataConfig.DstInfoFiles.DstRule.CITY_WT.getLocalFile(mContext, false);

				if (file.exists()) {

					reader = null;
					try {
						reader = FileReader.createFromFile(file);

						boolean checkSkip = true;

						String line;
						String[] element;

						while ((line = reader.readLine()) != null) {
							if (checkSkip) {
								checkSkip = false;
								continue;
							}

							element = line.split(",");

							if (element.length < IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH) {
								Log.w(Log.Tag.OTHER, "Unknown value:" + line);
								continue;
							}

							{
								final String id = element[IndexWTCity.CITY_NO];
								final String timezone = element[IndexWTCity.TIMEZONE];
								final String dstDiff = element[IndexWTCity.DST_DIFF];
								final String dstRule = element[IndexWTCity.DST_RULE];

								try {
									final Builder targetBuilder = new Builder();

									/* 一意のID */
									targetBuilder.setCityNo(id);

									// Unlike the HT overlay, downloaded world-time rows never add
									// cities; a row without a matching asset city is ignored.
									for (Builder builder : builderList) {
										if (builder.getCityNo() == targetBuilder.getCityNo()) {
											builder.setTimeZone(timezone).setDstDiff(dstDiff).setDstRule(dstRule);
											break;
										}
									}
								} catch (final IllegalStateException e) {
									Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
								}
							}
						}
					} catch (final IOException e) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
			}

			/* 取得したCSV情報をまとめる */
			for (Builder builder : builderList) {
				mCityList.add(builder.build());
			}
		}


		/**
		 * 都市情報リストを取得する
		 *
		 * @return
		 */
		public List<CityInfo> getCityInfoList() {
			// Returns the live list, so later loads change what earlier callers hold.
			return mCityList;
		}


		/**
		 * Points at the first record with city number 0 found by loadCityList.
		 */
		private CityInfo mUtcCityInfo = null;

		/**
		 * UTCのCityInfoを取得する
		 * @return
		 */
		public CityInfo getUtcCityInfo() {
			return mUtcCityInfo;
		}


		/**
		 * CityInfoを読み込む
		 */
		public void loadCityList() {
			// Clearing first keeps repeated loads from duplicating entries.
			mCityList.clear();
			mUtcCityInfo = null;

			// Sources are appended in this fixed order: world time, map points, presets, then HT
			// cities; the UTC search therefore takes the first number-0 record in that order.
			loadWTCityList();

			loadMapPointList();

			loadPresetList();

			loadHTCityList();

			// UTCをさがす
			for(final CityInfo info : mCityList)
			{
				if(info.isUtc()){
					mUtcCityInfo = info;
					break;
				}
			}
			// A list without a number-0 record is treated as fatal, because the rest of the
			// library expects a UTC city.
			if(mUtcCityInfo == null)
			{
				throw new RuntimeException("No UTC city data.");
			}
		}

		/**
		 * Validates a downloaded HT CSV. The first line holds the expected column totals; data
		 * rows must number consecutively from 30000, keep offsets within ±840 minutes, DST
		 * differences in 0, 30, 60 or 120 and rules in 0 to 45. The totals must then match. Only
		 * SUCCESS returns true.
		 */
		public static boolean checkCityHtFile(File file) {

			if (file.exists() == false) {
				Log.w(Log.Tag.OTHER, "checkCityHtFile() file is not found.");
				return false;
			}

			AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;

			FileReader reader = null;
			// sum keeps the totals declared in the header; countSum accumulates the totals
			// actually read, in the same column order.
			int[] sum = new int[4];         //cityNo, timezone, dstDiff, dstRule
			int[] countSum = new int[4];
			Arrays.fill(sum, -1);
			Arrays.fill(countSum, 0);

			String line = null;
			try {
				reader = FileReader.createFromFile(file);

				boolean checkSkip = true;

				String[] element;

				// Starting at 29999 forces the first data row to be numbered 30000.
				int lastCityNo = 29999;     // csvのチェックはcityNoが連続しているかの確認をする

				while ((line = reader.readLine()) != null) {

					element = line.split(",");
					// Every line, header included, needs four columns; a short line ends the check
					// with FORMAT_ERR.
					if (element.length < 4) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

					// The header goes through the same hour-to-minute conversion, so its offset
					// total is in hours. Rows at 9 and -5 hours sum to 540 - 300 = 240 minutes,
					// which a header value of "4" matches.
					if (checkSkip) {
						sum[0] = Integer.parseInt(element[0]);
						sum[1] = parseHourStringToMinutes(element[1]);
						sum[2] = parseHourStringToMinutes(element[2]);
						sum[3] = Integer.parseInt(element[3]);
						checkSkip = false;
						continue;
					} else {
						int cityNo = Integer.parseInt(element[0]);
						int timeZone = parseHourStringToMinutes(element[1]);
						int dstDiff = parseHourStringToMinutes(element[2]);
						int dstRule = Integer.parseInt(element[3]);

						// 加算チェック
						countSum[0] += cityNo;
						countSum[1] += timeZone;
						countSum[2] += dstDiff;
						countSum[3] += dstRule;

						// The expected number advances by one per row, so after 30000 the next row
						// must be 30001.
						lastCityNo++;
						if (lastCityNo != cityNo) {
							Log.w(Log.Tag.OTHER, "invalid city no:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						if (timeZone < (-840) || 840 < timeZone) { // UTC±14
							Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}


						// 時差チェック 0, 30, 60, 120
						if (0 == dstDiff || 30 == dstDiff || 60 == dstDiff || 120 == dstDiff) { /* Good  */
						} else {
							Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						if (0 <= dstRule && dstRule <= 45) { /* Good  */
						} else {
							Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						lastCityNo = cityNo;
					}

				}

				// sum[0] stays -1 only when no header was read, as with an empty file, leaving
				// NO_DATA and returning false.
				if (sum[0] != -1) {
					// フォーマットに問題ない状態なら合計を回す
					if (ret != AirDataConfig.CheckFileResult.FORMAT_ERR) {
						boolean countCheck = true;
						for (int i = 0; i < countSum.length; ++i) {
							// All four totals must match; any mismatch yields SIZE_CHECK_ERR.
							countCheck &= (sum[i] == countSum[i]);
						}
						if (countCheck) {
							ret = AirDataConfig.CheckFileResult.SUCCESS;
						} else {
							ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
						}
						if (!countCheck) {
							Log.w(Log.Tag.OTHER, "checkDstVersionFile" + " size=" + Arrays.toString(sum) + ", " + "count=" + Arrays.toString(countSum));
						}
					}
				}
			} catch (final NumberFormatException e) {
				// Any unparsable number makes the file FORMAT_ERR; an IOException is only logged
				// and leaves the earlier result in place.
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
				ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			final boolean sumResult = (AirDataConfig.CheckFileResult.SUCCESS == ret);
			final String funApiName = "checkDstVersionFile";
			Log.d(Log.Tag.OTHER, funApiName + "() ret=" + sumResult);
			Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);

			return sumResult;
		}

		/**
		 * Validates a downloaded add file: the header gives the expected total length of the zone
		 * ID column, total length of the display names and sum of city numbers. Rows must number
		 * consecutively and have uppercase display names.
		 */
		public static boolean checkCityHtAddFile(File file) {
			if (file.exists() == false) {
				Log.w(Log.Tag.OTHER, "checkCityHtAddFile() file is not found.");
				return false;
			}

			AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;

			FileReader reader = null;
			int[] sum = new int[3];         //timeZoneId長, displayCity長, cityNo
			int[] countSum = new int[3];
			Arrays.fill(sum, -1);
			Arrays.fill(countSum, 0);
			String line = null;
			try {
				reader = FileReader.createFromFile(file);

				boolean checkSkip = true;

				String[] element;

				// -1 means no row has been read yet, so the first row may start at any number.
				int lastCityNo = -1;        // csvのチェックはcityNoが連続しているかの確認をする

				while ((line = reader.readLine()) != null) {

					element = line.split(",");
					if (element.length < 3) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

					if (checkSkip) {
						sum[0] = Integer.parseInt(element[0]);
						sum[1] = Integer.parseInt(element[1]);
						sum[2] = Integer.parseInt(element[2]);
						checkSkip = false;
						continue;
					} else {
						final String timeZoneId = element[0];
						final String displayCity = element[1];
						final int cityNoAndroid = Integer.parseInt(element[2]);

						// 加算チェック
						countSum[0] += timeZoneId.length();
						countSum[1] += displayCity.length();   // 名前の長さ
						countSum[2] += cityNoAndroid;

						if (lastCityNo != -1) {
							if(lastCityNo + 1 != cityNoAndroid){
								Log.w(Log.Tag.OTHER, "invalid city no:" + line);
								ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
						}


						// 大文字のみか
						final String upperCityName = CasioLibUtil.toUpperCase(displayCity);
						if (upperCityName.equals(displayCity)) { /* Good  */
						} else {
							Log.w(Log.Tag.OTHER, "invalid city name:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						lastCityNo = cityNoAndroid;
					}

				}

				if (sum[0] != -1) {
					// フォーマットに問題ない状態なら合計を回す
					if (ret != AirDataConfig.CheckFileResult.FORMAT_ERR) {
						boolean countCheck = true;
						for (int i = 0; i < countSum.length; ++i) {
							countCheck &= (sum[i] == countSum[i]);
						}
						if (countCheck) {
							ret = AirDataConfig.CheckFileResult.SUCCESS;
						} else {
							ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
						}
						if (!countCheck) {
							Log.w(Log.Tag.OTHER, "checkCityHtAddFile" + " size=" + Arrays.toString(sum) + ", " + "count=" + Arrays.toString(countSum));
						}
					}
				}
			} catch (final NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
				ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}


			final boolean result = (AirDataConfig.CheckFileResult.SUCCESS == ret);

			final String funApiName = "checkCityHtAddFile";
			Log.d(Log.Tag.OTHER, funApiName + "() ret=" + result);
			Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);

			return result;
		}


		/**
		 * Validates a downloaded world-time CSV like checkCityHtFile, but the numbering must start
		 * at 0 and rules 101 and 102 are also accepted.
		 */
		public static boolean checkCityWtFile(File file) {
			if (file.exists() == false) {
				Log.w(Log.Tag.OTHER, "checkCityWtFile() file is not found.");
				return false;
			}

			AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;

			FileReader reader = null;
			int[] sum = new int[4];         //cityNo, timezone, dstDiff, dstRule
			int[] countSum = new int[4];
			Arrays.fill(sum, -1);
			Arrays.fill(countSum, 0);
			String line = null;
			try {
				reader = FileReader.createFromFile(file);

				boolean checkSkip = true;

				String[] element;

				// Incremented before the first comparison, so the first data row must be numbered
				// 0.
				int lastCityNo = -1;        // csvのチェックはcityNoが連続しているかの確認をする

				while ((line = reader.readLine()) != null) {

					element = line.split(",");
					if (element.length < 4) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line);
						ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

					if (checkSkip) {
						sum[0] = Integer.parseInt(element[0]);
						sum[1] = parseHourStringToMinutes(element[1]);
						sum[2] = parseHourStringToMinutes(element[2]);
						sum[3] = Integer.parseInt(element[3]);
						checkSkip = false;
						continue;
					} else {
						int cityNo = Integer.parseInt(element[0]);
						int timeZone = parseHourStringToMinutes(element[1]);
						int dstDiff = parseHourStringToMinutes(element[2]);
						int dstRule = Integer.parseInt(element[3]);

						// 加算チェック
						countSum[0] += cityNo;
						countSum[1] += timeZone;
						countSum[2] += dstDiff;
						countSum[3] += dstRule;

						lastCityNo++;
						if (lastCityNo != cityNo) {
							Log.w(Log.Tag.OTHER, "invalid city no:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}


						if (timeZone < (-840) || 840 < timeZone) { // UTC±14
							Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						// 時差チェック 0, 30, 60, 120
						if (0 == dstDiff || 30 == dstDiff || 60 == dstDiff || 120 == dstDiff) { /* Good  */
						} else {
							Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}

						// Rules 101 and 102 are allowed here because getDstRule remaps them per
						// device for world-time cities.
						if ((0 <= dstRule && dstRule <= 45) || (101 <= dstRule && dstRule <= 102)) { /* Good  */
						} else {
							Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
							ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
							break;
						}


						lastCityNo = cityNo;
					}

				}

				if (sum[0] != -1) {
					// フォーマットに問題ない状態なら合計を回す
					if (ret != AirDataConfig.CheckFileResult.FORMAT_ERR) {
						boolean countCheck = true;
						for (int i = 0; i < countSum.length; ++i) {
							countCheck &= (sum[i] == countSum[i]);
						}
						if (countCheck) {
							ret = AirDataConfig.CheckFileResult.SUCCESS;
						} else {
							ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
						}
						if (!countCheck) {
							Log.w(Log.Tag.OTHER, "checkCityWtFile" + " size=" + Arrays.toString(sum) + ", " + "count=" + Arrays.toString(countSum));
						}
					}
				}
			} catch (final NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
				ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
			} catch (final IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			final boolean sumResult = (AirDataConfig.CheckFileResult.SUCCESS == ret);
			final String funApiName = "checkCityWtFile";
			Log.d(Log.Tag.OTHER, funApiName + "() ret=" + sumResult);
			Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);

			return sumResult;
		}
	}



	/**
	 * 都市情報を構築する為のクラス
	 *
	 */
	public static final class Builder {
		/**
		 * Sentinel that build rejects, so every built record has a parsed city number.
		 */
		private static final int        UNSET_CITY_NO    = Integer.MIN_VALUE;

		/**
		 * Placeholder cell value that the code, flag and per-device zone setters treat the same as
		 * an empty cell.
		 */
		private static final String     NO_DATA_STR      = "\u00d7";

		private String mCity = null;
		private String mCountry = null;
		private int mCityNo = UNSET_CITY_NO;
		private String mDisplayCity = null;
		private String mThreeLetterCode = NO_THREE_LETTER_CODE;
		/**
		 * Columns never set leave offset, DST difference and rule at 0 and coordinates at 0.
		 */
		private int mTimeZone = 0;
		private int mDstDiff = 0;
		private int mDstRule = 0;
		private double mLongitude = 0;
		private double mLatitude = 0;
		private String mIconFileName = null;
		private int mGroup = -1;
		private String mTimeZoneId = null;

		private boolean mIsCity100 = false;
		private boolean mIsCity309 = false;
		private int mTimeZoneTypeB = TIME_ZONE_UNSET;
		private int mTimeZoneGBA = TIME_ZONE_UNSET;
		/**
		 * Defaults make a city extra with code CODE_EXTRA unless the CSV supplies both flags and a
		 * code.
		 */
		private String mCode = CODE_EXTRA;
		private int mDstFlagTypeB = DST_FLAG_EXTRA;
		private int mDstFlagGBA = DST_FLAG_EXTRA;

		/**
		 * コンストラクタ
		 */
		public Builder() {
			super();
		}


		/**
		 * CityInfoを構築する
		 *
		 * @return
		 */
		public CityInfo build() {// 必須情報をチェックしてCityInfoを生成する
			// Only the city number is mandatory; setters that failed to parse leave it unset, and
			// build then throws IllegalStateException.
			if (UNSET_CITY_NO == mCityNo) {
				throw new IllegalStateException("Unset CityNo.");
			}

			final CityInfo cityInfo = new CityInfo(mCity, mCountry, mCityNo, mDisplayCity, mTimeZone, mDstDiff, mDstRule, mLongitude, mLatitude, mIconFileName,
					mGroup, mTimeZoneId, mIsCity100, mIsCity309, mTimeZoneTypeB, mTimeZoneGBA, mCode, mDstFlagTypeB, mDstFlagGBA, null);
			// The three-letter code is set after construction because the constructor has no
			// parameter for it.
			assignThreeLetterCode(cityInfo, mThreeLetterCode);
			return  cityInfo;
		}

		public int getCityNo() {
			return mCityNo;
		}

		public Builder setCity(final String value) {
			mCity = value;
			return this;
		}

		/**
		 * Empty or non-numeric text leaves the previous number untouched and only logs.
		 */
		public Builder setCityNo(final String value) {
			if (!TextUtils.isEmpty(value)) {
				try {
					mCityNo = Integer.parseInt(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setCode(final String value) {
			// Empty and placeholder values keep the default CODE_EXTRA.
			if (!TextUtils.isEmpty(value) && !NO_DATA_STR.equals(value)) {
				mCode = value;
			}
			return this;
		}

		public Builder setCountry(final String value) {
			mCountry = value;
			return this;
		}

		public Builder setDisplayCity(final String value) {
			mDisplayCity = value;
			return this;
		}

		/**
		 * Converts hours to minutes: "1" gives 60 and "0.5" gives 30; bad text keeps the previous
		 * value.
		 */
		public Builder setDstDiff(final String value) {
			if (!TextUtils.isEmpty(value)) {
				try {
					mDstDiff = CityInfo.parseHourStringToMinutes(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setDstFlagGBA(final String value) {
			if (!TextUtils.isEmpty(value) && !NO_DATA_STR.equals(value)) {
				try {
					// 1引いた値を保持する
					mDstFlagGBA = Integer.parseInt(value) - 1;
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setDstFlagTypeB(final String value) {
			if (!TextUtils.isEmpty(value) && !NO_DATA_STR.equals(value)) {
				try {
					// 1引いた値を保持する
					mDstFlagTypeB = Integer.parseInt(value) - 1;
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setDstRule(final String value) {
			if (!TextUtils.isEmpty(value)) {
				try {
					mDstRule = Integer.parseInt(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setGroup(final String group) {
			if (!TextUtils.isEmpty(group)) {
				try {
					mGroup = Integer.parseInt(group);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + group, e);
				}
			}
			return this;
		}

		public Builder setIconFileName(final String value) {
			// Replaces '-' with '_' and drops the last extension: "icon-tokyo.png" becomes
			// "icon_tokyo". A dot at index 0 is kept, so ".png" stays as is.
			if(!TextUtils.isEmpty(value)){
				// -を_に置き換え、拡張子を除く
				String iconFileName = value.replace('-', '_');
				final int index = iconFileName.lastIndexOf(".");
				if(index > 0) {
					iconFileName = iconFileName.substring(0, index);
				}

				mIconFileName = iconFileName;
			}
			return this;
		}

		public Builder setIsCity100(final boolean value) {
			mIsCity100 = value;
			return this;
		}

		public Builder setIsCity309(final boolean value) {
			mIsCity309 = value;
			return this;
		}

		public Builder setLatLng(final String latitude, final String longitude) {
			// Both coordinates must be present; otherwise, or when parsing fails, the coordinates
			// stay as they were.
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				try {
					// MAP表示用
					mLongitude = Double.parseDouble(longitude);
					mLatitude = Double.parseDouble(latitude);
				}
				catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + latitude + ", " + longitude, e);
				}
			}
			return this;
		}

		public Builder setThreeLetterCode(final String value) {
			mThreeLetterCode = value;
			return this;
		}

		public Builder setTimeZone(final String value) {
			if (!TextUtils.isEmpty(value)) {
				try {
					mTimeZone = CityInfo.parseHourStringToMinutes(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setTimeZoneGBA(final String value) {
			if (!TextUtils.isEmpty(value) && !NO_DATA_STR.equals(value)) {
				try {
					mTimeZoneGBA = CityInfo.parseHourStringToMinutes(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}

		public Builder setTimeZoneId(final String value) {
			// When no city name has been set, the last "/" segment of the zone ID becomes it:
			// "America/New_York" gives "New_York". An ID without "/" becomes the whole name.
			mTimeZoneId = value;
			if(mCity == null) {
				// "/"区切りの末尾を都市名とする
				String[] splitId = value.split("/");
				if(splitId != null && splitId.length > 0) {
					mCity = splitId[splitId.length-1];
				}
			}
			return this;
		}

		public Builder setTimeZoneTypeB(final String value) {
			if (!TextUtils.isEmpty(value) && !NO_DATA_STR.equals(value)) {
				try {
					mTimeZoneTypeB = CityInfo.parseHourStringToMinutes(value);
				} catch (final NumberFormatException e) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
				}
			}
			return this;
		}
	}

	/**
	 * Public hook that replaces the mutable three-letter code on an already built record.
	 */
	public static void assignThreeLetterCode(final CityInfo cityInfo, final String threeLetterCode) {
		cityInfo.mThreeLetterCode = threeLetterCode;
	}

	/**
	 * Linear search through the library's loaded city list; the first record with the same number
	 * supplies the code, and without a match the code stays as it was.
	 */
	private static void setThreeLetterCode(final CityInfo cityInfo) {
		final List<CityInfo> list = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();

		for (final CityInfo cInfo : list) {
			if (cInfo.getCityNo() == cityInfo.mCityNo) {
				cityInfo.mThreeLetterCode = cInfo.mThreeLetterCode;
				break;
			}
		}
	}

}
