package com.dradania.casiolib.ble.client;

class WatchDataWriter$19$1 implements Runnable
{
    final WatchDataWriter$19 this$1;
    final byte[] val$writeData;

    public WatchDataWriter$19$1(final WatchDataWriter$19 handler, final byte[] writeData) {
        this.this$1 = handler;
        this.val$writeData = writeData;
    }
    
    @Override
    public void run() {
        // Closing is checked when the 50 ms delay ends, so a chunk queued before the handler
        // closed is never sent.
        if (!WatchDataWriter$19.isClosed(this.this$1)) {
            this.this$1.this$0.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.val$writeData));
        }
    }
}
