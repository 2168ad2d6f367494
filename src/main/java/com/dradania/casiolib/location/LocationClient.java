/*
 * Gets a device location either from cached fixes or from live provider requests. The static path
 * takes the last known fix of each enabled provider, picks the newest by its elapsed-realtime
 * stamp, and drops it if it is older than the caller's limit. The instance path, loadLocation,
 * first asks the network provider under a timeout. On a null result or a timeout it falls back to
 * a one-shot GPS request with its own timeout. Fixes and timeouts both run on the Looper of the
 * constructor's Handler, and whichever comes first cancels the other, so each request ends with
 * one result.
 */
package com.dradania.casiolib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationClient {
    private static final String CLASS_NAME = "LocationClient";

    /**
     * Receives the outcome of a load; the location is null when permission is missing, the
     * provider is absent or disabled, or the timeout fires first.
     */
    public interface IOnGpsLoadListener {
        void onLoad(Location aLocation);
    }

    /**
     * Returns null when the location system service cannot be obtained; otherwise the private
     * overload decides, with aExpiredTimeMil as the maximum accepted age in milliseconds.
     */
    public static Location getLastKnownLocation(Context aContext, long aExpiredTimeMil) {
        //GPSも含めて最後に測位した位置情報を利用する
        LocationManager locationManager = (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) { return null; }

        return LocationClient.getLastKnownLocation(aContext, locationManager, aExpiredTimeMil);
    }

    /**
     * Needs fine or coarse permission, else returns null. It gathers the non-null cached fixes,
     * sorts them newest first, takes the head and rejects it when its age is negative or above the
     * limit. Example: with a limit of 60000 and a newest fix 90 s old, elapsedDiffMil is 90000,
     * which is above 60000, so the result is null.
     */
    private static Location getLastKnownLocation(Context aContext, LocationManager aLocationManager, long aExpiredTimeMil) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation() aExpiredTimeMil=" + aExpiredTimeMil);
        if (!LocationClient.checkSelfPermission(aContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation permission is denied.");
            return null;
        }
        // Passing true restricts the loop to enabled providers, so cached fixes of disabled
        // providers are never considered.
        List<String> providers = aLocationManager.getProviders(true);

        List<Location> locations = new ArrayList<>();
        for (String provider : providers) {
            Location loc = aLocationManager.getLastKnownLocation(provider);
            Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation(" + provider + ")=" + loc);
            if(loc != null){
                locations.add(loc);
            }
        }

        Location bestLocation = null;
        if(!locations.isEmpty()){
            //測位された時間の新しい順にソートするComparator
            Comparator<Location> comparator = new Comparator<Location>(){
                // The order is reversed on purpose: a later stamp compares as smaller, so the
                // newest fix comes first. Example: compare(5e9, 9e9) returns 1, placing the 9e9
                // fix ahead.
                public int compare(Location aLhs, Location aRhs) {
                    long lhsLocTime = aLhs.getElapsedRealtimeNanos();
                    long rhsLocTime = aRhs.getElapsedRealtimeNanos();
                    if (lhsLocTime < rhsLocTime) {
                        return 1;
                    } else if (lhsLocTime == rhsLocTime) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            };

            Collections.sort(locations, comparator);
            long nowNanoSec = SystemClock.elapsedRealtimeNanos();
            // This loop only logs each fix's age in seconds; the choice is made by the sort.
            for (Location loc : locations) {
                long locPassedTime = nowNanoSec - loc.getElapsedRealtimeNanos();
                Log.d(Log.Tag.OTHER, CLASS_NAME + " provider=" + loc.getProvider()
                        + ", locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
            }
            bestLocation = locations.get(0);
        }

        if (bestLocation == null) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location not found.");
        } else {
            // Both values are on the since-boot elapsed clock, so changing the wall clock does not
            // change the computed age; getTime() is only logged.
            long elapsedTime = TimeUnit.NANOSECONDS.toMillis(bestLocation.getElapsedRealtimeNanos());
            long currentTime = android.os.SystemClock.elapsedRealtime();
            long elapsedDiffMil = currentTime - elapsedTime;
            Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location provider=" + bestLocation.getProvider()
                    + " time=" + bestLocation.getTime()
                    + " elapsedDiffMill=" + elapsedDiffMil);
            // A fix stamped later than the current elapsed time gives a negative age and is
            // rejected like an expired one.
            if (elapsedDiffMil < 0 || elapsedDiffMil > aExpiredTimeMil) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location invalid");
                bestLocation = null;
            }
        }

        return bestLocation;
    }





    private final Context mContext;
    /**
     * Can be null when the system service is unavailable, which is why loadLocation and
     * startGPSLocation check it first.
     */
    private final LocationManager mLocationManager;
    /**
     * Its Looper receives both the provider callbacks and the posted timeout task, so the two
     * never run at the same time.
     */
    private final Handler mHandler;

    public LocationClient( Context aContext,
                           Handler aHandler) {
        mContext         = aContext;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mHandler         = aHandler;
    }

    /**
     * Either grant is enough, so a coarse-only grant still lets the GPS and network requests go
     * ahead.
     */
    private static boolean checkSelfPermission(Context aContext) {
        return ContextCompat.checkSelfPermission(aContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(aContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One-shot GPS request. A missing provider or missing permission reports null to the listener
     * at once. Otherwise it asks for updates every 1000 ms with no minimum distance and posts the
     * timeout. The first fix, a provider-disabled callback or the timeout ends the request, and
     * each path removes the other.
     */
    @SuppressLint("MissingPermission")
    private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener, long aTimeout) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation() Start! aTimeout=" + aTimeout);

        if (mLocationManager == null || !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            Log.d(Log.Tag.OTHER, "GPS provider is not available");
            aGpsLoadListener.onLoad(null);
            return;
        }

        if (!checkSelfPermission(mContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }

        // The enabled state is only logged; a disabled GPS provider does not stop the request at
        // this point.
        Log.d(Log.Tag.OTHER, CLASS_NAME + " providerEnabled=" + mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        LocationTimeoutTask locationTimeoutTask = new LocationTimeoutTask() {
            @Override
            public void onTimeout() {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation() onTimeout!");
                aGpsLoadListener.onLoad(null);
            }
        };

        LocationListener gpsLocListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onLocationChanged");
                // The timeout is removed before the result is delivered, so the listener does not
                // also get a null from onTimeout later.
                LocationClient.getHandler(LocationClient.this).removeCallbacks(locationTimeoutTask);
                LocationClient.getLocationManager(LocationClient.this).removeUpdates(this);
                aGpsLoadListener.onLoad(aLocation);
            }

            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onProviderDisabled");
                LocationClient.getHandler(LocationClient.this).removeCallbacks(locationTimeoutTask);
                LocationClient.getLocationManager(LocationClient.this).removeUpdates(this);
                aGpsLoadListener.onLoad(null);
            }

            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onProviderEnabled");
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onStatusChanged");
            }
        };
        // This must happen before posting, because run() unregisters exactly the listener stored
        // here.
        locationTimeoutTask.setLocationListenerAndCallback(gpsLocListener, aGpsLoadListener);

        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocListener, mHandler.getLooper());
        mHandler.postDelayed(locationTimeoutTask, aTimeout);
    }

    /**
     * Same pattern as the GPS request, but the timeout task comes from the caller, so the caller
     * decides what a timeout leads to. Unlike the GPS variant it does not check mLocationManager
     * for null; loadLocation does that before calling.
     */
    @SuppressLint("MissingPermission")
    private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener, final LocationTimeoutTask aTimeoutTask, long aTimeout) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() Start! aTimeout=" + aTimeout);

        if (!checkSelfPermission(mContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }

        if (!mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            Log.d(Log.Tag.OTHER, "Network provider is not available");
            aGpsLoadListener.onLoad(null);
            return;
        }

        Log.d(Log.Tag.OTHER, CLASS_NAME + " providerEnabled=" + mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        LocationListener networkLocListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onLocationChanged");
                LocationClient.getHandler(LocationClient.this).removeCallbacks(aTimeoutTask);
                LocationClient.getLocationManager(LocationClient.this).removeUpdates(this);
                aGpsLoadListener.onLoad(aLocation);
            }

            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onProviderDisabled");
                LocationClient.getHandler(LocationClient.this).removeCallbacks(aTimeoutTask);
                LocationClient.getLocationManager(LocationClient.this).removeUpdates(this);
                aGpsLoadListener.onLoad(null);
            }

            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onProviderEnabled");
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onStatusChanged");
            }
        };

        // Links the task to this listener so that a timeout unregisters the network updates before
        // its onTimeout runs.
        aTimeoutTask.setLocationListenerAndCallback(networkLocListener, aGpsLoadListener);

        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkLocListener, mHandler.getLooper());
        mHandler.postDelayed(aTimeoutTask, aTimeout);
    }

    /**
     * aTimeout bounds the network phase and aGPSTimeout bounds the GPS fallback, so the worst-case
     * wait is about their sum. Example: 10000 and 30000 give up to about 40 s before the listener
     * receives null.
     */
    public void loadLocation( final IOnGpsLoadListener aListener, long aTimeout, final long aGPSTimeout) {
        if (mLocationManager == null) {
            aListener.onLoad(null);
            return;
        }

        Log.d(Log.Tag.OTHER, CLASS_NAME + " loadLocation Start!");

        // Wraps the caller's listener: a network fix passes straight through, while a null (no
        // permission, no provider, or provider disabled) starts the GPS phase.
        IOnGpsLoadListener nwListener = new IOnGpsLoadListener() {
            @Override
            public void onLoad(Location aLocation) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() onLoad aLocation=" + aLocation);
                if (aLocation == null) {
                    LocationClient.requestGpsLocation(LocationClient.this, aListener, aGPSTimeout);
                } else {
                    aListener.onLoad(aLocation);
                }
            }
        };

        // By the time onTimeout runs, run() has already removed the network listener, so a late
        // network fix cannot deliver a second result after the GPS phase starts.
        LocationTimeoutTask locationTimeoutTask = new LocationTimeoutTask() {
            @Override
            public void onTimeout() {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() onTimeout()");
                LocationClient.requestGpsLocation(LocationClient.this, aListener, aGPSTimeout);
            }
        };

        startNetworkLocation(nwListener, locationTimeoutTask, aTimeout);
    }

    /**
     * Lets the anonymous listeners start the private GPS request through the client instance.
     */
    public static void requestGpsLocation( final LocationClient aLocationClient,
                                           final IOnGpsLoadListener aLoadListener,
                                           long aTimeout) {
        aLocationClient.startGPSLocation(aLoadListener, aTimeout);
    }

    public static Handler getHandler( LocationClient aLocationClient) {
        return aLocationClient.mHandler;
    }

    public static LocationManager getLocationManager( LocationClient aLocationClient) {
        return aLocationClient.mLocationManager;
    }


    /**
     * An inner class, so run() can reach the enclosing client's LocationManager. It is posted to
     * the handler as a timeout: run() first unregisters the listener passed to
     * setLocationListenerAndCallback, then calls the subclass's onTimeout.
     */
    public abstract class LocationTimeoutTask implements Runnable {
        private LocationListener    mLocationListener;
        protected IOnGpsLoadListener mGpsLoadListener;

        public abstract void onTimeout();

        @SuppressLint("MissingPermission")
        @Override
        public final void run() {
            Log.d(Log.Tag.OTHER, CLASS_NAME + "#run()");
            getLocationManager(LocationClient.this).removeUpdates(mLocationListener);
            onTimeout();
        }

        public final void setLocationListenerAndCallback(LocationListener aListener, IOnGpsLoadListener aCallback) {
            mLocationListener = aListener;
            mGpsLoadListener = aCallback;
        }
    }
}
