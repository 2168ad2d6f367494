/*
 * Connects a WatchStandIn as an STB-1000 or a GBD-H1000 through CwlChannel and checks what the
 * library writes to it when the phone rings, when a notification is posted and when the time zone
 * changes. Expected bytes are read back from the values the phone wrote to the watch object:
 * records() decodes the notification characteristic, and written() picks all-features records by
 * their class byte. Each test waits with channel.until for a condition before it asserts. After
 * each test the default time zone is restored and any connected watch is forgotten.
 */
package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.standin.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The services that need a watch model other than the GW-B5600 family, from the start against the watch
 * stand-in: an older full-time model (STB-1000: incoming call alert, time written after a zone change) and a
 * GBD-H1000 (the phone's notifications and calls through its notification manager).
 */
@RunWith(RobolectricTestRunner.class)
public class OlderWatchModelsTest {
    private static final String MAC = "AA:BB:CC:DD:EE:0A";
    /**
     * Characteristic 0x2A46 receives the new alerts, where the incoming call alert is written.
     */
    private static final java.util.UUID NEW_ALERT = WatchStandIn.uuid(0x2A46);
    /**
     * Characteristic that receives the notification records decoded by records().
     */
    private static final java.util.UUID NOTIFICATION = WatchStandIn.uuid(0x26eb0030);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before any test changes the default zone, and
     * set back in stop.
     */
    private final TimeZone zoneBefore = TimeZone.getDefault();
    private CwlChannel channel;
    private WatchStandIn watch;

    @Before
    public void start() throws Exception {
        CwlChannel.bluetoothOn(Manifest.permission.READ_PHONE_STATE);
        channel = new CwlChannel();
    }

    @After
    public void stop() {
        TimeZone.setDefault(zoneBefore);
        // watch stays null when a test fails before it connects, and then there is nothing to
        // forget.
        if (watch != null) {
            channel.forget(watch, MAC);
        }
    }

    @Test
    public void incomingCallIsAnAlertOnAFullTimeWatchThatCanMuteTheRinger() {
        watch = channel.connect("STB-1000", MAC);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        channel.until(() -> !watch.written(NEW_ALERT).isEmpty(), "new alert");
        // category 3 (incoming call), one call; no contact has the number
        assertArrayEquals(concat(new byte[]{3, 1}, "Incoming call".getBytes(StandardCharsets.US_ASCII)), watch.written(NEW_ALERT).get(0));

        watch.notify(WatchStandIn.uuid(0x2A40), new byte[]{2}); // ringer control point: mute once
        channel.until(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT, "ringer muted");
        watch.notify(WatchStandIn.uuid(0x2A40), new byte[]{2}); // once more during the same call: the ringer mode before the first is kept
        // The second mute is flushed and idled through before the call state changes, so it is
        // handled while the call is still ringing.
        watch.flush();
        CwlChannel.idle();
        // Ending the call must bring back NORMAL, the mode from before the first mute; had the
        // second mute replaced the saved mode, SILENT would come back.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        channel.until(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL, "ringer restored");
    }

    @Test
    public void phoneNotificationsAndCallsReachTheNotificationManagerOfAGbdH1000() {
        watch = channel.connect("GBD-H1000", MAC);
        // The all-apps filter is on, so the mail app's notification is passed to the watch.
        channel.call("NotificationManager.SetFilterSettingAllApps", map("IsOn", true));
        ServiceController<CasioLibNotificationListenerService> service =
                Robolectric.buildService(CasioLibNotificationListenerService.class).create(); // the system binds it
        CasioLibNotificationListenerService listener = service.get();
        try {
            CwlChannel.idle();
            // the watch starts notifications: command 0, turning on; max sizes of app name, title, subtitle, message 32
            watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{0x3D, 0, 0, 0, 0, 0, 0, 0, 0x0F, 32, 0, 32, 0, 32, 0, 32, 0});
            watch.flush();
            Notification mail = new Notification.Builder(app, "mail").setContentTitle("Anna").setContentText("Lunch at noon?")
                    .setCategory(Notification.CATEGORY_EMAIL).setSmallIcon(android.R.drawable.ic_dialog_info).build();
            shadowOf(listener).addActiveNotification("com.example.mail", 5, mail);
            listener.onNotificationPosted(listener.getActiveNotifications()[0]);
            // records() is parsed afresh on every check, because chunks arrive one by one and a
            // record counts only once it is complete.
            channel.until(() -> records().size() == 1, "notification record");
            Object[] added = records().get(0);
            assertEquals(0, added[1]); // event: added
            assertEquals(1, added[2]); // cut-in: the newest one
            assertEquals(6, added[3]); // category: email
            assertEquals("Anna", added[5]);
            assertEquals("Lunch at noon?", added[7]);

            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
            // The number matches the second contact row once spaces and hyphens are dropped: +81
            // 3-1234-5678 becomes +81312345678.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+81312345678");
            channel.until(() -> records().size() == 2, "incoming call record");
            Object[] call = records().get(1);
            assertEquals(1, call[3]); // category: incoming call
            assertEquals("Ben", call[5]); // the contact with that number, found past a row without a name
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            channel.until(() -> records().size() == 3, "call ended record");
            // The call-ended record carries the same id as the incoming-call record.
            assertEquals(call[0], records().get(2)[0]);
            assertEquals(2, records().get(2)[1]); // event: deleted
        } finally {
            service.destroy();
        }
    }

    @Test
    public void zoneChangeWritesTheCurrentTimeToAFullTimeWatch() {
        watch = channel.connect("STB-1000", MAC);
        // The zone receiver is registered only once the setup has ended, so the broadcast is sent
        // after it appears.
        channel.until(() -> shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver -> receiver.getBroadcastReceiver()
                instanceof TimeAdjustmentServer.TimeZoneBroadcastReceiver), "zone listener"); // set up once the setup has ended
        java.util.UUID currentTime = WatchStandIn.uuid(0x2A2B);
        int before = watch.written(currentTime).size();
        TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone.setDefault(zone); // the system changes the zone, then tells the receivers
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone.getID()));
        channel.until(() -> watch.written(currentTime).size() > before, "current time");
        byte[] written = watch.written(currentTime).get(before);
        Calendar now = Calendar.getInstance(zone);
        // Bytes 0 and 1 are the year, low byte first; byte 4 is the hour, compared with a
        // tolerance of 1 through the double overload, so an hour passing between the write and the
        // check still passes.
        assertEquals(now.get(Calendar.YEAR), (written[0] & 0xFF) | (written[1] & 0xFF) << 8);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), written[4], 1); // the watch is set to the new zone's time
    }

    @Test
    public void zoneChangeRunsTheTimeUpdateOfAnAlwaysConnectedGbdH1000() {
        watch = channel.connect("GBD-H1000", MAC);
        // Matching by class-name prefix also accepts nested or anonymous receiver classes inside
        // TimeAdjustmentServerForAlwaysConnect.
        channel.until(() -> shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver -> receiver.getBroadcastReceiver()
                .getClass().getName().startsWith(TimeAdjustmentServerForAlwaysConnect.class.getName())), "zone listener");
        // told that the phone may update it (current time manager: 3), the watch asks for the update (2) a moment later
        watch.whenWritten(WatchStandIn.ALL_FEATURES, new byte[]{0x39, 3}, () -> new android.os.Handler(Looper.getMainLooper())
                .postDelayed(() -> watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{0x39, 2}), 100));
        // Class 0x09 records, with the class byte dropped, hold the time with the hour at index 4,
        // as in the STB-1000's record.
        int before = written(0x09).size();
        TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone.setDefault(zone);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone.getID()));
        channel.until(() -> written(0x09).size() > before, "current time");
        byte[] time = written(0x09).get(before);
        assertEquals(Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY), time[4], 1);
        byte[] state = written(0x1D).get(written(0x1D).size() - 1); // DST watch state, before the time
        // Bytes 4 and 5 of the state record, read low byte first, are expected to give 30000.
        assertEquals(30000, (state[4] & 0xFF) | (state[5] & 0xFF) << 8); // home city: Tokyo
    }

    /** Plays the phone's contacts: a number without a name, then Ben's. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows fill whatever projection the caller asked for, so the query must request two
            // columns, name first and number second; the first row has an empty name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"", "+81 3-0000-0000"});
            cursor.addRow(new Object[] {"Ben", "+81 3-1234-5678"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The records the phone wrote for an all-features class, class byte dropped, oldest first. */
    private List<byte[]> written(int featureClass) {
        // For example, a written value {0x1D, a, b, c, d, e, f} becomes {a, b, c, d, e, f}, so
        // index 4 here was byte 5 when written.
        List<byte[]> records = new ArrayList<>();
        for (byte[] value : watch.written(WatchStandIn.ALL_FEATURES)) {
            if (value[0] == (byte) featureClass) {
                records.add(java.util.Arrays.copyOfRange(value, 1, value.length));
            }
        }
        return records;
    }

    /** The notification records the watch received, un-inverted and joined: id, event, flags, category, then the four texts. */
    private List<Object[]> records() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : watch.written(NOTIFICATION)) {
            for (byte b : chunk) {
                // Each byte is complemented back; write keeps the low eight bits of the int it is
                // given.
                joined.write(~b);
            }
        }
        ByteBuffer data = ByteBuffer.wrap(joined.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        List<Object[]> records = new ArrayList<>();
        // A record needs at least 30 bytes: 4 for the id, 3 single bytes, 15 for the date and 2
        // for each of the four text lengths.
        while (data.remaining() >= 30) {
            Object[] record = new Object[8];
            record[0] = data.getInt();
            record[1] = (int) data.get();
            record[2] = (int) data.get();
            record[3] = (int) data.get();
            data.position(data.position() + 15); // date
            for (int i = 4; i < 8; i++) {
                // The length is a signed little-endian short; if it is missing, negative or longer
                // than the bytes left, the record is not complete yet, and the records parsed so
                // far are returned.
                int length = data.remaining() < 2 ? -1 : data.getShort();
                if (length < 0 || length > data.remaining()) {
                    return records; // still arriving
                }
                byte[] text = new byte[length];
                data.get(text);
                record[i] = new String(text, StandardCharsets.UTF_8);
            }
            records.add(record);
        }
        return records;
    }

    /**
     * copyOf pads a with zeros to the full length, and then b's bytes overwrite that padding.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
