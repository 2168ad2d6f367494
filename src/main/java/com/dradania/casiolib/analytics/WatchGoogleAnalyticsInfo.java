/*
 * Decodes fixed-layout log buffers read from a watch and folds them into per-day status rows kept
 * through the shared database helper. Each nested subclass describes one buffer layout as byte
 * offsets into the copied buffer mData. A subclass checks the exact buffer length in
 * isEnableDataSize, exports raw regions as hex strings in getJSONData, and slices logs such as
 * battery, temperature, power generation, time acquisition, heavy-load and hand-position data for
 * the decoders. updateWatchStatusData is the entry point: when hasWatchStatusData is true it loads
 * the stored rows from six days before the import day onward, runs eight updaters in a fixed order
 * over that one shared list, records the import time as the next call's cutoff, and writes the
 * rows back. Daily results are arrays where index 0 is the import day and each later index is one
 * day earlier, with -1 meaning no data; WatchGoogleAnalyticsInfoAfterVer2Base holds the decoders
 * most layouts share.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import com.dradania.casiolib.util.Log;
import java.util.Collections;
import com.dradania.casiolib.ble.common.BleUtil;

/**
 * Base of every layout class. The constructor is private, so only the classes nested in this file
 * can extend it. It owns the copied buffer and the import time, provides the slice helpers getData
 * and getTargetData, and runs the daily status update in updateWatchStatusData, which calls the
 * per-layout decoders declared below. Decoders a layout does not override either throw
 * UnsupportedOperationException or return null or empty arrays, depending on the method.
 */
public abstract class WatchGoogleAnalyticsInfo {

    /**
     * Private copy of the watch's log buffer. Every subclass reads it only through fixed offsets,
     * so its length must match the layout that subclass expects, which isEnableDataSize reports.
     * Subclasses read the array directly; getData and getTargetData hand out fresh copies, so
     * nothing outside this class can change the bytes after construction.
     */
    protected final byte mData[];

    /**
     * Time the buffer was read. Every calculation treats it as epoch milliseconds: it is rounded
     * down in steps of TimeUnit.HOURS.toMillis(2), passed to Calendar.setTimeInMillis and to
     * getCommonCalendarUTC, even where a subclass constructor gives the parameter another name
     * such as utcSecond, id or deviceInstanceId.
     */
    private final long mImportTime;

    /**
     * Arrays.copyOf copies the array, so later writes by the caller to data do not reach this
     * object. A null data array throws NullPointerException at data.length before anything is
     * stored.
     */
    private WatchGoogleAnalyticsInfo(long importTime, byte data[]) {
        mImportTime = importTime;
        mData = Arrays.copyOf(data,data.length);
    }

    public long getImportTime(){
        return mImportTime;
    }

    /**
     * Hex dump of one contiguous region for the JSON export. The bytes come from getData, so a
     * region running past the end of mData yields null before the conversion is applied.
     */
    public String toHexStringForJSON(int offset,int size){
        return CasioLibUtil.toHexStringNoSpace(getData(offset,size));
    }

    /**
     * Hex dump of a field that repeats in fixed-size records, gathered by getTargetData. Example:
     * offset 3, size 1, span 6, count 24 gathers bytes 3, 9, 15, up to 141, so the string has one
     * byte per two-hour slot with slot 0 first.
     */
    public String toHexStringForJSON(int offset,int size,int span,int count){
        return CasioLibUtil.toHexStringNoSpace(getTargetData(offset,size,span,count));
    }

    /**
     * The decoders from here to getAutoTimeCountOtherBLE throw by default; a layout overrides the
     * ones it supports. updateWatchStatusData reaches them only when hasWatchStatusData returns
     * true, so a layout returning true needs an override for each decoder that call can reach, or
     * the update ends with UnsupportedOperationException.
     */
    public int[] getSleepTime(long importTime){
        throw new UnsupportedOperationException();
    }

    public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType){
        throw new UnsupportedOperationException();
    }

    public int[] getChargePowerOneWeekLog(){
        throw new UnsupportedOperationException();
    }

    public int[] getChargePowerTotalOneWeekLog(long importTime){
        throw new UnsupportedOperationException();
    }

    public int getAutoTimeCountOtherBLE(){
        throw new UnsupportedOperationException();
    }

    /**
     * Full copy of the buffer, so callers cannot alter mData through the returned array.
     */
    public byte[] getData() {
        return Arrays.copyOf(mData,mData.length);
    }

    /**
     * Copies mData[offset .. offset + length - 1]. Returns null instead of throwing when the
     * region ends past the buffer, for example offset 158 with length 1 on a 158-byte buffer. A
     * negative offset is not checked here and makes Arrays.copyOfRange throw.
     */
    public byte[] getData(int offset,int length){
        if(offset + length > mData.length){
            return null;
        }
        else {
            return Arrays.copyOfRange(mData, offset, offset + length);
        }
    }

    /**
     * Gathers a field that repeats every span bytes: for record i it copies length bytes from
     * offset + i * span into target at i * length. Example: offset 2, length 1, span 6, count 24
     * reads bytes 2, 8, 14, up to 140 into a 24-byte array. There is no bounds check, so the last
     * record must end inside mData or System.arraycopy throws IndexOutOfBoundsException; the
     * subclass offsets only fit buffers that pass isEnableDataSize.
     */
    public byte[] getTargetData(int offset,int length,int span,int count){
        byte target[] = new byte[length*count];
        for(int i = 0;i < count;i++) {
            System.arraycopy(mData,offset + (i*span),target,i*length,length);
        }
        return target;
    }

    /**
     * Default for layouts without an eight-hour battery history: null rather than an empty array,
     * so callers must check before reading it.
     */
    public byte[] getBatteryLogHistory(){
        return null;
    }

    /**
     * Default for layouts without a latest battery byte. The shared getBatteryPeakOnWeekLog in
     * WatchGoogleAnalyticsInfoAfterVer2Base reads element 0 of this result, so every layout that
     * calls it overrides this method.
     */
    public byte[] getBatteryLogLatest(){
        return null;
    }

    /**
     * One time-acquisition record. mCalendar is when it was logged; the two counts say how many
     * GPS and radio acquisitions it holds. updateWatchStatusGetTimeLogData skips records whose
     * counts are both 0 or less and stops at the first record not newer than the stored latest
     * time.
     */
    public static class GetTimeLogInfo {

        public Calendar mCalendar;

        public int mGpsTimePlaceCount;

        public int mRadioSignalCount;
    }

    /**
     * One hand-position record. mAutoHandSetHands is a bit mask, 0x1, 0x2 or 0x4 from
     * getAutoHandsetLog and 0 for an unknown record kind, that updateWatchStatusAutoHandSetData
     * ORs into the day's stored mask; records with 0 are skipped there.
     */
    public static class AutoHandSetInfo {

        public Calendar mCalendar;

        public int mAutoHandSetHands;
    }

    /**
     * Per-day summary of hand-position detection. -1 in a max value and false in a flag both mean
     * nothing was logged, which is exactly what the updater's isEnableData test looks for before
     * it creates a status row for the day.
     */
    public static class AutoHandSetSecondFormatInfo {

        /**
         * Highest 4-bit detection value seen for the second hand on that day; -1 until a slot is
         * read, so a real 0 can be told apart from no data.
         */
        public int mSecondHandPositionAutoDetectionMaxValue = -1;

        public boolean mSecondHandPositionAutoDetectionPolarityError = false;

        public boolean mSecondHandPositionAutoDetectionGearError = false;

        /**
         * Highest 4-bit detection value seen for the minute hand; -1 until a slot is read. The
         * minute log has no polarity flag, only the gear flag below.
         */
        public int mMinuteHandPositionAutoDetectionMaxValue = -1;

        public boolean mMinuteHandPositionAutoDetectionGearError = false;

        /**
         * Set when any slot of the day meets the pulse-controller condition for either hand; both
         * hands share this one flag.
         */
        public boolean mPulseControllerError = false;
    }

    /**
     * Per-day counts of light, buzzer and tide calculations. -1 means no slot fed that counter,
     * which keeps missing data apart from a real count of 0 when the daily totals are merged into
     * stored rows.
     */
    public static class HeavyLoadOperationInfo {

        public int mLightCount = -1;

        public int mBuzzerCount = -1;

        public int mTideCalcCount = -1;
    }

    public List<AutoHandSetInfo> getAutoHandsetLog(){
        throw new UnsupportedOperationException();
    }

    public List<GetTimeLogInfo> getGetTimeLogHistory(){
        throw new UnsupportedOperationException();
    }

    /**
     * JSON export of the raw regions. Each layout adds hex strings under its own keys through
     * JSONObject.accumulate; the base version throws, so layouts that do not override it cannot be
     * exported.
     */
    public void getJSONData(JSONObject jsonData) throws JSONException {
        throw new UnsupportedOperationException();
    }

    /**
     * True when mData has exactly the length the subclass layout assumes. Some layouts share a
     * length (216 bytes for Ver18 and Ver20, 102 for Ver1 and Ver10), so this confirms the size
     * only, not which layout the bytes follow.
     */
    public abstract boolean isEnableDataSize();

    /**
     * Whether updateWatchStatusData should decode this buffer into daily status rows. When false,
     * that method still stores this object on the watch info and calls updateWatchInfo, but reads
     * no logs and writes no rows.
     */
    public abstract boolean hasWatchStatusData();

    /**
     * Per-log hooks for the int version of setOneWeekStatusInfo. isEnableData filters out missing
     * values before a row is looked up or created, and updateData merges one value into that day's
     * row; isToday is true only for the first array entry.
     */
    public interface SetOneWeekStatusCallback {

        boolean isEnableData(int value);

        void updateData(WatchInfo.StatusInfo statusInfo,int value, boolean isToday);
    }

    // Each log entry belongs to one day, going back one day per entry from importTime.
    private static void setOneWeekStatusInfo(long importTime,List<WatchInfo.StatusInfo> statusInfoList,int dailyLog[],SetOneWeekStatusCallback callback){
        // Starts at the import time's calendar day; each day key is made by
        // WatchInfo.StatusInfo.getDateFromTime from this calendar's current time.
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(importTime);
        boolean first = true;
        for(int data : dailyLog){
            // A rejected value creates no row, but the day still moves back below, so array
            // positions stay tied to days even when entries are missing.
            if(callback.isEnableData(data)){
                WatchInfo.StatusInfo targetStatusInfo = null;
                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());
                // Linear search for an existing row with the same date. The list holds the rows
                // loaded from the database plus any rows added earlier in this update.
                for(WatchInfo.StatusInfo statusInfo : statusInfoList){
                    if(statusInfo.getDate() == date){
                        targetStatusInfo = statusInfo;
                        break;
                    }
                }
                // A new row is appended to the shared list so that the final
                // insertOrUpdateWatchStatusList call in updateWatchStatusData writes it.
                if(targetStatusInfo == null){
                    targetStatusInfo = new WatchInfo.StatusInfo(date);
                    statusInfoList.add(targetStatusInfo);
                }
                // The row is passed to the callback, which decides how to merge: maximum,
                // overwrite, or add.
                callback.updateData(targetStatusInfo,data,first);
            }
            // Cleared after the first entry whether or not it was used, so isToday can only be
            // true for index 0.
            first = false;
            // Each later entry is one calendar day earlier; Calendar.add handles month and year
            // boundaries. Example: an import on March 1 maps entries 1 and 2 to the last two days
            // of February.
            calendar.add(Calendar.DATE,-1);
        }
    }

    /**
     * Default: no hand-position summary, so updateWatchStatusAutoHandSetDataForSecondFormat loops
     * over nothing for layouts that keep this.
     */
    public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long importTime){
        return new AutoHandSetSecondFormatInfo[0];
    }

    /**
     * Default: no heavy-load summary, so updateWatchStatusHeavyLoadOperationData loops over
     * nothing for layouts that keep this.
     */
    public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long importTime){
        return new HeavyLoadOperationInfo [0];
    }

    /**
     * Object counterpart of SetOneWeekStatusCallback for logs whose daily entries carry several
     * fields, such as the heavy-load and hand-detection summaries.
     */
    public interface SetOneWeekStatusCollectionCallback<T> {

        boolean isEnableData(T data);

        void updateData(WatchInfo.StatusInfo statusInfo, T data, boolean isToday);
    }

    /**
     * Same walk as the int version: entry 0 is the import day and entry k is k days earlier, rows
     * are found or created by date in the shared list, and today is true only while handling entry
     * 0.
     */
    private static <T> void setOneWeekStatusInfo(long importTime, List<WatchInfo.StatusInfo> statusInfoList, T targetLog[], SetOneWeekStatusCollectionCallback<T> callback){
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(importTime);
        boolean today = true;
        for(T aLog : targetLog){
            if(callback.isEnableData(aLog)){
                WatchInfo.StatusInfo targetStatusInfo = null;
                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());
                for(WatchInfo.StatusInfo statusInfo : statusInfoList){
                    if(statusInfo.getDate() == date){
                        targetStatusInfo = statusInfo;
                        break;
                    }
                }
                if(targetStatusInfo == null){
                    targetStatusInfo = new WatchInfo.StatusInfo(date);
                    statusInfoList.add(targetStatusInfo);
                }
                callback.updateData(targetStatusInfo,aLog,today);
            }
            // Cleared even for skipped entries, as in the int version, so a skipped entry 0 still
            // leaves later entries marked as not today.
            today = false;
            calendar.add(Calendar.DATE,-1);
        }
    }

    /**
     * Folds the weekly battery peaks into rows, but only when the watch info allows digital
     * attention data updates.
     */
    private void updateWatchStatusBatteryData(WatchInfo watchInfo,long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        if (watchInfo.isEnableUpdateDigitalAttentionData()){
            int dailyBatteryPeakLog[] = getBatteryPeakOnWeekLog(watchInfo.getDeviceType());
            setOneWeekStatusInfo(importTime,statusInfoList,dailyBatteryPeakLog,new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    // -1 marks a day without an accepted battery value; such a day gets no row.
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // Keeps the highest peak seen for the day, so importing the same day again can
                    // raise the stored value but never lower it. Example: stored 60 and a new peak
                    // 55 keeps 60.
                    if(statusInfo.getBatteryPeak() < value){
                        statusInfo.setBatteryPeak(value);
                    }
                }
            });
        }
    }

    /**
     * Two passes over the shared list: per-day averages, gated by
     * isEnableUpdateDigitalAttentionData, and per-day totals, which are not gated.
     */
    private void updateWatchStatusChargePowerData(WatchInfo watchInfo,long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            int dailyChargePowerLog[] = getChargePowerOneWeekLog();
            setOneWeekStatusInfo(importTime, statusInfoList, dailyChargePowerLog, new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    // Out-of-range bytes were converted to -1 and days without valid entries are
                    // -1, so neither creates a row.
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // The import day's value always replaces the stored one; earlier days are only
                    // filled while still unset, below 0. Example: a stored 40 for yesterday and a
                    // new 55 keeps 40, while a stored -1 becomes 55.
                    if(isToday || statusInfo.getChargePowerDa() < 0){
                        statusInfo.setChargePowerDa(value);
                    }
                }
            });
        }

        // The total pass runs even when the digital attention check above is false, so totals are
        // updated for every layout that reaches this method.
        int dailyChargePowerTotalLog[] = getChargePowerTotalOneWeekLog(importTime);
            setOneWeekStatusInfo(importTime, statusInfoList, dailyChargePowerTotalLog, new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // Totals always overwrite, so the latest import decides each day's stored
                    // total.
                    statusInfo.setChargePower(value);
                }
        });
    }

    /**
     * Merges sleep time per day. previouseImportTime is passed to getSleepTime so layouts that
     * slice two-hour slots can stop at slots from before the last import.
     */
    private void updateWatchStatusSleepTimeData(WatchInfo watchInfo,long importTime,long previouseImportTime,final boolean stopSleepLogCalculate,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            int dailySleepTimeLog[] = getSleepTime(previouseImportTime);
            setOneWeekStatusInfo(importTime, statusInfoList, dailySleepTimeLog, new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // Set by updateWatchStatusData when more than 30 days passed since the
                    // previous import; each day with a value then gets 0 instead of the decoded
                    // value.
                    if(stopSleepLogCalculate){
                        statusInfo.setSleepTime(0);
                    }
                    else {
                        // Below 0 means unset, so the first value replaces it and later values
                        // add. Example: stored -1 then 30 gives 30; a second import adding 20
                        // gives 50.
                        if(statusInfo.getSleepTime() < 0) {
                            statusInfo.setSleepTime(value);
                        }
                        else{
                            statusInfo.setSleepTime(statusInfo.getSleepTime() + value);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the count of automatic time settings from the watch's own log on a single day.
     */
    private void updateWatchStatusAutoTimeLogData(long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        int autoTimeCountOtherBLE = getAutoTimeCountOtherBLE();
        // No count means no row is created and nothing is stored.
        if(autoTimeCountOtherBLE <= 0){
            return;
        }
        // The day comes from the current corrected time, not from importTime; only the hour test
        // below uses the import time.
        long time = TimeCorrectInfo.getInstance().currentTimeMillis();
        // When the import happened at 22:00 or later by the getCommonCalendarUTC calendar, the
        // count goes to the day after the current date. Example: import at 22:30 moves the date
        // one day forward; import at 21:59 keeps the current date.
        if(TimeCorrectInfo.getCommonCalendarUTC(importTime).get(Calendar.HOUR_OF_DAY) >= 22){
            time += TimeUnit.DAYS.toMillis(1);
        }
        int date = WatchInfo.StatusInfo.getDateFromTime(time);
        WatchInfo.StatusInfo targetStatusInfo = null;
        for(WatchInfo.StatusInfo statusInfo : statusInfoList){
            if(statusInfo.getDate() == date){
                targetStatusInfo = statusInfo;
                break;
            }
        }
        if(targetStatusInfo == null){
            targetStatusInfo = new WatchInfo.StatusInfo(date);
            statusInfoList.add(targetStatusInfo);
        }
        // This overwrites the day's count. updateWatchStatusGetTimeLogData runs afterwards and
        // only adds to the same counter, so calling the two in the other order would wipe the
        // added counts.
        targetStatusInfo.setSetTimeOtherBLECount(autoTimeCountOtherBLE);
    }

    /**
     * Walks the time-acquisition history, adds its counts to daily rows, advances the stored
     * latest time, and optionally notifies listeners through the GATT client service.
     */
    private void updateWatchStatusGetTimeLogData(GattClientService gattClientService,int deviceIndex,boolean isConnectionUpdateTimeOverPreviousTime,WatchInfo watchInfo,List<WatchInfo.StatusInfo> statusInfoList){
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        BluetoothDevice device = watchInfo.getDevice();
        List<GetTimeLogInfo> getTimeLogHistory = getGetTimeLogHistory();
        // Entries at or before this time were counted by an earlier update.
        long previousGetTimeTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_TIME_CONNECTION_LATEST_TIME);
        for(GetTimeLogInfo getTimeLogInfo : getTimeLogHistory){
            // The list is treated as newest first: the first entry not newer than the stored time
            // ends the walk, so entries after it are never counted even if they are newer.
            if(getTimeLogInfo.mCalendar.getTimeInMillis() <= previousGetTimeTime){
                break;
            }
            // Entries with neither GPS nor radio counts create no row and change nothing.
            if(getTimeLogInfo.mGpsTimePlaceCount <= 0 && getTimeLogInfo.mRadioSignalCount <= 0){
                continue;
            }
            int date = WatchInfo.StatusInfo.getDateFromTime(getTimeLogInfo.mCalendar.getTimeInMillis());
            WatchInfo.StatusInfo targetStatusInfo = null;
            for(WatchInfo.StatusInfo statusInfo : statusInfoList){
                if(statusInfo.getDate() == date){
                    targetStatusInfo = statusInfo;
                    break;
                }
            }
            // The entry's date can lie before the window loaded by updateWatchStatusData, so the
            // stored row for that date is fetched first; counts then add onto it instead of onto a
            // blank row.
            if(targetStatusInfo == null){
                targetStatusInfo = dbHelper.getWatchStatus(device, date);
                if(targetStatusInfo == null){
                    targetStatusInfo = new WatchInfo.StatusInfo(date);
                }
                statusInfoList.add(targetStatusInfo);
            }
            // GPS counts feed the GPS counter only when digital attention updates are enabled, but
            // always add to the other-BLE set-time counter below.
            if(getTimeLogInfo.mGpsTimePlaceCount > 0){
                if(watchInfo.isEnableUpdateDigitalAttentionData()){
                    // Below 0 means unset, so the first count replaces it and later ones add.
                    if(targetStatusInfo.getGpsTimePlaceGetCount() < 0) {
                        targetStatusInfo.setGpsTimePlaceGetCount(getTimeLogInfo.mGpsTimePlaceCount);
                    }
                    else{
                        targetStatusInfo.setGpsTimePlaceGetCount(targetStatusInfo.getGpsTimePlaceGetCount() + getTimeLogInfo.mGpsTimePlaceCount);
                    }
                }
                // The set-time counter receives both GPS and radio counts, each through
                // addSetTimeOtherBLECount.
                targetStatusInfo.addSetTimeOtherBLECount(getTimeLogInfo.mGpsTimePlaceCount);
            }
            // Radio counts only feed the set-time counter.
            if(getTimeLogInfo.mRadioSignalCount > 0){
                targetStatusInfo.addSetTimeOtherBLECount(getTimeLogInfo.mRadioSignalCount);
            }
        }

        // get(0) is taken as the newest entry and becomes the stored latest time for the next
        // update, even when no entry passed the filters above.
        if(getTimeLogHistory.size() > 0){
            watchInfo.setTime(WatchInfo.TimeDataType.GET_TIME_CONNECTION_LATEST_TIME,getTimeLogHistory.get(0).mCalendar.getTimeInMillis());
        }

        // -1 suppresses the notification. Otherwise every entry's calendar is passed in list
        // order, not just the entries counted above.
        if(deviceIndex != -1){
            List<Calendar> calendarList = new ArrayList<>();
            for(GetTimeLogInfo getTimeLogInfo : getTimeLogHistory){
                calendarList.add(getTimeLogInfo.mCalendar);
            }
            gattClientService.notifyOnUpdateTimeConnectionLogHistory(device,calendarList,deviceIndex,isConnectionUpdateTimeOverPreviousTime);
        }
    }

    /**
     * Merges hand-position records into per-day bit masks, only when digital attention updates are
     * enabled.
     */
    private void updateWatchStatusAutoHandSetData(WatchInfo watchInfo,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            BluetoothDevice device = watchInfo.getDevice();
            List<AutoHandSetInfo> autoHandsetLog = getAutoHandsetLog();
            int date;
            for(AutoHandSetInfo autoHandSetInfo : autoHandsetLog){
                // A 0 or negative mask, such as a record of an unknown kind, is skipped.
                if(autoHandSetInfo.mAutoHandSetHands <= 0) {
                    continue;
                }
                WatchInfo.StatusInfo targetStatusInfo = null;
                date = WatchInfo.StatusInfo.getDateFromTime(autoHandSetInfo.mCalendar.getTimeInMillis());
                for(WatchInfo.StatusInfo statusInfo : statusInfoList){
                    if(statusInfo.getDate() == date){
                        targetStatusInfo = statusInfo;
                        break;
                    }
                }
                if(targetStatusInfo == null){
                    // As in the time-acquisition updater, a date outside the loaded window is read
                    // from the database before a blank row is made.
                    targetStatusInfo = dbHelper.getWatchStatus(device, date);
                    if(targetStatusInfo == null){
                        targetStatusInfo = new WatchInfo.StatusInfo(date);
                    }
                    statusInfoList.add(targetStatusInfo);
                }
                int autoHandSetHands = targetStatusInfo.getAutoHandSetHands();
                // OR keeps bits from earlier imports and from other records of the same day.
                // Example: stored 0x1 and a record with 0x4 give 0x5; a second record with 0x1
                // leaves 0x5.
                targetStatusInfo.setAutoHandSetHands(autoHandSetHands | autoHandSetInfo.mAutoHandSetHands);
            }
        }
    }

    /**
     * Merges per-day heavy-load counts. The decoder only covers slots stamped at or after the
     * previous import time, so the counts are added to what is already stored.
     */
    private void updateWatchStatusHeavyLoadOperationData(WatchInfo watchInfo,long importTime,long previousImportTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            HeavyLoadOperationInfo heavyLoadOperationLog[] = getHeavyLoadOperationLog(previousImportTime);
            setOneWeekStatusInfo(importTime, statusInfoList, heavyLoadOperationLog, new SetOneWeekStatusCollectionCallback<HeavyLoadOperationInfo>(){
                @Override
                public boolean isEnableData(HeavyLoadOperationInfo data){
                    // A day with all three counters at -1 had no slot feeding it, so no row is
                    // created.
                    return data.mLightCount >= 0 || data.mBuzzerCount >= 0 || data.mTideCalcCount >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, HeavyLoadOperationInfo data, boolean isToday){
                    // Each counter is merged on its own: below 0 in the row means unset and is
                    // replaced, otherwise added. Example: row light -1 and buzzer 3, day light 2
                    // and buzzer 1, gives light 2 and buzzer 4.
                    if(data.mLightCount >= 0) {
                        if(statusInfo.getLightCount() < 0) {
                            statusInfo.setLightCount(data.mLightCount);
                        }
                        else{
                            statusInfo.setLightCount(statusInfo.getLightCount() + data.mLightCount);
                        }
                    }
                    if(data.mBuzzerCount >= 0) {
                        if(statusInfo.getBuzzerCount() < 0) {
                            statusInfo.setBuzzerCount(data.mBuzzerCount);
                        }
                        else{
                            statusInfo.setBuzzerCount(statusInfo.getBuzzerCount() + data.mBuzzerCount);
                        }
                    }
                    if(data.mTideCalcCount >= 0) {
                        if(statusInfo.getTideCalcCount() < 0) {
                            statusInfo.setTideCalcCount(data.mTideCalcCount);
                        }
                        else{
                            statusInfo.setTideCalcCount(statusInfo.getTideCalcCount() + data.mTideCalcCount);
                        }
                    }
                }
            });
        }
    }

    /**
     * Merges per-day hand-detection summaries into rows, only when digital attention updates are
     * enabled.
     */
    private void updateWatchStatusAutoHandSetDataForSecondFormat(WatchInfo watchInfo,long importTime,long previousImportTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            AutoHandSetSecondFormatInfo autoHandSetSecondFormatLog[] = getAutoHandSetSecondFormatLog(previousImportTime);
            setOneWeekStatusInfo(importTime, statusInfoList, autoHandSetSecondFormatLog, new SetOneWeekStatusCollectionCallback<AutoHandSetSecondFormatInfo>(){
                @Override
                public boolean isEnableData(AutoHandSetSecondFormatInfo data){
                    // A day with no max value and no flag set carries nothing and gets no row.
                    return data.mSecondHandPositionAutoDetectionMaxValue >= 0 ||
                            data.mSecondHandPositionAutoDetectionPolarityError ||
                            data.mSecondHandPositionAutoDetectionGearError ||
                            data.mMinuteHandPositionAutoDetectionMaxValue >= 0 ||
                            data.mMinuteHandPositionAutoDetectionGearError ||
                            data.mPulseControllerError;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, AutoHandSetSecondFormatInfo data, boolean isToday){
                    // Max values keep the highest across imports and days merged into the same
                    // row.
                    if(data.mSecondHandPositionAutoDetectionMaxValue >= 0) {
                        if(statusInfo.getSecondHandPositionAutoDetectionMaxValue() < data.mSecondHandPositionAutoDetectionMaxValue) {
                            statusInfo.setSecondHandPositionAutoDetectionMaxValue(data.mSecondHandPositionAutoDetectionMaxValue);
                        }
                    }
                    // Flags are only ever set to true here, never cleared, so an error seen once
                    // stays on the row.
                    if(data.mSecondHandPositionAutoDetectionPolarityError){
                        statusInfo.setSecondHandPositionAutoDetectionPolarityError(true);
                    }
                    if(data.mSecondHandPositionAutoDetectionGearError){
                        statusInfo.setSecondHandPositionAutoDetectionGearError(true);
                    }
                    if(data.mMinuteHandPositionAutoDetectionMaxValue >= 0) {
                        if(statusInfo.getMinuteHandPositionAutoDetectionMaxValue() < data.mMinuteHandPositionAutoDetectionMaxValue) {
                            statusInfo.setMinuteHandPositionAutoDetectionMaxValue(data.mMinuteHandPositionAutoDetectionMaxValue);
                        }
                    }
                    if(data.mMinuteHandPositionAutoDetectionGearError){
                        statusInfo.setMinuteHandPositionAutoDetectionGearError(true);
                    }
                    if(data.mPulseControllerError){
                        statusInfo.setPulseControllerError(true);
                    }
                }
            });
        }
    }

    /**
     * Entry point after a buffer has been read. The decoders run against this object's buffer; the
     * order of the updater calls matters as noted below.
     */
    public void updateWatchStatusData(GattClientService gattClientService,WatchInfo watchInfo,int deviceIndex,boolean isConnectionUpdateTimeOverPreviousTime){
        // Stored on the watch info whether or not status data is decoded.
        watchInfo.setTransGoogleAnalyticsData(this);
        if(hasWatchStatusData()){
            BluetoothDevice device = watchInfo.getDevice();

            long importTime = getImportTime();
            long previouseImportTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST);
            // More than 30 days since the previous stored import makes the sleep updater store 0
            // for each day it touches. Example: 31 days apart sets the flag; exactly 30 days does
            // not.
            boolean stopSleepLogCalculate = importTime - previouseImportTime > TimeUnit.DAYS.toMillis(30);
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            // The loaded window starts six days before the import day, which with the import day
            // covers the seven days the weekly decoders return; Integer.MAX_VALUE leaves the upper
            // end open.
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(importTime);
            calendar.add(Calendar.DATE,-6);
            List<WatchInfo.StatusInfo> statusInfoList = dbHelper.getWatchStatusList(device,WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis()), Integer.MAX_VALUE);

            // All updaters share statusInfoList: rows found or created by one are seen and
            // extended by the next.
            updateWatchStatusBatteryData(watchInfo,importTime,statusInfoList);
            updateWatchStatusChargePowerData(watchInfo,importTime,statusInfoList);
            updateWatchStatusSleepTimeData(watchInfo,importTime,previouseImportTime,stopSleepLogCalculate,statusInfoList);
            // Must run before the time-acquisition updater, because it sets the day's other-BLE
            // count that the next call adds to.
            updateWatchStatusAutoTimeLogData(importTime,statusInfoList);
            // Also advances the stored latest acquisition time on the watch info, which the next
            // import reads as its cutoff.
            updateWatchStatusGetTimeLogData(gattClientService,deviceIndex,isConnectionUpdateTimeOverPreviousTime,watchInfo,statusInfoList);
            updateWatchStatusAutoHandSetData(watchInfo,statusInfoList);
            updateWatchStatusHeavyLoadOperationData(watchInfo,importTime,previouseImportTime,statusInfoList);
            updateWatchStatusAutoHandSetDataForSecondFormat(watchInfo,importTime,previouseImportTime,statusInfoList);
            // Updated only after every updater used the old value through previouseImportTime, so
            // this import's cutoff stays the previous one.
            watchInfo.setTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST,importTime);

            // Writes every row in the list, loaded or new, back in one call.
            dbHelper.insertOrUpdateWatchStatusList(device,statusInfoList);
        }
        // Runs for every layout, including those without status data.
        gattClientService.updateWatchInfo(watchInfo);
    }

    /**
     * Layout of 216 bytes: 24 records of 6 bytes at 0..143, one per two-hour slot with slot 0
     * stamped at the import time rounded down to two hours; 7 pairs at 144..157; then single and
     * eight-hourly fields up to 215. Only the 24-record area is sliced by time; the eight-hour
     * logs go through the shared weekly decoders.
     */
    public static class WatchGoogleAnalyticsInfoVer20 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * 24 records of DATA_A_ONE_LENGTH = 6 bytes make 144 bytes, so the pairs area starts at
         * 144.
         */
        private static final int DATA_A_COUNT = 24;

        private static final int DATA_A_ONE_LENGTH = 6;

        /**
         * 7 pairs of 2 bytes from offset 144: B-1 reads the even bytes 144..156 and B-2 the odd
         * bytes 145..157.
         */
        private static final int DATA_B_COUNT = 7;

        private static final int DATA_B_ONE_LENGTH = 2;

        // [A] 2時間毎データ 144バイト
        // [A-5][A-6][A-7][A-8]は同配置
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        /**
         * Byte 3 of each 6-byte record; its low two bits are the radio count per slot.
         */
        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 3;

        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

        /**
         * Byte 4 of each record: light count in the low nibble, buzzer count in the high nibble.
         */
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 4;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * Byte 5 of each record. It appears in the JSON export only; getHeavyLoadOperationLog
         * passes an empty tide array instead of these bytes.
         */
        private static final int TIDE_SYSTEM_LOG_INDEX = 5;

        private static final int TIDE_SYSTEM_LOG_LENGTH = 1;

        // [B] BLEオートタイム修正
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 145;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        // [C] その他
        private static final int LATEST_BATTERY_LOG_INDEX = 158;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * 18 bytes: six earlier days times three eight-hour entries, read three at a time by the
         * shared weekly decoders.
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 160;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 178;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 196;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * Last field: 214 + 2 = 216, the size isEnableDataSize requires.
         */
        private static final int SLEEP_TIME_LOG_INDEX = 214;

        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * コンストラクタ.<br>
         *
         * @param importTime GoogleAnalayticsのデータが取得された時間
         * @param data MultiConfigのGoogleAnalyticsのデータ内容
         */
        public WatchGoogleAnalyticsInfoVer20(long importTime, byte[] data) {
            super(importTime, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 216 bytes. WatchGoogleAnalyticsInfoVer18 checks the same length with nearly the same
            // offsets, so the length alone does not tell the two apart.
            return mData.length == 216;
        }

        @Override
        public byte[] getBatteryLogHistory() {
            // Eight-hour battery history, bytes 160..177.
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            // Today's data comes from the 24 two-hour slots and the earlier days from the 18
            // eight-hour entries. The matching temperature bytes are passed as the flag arrays the
            // shared decoder checks value by value.
            byte[] batteryLog = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] batteryPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                    EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] temperatureLog = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] temperaturePeakOnWeekLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);

            return getBatteryPeakOnWeekLog(deviceType, batteryLog, batteryPeakOnWeekLog, temperatureLog,
                    temperaturePeakOnWeekLog);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            byte[] powerGenerationLog = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] chargePowerOneWeekLog = new int[powerGenerationLog.length];
            for (int i = 0; i < powerGenerationLog.length; i++) {
                // Each raw byte is mapped to a power value; out-of-range bytes become -1, which
                // the weekly averaging skips.
                chargePowerOneWeekLog[i] = convertChargePowerFromWatchData(powerGenerationLog[i]);
            }

            byte[] powerGenerationPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] chargePowerPeakOnWeekLog = new int[powerGenerationPeakOnWeekLog.length];
            for (int i = 0; i < powerGenerationPeakOnWeekLog.length; i++) {
                chargePowerPeakOnWeekLog[i] = convertChargePowerFromWatchData(powerGenerationPeakOnWeekLog[i]);
            }
            // The int[] overload averages all 24 two-hour values as the import day and each run of
            // three eight-hour values as one earlier day.
            return getChargePowerOneWeekLog(chargePowerOneWeekLog, chargePowerPeakOnWeekLog);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long nearTime) {
            byte[] powerGenerationPeakOnWeekLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] chargePowerPeakOnWeekLog = new int[powerGenerationPeakOnWeekLog.length];
            for (int i = 0; i < powerGenerationPeakOnWeekLog.length; i++) {
                chargePowerPeakOnWeekLog[i] = convertChargePowerFromWatchData(powerGenerationPeakOnWeekLog[i]);
            }
            return getChargePowerTotalOneWeekLog(chargePowerPeakOnWeekLog, nearTime);
        }

        /**
         * 腕時計から読み込んだ充電器と静電気の「充電量」値を、int型の実際の意味のある状態に変換.<br>
         *
         * @param data 変換する生データ
         * @return 変換した値
         */
        private int convertChargePowerFromWatchData(byte data) {

            // Masking with 0xFF reads the byte as 0..255 instead of a signed -128..127, so the
            // range checks below work for bytes above 0x7F.
            int power = data & 0xFF;

            // Three linear ranges: 0x00..0x09 stay as they are, 0x0A..0x13 give 10..100 in steps
            // of 10, 0x14..0x1C give 200..1000 in steps of 100. Example: 0x0C gives 30 and 0x15
            // gives 300; anything above 0x1C gives -1.
            if (power <= 0x09) {
                return power;
            } else if (power <= 0x13) {
                return (power - 0x09) * 10;
            } else if (power <= 0x1C) {
                return (power - 0x12) * 100;
            }
            return -1;
        }

        @Override
        public WatchGoogleAnalyticsInfo.HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long nearTime) {
            byte[] heavyLoadOperationInfoOneWeekLog = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX,
                    HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            // An empty tide array leaves mTideCalcCount at -1 for every day, so only light and
            // buzzer counts reach the rows.
            return getHeavyLoadOperationLog(heavyLoadOperationInfoOneWeekLog, new byte[0], nearTime);
        }

        /**
         * lightとbuzzerの動作・潮汐計算起動回数を取得...
         * @param heavyLoadOpeData lightとbuzzerの動作ログ
         * @param tideSystemData 潮汐計算ログ
         * @param nearTime これより古いログは対象外
         * @return 日毎の集計結果
         */
        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData,
                long nearTime) {

            // Starts with one entry for the import day; entries for earlier days are appended as
            // the slots reach them.
            HeavyLoadOperationInfo[] logInfoList = { new HeavyLoadOperationInfo() };

            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            // Rounds the import time down to a two-hour boundary of epoch time; slot 0 is stamped
            // with it and each later slot two hours earlier. Example: import at 09:30 stamps slot
            // 0 at 08:00 and slot 1 at 06:00.
            long calendarTime = getImportTime() / toMillis * toMillis;

            // データロギングされたのが何時か (Todayの偶数時のログからスタート)
            int todayEvenHour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // The loop below stops at the first slot stamped before nearTime, which the updater
            // sets to the previous import time, so slots already merged at that import are not
            // added again.
            int index = 0;
            // Walks as many slots as the longer input; each array is read only while the index is
            // still inside it.
            int length = Math.max(heavyLoadOpeData.length, tideSystemData.length);
            // 取得した最新のGoogleAnalyticsのimportTimeから、対象のnearTimeよりも古いログは不要
            for (; index < length && calendarTime >= nearTime; calendarTime -= toMillis, index++) {

                // 2時間毎のログを日単位にまとめる (0:今日、1:1日前、...)
                int dayShiftCount = (index + (12 - todayEvenHour)) / 12;
                // dayShiftCount = (index + 12 - todayEvenHour) / 12 groups slots into days.
                // Example: import at 09:30, todayEvenHour 4: slots 0..3 give 0, slots 4..15 give
                // 1, slots 16..23 give 2. It rises by at most one per slot, so growing the array
                // by one and filling only the new last entry leaves no null entries.
                if (logInfoList.length < dayShiftCount + 1) {
                    logInfoList = Arrays.copyOf(logInfoList, dayShiftCount + 1);
                    logInfoList[dayShiftCount] = new WatchGoogleAnalyticsInfo.HeavyLoadOperationInfo();
                }

                if (index < heavyLoadOpeData.length) {
                    // 連結されて上位4ビットがbuzzerの動作回数、下位4ビットがlightの動作回数
                    int lightCount = heavyLoadOpeData[index] & 0x0F;
                    // The shift acts on the sign-extended int and the 0x0F mask then keeps bits
                    // 4..7 only. Example: byte 0x32 gives light 2 and buzzer 3; byte 0xF1 gives
                    // light 1 and buzzer 15.
                    int buzzerCount = (heavyLoadOpeData[index] >> 4) & 0x0F;
                    // Below 0 means the day has no sample yet, so the first value replaces the -1;
                    // later ones add.
                    if (logInfoList[dayShiftCount].mLightCount < 0) {
                        logInfoList[dayShiftCount].mLightCount = lightCount;
                    } else {
                        logInfoList[dayShiftCount].mLightCount += lightCount;
                    }
                    if (logInfoList[dayShiftCount].mBuzzerCount < 0) {
                        logInfoList[dayShiftCount].mBuzzerCount = buzzerCount;
                    } else {
                        logInfoList[dayShiftCount].mBuzzerCount += buzzerCount;
                    }
                }
                if (index < tideSystemData.length) {
                    // 潮汐計算起動回数
                    int tideCalcCount = tideSystemData[index] & 0x0F;
                    // Only the low nibble of each tide byte is counted, merged with the same
                    // replace-then-add rule.
                    if (logInfoList[dayShiftCount].mTideCalcCount < 0) {
                        logInfoList[dayShiftCount].mTideCalcCount = tideCalcCount;
                    } else {
                        logInfoList[dayShiftCount].mTideCalcCount += tideCalcCount;
                    }
                }
            }

            return logInfoList;
        }

        /**
         * 針位置自動検出・パルスコントローラーのログを日毎に集計する.<br>
         *
         * @param secondHandPositionAutoDetectionLogData 秒針の位置自動検出ログ
         * @param minuteHandPositionAutoDetectionLogData 分針の位置自動検出ログ
         * @param secondHandCorrectionPulseRateData 秒針の補正パルス率
         * @param minuteHandCorrectionPulseRateData 分針の補正パルス率
         * @param frequentPulseControllerLevelLogData パルスコントローラーのレベルログ
         * @param nearTime これより古いログは対象外
         * @return 日毎の集計結果
         */
        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(
                byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
                byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData,
                byte[] frequentPulseControllerLevelLogData, long nearTime) {

            // Same day grouping and nearTime cutoff as getHeavyLoadOperationLog. Each day keeps
            // the highest detection values and ORs the error flags, so one bad slot marks the
            // whole day.
            AutoHandSetSecondFormatInfo[] logInfoList = { new AutoHandSetSecondFormatInfo() };

            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData="
                    + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData="
                    + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData="
                    + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData="
                    + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData="
                    + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            // Slot 0 is stamped at the import time rounded down to two hours, each later slot two
            // hours earlier.
            long calendarTime = getImportTime() / toMillis * toMillis;

            int todayEvenHour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // The loop covers the longest of the five arrays; each check below reads only the
            // arrays long enough for the current index.
            int length = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length,
                    minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length),
                    minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            int index = 0;
            for (; index < length && calendarTime >= nearTime; calendarTime -= toMillis, index++) {

                // 2時間毎のログを日単位にまとめる (0:今日、1:1日前、...)
                int dayShiftCount = (index + (12 - todayEvenHour)) / 12;
                if (logInfoList.length < dayShiftCount + 1) {
                    logInfoList = Arrays.copyOf(logInfoList, dayShiftCount + 1);
                    logInfoList[dayShiftCount] = new WatchGoogleAnalyticsInfo.AutoHandSetSecondFormatInfo();
                }

                if (index < secondHandPositionAutoDetectionLogData.length) {
                    // 下位4ビットが検出値、0x10が極性エラー、0x20が輪列エラー
                    byte value = secondHandPositionAutoDetectionLogData[index];
                    // Low nibble is the detection value, 0x10 the polarity error bit and 0x20 the
                    // gear error bit. Example: 0x23 gives value 3 and a gear error, no polarity
                    // error.
                    int detectionValue = value & 0x0F;
                    boolean polarityError = (value & 0x10) != 0;
                    boolean gearError = (value & 0x20) != 0;
                    AutoHandSetSecondFormatInfo info = logInfoList[dayShiftCount];
                    // Keeps the day's highest value; the initial -1 is replaced by any value,
                    // including 0.
                    if (info.mSecondHandPositionAutoDetectionMaxValue < detectionValue) {
                        info.mSecondHandPositionAutoDetectionMaxValue = detectionValue;
                    }
                    info.mSecondHandPositionAutoDetectionPolarityError |= polarityError;
                    info.mSecondHandPositionAutoDetectionGearError |= gearError;
                }
                if (index < minuteHandPositionAutoDetectionLogData.length) {
                    byte value = minuteHandPositionAutoDetectionLogData[index];
                    int detectionValue = value & 0x0F;
                    // The minute log's 0x10 bit is not read; only value and gear error are kept.
                    boolean gearError = (value & 0x20) != 0;
                    AutoHandSetSecondFormatInfo info = logInfoList[dayShiftCount];
                    if (info.mMinuteHandPositionAutoDetectionMaxValue < detectionValue) {
                        info.mMinuteHandPositionAutoDetectionMaxValue = detectionValue;
                    }
                    info.mMinuteHandPositionAutoDetectionGearError |= gearError;
                }
                // 秒針: レベルログの下位4ビット
                if (index < secondHandPositionAutoDetectionLogData.length
                        && index < secondHandCorrectionPulseRateData.length
                        && index < frequentPulseControllerLevelLogData.length) {
                    // The second-hand check needs the second-hand position, second-hand pulse rate
                    // and level log at this index, and uses the low nibble of the level byte.
                    int level = frequentPulseControllerLevelLogData[index] & 0x0F;
                    int detectionValue = secondHandPositionAutoDetectionLogData[index] & 0x0F;
                    int pulseRate = secondHandCorrectionPulseRateData[index] & 0xFF;
                    // Sets the day's flag when the level is 11, the detection value is 0 and the
                    // pulse rate lies in 90..100 inclusive; the OR keeps a flag set by an earlier
                    // slot. Example: level byte 0x0B, position 0x00, rate 95 sets it; rate 101
                    // does not.
                    logInfoList[dayShiftCount].mPulseControllerError |= level == 11 && detectionValue == 0
                            && 90 <= pulseRate && pulseRate <= 100;
                }
                // 分針: レベルログの上位4ビット
                if (index < minuteHandPositionAutoDetectionLogData.length
                        && index < minuteHandCorrectionPulseRateData.length
                        && index < frequentPulseControllerLevelLogData.length) {
                    // The minute-hand check uses the level byte's high nibble. Example: level byte
                    // 0xB0 gives 11 here and 0 for the second hand.
                    int level = (frequentPulseControllerLevelLogData[index] >> 4) & 0x0F;
                    int detectionValue = minuteHandPositionAutoDetectionLogData[index] & 0x0F;
                    int pulseRate = minuteHandCorrectionPulseRateData[index] & 0xFF;
                    logInfoList[dayShiftCount].mPulseControllerError |= level == 11 && detectionValue == 0
                            && 90 <= pulseRate && pulseRate <= 100;
                }
            }

            return logInfoList;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            // Radio-only history from byte 3 of each record; entries come out newest first, as
            // updateWatchStatusGetTimeLogData expects.
            return getGetTimeLogHistory(getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT));
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] getTimeLog) {

            List<GetTimeLogInfo> getTimeLogHistory = new ArrayList<>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(getTimeLog));

            long toMillis = TimeUnit.HOURS.toMillis(2);
            // Slot 0 gets the import time rounded down to two hours; each later slot is two hours
            // earlier.
            long calendarTime = getImportTime() / toMillis * toMillis;

            // Every slot yields an entry, including those with count 0. The updater skips zero
            // entries but still stores get(0)'s time as the latest acquisition time.
            for (int i = 0; i < getTimeLog.length; i++, calendarTime -= toMillis) {

                GetTimeLogInfo getTimeLogInfo = new GetTimeLogInfo();

                // A fresh calendar per entry, because each GetTimeLogInfo keeps its own reference
                // and the notification passes them on.
                Calendar tmpCal = TimeCorrectInfo.getCommonCalendarUTC();
                tmpCal.setTimeInMillis(calendarTime);

                getTimeLogInfo.mCalendar = tmpCal;
                // Only the low two bits count, giving 0..3; mGpsTimePlaceCount stays at its
                // default 0, so this layout never feeds the GPS counter.
                getTimeLogInfo.mRadioSignalCount = getTimeLog[i] & 0x03;

                getTimeLogHistory.add(getTimeLogInfo);
            }

            return getTimeLogHistory;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            // No automatic-time count in this layout, so updateWatchStatusAutoTimeLogData returns
            // without touching any row.
            return 0;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            // Empty, so updateWatchStatusAutoHandSetData does nothing for this layout.
            return Collections.emptyList();
        }

        @Override
        public boolean hasWatchStatusData() {
            // Enables updateWatchStatusData. Each decoder that call reaches is overridden here or
            // keeps a non-throwing default from the base class.
            return true;
        }

        @Override
        public void getJSONData(JSONObject data) throws JSONException {

            // Record fields are exported through getTargetData's stride, so each hex string has
            // one byte per slot, slot 0 first.
            data.accumulate("[A-5] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-6] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-7] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-8] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            data.accumulate("[A-12] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            // Reuses the key above. JSONObject.accumulate turns an existing key's value into a
            // JSON array, so this key ends up holding the heavy-load string and then the tide
            // string.
            data.accumulate("[A-12] heavy_load_operation_log", toHexStringForJSON(TIDE_SYSTEM_LOG_INDEX, TIDE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            // B fields take one byte from each of the 7 two-byte pairs: bytes 144, 146, up to 156
            // for this key.
            data.accumulate("[B-1] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            data.accumulate("[B-2] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            // C fields are single contiguous regions read with the two-argument
            // toHexStringForJSON.
            data.accumulate("[C-1] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            data.accumulate("[C-2] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            data.accumulate("[C-3] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            data.accumulate("[C-4] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            data.accumulate("[C-5] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            data.accumulate("[C-7] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        /**
         * 睡眠時間を取得する.<br>
         */
        @Override
        public int[] getSleepTime(long nearTime) {
            // Returns a single 0; the sleep updater then stores 0 or adds 0 for the import day, so
            // no real sleep value reaches the rows.
            return new int[] {0};
        }
    }

	/**
	 * Layout of 314 bytes: 24 records of 10 bytes at 0..239, 7 pairs at 240..253, then latest,
	 * eight-hour and sleep fields. Each record carries per-slot pulse-rate, level and
	 * hand-position bytes, which feed the per-day hand-detection decoder.
	 */
	public static class WatchGoogleAnalyticsInfoVer19 extends WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoAfterVer2Base {

		/** Latest Battery Log */
		private static final int LATEST_BATTERY_LOG_INDEX = 254;

		/**
		 * The latest battery byte at 254 = 240 + 14 sits right after the seven pairs.
		 */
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

		/**
		 * Eight-hour logs: battery at 256..273, temperature at 274..291, power at 292..309, then
		 * the two sleep fields at 310..313.
		 */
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

		/**
		 * Record size 10 times 24 slots gives 240 bytes, where the pairs begin.
		 */
		private static final int DATA_A_ONE_LENGTH = 10;

		private static final int DATA_A_COUNT = 24;

		private static final int DATA_B_ONE_LENGTH = 2;

		private static final int DATA_B_COUNT = 7;

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType type) {
			// Same inputs as the other two-hour layouts, read with a 10-byte stride: battery bytes
			// 3, 13, up to 233, and temperature bytes 4, 14, up to 234 as the flags.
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
			// Returns a single 0, so no real sleep value reaches the rows.
			return new int[]{0};
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long time) {
			// Eight-hour power bytes 292..309, mapped to power values and then summed per day by
			// the shared decoder.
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
			int data = chargePowerFromWatchData & 0xFF;
			// Same mapping as the other layouts, written with exclusive bounds: below 0x0A as is,
			// below 0x14 (data - 9) * 10, below 0x1D (data - 18) * 100. Example: 0x13 gives 100
			// and 0x14 gives 200.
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
			// Two-hour power bytes 5, 15, up to 235, and the eight-hour bytes 292..309 are mapped
			// to power values before averaging.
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

		/**
		 * Empty, so the bit-mask hand-set updater does nothing; hand data in this layout goes
		 * through getAutoHandSetSecondFormatLog instead.
		 */
		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {

			// ログなし
			return Collections.emptyList();


		}

		/**
		 * Feeds all five per-slot hand logs through the day grouping below; time is the previous
		 * import time handed down by the updater.
		 */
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
		 * Groups slots by day like the other layouts: slot i goes to entry (i + 12 -
		 * offsetLogIndex) / 12. Example: import at 23:10, offsetLogIndex 11: slots 0..10 are day
		 * 0, slots 11..22 day 1, slot 23 day 2.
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

			// The loop runs over the longest array; each section below checks its own array
			// lengths before reading.
			int logDataMaxLenght = Math.max(Math.max(Math.max(Math.max(
					secondHandPositionAutoDetectionLogData.length,
					minuteHandPositionAutoDetectionLogData.length),
					secondHandCorrectionPulseRateData.length),
					minuteHandCorrectionPulseRateData.length),

					frequentPulseControllerLevelLogData.length);

			// !(targetTime < time) is targetTime >= time: the walk stops at the first slot stamped
			// before the previous import, so slots merged at that import are not added again.
			for (int i = 0; i < logDataMaxLenght && !(targetTime < time); i++, targetTime -= TimeUnit.HOURS.toMillis(2)) {
				// 12時間区切りの配列に入れる
				int positionArrayIndex = (i + 12 - offsetLogIndex) / 12;
				// 足りない場合は追加する
				if (infoArray.length < positionArrayIndex + 1) {
					// positionArrayIndex rises by at most one per slot, so only the new last entry
					// needs creating and no entry is left null.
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

					// Keeps the day's highest value; the initial -1 gives way to any value.
					if (info.mSecondHandPositionAutoDetectionMaxValue < value) {
						info.mSecondHandPositionAutoDetectionMaxValue = value;
					}
					// Non-short-circuit | on booleans: once true, the flag stays true for the day.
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
					// Only the gear flag is merged for the minute hand, matching the comment above
					// that treats it as having no polarity.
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
						// Only sets the flag; a later slot that fails the test leaves it set.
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
						// Same condition for the minute hand using the level byte's high nibble;
						// both hands share the single mPulseControllerError flag.
						infoArray[positionArrayIndex].mPulseControllerError = true;

					}

				}



			}
			return infoArray;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long time) {
			// Heavy-load byte 9 of each record. With the empty tide array below, the tide counter
			// stays -1 for every day.
			final byte[] heavyLoadOpeData = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			// 潮汐計算のデータはない
			final byte[] tideSystemData = new byte[0];

			return getHeavyLoadOperationLog(heavyLoadOpeData, tideSystemData, time);

		}

		/**
		 * Sums light and buzzer nibbles per day with the same grouping and cutoff as the
		 * hand-detection decoder.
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

			// Same cutoff as above: the walk ends at the first slot stamped before time.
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
					// Example: 0x41 gives light 1 and buzzer 4.
					int buzzerCount = (operation >> 4) & 0x0F;
					final HeavyLoadOperationInfo info = infoArray[positionArrayIndex];

					// Below 0 means unset, so the first slot replaces the -1 and later slots add.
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
			// Byte 6 of each 10-byte record.
			byte[] libWaveSystemData = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getGetTimeLogHistory(libWaveSystemData);

		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(final byte[] radioWaveSystemData) {
			List<GetTimeLogInfo> list = new ArrayList<>();
			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemData));

			// 2時間毎に遡って時刻を割り当てる
			long targetTime = (getImportTime() / TimeUnit.HOURS.toMillis(2)) * TimeUnit.HOURS.toMillis(2);
			// One entry per slot, newest first, stamped with the rounded import time minus i
			// two-hour steps.
			for (int i = 0; i < radioWaveSystemData.length; i++) {
				GetTimeLogInfo info = new GetTimeLogInfo();
				Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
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
			// Ends at 312 + 2 = 314.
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
			// All A fields use the 10-byte stride; B fields take every other byte starting at 240
			// and 241.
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

    /**
     * Layout of 476 bytes: 24 records of 16 bytes at 0..383, 7 pairs at 384..397, then crown,
     * latest, eight-hour, sleep and key-count fields up to 475. The decoders pass the literals 16
     * and 24 as stride and count, equal to DATA_A_ONE_LENGTH and DATA_A_COUNT.
     */
    public static class WatchGoogleAnalyticsInfoVer14 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 10;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * ble_sleep_time_log (1バイト × 24セット)
         **/
        private static final int BLE_SLEEP_TIME_LOG_INDEX = 5;

        private static final int BLE_SLEEP_TIME_LOG_LENGTH = 1;

        /**
         * ble_autotime_trial_log (1バイト × 7セット)
         **/
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 384;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * dex_ble_stw_ct_log (4バイト)
         **/
        private static final int DEX_BLE_STW_CT_LOG_INDEX = 470;

        private static final int DEX_BLE_STW_CT_LOG_LENGTH = 4;

        /**
         * dex_key_ct_mode_bt_log (1バイト)
         **/
        private static final int DEX_KEY_CT_MODE_BT_LOG_INDEX = 464;

        private static final int DEX_KEY_CT_MODE_BT_LOG_LENGTH = 1;

        /**
         * dex_key_ct_mode_alm_log (1バイト)
         **/
        private static final int DEX_KEY_CT_MODE_ALM_LOG_INDEX = 469;

        private static final int DEX_KEY_CT_MODE_ALM_LOG_LENGTH = 1;

        /**
         * DEX_KEY_CT_MODE_SHIFT_LOG (2バイト)
         **/
        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX = 474;

        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH = 2;

        /**
         * CROWN_ROTATION_COUNTER (2バイト)
         */
        private static final int CROWN_ROTATION_COUNT_INDEX = 398;

        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 16;

        /**
         * 24 records of 16 bytes make 384, where the pairs begin.
         */
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DATA_B_COUNT = 7;

		/**
		 * Per-record offsets 0..15 follow. The pulse-rate, level, position, radio, battery,
		 * temperature, power and heavy-load bytes feed decoders; the rest appear only in the JSON
		 * export.
		 */
		private static final int	MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;

		private static final int	MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int	MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;

		private static final int	MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int	FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;

		private static final int	FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;

		private static final int	RADIO_WAVE_SYSTEM_LOG_INDEX = 11;

		private static final int	RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

		private static final int	RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 385;

		private static final int	RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 6;

		private static final int	EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 7;

		private static final int	EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

		private static final int	EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 8;

		private static final int	EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

		private static final int	RECOVER_SYSTEM_LOG_INDEX = 9;

		private static final int	RECOVER_SYSTEM_LOG_LENGTH = 1;

		private static final int	SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;

		private static final int	SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int	SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;

		private static final int	SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int	SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;

		private static final int	SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 13;

		private static final int	MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	HOUR_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 14;

		private static final int	HOUR_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int	HEAVY_LOAD_OPERATION_LOG_INDEX = 15;

		private static final int	HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

		/**
		 * Latest single-byte fields at 400..403 follow the two crown bytes at 398..399.
		 */
		private static final int	LATEST_BATTERY_LOG_INDEX = 400;

		private static final int	LATEST_BATTERY_LOG_LENGTH = 1;

		private static final int	LATEST_TEMPERATURE_LOG_INDEX = 401;

		private static final int	LATEST_TEMPERATURE_LOG_LENGTH = 1;

		private static final int	LATEST_POWER_GENERATION_LOG_INDEX = 402;

		private static final int	LATEST_POWER_GENERATION_LOG_LENGTH = 1;

		private static final int	LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 403;

		private static final int	LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

		private static final int	EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 404;

		private static final int	EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

		private static final int	EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 422;

		private static final int	EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

		private static final int	EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 440;

		private static final int	EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

		private static final int	FIRST_SLEEP_TIME_LOG_INDEX = 458;

		private static final int	FIRST_SLEEP_TIME_LOG_LENGTH = 2;

		private static final int	SLEEP_TIME_LOG_INDEX = 460;

		private static final int	SLEEP_TIME_LOG_LENGTH = 2;

		/**
		 * Key-count fields fill 462..475; 474 + 2 = 476 ends the buffer.
		 */
		private static final int	DEX_KSW_CT_LOG_INDEX = 462;

		private static final int	DEX_KSW_CT_LOG_LENGTH = 2;

		private static final int	DEX_KEY_CT_MODE_DEX_LOG_INDEX = 465;

		private static final int	DEX_KEY_CT_MODE_DEX_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_WT_LOG_INDEX = 466;

		private static final int	DEX_KEY_CT_MODE_WT_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_STW_LOG_INDEX = 467;

		private static final int	DEX_KEY_CT_MODE_STW_LOG_LENGTH = 1;

		private static final int	DEX_KEY_CT_MODE_TMR_LOG_INDEX = 468;

		private static final int	DEX_KEY_CT_MODE_TMR_LOG_LENGTH = 1;

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType type) {
			// Battery bytes 6, 22, up to 374, with the temperature bytes at offset 7 of each
			// record as flags, then the eight-hour battery and temperature histories at 404 and
			// 422.
			return getBatteryPeakOnWeekLog(
					type,
					getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, 16, 24),
					getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH),
					getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, 16, 24),
					getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
		}

		/**
		 * Same mapping as the other layouts: up to 9 as is, up to 19 gives (x - 9) * 10, up to 28
		 * gives (x - 18) * 100, else -1. Example: 28 gives 1000, 29 gives -1.
		 */
		private int convertChargePowerFromWatchData(byte x) {
			int ret = -1;
			int _x = (x & 0xFF);
			if (_x <= 9) {
				ret = _x;
			} else if (_x <= 19) {
				final int _ret = _x - 9;
				ret = _ret * 10;
			} else if (_x <= 28) {
				final int _ret = _x - 18;
				ret = _ret * 100;
			}
			return ret;
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Power bytes 8, 24, up to 376 from the 16-byte records, mapped before averaging.
			byte[] every_two_hours_power_generation_log = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, 16, 24);
			int [] every_two_hours_power_generation_data = new int[every_two_hours_power_generation_log.length];
			for (int i = 0; i < every_two_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_two_hours_power_generation_log[i]);
				every_two_hours_power_generation_data[i] = power;
			}

			byte[] every_eight_hours_power_generation_log = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int [] every_eight_hours_power_generation_data = new int[every_eight_hours_power_generation_log.length];
			for (int i = 0; i < every_eight_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_eight_hours_power_generation_log[i]);
				every_eight_hours_power_generation_data[i] = power;
			}

			return getChargePowerOneWeekLog(
					every_two_hours_power_generation_data, every_eight_hours_power_generation_data);
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long baseTime) {
			// Eight-hour power bytes 440..457, mapped and summed per day relative to baseTime's
			// hour.
			byte[] every_eight_hours_power_generation_log = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int [] every_eight_hours_power_generation_data = new int[every_eight_hours_power_generation_log.length];
			for (int i = 0; i < every_eight_hours_power_generation_log.length; ++i) {
				int power = convertChargePowerFromWatchData(every_eight_hours_power_generation_log[i]);
				every_eight_hours_power_generation_data[i] = power;
			}

			return getChargePowerTotalOneWeekLog(every_eight_hours_power_generation_data, baseTime);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
		}

		@Override
		public int[] getSleepTime(long importTime) {
			// An int array starts at 0, so this is a single 0 entry and no real sleep value
			// reaches the rows.
			return new int[1];
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			// なし
			return 0;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			// Raw Collections.EMPTY_LIST: the same empty immutable list as Collections.emptyList,
			// only without the generic type.
			return Collections.EMPTY_LIST;
		}

		public WatchGoogleAnalyticsInfoVer14(long importTime, byte[] data) {
			super(importTime, data);

		}

		/**
		 * Same per-day grouping as the other layouts. HALF_DAY is the 12 two-hour slots per day
		 * and now is the import hour divided by 2.
		 */
		private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long baseTime) {
			HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[] { new HeavyLoadOperationInfo() };

			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));


			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			// Stops at the first slot stamped before baseTime, the previous import time from the
			// updater.
			for (int i = 0, max = Math.max(heavyLoadOpeData.length, tideSystemData.length); i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				// Example with now = 0, an import before 02:00: slots 0..11 give 1 and slots
				// 12..23 give 2, so entry 0 keeps its -1 counters and the first slot already lands
				// in entry 1.
				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new HeavyLoadOperationInfo();
				}
				if (i < heavyLoadOpeData.length) {
					final int light = heavyLoadOpeData[i] & 0x0F;
					// Example: 0x25 gives light 5 and buzzer 2.
					final int buzzer = (heavyLoadOpeData[i] >> 4) & 0x0F;
					if (ret[index].mLightCount < 0) {
						ret[index].mLightCount = light;
					} else {
						ret[index].mLightCount += light;
					}
					if (ret[index].mBuzzerCount < 0) {
						ret[index].mBuzzerCount = buzzer;
					} else {
						ret[index].mBuzzerCount += buzzer;
					}
				}
				if (i < tideSystemData.length) {
					final int tide = tideSystemData[i] & 0x0F;
					if (ret[index].mTideCalcCount < 0) {
						ret[index].mTideCalcCount = tide;
					} else {
						ret[index].mTideCalcCount += tide;
					}
				}
			}

			return ret;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long baseTime) {
			return getHeavyLoadOperationLog(
					getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, 16, 24),
					new byte[0],
					baseTime);
		}

		/**
		 * Sums the low nibble times 10 of each slot per day. Example: slots 0x03 and 0x02 on the
		 * same day give 30 + 20 = 50.
		 */
		private int[] getSleepTime(byte[] sleepTimeData, long baseTime) {
			int[] ret = new int[1];
			// Entry 0 starts at -1 so a day without slots can be told apart from a day of 0.
			Arrays.fill(ret, -1);

			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeData));

			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			for (int i = 0, max = sleepTimeData.length; i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				int tmp = (sleepTimeData[i] & 0x0F) * 10;

				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				// Arrays.copyOf pads an int array with 0, not -1, so a newly added day starts at 0
				// and the -1 test below only matters for entry 0.
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
				}
				if (ret[index] < 0) {
					ret[index] = tmp;
				} else {
					ret[index] += tmp;
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret));
			return ret;
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] radioWaveSystemData) {
			List<GetTimeLogInfo> ret = new ArrayList<GetTimeLogInfo>();

			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemData));

			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			for (int i = 0; i < radioWaveSystemData.length; i++, time -= TWO_HOURS) {
				GetTimeLogInfo info = new GetTimeLogInfo();

				Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
				cal.setTimeInMillis(time);
				info.mCalendar = cal;
				// Low two bits only, so each entry carries 0..3 radio acquisitions and no GPS
				// count.
				info.mRadioSignalCount = radioWaveSystemData[i] & 0x03;

				ret.add(info);
			}

			return ret;
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			// Byte 11 of each 16-byte record.
			return getGetTimeLogHistory(
					getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, 16, 24));
		}

		/**
		 * Per-day hand-detection summary with the same rules as the other layouts: highest values,
		 * ORed error flags, and the pulse-controller test on level 11, position 0 and rate
		 * 90..100.
		 */
		private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(
				byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
				byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData, byte[] frequentPulseControllerLevelLogData,
				long baseTime) {

			AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[] { new AutoHandSetSecondFormatInfo() };
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));


			final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
			long time = (getImportTime() / TWO_HOURS) * TWO_HOURS;
			final int HALF_DAY = 12;  // 12 dataIndex/day
			final int now = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;
			for (int i = 0, max = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length, minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length), minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
					i < max && baseTime <= time; i++, time -= TWO_HOURS) {
				// Same day index as getHeavyLoadOperationLog above; it rises by at most one per
				// slot.
				final int index = ((i + HALF_DAY - now) / HALF_DAY);
				if (ret.length < index + 1) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new AutoHandSetSecondFormatInfo();
				}
				if (i < secondHandPositionAutoDetectionLogData.length) {  // 秒針位置自動検出ログ
					final int value = secondHandPositionAutoDetectionLogData[i] & 0x0F;
					final boolean polarityError = (secondHandPositionAutoDetectionLogData[i] & 0x10) != 0x00;
					final boolean gearError = (secondHandPositionAutoDetectionLogData[i] & 0x20) != 0x00;
					if (ret[index].mSecondHandPositionAutoDetectionMaxValue < value) {
						ret[index].mSecondHandPositionAutoDetectionMaxValue = value;
					}
					ret[index].mSecondHandPositionAutoDetectionPolarityError |= polarityError;
					ret[index].mSecondHandPositionAutoDetectionGearError |= gearError;
				}
				if( i < minuteHandPositionAutoDetectionLogData.length ) {  // 分針位置自動検出ログ
					final int value = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
					final boolean gearError = (minuteHandPositionAutoDetectionLogData[i] & 0x20) != 0x00;
					if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < value) {
						ret[index].mMinuteHandPositionAutoDetectionMaxValue = value;
					}
					ret[index].mMinuteHandPositionAutoDetectionGearError |= gearError;
				}
				// パルス制御エラー判定: 制御レベル0x0B、検出値0、補正パルス率90～100
				if (i < secondHandPositionAutoDetectionLogData.length
						&& i < secondHandCorrectionPulseRateData.length
						&& i < frequentPulseControllerLevelLogData.length) {
					final int frequentPulseControllerLevel = frequentPulseControllerLevelLogData[i] & 0x0F;
					final int secondHandPositionAutoDetection = secondHandPositionAutoDetectionLogData[i] & 0x0F;
					final int secondHandCorrectionPulseRate = secondHandCorrectionPulseRateData[i] & 0xFF;
					// Level from the low nibble of the level byte, checked against the second-hand
					// position and pulse rate of the same slot.
					ret[index].mPulseControllerError |= (frequentPulseControllerLevel == 0x0B)
							&& (secondHandPositionAutoDetection == 0x00)
							&& (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100);
				}
				if (i < minuteHandPositionAutoDetectionLogData.length
						&& i < minuteHandCorrectionPulseRateData.length
						&& i < frequentPulseControllerLevelLogData.length) {
					final int frequentPulseControllerLevel = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0F;
					final int minuteHandPositionAutoDetection = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
					final int minuteHandCorrectionPulseRate = minuteHandCorrectionPulseRateData[i] & 0xFF;
					// Level from the high nibble, checked against the minute-hand position and
					// pulse rate; the result ORs into the same day flag.
					ret[index].mPulseControllerError |= (frequentPulseControllerLevel == 0x0B)
							&& (minuteHandPositionAutoDetection == 0x00)
							&& (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100);
				}
			}

			return ret;
		}

		@Override
		public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long baseTime) {
			// Position bytes 12 and 13, pulse-rate bytes 2 and 3, and level byte 4 of each record.
			return getAutoHandSetSecondFormatLog(
					getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24),
					getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24),
					getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24),
					getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24),
					getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, 16, 24),
					baseTime);
		}

		/* (非 Javadoc)
		 * @see com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo#getJSONData(org.json.JSONObject)
		 */
		@Override
		public void getJSONData(JSONObject jsonData) throws JSONException {
			jsonData.accumulate("[A-1] second_hand_movement_pulse_rate", toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-2] minute_hand_movement_pulse_rate", toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-3] second_hand_correction_pulse_rate", toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-4] minute_hand_correction_pulse_rate", toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, 16, 24));
			jsonData.accumulate("[A-5] frequent_pulse_controller_level_log", toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, 16, 24));
			// The literals 5 and 0x01 equal BLE_SLEEP_TIME_LOG_INDEX and its length; changing that
			// constant does not change this key.
			jsonData.accumulate("[A-6] ble_sleep_time_log", toHexStringForJSON(5, 0x01, 16, 24));
			jsonData.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, 16, 24));
			// The literals 10 and 0x01 equal BLE_SYSTEM_LOG_INDEX and its length.
			jsonData.accumulate("[A-11] ble_system_log", toHexStringForJSON(10, 0x01, 16, 24));
			jsonData.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-13] second_hand_position_auto_detection_log", toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-14] minute_hand_position_auto_detection_log", toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-15] hour_hand_position_auto_detection_log", toHexStringForJSON(HOUR_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, HOUR_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, 16, 24));
			jsonData.accumulate("[A-16] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, 16, 24));
			// The literals equal BLE_AUTOTIME_TRIAL_LOG_INDEX, DATA_B_ONE_LENGTH and DATA_B_COUNT:
			// bytes 384, 386, up to 396.
			jsonData.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(384, 0x01, 2, 7));
			jsonData.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, 2, 7));
			// 398 and 2 equal CROWN_ROTATION_COUNT_INDEX and its length.
			jsonData.accumulate("[C-1] crown_rotation_count", toHexStringForJSON(398, 0x02));
			jsonData.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
			jsonData.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
			jsonData.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
			jsonData.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
			jsonData.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
			jsonData.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
			jsonData.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
			jsonData.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
			jsonData.accumulate("[D-1] dex_ksw_ct_log", toHexStringForJSON(DEX_KSW_CT_LOG_INDEX, DEX_KSW_CT_LOG_LENGTH));
			// The literals 464, 469, 470 and 474 in this and the later keys equal the matching
			// DEX_* constants.
			jsonData.accumulate("[D-2] dex_key_ct_mode_bt_log", toHexStringForJSON(464, 1));
			jsonData.accumulate("[D-3] dex_key_ct_mode_dex_log", toHexStringForJSON(DEX_KEY_CT_MODE_DEX_LOG_INDEX, DEX_KEY_CT_MODE_DEX_LOG_LENGTH));
			jsonData.accumulate("[D-4] dex_key_ct_mode_wt_log", toHexStringForJSON(DEX_KEY_CT_MODE_WT_LOG_INDEX, DEX_KEY_CT_MODE_WT_LOG_LENGTH));
			jsonData.accumulate("[D-5] dex_key_ct_mode_stw_log", toHexStringForJSON(DEX_KEY_CT_MODE_STW_LOG_INDEX, DEX_KEY_CT_MODE_STW_LOG_LENGTH));
			jsonData.accumulate("[D-6] dex_key_ct_mode_tmr_log", toHexStringForJSON(DEX_KEY_CT_MODE_TMR_LOG_INDEX, DEX_KEY_CT_MODE_TMR_LOG_LENGTH));
			jsonData.accumulate("[D-7] dex_key_ct_mode_alm_log", toHexStringForJSON(469, 1));
			jsonData.accumulate("[D-8] dex_ble_stw_ct_log", toHexStringForJSON(470, 4));
			jsonData.accumulate("[D-9] dex_key_ct_mode_shift_log", toHexStringForJSON(474, 2));
		}

		@Override
		public boolean isEnableDataSize() {
			// 476 bytes, matching the last field's end.
			return (mData.length == 476);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}
    }

    /**
     * Layout of 112 bytes without status data: 24 records of 4 bytes at 0..95, 7 pairs at 96..109,
     * latest battery at 110 and a reserved byte at 111. Only the JSON export and the latest
     * battery byte are read.
     */
    public static class WatchGoogleAnalyticsInfoVer15 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * [A-10] recover_system_log (1バイト × 24セット)
         **/
        private static final int RECOVER_SYSTEM_LOG_INDEX = 0;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        /**
         * [A-11] ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 1;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * [A-15] HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 2;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 96;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 110;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * latest_power_generation_log の予備用 (1バイト)
         */
        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 111;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 4;

        /**
         * 24 times 4 bytes is 96, where the pairs begin.
         */
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DATA_B_COUNT = 7;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 3;

        private static final int TWO_HOURS_RESERVED_LENGTH = 1;

        public WatchGoogleAnalyticsInfoVer15(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 110 + 1 + 1 = 112.
            return mData.length == 112;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            // False: updateWatchStatusData stores the object on the watch info and updates it, but
            // decodes nothing.
            return false;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

    /**
     * Layout of 220 bytes without status data: 24 records of 6 bytes, 7 pairs at 144..157, latest
     * fields at 158..161, eight-hour logs at 162..215 and sleep fields at 216..219. Battery and
     * charge decoders exist, but updateWatchStatusData does not call them because
     * hasWatchStatusData is false.
     */
    public static class WatchGoogleAnalyticsInfoVer16 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * [A-10] recover_system_log (1バイト × 24セット)
         **/
        private static final int RECOVER_SYSTEM_LOG_INDEX = 3;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        /**
         * [A-11] ble_system_log (1バイト × 24セット)
         **/
        private static final int BLE_SYSTEM_LOG_INDEX = 4;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * [A-15] HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 5;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 158;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-3] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [C-4] latest_power_generation_log (2バイト)
         */
        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 160;

        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 161;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        /**
         * [C-5] every_eight_hours_battery_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 162;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        /**
         * [C-6] every_eight_hours_temperature_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 180;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        /**
         * [C-7] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 198;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * [C-8] first_sleep_time_log (2バイト)
         */
        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 216;

        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * [C-9] sleep_time_log (2バイト)
         */
        private static final int SLEEP_TIME_LOG_INDEX = 218;

        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * [A-7]〜[A-9] every_two_hours_* (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 6;

        /**
         * 6 times 24 is 144, where the pairs begin.
         */
        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DATA_B_COUNT = 7;

        public WatchGoogleAnalyticsInfoVer16(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 220 = 218 + 2, the end of the sleep field.
            return mData.length == 220;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            js.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
            js.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        /**
         * デバイス状態ログ(電池状態ログ）の取得
         *
         * @return Watch's data in byte
         */
        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // Same inputs as the other two-hour layouts, from bytes 0 and 1 of each 6-byte record,
            // with the eight-hour histories at 162 and 180.
            byte[] targetBattery = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyBattery = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] targetTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyTemperature = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, targetBattery, historyBattery, targetTemperature, historyTemperature);
        }

        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            // Same ranges as the other layouts: up to 9 as is, up to 19 in steps of 10, up to 28
            // in steps of 100, else -1. Example: 20 gives 200.
            int v = 0xFF & value;
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            return -1;
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            // Power byte 2 of each record and the eight-hour power bytes 198..215, mapped before
            // averaging.
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            // Only the eight-hour power entries feed the daily totals.
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

    /**
     * Layout of 116 bytes without status data: 24 records of 4 bytes (battery, temperature, power,
     * reserved), latest battery and temperature at 96 and 97, eight-hour power at 98..115. There
     * is no pairs area and no eight-hour battery or temperature history.
     */
    public static class WatchGoogleAnalyticsInfoVer17 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * [C-1] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 96;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-2] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 97;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [C-3] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 98;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * [A-1]〜[A-3] every_two_hours_* (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 3;

        private static final int TWO_HOURS_RESERVED_LENGTH = 1;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 4;

        private static final int DATA_A_COUNT = 24;

        public WatchGoogleAnalyticsInfoVer17(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 98 + 18 = 116.
            return mData.length == 116;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-1] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-2] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-3] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[C-1] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-2] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-3] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            // Same ranges as the other layouts; bytes above 28 give -1.
            int v = 0xFF & value;
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            return -1;
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            // Power byte 2 of each 4-byte record and the eight-hour power bytes 98..115.
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

    /**
     * Layout of 216 bytes without status data, with the same offsets as
     * WatchGoogleAnalyticsInfoVer20 except that record byte 5 is reserved instead of a tide log.
     */
    public static class WatchGoogleAnalyticsInfoVer18 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * [A-7] every_two_hours_battery_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 0;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        /**
         * [A-8] every_two_hours_temperature_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [A-9] every_two_hours_power_generation_log (1バイト × 24セット)
         **/
        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 2;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        /**
         * [A-12] radio_wave_system_log (1バイト × 24セット)
         **/
        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 3;

        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

        /**
         * [A-15] HEAVY_LOAD_OPERATION_LOG (1バイト × 24セット)
         **/
        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 4;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * TwoHoursの予備用
         **/
        private static final int TWO_HOURS_RESERVED_INDEX = 5;

        private static final int TWO_HOURS_RESERVED_LENGTH = 1;

        /**
         * ここより1バイトずつカウントアップする
         */

        /**
         * [B-4] ble_autotime_trial_log (2バイト × 7セット)
         */
        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 144;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        /**
         * [B-3] radio_wave_auto_time_adjustment_log (2バイト × 7セット)
         */
        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 145;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        /**
         * [C-2] latest_battery_log (1バイト)
         */
        private static final int LATEST_BATTERY_LOG_INDEX = 158;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        /**
         * [C-3] latest_temperature_log (1バイト)
         */
        private static final int LATEST_TEMPERATURE_LOG_INDEX = 159;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * [C-5] every_eight_hours_battery_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 160;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        /**
         * [C-6] every_eight_hours_temperature_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 178;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        /**
         * [C-7] every_eight_hours_power_generation_log (1バイト × 18セット)
         */
        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 196;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        /**
         * [C-9] sleep_time_log (2バイト)
         */
        private static final int SLEEP_TIME_LOG_INDEX = 214;

        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * [A-* 共通]
         **/
        private static final int DATA_A_ONE_LENGTH = 6;

        private static final int DATA_A_COUNT = 24;

        /**
         * [B-* 共通]
         **/
        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DATA_B_COUNT = 7;

        public WatchGoogleAnalyticsInfoVer18(long utcSecond, byte[] data) {
            super(utcSecond, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // Same length as WatchGoogleAnalyticsInfoVer20.
            return mData.length == 216;
        }

        @Override
        public void getJSONData(JSONObject js) throws JSONException {
            js.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            // [A-15] and [A-16] both export the heavy-load bytes at offset 4 of each record.
            js.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[A-16] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            js.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            js.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            js.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            js.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            js.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            js.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        /**
         * デバイス状態ログ(電池状態ログ）の取得
         *
         * @return Watch's data in byte
         */
        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // Battery byte 0 and temperature byte 1 of each 6-byte record, plus the eight-hour
            // histories at 160 and 178.
            byte[] targetBattery = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyBattery = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] targetTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] historyTemperature = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, targetBattery, historyBattery, targetTemperature, historyTemperature);
        }

        /**
         * 時計の外部電源の充電日報定義
         *
         * @param value 内部値
         * @return 変換後の数値 (範囲外は-1)
         */

        private int convertChargePowerFromWatchData(byte value) {
            // Same ranges as the other layouts; bytes above 28 give -1.
            int v = 0xFF & value;
            if (v <= 9)
                return v;
            if (v <= 19)
                return (v - 9) * 10;
            if (v <= 28)
                return (v - 18) * 100;
            return -1;
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            // Power byte 2 of each record and the eight-hour power bytes 196..213.
            byte[] two_hours = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] batteryMetrix_2_hours = new int[two_hours.length];
            for (int i = 0; i < two_hours.length; i++) {
                batteryMetrix_2_hours[i] = convertChargePowerFromWatchData(two_hours[i]);
            }
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerOneWeekLog(batteryMetrix_2_hours, batteryMetrix_8_hours);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long utcSecond) {
            byte[] eight_hours = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] batteryMetrix_8_hours = new int[eight_hours.length];
            for (int i = 0; i < eight_hours.length; i++) {
                batteryMetrix_8_hours[i] = convertChargePowerFromWatchData(eight_hours[i]);
            }
            return getChargePowerTotalOneWeekLog(batteryMetrix_8_hours, utcSecond);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }
    }

	/**
	 * Layout of 414 bytes: 24 records of 14 bytes at 0..335, 7 pairs at 336..349, crown at 350,
	 * latest fields at 352..355, eight-hour logs at 356..409 and sleep fields at 410..413. Its
	 * per-day decoders check the cutoff at the top of the loop body and step the time at the
	 * bottom.
	 */
	public static class WatchGoogleAnalyticsInfoVer13 extends WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;

		private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;

		private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

		private static final int SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;

		private static final int SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;

		private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

		private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;

		private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;

		private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 5;

		private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 6;

		private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 7;

		private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

		private static final int RECOVER_SYSTEM_LOG_INDEX = 8;

		private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

		private static final int BLE_SYSTEM_LOG_INDEX = 9;

		private static final int BLE_SYSTEM_LOG_LENGTH = 1;

		private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 10;

		private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 11;

		private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;

		private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

		private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 13;

		private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

		private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 336;

		private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 337;

		private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

		private static final int CROWN_ROTATION_COUNT_INDEX = 350;

		private static final int CROWN_ROTATION_COUNT_LENGTH = 2;

		private static final int LATEST_BATTERY_LOG_INDEX = 352;

		private static final int LATEST_BATTERY_LOG_LENGTH = 1;

		private static final int LATEST_TEMPERATURE_LOG_INDEX = 353;

		private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

		private static final int LATEST_POWER_GENERATION_LOG_INDEX = 354;

		private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;

		private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 355;

		private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 356;

		private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 374;

		private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 392;

		private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

		private static final int FIRST_SLEEP_TIME_LOG_INDEX = 410;

		private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

		private static final int SLEEP_TIME_LOG_INDEX = 412;

		private static final int SLEEP_TIME_LOG_LENGTH = 2;

		private static final int DATA_A_COUNT = 24;

		/**
		 * 14 times 24 is 336, where the pairs begin.
		 */
		private static final int DATA_A_ONE_LENGTH = 14;

		private static final int DATA_B_COUNT = 7;

		private static final int DATA_B_ONE_LENGTH = 2;

		public WatchGoogleAnalyticsInfoVer13(long importTime, byte[] data) {
			super(importTime, data);
		}

		@Override
		public boolean isEnableDataSize() {
			// 412 + 2 = 414.
			return (mData.length == 414);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}

		@Override
		public void getJSONData(JSONObject json) throws JSONException {
			json.accumulate("[A-1] second_hand_movement_pulse_rate", toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-2] minute_hand_movement_pulse_rate", toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-3] second_hand_correction_pulse_rate", toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-4] minute_hand_correction_pulse_rate", toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-5] frequent_pulse_controller_level_log", toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-7] every_two_hours_battery_log", toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-8] every_two_hours_temperature_log", toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-9] every_two_hours_power_generation_log", toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-10] recover_system_log", toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-12] radio_wave_system_log", toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-13] second_hand_position_auto_detection_log", toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-14] minute_hand_position_auto_detection_log", toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
			json.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			json.accumulate("[B-3] radio_wave_auto_time_adjustment_log", toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
			json.accumulate("[C-1] crown_rotation_count", toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX, CROWN_ROTATION_COUNT_LENGTH));
			json.accumulate("[C-2] latest_battery_log", toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
			json.accumulate("[C-3] latest_temperature_log", toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
			json.accumulate("[C-4] latest_power_generation_log", toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
			json.accumulate("[C-5] every_eight_hours_battery_log", toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
			json.accumulate("[C-6] every_eight_hours_temperature_log", toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
			json.accumulate("[C-7] every_eight_hours_power_generation_log", toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
			json.accumulate("[C-8] first_sleep_time_log", toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
			json.accumulate("[C-9] sleep_time_log", toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
		}

		private int convertChargePowerFromWatchData(byte chargePowerFromWatchData) {
			int sourceData = (chargePowerFromWatchData & 0xff);
			// Three ranges as in the other layouts: 0..9 as is, 10..19 give 10..100, 20..28 give
			// 200..1000. Example: 15 gives 60.
			if (sourceData <= 9) {
				// 0～9
				return sourceData;
			} else if (sourceData <= 19) {
				// 10～19
				return (sourceData - 9) * 10;
			} else if (sourceData <= 28) {
				// 20～28
				return (sourceData - 18) * 100;
			} else {
				return -1;
			}
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			return 0;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			return Collections.emptyList();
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
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
			// Battery byte 5 and temperature byte 6 of each 14-byte record, plus the eight-hour
			// histories at 356 and 374.
			byte[] every_two_hours_battery_log = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] every_eight_hours_battery_log = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
			byte[] every_two_hours_temperature_log = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] every_eight_hours_temperature_log = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
			return getBatteryPeakOnWeekLog(deviceType, every_two_hours_battery_log, every_eight_hours_battery_log, every_two_hours_temperature_log, every_eight_hours_temperature_log);
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Power byte 7 of each record, converted one by one; out-of-range bytes become -1 and
			// are skipped by the averaging.
			byte[] every_two_hours_power_generation_log = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			int size = every_two_hours_power_generation_log.length;
			int[] every_two_hours_power_generation_log_ary = new int[size];
			for (int i = 0; i < size; i++) {
				every_two_hours_power_generation_log_ary[i] = convertChargePowerFromWatchData(every_two_hours_power_generation_log[i]);
			}
			byte[] every_eight_hours_power_generation_log_var = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int size2 = every_eight_hours_power_generation_log_var.length;
			int[] every_eight_hours_power_generation_log = new int[size2];
			for (int i = 0; i < size2; i++) {
				every_eight_hours_power_generation_log[i] = convertChargePowerFromWatchData(every_eight_hours_power_generation_log_var[i]);
			}

			return getChargePowerOneWeekLog(every_two_hours_power_generation_log_ary, every_eight_hours_power_generation_log);
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long importTime) {
			// Eight-hour power bytes 392..409, mapped and then summed per day.
			byte[] every_eight_hours_power_generation_log_var = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
			int size2 = every_eight_hours_power_generation_log_var.length;
			int[] every_eight_hours_power_generation_log = new int[size2];
			for (int i = 0; i < size2; i++) {
				every_eight_hours_power_generation_log[i] = convertChargePowerFromWatchData(every_eight_hours_power_generation_log_var[i]);
			}

			return getChargePowerTotalOneWeekLog(every_eight_hours_power_generation_log, importTime);
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			// Byte 10 of each record.
			byte[] every_two_hours_get_radio_signal_log = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getGetTimeLogHistory(every_two_hours_get_radio_signal_log);
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] every_two_hours_get_log) {
			List<GetTimeLogInfo> ret = new ArrayList<>();
			Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(every_two_hours_get_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			// Rounded down to two hours; slot 0 gets this stamp and each later slot two hours
			// less.
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;

			for (int i = 0; i < every_two_hours_get_log.length; i++) {
				GetTimeLogInfo info = new GetTimeLogInfo();
				Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
				cal.setTimeInMillis(now_time);
				info.mCalendar = cal;
				// Low two bits only, giving 0..3 radio acquisitions per slot.
				info.mRadioSignalCount = every_two_hours_get_log[i] & 0x03;
				ret.add(info);
				now_time -= two_hours_millis;
			}
			return ret;
		}

		@Override
		public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long importTime) {
			// Heavy-load byte 13 of each record; no tide data is passed, so tide counts stay -1.
			byte[] heavy_load_operation_log = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getHeavyLoadOperationLog(heavy_load_operation_log, new byte[0], importTime);
		}

		/**
		 * Same per-day heavy-load grouping as the other layouts; importTime here is the previous
		 * import time used as the cutoff.
		 */
		private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long importTime) {
			HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[1];
			HeavyLoadOperationInfo info = new HeavyLoadOperationInfo();
			ret[0] = info;

			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
			Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			int length = Math.max(heavyLoadOpeData.length, tideSystemData.length);
			for (int i = 0; i < length; i++) {
				// Cutoff before any work for the slot. now_time is stepped at the end of the body,
				// so it always matches slot i at this point.
				if (now_time < importTime) {
					break;
				}
				// Same grouping as elsewhere, written as (12 + i - offset) / 12. Example: import
				// at 13:00, offset 6: slots 0..5 are day 0, slots 6..17 day 1, slots 18..23 day 2.
				int index = (12 + i - offset) / 12;
				// <= here is the same test as length < index + 1 elsewhere.
				if (ret.length <= index) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new HeavyLoadOperationInfo();
				}
				if (i < heavyLoadOpeData.length) {
					int light_count = heavyLoadOpeData[i] & 0x0f;
					int buzzer_count = (heavyLoadOpeData[i] >> 4) & 0x0f;
					if (ret[index].mLightCount < 0) {
						ret[index].mLightCount = light_count;
					} else {
						ret[index].mLightCount += light_count;
					}
					if (ret[index].mBuzzerCount < 0) {
						ret[index].mBuzzerCount = buzzer_count;
					} else {
						ret[index].mBuzzerCount += buzzer_count;
					}
				}
				if (i < tideSystemData.length) {
					int count = tideSystemData[i] & 0x0f;
					if (ret[index].mTideCalcCount < 0) {
						ret[index].mTideCalcCount = count;
					} else {
						ret[index].mTideCalcCount += count;
					}
				}
				// Stepping at the end keeps the cutoff check at the top tied to the current slot.
				now_time -= two_hours_millis;
			}

			return ret;
		}

		@Override
		public int[] getSleepTime(long importTime) {
			// A single 0 entry.
			return new int[]{0};
		}

		/**
		 * Sleep minutes per day from the low nibble times 10. New day entries are zero-padded by
		 * Arrays.copyOf, so only entry 0 can remain -1.
		 */
		private int[] getSleepTime(byte[] sleep_time_log, long importTime) {
			int[] dayLog = new int[1];
			Arrays.fill(dayLog, -1);
			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleep_time_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			for (int i = 0; i < sleep_time_log.length; i++) {
				if (now_time < importTime) {
					break;
				}
				int minute = (sleep_time_log[i] & 0x0F) * 10;
				int index = (12 + i - offset) / 12;
				if (dayLog.length <= index) {
					dayLog = Arrays.copyOf(dayLog, index + 1);
				}
				if (dayLog[index] < 0) {
					dayLog[index] = minute;
				} else {
					dayLog[index] += minute;
				}
				now_time -= two_hours_millis;
			}

			Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(dayLog));
			return dayLog;
		}

		@Override
		public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long importTime) {
			// Position bytes 11 and 12, pulse-rate bytes 2 and 3, and level byte 4 of each 14-byte
			// record.
			byte[] second_hand_position_auto_detection_log = getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] minute_hand_position_auto_detection_log = getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] second_hand_correction_pulse_rate = getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] minute_hand_correction_pulse_rate = getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			byte[] frequent_pulse_controller_level_log = getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
			return getAutoHandSetSecondFormatLog(second_hand_position_auto_detection_log, minute_hand_position_auto_detection_log, second_hand_correction_pulse_rate, minute_hand_correction_pulse_rate, frequent_pulse_controller_level_log, importTime);
		}

		/**
		 * Per-day hand-detection summary with the same day grouping and cutoff as the heavy-load
		 * decoder above.
		 */
		private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] second_hand_position_auto_detection_log, byte[] minute_hand_position_auto_detection_log,
																			byte[] second_hand_correction_pulse_rate, byte[] minute_hand_correction_pulse_rate,
																			byte[] frequent_pulse_controller_level_log, long importTime) {
			AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[1];
			ret[0] = new AutoHandSetSecondFormatInfo();

			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(second_hand_position_auto_detection_log));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minute_hand_position_auto_detection_log));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(second_hand_correction_pulse_rate));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minute_hand_correction_pulse_rate));
			Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequent_pulse_controller_level_log));

			long two_hours_millis = TimeUnit.HOURS.toMillis(2);
			long now_time = getImportTime() / two_hours_millis * two_hours_millis;
			int hour = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY);
			int offset = hour / 2;
			int length = Math.max(Math.max(Math.max(Math.max(second_hand_position_auto_detection_log.length, minute_hand_position_auto_detection_log.length), second_hand_correction_pulse_rate.length), minute_hand_correction_pulse_rate.length), frequent_pulse_controller_level_log.length);
			for (int i = 0; i < length; i++) {
				if (now_time < importTime) {
					break;
				}
				int index = (12 + i - offset) / 12;
				if (ret.length <= index) {
					ret = Arrays.copyOf(ret, index + 1);
					ret[index] = new AutoHandSetSecondFormatInfo();
				}
				if (i < second_hand_position_auto_detection_log.length) {
					// Low nibble is the value, 0x10 polarity and 0x20 gear, as in the other
					// layouts.
					int second_hand_position_auto_detection_max_value = second_hand_position_auto_detection_log[i] & 0x0f;
					boolean second_hand_position_auto_detection_polarity_error = (second_hand_position_auto_detection_log[i] & 0x10) != 0;
					boolean second_hand_position_auto_detection_gear_error = (second_hand_position_auto_detection_log[i] & 0x20) != 0;
					if (ret[index].mSecondHandPositionAutoDetectionMaxValue < second_hand_position_auto_detection_max_value) {
						ret[index].mSecondHandPositionAutoDetectionMaxValue = second_hand_position_auto_detection_max_value;
					}
					ret[index].mSecondHandPositionAutoDetectionPolarityError |= second_hand_position_auto_detection_polarity_error;
					ret[index].mSecondHandPositionAutoDetectionGearError |= second_hand_position_auto_detection_gear_error;
				}
				if (i < minute_hand_position_auto_detection_log.length) {
					int minute_hand_position_auto_detection_max_value = minute_hand_position_auto_detection_log[i] & 0x0f;
					boolean minute_hand_position_auto_detection_gear_error = (minute_hand_position_auto_detection_log[i] & 0x20) != 0;
					if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < minute_hand_position_auto_detection_max_value) {
						ret[index].mMinuteHandPositionAutoDetectionMaxValue = minute_hand_position_auto_detection_max_value;
					}
					ret[index].mMinuteHandPositionAutoDetectionGearError |= minute_hand_position_auto_detection_gear_error;
				}
				if (i < second_hand_position_auto_detection_log.length && i < second_hand_correction_pulse_rate.length && i < frequent_pulse_controller_level_log.length) {
					int frequentPulseControllerLevelLog = frequent_pulse_controller_level_log[i] & 0x0f;
					int secondHandPositionAutoDetectionLog = second_hand_position_auto_detection_log[i] & 0x0f;
					int secondHandCorrectionPulseRate = second_hand_correction_pulse_rate[i] & 0xff;

					// Level 11 from the low nibble, position 0 and pulse rate 90..100 set the
					// shared day flag.
					ret[index].mPulseControllerError |= ((frequentPulseControllerLevelLog == 11) && (secondHandPositionAutoDetectionLog == 0) && (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100));
				}
				if (i < minute_hand_position_auto_detection_log.length && i < minute_hand_correction_pulse_rate.length && i < frequent_pulse_controller_level_log.length) {
					int frequentPulseControllerLevelLog = (frequent_pulse_controller_level_log[i] >> 4) & 0x0f;
					int minuteHandPositionAutoDetectionLog = minute_hand_position_auto_detection_log[i] & 0x0f;
					int minuteHandCorrectionPulseRate = minute_hand_correction_pulse_rate[i] & 0xff;

					// Same test for the minute hand with the level byte's high nibble.
					ret[index].mPulseControllerError |= ((frequentPulseControllerLevelLog == 11) && (minuteHandPositionAutoDetectionLog == 0) && (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100));
				}
				now_time -= two_hours_millis;
			}

			return ret;
		}
    }

    /**
     * Layout of 76 bytes without status data: 24 records of 2 bytes (BLE system log, heavy load)
     * at 0..47, 7 pairs at 48..61, then key-count fields at 62..75.
     */
    public static class WatchGoogleAnalyticsInfoVer12 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        private static final int BLE_SYSTEM_LOG_INDEX = 0;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        /**
         * 2 times 24 is 48, where the pairs begin.
         */
        private static final int DATA_A_ONE_LENGTH = 2;

        private static final int DATA_A_COUNT = 24;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 48;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        private static final int DATA_B_COUNT = 7;

        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DAILY_LOG_RESERVED_INDEX = 49;

        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        private static final int DEX_KSW_CT_LOG_INDEX = 62;

        private static final int DEX_KSW_CT_LOG_LENGTH = 2;

        private static final int DEX_KEY_CT_MODE_BT_LOG_INDEX = 64;

        private static final int DEX_KEY_CT_MODE_BT_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_DEX_LOG_INDEX = 65;

        private static final int DEX_KEY_CT_MODE_DEX_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_WT_LOG_INDEX = 66;

        private static final int DEX_KEY_CT_MODE_WT_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_STW_LOG_INDEX = 67;

        private static final int DEX_KEY_CT_MODE_STW_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_TMR_LOG_INDEX = 68;

        private static final int DEX_KEY_CT_MODE_TMR_LOG_LENGTH = 1;

        private static final int DEX_KEY_CT_MODE_ALM_LOG_INDEX = 69;

        private static final int DEX_KEY_CT_MODE_ALM_LOG_LENGTH = 1;

        private static final int DEX_BLE_STW_CT_LOG_INDEX = 70;

        private static final int DEX_BLE_STW_CT_LOG_LENGTH = 4;

        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX = 74;

        private static final int DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH = 2;

        /**
         * The first argument is stored as the import time, the same as in every other layout.
         */
        public WatchGoogleAnalyticsInfoVer12(long deviceInstanceId, byte[] dataBuffDaily) {
            super(deviceInstanceId, dataBuffDaily);
        }

        @Override
        public boolean isEnableDataSize() {
            // 74 + 2 = 76.
            return (mData.length == 76);
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long currentDate) {
            // An empty array, so the total pass in updateWatchStatusChargePowerData adds nothing
            // for this layout.
            return new int[0];
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public void getJSONData(JSONObject jsonObject) throws JSONException {
            // A fields use the 2-byte stride; the key-count fields are single contiguous regions.
            jsonObject.accumulate("[A-11] ble_system_log", toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jsonObject.accumulate("[A-15] heavy_load_operation_log", toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jsonObject.accumulate("[B-4] ble_autotime_trial_log", toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            jsonObject.accumulate("[D-1] dex_ksw_ct_log", toHexStringForJSON(DEX_KSW_CT_LOG_INDEX, DEX_KSW_CT_LOG_LENGTH));
            jsonObject.accumulate("[D-2] dex_key_ct_mode_bt_log", toHexStringForJSON(DEX_KEY_CT_MODE_BT_LOG_INDEX, DEX_KEY_CT_MODE_BT_LOG_LENGTH));
            jsonObject.accumulate("[D-3] dex_key_ct_mode_dex_log", toHexStringForJSON(DEX_KEY_CT_MODE_DEX_LOG_INDEX, DEX_KEY_CT_MODE_DEX_LOG_LENGTH));
            jsonObject.accumulate("[D-4] dex_key_ct_mode_wt_log", toHexStringForJSON(DEX_KEY_CT_MODE_WT_LOG_INDEX, DEX_KEY_CT_MODE_WT_LOG_LENGTH));
            jsonObject.accumulate("[D-5] dex_key_ct_mode_stw_log", toHexStringForJSON(DEX_KEY_CT_MODE_STW_LOG_INDEX, DEX_KEY_CT_MODE_STW_LOG_LENGTH));
            jsonObject.accumulate("[D-6] dex_key_ct_mode_tmr_log", toHexStringForJSON(DEX_KEY_CT_MODE_TMR_LOG_INDEX, DEX_KEY_CT_MODE_TMR_LOG_LENGTH));
            jsonObject.accumulate("[D-7] dex_key_ct_mode_alm_log", toHexStringForJSON(DEX_KEY_CT_MODE_ALM_LOG_INDEX, DEX_KEY_CT_MODE_ALM_LOG_LENGTH));
            jsonObject.accumulate("[D-8] dex_ble_stw_ct_log", toHexStringForJSON(DEX_BLE_STW_CT_LOG_INDEX, DEX_BLE_STW_CT_LOG_LENGTH));
            jsonObject.accumulate("[D-9] dex_key_ct_mode_shift_log", toHexStringForJSON(DEX_DEX_KEY_CT_MODE_SHIFT_LOG_INDEX, DEX_DEX_KEY_CT_MODE_SHIFT_LOG_LENGTH));
        }
    }

    /**
     * Layout of 462 bytes: 24 records of 16 bytes, 7 pairs at 384..397, crown, latest and
     * eight-hour fields, and sleep fields ending at 461. It slices sleep, heavy-load and
     * hand-detection data per day from the two-hour records.
     */
    public static class WatchGoogleAnalyticsInfoVer11 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * 16 times 24 is 384, where the pairs begin.
         */
        private static final int DATA_A_ONE_LENGTH = 16;

        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int DATA_A_COUNT = 24;

        private static final int DATA_B_COUNT = 7;

        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;

        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;

        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;

        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;

        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;

        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;

        private static final int BLE_SLEEP_TIME_LOG_INDEX = 5;

        private static final int BLE_SLEEP_TIME_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 6;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 7;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 8;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 9;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 10;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 11;

        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;

        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 13;

        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 14;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        /**
         * Reserved byte 15 of each record; getHeavyLoadOperationLog passes these bytes as the tide
         * data.
         */
        private static final int TWO_HOURS_RESERVED_INDEX = 15;

        private static final int TWO_HOURS_RESERVED_LENGTH = 1;

        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 384;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 385;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        private static final int CROWN_ROTATION_COUNT_INDEX = 398;

        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;

        private static final int LATEST_BATTERY_LOG_INDEX = 400;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 401;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 402;

        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 403;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 404;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 422;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 440;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 458;

        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

        private static final int SLEEP_TIME_LOG_INDEX = 460;

        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        public WatchGoogleAnalyticsInfoVer11(long importTime, byte[] data) {
            super(importTime, data);
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        @Override
        public boolean isEnableDataSize() {
            // 460 + 2 = 462.
            return mData.length == 462;
        }

        @Override
        public void getJSONData(JSONObject jo) throws JSONException {
            // A
            jo.accumulate("[A-1] second_hand_movement_pulse_rate",
                    toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX, SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-2] minute_hand_movement_pulse_rate",
                    toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX, MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-3] second_hand_correction_pulse_rate",
                    toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-4] minute_hand_correction_pulse_rate",
                    toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-5] frequent_pulse_controller_level_log",
                    toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-6] ble_sleep_time_log",
                    toHexStringForJSON(BLE_SLEEP_TIME_LOG_INDEX, BLE_SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-7] every_two_hours_battery_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-8] every_two_hours_temperature_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-9] every_two_hours_power_generation_log",
                    toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-12] radio_wave_system_log",
                    toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-13] second_hand_position_auto_detection_log",
                    toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-14] minute_hand_position_auto_detection_log",
                    toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));
            jo.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            // B
            jo.accumulate("[B-4] ble_autotime_trial_log",
                    toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));
            jo.accumulate("[B-3] radio_wave_auto_time_adjustment_log",
                    toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX, RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            // C
            jo.accumulate("[C-1] crown_rotation_count",
                    toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX, CROWN_ROTATION_COUNT_LENGTH));
            jo.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));
            jo.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
            jo.accumulate("[C-4] latest_power_generation_log",
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));
            jo.accumulate("[C-5] every_eight_hours_battery_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            jo.accumulate("[C-6] every_eight_hours_temperature_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            jo.accumulate("[C-7] every_eight_hours_power_generation_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
            jo.accumulate("[C-8] first_sleep_time_log",
                    toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));
            jo.accumulate("[C-9] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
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
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // Battery byte 6 and temperature byte 7 of each record, plus the eight-hour histories
            // at 404 and 422.
            byte[] twoHoursBatteryLog = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX, EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursBatteryLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
            byte[] twoHoursTemperatureLog = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX, EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursTemperatureLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);
            return getBatteryPeakOnWeekLog(deviceType, twoHoursBatteryLog, everyEightHoursBatteryLog, twoHoursTemperatureLog, everyEightHoursTemperatureLog);
        }

        // region BLE Log

        @Override
        public int getAutoTimeCountOtherBLE() {
            // other BLE は常に 0 を返す
            return 0;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            // Radio byte 11 of each record.
            byte[] data = getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getGetTimeLogHistory(data);
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] radioWaveSystemLogData) {
            List<GetTimeLogInfo> ret = new ArrayList<>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(radioWaveSystemLogData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // One entry per slot, newest first; the updater relies on get(0) being the newest.
            for (int i = 0; i < radioWaveSystemLogData.length; i++) {
                GetTimeLogInfo info = new GetTimeLogInfo();
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                calendar.setTimeInMillis(timestamp);
                info.mCalendar = calendar;
                // Low two bits only.
                info.mRadioSignalCount = radioWaveSystemLogData[i] & 0x03;
                ret.add(info);
                timestamp -= twoHourInMillis;
            }
            return ret;
        }

        @Override
        public int[] getSleepTime(long lastImportTime) {
            // BLE sleep byte 5 of each 16-byte record, cut off at the previous import time.
            byte[] data = getTargetData(BLE_SLEEP_TIME_LOG_INDEX, BLE_SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getSleepTime(data, lastImportTime);
        }

        /**
         * Sums sleep minutes per day from the low nibble times 10, with the same day grouping as
         * the other per-slot decoders.
         */
        private int[] getSleepTime(byte[] sleepTimeData, long lastImportTime) {
            int[] ret = new int[1];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            for (int i = 0; i < sleepTimeData.length; i++, timestamp -= twoHourInMillis) {
                // The time check is at the top and the step is in the for header, so slot i is
                // compared with its own stamp.
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }
                // Example: 0x15 uses only the low nibble 5, giving 50.
                int sleepTime = (sleepTimeData[i] & 0x0f) * 10;
                int index = (i + 12 - baseIndex) / 12;
                // Arrays.copyOf pads new day entries with 0, so the -1 test below only matters for
                // entry 0.
                if (ret.length < index + 1) {
                    ret = Arrays.copyOf(ret, index + 1);
                }
                if (ret[index] < 0) {
                    ret[index] = sleepTime;
                } else {
                    ret[index] += sleepTime;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret));
            return ret;
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }

        @Override
        public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long lastImportTime) {
            byte[] secondHandPositionAutoDetection = getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] minuteHandPositionAutoDetection = getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX, MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] secondHandCorrectionPulseRate = getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX, SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] minuteHandCorrectionPulseRate = getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX, MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] frequentPulseControllerLevel = getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX, FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getAutoHandSetSecondFormatLog(secondHandPositionAutoDetection, minuteHandPositionAutoDetection, secondHandCorrectionPulseRate, minuteHandCorrectionPulseRate, frequentPulseControllerLevel, lastImportTime);
        }

        @Override
        public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long lastImportTime) {
            byte[] heavyLoadOpeData = getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            // Reserved byte 15 of each record passed in place of a tide log, so mTideCalcCount is
            // filled from those bytes.
            byte[] tideSystemData = getTargetData(TWO_HOURS_RESERVED_INDEX, TWO_HOURS_RESERVED_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            return getHeavyLoadOperationLog(heavyLoadOpeData, tideSystemData, lastImportTime);
        }

        /**
         * Same grouping and cutoff as getSleepTime above; light, buzzer and tide counters are
         * merged separately.
         */
        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemData, long lastImportTime) {
            HeavyLoadOperationInfo[] ret = {new HeavyLoadOperationInfo()};
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData));
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            for (int i = 0, length = Math.max(heavyLoadOpeData.length, tideSystemData.length); i < length; i++, timestamp -= twoHourInMillis) {
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }
                // Example: import at 17:00, baseIndex 8: slots 0..7 are day 0, slots 8..19 day 1,
                // slots 20..23 day 2.
                int index = (i + 12 - baseIndex) / 12;
                if (ret.length < index + 1) {
                    ret = Arrays.copyOf(ret, index + 1);
                    ret[index] = new HeavyLoadOperationInfo();
                }

                if (i < heavyLoadOpeData.length) {
                    byte data = heavyLoadOpeData[i];
                    int lightCount = data & 0x0f;
                    int buzzerCount = (data >> 4) & 0x0f;
                    if (ret[index].mLightCount < 0) {
                        ret[index].mLightCount = lightCount;
                    } else {
                        ret[index].mLightCount += lightCount;
                    }
                    if (ret[index].mBuzzerCount < 0) {
                        ret[index].mBuzzerCount = buzzerCount;
                    } else {
                        ret[index].mBuzzerCount += buzzerCount;
                    }
                }
                if (i < tideSystemData.length) {
                    byte data = tideSystemData[i];
                    int tideSystemCount = data & 0x0f;
                    if (ret[index].mTideCalcCount < 0) {
                        ret[index].mTideCalcCount = tideSystemCount;
                    } else {
                        ret[index].mTideCalcCount += tideSystemCount;
                    }
                }
            }
            return ret;
        }

        /**
         * Per-day hand-detection summary: highest values, ORed error flags and the
         * pulse-controller test.
         */
        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] secondHandPositionAutoDetectionLogData, byte[] minuteHandPositionAutoDetectionLogData,
                                                                            byte[] secondHandCorrectionPulseRateData, byte[] minuteHandCorrectionPulseRateData,
                                                                            byte[] frequentPulseControllerLevelLogData, long lastImportTime) {
            AutoHandSetSecondFormatInfo[] ret = {new AutoHandSetSecondFormatInfo()};
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData));
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData));
            long twoHourInMillis = TimeUnit.HOURS.toMillis(2);
            // 今回の timestamp を丸める
            long timestamp = (getImportTime() / twoHourInMillis) * twoHourInMillis;
            // インポート時刻の時間帯インデックスを算出
            int baseIndex = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            int length = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length, minuteHandPositionAutoDetectionLogData.length),
                    secondHandCorrectionPulseRateData.length), minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            for (int i = 0; i < length; i++, timestamp -= twoHourInMillis) {
                if (timestamp < lastImportTime) {
                    break; // これ以降のデータを処理する必要がない
                }

                int index = (i + 12 - baseIndex) / 12;
                if (ret.length < index + 1) {
                    ret = Arrays.copyOf(ret, index + 1);
                    ret[index] = new AutoHandSetSecondFormatInfo();
                }

                if (i < secondHandPositionAutoDetectionLogData.length) {
                    byte data = secondHandPositionAutoDetectionLogData[i];
                    int maxValue = data & 0x0f;
                    // 0b00010000 and 0b00100000 are the 0x10 polarity and 0x20 gear bits used in
                    // the other layouts.
                    boolean mPolarityError = (data & 0b00010000) != 0;
                    boolean mGearError = (data & 0b00100000) != 0;
                    if (ret[index].mSecondHandPositionAutoDetectionMaxValue < maxValue) {
                        ret[index].mSecondHandPositionAutoDetectionMaxValue = maxValue;
                    }
                    ret[index].mSecondHandPositionAutoDetectionPolarityError |= mPolarityError;
                    ret[index].mSecondHandPositionAutoDetectionGearError |= mGearError;
                }

                if (i < minuteHandPositionAutoDetectionLogData.length) {
                    byte data = minuteHandPositionAutoDetectionLogData[i];
                    int maxValue = data & 0x0f;
                    boolean mGearError = (data & 0b00100000) != 0;
                    if (ret[index].mMinuteHandPositionAutoDetectionMaxValue < maxValue) {
                        ret[index].mMinuteHandPositionAutoDetectionMaxValue = maxValue;
                    }
                    ret[index].mMinuteHandPositionAutoDetectionGearError |= mGearError;
                }

                if (i < secondHandPositionAutoDetectionLogData.length &&
                        i < secondHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    int controllerLevelSecondHand = frequentPulseControllerLevelLogData[i] & 0x0f;
                    int maxValueSecondHand = secondHandPositionAutoDetectionLogData[i] & 0x0f;
                    int pulseRateSecondHand = secondHandCorrectionPulseRateData[i] & 0xff;
                    // error starts false, so |= is a plain assignment of the test result, which
                    // then ORs into the day flag.
                    boolean error = false;
                    error |= controllerLevelSecondHand == 0x0b &&
                            maxValueSecondHand == 0x00 &&
                            (90 <= pulseRateSecondHand && pulseRateSecondHand <= 100);
                    ret[index].mPulseControllerError |= error;
                }
                if (i < minuteHandPositionAutoDetectionLogData.length &&
                        i < minuteHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    int controllerLevelMinuteHand = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0f;
                    int maxValueMinuteHand = minuteHandPositionAutoDetectionLogData[i] & 0x0f;
                    int pulseRateMinuteHand = minuteHandCorrectionPulseRateData[i] & 0xff;
                    boolean error = false;
                    error |= controllerLevelMinuteHand == 0x0b &&
                            maxValueMinuteHand == 0x00 &&
                            (90 <= pulseRateMinuteHand && pulseRateMinuteHand <= 100);
                    ret[index].mPulseControllerError |= error;
                }
            }
            return ret;
        }

        // endregion


        // region Power Generation

        /**
         * ver11 ログデータの発電電力の値を変換する関数
         *
         * @param watchData ver11 ログデータの発電電力
         * @return 変換後の発電電力、範囲外の場合は -1
         */
        private int convertChargePowerFromWatchData(byte watchData) {
            // Same ranges as the other layouts: up to 0x09 as is, up to 0x13 gives (value - 0x09)
            // * 10, up to 0x1C gives (value - 0x12) * 100.
            int value = watchData & 0xFF;
            if (value <= 0x09) {
                return value;
            } else if (value <= 0x13) {
                return (value - 0x09) * 10;
            } else if (value <= 0x1C) {
                return (value - 0x12) * 100;
            }
            return -1;
        }

        @Override
        public int[] getChargePowerOneWeekLog() {
            // Power bytes 8, 24, up to 376 and eight-hour bytes 440..457, mapped before averaging.
            byte[] autoAdjustmentLogs = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] twoHoursLogs = new int[autoAdjustmentLogs.length];
            for (int i = 0; i < autoAdjustmentLogs.length; i++) {
                twoHoursLogs[i] = convertChargePowerFromWatchData(autoAdjustmentLogs[i]);
            }

            byte[] everyEightHoursLogs = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursLogsDecimal = new int[everyEightHoursLogs.length];
            for (int i = 0; i < everyEightHoursLogs.length; i++) {
                everyEightHoursLogsDecimal[i] = convertChargePowerFromWatchData(everyEightHoursLogs[i]);
            }
            return getChargePowerOneWeekLog(twoHoursLogs, everyEightHoursLogsDecimal);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long lastImportTime) {
            // Eight-hour power bytes only, summed per day relative to the hour of the passed time.
            byte[] everyEightHoursLogs = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursLogsDecimal = new int[everyEightHoursLogs.length];
            for (int i = 0; i < everyEightHoursLogs.length; i++) {
                everyEightHoursLogsDecimal[i] = convertChargePowerFromWatchData(everyEightHoursLogs[i]);
            }
            return getChargePowerTotalOneWeekLog(everyEightHoursLogsDecimal, lastImportTime);
        }
    }

    /**
     * Layout of 102 bytes without status data: 24 records of 4 bytes at 0..95, 2 pairs at 96..99,
     * latest battery at 100 and temperature at 101.
     */
    public static class WatchGoogleAnalyticsInfoVer10 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        private static final int DATA_A_COUNT = 24;

        private static final int DATA_A_ONE_LENGTH = 4;

        /**
         * Only 2 pairs here: B-1 reads bytes 96 and 98, B-2 bytes 97 and 99.
         */
        private static final int DATA_B_COUNT = 2;

        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int SLEEP_TIME_LOG_INDEX = 0;

        private static final int SLEEP_TIME_LOG_LENGTH = 1;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 1;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 2;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 3;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX = 96;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX = 97;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH = 1;

        private static final int LATEST_BATTERY_LOG_INDEX = 100;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 101;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        /**
         * コンストラクタ
         *
         * @param id ID
         * @param data データバイト列
         */
        public WatchGoogleAnalyticsInfoVer10(long id, byte[] data) {
            super(id, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // Same length as WatchGoogleAnalyticsInfoVer1's buffer.
            return mData.length == 102;
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        // -- WatchGoogleAnalyticsInfoAfterVer2 のための関数群 -- //

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            // A fields use the 4-byte stride; sleep is byte 0 of each record.
            json.accumulate("[A-6] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[B-1] ble_time_adjustment_24hour_after_log",
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX, BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[B-2] ble_time_adjustment_24hour_before_log",
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX, BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));

            json.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));
        }
    }

    /**
     * Layout of 172 bytes without status data: 24 records of 4 bytes, 7 pairs at 96..109, latest
     * fields at 110..113, eight-hour logs at 114..167 and sleep fields at 168..171.
     */
    public static class WatchGoogleAnalyticsInfoVer9 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        private static final int DATA_A_COUNT = 24;

        private static final int DATA_A_ONE_LENGTH = 4;

        private static final int DATA_B_COUNT = 7;

        private static final int DATA_B_ONE_LENGTH = 2;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 0;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 1;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 2;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int TWO_HOURS_LOG_RESERVED_INDEX = 3;

        private static final int TWO_HOURS_LOG_RESERVED_LENGTH = 1;

        private static final int BLE_AUTOTIME_TRIAL_LOG_INDEX = 96;

        private static final int BLE_AUTOTIME_TRIAL_LOG_LENGTH = 1;

        private static final int DAILY_LOG_RESERVED_INDEX = 97;

        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        private static final int LATEST_BATTERY_LOG_INDEX = 110;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 111;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 112;

        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 113;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 114;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 132;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 150;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        private static final int FIRST_SLEEP_TIME_LOG_INDEX = 168;

        private static final int FIRST_SLEEP_TIME_LOG_LENGTH = 2;

        private static final int SLEEP_TIME_LOG_INDEX = 170;

        private static final int SLEEP_TIME_LOG_LENGTH = 2;

        /**
         * コンストラクタ
         *
         * @param id ID
         * @param data データバイト列
         */
        public WatchGoogleAnalyticsInfoVer9(long id, byte[] data) {
            super(id, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 170 + 2 = 172.
            return mData.length == 172;
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        // -- WatchGoogleAnalyticsInfoAfterVer2 のための関数群 -- //

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);
        }

        /**
         * Eight-hour power bytes 150..167, mapped to power values and then summed per day.
         */
        @Override
        public int[] getChargePowerTotalOneWeekLog(long id) {
            // データ取得
            byte[] value = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);

            // int配列に変換
            int[] values = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                values[i] = convertChargePowerFromWatchData(value[i]);
            }

            return getChargePowerTotalOneWeekLog(values, id);
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.emptyList();
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            json.accumulate("[A-10] recover_system_log",
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX, RECOVER_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-11] ble_system_log",
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX, BLE_SYSTEM_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[A-15] heavy_load_operation_log",
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX, HEAVY_LOAD_OPERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT));

            json.accumulate("[B-4] ble_autotime_trial_log",
                    toHexStringForJSON(BLE_AUTOTIME_TRIAL_LOG_INDEX, BLE_AUTOTIME_TRIAL_LOG_LENGTH, DATA_B_ONE_LENGTH, DATA_B_COUNT));

            json.accumulate("[C-2] latest_battery_log",
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX, LATEST_BATTERY_LOG_LENGTH));

            json.accumulate("[C-3] latest_temperature_log",
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX, LATEST_TEMPERATURE_LOG_LENGTH));

            json.accumulate("[C-4] latest_power_generation_log",
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX, LATEST_POWER_GENERATION_LOG_LENGTH));

            json.accumulate("[C-5] every_eight_hours_battery_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX, EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));

            json.accumulate("[C-6] every_eight_hours_temperature_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX, EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));

            json.accumulate("[C-7] every_eight_hours_power_generation_log",
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX, EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));

            json.accumulate("[C-8] first_sleep_time_log",
                    toHexStringForJSON(FIRST_SLEEP_TIME_LOG_INDEX, FIRST_SLEEP_TIME_LOG_LENGTH));

            json.accumulate("[C-9] sleep_time_log",
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH));
        }

        /**
         * 充電量の取得.<br/>
         * ウォッチのデータを充電量に変換.<br/>
         * @param data データ
         * @return 充電量
         */
        private int convertChargePowerFromWatchData(byte data) {
            // Same ranges as the other layouts; bytes above 28 give -1.
            int value = data & 0xff;
            if (value <= 9) {
                return value;
            } else if (value <= 19) {
                return (value - 9) * 10;
            } else if (value <= 28) {
                return (value - 18) * 100;
            }

            return -1;
        }
    }

    /**
     * Watch Google Analytics Version.8
     */
    public static class WatchGoogleAnalyticsInfoVer8 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /**
         * Layout of 452 bytes: 24 records of 16 bytes with a tide byte at offset 15, 2 groups of 4
         * bytes at 384..391, crown at 392, and latest and eight-hour fields up to 451.
         */
        private static final int DATA_A_COUNT = 24;

        private static final int DATA_A_ONE_LENGTH = 16;

        private static final int DATA_B_COUNT = 2;

        /**
         * 2 groups of 4 bytes: B-1 reads 384 and 388, B-2 385 and 389, B-3 386 and 390; 387 and
         * 391 are the reserved bytes.
         */
        private static final int DATA_B_ONE_LENGTH = 4;

        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX = 0;

        private static final int SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX = 1;

        private static final int MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH = 1;

        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_INDEX = 2;

        private static final int SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX = 3;

        private static final int MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH = 1;

        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX = 4;

        private static final int FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH = 1;

        private static final int SLEEP_TIME_LOG_INDEX = 5;

        private static final int SLEEP_TIME_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_INDEX = 6;

        private static final int EVERY_TWO_HOURS_BATTERY_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX = 7;

        private static final int EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH = 1;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX = 8;

        private static final int EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int RECOVER_SYSTEM_LOG_INDEX = 9;

        private static final int RECOVER_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_SYSTEM_LOG_INDEX = 10;

        private static final int BLE_SYSTEM_LOG_LENGTH = 1;

        private static final int RADIO_WAVE_SYSTEM_LOG_INDEX = 11;

        private static final int RADIO_WAVE_SYSTEM_LOG_LENGTH = 1;

        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 12;

        private static final int SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX = 13;

        private static final int MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH = 1;

        private static final int HEAVY_LOAD_OPERATION_LOG_INDEX = 14;

        private static final int HEAVY_LOAD_OPERATION_LOG_LENGTH = 1;

        private static final int TIDE_SYSTEM_LOG_INDEX = 15;

        private static final int TIDE_SYSTEM_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX = 384;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH = 1;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX = 385;

        private static final int BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH = 1;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX = 386;

        private static final int RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH = 1;

        private static final int DAILY_LOG_RESERVED_INDEX = 387;

        private static final int DAILY_LOG_RESERVED_LENGTH = 1;

        private static final int CROWN_ROTATION_COUNT_INDEX = 392;

        private static final int CROWN_ROTATION_COUNT_LENGTH = 2;

        private static final int LATEST_BATTERY_LOG_INDEX = 394;

        private static final int LATEST_BATTERY_LOG_LENGTH = 1;

        private static final int LATEST_TEMPERATURE_LOG_INDEX = 395;

        private static final int LATEST_TEMPERATURE_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_INDEX = 396;

        private static final int LATEST_POWER_GENERATION_LOG_LENGTH = 1;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_INDEX = 397;

        private static final int LATEST_POWER_GENERATION_LOG_RESERVED_LENGTH = 1;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX = 398;

        private static final int EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX = 416;

        private static final int EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH = 18;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX = 434;

        private static final int EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH = 18;

        public WatchGoogleAnalyticsInfoVer8(long currentTimeMillis,
                byte[] data) {
            super(currentTimeMillis, data);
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
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {
            // Battery byte 6 and temperature byte 7 of each record, plus the eight-hour histories
            // at 398 and 416.
            byte[] targetData = getTargetData(EVERY_TWO_HOURS_BATTERY_LOG_INDEX,
                    EVERY_TWO_HOURS_BATTERY_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursBatteryLog = getData(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                    EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH);

            byte[] targetDataTemperature = getTargetData(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            byte[] everyEightHoursTemperatureLog = getData(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                    EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH);

            return getBatteryPeakOnWeekLog(deviceType, targetData, everyEightHoursBatteryLog,
                    targetDataTemperature, everyEightHoursTemperatureLog);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            // Power byte 8 of each record and the eight-hour power bytes 434..451, mapped before
            // averaging.
            byte[] targetData = getTargetData(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH, DATA_A_ONE_LENGTH, DATA_A_COUNT);
            int[] twoHoursInfo = new int[targetData.length];
            for (int i = 0; i < targetData.length; i++) {
                twoHoursInfo[i] = convertChargePowerFromWatchData(targetData[i]);
            }

            byte[] everyEightHoursPowerGenerationLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursPowerGenerationInfo = new int[everyEightHoursPowerGenerationLog.length];
            for (int i = 0; i < everyEightHoursPowerGenerationLog.length; i++) {
                everyEightHoursPowerGenerationInfo[i] = convertChargePowerFromWatchData(
                        everyEightHoursPowerGenerationLog[i]);
            }

            return getChargePowerOneWeekLog(twoHoursInfo, everyEightHoursPowerGenerationInfo);
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(long shrinkTime) {

            byte[] everyEightHoursPowerGenerationLog = getData(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                    EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH);
            int[] everyEightHoursPowerGenerationInfo = new int[everyEightHoursPowerGenerationLog.length];
            for (int i = 0; i < everyEightHoursPowerGenerationLog.length; i++) {
                everyEightHoursPowerGenerationInfo[i] = convertChargePowerFromWatchData(everyEightHoursPowerGenerationLog[i]);
            }

            return getChargePowerTotalOneWeekLog(everyEightHoursPowerGenerationInfo, shrinkTime);
        }

        @Override
        public int[] getSleepTime(long shrinkTime) {
            // Sleep byte 5 of each record, cut off at shrinkTime, the previous import time passed
            // by the updater.
            return getSleepTime(getTargetData(SLEEP_TIME_LOG_INDEX, SLEEP_TIME_LOG_LENGTH,
                    DATA_A_ONE_LENGTH, DATA_A_COUNT), shrinkTime);
        }

        /**
         * Per-day sleep minutes from the low nibble times 10, with -1 kept only for an entry 0
         * that no slot reached.
         */
        private int[] getSleepTime(byte[] sleepTimeLogData, long shrinkTime) {
            int[] ret = new int[1];
            Arrays.fill(ret, -1);

            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(sleepTimeLogData)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);

            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            // Both limits are in the loop condition; time is stepped at the end of the body, so
            // the condition always tests the current slot.
            for (int i = 0; i < sleepTimeLogData.length && time >= shrinkTime; i++) {
                int sleepTime = (sleepTimeLogData[i] & 0x0F) * 10;

                int logIndex = i;
                // Example: import at 05:00, before = 2: slots 0..1 are day 0, slots 2..13 day 1,
                // slots 14..23 day 2.
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    // New day entries are zero-padded by Arrays.copyOf.
                    ret = Arrays.copyOf(ret, logIndex + 1);
                }

                if (ret[logIndex] < 0) {
                    ret[logIndex] = sleepTime;
                } else {
                    ret[logIndex] += sleepTime;
                }

                time -= TimeUnit.HOURS.toMillis(2);
            }

            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() ret=" + Arrays.toString(ret)); //$NON-NLS-1$
            return ret;

        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {
            return Collections.EMPTY_LIST;
        }

        @Override
        public int getAutoTimeCountOtherBLE() {
            return 0;
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {
            return getGetTimeLogHistory(
                    getTargetData(RADIO_WAVE_SYSTEM_LOG_INDEX, RADIO_WAVE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] data) {
            List<GetTimeLogInfo> list = new ArrayList<>();

            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(data)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);

            for (int i = 0; i < data.length; i++) {
                GetTimeLogInfo getTimeLog = new GetTimeLogInfo();

                Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
                cal.setTimeInMillis(time);
                getTimeLog.mCalendar = cal;

                // 0x0003 is the same low-two-bit mask used in the other layouts.
                getTimeLog.mRadioSignalCount = data[i] & 0x0003;

                list.add(getTimeLog);

                time -= TimeUnit.HOURS.toMillis(2);
            }

            return list;
        }

        @Override
        public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long shrinkTime) {
            // This layout passes the real tide byte at offset 15, so mTideCalcCount gets values
            // here.
            return getHeavyLoadOperationLog(
                    getTargetData(HEAVY_LOAD_OPERATION_LOG_INDEX,
                            HEAVY_LOAD_OPERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(TIDE_SYSTEM_LOG_INDEX,
                            TIDE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    shrinkTime);
        }

        /**
         * Same grouping and cutoff as getSleepTime; light, buzzer and tide counters are merged
         * separately.
         */
        private HeavyLoadOperationInfo[] getHeavyLoadOperationLog(byte[] heavyLoadOpeData, byte[] tideSystemLogData,
                long shrinkTime) {

            // 重い動作ログ
            HeavyLoadOperationInfo[] ret = new HeavyLoadOperationInfo[1];
            ret[0] = new HeavyLoadOperationInfo();

            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() heavyLoadOpeData=" + CasioLibUtil.toHexString(heavyLoadOpeData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getHeavyLoadOperationLog() tideSystemData=" + CasioLibUtil.toHexString(tideSystemLogData)); //$NON-NLS-1$
            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);

            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            int listCount = Math.max(heavyLoadOpeData.length, tideSystemLogData.length);
            for (int i = 0; i < listCount && time >= shrinkTime; i++) {
                int logIndex = i;
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    ret = Arrays.copyOf(ret, logIndex + 1);
                    ret[logIndex] = new HeavyLoadOperationInfo();
                }

                {
                    if (i < heavyLoadOpeData.length) {
                        int light = heavyLoadOpeData[i] & 0x0F;
                        int buzzer = (heavyLoadOpeData[i] >> 4) & 0x0F;
                        // 0 > count reads the same as count < 0: -1 means unset, so the first slot
                        // replaces it.
                        if (0 > ret[logIndex].mLightCount) {
                            ret[logIndex].mLightCount = light;
                        } else {
                            ret[logIndex].mLightCount += light;
                        }
                        if (0 > ret[logIndex].mBuzzerCount) {
                            ret[logIndex].mBuzzerCount = buzzer;
                        } else {
                            ret[logIndex].mBuzzerCount += buzzer;
                        }
                    }
                }

                {
                    if (i < tideSystemLogData.length) {
                        // Low nibble of the tide byte per slot.
                        int tideCalc = tideSystemLogData[i] & 0x0F;
                        // 潮計算回数
                        if (0 > ret[logIndex].mTideCalcCount) {
                            ret[logIndex].mTideCalcCount = tideCalc;
                        } else {
                            ret[logIndex].mTideCalcCount += tideCalc;
                        }
                    }

                }

                time -= TimeUnit.HOURS.toMillis(2);
            }

            return ret;
        }

        @Override
        public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long shrinkTime) {
            // Position bytes 12 and 13, pulse-rate bytes 2 and 3, and level byte 4 of each record.
            return getAutoHandSetSecondFormatLog(
                    getTargetData(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX,
                            SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX,
                            MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    getTargetData(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX,
                            FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT),
                    shrinkTime);
        }

        /**
         * Per-day hand-detection summary with the same rules as the other layouts.
         */
        private AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(byte[] secondHandPositionAutoDetectionLogData,
                byte[] minuteHandPositionAutoDetectionLogData, byte[] secondHandCorrectionPulseRateData,
                byte[] minuteHandCorrectionPulseRateData, byte[] frequentPulseControllerLevelLogData,
                long shrinkTime) {

            AutoHandSetSecondFormatInfo[] ret = new AutoHandSetSecondFormatInfo[1];
            ret[0] = new AutoHandSetSecondFormatInfo();

            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(secondHandPositionAutoDetectionLogData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandPositionAutoDetectionLogData=" + CasioLibUtil.toHexString(minuteHandPositionAutoDetectionLogData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() secondHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(secondHandCorrectionPulseRateData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() minuteHandCorrectionPulseRateData=" + CasioLibUtil.toHexString(minuteHandCorrectionPulseRateData)); //$NON-NLS-1$
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandSetSecondFormatLog() frequentPulseControllerLevelLogData=" + CasioLibUtil.toHexString(frequentPulseControllerLevelLogData)); //$NON-NLS-1$

            long time = TimeUnit.HOURS.toMillis(2);
            time = (getImportTime() / time * time);
            int before = TimeCorrectInfo.getCommonCalendarUTC(getImportTime()).get(Calendar.HOUR_OF_DAY) / 2;

            int listCount = Math.max(Math.max(Math.max(Math.max(secondHandPositionAutoDetectionLogData.length,
                    minuteHandPositionAutoDetectionLogData.length), secondHandCorrectionPulseRateData.length),
                    minuteHandCorrectionPulseRateData.length), frequentPulseControllerLevelLogData.length);
            // Stops at the first slot stamped before shrinkTime.
            for (int i = 0; i < listCount && time >= shrinkTime; i++) {
                int logIndex = i;
                logIndex = ((12 + logIndex - before) / 12);
                if (ret.length < logIndex + 1) {
                    ret = Arrays.copyOf(ret, logIndex + 1);
                    ret[logIndex] = new AutoHandSetSecondFormatInfo();
                }

                if (i < secondHandPositionAutoDetectionLogData.length) {
                    // 秒針の位置自動検出ログ
                    // 値
                    int secondHandMax = secondHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 極性エラー
                    boolean secondHandPolarityError = (secondHandPositionAutoDetectionLogData[i] & 0x10) != 0;
                    // 歯車エラー
                    boolean secondHandGearError = (secondHandPositionAutoDetectionLogData[i] & 0x20) != 0;

                    if (ret[logIndex].mSecondHandPositionAutoDetectionMaxValue < secondHandMax) {
                        // Keep highest value
                        ret[logIndex].mSecondHandPositionAutoDetectionMaxValue = secondHandMax;
                    }
                    // 極性エラー
                    ret[logIndex].mSecondHandPositionAutoDetectionPolarityError |= secondHandPolarityError;
                    // 歯車エラー
                    ret[logIndex].mSecondHandPositionAutoDetectionGearError |= secondHandGearError;
                }
                if (i < minuteHandPositionAutoDetectionLogData.length) {
                    // 分針の位置自動検出ログ
                    // 値
                    int minuteHandMax = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 歯車エラー
                    boolean minuteHandGearError = (minuteHandPositionAutoDetectionLogData[i] & 0x20) != 0;

                    if (ret[logIndex].mMinuteHandPositionAutoDetectionMaxValue < minuteHandMax) {
                        // Keep highest value
                        ret[logIndex].mMinuteHandPositionAutoDetectionMaxValue = minuteHandMax;
                    }
                    // 歯車エラー
                    ret[logIndex].mMinuteHandPositionAutoDetectionGearError |= minuteHandGearError;
                }

                // パルスコントローラエラー

                if (i < secondHandPositionAutoDetectionLogData.length &&
                        i < secondHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    // 秒針：エラー検出

                    // 高速パルスコントローラ段数
                    int secondHandSection = frequentPulseControllerLevelLogData[i] & 0x0F;
                    // 秒針停止位置
                    int secondHandPosition = secondHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 秒訂正パルスレート
                    int secondHandCorrectionPulseRate = secondHandCorrectionPulseRateData[i] & 0xFF;

                    // Level 11 from the low nibble, position 0 and pulse rate 90..100 inclusive
                    // set the day flag.
                    ret[logIndex].mPulseControllerError |=
                            (secondHandSection == 11) &&
                                    (secondHandPosition == 0x00) &&
                                    (90 <= secondHandCorrectionPulseRate && secondHandCorrectionPulseRate <= 100);
                }
                if (i < minuteHandPositionAutoDetectionLogData.length &&
                        i < minuteHandCorrectionPulseRateData.length &&
                        i < frequentPulseControllerLevelLogData.length) {
                    // 分針：エラー検出

                    // 高速パルスコントローラ段数
                    int minuteHandSection = (frequentPulseControllerLevelLogData[i] >> 4) & 0x0F;
                    // 分針停止位置
                    int minuteHandPosition = minuteHandPositionAutoDetectionLogData[i] & 0x0F;
                    // 分訂正パルスレート
                    int minuteHandCorrectionPulseRate = minuteHandCorrectionPulseRateData[i] & 0xFF;

                    // Same test for the minute hand with the level byte's high nibble.
                    ret[logIndex].mPulseControllerError |=
                            (minuteHandSection == 11) &&
                                    (minuteHandPosition == 0x00) &&
                                    (90 <= minuteHandCorrectionPulseRate && minuteHandCorrectionPulseRate <= 100);
                }

                time -= TimeUnit.HOURS.toMillis(2);
            }
            return ret;
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        /**
         * Same ranges as the other layouts: up to 9 as is, up to 19 in steps of 10, up to 28 in
         * steps of 100, else -1.
         */
        private int convertChargePowerFromWatchData(byte data) {
            int ret;
            int temp = 0xff & data;
            if (temp <= 9) {
                ret = temp;
            } else if (temp <= 19) {
                ret = (temp - 9) * 10;
            } else if (temp <= 28) {
                ret = (temp - 18) * 100;
            } else {
                ret = -1;
            }
            return ret;
        }

        @Override
        public void getJSONData(JSONObject logData) throws JSONException {
            // A
            logData.accumulate("[A-1] second_hand_movement_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_MOVEMENT_PULSE_RATE_INDEX,
                            SECOND_HAND_MOVEMENT_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-2] minute_hand_movement_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_MOVEMENT_PULSE_RATE_INDEX,
                            MINUTE_HAND_MOVEMENT_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-3] second_hand_correction_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_CORRECTION_PULSE_RATE_INDEX,
                            SECOND_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-4] minute_hand_correction_pulse_rate", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_CORRECTION_PULSE_RATE_INDEX,
                            MINUTE_HAND_CORRECTION_PULSE_RATE_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-5] frequent_pulse_controller_level_log", //$NON-NLS-1$
                    toHexStringForJSON(FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_INDEX,
                            FREQUENT_PULSE_CONTROLLER_LEVEL_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-6] sleep_time_log", //$NON-NLS-1$
                    toHexStringForJSON(SLEEP_TIME_LOG_INDEX,
                            SLEEP_TIME_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-7] every_two_hours_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_BATTERY_LOG_INDEX,
                            EVERY_TWO_HOURS_BATTERY_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-8] every_two_hours_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_TEMPERATURE_LOG_INDEX,
                            EVERY_TWO_HOURS_TEMPERATURE_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-9] every_two_hours_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_TWO_HOURS_POWER_GENERATION_LOG_INDEX,
                            EVERY_TWO_HOURS_POWER_GENERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-10] recover_system_log", //$NON-NLS-1$
                    toHexStringForJSON(RECOVER_SYSTEM_LOG_INDEX,
                            RECOVER_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-11] ble_system_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_SYSTEM_LOG_INDEX,
                            BLE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-12] radio_wave_system_log", //$NON-NLS-1$
                    toHexStringForJSON(RADIO_WAVE_SYSTEM_LOG_INDEX,
                            RADIO_WAVE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-13] second_hand_position_auto_detection_log", //$NON-NLS-1$
                    toHexStringForJSON(SECOND_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            SECOND_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-14] minute_hand_position_auto_detection_log", //$NON-NLS-1$
                    toHexStringForJSON(MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_INDEX,
                            MINUTE_HAND_POSITION_AUTO_DETECTION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            logData.accumulate("[A-15] heavy_load_operation_log", //$NON-NLS-1$
                    toHexStringForJSON(HEAVY_LOAD_OPERATION_LOG_INDEX,
                            HEAVY_LOAD_OPERATION_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));
            // This layout exports the tide bytes under their own key.
            logData.accumulate("[A-16] tide_system_log", //$NON-NLS-1$
                    toHexStringForJSON(TIDE_SYSTEM_LOG_INDEX,
                            TIDE_SYSTEM_LOG_LENGTH,
                            DATA_A_ONE_LENGTH, DATA_A_COUNT));

            // B
            logData.accumulate("[B-1] ble_time_adjustment_24hour_after_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_INDEX,
                            BLE_TIME_ADJUSTMENT_24HOUR_AFTER_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));
            logData.accumulate("[B-2] ble_time_adjustment_24hour_before_log", //$NON-NLS-1$
                    toHexStringForJSON(BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_INDEX,
                            BLE_TIME_ADJUSTMENT_24HOUR_BEFORE_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));
            logData.accumulate("[B-3] radio_wave_auto_time_adjustment_log", //$NON-NLS-1$
                    toHexStringForJSON(RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_INDEX,
                            RADIO_WAVE_AUTO_TIME_ADJUSTMENT_LOG_LENGTH,
                            DATA_B_ONE_LENGTH, DATA_B_COUNT));

            // C
            logData.accumulate("[C-1] crown_rotation_count", //$NON-NLS-1$
                    toHexStringForJSON(CROWN_ROTATION_COUNT_INDEX,
                            CROWN_ROTATION_COUNT_LENGTH));
            logData.accumulate("[C-2] latest_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_BATTERY_LOG_INDEX,
                            LATEST_BATTERY_LOG_LENGTH));
            logData.accumulate("[C-3] latest_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_TEMPERATURE_LOG_INDEX,
                            LATEST_TEMPERATURE_LOG_LENGTH));
            logData.accumulate("[C-4] latest_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(LATEST_POWER_GENERATION_LOG_INDEX,
                            LATEST_POWER_GENERATION_LOG_LENGTH));
            logData.accumulate("[C-5] every_eight_hours_battery_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_BATTERY_LOG_INDEX,
                            EVERY_EIGHT_HOURS_BATTERY_LOG_LENGTH));
            logData.accumulate("[C-6] every_eight_hours_temperature_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_TEMPERATURE_LOG_INDEX,
                            EVERY_EIGHT_HOURS_TEMPERATURE_LOG_LENGTH));
            logData.accumulate("[C-7] every_eight_hours_power_generation_log", //$NON-NLS-1$
                    toHexStringForJSON(EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_INDEX,
                            EVERY_EIGHT_HOURS_POWER_GENERATION_LOG_LENGTH));
        }

        @Override
        public boolean isEnableDataSize() {
            // 434 + 18 = 452.
            return mData.length == 452;
        }
    }

	/**
	 * Layout of 241 bytes with contiguous fields instead of per-slot records. The two-hour battery
	 * and temperature histories are 12 bytes each, power histories hold 2-byte little-endian
	 * values, and the time-acquisition log is 30 bytes of 6-byte records. hasWatchStatusData is
	 * false, so updateWatchStatusData decodes none of it.
	 */
	public static class WatchGoogleAnalyticsInfoVer6 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;

		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;

		/**
		 * Sits after the crown byte at 7, covering 8..11.
		 */
		private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

		private static final int CROWN_TURN_INDEX = 7;

		private static final int CROWN_TURN_LENGTH = 1;

		private static final int PARUKON_LEVEL_INDEX = 12;

		private static final int PARUKON_LEVEL_LENGTH = 64;

		private static final int CORRECT_MODE_INDEX = 76;

		private static final int CORRECT_MODE_LENGTH = 2;

		/**
		 * 5 + 2 + 71 = 78.
		 */
		private static final int BATTERY_LOG_LATEST_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH + 71;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		private static final int TEMPERATURE_LOG_LATEST_INDEX = 79;

		private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

		private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;

		private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = 94;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 106;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 130;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = 148;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 166;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

		/**
		 * 78 + 1 + 1 + 2 + 12 + 12 + 24 + 18 + 18 + 36 = 202.
		 */
		private static final int HEAVY_LOAD_MONITORING_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH
				+ TEMPERATURE_LOG_LATEST_LENGTH
				+ CHARGE_POWER_LOG_LATEST_LENGTH
				+ BATTERY_LOG_EVERY_2H_HISTORY_LENGTH
				+ TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH
				+ CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH
				+ TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH
				+ CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		/**
		 * 202 + 1 = 203.
		 */
		private static final int HAND_RECOVERY_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		private static final int HAND_RECOVERY_LENGTH = 1;

		/**
		 * 203 + 1 = 204, two bytes.
		 */
		private static final int SLEEP_INDEX = HAND_RECOVERY_INDEX
				+ HAND_RECOVERY_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		/**
		 * 204 + 2 = 206, four bytes.
		 */
		private static final int AUTO_TIME_LOG_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int AUTO_TIME_LOG_LENGTH = 4;

		/**
		 * 206 + 4 = 210, thirty bytes.
		 */
		private static final int GET_TIME_LOG_INDEX = AUTO_TIME_LOG_INDEX
				+ AUTO_TIME_LOG_LENGTH;

		private static final int GET_TIME_LOG_LENGTH = 30;

		/**
		 * 210 + 30 = 240; with its one byte the layout ends at 241.
		 */
		private static final int TIME_ADJUSTMENT_LOG_INDEX = GET_TIME_LOG_INDEX
				+ GET_TIME_LOG_LENGTH;

		private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer6(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			// Keys here have no bracketed prefixes, unlike the record-based layouts.
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("crown_rotation_count",
					toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));
			jsonObject.accumulate("adjust_plus_output_count", toHexStringForJSON(
					CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));
			jsonObject.accumulate("pulse_controller_level_history", toHexStringForJSON(
					PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));
			jsonObject.accumulate("adjust_mode_count", toHexStringForJSON(
					CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));
			jsonObject.accumulate("latest_battery_log", toHexStringForJSON(
					BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_temperature_log", toHexStringForJSON(
					TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
							CHARGE_POWER_LOG_LATEST_LENGTH));
			jsonObject.accumulate("every_two_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count",
					toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("hand_recovery_count", toHexStringForJSON(HAND_RECOVERY_INDEX,
					HAND_RECOVERY_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("auto_time_adjustment_log",
					toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
			jsonObject.accumulate("manual_time_adjustment_log",
					toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
			jsonObject.accumulate("time_adjustment_result_log",
					toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 241 bytes, the end of the time-adjustment byte.
			return mData.length == 241;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType productType) {
			// Contiguous 12-byte two-hour histories, passed with the 18-byte eight-hour ones and
			// the matching temperature bytes as flags.
			return getBatteryPeakOnWeekLog(productType, getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_2H_HISTORY_LENGTH), getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Raw bytes are passed: the byte[] overload reads 2-byte little-endian values, 12 from
			// the 24-byte two-hour log and 18 from the 36-byte eight-hour log.
			return getChargePowerOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long saveTime) {
			// 36 bytes become 18 little-endian values before the daily totals.
			return getChargePowerTotalOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH), saveTime);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			// A single cumulative value wrapped as the import day's entry.
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			// Four bytes at 206; the shared decoder reads the first two.
			return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			// 30 bytes hold up to five 6-byte BCD records.
			return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
		}
    }

	/**
	 * Layout of 34 bytes without status data: connection counts, a heavy-load byte, an 18-byte
	 * eight-hour battery history, sleep and on-watch setting counts.
	 */
	public static class WatchGoogleAnalyticsInfoVer7 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;

		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		private static final int HEAVY_LOAD_MONITORING_INDEX = 7;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		/**
		 * 7 + 1 = 8.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		/**
		 * 8 + 18 = 26.
		 */
		private static final int SLEEP_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		/**
		 * 26 + 2 = 28; the next three one-byte fields are 29, 30 and 31.
		 */
		private static final int CORRECT_TIME_ON_WATCH_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int CORRECT_TIME_ON_WATCH_LENGTH = 1;

		private static final int CORRECT_CITY_ON_WATCH_INDEX = CORRECT_TIME_ON_WATCH_INDEX
				+ CORRECT_TIME_ON_WATCH_LENGTH;

		private static final int CORRECT_CITY_ON_WATCH_LENGTH = 1;

		private static final int CORRECT_DST_ON_WATCH_INDEX = CORRECT_CITY_ON_WATCH_INDEX
				+ CORRECT_CITY_ON_WATCH_LENGTH;

		private static final int CORRECT_DST_ON_WATCH_LENGTH = 1;

		private static final int SWAP_CITY_ON_WATCH_INDEX = CORRECT_DST_ON_WATCH_INDEX
				+ CORRECT_DST_ON_WATCH_LENGTH;

		private static final int SWAP_CITY_ON_WATCH_LENGTH = 1;

		/**
		 * 31 + 1 = 32; its two bytes end the 34-byte buffer.
		 */
		private static final int PHONE_FINDER_INDEX = SWAP_CITY_ON_WATCH_INDEX
				+ SWAP_CITY_ON_WATCH_LENGTH;

		private static final int PHONE_FINDER_LENGTH = 2;

		public WatchGoogleAnalyticsInfoVer7(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count", toHexStringForJSON(
					HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("correct_time_on_watch_count", toHexStringForJSON(
					CORRECT_TIME_ON_WATCH_INDEX, CORRECT_TIME_ON_WATCH_LENGTH));
			jsonObject.accumulate("correct_city_on_watch_count", toHexStringForJSON(
					CORRECT_CITY_ON_WATCH_INDEX, CORRECT_CITY_ON_WATCH_LENGTH));
			jsonObject.accumulate("correct_dst_on_watch_count", toHexStringForJSON(
					CORRECT_DST_ON_WATCH_INDEX, CORRECT_DST_ON_WATCH_LENGTH));
			jsonObject.accumulate("swap_city_on_watch_count", toHexStringForJSON(
					SWAP_CITY_ON_WATCH_INDEX, SWAP_CITY_ON_WATCH_LENGTH));
			jsonObject.accumulate("phone_finder", toHexStringForJSON(
					PHONE_FINDER_INDEX, PHONE_FINDER_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 32 + 2 = 34.
			return mData.length == 34;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			// A single cumulative value from bytes 26 and 27.
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}
    }

	/**
	 * Layout of 171 bytes in which each offset is derived from the previous field's end.
	 */
	public static class WatchGoogleAnalyticsInfoVer5 extends
			WatchGoogleAnalyticsInfoAfterVer2Base {

		private static final int SAVE_TIME_INDEX = 0;

		private static final int SAVE_TIME_LENGTH = 5;

		private static final int NORMAL_CONNECTION_INDEX = 5;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		/**
		 * 5 + 2 = 7.
		 */
		private static final int BATTERY_LOG_LATEST_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		private static final int TEMPERATURE_LOG_LATEST_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH;

		private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

		private static final int TEMPERATURE_LOG_LATEST_RESERVE_INDEX = TEMPERATURE_LOG_LATEST_INDEX
				+ TEMPERATURE_LOG_LATEST_LENGTH;

		private static final int TEMPERATURE_LOG_LATEST_RESERVE_LENGTH = 1;

		/**
		 * 7 + 1 + 1 + 1 = 10, two bytes.
		 */
		private static final int CHARGE_POWER_LOG_LATEST_INDEX = TEMPERATURE_LOG_LATEST_RESERVE_INDEX
				+ TEMPERATURE_LOG_LATEST_RESERVE_LENGTH;

		private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

		/**
		 * 10 + 2 = 12.
		 */
		private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = CHARGE_POWER_LOG_LATEST_INDEX
				+ CHARGE_POWER_LOG_LATEST_LENGTH;

		private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		/**
		 * 12 + 12 = 24.
		 */
		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = BATTERY_LOG_EVERY_2H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

		/**
		 * 24 + 12 = 36.
		 */
		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX
				+ TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

		/**
		 * 36 + 24 = 60.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX
				+ CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		/**
		 * 60 + 18 = 78.
		 */
		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

		/**
		 * 78 + 18 = 96.
		 */
		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX
				+ TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

		/**
		 * 96 + 36 = 132.
		 */
		private static final int HEAVY_LOAD_MONITORING_INDEX = CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX
				+ CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		private static final int HEAVY_LOAD_MONITORING_RESERVE_INDEX = HEAVY_LOAD_MONITORING_INDEX
				+ HEAVY_LOAD_MONITORING_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_RESERVE_LENGTH = 1;

		/**
		 * 132 + 1 + 1 = 134.
		 */
		private static final int SLEEP_INDEX = HEAVY_LOAD_MONITORING_RESERVE_INDEX
				+ HEAVY_LOAD_MONITORING_RESERVE_LENGTH;

		private static final int SLEEP_LENGTH = 2;

		/**
		 * 134 + 2 = 136.
		 */
		private static final int AUTO_TIME_LOG_INDEX = SLEEP_INDEX
				+ SLEEP_LENGTH;

		private static final int AUTO_TIME_LOG_LENGTH = 4;

		/**
		 * 136 + 4 = 140.
		 */
		private static final int GET_TIME_LOG_INDEX = AUTO_TIME_LOG_INDEX
				+ AUTO_TIME_LOG_LENGTH;

		private static final int GET_TIME_LOG_LENGTH = 30;

		/**
		 * 140 + 30 = 170; its one byte ends the 171-byte buffer.
		 */
		private static final int TIME_ADJUSTMENT_LOG_INDEX = GET_TIME_LOG_INDEX
				+ GET_TIME_LOG_LENGTH;

		private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer5(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public void getJSONData(JSONObject jsonObject) throws JSONException {
			jsonObject.accumulate("last_connection_date",
					toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
			jsonObject.accumulate("key_connection_count", toHexStringForJSON(
					NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
			jsonObject.accumulate("latest_battery_log", toHexStringForJSON(
					BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_temperature_log", toHexStringForJSON(
					TEMPERATURE_LOG_LATEST_INDEX, TEMPERATURE_LOG_LATEST_LENGTH));
			jsonObject.accumulate("latest_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
							CHARGE_POWER_LOG_LATEST_LENGTH));
			jsonObject.accumulate("every_two_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_2H_HISTORY_INDEX, BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_two_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_battery_log", toHexStringForJSON(
					BATTERY_LOG_EVERY_8H_HISTORY_INDEX, BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_temperature_log",
					toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
							TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("every_eight_hours_power_generation_log",
					toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
							CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
			jsonObject.accumulate("heavy_load_monitoring_detection_count",
					toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
			jsonObject.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
			jsonObject.accumulate("auto_time_adjustment_log",
					toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
			jsonObject.accumulate("manual_time_adjustment_log",
					toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
			jsonObject.accumulate("time_adjustment_result_log",
					toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));
		}

		@Override
		public boolean isEnableDataSize() {
			// 171 bytes, the end of the time-adjustment byte.
			return mData.length == 171;
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType productType) {
			// 12-byte two-hour battery and temperature histories at 12 and 24, with the 18-byte
			// eight-hour ones at 60 and 78.
			return getBatteryPeakOnWeekLog(productType, getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_2H_HISTORY_LENGTH), getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
					TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerOneWeekLog() {
			// Raw little-endian pairs: 24 bytes at 36 and 36 bytes at 96.
			return getChargePowerOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH), getData(
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
		}

		@Override
		public int[] getChargePowerTotalOneWeekLog(long saveTime) {
			return getChargePowerTotalOneWeekLog(getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
					CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH), saveTime);
		}

		@Override
		public int[] getSleepTime(long saveTime) {
			return new int[] {
				getSleepTime(getData(SLEEP_INDEX, SLEEP_LENGTH))
			};
		}

		@Override
		public int getAutoTimeCountOtherBLE() {
			return getAutoTimeCountOtherBLE(getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));
		}

		@Override
		public List<GetTimeLogInfo> getGetTimeLogHistory() {
			return getGetTimeLogHistory(getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));
		}
    }

	/**
	 * Same 171-byte layout with status decoding enabled. The heavy-load and hand-detection
	 * decoders fall back to the base class's empty arrays and the hand-set log is empty, so only
	 * battery, charge, sleep and time logs reach the rows.
	 */
	public static class WatchGoogleAnalyticsInfoVer5HasWatchStatusData extends
			WatchGoogleAnalyticsInfoVer5 {

		public WatchGoogleAnalyticsInfoVer5HasWatchStatusData(long saveTime,
				byte[] data) {
			super(saveTime, data);
		}

		@Override
		public boolean hasWatchStatusData() {
			return true;
		}

		@Override
		public List<AutoHandSetInfo> getAutoHandsetLog() {
			return Collections.emptyList();
		}
    }

	/**
	 * Layout of 28 bytes extending WatchGoogleAnalyticsInfo directly, without the shared decoders.
	 * Only the battery accessors and the length check are overridden, and status decoding is off.
	 */
	public static class WatchGoogleAnalyticsInfoVer4 extends
			WatchGoogleAnalyticsInfo {

		private static final int SAVE_TIME_INDEX = 0;

		private static final int SAVE_TIME_LENGTH = 5;

		private static final int AUTO_RECEIVE_INDEX = SAVE_TIME_INDEX
				+ SAVE_TIME_LENGTH;

		private static final int AUTO_RECEIVE_LENGTH = 2;

		/**
		 * 5 + 2 = 7.
		 */
		private static final int KEY_TIME_CONNECTION_INDEX = AUTO_RECEIVE_INDEX
				+ AUTO_RECEIVE_LENGTH;

		private static final int KEY_TIME_CONNECTION_LENGTH = 2;

		private static final int NORMAL_CONNECTION_INDEX = KEY_TIME_CONNECTION_INDEX
				+ KEY_TIME_CONNECTION_LENGTH;

		private static final int NORMAL_CONNECTION_LENGTH = 2;

		/**
		 * 9 + 2 = 11.
		 */
		private static final int FIND_ME_INDEX = NORMAL_CONNECTION_INDEX
				+ NORMAL_CONNECTION_LENGTH;

		private static final int FIND_ME_LENGTH = 2;

		/**
		 * 11 + 2 = 13.
		 */
		private static final int SWAP_CITY_INDEX = FIND_ME_INDEX
				+ FIND_ME_LENGTH;

		private static final int SWAP_CITY_LENGTH = 1;

		/**
		 * 13 + 1 = 14.
		 */
		private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = SWAP_CITY_INDEX
				+ SWAP_CITY_LENGTH;

		private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 12;

		/**
		 * 14 + 12 = 26.
		 */
		private static final int BATTERY_LOG_LATEST_INDEX = BATTERY_LOG_EVERY_8H_HISTORY_INDEX
				+ BATTERY_LOG_EVERY_8H_HISTORY_LENGTH;

		private static final int BATTERY_LOG_LATEST_LENGTH = 1;

		/**
		 * 26 + 1 = 27; its one byte ends the 28-byte buffer.
		 */
		private static final int HEAVY_LOAD_MONITORING_INDEX = BATTERY_LOG_LATEST_INDEX
				+ BATTERY_LOG_LATEST_LENGTH;

		private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

		public WatchGoogleAnalyticsInfoVer4(long saveTime, byte[] data) {
			super(saveTime, data);
		}

		@Override
		public boolean isEnableDataSize() {
			return mData.length == 28;
		}

		@Override
		public byte[] getBatteryLogLatest() {
			return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
		}

		@Override
		public byte[] getBatteryLogHistory() {
			return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
					BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
		}

		@Override
		public boolean hasWatchStatusData() {
			return false;
		}
    }

    /**
     * Layout of 242 bytes with contiguous fields and no temperature logs: a 12-byte two-hour
     * battery history, little-endian power histories, a 30-byte log of 6-byte BCD time records and
     * a 30-byte log of 6-byte hand-position records.
     */
    public static class WatchGoogleAnalyticsInfoVer2 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /** 最終接続日時. */
        private static final int SAVE_TIME_INDEX = 0;

        private static final int SAVE_TIME_LENGTH = 5;

        /** キー接続モードの回数. */
        private static final int NORMAL_CONNECTION_INDEX = 5;

        private static final int NORMAL_CONNECTION_LENGTH = 2;

        /** クラウンを回転させた回数. */
        private static final int CROWN_TURN_INDEX = 7;

        private static final int CROWN_TURN_LENGTH = 1;

        /** 補正パルス出力の累計. */
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;

        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        /** パルスコントローラのレベル履歴. */
        private static final int PARUKON_LEVEL_INDEX = 12;

        private static final int PARUKON_LEVEL_LENGTH = 64;

        /** 補正モードの回数. */
        private static final int CORRECT_MODE_INDEX = 76;

        private static final int CORRECT_MODE_LENGTH = 2;

        /** 最新のバッテリー値. */
        private static final int BATTERY_LOG_LATEST_INDEX = 78;

        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        /** 予備. */
        private static final int BATTERY_LOG_LATEST_RESERVE_INDEX = 79;

        private static final int BATTERY_LOG_LATEST_RESERVE_LENGTH = 1;

        /** 最新の発電量. */
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;

        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

        /** 2時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;

        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 94;

        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

        /** 8時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 118;

        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 136;

        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /** 重負荷検知器の検知回数. */
        private static final int HEAVY_LOAD_MONITORING_INDEX = 172;

        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

        /** 針位置合わせ器の補正回数. */
        private static final int HAND_RECOVERY_INDEX = 173;

        private static final int HAND_RECOVERY_LENGTH = 1;

        /** スリープの累計時間. */
        private static final int SLEEP_INDEX = 174;

        private static final int SLEEP_LENGTH = 2;

        /** 自動時刻合わせのログ. */
        private static final int AUTO_TIME_LOG_INDEX = 176;

        private static final int AUTO_TIME_LOG_LENGTH = 4;

        /** 手動での時刻合わせ取得状況. */
        private static final int GET_TIME_LOG_INDEX = 180;

        private static final int GET_TIME_LOG_LENGTH = 30;

        /** 時刻合わせの結果ログ. */
        private static final int TIME_ADJUSTMENT_LOG_INDEX = 210;

        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = 211;

        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;

        /** 針位置検出ログ. */
        private static final int AUTO_HANDSET_LOG_INDEX = 212;

        private static final int AUTO_HANDSET_LOG_LENGTH = 30;

        /**
         * コンストラクタ.
         * @param time 時刻
         * @param data 時計ログデータ
         */
        public WatchGoogleAnalyticsInfoVer2(long time, byte[] data) {
            super(time, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 212 + 30 = 242.
            return mData.length == 242;
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        /* Override Methods - WatchGoogleAnalyticsInfo */

        @Override
        public byte[] getBatteryLogLatest() {

            // 最新のバッテリー値 read
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {

            // 8時間ごとのバッテリー値 read
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            // 2時間ごと・8時間ごとの発電量 read
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long start) {

            // 8時間ごとの発電量 read
            byte[] data = getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                    CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH);

            return getChargePowerTotalOneWeekLog(data, start);
        }

        /**
         * Null flag arrays make the shared decoder skip the per-value flag check.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            // 2時間ごとのバッテリー値 read
            byte[] batteryHistory = getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_2H_HISTORY_LENGTH);

            byte[] batteryEvery8Hours = getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);

            // 温度ログはない
            return getBatteryPeakOnWeekLog(deviceType, batteryHistory,
                    batteryEvery8Hours, null, null);
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {

            // 手動での時刻合わせ取得状況 read
            byte[] data = getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH);

            // Up to five 6-byte BCD records from bytes 180..209.
            return getGetTimeLogHistory(data);
        }

        @Override
        public int getAutoTimeCountOtherBLE() {

            // 自動時刻合わせのログ read
            byte[] autoTimeData = getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH);

            // Bytes 176..179; the shared decoder reads the first two.
            return getAutoTimeCountOtherBLE(autoTimeData);
        }

        @Override
        public int[] getSleepTime(final long start) {

            // スリープ累計 read
            byte[] sleepTimeData = getData(SLEEP_INDEX, SLEEP_LENGTH);

            // A single cumulative value from bytes 174 and 175.
            return new int[] { getSleepTime(sleepTimeData) };
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {

            // 針位置検出ログ read
            byte[] autoHandSetData = getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH);

            // 30 bytes: up to five 6-byte records of month, day, hour and kind.
            return getAutoHandsetLog(autoHandSetData);
        }

        @Override
        public void getJSONData(JSONObject jsonObject)
                throws JSONException {

            // 最終接続日時 read
            jsonObject.accumulate("last_connection_date",
                    toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));

            // キー接続モードの回数
            jsonObject.accumulate("key_connection_count",
                    toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));

            // クラウンを回転させた回数
            jsonObject.accumulate("crown_rotation_count",
                    toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));

            // 補正パルス出力の累計
            jsonObject.accumulate("adjust_plus_output_count",
                    toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));

            // パルスコントローラのレベル履歴
            jsonObject.accumulate("pulse_controller_level_history",
                    toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));

            // 補正モードの回数
            jsonObject.accumulate("adjust_mode_count",
                    toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));

            // 最新のバッテリー値 read
            jsonObject.accumulate("latest_battery_log",
                    toHexStringForJSON(BATTERY_LOG_LATEST_INDEX,
                            BATTERY_LOG_LATEST_LENGTH));

            // 最新の発電量 read
            jsonObject.accumulate("latest_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
                            CHARGE_POWER_LOG_LATEST_LENGTH));

            // 2時間ごとのバッテリー値 read
            jsonObject.accumulate("every_two_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの発電量 read
            jsonObject.accumulate("every_two_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));

            // 8時間ごとのバッテリー値 read
            jsonObject.accumulate("every_eight_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの発電量 read
            jsonObject.accumulate(
                    "every_eight_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));

            // 重負荷検知器の検知回数 read
            jsonObject.accumulate("heavy_load_monitoring_detection_count",
                    toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX,
                            HEAVY_LOAD_MONITORING_LENGTH));

            // 針位置合わせ器の補正回数 read
            jsonObject.accumulate("hand_recovery_count",
                    toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));

            // スリープの累計時間 read
            jsonObject.accumulate("sleep_count",
                    toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));

            // 自動時刻合わせのログ read
            jsonObject.accumulate("auto_time_adjustment_log",
                    toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));

            // 手動での時刻合わせ取得状況
            jsonObject.accumulate("manual_time_adjustment_log",
                    toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));

            // 時刻合わせの結果ログ
            jsonObject.accumulate("time_adjustment_result_log",
                    toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));

            // 針位置検出ログ
            jsonObject.accumulate("hand_position_detection_log",
                    toHexStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }
    }

    /**
     * Same fields as WatchGoogleAnalyticsInfoVer2 with temperature logs added, so the fields from
     * offset 94 on sit 12 or 30 bytes later; 272 bytes in all.
     */
    public static class WatchGoogleAnalyticsInfoVer3 extends WatchGoogleAnalyticsInfoAfterVer2Base {

        /** 最終接続日時. */
        private static final int SAVE_TIME_INDEX = 0;

        private static final int SAVE_TIME_LENGTH = 5;

        /** キー接続モードの回数. */
        private static final int NORMAL_CONNECTION_INDEX = 5;

        private static final int NORMAL_CONNECTION_LENGTH = 2;

        /** クラウンを回転させた回数. */
        private static final int CROWN_TURN_INDEX = 7;

        private static final int CROWN_TURN_LENGTH = 1;

        /** 補正パルス出力の累計. */
        private static final int CORRECT_PULSE_OUTPUT_INDEX = 8;

        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        /** パルスコントローラのレベル履歴. */
        private static final int PARUKON_LEVEL_INDEX = 12;

        private static final int PARUKON_LEVEL_LENGTH = 64;

        /** 補正モードの回数. */
        private static final int CORRECT_MODE_INDEX = 76;

        private static final int CORRECT_MODE_LENGTH = 2;

        /** 最新のバッテリー値. */
        private static final int BATTERY_LOG_LATEST_INDEX = 78;

        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        /** 最新の内部温度. */
        private static final int TEMPERATURE_LOG_LATEST_INDEX = 79;

        private static final int TEMPERATURE_LOG_LATEST_LENGTH = 1;

        /** 最新の発電量. */
        private static final int CHARGE_POWER_LOG_LATEST_INDEX = 80;

        private static final int CHARGE_POWER_LOG_LATEST_LENGTH = 2;

        /** 2時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_2H_HISTORY_INDEX = 82;

        private static final int BATTERY_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの内部温度. */
        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX = 94;

        private static final int TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH = 12;

        /** 2時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX = 106;

        private static final int CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH = 24;

        /** 8時間ごとのバッテリー値. */
        private static final int BATTERY_LOG_EVERY_8H_HISTORY_INDEX = 130;

        private static final int BATTERY_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの内部温度. */
        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX = 148;

        private static final int TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH = 18;

        /** 8時間ごとの発電量. */
        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX = 166;

        private static final int CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH = 36;

        /** 重負荷検知器の検知回数. */
        private static final int HEAVY_LOAD_MONITORING_INDEX = 202;

        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

        /** 針位置合わせ器の補正回数. */
        private static final int HAND_RECOVERY_INDEX = 203;

        private static final int HAND_RECOVERY_LENGTH = 1;

        /** スリープの累計時間. */
        private static final int SLEEP_INDEX = 204;

        private static final int SLEEP_LENGTH = 2;

        /** 自動時刻合わせのログ. */
        private static final int AUTO_TIME_LOG_INDEX = 206;

        private static final int AUTO_TIME_LOG_LENGTH = 4;

        /** 手動での時刻合わせ取得状況. */
        private static final int GET_TIME_LOG_INDEX = 210;

        private static final int GET_TIME_LOG_LENGTH = 30;

        /** 時刻合わせの結果ログ. */
        private static final int TIME_ADJUSTMENT_LOG_INDEX = 240;

        private static final int TIME_ADJUSTMENT_LOG_LENGTH = 1;

        private static final int TIME_ADJUSTMENT_LOG_RESERVE_INDEX = 241;

        private static final int TIME_ADJUSTMENT_LOG_RESERVE_LENGTH = 1;

        /** 針位置検出ログ. */
        private static final int AUTO_HANDSET_LOG_INDEX = 242;

        private static final int AUTO_HANDSET_LOG_LENGTH = 30;

        /**
         * コンストラクタ.
         * @param time 時刻
         * @param data 時計ログデータ
         */
        public WatchGoogleAnalyticsInfoVer3(long time, byte[] data) {
            super(time, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // 242 + 30 = 272.
            return mData.length == 272;
        }

        /* Override Methods - WatchGoogleAnalyticsInfo */

        @Override
        public byte[] getBatteryLogLatest() {

            // 最新のバッテリー値 read
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public byte[] getBatteryLogHistory() {

            // 8時間ごとのバッテリー値 read
            return getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);
        }

        @Override
        public int[] getChargePowerOneWeekLog() {

            // 2時間ごと・8時間ごとの発電量 read
            return getChargePowerOneWeekLog(
                    getData(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH),
                    getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));
        }

        @Override
        public int[] getChargePowerTotalOneWeekLog(final long start) {

            // 8時間ごとの発電量 read
            byte[] data = getData(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                    CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH);

            return getChargePowerTotalOneWeekLog(data, start);
        }

        /**
         * Unlike Ver2, temperature bytes go in as the flag arrays.
         */
        @Override
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType) {

            // 2時間ごとのバッテリー値 read
            byte[] batteryHistory = getData(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_2H_HISTORY_LENGTH);

            byte[] batteryEvery8Hours = getData(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                    BATTERY_LOG_EVERY_8H_HISTORY_LENGTH);

            // 内部温度 read
            byte[] temperatureHistory = getData(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
                    TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH);

            byte[] temperatureEvery8Hours = getData(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
                    TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH);

            return getBatteryPeakOnWeekLog(deviceType, batteryHistory,
                    batteryEvery8Hours, temperatureHistory, temperatureEvery8Hours);
        }

        @Override
        public List<GetTimeLogInfo> getGetTimeLogHistory() {

            // 手動での時刻合わせ取得状況 read
            byte[] data = getData(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH);

            // Up to five 6-byte BCD records from bytes 210..239.
            return getGetTimeLogHistory(data);
        }

        @Override
        public int getAutoTimeCountOtherBLE() {

            // 自動時刻合わせのログ read
            byte[] autoTimeData = getData(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH);

            return getAutoTimeCountOtherBLE(autoTimeData);
        }

        @Override
        public int[] getSleepTime(final long start) {

            // スリープ累計 read
            byte[] sleepTimeData = getData(SLEEP_INDEX, SLEEP_LENGTH);

            return new int[] { getSleepTime(sleepTimeData) };
        }

        @Override
        public List<AutoHandSetInfo> getAutoHandsetLog() {

            // 針位置検出ログ read
            byte[] autoHandSetData = getData(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH);

            // Up to five hand-position records from bytes 242..271.
            return getAutoHandsetLog(autoHandSetData);
        }

        @Override
        public boolean hasWatchStatusData() {
            return true;
        }

        @Override
        public void getJSONData(JSONObject jsonObject)
                throws JSONException {

            // 最終接続日時 read
            jsonObject.accumulate("last_connection_date",
                    toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));

            // キー接続モードの回数
            jsonObject.accumulate("key_connection_count",
                    toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));

            // クラウンを回転させた回数
            jsonObject.accumulate("crown_rotation_count",
                    toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));

            // 補正パルス出力の累計
            jsonObject.accumulate("adjust_plus_output_count",
                    toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));

            // パルスコントローラのレベル履歴
            jsonObject.accumulate("pulse_controller_level_history",
                    toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));

            // 補正モードの回数
            jsonObject.accumulate("adjust_mode_count",
                    toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));

            // 最新のバッテリー値 read
            jsonObject.accumulate("latest_battery_log",
                    toHexStringForJSON(BATTERY_LOG_LATEST_INDEX,
                            BATTERY_LOG_LATEST_LENGTH));

            // 最新の内部温度 read
            jsonObject.accumulate("latest_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_LATEST_INDEX,
                            TEMPERATURE_LOG_LATEST_LENGTH));

            // 最新の発電量 read
            jsonObject.accumulate("latest_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_LATEST_INDEX,
                            CHARGE_POWER_LOG_LATEST_LENGTH));

            // 2時間ごとのバッテリー値 read
            jsonObject.accumulate("every_two_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_2H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの内部温度 read
            jsonObject.accumulate("every_two_hours_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_EVERY_2H_HISTORY_INDEX,
                            TEMPERATURE_LOG_EVERY_2H_HISTORY_LENGTH));

            // 2時間ごとの発電量 read
            jsonObject.accumulate("every_two_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_2H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_2H_HISTORY_LENGTH));

            // 8時間ごとのバッテリー値 read
            jsonObject.accumulate("every_eight_hours_battery_log",
                    toHexStringForJSON(BATTERY_LOG_EVERY_8H_HISTORY_INDEX,
                            BATTERY_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの内部温度 read
            jsonObject.accumulate("every_eight_hours_temperature_log",
                    toHexStringForJSON(TEMPERATURE_LOG_EVERY_8H_HISTORY_INDEX,
                            TEMPERATURE_LOG_EVERY_8H_HISTORY_LENGTH));

            // 8時間ごとの発電量 read
            jsonObject.accumulate(
                    "every_eight_hours_power_generation_log",
                    toHexStringForJSON(CHARGE_POWER_LOG_EVERY_8H_HISTORY_INDEX,
                            CHARGE_POWER_LOG_EVERY_8H_HISTORY_LENGTH));

            // 重負荷検知器の検知回数 read
            jsonObject.accumulate("heavy_load_monitoring_detection_count",
                    toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX,
                            HEAVY_LOAD_MONITORING_LENGTH));

            // 針位置合わせ器の補正回数 read
            jsonObject.accumulate("hand_recovery_count",
                    toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));

            // スリープの累計時間 read
            jsonObject.accumulate("sleep_count",
                    toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));

            // 自動時刻合わせのログ read
            jsonObject.accumulate("auto_time_adjustment_log",
                    toHexStringForJSON(AUTO_TIME_LOG_INDEX, AUTO_TIME_LOG_LENGTH));

            // 手動での時刻合わせ取得状況
            jsonObject.accumulate("manual_time_adjustment_log",
                    toHexStringForJSON(GET_TIME_LOG_INDEX, GET_TIME_LOG_LENGTH));

            // 時刻合わせの結果ログ
            jsonObject.accumulate("time_adjustment_result_log",
                    toHexStringForJSON(TIME_ADJUSTMENT_LOG_INDEX, TIME_ADJUSTMENT_LOG_LENGTH));

            // 針位置検出ログ
            jsonObject.accumulate("hand_position_detection_log",
                    toHexStringForJSON(AUTO_HANDSET_LOG_INDEX, AUTO_HANDSET_LOG_LENGTH));
        }
    }

    /**
     * Shared decoders for the later layouts: weekly battery peaks, charge averages and totals, the
     * two-byte sleep count, the automatic-time bit count, and the 6-byte BCD record logs.
     * Subclasses slice their buffers and hand the slices to these methods.
     */
    public abstract static class WatchGoogleAnalyticsInfoAfterVer2Base extends WatchGoogleAnalyticsInfo {

        /** 無効値  */
        protected static final byte INVALID_VALUE = (byte)0xFF;

        /**
         * 過去1週間の電池ログのうち、ピーク電池残量の履歴を取得する
         *
         * @param todayData       今日の電池残量
         * @param beforeData      今日より前6日間の電池残量
         * @param todayFlags      今日の電池残量フラグ
         * @param beforeFlags     今日より前6日間の電池残量フラグ
         */
        public int[] getBatteryPeakOnWeekLog(CasioLibUtil.DeviceType deviceType,
                byte[] todayData, byte[] beforeData, byte[] todayFlags, byte[] beforeFlags) {
            // Seven days: index 0 is the import day and 1..6 the earlier days; -1 stays for a day
            // without an accepted value.
            int[] ret = new int[7];
            Arrays.fill(ret, -1);

            // Today's peak starts from the latest battery byte, so a layout using this method must
            // override getBatteryLogLatest.
            byte[] latestBatteryLog = getBatteryLogLatest();
            ret[0] = latestBatteryLog[0];

            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() today data=" + CasioLibUtil.toHexString(todayData));
            // A value is skipped when its flag is rejected by
            // deviceType.isEnabledBatteryDataOnGoogleAnalytics or when it is 0xFF; the highest
            // remaining one wins. todayFlags, when given, must be at least as long as todayData.
            for (int i = 0; i < todayData.length; i++) {
                int value = (int)(todayData[i] & 0xFF);
                if (todayFlags != null) {
                    if (!deviceType.isEnabledBatteryDataOnGoogleAnalytics(todayFlags[i])) {
                        continue;
                    }
                }
                if (value == 0xFF) {
                    continue;
                }

                if (ret[0] < value) {
                    ret[0] = value;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() before data=" + CasioLibUtil.toHexString(beforeData));
            // Earlier days take three consecutive entries each: day d reads beforeData[(d - 1) * 3
            // .. (d - 1) * 3 + 2], so day 1 uses 0..2 and day 6 uses 15..17, which needs 18 bytes.
            for (int index = 1; index < 7; index++) {
                int i = (index - 1) * 3;
                for (int j = i; j < i+3; j++) {
                    int value = (int)(beforeData[j] & 0xFF);
                    if (beforeFlags != null) {
                        if (!deviceType.isEnabledBatteryDataOnGoogleAnalytics(beforeFlags[j])) {
                            continue;
                        }
                    }
                    if (value == 0xFF) {
                        continue;
                    }

                    if (ret[index] < value) {
                        ret[index] = value;
                    }
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getBatteryPeakOnWeekLog() ret=" + Arrays.toString(ret));

            return ret;
        }

        /**
         * 過去1週間の充電ログを取得する。リトルエンディアン2byteの値に変換して集計する。
         *
         * @param todayData            今日の充電残量
         * @param beforeData           今日より前6日間の充電残量
         * @see #getChargePowerOneWeekLog(int[], int[])
         */
        public int[] getChargePowerOneWeekLog(byte[] todayData, byte[] beforeData) {
            // Pairs bytes as little-endian 16-bit values. Example: 0x34, 0x12 gives 0x1234 = 4660.
            // An odd trailing byte is ignored.
            int[] todayInt = new int[todayData.length / 2];
            int[] beforeInt = new int[beforeData.length / 2];

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() today data=" + CasioLibUtil.toHexString(todayData));
            for (int i = 0; i < todayInt.length; i++) {
                todayInt[i] = (((int)(todayData[i * 2] & 0xFF))
                        | ((((int)todayData[i * 2 + 1]) & 0xFF) << 8));
            }
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() before data=" + CasioLibUtil.toHexString(beforeData));
            for (int i = 0; i < beforeInt.length; i++) {
                beforeInt[i] = (((int)(beforeData[i * 2] & 0xFF))
                        | ((((int)beforeData[i * 2 + 1]) & 0xFF) << 8));
            }

            // Pairs FE FF and FF FF give 0xFFFE and 0xFFFF, the values the int[] overload skips.
            return getChargePowerOneWeekLog(todayInt, beforeInt);
        }

        /**
         * リトルエンディアン2byteの充電ログを数値に変換し、日ごとの合計を求める
         *
         * @param data データ
         * @param time UTC基準のミリセック
         * @return データ配列
         * @see #getChargePowerTotalOneWeekLog(int[], long)
         */
        public int[] getChargePowerTotalOneWeekLog(byte[] data, long time) {
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() data=" + CasioLibUtil.toHexString(data));
            // Same little-endian pairing as above; 36 bytes give 18 values.
            int[] inputData = new int[data.length / 2];

            for (int i = 0; i < inputData.length; i++) {
                inputData[i] = (((int)(data[i * 2] & 0xFF))
                        | ((((int)data[i * 2 + 1]) & 0xFF) << 8));
            }

            return getChargePowerTotalOneWeekLog(inputData, time);
        }

        /**
         * 8時間ごとの充電ログから、当日と前6日間の日ごとの合計を求める。
         * 有効なログが無い日は-1とする。
         *
         * @param data データ
         * @param time UTC基準のミリセック
         * @return データ配列
         */
        public int[] getChargePowerTotalOneWeekLog(int[] data, long time) {
            // Seven daily totals from eight-hour entries, with -1 for a day that had no valid
            // entry.
            int[] ret = new int[7];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() data=" + Arrays.toString(data));

            // 当日の場合
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time);
            // hourIndex = hour / 8 is the number of leading entries that belong to time's own day.
            // Example: 17:00 gives 2, so that day's total is data[0] + data[1]; 05:00 gives 0 and
            // that day stays -1.
            int hourIndex = calendar.get(Calendar.HOUR_OF_DAY) / 8;
            for (int j = 0; j < hourIndex; j++) {
                // Negative values, such as out-of-range conversions, and 0xFFFE or 0xFFFF are
                // skipped.
                if (data[j] < 0 || data[j] == 0xFFFE || data[j] == 0xFFFF) {
                    continue;
                }
                // The first valid entry turns -1 into 0 before adding.
                if (ret[0] < 0) {
                    ret[0] = 0;
                }
                ret[0] += data[j];
            }

            // それ以前の６日間
            for (int i = 1; i < 7; i++) {
                // Earlier day i covers data[hourIndex + (i - 1) * 3 .. + 2]. Example: with 18
                // entries and hourIndex 2, day 6 would need data[17..19], so the loop stops and
                // ret[6] stays -1.
                int startIndex = hourIndex + (i - 1) * 3;
                if (data.length < startIndex + 3) {
                    break;
                }
                for (int j = startIndex; j < startIndex + 3; j++) {
                    if (data[j] < 0 || data[j] == 0xFFFE || data[j] == 0xFFFF) {
                        continue;
                    }
                    if (ret[i] < 0) {
                        ret[i] = 0;
                    }
                    ret[i] += data[j];
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerTotalOneWeekLog() ret=" + Arrays.toString(ret));

            return ret;
        }

        /**
         * 過去1週間の充電ログから、当日と前6日間それぞれの有効なログの平均値を求める。
         * 有効なログが無い日は-1とする。
         *
         * @param todayData    今日の充電残量
         * @param beforeData   今日より前6日間の充電残量
         */
        public int[] getChargePowerOneWeekLog(int[] todayData, int[] beforeData) {
            // Seven daily averages with -1 for days without valid values; integer division
            // truncates.
            int[] ret = new int[7];
            Arrays.fill(ret, -1);
            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() today data=" + Arrays.toString(todayData));

            // 当日の場合
            int count = 0;
            // All of todayData counts as the import day, whatever its length. Example: 10, 20 and
            // 0xFFFF give (10 + 20) / 2 = 15.
            for (int i = 0; i < todayData.length; i++) {
                if (todayData[i] < 0 || todayData[i] == 0xFFFE || todayData[i] == 0xFFFF) {
                    continue;
                }
                if (ret[0] < 0) {
                    ret[0] = 0;
                }
                ret[0] += todayData[i];
                count++;
            }
            if (count > 0) {
                ret[0] = ret[0] / count;
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() before data=" + Arrays.toString(beforeData));
            // それ以前の６日間
            for (int i = 1; i < 7; i++) {
                // Earlier day i averages beforeData[(i - 1) * 3 .. + 2]; beforeData needs 18
                // values, or indexing past its end throws.
                int startIndex = (i - 1) * 3;
                count = 0;
                for (int j = startIndex; j < startIndex + 3; j++) {
                    if (beforeData[j] < 0 || beforeData[j] == 0xFFFE || beforeData[j] == 0xFFFF) {
                        continue;
                    }
                    if (ret[i] < 0) {
                        ret[i] = 0;
                    }
                    ret[i] += beforeData[j];
                    count++;
                }
                if (count > 0) {
                    ret[i] = ret[i] / count;
                }
            }

            Log.d(Log.Tag.BLUETOOTH, "getChargePowerOneWeekLog() ret=" + Arrays.toString(ret));
            return ret;
        }

        public WatchGoogleAnalyticsInfoAfterVer2Base(long time, byte[] data) {
            super(time, data);
        }

        /**
         * Sleep count from two bytes: the low byte plus ten times the high byte shifted up 8.
         * Because (b1 << 8) * 10 is a multiple of 256, the OR acts as addition. Example: 0x05,
         * 0x02 gives 5 + 512 * 10 = 5125. time needs at least 2 bytes.
         */
        public int getSleepTime(byte[] time) {
            Log.d(Log.Tag.BLUETOOTH, "getSleepTime() data=" + CasioLibUtil.toHexString(time));

            int count = (int)(time[0] & 0xFF);
            // 上位バイトのみ10倍して下位バイトと合成する
            count = count | ((((((int)time[1]) & 0x00FF) << 8)) * 10);
            return count;
        }

        /**
         * Counts set bits: bits 0..5 of data[0] plus bits 0x10 and 0x20 of data[1], giving 0..8.
         * Example: 0x2B and 0x30 give 4 + 2 = 6.
         */
        public int getAutoTimeCountOtherBLE(byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "getAutoTimeCountOtherBLE() data=" + CasioLibUtil.toHexString(data));
            int ret = 0;
            int value = (int)(data[0] & 0x3F);
            for (int i = 0; i < 6; i++) {
                if (((value >> i) & 0x1) != 0) {
                    ret++;
                }
            }

            value = (int)data[1];
            if ((value & 0x10) != 0) {
                ret++;
            }
            if ((value & 0x20) != 0) {
                ret++;
            }
            return ret;
        }

        /**
         * Parses 6-byte records (BCD year, month, day, hour and minute, then a flag byte) into
         * entries kept in buffer order.
         */
        public List<GetTimeLogInfo> getGetTimeLogHistory(byte[] data) {
            List<GetTimeLogInfo> list = new ArrayList<GetTimeLogInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getGetTimeLogHistory() data=" + CasioLibUtil.toHexString(data));

            /*
             * 1件6byte：年月日時分（BCD）＋フラグ
             */
            int pos = 0;
            // Stops when fewer than 6 bytes remain or a record's first byte is 0xFF, so a 30-byte
            // log yields at most five entries.
            while ((pos + 5 < data.length)
                    && (data[pos] != INVALID_VALUE)) {
                // Any 0xFF in bytes 1..4 ends parsing at that record.
                if ((data[pos + 1] == INVALID_VALUE)
                        || (data[pos + 2] == INVALID_VALUE)
                        || (data[pos + 3] == INVALID_VALUE)
                        || (data[pos + 4] == INVALID_VALUE)) {
                    break;
                }
                GetTimeLogInfo item = new GetTimeLogInfo();

                // Years are 2000 plus the decoded BCD byte.
                int year = 2000 + BleUtil.toIntFromBCD(data[pos]);
                int month = BleUtil.toIntFromBCD(data[pos + 1]);
                int day = BleUtil.toIntFromBCD(data[pos + 2]);
                int hour = BleUtil.toIntFromBCD(data[pos + 3]);
                int minute = BleUtil.toIntFromBCD(data[pos + 4]);
                byte value = data[pos + 5];
                pos += 6;

                // 時刻の計算はUTC基準
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                // Clearing to 0 first leaves seconds and milliseconds at 0 after set.
                calendar.setTimeInMillis(0);
                calendar.set(year, month - 1, day, hour, minute, 0);
                item.mCalendar = calendar;
                item.mGpsTimePlaceCount = 0;
                // GPS count gets 1 for 0x10 and 1 for 0x20, each only when bit 0x01 is set; radio
                // count gets 1 for 0x40 with 0x01. Example: 0x31 gives GPS 2, radio 0; 0x41 gives
                // GPS 0, radio 1; 0x30 gives nothing.
                if ((value & 0x10) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mGpsTimePlaceCount = 1;
                    }
                }
                if ((value & 0x20) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mGpsTimePlaceCount++;
                    }
                }
                item.mRadioSignalCount = 0;
                if ((value & 0x40) != 0) {
                    if ((value & 0x01) != 0) {
                        item.mRadioSignalCount = 1;
                    }
                }

                list.add(item);
            }
            return list;
        }

        /**
         * Parses 6-byte hand-position records: BCD month, day and hour, two bytes not read, and a
         * kind byte. The year comes from the current corrected time.
         */
        public List<AutoHandSetInfo> getAutoHandsetLog(byte[] data) {
            List<AutoHandSetInfo> list = new ArrayList<AutoHandSetInfo>();
            Log.d(Log.Tag.BLUETOOTH, "getAutoHandsetLog() data=" + CasioLibUtil.toHexString(data));

            Calendar commonCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());

            /*
             * 1件6byte：月日時（BCD）＋種別（6byte目）
             */
            int pos = 0;
            while ((pos + 5 < data.length) && (data[pos] != INVALID_VALUE)) {
                // A 0xFF in byte 1, byte 2 or the kind byte ends parsing at that record.
                if ((data[pos + 1] == INVALID_VALUE) || (data[pos + 2] == INVALID_VALUE) || (data[pos + 5] == INVALID_VALUE)) {
                    break;
                }
                AutoHandSetInfo item = new AutoHandSetInfo();

                int month = BleUtil.toIntFromBCD(data[pos]);
                int day = BleUtil.toIntFromBCD(data[pos + 1]);
                int hour = BleUtil.toIntFromBCD(data[pos + 2]);
                byte what = data[pos + 5];
                pos += 6;

                // 時刻の計算はUTC基準
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
                calendar.setTimeInMillis(0);
                calendar.set(commonCalendar.get(Calendar.YEAR), month - 1, day, hour, 0, 0);
                // A date later than now is moved back a year. Example: read in January, a December
                // record lands in December of the previous year.
                if (calendar.after(commonCalendar)) {
                    // 未来データなら、1年前に調整
                    calendar.add(Calendar.YEAR, -1);
                }
                item.mCalendar = calendar;
                item.mAutoHandSetHands = 0;
                // Kinds 0, 1 and 2 map to bits 0x1, 0x2 and 0x4; any other kind stays 0 and is
                // skipped by the updater.
                if (what == 0) {
                    item.mAutoHandSetHands = 0x1;
                }
                else if (what == 1) {
                    item.mAutoHandSetHands = 0x2;
                }
                else if (what == 2) {
                    item.mAutoHandSetHands = 0x4;
                }
                list.add(item);
            }

            return list;
        }
    }

    /**
     * Layout of 102 bytes extending WatchGoogleAnalyticsInfo directly; status decoding is off and
     * only the battery accessors and the JSON export are provided.
     */
    public static class WatchGoogleAnalyticsInfoVer1 extends WatchGoogleAnalyticsInfo {

        private static final int SAVE_TIME_INDEX = 0;

        private static final int SAVE_TIME_LENGTH = 5;

        private static final int AUTO_RECEIVE_INDEX = 5;

        private static final int AUTO_RECEIVE_LENGTH = 2;

        private static final int KEY_TIME_CONNECTION_INDEX = 7;

        private static final int KEY_TIME_CONNECTION_LENGTH = 2;

        private static final int NORMAL_CONNECTION_INDEX = 9;

        private static final int NORMAL_CONNECTION_LENGTH = 2;

        private static final int FIND_ME_INDEX = 11;

        private static final int FIND_ME_LENGTH = 2;

        private static final int SLEEP_INDEX = 13;

        private static final int SLEEP_LENGTH = 2;

        /**
         * 10 + 5 = 15, right after the sleep bytes at 13..14.
         */
        private static final int SWAP_CITY_INDEX = 10 + 5;

        private static final int SWAP_CITY_LENGTH = 1;

        private static final int CORRECT_PULSE_OUTPUT_INDEX = 11 + 5;

        private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

        private static final int PARUKON_LEVEL_INDEX = 15 + 5;

        private static final int PARUKON_LEVEL_LENGTH = 64;

        /**
         * 64 + 20 = 84, right after the 64-byte pulse-controller history at 20..83.
         */
        private static final int CORRECT_MODE_INDEX = 64 + 20;

        private static final int CORRECT_MODE_LENGTH = 2;

        private static final int CROWN_TURN_INDEX = 66 + 20;

        private static final int CROWN_TURN_LENGTH = 1;

        /**
         * 67 + 20 = 87; the 12-byte history ends at 98.
         */
        private static final int BATTERY_LOG_HISTORY_INDEX = 67 + 20;

        private static final int BATTERY_LOG_HISTORY_LENGTH = 12;

        private static final int BATTERY_LOG_LATEST_INDEX = 79 + 20;

        private static final int BATTERY_LOG_LATEST_LENGTH = 1;

        private static final int HEAVY_LOAD_MONITORING_INDEX = 80 + 20;

        private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

        /**
         * 81 + 20 = 101, the last byte of the 102-byte buffer.
         */
        private static final int HAND_RECOVERY_INDEX = 81 + 20;

        private static final int HAND_RECOVERY_LENGTH = 1;

        /**
         * コンストラクタ
         * @param data ログデータ
         */
        public WatchGoogleAnalyticsInfoVer1(long time, byte[] data) {
            super(time, data);
        }

        @Override
        public boolean isEnableDataSize() {
            // Same length as WatchGoogleAnalyticsInfoVer10.
            return mData.length == 102;
        }

        @Override
        public byte[] getBatteryLogHistory() {
            return getData(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH);
        }

        @Override
        public byte[] getBatteryLogLatest() {
            return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
        }

        @Override
        public boolean hasWatchStatusData() {
            return false;
        }

        @Override
        public void getJSONData(JSONObject json) throws JSONException {
            // 前回接続日時
            json.accumulate("last_connection_date", toHexStringForJSON(SAVE_TIME_INDEX, SAVE_TIME_LENGTH));
            json.accumulate("auto_receive", toHexStringForJSON(AUTO_RECEIVE_INDEX, AUTO_RECEIVE_LENGTH));
            // キータイムのうち接続した回数
            json.accumulate("key_time_connection", toHexStringForJSON(KEY_TIME_CONNECTION_INDEX, KEY_TIME_CONNECTION_LENGTH));
            json.accumulate("key_connection_count", toHexStringForJSON(NORMAL_CONNECTION_INDEX, NORMAL_CONNECTION_LENGTH));
            // Find Me を使用した回数
            json.accumulate("find_me", toHexStringForJSON(FIND_ME_INDEX, FIND_ME_LENGTH));
            json.accumulate("sleep_count", toHexStringForJSON(SLEEP_INDEX, SLEEP_LENGTH));
            json.accumulate("swap_city", toHexStringForJSON(SWAP_CITY_INDEX, SWAP_CITY_LENGTH));
            json.accumulate("adjust_plus_output_count", toHexStringForJSON(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH));
            json.accumulate("pulse_controller_level_history", toHexStringForJSON(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH));
            json.accumulate("adjust_mode_count", toHexStringForJSON(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH));
            json.accumulate("crown_rotation_count", toHexStringForJSON(CROWN_TURN_INDEX, CROWN_TURN_LENGTH));
            // 8時間毎のバッテリーログ
            json.accumulate("every_eight_hours_battery_log", toHexStringForJSON(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH));
            // 直近のバッテリーログ
            json.accumulate("latest_battery_log", toHexStringForJSON(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH));
            // Heavy Load Monitoring 検出回数
            json.accumulate("heavy_load_monitoring_detection_count", toHexStringForJSON(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH));
            // 針復帰回数
            json.accumulate("hand_recovery_count", toHexStringForJSON(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH));
        }
    }
}
