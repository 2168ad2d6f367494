package com.dradania.casiolib.ble.client;

/**
 * Delayed write of val$writeData as a convoy for the current data type.
 */
class BleConfigurationAirDataSequence$31$5 implements Runnable {
    final byte[] val$writeData;
    final BleConfigurationAirDataSequence$31 this$1;

    public BleConfigurationAirDataSequence$31$5(BleConfigurationAirDataSequence$31 outer, byte[] writeData) {
        this.this$1 = outer;
        this.val$writeData = writeData;
    }

    @Override
    public void run() {
        // Skipped once the sequence is closed, so a late post cannot write after teardown.
        if (BleConfigurationAirDataSequence$31.isClosed(this.this$1)) {
            return;
        }
        BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.DEBUG, "11", this.this$1.val$aWriteDataInfo.mDataType.getGlobalType(), "");
        RemoteCasioWatchFeaturesService.ConvoyData createFromAirData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.val$writeData);
        BleConfigurationAirDataSequence.writeConvoy(this.this$1.this$0, createFromAirData);
    }
}
