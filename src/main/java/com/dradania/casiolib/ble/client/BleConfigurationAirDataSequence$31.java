package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.CANCEL_ABNORMAL;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.CANCEL_NORMAL;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.COMPLETED;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.WRITING;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.LogKind;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteAirDataType;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Drives one air data write as a chain of handler messages, where msg.what selects the step.
 * handleMessage and the runnables posted here run on the looper thread given to the constructor.
 */
class BleConfigurationAirDataSequence$31 extends Handler
{
    final BleConfigurationAirDataSequence sequence;
    final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo;
    final int writeConvoyDataInterval;
    final int sleepAfterCrcInterval;
    final BleConfigurationAirDataSequence.IOnWriteCallback callback;

    private final BleConfigurationAirDataSequence.WriteData mWriteData;
    private     boolean                             mCancelRequest = false;
    private     boolean                             mClose = false;
    private     BleConfigurationAirDataSequence.WriteState              mWriteState = WRITING;
    private     boolean                             mWaitWriteConvoyForRestartTransaction = false;
    private     int                                 mInterruptAbnormalCount = 0;

    /**
     * i is the gap between chunk writes and i2 the extra gap at a sector boundary, both in
     * milliseconds as passed to postDelayed.
     */
    public BleConfigurationAirDataSequence$31(BleConfigurationAirDataSequence sequence, Looper looper, BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo, int i, int i2, BleConfigurationAirDataSequence.IOnWriteCallback iOnWriteCallback)
    {
        super(looper);
        this.sequence = sequence;
        this.writeDataInfo = writeDataInfo;
        this.writeConvoyDataInterval = i;
        this.sleepAfterCrcInterval = i2;
        this.callback = iOnWriteCallback;

        // SONY_FIRM and SOTB_WATCH_SOFT replace this payload later, when the current parameters
        // arrive.
        mWriteData = new BleConfigurationAirDataSequence.WriteData(writeDataInfo.mData);
    }

    /**
     * True after 4, 19 or the third 999. From then on, handleMessage ignores every message.
     */
    public static boolean isClosed(BleConfigurationAirDataSequence$31 handler) {
        return handler.mClose;
    }

    /**
     * Reports progress and outcome for the current mWriteState. COMPLETED reports 100 percent and
     * success, and CANCEL_ABNORMAL reports failure and marks all results failed. Other states
     * report finished and total sizes. CANCEL_NORMAL reaches the service only as a progress value
     * and is logged only for a user cancel.
     */
    private void notifyProgressAndCompleted() {
        // write percent
        if (mWriteState == COMPLETED) {
            BleConfigurationAirDataSequence.invokeNotifyAirDataProgress(sequence, writeDataInfo.mDataType.getGlobalType(), 100, false);
        } else {
            BleConfigurationAirDataSequence.invokeNotifyAirDataProgress(sequence, writeDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
        }

        // notify completed
        if (mWriteState == COMPLETED) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() success");
            BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType(), true);
        } else if (mWriteState == CANCEL_ABNORMAL) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() failed");
            BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType(), false);
            BleConfigurationAirDataSequence.invokeSetAirDataUpdateCompletedAllResultFailed(sequence);
        } else if (mWriteState == CANCEL_NORMAL && mCancelRequest) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "21", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() user_canceled");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // This log runs before the close check, so messages dropped after closing still appear.
        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "writeData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

        // A closed handler drops every message, including timeouts still queued.
        if (mClose) {
            // nop
        } else {
            Object obj = msg.obj;

            // While an abort is running (CANCEL_NORMAL), only the teardown messages get through.
            // These are 999, 16 (fail reason written, sends DRSP abort), 8 (DRSP abort written,
            // disables convoy CCC), 6 (convoy CCC disabled, disables DRSP CCC), 110 and 4 (close).
            // Everything else is dropped, including a second 998, so the normal abort starts only
            // once. CANCEL_ABNORMAL has no such filter.
            if (mWriteState == CANCEL_NORMAL &&
                    msg.what != 999 &&
                    msg.what != 16 &&
                    msg.what != 110 &&
                    msg.what != 8 &&
                    msg.what != 6 &&
                    msg.what != 4) {
                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "writeData() ignore message because run abort sequence. message=" + msg.what);
            }
            else {
                if (msg.what == 119) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_REQUEST_WRITE_DRSP");
                    // Cancels the user-request timeout armed on the STM path at 5 once DRSP is
                    // requested.
                    removeMessages(112);
                    BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 0, writeDataInfo.mDataType.getDrspCategories());
                    // Arms the watchdog. The next watch reply removes 998 before it fires.
                    sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                }
                else if (msg.what == 120) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION");
                    // STM and SOTB watch soft wait getStartTransactionDelayTime before the
                    // transaction starts. Other types start at once.
                    if (writeDataInfo.mDataType != WriteAirDataType.STM_WATCH_SOFT && writeDataInfo.mDataType != WriteAirDataType.SOTB_WATCH_SOFT) {
                        sendEmptyMessage(100);
                    }
                    else {
                        sendEmptyMessageDelayed(100, BleConfigurationAirDataSequence.getStartTransactionDelayTime());
                    }
                }
                else if (msg.what == 998) {
                    // 998 serves both as the watchdog timeout and as the normal abort. It marks
                    // all results failed, moves to CANCEL_NORMAL and writes a normal fail reason.
                    // Its completion (16) starts the teardown chain.
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "16", writeDataInfo.mDataType.getGlobalType(), "handleMessage() interrupt normal.");
                    BleConfigurationAirDataSequence.invokeSetAirDataUpdateCompletedAllResultFailed(sequence);
                    mWriteState = CANCEL_NORMAL;
                    BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                }
                else if (msg.what == 7) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_START_TRANSACTION");
                }
                else if (msg.what == 3) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CCC_ENABLE");
                    BleConfigurationAirDataSequence.writeConvoyCcc(sequence, true);
                }
                else if (msg.what == 5) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CCC_ENABLE");
                    // STM asks the user before requesting DRSP. The reply (113 or 114) or the 112
                    // timeout decides how it continues.
                    if (writeDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateForSTMAsked()");
                        BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataUpdateForSTMAsked(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice());
                        sendEmptyMessageDelayed(112, BleConfigurationAirDataSequence.getUserRequestTimeoutTime());
                    }
                    else {
                        sendEmptyMessage(119);
                    }
                }
                else if (msg.what == 6) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CCC_DISABLE");
                    BleConfigurationAirDataSequence.writeDataRequestSPCcc(sequence, false);
                }
                else if (msg.what == 8) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION");
                    BleConfigurationAirDataSequence.writeConvoyCcc(sequence, false);
                }
                else if (msg.what == 4) {
                    // mClose is set first, so nothing queued after this final step is handled.
                    mClose = true;
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CCC_DISABLE, mWriteState=" + mWriteState);
                    // CANCEL_ABNORMAL sets no result here. Whatever was stored earlier, for
                    // example ABORT from 110, stays.
                    if (mWriteState == COMPLETED) {
                        BleConfigurationAirDataSequence.getResultInfo(sequence).setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    }
                    else if (mWriteState == CANCEL_NORMAL) {
                        BleConfigurationAirDataSequence.getResultInfo(sequence).setSequenceResult(mCancelRequest ?
                                WatchDataSequenceResultInfo.SequenceResult.USER_STOP :
                                WatchDataSequenceResultInfo.SequenceResult.ABORT);
                    }

                    BleConfigurationAirDataSequence.getResultInfo(sequence).finishWriteAirData();
                    callback.onWrite(mWriteState);
                }
                else if (msg.what == 11) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END");
                    removeMessages(998);
                    // A user cancel (115) only sets a flag. It takes effect here, between sectors,
                    // and the return keeps the next sector from starting.
                    if (mCancelRequest) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "21", writeDataInfo.mDataType.getGlobalType(), "handleMessage() Canceled from user request.");
                        sendEmptyMessage(998);
                        return;
                    }
                    // If more sector data remains, the next sector starts with its first chunk.
                    // Otherwise the watch's all-data confirmation is awaited under the watchdog.
                    if (mWriteData.hasSectorData()) {
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "11", writeDataInfo.mDataType.getGlobalType(), "handleMessage() next sector data for no notification.");
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() next sector data is null.");
                            sendEmptyMessage(999);
                        }
                    }
                    else {
                        sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "waiting for MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                    }
                }
                else if (msg.what == 12) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL");
                    removeMessages(998);
                }
                else if (msg.what == 13) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "15-1 or 15-2", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA");
                    removeMessages(998);
                }
                else if (msg.what == 14) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_VERSION_INFORMATION");
                }
                else if (msg.what == 17) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER");
                }
                else if (msg.what == 15) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION");
                }
                else if (msg.what == 18) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_AIR_DATA");
                    // Once 104 has allowed a sector restart, completions of chunks still in flight
                    // must not push more chunks from the old position. Only 101 or 10 clear this
                    // flag and restart from the sector.
                    if (mWaitWriteConvoyForRestartTransaction) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() wait write convoy for restart transaction.");
                        return;
                    }
                    byte[] writeData = mWriteData.getWriteDataInMtu();
                    if (writeData != null) {
                        postDelayed(new BleConfigurationAirDataSequence$31$5(this, writeData), writeConvoyDataInterval);
                        return;
                    }
                    // A null chunk means the current sector is fully sent. onRestartTransaction
                    // moves to the next sector.
                    mWriteData.onRestartTransaction();
                    byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                    if (restartSectorData != null) {
                        // Crossing into the next sector adds sleepAfterCrcInterval to the usual
                        // gap. With 20 and 100, the first chunk of the next sector goes out 120 ms
                        // after the last write finished.
                        postDelayed(new BleConfigurationAirDataSequence$31$6(this, restartSectorData), writeConvoyDataInterval + sleepAfterCrcInterval);
                        return;
                    } else {
                        // No data is left at all. The sector-end confirmation is awaited with its
                        // own timeout.
                        sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTimeForConfirmationSectorEnd());
                    }
                }
                else if (msg.what == 100) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_START_TRANSACTION");
                    // A null first chunk means there is nothing to send, so it is an abnormal
                    // interrupt.
                    mWriteData.onStartTransaction();
                    byte[] writeData = mWriteData.getWriteDataInMtu();
                    if (writeData != null) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "10-2", writeDataInfo.mDataType.getGlobalType(), "");
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                    } else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onStartTransaction data is null.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 101) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_RESTART_TRANSACTION");
                    mWaitWriteConvoyForRestartTransaction = false;
                    mWriteData.onRestartTransaction();
                    byte[] writeData = mWriteData.getWriteDataInMtu();
                    if (writeData != null) {
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartTransaction data is null.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 10) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_RESTART_SECTOR");
                    mWaitWriteConvoyForRestartTransaction = false;
                    mWriteData.onRestartTransaction();
                    byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                    if (restartSectorData != null) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() restart sector data for no notification.");
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(restartSectorData));
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() restart sector data is null.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 104) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_RESTART_SECTOR");
                    // The restart is counted even when onRestartSector refuses it.
                    BleConfigurationAirDataSequence.getResultInfo(sequence).incrementRestartSectorCount();
                    if (mWriteData.onRestartSector()) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "18-1 and 18-2", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartSector is allow.");
                        // The flag is set before the 1000 ms pause, so chunk completions arriving
                        // during the pause send nothing.
                        mWaitWriteConvoyForRestartTransaction = true;
                        postDelayed(new BleConfigurationAirDataSequence$31$9(this), 1000L);
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartSector is not allow.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 103) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA");
                    // If onRequestForSameData refuses, or there is no chunk to resend, the write
                    // aborts abnormally.
                    if (mWriteData.onRequestForSameData()) {
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(999);
                        }
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRequestForSameData is not allow.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 102) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "15-1 or 15-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                    // The success time is stored before deciding between the settings read and
                    // direct completion, so both paths record it.
                    if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                        BleConfigurationAirDataSequence.getWatchInfo(sequence).setAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT, currentTimeMillis);
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() setAirDataWriteSucceedTime=" + currentTimeMillis);
                    }

                    // For these types completion also disables convoy CCC, and its completion
                    // leads through 6 to 4. The watch-soft branch does not start that chain here.
                    // When the device needs a rewrite, the read callback $31$11 receives this
                    // handler.
                    if (writeDataInfo.mDataType != WriteAirDataType.WATCH_SOFT && writeDataInfo.mDataType != WriteAirDataType.SOTB_WATCH_SOFT) {
                        mWriteState = COMPLETED;
                        notifyProgressAndCompleted();
                        BleConfigurationAirDataSequence.writeConvoyCcc(sequence, false);
                    }
                    else {
                        if (!BleConfigurationAirDataSequence.getDeviceType(sequence).isNothingToRewriteOnUpdateROM()) {
                            BleConfigurationAirDataSequence.invokeReadWatchSetting(sequence, new BleConfigurationAirDataSequence$31$11(this, this));
                        }
                        else {
                            mWriteState = COMPLETED;
                            notifyProgressAndCompleted();
                        }
                    }
                }
                else if (msg.what == 105) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END");
                    removeMessages(998);
                    // onSectorEnd's result picks the DRSP value. True sends 7 and reports
                    // progress, false sends 8.
                    boolean isDataSize1Sector = mWriteData.onSectorEnd();
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "Data Size of 1Sector ?=" + isDataSize1Sector);
                    if (isDataSize1Sector) {
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 7, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                        BleConfigurationAirDataSequence.invokeNotifyAirDataProgress(sequence, writeDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                    }
                    else {
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 8, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                    }
                }
                else if (msg.what == 106) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                    removeMessages(998);
                    // Some devices send no last sector-end confirmation for DST_INFO. The final
                    // sector is therefore closed locally before the total is checked.
                    if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO && BleConfigurationAirDataSequence.getDeviceType(sequence).isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo()) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() call onSectorEnd before onConfirmationAllData.");
                        mWriteData.onSectorEnd();
                    }

                    // A mismatch in the total written size aborts abnormally instead of sending
                    // DRSP 9.
                    boolean isDataSizeAllData = mWriteData.onConfirmationAllData();
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "Write Data Length ?=" + isDataSizeAllData);
                    if (isDataSizeAllData) {
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 9, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onConfirmationAllData is failed.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 115) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                    // The flag is read only here, at 11, in notifyProgressAndCompleted and at 4,
                    // where it picks USER_STOP over ABORT. A message carrying another data type
                    // leaves it unset.
                    if (msg.obj == writeDataInfo.mDataType.getGlobalType()) {
                        mCancelRequest = true;
                    }
                }
                else if (msg.what == 16) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "16 or 17", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_FAIL_REASON");
                    BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 3, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                }
                else if (msg.what == 110) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "19 or 20", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_FAIL_REASON");
                    BleConfigurationAirDataSequence.invokeSetAirDataUpdateCompletedAllResultFailed(sequence);
                    // A kind 3 fail reason without an issue records ABORT. The state still becomes
                    // CANCEL_ABNORMAL. Because 110 passes the abort filter, a watch-side failure
                    // also overrides a running normal abort.
                    if ((obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) && ((RemoteCasioWatchFeaturesService.ConvoyData) obj).getKindOfData() == 3) {
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        if (convoyData.isFailReasonNoIssue()) {
                            BleConfigurationAirDataSequence.getResultInfo(sequence).setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                    }
                    mWriteState = CANCEL_ABNORMAL;
                    BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 3, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                }
                else if (msg.what == 111) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "10-1", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_CONNECTION_PARAMETER");
                    // The value is passed through unchanged.
                    BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                }
                else if (msg.what == 999) {
                    // The count is never reset, so three abnormal interrupts across the whole
                    // write close the handler.
                    mInterruptAbnormalCount++;
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                    BleConfigurationAirDataSequence.invokeSetAirDataUpdateCompletedAllResultFailed(sequence);

                    // On the third abnormal interrupt the handler closes at once and reports
                    // CANCEL_ABNORMAL without running the teardown chain. For example, count 1
                    // writes the fail reason, count 2 sleeps and writes it again, and count 3
                    // closes.
                    if (mInterruptAbnormalCount >= 3) {
                        mClose = true;
                        BleConfigurationAirDataSequence.getResultInfo(sequence).finishWriteAirData();
                        callback.onWrite(CANCEL_ABNORMAL);
                    }
                    else {
                        if (mWriteState == CANCEL_ABNORMAL) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "on interrupted abnormal more than once. waiting...");
                            // This sleep blocks the looper thread for 3000 ms. Every queued
                            // message and posted runnable on this handler waits with it, and
                            // pending timeouts fire late.
                            SystemClock.sleep(3000);
                        }

                        mWriteState = CANCEL_ABNORMAL;
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                    }
                }
                else if (msg.what == 108 || msg.what == 109) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_CURRENT_PARAMETER");
                    removeMessages(998);

                    RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                    if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                        convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                    }

                    if (convoyData != null && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)) {
                        // Nordic BLE firmware is not streamed through this chunk path. Its update
                        // information is read instead, and 19 finishes the sequence.
                        if (writeDataInfo.mDataType == WriteAirDataType.NORDIC_BLE_FIRM) {
                            BleConfigurationAirDataSequence.invokeRequestReadNordicBleFwUpdateInformation(sequence);
                            return;
                        }
                        int mtuSize = convoyData.getCurrentParameterMtuSize();
                        long dataSizeOf1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                        long offsetSector = convoyData.getCurrentParameterOffsetSector();
                        byte areaNumber = convoyData.getCurrentParameterAreaNumber();
                        // The MTU must be positive. A sector size of 0 passes this check.
                        if (mtuSize > 0 && dataSizeOf1Sector >= 0) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() current parameter data. mtuSize=" + mtuSize + ", dataSizeOf1Sector=" + dataSizeOf1Sector + ", offsetSector=" + offsetSector + ", areaNumber=" + areaNumber);

                            // SONY_FIRM and SOTB_WATCH_SOFT replace the payload with the data for
                            // the watch's area number before the sizes are applied, so the
                            // parameters describe the image actually sent. A load failure aborts
                            // abnormally.
                            if (writeDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                byte[] sonyFirmData = BleConfigurationAirDataSequence.loadSonyFirmDataFor(sequence, areaNumber);
                                if (sonyFirmData != null) {
                                    mWriteData.setData(sonyFirmData);
                                } else {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() load sony firm data failed.");
                                    sendEmptyMessage(999);
                                    return;
                                }
                            }
                            else if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                                byte[] sotbWatchSoftData = BleConfigurationAirDataSequence.loadSotbWatchSoftDataFor(sequence, areaNumber);
                                if (sotbWatchSoftData != null) {
                                    mWriteData.setData(sotbWatchSoftData);
                                } else {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() load sotb watch soft data failed.");
                                    sendEmptyMessage(999);
                                    return;
                                }
                            }

                            // The possibly reduced MTU is the one recorded in the result and used
                            // for chunking.
                            int mtuSizeT = CasioLibUtil.getSmallMtuSizeIfNeed(mtuSize);
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MTUSize=" + mtuSizeT);
                            BleConfigurationAirDataSequence.getResultInfo(sequence).setMtuSize(mtuSizeT);

                            // Kind 6 carries an extra data size for CRC calculation. Kind 2 does
                            // not.
                            if (convoyData.getKindOfData() == 2) {
                                mWriteData.setCurrentParameter(mtuSizeT, dataSizeOf1Sector, offsetSector);
                            }
                            else {
                                mWriteData.setCurrentParameter2(mtuSizeT, dataSizeOf1Sector, offsetSector, convoyData.getCurrentParameter2DataSizeForCrcCalc());
                            }

                            long totalDataLength = writeDataInfo.mTotalDataLength;
                            // The watch already holds offsetSector full sectors. For example,
                            // total 100000, sector 4096 and offset 10 give 40960 rewritten and
                            // 59040 still to send. A result of zero or less means nothing is left
                            // to write, and it is handled as an abnormal interrupt.
                            long rewrittenDataSize = dataSizeOf1Sector * offsetSector;
                            long writeDataLength = totalDataLength - rewrittenDataSize;
                            if (writeDataLength <= 0) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() writeDataSize <= 0. size=" + writeDataLength);
                                sendEmptyMessage(999);
                                return;
                            }

                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() totalDataLength=" + totalDataLength + ", rewrittenDataSize=" + rewrittenDataSize + ", writeDataSize=" + writeDataLength);
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(totalDataLength, writeDataLength, writeDataInfo.mAcceptor1, writeDataInfo.mAcceptor2, writeDataInfo.mDataType.getTimeoutMinute()));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                        }
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid current parameter data.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 19) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION");

                    // 19 writes an air data information with every size and field zero, records
                    // SUCCESS and closes without calling callback.onWrite. The next disconnect is
                    // flagged as the Nordic firmware update.
                    BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(0L, 0L, 0, 0, 0));

                    mClose = true;
                    BleConfigurationAirDataSequence.getResultInfo(sequence).setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    BleConfigurationAirDataSequence.getResultInfo(sequence).finishWriteAirData();
                    BleConfigurationAirDataSequence.getConnectWatchClient(sequence).setNextDisconnectedIsUpdateNordicBleFirm();
                    // The watch info is saved after the Nordic flag is set on the connect client.
                    BleConfigurationAirDataSequence.getGattClientService(sequence).saveWatchInfo(BleConfigurationAirDataSequence.getWatchInfo(sequence));
                    BleConfigurationAirDataSequence.getGattClientService(sequence).updateWatchInfoConnectedTime(BleConfigurationAirDataSequence.getWatchInfo(sequence), BleConfigurationAirDataSequence.getKindsOfConnection(sequence));
                }
                else if (msg.what == 107) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_START_STATE");
                    removeMessages(998);

                    RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                    if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                        convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                    }

                    if (convoyData != null && convoyData.getKindOfData() == 0) {
                        BleConfigurationAirDataSequence.getResultInfo(sequence).setStartStateReason(convoyData.getStartReason());

                        boolean check1 = convoyData.getStartState() == 0;
                        boolean check2 = false;

                        // 最低バッテリー残量のチェックを行っているかの判断をする
                        if (check1 && writeDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) {
                            if (BleConfigurationAirDataSequence.getDeviceType(sequence).isCheckBatteryLevelOnUpdateROM()) {
                                if (writeDataInfo.mConditionDataInfo.getBatteryLevel() < BleConfigurationAirDataSequence.getDeviceType(sequence).getBatteryLevelOnUpdateROM()) {
                                    check1 = false;
                                    check2 = true;
                                }
                            }
                        }

                        // 更新開始状態のチェック (更新準備状態になっているか?)
                        if (check1) {
                            // DST_INFO skips the user prompt and goes straight to version
                            // information under the watchdog. Other types ask the user and wait up
                            // to the user-request timeout (112).
                            if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "");
                                BleConfigurationAirDataSequence.invokeNotifyAirDataProgress(sequence, writeDataInfo.mDataType.getGlobalType(), 0, false);
                                sequence.requestWriteVersionInformation(writeDataInfo.mVersionInformation);
                                sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                                return;
                            }
                            else {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateAsked()");
                                BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataUpdateAsked(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType());
                                sendEmptyMessageDelayed(112, BleConfigurationAirDataSequence.getUserRequestTimeoutTime());
                                return;
                            }
                        }
                        else {
                            byte reason = convoyData.getStartReason();
                            if (check2) {
                                reason = 1;
                            }

                            if (BleConfigurationAirDataSequence.getDeviceType(sequence).isAlwaysNotifyAirDataStartReason()) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "5", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() reason=" + reason);
                                BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataCannotUpdated(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType(), reason);
                            }
                            else {
                                // Without isAlwaysNotifyAirDataStartReason, only reasons 1 and 2
                                // are reported. They are reported at most once per GTS day, or
                                // every time when the device checks battery level. The notify time
                                // is stored before the notification.
                                if (reason == 1 ||
                                    reason == 2) {
                                    boolean isToday = CasioLibUtil.isTodayOnGtsTime(BleConfigurationAirDataSequence.getWatchInfo(sequence).getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "5", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() reason=" + reason + ", isToday=" + isToday);
                                    if (BleConfigurationAirDataSequence.getDeviceType(sequence).isCheckBatteryLevelOnUpdateROM() || !isToday) {
                                        BleConfigurationAirDataSequence.getWatchInfo(sequence).setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                        BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataCannotUpdated(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType(), reason);
                                    }
                                }
                            }
                            // Every not-ready start ends in a normal abort.
                            sendEmptyMessage(998);
                            return;
                        }
                    }
                    else {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid start state data.");
                        sendEmptyMessage(999);
                    }
                }
                else if (msg.what == 116) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_GET_REWRITE_STEP_COUNT_DATA");
                    // Version information is written under the watchdog, the same as the DST_INFO
                    // path at 107.
                    sequence.requestWriteVersionInformation(writeDataInfo.mVersionInformation);
                    sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                }
                else if (msg.what == 113) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "MSG_USER_AIR_DATA_UPDATE");

                    // A user reply counts only while the 112 user-request timeout is still queued
                    // and its type matches this write. A late or foreign reply is ignored.
                    if (hasMessages(112)) {
                        AirData.Type type = null;
                        if (obj instanceof AirData.Type) {
                            type = (AirData.Type) obj;
                        }

                        if (writeDataInfo.mDataType.getGlobalType() == type) {
                            removeMessages(112);

                            BleConfigurationAirDataSequence.invokeNotifyAirDataProgress(sequence, writeDataInfo.mDataType.getGlobalType(), 0, false);

                            // Watch soft types on devices that need it fetch step count data
                            // first. Every other case goes straight to 116.
                            if ((writeDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) && BleConfigurationAirDataSequence.getDeviceType(sequence).isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
                                BleConfigurationAirDataSequence.invokeGetRewriteStepCountData(sequence);
                            }
                            else {
                                sendEmptyMessage(116);
                            }
                        }
                    }
                }
                else if (msg.what == 114) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "MSG_USER_AIR_DATA_NOT_UPDATE");

                    // Same rule as 113: only a pending prompt for this data type can be declined.
                    if (hasMessages(112)) {
                        AirData.Type type = null;
                        if (obj instanceof AirData.Type) {
                            type = (AirData.Type) obj;
                        }

                        if (writeDataInfo.mDataType.getGlobalType() == type) {
                            removeMessages(112);

                            // A declined update records USER_CANCEL, then runs the normal abort.
                            BleConfigurationAirDataSequence.getResultInfo(sequence).setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                            sendEmptyMessage(998);
                        }
                    }
                }
                else if (msg.what == 112) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() user_request_timeout");
                    // -1 is the reason passed for a user-request timeout, followed by a normal
                    // abort.
                    BleConfigurationAirDataSequence.getGattClientService(sequence).notifyAirDataCannotUpdated(BleConfigurationAirDataSequence.getWatchInfo(sequence).getDevice(), writeDataInfo.mDataType.getGlobalType(), -1);
                    sendEmptyMessage(998);
                }
            }
        }
    }
}
