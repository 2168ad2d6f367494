/*
 * Builds the city data that the Flutter side gets over a method channel. receiveMethod dispatches
 * each call by name, and every city it returns is a HashMap made by createCityMap from a CityInfo
 * of the library's DST data. createCityMap nests two derived maps: the DST period from
 * getDstPeriodMap, and the current local time from cityTimeInfo, which reads back the map still
 * being built. Cities come from the stored list by number, or are made from a name binary and
 * coordinates, with or without a fixed timezone. The two list calls do their work on a background
 * thread and answer on the main looper.
 */
package com.dradania.casio_watch_lib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CityData {

    private static CityData instance;

    /**
     * Creates the shared instance lazily on first call; the class keeps no other state, so every
     * caller gets the same stateless helper.
     */
    public static CityData getInstance() {
        if (instance == null) {
            instance = new CityData();
        }
        return instance;
    }

    /**
     * Asks DstWatchStateValuesCreator for a CityInfo using the service held by Library and the
     * GPW_2000 device type, then converts it; a null CityInfo gives a null map.
     */
    private HashMap htCity() {
        return createCityMap(DstWatchStateValuesCreator.getHTCityInfo(Library.getInstance().mService, CasioLibUtil.DeviceType.GPW_2000));
    }

    /**
     * Returns only cities whose type is WT_APP, in the order of the library's city list.
     */
    public void wtAppCityList(final MethodChannel.Result result) {
        // Runs on a new thread because createCityMap does time and DST work for every city; the
        // reply is posted to the main looper because Flutter expects method channel results on the
        // platform thread.
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<HashMap> list = new ArrayList<>();

                for (CityInfo cityInfo: CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
                    if (cityInfo.getCityType() == CityInfo.CityType.WT_APP) {
                        list.add(createCityMap(cityInfo));
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        result.success(list);
                    }
                });

            }
        }).start();
    }


    /**
     * Same as wtAppCityList but without the type filter, so every city in the list is converted.
     */
    public void allCityList(final MethodChannel.Result result) {
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<HashMap> list = new ArrayList<>();

                for (CityInfo cityInfo: CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
                    list.add(createCityMap(cityInfo));
                }

                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        result.success(list);
                    }
                });

            }
        }).start();
    }

    /**
     * Linear scan that returns the first city with this number, or null when none matches.
     */
    public CityInfo getCityInfo(int cityNo) {
        for (CityInfo cityInfo: CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
            if (cityInfo.getCityNo() == cityNo) {
                return cityInfo;
            }
        }
        return null;
    }

    /**
     * Yields null for an unknown number, because createCityMap passes a null CityInfo through as
     * null.
     */
    public HashMap getCity(int cityNo) {
        return createCityMap(getCityInfo(cityNo));
    }

    /**
     * Expects CityNameBin as byte[] and Latitude and Longitude as Double; the result is null when
     * DstIdData cannot be loaded.
     */
    public HashMap createCity(HashMap city) {
        return createCityMap(createCityInfo((byte[])city.get("CityNameBin"), (double) city.get("Latitude"), (double) city.get("Longitude")));
    }

    /**
     * The map must hold CityNo, Latitude, Longitude and DstSetting, and DstSetting must be one of
     * the exact enum names. The DST state is chosen from the setting, and the offset and current
     * time are derived from it.
     */
    public HashMap cityTimeInfo(HashMap city) {
        int cityNo = (int) city.get("CityNo");
        double latitude = (double) city.get("Latitude");
        double longitude = (double) city.get("Longitude");
        DstSetting dstSettingTemp = DstSetting.valueOf((String) city.get("DstSetting"));
        CityInfo cityInfo = getCityInfo(cityNo);
        // Fallback for a number not in the city list: it builds a CityInfo from the coordinates
        // and the map's Timezone, which is 0 when absent. createCityMap puts Timezone before
        // calling here, so its own maps always carry it.
        if (cityInfo == null) {
            // just for safety.
            int timezone = 0;
            if (city.containsKey("Timezone")) {
                timezone = (int) city.get("Timezone");
            }
            cityInfo = createCityInfoWithTimezone(null, latitude, longitude, timezone);
        }
        if (cityInfo == null) {
            return null;
        }
        long dateTime = TimeCorrectInfo.getInstance().currentTimeMillis();

        boolean dst = false;
        // Auto takes three tiers. If the library enables a DST rule for this number, or the city
        // has a non-zero rule of its own, isSummerTime decides. Otherwise the Android timezone ID
        // decides, if there is one. With none of these, dst stays false; OFF also leaves it false.
        if (dstSettingTemp == DstSetting.Auto) {
            if (DstWatchStateValuesCreator.isEnableDstRule(cityNo)) {
                dst = cityInfo.isSummerTime(dateTime, null);
            }
            else {
                if (cityInfo.getDstRule(null) != 0) {
                    dst = cityInfo.isSummerTime(dateTime, null);
                }
                else {
                    if (!TextUtils.isEmpty(cityInfo.getTimeZoneId())) {
                        dst = cityInfo.isSummerTimeOnAndroidTimeZone(dateTime);
                    }
                }
            }
        }
        else if (dstSettingTemp == DstSetting.ON) {
            dst = true;
        }
        // Example: with a base offset of 36 and a DST difference of 4, TimeZone is 40 when dst is
        // true and 36 otherwise, while TimeZoneDSTOff is 36 and TimeZoneDSTOn is 40 in both cases.
        int timezoneWithoutDST = cityInfo.getTimeZone(null);
        int dstDiff = cityInfo.getDstDiff(null);
        int timezone = timezoneWithoutDST;
        int timezoneDST = timezoneWithoutDST + dstDiff;
        if (dst) {
            timezone = timezoneWithoutDST + dstDiff;
        }

        // Expresses the corrected current time in a fixed GMT-offset zone of the chosen offset, so
        // DateTime shows the city's wall-clock time.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timezone)), dateTime);

        HashMap map = new HashMap();

        map.put("DateTime", CasioWatchLibUtil.getStringForInvokeInLocal(calendar));
        map.put("Dst", dst);
        map.put("TimeZone", timezone);
        map.put("TimeZoneDSTOff", timezoneWithoutDST);
        map.put("TimeZoneDSTOn", timezoneDST);
        return map;
    }

    /**
     * Null in gives null out. DstSetting is always written as Auto here, so the nested
     * CityTimeInfo reflects the automatic DST decision.
     */
    public HashMap createCityMap(CityInfo cityInfo) {
        if (cityInfo == null) {
            return null;
        }
        HashMap map = new HashMap();
        map.put("CityNo", cityInfo.getCityNo());
        map.put("CityNameInternal", cityInfo.getCity());
        map.put("CountryNameInternal", cityInfo.getCountry());
        map.put("WatchCityNameInternal", cityInfo.getDisplayCity());
        map.put("WatchCityNameBinary", cityInfo.getCityNameBinary());
        map.put("ThreeLetterCode", cityInfo.getThreeLetterCode());
        map.put("Longitude", cityInfo.getLongitude());
        map.put("Latitude", cityInfo.getLatitude());
        map.put("WTGroupNo", cityInfo.getGroup());
        map.put("FlagImageFileName", cityInfo.getIconFileName());
        // DST can be set only when the city number is not 65532 and the city has a non-zero DST
        // difference.
        map.put("EnabledDstSetting", (cityInfo.getCityNo() != 65532) && (cityInfo.getDstDiff(null) != 0));
        map.put("DstSetting", DstSetting.Auto.toString());
        map.put("DstPeriod", getDstPeriodMap(cityInfo));
        map.put("Timezone", cityInfo.getTimeZone(null));
        map.put("TimezoneID", cityInfo.getTimeZoneId());
        // Must stay after the puts of CityNo, Latitude, Longitude, DstSetting and Timezone,
        // because cityTimeInfo reads those keys from this same map.
        map.put("CityTimeInfo", cityTimeInfo(map));
        return map;
    }

    /**
     * Converts the name with String.getBytes(), that is with the platform default charset, and
     * otherwise behaves like the byte[] overload.
     */
    @Deprecated
    public CityInfo createCityInfo(String cityName, double latitude, double longitude) {
        byte[] city = cityName.getBytes();
        DstIdData idData = null;
        idData = DstIdData.load(Library.getInstance().mService, CasioLibUtil.DeviceType.GPW_2000);
        if (idData == null) {
            return null;
        }
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(city, latitude, longitude, idData);
        return cityInfo;
    }


    /**
     * Loads DstIdData for GPW_2000 on every call and returns null if that load yields nothing.
     */
    public CityInfo createCityInfo(byte[] cityNameBin, double latitude, double longitude) {
        DstIdData idData = null;
        idData = DstIdData.load(Library.getInstance().mService, CasioLibUtil.DeviceType.GPW_2000);
        if (idData == null) {
            return null;
        }
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(cityNameBin, latitude, longitude, idData);
        return cityInfo;
    }

    /**
     * Needs no DstIdData: the offset is taken from the caller instead of being looked up from the
     * coordinates.
     */
    public CityInfo createCityInfoWithTimezone(byte[] cityNameBin, double latitude, double longitude, int timezone) {
        CityInfo cityInfo = CityInfo.createCityInfoFromTimezone(cityNameBin, latitude, longitude, timezone);
        return cityInfo;
    }

    /**
     * Like createCity, but also requires Timezone as an Integer; a missing key fails on unboxing.
     */
    public HashMap createCityWithTimezone(HashMap city) {
        return createCityMap(createCityInfoWithTimezone((byte[])city.get("CityNameBin"), (double)city.get("Latitude"), (double)city.get("Longitude"), (int)city.get("Timezone")));
    }
    /**
     * The two overloads map the three settings one to one in each direction; a value that matches
     * no case leaves the default AUTO.
     */
    public static DSTCityInfo.DSTSetting convertDstSetting(DstSetting dstSetting) {
        DSTCityInfo.DSTSetting result = DSTCityInfo.DSTSetting.AUTO;
        switch (dstSetting) {
            case Auto:
                result = DSTCityInfo.DSTSetting.AUTO;
                break;
            case OFF:
                result = DSTCityInfo.DSTSetting.DST_OFF;
                break;
            case ON:
                result = DSTCityInfo.DSTSetting.DST_ON;
                break;

        }
        return result;
    }

    public static DstSetting convertDstSetting(DSTCityInfo.DSTSetting dstSetting) {
        DstSetting result = DstSetting.Auto;
        switch (dstSetting) {
            case AUTO:
                result = DstSetting.Auto;
                break;
            case DST_OFF:
                result = DstSetting.OFF;
                break;
            case DST_ON:
                result = DstSetting.ON;
                break;

        }
        return result;
    }

    /**
     * Classifies the city's DST period. Number 65532 gives NoDisplayDst, and a null rule array
     * gives NoDst. Equal begin and end instants give FullDst, and any other pair gives HasDst with
     * both calendars filled.
     */
    public HashMap getDstPeriodMap(CityInfo cityInfo) {
        DstPeriodType periodType;
        Calendar begin = null;
        Calendar end = null;
        if (cityInfo.getCityNo() == 65532) {
            periodType = DstPeriodType.NoDisplayDst;
        }
        else {
            long[] dstRules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules().getDstRule(cityInfo, null);
            if (dstRules == null) {
                periodType = DstPeriodType.NoDst;
            }
            else if (dstRules[0] == dstRules[1]) {
                periodType = DstPeriodType.FullDst;
            }
            else {
                periodType = DstPeriodType.HasDst;
                int timezone = cityInfo.getTimeZone(null);
                // The begin instant is shown at the standard offset and the end instant at the
                // standard offset plus the DST difference.
                begin = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timezone)), dstRules[0]);
                end = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timezone + cityInfo.getDstDiff(null))), dstRules[1]);
            }
        }
        HashMap map = new HashMap();
        map.put("Type", periodType.toString());
        // Begin and End stay null for every type except HasDst.
        map.put("Begin", CasioWatchLibUtil.getStringForInvokeInLocal(begin));
        map.put("End", CasioWatchLibUtil.getStringForInvokeInLocal(end));
        return map;
    }

    /**
     * The argument type depends on the method: Boolean or Double for the preference setters,
     * Integer for GetCity, a HashMap for the city builders. The two list methods return at once
     * and answer later from their thread; an unknown name gets notImplemented.
     */
    public void receiveMethod(String method, Object arguments, final MethodChannel.Result result){
        GattClientService service = Library.getInstance().mService;

        if (method.equals("UseTestLocationForHTCity")) {
            result.success(CasioLibPrefs.isUseTestLocationForHTCity(service));
        }
        else if (method.equals("SetUseTestLocationForHTCity")) {
            CasioLibPrefs.setUseTestLocationForHTCity(service, (boolean)arguments);
            result.success(null);
        }
        else if (method.equals("TestLatitudeForHTCity")) {
            result.success(CasioLibPrefs.getTestLatitudeForHTCity(service));
        }
        else if (method.equals("SetTestLatitudeForHTCity")) {
            CasioLibPrefs.setTestLatitudeForHTCity(service, (double)arguments);
            result.success(null);
        }
        else if (method.equals("TestLongitudeForHTCity")) {
            result.success(CasioLibPrefs.getTestLongitudeForHTCity(service));
        }
        else if (method.equals("SetTestLongitudeForHTCity")) {
            CasioLibPrefs.setTestLongitudeForHTCity(service, (double)arguments);
            result.success(null);
        }
        else if (method.equals("HTCity")) {
            result.success(htCity());
        }
        else if (method.equals("WTAppCityList")) {
            wtAppCityList(result);
        }
        else if (method.equals("AllCityList")) {
            allCityList(result);
        }
        else if (method.equals("GetCity")) {
            result.success(getCity((int)arguments));
        }
        else if (method.equals("CreateCity")) {
            result.success(createCity((HashMap) arguments));
        }
        else if (method.equals("CityTimeInfo")) {
            result.success(cityTimeInfo((HashMap) arguments));
        }
        else if (method.equals("CreateCityWithTimezone")) {
            result.success(createCityWithTimezone((HashMap) arguments));
        }
        else {
            result.notImplemented();
        }
    }

    /************* Enums ********************/

    public enum DstSetting {
        /**
         * cityTimeInfo parses these names with valueOf, so the strings sent from Dart must match
         * this spelling exactly.
         */
        Auto,
        OFF,
        ON,
    }

    /**
     * Sent as the Type string of the DST period map built by getDstPeriodMap.
     */
    public enum DstPeriodType {
        NoDst,
        HasDst,
        FullDst,
        NoDisplayDst,
    }
}
