/*
 * Drives one data transfer to the watch as a message state machine on a given Looper, acting once
 * per incoming message code. Each step asks the shared WatchDataWriter to send a convoy or
 * data-request-SP write. The WriteData object splits the payload into MTU-sized chunks and tracks
 * sector and transaction progress. A delayed message 98 acts as a watchdog: it is armed after each
 * request that expects an answer, and removed when an answer arrives. Message 99 records an
 * abnormal interruption, and message 4 ends the transfer by reporting progress, completion and the
 * final state. Once mClose is set, handleMessage and every posted runnable do nothing.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * handleMessage and the posted runnables change the state below on this handler's looper thread.
 * Fields without the m prefix are package-private so the nested runnables can reach the writer and
 * the write info.
 */
class SingleWriteDataHandler extends Handler
{
    final WatchDataWriter writer;
    final WatchDataWriter.WriteDataInfo aWriteDataInfo;
    /**
     * Receives the final WriteState exactly once, from case 4 or from the third case 99.
     */
    final WatchDataWriter.IOnWriteCallback aCallback;
    /**
     * Passed to notifyWatchDataTransmitCompleted instead of the info's own data type.
     */
    final WatchDataWriter.WriteWatchDataType aCompleteEventDataType;
    private final WatchDataWriter.WriteData mWriteData;
    /**
     * Set by case 93 when the cancelled type matches this transfer. Case 11 reads it to stop the
     * transfer, and case 4 reads it to report CANCEL_NORMAL as USER_CANCEL.
     */
    private boolean mCancelRequest = false;
    /**
     * Once true it stays true. It is set by case 4 or by the third case 99.
     */
    private boolean mClose = false;
    /**
     * Starts as WRITING and becomes CANCEL_ABNORMAL (cases 99 and 60), CANCEL_NORMAL (case 98) or
     * COMPLETED (case 52). Case 4 reads it to choose what to report.
     */
    private WatchDataWriter.WriteState mWriteState = WatchDataWriter.WriteState.WRITING;
    /**
     * True from case 54 until case 10 or 51 restarts the transaction; while it is set, case 18
     * sends nothing.
     */
    private boolean mWaitWriteConvoyForRestartTransaction = false;
    /**
     * Counts every case 99 and is never reset; the third one closes the handler.
     */
    private int mInterruptAbnormalCount = 0;
    /**
     * Starts as null. Case 15 sets START unless the value is already FAIL, cases 16 and 60 set
     * FAIL, and case 56 sets END. Cases 61 and 17 branch on it.
     */
    private WatchDataWriter.WriteConnectionParameterState mWriteConnectionParameterState = null;

    public SingleWriteDataHandler(final WatchDataWriter writer, final Looper looper, final WatchDataWriter.WriteDataInfo info,
            final WatchDataWriter.WriteWatchDataType type, final WatchDataWriter.IOnWriteCallback callback) {
        // Binding to the looper makes every message and posted runnable run on that looper's
        // thread, one at a time.
        super(looper);
        this.writer = writer;
        this.aWriteDataInfo = info;
        this.aCompleteEventDataType = type;
        this.aCallback = callback;
        // The write data depends on the info, so it is built once the info is assigned.
        this.mWriteData = new WatchDataWriter.WriteData(info.mData);
    }
    
    @Override
    public void handleMessage(final Message message) {
        // After close, any late message is dropped, including answers and pending 98 timeouts.
        if (this.mClose) {
            return;
        }
        Object obj = message.obj;
        switch (message.what) {
            case 3: {
                this.writer.requestWriteConvoyCcc(true);
                return;
            }
            // Final step: the handler closes first, so nothing queued after this can act again.
            case 4: {
                this.mClose = true;
                // A local copy is used so that the USER_CANCEL remapping below leaves the field
                // unchanged.
                WatchDataWriter.WriteState writeState = this.mWriteState;
                // A completed write reports 100 with the flag false. Any other state reports
                // finished versus total bytes with the flag true, for example 4096 of 10000.
                if (this.aWriteDataInfo.mUpdateProgress) {
                    if (writeState == WatchDataWriter.WriteState.COMPLETED) {
                        this.writer.notifyWatchDataProgress(this.aWriteDataInfo.mDataType, 100, false);
                    }
                    else {
                        this.writer.notifyWatchDataProgress(this.aWriteDataInfo.mDataType, this.mWriteData.getWriteFinishedDataSize(), this.mWriteData.getWriteAllDataSize(), true);
                    }
                }
                // CANCEL_NORMAL counts as a user cancel only if case 93 matched. Otherwise it
                // stays CANCEL_NORMAL, which triggers no completion notification below.
                if (writeState == WatchDataWriter.WriteState.CANCEL_NORMAL && this.mCancelRequest) {
                    writeState = WatchDataWriter.WriteState.USER_CANCEL;
                }
                // Completion codes are 0 for success, -1 for abnormal and -2 for user cancel.
                // WRITING and unmatched CANCEL_NORMAL send no completion notification.
                if (writeState == WatchDataWriter.WriteState.COMPLETED) {
                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() success");
                    this.writer.notifyWatchDataTransmitCompleted(this.aCompleteEventDataType, true, true, 0, null);
                }
                else if (writeState == WatchDataWriter.WriteState.CANCEL_ABNORMAL) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                    this.writer.notifyWatchDataTransmitCompleted(this.aCompleteEventDataType, false, true, -1, null);
                }
                else if (writeState == WatchDataWriter.WriteState.USER_CANCEL) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                    this.writer.notifyWatchDataTransmitCompleted(this.aCompleteEventDataType, false, false, -2, null);
                }
                // CANCEL_ABNORMAL sets no sequence result here; case 60 may already have set
                // ABORT.
                if (writeState == WatchDataWriter.WriteState.COMPLETED) {
                    this.writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                else if (writeState == WatchDataWriter.WriteState.USER_CANCEL) {
                    this.writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                }
                else if (writeState == WatchDataWriter.WriteState.CANCEL_NORMAL) {
                    this.writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                }
                // The result info is finished before the callback, so the callback sees final
                // results.
                this.writer.mResultInfo.finishWriteAirData();
                this.aCallback.onWrite(writeState);
                return;
            }
            // Sends the request SP with value 0, then arms the watchdog in case the watch never
            // answers.
            case 5: {
                this.writer.requestWriteDataRequestSP((byte)0, this.aWriteDataInfo.mDataType.getDrspCategories());
                this.sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                return;
            }
            case 6: {
                this.writer.requestWriteDataRequestSPCcc(false);
                return;
            }
            case 8: {
                this.writer.requestWriteConvoyCcc(false);
                return;
            }
            case 10: {
                this.mWaitWriteConvoyForRestartTransaction = false;
                this.mWriteData.onRestartTransaction();
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart sector data is null.");
                    this.sendEmptyMessage(99);
                }
                else {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                }
                return;
            }
            case 12: {
                // Both of these cases only disarm the watchdog.
                this.removeMessages(98);
                return;
            }
            case 13: {
                this.removeMessages(98);
                return;
            }
            case 93: {
                // If obj is any other type it is treated as null.
                final WatchDataManager.WatchDataType dataType = obj instanceof WatchDataManager.WatchDataType ? (WatchDataManager.WatchDataType) obj : null;
                if (this.aWriteDataInfo.mDataType.getGlobalType() == dataType) {
                    this.mCancelRequest = true;
                }
                return;
            }
            // Begins a transaction and sends only its first MTU chunk; later chunks go out from
            // case 18.
            case 50: {
                this.mWriteData.onStartTransaction();
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onStartTransaction data is null.");
                    this.sendEmptyMessage(99);
                }
                else {
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                }
                return;
            }
            case 99: {
                // Example: on the first 99, state becomes CANCEL_ABNORMAL and a fail reason is
                // written. The second 99 finds that state, waits three seconds, then writes again.
                // The third closes the handler.
                ++this.mInterruptAbnormalCount;
                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt abnormal. count=" + this.mInterruptAbnormalCount);
                if (this.mInterruptAbnormalCount >= 3) {
                    // This path skips case 4, so no progress or completion notification is sent;
                    // only the callback hears CANCEL_ABNORMAL.
                    this.mClose = true;
                    this.writer.mResultInfo.finishWriteAirData();
                    this.aCallback.onWrite(WatchDataWriter.WriteState.CANCEL_ABNORMAL);
                    return;
                }
                if (this.mWriteState == WatchDataWriter.WriteState.CANCEL_ABNORMAL) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - on interrupted abnormal more than once. waiting...");
                    // This blocks the looper thread itself, so no other message or runnable on it
                    // runs during the wait.
                    SystemClock.sleep(3000L);
                }
                this.mWriteState = WatchDataWriter.WriteState.CANCEL_ABNORMAL;
                // The fail reason is written with false here, while case 98 writes it with true.
                this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                return;
            }
            // Reached from any expired watchdog or an explicit cancel. It records CANCEL_NORMAL
            // but does not close; closing is left to case 4.
            case 98: {
                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt normal.");
                this.mWriteState = WatchDataWriter.WriteState.CANCEL_NORMAL;
                this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                return;
            }
            case 55: {
                // The watch answered, so the pending timeout is dropped before the sector result
                // is sent.
                this.removeMessages(98);
                final boolean onSectorEnd = this.mWriteData.onSectorEnd();
                // Sends value 7 when onSectorEnd returns true and 8 otherwise; progress is only
                // reported in the first case.
                this.writer.requestWriteDataRequestSP((byte) (onSectorEnd ? 7 : 8), this.aWriteDataInfo.mDataType.getDrspCategories());
                if (onSectorEnd && this.aWriteDataInfo.mUpdateProgress) {
                    this.writer.notifyWatchDataProgress(this.aWriteDataInfo.mDataType, this.mWriteData.getWriteFinishedDataSize(), this.mWriteData.getWriteAllDataSize(), false);
                }
                return;
            }
            case 53: {
                // Resends the current chunk, but only if WriteData still allows a repeat; a
                // refusal counts as an abnormal interruption.
                if (!this.mWriteData.onRequestForSameData()) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                    this.sendEmptyMessage(99);
                    return;
                }
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                    this.sendEmptyMessage(99);
                    return;
                }
                this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                return;
            }
            case 18: {
                // A restart-sector request is pending from case 54, so sending chunks now could
                // mix up the old and new transaction.
                if (this.mWaitWriteConvoyForRestartTransaction) {
                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                    return;
                }
                // If the current transaction still has a chunk, it is posted 50 ms later, so each
                // convoy write starts at least that long after this message.
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu != null) {
                    this.postDelayed(new WriteChunk(this, writeDataInMtu), 50L);
                    return;
                }
                // When the transaction has no chunk left, a new transaction starts. Its first
                // chunk is posted the same way, and if even that is null the handler waits for
                // confirmation under a separate timeout.
                this.mWriteData.onRestartTransaction();
                final byte[] nextWriteDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (nextWriteDataInMtu != null) {
                    this.postDelayed(new WriteChunkAfterRestart(this, nextWriteDataInMtu), 50L);
                    return;
                }
                this.sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                return;
            }
            case 56: {
                this.removeMessages(98);
                // All data must be confirmed before END is set and the request SP with value 9 is
                // sent.
                if (!this.mWriteData.onConfirmationAllData()) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                    this.sendEmptyMessage(99);
                    return;
                }
                // END makes case 17 ignore the connection-parameter completion that follows.
                this.mWriteConnectionParameterState = WatchDataWriter.WriteConnectionParameterState.END;
                this.writer.requestWriteDataRequestSP((byte)9, this.aWriteDataInfo.mDataType.getDrspCategories());
                return;
            }
            case 52: {
                // Only the state is recorded here; the completion report is made by case 4.
                this.mWriteState = WatchDataWriter.WriteState.COMPLETED;
                this.writer.requestWriteConvoyCcc(false);
                return;
            }
            case 51: {
                // Same steps as case 10: clear the restart wait, then send the first chunk of a
                // new transaction.
                this.mWaitWriteConvoyForRestartTransaction = false;
                this.mWriteData.onRestartTransaction();
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                    this.sendEmptyMessage(99);
                }
                else {
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                }
                return;
            }
            case 54: {
                // The restart is counted even when WriteData refuses it.
                this.writer.mResultInfo.incrementRestartSectorCount();
                if (!this.mWriteData.onRestartSector()) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartSector is not allow.");
                    this.sendEmptyMessage(99);
                    return;
                }
                this.mWaitWriteConvoyForRestartTransaction = true;
                // The request SP with value 6 goes out one second later, unless the handler has
                // closed by then.
                this.postDelayed(new RequestRestartSector(this), 1000L);
                return;
            }
            case 61: {
                this.removeMessages(98);
                RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)obj;
                }
                // Only convoy data of kind 4 is accepted here; a null obj or another type counts
                // as an abnormal interruption.
                if (convoyData == null || convoyData.getKindOfData() != 4) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid connection parameter data.");
                    this.sendEmptyMessage(99);
                    return;
                }
                // Which parameters are written depends on the checks in order: START state first,
                // then device type, then configuration mode, then a default. Each branch uses
                // fixed argument values, except the configuration branch, which echoes the
                // received data.
                if (this.mWriteConnectionParameterState == WatchDataWriter.WriteConnectionParameterState.START) {
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                    return;
                }
                if (this.writer.mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                    return;
                }
                if (this.writer.mOnConfiguration) {
                    this.writer.requestWriteConvoy(convoyData);
                    return;
                }
                this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
                return;
            }
            case 15: {
                // FAIL is sticky: once it is set, a later 15 cannot turn it back to START.
                if (this.mWriteConnectionParameterState != WatchDataWriter.WriteConnectionParameterState.FAIL) {
                    this.mWriteConnectionParameterState = WatchDataWriter.WriteConnectionParameterState.START;
                }
                return;
            }
            case 16: {
                this.mWriteConnectionParameterState = WatchDataWriter.WriteConnectionParameterState.FAIL;
                return;
            }
            case 17: {
                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + this.mWriteConnectionParameterState);
                // START and END need no further step. FAIL sends the request SP with value 3, and
                // the initial null counts as abnormal.
                if (this.mWriteConnectionParameterState == WatchDataWriter.WriteConnectionParameterState.START || this.mWriteConnectionParameterState == WatchDataWriter.WriteConnectionParameterState.END) {
                    return;
                }
                if (this.mWriteConnectionParameterState == WatchDataWriter.WriteConnectionParameterState.FAIL) {
                    this.writer.requestWriteDataRequestSP((byte)3, this.aWriteDataInfo.mDataType.getDrspCategories());
                    return;
                }
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                this.sendEmptyMessage(99);
                return;
            }
            case 59:
            case 58: {
                this.removeMessages(98);
                RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)obj;
                }
                // The data must be of kind 2 or 6, with a positive MTU and non-negative sector
                // size and offset. Anything else, including a null obj, counts as an abnormal
                // interruption.
                if (convoyData != null && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6) && convoyData.getCurrentParameterMtuSize() > 0 && convoyData.getCurrentParameterDataSizeOf1Sector() >= 0L && convoyData.getCurrentParameterOffsetSector() >= 0L) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSize() + ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector() + ", offsetSector=" + convoyData.getCurrentParameterOffsetSector() + ", areaNumber=" + (int) convoyData.getCurrentParameterAreaNumber());
                    // The MTU the watch reported is adjusted by getSmallMtuSizeIfNeed before both
                    // the result info and WriteData use it.
                    final int smallMtuSizeIfNeed = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSize());
                    this.writer.mResultInfo.setMtuSize(smallMtuSizeIfNeed);
                    // Kind 2 uses setCurrentParameter. Kind 6 uses setCurrentParameter2, which
                    // also takes the data size for the CRC calculation.
                    if (convoyData.getKindOfData() == 2) {
                        this.mWriteData.setCurrentParameter(smallMtuSizeIfNeed, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector());
                    }
                    else {
                        this.mWriteData.setCurrentParameter2(smallMtuSizeIfNeed, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector(), convoyData.getCurrentParameter2DataSizeForCrcCalc());
                    }
                    final long mTotalDataLength = this.aWriteDataInfo.mTotalDataLength;
                    // Bytes already taken by the watch equal sector size times offset sector.
                    // Example: total 10000, sector 4096, offset 2 gives 8192 done and 1808 left.
                    // An offset of 3 gives 12288 done, which is not positive, so case 99 follows.
                    final long offsetDataSize = convoyData.getCurrentParameterDataSizeOf1Sector() * convoyData.getCurrentParameterOffsetSector();
                    final WatchDataWriter.WriteDataInfo info = this.aWriteDataInfo;
                    final long mCurrentTotalDataSize = info.mTotalDataLength - offsetDataSize;
                    if (mCurrentTotalDataSize <= 0L) {
                        Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + mCurrentTotalDataSize);
                        this.sendEmptyMessage(99);
                        return;
                    }
                    // Both the full length and the remaining length are sent, together with the
                    // acceptors and the data type's timeout in minutes. The watchdog is then
                    // armed.
                    this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(mTotalDataLength, mCurrentTotalDataSize, info.mAcceptor1, info.mAcceptor2, info.mDataType.getTimeoutMinute()));
                    this.sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                    return;
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                    this.sendEmptyMessage(99);
                    return;
                }
            }
            case 11: {
                this.removeMessages(98);
                // A pending user cancel is checked before any new sector starts, and it is routed
                // through case 98 so that it ends as CANCEL_NORMAL.
                if (this.mCancelRequest) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                    this.sendEmptyMessage(98);
                    return;
                }
                // With no sector data left, nothing is sent; the watchdog then either sees a later
                // answer or ends the transfer.
                if (!this.mWriteData.hasSectorData()) {
                    this.sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                    return;
                }
                this.mWriteData.onRestartTransaction();
                final byte[] writeDataInMtu = this.mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null) {
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data is null.");
                    this.sendEmptyMessage(99);
                    return;
                }
                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data for no notification.");
                this.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                return;
            }
            case 57: {
                this.removeMessages(98);
                RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)obj;
                }
                // Only kind 0 carries a start state. Its start reason is saved in the result info
                // before the state is checked.
                if (convoyData != null && convoyData.getKindOfData() == 0) {
                    this.writer.mResultInfo.setStartStateReason(convoyData.getStartReason());
                    // Start state 0 means the transfer is not refused yet, so the handler waits
                    // under the watchdog. Any other value stops the transfer through case 98.
                    if (convoyData.getStartState() == 0) {
                        this.sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                        return;
                    }
                    final byte startReason = convoyData.getStartReason();
                    // Start reasons 1 and 2 are passed on as the error code in a failed-completion
                    // notification.
                    if (startReason == 1 || startReason == 2) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                        this.writer.notifyWatchDataTransmitCompleted(this.aCompleteEventDataType, false, true, startReason, null);
                    }
                    this.sendEmptyMessage(98);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                    this.sendEmptyMessage(99);
                }
                return;
            }
            case 60: {
                RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)obj;
                }
                // ABORT is recorded only for kind 3 data that reports no issue. The abnormal state
                // and the FAIL parameter state are set whatever obj holds.
                if (convoyData != null && convoyData.getKindOfData() == 3 && convoyData.isFailReasonNoIssue()) {
                    this.writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                }
                this.mWriteState = WatchDataWriter.WriteState.CANCEL_ABNORMAL;
                this.mWriteConnectionParameterState = WatchDataWriter.WriteConnectionParameterState.FAIL;
                return;
            }
        }
    }
    
    /**
     * Static accessor so the posted runnables can check mClose at the time they run.
     */
    public static boolean isClosed(final SingleWriteDataHandler handler) {
        return handler.mClose;
    }

    /**
     * Sends one saved chunk after a delay, unless the handler closed in the meantime.
     */
    private static final class WriteChunk implements Runnable
    {
        final SingleWriteDataHandler handler;
        final byte[] writeData;

        public WriteChunk(final SingleWriteDataHandler handler, final byte[] writeData) {
            this.handler = handler;
            this.writeData = writeData;
        }

        @Override
        public void run() {
            if (!SingleWriteDataHandler.isClosed(this.handler)) {
                this.handler.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.writeData));
            }
        }
    }

    /**
     * Like WriteChunk, but for the first chunk of a transaction that case 18 restarted.
     */
    private static final class WriteChunkAfterRestart implements Runnable
    {
        final SingleWriteDataHandler handler;
        final byte[] nextWriteData;

        public WriteChunkAfterRestart(final SingleWriteDataHandler handler, final byte[] nextWriteData) {
            this.handler = handler;
            this.nextWriteData = nextWriteData;
        }

        @Override
        public void run() {
            if (!SingleWriteDataHandler.isClosed(this.handler)) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
                this.handler.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.nextWriteData));
            }
        }
    }

    /**
     * Delayed restart-sector request from case 54. The handler may have closed during the
     * one-second delay, so mClose is checked again when it runs.
     */
    private static final class RequestRestartSector implements Runnable
    {
        final SingleWriteDataHandler handler;

        public RequestRestartSector(final SingleWriteDataHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (SingleWriteDataHandler.isClosed(this.handler)) {
                return;
            }
            this.handler.writer.requestWriteDataRequestSP((byte)6, this.handler.aWriteDataInfo.mDataType.getDrspCategories());
        }
    }
}
