package com.dradania.casiolib.gts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class TimezoneChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Passes a zone change (from the OS, or replayed by GTSClock after a disconnect) on to
        // GattClientService as a GTS command, with the automatic time zone setting and the zone
        // ids the broadcast carries.
        Log.d(Log.Tag.GTS, "TimezoneChangedReceiver#onReceive() action=" + intent.getAction());

        Intent commandIntent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
        commandIntent.setClass(context, GattClientService.class);
        commandIntent.putExtra("action", intent.getAction());
        commandIntent.putExtra("isAutoTimeZone",
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1) != 0);
        if (intent.hasExtra(Intent.EXTRA_TIMEZONE)) {
            commandIntent.putExtra(Intent.EXTRA_TIMEZONE, intent.getStringExtra(Intent.EXTRA_TIMEZONE));
        }
        if (intent.hasExtra("time-zone-before")) {
            commandIntent.putExtra("time-zone-before", intent.getStringExtra("time-zone-before"));
        }

        CasioLibUtil.sendCommandToGattClientService(context, commandIntent);
    }
}
