package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;

/**
 * Runs one receive-data transaction on the given looper, one message id per step. Message 98 ends
 * it normally and 99 ends it abnormally.
 */
class WatchDataForQW3475LogReceiver$21 extends Handler {
    final WatchDataForQW3475LogReceiver this$0;
    final int val$aAddress;
    final byte val$aCategories;
    final WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener val$aCallback;
    final int val$aDecodeOneDataSize;
    final int val$aLength;
    final boolean val$aUseSector;
    /**
     * Set on every path that finishes. From then on handleMessage drops all messages, so a queued
     * 98 or 99 cannot close a second time.
     */
    private boolean mClose = false;
    /**
     * Null until message 50 starts a transaction. Most steps treat null as an error and interrupt
     * abnormally.
     */
    private WatchDataForQW3475LogReceiver.ReceiveData mReceiveData = null;
    /**
     * Each mismatch counter allows one retry. The first mismatch takes it to 1 and re-requests;
     * the second reaches 2 and aborts.
     */
    private int mMismatchCrcCount = 0;
    private int mMismatchSectorSizeCount = 0;
    private int mMismatchDataSizeCount = 0;
    /**
     * While true, incoming data is not passed to ReceiveData. Message 50 or 52 clears it.
     */
    private boolean mCancelReceiveDataForWaitRestart = false;

    public WatchDataForQW3475LogReceiver$21(WatchDataForQW3475LogReceiver receiver, Looper looper, boolean useSector, int length, int decodeOneDataSize, byte categories, WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback, int address) {
        super(looper);
        this.this$0 = receiver;
        this.val$aUseSector = useSector;
        this.val$aLength = length;
        this.val$aDecodeOneDataSize = decodeOneDataSize;
        this.val$aCategories = categories;
        this.val$aCallback = callback;
        this.val$aAddress = address;
    }

    // Gives the close listeners access to the data received so far.
    public static WatchDataForQW3475LogReceiver.ReceiveData getReceiveData(WatchDataForQW3475LogReceiver$21 handler) {
        return handler.mReceiveData;
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        if (this.mClose) {
            return;
        }
        Object object = msg.obj;
        RemoteCasioWatchFeaturesService.ConvoyData data = null;
        switch (msg.what) {
            case 6:
                // Drops data from any earlier attempt before writing the request for aAddress and
                // aLength.
                this.mReceiveData = null;
                this.this$0.requestWriteDataRequestSP((byte) 0, this.val$aCategories, this.val$aAddress, this.val$aLength);
                return;
            case 7: {
                this.mClose = true;
                // Success is recorded only if a transaction started; otherwise the caller gets
                // false and null.
                if (this.mReceiveData != null) {
                    this.this$0.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                WatchDataForQW3475LogReceiver.ReceiveData receiveData = this.mReceiveData;
                this.val$aCallback.onFinish(receiveData != null, receiveData != null ? receiveData.getAllData() : null);
                return;
            }
            case 9:
                // hasNextBlock sees the data so far, or null. Without a next block, command 4 ends
                // the transaction and nothing is reported yet.
                if (!this.val$aCallback.hasNextBlock(this.mReceiveData == null ? null : this.mReceiveData.getAllData())) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. end transaction.");
                    this.this$0.requestWriteDataRequestSP((byte) 4, this.val$aCategories);
                    return;
                }
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. has next block.");
                // With a next block pending, the result is reported right away and command 4 is
                // not written.
                this.mClose = true;
                if (this.mReceiveData != null) {
                    this.this$0.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener onFinishReceiveDataListener = this.val$aCallback;
                boolean hasData = this.mReceiveData != null;
                WatchDataForQW3475LogReceiver.ReceiveData receiveData = this.mReceiveData;
                onFinishReceiveDataListener.onFinish(hasData, receiveData != null ? receiveData.getAllData() : null);
                return;
            case 10:
                // The log shows the count before this mismatch. The second one since the last good
                // sector end aborts.
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch sector size count: " + this.mMismatchSectorSizeCount);
                this.mMismatchSectorSizeCount++;
                if (this.mMismatchSectorSizeCount >= 2) {
                    sendEmptyMessage(99);
                    return;
                } else {
                    // On the first mismatch, command 6 is written to retry instead of ending.
                    this.this$0.requestWriteDataRequestSP((byte) 6, this.val$aCategories, 0, 0);
                    return;
                }
            case 11:
                this.this$0.requestWriteDataRequestSP((byte) 4, this.val$aCategories);
                return;
            default:
                // Ids not matched by any of the nested switches reach the innermost default and
                // are ignored.
                switch (msg.what) {
                    case 50:
                        // A new transaction accepts data again even if a CRC mismatch was pending.
                        this.mCancelReceiveDataForWaitRestart = false;
                        // Sector mode sizes ReceiveData with the current per-sector parameter. The
                        // other form uses only the total length and decode size.
                        if (this.val$aUseSector) {
                            WatchDataForQW3475LogReceiver watchDataForQW3475LogReceiver = this.this$0;
                            int length = this.val$aLength;
                            int sectorSize = (int) watchDataForQW3475LogReceiver.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector();
                            this.mReceiveData = this.this$0.new ReceiveData(length, sectorSize, this.val$aDecodeOneDataSize);
                            return;
                        }
                        this.mReceiveData = this.this$0.new ReceiveData(this.val$aLength, this.val$aDecodeOneDataSize);
                        return;
                    case 51:
                        // Cancels the pending 98 from the all-data wait, so the timeout cannot
                        // interrupt after this answer.
                        removeMessages(98);
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(99);
                            return;
                        } else if (this.mReceiveData.onSectorEnd()) {
                            this.mMismatchCrcCount = 0;
                            this.mMismatchSectorSizeCount = 0;
                            this.this$0.requestWriteDataRequestSP((byte) 7, this.val$aCategories, 0, 0);
                            return;
                        } else {
                            this.this$0.requestWriteDataRequestSP((byte) 8, this.val$aCategories, 0, 0);
                            return;
                        }
                    case 52:
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(99);
                            return;
                        }
                        // Counts the restart and resumes accepting data after a CRC mismatch.
                        this.this$0.mResultInfo.incrementRestartSectorCount();
                        this.mCancelReceiveDataForWaitRestart = false;
                        this.mReceiveData.onRestartSector();
                        return;
                    case 53:
                        // As in 51, this answer cancels the pending 98.
                        removeMessages(98);
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(99);
                            return;
                        }
                        // The last sector may still be open, so it is ended before the size check.
                        if (!this.mReceiveData.isSectorEnd()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() end sector on confirmation all data.");
                            this.mReceiveData.onSectorEnd();
                        }
                        if (this.mReceiveData.isReceivedAllData()) {
                            this.this$0.requestWriteDataRequestSP((byte) 9, this.val$aCategories, 0, 0);
                            return;
                        }
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch data size count: " + this.mMismatchDataSizeCount);
                        // In sector mode a size mismatch aborts at once. Only non-sector mode gets
                        // one retry with command 3, and this counter is never reset.
                        if (this.val$aUseSector) {
                            sendEmptyMessage(99);
                            return;
                        }
                        this.mMismatchDataSizeCount++;
                        if (this.mMismatchDataSizeCount >= 2) {
                            sendEmptyMessage(99);
                            return;
                        } else {
                            this.this$0.requestWriteDataRequestSP((byte) 3, this.val$aCategories, 0, 0);
                            return;
                        }
                    default:
                        switch (msg.what) {
                            case 57:
                                // Anything other than ConvoyData leaves data null and is treated
                                // as invalid.
                                if (object instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                                    data = (RemoteCasioWatchFeaturesService.ConvoyData) object;
                                }
                                // Only kind 5 is accepted as air data.
                                if (data == null || data.getKindOfData() != 5) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() invalid air data.");
                                    sendEmptyMessage(99);
                                    return;
                                } else if (this.mReceiveData == null) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on receive air data.");
                                    sendEmptyMessage(99);
                                    return;
                                } else if (this.this$0.mUserCanceled) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() canceled from user.");
                                    sendEmptyMessage(98);
                                    return;
                                } else if (this.mCancelReceiveDataForWaitRestart) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() cancel receive data for wait restart.");
                                    return;
                                } else {
                                    // A false result counts as a CRC mismatch. Further data is
                                    // then dropped and the request is retried once, with command 6
                                    // in sector mode or 3 otherwise; the second mismatch aborts.
                                    if (!this.mReceiveData.onReceive(data.getAirData())) {
                                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch crc count: " + this.mMismatchCrcCount);
                                        this.mCancelReceiveDataForWaitRestart = true;
                                        this.mMismatchCrcCount++;
                                        if (this.mMismatchCrcCount >= 2) {
                                            sendEmptyMessage(99);
                                            return;
                                        } else if (this.val$aUseSector) {
                                            this.this$0.requestWriteDataRequestSP((byte) 6, this.val$aCategories, 0, 0);
                                            return;
                                        } else {
                                            this.this$0.requestWriteDataRequestSP((byte) 3, this.val$aCategories, 0, 0);
                                            return;
                                        }
                                    } else if (this.mReceiveData.isReceivedAllData()) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                                        sendEmptyMessageDelayed(98, WatchDataForQW3475LogReceiver.WAIT_WATCH_TIMEOUT_TIME);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            // Accepted and ignored.
                            case 58:
                            case 60:
                                return;
                            case 59:
                                if (object instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                                    data = (RemoteCasioWatchFeaturesService.ConvoyData) object;
                                }
                                // Only kind 3 is accepted as a fail reason.
                                if (data == null || data.getKindOfData() != 3) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                                    sendEmptyMessage(99);
                                    return;
                                }
                                this.mClose = true;
                                // A no-issue reason is recorded as ABORT and closed as a normal
                                // interrupt. Any other reason closes abnormally without setting
                                // the result here.
                                if (data.isFailReasonNoIssue()) {
                                    this.this$0.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                // Unlike 98 and 99, this path passes false as the last argument of
                                // startClose.
                                this.this$0.startCloseSequence(new WatchDataForQW3475LogReceiver$21$1(this), data.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_ABNORMAL, false);
                                return;
                            default:
                                switch (msg.what) {
                                    case 98:
                                        // Reached on a user cancel or when the confirmation wait
                                        // times out.
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                                        this.mClose = true;
                                        this.this$0.startCloseSequence(new WatchDataForQW3475LogReceiver$21$2(this), WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_NORMAL, true);
                                        return;
                                    case 99:
                                        // Reached on every invalid message, missing transaction or
                                        // second mismatch.
                                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                                        this.mClose = true;
                                        this.this$0.startCloseSequence(new WatchDataForQW3475LogReceiver$21$3(this), WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_ABNORMAL, true);
                                        return;
                                    default:
                                        return;
                                }
                        }
                }
        }
    }
}
