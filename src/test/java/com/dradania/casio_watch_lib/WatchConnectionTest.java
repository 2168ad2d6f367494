/*
 * Drives the library's channel through scanning, connecting, post-connect setup, disconnecting and
 * reconnecting against a WatchStandIn that answers the setup's reads from seeded records and logs
 * every write it receives. Each test connects through connect(), which waits on the channel's
 * latest ConnectionStateUpdated event and then counts the response events already present, so
 * awaitResponse only returns answers to the test's own requests. The helpers state(), states(),
 * responses() and written() read back the channel's event log or the watch's write log. stop()
 * disconnects and deletes the registration so the next test starts with no registered watch, and
 * newWatch is shared with the other watch tests.
 */
package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.companion.CompanionDeviceManager;

import com.dradania.standin.WatchStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch connection path of channel casio_watch_lib from the start, against the watch stand-in: scan,
 * connect and post-connect setup, reconnect, stored info of the registered watch, and setting reads and
 * writes. The stand-in is seeded with what the setup reads from a GW-B5600; the rest is the code's own.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    /**
     * The address the watch advertises, and the Identifier used in every registered or connecting
     * watch call below; the second watch in the multi-connection test uses a different one.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:07";
    private CwlChannel channel;
    private WatchStandIn watch;

    /**
     * Each test gets a fresh channel and a freshly seeded watch of the default model, with
     * Bluetooth reported on before the channel is built.
     */
    @Before
    public void start() throws Exception {
        CwlChannel.bluetoothOn();
        channel = new CwlChannel();
        watch = newWatch("GW-B5600", MAC);
    }

    /**
     * A watch of this model seeded with what the post-connect setup reads (the other watch tests use it
     * too): the GW-B5600 family, GBD-H1000, or an older full-time model such as STB-1000.
     */
    static WatchStandIn newWatch(String model, String address) {
        WatchStandIn watch = new WatchStandIn(model, address, "W-0001".getBytes(StandardCharsets.UTF_8));
        // One 15-byte record serves both paths below; byte 9 is seeded nonzero, and the reconnect
        // test later looks for a written copy with byte 9 at 0.
        byte[] settingForBle = new byte[15];
        settingForBle[9] = 3; // byte 9: 0 tells the watch to drop the link
        if (!watch.hasAllFeatures()) { // settings read directly; the setup ends with the watch's key destination
            // Models without the all-features service get the setting on its own characteristic; a
            // write of the single byte 0xF4 is answered with a notification of the ASCII bytes NAP
            // on another characteristic, which ends that setup.
            watch.seed(WatchStandIn.uuid(0x26eb000f), settingForBle);
            watch.whenWritten(WatchStandIn.uuid(0x2A06), new byte[]{(byte) 0xF4}, () -> watch.notify(
                    WatchStandIn.uuid(0x26eb001e), "NAP".getBytes(StandardCharsets.US_ASCII)));
            // Returns before any of the all-features records below are seeded.
            return watch;
        }
        watch.seedAllFeatures(0x23, ("CASIO " + model).getBytes(StandardCharsets.US_ASCII)); // watch name
        watch.seedAllFeatures(0x10, new byte[8]); // BLE features, byte 7: kinds of connection 0
        watch.seedAllFeatures(0x11, settingForBle); // setting for BLE
        watch.seedAllFeatures(0x26, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}); // module id
        watch.seedAllFeatures(0x1D, new byte[14]); // DST watch state
        watch.seedAllFeatures(0x1E, new byte[4]); // DST setting
        // seedAllFeatures is called once per unit for both classes, each record 19 bytes with byte
        // 0 set to the unit number 0 through 5 and the rest zero.
        for (int unit = 0; unit < 6; unit++) { // units 0..5: home time, world times 1..5
            byte[] record = new byte[19];
            record[0] = (byte) unit;
            watch.seedAllFeatures(0x24, record); // location and radio information, no position
            watch.seedAllFeatures(0x1F, record); // city name, empty
        }
        // Only these two model strings get the condition, sensor and profile records and the reply
        // to a BLE setting write; other all-features models such as GW-B5600 get none of them, so
        // a test that needs the condition seeds it itself.
        if (model.equals("GBD-H1000") || model.equals("ECB-10")) {
            watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 0, 23, 0, 0, 0}); // watch condition: MTU 23 (single requests), nothing modified
            watch.seedAllFeatures(0x2F, new byte[5]); // setting for sensor
            watch.seedAllFeatures(0x45, new byte[6]); // user profile
            // the watch reports the phone's services discovered (service discovery manager: 1) once told its setting for BLE
            watch.whenWritten(WatchStandIn.ALL_FEATURES, new byte[]{0x11}, () -> watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{0x47, 1}));
        }
        return watch;
    }

    /**
     * The watch drops the link and flushes so the channel sees it go. The wait happens only if the
     * last state was Connected, so a test whose last event is already Disconnected does not wait.
     */
    @After
    public void stop() {
        watch.disconnect();
        watch.flush();
        if ("Connected".equals(state())) {
            channel.until(() -> "Disconnected".equals(state()), "Disconnected");
        }
        // The registration is deleted only when one exists, so the next test connects as a new
        // watch.
        if (channel.call("BleManager.GetRegisteredWatch", MAC) != null) {
            channel.call("RegisteredWatch.Delete", watchArgs(null));
        }
    }

    /**
     * How many responses of each full event name have been taken; connect() sets it to the count
     * left by the setup, and awaitResponse raises it by one per call.
     */
    private final Map<String, Integer> responsesTaken = new HashMap<>();

    @Test
    public void scanConnectConfigureDisconnectAndReconnectRegistered() {
        connect();
        assertEquals(Arrays.asList("Connecting", "Connected"), states());
        assertEquals("NewConnect", channel.lastEvent("BleManager.ConnectionStateUpdated").get("KindOfConnection"));
        assertEquals(MAC, ((Map) ((List) channel.call("BleManager.ConnectingWatches", null)).get(0)).get("Identifier"));
        assertEquals("Connected", channel.call("BleManager.ConnectionState", null));
        Map registered = (Map) channel.call("BleManager.GetRegisteredWatch", MAC);
        assertEquals("GW_B5600", registered.get("WatchModel"));
        // Setup wrote the phone's home city and DST state (class 0x1D) and then the current time (0x09).
        byte[] homeAndWorld1 = written(0x1D).get(0); // watch numbers 0 and 1
        // Bytes 4 and 5 are read low byte first, so 0xFD then 0xFF give 0xFFFD.
        assertEquals(0xFFFD, (homeAndWorld1[4] & 0xFF) | (homeAndWorld1[5] & 0xFF) << 8); // the phone's zone
        assertEquals(10, written(0x09).get(0).length);

        // told keeps the drop to the first setting write with byte 9 at 0, so any later such
        // write, for instance during the reconnect, does not drop the new link.
        AtomicBoolean told = new AtomicBoolean(); // the watch drops the link once, when told to
        watch.whenWritten(WatchStandIn.ALL_FEATURES, new byte[]{0x11}, () -> {
            List<byte[]> settings = written(0x11);
            if (settings.get(settings.size() - 1)[9] == 0 && !told.getAndSet(true)) {
                watch.disconnect();
            }
        });
        channel.call("BleManager.DisconnectWatch", MAC);
        channel.until(() -> "Disconnected".equals(state()), "Disconnected");
        watch.advertise();
        channel.call("BleManager.RequestReconnectRegisteredWatches", null);
        channel.until(() -> "Connected".equals(state()), "reconnection");
        assertEquals(MAC, ((Map) ((List) channel.call("BleManager.RegisteredWatches", null)).get(0)).get("Identifier"));
    }

    @Test
    public void restrictedMultiConnectionRefusesASecondWatch() {
        channel.call("BleManager.SetRestrictMultiConnection", true);
        connect();
        WatchStandIn second = newWatch("GW-B5600", "AA:BB:CC:DD:EE:08");
        // finally releases the second watch even if an assertion fails, since stop() only handles
        // the first.
        try {
            second.advertise();
            channel.call("BleManager.RequestScanWatches", null);
            channel.until(() -> !discovered().isEmpty(), "second watch");
            channel.call("BleManager.ConnectWatch", "AA:BB:CC:DD:EE:08");
            channel.until(() -> "Disconnected".equals(state()), "refusal");
            assertEquals("AA:BB:CC:DD:EE:08", ((Map) channel.lastEvent("BleManager.ConnectionStateUpdated").get("Watch")).get("Identifier"));
            assertTrue(watch.isConnected());
            assertFalse(second.isConnected());
        } finally {
            second.disconnect();
            second.flush();
        }
    }

    @Test
    public void connectingWatchReadsAndWritesASetting() {
        // The seeded 12 bytes are read back, then their reverse is written and read again; the
        // last assertion passes only if the watch keeps the written value.
        watch.seedAllFeatures(0x13, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        connect();
        byte[] written = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        channel.call("ConnectingWatch.ReadCharacteristic", watchArgs(map("Target", "BasicSetting", "Unit", 0)));
        Map read = awaitResponse("UpdatedResponse");
        assertEquals("Success", read.get("Result"));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, (byte[]) read.get("Value"));

        channel.call("ConnectingWatch.WriteCharacteristic", watchArgs(map("Target", "BasicSetting", "Value", written)));
        assertEquals("Success", awaitResponse("WriteResponse").get("Result"));
        channel.call("ConnectingWatch.ReadCharacteristic", watchArgs(map("Target", "BasicSetting", "Unit", 0)));
        assertArrayEquals(written, (byte[]) awaitResponse("UpdatedResponse").get("Value"));
    }

    @Test
    public void connectingWatchWritesAndReadsBackTheWorldTimeCity() {
        connect();
        // send is used instead of call because the reply comes from another thread; the wait polls
        // its count until the one reply arrives.
        com.dradania.gshockmove.AppRun.Reply cities = channel.send("CityData.AllCityList", null); // replies from its thread
        channel.until(() -> cities.count == 1, "city list");
        Map city = (Map) ((List) cities.value).get(1);
        channel.call("ConnectingWatch.WriteWTCity", watchArgs(map("CityNo", city.get("CityNo"), "DstSetting", "OFF")));
        assertEquals("Success", awaitResponse("WriteResponse").get("Result"));
        channel.call("ConnectingWatch.ReadWTCity", watchArgs(null));
        assertEquals("Success", awaitResponse("UpdatedResponse").get("Result"));
        Map read = (Map) channel.call("ConnectingWatch.WTCity", watchArgs(null));
        assertEquals(city.get("CityNo"), read.get("CityNo"));
        assertEquals("OFF", read.get("DstSetting"));

        // Baseline count of DST-class writes; writing the home-time DST setting must add at least
        // one more.
        int dstWrites = written(0x1D).size();
        channel.call("ConnectingWatch.WriteHTCityDstSetting", watchArgs("ON"));
        assertEquals("Success", awaitResponse("WriteResponse").get("Result"));
        assertTrue(written(0x1D).size() > dstWrites);
        // The city written through the connection is also returned by the registered watch, so the
        // write reached its stored record.
        assertEquals(city.get("CityNo"), ((Map) channel.call("RegisteredWatch.WTCity", watchArgs(null))).get("CityNo"));
    }

    @Test
    public void registeredWatchKeepsWhatTheConnectionStored() {
        connect();
        channel.call("RegisteredWatch.SetNickName", watchArgs("Wrist"));
        assertEquals("Wrist", channel.call("RegisteredWatch.NickName", watchArgs(null)));
        assertFalse(((List) channel.call("RegisteredWatch.ConnectionHistories", watchArgs(null))).isEmpty());
        // The connection itself recorded a history entry and a first pairing date greater than
        // zero.
        assertTrue((Long) channel.call("RegisteredWatch.FirstPairingDate", watchArgs(null)) > 0);

        // After deletion the registered list is empty, so stop() finds nothing left to delete.
        channel.call("RegisteredWatch.Delete", watchArgs(null));
        assertTrue(((List) channel.call("BleManager.RegisteredWatches", null)).isEmpty());
    }

    @Test
    public void fakeModelRenamesTheDiscoveredWatchUntilCleared() {
        // While the mapping is set, a discovered GW_B5600 is reported with model GBD_H1000 and the
        // matching model name.
        channel.call("BleManager.SetFakeModel", map("From", "GW_B5600", "To", "GBD_H1000"));
        watch.advertise();
        channel.call("BleManager.RequestScanWatches", null);
        channel.until(() -> !discovered().isEmpty(), "WatchDiscovered");
        assertEquals(map("Identifier", MAC, "WatchModel", "GBD_H1000", "ModelName", "CASIO GBD-H1000"), discovered().get(0));

        channel.call("BleManager.ClearFakeModel", null);
        // Once cleared, the source model reads back as the empty string.
        assertEquals("", channel.call("BleManager.GetFakeModelFrom", null));
        channel.call("BleManager.RequestScanWatches", null);
        assertEquals("GW_B5600", discovered().get(0).get("WatchModel"));
    }

    @Test
    public void companionAssociationIsRequestedListedAndDeleted() {
        // The manager the library's request went to is the one of the activity the library reports
        // as current, not the application's.
        CompanionDeviceManager companion = RuntimeEnvironment.getApplication().getSystemService(CompanionDeviceManager.class);
        channel.call("BleManager.AssociateDevelopMode", null);
        // asked of the system through the activity the library holds as in front, for watches named CASIO
        assertTrue(shadowOf(com.dradania.casiolib.application.CasioLib.getInstance().getActivityLifecycleCallbacks()
                .getCurrentActivity().getSystemService(CompanionDeviceManager.class))
                .getLastAssociationRequest().getDeviceFilters().size() == 1);
        // The system chooser's result is modeled by adding associations; addresses are stored in
        // lower case, so the checks lower-case MAC.
        shadowOf(companion).addAssociation(MAC.toLowerCase()); // what the system's chooser does
        shadowOf(companion).addAssociation("aa:bb:cc:dd:ee:08");
        assertTrue(((String) channel.call("BleManager.GetAssociate", null)).contains(MAC.toLowerCase()));
        channel.call("BleManager.DeleteAssociate", MAC);
        String left = (String) channel.call("BleManager.GetAssociate", null);
        assertTrue(left.contains("aa:bb:cc:dd:ee:08") && !left.contains(MAC.toLowerCase()));
        channel.call("BleManager.ClearAssociate", null);
        // GetAssociate returns the list as a string, which reads [] when nothing is left.
        assertEquals("[]", channel.call("BleManager.GetAssociate", null));
    }

    /**
     * Discovery must report GW_B5600, so this helper only suits the default watch.
     */
    private void connect() {
        watch.advertise();
        channel.call("BleManager.RequestScanWatches", null);
        channel.until(() -> {
            Map<String, Object> found = channel.lastEvent("BleManager.WatchDiscovered");
            return found != null && !((List) found.get("Watches")).isEmpty();
        }, "WatchDiscovered");
        assertEquals("GW_B5600", ((Map) ((List) channel.lastEvent("BleManager.WatchDiscovered").get("Watches")).get(0))
                .get("WatchModel"));
        channel.call("BleManager.ConnectWatch", MAC);
        channel.until(() -> "Connected".equals(state()), "Connected");
        // Responses produced by the setup are counted here so that a test's first awaitResponse
        // skips them.
        for (String name : new String[] {"ConnectingWatch.UpdatedResponse", "ConnectingWatch.WriteResponse"}) {
            responsesTaken.put(name, responses(name).size()); // what the setup answered is not a test's
        }
    }

    /**
     * Gives an empty list before any discovery event, so wait conditions can poll it from the
     * start.
     */
    private List<Map> discovered() {
        Map<String, Object> found = channel.lastEvent("BleManager.WatchDiscovered");
        return found == null ? new ArrayList<>() : (List<Map>) found.get("Watches");
    }

    private String state() {
        Map<String, Object> updated = channel.lastEvent("BleManager.ConnectionStateUpdated");
        return updated == null ? null : (String) updated.get("ConnectionState");
    }

    /**
     * Every ConnectionStateUpdated value in event order, which lets the first test require exactly
     * Connecting then Connected with nothing before.
     */
    private List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Object event : channel.events.values) {
            if ("BleManager.ConnectionStateUpdated".equals(((Map) event).get("name"))) {
                states.add(((Map) ((Map) event).get("args")).get("ConnectionState"));
            }
        }
        return states;
    }

    /** The records the phone wrote for an all-features class, oldest first. */
    private List<byte[]> written(int featureClass) {
        List<byte[]> records = new ArrayList<>();
        for (byte[] value : watch.written(WatchStandIn.ALL_FEATURES)) {
            // The first byte of each write is its class. Class 0x1D matches a write starting 0x1D,
            // and the record returned is the bytes after it.
            if (value[0] == (byte) featureClass) {
                records.add(Arrays.copyOfRange(value, 1, value.length));
            }
        }
        return records;
    }

    /** Waits for the next ConnectingWatch event of that name and returns its Arguments. */
    /** The next response of this name (each is taken once), waited for. */
    private Map awaitResponse(String name) {
        String full = "ConnectingWatch." + name;
        // Example: if the setup left three UpdatedResponse events, the first call asks for four
        // and returns index three, the next asks for five.
        int wanted = responsesTaken.merge(full, 1, Integer::sum);
        channel.until(() -> responses(full).size() >= wanted, name);
        // Returns the Arguments map of that event's args.
        return (Map) responses(full).get(wanted - 1).get("Arguments");
    }

    private List<Map> responses(String name) {
        List<Map> found = new ArrayList<>();
        // Collects the args of every event with exactly this name, in the order they were logged.
        for (Object event : channel.events.values) {
            if (name.equals(((Map) event).get("name"))) found.add((Map) ((Map) event).get("args"));
        }
        return found;
    }

    /**
     * Every registered and connecting watch call here takes the watch's Identifier plus an
     * Arguments entry, which is null when the call needs none.
     */
    private static HashMap<String, Object> watchArgs(Object arguments) {
        return map("Identifier", MAC, "Arguments", arguments);
    }
}
