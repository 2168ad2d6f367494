/*
 * Exercises the library's FindMe, SynchronousBuzzer, Tide, Notification and ScheduleTimer handlers
 * by sending method names and arguments through a CwlChannel, then checking the returned values
 * and the last event posted under each event name. Each test gets a fresh channel from start, but
 * the library state behind it stays alive in the process, so every test sets the values it then
 * reads back. The Calendars provider feeds fixed calendar rows placed relative to a time the test
 * sets, so schedule selection and UTC formatting can be checked without a real calendar. No watch
 * is connected at WATCH, so calls that would write to a watch are expected to report failure
 * through their events.
 */
package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dradania.casiolib.notification.CasioLibNotificationListenerService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** FindMe, SynchronousBuzzer, Tide, Notification and ScheduleTimer managers through channel casio_watch_lib. */
@RunWith(RobolectricTestRunner.class)
public class CwlSoundTideScheduleTest {
    /**
     * Address of a watch that is never connected here; calls naming it check what the library
     * answers when the watch is absent.
     */
    private static final String WATCH = "AA:BB:CC:00:11:44";
    private Application app;
    private CwlChannel channel;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        channel = new CwlChannel();
    }

    @Test
    public void findMeSoundVolumePlayAndStop() {
        // Every media source is reported with a duration of 1000 ms and no preparation delay, so
        // the shadowed MediaPlayer can prepare and play the preset URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<Map> presets = (List<Map>) channel.call("FindMeManager.PresetFindMeInfoList", null);
        // The last preset is taken, and it is expected to be of SoundType "Preset", so its URL is
        // one the player can be handed.
        Map chosen = presets.get(presets.size() - 1);
        assertEquals("Preset", chosen.get("SoundType"));
        channel.call("FindMeManager.SetFindMeInfo", chosen);
        // Set and then read back must be equal as maps, so FindMeInfo returns every key of the
        // preset with the same values.
        assertEquals(chosen, channel.call("FindMeManager.FindMeInfo", null));
        channel.call("FindMeManager.SetFindMeVolume", 0.75);
        assertEquals(0.75, channel.call("FindMeManager.FindMeVolume", null));

        // Play and Stop each post FindMeStateUpdated; across the two calls Start flips from true
        // to false while InternalTrigger stays false both times.
        channel.call("FindMeManager.Play", chosen.get("URL"));
        assertEquals(map("Start", true, "InternalTrigger", false), channel.lastEvent("FindMeManager.FindMeStateUpdated"));
        channel.call("FindMeManager.Stop", null);
        assertEquals(map("Start", false, "InternalTrigger", false), channel.lastEvent("FindMeManager.FindMeStateUpdated"));
    }

    @Test
    public void synchronousBuzzerSettingsAndStopWithoutWatch() {
        channel.call("SynchronousBuzzerManager.SetEnable", map("Type", "Alarm", "Enable", false));
        assertEquals(false, channel.call("SynchronousBuzzerManager.IsEnable", "Alarm"));
        channel.call("SynchronousBuzzerManager.SetSynchronousBuzzerVolume", map("Type", "AutoLap", "Volume", 0.3336));
        // 0.3336 comes back as 0.333, not 0.334, so the stored volume keeps three decimals by
        // cutting off the rest rather than rounding.
        assertEquals(0.333, channel.call("SynchronousBuzzerManager.GetSynchronousBuzzerVolume", "AutoLap"));

        // With no watch connected, Stop returns null and the buzzer for that watch and type
        // reports that it is not playing.
        assertNull(channel.call("SynchronousBuzzerManager.Stop", map("Identifier", WATCH, "Type", "Timer")));
        assertEquals(false, channel.call("SynchronousBuzzerManager.IsPlaying", map("Identifier", WATCH, "Type", "Timer")));
    }

    @Test
    public void tidePortsAndTheirData() {
        List<Map> ports = (List<Map>) channel.call("TideManager.PortList", null);
        // The first port in the list is expected to be Tokyo; its PortID is then passed as the key
        // for the four-component tide lookup.
        Map tokyo = ports.get(0);
        assertEquals("Tokyo", tokyo.get("PortName"));
        Map tide = (Map) channel.call("TideManager.GetPort4ComponentTide", tokyo.get("PortID"));
        // TimeZone is given in minutes: 540 is 9 × 60 for Tokyo, and 600 below is 10 × 60 for the
        // port with id 2.
        assertEquals(540, tide.get("TimeZone"));
        Map tide60 = (Map) channel.call("TideManager.GetPort60ComponentTide", 2);
        assertEquals("Sydney, NSW", tide60.get("PortName"));
        assertEquals(600, tide60.get("TimeZone"));

        // The settings write is answered by an event rather than by a return value; with no watch
        // connected, Watch is null and Success is false.
        channel.call("TideManager.WriteTideAppSettings", map("Identifier", WATCH, "AppHarborID", 1, "Data", new byte[4]));
        assertEquals(map("Watch", null, "Success", false), channel.lastEvent("TideManager.WriteTideAppSettingsResponse"));
    }

    @Test
    public void notificationFiltersAndReceivedList() throws Exception {
        // Turning off the all-apps filter and then storing one package as an other app checks that
        // both filter settings round-trip unchanged.
        channel.call("NotificationManager.SetFilterSettingAllApps", map("IsOn", false));
        assertEquals(false, channel.call("NotificationManager.IsFilterSettingAllApps", null));
        channel.call("NotificationManager.SetFilterSettingOtherApps", map("Apps", Arrays.asList("com.example.chat")));
        assertEquals(Arrays.asList("com.example.chat"), channel.call("NotificationManager.GetFilterSettingOtherApps", null));

        // The received list is empty at this point, so the non-empty read later can only come from
        // the notification posted below.
        assertTrue(((List) channel.call("NotificationList.GetNotificationInfoList", null)).isEmpty());
        // The listener service is built and created directly, and it is destroyed at the end of
        // the test.
        ServiceController<CasioLibNotificationListenerService> service =
                Robolectric.buildService(CasioLibNotificationListenerService.class).create();
        CasioLibNotificationListenerService listener = service.get();
        CwlChannel.idle();
        Notification posted = new Notification.Builder(app, "chat").setContentTitle("Lunch?")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // The notification goes into the shadow's active list first, so getActiveNotifications
        // yields a StatusBarNotification to hand to onNotificationPosted.
        shadowOf(listener).addActiveNotification("com.example.chat", 7, posted);
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        CwlChannel.idle();

        assertTrue(channel.hasEvent("NotificationList.UpdateNotificationInfoList"));
        List<Map> received = (List<Map>) channel.call("NotificationList.GetNotificationInfoList", null);
        // The last element is checked, so the list is expected to hold entries in arrival order
        // with the one just posted at the end.
        assertEquals("com.example.chat", received.get(received.size() - 1).get("PackageName"));
        assertEquals("Lunch?", received.get(received.size() - 1).get("Title"));
        // ClearAllData empties the list, which also leaves it empty for any later test in the same
        // process.
        channel.call("NotificationList.ClearAllData", null);
        assertTrue(((List) channel.call("NotificationList.GetNotificationInfoList", null)).isEmpty());
        service.destroy();
    }

    /** Plays the phone's calendar provider: one Google account with one calendar and its event instances. */
    public static final class Calendars extends ContentProvider {
        /**
         * Base time in milliseconds since the epoch for the event rows; the test sets it before
         * registering the provider, so rows sit at fixed offsets from the test's clock.
         */
        static long now;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any path starting with /calendars gets one calendar row with id 3; every other path
            // gets the three event rows, all tied to that calendar.
            if (uri.getPath().startsWith("/calendars")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "account_name"});
                c.addRow(new Object[] {3L, "walker@example.com"});
                return c;
            }
            // Offsets are in milliseconds: 3600_000 is one hour and 86400_000 one day. Row 1 is a
            // timed event one hour ahead, row 2 covers the same hour but is all-day, and row 3 is
            // a one-minute event seven days ahead.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "calendar_id", "title", "begin", "end", "eventTimezone", "allDay"});
            c.addRow(new Object[] {1L, 3L, "Lunch", now + 3600_000L, now + 7200_000L, "Asia/Tokyo", 0});
            c.addRow(new Object[] {2L, 3L, "Holiday", now + 3600_000L, now + 7200_000L, "UTC", 1});
            c.addRow(new Object[] {3L, 3L, "Next week", now + 7 * 86400_000L, now + 7 * 86400_000L + 60_000L, "UTC", 0});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void calendarAccountsAndTheNextDaysSchedules() {
        // READ_CALENDAR is granted before any query, and the provider is registered under the
        // calendar authority so calendar content URIs reach Calendars.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Calendars.now = System.currentTimeMillis();
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);

        // All accounts is switched on first; naming a single account afterwards is expected to
        // turn that flag off again, as checked below.
        channel.call("ScheduleTimerManager.SetIsCurrentAllAccounts", true);
        List<Map> accounts = (List<Map>) channel.call("ScheduleTimerManager.GetAllAccounts", null);
        assertEquals("walker@example.com", accounts.get(0).get("AccountName"));
        channel.call("ScheduleTimerManager.UpdateCurrentAccounts", Collections.singletonList("walker@example.com"));
        assertEquals(false, channel.call("ScheduleTimerManager.IsCurrentAllAccounts", null));

        // Of the three event rows only the timed one an hour ahead is expected; the all-day row
        // and the row a week ahead are left out.
        List<Map> schedules = (List<Map>) channel.call("ScheduleTimerManager.GetSchedules", null);
        assertEquals(1, schedules.size());
        Map lunch = schedules.get(0);
        assertEquals("Lunch", lunch.get("Name"));
        assertEquals(540, lunch.get("TimeZone"));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start is written as yyMMddHHmm in UTC, so the row's begin of now + 1 hour is
        // formatted with a UTC formatter for the comparison; the row's own Asia/Tokyo zone shows
        // only in the TimeZone value of 540.
        assertEquals(utc.format(new Date(Calendars.now + 3600_000L)), lunch.get("StartYYMMDDHHMM"));

        // Writing the schedules to an unconnected watch posts ScheduleUpdated with Watch null and
        // Success false.
        channel.call("ScheduleTimerManager.UpdateWatchSchedule", map("Identifier", WATCH, "ScheduleList", schedules));
        assertEquals(map("Watch", null, "Success", false), channel.lastEvent("ScheduleTimerManager.ScheduleUpdated"));
    }
}
