/*
 * Bridges Flutter method-channel calls for a watch's notification-manager bytes and its
 * notification filter settings. A read or write goes through a one-shot listener on the watch's
 * feature service when the watch is Connected. Otherwise it goes to that watch's stored
 * preferences. In both cases the method result is only an acknowledgement, and the outcome arrives
 * later as an event. Filter flags, the filtered app list and the write interval are read or stored
 * directly and returned in the method result. One lazily created shared instance holds the GATT
 * service taken from Library when it is constructed.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotificationManager {

    /**
     * The first call builds the instance, so the service it keeps is whatever Library holds at
     * that moment.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }


    /**
     * Dispatches on the method name, and any unknown name answers notImplemented.
     * ReadNotificationManager receives the identifier string itself as call, while the other
     * branches expect a map of named arguments.
     */
    public void receiveMethod(String name, Object call, MethodChannel.Result result) {
        if (name.equals("WriteNotificationManager")) {
            HashMap arguments = (HashMap) call;
            String identifier = (String) arguments.get("Identifier");
            byte[] value = (byte[])arguments.get("Value");
            // The write may finish asynchronously on the watch, so success(null) only acknowledges
            // the request. The outcome is sent separately as the WriteNotificationManagerResponse
            // event.
            writeNotificationManager(identifier, value);
            result.success(null);
        } else if(name.equals("ReadNotificationManager")) {
            String identifier = (String) call;
            // The read result comes back only as the UpdateNotificationManagerResponse event,
            // never in this method result.
            readNotificationManager(identifier);
            result.success(null);
        } else if (name.equals("IsFilterSettingAllApps")) {
            boolean isOn = CasioLibPrefs.getNotificationFilterAllAppsOn(mService);
            result.success(isOn);
        } else if (name.equals("GetFilterSettingOtherApps")) {
            List<String> hashSet = CasioLib.getInstance().getDBHelper().getNotificationFilterApplicationOnList();
            ArrayList<String> list = new ArrayList<String>(hashSet);
            result.success(list);
        } else if (name.equals("IsFilterSettingTelephony")) {
            boolean isOn = CasioLibPrefs.getNotificationFilterTelephonyOn(mService);
            result.success(isOn);
        } else if (name.equals("SetFilterSettingAllApps")) {
            HashMap arguments = (HashMap) call;
            // Casting to the primitive boolean unboxes the map value, so a missing "IsOn" key
            // throws instead of defaulting.
            boolean isOn = (boolean) arguments.get("IsOn");
            CasioLibPrefs.setNotificationFilterAllAppsOn(mService, isOn);
            result.success(null);
        } else if (name.equals("SetFilterSettingOtherApps")) {
            HashMap arguments = (HashMap) call;
            List apps = (List) arguments.get("Apps");
            CasioLib.getInstance().getDBHelper().replaceNotificationFilterApplicationOnList(apps);
            result.success(null);
        } else if (name.equals("SetFilterSettingTelephony")) {
            HashMap arguments = (HashMap) call;
            boolean isOn = (boolean) arguments.get("IsOn");
            CasioLibPrefs.setNotificationFilterTelephonyOn(mService, isOn);
            result.success(null);
        } else if (name.equals("GetWriteNotificationDataInterval")) {
            HashMap arguments = (HashMap) call;
            String watchModel = (String) arguments.get("WatchModel");
            // The interval is stored per device type derived from the model string, not per
            // individual watch.
            CasioLibUtil.DeviceType type = BleManager.deviceTypeFromString(watchModel);
            int interval = CasioLibPrefs.getNotificationWriteDataInterval(this.mService, type);
            result.success(interval);
        } else if (name.equals("SetWriteNotificationDataInterval")) {
            HashMap arguments = (HashMap) call;
            String watchModel = (String) arguments.get("WatchModel");
            CasioLibUtil.DeviceType type = BleManager.deviceTypeFromString(watchModel);
            Integer interval = (Integer) arguments.get("Interval");
            CasioLibPrefs.setNotificationWriteDataInterval(this.mService, type, interval);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Event names are prefixed with the class's simple name, for example
     * "NotificationManager.WriteNotificationManagerResponse".
     */
    private void invokeEvent(String event, HashMap data) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + event, data);
    }

    //
    // private use
    //

    private void notifyWriteNotificationManagerResponse(WatchInfo watch, boolean success) {
        HashMap res = new HashMap();
        res.put("Watch", BleManager.getInstance().watchMap(watch));
        res.put("Success", success);
        invokeEvent("WriteNotificationManagerResponse", res);
    }

    /**
     * Value holds either the bytes read from the watch or the copy kept in preferences, depending
     * on which path produced it.
     */
    private void notifyUpdateNotificationManagerResponse(WatchInfo watch, boolean success, byte[] value) {
        HashMap res = new HashMap();
        res.put("Watch", BleManager.getInstance().watchMap(watch));
        res.put("Success", success);
        res.put("Value", value);
        invokeEvent("UpdateNotificationManagerResponse", res);
    }

    private void readNotificationManager(String watchIdentifier) {
        BleManager manager = BleManager.getInstance();
        ConnectingWatch connectingWatch = manager.getConnectingWatch(watchIdentifier);
        WatchInfo watch = manager.getWatchInfo(watchIdentifier);
        // Only the Connected state reaches the watch. A missing entry or any other state falls
        // back to preferences and reports success right away, before the method result is sent.
        if (connectingWatch != null && connectingWatch.mConnectionState == BleManager.ConnectionState.Connected) {
            // Each read creates a new reader that registers itself as a listener for this single
            // response.
            ConnectingWatchReader connectingWatchReader = new ConnectingWatchReader(watch, connectingWatch.mWatchFeatureService);
            connectingWatchReader.read();
        } else {
            CasioLibWatchPrefs watchPrefs = CasioLibWatchPrefs.getInstance(this.mService, watchIdentifier);
            byte[] notificationManagerValue = watchPrefs.getNotificationManagerValue();
            notifyUpdateNotificationManagerResponse(watch, true, notificationManagerValue);
        }
    }

    private void writeNotificationManager(String watchIdentifier, byte[] value) {
        BleManager manager = BleManager.getInstance();
        ConnectingWatch connectingWatch = manager.getConnectingWatch(watchIdentifier);
        WatchInfo watch = manager.getWatchInfo(watchIdentifier);
        if (connectingWatch != null && connectingWatch.mConnectionState == BleManager.ConnectionState.Connected) {
            ConnectingWatchWriter connectingWatchWriter = new ConnectingWatchWriter(watch, connectingWatch.mWatchFeatureService);
            connectingWatchWriter.write(value);
        } else {
            // When offline, the value is only stored and reported as a successful write; nothing
            // is sent to the watch on this path.
            CasioLibWatchPrefs watchPrefs = CasioLibWatchPrefs.getInstance(this.mService, watchIdentifier);
            watchPrefs.setNotificationManagerValue(value);
            notifyWriteNotificationManagerResponse(watch, true);
        }
    }

    /**
     * Static relays let the inner listener classes emit events through a given manager's private
     * notify methods.
     */
    public static void forwardWriteResponse(NotificationManager notificationManager, WatchInfo watch, boolean success) {
        notificationManager.notifyWriteNotificationManagerResponse(watch, success);
    }

    public static void forwardUpdateResponse(NotificationManager notificationManager, WatchInfo watch, boolean success, byte[] value) {
        notificationManager.notifyUpdateNotificationManagerResponse(watch, success, value);
    }

    //
    // local class
    //

    public class ConnectingWatchWriter extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        public ConnectingWatchWriter(WatchInfo watch, RemoteCasioWatchFeaturesService watchFeatureService) {
            mWatchInfo = watch;
            mWatchFeatureService = watchFeatureService;
        }

        /**
         * The listener is registered before the write is issued so the completion callback cannot
         * be missed. It stays registered until onWriteNotificationManager runs.
         */
        public void write(byte[] value) {
            mWatchFeatureService.addListener(this);
            mWatchFeatureService.writeCasioNotificationManager(value);
        }

        @Override
        public void onWriteNotificationManager(int status) {
            // Removing itself first makes the listener one-shot. Status 0 is reported as success
            // and any other status as failure.
            mWatchFeatureService.removeListener(this);
            forwardWriteResponse(NotificationManager.this, mWatchInfo, status == 0);
        }

        WatchInfo mWatchInfo;
        RemoteCasioWatchFeaturesService mWatchFeatureService;
    }

    public class ConnectingWatchReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        public ConnectingWatchReader(WatchInfo watch, RemoteCasioWatchFeaturesService watchFeatureService) {
            mWatchInfo = watch;
            mWatchFeatureService = watchFeatureService;
        }

        /**
         * The reader registers itself before issuing the read, mirroring the writer.
         */
        public void read() {
            mWatchFeatureService.addListener(this);
            mWatchFeatureService.readCasioNotificationManager();
        }

        @Override
        public void onReadNotificationManager(int status, byte[] data) {
            mWatchFeatureService.removeListener(this);
            // The data is forwarded whatever the status, and Success is true only for status 0.
            forwardUpdateResponse(NotificationManager.this, mWatchInfo, status == 0, data);
        }

        WatchInfo mWatchInfo;
        RemoteCasioWatchFeaturesService mWatchFeatureService;
    }


    //
    // member variables
    //

    private static NotificationManager instance = null;
    /**
     * Used as the context for the preference and per-watch preference lookups.
     */
    GattClientService mService;

    public NotificationManager() {
        mService = Library.getInstance().mService;
    }
}
