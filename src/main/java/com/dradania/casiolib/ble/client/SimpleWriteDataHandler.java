/*
 * Drives one write of a byte buffer to the watch as a state machine on a Handler, where each
 * incoming message code triggers the next request on the shared WatchDataWriter. A data request
 * carrying the buffer length starts the exchange. A start-state reply either waits or cancels. A
 * current-parameter reply sets the MTU and sends the first slice, and later slices follow each
 * message 18 after a short delay. A final data request is sent once all bytes are out. Message 4
 * closes the handler, records the sequence result and reports success to the callback only when
 * the state reached COMPLETED; every cancel path goes through message 98 or 99.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

class SimpleWriteDataHandler extends Handler
{

    final WatchDataWriter writer;
    final IOnFinishListener callback;
    final byte drspCategories;
    final byte writeData[];
    final WatchDataWriter.WriteWatchDataType writeType;
    /**
     * Set true only by message 4 and never reset, so the handler serves a single transaction;
     * WriteChunk also reads it to drop delayed sends after close.
     */
    private boolean mClose;
    private final WatchDataWriter.WriteDataSimple mWriteData;
    /**
     * Starts as WRITING; message 9 sets COMPLETED, 98 sets CANCEL_NORMAL and 99 sets
     * CANCEL_ABNORMAL, and the value at message 4 decides the reported result.
     */
    private WatchDataWriter.WriteState mWriteState;

    /**
     * Static accessor so the posted WriteChunk runnable can test the closed flag when it runs.
     */
    public static boolean isClosed(SimpleWriteDataHandler handler)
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
            // Closing first makes every message still queued, including a pending 98 timeout, a
            // no-op.
            mClose = true;
            // When the state is WRITING or CANCEL_ABNORMAL, no sequence result or transmit
            // notification is set, but finishWriteAirData and the callback with false still run.
            if (mWriteState == WatchDataWriter.WriteState.COMPLETED)
            {
                writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                writer.notifyWatchDataTransmitCompleted(writeType, true, true, 0, null);
            } else
            if (mWriteState == WatchDataWriter.WriteState.CANCEL_NORMAL)
            {
                writer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                writer.notifyWatchDataTransmitCompleted(writeType, false, true, -1, null);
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
            // Request code 0 carries the total length; the 98 timeout cancels normally if the
            // watch does not answer in time.
            writer.requestWriteDataRequestSP((byte)0, drspCategories, writeData.length);
            sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
            return;
        case 6:
            writer.requestWriteDataRequestSPCcc(false);
            return;
        case 8:
            writer.requestWriteConvoyCcc(false);
            return;
        case 9:
            // COMPLETED must be set before the CCC write so that the later close at message 4
            // reports success.
            mWriteState = WatchDataWriter.WriteState.COMPLETED;
            writer.requestWriteConvoyCcc(false);
            return;
        case 18:
            // setCurrentParameter must already have run, because slice size comes from the MTU; a
            // null slice arms the long timeout instead of sending.
            byte chunk[] = mWriteData.getWriteDataInMtu();
            if (chunk != null)
            {
                // Each later slice waits 50 ms, and WriteChunk rechecks the closed flag when the
                // delay ends.
                postDelayed(new WriteChunk(this, chunk), 50L);
            } else
            {
                sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
            }
            return;
        case 52:
            // A reply arrived, so the pending timeout is dropped before deciding the next step.
            removeMessages(98);
            // Request code 4 is sent only when every byte has gone out; otherwise the write is
            // cancelled normally through message 98.
            if (mWriteData.isSendAllData())
            {
                writer.requestWriteDataRequestSP((byte)4, drspCategories);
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
            // A missing or non-ConvoyData payload, or a kind other than 0, counts as malformed and
            // cancels abnormally via 99.
            if (convoyData != null && convoyData.getKindOfData() == 0)
            {
                writer.mResultInfo.setStartStateReason(convoyData.getStartReason());
                // Start state 0 keeps the transaction going and re-arms the timeout; any other
                // state cancels normally with the reason already stored.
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
            // Only kinds 2 or 6 with a positive MTU are accepted; for example, kind 2 with MTU 0
            // falls through to the abnormal cancel.
            if (convoyData != null && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)
                    && convoyData.getCurrentParameterMtuSizeOnAppData() > 0)
            {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());
                // The reported MTU may be reduced here, and the reduced value is both recorded and
                // used to slice the data.
                int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSizeOnAppData());
                writer.mResultInfo.setMtuSize(mtuSize);
                mWriteData.setCurrentParameter(mtuSize);
                byte writeDataInMtu[] = mWriteData.getWriteDataInMtu();
                if (writeDataInMtu == null)
                {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                    sendEmptyMessage(99);
                    return;
                }
                // The first slice is sent at once, without the 50 ms delay used for later slices.
                writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataInMtu));
                return;
            }
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
            sendEmptyMessage(99);
            return;
        case 98:
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
            // The state is recorded before request code 3 so that the close at message 4 marks the
            // result ABORT.
            mWriteState = WatchDataWriter.WriteState.CANCEL_NORMAL;
            writer.requestWriteDataRequestSP((byte)3, drspCategories);
            return;
        case 99:
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
            // A repeated abnormal interrupt sleeps 3 s on this handler's looper thread, holding
            // back every other message on that looper until it returns.
            if (mWriteState == WatchDataWriter.WriteState.CANCEL_ABNORMAL)
            {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                SystemClock.sleep(3000L);
            }
            mWriteState = WatchDataWriter.WriteState.CANCEL_ABNORMAL;
            writer.requestWriteDataRequestSP((byte)3, drspCategories);
            return;
        default:
            break;
        }
    }

    public SimpleWriteDataHandler(WatchDataWriter writer, Looper looper, byte writeData[], byte drspCategories,
            WatchDataWriter.WriteWatchDataType writeType, IOnFinishListener callback)
    {
        // Messages and posted chunks run on the supplied looper, so all state changes above happen
        // on that one thread.
        super(looper);
        this.writer = writer;
        this.writeData = writeData;
        this.drspCategories = drspCategories;
        this.writeType = writeType;
        this.callback = callback;
        // Wraps the whole buffer; slicing into MTU-sized pieces starts only after the MTU is set
        // by message 58 or 59.
        mWriteData = new WatchDataWriter.WriteDataSimple(writeData);
        mClose = false;
        mWriteState = WatchDataWriter.WriteState.WRITING;
    }

    /**
     * Delayed send of one slice, skipped when the handler has closed in the meantime.
     */
    private static final class WriteChunk
        implements Runnable
    {

        final SimpleWriteDataHandler handler;
        final byte writeData[];

        public void run()
        {
            if (!SimpleWriteDataHandler.isClosed(handler))
            {
                handler.writer.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
            }
        }

        public WriteChunk(SimpleWriteDataHandler handler, byte writeData[])
        {
            this.handler = handler;
            this.writeData = writeData;
        }
    }
}
