/*
 * Decides whether Japan-specific behavior applies. Both checks first require the default locale to
 * be exactly Japan or Japanese. The home-time check then looks at the home-time city derived from
 * the device time zone. For one special city number it instead uses the cached device location and
 * a time-zone library lookup. The world-time check compares only the given city's country. Nothing
 * waits for a location: when no cached fix exists, a load is started, its result is ignored, and
 * the answer is false.
 */
package com.dradania.casiolib.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Locale;

import jp.co.casio.tzlibandroid.TzLibApi;

public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Returns true when the locale matches and either the home-time city display name is TOKYO or
     * JAPAN, or, for city number 65533, the cached location resolves to the expected DST id.
     * Example: a ja_JP locale with a city whose display name is TOKYO returns true without
     * touching location.
     */
    public static boolean isJapanForHomeTimeOnSensorSettings(Context aContext, Handler aHandler) {
        if (!isJapanOnSystemLocale()) {
            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() locale is not japan. locale=" + Locale.getDefault());
            return false;
        }

        Location loc;
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        // When the city number equals 65533 the decision moves to the device location; any other
        // number is judged by the display city name alone.
        if (cityInfo.getCityNo() == 65533) {
            // 位置情報から驗證する

            GpsClient.UseType type = GpsClient.UseType.OTHER;
            loc = GpsClient.getLastKnownLocation(aContext, type);
            if (loc == null) {
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() location cache is null.");
                // The load is started with a null second argument and its result is discarded;
                // this call returns false whatever the load later finds.
                GpsClient client = new GpsClient(aContext, aHandler, type);
                client.loadLocation(new GpsClient.IOnGpsLoadListener() {
                    @Override
                    public void onLoad(Location aLocation) {
                        // 取得結果は使用しない
                    }
                }, null);
                return false;
            }

            // The current calendar from TimeCorrectInfo is passed along with the coordinates; a
            // failed lookup counts as not Japan.
            TzLibApi.CityData tzLibCityData = TzLibApi.getInstance().findCityData(loc.getLatitude(), loc.getLongitude(), TimeCorrectInfo.getInstance().currentCalendar());
            if (!tzLibCityData.isSuccess) {
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() failed access tz_lib.");
                return false;
            }

            if (tzLibCityData.dstId.intValue() != 38) {
                // 38=日本
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() tz_lib dstId=" + tzLibCityData.dstId);
                return false;
            }

            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on tz_lib.");
        } else if (!"TOKYO".equals(cityInfo.getDisplayCity()) && !"JAPAN".equals(cityInfo.getDisplayCity())) { // TOKYO or JAPAN
            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() os city is not japan. city=" + cityInfo.getDisplayCity());
            return false;
        } else {
            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on system.");
        }

        return true;
    }

    /**
     * aCityInfo must be non-null. Only the exact, case-sensitive country "Japan" passes; a null
     * country gives false, because equals is called on the literal.
     */
    public static boolean isJapanForWorldTimeOnSensorSettings(CityInfo aCityInfo) {
        if (!isJapanOnSystemLocale()) {
            Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() locale is not japan. locale=" + Locale.getDefault());
            return false;
        }

        if (!"Japan".equals(aCityInfo.getCountry())) {
            Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is not japan. country=" + aCityInfo.getCountry());
            return false;
        }

        Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is japan.");
        return true;
    }

    /**
     * Locale.equals compares language, country, variant, script and extensions, so only plain
     * ja_JP or plain ja match; for example, ja with any added variant does not.
     */
    public static boolean isJapanOnSystemLocale() {
        Locale locale = Locale.getDefault();
        return (
                Locale.JAPAN.equals(locale)
                        || Locale.JAPANESE.equals(locale)
        );
    }
}
