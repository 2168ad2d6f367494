/*
 * Keeps GPS location updates running while any of three features needs them: a step tracker with
 * an optional timed auto-stop, a per-watch mission log, and a per-watch run mode. Watch events
 * come in through the watch-data interface registered with the GattClientService, and step-tracker
 * changes come from public calls or an alarm broadcast. Each change updates a flag or per-device
 * map under mLock and then calls updateLoggingLocationsStatus, which starts or stops
 * LocationManager updates and notifies the service. Each fix gets coordinate-type and age extras
 * and is converted to GCJ-02 when logging started in China. The fix is then cached in the database
 * and, if it is accurate and fresh, used to write run-mode distance to connected watches.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R.string;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.RunModeLocationServer.State;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.dradania.casiolib.application.WatchDataManager.WatchDataType.SPLIT_QW5641;
import static com.dradania.casiolib.location.LocationBackground.MissionLogState.CONTINUE;
import static com.dradania.casiolib.location.LocationBackground.MissionLogState.NO_FUNCTION;
import static com.dradania.casiolib.location.LocationBackground.MissionLogState.START;
import static com.dradania.casiolib.location.LocationBackground.MissionLogState.STOP;
import static com.dradania.casiolib.location.RunModeLocationServer.State.CANNOT_STARTED;
import static com.dradania.casiolib.location.RunModeLocationServer.State.STARTED;
import static com.dradania.casiolib.location.RunModeLocationServer.State.STARTED_RESUMED;
import static com.dradania.casiolib.location.RunModeLocationServer.State.STOPPED;
import static com.dradania.casiolib.util.CasioLibUtil.DeviceType.GBA_900;
import static com.dradania.casiolib.util.CasioLibUtil.DeviceType.GBA_950;
import static com.dradania.casiolib.util.Log.Tag.OTHER;

/**
 * {@link LocationManager} を使用して歩数計・ミッションログ・ランモードの実行に必要な位置情報の取得を常駐させるクラス
 */
public class LocationBackground {
    /** {@link LocationListener} から受け取った現在地の座標タイプを入れるバンドルのキー */
    public static final String LOCATION_EXTRA_COORDINATE_TYPE = "coordinateType";

    /** {@link LocationListener} から受け取った現在地が測位してから経過した時間(秒)を入れるバンドルのキー */
    public static final String LOCATION_EXTRA_AGE_OF_GPS = "ageOfGPS";

    /** {@link #LOCATION_EXTRA_COORDINATE_TYPE} に入る、海外の座標を表す文字列定数 */
    private static final String COORDINATE_TYPE_WGS84 = "wgs84";

    /** {@link #LOCATION_EXTRA_COORDINATE_TYPE} に入る、中国の座標を表す文字列定数 */
    private static final String COORDINATE_TYPE_GCJ02 = "gcj02";

    /** 走行距離の計算に使える位置情報の精度の上限(メートル) */
    private static final float ACCURACY_LIMIT = 30F;

    /** 走行距離の計算に使える位置情報の測位からの経過時間の上限(秒) */
    private static final double AGE_OF_GPS_LIMIT = 10D;

    /** {@link LocationManager#requestLocationUpdates} に渡す位置情報の更新の最小時間(ミリ秒) */
    private static final long LOCATION_UPDATE_MIN_TIME_MS = 0L;

    /** {@link LocationManager#requestLocationUpdates} に渡す位置情報の更新の最小距離(メートル) */
    private static final float LOCATION_UPDATE_MIN_DISTANCE_M = 10F;

    /** 時計のミッションログ機能の動作状態が"動作しない"状態にあることを表す自作の定数 */
    private static final byte MISSION_LOG_COMMAND_ID_NO_FUNCTION = 0;

    /** 時計のミッションログ機能の動作状態が"記録開始"状態にあることを表す自作の定数 */
    private static final byte MISSION_LOG_COMMAND_ID_START = 1;

    /** 時計のミッションログ機能の動作状態が"記録持続"状態にあることを表す自作の定数 */
    private static final byte MISSION_LOG_COMMAND_ID_CONTINUE = 2;

    /** 時計のミッションログ機能の動作状態が"記録終了"状態にあることを表す自作の定数 */
    private static final byte MISSION_LOG_COMMAND_ID_STOP = 3;

    /** 歩数計停止タイミングを通知する {@link AlarmManager} の Action */
    private static final String ACTION_STOP_STEP_TRACKER = LocationBackground.class + ".action.STOP_STEP_TRACKER";

    /**
     * ミッションログモードの動作状態
     * <p>時計ごとの管理
     */
    public enum MissionLogState {
        /** ミッションログ機能が動作しない状態 */
        NO_FUNCTION,
        /** 記録開始 */
        START,
        /** 記録継続 */
        CONTINUE,
        /** 記録終了 */
        STOP,
    }

    /**
     * ランモードの動作状態
     * <p>時計ごとの管理
     */
    public static class RunModeState {
        /**
         * Denotes the current state of the RunMode.
         */
        RunModeLocationServer.State state;
        /**
         * Previous location.
         */
        Location previousLocation;
    }

    /**
     * 歩数計の自動停止を通知するリスナ
     */
    public interface IOnStepTrackerAutoStoppedListener {
        /**
         * 歩数計の自動停止を通知する
         */
        void onStepTrackerAutoStopped();
    }

    /**
     * ロック
     */
    private final Object mLock = new Object();

    /**
     * Coordinate converter.
     */
    private final CoordinateConverter mCoordinateConverter;

    /**
     * {@link GattClientService}
     */
    private final GattClientService mGattClientService;

    /**
     * {@link LocationManager}
     */
    private final LocationManager mLocationManager;

    /** 現在位置を取得をしているかを表すフラグ */
    private boolean isLoggingLocations = false;

    /** 歩数計が利用している状態かを表すフラグ */
    private boolean isStepTrackerRunning = false;

    /**
     * ミッションログモードの動作状態の {@link Map}
     */
    private final Map<String /* identifier */, MissionLogState> mMissionLogStateMap = new HashMap<>();

    /**
     * ランモードの動作状態の {@link Map}
     */
    private final Map<String /* identifier */, RunModeState> mRunModeStateMap = new HashMap<>();

    /**
     * 現在位置の座標タイプ（{@link #COORDINATE_TYPE_WGS84}、{@link #COORDINATE_TYPE_GCJ02} のどちらか）
     */
    private String mCoordinateType = COORDINATE_TYPE_WGS84;

    /**
     * シングルスレッドの {@link ExecutorService}
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * 歩数計の自動停止通知を受け取る {@link BroadcastReceiver}
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs when the alarm set by scheduleStopStepTracker fires. The receiver is registered as
        // not exported and the intent is limited to this package, so only this app's own broadcast
        // reaches it.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(OTHER, "LocationBackground#onReceive()");

            // 歩数計を終了する
            stopStepTrackerInner();

            // リスナへ歩数計の自動停止を通知する
            for (IOnStepTrackerAutoStoppedListener listener : mListeners) {
                // The listener list is copy-on-write, so a listener that adds or removes listeners
                // here does not disturb this loop, which walks a snapshot.
                listener.onStepTrackerAutoStopped();
            }
        }
    };

    /**
     * {@link GattClientService.WatchDataUserInterfaceBase} の実装
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
            final WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
            // Only GBA_900 and GBA_950 watches sending SPLIT_QW5641 data end run mode here; every
            // other model or data type is ignored.
            if ((watchInfo.getDeviceType() != GBA_900 && watchInfo.getDeviceType() != GBA_950) || watchDataType != SPLIT_QW5641) {
                return;
            }

            // ランニングデータの転送が始まったら、実行中のランモードを停止状態にする
            Log.d(OTHER, "LocationBackground#onWatchDataTransmitStarted() device=" + device.getAddress() + ", watchDataType=" + watchDataType);
            synchronized (mLock) {
                final RunModeState runModeState = mRunModeStateMap.get(device.getAddress());
                // Entries that are already CANNOT_STARTED or STOPPED are left untouched, so a
                // transfer for an idle watch does not trigger a needless status update.
                if (runModeState != null
                        && runModeState.state != CANNOT_STARTED
                        && runModeState.state != STOPPED) {
                    runModeState.state = STOPPED;
                    // Re-entering mLock inside updateLoggingLocationsStatus is allowed because
                    // Java monitors are reentrant for the same thread.
                    updateLoggingLocationsStatus();
                }
            }
        }

        @Override
        public void onMissionLogReceived(BluetoothDevice device, byte commandId, Calendar calendar) {
            Log.d(OTHER, "LocationBackground#onMissionLogReceived() device=" + device.getAddress() + ", commandId=" + commandId);

            synchronized (mLock) {
                // Maps the watch's byte command id to a MissionLogState for this address. For
                // example, 2 becomes CONTINUE.
                switch (commandId) {
                    case MISSION_LOG_COMMAND_ID_NO_FUNCTION:
                        mMissionLogStateMap.put(device.getAddress(), NO_FUNCTION);
                        break;
                    case MISSION_LOG_COMMAND_ID_START:
                        mMissionLogStateMap.put(device.getAddress(), START);

                        // START is recorded even when location access is off. The user is warned
                        // with message id 14, which is the same id used by the other
                        // location-access warnings.
                        if (!mGattClientService.isLocationAccessPermitted()) {
                            // 位置情報が無効にされていた場合エラー通知をする
                            CasioLibUtil.notifyMessage(mGattClientService, mGattClientService.getString(string.lib_location_access_fallback_title_mission_log), mGattClientService.getString(string.lib_location_access_fallback_text), 14);
                        }
                        break;
                    case MISSION_LOG_COMMAND_ID_CONTINUE:
                        mMissionLogStateMap.put(device.getAddress(), CONTINUE);
                        break;
                    case MISSION_LOG_COMMAND_ID_STOP:
                        mMissionLogStateMap.put(device.getAddress(), STOP);
                        break;
                    default:
                        // An unknown command id leaves the map unchanged and skips the status
                        // update entirely.
                        return;
                }
                updateLoggingLocationsStatus();
            }
        }

        @Override
        public void onRunModeLocationServerStateUpdated(BluetoothDevice device, State state) {
            Log.d(OTHER, "LocationBackground#onRunModeLocationServerStateUpdated() device=" + device.getAddress() + ", state=" + state);

            synchronized (mLock) {
                // The first state report from a device creates its entry, keyed by Bluetooth
                // address.
                RunModeState runModeState = mRunModeStateMap.get(device.getAddress());
                if (runModeState == null) {
                    runModeState = new RunModeState();
                    mRunModeStateMap.put(device.getAddress(), runModeState);
                }

                runModeState.state = state;

                switch (state) {
                    // SUSPENDED keeps previousLocation and still counts as running in
                    // shouldLogLocations, so GPS stays on. However, writeRunningDistance ignores
                    // SUSPENDED, so no distance is written and the baseline is not moved while
                    // paused.
                    case SUSPENDED:
                        break;
                    case STARTED_RESUMED:
                    // Clearing previousLocation on start or resume means the next valid fix only
                    // seeds the baseline. Distance covered during a pause is therefore never
                    // counted.
                    case STARTED:
                        // ランモードの開始後、または再開後に、現在地の履歴をリセットする
                        runModeState.previousLocation = null;

                            if (!mGattClientService.isLocationAccessPermitted()) {
                                // 位置情報が無効にされていた場合エラー通知をする
                                CasioLibUtil.notifyMessage(mGattClientService, mGattClientService.getString(string.lib_location_access_fallback_title_running), mGattClientService.getString(string.lib_location_access_fallback_text), 14);
                            }

                        break;
                }

                // Runs for every state, including STOPPED and CANNOT_STARTED. Those entries stay
                // in the map, but shouldLogLocations does not count them as needing GPS.
                updateLoggingLocationsStatus();
            }
        }
    };

    /**
     * 現在地を受け取るリスナ
     */
    private final LocationListener mLocationListener = new LocationListener() {
        // Status and provider enable/disable callbacks are only logged and never change logging
        // state.
        @Override
        @Deprecated
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(OTHER, "LocationBackground.mLocationListener.onStatusChanged() provider=" + provider + ", status=" + status + ", extras=" + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(OTHER, "LocationBackground.mLocationListener.onProviderEnabled() provider=" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(OTHER, "LocationBackground.mLocationListener.onProviderDisabled() provider=" + provider);
        }

        // Delivered on the main looper, because requestLocationUpdates passes
        // Looper.getMainLooper().
        @Override
        public void onLocationChanged(Location location) {
            Log.d(OTHER, "LocationBackground.mLocationListener.onLocationChanged() mCoordinateType=" + mCoordinateType);
            Location locationToCache;
            if (COORDINATE_TYPE_GCJ02.equals(mCoordinateType)) {
                try {
                    // If conversion throws, the fix is dropped entirely: it is not cached, no
                    // distance is written, and the permission check below is skipped.
                    Location locationGcj02 = convertToGcj02(location);

                    // 変換前後で座標が変わらなかった場合
                    if (Double.compare(locationGcj02.getLatitude(), location.getLatitude()) == 0
                        && Double.compare(locationGcj02.getLongitude(), location.getLongitude()) == 0) {
                        // 現在地の座標タイプを WGS84 とする
                        Log.d(OTHER, "LocationBackground.mLocationListener.onLocationChanged() not converted.");
                        // When the converter returns identical coordinates, both the original and
                        // converted fixes are tagged WGS84. Both copies get extras because the
                        // original is the one checked by isValidLocationForAdjustment.
                        setLocationExtras(locationGcj02, COORDINATE_TYPE_WGS84);
                        setLocationExtras(location, COORDINATE_TYPE_WGS84);
                    }
                    else {
                        // 現在地の座標タイプを GCJ02 とする
                        Log.d(OTHER, "LocationBackground.mLocationListener.onLocationChanged() converted.");
                        // Both fixes carry the same tag and age, so the original can still be
                        // validated even though the converted copy is what gets cached.
                        setLocationExtras(locationGcj02, COORDINATE_TYPE_GCJ02);
                        setLocationExtras(location, COORDINATE_TYPE_GCJ02);
                    }

                    // The converted coordinates are cached, while distance below is computed from
                    // the unconverted fix.
                    locationToCache = locationGcj02;
                } catch (Exception e) {
                    Log.w(OTHER, "LocationBackground.mLocationListener.onLocationChanged() catch", e);
                    return;
                }
            }
            else {
                // 現在地の座標タイプを WGS84 とする
                setLocationExtras(location, mCoordinateType);
                // Outside China the fix is tagged and cached unchanged.
                locationToCache = location;
            }

            // データベースに現在地を保存しておく
            CasioLib.getInstance().getDBHelper().insertLocationCache(locationToCache);

            // A fix passes only if its accuracy is between 0 and under 30 m and it is less than 10
            // s old. For example, 12 m at 3.2 s passes, while exactly 30 m fails because the bound
            // is strict.
            if (isValidLocationForAdjustment(location)) {
                // 精度が悪い、または古い位置情報は走行距離に使わない
                writeRunningDistance(location);
            }

            // 位置情報が無効にされていた場合エラー通知をする
            if (!mGattClientService.isLocationAccessPermitted()) {
                // When location access is lost, only the step tracker is actually stopped. The
                // mission log and run mode just raise their warnings and keep their states.
                if (isStepTrackerRunning()) {
                    CasioLibUtil.notifyMessage(
                            mGattClientService,
                            mGattClientService.getString(string.lib_location_access_fallback_title_step_tracker),
                            mGattClientService.getString(string.lib_location_access_fallback_text),
                            14
                    );

                    // stopStepTracker re-evaluates the other features, so GPS stays on if a
                    // mission log or run mode still needs it.
                    stopStepTracker();
                }

                if (isMissionLogRunning()) {
                    CasioLibUtil.notifyMessage(
                            mGattClientService,
                            mGattClientService.getString(string.lib_location_access_fallback_title_mission_log),
                            mGattClientService.getString(string.lib_location_access_fallback_text),
                            14
                    );
                }

                if (isRunModeRunning()) {
                    CasioLibUtil.notifyMessage(
                            mGattClientService,
                            mGattClientService.getString(string.lib_location_access_fallback_title_running),
                            mGattClientService.getString(string.lib_location_access_fallback_text),
                            14
                    );
                }
            }
        }
    };

    /**
     * 歩数計の自動停止を通知するリスナのリスト
     */
    private final List<IOnStepTrackerAutoStoppedListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * コンストラクタ
     * @param gattClientService {@link GattClientService}
     */
    public LocationBackground(GattClientService gattClientService) {
        // The service is stored before the interface is registered, because the callbacks read
        // mGattClientService.
        mGattClientService = gattClientService;
        gattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mLocationManager = (LocationManager) gattClientService.getSystemService(Context.LOCATION_SERVICE);
        // One converter, set to take GPS (WGS84) input, is built here and reused for every fix.
        // The stop-alarm receiver is then registered for the lifetime of this object and removed
        // in close.
        mCoordinateConverter = new CoordinateConverter(gattClientService).from(CoordinateConverter.CoordType.GPS);

        // 歩数計の自動停止通知を受け取る BroadcastReceiver を登録する
        ContextCompat.registerReceiver(gattClientService, mReceiver, new IntentFilter(ACTION_STOP_STEP_TRACKER), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 現在地をGCJ-02座標系に変換する
     */
    private Location convertToGcj02(Location location) throws Exception {
        // DPoint takes latitude first, then longitude.
        final DPoint wgs = new DPoint(location.getLatitude(), location.getLongitude());

        final DPoint gcj02 = mCoordinateConverter.coord(wgs).convert();

        // The copy constructor keeps the fix's time, accuracy and other fields; only latitude and
        // longitude are replaced with the converted values.
        final Location locationGcj02 = new Location(location);
        locationGcj02.setLatitude(gcj02.getLatitude());
        locationGcj02.setLongitude(gcj02.getLongitude());

        return locationGcj02;
    }

    /**
     * 歩数計停止予約の取り消しをする
     */
    private void cancelStopStepTracker() {
        Log.d(OTHER, "LocationBackground#cancelStopStepTracker()");

        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the alarm by an equivalent PendingIntent (same action, package and
        // request code), and does nothing if no alarm is set.
        alarmManager.cancel(createStopStepTrackerPendingIntent());
    }

    /**
     * 位置情報へのアクセス権限が許可されているかを調べる
     * @return true:許可されている/false:許可されていない
     */
    private boolean checkSelfPermission() {
        // Api Lvl 23 からアプリの権限確認が必要
        return ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
    }

    /**
     * 歩数計停止を通知する {@link PendingIntent} を作成する
     * @return {@link PendingIntent}
     */
    private PendingIntent createStopStepTrackerPendingIntent() {
        Intent intent = new Intent(ACTION_STOP_STEP_TRACKER);
        intent.setPackage(mGattClientService.getPackageName());
        // Request code -1 and the same intent are used on every call, so scheduling and cancelling
        // refer to one alarm. The final false makes the PendingIntent immutable.
        return PendingIntentCompat.getBroadcast(mGattClientService, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    /**
     * 状態の更新を {@link GattClientService} に通知する
     */
    private void notifyLocationBackgroundStateUpdated() {
        GattClientService gattClientService = mGattClientService;
        if (gattClientService != null) {
            gattClientService.notifyLocationBackgroundStateUpdated();
        }
    }

    /**
     * 位置情報の自動更新リクエストを発行する
     */
    private void requestLocationUpdates() {
        // Uses the GPS provider with no minimum interval but a 10 m minimum distance, so updates
        // arrive only after moving about 10 m. Callers check permission in startLoggingLocations
        // before reaching this.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME_MS, LOCATION_UPDATE_MIN_DISTANCE_M, mLocationListener, Looper.getMainLooper());
    }

    /**
     * 歩数計の停止予約をする
     * @param delayMillis 予約のディレイミリ秒
     */
    private void scheduleStopStepTracker(long delayMillis) {
        Log.d(OTHER, "LocationBackground#scheduleStopStepTracker() delayMillis=" + delayMillis);

        final AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock based for RTC_WAKEUP. For example, a 2-hour delay adds
        // 7,200,000 ms to the corrected device time.
        final long triggerAtMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis() + delayMillis;
        final PendingIntent pendingIntent = createStopStepTrackerPendingIntent();

        // On Android 12 and later without exact-alarm permission, the code falls back to an
        // inexact alarm, which may fire later than requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !alarmManager.canScheduleExactAlarms()) {
            // Android 12 以降、アプリにアラームの設定権限がない場合は例外が発生します
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
        else {
            // 正確なアラームを設定します
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Add optional extra GPS data as {@link Bundle}.
     * @param coordinateType Coordinate type such as COORDINATE_TYPE_GCJ02.
     */
    private void setLocationExtras(Location location, String coordinateType) {
        // Age is the current boot-elapsed time minus the fix's elapsed time. For example,
        // 2,500,000,000 ns becomes 2.5 s.
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        double elapsedSeconds = elapsedRealtimeNanos / 1000D / 1000D / 1000D;

        final Bundle extras = new Bundle();
        extras.putString(LOCATION_EXTRA_COORDINATE_TYPE, coordinateType);
        extras.putDouble(LOCATION_EXTRA_AGE_OF_GPS, elapsedSeconds);
        // Replaces whatever extras the fix carried with just the coordinate type and age.
        location.setExtras(extras);
    }

    /**
     * 位置情報の取得をしている状態かを調べる
     * @return true:ロケーションのログを取得する必要あり/false:ロケーションのログを取得する必要なし
     */
    private boolean shouldLogLocations() {
        // A running step tracker alone keeps GPS on. Otherwise a device counts only if its
        // location-log preference is on and its mission log is START or CONTINUE, or its run mode
        // is STARTED, STARTED_RESUMED or SUSPENDED.
        synchronized (mLock) {
            // 歩数計が利用していない場合だけ各機能の状態を調べる
            if (!isStepTrackerRunning()) {
                // ミッションログの状態が START または CONTINUE になっているものがあれば起動する
                for (Map.Entry<String, MissionLogState> entry : mMissionLogStateMap.entrySet()) {
                    if (CasioLibPrefs.getLocationLogEnabled(mGattClientService, entry.getKey()) && (entry.getValue() == START || entry.getValue() == CONTINUE)) {
                        return true;
                    }
                }

                // ランモードの状態が Running のものがあれば起動する
                for (Map.Entry<String, RunModeState> entry : mRunModeStateMap.entrySet()) {
                    if (CasioLibPrefs.getLocationLogEnabled(mGattClientService, entry.getKey()) && (entry.getValue().state == STARTED || entry.getValue().state == STARTED_RESUMED || entry.getValue().state == State.SUSPENDED)) {
                        return true;
                    }
                }
                return false;
            }

            // 歩数計が利用しているのだからそのまま位置情報を取得すればいいです
            return true;
        }
    }

    /**
     * 座標に関するログの取得を開始する
     * @return true:ロケーションログの取得を開始/false:ロケーションログの取得の開始をしない
     */
    private boolean startLoggingLocations() {
        synchronized (mLock) {
            // Idempotent: if updates are already running, this returns true without rechecking
            // permission.
            if (!isLoggingLocations) {
                Log.d(OTHER, "LocationBackground#startLoggingLocations()");

                // Without fine or coarse location permission, the flag stays false and the caller
                // receives false.
                if (!checkSelfPermission()) {
                    Log.d(OTHER, "LocationBackground#startLoggingLocations() permission denied.");
                    return false;
                }

                isLoggingLocations = true;
                // Message id 13 stays shown while logging and is cancelled in
                // stopLoggingLocations.
                CasioLibUtil.notifyMessage(mGattClientService, mGattClientService.getString(string.lib_log_recording_message_no_gps), 13);

                // 現在地の座標タイプを確定する
                mCoordinateType = isInChina() ? COORDINATE_TYPE_GCJ02 : COORDINATE_TYPE_WGS84;

                // The coordinate type is fixed just before requesting updates and is only
                // re-evaluated the next time logging starts.
                requestLocationUpdates();
            }

            return true;
        }
    }

    /**
     * Get whether the current country is China.
     */
    private boolean isInChina() {
        final CountryJudgmentServer cjs = mGattClientService.getCountryJudgmentServer();
        return cjs.getCountryType() == CountryJudgmentServer.CountryType.CN;
    }

    /**
     * 座標に関するログの取得を停止する
     */
    private void stopLoggingLocations() {
        synchronized (mLock) {
            if (isLoggingLocations) {
                Log.d(OTHER, "LocationBackground#stopLoggingLocations()");

                // Unregistering the listener before clearing the flag stops any further fixes from
                // reaching onLocationChanged.
                mLocationManager.removeUpdates(mLocationListener);
                isLoggingLocations = false;

                CasioLibUtil.cancelNotifyMessage(mGattClientService, 13);
            }
        }
    }

    /**
     * Returns if the {@link Location} is suitable for location adjustment or not.
     * <ul>
     *     <li>Accuracy must be 0 meters or more and less than 30 meters.</li>
     *     <li>Age of GPS must be less than 10 seconds.</li>
     * </ul>
     *
     * @param location Location.
     * @return {@code true} if suitable.
     */
    private static boolean isValidLocationForAdjustment(Location location) {
        // Callers must tag the fix with setLocationExtras first, since the age is read straight
        // from its extras bundle.
        return location.getAccuracy() >= 0
                && location.getAccuracy() < ACCURACY_LIMIT
                && location.getExtras().getDouble(LOCATION_EXTRA_AGE_OF_GPS) < AGE_OF_GPS_LIMIT;
    }

    /**
     * 歩数計の停止を行う（処理本体）
     */
    private void stopStepTrackerInner() {
        Log.d(OTHER, "LocationBackground#stopStepTrackerInner()");

        synchronized (mLock) {
            // 歩数計はTrueがセットでFalseがオフです
            cancelStopStepTracker();
            // The flag is cleared before re-evaluation so shouldLogLocations checks only the
            // mission log and run mode.
            isStepTrackerRunning = false;

            // 歩数計が終了したので他に GPS を必要とする機能があるかを調べる
            updateLoggingLocationsStatus();
        }
    }

    /**
     * 座標の取得のステータスを更新する
     */
    private void updateLoggingLocationsStatus() {
        synchronized (mLock) {
            // A failed start (for example, denied permission) is not reported back from here; the
            // flag simply stays false.
            if (shouldLogLocations()) {
                startLoggingLocations();
            } else {
                stopLoggingLocations();
            }

            // Notifies the service on every evaluation, even when logging did not change.
            notifyLocationBackgroundStateUpdated();
        }
    }

    /**
     * ランモードの走行距離をデバイスに書き込む
     * @param currentLocation 現在位置
     */
    private void writeRunningDistance(Location currentLocation) {
        // Only currently connected watches are considered; state for disconnected addresses is
        // left as it is.
        final List<ConnectWatchClient> connectWatchClients = mGattClientService.getConnectWatchClientList();
        for (ConnectWatchClient client : connectWatchClients) {
            final String identifier = client.getDevice().getAddress();
            final RunModeState runModeState = mRunModeStateMap.get(identifier);
            if (runModeState != null
                    && CasioLibPrefs.getLocationLogEnabled(mGattClientService, identifier)
                    && (runModeState.state == STARTED || runModeState.state == STARTED_RESUMED)) {
                // The first valid fix after start or resume only sets the baseline; distance needs
                // two points.
                if (runModeState.previousLocation != null) {
                    final RunModeLocationServer runModeLocationServer = client.getRunModeLocationServer();
                    if (runModeLocationServer == null) {
                        // When the watch has no run-mode server, the baseline is not advanced, so
                        // the next fix is measured from the older point.
                        continue;
                    }
                    Log.d(OTHER, "LocationBackground#writeRunningDistance() identifier=" + identifier);
                    // Sends current coordinates first, then previous, in the fix's unconverted
                    // coordinates.
                    runModeLocationServer.requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            runModeState.previousLocation.getLatitude(),
                            runModeState.previousLocation.getLongitude()
                    );
                }
                // Each qualifying fix becomes the next baseline, including the one that only
                // seeded it.
                runModeState.previousLocation = currentLocation;
            }
        }
    }

    /**
     * The copy-on-write list accepts duplicates, so the same listener added twice is notified
     * twice.
     */
    public void addListener(IOnStepTrackerAutoStoppedListener listener) {
        mListeners.add(listener);
    }

    /**
     * The event handler which corresponds to the BondStateChanged.
     * @param watchInfo WatchInfo that bond state changed.
     * @param prevState previous bond state.
     * @param newState new bond state.
     */
    public void bondStateChanged(WatchInfo watchInfo, int prevState, int newState) {
        // Only a fresh pairing (BOND_NONE to BOND_BONDED) clears that watch's run-mode state;
        // other bond transitions are ignored.
        if (newState == BluetoothDevice.BOND_BONDED
                && watchInfo != null) {
            final String peerAddr = watchInfo.getDevice().getAddress();
            if (peerAddr != null
                    && prevState == BluetoothDevice.BOND_NONE) {
                this.stopRunMode(peerAddr);
            }
        }
    }

    public void close() {
        // Undoes the constructor's registrations, then stops location updates.
        mGattClientService.unregisterReceiver(mReceiver);
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        stopLoggingLocations();
    }

    /**
     * Whether currently calculating distance.
     * @return {@code true} if currently calculating.
     */
    public boolean isCalculating() {
        // Unlike shouldLogLocations, this ignores the per-device location-log preference. Any
        // running mission log or run mode, including a suspended one, counts.
        synchronized (mLock) {
            if (isStepTrackerRunning()) {
                return true;
            }
            if (isMissionLogRunning()) {
                return true;
            }
            for (Map.Entry<String, RunModeState> entry : mRunModeStateMap.entrySet()) {
                if (isRunModeRunning(entry.getKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Whether currently logging locations.
     */
    public boolean isLoggingLocations() {
        return isLoggingLocations;
    }

    /**
     * Whether currently running mission log for the device.
     * @param identifier Device identifier such as 00:11:22:33:44:55.
     * @return Is running mission log.
     */
    public boolean isMissionLogRunning(String identifier) {
        synchronized (mLock) {
            final MissionLogState state = mMissionLogStateMap.get(identifier);
            // An unknown identifier yields null and therefore false.
            return state == START || state == CONTINUE;
        }
    }

    /**
     * Whether currently running run mode for the device.
     * @param identifier Device identifier such as 00:11:22:33:44:55.
     * @return Is running run mode.
     */
    public boolean isRunModeRunning(String identifier) {
        synchronized (mLock) {
            final RunModeState state = mRunModeStateMap.get(identifier);
            // SUSPENDED counts as running here, as it does in shouldLogLocations.
            return state != null && (state.state == STARTED || state.state == STARTED_RESUMED || state.state == State.SUSPENDED);
        }
    }

    /**
     * Same test as isRunModeRunning(String), applied to every device; true as soon as one matches.
     */
    public boolean isRunModeRunning() {
        synchronized (mLock) {
            for (RunModeState state : mRunModeStateMap.values()) {
                if (state != null && (state.state == STARTED || state.state == STARTED_RESUMED || state.state == State.SUSPENDED)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Whether currently running mission log for any device.
     * @return Is running mission log.
     */
    public boolean isMissionLogRunning() {
        synchronized (mLock) {
            // True if any device is in START or CONTINUE.
            return mMissionLogStateMap.containsValue(START) || mMissionLogStateMap.containsValue(CONTINUE);
        }
    }

    /**
     * 歩数計が起動しているかを取得する
     * @return true:歩数計が起動している/false:歩数計が起動していない
     */
    public boolean isStepTrackerRunning() {
        synchronized (mLock) {
            boolean isRunning = isStepTrackerRunning;
            return isRunning;
        }
    }

    /**
     * Call when GPS logging settings are updated.
     */
    public void notifyLocationLogPreferenceChanged() {
        // The location-log preference is read on each evaluation, so re-evaluating is all that is
        // needed after it changes.
        Log.d(OTHER, "LocationBackground#notifyLocationLogPreferenceChanged()");

        // 歩数計の動作状態と
        // アプリの機能ごとにユーザが指定したGPSの利用を許可する
        // 両方の設定状況をしらべフラグを更新します
        updateLoggingLocationsStatus();
    }

    /**
     * Removes only the first matching entry from the list.
     */
    public void removeListener(IOnStepTrackerAutoStoppedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 歩数計を開始する
     * @param hours 歩数計を利用する時間
     * @return 利用がON:true/OFF:false
     */
    public boolean startStepTracker(int hours) {
        Log.d(OTHER, "LocationBackground#startStepTracker() duration=" + hours);

        synchronized (mLock) {
            // Any earlier auto-stop alarm is cancelled so a restart replaces the old timer.
            cancelStopStepTracker();

            // 歩数計はTrueをセットでFalseをオフです
            isStepTrackerRunning = true; // Start Step Tracker.
            // Below 25 hours an auto-stop is scheduled; 25 or more runs until stopped explicitly.
            // For example, hours=3 schedules 10,800,000 ms ahead, while zero or negative hours
            // give a trigger time that is already due.
            if (hours < 25) {
                // Schedule step tracker auto-stop after [hours] hour.
                scheduleStopStepTracker(hours * 60L * 60L * 1000L);
            }

            // If permission is denied this returns false, but the running flag and any alarm stay
            // set.
            final boolean started = startLoggingLocations();
            // Notifies directly, since startLoggingLocations does not notify.
            notifyLocationBackgroundStateUpdated();
            return started;
        }
    }

    /**
     * ミッションログモードを終了する
     * @param identifier 識別子 (例: 01:02:03:04:05:0A)
     */
    public void stopMissionLog(String identifier) {
        Log.d(OTHER, "LocationBackground#stopMissionLog()");

        synchronized (mLock) {
            // The entry is removed rather than set to STOP, so the next command from the watch
            // recreates it.
            mMissionLogStateMap.remove(identifier);
            updateLoggingLocationsStatus();
        }
    }

    /**
     * ランモードを終了する
     * @param identifier 識別子 (例: 01:02:03:04:05:0A)
     */
    public void stopRunMode(String identifier) {
        Log.d(OTHER, "LocationBackground#stopRunMode()");

        synchronized (mLock) {
            // Removing the entry drops its baseline location too, so a later start begins fresh.
            mRunModeStateMap.remove(identifier);
            updateLoggingLocationsStatus();
        }
    }

    /**
     * 歩数計を停止する
     */
    public void stopStepTracker() {
        Log.d(OTHER, "LocationBackground#stopStepTracker()");
        // Shares the same path as the alarm-driven stop but does not notify the auto-stop
        // listeners.
        stopStepTrackerInner();
    }
}
