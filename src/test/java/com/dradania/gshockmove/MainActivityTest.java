/*
 * Drives MainActivity's notification_listener method channel through AppRun, the way Dart would,
 * and checks each answer against Android state the test can set: the enabled-listeners secure
 * setting, granted permissions, the power manager's battery flag and activity results. Calls that
 * wait on the user stay unanswered until the matching callback arrives and the main looper runs.
 * The crash-test methods are shown either to throw or to block the main thread.
 */
package com.dradania.gshockmove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.dradania.gshockmove/notification_listener";

    @Test
    public void notificationAccessIsReadFromTheEnabledListeners() {
        AppRun app = new AppRun();
        assertEquals(false, app.call(CHANNEL, "granted", null).value);
        // Access counts as granted once the enabled listeners setting names the app's package with
        // the library's listener service. The same call answered false before the setting was
        // written.
        Settings.Secure.putString(app.activity.getContentResolver(), "enabled_notification_listeners",
                "com.dradania.gshockmove/com.dradania.casiolib.notification.CasioLibNotificationListenerService");
        assertEquals(true, app.call(CHANNEL, "granted", null).value);

        // open_intent answers true and starts the notification listener settings screen.
        assertEquals(true, app.call(CHANNEL, "open_intent", null).value);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionStatesFollowWhatIsGranted() {
        AppRun app = new AppRun();
        String[] methods = {"check_phone_state", "check_contacts", "check_read_log", "check_audio_picker_permission",
                "check_ble_scan_permission", "check_ble_connect_permission"};
        for (String m : methods) assertEquals(m, false, app.call(CHANNEL, m, null).value);
        // All six are granted at once. This shows each check turns true when these are held, not
        // which permission each check reads.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        for (String m : methods) assertEquals(m, true, app.call(CHANNEL, m, null).value);
        assertEquals(true, app.call(CHANNEL, "is_ble_permissions_required", null).value);
    }

    @Test
    public void permissionRequestsAskOnlyForWhatIsMissingAndReplyWhenTheyEnd() {
        // granted before the start, so that the video plugin's storage request is not the one in flight
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun app = new AppRun();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // READ_CONTACTS is already held, so the request carries two permissions under code 42. The
        // reply stays unanswered (count 0) until the permission result comes back.
        AppRun.Reply phone = app.call(CHANNEL, "grant_phone_permissions", null);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertEquals(0, phone.count);
        // Both permissions are denied, yet the reply is true: it reports that the request ended,
        // not that access was given. Idling the main looper delivers the reply.
        app.activity.onRequestPermissionsResult(42, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, phone.value);

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // With both Bluetooth permissions held, the call answers true at once, and the last
        // request seen still has code 42.
        AppRun.Reply ble = app.call(CHANNEL, "grant_ble_permissions", null);
        assertEquals(true, ble.value);
        assertEquals(42, shadowOf(app.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void batteryOptimisationIsReadAgainAfterTheSettingsScreen() {
        AppRun app = new AppRun();
        assertEquals(false, app.call(CHANNEL, "is_ignore_battery_optimizations", null).value);
        // The reply stays null while the settings screen, started for a result, is open. The
        // screen returns RESULT_CANCELED, yet the answer is the power manager's flag read again
        // afterwards, here true.
        AppRun.Reply reply = app.call(CHANNEL, "ignore_battery_optimizations", null);
        Intent screen = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
        assertNull(reply.value);
        shadowOf(app.activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.activity.getPackageName(), true);
        shadowOf(app.activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(true, reply.value);
    }

    @Test
    public void crashTestsAndUnknownMethods() {
        AppRun app = new AppRun();
        assertTrue(app.call(CHANNEL, "no_such_method", null).notImplemented);
        // native_unhandled_error throws IllegalStateException directly out of send on the calling
        // thread.
        assertThrows(IllegalStateException.class,
                () -> app.dart.send(CHANNEL, "native_unhandled_error", null, new AppRun.Reply()));
        AppRun.Reply anr = new AppRun.Reply();
        // The call is sent without idling the looper, because running the task it posts would
        // never return; the call is left unanswered.
        app.dart.send(CHANNEL, "native_anr_error", null, anr);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // the endless task waits on the main thread
        assertEquals(0, anr.count);
    }
}
