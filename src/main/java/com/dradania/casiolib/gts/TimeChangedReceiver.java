/*
 * Forwards a time-change broadcast: builds a GTS_COMMAND intent aimed at GattClientService, copies
 * the received action into its "action" extra, and hands it to CasioLibUtil for delivery.
 */
package com.dradania.casiolib.gts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class TimeChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Passes the broadcast's action on to GattClientService as a GTS command.
        Log.d(Log.Tag.GTS, "TimeChangedReceiver#onReceive() action=" + intent.getAction());

        Intent commandIntent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
        // An explicit class makes the command go to GattClientService itself, not to whatever
        // matches the action.
        commandIntent.setClass(context, GattClientService.class);
        commandIntent.putExtra("action", intent.getAction());

        CasioLibUtil.sendCommandToGattClientService(context, commandIntent);
    }
}
