/*
 * Covers the library's stored per-watch records and settings through CwlChannel: step data and the
 * mission-log cache, test data replaced from CSV files, serial authentication against a local
 * server, DEX purchase days and notices, profile units and BLE parameters, error reports and
 * self-tests, and connection of a watch through the companion-device service. Before each test a
 * WatchInfo for WATCH with module id MOD-55 is written to the paired-watch database, and it is
 * deleted afterwards, so lookups by WATCH find a paired watch that is not connected. Tests that
 * need a live link use a WatchStandIn and poll with short sleeps and CwlChannel.idle until the
 * expected state appears or a fixed number of rounds runs out. Finally blocks put back state the
 * library shares across tests, such as the adapter switch and the count of started activities.
 */
package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.net.MacAddress;
import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibActivityLifecycleCallbacks;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.standin.WatchStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Stored watch records, serial, DEX, profile, BLE parameters and self-tests through channel casio_watch_lib. */
@RunWith(RobolectricTestRunner.class)
public class CwlWatchRecordsTest {
    /**
     * Address of the paired watch; it also keys the serial, status and digital-attention data read
     * in the tests.
     */
    private static final String WATCH = "AA:BB:CC:00:11:55";
    private Application app;
    private CwlChannel channel;
    private WatchInfo watch;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        channel = new CwlChannel();
        // MOD-55 is also the first column of the serial CSV row in the serial test and is what
        // GetModuleID returns there.
        watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH), "CASIO GW-B5600");
        watch.setModuleId("MOD-55");
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
    }

    @After
    public void forget() {
        // Removing the paired record keeps later tests from finding this watch as paired.
        CasioLib.getInstance().getDBHelper().deletePairedWatch(watch);
    }

    @Test
    public void stepsMissionLogCacheAndLiveCheck() {
        List<Object> steps = new ArrayList<>();
        List<Boolean> alive = new ArrayList<>();
        // Collects what the service hands to extra-BLE listeners: the step timestamp and list as a
        // pair, and each live-check result.
        OnExtraBleEventListenerBase listener = new OnExtraBleEventListenerBase() {
            @Override public void onSetRewriteStepCountData(long time, List<Integer> data) {
                steps.add(time);
                steps.add(data);
            }

            @Override public void onSetLiveCheckResult(boolean result) {
                alive.add(result);
            }
        };
        Library.getInstance().mService.addOnExtraBleEventListener(listener);
        // A step-data request from the service is expected to reach the app as a StepDataRequested
        // event once the channel has idled.
        Library.getInstance().mService.notifyOnRewriteStepCountDataRequest();
        CwlChannel.idle();
        assertTrue(channel.hasEvent("BleManager.StepDataRequested"));
        HashMap<String, Object> data = map("TimeStamp", 77L);
        // Keys are StepsOfToday for i = 0, then StepsOf1DaysAgo through StepsOf7DaysAgo, with
        // values 0, 100, …, 700, so the expected list runs over the eight days from today
        // backwards.
        for (int i = 0; i < 8; i++) {
            data.put(i == 0 ? "StepsOfToday" : "StepsOf" + i + "DaysAgo", 100 * i);
        }
        channel.call("BleManager.SetStepData", data);
        // SetStepData passes the timestamp 77 and the eight counts to the listener as one list.
        assertEquals(Arrays.asList(77L, Arrays.asList(0, 100, 200, 300, 400, 500, 600, 700)), steps);

        // One mission-log entry at event time 500; the range 0 to 1000 covers it, and its JSON
        // text comes back parsed into a map under OriginalData.
        CWLDBHelper.getInstance(app).insertMissionLogEventCache(500L, 4, "{\"Log\":1}", null);
        HashMap<String, Object> range = map("FromEventTime", 0, "ToEventTime", 1000L);
        List<Map> logs = (List<Map>) channel.call("BleManager.GetMissionLogEventCache", range);
        assertEquals(map("Log", 1), logs.get(0).get("OriginalData"));
        // Reading the same range a second time gives nothing, so a read removes the entries it
        // returns from the cache.
        assertTrue(((List) channel.call("BleManager.GetMissionLogEventCache", range)).isEmpty());

        // With received data saved (the app's config), a live check is answered alive at once, without asking the app.
        Library.getInstance().mService.notifyOnLiveCheckRequest();
        CwlChannel.idle();
        assertFalse(channel.hasEvent("Library.LiveCheckRequest"));
        assertEquals(Boolean.TRUE, alive.get(0));
        // After the main looper is advanced two seconds there is still one result, so no second
        // answer follows the immediate one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, alive.size());
        Library.getInstance().mService.removeOnExtraBleEventListener(listener);
    }

    @Test
    public void digitalAttentionAndStatusFromTestFiles() throws Exception {
        Files.write(new File(app.getFilesDir(), "digital_attention_test.csv").toPath(),
                "day,charge,peak,sleep,gps,h,m,s\n0,55,3,420,2,x,,x\n".getBytes(StandardCharsets.UTF_8));
        // The data row is day 0 with charge 55, marks columns h and s with x and leaves m empty;
        // the expected hands are HomeTimeSecond and HomeTimeHour12, in that order.
        assertEquals(map("Result", true), channel.call("DigitalAttention.ReplaceTestData", WATCH));
        List<Map> days = (List<Map>) ((Map) channel.call("DigitalAttention.GetDigitalAttention30DaysData", WATCH))
                .get("DigitalAttentionDataList");
        assertEquals(55, days.get(0).get("SelfCharge"));
        assertEquals(Arrays.asList(HandType.HomeTimeSecond.getValue(), HandType.HomeTimeHour12.getValue()),
                days.get(0).get("AutoHandSetHands"));

        // The status file is read from external storage, unlike the attention file in the app's
        // files directory.
        Files.write(new File(android.os.Environment.getExternalStorageDirectory(), "watch_status_test.csv").toPath(),
                "day,set,charge\n0,2,4\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(true, channel.call("StatusData.ReplaceTestData", map("Identifier", WATCH)));
        // The set column comes back as SelfAdjust; the first row's Date is then used as the
        // yearMonthDate key of a one-day lookup, whose charge column comes back as chargePower.
        List<Map> status = (List<Map>) ((Map) channel.call("StatusData.WatchStatusList", map("Identifier", WATCH))).get("WatchStatusList");
        assertEquals(2, status.get(0).get("SelfAdjust"));
        Map one = (Map) channel.call("WatchStatus.getWatchStatus",
                map("identifier", WATCH, "yearMonthDate", String.valueOf(status.get(0).get("Date"))));
        assertEquals(4, one.get("chargePower"));
        assertTrue(channel.send("StatusData.LastAdjustDate", null).notImplemented);
    }

    @Test
    public void serialAuthenticationAgainstTheSerialServer() throws Exception {
        // The temp directory is given to LocalServers for both directories, and the CSV row ties
        // module id MOD-55 to a serial, a model name, a warranty start and a period.
        File dir = Files.createTempDirectory("serial").toFile();
        File csv = new File(dir, "serials.csv");
        Files.write(csv.toPath(), "MOD-55,SN-0042,GW-B5600-1,2026-01-01,24\n".getBytes(StandardCharsets.UTF_8));
        LocalServers server = new LocalServers(8765, dir, dir, csv);
        server.start();
        try {
            // Before any request the status is Incomplete, sent as the enum's ordinal.
            assertEquals(map("SerialStatus", PPLSerialState.Incomplete.ordinal()), channel.call("PPLAuthenticate.GetSerialStatus", map("Identifier", WATCH)));
            channel.call("PPLAuthenticate.RequestAuthenticate", map("Identifier", WATCH));
            // Authentication finishes asynchronously; the loop waits up to 500 rounds of 10 ms,
            // about five seconds, for AuthenticateFinished, and the server is stopped in finally
            // either way.
            for (int i = 0; i < 500 && channel.lastEvent("PPLAuthenticate.AuthenticateFinished") == null; i++) {
                Thread.sleep(10);
                CwlChannel.idle();
            }
        } finally {
            server.stop();
        }
        Map done = channel.lastEvent("PPLAuthenticate.AuthenticateFinished");
        assertEquals(PPLSerialState.Success.ordinal(), done.get("ResultStatus"));
        assertEquals("SN-0042", done.get("Serial"));
        // After success, the serial, warranty fields and module id are read back by identifier;
        // the warranty period is the string "24" as it stands in the CSV.
        assertEquals(map("Serial", "SN-0042"), channel.call("PPLAuthenticate.GetSerial", map("Identifier", WATCH)));
        assertEquals(map("ModelNameGlobal", "GW-B5600-1", "WarrantyStartDate", "2026-01-01", "WarrantyPeriod", "24"),
                channel.call("PPLAuthenticate.GetProductWarrantyInfo", map("Identifier", WATCH)));
        assertEquals(map("ModuleID", "MOD-55"), channel.call("PPLAuthenticate.GetModuleID", map("Identifier", WATCH)));
    }

    @Test
    public void dexNoticesConfigAndPurchaseAnniversary() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The purchase day is set three years back, so today is its anniversary and
        // issueNotifyIfNeeded is expected to post notification 111; POST_NOTIFICATIONS is granted
        // before that.
        Calendar bought = Calendar.getInstance();
        bought.add(Calendar.YEAR, -3);
        // Purchase days travel as a JSON array inside a string, with DateTime in the form
        // yyyy-MM-dd HH:mm:ss.
        String day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(bought.getTime());
        String list = "[{\"DateTime\":\"" + day + "\",\"IncrementKey\":1,\"Identifier\":\"" + WATCH + "\",\"WatchName\":\"GW-B5600\"}]";
        assertEquals(map("Success", true), channel.call("DexServiceManager.SetPurchasesDay", map("PurchasesDay", list)));
        assertEquals("GW-B5600", ((Map) ((List) channel.call("DexServiceManager.GetPurchaseDayList", null)).get(0)).get("WatchName"));
        DexServiceManager.getInstance().issueNotifyIfNeeded();
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(111));

        // The two notices share the publication day and an empty Unpublished but differ in
        // category, 2 and 9; both setting and deleting them report Result 1.
        String notices = "[{\"NoticeId\":\"n1\",\"Title\":\"New\",\"Category\":2,\"Published\":\"" + day + "\",\"Unpublished\":\"\"},"
                + "{\"NoticeId\":\"n2\",\"Title\":\"Odd\",\"Category\":9,\"Published\":\"" + day + "\",\"Unpublished\":\"\"}]";
        assertEquals(map("Result", 1), channel.call("DexServiceManager.SetAEMNoticeData", map("AEMNotice", notices)));
        assertEquals(map("Result", 1), channel.call("DexServiceManager.DeleteAllAEMNoticeData", null));

        channel.call("DexServiceManager.SetPushNotificationWatchConfig", map("PushNotificationWatchConfig", 6));
        assertEquals(map("Success", true, "PushNotificationWatchConfig", 6), channel.call("DexServiceManager.GetPushNotificationWatchConfig", null));
        // After ResetAllConfig no birthday is stored, so GetBirthDay reports failure with an empty
        // DateTime.
        assertEquals(map("Success", true), channel.call("DexServiceManager.ResetAllConfig", null));
        assertEquals(map("Success", false, "DateTime", ""), channel.call("DexServiceManager.GetBirthDay", null));
    }

    @Test
    public void profileUnitsWorkoutListAndBleParameters() {
        channel.call("Library.SetUsageArea", "us");
        channel.call("Profile.SetUnitType", map("IsFeet", true, "WeightUnit", 1));
        channel.call("Profile.SetProfile", map("Height", 70.0, "Weight", 150.0, "TargetSteps", 9000));
        // The profile was stored under feet and weight unit 1 and is read under the other units,
        // so it comes back converted: 70 × 2.54 = 177.8 for height and 150 × 0.45359 ≈ 68.04 for
        // weight, while TargetSteps is unchanged.
        channel.call("Profile.SetUnitType", map("IsFeet", false, "WeightUnit", 0));
        Map profile = (Map) channel.call("Profile.GetProfile", null);
        assertEquals(177.8f, (float) profile.get("Height"), 0.01f);
        assertEquals(68.04f, (float) profile.get("Weight"), 0.01f);
        assertEquals(9000, profile.get("TargetSteps"));

        // The map read here is changed in place and sent back whole, and the next read must equal
        // it key for key.
        Map connection = (Map) channel.call("ConnectionParameterManager.GetConnectionParameter", null);
        connection.put("UseConnectionParamConnLatency", true);
        connection.put("ConnectionParamConnLatency", 4);
        channel.call("ConnectionParameterManager.SetConnectionParameter", connection);
        assertEquals(connection, channel.call("ConnectionParameterManager.GetConnectionParameter", null));
        channel.call("BluetoothApiSettings.SetScanMode", 2);
        assertEquals(2, channel.call("BluetoothApiSettings.GetScanMode", null));
        // A method that BluetoothApiSettings does not handle is answered as not implemented.
        assertTrue(channel.send("BluetoothApiSettings.Nothing", null).notImplemented);
        // The workout list is stored and returned as the same JSON text, with Success true added
        // on reading.
        channel.call("WorkoutTimerList.SetWorkoutTimerList", map("workoutList", "[1,2]"));
        assertEquals(map("Success", true, "workoutList", "[1,2]"), channel.call("WorkoutTimerList.GetWorkoutTimerList", null));
    }

    @Test
    public void reportsReachTheAppsLogAndSelfTestsRun() throws Exception {
        // through the listener that the app's start registered
        channel.call("CasioReportManager.WatchesException", map("Title", "t", "Detail", "d", "Exception", "boom"));
        channel.call("CasioReportManager.WatchesAssert", map("Title", "a", "OptionalMessage", "m", "StackTrace", "s"));
        // Reports reach the log asynchronously, so the loop re-reads the MainApplication log every
        // 10 ms for up to 200 rounds, rebuilding the list each time, until two WATCHES entries are
        // found.
        List<ShadowLog.LogItem> reports = new ArrayList<>();
        for (int i = 0; i < 200 && reports.size() < 2; i++) {
            Thread.sleep(10);
            reports.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainApplication")) {
                if (item.msg.startsWith("WATCHES")) {
                    reports.add(item);
                }
            }
        }
        assertEquals(2, reports.size());
        // The exception report is logged at ERROR with the Exception text as the throwable's
        // message; the assert report is logged at WARN with the stack trace after a newline.
        assertEquals(android.util.Log.ERROR, reports.get(0).type);
        assertEquals("WATCHES - Exception - t: d", reports.get(0).msg);
        assertEquals("boom", reports.get(0).throwable.getMessage());
        assertEquals(android.util.Log.WARN, reports.get(1).type);
        assertEquals("WATCHES - Assert - a: m\ns", reports.get(1).msg);

        // Each self-test reports through a toast, checked as the latest toast right after the
        // call.
        channel.call("CasioSOTest.EncryptDecrypt", null);
        assertEquals("Encrypt Test All OK!", ShadowToast.getTextOfLatestToast());
        channel.call("CasioSOTest.Geoid", null);
        assertEquals("GeoTestOutput OK!", ShadowToast.getTextOfLatestToast());
        channel.call("CasioSOTest.Crc", null);
        // The CRC test writes CrcTestOut.csv to the app's external files directory; its fourth
        // line is expected to hold a data size of 10 and ten hex bytes joined by colons.
        List<String> crc = Files.readAllLines(new File(app.getExternalFilesDir(""), "CrcTestOut.csv").toPath());
        assertEquals("CRC,DataSize,Data", crc.get(0));
        assertTrue(crc.get(3).endsWith(",10,0x31:0x32:0x33:0x34:0x35:0x36:0x37:0x38:0x39:0x30"));
    }

    @Test
    public void airDataVersionReadOfAnUnconnectedWatchFinishesFailed() {
        // Reading the air-data version of a watch that is paired but not connected ends in a
        // FinishedReadAirVersion event whose success is false.
        channel.call("RegisteredWatch.ReadAirDataVersionBinaryData", map("Identifier", WATCH, "Arguments", null));
        CwlChannel.idle();
        assertEquals(false, channel.lastEvent("BleManager.FinishedReadAirVersion").get("success"));
    }

    @Test
    public void companionServiceIgnoresAnAssociationWithoutAddress() {
        CasioCompanionDeviceService service = Robolectric.buildService(CasioCompanionDeviceService.class).create().get();
        // The appearance map is cleared first, so if it is still empty after the call, an
        // association without a MAC address added no entry.
        GattClientService.mLastAppearedTime.clear();
        service.onDeviceAppeared(new AssociationInfo.Builder(2, 0, app.getPackageName()).setDisplayName("CASIO GW-B5600").build());
        assertTrue(GattClientService.mLastAppearedTime.isEmpty());
    }

    @Test
    public void companionServiceConnectsAnAppearingWatchOnceIn30Seconds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WatchStandIn stand = WatchConnectionTest.newWatch("GW-B5600", WATCH);
        // told to drop the link (setting for BLE, byte 9 = 0), the watch does
        stand.whenWritten(WatchStandIn.ALL_FEATURES, new byte[] {0x11}, () -> {
            List<byte[]> settings = stand.written(WatchStandIn.ALL_FEATURES);
            // Index 10 is byte 9 of the setting, because index 0 of each written record is the
            // 0x11 class byte.
            if (settings.get(settings.size() - 1)[10] == 0) {
                stand.disconnect();
            }
        });
        // The app goes to the background. The library counts started activities since its first start, which
        // in this shared test process may include earlier tests' activities.
        CasioLibActivityLifecycleCallbacks lifecycle = CasioLib.getInstance().getActivityLifecycleCallbacks();
        // started counts the stops, so the finally block gives back exactly as many starts.
        int started = 0;
        for (; lifecycle.isApplicationInForeground(); started++) {
            lifecycle.onActivityStopped(channel.run.activity);
        }
        CasioCompanionDeviceService service = Robolectric.buildService(CasioCompanionDeviceService.class).create().get();
        AssociationInfo info = new AssociationInfo.Builder(1, 0, app.getPackageName())
                .setDeviceMacAddress(MacAddress.fromString(WATCH)).setDisplayName("CASIO GW-B5600").build();
        CompanionDeviceManager companion = app.getSystemService(CompanionDeviceManager.class);
        shadowOf(companion).addAssociation(info);
        // With the appearance times cleared, the first onDeviceAppeared counts as a first
        // appearance.
        GattClientService.mLastAppearedTime.clear();
        try {
            // The first appearance is expected to connect; the loop below waits up to 1000 rounds
            // of 10 ms, about ten seconds, for Connected.
            service.onDeviceAppeared(info);
            // the watch is connected and set up (a disconnect during the setup is another job)
            for (int i = 0; i < 1000 && !"Connected".equals(channel.call("BleManager.ConnectionState", null)); i++) {
                Thread.sleep(10);
                CwlChannel.idle();
            }
            assertTrue(stand.isConnected());
            // The disconnect is then awaited for up to about ten seconds, until the watch reports
            // the link down.
            channel.call("BleManager.DisconnectWatch", WATCH);
            for (int i = 0; i < 1000 && stand.isConnected(); i++) {
                Thread.sleep(10);
                CwlChannel.idle();
            }
            assertFalse(stand.isConnected());
            // A second appearance right after the first falls within 30 seconds, so it must not
            // reconnect; about 0.3 s of idling gives it the chance to try.
            service.onDeviceAppeared(info);
            for (int i = 0; i < 30; i++) {
                Thread.sleep(10);
                CwlChannel.idle();
            }
            assertFalse(stand.isConnected());
        } finally {
            // Cleanup disconnects on both sides, clears the appearance times, turns the adapter
            // off, removes association 1 and restarts the stopped activities, so later tests begin
            // from the earlier state.
            channel.send("BleManager.DisconnectWatch", WATCH);
            stand.disconnect();
            GattClientService.mLastAppearedTime.clear();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            companion.disassociate(1);
            for (; started > 0; started--) {
                lifecycle.onActivityStarted(channel.run.activity);
            }
        }
    }
}
