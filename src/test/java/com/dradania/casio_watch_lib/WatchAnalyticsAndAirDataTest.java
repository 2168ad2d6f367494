package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.standin.WatchStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a GW-B5600 stand-in hands over while the full connect path (BleManager.ConnectWatch) sets it up:
 * its analytics log, asked for by the configuration over Data Request SP and sent on Convoy; then an air-data
 * update started by BleManager.StartAirDataUpdate on the connected watch, the watch's side of the sectored DST
 * write played as in WatchDataTransferTest; and the DEX data that a DW-B5600's setup asks the app for, written to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAnalyticsAndAirDataTest {
    private static final String MAC = "AA:BB:CC:DD:EE:09";
    private static final UUID DRSP = WatchStandIn.uuid(0x26eb0023);
    private static final UUID CONVOY = WatchStandIn.uuid(0x26eb0024);
    private CwlChannel channel;
    private WatchStandIn watch;

    @Before
    public void start() throws Exception {
        CwlChannel.bluetoothOn();
        channel = new CwlChannel();
        watch = WatchConnectionTest.newWatch("GW-B5600", MAC);
    }

    @After
    public void stop() {
        watch.disconnect();
        watch.flush();
        until(() -> !"Connected".equals(state()), "Disconnected");
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        channel.call("RegisteredWatch.Delete", args); // the next test scans for it anew
    }

    private String state() {
        Map<String, Object> updated = channel.lastEvent("BleManager.ConnectionStateUpdated");
        return updated == null ? null : (String) updated.get("ConnectionState");
    }

    private void connect() {
        watch.advertise();
        channel.call("BleManager.RequestScanWatches", null);
        until(() -> channel.lastEvent("BleManager.WatchDiscovered") != null
                && !((List) channel.lastEvent("BleManager.WatchDiscovered").get("Watches")).isEmpty(), "WatchDiscovered");
        channel.call("BleManager.ConnectWatch", MAC);
        until(() -> "Connected".equals(state()), "Connected");
    }

    @Test
    public void analyticsLogSentDuringSetupIsStoredAndParsed() {
        byte[] log = new byte[171]; // the GW-B5600's analytics record
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) i;
        }
        log[7] = 42; // latest battery log
        // Asked for with a start on category 5; the watch sends the record in 20-byte units.
        watch.whenWritten(DRSP, new byte[]{0, 5}, () -> {
            for (int from = 0; from < log.length; from += 20) {
                watch.notify(CONVOY, Arrays.copyOfRange(log, from, Math.min(log.length, from + 20)));
            }
        });
        connect();
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("Arguments", "GoogleAnalytics");
        assertArrayEquals(log, (byte[]) channel.call("RegisteredWatch.GetDisplayBinaryData", args));
        args.put("Arguments", null);
        assertEquals(42, ((Number) channel.call("RegisteredWatch.BatteryLogLatest", args)).intValue());
    }

    @Test
    public void airDataUpdateWritesTheDstDataToCompletion() {
        connect(); // the setup's own air-data check stops here: no version information yet

        watch.seedAllFeatures(0x20, new byte[20]); // version information: every version 0
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 0}); // watch condition
        WatchDataTransferTest.playSectoredWrite(watch, -1, 11);
        long before = count("BleManager.AirDataUpdateCompletedAll");
        channel.call("BleManager.StartAirDataUpdate", MAC);
        until(() -> count("BleManager.AirDataUpdateCompletedAll") > before, "completed all");
        Map<String, Object> completed = channel.lastEvent("BleManager.AirDataUpdateCompleted");
        assertEquals("Dst", completed.get("AirData"));
        assertEquals(true, completed.get("Success"));
        assertEquals(true, channel.lastEvent("BleManager.AirDataUpdateCompletedAll").get("Success"));
        // The preset DST data of its module (558 bytes) went over in three CRC-framed sectors.
        assertEquals(558 + 3 * 2, convoyData().length);
    }

    @Test
    public void dexDataOfTheDayIsWrittenDuringSetup() {
        Calendar birthday = Calendar.getInstance(); // today is the user's birthday: its DEX image is due
        birthday.add(Calendar.YEAR, -30);
        HashMap<String, Object> args = new HashMap<>();
        args.put("DateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(birthday.getTime()));
        channel.call("DexServiceManager.SetBirthDay", args);
        watch = WatchConnectionTest.newWatch("DW-B5600", MAC); // its setup asks the app for DEX data
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 0}); // watch condition
        // The watch answers the start (category 40) with its current parameters, takes the 77 bytes as they
        // are, then ends the transaction.
        watch.whenWritten(DRSP, new byte[]{0, 40}, () -> {
            watch.notify(CONVOY, new byte[]{2, 23, 0, 1, 0, 0, 0, 0, 0, 0, 0});
            watch.notify(DRSP, new byte[]{0, 40});
        });
        watch.whenWritten(CONVOY, new byte[]{5}, () -> {
            if (convoyData().length == 77) {
                watch.notify(DRSP, new byte[]{4, 40});
            }
        });
        connect();
        until(() -> watch.written(DRSP).stream().anyMatch(w -> w[0] == 4 && w[1] == 40), "end of the DEX write");
        byte[] dex = convoyData(); // the birthday image notice: its header, then the bitmap
        assertEquals(77, dex.length);
        assertArrayEquals(new byte[]{0x14, (byte) 0xFF, 0, 1}, Arrays.copyOf(dex, 4));
    }

    /** The payloads of the Convoy air-data units (kind 5) the watch received, joined. */
    private byte[] convoyData() {
        return watch.written(CONVOY).stream().filter(u -> u[0] == 5).map(u -> Arrays.copyOfRange(u, 1, u.length))
                .reduce(new byte[0], (a, b) -> {
                    byte[] both = Arrays.copyOf(a, a.length + b.length);
                    System.arraycopy(b, 0, both, a.length, b.length);
                    return both;
                });
    }

    private long count(String name) {
        return channel.events.values.stream().filter(e -> name.equals(((Map) e).get("name"))).count();
    }

    private void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            watch.flush();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + what + " in " + channel.events.values, condition.getAsBoolean());
    }
}
