/*
 * Drives one log data transfer from the watch as a message-driven state machine on a given looper:
 * each message code is a protocol event, and the handler updates a ReceiveData buffer and sends
 * the next write request through the receiver. A start event creates the buffer, and air data
 * packets fill it and are CRC-checked. Sector-end and confirmation events then ask the watch to
 * continue or finish. Failures retry a limited number of times before posting an abnormal
 * interrupt. Every terminal path sets mClose, so later or already-queued messages are dropped, and
 * ends by calling the listener with a success flag and whatever data was gathered.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;

/**
 * Holds the per-transfer parameters as final fields and the mutable progress state; since mClose
 * is never cleared once set, an instance stops reacting after one transfer ends.
 */
class LogReceiveDataHandler extends Handler {

        /** When true, task received command immediately ignore. */
    private boolean mClose = false;

        /** Temporary Receive Data Infomation */
    private WatchDataForLogReceiver.ReceiveData mReceiveData = null;

        /** Mismatch crc count (max 2) */
    private int mMismatchCrcCount = 0;

        /** Mismatch sector size count (max 2) */
    private int mMismatchSectorSizeCount = 0;

        /** Mismatch data size count (max 2) */
    private int mMismatchDataSizeCount = 0;

        /** Is cancel receive data. (for wait to receive data job which is already posted) */
    private boolean mCancelReceiveDataForWaitRestart = false;

    /**
     * Owning receiver, which supplies the current parameter data, result info and user-cancel
     * flag, plus the write-request and close-sequence calls used below.
     */
    final WatchDataForLogReceiver receiver;

    /**
     * Selects sector mode, which changes the ReceiveData constructor, the restart request after a
     * CRC mismatch (6 vs 3), how a size mismatch at confirmation is treated, and whether code 11
     * finishes or sends request 4.
     */
    final boolean useSector;

    /**
     * Expected total data length; it sizes the ReceiveData buffer and is sent, with the address,
     * in the initial request made by code 6.
     */
    final int length;

    /**
     * Category byte passed unchanged in every write request.
     */
    final byte categories;

    /**
     * Used only in the initial request sent by code 6; all later requests pass 0.
     */
    final int address;

    /**
     * Receives the outcome: true with the collected bytes only from code 7 and sector-mode code
     * 11, otherwise false with the partial data or null.
     */
    final WatchDataForLogReceiver.IOnFinishReceiveDataListener callback;

    public LogReceiveDataHandler(WatchDataForLogReceiver receiver, Looper looper, boolean useSector, int length, byte categories, int address, WatchDataForLogReceiver.IOnFinishReceiveDataListener callback) {
        // Binding to this looper means handleMessage runs on that looper's thread one message at a
        // time, so each case sees the state left by the previous one.
        super(looper);
        this.receiver = receiver;
        this.useSector = useSector;
        this.length = length;
        this.categories = categories;
        this.address = address;
        this.callback = callback;
    }

    /**
     * Used by the anonymous close listeners; it reads the field when the listener runs, not when
     * the listener was created.
     */
    public static WatchDataForLogReceiver.ReceiveData getReceiveData(LogReceiveDataHandler handler) {
        return handler.mReceiveData;
    }

    @Override
    public void handleMessage(Message msg) {
        // Once a terminal case has set mClose, pending messages such as a delayed 98 timeout are
        // discarded here.
        if (mClose) return;

        Object data = msg.obj;
        int messageKind = msg.what;
        switch(messageKind) {
            // Start of data: the buffer is rebuilt on each start, and the wait-for-restart flag is
            // cleared so packets are accepted again.
            case 50:
                mCancelReceiveDataForWaitRestart = false;
                if (useSector) {
                    int length = this.length;
                    // In sector mode the sector size comes from the receiver's current parameter
                    // data, so that must be set before this message arrives.
                    int sectorSize = (int) receiver.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector();
                    this.mReceiveData = receiver.new ReceiveData(length, sectorSize);
                } else {
                    this.mReceiveData = receiver.new ReceiveData(this.length);
                }
                break;
            // Air data packet: it must be ConvoyData of kind 5 and a transaction must already be
            // started, otherwise the transfer aborts through 99.
            case 57:
                RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                if (null != data && data instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) data;
                }
                if (null == convoyData || convoyData.getKindOfData() != 5) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() invalid air data.");
                    sendEmptyMessage(99);
                    return;
                }
                if (null == mReceiveData) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on receive air data.");
                    sendEmptyMessage(99);
                    return;
                }
                // User cancel takes precedence and closes normally through 98 without consuming
                // the packet.
                if (receiver.mUserCanceled) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() canceled from user.");
                    sendEmptyMessage(98);
                } else if (true == mCancelReceiveDataForWaitRestart) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() cancel receive data for wait restart.");
                } else {
                    // onReceive takes the packet and reports whether its CRC matched.
                    boolean isMatchCrc = mReceiveData.onReceive(convoyData.getAirData());
                    if (!isMatchCrc) {
                        // The count is logged before incrementing: the first mismatch logs 0, sets
                        // the count to 1 and requests a restart; the second logs 1, reaches 2 and
                        // aborts through 99.
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                        mCancelReceiveDataForWaitRestart = true;
                        mMismatchCrcCount++;
                        if (mMismatchCrcCount >= 2) {
                            sendEmptyMessage(99);
                        } else {
                            if (useSector) {
                                receiver.requestWriteDataRequestSP((byte) 6, this.categories, 0, 0);
                            } else {
                                receiver.requestWriteDataRequestSP((byte) 3, this.categories, 0, 0);
                            }
                        }
                    } else {
                        if (this.mReceiveData.isReceivedAllData()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                            // Acts as a timeout: if neither sector end (51) nor confirmation (53)
                            // arrives within WAIT_WATCH_TIMEOUT_TIME, 98 fires and closes the
                            // transfer; both of those cases remove it first.
                            sendEmptyMessageDelayed(98, WatchDataForLogReceiver.WAIT_WATCH_TIMEOUT_TIME);
                        }
                    }
                }
                break;
            case 51:
                // A sector end cancels the pending confirmation timeout.
                removeMessages(98);
                if (null == mReceiveData) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on sector end.");
                    sendEmptyMessage(99);
                } else {
                    // onSectorEnd reports whether the last sector has ended; request 7 signals all
                    // sectors done, request 8 asks for the next one. The CRC and sector-size
                    // counters are reset only on the last sector.
                    boolean isEndAllSector = mReceiveData.onSectorEnd();
                    if (isEndAllSector) {
                        mMismatchCrcCount = 0;
                        mMismatchSectorSizeCount = 0;
                        receiver.requestWriteDataRequestSP((byte) 7, this.categories, 0, 0);
                    } else {
                        receiver.requestWriteDataRequestSP((byte) 8, this.categories, 0, 0);
                    }
                }
                break;
            case 52:
                if (null == mReceiveData) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on restart sector.");
                    sendEmptyMessage(99);
                } else {
                    // Restart sector: counts the restart in the result info, re-enables packet
                    // intake and notifies ReceiveData through onRestartSector.
                    receiver.mResultInfo.incrementRestartSectorCount();
                    mCancelReceiveDataForWaitRestart = false;
                    this.mReceiveData.onRestartSector();
                }
                break;
            case 53:
                removeMessages(98);
                if (null == mReceiveData) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not receive data.");
                    sendEmptyMessage(99);
                } else {
                    // 念のため
                    if (!mReceiveData.isSectorEnd()) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() end sector on confirmation all data.");
                        this.mReceiveData.onSectorEnd();
                    }
                    boolean isReceivedAllData = mReceiveData.isReceivedAllData();
                    if (isReceivedAllData) {
                        receiver.requestWriteDataRequestSP((byte) 9, this.categories, 0, 0);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch data size count: " + mMismatchDataSizeCount);
                        // A size mismatch is final in sector mode; otherwise a full resend with
                        // request 3 is tried once, and the second mismatch aborts.
                        if (useSector) {
                            sendEmptyMessage(99);
                        } else {
                            mMismatchDataSizeCount++;
                            if (mMismatchDataSizeCount >= 2) {
                                sendEmptyMessage(99);
                            } else {
                                receiver.requestWriteDataRequestSP((byte) 3, this.categories, 0, 0);
                            }
                        }
                    }
                }
                break;
            // Initial request: clears any earlier buffer and sends request 0 with the address and
            // length; the buffer itself is created later by code 50.
            case 6:
                this.mReceiveData = null;
                receiver.requestWriteDataRequestSP((byte) 0, this.categories, this.address, this.length);
                break;
            // Completion: SUCCESS is recorded and reported only if a buffer exists; with no buffer
            // the callback gets false and null.
            case 7:
                mClose = true;
                if (null != mReceiveData) {
                    receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                callback.onFinish((null != mReceiveData), (null == mReceiveData) ? null : mReceiveData.getAllData());
                break;
            // Sector size mismatch: same two-strike rule as the CRC check, retrying with request 6
            // once and aborting on the second.
            case 10:
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                mMismatchSectorSizeCount++;
                if (mMismatchSectorSizeCount >= 2) {
                    sendEmptyMessage(99);
                } else {
                    receiver.requestWriteDataRequestSP((byte) 6, this.categories, 0, 0);
                }
                break;
            case 11:
                // In sector mode code 11 completes the transfer like code 7; otherwise it only
                // sends request 4 and the transfer continues.
                if (this.useSector) {
                    mClose = true;
                    if (null != mReceiveData) {
                        receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    }
                    this.callback.onFinish((null != mReceiveData), (null == mReceiveData) ? null : mReceiveData.getAllData());
                } else {
                    receiver.requestWriteDataRequestSP((byte) 4, this.categories, 0, 0);
                }

                break;
            // Failure reason, which must be ConvoyData of kind 3. A no-issue reason records ABORT
            // and closes as INTERRUPT_NORMAL, and any other reason closes as INTERRUPT_ABNORMAL.
            // Either way the listener is told the transfer failed.
            case 58:
                RemoteCasioWatchFeaturesService.ConvoyData convoyData2 = null;
                if (null != data && data instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData2 = (RemoteCasioWatchFeaturesService.ConvoyData) data;
                }
                if (null == convoyData2 || convoyData2.getKindOfData() != 3) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                    sendEmptyMessage(99);
                } else {
                    mClose = true;
                    if (convoyData2.isFailReasonNoIssue()) {
                        receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                    }
                    receiver.startCloseSequence(new WatchDataForLogReceiver.IOnFinishListener() {
                        @Override
                        public void onFinish(boolean noData) {
                            callback.onFinish(false, (null == getReceiveData(LogReceiveDataHandler.this)) ? null : getReceiveData(LogReceiveDataHandler.this).getAllData());
                        }
                    }, (convoyData2.isFailReasonNoIssue()) ? WatchDataForLogReceiver.CloseType.INTERRUPT_NORMAL : WatchDataForLogReceiver.CloseType.INTERRUPT_ABNORMAL, false);
                }
                break;
            // Normal interrupt, reached by user cancel or the confirmation timeout. The result is
            // set only when the close finishes: USER_STOP if the user cancelled by then, otherwise
            // ABORT.
            case 98:
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt normal.");
                mClose = true;
                receiver.startCloseSequence(new WatchDataForLogReceiver.IOnFinishListener() {
                    @Override
                    public void onFinish(boolean noData) {
                        receiver.mResultInfo.setSequenceResult((receiver.mUserCanceled) ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        callback.onFinish(false, (null == getReceiveData(LogReceiveDataHandler.this)) ? null : getReceiveData(LogReceiveDataHandler.this).getAllData());
                    }
                }, WatchDataForLogReceiver.CloseType.INTERRUPT_NORMAL, true);
                break;
            // Abnormal interrupt, the target of every validation failure and exhausted retry; it
            // sets no sequence result here and reports failure with any partial data.
            case 99:
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt abnormal.");
                mClose = true;
                receiver.startCloseSequence(new WatchDataForLogReceiver.IOnFinishListener() {
                    @Override
                    public void onFinish(boolean noData) {
                        callback.onFinish(false, (null == getReceiveData(LogReceiveDataHandler.this)) ? null : getReceiveData(LogReceiveDataHandler.this).getAllData());
                    }
                }, WatchDataForLogReceiver.CloseType.INTERRUPT_ABNORMAL, true);
                break;
        }
    }
}
