package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.standin.WatchStandIn;

import localserver.MailServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Calendar reminders, schedule timers and new mail reaching a connected watch: the watch stand-in is
 * connected from the channel, the phone's calendar and a local mail server hold what the test made, and
 * the alarms the library sets are fired as the system fires them.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndMailAlertTest {
    private static final String MAC = "AA:BB:CC:DD:EE:0B";
    private static final UUID NEW_ALERT = WatchStandIn.uuid(0x2A46);
    private Application app;
    private CwlChannel channel;
    private WatchStandIn watch;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CwlChannel.bluetoothOn(Manifest.permission.READ_CALENDAR);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendars.events.clear();
        Calendars.unavailable = false;
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        channel = new CwlChannel();
    }

    @After
    public void stop() {
        if (watch != null) {
            channel.forget(watch, MAC);
        }
    }

    /** Plays the phone's calendar provider: one Google account's calendar, its event instances and reminders. */
    public static final class Calendars extends ContentProvider {
        /** id, title, begin, end, all day (0/1), reminder minutes... */
        static final List<Object[]> events = new ArrayList<>();
        /** Answers every query with no cursor, as a disabled calendar provider does. */
        static boolean unavailable;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            if (unavailable) {
                return null;
            }
            if (path.startsWith("/calendars")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "account_name"});
                c.addRow(new Object[] {3L, "walker@example.com"});
                return c;
            }
            if (path.startsWith("/reminders")) { // Reminders.query: event_id=?
                MatrixCursor c = new MatrixCursor(new String[] {"minutes"});
                for (Object[] e : events) {
                    for (int i = 5; i < e.length && String.valueOf(e[0]).equals(args[0]); i++) {
                        c.addRow(new Object[] {e[i]});
                    }
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "event_id", "calendar_id", "title", "begin", "end",
                    "eventTimezone", "allDay"});
            for (Object[] e : events) {
                c.addRow(new Object[] {e[0], e[0], 3L, e[1], e[2], e[3], "UTC", e[4]});
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The connection's servers have started once it polls the signal strength (set up right after them). */
    private void awaitServers() {
        channel.until(() -> alarm("private/read_remote_rssi") != null, "servers ready");
    }

    /** The alarm the library set for this task of the watch, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String baseType) {
        String type = baseType + "_" + MAC.replace(":", "");
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (type.equals(shadowOf(scheduled.operation).getSavedIntent().getType())) {
                return scheduled;
            }
        }
        return null;
    }

    /** Fires the alarm of this task (the servers set theirs on the service's thread), as the system does. */
    private void fireTask(String baseType) {
        channel.until(() -> alarm(baseType) != null, "alarm for " + baseType);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(baseType));
        CwlChannel.idle();
        // The alarm's receiver starts the service with the task's type; the system hands it the start.
        GattClientService service = Library.getInstance().mService;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && GattClientService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    @Test
    public void theNearestCalendarReminderIsSentToTheWatchAsAnAlert() {
        CasioLibPrefs.setEnabledCalendarNotification(app, true); // the user turned calendar alerts on
        watch = channel.connect("STB-1000", MAC);
        awaitServers();
        long now = System.currentTimeMillis();
        // Reminders 30 and 10 minutes before: the first is past, the second alerts at +10 min, 5 s early.
        Calendars.events.add(new Object[] {11L, "Lunch", now + 20 * 60_000L, now + 80 * 60_000L, 0, 30, 10});
        Calendars.events.add(new Object[] {12L, "Call", now + 15 * 60_000L, now + 30 * 60_000L, 0, 0}); // at +15 min
        app.getContentResolver().notifyChange(CalendarContract.Reminders.CONTENT_URI, null); // as the provider does
        fireTask("private/calendar");
        channel.until(() -> !watch.written(NEW_ALERT).isEmpty(), "calendar alert");
        assertArrayEquals(alert(7, "Lunch"), watch.written(NEW_ALERT).get(0));
    }

    @Test
    public void aCalendarThatAnswersNoCursorLeavesTheConnectionSetUp() {
        CasioLibPrefs.setEnabledCalendarNotification(app, true);
        Calendars.unavailable = true;
        watch = channel.connect("STB-1000", MAC);
        awaitServers();
    }

    /** A local mail server with one new mail, and the mail account the user set up on it. */
    private MailServerStandIn mailServerWithNewMail() throws Exception {
        Path box = Files.createTempDirectory("mailbox");
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 60000));
        Files.writeString(box.resolve("1.eml"), "From: Anna Field <anna@example.org>\r\nDate: " + date
                + "\r\nSubject: Lunch\r\n\r\nAt noon?\r\n");
        MailServerStandIn server = new MailServerStandIn(box, "walker", "secret", 0, 0);
        // No channel method adds an account (see the report): the row is test data. Its password is kept
        // encrypted with the phone's ANDROID_ID, which a phone always has.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MailAccountInfo account = new MailAccountInfo();
        account.setAddress("walker@example.org");
        account.setAccountName("walker");
        account.setAccountPassword("secret");
        account.setServerName("127.0.0.1");
        account.setServerPort(server.getPop3Port());
        account.setIsEnabled(true);
        account.setNewestData(0); // a new account: no mail seen yet (the library's database outlives a test)
        CasioLib.getInstance().getDBHelper().insertOrUpdateMailAccountInfo(account);
        return server;
    }

    @Test
    public void aNewMailOnTheServerIsSentToTheWatchAsAnAlert() throws Exception {
        MailServerStandIn server = mailServerWithNewMail();
        try {
            watch = channel.connect("STB-1000", MAC);
            fireTask("private/mail_polling");
            channel.until(() -> !watch.written(NEW_ALERT).isEmpty(), "mail alert");
            assertArrayEquals(alert(1, "anna@example.org"), watch.written(NEW_ALERT).get(0));
        } finally {
            server.close();
        }
    }

    @Test
    public void aWatchThatTriggersMailChecksIsToldOfNewMailWhenItConnects() throws Exception {
        MailServerStandIn server = mailServerWithNewMail();
        UUID settingForBle = WatchStandIn.uuid(0x26eb000f);
        try {
            watch = channel.connect("EQB-500", MAC); // the phone reads its setting for BLE, checks, and writes back byte 10
            channel.until(() -> !watch.written(settingForBle).isEmpty(), "answer");
            assertEquals((byte) 0xC0, watch.written(settingForBle).get(0)[10]); // bit 6: checked, bit 7: new mail
        } finally {
            server.close();
        }
    }

    @Test
    public void theCalendarsNextEventsReachTheWatchsScheduleTimersWhenItAsksAndWhenTheCalendarChanges() {
        long now = System.currentTimeMillis();
        Calendars.events.add(new Object[] {21L, "Lunch", now + 3_600_000L, now + 7_200_000L, 0});
        Calendars.events.add(new Object[] {22L, "Trip", now + 3_600_000L, now + 86_400_000L + 60_000L, 0}); // ends after a day
        channel.call("ScheduleTimerManager.SetIsCurrentAllAccounts", true);
        watch = channel.connect("ECB-10", MAC);
        awaitServers();
        int before = timers().size();
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[] {60, 0}); // the watch's request for its schedules
        channel.until(() -> timers().size() >= before + 5, "five schedule timers");
        List<byte[]> sent = timers().subList(before, before + 5);
        assertArrayEquals(timer(0, 1, now + 3_600_000L, now + 7_200_000L), sent.get(0));
        assertArrayEquals(timer(0, 2, 0, 0), sent.get(1)); // the trip ends more than a day ahead: not sent
        assertArrayEquals(timer(0, 5, 0, 0), sent.get(4));

        app.getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null); // the calendar changed
        channel.until(() -> timers().size() >= before + 10, "schedule timers after the change");
        assertArrayEquals(timer(2, 1, now + 3_600_000L, now + 7_200_000L), timers().get(before + 5));
    }

    @Test
    public void schedulesFromTheAppAreWrittenToTheWatchAndKept() {
        watch = channel.connect("ECB-10", MAC);
        int before = timers().size();
        channel.call("ScheduleTimerManager.UpdateWatchSchedule", map("Identifier", MAC, "ScheduleList", Arrays.asList(
                map("Name", "Run", "StartYYMMDDHHMM", "2701021830", "EndYYMMDDHHMM", "2701021915", "TimeZone", 540))));
        channel.until(() -> channel.hasEvent("ScheduleTimerManager.ScheduleUpdated"), "ScheduleUpdated");
        assertEquals(true, channel.lastEvent("ScheduleTimerManager.ScheduleUpdated").get("Success"));
        List<byte[]> sent = timers().subList(before, before + 5);
        assertArrayEquals(new byte[] {2, 1, 0x27, 0x01, 0x02, 0x18, 0x30, 0x27, 0x01, 0x02, 0x19, 0x15}, sent.get(0));
        assertArrayEquals(timer(2, 2, 0, 0), sent.get(1));
        Map last = (Map) channel.call("ScheduleTimerManager.GetLastUpdatedSchedules", MAC);
        assertEquals("Run", ((Map) ((List) last.get("LastScheduleInfoList")).get(0)).get("Name"));
        assertTrue(channel.call("ScheduleTimerManager.GetScheduleTimerLogs", MAC).toString().contains("Run 2027/01/02 18:30"));
    }

    /** The schedule timer records (all-features class 60) the phone wrote, class byte dropped. */
    private List<byte[]> timers() {
        List<byte[]> records = new ArrayList<>();
        for (byte[] value : watch.written(WatchStandIn.ALL_FEATURES)) {
            if (value[0] == 60) {
                records.add(Arrays.copyOfRange(value, 1, value.length));
            }
        }
        return records;
    }

    /** A schedule timer record: reason, slot, then start and end as BCD yy MM dd HH mm in UTC (0xFF when none). */
    private static byte[] timer(int reason, int slot, long start, long end) {
        byte[] value = new byte[12];
        value[0] = (byte) reason;
        value[1] = (byte) slot;
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (int t = 0; t < 2; t++) {
            long time = t == 0 ? start : end;
            String digits = utc.format(new Date(time));
            for (int i = 0; i < 5; i++) {
                value[2 + 5 * t + i] = time == 0 ? (byte) 0xFF : (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return value;
    }

    /** A new alert as the watch takes it: category, count 1, then the text. */
    private static byte[] alert(int category, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] value = new byte[bytes.length + 2];
        value[0] = (byte) category;
        value[1] = 1;
        System.arraycopy(bytes, 0, value, 2, bytes.length);
        return value;
    }
}
