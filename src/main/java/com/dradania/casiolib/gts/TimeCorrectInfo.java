/*
 * Holds the app-wide clock-correction state in one shared instance: NTP time with the
 * elapsedRealtime it was taken at, GPS time with its offset, which of those last set the OS time
 * offset, the city/time-zone info (from the OS zone or from TzLib), and capped diagnostic logs.
 * currentTime picks the source. It falls back to the device clock when the offset is marked failed
 * and older than TimeCorrectInfoUpdater.OffsetTimer_LIMIT, or when no source matches. Otherwise it
 * extrapolates NTP or GPS time by the elapsedRealtime passed since its anchor.
 * setNtpTimeAndReference or setGpsTimeAndOffset must run before the matching setOSTimeOffsetBy*
 * call, because those calls copy the stored time into mOSTime, and that copy is how currentTime
 * recognises the active source. Methods that touch the fields hold the instance lock, so reads and
 * updates from different threads are serialised.
 */
package com.dradania.casiolib.gts;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeCorrectInfo {

    /**
     * Pairs a CityInfo with a tag for where it came from. getGtsCityInfo uses DEVICE when it
     * builds the info from the device time zone as a fallback. It uses APP_OS or APP_TZ_LIB when
     * it returns the stored mCityInfo.
     */
    public static class GtsCityInfo {
        private final CityInfo mCityInfo;
        private final CityInfoProvider mCityInfoProvider;

        public GtsCityInfo(CityInfoProvider provider, CityInfo cityInfo) {
            mCityInfoProvider = provider;
            mCityInfo = cityInfo;
        }

        public CityInfo getCityInfo() {
            return mCityInfo;
        }

        public CityInfoProvider getCityInfoProvider() {
            return mCityInfoProvider;
        }

        /**
         * Integer codes 0 to 2 for the city-info source. getCityInfoProvider scans values()
         * linearly and returns null for any other code, so callers decoding a stored int must
         * handle null.
         */
        public enum CityInfoProvider {
            DEVICE(0),
            APP_OS(1),
            APP_TZ_LIB(2);

            private final int mValue;

            CityInfoProvider(int value) {
                mValue = value;
            }

            public static CityInfoProvider getCityInfoProvider(int value) {
                CityInfoProvider[] timeProviders = values();
                for (CityInfoProvider timeProvider : timeProviders) {
                    if (timeProvider.mValue == value) {
                        return timeProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * One reading from currentTime. mTime is the estimated epoch milliseconds at the moment of the
     * call. mOffset is the offset stored for that source (mNtpOffset or mGpsOffset), or 0 when the
     * device clock was used.
     */
    public static class GtsTime {
        private final long mTime;
        private final long mOffset;
        private final TimeProvider mTimeProvider;

        public GtsTime(TimeProvider provider, long time, long offset) {
            mTimeProvider = provider;
            mTime = time;
            mOffset = offset;
        }

        public long getOffset() {
            return mOffset;
        }

        public long getTime() {
            return mTime;
        }

        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }

        /**
         * Codes 0 to 2 for the time source. getTimeProvider returns null for an unknown code, the
         * same as the other provider enums.
         */
        public enum TimeProvider {
            NTP(0),
            GPS(1),
            DEVICE(2);

            private final int mValue;

            TimeProvider(int value) {
                mValue = value;
            }

            public static TimeProvider getTimeProvider(int value) {
                TimeProvider[] timeProviders = values();
                for (TimeProvider timeProvider : timeProviders) {
                    if (timeProvider.mValue == value) {
                        return timeProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * A time zone plus its source tag. getGtsTimeZone tags it DEVICE both when falling back to the
     * device zone and when the stored city info came from the OS zone. It tags TZLIB only when the
     * info came from TzLib.
     */
    public static class GtsTimeZone {
        private final TimeZone mTimeZone;
        private final TimeZoneProvider mTimeZoneProvider;

        public GtsTimeZone(TimeZoneProvider provider, TimeZone timeZone) {
            mTimeZoneProvider = provider;
            mTimeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return mTimeZone;
        }

        public TimeZoneProvider getTimeZoneProvider() {
            return mTimeZoneProvider;
        }

        /**
         * Codes 0 and 1 only. Any other value makes getTimeZoneProvider return null.
         */
        public enum TimeZoneProvider {
            DEVICE(0),
            TZLIB(1);

            private final int mValue;

            TimeZoneProvider(int value) {
                mValue = value;
            }

            public static TimeZoneProvider getTimeZoneProvider(int value) {
                TimeZoneProvider[] timeZoneProviders = values();
                for (TimeZoneProvider timeZoneProvider : timeZoneProviders) {
                    if (timeZoneProvider.mValue == value) {
                        return timeZoneProvider;
                    }
                }
                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * Created eagerly with the class, and the constructor is private, so getInstance always
     * returns this one object and every caller shares its state.
     */
    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    /**
     * All three logs are FIFO buffers. The flow log and the general log keep the newest 100
     * entries, and the upload log keeps 50. reset empties all three.
     */
    private final List<String> mLogList = new ArrayList<>();
    private final List<String> mFlowLogList = new ArrayList<>();
    private final List<String> mUploadLogList = new ArrayList<>();
    /**
     * elapsedRealtime recorded by setLaunchRealtimeNow. It stays 0 until that call, so
     * isLaunchRealtimePast then measures from boot.
     */
    private long mLaunchRealtime;
    /**
     * Epoch milliseconds from NTP, valid at the elapsedRealtime stored in mNtpReference.
     * currentTime returns mNtpTime + (realtime - mNtpReference). For example, 1,000,000 taken at
     * reference 5,000 and read at realtime 8,000 gives 1,003,000.
     */
    private long mNtpTime;
    private long mNtpReference;
    /**
     * Written only by setOSTimeOffsetByNTP. getDumpText adds it to the raw device clock to show
     * the NTP-corrected time.
     */
    private long mNtpOffset;
    private long mNtpOffsetRealtime;
    /**
     * GPS epoch time. 0 means none (see hasGpsTime). mGpsOffsetRealtime doubles as its
     * extrapolation anchor in currentTime.
     */
    private long mGpsTime;
    private long mGpsOffset;
    private long mGpsOffsetRealtime;
    private Location mLastLocation;
    /**
     * Copy of mNtpTime or mGpsTime taken when an offset was last applied. currentTime compares it
     * with both to find the active source. If mNtpTime is later replaced, the values no longer
     * match, and NTP is not used again until setOSTimeOffsetByNTP runs.
     */
    private long mOSTime;
    private long mOSTimeOffset;
    private long mOSTimeOffsetRealtime;
    /**
     * One step of history: the previous mOSTimeOffsetRealtime, shifted in by each
     * setOSTimeOffsetBy* call.
     */
    private long mOSTimeOffsetRealtimePrevious;
    /**
     * The field starts false, but reset sets it to true. While true, currentTime returns device
     * time once the last offset is older than the limit.
     */
    private boolean mOSTimeOffsetFailed;
    private CityInfo mCityInfo;
    private long mCityInfoRealtime;
    private boolean mCityInfoByOsTimezone = true;
    private String mSimOperator;
    /**
     * When true, or when mCityInfo is null, getGtsCityInfo and getGtsTimeZone ignore mCityInfo and
     * use the device time zone. It starts false, reset sets it to true, and only
     * setTzDSTUpdateFailed clears it.
     */
    private boolean mTzDSTUpdateFailed;
    private boolean mTimeZoneManually;

    /**
     * Read from the device default once, when the single instance is created, and read again on
     * reset. setOSTimeZone can later set it to null, which getDumpText prints as "null".
     */
    private TimeZone mOSTimeZone = TimeZone.getDefault();
    private long mOSTimeZoneRealtime;
    /**
     * Devices flagged by setTimeZoneChangedWhileConnected. A HashSet collapses repeated adds of an
     * equal device into one entry.
     */
    private final Set<BluetoothDevice> mTimeZoneChangedWhileConnectedDevices = new HashSet<>();

    private TimeCorrectInfo() {
    }

    /**
     * Formats a signed duration for the dump. Under one second it prints only the sign and the
     * milliseconds, so -250 gives "-250" and 0 gives "+0". Otherwise it prints h:mm:ss.mmm, with
     * the hours not padded: 3,723,004 gives "+1:02:03.004". A day or more adds a day count:
     * 90,061,001 gives "+1 days and 01:01:01.001".
     */
    private String convertMillisString(long millis) {
        long positiveMillis = Math.abs(millis);
        StringBuilder resultSb = new StringBuilder(32);
        if (millis < 0) {
            resultSb.append("-");
        } else {
            resultSb.append("+");
        }

        if (positiveMillis < TimeUnit.SECONDS.toMillis(1)) {
            resultSb.append(String.valueOf(positiveMillis));
        } else {
            // Each unit is the total count taken modulo the next larger unit, so only days keep
            // the full magnitude.
            long days = TimeUnit.MILLISECONDS.toDays(positiveMillis);
            long hours = TimeUnit.MILLISECONDS.toHours(positiveMillis) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(positiveMillis) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(positiveMillis) % 60;
            long millisSaved = positiveMillis % 1000;

            if (days > 0) {
                resultSb.append(
                        String.format("%d days and %02d:%02d:%02d.%03d",
                                days, hours, minutes, seconds, millisSaved));
            } else {
                resultSb.append(
                        String.format("%d:%02d:%02d.%03d",
                                hours, minutes, seconds, millisSaved));
            }
        }

        return resultSb.toString();
    }

    @UseCommonTime
    public static Date getCommonDate(long time) {
        return new Date(time);
    }

    @UseCommonTime
    public static Calendar getCommonCalendar() {
        // Uses the JVM default zone and the raw system clock, not the corrected time.
        return Calendar.getInstance();
    }

    @UseCommonTime
    public static Calendar getCommonCalendarUTC() {
        return Calendar.getInstance(getCommonTimeZoneUTC());
    }

    @UseCommonTime
    public static Calendar getCommonCalendar(TimeZone timeZone) {
        return Calendar.getInstance(timeZone);
    }

    @UseCommonTime
    public static Calendar getCommonCalendarUTC(long time) {
        Calendar calendar = getCommonCalendarUTC();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @UseCommonTime
    public static TimeZone getCommonTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }

    @UseCommonTime
    public static TimeZone getCommonTimeZoneGMT(String gmtOffset) {
        // Builds a custom GMT ID, so an argument of "+09:00" asks for "GMT+09:00". A malformed
        // offset ends up as plain GMT.
        return TimeZone.getTimeZone("GMT" + gmtOffset);
    }

    @UseCommonTime
    public static TimeZone getCommonTimeZoneUTC() {
        return TimeZone.getTimeZone("UTC");
    }

    @UseCommonTime
    public static Calendar getCommonCalendar(TimeZone timeZone, long time) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @UseDeviceTime
    public static long getDeviceCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @UseDeviceTime
    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    @UseDeviceTime
    public static Calendar getDeviceCalendar() {
        return Calendar.getInstance();
    }

    @UseDeviceTime
    public static Calendar getDeviceCalendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static TimeCorrectInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Compares only the zone offset, DST rule and DST difference. Two cities with different
     * numbers or zone IDs but the same three values count as equal. Both arguments must be
     * non-null, since each one is dereferenced.
     */
    public static boolean isCityInfoEquals(CityInfo cityInfo, CityInfo cityInfo2) {
        return (cityInfo.getTimeZone(null) == cityInfo2.getTimeZone(null)) &&
                (cityInfo.getDstRule(null) == cityInfo2.getDstRule(null)) &&
                (cityInfo.getDstDiff(null) == cityInfo2.getDstDiff(null));
    }

    private boolean isFromMockProvider(Location location) {
        return location.isFromMockProvider();
    }

    /**
     * On API level 31 or higher it uses Location.isMock. Older levels use isFromMockProvider.
     */
    private boolean isMockLocation(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isMockLocationSince31(location);
        } else {
            return isFromMockProvider(location);
        }
    }

    private boolean isMockLocationSince31(Location location) {
        return location.isMock();
    }

    /**
     * Builds one flow-log line and stores it: a source tag ([N], [G] or [D]), the corrected time
     * formatted as MM/dd HH:mm:ssZ in the GTS time zone, a zone tag ([L] or [D]), then the
     * message. The line is also written to logcat. currentTime and getGtsTimeZone are synchronized
     * too, and the lock is reentrant, so calling them while holding it is fine.
     */
    public synchronized void addFlowLog(String log) {
        GtsTime gtsTime = currentTime();
        GtsTimeZone gtsTimeZone = getGtsTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ssZ", Locale.ENGLISH);
        sdf.setTimeZone(gtsTimeZone.getTimeZone());

        StringBuilder sb = new StringBuilder(256);
        switch (gtsTime.getTimeProvider()) {
            case NTP:
                sb.append("[N]");
                break;

            case GPS:
                sb.append("[G]");
                break;

            case DEVICE:
                sb.append("[D]");
                break;
        }
        sb.append(sdf.format(gtsTime.getTime()));

        switch (gtsTimeZone.getTimeZoneProvider()) {
            case TZLIB:
                sb.append("[L]");
                break;

            case DEVICE:
                sb.append("[D]");
                break;
        }

        sb.append(" ").append(log);

        String resultLog = sb.toString();

        // Log for debug
        mFlowLogList.add(resultLog);
        // After an add the list holds at most 101 entries. Removing the head brings it back to the
        // newest 100, dropping the oldest first.
        if (mFlowLogList.size() > 100) {
            mFlowLogList.remove(0);
        }

        Log.d(Log.Tag.GTS, resultLog);
    }

    /**
     * Same 100-entry cap as the flow log, but with no prefix and no logcat output.
     */
    public synchronized void addLog(String log) {
        mLogList.add(log);
        if (mLogList.size() > 100) {
            mLogList.remove(0);
        }
    }

    /**
     * Capped at 50 entries, oldest dropped first.
     */
    public synchronized void addUploadLogList(String log) {
        mUploadLogList.add(log);
        if (mUploadLogList.size() > 50) {
            mUploadLogList.remove(0);
        }
    }

    /**
     * After this, hasGpsTime is false and currentTime can no longer pick GPS, even if mOSTime
     * still holds the old GPS value, because that branch requires a nonzero mGpsTime.
     */
    public synchronized void clearGpsTimeAndOffset() {
        setGpsTimeAndOffset(0, 0, 0);
    }

    public synchronized GtsTime currentTime() {
        // Samples elapsedRealtime once and passes it in, so the source choice and the
        // extrapolation use the same instant.
        return currentTime(SystemClock.elapsedRealtime());
    }

    @UseGtsTime
    public synchronized long currentTimeMillis() {
        return currentTimeMillis(SystemClock.elapsedRealtime());
    }

    @UseGtsTime
    public synchronized Calendar currentCalendar() {
        // The Calendar is in the device default zone, but its instant is the corrected GTS time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    @UseGtsTime
    public synchronized Calendar currentCalendarUTC() {
        Calendar calendar = getCommonCalendarUTC();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    @UseGtsTime
    public synchronized Date currentDate() {
        return new Date(currentTimeMillis());
    }

    public synchronized CityInfo getCityInfo() {
        return mCityInfo;
    }

    public synchronized long getCityInfoRealtime() {
        return mCityInfoRealtime;
    }

    /**
     * Uses the stored city info's zone ID whenever one exists, without checking mTzDSTUpdateFailed
     * as getGtsTimeZone does. It falls back to the device zone only when there is no city info or
     * no ID.
     */
    @UseGtsTime
    public synchronized TimeZone getDefaultTimeZone() {
        CityInfo cityInfo = getCityInfo();
        if (cityInfo != null) {
            String timezoneId = cityInfo.getTimeZoneId();
            if (timezoneId != null) {
                return getCommonTimeZone(timezoneId);
            }
        }
        return getDeviceTimeZone();
    }

    /**
     * Builds the diagnostic report. The device clock, elapsedRealtime and elapsedRealtimeNanos are
     * sampled once at the top, so every relative value shares one reference. Realtime fields are
     * printed as the difference from now, so negative means in the past: a reference of 5,000 read
     * at realtime 65,000 prints "-0:01:00.000".
     */
    public synchronized String getDumpText() {
        DateFormat deviceTimeZoneFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        deviceTimeZoneFmt.setTimeZone(TimeCorrectInfo.getDeviceTimeZone());

        DateFormat utcTimeZoneFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        utcTimeZoneFmt.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());

        long deviceCurrentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        long realtime = SystemClock.elapsedRealtime();
        long realtimeNanos = SystemClock.elapsedRealtimeNanos();

        GtsTime gtsTime = currentTime(realtime);
        GtsCityInfo gtsCityInfo = getGtsCityInfo();

        CityInfo gtsCityInfoCityInfo = gtsCityInfo.getCityInfo();

        DateFormat timeZoneFormatForCommonTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        // The "App" time uses the zone from getGtsCityInfo, so it follows the same device fallback
        // rules as the GTS time zone.
        timeZoneFormatForCommonTime.setTimeZone(TimeCorrectInfo.getCommonTimeZone(gtsCityInfoCityInfo.getTimeZoneId()));

        StringBuilder logSb = new StringBuilder(256);

        logSb.append("Time of Global Time Sync:\n");
        logSb.append("Time Provider=").append(gtsTime.getTimeProvider()).append("\n");
        logSb.append("TzDST Provider=").append(gtsCityInfo.getCityInfoProvider()).append("\n");
        logSb.append("UTC=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        logSb.append("Dev=").append(deviceTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        logSb.append("App=").append(timeZoneFormatForCommonTime.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        logSb.append("\n");

        logSb.append("Time of Device:\n");
        logSb.append("UTC=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(deviceCurrentTimeMillis))).append("\n");
        logSb.append("Dev=").append(deviceTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(deviceCurrentTimeMillis))).append("\n");
        logSb.append("\n");

        // TimeCorrectInfo class field
        long launchRealtime = getLaunchRealtime();
        long ntpTime = getNtpTime();
        long ntpReference = getNtpReference();
        long ntpOffset = getNtpOffset();
        long ntpOffsetRealtime = getNtpOffsetRealtime();
        long gpsTime = getGpsTime();
        long gpsOffset = getGpsOffset();
        long gpsOffsetRealtime = getGpsOffsetRealtime();
        Location lastLocation = getLastLocation();
        long osTime = getOSTime();
        long osTimeOffset = getOSTimeOffset();
        long osTimeOffsetRealtime = getOSTimeOffsetRealtime();
        long osTimeOffsetRealtimePrevious = getOSTimeOffsetRealtimePrevious();
        boolean osTimeOffsetFailed = isOSTimeOffsetFailed();
        CityInfo cityInfo = getCityInfo();
        long cityInfoRealtime = getCityInfoRealtime();
        boolean cityInfoByOsTimezone = isCityInfoByOsTimezone();
        String simOperator = getSimOperator();
        List<String> flowLogList = getFlowLogList();
        getUploadLogList();

        logSb.append("TimeCorrectInfo:\n");
        logSb.append("LaunchRealtime=").append(convertMillisString(launchRealtime - realtime)).append(" (").append(launchRealtime).append(")\n");
        logSb.append("\n");
        logSb.append("NtpTime=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(ntpTime))).append(" (").append(ntpTime).append(")\n");
        logSb.append("NtpReference=").append(convertMillisString(ntpReference - realtime)).append(" (").append(ntpReference).append(")\n");
        logSb.append("NtpOffset=").append(convertMillisString(ntpOffset)).append(" (").append(ntpOffset).append(")\n");
        logSb.append("NtpOffsetRealtime=").append(convertMillisString(ntpOffsetRealtime - realtime)).append(" (").append(ntpOffsetRealtime).append(")\n");
        logSb.append("\n");
        logSb.append("Corrected Time by NtpOffset=\n");
        // Raw device clock plus the stored NTP offset, shown whichever source currentTime picked.
        long osNowMolteNtpOffset = deviceCurrentTimeMillis + ntpOffset;
        logSb.append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(osNowMolteNtpOffset))).append(" (").append(osNowMolteNtpOffset).append(")\n");
        logSb.append("---\n");
        logSb.append("GpsTime=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(gpsTime))).append(" (").append(gpsTime).append(")\n");
        logSb.append("GpsOffset=").append(convertMillisString(gpsOffset)).append(" (").append(gpsOffset).append(")\n");
        logSb.append("GpsOffsetRealtime=").append(convertMillisString(gpsOffsetRealtime - realtime)).append(" (").append(gpsOffsetRealtime).append(")\n");
        logSb.append("\n");
        logSb.append("Corrected Time by GpsOffset=\n");
        long osNowMolteGpsOffset = deviceCurrentTimeMillis + gpsOffset;
        logSb.append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(osNowMolteGpsOffset))).append(" (").append(osNowMolteGpsOffset).append(")\n");
        logSb.append("---\n");
        // A location is only present after setLastLocation, and reset clears it.
        if (lastLocation == null) {
            logSb.append("LastLocation=");
            logSb.append("(NA)\n");
        } else {
            logSb.append("LastLocation=\n");
            logSb.append("    Provider=").append(lastLocation.getProvider());
            if (isMockLocation(lastLocation)) {
                logSb.append("(Mock)");
            }
            logSb.append("\n");
            logSb.append("    Latitude=").append(lastLocation.getLatitude()).append("\n");
            logSb.append("    Longitude=").append(lastLocation.getLongitude()).append("\n");

            logSb.append("    Accuracy=");
            if (lastLocation.hasAccuracy()) {
                logSb.append(lastLocation.getAccuracy()).append("\n");
            } else {
                logSb.append("(NA)").append("\n");
            }

            logSb.append("    Time=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(lastLocation.getTime()))).append("\n");
            // The location's elapsedRealtimeNanos minus the current nanos, converted to
            // milliseconds, gives the fix's age as a negative duration.
            long elapsedRealtimeNanos = lastLocation.getElapsedRealtimeNanos();
            logSb.append("    ERT=").append(convertMillisString(TimeUnit.NANOSECONDS.toMillis(elapsedRealtimeNanos - realtimeNanos)))
                    .append(" (").append(elapsedRealtimeNanos).append("ns)\n");
        }
        logSb.append("---\n");
        logSb.append("OSTime=").append(utcTimeZoneFmt.format(TimeCorrectInfo.getCommonDate(osTime))).append(" (").append(osTime).append(")\n");
        logSb.append("OSTimeOffset=").append(convertMillisString(osTimeOffset)).append(" (").append(osTimeOffset).append(")\n");
        logSb.append("OSTimeOffsetRealtime=").append(convertMillisString(osTimeOffsetRealtime - realtime)).append(" (").append(osTimeOffsetRealtime).append(")\n");
        logSb.append("OSTimeOffsetRealtimePrevious=").append(convertMillisString(osTimeOffsetRealtimePrevious - realtime)).append(" (").append(osTimeOffsetRealtimePrevious).append(")\n");
        logSb.append("OSTimeOffsetFailed=").append(osTimeOffsetFailed).append("\n");
        logSb.append("---\n");
        logSb.append("TimeZoneManually=").append(mTimeZoneManually).append("\n");
        if (mOSTimeZone == null) {
            logSb.append("OSTimeZone=null").append("\n");
        } else {
            logSb.append("OSTimeZone=").append(mOSTimeZone.getID()).append("\n");
        }
        logSb.append("TzDSTUpdateFailed=").append(mTzDSTUpdateFailed).append("\n");
        logSb.append("---\n");
        if (cityInfo == null) {
            logSb.append("CityInfo=null").append("\n");
        } else {
            logSb.append("CityInfo=").append("\n");
            if (cityInfoByOsTimezone) {
                logSb.append("    By OS Timezone").append("\n");
            } else {
                logSb.append("    By TzLib").append("\n");
            }
            // The city number is printed as four hex digits, for example 0x001a.
            logSb.append("    CityNo=").append(String.format("0x%04x", cityInfo.getCityNo())).append("\n");
            logSb.append("    DisplayCity=").append(cityInfo.getDisplayCityForApp()).append("\n");
            logSb.append("    CityType=").append(cityInfo.getCityType()).append("\n");
            logSb.append("    TimeZoneId=").append(cityInfo.getTimeZoneId()).append("\n");
            logSb.append("    TimeZone=").append(cityInfo.getTimeZone(null)).append("min\n");
            logSb.append("    DstRule=").append(cityInfo.getDstRule(null)).append("\n");
            logSb.append("    DstDiff=").append(cityInfo.getDstDiff(null)).append("min\n");
        }
        logSb.append("CityInfoRealtime=").append(convertMillisString(cityInfoRealtime - realtime)).append(" (").append(cityInfoRealtime + ")\n");
        logSb.append("SimOperator=").append(simOperator).append("\n");
        logSb.append("TimeZoneChangedWhileConnectedDevices=").append(mTimeZoneChangedWhileConnectedDevices).append("\n");

        logSb.append("\n--- Logs ---\n");

        // Flow logs are appended oldest first, in the order they were added.
        for (String flowLog : flowLogList) {
            logSb.append(flowLog).append("\n");
        }

        return logSb.toString();
    }

    /**
     * Returns the internal list itself, not a copy. Changes made through it alter the stored log,
     * and it keeps growing as addFlowLog runs.
     */
    public synchronized List<String> getFlowLogList() {
        return mFlowLogList;
    }

    public synchronized long getGpsOffset() {
        return mGpsOffset;
    }

    public synchronized long getGpsOffsetRealtime() {
        return mGpsOffsetRealtime;
    }

    public synchronized long getGpsTime() {
        return mGpsTime;
    }

    /**
     * Logs the inputs, then returns the device-zone city info when the TzDST update failed or no
     * city info is stored. Otherwise it returns mCityInfo, tagged by which setter stored it last.
     */
    @UseGtsTime
    public synchronized GtsCityInfo getGtsCityInfo() {
        Log.d(Log.Tag.GTS, "getGtsCityInfo()");
        Log.d(Log.Tag.GTS, "mTzDSTUpdateFailed=" + mTzDSTUpdateFailed);
        Log.d(Log.Tag.GTS, "mCityInfo=" + mCityInfo);
        Log.d(Log.Tag.GTS, "mCityInfoByOsTimezone=" + mCityInfoByOsTimezone);

        if (mTzDSTUpdateFailed || (mCityInfo == null)) {
            CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
            return new GtsCityInfo(GtsCityInfo.CityInfoProvider.DEVICE, cityInfo);
        } else {
            if (mCityInfoByOsTimezone) {
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfo);
            } else {
                return new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfo);
            }
        }
    }

    /**
     * Mirrors getGtsCityInfo's fallback rule, but builds the zone from mCityInfo's zone ID. The
     * OS-timezone case is tagged DEVICE here, not APP_OS.
     */
    @UseGtsTime
    private synchronized GtsTimeZone getGtsTimeZone() {
        if (mTzDSTUpdateFailed || (mCityInfo == null)) {
            return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, TimeCorrectInfo.getDeviceTimeZone());
        } else {
            TimeZone timeZone = TimeCorrectInfo.getCommonTimeZone(mCityInfo.getTimeZoneId());
            if (mCityInfoByOsTimezone) {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
            } else {
                return new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
            }
        }
    }

    public synchronized Location getLastLocation() {
        return mLastLocation;
    }

    public synchronized long getLaunchRealtime() {
        return mLaunchRealtime;
    }

    public synchronized List<String> getLogList() {
        return mLogList;
    }

    public synchronized long getNtpOffset() {
        return mNtpOffset;
    }

    public synchronized long getNtpOffsetRealtime() {
        return mNtpOffsetRealtime;
    }

    public synchronized long getNtpReference() {
        return mNtpReference;
    }

    public synchronized long getNtpTime() {
        return mNtpTime;
    }

    public synchronized long getOSTime() {
        return mOSTime;
    }

    public synchronized long getOSTimeOffset() {
        return mOSTimeOffset;
    }

    public synchronized long getOSTimeOffsetRealtime() {
        return mOSTimeOffsetRealtime;
    }

    public synchronized long getOSTimeOffsetRealtimePrevious() {
        return mOSTimeOffsetRealtimePrevious;
    }

    public synchronized TimeZone getOSTimeZone() {
        return mOSTimeZone;
    }

    public synchronized long getOSTimeZoneRealtime() {
        return mOSTimeZoneRealtime;
    }

    public synchronized String getSimOperator() {
        return mSimOperator;
    }

    /**
     * City info and the TzDST update share one timestamp, which every setCityInfo* call records.
     */
    public synchronized long getTzDSTUpdateRealtime() {
        return getCityInfoRealtime();
    }

    public synchronized List<String> getUploadLogList() {
        return mUploadLogList;
    }

    /**
     * 0 is the "no GPS time" sentinel, which setGpsTimeAndOffset with 0 and clearGpsTimeAndOffset
     * produce.
     */
    public synchronized boolean hasGpsTime() {
        return mGpsTime != 0;
    }

    public synchronized boolean isCityInfoByOsTimezone() {
        return mCityInfoByOsTimezone;
    }

    /**
     * Strictly greater: with launch at 10,000 and now at 40,000, timeMillis 30,000 gives false and
     * 29,999 gives true.
     */
    public synchronized boolean isLaunchRealtimePast(long timeMillis) {
        return SystemClock.elapsedRealtime() - getLaunchRealtime() > timeMillis;
    }

    public synchronized boolean isOSTimeOffsetFailed() {
        return mOSTimeOffsetFailed;
    }

    public synchronized boolean isTimeZoneChangedWhileConnected(BluetoothDevice device) {
        return mTimeZoneChangedWhileConnectedDevices.contains(device);
    }

    public synchronized boolean isTimeZoneManually() {
        return mTimeZoneManually;
    }

    public synchronized boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    /**
     * Returns every field to its "no data" state and marks both the offset and the TzDST update as
     * failed. Afterwards currentTime always reports DEVICE, because the NTP and GPS times are 0,
     * and getGtsCityInfo falls back to the device zone until new data is stored.
     */
    public synchronized void reset(boolean timeZoneManually) {
        mLogList.clear();
        mFlowLogList.clear();
        mUploadLogList.clear();
        mLaunchRealtime = 0L;
        mNtpTime = 0L;
        mNtpReference = 0L;
        mNtpOffset = 0L;
        mNtpOffsetRealtime = 0L;
        mGpsTime = 0L;
        mGpsOffset = 0L;
        mGpsOffsetRealtime = 0L;
        mLastLocation = null;
        mOSTime = 0L;
        mOSTimeOffset = 0L;
        mOSTimeOffsetRealtime = 0L;
        mOSTimeOffsetRealtimePrevious = 0L;
        mOSTimeOffsetFailed = true;
        mCityInfo = null;
        mCityInfoRealtime = 0L;
        mCityInfoByOsTimezone = true;
        mSimOperator = null;
        mTzDSTUpdateFailed = true;
        mTimeZoneManually = timeZoneManually;
        mOSTimeZone = TimeCorrectInfo.getDeviceTimeZone();
        mOSTimeZoneRealtime = 0L;
        mTimeZoneChangedWhileConnectedDevices.clear();
    }

    public synchronized void resetTimeZoneChangedWhileConnected(BluetoothDevice device) {
        mTimeZoneChangedWhileConnectedDevices.remove(device);
    }

    /**
     * Reports whether the offset or DST values differ from the stored info. The first set after a
     * reset returns false, because there is nothing to compare with. It does not clear
     * mTzDSTUpdateFailed, so getGtsCityInfo keeps using the device zone until
     * setTzDSTUpdateFailed(false) is called.
     */
    public synchronized boolean setCityInfoByOsTimezone(CityInfo cityInfo) {
        boolean changed;
        if (mCityInfo == null) {
            changed = false;
        } else {
            changed = !isCityInfoEquals(mCityInfo, cityInfo);
        }

        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
        return changed;
    }

    /**
     * Same store as setCityInfoByOsTimezone, without the comparison or the change result.
     */
    public synchronized void setCityInfoByOsTimezoneAtInitialize(CityInfo cityInfo) {
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
    }

    /**
     * Like setCityInfoByOsTimezone, but marks the info as from TzLib, so getGtsCityInfo tags it
     * APP_TZ_LIB and getGtsTimeZone tags it TZLIB.
     */
    public synchronized boolean setCityInfoByTzLib(CityInfo cityInfo) {
        boolean changed;
        if (mCityInfo == null) {
            changed = false;
        } else {
            changed = !isCityInfoEquals(mCityInfo, cityInfo);
        }

        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = false;
        return changed;
    }

    /**
     * gpsOffsetRealtime is also the elapsedRealtime that currentTime extrapolates GPS time from.
     * Passing 0 for gpsTime means "no GPS time".
     */
    public synchronized void setGpsTimeAndOffset(long gpsTime, long gpsOffset, long gpsOffsetRealtime) {
        mGpsTime = gpsTime;
        mGpsOffset = gpsOffset;
        mGpsOffsetRealtime = gpsOffsetRealtime;
    }

    public synchronized void setLastLocation(Location location) {
        mLastLocation = location;
    }

    public synchronized void setLaunchRealtimeNow() {
        mLaunchRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * Doesn't touch mOSTime, so currentTime won't use this NTP time until setOSTimeOffsetByNTP
     * copies it there.
     */
    public synchronized void setNtpTimeAndReference(long ntpTime, long ntpReference) {
        mNtpTime = ntpTime;
        mNtpReference = ntpReference;
    }

    /**
     * Applies whatever GPS values are currently stored, so setGpsTimeAndOffset must come first.
     * The old offset realtime moves to the previous slot before the new one is written, and the
     * failed flag is cleared.
     */
    public synchronized void setOSTimeOffsetByGps(long newOffsetRealtime) {
        mOSTime = mGpsTime;
        mOSTimeOffset = mGpsOffset;
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = newOffsetRealtime;
        mOSTimeOffsetFailed = false;
    }

    /**
     * Stores the offset in both the NTP and the OS fields, and copies the NTP time set earlier
     * into mOSTime so currentTime selects NTP.
     */
    public synchronized void setOSTimeOffsetByNTP(long newOffset, long newOffsetRealtime) {
        mNtpOffset = newOffset;
        mNtpOffsetRealtime = newOffsetRealtime;

        mOSTime = mNtpTime;
        mOSTimeOffset = newOffset;
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = newOffsetRealtime;
        mOSTimeOffsetFailed = false;
    }

    /**
     * Setting it to true doesn't switch currentTime to the device clock at once. That happens only
     * after the last offset realtime is older than the limit.
     */
    public synchronized void setOSTimeOffsetFailed(boolean isFailed) {
        mOSTimeOffsetFailed = isFailed;
    }

    /**
     * Unlike setOSTimeZoneWithUpdateTime, this leaves mOSTimeZoneRealtime unchanged.
     */
    public synchronized void setOSTimeZone(TimeZone timeZone) {
        mOSTimeZone = timeZone;
    }

    /**
     * タイムゾーンを設定し、その設定時刻(elapsedRealtime)を記録します。
     *
     * @param timeZone 設定するタイムゾーン
     */
    public synchronized void setOSTimeZoneWithUpdateTime(TimeZone timeZone) {
        mOSTimeZone = timeZone;
        mOSTimeZoneRealtime = SystemClock.elapsedRealtime();
    }

    public synchronized void setSimOperator(String simOperator) {
        mSimOperator = simOperator;
    }

    public synchronized void setTimeZoneChangedWhileConnected(BluetoothDevice device) {
        mTimeZoneChangedWhileConnectedDevices.add(device);
    }

    public synchronized void setTimeZoneManually(boolean manually) {
        mTimeZoneManually = manually;
    }

    public synchronized void setTzDSTUpdateFailed(boolean failed) {
        mTzDSTUpdateFailed = failed;
    }

    @UseGtsTime
    private synchronized GtsTime currentTime(long realtime) {
        // Only a failed offset is checked for age. When the flag is false, an old offset is still
        // used.
        if (mOSTimeOffsetFailed) {
            if ((realtime - mOSTimeOffsetRealtime) > TimeCorrectInfoUpdater.OffsetTimer_LIMIT) {
                // Offset is too old, so can't get correct time
                return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0L);
            }
        }

        // NTP is checked first, so it wins if the NTP and GPS times are equal. GPS extrapolates
        // the same way from mGpsOffsetRealtime: 2,000,000 anchored at 10,000 and read at 12,500
        // gives 2,002,500.
        if (mNtpTime != 0 && mOSTime == mNtpTime) {
            return new GtsTime(GtsTime.TimeProvider.NTP, mNtpTime + realtime - mNtpReference, mNtpOffset);
        } else if (mGpsTime != 0 && mOSTime == mGpsTime) {
            return new GtsTime(GtsTime.TimeProvider.GPS, mGpsTime + realtime - mGpsOffsetRealtime, mGpsOffset);
        } else {
            return new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0L);
        }
    }

    @UseGtsTime
    private synchronized long currentTimeMillis(long realtime) {
        return currentTime(realtime).getTime();
    }
}
