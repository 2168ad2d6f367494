package com.dradania.casiolib.ble.client;

import android.os.Handler;

/**
 * Write callback. A COMPLETED state does nothing. Any other state restores the data request
 * categories and handler for the current data type, logs a warning, then sends message 999.
 */
class BleConfigurationAirDataSequence$31$11 implements BleConfigurationAirDataSequence.IOnWriteCallback {
    final Handler val$handler;
    final BleConfigurationAirDataSequence$31 this$1;

    public BleConfigurationAirDataSequence$31$11(BleConfigurationAirDataSequence$31 outer, Handler handler) {
        this.this$1 = outer;
        this.val$handler = handler;
    }

    @Override
    public void onWrite(BleConfigurationAirDataSequence.WriteState writeState) {
        if (writeState != BleConfigurationAirDataSequence.WriteState.COMPLETED) {
            BleConfigurationAirDataSequence.getWatchFeatureServiceListener(this.this$1.this$0).setTargetDataRequestSPCategories(this.this$1.val$aWriteDataInfo.mDataType.getDrspCategories());
            BleConfigurationAirDataSequence.setCurrentHandler(this.this$1.this$0, this.val$handler);
            BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.WARNING, null, this.this$1.val$aWriteDataInfo.mDataType.getGlobalType(), "handleMessage() readWatchSetting is failed.");
            this.this$1.sendEmptyMessage(999);
        }
    }
}
