/*
 * Runs the library's start-up and background data jobs end to end under Robolectric. Each test
 * writes the files a job should fetch under a temporary root, which a LocalServers instance serves
 * on port 8765. The test then sends a method call through CwlChannel and advances the main looper
 * until the matching event appears. The @Before step clears WorkManager's static instances and
 * starts the servers, and @After stops them. Assertions check the event's arguments and what the
 * job left in preferences, app files, the paired-watch database or the served files.
 */
package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch library's data jobs from the app's start: start-up with the preset air data, the city and
 * DST model, air-data updates, the CEP and LLE downloads and the privacy decline, against the local
 * servers on 127.0.0.1:8765 (casiolib_config.properties server_base_url) serving files that each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CasioLibDataJobsTest {
    private Application app;
    private CwlChannel channel;
    /**
     * A new temporary directory for each test; write() puts files under it, and the servers read
     * its air and assist directories and serial.csv.
     */
    private File root;
    private LocalServers servers;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager is process-wide and outlives a test's Application in Robolectric's shared
        // sandbox: let this test's Application initialise it anew (MainApplication's Configuration.Provider).
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver works here because both fields are static; the next WorkManager
            // lookup then has no cached instance.
            field.set(null, null);
        }
        channel = new CwlChannel();
        root = Files.createTempDirectory("servers").toFile();
        // None of these paths exists yet; write() creates the parent directories as files are
        // added.
        servers = new LocalServers(8765, new File(root, "air"), new File(root, "assist"), new File(root, "serial.csv"));
        servers.start();
    }

    @After
    public void stop() {
        // Stopping here releases port 8765, so the next test's start() can open it again.
        servers.stop();
    }

    private void write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        // mkdirs builds intermediate directories such as air/<host>/leapsecond; its result is
        // ignored, so Files.write is what fails if the directory is missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Sends the call, then runs the main looper until the event arrives (at most 20 s) and returns its args. */
    private Map<String, Object> await(String method, Object args, String name) throws Exception {
        // Clearing first stops an event left from an earlier call with the same name from ending
        // the wait at once.
        channel.events.values.clear();
        channel.call(method, args);
        // Each round advances Robolectric's main-looper clock so posted callbacks run, and sleeps
        // so real worker and server threads get wall time; 1000 rounds of 20 ms give the 20 s
        // limit.
        for (int i = 0; i < 1000 && !channel.hasEvent(name); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The event name is the failure message, so a timeout shows which event never came.
        assertTrue(name, channel.hasEvent(name));
        return channel.lastEvent(name);
    }

    @Test
    public void startUpLoadsConfigAndPresetAirData() {
        // The instance was built at application start, so config and preset air data are already
        // loaded without any channel call.
        CasioLib lib = CasioLib.getInstance();
        assertEquals("http://127.0.0.1:8765", lib.getConfig().mServerBaseUrl);
        DstInfo dst = lib.getAirData().getDstInfo();
        assertEquals("1.00", dst.getDstVersion().getDisplayVersion());
        assertEquals(1, dst.getLeapSecondVersion().getAppVersion());
        assertEquals(3, dst.getDstRules().getSize());
        assertEquals(26, dst.getCityInfoList().size()); // dst_city_ht and dst_city_wt rows
        assertNotNull(CasioLibPrefs.getFirstTimeBootDate(app));
    }

    @Test
    public void cityDataGivesTheCurrentOrNextDstPeriodOfACity() {
        // Each pair is a number for CityData.GetCity and the zone whose rules give the expected
        // period; city 0 is expected to have no DST.
        String[][] cities = {{"8", "America/New_York"}, {"11", "Australia/Sydney"}, {"5", "Europe/London"}};
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        for (String[] city : cities) {
            Map<String, Object> period = (Map<String, Object>) ((Map) channel.call("CityData.GetCity",
                    Integer.parseInt(city[0]))).get("DstPeriod");
            ZoneRules rules = ZoneId.of(city[1]).getRules();
            Instant now = Instant.now();
            // Inside daylight saving, the current period began at the previous transition;
            // otherwise the next period starts at the next transition. For a northern zone in
            // winter, begin is the spring switch and end the autumn one.
            ZoneOffsetTransition begin = rules.isDaylightSavings(now) ? rules.previousTransition(now) : rules.nextTransition(now);
            ZoneOffsetTransition end = rules.nextTransition(begin.getInstant());
            assertEquals(city[1], "HasDst", period.get("Type"));
            // Begin in standard time, End in summer time: the wall clock just before each switch.
            assertEquals(city[1], begin.getDateTimeBefore().format(minute), ((String) period.get("Begin")).substring(0, 16));
            // Only the first 16 characters (minute precision) are compared, so seconds or a suffix
            // in the reply are ignored.
            assertEquals(city[1], end.getDateTimeBefore().format(minute), ((String) period.get("End")).substring(0, 16));
        }
        Map<String, Object> utc = (Map<String, Object>) ((Map) channel.call("CityData.GetCity", 0)).get("DstPeriod");
        assertEquals("NoDst", utc.get("Type"));
    }

    @Test
    public void airDataUpdateDownloadsTheNewerLeapSecondOnce() throws Exception {
        String dir = "air/dst-staging.storage.example/leapsecond/";
        // The version file's rows carry app version 2, above the preset's 1 that the start-up test
        // checks.
        write(dir + "leapsecond-version.txt", "2,4\n2,1.01\n".getBytes(StandardCharsets.US_ASCII));
        write(dir + "leapsecond.txt", "18,18,27,12,31\n18,18,27,12,31\n".getBytes(StandardCharsets.US_ASCII));

        ArrayList<String> leapSecond = new ArrayList<>(Collections.singletonList("LeapSecond"));
        String updated = "AirDataManager.DataUpdated";
        // StartUpdate takes a list of data kinds; only the leap-second kind is asked for here.
        assertEquals("Updated", await("AirDataManager.StartUpdate", leapSecond, updated).get("UpdateResult"));
        assertEquals(2, CasioLib.getInstance().getAirData().getDstInfo().getLeapSecondVersion().getAppVersion());
        assertTrue(new File(app.getFilesDir(), "airdata/dstinfo/leapsecond/leapsecond.txt").isFile());

        // With the stored version now 2, the same served files give AlreadyUpToDate.
        assertEquals("AlreadyUpToDate", await("AirDataManager.StartUpdate", leapSecond, updated).get("UpdateResult"));
    }

    @Test
    public void dstUpdateTakesNewRulesAndTheDstIdDataOnlyWhenItsMd5Matches() throws Exception {
        String host = "air/dst-staging.storage.example/";
        // Downloaded rule files: a header of column sums, then the rows (cities: number, offset, shift, rule).
        for (String name : new String[] {"dst_city_ht.txt", "dst_rule.txt", "dst_rule_2.txt"}) {
            // Copied unchanged from the app's bundled assets, so these three rule files match the
            // preset.
            write(host + "dstrule/" + name, app.getAssets().open("airdata/dstinfo/dstrule/" + name).readAllBytes());
        }
        // The world-time city table is replaced by a header and three rows.
        write(host + "dstrule/dst_city_wt.txt", ("3,9,2,2\n0,0,0,0\n1,9,1,0\n2,0,1,2\n").getBytes(StandardCharsets.US_ASCII));
        write(host + "dstrule/dst_selection.txt", "0,9,1,0\n0,9,1,0,10001,Tokyo,TOKYO\n".getBytes(StandardCharsets.US_ASCII));
        write(host + "dstrule/dst_city_htadd.txt", "0,0,0\n".getBytes(StandardCharsets.US_ASCII));
        write(host + "dstrule/dst_ramadan.txt", "0,0,0,0,0,0,0,0,0,0,0\n".getBytes(StandardCharsets.US_ASCII));
        write(host + "dstrule/dst_history.txt", "0,0,0,0,0,0\n".getBytes(StandardCharsets.US_ASCII));
        // This names display version 1.01, which is checked after the runs.
        write(host + "dstrule/dst_version.txt", "2,1,4\n2,1,1.01\n".getBytes(StandardCharsets.US_ASCII));
        // Two DstId sets are offered: 5713 stays at version 1 and 5501 offers version 2.
        write(host + "dstid-5713/DS5713-version.txt", "1,4\n1,1.00\n".getBytes(StandardCharsets.US_ASCII));
        write(host + "dstid-5501/DS5501-version.txt", "2,4\n2,1.01\n".getBytes(StandardCharsets.US_ASCII));
        byte[] data = ("71260 00 01 01 01 01 01 00 00 00 00 00 00 00 00 00 02 02 02 02 02 02 00 00 00 00 00 00 00 00"
                + " 00 00 00 00 00 00 00 00 00 00 00 00 00 03 00 00 00 01").getBytes(StandardCharsets.US_ASCII);
        write(host + "dstid-5501/DS5501-data.txt", data);
        String presetMd5 = "a220ddfffb7f80352692b6230e99e23a";
        // %032x pads to 32 lowercase hex digits, because BigInteger drops leading zeros; the loop
        // uppercases it, so the match must ignore case.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        ArrayList<String> dst = new ArrayList<>(Collections.singletonList("Dst"));

        // First run: the new rules are taken, the DstId data whose MD5 differs from its setting is not.
        for (String sum : new String[] {presetMd5, md5.toUpperCase()}) {
            // The same line follows the leading 15 field and the data file name: checksum, byte
            // length, then 0,0,1.
            String line = sum + "," + data.length + ",0,0,1\n";
            write(host + "dstid-5501/DS5501-setting.txt",
                    ("15," + line + "DS5501-data.txt," + line).getBytes(StandardCharsets.US_ASCII));
            Object result = await("AirDataManager.StartUpdate", dst, "AirDataManager.DataUpdated").get("UpdateResult");
            // Reads the stored DstId version for this device type; staying at 1 after the first
            // run shows the rejected data left it unchanged.
            int version = DstIdVersion.load(app, CasioLibUtil.DeviceType.GPW_2000).getAppVersion();
            // == compares references, which works because sum is one of the two String objects
            // from the array above.
            assertEquals(sum == presetMd5 ? "Failed" : "Updated", result);
            assertEquals(sum == presetMd5 ? 1 : 2, version);
        }
        DstInfo info = CasioLib.getInstance().getAirData().getDstInfo();
        assertEquals("1.01", info.getDstVersion().getDisplayVersion());
        // The downloaded table moves world-time city 2 (Beijing in the preset) to offset 0 and rule 2.
        int moved = 0;
        for (CityInfo city : info.getCityInfoList()) {
            if (city.getCityNo() == 2 && city.getTimeZone(CasioLibUtil.DeviceType.GW_B5600) == 0
                    && city.getDstRule(CasioLibUtil.DeviceType.GW_B5600) == 2) {
                moved++;
            }
        }
        // Exactly one entry for city 2 must carry both the new offset and the new rule.
        assertEquals(1, moved);
        assertTrue(new File(app.getFilesDir(), "airdata/dstinfo/dstid-5501/DS5501-data.txt").isFile());
    }

    @Test
    public void cepAndLleDownloadThroughTheirWorkers() throws Exception {
        // Short arbitrary byte arrays; only a byte-for-byte round trip is checked.
        byte[] cep = {0x01, (byte) 0xff, 0x10};
        byte[] gps = {0x7f, 0x00};
        write("assist/cep_0001", cep);
        write("assist/lle_gps.lle", gps);

        String downloaded = "WatchDataManager.WatchDataDownloaded";
        assertEquals(true, await("WatchDataManager.StartDownloadWatchData", "CEP", downloaded).get("Success"));
        assertArrayEquals(cep, CEPData.getCEPData(app));
        // The expiry is about a week ahead; the window from 6 to 7 days leaves room for time spent
        // in the test.
        long week = CasioLibPrefs.getCEPDataExpirationTime(app) - System.currentTimeMillis();
        assertTrue(week > Duration.ofDays(6).toMillis() && week <= Duration.ofDays(7).toMillis());
        boolean logged = false;
        for (Map log : (List<Map>) channel.call("Library.GetScheduledTaskLogList", null)) {
            // OR-ing means any one CEP entry with result Succeed passes, whatever other log
            // entries exist.
            logged |= "CEP".equals(log.get("DataType")) && "Succeed".equals(log.get("Result"));
        }
        assertTrue(logged);

        assertEquals(true, await("WatchDataManager.StartDownloadWatchData", "LLE", downloaded).get("Success"));
        assertArrayEquals(gps, LLEData.getLLEData(app, LLEData.LLEDataType.GPS));
    }

    @Test
    public void decliningTheMandatoryConsentDeletesServerAndLocalData() throws Exception {
        // The served serial file links module MOD1 to a serial; the paired watch below gets the
        // same module id, so the emptied file shows the server-side delete.
        write("serial.csv", "MOD1,S123,MRG-B2000,2024-01-01,1\n".getBytes(StandardCharsets.US_ASCII));
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"),
                "CASIO MRG-B2000");
        watch.setModuleId("MOD1");
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every callback the library registered, so it sees a network as up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }

        HashMap<String, Object> setting = new HashMap<>();
        setting.put("IsAnswered", true);
        // Mandatory false is the decline of the mandatory consent, which is set as given just
        // below.
        setting.put("Mandatory", false);
        setting.put("OptionAdobeAnalytics", false);
        setting.put("OptionGoogleAnalytics", false);
        CasioLibPrefs.setEnablePrivacySettingMandatory(app, true);

        // With the serial server down nothing is deleted and the consent stays.
        servers.stop();
        assertEquals(false, await("Library.SetPrivacySetting", setting, "Library.PrivacySettingCompleted").get("Success"));
        assertEquals(1, CasioLib.getInstance().getDBHelper().getPairedWatchHistoryInfoList().size());
        assertTrue(CasioLibPrefs.isEnablePrivacySettingMandatory(app, false));

        // A new instance on the same port and paths replaces the stopped one.
        servers = new LocalServers(8765, new File(root, "air"), new File(root, "assist"), new File(root, "serial.csv"));
        servers.start();
        assertEquals(true, await("Library.SetPrivacySetting", setting, "Library.PrivacySettingCompleted").get("Success"));
        // The server's serial file is left empty, so the watch's row was removed there.
        assertEquals("", new String(Files.readAllBytes(new File(root, "serial.csv").toPath()), StandardCharsets.US_ASCII));
        assertTrue(CasioLib.getInstance().getDBHelper().getPairedWatchHistoryInfoList().isEmpty());
        assertFalse(CasioLibPrefs.isEnablePrivacySettingMandatory(app, true));
    }
}
