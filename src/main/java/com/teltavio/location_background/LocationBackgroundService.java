package com.teltavio.location_background;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Foreground service that sends location updates to bound listeners and optionally converts them
 * to gcj02. The notification shows attached or detached texts depending on whether a listener
 * reported the activity alive.
 */
public class LocationBackgroundService extends Service
    implements LocationListener {
    // location updates setting
    private double freqInSeconds = 0.0;
    private double freqInMeters = 0.0;
    private String coordinateType = "wgs84"; // "gcj02"
    private LocationManager locationManager;
    // notification setting
    private NotificationManager notificationManager;
    private String channelId = "location_background";
    private String channelDescription;
    private int iconId;
    private String title;
    private String description;
    private String titleOnDetach;
    private String descriptionOnDetach;
    private String abortLabel;
    private Class<?> activityClass = null;
    // life cycle
    private ServiceState serviceState = ServiceState.Idle;
    private boolean activityAlive = false;
    // coordinate conversion
    private CoordinateConverter coordinateConverter;
    // event listeners/ binder
    private CopyOnWriteArraySet<EventListener> eventListeners = new CopyOnWriteArraySet<>();
    private final IBinder binder = new LocalBinder();
    // loggers
    private LocationLogger locationLogger;

    // lifecycle of the service
    private enum ServiceState {
        Idle,
        Created,
        Running,
        Destroyed,
    }

    public interface EventListener {
        // occurs on service lifecycle events
        void onEvent(String signal, @Nullable String description, @Nullable Object detail);
        // occurs on location changed
        boolean onLocationChanged(Location location);
    }

    // for bind registration
    public class LocalBinder extends Binder {
        // clients use this method to add listeners
        void addListener(EventListener listener) {
            // A non-empty set here means an earlier listener was never removed. It is logged and
            // kept.
            if (eventListeners.size() > 0) {
                logEvent("Service",
                        "Unbound plugin exists.");
            }
            eventListeners.add(listener);
            // if there is one or more bound activities
            if (eventListeners.size() > 0) {
                setActivityAlive(true);
            }
        }

        // clients use this method to remove listeners
        void removeListener(EventListener listener) {
            // Removing a listener leaves activityAlive as it is. It changes only on the next
            // dispatch or on task removal.
            eventListeners.remove(listener);
        }
    }

    private void logEvent(String Tag, String message) {
        locationLogger.logEvent(Tag + "@" + Integer.toHexString(hashCode()),
                message);
    }

    ///// abort() is triggered by the "ABORT" action, e.g. the abort button in the notification
    // reaction of abort is:
    // 1) stopSelf() to destroy current service
    // 2) notify listeners that the updates have been aborted
    private void abort() {
        // Does nothing in Idle or Destroyed, so a repeated ABORT is harmless.
        if (serviceState == ServiceState.Created || serviceState == ServiceState.Running) {
            stopSelf(); // safe in any thread
            // If one listener throws, the listeners after it are not told, but the abort still
            // completes.
            try {
                for(EventListener listener : eventListeners) {
                    listener.onEvent(
                        "Abort",
                        "Service is aborted",
                        null
                    );
                }
            } catch(Exception e) {
                logEvent("Service", e.toString());
            }
            logEvent("Service", "Aborted");
        }
    }

    ///// startTracking() is only triggered when onStartCommand() executes
    // reaction of startTracking is:
    // 1. first start, enter foreground and request updates
    // 2. non-first start, update notification and re-request update
    private void startTracking() {
        // Only the first start enters the foreground. Later starts refresh the notification and
        // the update request, and Idle or Destroyed states are ignored.
        if (serviceState == ServiceState.Created) {
            createNotificationChannel();
            // Id 5000 is shared with updateNotification() and the cancel in onDestroy(), so all
            // three must match.
            startForeground(5000, currentNotification());
            startLocationUpdates(freqInSeconds, freqInMeters);
            serviceState = ServiceState.Running;
        } else if (serviceState == ServiceState.Running) {
            updateNotification();
            // Requesting again with the same listener replaces the earlier request, so new
            // frequencies take effect without removing updates first.
            startLocationUpdates(freqInSeconds, freqInMeters);
        }
    }

    ///// stopUpdates() is triggered before onDestroy() completes
    private void stopUpdates() {
        logEvent("Service", "Updates stopped");
        locationManager.removeUpdates(this);
    }

    ///// update current notification content
    // reaction is on a specified id
    private void updateNotification() {
        notificationManager.notify(5000, currentNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        logEvent("Service", "onBind");
        return binder;
    }

    ///// onCreate() is only one time triggered when service is being created for the first time
    // reaction is:
    // 1. initialize objects that do not need to be changed unless instance re-creates.
    @Override
    public void onCreate() {
        // cache reusable objects
        final Context context = getApplicationContext();
        coordinateConverter = new CoordinateConverter(context);
        coordinateConverter.from(CoordinateConverter.CoordType.GPS);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationLogger = new LocationLogger(context);
        // update service state
        logEvent("Service", "Created");
        serviceState = ServiceState.Created;
    }

    ///// onDestroy() is only one time triggered when service is being destroyed
    // reaction is:
    // 1. release resources that is adopted in onCreate()
    @Override
    public void onDestroy() {
        // Updates stop before the listeners are cleared and the logger is closed, because
        // dispatchLocation() uses both. logEvent() also needs the logger, so close() comes last.
        stopUpdates();
        notificationManager.cancel(5000);
        eventListeners.clear();
        // update service state
        serviceState = ServiceState.Destroyed;
        logEvent("Service", "Destroyed");
        locationLogger.close();
        super.onDestroy();
    }

    ///// onLocationChanged() is trigger every time location update arrived
    // reaction is:
    // 1. if converting coordinate type to GCJ02, then convert it
    // 2. add "coordinateType" & "ageOfGPS" extra information to location
    // 3. dispatch converted location information to listeners
    @Override
    public void onLocationChanged(Location location) {
        if("gcj02".equals(coordinateType)) {
            Log.d(TAG, "raw location=" + location.getLatitude() + "," + location.getLongitude());
            try {
                Location converted = convertToGcj02(location);
                // Coordinates that come back unchanged are taken as outside the gcj02 range, and
                // the raw fix is sent labelled "wgs84".
                if( converted.getLatitude() == location.getLatitude()
                    && converted.getLongitude() == location.getLongitude()) {
                    Log.d(TAG, "out of gcj02 range.");
                    // return original if converting failed
                    dispatchLocation(location, "wgs84");
                } else {
                    dispatchLocation(converted, coordinateType);
                }
            } catch (Exception e) {
                // a failed conversion drops this update
                logEvent("Service", e.toString());
            }
        } else {
            dispatchLocation(location, coordinateType);
        }
    }

    ///// onProviderDisabled() not implemented yet
    @Override
    public void onProviderDisabled(String provider) { }

    ///// onProviderEnabled() not implemented yet
    @Override
    public void onProviderEnabled(String provider) { }

    ///// onStatusChanged() not implemented yet
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    ///// onStartCommand()
    // reaction is:
    // 1. log the action and extract parameters
    // 2. execute handling the action request
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction() == null? "NULL" : intent.getAction();
        Log.d(TAG, "Action=" + action);
        // Extras are read before the action is handled, so both start and abort see the newest
        // settings.
        readIntentExtras(intent);
        // Any action other than ABORT, including none, starts or refreshes tracking.
        switch (action) {
            case ABORT_ACTION:
                abort();
                break;
            default:
                startTracking();
                break;
        }
        // return value indicates what semantics the system should use for the service's current
        // started state. START_NOT_STICKY specify the system to not restart the service is it is
        // killed because of resources.
        return START_NOT_STICKY;
    }

    ///// onTaskRemoved() is triggered only when user swipe the activity from task page
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        logEvent("Service", "Task is removed");
        // Switches the notification to the detached texts.
        setActivityAlive(false);
    }

    ///// onUnbind() is only one time triggered when bounded service is being unbound
    @Override
    public boolean onUnbind(Intent intent) {
        logEvent("Service", "onUnbind");
        // Returning false means onRebind() is never called for later binds.
        return false;
    }

    ///// createNotificationChannel() is only triggered when start tracking
    private void createNotificationChannel() {
        // for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel = new NotificationChannel(channelId, title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            // disable sound/ light/ vibration for the channel
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            // register channel to manager
            notificationManager.createNotificationChannel(channel);
        }
    }

    ///// startLocationUpdates() is only triggered when start tracking
    @SuppressLint("MissingPermission")
    private void startLocationUpdates(double freqInSeconds, double freqInMeters) {
        logEvent("Service", "Updates started");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(false);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        // Seconds become milliseconds, e.g. 2.5 → 2500. A value of 0 sets no minimum time or
        // distance. Since this is called from onStartCommand(), the main looper delivers the
        // callbacks.
        locationManager.requestLocationUpdates(
            (long)(freqInSeconds * 1000),
            (float)freqInMeters,
            criteria,
            this,
            null /* use current thread */
        );
    }

    ///// readIntentExtras() will receive values from extras and update internal states
    private void readIntentExtras(Intent intent) {
        // Each setting changes only when its extra is present, so missing extras keep values from
        // earlier starts.
        if (intent.hasExtra("coordinate_type")) {
            coordinateType = intent.getStringExtra("coordinate_type");
            if (coordinateType == null) {
                coordinateType = "wgs84";
            }
        }
        if (intent.hasExtra("freq_in_meters")) {
            freqInMeters = intent.getDoubleExtra("freq_in_meters", 0.0);
        }
        if (intent.hasExtra("freq_in_seconds")) {
            freqInSeconds = intent.getDoubleExtra("freq_in_seconds", 0.0);
        }
        if (intent.hasExtra("icon_id")) {
            iconId = intent.getIntExtra("icon_id", android.R.drawable.star_on);
        }
        if (intent.hasExtra("channel_id")) {
            channelId = intent.getStringExtra("channel_id");
        }
        if (intent.hasExtra("channel_description")) {
            channelDescription = intent.getStringExtra("channel_description");
            if (channelDescription == null) {
                channelDescription = "default";
            }
        }
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
            if (title == null) {
                title = "No Title";
            }
        }
        if (intent.hasExtra("description")) {
            description = intent.getStringExtra("description");
            if (description == null) {
                description = "No Description";
            }
        }
        // The fallback uses the current title, so title must be read before title_on_detach; the
        // same applies to description.
        if (intent.hasExtra("title_on_detach")) {
            titleOnDetach = intent.getStringExtra("title_on_detach");
            if (titleOnDetach == null) {
                titleOnDetach = title;
            }
        }
        if (intent.hasExtra("description_on_detach")) {
            descriptionOnDetach = intent.getStringExtra("description_on_detach");
            if (descriptionOnDetach == null) {
                descriptionOnDetach = description;
            }
        }
        if (intent.hasExtra("abort_label")) {
            abortLabel = intent.getStringExtra("abort_label");
        }
        if (intent.hasExtra("activity_class")) {
            try {
                // On failure the previous activityClass stays, and the notification has no tap
                // action if none was ever resolved.
                activityClass = Class.forName(intent.getStringExtra("activity_class"));
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    ///// currentNotification() picks the attached or detached texts depending on activity state
    private Notification currentNotification() {
        return activityAlive? createNotification(title, description)
                : createNotification(titleOnDetach, descriptionOnDetach);
    }

    private Notification createNotification(String title, String description) {
        final Context context = getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // title, icon and text
        builder.setContentTitle(title).setSmallIcon(iconId).setContentText((CharSequence) description);
        if (activityClass != null) {
            final Intent intent = new Intent(context, activityClass);
            // Request codes 5000 and 5001 differ, so the tap and abort PendingIntents do not
            // replace each other.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 5000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // enable click event to jump on specific activity page
            builder.setContentIntent(pendingIntent);
        }
        // The abort button appears only when abort_label was given, and it sends ABORT back to
        // this service.
        if (abortLabel != null) {
            final Intent intent = new Intent(context, getClass());
            intent.setAction(ABORT_ACTION);
            final PendingIntent pendingIntent = PendingIntent.getService(context, 5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // set abort action
            builder.addAction(android.R.drawable.ic_media_pause, abortLabel, pendingIntent);
        }
        return builder.build();
    }

    ///// setActivityAlive()
    private void setActivityAlive(boolean aIsAlive) {
        // Reposts the notification only on a real change, not on every location.
        if (activityAlive != aIsAlive) {
            activityAlive = aIsAlive;
            logEvent("Service", activityAlive ? "Activity is alive" : "Activity is dead");
            // update notification on a specified id
            updateNotification();
        }
    }

    ///// convertToGcj02() using the coordinate converter
    // always returns a new instance holding the converted tuple
    private Location convertToGcj02(final Location original) throws Exception {
        DPoint input = new DPoint(original.getLatitude(), original.getLongitude());
        coordinateConverter.coord(input);
        final DPoint output = coordinateConverter.convert();
        // The copy keeps time, accuracy and elapsed-realtime fields; only latitude and longitude
        // are replaced.
        final Location converted = new Location(original);
        converted.setLatitude(output.getLatitude());
        converted.setLongitude(output.getLongitude());
        return converted;
    }

    ///// dispatchLocation() is triggered every time onLocationChanged() reflect new tuple
    private void dispatchLocation(Location location, String coordinateType) {
        Log.d(TAG, coordinateType + " " + location.getLatitude() + "," + location.getLongitude());
        final long nanoElapsed = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // E.g. 1,500,000,000 ns since the fix gives 1.5 s.
        final double ageOfGps = ((double)nanoElapsed / 1000 / 1000 / 1000);
        // write age of gps and coordinate type into extras
        final Bundle bundle = new Bundle();
        bundle.putString("coordinateType", coordinateType);
        bundle.putDouble("ageOfGPS", ageOfGps);
        location.setExtras(bundle);

        // handle location object to log module
        locationLogger.logLocation(location);
        try {
            // With no listeners, activityAlive is left unchanged.
            if(eventListeners.size() > 0) {
                boolean eventSent = false;
                for (EventListener listener : eventListeners) {
                    // The non-short-circuit |= still delivers to every listener after one returns
                    // true. The activity counts as alive if any listener returned true.
                    eventSent |= listener.onLocationChanged(location);
                }
                setActivityAlive(eventSent);
            }
        } catch (Exception e) {
            // A throwing listener ends the loop before setActivityAlive(), so the alive state is
            // left unchanged.
            logEvent("Service", e.toString());
        }
    }

    private static final String TAG = "LocationBackgroundService";
    private static final String ABORT_ACTION = "ABORT";
}
