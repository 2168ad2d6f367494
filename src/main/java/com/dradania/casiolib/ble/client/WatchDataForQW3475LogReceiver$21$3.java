package com.dradania.casiolib.ble.client;

/**
 * Finish listener for the abnormal interrupt (message 99). It leaves the sequence result as it is.
 */
class WatchDataForQW3475LogReceiver$21$3 implements WatchDataForQW3475LogReceiver.IOnFinishListener {
    final WatchDataForQW3475LogReceiver$21 handler;

    public WatchDataForQW3475LogReceiver$21$3(WatchDataForQW3475LogReceiver$21 handler) {
        this.handler = handler;
    }

    @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
    public void onFinish(boolean aborted) {
        WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback = this.handler.val$aCallback;
        WatchDataForQW3475LogReceiver.ReceiveData receiveData = WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler);
        // Reports failure with the partial data, or null.
        callback.onFinish(false, receiveData == null ? null : WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler).getAllData());
    }
}
