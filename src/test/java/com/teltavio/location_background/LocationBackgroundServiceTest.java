/*
 * Drives LocationBackgroundService under Robolectric as the app would: a start intent carries the
 * tracking options, the shadow location manager feeds GPS fixes, and a listener added through the
 * local binder collects what the service dispatches. Order matters here: the notification is
 * checked before any listener exists, the listener is added before fixes arrive, and the main
 * looper is idled so the service handles each fix. An ABORT intent sent through the same
 * controller ends the run.
 */
package com.teltavio.location_background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationBackgroundServiceTest {
    /**
     * Both timestamps are taken at creation, so the age the service attaches to a fix can only be
     * asserted to be non-negative, not a fixed value.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void tracksInForegroundConvertsDispatchesAndAborts() {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = new Intent(context, LocationBackgroundService.class)
                .putExtra("coordinate_type", "gcj02").putExtra("freq_in_seconds", 2.5).putExtra("freq_in_meters", 10.0)
                .putExtra("icon_id", android.R.drawable.star_on).putExtra("channel_id", "tracking")
                .putExtra("title", "Tracking").putExtra("description", "Recording your run")
                .putExtra("title_on_detach", "Tracking (detached)").putExtra("abort_label", "Stop")
                .putExtra("activity_class", Activity.class.getName());
        // create() then startCommand() hands the start intent to the service; the foreground
        // notification and location request checked below exist only after that command.
        ServiceController<LocationBackgroundService> controller =
                Robolectric.buildService(LocationBackgroundService.class, start).create().startCommand(0, 1);
        LocationBackgroundService service = controller.get();

        // With no listener bound yet, the foreground notification (id 5000) shows title_on_detach,
        // and abort_label becomes its first action.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(5000, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Tracking (detached)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title);

        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // freq_in_seconds 2.5 reaches the GPS request as 2.5 × 1000 = 2500 ms.
        assertEquals(2500, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // ArrayList.add returns true, so the listener reports every fix as handled.
        List<Location> received = new ArrayList<>();
        List<String> events = new ArrayList<>();
        ((LocationBackgroundService.LocalBinder) service.onBind(start)).addListener(new LocationBackgroundService.EventListener() {
            @Override public void onEvent(String signal, String description, Object detail) { events.add(signal); }
            @Override public boolean onLocationChanged(Location location) { return received.add(location); }
        });
        // Adding a listener reposts notification 5000 with the plain title instead of the detached
        // one.
        assertEquals("Tracking", shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(5000).extras.getString(Notification.EXTRA_TITLE));

        locations.simulateLocation(fix(39.9042, 116.4074)); // Beijing: converted
        // Moving the clock 3 s, past the 2.5 s interval, keeps the second fix from arriving too
        // soon after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past freq_in_seconds
        locations.simulateLocation(fix(48.85, 2.35));       // Paris: outside GCJ-02, sent as it came
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        // The Beijing fix 39.9042, 116.4074 arrives shifted to 39.90560, 116.41365 and tagged
        // gcj02; the Paris fix keeps its exact latitude and is tagged wgs84.
        assertEquals(39.90560, received.get(0).getLatitude(), 1e-5);
        assertEquals(116.41365, received.get(0).getLongitude(), 1e-5);
        assertEquals("gcj02", received.get(0).getExtras().getString("coordinateType"));
        assertEquals(48.85, received.get(1).getLatitude(), 0);
        assertEquals("wgs84", received.get(1).getExtras().getString("coordinateType"));
        assertTrue(received.get(1).getExtras().getDouble("ageOfGPS") >= 0);

        // The ABORT action goes to the same service instance with start id 2; the listener sees
        // exactly one "Abort" signal and the service stops itself.
        controller.withIntent(new Intent(context, LocationBackgroundService.class).setAction("ABORT")).startCommand(0, 2);
        assertEquals(List.of("Abort"), events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
