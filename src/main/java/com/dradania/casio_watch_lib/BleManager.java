/*
 * Bridges a Bluetooth GATT client service to a Flutter MethodChannel for a set of watches.
 * receiveMethod turns named calls from Dart into service operations and answers each one. Service
 * callbacks such as connection changes, advertising, adapter state, air-data progress and time-log
 * history become maps posted as events named "BleManager.<Event>". A map of connecting watches
 * keyed by Bluetooth address is kept in step with connection callbacks, and several calls look
 * watches up in it. Time stamps and mission logs are written to a local cache, with location added
 * later when a GPS fix arrives, and Dart reads and deletes that cache by time range.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.ScanConnectorBase;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.location.LocationClient;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that the service calls back as both connection-state listener and watch-data user
 * interface. The constructor registers it, so it starts receiving callbacks as soon as it is
 * built.
 */
public class BleManager extends GattClientService.WatchDataUserInterfaceBase implements IOnConnectionStateChangeListener {
    /**
     * Three-state view of the client's connection state that is sent to Dart by name.
     * convertConnectionState builds it.
     */
    public enum ConnectionState {
        Disconnected,
        Connecting,
        Connected
    }

    /**
     * Kinds of connection sent to Dart as enum names. convertKindOfConnection is the only producer
     * shown, and it returns Unknown for any integer it does not map.
     */
    public enum KindOfConnection {
        Unknown,
        NewConnect,
        Reconnect,
        FindMe,
        AutoTimeConnect,
        GetTimeConnect,
        Stopwatch,
        LocationPoint,
        LocationIndicator,
        MissionLog,
        FishLog,
        NotParttimeNewConnect,
        NotParttimeReconnect,
        NotParttimeFindMe,
        NotParttimeGetTimeConnect,
        NotParttimeAfterReleasingSleep,
        NotParttimeAfterLinkLoss,
        NotParttimeAutoTimeConnect,
    }

    /**
     * Returned by watchModelString when no DeviceType is known, for example when a fake-model
     * target names no DeviceType.
     */
    public static final String WATCH_MODEL_UNKNOWN = "Unknown";
    /**
     * Set by getInstance and again inside the constructor, so code running during construction
     * already sees this object.
     */
    private static BleManager instance = null;

    GattClientService mService;
    Context mContext;
    private boolean mIsScanning = false;
    /**
     * Watches seen connecting or connected, keyed by Bluetooth address. The constructor seeds it
     * from clients that are already connected. onConnectionStateChange adds entries and removes
     * them on DISCONNECTED. getConnectingWatch, connectingWatches and IsDifferentWatchTimeState
     * read it.
     */
    private final ConcurrentHashMap<String, ConnectingWatch> mConnectingWatches = new ConcurrentHashMap<>();
    /**
     * Last "different time" flag per address, written by notifyOnWatchTimeStateUpdated. Entries
     * are not removed on disconnect, so IsDifferentWatchTimeState also checks mConnectingWatches
     * before it answers.
     */
    private final ConcurrentHashMap<String, Boolean> mDifferentWatchTimeStateIdentifier = new ConcurrentHashMap<>();
    /**
     * SharedPreferences file and keys for the fake-model pair. setFakeModel stores both values in
     * dash and "#" form, so replaceDeviceName can compare them directly against raw device names.
     */
    static final String PREF_NAME = "FAKE_MODEL";
    static final String KEY_PREF_FAKE_MODEL_FROM = "From";
    static final String KEY_PREF_FAKE_MODEL_TO = "To";
    /**
     * Static so the listener and GPS callbacks can reach them through the static getters. The
     * constructor reinitialises all three.
     */
    private static CWLDBHelper mDBHelper;
    /**
     * Cache keys (stamp times in ms) of stamp rows that were inserted without a location and are
     * waiting for a GPS fix. Every read and write in writeCache happens inside
     * synchronized(getKeyBuff()).
     */
    private static List<Long> mKeyBuff;
    /**
     * GPS request state used only by writeCache: 0 after construction, 1 while a location request
     * is pending, 2 once a fix (or null) has been applied to the queued rows.
     */
    private static volatile int mGPSStatus;

    /**
     * The first call builds the manager. Library's service must already exist at that point,
     * because the constructor reads it and registers callbacks on it.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Order matters here: mService is read first because the seeding loop and ConnectingWatch need
     * it, and the listeners are registered last, so the DB helper, key buffer and context are set
     * before any callback can use them.
     */
    private BleManager() {
        instance = this; // each ConnectingWatch made below asks for this manager
        // 接続済みのウォッチを加えておく.
        mService = Library.getInstance().mService;
        List<ConnectWatchClient> connectedClients = mService.getConnectWatchClientList();
        for (ConnectWatchClient connectWatchClient : connectedClients) {
            // Each existing client is wrapped and stored under its device address, the same key
            // onConnectionStateChange uses.
            mConnectingWatches.put(connectWatchClient.getDevice().getAddress(), new ConnectingWatch(connectWatchClient));
        }

        // The helper comes from the plugin's application context, while mContext below comes from
        // the service. Both are used for storage.
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
        mKeyBuff = Collections.synchronizedList(new ArrayList<Long>());
        mGPSStatus = 0;
        mContext = mService.getApplicationContext();
        mService.addOnConnectionStateChangeListener(this);
        mService.addWatchDataUserInterface(this);
        mService.addAirDataUserInterface(new AirDataUserInterface());
        mService.addOnExtraBleEventListener(new ExtraBleEventListener());
    }

    /**
     * Handles extra BLE events. onUpdateTimeConnectionLogHistory and onFixedKindsOfConnection feed
     * the mission-stamp path, and onRewriteStepCountDataRequest posts an event. The other
     * callbacks are empty.
     */
    public class ExtraBleEventListener implements IOnExtraBleEventListener {

        @Override
        public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean uses, byte weakSignalPiconThreshold) {

        }

        /**
         * Decides whether a time-log history produces a MissionStampUpdated event. For each listed
         * model string the kinds value must be 4 (convertKindOfConnection maps it to
         * GetTimeConnect) and the connection must not be new. GPW_2000 also needs exactly one
         * history entry. Any other string, including "Unknown", gives false. Example: "GW_B5600"
         * with 4 and isNewConnection false gives true, while the same model with 5 gives false.
         */
        private boolean isEnableOnMissionStampUpdated(String watchModelStr, int kindsOfConnectionValue, boolean isNewConnection, List<Calendar> history){
            switch (watchModelStr){
                case "OCW_S400":
                case "GW_BX5600":
                case "GST_B400":
                case "GST_B500":
                case "GST_B600":
                case "PRJ_BW002":
                case "OCW_P3000":
                case "OCW_S7000":
                case "OCW_T6000":
                case "TRN_50":
                case "GMW_B5000_SHARP":
                case "OCW_SG1000":
                case "ECB_950":
                case "ECB_S10":
                case "GMW_BZ5000":
                case "GWG_B1000":
                case "ABL_100WE":
                case "GST_B1000":
                case "GST_W1000":
                case "GW_B5600_SHARP":
                case "GMC_B2100":
                case "GA_B2100":
                case "MSG_B100":
                case "PRJ_B001":
                case "GCW_B5000":
                case "GBM_2100":
                case "GMW_B5000":
                case "MTG_B3000":
                case "MTG_B4000":
                case "GWR_B1000":
                case "GWR_B3000":
                case "WS_B1000":
                case "F_B100W":
                case "GA_B001":
                case "GA_B010":
                case "GD_B500":
                case "MRG_B2100":
                case "MRG_B5000":
                case "MRG_B5000_SHARP":
                case "GMD_B300":
                case "EQB_1300":
                case "EQB_2000":
                case "DW_B5600":
                case "PRW_B1000":
                case "GR_B100":
                case "GR_B300":
                case "GWF_300":
                case "ECB_2000":
                case "ECB_2200":
                case "ECB_2300":
                case "ECB_S100":
                case "GM_B2100":
                case "GW_B5600":
                case "G_B001":
                    return kindsOfConnectionValue == 4 && !isNewConnection;
                case "GPW_2000":
                    return history.size() == 1 && kindsOfConnectionValue == 4 && !isNewConnection;
                default:
                    return false;
            }
        }

        /**
         * Stores a stamp row and forwards MissionStampUpdated with coordinates in delayedData,
         * which defaults to 0.0/0.0. There are four outcomes: no history, no location permission,
         * a recent cached location, or no cached location, in which case an asynchronous GPS fix
         * updates the rows later.
         */
        private void writeCache(List<Calendar> nativeHistory, final HashMap args){
            final Map delayedData = new HashMap();
            delayedData.put("Latitude", Double.valueOf(0.0));
            delayedData.put("Longitude", Double.valueOf(0.0));
            // Null or empty history writes no row and forwards at once with success true and zero
            // coordinates.
            if(nativeHistory != null && 0 < nativeHistory.size()) {
                Log.d(Log.Tag.OTHER, "BleManager writeCache nativeHistory.size=" + nativeHistory.size() + " args=" + args);
                // Only the first stamp's time is used as the cache key. Any further stamps travel
                // only inside args' StampList.
                final long stampTimeInMilliseconds = nativeHistory.get(0).getTimeInMillis();
                String jsonData = CasioWatchLibUtil.mapToJsonString(args);
                Context context = CasioWatchLibPlugin.getApplicationContext();
                // ロケーション情報許諾が出ていない場合
                if (!mService.isLocationAccessPermitted()) {
                    CasioLibUtil.notifyMessage(
                            mService,
                            mService.getString(R.string.cwl_about_location_information),
                            mService.getString(com.dradania.casiolib.R.string.lib_location_access_fallback_text),
                            14);
                    String delayedDataString = CasioWatchLibUtil.mapToJsonString(delayedData);
                    BleManager.getCwlDBHelper().insertStampCache(stampTimeInMilliseconds, 1, "BleManager.MissionStampUpdated", jsonData, delayedDataString);
                    BleManager.forwardMissionStampUpdated(BleManager.this, delayedData, args, false);
                } else {
                    // A last-known location is used only if it is at most 300 seconds old.
                    // Otherwise the null branch below starts a fresh request.
                    Location location = LocationClient.getLastKnownLocation(context, TimeUnit.SECONDS.toMillis(300L));
                    if (location == null) {
                        Log.d(Log.Tag.OTHER, "BleManager writeCache No GPS Cache! mGPSStatus=" + BleManager.getGPSStatus());
                        String delayedDataString = CasioWatchLibUtil.mapToJsonString(delayedData);
                        BleManager.getCwlDBHelper().insertStampCache(stampTimeInMilliseconds, 1, "BleManager.MissionStampUpdated", jsonData, delayedDataString);
                        // The check-and-set on the GPS status and the key append share the lock
                        // that onLoad takes. A stamp added while a request is pending is therefore
                        // still in the buffer when that request's onLoad updates the rows.
                        synchronized (BleManager.getKeyBuff()) {
                            BleManager.getKeyBuff().add(stampTimeInMilliseconds);
                            // Only one request runs at a time. While status is 1, later stamps are
                            // just queued, and their events are forwarded below with zero
                            // coordinates, while their rows get coordinates when the pending fix
                            // lands.
                            if (BleManager.getGPSStatus() != 1) {
                                BleManager.setGPSStatus(1);
                                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                // Partial wake lock with a 60 second timeout keeps the CPU awake
                                // while waiting. onLoad releases it explicitly, and the timeout
                                // releases it if onLoad never runs.
                                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleManager:ReceivingGPS");
                                wl.acquire(60 * 1000L);
                                Handler handler = new Handler(Looper.getMainLooper());
                                Log.d(Log.Tag.OTHER, "BleManager writeCache getting GPS!");
                                final LocationClient locationClient = new LocationClient(context, handler);
                                locationClient.loadLocation(new LocationClient.IOnGpsLoadListener() {
                                                                @Override
                                                                public void onLoad(Location location) {
                                                                    synchronized (BleManager.getKeyBuff()) {
                                                                        Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad mGPSStatus=" + BleManager.getGPSStatus() + " Location=" + location);
                                                                        // Status 2 means this request's result was already
                                                                        // applied, so a repeat onLoad call does nothing and
                                                                        // cannot release the wake lock twice.
                                                                        if (BleManager.getGPSStatus() != 2) {
                                                                            BleManager.setGPSStatus(2);
                                                                            double latitude = 0.0;
                                                                            double longitude = 0.0;
                                                                            // A null location keeps 0.0/0.0 but still moves
                                                                            // status to 2, flushes the buffer and forwards with
                                                                            // success true.
                                                                            if (location != null) {
                                                                                latitude = location.getLatitude();
                                                                                longitude = location.getLongitude();
                                                                            }
                                                                            delayedData.put("Latitude", Double.valueOf(latitude));
                                                                            delayedData.put("Longitude", Double.valueOf(longitude));

                                                                            // Even with a fix, disabled location settings zero
                                                                            // the coordinates and show a notification before the
                                                                            // rows are written.
                                                                            if (!mService.getLocationSettings().isEnabled()) {
                                                                                CasioLibUtil.notifyMessage(
                                                                                        mService,
                                                                                        mService.getString(R.string.cwl_about_location_information),
                                                                                        mService.getString(R.string.cwl_about_location_information_text),
                                                                                        14);
                                                                                delayedData.put("Latitude", Double.valueOf(0.0));
                                                                                delayedData.put("Longitude", Double.valueOf(0.0));
                                                                            }
                                                                            Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad lat=" + latitude + " lng=" + longitude);
                                                                            String delayedDataString = CasioWatchLibUtil.mapToJsonString(delayedData);
                                                                            // Every queued key gets the same delayedData JSON.
                                                                            // Iterating inside the synchronized block is
                                                                            // required for a synchronizedList, and it keeps
                                                                            // writeCache from adding keys mid-loop.
                                                                            for (long dateTimeMil : (List<Long>) BleManager.getKeyBuff()) {
                                                                                Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad updateStampCache dateTimeMil=" + dateTimeMil);
                                                                                BleManager.getCwlDBHelper().updateStampCache(dateTimeMil, 1, delayedDataString);
                                                                            }
                                                                            // Clearing the buffer means the next request covers
                                                                            // only stamps queued after this point.
                                                                            BleManager.getKeyBuff().clear();
                                                                            wl.release();
                                                                            // Sends the event for the stamp that started the
                                                                            // request, now carrying the fix. Its args and
                                                                            // delayedData are the ones captured when writeCache
                                                                            // was called.
                                                                            BleManager.forwardMissionStampUpdated(BleManager.this, delayedData, args, true);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                        , TimeUnit.SECONDS.toMillis(30L),
                                        TimeUnit.SECONDS.toMillis(300L));
                            } else {
                                BleManager.forwardMissionStampUpdated(BleManager.this, delayedData, args, true);
                            }
                        }
                    } else {
                        // A recent cached location lets the row be written complete, with no
                        // queueing and no later update.
                        delayedData.put("Latitude", Double.valueOf(location.getLatitude()));
                        delayedData.put("Longitude", Double.valueOf(location.getLongitude()));
                        Log.d(Log.Tag.OTHER, "BleManager writeCache Location cache lat=" + location.getLatitude() + " lng=" + location.getLongitude());
                        String delayedDataString = CasioWatchLibUtil.mapToJsonString(delayedData);
                        BleManager.getCwlDBHelper().insertStampCache(stampTimeInMilliseconds, 1, "BleManager.MissionStampUpdated", jsonData, delayedDataString);
                        BleManager.forwardMissionStampUpdated(BleManager.this, delayedData, args, true);
                    }
                }
            }else{
                BleManager.forwardMissionStampUpdated(BleManager.this, delayedData, args, true);
            }
        }

        @Override
        public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> nativeHistory, int kindsOfConnectionValue, boolean isNewConnection) {
            WatchInfo watchInfo = mService.getWatchInfo(device);
            String watchModelString = watchModelString(CasioLibUtil.DeviceType.getDeviceType(watchInfo.getDeviceName()));
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory watchModelString=" + watchModelString);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory wfsBlefKindsOfConnection=" + kindsOfConnectionValue + " isNewConnect=" + isNewConnection);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory nativeHistory=" + nativeHistory.size());
            final List history = new ArrayList();
            boolean isEnableOnMissionStampUpdated = isEnableOnMissionStampUpdated(watchModelString, kindsOfConnectionValue, isNewConnection, nativeHistory);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory isEnableOnMissionStampUpdated=" + isEnableOnMissionStampUpdated);

            if (isEnableOnMissionStampUpdated) {
                // Each Calendar is formatted with getStringForInvoke, in the same order as
                // nativeHistory.
                for (Calendar calendar : nativeHistory) {
                    String formatedDate =  CasioWatchLibUtil.getStringForInvoke(calendar);
                    history.add(formatedDate);
                    Log.d(Log.Tag.OTHER, "formatedDate=" + formatedDate);
                }
                final HashMap args = new HashMap();
                if (device == null) {
                    args.put("Watch", null);
                } else {
                    args.put("Watch", watchMap(watchInfo));
                }
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory history=" + history);
                args.put("StampList", history);
                // Because the gate requires kinds value 4 and a non-new connection, this is always
                // "GetTimeConnect" on this path.
                args.put("KindOfConnection", convertKindOfConnection(kindsOfConnectionValue, isNewConnection).toString());
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"Watch\")=" + args.get("Watch"));
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"StampList\")=" + args.get("StampList"));
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"KindOfConnection\")=" + args.get("StampList"));
                writeCache(nativeHistory, args);
            }
        }

        @Override
        public void onNotificationChanged() {

        }

        @Override
        public void onLiveCheckRequest() {

        }

        @Override
        public void onSetLiveCheckResult(boolean success) {
            
        }

        // GTS情報を受け取ったとき
        @Override
        public void onGtsUpdated(boolean successUpdate){

        }

        @Override
        public void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo cityInfo) {

        }

        @Override
        public void onRewriteStepCountDataRequest() {
            // Dart is expected to answer with the SetStepData method, which passes the counts back
            // to the service through setStepData.
            BleManager.postEvent(BleManager.this, "StepDataRequested");
        }

        @Override
        public void onSetRewriteStepCountData(long timeStamp, List<Integer> stepCountData) {
            // これは内部用のコールバックメソッドのためPlugin通知なし
        }

        @Override
        public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean isScheduling) {

        }

        @Override
        public void onFixedKindsOfConnection(BluetoothDevice device, Calendar fixDateTime, int wfsBlefKindsOfConnectionValue, boolean isNewConnection) {
            // Wraps the single fixed time in a one-element history, so the same gate applies. For
            // GPW_2000 this always meets the size-one rule.
            final List nativeHistory = new ArrayList();
            nativeHistory.add(fixDateTime);
            onUpdateTimeConnectionLogHistory(device, nativeHistory, wfsBlefKindsOfConnectionValue, isNewConnection);
        }
    }

    /**
     * Turns air-data callbacks into events. Each one builds a Watch map from the device and
     * converts the type with AirDataManager.convertAirData. The private constructor limits
     * instances to the constructor registration and startAirDataUpdate.
     */
    public class AirDataUserInterface extends GattClientService.AirDataUserInterfaceBase {
        private AirDataUserInterface() {
        }

        @Override
        public void onAirDataUpdateAsked(BluetoothDevice device, AirData.Type type) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            args.put("AirData", AirDataManager.convertAirData(type).toString());
            postEventWithMap(BleManager.this, "AirDataUpdateAsked", args);
        }

        @Override
        public void onAirDataUpdateForSTMAsked(BluetoothDevice device) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            postEventWithMap(BleManager.this, "AirDataUpdateForSTMAsked", args);
        }

        @Override
        public void onAirDataCannotUpdated(BluetoothDevice device, AirData.Type type, int reason) {
            String reasonStr;
            // Reason codes map to fixed strings, and any other code becomes "Unknown". For example
            // 2 gives "LowTemperature" and -1 gives "UpdateAskTimeout".
            switch (reason) {
                case 4:
                    reasonStr = "Busy";
                    break;
                case 3:
                    reasonStr = "FlashIsNotErase";
                    break;
                case 2:
                    reasonStr = "LowTemperature";
                    break;
                case 1:
                    reasonStr = "LowBattery";
                    break;
                case -2:
                    reasonStr = "CancelRequest";
                    break;
                case -1:
                    reasonStr = "UpdateAskTimeout";
                    break;
                default:
                    reasonStr = "Unknown";
                    break;
            }
            final HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            args.put("AirData", AirDataManager.convertAirData(type).toString());
            args.put("Reason", reasonStr);
            postEventWithMap(BleManager.this, "AirDataCannotUpdated", args);
        }

        @Override
        public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type type, boolean success) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            args.put("AirData", AirDataManager.convertAirData(type).toString());
            args.put("Success", success);
            postEventWithMap(BleManager.this, "AirDataUpdateCompleted", args);
        }

        /**
         * Only the two-argument overload posts AirDataUpdateCompletedAll. This one does nothing.
         */
        @Override
        public void onAirDataUpdateCompletedAll(BluetoothDevice device) {
        }

        @Override
        public void onAirDataUpdateCompletedAll(BluetoothDevice device, boolean success) {
            HashMap args = new HashMap();
            // A null device is allowed here and sends Watch as null. startAirDataUpdate relies on
            // this when no connecting watch is found.
            if (device == null) {
                args.put("Watch", null);
            } else {
                args.put("Watch", watchMap(mService.getWatchInfo(device)));
            }
            args.put("Success", success);
            postEventWithMap(BleManager.this, "AirDataUpdateCompletedAll", args);
        }

        @Override
        public void onRestoreNotificationSetting(BluetoothDevice device) {
            HashMap map = new HashMap();
            map.put("Watch", watchMap(mService.getWatchInfo(device)));
            postEventWithMap(BleManager.this, "RestoreNotificationSetting", map);
        }

        @Override
        public void onAirDataProgressUpdated(BluetoothDevice device, AirData.Type type, int value, boolean isCancelCompleted) {
            String status;
            // The cancel flag wins over progress. Otherwise a value of 100 or more counts as
            // complete. Example: 100 gives Completed, 99 gives Writing, and 120 with the cancel
            // flag gives Canceled.
            if (isCancelCompleted) {
                status = "Canceled";
            } else if (100 <= value) {
                status = "Completed";
            } else {
                status = "Writing";
            }
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            args.put("AirData", AirDataManager.convertAirData(type).toString());
            args.put("ProgressState", status);
            args.put("Progress", value);
            postEventWithMap(BleManager.this, "AirDataWriteProgressUpdated", args);
        }
    }

    /**
     * Plain holder of an identifier and model name. The two constructors fill the identifier from
     * different WatchInfo fields: module id in one, serial in the other. The device constructor
     * needs the device's address to be in the service's watch list, since getWatchInfo returns
     * null otherwise.
     */
    public class Watch {
        private String mIdentifier;
        private String mModelName;

        public Watch(BluetoothDevice device) {
            WatchInfo watchInfo = BleManager.this.getWatchInfo(device.getAddress());
            this.mIdentifier = watchInfo.getModuleId();
            this.mModelName = watchInfo.getDeviceName();
        }

        public Watch(WatchInfo watchInfo) {
            this.mIdentifier = watchInfo.getSerial();
            this.mModelName = watchInfo.getDeviceName();
        }

        public String getIdentifier() {
            return this.mIdentifier;
        }

        public String getModelName() {
            return this.mModelName;
        }
    }

    /**
     * Prefixes the simple class name, so "WatchDiscovered" is sent as
     * "BleManager.WatchDiscovered".
     */
    private void invokeEvent(String eventName, HashMap args) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, args);
    }

    private void invokeEvent(String eventName) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, null);
    }

    /**
     * Each branch answers result exactly once, and unknown names get notImplemented. Arguments are
     * cast without checks, so Dart must send the type each branch casts to. A mismatch throws
     * ClassCastException before result is answered. RequestAuthorization and CheckBtPermission
     * answer fixed values without doing anything.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("ConnectingWatches")) {
            result.success(connectingWatches());
        } else if (method.equals("BleManagerState")) {
            result.success(bleManagerState());
        } else if (method.equals("ConnectionState")) {
            result.success(connectionState());
        } else if (method.equals("RegisteredWatches")) {
            result.success(registeredWatches());
        } else if (method.equals("RequestCancelReconnectRegisteredWatches")) {
            requestCancelReconnectRegisteredWatches();
            result.success(null);
        } else if (method.equals("RequestScanWatches")) {
            requestScanWatches();
            result.success(null);
        } else if (method.equals("RequestReconnectRegisteredWatches")) {
            requestReconnectRegisteredWatches();
            result.success(null);
        } else if (method.equals("RequestReconnectRegisteredWatch")) {
            requestReconnectRegisteredWatch((String) arguments);
            result.success(null);
        } else if (method.equals("RequestReconnectRegisteredWatchesAndScanWatches")) {
            requestReconnectRegisteredWatchesAndScanWatches();
            result.success(null);
        } else if (method.equals("ConnectWatch")) {
            connectWatch((String) arguments);
            result.success(null);
        } else if (method.equals("SetAirDataUpdateAskResult")) {
            setAirDataUpdateAskResult((HashMap) arguments);
            result.success(null);
        } else if (method.equals("SetAirDataUpdateForSTMAskResult")) {
            setAirDataUpdateForSTMAskResult((HashMap) arguments);
            result.success(null);
        } else if (method.equals("CancelAirDataUpdate")) {
            cancelAirDataUpdate((HashMap) arguments);
            result.success(null);
        } else if (method.equals("DisconnectWatch")) {
            disconnectWatch((String) arguments);
            result.success(null);
        } else if (method.equals("GetRegisteredWatch")) {
            result.success(getRegisteredWatch((String) arguments));
        }else if (method.equals("RequestAuthorization")) {
            result.success(null);
        }  else if (method.equals("SetWatchSettingMode")) {
            setWatchSettingMode((String) arguments);
            result.success(null);
        } else if (method.equals("ClearWatchSettingMode")) {
            clearWatchSettingMode();
            result.success(null);
        } else if (method.equals("ForcedTimeAdjust")) {
            forcedTimeAdjust((String) arguments);
            result.success(null);

        } else if (method.equals("IsDifferentWatchTimeState")) {
            // Answers the stored flag only while the watch is in the connecting map. It answers
            // null for a non-string argument, an unknown watch, or a watch with no flag recorded
            // yet.
            if(arguments instanceof String) {
                String identifier = (String) arguments;
                if (mConnectingWatches.containsKey(identifier)) {
                    result.success(mDifferentWatchTimeStateIdentifier.get(identifier));
                } else {
                    result.success(null);
                }
            }else{
                result.success(null);
            }
        } else if (method.equals("CheckAirDataUpdate")) {
            checkAirDataUpdate((String) arguments);
            result.success(null);
        } else if (method.equals("CheckAirDataUpdateLatest")) {
            checkAirDataUpdateLatest((String) arguments);
            result.success(null);
        } else if (method.equals("StartAirDataUpdate")) {
            startAirDataUpdate((String) arguments);
            result.success(null);
        } else if (method.equals("SetStepData")) {
            setStepData((HashMap) arguments);
            result.success(null);
        } else if (method.equals("GetEventCache")) {
            result.success(getEventCache((HashMap) arguments));
        } else if (method.equals("GetMissionLogEventCache")) {
            result.success(getMissionLogEventCache((HashMap) arguments));
        } else if (method.equals("CheckBtPermission")) {
            result.success(0);
        } else if (method.equals("GetReceivedAnalyticsDEXDataList")) {
            result.success(getReceivedAnalyticsDEXDataList());
        } else if (method.equals("DeleteReceivedAnalyticsDEXData")) {
            deleteReceivedAnalyticsDEXData((HashMap)arguments);
            result.success(null);
        } else if (method.equals("RestrictMultiConnection")) {
            result.success(CasioLibPrefs.isRestrictMultiConnection(mContext));
        } else if (method.equals("SetRestrictMultiConnection")) {
            CasioLibPrefs.setRestrictMultiConnection(mContext, (Boolean)arguments);
            result.success(null);
        } else if (method.equals("EnabledWaitForConnection")) {
            result.success(mService.isEnabledWaitForConnection());
        } else if (method.equals("SetEnabledWaitForConnection")) {
            mService.setEnabledWaitForConnection((Boolean)arguments);
            result.success(null);
        } else if (method.equals("SetConnectedOrderToLatest")) {
            setConnectedOrderToLatest((String)arguments);
            result.success(null);
        } else if (method.equals("IsValidBondedDevice")) {
            result.success(isValidBondedDevice((String)arguments));
        } else if (method.equals("SetFakeModel")) {
            setFakeModel((HashMap)arguments);
            result.success(null);
        } else if (method.equals("GetFakeModelFrom")) {
            result.success(getFakeModelFrom());
        } else if (method.equals("GetFakeModelTo")) {
            result.success(getFakeModelTo());
        } else if (method.equals("ClearFakeModel")) {
            clearFakeModel();
            result.success(null);
        } else if (method.equals("ForegroundServiceExists")) {
            result.success(foregroundServiceExists());
        } else if (method.equals("SetForceReconnectByDSTSetting")) {
            CasioLibPrefs.setForceReconnectByDSTSetting(mContext, (Boolean)arguments);
            result.success(null);
        } else if (method.equals("IsForceReconnectByDSTSetting")) {
            result.success(CasioLibPrefs.isForceReconnectByDSTSetting(mContext));
        } else if (method.equals("ClearForceReconnectByDSTSetting")) {
            CasioLibPrefs.clearForceReconnectByDSTSetting(mContext);
            result.success(null);
        } else if (method.equals("SetForceDisableHTWTMultipleMode")) {
            CasioLibPrefs.setForceDisableHTWTMultipleMode(mContext, (Boolean)arguments);
            result.success(null);
        } else if (method.equals("ForceDisableHTWTMultipleMode")) {
            result.success(CasioLibPrefs.getForceDisableHTWTMultipleMode(mContext));
        } else if (method.equals("Observe")) {
            observe((Boolean)arguments);
            result.success(null);
        } else if (method.equals("GetAssociate")) {
            result.success(getAssociate());
        } else if (method.equals("ClearAssociate")) {
            clearAssociate();
            result.success(null);
        } else if (method.equals("DeleteAssociate")) {
            deleteAssociate((String)arguments);
            result.success(null);
        } else if (method.equals("AssociateDevelopMode")) {
            associateDevelopMode();
            result.success(null);
        } else if (method.equals("IsApplicationInForeground")) {
            result.success(isApplicationInForeground());
        } else {
            result.notImplemented();
        }
    }

    private void observe(boolean onoff) {
        if (onoff) {
            mService.startObservingAllAssociations();
        } else {
            mService.stopObservingAllAssociations();
        }
    }

    /**
     * <pre>
     *  Bluetoothの状態を表すenumを返します。
     *  Enable
     *  Reboot
     *  Disable
     * </pre>
     *
     * @return Bluetoothの状態
     */
    private String bleManagerState() {
        // Order matters: the adapter being enabled wins. If the adapter reports disabled but the
        // service's own check says enabled, "Reboot" is returned, and otherwise "Disable".
        if (CasioLibUtil.getBluetoothAdapter(mService).isEnabled()) {
            return "Enable";
        }
        if (GattClientService.isBluetoothEnabled(mService)) {
            // 再起動が必要な場合
            return "Reboot";
        }
        return "Disable";
    }

    /**
     * Preference pair first: when both values are set and the name ends with From, every
     * occurrence of From is replaced by To and returned. Otherwise the config pair is used when
     * both of its fields are non-null. Example: From "GW-B5600", To "GMW-B5000" turns "ABC
     * GW-B5600" into "ABC GMW-B5000".
     */
    private String replaceDeviceName(String nativeDeviceName) {
        if (nativeDeviceName == null) return null;
        String deviceName = nativeDeviceName;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String replaceWatchModelFrom = (settings == null ? "" : settings.getString(KEY_PREF_FAKE_MODEL_FROM, ""));
        final String replaceWatchModelTo = (settings == null ? "" : settings.getString(KEY_PREF_FAKE_MODEL_TO, ""));
        if (!replaceWatchModelFrom.isEmpty() && !replaceWatchModelTo.isEmpty() && nativeDeviceName.endsWith(replaceWatchModelFrom)) {
            return nativeDeviceName.replace(replaceWatchModelFrom, replaceWatchModelTo);
        }
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        final String replaceWatchModelFrom2 = config.mWatchReplaceSrcModel;
        final String replaceWatchModelTo2 = config.mWatchReplaceDstModel;
        if (replaceWatchModelFrom2 != null && replaceWatchModelTo2 != null) {
            if (nativeDeviceName.endsWith(replaceWatchModelFrom2)) {
                deviceName = nativeDeviceName.replace(replaceWatchModelFrom2, replaceWatchModelTo2);
            }
        }
        return deviceName;
    }

    /**
     * Preference form to enum form: "GW-B5600#" becomes "GW_B5600_SHARP".
     */
    private static String prefStringToWatchModelString(String modelString){
        return modelString.replace('-', '_').replace("#", "_SHARP");
    }

    /**
     * Reverse of the above. "_SHARP" is replaced before "_", otherwise "GW_B5600_SHARP" would come
     * out as "GW-B5600-SHARP" instead of "GW-B5600#".
     */
    private static String watchModelStringToPrefString(String modelString){
        return modelString.replace("_SHARP", "#").replace("_", "-");
    }

    /**
     * Same precedence as replaceDeviceName but compared as DeviceType values. A stored From that
     * names no DeviceType parses to null, and nativeDeviceType is non-null here, so it never
     * matches. If From matches but To names no type, the result is null and shows as "Unknown".
     * The config pair only has '-' turned into '_'.
     */
    private CasioLibUtil.DeviceType replaceDeviceType(CasioLibUtil.DeviceType nativeDeviceType) {
        if (nativeDeviceType == null) return null;
        CasioLibUtil.DeviceType deviceType = nativeDeviceType;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String replaceWatchModelFrom = settings == null ? "" : prefStringToWatchModelString(settings.getString(KEY_PREF_FAKE_MODEL_FROM, ""));
        final String replaceWatchModelTo = settings == null ? "" : prefStringToWatchModelString(settings.getString(KEY_PREF_FAKE_MODEL_TO, ""));
        if(nativeDeviceType == BleManager.deviceTypeFromString(replaceWatchModelFrom)){
            return BleManager.deviceTypeFromString(replaceWatchModelTo);
        } else {
            CasioLibConfig config = CasioLib.getInstance().getConfig();
            String replaceWatchModelFrom2 = config.mWatchReplaceSrcModel;
            if(replaceWatchModelFrom2 == null){
                replaceWatchModelFrom2 = "";
            }else{
                replaceWatchModelFrom2 = replaceWatchModelFrom2.replace('-', '_');
            }
            String replaceWatchModelTo2 = config.mWatchReplaceDstModel;
            if(replaceWatchModelTo2 == null){
                replaceWatchModelTo2 = "";
            }else{
                replaceWatchModelTo2 = replaceWatchModelTo2.replace('-', '_');
            }
            if (nativeDeviceType == BleManager.deviceTypeFromString(replaceWatchModelFrom2)) {
                deviceType = BleManager.deviceTypeFromString(replaceWatchModelTo2);
            }
        }
        return deviceType;
    }

    /**
     * Identifier is always the Bluetooth address, and WatchModel and ModelName both go through the
     * fake-model replacement. The watch must be non-null, since its name and device are read
     * directly.
     */
    public HashMap<String, String> watchMap(WatchInfo watch) {
        String identifier = null;
        String nativeWatchModel;
        CasioLibUtil.DeviceType deviceType = null;
        String modelName = null;

        nativeWatchModel = watch.getDeviceName();
        deviceType = replaceDeviceType(CasioLibUtil.DeviceType.getDeviceType(nativeWatchModel));
        modelName = replaceDeviceName(nativeWatchModel);
        identifier = watch.getDevice().getAddress();

        HashMap args = new HashMap();
        args.put("Identifier", identifier);
        args.put("WatchModel", watchModelString(deviceType));
        args.put("ModelName", modelName);
        return args;
    }

    public String watchModelString(CasioLibUtil.DeviceType deviceType) {
        if (deviceType == null) return WATCH_MODEL_UNKNOWN;
        return deviceType.toString();
    }

    /**
     * Linear search over a freshly updated list with exact string equality on the address. Returns
     * null when nothing matches, and most callers either check for that or need the watch to
     * exist.
     */
    public WatchInfo getWatchInfo(String identifier) {
        for (WatchInfo watch : mService.getAndUpdateWatchInfoList()) {
            if (watch.getDevice().getAddress().equals(identifier)) {
                return watch;
            }
        }
        return null;
    }

    /**
     * Reports the service-wide state, not the state of any one watch.
     */
    private String connectionState() {
        ConnectionState hiddenConnectionState = convertConnectionState(mService.getConnectionState());
        return hiddenConnectionState.toString();
    }

    /**
     * Unpaired entries, such as watches only seen advertising, are left out.
     */
    private List<HashMap> registeredWatches() {
        final List<HashMap> results = new ArrayList<>();
        final List<WatchInfo> watches = mService.getAndUpdateWatchInfoList();
        for (WatchInfo watch : watches) {
            if (watch.isPaired()) {
                results.add(watchMap(watch));
            }
        }
        return results;
    }

    private void requestReconnectRegisteredWatch(String identifier) {
        // Clearing mIsScanning stops onChangedAdvertiseState from posting WatchDiscovered while
        // only reconnecting.
        mIsScanning = false;
        WatchInfo watch = getWatchInfo(identifier);
        if (watch != null) {
            mService.setScanConnectorReconnectMode(watch.getDevice());
        }
    }

    private void requestReconnectRegisteredWatches() {
        mIsScanning = false;
        mService.setScanConnectorMode(ScanConnectorBase.Mode.RECONNECT);
    }

    private void requestReconnectRegisteredWatchesAndScanWatches() {
        mIsScanning = true;
        // Setting the flag first and pushing the current list right away gives Dart any watches
        // that are already advertising before the scan mode reports new ones.
        onChangedAdvertiseState(null);
        mService.setScanConnectorMode(ScanConnectorBase.Mode.SCAN_AND_RECONNECT);
    }

    private void requestScanWatches() {
        mIsScanning = true;
        onChangedAdvertiseState(null);
        mService.setScanConnectorMode(ScanConnectorBase.Mode.SCAN);
    }

    private void requestCancelReconnectRegisteredWatches() {
        mIsScanning = false;
        mService.setScanConnectorMode(ScanConnectorBase.Mode.STOP);
    }

    /**
     * An unknown identifier is ignored without any event.
     */
    private void connectWatch(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        if (watch != null) {
            mService.connect(watch.getDevice());
        }
    }

    /**
     * Expects Identifier, AirData (a name of AirDataManager.AirData) and Update as a Boolean. The
     * identifier must be known and the name valid, since getDevice and valueOf are called
     * unguarded.
     */
    private void setAirDataUpdateAskResult(HashMap args) {
        String identifier = (String) args.get("Identifier");
        AirData.Type airDataType = AirDataManager.convertAirData(AirDataManager.AirData.valueOf((String) args.get("AirData")));
        boolean isAgree = ((Boolean) args.get("Update")).booleanValue();
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateAskResult(watch.getDevice(), airDataType, isAgree);
    }

    private void setAirDataUpdateForSTMAskResult(HashMap args) {
        String identifier = (String) args.get("Identifier");
        boolean isAgree = ((Boolean) args.get("Update")).booleanValue();
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateForSTMAskResult(watch.getDevice(), isAgree);
    }

    private void cancelAirDataUpdate(HashMap args) {
        String identifier = (String) args.get("Identifier");
        AirData.Type airDataType = AirDataManager.convertAirData(AirDataManager.AirData.valueOf((String) args.get("AirData")));
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateCancelRequest(watch.getDevice(), airDataType);
    }

    /**
     * The identifier must belong to a known watch that has a client, since both lookups are
     * dereferenced directly.
     */
    private void disconnectWatch(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        mService.getConnectWatchClient(watch.getDevice()).disconnectCompatible();
    }

    private HashMap getRegisteredWatch(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        if (watch == null) return null;
        Log.d(Log.Tag.OTHER, "getRegisteredWatch:" + identifier + " " + watch.getDeviceName());
        if (!watch.isPaired()) {
            return null;
        }
        return watchMap(watch);
    }

    /**
     * Synchronized with onConnectionStateChange, so the snapshot is taken while no connection
     * update is being applied.
     */
    private synchronized List<HashMap> connectingWatches() {
        List<HashMap> connectingWatches = new ArrayList<>();
        for (ConnectingWatch connectingWatch : mConnectingWatches.values()) {
            connectingWatches.add(watchMap(connectingWatch.mWatchInfo));
        }
        return connectingWatches;
    }

    /**
     * Releases the app-setting connection-process token of every client.
     */
    private void clearWatchSettingMode() {
        for (ConnectWatchClient client : mService.getConnectWatchClientList()) {
            ConnectWatchClient.ConnectionProcessToken token = client.getConnectionProcessTokenFromAppSetting();
            token.releaseToken();
        }
    }

    /**
     * Releases every client's app-setting token except the identified watch's, which is left as it
     * is.
     */
    private void setWatchSettingMode(String identifier) {
        for (ConnectWatchClient client : mService.getConnectWatchClientList()) {
            ConnectWatchClient.ConnectionProcessToken token = client.getConnectionProcessTokenFromAppSetting();
            if (!client.getDevice().getAddress().equals(identifier)) {
                // 設定モードでないウォッチの接続プロセスはリリースする
                token.releaseToken();
            }
        }
    }

    public synchronized ConnectingWatch getConnectingWatch(String identifier) {
        return mConnectingWatches.get(identifier);
    }

    /**
     * Anything other than DISCONNECTED or CONNECTING maps to Connected. A null state would throw
     * from the switch.
     */
    public static ConnectionState convertConnectionState(ConnectWatchClient.ConnectionState connectionState) {
        switch (connectionState) {
            case DISCONNECTED:
                return ConnectionState.Disconnected;
            case CONNECTING:
                return ConnectionState.Connecting;
        }
        return ConnectionState.Connected;
    }

    /**
     * isNewConnection only matters for 0, 1, 5, 9 and 10. Examples: 5 with isNewConnection true
     * gives NewConnect, 9 with false gives NotParttimeReconnect, and 15 gives Unknown.
     */
    public KindOfConnection convertKindOfConnection(int wfsBlefKindsOfConnectionValue, boolean isNewConnection) {
        switch (wfsBlefKindsOfConnectionValue) {
            case 2:
                return KindOfConnection.FindMe;
            case -2:
                return KindOfConnection.LocationPoint;
            case 5:
                if (isNewConnection) {
                    return KindOfConnection.NewConnect;
                } else {
                    return KindOfConnection.Reconnect;
                }
            case 9:
            case 10:
                if (isNewConnection) {
                    return KindOfConnection.NotParttimeNewConnect;
                }
                return KindOfConnection.NotParttimeReconnect;
            case 13:
                return KindOfConnection.NotParttimeAfterReleasingSleep;
            case 14:
                return KindOfConnection.NotParttimeAfterLinkLoss;
            case 17:
                return KindOfConnection.FishLog;
            case 7:
                return KindOfConnection.LocationIndicator;
            case -3:
                return KindOfConnection.NotParttimeAutoTimeConnect;
            case 3:
                return KindOfConnection.AutoTimeConnect;
            case 6:
                return KindOfConnection.Stopwatch;
            case 4:
                return KindOfConnection.GetTimeConnect;
            case 8:
                return KindOfConnection.MissionLog;
            case 0:
            case 1:
                if (isNewConnection) {
                    return KindOfConnection.NewConnect;
                } else {
                    return KindOfConnection.Reconnect;
                }
            case 11:
                return KindOfConnection.NotParttimeFindMe;
            case 12:
                return KindOfConnection.NotParttimeGetTimeConnect;
            default:
                return KindOfConnection.Unknown;
        }
    }

    /**
     * Only SUCCESS, FAIL and CANNOT_UPDATE produce an event. Any other result, null included, is
     * logged and dropped. buzzerOn is sent under the key "Start".
     */
    public void notifyOnCurrentTimeStateUpdated(WatchInfo watch, Boolean buzzerOn, TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult result) {
        String status;
        if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.SUCCESS) {
            status = "Success";
        } else if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.FAIL) {
            status = "Fail";
        } else if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE) {
            status = "CannotUpdate";
        } else {
            Log.e(Log.Tag.OTHER, "notifyOnCurrentTimeStateUpdated() unknown result:" + result);
            return;
        }
        HashMap args = new HashMap();
        args.put("Watch", watchMap(watch));
        args.put("Start", buzzerOn);
        args.put("Result", status);
        invokeEvent("CurrentTimeStateUpdated", args);
    }

    /**
     * Posts the event, then records the flag under the watch's address for later
     * IsDifferentWatchTimeState calls.
     */
    public void notifyOnWatchTimeStateUpdated(WatchInfo watch, Boolean isDifferent) {
        HashMap args = new HashMap();
        args.put("Watch", watchMap(watch));
        args.put("Different", isDifferent);
        invokeEvent("WatchTimeStateUpdated", args);

        String identifier = watch.getDevice().getAddress();
        mDifferentWatchTimeStateIdentifier.put(identifier, isDifferent);
    }

    /**
     * Rows written here use kind 2 and the event name of the live event, with args1 as the
     * original data. The only caller passes an empty map as delayed data.
     */
    private void writeConnectionStateCache(HashMap connectionStateChangeArgsMap , HashMap emptyData , long dateTimeMil) {
        Log.d(Log.Tag.OTHER, "writeConnectionStateCache args1=" + connectionStateChangeArgsMap);
        Log.d(Log.Tag.OTHER, "writeConnectionStateCache args2=" + emptyData);
        String jsonData1 = CasioWatchLibUtil.mapToJsonString(connectionStateChangeArgsMap);
        String jsonData2 = CasioWatchLibUtil.mapToJsonString(emptyData);
        BleManager.getCwlDBHelper().insertStampCache(dateTimeMil, 2, "BleManager.ConnectionStateUpdated", jsonData1, jsonData2);
    }

    @Override
    public synchronized void onConnectionStateChange(IOnConnectionStateChangeListener.ConnectionStateChangeArgs connectionStateChangeArgs) {
        long dateTimeMil = System.currentTimeMillis();
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(dateTimeMil);
        String timeStamp =  CasioWatchLibUtil.getStringForInvoke(dateTime);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange nowTimeMil=" + dateTimeMil + " timeStamp=" + timeStamp);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mConnectionState=" + connectionStateChangeArgs.mConnectionState);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mWfsBlefKindsOfConnection=" + connectionStateChangeArgs.mWfsBlefKindsOfConnection);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mConnectedMessage=" + connectionStateChangeArgs.mConnectedMessage);
        BluetoothDevice device = connectionStateChangeArgs.mDevice;
        WatchInfo watchInfo = mService.getWatchInfo(device);
        ConnectWatchClient.ConnectionState connectionState = connectionStateChangeArgs.mConnectionState;
        ConnectionState connectionStateModule = convertConnectionState(connectionState);
        KindOfConnection kindOfConnection = convertKindOfConnection(connectionStateChangeArgs.mWfsBlefKindsOfConnection, connectionStateChangeArgs.mIsNewConnect);
        String identifier = device.getAddress();
        boolean isConnecting = mConnectingWatches.containsKey(identifier);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange mConnectingWatches.containsKey() returns " + isConnecting);

        if (isConnecting) {
            ConnectingWatch connectingWatch = mConnectingWatches.get(identifier);
            // The null check covers the map changing between containsKey and get.
            if (connectingWatch == null) {
                Log.e(Log.Tag.OTHER,"onConnectionStateChange mConnectingWatches.get(" + identifier + ") returns null.");
            }else {
                connectingWatch.update(device);
                connectingWatch.onConnectionStateUpdate(connectionStateModule, kindOfConnection);
            }
        } else {
            // The first event for an address creates its entry even when that event is
            // DISCONNECTED, and the block below removes it again right away.
            ConnectingWatch connectingWatch = new ConnectingWatch(device);
            mConnectingWatches.put(identifier, connectingWatch);
            connectingWatch.onConnectionStateUpdate(connectionStateModule, kindOfConnection);
        }

        // On disconnect the watch leaves the connecting map and observing stops at once. A task
        // after 150000 ms (150 s) clears the uppercase-keyed scheduled flag and restarts observing
        // only if the app is then in the background.
        if (connectionState == ConnectWatchClient.ConnectionState.DISCONNECTED) {
            // 切断されたウォッチは接続中リストから外し、150秒後にバックグラウンドでの監視を再開する
            mConnectingWatches.remove(identifier);
            Log.d(Log.Tag.OTHER, "onConnectionStateChange observing waits 150 seconds to start in background");
            mService.stopObserving(identifier);
            GattClientService.mScheduledObserving.put(identifier.toUpperCase(), true);
            mService.schedule(ScheduledTaskService.getType("private/start_observing", device), new Runnable() {
                @Override
                public void run() {
                    GattClientService.mScheduledObserving.put(identifier.toUpperCase(), false);
                    if (!CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground())
                        mService.startObserving(identifier);
                    else {
                        Log.w(Log.Tag.OTHER, "onConnectionStateChange application is in foreground. After 150 seconds doesn't start observing");
                    }
                }
            }, 150000L);
        }

        Log.d(Log.Tag.OTHER, "onConnectionStateChange kindOfConnection=" + kindOfConnection + " identifier=" + identifier + " connectionStateChangeArgs=" + connectionStateChangeArgs);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange watch=" + watchInfo + " ConnectWatchClient.ConnectionState=" + connectionState);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange ConnectionState=" + connectionStateModule);

        // args1の値はこのモジュールから呼び出すイベントであるBleManager.ConnectionStateUpdatedと同じものとする
        HashMap args1 = new HashMap();
        // watchInfo must be non-null here, because watchMap reads its name and device.
        args1.put("Watch", watchMap(watchInfo));
        args1.put("ConnectionState", connectionStateModule.toString());
        args1.put("KindOfConnection", kindOfConnection.toString());
        args1.put("ConnectedMessage", connectionStateChangeArgs.mConnectedMessage);
        args1.put("IsDisconnectedForUpdateWatchSoft", connectionStateChangeArgs.mIsDisconnectedForUpdateWatchSoft);
        args1.put("TimeStamp", timeStamp);
        HashMap args2 = new HashMap();

        // Only AutoTimeConnect (value 3) and NotParttimeAfterReleasingSleep (value 13) are
        // persisted for later GetEventCache reads.
        if(kindOfConnection.equals(KindOfConnection.AutoTimeConnect) || kindOfConnection.equals(KindOfConnection.NotParttimeAfterReleasingSleep)) {
            writeConnectionStateCache(args1 , args2 , dateTimeMil);
        }
        if (kindOfConnection.equals(KindOfConnection.MissionLog)) {
            Log.d(Log.Tag.OTHER, "onConnectionStateChange MissionLog kindOfConnection=" + kindOfConnection + " identifier=" + identifier + " connectionStateChangeArgs=" + connectionStateChangeArgs);
        }

        // New connections, from 0, 1 or 5 with isNewConnection true, or 9 or 10 with it true,
        // reset the time-adjustment counter if needed.
        if(kindOfConnection.equals(KindOfConnection.NewConnect) || kindOfConnection.equals(KindOfConnection.NotParttimeNewConnect)) {
            TimeAdjustmentStatusManager.getInstance().resetCounterIfNeeded();
        }
        // Posted last, so the cache row is written before Dart hears of the change.
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + ".ConnectionStateUpdated" , args1);
    }
    // 新しいウォッチが発見されたときに呼ばれる.
    @Override
    public void onChangedAdvertiseState(WatchInfo watchInfo) {
        // スキャン中以外は何もしない
        if (!mIsScanning) return;

        // Sends a full snapshot of advertising, unpaired watches on every call, and the argument
        // is only logged. The two lists are parallel: entry i of the manufacturer-data list
        // belongs to Watches[i].
        Log.d(Log.Tag.OTHER, "onChangedAdvertiseState " + (watchInfo == null ? "null" : watchInfo.getDeviceName()));
        HashMap args = new HashMap();
        List<HashMap> watches = new ArrayList<>();
        List advertisementDataManufacturerDataList = new ArrayList();
        for (WatchInfo device : mService.getAndUpdateWatchInfoList()) {
            if (device.isAdvertising() && !device.isPaired()) {
                watches.add(watchMap(device));
                advertisementDataManufacturerDataList.add(device.getManufacturerData());
            }
        }
        args.put("Watches", watches);
        args.put("AdvertisementDataManufacturerDataList", advertisementDataManufacturerDataList);

        invokeEvent("WatchDiscovered", args);
    }

    @Override
    public void onBluetoothStateChange(int state) {
        final HashMap args = new HashMap();
        // The state argument is ignored, and the value is recomputed with bleManagerState.
        args.put("BleManagerState", bleManagerState());
        invokeEvent("BleManagerStateUpdated", args);
    }

    @Override
    public void onScanCallBackFailed() {
        final HashMap args = new HashMap();
        args.put("isFailed", true);
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + ".ScanFailed" , args);
    }

    @Override
    public void onAnalyticsDEXDataReceived(BluetoothDevice device) {
        WatchInfo watchInfo = mService.getWatchInfo(device);
        HashMap args = new HashMap();
        // getInstance returns this same object, so this matches calling watchMap directly.
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        invokeEvent("AnalyticsDEXDataReceived", args);
    }

    private void checkAirDataUpdate(String identifier) {
        // A watch that is not connecting gets an immediate CheckAirDataUpdated with a null Watch
        // and an empty list. Otherwise the result arrives later in the callback with the
        // connecting watch's info.
        ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        if (connectingWatch == null) {
            notifyCheckAirDataUpdated(null, new HashSet<AirData.Type>());
        } else {
            BleConfigurationAirDataSequence.checkUpdate(mService, connectingWatch.mConnectWatchClient.getDevice(), new BleConfigurationAirDataSequence.ICheckUpdateCallback() {
                @Override
                public void onFinish(Set<AirData.Type> needUpdateAirData) {
                    forwardCheckAirDataUpdated(BleManager.this, connectingWatch.mWatchInfo, needUpdateAirData);
                }
            });
        }
    }

    /**
     * Static relay that lets callbacks post through a given manager.
     */
    public static void forwardCheckAirDataUpdated(BleManager bleManager, WatchInfo watch, Set<AirData.Type> needUpdateAirData){
        bleManager.notifyCheckAirDataUpdated(watch, needUpdateAirData);
    }

    /**
     * Each type is sent by its AirDataManager name, and an empty set gives an empty list.
     */
    private void notifyCheckAirDataUpdated(WatchInfo watch, Set<AirData.Type> needUpdateAirData) {
        List<String> needUpdateAirDataList = new ArrayList<>();
        for (AirData.Type type : needUpdateAirData) {
            needUpdateAirDataList.add(AirDataManager.convertAirData(type).toString());
        }
        HashMap args = new HashMap();
        args.put("Watch", watch == null ? null : watchMap(watch));
        args.put("NeedUpdatedAirDataList", needUpdateAirDataList);
        invokeEvent("CheckAirDataUpdated", args);
    }

    /**
     * Uses the registered-watch list, so the watch need not be connected. A null lookup is only
     * logged, and the call still goes ahead.
     */
    private void checkAirDataUpdateLatest(String identifier) {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if(watchInfo == null){
            Log.e(Log.Tag.OTHER, "checkAirDataUpdateLatest getWatchInfo() is null");
        }

        BleConfigurationAirDataSequence.checkUpdateLatest(mService, watchInfo, new BleConfigurationAirDataSequence.ICheckUpdateCallback() {
            @Override
            public void onFinish(Set<AirData.Type> needUpdateAirData) {
                forwardCheckAirDataUpdated(BleManager.this, watchInfo, needUpdateAirData);
            }
        });
    }

    private void startAirDataUpdate(String identifier) {
        ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        // With no connecting watch, Dart gets AirDataUpdateCompletedAll with a null Watch and
        // Success false, then CheckAirDataUpdated with an empty list.
        if (connectingWatch == null) {
            new AirDataUserInterface().onAirDataUpdateCompletedAll(null, false);
            notifyCheckAirDataUpdated(null, new HashSet<AirData.Type>());
            return;
        }
        // The finish callback is empty, so no event is posted from it here.
        new BleConfigurationAirDataSequence(mService, connectingWatch.mConnectWatchClient, connectingWatch.mConnectWatchClient.getDeviceType(), 9, new BleConfigurationAirDataSequence.ISequenceCallback() {
            @Override
            public void onFinish(boolean success) {

            }
        }).updateAirData();
    }

    /**
     * TimeStamp must be a Long and every step value an Integer. The list order is fixed: index 0
     * is today and index 7 is seven days ago, eight entries in all.
     */
    private void setStepData(HashMap args) {
        long timeStamp = ((Long)args.get("TimeStamp")).longValue();
        List<Integer> stepData = new ArrayList<Integer>();
        stepData.add((Integer)args.get("StepsOfToday"));
        stepData.add((Integer)args.get("StepsOf1DaysAgo"));
        stepData.add((Integer)args.get("StepsOf2DaysAgo"));
        stepData.add((Integer)args.get("StepsOf3DaysAgo"));
        stepData.add((Integer)args.get("StepsOf4DaysAgo"));
        stepData.add((Integer)args.get("StepsOf5DaysAgo"));
        stepData.add((Integer)args.get("StepsOf6DaysAgo"));
        stepData.add((Integer)args.get("StepsOf7DaysAgo"));
        mService.notifyOnSetRewriteStepCountData(timeStamp, stepData);
    }

    private List<HashMap> getEventCache(HashMap args) {
        // Times accept Long or Integer, and any other type or a missing key leaves 0. EventKind is
        // cast to int, so it must arrive as an Integer.
        long fromEventTime = 0;
        long toEventTime = 0;
        if(args.get("FromEventTime") instanceof Long){
            fromEventTime = (Long)args.get("FromEventTime");
        }else if(args.get("FromEventTime") instanceof Integer){
            fromEventTime = (Integer)args.get("FromEventTime");
        }
        if(args.get("ToEventTime") instanceof Long){
            toEventTime = (Long)args.get("ToEventTime");
        }else if(args.get("ToEventTime") instanceof Integer){
            toEventTime = (Integer)args.get("ToEventTime");
        }
        int eventKind = (int)args.get("EventKind");
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);
        List<StampCacheRecord> records = new ArrayList<StampCacheRecord>();
        try {
            // A failed query logs the stack trace and returns an empty list.
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();
        }
        List<HashMap> result = new ArrayList<>();
        for(StampCacheRecord record : records){
            HashMap map = new HashMap();
            map.put("Id", record.mId);
            map.put("DateTime", record.mDateTime);
            map.put("EventName", record.mEventName);
            // Stored JSON strings go back to maps, so Dart receives the same structure that was
            // cached.
            map.put("OriginalData", CasioWatchLibUtil.jsonStringToMap(record.mOriginalData));
            map.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record.mDelayedData));
            result.add(map);
        }
        // Read-and-delete: the same range and kind are deleted after a successful read. If the
        // query threw, nothing is deleted and an empty list is returned.
        int ret = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + ret);
        return result;
    }

    /**
     * Same read-then-delete pattern as getEventCache, but the kind is fixed at 4, matching
     * writeMissionLogCache, and records carry no EventName.
     */
    private List<HashMap> getMissionLogEventCache(HashMap args) {
        long fromEventTime = 0;
        long toEventTime = 0;
        if(args.get("FromEventTime") instanceof Long){
            fromEventTime = (Long)args.get("FromEventTime");
        }else if(args.get("FromEventTime") instanceof Integer){
            fromEventTime = (Integer)args.get("FromEventTime");
        }
        if(args.get("ToEventTime") instanceof Long){
            toEventTime = (Long)args.get("ToEventTime");
        }else if(args.get("ToEventTime") instanceof Integer){
            toEventTime = (Integer)args.get("ToEventTime");
        }

        int eventKind = 4;
        Log.d(Log.Tag.OTHER, "getMissionLogEventCache eventKind=4 fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);
        List<MissionLogEventCacheRecord> records = new ArrayList<MissionLogEventCacheRecord>();
        try {
            records = mDBHelper.getMissionLogEventCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();
        }
        List<HashMap> result = new ArrayList<>();
        for(MissionLogEventCacheRecord record : records){
            HashMap map = new HashMap();
            map.put("Id", record.mId);
            map.put("DateTime", record.mDateTime);
            map.put("OriginalData", CasioWatchLibUtil.jsonStringToMap(record.mOriginalData));
            map.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record.mDelayedData));
            result.add(map);
        }
        // The delete runs only after a successful read, and it covers the same range and kind.
        int ret = mDBHelper.deleteMissionLogEventCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteMissionLogEventCache ret=" + ret);
        return result;
    }

    /**
     * Rows whose address matches no known watch are skipped, and this method does not delete them.
     */
    public List<HashMap> getReceivedAnalyticsDEXDataList() {
        final List<HashMap> results = new ArrayList<>();
        for (CasioLibDBHelper.ReceivedWatchDataInfo info : CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList(com.dradania.casiolib.application.WatchDataManager.WatchDataType.GOOGLE_ANALYTICS)) {
            final WatchInfo watch = BleManager.getInstance().getWatchInfo(info.mDeviceAddress);
            if (watch != null) {
                final HashMap dic = new HashMap();
                dic.put("DataNo", info.mDataNo);
                dic.put("Watch", BleManager.getInstance().watchMap(watch));
                dic.put("Value", info.mData);
                results.add(dic);
            }
        }
        return results;
    }

    @Deprecated
    public void deleteReceivedAnalyticsDEXData(HashMap args) {
        // Read as a Number so Integer or Long from the channel both work.
        Number dataNo = (Number)args.get("DataNo");
        CasioLib.getInstance().getDBHelper().deleteReceivedWatchDataInfo(com.dradania.casiolib.application.WatchDataManager.WatchDataType.GOOGLE_ANALYTICS, dataNo.longValue());
    }

    /**
     * Passes the lookup result on unchecked, including null for an unknown identifier.
     */
    public void setConnectedOrderToLatest(String identifier) {
        WatchInfo watchInfo = getWatchInfo(identifier);
        mService.setWatchInfoConnectedOrderToLatest(watchInfo);
    }

    /**
     * Static relays to the private invokeEvent, used from nested classes.
     */
    public static void postEventWithMap(BleManager bleManager, String event, HashMap args) {
        bleManager.invokeEvent(event, args);
    }
    public static void postEvent(BleManager bleManager, String event) {
        bleManager.invokeEvent(event);
    }

    /**
     * Returns false only when all of these hold: API 31 or later, BLUETOOTH_CONNECT granted, a
     * known watch whose type needs a bond, an adapter that is present and on, and an address
     * missing from the bonded set. Every other case returns true, and below API 31 it is always
     * true.
     */
    private boolean isValidBondedDevice(String identifier) {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null) {
            return true;
        }
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
        if (deviceType == null) {
            return true;
        }
        if (!deviceType.isNeedCreateBond()) {
            return true;
        }
        if (mService == null) {
            return true;
        }
        if (mService.getBluetoothAdapter() == null) {
            return true;
        }
        BluetoothAdapter bluetoothAdapter = mService.getBluetoothAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 31 && mContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == 0) {
            // 該当するアドレスが見つかった場合true、見つからなかった場合falseを返す
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices == null) {
                return true;
            }
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getAddress().equals(identifier)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Checking the names first means valueOf never throws. An unknown or null rawValue gives null.
     */
    public static CasioLibUtil.DeviceType deviceTypeFromString(String rawValue) {
        if (Arrays.stream(CasioLibUtil.DeviceType.values()).anyMatch((CasioLibUtil.DeviceType dt) -> dt.name().equals(rawValue))) {
            return CasioLibUtil.DeviceType.valueOf(rawValue);
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so a following GetFakeModelFrom sees the removal.
     */
    private void clearFakeModel(){
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_PREF_FAKE_MODEL_FROM);
            editor.remove(KEY_PREF_FAKE_MODEL_TO);
            editor.commit();
        }
    }

    /**
     * Converts the stored dash form back to the underscore model form that Dart sent to
     * SetFakeModel.
     */
    private String getFakeModelFrom(){
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(settings != null){
            return prefStringToWatchModelString(settings.getString(KEY_PREF_FAKE_MODEL_FROM, ""));
        }else{
            return "";
        }
    }

    private String getFakeModelTo(){
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(settings != null){
            return prefStringToWatchModelString(settings.getString(KEY_PREF_FAKE_MODEL_TO, ""));
        }else{
            return "";
        }
    }

    /**
     * From and To arrive in underscore model form and must be non-null, because they are converted
     * before storing.
     */
    private void setFakeModel(HashMap args){
        String fromModel = (String)args.get("From");
        String toModel = (String)args.get("To");
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_PREF_FAKE_MODEL_FROM, watchModelStringToPrefString(fromModel));
            editor.putString(KEY_PREF_FAKE_MODEL_TO, watchModelStringToPrefString(toModel));
            editor.commit();
        }
    }

    private boolean foregroundServiceExists(){
        return GattClientService.mIsForeground;
    }

    /**
     * Runs a forced update only for a connecting watch that has a time-adjustment server.
     * Otherwise nothing happens and no event is sent.
     */
    private void forcedTimeAdjust(String identifier) {
        // 強制時刻合わせ
        ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        if (connectingWatch != null) {
            TimeAdjustmentServerForAlwaysConnect server = connectingWatch.mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
            if (server != null) {
                server.runUpdateTimeForced();
            }
        }
    }

    /**
     * Shared GPS request state for writeCache and its onLoad callback. The values are described at
     * mGPSStatus.
     */
    public static int getGPSStatus(){
        return mGPSStatus;
    }

    public static void setGPSStatus(int status){
        mGPSStatus = status;
    }

    /**
     * Returns the synchronized list itself. Callers iterate or check it only while holding its
     * lock.
     */
    public static List getKeyBuff(){
        return mKeyBuff;
    }

    public static CWLDBHelper getCwlDBHelper(){
        return mDBHelper;
    }

    /**
     * API 33 and later lists this app's associations, while older versions list associated
     * addresses. The list's toString is returned as is.
     */
    private String getAssociate() {
        CompanionDeviceManager companionDeviceManager = mContext.getSystemService(CompanionDeviceManager.class);
        String result = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            result = companionDeviceManager.getMyAssociations().toString();
        }else{
            result = companionDeviceManager.getAssociations().toString();
        }
        Log.d(Log.Tag.OTHER, "[Companion] associate : " + result);
        return result;
    }

    /**
     * Disassociates every association of this app, by id on API 33 and later and by address below
     * that.
     */
    private void clearAssociate() {
        Log.d(Log.Tag.OTHER, "[Companion] clearAssociate");
        CompanionDeviceManager companionDeviceManager = mContext.getSystemService(CompanionDeviceManager.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            List<AssociationInfo> associations = companionDeviceManager.getMyAssociations();
            for (AssociationInfo associationInfo : associations) {
                Log.d(Log.Tag.OTHER, "[Companion] clear associate address: " + associationInfo.getDeviceMacAddress());
                companionDeviceManager.disassociate(associationInfo.getId());
            }
        }else{
            List<String> associates = companionDeviceManager.getAssociations();
            for (String address : associates) {
                Log.d(Log.Tag.OTHER, "[Companion] clear associate address: " + address);
                companionDeviceManager.disassociate(address);
            }
        }
    }

    /**
     * On API 33 and later, addresses are compared without regard to case, and every match is
     * removed. Below that, the address is passed through as given.
     */
    private void deleteAssociate(String address) {
        Log.d(Log.Tag.OTHER, "[Companion] deleteAssociate : " + address);
        CompanionDeviceManager companionDeviceManager = mContext.getSystemService(CompanionDeviceManager.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            List<AssociationInfo> associations = companionDeviceManager.getMyAssociations();
            for (AssociationInfo associationInfo : associations) {
                if(associationInfo.getDeviceMacAddress().toString().toUpperCase().equals(address.toUpperCase())) {
                    companionDeviceManager.disassociate(associationInfo.getId());
                }
            }
        }else{
            companionDeviceManager.disassociate(address);
        }
    }

    /**
     * Does nothing but log when the service is missing.
     */
    private void associateDevelopMode() {
        Log.d(Log.Tag.OTHER, "[Companion] associateDevelopMode");
        if (mService == null) {
            Log.d(Log.Tag.OTHER, "associate() mService is null");
            return;
        }
        mService.associateDevelopMode();
    }

    private boolean isApplicationInForeground() {
        return CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
    }

    /**
     * Static relay used by the listener's writeCache.
     */
    public static void forwardMissionStampUpdated(BleManager bleManager, Map delayedData, HashMap args2, boolean success) {
        bleManager.callMissionStampUpdated(delayedData, args2, success);
    }

    private void callMissionStampUpdated(Map delayedData, HashMap args2, boolean success) {
        // 例外的に必ずこのメソッド経由でイベントを呼び出す
        args2.put("Latitude", delayedData.get("Latitude"));
        args2.put("Longitude", delayedData.get("Longitude"));
        args2.put("Success", success);
        invokeEvent("MissionStampUpdated", args2);
    }

    /**
     * Cache first, then the event. The row uses kind 4 with no delayed data, which
     * getMissionLogEventCache reads back and deletes.
     */
    public void onMissionLogUpdated(HashMap args) {
        Log.d(Log.Tag.OTHER, "onMissionLogUpdated args=" + args);
        writeMissionLogCache(args);
        invokeEvent("MissionLogUpdated", args);
    }

    private void writeMissionLogCache(HashMap baseData) {
        long nowTimeMil = System.currentTimeMillis();
        String originalJSONString = CasioWatchLibUtil.mapToJsonString(baseData);
        BleManager.getCwlDBHelper().insertMissionLogEventCache(nowTimeMil, 4, originalJSONString, null);
    }

    @Override
    public void onFinishedReadAirVersion(boolean success) {
        // Posts the success flag under the lowercase key "success".
        HashMap args = new HashMap();
        args.put("success", success);
        invokeEvent("FinishedReadAirVersion", args);
    }
}
