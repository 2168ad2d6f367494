package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.standin.WatchStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.casio.crc.CalcCrcApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Watch data transfers (WatchDataManager, BleManager's air-data check) with the watch stand-in, which
 * plays the watch's side of the Data Request SP and Convoy exchanges. The link comes up through
 * GattClientService.connect with wait-for-connection on, so the connection's configuration waits
 * (its own job) while the transfers run over the discovered Watch Features service.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDataTransferTest {
    private static final String MAC = "AA:BB:CC:DD:EE:07";
    private static final UUID DRSP = WatchStandIn.uuid(0x26eb0023);
    private static final UUID CONVOY = WatchStandIn.uuid(0x26eb0024);
    private CwlChannel channel;
    private WatchStandIn watch;
    private GattClientService service;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        channel = new CwlChannel();
        service = Library.getInstance().mService;
        watch = new WatchStandIn("GBD-H1000", MAC, "W-0007".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        watch.disconnect();
        watch.flush();
    }

    /** Runs the main looper, 50 ms of its clock at a time, and lets the watch answer, until the condition holds. */
    private void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        throw new AssertionError("no " + what);
    }

    /** Connects the watch through GattClientService, held before its configuration by wait-for-connection. */
    private void connect() {
        channel.call("BleManager.SetEnabledWaitForConnection", true);
        service.connect(watch.getDevice());
        until(() -> BleManager.getInstance().getConnectingWatch(MAC) != null
                && service.getConnectWatchClient(watch.getDevice()).getCasioWatchFeaturesService() != null, "link");
        // What the held configuration would do next: all-features answers are notified.
        service.getConnectWatchClient(watch.getDevice()).getCasioWatchFeaturesService().writeEnabledAllFeaturesNotification(true);
    }

    /**
     * Plays the watch's side of a sectored write: each Start Transaction is echoed, a data category's
     * start is preceded by the current parameters (MTU 23, 256-byte sectors); once the bytes that the
     * phone announced (air data information) have come in, framed, to the end of a sector, the
     * sector-end confirmation is asked for, after the last one the all-data confirmation, then the
     * transaction ends. startCategory < 0: a single write without a session category.
     */
    static void playSectoredWrite(WatchStandIn watch, int startCategory, int... categories) {
        if (startCategory >= 0) {
            watch.whenWritten(DRSP, new byte[]{0, (byte) startCategory}, () -> watch.notify(DRSP, new byte[]{0, (byte) startCategory}));
            watch.whenWritten(DRSP, new byte[]{4, (byte) startCategory}, () -> watch.notify(DRSP, new byte[]{4, (byte) startCategory}));
        }
        for (int category : categories) {
            byte c = (byte) category;
            int[] from = {0};
            int[] length = {0};
            watch.whenWritten(DRSP, new byte[]{0, c}, () -> {
                from[0] = watch.written(CONVOY).size();
                watch.notify(CONVOY, new byte[]{2, 23, 0, 1, 0, 0, 0, 0, 0, 0, 0});
                watch.notify(DRSP, new byte[]{0, c});
            });
            watch.whenWritten(CONVOY, new byte[]{5}, () -> {
                int bytes = 0;
                for (byte[] unit : watch.written(CONVOY).subList(from[0], watch.written(CONVOY).size())) {
                    if (unit[0] == 1) {
                        length[0] = (unit[5] & 0xFF) | (unit[6] & 0xFF) << 8 | (unit[7] & 0xFF) << 16;
                    }
                    bytes += unit[0] == 5 ? unit.length - 1 : 0;
                }
                int sectorEnd = 0; // framed bytes up to the end of each sector: its bytes and a 2-byte CRC
                boolean atSectorEnd = false;
                for (int start = 0; start < length[0]; start += 256) {
                    sectorEnd += Math.min(256, length[0] - start) + 2;
                    atSectorEnd |= bytes == sectorEnd;
                }
                if (atSectorEnd && watch.written(DRSP).get(watch.written(DRSP).size() - 1)[1] == c) {
                    watch.notify(DRSP, new byte[]{7, c});
                }
            });
            watch.whenWritten(DRSP, new byte[]{7, c}, () -> {
                if (watch.written(DRSP).stream().filter(w -> w[0] == 7 && w[1] == c).count() == (length[0] + 255) / 256) {
                    watch.notify(DRSP, new byte[]{9, c});
                }
            });
            watch.whenWritten(DRSP, new byte[]{9, c}, () -> watch.notify(DRSP, new byte[]{4, c}));
        }
    }

    @Test
    public void routeAndCepDataAreWrittenInFramedUnits() throws Exception {
        byte[] cep = new byte[300];
        new Random(7).nextBytes(cep);
        SimpleDateFormat today = new SimpleDateFormat("'cep_s_'yyyy'_'MMdd", Locale.US); // the name of today's data
        today.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The route write first asks for fresh CEP data: no server answers here, the seeded data stays.
        seedAssistData(CEPData.getCEPJsonFile(RuntimeEnvironment.getApplication()), today.format(new Date()) + "_1", cep);

        connect();
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 1}); // needs ephemeris data
        byte[] header = "ROUTE-HEADER".getBytes(StandardCharsets.US_ASCII);
        byte[] route = new byte[40];
        for (int i = 0; i < route.length; i++) {
            route[i] = (byte) (i * 7);
        }
        playSectoredWrite(watch, 18, 22, 21);
        playSectoredWrite(watch, -1, 24);
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("RouteHeaderData", header);
        args.put("RouteData", route);
        channel.call("WatchDataManager.SendRouteData", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        Map<String, Object> completed = channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted");
        assertEquals("CourseDataAndPOI", completed.get("WatchData"));
        assertEquals(true, completed.get("Success"));
        byte[] expected = concat(concat(framed(route), framed(header)),
                concat(framed(Arrays.copyOfRange(cep, 0, 256)), framed(Arrays.copyOfRange(cep, 256, cep.length))));
        assertArrayEquals(expected, airData());
    }

    /** Assist data as the download stores it: file names and their bytes as hex. */
    private static void seedAssistData(File json, String name, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        json.getParentFile().mkdirs();
        Files.writeString(json.toPath(), new JSONObject().put("filenames", new JSONArray().put(name))
                .put("filecontents", new JSONArray().put(hex.toString())).toString());
    }

    /** The Convoy air-data units (kind 5) the watch received, their payloads joined. */
    private byte[] airData() {
        return watch.written(CONVOY).stream().filter(u -> u[0] == 5)
                .map(u -> Arrays.copyOfRange(u, 1, u.length)).reduce(new byte[0], WatchDataTransferTest::concat);
    }

    /** A unit as the watch checks it: the bytes inverted, then their CRC, low byte first. */
    private static byte[] framed(byte[] data) {
        byte[] unit = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++) {
            unit[i] = (byte) ~data[i];
        }
        int crc = CalcCrcApi.a(data.length, unit);
        unit[data.length] = (byte) crc;
        unit[data.length + 1] = (byte) (crc >> 8);
        return unit;
    }

    @Test
    public void lifeLogSentByTheWatchIsStoredAndListed() {
        connect();
        byte[] log = new byte[30];
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) (0x40 + i);
        }
        // The watch answers the start request on category 0x11 with the length, then sends the bytes.
        watch.whenWritten(DRSP, new byte[]{0, 0x11}, () -> {
            watch.notify(DRSP, new byte[]{0, 0x11, (byte) log.length, 0, 0, 0, 0});
            watch.notify(CONVOY, Arrays.copyOfRange(log, 0, 20));
            watch.notify(CONVOY, Arrays.copyOfRange(log, 20, log.length));
        });
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", "LifelogQW5736");
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        Map<String, Object> completed = channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted");
        assertEquals("LifelogQW5736", completed.get("WatchData"));
        assertEquals(true, completed.get("Success"));
        List<Map> received = (List<Map>) channel.call("WatchDataManager.GetReceivedWatchDataList", args);
        assertEquals(1, received.size());
        assertArrayEquals(log, (byte[]) received.get(0).get("Value"));
    }

    @Test
    public void lleDataIsWrittenToTheWatch() throws Exception {
        byte[] lle = new byte[100];
        new Random(44).nextBytes(lle);
        seedAssistData(new File(LLEData.getDir(RuntimeEnvironment.getApplication()), "getLLETextWatch.json"), "lle_gps.lle", lle);
        connect();
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 1}); // needs ephemeris data
        playSectoredWrite(watch, -1, 44);
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", "LLE");
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        assertEquals(true, channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted").get("Success"));
        assertArrayEquals(framed(lle), airData());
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
                    byte[] unit = framed(Arrays.copyOfRange(data, from, Math.min(length, from + 512)));
                    for (int at = 0; at < unit.length; at += 19) {
                        watch.notify(CONVOY, concat(new byte[]{5}, Arrays.copyOfRange(unit, at, Math.min(unit.length, at + 19))));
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
    private Map<String, Object> receiveLogs() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", "ActivityAndGpsLogQW3475");
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitAsked"), "asked");
        args.put("Transmit", true); // the user's yes
        channel.call("WatchDataManager.SetWatchDataTransmitAskResult", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        assertEquals(true, channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted").get("Success"));
        Map<String, Object> received = channel.lastEvent("WatchDataManager.ActivityAndGpsLogReceived");
        assertArrayEquals(header, (byte[]) received.get("ACTLogHeaderData"));
        assertArrayEquals(log, (byte[]) received.get("ACTLogData"));
        assertArrayEquals(lap, (byte[]) received.get("ACTLapData"));
        assertArrayEquals(gpsHeader, (byte[]) received.get("GPSLogHeaderData"));
        assertArrayEquals(gps, (byte[]) received.get("GPSLogData"));
        return received;
    }

    @Test
    public void activityAndGpsLogsAreReceivedAndStored() {
        playLogMemory(logMemory(), new byte[]{0, 0, 0});
        connect();
        int before = ((List) channel.call("WatchDataManager.GetReceivedActivityAndGpsLogDataList", "ActivityAndGpsLogQW3475")).size();
        receiveLogs();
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
        Map<Integer, byte[]> memory = logMemory();
        playLogMemory(memory, new byte[]{0, 0, 0});
        connect();
        // An earlier run kept log 1's header (type 1) and its first activity block (type 2) before the link was lost.
        String moduleId = "QW-3475"; // the module id the held configuration would have read
        WatchInfo info = service.getWatchInfo(watch.getDevice());
        info.setModuleId(moduleId);
        service.updateWatchInfo(info);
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
        receiveLogs();
        // Block 2 is read from the stored block's next address; block 1 is not read again.
        List<Integer> reads = watch.written(DRSP).stream().filter(w -> w[0] == 0 && w[1] == 31).map(w -> le(w, 2)).toList();
        assertEquals(Arrays.asList(0x101000), reads);
        assertEquals(0, CasioLib.getInstance().getDBHelper().getWatchDataForInterruptionInfoList(moduleId).size());
    }

    @Test
    public void aWatchLowOnBatteryRefusesTheLogTransfer() {
        playLogMemory(new HashMap<>(), new byte[]{0, 1, 1}); // start state: not ready, low battery
        connect();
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

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void airDataCheckOnAConnectedWatchFindsItsOlderDstData() {
        connect();
        watch.seedAllFeatures(0x20, new byte[20]); // version information: every version 0
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 0}); // watch condition
        channel.call("BleManager.CheckAirDataUpdate", MAC);
        until(() -> channel.hasEvent("BleManager.CheckAirDataUpdated"), "check");
        assertEquals(Arrays.asList("Dst"), channel.lastEvent("BleManager.CheckAirDataUpdated").get("NeedUpdatedAirDataList"));
    }

    @Test
    public void tideDataOfAPortIsWrittenToTheWatch() {
        connect();
        Application app = RuntimeEnvironment.getApplication();
        byte[] port = CasioLib.getInstance().getPort4ComponentTideInfoList().get(0).getWriteData(app, DeviceType.GBD_H1000);
        int tokyo = CasioLib.getInstance().getPort4ComponentTideInfoList().get(0).getId();
        // The watch answers the start request (category 35) with the current parameters, takes the
        // port's bytes as they are (no CRC units), then ends the transaction.
        watch.whenWritten(DRSP, new byte[]{0, 35}, () -> watch.notify(CONVOY, new byte[]{2, 23, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        watch.whenWritten(CONVOY, new byte[]{5}, () -> {
            if (airData().length == port.length) {
                watch.notify(DRSP, new byte[]{4, 35});
            }
        });
        byte[] settings = {1, 2, 3, 4};
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("AppHarborID", tokyo);
        args.put("Data", settings);
        channel.call("TideManager.WriteTideAppSettings", args);
        until(() -> channel.hasEvent("TideManager.WriteTideAppSettingsResponse"), "response");
        assertEquals(true, channel.lastEvent("TideManager.WriteTideAppSettingsResponse").get("Success"));
        assertArrayEquals(port, airData());
        List<byte[]> allFeatures = watch.written(WatchStandIn.ALL_FEATURES);
        assertArrayEquals(new byte[]{0x2E, 2, 1, 2, 3, 4}, allFeatures.get(allFeatures.size() - 1));
    }
}
