/*
 * Runs the same message-driven write as the general data writer, but always under the fixed
 * tide-data request category and with an extra step. Message 9 writes the tide value with code 2,
 * and message 19 marks the write COMPLETED and disables convoy notifications. The buffer is sliced
 * at the MTU reported by the watch without reduction, and each slice after the first waits 400 ms.
 * Closing on message 4 records SUCCESS or ABORT and calls back with true only after COMPLETED, but
 * sends no transmit-completed notification.
 */
package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_TIDE_DATA;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.Log;

class TideDataWriteHandler extends Handler
{

    final WatchDataWriter writer;
    final IOnFinishListener callback;
    /**
     * Sent on its own with code 2 when message 9 arrives, separate from the sliced writeData
     * buffer.
     */
    final byte tideDataValue[];
    final byte writeData[];
    /**
     * Set true only by message 4, so the handler serves a single transaction and later messages
     * and delayed slices are dropped.
     */
    private boolean mClose;
    private final WatchDataWriter.WriteDataSimple mWriteData;
    /**
     * WRITING at first; message 19 sets COMPLETED, 98 sets CANCEL_NORMAL and 99 sets
     * CANCEL_ABNORMAL, and the value at close decides the outcome.
     */
    private WatchDataWriter.WriteState mWriteState;

    /**
     * Static accessor for WriteChunk, which runs outside handleMessage after a delay.
     */
    public static boolean isClosed(TideDataWriteHandler handler)
    {
        return handler.mClose;
    }

    public void handleMessage(Message message)
    {
        // Messages arriving after the transaction is closed are ignored.
        if (mClose)
        {
            return;
        }
        Object data = message.obj;
        int what = message.what;
        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
        switch (what)
        {
        case 3:
            writer.requestWriteConvoyCcc(true);
            return;
        case 4:
            // Closing first turns any still-queued message, such as a pending 98 timeout, into a
            // no-op.
            mClose = true;
            // States WRITING and CANCEL_ABNORMAL set no sequence result, though finishWriteAirData
            // and the callback with false still run.
            if (mWriteState == WatchDataWriter.WriteState.COMPLETED)
            {
                writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
            } else
            if (mWriteState == WatchDataWriter.WriteState.CANCEL_NORMAL)
            {
                writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
            }
            writer.mResultInfo.finishWriteAirData();
            boolean success;
            if (mWriteState == WatchDataWriter.WriteState.COMPLETED)
            {
                success = true;
            } else
            {
                success = false;
            }
            callback.onFinish(success);
            return;
        case 5:
            // 35 is the data request category used for tide data.
            writer.requestWriteDataRequestSP((byte)0, WFS_DRSP_CATEGORIES_TIDE_DATA, writeData.length);
            // If the watch does not reply before this timeout, message 98 cancels the write
            // normally.
            sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
            return;
        case 6:
            writer.requestWriteDataRequestSPCcc(false);
            return;
        case 8:
            writer.requestWriteConvoyCcc(false);
            return;
        case 9:
            // Completion is not set here; only message 19 sets COMPLETED, so a close after 9 alone
            // still reports failure.
            writer.requestWriteTideData((byte)2, tideDataValue);
            return;
        case 18:
            // Slice size depends on the MTU set by message 58 or 59; a null slice arms the long
            // timeout instead of sending.
            byte chunk[] = mWriteData.getWriteDataInMtu();
            if (chunk != null)
            {
                // Slices here wait 400 ms each, longer than the 50 ms used by
                // SimpleWriteDataHandler.
                postDelayed(new WriteChunk(this, chunk), 400L);
            } else
            {
                sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
            }
            return;
        case 19:
            // Set before the CCC write so that the close at message 4 sees COMPLETED.
            mWriteState = WatchDataWriter.WriteState.COMPLETED;
            writer.requestWriteConvoyCcc(false);
            return;
        case 52:
            // A reply arrived, so the pending timeout is removed first.
            removeMessages(98);
            // Request code 4 goes out only when all bytes were sent; otherwise message 98 cancels
            // normally.
            if (mWriteData.isSendAllData())
            {
                writer.requestWriteDataRequestSP((byte)4, WFS_DRSP_CATEGORIES_TIDE_DATA);
            } else
            {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                sendEmptyMessage(98);
            }
            return;
        case 57:
            removeMessages(98);
            if (data instanceof RemoteCasioWatchFeaturesService.ConvoyData)
            {
                convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)data;
            }
            // A missing payload, a payload that is not ConvoyData, or a kind other than 0 cancels
            // abnormally through 99.
            if (convoyData != null && convoyData.getKindOfData() == 0)
            {
                writer.mResultInfo.setStartStateReason(convoyData.getStartReason());
                // State 0 re-arms the timeout and waits; any other state cancels normally after
                // storing the reason.
                if (convoyData.getStartState() == 0)
                {
                    sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                    return;
                }
                byte startReason = convoyData.getStartReason();
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() cannot write data. start state reason=" + (int)startReason);
                sendEmptyMessage(98);
                return;
            }
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
            sendEmptyMessage(99);
            return;
        case 58:
        case 59:
            removeMessages(98);
            if (data instanceof RemoteCasioWatchFeaturesService.ConvoyData)
            {
                convoyData = (RemoteCasioWatchFeaturesService.ConvoyData)data;
            }
            // Requires kind 2 or 6 and a positive MTU; for example, kind 6 with MTU 20 passes,
            // while kind 6 with MTU 0 cancels abnormally.
            if (convoyData != null && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)
                    && convoyData.getCurrentParameterMtuSizeOnAppData() > 0)
            {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());
                // The MTU is used as reported, without the reduction applied in
                // SimpleWriteDataHandler.
                writer.mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSizeOnAppData());
                mWriteData.setCurrentParameter(convoyData.getCurrentParameterMtuSizeOnAppData());
                byte writeDataInMtu[] = mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null)
                {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                    sendEmptyMessage(99);
                    return;
                }
                // The first slice is sent immediately; later ones go through message 18 with the
                // 400 ms delay.
                writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                return;
            }
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
            sendEmptyMessage(99);
            return;
        case 98:
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
            // Recorded before request code 3 so that the later close reports ABORT.
            mWriteState = WatchDataWriter.WriteState.CANCEL_NORMAL;
            writer.requestWriteDataRequestSP((byte)3, WFS_DRSP_CATEGORIES_TIDE_DATA);
            return;
        case 99:
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
            // On a second abnormal interrupt the looper thread sleeps 3 s, delaying every message
            // queued on it.
            if (mWriteState == WatchDataWriter.WriteState.CANCEL_ABNORMAL)
            {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                SystemClock.sleep(3000L);
            }
            mWriteState = WatchDataWriter.WriteState.CANCEL_ABNORMAL;
            writer.requestWriteDataRequestSP((byte)3, WFS_DRSP_CATEGORIES_TIDE_DATA);
            return;
        default:
            break;
        }
    }

    public TideDataWriteHandler(WatchDataWriter writer, Looper looper, byte writeData[], byte tideDataValue[], IOnFinishListener callback)
    {
        super(looper);
        this.writer = writer;
        this.writeData = writeData;
        this.tideDataValue = tideDataValue;
        this.callback = callback;
        // Slicing cannot begin until setCurrentParameter supplies the MTU in message 58 or 59.
        mWriteData = new WatchDataWriter.WriteDataSimple(writeData);
        mClose = false;
        mWriteState = WatchDataWriter.WriteState.WRITING;
    }

    /**
     * Sends one delayed slice unless the handler closed while the delay was pending.
     */
    private static final class WriteChunk
        implements Runnable
    {

        final TideDataWriteHandler handler;
        final byte writeData[];

        public void run()
        {
            if (!TideDataWriteHandler.isClosed(handler))
            {
                handler.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
            }
        }

        public WriteChunk(TideDataWriteHandler handler, byte writeData[])
        {
            this.handler = handler;
            this.writeData = writeData;
        }
    }
}
