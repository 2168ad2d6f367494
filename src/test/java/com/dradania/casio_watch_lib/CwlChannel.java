package com.dradania.casio_watch_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.gshockmove.AppRun;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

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
}
