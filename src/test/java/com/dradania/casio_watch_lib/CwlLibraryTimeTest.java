/*
 * Checks the app version, the scheduled task log, privacy consent, the foreground-service intents,
 * GtsManager settings and the time-adjustment status and notification counter, each through
 * channel calls. Some state is first put straight into the library databases (a task log row, a
 * stamp cache row, a paired watch) so that the channel's answers can be checked against it. Each
 * test starts with a fresh CwlChannel bound to this test's application.
 */
package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibDBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library settings, GtsManager and TimeAdjustmentStatusManager through channel casio_watch_lib. */
@RunWith(RobolectricTestRunner.class)
public class CwlLibraryTimeTest {
    private Application app;
    private CwlChannel channel;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        channel = new CwlChannel();
    }

    @Test
    public void appVersionAndScheduledTaskLog() {
        Object version = channel.call("Library.AppVersionName", null);
        assertEquals("1.0.0", version);
        CasioLib.getInstance().getDBHelper().insertScheduledTaskLog(new CasioLibDBHelper.ScheduledTaskLog(
                5000L, "CEP", "Download", "Daily", "GBD-H2000", "W1", "Success", "ok", "CEPDownloadWorker"));
        List<Map> logs = (List<Map>) channel.call("Library.GetScheduledTaskLogList", null);
        // The inserted row is expected first in the list, with its fields under TimeStamp,
        // DataType, WatchId and ClassName.
        Map log = logs.get(0);
        assertEquals(5000L, log.get("TimeStamp"));
        assertEquals("CEP", log.get("DataType"));
        assertEquals("W1", log.get("WatchId"));
        assertEquals("CEPDownloadWorker", log.get("ClassName"));
    }

    @Test
    public void withdrawnMandatoryConsentWipesTheCaches() {
        // A stamp cache row at time 1000 and kind 2, inside the 0 to 2000 range queried below.
        CWLDBHelper.getInstance(app).insertStampCache(1000L, 2, "BleManager.ConnectionStateUpdated", "{}", "{}");
        HashMap<String, Object> setting = new HashMap<>();
        setting.put("IsAnswered", true);
        setting.put("Mandatory", false);
        setting.put("OptionAdobeAnalytics", false);
        setting.put("OptionGoogleAnalytics", false);
        channel.call("Library.SetPrivacySetting", setting);

        assertNotNull(channel.lastEvent("Library.PrivacySettingCompleted"));
        // The completion event echoes the setting unchanged, so the consent still counts as
        // answered though Mandatory is false.
        assertEquals(setting, channel.lastEvent("Library.PrivacySettingCompleted").get("PrivacySetting")); // still answered
        HashMap<String, Object> range = new HashMap<>();
        range.put("FromEventTime", 0);
        range.put("ToEventTime", 2000L);
        range.put("EventKind", 2);
        // Withdrawing the mandatory consent emptied the cache: the row inserted above no longer
        // comes back.
        assertTrue(((List) channel.call("BleManager.GetEventCache", range)).isEmpty());
    }

    @Test
    public void foregroundServiceStartsAndStops() {
        // Drains the services the app's start already requested, so the next getNextStartedService
        // returns only what the calls below send.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the start sent
        }
        channel.call("Library.StartForegroundService", null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", started.getAction());
        assertEquals(GattClientService.class.getName(), started.getComponent().getClassName());

        channel.call("Library.StopForegroundService", null);
        // Stopping also goes through a service start, one whose action is the stop action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND", stop.getAction());
    }

    @Test
    public void gtsSettingsReachTheServiceAndTheDump() {
        channel.call("GtsManager.SetEnabledTestMode", true);
        assertEquals(true, channel.call("GtsManager.EnabledTestMode", null));
        channel.call("GtsManager.SetEnabled", false);
        assertEquals(false, channel.call("GtsManager.Enabled", null));
        channel.call("GtsManager.StartUpdate", null);
        // The event is checked with no wait, so StartUpdate sends it before the call returns, even
        // with GTS disabled and test mode on.
        assertTrue(channel.hasEvent("GtsManager.OnTimeUpdated"));
        assertTrue(((String) channel.call("GtsManager.DumpLogs", null)).contains("--- Accurate Time Logs ---"));
    }

    @Test
    public void timeAdjustmentNotificationAfterEightChecks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With no paired watch the status is NoWatch.
        assertEquals("NoWatch", channel.call("TimeAdjustmentStatusManager.GetStatus", null));

        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:11:22"),
                "CASIO GBD-H2000");
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        db.insertOrUpdatePairedWatchInfo(watch);
        // A paired watch with no recorded adjustment makes the status FailedOneOrMore; an
        // adjustment one hour ago (3600000 ms) turns it to SuccessAll.
        assertEquals("FailedOneOrMore", channel.call("TimeAdjustmentStatusManager.GetStatus", null));
        db.insertOrUpdateLastAdjustmentTimeMillisecond(watch, System.currentTimeMillis() - 3600_000L);
        assertEquals("SuccessAll", channel.call("TimeAdjustmentStatusManager.GetStatus", null));

        HashMap<String, Object> enabled = new HashMap<>();
        enabled.put("Enabled", true);
        channel.call("TimeAdjustmentStatusManager.SetTimeAdjustmentNotificationEnabled", enabled);
        // RestartCheck sets the counter to 0, so the seven calls below bring it to exactly 7
        // without notifying.
        channel.call("TimeAdjustmentStatusManager.RestartCheck", null);
        for (int i = 0; i < 7; i++) {
            channel.call("TimeAdjustmentStatusManager.IssueNotifyIfNeeded", null);
        }
        assertEquals(7, channel.call("TimeAdjustmentStatusManager.GetCount", null));
        assertEquals(false, channel.call("TimeAdjustmentStatusManager.IsAfterNotified", null));
        // The eighth call posts the notification and sets the counter back to 0.
        channel.call("TimeAdjustmentStatusManager.IssueNotifyIfNeeded", null);
        assertEquals(0, channel.call("TimeAdjustmentStatusManager.GetCount", null));
        assertEquals(true, channel.call("TimeAdjustmentStatusManager.IsAfterNotified", null));
        // Reading IsAfterNotified clears it: the first read gives true, the second false.
        assertEquals(false, channel.call("TimeAdjustmentStatusManager.IsAfterNotified", null));
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(8));

        enabled.put("Enabled", false);
        channel.call("TimeAdjustmentStatusManager.SetTimeAdjustmentNotificationEnabled", enabled);
        // With the notification disabled the call does not count, so the counter stays 0.
        channel.call("TimeAdjustmentStatusManager.IssueNotifyIfNeeded", null);
        assertEquals(0, channel.call("TimeAdjustmentStatusManager.GetCount", null));
        // Removes the paired watch that this test inserted.
        db.deletePairedWatch(watch);
    }
}
