/*
 * Sends channel method calls to CwlChannel in the form the Dart side uses, for jobs that need no
 * connected watch. It checks replies, emitted events, and the preferences, database rows or
 * notifications they change. Each test gets the Robolectric Application and a new CwlChannel. Most
 * results are checked right after the call returns; only the daily-alarm test polls WorkManager
 * until CWLScheduleWorker finishes.
 */
package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.util.CasioLibPrefs;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs of channel casio_watch_lib that need no watch, each sent as the Dart side sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CasioWatchLibChannelTest {
    private Application app;
    private CwlChannel channel;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        channel = new CwlChannel();
    }

    @Test
    public void libraryInitAndPrivacySetting() {
        channel.call("Library.Init", null);
        // Checked right after the call, so the event is emitted before Library.Init returns.
        assertTrue(channel.hasEvent("Library.InitCompleted"));

        HashMap<String, Object> setting = new HashMap<>();
        setting.put("IsAnswered", true);
        setting.put("Mandatory", true);
        setting.put("OptionAdobeAnalytics", false);
        setting.put("OptionGoogleAnalytics", true);
        channel.call("Library.SetPrivacySetting", setting);

        Map<String, Object> completed = channel.lastEvent("Library.PrivacySettingCompleted");
        assertEquals(true, completed.get("Success"));
        // The completed event returns a map equal to the one sent, and a later
        // Library.PrivacySetting call returns it too.
        assertEquals(setting, completed.get("PrivacySetting"));
        assertEquals(setting, channel.call("Library.PrivacySetting", null));
    }

    @Test
    public void usageAreaSetsJapanFlagAndAwsSending() {
        // "jp" sets both the Japan flag and the AWS-sending flag; "cn" below clears both.
        channel.call("Library.SetUsageArea", "jp");
        assertEquals("jp", channel.call("Library.UsageArea", null));
        assertEquals(true, ((Map) channel.call("Profile.IsJapan", null)).get("IsJapan"));
        assertTrue(CasioLibPrefs.isSendAWSArea(app));

        channel.call("Library.SetUsageArea", "cn");
        assertEquals(false, ((Map) channel.call("Profile.IsJapan", null)).get("IsJapan"));
        assertFalse(CasioLibPrefs.isSendAWSArea(app));
    }

    @Test
    public void dispatchAnswersUnknownClassAndBadArguments() {
        assertTrue(channel.send("NoSuchManager.Get", null).notImplemented);
        assertTrue(channel.send("BleManager.NoSuchMethod", null).notImplemented);
        // An Integer where SetUsageArea expects an area string is answered with error code
        // "MethodCall" instead of a result.
        assertEquals("MethodCall", channel.send("Library.SetUsageArea", 42).errorCode);
        // A watch that is not connected still gets a reply.
        HashMap<String, Object> args = new HashMap<>();
        args.put("Identifier", "AA:BB:CC:DD:EE:FF");
        // A count of 1 means exactly one reply was sent, even though no watch with this identifier
        // is connected.
        assertEquals(1, channel.send("ConnectingWatch.NickName", args).count);
    }

    @Test
    public void unknownMethodOfAManagerIsAnsweredNotImplemented() {
        assertTrue(channel.send("CasioSOTest.NoSuchTest", null).notImplemented);
        assertTrue(channel.send("Profile.NoSuchMethod", null).notImplemented);
        assertTrue(channel.send("GtsManager.NoSuchMethod", null).notImplemented);
    }

    @Test
    public void eventCacheIsHandedOutOnceAsMaps() {
        // Stored at time 1000 with kind 2, an event name, the original JSON, and "{}" as delayed
        // data; the range below (0 to 2000, kind 2) covers it.
        CWLDBHelper.getInstance(app).insertStampCache(1000L, 2, "BleManager.ConnectionStateUpdated",
                "{\"Watch\":{\"Identifier\":\"AA:BB:CC:DD:EE:FF\"},\"StampList\":[\"a\",\"b\"],\"Rssi\":-60}", "{}");
        HashMap<String, Object> range = new HashMap<>();
        range.put("FromEventTime", 0);
        // FromEventTime is boxed as Integer and ToEventTime as Long; the handler takes both.
        range.put("ToEventTime", 2000L);
        range.put("EventKind", 2);

        List<Map> cache = (List<Map>) channel.call("BleManager.GetEventCache", range);
        assertEquals(1, cache.size());
        Map original = (Map) cache.get(0).get("OriginalData");
        assertEquals("AA:BB:CC:DD:EE:FF", ((Map) original.get("Watch")).get("Identifier"));
        assertEquals(Arrays.asList("a", "b"), original.get("StampList"));
        // The JSON number comes back as Integer -60; a Long would fail equals against the boxed
        // int.
        assertEquals(-60, original.get("Rssi"));
        assertEquals(new HashMap<>(), cache.get(0).get("DelayedData"));
        // The second identical query is empty, so entries are removed once handed out.
        assertTrue(((List) channel.call("BleManager.GetEventCache", range)).isEmpty());
    }

    @Test
    public void nextAutoUpdateTimeIsSentAsUtcText() {
        CasioLibPrefs.setAirDataServerNextAccessTime(app, 1709271000000L);
        // The stored millisecond time is formatted in UTC with milliseconds and a trailing Z.
        assertEquals("2024-03-01 05:30:00.000Z", channel.call("AirDataManager.NextAutoUpdateTime", null));
    }

    @Test
    public void cityTimeInfoIsTheWallClockOfTheCityOffset() throws Exception {
        HashMap<String, Object> city = new HashMap<>();
        city.put("CityNo", 99999);
        city.put("Latitude", 19.0);
        city.put("Longitude", 72.8);
        city.put("DstSetting", "OFF");
        // The Timezone value is in minutes: 330 is +05:30, and the DST-on offset expected below is
        // 60 minutes more (390).
        city.put("Timezone", 330);

        Map info = (Map) channel.call("CityData.CityTimeInfo", city);
        assertEquals(false, info.get("Dst"));
        assertEquals(330, info.get("TimeZone"));
        assertEquals(390, info.get("TimeZoneDSTOn"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        local.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        long shown = local.parse((String) info.get("DateTime")).getTime();
        // Parsing the reply as wall-clock time at GMT+05:30 and landing within a minute of now
        // shows it is the current time at the city's offset.
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void dailyAlarmIssuesTheBirthdayNotification() throws Exception {
        // The permission is granted so the worker is allowed to post the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar birthday = Calendar.getInstance();
        // Thirty years back keeps today's month and day, so the daily run finds a birthday today.
        birthday.add(Calendar.YEAR, -30);
        HashMap<String, Object> args = new HashMap<>();
        args.put("DateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(birthday.getTime()));
        channel.call("DexServiceManager.SetBirthDay", args);

        // What the alarm's PendingIntent delivers.
        new CWLReceiver().onReceive(app, new Intent(app, CWLReceiver.class).setAction(CWLScheduleWorker.ACTION_NAME));
        WorkInfo work = null;
        // work stays null until the worker is enqueued; polling stops when it reaches a finished
        // state or after 500 rounds.
        for (int i = 0; i < 500 && (work == null || !work.getState().isFinished()); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag("CWLScheduleWorker").get();
            work = infos.isEmpty() ? null : infos.get(0);
            Thread.sleep(10);
        }
        assertNotNull(work);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The birthday notification is looked up by id 110.
        assertNotNull(shadowOf(notifications).getNotification(110));
    }
}
