/*
 * Writes a configuration parameter set, read from two asset files, to a connected watch over the
 * convoy characteristic, as a state machine driven by GATT callbacks. The static write builds the
 * writer, which registers its listener, and then run enables convoy notifications. Once they are
 * enabled, a start request carries the total data length, and the watch replies with its current
 * version. On a match the session closes at once; otherwise each data chunk, and then the version,
 * is written and must be echoed back. Closing sends a result request, then disables notifications,
 * and only then reports the result through finish.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ConfigParameterをWriteするクラス
 */
public class ConfigParameterWriter {

    /**
     * After three mismatching replies in a row for the same frame, the session closes as failed:
     * the first write plus at most two resends.
     */
    private static final int RETRY_COUNT          = 3;
    /**
     * Armed before every write that expects a convoy notification and cancelled when any
     * notification arrives.
     */
    private static final int TIMEOUT              = 5000; // msec

    /**
     * Sum of all chunk lengths, sent in the start request; it is 0 when the data file could not be
     * loaded, but run then fails before it is used.
     */
    private final int            mDataLength;

    public enum State {
        INIT,
        WRITE_DATA, WRITE_VERSION,
        CLOSE
    }

    private final GattClientService mGattClientService;
    private final BluetoothDevice mDevice;
    private final byte[] mVersion;
    private final List<byte[]>    mData;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final RemoteWatchFeatureServiceListener mWatchFeaturesServiceListener = new RemoteWatchFeatureServiceListener();
    private final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener mListener;
    /**
     * Makes the result reach mListener once, even if a write failure and a timeout both lead to
     * finish.
     */
    private final AtomicBoolean mFinish = new AtomicBoolean(false);

    public class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private State   mState        = null;
        private boolean mSuccess      = false;
        private int     mDataIndex    = 0;
        private int     mFailedCount  = 0;

        private RemoteWatchFeatureServiceListener() {
        }

        /**
         * The result code is 0x04 on success and 0x03 on failure. The state is set to CLOSE before
         * writing so that the write completion disables notifications. mSuccess must already be
         * set by the caller, because finish later reports it.
         */
        private void close(boolean aSuccess) {
            byte successVal;
            if(aSuccess) {
                successVal = (byte)0x04;
            } else {
                successVal = (byte)0x03;
            }
            mState = State.CLOSE;
            mWatchFeaturesService.writeCasioDataRequestSP(successVal, (byte)0x04, 0x0000);
        }

        /**
         * Returns null past the last chunk, which writeConvoy takes as the signal to send the
         * version. The header holds type 0x00, the chunk's byte offset as two little-endian bytes,
         * and the low 8 bits of its length. Example: with chunks of 10 and 20 bytes, index 1 gives
         * header 00 0A 00 14 followed by the 20 bytes.
         */
        private byte[] getDataValue(int aIndex) {
            if ((aIndex < 0) || (mData.size() <= aIndex)) {
                return null;
            }
            // データオフセットを計算
            int lOffset = 0;
            for (int i = 0; i < aIndex; i++) {
                lOffset = lOffset + mData.get(i).length;
            }
            // データ
            byte[] lData = mData.get(aIndex);
            // データヘッダ
            byte[] lConvoyData = new byte[lData.length + 4];
            System.arraycopy(lData, 0, lConvoyData, 4, lData.length);
            lConvoyData[0] = 0x00;         // ParameterType
            lConvoyData[1] = (byte)(lOffset & 0xff);
            lConvoyData[2] = (byte)((lOffset >>> 8) & 0xff);
            lConvoyData[3] = (byte)(lData.length & 0xff);
            return lConvoyData;
        }

        /**
         * The version frame is type 0x01 followed by the version bytes; it is both written and
         * compared against the watch's replies.
         */
        private byte[] getVersionValue() {
            // データヘッダ
            byte[] lConvoyData = new byte[mVersion.length + 1];
            System.arraycopy(mVersion, 0, lConvoyData, 1, mVersion.length);
            lConvoyData[0] = 0x01;         // ParameterType
            return lConvoyData;
        }

        /**
         * The key is built from a fixed name plus the device, so the cancel in onChangedConvoy
         * removes exactly this task.
         */
        private void setTimeoutTask() {
            mGattClientService.schedule(
                    ScheduledTaskService.getType("private/config_parameter_writer", mDevice),
                    mTimeoutTask, TIMEOUT);
        }


        /**
         * The timeout is armed before writing, so a lost reply still ends the session through
         * close(false).
         */
        private void writeConvoy() {
            setTimeoutTask();


            byte[] lData = getDataValue(mDataIndex);
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter writeConvoy() data=" + Arrays.toString(lData));

            // A version retry also lands here, because mDataIndex stays past the last chunk.
            if(lData == null) {
                // すべて送信した、バージョンを送る
                mState = State.WRITE_VERSION;
                mWatchFeaturesService.writeCasioConvoy(getVersionValue());
            } else {
                // 順に送信
                mWatchFeaturesService.writeCasioConvoy(lData);
            }
        }

        /**
         * Called for each convoy notification. Each one cancels the pending timeout; a new one is
         * armed only when the next frame is written.
         */
        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter onChangedConvoy() state=" + mState + ", value=" + Arrays.toString(aValue));
            // タイムアウト待ちのタスクをキャンセル
            mGattClientService.cancel(ScheduledTaskService.getType("private/config_parameter_writer", mDevice));

            // In INIT this notification is the watch's answer to the start request, holding its
            // stored version frame.
            if(mState == State.INIT) {
                // データ初期化

                // 同じバージョンならば、正常終了
                if(Arrays.equals(aValue, getVersionValue())) {
                    // 成功
                    mSuccess = true;
                    // 正常終了通知を送信する
                    close(true);
                } else {
                    // Writing restarts from the first chunk with a cleared failure count.
                    mState = State.WRITE_DATA;
                    mDataIndex = 0;
                    mFailedCount = 0;
                    writeConvoy();
                }
            } else if(mState == State.WRITE_DATA){
                // データ送信

                if(Arrays.equals(aValue, getDataValue(mDataIndex))) {
                    // The echo matched the frame just sent, so the writer moves to the next chunk;
                    // the failure count is per frame.
                    mDataIndex++;
                    mFailedCount = 0;
                    writeConvoy();
                } else {
                    // A mismatch keeps mDataIndex, so writeConvoy resends the same chunk.
                    mFailedCount++;
                    if(mFailedCount < RETRY_COUNT) {
                        // もう一度同じデータを送信
                        writeConvoy();
                    } else {
                        // エラー終了
                        close(false);
                    }
                }
            } else if(mState == State.WRITE_VERSION) {
                // バージョン送信

                if(Arrays.equals(aValue, getVersionValue())) {
                    // 成功
                    mSuccess = true;
                    close(true);
                } else {
                    // The failure count here continues from the last data chunk, which was reset
                    // to 0 when that chunk succeeded.
                    mFailedCount++;
                    if(mFailedCount < RETRY_COUNT) {
                        // もう一度送信
                        writeConvoy();
                    } else {
                        // エラー終了
                        close(false);
                    }
                }
            }
        }

        @Override
        public void onWriteConvoy(int aStatus) {
            // Only failures are handled here; on success, progress waits for the watch's
            // notification.
            if(aStatus != 0) {
                // writeに失敗
                mState = State.CLOSE;
                finish(false);
            }
        }

        @Override
        public void onWriteConvoyCcc(int aStatus) {
            if(aStatus != 0) {
                // Notification 有効 : 失敗
                mState = State.CLOSE;
                finish(false);
                return;
            }

            // A successful CCC write in INIT means notifications are on, so the start request with
            // the total length is sent and a reply is awaited. In CLOSE it means notifications
            // were just disabled, which is the last step before reporting mSuccess.
            if(mState == State.INIT) {
                // 正常

                // EnableCasioConvoyNotification(true)完了したので、次の処理を呼ぶ。
                // Convoy送信要求パケットを送信する
                setTimeoutTask();
                mWatchFeaturesService.writeCasioDataRequestSP((byte)0x00, (byte)0x04, mDataLength);
            } else if(mState == State.CLOSE) {
                // ConvoyNofification無効化完了、終了通知
                finish(mSuccess);
            }
        }

        @Override
        public void onWriteDataRequestSP(int aStatus) {
            if(aStatus != 0) {
                // DataRequestSP : 失敗
                mState = State.CLOSE;
                finish(false);
                return;
            }
            // The close request was written, so notifications are now disabled; the completion
            // comes back to onWriteConvoyCcc in state CLOSE.
            if(mState == State.CLOSE) {
                // ConvoyNofificationを無効
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }
        }

        /**
         * Used by run to enter INIT before notifications are enabled, so the first CCC completion
         * sends the start request.
         */
        public void setState(State aState) {
            mState = aState;
        }
    }

    /**
     * getAndSet lets only the first caller through. Removing the listener stops later callbacks
     * from reaching this writer.
     */
    private void finish(boolean aResult) {
        if(!mFinish.getAndSet(true)) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter finish() success=" + aResult);
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
            }
            mListener.onWriteConvoyData(aResult);
        }
    }


    /**
     * A timeout is treated as a failure and goes through the same close sequence as a mismatch.
     */
    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // タイムアウト、ConvoyNofificationを無効
            mWatchFeaturesServiceListener.close(false);
        }
    };

    /**
     * Both asset files are loaded here from the configured paths, with the GATT service used as
     * the Context. The listener is registered only when the watch client has a features service;
     * otherwise run fails immediately.
     */
    private ConfigParameterWriter(GattClientService aGattClientService, ConnectWatchClient aClientE, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener aListener) {

        mListener = aListener;
        CasioLibConfig lConfig = CasioLib.getInstance().getConfig();
        mVersion = loadVersion(aGattClientService, lConfig.mConfigParameterVersionFilePath);
        mData    = loadData(aGattClientService, lConfig.mConfigParameterDataFilePath);
        if(mData == null) {
            mDataLength = 0;
        } else {
            int lDataLength = 0;
            for (byte[] lData : mData) {
                lDataLength += lData.length;
            }
            mDataLength = lDataLength;
        }
        mGattClientService = aGattClientService;
        mDevice = aClientE.getDevice();
        mWatchFeaturesService = aClientE.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    /**
     * Only the first line is read, as comma-separated decimal values parsed with Byte.parseByte,
     * so each must be in -128..127; "1,2,3" gives {1, 2, 3}. A null path, an empty file or an
     * IOException gives null.
     */
    private static byte[] loadVersion(Context aContext, String aPath) {
        if(aPath == null) {
            return null;
        }

        FileReader lReader = null;

        try {
            lReader = FileReader.createFromAssets(aContext, aPath);
            String lLine = lReader.readLine();
            if (lLine == null) {
                return null;
            }
            String[] lParams = lLine.split(",");
            byte[] lResult = new byte[lParams.length];
            for (int i = 0; i < lParams.length; i++) {
                lResult[i] = Byte.parseByte(lParams[i]);
            }
            return lResult;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if(lReader != null) {
                lReader.close();
            }
        }
        return null;
    }

    /**
     * Each line becomes one chunk. Trailing commas are stripped first. Integer.decode accepts
     * decimal or 0x hex, and byteValue keeps the low 8 bits, so "0xFF" becomes -1. A line with a
     * bad value, including an empty line, is skipped with a warning, while an IOException discards
     * everything and returns null.
     */
    private static List<byte[]> loadData(Context aContext, String aPath) {
        if(aPath == null) {
            return null;
        }

        FileReader lReader = null;
        List<byte[]> lResult = new ArrayList<>();

        try {
            lReader = FileReader.createFromAssets(aContext, aPath);
            String lLine;
            while((lLine = lReader.readLine()) != null) {
                while(lLine.endsWith(",")) {
                    // 文字列の終わりの"," を取り除く。
                    lLine = lLine.substring(0, lLine.length()-1);
                }
                String[] lParams = lLine.split(",");
                try {
                    byte[] lData = new byte[lParams.length];
                    for(int i = 0; i < lParams.length; i++) {
                        Integer lValue = Integer.decode(lParams[i]);
                        lData[i] = lValue.byteValue();
                    }
                    lResult.add(lData);
                } catch(NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + lLine, e);
                }
            }
        } catch(IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        } finally {
            if(lReader != null) {
                lReader.close();
            }
        }
        return lResult;
    }


    /**
     * 書き込み処理を開始する
     */
    private void run() {
        // Any missing input or service ends the session as failed before anything is sent.
        if (mVersion == null || mData == null || mWatchFeaturesService == null) {
            finish(false);
            return;
        }

        mWatchFeaturesServiceListener.setState(State.INIT);

        // ConvoyNofificationを有効化
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
    }

    /**
     * The constructor registers the listener, so run must follow construction for the callbacks to
     * be driven.
     */
    public static void write(GattClientService aGattClientService, ConnectWatchClient aClientE, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener aListener) {
        ConfigParameterWriter lWriter = new ConfigParameterWriter(aGattClientService,aClientE,aListener);
        lWriter.run();
    }
}
