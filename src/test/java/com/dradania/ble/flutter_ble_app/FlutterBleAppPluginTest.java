/*
 * Drives the BLE plugin over the "flutter_ble_lib" method channel against a simulated watch. setUp
 * grants the location and Bluetooth permissions, turns the adapter and location on, starts the app
 * to get its engine, and records every call the plugin makes on "flutter_ble_lib/receive" in
 * events. send takes a reply given before the call returns; request and await poll through until,
 * which idles the main looper and flushes the watch in turn. Every test ends with Release and a
 * disconnected, flushed watch.
 */
package com.dradania.ble.flutter_ble_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.standin.WatchStandIn;

import com.dradania.gshockmove.AppRun;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterBleAppPluginTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Marks "no reply yet". It is distinct from null because some calls reply null, as Disconnect
     * does.
     */
    private static final Object NONE = new Object();
    /**
     * Copy-on-write lets await iterate over a snapshot, so a call recorded during the iteration
     * cannot make the loop fail.
     */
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
        engine = new AppRun().activity.getFlutterEngine(); // the app's start registers FlutterBleAppPlugin
        // Calls from the plugin toward Dart land here and are only recorded; no result is ever
        // returned to them.
        engine.getDartExecutor().setDartHandler("flutter_ble_lib/receive", (call, result) -> events.add(call));
        // The bytes "W-0001" come back as the uniqueId in findDevice.
        watch = new WatchStandIn("GW-B5600", MAC, "W-0001".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Release comes first and the watch is disconnected after it. The final flush lets the
        // watch's own thread finish its queued work before the next test.
        send("Release", null);
        watch.disconnect();
        watch.flush();
    }

    /** Sends a method call and returns what was replied by the time the call returns. */
    private Object send(String method, Map<String, Object> args) {
        // If the plugin replies later than this, NONE is returned.
        Object[] reply = {NONE};
        engine.getDartExecutor().send("flutter_ble_lib", method, args, result(reply));
        return reply[0];
    }

    /** Sends a method call whose reply comes later, and waits for it. */
    private Object request(String method, Map<String, Object> args) {
        Object[] reply = {NONE};
        engine.getDartExecutor().send("flutter_ble_lib", method, args, result(reply));
        until(() -> reply[0] != NONE, "reply to " + method);
        return reply[0];
    }

    /**
     * Every matching call overwrites found[0], so the latest matching event is returned. The whole
     * list is rescanned on each poll.
     */
    private MethodCall await(String method, Predicate<Object> args) {
        MethodCall[] found = {null};
        until(() -> {
            for (MethodCall call : events) {
                if (call.method.equals(method) && args.test(call.arguments)) {
                    found[0] = call;
                }
            }
            return found[0] != null;
        }, method + " in " + events);
        return found[0];
    }

    /** Lets the main looper, RxAndroidBle's threads and the watch run until the condition holds. */
    private void until(BooleanSupplier condition, String what) {
        // The loop runs 500 rounds with a 10 ms sleep each, so it waits roughly five seconds plus
        // the idling time. The condition is checked right after idle(), so a reply posted to the
        // main looper counts before any further sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            watch.flush();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The message names what was awaited; for await it also includes the events recorded so
        // far.
        throw new AssertionError("no " + what);
    }

    private static Map<String, Object> device() {
        Map<String, Object> args = new HashMap<>();
        args.put("deviceName", "CASIO GW-B5600");
        args.put("identifier", MAC);
        return args;
    }

    /**
     * pairs is a flat list of key and value; an odd count throws. The map starts from device(), so
     * every call also carries the name and identifier.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> args = device();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /**
     * Integer.valueOf(...).equals treats a missing or non-Integer state as no match instead of
     * throwing. In these tests state 1 follows a connection, 2 follows a disconnection, and 0
     * follows a Connect that makes no new link.
     */
    private static boolean state(Object args, int state) {
        return Integer.valueOf(state).equals(((Map<?, ?>) args).get("state"));
    }

    /**
     * Setup with "reconnect" must reply true before advertising starts. Discovery is complete once
     * the plugin reports the all-features characteristic's UUID as a string.
     */
    private void connect() {
        assertEquals(true, send("Setup", args("reconnect", "")));
        watch.advertise();
        await("findDevice", a -> true);
        send("Connect", device());
        await("connectStateChange", a -> state(a, 1));
        await("onCharacteristicDiscover", a -> WatchStandIn.ALL_FEATURES.toString().equals(a));
    }

    @Test
    public void scanFindsTheWatchAndConnectReportsConnected() {
        assertEquals(true, send("Setup", new HashMap<>()));
        // StartScan replies "" at once; each found device arrives later as a findDevice event.
        assertEquals("", send("StartScan", new HashMap<>()));
        watch.advertise();
        Map<?, ?> found = (Map<?, ?>) await("findDevice", a -> true).arguments;
        assertEquals("CASIO GW-B5600", found.get("deviceName"));
        assertEquals(MAC, found.get("identifier"));
        assertEquals("W-0001", found.get("uniqueId"));

        send("Connect", device());
        await("connectStateChange", a -> state(a, 1));
        await("onCharacteristicDiscover", a -> WatchStandIn.ALL_FEATURES.toString().equals(a));
        assertTrue(watch.isConnected());
        // RequestState replies 2 while the link is up. This is a different code from the state
        // value in connectStateChange.
        assertEquals(2, send("RequestState", device()));
    }

    @Test
    public void setupAsksForCoarseLocationWhenMissing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is attached so the plugin has an activity on which to request the denied
        // permission.
        engine.getPlugins().attachToActivity(activity);
        assertEquals(true, send("Setup", new HashMap<>()));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(true, send("Release", null));
    }

    @Test
    public void restartScanFiltersByServiceAndCleanForgetsTheScannedWatch() {
        send("Setup", new HashMap<>());
        // The scan is filtered by service UUID, yet the watch is still found.
        assertEquals("", send("RestartScan", args("serviceUUID", "00001802-0000-1000-8000-00805f9b34fb")));
        watch.advertise();
        await("findDevice", a -> MAC.equals(((Map<?, ?>) a).get("identifier")));
        assertEquals("", send("StopScan", null));
        // Only scanning has happened, so RequestState reports 0.
        assertEquals(0, send("RequestState", device()));

        // After Clean, Connect answers with state 0 and makes no link.
        send("Clean", null);
        send("Connect", device());
        await("connectStateChange", a -> state(a, 0));
        assertFalse(watch.isConnected());
    }

    @Test
    public void readSendsTheWatchValueAndBleReadRequestRepliesIt() {
        connect();
        UUID basic = WatchStandIn.uuid(0x26eb0011);
        watch.seed(basic, "setting".getBytes(StandardCharsets.UTF_8));
        // The value arrives as a readResultChange event that echoes seqNo. bleReadRequest, by
        // contrast, replies with the value itself.
        send("Read", args("uuid", basic.toString(), "seqNo", 7));
        Map<?, ?> read = (Map<?, ?>) await("readResultChange", a -> true).arguments;
        assertEquals("setting", read.get("data"));
        assertEquals(7, read.get("seqNo"));

        assertEquals("setting", request("bleReadRequest", args("uuid", basic.toString(), "seqNo", 8)));
        // An unknown characteristic makes the reply "Failed" rather than an error.
        assertEquals("Failed", request("bleReadRequest", args("uuid", UUID.randomUUID().toString(), "seqNo", 9)));
    }

    @Test
    public void writesReachTheWatchAndReportTheirOutcome() {
        connect();
        UUID basic = WatchStandIn.uuid(0x26eb0011);
        // The outcome arrives as a writeRequestResult event with flag true and the same seqNo.
        send("BleWrite", args("value", "abc", "uuid", basic.toString(), "seqNo", 3));
        Map<?, ?> written = (Map<?, ?>) await("writeRequestResult", a -> true).arguments;
        assertEquals(true, written.get("flag"));
        assertEquals(3, written.get("seqNo"));
        watch.flush(); // the watch takes the write on its own thread
        assertEquals("abc", new String(watch.written(basic).get(0), StandardCharsets.UTF_8));

        assertEquals(true, request("bleWriteRequest", args("value", "def", "uuid", basic.toString(), "seqNo", 4)));
        assertEquals("def", new String(watch.value(basic), StandardCharsets.UTF_8));
        // A write to an unknown characteristic replies false.
        assertEquals(false, request("bleWriteRequest", args("value", "x", "uuid", UUID.randomUUID().toString(), "seqNo", 5)));
    }

    @Test
    public void notifiedValuesArriveAsGetNotification() {
        connect();
        watch.seedAllFeatures(0x13, "basic".getBytes(StandardCharsets.UTF_8));
        // Writing class byte 0x13 to the read-request characteristic makes the watch notify that
        // byte followed by the seeded value.
        send("BleWriteNoRes", args("value", "\u0013", "uuid", WatchStandIn.READ_REQUEST_FOR_ALL_FEATURES.toString()));
        await("getNotification", a -> "\u0013basic".equals(a));
    }

    @Test
    public void disconnectReportsDisconnectedAndGetConnectedAddressesFollows() {
        connect();
        assertEquals(List.of(MAC), send("GetConnectedAddresses", null));
        assertEquals("Android 15", send("getPlatformVersion", null));
        send("Disconnect", device());
        await("connectStateChange", a -> state(a, 2));
        assertEquals(0, send("RequestState", device()));
        until(() -> !watch.isConnected(), "disconnection");
        assertEquals(List.of(), send("GetConnectedAddresses", null));
    }

    @Test
    public void aWriteWithoutValueAndADisconnectAreAnswered() {
        connect();
        // A write with no value is answered false at once, so send suffices here.
        assertEquals(false, send("bleWriteRequest", args("uuid", WatchStandIn.uuid(0x26eb0011).toString(), "seqNo", 6)));
        // The null reply shows why send uses NONE and not null as its sentinel.
        assertEquals(null, send("Disconnect", device()));
        until(() -> !watch.isConnected(), "disconnection");
    }

    @Test
    public void disconnectAfterASecondConnectDropsTheLink() {
        connect();
        send("Connect", device());
        await("connectStateChange", a -> state(a, 0)); // the watch is connected already
        send("Disconnect", device());
        until(() -> !watch.isConnected(), "disconnection");
    }

    @Test
    public void aWatchThatDropsTheLinkIsReportedAndConnectsAgain() {
        connect();
        // Clearing events keeps the later await for state 1 from matching the first connection
        // instead of the reconnection.
        events.clear();
        watch.disconnect();
        await("connectStateChange", a -> state(a, 2));
        assertEquals(0, send("RequestState", device()));

        watch.advertise();
        send("Connect", device());
        await("connectStateChange", a -> state(a, 1));
        assertEquals(2, send("RequestState", device()));
    }

    @Test
    public void disconnectAllDropsTheLink() {
        connect();
        // disconnectAll is reached without any channel call, through the plugin's Kotlin companion
        // object.
        FlutterBleAppPlugin.Companion.disconnectAll();
        until(() -> !watch.isConnected(), "disconnection");
    }

    private static MethodChannel.Result result(Object[] reply) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            // An error reply becomes "error <code>", so it can never equal a success value that a
            // test asserts.
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        };
    }

}
