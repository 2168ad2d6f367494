/*
 * Runs a message-driven state machine on one looper that writes a list of data items to a watch,
 * one item after another. Each message code is one step: notification setup, data-request
 * exchanges, start-state and connection-parameter checks, sending each item in MTU-sized chunks,
 * sector restarts and resends, confirmation, and moving to the next item. All cases share the item
 * index, the current WriteData, the write state and the connection-parameter state. Message 98
 * serves as a timeout that most watch replies cancel, and 99 counts abnormal interruptions.
 * Message 4, or a third 99, closes the handler and reports the outcome to the callback once.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.client.WatchDataWriter.DataRequestSPData;
import com.dradania.casiolib.ble.client.WatchDataWriter.WriteConnectionParameterState;
import com.dradania.casiolib.ble.client.WatchDataWriter.WriteData;
import com.dradania.casiolib.ble.client.WatchDataWriter.WriteDataInfo;
import com.dradania.casiolib.ble.client.WatchDataWriter.WriteState;
import com.dradania.casiolib.ble.client.WatchDataWriter.WriteWatchDataType;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.List;

class WriteDataHandler extends Handler {

    /**
     * Receives every outgoing request and owns mResultInfo, where this handler records MTU size,
     * restart counts and the final sequence result.
     */
    final WatchDataWriter writer;
    /**
     * Items are written strictly in list order; mWriteDataInfoIndex selects the current one.
     */
    final List<WriteDataInfo> writeDataInfoList;
    /**
     * Category value that marks the session-level data request; cases 50 and 52 compare incoming
     * categories with it to tell session replies from per-item replies.
     */
    final byte startDrspCategories;
    /**
     * Called with the final WriteState from case 4 or from the third case 99; both set mClose
     * first, so handleMessage calls it at most once.
     */
    final WatchDataWriter.IOnWriteCallback callback;
    /**
     * Only gates the success completion notification in case 4; failure and user-cancel
     * notifications are sent regardless.
     */
    final boolean callCompletedEvent;

    /**
     * Advanced only by case 52 through nextWriteDataInfo, after an item's transaction ends.
     */
    private int mWriteDataInfoIndex = 0;
    /**
     * Built by case 50 on the start-categories reply and by case 52 for each later item; the cases
     * that read it assume one of these has already run.
     */
    private WriteData mWriteData = null;
    /**
     * Set by case 93 and read only by case 11, which turns it into a normal interrupt, and by case
     * 4, which reports it as USER_CANCEL.
     */
    private boolean mCancelRequest = false;
    private boolean mClose = false;
    /**
     * Final outcome: WRITING until case 98 sets CANCEL_NORMAL, case 60 or 99 sets CANCEL_ABNORMAL,
     * or case 52 sets COMPLETED after the last item.
     */
    private WriteState mWriteState = WriteState.WRITING;
    /**
     * True from case 54 until its delayed resend runs, or until case 10 or 51 clears it; while
     * true, case 18 sends nothing.
     */
    private boolean mWaitWriteConvoyForRestartTransaction = false;
    /**
     * Counts case 99 arrivals for the whole session; it is never reset, so the third one closes
     * the handler.
     */
    private int mInterruptAbnormalCount = 0;
    /**
     * START after case 15 or 57, FAIL after case 16 or 60, END after the last item in case 52;
     * case 17 decides its request from it, and case 61 chooses which parameters to send.
     */
    private WriteConnectionParameterState mWriteConnectionParameterState = null;
    /**
     * Stays null unless an item with mUpdateProgress reaches case 15 or 55; case 4 sends final
     * progress and completion notifications only when it is set.
     */
    private WriteWatchDataType mLastUpdateProgresDataType = null;

    /**
     * Binds the handler to the given looper, so every message and posted runnable runs in order on
     * that looper's thread.
     */
    public WriteDataHandler(
            final WatchDataWriter writer,
            Looper looper,
            List<WriteDataInfo> writeDataInfoList,
            byte startDrspCategories,
            final WatchDataWriter.IOnWriteCallback callback,
            boolean callCompletedEvent) {

        super(looper);

        this.writer = writer;
        this.writeDataInfoList = writeDataInfoList;
        this.startDrspCategories = startDrspCategories;
        this.callback = callback;
        this.callCompletedEvent = callCompletedEvent;
    }

    /**
     * True after case 4 or the third case 99, both of which stop all further message handling.
     */
    public static boolean isClosed(WriteDataHandler handler) {
        return handler.mClose;
    }

    /**
     * Returns null once the index has passed the end; for example, with two items and the index at
     * 2 it returns null.
     */
    private WriteDataInfo getWriteDataInfo() {
        if (mWriteDataInfoIndex < writeDataInfoList.size()) {
            return writeDataInfoList.get(mWriteDataInfoIndex);
        } else {
            return null;
        }
    }

    /**
     * Increments even past the end and reports whether the new index is valid: with two items,
     * index 1 becomes 2 and the result is false.
     */
    private boolean nextWriteDataInfo() {
        mWriteDataInfoIndex++;
        return (mWriteDataInfoIndex < writeDataInfoList.size());
    }

    @Override
    public void handleMessage(Message msg) {

        // Once closed, every message is dropped here; runnables already queued with postDelayed do
        // not pass through handleMessage and still run.
        if (mClose) {
            return;
        }

        Object object = msg.obj;

        switch (msg.what) {
            /**
             * convoyに対するnotify設定事前実行.
             */
            case 3: {
                // Same request as case 8 and the start-categories branch of case 52, but with the
                // flag set to true.
                writer.requestWriteConvoyCcc(true);
                break;
            }
            /**
             * 終了状態.
             */
            case 4: {
                // Closing first means anything still queued, including a pending 98 timeout, is
                // ignored after this report.
                mClose = true;
                WriteState finishState = mWriteState;
                // A normal interrupt counts as a user cancel only when case 93 came earlier, for
                // example 93, then 11 sends 98, then 4 reports USER_CANCEL.
                if (finishState == WriteState.CANCEL_NORMAL && mCancelRequest) {
                    finishState = WriteState.USER_CANCEL;
                }
                // Final progress goes out only if some item asked for progress; on success it
                // reports 100 through the three-argument overload, otherwise the actual finished
                // and total sizes with the true flag.
                if (mLastUpdateProgresDataType != null) {
                    if (finishState == WriteState.COMPLETED) {
                        writer.notifyWatchDataProgress(mLastUpdateProgresDataType, 100, false);
                    } else {
                        writer.notifyWatchDataProgress(mLastUpdateProgresDataType,
                                mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                    }
                    // Completion codes: 0 for success (only when callCompletedEvent is set), -1
                    // for abnormal end, -2 for user cancel; CANCEL_NORMAL without a cancel request
                    // and WRITING send no completion.
                    if (finishState == WriteState.COMPLETED) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success."
                                + " call=" + callCompletedEvent);
                        if (callCompletedEvent) {
                            writer.notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, true, true, 0, null);
                        }
                    } else if (finishState == WriteState.CANCEL_ABNORMAL) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                        writer.notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, true, -1, null);
                    } else if (finishState == WriteState.USER_CANCEL) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                        writer.notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, false, -2, null);
                    }
                }
                // Both USER_CANCEL and a plain normal interrupt are recorded as USER_STOP;
                // CANCEL_ABNORMAL leaves any ABORT already set by case 60 in place.
                if (finishState == WriteState.COMPLETED) {
                    writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                } else if (finishState == WriteState.USER_CANCEL) {
                    writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                } else if (finishState == WriteState.CANCEL_NORMAL) {
                    writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                }
                // Result info is finished before the callback so the callback sees the complete
                // record.
                writer.mResultInfo.finishWriteAirData();
                callback.onWrite(finishState);
                break;
            }
            /**
             * drsp待ち.
             */
            case 5: {
                // Opens the session with request code 0 on the start categories and arms the 98
                // timeout in case the watch does not answer.
                writer.requestWriteDataRequestSP((byte) 0, startDrspCategories);
                sendEmptyMessageDelayed(
                        98,
                        WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                break;
            }
            /**
             * drspのノーティファイを設定.
             */
            case 6: {
                // Only sets the notification flag for the data-request characteristic; the reply
                // arrives as a later message.
                writer.requestWriteDataRequestSPCcc(false);
                break;
            }
            /**
             * convoy notify設定処理
             */
            case 8: {
                writer.requestWriteConvoyCcc(false);
                break;
            }
            /**
             * ユーザーによる、転送のキャンセルリクエスト.
             */
            case 93: {
                // Only records the request; the transfer stops at the next case 11, and case 4
                // then reports it as a user cancel.
                mCancelRequest = true;
                break;
            }
            /**
             * 異常終了リクエスト.
             */
            case 60: {
                ConvoyData convoyData = null;
                if (object instanceof ConvoyData) {
                    convoyData = (ConvoyData) object;
                }
                // ABORT is recorded only for kind-3 data whose fail reason reports no issue; the
                // state changes below apply to any object, including null.
                if (convoyData != null && convoyData.getKindOfData() == 3
                        && convoyData.isFailReasonNoIssue()) {
                    writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                }
                mWriteState = WriteState.CANCEL_ABNORMAL;
                // FAIL makes a later case 17 send request code 3 on the start categories instead
                // of treating the state as invalid.
                mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                break;
            }
            /**
             * connection parameter送信待ち.
             */
            case 61: {
                // The watch replied, so the pending timeout is cleared before the data is even
                // validated.
                removeMessages(98);
                ConvoyData convoyData = null;
                if (object instanceof ConvoyData) {
                    convoyData = (ConvoyData) object;
                }
                // Only kind-4 convoy data is accepted here; anything else, including a missing
                // object, ends abnormally through 99.
                if (convoyData == null ||
                        convoyData.getKindOfData() != 4) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                    sendEmptyMessage(99);
                    break;
                }
                // While the session is at START the Android parameters are sent; FAIL, END or null
                // state send the finish-transfer parameters instead.
                if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                    writer.requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid(6000));
                } else {
                    writer.requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData(
                                    90,
                                    100,
                                    6000));
                }
                break;
            }
            /**
             * セクターエンド待ちタイムアウト.
             */
            case 98: {
                // Fires when an armed timeout expires, or directly from cases 11 and 57; it only
                // writes a fail-reason convoy, and the handler closes when case 4 arrives.
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                mWriteState = WriteState.CANCEL_NORMAL;
                writer.requestWriteConvoy(ConvoyData.createFromFailReason(true));
                break;
            }
            /**
             * 通信の異常終了
             */
            case 99: {
                // Example: the first 99 writes a fail-reason convoy, the second finds
                // CANCEL_ABNORMAL already set and waits before writing again, and the third closes
                // without going through case 4.
                mInterruptAbnormalCount++;
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                // This path skips the progress and completion notifications of case 4 and does not
                // set a sequence result.
                if (mInterruptAbnormalCount >= 3) {
                    mClose = true;
                    writer.mResultInfo.finishWriteAirData();
                    callback.onWrite(WriteState.CANCEL_ABNORMAL);
                } else {
                    if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                        // Sleeping blocks this looper thread, so every other message and runnable
                        // for this handler waits the full 3000 ms.
                        SystemClock.sleep(3000);
                    }
                    mWriteState = WriteState.CANCEL_ABNORMAL;
                    writer.requestWriteConvoy(ConvoyData.createFromFailReason(false));
                }
                break;
            }
            /**
             * レスポンス無しのセクターリスタート.
             */
            case 10: {
                // Clears the resend flag so a following case 18 is no longer held back, then
                // rewinds and sends the first chunk again.
                mWaitWriteConvoyForRestartTransaction = false;
                mWriteData.onRestartTransaction();
                byte[] data = mWriteData.getWriteDataInMtu();
                if (data == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                break;
            }
            /**
             * レスポンス無しのsector end回復.
             */
            case 11: {
                // Reaching this case means the watch responded, so the timeout armed for it is
                // cleared first.
                removeMessages(98);
                // A pending user cancel is acted on here by starting a normal interrupt instead of
                // sending more data.
                if (mCancelRequest){
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                    sendEmptyMessage(98);
                    break;
                }
                // With sector data left, the transaction is rewound and its first chunk sent; with
                // none left, the handler waits for the watch under a new timeout.
                if (mWriteData.hasSectorData()) {
                    mWriteData.onRestartTransaction();
                    byte[] data = mWriteData.getWriteDataInMtu();
                    if (data == null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
                        sendEmptyMessage(99);
                        break;
                    }
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
                    writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                } else {
                    sendEmptyMessageDelayed(
                            98,
                            WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                }
                break;
            }
            /**
             * セクターエンド送信後に受信したデータによる、タイムアウト判定タイマー解除.
             */
            case 12:
            case 13: {
                // Both codes only clear the pending timeout; no data is sent.
                removeMessages(98);
                break;
            }
            /**
             * セクターエンド後のコンベア完了待ちループ.
             */
            case 18: {
                // Holding back here leaves the runnable posted by case 54 as the only sender of
                // the resent sector.
                if (mWaitWriteConvoyForRestartTransaction) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                    break;
                }
                // The next chunk is sent after 50 ms; the array is captured final so the runnable
                // writes exactly this chunk.
                final byte[] data = mWriteData.getWriteDataInMtu();
                if (data != null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                        }
                    }, 50L);
                    break;
                }
                // When the current position yields no chunk, the transaction is rewound and its
                // first chunk retried the same way.
                mWriteData.onRestartTransaction();
                final byte[] restartData = mWriteData.getWriteDataInMtu();
                if (restartData != null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writer.requestWriteConvoy(ConvoyData.createFromAirData(restartData));
                        }
                    }, 50L);
                    break;
                }
                // With nothing left to send even after a rewind, the handler waits for the watch
                // under the sector-end confirmation timeout.
                sendEmptyMessageDelayed(
                        98,
                        WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                break;
            }

            /*
             * ********************************************************************
             * 以降のコードはコールバック.
             */
            /**
             * コンベア接続パラメータ送信完了待ちループ.
             */
            case 15: {
                // Sets START, then reports the current item's progress only if that item asked for
                // it; this reads mWriteData, which must already exist.
                mWriteConnectionParameterState = WriteConnectionParameterState.START;
                WriteDataInfo writeDataInfo = getWriteDataInfo();
                if (writeDataInfo != null && writeDataInfo.mUpdateProgress) {
                    mLastUpdateProgresDataType = writeDataInfo.mDataType;
                    writer.notifyWatchDataProgress(mLastUpdateProgresDataType,
                            mWriteData.getWriteFinishedDataSize(),
                            mWriteData.getWriteAllDataSize(),
                            false);
                }
                break;
            }
            /**
             * コンベア接続パラメータの設定後の更新完了待ち.
             */
            case 17: {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
                // START and END need no further action; FAIL requests code 3 on the start
                // categories; any other value, including null, ends abnormally.
                if (mWriteConnectionParameterState == WriteConnectionParameterState.START ||
                    mWriteConnectionParameterState == WriteConnectionParameterState.END) {
                    break;
                }
                if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
                    writer.requestWriteDataRequestSP((byte) 3, startDrspCategories);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                    sendEmptyMessage(99);
                }
                break;
            }
            /**
             * コンベア接続パラメータの更新失敗.
             */
            case 16: {
                // Only records the failure; case 17 acts on it when the update finishes.
                mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                break;
            }
            /**
             * トランザクション開始.
             */
            case 50: {
                DataRequestSPData dataRequestSPData = null;
                if (object instanceof DataRequestSPData) {
                    dataRequestSPData = (DataRequestSPData) object;
                }
                // Replies without a DataRequestSPData object end abnormally, even though the log
                // text mentions connection parameters.
                if (dataRequestSPData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                    sendEmptyMessage(99);
                    break;
                }
                WriteDataInfo writeDataInfo = getWriteDataInfo();
                if (writeDataInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction write data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                // Two phases share this case: a reply with the start categories creates WriteData
                // and asks for the item's own categories; a reply with the item's categories
                // starts the transaction and sends the first chunk. If both category values are
                // equal, the first branch always wins.
                if (dataRequestSPData.getCategories() == startDrspCategories) {
                    mWriteData = new WriteData(writeDataInfo.mData);
                    writer.requestWriteDataRequestSP((byte) 0,
                            writeDataInfo.mDataType.getDrspCategories());
                    sendEmptyMessageDelayed(
                            98,
                            WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                } else if (dataRequestSPData.getCategories() == writeDataInfo.mDataType.getDrspCategories()) {
                    // DataRequestSP for AirData
                    mWriteData.onStartTransaction();
                    byte[] data = mWriteData.getWriteDataInMtu();
                    if (data == null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                        sendEmptyMessage(99);
                        break;
                    }
                    writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction mismatch data request sp categories.");
                    sendEmptyMessage(99);
                }
                break;
            }
            /**
             * トランザクション終了.
             */
            case 52: {
                DataRequestSPData dataRequestSPData = null;
                if (object instanceof DataRequestSPData) {
                    dataRequestSPData = (DataRequestSPData) object;
                }
                if (dataRequestSPData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                    sendEmptyMessage(99);
                    break;
                }
                // A reply with the start categories closes the session with the convoy
                // notification request; any other categories end the current item.
                if (dataRequestSPData.getCategories() == startDrspCategories) {
                    writer.requestWriteConvoyCcc(false);
                } else {
                    // Advances to the next item, builds its WriteData and asks for its categories
                    // with code 0; after the last item it marks COMPLETED and END and sends code 4
                    // on the start categories.
                    if (nextWriteDataInfo()) {
                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onEndTransaction write data is null.");
                            sendEmptyMessage(99);
                            break;
                        }
                        mWriteData = new WriteData(writeDataInfo.mData);
                        writer.requestWriteDataRequestSP((byte) 0,
                                writeDataInfo.mDataType.getDrspCategories());
                    } else {
                        mWriteState = WriteState.COMPLETED;
                        mWriteConnectionParameterState = WriteConnectionParameterState.END;
                        writer.requestWriteDataRequestSP((byte) 4, startDrspCategories);
                    }
                }
                break;
            }
            /**
             * 同じデータ転送リクエスト.
             */
            case 53: {
                // The resend is refused when WriteData does not allow the same chunk again, which
                // ends the transfer abnormally.
                if (!mWriteData.onRequestForSameData()) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                    sendEmptyMessage(99);
                    break;
                }
                byte[] data = mWriteData.getWriteDataInMtu();
                if (data == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                break;
            }
            /**
             * セクターのリスタート.
             */
            case 51: {
                // Same steps as case 10: clear the resend flag, rewind the transaction and send
                // its first chunk.
                mWaitWriteConvoyForRestartTransaction = false;
                mWriteData.onRestartTransaction();
                byte[] data = mWriteData.getWriteDataInMtu();
                if (data == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                break;
            }
            /**
             * セクターの再転送.
             */
            case 54: {
                // The restart is counted before the check, so rejected restarts are counted too.
                writer.mResultInfo.incrementRestartSectorCount();
                if (!mWriteData.onRestartSector()) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
                    sendEmptyMessage(99);
                    break;
                }
                WriteDataInfo writeDataInfo = getWriteDataInfo();
                if (writeDataInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector write data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                // The flag blocks case 18 for about 1000 ms; the runnable reads mWriteData when it
                // runs, so it sends from whatever WriteData is current at that time.
                mWaitWriteConvoyForRestartTransaction = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWaitWriteConvoyForRestartTransaction = false;
                        byte[] data = mWriteData.getWriteDataInMtu();
                        writer.requestWriteConvoy(ConvoyData.createFromAirData(data));
                    }
                }, 1000);
                break;
            }
            /**
             * セクターの終了.
             */
            case 55: {
                // onSectorEnd reports whether the whole transaction is done, and that chooses
                // request code 7 for done or 8 otherwise, sent on the item's categories.
                removeMessages(98);
                boolean finishTransaction = mWriteData.onSectorEnd();
                byte dataRequestSPDataCode = finishTransaction ?
                        (byte) 7 :
                        (byte) 8;
                WriteDataInfo writeDataInfo = getWriteDataInfo();
                if (writeDataInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartEnd write data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                writer.requestWriteDataRequestSP(dataRequestSPDataCode,
                        writeDataInfo.mDataType.getDrspCategories());
                // Progress is reported only at transaction end and only for items that ask for it,
                // and the type is kept for the final report in case 4.
                if (finishTransaction) {
                    if (writeDataInfo.mUpdateProgress) {
                        mLastUpdateProgresDataType = writeDataInfo.mDataType;
                        writer.notifyWatchDataProgress(mLastUpdateProgresDataType,
                                mWriteData.getWriteFinishedDataSize(),
                                mWriteData.getWriteAllDataSize(),
                                false);
                    }
                }
                break;
            }
            /**
             * 全体データのコンファメーション.
             */
            case 56: {
                // A confirmed transfer answers with code 9 on the item's categories; a failed
                // confirmation ends abnormally through 99.
                removeMessages(98);
                if (mWriteData.onConfirmationAllData()) {
                    WriteDataInfo writeDataInfo = getWriteDataInfo();
                    if (writeDataInfo == null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData write data is null.");
                        sendEmptyMessage(99);
                        break;
                    }
                    writer.requestWriteDataRequestSP((byte) 9,
                            writeDataInfo.mDataType.getDrspCategories());
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                    sendEmptyMessage(99);
                }
                break;
            }
            /**
             * スタートステート結果の取得.
             */
            case 57: {
                removeMessages(98);
                ConvoyData convoyData = null;
                if (object instanceof ConvoyData) {
                    convoyData = (ConvoyData) object;
                }
                if (convoyData == null ||
                        convoyData.getKindOfData() != 0) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                    sendEmptyMessage(99);
                    break;
                }
                // Start reason is recorded before the state is checked, so it is kept for both
                // outcomes.
                writer.mResultInfo.setStartStateReason(convoyData.getStartReason());
                // Start state 0 moves to START and waits for the watch; any other state ends with
                // a normal interrupt, and reasons 1 or 2 are first reported as a failed completion
                // that carries the reason as its code.
                if (convoyData.getStartState() == 0) {
                    mWriteConnectionParameterState = WriteConnectionParameterState.START;
                    sendEmptyMessageDelayed(
                            98,
                            WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                } else {
                    byte startReason = convoyData.getStartReason();
                    if (startReason == 1
                            || startReason == 2) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        writer.notifyWatchDataTransmitCompleted(
                                writeDataInfo != null ? writeDataInfo.mDataType : null, false, true, startReason, null);
                    }
                    sendEmptyMessage(98);
                }
                break;
            }
            /**
             * 現在のパラメータを取得.
             */
            case 58: {
                removeMessages(98);
                ConvoyData convoyData = null;
                if (object instanceof ConvoyData) {
                    convoyData = (ConvoyData) object;
                }
                // Accepts only kind-2 data with an MTU above zero and a non-negative sector size
                // and offset.
                if (convoyData == null ||
                        convoyData.getKindOfData() != 2
                        || convoyData.getCurrentParameterMtuSize() <= 0
                        || convoyData.getCurrentParameterDataSizeOf1Sector() < 0
                        || convoyData.getCurrentParameterOffsetSector() < 0) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                    sendEmptyMessage(99);
                    break;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSize() +
                        ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector() +
                        ", offsetSector=" + convoyData.getCurrentParameterOffsetSector() +
                        ", areaNumber=" + convoyData.getCurrentParameterAreaNumber());
                WriteDataInfo writeDataInfo = getWriteDataInfo();
                if (writeDataInfo == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. write data is null.");
                    sendEmptyMessage(99);
                    break;
                }
                // The MTU reported by the watch passes through CasioLibUtil.getSmallMtuSizeIfNeed,
                // and the returned value is both recorded and used for chunking.
                final int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSize());
                writer.mResultInfo.setMtuSize(mtuSize);
                mWriteData.setCurrentParameter(mtuSize, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector());
                long totalDataSize = writeDataInfo.mTotalDataLength;
                // Sectors already held by the watch are skipped: with 10000 total bytes, 1024-byte
                // sectors and offset 3, the offset is 3072 and 6928 bytes remain to write.
                long offsetDataSize = convoyData.getCurrentParameterDataSizeOf1Sector() * convoyData.getCurrentParameterOffsetSector();
                long writeDataSize = writeDataInfo.mTotalDataLength - offsetDataSize;
                // An offset that covers the whole item leaves nothing to write, which ends
                // abnormally.
                if (writeDataSize <= 0) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                    sendEmptyMessage(99);
                    break;
                }
                // Announces the item with its total size, the remaining size after the offset,
                // both acceptors and the timeout in minutes of its data type.
                writer.requestWriteConvoy(ConvoyData.createFromAirDataInformation(
                        totalDataSize,
                        writeDataSize,
                        writeDataInfo.mAcceptor1,
                        writeDataInfo.mAcceptor2,
                        writeDataInfo.mDataType.getTimeoutMinute()));
                break;
            }
        }
    }
}
