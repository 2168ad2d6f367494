package com.dradania.casiolib.ble.client;

/**
 * Finish listener used when the watch reports a fail reason (message 59).
 */
class WatchDataForQW3475LogReceiver$21$1 implements WatchDataForQW3475LogReceiver.IOnFinishListener {
    final WatchDataForQW3475LogReceiver$21 handler;

    public WatchDataForQW3475LogReceiver$21$1(WatchDataForQW3475LogReceiver$21 handler) {
        this.handler = handler;
    }

    @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
    public void onFinish(boolean aborted) {
        WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback = this.handler.val$aCallback;
        WatchDataForQW3475LogReceiver.ReceiveData receiveData = WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler);
        // Success is always false here; the data received so far is passed on, or null if no
        // transaction started.
        callback.onFinish(false, receiveData == null ? null : WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler).getAllData());
    }
}
