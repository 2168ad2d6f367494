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

public abstract class WatchGoogleAnalyticsInfo {

    protected final byte mData[];
    private final long mImportTime;

    private WatchGoogleAnalyticsInfo(long importTime, byte data[]) {
        mImportTime = importTime;
        // Keeps a private copy so later changes to the caller's array do not reach this object.
        mData = Arrays.copyOf(data,data.length);
    }

    public long getImportTime(){
        return mImportTime;
    }

    public String toHexStringForJSON(int offset,int size){
        return CasioLibUtil.toHexStringNoSpace(getData(offset,size));
    }

    public String toHexStringForJSON(int offset,int size,int span,int count){
        return CasioLibUtil.toHexStringNoSpace(getTargetData(offset,size,span,count));
    }

    /**
     * The default throws. Subclasses that report status data must override the log getters used by
     * updateWatchStatusData.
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

    public byte[] getData() {
        // Returns a copy so callers cannot change the stored bytes.
        return Arrays.copyOf(mData,mData.length);
    }

    public byte[] getData(int offset,int length){
        // Returns null when the range runs past the end of the data.
        if(offset + length > mData.length){
            return null;
        }
        else {
            return Arrays.copyOfRange(mData, offset, offset + length);
        }
    }

    public byte[] getTargetData(int offset,int length,int span,int count){
        // Gathers count blocks of length bytes, each span bytes apart. Example: offset 4, length
        // 2, span 5, count 3 copies bytes 4-5, 9-10 and 14-15 into 6 bytes. A block past the end
        // makes arraycopy throw IndexOutOfBoundsException.
        byte target[] = new byte[length*count];
        for(int i = 0;i < count;i++) {
            System.arraycopy(mData,offset + (i*span),target,i*length,length);
        }
        return target;
    }

    public byte[] getBatteryLogHistory(){
        return null;
    }

    public byte[] getBatteryLogLatest(){
        return null;
    }

    public static class GetTimeLogInfo{
        public Calendar mCalendar;
        public int mGpsTimePlaceCount;
        public int mRadioSignalCount;
    }

    public static class AutoHandSetInfo{
        public Calendar mCalendar;
        public int mAutoHandSetHands;
    }

    public static class AutoHandSetSecondFormatInfo{
        /**
         * -1 marks a value the watch did not report. The flags default to no error.
         */
        public int mSecondHandPositionAutoDetectionMaxValue = -1;
        public boolean mSecondHandPositionAutoDetectionPolarityError = false;
        public boolean mSecondHandPositionAutoDetectionGearError = false;
        public int mMinuteHandPositionAutoDetectionMaxValue = -1;
        public boolean mMinuteHandPositionAutoDetectionGearError = false;
        public boolean mPulseControllerError = false;
    }

    public static class HeavyLoadOperationInfo{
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

    public void getJSONData(JSONObject jsonData) throws JSONException {
        throw new UnsupportedOperationException();
    }

    public abstract boolean isEnableDataSize();
    public abstract boolean hasWatchStatusData();

    /**
     * isEnableData decides whether an entry is booked at all. updateData gets isToday true only
     * for the newest entry.
     */
    public interface SetOneWeekStatusCallback{
        boolean isEnableData(int value);
        void updateData(WatchInfo.StatusInfo statusInfo,int value, boolean isToday);
    }

    // Each log entry belongs to one day, going back one day per entry from importTime.
    private static void setOneWeekStatusInfo(long importTime,List<WatchInfo.StatusInfo> statusInfoList,int dailyLog[],SetOneWeekStatusCallback callback){
        // Index 0 is the import day in UTC, and each later index is one day earlier. Example: with
        // import day D, dailyLog[2] is booked to D-2.
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(importTime);
        boolean first = true;
        for(int data : dailyLog){
            if(callback.isEnableData(data)){
                WatchInfo.StatusInfo targetStatusInfo = null;
                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());
                // A date is looked up in the list first and added only if missing, so one import
                // never creates two entries for the same date.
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
                callback.updateData(targetStatusInfo,data,first);
            }
            // This is cleared even when entry 0 is skipped, so isToday is true only for index 0.
            // Skipped entries still move the date back one day.
            first = false;
            calendar.add(Calendar.DATE,-1);
        }
    }

    /**
     * The default empty array makes the matching step do nothing.
     */
    public AutoHandSetSecondFormatInfo[] getAutoHandSetSecondFormatLog(long importTime){
        return new AutoHandSetSecondFormatInfo[0];
    }

    public HeavyLoadOperationInfo[] getHeavyLoadOperationLog(long importTime){
        return new HeavyLoadOperationInfo [0];
    }

    public interface SetOneWeekStatusCollectionCallback<T>{
        boolean isEnableData(T data);
        void updateData(WatchInfo.StatusInfo statusInfo, T data, boolean isToday);
    }

    /**
     * Same day mapping as the int version, for log entries that hold several values.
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
            today = false;
            calendar.add(Calendar.DATE,-1);
        }
    }

    private void updateWatchStatusBatteryData(WatchInfo watchInfo,long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        if (watchInfo.isEnableUpdateDigitalAttentionData()){
            int dailyBatteryPeakLog[] = getBatteryPeakOnWeekLog(watchInfo.getDeviceType());
            setOneWeekStatusInfo(importTime,statusInfoList,dailyBatteryPeakLog,new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // Keeps the highest peak seen for the day across imports.
                    if(statusInfo.getBatteryPeak() < value){
                        statusInfo.setBatteryPeak(value);
                    }
                }
            });
        }
    }

    private void updateWatchStatusChargePowerData(WatchInfo watchInfo,long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            int dailyChargePowerLog[] = getChargePowerOneWeekLog();
            setOneWeekStatusInfo(importTime, statusInfoList, dailyChargePowerLog, new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    // Today's value always overwrites. Older days only fill a slot that is still
                    // unset (negative), so a value already stored for a past day is kept.
                    if(isToday || statusInfo.getChargePowerDa() < 0){
                        statusInfo.setChargePowerDa(value);
                    }
                }
            });
        }

        // The total log is applied whether or not digital attention updates are enabled, and it
        // always overwrites.
        int dailyChargePowerTotalLog[] = getChargePowerTotalOneWeekLog(importTime);
            setOneWeekStatusInfo(importTime, statusInfoList, dailyChargePowerTotalLog, new SetOneWeekStatusCallback(){
                @Override
                public boolean isEnableData(int value){
                    return value >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, int value, boolean isToday){
                    statusInfo.setChargePower(value);
                }
        });
    }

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
                    if(stopSleepLogCalculate){
                        statusInfo.setSleepTime(0);
                    }
                    else {
                        // Negative means unset, so the first value replaces the marker instead of
                        // being added to it. Example: stored -1 and new 5 gives 5, not 4.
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

    private void updateWatchStatusAutoTimeLogData(long importTime,List<WatchInfo.StatusInfo> statusInfoList){
        int autoTimeCountOtherBLE = getAutoTimeCountOtherBLE();
        // A count of zero or less records nothing and creates no entry.
        if(autoTimeCountOtherBLE <= 0){
            return;
        }
        long time = TimeCorrectInfo.getInstance().currentTimeMillis();
        // When the import hour is 22 or later in UTC, the count is booked to the day after the
        // current time.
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
        // This sets the count rather than adding to it. The get time step below then adds to the
        // same field.
        targetStatusInfo.setSetTimeOtherBLECount(autoTimeCountOtherBLE);
    }

    private void updateWatchStatusGetTimeLogData(GattClientService gattClientService,int deviceIndex,boolean isConnectionUpdateTimeOverPreviousTime,WatchInfo watchInfo,List<WatchInfo.StatusInfo> statusInfoList){
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        BluetoothDevice device = watchInfo.getDevice();
        List<GetTimeLogInfo> getTimeLogHistory = getGetTimeLogHistory();
        long previousGetTimeTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_TIME_CONNECTION_LATEST_TIME);
        // Stops at the first entry at or before the last stored time, so the history must be
        // ordered newest first. Index 0 is saved as the new latest time.
        for(GetTimeLogInfo getTimeLogInfo : getTimeLogHistory){
            if(getTimeLogInfo.mCalendar.getTimeInMillis() <= previousGetTimeTime){
                break;
            }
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
            if(targetStatusInfo == null){
                // Dates outside the loaded window are read from the database, so their stored
                // counts are added to instead of replaced.
                targetStatusInfo = dbHelper.getWatchStatus(device, date);
                if(targetStatusInfo == null){
                    targetStatusInfo = new WatchInfo.StatusInfo(date);
                }
                statusInfoList.add(targetStatusInfo);
            }
            if(getTimeLogInfo.mGpsTimePlaceCount > 0){
                if(watchInfo.isEnableUpdateDigitalAttentionData()){
                    if(targetStatusInfo.getGpsTimePlaceGetCount() < 0) {
                        targetStatusInfo.setGpsTimePlaceGetCount(getTimeLogInfo.mGpsTimePlaceCount);
                    }
                    else{
                        targetStatusInfo.setGpsTimePlaceGetCount(targetStatusInfo.getGpsTimePlaceGetCount() + getTimeLogInfo.mGpsTimePlaceCount);
                    }
                }
                // GPS counts go into both the GPS count (when enabled) and the other-BLE count.
                // Radio counts only go into the other-BLE count.
                targetStatusInfo.addSetTimeOtherBLECount(getTimeLogInfo.mGpsTimePlaceCount);
            }
            if(getTimeLogInfo.mRadioSignalCount > 0){
                targetStatusInfo.addSetTimeOtherBLECount(getTimeLogInfo.mRadioSignalCount);
            }
        }

        // An empty history leaves the stored latest time unchanged.
        if(getTimeLogHistory.size() > 0){
            watchInfo.setTime(WatchInfo.TimeDataType.GET_TIME_CONNECTION_LATEST_TIME,getTimeLogHistory.get(0).mCalendar.getTimeInMillis());
        }

        // -1 means no notification. When sent, it carries every entry's calendar, including
        // entries skipped above.
        if(deviceIndex != -1){
            List<Calendar> calendarList = new ArrayList<>();
            for(GetTimeLogInfo getTimeLogInfo : getTimeLogHistory){
                calendarList.add(getTimeLogInfo.mCalendar);
            }
            gattClientService.notifyOnUpdateTimeConnectionLogHistory(device,calendarList,deviceIndex,isConnectionUpdateTimeOverPreviousTime);
        }
    }

    private void updateWatchStatusAutoHandSetData(WatchInfo watchInfo,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            BluetoothDevice device = watchInfo.getDevice();
            List<AutoHandSetInfo> autoHandsetLog = getAutoHandsetLog();
            int date;
            for(AutoHandSetInfo autoHandSetInfo : autoHandsetLog){
                // Entries with no hand bits set are skipped.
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
                    targetStatusInfo = dbHelper.getWatchStatus(device, date);
                    if(targetStatusInfo == null){
                        targetStatusInfo = new WatchInfo.StatusInfo(date);
                    }
                    statusInfoList.add(targetStatusInfo);
                }
                int autoHandSetHands = targetStatusInfo.getAutoHandSetHands();
                // Hand bits are merged with OR across entries and imports. They are never cleared
                // here.
                targetStatusInfo.setAutoHandSetHands(autoHandSetHands | autoHandSetInfo.mAutoHandSetHands);
            }
        }
    }

    private void updateWatchStatusHeavyLoadOperationData(WatchInfo watchInfo,long importTime,long previousImportTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            HeavyLoadOperationInfo heavyLoadOperationLog[] = getHeavyLoadOperationLog(previousImportTime);
            setOneWeekStatusInfo(importTime, statusInfoList, heavyLoadOperationLog, new SetOneWeekStatusCollectionCallback<HeavyLoadOperationInfo>(){
                @Override
                public boolean isEnableData(HeavyLoadOperationInfo data){
                    // A count of -1 means absent. The entry is used if any one count is present.
                    return data.mLightCount >= 0 || data.mBuzzerCount >= 0 || data.mTideCalcCount >= 0;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, HeavyLoadOperationInfo data, boolean isToday){
                    // Each count is added to the day's total, with a negative stored value treated
                    // as unset.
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

    private void updateWatchStatusAutoHandSetDataForSecondFormat(WatchInfo watchInfo,long importTime,long previousImportTime,List<WatchInfo.StatusInfo> statusInfoList){
        if(watchInfo.isEnableUpdateDigitalAttentionData()){
            AutoHandSetSecondFormatInfo autoHandSetSecondFormatLog[] = getAutoHandSetSecondFormatLog(previousImportTime);
            setOneWeekStatusInfo(importTime, statusInfoList, autoHandSetSecondFormatLog, new SetOneWeekStatusCollectionCallback<AutoHandSetSecondFormatInfo>(){
                @Override
                public boolean isEnableData(AutoHandSetSecondFormatInfo data){
                    return data.mSecondHandPositionAutoDetectionMaxValue >= 0 ||
                            data.mSecondHandPositionAutoDetectionPolarityError ||
                            data.mSecondHandPositionAutoDetectionGearError ||
                            data.mMinuteHandPositionAutoDetectionMaxValue >= 0 ||
                            data.mMinuteHandPositionAutoDetectionGearError ||
                            data.mPulseControllerError;
                }
                @Override
                public void updateData(WatchInfo.StatusInfo statusInfo, AutoHandSetSecondFormatInfo data, boolean isToday){
                    // Max values keep the highest seen. Error flags are only ever set to true,
                    // never cleared.
                    if(data.mSecondHandPositionAutoDetectionMaxValue >= 0) {
                        if(statusInfo.getSecondHandPositionAutoDetectionMaxValue() < data.mSecondHandPositionAutoDetectionMaxValue) {
                            statusInfo.setSecondHandPositionAutoDetectionMaxValue(data.mSecondHandPositionAutoDetectionMaxValue);
                        }
                    }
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
                }
            });
        }
    }

    /**
     * Entry point for one import. This object is always stored on watchInfo and watchInfo is
     * always pushed to the service, even without status data. All steps edit one shared list that
     * is written back once at the end.
     */
    public void updateWatchStatusData(GattClientService gattClientService,WatchInfo watchInfo,int deviceIndex,boolean isConnectionUpdateTimeOverPreviousTime){
        watchInfo.setTransGoogleAnalyticsData(this);
        if(hasWatchStatusData()){
            BluetoothDevice device = watchInfo.getDevice();

            long importTime = getImportTime();
            long previouseImportTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST);
            // If more than 30 days passed since the previous import, sleep entries are set to 0
            // instead of being added up. Example: previous import 31 days ago gives true.
            boolean stopSleepLogCalculate = importTime - previouseImportTime > TimeUnit.DAYS.toMillis(30);
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(importTime);
            // Going back 6 days gives a 7-day window: the import day plus the six days before it,
            // one for each entry of the weekly logs.
            calendar.add(Calendar.DATE,-6);
            List<WatchInfo.StatusInfo> statusInfoList = dbHelper.getWatchStatusList(device,WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis()), Integer.MAX_VALUE);

            updateWatchStatusBatteryData(watchInfo,importTime,statusInfoList);
            updateWatchStatusChargePowerData(watchInfo,importTime,statusInfoList);
            updateWatchStatusSleepTimeData(watchInfo,importTime,previouseImportTime,stopSleepLogCalculate,statusInfoList);
            updateWatchStatusAutoTimeLogData(importTime,statusInfoList);
            updateWatchStatusGetTimeLogData(gattClientService,deviceIndex,isConnectionUpdateTimeOverPreviousTime,watchInfo,statusInfoList);
            updateWatchStatusAutoHandSetData(watchInfo,statusInfoList);
            updateWatchStatusHeavyLoadOperationData(watchInfo,importTime,previouseImportTime,statusInfoList);
            updateWatchStatusAutoHandSetDataForSecondFormat(watchInfo,importTime,previouseImportTime,statusInfoList);
            // This must stay after the sleep, heavy load and second format steps, because they
            // read the previous import time from the same slot.
            watchInfo.setTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST,importTime);

            dbHelper.insertOrUpdateWatchStatusList(device,statusInfoList);
        }
        gattClientService.updateWatchInfo(watchInfo);
    }
}
