/*
 * Refreshes the time-correction state held by the TimeCorrectInfo singleton in two chained stages:
 * first the time zone and DST, then the OS clock offset. requestUpdateAll builds a Result, and
 * updateRequestForTzDST decides whether the zone must be refreshed, either from a GPS fix looked
 * up through TzLibApi or from the OS time zone. Its listener then calls
 * updateRequestForOSTimeOffset. That stage queries the enabled NTP servers on the executor, picks
 * one answer by offset and round trip, and falls back to a stored GPS time offset when NTP gives
 * nothing usable. Each stage writes flow log lines and flags into TimeCorrectInfo and the Result
 * before the caller's listener receives the Result.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

class TimeCorrectInfoUpdater {
    /**
     * Refresh limits in milliseconds: the OS offset is re-measured after 30 minutes and the time
     * zone after 10 minutes. The getters below divide these by 60 when the test option is on.
     */
    private static final long OffsetTimer_MAX, Offset_Interval, TzDST_Interval, TzDST_Timer_MAX;
    static final long OffsetTimer_LIMIT;

    static {
        OffsetTimer_MAX = TimeUnit.SECONDS.toMillis(30 * 60);
        Offset_Interval = TimeUnit.SECONDS.toMillis(30 * 60);
        TzDST_Timer_MAX = TimeUnit.SECONDS.toMillis(10 * 60);
        TzDST_Interval = TimeUnit.SECONDS.toMillis(10 * 60);
        OffsetTimer_LIMIT = TimeUnit.SECONDS.toMillis(24 * 3600);
    }

    /**
     * NTP acceptance limits: a round trip of up to 200 ms is accepted normally, and up to 800 ms
     * when the last offset is older than 6 hours, was never set, or the update follows airplane
     * mode off. NTP_RES_TO is the 1000 ms timeout given to each SNTP request.
     */
    private static final long RTT_MAX_EXTEND_TIME;
    private static final long RTT_MAX, RTT_MAX_EXTENDED;
    private static final int NTP_RES_TO;

    /**
     * Minimum age of the last TzDST update before a GPS based zone lookup is allowed; see
     * updateForTzDST.
     */
    private static final long TZ_PASSED_TIME_LIMIT = TimeUnit.SECONDS.toMillis(10 * 60);
    /**
     * Fixes whose reported accuracy radius is at or above this limit are not used for the GPS time
     * offset.
     */
    private static final float Acc_Limit = 50.0f; // [m]

    private final Context mContext;
    private final ExecutorService mExecutor;
    private final TelephonyManager mTelephonyManager;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;

    /**
     * (Developer option) Shortens the update timers and relaxes the accuracy limit for Globaltime verification.
     */
    private boolean mGlobalTimeSyncTestEnabled = false;

    static {
        RTT_MAX = TimeUnit.MILLISECONDS.toMillis(200);
        RTT_MAX_EXTENDED = TimeUnit.MILLISECONDS.toMillis(800);
        RTT_MAX_EXTEND_TIME = TimeUnit.HOURS.toMillis(6);
        NTP_RES_TO = (int) TimeUnit.MILLISECONDS.toMillis(1000);
    }

    /**
     * Highest NTP stratum accepted; stratum 0 and anything above 4 are dropped. The format renders
     * a minute offset as signed hours and two-digit minutes.
     */
    private static final int ST_MAX = 4;
    private static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * One pool thread per NtpServer constant lets every enabled server be queried at once; the
     * task that collects the answers also runs on this pool.
     */
    public TimeCorrectInfoUpdater(final Context aContext) {
        mContext = aContext;
        mExecutor = Executors.newFixedThreadPool(NtpServer.values().length);

        mTelephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * With the test option on, the limit rises from 50 m to 2000 m so that coarse fixes still
     * produce a GPS time offset.
     */
    private float getAcc_Limit() {
        if (mGlobalTimeSyncTestEnabled) {
            return 2000.0f; // for Globaltime Test
        }
        return Acc_Limit;
    }

    /**
     * With the test option on, 30 minutes divided by 60 gives a 30 second re-measure interval.
     */
    private long getOffsetTimer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            return OffsetTimer_MAX / 60; // for Globaltime Test
        }
        return OffsetTimer_MAX;
    }

    /**
     * With the test option on, 10 minutes divided by 60 gives a 10 second TzDST interval.
     */
    private long getTzDST_Timer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            return TzDST_Timer_MAX / 60; // for Globaltime Test
        }
        return TzDST_Timer_MAX;
    }

    /**
     * Requests a location on the main looper, seeded with the Result's last known location. A null
     * location only marks the TzDST update as failed. Otherwise the fix sets the stored city info
     * from a TzLibApi lookup and records the position in the Result. For an accurate GPS provider
     * fix it also stores a GPS time offset. In both cases the listener is posted to
     * aCallbackHandler, and nothing is posted if that handler is null.
     */
    private void loadGps(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aResult) {
        Log.d(Log.Tag.GTS, "loadGps()");

        final GpsClient gpsClient = new GpsClient(mContext, new Handler(Looper.getMainLooper()), GpsClient.UseType.GTS);
        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(final Location aLocation) {
                if (aLocation == null) {
                    Log.d(Log.Tag.GTS, "TZ-DST Update failed.");
                    TimeCorrectInfo.getInstance().addFlowLog("TZ-DST Update failed.");

                    TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(true);
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Succeed to get Location.");
                    TimeCorrectInfo.getInstance().setLastLocation(aLocation);

                    Log.d(Log.Tag.GTS, "Use TzLib");
                    TimeCorrectInfo.getInstance().addFlowLog("Use TzLib");

                    final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // The lookup date comes from TimeCorrectInfo.currentDate(), so the zone and
                    // DST rules are evaluated at that date.
                    final Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
                    cal.setTime(TimeCorrectInfo.getInstance().currentDate());
                    final TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLocation.getLatitude(), aLocation.getLongitude(), cal);
                    final Integer tzID = tzInfo.timezoneCorrectMin;

                    Log.d(Log.Tag.GTS, "getTzInfo(" + aLocation.getLatitude() + ", " + aLocation.getLongitude() + ", " + sdf.format(cal.getTime()));
                    Log.d(Log.Tag.GTS, "dstId=" + String.format("%x", tzInfo.dstId));
                    Log.d(Log.Tag.GTS, "dstStart=" + sdf.format(tzInfo.dstStart.getTime()));
                    Log.d(Log.Tag.GTS, "dstEnd=" + sdf.format(tzInfo.dstEnd.getTime()));
                    Log.d(Log.Tag.GTS, "dstCorrectMin=" + tzInfo.dstCorrectMin);
                    Log.d(Log.Tag.GTS, "timezoneCorrectMin=" + tzID);

                    aResult.setUseTzLib(true);

                    // If dstCorrectMin is zero, correct it to 60.
                    final int offsetTzlib = tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin;
                    // The DST start, end and shift, together with the zone offset, are matched to
                    // a DST rule id from the shared DstRules table. The city info built from them
                    // carries the fixed city number 65533.
                    final int dstType = getDstRules(mContext).getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, offsetTzlib, tzID);
                    Log.d(Log.Tag.GTS, "dstRule=" + dstType);
                    final CityInfo cityInfo = CityInfo.createDummyCityInfoFrom(
                            65533,
                            tzID,
                            offsetTzlib,
                            dstType);


                    TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(TzLib) Tz=" + cityInfo.getTimeZoneId());
                    // setCityInfoByTzLib reports whether the stored zone and DST data changed;
                    // that flag decides whether the Result is marked as changed below.
                    final boolean tzDstChanged = TimeCorrectInfo.getInstance().setCityInfoByTzLib(cityInfo);

                    TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + tzDstChanged);
                    // The OS time zone is mapped to its city info. When that mapping exists and
                    // differs from the location based one, the Result is marked as an unknown time
                    // zone instead of changed, so this branch never sets both marks.
                    final CityInfo cityInfoFLT = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getInstance().getOSTimeZone());

                    if (null != cityInfoFLT && !TimeCorrectInfo.isCityInfoEquals(cityInfoFLT, cityInfo)) {
                        // Unknown TimeZone
                        TimeCorrectInfo.getInstance().addFlowLog("  TzDST => unknown");
                        aResult.setUnknownTimezone();
                    } else if (tzDstChanged) {
                        TimeCorrectInfo.getInstance().addFlowLog("  TzDST => changed");
                        aResult.setTimezoneChanged();
                    }

                    TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
                    aResult.setTzDSTUpdateFailed(false);

                    final String provider = aLocation.getProvider();
                    final boolean hasAccuracy = aLocation.hasAccuracy();
                    final float accuracy = aLocation.getAccuracy();
                    // A fix without accuracy still gets a comparison value here, but the GPS
                    // offset below also requires hasAccuracy.
                    final boolean accuracyValid = accuracy < getAcc_Limit();

                    TimeCorrectInfo.getInstance().addFlowLog("check Provider=" + provider);
                    if (hasAccuracy) {
                        TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + accuracy + " Valid=" + accuracyValid);
                    } else {
                        TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=N/A");
                    }

                    // The fix time is taken on the elapsed realtime clock and converted to
                    // milliseconds; that clock does not jump when the wall clock is changed.
                    final long locationTimestamp = aLocation.getElapsedRealtimeNanos();
                    final long locationRealtime = TimeUnit.NANOSECONDS.toMillis(locationTimestamp);

                    aResult.setLatitude(aLocation.getLatitude());
                    aResult.setLongitude(aLocation.getLongitude());
                    aResult.setProvider(provider);
                    aResult.setLocationRealtime(locationRealtime);

                    if (LocationManager.GPS_PROVIDER.equals(provider) && hasAccuracy && accuracyValid) {
                        Log.d(Log.Tag.GTS, "Calc GPS Offset");
                        final long currentTimestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                        final long realtimeTimestamp = SystemClock.elapsedRealtimeNanos();

                        // The wall clock time at the moment of the fix is now minus the time
                        // elapsed since the fix. Example: a wall clock of 1,000,000 ms, elapsed
                        // realtime of 50,000 ms and a fix at 48,000 ms give 998,000 ms. A GPS time
                        // of 998,300 ms then gives an offset of +300 ms, meaning the device clock
                        // lagged the GPS time by 300 ms.
                        final long currentIgnoredNanos = currentTimestamp - (realtimeTimestamp - locationTimestamp);

                        final long gpsTime = aLocation.getTime();
                        final long gpsTimeIgnoredMillis = TimeUnit.NANOSECONDS.toMillis(TimeUnit.MILLISECONDS.toNanos(gpsTime) - currentIgnoredNanos);

                        TimeCorrectInfo.getInstance().addFlowLog("Get GPS Time");
                        TimeCorrectInfo.getInstance().addFlowLog("Calc GPS Offset=" + gpsTimeIgnoredMillis);
                        // The offset is kept together with its fix realtime. loadNtp turns it into
                        // the OS offset only if no NTP answer is accepted.
                        TimeCorrectInfo.getInstance().setGpsTimeAndOffset(gpsTime, gpsTimeIgnoredMillis, locationRealtime);
                        aResult.setGetGpsTime(true);
                    }
                }

                TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
                if (aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }

            }
        }, aResult.getLastKnownLocation());
    }

    /**
     * Runs one SNTP request against a single server with the NTP_RES_TO timeout. It wraps either
     * the answer or the kind of failure in an NtpData, so a failed request returns a state instead
     * of throwing.
     */
    public static class SntpCallable implements Callable<Result.NtpData> {
        private final NtpServer mNtpServer;

        public SntpCallable(final NtpServer aNtpServer) {
            super();
            mNtpServer = aNtpServer;
        }

        @Override
        public Result.NtpData call() {
            final SntpClient sntpClient = new SntpClient();
            if (sntpClient.requestTime(mNtpServer.getUrl(), NTP_RES_TO)) {
                return new Result.NtpData(mNtpServer,
                        sntpClient.getIPAddress(),
                        sntpClient.getStratum(),
                        sntpClient.getNtpTime(),
                        sntpClient.getNtpTimeReference(),
                        sntpClient.getRoundTripTime());
            } else {
                final Result.NtpData.State state;
                final Exception exception = sntpClient.getError();
                // Timeouts and unresolved host names get their own states; any other error,
                // including a null error, falls to FAILED_UNKNOWN.
                if (exception instanceof SocketTimeoutException) {
                    state = Result.NtpData.State.FAILED_TIMEOUT;
                } else if (exception instanceof UnknownHostException) {
                    state = Result.NtpData.State.FAILED_UNKNOWN_HOST;
                } else {
                    state = Result.NtpData.State.FAILED_UNKNOWN;
                }
                return new Result.NtpData(mNtpServer, state);
            }
        }
    }

    /**
     * Queries every enabled NTP server in parallel. A separate task on the same pool then waits
     * for all answers in submission order, filters them, picks one and writes the OS time offset.
     * Once close() has shut the executor down, nothing is submitted and no listener is called.
     * Otherwise the listener runs through aCallbackHandler after Result.onRequestEnd().
     */
    private void loadNtp(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aResult) {
        Log.d(Log.Tag.GTS, "loadNtp()");

        if (mExecutor.isShutdown()) {
            return;
        }

        TimeCorrectInfo.getInstance().addFlowLog("NTP-Pool");

        final ArrayList<Future<Result.NtpData>> ntpResults = new ArrayList<>();
        {
            for (final NtpServer server : NtpServer.values()) {
                if (server.isEnable()) {
                    ntpResults.add(mExecutor.submit(new SntpCallable(server)));
                }
            }
        }

        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                // collect NTP results.
                for (final Future<Result.NtpData> result : ntpResults) {
                    try {
                        // get() blocks until that server answers or times out. An interrupted or
                        // failed future is logged and skipped, so one bad server does not stop the
                        // others from being collected.
                        Result.NtpData data = result.get();
                        if (null == data) {
                            Log.d(Log.Tag.GTS, "Can not get NtpData.");
                            continue;
                        }
                        if (data.getState() != Result.NtpData.State.SUCCESS) {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because status %s", data.getNtpServer().getUrl(), data.getState().toString()));
                            continue;
                        }

                        final int stratum = data.getStratum();

                        TimeCorrectInfo.getInstance().addFlowLog("Stratum=" + stratum);

                        // Only answers with stratum 1 to 4 are kept; a stratum of 0 or above
                        // ST_MAX is dropped even when the request succeeded.
                        if (stratum > 0 && stratum <= ST_MAX) {
                            aResult.addData(data);
                        } else {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because stratum %d", data.getNtpServer().getUrl(), data.getStratum()));
                        }
                    } catch (InterruptedException e) {
                        Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
                    } catch (ExecutionException e) {
                        Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
                    }
                }

                // check NTP data
                boolean useNtp = false;

                final List<Result.NtpData> datas = aResult.getDataList();
                TimeCorrectInfo.getInstance().addFlowLog("NTP Data List num=" + datas.size());

                // At least three accepted answers are needed. With fewer, NTP is not used and the
                // GPS fallback below decides the offset.
                if (datas.size() >= 3) {
                    // A single realtime and wall clock pair is read once and shared by every
                    // answer, so all offsets are computed against the same instant and can be
                    // compared.
                    final long realtime = SystemClock.elapsedRealtime();
                    final long currentTimeMillis = System.currentTimeMillis();
                    for (Result.NtpData data : datas) {
                        data.setOffset(realtime, currentTimeMillis);
                        Log.d(Log.Tag.GTS, String.format("NTP Data from %s Offset:%d RTT:%d", data.getNtpServer().getUrl(), data.getOffset(), data.getRoundtrip()));
                    }

                    // sort by offset
                    Collections.sort(datas, new Comparator<Result.NtpData>() {
                        @Override
                        public int compare(Result.NtpData lhs, Result.NtpData rhs) {
                            final long l = lhs.getOffset();
                            final long r = rhs.getOffset();
                            if (l < r) {
                                return -1;
                            } else if (l == r) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });

                    // After sorting by offset, the lowest and highest answers are never chosen.
                    // With three answers the median is taken; with more, only positions 1 and 2
                    // are compared and the one with the shorter round trip wins. Example: offsets
                    // -40, 5, 12 and 300 ms with round trips 90, 60, 30 and 20 ms pick the 12 ms
                    // answer.
                    Result.NtpData data = null;
                    if (datas.size() == 3) {
                        data = datas.get(1);
                    } else {
                        Result.NtpData data1 = datas.get(1);
                        Result.NtpData data2 = datas.get(2);
                        data = data1.getRoundtrip() < data2.getRoundtrip() ? data1 : data2;
                    }

                    Log.d(Log.Tag.GTS, String.format("Choosed NTP Data:%s Offset:%d RTT:%d", data.getNtpServer().getUrl(), data.getOffset(), data.getRoundtrip()));

                    long rttMax = RTT_MAX;
                    final long osTimeOffsetRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();

                    // An osTimeOffsetRealtime of 0 means no offset was ever stored. In that case,
                    // or when the offset is older than 6 hours, or for an airplane mode off
                    // update, the 800 ms limit applies.
                    if (realtime - osTimeOffsetRealtime > RTT_MAX_EXTEND_TIME || osTimeOffsetRealtime == 0 || aOnLoadListener.getUpdateReason() == GTSClock.UpdateReason.AIRPLANE_MODE_OFF) {
                        rttMax = RTT_MAX_EXTENDED;
                        Log.d(Log.Tag.GTS, "RTT_MAX is extended");
                    }

                    long rtt = data.getRoundtrip();
                    // Small negative round trips down to -200 ms are treated as 0. Anything below
                    // -200 ms or above rttMax rejects the chosen answer, and no other answer is
                    // tried.
                    if (rtt < 0 && rtt >= -200) {
                        rtt = 0;
                    }
                    TimeCorrectInfo.getInstance().addFlowLog("RTT=" + rtt);
                    if (rtt < 0 || rtt > rttMax) {
                        // do nothing
                        Log.d(Log.Tag.GTS, String.format("%s is ignored because rtt too large / small(%d)", data.getNtpServer().getUrl(), rtt));
                    } else {
                        // An accepted NTP answer stores its time and offset against the shared
                        // realtime, then clears the stored GPS time and offset.
                        TimeCorrectInfo.getInstance().setNtpTimeAndReference(data.getTime(), data.getReference());
                        TimeCorrectInfo.getInstance().setOSTimeOffsetByNTP(data.getOffset(), realtime);
                        TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by NTP)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
                        TimeCorrectInfo.getInstance().clearGpsTimeAndOffset();
                        useNtp = true;
                    }
                }

                // Without an accepted NTP answer, the stored GPS offset, if any, becomes the OS
                // offset at the current realtime. The failed flag is set only when no GPS time
                // exists.
                if (!useNtp) {
                    final boolean hasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
                    TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + hasGpsTime);

                    if (hasGpsTime) {
                        final long nowRealtimeMillis = SystemClock.elapsedRealtime();
                        TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(nowRealtimeMillis);
                        TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
                    }
                    TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!hasGpsTime);
                    TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !hasGpsTime);
                }
                // The Result takes the failed flag from TimeCorrectInfo rather than from this
                // run's local outcome.
                aResult.setOffsetUpdateFailed(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());

                TimeCorrectInfo.getInstance().addFlowLog("Finished to update OS Time Offset");
                aResult.onRequestEnd();
                if (aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Computes the zone offset at the last known location for TimeCorrectInfo's current time and
     * stores it in the Result as text. The DST shift is added only while isSummerTime holds. The
     * format treats the offset as minutes: 330 gives "+5:30", and -210 gives -3 hours and
     * Math.abs(-30) minutes, which is "-3:30".
     */
    private void setDiffCacheLOC(Result aResult, Location aLocation) {
        final Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
        cal.setTime(TimeCorrectInfo.getInstance().currentDate());
        final TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLocation.getLatitude(), aLocation.getLongitude(), cal);
        final Integer tzID = tzInfo.timezoneCorrectMin;
        final int offsetTzlib = tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin;
        final int dstType = getDstRules(mContext).getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, offsetTzlib, tzID);
        CityInfo cityInfod = CityInfo.createDummyCityInfoFrom(
                65533,
                tzID,
                offsetTzlib,
                dstType);
        int offset = cityInfod.getTimeZone(null);
        final int dstDiff = cityInfod.getDstDiff(null);
        if (cityInfod.isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), null)) {
            offset += dstDiff;
        }
        aResult.setDiffCacheLOC(String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, offset / 60, Math.abs(offset % 60)));
    }

    private void updateForTzDST(final IOnLoadListener aOnLoadListener, final Handler aHandler, final Result aResult) {
        Log.d(Log.Tag.GTS, "updateForTzDST");

        //set timeZone
        Location lastLocation = GpsClient.getLastKnownLocation(mContext, GpsClient.UseType.GTS);
        if (null != lastLocation) {
            aResult.setLastKnownLocation(lastLocation);
            setDiffCacheLOC(aResult, lastLocation);
        }

        // When the AUTO_TIME_ZONE setting cannot be read, the automatic time zone is assumed to be
        // on.
        boolean autoTimeZone = true;
        try {
            autoTimeZone = (0 != Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone ON=" + autoTimeZone);

        final GTSClock.UpdateReason updateReason = aOnLoadListener.getUpdateReason();
        final boolean isInitializeMode = GTSClock.UpdateReason.INITIALIZE.equals(updateReason);
        final boolean isAirplaneMode = GTSClock.UpdateReason.AIRPLANE_MODE_OFF.equals(updateReason);

        TimeCorrectInfo.getInstance().addFlowLog("check Init=" + isInitializeMode);
        TimeCorrectInfo.getInstance().addFlowLog("check Airplane=" + isAirplaneMode);


        final long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();

        // Time elapsed since the last TzDST update. With a stored value of 0 it is the time since
        // boot, so the limit is passed once uptime exceeds 10 minutes.
        final long tzPassedTime = SystemClock.elapsedRealtime() - tzDstUpdateTimer;
        final boolean tzPassedTimeLimit = tzPassedTime > TZ_PASSED_TIME_LIMIT;
        TimeCorrectInfo.getInstance().addFlowLog("check tzPassedTime=" + TimeUnit.MILLISECONDS.toSeconds(tzPassedTime) + " (> TZ_PASSED_TIME_LIMIT=" + tzPassedTimeLimit + ")");

        final boolean isManualTimeZone = TimeCorrectInfo.getInstance().isTimeZoneManually();
        TimeCorrectInfo.getInstance().addFlowLog("check Tz Manually=" + isManualTimeZone);

        // A GPS and TzLibApi lookup is made only when the automatic time zone is on, the update
        // comes from initialization or airplane mode off, and either 10 minutes have passed since
        // the last TzDST update or the zone was set manually. Otherwise the OS time zone is used
        // directly and the listener is called on the current thread.
        if (autoTimeZone && (isInitializeMode || isAirplaneMode) && (tzPassedTimeLimit || isManualTimeZone)) {
            loadGps(new IOnLoadListener() {
                @Override
                public void onLoad(final Result aResult) {
                    // The wrapper ends the request and forwards the Result, so the caller's
                    // listener runs on the handler that loadGps posted to.
                    aResult.onRequestEnd();
                    aOnLoadListener.onLoad(aResult);
                }

                @Override
                public void onSkipped() {
                }

                @Override
                public GTSClock.UpdateReason getUpdateReason() {
                    return aOnLoadListener.getUpdateReason();
                }

            }, aHandler, aResult);
        } else {
            final TimeZone osTimeZone = TimeCorrectInfo.getInstance().getOSTimeZone();

            TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(OS) Tz=" + osTimeZone.getID());
            final CityInfo cityInfoOS = DstWatchStateValuesCreator.getHTCityInfo(osTimeZone);
            final CityInfo cityInfoSet = TimeCorrectInfo.getInstance().getCityInfo();
            // A change is reported only when the city numbers differ and neither side is 65533,
            // the number loadGps and setDiffCacheLOC give to lookup based city info.
            final boolean tzDstChanged = (cityInfoOS.getCityNo() != cityInfoSet.getCityNo()
                    && cityInfoOS.getCityNo() != 65533
                    && cityInfoSet.getCityNo() != 65533);
            TimeCorrectInfo.getInstance().setCityInfoByOsTimezone(
                    cityInfoOS
            );
            TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + tzDstChanged);
            if (tzDstChanged) {
                aResult.setTimezoneChanged();
            }
            TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
            aResult.setTzDSTUpdateFailed(false);

            TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
            aResult.onRequestEnd();
            aOnLoadListener.onLoad(aResult);
        }
    }

    /**
     * Re-measures the OS offset when none was ever stored, or when at least getOffsetTimer_MAX()
     * has passed since the last one: 30 minutes normally, or 30 seconds with the test option.
     * Otherwise the Result is ended and handed to the listener at once on the current thread.
     */
    private void updateRequestForOSTimeOffset(final IOnLoadListener aOnLoadListener, final Handler aHandler, final Result aResult) {
        final long prevOffsetTime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
        final long timer = SystemClock.elapsedRealtime() - prevOffsetTime;
        TimeCorrectInfo.getInstance().addFlowLog("check tzDstUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(timer));

        if (prevOffsetTime == 0 || timer >= getOffsetTimer_MAX()) {
            if (prevOffsetTime == 0) {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset(Init)");
            } else {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset");
            }
            loadNtp(aOnLoadListener, aHandler, aResult);
        } else {
            Log.d(Log.Tag.GTS, "  ignored by Offset_Interval");
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update OS Time Offset.");
            aResult.onRequestEnd();
            aOnLoadListener.onLoad(aResult);
        }
    }


    /**
     * Update reasons other than INTERVAL_TIMER and DEVICE_TIME_CHANGED always refresh the time
     * zone. For those two reasons, a refresh happens only if no TzDST update was stored yet or
     * getTzDST_Timer_MAX() has passed. In either case the chain continues with the OS offset
     * stage, through the wrapper listener when a refresh runs.
     */
    private void updateRequestForTzDST(final IOnLoadListener aOnLoadListener, final Handler aHandler, final Result aResult) {
        final GTSClock.UpdateReason updateReason = aOnLoadListener.getUpdateReason();
        boolean needUpdate = !((GTSClock.UpdateReason.INTERVAL_TIMER == updateReason)
                || (GTSClock.UpdateReason.DEVICE_TIME_CHANGED == updateReason));

        final long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
        final long timer = SystemClock.elapsedRealtime() - tzDstUpdateTimer;
        final boolean timerLimit = timer >= getTzDST_Timer_MAX();

        if (!needUpdate) {
            TimeCorrectInfo.getInstance().addFlowLog("check offsetUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(timer) + " (>=TzDST_Timer_MAX=" + timerLimit + ")");
            needUpdate = (tzDstUpdateTimer == 0 || timerLimit);
        }

        if (needUpdate) {
            if (tzDstUpdateTimer == 0) {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST(Init)");
            } else {
                TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST");
            }
            updateForTzDST(new IOnLoadListener() {
                @Override
                public void onLoad(final Result aResult) {
                    updateRequestForOSTimeOffset(aOnLoadListener, aHandler, aResult);
                }

                @Override
                public void onSkipped() {
                }

                @Override
                public GTSClock.UpdateReason getUpdateReason() {
                    return aOnLoadListener.getUpdateReason();
                }
            }, aHandler, aResult);
        } else {
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update TzDST.");
            updateRequestForOSTimeOffset(aOnLoadListener, aHandler, aResult);
        }
    }

    /**
     * Returns the DST rule table held by the air data of the CasioLib instance.
     */
    private static DstRules getDstRules(final Context aContext) {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }


    /**
     * Entry point: fills a new Result with device facts, marks the request start and runs the
     * TzDST stage, which then runs the offset stage. The listener gets the Result through aHandler
     * on the NTP and GPS paths, so aHandler must be non-null for those paths to reach it. On the
     * skip paths the listener is called directly.
     */
    public void requestUpdateAll(final IOnLoadListener aOnLoadListener, final Handler aHandler) {
        final Result result = new Result(aOnLoadListener.getUpdateReason());

        // The SIM operator is recorded only when the SIM is ready. The data network type needs
        // READ_PHONE_STATE and is recorded as unknown without it.
        if (TelephonyManager.SIM_STATE_READY == mTelephonyManager.getSimState()) {
            result.setSimOperator(mTelephonyManager.getSimOperator());
        }

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            result.setNetworkType(mTelephonyManager.getDataNetworkType());
        } else {
            result.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        }

        // If AUTO_TIME cannot be read, the exception also skips the auto time zone flag and the
        // time zone ID.
        try {
            result.setAutoTime(1 == Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME));
            result.setAutoTimeZone(1 == Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
            result.setTimeZoneID(TimeZone.getDefault().getID());
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME or AUTO_TIME_ZONE settings.", e);
        }

        result.onRequestStart(mContext);

        updateRequestForTzDST(aOnLoadListener, aHandler, result);
    }

    public void close() {
        // shutdownNow interrupts running NTP requests and the collecting task, and later loadNtp
        // calls return without doing anything.
        mExecutor.shutdownNow();
    }

    // for debug
    public void setGlobalTimeSyncTestEnabled(boolean flag) {
        // Switches the test timings and the accuracy limit used by the getters above.
        mGlobalTimeSyncTestEnabled = flag;
    }

    /**
     * Listener for the time correct info update.
     */
    public interface IOnLoadListener {
        /**
         * Returns why the update was requested. The update methods read it several times to choose
         * timers, GPS use and the round trip limit.
         */
        public GTSClock.UpdateReason getUpdateReason();

        /**
         * call when Network connects and getting information
         * is finished.
         *
         * @param aResult update result
         */
        public void onLoad(Result aResult);

        /**
         * call when Offset update is skipped.
         *
         */
        public void onSkipped();

    }

}
