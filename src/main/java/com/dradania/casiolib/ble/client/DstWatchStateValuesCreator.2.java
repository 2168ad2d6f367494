package com.dradania.casiolib.ble.client;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.casio.tzlibandroid.TzLibApi;

public class DstWatchStateValuesCreator {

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

                    byte[] result = DstWatchStateValuesCreator.createLocationWithNoPosition(aWatchNo, 1);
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
                    final byte[] noPositionValue = DstWatchStateValuesCreator.createLocationWithNoPosition(aWatchNo, 3);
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

}
