/*
 * Bridges the watch schedule-timer feature to the Flutter side. receiveMethod sends named
 * sub-calls from the method channel to private handlers, which read or write CasioLibPrefs
 * settings, query ScheduleTimerServer for accounts and calendar events, or read send logs from the
 * CasioLib database helper. Schedule data crosses the channel as HashMaps built by the nested info
 * classes. The two ConvertFrom overloads translate between those maps, which hold ten-digit
 * yyMMddHHmm strings in UTC, and ScheduleTimerServer.EventInfo, which holds epoch milliseconds.
 * Sending a schedule to a watch is asynchronous: updateWatchSchedule starts the request, and the
 * outcome arrives through the listener callback, which raises a ScheduleUpdated event back to
 * Dart. The single instance registers itself as that listener when first created, so getInstance
 * must have run before any update result can be delivered.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * スケジュールの設定を受け持つ
 *  PlugIn連携用の受信処理、及び、逆にWatchプラグインから送信する処理を行うクラス群
 */
public class ScheduleTimerManager implements IOnExtraBleEventListener
{
    /**
     * Read from Library when the singleton is constructed, so Library must already hold its
     * service at that point; the account, event and most pref lookups here go through it.
     */
    GattClientService mService = Library.getInstance().mService;

    /**
     * Channel form of one calendar account, exposed as a map with AccountID and AccountName keys.
     */
    public static class ScheduleTimerAccountInfo
    {
        String accountID;
        String accountName;

        public ScheduleTimerAccountInfo(String accountID, String accountName)
        {
            this.accountID = accountID;
            this.accountName = accountName;
        }

        public HashMap toHashMap()
        {
            HashMap hashMap = new HashMap();
            hashMap.put("AccountID", accountID);
            hashMap.put("AccountName", accountName);
            return hashMap;
        }
    }

    /**
     * Channel form of one schedule entry. The start and end strings use the yyMMddHHmm pattern and
     * are read as UTC by ConvertFrom. The keys used by toHashMap and by the map constructor must
     * match what the Dart side sends and expects.
     */
    public static class ScheduleTimerInfo
    {
        String name;
        int otherSameScheduleCount;
        String startYYMMDDHHMM;
        String endYYMMDDHHMM;
        int timeZone;

        public ScheduleTimerInfo(String name, int otherSameScheduleCount, String startYYMMDDHHMM, String endYYMMDDHHMM, int timeZone)
        {
            this.name = name;
            this.otherSameScheduleCount = otherSameScheduleCount;
            this.startYYMMDDHHMM = startYYMMDDHHMM;
            this.endYYMMDDHHMM = endYYMMDDHHMM;
            this.timeZone = timeZone;
        }

        /**
         * Fields missing from the map keep their defaults. The two ints stay 0 unless the value is
         * an Integer, and missing strings stay null, which later makes ConvertFrom reject the
         * entry. A non-String value under a string key throws ClassCastException.
         */
        public ScheduleTimerInfo(HashMap hashMap)
        {
            name = (String)hashMap.get("Name");
            if (hashMap.get("OtherSameScheduleCount") instanceof Integer)
            {
                otherSameScheduleCount = (int) hashMap.get("OtherSameScheduleCount");
            }
            startYYMMDDHHMM = (String)hashMap.get("StartYYMMDDHHMM");
            endYYMMDDHHMM = (String)hashMap.get("EndYYMMDDHHMM");
            if (hashMap.get("TimeZone") instanceof Integer)
            {
                timeZone = (int) hashMap.get("TimeZone");
            }
        }

        public HashMap toHashMap()
        {
            HashMap hashMap = new HashMap();
            hashMap.put("Name", name);
            hashMap.put("OtherSameScheduleCount", otherSameScheduleCount);
            hashMap.put("StartYYMMDDHHMM", startYYMMDDHHMM);
            hashMap.put("EndYYMMDDHHMM", endYYMMDDHHMM);
            hashMap.put("TimeZone", timeZone);
            return hashMap;
        }
    }

    /**
     * Pairs the time of the last recorded send with the schedule entries sent then, for
     * GetLastUpdatedSchedules.
     */
    public static class LastUpdateScheduleTimerInfo
    {
        Calendar lastUpdate;
        List<ScheduleTimerInfo> lastScheduleInfoList;

        public LastUpdateScheduleTimerInfo(Calendar lastUpdate, List<ScheduleTimerInfo> lastScheduleInfoList)
        {
            this.lastUpdate = lastUpdate;
            this.lastScheduleInfoList = lastScheduleInfoList;
        }

        public HashMap toHashMap()
        {
            HashMap hashMap = new HashMap();
            // The Calendar goes through CasioWatchLibUtil.getStringForInvoke, so Dart receives a
            // value in that helper's form rather than a Calendar object.
            hashMap.put("LastUpdate", CasioWatchLibUtil.getStringForInvoke(lastUpdate));
            List<HashMap> lastScheduleTimerInfoList = new ArrayList<HashMap>();
            for(ScheduleTimerInfo scheduleInfo : lastScheduleInfoList)
            {
                lastScheduleTimerInfoList.add(scheduleInfo.toHashMap());
            }
            hashMap.put("LastScheduleInfoList", lastScheduleTimerInfoList);
            return hashMap;
        }
    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean result) {
        // Forwards the watch's send result to the Dart side as a ScheduleUpdated event.
        // The watch BleManager already holds; a new ConnectingWatch would register another RSSI
        // listener on the client on every update.
        notifyOnScheduleUpdated(BleManager.getInstance().getConnectingWatch(device.getAddress()), result);
    }

    /**
     * Only the schedule-update callback does any work; this and the remaining listener callbacks
     * are left empty.
     */
    @Override
    public void onNotificationChanged() {

    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice targetDevice, boolean syncBuzzer, byte result) {

    }

    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo cityInfo) {

    }

    @Override
    public void onGtsUpdated(boolean statusChanged) {

    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice targetDevice, List<Calendar> addNewLog, int allLogCount, boolean resetOldStampCountPosition) {

    }

    @Override
    public void onSetLiveCheckResult(boolean result) {

    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice newTargetDevice, Calendar connectedTime, int connectedTimeOtherDevices, boolean autoConnection) {

    }

    @Override
    public void onSetRewriteStepCountData(long currentDateTime, List<Integer> oneList) {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    @Override
    public void onLiveCheckRequest() {

    }

    /**
     * Turns a channel entry into an EventInfo and returns null when the entry or either time
     * string is missing or cannot be parsed; callers drop the nulls. For example, a start string
     * ending in 1030 becomes 10:30 UTC on that day, stored as epoch milliseconds.
     */
    private static ScheduleTimerServer.EventInfo ConvertFrom(ScheduleTimerInfo scheduleTimerInfo)
    {
        if(scheduleTimerInfo == null || scheduleTimerInfo.startYYMMDDHHMM == null || scheduleTimerInfo.endYYMMDDHHMM == null)
        {
            return null;
        }

        // A fresh formatter is built on each call, so no SimpleDateFormat instance is shared
        // between calls. Its pattern and UTC zone must match the reverse ConvertFrom, so that a
        // round trip gives back the same string.
        SimpleDateFormat yymmdd_hhmm = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        yymmdd_hhmm.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        Date dateStartYYMMHHMM, dateEndYYMMDDHHMM;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as minute 75
            // rolls over into the next hour instead of throwing. ParseException is raised only
            // when the text cannot be read from its start.
            dateStartYYMMHHMM = yymmdd_hhmm.parse(scheduleTimerInfo.startYYMMDDHHMM);
            dateEndYYMMDDHHMM = yymmdd_hhmm.parse(scheduleTimerInfo.endYYMMDDHHMM);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return new ScheduleTimerServer.EventInfo(scheduleTimerInfo.name, dateStartYYMMHHMM.getTime(), dateEndYYMMDDHHMM.getTime(),
                scheduleTimerInfo.otherSameScheduleCount, scheduleTimerInfo.timeZone);
    }

    /**
     * Reverse of the map conversion: the event's epoch milliseconds are formatted back to
     * yyMMddHHmm in UTC, so seconds and milliseconds are dropped. The title, same-schedule count
     * and time zone are copied across unchanged. Returns null only for a null event.
     */
    private static ScheduleTimerInfo ConvertFrom(ScheduleTimerServer.EventInfo eventInfo)
    {
        if(eventInfo == null)
        {
            return null;
        }

        SimpleDateFormat yymmdd_hhmm = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        yymmdd_hhmm.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        Calendar start = TimeCorrectInfo.getCommonCalendarUTC();
        Calendar end = TimeCorrectInfo.getCommonCalendarUTC();
        start.setTimeInMillis(eventInfo.getStartTime());
        end.setTimeInMillis(eventInfo.getEndTime());

        return new ScheduleTimerInfo(eventInfo.getTitle(), eventInfo.getOtherSameScheduleCount(),
                yymmdd_hhmm.format(start.getTime()), yymmdd_hhmm.format(end.getTime()), eventInfo.getTimeZone());
    }

    /**
     * Builds the ScheduleUpdated payload. Watch holds BleManager's map of the watch, or null when
     * no watch was found, and Success carries the result flag.
     */
    private void notifyOnScheduleUpdated(ConnectingWatch watch, boolean result)
    {
        HashMap notifyInfo = new HashMap();
        notifyInfo.put("Watch", watch != null ? BleManager.getInstance().watchMap(watch.mWatchInfo) : null);
        notifyInfo.put("Success", result);
        String methodName = "ScheduleUpdated";
        invokeEvent(methodName, notifyInfo);
    }

    private static ScheduleTimerManager instance;
    /**
     * Lazily creates the single instance. Creating it registers the listener, so the first call
     * here decides when schedule results start being forwarded.
     */
    public static ScheduleTimerManager getInstance()
    {
        if(instance == null)
        {
            instance = new ScheduleTimerManager();
        }
        return instance;
    }

    private void invokeEvent(String methodName, HashMap param)
    {
        // Event names are prefixed with the simple class name, which gives
        // ScheduleTimerManager.ScheduleUpdated for the update event.
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + methodName, param);
    }

    /**
     * Private, so only getInstance creates it; the registration here is what routes
     * onScheduleTimerScheduleUpdated to this object.
     */
    private ScheduleTimerManager()
    {
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    /**
     * Dispatches one channel sub-call by its exact name. The type of call depends on the sub-call
     * (Boolean, String, list of String or HashMap), and a mismatched type throws
     * ClassCastException before result is answered. Every known branch answers result once, with
     * null for the setters and UpdateWatchSchedule; unknown names get notImplemented.
     */
    public void receiveMethod(String subCall, Object call, MethodChannel.Result result)
    {
        String identifier;
        if (subCall.equals("IsCurrentAllAccounts"))
        {
            boolean current = CasioLibPrefs.isScheduleTimerUseAllAccounts(mService);
            result.success(current);
        }
        else if (subCall.equals("SetIsCurrentAllAccounts"))
        {
            boolean isCurrent = (boolean) call;
            setIsCurrentAllAccounts(isCurrent);
            result.success(null);
        }
        else if (subCall.equals("GetAllAccounts"))
        {
            List<HashMap> list = getAllAccounts();
            result.success(list);
        }
        else if (subCall.equals("GetCurrentAccounts"))
        {
            List<HashMap> list = getCurrentAccounts();
            result.success(list);
        }
        else if (subCall.equals("UpdateCurrentAccounts"))
        {
            List<String> lists = (List<String>) call;
            updateCurrentAccounts(lists);
            result.success(null);
        }
        else if (subCall.equals("GetLastUpdatedSchedules"))
        {
            identifier = (String) call;
            HashMap map = getLastUpdatedSchedules(identifier);
            result.success(map);
        }
        else if (subCall.equals("GetSchedules"))
        {
            List<HashMap> list = getSchedules();
            result.success(list);
        }
        else if (subCall.equals("UpdateWatchSchedule"))
        {
            // Success is reported right away; whether the watch accepted the schedule arrives
            // later as a separate ScheduleUpdated event.
            HashMap param = (HashMap)call;
            updateWatchSchedule(param);
            result.success(null);
        }
        else if (subCall.equals("GetScheduleTimerLogs"))
        {
            identifier = (String) call;
            List<String> list = getScheduleTimerLogs(identifier);
            result.success(list);
        }
        else if (subCall.equals("SetLogMode"))
        {
            boolean logMode = (boolean) call;
            setLogMode(logMode);
            result.success(null);
        }
        else if (subCall.equals("IsLogMode"))
        {
            boolean logMode = isLogMode();
            result.success(logMode);
        }
        else if (subCall.equals("SetSaveDozeLog"))
        {
            boolean saveDozeLog = (boolean) call;
            setSaveDozeLog(saveDozeLog);
            result.success(null);
        }
        else if (subCall.equals("IsSaveDozeLog"))
        {
            boolean saveDozeLog = isSaveDozeLog();
            result.success(saveDozeLog);
        }
        else
        {
            result.notImplemented();
        }
    }

    private void setIsCurrentAllAccounts(boolean isCurrentAllAccounts)
    {
        CasioLibPrefs.setScheduleTimerUseAllAccounts(CasioWatchLibPlugin.getApplicationContext(), isCurrentAllAccounts);
    }

    /**
     * Converts each account ScheduleTimerServer lists into an AccountID/AccountName map; an empty
     * source gives an empty list.
     */
    private List<HashMap> getAllAccounts()
    {
        List<HashMap> accounts = new ArrayList<HashMap>();
        List<ScheduleTimerServer.AccountInfo> accountInfoList = ScheduleTimerServer.getAccountInfoList(mService);
        for (ScheduleTimerServer.AccountInfo accountInfo : accountInfoList)
        {
            ScheduleTimerAccountInfo scheduleTimerAccountInfo = new ScheduleTimerAccountInfo(accountInfo.getAccountName(), accountInfo.getAccountName());
            accounts.add(scheduleTimerAccountInfo.toHashMap());
        }
        return accounts;
    }

    /**
     * Same conversion as getAllAccounts, but for the accounts ScheduleTimerServer reports as
     * currently selected.
     */
    private List<HashMap> getCurrentAccounts()
    {
        List<HashMap> accounts = new ArrayList<HashMap>();
        List<ScheduleTimerServer.AccountInfo> accountInfoList = ScheduleTimerServer.getCurrentAccountInfoList(mService);
        for (ScheduleTimerServer.AccountInfo accountInfo : accountInfoList)
        {
            ScheduleTimerAccountInfo scheduleTimerAccountInfo = new ScheduleTimerAccountInfo(accountInfo.getAccountName(), accountInfo.getAccountName());
            accounts.add(scheduleTimerAccountInfo.toHashMap());
        }
        return accounts;
    }

    /**
     * Choosing explicit accounts first switches off all-accounts mode, then stores the names as a
     * set. Duplicates in the list therefore collapse to one entry, and their order is not kept.
     */
    private void updateCurrentAccounts(List<String> list)
    {
        CasioLibPrefs.setScheduleTimerUseAllAccounts(mService, false);
        CasioLibPrefs.setScheduleTimerAccountNameSet(mService, new HashSet<>(list));
    }

    /**
     * Fetches the events ScheduleTimerServer would currently set, judged at the corrected current
     * time, and returns them as channel maps, skipping any that convert to null.
     */
    private List<HashMap> getSchedules()
    {
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        List<ScheduleTimerServer.EventInfo> eventInfos = ScheduleTimerServer.getCurrentSettingEventInfoList(mService, currentTimeMillis);
        List<HashMap> list = new ArrayList<>();
        for (ScheduleTimerServer.EventInfo eventInfo : eventInfos)
        {
            ScheduleTimerInfo scheduleTimerInfo = ConvertFrom(eventInfo);
            if(scheduleTimerInfo != null)
            {
                list.add(scheduleTimerInfo.toHashMap());
            }
        }
        return list;
    }

    /**
     * Expects a map with Identifier, the watch address, and ScheduleList, a list of entry maps.
     * When no connected watch or no schedule server exists, a failed ScheduleUpdated event is sent
     * at once and nothing is requested.
     */
    private void updateWatchSchedule(HashMap param)
    {
        String identifier = (String) param.get("Identifier");
        List<HashMap> scheduleInfoList = (List<HashMap>) param.get("ScheduleList");

        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
        if (connectingWatch == null)
        {
            notifyOnScheduleUpdated(null, false);
            return;
        }
        ScheduleTimerServer scheduleTimerServer = connectingWatch.mConnectWatchClient.getScheduleTimerServer();
        if (scheduleTimerServer == null)
        {
            notifyOnScheduleUpdated(connectingWatch, false);
            return;
        }

        // Uses TimeCorrectInfo's corrected time rather than the raw system clock, the same as
        // getSchedules.
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();

        List<ScheduleTimerServer.EventInfo> scheduleInfos = new ArrayList<>();
        // Entries lacking either time string, or with unreadable times, are dropped silently. The
        // watch can therefore receive fewer entries than were passed in, possibly none.
        for(HashMap map : scheduleInfoList)
        {
            ScheduleTimerInfo scheduleTimerInfo = new ScheduleTimerInfo(map);
            ScheduleTimerServer.EventInfo scheduleInfo = ConvertFrom(scheduleTimerInfo);
            if(scheduleInfo != null)
            {
                scheduleInfos.add(scheduleInfo);
            }
        }

        // The result is reported later through onScheduleTimerScheduleUpdated
        scheduleTimerServer.requestSendScheduleTimerData((byte) 2, currentTimeMillis, scheduleInfos);
    }

    /**
     * Reads the stored send log for the watch identifier and rebuilds it as a LastUpdate value
     * plus a LastScheduleInfoList. Returns null, which Dart receives as null, when no log exists.
     */
    private HashMap getLastUpdatedSchedules(String identifier)
    {
        ScheduleTimerServer.ScheduleTimerSendLog scheduleTimerSendLog = CasioLib.getInstance().getDBHelper().getScheduleTimerSendLog(identifier);
        if (scheduleTimerSendLog == null)
        {
            return null;
        }

        List<ScheduleTimerInfo> scheduleInfos = new ArrayList<>();
        List<ScheduleTimerServer.EventInfo> eventInfoList = scheduleTimerSendLog.getEventInfoList();
        for(ScheduleTimerServer.EventInfo eventInfo : eventInfoList)
        {
            ScheduleTimerInfo scheduleTimerInfo = ConvertFrom(eventInfo);
            scheduleInfos.add(scheduleTimerInfo);
        }
        // The stored timestamp is wrapped in a UTC calendar before toHashMap converts it for the
        // channel.
        Calendar timestamp = TimeCorrectInfo.getCommonCalendarUTC(scheduleTimerSendLog.getTimestamp());
        LastUpdateScheduleTimerInfo lastUpdateScheduleTimerInfo = new LastUpdateScheduleTimerInfo(timestamp, scheduleInfos);
        HashMap map = lastUpdateScheduleTimerInfo.toHashMap();
        return map;
    }

    public List<String> getScheduleTimerLogs(String identifier)
    {
        // The database list is copied before it is reversed, so the helper's own list keeps its
        // order while the caller gets the reversed copy.
        List<String> logs = new ArrayList<>(CasioLib.getInstance().getDBHelper().getLogList(2));
        // Reverse LogList
        Collections.reverse(logs);
        return logs;
    }

    /**
     * The log-mode and doze-log flags are plain CasioLibPrefs booleans, read and written through
     * the plugin's application context.
     */
    private boolean isLogMode()
    {
        return CasioLibPrefs.isScheduleTimerLogMode(CasioWatchLibPlugin.getApplicationContext());
    }

    private void setLogMode(boolean logMode)
    {
        CasioLibPrefs.setScheduleTimerLogMode(CasioWatchLibPlugin.getApplicationContext(), logMode);
    }

    private boolean isSaveDozeLog()
    {
        return CasioLibPrefs.isScheduleTimerSaveDozeLog(CasioWatchLibPlugin.getApplicationContext());
    }

    private void setSaveDozeLog(boolean saveDozeLog)
    {
        CasioLibPrefs.setScheduleTimerSaveDozeLog(CasioWatchLibPlugin.getApplicationContext(), saveDozeLog);
    }
}
