/*
 * Resends a held slice as a convoy write to restart the transaction after no notification arrived,
 * doing nothing once the handler this$1 is closed.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;

class WatchDataWriter$20$2
    implements Runnable
{

    final WatchDataWriter$20 this$1;
    final byte val$nextWriteData[];

    public void run()
    {
        // Checked at run time, so a close between posting and running skips both the log and the
        // write.
        if (!WatchDataWriter$20.isClosed(this$1))
        {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
            this$1.this$0.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(val$nextWriteData));
        }
    }

    public WatchDataWriter$20$2(WatchDataWriter$20 handler, byte abyte0[])
    {
        this$1 = handler;
        val$nextWriteData = abyte0;
    }
}
