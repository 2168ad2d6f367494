/*
 * Exercises city lists, country-code lookups, time-zone data, location state, per-watch
 * preservation locations, location history and the step tracker, all by sending "Class.Method"
 * calls through CwlChannel and checking replies and recorded events. Handlers that answer from a
 * worker thread are awaited with later(), and asynchronous events with loops that sleep and idle
 * the main looper. Process-wide state changed for a test (default time zone, HTTP proxy
 * properties, test country code, location enabled) is put back after use, mostly in finally
 * blocks.
 */
package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.gshockmove.AppRun;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.GeoPluginServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** CityData, LocationManager, LocationAndHeight* and LocationBackground through channel casio_watch_lib. */
@RunWith(RobolectricTestRunner.class)
public class CwlCityLocationTest {
    private static final String WATCH = "AA:BB:CC:00:11:33";
    private Application app;
    private CwlChannel channel;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh channel per test: its constructor rebinds the plugin's singletons when the
        // library service still belongs to an earlier test's application.
        channel = new CwlChannel();
    }

    /** A reply sent later from a worker thread. */
    private Object later(String method, Object args) throws InterruptedException {
        // send() does not check the reply, whose count stays 0 until the handler answers; each
        // step sleeps so the worker can run and idles the main looper so anything it posted there
        // is delivered, for at most 500 steps of about 10 ms.
        AppRun.Reply reply = channel.send(method, args);
        for (int i = 0; i < 500 && reply.count == 0; i++) {
            Thread.sleep(10);
            CwlChannel.idle();
        }
        // Exactly one reply: none within the wait, or a second one, fails the test.
        assertEquals(1, reply.count);
        return reply.value;
    }

    @Test
    public void cityListsAndOneCity() throws Exception {
        Map home = (Map) channel.call("CityData.HTCity", null);
        assertNotNull(home.get("CityTimeInfo"));

        // Both lists are answered later, while HTCity above answers at once; the world-time list
        // must be non-empty and no longer than the full list.
        List<Map> all = (List<Map>) later("CityData.AllCityList", null);
        List<Map> worldTime = (List<Map>) later("CityData.WTAppCityList", null);
        assertTrue(worldTime.size() > 0 && worldTime.size() <= all.size());
        // Looking up the first world-time city by its CityNo must give back the same internal
        // name, tying the list to the single-city lookup.
        Map city = (Map) channel.call("City.GetCity", worldTime.get(0).get("CityNo"));
        assertEquals(worldTime.get(0).get("CityNameInternal"), city.get("CityNameInternal"));
    }

    @Test
    public void countryCodeByEachRoute() throws Exception {
        assertEquals("CN", channel.call("LocationManager.GetCountryCodeFromTZLib", map("Latitude", 39.9, "Longitude", 116.4)));
        // The geometry route answers OTH for a point in France, while the China-area check of the
        // same kind answers CN for a point in Shanghai.
        assertEquals("OTH", later("LocationManager.GetCountryCodeFromGeometry", map("Latitude", 48.85, "Longitude", 2.35)));
        assertEquals("CN", later("LocationManager.JudgeChinaAreaFromGeometry", map("Latitude", 31.2, "Longitude", 121.5)));
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The OS time-zone route reads the default zone, so Asia/Seoul gives KR; the old zone is
        // restored on the next line.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("KR", channel.call("LocationManager.GetCountryCodeFromOSTimeZone", null));
        java.util.TimeZone.setDefault(zone);

        // The local server answers for the one box it is given, and the queried point 25.03,
        // 121.56 lies within that box's numbers.
        GeoPluginServer geo = new GeoPluginServer(Arrays.asList("box,TW,21.8,119.3,25.4,122.1"), 0);
        // These properties send Java's plain HTTP connections through the local server; clearing
        // them and closing the server in finally keeps later calls from using it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geo.getPort()));
        try {
            assertEquals("TW", later("LocationManager.GetCountryCodeFromGeoPlugin", map("Latitude", 25.03, "Longitude", 121.56)));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            geo.close();
        }

        // With the test code switched on, the geometry route returns KR even for the French point
        // that gave OTH above.
        channel.call("LocationManager.SetUseTestCountryCode", true);
        channel.call("LocationManager.SetTestCountryCode", "KR");
        try {
            assertEquals("KR", later("LocationManager.GetCountryCodeFromGeometry", map("Latitude", 48.85, "Longitude", 2.35)));
            channel.call("LocationManager.SetTestCountryCode", "kr");
            // Lowercase kr is not taken as a code: TestCountryCode then reports Unknown.
            assertEquals("Unknown", channel.call("LocationManager.TestCountryCode", null));
        } finally {
            channel.call("LocationManager.SetUseTestCountryCode", false);
        }
    }

    /**
     * The Maxmind country comes only from the page's script (html/maxmind.html runs the lookup service's
     * JavaScript client in a WebView); Robolectric's WebView loads no page and runs no script, so what runs
     * here is the job's own timeout: no answer from the page within 5 s gives Unknown.
     */
    @Test
    public void maxmindCountryIsUnknownWhenThePageNeverAnswers() throws Exception {
        // The call replies null at once; the country arrives only as an OnGetCountryCodeCompleted
        // event.
        assertNull(channel.call("LocationManager.GetCountryCodeFromMaxmind", null));
        CwlChannel.idle();
        assertFalse(channel.hasEvent("LocationManager.OnGetCountryCodeCompleted"));
        // The clock is moved past the 5 s timeout, but the timeout runs on another looper, which
        // the loop below must idle itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // the timeout runs on the library's task thread
        for (int i = 0; i < 300 && !channel.hasEvent("LocationManager.OnGetCountryCodeCompleted"); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers whose thread name ends in -ScheduledTaskService are idled; the main
                // looper is idled after the sleep, for at most 300 rounds.
                if (looper.getThread().getName().endsWith("-ScheduledTaskService")) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(10);
            CwlChannel.idle();
        }
        assertEquals("Unknown", channel.lastEvent("LocationManager.OnGetCountryCodeCompleted").get("CountryCode"));
    }

    @Test
    public void tzLibInfoAndLocationState() {
        Map newYork = (Map) channel.call("LocationManager.GetTZLibInfo", map("Latitude", 40.71, "Longitude", -74.0));
        // TimeZone and DstDiff are in minutes: -300 is UTC-5 for New York, and 60 is the one-hour
        // summer shift.
        assertEquals(-300, newYork.get("TimeZone"));
        assertEquals(60, newYork.get("DstDiff"));
        assertNotNull(newYork.get("Begin"));

        assertEquals("enable", channel.call("LocationManager.LocationManagerState", null));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        // Idling lets the library see the change, so both the state query and the
        // OnLocationManagerStateUpdated event report disable.
        CwlChannel.idle();
        try {
            assertEquals("disable", channel.call("LocationManager.LocationManagerState", null));
            assertEquals("disable", channel.lastEvent("LocationManager.OnLocationManagerStateUpdated").get("LocationManagerState"));
        } finally {
            // Location is turned back on in finally, since the other tests expect it enabled.
            shadowOf(location).setLocationEnabled(true);
        }
    }

    @Test
    public void preservationLocationAndAltimeterSettings() throws Exception {
        channel.call("LocationAndHeightManager.SetLocation",
                map("Identifier", WATCH, "Latitude", 35.0, "Longitude", 139.0, "Altitude", 12.5, "Provider", "gps"));
        Map stored = (Map) channel.call("LocationAndHeightManager.GetLocationAndHeightInfoOnPreservationLocation", map("Identifier", WATCH));
        assertEquals(12.5, stored.get("Altitude"));
        assertEquals("gps", stored.get("Provider"));
        // No is 1 for the first stored record of this watch.
        assertEquals(1, stored.get("No"));
        channel.call("LocationAndHeightManager.DeleteLocationAndHeightInfoOnPreservationLocation", map("Identifier", WATCH));
        // After the delete the same query replies null.
        assertNull(channel.call("LocationAndHeightManager.GetLocationAndHeightInfoOnPreservationLocation", map("Identifier", WATCH)));
        // Fine location is granted before StartGetLocation, which the fixes below answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tokyo and New York, with their EGM96 geoid heights from the grid that the app's start put in place
        double[][] fixes = {{35.68, 139.77, 36.4}, {40.7, -74.0, -32.8}};
        for (double[] at : fixes) {
            // Clearing the events each round makes hasEvent see only this round's
            // OnGetLocationCompleted.
            channel.events.values.clear();
            channel.call("LocationAndHeightManager.StartGetLocation", map("Identifier", WATCH));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            fix.setAltitude(40.0);
            fix.setAccuracy(3f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            CwlChannel.idle();
            for (int i = 0; i < 300 && !channel.hasEvent("LocationAndHeightManager.OnGetLocationCompleted"); i++) {
                Thread.sleep(10);
                CwlChannel.idle();
            }
            assertEquals(true, channel.lastEvent("LocationAndHeightManager.OnGetLocationCompleted").get("Success"));
            // Moving the clock on 1 s puts the second fix later than the first.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        List<Map> history = (List<Map>) channel.call("LocationAndHeightManager.GetLocationAndHeightHistory", map("Identifier", WATCH));
        // The history is oldest first: entry i matches fixes[i].
        assertEquals(2, history.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(fixes[i][0], (double) history.get(i).get("Latitude"), 1e-6);
            assertEquals(fixes[i][2], (double) history.get(i).get("GeoidHeight"), 1.5);
            // Altitude is the GPS height less the geoid height: Tokyo 40 - 36.4 = 3.6 m, New York
            // 40 - (-32.8) = 72.8 m; the geoid height may be 1.5 m off, the subtraction only 1e-9.
            assertEquals(40.0 - (double) history.get(i).get("GeoidHeight"), (double) history.get(i).get("Altitude"), 1e-9);
        }

        channel.call("LocationAndHeightManager.SetAutoCorrectAltimeter", map("Identifier", WATCH, "Auto", true));
        assertEquals(true, channel.call("LocationAndHeightManager.GetAutoCorrectAltimeter", map("Identifier", WATCH)));
        channel.call("LocationAndHeightManager.StartCorrectAltimeter", map("Identifier", WATCH));
        // With no Altitude in the arguments, the correction event comes back with an empty
        // Identifier and Success false.
        assertEquals(map("Identifier", "", "Success", false), channel.lastEvent("LocationAndHeightManager.OnCorrectAltimeterCompleted"));

        channel.call("LocationAndHeightSettingsAndroid.SetPowerRequirement", "Medium");
        assertEquals("Medium", channel.call("LocationAndHeightSettingsAndroid.PowerRequirement", null));
        channel.call("LocationAndHeightSettingsAndroid.SetHorizontalAccuracy", "Finest");
        // Finest is not kept as given: reading the horizontal accuracy back gives High.
        assertEquals("High", channel.call("LocationAndHeightSettingsAndroid.HorizontalAccuracy", null));
        channel.call("LocationAndHeightSettingsAndroid.SetTimeout", 5_000_000_000L);
        assertEquals(5_000_000_000L, channel.call("LocationAndHeightSettingsAndroid.Timeout", null));
    }

    @Test
    public void stepTrackerLogsLocationsAndStopsItself() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Clearing the cache first makes the single simulated fix the only cached location.
        channel.call("LocationBackground.ClearCachedLocations", null);
        long before = System.currentTimeMillis();
        assertEquals(true, channel.call("LocationBackground.StartStepTracker", 3));
        assertEquals(true, channel.call("LocationBackground.IsStepTrackerRunning", null));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        CwlChannel.idle();
        List<Map> cached = (List<Map>) channel.call("LocationBackground.QueryCachedLocations",
                map("Start", 0, "End", Long.MAX_VALUE));
        assertEquals(1, cached.size());
        assertEquals(48.85, cached.get(0).get("Latitude"));
        assertEquals("wgs84", cached.get(0).get("CoordinateType"));

        // The auto-stop alarm three hours on.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm stop = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The stop alarm is the one within 60 s of start time plus 3 × 3600000 ms (10800000
            // ms); if none matches, stop stays null and the test fails at send().
            if (Math.abs(alarm.getTriggerAtMs() - before - 3 * 3600_000L) < 60_000) {
                stop = alarm;
            }
        }
        // Firing the alarm's PendingIntent and idling runs the auto-stop, which sends
        // OnStepTrackerAutoStopped and stops the tracker.
        stop.operation.send();
        CwlChannel.idle();
        assertTrue(channel.hasEvent("LocationBackground.OnStepTrackerAutoStopped"));
        assertEquals(false, channel.call("LocationBackground.IsStepTrackerRunning", null));
        List<?> stamps = (List<?>) channel.call("LocationBackground.GetEventCache",
                map("FromEventTime", 0, "ToEventTime", Long.MAX_VALUE, "EventKind", 6));
        // The auto-stop leaves exactly one entry of event kind 6 in the event cache over the whole
        // time range.
        assertEquals(1, stamps.size());

        // Stopping a tracker that already stopped itself still leaves it not running.
        channel.call("LocationBackground.StopStepTracker", null);
        assertEquals(false, channel.call("LocationBackground.IsStepTrackerRunning", null));
    }
}
