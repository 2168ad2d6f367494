package com.dradania.casiolib.ble.client;

/**
 * Delayed data request write with code 6, using the categories of the current data type.
 */
class BleConfigurationAirDataSequence$31$9 implements Runnable {
    final BleConfigurationAirDataSequence$31 this$1;

    public BleConfigurationAirDataSequence$31$9(BleConfigurationAirDataSequence$31 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Skipped once the sequence is closed.
        if (BleConfigurationAirDataSequence$31.isClosed(this.this$1)) {
            return;
        }
        BleConfigurationAirDataSequence.writeDataRequestSP(this.this$1.this$0, (byte) 6, BleConfigurationAirDataSequence.WriteAirDataType.getDrspCategoriesOf(this.this$1.val$aWriteDataInfo.mDataType));
    }
}
