/*
 * Relays a time-correction update request by wrapping its "reason" string in a GTS_COMMAND intent
 * addressed to GattClientService and sending it through CasioLibUtil; a missing reason travels on
 * as null.
 */
package com.dradania.casiolib.gts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class TimeCorrectInfoUpdateRequestReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Passes the update request's "reason" extra on to GattClientService as a GTS command.
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver#onReceive() reason=" + intent.getStringExtra("reason"));

        Intent commandIntent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
        // The explicit class routes the command to GattClientService alone.
        commandIntent.setClass(context, GattClientService.class);
        commandIntent.putExtra("reason", intent.getStringExtra("reason"));

        CasioLibUtil.sendCommandToGattClientService(context, commandIntent);
    }
}
