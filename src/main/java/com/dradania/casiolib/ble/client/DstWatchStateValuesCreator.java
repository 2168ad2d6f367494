package com.dradania.casiolib.ble.client;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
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
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.util.CasioLibPrefs;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import com.dradania.casiolib.location.LocationUtils;
import java.util.ArrayList;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.application.DSTCityInfo;
import android.bluetooth.BluetoothDevice;
import com.dradania.casiolib.application.WatchInfo;
import java.util.concurrent.CopyOnWriteArrayList;
import android.bluetooth.BluetoothGatt;
import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;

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

    private static final int WATCH_NO_HT = 0;

    private static final int WATCH_NO_WT = 1;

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

    @NonNull
    private static byte[] createLocationAndRadioInformationWorldTimeValue(final int aWatchNo, @NonNull final CityInfo wtCity, double latitude, double longitude, final CasioLibUtil.DeviceType deviceType) {
        // Only WT_APP cities and city number 0xFFFD reach the time-zone lookup. Any other city
        // gets a no-position record with reason code 0.
        if (wtCity.getCityType() != CityInfo.CityType.WT_APP && wtCity.getCityNo() != 0xFFFD) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + wtCity.getCityNo());
            return createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
        }
        if (wtCity.isUtc()) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            // UTCの場合は固定座標(緯度51.5, 経度0.0)と受信局No.0を送る
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5d, 0d, 0);
        }

        final Calendar utcCal = TimeCorrectInfo.getCommonCalendarUTC();
        utcCal.setTime(TimeCorrectInfo.getInstance().currentDate());

        // 0xFFFD以外の都市は都市情報の座標を使う
        if (wtCity.getCityNo() != 0xFFFD) {
            // The latitude and longitude arguments are used only for 0xFFFD. For every other city
            // they are replaced here.
            latitude = wtCity.getLatitude();
            longitude = wtCity.getLongitude();
        }
        final TzLibApi.TzInfo tzLibResult = TzLibApi.getInstance().getTzInfo(latitude, longitude, utcCal);
        final int after = convertLocationAndRadioInformationRadioId(tzLibResult.radioId, deviceType);
        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzLibResult.radioId + ", after-radioId=" + after);
        return createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, after);
    }

    private DstWatchStateValuesCreator() {
    }

    public static void setWatchNo(@NonNull final byte[] dstWatchState, final int watchNo) {
        setLocationAndRadioInformationWatchNo(dstWatchState, watchNo);
    }

    @NonNull
    public static CityInfo updateCityInfo(@NonNull final RemoteValueCache remoteValueCache, @NonNull final CityInfo originCityInfo, final int cityNo) {
        return updateCityInfoOnExtraData(remoteValueCache, originCityInfo, cityNo);
    }

    @NonNull
    public static CityInfo updateCityInfoWithExtra(@NonNull final RemoteValueCache remoteValueCache,
                                                   @NonNull final CityInfo originCityInfo,
                                                   final int cityNo, final int dstSettingPlace) {
        return updateCityInfoOnExtraData(remoteValueCache, originCityInfo, cityNo, dstSettingPlace);
    }

    public static void updateDstState(@NonNull final byte[] dstWatchState, final boolean autoOnEnabled) {
        updateDstStateIfAutoOn5429(dstWatchState, autoOnEnabled);
    }

    public static int convertRadioId(final Integer radioId, final CasioLibUtil.DeviceType deviceType) {
        return convertLocationAndRadioInformationRadioId(radioId, deviceType);
    }

    @NonNull
    public static byte[] createCityName(final int aWatchNo, @NonNull final CityInfo wtCity, final boolean applyDstOnly, final CasioLibUtil.DeviceType deviceType) {
        return createCityNameValue(aWatchNo, wtCity, applyDstOnly, deviceType);
    }

    @NonNull
    public static byte[] createCityNameWithBytes(final int aWatchNo, @NonNull final CityInfo wtCity, final byte[] currentValue, final boolean applyDstOnly, final CasioLibUtil.DeviceType deviceType) {
        return createCityNameValue(aWatchNo, wtCity, currentValue, applyDstOnly, deviceType);
    }

    @Nullable
    private static byte[] convertCityNameForDeviceType(final int aWatchNo, @Nullable final byte[] cityNameValue, final CasioLibUtil.DeviceType deviceType) {

        // The rewrite is limited to the listed device types, watch number 0 and a non-Japanese
        // locale. On this path cityNameValue must be non-null, since its length is read.
        if ((deviceType == CasioLibUtil.DeviceType.GBD_H1000 || deviceType == CasioLibUtil.DeviceType.GSR_H1000
                || deviceType == CasioLibUtil.DeviceType.GBD_100 || deviceType == CasioLibUtil.DeviceType.GBX_100
                || deviceType == CasioLibUtil.DeviceType.GBD_200 || deviceType == CasioLibUtil.DeviceType.GBD_H2000
                || deviceType == CasioLibUtil.DeviceType.DW_H5600 || deviceType == CasioLibUtil.DeviceType.GM_H5600
                || deviceType == CasioLibUtil.DeviceType.GPR_H1000 || deviceType == CasioLibUtil.DeviceType.GBD_300
                || deviceType == CasioLibUtil.DeviceType.GBX_H5600 || deviceType == CasioLibUtil.DeviceType.GDG_B100
                || deviceType == CasioLibUtil.DeviceType.DW_GH5600)
                && aWatchNo == 0 && !CasioLibUtil.isJapaneseOnLocale()) {

            // 対象機種用の特殊処理
            final byte[] tokyo = CasioLibUtil.getBytes("TOKYO");
            // The swap applies only when the value is longer than "TOKYO" and equals its first
            // byte, then "TOKYO", then zero padding to the end, because the comparison target
            // starts out zeroed. Any other name passes through unchanged.
            if (tokyo.length < cityNameValue.length) {

                // 先頭バイト + TOKYO の比較対象値を作る
                final byte[] target = new byte[cityNameValue.length];
                target[0] = cityNameValue[0];
                System.arraycopy(tokyo, 0, target, 1, tokyo.length);

                // 比較して同じ場合だけ、差し替えを行う
                if (Arrays.equals(cityNameValue, target)) {
                    Log.d(Log.Tag.BLUETOOTH, "convertCityNameForDeviceType() convert to (TOKYO) from TOKYO.");

                    // 先頭バイト以外を 00 にする
                    Arrays.fill(target, 1, target.length, (byte) 0x00);

                    // (TOKYO)をセットする
                    final byte[] hkTime = CasioLibUtil.getBytes("(TOKYO)");
                    // The replacement is cut to fit after the first byte. A 19-byte value gets
                    // "(TOKYO)" in bytes 1 to 7 and zeros after it, while a 6-byte value gets only
                    // "(TOKY".
                    System.arraycopy(hkTime, 0, target, 1, Math.min(hkTime.length, target.length - 1));

                    return target;
                }
            }
        }

        return cityNameValue;
    }

    /**
     * For device types flagged for this conversion, radio ids 5 and 6 both become 3 and every
     * other id passes through. Other device types keep the id unchanged. before is unboxed here,
     * so it must not be null.
     */
    private static int convertLocationAndRadioInformationRadioId(final Integer before, final CasioLibUtil.DeviceType deviceType) {
        int after;
        if (deviceType.isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau()) {

            if (before == 5 || before == 6) {
                after = 3;
            } else {
                after = before;
            }

        } else {
            after = before;
        }
        return after;
    }

    @NonNull
    private static byte[] createLocationAndRadioInformationHasPositionValue(final int location, final double latitude, final double longitude, final int radioId) {
        // Record layout, 19 bytes: byte 0 is the low 8 bits of the number (0x102 gives 0x02) and
        // byte 1 is 0x01. Bytes 2 to 9 and 10 to 17 hold latitude and longitude as big-endian IEEE
        // 754 doubles, and byte 18 is the low 8 bits of the radio id.
        byte[] result = new byte[19];

        // 都市No.
        result[0] = (byte) (location & 0xFF);
        // 位置情報(1：取得成功)/無線通信の状態
        result[1] = (byte) (0x01);

        // 緯度
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(latitude).array(), 0, result, 2, 8);

        // 経度
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(longitude).array(), 0, result, 10, 8);

        // 受信局No.
        result[18] = (byte) (radioId & 0xFF);

        return result;
    }

    private static void createLocationAndRadioInformationHomeTimeValue(@NonNull final GattClientService aService, @NonNull final ConnectWatchClient aConnectWatchClient, final int aWatchNo, @NonNull final CityInfo htCity, final boolean aHighAccuracy, final CasioLibUtil.DeviceType aDeviceType, @NonNull final IOnCreateLocationAndRadioInformationHomeTimeValue aCallback) {
        // City number 0xFFFC skips all location lookups. The radio id comes from the city's UTC
        // offset in minutes, and the coordinates are sent as 0, 0.
        if (htCity.getCityNo() == 0xFFFC) {
            int utcOffsetMinute = htCity.getTimeZone(null);
            int radioId = CasioLib.getInstance().getDstAutoRepEnable().getRadioId(utcOffsetMinute);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() htCity is 0xFFFC. timeZone=" + utcOffsetMinute + ", radioId=" + radioId);
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 0d, 0d, radioId);
            aCallback.onCreate(value);
            return;
        }

        final ExOnGpsLoadListener listener = new ExOnGpsLoadListener() {

            @Override
            public void onLoad(@Nullable final Location location, final boolean isTestLocation) {

                // Only a freshly loaded, non-test location is saved. A location taken from prefs
                // as the fallback is not written back.
                boolean needSaveLocation = (location != null && !isTestLocation);

                final Location resultLocation = (location != null) ? location : CasioLibPrefs.getLocationForHTLocationAndRadioInformation(aService);
                if (resultLocation == null) {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() location is null. high accuracy=" + aHighAccuracy);
                    // Without high accuracy, a new location request is started whose result this
                    // call ignores. The reply below is sent at once with reason code 1.
                    if (!aHighAccuracy) {
                        final GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
                            @Override
                            public void onLoad(final Location location) {
                                // 何もしない
                            }
                        }, null);
                    }

                    byte[] result = createNoPositionLocationAndRadioInformationValue(aWatchNo, 1);
                    aCallback.onCreate(result);
                    return;
                }

                // 実際にtzlibを呼び出して、radioIdを取得
                final Calendar utcCal = TimeCorrectInfo.getCommonCalendarUTC();
                utcCal.setTime(TimeCorrectInfo.getInstance().currentDate());
                final double latitude = resultLocation.getLatitude();
                final double longitude = resultLocation.getLongitude();
                final TzLibApi.TzInfo tzLibResult = TzLibApi.getInstance().getTzInfo(latitude, longitude, utcCal);

                // tzlibにアクセスできない場合は、位置情報なしを送る
                if (!tzLibResult.available) {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() cannot access tzlib.");
                    final byte[] noPositionValue = createNoPositionLocationAndRadioInformationValue(aWatchNo, 3);
                    aCallback.onCreate(noPositionValue);
                    return;
                }

                // 座標をprefsに保存
                if (needSaveLocation) {
                    CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, resultLocation);
                    CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, TimeCorrectInfo.getInstance().currentTimeMillis());
                }

                final int after = DstWatchStateValuesCreator.convertRadioId(tzLibResult.radioId, aDeviceType);
                Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() set has position value. before-radioId=" + tzLibResult.radioId + ", after-radioId=" + after);
                byte[] result = DstWatchStateValuesCreator.createLocationWithPosition(aWatchNo, latitude, longitude, after);
                aCallback.onCreate(result);
            }
        };

        // A test location wins over both GPS paths. It is passed with isTestLocation true, so it
        // is used for the value but never saved to prefs.
        final Location testLocation = getTestLocationForHTCity(aService);
        if (testLocation != null) {
            listener.onLoad(testLocation, true);
            return;
        }

        // With high accuracy, the callback fires whenever the GPS load completes. Otherwise the
        // last known location, possibly null, is handled synchronously, and a null falls back to
        // prefs.
        if (aHighAccuracy) {
            final GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
            gpsClient.loadLocationForLocationAndRadioInformation(aService, aConnectWatchClient, listener);
        } else {
            final Location lastKnownLocation = GpsClient.getLastKnownLocation(aService, GpsClient.UseType.OTHER);
            listener.onLoad(lastKnownLocation);
        }
    }

    @NonNull
    private static byte[] createLocationAndRadioInformationNoPositionValue(final int location, final int noPositionCode) {
        byte[] result = new byte[19];

        // 都市No.にNoをセット
        Arrays.fill(result, (byte) 0x00);
        result[0] = (byte) (location & 0xFF);

        // 位置情報取得失敗の理由コードを上位4ビットにセット
        result[1] = (byte) ((noPositionCode << 4) & 0xFF);

        return result;
    }

    @NonNull
    private static byte[] createThreeLetterCodeCityNameValue(final int aWatchNo,
                                                             @NonNull final CityInfo wtCity) {
        byte[] result = new byte[19];
        Arrays.fill(result, (byte) 0);
        result[0] = (byte) (aWatchNo & 0xFF);
        String shortName = wtCity.getThreeLetterCode();
        if (!TextUtils.isEmpty(shortName)) {
            byte[] shortNameUtf8Bytes = shortName.getBytes();
            // The code is copied only when it encodes to exactly 3 bytes in the default charset. A
            // longer encoding, or an empty or null code, leaves bytes 1 to 18 zero.
            if (shortNameUtf8Bytes.length == 3) {
                System.arraycopy(shortNameUtf8Bytes, 0, result, 1, shortNameUtf8Bytes.length);
            }
        }
        return result;
    }

    @NonNull
    private static byte[] createThreeLetterCodeValue(final int aWatchNo,
                                                     @NonNull final CityInfo wtCity,
                                                     @Nullable final byte[] currentCityNameValue,
                                                     final CasioLibUtil.DeviceType deviceType) {
        byte[] result;
        final int locationCityNo = wtCity.getCityNo();
        Log.d(Log.Tag.BLUETOOTH, "createThreeLetterCodeValue() aWatchNo=" + aWatchNo + ", CityNo=" + locationCityNo);
        switch (locationCityNo) {
            case 0xFFFD: {
                // No.のみで3レターコードは空にして送る
                result = new byte[19];
                Arrays.fill(result, (byte) 0);
                result[0] = (byte) (aWatchNo & 0xFF);
                break;
            }
            default: {
                // 都市の3レターコードを送る
                result = createThreeLetterCodeCityNameValue(aWatchNo, wtCity);
                break;
            }
        }

        return result;
    }

    public static byte[] createDstSetting(int aWatchNo, @NonNull CityInfo wtCity) {
        return createDstSettingValue(aWatchNo, wtCity);
    }

    public static byte[] createDstSettingWithBytes(int aWatchNo, @NonNull CityInfo wtCity, byte[] currentDstSettingValue) {
        return createDstSettingValue(aWatchNo, wtCity, currentDstSettingValue);
    }

    public static byte[] createLocationWithPosition(final int aWatchNo, final double lat, final double lon, final int radioId) {
        return createLocationAndRadioInformationHasPositionValue(aWatchNo, lat, lon, radioId);
    }

    public static void createHomeTimeLocationValue(@NonNull final GattClientService aService, @NonNull final ConnectWatchClient aConnectWatchClient, final int aWatchNo, @NonNull final CityInfo htCity, final boolean aHighAccuracy, final CasioLibUtil.DeviceType aDeviceType, @NonNull final IOnCreateLocationAndRadioInformationHomeTimeValue aCallback) {
        createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient, aWatchNo, htCity, aHighAccuracy, aDeviceType, aCallback);
    }

    private static List<CityInfo> getCityInfoList() {
        return CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
    }

    private static DstRules getDstRules() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }

    private static int getDstWatchStateCityNo(@NonNull byte[] value, int offset) {
        // Reads a 16-bit little-endian number: bytes 0x34, 0x12 give 0x1234. offset + 1 must lie
        // inside the array.
        return ((value[offset + 0] & 0xFF) | (value[offset + 1] & 0xFF) << 8);
    }

    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {

        void onCreate(byte[] resultValue);
    }

    public abstract static class ExOnGpsLoadListener implements GpsClient.IOnGpsLoadListener {

        /**
         * The private constructor lets only code in this file subclass the listener.
         */
        private ExOnGpsLoadListener() {
        }

        @Override
        public final void onLoad(Location location) {
            // Locations delivered through the one-argument form are always treated as non-test.
            onLoad(location, false);
        }

        public abstract void onLoad(Location location, boolean isTestLocation);
    }

	public abstract static class DstWatchStateValues {

		/**
		 * WATCH_NO_WT also serves as the index into the radio information list in
		 * onReadDstSettings.
		 */
		protected static final int WATCH_NO_HT = 0;

		protected static final int WATCH_NO_WT = 1;

		public abstract boolean isDstStateHTAuto();

		public abstract boolean isDstStateHTDstOn();

		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
    }

	/**
	 *  Get DstWatchStateValues instance.
	 * @param aValue 5427=14bytes, 5429=8bytes
	 */
	public static DstWatchStateValues getDstWatchStateValues(final GattClientService aService, ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
		CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.Tag tag = Log.Tag.BLUETOOTH;
		Log.d(tag, "getDstWatchStateValues value:" + CasioLibUtil.toHexString(aValue) + ", deviceType:" + deviceType);
		// Eight bytes is the minimum because the city numbers are read at offsets 4 and 6. Shorter
		// values produce no state at all.
		if ((aValue == null) || (aValue.length < 8)) {
			Log.w(tag, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		final CityInfo homeTimeCityInfo = getHTCityInfo(aService, deviceType);

		int cityNoHTiOS = getDstWatchStateCityNo(aValue, 4);
		int cityNoWTiOS = getDstWatchStateCityNo(aValue, 6);

		int cityNoHT = CityInfo.getAndroidCityNoFromIOS(cityNoHTiOS);
		int cityNoWT = CityInfo.getAndroidCityNoFromIOS(cityNoWTiOS);

		final CityInfo worldTimeCityInfo = getCityInfo(cityNoWT);

		// Arrays.copyOf pads an 8-byte value with zeros up to the 14-byte layout. Bytes past 14
		// are dropped.
		final byte[] value = Arrays.copyOf(aValue, 14);
		setDstWatchStateWatchNo(value, 0, DstWatchStateValues.WATCH_NO_HT);
		setDstWatchStateWatchNo(value, 1, DstWatchStateValues.WATCH_NO_WT);
		// The DST state is reset to auto only when the watch's home city differs from the phone's.
		// A watch already on the same city keeps its own DST state.
		if (cityNoHT != homeTimeCityInfo.getCityNo()) {
			setDstWatchStateDstStateAuto(value, 2, homeTimeCityInfo.getCityNo(), settings.mUseAutoRep, true);
		}
		setDstWatchStateCityNo(value, 4, homeTimeCityInfo.getCityNo());
		setDstWatchStateCityNo(value, 6, cityNoWT);
		// Unused city slots at offsets 8, 10 and 12 are filled with 65535.
		setDstWatchStateCityNo(value, 8, 65535);
		setDstWatchStateCityNo(value, 10, 65535);
		setDstWatchStateCityNo(value, 12, 65535);
		// For city 65533 with auto DST, the DST-on flag comes from the current time. The OS time
		// zone is used unless the test location preference is set.
		if ((homeTimeCityInfo.getCityNo() == 65533) && isDstWatchStateDstStateAuto(value, 2, settings.mUseAutoRep)) {
			TimeCorrectInfo info = TimeCorrectInfo.getInstance();
			boolean useTestLocTime = CasioLibPrefs.isUseTestLocationForHTCity(aService);
			setDstWatchStateDstStateDstOn(value, 2, (info.isCityInfoByOsTimezone() && !useTestLocTime) ? homeTimeCityInfo.isSummerTimeOnAndroidTimeZone(info.currentTimeMillis()) : homeTimeCityInfo.isSummerTime(info.currentTimeMillis(), null));
		}
		// This must run after the DST-on flag above is set, because it works from the final auto
		// state.
		updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

		// The DST-on flag is read back from the value, so this call must stay after every DST
		// update.
		setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), homeTimeCityInfo.getTimeZone(null), homeTimeCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(value, 2));

		return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
			// isJapan() is computed on first use and then reused by the sensor, user profile and
			// tide callbacks.
			private boolean mCheckedIsJapan = false;
			private boolean mIsJapan = false;

			private boolean isJapan() {
				if (mCheckedIsJapan) {
					return mIsJapan;
				}
				mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(aService, aService.getServiceHandler());
				mCheckedIsJapan = true;
				return mIsJapan;
			}

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSettingValue, byte[] aWTDstSettingValue, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
				// The buffer is cleared first so that a repeated read does not append the settings
				// twice.
				aValues.clear();
				// The home time setting is built from the phone's city only; aHTDstSettingValue is
				// ignored. World time keeps the bytes read from the watch.
				aValues.addDstSettingValue(createDstSetting(DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo));
				aValues.addDstSettingValue(createDstSettingWithBytes(DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo, aWTDstSettingValue));
				if (settings.mSetLocationAndRadioInformation) {
					RemoteValueCache aRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo updatedCityInfoWT = updateCityInfoWithExtra(aRemoteValueCache, worldTimeCityInfo, DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo.getCityNo());
					// This may complete later. The early return below keeps aFinishCallback from
					// running before the values are appended, or running twice.
					createHomeTimeLocationValue(aService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
						public void onCreate(byte[] aHomeTimeValue) {
							// With fewer than two radio information entries, the world time value
							// is built locally. Otherwise the entry read from the watch is reused.
							byte[] worldTimeValue = aRadioInformationValueList.size() < 2 ? createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, updatedCityInfoWT, deviceType) : aRadioInformationValueList.get(DstWatchStateValues.WATCH_NO_WT);
							// Values are appended home time first, then world time.
							aValues.addLocationAndRadioInformationValue(aHomeTimeValue);
							aValues.addLocationAndRadioInformationValue(worldTimeValue);
							aValues.dump();
							aFinishCallback.run();
						}
					});
					return;
				}

				aValues.dump();
				aFinishCallback.run();
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aHTCityNameValue, byte[] aWTCityNameValue) {
				if (settings.mReadAndWriteCityName) {
					// Home time passes no read bytes, while world time passes the bytes read from
					// the watch.
					aValues.addCityNameValue(createCityNameWithBytes(DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo, null, aValues.isDstStateHTDstOn(), deviceType));

					RemoteValueCache aRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo updatedCityInfoWT = updateCityInfoWithExtra(aRemoteValueCache, worldTimeCityInfo, DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo.getCityNo());
					aValues.addCityNameValue(createCityNameWithBytes(DstWatchStateValues.WATCH_NO_WT, updatedCityInfoWT, aWTCityNameValue, aValues.isDstStateWTDstOn(), deviceType));
				}
				aValues.dump();
			}

			@Override
			public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensorValue) {
				Log.d(tag, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));
				if (settings.mReadAndWriteSettingForSensor) {
					RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aSettingForSensorValue, isJapan());
				}
				Log.d(tag, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
			}

			@Override
			public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForUserProfileValue) {
				Log.d(tag, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
				if (settings.mReadAndWriteSettingForUserProfile) {
					RemoteCasioWatchFeaturesService.updateSettingForUserProfile(aSettingForUserProfileValue, isJapan());
				}
				Log.d(tag, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
			}

			@Override
			public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aTideDataValue) {
				Log.d(tag, "TIDE Data before : " + CasioLibUtil.toHexString(aTideDataValue));
				if (settings.mReadAndWriteTideData) {
					RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(aTideDataValue, isJapan());
				}
				Log.d(tag, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideDataValue));
			}
		});
	}

	/**
	 * This variant needs the full 14 bytes. The watch number is at offset 0, home city at 6, and
	 * world cities at 10 and 12. Offset 8 is copied unchanged.
	 */
	public static DstWatchStateValues getDstWatchStateValuesOn5427(final GattClientService aService, ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
		Log.Tag tag = Log.Tag.BLUETOOTH;
		Log.d(tag, "getDstWatchStateValuesOn5427  value:" + CasioLibUtil.toHexString(aValue));
		if ((aValue == null) || (aValue.length < 14)) {
			Log.d(tag, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings();

		final CityInfo homeTimeCityInfo = getHTCityInfo(aService, aConnectWatchClient.getDeviceType());

		// The number is read from the input before the copy is overwritten with 41. The DST reset
		// below therefore depends on what the watch sent.
		int iWatchNo = getDstWatchStateWatchNo(aValue, 0);
		int cityNoHTiOS = getDstWatchStateCityNo(aValue, 6);
		int cityNoW1iOS = getDstWatchStateCityNo(aValue, 10);
		int cityNoW2iOS = getDstWatchStateCityNo(aValue, 12);

		int cityNoHT = CityInfo.getAndroidCityNoFromIOS(cityNoHTiOS);
		int cityNoW1 = CityInfo.getAndroidCityNoFromIOS(cityNoW1iOS);
		int cityNoW2 = CityInfo.getAndroidCityNoFromIOS(cityNoW2iOS);

		final byte[] aWfsDstWatchStateValue = Arrays.copyOf(aValue, 14);
		setDstWatchStateWatchNo(aWfsDstWatchStateValue, 0, 41);
		if (iWatchNo == 41) {
			if (cityNoHT != homeTimeCityInfo.getCityNo()) {
				setDstWatchStateDstStateAuto(aWfsDstWatchStateValue, 2, homeTimeCityInfo.getCityNo(), settings.mUseAutoRep, true);
			}
		}
		// Offset 4 is not used in this layout and is set to 65535.
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 4, 65535);
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 6, homeTimeCityInfo.getCityNo());
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 10, cityNoW1);
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 12, cityNoW2);

		final CityInfo worldTimeCityInfo1 = getCityInfo(cityNoW1);
		final CityInfo worldTimeCityInfo2 = getCityInfo(cityNoW2);

		if ((homeTimeCityInfo.getCityNo() == 65533) && isDstWatchStateDstStateAuto(aWfsDstWatchStateValue, 2, settings.mUseAutoRep)) {
			TimeCorrectInfo info = TimeCorrectInfo.getInstance();
			boolean useTestLocTime = CasioLibPrefs.isUseTestLocationForHTCity(aService);
			setDstWatchStateDstStateDstOn(aWfsDstWatchStateValue, 2, (info.isCityInfoByOsTimezone() && !useTestLocTime) ? homeTimeCityInfo.isSummerTimeOnAndroidTimeZone(info.currentTimeMillis()) : homeTimeCityInfo.isSummerTime(info.currentTimeMillis(), null));
		}
		updateDstStateIfAutoOn5427(aWfsDstWatchStateValue, settings.mUseAutoRep);
		setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), homeTimeCityInfo.getTimeZone(null), homeTimeCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(aWfsDstWatchStateValue, 2));

		return new DstWatchStateValuesOnSingleValue(aWfsDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSettingValue, byte[] aW1DstSettingValue, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
				aValues.clear();
				// Watch numbers 41, 42 and 43 are home time, first world time and second world
				// time, each followed by its city name.
				aValues.addDstSettingValue(createDstSetting(41, homeTimeCityInfo));
				aValues.addCityNameValue(createCityName(41, homeTimeCityInfo, false, null));

				aValues.addDstSettingValue(createDstSetting(42, worldTimeCityInfo1));
				aValues.addCityNameValue(createCityName(42, worldTimeCityInfo1, false, null));

				aValues.addDstSettingValue(createDstSettingWithBytes(43, worldTimeCityInfo2, aW1DstSettingValue));
				aValues.addCityNameValue(createCityName(43, worldTimeCityInfo2, false, null));

				aValues.dump();
				aFinishCallback.run();
			}
		});
	}

    /**
     * DSTサービス利用時と非利用時で共通とする処理について定義したクラス。
     * @param aService サービス
     * @param aConnectWatchClient 接続しているBluetoothデバイス
     * @param aDstWatchStateValuesReader DstWatchStateの値の読み込み結果
     * @return DSTサービス利用時と非利用時で共通とする処理について定義したクラス
     */
    public static DstWatchStateValues getDstWatchStateValuesOnMultiple(
            final GattClientService aService, final ConnectWatchClient aConnectWatchClient,
            final DstWatchStateValuesReader aDstWatchStateValuesReader) {
        // The value array and the reader's DST setting list are changed in place. The returned
        // object wraps the same reader.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        final byte[] value = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnMultiple value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
        // Offsets 4 and 6 are read as city numbers, so a value shorter than 8 bytes returns null
        // and nothing is changed.
        if ((value == null) || (value.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        CityInfo ht = getHTCityInfo(aService, deviceType);

        // Read offsets 4 and 6 before the setters below overwrite them. The old values decide
        // whether the home time city changed.
        final int beforeWT1Id = getDstWatchStateCityNo(value, 4);
        final int beforeWT2Id = getDstWatchStateCityNo(value, 6);

        // The watch holds iOS style city numbers. Convert them before comparing with
        // CityInfo.getCityNo(), which uses the Android numbering.
        final int wt1AndroidCityId = CityInfo.getAndroidCityNoFromIOS(beforeWT1Id);
        final int wt2AndroidCityId = CityInfo.getAndroidCityNoFromIOS(beforeWT2Id);
        // The world time city is taken from offset 6 (wt2AndroidCityId). wt1AndroidCityId, read
        // from offset 4, is only used below to compare against the new home time city.
        final CityInfo wt1 = getCityInfo(wt2AndroidCityId);

        // ワールドタイム番号
        setDstWatchStateWatchNo(value, 0/*WatchNo0*/, WATCH_NO_HT);
        setDstWatchStateWatchNo(value, 1/*WatchNo1*/, WATCH_NO_WT);

        // HTの都市が変わった場合はDSTステータスをAutoに設定する。
        if (wt1AndroidCityId != ht.getCityNo()) {
            // DST is forced to Auto only when the home time city differs from the stored one. If
            // the city is unchanged, the DST state already on the watch is kept.
            setDstWatchStateDstStateAuto(value, 2/*HT*/, ht.getCityNo(), settings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(value, 4/*HT*/, ht.getCityNo());
        setDstWatchStateCityNo(value, 6/*WT*/, wt2AndroidCityId);
        // Offsets 8, 10 and 12 are always set to 65535, so only the home time and one world time
        // slot stay in use.
        setDstWatchStateCityNo(value, 8, 65535);
        setDstWatchStateCityNo(value, 10, 65535);
        setDstWatchStateCityNo(value, 12, 65535);

        // HTがMy CityでAutoの場合、夏時間判定。
        if ((ht.getCityNo() == 65533)
                && isDstWatchStateDstStateAuto(value, 2/*HT*/, settings.mUseAutoRep)) {
            final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
            boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
            boolean isDST;
            // Summer time comes from the Android time zone only when city info follows the OS time
            // zone and the test location preference is off. Otherwise CityInfo's own rule is used.
            if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                isDST = ht.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
            } else {
                isDST = ht.isSummerTime(tci.currentTimeMillis(), null);
            }
            setDstWatchStateDstStateDstOn(value, 2/*HT*/, isDST);
        }
        // Runs after the DST on flag for My City is set, so that it sees the final Auto/DST bits
        // at offset 2.
        updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

        // タイムゾーンとDst差分の設定
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                ht.getTimeZone(null), ht.getDstDiff(null), isDstWatchStateDstStateDstOn(value, 2/*HT*/));

        // Take the WT1 DST setting before the clear on the next line, or it is lost. The list must
        // already hold an entry at index 1, or get() throws.
        final byte[] wt1DstSetting = DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(/*WatchNo:*/1/*WT1*/);
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).clear();

        // DST設定値を更新する。
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(WATCH_NO_HT, ht));
        // The list order must stay HT first, then WT, matching watch numbers 0 and 1.
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(WATCH_NO_WT, wt1, wt1DstSetting));

        return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
            /** isJapan()の判定済みかどうか */
            private boolean mCheckedIsJapan = false;
            private boolean mIsJapan = false;

            /** 日本かどうかを判定する（結果は保持する）。 */
            private boolean isJapan() {
                // The Japan check is done at most once per listener. The first callback that needs
                // it pays for the lookup, and later callbacks reuse the result.
                if (mCheckedIsJapan) return mIsJapan;

                mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(aService, aService.getServiceHandler());
                mCheckedIsJapan = true;

                return mIsJapan;
            }

            @Override
            public void onReadSettingForSensor(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteSettingForSensor) {
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onReadSettingForUserProfile(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteSettingForUserProfile) {
                    RemoteCasioWatchFeaturesService.updateSettingForUserProfile(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onReadTideData(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteTideData) {
                    RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onWriteDstSettings(
                    final DstWatchStateValuesOnMultiple aValues, final List<byte[]> aRadioInformationValueList, final Runnable aFinishCallback) {
                // aFinishCallback has to run on both branches. On the Location and Radio
                // Information branch it runs only inside onCreate, after the home time value has
                // been built.
                if (settings.mSetLocationAndRadioInformation) {
                    final CityInfo updatedWt1 = updateCityInfoWithExtra(
                            aConnectWatchClient.getRemoteValueCache(), wt1, WATCH_NO_WT, wt1.getCityNo());

                    createHomeTimeLocationValue(aService, aConnectWatchClient, WATCH_NO_HT, ht, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                        @Override
                        public void onCreate(final byte[] aHomeTimeValue) {
                            // With fewer than two read values, the world time entry is built from
                            // the updated WT1 city. Otherwise the value read from the watch at
                            // index 1 is reused unchanged.
                            final byte[] rmcValue = (aRadioInformationValueList.size() < 2) ? createLocationAndRadioInformationWorldTimeValue(WATCH_NO_WT, updatedWt1, deviceType) : aRadioInformationValueList.get(WATCH_NO_WT);

                            // Clear first so the list ends up holding exactly two entries, home
                            // time then world time.
                            aValues.clearLocationAndRadioInformationValue();
                            aValues.addLocationAndRadioInformationValue(aHomeTimeValue);
                            aValues.addLocationAndRadioInformationValue(rmcValue);

                            aValues.dump();

                            aFinishCallback.run();
                        }
                    });
                } else {
                    aValues.dump();

                    aFinishCallback.run();
                }
            }

            @Override
            public void onReadCityName(
                    final DstWatchStateValuesOnMultiple aValues, final List<byte[]> aCityNameValues) {
                if (settings.mReadAndWriteCityName) {
                    // aCityNameValues must hold at least two entries. Index 1 is the stored WT1
                    // name passed on to createCityNameWithBytes.
                    final byte[] wt1Latin1_java = aCityNameValues.get(/*WatchNo1*/1);

                    aValues.clearCityNameValue();
                    aValues.addCityNameValue(createCityNameWithBytes(
                            WATCH_NO_HT, ht, null, aValues.isDstStateHTDstOn(), deviceType));

                    final CityInfo wt1CityInfo = updateCityInfoWithExtra(
                            aConnectWatchClient.getRemoteValueCache(), wt1, WATCH_NO_WT, wt1.getCityNo());
                    aValues.addCityNameValue(createCityNameWithBytes(
                            WATCH_NO_WT, wt1CityInfo, wt1Latin1_java, aValues.isDstStateWTDstOn(), deviceType));
                }

                aValues.dump();
            }
        });
    }

    /**
     * DSTサービス利用時と非利用時で共通とする処理について定義したクラス。
     *
     * @param aService service
     * @param aConnectWatchClient 接続しているBluetoothデバイス
     * @param aDstWatchStateValue DstWatchStateの値
     * @return DSTサービス利用時と非利用時で共通とする処理について定義したクラス
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599(
            final GattClientService aService, final ConnectWatchClient aConnectWatchClient,
            final byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599 deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // Offsets up to 12 are read and written as city numbers, hence the 14 byte minimum. A null
        // device type is rejected too, because the settings depend on it.
        if ((deviceType == null) || (aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
            /** 設定対象となる都市のリスト（HT、WT1） */
            private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
            /** Location and Radio Informationを読み込んだ生データ */
            private final List<byte[]> mRadioInformationValueList = new ArrayList<byte[]>();
            /** HTを変更したかどうか。trueのときは、読み込んだHTの都市名を使用しない */
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aValueList, final List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                aValues.dump();

                // All per-read state is reset so that a repeated read does not add a second set of
                // values or cities.
                aValues.clearDstWatchStateValue();
                mCityList.clear();
                // Reset because it is only set when this read finds a changed home time city.
                mIsReplaceHTCity = false;

                final byte[] dstWatchStateValue = aValueList.get(/*DstWatchStateValueIndex*/0);

                final CityInfo newHTCityInfo = getHTCityInfo(aService, deviceType);
                updateDstWatchStateValue(dstWatchStateValue, WATCH_NO_HT, WATCH_NO_WT, newHTCityInfo);

                // タイムゾーンとDst差分の設定
                setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                        newHTCityInfo.getTimeZone(null), newHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(dstWatchStateValue, 2/*HT*/));

                // CityInfoとByteDataの更新
                aValues.addDstWatchStateValue(dstWatchStateValue);
                mCityList.add(newHTCityInfo);
                // Read offset 6 after updateDstWatchStateValue has rewritten it, so the stored
                // Android city number is used.
                mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 6/*WT2*/)));

                aValues.dump();

                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            /** DstWatchStateの値を新しいHTの都市に合わせて更新する */
            private void updateDstWatchStateValue(
                    final byte[] aDstWatchStateValue, final int aWatchNo0, final int aWatchNo1, final CityInfo aNewHTCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");

                // 今、セットされているHT,WT2のAndroid版City No.を取得
                final int beforeHTCityNo = getDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/);
                final int beforeWT2CityNo = getDstWatchStateCityNo(aDstWatchStateValue, 6/*WT2*/);
                final int androidHTCityNo = CityInfo.getAndroidCityNoFromIOS(beforeHTCityNo);
                final int androidWT2CityNo = CityInfo.getAndroidCityNoFromIOS(beforeWT2CityNo);

                // ワールドタイム番号
                setDstWatchStateWatchNo(aDstWatchStateValue, 0/*WatchNo0*/, aWatchNo0);
                setDstWatchStateWatchNo(aDstWatchStateValue, 1/*WatchNo1*/, aWatchNo1);

                // A null new home time city leaves the stored city number in place and never
                // switches DST to Auto.
                final boolean isNewHTCity = aNewHTCityInfo != null;
                if (isNewHTCity && (androidHTCityNo != aNewHTCityInfo.getCityNo())) {
                    // Marks that the stored home time city name must not be reused in
                    // onReadCityName.
                    mIsReplaceHTCity = true;

                    // HTの都市が変わった場合はDSTステータスをAutoに設定する。
                    setDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, aNewHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }
                setDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/, isNewHTCity ? aNewHTCityInfo.getCityNo() : androidHTCityNo);
                setDstWatchStateCityNo(aDstWatchStateValue, 6/*WT2*/, androidWT2CityNo);
                setDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                // HTがMy CityでAutoの場合、夏時間判定。
                if (isNewHTCity && (aNewHTCityInfo.getCityNo() == 65533)
                        && isDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, settings.mUseAutoRep)) {
                    final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                    boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                    boolean isDST;
                    if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                        isDST = aNewHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                    } else {
                        isDST = aNewHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                    }
                    setDstWatchStateDstStateDstOn(aDstWatchStateValue, 2/*HT*/, isDST);
                }

                updateDstState(aDstWatchStateValue, settings.mUseAutoRep);
            }

            /** DstWatchStateの値をHTのみの設定として新しいHTの都市に合わせて更新する */
            private void updateDstWatchStateValue(
                    final byte[] aDstWatchStateValue, final int aWatchNo0, final CityInfo aNewHTCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");

                final int androidHTCityNo = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/));

                // ワールドタイム番号
                setDstWatchStateWatchNo(aDstWatchStateValue, 0/*WatchNo0*/, aWatchNo0);

                final boolean isNewHTCity = aNewHTCityInfo != null;
                if (isNewHTCity && (androidHTCityNo != aNewHTCityInfo.getCityNo())) {
                    mIsReplaceHTCity = true;

                    setDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, aNewHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }
                setDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/, isNewHTCity ? aNewHTCityInfo.getCityNo() : androidHTCityNo);
                // This HT-only form also clears offset 6, so no world time city is left.
                setDstWatchStateCityNo(aDstWatchStateValue, 6, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                // HTがMy CityでAutoの場合、夏時間判定。
                if (isNewHTCity && (aNewHTCityInfo.getCityNo() == 65533)
                        && isDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, settings.mUseAutoRep)) {
                    final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                    boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                    boolean isDST;
                    if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                        isDST = aNewHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                    } else {
                        isDST = aNewHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                    }
                    setDstWatchStateDstStateDstOn(aDstWatchStateValue, 2/*HT*/, isDST);
                }

                updateDstState(aDstWatchStateValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadCityName(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()"
                        + " mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                aValues.dump();

                if ((3 <= mCityList.size()) && (4 <= aCityNameValueList.size())) {
                    final CityInfo newWT1CityInfo = updateCityInfo(
                            aConnectWatchClient.getRemoteValueCache(), mCityList.get(/*CityListIndex*/1), WATCH_NO_WT);

                    // Names are rebuilt in this order: HT name, HT three-letter code (6), WT1
                    // name, WT1 three-letter code (7). Each one uses the matching read entry at
                    // index 0 to 3.
                    aValues.clearCityNameValue();
                    aValues.addCityNameValue(createCityNameWithBytes(
                            WATCH_NO_HT, mCityList.get(/*CityListIndex*/0), mIsReplaceHTCity ? null : aCityNameValueList.get(/*CityNameIndex*/0), aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeValue(6, mCityList.get(/*CityListIndex*/0), aCityNameValueList.get(/*CityNameIndex*/1), deviceType));
                    aValues.addCityNameValue(createCityNameWithBytes(
                            WATCH_NO_WT, newWT1CityInfo, aCityNameValueList.get(/*CityNameIndex*/2), aValues.isDstStateDstOn(WATCH_NO_WT), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeValue(7, newWT1CityInfo, aCityNameValueList.get(/*CityNameIndex*/3), deviceType));

                    aValues.dump();
                }
            }

            @Override
            public void onReadDstSettings(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                aValues.dump();

                // Both lists need entries at indexes 0 and 1. If either is shorter, nothing is
                // rebuilt, but aFinishCallback still runs.
                if ((2 <= mCityList.size()) && (2 <= aDstSettingValueList.size())) {
                    final CityInfo ht = mCityList.get(/*CityListIndex*/0);
                    final CityInfo wt1 = mCityList.get(/*CityListIndex*/1);

                    aValues.clearDstSettingValue();
                    // The home time DST setting is built fresh from the city. For WT1, the read
                    // setting at index 1 is passed in together with the city.
                    aValues.addDstSettingValue(createDstSetting(0, ht));
                    aValues.addDstSettingValue(createDstSettingWithBytes(1, wt1, aDstSettingValueList.get(/*DstSettingValueIndexWT1*/1)));
                    if (settings.mSetLocationAndRadioInformation && (2 <= mRadioInformationValueList.size())) {
                        // Cleared before the asynchronous build, so the list stays empty until
                        // onCreate adds the two new entries.
                        aValues.clearLocationAndRadioInformationValue();

                        // Only the latitude and longitude of the stored WT1 value are kept. The
                        // rest is rebuilt from the updated WT1 city.
                        final byte[] rmcValue = mRadioInformationValueList.get(/*RadioInformationValueIndex*/1);
                        final CityInfo wt1CityInfo = updateCityInfoWithExtra(
                                aConnectWatchClient.getRemoteValueCache(), wt1, 1, wt1.getCityNo());
                        createHomeTimeLocationValue(aService, aConnectWatchClient, 0/*RadioInformationIndex*/, ht,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(final byte[] aHomeTimeValue) {
                                final byte[] rmcValueWithWT1 = createWorldTimeLocationAndRadioInformationValue(
                                        1, wt1CityInfo, getLocationAndRadioInformationLatitude(rmcValue), getLocationAndRadioInformationLongitude(rmcValue), deviceType);

                                aValues.addLocationAndRadioInformationValue(aHomeTimeValue);
                                aValues.addLocationAndRadioInformationValue(rmcValueWithWT1);

                                aValues.dump();

                                aFinishCallback.run();
                            }
                        });
                        // Return here because aFinishCallback is run later inside onCreate.
                        // Falling through would run it a second time, before the radio values are
                        // added.
                        return;
                    }
                }

                aFinishCallback.run();
            }
        });
    }

    /**
     * QW3599/MULTIPLE と通信を行う DstWatchStateValues セットを返します。<br>
     * このセットは複数の DstWatchState/DstSetting/  Location And Radio Information を喰ったり吐き出したりします。<br>
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599Multiple(
            GattClientService aService,
            ConnectWatchClient aConnectWatchClient,
            DstWatchStateValuesReaderOnQW3599 aReader) {

        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple deviceType:" + deviceType);

        // The state list must hold at least one entry and the setting list at least two. The null
        // check below catches null entries, but a shorter list throws IndexOutOfBoundsException
        // here.
        final byte[] org_value_wfs                  = DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aReader).get(0);
        final byte[] org_value_dst_setting_home     = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(0);
        final byte[] org_value_dst_setting_world    = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(1);

        if( deviceType == null || org_value_wfs == null || org_value_wfs.length < 8 || org_value_dst_setting_home == null || org_value_dst_setting_world == null ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        // Offsets 4 and 6 hold the home and world city numbers in iOS numbering, and they are
        // converted to Android numbers before any comparison.
        final int org_wfs_city_no_home          = getDstWatchStateCityNo(org_value_wfs, 4);
        final int org_wfs_city_no_world         = getDstWatchStateCityNo(org_value_wfs, 6);

        final int org_android_city_no_home      = CityInfo.getAndroidCityNoFromIOS(org_wfs_city_no_home);
        final int org_android_city_no_world     = CityInfo.getAndroidCityNoFromIOS(org_wfs_city_no_world);

        final CityInfo city_info_home           = getHTCityInfo(aService, deviceType);
        final CityInfo city_info_world          = getCityInfo(org_android_city_no_world);


        // Bytes 0 and 1 are overwritten with the watch numbers, whatever was read.
        setDstWatchStateWatchNo(org_value_wfs, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(org_value_wfs, 1, DstWatchStateValues.WATCH_NO_WT);

        // The auto DST flag is forced only when the home city on the phone differs from the one
        // the watch reported, so an unchanged city keeps the watch's own DST state. Both sides are
        // Android numbers, which is why the read values were converted first.
        if (org_android_city_no_home != city_info_home.getCityNo()) {
          setDstWatchStateDstStateAuto(org_value_wfs, 2,  city_info_home.getCityNo(), settings.mUseAutoRep, true);
        }

        // WFS の city_no は IOS の値だからなー
        setDstWatchStateCityNo(org_value_wfs, 4, city_info_home.getCityNo());
        setDstWatchStateCityNo(org_value_wfs, 6, org_android_city_no_world);
        // Offsets 8 to 12 are set to 0xFFFF, whatever the watch sent.
        setDstWatchStateCityNo(org_value_wfs, 8, 0xFFFF);
        setDstWatchStateCityNo(org_value_wfs, 10, 0xFFFF);
        setDstWatchStateCityNo(org_value_wfs, 12, 0xFFFF);

        // This runs only for home city number 65533, and only when the slot is in auto DST. The
        // DST-on bit is then recomputed from the current time. It uses the OS time zone when city
        // info comes from it and the test location preference is off, and the city's own rules
        // otherwise.
        if( city_info_home.getCityNo() == 65533 ) {
          if( isDstWatchStateDstStateAuto(org_value_wfs, 2, settings.mUseAutoRep) ) {
            final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
            boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
            setDstWatchStateDstStateDstOn(org_value_wfs, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? city_info_home.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis())
                                                                                                                                : city_info_home.isSummerTime(tc_info.currentTimeMillis(), null) );
          }
        }
        // Runs after every write above, so it works on the final city numbers and DST bits.
        updateDstStateIfAutoOn5429(org_value_wfs, settings.mUseAutoRep);

        // Must follow the DST edits, since it passes the DST-on bit as finally written and the
        // time data has to agree with the state sent to the watch.
        setCtsLtiDataOnConnectForWatchInfo(aService,
                aConnectWatchClient.getDevice(),
                city_info_home.getTimeZone(null),
                city_info_home.getDstDiff(null),
                isDstWatchStateDstStateDstOn(org_value_wfs, 2) );

        // The listener keeps the home and world city info and the settings computed here. Later
        // callbacks use these even if the phone's home city has changed in between.
        return new DstWatchStateValuesOnQW3599Multiple(aReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                aValues.dump();

                // Only the world setting is taken from what was read; the home setting is rebuilt
                // wholly from city_info_home. The list must hold at least two entries.
                final byte[] org_dst_setting_world  = aDstSettingValueList.get(1);

                // Reset before appending so a repeated callback does not add entries twice. Home
                // must be appended before world.
                DstWatchStateValuesOnQW3599Multiple.resetDstSettingValues(aValues);
                aValues.addDstSettingValue(createDstSetting(0, city_info_home));
                aValues.addDstSettingValue(createDstSettingWithBytes(1, city_info_world, org_dst_setting_world));
                aValues.dump();
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                aValues.dump();
                // With city names disabled, the name values stay as read.
                if( !settings.mReadAndWriteCityName )
                    return;

                // Index 2 is taken as the world name, so the list needs at least three entries.
                // The home name is built with null bytes, so it never keeps what the watch held.
                final byte[] org_city_name_world  = aCityNameValueList.get(2);

                DstWatchStateValuesOnQW3599Multiple.resetCityNameValues(aValues);
                aValues.addCityNameValue(createCityNameWithBytes(0, city_info_home, null, aValues.isDstStateHTDstOn(), deviceType));
                // Slots 6 and 7 carry the three-letter codes that go with name slots 0 and 1.
                aValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, city_info_home));

                // Built here from the remote value cache as it stands when names are read, not
                // when the set was created.
                CityInfo updated_city_info_world = updateCityInfoWithExtra( aConnectWatchClient.getRemoteValueCache(),
                                                                            city_info_world,
                                                                            DstWatchStateValues.WATCH_NO_WT,
                                                                            city_info_world.getCityNo() );

                aValues.addCityNameValue(createCityNameWithBytes(1, updated_city_info_world, org_city_name_world, aValues.isDstStateWTDstOn(), deviceType));
                aValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updated_city_info_world));
                aValues.dump();
            }

            @Override
            public void onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");

                aValues.dump();
                // Every path ends by running aFinishCallback exactly once. On this early exit the
                // location values stay as read.
                if( !settings.mSetLocationAndRadioInformation ) {
                    aFinishCallback.run();
                    return;
                }

                CityInfo updated_city_info_world = updateCityInfoWithExtra( aConnectWatchClient.getRemoteValueCache(),
                                                                            city_info_world,
                                                                            DstWatchStateValues.WATCH_NO_WT,
                                                                            city_info_world.getCityNo() );
                // The finish callback runs only from onCreate, so this step completes only once
                // the home value has been created.
                createHomeTimeLocationValue( aService,
                        aConnectWatchClient,
                        0,
                        city_info_home,
                        settings.mSetLocationAndRadioInformationOnHighAccuracy,
                        deviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] aHTLocationAndRadioInformationValue) {
                                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>onCreate");

                                byte[] wt_location_and_radio_information_value;
                                // Fewer than two read values means no world entry came back, so
                                // one is built. Otherwise the read bytes are reused unchanged.
                                if( aRadioInformationValueList.size() < 2 ) {
                                    // 読み出した値が存在しなかった場合は作成する
                                    wt_location_and_radio_information_value = createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, updated_city_info_world, deviceType);

                                } else {
                                    // 読み出した値をそのまま使う
                                    wt_location_and_radio_information_value = aRadioInformationValueList.get(1);
                                }

                                // The home value goes first, then world, matching watch numbers 0
                                // and 1.
                                DstWatchStateValuesOnQW3599Multiple.resetLocationAndRadioInformationValues(aValues);
                                aValues.addLocationAndRadioInformationValue(aHTLocationAndRadioInformationValue);
                                aValues.addLocationAndRadioInformationValue(wt_location_and_radio_information_value);

                                aValues.dump();
                                aFinishCallback.run();
                            }
                        } );
            }

        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // WT2City
    //------------------------------------------------------------------------------------------------------------------

    /**
     * WT2City と通信を行う DstWatchStateValues セットを返します。<br>
     * このセットは DstWatchState/DstSetting/  Location And Radio Information を喰ったり吐き出したりします。<br>
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2City(GattClientService aService, ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // States shorter than 14 bytes are refused, since city numbers are written up to offset
        // 12.
        if( deviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 14 ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
            // Filled by onReadDstWatchStateAndRadioInformation and read by the later callbacks,
            // which leave values unchanged if it has not run. Cities are kept in order: home,
            // world watch 1, watch 2.
            private final List<CityInfo> mCityList = new ArrayList<>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            /** ホームタイムの都市を置き換えた場合 true を設定します。 */
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                aValues.dump();
                // Cleared each time so a repeated read does not stack entries or keep an old
                // replace flag.
                aValues.clearDstWatchStateValue();
                mCityList.clear();
                mIsReplaceHTCity = false;

                final byte[] dstWatchStateEntryValue = aDstWatchStateValueList.get(0);
                final CityInfo city_info_home = getHTCityInfo(aService, deviceType);
                updateDstWatchStateValue(dstWatchStateEntryValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, city_info_home);
                setCtsLtiDataOnConnectForWatchInfo(aService,
                        aConnectWatchClient.getDevice(),
                        city_info_home.getTimeZone(null),
                        city_info_home.getDstDiff(null),
                        isDstWatchStateDstStateDstOn(dstWatchStateEntryValue, 2));
                aValues.addDstWatchStateValue(dstWatchStateEntryValue);
                mCityList.add(city_info_home);
                // Offset 6 is read only after updateDstWatchStateValue has rewritten it, so the
                // lookup gets the converted number and not the raw value from the watch. Moving
                // this above the update call would change which city is found.
                mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateEntryValue, 6)));

                // The second entry holds a single watch, number 2. Passing no city info keeps its
                // city at offset 4 and leaves mIsReplaceHTCity untouched.
                final byte[] nonExistentWatchStateValue = aDstWatchStateValueList.get(1);
                updateDstWatchStateValue(nonExistentWatchStateValue, 2, null);
                aValues.addDstWatchStateValue(nonExistentWatchStateValue);
                mCityList.add(getCityInfo(getDstWatchStateCityNo(nonExistentWatchStateValue, 4)));
                aValues.dump();

                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                aValues.dump();

                // Needs the three cities from the state read and at least three settings.
                // Otherwise the settings stay as read and only the finish callback runs.
                if( 3 <= mCityList.size() && 3 <= aDstSettingValueList.size() ) {
                    final CityInfo cityInfoHt = mCityList.get(0);

                    final CityInfo cityInfoWt0 = mCityList.get(1);
                    final CityInfo cityInfoWt1 = mCityList.get(2);
                    aValues.clearDstSettingValue();
                    aValues.addDstSettingValue(createDstSetting(0, cityInfoHt));
                    aValues.addDstSettingValue(createDstSettingWithBytes(1, cityInfoWt0, aDstSettingValueList.get(1)));
                    aValues.addDstSettingValue(createDstSettingWithBytes(2, cityInfoWt1, aDstSettingValueList.get(2)));

                    // Location and radio values are rebuilt only when enabled and at least three
                    // were read. The read latitude and longitude of both world watches are kept
                    // while their city info is refreshed. Otherwise this falls through with the
                    // new DST settings already in place.
                    if( settings.mSetLocationAndRadioInformation && 3 <= mRadioInformationValueList.size() ) {
                        aValues.clearLocationAndRadioInformationValue();
                        final byte[] wt1_radio_information_value = mRadioInformationValueList.get(1);
                        final byte[] wt2_radio_information_value = mRadioInformationValueList.get(2);
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        final CityInfo updated_city_info_wt0 = updateCityInfoWithExtra(remoteValueCache, cityInfoWt0, DstWatchStateValues.WATCH_NO_WT, cityInfoWt0.getCityNo());
                        final CityInfo updated_city_info_wt1 = updateCityInfoWithExtra(remoteValueCache, cityInfoWt1, 2, cityInfoWt1.getCityNo());

                        createHomeTimeLocationValue(
                                aService,
                                aConnectWatchClient,
                                0,
                                cityInfoHt,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy,
                                deviceType,
                                new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                    @Override
                                    public void onCreate(byte[] aHTLocationAndRadioInformationValue) {
                                        byte[] wt_location_and_radio_information_value = createWorldTimeLocationAndRadioInformationValue(
                                                        DstWatchStateValues.WATCH_NO_WT,
                                                        updated_city_info_wt0,
                                                        getLocationAndRadioInformationLatitude(wt1_radio_information_value),
                                                        getLocationAndRadioInformationLongitude(wt1_radio_information_value),
                                                        deviceType);
                                        byte[] wtb_location_and_radio_information_value = createWorldTimeLocationAndRadioInformationValue(
                                                        2,
                                                        updated_city_info_wt1,
                                                        getLocationAndRadioInformationLatitude(wt2_radio_information_value),
                                                        getLocationAndRadioInformationLongitude(wt2_radio_information_value),
                                                        deviceType);
                                        aValues.addLocationAndRadioInformationValue(aHTLocationAndRadioInformationValue);
                                        aValues.addLocationAndRadioInformationValue(wt_location_and_radio_information_value);
                                        aValues.addLocationAndRadioInformationValue(wtb_location_and_radio_information_value);
                                        aValues.dump();
                                        aFinishCallback.run();
                                    }
                                } );

                        // Returning here keeps aFinishCallback from running twice. On this path it
                        // runs only inside onCreate, after the home value has been built.
                        return;
                    }
                }
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City aValues, List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                aValues.dump();

                // Needs three cities and six name values, a name and a three-letter code per
                // watch. Otherwise names stay as read. No finish callback is run here.
                if( 3 <= mCityList.size() && 6 <= aCityNameValueList.size() ) {
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo updated_city_info_wt0 = updateCityInfo(remoteValueCache, mCityList.get(1), DstWatchStateValues.WATCH_NO_WT);
                    final CityInfo updated_city_info_wt1 = updateCityInfo(remoteValueCache, mCityList.get(2), 2);

                    aValues.clearCityNameValue();
                    // When the home city was replaced, its name is built from scratch instead of
                    // over the read bytes.
                    aValues.addCityNameValue(createCityNameWithBytes(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeValue(6, mCityList.get(0), aCityNameValueList.get(1), deviceType));
                    aValues.addCityNameValue(createCityNameWithBytes(1, updated_city_info_wt0, aCityNameValueList.get(2), aValues.isDstStateDstOn(1), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeValue(7, updated_city_info_wt0, aCityNameValueList.get(3), deviceType));
                    aValues.addCityNameValue(createCityNameWithBytes(2, updated_city_info_wt1, aCityNameValueList.get(4), aValues.isDstStateDstOn(2), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeValue(8, updated_city_info_wt1, aCityNameValueList.get(5), deviceType));
                    aValues.dump();
                }
            }

            // Rewrites a two-watch state entry in place. Watch numbers go to bytes 0 and 1 and
            // city numbers start at offset 4. Offsets 8 to 12 become 0xFFFF, and mIsReplaceHTCity
            // is set when the home city differs.
            private void updateDstWatchStateValue(byte[] aDstWatchStateEntryValue, int aWatchNo0, int aWatchNo1, CityInfo aCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                final int wfs_city_no0 = getDstWatchStateCityNo(aDstWatchStateEntryValue, 4);
                final int wfs_city_no1 = getDstWatchStateCityNo(aDstWatchStateEntryValue, 6);

                final int android_city_no0 = CityInfo.getAndroidCityNoFromIOS(wfs_city_no0);
                final int android_city_no1 = CityInfo.getAndroidCityNoFromIOS(wfs_city_no1);

                setDstWatchStateWatchNo(aDstWatchStateEntryValue, 0, aWatchNo0);
                setDstWatchStateWatchNo(aDstWatchStateEntryValue, 1, aWatchNo1);
                if (aCityInfo != null && android_city_no0 != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    setDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                setDstWatchStateCityNo(aDstWatchStateEntryValue, 4, (aCityInfo != null ? aCityInfo.getCityNo() : android_city_no0));   // WFS の city_no は IOS の値だからなー
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 6, android_city_no1);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 8, 0xFFFF);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 10, 0xFFFF);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 12, 0xFFFF);

                if (aCityInfo != null && aCityInfo.getCityNo() == 65533) {
                    if (isDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, settings.mUseAutoRep)) {
                        final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
                        boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                        setDstWatchStateDstStateDstOn(aDstWatchStateEntryValue, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? aCityInfo.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis()) : aCityInfo.isSummerTime(tc_info.currentTimeMillis(), null));
                    }
                }
                updateDstState(aDstWatchStateEntryValue, settings.mUseAutoRep);
            }

            // Single-watch variant: only offset 4 keeps a city number, and offsets 6 to 12 become
            // 0xFFFF.
            private void updateDstWatchStateValue(byte[] aDstWatchStateEntryValue, int aWatchNo, CityInfo aCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                final int android_city_no = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aDstWatchStateEntryValue, 4));

                setDstWatchStateWatchNo(aDstWatchStateEntryValue, 0, aWatchNo);
                if (aCityInfo != null && android_city_no != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    setDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                setDstWatchStateCityNo(aDstWatchStateEntryValue, 4, (aCityInfo != null ? aCityInfo.getCityNo() : android_city_no));
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 6, 0xFFFF);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 8, 0xFFFF);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 10, 0xFFFF);
                setDstWatchStateCityNo(aDstWatchStateEntryValue, 12, 0xFFFF);

                if (aCityInfo != null && aCityInfo.getCityNo() == 65533) {
                    if (isDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, settings.mUseAutoRep)) {
                        final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
                        boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                        setDstWatchStateDstStateDstOn(aDstWatchStateEntryValue, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? aCityInfo.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis()) : aCityInfo.isSummerTime(tc_info.currentTimeMillis(), null));
                    }
                }
                updateDstState(aDstWatchStateEntryValue, settings.mUseAutoRep);
            }

        });
    }

    /**
     * Builds the DST watch state values for a watch with a home time city and two world time cities.
     * Returns null if the read values are invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2CityMultiple(GattClientService aService,
                                                                              ConnectWatchClient aConnectWatchClient,
                                                                              DstWatchStateValuesReaderOnWT2City aReader)
    {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple deviceType:" + deviceType);
        // Watch state list index 0 holds HT and WT, and index 1 holds WT2. Setting list indices 0,
        // 1 and 2 are HT, WT and WT2. A shorter list throws before any validation.
        byte[] dstWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValues(aReader).get(0);
        byte[] dstWatchStateValueWt2 = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValues(aReader).get(1);
        byte[] dstSettingValueHt = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(0);
        byte[] dstSettingValueWt = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(1);
        byte[] dstSettingValueWt2 = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(2);
        // The city numbers at offsets 4 and 6 need at least 8 bytes in both state values. Setting
        // values are only checked for null. Any failure falls through to the null return.
        if (deviceType != null && dstWatchStateValue != null && dstWatchStateValue.length >= 8
                && dstWatchStateValueWt2 != null && dstWatchStateValueWt2.length >= 8 && dstSettingValueHt != null
                && dstSettingValueWt != null && dstSettingValueWt2 != null)
        {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            int htIosCityNo = getDstWatchStateCityNo(dstWatchStateValue, 4);
            int wtIosCityNo = getDstWatchStateCityNo(dstWatchStateValue, 6);
            // The watch stores iOS city numbers, so they are converted before being compared with
            // CityInfo numbers.
            int htCityNo = CityInfo.getAndroidCityNoFromIOS(htIosCityNo);
            int wtCityNo = CityInfo.getAndroidCityNoFromIOS(wtIosCityNo);
            // The HT city comes from the app side, not from the watch; the value read from the
            // watch is only used to detect a change.
            CityInfo htCityInfo = getHTCityInfo(aService, deviceType);
            CityInfo wtCityInfo = getCityInfo(wtCityNo);
            setDstWatchStateWatchNo(dstWatchStateValue, 0, 0);
            setDstWatchStateWatchNo(dstWatchStateValue, 1, 1);
            // If the app's home city differs from the watch's, the DST state at offset 2 is reset
            // to auto for the new city.
            if (htCityNo != htCityInfo.getCityNo())
            {
                setDstWatchStateDstStateAuto(dstWatchStateValue, 2, htCityInfo.getCityNo(), settings.mUseAutoRep, true);
            }
            setDstWatchStateCityNo(dstWatchStateValue, 4, htCityInfo.getCityNo());
            setDstWatchStateCityNo(dstWatchStateValue, 6, wtCityNo);
            // Slots 8, 10 and 12 are always written with 65535, whatever was read.
            setDstWatchStateCityNo(dstWatchStateValue, 8, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 10, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 12, 65535);
            // Summer time is recomputed from the current time only for city number 65533 whose DST
            // state is auto. Other cities keep the state already in the value.
            if (htCityInfo.getCityNo() == 65533 && isDstWatchStateDstStateAuto(dstWatchStateValue, 2, settings.mUseAutoRep))
            {
                TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                boolean isSummerTime;
                // The OS time zone is used unless the test location preference overrides it.
                if (timeCorrectInfo.isCityInfoByOsTimezone() && !useTestLocationForHTCity)
                {
                    isSummerTime = htCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis());
                }
                else
                {
                    isSummerTime = htCityInfo.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(dstWatchStateValue, 2, isSummerTime);
            }
            updateDstStateIfAutoOn5429(dstWatchStateValue, settings.mUseAutoRep);
            // This must run after every update to offset 2, because it takes the final DST-on flag
            // from there.
            setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), htCityInfo.getTimeZone(null),
                    htCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(dstWatchStateValue, 2));
            int wt2CityNo = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(dstWatchStateValueWt2, 4));
            CityInfo wt2CityInfo = getCityInfo(wt2CityNo);
            setDstWatchStateWatchNo(dstWatchStateValueWt2, 0, 2);
            // WT2 gets the same auto reset as HT when the app's city differs from the one the
            // watch reported.
            if (wt2CityNo != wt2CityInfo.getCityNo())
            {
                setDstWatchStateDstStateAuto(dstWatchStateValueWt2, 2, wt2CityInfo.getCityNo(), settings.mUseAutoRep, true);
            }
            setDstWatchStateCityNo(dstWatchStateValueWt2, 4, wt2CityNo);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 6, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 8, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 10, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 12, 65535);
            return new DstWatchStateValuesOnWt2CityMultiple(aReader, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>()
            {
                @Override
                public void onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple aValues,
                                                  List<byte[]> aRadioInformationValueList,
                                                  Runnable aFinishCallback)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    aValues.dump();
                    // When location data is disabled, the finish callback runs at once. Otherwise
                    // it runs only from the asynchronous onCreate below.
                    if (settings.mSetLocationAndRadioInformation)
                    {
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWtCityInfo = updateCityInfoWithExtra(remoteValueCache, wtCityInfo, 1, wtCityInfo.getCityNo());
                        CityInfo updatedWt2CityInfo = updateCityInfoWithExtra(remoteValueCache, wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        DstWatchStateValuesCreator.createLocationAndRadioInformationHomeTimeValue(aService,
                                aConnectWatchClient, 0, htCityInfo,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                                new IOnCreateLocationAndRadioInformationHomeTimeValue()
                        {
                            @Override
                            public void onCreate(byte[] aLocationAndRadioInformationValue_HT)
                            {
                                Log.d(Log.Tag.BLUETOOTH,
                                        "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>onCreate");
                                // Use the values already read when present, otherwise create them.
                                byte[] wtValue = aRadioInformationValueList.size() < 2
                                        ? createLocationAndRadioInformationWorldTimeValue(1, updatedWtCityInfo, deviceType)
                                        : aRadioInformationValueList.get(1);
                                byte[] wt2Value = aRadioInformationValueList.size() < 3
                                        ? createLocationAndRadioInformationWorldTimeValue(2, updatedWt2CityInfo, deviceType)
                                        : aRadioInformationValueList.get(2);
                                // The list is cleared first so that index order stays HT, WT, WT2
                                // with no leftover entries.
                                aValues.clearLocationAndRadioInformationValue();
                                aValues.addLocationAndRadioInformationValue(aLocationAndRadioInformationValue_HT);
                                aValues.addLocationAndRadioInformationValue(wtValue);
                                aValues.addLocationAndRadioInformationValue(wt2Value);
                                aValues.dump();
                                aFinishCallback.run();
                            }
                        });
                        // Returning here keeps the finish callback from running twice.
                        return;
                    }
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWt2CityMultiple aValues,
                                           List<byte[]> aCityNameValueList)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    aValues.dump();
                    if (settings.mReadAndWriteCityName)
                    {
                        // The list is rebuilt below as name/extra pairs per city, so indices 2 and
                        // 4 are the WT and WT2 names.
                        byte[] wtCityNameValue = aCityNameValueList.get(2);
                        byte[] wt2CityNameValue = aCityNameValueList.get(4);
                        aValues.clearCityNameValue();
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(0, htCityInfo, null,
                                        aValues.isDstStateHTDstOn(), deviceType));
                        aValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, htCityInfo));
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWtCityInfo = updateCityInfoWithExtra(remoteValueCache, wtCityInfo, 1, wtCityInfo.getCityNo());
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(1, updatedWtCityInfo, wtCityNameValue,
                                        aValues.isDstStateWTDstOn(), deviceType));
                        aValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                        RemoteValueCache remoteValueCache1 = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWt2CityInfo = updateCityInfoWithExtra(remoteValueCache1, wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(2, updatedWt2CityInfo, wt2CityNameValue,
                                        aValues.isDstStateWT2DstOn(), deviceType));
                        aValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, updatedWt2CityInfo));
                        aValues.dump();
                    }
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple aValues,
                                              List<byte[]> aDstSettingValueList,
                                              Runnable aFinishCallback)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    aValues.dump();
                    // HT's setting is always created fresh. WT and WT2 update the values read at
                    // indices 1 and 2, and a shorter list throws.
                    byte[] wtDstSettingValue = aDstSettingValueList.get(1);
                    byte[] wt2DstSettingValue = aDstSettingValueList.get(2);
                    aValues.clearDstSettingValue();
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(0, htCityInfo));
                    aValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, wtDstSettingValue));
                    aValues.addDstSettingValue(createDstSettingValue(2, wt2CityInfo, wt2DstSettingValue));
                    aValues.dump();
                    aFinishCallback.run();
                }
            });
        }
        // Reached only when the validation above fails.
        Log.w(tag, "  invalid value.");
        return null;
    }

	/**
	 * Read value of 'Dst Watch State' on WT-5City
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value read value
	 * @return DstWatchStateValuesOnWT5City
	 */
	public static DstWatchStateValues getDstWatchStateValuesOnWT5City(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnWT5City value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
		// Offsets 4, 6, 8, 10 and 12 each take a two-byte city number below. The last slot ends at
		// byte 13, so fewer than 14 bytes cannot hold them.
		if ((value == null) || (value.length < 14)) {
			Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		return new DstWatchStateValuesOnWT5City(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {

			private final List<CityInfo> mCityList = new ArrayList<>();
			private final List<byte[]> mRadioInformationValueList = new ArrayList<>();
			private boolean mIsReplaceHTCity = false;

			@Override
			public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> values, List<byte[]> rawRadioInformationValues) {
				// Everything is cleared first so that a repeated read replaces the earlier state
				// instead of adding to it.
				aValues.clearDstWatchStateValue();
				mCityList.clear();
				mIsReplaceHTCity = false;
				{
					byte[] dstWatchStateValue01 = values.get(0);
					// Only the first value gets the phone's HT city. The other two pass null and
					// keep the city the watch reported at offset 4.
					CityInfo htCityInfo = getHTCityInfo(aService, deviceType);
					updateDstWatchStateValue(dstWatchStateValue01, 0, 1, htCityInfo);
					// This must run after updateDstWatchStateValue. Byte 2 may have been rewritten
					// there, and this call reads its DST-on flag.
					setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
							htCityInfo.getTimeZone(null), htCityInfo.getDstDiff(null),
							isDstWatchStateDstStateDstOn(dstWatchStateValue01, 2));
					aValues.addDstWatchStateValue(dstWatchStateValue01);
					// mCityList index is the watch number: 0 is HT, 1 to 5 are WT1 to WT5.
					// onReadCityName and onReadDstSettings rely on this order.
					mCityList.add(htCityInfo);
					mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue01, 6)));
				}
				{
					byte[] dstWatchStateValue23 = values.get(1);
					updateDstWatchStateValue(dstWatchStateValue23, 2, 3, null);
					aValues.addDstWatchStateValue(dstWatchStateValue23);
					mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue23, 4)));
					mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue23, 6)));
				}
				{
					byte[] dstWatchStateValue45 = values.get(2);
					updateDstWatchStateValue(dstWatchStateValue45, 4, 5, null);
					aValues.addDstWatchStateValue(dstWatchStateValue45);
					mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue45, 4)));
					mCityList.add(getCityInfo(getDstWatchStateCityNo(dstWatchStateValue45, 6)));
				}

				aValues.dump();

				// The radio values are kept for onReadDstSettings. It reads entries 1 to 5, and
				// the HT entry is built again there.
				mRadioInformationValueList.clear();
				mRadioInformationValueList.addAll(rawRadioInformationValues);
			}

			// Rewrites one watch-state value in place for the watch pair aWatchNo1 and aWatchNo2.
			// With a non-null currentHTCityInfo, the phone's HT city replaces the one at offset 4.
			private void updateDstWatchStateValue(byte[] aValue, int aWatchNo1, int aWatchNo2, CityInfo currentHTCityInfo) {
				int cityNo4FromIOSValue = getDstWatchStateCityNo(aValue, 4);
				int cityNo6FromIOSValue = getDstWatchStateCityNo(aValue, 6);

				// City numbers read from the watch are passed through getAndroidCityNoFromIOS
				// before they are written back.
				int cityNo4FromAndroid = CityInfo.getAndroidCityNoFromIOS(cityNo4FromIOSValue);
				int cityNo6FromAndroid = CityInfo.getAndroidCityNoFromIOS(cityNo6FromIOSValue);
				setDstWatchStateWatchNo(aValue, 0, aWatchNo1);
				setDstWatchStateWatchNo(aValue, 1, aWatchNo2);
				// If the watch's HT city differs from the phone's, byte 2 is rewritten as auto for
				// the phone's city. mIsReplaceHTCity is also set, which later drops the watch's HT
				// city-name bytes.
				if (currentHTCityInfo != null && cityNo4FromAndroid != currentHTCityInfo.getCityNo()) {
					mIsReplaceHTCity = true;
					setDstWatchStateDstStateAuto(aValue, 2, currentHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
				}
				setDstWatchStateCityNo(aValue, 4, currentHTCityInfo != null ? currentHTCityInfo.getCityNo() : cityNo4FromAndroid);
				setDstWatchStateCityNo(aValue, 6, cityNo6FromAndroid);
				// Only offsets 4 and 6 carry cities in this layout. The remaining slots are filled
				// with 65535.
				setDstWatchStateCityNo(aValue, 8, 65535);
				setDstWatchStateCityNo(aValue, 10, 65535);
				setDstWatchStateCityNo(aValue, 12, 65535);
				// For HT city number 0xfffd with auto DST, the DST-on flag is recomputed from the
				// current time rather than kept from the watch.
				if (currentHTCityInfo != null && currentHTCityInfo.getCityNo() == 0xfffd) {
					boolean isDstStateAuto = isDstWatchStateDstStateAuto(aValue, 2, settings.mUseAutoRep);
					if (isDstStateAuto) {
						boolean isDstStateDstOn;
						TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
						boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						// Android time zone rules are used only when the city info comes from the
						// OS time zone and no test location is set. Otherwise the city's own
						// summer time rules decide.
						if (tci.isCityInfoByOsTimezone() && !isUseTestLocation) {
							isDstStateDstOn = currentHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
						} else {
							isDstStateDstOn = currentHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
						}
						setDstWatchStateDstStateDstOn(aValue, 2, isDstStateDstOn);
					}
				}

				// This is kept last so it works on the fully rewritten bytes.
				updateDstState(aValue, settings.mUseAutoRep);
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> values) {
				aValues.clearCityNameValue();
				// mCityList is filled only by onReadDstWatchStateAndRadioInformation. With fewer
				// than six cities or values, no names are added, but the state is still dumped.
				if ((6 <= mCityList.size()) && (6 <= values.size())) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					CityInfo detailCityInfoWT1 = updateCityInfo(remoteValueCache, mCityList.get(1), 1);
					CityInfo detailCityInfoWT2 = updateCityInfo(remoteValueCache, mCityList.get(2), 2);
					CityInfo detailCityInfoWT3 = updateCityInfo(remoteValueCache, mCityList.get(3), 3);
					CityInfo detailCityInfoWT4 = updateCityInfo(remoteValueCache, mCityList.get(4), 4);
					CityInfo detailCityInfoWT5 = updateCityInfo(remoteValueCache, mCityList.get(5), 5);

					// When the HT city was replaced, null is passed instead of the watch's bytes.
					// The name is then built from the phone's city info alone.
					aValues.addCityNameValue(createCityNameWithBytes(0, mCityList.get(0), mIsReplaceHTCity ? null : values.get(0),
							aValues.isDstStateHTDstOn(), deviceType));
					aValues.addCityNameValue(createCityNameWithBytes(1, detailCityInfoWT1, values.get(1), aValues.isDstStateDstOn(1), deviceType));
					aValues.addCityNameValue(createCityNameWithBytes(2, detailCityInfoWT2, values.get(2), aValues.isDstStateDstOn(2), deviceType));
					aValues.addCityNameValue(createCityNameWithBytes(3, detailCityInfoWT3, values.get(3), aValues.isDstStateDstOn(3), deviceType));
					aValues.addCityNameValue(createCityNameWithBytes(4, detailCityInfoWT4, values.get(4), aValues.isDstStateDstOn(4), deviceType));
					aValues.addCityNameValue(createCityNameWithBytes(5, detailCityInfoWT5, values.get(5), aValues.isDstStateDstOn(5), deviceType));
				}
				aValues.dump();
			}

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> values, Runnable aFinishCallback) {
				// aFinishCallback is run exactly once on every path below. Callers wait for it.
				aValues.clearDstSettingValue();
				if ((6 <= mCityList.size()) && (6 <= values.size())) {
					CityInfo cityInfoHT = mCityList.get(0);
					CityInfo cityInfoWT1 = mCityList.get(1);
					CityInfo cityInfoWT2 = mCityList.get(2);
					CityInfo cityInfoWT3 = mCityList.get(3);
					CityInfo cityInfoWT4 = mCityList.get(4);
					CityInfo cityInfoWT5 = mCityList.get(5);

					// The HT setting is built from the city info only, and values.get(0) is not
					// used.
					aValues.addDstSettingValue(createDstSetting(0, cityInfoHT));
					aValues.addDstSettingValue(createDstSettingWithBytes(1, cityInfoWT1, values.get(1)));
					aValues.addDstSettingValue(createDstSettingWithBytes(2, cityInfoWT2, values.get(2)));
					aValues.addDstSettingValue(createDstSettingWithBytes(3, cityInfoWT3, values.get(3)));
					aValues.addDstSettingValue(createDstSettingWithBytes(4, cityInfoWT4, values.get(4)));
					aValues.addDstSettingValue(createDstSettingWithBytes(5, cityInfoWT5, values.get(5)));

					// Location values are built only when enabled and all six radio entries were
					// read. Otherwise the callback runs at once.
					if (settings.mSetLocationAndRadioInformation && (6 <= mRadioInformationValueList.size())) {
						aValues.clearLocationAndRadioInformationValue();
						final byte[] radioInformationOnWT1 = mRadioInformationValueList.get(1);
						final byte[] radioInformationOnWT2 = mRadioInformationValueList.get(2);
						final byte[] radioInformationOnWT3 = mRadioInformationValueList.get(3);
						final byte[] radioInformationOnWT4 = mRadioInformationValueList.get(4);
						final byte[] radioInformationOnWT5 = mRadioInformationValueList.get(5);
						RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
						final CityInfo updatedCityInfoWT1 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT1, 1, cityInfoWT1.getCityNo());
						final CityInfo updatedCityInfoWT2 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT2, 2, cityInfoWT2.getCityNo());
						final CityInfo updatedCityInfoWT3 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT3, 3, cityInfoWT3.getCityNo());
						final CityInfo updatedCityInfoWT4 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT4, 4, cityInfoWT4.getCityNo());
						final CityInfo updatedCityInfoWT5 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT5, 5, cityInfoWT5.getCityNo());
						// Completion is deferred to onCreate. aFinishCallback runs only after the
						// HT value has been handed back.
						createHomeTimeLocationValue(aService, aConnectWatchClient, 0, cityInfoHT,
								settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
							@Override
							public void onCreate(byte[] htValue) {
								// Each WT keeps the latitude and longitude read from the watch.
								// Only the city info is refreshed from the cache.
								byte[] value1 = createWorldTimeLocationAndRadioInformationValue(
										1, updatedCityInfoWT1, getLocationAndRadioInformationLatitude(radioInformationOnWT1),
										getLocationAndRadioInformationLongitude(radioInformationOnWT1), deviceType);
								byte[] value2 = createWorldTimeLocationAndRadioInformationValue(
										2, updatedCityInfoWT2, getLocationAndRadioInformationLatitude(radioInformationOnWT2),
										getLocationAndRadioInformationLongitude(radioInformationOnWT2), deviceType);
								byte[] value3 = createWorldTimeLocationAndRadioInformationValue(
										3, updatedCityInfoWT3, getLocationAndRadioInformationLatitude(radioInformationOnWT3),
										getLocationAndRadioInformationLongitude(radioInformationOnWT3), deviceType);
								byte[] value4 = createWorldTimeLocationAndRadioInformationValue(
										4, updatedCityInfoWT4, getLocationAndRadioInformationLatitude(radioInformationOnWT4),
										getLocationAndRadioInformationLongitude(radioInformationOnWT4), deviceType);
								byte[] value5 = createWorldTimeLocationAndRadioInformationValue(
										5, updatedCityInfoWT5, getLocationAndRadioInformationLatitude(radioInformationOnWT5),
										getLocationAndRadioInformationLongitude(radioInformationOnWT5), deviceType);
								// The order is HT first, then WT1 to WT5, so list position equals
								// watch number.
								aValues.addLocationAndRadioInformationValue(htValue);
								aValues.addLocationAndRadioInformationValue(value1);
								aValues.addLocationAndRadioInformationValue(value2);
								aValues.addLocationAndRadioInformationValue(value3);
								aValues.addLocationAndRadioInformationValue(value4);
								aValues.addLocationAndRadioInformationValue(value5);
								aValues.dump();

								aFinishCallback.run();
							}
						});
					} else {
						aValues.dump();

						aFinishCallback.run();
					}
				} else {
					aValues.dump();

					aFinishCallback.run();
				}
			}

		});
	}

	/**
	 * Read 'Dst Watch State' value of 'private service' on multiple 'Dst Watch State'.
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param aDstWatchStateValuesReader 'DstWatchStateValuesReader' instance
	 */
	public static DstWatchStateValues getDstWatchStateValuesReadWTOnMultiple(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			final DstWatchStateValuesReader aDstWatchStateValuesReader) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		byte[] dstWatchStateValue4 = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWTOnMultiple value:" + CasioLibUtil.toHexString(dstWatchStateValue4) + ", deviceType:" + deviceType);
		// For multiple watch states, this single value is the only one checked before
		// construction.
		if ((dstWatchStateValue4 == null) || (dstWatchStateValue4.length < 8)) {
			Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);

		// The listener overrides nothing, so the base listener's defaults handle every read.
		return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>(){
		});
	}

	/**
	 * Read 'Dst Watch State' value of 'private service',
	 * swapping HomeTime and WorldTime.
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value the value of 'Dst Watch State' 
	 * @return DstWatchStateValues 
	 */
	public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWT value:"+ CasioLibUtil.toHexString(value) + ", deviceType=" + deviceType);

		// Bytes 2 and 3 and the city numbers at offsets 4 and 6 are read here. Anything shorter
		// than 8 bytes lacks them.
		if (value == null || value.length < 8) {
			Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}
		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		// create dummy value that extends size to 14 bytes.
		byte[] valueExt = Arrays.copyOf(value, 14);

		int cityNoHT = getDstWatchStateCityNo(value, 6);
		int cityNoWT = getDstWatchStateCityNo(value, 4);
		setDstWatchStateWatchNo(valueExt, 0, 0);
		setDstWatchStateWatchNo(valueExt, 1, 1);
		// Bytes 2 and 3 are exchanged to match the city swap. The HT city is taken from offset 6
		// and the WT city from offset 4, and they are written back the other way round.
		valueExt[2] = value[3];
		valueExt[3] = value[2];

		setDstWatchStateCityNo(valueExt, 4, cityNoHT);
		setDstWatchStateCityNo(valueExt, 6, cityNoWT);
		setDstWatchStateCityNo(valueExt, 8, 65535);
		setDstWatchStateCityNo(valueExt, 10, 65535);
		setDstWatchStateCityNo(valueExt, 12, 65535);

		// These are looked up from the pre-swap numbers. The HT info goes with watch number 0 in
		// the listener below.
		final CityInfo htCityInfo = getCityInfo(cityNoHT);
		final CityInfo wtCityInfo = getCityInfo(cityNoWT);
		// This runs after the swap, so it sees the exchanged DST bytes.
		updateDstStateIfAutoOn5429(valueExt, settings.mUseAutoRep);

		return new DstWatchStateValuesOnSingleValue(valueExt, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue value, byte[] wtDstSettingsValue, byte[] htDstSettingsValue, List<byte[]> values, Runnable aFinishCallback) {
				value.clear();
				value.addDstSettingValue(createDstSettingWithBytes(0, htCityInfo, htDstSettingsValue));
				value.addDstSettingValue(createDstSettingWithBytes(1, wtCityInfo, wtDstSettingsValue));
				if (settings.mSetLocationAndRadioInformation) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					byte[] readLocationAndRadioInformationCacheWT1 = getLocationAndRadioInformationCache(remoteValueCache, 1);
					byte[] readLocationAndRadioInformationCacheHT = getLocationAndRadioInformationCache(remoteValueCache, 0);
					// The cached location values are also swapped. The former WT1 entry becomes
					// watch 0 and the former HT entry becomes watch 1. It is appended first, so
					// list order follows the new watch numbers.
					setWatchNo(readLocationAndRadioInformationCacheWT1, 0);
					setWatchNo(readLocationAndRadioInformationCacheHT, 1);
					value.addLocationAndRadioInformationValue(readLocationAndRadioInformationCacheWT1);
					value.addLocationAndRadioInformationValue(readLocationAndRadioInformationCacheHT);
				}
				value.dump();
				aFinishCallback.run();
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnSingleValue value, byte[] wtCityNameValue, byte[] htCityNameValue) {
				if (settings.mReadAndWriteCityName) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					CityInfo updatedHTCityInfo = updateCityInfo(remoteValueCache, htCityInfo, 0);
					CityInfo updatedWTCityInfo = updateCityInfo(remoteValueCache, wtCityInfo, 1);

					value.addCityNameValue(createCityNameWithBytes(0, updatedHTCityInfo, htCityNameValue, value.isDstStateHTDstOn(), deviceType));
					// The WT DST-on state comes from the swapped value, not from the HT flag.
					value.addCityNameValue(createCityNameWithBytes(1, updatedWTCityInfo, wtCityNameValue, value.isDstStateWTDstOn(), deviceType));
				}
				value.dump();
			}

			@Override
			public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue value, byte[] settingForSensor) {
				Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(settingForSensor));
				if (settings.mReadAndWriteSettingForSensor) {
					// The sensor setting is rewritten for the HT/WT swap only when it is enabled.
					// The result depends on whether the system locale is Japan.
					boolean isJapanCurrently = LocationUtils.isJapanOnSystemLocale();
					RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(settingForSensor, isJapanCurrently);
				}
				Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(settingForSensor));
			}

			@Override
			public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue value, byte[] settingForUserProfile) {
				Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(settingForUserProfile));
				Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(settingForUserProfile));
			}

			@Override
			public void onReadTideData(DstWatchStateValuesOnSingleValue value, byte[] tideData) {
				Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tideData));
				Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tideData));
			}
		});
	}

	/**
	 * Read 'Dst Watch State' value of 'private service'.
	 * only WT
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value the value of 'Dst Watch State' 
	 * @return DstWatchStateValues 
	 */
	public static DstWatchStateValues getDstWatchStateValuesReadWT(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWT value:"+ CasioLibUtil.toHexString(value));

		if (value == null || value.length < 8) {
			Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}
		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);
		// The value is used as read. Unlike the swap case, it is not extended to 14 bytes.
		return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {});
	}

    //---------------------------------------------------------------------------------------------
    // 現在のv5427指定のコードに対応
    //---------------------------------------------------------------------------------------------

    /**
     * @brief HTとWTを入れ替えたDST Watch State を生成する。
     * @param aSettingFileData 現在の値を元とする
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(final byte[] aSettingFileData) {

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + CasioLibUtil.toHexString(aSettingFileData));

        // At least 14 bytes are needed because the last city number is read at offset 12. Anything
        // past byte 14 is dropped by the copy below.
        if ((aSettingFileData == null)
                || (aSettingFileData.length < 14)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings();
        final byte[] OFF_FIELD = aSettingFileData;
        final int INT_WATCH_NO_1 = getDstWatchStateWatchNo(OFF_FIELD, 0);
        final int INT_WATCH_NO_2 = getDstWatchStateWatchNo(OFF_FIELD, 1);
        // Watch No.の組み合わせで入れ替えパターンを決める
        final int IDX_PATERN;
        // The first watch number at or below 40 gives patterns 1 to 3, and above 40 gives 4 to 6.
        // Within each group, the second number at or below 40, equal to 42, or anything else picks
        // the first, second or third pattern. For example, 5 and 42 give pattern 2, and 41 and 50
        // give pattern 6. So "pattern < 4" means the first number was at most 40, and patterns 1
        // and 4 mean the second was.
        if (INT_WATCH_NO_1 <= 40) {
            if (INT_WATCH_NO_2 <= 40) {
                IDX_PATERN = 1;
            } else if (INT_WATCH_NO_2 == 42) {
                IDX_PATERN = 2;
            } else {
                IDX_PATERN = 3;
            }
        } else {
            if (INT_WATCH_NO_2 <= 40) {
                IDX_PATERN = 4;
            } else {
                if (INT_WATCH_NO_2 == 42) {
                    IDX_PATERN = 5;
                } else {
                    IDX_PATERN = 6;
                }
            }
        }

        // Every swap below reads from OFF_FIELD and writes only to this copy, so each source byte
        // is still the original when it is read.
        final byte[] DST_WATCH_STATE = Arrays.copyOf(OFF_FIELD, 14);

        // Watch No.を入れ替え
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            // Slot 0 takes the old slot 1 number only when that number was at most 40. Otherwise
            // it gets 41.
            DST_WATCH_STATE[0] = OFF_FIELD[1];
        } else {
            setDstWatchStateWatchNo(DST_WATCH_STATE, 0, 41);
        }
        // Slot 1 takes the old slot 0 number only in patterns 1 to 3, where it was at most 40.
        // Otherwise it gets 43.
        if (IDX_PATERN < 4) {
            DST_WATCH_STATE[1] = OFF_FIELD[0];
        } else {
            setDstWatchStateWatchNo(DST_WATCH_STATE, 1, 43);
        }

        // 2, 3バイト目を入れ替え
        DST_WATCH_STATE[2] = OFF_FIELD[3];
        DST_WATCH_STATE[3] = OFF_FIELD[2];

        // 都市No.を入れ替え
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 4, getDstWatchStateCityNo(OFF_FIELD, 8));
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 4, 65535);
        }
        // The source for offset 6 follows the second watch number: at most 40 gives 65535, 42
        // takes old offset 10, and anything else takes old offset 12.
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, 65535);
        } else  if ((IDX_PATERN == 2) || (IDX_PATERN == 5)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, getDstWatchStateCityNo(OFF_FIELD, 10));
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, getDstWatchStateCityNo(OFF_FIELD, 12));
        }

        // Offset 10 is never rewritten and keeps its original city.
        if (IDX_PATERN < 4) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 8, getDstWatchStateCityNo(OFF_FIELD, 4));
            setDstWatchStateCityNo(DST_WATCH_STATE, 12, 65535);
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 8, 65535);
            setDstWatchStateCityNo(DST_WATCH_STATE, 12, getDstWatchStateCityNo(OFF_FIELD, 6));
        }

        // Looked up after the swap, so offsets 6, 10 and 12 give the cities for watch numbers 41,
        // 42 and 43.
        final CityInfo HOME_TIME_CITY_INFO = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 6));
        final CityInfo HOME_TIME_CITY_INFO1 = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 10));
        final CityInfo HOME_TIME_CITY_INFO2 = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 12));

        // Runs only after all city numbers are in their final place.
        updateDstStateIfAutoOn5427(DST_WATCH_STATE, SETTINGS.mUseAutoRep);

        final int pattern = IDX_PATERN;
        // Each read clears previous values and rebuilds DST setting and city name pairs for 41, 42
        // and 43 in that order. It completes them before aTask runs.
        return new DstWatchStateValuesOnSingleValue(DST_WATCH_STATE, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aDstWatchStateValues,
                                          final byte[] aSettingFieldValue,
                                          final byte[] aMenuValue, final List<byte[]> aDstSettingsValueList,
                                          final Runnable aTask) {

                aDstWatchStateValues.clear();
                // Only patterns 3 and 6 feed the menu value into the 41 setting.
                if (pattern == 3 || pattern == 6) {
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(41, HOME_TIME_CITY_INFO, aMenuValue));
                } else {
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(41, HOME_TIME_CITY_INFO));
                }
                aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(41, HOME_TIME_CITY_INFO, false, null));


                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(42, HOME_TIME_CITY_INFO1));
                aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(42, HOME_TIME_CITY_INFO1, false, null));

                // Patterns 4 to 6 also build the 43 setting from the setting field value.
                if (pattern < 4) {
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(43, HOME_TIME_CITY_INFO2));
                } else {
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(43, HOME_TIME_CITY_INFO2, aSettingFieldValue));
                }

                aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(43, HOME_TIME_CITY_INFO2, false, null));

                aDstWatchStateValues.dump();
                aTask.run();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // DST Watch State Factory API
    //----------------------------------------------------------------------------------------------

    /**
     * HTとWTを入れ替えたDstWatchStateを生成する。
     * 読み出し済みのDST Setting値もHT/WTを入れ替えて作り直す。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnMultiple(final GattClientService service,
                                                                                  final ConnectWatchClient aConnectWatchClient,
                                                                                  final DstWatchStateValuesReader aDstWatchStateValuesReader) {

        final CasioLibUtil.DeviceType DEVICE_TYPE = aConnectWatchClient.getDeviceType();

        // The swap below writes straight into this array.
        final byte[] aSettingFileData = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnMultiple value:" + CasioLibUtil.toHexString(aSettingFileData) + ", deviceType:" + DEVICE_TYPE);

        if ((aSettingFileData == null)
                || (aSettingFileData.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings(DEVICE_TYPE);
        // Both city numbers and the full copy are taken before any write, because offsets 2 to 6
        // are overwritten below. Without the copy, byte 3 would receive the already swapped byte
        // 2.
        final int II_HT_CITY_NO = getDstWatchStateCityNo(aSettingFileData, 6);
        final int II_WT_CITY_NO = getDstWatchStateCityNo(aSettingFileData, 4);

        // 受け取ったsettingFileDataのコピー
        final byte[] _DstWatchState = Arrays.copyOf(aSettingFileData, aSettingFileData.length);

        // Watch No.を設定
        setDstWatchStateWatchNo(aSettingFileData, 0, 0);
        setDstWatchStateWatchNo(aSettingFileData, 1, 1);

        // 2, 3バイト目を入れ替え
        aSettingFileData[2] = _DstWatchState[3];
        aSettingFileData[3] = _DstWatchState[2];

        // 都市No.を入れ替え
        setDstWatchStateCityNo(aSettingFileData, 4, II_HT_CITY_NO);
        setDstWatchStateCityNo(aSettingFileData, 6, II_WT_CITY_NO);
        // Offsets 8, 10 and 12 are cleared to 65535, so only the swapped HT/WT pair remains.
        setDstWatchStateCityNo(aSettingFileData, 8, 65535);
        setDstWatchStateCityNo(aSettingFileData, 10, 65535);
        setDstWatchStateCityNo(aSettingFileData, 12, 65535);

        final CityInfo HT_CITY_INFO = getCityInfo(II_HT_CITY_NO);
        final CityInfo WT_CITY_INFO = getCityInfo(II_WT_CITY_NO);

        // Runs only after the city numbers are final.
        updateDstStateIfAutoOn5429(aSettingFileData, SETTINGS.mUseAutoRep);

        // 読み出し済みのDST Setting値をHT/WT入れ替えて作り直す
        final byte[] HT_SETTING_CACHE = (byte[]) DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(1);
        final byte[] WT_SETTING_CACHE = (byte[]) DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(0);

        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).clear();
        // Rebuilt HT first, so list positions match watch numbers 0 and 1.
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(0, HT_CITY_INFO, HT_SETTING_CACHE));
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(1, WT_CITY_INFO, WT_SETTING_CACHE));

        return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

            @Override
            public void onWriteDstSettings(DstWatchStateValuesOnMultiple aDstWatchStateValues, List<byte[]> aDstSettingWorldWatchVal, Runnable aTask) {

                // The value at index 1 is relabelled as watch 0 (HT) and the value at index 0 as
                // watch 1 (WT). They are added HT first, so the order matches the watch numbers.
                if (SETTINGS.mSetLocationAndRadioInformation) {

                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    byte[] HT_LOCATION_AND_RADIO = getLocationAndRadioInformationCache(remoteValueCache, 1);
                    byte[] WT_LOCATION_AND_RADIO = getLocationAndRadioInformationCache(remoteValueCache, 0);

                    // WTのものをHTに、HTのものをWTにセット
                    DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(HT_LOCATION_AND_RADIO, 0);
                    DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(WT_LOCATION_AND_RADIO, 1);

                    aDstWatchStateValues.clearLocationAndRadioInformationValue();
                    aDstWatchStateValues.addLocationAndRadioInformationValue(HT_LOCATION_AND_RADIO);
                    aDstWatchStateValues.addLocationAndRadioInformationValue(WT_LOCATION_AND_RADIO);
                }

                // Called whether or not the location values were replaced. aTask continues only
                // afterwards.
                aDstWatchStateValues.dump();

                aTask.run();
            }

            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aSettingForSensor) {

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensor));

                // Rewrites aSettingForSensor in place, which is why it is logged before and after.
                // With the flag off the value passes unchanged.
                if (SETTINGS.mReadAndWriteSettingForSensor) {
                    // システムロケールが日本かどうか
                    final boolean IS_HT_CITY_JAPANESE = LocationUtils.isJapanOnSystemLocale();
                    // Read済みのSetting for Sensorを更新し直す
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(aSettingForSensor, IS_HT_CITY_JAPANESE);
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensor));
            }

            @Override
            public void onReadTideData(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aTIDEData) {

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aTIDEData));

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aTIDEData));
            }

            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aSettingForUserProfile) {

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfile));

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfile));
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnMultiple aDstWatchStateValues, final List<byte[]> aDstSettingCityValueList) {

                // Entry 1 of the city name list pairs with the new HT and entry 0 with the new WT,
                // so at least two entries are required. completeValues runs whether or not the
                // flag is set.
                if (SETTINGS.mReadAndWriteCityName) {     // 都市名更新のため

                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo HT_INCREMENT = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, HT_CITY_INFO, 0);
                    final CityInfo WT_INCREMENT = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, WT_CITY_INFO, 1);

                    // HT CityInfoから生成
                    aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(0, HT_INCREMENT, aDstSettingCityValueList.get(1), aDstWatchStateValues.isDstStateHTDstOn(), DEVICE_TYPE));
                    // WT CityInfoから生成
                    aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(1, WT_INCREMENT, aDstSettingCityValueList.get(0), aDstWatchStateValues.isDstStateWTDstOn(), DEVICE_TYPE));
                }

                //次に行く
                aDstWatchStateValues.dump();
            }
        });
    }

    //---------------------------------------------------------------------------------------------

    /**
     * QW3599向けに、HTとWTを入れ替えたDstWatchStateを生成する。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599(final GattClientService service,
                                                                                final ConnectWatchClient aConnectWatchClient,
                                                                                final byte[] aDstWatchStateValue) {

        final CasioLibUtil.DeviceType DEVICE_TYPE = aConnectWatchClient.getDeviceType();

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599 deviceType=" + DEVICE_TYPE
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));

        // The device type is required as well because the settings are chosen from it.
        if ((DEVICE_TYPE == null)
                || (aDstWatchStateValue == null)
                || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings(DEVICE_TYPE);

        // The listener keeps state between callbacks. The cities and radio values come from
        // onReadDstWatchStateAndRadioInformation. Until that call has run, the other callbacks
        // clear their values and add nothing.
        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {

            // 入れ替え後のHT/WTの都市
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599 aDstWatchStateValues, List<byte[]> aDstSettingsValueList, Runnable aTask) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings() aDstSettingsValueList.size="
                        + aDstSettingsValueList.size());

                aDstWatchStateValues.dump();
                aDstWatchStateValues.clearDstSettingValue();

                // Old entry 1 becomes HT (watch 0) and old entry 0 becomes WT (watch 1). This
                // needs two entries and both recorded cities.
                if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (2 <= aDstSettingsValueList.size())) {
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(0, mAfterHTCityInfo, aDstSettingsValueList.get(1)));
                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(1, mAfterWTCityInfo, aDstSettingsValueList.get(0)));

                    // Radio information is swapped the same way. The stored arrays get their watch
                    // numbers rewritten before they are added.
                    if (SETTINGS.mSetLocationAndRadioInformation && (2 <= mRadioInformationValueList.size())) {
                        aDstWatchStateValues.clearLocationAndRadioInformationValue();

                        // WTのものをHTに、HTのものをWTにセット
                        final byte[] HT_RADIO_INFORMATION = mRadioInformationValueList.get(1);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(HT_RADIO_INFORMATION, 0);
                        aDstWatchStateValues.addLocationAndRadioInformationValue(HT_RADIO_INFORMATION);

                        final byte[] WT_RADIO_INFORMATION = mRadioInformationValueList.get(0);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(WT_RADIO_INFORMATION, 1);
                        aDstWatchStateValues.addLocationAndRadioInformationValue(WT_RADIO_INFORMATION);
                    }
                }

                aDstWatchStateValues.dump();
                // Runs even when nothing was added.
                aTask.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599 aDstWatchStateValues, List<byte[]> aCityNameValueList) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName() aCityNameValueList.size="
                        + aCityNameValueList.size());

                aDstWatchStateValues.dump();
                aDstWatchStateValues.clearCityNameValue();

                // At least four city name entries are required, although their contents are not
                // reused. Four values are rebuilt in order: HT name, extra 6, WT name, extra 7.
                if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (4 <= aCityNameValueList.size())) {
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo HT_CITY_INFO = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, mAfterHTCityInfo, 0);
                    final CityInfo WT_CITY_INFO = DstWatchStateValuesCreator.updateCityInfoWithExtra(remoteValueCache, mAfterWTCityInfo, 1,
                            mAfterWTCityInfo.getCityNo());

                    aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(0, HT_CITY_INFO, null, aDstWatchStateValues.isDstStateHTDstOn(), DEVICE_TYPE));
                    aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, HT_CITY_INFO));
                    aDstWatchStateValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(1, WT_CITY_INFO, null, aDstWatchStateValues.isDstStateDstOn(1), DEVICE_TYPE));
                    aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, WT_CITY_INFO));

                    aDstWatchStateValues.dump();
                }

                aDstWatchStateValues.dump();
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599 aDstWatchStateValues,
                                                               List<byte[]> aDstWatchStateValueList,
                                                               List<byte[]> aRadioInformationValueList) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");

                aDstWatchStateValues.dump();
                // Only the first DST Watch State entry is processed. It is modified in place and
                // then re-added.
                aDstWatchStateValues.clearDstWatchStateValue();

                final byte[] DST_WATCH_STATE = aDstWatchStateValueList.get(0);
                replaceCityDataOnDstWatchState(DST_WATCH_STATE, DST_WATCH_STATE);
                updateDstWatchStateValue(DST_WATCH_STATE);
                aDstWatchStateValues.addDstWatchStateValue(DST_WATCH_STATE);

                // Replaces rather than appends, so a repeated read does not leave older radio
                // values ahead of the new ones.
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);

                aDstWatchStateValues.dump();
            }

            // 2つのDST Watch Stateの間で都市No.と2バイト目を入れ替え、入れ替え後の都市を保持する
            private void replaceCityDataOnDstWatchState(final byte[] aHTDstWatchState, final byte[] aWTDstWatchState) {
                // Both city numbers are read before either is written, so the swap does not copy
                // one city over the other.
                final int INT_WT_CITY_NO = getDstWatchStateCityNo(aWTDstWatchState, 4);
                final int INT_HT_CITY_NO = getDstWatchStateCityNo(aHTDstWatchState, 4);

                final byte HT_VALUE = aHTDstWatchState[2];
                aHTDstWatchState[2] = aWTDstWatchState[2];
                aWTDstWatchState[2] = HT_VALUE;

                setDstWatchStateCityNo(aHTDstWatchState, 4, INT_WT_CITY_NO);
                setDstWatchStateCityNo(aWTDstWatchState, 4, INT_HT_CITY_NO);

                // Recorded crosswise: the new HT city comes from the old WT number and the new WT
                // city from the old HT number.
                mAfterHTCityInfo = getCityInfo(INT_WT_CITY_NO);
                mAfterWTCityInfo = getCityInfo(INT_HT_CITY_NO);
            }

            // 都市No.をAndroid側の番号に変換し、Watch No.と未使用の都市No.を設定し直す
            private void updateDstWatchStateValue(final byte[] aDstWatchState) {
                // Read before offsets 4 and 6 are rewritten with the converted numbers.
                final int INT_CITY_NO_1 = getDstWatchStateCityNo(aDstWatchState, 4);
                final int INT_CITY_NO_2 = getDstWatchStateCityNo(aDstWatchState, 6);
                final int INT_ANDROID_CITY_NO_1 = CityInfo.getAndroidCityNoFromIOS(INT_CITY_NO_1);
                final int INT_ANDROID_CITY_NO_2 = CityInfo.getAndroidCityNoFromIOS(INT_CITY_NO_2);

                // Both watch numbers are set to 1. Offsets 8 to 12 are cleared to 65535.
                setDstWatchStateWatchNo(aDstWatchState, 0, 1);
                setDstWatchStateWatchNo(aDstWatchState, 1, 1);
                setDstWatchStateCityNo(aDstWatchState, 4, INT_ANDROID_CITY_NO_1);
                setDstWatchStateCityNo(aDstWatchState, 6, INT_ANDROID_CITY_NO_2);
                setDstWatchStateCityNo(aDstWatchState, 8, 65535);
                setDstWatchStateCityNo(aDstWatchState, 10, 65535);
                setDstWatchStateCityNo(aDstWatchState, 12, 65535);

                // Runs last, so it sees the converted city numbers.
                DstWatchStateValuesCreator.updateDstState(aDstWatchState, SETTINGS.mUseAutoRep);
            }
        });
    }

    /**
     * The state record from the reader is modified in place here, before any listener runs, and
     * the listeners below capture the city info derived from it.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 aDstWatchStateValuesReaderOnQW3599) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple deviceType:" + deviceType);

        // The reader's lists must already hold these entries. The checks below only cover null
        // elements and length. 8 bytes cover the two city numbers at offsets 4 and 6.
        byte[] dstWatchStateValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aDstWatchStateValuesReaderOnQW3599).get(0);
        byte[] htDstSettingValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReaderOnQW3599).get(0);
        byte[] wtDstSettingValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReaderOnQW3599).get(1);
        if((deviceType == null)
                || (null == dstWatchStateValue)
                || (8 > dstWatchStateValue.length)
                || (null == htDstSettingValue)
                || (null == wtDstSettingValue)){
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        //都市番号付け替え
        replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue, dstWatchStateValue, false);

        //HT,WTの順番を都市番号の順番に付け替え
        updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue, 0, 1);

        //CityInfo取得
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 4));
        final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 6));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));

        return new DstWatchStateValuesOnQW3599Multiple(aDstWatchStateValuesReaderOnQW3599, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {

            public void onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                sender.dump();

                if(settings.mSetLocationAndRadioInformation) {
                    byte[] htRadioInformationValue = aReadedValueList.get(0);
                    byte[] wtRadioInformationValue = aReadedValueList.get(1);
                    sender.clearLocationAndRadioInformationValue();

                    //都市情報付け替え
                    setLocationAndRadioInformationWatchNo(wtRadioInformationValue, 0);
                    setLocationAndRadioInformationWatchNo(htRadioInformationValue, 1);

                    //HT Setting 書き込み
                    sender.addLocationAndRadioInformationValue(wtRadioInformationValue);

                    //WT Setting 書き込み
                    sender.addLocationAndRadioInformationValue(htRadioInformationValue);

                    sender.dump();
                }

                // The callback runs even when no radio information is written.
                aCallbackOnWriteComplete.run();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                sender.dump();

                final byte[] htDstSettingValue = aReadedValueList.get(0);
                final byte[] wtDstSettingValue = aReadedValueList.get(1);
                sender.clearDstSettingValue();

                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));

                //DST設定書き込み
                final byte[] newHTDstSetingValue = createDstSettingValue(0, htCityInfo, wtDstSettingValue);
                sender.addDstSettingValue(newHTDstSetingValue);
                final byte[] newWTDstSettingValue = createDstSettingValue(1, wtCityInfo, htDstSettingValue);
                sender.addDstSettingValue(newWTDstSettingValue);

                sender.dump();
                aCallbackOnWriteComplete.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple sender, List<byte[]> aReadedValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                sender.dump();

                if(settings.mReadAndWriteCityName){
                    // Only entries 0 and 2 are used. Index 0 feeds the WT write and index 2 the HT
                    // write, crossing them as with the DST settings.
                    final byte[] wtCityNameValue = aReadedValueList.get(0);
                    final byte[] htCityNameValue = aReadedValueList.get(2);
                    sender.clearCityNameValue();

                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    // htCityInfo and wtCityInfo must be non-null here, since getCityNo is called
                    // on them directly.
                    final CityInfo cityHT = updateCityInfoWithExtra(remoteValueCache, htCityInfo, 0, htCityInfo.getCityNo());
                    final CityInfo cityWT = updateCityInfoWithExtra(remoteValueCache, wtCityInfo, 1, wtCityInfo.getCityNo());

                    //都市名書き込み　HT
                    final byte[] newHTCityNameValue = createCityNameValue(0, cityHT, htCityNameValue, sender.isDstStateHTDstOn(), deviceType);
                    sender.addCityNameValue(newHTCityNameValue);

                    //GMT書き込み　HT
                    final byte[] newHTGMTTimeDifValue = createThreeLetterCodeCityNameValue(6, cityHT);
                    sender.addCityNameValue(newHTGMTTimeDifValue);

                    //都市名書き込み　WT
                    final byte[] newWTCityNameValue = createCityNameValue(1, cityWT, wtCityNameValue, sender.isDstStateWTDstOn(), deviceType);
                    sender.addCityNameValue(newWTCityNameValue);

                    //GMT書き込み　WT
                    final byte[] newWTGMTTimeDifValue = createThreeLetterCodeCityNameValue(7, cityWT);
                    sender.addCityNameValue(newWTGMTTimeDifValue);

                    sender.dump();
                }

            }
        });
    }

    /**
     * aWTCityNum picks which world-time slot, 1 or 2, trades places with home time. Null is
     * returned when the device type is unknown or the record is shorter than 14 bytes, so callers
     * must handle null.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2City(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aDstWatchStateValue, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", aWTCityNum=" + aWTCityNum);
        if((deviceType == null)
                || (null == aDstWatchStateValue)
                || (14 > aDstWatchStateValue.length)){
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        final byte[] dstWatchStateValue = aDstWatchStateValue;

        return new DstWatchStateValuesOnWT2City(dstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;

            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT2City sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings() aDstSettingsValueList.size=" + aReadedValueList.size());
                sender.dump();
                sender.clearDstSettingValue();

                // With aReadedValueList = [s0, s1, s2] and aWTCityNum 2, the output is [new HT
                // from s2, s1, new WT2 from s0]. The swapped pair is rebuilt from each other's old
                // settings, and the remaining world-time slot is copied unchanged. If this check
                // fails, the setting list is left cleared and the callback still runs.
                if((mAfterHTCityInfo != null)
                        && (mAfterWTCityInfo != null)
                        && (3 <= aReadedValueList.size())) {

                    //DST設定
                    final byte[] newHTDstSetingValue = DstWatchStateValuesCreator.createDstSettingValue(0, mAfterHTCityInfo, aReadedValueList.get(aWTCityNum));
                    sender.addDstSettingValue(newHTDstSetingValue);

                    for(int i = 1; i <= 2 ; i++){
                        if(aWTCityNum == i){
                            final byte[] newWTDstSetingValue = DstWatchStateValuesCreator.createDstSettingValue(aWTCityNum, mAfterWTCityInfo, aReadedValueList.get(0));
                            sender.addDstSettingValue(newWTDstSetingValue);
                        } else {
                            sender.addDstSettingValue(aReadedValueList.get(i));
                        }
                    }

                    if(settings.mSetLocationAndRadioInformation) {
                        // With fewer than three radio records, the clear below is skipped and
                        // sender keeps what it already holds. Slot order matches the DST settings
                        // above, and each record is stamped with the watch number of the slot it
                        // now fills.
                        if(3 <= mRadioInformationValueList.size()){
                            //都市情報付け替え
                            sender.clearLocationAndRadioInformationValue();
                            final byte[] htRadioInformationValue = mRadioInformationValueList.get(aWTCityNum);
                            setLocationAndRadioInformationWatchNo(htRadioInformationValue, 0);
                            //HT Setting 書き込み
                            sender.addLocationAndRadioInformationValue(htRadioInformationValue);

                            for(int i = 1; i <= 2 ; i++){
                                if(aWTCityNum == i){
                                    final byte[] wtRadioInformationValue = mRadioInformationValueList.get(0);
                                    //都市情報付け替え
                                    setLocationAndRadioInformationWatchNo(wtRadioInformationValue, aWTCityNum);
                                    //WT Setting 書き込み
                                    sender.addLocationAndRadioInformationValue(wtRadioInformationValue);
                                } else {
                                    final byte[] wtRadioInformationValue = mRadioInformationValueList.get(i);
                                    //都市情報付け替え
                                    setLocationAndRadioInformationWatchNo(wtRadioInformationValue, i);
                                    //WT Setting 書き込み
                                    sender.addLocationAndRadioInformationValue(wtRadioInformationValue);
                                }
                            }
                        }
                    }

                }
                sender.dump();
                aCallbackOnWriteComplete.run();
            }

            // Both city numbers are read before anything is written, so getAndroidCityNoFromIOS
            // converts the values left by replaceCityDataOnDstWatchState. Offsets 8, 10 and 12 are
            // overwritten with 65535 whatever was read, so the record needs at least 14 bytes.
            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aHTWatchNo, int aWTWatchNo){
                //付け替え
                final int htCityNo = getDstWatchStateCityNo(aDstWatchStateValue, 4);
                final int wtCityNo = getDstWatchStateCityNo(aDstWatchStateValue, 6);
                final int htCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(htCityNo);
                final int wtCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                DstWatchStateValuesCreator.setDstWatchStateWatchNo(aDstWatchStateValue, 0, aHTWatchNo);
                DstWatchStateValuesCreator.setDstWatchStateWatchNo(aDstWatchStateValue, 1, aWTWatchNo);
                setDstWatchStateCityNo(aDstWatchStateValue, 4, htCityCodeReplace);
                setDstWatchStateCityNo(aDstWatchStateValue, 6, wtCityCodeReplace);
                setDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                //DST定義データ設定
                updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City sender, List<byte[]> aReadedValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() aCityNameValueList.size=" + aReadedValueList.size());
                sender.dump();
                sender.clearCityNameValue();

                // Only the size of aReadedValueList is checked. None of its entries is used, and
                // every name is built with a null base record. The world-time slot not involved in
                // the swap keeps the city sender currently holds, so findCityInfo must return an
                // entry for that number.
                if((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null)
                        && (6 <= aReadedValueList.size())){
                    CityInfo afterHtCityInfo = null;
                    CityInfo afterWT1CityInfo = null;
                    CityInfo afterWT2CityInfo = null;
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    afterHtCityInfo = updateCityInfo(remoteValueCache, mAfterHTCityInfo, 0);
                    if(aWTCityNum == 1){
                        afterWT1CityInfo = updateCityInfoWithExtra(remoteValueCache, mAfterWTCityInfo, 1, mAfterWTCityInfo.getCityNo());
                        final CityInfo initialWT2CityInfo = getCityInfo(sender.getCityNo(0x02));
                        afterWT2CityInfo = updateCityInfoWithExtra(remoteValueCache, initialWT2CityInfo, 0x02, initialWT2CityInfo.getCityNo());
                    } else {
                        final CityInfo initialWT1CityInfo = getCityInfo(sender.getCityNo(1));
                        afterWT1CityInfo = updateCityInfoWithExtra(remoteValueCache, initialWT1CityInfo, 1, initialWT1CityInfo.getCityNo());
                        afterWT2CityInfo = updateCityInfoWithExtra(remoteValueCache, mAfterWTCityInfo, 0x02, mAfterWTCityInfo.getCityNo());
                    }

                    //都市名書き込み　HT
                    final byte[] newHTCityNameValue = createCityNameValue(0, afterHtCityInfo, null, sender.isDstStateHTDstOn(), deviceType);
                    sender.addCityNameValue(newHTCityNameValue);

                    //GMT書き込み　HT
                    final byte[] newGMTTimeDifValue = createThreeLetterCodeCityNameValue(6, afterHtCityInfo);
                    sender.addCityNameValue(newGMTTimeDifValue);

                    //都市名書き込み　WT1
                    final byte[] newWT1CityNameValue = createCityNameValue(1, afterWT1CityInfo, null, sender.isDstStateDstOn(1), deviceType);
                    sender.addCityNameValue(newWT1CityNameValue);

                    //GMT書き込み　WT1
                    final byte[] newWT1GMTTimeDifValue = createThreeLetterCodeCityNameValue(7, afterWT1CityInfo);
                    sender.addCityNameValue(newWT1GMTTimeDifValue);

                    //都市名書き込み　WT2
                    final byte[] newWT2CityNameValue = createCityNameValue(0x02, afterWT2CityInfo, null, sender.isDstStateDstOn(0x02), deviceType);
                    sender.addCityNameValue(newWT2CityNameValue);

                    //GMT書き込み　WT2
                    final byte[] newWT2GMTTimeDifValue = createThreeLetterCodeCityNameValue(8, afterWT2CityInfo);
                    sender.addCityNameValue(newWT2GMTTimeDifValue);
                    sender.dump();
                }

                sender.dump();
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City sender, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                sender.dump();
                sender.clearDstWatchStateValue();

                final byte[] htDstWatchStateValue = aDstWatchStateValueList.get(0);
                final byte[] wtDstWatchStateValue = aDstWatchStateValueList.get(1);

                //都市番号付け替え
                if(aWTCityNum == 1) {
                    replaceCityDataOnDstWatchState(htDstWatchStateValue, htDstWatchStateValue, false);
                } else if(aWTCityNum == 2){
                    replaceCityDataOnDstWatchState(htDstWatchStateValue, wtDstWatchStateValue, true);
                }

                //HT,WTの順番を都市番号の順番に付け替え
                updateDstWatchStateValue(htDstWatchStateValue, 0, 1);
                sender.addDstWatchStateValue(htDstWatchStateValue);

                // The second record holds a single city. It gets watch number 2, and offsets 6 to
                // 12 are filled with 65535.
                updateDstWatchStateValue(wtDstWatchStateValue, 0x02);
                sender.addDstWatchStateValue(wtDstWatchStateValue);

                mRadioInformationValueList.clear();
                // Only the array references are kept. setWatchNoOnRadioInformation later edits
                // these arrays in place, so the caller's arrays change as well.
                mRadioInformationValueList.addAll(aRadioInformationValueList);

                sender.dump();
            }

            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aWTWatchNo){
                //付け替え
                final int wtCityNo = getDstWatchStateCityNo(aDstWatchStateValue, 4);
                final int wtCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                DstWatchStateValuesCreator.setDstWatchStateWatchNo(aDstWatchStateValue, 0, aWTWatchNo);
                setDstWatchStateCityNo(aDstWatchStateValue, 4, wtCityCodeReplace);
                setDstWatchStateCityNo(aDstWatchStateValue, 6, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                setDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                //DST定義データ設定
                updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
            }

            // Trades the home-time city with the chosen world-time city. When aIsReplace is false,
            // both arguments are the same two-city record, with HT at offset 4 and WT at offset 6.
            // When it is true, WT is the first city, at offset 4, of its own record. Both city
            // numbers are read before either write. With one shared buffer, writing offset 4 first
            // would lose the HT number that offset 6 needs. The lookups afterwards give the new
            // owners: HT 100 and WT 200 before the swap yield mAfterHTCityInfo for 200 and
            // mAfterWTCityInfo for 100.
            private void replaceCityDataOnDstWatchState(byte[] aBufferHtDstWatch, byte[] aBufferWTDstWatch, boolean aIsReplace){
                final int wtCityNumOrig = getDstWatchStateCityNo(aBufferWTDstWatch, aIsReplace?0x04:0x06);
                final int htCityNumOrig = getDstWatchStateCityNo(aBufferHtDstWatch, 0x04);
                // Byte 2 of the HT record moves together with the city number. It is exchanged
                // with byte 3 of the same record, or with byte 2 of the separate WT record.
                byte temp = aBufferHtDstWatch[2];
                aBufferHtDstWatch[2] = aBufferWTDstWatch[aIsReplace?2:3];
                aBufferWTDstWatch[aIsReplace?2:3] = temp;
                setDstWatchStateCityNo(aBufferHtDstWatch, 4, wtCityNumOrig);
                setDstWatchStateCityNo(aBufferWTDstWatch, aIsReplace?4:6, htCityNumOrig);

                mAfterHTCityInfo = getCityInfo(wtCityNumOrig);
                mAfterWTCityInfo = getCityInfo(htCityNumOrig);
            }

        });
    }

    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(final GattClientService aGattClientService,
                                                                                      final ConnectWatchClient aConnectWatchClient,
                                                                                      final DstWatchStateValuesReaderOnWT2City aDstWatchStateValues,
                                                                                      final int aWTCityNum) {
        final CasioLibUtil.DeviceType lDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple deviceType:"
                + lDeviceType + ", aWTCityNum=" + aWTCityNum);

        // The lists are indexed before the null checks, so mDstWatchStateValues needs at least two
        // entries and mDstSettingValues at least three, or get throws.
        byte[] lHTDstWatchStateValue = aDstWatchStateValues.mDstWatchStateValueList.get(0);
        byte[] lWTDstWatchStateValue = aDstWatchStateValues.mDstWatchStateValueList.get(1);
        byte[] lHTDstSettingValue = aDstWatchStateValues.mDstSettingValueList.get(0);
        byte[] lWTDstSettingValue = aDstWatchStateValues.mDstSettingValueList.get(1);
        byte[] lWT2DstSettingValue = aDstWatchStateValues.mDstSettingValueList.get(2);

        // Only 1 (WT) and 2 (WT2) are valid here. Watch state values need at least 8 bytes because
        // city numbers are read at offsets 4 and 6 below. Setting values are only checked for
        // null.
        if (lDeviceType == null
                || !(aWTCityNum == 1 || aWTCityNum == 2)
                || lHTDstWatchStateValue == null
                || lHTDstWatchStateValue.length < 8
                || lWTDstWatchStateValue == null
                || lWTDstWatchStateValue.length < 8
                || lHTDstSettingValue == null
                || lWTDstSettingValue == null
                || lWT2DstSettingValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The first state value holds HT and WT, and the second holds WT2 in its first half. So WT
        // swaps inside the HT value, and WT2 swaps across the two values with the flag set.
        if (aWTCityNum == 1) {
            // HT, WT
            replaceCityDataOnDstWatchStateOnWT2City(lHTDstWatchStateValue, lHTDstWatchStateValue, false);
        } else {
            // HT, WT2
            replaceCityDataOnDstWatchStateOnWT2City(lHTDstWatchStateValue, lWTDstWatchStateValue, true);
        }

        final DstWatchStateSettings lDstWatchStateSettings = new DstWatchStateSettings(lDeviceType);
        /* WatchNo update */
        updateDstWatchStateValueOnWT2City(lDstWatchStateSettings, lHTDstWatchStateValue, 0, 1);
        updateDstWatchStateValueOnWT2City(lDstWatchStateSettings, lWTDstWatchStateValue, 2);

        // These are read after the swap and the watch-number update, so they describe the city
        // each slot will hold. Every callback of the listener below reuses these three objects.
        CityInfo lHTCityInfo = getCityInfo(getDstWatchStateCityNo(lHTDstWatchStateValue, 4));
        CityInfo lWTCityInfo = getCityInfo(getDstWatchStateCityNo(lHTDstWatchStateValue, 6));
        CityInfo lWT2CityInfo = getCityInfo(getDstWatchStateCityNo(lWTDstWatchStateValue, 4));

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple htCityInfo=" + CasioLibUtil.toString(lHTCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wtCityInfo=" + CasioLibUtil.toString(lWTCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wt2CityInfo=" + CasioLibUtil.toString(lWT2CityInfo));

        return new DstWatchStateValuesOnWt2CityMultiple(aDstWatchStateValues, lDstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aInstance, final List<byte[]> aDstWatchStateValues, Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                aInstance.dump();

                // The entries are re-added in a new order, after a reset so that a repeated
                // callback does not append to the old list. With WT, the old WT entry becomes
                // watch 0, the old HT entry becomes watch 1, and WT2 passes through. With WT2, the
                // old WT2 entry becomes watch 0, WT stays in the middle, and the old HT entry
                // becomes watch 2 at the end.
                if (lDstWatchStateSettings.mSetLocationAndRadioInformation) {
                    byte[] lBytesHT = aDstWatchStateValues.get(0);
                    byte[] lBytesWT = aDstWatchStateValues.get(1);
                    byte[] lBytesWT2 = aDstWatchStateValues.get(2);
                    DstWatchStateValuesOnWt2CityMultiple.resetLocationAndRadioInformationValue(aInstance);
                    if (aWTCityNum == 1) {
                        // HT, WT
                        setWatchNo(lBytesWT, 0);
                        setWatchNo(lBytesHT, 1);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesHT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT2);
                    } else {
                        // HT, WT2
                        setWatchNo(lBytesWT2, 0);
                        setWatchNo(lBytesHT, 2);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT2);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesHT);
                    }
                    aInstance.dump();
                }
                // This runs even when location and radio information is not used, so the write
                // sequence always continues.
                andThen.run();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple aInstance, List<byte[]> aDstSettingValues, final Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                aInstance.dump();

                byte[] lHTDstSettingValue = aDstSettingValues.get(0);
                byte[] lWTDstSettingValue = aDstSettingValues.get(1);
                byte[] lWT2DstSettingValue = aDstSettingValues.get(2);
                DstWatchStateValuesOnWt2CityMultiple.resetDstSettingValue(aInstance);
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(lHTDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(lWTDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wt2DstSettingValue=" + CasioLibUtil.toHexString(lWT2DstSettingValue));

                byte[] lDstSettingValue = null;
                // Each setting follows its city. The new HT city, formerly in the selected WT
                // slot, reuses that slot's old setting bytes under slot number 0, and the old HT
                // bytes move to the selected slot. The slot not involved is copied as read.
                if (aWTCityNum == 1) {
                    // HT, WT
                    lDstSettingValue = createDstSettingWithBytes(0, lHTCityInfo, lWTDstSettingValue);
                    aInstance.addDstSettingValue(lDstSettingValue);
                    lDstSettingValue = createDstSettingWithBytes(1, lWTCityInfo, lHTDstSettingValue);
                    aInstance.addDstSettingValue(lDstSettingValue);
                    aInstance.addDstSettingValue(lWT2DstSettingValue);
                } else {
                    // HT, WT2
                    lDstSettingValue = createDstSettingWithBytes(0, lHTCityInfo, lWT2DstSettingValue);
                    aInstance.addDstSettingValue(lDstSettingValue);
                    aInstance.addDstSettingValue(lWTDstSettingValue);
                    lDstSettingValue = createDstSettingWithBytes(2, lWT2CityInfo, lHTDstSettingValue);
                    aInstance.addDstSettingValue(lDstSettingValue);
                }
                aInstance.dump();
                andThen.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWt2CityMultiple aInstance, List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                aInstance.dump();

                // Names come in pairs per city, so indexes 0, 2 and 4 are the HT, WT and WT2 name
                // values and the list needs at least five entries. The paired three-letter values
                // are not read but rebuilt from the city info, with 0x06, 0x07 and 0x08 for slots
                // 0, 1 and 2.
                if (lDstWatchStateSettings.mReadAndWriteCityName) {
                    byte[] lBytesHT = aCityNameValues.get(0);
                    byte[] lBytesWT = aCityNameValues.get(2);
                    byte[] lBytesWT2 = aCityNameValues.get(4);
                    DstWatchStateValuesOnWt2CityMultiple.resetCityNameValue(aInstance);
                    final RemoteValueCache lRemoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    CityInfo lHTCityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lHTCityInfo, 0, lHTCityInfo.getCityNo());
                    CityInfo lWTCityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lWTCityInfo, 1, lWTCityInfo.getCityNo());
                    CityInfo lWT2CityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lWT2CityInfo, 2, lWT2CityInfo.getCityNo());
                    byte[] lCityNameValue = null;
                    // Name bytes are swapped the same way as the settings, while the DST flag for
                    // each slot is queried from the instance for that slot.
                    if (aWTCityNum == 1) {
                        // HT, WT
                        lCityNameValue = createCityNameWithBytes(0, lHTCityInfoWithInfo, lBytesWT, aInstance.isDstStateHTDstOn(), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x06, lHTCityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(1, lWTCityInfoWithInfo, lBytesHT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aInstance), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x07, lWTCityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(2, lWT2CityInfoWithInfo, lBytesWT2, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aInstance), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x08, lWT2CityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);
                    } else {
                        // HT, WT2
                        lCityNameValue = createCityNameWithBytes(0, lHTCityInfoWithInfo, lBytesWT2, aInstance.isDstStateHTDstOn(), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x06, lHTCityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(1, lWTCityInfoWithInfo, lBytesWT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aInstance), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x07, lWTCityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(2, lWT2CityInfoWithInfo, lBytesHT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aInstance), lDeviceType);
                        aInstance.addCityNameValue(lCityNameValue);
                        lCityNameValue = createThreeLetterCodeCityNameValue(0x08, lWT2CityInfoWithInfo);
                        aInstance.addCityNameValue(lCityNameValue);
                    }
                    aInstance.dump();
                }
            }
        });
    }

    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(final GattClientService aGattClientService,
                                                                                 final ConnectWatchClient aConnectWatchClient,
                                                                                 final byte[] aDstWatchStateValue,
                                                                                 final int aWTCityNum) {
        final CasioLibUtil.DeviceType lDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnWT5City value:"
                + CasioLibUtil.toHexString(aDstWatchStateValue) + ", deviceType=" + lDeviceType
                + ", WTCityNum=" + aWTCityNum);

        // At least 14 bytes are required, the same layout whose last city field starts at offset
        // 12 in updateDstWatchStateValue. aWTCityNum is not range-checked here.
        if (aDstWatchStateValue == null
                || aDstWatchStateValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings lDstWatchStateSettings = new DstWatchStateSettings(lDeviceType);

        return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, lDstWatchStateSettings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            // These stay null until onReadDstWatchStateAndRadioInformation has swapped the cities,
            // and they stay null for good when aWTCityNum is outside 1 to 5. While they are null,
            // onReadDstSettings and onReadCityName only clear their lists and add nothing.
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;

            private final List<byte[]> mRadioInformationValueList
                    = new ArrayList<byte[]>();

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT5City aInstance, final List<byte[]> aDstSettingValues, final Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                aInstance.dump();

                aInstance.clearDstSettingValue();
                CityInfo lHTCityInfo = mAfterHTCityInfo;
                CityInfo lWTCityInfo = mAfterWTCityInfo;
                // All six setting values are needed: index 0 is HT and 1 to 5 are WT to WT5. Slot
                // 0 is rebuilt from the selected WT's old bytes with the new HT city, and slot
                // aWTCityNum is rebuilt from the old HT bytes; the other slots pass through
                // unchanged. Example: aWTCityNum 3 builds slot 0 from entry 3 and slot 3 from
                // entry 0.
                if (lHTCityInfo != null && lWTCityInfo != null && 6 <= aDstSettingValues.size()) {
                    //* 1st Watch value
                    aInstance.addDstSettingValue(createDstSettingWithBytes(0, lHTCityInfo, aDstSettingValues.get(aWTCityNum)));
                    //* 2nd - 5th Watch value
                    for (int i = 1; i <= 5; ++i) {
                        if (aWTCityNum == i) {
                            aInstance.addDstSettingValue(createDstSettingWithBytes(aWTCityNum, lWTCityInfo, aDstSettingValues.get(0)));
                        } else {
                            aInstance.addDstSettingValue(aDstSettingValues.get(i));
                        }
                    }
                    if (lDstWatchStateSettings.mSetLocationAndRadioInformation) {
                        // Radio information is rebuilt only when all six entries were kept;
                        // otherwise the instance's existing radio information is left as it is.
                        // The two swapped entries receive watch numbers 0 and aWTCityNum, and
                        // every other entry keeps its own index.
                        if (6 <= mRadioInformationValueList.size()) {
                            aInstance.clearLocationAndRadioInformationValue();
                            byte[] lRadioValue = mRadioInformationValueList.get(aWTCityNum);
                            setWatchNo(lRadioValue, 0);
                            aInstance.addLocationAndRadioInformationValue(lRadioValue);
                            for (int i = 1; i <= 5; ++i) {
                                if (aWTCityNum == i) {
                                    lRadioValue = mRadioInformationValueList.get(0);
                                    setWatchNo(lRadioValue, aWTCityNum);
                                    aInstance.addLocationAndRadioInformationValue(lRadioValue);
                                } else {
                                    lRadioValue = mRadioInformationValueList.get(i);
                                    setWatchNo(lRadioValue, i);
                                    aInstance.addLocationAndRadioInformationValue(lRadioValue);
                                }
                            }
                        }
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                aInstance.dump();
                andThen.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aInstance, List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                aInstance.dump();

                aInstance.clearCityNameValue();
                // This has the same precondition as onReadDstSettings: both swapped cities known
                // and six name values, HT first. The selected WT slot uses the old HT name bytes
                // with mAfterWTCityInfo. Other slots look up their city from the instance's
                // current city number.
                if (mAfterHTCityInfo != null && mAfterWTCityInfo != null && 6 <= aCityNameValues.size()) {
                    //* 1st Watch value
                    final RemoteValueCache lRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    aInstance.addCityNameValue(createCityNameWithBytes(0, updateCityInfo(lRemoteValueCache, mAfterHTCityInfo, 0), aCityNameValues.get(aWTCityNum), aInstance.isDstStateHTDstOn(), lDeviceType));
                    //* 2nd - 5th Watch value
                    for (int i = 1; i <= 5; ++i) {
                        final CityInfo lCityInfo = (aWTCityNum == i)? mAfterWTCityInfo : getCityInfo(aInstance.getCityNo(i));
                        final byte[] lCityNameBytes = (aWTCityNum == i)? aCityNameValues.get(0) : aCityNameValues.get(i);
                        aInstance.addCityNameValue(createCityNameWithBytes(i, updateCityInfo(lRemoteValueCache, lCityInfo, i), lCityNameBytes, aInstance.isDstStateDstOn(i), lDeviceType));
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                aInstance.dump();
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT5City aInstance, final List<byte[]> aDstWatchStateValues, final List<byte[]> aRadioInformationValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                aInstance.dump();

                aInstance.clearDstWatchStateValue();
                // Each DstWatchState value carries two watches: HT/WT, WT2/WT3, WT4/WT5.
                byte[] lBytesHT = aDstWatchStateValues.get(0);
                byte[] lBytesWT = aDstWatchStateValues.get(1);
                byte[] lBytesWT2 = aDstWatchStateValues.get(2);
                // Watch n sits in value n / 2, in the first half (city at offset 4, state byte 2)
                // when n is even and in the second half (offset 6, byte 3) when n is odd. So WT2
                // and WT4 pass true, while WT, WT3 and WT5 pass false. Example: aWTCityNum 5 uses
                // value 2 with the flag false.
                if (aWTCityNum == 1) {
                    // HT, WT
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesHT, false);
                } else if (aWTCityNum == 2 || aWTCityNum == 3) {
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesWT, (aWTCityNum == 2));
                } else if (aWTCityNum == 4 || aWTCityNum == 5) {
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesWT2, (aWTCityNum == 4));
                }

                // Watch numbers are rewritten by position after the swap: 0 and 1 in the first
                // value, 2 and 3 in the second, 4 and 5 in the third. The values are then added in
                // that same order.
                updateDstWatchStateValue(lBytesHT, 0, 1);
                aInstance.addDstWatchStateValue(lBytesHT);
                updateDstWatchStateValue(lBytesWT, 2, 3);
                aInstance.addDstWatchStateValue(lBytesWT);
                updateDstWatchStateValue(lBytesWT2, 4, 5);
                aInstance.addDstWatchStateValue(lBytesWT2);

                /* Kept for onReadDstSettings */
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValues);
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                aInstance.dump();
            }

            /**
             * Swaps the HT city with the selected WT city and remembers both resulting cities.
             */
            private void replaceCityDataOnDstWatchState(byte[] aWatchState0, byte[] aWatchState1, boolean isHTCityConfigCheck) {
                final int lWTCityNo = getDstWatchStateCityNo(aWatchState1, (isHTCityConfigCheck? 4 : 6));
                final int lHTCityNo = getDstWatchStateCityNo(aWatchState0, 4);

                byte lWatchState = aWatchState0[2];
                aWatchState0[2] = aWatchState1[(isHTCityConfigCheck? 2 : 3)];
                aWatchState1[(isHTCityConfigCheck? 2 : 3)] = lWatchState;

                // Replace.
                setDstWatchStateCityNo(aWatchState0, 4, lWTCityNo);
                setDstWatchStateCityNo(aWatchState1, (isHTCityConfigCheck? 4 : 6), lHTCityNo);

                // After the swap the HT slot holds the old WT city and the selected WT slot holds
                // the old HT city. The later callbacks build settings and names from these two
                // fields.
                mAfterHTCityInfo = getCityInfo(lWTCityNo);
                mAfterWTCityInfo = getCityInfo(lHTCityNo);
            }

            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aHTWatchType, int aWTWatchType) {
                // The city numbers read here are the already swapped ones. Each is converted with
                // CityInfo.getAndroidCityNoFromIOS and written back at the same offset.
                int lHTCityNoAsFW100 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aDstWatchStateValue, 4));
                int lWTCityNoAsFW100 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aDstWatchStateValue, 6));

                /* WatchNo update */
                setDstWatchStateWatchNo(aDstWatchStateValue, 0, aHTWatchType);
                setDstWatchStateWatchNo(aDstWatchStateValue, 1, aWTWatchType);

                /* CityNo update */
                final int lCityNoAsFW100OfThreeLetter = 0xFFFF;
                setDstWatchStateCityNo(aDstWatchStateValue, 4, lHTCityNoAsFW100);               // HTCity
                setDstWatchStateCityNo(aDstWatchStateValue, 6, lWTCityNoAsFW100);               // WTCity
                setDstWatchStateCityNo(aDstWatchStateValue, 8, lCityNoAsFW100OfThreeLetter);
                setDstWatchStateCityNo(aDstWatchStateValue, 10, lCityNoAsFW100OfThreeLetter);
                setDstWatchStateCityNo(aDstWatchStateValue, 12, lCityNoAsFW100OfThreeLetter);

                updateDstState(aDstWatchStateValue, lDstWatchStateSettings.mUseAutoRep);
            }
        });
    }

    /** H&T/WT, single dst value, dst, auto */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aDstWatchStateValue, final boolean aDstOn, final boolean aAuto) {
        // Single-value path: it works on a 14-byte copy, so the caller's array is never modified.
        // Layout used here: watch numbers at 0 and 1, DST state at 2, home city number at 4, world
        // city number at 6, and further city numbers at 8, 10 and 12.
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst" +
                " value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto +
                ", deviceType=" + theDeviceType);
        // Only 8 bytes are required. The copy below pads an 8-byte input with zeros up to 14
        // bytes, and the writes at 8, 10 and 12 then overwrite that padding. Longer inputs are cut
        // to 14 bytes.
        if (aDstWatchStateValue == null || aDstWatchStateValue.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);
        // setting data processing.
        final byte[] theDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, 14);

        // The home city number is read from offset 4, which none of the writes below touch, so the
        // city lookup further down sees the same value.
        final int theHTCityNo = getDstWatchStateCityNo(theDstWatchStateValue, 4); // home time city no.
        setDstWatchStateWatchNo(theDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(theDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
        // A home city number of 0 leaves the DST state as read, but the watch numbers and the
        // 0xFFFF city slots are still written.
        if (theHTCityNo == 0) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNo, theSettings.mUseAutoRep, aDstOn, aAuto);
        }
        // With an 8-byte input these three slots would otherwise stay zero from the padding.
        setDstWatchStateCityNo(theDstWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 12, 0xFFFF);
        // Both cities are looked up once here and captured by the listener, so the callbacks never
        // re-read the bytes.
        final CityInfo theHTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
        final CityInfo theWTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));
        // This must come after setDstWatchStateDstState so that it works on the updated state.
        updateDstStateIfAutoOn5429(theDstWatchStateValue, theSettings.mUseAutoRep);
        return new DstWatchStateValuesOnSingleValue(theDstWatchStateValue, theSettings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

                    @Override
                    public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aValue, final byte[] aReadValueHT, final byte[] aReadValueWT, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                        final DstWatchStateValuesOnSingleValue theValue = aValue;
                        // Clearing first keeps a repeated callback from appending the entries
                        // twice. Entries are appended HT (0) first, then WT (1).
                        theValue.clear();

                        // create Daylight Saving Date Setting Value.
                        theValue.addDstSettingValue(createDstSettingWithBytes(0, theHTCityInfo, aReadValueHT));
                        theValue.addDstSettingValue(createDstSettingWithBytes(1, theWTCityInfo, aReadValueWT));

                        // Location and radio information comes from the remote value cache, not
                        // from the read bytes, and is added only when the device settings ask for
                        // it.
                        if (theSettings.mSetLocationAndRadioInformation) {
                            final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache();
                            final byte[] theLocationAndRadioInformationHT = getLocationAndRadioInformationCache(theValueCache, 0);
                            final byte[] theLocationAndRadioInformationWT = getLocationAndRadioInformationCache(theValueCache, 1);
                            theValue.addLocationAndRadioInformationValue(theLocationAndRadioInformationHT);
                            theValue.addLocationAndRadioInformationValue(theLocationAndRadioInformationWT);
                        }

                        theValue.dump();
                        // This runs only after all values are appended, so the next step sees the
                        // complete set.
                        aOnContinue.run();
                    }

                    @Override
                    public void onReadCityName(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead0, final byte[] aRead1) {
                        // City names are rebuilt only when the device settings enable it;
                        // otherwise nothing is appended here. This callback takes no continuation.
                        if (theSettings.mReadAndWriteCityName) {
                            final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache(); // Cache Data.
                            final CityInfo theHTCityNewInfo = updateCityInfo(theValueCache, theHTCityInfo, 0);
                            final CityInfo theWTCityNewInfo = updateCityInfo(theValueCache, theWTCityInfo, 1);
                            // The HT entry takes its DST flag from the value's HT state, and the
                            // WT entry takes it from checkDstStateWTDstOn.
                            aValue.addCityNameValue(createCityNameWithBytes(0, theHTCityNewInfo, aRead0, aValue.isDstStateHTDstOn(), theDeviceType));
                            aValue.addCityNameValue(createCityNameWithBytes(1, theWTCityNewInfo, aRead1, aValue.isDstStateWTDstOn(), theDeviceType));
                        }

                        aValue.dump();
                    }

                    @Override
                    public void onReadSettingForSensor(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        // The sensor bytes pass through unchanged, so the before and after lines
                        // show the same bytes. The user-profile and tide callbacks below behave
                        // the same way.
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aRead));
                    }

                    @Override
                    public void onReadSettingForUserProfile(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aRead));
                    }

                    @Override
                    public void onReadTideData(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aRead));
                    }

                });
    }

    /**
     * Two-city path. The reader must hold at least two city-name entries and three DST-setting
     * entries (HT, WT, sensor), because List.get throws on a shorter list. Null entries, or
     * city-name values under 8 bytes, make this return null.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst2CityMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City aReader, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple deviceType:" + theDeviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] theHTReadCityNameValue = DstWatchStateValuesReaderOnWT2City.getCityNameValueList(aReader).get(0);
        final byte[] theWTReadCityNameValue = DstWatchStateValuesReaderOnWT2City.getCityNameValueList(aReader).get(1);
        final byte[] theHTReadDstSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(0);
        final byte[] theWTReadDstSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(1);
        final byte[] theSensorSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(2);
        if (theDeviceType == null ||
                theHTReadCityNameValue == null || theHTReadCityNameValue.length < 8 ||
                theWTReadCityNameValue == null || theWTReadCityNameValue.length < 8 ||
                theHTReadDstSettings == null || theWTReadDstSettings == null || theSensorSettings == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);

        // setting data processing.
        final int theHTCityNoValue = getDstWatchStateCityNo(theHTReadCityNameValue, 4);
        // The HT city-name array taken from the list is edited in place with no copy, so the
        // list's element carries the new DST state. The WT city-name bytes are left as read.
        setDstWatchStateDstState(theHTReadCityNameValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        updateDstStateIfAutoOn5429(theHTReadCityNameValue, theSettings.mUseAutoRep);

        // These callbacks only log and continue; all state changes are made before construction.
        return new DstWatchStateValuesOnWt2CityMultiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                aValue.dump();
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aReadValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                aValue.dump();
            }

            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aWriteDstWatchStateValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                aValue.dump();
                aOnContinue.run();
            }

        });
    }

    /**
     * This layout needs all 14 bytes. No device type is used, and the settings come from the
     * default constructor.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(final byte[] aDstWatchStateValue, final boolean aDstOn, final boolean aAuto) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427" +
                "  value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if (aDstWatchStateValue == null || aDstWatchStateValue.length < 14) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings();
        // setting data processing.
        final byte[] theDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, 14);
        // A watch number at offset 0 of 40 or less means the home city is read from offset 4; a
        // higher number means offset 6. For example, 40 reads offset 4 and 41 reads offset 6.
        final int theHTCityNoValue = getDstWatchStateCityNo(theDstWatchStateValue,
                getDstWatchStateWatchNo(theDstWatchStateValue, 0) <= 40 ? 4 : 6);
        setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);

        // city no at offset 6.
        final CityInfo theHTCardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));

        // city no at offset 10.
        final CityInfo theWTCardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 10));

        // city no at offset 12.
        final CityInfo theWT2CardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 12));
        updateDstStateIfAutoOn5427(theDstWatchStateValue, theSettings.mUseAutoRep);
        return new DstWatchStateValuesOnSingleValue(theDstWatchStateValue, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aValue, final byte[] aReadValueOfStartEndDstWith3Byte, final byte[] aRead1, final List<byte[]> aReadValueList4, final Runnable aOnContinue) {
                // Entries go in pairs, DST setting then city name, for 41, 42 and 43 in that
                // order. Entry 41 is built from the first read bytes and entry 43 from the second,
                // while 42 comes from the city info alone. City names are built with DST off and
                // no read bytes.
                aValue.clear();

                // create Daylight Saving Date Setting Value.
                aValue.addDstSettingValue(createDstSettingWithBytes(41, theHTCardCityInfo, aReadValueOfStartEndDstWith3Byte));
                aValue.addCityNameValue(createCityName(41, theHTCardCityInfo, false, null));

                aValue.addDstSettingValue(createDstSetting(42, theWTCardCityInfo));
                aValue.addCityNameValue(createCityName(42, theWTCardCityInfo, false, null));

                aValue.addDstSettingValue(createDstSettingWithBytes(43, theWT2CardCityInfo, aRead1));
                aValue.addCityNameValue(createCityName(43, theWT2CardCityInfo, false, null));

                aValue.dump();
                aOnContinue.run();
            }

        });
    }

    /** H&T/WT, multiple dst value, dst, auto */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnMultiple(final GattClientService aGattClientService,
                                                                               final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader, final boolean aDstOn, final boolean aAuto) {
        // Multiple-value path. Unlike the single-value path, the state bytes come straight from
        // the reader and are edited in place, with no copy.
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        final byte[] theDstWatchStateValue = DstWatchStateValuesReader.getDstWatchStateValue(aReader);
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple" +
                " value:" + CasioLibUtil.toHexString(theDstWatchStateValue) + ", deviceType:" + theDeviceType);
        if (theDstWatchStateValue == null || theDstWatchStateValue.length < 8) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);
        // setting data processing.
        final int theHTCityNoValue = getDstWatchStateCityNo(theDstWatchStateValue, 4); // home time city no.
        setDstWatchStateWatchNo(theDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(theDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
        if (theHTCityNoValue == 0) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        }
        setDstWatchStateCityNo(theDstWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 12, 0xFFFF);
        final CityInfo theHTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
        final CityInfo theWTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));
        updateDstStateIfAutoOn5429(theDstWatchStateValue, theSettings.mUseAutoRep);

        // rebuild the HT/WT dst setting values.
        final byte[] theHTDstSettings =
                DstWatchStateValuesReader.getDstSettingValueList(aReader).get(0);
        final byte[] theWTDstSettings =
                DstWatchStateValuesReader.getDstSettingValueList(aReader).get(1);

        // After the rebuild the list holds exactly the HT and WT entries at 0 and 1; anything past
        // index 1 is dropped.
        DstWatchStateValuesReader.getDstSettingValueList(aReader).clear();
        DstWatchStateValuesReader.getDstSettingValueList(aReader).add(createDstSettingValue(0, theHTCityInfo, theHTDstSettings));
        DstWatchStateValuesReader.getDstSettingValueList(aReader).add(createDstSettingValue(1, theWTCityInfo, theWTDstSettings));


        return new DstWatchStateValuesOnMultiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

            @Override
            public void onWriteDstSettings(final DstWatchStateValuesOnMultiple aValue, final List<byte[]> aWriteValueList8, final Runnable aOnContinue) {
                // Clearing before adding means a repeated write leaves exactly one HT and one WT
                // entry.
                if (theSettings.mSetLocationAndRadioInformation) {
                    final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache();
                    final byte[] theLocationAndRadioInformationHT = getLocationAndRadioInformationCache(theValueCache, 0);
                    final byte[] theLocationAndRadioInformationWT = getLocationAndRadioInformationCache(theValueCache, 1);
                    aValue.clearLocationAndRadioInformationValue();
                    aValue.addLocationAndRadioInformationValue(theLocationAndRadioInformationHT);
                    aValue.addLocationAndRadioInformationValue(theLocationAndRadioInformationWT);
                }
                aValue.dump();
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnMultiple aValue, final List<byte[]> aReadCityNameValueList) {
                // Same clear-then-add order. aReadCityNameValueList must hold at least two
                // entries.
                if (theSettings.mReadAndWriteCityName) {
                    final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache(); // Cache Data.
                    aValue.clearCityNameValue();
                    final CityInfo theHTCityNewInfo = updateCityInfo(theValueCache, theHTCityInfo, 0);
                    final CityInfo theWTCityNewInfo = updateCityInfo(theValueCache, theWTCityInfo, 1);
                    aValue.addCityNameValue(createCityNameWithBytes(0, theHTCityNewInfo, aReadCityNameValueList.get(0), aValue.isDstStateHTDstOn(), theDeviceType));
                    aValue.addCityNameValue(createCityNameWithBytes(1, theWTCityNewInfo, aReadCityNameValueList.get(1), aValue.isDstStateWTDstOn(), theDeviceType));
                }

                aValue.dump();
            }

            @Override
            public void onReadSettingForSensor(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aRead));
            }

            @Override
            public void onReadSettingForUserProfile(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aRead));
            }

            @Override
            public void onReadTideData(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aRead));
            }

        });
    }

    /**
     * QW3599 path. The reader must hold at least one city-name entry and two DST-setting entries
     * (HT, sensor); only the home time is handled. Null entries, or a city-name value under 8
     * bytes, make this return null.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnQW3599Multiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 aReader, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple deviceType:" + theDeviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] theHTReadCityNameValue = DstWatchStateValuesReaderOnQW3599.getCityNameValueList(aReader).get(0);
        final byte[] theHTReadDstSettings = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(0);
        final byte[] theSensorSettings = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(1);
        if (theDeviceType == null ||
                theHTReadCityNameValue == null || theHTReadCityNameValue.length < 8 ||
                theHTReadDstSettings == null || theSensorSettings == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);

        final int theHTCityNoValue = getDstWatchStateCityNo(theHTReadCityNameValue, 4);
        // The HT city-name array from the list is edited in place, as in the two-city path.
        setDstWatchStateDstState(theHTReadCityNameValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        updateDstStateIfAutoOn5429(theHTReadCityNameValue, theSettings.mUseAutoRep);

        return new DstWatchStateValuesOnQW3599Multiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                aValue.dump();
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aReadValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                aValue.dump();
            }

            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aDstWatchStateValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                aValue.dump();
                aOnContinue.run();
            }

        });
    }

    /**
     * Builds values for a two-city world-time layout. It needs a known device type and at least 14
     * bytes, because the city slots sit at offsets 4, 6, 8, 10 and 12. It returns null otherwise.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT2City(GattClientService service,
            ConnectWatchClient client, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = client.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetHTDstOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue="
                + CasioLibUtil.toHexString(aDstWatchStateValue) + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        if (deviceType != null && aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
                // Sets both watch numbers, converts both city numbers and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aFirstWatchNo, int aSecondWatchNo) {
                    // Both city numbers are read before anything is written, so each conversion
                    // works on the number as received.
                    int firstCityNo = getDstWatchStateCityNo(aValue, 4);
                    int secondCityNo = getDstWatchStateCityNo(aValue, 6);
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(firstCityNo);
                    int androidCityNoFromIOS1 = CityInfo.getAndroidCityNoFromIOS(secondCityNo);
                    setDstWatchStateWatchNo(aValue, 0, aFirstWatchNo);
                    setDstWatchStateWatchNo(aValue, 1, aSecondWatchNo);
                    setDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    setDstWatchStateCityNo(aValue, 6, androidCityNoFromIOS1);
                    // Slots 8, 10 and 12 always get 65535, whatever they held before.
                    setDstWatchStateCityNo(aValue, 8, 65535);
                    setDstWatchStateCityNo(aValue, 10, 65535);
                    setDstWatchStateCityNo(aValue, 12, 65535);
                    // This runs last, after the watch and city numbers are in place.
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT2City aValues, List<byte[]> aCityNames) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                    aValues.dump();
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstSettings,
                        Runnable aRunnable) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                    aValues.dump();
                    // The runnable must be called or the sequence that handed it over does not go
                    // on.
                    aRunnable.run();
                }

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aValues,
                        List<byte[]> aDstWatchStates, List<byte[]> aRadioInformations) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                    aValues.dump();
                    // The list is cleared first, so it holds only the entries added below in this
                    // order: first value, then second.
                    aValues.clearDstWatchStateValue();
                    // aDstWatchStates must hold at least two entries; get(1) throws
                    // IndexOutOfBoundsException otherwise.
                    byte[] firstValue = aDstWatchStates.get(0);
                    // The DST state is written before updateDstWatchStateValue runs. It is
                    // therefore derived from the city number at offset 4 as received, not from the
                    // converted one.
                    setDstWatchStateDstState(firstValue, 2, getDstWatchStateCityNo(firstValue, 4), settings.mUseAutoRep, aDstOn, aAuto);
                    updateDstWatchStateValue(firstValue, 0, 1);
                    aValues.addDstWatchStateValue(firstValue);
                    byte[] secondValue = aDstWatchStates.get(1);
                    // This uses the single-watch overload. Only watch number 2 and the city at
                    // offset 4 are kept, and offsets 6 to 12 all get 65535.
                    updateDstWatchStateValue(secondValue, 2);
                    aValues.addDstWatchStateValue(secondValue);
                    aValues.dump();
                }

                // Sets the first watch number, converts its city number and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aWatchNo) {
                    // Only the city at offset 4 is converted. Offsets 6 to 12 are overwritten with
                    // 65535.
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(
                            getDstWatchStateCityNo(aValue, 4));
                    setDstWatchStateWatchNo(aValue, 0, aWatchNo);
                    setDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    setDstWatchStateCityNo(aValue, 6, 65535);
                    setDstWatchStateCityNo(aValue, 8, 65535);
                    setDstWatchStateCityNo(aValue, 10, 65535);
                    setDstWatchStateCityNo(aValue, 12, 65535);
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }
            });
        }
        Log.w(tag, "  invalid value.");
        return null;
    }

    /**
     * Builds values for a five-city world-time layout. Only the value bytes are checked (non-null,
     * at least 14 bytes). The device type is passed to DstWatchStateSettings as is.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT5City(GattClientService service,
            ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetHTDstOnWT5City value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType:" + deviceType);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettings,
                        Runnable aRunnable) {
                    aValues.dump();
                    aRunnable.run();
                }

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues,
                        List<byte[]> aDstWatchStates, List<byte[]> aRadioInformations) {
                    aValues.clearDstWatchStateValue();
                    // aDstWatchStates must hold at least three entries. Each entry carries two
                    // watch numbers: entry 0 gets 0 and 1, entry 1 gets 2 and 3, entry 2 gets 4
                    // and 5.
                    byte[] firstValue = aDstWatchStates.get(0);
                    // As in the two-city case, the DST state is derived from the unconverted city
                    // number, before updateDstWatchStateValue rewrites offset 4.
                    setDstWatchStateDstState(firstValue, 2, getDstWatchStateCityNo(firstValue, 4), settings.mUseAutoRep, aDstOn, aAuto);
                    updateDstWatchStateValue(firstValue, 0, 1);
                    aValues.addDstWatchStateValue(firstValue);
                    byte[] secondValue = aDstWatchStates.get(1);
                    updateDstWatchStateValue(secondValue, 2, 3);
                    aValues.addDstWatchStateValue(secondValue);
                    byte[] thirdValue = aDstWatchStates.get(2);
                    updateDstWatchStateValue(thirdValue, 4, 5);
                    aValues.addDstWatchStateValue(thirdValue);
                    aValues.dump();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNames) {
                    // City names are cleared even when fewer than six names arrive. In that case
                    // the list stays empty.
                    aValues.clearCityNameValue();
                    // Six names are needed because indices 0 to 5 are read below. With fewer, none
                    // are added.
                    if (6 <= aCityNames.size()) {
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        int cityNo = aValues.getCityNo(0);
                        // A negative city number skips that slot, so fewer than six names may be
                        // added and the slot index no longer matches the list position.
                        if (cityNo >= 0) {
                            // Slot 0 takes its DST flag from isDstStateHTDstOn. Slots 1 to 5 use
                            // isDstStateDstOn with their own index.
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(0,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo), 0), aCityNames.get(0),
                                    aValues.isDstStateHTDstOn(), deviceType));
                        }
                        int cityNo1 = aValues.getCityNo(1);
                        if (cityNo1 >= 0) {
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(1,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo1), 1), aCityNames.get(1),
                                    aValues.isDstStateDstOn(1), deviceType));
                        }
                        int cityNo2 = aValues.getCityNo(2);
                        if (cityNo2 >= 0) {
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(2,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo2), 2), aCityNames.get(2),
                                    aValues.isDstStateDstOn(2), deviceType));
                        }
                        int cityNo3 = aValues.getCityNo(3);
                        if (cityNo3 >= 0) {
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(3,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo3), 3), aCityNames.get(3),
                                    aValues.isDstStateDstOn(3), deviceType));
                        }
                        int cityNo4 = aValues.getCityNo(4);
                        if (cityNo4 >= 0) {
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(4,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo4), 4), aCityNames.get(4),
                                    aValues.isDstStateDstOn(4), deviceType));
                        }
                        int cityNo5 = aValues.getCityNo(5);
                        if (cityNo5 >= 0) {
                            aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(5,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    getCityInfo(cityNo5), 5), aCityNames.get(5),
                                    aValues.isDstStateDstOn(5), deviceType));
                        }
                    }
                    aValues.dump();
                }

                // Sets both watch numbers, converts both city numbers and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aFirstWatchNo, int aSecondWatchNo) {
                    // Both city numbers are read before any write, so the conversion sees the
                    // incoming values.
                    int firstCityNo = getDstWatchStateCityNo(aValue, 4);
                    int secondCityNo = getDstWatchStateCityNo(aValue, 6);
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(firstCityNo);
                    int androidCityNoFromIOS1 = CityInfo.getAndroidCityNoFromIOS(secondCityNo);
                    setDstWatchStateWatchNo(aValue, 0, aFirstWatchNo);
                    setDstWatchStateWatchNo(aValue, 1, aSecondWatchNo);
                    setDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    setDstWatchStateCityNo(aValue, 6, androidCityNoFromIOS1);
                    setDstWatchStateCityNo(aValue, 8, 65535);
                    setDstWatchStateCityNo(aValue, 10, 65535);
                    setDstWatchStateCityNo(aValue, 12, 65535);
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }
            });
        }
        Log.w(tag, "  invalid value.");
        return null;
    }

    /**
     * Sets the second watch (watch number 1) to aWTCityInfo. Only 8 bytes are required here;
     * copyOf pads to 14 with zero bytes or cuts longer input. For example, an 8-byte input gets
     * bytes 8 to 13 as zero, which the 65535 writes below then replace.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWT(GattClientService service,
            ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, CityInfo aWTCityInfo, boolean aDstOn,
            boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSet value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", cityInfo="
                + aWTCityInfo + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType=" + deviceType);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 8) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            byte[] newValue = Arrays.copyOf(aDstWatchStateValue, 14);
            setDstWatchStateWatchNo(newValue, 0, 0);
            setDstWatchStateWatchNo(newValue, 1, 1);
            // The DST state at index 3 is derived from the new world-time city number. The city
            // itself is written to offset 6 on the next line.
            setDstWatchStateDstState(newValue, 3, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            setDstWatchStateCityNo(newValue, 6, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(newValue, 8, 65535);
            setDstWatchStateCityNo(newValue, 10, 65535);
            setDstWatchStateCityNo(newValue, 12, 65535);
            // The first watch's city is looked up once, here. The listener keeps using this
            // CityInfo even if the bytes at offset 4 change later.
            CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(newValue, 4));
            // Runs after all DST, watch and city fields are written, so it sees the final layout.
            updateDstStateIfAutoOn5429(newValue, settings.mUseAutoRep);
            return new DstWatchStateValuesOnSingleValue(newValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSetting,
                        byte[] aWTDstSetting, List<byte[]> aLocationAndRadioInformations, Runnable aRunnable) {
                    // Cleared first, so every callback rebuilds the setting list as exactly two
                    // entries: first watch 0, then watch 1.
                    aValues.clear();
                    // Only watch 0 is built from the bytes read from the watch. Watch 1 is built
                    // from aWTCityInfo alone, and aWTDstSetting is not used.
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingWithBytes(0, htCityInfo, aHTDstSetting));
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSetting(1, aWTCityInfo));
                    // When this flag is off, no location and radio information is appended at all.
                    // When it is on, the entries are appended in the order 0 then 1.
                    if (settings.mSetLocationAndRadioInformation) {
                        byte[] htLocationAndRadioInformation = DstWatchStateValuesCreator
                                .getLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(), 0);
                        byte[] wtLocationAndRadioInformation = DstWatchStateValuesCreator
                                .createLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo, deviceType);
                        aValues.addLocationAndRadioInformationValue(htLocationAndRadioInformation);
                        aValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformation);
                    }
                    aValues.dump();
                    aRunnable.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aHTCityName,
                        byte[] aWTCityName) {
                    // City names are appended only when this flag is set. Otherwise aValues gets
                    // no city names from this callback.
                    if (settings.mReadAndWriteCityName) {
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(0,
                                DstWatchStateValuesCreator.updateCityInfo(aConnectWatchClient.getRemoteValueCache(),
                                htCityInfo, 0),
                                aHTCityName, aValues.isDstStateHTDstOn(), deviceType));
                        // The world-time name is built from aWTCityInfo with null bytes, so
                        // aWTCityName is never used.
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameWithBytes(1, aWTCityInfo, null,
                                aValues.isDstStateWTDstOn(), deviceType));
                    }
                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues,
                        byte[] aSettingForSensor) {
                    Log.Tag sensorTag = Log.Tag.BLUETOOTH;
                    Log.d(sensorTag, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensor));
                    // The sensor setting bytes are changed in place, and only when the flag is
                    // set. The before and after logs show the same bytes otherwise.
                    if (settings.mReadAndWriteSettingForSensor) {
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensor,
                                LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo));
                    }
                    Log.d(sensorTag, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensor));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues,
                        byte[] aSettingForUserProfile) {
                    Log.Tag tag = Log.Tag.BLUETOOTH;
                    Log.d(tag, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfile));
                    Log.d(tag, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfile));
                }

                @Override
                public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aTideData) {
                    Log.Tag tag = Log.Tag.BLUETOOTH;
                    Log.d(tag, "TIDE Data before : " + CasioLibUtil.toHexString(aTideData));
                    Log.d(tag, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideData));
                }
            });
        }
        Log.d(tag, "  invalid value.");
        return null;
    }

    /**
     * Sets watch number 42 in slot 1 to cityInfo42. This uses default DstWatchStateSettings and no
     * device type. It needs at least 14 bytes, so copyOf here only cuts longer input and never
     * pads.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(byte[] aDstWatchStateValue,
            CityInfo cityInfo42, boolean aDstOn, boolean aAuto) {
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetWTOn5427  value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", cityInfo=" + cityInfo42 + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings();
            byte[] newValue = Arrays.copyOf(aDstWatchStateValue, 14);
            setDstWatchStateWatchNo(newValue, 1, 42);
            setDstWatchStateDstState(newValue, 3, cityInfo42.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            // Offset 10 gets the new city, offset 12 gets 65535, and offsets 4 to 8 keep their
            // incoming values.
            setDstWatchStateCityNo(newValue, 10, cityInfo42.getCityNo());
            setDstWatchStateCityNo(newValue, 12, 65535);
            // Entry 41 is looked up from offset 6. Entry 43 is looked up from 65535, matching what
            // offset 12 now holds.
            CityInfo cityInfo41 = getCityInfo(getDstWatchStateCityNo(newValue, 6));
            CityInfo cityInfo43 = getCityInfo(65535);
            // Runs after the DST state and city numbers are final.
            updateDstStateIfAutoOn5427(newValue, settings.mUseAutoRep);
            return new DstWatchStateValuesOnSingleValue(newValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSetting,
                        byte[] aWTDstSetting, List<byte[]> aLocationAndRadioInformations, Runnable aRunnable) {
                    // Rebuilt on every call in a fixed order: 41, 42, 43. Each entry's DST setting
                    // comes right before its city name.
                    aValues.clear();
                    // Only entry 41 uses bytes read from the watch. Entries 42 and 43 are built
                    // from CityInfo alone.
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingWithBytes(41, cityInfo41, aHTDstSetting));
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityName(41, cityInfo41, false, null));
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSetting(42, cityInfo42));
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityName(42, cityInfo42, false, null));
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSetting(43, cityInfo43));
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityName(43, cityInfo43, false, null));
                    aValues.dump();
                    aRunnable.run();
                }
            });
        }
        Log.d(tag, "  invalid value.");
        return null;
    }

    /**
     * Index of the home-time entry. It is used for CityInfo, DST setting, cache and location
     * lookups, and is always paired with INDEX_WT.
     */
    private static final int INDEX_HT = 0;

    private static final int INDEX_WT = 1;

    //======================================================================

    public static DstWatchStateValues getDstWatchStateValuesSetWTOnMultiple(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                DstWatchStateValuesReader aDstWatchStateValuesReader,
                                                CityInfo aWTCityInfo, boolean aDstOn, boolean aAuto) {
        // Sets the world-time city, DST and auto flags in the state value held by the reader, and
        // keeps the home-time city at offset 4. Returns null when the value is missing or shorter
        // than 8 bytes.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        byte[] value = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnMultiple value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType );
        if (null != value && 8 <= value.length) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

            int watchNoHT = 0;                      // 0x00 - Home Time (Fixed)
            int watchNoWT = 1;                      // 0x01 - World Time (Fixed)

            setDstWatchStateWatchNo(value, INDEX_HT, watchNoHT);
            setDstWatchStateWatchNo(value, INDEX_WT, watchNoWT);

            // Layout: bytes 0-1 hold the watch numbers and byte 3 the world-time DST state. The
            // 2-byte city numbers sit at 6 (world time) and at 8, 10 and 12 (set to 0xffff).
            // Offset 4 holds the home-time city and is left untouched.
            int offset = 3;

            setDstWatchStateDstState(value, offset, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);

            offset += 3;
            setDstWatchStateCityNo(value, offset, aWTCityInfo.getCityNo());

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            // This is read after the writes above, but offset 4 is never written here, so it is
            // the home-time city as read from the watch.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, 4));

            // Runs after all fields are written so it sees the final DST state and city numbers.
            updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

            // Taken before the list is cleared below; once cleared, the list no longer holds the
            // read value.
            final byte[] htDstSetting = DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(0);

            // The list is rebuilt in a fixed order, home time at index 0 and world time at index
            // 1, matching INDEX_HT and INDEX_WT.
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).clear();
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(INDEX_HT, htCityInfo, htDstSetting));    // HomeTime Setting
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(INDEX_WT, aWTCityInfo));    // WorldTime Setting

            return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
                @Override
                public void onReadTideData(DstWatchStateValuesOnMultiple aDto, byte[] tideData) {
                    // Tide data is passed through unchanged; the two logs print the same bytes.
                    Log.d(Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tideData));
                    Log.d(Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tideData));
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aDto, byte[] aSettingForSensorValue) {
                    Log.d(Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));

                    // Edits aSettingForSensorValue in place. When the device setting is off, the
                    // bytes go back as read.
                    if (settings.mReadAndWriteSettingForSensor) {
                        boolean isJapanWatchForSettingForSensor = LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo);
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensorValue, isJapanWatchForSettingForSensor);
                    }

                    Log.d(Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aDto, byte[] aSettingForUserProfileValue) {
                    Log.d(Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                    Log.d(Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnMultiple aDto, List<byte[]> aCityNameValueList) {
                    if (settings.mReadAndWriteCityName) {
                        // The home-time name keeps the bytes read from the watch but takes its DST
                        // flag from the current state. World time passes null bytes, so its name
                        // is built from aWTCityInfo alone.
                        CityInfo tempHtCityInfo = updateCityInfo(aConnectWatchClient.getRemoteValueCache(), htCityInfo, INDEX_HT);
                        aDto.addCityNameValue(createCityNameWithBytes(0, tempHtCityInfo, aCityNameValueList.get(0), aDto.isDstStateHTDstOn(), deviceType));    // Update DST flag
                        aDto.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo, null, aDto.isDstStateWTDstOn(), deviceType)); // Update DST flag
                    }

                    aDto.dump();
                }

                @Override
                public void onWriteDstSettings(DstWatchStateValuesOnMultiple aDto,
                                               List<byte[]> aWriteDstSettingValueList,
                                               Runnable aFinishCallback) {
                    // Home time reuses the cached location value, while world time is built from
                    // aWTCityInfo. The list is cleared first so only these two entries remain, in
                    // HT then WT order.
                    if (settings.mSetLocationAndRadioInformation) {
                        byte[] tempLocationAndRadioInformationHtValue = getLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(), INDEX_HT);
                        byte[] tempLocationAndRadioInformationWtValue = createLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo, deviceType);

                        aDto.clearLocationAndRadioInformationValue();
                        aDto.addLocationAndRadioInformationValue(tempLocationAndRadioInformationHtValue);
                        aDto.addLocationAndRadioInformationValue(tempLocationAndRadioInformationWtValue);
                    }

                    aDto.dump();
                    // Runs whether or not the location values were rebuilt.
                    aFinishCallback.run();
                }

            });
        }

        Log.w(Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    //======================================================================
    /* QW3599 models */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                byte[]   aDstWatchStateValue,
                                                CityInfo aWTCityInfo1, boolean aDstOn1, boolean aAuto1) {
        // Single-value variant: the state bytes are passed in directly, and all edits happen in
        // the listener as each value is read.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();

        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599 deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        Log.d(Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1);

        if (null == deviceType || null == aDstWatchStateValue || 8 > aDstWatchStateValue.length) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
            // Set in onReadDstWatchStateAndRadioInformation. The later callbacks rebuild nothing
            // while it is still null, so they depend on that callback running first.
            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aHtwtDstWatchStateValueList, List<byte[]> aCntrlDstWatchStateValueList) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                aDto.dump();

                // Cleared so the rebuilt entry is the only state value kept.
                aDto.clearDstWatchStateValue();
                {
                    byte[] tempHtwtDstWatchStateValue = aHtwtDstWatchStateValueList.get(0);

                    int watchNoHT = DstWatchStateValues.WATCH_NO_HT;
                    int iosCityNoHT = getDstWatchStateCityNo(tempHtwtDstWatchStateValue, 4);

                    // Home-time DST and auto flags are taken from byte 2 as read, so only the
                    // world-time side changes.
                    boolean dstOnHT = isDstWatchStateDstStateDstOn(tempHtwtDstWatchStateValue, 2);
                    boolean autoHT = isDstWatchStateDstStateAuto(tempHtwtDstWatchStateValue, 2, settings.mUseAutoRep);

                    int watchNoWT = DstWatchStateValues.WATCH_NO_WT;
                    int iosCityNoWT = aWTCityInfo1.getCityNo();

                    boolean dstOnWT = aDstOn1;
                    boolean autoWT = aAuto1;

                    updateDstWatchStateValue(tempHtwtDstWatchStateValue, watchNoHT, iosCityNoHT, dstOnHT, autoHT, watchNoWT, iosCityNoWT, dstOnWT, autoWT);

                    aDto.addDstWatchStateValue(tempHtwtDstWatchStateValue);
                }

                // List entry 0 is the same array updated above, so this reads the city number just
                // written at offset 4.
                mHtCityInfo = getCityInfo(getDstWatchStateCityNo(aHtwtDstWatchStateValueList.get(0), 4));
                mHtCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, INDEX_HT, mHtCityInfo.getCityNo());

                aDto.dump();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                aDto.dump();
                aDto.clearDstSettingValue();

                // Needs both the HT and WT entries; with fewer, the DST settings stay cleared.
                if (null != mHtCityInfo && 2 <= aDstSettingValueList.size()) {
                    byte[] tempHtDstSettingValue = aDstSettingValueList.get(0);

                    aDto.addDstSettingValue(createDstSettingWithBytes(INDEX_HT, mHtCityInfo, tempHtDstSettingValue));
                    byte[] tempWtDstSettingValue = createDstSetting(INDEX_WT, aWTCityInfo1);
                    aDto.addDstSettingValue(tempWtDstSettingValue);

                    if (settings.mSetLocationAndRadioInformation) {
                        aDto.clearLocationAndRadioInformationValue();
                        createHomeTimeLocationValue(aService, aConnectWatchClient, INDEX_HT, mHtCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] aHomeTimeLocationAndRadioInformationValue) {
                                byte[] tempWorldTimeLocationAndRadioInformationValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);

                                aDto.addLocationAndRadioInformationValue(aHomeTimeLocationAndRadioInformationValue);
                                aDto.addLocationAndRadioInformationValue(tempWorldTimeLocationAndRadioInformationValue);

                                Log.d(Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                aDto.dump();
                                aFinishCallback.run();
                            }
                        });
                        // Returns so that aFinishCallback runs once, from the location callback,
                        // instead of also running below.
                        return;
                    }
                }

                aDto.dump();
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aCityNameValueList) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()");
                aDto.dump();
                aDto.clearCityNameValue();

                // Expects at least four names. The output order is HT name, HT three-letter code
                // (6), WT name, then WT code (7).
                if (null != mHtCityInfo && 4 <= aCityNameValueList.size()) {
                    byte[] tempHtCityNameValue = aCityNameValueList.get(0);

                    aDto.clearCityNameValue();
                    aDto.addCityNameValue(createCityNameWithBytes(0, mHtCityInfo, tempHtCityNameValue, aDto.isDstStateHTDstOn(), deviceType));    // Update DST flag
                    aDto.addCityNameValue(createThreeLetterCodeCityNameValue(6, mHtCityInfo));
                    aDto.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo1, null, aDto.isDstStateDstOn(1), deviceType));    // Update DST flag
                    aDto.addCityNameValue(createThreeLetterCodeCityNameValue(7, aWTCityInfo1));
                }

                aDto.dump();
            }


            // Writes the full state block. City numbers arrive in iOS numbering and are converted
            // with CityInfo.getAndroidCityNoFromIOS before being stored in both the DST state
            // bytes and the city fields.
            private void updateDstWatchStateValue(byte[] aHtwtDstWatchStateValue,
                                                  int aWatchNoHT, int aIosCityNoHT, boolean aDstOnHT, boolean aAutoHT,
                                                  int aWatchNoWT, int aIosCityNoWT, boolean aDstOnWT, boolean aAutoWT) {
                int androidCityNoHT = CityInfo.getAndroidCityNoFromIOS(aIosCityNoHT);
                int androidCityNoWT = CityInfo.getAndroidCityNoFromIOS(aIosCityNoWT);

                // Bytes 0-1 hold the watch numbers, 2-3 the HT and WT DST states, 4 and 6 the HT
                // and WT cities, and 8, 10 and 12 are filled with 0xffff.
                setDstWatchStateWatchNo(aHtwtDstWatchStateValue, 0, aWatchNoHT);
                setDstWatchStateWatchNo(aHtwtDstWatchStateValue, 1, aWatchNoWT);

                setDstWatchStateDstState(aHtwtDstWatchStateValue, 2, androidCityNoHT, settings.mUseAutoRep, aDstOnHT, aAutoHT);
                setDstWatchStateDstState(aHtwtDstWatchStateValue, 3, androidCityNoWT, settings.mUseAutoRep, aDstOnWT, aAutoWT);

                setDstWatchStateCityNo(aHtwtDstWatchStateValue, 4, androidCityNoHT);
                setDstWatchStateCityNo(aHtwtDstWatchStateValue, 6, androidCityNoWT);

                setDstWatchStateCityNo(aHtwtDstWatchStateValue, 8, 0xffff);
                setDstWatchStateCityNo(aHtwtDstWatchStateValue, 10, 0xffff);
                setDstWatchStateCityNo(aHtwtDstWatchStateValue, 12, 0xffff);

                // Called last so it works on the completed block.
                updateDstState(aHtwtDstWatchStateValue, settings.mUseAutoRep);
            }
        });
    }

    //======================================================================
    /* QW3599 models */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599Multiple(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                DstWatchStateValuesReaderOnQW3599 aDstWatchStateValuesReader,
                                                CityInfo aWTCityInfo1, boolean aDstOn1, boolean aAuto1) {
        // Multiple-value variant: edits the reader's first state value in place before the
        // listener is created, changing only world-time fields.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();

        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple deviceType:" + deviceType);
        Log.d(Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(aWTCityInfo1) + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1);

        byte[] htwtDstWatchStateValue = DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aDstWatchStateValuesReader).get(0);
        byte[] htDstSettingValue = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReader).get(0);
        byte[] wtDstSettingValue = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReader).get(1);

        // Returns null when the device type is unknown, the state value is shorter than 8 bytes,
        // or either DST setting is missing.
        if (null == deviceType || null == htwtDstWatchStateValue || 8 > htwtDstWatchStateValue.length || null == htDstSettingValue || null == wtDstSettingValue) {
            Log.w(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        {
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 0, 0);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 1, 1);

            Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            // Only byte 3, the world-time DST state, is set. Byte 2 and the home-time city at
            // offset 4 keep their read values.
            setDstWatchStateDstState(htwtDstWatchStateValue, 3,
                    aWTCityInfo1.getCityNo(),
                    settings.mUseAutoRep,
                    aDstOn1, aAuto1);
            Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            setDstWatchStateCityNo(htwtDstWatchStateValue, 6, aWTCityInfo1.getCityNo());
            setDstWatchStateCityNo(htwtDstWatchStateValue, 8, 0xffff);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 10, 0xffff);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 12, 0xffff);

            // Runs after the world-time fields are written so it sees the final block.
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);
        }

        // Offset 4 was not written above, so this is the home-time city the watch reported.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, 4));
        Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

        return new DstWatchStateValuesOnQW3599Multiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
            @Override
            public void onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple aDto,
                                              List<byte[]> aWriteDstWatchStateValueList,
                                              Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                aDto.dump();

                if (settings.mSetLocationAndRadioInformation) {
                    DstWatchStateValuesOnQW3599Multiple.resetLocationAndRadioInformationValues(aDto);

                    // The world-time value is built only after the home-time value arrives, so the
                    // list ends up in HT then WT order.
                    createHomeTimeLocationValue(aService, aConnectWatchClient, INDEX_HT, htCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, (byte[] aHomeTimeLocationAndRadioInformationValue) -> {
                        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");

                        byte[] tempWtLocation_and_RadioInformationValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);

                        aDto.addLocationAndRadioInformationValue(aHomeTimeLocationAndRadioInformationValue);
                        aDto.addLocationAndRadioInformationValue(tempWtLocation_and_RadioInformationValue);

                        aDto.dump();
                        aFinishCallback.run();
                    });
                } else {
                    aFinishCallback.run();
                }
            }


            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple aDto, List<byte[]> aCityNameValueList) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                aDto.dump();

                if (settings.mReadAndWriteCityName) {
                    // Entry 0 is read before the reset so the home-time name keeps its stored
                    // bytes.
                    byte[] tempHtCityNameValue = aCityNameValueList.get(0);

                    DstWatchStateValuesOnQW3599Multiple.resetCityNameValues(aDto);
                    {
                        // The output order is HT name, HT three-letter code (6), WT name, then WT
                        // code (7); world time passes null bytes and is built from aWTCityInfo1
                        // alone.
                        aDto.addCityNameValue(createCityNameWithBytes(0, htCityInfo, tempHtCityNameValue, aDto.isDstStateHTDstOn(), deviceType));

                        byte[] tempHtCityNameValueWithAlias = createThreeLetterCodeCityNameValue(6, htCityInfo);
                        aDto.addCityNameValue(tempHtCityNameValueWithAlias);

                        aDto.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo1, null, aDto.isDstStateWTDstOn(), deviceType));

                        byte[] tempWtCityNameValueWithAlias = createThreeLetterCodeCityNameValue(7, aWTCityInfo1);
                        aDto.addCityNameValue(tempWtCityNameValueWithAlias);
                    }

                    aDto.dump();
                }
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple aDto, List<byte[]> aDstSettingsValueList, Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                aDto.dump();

                // Read before the reset. The home-time setting is rebuilt from it, while the
                // world-time setting is built fresh from aWTCityInfo1.
                byte[] tempHtDstSettingValue = aDstSettingsValueList.get(0);

                DstWatchStateValuesOnQW3599Multiple.resetDstSettingValues(aDto);
                {
                    aDto.addDstSettingValue(createDstSettingWithBytes(INDEX_HT, htCityInfo, tempHtDstSettingValue));
                    byte[] tempWtDstSettingValue = createDstSetting(INDEX_WT, aWTCityInfo1);
                    aDto.addDstSettingValue(tempWtDstSettingValue);
                }
                aDto.dump();

                aFinishCallback.run();
            }
        });
    }

    // **************************************************
    // Public メソッド群
    // **************************************************

    /**
     * WT2-City用のDST Watch State値を生成します。<br>
     * <br>
     * WT2-City用のDST Watch State値のWatch No.は、以下の状態となります。<br>
     * <br>
     * <ul>
     *   <li>HT ... 0固定</li>
     *   <li>WT ... aWTCityInfo1を設定</li>
     *   <li>WT2 ... aWTCityInfo2を設定</li>
     * </ul>
     * @param aGattClientService {@link GattClientService} オブジェクト
     * @param aConnectWatchClient Bluetooth接続済みの対象ConnectWatchClientのインスタンス
     * @param aHomeTimeDstWatchStateLocalValue HT用のDST Watch Stateのバイト配列値
     * @param aWTCityInfo1 WTのCityInfoのオブジェクト
     * @param aDstOn1 aWTCityInfo1がDSTオン(true)か否(false)か
     * @param aAuto1 aWTCityInfo1のDSTがAuto(true)か否(false)か
     * @param aWTCityInfo2 WT2のCityInfoのオブジェクト
     * @param aDstOn2 aWTCityInfo2がDSTオン(true)か否(false)か
     * @param aAuto2 aWTCityInfo2のDSTがAuto(true)か否(false)か
     * @return HT、WT、WT2の値が格納されるDstWatchStateValuesオブジェクト。値が不正な場合はnull
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2City(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aHomeTimeDstWatchStateLocalValue, final CityInfo aWTCityInfo1, final boolean aDstOn1, final boolean aAuto1, final CityInfo aWTCityInfo2, final boolean aDstOn2, final boolean aAuto2) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aHomeTimeDstWatchStateLocalValue));
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + aWTCityInfo2 + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        // Only a non-null device type and a home-time state of at least 8 bytes are accepted.
        // Anything else falls through to the null return below. Only this input array is
        // length-checked; the per-watch arrays handed to the listener later are not.
        if (deviceType != null && aHomeTimeDstWatchStateLocalValue != null && 8 <= aHomeTimeDstWatchStateLocalValue.length) {
            final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT2City(aHomeTimeDstWatchStateLocalValue, dstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
                // This is set only in onReadDstWatchStateAndRadioInformation. onReadDstSettings
                // and onReadCityName skip building their values while it is null, so they rely on
                // that callback having run first.
                private CityInfo mHtCityInfo = null;
                // This overload fills one record that carries two watches, HT in slot 0 and WT in
                // slot 1. Layout: watch numbers at bytes 0 and 1, DST state at bytes 2 and 3, and
                // two-byte city numbers at 4 and 6. The fields at 8, 10 and 12 are marked unused
                // with 0xFFFF. Both city numbers pass through getAndroidCityNoFromIOS before
                // anything is written.
                private void updateDstWatchStateValue(byte[] aTargetDstWatchStateValue, int htWatchNo, int htCityNo, boolean htDstOn, boolean htAutoDst, int wtWatchNo, int wtCityNo, boolean wtDstOn, boolean wtAutoDst) {
                    int htAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(htCityNo);
                    int wtAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                    // write Watch No
                    setDstWatchStateWatchNo(aTargetDstWatchStateValue, 0, htWatchNo);
                    setDstWatchStateWatchNo(aTargetDstWatchStateValue, 1, wtWatchNo);
                    // dst State, auto
                    setDstWatchStateDstState(aTargetDstWatchStateValue, 2, htAndroidCityNo, dstWatchStateSettings.mUseAutoRep, htDstOn, htAutoDst);
                    setDstWatchStateDstState(aTargetDstWatchStateValue, 3, wtAndroidCityNo, dstWatchStateSettings.mUseAutoRep, wtDstOn, wtAutoDst);
                    // city no.
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 4, htAndroidCityNo);
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 6, wtAndroidCityNo);
                    // 未使用のcity no.
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 8, 0xFFFF);
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 10, 0xFFFF);
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 12, 0xFFFF);
                    // This runs last so that it sees the state bytes and city numbers already
                    // written into the array.
                    updateDstStateIfAutoOn5429(aTargetDstWatchStateValue, dstWatchStateSettings.mUseAutoRep);
                }
                @Override
                public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aHomeTimeDstWatchStateLocals, final List<byte[]> aGlobalRadioInformationValues) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearDstWatchStateValue();
                    // HTとWTのDst Watch State値を作成します。
                    byte[] htDstWatchStateValue = aHomeTimeDstWatchStateLocals.get(0);
                    int homeTimeCityNo = getDstWatchStateCityNo(htDstWatchStateValue, 4);
                    updateDstWatchStateValue(htDstWatchStateValue, 0, homeTimeCityNo, isDstWatchStateDstStateDstOn(htDstWatchStateValue, 2), isDstWatchStateDstStateAuto(htDstWatchStateValue, 2, dstWatchStateSettings.mUseAutoRep), 1, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aDstWatchStateValues.addDstWatchStateValue(htDstWatchStateValue);
                    // The city number is re-read from offset 4 after the update, so the lookup
                    // uses the value just written rather than homeTimeCityNo.
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(htDstWatchStateValue, 4));
                    // The HT city info is refreshed from the connection's remote value cache for
                    // watch number 0.
                    mHtCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, 0, mHtCityInfo.getCityNo());
                    // WT2のDst Watch State値を作成します。
                    byte[] wtDstWatchStateValue = aHomeTimeDstWatchStateLocals.get(1);
                    updateDstWatchStateValue(wtDstWatchStateValue, 2, aWTCityInfo2.getCityNo(), aDstOn2, aAuto2);
                    aDstWatchStateValues.addDstWatchStateValue(wtDstWatchStateValue);
                    aDstWatchStateValues.dump();
                }
                @Override
                public void onReadDstSettings(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aDstSettingValues, final Runnable aFinishCallback) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                    aDstWatchStateValues.dump();
                    // DST Setting値の作成
                    aDstWatchStateValues.clearDstSettingValue();
                    // With no HT city, or fewer than three setting values, the DST settings stay
                    // cleared and the sequence still finishes.
                    if (mHtCityInfo == null || aDstSettingValues.size() < 3) {
                        aDstWatchStateValues.dump();
                        aFinishCallback.run();
                    } else {
                        // Only the HT setting keeps the bytes read from the watch. The WT and WT2
                        // settings are built fresh from their CityInfo. They are added in
                        // watch-number order 0, 1, 2.
                        aDstWatchStateValues.addDstSettingValue(createDstSettingWithBytes(0, mHtCityInfo, aDstSettingValues.get(0)));
                        aDstWatchStateValues.addDstSettingValue(createDstSetting(1, aWTCityInfo1));
                        aDstWatchStateValues.addDstSettingValue(createDstSetting(2, aWTCityInfo2));
                        if (dstWatchStateSettings.mSetLocationAndRadioInformation) {
                            // Location And Radio Information値の作成
                            aDstWatchStateValues.clearLocationAndRadioInformationValue();
                            // The home-time value is produced asynchronously. On this branch the
                            // finish callback runs only inside onCreate, after all three location
                            // values have been added in HT, WT, WT2 order.
                            createHomeTimeLocationValue(aGattClientService, aConnectWatchClient, 0, mHtCityInfo, dstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                @Override
                                public void onCreate(byte[] aLocationAndRadioInfoHomeTimeValue) {
                                    byte[] wtLocationAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                                    byte[] wt2LocatoinAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                                    aDstWatchStateValues.addLocationAndRadioInformationValue(aLocationAndRadioInfoHomeTimeValue);
                                    aDstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInfoValue);
                                    aDstWatchStateValues.addLocationAndRadioInformationValue(wt2LocatoinAndRadioInfoValue);
                                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                    aDstWatchStateValues.dump();
                                    aFinishCallback.run();
                                }
                            });
                        } else {
                            aDstWatchStateValues.dump();
                            aFinishCallback.run();
                        }
                    }
                }
                @Override
                public void onReadCityName(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aCityNameValues) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearCityNameValue();
                    // With no HT city, or fewer than six name values, city names stay cleared. Six
                    // entries are built: a main and a sub name for each of HT, WT and WT2. The sub
                    // names use numbers 6, 7 and 8.
                    if (mHtCityInfo != null && aCityNameValues.size() >= 6) {
                        // City Name値の作成
                        byte[] homeTimeCityNameValueFromWfs = aCityNameValues.get(0);
                        aDstWatchStateValues.clearCityNameValue();
                        // Only the home-time name reuses the bytes read from the watch. The
                        // world-time names pass null and are built from CityInfo alone.
                        aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(0, mHtCityInfo, homeTimeCityNameValueFromWfs, aDstWatchStateValues.isDstStateHTDstOn(), deviceType)); // home time
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, mHtCityInfo)); // home sub time
                        aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo1, null, aDstWatchStateValues.isDstStateDstOn(1), deviceType)); // world time
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, aWTCityInfo1)); // world sub time
                        aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(2, aWTCityInfo2, null, aDstWatchStateValues.isDstStateDstOn(2), deviceType)); // world 2 time
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, aWTCityInfo2)); // world 2 sub time
                    }
                    aDstWatchStateValues.dump();
                }
                // This overload writes a single-watch record. Only offsets 0, 2, 4, 8, 10 and 12
                // are touched.
                private void updateDstWatchStateValue(byte[] aTargetDstWatchStateValue, int winchNo_HT_WT_WT2, int aCityNo, boolean dstOn, boolean autoDst) {
                    int androidCityNo = CityInfo.getAndroidCityNoFromIOS(aCityNo);
                    // write Watch No
                    setDstWatchStateWatchNo(aTargetDstWatchStateValue, 0, winchNo_HT_WT_WT2);
                    // dst State, auto
                    setDstWatchStateDstState(aTargetDstWatchStateValue, 2, androidCityNo, dstWatchStateSettings.mUseAutoRep, dstOn, autoDst);
                    // city no.
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 4, androidCityNo);
                    // 未使用のcity no.
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 8, 0xFFFF);
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 10, 0xFFFF);
                    setDstWatchStateCityNo(aTargetDstWatchStateValue, 12, 0xFFFF);
                    updateDstStateIfAutoOn5429(aTargetDstWatchStateValue, dstWatchStateSettings.mUseAutoRep);
                }
            });
        }
        Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * WT2-City用のDST Watch State値を、読み出し済みの値を元に生成します。<br>
     * <br>
     * WT2-City用のDST Watch State値のWatch No.は、以下の状態となります。<br>
     * <br>
     * <ul>
     *   <li>HT ... 0固定</li>
     *   <li>WT ... aWTCityInfo1を設定</li>
     *   <li>WT2 ... aWTCityInfo2を設定</li>
     * </ul>
     * @param aGattClientService {@link GattClientService} オブジェクト
     * @param aConnectWatchClient Bluetooth接続済みの対象ConnectWatchClientのインスタンス
     * @param aDstWatchStateValuesReaderOnWT2City 読み出し済みのDst Watch State Valueを持つオブジェクト
     * @param aWTCityInfo1 WTのCityInfoのオブジェクト
     * @param aDstOn1 aWTCityInfo1がDSTオン(true)か否(false)か
     * @param aAuto1 aWTCityInfo1のDSTがAuto(true)か否(false)か
     * @param aWTCityInfo2 WT2のCityInfoのオブジェクト
     * @param aDstOn2 aWTCityInfo2がDSTオン(true)か否(false)か
     * @param aAuto2 aWTCityInfo2のDSTがAuto(true)か否(false)か
     * @return HT、WT、WT2の値が格納されるDstWatchStateValuesオブジェクト。値が不正な場合はnull
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2CityMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City aDstWatchStateValuesReaderOnWT2City, final CityInfo aWTCityInfo1, final boolean aDstOn1, final boolean aAuto1, final CityInfo aWTCityInfo2, final boolean aDstOn2, final boolean aAuto2) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple deviceType:" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(aWTCityInfo1) + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + CasioLibUtil.toString(aWTCityInfo2) + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        // The reader must already hold at least two watch-state entries and three local entries. A
        // shorter list makes get throw IndexOutOfBoundsException rather than yield null.
        byte[] htAWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValues(aDstWatchStateValuesReaderOnWT2City).get(0);
        byte[] wtWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValues(aDstWatchStateValuesReaderOnWT2City).get(1);
        byte[] htBWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocationAndRadioInformationValues(aDstWatchStateValuesReaderOnWT2City).get(0);
        byte[] wt2WatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocationAndRadioInformationValues(aDstWatchStateValuesReaderOnWT2City).get(1);
        byte[] wtbWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocationAndRadioInformationValues(aDstWatchStateValuesReaderOnWT2City).get(2);
        // Any missing array, or an HT/WT array under 8 bytes, returns null before anything is
        // modified. The local arrays are checked only for null, not for length.
        if (deviceType == null
                || htAWatchStateValue == null || htAWatchStateValue.length < 8
                || wtWatchStateValue == null || wtWatchStateValue.length < 8
                || htBWatchStateValue == null
                || wt2WatchStateValue == null
                || wtbWatchStateValue == null
        ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        // WT値の更新
        final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings(deviceType);
        // write Watch No.
        setDstWatchStateWatchNo(htAWatchStateValue, 0, 0);
        setDstWatchStateWatchNo(htAWatchStateValue, 1, 1);
        // write Watch No. 1 dst state
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htAWatchStateValue));
        // Unlike the non-Multiple path, the city number is written as getCityNo returns it, with
        // no getAndroidCityNoFromIOS step.
        setDstWatchStateDstState(htAWatchStateValue, 3, aWTCityInfo1.getCityNo(), dstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htAWatchStateValue));
        // write Watch No. 1 city no.
        setDstWatchStateCityNo(htAWatchStateValue, 6, aWTCityInfo1.getCityNo());
        // Offsets 8, 10 and 12 are marked unused with 0xFFFF, the same as in the other layouts.
        setDstWatchStateCityNo(htAWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(htAWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(htAWatchStateValue, 12, 0xFFFF);
        // This runs after every field of the HT/WT record has been written.
        updateDstStateIfAutoOn5429(htAWatchStateValue, dstWatchStateSettings.mUseAutoRep);
        // The HT city comes from offset 4, which this method never writes. It is therefore the
        // home city as read from the watch. All callbacks below use this captured value.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htAWatchStateValue, 4));
        // write Watch No. 2
        setDstWatchStateWatchNo(wtWatchStateValue, 0, 2);
        // write Watch No. 2 dst state
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(wtWatchStateValue));
        setDstWatchStateDstState(wtWatchStateValue, 2, aWTCityInfo2.getCityNo(), dstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(wtWatchStateValue));
        setDstWatchStateCityNo(wtWatchStateValue, 4, aWTCityInfo2.getCityNo());
        setDstWatchStateCityNo(wtWatchStateValue, 6, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 12, 0xFFFF);
        // This overload is given state byte 2 and city offset 4, the positions where WT2's state
        // and city were just written.
        updateDstStateIfAutoOn5429(wtWatchStateValue, 2, dstWatchStateSettings.mUseAutoRep, 4);
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htAWatchStateValue));
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue=" + CasioLibUtil.toHexString(wtWatchStateValue));

        return new DstWatchStateValuesOnWt2CityMultiple(aDstWatchStateValuesReaderOnWT2City, dstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aHomeTimeDstWatchStateLocals, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                aDstWatchStateValues.dump();
                // With location values on, the finish callback runs inside the home-time location
                // callback, after the HT, WT and WT2 location values have been added in that order.
                // Without them it runs at once.
                if (dstWatchStateSettings.mSetLocationAndRadioInformation) {
                    // Location And Radio Information値の作成
                    DstWatchStateValuesOnWt2CityMultiple.resetLocationAndRadioInformationValue(aDstWatchStateValues);
                    createHomeTimeLocationValue(aGattClientService, aConnectWatchClient, 0, htCityInfo, dstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, aHomeTimeLocationAndRadioInfoValue -> {
                        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");
                        byte[] wtLocationAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                        byte[] wt2LocatoinAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, aHomeTimeLocationAndRadioInfoValue);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, wtLocationAndRadioInfoValue);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, wt2LocatoinAndRadioInfoValue);
                        aDstWatchStateValues.dump();
                        aFinishCallback.run();
                    });
                } else {
                    aFinishCallback.run();
                }
            }
            @Override
            public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                aDstWatchStateValues.dump();
                // Names are built only when the settings allow city-name read/write. The list must
                // then hold at least one entry, for the home-time bytes read from the watch.
                if (dstWatchStateSettings.mReadAndWriteCityName) {
                    // City Name値の作成
                    byte[] homeTimeCityNameValueFromWfs = aCityNameValues.get(0);
                    DstWatchStateValuesOnWt2CityMultiple.resetCityNameValue(aDstWatchStateValues);
                    aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(0, htCityInfo, homeTimeCityNameValueFromWfs, aDstWatchStateValues.isDstStateHTDstOn(), deviceType)); // home time
                    aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, htCityInfo)); // home sub time
                    // The WT and WT2 DST flags are queried from the values object rather than
                    // taken from aDstOn1 and aDstOn2 directly.
                    aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo1, null, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aDstWatchStateValues), deviceType)); // world time
                    aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, aWTCityInfo1)); // world sub time
                    aDstWatchStateValues.addCityNameValue(createCityNameWithBytes(2, aWTCityInfo2, null, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aDstWatchStateValues), deviceType)); // world 2 time
                    aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, aWTCityInfo2)); // world 2 sub time
                    aDstWatchStateValues.dump();
                }
            }
            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aDstSettingValues, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                aDstWatchStateValues.dump();
                // DST Setting値の作成
                byte[] homeTimeDstSettingFromWfs = aDstSettingValues.get(0);
                DstWatchStateValuesOnWt2CityMultiple.resetDstSettingValue(aDstWatchStateValues);
                aDstWatchStateValues.addDstSettingValue(createDstSettingWithBytes(0, htCityInfo, homeTimeDstSettingFromWfs));
                aDstWatchStateValues.addDstSettingValue(createDstSetting(1, aWTCityInfo1));
                aDstWatchStateValues.addDstSettingValue(createDstSetting(2, aWTCityInfo2));
                aDstWatchStateValues.dump();
                aFinishCallback.run();
            }
        });
    }

    /**
     * Returns null when the read value is shorter than 8 bytes. All five world-time CityInfo
     * arguments are dereferenced inside the callbacks, so none may be null. The callbacks run
     * later, when the listener is driven; nothing is sent here.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT5City(GattClientService aService, ConnectWatchClient aConnectWatchClient, byte[] value, CityInfo aWTCityInfo1,
            boolean aDstOn1, boolean aAuto1, CityInfo aWTCityInfo2,  boolean aDstOn2, boolean aAuto2, CityInfo aWTCityInfo3, boolean aDstOn3, boolean aAuto3,
            CityInfo aWTCityInfo4,  boolean aDstOn4, boolean aAuto4, CityInfo aWTCityInfo5, boolean aDstOn5, boolean aAuto5) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnWT5City value:" + CasioLibUtil.toHexString(value) + ", deviceType=" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1="+aDstOn1+", auto1="+aAuto1+
                ", cityInfo2="+aWTCityInfo2 + ", DstOn2="+aDstOn2+", auto2="+aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo3="+aWTCityInfo3+ ", DstOn3="+aDstOn3+", auto3="+aAuto3+
                ", cityInfo4=" + aWTCityInfo4 + ", DstOn4="+aDstOn4+", auto4="+aAuto4);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo5=" + aWTCityInfo5 + ", DstOn5="+aDstOn5+", auto5="+aAuto5);
        if (value == null || value.length < 8) {
            // The value needs at least 8 bytes.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        DstWatchStateValuesOnWT5City datWatchStateValues = new DstWatchStateValuesOnWT5City(
                value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            // Set by onReadDstWatchStateAndRadioInformation and read by the other two callbacks.
            // Those callbacks fall back to empty output while it is still null, so the watch-state
            // callback has to run first.
            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City outValues, List<byte[]> outDstSettingsValues, List<byte[]> outLocationAndRadioValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                outValues.dump();

                outValues.clearDstWatchStateValue();
                // Assumes at least three records: HT+WT1, WT2+WT3 and WT4+WT5. get() throws on a
                // shorter list.
                byte[] DSTWFS1_HT = outDstSettingsValues.get(0); // HT and WT1 info.
                // Home time keeps the city number and DST flags already in the record. Only the
                // world-time slot is replaced with the caller's values.
                updateDstWatchStateValue(DSTWFS1_HT, 0,
                        getDstWatchStateCityNo(DSTWFS1_HT, 4), // City[0] is home time.
                        isDstWatchStateDstStateDstOn(DSTWFS1_HT, 2),
                        isDstWatchStateDstStateAuto(DSTWFS1_HT, 2, settings.mUseAutoRep), 1, // City[1] is world time.
                        aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                outValues.addDstWatchStateValue(DSTWFS1_HT);

                // The home city is looked up again after the record has been rewritten. Position 4
                // still holds the home-time city, because slot 0 was written back with the number
                // read from it.
                mHtCityInfo = getCityInfo(getDstWatchStateCityNo(DSTWFS1_HT, 4));
                CityInfo updatedCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, 0, mHtCityInfo.getCityNo());
                mHtCityInfo = updatedCityInfo;

                byte[] DSTWFS2_WT1 = outDstSettingsValues.get(1); // WT2 and WT3 info.
                updateDstWatchStateValue(DSTWFS2_WT1, 2,
                        aWTCityInfo2.getCityNo(), aDstOn2, aAuto2, 3,
                        aWTCityInfo3.getCityNo(), aDstOn3, aAuto3);
                outValues.addDstWatchStateValue(DSTWFS2_WT1);

                byte[] DSTWFS3_WT3 = outDstSettingsValues.get(2); // WT4 and WT5 info.
                updateDstWatchStateValue(DSTWFS3_WT3, 4,
                        aWTCityInfo4.getCityNo(), aDstOn4, aAuto4, 5,
                        aWTCityInfo5.getCityNo(), aDstOn5, aAuto5);
                outValues.addDstWatchStateValue(DSTWFS3_WT3);

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                outValues.dump();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City outValues, List<byte[]> outDstSettingsValues, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                outValues.dump();

                outValues.clearDstSettingValue();

                // Needs the home city plus six settings records, one each for HT and WT1–WT5.
                // Otherwise the settings list stays cleared. aFinishCallback must run on every
                // path or the caller never continues.
                if (mHtCityInfo == null || outDstSettingsValues.size() < 6) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    outValues.dump();
                    aFinishCallback.run();
                    return;
                }

                // Only home time is built from the bytes read from the watch. The world times are
                // built purely from the CityInfo passed in.
                outValues.addDstSettingValue(createDstSettingWithBytes(0, mHtCityInfo, outDstSettingsValues.get(0)));
                outValues.addDstSettingValue(createDstSetting(1, aWTCityInfo1));
                outValues.addDstSettingValue(createDstSetting(2, aWTCityInfo2));
                outValues.addDstSettingValue(createDstSetting(3, aWTCityInfo3));
                outValues.addDstSettingValue(createDstSetting(4, aWTCityInfo4));
                outValues.addDstSettingValue(createDstSetting(5, aWTCityInfo5));

                if (!settings.mSetLocationAndRadioInformation) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    outValues.dump();
                    aFinishCallback.run();
                    return;
                }

                // Cleared only on this path. When the device does not take location data, existing
                // location values are left as they were.
                outValues.clearLocationAndRadioInformationValue();

                // The home-time location value may arrive asynchronously. The world-time values
                // and aFinishCallback therefore run inside onCreate, never before it.
                DstWatchStateValuesCreator.createHomeTimeLocationValue(aService, aConnectWatchClient, 0, mHtCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] HTLrMuV) {
                                byte[] WT1LrMuV = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                                byte[] WT2LrMuV = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                                byte[] WT3LrMuV = createWorldTimeLocationAndRadioInformationValue(3, aWTCityInfo3, aWTCityInfo3.getLatitude(), aWTCityInfo3.getLongitude(), deviceType);
                                byte[] WT4LrMuV = createWorldTimeLocationAndRadioInformationValue(4, aWTCityInfo4, aWTCityInfo4.getLatitude(), aWTCityInfo4.getLongitude(), deviceType);
                                byte[] WT5LrMuV = createWorldTimeLocationAndRadioInformationValue(5, aWTCityInfo5, aWTCityInfo5.getLatitude(), aWTCityInfo5.getLongitude(), deviceType);

                                // Added in watch-number order, HT then WT1 to WT5. The list
                                // position matches the number encoded in each value.
                                outValues.addLocationAndRadioInformationValue(HTLrMuV);
                                outValues.addLocationAndRadioInformationValue(WT1LrMuV);
                                outValues.addLocationAndRadioInformationValue(WT2LrMuV);
                                outValues.addLocationAndRadioInformationValue(WT3LrMuV);
                                outValues.addLocationAndRadioInformationValue(WT4LrMuV);
                                outValues.addLocationAndRadioInformationValue(WT5LrMuV);

                                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                outValues.dump();
                                aFinishCallback.run();
                            }
                        });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City outValues, List<byte[]> outCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                outValues.dump();

                outValues.clearCityNameValue();

                // Unlike onReadDstSettings, this callback has no completion callback to run on the
                // early return.
                if (mHtCityInfo == null || outCityNameValues.size() < 6) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                    outValues.dump();
                    return;
                }

                // The DST flags come from outValues, which onReadDstWatchStateAndRadioInformation
                // has already rewritten. That callback must therefore precede this one. Only home
                // time reuses the name bytes read from the watch; world times pass null.
                outValues.addCityNameValue(createCityNameWithBytes(0, mHtCityInfo, outCityNameValues.get(0), outValues.isDstStateHTDstOn(), deviceType));
                outValues.addCityNameValue(createCityNameWithBytes(1, aWTCityInfo1, null, outValues.isDstStateDstOn(1), deviceType));
                outValues.addCityNameValue(createCityNameWithBytes(2, aWTCityInfo2, null, outValues.isDstStateDstOn(2), deviceType));
                outValues.addCityNameValue(createCityNameWithBytes(3, aWTCityInfo3, null, outValues.isDstStateDstOn(3), deviceType));
                outValues.addCityNameValue(createCityNameWithBytes(4, aWTCityInfo4, null, outValues.isDstStateDstOn(4), deviceType));
                outValues.addCityNameValue(createCityNameWithBytes(5, aWTCityInfo5, null, outValues.isDstStateDstOn(5), deviceType));

                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                outValues.dump();
            }

            // Record layout, matching the readers below: bytes 0–1 hold the two watch numbers and
            // bytes 2–3 their DST state bytes. Bytes 4–5 and 6–7 hold the two city numbers, and
            // bytes 8–13 are the unused city slots. The buffer must therefore be at least 14
            // bytes. The int named as an offset is stored as the watch number, e.g. 2 and 3 for
            // the WT2/WT3 record.
            private void updateDstWatchStateValue(byte[] outDstSettingsValueToWrite, int dstSettings1DstStateOffset,
                                                  int newCityNo1, boolean newDstOn1, boolean newAuto1, int dstSettings2DstStateOffset,
                                                  int newCityNo2, boolean newDstOn2, boolean newAuto2) {
                // Incoming city numbers are converted before they are written into the record.
                int newAndroidCityNo1 = CityInfo.getAndroidCityNoFromIOS(newCityNo1);
                int newAndroidCityNo2 = CityInfo.getAndroidCityNoFromIOS(newCityNo2);

                // Update CityNo1 and CityNo2. CityNo3-5 is 0xFFFF.
                setDstWatchStateWatchNo(outDstSettingsValueToWrite, 0, dstSettings1DstStateOffset);
                setDstWatchStateWatchNo(outDstSettingsValueToWrite, 1, dstSettings2DstStateOffset);
                setDstWatchStateDstState(outDstSettingsValueToWrite, 2, newAndroidCityNo1, settings.mUseAutoRep, newDstOn1, newAuto1);
                setDstWatchStateDstState(outDstSettingsValueToWrite, 3, newAndroidCityNo2, settings.mUseAutoRep, newDstOn2, newAuto2);
                setDstWatchStateCityNo(outDstSettingsValueToWrite, 4, newAndroidCityNo1);
                setDstWatchStateCityNo(outDstSettingsValueToWrite, 6, newAndroidCityNo2);
                setDstWatchStateCityNo(outDstSettingsValueToWrite, 8, 65535);
                setDstWatchStateCityNo(outDstSettingsValueToWrite, 10, 65535);
                setDstWatchStateCityNo(outDstSettingsValueToWrite, 12, 65535);
                // Runs after every field is written, so it sees the final record.
                updateDstState(outDstSettingsValueToWrite, settings.mUseAutoRep);
            }
        });
        return datWatchStateValues;
    }

    private static int getDstWatchStateWatchNo(byte[] data, int offset) {
        // Masks to an unsigned value, so a byte 0xFF reads as 255 rather than -1.
        return (data[offset] & 0xFF);
    }

    public static DSTCityInfo getHTDSTCityInfoOn5427(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 0;
        final int DSTWS_DSTSTATE_OFFSET = 2;
        final int DSTWS_CITY_NO_HT_LOW_OFFSET = 4;
        final int DSTWS_CITY_NO_HT_HIGH_OFFSET = 6;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        // On this layout the home city sits at bytes 4–5 for watch numbers up to 40 and at bytes
        // 6–7 above that.
        int cityNo    = getDstWatchStateCityNo(value, watchNo <= 40 ? DSTWS_CITY_NO_HT_LOW_OFFSET : DSTWS_CITY_NO_HT_HIGH_OFFSET);
        CityInfo info = getCityInfo(cityNo);

        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);

        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getHTDSTCityInfoOn5429(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT);
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 0;
        final int DSTWS_DSTSTATE_OFFSET = 2;
        final int DSTWS_CITY_NO_OFFSET  = 4;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        // Unlike the 5427 layout, the home city is always at bytes 4–5.
        int cityNo    = getDstWatchStateCityNo(value, DSTWS_CITY_NO_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfo5City(int index, RemoteValueCache cache, boolean useAuto) {
        byte[] value;
        // Indices 0–5 map in pairs onto the three records. Any other index returns null.
        switch (index) {
            case 0:
            case 1:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT);
                break;
            case 2:
            case 3:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT+2);
                break;
            case 4:
            case 5:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT+4);
                break;
            default:
                return null;
        }
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfo5City() cityNum=" + index + ", value=" + CasioLibUtil.toHexString(value));

        final int WATCH_NO_0_OFFSET = 0;
        final int WATCH_NO_1_OFFSET = 1;
        final int DSTSTATE_0_OFFSET = 2;
        final int DSTSTATE_1_OFFSET = 3;
        final int CITY_NO_0_OFFSET = 4;
        final int CITY_NO_1_OFFSET = 6;

        // If index is 0 or 1, WN=HT(watchNo=0), WT1(watchNo=1)
        // If index is 2 or 3, WN=WT2(watchNo=2), WT3(watchNo=3)
        // If index is 4 or 5, WN=WT4(watchNo=4), WT5(watchNo=5)
        boolean firstIndex = (index == 0 || index == 2 || index == 4);

        int watchNo   = getDstWatchStateWatchNo(value, firstIndex ? WATCH_NO_0_OFFSET : WATCH_NO_1_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, firstIndex ? DSTSTATE_0_OFFSET : DSTSTATE_1_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, firstIndex ? DSTSTATE_0_OFFSET : DSTSTATE_1_OFFSET);
        int cityNo    = getDstWatchStateCityNo(value, firstIndex ? CITY_NO_0_OFFSET : CITY_NO_1_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfoOn5427(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 1;
        final int DSTWS_DSTSTATE_OFFSET = 3;
        final int DSTWS_CITY_NO_WT1_OFFSET = 8;
        final int DSTWS_CITY_NO_WT2_OFFSET = 10;
        final int DSTWS_CITY_NO_WT3_OFFSET = 12;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        int wt1CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT1_OFFSET);
        int wt2CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT2_OFFSET);
        int wt3CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT3_OFFSET);

        int cityNo;
        // Watch number up to 40 selects WT1 and exactly 42 selects WT2. Everything else, including
        // 41 and anything above 42, selects WT3.
        if (watchNo <= 40) {
            cityNo = wt1CityNo;
        } else if (watchNo == 42) {
            cityNo = wt2CityNo;
        } else {
            cityNo = wt3CityNo;
        }

        CityInfo info = getCityInfo(cityNo);

        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);

        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfoOn5429(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 1;
        final int DSTWS_DSTSTATE_OFFSET = 3;
        final int DSTWS_CITY_NO_OFFSET  = 6;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        int cityNo    = getDstWatchStateCityNo(value, DSTWS_CITY_NO_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    private static byte[] getLocationAndRadioInformationCache(RemoteValueCache cache, int number) {
        if (cache == null) {
            return null;
        }

        // Only the low 8 bits are kept, e.g. number 0x105 looks up index 0x05.
        byte index = (byte)(number & 0xFF);
        return cache.getLocationAndRadioInformationValue(index);
    }

    private static double getLocationAndRadioInformationLatitude(byte[] value) {
        final int LATITUDE_SIZE = 8;
        final int LATITUDE_OFFSET = 2;
        double latitude = 0;
        // The strict < requires at least 11 bytes even though the double ends at byte 9. A null or
        // shorter value yields 0. Latitude is read big-endian from bytes 2–9.
        if (value != null && LATITUDE_OFFSET + LATITUDE_SIZE < value.length ) {
            ByteBuffer buffer = ByteBuffer.wrap(value, LATITUDE_OFFSET, LATITUDE_SIZE).order(ByteOrder.BIG_ENDIAN);
            latitude = buffer.getDouble();
        }
        return latitude;
    }

    private static double getLocationAndRadioInformationLongitude(byte[] value) {
        final int LONGITUDE_SIZE = 8;
        final int LONGITUDE_OFFSET = 10;
        double longitude = 0;
        // Longitude is read big-endian from bytes 10–17 and needs at least 19 bytes under the
        // strict <. Otherwise it yields 0.
        if (value != null && LONGITUDE_OFFSET + LONGITUDE_SIZE < value.length ) {
            ByteBuffer buffer = ByteBuffer.wrap(value, LONGITUDE_OFFSET, LONGITUDE_SIZE).order(ByteOrder.BIG_ENDIAN);
            longitude = buffer.getDouble();
        }
        return longitude;
    }

    public static Location getTestLocationForHTCity(Context aContext) {
        // Returns a location only when the test preference is enabled, otherwise null.
        if (CasioLibPrefs.isUseTestLocationForHTCity(aContext)) {
            double latitude  = CasioLibPrefs.getTestLatitudeForHTCity(aContext);
            double longitude = CasioLibPrefs.getTestLongitudeForHTCity(aContext);
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() use location for test. latitude=" + latitude + ", longitude=" + longitude);
            return location;
        } else {
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() don't use location for test.");
            return null;
        }
    }

    public static byte[] createNoPositionLocationAndRadioInformationValue(int number, int index) {
        return createLocationAndRadioInformationNoPositionValue(number, index);
    }

    public static byte[] createWorldTimeLocationAndRadioInformationValue(int number, CityInfo info, double latitude, double longitude, CasioLibUtil.DeviceType type) {
        return createLocationAndRadioInformationWorldTimeValue(number, info, latitude, longitude, type);
    }

    /**
     * The auto flag sits in bit 0x04 when useAutoRep is set and in bit 0x02 otherwise. For
     * example, a state byte 0x05 reads as auto only with useAutoRep.
     */
    private static boolean isDstWatchStateDstStateAuto(byte[] value, int offset, boolean useAutoRep) {
        boolean auto;
        if (useAutoRep) {
            auto = (value[offset] & 0x04) != 0;
        } else {
            auto = (value[offset] & 0x02) != 0;
        }
        return auto;
    }

    private static boolean isDstWatchStateDstStateDstOn(byte[] value, int offset) {
        // The DST-on flag is always bit 0x01, whatever the auto setting.
        return (value[offset] & 0x01) != 0;
    }

    public static abstract class OnReadDstSettingsListenerBase<T extends DstWatchStateValues> {

        /**
         * The private constructor means subclasses can only be declared inside
         * DstWatchStateValuesCreator.
         */
        private OnReadDstSettingsListenerBase() {
        }

        /**
         * Packs the home-time offset and the rules into a list, in that order, and passes them to
         * the list-based overload.
         */
        public void onReadDstSettings(T result, byte[] hourOffsetHomeTime, byte[] dstRulesHomeTime, List<byte[]> divingDstWatchStateList, Runnable continueRunnable) {
            List<byte[]> dstSettings = new ArrayList<>();
            dstSettings.add(hourOffsetHomeTime);
            dstSettings.add(dstRulesHomeTime);
            onReadDstSettings(result, dstSettings, continueRunnable);
        }

        /**
         * By default this continues at once. An override takes over the job of running
         * continueRunnable.
         */
        public void onReadDstSettings(T result, List<byte[]> dstSettingList, Runnable continueRunnable) {
            continueRunnable.run();
        }

        public void onReadCityName(T result, byte[] cityNameDataHomeTime, byte[] threeLetterCodeHomeTime) {
        }

        public void onReadCityName(T result, List<byte[]> cityNameList) {
        }

        public void onReadDstWatchStateAndRadioInformation(T result, List<byte[]> dstWatchStateList, List<byte[]> radioInformationLocationList) {
        }

        public void onReadSettingForSensor(T result, byte[] settingForSensor) {
        }

        public void onReadSettingForUserProfile(T result, byte[] settingForUserProfile) {
        }

        public void onReadTideData(T result, byte[] tideData) {
        }

        public void onWriteDstSettings(T result, List<byte[]> dstSettings, Runnable continueRunnable) {
            continueRunnable.run();
        }

        public void onWriteDstWatchStates(T result, List<byte[]> dstWatchStates, Runnable continueRunnable) {
            continueRunnable.run();
        }
    }

    public static class DstWatchStateSettings {

        public final boolean mUseAutoRep;

        public final boolean mSetLocationAndRadioInformation;

        public final boolean mSetLocationAndRadioInformationOnHighAccuracy;

        public final boolean mIsReadLocationAndRadioInformationBeforeWriteDstWatchState;

        public final boolean mReadAndWriteCityName;

        public final boolean mReadAndWriteSettingForSensor;

        public final boolean mReadAndWriteSettingForUserProfile;

        public final boolean mReadAndWriteTideData;

        public final boolean mForRead;

        /**
         * Settings with every option turned off.
         */
        public DstWatchStateSettings() {
            mUseAutoRep = false;
            mSetLocationAndRadioInformation = false;
            mSetLocationAndRadioInformationOnHighAccuracy = false;
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = false;
            mReadAndWriteCityName = false;
            mReadAndWriteSettingForSensor = false;
            mReadAndWriteSettingForUserProfile = false;
            mReadAndWriteTideData = false;
            mForRead = false;
        }

        public DstWatchStateSettings(CasioLibUtil.DeviceType deviceType) {
            this(deviceType, false);
        }

        public DstWatchStateSettings(CasioLibUtil.DeviceType deviceType, boolean forRead) {
            mUseAutoRep = deviceType.isUseDstWatchStateAutoDstRep();
            mSetLocationAndRadioInformation = deviceType.isUseLocationAndRadioInformation();
            mSetLocationAndRadioInformationOnHighAccuracy = deviceType.isUseLocationAndRadioInformationOnHighAccuracy();
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = deviceType.isReadLocationAndRadioInformationBeforeWriteDstWatchState();
            mReadAndWriteCityName = deviceType.isUseReadAndWriteCityName();
            mReadAndWriteSettingForSensor = deviceType.isUseReadAndWriteSettingForSensor();
            mReadAndWriteSettingForUserProfile = deviceType.isUseReadAndWriteSettingForUserProfile();
            mReadAndWriteTideData = deviceType.isUseReadAndWriteTideData();
            mForRead = forRead;
        }
    }

    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * Called when writing the DST watch state to the watch has finished.
         *
         * @param result result code
         */
        void onWriteDstWatchStateValues(int result);
    }

    public static final class DstWatchStateValuesOnSingleValue extends DstWatchStateValues {

        private final byte[] mDstWatchStateValue;

        private final List<byte[]> mDstSettingValueList;

        private final List<byte[]> mCityNameValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final DstWatchStateSettings mSettings;

        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> mReadDstSettingsListener;

        private DstWatchStateValuesOnSingleValue(byte[] dstWatchStateValue, DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> readDstSettingsListener) {
            mDstWatchStateValue = dstWatchStateValue;
            // These are copy-on-write lists, so dump iterates a snapshot and concurrent adds do
            // not throw ConcurrentModificationException.
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = settings;
            mReadDstSettingsListener = readDstSettingsListener;
        }

        private void addDstSettingValue(byte[] dstSettingValue) {
            mDstSettingValueList.add(dstSettingValue);
        }

        private void addCityNameValue(byte[] cityNameValue) {
            mCityNameValueList.add(cityNameValue);
        }

        private void addLocationAndRadioInformationValue(byte[] locationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(locationAndRadioInformationValue);
        }

        private void clear() {
            mDstSettingValueList.clear();
            mCityNameValueList.clear();
            mLocationAndRadioInformationValueList.clear();
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues ---");
            Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));

            for (int i = 0, size = mDstSettingValueList.size(); i < size; ++i) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are logged next to DST settings only when both lists have the same
                // length, because they are paired by index.
                if (mCityNameValueList.size() == size) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }

            for (byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(locationAndRadioInformationValue));
            }
        }

        /**
         * Offset 2 is the home-time DST state byte and offset 3 is the world-time one.
         */
        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
        }

        @Override
        public boolean isDstStateHTAuto() {
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
        }

        @Override
        public void requestWriteWfs(ConnectWatchClient connectWatchClient, IOnWriteDstWatchStateValuesListener listener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnSingleValue.requestWriteWfs()");

            RemoteCasioWatchFeaturesService casioWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
            if (casioWatchFeaturesService == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            // The listener is registered before the request is issued so that a fast reply is not
            // missed. It reads, hands the values to mReadDstSettingsListener and writes them back.
            casioWatchFeaturesService.addListener(new DstWatchStateValuesOnSingleValueListener(
                    this, casioWatchFeaturesService, connectWatchClient, listener));
            // Former inline listener (reported the first result without writing), kept for reference:
            // // The first discovery, error, DST setting or DST watch state result removes this
            // // listener before it forwards the result. This way the caller hears exactly one result
            // // per request. Results for the other write types are ignored.
            // RemoteCasioWatchFeaturesService.ICasioWatchFeaturesServiceListener internalListener = new RemoteCasioWatchFeaturesService.ICasioWatchFeaturesServiceListener() {
                // @Override
                // public void onServiceDiscovered(int result) {
                    // Log.d(Log.Tag.BLUETOOTH, "onServiceDiscovered(" + result + ")");
                    // casioWatchFeaturesService.removeListener(this);
                    // listener.onWriteDstWatchStateValues(result);
                // }

                // @Override
                // public void onError(int result) {
                    // Log.d(Log.Tag.BLUETOOTH, "onError(" + result + ")");
                    // casioWatchFeaturesService.removeListener(this);
                    // listener.onWriteDstWatchStateValues(result);
                // }

                // @Override
                // public void onResultWriteCasioSettingFromAdvertise(int result) {
                    // // not use.
                // }

                // @Override
                // public void onResultWriteJWLSettingFromAdvertise(int result) {
                    // // not use.
                // }

                // @Override
                // public void onResultWriteCasioDstSetting(int result) {
                    // Log.d(Log.Tag.BLUETOOTH, "onResultWriteCasioDstSetting(" + result + ")");
                    // casioWatchFeaturesService.removeListener(this);
                    // listener.onWriteDstWatchStateValues(result);
                // }

                // @Override
                // public void onResultWriteCasioDstWatchState(int dstWatchStateType, int result) {
                    // Log.d(Log.Tag.BLUETOOTH, "onResultWriteCasioDstWatchState(" + dstWatchStateType + ", " + result + ")");
                    // casioWatchFeaturesService.removeListener(this);
                    // listener.onWriteDstWatchStateValues(result);
                // }

                // @Override
                // @Deprecated
                // public void onResultWriteCasioFishingInterval(int result) {
                    // // not use.
                // }

                // @Override
                // public void onResultWriteCasioVisualClock(int result) {
                    // // not use.
                // }

                // @Override
                // public void onResultWriteCasioModularSettings(int result) {
                    // // NOP
                // }

                // @Override
                // public void onResultWriteSettingForSensor(int result) {
                    // // NOP
                // }

                // @Override
                // public void onResultWriteSettingForUserProfile(int result) {
                    // // NOP
                // }

                // @Override
                // public void onResultWriteTideData(int result) {
                    // // NOP
                // }
            // };

            // // The listener is registered before the request is issued so that a fast reply is not
            // // missed.
            // casioWatchFeaturesService.addListener(internalListener);

            if (mSettings.mForRead) {
                casioWatchFeaturesService.readCasioDstSetting();
            } else {
                // When the device needs location and radio information before the write and none
                // has been collected yet, that read happens first. In that case the DST watch
                // state is not written on this call.
                if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState && mLocationAndRadioInformationValueList.isEmpty()) {
                    casioWatchFeaturesService.readLocationAndRadioInformation((byte) 0);
                } else {
                    casioWatchFeaturesService.writeCasioDstWatchState(mDstWatchStateValue);
                }
            }
        }
        /**
         * Listener class to implement requestWriteWfs() of DstWatchStateValuesOnSingleValue.
         */
        private static final class DstWatchStateValuesOnSingleValueListener extends RemoteWatchFeatureServiceListenerBase
        {
            /**
             * Values to be written.
             */
            final DstWatchStateValuesOnSingleValue singleValue;
	
            /**
             * Service access object.
             */
            final RemoteCasioWatchFeaturesService service;
	
            /**
             * For referencing.
             */
            final ConnectWatchClient connectWatchClient;
	
            /**
             * Listener which is called on success/failure result.
             */
            final IOnWriteDstWatchStateValuesListener listener;
	
            /**
             * HT's setting of before writing.
             */
            private byte[] mReadDstSettingFirst = null;
	
            /**
             * HT's city name of before writing.
             */
            private byte[] mReadCityNameHT = null;
	
            /**
             * Position of DST setting information to be written.
             */
            private int mWriteDstSettingIndex = 0;
	
            /**
             * Position of location and radio information to be written.
             */
            private int mWriteLocationAndRadioInformationIndex = 0;
	
            /**
             * Position of city name to be written.
             */
            private int mWriteCityNameIndex = 0;
	
            /**
             * Constructor.
             * @param aSingleValue Values to be written.
             * @param aService Service access object.
             * @param aConnectWatchClient For referencing.
             * @param aListener Listener which is called on success/failure result.
             */
            public DstWatchStateValuesOnSingleValueListener(
                DstWatchStateValuesOnSingleValue aSingleValue,
                RemoteCasioWatchFeaturesService aService,
                ConnectWatchClient aConnectWatchClient,
                IOnWriteDstWatchStateValuesListener aListener)
            {
                // Each instance serves one request: the read markers and write indexes are never reset
                // here, and finish() detaches the instance from the service.
                super();
                singleValue = aSingleValue;
                service = aService;
                connectWatchClient = aConnectWatchClient;
                listener = aListener;
            }
	
            /**
             * Called when the current process is finished.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            private void finish(int aStatus)
            {
                // All steps end here, on the first failed GATT status or after the last enabled step.
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                }
		
                //Removes itself
                service.removeListener(this);
		
                // Detaching comes before the result is reported. The cache and the stored HT DST switch
                // change only on success.
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    //Sets all remote value to cache
                    connectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
			
                    //Remember HT DST switch
                    connectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(singleValue.isDstStateHTDstOn());
                }
		
                // The caller hears the status in every case, after the cache update.
                listener.onWriteDstWatchStateValues(aStatus);
            }
	
            /**
             * Called when a result of readCasioCityName() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue City name.
             */
            @Override
            public void onReadCityName(int aStatus, byte[] aValue)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // A null HT name marks the first of the two reads; the read with argument 1 then lands in
                // the else branch.
                if (mReadCityNameHT == null)
                {
                    //First time (for HT)
                    mReadCityNameHT = Arrays.copyOf(aValue, aValue.length);
                    service.readCasioCityName((byte)1);
                }
                else
                {
                    //Second time (for Watch)
                    byte[] cityNameWatch = Arrays.copyOf(aValue, aValue.length);
                    // The read listener gets both names before any write, also in read-only mode.
                    singleValue.mReadDstSettingsListener.onReadCityName(singleValue, mReadCityNameHT, cityNameWatch);
                    if (singleValue.mSettings.mForRead)
                    {
                        //Read only
                        finish(aStatus);
                        return;
                    }
                    //Continues writing
                    mWriteCityNameIndex = 0;
                    // With no city names to write, the request ends here as a success.
                    if (singleValue.mCityNameValueList.isEmpty())
                    {
                        finish(aStatus);
                        return;
                    }
                    // Writing starts at the first entry; onWriteCityName steps mWriteCityNameIndex through
                    // the rest.
                    service.writeCasioCityName(singleValue.mCityNameValueList.get(0));
                }
            }
	
            /**
             * Called when a result of readCasioDstSetting() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadDstSetting(int aStatus, byte[] aValue)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // Same two-read pattern as the city name; this read is started by onWriteDstWatchState,
                // after the DST watch state is written.
                if (mReadDstSettingFirst == null)
                {
                    //First time (for HT)
                    mReadDstSettingFirst = Arrays.copyOf(aValue, aValue.length);
                    service.readCasioDstSetting();
                }
                else
                {
                    //Second time (for Watch)
                    byte[] readDstSettingSecond = Arrays.copyOf(aValue, aValue.length);
                    // The next step is left to the read listener and the callback object, which gets this
                    // instance and the status.
                    singleValue.mReadDstSettingsListener.onReadDstSettings(singleValue,
                            mReadDstSettingFirst, readDstSettingSecond,
                            //passes a copy of the list
                            new ArrayList<byte[]> (singleValue.mLocationAndRadioInformationValueList),
                            new DstWatchStateValuesOnSingleValueCallback(this, aStatus));
                }
            }
	
            /**
             * Called when a result of readLocationAndRadioInformation() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // Both reads go into the list that onWriteDstSetting later writes back entry by entry; it
                // holds the arrays as received, not copies.
                singleValue.mLocationAndRadioInformationValueList.add(aValue);
                if (singleValue.mLocationAndRadioInformationValueList.size() < 2)
                {
                    //Goes to reading the second value.
                    service.readLocationAndRadioInformation((byte)1);
                    return;
                }
                //(Here both values have been read)
                //Goes to writing DST watch state.
                service.writeCasioDstWatchState(singleValue.mDstWatchStateValue);
            }
	
            /**
             * Called when a result readCasioSettingForSensor() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadSettingForSensor(int aStatus, byte[] aValue)
            {
                // Sensor, user profile and tide data follow in that order, each only if its flag is set,
                // and each is written back as read. The read listener gets the very array that is then
                // written, so changes it makes are written too.
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                byte[] readValue = Arrays.copyOf(aValue, aValue.length);
                singleValue.mReadDstSettingsListener.onReadSettingForSensor(singleValue, readValue);
                //Writes same value
                service.writeCasioSettingForSensor(readValue);
            }
	
            /**
             * Called when a result readCasioSettingForUserProfile() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadSettingForUserProfile(int aStatus, byte[] aValue)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                byte[] readValue = Arrays.copyOf(aValue, aValue.length);
                singleValue.mReadDstSettingsListener.onReadSettingForUserProfile(singleValue, readValue);
                //Writes same value
                service.writeCasioSettingForUserProfile(readValue);
            }
	
            /**
             * Called when a result of readCasioTideData() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aUnit Unit of tide data.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadTideData(int aStatus, byte aUnit, byte[] aValue)
            {
                // Whatever the write status, onWriteTideData ends the request.
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                byte[] readValue = Arrays.copyOf(aValue, aValue.length);
                singleValue.mReadDstSettingsListener.onReadTideData(singleValue, readValue);
                //Writes same value
                service.writeCasioTideData((byte)2, readValue);
            }
	
            /**
             * Called when a result of writeCasioCityName() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aUnit City No. on which write was receipted.
             */
            @Override
            public void onWriteCityName(int aStatus, byte aUnit)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // The flag tells which phase this write belongs to: the city-name phase after the HT and
                // watch name reads, or the interleaved phase started by onWriteDstSetting.
                if (singleValue.mSettings.mReadAndWriteCityName)
                {
                    //Writing city name (specific settings)
                    if (++mWriteCityNameIndex < singleValue.mCityNameValueList.size())
                    {
                        service.writeCasioCityName(singleValue.mCityNameValueList.get(mWriteCityNameIndex));
                        return;
                    }
                    // After the last city name the optional sensor, user profile and tide steps follow.
                    if (singleValue.mSettings.mReadAndWriteSettingForSensor)
                    {
                        //Goes to reading sensor setting next
                        service.readCasioSettingForSensor();
                    }
                    else
                    {
                        //Finish
                        finish(aStatus);
                    }
                    return;
                }
                //Writing city name after DST setting
                //Goes to next DST setting writing
                if (++mWriteDstSettingIndex < singleValue.mDstSettingValueList.size())
                {
                    service.writeCasioDstSetting(singleValue.mDstSettingValueList.get(mWriteDstSettingIndex));
                    return;
                }
                //End
                finish(aStatus);
            }

            /**
             * Called when a result of writeCasioDstSetting() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteDstSetting(int aStatus)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // With lists of equal length, each DST setting is followed by the city name at the same
                // index, and onWriteCityName advances to the next setting. With two of each: setting 0,
                // name 0, setting 1, name 1, then finish; location and radio information is not written
                // then.
                if (singleValue.mDstSettingValueList.size() == singleValue.mCityNameValueList.size())
                {
                    //Goes to writing city name
                    service.writeCasioCityName(singleValue.mCityNameValueList.get(mWriteDstSettingIndex));
                    return;
                }
                if (++mWriteDstSettingIndex < singleValue.mDstSettingValueList.size())
                {
                    service.writeCasioDstSetting(singleValue.mDstSettingValueList.get(mWriteDstSettingIndex));
                    return;
                }
                if (!singleValue.mLocationAndRadioInformationValueList.isEmpty())
                {
                    //Goes to writing value at the first position
                    mWriteLocationAndRadioInformationIndex = 0;
                    byte[] value = singleValue.mLocationAndRadioInformationValueList.get(
                            mWriteLocationAndRadioInformationIndex);
                    // A null entry stops the request with status 6, which the caller sees as a failure
                    // because it is not GATT_SUCCESS.
                    if (value == null)
                    {
                        //Missing value
                        finish(6);
                    }
                    else
                    {
                        service.writeLocationAndRadioInformation(value);
                    }
                    return;
                }
                // Without location entries the sequence goes straight to the city name reads, or ends.
                if (singleValue.mSettings.mReadAndWriteCityName)
                {
                    //Goes to reading city name
                    service.readCasioCityName((byte)0);
                    return;
                }
                //Finish
                finish(aStatus);
            }

            /**
             * Called when a result of writeCasioDstWatchState() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteDstWatchState(int aStatus)
            {
                // Next come the two DST setting reads handled in onReadDstSetting.
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                //Goes to reading DST setting
                service.readCasioDstSetting();
            }
	
            /**
             * Called when a result of writeLocationAndRadioInformation() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteLocationAndRadioInformation(int aStatus)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                if (++mWriteLocationAndRadioInformationIndex < singleValue.mLocationAndRadioInformationValueList.size())
                {
                    //Goes to writing next value
                    byte[] value = singleValue.mLocationAndRadioInformationValueList.get(
                            mWriteLocationAndRadioInformationIndex);
                    if (value == null)
                    {
                        //Missing value
                        finish(6);
                    }
                    else
                    {
                        service.writeLocationAndRadioInformation(value);
                    }
                    return;
                }
                //Each field writing is finished.
                //Goes to writing city name
                if (singleValue.mSettings.mReadAndWriteCityName)
                {
                    //Goes to reading city name
                    service.readCasioCityName((byte)0);
                    return;
                }
                //Finish
                finish(aStatus);
            }
	
            /**
             * Called when a result writeCasioSettingForSensor() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteSettingForSensor(int aStatus)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                if (singleValue.mSettings.mReadAndWriteSettingForUserProfile)
                {
                    //Goes to reading setting for user profile next
                    service.readCasioSettingForUserProfile();
                }
                else
                {
                    //End
                    finish(aStatus);
                }
            }
	
            /**
             * Called when a result writeCasioSettingForUserProfile() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteSettingForUserProfile(int aStatus)
            {
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                if (singleValue.mSettings.mReadAndWriteTideData)
                {
                    //Goes to reading tide data next
                    service.readCasioTideData((byte)2);
                }
                else
                {
                    //End
                    finish(aStatus);
                }
            }
	
            /**
             * Called when a result of writeCasioTideData() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aUnit Unit of tide data.
             */
            @Override
            public void onWriteTideData(int aStatus, byte aUnit)
            {
                //Finish
                finish(aStatus);
            }
        }

        /**
         * Continuation for the single-value variant. Status is captured at creation and passed to finish
         * unchanged whenever no further request is made.
         */
        private static final class DstWatchStateValuesOnSingleValueCallback implements Runnable {
            final DstWatchStateValuesOnSingleValueListener parent;

            final int status;

            public DstWatchStateValuesOnSingleValueCallback(DstWatchStateValuesOnSingleValueListener parent, int status) {
                this.parent = parent;
                this.status = status;
            }

            @Override
            public void run() {
                // In read mode nothing is written; the chain either moves on to reading city names from 0
                // or ends.
                if (parent.singleValue.mSettings.mForRead) {
                    if (parent.singleValue.mSettings.mReadAndWriteCityName) {
                        parent.service.readCasioCityName((byte) 0);
                        return;
                    }
                    parent.finish(status);
                    return;
                }
                parent.mWriteDstSettingIndex = 0;
                // An empty list ends the chain here, since no write would be sent and onWriteDstSetting
                // would never fire.
                if (parent.singleValue.mDstSettingValueList.isEmpty()) {
                    parent.finish(status);
                } else {
                    parent.service.writeCasioDstSetting(parent.singleValue.mDstSettingValueList.get(parent.mWriteDstSettingIndex));
                }
            }
        }
    }

    /**
     * Only the low 8 bits are kept, so watch no 256 is stored as 0.
     */
    private static void setDstWatchStateWatchNo(byte[] value, int position, int watchNo) {
        value[position + 0] = (byte)(watchNo & 0xff);
    }

    /**
     * City no is stored as 16-bit little endian, for example 0x1234 gives 0x34 then 0x12. Any bits
     * above 16 are dropped.
     */
    private static void setDstWatchStateCityNo(byte[] value, int position, int cityNo) {
        value[position + 0] = (byte)(cityNo & 0xff);
        value[position + 1] = (byte)((cityNo >>> 8) & 0xff);
    }

    private static void setDstWatchStateDstState(byte[] value, int position, int cityNo, boolean useAutoRep, boolean dstOn, boolean autoDstOn) {
        // For city 65532 with auto DST requested, the DST-on bit is forced off whatever dstOn
        // says. The auto bit is then handled by setDstWatchStateDstStateAuto, which also keeps bit
        // 0x02 clear for this city.
        if (cityNo == 65532 && autoDstOn) {
            setDstWatchStateDstStateDstOn(value, position, false);
        } else {
            setDstWatchStateDstStateDstOn(value, position, dstOn);
        }
        setDstWatchStateDstStateAuto(value, position, cityNo, useAutoRep, autoDstOn);
    }

    /**
     * Bit 0x02 is the auto flag and bit 0x01 (set elsewhere) is DST on. Bit 0x04 is touched only
     * when useAutoRep is true; otherwise it keeps whatever value the byte already had.
     */
    private static void setDstWatchStateDstStateAuto(byte[] value, int position, int cityNo, boolean useAutoRep, boolean autoDstOn) {
        // The auto flag stays off for city no 65532.
        if (autoDstOn && cityNo != 65532) {
            value[position] |= 0x02;
        } else {
            value[position] &= ~0x02;
        }

        if (useAutoRep) {
            if (autoDstOn) {
                value[position] |= 0x04;
            } else {
                value[position] &= ~0x04;
            }
        }
    }

    private static void setDstWatchStateDstStateDstOn(byte[] value, int position, boolean dstOn) {
        if (dstOn) {
            value[position] |= 0x01;
        } else {
            value[position] &= ~0x01;
        }
    }

    /**
     * City numbers 65531 to 65534 never get a DST rule.
     */
    public static boolean isEnableDstRule(int cityNo) {
        // special city numbers that carry no DST rule
        return (cityNo != 65533 &&
                cityNo != 65534 &&
                cityNo != 65531 &&
                cityNo != 65532);
    }

    /**
     * A null or empty value is left as is.
     */
    private static void setLocationAndRadioInformationWatchNo(byte[] value, int watchNo) {
        if (value != null && value.length >= 1) {
            value[0] = (byte)(watchNo & 0xff);
        }
    }

    /**
     * The array is changed in place and the same array is returned. An empty array comes back
     * unchanged, and a null one throws NullPointerException.
     */
    private static byte[] setWatchNoOnCityNameValue(int watchNo, byte[] value) {
        if (value.length > 0) {
            value[0] = (byte)(watchNo & 0xff);
        }
        return value;
    }

    /**
     * Swaps home-time data between two DST watch state arrays, and both arrays are changed in
     * place. The state byte base[2] trades with other[2] when onWT1 is true, or with other[3]
     * otherwise. The city at base offset 4 trades with other offset 4 or 6. Both city numbers are
     * read before either is written, so the swap cannot overwrite a value it still needs.
     */
    private static void replaceCityDataOnDstWatchStateOnWT2City(byte[] base, byte[] other, boolean onWT1) {
        // read city no.
        int dstWatchStateCityNoOther2 = getDstWatchStateCityNo(other, onWT1 ? 4 : 6);
        int dstWatchStateCityNoSelf1 = getDstWatchStateCityNo(base, 4);

        // swap DST state.
        byte dstStateSelf = base[2];
        base[2] = other[onWT1 ? 2 : 3];
        other[onWT1 ? 2 : 3] = dstStateSelf;

        // replace city no.
        setDstWatchStateCityNo(base, 4, dstWatchStateCityNoOther2);
        setDstWatchStateCityNo(other, onWT1 ? 4 : 6, dstWatchStateCityNoSelf1);
    }

    /**
     * When no exchange is required, world-time city 0 is passed instead of cityNoWorldTime. The
     * device time zone is used only if city info comes from the OS time zone and the test-location
     * preference is off.
     */
    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService gattClientService, BluetoothDevice device, int cityNoHomeTime, int cityNoWorldTime, boolean exchangeRequired) {
        boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(gattClientService);
        WatchInfo watchInfo = gattClientService.getWatchInfo(device);

        watchInfo.setCtsLtiDataOnConnect(
                cityNoHomeTime,
                exchangeRequired ? cityNoWorldTime : 0,
                TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() && !useTestLocationForHTCity ? WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB);
    }

    /**
     * Recomputes the DST-on bit only for slots whose auto flag is set. Home time uses state byte 2
     * and watch no at byte 0. Its city is at offset 4 when that watch no is 40 or less, else at
     * offset 6. World time uses state byte 3 and watch no at byte 1. Its city is at offset 8 when
     * that watch no is 40 or less, at 10 when it is 42, and at 12 for anything else.
     */
    private static void updateDstStateIfAutoOn5427(byte[] value, boolean useAutoRep) {
        boolean autoHomeTime = isDstWatchStateDstStateAuto(value, 2, useAutoRep);
        if (autoHomeTime) {
            int wtNo = getDstWatchStateWatchNo(value, 0);

            int cityNoHomeTime;
            if (wtNo <= 40) {
                cityNoHomeTime = getDstWatchStateCityNo(value, 4);

            } else {
                cityNoHomeTime = getDstWatchStateCityNo(value, 6);
            }

            // City 65532 always gets DST off. Other cities rejected by isEnableDstRule are left
            // untouched, so their state byte stays as read.
            if (cityNoHomeTime == 65532) {
                setDstWatchStateDstState(value, 2, cityNoHomeTime, useAutoRep, false, autoHomeTime);

            } else if (isEnableDstRule(cityNoHomeTime)) {
                CityInfo cityInfoHomeTime = getCityInfo(cityNoHomeTime);
                boolean isSummerTime = getDstRules().isSummerTime(cityInfoHomeTime, null);
                setDstWatchStateDstState(value, 2, cityNoHomeTime, useAutoRep, isSummerTime, autoHomeTime);
            }
        }

        boolean autoWorldTime = isDstWatchStateDstStateAuto(value, 3, useAutoRep);
        if (autoWorldTime) {
            int cityNoWorldTime;
            int wtNo = getDstWatchStateWatchNo(value, 1);
            if (wtNo <= 40) {
                cityNoWorldTime = getDstWatchStateCityNo(value, 8);

            } else if (wtNo == 42) {
                cityNoWorldTime = getDstWatchStateCityNo(value, 10);

            } else {
                cityNoWorldTime = getDstWatchStateCityNo(value, 12);
            }

            if (cityNoWorldTime == 65532) {
                setDstWatchStateDstState(value, 3, cityNoWorldTime, useAutoRep, false, autoWorldTime);

            } else if (isEnableDstRule(cityNoWorldTime)) {
                CityInfo cityInfoWorldTime = getCityInfo(cityNoWorldTime);
                boolean isSummerTime = getDstRules().isSummerTime(cityInfoWorldTime, null);
                setDstWatchStateDstState(value, 3, cityNoWorldTime, useAutoRep, isSummerTime, autoWorldTime);
            }
        }
    }

    /**
     * 'DST Watch State' value container class for product with 5 world time cities.
     */
    public static final class DstWatchStateValuesOnWT5City extends
            DstWatchStateValues {

        // ==========================================================================================
        // Constructor and etc.
        // ==========================================================================================
        /**
         * Creates DstWatchStateValuesOnWT5City Object.
         *
         * @param watchState
         *            value of DST Watch State.
         * @param settings
         *            settings for DST watch state.
         * @param listener
         *            read DST settings listener.
         */
        private DstWatchStateValuesOnWT5City(final byte[] watchState, final DstWatchStateSettings settings,
                final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> listener) {

            // mDstWatchStateValueList is created by its field initializer, which runs before this
            // constructor body, so the add here sees a ready list. The other three lists are final
            // and get their only assignment below, so every instance starts with exactly one DST
            // Watch State record and empty setting, city name and location lists.
            mDstWatchStateValueList.add(watchState);
            // CopyOnWriteArrayList lets the lookups iterate a snapshot while a BLE callback
            // appends to the list, without a ConcurrentModificationException.
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

            mSettings = settings;
            mReadDstSettingsListener = listener;
        }

        // ==========================================================================================
        // Field(s)
        // ==========================================================================================
        /** Index of World Time 1. */
        protected static final int WATCH_NO_WT1 = 1;

        /** Index of World Time 2. */
        protected static final int WATCH_NO_WT2 = 2;

        /** Index of World Time 3. */
        protected static final int WATCH_NO_WT3 = 3;

        /** Index of World Time 4. */
        protected static final int WATCH_NO_WT4 = 4;

        /** Index of World Time 5. */
        protected static final int WATCH_NO_WT5 = 5;

        /**
         * Values of "DST Watch State" ( multiple ).
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

        /**
         * Values of "DST Setting" ( multiple ).
         */
        private final List<byte[]> mDstSettingValueList;

        /**
         * Values of "City Name" ( multiple ).
         */
        private final List<byte[]> mCityNameValueList;

        /**
         * Values of "Location & Radio Information" ( multiple ).
         */
        private final List<byte[]> mLocationAndRadioInformationValueList;

        /** DST Watch State's Settings. */
        private final DstWatchStateSettings mSettings;

        /** Listener about reading DST Settings. */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> mReadDstSettingsListener;

        // ==========================================================================================
        // Method(s)
        // ==========================================================================================
        @Override
        public boolean isDstStateHTAuto() {

            // Only the first slot of each record (position 0) is compared with WATCH_NO_HT here; a
            // record carrying Home Time in its second slot is not consulted. The first matching
            // record wins.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (WATCH_NO_HT == getDstWatchStateWatchNo(watchState, 0)) {
                    return isDstWatchStateDstStateAuto(watchState, 2, mSettings.mUseAutoRep);
                }
            }
            // With no record holding Home Time in the first slot, DST state is reported as AUTO.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            // Unlike isDstStateHTAuto, this lookup matches Home Time in either slot of a record.
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Check {@code DST ON} for Watch No out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No".
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return this DST state is {@code DST ON} ? {@code true} or {@code false}.
         *         Return {@code false} if this this watch state values has
         *         unknown DST State value for giving watch no.
         */
        public boolean isDstStateDstOn(final int watchNo) {

            // Each record has two slots. Slot 0 pairs with DST state at position 2 and city no at
            // position 4; slot 1 pairs with position 3 and position 6. Records are scanned in
            // insertion order and, within a record, slot 0 is tried before slot 1, so the first
            // hit decides the result.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == getDstWatchStateWatchNo(watchState, 0)) {
                    return isDstWatchStateDstStateDstOn(watchState, 2);
                } else if (watchNo == getDstWatchStateWatchNo(watchState, 1)) {
                    return isDstWatchStateDstStateDstOn(watchState, 3);
                }
            }
            // No record carries this watch no, including the case of an empty list.
            return false;
        }

        /**
         * Return {@code City No} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return value of {@code City No}.
         *         return {@code -1} if this watch state values has
         *         unknown value for giving watch no.
         */
        public int getCityNo(final int watchNo) {
            // Same slot pairing and first-hit order as isDstStateDstOn: slot 0 gives the city no
            // at position 4, slot 1 the city no at position 6.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == getDstWatchStateWatchNo(watchState, 0)) {
                    return getDstWatchStateCityNo(watchState, 4);
                } else if (watchNo == getDstWatchStateWatchNo(watchState, 1)) {
                    return getDstWatchStateCityNo(watchState, 6);
                }
            }
            // -1 is returned when no record carries this watch no, so callers must test for it
            // before using the value as a city no.
            return -1;
        }

        @Override
        public void requestWriteWfs(
            final ConnectWatchClient client,
            final IOnWriteDstWatchStateValuesListener listener) {

            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValuesOnWT5City.requestWriteWfs()");

            RemoteCasioWatchFeaturesService watchFeaturesService = client.getCasioWatchFeaturesService();
            // Without the service, the listener is notified at once with 6, and nothing is
            // registered or requested. The listener is called directly here and in the callback,
            // so it must not be null.
            if (null == watchFeaturesService) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");

                // notify failed receive
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            // add listener: it reads the DST values, hands them to mReadDstSettingsListener and
            // writes them back, then reports the result
            watchFeaturesService.addListener(new DstWatchStateValuesOnWT5CityListener(this, watchFeaturesService, client, listener));
            // Former inline listener (read the DST Watch State once and reported success without
            // writing), kept for reference:
            // /*
             // *  request read DST Watch State from the watch
             // */
            // IRemoteCasioWatchFeaturesEventListener eventListener = new IRemoteCasioWatchFeaturesEventListenerBase(
                    // watchFeaturesService) {

                // // One-shot callback: it unregisters itself on the first DST Watch State read
                // // result, so a later read on the same service does not reach this listener.
                // @Override
                // public void onReadCasioDstWatchState(
                    // final byte[] watchState,
                    // final int status) {

                    // Log.d(Log.Tag.BLUETOOTH,
                            // "DstWatchStateValuesOnWT5City"
                            // + " - IRemoteCasioWatchFeaturesEventListener.onReadCasioDstWatchState()");

                    // // unregister this listener
                    // watchFeaturesService.removeListener(this);

                    // // On a failed read nothing is stored; the listener was already removed, so no
                    // // further result arrives for this request.
                    // if (BluetoothGatt.GATT_SUCCESS != status) {
                        // Log.d(Log.Tag.BLUETOOTH, "failed to issue a read request");
                        // // notify failed receive
                        // listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.ERROR_WRITING_FAILED_ISSUE);
                        // return;
                    // }

                    // // keep the read DST Watch State
                    // addDstWatchStateValue(watchState);

                    // // notify success completion
                    // listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.SUCCESS_COMPLETION);
                // }
            // };

            // // add listener
            // watchFeaturesService.addListener(eventListener);

            // request read DST Watch State
            watchFeaturesService.readCasioDstWatchState();
        }

        // ------------------------------------------------------------------------------------
        // (for internal use of this class)
        // ------------------------------------------------------------------------------------
        /**
         * Add value of City Name.
         *
         * @param values
         *            value of City Name.
         */
        private void addCityNameValue(final byte[] values) {
            mCityNameValueList.add(values);
        }

        /**
         * Add value of DST Settings.
         *
         * @param values
         *            value of DST Settings.
         */
        private void addDstSettingValue(final byte[] values) {
            mDstSettingValueList.add(values);
        }

        /**
         * Add value of DST Watch State
         *
         * @param values
         *            value of DST Watch State.
         */
        private void addDstWatchStateValue(final byte[] values) {
            // Records are appended, never replaced. Because lookups stop at the first match, an
            // appended record only affects results for watch nos that earlier records do not
            // carry.
            mDstWatchStateValueList.add(values);
        }

        /**
         * Add value of Location & Radio Information.
         *
         * @param values
         *            value of Location & Radio Information.
         */
        private void addLocationAndRadioInformationValue(final byte[] values) {
            mLocationAndRadioInformationValueList.add(values);
        }

        /**
         * Clear value of City Name.
         */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        /**
         * Clear value of DST Settings.
         */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        /**
         * Clear value of DST Watch State
         */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        /**
         * Clear value of Location & Radio Information.
         */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        /**
         * Dump this State
         */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 5 wt city ---");

            Log.Tag tag = Log.Tag.BLUETOOTH;

            // dump watch state array
            for (byte[] watchState : mDstWatchStateValueList) {
                Log.d(tag, "   DST Watch State: " + CasioLibUtil.toHexString(watchState));
            }

            // Settings and city names are logged pairwise by index. City names are logged only
            // when both lists have the same size, which keeps mCityNameValueList.get(index) inside
            // its bounds.
            final int length = mDstSettingValueList.size();
            for (int index = 0; index < length; index++) {

                // dump settings array
                Log.d(tag, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(index)));

                // dump city names array
                if (mCityNameValueList.size() == length) {
                    Log.d(tag, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(index)));
                }
            }

            // dump location & radio information array
            for (byte[] information : mLocationAndRadioInformationValueList) {
                Log.d(tag, "   Location & Radio Info: " + CasioLibUtil.toHexString(information));
            }

        }

        /**
         * Get byte value of 'Next Watch No' that to write watch condition.
         *
         * @return Next No, or {@code -1} if {@code stateListSize} is out of range
         */
        private byte getNextWatchNoFromListSize(final int stateListSize) {
            // The accepted range is 0 to 5, matching the five World Time indexes. Inside it, the
            // size is returned unchanged as a byte (for example, 3 gives 3); 6 or a negative size
            // gives -1.
            if ((stateListSize < 0) || (stateListSize > 5)) {
                return -1;
            }

            return (byte) stateListSize;
        }
        /**
         * Reads the DST values from the watch and writes them back one by one.
         */
        private static final class DstWatchStateValuesOnWT5CityListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            public DstWatchStateValuesOnWT5CityListener(DstWatchStateValuesOnWT5City owner,
                    RemoteCasioWatchFeaturesService service, ConnectWatchClient aConnectWatchClient,
                    IOnWriteDstWatchStateValuesListener aListener)
            {
                this.owner = owner;
                this.service = service;
                this.aConnectWatchClient = aConnectWatchClient;
                this.aListener = aListener;
            }

            public static int getWriteDstSettingIndex(DstWatchStateValuesOnWT5CityListener listener) {
                return listener.mWriteDstSettingIndex;
            }

            public static void setWriteDstSettingIndex(DstWatchStateValuesOnWT5CityListener listener, int writeDstSettingIndex) {
                listener.mWriteDstSettingIndex = writeDstSettingIndex;
            }

            /**
             * Any non-success status ends the whole sequence through finish(). The value is appended
             * before the size check, so the read repeats until three DST state entries are held.
             */
            @Override
            public void onReadDstWatchState(int status, byte[] value) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }

                // The list is shared with the owner, so entries already in it on entry count toward the
                // three.
                owner.mDstWatchStateValueList.add(value);
                if (owner.mDstWatchStateValueList.size() < 3) {
                    service.readCasioDstWatchState();
                    return;
                }


                // When location and radio information is requested, that read chain takes over. Its last
                // callback makes the same listener call and starts the same write-back.
                if (owner.mSettings.mSetLocationAndRadioInformation) {

                    // The watch number comes from how many location entries are already stored. It starts
                    // with the size of an empty list on the first call.
                    service.readLocationAndRadioInformation(owner.getNextWatchNoFromListSize(owner.mLocationAndRadioInformationValueList.size()));
                    return;
                }

                // The listener gets its own ArrayList copies. The byte arrays inside are the same objects
                // that are written back below.
                owner.mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(
                        owner,
                        new ArrayList<>(owner.mDstWatchStateValueList),
                        new ArrayList<>(owner.mLocationAndRadioInformationValueList));

                mWriteDstWatchStateIndex = 0;
                // Index 0 is always present here because the list holds at least three entries.
                service.writeCasioDstWatchState(owner.mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
            }

            @Override
            public void onWriteDstWatchState(int status) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                // The index counts successful writes. After the last one the flow moves on to reading the
                // DST settings.
                mWriteDstWatchStateIndex++;
                if (mWriteDstWatchStateIndex < owner.mDstWatchStateValueList.size()) {
                    service.writeCasioDstWatchState(owner.mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    return;
                }

                service.readCasioDstSetting();
            }

            @Override
            public void onReadDstSetting(int status, byte[] value) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                owner.mDstSettingValueList.add(value);
                // A non-negative next watch number triggers another read. The number itself is only used
                // as a continue/stop signal, because readCasioDstSetting takes no argument.
                if (owner.getNextWatchNoFromListSize(owner.mDstSettingValueList.size()) >= 0) {
                    service.readCasioDstSetting();
                    return;
                }

                // Writing the settings back continues from the callback passed here. onWriteDstSetting
                // advances from mWriteDstSettingIndex, so that index must point at the setting already
                // written.
                owner.mReadDstSettingsListener.onReadDstSettings(owner,
                        new ArrayList<>(owner.mDstSettingValueList),
                        new DstWatchStateValuesOnWT5CityRunnable(this));
            }

            @Override
            public void onWriteDstSetting(int status) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                mWriteDstSettingIndex++;
                if (mWriteDstSettingIndex < owner.mDstSettingValueList.size()) {
                    service.writeCasioDstSetting(owner.mDstSettingValueList.get(mWriteDstSettingIndex));
                    return;
                }

                // Location data is written back only if it was read earlier. City names follow only when
                // enabled. Otherwise the sequence ends with success.
                if (!owner.mLocationAndRadioInformationValueList.isEmpty()) {
                    mWriteLocationAndRadioInformationIndex = 0;
                    service.writeLocationAndRadioInformation(owner.mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    return;
                }

                if (owner.mSettings.mReadAndWriteCityName) {
                    service.readCasioCityName((byte) 0);
                    return;
                }

                finish(status);
            }

            @Override
            public void onReadCityName(int status, byte[] value) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                owner.mCityNameValueList.add(value);
                // The next request index equals the current count, so indexes 0 through 5 are read, six in
                // total.
                if (owner.mCityNameValueList.size() < 6) {
                    service.readCasioCityName((byte) owner.mCityNameValueList.size());
                    return;
                }
                owner.mReadDstSettingsListener.onReadCityName(owner, new ArrayList<>(owner.mCityNameValueList));

                // The names are written back in the order they were read.
                mWriteCityNameIndex = 0;
                service.writeCasioCityName(owner.mCityNameValueList.get(mWriteCityNameIndex));
            }

            @Override
            public void onWriteCityName(int status, byte requestCode) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                mWriteCityNameIndex++;
                if (mWriteCityNameIndex < owner.mCityNameValueList.size()) {
                    service.writeCasioCityName(owner.mCityNameValueList.get(mWriteCityNameIndex));
                    return;
                }

                finish(status);
            }

            @Override
            public void onReadLocationAndRadioInformation(int status, byte[] value) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                owner.mLocationAndRadioInformationValueList.add(value);
                // A negative watch number marks the end of the location reads.
                byte nextWatchNo = owner.getNextWatchNoFromListSize(owner.mLocationAndRadioInformationValueList.size());
                if (nextWatchNo >= 0) {
                    service.readLocationAndRadioInformation(nextWatchNo);
                    return;
                }

                owner.mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(
                        owner,
                        new ArrayList<>(owner.mDstWatchStateValueList),
                        new ArrayList<>(owner.mLocationAndRadioInformationValueList));

                mWriteDstWatchStateIndex = 0;
                service.writeCasioDstWatchState(owner.mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
            }

            @Override
            public void onWriteLocationAndRadioInformation(int status) {
                if (status != GATT_SUCCESS) {
                    finish(status);
                    return;
                }
                mWriteLocationAndRadioInformationIndex++;
                if (mWriteLocationAndRadioInformationIndex < owner.mLocationAndRadioInformationValueList.size()) {
                    service.writeLocationAndRadioInformation(owner.mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    return;
                }

                if (owner.mSettings.mReadAndWriteCityName) {
                    service.readCasioCityName((byte) 0);
                    return;
                }

                finish(status);
            }

            /**
             * Every path of the sequence ends here exactly once per call. The listener is removed before
             * the outcome is reported, so no further service callbacks reach this instance.
             */
            private void finish(int gattStatus) {
                if (gattStatus != GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                }
                service.removeListener(this);
                // The cache and the HT DST preference are updated only on success, and before aListener is
                // told.
                if (gattStatus == GATT_SUCCESS) {
                    aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                    aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(owner.isDstStateHTDstOn());
                }
                aListener.onWriteDstWatchStateValues(gattStatus);
            }

            final DstWatchStateValuesOnWT5City owner;
            final RemoteCasioWatchFeaturesService service;
            final ConnectWatchClient aConnectWatchClient;
            final IOnWriteDstWatchStateValuesListener aListener;
            /**
             * These indexes are separate, so each read/write phase restarts at its own position.
             */
            private int mWriteDstWatchStateIndex = 0;
            private int mWriteDstSettingIndex = 0;
            private int mWriteLocationAndRadioInformationIndex = 0;
            private int mWriteCityNameIndex = 0;
        }

        /**
         * Runnable class which starts writing DST settings for DstWatchStateValuesOnWT5City.
         */
        private static final class DstWatchStateValuesOnWT5CityRunnable implements Runnable
        {
            /**
             * Listener which holds the values to be written.
             */
            final DstWatchStateValuesOnWT5CityListener listener;
	
            /**
             * Constructor.
             * @param aListener Listener which holds the values to be written.
             */
            public DstWatchStateValuesOnWT5CityRunnable(DstWatchStateValuesOnWT5CityListener aListener)
            {
                listener = aListener;
            }
	
            /**
             * Goes to writing all connected watches
             */
            @Override
            public void run()
            {
                // Restarting at 0 lets the listener's onWriteDstSetting step through the list from the
                // first entry.
                listener.mWriteDstSettingIndex = 0;
                listener.service.writeCasioDstSetting(
                        listener.owner.mDstSettingValueList.get(listener.mWriteDstSettingIndex));
            }
        }
    }

    /**
     * 'DST Watch State' value container class for product with 2 world time cities.
     */
    public static final class DstWatchStateValuesOnWT2City extends DstWatchStateValues {

        // ==========================================================================================
        // Constructor and etc.
        // ==========================================================================================
        /**
         * Creates DstWatchStateValuesOnWT2City Object.
         *
         * @param watchState
         *            value of DST Watch State.
         * @param settings
         *            settings for DST watch state.
         * @param listener
         *            read DST settings listener.
         */
        private DstWatchStateValuesOnWT2City(
            final byte[] watchState,
            final DstWatchStateSettings settings,
            final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City> listener) {

            // As in the 5-city class, the field initializer has created mDstWatchStateValueList
            // before this line runs, and the instance starts with one record.
            mDstWatchStateValueList.add(watchState);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

            mSettings = settings;
            mReadDstSettingsListener = listener;
        }

        // ==========================================================================================
        // Field(s)
        // ==========================================================================================
        /**
         * Values of "DST Watch State" ( multiple ).
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

        /**
         * Values of "DST Setting" ( multiple ).
         */
        private final List<byte[]> mDstSettingValueList;

        /**
         * Values of "City Name" ( multiple ).
         */
        private final List<byte[]> mCityNameValueList;

        /**
         * Values of "Location & Radio Information" ( multiple ).
         */
        private final List<byte[]> mLocationAndRadioInformationValueList;

        /**
         * DST Watch State's Settings.
         */
        private final DstWatchStateSettings mSettings;

        /**
         * Listener about reading DST Settings.
         */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City> mReadDstSettingsListener;

        /**
         * Index of World Time 1.
         */
        protected static final int WATCH_NO_WT1 = 0x01;

        /**
         * Index of World Time 2.
         */
        protected static final int WATCH_NO_WT2 = 0x02;

        /**
         * Index of the Home Time three letter code.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 0x06;

        /**
         * Index of the World Time 1 three letter code.
         */
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 0x07;

        /**
         * Index of the World Time 2 three letter code.
         */
        protected static final int WATCH_NO_WT2_THREE_LETTER_CODE = 0x08;

        // ==========================================================================================
        // Method(s)
        // ==========================================================================================
        @Override
        public boolean isDstStateHTAuto() {

            for (byte[] watchState : mDstWatchStateValueList) {
                if (WATCH_NO_HT == getDstWatchStateWatchNo(watchState, 0)) {
                    // Only slot 0 is checked for Home Time; with no match, true (AUTO) is
                    // returned.
                    return isDstWatchStateDstStateAuto(watchState, 2, mSettings.mUseAutoRep);
                }
            }
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            // This matches Home Time in either slot, unlike isDstStateHTAuto.
            return isDstStateDstOn(WATCH_NO_HT);
        }

        @Override
        public void requestWriteWfs(
            final ConnectWatchClient client,
            final IOnWriteDstWatchStateValuesListener listener) {

            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValuesOnWT2City.requestWriteWfs()");

            RemoteCasioWatchFeaturesService watchFeaturesService = client.getCasioWatchFeaturesService();
            // A missing service is reported to the listener with 6 and returns before anything is
            // registered.
            if (null == watchFeaturesService) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");

                // notify failed receive
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            // add listener: it reads the DST values, hands them to mReadDstSettingsListener and
            // writes them back, then reports the result
            watchFeaturesService.addListener(new DstWatchStateValuesOnWT2CityListener(this, watchFeaturesService, client, listener));
            // Former inline listener (read the DST Watch State once and reported success without
            // writing), kept for reference:
            // /*
             // *  request read DST Watch State from the watch
             // */
            // IRemoteCasioWatchFeaturesEventListener eventListener
                    // = new IRemoteCasioWatchFeaturesEventListenerBase(watchFeaturesService) {

                // // The callback removes itself on its first read result, so it handles exactly one
                // // response.
                // @Override
                // public void onReadCasioDstWatchState(
                    // final byte[] watchState,
                    // final int status) {

                    // Log.d(Log.Tag.BLUETOOTH,
                            // "DstWatchStateValuesOnWT2City - IRemoteCasioWatchFeaturesEventListener.onReadCasioDstWatchState()");

                    // // unregister this listener
                    // watchFeaturesService.removeListener(this);

                    // // On failure nothing is stored and the error is reported once.
                    // if (BluetoothGatt.GATT_SUCCESS != status) {
                        // Log.d(Log.Tag.BLUETOOTH, "failed to issue a read request");
                        // // notify failed issue
                        // listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.ERROR_WRITING_FAILED_ISSUE);
                        // return;
                    // }

                    // // keep the read DST Watch State
                    // addDstWatchStateValue(watchState);

                    // // notify success completion
                    // listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.SUCCESS_COMPLETION);
                // }
            // };

            // // add listener
            // watchFeaturesService.addListener(eventListener);

            // request read DST Watch State
            watchFeaturesService.readCasioDstWatchState();
        }

        /**
         * Check {@code DST ON} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return this DST state is {@code DST ON} ? {@code true} or {@code false}.
         *         Return {@code false} if this this watch state values has
         *         unknown DST State value for giving watch no.
         */
        public boolean isDstStateDstOn(final int watchNo) {

            // Records are scanned in insertion order, slot 0 before slot 1. Slot 0 pairs with DST
            // state at position 2 and slot 1 with position 3. false is returned when no record
            // carries the watch no.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == getDstWatchStateWatchNo(watchState, 0)) {
                    return isDstWatchStateDstStateDstOn(watchState, 2);
                } else if (watchNo == getDstWatchStateWatchNo(watchState, 1)) {
                    return isDstWatchStateDstStateDstOn(watchState, 3);
                }
            }
            return false;
        }

        /**
         * Return {@code City No} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return value of {@code City No}.
         *         return {@code -1} if this watch state values has
         *         unknown value for giving watch no.
         */
        public int getCityNo(final int watchNo) {
            // Slot 0 gives the city no at position 4 and slot 1 at position 6; -1 means no record
            // carries the watch no.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == getDstWatchStateWatchNo(watchState, 0)) {
                    return getDstWatchStateCityNo(watchState, 4);
                } else if (watchNo == getDstWatchStateWatchNo(watchState, 1)) {
                    return getDstWatchStateCityNo(watchState, 6);
                }
            }
            return -1;
        }

        // ------------------------------------------------------------------------------------
        // (for internal use of this class)
        // ------------------------------------------------------------------------------------
        /**
         * Add value of City Name.
         *
         * @param values
         *            value of City Name.
         */
        private void addCityNameValue(final byte[] values) {
            mCityNameValueList.add(values);
        }

        /**
         * Add value of DST Settings.
         *
         * @param values
         *            value of DST Settings.
         */
        private void addDstSettingValue(final byte[] values) {
            mDstSettingValueList.add(values);
        }

        /**
         * Add value of DST Watch State
         *
         * @param values
         *            value of DST Watch State.
         */
        private void addDstWatchStateValue(final byte[] values) {
            // Records are appended; earlier records keep precedence in the lookups.
            mDstWatchStateValueList.add(values);
        }

        /**
         * Add value of Location & Radio Information.
         *
         * @param values
         *            value of Location & Radio Information.
         */
        private void addLocationAndRadioInformationValue(final byte[] values) {
            mLocationAndRadioInformationValueList.add(values);
        }

        /**
         * Clear value of City Name.
         */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        /**
         * Clear value of DST Settings.
         */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        /**
         * Clear value of DST Watch State
         */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        /**
         * Clear value of Location & Radio Information.
         */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        /**
         * Dump this State
         */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 2 wt city ---");

            Log.Tag tag = Log.Tag.BLUETOOTH;

            // dump watch state array
            for (byte[] watchState : mDstWatchStateValueList) {
                // Unlike the 5-city dump, each list is logged independently, so lists of different
                // sizes are all printed in full.
                Log.d(tag, "   DST Watch State: " + CasioLibUtil.toHexString(watchState));
            }

            // dump settings array
            for (byte[] values : mDstSettingValueList) {
                Log.d(tag, "   DST Setting: " + CasioLibUtil.toHexString(values));
            }

            // dump location & radio information array
            for (byte[] information : mLocationAndRadioInformationValueList) {
                Log.d(tag, "   Location & Radio Info: " + CasioLibUtil.toHexString(information));
            }

            // dump city names array
            for (byte[] name : mCityNameValueList) {
                Log.d(tag, "   City Name  : " + CasioLibUtil.toHexString(name));
            }

        }

        /**
         * Get byte value of 'Next Watch No' that to write watch condition.
         *
         * @return the 'Next Watch No' to be written, or {@code -1} if {@code stateListSize} is out of range
         */
        private byte getNextWatchNoFromListSize(final int stateListSize) {
            // The accepted range is 0 to 2, matching the two World Time indexes. For example, 2
            // gives 2, while 3 or a negative size gives -1.
            if ((stateListSize < 0) || (stateListSize > 2)) {
                return -1;
            }

            return (byte) stateListSize;
        }
        /**
         * Listener class to implement requestWriteWfs() of DstWatchStateValuesOnWT2City.
         */
        private static final class DstWatchStateValuesOnWT2CityListener extends RemoteWatchFeatureServiceListenerBase
        {
            /**
             * Values to be written.
             */
            final DstWatchStateValuesOnWT2City city;
	
            /**
             * Service access object.
             */
            final RemoteCasioWatchFeaturesService service;
	
            /**
             * For referencing.
             */
            final ConnectWatchClient connectWatchClient;
	
            /**
             * Listener which is called on success/failure result.
             */
            final IOnWriteDstWatchStateValuesListener listener;
	
            /**
             * Position of DST state to be written.
             */
            private int mWriteDstWatchStateIndex = 0;
	
            /**
             * Position of DST setting information to be written.
             */
            private int mWriteDstSettingIndex = 0;
	
            /**
             * Position of location and radio information to be written.
             */
            private int mWriteLocationAndRadioInformationIndex = 0;
	
            /**
             * Position of city name to be written.
             */
            private int mWriteCityNameIndex = 0;
	
            /**
             * Constructor.
             * @param aCity Values to be written.
             * @param aService Service access object.
             * @param aConnectWatchClient For referencing.
             * @param aListener Listener which is called on success/failure result.
             */
            public DstWatchStateValuesOnWT2CityListener(DstWatchStateValuesOnWT2City aCity,
                RemoteCasioWatchFeaturesService aService, ConnectWatchClient aConnectWatchClient,
                IOnWriteDstWatchStateValuesListener aListener)
            {
                // Read results are appended to the lists held by city and never cleared here, so each
                // instance serves one request.
                super();
                city = aCity;
                service = aService;
                connectWatchClient = aConnectWatchClient;
                listener = aListener;
            }
	
            /**
             * Called when the current process is finished.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            private void finish(int aStatus)
            {
                // Same ending as the single-value listener: detach, update the cache and HT DST switch
                // only on success, then report the status.
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                }
		
                //Removes itself
                service.removeListener(this);
		
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    //Sets all remote value to cache
                    connectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
			
                    //Remember HT DST switch
                    connectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(city.isDstStateHTDstOn());
                }
		
                listener.onWriteDstWatchStateValues(aStatus);
            }
	
            /**
             * Called when a result of readCasioCityName() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue City name.
             */
            @Override
            public void onReadCityName(int aStatus, byte[] aValue)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadCityName()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // Six names are read. The next number comes from the first byte of the value just read:
                // below 6 adds 6, otherwise subtracts 5. If that byte is the number read, starting from 0
                // gives 0, 6, 1, 7, 2, 8. Each value needs at least one byte.
                city.mCityNameValueList.add(aValue);
                if (city.mCityNameValueList.size() < 6)
                {
                    //次のCityNameを読み込む(6件まで)
                    byte no = aValue[0];
                    if (no < 6)
                    {
                        no += 6;
                    }
                    else
                    {
                        no -= 5;
                    }
                    service.readCasioCityName(no);
                    return;
                }
                //CityName取得完了
                city.mReadDstSettingsListener.onReadCityName(city,
                        new ArrayList<byte[]>(city.mCityNameValueList));
                //CityNameの書き込み
                mWriteCityNameIndex = 0;
                // The names go back in the order they were read.
                service.writeCasioCityName(city.mCityNameValueList.get(mWriteCityNameIndex));
            }

            /**
             * Called when a result of readCasioDstSetting() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadDstSetting(int aStatus, byte[] aValue)
            {
                final String TAG2 = "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting()";
                Log.d(Tag.BLUETOOTH, TAG2 + " aStatus="+aStatus
                    + ", aValue="+ CasioLibUtil.toHexString(aValue));
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                city.mDstSettingValueList.add(aValue);
                // getNextWatchNo gets the number of settings read so far; a negative result means every
                // watch has been read.
                byte getNextWatchNoFromListSize = city.getNextWatchNoFromListSize(city.mDstSettingValueList.size());
                Log.d(Tag.BLUETOOTH, TAG2 + " getNextWatchNoFromListSize="+getNextWatchNoFromListSize);
                if (getNextWatchNoFromListSize >= 0)
                {
                    //Goes to reading all connected watches
                    service.readCasioDstSetting();
                    return;
                }
                //Goes to writing all connected watches
                city.mReadDstSettingsListener.onReadDstSettings(city,
                        new ArrayList<byte[]>(city.mDstSettingValueList),
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs only when the read listener calls the Runnable; until then no DST
                                // setting is written.
                                mWriteDstSettingIndex = 0;
                                service.writeCasioDstSetting(city.mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
            }
	
            /**
             * Called when a result of readCasioDstWatchState() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadDstWatchState(int aStatus, byte[] aValue)
            {
                // Step order: two DST watch state reads, a location and radio read per watch, watch state
                // writes, DST setting reads, DST setting writes once the Runnable runs, location and radio
                // writes, then, if enabled, six city name reads and writes.
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstWatchState()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                city.mDstWatchStateValueList.add(aValue);
                // Exactly two watch states are read; onWriteDstWatchState writes all of them back. The
                // location reads then start at the watch number getNextWatchNo gives for the current list
                // size.
                if (city.mDstWatchStateValueList.size() < 2)
                {
                    //Goes to reading the second value.
                    service.readCasioDstWatchState();
                    return;
                }
                //(Here both values have been read)
                //Goes to reading all connected watches
                service.readLocationAndRadioInformation(
                        city.getNextWatchNoFromListSize(city.mLocationAndRadioInformationValueList.size()));
            }

            /**
             * Called when a result of readLocationAndRadioInformation() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aValue Value of characteristic.
             */
            @Override
            public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadLocationAndRadioInformation()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                city.mLocationAndRadioInformationValueList.add(aValue);
                // Same counting as onReadDstSetting, on the location list.
                byte getNextWatchNoFromListSize = city.getNextWatchNoFromListSize(city.mLocationAndRadioInformationValueList.size());
                if (getNextWatchNoFromListSize >= 0)
                {
                    //Goes to reading next watch
                    service.readLocationAndRadioInformation(getNextWatchNoFromListSize);
                    return;
                }
                //Goes to writing all connected watches
                city.mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(city,
                        new ArrayList<byte[]>(city.mDstWatchStateValueList),
                        new ArrayList<byte[]>(city.mLocationAndRadioInformationValueList));
                // The read listener gets copies of both lists before anything is written back.
                mWriteDstWatchStateIndex = 0;
                service.writeCasioDstWatchState(city.mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
            }
	
            /**
             * Called when a result of writeCasioCityName() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             * @param aUnit City No. on which write was receipted.
             */
            @Override
            public void onWriteCityName(int aStatus, byte aUnit)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteCityName()"
                    + " aStatus="+aStatus
                    + ", aUnit="+aUnit
                    + ", mWriteCityNameIndex="+mWriteCityNameIndex);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // No sensor, user profile or tide steps follow, unlike the single-value listener.
                if (++mWriteCityNameIndex < city.mCityNameValueList.size())
                {
                    //Goes to writing next city name.
                    service.writeCasioCityName(city.mCityNameValueList.get(mWriteCityNameIndex));
                    return;
                }
                //Finish
                finish(aStatus);
            }
	
            /**
             * Called when a result of writeCasioDstSetting() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteDstSetting(int aStatus)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstSetting()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                if (++mWriteDstSettingIndex < city.mDstSettingValueList.size())
                {
                    //Goes to writing next DST setting.
                    service.writeCasioDstSetting(city.mDstSettingValueList.get(mWriteDstSettingIndex));
                    return;
                }
                //Each DST setting writing was finished.
                //Goes to writing location and radio information
                mWriteLocationAndRadioInformationIndex = 0;
                // An entry exists here, since every location read adds its value before the loop can end.
                service.writeLocationAndRadioInformation(
                        city.mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
            }
	
            /**
             * Called when a result of writeCasioDstWatchState() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteDstWatchState(int aStatus)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstWatchState()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                // After the last watch state write, the DST settings of all watches are read.
                if (++mWriteDstWatchStateIndex < city.mDstWatchStateValueList.size())
                {
                    //Goes to writing next DST watch state
                    service.writeCasioDstWatchState(city.mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    return;
                }
                //All DST watch state writings are finished.
                //Goes to reading DST setting
                service.readCasioDstSetting();
            }
	
            /**
             * Called when a result of writeLocationAndRadioInformation() is obtained.
             * @param aStatus Status of nnBluetoothGattCallback.
             */
            @Override
            public void onWriteLocationAndRadioInformation(int aStatus)
            {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteLocationAndRadioInformation()"
                    + " aStatus="+aStatus);
                if (aStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    finish(aStatus);
                    return;
                }
                if (++mWriteLocationAndRadioInformationIndex < city.mLocationAndRadioInformationValueList.size())
                {
                    //Goes to writing next field
                    service.writeLocationAndRadioInformation(
                            city.mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    return;
                }
                //Each field writing is finished.
                //Goes to writing CityName
                if (city.mSettings.mReadAndWriteCityName)
                {
                    //Goes to reading CityName
                    service.readCasioCityName((byte)0);
                    return;
                }
                //Finish
                finish(aStatus);
            }
        }
    }

  /**
   * Interface.
   * Listener for requesting "Read DST Watch State values".
   */
  public interface IOnReadDstWatchStateValuesListener {

    /**
     * Indicates;
     * Result of reading DST Watch State values.
     */
    public void onReadDstWatchStateValues(int status);
    }

  
  /**
   * Collects the results of one multiple read request, then calls its listener once, either on
   * success or on the first failure.
   */
  public static final class DstWatchStateValuesReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

    // =================================
    // Members
    // =================================
  
    /**
     * Listener for requesting "Read DST Watch State values".
     */
    private IOnReadDstWatchStateValuesListener mListener = null;

    private byte[] mDstWatchStateValue = null;

    private final List<byte[]> mDstWatchStateValueList;

    private final List<byte[]> mDstSettingValueList;

    private final ConnectWatchClient mConnectWatchClient;

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    public DstWatchStateValuesReader(ConnectWatchClient connectWatchClient)
    {
      mConnectWatchClient = connectWatchClient;
      mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

      // Copy-on-write lists let callbacks add entries while other code iterates, without
      // ConcurrentModificationException.
      mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
    }

    /**
     * This returns the live list, not a snapshot. Entries added later are visible to the caller.
     */
    public static List<byte[]> getDstSettingValueList(DstWatchStateValuesReader reader)
    {
      return reader.mDstSettingValueList;
    }

    public static byte[] getDstWatchStateValue(DstWatchStateValuesReader reader)
    {
      return reader.mDstWatchStateValue;
    }

    @Override
    public void onReadDstSetting(int status, byte[] byValueDstSetting)
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstSetting()"
          + " status=" + status
          + ", value=" + CasioLibUtil.toHexString(byValueDstSetting));

      if (status == 0)
      {
        // The value is copied so later changes to the caller's buffer do not reach the stored
        // list. A null value is stored as an empty array, so the list never holds null.
        byte[] result = byValueDstSetting == null ? new byte[0] : Arrays.copyOf(byValueDstSetting, byValueDstSetting.length);
        mDstSettingValueList.add(result);
      }

      notifyOnReadIfNeeded(status);
    }

    @Override
    public void onReadDstWatchState(int status, byte[] byValueDstWatchState)
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstWatchState()"
          + " status=" + status
          + ", value=" + CasioLibUtil.toHexString(byValueDstWatchState));

      if (status == 0)
      {
        byte[] result = byValueDstWatchState == null ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length);
        // The latest successful value replaces any earlier one, while the list below keeps every
        // value. Each gets its own copy, so changing one does not change the other.
        mDstWatchStateValue = result;
        mDstWatchStateValueList.add(byValueDstWatchState == null ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length));
      }

      notifyOnReadIfNeeded(status);
    }

    /**
     * On success this waits until the counts are reached. Any non-zero status detaches and reports
     * that status at once, even if some values were already stored. mListener is never cleared, so
     * a reader serves one request only, and later calls to requestReadWfs get status 6.
     */
    private void notifyOnReadIfNeeded(int status)
    {
      if (status == 0)
      {
        // Success is reported only once at least one DST Watch State result and at least two DST
        // Setting results have arrived, which matches the three entries requested in
        // requestReadWfs. Changing the request's entries means changing these thresholds too, or
        // the listener is never called.
        if (!mDstWatchStateValueList.isEmpty() && mDstSettingValueList.size() >= 2)
        {
          // The reader detaches before notifying, so results that arrive after completion no
          // longer reach this reader or its lists.
          mWatchFeaturesService.removeListener(this);
          mListener.onReadDstWatchStateValues(status);
        }
      }
      else
      {
        mWatchFeaturesService.removeListener(this);
        mListener.onReadDstWatchStateValues(status);
      }
    }

    /**
     * Indicates request Read(Notify) WFS to get data.
     * @param listener
     */
    public void requestReadWfs(IOnReadDstWatchStateValuesListener listener)
    {
      // A second request on the same reader is refused with status 6 and does not disturb the
      // request already running.
      if (mListener != null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader already read request.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      if (mWatchFeaturesService == null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader WatchFeaturesService is null.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesService = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
      if (multipleAllFeaturesService == null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader Multiple all features server is null.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      // The listener is stored and this reader registered before readRequest is sent, so a result
      // delivered right away is not lost, and notifyOnReadIfNeeded always has a listener to call.
      mListener = listener;
      mWatchFeaturesService.addListener(this);

      RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter params = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
      .add((byte) 29)
      .add((byte) 30)
      .add((byte) 30);

      multipleAllFeaturesService.readRequest(params);
    }
    }

  /**
   * Class implementation for DstWatchStateValues on Multiple.
   */
  public static final class DstWatchStateValuesOnMultiple extends DstWatchStateValues {

        //  都市毎必要なValue（都市の数＋0番目の基準やサマータイム中の都市）
        private final List<byte[]> mDstSettingValueList;

    private final List<byte[]> mCityNameValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

  
    private byte[] mSettingForSensorValue = null;

    private byte[] mSettingForUserProfileValue = null;

    private byte[] mTideDataValue = null;

    private final DstWatchStateSettings mSettings;

    private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> mReadDstSettingsListener;

    // For Multiple.
    private byte[] mDstWatchStateValue = null;

    /**
     * Fixed at construction and never updated when settings are later added or cleared.
     */
    private final int mWtSize;

    // =================================
    // Constructors
    // =================================

    /**
     * Creates new instance of DstWatchStateValuesOnMultiple
     * from the values read by the reader.
     */
    private DstWatchStateValuesOnMultiple(DstWatchStateValuesReader reader,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> listener)
    {
      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
      mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

      mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

      mSettings = settings;
      mReadDstSettingsListener = listener;

      // The number of DST Setting values read, minus one. For example, two settings give 1. An
      // empty list gives -1.
      mWtSize = DstWatchStateValuesReader.getDstSettingValueList(reader).size() - 1;
      
      // This shares the reader's array reference rather than copying it, so the reader and this
      // instance see the same bytes.
      mDstWatchStateValue = DstWatchStateValuesReader.getDstWatchStateValue(reader);
      // Settings are added in the order the reader received them, so index 0 is the first DST
      // Setting result.
      for (byte[] value : (List<byte[]>) DstWatchStateValuesReader.getDstSettingValueList(reader))
      {
        addDstSettingValue(value);
      }
    }

    // =================================
    // Accessors
    // =================================
    public static List getCityNameValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mCityNameValueList;
    }

    public static List getDstSettingValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mDstSettingValueList;
    }

    public static byte[] getDstWatchStateValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mDstWatchStateValue;
    }

    public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mLocationAndRadioInformationValueList;
    }

    public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mReadDstSettingsListener;
    }

    public static byte[] getSettingForSensorValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettingForSensorValue;
    }

    public static byte[] getSettingForUserProfileValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettingForUserProfileValue;
    }

    public static DstWatchStateSettings getSettings(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettings;
    }

    public static byte[] getTideDataValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mTideDataValue;
    }

    public static int getWtSize(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mWtSize;
    }

    public static void setSettingForSensorValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mSettingForSensorValue = value;
    }

    public static void setSettingForUserProfileValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mSettingForUserProfileValue = value;
    }

    public static void setTideDataValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mTideDataValue = value;
    }

    public static void accessAddCityNameValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.addCityNameValue(value);
    }

    public static void accessAddLocationAndRadioInformationValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.addLocationAndRadioInformationValue(value);
    }

    public static void accessClearCityNameValue(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.clearCityNameValue();
    }

    public static void accessClearLocationAndRadioInformationValue(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.clearLocationAndRadioInformationValue();
    }

    public static void accessDump(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.dump();
    }

    public static boolean accessIsDstStateWTDstOn(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.isDstStateWTDstOn();
    }

  
    // =================================
    // Methods (private)
    // =================================
    private void addCityNameValue(byte[] value)
    {
      mCityNameValueList.add(value);
    }

  
    private void addDstSettingValue(byte[] value)
    {
      mDstSettingValueList.add(value);
    }

    
    private void addLocationAndRadioInformationValue(byte[] value)
    {
      mLocationAndRadioInformationValueList.add(value);
    }

    private void clearCityNameValue()
    {
      mCityNameValueList.clear();
    }

    
    private void clearLocationAndRadioInformationValue()
    {
      mLocationAndRadioInformationValueList.clear();
    }

    private void dump()
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
      Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
      
      int dstSettingSize = mDstSettingValueList.size();
      for (int i = 0; i < dstSettingSize; i++)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
        // City names are printed only when their count equals the DST Setting count, so the two
        // lists pair by index.
        if (mCityNameValueList.size() == dstSettingSize)
        {
          Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
        }
      }

      int radioInfoSize = mLocationAndRadioInformationValueList.size();
      for (int i = 0; i < radioInfoSize; i++)
      {
        Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
      }

      if (mSettingForSensorValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   Setting for Sensor: " + CasioLibUtil.toHexString(mSettingForSensorValue));

      if (mSettingForUserProfileValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   Setting for User Profile: " + CasioLibUtil.toHexString(mSettingForUserProfileValue));

      if (mTideDataValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   TIDE Data: " + CasioLibUtil.toHexString(mTideDataValue));
    }

    /**
     * Indicates;
     * DST State (DST On) of WT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    private boolean isDstStateWTDstOn()
    {
      // The WT flag is read at index 3 of the DST Watch State value, where HT uses index 2.
      return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
    }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                //  service is not found.
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Status 6 is reported when the service is missing. No listener has been added
                // yet, so there is nothing to remove.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            final RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {
                //  マルチで何度送ったかを数える用
                private int mWriteDstWatchStateCount = 0;
                //  マルチで何度送ったかを数える用
                private int mWriteDstSettingCount = 0;
                //  マルチで何度送ったかを数える用
                private int mWriteLocationAndRadioInformationCount = 0;
                private boolean mReadCityName = false;
                private boolean mWriteCityName = false;
                private int mWriteCityNameCount = 0;
                private int mWriteSettingForSensorCount = 0;
                private int mWriteSettingForUserProfileCount = 0;
                private int mWriteTideDataCount = 0;

                @Override
                public void nextStepIfNeeded() {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple nextStepIfNeeded() forRead=" + DstWatchStateValuesOnMultiple.this.mSettings.mForRead
                            + ", count DWS=" + mWriteDstWatchStateCount
                            + ", DS=" + mWriteDstSettingCount
                            + ", L&RI=" + mWriteLocationAndRadioInformationCount
                            + ", CN=" + mWriteCityNameCount
                            + ", SFS=" + mWriteSettingForSensorCount
                            );
                    if (!DstWatchStateValuesOnMultiple.this.mSettings.mForRead) {
                        //  値書き込みの場合

                        if (mWriteDstWatchStateCount < 1) {
                            //  DST WatchState書き込みがまだ
                            return;
                        }
                        // An empty DST setting list passes this check immediately.
                        if (mWriteDstSettingCount < getDstSettingValueList(DstWatchStateValuesOnMultiple.this).size()) {
                            //  DST設定書き込みがまだ
                            return;
                        }
                        if (!getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).isEmpty()) {
                            //  地域・電波情報が必要で
                            if (mWriteLocationAndRadioInformationCount == 0) {
                                //  地域・電波情報書き込みがまだ

                                final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                                for (byte[] value: (List<byte[]>) getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this)) {
                                    multipleParams.add((byte) 36, value);
                                }
                                multipleAllFeaturesServer.writeRequest(multipleParams);
                                return;
                            }
                            // One write callback is expected per location and radio entry.
                            if (mWriteLocationAndRadioInformationCount < getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).size()) {
                                //  書き込みがまだのものがある場合
                                return;
                            }
                        }
                    }
                    if (!mReadCityName) {
                        //  都市名の読み込みがまだ
                        final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteCityName) {
                            //  都市名の読み込み指定があり
                            multipleParams.add((byte) 31, (byte) 0x00);
                            for (int i = 0; i < getWtSize(DstWatchStateValuesOnMultiple.this); i++) {
                                multipleParams.add((byte) 31, (byte) (i+1));
                            }
                        }
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForSensor) {
                            multipleParams.add((byte) 47);
                        }
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForUserProfile) {
                            multipleParams.add((byte) 69);
                        }
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteTideData) {
                            multipleParams.add((byte) 46);
                        }
                        // The flag is set before sending so that re-entry does not read again. If
                        // nothing was requested, the flow falls through to the completion checks.
                        mReadCityName = true;
                        if (!multipleParams.isEmpty()) {
                            multipleAllFeaturesServer.readRequest(multipleParams);
                            //  都市名の読み込みを開始
                            return;
                        }
                    }

                    // This waits until all wtSize+1 city names have been received, for example 3
                    // when wtSize is 2.
                    if ((DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteCityName &&
                            getCityNameValueList(DstWatchStateValuesOnMultiple.this).size() < getWtSize(DstWatchStateValuesOnMultiple.this) + 1)
                        ||
                        (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForSensor &&
                                getSettingForSensorValue(DstWatchStateValuesOnMultiple.this) == null)
                    ) {
                        //  WT機種の都市ごとのパラメーターが必要で、まだ受信されていない物がある場合
                        return;
                    }

                    if ((DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForUserProfile &&
                            getSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this) == null)
                        ||
                        (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteTideData &&
                            getTideDataValue(DstWatchStateValuesOnMultiple.this) == null)
                    ) {
                        //  必要なパラメーターが、まだ受信されていない物がある場合
                        return;
                    }

                    //  完了（読み込み終了）
                    if (!DstWatchStateValuesOnMultiple.this.mSettings.mForRead) {
                        //  書き込みの場合
                        if (!mWriteCityName) {
                            //  都市の時刻設定がまだ
                            final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                            if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteCityName) {
                                // The city names are written back as they were read, one entry per
                                // city including index 0.
                                for (byte[] cityNamesInWatchInfo : (List<byte[]>) getCityNameValueList(DstWatchStateValuesOnMultiple.this)) {
                                    multipleParams.add((byte) 31, cityNamesInWatchInfo);
                                }
                            }
                            if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForSensor) {
                                multipleParams.add((byte) 47, getSettingForSensorValue(DstWatchStateValuesOnMultiple.this));
                            }
                            if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForUserProfile) {
                                multipleParams.add((byte) 69, getSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this));
                            }
                            if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteTideData) {
                                multipleParams.add((byte) 46, getTideDataValue(DstWatchStateValuesOnMultiple.this));
                            }
                            // The flag is set before sending so the write-back happens once. With
                            // nothing to write, the flow goes on to finish.
                            mWriteCityName = true;
                            if (!multipleParams.isEmpty()) {
                                multipleAllFeaturesServer.writeRequest(multipleParams);
                                return;
                            }
                        }
                        // One write callback is expected per city name entry.
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteCityName &&
                                mWriteCityNameCount < getCityNameValueList(DstWatchStateValuesOnMultiple.this).size()
                        ) {
                            //  都市名の書き込みがまだ
                            return;
                        }
                        // Each single value needs at least one write callback before finishing.
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForSensor &&
                            mWriteSettingForSensorCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteSettingForUserProfile &&
                            mWriteSettingForUserProfileCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                        if (DstWatchStateValuesOnMultiple.this.mSettings.mReadAndWriteTideData &&
                            mWriteTideDataCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                    }
                    // In read mode this is reached after all requested reads; in write mode, after
                    // the write-back.
                    finish(0);
                }

                private void finish(int status) {
                    //  処理終了（リスナー削除、コールバック）
                    if (status != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    // The listener is removed on both success and failure, so no later callback
                    // can drive this sequence again.
                    service.removeListener(this);
                    if (status == 0) {
                        // The connection cache and the stored HT DST flag are updated only on
                        // success.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnMultiple.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(status);
                }

                @Override
                public void onReadTideData(int status, byte aWT,
                                                        final byte[] a_DST_TideData) {
                    //  満潮・干潮情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        // The value is stored before nextStepIfNeeded runs, because that method
                        // checks it for null.
                        setTideDataValue(DstWatchStateValuesOnMultiple.this, a_DST_TideData);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadTideData(DstWatchStateValuesOnMultiple.this, a_DST_TideData);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadLocationAndRadioInformation(
                        int status,
                        final byte[] a_DST_locationAndRadioInformation
                ) {
                    //  ロケーション＆ラジオ情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        //  地域・電波情報
                        DstWatchStateValuesOnMultiple.this.addLocationAndRadioInformationValue(a_DST_locationAndRadioInformation);
                        // This fires only when the list reaches exactly wtSize+1 entries. Reads
                        // then either continue in read mode or trigger the WatchState and DST
                        // setting writes.
                        if (getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).size() == getWtSize(DstWatchStateValuesOnMultiple.this) + 1) {
                            //  全都市分読み込み完了したとき
                            if (DstWatchStateValuesOnMultiple.this.mSettings.mForRead) {
                                //  読み込みだけ
                                nextStepIfNeeded();
                            } else {
                                //  地域・電波情報の読み込み後は、DST WatchStateとDST設定の書き込みへ
                                RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                        .add((byte) 29, DstWatchStateValuesOnMultiple.this.mDstWatchStateValue);
                                // The DST settings follow the WatchState in the same request, as
                                // in the direct write path.
                                for (byte[] value: (List<byte[]>) getDstSettingValueList(DstWatchStateValuesOnMultiple.this)) {
                                    parameter.add((byte) 30, value);
                                }
                                multipleAllFeaturesServer.writeRequest(parameter);
                            }
                        }
                    }
                }

                @Override
                public void onReadCityName(int status, final byte[] a_DST_CityName) {
                    //  都市名情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        DstWatchStateValuesOnMultiple.this.addCityNameValue(a_DST_CityName);
                        // The read listener gets one copy of the full list once all names are in.
                        // nextStepIfNeeded still runs on every name.
                        if (getCityNameValueList(DstWatchStateValuesOnMultiple.this).size() == getWtSize(DstWatchStateValuesOnMultiple.this) + 1) {
                            //  読み込み完了
                            getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadCityName(DstWatchStateValuesOnMultiple.this, new ArrayList<byte[]>(getCityNameValueList(DstWatchStateValuesOnMultiple.this)));
                        }
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadSettingForUserProfile(int status, byte[] a_DST_forUserProfile) {
                    //  ユーザプロファイルごとのパラメーター 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        setSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this, a_DST_forUserProfile);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadSettingForUserProfile(DstWatchStateValuesOnMultiple.this, a_DST_forUserProfile);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadSettingForSensor(int status, byte[] a_DST_forSensor) {
                    //  センサーごとのパラメーター 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        // Storing the value first lets the null check in nextStepIfNeeded pass.
                        setSettingForSensorValue(DstWatchStateValuesOnMultiple.this, a_DST_forSensor);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadSettingForSensor(DstWatchStateValuesOnMultiple.this, a_DST_forSensor);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteTideData(int status, byte aWT) {
                    //  満潮・干潮情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteTideDataCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int status) {
                    //  ロケーション＆ラジオ情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteLocationAndRadioInformationCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteCityName(int status, byte aWT) {
                    //  都市名情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteCityNameCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteSettingForUserProfile(int status) {
                    //  ユーザプロファイルごとのパラメーター 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteSettingForUserProfileCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteSettingForSensor(int status) {
                    //  センサーごとのパラメーター 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteSettingForSensorCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteDstWatchState(int status) {
                    //  マルチ書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteDstWatchStateCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteDstSetting(int status) {
                    //  マルチ書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteDstSettingCount++;
                        // After the last DST setting, the sequence pauses until the read listener
                        // runs the given Runnable. Nothing proceeds until it does. The listener
                        // receives a copy of the location list, so later appends do not change
                        // what it holds.
                        if (mWriteDstSettingCount == getDstSettingValueList(DstWatchStateValuesOnMultiple.this).size()) {
                            //  DST設定書き込み完了したとき
                            getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onWriteDstSettings(
                                    DstWatchStateValuesOnMultiple.this,
                                    new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this)),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            nextStepIfNeeded();
                                        }
                                    }
                            );
                        } else {
                            nextStepIfNeeded();
                        }
                    }
                }
            };
            // The listener must be registered before any request is sent, or the first responses
            // would be missed.
            service.addListener(listener);

            // In read mode nextStepIfNeeded skips every write check and goes straight to the read
            // phase.
            if (mSettings.mForRead) {
                //  読み込みのみ
                listener.nextStepIfNeeded();
            } else {
                //  書き込みの場合
                if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState &&
                        mLocationAndRadioInformationValueList.isEmpty()
                ) {
                    //  先に、地域・電波情報を読込みが指定されていて、地域・電波情報が無い
                    final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                    // Index 0 plus one index per WT city. For example, mWtSize 2 requests indexes
                    // 0, 1 and 2, and the writes start once 3 entries have arrived.
                    multipleParams.add((byte) 36, (byte) 0x00);
                    for (int i = 0; i < mWtSize; i++) {
                        multipleParams.add((byte) 36, (byte) (i+1));
                    }
                    multipleAllFeaturesServer.readRequest(multipleParams);
                } else {
                    //  DST WatchStateの書き込みから
                    final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                        .add((byte) 29, mDstWatchStateValue)
                        ;
                    // The DST settings go in the same request after the WatchState.
                    // nextStepIfNeeded then waits for one WatchState callback and one DstSetting
                    // callback per entry.
                    for (byte[] value: mDstSettingValueList) {
                        multipleParams.add((byte) 30, value);
                    }
                    multipleAllFeaturesServer.writeRequest(multipleParams);
                }
            }
        }

    /**
     * Indicates;
     * DST State (DST Auto Rep) of HT is enabled/disabled.
     * @return  boolean "true" means Auto Rep enabled.
     * @return  boolean "false" means Auto Rep disabled.
     */
    @Override
    public boolean isDstStateHTAuto()
    {
      // The Auto Rep result also depends on mSettings.mUseAutoRep, not only on the stored bytes.
      return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
    }

    /**
     * Indicates;
     * DST (DST On) of HT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    @Override
    public boolean isDstStateHTDstOn()
    {
      return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
    }

        /**
         * The private constructor means only code inside DstWatchStateValuesCreator can subclass
         * this. nextStepIfNeeded is exposed so requestWriteWfs can start the anonymous listener
         * directly.
         */
        public abstract class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            private RemoteWatchFeatureServiceListenerInner() {}

            public abstract void nextStepIfNeeded();
        }
    }

  /**
   * Keeps a list of DST Watch State values, each holding two Watch No. slots, and looks up flags
   * and city numbers by Watch No.
   */
  public static final class DstWatchStateValuesOnQW3599 extends DstWatchStateValues {

    /**
     * Indicates Watch No. for HT (three-letter code) on QW-3599.
     */
    protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 6;

    /**
     * Indicates Watch No. for WT1 on QW-3599.
     */
    protected static final int WATCH_NO_WT1 = 1;

    /**
     * Indicates Watch No. for WT1 (three-letter code) on QW-3599.
     */
    protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 7;

    // =================================
    // Members
    // =================================
  
    private final List<byte[]> mDstWatchStateValueList;

    private final List<byte[]> mDstSettingValueList;

    private final List<byte[]> mCityNameValueList;

  
    private final List<byte[]> mLocationAndRadioInformationValueList;

  
    private final DstWatchStateSettings mSettings;

    private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> mReadDstSettingsListener;

    
    // =================================
    // Constructors
    // =================================


    /**
     * Creates new instance of DstWatchStateValues
     * for QW-3599 BLE.
     */
    private DstWatchStateValuesOnQW3599(byte[] byDstWatchStateValue,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> listener)
    {
      mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
      // The list starts with exactly the value passed in, before any further values are added.
      mDstWatchStateValueList.add(byDstWatchStateValue);

      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
      mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

      mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

      mSettings = settings;
      mReadDstSettingsListener = listener;
    }

    // =================================
    // Accessors
    // =================================
    public static List getCityNameValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mCityNameValueList;
    }

    public static List getDstSettingValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mDstSettingValueList;
    }

    public static List getDstWatchStateValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mDstWatchStateValueList;
    }

    public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mLocationAndRadioInformationValueList;
    }

    public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mReadDstSettingsListener;
    }

    public static DstWatchStateSettings getSettings(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mSettings;
    }

    public static void accessAddCityNameValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addCityNameValue(value);
    }

    public static void accessAddDstSettingValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addDstSettingValue(value);
    }

    public static void accessAddDstWatchStateValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addDstWatchStateValue(value);
    }

    public static void accessAddLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addLocationAndRadioInformationValue(value);
    }

    public static void accessClearCityNameValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearCityNameValue();
    }

    public static void accessClearDstSettingValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearDstSettingValue();
    }

    public static void accessClearDstWatchStateValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearDstWatchStateValue();
    }

    public static void accessClearLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearLocationAndRadioInformationValue();
    }

    public static void accessDump(DstWatchStateValuesOnQW3599 qw)
    {
      qw.dump();
    }

    public static byte accessGetNextWatchNoFromListSize(DstWatchStateValuesOnQW3599 qw, int dstStateValueListSize)
    {
      return qw.getNextWatchNoFromListSize(dstStateValueListSize);
    }

    // =================================
    // Methods (private, internal)
    // =================================

    /**
     * Gets the next Watch No. from current list size.
     * @return the Watch No. (HT or WT1), or -1 if out of range.
     */
    private byte getNextWatchNoFromListSize(int dstStateValueListSize)
    {
      // Only sizes from WATCH_NO_HT to WATCH_NO_WT1 map to a Watch No. Size 0 gives 0 (HT) and 1
      // gives 1 (WT1). A size of 2 or more, or a negative size, gives -1. The three-letter-code
      // numbers 6 and 7 are never returned here.
      if ((dstStateValueListSize >= WATCH_NO_HT) && (dstStateValueListSize <= WATCH_NO_WT1))
      {
        return (byte) dstStateValueListSize;
      }
      else
      {
        return (byte) -1;
      }
    }

    /**
     * Indicates;
     * DST State (DST On) of specified watch is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    public boolean isDstStateDstOn(int watchNo)
    {
      // Each DST Watch State value carries two Watch No. slots. Slot 0 pairs with DST flag index 2
      // and slot 1 with index 3. The first value in list order whose slot matches decides the
      // result. If no slot matches, the result is false.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (getDstWatchStateWatchNo(mDstWatchStateValue, 0) == watchNo)
        {
          return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
        }
        if (getDstWatchStateWatchNo(mDstWatchStateValue, 1) == watchNo)
        {
          return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
        }
      }
      return false;
    }

    /**
     * Gets the CityNo value of specified watch.
     * @param watchNo
     * @return city no, or -1 if not found.
     */
    public int getCityNo(int watchNo)
    {
      // Slot 0 pairs with city index 4 and slot 1 with city index 6. The first match in list order
      // wins, and -1 means no slot holds the watch.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (getDstWatchStateWatchNo(mDstWatchStateValue, 0) == watchNo)
        {
          return getDstWatchStateCityNo(mDstWatchStateValue, 4);
        }
        if (getDstWatchStateWatchNo(mDstWatchStateValue, 1) == watchNo)
        {
          return getDstWatchStateCityNo(mDstWatchStateValue, 6);
        }
      }
      return -1;
    }

    // =================================
    // Methods (private)
    // =================================
    private void addCityNameValue(byte[] value)
    {
      mCityNameValueList.add(value);
    }

  
    private void addDstSettingValue(byte[] value)
    {
      mDstSettingValueList.add(value);
    }

    private void addDstWatchStateValue(byte[] value)
    {
      mDstWatchStateValueList.add(value);
    }

    
    private void addLocationAndRadioInformationValue(byte[] value)
    {
      mLocationAndRadioInformationValueList.add(value);
    }

    private void clearCityNameValue()
    {
      mCityNameValueList.clear();
    }

    
    private void clearDstSettingValue()
    {
      mDstSettingValueList.clear();
    }

    private void clearDstWatchStateValue()
    {
      mDstWatchStateValueList.clear();
    }

    private void clearLocationAndRadioInformationValue()
    {
      mLocationAndRadioInformationValueList.clear();
    }

    private void dump()
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for QW-3599 ---");
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
      }
      for (byte[] mDstSettingValue : mDstSettingValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValue));
      }
      for (byte[] mLocationAndRadioInformationValue : mLocationAndRadioInformationValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValue));
      }
      for (byte[] mCityNameValue : mCityNameValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValue));
      }
    }

    /**
     * Indicates;
     * DST State (DST Auto Rep) of HT is enabled/disabled.
     * @return  boolean "true" means Auto Rep enabled.
     * @return  boolean "false" means Auto Rep disabled.
     */
    @Override
    public boolean isDstStateHTAuto()
    {
      // Only slot 0 is checked for HT, so an HT entry held in slot 1 is not seen here and the
      // default applies.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (getDstWatchStateWatchNo(mDstWatchStateValue, 0) == WATCH_NO_HT)
        {
          return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
        }
      }
      // Auto Rep counts as enabled when no value carries HT in slot 0.
      return true;  // default when HT is not found
    }

    /**
     * Indicates;
     * DST (DST On) of HT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    @Override
    public boolean isDstStateHTDstOn()
    {
      return isDstStateDstOn(WATCH_NO_HT);
    }

    /**
     * Indicates request Write WFS to update values.
     * @param connectWatchClient
     * @param listener
     */
    @Override
    public void requestWriteWfs(final ConnectWatchClient connectWatchClient, 
        final IOnWriteDstWatchStateValuesListener listener)
    {
      final String methodName = "DstWatchStateValuesOnQW3599.requestWriteWfs()";
      Log.d(Log.Tag.BLUETOOTH, methodName);

      final RemoteCasioWatchFeaturesService watchFeaturesService
      = connectWatchClient.getCasioWatchFeaturesService();
      if (watchFeaturesService == null)
      {
        Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
        // Status 6 is the same value the reader uses to refuse a request.
        listener.onWriteDstWatchStateValues(6);
        return;
      }
    
      // The listener reads the DST values, hands them to mReadDstSettingsListener and writes
      // them back, then reports the result.
      watchFeaturesService.addListener(new DstWatchStateValuesOnQW3599Listener(this, watchFeaturesService, connectWatchClient, listener));
      // Former inline listener (called requestReadFromWatch, which nothing defines), kept for reference:
      // // This one-shot listener removes itself on the first DST Watch State result. Only an empty
      // // or null value ends the write here, passing the status through to the listener. Any other
      // // value continues by reading settings, and the write listener is not called from this point.
      // watchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()
      // {
        // @Override
        // public void onReadDstWatchState(int status, byte[] byValueDstWatchState)
        // {
          // watchFeaturesService.removeListener(this);
          // byte[] result = (byValueDstWatchState == null) ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length);
          // Log.d(Log.Tag.BLUETOOTH, methodName + "::onReadDstWatchState(status=" + status
              // + ", byValueDstWatchState=" + CasioLibUtil.toHexString(result)
          // + ")");
          // if (result.length == 0)
          // {
            // listener.onWriteDstWatchStateValues(status);
            // return;
          // }
          // mReadDstSettingsListener.requestReadFromWatch(connectWatchClient, DstWatchStateValuesOnQW3599.this);
        // }
      // });
      // The read is issued only after the listener is added, so its response cannot arrive
      // unobserved.
      watchFeaturesService.readCasioDstWatchState();
    }
        /**
         * Drives one chain of BLE requests, where each callback issues the next one. The order is: DST
         * watch states and location info are read, the watch states are written, the DST settings are read
         * and then written, then the location info is written, and city names are read and written if
         * enabled. Any nonzero status ends the chain at once.
         */
        private static final class DstWatchStateValuesOnQW3599Listener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
            private int mWriteCityNameIndex = 0;
            private int mWriteDstSettingIndex = 0;
            private int mWriteDstWatchStateIndex = 0;
            private int mWriteLocationAndRadioInformationIndex = 0;
            final ConnectWatchClient aConnectWatchClient;
            final IOnWriteDstWatchStateValuesListener listener;
            final DstWatchStateValuesOnQW3599 outer;
            final RemoteCasioWatchFeaturesService service;

            public DstWatchStateValuesOnQW3599Listener(DstWatchStateValuesOnQW3599 qw, RemoteCasioWatchFeaturesService service, ConnectWatchClient client, IOnWriteDstWatchStateValuesListener listener) {
                this.outer = qw;
                this.service = service;
                this.aConnectWatchClient = client;
                this.listener = listener;

            }

            // Accessors for the runnable that starts writing the DST settings
            public static int getWriteDstSettingIndex(DstWatchStateValuesOnQW3599Listener o) {
                return o.mWriteDstSettingIndex;
            }

            public static void setWriteDstSettingIndex(DstWatchStateValuesOnQW3599Listener o, int writeDstSettingIndex) {
                o.mWriteDstSettingIndex = writeDstSettingIndex;
            }

            /**
             * The listener is removed first so no later callback re-enters the chain. On success, the
             * cache and HT DST flag are stored before the caller is told the status.
             */
            private void finish(int aStatus) {
                if (aStatus != 0) {
                    Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                }
                this.service.removeListener(this);
                if (aStatus == 0) {
                    this.aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                    this.aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(this.outer.isDstStateHTDstOn());
                }
                this.listener.onWriteDstWatchStateValues(aStatus);
            }

            @Override
            public void onReadCityName(int aStatus, byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.outer.mCityNameValueList.add(aValue);
                // Exactly four city names are read before any of them is written.
                if (this.outer.mCityNameValueList.size() < 4) {
                    // The next city number comes from the first byte of the one just read: below 6 adds 6,
                    // otherwise subtracts 5. Starting from 0 this reads cities 0, 6, 1, 7.
                    int i = aValue[0];
                    if (i < 6) {
                        i += 6;
                    } else {
                        i -= 5;
                    }
                    this.service.readCasioCityName((byte) i);
                    return;
                }
                // The listener gets a copy. The writes below use the outer list, so changes made to the
                // copy are never written.
                this.outer.mReadDstSettingsListener.onReadCityName(this.outer, new ArrayList(this.outer.mCityNameValueList));
                this.mWriteCityNameIndex = 0;
                this.service.writeCasioCityName(this.outer.mCityNameValueList.get(this.mWriteCityNameIndex));
            }

            @Override
            public void onReadDstSetting(int aStatus, byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.outer.mDstSettingValueList.add(aValue);
                // Only the sign matters here. A negative watch number means every DST setting has been
                // read; otherwise another one is requested.
                byte getNextWatchNoFromListSize = this.outer.getNextWatchNoFromListSize(this.outer.mDstSettingValueList.size());
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + ((int) getNextWatchNoFromListSize));
                if (getNextWatchNoFromListSize >= 0) {
                    this.service.readCasioDstSetting();
                } else {
                    // Writing waits until the listener runs this continuation. Until it does, nothing else
                    // is requested and finish is not called.
                    this.outer.mReadDstSettingsListener.onReadDstSettings(this.outer, new ArrayList(this.outer.mDstSettingValueList), new DstWatchStateValuesOnQW3599Runnable(this));
                }
            }

            @Override
            public void onReadDstWatchState(int aStatus, byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.outer.mDstWatchStateValueList.add(aValue);
                // The watch number comes from how many location entries are already held, so reads
                // continue from where that list stands.
                this.service.readLocationAndRadioInformation(this.outer.getNextWatchNoFromListSize(this.outer.mLocationAndRadioInformationValueList.size()));
            }

            @Override
            public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.outer.mLocationAndRadioInformationValueList.add(aValue);
                byte getNextWatchNoFromListSize = this.outer.getNextWatchNoFromListSize(this.outer.mLocationAndRadioInformationValueList.size());
                // Same stop rule as the DST setting loop: a negative number ends the reads, and the watch
                // states are then written back.
                if (getNextWatchNoFromListSize >= 0) {
                    this.service.readLocationAndRadioInformation(getNextWatchNoFromListSize);
                    return;
                }
                this.outer.mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(this.outer, new ArrayList<>(this.outer.mDstWatchStateValueList), new ArrayList<>(this.outer.mLocationAndRadioInformationValueList));
                this.mWriteDstWatchStateIndex = 0;
                this.service.writeCasioDstWatchState(this.outer.mDstWatchStateValueList.get(this.mWriteDstWatchStateIndex));
            }

            @Override
            public void onWriteCityName(int aStatus, byte aUnit) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus + ", aUnit=" + ((int) aUnit) + ", mWriteCityNameIndex=" + this.mWriteCityNameIndex);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                // Each entry is written only after the previous write has been acknowledged.
                this.mWriteCityNameIndex++;
                if (this.mWriteCityNameIndex < this.outer.mCityNameValueList.size()) {
                    this.service.writeCasioCityName(this.outer.mCityNameValueList.get(this.mWriteCityNameIndex));
                } else {
                    // Status is 0 here because every failure returned earlier.
                    finish(aStatus);
                }
            }

            @Override
            public void onWriteDstSetting(int aStatus) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.mWriteDstSettingIndex++;
                if (this.mWriteDstSettingIndex < this.outer.mDstSettingValueList.size()) {
                    this.service.writeCasioDstSetting(this.outer.mDstSettingValueList.get(this.mWriteDstSettingIndex));
                    return;
                }
                // With the DST settings done, the location and radio entries are written next, starting
                // from index 0.
                this.mWriteLocationAndRadioInformationIndex = 0;
                this.service.writeLocationAndRadioInformation(this.outer.mLocationAndRadioInformationValueList.get(this.mWriteLocationAndRadioInformationIndex));
            }

            @Override
            public void onWriteDstWatchState(int aStatus) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.mWriteDstWatchStateIndex++;
                if (this.mWriteDstWatchStateIndex < this.outer.mDstWatchStateValueList.size()) {
                    this.service.writeCasioDstWatchState(this.outer.mDstWatchStateValueList.get(this.mWriteDstWatchStateIndex));
                } else {
                    // With all watch states written, the DST settings are read next. Their writes begin
                    // only through the continuation passed in onReadDstSetting.
                    this.service.readCasioDstSetting();
                }
            }

            @Override
            public void onWriteLocationAndRadioInformation(int aStatus) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);
                if (aStatus != 0) {
                    finish(aStatus);
                    return;
                }
                this.mWriteLocationAndRadioInformationIndex++;
                if (this.mWriteLocationAndRadioInformationIndex < this.outer.mLocationAndRadioInformationValueList.size()) {
                    this.service.writeLocationAndRadioInformation(this.outer.mLocationAndRadioInformationValueList.get(this.mWriteLocationAndRadioInformationIndex));
                } else if (this.outer.mSettings.mReadAndWriteCityName) {
                    this.service.readCasioCityName((byte) 0);
                } else {
                    finish(aStatus);
                }
            }
        }

        /**
         * Continuation handed to the DST-settings listener. Running it starts writing the collected DST
         * settings back, one entry per onWriteDstSetting callback.
         */
        private static final class DstWatchStateValuesOnQW3599Runnable implements Runnable {
            final DstWatchStateValuesOnQW3599Listener parent;

            public DstWatchStateValuesOnQW3599Runnable(DstWatchStateValuesOnQW3599Listener parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                // The index must restart at 0 so onWriteDstSetting walks the whole list from its first
                // entry.
                parent.mWriteDstSettingIndex = 0;
                Log.d(Log.Tag.BLUETOOTH,
                        "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() mReadDstSettingsListener.onReadDstSettings mDstSettingValueList.size()="
                                + parent.outer.mDstSettingValueList.size());
                parent.service.writeCasioDstSetting(parent.outer.mDstSettingValueList.get(parent.mWriteDstSettingIndex));
            }
        }
    }

    /**
     * WT2都市情報 読み込み用クラス
     */
    public static final class DstWatchStateValuesReaderOnWT2City extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * The reader registers itself with the service only for the duration of one request and
         * removes itself once it reports, whether the read succeeded or failed.
         */
        private final ConnectWatchClient mConnectWatchClient;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        private IOnReadDstWatchStateValuesListener mListener = null;

        private final List<byte[]> mDstWatchStateValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final List<byte[]> mDstSettingValueList;

        private final List<byte[]> mCityNameValueList;

        public DstWatchStateValuesReaderOnWT2City(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
        }

        /**
         * This returns the live list, not a copy, so entries added by later callbacks show up in
         * it.
         */
        public static List<byte[]> getDstWatchStateValues(DstWatchStateValuesReaderOnWT2City city) {
            return city.mDstWatchStateValueList;
        }

        public static List<byte[]> getLocationAndRadioInformationValues(DstWatchStateValuesReaderOnWT2City city) {
            return city.mLocationAndRadioInformationValueList;
        }

        /**
         * DST settings of HT, WT and WT2, in the order read.
         */
        public static List<byte[]> getDstSettingValueList(DstWatchStateValuesReaderOnWT2City city) {
            return city.mDstSettingValueList;
        }

        /**
         * City names of HT and WT, in the order read.
         */
        public static List<byte[]> getCityNameValueList(DstWatchStateValuesReaderOnWT2City city) {
            return city.mCityNameValueList;
        }

        /**
         * Success is reported only once both lists are complete; any failure is reported at once.
         * In both cases the listener is removed first, so no further callback reaches this reader.
         */
        private void notifyOnReadIfNeeded(int aState) {
            if (aState == 0) {
                // These thresholds match the request in requestReadWfs: two reads of 29, three
                // reads of 36 (default, index 1, index 2), three of 30 and two of 31.
                if (mDstWatchStateValueList.size() >= 2 &&
                        mLocationAndRadioInformationValueList.size() >= 3 &&
                        mDstSettingValueList.size() >= 3 &&
                        mCityNameValueList.size() >= 2
                ) {
                    //  WT2都市の地域・電波情報の３つとも受信出来たとき
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aState);
                }
                return;
            }
            //  失敗
            mWatchFeaturesService.removeListener(this);
            mListener.onReadDstWatchStateValues(aState);
        }

        @Override
        public void onReadDstWatchState(final int aState, final byte[] a_DST_WatchState) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchState() status=" + aState + ", value=" + CasioLibUtil.toHexString(a_DST_WatchState));
            // Only successful reads are kept. A null payload is stored as an empty array so the
            // list never holds null, and the copy keeps the stored bytes independent of the
            // caller's buffer.
            if (aState == 0) {
                //  読み込んだものを保持する
                mDstWatchStateValueList.add(a_DST_WatchState == null ? new byte[0] : Arrays.copyOf(a_DST_WatchState, a_DST_WatchState.length));;
            }
            notifyOnReadIfNeeded(aState);
        }

        @Override
        public void onReadLocationAndRadioInformation(int aState, byte[] DST_locationAndRadioInformation) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadLocationAndRadioInformation() status=" + aState + ", value=" + CasioLibUtil.toHexString(DST_locationAndRadioInformation));
            // Same rule as for the watch state: store only on success, null becomes an empty
            // array, and the bytes are copied.
            if (aState == 0) {
                //  読み込んだものを保持する
                mLocationAndRadioInformationValueList.add(DST_locationAndRadioInformation == null ? new byte[0] : Arrays.copyOf(DST_locationAndRadioInformation, DST_locationAndRadioInformation.length));;
            }
            notifyOnReadIfNeeded(aState);
        }

        @Override
        public void onReadDstSetting(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstSetting() status=" + aState + ", value=" + CasioLibUtil.toHexString(aValue));
            if (aState == 0) {
                mDstSettingValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aState);
        }

        @Override
        public void onReadCityName(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadCityName() status=" + aState + ", value=" + CasioLibUtil.toHexString(aValue));
            if (aState == 0) {
                mCityNameValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aState);
        }

        public void requestReadWfs(IOnReadDstWatchStateValuesListener aListener) {
            // mListener is set only once and never cleared, so one instance serves a single read
            // request. A second call is answered with status 6.
            if (mListener != null) {
                //  2重リクエスト
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City already read request.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            if (mWatchFeaturesService == null) {
                //  ERROR
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (multipleAllFeaturesServer == null) {
                //  マルチ一括付帯機能でない
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            // The listener is stored and registered before the read is issued, so no response
            // arrives unhandled.
            mListener = aListener;
            mWatchFeaturesService.addListener(this);
            //  完了コールバックは notifyOnReadIfNeeded
            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                    .add((byte) 29)
                    .add((byte) 29)
                    .add((byte) 36)
                    .add((byte) 36, (byte) 1)
                    .add((byte) 36, (byte) 2)
                    .add((byte) 30)
                    .add((byte) 30)
                    .add((byte) 30)
                    .add((byte) 31, (byte) 0)
                    .add((byte) 31, (byte) 1)
                    ;
            multipleAllFeaturesServer.readRequest(multipleParams);
        }
    }

	
	// ★ 抽象ZRクラスを継承して、WT2 から City Multiple を扱うZRクラス
	
	/**
	 * WT2 アプリの City Multiple を扱うZRクラスです。<br>
	 * <br>
	 * ♦ ウォッチの状態値やDST設定値を扱うZRクラスです。<br>
	 * 
	 */
	public static final class DstWatchStateValuesOnWt2CityMultiple extends DstWatchStateValues {

		
		/**
		 * The private constructor means only code inside DstWatchStateValuesCreator can subclass
		 * this.
		 */
		public static abstract class RemoteWatchFeatureServiceListenerInner extends RemoteWatchFeatureServiceListenerBase {

			private RemoteWatchFeatureServiceListenerInner() {
			}

			
			public abstract void nextStepIfNeeded();
        }

		
		// ★ 変数
		
		private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

		private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

		private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<>();

		private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<>();

		
		private final DstWatchStateSettings mSettings;

		
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> mReadDstSettingsListener;

		
		// ★ コンストラクタ
		
		/**
		 * リーダーからDST状態値と位置・電波情報値を取り込みます。<br>
		 * 
		 * @param aReader
		 * @param aSettings
		 * @param aReadDstSettingsListener
		 */
		private DstWatchStateValuesOnWt2CityMultiple(DstWatchStateValuesReaderOnWT2City aReader, DstWatchStateSettings aSettings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> aReadDstSettingsListener) {
			mSettings = aSettings;
			mReadDstSettingsListener = aReadDstSettingsListener;
			
			// The reader's arrays are added by reference, in the reader's order. Index 0 and 1 are
			// read later by the DST queries.
			for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValues(aReader)) {
				addDstWatchStateValue(value);
			}
			for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnWT2City.getLocationAndRadioInformationValues(aReader)) {
				addLocationAndRadioInformationValue(value);
			}
		}

		
		// ★
		
		private void addCityNameValue(byte[] aValue) {
			mCityNameValueList.add(aValue);
		}

		
		private void addDstSettingValue(byte[] aValue) {
			mDstSettingValueList.add(aValue);
		}

		
		private void addDstWatchStateValue(byte[] aValue) {
			mDstWatchStateValueList.add(aValue);
		}

		
		private void addLocationAndRadioInformationValue(byte[] aValue) {
			mLocationAndRadioInformationValueList.add(aValue);
		}

		
		private void clearCityNameValue() {
			mCityNameValueList.clear();
		}

		
		private void clearDstSettingValue() {
			mDstSettingValueList.clear();
		}

		
		private void clearLocationAndRadioInformationValue() {
			mLocationAndRadioInformationValueList.clear();
		}

		
		/**
		 * WT2アプリのDST状態（ウォッチ + 都市）を参照します。<br>
		 * 
		 * @return trueを返却した場合、都市のDST状態は「DST中」です。<br>
		 */
		private boolean isDstStateWT2DstOn() {
			// Uses watch-state entry 1, so the list must hold at least two values.
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(1), 2);
		}

		
		/**
		 * WTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、WTウォッチのDST状態は「DST中」です。<br>
		 * falseを返却した場合、WTウォッチのDST状態は「DST中」以外です。<br>
		 */
		private boolean isDstStateWTDstOn() {
			// Uses watch-state entry 0 at offset 3, while the HT queries use offset 2 of the same
			// entry.
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 3);
		}

		
		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
			for (int i = 0, n = mDstWatchStateValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
			}
			for (int i = 0, n = mLocationAndRadioInformationValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
			}
			for (int i = 0, n = mDstSettingValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
			}
			for (int i = 0, n = mCityNameValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
			}
		}

		
		/**
		 * HTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「オート」です。<br>
		 */
		@Override
		public boolean isDstStateHTAuto() {
			// mUseAutoRep is passed through from the settings given at construction.
			return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(0), 2, mSettings.mUseAutoRep);
		}

		
		/**
		 * HTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「DST中」です。<br>
		 * falseを返却した場合、HTウォッチのDST状態は「DST中」以外です。<br>
		 */
		@Override
		public boolean isDstStateHTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 2);
		}

		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.requestWriteWfs()");
			
			final RemoteCasioWatchFeaturesService cwfs = aConnectWatchClient.getCasioWatchFeaturesService();
			// Without the features service no listener is registered, and the caller gets status 6
			// at once.
			if (cwfs == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}
			final RemoteCasioMultipleAllFeaturesServer cmafs = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
			cwfs.addListener(new RemoteWatchFeatureServiceListenerInner() {
				private int mWriteDstWatchStateCount = 0;
				private int mWriteDstSettingCount = 0;
				private int mWriteLocationAndRadioInformationCount = 0;
				private int mWriteCityNameCount = 0;
				private boolean mReadDstSetting = false;
				private boolean mWriteDstSetting = false;
				private boolean mReadCityName = false;
				private boolean mWriteCityName = false;
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void nextStepIfNeeded() {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple nextStepIfNeeded() forRead="+mSettings.mForRead+", count DWS="+mWriteDstWatchStateCount+", DS="+mWriteDstSettingCount+", L&RI="+mWriteLocationAndRadioInformationCount+", CN="+mWriteCityNameCount);
					// Every step waits until each watch-state value has been acknowledged;
					// callbacks that arrive earlier fall through and send nothing. After that the
					// order is: read DST settings, write DST settings with location info, read
					// city names, write city names, then finish.
					if (mWriteDstWatchStateCount >= mDstWatchStateValueList.size()) { // ① 状態値の書き込みが完了した後に
						{
							if (!mReadDstSetting) { // ② DST設定値の読み込み前に
								MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																	.add((byte)30)
																	.add((byte)30)
																	.add((byte)30);
								// The flag is set before the request goes out, so a nested call
								// from a callback does not send the same read twice.
								mReadDstSetting = true;
								cmafs.readRequest(multipleRequestParamter);
								return;
							}
							// Until all three DST setting replies are stored, each call returns
							// without sending anything.
							if (mDstSettingValueList.size() >= 3) {
								if (!mWriteDstSetting) { // ③ DST設定値の書き込み
									byte[] dstSetting0 = mDstSettingValueList.get(0);
									byte[] dstSetting1 = mDstSettingValueList.get(1);
									byte[] dstSetting2 = mDstSettingValueList.get(2);
									// Needs at least three location-and-radio entries from the
									// reader, or these gets throw IndexOutOfBoundsException.
									byte[] LaR0 = mLocationAndRadioInformationValueList.get(0);
									byte[] LaR1 = mLocationAndRadioInformationValueList.get(1);
									byte[] LaR2 = mLocationAndRadioInformationValueList.get(2);
									// One batched write: three entries under tag 30, then three
									// under tag 36. Each setting slot is paired by index with its
									// location entry.
									MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																		.add((byte)30, dstSetting0)
																		.add((byte)30, dstSetting1)
																		.add((byte)30, dstSetting2)
																		.add((byte)36, LaR0)
																		.add((byte)36, LaR1)
																		.add((byte)36, LaR2);
									mWriteDstSetting = true;
									cmafs.writeRequest(multipleRequestParamter);
									return;
								}
								// Either counter reaching the size of its list is enough to move
								// on to the city-name read.
								if ((mWriteDstSettingCount >= mDstSettingValueList.size()) || (mWriteLocationAndRadioInformationCount >= mLocationAndRadioInformationValueList.size())) {
									if (!mReadCityName) {
										// Six reads under tag 31, each with a one-byte argument.
										// Replies are appended in callback order, and the write
										// below sends entries 0 to 5 back in that order.
										MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																		.add((byte)31, (byte)0)
																		.add((byte)31, (byte)0x06)
																		.add((byte)31, (byte)0x01)
																		.add((byte)31, (byte)0x07)
																		.add((byte)31, (byte)0x02)
																		.add((byte)31, (byte)0x08);
										mReadCityName = true;
										cmafs.readRequest(multipleRequestParamter);
										return;
									}
									if (mCityNameValueList.size() >= 6) {
										if (!mWriteCityName) { // ④ 都市名の書き込み のみ、実行を促す
											byte[] cityNameValue0 = mCityNameValueList.get(0);
											byte[] cityNameValue1 = mCityNameValueList.get(1);
											byte[] cityNameValue2 = mCityNameValueList.get(2);
											byte[] cityNameValue3 = mCityNameValueList.get(3);
											byte[] cityNameValue4 = mCityNameValueList.get(4);
											byte[] cityNameValue5 = mCityNameValueList.get(5);
											MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																				.add((byte)31, cityNameValue0)
																				.add((byte)31, cityNameValue1)
																				.add((byte)31, cityNameValue2)
																				.add((byte)31, cityNameValue3)
																				.add((byte)31, cityNameValue4)
																				.add((byte)31, cityNameValue5);
											mWriteCityName = true;
											cmafs.writeRequest(multipleRequestParamter);
											return;
										}
										// This is the only path that finishes with status 0.
										if (mWriteCityNameCount >= mCityNameValueList.size()) { // ⑤ 都市名の書き込みが完了した後、に
											finish(0);
											return;
										}
									}
								}
							}
						}
					}
				}
				
				// The listener is removed before the caller is notified, so later service
				// callbacks no longer drive this sequence.
				private void finish(int aStatus) {
					if (aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}
					cwfs.removeListener(this);
					if (aStatus == 0) {
						// Only on success are the cached remote values and the HT DST-on flag
						// (from watch-state entry 0) stored for the connecting watch.
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo(); // 全情報を保持する
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
					}
					aListener.onWriteDstWatchStateValues(aStatus);
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onReadCityName(int aStatus, byte[] aCityName) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					DstWatchStateValuesOnWt2CityMultiple.this.addCityNameValue(aCityName);
					// The reader listener is called once, when the sixth name arrives, and gets a
					// new ArrayList rather than the stored list.
					if (getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple.this).size() == 6) {
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onReadCityName(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple.this)));
					}
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onReadDstSetting(int aStatus, byte[] aDstSetting) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					DstWatchStateValuesOnWt2CityMultiple.this.addDstSettingValue(aDstSetting);
					if (getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple.this).size() == 3) {
						// On the third setting the listener also gets a Runnable that resumes the
						// sequence. The public static add and reset helpers below let it replace
						// stored values before it runs that Runnable.
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple.this)), new Runnable() {
							@Override
							public void run() {
								nextStepIfNeeded();
							}
						});
					}
					else {
						nextStepIfNeeded();
					}
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteCityName(int aStatus, byte aIndex) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteCityNameCount++;
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteDstSetting(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteDstSettingCount++;
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteDstWatchState(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// The pre-increment means the listener is called exactly when the last
					// watch-state value is acknowledged. It gets a copy of the location-and-radio
					// list and a Runnable to resume with.
					if (++mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnWt2CityMultiple.this)), new Runnable() {
							@Override
							public void run() {
								nextStepIfNeeded();
							}
						});
					}
					else {
						nextStepIfNeeded();
					}
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteLocationAndRadioInformationCount++;
					nextStepIfNeeded();
				}
				
			});
			
			// パラメータを作成して、データを送信する
			
			MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter();
			// This single write under tag 29 starts the sequence. Each acknowledgement comes back
			// through onWriteDstWatchState.
			for (byte[] dwsv : mDstWatchStateValueList) {
				multipleRequestParamter.add((byte)29, dwsv);
			}
			cmafs.writeRequest(multipleRequestParamter);
		}

		
		/**
		 * These static accessors return the live lists, not copies.
		 */
		public static List getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mCityNameValueList;
		}

		
		public static List getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mDstSettingValueList;
		}

		
		public static List getDstWatchStateValue2(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mDstWatchStateValueList;
		}

		
		public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mLocationAndRadioInformationValueList;
		}

		
		public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mReadDstSettingsListener;
		}

		
		public static DstWatchStateSettings getSettings(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mSettings;
		}

		public static void addCityName(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addCityNameValue(aValue);
		}

		public static void addDstSetting(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addDstSettingValue(aValue);
		}

		public static void addLocationAndRadioInformation(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addLocationAndRadioInformationValue(aValue);
		}

		
		public static void resetCityNameValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearCityNameValue();
		}

		public static void resetDstSettingValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearDstSettingValue();
		}

		public static void resetLocationAndRadioInformationValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearLocationAndRadioInformationValue();
		}

		public static void dumpState(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.dump();
		}

		
		public static boolean queryDstStateWT2DstOn(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			return aThis.isDstStateWT2DstOn();
		}

		
		public static boolean queryDstStateWTDstOn(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			return aThis.isDstStateWTDstOn();
		}
    }

    /**
     * Helper class to read the DST watch state and the location and radio information values on QW3599.
     */
    public static final class DstWatchStateValuesReaderOnQW3599 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        private final List<byte[]> mDstWatchStateValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final List<byte[]> mDstSettingValueList;

        private final List<byte[]> mCityNameValueList;

        private IOnReadDstWatchStateValuesListener mListener = null;

        public DstWatchStateValuesReaderOnQW3599(final ConnectWatchClient connectWatchClient) {
            mConnectWatchClient = connectWatchClient;
            mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
        }

        /**
         * Returns the live list, not a copy.
         */
        public static List<byte[]> getDstWatchStateValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mDstWatchStateValueList;
        }

        public static List<byte[]> getLocationAndRadioInformationValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mLocationAndRadioInformationValueList;
        }

        /**
         * DST settings of HT and WT, in the order read.
         */
        public static List<byte[]> getDstSettingValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mDstSettingValueList;
        }

        /**
         * City name of HT.
         */
        public static List<byte[]> getCityNameValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mCityNameValueList;
        }

        // Notifies once one DST watch state value, two location and radio information values, two
        // DST settings and one city name arrived, or at once on error.
        private void notifyOnReadIfNeeded(int status) {
            if (0 == status) {
                // Counts must match exactly, so a further successful value after completion never
                // notifies again.
                if (1 != mDstWatchStateValueList.size() || 2 != mLocationAndRadioInformationValueList.size()
                        || 2 != mDstSettingValueList.size() || 1 != mCityNameValueList.size()) {
                    return;
                }
                // Unregister before notifying so no further callbacks reach this reader.
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(status);
            } else {
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(status);
            }
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadDstWatchState() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            // A failed read stores nothing, and the error status is passed straight on.
            if (0 == status) {
                // The copy keeps the stored value apart from the caller's array; a null value is
                // stored as an empty array so it still counts towards completion.
                mDstWatchStateValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadLocationAndRadioInformation() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            if (0 == status) {
                mLocationAndRadioInformationValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        @Override
        public void onReadDstSetting(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadDstSetting() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            if (0 == status) {
                mDstSettingValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        @Override
        public void onReadCityName(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadCityName() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            if (0 == status) {
                mCityNameValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        public void requestReadWfs(final IOnReadDstWatchStateValuesListener listener) {
            if (null != mListener) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 already read request.");
                // Refusals go to the new listener, leaving the pending one untouched.
                listener.onReadDstWatchStateValues(6);
                return;
            }
            if (null == mWatchFeaturesService) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 WatchFeaturesService is null.");
                listener.onReadDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (null == multipleAllFeaturesServer) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 Multiple all features server is null.");
                listener.onReadDstWatchStateValues(6);
                return;
            }
            // The listener is set and registered before the request goes out, so no reply can
            // arrive unheard; a non-null mListener refuses any later request.
            mListener = listener;
            mWatchFeaturesService.addListener(this);
            // notifyOnReadIfNeeded waits for one DST watch state value, two location and radio
            // information values, two DST settings and one city name, so its counts must stay in
            // step with the reads added here.
            multipleAllFeaturesServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                            .add((byte) 29)
                            .add((byte) 36)
                            .add((byte) 36, (byte) 1)
                            .add((byte) 30)
                            .add((byte) 30)
                            .add((byte) 31, (byte) 0)
            );
        }
    }

    /**
     * Holds the DST Watch State, Location and Radio Information, DST Setting and City Name values
     * for one watch. requestWriteWfs writes them back through multiple-feature requests in a fixed
     * order of steps.
     */
    public static final class DstWatchStateValuesOnQW3599Multiple extends DstWatchStateValues {

        /**
         * Copy-on-write lists are used because values are appended from watch callbacks while
         * other code iterates over them. Iterating never throws ConcurrentModificationException.
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<>();

        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<>();

        private final DstWatchStateSettings mSettings;

        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> mReadDstSettingsListener;

        /**
         * The reader's lists are copied entry by entry, so later changes to the reader's lists do
         * not reach this instance. The byte arrays themselves are shared, not cloned.
         */
        private DstWatchStateValuesOnQW3599Multiple(
                DstWatchStateValuesReaderOnQW3599 aReader,
                DstWatchStateSettings aSettings,
                OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> aReadDstSettingsListener) {
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
            for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aReader)) {
                addDstWatchStateValue(value);
            }
            for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnQW3599.getLocationAndRadioInformationValueList(aReader)) {
                addLocationAndRadioInformationValue(value);
            }
        }

        /**
         * Adds the City Name Value to City Name Value list.
         *
         * @param aValue The City Name Value.
         */
        private void addCityNameValue(byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        /**
         * Adds the DST Setting Value to DST Setting Value list.
         *
         * @param aValue The DST Setting Value.
         */
        private void addDstSettingValue(byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        /**
         * Adds the DST Watch State Value to DST Watch State Value list.
         *
         * @param aValue The DST Watch State Value.
         */
        private void addDstWatchStateValue(byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        /**
         * Adds the Location and Radio Information Value to Location and Radio Information
         * Value list.
         *
         * @param aValue The Location and Radio Information Value.
         */
        private void addLocationAndRadioInformationValue(byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple ---");
            int size = mDstWatchStateValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
            }
            size = mLocationAndRadioInformationValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
            }
            size = mDstSettingValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
            }
            size = mCityNameValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
            }
        }

        /**
         * Returns whether DST is on for the second world time.
         */
        private boolean isDstStateWT2DstOn() {
            // Needs at least two DST Watch State values, otherwise get(1) throws
            // IndexOutOfBoundsException.
            return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(1), 2);
        }

        /**
         * Returns whether DST is on for the world time.
         */
        private boolean isDstStateWTDstOn() {
            // Reads the first DST Watch State value like isDstStateHTDstOn, but passes 3 instead
            // of 2.
            return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 3);
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Throws IndexOutOfBoundsException if no DST Watch State value was read.
            return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(0), 2, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 2);
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.requestWriteWfs()");
            RemoteCasioWatchFeaturesService casioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            if (casioWatchFeaturesService == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // No request is sent and no listener is registered on this path.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();

            final RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {

                private int mWriteDstWatchStateCount;
                private int mWriteDstSettingCount;
                private int mWriteLocationAndRadioInformationCount;
                private int mWriteCityNameCount;
                /** DstSetting が Read済か              true:Read済 false:未Read */
                private boolean mReadDstSetting;
                /** DstSetting が Write済か             true:Write済 false:未Write */
                private boolean mWriteDstSetting;
                /** CityName が Read済か                true:read済 false:未Read */
                private boolean mReadCityName;
                /** CityName が Write済か               true:Write済 false:未Write */
                private boolean mWriteCityName;

                {
                    mWriteDstWatchStateCount = 0;
                    mWriteDstSettingCount = 0;
                    mWriteLocationAndRadioInformationCount = 0;
                    mWriteCityNameCount = 0;
                    mReadDstSetting = false;
                    mWriteDstSetting = false;
                    mReadCityName = false;
                    mWriteCityName = false;
                }

                // Every nonzero status from any read or write callback ends the whole sequence
                // here.
                private void finish(int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    // The listener is removed before aListener is notified, so later service
                    // callbacks no longer drive this sequence.
                    casioWatchFeaturesService.removeListener(this);

                    if (aStatus == 0) {
                        // The cache and the stored HT DST flag are updated only after every step
                        // succeeded. The flag comes from the first DST Watch State value.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }

                    aListener.onWriteDstWatchStateValues(aStatus);
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    DstWatchStateValuesOnQW3599Multiple.this.addCityNameValue(aValue);

                    // Equality makes the notification fire once, when the fourth name arrives. The
                    // listener gets a copy of the list, but the byte arrays are shared. Edits
                    // inside an array reach the City Name write, while adding or removing entries
                    // does not.
                    if (getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size() == 4) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onReadCityName(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<>(getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this)));
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    DstWatchStateValuesOnQW3599Multiple.this.addDstSettingValue(aValue);

                    // Fires once, when the second DST Setting arrives. Because the arrays are
                    // shared, edits made inside them by the listener end up in the DST Setting
                    // write.
                    if (getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple.this).size() == 2) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onReadDstSettings(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<>(getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple.this)),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }

                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(int aStatus, byte aValueIndex) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteCityNameCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteDstSettingCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteDstWatchStateCount++;
                    // After the last acknowledgement the sequence pauses. It goes on only when the
                    // listener runs the Runnable, so a listener that never runs it leaves
                    // aListener without a result.
                    if (mWriteDstWatchStateCount == getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onWriteDstWatchStates(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this)),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }

                }

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus=" + aStatus);

                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteLocationAndRadioInformationCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void nextStepIfNeeded() {
                    //WFS Multiple Read
                    // step1 DST Watch State(2), reaederでRead済み
                    // step2 Location & Radio Info(2), 1がRead済みでLocation&Radio Info 読み込むものなし
                    // step3 DST Setting(2)
                    // step4 City Name(4)

                    //WFS Multiple Write
                    // step1 DST Watch State
                    // step2 Location & Radio Info
                    // step3 DST Setting
                    // step4 City Name
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple nextStepIfNeeded() forRead="+DstWatchStateValuesOnQW3599Multiple.this.mSettings.mForRead+", count DWS=" + mWriteDstWatchStateCount + ", DS=" + mWriteDstSettingCount + ", L&RI=" + mWriteLocationAndRadioInformationCount + ", CN=" + mWriteCityNameCount);
                    // Nothing past this point happens until every DST Watch State entry sent in
                    // requestWriteWfs has been acknowledged.
                    if (mWriteDstWatchStateCount < getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                        return;
                    }
                    //DstSetting Read/Write
                    if (mReadDstSetting == false) {
                        // DstSetting Read
                        RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();

                        // Two entries with the same id ask for two DST Settings. Each reply is
                        // appended by onReadDstSetting until the list holds two.
                        param.add((byte) 30);
                        param.add((byte) 30);
                        // Set before readRequest, so a callback that re-enters this method cannot
                        // issue a second read.
                        mReadDstSetting = true;
                        multipleAllFeaturesServer.readRequest(param);
                        return;
                    } else if (getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).size() >= 2) {
                        //DstSetting Read済
                        if (mWriteDstSetting == false) {
                            // DstSetting Write
                            // Location & Radio Info Write
                            byte[] dstSetting1       = (byte[]) getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).get(0);
                            byte[] dstSetting2       = (byte[]) getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).get(1);
                            byte[] locationRadioInfo1= (byte[]) getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).get(0);
                            byte[] locationRadioInfo2= (byte[]) getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).get(1);
                            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                    .add((byte) 30, dstSetting1)
                                    .add((byte) 30, dstSetting2)
                                    .add((byte) 36, locationRadioInfo1)
                                    .add((byte) 36, locationRadioInfo2);
                            mWriteDstSetting = true;
                            multipleAllFeaturesServer.writeRequest(param);
                            return;
                        } else if (mWriteDstSettingCount >= getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).size() ||
                                mWriteLocationAndRadioInformationCount >= getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                            //DstSetting、Location&Radio Info Write済
                            if (mReadCityName == false) {
                                // City Name
                                RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                        new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();

                                // The four City Names are requested in this order. The list is
                                // filled in the order the replies arrive, and the write below
                                // sends it back in that same list order.
                                param.add((byte) 31, (byte) 0);
                                param.add((byte) 31, (byte) 6);
                                param.add((byte) 31, (byte) 1);
                                param.add((byte) 31, (byte) 7);

                                mReadCityName = true;
                                multipleAllFeaturesServer.readRequest(param);
                                return;
                            } else if (getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size() >= 4) {
                                //CityName Read済
                                if (mWriteCityName == false) {
                                    // CityName Write
                                    byte[] cityName1 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(0);
                                    byte[] cityName2 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(1);
                                    byte[] cityName3 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(2);
                                    byte[] cityName4 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(3);
                                    RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                            new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                    .add((byte) 31, cityName1)
                                                    .add((byte) 31, cityName2)
                                                    .add((byte) 31, cityName3)
                                                    .add((byte) 31, cityName4);
                                    mWriteCityName = true;
                                    multipleAllFeaturesServer.writeRequest(param);
                                    return;
                                } else if (mWriteCityNameCount >= getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                                    finish(0);
                                    return;
                                }
                            }
                        }
                    }
                }
            };

            // Registered before the first write is sent, so the acknowledgements of that write
            // have a listener to reach.
            casioWatchFeaturesService.addListener(listener);

            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
            // All DST Watch State values go out in one request. onWriteDstWatchState expects one
            // acknowledgement per entry and compares its count with this list's size.
            for (byte[] value : mDstWatchStateValueList) {
                param.add((byte) 29, value);
            }
            multipleAllFeaturesServer.writeRequest(param);
        }

        public abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            /**
             * The private constructor limits subclasses to code inside DstWatchStateValuesCreator.
             */
            private RemoteWatchFeatureServiceListenerInner() {}

            public abstract void nextStepIfNeeded();
        }

        /**
         * Gets the City Name Value list.
         *
         * @return The City Name Value list.
         */
        public static List getCityNameValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mCityNameValueList;
        }

        /**
         * Gets the DST Setting Value list.
         *
         * @return The DST Setting Value list.
         */
        public static List getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mDstSettingValueList;
        }

        /**
         * Gets the DST Watch State Value list.
         *
         * @return The DST Watch State Value list.
         */
        public static List getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mDstWatchStateValueList;
        }

        /**
         * Gets the Location and Radio Information Value list.
         *
         * @return The Location and Radio Information Value list.
         */
        public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mLocationAndRadioInformationValueList;
        }

        /**
         * Returned as a raw type, so callers receive no generic check on the listener's value
         * type.
         */
        public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mReadDstSettingsListener;
        }

        public static DstWatchStateSettings getSettings(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mSettings;
        }

        public static void appendCityNameValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addCityNameValue(aValue);
        }

        public static void appendDstSettingValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addDstSettingValue(aValue);
        }

        public static void appendLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addLocationAndRadioInformationValue(aValue);
        }

        /**
         * Clears only the City Name list. The counters and flags of a running requestWriteWfs
         * sequence are not reset.
         */
        public static void resetCityNameValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearCityNameValue();
        }

        public static void resetDstSettingValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearDstSettingValue();
        }

        public static void resetLocationAndRadioInformationValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearLocationAndRadioInformationValue();
        }

        public static void dumpValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.dump();
        }

        public static boolean isWfsDstStateOnQW3599(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.isDstStateWTDstOn();
        }
    }
}
