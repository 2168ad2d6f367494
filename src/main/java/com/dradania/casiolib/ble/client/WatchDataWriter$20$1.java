/*
 * Sends one prepared slice as a convoy write through the outer writer, unless the handler this$1
 * has already closed.
 */
package com.dradania.casiolib.ble.client;

class WatchDataWriter$20$1
    implements Runnable
{

    final WatchDataWriter$20 this$1;
    final byte val$writeData[];

    public void run()
    {
        // The check happens when the runnable runs, so a close during the post delay drops the
        // send.
        if (!WatchDataWriter$20.isClosed(this$1))
        {
            this$1.this$0.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(val$writeData));
        }
    }

    public WatchDataWriter$20$1(WatchDataWriter$20 handler, byte abyte0[])
    {
        this$1 = handler;
        val$writeData = abyte0;
    }
}
