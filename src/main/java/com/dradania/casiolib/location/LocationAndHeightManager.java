/*
 * Gets one location fix for a watch event, checks it against preference-driven filters, and stores
 * the result as a LocationResultInfo in the database before reporting it to listeners.
 * requestGetLocationFromGps makes a first attempt through requestLocationUpdatesOnGPS, which
 * listens on the network provider first and may retry on GPS. If that attempt yields no fix, a
 * second attempt runs through mService.wakeupDozeMode. Each attempt appends branch codes to a
 * shared sequence path and its elapsed time to a shared list. saveLocationResultInfoAndCallback
 * then does the country lookup on a single worker thread and posts the database insert and
 * callbacks to mHandler. The Kalman state, the last accepted speed and the run start time are
 * shared across requests, and close() cancels whatever is still pending.
 */
package com.dradania.casiolib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibApplicationApi;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.OneTimeRunnable;
import com.dradania.geographiclib.GeographicLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocationAndHeightManager {
    /**
     * Starting speed for a new KalmanLatLong, and the process value used whenever no nonzero speed
     * has been accepted yet.
     */
    private static final float DEFAULT_SPEED_METERS_PAR_SECOND = 3f;
    /**
     * A fix more than this many metres from the Kalman estimate fails the filter ("(filter17)"
     * when that filter is enabled).
     */
    private static final float KALMAN_FILTER_ALLOW_METERS = 60f;
    /**
     * Written under the external storage root by exportHistory, with tab-separated columns.
     */
    private static final String OUTPUT_HISTORY_FILE_NAME = "location_height_log.txt";

    private final GattClientService mService;
    /**
     * Timeout runnables are posted here, and the database insert and result callbacks are posted
     * here after the worker thread's country lookup.
     */
    private final Handler mHandler;
    /**
     * Single worker thread, so country lookups for successive results run one at a time in
     * submission order; close() shuts it down.
     */
    private final ExecutorService mExecutor;
    private final LocationManager mLocationManager;
    /**
     * Notified only through notifyOnPreservationLocationFinish; the copy-on-write list lets
     * listeners be added or removed while a notification loop runs.
     */
    private final List<IOnPreservationLocationListener> mListeners;
    /**
     * Every result saved by saveLocationResultInfoAndCallback reaches these listeners before the
     * requesting listener.
     */
    private final CopyOnWriteArrayList<IRequestFinishListener> mLocationResultListeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners currently registered with LocationManager. Each one is removed when its fix,
     * provider-disable or timeout ends the attempt, so close() only unregisters live ones.
     */
    private final CopyOnWriteArrayList<LocationListener> mPendingListeners = new CopyOnWriteArrayList<>();
    /**
     * Timeout runnables currently posted on mHandler, kept in step with mPendingListeners so
     * close() can cancel them.
     */
    private final CopyOnWriteArrayList<Runnable> mPendingTimeouts = new CopyOnWriteArrayList<>();
    /**
     * Created lazily on the first Kalman check and kept across requests; it is replaced with a
     * fresh filter after more than three consecutive rejections.
     */
    private KalmanLatLong mKalmanLatLong = null;
    /**
     * Speed of the last fix the Kalman check accepted. Zero, including a fix that reports no
     * speed, makes the next check use DEFAULT_SPEED_METERS_PAR_SECOND.
     */
    private float mCurrentSpeed = 0;
    /**
     * Elapsed-realtime milliseconds at the start of the latest requestLocationUpdatesOnGPS call.
     * Every new request overwrites it, and both elapsedSinceRunStart and the Kalman time step
     * measure from it.
     */
    private long mRunStartTimeInMillis = 0;

    public interface IOnPreservationLocationListener {
        void onPreservationLocationFinish(String deviceAddress, boolean success, LocationResultInfo resultInfo);
    }

    /**
     * Lets the location listener refer to the timeout runnable, to cancel it, before the timeout
     * body exists; that body needs the listener itself. setTask must be called before the runnable
     * is posted, because run() calls mTask directly.
     */
    public static final class SetTaskRunnable implements Runnable {
        private Runnable mTask;

        private SetTaskRunnable() {
        }

        @Override
        public void run() {
            mTask.run();
        }

        public void setTask(Runnable task) {
            mTask = task;
        }
    }

    public interface ILocationCallbackListener {
        /**
         * aLocation is null when the attempt ends without a fix. aRequestTime is milliseconds
         * since the run start, the configured timeout on timeout, or 0 on a permission failure.
         * aTimeout is true only from the timeout runnable.
         */
        void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout);
    }

    public interface IRequestFinishListener {
        void onRequestGetLocationFinish(LocationResultInfo resultInfo);
    }

    /**
     * One stored attempt result. NaN and null mark values that are absent, and exportHistory
     * prints those as "---".
     */
    public static final class LocationResultInfo {
        /**
         * The event decides which filters apply: SAVE skips the vertical check, CORRECT_ALTIMETER
         * skips the horizontal check and normally drops latitude and longitude. For SAVE,
         * CALCULATES and DEBUG, a missing fix is reported without being stored.
         */
        public static final int EVENT_RECEIVE_COMMAND_SAVE = 1;
        public static final int EVENT_RECEIVE_COMMAND_CALCULATES = 2;
        public static final int EVENT_CORRECT_ALTIMETER = 3;
        public static final int EVENT_DEBUG = 4;
        public String mDeviceAddress;
        public Calendar mCalendar = null;
        public int mEvent = -1;
        public double mLatitude = Double.NaN;
        public double mLongitude = Double.NaN;
        public double mAltitude = Double.NaN;
        public double mGeoidHeight = Double.NaN;
        public float mAccuracy = Float.NaN;
        public float mVerticalAccuracy = Float.NaN;
        public String mProvider = null;
        /**
         * Milliseconds each attempt took, one entry per attempt, in order.
         */
        public List<Long> mRequestTimeList = Collections.emptyList();
        /**
         * Comma-separated branch codes recorded by the request methods, for example "1B,4A,5A,7A".
         */
        public String mSequencePath = null;
        public String mErrorMessage = null;
        /**
         * Not set anywhere in this class, so it keeps the -1 default here.
         */
        public int mWatchResult = -1;

        /**
         * 緯度、経度、高度、取得日時、その他の情報から LocationResultInfo を生成する
         *
         * @param aLocation null を許容する
         * @param aUseGeoid latitude と longitude が使える前提
         * @return null になることはない
         */
        public static LocationResultInfo create(String aDeviceAddress, int aEvent, Location aLocation,
                                                boolean aUseGeoid, String aSequencePath,
                                                List<Long> aRequestTimeList, String aErrorMessage) {
            LocationResultInfo ret = new LocationResultInfo();
            ret.mDeviceAddress = aDeviceAddress;
            // The timestamp is taken when the record is built, from TimeCorrectInfo's clock as a
            // UTC calendar. It is not the fix's own time.
            ret.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
            ret.mEvent = aEvent;
            if (aLocation != null) {
                ret.mLatitude = aLocation.getLatitude();
                ret.mLongitude = aLocation.getLongitude();
                // Altitude stays NaN when the fix has none or reports exactly 0.
                if (hasAltitudeOf(aLocation)) {
                    ret.mAltitude = aLocation.getAltitude();
                    if (aUseGeoid) {
                        File egmFile = CasioLib.getInstance().getConfig().mEgmFile;
                        if (egmFile != null) {
                            // Turns the altitude into height above the geoid. For example, 100 m
                            // from the fix with a geoid height of 40 m stores 60 m. Without an EGM
                            // file, the fix's altitude is stored unchanged.
                            ret.mGeoidHeight = GeographicLib.getGeoidHeight(egmFile, ret.mLatitude, ret.mLongitude);
                            ret.mAltitude -= ret.mGeoidHeight;
                        } else {
                            Log.d(Tag.OTHER, "geoid data not found");
                        }
                    }
                }
                ret.mAccuracy = aLocation.getAccuracy();
                // NaN when the fix has no vertical accuracy or reports 0.
                ret.mVerticalAccuracy = verticalAccuracyOf(aLocation);
                ret.mProvider = aLocation.getProvider();
            }
            ret.mRequestTimeList = aRequestTimeList;
            ret.mSequencePath = aSequencePath;
            // A missing fix with no message gets "No Location". Otherwise the given message is
            // kept, so a good fix with a null message stores null.
            ret.mErrorMessage = (aLocation != null || aErrorMessage != null) ? aErrorMessage : "No Location";
            return ret;
        }

        @Override
        public String toString() {
            // Only a subset of the fields is printed.
            return "LocationResultInfo {address=" + mDeviceAddress +
                    ", calendar=" + CasioLibUtil.toString(mCalendar) +
                    ", event=" + mEvent +
                    ", lat=" + mLatitude +
                    ", lon=" + mLongitude +
                    ", alt=" + mAltitude +
                    ", watchResult=" + mWatchResult + "}";
        }
    }

    public LocationAndHeightManager(GattClientService aService, Handler aHandler) {
        mService = aService;
        mHandler = aHandler;
        mExecutor = Executors.newSingleThreadExecutor();
        mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
        mListeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(IOnPreservationLocationListener aListener) {
        mListeners.add(aListener);
    }

    public void addLocationResultListener(IRequestFinishListener aListener) {
        mLocationResultListeners.add(aListener);
    }

    /**
     * Unregisters every pending listener and cancels every pending timeout, so their callbacks
     * will not fire. shutdown() still lets already queued save tasks finish.
     */
    public void close() {
        for (LocationListener listener : mPendingListeners) {
            mLocationManager.removeUpdates(listener);
        }
        for (Runnable timeout : mPendingTimeouts) {
            mHandler.removeCallbacks(timeout);
        }
        mPendingListeners.clear();
        mPendingTimeouts.clear();
        mExecutor.shutdown();
    }

    /**
     * Loads the records matching condition, reverses the order the database helper returns, and
     * writes 11 tab-separated columns per record: time, event, latitude, longitude, altitude,
     * accuracy, vertical accuracy, provider, request times, sequence path and error.
     */
    public void exportHistory(String condition) {
        List<LocationResultInfo> infoList = CasioLib.getInstance().getDBHelper().getLocationResultInfoList(condition);
        Collections.reverse(infoList);
        List<List<String>> csvList = new ArrayList<>();
        for (LocationResultInfo info : infoList) {
            List<String> columnList = new ArrayList<>();
            columnList.add(CasioLibUtil.toString(info.mCalendar));
            columnList.add(String.valueOf(info.mEvent));
            columnList.add(Double.isNaN(info.mLatitude) ? "---" : String.valueOf(info.mLatitude));
            columnList.add(Double.isNaN(info.mLongitude) ? "---" : String.valueOf(info.mLongitude));
            columnList.add(Double.isNaN(info.mAltitude) ? "---" : String.valueOf(info.mAltitude));
            columnList.add(Float.isNaN(info.mAccuracy) ? "---" : String.valueOf(info.mAccuracy));
            columnList.add(Float.isNaN(info.mVerticalAccuracy) ? "---" : String.valueOf(info.mVerticalAccuracy));
            columnList.add(info.mProvider != null ? info.mProvider : "---");
            columnList.add(toStringFromRequestTime(info.mRequestTimeList));
            columnList.add(info.mSequencePath);
            columnList.add(info.mErrorMessage != null ? info.mErrorMessage : "---");
            csvList.add(columnList);
        }
        File file = new File(Environment.getExternalStorageDirectory(), OUTPUT_HISTORY_FILE_NAME);
        boolean success = CasioLibUtil.outputCsvFile(mService, file, csvList, "\t");
        Log.d(Tag.FILE, "LocationAndHeightManager#exportHistory() file=" + file + ", success=" + success);
    }

    /**
     * The static helpers below just forward to the private methods, so code inside anonymous
     * classes reaches them through an explicit manager instance.
     */
    public static String getLocationFilterError(LocationAndHeightManager aLocationAndHeightManager, Location aLocation, int aEvent) {
        return aLocationAndHeightManager.checkLocationFilter(aLocation, aEvent);
    }

    public static boolean hasLocationPermission(LocationAndHeightManager aLocationAndHeightManager) {
        return aLocationAndHeightManager.checkSelfPermission();
    }

    public static long elapsedSinceRunStart(LocationAndHeightManager aLocationAndHeightManager) {
        return aLocationAndHeightManager.getTimeFromLastRunStartTime();
    }

    public static boolean checkLocationAccessPermitted(LocationAndHeightManager aLocationAndHeightManager, ILocationCallbackListener listener) {
        return aLocationAndHeightManager.isLocationAccessPermitted(listener);
    }

    private String checkLocationFilter(Location aLocation, int aEvent) {
        return checkLocationFilter(aLocation, aEvent, true);
    }

    /**
     * Returns null when the fix passes, or the code of the first check it fails, in this order:
     * age (14), horizontal accuracy (15), vertical accuracy (16), Kalman (17). A preference equal
     * to MIN_VALUE means that check is not set. Each limit fails at equality: with a horizontal
     * limit of 50 and an accuracy of 50.0, the result is "(filter15)".
     */
    private String checkLocationFilter(Location aLocation, int aEvent, boolean aFeedKalman) {
        long filterTime = CasioLibPrefs.getLocationAndHeightTimeFilter(mService);
        int filterHorizontal = CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mService);
        int filterVertical = CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mService);
        boolean enabledKalmanFilter = CasioLibPrefs.getLocationAndHeightKalmanFilter(mService);
        // Age of the fix in milliseconds on the elapsed-realtime clock. For example, with a time
        // filter of 30000 a fix 45000 ms old returns "(filter14)".
        long locationAge = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()
                - aLocation.getElapsedRealtimeNanos());
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() timeFilter=" + filterTime / 1e3f
                + ", locationAge=" + locationAge / 1e3f);
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() aEvent=" + aEvent +
                " accuracy=" + aLocation.getAccuracy());
        // 取得した位置情報の取得時刻判定（設定があり、Filterを満たしていない場合）
        if (filterTime != Long.MIN_VALUE && filterTime <= locationAge) {
            // Filter14
            return "(filter14)";
        }
        // Altimeter correction needs only height, so horizontal accuracy is not checked for it.
        if (aEvent != LocationResultInfo.EVENT_CORRECT_ALTIMETER) {
            float accuracy = aLocation.getAccuracy();
            Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() " +
                    "horizontalAccuracyFilter=" + filterHorizontal + ", accuracy=" + accuracy);
            // 取得した位置情報の精度判定（設定があり、Filterを満たしていない場合）
            if (filterHorizontal != Integer.MIN_VALUE && filterHorizontal <= accuracy) {
                // Filter15
                return "(filter15)";
            }
        }
        // A fix with no usable vertical accuracy (NaN) always passes this check.
        if (aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE) {
            float verticalAccuracy = verticalAccuracyOf(aLocation);
            Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() verticalAccuracyFilter" +
                    "=" + filterVertical + ", verticalAccuracy=" + verticalAccuracy);
            // 取得した位置情報の垂直精度判定（設定があり、Filterを満たしていない場合）
            if (filterVertical != Integer.MIN_VALUE && !Float.isNaN(verticalAccuracy)
                    && filterVertical <= verticalAccuracy) {
                // Filter16
                return "(filter16)";
            }
        }
        // When aFeedKalman is set, the Kalman filter is fed on every call that reaches this point,
        // even when the preference disables it; in that case only its verdict is ignored. The
        // location listener passes false, since its caller runs the filter on the same fix again.
        boolean passKalmanFilter = !aFeedKalman || checkKalmanFilter(aLocation);
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() kalmanFilter=" + enabledKalmanFilter
                + ", passKalmanFilter=" + passKalmanFilter);
        // The Kalman verdict rejects a fix only when the preference enables it.
        if (enabledKalmanFilter && !passKalmanFilter) {
            // Filter17
            return "(filter17)";
        }
        return null;
    }

    private boolean checkSelfPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(mService, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mService, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private long getTimeFromLastRunStartTime() {
        // Milliseconds since the latest run start, with both values on the elapsed-realtime clock.
        return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mRunStartTimeInMillis;
    }

    private static String getTimeoutErrorMessage() {
        // Filter18
        return "(filter18)";
    }

    private static float getVerticalAccuracy(Location aLocation) {
        // A reported vertical accuracy of exactly 0 is treated as missing.
        if (aLocation.hasVerticalAccuracy()
                && aLocation.getVerticalAccuracyMeters() != 0) {
            return aLocation.getVerticalAccuracyMeters();
        } else {
            return Float.NaN;
        }
    }

    public static float verticalAccuracyOf(Location aLocation) {
        return getVerticalAccuracy(aLocation);
    }

    public static String timeoutErrorMessage() {
        return getTimeoutErrorMessage();
    }

    private void notifyLocationResultListeners(LocationResultInfo aResultInfo) {
        for (IRequestFinishListener listener : mLocationResultListeners) {
            listener.onRequestGetLocationFinish(aResultInfo);
        }
    }

    public static void notifyLocationResult(LocationAndHeightManager aLocationAndHeightManager, LocationResultInfo aResultInfo) {
        aLocationAndHeightManager.notifyLocationResultListeners(aResultInfo);
    }

    public void notifyOnPreservationLocationFinish(String aDeviceAddress, boolean aResult, LocationResultInfo aLocationResultInfo) {
        // Called from outside this class; nothing in this class calls it.
        for (IOnPreservationLocationListener listener : mListeners) {
            listener.onPreservationLocationFinish(aDeviceAddress, aResult, aLocationResultInfo);
        }
    }

    private static boolean hasAltitude(Location aLocation) {
        // an altitude of exactly 0 is treated as missing
        return aLocation.hasAltitude() && aLocation.getAltitude() != 0.0D;
    }

    /**
     * Fixes without altitude get an "h" in the sequence path, and their stored altitude stays NaN.
     */
    public static boolean hasAltitudeOf(Location aLocation) {
        return hasAltitude(aLocation);
    }

    public static void requestLocationOnDoze(LocationAndHeightManager aLocationAndHeightManager,
                                             final String aDeviceAddress, final int aEvent,
                                             final IRequestFinishListener aListener, final StringBuilder aSequencePath,
                                             final List<Long> aRequestTimes) {
        aLocationAndHeightManager.requestGetLocationOnDozeFromGps(
                aDeviceAddress, aEvent, aListener, aSequencePath, aRequestTimes);
    }

    /**
     * @return true if service have location access permitted.
     */
    private boolean isLocationAccessPermitted(ILocationCallbackListener listener) {
        if (!mService.isLocationAccessPermitted()) {
            CasioLibUtil.notifyMessage(mService, mService.getString(R.string.lib_location_access_fallback_title_location_indicator),
                    mService.getString(R.string.lib_location_access_fallback_text),
                    14);
            listener.onLocationCallback(null, 0, false);
            return false;
        }
        return true;
    }

    public static void requestLocationUpdatesOnGps(LocationAndHeightManager aLocationAndHeightManager,
                                                   ILocationCallbackListener aCallbackListener, int aEvent) {
        aLocationAndHeightManager.requestLocationUpdatesOnGPS(aCallbackListener, aEvent);
    }

    public static void saveResultAndCallback(LocationAndHeightManager aLocationAndHeightManager, String aDeviceAddress, int aEvent,
                                             Location aLocation, String aSequencePath, List<Long> aRequestTimes, String aErrorMessage,
                                             IRequestFinishListener aListener) {
        aLocationAndHeightManager.saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation,
                aSequencePath, aRequestTimes, aErrorMessage, aListener);
    }

    /**
     * Second attempt, run as a task given to mService.wakeupDozeMode. It appends to the same
     * sequence path and time list as the first attempt. Codes: 4A for a fix, 4B for none; 5A or 5B
     * for pass or fail of the filters; "h" for no altitude; then 7A for success or 6A for failure.
     */
    private void requestGetLocationOnDozeFromGps(final String aDeviceAddress, final int aEvent,
                                                 final IRequestFinishListener aListener,
                                                 final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
        Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps start! aEvent=" + aEvent);
        OneTimeRunnable task = new OneTimeRunnable() {
            @Override
            public void runTask() {
                LocationAndHeightManager.requestLocationUpdatesOnGps(LocationAndHeightManager.this, new ILocationCallbackListener() {
                    @Override
                    public void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout) {
                        aRequestTimes.add(aRequestTime);
                        String errorMessage = null;
                        if (aLocation != null) {
                            aSequencePath.append(",4A");
                            // This check feeds the Kalman filter with the fix.
                            errorMessage = getLocationFilterError(LocationAndHeightManager.this, aLocation, aEvent);
                            Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps() checkLocationFilter on updated" +
                                    " errorMessage=" + errorMessage);
                            aSequencePath.append(errorMessage == null ? ",5A" : ",5B");
                            if (!hasAltitudeOf(aLocation)) {
                                aSequencePath.append("h");
                            }
                        } else {
                            aSequencePath.append(",4B");
                            // Only a timeout sets an error here. A null fix from a permission
                            // failure or a disabled provider keeps a null error, so the stored
                            // record reads "No Location".
                            if (aTimeout) {
                                errorMessage = LocationAndHeightManager.timeoutErrorMessage();
                            }
                        }
                        aSequencePath.append(aLocation != null && errorMessage == null ? ",7A" : ",6A");
                        LocationAndHeightManager.saveResultAndCallback(LocationAndHeightManager.this, aDeviceAddress, aEvent,
                                aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
                    }
                }, aEvent);
            }
        };
        mService.wakeupDozeMode(task);
    }

    /**
     * Reads the last known location through GpsClient for the OTHER use type and logs it.
     */
    private Location getLastKnownLocation() {
        Location ret = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);
        Log.d(Tag.OTHER, "LocationAndHeightManager#getLastKnownLocation() ret=" + ret);
        return ret;
    }

    /**
     * Runs the fix through the shared Kalman filter and reports whether the measured fix lies
     * within 60 m of the filter's estimate. The time step is the fix's elapsed-realtime
     * milliseconds minus the run start.
     */
    private boolean checkKalmanFilter(Location location) {
        if (mKalmanLatLong == null) {
            mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
        }
        long timeInMillis = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
        long elapsedTime = timeInMillis - mRunStartTimeInMillis;
        float Qvalue;

        // For example, after an accepted fix moving at 1.5 m/s the next step uses 1.5. After an
        // accepted fix reporting no speed (0) it uses 3.
        Qvalue = mCurrentSpeed == 0 ? DEFAULT_SPEED_METERS_PAR_SECOND : mCurrentSpeed;

        mKalmanLatLong.Process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), elapsedTime, Qvalue);
        double predictedlat = mKalmanLatLong.get_lat();
        double predictedlng = mKalmanLatLong.get_lng();

        Location predictedLocation = new Location("");//provider name is unecessary
        predictedLocation.setLatitude(predictedlat);
        predictedLocation.setLongitude(predictedlng);
        float predictedDeltaInMeters = predictedLocation.distanceTo(location);
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() predictedLocation=" + predictedLocation);
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() locationTime=" + (timeInMillis / 1e3f) +
                ", elapsedTime=" + (elapsedTime / 1e3f) + ", Qvalue=" + Qvalue + ", delta=" + predictedDeltaInMeters);

        // For example, an estimate 75 m from the fix is rejected. The fourth rejection in a row
        // (count 4 > 3) discards the filter, so the next fix starts a fresh one.
        if (predictedDeltaInMeters > KALMAN_FILTER_ALLOW_METERS) {
            Log.d(Tag.OTHER, "Kalman Filter detects mal GPS, we should probably remove this from track");
            mKalmanLatLong.consecutiveRejectCount += 1;
            if (mKalmanLatLong.consecutiveRejectCount > 3) {
                mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
            }
            return false;
        }
        // An accepted fix clears the rejection streak and supplies the speed for the next check.
        mKalmanLatLong.consecutiveRejectCount = 0;
        Log.d(Tag.OTHER, "Location quality is good enough.");
        mCurrentSpeed = location.getSpeed();
        return true;
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdatesOnGPS(final ILocationCallbackListener aCallbackListener, final int aEvent) {
        Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() start! aEvent=" + aEvent);
        mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
        if (!checkSelfPermission()) {
            Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
            aCallbackListener.onLocationCallback(null, 0, false);
            return;
        }
        if (!isLocationAccessPermitted(aCallbackListener)) {
            return;
        }
        final SetTaskRunnable timeoutTask = new SetTaskRunnable();
        final LocationListener locationListener;
        locationListener = new LocationListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + aLocation.getProvider());
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() altitude=" + aLocation.getAltitude());
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + aLocation.hasVerticalAccuracy());
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + aLocation.getVerticalAccuracyMeters());
                // Stops listening and cancels the timeout as soon as one fix arrives, and drops
                // both from the pending lists so close() does not act on them again.
                LocationAndHeightManager.getHandler(LocationAndHeightManager.this).removeCallbacks(timeoutTask);
                LocationAndHeightManager.getLocationManager(LocationAndHeightManager.this).removeUpdates(this);
                mPendingListeners.remove(this);
                mPendingTimeouts.remove(timeoutTask);

                String provider = aLocation.getProvider();
                float accuracy = aLocation.getAccuracy();
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged aEvent=" + aEvent +
                        " provider=" + provider + " ac=" + accuracy);
                // The Kalman filter is not fed here, because the caller runs the full filter,
                // Kalman included, on the same fix.
                String checkResult = checkLocationFilter(aLocation, aEvent, false);
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged filter=" + checkResult);
                // Only a network fix that is too old or too inaccurate triggers a switch. For
                // example, a network fix with 120 m accuracy against a 50 m limit gives
                // "(filter15)", and the attempt moves to GPS if GPS is enabled.
                if (checkResult != null && (checkResult.contains("filter15") || checkResult.contains("filter14"))
                        && provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    if (LocationAndHeightManager.getLocationManager(LocationAndHeightManager.this).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (!checkLocationAccessPermitted(LocationAndHeightManager.this, aCallbackListener)) {
                            return;
                        }
                        long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(getService(LocationAndHeightManager.this));
                        int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(getService(LocationAndHeightManager.this));
                        long retryTimeout = CasioLibPrefs.getLocationAndHeightTimeout(getService(LocationAndHeightManager.this));
                        // The same listener and timeout runnable are tracked and posted again,
                        // with a fresh timeout. The run start is not reset, so the reported time
                        // includes the network phase.
                        mPendingListeners.add(this);
                        mPendingTimeouts.add(timeoutTask);
                        LocationAndHeightManager.getHandler(LocationAndHeightManager.this).postDelayed(timeoutTask, retryTimeout);
                        Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged Retry!"
                                + " nextProvider=" + LocationManager.GPS_PROVIDER);
                        if (LocationAndHeightManager.hasLocationPermission(LocationAndHeightManager.this)) {
                            LocationAndHeightManager.getLocationManager(LocationAndHeightManager.this).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    minimumTime, minimumDistance, this, Looper.getMainLooper());
                        } else {
                            Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() permission is denied.");
                            aCallbackListener.onLocationCallback(null, 0, false);
                            return;
                        }
                    } else {
                        // GPS OFFでNWが取れた場合は、TimeoutをいれずにNWの値をそのまま使う
                        aCallbackListener.onLocationCallback(aLocation, elapsedSinceRunStart(LocationAndHeightManager.this), false);
                        return;
                    }
                } else {
                    // Every other fix is delivered as is, including one failing the vertical check
                    // or a GPS fix failing age or accuracy. The caller applies the filters again.
                    aCallbackListener.onLocationCallback(aLocation, elapsedSinceRunStart(LocationAndHeightManager.this), false);
                }
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle extras) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
            }

            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
            }

            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");
                LocationAndHeightManager.getHandler(LocationAndHeightManager.this).removeCallbacks(timeoutTask);
                LocationAndHeightManager.getLocationManager(LocationAndHeightManager.this).removeUpdates(this);
                mPendingListeners.remove(this);
                mPendingTimeouts.remove(timeoutTask);
                aCallbackListener.onLocationCallback(null, elapsedSinceRunStart(LocationAndHeightManager.this), false);
            }
        };
        // The same timeout value is used for the first wait and reported as the request time when
        // that wait runs out.
        final long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
        timeoutTask.setTask(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() timeout.");
                LocationAndHeightManager.getLocationManager(LocationAndHeightManager.this).removeUpdates(locationListener);
                mPendingListeners.remove(locationListener);
                mPendingTimeouts.remove(timeoutTask);
                // Reports the configured timeout as the elapsed time, and the timeout flag is set.
                aCallbackListener.onLocationCallback(null, timeout, true);
            }
        });
        long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
        int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
        Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() minimumTime=" + minimumTime +
                ", minimumDistance=" + minimumDistance + ", timeout=" + timeout);
        // Android の測位では、NW位置情報を優先する
        String useProvider = "";
        // Network is tried first; GPS is used only when the network provider is disabled.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                useProvider = provider;
                break;
            }
        }
        if (useProvider.isEmpty()) {
            return;
        }
        // Tracked before registration, so close() can always undo both steps.
        mPendingListeners.add(locationListener);
        mPendingTimeouts.add(timeoutTask);
        mHandler.postDelayed(timeoutTask, timeout);
        Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() useProvider=" + useProvider
                + ", minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance + ", timeout=" + timeout);
        mLocationManager.requestLocationUpdates(useProvider, minimumTime, minimumDistance, locationListener,
                Looper.getMainLooper());
    }

    /**
     * Accessors used by the anonymous classes in this file.
     */
    public static Handler getHandler(LocationAndHeightManager aLocationAndHeightManager) {
        return aLocationAndHeightManager.mHandler;
    }

    public static LocationManager getLocationManager(LocationAndHeightManager aLocationAndHeightManager) {
        return aLocationAndHeightManager.mLocationManager;
    }

    public static GattClientService getService(LocationAndHeightManager aLocationAndHeightManager) {
        return aLocationAndHeightManager.mService;
    }

    /**
     * Skips saving when the event is SAVE, CALCULATES or DEBUG and there is no fix, and posts a
     * null result to aListener instead. A CORRECT_ALTIMETER attempt without a fix is still stored,
     * with its error. Otherwise the worker thread looks up the country of the fix, and mHandler
     * builds, stores and reports the record.
     */
    private void saveLocationResultInfoAndCallback(final String aDeviceAddress, final int aEvent, final Location aLocation,
                                                   final String aSequencePath, final List<Long> aRequestTimes, final String aErrorMessage,
                                                   final IRequestFinishListener aListener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if ((aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE ||
                        aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES ||
                        aEvent == LocationResultInfo.EVENT_DEBUG) && aLocation == null) {
                    LocationAndHeightManager.getHandler(LocationAndHeightManager.this).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Tag.OTHER, "LocationAndHeightManager#getAndSaveLocationResultInfo() cannot save");
                            aListener.onRequestGetLocationFinish(null);
                        }
                    });
                } else {
                    // The country lookup runs on the worker thread. A null fix gives a null
                    // country, so no conversion is done.
                    final CountryJudgmentServer.CountryType countryType = (aLocation == null ? null
                            : CountryJudgmentServer.getCountryType(getService(LocationAndHeightManager.this),
                            aLocation.getLatitude(), aLocation.getLongitude()));
                    // For a country of CN or UNKNOWN, the coordinates are converted by the
                    // application API before storing. Any other country keeps the fix as is.
                    final Location convertLocation = (countryType == CountryJudgmentServer.CountryType.CN
                            || countryType == CountryJudgmentServer.CountryType.UNKNOWN
                            ? CasioLibApplicationApi.getInstance().convertGPSLatLngToChinaLatLng(aLocation)
                            : aLocation);
                    LocationAndHeightManager.getHandler(LocationAndHeightManager.this).post(new Runnable() {
                        @Override
                        public void run() {
                            // Built with geoid correction on, so a stored altitude is height above
                            // the geoid whenever the EGM file is configured.
                            LocationResultInfo resultInfo = LocationResultInfo.create(
                                    aDeviceAddress, aEvent, convertLocation,
                                    true, aSequencePath, aRequestTimes, aErrorMessage);
                            if (aEvent == LocationResultInfo.EVENT_CORRECT_ALTIMETER && !CasioLib.getInstance().getConfig().mEnableSaveLatLngOnCorrectAltimeter) {
                                // 高度取得の場合は、位置情報は保存しない
                                resultInfo.mLatitude = Double.NaN;
                                resultInfo.mLongitude = Double.NaN;
                            }
                            // Storing comes first, then the shared result listeners, then the
                            // requesting listener.
                            CasioLib.getInstance().getDBHelper().insertLocationResultInfo(resultInfo);
                            LocationAndHeightManager.notifyLocationResult(LocationAndHeightManager.this, resultInfo);
                            aListener.onRequestGetLocationFinish(resultInfo);
                        }
                    });
                }
            }
        });
    }

    public void removeListener(IOnPreservationLocationListener aListener) {
        mListeners.remove(aListener);
    }

    public void removeLocationResultListener(IRequestFinishListener aListener) {
        mLocationResultListeners.remove(aListener);
    }

    /**
     * Entry point for one event. A first attempt with a fix records 1A, then 2A or 2B for the
     * filters, "h" for no altitude, and 7A or 6A, and is saved even when a filter failed. A first
     * attempt with no fix, for any reason, records 1B and hands the same builder and list to the
     * doze retry. For example, a timed-out first attempt followed by a good retry records
     * "1B,4A,5A,7A".
     */
    public void requestGetLocationFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
        Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps start! aEvent=" + aEvent);
        final StringBuilder sequencePath = new StringBuilder();
        final List<Long> requestTimes = new ArrayList<>();
        requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
            @Override
            public void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps onLocationCallback!" +
                        " aLocation=" + aLocation + " aRequestTime=" + aRequestTime + " aTimeout=" + aTimeout);
                requestTimes.add(aRequestTime);
                if (aLocation == null) {
                    sequencePath.append("1B");
                    requestLocationOnDoze(LocationAndHeightManager.this,
                            aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
                } else {
                    sequencePath.append("1A");
                    // This check feeds the Kalman filter with the fix.
                    String errorMessage = getLocationFilterError(LocationAndHeightManager.this, aLocation, aEvent);
                    Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps() checkLocationFilter on updated" +
                            " errorMessage=" + errorMessage);
                    sequencePath.append(errorMessage == null ? ",2A" : ",2B");
                    if (!hasAltitudeOf(aLocation)) {
                        sequencePath.append("h");
                    }
                    sequencePath.append(errorMessage == null ? ",7A" : ",6A");
                    saveResultAndCallback(LocationAndHeightManager.this, aDeviceAddress, aEvent, aLocation,
                            sequencePath.toString(), requestTimes, errorMessage, aListener);
                }
            }
        }, aEvent);
    }

    /**
     * Formats each time as seconds, joined by "+". For example, [30000, 4200] becomes
     * "30.0s+4.2s", and an empty list becomes "-".
     */
    private static final String toStringFromRequestTime(List<Long> aRequestTimeList) {
        if (aRequestTimeList.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (long requestTime : aRequestTimeList) {
            if (sb.length() != 0) {
                sb.append("+");
            }
            sb.append(requestTime / 1e3f);
            sb.append("s");
        }
        return sb.toString();
    }
}
