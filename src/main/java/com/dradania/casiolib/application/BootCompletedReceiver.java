/*
 * Broadcast receiver that, for whatever intent it receives, starts the library's foreground
 * service through CasioLibUtil and passes along the intent's action. On Android 15 and newer, it
 * only logs a warning and returns when the Bluetooth connect permission is missing.
 */
package com.dradania.casiolib.application;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        Log.d(Log.Tag.OTHER, "BootCompletedReceiver.onReceive() aIntent=" + aIntent);

        Log.d(Log.Tag.OTHER, "WAC-11062 Case=B" + " startForegroundService()");
        // The inner if has no braces of its own, so the early return happens only when the SDK is
        // at least VANILLA_ICE_CREAM and BLUETOOTH_CONNECT is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            if ((ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))
            {
                Log.w(Log.Tag.OTHER, "BootCompletedReceiver.onReceive()  can't call CasioLibUtil.startForegroundService() because no foreground service type.");
                return;
            }
        // True from Android 10 (Q) onward; a device on SDK 28, for example, passes false.
        boolean hasServiceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        CasioLibUtil.startForegroundService(aContext,
                aIntent.getAction(),
                true,
                false,
                false,
                hasServiceType);
    }

}
