package com.dradania.casiolib.ble.client;

class WatchDataWriter$23$1
    implements Runnable
{

    final WatchDataWriter$23 this$1;
    final byte val$writeData[];

    public void run()
    {
        // This runs after a delay, so it checks first and drops the chunk if the transaction has
        // closed.
        if (!WatchDataWriter$23.isClosed(this$1))
        {
            this$1.this$0.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(val$writeData));
        }
    }

    public WatchDataWriter$23$1(WatchDataWriter$23 handler, byte abyte0[])
    {
        this$1 = handler;
        val$writeData = abyte0;
    }
}
