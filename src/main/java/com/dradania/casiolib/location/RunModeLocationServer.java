/*
 * Turns run-mode commands notified by a connected watch into location work on the phone and
 * reports progress back to the watch and to GattClientService. A watch-features listener decodes
 * each notification into a command byte. Commands that arrive before onFinishedConfiguration are
 * held and replayed once configuration ends. START and RESUME either send demo distances on a
 * timer or begin GPS updates whose segment distances are written to the watch. STOP, SUSPEND and
 * close tear down both the timer task and the GPS listener.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimerTask;

/**
 * This class is RunMode location server class.
 * This class receives location service for RunMode command send by watch.
 * And according to the value of the command, start/finish acquisition of
 * location information.
 */
public class RunModeLocationServer implements ICasioLibServer {
    /** RunMode location server State */
    public enum State {
        /** Started location server. */
        STARTED,
        /** Finished location server. */
        STOPPED,
        /** Cannot start location server. */
        CANNOT_STARTED,
        /** Started location server after suspending. */
        STARTED_RESUMED,
        /** Suspended location server. */
        SUSPENDED
    }

    private final GattClientService mService;

    private final LocationManager mLocationManager;
    private LocationListener mLocationListener = null;

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private String mScheduleType;

    /**
     * Constructor
     *
     * @param service [in] GattClientService
     * @param cwc [in] ConnectWatchClient
     */
    public RunModeLocationServer(GattClientService service, ConnectWatchClient cwc) {
        mService = service;
        // The result of getSystemService is held as is, which is why isEnableGps and
        // stopLocationUpdate check mLocationManager for null.
        mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
        mConnectWatchClient = cwc;
        mWatchFeaturesService = cwc.getCasioWatchFeaturesService();
        if(mWatchFeaturesService != null) {
            // Registered only when the client exposes a features service; close removes the same
            // listener instance.
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        // Key, computed from PREFIX_ID and the watch device, under which the demo polling task is
        // scheduled and cancelled.
        mScheduleType = ScheduledTaskService.getType(PREFIX_ID, cwc.getDevice());
    }

    /** Writes the running distance between two points given by the app to the watch. */
    public void requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(double myLatitude, double myLongitude, double destLatitude, double destLongitude) {
        // Distance is measured from the app-supplied own position to the destination; the cast
        // below truncates it, so 12.7 is sent as 12.
        LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(myLatitude, myLongitude, destLatitude, destLongitude);
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp() distance=" + result.mDistance);
        byte[] val = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(CASIO_RUNNING_DISTANCE, (int)result.mDistance);
        if(mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, CLASS_NAME + " - requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp() mWatchFeaturesService is null.");
            // With no features service there is nothing to write to, so failure is reported at
            // once and no listener is added.
            mService.notifyRunModeLocationServerWriteRunningDistance(mConnectWatchClient.getDevice(), false);
            return;
        }
        // One-shot listener: it is added before the write so the completion cannot be missed,
        // removes itself on the first write callback, and reports success only for GATT_SUCCESS.
        mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            /** @see RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase#onWriteLocationServiceForRunMode(int) */
            @Override
            public void onWriteLocationServiceForRunMode(int status) {
                mWatchFeaturesService.removeListener(this);
                mService.notifyRunModeLocationServerWriteRunningDistance(mConnectWatchClient.getDevice(),(status == BluetoothGatt.GATT_SUCCESS));
            }
        });
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(val);
    }

    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                /**
                 * @see RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase#onChangedLocationServiceForRunMode(byte[])
                 */
                @Override
                public void onChangedLocationServiceForRunMode(byte[] data) {
                    // Only the command byte decoded from the notified data is used; any other
                    // content of the notification is not read here.
                    byte command = RemoteCasioWatchFeaturesService.getLocationServiceForRunModeCommand(data);
                    onReceiveLocationServiceForRunModeCommand(command);
                }
            };

    private boolean checkSelfPermission() {
        // Either fine or coarse location permission is enough to pass.
        return (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isEnableGps() {
        // Without permission GPS counts as disabled, so a START or RESUME is answered with
        // RESPONSE_CANNOT_START.
        if(!checkSelfPermission()) {
            return false;
        }

        return (mLocationManager != null) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onReceiveLocationServiceForRunModeCommand(byte command) {
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - onReceiveLocationServiceForRunModeCommand() command=" + command + ", finishConfig=" + mIsFinishedConfiguration);
        // Only the latest early command is kept; each new one overwrites the held value until
        // configuration finishes.
        if(!mIsFinishedConfiguration) {
            // Keep the command until onFinishedConfiguration is called.
            mCommandBeforeFinishedConfiguration = command;
            return;
        }

        // Commands 0 and 6 start, 1 and 7 stop; any other value matches no case and is ignored.
        // For example, 6 sends RESPONSE_STARTED and reports STARTED_RESUMED.
        switch(command) {
            case COMMAND_START:
            case COMMAND_RESUME:
                // The demo preference is read on every command, so toggling it changes the
                // behaviour of the next START or RESUME.
                if(CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext())) {
                    // In demo location mode, respond positively and periodically write a fixed demo distance.
                    requestWriteWfsLocationServiceForRunMode(RESPONSE_STARTED);
                    notifyRunModeLocationServerStateUpdated(command == COMMAND_START ? State.STARTED : State.STARTED_RESUMED);
                    // Only pre-alpha applications schedule the demo task; other applications only
                    // get the response and the state notification.
                    if (CasioLibUtil.isPreAlphaApplication(mService)) {
                        // Cancelling first keeps repeated START or RESUME commands from stacking
                        // several polling tasks under the same key.
                        mService.cancel(mScheduleType);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // The preference is checked again on each run; if demo mode was
                                // turned off, the task writes nothing but stays scheduled until
                                // cancelled.
                                boolean isDemoLocation = CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
                                Log.d(Log.Tag.OTHER, CLASS_NAME + " - run() isDemoLocation = " + isDemoLocation);
                                if (!isDemoLocation) {
                                    return;
                                }
                                Log.d(Log.Tag.OTHER, CLASS_NAME + " - Do DemoLocationTask");
                                // Every run sends the same TEN_METERS distance, which looks to the
                                // watch like 10 m covered each interval.
                                byte []val = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(CASIO_RUNNING_DISTANCE, TEN_METERS);
                                if(mWatchFeaturesService != null) {
                                    mWatchFeaturesService.writeCasioLocationServiceForRunMode(val);
                                } else {
                                    Log.w(Log.Tag.OTHER, CLASS_NAME + " - run() mWatchFeaturesService is null.");
                                }
                            }
                        };
                        // Both the initial delay and the period are 5000 ms, so the first write
                        // comes 5 s after the start command.
                        mService.schedule(mScheduleType, task, DEMO_LOCATION_POLLING_MS, DEMO_LOCATION_POLLING_MS);
                    }
                } else {
                    // GPS is not available.
                    // Therefore this server requests negative response (unable to work)
                    // to the watch and finishes this process.
                    if(!isEnableGps()) {
                        // The watch is told the service cannot start, and no timer or GPS listener
                        // is created.
                        requestWriteWfsLocationServiceForRunMode(RESPONSE_CANNOT_START);
                        notifyRunModeLocationServerStateUpdated(State.CANNOT_STARTED);
                        break;
                    }

                    // GPS positioning is able to work.
                    // Therefore this server requests positive response to the watch
                    // and starts location updates.
                    requestWriteWfsLocationServiceForRunMode(RESPONSE_STARTED);
                    notifyRunModeLocationServerStateUpdated(command == COMMAND_START ? State.STARTED : State.STARTED_RESUMED);
                    if (CasioLibUtil.isPreAlphaApplication(mService)) {
                        // Real GPS tracking is also limited to pre-alpha applications; others only
                        // acknowledge the start.
                        requestLocationUpdates();
                    }
                }
                break;
            case COMMAND_STOP:
            case COMMAND_SUSPEND:
                // Running has been stopped or suspended on the watch.
                // Stop location polling, then notify.
                mService.cancel(mScheduleType); // For TimerTask of demo location mode.
                stopLocationUpdate();
                // For example, command 7 reports SUSPENDED and command 1 reports STOPPED.
                notifyRunModeLocationServerStateUpdated(command == COMMAND_STOP ? State.STOPPED : State.SUSPENDED);
                break;
        }
    }

    /**
     * Stored as an int so -1 can mean no command is held; the byte is widened on store and cast
     * back on replay.
     */
    private int mCommandBeforeFinishedConfiguration = -1;
    /**
     * Set only by onFinishedConfiguration; until then commands are held instead of handled.
     */
    private boolean mIsFinishedConfiguration = false;

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - requestLocationUpdates()");
        // Removes any earlier listener so only one GPS registration is active at a time.
        stopLocationUpdate();

        mLocationListener = new LocationListener() {
            // Previous fix for this listener; a new listener starts with none, so the first fix
            // after each start sends nothing.
            private Location mBeforeLocation = null;
            /** @see LocationListener#onLocationChanged(Location) */
            @Override
            public void onLocationChanged(Location location) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " - onLocationChanged() provider=" + location.getProvider() + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());
                // Distances are per segment between consecutive fixes, not a running total: fixes
                // A, B, C produce writes of d(B,A) then d(C,B).
                if((mBeforeLocation != null)) {
                    requestWriteWfsLocationServiceForRunModeRunningDistance(location, mBeforeLocation);
                }
                // A copy is kept rather than the delivered object, so the next segment is measured
                // from this fix's values.
                mBeforeLocation = new Location(location);
            }
            /** @see LocationListener#onProviderEnabled(String) */
            @Override
            public void onProviderEnabled(String provider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " - onProviderEnabled()");
            }
            /** @see LocationListener#onProviderDisabled(String) */
            @Override
            public void onProviderDisabled(String provider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " - onProviderDisabled()");
                // Disabling GPS ends updates for this listener; they resume only on a later START
                // or RESUME.
                mLocationManager.removeUpdates(this);
            }
            /** @see LocationListener#onStatusChanged(String, int, Bundle) */
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " - onStatusChanged()");
            }

        };

        long minimumTime = UPDATE_LOCATION_MINTIME;
        int minimumDistance = UPDATE_LOCATION_MINIMUMDISTANCE;
        Log.d(Log.Tag.OTHER, CLASS_NAME + " - requestLocationUpdates() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance);
        // Updates come on the service handler's looper, at least 100 ms and 10 m apart, so the
        // watch writes happen on that thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, mLocationListener, mService.getServiceHandler().getLooper());
    }

    private void notifyRunModeLocationServerStateUpdated(State state) {
        // Adds the watch device so GattClientService can tell which connection changed state.
        mService.notifyRunModeLocationServerStateUpdated(mConnectWatchClient.getDevice(), state);
    }

    private void requestWriteWfsLocationServiceForRunMode(byte command) {
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - requestWriteWfsLocationServiceForRunMode() command=" + command);
        // Responses reuse the run-mode value format with a numeric value of 0; only the command
        // byte carries meaning.
        byte[] val = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(command, 0); // [RunMode]
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(val);
    }

    private void requestWriteWfsLocationServiceForRunModeRunningDistance(Location cureentLocation, Location beforeLocation) {
        // Current position is passed as the start point and the previous fix as the destination;
        // only the distance is used, truncated to int on the next write.
        LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(cureentLocation.getLatitude(), cureentLocation.getLongitude(), beforeLocation.getLatitude(), beforeLocation.getLongitude());
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
        byte[] val = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(CASIO_RUNNING_DISTANCE, (int)result.mDistance);
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(val);
    }

    private void stopLocationUpdate() {
        Log.d(Log.Tag.BLUETOOTH, CLASS_NAME + " - stopLocationUpdate()"
                + " mLocationManager is " + ((mLocationManager == null) ? "null" : "not null")
                + ", mLocationListener is " + ((mLocationListener == null) ? "null" : "not null"));
        // The listener is cleared after removal, so repeated calls, as from STOP then close, do
        // nothing the second time.
        if(mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    /** @see ICasioLibServer#close() */
    @Override
    public void close() {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " - close()");
        if(mWatchFeaturesService!=null) {
            // Removing the notification listener first stops new commands from restarting work
            // during teardown.
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        stopLocationUpdate();
        // Cancels any demo polling task scheduled under this watch's key.
        mService.cancel(mScheduleType);
    }

    /**
     * @see ICasioLibServer#onFinishedConfiguration(ConnectWatchClient.ConnectType, int)
     */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int kindOfConnection) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " - onFinishedConfiguration() ConnectType=" + type + ", KindOfConnection=" + kindOfConnection);
        // Once set, later commands are handled immediately by
        // onReceiveLocationServiceForRunModeCommand.
        mIsFinishedConfiguration = true;
        if(mCommandBeforeFinishedConfiguration != -1) {
            // Replays the held command; it is not reset here, so a second call would handle it
            // again.
            onReceiveLocationServiceForRunModeCommand((byte) mCommandBeforeFinishedConfiguration);
        }
    }

    /**
     * Prefix used in every log message from this class.
     */
    private static final String CLASS_NAME = RunModeLocationServer.class.getSimpleName();

    /** Command from the watch: start running */
    private static final byte COMMAND_START = 0;

    /** Command from the watch: stop running */
    private static final byte COMMAND_STOP = 1;

    /** Command from the watch: resume running */
    private static final byte COMMAND_RESUME = 6;

    /** Command from the watch: suspend running */
    private static final byte COMMAND_SUSPEND = 7;

    /** Response to the watch: location service started */
    private static final byte RESPONSE_STARTED = 3;

    /** Response to the watch: location service cannot start */
    private static final byte RESPONSE_CANNOT_START = 4;

    /** Value type for writing the running distance */
    private static final byte CASIO_RUNNING_DISTANCE = 5;

    /** Distance value to acquire */
    private static final int TEN_METERS = 10; //[m]

    /** Minimum time value (ms) to acquire */
    private static final int UPDATE_LOCATION_MINTIME = 100;

    /** Minimum distance value [m] to acquire */
    private static final int UPDATE_LOCATION_MINIMUMDISTANCE = TEN_METERS;

    /** Demo Mode, interval time for TimerTask */
    private static final int DEMO_LOCATION_POLLING_MS = 5 * 1000; // 5sec

    /** Schedule type for the demo location polling task */
    private static final String PREFIX_ID = "private/demo_location_polling";
}
