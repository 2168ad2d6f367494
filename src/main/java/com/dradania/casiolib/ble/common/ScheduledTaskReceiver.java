package com.dradania.casiolib.ble.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.annotation.NonNull;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

/**
 * An implementation of {@link BroadcastReceiver} to invoke {@link ScheduledTaskService}.
 */
public class ScheduledTaskReceiver extends BroadcastReceiver {

    /**
     * Lock guarding the wake lock.
     */
    private final Object mWakeLockLock = new Object();

    /**
     * The service class.
     */
    private final Class<? extends Service> mServiceClass;

    /**
     * The wake lock.
     */
    private final PowerManager.WakeLock mWakeLock;

    /**
     * The timeout for the wake lock.
     */
    private final long mWakeLockTimeout;

    /**
     * Constructor
     *
     * @param aServiceClass The service class
     * @param aWakeLock The wake lock
     * @param aWakeLockTimeout The timeout for the wake lock
     */
    public ScheduledTaskReceiver(@NonNull final Class<? extends Service> aServiceClass,
        @NonNull final WakeLock aWakeLock,
        final long aWakeLockTimeout) {
        mServiceClass = aServiceClass;
        mWakeLock = aWakeLock;
        mWakeLockTimeout = aWakeLockTimeout;
    }

    @Override
    public void onReceive(@NonNull final Context aContext, @NonNull final Intent aIntent) {
        boolean lIsApplicationInForeground = false;
        boolean lIsServiceForeground = false;
        boolean lIsIgnoringBatteryOptimizations = false;
        Log.d(Tag.OTHER, "ScheduledTaskReceiver.onReceive() action=" + aIntent.getAction() + ", type=" + aIntent.getType());

        // Release before re-acquiring so each broadcast restarts the timeout from now instead of
        // stacking a second acquisition; a lock still held from an earlier broadcast would
        // otherwise outlive its task. The same lock object guards releaseWakeLock().
        synchronized (mWakeLockLock) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock.acquire(mWakeLockTimeout);
        }

        // The service is started if any one of these three is true.
        lIsApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        lIsServiceForeground = GattClientService.mIsForeground;
        PowerManager lPowerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        lIsIgnoringBatteryOptimizations = lPowerManager.isIgnoringBatteryOptimizations(aContext.getPackageName());

        /*
         * The service is started only while the application or the GATT client service is in foreground,
         * or while battery optimizations are ignored for this package.
         */
        if (!lIsApplicationInForeground
            && !lIsServiceForeground
            && !lIsIgnoringBatteryOptimizations) {
            Log.w(Tag.OTHER, "ScheduledTaskReceiver.onReceive() does not call startService().");
        } else {
            // The copy keeps the broadcast's action and MIME type. onStartCommand looks the task
            // up by that type, and setClass makes the intent explicit for the concrete service.
            Intent lServiceIntent = new Intent(aIntent);
            lServiceIntent.setClass(aContext, mServiceClass);
            Log.d(Tag.OTHER, "ScheduledTaskReceiver.onReceive() call startService(). serviceIntent=" + lServiceIntent +
                ", isApplicationInForeground=" + lIsApplicationInForeground +
                ", GattClientService.mIsForeground=" + GattClientService.mIsForeground + ", isIgnoringBatteryOptimizations=" + lIsIgnoringBatteryOptimizations);
            aContext.startService(lServiceIntent);
        }
    }

    /**
     * Releases the wake lock.
     */
    public void releaseWakeLock() {
        // Shares the lock with onReceive so a release cannot interleave with the
        // release-then-acquire there. The isHeld check avoids releasing a lock that is not held,
        // which throws.
        synchronized (mWakeLockLock) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
