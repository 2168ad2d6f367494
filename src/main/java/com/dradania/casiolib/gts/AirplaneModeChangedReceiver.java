/*
 * Forwards a received broadcast to GattClientService as a GTS_COMMAND intent. The original action
 * goes into the "action" extra, and the boolean "state" extra goes into "state", defaulting to
 * false when it is missing. CasioLibUtil.sendCommandToGattClientService then delivers the command.
 */
package com.dradania.casiolib.gts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class AirplaneModeChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(Log.Tag.GTS, "AirplaneModeChangedReceiver#onReceive() action=" + intent.getAction());

        Intent commandIntent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
        // setClass makes the intent explicit, so only GattClientService can receive it.
        commandIntent.setClass(context, GattClientService.class);
        commandIntent.putExtra("action", intent.getAction());
        commandIntent.putExtra("state", intent.getBooleanExtra("state", false));

        CasioLibUtil.sendCommandToGattClientService(context, commandIntent);
    }
}
