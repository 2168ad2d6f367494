package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.standin.WatchStandIn;

import java.time.Duration;
import java.util.Arrays;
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
 * Activity and GPS logs that a GBD-H1000 (WatchDataForQW3475LogReceiver) or a GBD-H2000
 * (WatchDataForQW3515LogReceiver), connected and set up through BleManager.ConnectWatch, hands over to
 * WatchDataManager.StartWatchDataTransmit. The stand-in plays the watch's
 * side of the address-based exchange from a log memory of made bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLogTransferTest {
    private static final String MAC = "AA:BB:CC:DD:EE:0A";
    private static final UUID DRSP = WatchStandIn.uuid(0x26eb0023);
    private static final UUID CONVOY = WatchStandIn.uuid(0x26eb0024);
    private CwlChannel channel;
    private WatchStandIn watch;

    @Before
    public void start() throws Exception {
        CwlChannel.bluetoothOn();
        channel = new CwlChannel();
    }

    /** A watch of the model, connected and set up through the channel. */
    private void connect(String model) {
        watch = WatchConnectionTest.newWatch(model, MAC);
        if (model.equals("GBD-H2000")) { // its setup reads and waits for what a GBD-H1000's does (WatchConnectionTest)
            watch.seedAllFeatures(0x28, new byte[8]);
            watch.seedAllFeatures(0x2F, new byte[5]);
            watch.seedAllFeatures(0x45, new byte[6]);
            watch.whenWritten(WatchStandIn.ALL_FEATURES, new byte[]{0x11}, () -> watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{0x47, 1}));
        }
        watch.advertise();
        channel.call("BleManager.RequestScanWatches", null);
        until(() -> channel.lastEvent("BleManager.WatchDiscovered") != null
                && !((List) channel.lastEvent("BleManager.WatchDiscovered").get("Watches")).isEmpty(), "WatchDiscovered");
        channel.call("BleManager.ConnectWatch", MAC);
        until(() -> "Connected".equals(state()), "Connected");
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

    /**
     * Plays a watch's log memory (address to bytes): each read (a start on Data Request SP with its
     * category, address and length) is answered with the start, the bytes in CRC-framed units of up
     * to 512 on Convoy, then the sector end (a 4096-byte block is one sector) or the all-data
     * confirmation; a start state asked for is answered with startState, then, if ready (0), the start
     * of the session's category.
     */
    private void playLogMemory(Map<Integer, byte[]> memory, byte[] startState) {
        watch.whenWritten(CONVOY, new byte[]{0}, () -> {
            watch.notify(CONVOY, startState);
            if (startState[1] == 0) {
                watch.notify(DRSP, new byte[]{0, watch.written(DRSP).get(watch.written(DRSP).size() - 1)[1]});
            }
        });
        watch.whenWritten(CONVOY, new byte[]{4}, () -> watch.notify(CONVOY, new byte[]{4, 0, 24, 0, 24, 0, 0, 0, 0x2C, 1}));
        // Current parameters 2: MTU 23, sectors of 4096 bytes.
        watch.whenWritten(CONVOY, new byte[]{6}, () -> watch.notify(CONVOY, new byte[]{6, 23, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        watch.whenWritten(CONVOY, new byte[]{7}, () -> watch.notify(CONVOY, new byte[]{7, 0}));
        for (int category : new int[]{29, 30, 31, 32, 33, 16}) {
            watch.whenWritten(DRSP, new byte[]{0, (byte) category}, () -> {
                byte[] request = watch.written(DRSP).get(watch.written(DRSP).size() - 1);
                int length = le(request, 6);
                byte[] data = Arrays.copyOf(memory.get(le(request, 2)), length);
                watch.notify(DRSP, new byte[]{0, (byte) category});
                for (int from = 0; from < length; from += 512) {
                    byte[] unit = WatchDataTransferTest.framed(Arrays.copyOfRange(data, from, Math.min(length, from + 512)));
                    for (int at = 0; at < unit.length; at += 19) {
                        watch.notify(CONVOY, WatchDataTransferTest.concat(new byte[]{5}, Arrays.copyOfRange(unit, at, Math.min(unit.length, at + 19))));
                    }
                }
                watch.notify(DRSP, new byte[]{(byte) (length == 4096 ? 7 : 9), (byte) category});
            });
        }
    }

    /** Log 1 of the watch's log memory: its header, activity log, lap, GPS header and GPS log. */
    private final byte[] header = new byte[0x100], log = pattern(5000, 3), lap = pattern(100, 5),
            gpsHeader = new byte[0x200], gps = pattern(300, 7);

    /** A log memory holding logs 0 (already sent to the app) and 1 (with GPS). */
    private Map<Integer, byte[]> logMemory() {
        Map<Integer, byte[]> memory = new HashMap<>();
        byte[] group = filled(0x100); // the group header: logs 0 and 1 kept (bits clear), log 0 sent (0x8A on)
        group[0] = (byte) 0xFC;
        group[0x8A] = (byte) 0xFE;
        memory.put(0x46A000, group);
        // Log 1's header: with GPS (byte 0 bit 1 clear), 5000 log bytes from 0x100000, 100 lap bytes from 0x180000.
        put(header, 132, 5000);
        put(header, 140, 100);
        put(header, 149, 0x010C07EA); // started 2026-12-01
        put(header, 163, 0x100000);
        put(header, 167, 0x180000);
        memory.put(0x46A200, header);
        memory.put(0x100000, block(1, Arrays.copyOf(log, 4080), 0x101000));
        memory.put(0x101000, block(1, Arrays.copyOfRange(log, 4080, 5000), -1));
        memory.put(0x180000, block(1, lap, -1));
        put(gpsHeader, 260, 300); // log 1's GPS header: 300 bytes, 10 points, from 0x200000
        put(gpsHeader, 264, 10);
        put(gpsHeader, 275, 0x200000);
        memory.put(0x2200, gpsHeader);
        memory.put(0x200000, block(0, gps, -1));
        return memory;
    }

    /** Asks for the logs through the channel, says yes when asked, and returns the log received. */
    private Map<String, Object> receiveLogs(String watchData) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", watchData);
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitAsked"), "asked");
        args.put("Transmit", true); // the user's yes
        channel.call("WatchDataManager.SetWatchDataTransmitAskResult", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        assertEquals(true, channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted").get("Success"));
        Map<String, Object> received = channel.lastEvent("WatchDataManager.ActivityAndGpsLogReceived");
        assertEquals(watchData, received.get("WatchData"));
        return received;
    }

    /** Log 1 of logMemory() as received. */
    private void assertLog1(Map<String, Object> received) {
        assertArrayEquals(header, (byte[]) received.get("ACTLogHeaderData"));
        assertArrayEquals(log, (byte[]) received.get("ACTLogData"));
        assertArrayEquals(lap, (byte[]) received.get("ACTLapData"));
        assertArrayEquals(gpsHeader, (byte[]) received.get("GPSLogHeaderData"));
        assertArrayEquals(gps, (byte[]) received.get("GPSLogData"));
    }

    @Test
    public void activityAndGpsLogsAreReceivedAndStored() {
        connect("GBD-H1000");
        playLogMemory(logMemory(), new byte[]{0, 0, 0});
        int before = ((List) channel.call("WatchDataManager.GetReceivedActivityAndGpsLogDataList", "ActivityAndGpsLogQW3475")).size();
        assertLog1(receiveLogs("ActivityAndGpsLogQW3475"));
        List<Map> stored = (List<Map>) channel.call("WatchDataManager.GetReceivedActivityAndGpsLogDataList", "ActivityAndGpsLogQW3475");
        assertEquals(before + 1, stored.size());
        assertArrayEquals(log, (byte[]) stored.get(before).get("ACTLogData"));
        assertArrayEquals(gps, (byte[]) stored.get(before).get("GPSLogData"));
        // The watch is told that logs 0 and 1 are now with the app, none left to send.
        byte[] status = watch.written(CONVOY).stream().filter(u -> u[0] == 7).findFirst().get();
        assertArrayEquals(new byte[]{7, 1, (byte) 0xFC, -1}, Arrays.copyOf(status, 4));
    }

    @Test
    public void anInterruptedLogResumesAfterItsStoredBlock() {
        connect("GBD-H1000");
        Map<Integer, byte[]> memory = logMemory();
        playLogMemory(memory, new byte[]{0, 0, 0});
        // An earlier run kept log 1's header (type 1) and its first activity block (type 2) before the link was lost.
        String moduleId = Library.getInstance().mService.getWatchInfo(watch.getDevice()).getModuleId();
        byte[][] kept = {header, memory.get(0x100000)};
        for (int type = 1; type <= 2; type++) {
            CasioLibDBHelper.WatchDataForInterruptionInfo row = new CasioLibDBHelper.WatchDataForInterruptionInfo();
            row.mModuleId = moduleId;
            row.mDataType = type;
            row.mDataNum = type == 1 ? 1 : 0;
            row.mData = kept[type - 1];
            CasioLib.getInstance().getDBHelper().insertWatchDataForInterruptionInfo(row);
        }
        HashMap<String, Object> debug = new HashMap<>();
        debug.put("WatchData", "ActivityAndGpsLogQW3475");
        debug.put("Debug", false); // on until set off: in debug mode nothing is resumed
        channel.call("WatchDataManager.SetDebugMode", debug);
        assertLog1(receiveLogs("ActivityAndGpsLogQW3475"));
        // Block 2 is read from the stored block's next address; block 1 is not read again.
        List<Integer> reads = watch.written(DRSP).stream().filter(w -> w[0] == 0 && w[1] == 31).map(w -> le(w, 2)).toList();
        assertEquals(Arrays.asList(0x101000), reads);
        assertEquals(0, CasioLib.getInstance().getDBHelper().getWatchDataForInterruptionInfoList(moduleId).size());
    }

    @Test
    public void activityLogsOfAQw3515WatchAreReceived() {
        connect("GBD-H2000"); // WatchDataForQW3515LogReceiver: no GPS, a walk lap per minute
        Map<Integer, byte[]> memory = new HashMap<>();
        byte[] group = filled(0x400); // the group header, read in four parts: logs 0 and 1 kept, log 1 sent (525 on)
        group[0] = (byte) 0xFC;
        group[525] = (byte) 0xFD;
        for (int part = 0; part < 4; part++) {
            memory.put(part * 0x100, Arrays.copyOfRange(group, part * 0x100, part * 0x100 + 0x100));
        }
        byte[] actHeader = new byte[0x100]; // log 0: 300 log, 50 lap, 40 walk-lap bytes from 0x10000, 0x20000, 0x30000
        put(actHeader, 10, 300);
        put(actHeader, 18, 50);
        put(actHeader, 26, 40);
        put(actHeader, 47, 0x10000);
        put(actHeader, 51, 0x20000);
        put(actHeader, 55, 0x30000);
        memory.put(0x1000, actHeader);
        byte[] actLog = pattern(300, 3), actLap = pattern(50, 5), walkLap = pattern(40, 9);
        memory.put(0x10000, block(2, actLog, -1)); // size at 2, next block at 7
        memory.put(0x20000, block(2, actLap, -1));
        memory.put(0x30000, block(2, walkLap, -1));
        playLogMemory(memory, new byte[]{0, 0, 0});
        Map<String, Object> received = receiveLogs("ActivityAndGpsLogQW3515");
        assertArrayEquals(actHeader, (byte[]) received.get("ACTLogHeaderData"));
        assertArrayEquals(actLog, (byte[]) received.get("ACTLogData"));
        assertArrayEquals(actLap, (byte[]) received.get("ACTLapData"));
        assertArrayEquals(walkLap, (byte[]) received.get("ActWalkOneMinuteLapData"));
        assertEquals(null, received.get("GPSLogData"));
        byte[] status = watch.written(CONVOY).stream().filter(u -> u[0] == 7).findFirst().get();
        assertArrayEquals(new byte[]{7, 1, (byte) 0xFC, -1}, Arrays.copyOf(status, 4));
    }

    @Test
    public void aWatchLowOnBatteryRefusesTheLogTransfer() {
        connect("GBD-H1000");
        playLogMemory(new HashMap<>(), new byte[]{0, 1, 1}); // start state: not ready, low battery
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", "ActivityAndGpsLogQW3475");
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        Map<String, Object> completed = channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted");
        assertEquals(false, completed.get("Success"));
        assertEquals("LowBattery", completed.get("Reason"));
        assertEquals(true, completed.get("ShowPopup")); // the first warning of the day
        // The user is not asked; the session is aborted.
        until(() -> watch.written(DRSP).stream().anyMatch(w -> w[0] == 3 && w[1] == 28), "abort");
        assertEquals(false, channel.hasEvent("WatchDataManager.WatchDataTransmitAsked"));
    }

    /** A 4096-byte log block: data size at sizeAt (1 activity, 0 GPS), next block 5 bytes on, data from 16. */
    private static byte[] block(int sizeAt, byte[] data, int next) {
        byte[] block = filled(4096);
        put(block, sizeAt, data.length);
        put(block, sizeAt + 5, next);
        System.arraycopy(data, 0, block, 16, data.length);
        return block;
    }

    private static byte[] filled(int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 0xFF);
        return bytes;
    }

    private static byte[] pattern(int length, int step) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * step);
        }
        return bytes;
    }

    private static void put(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static int le(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
    }

    private void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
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
