package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.gshockmove.AppRun;
import com.dradania.standin.WatchStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the app (AppRun: Application, then MainActivity, whose registrant adds
 * CasioWatchLibPlugin), listens on casio_watch_lib_event and sends "Class.Method" calls on
 * casio_watch_lib.
 */
final class CwlChannel {
    final AppRun run;
    final AppRun.Events events;

    CwlChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // The plugin's singletons outlive a test in Robolectric's sandbox, so the app's start may
        // have found a library bound by an earlier test's application: start it anew.
        GattClientService service = Library.getInstance().mService;
        if (service == null || service.getApplication() != app) {
            resetSingletons();
            CasioWatchLibPlugin.initLibrary(app);
            idle();
        }
        run = new AppRun();
        events = run.listen("casio_watch_lib_event", null);
    }

    private static void resetSingletons() throws Exception {
        String[] names = {"Library", "BleManager", "CityData", "AirDataManager", "Profile",
                "GtsManager", "LocationManager", "RegisteredWatch", "FindMeManager", "WatchDataManager",
                "DigitalAttention", "PPLAuthenticate", "ScheduleTimerManager", "LocationAndHeightManager",
                "DexServiceManager", "LocationBackground", "SynchronousBuzzerManager",
                "CasioSOTest", "TimeAdjustmentStatusManager", "CWLDBHelper"};
        for (String name : names) {
            for (Field f : Class.forName("com.dradania.casio_watch_lib." + name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType().getName().startsWith("com.dradania.casio_watch_lib.")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a call and returns its reply; an error, notImplemented or no reply throws. */
    Object call(String method, Object args) {
        AppRun.Reply reply = run.call("casio_watch_lib", method, args);
        if (reply.count != 1 || reply.errorCode != null || reply.notImplemented) {
            throw new AssertionError(method + " -> replies " + reply.count + ", error " + reply.errorCode
                    + ", notImplemented " + reply.notImplemented);
        }
        return reply.value;
    }

    AppRun.Reply send(String method, Object args) {
        return run.call("casio_watch_lib", method, args);
    }

    /** The args of the last event with this name, or null. */
    Map<String, Object> lastEvent(String name) {
        for (int i = events.values.size() - 1; i >= 0; i--) {
            Map<String, Object> event = (Map<String, Object>) events.values.get(i);
            if (name.equals(event.get("name"))) {
                return (Map<String, Object>) event.get("args");
            }
        }
        return null;
    }

    boolean hasEvent(String name) {
        for (Object event : events.values) {
            if (name.equals(((Map) event).get("name"))) {
                return true;
            }
        }
        return false;
    }

    /** Pairs of key and value as the channel's argument map. */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs the main looper, 10 ms a step, until done holds; at most 1500 steps. */
    void until(BooleanSupplier done, String what) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10); // the watch answers from its own thread
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + what + " in " + events.values, done.getAsBoolean());
    }

    /** Grants the BLE and location permissions and the others given, and turns Bluetooth and location on. */
    static void bluetoothOn(String... morePermissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).grantPermissions(morePermissions);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** Disconnects the watch, waits until the app sees it gone, and deletes its registration if it has one. */
    void forget(WatchStandIn watch, String address) {
        watch.disconnect();
        watch.flush();
        until(() -> !"Connected".equals(lastEvent("BleManager.ConnectionStateUpdated").get("ConnectionState")), "Disconnected");
        if (call("BleManager.GetRegisteredWatch", address) != null) {
            call("RegisteredWatch.Delete", map("Identifier", address, "Arguments", null));
        }
    }

    /** Scans for and connects a watch of this model, seeded with what the post-connect setup reads. */
    WatchStandIn connect(String model, String address) {
        WatchStandIn watch = WatchConnectionTest.newWatch(model, address);
        watch.advertise();
        call("BleManager.RequestScanWatches", null);
        until(() -> {
            Map<String, Object> found = lastEvent("BleManager.WatchDiscovered");
            return found != null && !((List) found.get("Watches")).isEmpty();
        }, "WatchDiscovered");
        call("BleManager.ConnectWatch", address);
        until(() -> {
            Map<String, Object> updated = lastEvent("BleManager.ConnectionStateUpdated");
            return updated != null && "Connected".equals(updated.get("ConnectionState"));
        }, "Connected");
        return watch;
    }
}
