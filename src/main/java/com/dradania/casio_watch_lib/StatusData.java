/*
 * Answers per-watch status queries from the Flutter method channel. receiveMethod takes the watch
 * address from the call map and dispatches to helpers, most of which find the watch in the
 * GattClientService watch list. Those helpers return the last adjustment and charge-data times as
 * epoch milliseconds, daily status rows from the CasioLib database, or the result of loading test
 * status data. One helper instead returns grouped DST update history, which does not depend on the
 * watch. Results go back as HashMaps built by the nested classes, and an unknown or unpaired watch
 * yields -1, false or an empty map rather than an error.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.analytics.WatchStatusTestDataLoader;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class StatusData
{
    /**
     * Lazily created single instance; mService is read from Library when it is constructed.
     */
    private static StatusData instance;
    GattClientService mService = Library.getInstance().mService;

    static public StatusData getInstance()
    {
        if(instance == null)
        {
            instance = new StatusData();
        }
        return instance;
    }

    /**
     * Linear search by Bluetooth address through the list that GattClientService returns after
     * updating it; returns null when no watch has that address.
     */
    private WatchInfo getWatchInfo(String identifier)
    {
        for (WatchInfo watchInfo : mService.getAndUpdateWatchInfoList())
        {
            if (watchInfo.getDevice().getAddress().equals(identifier))
            {
                return watchInfo;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the watch is unknown, unpaired or has no positive latest set-time value.
     * Otherwise it returns the stored value passed through a UTC calendar and back to epoch
     * milliseconds.
     */
    private long lastAdjustDate(String identifier)
    {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null || !watchInfo.isPaired())
        {
            return -1;
        }

        long time = watchInfo.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST);
        if(time <= 0)
        {
            return -1;
        }
        return TimeCorrectInfo.getCommonCalendarUTC(time).getTime().getTime();
    }

    /**
     * Follows the same rules as lastAdjustDate, but reads the GET_GOOGLE_ANALYTICS_DATA_LATEST
     * time instead of the latest set time.
     */
    private long lastChargeDate(String identifier)
    {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null || !watchInfo.isPaired())
        {
            return -1;
        }

        long time = watchInfo.getTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST);
        if(time <= 0)
        {
            return -1;
        }
        return TimeCorrectInfo.getCommonCalendarUTC(time).getTime().getTime();
    }

    /**
     * Returns false for an unknown or unpaired watch; otherwise returns whatever
     * WatchStatusTestDataLoader reports after loading for that device.
     */
    private boolean replaceTestData(String identifier)
    {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null || !watchInfo.isPaired())
        {
            return false;
        }

        return WatchStatusTestDataLoader.load(mService.getApplicationContext(), watchInfo.getDevice());
    }

    /**
     * For an unknown or unpaired watch the returned map is empty, with no WatchStatusList key at
     * all. Otherwise that key holds one Date/SelfAdjust/SelfCharge map per database row, from date
     * 0 up to today's date.
     */
    private HashMap watchStatusList(String identifier)
    {
        HashMap watchStatusListMap = new HashMap();
        List<HashMap> watchStatusList = new ArrayList<HashMap>();
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null || !watchInfo.isPaired())
        {
        }
        else
        {
            long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            Calendar tc_cal = TimeCorrectInfo.getCommonCalendarUTC(currentTimeMillis);
            // Today's date comes from the corrected current time in UTC and serves as the upper
            // bound of the database query.
            int endYYYYMMDD = WatchInfo.StatusInfo.getDateFromTime(tc_cal.getTimeInMillis());

            List<WatchInfo.StatusInfo> statusInfos = CasioLib.getInstance().getDBHelper().getWatchStatusList(watchInfo.getDevice(), 0, endYYYYMMDD);
            for(WatchInfo.StatusInfo aInfo : statusInfos)
            {
                int setTime = aInfo.getSetTimeCount();
                int setTimeOtherBLE = aInfo.getSetTimeOtherBLECount();
                // For example, own count 2 with other-BLE count 3 gives 5, and own count -1 with
                // other-BLE count 3 gives 3. An other-BLE count of 0 or less leaves the own count
                // unchanged, even when it is negative.
                if(setTimeOtherBLE > 0)
                {
                    // A negative own count means no value, so only the other-BLE count is used
                    if(setTime < 0)
                    {
                        setTime = setTimeOtherBLE;
                    }
                    else
                    {
                        setTime += setTimeOtherBLE;
                    }
                }

                WatchStatus watchStatus = new WatchStatus();
                watchStatus.date = aInfo.getDate();
                watchStatus.selfAdjust = setTime;
                watchStatus.selfCharge = aInfo.getChargePower();
                watchStatusList.add(watchStatus.toHashMap());
            }
            watchStatusListMap.put("WatchStatusList", watchStatusList);
        }
        return watchStatusListMap;
    }

    /**
     * Every sub-call needs a map argument holding a String Identifier. Without one, the call is
     * answered notImplemented before the name is checked, so a valid name with a missing
     * identifier looks the same to Dart as an unknown name.
     */
    public void receiveMethod(String subCall, Object call, MethodChannel.Result result)
    {
        HashMap hashMap = (HashMap)call;
        String identifier = null;
        if(hashMap != null)
        {
            identifier = (String) hashMap.get("Identifier");
        }
        if (identifier == null)
        {
            result.notImplemented();
            return;
        }

        if (subCall.equals("LastAdjustDate"))
        {
            long date = lastAdjustDate(identifier);
            result.success(date);
        }
        else if (subCall.equals("LastChargeDate"))
        {
            long date = lastChargeDate(identifier);
            result.success(date);
        }
        else if (subCall.equals("WatchStatusList"))
        {
            HashMap statusList = watchStatusList(identifier);
            result.success(statusList);
        }
        else if (subCall.equals("SelfUpdateStatusList"))
        {
            HashMap statusList = selfUpdateStatusList(identifier);
            result.success(statusList);
        }
        else if (subCall.equals("ReplaceTestData"))
        {
            boolean ret = replaceTestData(identifier);
            result.success(ret);
        }
        else
        {
            result.notImplemented();
        }
    }

    /**
     * One DST data version and the city changes it brought, as a Version string and a list of
     * content maps.
     */
    public class SelfUpdateStatus
    {
        String version;
        List<HashMap> contents = new ArrayList<HashMap>();

        public HashMap toHashMap()
        {

            HashMap hashMap = new HashMap();

            hashMap.put("Version", version);
            hashMap.put("Contents", contents);

            return hashMap;
        }
    }

    /**
     * One city's time zone change. The key for the new zone is TimezoneAfter, with a lowercase z,
     * and the receiving side must use that exact spelling.
     */
    public class SelfUpdateContent
    {
        String cityName;
        String countryName;
        String timeZoneBefore;
        String timeZoneAfter;
        String summerTime;

        public HashMap toHashMap()
        {
            HashMap hashMap = new HashMap();

            hashMap.put("CityName", cityName);
            hashMap.put("CountryName", countryName);
            hashMap.put("TimeZoneBefore", timeZoneBefore);
            hashMap.put("TimezoneAfter", timeZoneAfter);
            hashMap.put("SummerTime", summerTime);

            return hashMap;
        }
    }

    /**
     * One day's status row: the date as StatusInfo.getDate returns it, the combined set-time count
     * and the charge power value.
     */
    public class WatchStatus
    {
        int date;
        int selfAdjust;
        int selfCharge;

        public HashMap toHashMap()
        {

            HashMap hashMap = new HashMap();

            hashMap.put("Date", date);
            hashMap.put("SelfAdjust", selfAdjust);
            hashMap.put("SelfCharge", selfCharge);

            return hashMap;
        }
    }

    /**
     * Walks the stored DST history rows in order and groups them. A row with a non-blank first
     * column starts a new version group, and any row with at least six columns adds a content
     * entry to the current group. Rows before the first version land in a placeholder group with a
     * null version, which is never emitted, so their contents are lost.
     */
    public HashMap selfUpdateStatusList(String identifier)
    {
        HashMap selfUpdateStatusListMap = new HashMap();
        List<HashMap> selfUpdateStatusList = new ArrayList<HashMap>();

        DstHistory history = DstHistory.loadDstHistory(mService.getApplicationContext());

        SelfUpdateStatus selfUpdateStatus = new SelfUpdateStatus();
        for(int vLopa = 0; vLopa < history.getSize(); vLopa ++)
        {
            String[] data = history.getData(vLopa);

            String version = data[0];
            if(version == null)
            {
                version = "";
            }
            version = version.trim();

            // For example, rows [v2, A...], [blank, B...] and [v3, C...] give two groups: v2
            // holding A and B, then v3 holding C.
            if(version.length() > 0)
            {
                //newversion -> new SelfUpdateStatus
                if(selfUpdateStatus.version != null)
                {
                    selfUpdateStatusList.add(selfUpdateStatus.toHashMap());
                }

                selfUpdateStatus = new SelfUpdateStatus();
                selfUpdateStatus.version = version;
            }

            if(data.length >= 6)
            {
                SelfUpdateContent selfUpdateContent = new SelfUpdateContent();
                selfUpdateContent.cityName = data[1].trim();
                selfUpdateContent.countryName = data[2].trim();
                selfUpdateContent.timeZoneBefore = data[3].trim();
                selfUpdateContent.timeZoneAfter = data[4].trim();
                selfUpdateContent.summerTime = data[5].trim();
                selfUpdateStatus.contents.add(selfUpdateContent.toHashMap());
            }
        }
        // Emits the last open group, because the loop only closes a group when the next version
        // row appears.
        if(selfUpdateStatus.version != null)
        {
            selfUpdateStatusList.add(selfUpdateStatus.toHashMap());
        }

        selfUpdateStatusListMap.put("SelfUpdateStatusList", selfUpdateStatusList);
        return selfUpdateStatusListMap;
    }
}
