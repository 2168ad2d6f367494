/*
 * Bridges run mode location events of connected watches to the Flutter side. A single lazily built
 * instance registers itself with the GATT client service as a watch data listener; its callbacks
 * persist the run mode state through CasioWatchLibPrefs and push events named
 * RunLocationManager.<event> through CasioWatchLibPlugin. receiveMethod answers the Flutter calls
 * GetRunModeState, from the persisted state, and WriteRunningDistance, which hands coordinates to
 * the watch's RunModeLocationServer and reports the outcome later as a
 * WriteRunningDistanceResponse event.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.location.RunModeLocationServer.State;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class RunLocationManager extends WatchDataUserInterfaceBase {

    // =============================================================================================
    // Member
    // =============================================================================================

    GattClientService mService;

    private static RunLocationManager instance;

    /**
     * Needs Library.getInstance().mService to be set before the first getInstance call;
     * registering in the constructor means the callbacks below start arriving as soon as the
     * instance exists.
     */
    private RunLocationManager() {
        mService = Library.getInstance().mService;
        mService.addWatchDataUserInterface(this);

    }

    /**
     * Creates the instance on first use and returns the same object afterwards, so the listener is
     * registered with the service once.
     */
    public static RunLocationManager getInstance(){
        if (instance == null) {
            instance = new RunLocationManager();
        }
        return instance;
    }

    // =============================================================================================
    // Run Mode
    // =============================================================================================

    private String getRunModeState(String identifier) {
        ConnectingWatch watch =
                BleManager.getInstance().getConnectingWatch(identifier);
        RunModeLocationServer runModeLocationServer =
                watch != null ? watch.mConnectWatchClient.getRunModeLocationServer() : null;
        // The answer comes from the persisted state keyed by identifier, not from the live server;
        // the callbacks store it under the device address, so identifier must be that address for
        // the lookup to match.
        State state =
                CasioWatchLibPrefs.getRunModeState(mService,
                        identifier);
        return convertRunModeState(state);
    }

    private void notifyRunModeStateUpdated(WatchInfo watchInfo,
                                           State state) {
        HashMap<String, Object> content = new HashMap<>();
        content.put("Watch",
                BleManager.getInstance().watchMap(watchInfo));

        content.put("RunModeState", convertRunModeState(state));
        // Flutter receives RunLocationManager.RunModeStateUpdated with a Watch map and the state
        // string produced by convertRunModeState.
        invokeEvent("RunModeStateUpdated", content);
    }

    private void
    notifyWriteRunningDistanceResponse(WatchInfo watchInfo,
                                       boolean success) {
        HashMap<String, Object> content = new HashMap<>();
        content.put("Watch",
                BleManager.getInstance().watchMap(watchInfo));

        content.put("Success", success);

        invokeEvent("WriteRunningDistanceResponse", content);
    }


    private void invokeEvent(String event,
                             HashMap content) {

        String currentClassName =
                this.getClass().getSimpleName();

        // Prefixing the simple class name namespaces each event, for example RunModeStateUpdated
        // is sent as RunLocationManager.RunModeStateUpdated.
        String method = currentClassName + "." + event;
        CasioWatchLibPlugin.invokeEvent(method, content);
    }


    /**
     * Maps states to the strings the Flutter side uses; any state outside the five listed cases is
     * reported as Stopped.
     */
    private String convertRunModeState(State state) {

        switch (state) {
            case CANNOT_STARTED:
                return "CannotStarted";
            case STOPPED:
                return "Stopped";
            case STARTED:
                return "Started";
            case STARTED_RESUMED:
                return "Resumed";
            case SUSPENDED:
                return "Suspended";
            default:
                return "Stopped";
        }
    }
    // =============================================================================================
    // WatchDataUserInterfaceBase
    // =============================================================================================
    @Override
    public void onRunModeLocationServerStateUpdated(BluetoothDevice device,
                                                    RunModeLocationServer.State state) {
        WatchInfo watchInfo =
                BleManager.getInstance().getWatchInfo(device.getAddress());

        // 前回の状態が未開始(CANNOT_STARTED/STOPPED)のときに再開を通知された場合は
        // STARTEDとして扱う
        State original =
                CasioWatchLibPrefs.getRunModeState(mService,
                        device.getAddress());

        // Example: stored STOPPED with incoming STARTED_RESUMED gives STARTED, reported as
        // Started; stored SUSPENDED with incoming STARTED_RESUMED stays STARTED_RESUMED, reported
        // as Resumed.
        if (state == State.STARTED_RESUMED &&
                (original == State.CANNOT_STARTED ||
                        original == State.STOPPED)) {
            state = State.STARTED;
        }

        // Saved before the event goes out, so a GetRunModeState call made in reaction to the event
        // reads the new state, and the next callback compares against it.
        CasioWatchLibPrefs.setRunModeState(mService,
                device.getAddress(),
                state);

        notifyRunModeStateUpdated(watchInfo, state);

    }


    @Override
    public void onRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean success) {
        // Carries the watch's answer to a distance sent by writeRunningDistance; the result is
        // forwarded unchanged as a WriteRunningDistanceResponse event.
        WatchInfo watchInfo =
                BleManager.getInstance().getWatchInfo(device.getAddress());
        notifyWriteRunningDistanceResponse(watchInfo, success);
    }




    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice device,
                                           WatchDataType watchDataType) {
        WatchInfo watchInfo =
                BleManager.getInstance().getWatchInfo(device.getAddress());

        DeviceType deviceType =
                watchInfo.getDeviceType();

        // For a GBA_900, the start of a SPLIT_QW5641 transfer ends a run: a stored STARTED,
        // STARTED_RESUMED or SUSPENDED becomes STOPPED and is reported once, while CANNOT_STARTED
        // or STOPPED produce no event.
        if (deviceType == DeviceType.GBA_900 &&
                watchDataType == WatchDataType.SPLIT_QW5641) {
            State state =
                    CasioWatchLibPrefs.getRunModeState(mService, device.getAddress());
            if (state != State.CANNOT_STARTED &&
                    state != State.STOPPED) {
                CasioWatchLibPrefs.setRunModeState(
                        mService,
                        device.getAddress(),
                        State.STOPPED);
                notifyRunModeStateUpdated(
                        watchInfo, State.STOPPED);
            }
        }

    }

    // =============================================================================================
    // Implement Call method
    // =============================================================================================

    public void receiveMethod(String method, Object value, MethodChannel.Result result){

        // value is the watch identifier string for GetRunModeState and a parameter map for
        // WriteRunningDistance; any other method name is answered with notImplemented.
        if (method.equals("GetRunModeState")) {
            String identifier = (String)value;
            result.success(getRunModeState(identifier));
        } else if (method.equals("WriteRunningDistance")) {
            writeRunningDistance((HashMap)value);
            // The call succeeds as soon as the request is handed off; whether the write worked
            // arrives later as a WriteRunningDistanceResponse event.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
    /**
     * Inverse of the state-to-string mapping; null or any unrecognised string yields STOPPED.
     */
    private RunModeLocationServer.State convertRunModeState(String runModeState) {

        if ("Started".equals(runModeState)) {
            return State.STARTED;
        } else if ("CannotStarted".equals(runModeState)) {
            return State.CANNOT_STARTED;
        } else if ("Resumed".equals(runModeState)) {
            return State.STARTED_RESUMED;
        } else if ("Suspended".equals(runModeState)) {
            return State.SUSPENDED;
        } else {
            return State.STOPPED;
        }
    }
    private void writeRunningDistance(HashMap params) {

        // params must hold Identifier and a RunLocationLatLng map whose four coordinates are
        // Doubles, since each one is unboxed by a cast.
        String identifier = (String)params.get("Identifier");
        HashMap runLocationLatLng = (HashMap)params.get("RunLocationLatLng");
        double thisTimeLatitude = (double)runLocationLatLng.get("LatitudeThisTime");
        double thisTimeLongitude = (double)runLocationLatLng.get("LongitudeThisTime");
        double lastTimeLatitude = (double)runLocationLatLng.get("LatitudeLastTime");
        double lastTimeLongitude = (double)runLocationLatLng.get("LongitudeLastTime");

        ConnectingWatch watch =
                BleManager.getInstance().getConnectingWatch(identifier);
        // Without a connected watch the failure is reported at once as an event with Success
        // false, using the WatchInfo the manager holds for the identifier.
        if (watch == null) {
            notifyWriteRunningDistanceResponse(
                    BleManager.getInstance().getWatchInfo(identifier), false);
            return;
        }

        RunModeLocationServer runModeLocationServer =
                watch.mConnectWatchClient.getRunModeLocationServer();
        if (runModeLocationServer == null) {
            notifyWriteRunningDistanceResponse(
                    watch.mWatchInfo, false);
            return;
        }

        // Both the current and the previous position go to the watch; the write's result comes
        // back through onRunModeLocationServerWriteRunningDistance.
        runModeLocationServer.requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(
                thisTimeLatitude, thisTimeLongitude, lastTimeLatitude, lastTimeLongitude);
    }

}
