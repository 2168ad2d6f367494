package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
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
        CwlChannel.bluetoothOn();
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
    static byte[] framed(byte[] data) {
        byte[] unit = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++) {
            unit[i] = (byte) ~data[i];
        }
        int crc = CalcCrcApi.calcCrc(data.length, unit);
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

    @Test
    public void anEmptyLleEntryEndsTheTransmitAsFailed() throws Exception {
        seedAssistData(new File(LLEData.getDir(RuntimeEnvironment.getApplication()), "getLLETextWatch.json"), "lle_gps.lle", new byte[0]);
        connect();
        watch.seedAllFeatures(0x28, new byte[]{0, 0, 0, 1}); // needs ephemeris data
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", MAC);
        args.put("WatchData", "LLE");
        channel.call("WatchDataManager.StartWatchDataTransmit", args);
        until(() -> channel.hasEvent("WatchDataManager.WatchDataTransmitCompleted"), "completed");
        assertEquals(false, channel.lastEvent("WatchDataManager.WatchDataTransmitCompleted").get("Success"));
    }

    static byte[] concat(byte[] a, byte[] b) {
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
