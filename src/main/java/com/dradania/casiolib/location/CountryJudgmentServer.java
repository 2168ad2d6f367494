/*
 * Keeps a current country classification (CN, TW, KR, OTH or UNKNOWN) for a running service, and
 * also offers static one-shot lookups from coordinates. start runs update at once, then every 60
 * minutes through the service scheduler, and registers a passive location listener. Each of these
 * judges a location with TzLibApi; when that yields UNKNOWN, it falls back to the loadFromWebAPI
 * chain of GeoPlugin, Maxmind and finally the device time zone, as enabled by the static Web API
 * flags. Results reach the shared volatile mCurrentCountryType only through setCountryType, which
 * posts the write to the UI handler. The static test mode runs a second, JP/KR-aware judgement
 * alongside and only logs whether the two agree.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.casio.tzlibandroid.TzLibApi;

public class CountryJudgmentServer {

    /**
     * Period in milliseconds (3,600,000) for the scheduled update in start; it is both the initial
     * delay and the repeat interval, so the first scheduled run comes an hour after the immediate
     * one.
     */
    private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(60);

    /**
     * Maximum age of a fix accepted by the Location-based TZLib gate: 15 minutes is
     * 900,000,000,000 ns, compared against elapsed-realtime differences so that wall-clock changes
     * do not affect it.
     */
    private static final long LOCATION_PASSED_TIME_NANOS = TimeUnit.MINUTES.toNanos(15);

    /**
     * Minimum movement before the passive listener is notified, in metres as
     * requestLocationUpdates reads it: 10 km.
     */
    private static final long ALWAYS_UPDATE_MIN_DISTANCE = 10 * 1000L;

    /**
     * Minimum time between passive listener notifications: 3 hours, 10,800,000 ms.
     */
    private static final long ALWAYS_UPDATE_MIN_TIME = TimeUnit.HOURS.toMillis(3);

    /**
     * Bit flags for mUseWebAPIFlags: GEO_PLUGIN (1) and MAX_MIND (2) may be combined into 3, while
     * NONE (0) leaves only the TZLib and OS time zone judgements.
     */
    public static final int WEB_API_NONE = 0;

    public static final int WEB_API_GEO_PLUGIN = 1;

    public static final int WEB_API_MAX_MIND = 2;

    /**
     * Result of every judgement; each constant carries the code string matched by
     * getCountryTypeFromCountryCode, and UNKNOWN ("99") means no decision was reached, which
     * callers treat as the cue to try the next source.
     */
    public enum CountryType {
        CN("CN"),
        TW("TW"),
        KR("KR"),
        OTH("OTH"),
        UNKNOWN("99");

        private final String mCountryCode;

        CountryType(String aCountryCode) {
            mCountryCode = aCountryCode;
        }

        /**
         * Linear search over values() comparing codes exactly; a null or unmatched code such as
         * "JP" yields defaultType, because equals on the constant's code returns false for it.
         */
        public static CountryType getCountryTypeFromCountryCode(String aCountryCode, CountryType defaultType) {
            CountryType[] types = values();
            for (CountryType type : types) {
                if (type.getCountryCode().equals(aCountryCode)) {
                    return type;
                }
            }
            return defaultType;
        }

        public String getCountryCode() {
            return mCountryCode;
        }
    }

    /**
     * Completion callback of loadFromWebAPI and loadFromWebAPITest: NG comes only when the
     * executor is already shut down, and every other path reports OK with a country.
     */
    public interface WebAPICallback {
        int OK = 0;
        int NG = 1;
        void onResult(int aResultCode, CountryType aCountryType);
    }

    /**
     * Static, so one setWebAPIFlags call governs every instance as well as the static
     * getCountryType lookup.
     */
    private static int mUseWebAPIFlags = WEB_API_NONE;

    /**
     * Static switch that makes getCountryType and loadFromLocation compute a second, JP/KR-aware
     * result and log whether it matches; the returned or stored value always comes from the
     * non-test path.
     */
    private static boolean mIsTestMode = false;

    @NonNull
    private final GattClientService mService;

    @NonNull
    private final ExecutorService mExecutor;

    @NonNull
    private final Handler mUiHandler;

    /**
     * Obtained from the service in the constructor and possibly null, which the always-update
     * start and stop methods check before use.
     */
    private final LocationManager mLocationManager;

    /**
     * UIスレッドで更新され他スレッドから参照されるためvolatileを付与
     */
    private volatile CountryType mCurrentCountryType;

    /**
     * Created at most once by startAlwaysUpdateIfNeeded; a non-null value also blocks a second
     * registration.
     */
    private AlwaysUpdateLocationListener mAlwaysUpdateLocationListener = null;

    /**
     * @param aService   Gatt Service Object
     * @param aUiHandler UIスレッドのHandler
     */
    public CountryJudgmentServer(@NonNull GattClientService aService, @NonNull Handler aUiHandler) {
        Log.d(Tag.OTHER, "CountryJudgmentServer Constractor! mUseWebAPIFlags=" + mUseWebAPIFlags + " mIsTestMode=" + mIsTestMode);
        mService = aService;
        mExecutor = Executors.newSingleThreadExecutor();
        mUiHandler = aUiHandler;
        // The service serves as the Context here; the first country is then assigned directly from
        // the OS time zone, without posting, so getCountryType has a value before any location or
        // Web API answer arrives.
        mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
        // 初期値は端末のタイムゾーンから判定
        mCurrentCountryType = getCountryTypeFromOsTimeZone();
    }

    /**
     * Order matters: one update runs immediately, repeats are then scheduled under the key
     * "private/country_judgment" (which close cancels by the same key), and last the passive
     * listener is attempted.
     */
    public void start() {
        Log.d(Tag.OTHER, "CountryJudgmentServer start()");
        update();
        mService.schedule("private/country_judgment", new Runnable() {
            @Override
            public void run() {
                update();
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL);
        // Silently does nothing without location permission; being public and guarded against
        // double registration, it can be called again later.
        startAlwaysUpdateIfNeeded();
    }

    /**
     * Scheduling stops first; shutdown then lets already queued Web API tasks finish, but makes
     * loadFromLocation return early and loadFromWebAPI answer NG; last, the passive listener is
     * removed.
     */
    public void close() {
        mService.cancel("private/country_judgment");
        mExecutor.shutdown();
        stopAlwaysUpdate();
    }

    /**
     * Returns the last value written on the UI thread; because writes are posted, a result just
     * computed elsewhere may not be visible yet.
     */
    public CountryType getCountryType() {
        return mCurrentCountryType;
    }

    /**
     * 緯度経度から国を判定する
     *
     * @param aService Gatt Service Object
     * @return 国
     */
    public static CountryType getCountryType(GattClientService aService, double aLatitude, double aLongitude) {

        // Synchronous, on the caller's thread. Decision order: TZLib by coordinates without the OS
        // check; an UNKNOWN there goes to the box test. Outside the box the answer is OTH. Inside
        // it, GeoPlugin by coordinates is tried when allowed, and then the OS time zone.
        CountryType resultTest = CountryType.UNKNOWN;
        // Test branch: the same chain, but TZLib runs with aJudgeJPKR true and GeoPlugin is tried
        // regardless of the flags; its result is only compared and logged at the end.
        if (mIsTestMode) {
            resultTest = getCountryTypeFromTZLib(aLatitude, aLongitude, false, true);
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + resultTest);
            if (resultTest == CountryType.UNKNOWN) {
                if (!isDeemedChina(aLatitude, aLongitude)) {
                    Log.d(Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
                    resultTest = CountryType.OTH;
                } else {
                    if (aService.isEnableDefaultNetwork()) {
                        resultTest = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
                        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin=" + resultTest);
                    } else {
                        Log.d(Tag.OTHER, "CountryJudgmentServer isEnableNetwork is false or not use geoPlugin.");
                    }
                    if (resultTest == CountryType.UNKNOWN) {
                        resultTest = getCountryTypeFromOsTimeZone();
                    }
                }
            }
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() resultCountryTypeTest=" + resultTest);
        } else {
            resultTest = CountryType.UNKNOWN;
        }

        // With aCheckOSTimeZone and aJudgeJPKR both false, TZLib returns UNKNOWN only when it is
        // unavailable, so the box and network steps run only in that case.
        CountryType resultCountryType = getCountryTypeFromTZLib(aLatitude, aLongitude, false, false);
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + resultCountryType);
        if (resultCountryType == CountryType.UNKNOWN) {
            if (!isDeemedChina(aLatitude, aLongitude)) {
                Log.d(Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
                resultCountryType = CountryType.OTH;
            } else {
                // Both a default network and the GEO_PLUGIN bit are needed; otherwise
                // resultCountryType stays UNKNOWN and the OS time zone decides, giving CN, TW, KR
                // or OTH.
                if (aService.isEnableDefaultNetwork() && ((mUseWebAPIFlags & WEB_API_GEO_PLUGIN) != 0)) {
                    resultCountryType = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
                    Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin=" + resultCountryType);
                } else {
                    Log.d(Tag.OTHER, "CountryJudgmentServer isEnableNetwork is false or not use geoPlugin.");
                }
                if (resultCountryType == CountryType.UNKNOWN) {
                    resultCountryType = getCountryTypeFromOsTimeZone();
                }
            }
        }
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() resultCountryType=" + resultCountryType);
        if (mIsTestMode) {
            if (resultCountryType.equals(resultTest)) {
                Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() TEST OK!");
            } else {
                Log.d(Tag.OTHER, "CountryJudgmentServer getCountryType() TEST Unmatch! result=" + resultCountryType + " resultTest=" + resultTest);
            }
        }
        return resultCountryType;
    }

    /**
     * @param service Gatt Service Object
     * @return countryType
     */
    public static CountryType getCountryTypeFromGeoPlugin(GattClientService service) {
        // NaN coordinates select the coordinate-less GeoPlugin request in the overload below.
        return getCountryTypeFromGeoPlugin(service, Double.NaN, Double.NaN);
    }

    /**
     * @param aService   Gatt Service Object
     * @param aLatitude  緯度情報
     *                   <p>aLongitude自体が無効な場合、aLatitudeも無効とみなす
     * @param aLongitude 経度情報
     *                   <p>aLatitude自体が無効な場合、aLongitudeも無効とみなす
     * @return countryType
     */
    public static CountryType getCountryTypeFromGeoPlugin(GattClientService aService, double aLatitude, double aLongitude) {
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromGeoPlugin Start! aLatitude=" + aLatitude + " aLongitude=" + aLongitude);
        CountryType result = CountryType.CN;
        // Either coordinate being NaN counts as no position, so (35.0, NaN) still uses the
        // coordinate-less request.
        if (Double.isNaN(aLatitude) || Double.isNaN(aLongitude)) {
            result = GeoPluginCountryAccessor.requestCountry();
        } else {
            result = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
        }
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromGeoPlugin Finish!");
        return result;
    }

    /**
     * Same as the TZLib step of getCountryType, with no OS check and no JP/KR split: the result is
     * CN, TW or OTH, or UNKNOWN only when TZLib is unavailable.
     */
    public static CountryType getCountryTypeFromTZLib(GattClientService aService, double aLatitude, double aLongitude) {
        return getCountryTypeFromTZLib(aLatitude, aLongitude, false, false);
    }

    /**
     * Gate for location-driven judgements: a null or stale fix gives UNKNOWN, so the caller falls
     * back to the Web API chain, while a fresh fix is judged with the OS time zone check switched
     * on.
     */
    private static CountryType getCountryTypeFromTZLib(@Nullable Location aLocation, boolean aJudgeJPKR) {
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib aLocation=" + aLocation);
        if (null == aLocation) {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Location is null!");
            return CountryType.UNKNOWN;
        }

        // Age is measured from the fix's elapsed-realtime timestamp; a fix 20 minutes old gives
        // 1,200,000,000,000 ns, above the 900,000,000,000 ns limit, so the result is UNKNOWN.
        long locPassedTime = SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos();
        Log.d(Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
        if (LOCATION_PASSED_TIME_NANOS < locPassedTime) {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Location is PassedTime!");
            return CountryType.UNKNOWN;
        }

        // With aCheckOSTimeZone true, TZLib's answer counts only if its offset agrees with the
        // device's zone.
        CountryType result = getCountryTypeFromTZLib(aLocation.getLatitude(), aLocation.getLongitude(), true, aJudgeJPKR);
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib() result=" + result);
        return result;
    }

    public static boolean isTestMode() {
        return mIsTestMode;
    }

    /**
     * @param aLatitude        緯度
     * @param aLongitude       経度
     * @param aCheckOSTimeZone OSのタイムゾーンで結果を判定する場合true
     * @param aJudgeJPKR       JP or KR判定（JP or KR判定が必要の場合、true)
     * @return CountryType OSのタイムゾーンで結果を判定する場合、条件不一致でUNKNOWN、その他の場合は判定した国
     */
    private static CountryType getCountryTypeFromTZLib(double aLatitude, double aLongitude, boolean aCheckOSTimeZone, boolean aJudgeJPKR) {
        // TzLibApi is queried for the coordinates at the date from TimeCorrectInfo.currentDate(),
        // set in a UTC calendar. Rules apply in order: unavailable gives UNKNOWN; with
        // aCheckOSTimeZone, an offset differing from the OS raw offset gives UNKNOWN; radioId 3
        // gives CN; offset 480 with radioId 2 gives TW; with aJudgeJPKR, offset 540 with radioId 2
        // gives UNKNOWN; anything else gives OTH.
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Lat=" + aLatitude + " Lng=" + aLongitude + " aCheckOSTimeZone=" + aCheckOSTimeZone + " aJudgeJPKR=" + aJudgeJPKR);
        int lCgmtOffset = 0;
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        // OSの時計の日時をセット
        calendar.setTime(TimeCorrectInfo.getInstance().currentDate());
        // The result carries both outputs, gmtOffsetMinutes and radioId; neither is read when
        // isAvailable is false.
        TzLibApi.TimeZoneResult lRetRadioId = TzLibApi.getInstance().getTimeZoneResult(aLatitude, aLongitude, calendar);
        if (!lRetRadioId.isAvailable) {
            Log.d(Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() cannot access tzlib.");
            return CountryType.UNKNOWN;
        }
        lCgmtOffset = lRetRadioId.gmtOffsetMinutes;
        if (aCheckOSTimeZone) {
            // OSのタイムゾーンのオフセットとTime Zone Libのオフセットが異なるかを判定
            TimeZone defaultTimeZone = TimeCorrectInfo.getDeviceTimeZone();
            // getRawOffset excludes daylight saving, so a device zone at UTC+8 gives 480, and
            // TZLib must also report 480 for the judgement to continue.
            int osOffset = (int) TimeUnit.MILLISECONDS.toMinutes(defaultTimeZone.getRawOffset());
            Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone os=" + osOffset + ", tzlib=" + lCgmtOffset + ", radioId=" + lRetRadioId.radioId);
            if (osOffset != lCgmtOffset) {
                Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.UNKNOWN");
                return CountryType.UNKNOWN;
            }
        } else {
            Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone  tzlib=" + lCgmtOffset + ", radioId=" + lRetRadioId.radioId);
        }
        // Examples: radioId 3 gives CN whatever the offset; offset 480 with radioId 2 gives TW;
        // offset 540 with radioId 2 gives OTH, or UNKNOWN when aJudgeJPKR is set, leaving the
        // decision to the caller's fallbacks.
        if (lRetRadioId.radioId == 3) {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.CN");
            return CountryType.CN;
        } else if (lCgmtOffset == TimeUnit.HOURS.toMinutes(8) && lRetRadioId.radioId == 2) {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.TW");
            return CountryType.TW;
        } else if (aJudgeJPKR && lCgmtOffset == TimeUnit.HOURS.toMinutes(9) && lRetRadioId.radioId == 2) {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.UNKNOWN(JP or KR)");
            return CountryType.UNKNOWN;
        } else {
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.OTH");
            return CountryType.OTH;
        }
    }

    /**
     * Inclusive box, with bounds as compared here: latitude 18 to 54 and longitude 72 to 135.
     * Inside it, callers go on to GeoPlugin and the OS time zone; outside it, they settle on OTH.
     * For example, (18.0, 135.0) is inside and (17.9, 100.0) is outside.
     */
    private static boolean isDeemedChina(double aLatitude, double aLongitude) {
        if (DEEMED_CHINA_JUDGE_SOUTH <= aLatitude && aLatitude <= DEEMED_CHINA_JUDGE_NORTH
            && DEEMED_CHINA_JUDGE_EAST <= aLongitude && aLongitude <= DEEMED_CHINA_JUDGE_WEST) {
            return true;
        }
        return false;
    }

    private static final double DEEMED_CHINA_JUDGE_SOUTH = 18.0;
    private static final double DEEMED_CHINA_JUDGE_NORTH = 54.0;
    private static final double DEEMED_CHINA_JUDGE_EAST = 72.0;
    private static final double DEEMED_CHINA_JUDGE_WEST = 135.0;

    /**
     * Entry point of each update: the last known location is handed to GpsClient.loadLocation,
     * whose onLoad supplies the location to judge. The judging runs on a new thread because the
     * test-mode branch blocks on latches for up to 15 s each. A definite TZLib result is stored
     * directly; UNKNOWN goes through loadFromWebAPI, which stores its own result.
     */
    private void loadFromLocation() {
        // After close, no new load is started.
        if (mExecutor.isShutdown()) {
            return;
        }
        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation()");

        Location lastKnownLocation = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);

        final CountDownLatch latch1 = new CountDownLatch(1);
        final CountDownLatch latch2 = new CountDownLatch(1);

        new GpsClient(mService, mService.getServiceHandler(), GpsClient.UseType.OTHER).loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(final Location aLocation) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation() onLoad location=" + aLocation);
                        // The array slots let the anonymous callbacks write results back: slot 0
                        // holds the production result and slot 1 the test-mode result.
                        final CountryType[] countryType = {CountryType.UNKNOWN, CountryType.UNKNOWN};
                        // In schedule-timer log mode TZLib is skipped, so slot 0 stays UNKNOWN and
                        // the Web API chain always runs.
                        if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
                            countryType[0] = getCountryTypeFromTZLib(aLocation, false);
                        }
                        if (countryType[0] == CountryType.UNKNOWN) {
                            // latch1 is counted down in the callback even on NG; outside test mode
                            // nothing waits on it.
                            CountryJudgmentServer.this.loadFromWebAPI(new WebAPICallback() {
                                @Override
                                public void onResult(int aResultCode, CountryType aCountryType) {
                                    if (aResultCode == WebAPICallback.OK) {
                                        countryType[0] = aCountryType;
                                    }
                                    latch1.countDown();
                                }
                            });
                        } else {
                            CountryJudgmentServer.this.setCountryType(countryType[0]);
                            latch1.countDown();
                        }
                        // Test mode only: waits for the production chain, runs the JP/KR-aware
                        // TZLib judgement and, on UNKNOWN, loadFromWebAPITest, then logs whether
                        // both slots agree. A timed-out await returns instead of throwing, so
                        // after 15 s the comparison uses whatever the slots hold.
                        if (mIsTestMode) {
                            try {
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation latch1 start!");
                                latch1.await(15, TimeUnit.SECONDS);
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation latch1 end!");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
                                countryType[1] = getCountryTypeFromTZLib(aLocation, true);
                            }
                            if (countryType[1] == CountryType.UNKNOWN) {
                                CountryJudgmentServer.this.loadFromWebAPITest(new WebAPICallback() {
                                    @Override
                                    public void onResult(int aResultCode, CountryType aCountryType) {
                                        if (aResultCode == WebAPICallback.OK) {
                                            countryType[1] = aCountryType;
                                            latch2.countDown();
                                        }
                                    }
                                });
                            } else {
                                latch2.countDown();
                            }
                            try {
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation latch2 start!");
                                latch2.await(15, TimeUnit.SECONDS);
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation latch2 end!");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (countryType[0].equals(countryType[1])) {
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation TEST OK! result=" + countryType[0] + " resultTest=" + countryType[1]);
                            } else {
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromLocation TEST Unmatch! result=" + countryType[0] + " resultTest=" + countryType[1]);
                            }
                        }
                    }
                }).start();
            }
        }, lastKnownLocation);
    }

    /**
     * Fallback chain on the single worker thread, so GeoPlugin requests from the schedule and the
     * listener run one at a time. It tries coordinate-less GeoPlugin if the GEO_PLUGIN bit is set
     * and schedule-timer log mode is off. If the result is still UNKNOWN, it uses Maxmind when the
     * MAX_MIND bit is set, else the OS time zone. Each branch stores its result with
     * setCountryType before reporting OK.
     */
    private void loadFromWebAPI(@NonNull final WebAPICallback aCallback) {
        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI()");
        // NG is reported synchronously on the caller's thread; this is the only NG path.
        if (mExecutor.isShutdown()) {
            aCallback.onResult(WebAPICallback.NG, CountryType.UNKNOWN);
            return;
        }
        // workerスレッドで実行
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CountryType geoPluginResult = CountryType.UNKNOWN;
                if ((mUseWebAPIFlags & WEB_API_GEO_PLUGIN) != 0 && !CasioLibPrefs.isScheduleTimerLogMode(mService)) {
                    Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() GeoPlugin requestCountry!");
                    // 位置情報を指定せずにGeoPluginを実行
                    geoPluginResult = GeoPluginCountryAccessor.requestCountry();
                } else {
                    Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() not use geoPlugin.");
                }
                if (geoPluginResult == CountryType.UNKNOWN) {
                    // GeoPluginで国の判定ができなかった場合Maxmindを使用
                    if ((mUseWebAPIFlags & WEB_API_MAX_MIND) != 0) {
                        // The Maxmind request is started from the UI handler's thread, and its
                        // result, storing and callback come through the Maxmind listener rather
                        // than on the worker thread.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() Maxmind requestCountry!");
                                MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
                                    @Override
                                    public void onCountryTypeResult(CountryType aMaxmindResult) {
                                        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() onCountryTypeResult aMaxmindResult=" + aMaxmindResult);
                                        // A Maxmind UNKNOWN falls back to the OS time zone, so the
                                        // stored value is never UNKNOWN on this branch.
                                        if (aMaxmindResult == CountryType.UNKNOWN) {
                                            CountryType osTimeZoneCountry = getCountryTypeFromOsTimeZone();
                                            Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() onCountryTypeResult getCountryTypeFromOsTimeZone()=" + osTimeZoneCountry);
                                            setCountryType(osTimeZoneCountry);
                                            aCallback.onResult(WebAPICallback.OK, osTimeZoneCountry);
                                        } else {
                                            setCountryType(aMaxmindResult);
                                            aCallback.onResult(WebAPICallback.OK, aMaxmindResult);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // TimeZoneから取得し国判定
                        CountryType osTimeZoneCountry = getCountryTypeFromOsTimeZone();
                        // With the flags at NONE or GEO_PLUGIN alone, a failed or skipped
                        // GeoPlugin lookup ends here, so the stored result is CN, TW, KR or OTH.
                        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() not use Maxmind getCountryTypeFromOsTimeZone()=" + osTimeZoneCountry);
                        setCountryType(osTimeZoneCountry);
                        aCallback.onResult(WebAPICallback.OK, osTimeZoneCountry);
                    }
                } else {
                    setCountryType(geoPluginResult);
                    aCallback.onResult(WebAPICallback.OK, geoPluginResult);
                }
            }
        });
    }

    /**
     * Test counterpart of loadFromWebAPI: GeoPlugin and then Maxmind run regardless of
     * mUseWebAPIFlags (GeoPlugin is still skipped in schedule-timer log mode), and nothing is
     * stored with setCountryType, so the current country is unaffected.
     */
    private void loadFromWebAPITest(@NonNull final WebAPICallback aCallback) {
        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest()");
        if (mExecutor.isShutdown()) {
            aCallback.onResult(WebAPICallback.NG, CountryType.UNKNOWN);
            return;
        }
        // workerスレッドで実行
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CountryType geoPluginResult = CountryType.UNKNOWN;
                if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
                    Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() GeoPlugin requestCountry!");
                    // 位置情報を指定せずにGeoPluginを実行
                    geoPluginResult = GeoPluginCountryAccessor.requestCountry();
                } else {
                    Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() not use geoPlugin.");
                }
                if (geoPluginResult == CountryType.UNKNOWN) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() Maxmind requestCountry!");
                            MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
                                @Override
                                public void onCountryTypeResult(CountryType aMaxmindResult) {
                                    Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() onCountryTypeResult aMaxmindResult=" + aMaxmindResult);
                                    if (aMaxmindResult == CountryType.UNKNOWN) {
                                        CountryType osTimeZoneCountry = getCountryTypeFromOsTimeZone();
                                        Log.d(Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() onCountryTypeResult getCountryTypeFromOsTimeZone()=" + osTimeZoneCountry);
                                        aCallback.onResult(WebAPICallback.OK, osTimeZoneCountry);
                                    } else {
                                        aCallback.onResult(WebAPICallback.OK, aMaxmindResult);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    aCallback.onResult(WebAPICallback.OK, geoPluginResult);
                }
            }
        });
    }

    /**
     * Every write to mCurrentCountryType goes through this post, so writes happen on the UI
     * handler's thread in posting order, and the volatile field makes them visible to readers on
     * other threads.
     */
    private void setCountryType(final CountryType aCountryType) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, "CountryJudgmentServer setCountryType() type=" + aCountryType);
                mCurrentCountryType = aCountryType;
            }
        });
    }

    /**
     * Single hook shared by start and the scheduled task.
     */
    private void update() {
        loadFromLocation();
    }

    public static void setTestMode(boolean aIsTest) {
        mIsTestMode = aIsTest;
    }

    /**
     * Accepts only 1, 2 or 3; any other value, such as 4 or -1, resets the flags to WEB_API_NONE
     * instead of keeping the previous setting. Only later lookups are affected.
     */
    public static void setWebAPIFlags(int aWebAPIFlags) {
        mUseWebAPIFlags = WEB_API_NONE;
        switch (aWebAPIFlags) {
            case WEB_API_GEO_PLUGIN:
                mUseWebAPIFlags = WEB_API_GEO_PLUGIN;
                break;
            case WEB_API_MAX_MIND:
                mUseWebAPIFlags = WEB_API_MAX_MIND;
                break;
            case WEB_API_GEO_PLUGIN | WEB_API_MAX_MIND:
                mUseWebAPIFlags = WEB_API_GEO_PLUGIN | WEB_API_MAX_MIND;
                break;
        }
        Log.d(Tag.OTHER, "CountryJudgmentServer　setWebAPIFlags=" + mUseWebAPIFlags);
    }

    public static int getWebAPIFlags() {
        return mUseWebAPIFlags;
    }

    /**
     * @param aService Gatt Service Object
     * @return 判定した国
     */
    public static CountryType getCountryTypeTest(GattClientService aService, double aLatitude, double aLongitude, boolean aIsTest) {
        // aIsTest selects the JP/KR-aware chain, where GeoPlugin by coordinates needs only a
        // default network and ignores the flags; otherwise the call is exactly getCountryType,
        // including that method's own test-mode logging.
        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() aLatitude=" + aLatitude + " aLongitude=" + aLongitude + " aIsTest=" + aIsTest);

        CountryType countryType = CountryType.CN;
        if (aIsTest) {
            countryType = getCountryTypeFromTZLib(aLatitude, aLongitude, false, true);
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() TZ Lib=" + countryType);
            if (countryType == CountryType.UNKNOWN) {
                if (!isDeemedChina(aLatitude, aLongitude)) {
                    Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() isDeemedChina is false.");
                    countryType = CountryType.OTH;
                } else {
                    CountryType resultCountryType = CountryType.UNKNOWN;
                    if (aService.isEnableDefaultNetwork()) {
                        resultCountryType = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
                        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() geoPlugin=" + resultCountryType);
                    } else {
                        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() isEnableNetwork is false or not use geoPlugin.");
                    }
                    if (resultCountryType == CountryType.UNKNOWN) {
                        countryType = getCountryTypeFromOsTimeZone();
                    } else {
                        countryType = resultCountryType;
                    }
                }
            }
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() countryType=" + countryType);
        } else {
            countryType = getCountryType(aService, aLatitude, aLongitude);
            Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() countryType=" + countryType);
        }
        return countryType;
    }

    /**
     * Only tells whether TZLib places the point in CN: TW and OTH both collapse to OTH, while CN
     * and UNKNOWN (TZLib unavailable) pass through unchanged. No box, network or OS time zone
     * fallback applies.
     */
    public static CountryType judgeChinaArea(GattClientService aService, double aLatitude, double aLongitude) {
        CountryType resultCountryType = getCountryTypeFromTZLib(aLatitude, aLongitude, false, false);

        Log.d(Tag.OTHER, "CountryJudgmentServer judgeChinaArea() TZ Lib=" + resultCountryType);
        if (resultCountryType != CountryType.CN && resultCountryType != CountryType.UNKNOWN) {
            resultCountryType = CountryType.OTH;
        }
        return resultCountryType;
    }

    public static void getCountryTypeFromMaxmind(final GattClientService aService, final IOnCountryTypeResultListener aListener) {
        // A new Handler on the main looper is created per call, so the Maxmind request always
        // starts on the main thread whichever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromMaxmind requestCountry Start!");
                MaxmindCountryAccessor.requestCountry(aService, new IOnCountryTypeResultListener() {
                    @Override
                    public void onCountryTypeResult(@Nullable CountryType aMaxmindResult) {
                        Log.d(Tag.OTHER, "CountryJudgmentServer getCountryTypeFromMaxmind onCountryTypeResult aMaxmindResult=" + aMaxmindResult);
                        aListener.onCountryTypeResult(aMaxmindResult);
                    }
                });
            }
        });
    }

    public interface IOnCountryTypeResultListener {
        void onCountryTypeResult(@NonNull CountryType aCountryType);
    }

    /**
     * Maps the device zone, as returned by DstWatchStateValuesCreator.getHTCityInfo, to CN, TW or
     * KR by exact ID match; everything else is OTH. It never returns UNKNOWN, which is why it
     * serves as the final step of each fallback chain.
     */
    public static CountryType getCountryTypeFromOsTimeZone() {
        String osTimeZoneId = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone()).getTimeZoneId();
        // 端末のタイムゾーンIDから国を判定
        CountryType osTimeZoneCountry = CountryType.OTH;
        // Each constant is compared first, so a null ID matches nothing and gives OTH; for
        // example, "Asia/Hong_Kong" is not listed and gives OTH, while the alias "PRC" gives CN.
        if ("Asia/Chongqing".equals(osTimeZoneId)
                || "Asia/Chungking".equals(osTimeZoneId)
                || "Asia/Harbin".equals(osTimeZoneId)
                || "Asia/Kashgar".equals(osTimeZoneId)
                || "Asia/Shanghai".equals(osTimeZoneId)
                || "Asia/Urumqi".equals(osTimeZoneId)
                || "PRC".equals(osTimeZoneId)) {
            osTimeZoneCountry = CountryType.CN;
        } else if ("Asia/Taipei".equals(osTimeZoneId) || "ROC".equals(osTimeZoneId)) {
            osTimeZoneCountry = CountryType.TW;
        } else if ("Asia/Seoul".equals(osTimeZoneId) || "ROK".equals(osTimeZoneId)) {
            osTimeZoneCountry = CountryType.KR;
        }
        Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromOsTimeZone() osTimeZoneId=" + osTimeZoneId + ", countryType=" + osTimeZoneCountry);
        return osTimeZoneCountry;
    }

    /**
     * Unregisters the passive listener if one was registered.
     */
    private void stopAlwaysUpdate() {
        if (null != mLocationManager && null != mAlwaysUpdateLocationListener) {
            mLocationManager.removeUpdates(mAlwaysUpdateLocationListener);
        }
    }

    /**
     * Registers at most one listener, and only with fine or coarse location permission. The
     * passive provider forwards only fixes obtained for other requests, so this starts no location
     * work of its own; updates use 3 h and 10 km minimums and arrive on the main looper.
     */
    public void startAlwaysUpdateIfNeeded() {
        if (null != mLocationManager && null == mAlwaysUpdateLocationListener && ((ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Log.d(Tag.OTHER, "CountryJudgmentServer startAlwaysUpdateIfNeeded()");
            mAlwaysUpdateLocationListener = new AlwaysUpdateLocationListener();
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, ALWAYS_UPDATE_MIN_TIME,
                    ALWAYS_UPDATE_MIN_DISTANCE, mAlwaysUpdateLocationListener, Looper.getMainLooper());
        }
    }

    /**
     * Runs on the main looper, so the TZLib judgement happens on the main thread; only the UNKNOWN
     * fallback moves to the worker executor.
     */
    public class AlwaysUpdateLocationListener implements LocationListener {

        private AlwaysUpdateLocationListener() {
        }

        @Override
        public void onLocationChanged(Location aLocation) {
            Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onLocationChanged location=" + aLocation);

            CountryType countryType = getCountryTypeFromTZLib(aLocation, false);
            if (countryType == CountryType.UNKNOWN) {
                // The callback is empty because loadFromWebAPI stores its result itself through
                // setCountryType.
                loadFromWebAPI(new WebAPICallback() {
                    @Override
                    public void onResult(int aResultCode, CountryType aCountryType) {
                    }
                });
            } else {
                setCountryType(countryType);
            }
        }

        /**
         * Status and provider changes are only logged; the registration is left unchanged.
         */
        @Override
        public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
            Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String aProvider) {
            Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String aProvider) {
            Log.d(Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderDisabled");
        }
    }
}
