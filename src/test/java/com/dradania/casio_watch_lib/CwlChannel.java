package com.dradania.casio_watch_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dradania.casiolib.ble.client.GattClientService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the Dart side of channel casio_watch_lib. It registers the plugin on a Flutter
 * engine, listens on casio_watch_lib_event, makes sure the library is started as the app starts it
 * (initLibrary binds the real GattClientService) and sends "Class.Method" calls.
 */
final class CwlChannel {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    final DartExecutor dart;
    final List<Map<String, Object>> events = new ArrayList<>();

    CwlChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new CasioWatchLibPlugin());
        dart = engine.getDartExecutor();
        dart.listen("casio_watch_lib_event", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add((Map<String, Object>) event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
        idle();
        // The app's start may have run initLibrary already; a service bound by an earlier test's
        // application is stale.
        GattClientService service = Library.getInstance().mService;
        if (service == null || service.getApplication() != app) {
            resetSingletons();
            CasioWatchLibPlugin.initLibrary(app);
            idle();
        }
    }

    /** Singletons outlive a test in Robolectric's sandbox; each test starts the library anew. */
    private static void resetSingletons() throws Exception {
        String[] names = {"Library", "BleManager", "CityData", "AirDataManager", "Profile",
                "GtsManager", "LocationManager", "RegisteredWatch", "FindMeManager", "WatchDataManager",
                "DigitalAttention", "PPLAuthenticate", "ScheduleTimerManager", "LocationAndHeightManager",
                "DexServiceManager", "LocationBackground", "SynchronousBuzzerManager",
                "CasioReportManager", "CasioSOTest", "TimeAdjustmentStatusManager", "CWLDBHelper"};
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

    /** Sends a call and returns its reply; an error reply, notImplemented or no reply throws. */
    Object call(String method, Object args) {
        Object[] reply = send(method, args);
        if (!"success".equals(reply[0])) {
            throw new AssertionError(method + " -> " + reply[0] + " " + reply[1]);
        }
        return reply[1];
    }

    /** {kind, value}: kind is success, error (value: the code), notImplemented or none. */
    Object[] send(String method, Object args) {
        Object[] reply = {"none", null};
        dart.send("casio_watch_lib", method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = "success"; reply[1] = result; }
            @Override public void error(String code, String message, Object details) {
                reply[0] = "error";
                reply[1] = code;
            }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        idle();
        return reply;
    }

    /** The args of the last event with this name, or null. */
    Map<String, Object> lastEvent(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (name.equals(events.get(i).get("name"))) {
                return (Map<String, Object>) events.get(i).get("args");
            }
        }
        return null;
    }

    boolean hasEvent(String name) {
        for (Map<String, Object> event : events) {
            if (name.equals(event.get("name"))) {
                return true;
            }
        }
        return false;
    }
}
