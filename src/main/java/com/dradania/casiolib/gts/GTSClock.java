/*
 * Keeps a phone-side time and time-zone state current for connected watches by scheduling and
 * running update passes, and reports the results to GattClientService. Incoming commands arrive in
 * onCommand, each tagged by an "action" extra or an update "reason"; that string picks a handler,
 * which calls updateTimeCorrectInfo. That method lets one update run at a time through
 * mTimeCorrectInfoUpdater, and a listener that clears the busy flag and sends notifications
 * receives the outcome. setGlobalTimeSyncEnabled must turn the clock on before anything else
 * works: resume registers the broadcast receivers, the telephony and cellular callbacks and the
 * executor, and suspend undoes all of them. A repeating alarm, rescheduled after each timer pass,
 * drives periodic updates.
 */
package com.dradania.casiolib.gts;

import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState.DISCONNECTED;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Of the connection-listener callbacks, only onConnectionStateChange does any work; it defers
 * time-zone reports for watches that were connected when the phone's zone changed.
 */
public class GTSClock implements IOnConnectionStateChangeListener {

    /**
     * Format for the "sign, quotient, two-digit remainder" zone label that getLocalTimeString
     * builds.
     */
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";
    public static final String EXTRA_TIMEZONE_AFTER = "timezone_after";
    public static final String ACTION_DEVICE_TIMEZONE_CHANGED =
            "com.dradania.casiolib.action.DEVICE_TIMEZONE_CHANGED";
    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";

    /**
     * Bounds in seconds for the random gap between timer-driven updates; with these values the gap
     * falls between 1801 and 2700 seconds.
     */
    private static final int NtpInterval_MIN = 1800 + 1;
    private static final int NtpInterval_MAX = 2700;
    /**
     * Package-private broadcast action used both for update requests and for the repeating alarm;
     * its "reason" extra holds an UpdateReason name.
     */
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO =
            "com.dradania.casiolib.action.UPDATE_TIME_CORRECT_INFO";
    /**
     * Values placed in the "action" extra by MyNetworkCallback, matched by the cellular branches
     * of onCommand.
     */
    private static final String ACTION_CELLULAR_AVAILABLE =
            "com.dradania.casiolib.action.ACTION_CELLULAR_AVAILABLE";
    private static final String ACTION_CELLULAR_LOST =
            "com.dradania.casiolib.action.ACTION_CELLULAR_LOST";
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";
    /**
     * Broadcast sent by reportTimezoneChangedWhileConnected after a watch that missed a zone
     * change disconnects; onCommand expects a "time-zone-before" extra with it.
     */
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED =
        "com.dradania.casiolib.action.TIMEZONE_CHANGED_WHILE_CONNECTED";

    private final GattClientService mGattClientService;
    private final TelephonyManager mTelephonyManager;
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;
    private PhoneStateListener mPhoneStateListener;
    private MyTelephonyCallback mTelephonyCallback;
    private BroadcastReceiver mConnectivityChangedReceiver;
    private MyNetworkCallback mCellularNetworkCallback;
    /**
     * Set by the cellular branches of onCommand and seeded in registerReceiver from the network
     * callback's current availability.
     */
    private boolean mMobileNetworkAreaInside;
    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;
    private BroadcastReceiver mAirplaneModeChangedReceiver;
    private BroadcastReceiver mTimeChangedReceiver;
    private BroadcastReceiver mTimezoneChangedReceiver;
    /**
     * Records whether automatic time zone was on; resume reads it from system settings, and a
     * zone-change update that reports a change overwrites it.
     */
    private boolean mTimezoneAuto = true;
    /**
     * Guard that keeps to one in-flight update: updateTimeCorrectInfo sets it, and the listeners'
     * onLoad and suspend clear it.
     */
    private boolean isProcessingUpdateTimeCorrectInfo = false;
    /**
     * Created in resume and shut down in suspend; on API 31 and above it also runs the telephony
     * callbacks.
     */
    private ExecutorService mExecutor;
    /**
     * Last known OS time-zone id, used as the "before" zone when the OS reports a change; set in
     * registerReceiver and after each zone-change update.
     */
    private String mTimezone;
    private boolean mGlobalTimeSyncTestEnabled;
    /**
     * Source of the random timer interval; the constructor seeds it from the current time.
     */
    private final Random mRandom = new Random();
    private BroadcastReceiver mBatteryChangedReceiver;
    /**
     * Battery percentage, or -1 when unknown or while receivers are unregistered.
     */
    private int mBatteryLevel;
    /**
     * Tri-state charging flag: 1 charging, 0 not charging, -1 unknown.
     */
    private int mIsBatteryCharging;

    /**
     * Master switch; nearly every handler in onCommand checks it, and only
     * setGlobalTimeSyncEnabled changes it.
     */
    private boolean mEnabled = false;

    /**
     * Only gathers collaborators here; receivers, callbacks and timers are not registered until
     * setGlobalTimeSyncEnabled(true) calls resume.
     */
    public GTSClock(GattClientService aGattClientService) {
        TimeCorrectInfo.getInstance().addFlowLog("Constructor");
        mGattClientService = aGattClientService;
        mTelephonyManager = (TelephonyManager) aGattClientService
                .getSystemService(Context.TELEPHONY_SERVICE);

        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(aGattClientService);
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * Dispatches one command intent: its "action" extra selects an event handler, and when no
     * known action is present the "reason" extra names an UpdateReason. Most paths act only when
     * aConnectionState is DISCONNECTED or when some part-time-link, always-connect watch is
     * connected, so updates do not compete with an ordinary live connection.
     */
    public void onCommand(Intent aIntent, ConnectWatchClient.ConnectionState aConnectionState) {
        String extraAction = aIntent.getStringExtra("action");
        Log.d(Tag.GTS, "GTSClock.onCommand() extraAction=" + extraAction);
        // True when at least one always-connect watch is connected; such a connection does not
        // block updates the way aConnectionState does.
        boolean alwaysConnectDeviceConnected = false;
        List<ConnectWatchClient> connectWatchClientList = mGattClientService.getConnectWatchClientList();
        for (ConnectWatchClient clientL : connectWatchClientList) {
            if (clientL.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                if (clientL.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    alwaysConnectDeviceConnected = true;
                }
            }
        }
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(extraAction)) {
            if (mEnabled) {
                boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
                // Holds the inverse of the "isAutoTimeZone" extra, so it is true when the sender
                // reports automatic zone off; the extra defaults to true, making this false when
                // the extra is absent.
                boolean timezoneAuto = !isAutoTimeZone;
                String timezoneAfter = null;
                final TimeZone timezoneObj;
                // When the intent names no zone, the device default zone stands in as the new
                // zone.
                if (aIntent.hasExtra("time-zone")) {
                    timezoneAfter = aIntent.getStringExtra("time-zone");
                    timezoneObj = TimeZone.getTimeZone(timezoneAfter);
                } else {
                    timezoneObj = TimeZone.getDefault();
                    timezoneAfter = timezoneObj.getID();
                }

                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
                TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + timezoneAuto);
                TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + timezoneAuto);
                TimeCorrectInfo.getInstance().setTimeZoneManually(timezoneAuto);
                // A manually set zone and an automatic one are stored through different
                // TimeCorrectInfo setters; the automatic path also records an update time.
                if (!isAutoTimeZone) {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + timezoneAfter);
                    TimeCorrectInfo.getInstance().setOSTimeZone(timezoneObj);
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + timezoneAfter);
                    TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timezoneObj);
                }
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // With no blocking connection, the update runs now, using mTimezone as the zone
                // before the change.
                if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                    onDeviceTimezoneChanged(aIntent, isAutoTimeZone, mTimezone, timezoneAfter);
                } else {
                    // Otherwise each client is marked as having missed the change, except
                    // disconnected always-connect watches; onConnectionStateChange later reports
                    // the change for a marked watch once it disconnects.
                    for (ConnectWatchClient client : mGattClientService.getConnectWatchClientList()) {
                        if (client.getConnectionState() == DISCONNECTED) {
                            if (!client.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                                TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(client.getDevice());
                            }
                        } else {
                            TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(client.getDevice());
                        }
                    }
                }
            }
        } else if (ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED.equals(extraAction)) {
            if (mEnabled) {
                boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);

                String timezoneBefore = null;
                // reportTimezoneChangedWhileConnected always sets this extra, possibly to an empty
                // string, so a missing extra means the intent came from somewhere else and is
                // rejected.
                if (aIntent.hasExtra("time-zone-before")) {
                    timezoneBefore = aIntent.getStringExtra("time-zone-before");
                } else {
                    throw new IllegalArgumentException("No time-zone-before extra");
                }
                // The zone after the change is the one stored in TimeCorrectInfo by the earlier
                // ACTION_TIMEZONE_CHANGED branch, not the one in the intent.
                String timezoneAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();
                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
                TimeCorrectInfo.getInstance().addFlowLog(timezoneBefore + " -> " + timezoneAfter);
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // Unlike the other branches, a connected always-connect watch does not allow this
                // update; only a DISCONNECTED state does.
                if (aConnectionState == DISCONNECTED) {
                    onDeviceTimezoneChanged(aIntent, isAutoTimeZone, timezoneBefore, timezoneAfter);
                }
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(extraAction)) {
            if (mEnabled) {
                if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                    // The "state" extra of the system airplane-mode broadcast is true when
                    // airplane mode turned on; only turning it off starts an update.
                    if (aIntent.getBooleanExtra("state", false)) {
                        onAirplaneModeOn(aIntent);
                    } else {
                        onAirplaneModeOff(aIntent);
                    }
                }
            }
        } else if (Intent.ACTION_TIME_CHANGED.equals(extraAction)) {
            if (mEnabled) {
                if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                    onDeviceTimeChanged(aIntent);
                }
            }
        } else if (ACTION_CELLULAR_AVAILABLE.equals(extraAction)) {
            if (mEnabled) {
                if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                    onInsideServiceAreaDetected(aIntent);
                    // The flag is set only after the update has been requested, and only when the
                    // update gate passed; a blocked event leaves the previous value.
                    mMobileNetworkAreaInside = true;
                }
            }
        } else if (ACTION_CELLULAR_LOST.equals(extraAction)) {
            if (mEnabled) {
                if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                    onOutsideServiceAreaDetected(aIntent);
                    mMobileNetworkAreaInside = false;
                }
            }
        } else {
            // Any intent without a recognised action falls through to here, including alarm and
            // request broadcasts.
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Tag.GTS, "  extraReason=" + extraReason);
            // Enum.valueOf throws NullPointerException when "reason" is missing and
            // IllegalArgumentException when the name matches no constant.
            UpdateReason updateReason = UpdateReason.valueOf(extraReason);
            switch (updateReason) {
            case INITIALIZE: {
                if (mEnabled) {
                    if (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected) {
                        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                    }
                }
                // The next alarm is set even when the clock is disabled or the update was blocked,
                // so the timer chain keeps running.
                setNextTask();
                break;
            }
            case DEMO_MODE: {
                if (mEnabled) {
                    // Cancelling first and then rescheduling restarts the interval from this
                    // update instead of leaving the older alarm in place.
                    cancelNextTask();
                    updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                    setNextTask();
                } else {
                    // A demo request always receives an answer; when disabled it is a failure
                    // notification.
                    notifyOnGtsUpdated(false);
                }
                break;
            }
            case INTERVAL_TIMER: {
                if (mEnabled && (aConnectionState == DISCONNECTED || alwaysConnectDeviceConnected)) {
                    updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                }
                // Each timer pass schedules the next one, which keeps the periodic chain going
                // whether or not this pass ran an update.
                setNextTask();
                break;
            }
            case NETWORK_OPERATOR_CHANGED: {
                if (mEnabled) {
                    cancelNextTask();
                    updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                    setNextTask();
                }
                break;
            }
            case AIRPLANE_MODE_OFF:
            case INSIDE_SERVICE_AREA_DETECTED:
            case DEVICE_TIME_CHANGED:
            case DEVICE_TIMEZONE_CHANGED:
                // These reasons come only from the event branches above, so a "reason" extra
                // carrying one of them is rejected.
                throw new IllegalArgumentException("");
            default:
                break;
            }
        }
    }

    /**
     * The test flag also shortens getNtpInterval to a fixed 300 seconds.
     */
    public void setGlobalTimeSyncTestEnabled(boolean aEnabled) {
        mGlobalTimeSyncTestEnabled = aEnabled;
        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(aEnabled);
    }

    public void requestUpdateTimeCorrectInfoForDemoMode() {
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * Only real transitions act. On enabling, mEnabled must be true before resume, because
     * registerReceiver sends the INITIALIZE request and requestUpdateTimeCorrectInfo drops
     * requests while disabled. On disabling, suspend runs first and the flag is cleared
     * afterwards.
     */
    public void setGlobalTimeSyncEnabled(boolean aEnabled) {
        Log.d(Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);
        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);
        if (!mEnabled && aEnabled) {
            resetTimeCorrectInfo();
            mEnabled = true;
            resume();
        } else if (mEnabled && !aEnabled) {
            suspend();
            mEnabled = false;
        } else {
            Log.w(Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled="
                    + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    /**
     * suspend runs only while enabled because the receivers and callbacks are registered only
     * then, and Context.unregisterReceiver throws for a receiver that is not registered.
     */
    public void terminate() {
        Log.d(Tag.GTS, "terminate()");
        TimeCorrectInfo.getInstance().addFlowLog("Terminate");
        if (mEnabled) {
            suspend();
        }
        mTimeCorrectInfoUpdater.close();
    }

    @Override
    public void onConnectionStateChange(
            IOnConnectionStateChangeListener.ConnectionStateChangeArgs aArgs) {
        Log.d(Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState="
                + aArgs.mConnectionState.name());
        // CONNECTED clears the watch's missed-zone mark; DISCONNECTED turns a set mark into a
        // ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED broadcast, so the watch is updated once the link
        // is free.
        switch (aArgs.mConnectionState) {
        case CONNECTED:
            TimeCorrectInfo.getInstance().resetTimeZoneChangedWhileConnected(aArgs.mDevice);
            break;
        case DISCONNECTED:
            if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected(aArgs.mDevice)) {
                reportTimezoneChangedWhileConnected(aArgs.mDevice);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
    }

    @Override
    public void onFinishedReadAirVersion(boolean aIsSuccess) {
    }

    @Override
    public void onBluetoothStateChange(int aBluetoothState) {
    }

    @Override
    public void onScanCallBackFailed() {
        //no operation.
    }

    /**
     * Starts one update pass. When a pass is already running, the new request is reported through
     * onSkipped and dropped, not queued. Otherwise the busy flag is set, and the listener's onLoad
     * must clear it; suspend also clears it.
     */
    private void updateTimeCorrectInfo(UpdateReason aUpdateReason,
            TimeCorrectInfoUpdater.IOnLoadListener aIOnLoadListener) {

        TimeCorrectInfo.getInstance().addFlowLog("----------");
        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.e(Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }

        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.",
                aUpdateReason.getUpdateReason()));
            aIOnLoadListener.onSkipped();
            return;
        }

        Log.d(Tag.GTS, String.format("updateTimeCorrectInfo(%s)", aUpdateReason.getUpdateReason()));
        TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", aUpdateReason.getUpdateReason()));
        isProcessingUpdateTimeCorrectInfo = true;
        // The updater gets a Handler bound to the main looper along with the listener that
        // receives the outcome.
        mTimeCorrectInfoUpdater.requestUpdateAll(aIOnLoadListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Uses the zone-change listener so the before and after zone ids and the auto flag reach
     * onLoad, which reports the change and updates mTimezone.
     */
    private void onDeviceTimezoneChanged(Intent aIntent, boolean aIsAutoTimeZone,
            String aTimezoneBefore, String aTimezoneAfter) {
        Log.d(Tag.GTS, "onDeviceTimezoneChanged()"
                + " aIsAutoTimeZone=" + aIsAutoTimeZone
                + ", aTimezoneBefore=" + aTimezoneBefore
                + ", aTimezoneAfter=" + aTimezoneAfter);
        UpdateReason updateReason = UpdateReason.DEVICE_TIMEZONE_CHANGED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(aIntent, updateReason, aIsAutoTimeZone, aTimezoneBefore, aTimezoneAfter));
    }

    /**
     * Turning airplane mode on only logs; no update is requested.
     */
    private void onAirplaneModeOn(Intent aIntent) {
        Log.d(Tag.GTS, "onAirplaneModeOn()");
    }

    private void onAirplaneModeOff(Intent aIntent) {
        Log.d(Tag.GTS, "onAirplaneModeOff()");
        UpdateReason updateReason = UpdateReason.AIRPLANE_MODE_OFF;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
    }

    private void onDeviceTimeChanged(Intent aIntent) {
        Log.d(Tag.GTS, "onDeviceTimeChanged()");
        UpdateReason updateReason = UpdateReason.DEVICE_TIME_CHANGED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
    }

    private void onInsideServiceAreaDetected(Intent aIntent) {
        Log.d(Tag.GTS, "onInsideServiceAreaDetected()");
        UpdateReason updateReason = UpdateReason.INSIDE_SERVICE_AREA_DETECTED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
    }

    /**
     * Losing cellular service only writes a marker into the flow log.
     */
    private void onOutsideServiceAreaDetected(Intent aIntent) {
        Log.d(Tag.GTS, "onOutsideServiceAreaDetected()");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
    }

    /**
     * Watches cellular-transport networks only; the callback runs on the main looper and turns
     * each available or lost event into a GTS command intent. It must be registered before
     * registerReceiver, which reads its availability.
     */
    private void registerCellularNetworkCallback() {
        Log.d(Tag.OTHER, "GTSClock.registerCellularNetworkCallback()");
        mCellularNetworkCallback = new MyNetworkCallback(mGattClientService);
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();
        ConnectivityManager connectivityManager = mGattClientService.getSystemService(ConnectivityManager.class);
        connectivityManager.registerNetworkCallback(request, mCellularNetworkCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * VERSION_CODES.S is API 31, from which TelephonyCallback is used; older releases use the
     * deprecated PhoneStateListener.
     */
    private void registerListenPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerListenPhoneStateSince31();
        } else {
            registerListenPhoneStateBefore30();
        }
    }

    /**
     * Pre-31 path. The listener compares the SIM operator with the saved one on each cell-info
     * change and requests a NETWORK_OPERATOR_CHANGED update when they differ. Its permission check
     * gates only the call to the superclass; the operator comparison runs either way.
     */
    private void registerListenPhoneStateBefore30() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> arg0) {
                Log.d(Tag.GTS, "onCellInfoChanged()");
                if (mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Tag.GTS, "Need ACCESS_FINE_LOCATION and READ_PHONE_STATE permission.");
                } else {
                    super.onCellInfoChanged(arg0);
                }
                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String nowSimOperator = mTelephonyManager.getSimOperator();
                    String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();
                    Log.d(Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                    Log.d(Tag.GTS, "  savedSimOperator=" + savedSimOperator);

                    // TextUtils.equals treats two nulls as equal, so a missing operator on both
                    // sides does not count as a change.
                    if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                        requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                        // The new operator is saved after the request is sent, so the same
                        // operator does not set off a second update on the next cell-info change.
                        TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                    }
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };
        // Seeding the saved operator at registration keeps the first cell-info callback from
        // reporting a change when the SIM has not changed.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TimeCorrectInfo.getInstance().setSimOperator(mTelephonyManager.getSimOperator());
        }
        try {
            if ((mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED)
                    && (mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                // Listens for cell-info and signal-strength changes; listen can still throw
                // SecurityException, which is logged and leaves the listener unregistered.
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } else {
                Log.w(Tag.OTHER, "Need READ_PHONE_STATE and ACCESS_FINE_LOCATION permission.");
            }
        } catch (SecurityException exception) {
            Log.e(Tag.GTS, "mTelephonyManager.listen", exception);
        }
    }

    /**
     * API 31+ path: returns without registering when either permission is missing, which leaves
     * mTelephonyCallback unset. The callback runs on mExecutor, so resume has to create the
     * executor before this runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void registerListenPhoneStateSince31() {
        if (mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag.GTS, "Need ACCESS_FINE_LOCATION permission.");
            return;
        }
        if (mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag.GTS, "Need  READ_PHONE_STATE permission.");
            return;
        }
        mTelephonyCallback = new MyTelephonyCallback(mGattClientService, mTelephonyManager, this);
        mTelephonyManager.registerTelephonyCallback(mExecutor, mTelephonyCallback);
    }

    /**
     * Registers the request receiver first, so the INITIALIZE broadcast sent just after it has a
     * receiver to reach. It then records the OS zone and its derived city as the starting state,
     * registers receivers for the system events, and reads the initial cellular availability.
     */
    private void registerReceiver() {
        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        ContextCompat.registerReceiver(mGattClientService, mUpdateRequestReceiver,
                new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO), ContextCompat.RECEIVER_NOT_EXPORTED);
        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mAirplaneModeChangedReceiver,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), 2);
        mTimeChangedReceiver = new TimeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mTimeChangedReceiver,
                new IntentFilter(Intent.ACTION_TIME_CHANGED), 2);
        mTimezoneChangedReceiver = new TimezoneChangedReceiver();
        TimeZone timezoneObj = TimeZone.getDefault();
        mTimezone = timezoneObj.getID();

        TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz=" + mTimezone);
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(timezoneObj);
        TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfo);
        // The same receiver instance handles both the system zone change and the package-private
        // while-connected action, through two registrations with different export flags.
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver,
                new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED), 2);
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver,
                new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reads the callback registered just before in resume; availability is reported
        // asynchronously, so this can be false even when cellular is up.
        mMobileNetworkAreaInside = mCellularNetworkCallback.isAvailable();

        // Keeps a percentage and a charging flag from battery broadcasts. ACTION_BATTERY_CHANGED
        // is sticky, so registration delivers the current state right away.
        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if (level >= 0 && scale >= 0) {
                    // Rescales to a percentage when the scale is not 100; for example level 45
                    // with scale 50 gives 45 * 100 / 50 = 90.
                    if (scale != 100) {
                        level = level * 100 / scale;
                    }
                    mBatteryLevel = level;
                } else {
                    mBatteryLevel = -1;
                }
                if (status >= 0) {
                    // Only BATTERY_STATUS_CHARGING counts as charging; other statuses such as full
                    // give 0.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                    mIsBatteryCharging = isCharging ? 1 : 0;
                } else {
                    mIsBatteryCharging = -1;
                }
            }
        };
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
        ContextCompat.registerReceiver(mGattClientService, mBatteryChangedReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 2);
    }

    /**
     * Sends the request as a broadcast restricted to this package, with the enum name as "reason",
     * the form UpdateReason.valueOf parses. While disabled, requests are dropped, except that
     * DEMO_MODE still gets a failure notification so its caller receives an answer.
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason aUpdateReason) {
        Log.d(Tag.GTS, "requestUpdateTimeCorrectInfo()"
                + " aUpdateReason=" + aUpdateReason);
        if (mEnabled) {
            Intent mUpdateIntent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            mUpdateIntent.setPackage(mGattClientService.getPackageName());
            mUpdateIntent.putExtra("reason", aUpdateReason.name());
            mGattClientService.sendBroadcast(mUpdateIntent);
        } else if (aUpdateReason == UpdateReason.DEMO_MODE) {
            notifyOnGtsUpdated(false);
        }
    }

    /**
     * setNextTask and cancelNextTask both call this. Intent matching ignores extras, and the
     * action, package and request code -1 are the same each time, so a cancel hits the alarm that
     * was set. FLAG_UPDATE_CURRENT refreshes the extras in place.
     */
    private PendingIntent createPendingIntent() {
        final Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());
        return PendingIntentCompat.getBroadcast(mGattClientService, -1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    private void cancelNextTask() {
        AlarmManager alarmManager = (AlarmManager)mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    /**
     * Removes all five receivers from registerReceiver and puts the battery values back to
     * unknown.
     */
    private void unregisterReceiver() {
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);
        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
    }

    private void unregisterListenPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterListenPhoneStateSince31();
        } else {
            unregisterListenPhoneStateBefore30();
        }
    }

    /**
     * Stops the listener by re-listening with LISTEN_NONE.
     */
    private void unregisterListenPhoneStateBefore30() {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void unregisterListenPhoneStateSince31() {
        if (mTelephonyCallback != null) {
            mTelephonyManager.unregisterTelephonyCallback(mTelephonyCallback);
        }
    }

    /**
     * Clearing the field after unregistering means a later resume registers a new callback.
     */
    private void unregisterCellularNetworkCallback() {
        Log.d(Tag.OTHER, "GTSClock.unregisterCellularNetworkCallback()");
        ConnectivityManager connectivityManager = mGattClientService.getSystemService(ConnectivityManager.class);
        connectivityManager.unregisterNetworkCallback(mCellularNetworkCallback);
        mCellularNetworkCallback = null;
    }

    /**
     * Schedules the next INTERVAL_TIMER broadcast as an RTC wakeup alarm. For a delay of 2000
     * seconds the trigger is now plus 2,000,000 ms.
     */
    private void setNextTask() {
        Log.d(Tag.GTS, "setNextTask()");
        long delay = getNtpInterval();
        Log.d(Tag.GTS, "  delay=" + delay);
        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay=" + delay);
        AlarmManager alarmManager = (AlarmManager)mGattClientService.getSystemService(Context.ALARM_SERVICE);
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+, when exact alarms are not allowed, an inexact alarm is used instead, so
            // the timer may fire later than the computed time.
            if (!alarmManager.canScheduleExactAlarms()){
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
                return;
            }
        }
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
    }

    /**
     * Test mode uses a fixed 300 seconds. Otherwise nextInt(2700 - 1801 + 1) gives 0..899, and
     * adding 1801 gives 1801..2700 seconds, a bit over 30 up to 45 minutes, so updates do not line
     * up at fixed times.
     */
    private long getNtpInterval() {
        if (mGlobalTimeSyncTestEnabled) {
            return 300;
        }
        return mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1) + NtpInterval_MIN;
    }

    /**
     * The order matters. The executor is created before registerListenPhoneState, which hands it
     * to TelephonyCallback. The cellular callback is registered before registerReceiver, which
     * reads it. A missing AUTO_TIME_ZONE setting is logged and mTimezoneAuto keeps its previous
     * value.
     */
    private void resume() {
        Log.d(Tag.GTS, "resume()");
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();
        mExecutor = Executors.newSingleThreadExecutor();
        try {
            mTimezoneAuto = Settings.Global.getInt(mGattClientService.getContentResolver(),
                Settings.Global.AUTO_TIME_ZONE) == 1;
        } catch (SettingNotFoundException exception) {
            Log.e(Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", exception);
        }
        registerCellularNetworkCallback();
        registerReceiver();
        registerListenPhoneState();
    }

    /**
     * Tears down what resume set up, cancels the pending alarm and resets the stored state. It
     * then stops the executor and clears the busy flag, so an update cut off here cannot block the
     * next enable.
     */
    private void suspend() {
        Log.d(Tag.GTS, "suspend()");
        unregisterReceiver();
        unregisterListenPhoneState();
        unregisterCellularNetworkCallback();
        releaseTimer();
        resetTimeCorrectInfo();
        mExecutor.shutdownNow();
        isProcessingUpdateTimeCorrectInfo = false;
        mGattClientService.cancel("private/gts_log");
    }

    /**
     * The argument is true only when AUTO_TIME_ZONE reads 0, meaning automatic zone is off. A
     * value of 1 or a missing setting passes false.
     */
    private void resetTimeCorrectInfo() {
        boolean isAutoTimeZone = false;
        try {
            isAutoTimeZone =
                    Settings.Global.getInt(mGattClientService.getContentResolver(),
                            Settings.Global.AUTO_TIME_ZONE) == 0;
        } catch (SettingNotFoundException exception) {
            Log.e(Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", exception);
        }
        TimeCorrectInfo.getInstance().reset(isAutoTimeZone);
    }

    private void releaseTimer() {
        cancelNextTask();
    }

    /**
     * Uses the watch's home-city zone as the "before" zone for the while-connected update, with an
     * empty string when no city or zone id is available. Nothing is sent while disabled.
     */
    private void reportTimezoneChangedWhileConnected(BluetoothDevice aDevice) {
        Log.d(Tag.GTS, "reportTimezoneChangedWhileConnected() aDevice=" + aDevice);
        if (mEnabled) {
            Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());
            WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
            DSTCityInfo timezoneObj = CityReaderWriter.getHTCity(watchInfo);
            CityInfo cityInfo = (timezoneObj != null) ? timezoneObj.getCityInfo() : null;
            String timezoneBefore = "";
            if ((cityInfo != null) && (cityInfo.getTimeZoneId() != null)) {
                timezoneBefore = cityInfo.getTimeZoneId();
            }
            intent.putExtra("time-zone-before", timezoneBefore);
            mGattClientService.sendBroadcast(intent);
        }
    }

    private void notifyOnGtsUpdated(boolean aStatus) {
        mGattClientService.notifyOnGtsUpdated(aStatus);
    }

    /**
     * The before and after ids are only logged; the notification carries the city info from
     * TimeCorrectInfo's GTS city.
     */
    private void notifyTimezoneChanged(final String aTimezoneBefore, final String aTimezoneAfter) {
        Log.d(Tag.GTS, "notifyTimezoneChanged()"
                + " tz-before=" + aTimezoneBefore
                + ", tz-after=" + aTimezoneAfter);
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE, cityInfo);
    }

    private void notifyUnknownTimezone() {
        Log.d(Tag.GTS, "notifyUnknownTimezone() unknown");
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE_UNKNOWN, cityInfo);
    }

    /**
     * Encodes a flag as "1" or "0".
     */
    private static String convertBooleanToString(boolean aValue) {
        return aValue ? "1" : "0";
    }
    /**
     * Two flags packed into one digit: updated adds 2 and time-zone changed adds 1. For example
     * updated with no zone change gives "2", and both give "3".
     */
    private static String convertResultToString(boolean aUpdated, boolean aTzChanged) {
        if (aUpdated) {
            return aTzChanged ? "3" : "2";
        } else {
            return aTzChanged ? "1" : "0";
        }
    }

    /**
     * Numeric codes "1" through "8" in enum order, with "0" for any other value.
     */
    private static String convertUpdateReasonToString(UpdateReason aUpdateReason) {
        switch (aUpdateReason) {
        case INITIALIZE:
            return "1";
        case DEMO_MODE:
            return "2";
        case INTERVAL_TIMER:
            return "3";
        case NETWORK_OPERATOR_CHANGED:
            return "4";
        case AIRPLANE_MODE_OFF:
            return "5";
        case INSIDE_SERVICE_AREA_DETECTED:
            return "6";
        case DEVICE_TIME_CHANGED:
            return "7";
        case DEVICE_TIMEZONE_CHANGED:
            return "8";
        default:
            return "0";
        }
    }

    /**
     * Signed, two decimals, English locale so the decimal point is always '.'. For example
     * 139.6917 becomes "+139.69". NaN and infinities give an empty string.
     */
    private static String convertLngLatToString(double aValue) {
        if (Double.isNaN(aValue) || Double.isInfinite(aValue)) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%+.2f", aValue);
    }

    /**
     * Provider codes: network "1", GPS "2", fused "3", anything else including null "0".
     */
    private static String convertLocationProviderToString(String aString) {
        if (LocationManager.NETWORK_PROVIDER.equals(aString)) {
            return "1";
        } else if (LocationManager.GPS_PROVIDER.equals(aString)) {
            return "2";
        } else if ("fused".equals(aString)) {   // LocationManager.FUSED_PROVIDER
            return "3";
        } else {
            return "0";
        }
    }

    /**
     * Flips the sign, then prints whole seconds and milliseconds. For example aValue -1500 gives
     * lValue 1500, so sec 1 and ms 500 give "+1.500". Magnitudes above 99,999,999 ms are capped to
     * the fixed string "99999.999".
     */
    private static String convertOSTimeOffsetToString(long aValue) {
        long lValue = aValue * -1;
        if (Math.abs(lValue) > 99999999L) {
            return "99999.999";
        }
        long sec = lValue / 1000L;
        long milisec = Math.abs(lValue) % 1000L;
        return String.format(Locale.ENGLISH, "%+d.%03d", sec, milisec);
    }

    /**
     * Strips commas so the value cannot add fields to a comma-separated record like the ones
     * dumpAccurateTimeLog splits.
     */
    private static String trimComma(String aLocationProvider) {
        return aLocationProvider.replace(",", "");
    }

    /**
     * Formats a UTC instant in the stored city's zone, adding the DST difference when the city is
     * in summer time at that instant. Returns null when no city is stored.
     */
    private String getLocalTimeString(final long aUTCtimeMillis) {
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo == null) {
            return null;
        }
        int offseSec = cityInfo.getTimeZone(null);
        int dstDiffSec = cityInfo.getDstDiff(null);
        if (cityInfo.isSummerTime(aUTCtimeMillis, null)) {
            offseSec += dstDiffSec;
        }
        // The label is the offset divided by 60, signed, then the absolute remainder; for example
        // a total of 330 gives "+5:30" and -330 gives "-5:30".
        int absMin = Math.abs(offseSec % 60);
        String formatTimeZone = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT,
               + (offseSec / 60), absMin);
        final Calendar calendar = TimeCorrectInfo.getCommonCalendar(
                TimeCorrectInfo.getCommonTimeZoneGMT(formatTimeZone));
        DateFormat df = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
        df.setCalendar(calendar);
        return df.format(new Date(aUTCtimeMillis));
    }

    /**
     * Logs each comma-separated field on its own line, numbered from 1.
     */
    private void dumpAccurateTimeLog(String aValue) {
        String[] valueVariables = aValue.split(",");
        for (int i = 0; i < valueVariables.length; i++) {
            Log.d(Tag.GTS, (i + 1) + ") " + valueVariables[i]);
        }
    }

    /**
     * Outcome listener for every update except a zone change. A finished pass clears the busy
     * flag, reports an unknown or changed zone if the result shows one, and notifies success; a
     * skipped pass notifies failure.
     */
    public class UpdateTimeCorrectInfoOnLoadListener
            implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
        }
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }

        @Override
        public void onLoad(Result aResult) {
            Log.d(Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");
            // Clearing the flag first lets a request started from the notifications below run
            // instead of being skipped.
            isProcessingUpdateTimeCorrectInfo = false;
            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                notifyTimezoneChanged(null, TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());
            }
            TimeCorrectInfo.getInstance().addFlowLog("Update ("+ mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            TimeCorrectInfo.getInstance().addFlowLog("Update ("+ mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }
    }

    /**
     * Outcome listener for zone-change updates, carrying the before and after ids and the auto
     * flag until the pass finishes.
     */
    public class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener
            implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent,
                UpdateReason aUpdateReason, boolean aTimezoneAuto,
                String aTimezoneBefore, String aTimezoneAfter) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
            mTimezoneAuto = aTimezoneAuto;
            mTimezoneBefore = aTimezoneBefore;
            mTimezoneAfter = aTimezoneAfter;
        }
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }

        @Override
        public void onLoad(Result aResult) {
            Log.d(Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");
            isProcessingUpdateTimeCorrectInfo = false;
            final boolean tzDSTUpdateFaild = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
            final CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            final String addTimeZoneId;
            // Prefers the zone id of the stored city unless the TzDST update failed or no city is
            // stored; in those cases the OS-reported zone after the change is used.
            if (!tzDSTUpdateFaild && cityInfo != null) {
                addTimeZoneId = cityInfo.getTimeZoneId();
            } else {
                addTimeZoneId = mTimezoneAfter;
            }

            if (aResult.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            } else if (aResult.isTimezoneChanged()) {
                // The outer auto flag is taken from this event only when the result reports a zone
                // change.
                GTSClock.this.mTimezoneAuto = mTimezoneAuto;
                notifyTimezoneChanged(mTimezoneBefore, addTimeZoneId);
            }
            // Runs whether or not a change was reported, so the next zone change uses this id as
            // its "before" zone.
            mTimezone = addTimeZoneId;
            TimeCorrectInfo.getInstance().addFlowLog("Update ("+ mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            TimeCorrectInfo.getInstance().addFlowLog("Update ("+ mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }
    }

    /**
     * Each reason carries a short label used in the flow-log lines "Update (label)
     * Started/finished/skipped".
     */
    public static enum UpdateReason {
        INITIALIZE("Init"),
        DEMO_MODE("DemoMode"),
        INTERVAL_TIMER("Timer"),
        NETWORK_OPERATOR_CHANGED("Operator"),
        AIRPLANE_MODE_OFF("Airplane"),
        INSIDE_SERVICE_AREA_DETECTED("Inside"),
        DEVICE_TIME_CHANGED("TimeChange"),
        DEVICE_TIMEZONE_CHANGED("Timezone");

        private final String mUpdateReason;

        private UpdateReason(String aUpdateReason) {
            mUpdateReason = aUpdateReason;
        }

        public String getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Tracks cellular availability from ConnectivityManager and forwards each change as a GTS
     * command intent whose "action" extra selects the cellular branches of onCommand. Its
     * constructor is private, so only GTSClock creates it.
     */
    public static final class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final Context mContext;
        private boolean mIsAvailable;
        private MyNetworkCallback(Context aContext) {
            mContext = aContext;
        }
        public boolean isAvailable() {
            Log.d(Tag.OTHER, "GTSClock.MyNetworkCallback.isAvailable()"
                    + " ret=" + mIsAvailable);
            return mIsAvailable;
        }
        @Override
        public void onAvailable(Network network) {
            Log.d(Tag.OTHER, "GTSClock.MyNetworkCallback.onAvailable()"
                    + " network=" + network);
            mIsAvailable = true;
            Intent intent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
            intent.setClass(mContext, GattClientService.class);
            intent.putExtra("action", ACTION_CELLULAR_AVAILABLE);
            CasioLibUtil.sendCommandToGattClientService(mContext, intent);
        }
        @Override
        public void onLost(Network network) {
            Log.d(Tag.OTHER, "GTSClock.MyNetworkCallback.onLost()"
                + " network=" + network);
            mIsAvailable = false;
            Intent intent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
            intent.setClass(mContext, GattClientService.class);
            intent.putExtra("action", ACTION_CELLULAR_LOST);
            CasioLibUtil.sendCommandToGattClientService(mContext, intent);
        }
    }

    /**
     * API 31+ counterpart of the pre-31 listener. It holds the GTSClock so it can call its private
     * requestUpdateTimeCorrectInfo. Unlike the older listener, it returns early when either
     * permission is missing, so no operator check happens then.
     */
    public final static class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CellInfoListener {

        private final Context mContext;
        private final TelephonyManager mTelephonyManager;
        private final GTSClock mGTSClock;

        private MyTelephonyCallback(Context aContext, TelephonyManager aTelephonyManager, GTSClock aGTSClock) {
            mContext = aContext;
            mTelephonyManager = aTelephonyManager;
            mGTSClock = aGTSClock;
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            Log.d(Log.Tag.GTS, "onCellInfoChanged()");
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Tag.GTS, "Need ACCESS_FINE_LOCATION.");
                return;
            }
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Tag.GTS, "Need READ_PHONE_STATE permission.");
                return;
            }
            // The same operator comparison as the pre-31 listener: request a
            // NETWORK_OPERATOR_CHANGED update, then save the new operator so it triggers only
            // once.
            if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String nowSimOperator = mTelephonyManager.getSimOperator();
                String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();
                Log.d(Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                Log.d(Tag.GTS, "  savedSimOperator=" + savedSimOperator);

                if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                    mGTSClock.requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                    TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                }
            }
        }
    }
}
