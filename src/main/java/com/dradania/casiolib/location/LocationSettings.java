/*
 * Tracks whether system location is switched on and tells registered listeners when that changes.
 * A receiver registered in the constructor listens for location-mode broadcasts, rereads the
 * current state, and forwards it only when it differs from the last state it forwarded, so
 * repeated broadcasts without a real change produce no callbacks. Listeners live in a
 * copy-on-write list, so adding or removing one during dispatch does not disturb the loop. The
 * receiver stays registered until close().
 */
package com.dradania.casiolib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationSettings {

    private final Context mContext;
    private final List<IOnStateChangeListener> mListeners;

    private final BroadcastReceiver mModeChangedReceiver = new BroadcastReceiver() {

        // Starts as NONE, so the first broadcast always notifies, whichever state it reports.
        private LastNotifyState mLastNotifyState = LastNotifyState.NONE;

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Example: the state is NONE and a broadcast finds location on, so listeners get true
            // and the state becomes ENABLED. A second broadcast that still finds it on returns
            // without notifying.
            boolean isEnabled = isEnabled();
            if (    (mLastNotifyState == LastNotifyState.ENABLED && isEnabled)
                ||  (mLastNotifyState == LastNotifyState.DISABLED && !isEnabled)) {
                // do nothing
                return;
            }
            mLastNotifyState = isEnabled ? LastNotifyState.ENABLED : LastNotifyState.DISABLED;

            for (IOnStateChangeListener listener : mListeners) {
                listener.onSettingsStateChange(isEnabled);
            }
        }
    };

    public LocationSettings(Context aContext) {
        mContext = aContext;
        mListeners = new CopyOnWriteArrayList<>();

        // Registration happens on construction with the given context; the same context is used to
        // unregister in close().
        ContextCompat.registerReceiver(mContext, mModeChangedReceiver,
                            new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                            Context.RECEIVER_EXPORTED);
    }

    public void close() {
        mContext.unregisterReceiver(mModeChangedReceiver);
    }

    public void addListener(IOnStateChangeListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IOnStateChangeListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * From SDK 28 it asks LocationManager directly; below that it reads the secure LOCATION_MODE
     * setting.
     */
    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT >= 28) {
            return isEnabledSince28();
        } else {
            return isEnabledBefore27();
        }
    }

    /**
     * Any of the three active modes counts as enabled. Any other value, or a missing setting,
     * gives false.
     */
    public boolean isEnabledBefore27() {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return true;
            default:
                return false;
        }
    }

    /**
     * isLocationEnabled exists only from API 28, so this should only be reached through isEnabled
     * on such devices.
     */
    public boolean isEnabledSince28() {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
    }


    /**
     * NONE holds only until the first broadcast; after that the receiver keeps ENABLED or
     * DISABLED.
     */
    public enum LastNotifyState {
        NONE,
        ENABLED,
        DISABLED
    }

    public interface IOnStateChangeListener {
        void onSettingsStateChange(boolean aIsEnabled);
    }

}
