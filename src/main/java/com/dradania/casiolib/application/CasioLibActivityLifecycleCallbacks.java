/*
 * Tracks how many activities are started so the library can tell when the app moves to the
 * foreground or background, and remembers the most recent activity. On each change it switches the
 * stored auto-connect and scan-mode settings, reloads the GATT service's scan connector,
 * broadcasts UPDATE_PERMISSION to the service's own package, switches companion observation, and
 * tells every connect watch client. The GATT service and notification listener come in through
 * setters; while either is null, the steps that need it are skipped.
 */
package com.dradania.casiolib.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.location.LocationBackground;
import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.List;

public class CasioLibActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    private final Context mContext;

    private GattClientService    mGattClientService = null;
    /**
     * Rises on each start and falls on each stop; going from 0 to 1 means foreground and from 1 to
     * 0 means background. Switching from activity A to B starts B (count 2) before A stops (count
     * 1), so no change is reported.
     */
    private int mStartedActivityCount = 0;
    /**
     * Updated on create, start and resume; it is not cleared when an activity is destroyed.
     */
    private Activity    currentActivity;

    private CasioLibNotificationListenerService mNotificationListenerService = null;

    public CasioLibActivityLifecycleCallbacks(Context aContext)
    {
        mContext = aContext;
    }

    public void setGattClientService(GattClientService GattClientService) {
        this.mGattClientService = GattClientService;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        currentActivity = activity;
        mStartedActivityCount++;
        if (mStartedActivityCount == 1) {
            onApplicationForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = activity;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // permitedの場合、ローケーションサービス要求(11）があったらキャンセルする
            CasioLibUtil.cancelNotifyMessage(activity, 11);
        }
        // Notification 12 is cancelled only on Android 12 (S) and later, and only once
        // BLUETOOTH_CONNECT is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                CasioLibUtil.cancelNotifyMessage(activity, 12);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        mStartedActivityCount--;
        if (mStartedActivityCount == 0) {
            onApplicationBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    private void onApplicationForeground() {

        Log.d(Log.Tag.USER, "onApplicationForeground() mGattClientService=" + ((mGattClientService == null) ? "(null)." : "not null."));

        {   // set to ForeGround mode
            // Foreground turns auto-connect off and uses low-latency scanning. Each enabled
            // setting reloads the scan connector on its own, so the connector reloads twice when
            // both are enabled.
            if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
                CasioLibPrefs.setUseAutoConnect(mContext, false);
                if (mGattClientService != null) {
                    mGattClientService.reloadScanConnector();
                }
            }
            if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
                CasioLibPrefs.setScanMode(mContext, ScanSettings.SCAN_MODE_LOW_LATENCY);
                if (mGattClientService != null) {
                    mGattClientService.reloadScanConnector();
                }
            }
        }
        // setPackage limits delivery of the broadcast to receivers in the service's own package.
        if (mGattClientService != null) {
            Intent broadcast = new Intent("com.dradania.casiolib.action.UPDATE_PERMISSION");
            broadcast.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(broadcast);
        }

        if (mGattClientService != null) {
            // Companion association observation is stopped while the app is in the foreground and
            // started again when it goes to the background.
            if (CasioLibUtil.isUseCompanion()) {
                mGattClientService.stopObservingAllAssociations();
            }

            // The country judgment server update is started only on the foreground path.
            mGattClientService.getCountryJudgmentServer().startAlwaysUpdateIfNeeded();
            List<ConnectWatchClient> connectWatchClientList = mGattClientService.getConnectWatchClientList();
            for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
                connectWatchClient.onApplicationForeground();
            }
        }
        if (mNotificationListenerService != null) {
            mNotificationListenerService.registerPhoneStateListener();
        }

    }


    private void onApplicationBackground() {

        Log.d(Log.Tag.USER, "onApplicationBackground()");

        {   // set to BackGround mode
            // Background does the reverse of foreground: auto-connect on and low-power scanning.
            if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
                CasioLibPrefs.setUseAutoConnect(mContext, true);
                if (mGattClientService != null) {
                    mGattClientService.reloadScanConnector();
                }
            }
            if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
                CasioLibPrefs.setScanMode(mContext, ScanSettings.SCAN_MODE_LOW_POWER);
                if (mGattClientService != null) {
                    mGattClientService.reloadScanConnector();
                }
            }
        }
        if (mGattClientService != null) {
            Intent broadcast = new Intent("com.dradania.casiolib.action.UPDATE_PERMISSION");
            broadcast.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(broadcast);
        }

        if (mGattClientService == null) {
            Log.d(Log.Tag.USER, "onApplicationBackground() GattClientService is null");
        }
        if (mGattClientService != null) {

            if (CasioLibUtil.isUseCompanion()) {
                // The "private/scan" job is cancelled before observation of all associations
                // starts.
                mGattClientService.cancel("private/scan");
                mGattClientService.startObservingAllAssociations();
            }

            List<ConnectWatchClient> connectWatchClientList = mGattClientService.getConnectWatchClientList();
            for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
                connectWatchClient.onApplicationBackground();
            }

            // When location access is not permitted, a fallback notification is posted for mission
            // logging and another for run mode, whichever is running; both use ID 14.
            if (!mGattClientService.isLocationAccessPermitted()) {
                LocationBackground locationBackground = mGattClientService.getLocationBackground();
                if(locationBackground.isMissionLogRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_mission_log),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }
                if(locationBackground.isRunModeRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_running),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }
            }
        }

    }

    /**
     * True while at least one activity is between start and stop.
     */
    public boolean isApplicationInForeground() {
        return mStartedActivityCount > 0;
    }


    public void setNotificationListenerService(CasioLibNotificationListenerService listenerService) {
        this.mNotificationListenerService = listenerService;
    }
}
