package com.dradania.ble.flutter_ble_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.standin.WatchStandIn;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterBleAppPluginTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final List<MethodCall> events = new CopyOnWriteArrayList<>();
    private FlutterEngine engine;
    private WatchStandIn watch;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        engine = new FlutterEngine(app);
        engine.getPlugins().add(new FlutterBleAppPlugin());
        engine.getDartExecutor().setDartHandler("flutter_ble_lib/receive", (call, result) -> events.add(call));
        watch = new WatchStandIn("GW-B5600", MAC, "W-0001".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        send("Release", null);
    }

    private Object send(String method, Map<String, Object> args) {
        Object[] reply = {"no reply"};
        engine.getDartExecutor().send("flutter_ble_lib", method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    private MethodCall await(String method, Predicate<Object> args) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (MethodCall call : events) {
                if (call.method.equals(method) && args.test(call.arguments)) {
                    return call;
                }
            }
            watch.flush();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        throw new AssertionError("no " + method + " in " + events);
    }

    private static Map<String, Object> device() {
        Map<String, Object> args = new HashMap<>();
        args.put("deviceName", "CASIO GW-B5600");
        args.put("identifier", MAC);
        return args;
    }

    @Test
    public void scanFindsTheWatchAndConnectReportsConnected() {
        assertEquals(true, send("Setup", new HashMap<>()));
        assertEquals("", send("StartScan", new HashMap<>()));
        watch.advertise();
        Map<?, ?> found = (Map<?, ?>) await("findDevice", a -> true).arguments;
        assertEquals("CASIO GW-B5600", found.get("deviceName"));
        assertEquals(MAC, found.get("identifier"));
        assertEquals("W-0001", found.get("uniqueId"));

        send("Connect", device());
        await("connectStateChange", a -> Integer.valueOf(1).equals(((Map<?, ?>) a).get("state")));
        await("onCharacteristicDiscover", a -> WatchStandIn.ALL_FEATURES.toString().equals(a));
        assertTrue(watch.isConnected());
        assertEquals(2, send("RequestState", device()));
    }
}
