/*
 * Runs, on the given looper, the message-driven state machine for one transfer of logged data from
 * the watch. Each message code does one of three things: it writes the next data request through
 * the receiver, updates the ReceiveData buffer kept in mReceiveData, or ends the transfer.
 * Successful endings (codes 7 and 9) call the callback directly after marking the receiver's
 * result SUCCESS. Aborts (59, 98, 99) start the receiver's close sequence with one of the nested
 * listeners, which report failure with any partial data. Setting mClose stops all further message
 * handling.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;

/**
 * Settings are fixed at construction, while every mutable field is written only inside
 * handleMessage, so state changes happen on the looper thread.
 */
class QW3475ReceiveDataHandler extends Handler {
    final WatchDataForQW3475LogReceiver receiver;
    final int address;
    /**
     * Category byte sent with every request this handler writes.
     */
    final byte categories;
    final WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback;
    /**
     * Passed unchanged to each ReceiveData constructor.
     */
    final int decodeOneDataSize;
    /**
     * Both the length sent with the initial request and the size given to the ReceiveData buffer.
     */
    final int length;
    /**
     * Selects the sector-sized buffer, retry request 6 instead of 3 after a CRC mismatch, and
     * immediate abort on a data size mismatch.
     */
    final boolean useSector;
    /**
     * Once true, handleMessage returns at once for every message, including pending delayed ones.
     */
    private boolean mClose = false;
    /**
     * Null until message 50 creates it; message 6 clears it so a new request starts from an empty
     * state.
     */
    private WatchDataForQW3475LogReceiver.ReceiveData mReceiveData = null;
    /**
     * Each of these three counters allows one retry: the first mismatch makes the count 1 and a
     * request is rewritten, while the second makes it 2 and sends 99.
     */
    private int mMismatchCrcCount = 0;
    private int mMismatchSectorSizeCount = 0;
    private int mMismatchDataSizeCount = 0;
    /**
     * Set after a CRC mismatch so that later air data chunks are dropped until message 50 or 52
     * clears it.
     */
    private boolean mCancelReceiveDataForWaitRestart = false;

    public QW3475ReceiveDataHandler(WatchDataForQW3475LogReceiver receiver, Looper looper, boolean useSector, int length, int decodeOneDataSize, byte categories, WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback, int address) {
        super(looper);
        this.receiver = receiver;
        this.useSector = useSector;
        this.length = length;
        this.decodeOneDataSize = decodeOneDataSize;
        this.categories = categories;
        this.callback = callback;
        this.address = address;
    }

    // Gives the close listeners access to the data received so far.
    public static WatchDataForQW3475LogReceiver.ReceiveData getReceiveData(QW3475ReceiveDataHandler handler) {
        return handler.mReceiveData;
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        // Guards against messages still queued or delayed after the transfer has been closed.
        if (this.mClose) {
            return;
        }
        Object object = msg.obj;
        // Stays null unless the message object is a ConvoyData, so the kind checks below send any
        // other object to 99.
        RemoteCasioWatchFeaturesService.ConvoyData data = null;
        switch (msg.what) {
            case 6:
                // Drops data from any earlier attempt before writing the request for address and
                // length.
                this.mReceiveData = null;
                this.receiver.requestWriteDataRequestSP((byte) 0, this.categories, this.address, this.length);
                return;
            case 7: {
                this.mClose = true;
                if (this.mReceiveData != null) {
                    // The result is set to SUCCESS only when a buffer exists; without one, the
                    // result is left unchanged and the callback receives false and null.
                    this.receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                WatchDataForQW3475LogReceiver.ReceiveData receiveData = this.mReceiveData;
                this.callback.onFinish(receiveData != null, receiveData != null ? receiveData.getAllData() : null);
                return;
            }
            case 9:
                // The callback decides from the data so far. With no next block, request 4 (logged
                // as ending the transaction) is written and the handler stays open. With a next
                // block, the transfer finishes here just as for message 7.
                if (!this.callback.hasNextBlock(this.mReceiveData == null ? null : this.mReceiveData.getAllData())) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. end transaction.");
                    this.receiver.requestWriteDataRequestSP((byte) 4, this.categories);
                    return;
                }
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. has next block.");
                this.mClose = true;
                if (this.mReceiveData != null) {
                    this.receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                boolean hasData = this.mReceiveData != null;
                WatchDataForQW3475LogReceiver.ReceiveData receiveData = this.mReceiveData;
                this.callback.onFinish(hasData, receiveData != null ? receiveData.getAllData() : null);
                return;
            case 10:
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch sector size count: " + this.mMismatchSectorSizeCount);
                // The log above prints the count before this increment, so the second mismatch
                // logs 1 and then aborts.
                this.mMismatchSectorSizeCount++;
                if (this.mMismatchSectorSizeCount >= 2) {
                    sendEmptyMessage(99);
                    return;
                } else {
                    this.receiver.requestWriteDataRequestSP((byte) 6, this.categories, 0, 0);
                    return;
                }
            case 11:
                this.receiver.requestWriteDataRequestSP((byte) 4, this.categories);
                return;
            default:
                // Codes from 50 upward are handled in nested switches, each default passing to the
                // next range. Codes matched by none of them reach the innermost default and are
                // ignored.
                switch (msg.what) {
                    case 50:
                        this.mCancelReceiveDataForWaitRestart = false;
                        if (this.useSector) {
                            int length = this.length;
                            // The sector size is read from the receiver's current parameter data
                            // at the moment message 50 is handled.
                            int sectorSize = (int) this.receiver.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector();
                            this.mReceiveData = this.receiver.new ReceiveData(length, sectorSize, this.decodeOneDataSize);
                            return;
                        }
                        this.mReceiveData = this.receiver.new ReceiveData(this.length, this.decodeOneDataSize);
                        return;
                    case 51:
                        // Cancels the confirmation timeout that message 57 schedules once all data
                        // has arrived.
                        removeMessages(98);
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(99);
                            return;
                        } else if (this.mReceiveData.onSectorEnd()) {
                            this.mMismatchCrcCount = 0;
                            this.mMismatchSectorSizeCount = 0;
                            this.receiver.requestWriteDataRequestSP((byte) 7, this.categories, 0, 0);
                            return;
                        } else {
                            this.receiver.requestWriteDataRequestSP((byte) 8, this.categories, 0, 0);
                            return;
                        }
                    case 52:
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(99);
                            return;
                        }
                        // A restart clears the wait flag, so air data is accepted again after a
                        // CRC retry.
                        this.receiver.mResultInfo.incrementRestartSectorCount();
                        this.mCancelReceiveDataForWaitRestart = false;
                        this.mReceiveData.onRestartSector();
                        return;
                    case 53:
                        removeMessages(98);
                        if (this.mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(99);
                            return;
                        }
                        // If no sector end was signalled, the open sector is closed here so the
                        // completeness check below sees its data.
                        if (!this.mReceiveData.isSectorEnd()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() end sector on confirmation all data.");
                            this.mReceiveData.onSectorEnd();
                        }
                        if (this.mReceiveData.isReceivedAllData()) {
                            this.receiver.requestWriteDataRequestSP((byte) 9, this.categories, 0, 0);
                            return;
                        }
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch data size count: " + this.mMismatchDataSizeCount);
                        // In sector mode, a size mismatch aborts without any retry.
                        if (this.useSector) {
                            sendEmptyMessage(99);
                            return;
                        }
                        // Without sectors the first mismatch rewrites request 3, and the second
                        // (count 2) aborts.
                        this.mMismatchDataSizeCount++;
                        if (this.mMismatchDataSizeCount >= 2) {
                            sendEmptyMessage(99);
                            return;
                        } else {
                            this.receiver.requestWriteDataRequestSP((byte) 3, this.categories, 0, 0);
                            return;
                        }
                    default:
                        switch (msg.what) {
                            case 57:
                                if (object instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                                    data = (RemoteCasioWatchFeaturesService.ConvoyData) object;
                                }
                                if (data == null || data.getKindOfData() != 5) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() invalid air data.");
                                    sendEmptyMessage(99);
                                    return;
                                } else if (this.mReceiveData == null) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on receive air data.");
                                    sendEmptyMessage(99);
                                    return;
                                } else if (this.receiver.mUserCanceled) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() canceled from user.");
                                    sendEmptyMessage(98);
                                    return;
                                } else if (this.mCancelReceiveDataForWaitRestart) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() cancel receive data for wait restart.");
                                    return;
                                } else {
                                    // A false return is logged as a CRC mismatch: further chunks
                                    // are blocked, and the request is rewritten with 6 in sector
                                    // mode or 3 otherwise, until the second mismatch aborts.
                                    if (!this.mReceiveData.onReceive(data.getAirData())) {
                                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch crc count: " + this.mMismatchCrcCount);
                                        this.mCancelReceiveDataForWaitRestart = true;
                                        this.mMismatchCrcCount++;
                                        if (this.mMismatchCrcCount >= 2) {
                                            sendEmptyMessage(99);
                                            return;
                                        } else if (this.useSector) {
                                            this.receiver.requestWriteDataRequestSP((byte) 6, this.categories, 0, 0);
                                            return;
                                        } else {
                                            this.receiver.requestWriteDataRequestSP((byte) 3, this.categories, 0, 0);
                                            return;
                                        }
                                    } else if (this.mReceiveData.isReceivedAllData()) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                                        // If neither 51 nor 53 arrives within
                                        // WAIT_WATCH_TIMEOUT_TIME, message 98 closes the transfer
                                        // as a normal interrupt, which its listener records as
                                        // ABORT unless the user canceled.
                                        sendEmptyMessageDelayed(98, WatchDataForQW3475LogReceiver.WAIT_WATCH_TIMEOUT_TIME);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            case 58:
                            // These codes are accepted and deliberately ignored.
                            case 60:
                                return;
                            case 59:
                                if (object instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                                    data = (RemoteCasioWatchFeaturesService.ConvoyData) object;
                                }
                                if (data == null || data.getKindOfData() != 3) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                                    sendEmptyMessage(99);
                                    return;
                                }
                                // Closed before the close sequence starts, so messages arriving
                                // during it are ignored.
                                this.mClose = true;
                                // ABORT is recorded only when the fail reason reports no issue;
                                // otherwise the result is left as it was. The same check picks a
                                // normal or abnormal close type.
                                if (data.isFailReasonNoIssue()) {
                                    this.receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                this.receiver.startCloseSequence(new FailReasonCloseListener(this), data.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_ABNORMAL, false);
                                return;
                            default:
                                switch (msg.what) {
                                    case 98:
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                                        this.mClose = true;
                                        // Unlike 59, messages 98 and 99 pass true as the third
                                        // argument of startCloseSequence.
                                        this.receiver.startCloseSequence(new NormalInterruptCloseListener(this), WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_NORMAL, true);
                                        return;
                                    case 99:
                                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                                        this.mClose = true;
                                        this.receiver.startCloseSequence(new AbnormalInterruptCloseListener(this), WatchDataForQW3475LogReceiver.CloseType.INTERRUPT_ABNORMAL, true);
                                        return;
                                    default:
                                        return;
                                }
                        }
                }
        }
    }

    /**
     * Reports failure for a watch-supplied fail reason, passing whatever data was collected. The
     * aborted argument is not used.
     */
    private static final class FailReasonCloseListener implements WatchDataForQW3475LogReceiver.IOnFinishListener {
        final QW3475ReceiveDataHandler handler;

        public FailReasonCloseListener(QW3475ReceiveDataHandler handler) {
            this.handler = handler;
        }

        @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
        public void onFinish(boolean aborted) {
            WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback = this.handler.callback;
            WatchDataForQW3475LogReceiver.ReceiveData receiveData = QW3475ReceiveDataHandler.getReceiveData(this.handler);
            callback.onFinish(false, receiveData == null ? null : QW3475ReceiveDataHandler.getReceiveData(this.handler).getAllData());
        }
    }

    private static final class NormalInterruptCloseListener implements WatchDataForQW3475LogReceiver.IOnFinishListener {
        final QW3475ReceiveDataHandler handler;

        public NormalInterruptCloseListener(QW3475ReceiveDataHandler handler) {
            this.handler = handler;
        }

        @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
        public void onFinish(boolean aborted) {
            WatchDataSequenceResultInfo resultInfo = this.handler.receiver.mResultInfo;
            // A user cancel is reported as USER_STOP, and any other normal interrupt (such as the
            // confirmation timeout) as ABORT.
            WatchDataSequenceResultInfo.SequenceResult sequenceResult = this.handler.receiver.mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT;
            resultInfo.setSequenceResult(sequenceResult);
            this.handler.callback.onFinish(false, QW3475ReceiveDataHandler.getReceiveData(this.handler) == null ? null : QW3475ReceiveDataHandler.getReceiveData(this.handler).getAllData());
        }
    }

    /**
     * Reports failure with any partial data but sets no sequence result, leaving whatever was
     * recorded before.
     */
    private static final class AbnormalInterruptCloseListener implements WatchDataForQW3475LogReceiver.IOnFinishListener {
        final QW3475ReceiveDataHandler handler;

        public AbnormalInterruptCloseListener(QW3475ReceiveDataHandler handler) {
            this.handler = handler;
        }

        @Override // com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
        public void onFinish(boolean aborted) {
            WatchDataForQW3475LogReceiver.OnFinishReceiveDataListener callback = this.handler.callback;
            WatchDataForQW3475LogReceiver.ReceiveData receiveData = QW3475ReceiveDataHandler.getReceiveData(this.handler);
            callback.onFinish(false, receiveData == null ? null : QW3475ReceiveDataHandler.getReceiveData(this.handler).getAllData());
        }
    }
}
