package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;

class WatchDataWriter$19$2 implements Runnable
{
    final WatchDataWriter$19 this$1;
    final byte[] val$nextWriteData;

    public WatchDataWriter$19$2(final WatchDataWriter$19 handler, final byte[] nextWriteData) {
        this.this$1 = handler;
        this.val$nextWriteData = nextWriteData;
    }
    
    @Override
    public void run() {
        // Runs 50 ms after the transaction was restarted because the current position had no data.
        // Nothing is sent if the handler closed in the meantime.
        if (!WatchDataWriter$19.isClosed(this.this$1)) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
            this.this$1.this$0.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.val$nextWriteData));
        }
    }
}
