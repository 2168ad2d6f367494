package com.dradania.casiolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dradania.casiolib.ble.client.GattClientService;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: binds GattClientService as the library does, and plays the system's part for
 * the commands the library sends to it with startService().
 */
public final class LibService {
    public final Application app = RuntimeEnvironment.getApplication();
    public GattClientService service;

    public LibService() {
        // The library object outlives a test in Robolectric's shared sandbox: start it on this
        // test's application, as Library.init() does at the app's start.
        com.dradania.casiolib.application.CasioLib.getInstance().init(app,
                com.dradania.casiolib.application.CasioLibConfig.load(app));
        // The user let the app ignore battery optimizations, so its commands reach the service.
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.bindService(new Intent(app, GattClientService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((GattClientService.LocalBinder) binder).getService();
            }

            @Override public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
    }

    /** Hands every startService() intent for GattClientService to it, then idles the main looper. */
    public void deliverCommands() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && GattClientService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            idle();
        }
        return true;
    }
}
