/*
 * Bridges Flutter method-channel calls to country lookups, time-zone/DST queries and
 * location-setting state. Answers go back either as the direct method reply or as events whose
 * names are prefixed with "LocationManager.". receiveMethod sends each method name to a private
 * handler, and coordinate requests read "Latitude" and "Longitude" from the argument map. Slow
 * lookups leave the calling thread in one of three ways: a raw thread that later fires
 * OnGetCountryCodeCompleted, an executor whose Future is awaited and answered on the main looper,
 * or a CountryJudgmentServer listener callback. Every country lookup converts its CountryType with
 * getStringFromContryCode, and some first return the stored test country code when its preference
 * flag is on.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LocationManager implements LocationSettings.IOnStateChangeListener {

    static final double INVALID_MAP_POINT = 0.0;
    /**
     * Built lazily by getInstance on first use, which is also the moment the constructor registers
     * the location-settings listener.
     */
    private static LocationManager instance = null;

    /**
     * Returns the stored test code when the override is on. Otherwise it asks the service's
     * CountryJudgmentServer for its current country type, with no coordinates.
     */
    private String getCountryCode() {
        if (useTestCountryCode()) return testContryCode();

        return getStringFromContryCode(Library.getInstance().mService.getCountryJudgmentServer().getCountryType());
    }

    /**
     * Fire-and-forget form. receiveMethod has already replied null, and the answer later reaches
     * Dart as LocationManager.OnGetCountryCodeCompleted with a single entry, e.g. {"CountryCode":
     * "KR"}.
     */
    private void getCountryCodeAsync() {
        new Thread(new Runnable() {
            public void run() {
                String countryCodeString = resolveCountryCode(LocationManager.this);
                LocationManager.dispatchCountryCodeEvent(LocationManager.this, "OnGetCountryCodeCompleted", buildCountryCodeResultMap(LocationManager.this, countryCodeString));
            }
        }).start();
    }

    /**
     * Coordinate-free form of the geo-plugin lookup. It waits for CountryJudgmentServer's return
     * value, so inside this class it is reached only through resolveCountryCodeFromGeoPlugin on a
     * pool thread.
     */
    private String getCountryCodeFromGeoPlugin() {
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromGeoPlugin IP Adress");
        return getStringFromContryCode(CountryJudgmentServer.getCountryTypeFromGeoPlugin(Library.getInstance().mService));
    }

    /**
     * Unlike getCountryCode(HashMap), this ignores the stored test-code override and passes the
     * caller's "IsTest" flag through with the coordinates.
     */
    private String getCountryCodeTest(HashMap call) {
        // These casts unbox from Object, so only boxed Double values work. An Integer value throws
        // ClassCastException, and a missing key throws NullPointerException.
        double latitude  = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");
        boolean isTest  = (boolean)call.get("IsTest");
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCode lat:"+latitude+",lng:"+longitude+",isTest="+isTest);
        return getStringFromContryCode(CountryJudgmentServer.getCountryTypeTest(Library.getInstance().mService, latitude, longitude, isTest));
    }

    /**
     * Prefixes the event name with "LocationManager." so Dart can route it. This one-argument form
     * sends no payload.
     */
    private void invokeEvent(String method) {
        CasioWatchLibPlugin.invokeEvent("LocationManager." + method, null);
    }

    /**
     * Same order as getCountryCode(HashMap): the test override first, then the coordinates. The
     * answer still passes through getStringFromContryCode, so it is one of CN, TW, KR, OTH or
     * Unknown.
     */
    private String judgeChinaArea(HashMap call) {
        if (useTestCountryCode())
            return testContryCode();

        CasioWatchLibPlugin.getApplicationContext();
        double latitude  = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");

        Log.d(Log.Tag.OTHER, "LocationManager.judgeChinaArea lat:"+latitude+",lng:"+longitude);
        return getStringFromContryCode(CountryJudgmentServer.judgeChinaArea(Library.getInstance().mService, latitude, longitude));
    }

    private void invokeEvent(String method, HashMap arguments) {
        CasioWatchLibPlugin.invokeEvent("LocationManager." + method, arguments);
    }

    /**
     * Coordinate form of getCountryCodeAsync(). If the map lacks a coordinate, the worker thread
     * ends with that exception and no completion event is sent, because the caller was already
     * answered with null.
     */
    private void getCountryCodeAsync(HashMap call) {
        new Thread(new Runnable() {
            public void run() {
                String countryCodeString = resolveCountryCodeFromMap(LocationManager.this, call);
                LocationManager.dispatchCountryCodeEvent(LocationManager.this, "OnGetCountryCodeCompleted", buildCountryCodeResultMap(LocationManager.this, countryCodeString));
            }
        }).start();
    }

    /**
     * Used when GetCountryCodeFromGeoPlugin carries a map. A null argument goes to the
     * no-coordinate overload instead.
     */
    private String getCountryCodeFromGeoPlugin(HashMap call) {
        double latitude  = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromGeoPlugin lat:"+latitude+",lng:"+longitude);
        return getStringFromContryCode(CountryJudgmentServer.getCountryTypeFromGeoPlugin(Library.getInstance().mService, latitude, longitude));
    }

    /**
     * The override check comes before any map access. So with the override on, even a null or
     * incomplete map yields the stored code.
     */
    private String getCountryCode(HashMap call) {
        if (useTestCountryCode())
            return testContryCode();

        CasioWatchLibPlugin.getApplicationContext();
        double latitude  = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCode lat:"+latitude+",lng:"+longitude);
        return getStringFromContryCode(CountryJudgmentServer.getCountryType(Library.getInstance().mService, latitude, longitude));
    }

    /**
     * The lookup is awaited on a pool thread and the reply is posted to the main thread. Flutter
     * gets either the code string or an error named by the exception class. Cast and unboxing
     * failures inside the callable arrive wrapped in ExecutionException.
     */
    private void getCountryCodeTest(final HashMap call, MethodChannel.Result result) {
        // A fresh cached pool per request. The lookup and the waiting task started by
        // replyOnMainThread both run on it, so the caller returns at once.
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        Future<String> future = cachedThreadPool.submit(new Callable<String>() {
            public String call() {
                return resolveCountryCodeTest(LocationManager.this, call);
            }
        });
        replyOnMainThread(cachedThreadPool, future, result);
    }

    /**
     * Same executor pattern as getCountryCodeTest, with the coordinate geo-plugin lookup as the
     * task.
     */
    private void getCountryCodeFromGeoPlugin(final HashMap call, MethodChannel.Result result) {
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        Future<String> future = cachedThreadPool.submit(new Callable<String>() {
            public String call() {
                return resolveCountryCodeFromGeoPluginMap(LocationManager.this, call);
            }
        });
        replyOnMainThread(cachedThreadPool, future, result);
    }

    /**
     * Same executor pattern. The task is judgeChinaArea, including its test-code short circuit, so
     * an enabled override answers without reading coordinates.
     */
    private void judgeChinaArea(final HashMap call, MethodChannel.Result result) {
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        Future<String> future = cachedThreadPool.submit(new Callable<String>() {
            public String call() {
                return resolveChinaAreaCode(LocationManager.this, call);
            }
        });
        replyOnMainThread(cachedThreadPool, future, result);
    }

    /**
     * Backs GetCountryCodeFromGeometry. Unlike GetCountryCodeFromGeometryAsync, the code comes
     * back as the method reply rather than as an event.
     */
    private void getCountryCode(final HashMap call, MethodChannel.Result result) {
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        Future<String> future = cachedThreadPool.submit(new Callable<String>() {
            public String call() {
                return resolveCountryCodeFromMap(LocationManager.this, call);
            }
        });
        replyOnMainThread(cachedThreadPool, future, result);
    }

    /**
     * Chosen when GetCountryCodeFromGeoPlugin arrives with a null argument.
     */
    private void getCountryCodeFromGeoPlugin(MethodChannel.Result result) {
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        Future<String> future = cachedThreadPool.submit(new Callable<String>() {
            public String call() {
                return resolveCountryCodeFromGeoPlugin(LocationManager.this);
            }
        });
        replyOnMainThread(cachedThreadPool, future, result);
    }

    /**
     * A second pool task blocks on future.get(), so neither the caller nor the main thread waits.
     * It then posts success or error through a main-looper Handler, because Flutter expects a
     * MethodChannel.Result to be answered on the platform thread.
     */
    private static void replyOnMainThread(ExecutorService cachedThreadPool, final Future<String> future, final MethodChannel.Result result) {
        // Created on the calling thread but bound to the main looper, so every post runs on the
        // main thread wherever it is made from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        cachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    // Waits with no timeout. An exception thrown by the lookup itself surfaces
                    // here wrapped in ExecutionException.
                    final String code = future.get();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            result.success(code);
                        }
                    });
                } catch (InterruptedException ex) {
                    Log.d(Log.Tag.OTHER, "catch" + ex.getMessage());
                    ex.printStackTrace();
                    postError(mainHandler, result, ex);
                } catch (ExecutionException ex) {
                    Log.d(Log.Tag.OTHER, "catch" + ex.getMessage());
                    ex.printStackTrace();
                    postError(mainHandler, result, ex);
                }
            }
        });
    }

    /**
     * The error code is the exception's class name. For a wrapped failure that is
     * java.util.concurrent.ExecutionException, while getMessage() holds the cause's toString(),
     * e.g. "java.lang.ClassCastException: ...".
     */
    private static void postError(Handler handler, final MethodChannel.Result result, final Exception ex) {
        handler.post(new Runnable() {
            public void run() {
                result.error(ex.getClass().getName(), ex.getMessage(), ex);
            }
        });
    }

    /**
     * Dereferences Library's mService, so the service must exist when getInstance is first called.
     */
    private LocationManager() {
        Library.getInstance().mService.getLocationSettings().addListener(this);
    }

    /**
     * The public static resolve, build, toCountryCodeString and dispatch helpers only forward to
     * private instance methods on the given instance. The anonymous runnables, callables and
     * listener in this class call through them.
     */
    public static String resolveCountryCode(LocationManager self) {
        return self.getCountryCode();
    }

    public static String resolveCountryCodeFromMap(LocationManager self, HashMap call) {
        return self.getCountryCode(call);
    }

    public static String resolveCountryCodeFromGeoPlugin(LocationManager self) {
        return self.getCountryCodeFromGeoPlugin();
    }

    public static String resolveCountryCodeFromGeoPluginMap(LocationManager self, HashMap call) {
        return self.getCountryCodeFromGeoPlugin(call);
    }

    public static String resolveCountryCodeTest(LocationManager self, HashMap call) {
        return self.getCountryCodeTest(call);
    }

    public static HashMap buildCountryCodeResultMap(LocationManager self, String value) {
        return self.getOnGetCountryCodeCompletedMap(value);
    }

    public static String toCountryCodeString(LocationManager self, CountryJudgmentServer.CountryType countryCode) {
        return self.getStringFromContryCode(countryCode);
    }

    /**
     * Callback form: receiveMethod replies null at once, and the code arrives later as
     * OnGetCountryCodeCompleted with the same CountryCode payload the async paths send. The test
     * override is not consulted here.
     */
    private void getCountryCodeFromMaxmind() {
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromMaxmind()");
        CountryJudgmentServer.getCountryTypeFromMaxmind( Library.getInstance().mService,
        new CountryJudgmentServer.IOnCountryTypeResultListener() {

            @Override
            public void onCountryTypeResult(CountryJudgmentServer.CountryType countryType) {
                String countryCodeString = toCountryCodeString(LocationManager.this, countryType);
                Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromMaxmind() countryCodeString="+countryCodeString);
                LocationManager.dispatchCountryCodeEvent(LocationManager.this, "OnGetCountryCodeCompleted", buildCountryCodeResultMap(LocationManager.this, countryCodeString));
            }
        });
    }

    /**
     * Needs no arguments and skips the test override; the country is judged from the OS time zone.
     */
    private String getCountryCodeFromOSTimeZone() {
        return getStringFromContryCode(CountryJudgmentServer.getCountryTypeFromOsTimeZone());
    }

    /**
     * Coordinate lookup through the time-zone library. It skips the test override and throws on a
     * missing or non-Double coordinate.
     */
    private String getCountryCodeFromTZLib(HashMap call) {
        double latitude  = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromTZLib lat:"+latitude+",lng:"+longitude);
        return getStringFromContryCode(CountryJudgmentServer.getCountryTypeFromTZLib(Library.getInstance().mService, latitude, longitude));
    }

    /**
     * Inverse of getStringFromContryCode for the four known codes. Matching is exact and
     * case-sensitive, so "cn" or "Unknown" gives UNKNOWN, and a null string throws
     * NullPointerException.
     */
    private CountryJudgmentServer.CountryType getCountryTypeFromString(String countryCode) {
        if(countryCode.equals("CN"))
            return CountryJudgmentServer.CountryType.CN;
        else if(countryCode.equals("TW"))
            return CountryJudgmentServer.CountryType.TW;
        else if(countryCode.equals("KR"))
            return CountryJudgmentServer.CountryType.KR;
        else if(countryCode.equals("OTH"))
            return CountryJudgmentServer.CountryType.OTH;
        else
            return CountryJudgmentServer.CountryType.UNKNOWN;
    }

    public static LocationManager getInstance() {
        if(instance == null)
            instance = new LocationManager();

        return instance;
    }

    /**
     * Payload of OnGetCountryCodeCompleted: a single CountryCode entry holding the string form.
     */
    private HashMap getOnGetCountryCodeCompletedMap(String value) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("CountryCode", value);
        return args;
    }

    /**
     * CN, TW, KR and OTH keep their names; any other CountryType, UNKNOWN included, becomes
     * "Unknown". That string maps back to UNKNOWN through getCountryTypeFromString's fallback.
     */
    private String getStringFromContryCode(CountryJudgmentServer.CountryType countryCode) {
        switch(countryCode) {
            case CN:
                return "CN";
            case TW:
                return "TW";
            case KR:
                return "KR";
            case OTH:
                return "OTH";
            default:
                return "Unknown";
        }
    }

    /**
     * Describes the time zone at a point, using DST data loaded for the GPW_2000 device type. It
     * returns the zone offset, DST difference, whether DST is in effect now, the rule, the current
     * UTC time, and the begin and end instants from the rule array. It runs on the calling thread,
     * including the data load.
     */
    private HashMap getTZLibInfo(HashMap call) {
        double latitude = (double)call.get("Latitude");
        double longitude = (double)call.get("Longitude");
        Log.d(Log.Tag.OTHER, "LocationManager.getTZLibInfo lat:" + latitude + ",lng:" + longitude);

        Context context = CasioWatchLibPlugin.getApplicationContext();
        DstIdData data = DstIdData.load(context, CasioLibUtil.DeviceType.GPW_2000);
        // A failed load returns an empty map, so Dart receives success with no keys rather than an
        // error.
        if(data == null) {
            return new HashMap();
        }

        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null, latitude, longitude, data);
        Log.d(Log.Tag.OTHER, "getTZLibInfo city:" + cityInfo.getCity() + " tzid:" + cityInfo.getTimeZoneId() + " cityApp:" + cityInfo.getDisplayCityForApp());

        DstRules rules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        long[] dstRules = rules.getDstRule(cityInfo, null);

        // One UTC "now" feeds both the isSummerTime check and the reported UTCTime, so the Dst
        // flag and the timestamp agree.
        Calendar utcTime = TimeCorrectInfo.getCommonCalendarUTC();
        boolean isDst = rules.isSummerTime(cityInfo, null, utcTime.getTimeInMillis());

        Calendar dstBegin = null;
        Calendar dstEnd = null;
        // Begin and End are set only when a rule array exists and its first two instants differ.
        // Equal instants count as no DST period, and both values stay null.
        if(dstRules != null && (dstRules[0] != dstRules[1])) {
            dstBegin = TimeCorrectInfo.getCommonCalendarUTC();
            dstBegin.setTimeInMillis(dstRules[0]);

            dstEnd = TimeCorrectInfo.getCommonCalendarUTC();
            dstEnd.setTimeInMillis(dstRules[1]);
        }

        HashMap<String, Object> args = new HashMap<String, Object>();
        // TimeZone, DstDiff and DstRule come from the city; Dst comes from the rules table at
        // utcTime.
        args.put("TimeZone", cityInfo.getTimeZone(null));
        args.put("DstDiff", cityInfo.getDstDiff(null));
        args.put("Dst", isDst);
        args.put("DstRule", cityInfo.getDstRule(null));
        args.put("UTCTime", CasioWatchLibUtil.getStringForInvoke(utcTime));
        args.put("Begin", CasioWatchLibUtil.getStringForInvokeInLocal(dstBegin));
        args.put("End", CasioWatchLibUtil.getStringForInvokeInLocal(dstEnd));

        return args;
    }

    /**
     * Web API flags and test mode live as static state in CountryJudgmentServer, so they are
     * shared by every caller, not held by this instance.
     */
    private int getWebAPIFlags() {
        return CountryJudgmentServer.getWebAPIFlags();
    }

    public static void dispatchCountryCodeEvent(LocationManager self, String eventType, HashMap eventData) {
        self.invokeEvent(eventType, eventData);
    }

    public static String resolveChinaAreaCode(LocationManager self, HashMap call) {
        return self.judgeChinaArea(call);
    }

    private boolean isTestMode() {
        return CountryJudgmentServer.isTestMode();
    }

    /**
     * "enable" needs both the settings switch on and location access permitted. The
     * onSettingsStateChange event reflects only the switch, so it can say "enable" while this
     * query says "disable".
     */
    private String locationManagerState() {
        if (Library.getInstance().mService.getLocationSettings().isEnabled() &&
            Library.getInstance().mService.isLocationAccessPermitted())
            return "enable";
        return "disable";
    }

    /**
     * Stored as a CountryType, so an unrecognised string such as "JP" is saved as UNKNOWN and read
     * back later as "Unknown".
     */
    private void setTestCountryCode(String countryCode) {
        CasioLibPrefs.setTestCountryCode(CasioWatchLibPlugin.getApplicationContext(), getCountryTypeFromString(countryCode));
    }

    private void setTestMode(boolean enable) {
        CountryJudgmentServer.setTestMode(enable);
    }

    /**
     * Turns on or off the override checked by getCountryCode() and judgeChinaArea, including
     * getCountryCode(HashMap). The code itself is stored separately by setTestCountryCode.
     */
    private void setUseTestCountryCode(boolean use) {
        CasioLibPrefs.setUseTestCountryCode(CasioWatchLibPlugin.getApplicationContext(), use);
    }

    private void setWebAPIFlags(int flag) {
        CountryJudgmentServer.setWebAPIFlags(flag);
    }

    /**
     * Read from preferences on each call, so a SetTestCountryCode takes effect on the next lookup.
     */
    private String testContryCode() {
        return getStringFromContryCode(CasioLibPrefs.getTestCountryCode(CasioWatchLibPlugin.getApplicationContext()));
    }

    private boolean useTestCountryCode() {
        return CasioLibPrefs.isUseTestCountryCode(CasioWatchLibPlugin.getApplicationContext());
    }


    // region LocationSettings.IOnStateChangeListener
    @Override
    public void onSettingsStateChange(boolean isEnabled) {
        // Carries only the new enabled flag, not the permission check that locationManagerState
        // also applies.
        HashMap<String, Object> args = new HashMap<String, Object> ();
        args.put("LocationManagerState", isEnabled ? "enable" : "disable");
        invokeEvent("OnLocationManagerStateUpdated", args);
    }
    // endregion

    public void receiveMethod(String method, Object call, MethodChannel.Result result) {
        // Dispatches on the exact method name. Plain handlers reply on the calling thread, the
        // executor-backed ones reply later on the main thread, and the *Async and Maxmind ones
        // reply null at once and report through an event. Unknown names get notImplemented.
        if(method.equals("LocationManagerState")) {
            result.success(locationManagerState());
        }
        else if(method.equals("IsNeedLocationEnabledForScan")) {
            result.success(CasioLibUtil.isNeedLocationSettingsForScan());
        }
        else if(method.equals("GetTZLibInfo")){
            result.success(getTZLibInfo((HashMap)call));
        }
        else if(method.equals("GetCountryCodeAsync")) {
            getCountryCodeAsync();
            result.success(null);
        }
        else if(method.equals("GetCountryCodeFromGeometryAsync")) {
            getCountryCodeAsync((HashMap)call);
            result.success(null);
        }
        else if(method.equals("GetCountryCode")) {
            result.success(getCountryCode());
        }
        else if(method.equals("GetCountryCodeFromTZLib")) {
            result.success(getCountryCodeFromTZLib((HashMap)call));
        }
        else if(method.equals("GetCountryCodeFromOSTimeZone")) {
            result.success(getCountryCodeFromOSTimeZone());
        }
        else if(method.equals("GetCountryCodeFromGeometry")) {
            getCountryCode((HashMap)call, result);
        }
        else if(method.equals("GetCountryCodeFromGeoPlugin")) {
            // Null selects the no-coordinate lookup; any other argument is cast to HashMap.
            if(call == null) {
                getCountryCodeFromGeoPlugin(result);
            }
            else {
                getCountryCodeFromGeoPlugin((HashMap) call, result);
            }
        }
        else if(method.equals("GetCountryCodeFromMaxmind")) {
            getCountryCodeFromMaxmind();
            result.success(null);
        } else if(method.equals("GetCountryCodeFromGeometryTest")) {
            getCountryCodeTest((HashMap)call, result);
        }
        else if(method.equals("JudgeChinaAreaFromGeometry")) {
            judgeChinaArea((HashMap)call, result);
        }
        else if(method.equals("UseTestCountryCode")) {
            result.success(useTestCountryCode());
        }
        else if(method.equals("SetUseTestCountryCode")) {
            // Unboxing the argument throws NullPointerException if Dart sends no value, and
            // ClassCastException for a non-bool.
            setUseTestCountryCode((boolean)call);
            result.success(null);
        }
        else if(method.equals("TestCountryCode")) {
            result.success(testContryCode());
        }
        else if(method.equals("SetTestCountryCode")) {
            // Any string is accepted here; unrecognised codes are stored as UNKNOWN.
            setTestCountryCode((String)call);
            result.success(null);
        }
        else if(method.equals("SetTestMode")) {
            setTestMode((boolean)call);
            result.success(null);
        } else if(method.equals("IsTestMode")) {
            result.success(isTestMode());
        } else if(method.equals("SetWebAPIFlags")) {
            // Needs a boxed Integer. Flutter's standard codec sends an int that does not fit in 32
            // bits as a Long, which fails this cast.
            setWebAPIFlags((int)call);
            result.success(null);
        } else if(method.equals("GetWebAPIFlags")) {
            result.success(getWebAPIFlags());
        } else {
            result.notImplemented();
        }
    }
}
