package com.dradania.casiolib.ble.client;
import android.content.Context;
import android.location.Location;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.casio.tzlibandroid.TzLibApi;

public class DstWatchStateValuesCreator {

    /** 未設定値 */
    private static final int CITY_NO_NONE = 0xFFFF;

    /** 時差補正設定値 のバイト数 */
    private static final int DST_SETTING_VALUE_LENGTH = 6;
    /** 夏時間ON/OFF設定値 のバイト数 */
    private static final int DST_WATCH_STATE_VALUE_LENGTH = 14;
    /** 5429の夏時間ON/OFF設定値の最小バイト数 */
    private static final int DST_WATCH_STATE_VALUE_MIN_LENGTH_5429 = 8;

    private static final int CITY_NO_CLEARED_FFFE = 0xFFFE;
    private static final int CITY_NO_CLEARED_FFFC = 0xFFFC;
    private static final int CITY_NO_CLEARED_FFFB = 0xFFFB;

    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_GET_LOCATION = 1;
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_DONT_MATCH_TZLIB = 2;
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_ACCESS_TZLIB = 3;

    private static final int DST_STATE_BIT_MASK_DST_ON = 1;
    private static final int DST_STATE_BIT_MASK_AUTO_FULL = 2;
    private static final int DST_STATE_BIT_MASK_AUTO_REP = 4;

    private static final int WATCH_NO_BIT_MASK = 0xFF;
    private static final int WATCH_NO_PRESET_MAX = 40;

    /**
     * Cities with this number keep a read or generated name and copied setting bytes instead of
     * preset data.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int CITY_NO_UNSUPPORT = 0xFFFD;

    private static final int CITY_NO_SECOND_BIT_SHIFT = 8;
    private static final int CITY_NO_FIEST_BIT_SHIFT = 0;
    private static final int CITY_NO_BIT_MASK = 0xFF;
    private static final int DST_DIFF_BIT_MASK = 0xFF;

    private static final int DST_RULE_BIT_MASK = 0xFF;

    private static final int DS_INDEX_WATCH_NO = 0;
    private static final int DS_INDEX_CITY_NO = 1;
    private static final int DS_INDEX_TIME_ZONE = 3;
    private static final int DS_INDEX_DST_DIFF = 4;

    private static final int DS_INDEX_DST_RULE = 5;

    private static final int DWS_INDEX_WATCH_NO_HT = 0;
    private static final int DWS_INDEX_WATCH_NO_WT = 1;
    private static final int DWS_INDEX_DST_STATE_HT = 2;
    private static final int DWS_INDEX_DST_STATE_WT = 3;
    private static final int DWS_INDEX_CITY_NO_1 = 4;

    private static final int DWS_INDEX_CITY_NO_2 = 6;

    private static final int DWS_INDEX_CITY_NO_3 = 8;
    private static final int DWS_INDEX_CITY_NO_4 = 10;
    private static final int DWS_INDEX_CITY_NO_5 = 12;
    private static final int CN_INDEX_WATCH_NO = 0;
    /**
     * Time zones and DST differences are in minutes on this side and in 15-minute units on the
     * watch.
     */
    private static final int TIME_DEVISION_NUMBER = 15;

    /**
     * 都市名の値を作る.
     *
     * @param aIsFixedLength trueなら19バイト固定長で作る
     */
    private static byte[] createCityNameValue(int aWatchNo, CityInfo aInfo, boolean aIsFixedLength,
            CasioLibUtil.DeviceType aDeviceType) {
        // Without a name binary, the display city string is encoded instead.
        byte[] cityNameBinary = aInfo.getCityNameBinary();
        if (cityNameBinary == null) {
            cityNameBinary = CasioLibUtil.getBytes(aInfo.getDisplayCity());
        }
        int length;
        if (aIsFixedLength) {
            // Fixed length is one watchNo byte plus 18 name bytes, and longer names are cut. The
            // variable length never cuts.
            length = 19;
        } else {
            length = cityNameBinary.length + 1;
        }
        byte[] value = new byte[length];
        // Only the low 8 bits of the watch number are sent.
        value[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        System.arraycopy(cityNameBinary, 0, value, 1, Math.min(length - 1, cityNameBinary.length));
        return convertCityNameForDeviceType(aWatchNo, value, aDeviceType);
    }

    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aInfo) {
        int cityNo = aInfo.getCityNo();
        // Layout is watchNo, city number low byte then high byte, time zone and DST difference in
        // 15-minute units, then the rule byte. For example, city 0x1234 at 540 minutes gives 34 12
        // 24, and -210 minutes gives 0xF2.
        return new byte[]{(byte) (aWatchNo & WATCH_NO_BIT_MASK),
                (byte) ((cityNo >>> CITY_NO_FIEST_BIT_SHIFT) & CITY_NO_BIT_MASK),
                (byte) ((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & CITY_NO_BIT_MASK),
                (byte) (aInfo.getTimeZone(null) / TIME_DEVISION_NUMBER),
                (byte) (aInfo.getDstDiff(null) / TIME_DEVISION_NUMBER & DST_DIFF_BIT_MASK),
                (byte) (aInfo.getDstRule(null) & DST_RULE_BIT_MASK)};
    }

    /**
     * コピー元の値が使える場合、特殊な都市番号ならコピー元の値にwatchNoと都市番号を書き込んで返す.
     */
    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aInfo, byte[] aCopiedValue) {
        if ((aCopiedValue == null) || (aCopiedValue.length < DST_SETTING_VALUE_LENGTH)) {
            Log.w(Log.Tag.BLUETOOTH, "createDstSettingValue() invalid copied value. value=" + CasioLibUtil.toHexString(aCopiedValue));
            return createDstSettingValue(aWatchNo, aInfo);
        }

        int cityNo = aInfo.getCityNo();
        // Only the special city numbers keep the time zone, DST difference and rule bytes from the
        // copied value. Every other city is rebuilt from its CityInfo.
        if ((cityNo != CITY_NO_UNSUPPORT) && (cityNo != CITY_NO_CLEARED_FFFE) && (cityNo != CITY_NO_CLEARED_FFFB)
                && (cityNo != CITY_NO_CLEARED_FFFC)) {
            return createDstSettingValue(aWatchNo, aInfo);
        }

        // A copied value longer than 6 bytes is cut to 6, and only watchNo and city number are
        // overwritten.
        byte[] value = Arrays.copyOf(aCopiedValue, DST_SETTING_VALUE_LENGTH);
        value[DS_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        value[DS_INDEX_CITY_NO] = (byte) ((cityNo >>> CITY_NO_FIEST_BIT_SHIFT) & CITY_NO_BIT_MASK);
        value[DS_INDEX_CITY_NO + 1] = (byte) ((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & CITY_NO_BIT_MASK);
        return value;
    }

    private static byte[] createCityNameValue(int aWatchNo, CityInfo aInfo, byte[] aReadValue,
            CasioLibUtil.DeviceType aDeviceType) {
        byte[] value = new byte[19];
        value[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        if (aInfo.getCityNo() == CITY_NO_UNSUPPORT) {
            // The read name is copied after its watchNo byte, up to 18 bytes. A read value of
            // length 1 copies nothing.
            System.arraycopy(aReadValue, 1, value, 1, Math.min(19, aReadValue.length) - 1);
        } else {
            byte[] displayCity = CasioLibUtil.getBytes(aInfo.getDisplayCity());
            System.arraycopy(displayCity, 0, value, 1, Math.min(18, displayCity.length));
        }
        return convertCityNameForDeviceType(aWatchNo, value, aDeviceType);
    }

    /**
     * 都市名の値を作る.
     * プリセット都市ならその都市名、読み込んだ(または元の)都市名が「UTC+」「UTC-」で始まらず空でもなければそれを使い、
     * それ以外はUTCオフセット表記の都市名を作る.
     */
    private static byte[] createCityNameValue(int aWatchNo, CityInfo aInfo, byte[] aReadValue, boolean aIsDstOn,
            CasioLibUtil.DeviceType aDeviceType) {
        if (aInfo.getCityNo() != CITY_NO_UNSUPPORT) {
            Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use preset city name.");
            return createCityNameValue(aWatchNo, aInfo, true, aDeviceType);
        }

        boolean isOriginalValue = false;
        // With nothing read but a stored name, a 19-byte value is built from it so the same prefix
        // and empty checks apply.
        if ((aReadValue == null) && (aInfo.getCityNameBinary() != null)) {
            byte[] originalValue = new byte[19];
            byte[] cityNameBinary = aInfo.getCityNameBinary();
            originalValue[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
            aReadValue = originalValue;
            System.arraycopy(cityNameBinary, 0, aReadValue, 1, Math.min(18, cityNameBinary.length));
            isOriginalValue = true;
        }

        // A name starting with "UTC+" or "UTC-" is never reused. It is regenerated below, so the
        // offset follows the current time zone and aIsDstOn.
        if ((aReadValue != null) && (aReadValue.length > 0)) {
            boolean needTimeZoneName = false;
            byte[] utcPlusBytes = CasioLibUtil.getBytes("UTC+");
            // This needs at least one byte after the prefix, so a value holding exactly "UTC+"
            // does not match. Index j + 1 skips the watchNo byte.
            if (utcPlusBytes.length + 1 < aReadValue.length) {
                needTimeZoneName = true;
                for (int j = 0; j < utcPlusBytes.length; j++) {
                    if (utcPlusBytes[j] != aReadValue[j + 1]) {
                        needTimeZoneName = false;
                        break;
                    }
                }
            }

            if (!needTimeZoneName) {
                byte[] utcMinusBytes = CasioLibUtil.getBytes("UTC-");
                if (utcMinusBytes.length + 1 < aReadValue.length) {
                    needTimeZoneName = true;
                    for (int j = 0; j < utcMinusBytes.length; j++) {
                        if (utcMinusBytes[j] != aReadValue[j + 1]) {
                            needTimeZoneName = false;
                            break;
                        }
                    }
                }
            }

            // 都市名が全て0なら空とみなす
            if (!needTimeZoneName) {
                // A value of only the watchNo byte also counts as empty, since the loop never
                // runs.
                needTimeZoneName = true;
                for (int j = 1; j < aReadValue.length; j++) {
                    if (aReadValue[j] != 0) {
                        needTimeZoneName = false;
                        break;
                    }
                }
            }

            if (!needTimeZoneName) {
                if (isOriginalValue) {
                    Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use original city name value.");
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use read city name value.");
                }
                return createCityNameValue(aWatchNo, aInfo, aReadValue, aDeviceType);
            }
        }

        byte[] value = new byte[19];
        value[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        int timeZone = aInfo.getTimeZone(aDeviceType);
        if (aIsDstOn) {
            timeZone += aInfo.getDstDiff(aDeviceType);
        }
        // %2d pads with a space. For example, 330 gives "UTC+ 5:30", and -210 gives "UTC- 3:30".
        // With DST on, 60 plus a 60-minute difference gives "UTC+ 2:00".
        String name = String.format(Locale.ENGLISH, "UTC%s%2d:%02d", timeZone < 0 ? "-" : "+",
                Integer.valueOf(Math.abs(timeZone) / 60), Integer.valueOf(Math.abs(timeZone) % 60));
        byte[] nameBytes = CasioLibUtil.getBytes(name);
        // Only GPR_B1000 gets ':' replaced by 0x81. Other device types keep the ASCII colon.
        if (aDeviceType == CasioLibUtil.DeviceType.GPR_B1000) {
            // ':'を0x81に置き換える
            for (int j = 0; j < nameBytes.length; j++) {
                if (nameBytes[j] == ':') {
                    nameBytes[j] = (byte) 0x81;
                }
            }
        }
        // Names longer than 18 bytes are cut, and unused bytes stay zero.
        System.arraycopy(nameBytes, 0, value, 1, Math.min(18, nameBytes.length));
        Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() create timezone city name. isDstOn=" + aIsDstOn + ", name=" + name
                + ", ret=" + CasioLibUtil.toHexString(value));
        return convertCityNameForDeviceType(aWatchNo, value, aDeviceType);
    }

    private static byte[] createLocationAndRadioInformationWorldTimeValue(int aWatchNo, CityInfo aWtCity,
            CasioLibUtil.DeviceType aDeviceType) {
        // City 0xFFFC is sent as a position of 0, 0, with the radio id taken from its time zone
        // alone.
        if (aWtCity.getCityNo() == CITY_NO_CLEARED_FFFC) {
            int timeZone = aWtCity.getTimeZone(null);
            int radioId = CasioLib.getInstance().getDstAutoRepEnable().getRadioId(timeZone);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is 0xFFFC. timeZone=" + timeZone
                    + ", radioId=" + radioId);
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, radioId);
        }

        // Only WT_APP cities carry a position. Any other type sends the no-position value.
        if (aWtCity.getCityType() != CityInfo.CityType.WT_APP) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWtCity.getCityNo());
            return createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
        }

        if (aWtCity.isUtc()) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
        }

        // The time zone search uses the corrected current time in UTC, so the radio id found can
        // change with the date.
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        calendar.setTime(TimeCorrectInfo.getInstance().currentDate());
        double latitude = aWtCity.getLatitude();
        double longitude = aWtCity.getLongitude();
        TzLibApi.TimeZoneResult tzResult = TzLibApi.getInstance().searchTimeZone(latitude, longitude, calendar);
        int radioId = convertLocationAndRadioInformationRadioId(tzResult.radioId, aDeviceType);
        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId="
                + tzResult.radioId + ", after-radioId=" + radioId);
        return createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
    }

    /**
     * 都市番号からCityInfoを見つけてくる.
     *
     * @param cityNo    探したいCityInfoのCityNo.
     * @param isDefault 見つからないときにはダミーのCityInfoを返す
     */
    private static CityInfo getCityInfo(int cityNo, boolean isDefault) {
        CityInfo ret = null;
        // First match wins. Without isDefault, an unknown number returns null.
        for (CityInfo e : getCityInfoList()) {
            if (e.getCityNo() == cityNo) {
                ret = e;
                break;
            }
        }
        if (isDefault && (ret == null)) {
            // The dummy city has zero time zone, DST difference and rule.
            ret = CityInfo.createDummyCityInfoFrom(cityNo, 0, 0, 0);
        }
        return ret;
    }

    /** 都市番号からCityInfoを見つけてくる. 見つからないときにはダミーのCityInfoを返す */
    private static CityInfo getCityInfo(int cityNo) {
        return getCityInfo(cityNo, true);
    }

    @Deprecated
    public static CityInfo getHTCityInfo(Context context) {
        // This overload always assumes GPW_2000.
        return getHTCityInfo(context, CasioLibUtil.DeviceType.GPW_2000);
    }

    public static CityInfo getHTCityInfo(Context context, CasioLibUtil.DeviceType deviceType) {
        Location location = getTestLocationForHTCity(context);
        // Without a location, the city chosen by GTS is returned as is, whatever deviceType is.
        if (location == null) {
            // 現在地が取れない場合は、GTSで設定されたCityInfoを使う。
            return TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        }

        DstIdData dstIdData = DstIdData.load(context, deviceType);
        CityInfo ht = CityInfo.createCityInfoFromTzLib(null, location.getLatitude(), location.getLongitude(), dstIdData);

        return ht;
    }

    public static CityInfo getHTCityInfo(TimeZone timeZone) {
        String timeZoneId = timeZone.getID();
        CityInfo ht = null;
        // android独自方式の都市だけ見つける。
        for (CityInfo e : getCityInfoList()) {
            if ((e.getCityType() == CityInfo.CityType.ANDROID) && timeZoneId.equals(e.getTimeZoneId())) {
                ht = e;
                break;
            }
        }

        if (ht == null) {
            // 見つからない場合はタイムゾーンからダミーの都市を作る。
            ht = CityInfo.createDummyCityInfoFromTimeZone(CITY_NO_UNSUPPORT, timeZone,
                    getDstRules().getDstRuleFromTimeZone(timeZone));
        }

        Log.d(Log.Tag.OTHER, "getHTCityInfo id=" + timeZoneId + ", city-no=" + ht.getCityNo());
        return ht;
    }

    private static byte[] getDstWatchStateValue(RemoteValueCache aCache) {
        if (aCache == null) {
            return null;
        }

        return aCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    private static byte[] getDstWatchStateValue(RemoteValueCache aCache, int aWatchNo) {
        if (aCache == null) {
            return null;
        }

        return aCache.getDstWatchStateValue((byte) aWatchNo);
    }

    /**
     * キャッシュ済みの時差補正設定値の都市番号がaCityNoと一致すれば、その値からCityInfoを作る.
     *
     * @param aCache    キャッシュ
     * @param aInfo     元のCityInfo
     * @param aWatchNo  watchNo
     * @param aCityNo   cityNo
     * @return 作ったCityInfo. 作れない場合はaInfo
     */
    private static CityInfo updateCityInfoOnExtraData(RemoteValueCache aCache, CityInfo aInfo, int aWatchNo, int aCityNo) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() aCache=" + aCache + ", aInfo=" + CasioLibUtil.toString(aInfo) + ", aWatchNo=" + aWatchNo
                + ", aCityNo=" + aCityNo);
        // aInfo is returned unchanged when there is no cache, the setting value is short, or its
        // city number differs from aCityNo.
        if (aCache == null) {
            return aInfo;
        }

        byte[] dstSettingValue = aCache.getDstSettingValue((byte) aWatchNo);
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() getDstSettingValue=" + CasioLibUtil.toHexString(dstSettingValue));
        if ((dstSettingValue == null) || (dstSettingValue.length < DST_SETTING_VALUE_LENGTH)) {
            return aInfo;
        }

        // City number is stored low byte first, the reverse of the order written in
        // createDstSettingValue.
        int cityNo = (dstSettingValue[DS_INDEX_CITY_NO] & CITY_NO_BIT_MASK)
                | ((dstSettingValue[DS_INDEX_CITY_NO + 1] & CITY_NO_BIT_MASK) << CITY_NO_SECOND_BIT_SHIFT);
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNo=" + cityNo);

        if (aCityNo != cityNo) {
            return aInfo;
        }

        // The time zone byte is read signed, so 0xF2 gives -14 * 15 = -210 minutes. The DST
        // difference is masked and therefore never negative.
        int timeZone = dstSettingValue[DS_INDEX_TIME_ZONE] * TIME_DEVISION_NUMBER;
        int dstDiff = (dstSettingValue[DS_INDEX_DST_DIFF] & DST_DIFF_BIT_MASK) * TIME_DEVISION_NUMBER;
        int dstRule = dstSettingValue[DS_INDEX_DST_RULE] & DST_RULE_BIT_MASK;
        // aInfo may be null here, and the name and position then default to null and 0.
        byte[] cityNameBinary = aInfo == null ? null : aInfo.getCityNameBinary();

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameBinary=" + CasioLibUtil.toHexString(cityNameBinary));

        double latitude = aInfo == null ? 0 : aInfo.getLatitude();
        double longitude = aInfo == null ? 0 : aInfo.getLongitude();

        // Only for an unsupported city do the cached name and position replace those of aInfo. The
        // name drops its leading watchNo byte.
        if (cityNo == CITY_NO_UNSUPPORT) {
            byte[] cityNameValue = aCache.getCityNameValue((byte) aWatchNo);
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameWithWatchNo=" + CasioLibUtil.toHexString(cityNameValue));
            if ((cityNameValue != null) && (1 < cityNameValue.length)) {
                cityNameBinary = Arrays.copyOfRange(cityNameValue, 1, cityNameValue.length);
            }

            byte[] locationAndRadioInformationValue = getLocationAndRadioInformationCache(aCache, (byte) aWatchNo);
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() locationAndRadioInformationValue=" + CasioLibUtil.toHexString(locationAndRadioInformationValue));

            if (locationAndRadioInformationValue != null) {
                latitude = getLocationAndRadioInformationLatitude(locationAndRadioInformationValue);
                longitude = getLocationAndRadioInformationLongitude(locationAndRadioInformationValue);
            }
        }

        if (aInfo == null) {
            return CityInfo.createDummyCityInfoFrom(cityNo, timeZone, dstDiff, dstRule, cityNameBinary, latitude, longitude);
        }

        return CityInfo.createDummyCityInfoFrom(cityNo, timeZone, dstDiff, dstRule, cityNameBinary, latitude, longitude, aInfo);
    }

    /** aInfoの都市番号でupdateCityInfoOnExtraDataを行う */
    private static CityInfo updateCityInfoOnExtraData(RemoteValueCache aCache, CityInfo aInfo, int aWatchNo) {
        // aInfo must not be null here.
        return updateCityInfoOnExtraData(aCache, aInfo, aWatchNo, aInfo.getCityNo());
    }

    /** HT CityとWT 1Cityの夏時間状態を、自動設定ならば更新する */
    private static void updateDstStateIfAutoOn5429(byte[] dst, boolean isDstStateManualAuto) {
        // Only the HT and WT 1 slots are updated. Slots 3 to 5 are left as they are.
        updateDstStateIfAutoOn5429(dst, DWS_INDEX_DST_STATE_HT, isDstStateManualAuto, DWS_INDEX_CITY_NO_1);
        updateDstStateIfAutoOn5429(dst, DWS_INDEX_DST_STATE_WT, isDstStateManualAuto, DWS_INDEX_CITY_NO_2);
    }

    /**
     * 夏時間状態が自動設定ならば、都市番号から夏時間状態を求めて書き換える.
     *
     * @param aDiffNo 書き換える夏時間状態のインデクス
     */
    private static void updateDstStateIfAutoOn5429(byte[] dst, int aDiffNo, boolean isDstStateManualAuto, int aCityNoIndexOnDstWatchState) {
        if (!isDstWatchStateDstStateAuto(dst, aDiffNo, isDstStateManualAuto)) {
            return;
        }

        int cityNo = getDstWatchStateCityNo(dst, aCityNoIndexOnDstWatchState);
        // City 0xFFFC is always set to DST off, without a rule lookup.
        if (cityNo == CITY_NO_CLEARED_FFFC) {
            setDstWatchStateDstState(dst, aDiffNo, cityNo, isDstStateManualAuto, false, true);
            return;
        }

        // A city without an enabled DST rule keeps its current DST state.
        if (isEnableDstRule(cityNo)) {
            CityInfo city = getCityInfo(cityNo);
            setDstWatchStateDstState(dst, aDiffNo, cityNo, isDstStateManualAuto, getDstRules().isSummerTime(city, null), true);
        }
    }

    /** HT CityとWT 1Cityの都市番号をAndroidの都市番号に変換し、それ以外の都市を未設定にする */
    private static void updateDstWatchStateValueOnWT2City(DstWatchStateSettings aSettings, byte[] dst, int aHtWatchNo,
            int aWtWatchNo) {
        // City numbers must be converted before updateDstStateIfAutoOn5429 runs, because that call
        // reads the city numbers back out of dst.
        int htCityNo = getDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_1);
        int wtCityNo = getDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_2);
        int androidHtCityNo = CityInfo.getAndroidCityNoFromIOS(htCityNo);
        int androidWtCityNo = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
        setDstWatchStateWatchNo(dst, DWS_INDEX_WATCH_NO_HT, aHtWatchNo);
        setDstWatchStateWatchNo(dst, DWS_INDEX_WATCH_NO_WT, aWtWatchNo);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_1, androidHtCityNo);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_2, androidWtCityNo);
        // Slots 3 to 5 are always cleared to CITY_NO_NONE, whatever the watch sent.
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        updateDstStateIfAutoOn5429(dst, aSettings.mUseAutoRep);
    }

    /** HT Cityの都市番号をAndroidの都市番号に変換し、それ以外の都市を未設定にする */
    private static void updateDstWatchStateValueOnWT2City(DstWatchStateSettings aSettings, byte[] dst, int aHtWatchNo) {
        int androidHtCityNo = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_1));
        setDstWatchStateWatchNo(dst, DWS_INDEX_WATCH_NO_HT, aHtWatchNo);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_1, androidHtCityNo);
        // With only a home-time watch number, the WT 1 slot is also cleared before the DST state
        // update reads it.
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(dst, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        updateDstStateIfAutoOn5429(dst, aSettings.mUseAutoRep);
    }

}
