package com.dradania.casiolib.ble.client;

class WatchDataWriter$19$3 implements Runnable
{
    final WatchDataWriter$19 this$1;

    public WatchDataWriter$19$3(final WatchDataWriter$19 handler) {
        this.this$1 = handler;
    }

    @Override
    public void run() {
        if (WatchDataWriter$19.isClosed(this.this$1)) {
            return;
        }
        // Runs one second after a sector restart and sends request code 6. It sends nothing once
        // the handler has closed.
        this.this$1.this$0.requestWriteDataRequestSP((byte)6, this.this$1.aWriteDataInfo.mDataType.getDrspCategories());
    }
}
