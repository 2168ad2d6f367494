/*
 * Handles the broadcast sent when this app's package is replaced by restarting the library's
 * foreground service through CasioLibUtil; any other action is only logged as a warning.
 */
package com.dradania.casiolib.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * This receiver is for handling ACTION_MY_PACKAGE_REPLACED
 * to restart the application and notification
 *
 */
public class MyPackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context aContext, final Intent aIntent) {
		Log.d(Log.Tag.OTHER, "MyPackageReplacedReceiver.onReceive() intent=" + aIntent);
		final String action = aIntent.getAction();
		// Calling equals on the constant keeps a null action from throwing, so a null action falls
		// through to the warning branch.
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			Log.d(Log.Tag.OTHER, "WAC-11062 Case=C startForegroundService()");
			CasioLibUtil.startForegroundService(aContext, "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", true, false, false, true);
		} else {
			Log.w(Log.Tag.OTHER, "MyPackageReplacedReceiver.onReceive() unexpected action=" + action);
		}
	}
}
