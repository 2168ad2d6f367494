/*
 * Drives one DEX data transfer to the watch as a message-driven state machine on the given Looper,
 * where each message code either issues a Data Request SP or Convoy request through the shared
 * WatchDataWriter or reacts to a reply object it carries. The start request (code 5) arms a
 * timeout message 98, and the start-state and current-parameter replies cancel it. The
 * current-parameter reply passes the MTU to mWriteData before the first piece is written, and each
 * later code 18 posts the next piece. Codes 98 and 99 record a cancel state and send the abort
 * request. Code 4 closes the handler, stores the sequence result and calls the listener, after
 * which nothing more runs.
 */
package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_DEX;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.Log;

/**
 * mWriteState changes only in codes 9, 98 and 99 and is read by codes 4 and 99; mClose is set only
 * by code 4.
 */
class DexDataWriteHandler extends Handler {
    /**
     * Writer that performs every characteristic request made here and owns mResultInfo, which this
     * handler fills in.
     */
    final WatchDataWriter outerWriter;
    final IOnFinishListener callback;
    /**
     * Whole payload: its length goes into the start request, and mWriteData, built from it,
     * returns the pieces that are written.
     */
    final byte[] writeData;
    /** 書き込みデータの管理オブジェクト */
    private final WatchDataWriter.WriteDataSimple mWriteData;
    /**
     * Once true, handleMessage drops every message and WriteChunk skips its write.
     */
    private boolean mClose = false;
    /** 書き込み中の状態 */
    private WatchDataWriter.WriteState mWriteState = WatchDataWriter.WriteState.WRITING;

    /**
     * All messages and posted WriteChunk runs execute on this looper's thread, so mClose and
     * mWriteState are only touched there.
     */
    public DexDataWriteHandler(WatchDataWriter writer, Looper looper, byte[] data, IOnFinishListener listener)
    {
        super(looper);

        outerWriter = writer;
        writeData = data;
        callback = listener;
        mWriteData = new WatchDataWriter.WriteDataSimple(writeData);
    }

    /**
     * Lets WriteChunk check, when its delay ends, whether code 4 has closed the handler meanwhile.
     */
    public static boolean isClosed(DexDataWriteHandler handler) {
        return handler.mClose;
    }

        @Override
        public void handleMessage(Message message)
        {
            if (mClose)
                return;

            Object obj = message.obj;
            int what = message.what;

            switch (what) {
                case 3:
                    outerWriter.requestWriteConvoyCcc(true);
                    break;

                // The listener gets true only if code 9 ran before this; a close from WRITING or
                // CANCEL_ABNORMAL sets no sequence result here but still calls finishWriteAirData.
                case 4:
                    //完了を告げるMessage
                    mClose = true;
                    if (mWriteState == WatchDataWriter.WriteState.COMPLETED) {
                        //完了時
                        outerWriter.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    }
                    else if (mWriteState == WatchDataWriter.WriteState.CANCEL_NORMAL) {
                        //中断時
                        outerWriter.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                    }
                    outerWriter.mResultInfo.finishWriteAirData();
                    callback.onFinish(mWriteState == WatchDataWriter.WriteState.COMPLETED);
                    break;

                // Opens the transfer with request type 0 and the payload length, then arms the
                // normal timeout that a 57 reply cancels.
                case 5:
                    outerWriter.requestWriteDataRequestSP((byte) 0, WFS_DRSP_CATEGORIES_DEX, writeData.length);
                    sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                    break;

                case 6:
                    outerWriter.requestWriteDataRequestSPCcc(false);
                    break;

                case 8:
                    outerWriter.requestWriteConvoyCcc(false);
                    break;

                // COMPLETED is set before the CCC write, so a later code 4 reports success.
                case 9:
                    //完了時
                    mWriteState = WatchDataWriter.WriteState.COMPLETED;
                    outerWriter.requestWriteConvoyCcc(false);
                    break;

                // Sends at most one more piece per message: a non-null piece is written 400 ms
                // later through WriteChunk, while null arms the long timeout instead, which code
                // 52 cancels.
                case 18:
                    {
                        byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                        if (writeDataInMtu != null) {
                            postDelayed(new WriteChunk(this, writeDataInMtu), 400L);
                        } else {
                            sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                        }
                        break;
                    }

                // Request type 4 goes out only when mWriteData reports all data sent; otherwise
                // the mismatch becomes a normal cancel.
                case 52:
                    removeMessages(98);
                    if (mWriteData.isSendAllData()) {
                        outerWriter.requestWriteDataRequestSP((byte) 4, WFS_DRSP_CATEGORIES_DEX);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                        sendEmptyMessage(98);
                    }
                    break;

                // Normal cancel, reached by timeout, a refused start or a send mismatch; it sends
                // request type 3 but does not close, leaving that to a later code 4.
                case 98:
                    //中断時
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                    mWriteState = WatchDataWriter.WriteState.CANCEL_NORMAL;
                    outerWriter.requestWriteDataRequestSP((byte) 3, WFS_DRSP_CATEGORIES_DEX);
                    break;

                // A repeat while already CANCEL_ABNORMAL first sleeps 3000 ms on the looper
                // thread, holding back every queued message of this handler, then sends request
                // type 3 again.
                case 99:
                    //異常による中断時
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                    if (mWriteState == WatchDataWriter.WriteState.CANCEL_ABNORMAL) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                        SystemClock.sleep(3000);
                    }
                    mWriteState = WatchDataWriter.WriteState.CANCEL_ABNORMAL;
                    outerWriter.requestWriteDataRequestSP((byte) 3, WFS_DRSP_CATEGORIES_DEX);
                    break;

                // Start-state reply; only kind 0 is accepted. The reason is stored even when the
                // start is refused: start state 0 re-arms the normal timeout, any other value
                // cancels normally, and a missing or other-kind object cancels abnormally.
                case 57:
                    removeMessages(98);
                    RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                    if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                        convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                    } else {
                        convoyData = null;
                    }
                    if (convoyData != null && convoyData.getKindOfData() == 0) {
                        //CONVOY START STATE
                        outerWriter.mResultInfo.setStartStateReason(convoyData.getStartReason());

                        if (convoyData.getStartState() == (byte) 0) {
                            //convoyStartの実行が許可された
                            sendEmptyMessageDelayed(98, WatchDataWriter.WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            //convoyStartの実行が許可されなかった
                            byte startReason = convoyData.getStartReason();
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() cannot write data. start state reason=" + startReason);
                            sendEmptyMessage(98);
                        }
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                        sendEmptyMessage(99);
                    }
                    break;

                // Current-parameter reply, accepted only for kind 2 or 6 with an MTU above 0; the
                // first piece is written at once, without the 400 ms delay code 18 uses, and a
                // null piece or a rejected reply cancels abnormally.
                case 58:
                case 59:
                {
                    removeMessages(98);
                    RemoteCasioWatchFeaturesService.ConvoyData convoyData1 = null;
                    if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                        convoyData1 = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                    } else {
                        convoyData1 = null;
                    }
                    if (convoyData1 != null && (convoyData1.getKindOfData() == 2 || convoyData1.getKindOfData() == 6)
                            && convoyData1.getCurrentParameterMtuSizeOnAppData() > 0) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData1.getCurrentParameterMtuSizeOnAppData());
                        //CONVOY CURRENT PARAMETER
                        outerWriter.mResultInfo.setMtuSize(convoyData1.getCurrentParameterMtuSizeOnAppData());

                        //WriteDataSimple にCurrent Parameter をセット
                        mWriteData.setCurrentParameter(convoyData1.getCurrentParameterMtuSizeOnAppData());
                        // This local piece shadows the writeData field that holds the whole
                        // payload.
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            //転送実行
                            outerWriter.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(99);
                        }
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                        sendEmptyMessage(99);
                    }
                    break;
                }
                // Unknown codes are ignored.
                default:
                    return;
            }
        }

    /**
     * Delayed write of one piece posted by code 18; it runs on the handler's looper and skips the
     * write if the handler closed during the delay.
     */
    private static final class WriteChunk
        implements Runnable
    {

        final DexDataWriteHandler handler;
        final byte writeData[];

        public void run()
        {
            if (!DexDataWriteHandler.isClosed(handler))
            {
                handler.outerWriter.requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
            }
        }

        public WriteChunk(DexDataWriteHandler handler, byte writeData[])
        {
            this.handler = handler;
            this.writeData = writeData;
        }
    }
}
