/*
 * Exposes the library's background-location features to Flutter through a method channel. It
 * covers the step tracker, mission-log and run-mode state, location-log preferences, the cached
 * location history and a cache of timestamped events. receiveMethod routes each call by name to a
 * helper that forwards to the service's location background, the preferences or a database helper.
 * When the location background reports that the step tracker stopped on its own, the event is sent
 * to Flutter and also saved as a time stamp, which a later GetEventCache call returns and then
 * deletes.
 */
package com.dradania.casio_watch_lib;

import android.location.Location;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that both answers channel calls and listens for the step tracker stopping
 * automatically.
 */
public class LocationBackground implements com.dradania.casiolib.location.LocationBackground.IOnStepTrackerAutoStoppedListener {

    private static LocationBackground instance;
    /**
     * Static and set in the constructor; it holds the stamp cache that onStepTrackerAutoStopped
     * writes and getEventCache reads and deletes.
     */
    private static CWLDBHelper mDBHelper;

    public static LocationBackground getInstance() {
        if (instance == null) {
            instance = new LocationBackground();
        }
        return instance;
    }

    /**
     * Registers this object as the auto-stop listener when it is first created, so events are only
     * received once getInstance has been called.
     */
    private LocationBackground() {
        Library.getInstance().mService.getLocationBackground().addListener((com.dradania.casiolib.location.LocationBackground.IOnStepTrackerAutoStoppedListener)this);
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
    }

    /**
     * Every event name is prefixed with "LocationBackground." so Flutter can tell these events
     * from those of other classes.
     */
    private void invokeEvent(String method) {
        CasioWatchLibPlugin.invokeEvent("LocationBackground." + method, null);
    }

    private void invokeEvent(String method, HashMap<String, Object> arguments) {
        CasioWatchLibPlugin.invokeEvent("LocationBackground." + method, arguments);
    }

    /**
     * Sends the event to Flutter at once and also records it, so it can still be fetched through
     * GetEventCache if the live event is missed.
     */
    @Override
    public void onStepTrackerAutoStopped() {
        invokeEvent("OnStepTrackerAutoStopped");
        long dt = System.currentTimeMillis();
        // Stored under event kind 6 with the current time in milliseconds; GetEventCache must pass
        // that kind to read it back.
        mDBHelper.insertStampCache(dt, 6, "LocationBackground.OnStepTrackerAutoStopped", null, null);
    }

    /**
     * Returns whatever the location background reports for starting the tracker of the given type.
     */
    private boolean startStepTracker(int type) {
        return Library.getInstance().mService.getLocationBackground().startStepTracker(type);
    }

    private void stopStepTracker() {
        Library.getInstance().mService.getLocationBackground().stopStepTracker();
    }

    private boolean isStepTrackerRunning() {
        return Library.getInstance().mService.getLocationBackground().isStepTrackerRunning();
    }

    /**
     * Expects a map with an "Identifier" string and an "Enabled" boolean; a missing "Enabled"
     * throws NullPointerException when it is unboxed.
     */
    private void setLocationLogEnabled(Map<String, Object> args) {
        String identifier = (String) args.get("Identifier");
        boolean enabled = (boolean) args.get("Enabled");
        CasioLibPrefs.setLocationLogEnabled(Library.getInstance().mService, identifier, enabled);
        // The save comes before the notification, so the preference already holds the new value
        // when the location background is told of the change.
        Library.getInstance().mService.getLocationBackground().notifyLocationLogPreferenceChanged();
    }

    private boolean isMissionLogRunning(String identifier) {
        return Library.getInstance().mService.getLocationBackground().isMissionLogRunning(identifier);
    }

    private void stopMissionLog(String identifier) {
        Library.getInstance().mService.getLocationBackground().stopMissionLog(identifier);
    }

    private boolean isRunModeRunning(String identifier) {
        return Library.getInstance().mService.getLocationBackground().isRunModeRunning(identifier);
    }

    private void stopRunMode(String identifier) {
        Library.getInstance().mService.getLocationBackground().stopRunMode(identifier);
    }

    /**
     * Accepts a Long or an Integer, e.g. Integer 42 becomes 42L; null or any other type throws
     * IllegalArgumentException.
     */
    private static long toLongValue(Object o) {
        long ret;
        if (o instanceof Long) {
            ret = (long)o;
        } else if (o instanceof Integer) {
            ret = Long.valueOf((int)o);
        } else {
            throw new IllegalArgumentException();
        }
        return ret;
    }

    /**
     * Reads "Start" and "End" through toLongValue, loads the cached locations between them and
     * converts each into a map for the channel.
     */
    private List<Map<String, Object>> queryCachedLocations(Map<String, Object> args) {
        long start = toLongValue(args.get("Start"));
        long end = toLongValue(args.get("End"));
        List<Location> records = CasioLib.getInstance().getDBHelper().getLocationCacheList(start, end);
        List<Map<String, Object>> recordMaps = new ArrayList<>();
        for (Location record : records) {
            recordMaps.add(locationToMap(record));
        }
        return recordMaps;
    }

    private void purgeCachedLocations(long upperLimit) {
        CasioLib.getInstance().getDBHelper().deleteLocationCache(upperLimit);
    }

    private void clearCachedLocations() {
        CasioLib.getInstance().getDBHelper().deleteAllLocationCache();
    }

    /**
     * Each cached Location must carry an extras bundle, or getExtras().getString throws; a bundle
     * without "coordinateType" yields a null "CoordinateType".
     */
    private static Map<String, Object> locationToMap(Location loc) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("Time", loc.getTime());
        ret.put("CoordinateType", loc.getExtras().getString("coordinateType"));
        ret.put("Latitude", loc.getLatitude());
        ret.put("Longitude", loc.getLongitude());
        ret.put("Accuracy", loc.getAccuracy());
        return ret;
    }

    /**
     * Read-and-consume: it returns the times of stamps of one event kind in a time range, then
     * deletes those stamps, so repeating the same call returns only stamps added since.
     */
    private List<Long> getEventCache(HashMap<String, Object> args) {
        // A missing bound, or one that is neither Long nor Integer, is treated as 0.
        long fromEventTime = 0;
        if (args.get("FromEventTime") instanceof Long) {
            fromEventTime = ((Long) args.get("FromEventTime")).longValue();
        } else if (args.get("FromEventTime") instanceof Integer) {
            fromEventTime = ((Integer) args.get("FromEventTime")).longValue();
        }
        long toEventTime = 0;
        if (args.get("ToEventTime") instanceof Long) {
            toEventTime = ((Long) args.get("ToEventTime")).longValue();
        } else if (args.get("ToEventTime") instanceof Integer) {
            toEventTime = ((Integer) args.get("ToEventTime")).longValue();
        }
        // "EventKind" must be present as an Integer; otherwise the cast or the unboxing throws
        // before any database access.
        int eventKind = ((Integer) args.get("EventKind")).intValue();
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);

        List<StampCacheRecord> records = new ArrayList<>();
        try {
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        List<Long> ret = new ArrayList<>();
        for (StampCacheRecord record : records) {
            ret.add(record.mDateTime);
        }
        // The delete runs only after the times have been copied into the reply list and uses the
        // same range and kind as the query.
        int deleteRet = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + deleteRet);

        return ret;
    }

    /**
     * Dispatches a channel call by name; argument types are cast directly, so a wrong type from
     * Flutter throws ClassCastException, and unknown names reply notImplemented.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        GattClientService service = Library.getInstance().mService;
        if (method.equals("IsStepTrackerRunning")) {
            result.success(isStepTrackerRunning());
        } else if (method.equals("StartStepTracker")) {
            result.success(startStepTracker((int)arguments));
        } else if (method.equals("StopStepTracker")) {
            stopStepTracker();
            result.success(null);
        } else if (method.equals("GetLocationLogEnabled")) {
            boolean enabled = CasioLibPrefs.getLocationLogEnabled(service, (String)arguments);
            result.success(enabled);
        } else if (method.equals("SetLocationLogEnabled")) {
            // Unchecked cast; the argument must be a map with the keys setLocationLogEnabled
            // reads.
            setLocationLogEnabled((Map<String, Object>)arguments);
            result.success(null);
        } else if (method.equals("IsMissionLogRunning")) {
            boolean running = isMissionLogRunning((String)arguments);
            result.success(running);
        } else if (method.equals("StopMissionLog")) {
            stopMissionLog((String)arguments);
            result.success(null);
        } else if (method.equals("IsRunModeRunning")) {
            boolean running = isRunModeRunning((String)arguments);
            result.success(running);
        } else if (method.equals("StopRunMode")) {
            stopRunMode((String)arguments);
            result.success(null);
        } else if (method.equals("QueryCachedLocations")) {
            List<Map<String, Object>> locations = queryCachedLocations((Map<String, Object>)arguments);
            result.success(locations);
        } else if (method.equals("PurgeCachedLocations")) {
            // Unlike QueryCachedLocations, this call takes a bare number as its argument, not a
            // map.
            purgeCachedLocations(toLongValue(arguments));
            result.success(null);
        } else if (method.equals("ClearCachedLocations")) {
            clearCachedLocations();
            result.success(null);
        } else if (method.equals("GetEventCache")) {
            List<Long> records = getEventCache((HashMap<String, Object>) arguments);
            result.success(records);
        } else {
            result.notImplemented();
        }
    }
}
