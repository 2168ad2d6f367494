package com.dradania.casiolib.ble.client;

class WatchDataWriter$24$1
    implements Runnable
{

    final WatchDataWriter$24 this$1;
    final byte val$writeData[];

    public void run()
    {
        // This runs after a delay, so it checks first and drops the chunk if the transaction has
        // closed.
        if (!WatchDataWriter$24.isClosed(this$1))
        {
            this$1.outerWriter.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(val$writeData));
        }
    }

    public WatchDataWriter$24$1(WatchDataWriter$24 handler, byte abyte0[])
    {
        this$1 = handler;
        val$writeData = abyte0;
    }
}
