package com.dradania.casiolib.ble.client;

/**
 * Delayed rewrite of val$nextWriteData that restarts the transaction when no notification arrived.
 */
class BleConfigurationAirDataSequence$31$6 implements Runnable {
    final byte[] val$nextWriteData;
    final BleConfigurationAirDataSequence$31 this$1;

    public BleConfigurationAirDataSequence$31$6(BleConfigurationAirDataSequence$31 outer, byte[] nextWriteData) {
        this.this$1 = outer;
        this.val$nextWriteData = nextWriteData;
    }

    @Override
    public void run() {
        // Skipped once the sequence is closed, so a late post does not restart a finished
        // transaction.
        if (BleConfigurationAirDataSequence$31.isClosed(this.this$1)) {
            return;
        }
        BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.DEBUG, null, this.this$1.val$aWriteDataInfo.mDataType.getGlobalType(), "handleMessage() restart transaction for no notification.");
        RemoteCasioWatchFeaturesService.ConvoyData createFromAirData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.val$nextWriteData);
        BleConfigurationAirDataSequence.writeConvoy(this.this$1.this$0, createFromAirData);
    }
}
