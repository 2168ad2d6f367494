package com.dradania.casiolib.ble.client;

/**
 * Finish listener for the normal interrupt (message 98). That interrupt comes from a user cancel
 * or from the confirmation wait timing out.
 */
class WatchDataForQW3475LogReceiver$21$2 implements WatchDataForQW3475LogReceiver.IOnFinishListener {
    final WatchDataForQW3475LogReceiver$21 handler;

    public WatchDataForQW3475LogReceiver$21$2(WatchDataForQW3475LogReceiver$21 handler) {
        this.handler = handler;
    }

    @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
    public void onFinish(boolean aborted) {
        WatchDataSequenceResultInfo resultInfo = this.handler.this$0.mResultInfo;
        // A user cancel is recorded as USER_STOP; anything else reaching here counts as ABORT.
        WatchDataSequenceResultInfo.SequenceResult sequenceResult = this.handler.this$0.mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT;
        resultInfo.setSequenceResult(sequenceResult);
        this.handler.val$aCallback.onFinish(false, WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler) == null ? null : WatchDataForQW3475LogReceiver$21.getReceiveData(this.handler).getAllData());
    }
}
