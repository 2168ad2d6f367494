/*
 * Drives the BLE transfer that reads activity logs, with optional GPS parts, from a connected
 * watch, saves every piece to files and the database, and reports progress and completion to
 * GattClientService. Each step installs a fresh Handler on one private HandlerThread as
 * mCurrentHandler. WatchFeatureServiceListener turns GATT write completions and watch
 * notifications into message codes for whichever handler is current, and each requestWrite* call
 * queues the code it expects plus a 10-second abnormal-interrupt timer. The flow runs a live
 * check, a ready sequence, four group-header reads and the per-bit log headers; then, oldest
 * first, each log's blocks, lap blocks, walk-minute lap blocks and GPS part, a per-log end
 * sequence, and finally a close sequence. The parser classes decode little-endian fields from
 * received byte arrays, ReceiveData reassembles CRC-checked frames into sectors, and rows in the
 * interruption table let InterruptWatchData resume a log that was cut off.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

/**
 * QW3515のログデータ転送シーケンスの受信処理クラスです．<br>
 *
 */
public class WatchDataForQW3515LogReceiver {

    /**
     * このクラスが処理のメイン処理完了時に呼び出すリスナーインターフェイスです．<br>
     */
    public interface IOnFinishListener {

        /**
         * このクラスでの処理が終了した時に呼び出されるイベント処理です．<br>
         *
         * @param doTransmit 処理に成功した場合はtrue．<br>
         */
        public void onFinish(boolean doTransmit);

    }

    /**
     * 受信データの一括処理を実行する際のコールバッククラスです．<br>
     *
     * @see #startReceiveData
     */
    public abstract static class OnFinishReceiveDataListener {

        /** 次のブロックがあるかどうかチェックします．<br> */
        public boolean hasNextBlock(final byte[] bytes) {
            // Default for listeners that read one fixed-size region: returning false reports that
            // no further block follows. The block-chain readers override it to predict a follow-on
            // block. They add this block's enabled bytes to those already collected, compare the
            // sum with the header total, and also check the block's own next-address field.
            return false;
        }

        /**
         * データ受信完了したタイミングで呼び出されるイベント処理です．<br>
         *
         * @param success 受信に成功した場合はtrue．<br>
         * @param data 受信したデータ．<br>
         */
        public abstract void onFinish(boolean success, byte[] data);

    }

    /**
     * ログデータ一つ分の受信完了時のコールバックインターフェイスです．<br>
     */
    public interface IOnFinishReceiveSingleBitCallback {

        /**
         * bit is the log index the result belongs to. startReceiveInterruptData reports -1 when
         * there was nothing to resume. The per-log chains report the header's bit, which
         * startReceiveActLogData then skips in its main loop.
         */
        public void onFinish(int bit, boolean success);

    }

    /**
     * Watchアプリログ(Act&GPS)のデータ取得のシーケンスでの中断回復処理に用いる，転送済みのログを抽出するためのクラスです．<br>
     */
    public static class InterruptWatchData {

        // reference field.
        private ActLogHeaderParser mActLogHeaderParser;
        /**
         * Each list keeps blocks in ascending mDataNum order, because the input rows are sorted
         * first. The last entry therefore holds the next-block address from which a resumed read
         * continues.
         */
        private final List<BlockDataParser> mActLogBlockDataParserList;
        private final List<BlockDataParser> mActLapBlockDataParserList;
        private final List<BlockDataParser> mActWalkOneMinuteLapBlockDataParserList;
        /**
         * Stays null unless a GPS header row was saved; startReceiveInterruptData then restarts
         * the GPS part from its header.
         */
        private GpsLogHeaderParser mGpsLogHeaderParser;
        private final List<BlockDataParser> mGpsLogBlockDataParserList;

        /**
         * インスタンスを生成します．<br>
         *
         * @param actAndGpsLog ActとGPSログの中断保存データ．<br>
         */
        public InterruptWatchData(List<CasioLibDBHelper.WatchDataForInterruptionInfo> actAndGpsLog) {
            this.mActLogHeaderParser = null;
            this.mActLogBlockDataParserList = new ArrayList<>();
            this.mActLapBlockDataParserList = new ArrayList<>();
            this.mActWalkOneMinuteLapBlockDataParserList = new ArrayList<>();
            this.mGpsLogHeaderParser = null;
            this.mGpsLogBlockDataParserList = new ArrayList<>();

            // Sorts the caller's list in place, first by data type and then by mDataNum. For
            // example, rows (2,1), (1,3), (2,0) become (1,3), (2,0), (2,1), so blocks come back in
            // the index order they were saved. Subtraction works as the comparison because this
            // class writes only small type codes, bits 0–99 and list indexes into these fields.
            Collections.sort(actAndGpsLog, new Comparator<CasioLibDBHelper.WatchDataForInterruptionInfo>() {
                @Override
                public int compare(CasioLibDBHelper.WatchDataForInterruptionInfo lhs, CasioLibDBHelper.WatchDataForInterruptionInfo rhs) {
                    if (lhs.mDataType != rhs.mDataType) {
                        return lhs.mDataType - rhs.mDataType;
                    }
                    return lhs.mDataNum - rhs.mDataNum;
                }
            });

            // Each row is routed by its type code; rows with any other code are ignored.
            for (final CasioLibDBHelper.WatchDataForInterruptionInfo data : actAndGpsLog) {
                switch (data.mDataType) {
                    case DATA_TYPE_ACT_LOG_HEADER:
                        // A second header row replaces the first after a warning, so the last one
                        // in sorted order wins.
                        if (this.mActLogHeaderParser != null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() ActLogHeaderParser is not null.");
                        }
                        // For header rows mDataNum holds the log bit, so the rebuilt parser keeps
                        // the bit it was saved under.
                        this.mActLogHeaderParser = new ActLogHeaderParser(data.mDataNum, data.mData);
                        break;
                    case DATA_TYPE_ACT_LOG_DATA:
                        // mDataNum of a block row is its index in the list it was saved from, so
                        // it should equal the current list size. A gap or duplicate is only
                        // logged, and the block is still appended in sorted position.
                        if (this.mActLogBlockDataParserList.size() != data.mDataNum) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() " +
                                "mismatch Act Log Block Data list size and data num. list=" + this.mActLogBlockDataParserList.size()
                                + ", data-num=" + data.mDataNum);
                        }
                        this.mActLogBlockDataParserList.add(new BlockDataParser(data.mData, false));
                        break;
                    case DATA_TYPE_ACT_LAP_DATA:
                        if (this.mActLapBlockDataParserList.size() != data.mDataNum) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() " +
                                "mismatch Act Lap Block Data list size and data num. list=" + this.mActLapBlockDataParserList.size()
                                + ", data-num=" + data.mDataNum);
                        }
                        this.mActLapBlockDataParserList.add(new BlockDataParser(data.mData, false));
                        break;
                    case DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA:
                        if (this.mActWalkOneMinuteLapBlockDataParserList.size() != data.mDataNum) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() " +
                                "mismatch Act Walk Lap Block Data list size and data num. list=" + this.mActWalkOneMinuteLapBlockDataParserList.size()
                                + ", data-num=" + data.mDataNum);
                        }
                        this.mActWalkOneMinuteLapBlockDataParserList.add(new BlockDataParser(data.mData, false));
                        break;
                    case DATA_TYPE_GPS_LOG_HEADER:
                        if (this.mGpsLogHeaderParser != null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() GpsLogHeaderParser is not null.");
                        }
                        this.mGpsLogHeaderParser = new GpsLogHeaderParser(data.mDataNum, data.mData);
                        break;
                    case DATA_TYPE_GPS_LOG_DATA:
                        if (this.mGpsLogBlockDataParserList.size() != data.mDataNum) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData() " +
                                "mismatch GPS Log Block Data list size and data num. list=" + this.mGpsLogBlockDataParserList.size()
                                + ", data-num=" + data.mDataNum);
                        }
                        // Only GPS blocks are parsed with the GPS field offsets; BlockDataParser
                        // gives both kinds equal offsets.
                        this.mGpsLogBlockDataParserList.add(new BlockDataParser(data.mData, true));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * QW3515から受信したログのグループヘッダ情報を解析して保持するためのクラスです．<br>
     */
    public static class ActLogGroupHeaderParser {

        // constant value.
        private static final int REQ_HEADER_ADDRESS1 = 0x0000;
        /**
         * The group header is read in four 0x100-byte pieces at 0x000, 0x100, 0x200 and 0x300.
         * startReceiveActLogGroupHeaderData joins them into one 1024-byte array for this parser.
         */
        private static final int REQ_HEADER_LENGTH = 0x0100;
        private static final int REQ_HEADER_ADDRESS2 = REQ_HEADER_ADDRESS1 + REQ_HEADER_LENGTH;
        private static final int REQ_HEADER_ADDRESS3 = REQ_HEADER_ADDRESS2 + REQ_HEADER_LENGTH;
        private static final int REQ_HEADER_ADDRESS4 = REQ_HEADER_ADDRESS3 + REQ_HEADER_LENGTH;

        // reference field.
        private final byte[] mData;

        /**
         * インスタンスを生成します．<br>
         *
         * @param data 受信したデータ本体．<br>
         */
        public ActLogGroupHeaderParser(byte[] data) {
            // Keeps the array by reference. setFinishedForAppTrans changes its bytes in place, and
            // getAppTransValues and hasNeedTransData read those changes.
            this.mData = data;
        }

        /**
         * アプリ転送済みフラグを反映したアプリ転送値を返します．<br>
         *
         * @see #isFinishedForAppTrans
         */
        public byte[] getAppTransValues() {
            // 13 bytes give 104 bits, enough for indexes 0 to 99. Every bit starts set (0xFF) and
            // is cleared for each log already transferred, the same cleared-means-yes convention
            // the header uses. If only index 10 is finished, byte 1 loses bit 2 and becomes 0xFB
            // while the others stay 0xFF. The top four bits of byte 12 are never cleared.
            byte[] values = new byte[13];
            Arrays.fill(values, (byte)0xFF);

            for (int dataIndex = 0; dataIndex < 100; dataIndex++) {
                if (isFinishedForAppTrans(dataIndex)) {
                    int divideByte = dataIndex / 8;
                    int divideBit = dataIndex % 8;
                    values[divideByte] = (byte)(values[divideByte] & ~(1 << divideBit));
                }
            }

            return values;
        }

        /**
         * アプリ転送が必要なログデータがあるかどうかを返します．<br>
         */
        public boolean hasNeedTransData() {
            // True as soon as one index is both enabled and not yet marked transferred. The
            // per-log end sequence sends this to the watch together with getAppTransValues, after
            // marking the current log.
            for (int dataIndex = 0; dataIndex < 100; dataIndex++) {
                boolean isValid = isEnableLog(dataIndex);
                boolean isTransData = isFinishedForAppTrans(dataIndex);
                if (isValid && !isTransData) {
                    return true;
                }
            }
            return false;
        }

        /**
         * ログが有効であるかどうかを返します．<br>
         *
         * @param index ログデータのインデックス．<br>
         */
        public boolean isEnableLog(int index) {
            // A cleared bit marks an enabled log: index 13 reads byte 1, bit 5. Null data, or an
            // array too short to hold that byte, makes the log count as disabled, so the header
            // loop skips it.
            final int divideByte = index / 8;
            final int divideBit = index % 8;
            return this.mData != null && this.mData.length > divideByte
                    && ((this.mData[divideByte] & (1 << divideBit)) == 0);
        }

        /**
         * ログがアプリ転送済みかどうかを返します．<br>
         *
         * @see #getAppTransValues
         * @param index ログデータのインデックス．<br>
         */
        public boolean isFinishedForAppTrans(int index) {
            // The transferred flags start at byte 525, again with a cleared bit meaning yes. Index
            // 13 reads byte 526, bit 5, and index 99 reads byte 537, which a 1024-byte group
            // header covers. A too-short array reads as not transferred.
            final int divideByte = 525 + index / 8;
            final int divideBit = index % 8;
            return this.mData != null && this.mData.length > divideByte
                    && ((this.mData[divideByte] & (1 << divideBit)) == 0);
        }

        /**
         * ログをアプリ転送済みに設定します．<br>
         *
         * @param index ログデータのインデックス．<br>
         */
        public void setFinishedForAppTrans(int index) {
            // Clears the same bit isFinishedForAppTrans reads, and nothing changes for a null or
            // short array. Calling it twice for one index leaves the same result, since clearing a
            // cleared bit keeps it cleared.
            final int divideByte = 525 + index / 8;
            final int divideBit = index % 8;
            if (this.mData != null && this.mData.length > divideByte) {
                this.mData[divideByte] = (byte)(this.mData[divideByte] & (~(1 << divideBit)));
            }
        }

    }

    /**
     * QW3515から受信したActivityログデータのヘッダ情報を解析して保持するためのクラスです．<br>
     */
    public static class ActLogHeaderParser {

        // constant value.
        private static final int HEADER_FIRST_ADDRESS = 0x1000;
        /**
         * Each log has its own 0x100-byte header slot after 0x1000; see getHeaderAddress.
         */
        private static final int HEADER_LENGTH = 0x100;

        // inner field.
        private final int mBit;
        private final byte[] mData;

        /**
         * インスタンスを生成します．<br>
         *
         * @param bit ログデータのビット情報．<br>
         * @param data 受信したデータ本体．<br>
         */
        public ActLogHeaderParser(int bit, byte[] data) {
            // mBit is the log's index in the group header (0 to 99). It is used for file names,
            // interruption rows and the transferred flag.
            this.mBit = bit;
            this.mData = data;
        }

        /**
         * 対象のログデータビットに対応するヘッダデータのアドレス情報を返します．<br>
         *
         * @param bit ログデータのビット情報．<br>
         */
        public static int getHeaderAddress(int bit) {
            // Bit 0 maps to 0x1000, bit 5 to 0x1000 + 5 × 0x100 = 0x1500, and bit 99 to 0x7300.
            return HEADER_FIRST_ADDRESS + bit * HEADER_LENGTH;
        }

        /** ログデータのビット情報を返します．<br> */
        public int getBit() {
            return this.mBit;
        }

        /** 本クラスの元になる生のバイトデータを返します．<br> */
        public byte[] getData() {
            // Returns the stored array itself. It is both saved as the interruption header row and
            // passed on as the log header data.
            return this.mData;
        }

        /** 一つ目のLapデータが存在するデータアドレスを返します．<br> */
        public int getFirstLapDataAddress() {
            // Little-endian 32-bit value in bytes 51 to 54: bytes 00 20 00 00 give 0x2000. Returns
            // 0 when the array is null or shorter than 55 bytes.
            if (this.mData != null && this.mData.length > 54) {
                return (this.mData[51] & 0xFF)
                        | ((this.mData[52] & 0xFF) << 8)
                        | ((this.mData[53] & 0xFF) << 16)
                        | ((this.mData[54] & 0xFF) << 24);
            }
            return 0;
        }

        /** 一つ目のログデータが存在するデータアドレスを返します．<br> */
        public int getFirstLogDataAddress() {
            if (this.mData != null && this.mData.length > 50) {
                // Little-endian 32-bit value in bytes 47 to 50, the address the first activity log
                // block is read from. Returns 0 when the array is too short.
                return (this.mData[47] & 0xFF)
                        | ((this.mData[48] & 0xFF) << 8)
                        | ((this.mData[49] & 0xFF) << 16)
                        | ((this.mData[50] & 0xFF) << 24);
            }
            return 0;
        }

        /** ログデータの開始時間情報を返します．<br> */
        public Calendar getStartCalendar() {
            // The year is a little-endian 16-bit value in bytes 33–34, followed by one byte each
            // for month, day, hour, minute and second. The month byte is 1-based, so it is reduced
            // by one for Calendar: a stored 1 becomes Calendar month 0. The calendar is a UTC one
            // from TimeCorrectInfo. Null comes back for arrays shorter than 40 bytes.
            if (this.mData != null && this.mData.length > 39) {
                int year = (this.mData[33] & 0xFF)
                        | ((this.mData[34] & 0xFF) << 8);
                int month = this.mData[35] & 0xFF;
                int day = this.mData[36] & 0xFF;
                int hour = this.mData[37] & 0xFF;
                int minute = this.mData[38] & 0xFF;
                int second = this.mData[39] & 0xFF;
                Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0);
                calendar.set(year, month - 1, day, hour, minute, second);
                return calendar;
            }
            return null;
        }

        /**
         * すべてのLapデータの合計サイズを返します．<br>
         *
         * @see #getFirstLapDataAddress
         * @see #getTotalWalkOneMinuteLapDataSize
         * @see #getWalkOneMinuteLapStartAddress
         */
        public long getTotalLapDataSize() {
            if (this.mData != null && this.mData.length > 19) {
                // Little-endian 32-bit size in bytes 18 to 21. The upper two bytes are widened to
                // long before shifting, so a top byte of 0x80 or more still yields a positive
                // size: FF FF FF FF gives 4294967295.
                return (this.mData[18] & 0xFF)
                        | ((this.mData[19] & 0xFF) << 8)
                        | ((long)(this.mData[20] & 0xFF) << 16)
                        | ((long)(this.mData[21] & 0xFF) << 24);
            }
            return 0;
        }

        /** すべてのログデータの合計サイズを返します．<br> */
        public long getTotalLogDataSize() {
            if (this.mData != null && this.mData.length > 13) {
                // Same layout as the lap size, in bytes 10 to 13. startReceiveActLogData adds it
                // to mTotalDataLength, and the log-block chain stops once the collected enabled
                // bytes reach it.
                return (this.mData[10] & 0xFF)
                        | ((this.mData[11] & 0xFF) << 8)
                        | ((long)(this.mData[12] & 0xFF) << 16)
                        | ((long)(this.mData[13] & 0xFF) << 24);
            }
            return 0;
        }

        /** すべての歩行1分Lapデータの合計サイズを返します．<br> */
        public long getTotalWalkOneMinuteLapDataSize() {
            if (this.mData != null && this.mData.length > 27) {
                // Bytes 26 to 29, little-endian. A value of 0 makes
                // startReceiveActWalkOneMinuteLapData move straight on to the GPS step.
                return (this.mData[26] & 0xFF)
                        | ((this.mData[27] & 0xFF) << 8)
                        | ((long)(this.mData[28] & 0xFF) << 16)
                        | ((long)(this.mData[29] & 0xFF) << 24);
            }
            return 0;
        }

        /** GPSデータが存在するかどうかを返します(このモデルでは常にfalse)．<br> */
        public boolean hasGpsData() {
            // Because this returns false, startReceiveActLogData counts each log's size once
            // rather than three times, and startReceiveGpsData goes straight to the per-log end
            // sequence.
            return false;
        }

        /** 歩行1分Lapデータが存在するデータアドレスを返します．<br> */
        public int getWalkOneMinuteLapStartAddress() {
            if (this.mData != null && this.mData.length > 58) {
                // Little-endian 32-bit address in bytes 55 to 58, used as the first read address
                // of the walk-minute lap chain.
                return (this.mData[55] & 0xFF)
                        | ((this.mData[56] & 0xFF) << 8)
                        | ((this.mData[57] & 0xFF) << 16)
                        | ((this.mData[58] & 0xFF) << 24);
            }
            return 0;
        }

        /**
         * ヘッダデータに保存されている情報をもとに，自インスタンスと引数のインスタンスとが同じStartCalendarの情報であるかを調べます．<br>
         *
         * @param target 比較対象のインスタンス．<br>
         */
        public boolean isEqualsStartCalendar(ActLogHeaderParser target) {
            // Compares the seven raw bytes 33 to 39, year through second, so no Calendar is built
            // and all other header bytes are ignored. If either array is null or shorter than 40
            // bytes, the result is false, so an unreadable saved header never matches.
            if (this.mData != null && this.mData.length > 39
                    && target.mData != null && target.mData.length > 39) {
                for (int dataIndex = 33; dataIndex <= 39; dataIndex++) {
                    if (this.mData[dataIndex] != target.mData[dataIndex]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            // Dumps the raw header as hex; startReceiveGpsData logs the parser this way.
            final StringBuilder sb = new StringBuilder("ActLogHeaderParser{");
            sb.append("mBit=").append(this.mBit);
            sb.append(", mData=").append(CasioLibUtil.toHexString(this.mData));
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * ログデータやGPSデータのブロックデータを解析するためのクラスです．<br>
     */
    public static class BlockDataParser {

        // constant value.
        private static final int BLOCK_DATA_LENGTH = 0x1000;
        /**
         * Every block has the same layout: a 16-byte head whose bytes 2–3 hold the count of valid
         * payload bytes and bytes 7–10 the next block's address, followed by payload from offset
         * 0x10. BLOCK_DATA_LENGTH, 0x1000 = 4096 bytes, is also the size each block read requests.
         * The GPS and activity offsets hold equal values.
         */
        private static final int INDEX_DATA_SIZE_ON_ACT = 2;
        private static final int INDEX_DATA_SIZE_ON_GPS = 2;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 7;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 7;

        // reference field.
        private final byte[] mData;

        // inner field.
        private final int mIndexDataSize;
        private final int mIndexNextBlockFirst;

        /**
         * インスタンスを生成します．<br>
         *
         * @param data 受信したデータ本体．<br>
         * @param isGpsDataContent GPSログデータの場合はtrue．<br>
         */
        public BlockDataParser(byte[] data, boolean isGpsDataContent) {
            // Keeps the array by reference and picks the field offsets for the content kind.
            this.mData = data;
            this.mIndexDataSize = isGpsDataContent ? INDEX_DATA_SIZE_ON_GPS : INDEX_DATA_SIZE_ON_ACT;
            this.mIndexNextBlockFirst = isGpsDataContent ? INDEX_NEXT_BLOCK_FIRST_ON_GPS : INDEX_NEXT_BLOCK_FIRST_ON_ACT;
        }

        /**
         * すべてのブロックデータリスト中の生データを結合した形で返します．<br>
         *
         * @param blockDataParserList 対象のブロックデータリスト．<br>
         */
        public static byte[] getAllConnectedData(List<BlockDataParser> blockDataParserList) {
            // Joins the raw blocks, 16-byte heads included, in list order. Entries with null data
            // are skipped, and an empty list gives an empty array.
            byte[] result = new byte[0];
            for (BlockDataParser blockDataParser : blockDataParserList) {
                if (blockDataParser.mData != null) {
                    final int connectedOffsetIndex = result.length;
                    result = Arrays.copyOf(result, result.length + blockDataParser.mData.length);
                    System.arraycopy(blockDataParser.mData, 0, result, connectedOffsetIndex, blockDataParser.mData.length);
                }
            }
            return result;
        }

        /**
         * すべてのブロックデータリスト中のデータを有効データで結合した形で返します．<br>
         *
         * @param aBlockDataParserList 対象のブロックデータリスト．<br>
         */
        public static byte[] getAllEnabledData(List<BlockDataParser> aBlockDataParserList) {
            // Output is capped at 15 MiB (15 × 1024 × 1024 = 15728640 bytes), allocated up front.
            // The first block that would push the total past the cap stops the loop, so earlier
            // blocks are kept and later ones dropped.
            byte[] result = new byte[15728640];
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData Start! aBlockDataParserList.size="
                + aBlockDataParserList.size() + " hashCode=" + aBlockDataParserList.hashCode());

            int resultOffsetIndex = 0;
            for (BlockDataParser blockDataParser : aBlockDataParserList) {
                byte[] enableData = blockDataParser.getEnabledData();
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData "
                    + "enableData.length=" + enableData.length);
                // With 15728000 bytes already copied, a block of 1000 enabled bytes is rejected,
                // because 15729000 exceeds the cap.
                if (15728640 < resultOffsetIndex + enableData.length) {
                    Log.e(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData "
                        + "Out Of Memory!");
                    break;
                }
                System.arraycopy(enableData, 0, result, resultOffsetIndex, enableData.length);
                resultOffsetIndex += enableData.length;
            }
            // Trimming to resultOffsetIndex means an empty list gives a zero-length array, which
            // onActivityAndGpsLogReceived turns into null.
            result = Arrays.copyOf(result, resultOffsetIndex);

            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData "
                + "End! data.length=" + result.length);
            return result;
        }

        /**
         * すべてのブロックデータリスト中の有効データサイズの合計値を返します．<br>
         *
         * @param blockDataParserList 対象のブロックデータリスト．<br>
         */
        public static int getAllEnabledDataSize(List<BlockDataParser> blockDataParserList) {
            // Sums the getEnabledData lengths, so each block's payload is copied once just to be
            // measured. The readers call this after every block to decide whether to fetch
            // another.
            int result = 0;
            for (BlockDataParser blockDataParser : blockDataParserList) {
                byte[] enableData = blockDataParser.getEnabledData();
                result += enableData.length;
            }
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledDataSize "
                + "dataSize=" + result);
            return result;
        }

        /** ブロック内の有効データを返します．<br> */
        public byte[] getEnabledData() {
            // Needs at least the two size bytes; null or shorter data yields an empty array.
            if (this.mData != null && this.mData.length > this.mIndexDataSize + 1) {
                // Bytes 2 and 3 are read little-endian: 00 0F gives 3840 valid bytes.
                int enableDataSize = (this.mData[this.mIndexDataSize] & 0xFF)
                        | ((this.mData[this.mIndexDataSize + 1] & 0xFF) << 8);

                // Payload room is the block length minus the 16-byte head. A claimed size larger
                // than the room is cut down: a 4096-byte block claiming 5000 keeps 4080.
                final int dataSize = this.mData.length - 16;
                if (dataSize < enableDataSize) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver BlockDataParser - getEnabledData() warning data len. "
                            + "enableDataSize=" + enableDataSize + ", dataSize=" + dataSize);
                    enableDataSize = Math.max(0, dataSize);
                }

                // Copies the payload from offset 0x10. With 3840 valid bytes, that is indexes 0x10
                // up to, but not including, 0xF10.
                return Arrays.copyOfRange(this.mData, 0x10, 0x10 + enableDataSize);
            }
            return new byte[0];
        }

        /** 次のブロックデータが存在するアドレスを返します．<br> */
        public int getNextBlockAddress() {
            // 0 means no follow-on block, and callers treat it as the end of the chain.
            if (!hasNextBlock()) {
                return 0;
            }
            // Four little-endian bytes from offset 7: bytes 00 30 01 00 give 0x13000.
            return (this.mData[this.mIndexNextBlockFirst] & 0xFF)
                | ((this.mData[this.mIndexNextBlockFirst + 1] & 0xFF) << 8)
                | ((this.mData[this.mIndexNextBlockFirst + 2] & 0xFF) << 16)
                | ((this.mData[this.mIndexNextBlockFirst + 3] & 0xFF) << 24);
        }

        /** 次のブロックデータがあるかを返します．<br> */
        public boolean hasNextBlock() {
            // The block links onward only when all four address bytes differ from 0xFF. If any one
            // of them is 0xFF, or the array is null or shorter than 11 bytes, the chain ends here.
            return this.mData != null && this.mData.length > this.mIndexNextBlockFirst + 3
                    && (this.mData[this.mIndexNextBlockFirst] != (byte) 0xFF)
                    && (this.mData[this.mIndexNextBlockFirst + 1] != (byte) 0xFF)
                    && (this.mData[this.mIndexNextBlockFirst + 2] != (byte) 0xFF)
                    && (this.mData[this.mIndexNextBlockFirst + 3] != (byte) 0xFF);
        }

    }

    /**
     * QW3515から受信したGPSログデータのヘッダ情報を解析して保持するためのクラスです．<br>
     */
    public static class GpsLogHeaderParser {

        // constant value.
        private static final int HEADER_FIRST_ADDRESS = 0x2000;
        /**
         * GPS headers are 0x200 bytes each, placed from 0x2000 on.
         */
        private static final int HEADER_LENGTH = 0x200;

        // inner field.
        private final int mBit;
        private final byte[] mData;

        /**
         * インスタンスを生成します．<br>
         *
         * @param bit ログデータのビット情報．<br>
         * @param data 受信したデータ本体．<br>
         */
        public GpsLogHeaderParser(int bit, byte[] data) {
            // mBit is the index of the activity log this GPS header belongs to.
            this.mBit = bit;
            this.mData = data;
        }

        /**
         * 対象のログデータビットに対応するヘッダデータのアドレス情報を返します．<br>
         *
         * @param bit ログデータのビット情報．<br>
         */
        public static int getHeaderAddress(int bit) {
            // Bit 0 maps to 0x2000, and bit 3 to 0x2000 + 3 × 0x200 = 0x2600.
            return HEADER_FIRST_ADDRESS + bit * HEADER_LENGTH;
        }

        /** ログデータのビット情報を返します．<br> */
        public int getBit() {
            return this.mBit;
        }

        /** 本クラスの元になる生のバイトデータを返します．<br> */
        public byte[] getData() {
            return mData;
        }

        /**
         * 最初のGPSログデータを含むブロックデータが存在するアドレスを返します．<br>
         */
        public int getFirstBlockAddress() {
            // Little-endian 32-bit address in bytes 275 to 278; 0 when the array is shorter than
            // 279 bytes.
            if (this.mData != null && this.mData.length > 278) {
                return (this.mData[275] & 0xFF)
                        | ((this.mData[276] & 0xFF) << 8)
                        | ((this.mData[277] & 0xFF) << 16)
                        | ((this.mData[278] & 0xFF) << 24);
            }
            return 0;
        }

        /** すべてのGPSログデータの総数を返します．<br> */
        public int getTotalLogDataCount() {
            // Count of GPS records in bytes 264 to 267. A count of 0 makes startReceiveGpsLogData
            // skip the block reads and go straight to the end sequence.
            if (this.mData != null && this.mData.length > 267) {
                return (this.mData[264] & 0xFF)
                        | ((this.mData[265] & 0xFF) << 8)
                        | ((this.mData[266] & 0xFF) << 16)
                        | ((this.mData[267] & 0xFF) << 24);
            }
            return 0;
        }

        /** すべてのGPSデータの合計サイズを返します．<br> */
        public long getTotalLogDataSize() {
            // Total GPS byte size in bytes 260 to 263, widened to long like the activity sizes.
            // The GPS block chain stops once the collected enabled bytes reach it.
            if (this.mData != null && this.mData.length > 263) {
                return (this.mData[260] & 0xFF)
                        | ((this.mData[261] & 0xFF) << 8)
                        | ((long)(this.mData[262] & 0xFF) << 16)
                        | ((long)(this.mData[263] & 0xFF) << 24);
            }
            return 0;
        }

    }

    /**
     * 受信したログデータ一式を保持するクラスです．<br>
     *
     * @see #convertReceivedActivityAndGpsLogInfo
     */
    public static final class ActivityAndGpsLogInfo {

        // reference field.
        public byte[] mActLogHeaderData;
        /**
         * Any field can be null. Empty sections are stored as null, and
         * convertReceivedActivityAndGpsLogInfo leaves a field null when its link in the chain is
         * missing.
         */
        public byte[] mActLogData;
        public byte[] mActLapData;
        public byte[] mActWalkOneMinuteLapData;
        public byte[] mGpsLogHeaderData;
        public byte[] mGpsLogData;

    }

    /**
     * データ受信処理を補助するためのクラスです．<br>
     */
    public class ReceiveData {

        // constant value.
        private static final int DECODE_ONE_DATA_SIZE_512 = 0x200;
        private static final int DECODE_ONE_DATA_SIZE_256 = 0x100;

        // reference field.
        private final byte[] mAllReceiveData;
        /**
         * mSectorData collects CRC-checked frames until a sector is complete and is then copied
         * into mAllReceiveData; null means no sector is open.
         */
        private byte[] mSectorData;
        /**
         * mReceivingData holds one frame that arrives in pieces, data plus a two-byte check value,
         * until it is long enough to verify.
         */
        private byte[] mReceivingData;

        // inner field.
        private final int mSectorSize;
        /**
         * Number of data bytes per frame, not counting the two check bytes.
         */
        private final int mOneDataSize;
        /**
         * Without sectors, the sector buffer spans the whole data size and is merged automatically
         * once full. With sectors, onSectorEnd must be called to merge each one.
         */
        private final boolean mUseSector;
        /**
         * Count of bytes already merged into mAllReceiveData; getAllData and isReceivedAllData
         * work from it.
         */
        private int mAllReceiveDataIndex;
        private int mSectorDataIndex;

        /**
         * セクター領域を使用しないデータを対象にするインスタンスとして生成します．<br>
         *
         * @param dataSize データ全体のサイズ．<br>
         * @param oneDataSize １データの受信サイズ．<br>
         */
        public ReceiveData(int dataSize, int oneDataSize) {
            // Uses the whole data size as the sector size, so one sector covers everything. A
            // 0x100-byte header read with 256-byte frames completes after a single frame.
            this(dataSize, dataSize, oneDataSize, false);
        }

        /**
         * セクター領域を使用するデータを対象にするインスタンスとして生成します．<br>
         *
         * @param dataSize データ全体のサイズ．<br>
         * @param sectorSize セクターのサイズ．<br>
         * @param oneDataSize １データの受信サイズ．<br>
         */
        public ReceiveData(int dataSize, int sectorSize, int oneDataSize) {
            // Sector mode: frames fill a sector of sectorSize bytes, and each sector is merged
            // only through onSectorEnd.
            this(dataSize, sectorSize, oneDataSize, true);
        }

        private ReceiveData(int dataSize, int sectorSize, int oneDataSize, boolean useSector) {
            this.mSectorData = null;
            this.mReceivingData = null;
            // The target array is sized once; data beyond dataSize is never stored.
            this.mAllReceiveData = new byte[dataSize];
            this.mSectorSize = sectorSize;
            this.mAllReceiveDataIndex = 0;
            this.mOneDataSize = oneDataSize;
            this.mUseSector = useSector;
        }

        /** データ内容を取り出して返します．<br> */
        public byte[] getAllData() {
            // Returns a copy of only the merged part, so a partly received transfer gives a
            // shorter array.
            return Arrays.copyOf(this.mAllReceiveData, this.mAllReceiveDataIndex);
        }

        /** 完了しているデータかを返します．<br> */
        public boolean isReceivedAllData() {
            // True once the merged byte count reaches the size given at construction.
            return this.mAllReceiveData.length <= this.mAllReceiveDataIndex;
        }

        /**
         * セクターが終了しているかどうかを返します．<br>
         */
        public boolean isSectorEnd() {
            // True when no sector is open: before the first frame, after a merge, or after a
            // restart.
            return this.mSectorData == null;
        }

        /**
         * データ受信時に呼び出される処理です．<br>
         *
         * @param receiveDataBytes 今回受信したデータ値．<br>
         * @return 問題なく処理できた場合はtrue．<br>
         */
        public boolean onReceive(final byte[] receiveDataBytes) {
            // Frames can arrive split over several calls, so pieces are appended until at least
            // mOneDataSize data bytes plus two check bytes are present. A call that leaves the
            // frame still short returns true and does nothing else.
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData onReceive() "
                    + "data length: " + receiveDataBytes.length);

            // データ(のつづり)を保持
            if (this.mReceivingData == null) {
                // この時点では1度も受信したデータがない場合
                this.mReceivingData = Arrays.copyOf(receiveDataBytes, receiveDataBytes.length);
            } else {
                // これまでに受信したデータがある場合
                final int offset = this.mReceivingData.length;
                // Grows the buffer by the new piece: pieces of 200 and 58 bytes for a 256-byte
                // frame join into 258 bytes.
                this.mReceivingData = Arrays.copyOf(this.mReceivingData,
                        this.mReceivingData.length + receiveDataBytes.length);
                System.arraycopy(receiveDataBytes, 0, this.mReceivingData, offset, receiveDataBytes.length);
            }

            // データ末尾のCRCをチェックし，問題ない場合はデータの各バイトをビット反転して登録
            final int length = this.mReceivingData.length;
            // The last two bytes are the check value, low byte first. They are compared against
            // the value CalcCrcApi.calcCrc returns for the first dataSize bytes.
            final int dataSize = length - 2;
            // With 256-byte frames, a 258-byte buffer gives dataSize 256 and is checked, while 250
            // bytes wait for more. A longer buffer is only logged, then checked with its larger
            // dataSize.
            if (dataSize >= this.mOneDataSize) {
                if (dataSize > this.mOneDataSize) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData invalid data length: " + dataSize);
                }

                // In debug mode, a check value of two zero bytes bypasses the CRC. mDebugMode is
                // read from CasioLibPrefs at construction.
                if (WatchDataForQW3515LogReceiver.this.mDebugMode && this.mReceivingData[dataSize] == 0
                        && this.mReceivingData[length - 1] == 0) {
                    // デバッグモードでCRC値が0の場合はCRCチェックを行わない
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData no check crc on debug mode.");
                    // XOR with all ones inverts every bit of each data byte, so 0x3C becomes 0xC3.
                    // The two check bytes are left as received.
                    for (int dataIndex = 0; dataIndex < dataSize; dataIndex++) {
                        this.mReceivingData[dataIndex] ^= 0xFFFFFFFF;
                    }
                    // Only the data bytes are registered, and the frame buffer is cleared so the
                    // next call starts a new frame.
                    registerReceivingData(dataSize);
                    this.mReceivingData = null;
                    return true;
                }

                // データに対するCRCの計算値と送られたCRC値とを比較して合致しているかチェック
                int ret = CalcCrcApi.calcCrc(dataSize, this.mReceivingData);
                // The low byte of the computed value must equal the first check byte, and the next
                // byte the last one. A result of 0x1234 must match 0x34 and then 0x12.
                if (((byte)(ret & 0xFF) == this.mReceivingData[dataSize])
                        && ((byte)((ret >>> 8) & 0xFF) == this.mReceivingData[length - 1])) {
                    for (int dataIndex = 0; dataIndex < dataSize; dataIndex++) {
                        this.mReceivingData[dataIndex] ^= 0xFFFFFFFF;
                    }
                    registerReceivingData(dataSize);
                    this.mReceivingData = null;
                    return true;
                }
                // On a mismatch the frame buffer is kept and false is returned; onRestartSector is
                // the method in this class that empties it again.
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData mismatch CRC."
                        + " crc=" + ret + ", receive=" + CasioLibUtil.toHexString(this.mReceivingData));
                return false;
            }

            return true;
        }

        /**
         * セクターの中断時に呼び出されるイベント処理です．<br>
         *
         * @see #onSectorEnd
         */
        public void onRestartSector() {
            // Drops the open sector and any partial frame. mAllReceiveData keeps every sector
            // merged so far, so a restarted sector refills from the same merged position.
            this.mSectorData = null;
            this.mSectorDataIndex = 0;
            this.mReceivingData = null;
        }

        /**
         * セクター終了時に呼び出されるイベント処理です．<br>
         */
        public boolean onSectorEnd() {
            // False when no sector is open, as when a second sector end arrives after the merge.
            if (this.mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }
            // A sector that is not full is accepted only if it brings the whole data to its end.
            // With 10000 bytes total and 4096-byte sectors, the third sector holds 1808 bytes;
            // 8192 + 1808 is not below 10000, so it is merged. A third sector of only 1000 bytes
            // would be rejected.
            if (this.mSectorData.length > this.mSectorDataIndex
                    && this.mAllReceiveData.length > (this.mAllReceiveDataIndex + this.mSectorDataIndex)) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData invalid sector size."
                    + " sectorData.Len=" + this.mSectorData.length + ", sectorDataIndex=" + this.mSectorDataIndex
                    + ", allData.Len=" + this.mAllReceiveData.length + ", allDataIndex=" + this.mAllReceiveDataIndex);
                return false;
            }

            // セクター内のデータを統合データに結合して状態更新
            final int copyLen = Math.min(this.mSectorData.length, this.mAllReceiveData.length - this.mAllReceiveDataIndex);
            System.arraycopy(this.mSectorData, 0, this.mAllReceiveData, this.mAllReceiveDataIndex, copyLen);
            this.mAllReceiveDataIndex += copyLen;
            this.mSectorData = null;
            this.mSectorDataIndex = 0;

            return true;
        }

        /**
         * 一度に受信したデータをセクターに登録するための処理です．<br>
         */
        private void registerReceivingData(final int dataLen) {
            // Opens a new sector buffer on the first frame after a merge or restart.
            if (this.mSectorData == null) {
                this.mSectorData = new byte[this.mSectorSize];
                this.mSectorDataIndex = 0;
            }

            // セクターデータのリミットサイズ値に基づいた最大登録データサイズを計算
            final int registerDataSize;
            // Bytes past the sector limit are dropped. With 4000 bytes already in a 4096-byte
            // sector, a 512-byte frame stores only 96.
            if (this.mSectorData.length < this.mSectorDataIndex + dataLen) {
                registerDataSize = this.mSectorData.length - this.mSectorDataIndex;
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData over data length." +
                        " sectorIndex=" + this.mSectorDataIndex + ", dataLength=" + dataLen);
            } else {
                registerDataSize = dataLen;
            }

            // 実際に登録されるデータサイズ分セクターデータに追記
            System.arraycopy(this.mReceivingData, 0, this.mSectorData, this.mSectorDataIndex, registerDataSize);
            this.mSectorDataIndex += registerDataSize;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData inserted new sector data. index=" + this.mSectorDataIndex);

            // Without sectors no separate sector-end event exists, so a full buffer merges at
            // once; in sector mode a full sector waits for onSectorEnd.
            if (!this.mUseSector && this.mSectorData.length <= this.mSectorDataIndex) {
                // セクターを使用していないデータの場合で終端まで達している場合
                onSectorEnd();
            }
        }

    }

    /**
     * CASIO Watch Features Serviceからのイベントを現在のハンドラへ中継するリスナーです．<br>
     */
    public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        // inner field.
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /**
         * CCC writes use a single slot, while convoy and data-request writes use FIFO lists.
         * Several writes of those two kinds can be outstanding, and each completion takes the
         * oldest expected message.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        // mutex.
        private final Object mCallbackMsgLock = new Object();

        /**
         * Shorthand for events that carry no object.
         */
        private void callHandler(int resultCode, int msg) {
            callHandler(resultCode, msg, null);
        }

        private void callHandler(int resultCode, int msg, Object msgObject) {
            // msg equals MSG_INTERRUPT_ABNORMAL when an event had no expected message. It is only
            // logged here and is still delivered below.
            if (msg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - callHandler interrupt abnormal.");
            }
            // Read once into a local, because mCurrentHandler is volatile and the handler thread
            // may replace it while this runs. With no current handler the event is dropped.
            final Handler currentHandler = mCurrentHandler;
            if (currentHandler != null) {
                // Removes the 10-second timer a requestWrite* call set. Notifications pass through
                // here too, so any event from the watch clears a pending timeout.
                currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL);
                // A non-success result code turns any expected message into
                // MSG_INTERRUPT_ABNORMAL. On success msgObject, when given, travels as
                // Message.obj.
                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    if (msgObject == null) {
                        currentHandler.sendEmptyMessage(msg);
                    } else {
                        currentHandler.sendMessage(currentHandler.obtainMessage(msg, msgObject));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver is failed. what=" + msg);
                    currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }

        /**
         * CCC書き込み完了時に送るメッセージを取得します．<br>
         */
        public int getOneTimeWriteCccCallbackMsg() {
            // Read and reset: the first CCC completion takes the stored message and leaves
            // MSG_INTERRUPT_ABNORMAL. A second completion with nothing requested is then ignored
            // by the CCC callbacks.
            synchronized (mCallbackMsgLock) {
                final int result = this.mOneTimeWriteCccCallbackMsg;
                this.mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return result;
            }
        }

        /**
         * コンボイ書き込み完了時に送るメッセージを取得します．<br>
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                // Returns the oldest expected convoy message first. An empty list yields
                // MSG_INTERRUPT_ABNORMAL, which callHandler delivers as an abnormal interrupt.
                if (!this.mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return this.mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
                return MSG_INTERRUPT_ABNORMAL;
            }
        }

        /**
         * データ要求書き込み完了時に送るメッセージを取得します．<br>
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                // Same queue rule for data-request writes; an empty list yields
                // MSG_INTERRUPT_ABNORMAL.
                if (!this.mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return this.mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
                return MSG_INTERRUPT_ABNORMAL;
            }
        }

        @Override
        public void onChangedConvoy(final byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHexString(data));
            // Wraps the notified bytes. The ConvoyData goes along as Message.obj, so handlers can
            // check its kind and read its fields.
            final ConvoyData currentParameterData = new ConvoyData(data);
            int msg;
            // Kind codes 0, 3, 4, 5, 6 and 7 map to their notification messages; any other kind
            // becomes MSG_INTERRUPT_ABNORMAL.
            switch (currentParameterData.getKindOfData()) {
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 5:
                    msg = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 6:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 7:
                    msg = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
                    break;
                default:
                    msg = MSG_INTERRUPT_ABNORMAL;
                    break;
            }
            // Notifications are always passed as GATT_SUCCESS, so only their content decides what
            // happens next.
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, currentParameterData);
        }

        @Override
        public void onChangedDataRequestSP(final byte commands, final byte categories, final int address, final int size) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - " + "onChangedDataRequestSP"
                + " commands=" + CasioLibUtil.toHexString(commands) + ", categories=" + CasioLibUtil.toHexString(categories));

            // Only command 0 carries a payload, the address boxed as an Integer. Commands 6, 7 and
            // 9 map to their messages, and any other command to MSG_INTERRUPT_ABNORMAL. categories
            // is only logged, and size is not used.
            Integer msgObject = null;
            final int msg;
            switch (commands) {
                case 0:
                    msgObject = address;
                    msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                    break;
                case 6:
                    msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
                    break;
                case 7:
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                    break;
                case 9:
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                    break;
                default:
                    msg = MSG_INTERRUPT_ABNORMAL;
                    break;
            }

            callHandler(BluetoothGatt.GATT_SUCCESS, msg, msgObject);
        }

        @Override
        public void onWriteConvoy(final int resultCode) {
            // Takes the message queued by requestWriteConvoy for the oldest outstanding convoy
            // write.
            final int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteConvoy state=" + resultCode + ", msg=" + msg);
            callHandler(resultCode, msg);
        }

        @Override
        public void onWriteConvoyCcc(final int resultCode) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteConvoyCcc state=" + resultCode + ", msg=" + msg);
            // An empty CCC slot means this class did not ask for the write, so the completion is
            // dropped instead of raising an interrupt.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(resultCode, msg);
            }
        }

        @Override
        public void onWriteDataRequestSP(final int resultCode) {
            final int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteDataRequestSP state=" + resultCode + ", msg=" + msg);
            // A failed abort-transaction write is still passed as success, so the close sequence
            // goes on to turning notifications off instead of ending early.
            callHandler(msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION ? BluetoothGatt.GATT_SUCCESS : resultCode, msg);
        }

        @Override
        public void onWriteDataRequestSPCcc(final int resultCode) {
            // Shares the single CCC slot with onWriteConvoyCcc, so only one CCC write of either
            // kind can be matched at a time.
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteDataRequestSPCcc state=" + resultCode + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(resultCode, msg);
            }
        }

        /**
         * CCC書き込み完了時に送るメッセージを設定します．<br>
         */
        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                this.mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * コンボイ書き込み完了時に送るメッセージを追加します．<br>
         */
        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                // Appended before the write is issued, so the completion callback finds it.
                this.mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        /**
         * データ要求書き込み完了時に送るメッセージを追加します．<br>
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                this.mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

    }

    /** 転送終了処理の種別です．<br> */
    public enum CloseType {
        /**
         * SUCCESS and NO_DATA end the transaction with command 4, while both interrupt kinds abort
         * it with command 3. NO_DATA reports code -3 and INTERRUPT_ABNORMAL reports failure with
         * -1. Only SUCCESS makes the close callback receive true.
         */
        SUCCESS,
        NO_DATA,
        INTERRUPT_NORMAL,
        INTERRUPT_ABNORMAL
    }

    // s:constant values.
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 0x01;
    /**
     * Codes 0x01 to 0x10 name the completion of a write this class asked for. They come back
     * through the one-shot slot and queues of WatchFeatureServiceListener.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 0x02;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 0x03;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 0x04;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 0x05;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 0x06;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 0x07;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 0x08;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 0x09;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 0x0A;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 0x0B;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 0x0C;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 0x0D;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 0x0E;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 0x0F;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 0x10;

    /**
     * Codes 0x32 to 0x3B name notifications from the watch. All codes share one what space on the
     * current handler, so they must stay distinct from each other and from the user and interrupt
     * codes.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 0x32;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 0x34;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 0x33;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 0x35;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 0x36;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 0x37;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 0x38;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 0x39;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 0x3A;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 0x3B;

    /**
     * User-answer and user-timeout codes, handled only by the ready-sequence handler.
     */
    private static final int MSG_USER_TRANS_START = 0x5B;
    private static final int MSG_USER_TRANS_NOT_START = 0x5C;
    private static final int MSG_USER_REQUEST_TIMEOUT = 0x5A;

    /**
     * MSG_INTERRUPT_NORMAL ends a step as a normal abort. MSG_INTERRUPT_ABNORMAL also stands for
     * an unexpected event and is the message each write timeout posts.
     */
    private static final int MSG_INTERRUPT_NORMAL = 0x62;
    private static final int MSG_INTERRUPT_ABNORMAL = 0x63;

    /**
     * Type codes of rows in the interruption table. InterruptWatchData sorts and routes by them,
     * so each code must keep its value for rows already saved.
     */
    private static final int DATA_TYPE_ACT_LOG_HEADER = 0x01;
    private static final int DATA_TYPE_ACT_LOG_DATA = 0x02;
    private static final int DATA_TYPE_ACT_LAP_DATA = 0x03;
    private static final int DATA_TYPE_GPS_LOG_HEADER = 0x04;
    private static final int DATA_TYPE_GPS_LOG_DATA = 0x05;
    private static final int DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA = 0x06;

    /**
     * The format strings take bit + 1, so log bit 0 is written as act_log1header.
     */
    private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
    private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
    private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
    private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
    private static final String NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D = "act_log%dtimelap";
    private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
    private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";
    /**
     * Appended last to each file name; cancel replaces fail once the user has asked to cancel.
     */
    private static final String NAME_STATE_SUCCESS = "success";
    private static final String NAME_STATE_FAIL = "fail";
    private static final String NAME_STATE_CANCEL = "cancel";

    /**
     * Start time of the run, formatted once in loadActAndGpsLog and shared by all files of that
     * run.
     */
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";

    /**
     * 5 s for the watch to answer a start-state write (MSG_INTERRUPT_NORMAL otherwise), 10 s for
     * any requested write to complete (MSG_INTERRUPT_ABNORMAL otherwise), and 30 s for the user to
     * answer the transfer question.
     */
    static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5L);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30L);
    // e:constant values.

    // s:final field.
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Null when the connection has no such service; loadActAndGpsLog then ends at once with
     * onFinish(false).
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataManager.WatchDataType mWatchDataType;
    /**
     * The module id keys the interruption rows, so only rows saved under this module are read back
     * for resume.
     */
    private final String mModuleId;
    private final IOnFinishListener mCallback;
    private final boolean mOnConfiguration;
    /**
     * Read once at construction. Debug mode skips resume and lets frames with a zero check value
     * through.
     */
    private final boolean mDebugMode;

    /**
     * Reacts only to events for this data type and this device. A transfer answer becomes
     * MSG_USER_TRANS_START or MSG_USER_TRANS_NOT_START on the current handler, and a cancel
     * request only sets mUserCanceled.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean result) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult()"
                + " device=" + device + ", type=" + watchDataType + ", transmit=" + result);
            if ((watchDataType == mWatchDataType)
                    && mDevice.equals(device)) {
                final Handler currentHandler = mCurrentHandler;
                if (currentHandler != null) {
                    currentHandler.sendEmptyMessage(result ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                }
            }
        }

        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest()"
                + " device=" + device + ", type=" + watchDataType);
            if ((watchDataType == mWatchDataType) && mDevice.equals(device)) {
                // The flag is read by isUserCanceled for the close result and by getFileNameSuffix
                // for file names.
                WatchDataForQW3515LogReceiver.this.mUserCanceled = true;
            }
        }
    };

    /**
     * Registered with the feature service in loadActAndGpsLog and removed in finish.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    // e:final field.

    // s:reference field.
    private volatile Looper mHandlerThreadLooper;

    /**
     * 現在のデータ転送処理シーケンス状態をハンドリングするためのハンドラです．<br>
     */
    private volatile Handler mCurrentHandler;

    /**
     * Set at the end of the ready sequence from the watch's current-parameter-2 notification.
     * startReceiveData reads its MTU size, so it must be set before any data read.
     */
    ConvoyData mCurrentParameterData;
    /**
     * Built from the 1024-byte group header. Its transferred flags are updated as each log
     * finishes and are sent back to the watch.
     */
    private ActLogGroupHeaderParser mActLogGroupHeaderParser;
    /**
     * Headers of the logs to receive, filled in bit order and then sorted by start time.
     */
    private final List<ActLogHeaderParser> mActLogHeaderParserList;
    /**
     * Blocks of the log in progress. They are cleared before each log and refilled from saved rows
     * when a log is resumed.
     */
    private final List<BlockDataParser> mCurrentActLogBlockDataParserList;
    private final List<BlockDataParser> mCurrentActLapBlockDataParserList;
    private final List<BlockDataParser> mCurrentActWalkOneMinuteLapBlockDataParserList;
    /**
     * Set only when the GPS header of the current log was read or restored.
     */
    private GpsLogHeaderParser mCurrentGpsLogHeaderParser;
    private final List<BlockDataParser> mCurrentGpsLogBlockDataParserList;
    // e:reference field.

    // s:inner field.
    private String mWatchName;
    private String mStartTimeStr;
    /**
     * mTotalDataLength is the sum over all logs to receive, and mTransDataLength counts enabled
     * bytes received or restored. The close sequence compares the two to decide between success
     * and user cancel.
     */
    private long mTotalDataLength;
    private long mTransDataLength;
    /**
     * Last percentage sent, resent when a cancel is reported.
     */
    private int mLastNotifyProgress;
    /**
     * Set from GattClientService's cancel callback and read on the handler thread, hence volatile.
     */
    volatile boolean mUserCanceled;
    /**
     * Guards notifyWatchDataTransmitCompleted so that only the first completion report goes out.
     */
    private volatile boolean mNotifyCompleteEvent;

    /**
     * Set when the ready sequence wrote connection parameters, so the close sequence writes them
     * back before ending the transaction.
     */
    private boolean mIsNeedChangeConnectionParameterOnCloseSequence;
    // e:inner field.

    volatile WatchDataSequenceResultInfo mResultInfo;
    /**
     * Held from the moment loadActAndGpsLog is granted it until finish releases it.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken;

    /**
     * インスタンスを生成します．<br>
     *
     * @param gattClientService 呼び出し元のサービス．<br>
     * @param connectWatchClient 接続中のウォッチのClientオブジェクト．<br>
     * @param callback 結果完了通知をもらうコールバックオブジェクト．<br>
     */
    public WatchDataForQW3515LogReceiver(GattClientService gattClientService, ConnectWatchClient connectWatchClient,
                                         IOnFinishListener callback) {
        // Defaults to a request not made from configuration, so the user is asked before the
        // transfer starts.
        this(gattClientService, connectWatchClient, callback, false);
    }

    /**
     * インスタンスを生成します．<br>
     *
     * @param gattClientService 呼び出し元のサービス．<br>
     * @param connectWatchClient 接続中のウォッチのClientオブジェクト．<br>
     * @param callback 結果完了通知をもらうコールバックオブジェクト．<br>
     * @param onConfiguration Configurationからの要求の場合はtrue．<br>
     */
    public WatchDataForQW3515LogReceiver(GattClientService gattClientService, ConnectWatchClient connectWatchClient,
                                          IOnFinishListener callback,
                                          boolean onConfiguration) {
        this.mCurrentHandler = null;
        this.mCurrentParameterData = null;
        this.mActLogGroupHeaderParser = null;
        this.mActLogHeaderParserList = new ArrayList<>();
        this.mCurrentActLogBlockDataParserList = new ArrayList<>();
        this.mCurrentActLapBlockDataParserList = new ArrayList<>();
        this.mCurrentActWalkOneMinuteLapBlockDataParserList = new ArrayList<>();
        this.mCurrentGpsLogHeaderParser = null;
        this.mCurrentGpsLogBlockDataParserList = new ArrayList<>();

        this.mTotalDataLength = 0;
        this.mTransDataLength = 0;
        this.mLastNotifyProgress = 0;
        this.mUserCanceled = false;
        this.mNotifyCompleteEvent = false;

        this.mIsNeedChangeConnectionParameterOnCloseSequence = false;
        this.mResultInfo = null;
        this.mConnectionProcessToken = null;

        this.mGattClientService = gattClientService;
        this.mConnectWatchClient = connectWatchClient;
        // Service, device and type are taken from the client once. mModuleId needs the watch info
        // for this device to exist.
        this.mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        this.mDevice = connectWatchClient.getDevice();
        this.mDeviceType = connectWatchClient.getDeviceType();
        // Fixed data type; all callbacks from GattClientService are filtered by it.
        this.mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3515;
        this.mModuleId = gattClientService.getWatchInfo(mDevice).getModuleId();
        this.mCallback = callback;
        this.mOnConfiguration = onConfiguration;

        this.mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(gattClientService, this.mWatchDataType);
    }

    private void notifyWatchDataTransmitProgress(long transmittedLength, long totalLength) {
        // Nothing is reported while the total is zero or negative.
        if (totalLength <= 0) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitProgress()"
            + " write=" + transmittedLength + ", totalSize=" + totalLength);

        // Percent, rounded down and clamped to 0–100: 4850 of 9700 bytes gives 50, and a restored
        // length above the total still gives 100.
        final int progressRatio = Math.min(Math.max(0, (int)(100 * transmittedLength / totalLength)), 100);
        notifyWatchDataTransmitProgress(progressRatio, false);
    }

    private void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitProgress()"
            + " progress=" + progress + ", canceled=" + canceled);
        // Remembers the value so the close sequence can resend it with canceled set.
        this.mLastNotifyProgress = progress;
        this.mGattClientService.notifyWatchDataTransmitProgressUpdated(this.mDevice, this.mWatchDataType, progress, canceled);
    }

    // s:start section 1 -------------------------------------------------------------

    /**
     * WRITE処理実行、結果受信のために使う下請け処理です．<br>
     *
     * @see #requestWriteDataRequestSP(byte, byte, int, int)
     * @see WatchFeatureServiceListener#onWriteDataRequestSP(int)
     */
    void requestWriteDataRequestSP(byte commands, byte category) {
        // Address and size are 0 for commands that name no region.
        requestWriteDataRequestSP(commands, category, 0x00, 0x00);
    }

    /**
     * WRITE処理実行、結果受信のために使う下請け処理です．<br>
     *
     * @see #requestWriteDataRequestSP(byte, byte)
     * @see WatchFeatureServiceListener#onWriteDataRequestSP(int)
     */
    void requestWriteDataRequestSP(byte commands, byte category, int address, int size) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteWFSDataRequestSP() commands="
                + (int) commands);

        // The current handler is read once; it receives both the timeout and, for an unknown
        // command, the immediate interrupt.
        final Handler currentHandler = this.mCurrentHandler;
        final int msg;
        // Each command maps to the completion message its write will produce. An unknown command
        // posts MSG_INTERRUPT_ABNORMAL at once and writes nothing.
        switch (commands) {
            case 0:
                msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;
            case 3:
                // Abort requests for categories 31, 32, 14 or 16 are sent with category 28
                // instead; other categories go out unchanged.
                if (category == 31 || category == 32 || category == 14 || category == 16) {
                    category = 28;
                }
                msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                break;
            case 4:
                msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;
            case 6:
                msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
                break;
            case 7:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                break;
            case 8:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
                break;
            case 9:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + (int) commands);
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        // The expected message is queued before the write, so the completion, which may arrive on
        // another thread, finds it.
        this.mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        this.mWatchFeaturesService.writeCasioDataRequestSP(commands, category, address, size);
        // 書き込み結果が一定時間内に来ない場合は異常終了扱いにするためのタイマー
        if (!currentHandler.hasMessages(msg)) {
            // Fires after 10 s unless callHandler removes it first, when the write completes or
            // any other event arrives. It is not scheduled if msg is already pending on the
            // handler.
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * WRITE処理実行、結果受信のために使う下請け処理です．<br>
     *
     * @see WatchFeatureServiceListener#onWriteDataRequestSPCcc(int)
     */
    private void requestWriteDataRequestSPCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteDataRequestSPCcc() enable=" + enabled);

        final Handler currentHandler = this.mCurrentHandler;
        // Enable and disable use different completion codes, which the ready and close sequences
        // tell apart.
        final int msg = enabled ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        this.mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);
        // 書き込み結果が一定時間内に来ない場合は異常終了扱いにするためのタイマー
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * WRITE処理実行、結果受信のために使う下請け処理です．<br>
     *
     * @see WatchFeatureServiceListener#onWriteConvoyCcc(int)
     */
    private void requestWriteConvoyCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteConvoyCcc() enable=" + enabled);
        final Handler currentHandler = this.mCurrentHandler;
        final int msg = enabled ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        // Uses the same single CCC slot as requestWriteDataRequestSPCcc, so the two CCC writes are
        // always issued one after the other.
        this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        this.mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
        // 書き込み結果が一定時間内に来ない場合は異常終了扱いにするためのタイマー
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * WRITE処理実行、結果受信のために使う下請け処理です．<br>
     *
     * @see WatchFeatureServiceListener#setOneTimeWriteConvoyCallbackMsg
     * @see WatchFeatureServiceListener#onWriteConvoy
     */
    private void requestWriteConvoy(ConvoyData data) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteConvoy() "
            + "data=" + CasioLibUtil.toHexString(data.getData()));
        final Handler currentHandler = this.mCurrentHandler;
        final byte kindOfData = data.getKindOfData();
        final int msg;
        // Kinds 0, 4, 6, 7 and 3 have completion messages. Any other kind posts
        // MSG_INTERRUPT_ABNORMAL and is not written.
        switch (kindOfData) {
            case 0:
                msg = MSG_FINISH_WRITE_CONVOY_START_STATE;
                break;
            case 4:
                msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;
            case 6:
                msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;
                break;
            case 7:
                msg = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;
                break;
            case 3:
                msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) kindOfData);
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        this.mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        this.mWatchFeaturesService.writeCasioConvoy(data.getData());
        // 書き込み結果が一定時間内に来ない場合は異常終了扱いにするためのタイマー
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

// e:end section 1 -------------------------------------------------------------

    /** ウォッチからの応答待ちのタイムアウト時間を返します．<br> */
    public static long getWaitWatchTimeoutTime() {
        return WAIT_WATCH_TIMEOUT_TIME;
    }

    /** 自身が処理しているログ転送シーケンス中のデータ全体のデータ長を返します．<br> */
    public static long getTotalDataLength(WatchDataForQW3515LogReceiver instance) {
        // Static accessors taking the instance; the handlers use them for progress and cancel
        // checks.
        return instance.mTotalDataLength;
    }

    /** 自身が処理しているログ転送シーケンス中の現在までに転送済みのデータ長を返します．<br> */
    public static long getTransDataLength(WatchDataForQW3515LogReceiver instance) {
        return instance.mTransDataLength;
    }

    public static boolean isUserCanceled(WatchDataForQW3515LogReceiver instance) {
        return instance.mUserCanceled;
    }

    /** 転送完了を一度だけ通知します．<br> */
    private void notifyWatchDataTransmitCompleted(boolean success, boolean showError, int errorCode) {
        // A second report is dropped, for example the one finish sends after the close sequence
        // has already reported.
        if (this.mNotifyCompleteEvent) {
            return;
        }
        this.mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted()"
                + " success=" + success + ", showPopup=" + showError + ", reason=" + errorCode);
        // The last argument is always null here.
        this.mGattClientService.notifyWatchDataTransmitCompleted(this.mDevice, this.mWatchDataType, success, showError, errorCode, null);
    }

    public static int getLastNotifyProgress(WatchDataForQW3515LogReceiver instance) {
        return instance.mLastNotifyProgress;
    }

    private void updateWatchInfo(WatchInfo watchInfo) {
        this.mGattClientService.updateWatchInfo(watchInfo);
    }

    // s:start section 2 -------------------------------------------------------------

    /** 処理実行のための最初の処理です．<br> */
    public void loadActAndGpsLog() {
        // Without the feature service the callback fires at once, and no thread, listener or token
        // is created; finish is not reached on this path.
        if (this.mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
            this.mCallback.onFinish(false);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() post");

        // All later steps wait for the connection process token; the task below runs once it is
        // granted.
        this.mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken connectionProcessToken) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() run");
                WatchDataForQW3515LogReceiver.this.mConnectionProcessToken = connectionProcessToken;
                // Every state handler is built on this thread's looper, so all messages of the
                // transfer run one at a time on it. finish quits the looper.
                final HandlerThread handlerThread = new HandlerThread("watchdata-qw3515-receiver-handler");
                handlerThread.start();
                WatchDataForQW3515LogReceiver.this.mHandlerThreadLooper = handlerThread.getLooper();
                WatchDataForQW3515LogReceiver.this.mGattClientService.addWatchDataUserInterface(WatchDataForQW3515LogReceiver.this.mWatchDataUserInterface);
                // Listeners are registered before the live check, so no event of the transfer is
                // missed.
                WatchDataForQW3515LogReceiver.this.mWatchFeaturesService.addListener(WatchDataForQW3515LogReceiver.this.mWatchFeatureServiceListener);
                WatchDataForQW3515LogReceiver.this.mWatchName = WatchDataForQW3515LogReceiver.this.getWatchInfo().getName();
                // Taken once, so all files of this run share one prefix.
                WatchDataForQW3515LogReceiver.this.mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
                WatchDataForQW3515LogReceiver.this.requestLiveCheck();
            }
        });
    }

    /** 生存確認処理を開始します．<br> */
    private void requestLiveCheck() {
        // One-shot listener: it unregisters itself on the first result, then either starts the
        // transfer or finishes with failure. No timeout guards the live-check answer.
        this.mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSetLiveCheckResult(boolean isAlive) {
                Log.d(Log.Tag.OTHER, "WatchDataForQW3515LogReceiver onSetLiveCheckResult() alive=" + isAlive);
                WatchDataForQW3515LogReceiver.this.mGattClientService.removeOnExtraBleEventListener(this);
                if (isAlive) {
                    startActAndGpsLog();
                } else {
                    finish(false);
                }
            }
        });
        // 生存確認結果のタイムアウト処理は行わない
        this.mGattClientService.notifyOnLiveCheckRequest();
    }

    /** QW3515のログデータ取得シーケンス開始処理です．<br> */
    private void startActAndGpsLog() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startActAndGpsLog() debug=" + this.mDebugMode);
        // Tells GattClientService the transfer has begun before any write is made.
        this.mGattClientService.notifyWatchDataTransmitStarted(this.mDevice, this.mWatchDataType);
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean doTransmit) {
                // Closes the air-data entry opened by startReadyToTransDataSequence, whatever the
                // result.
                WatchDataForQW3515LogReceiver.this.mResultInfo.finishWriteAirData();
                if (doTransmit) {
                    // データ転送処理開始(ここまでがデータ転送準備処理)
                    startReceiveActLogGroupHeaderData();
                } else {
                    finish(false);
                }
            }
        });
    }

    /** QW3515のログデータ取得シーケンス完了処理を実行します．<br> */
    private void finish(final boolean success) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - finish() success=" + success);
        // Reports here only if no earlier step already reported completion; success is passed
        // through with no popup and code -1.
        notifyWatchDataTransmitCompleted(success, false, -1);
        this.mActLogGroupHeaderParser = null;
        // Quitting the looper stops all handlers of this instance, and messages still queued are
        // discarded.
        this.mHandlerThreadLooper.quit();
        this.mGattClientService.removeWatchDataUserInterface(this.mWatchDataUserInterface);
        if (this.mWatchFeaturesService != null) {
            this.mWatchFeaturesService.removeListener(this.mWatchFeatureServiceListener);
        }
        if (this.mConnectionProcessToken != null) {
            this.mConnectionProcessToken.releaseToken();
            this.mConnectionProcessToken = null;
        }
        // The owner's callback is the last step, after every listener and the token are released.
        this.mCallback.onFinish(success);
    }

    /** ログ一つ分の転送完了処理です．<br> */
    private void startEndOneLogDataCloseSequence(final ActLogHeaderParser actLogHeaderParser,
                                                 final IOnFinishListener callback,
                                                 boolean writeEndTransaction,
                                                 final boolean hasNeedTransData,
                                                 final byte[] appTransValues) {
        // Handles the end of one log. After the data transaction ends, the log is saved and
        // reported, the transferred flags are written to the watch, and the watch's log-status
        // notification lets callback continue with true. Any interrupt runs the close sequence and
        // ends with false.
        this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
            // Set once the handler hands off, so late messages to this handler are ignored.
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startEndOneLogDataCloseSequence() > handleMessage()"
                    + " mClose=" + this.mClose + ", what=" + msg.what);
                if (this.mClose) {
                    return;
                }
                final Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        // ログ一つ分の受信完了(=アプリ転送値の設定処理)
                        if (onActivityAndGpsLogReceived(actLogHeaderParser)) {
                            // The caller computed hasNeedTransData and appTransValues after
                            // marking this log transferred, so the watch learns that this log is
                            // done.
                            requestWriteConvoy(ConvoyData.createFromLogStatusManager(hasNeedTransData, appTransValues));
                        } else {
                            // A SQLException while saving becomes an abnormal interrupt.
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        ConvoyData convoyData = null;
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }
                        // Only a kind-3 payload is used. A no-issue reason records ABORT and
                        // closes as INTERRUPT_NORMAL, and any other reason closes as
                        // INTERRUPT_ABNORMAL. sendFailReason is false because the watch already
                        // sent a reason.
                        if (convoyData != null && convoyData.getKindOfData() == 3) {
                            this.mClose = true;
                            if (convoyData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            WatchDataForQW3515LogReceiver.this.startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(boolean doTransmit) {
                                    callback.onFinish(false);
                                }
                            }, convoyData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER:
                        // アプリ転送値の設定処理完了、次のログの転送へ
                        this.mClose = true;
                        // Continues with the next log.
                        callback.onFinish(true);
                        break;
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt normal.");
                        this.mClose = true;
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean doTransmit) {
                                // Records USER_STOP when the cancel flag is set, and ABORT
                                // otherwise.
                                mResultInfo.setSequenceResult(isUserCanceled(WatchDataForQW3515LogReceiver.this) ?
                                        WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                callback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt abnormal.");
                        this.mClose = true;
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean doTransmit) {
                                callback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    default:
                        break;
                }
            }
        };

        // With writeEndTransaction, the end-transaction request (command 4, category 14) is
        // written and its completion drives the handler. Otherwise the completion message is
        // posted directly, so the same handler path runs without a write.
        if (writeEndTransaction) {
            requestWriteDataRequestSP((byte) 4, (byte) 14);
        } else {
            this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
        }
    }

    /**
     * 転送終了処理です．<br>
     *
     * @param closeType 転送終了のタイプ．<br>
     * @param sendFailReason Watch側へのFail理由の送付処理を行う場合はtrue．<br>
     */
    void startCloseSequence(final IOnFinishListener callback,
                                    final CloseType closeType,
                                    final boolean sendFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence()."
                + " type=" + closeType + ", writeFailReason=" + sendFailReason + ", isNeedChangeConnectionParameter=" + this.mIsNeedChangeConnectionParameterOnCloseSequence);
        // Order of steps: fail reason (written, or skipped by posting its completion), optional
        // restore of connection parameters, end or abort of the transaction, convoy notifications
        // off, data-request notifications off, then the completion report and the callback.
        this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
            private boolean mClose = false;
            // When true, the next connection-parameter notification answers the not-change write
            // and must be followed by the final parameters.
            private boolean mWriteConvoyConnectionParameterNotChange = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() > handleMessage()"
                    + " mClose=" + this.mClose + ", what=" + msg.what);
                if (this.mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        // データ要求のCCC無効化の完了
                        this.mClose = true;
                        // Branch order matters: NO_DATA runs with both lengths at 0, which the
                        // last branch would otherwise report as a full transfer.
                        if (closeType == CloseType.INTERRUPT_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                            notifyWatchDataTransmitCompleted(false, true, -1);
                        } else if (closeType == CloseType.NO_DATA) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() no data.");
                            notifyWatchDataTransmitCompleted(false, true, -3);
                        } else if (getTransDataLength(WatchDataForQW3515LogReceiver.this) < getTotalDataLength(WatchDataForQW3515LogReceiver.this)
                                && isUserCanceled(WatchDataForQW3515LogReceiver.this)) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                            // Resends the last percentage with canceled set before the -2 report.
                            notifyWatchDataTransmitProgress(getLastNotifyProgress(WatchDataForQW3515LogReceiver.this), true);
                            notifyWatchDataTransmitCompleted(false, false, -2);
                        } else if (getTotalDataLength(WatchDataForQW3515LogReceiver.this) <= getTransDataLength(WatchDataForQW3515LogReceiver.this)) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
                            notifyWatchDataTransmitCompleted(true, true, -1);
                        }
                        // Only SUCCESS passes true, whichever report was sent. INTERRUPT_NORMAL
                        // without a cancel sends no report here and leaves it to finish.
                        callback.onFinish(closeType == CloseType.SUCCESS);
                        break;
                    // Once convoy notifications are off, the data-request notifications are turned
                    // off next.
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        // データ要求のCCC無効化実施
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        // After sending a fail reason, the handler thread sleeps 3 s so the watch
                        // can stop sending; no other message of this transfer is handled
                        // meanwhile.
                        if (sendFailReason) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                            // ウォッチ側の送信停止を待つ
                            SystemClock.sleep(3000);
                        }
                        // コンボイ接続パラメータ変更処理
                        if (mIsNeedChangeConnectionParameterOnCloseSequence) {
                            // A restore is needed because the ready sequence changed the
                            // parameters. The not-change write goes first, and the final values
                            // follow once the watch answers.
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        } else {
                            mWriteConvoyConnectionParameterNotChange = false;
                            // No restore is needed, so the notification code is posted here to run
                            // the same next step.
                            sendEmptyMessage(MSG_CHANGED_CONVOY_CONNECTION_PARAMETER);
                        }
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        // コンボイのCCC無効化実施
                        requestWriteConvoyCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        // コンボイのCCC無効化実施
                        requestWriteConvoyCcc(false);
                        break;
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // First answer after the not-change write: the flag is cleared and the
                        // final parameters (380, 400, 15000) are written. The watch's answer to
                        // that write arrives with the flag already cleared and moves on to ending
                        // the transaction.
                        if (mWriteConvoyConnectionParameterNotChange) {
                            ConvoyData convoyData = null;
                            if (obj instanceof ConvoyData) {
                                convoyData = (ConvoyData)obj;
                            }

                            if (convoyData != null && convoyData.getKindOfData() == 4) {
                                // 転送終了後の接続パラメータのWRITE
                                mWriteConvoyConnectionParameterNotChange = false;
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() invalid connection parameter data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                            break;
                        }
                        // SUCCESS and NO_DATA end the transaction with command 4, and the
                        // interrupt kinds abort it with command 3, both in category 28.
                        if (closeType != CloseType.SUCCESS && closeType != CloseType.NO_DATA) {
                            // トランザクション中断
                            requestWriteDataRequestSP((byte) 3, (byte) 28);
                        } else {
                            // トランザクション終了
                            requestWriteDataRequestSP((byte) 4, (byte) 28);
                        }
                        break;
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() interrupt normal.");
                        // An interrupt during closing skips the remaining steps and reports false.
                        this.mClose = true;
                        callback.onFinish(false);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() interrupt abnormal.");
                        this.mClose = true;
                        callback.onFinish(false);
                        break;
                    default:
                        break;
                }
            }
        };

        // SUCCESS never writes a fail reason, even when sendFailReason is true; posting the
        // completion code starts the chain at the same step.
        if (closeType == CloseType.SUCCESS) {
            this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else if (sendFailReason) {
            // The reason is built with true for INTERRUPT_NORMAL and with false for the other
            // kinds.
            requestWriteConvoy(ConvoyData.createFromFailReason(closeType == CloseType.INTERRUPT_NORMAL));
        } else {
            this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        }
    }

    /**
     * グループヘッダを4回に分けて受信する処理です．<br>
     */
    private void startReceiveActLogGroupHeaderData() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData()");
        // Reads four consecutive 0x100-byte regions with data type 29, one after another, each in
        // non-sector mode with 256-byte frames. The first failure calls finish(false) without a
        // close sequence.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success1, final byte[] receivingData1) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 1/4 finished success="
                        + success1);
                if (!success1) {
                    finish(false);
                    return;
                }
                startReceiveData(new OnFinishReceiveDataListener() {
                    @Override
                    public void onFinish(boolean success2, final byte[] receivingData2) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 2/4 finished success="
                                + success2);
                        if (!success2) {
                            finish(false);
                            return;
                        }
                        startReceiveData(new OnFinishReceiveDataListener() {
                            @Override
                            public void onFinish(boolean success3, final byte[] receivingData3) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 3/4 finished success="
                                        + success3);
                                if (!success3) {
                                    finish(false);
                                    return;
                                }
                                startReceiveData(new OnFinishReceiveDataListener() {
                                    @Override
                                    public void onFinish(boolean success4, byte[] receivingData4) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 4/4 finished success="
                                                + success4);
                                        // Ends the air-data entry after the fourth read, whatever
                                        // its result.
                                        WatchDataForQW3515LogReceiver.this.mResultInfo.finishWriteAirData();
                                        if (success4) {
                                            // Joined in address order into the 1024-byte group
                                            // header, which the flag offsets up to byte 537 rely
                                            // on.
                                            final byte[] groupHeaderData = CasioLibUtil.concatArray(new byte[][]{receivingData1,
                                                    receivingData2, receivingData3, receivingData4});
                                            // Saved to a file before parsing, under the
                                            // group-header name with a success suffix.
                                            WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                                                    groupHeaderData,
                                                    WatchDataForQW3515LogReceiver.this.mDeviceType,
                                                    WatchDataForQW3515LogReceiver.this.mWatchDataType,
                                                    WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                                                    WatchDataForQW3515LogReceiver.this.getFileNameSuffix(NAME_DATA_ACT_GROUP_HEADER, true));
                                            // Later steps read enabled and transferred flags from
                                            // this parser, and the per-log end sequence changes
                                            // it.
                                            WatchDataForQW3515LogReceiver.this.mActLogGroupHeaderParser = new ActLogGroupHeaderParser(groupHeaderData);
                                            startReceiveActLogHeader();
                                        } else {
                                            finish(false);
                                        }
                                    }
                                }, (byte) 29, ActLogGroupHeaderParser.REQ_HEADER_ADDRESS4, ActLogGroupHeaderParser.REQ_HEADER_LENGTH, 256, false);
                            }
                        }, (byte) 29, ActLogGroupHeaderParser.REQ_HEADER_ADDRESS3, ActLogGroupHeaderParser.REQ_HEADER_LENGTH, 256, false);
                    }
                }, (byte) 29, ActLogGroupHeaderParser.REQ_HEADER_ADDRESS2, ActLogGroupHeaderParser.REQ_HEADER_LENGTH, 256, false);
            }
        }, (byte) 29, ActLogGroupHeaderParser.REQ_HEADER_ADDRESS1, ActLogGroupHeaderParser.REQ_HEADER_LENGTH, 256, false);
    }

    /**
     * ACTのログヘッダをビット0から順に受信する処理です．<br>
     */
    private void startReceiveActLogHeader() {
        // Walks the bits upward from 0, one read at a time, until bit 99 has been handled. The
        // first failed read ends the whole transfer.
        startReceiveActLogHeader(0, new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(int bit, boolean success) {
                // Skipped bits also report success, so the loop reaches bit 99 unless a read
                // fails.
                if (success) {
                    if (bit < 99) {
                        startReceiveActLogHeader(bit + 1, this);
                    } else {
                        // After bit 99 the collected headers are processed.
                        startReceiveActLogData();
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * ACTのログヘッダを一つ受信する処理です．<br>
     *
     * @param bit 対象のヘッダデータのビット情報．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     */
    private void startReceiveActLogHeader(final int bit, final IOnFinishReceiveSingleBitCallback callback) {
        // Without a group header no bit can be checked, so the bit fails.
        if (this.mActLogGroupHeaderParser == null) {
            callback.onFinish(bit, false);
            return;
        }

        final boolean isValid = this.mActLogGroupHeaderParser.isEnableLog(bit);
        final boolean isTransData = this.mActLogGroupHeaderParser.isFinishedForAppTrans(bit);
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogHeader() bit=" + bit +
                ", isEnableLog=" + isValid + ", isFinishedForAppTrans=" + isTransData);

        // Disabled logs, and logs the watch already marks transferred, are skipped as success with
        // no read.
        if (!isValid || isTransData) {
            callback.onFinish(bit, true);
            return;
        }

        // Reads this bit's 0x100-byte header slot with data type 30 in non-sector mode.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogHeader() finished bit=" + bit + ", success=" + success);

                // The result is written to a file even on failure, and the suffix records success,
                // fail or cancel. File numbers are bit + 1.
                WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                        bytes,
                        WatchDataForQW3515LogReceiver.this.mDeviceType,
                        WatchDataForQW3515LogReceiver.this.mWatchDataType,
                        WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                        WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_HEADER_D, bit + 1), success));
                if (success) {
                    // Only good headers join the list, which is later sorted by start time.
                    WatchDataForQW3515LogReceiver.this.mActLogHeaderParserList.add(new ActLogHeaderParser(bit, bytes));
                }
                callback.onFinish(bit, success);
            }
        }, (byte) 30, ActLogHeaderParser.getHeaderAddress(bit), ActLogHeaderParser.HEADER_LENGTH, 256, false);
    }

    /**
     * 受信したACTのログヘッダを開始時刻順に並べ，ログを一つずつ受信する処理です．<br>
     */
    private void startReceiveActLogData() {
        // Logs are received oldest first by start time. Headers whose start time can't be read
        // compare as equal to anything.
        Collections.sort(this.mActLogHeaderParserList, new Comparator<ActLogHeaderParser>() {
            @Override
            public int compare(ActLogHeaderParser lhs, ActLogHeaderParser rhs) {
                final Calendar lhsCalendar = lhs.getStartCalendar();
                final Calendar rhsCalendar = rhs.getStartCalendar();
                if (lhsCalendar != null && rhsCalendar != null) {
                    return lhsCalendar.compareTo(rhsCalendar);
                }
                return 0;
            }
        });

        // Total expected bytes of the whole run. A log of 8000 bytes with 500 lap and 1200
        // walk-lap bytes adds 9700; a GPS log would add its log size three times.
        this.mTotalDataLength = 0;
        for (ActLogHeaderParser actLogHeaderParser : this.mActLogHeaderParserList) {
            final long totalLogDataSize = actLogHeaderParser.getTotalLogDataSize();
            final boolean hasGpsData = actLogHeaderParser.hasGpsData();
            final long totalLapDataSize = actLogHeaderParser.getTotalLapDataSize();
            final long totalWalkOneMinuteLapDataSize = actLogHeaderParser.getTotalWalkOneMinuteLapDataSize();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() totalLogDataSize=" + totalLogDataSize
                    + ", hasGpsData=" + hasGpsData + ", totalLapDataSize=" + totalLapDataSize
                    + ", totalWalkOneMinuteLapDataSize=" + totalWalkOneMinuteLapDataSize);
            this.mTotalDataLength += totalLogDataSize * (hasGpsData ? 3 : 1) + totalLapDataSize + totalWalkOneMinuteLapDataSize;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() mTotalDataLength=" + this.mTotalDataLength);
        // Counters restart here, before resumed data is added, so the header reads do not count
        // toward progress.
        this.mTransDataLength = 0;
        this.mLastNotifyProgress = 0;

        // Resume runs first, then the loop below. interruptedBit is the bit already completed by
        // resume, or -1.
        startReceiveInterruptData(new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(final int interruptedBit, boolean success) {
                if (!success) {
                    finish(false);
                    return;
                }
                // With no enabled, untransferred log, the run closes with NO_DATA, which reports
                // code -3.
                if (WatchDataForQW3515LogReceiver.this.mActLogHeaderParserList.isEmpty()) {
                    startCloseSequence(new IOnFinishListener() {
                        @Override
                        public void onFinish(boolean doTransmit) {
                            finish(doTransmit);
                        }
                    }, CloseType.NO_DATA, false);
                    return;
                }

                final Iterator<ActLogHeaderParser> iterator = WatchDataForQW3515LogReceiver.this.mActLogHeaderParserList.iterator();
                // Self-running loop. Each run clears the previous log's resume rows, takes the
                // next header and passes itself as the continuation, so logs are received strictly
                // one after another.
                new Runnable() {
                    @Override
                    public void run() {
                        final CasioLibDBHelper dbHelper = getDBHelper();
                        // Deleting the module's rows at every step means rows only describe the
                        // log in progress, and after the last log none remain.
                        dbHelper.deleteWatchDataForInterruptionInfo(WatchDataForQW3515LogReceiver.this.mModuleId);
                        if (iterator.hasNext()) {
                            final ActLogHeaderParser actLogHeaderParser = iterator.next();
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() data bit="
                                    + actLogHeaderParser.getBit() + ", start=" + actLogHeaderParser.getStartCalendar());
                            // The log already completed by resume is skipped, and run() is called
                            // again directly to take the next one.
                            if (actLogHeaderParser.getBit() == interruptedBit) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() skip this data for interrupted data.");
                                run();
                                return;
                            }

                            // Per-log lists are emptied so blocks from the previous log are not
                            // saved or counted again.
                            WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList.clear();
                            WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList.clear();
                            WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList.clear();
                            WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser = null;
                            WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList.clear();

                            // 中断保存
                            final CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                            // The header row is saved first, keyed by the bit, so an interrupted
                            // run can find this log again by its start time.
                            interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                            interruptionInfo.mDataType = DATA_TYPE_ACT_LOG_HEADER;
                            interruptionInfo.mDataNum = actLogHeaderParser.getBit();
                            interruptionInfo.mData = actLogHeaderParser.getData();
                            dbHelper.insertWatchDataForInterruptionInfo(interruptionInfo);

                            final Runnable receiveNextDataTask = this;
                            // Chain for one log: log blocks, lap blocks, walk-minute laps, GPS,
                            // then the per-log end sequence. Success goes on to the next log, and
                            // failure finishes without a close sequence.
                            startReceiveActLogData(actLogHeaderParser, new IOnFinishReceiveSingleBitCallback() {
                                @Override
                                public void onFinish(int bit, boolean receiveSuccess) {
                                    if (receiveSuccess) {
                                        receiveNextDataTask.run();
                                    } else {
                                        finish(false);
                                    }
                                }
                            }, actLogHeaderParser.getFirstLogDataAddress());
                            return;
                        }

                        // With every log done, a SUCCESS close runs, and its result becomes
                        // finish's success flag.
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean doTransmit) {
                                finish(doTransmit);
                            }
                        }, CloseType.SUCCESS, false);
                    }
                }.run();
            }
        });
    }

    /**
     * 中断保存されたデータがあれば，その続きから受信する処理です．<br>
     *
     * @param callback 受信結果通知コールバックオブジェクト．中断データがない場合のビットは-1．<br>
     */
    private void startReceiveInterruptData(final IOnFinishReceiveSingleBitCallback callback) {
        // Debug mode never resumes.
        if (this.mDebugMode) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() debug mode is on.");
            callback.onFinish(-1, true);
            return;
        }

        final List<CasioLibDBHelper.WatchDataForInterruptionInfo> interruptionInfoList = getDBHelper()
                .getWatchDataForInterruptionInfoList(this.mModuleId);
        final InterruptWatchData interruptWatchData = new InterruptWatchData(interruptionInfoList);
        // No saved header means no interrupted log.
        if (interruptWatchData.mActLogHeaderParser == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() nothing interrupt watch data.");
            callback.onFinish(-1, true);
            return;
        }

        ActLogHeaderParser sameStartCalendarParser = null;
        // The saved log is matched against this run's headers by raw start-time bytes. The first
        // match is resumed, and its current header drives the reads.
        for (ActLogHeaderParser actLogHeaderParser : this.mActLogHeaderParserList) {
            if (actLogHeaderParser.isEqualsStartCalendar(interruptWatchData.mActLogHeaderParser)) {
                sameStartCalendarParser = actLogHeaderParser;
                break;
            }
        }
        final ActLogHeaderParser actLogHeaderParser = sameStartCalendarParser;
        if (actLogHeaderParser == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() nothing same start calendar data.");
            callback.onFinish(-1, true);
            return;
        }

        // Nothing to resume when the saved log has no data or no saved block. -1 makes the loop
        // read every log from scratch, including this one.
        if (interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() == 0
                || interruptWatchData.mActLogBlockDataParserList.isEmpty()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() total log data size is 0.");
            callback.onFinish(-1, true);
            return;
        }

        // Actログデータ
        final List<BlockDataParser> actLogBlockList = interruptWatchData.mActLogBlockDataParserList;
        // For each section, saved blocks count as transferred and join the current list. If their
        // total is below the saved header's total, reading continues from where it stopped;
        // otherwise the next section is checked.
        final int actLogDataSize = BlockDataParser.getAllEnabledDataSize(actLogBlockList);
        final int nextActLogAddress = actLogBlockList.isEmpty() ? 0
                : actLogBlockList.get(actLogBlockList.size() - 1).getNextBlockAddress();
        this.mTransDataLength += actLogDataSize;
        notifyWatchDataTransmitProgress(this.mTransDataLength, this.mTotalDataLength);
        this.mCurrentActLogBlockDataParserList.addAll(actLogBlockList);
        // Resumes mid-log only when a next address exists: with 6000 of 8000 bytes saved and a
        // linked last block, reading continues from that block's next address.
        if (actLogDataSize < interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() && nextActLogAddress != 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() restart from interrupted Act Log data.");
            startReceiveActLogData(actLogHeaderParser, callback, nextActLogAddress);
            return;
        }

        // ActLapデータ
        final List<BlockDataParser> actLapBlockList = interruptWatchData.mActLapBlockDataParserList;
        final int actLapDataSize = BlockDataParser.getAllEnabledDataSize(actLapBlockList);
        // With no saved lap block, the lap chain starts from the header's first lap address; with
        // saved blocks it needs a non-zero next address.
        final int nextActLapAddress = actLapBlockList.isEmpty()
                ? interruptWatchData.mActLogHeaderParser.getFirstLapDataAddress()
                : actLapBlockList.get(actLapBlockList.size() - 1).getNextBlockAddress();
        this.mTransDataLength += actLapDataSize;
        notifyWatchDataTransmitProgress(this.mTransDataLength, this.mTotalDataLength);
        this.mCurrentActLapBlockDataParserList.addAll(actLapBlockList);
        // A resumed chain goes on to the following sections by itself, so returning here is
        // enough.
        if (actLapDataSize < interruptWatchData.mActLogHeaderParser.getTotalLapDataSize()
                && (actLapBlockList.isEmpty() || nextActLapAddress != 0)) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() restart from interrupted Act Lap data.");
            startReceiveActLapData(actLogHeaderParser, callback, nextActLapAddress);
            return;
        }

        // 歩行1分Lapデータ
        final List<BlockDataParser> actWalkLapBlockList = interruptWatchData.mActWalkOneMinuteLapBlockDataParserList;
        final int actWalkLapDataSize = BlockDataParser.getAllEnabledDataSize(actWalkLapBlockList);
        final int nextActWalkLapAddress = actWalkLapBlockList.isEmpty()
                ? interruptWatchData.mActLogHeaderParser.getWalkOneMinuteLapStartAddress()
                : actWalkLapBlockList.get(actWalkLapBlockList.size() - 1).getNextBlockAddress();
        this.mTransDataLength += actWalkLapDataSize;
        notifyWatchDataTransmitProgress(this.mTransDataLength, this.mTotalDataLength);
        this.mCurrentActWalkOneMinuteLapBlockDataParserList.addAll(actWalkLapBlockList);
        if (actWalkLapDataSize < interruptWatchData.mActLogHeaderParser.getTotalWalkOneMinuteLapDataSize()
                && (actWalkLapBlockList.isEmpty() || nextActWalkLapAddress != 0)) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() restart from interrupted Act Walk Lap data.");
            startReceiveActWalkOneMinuteLapData(actLogHeaderParser, callback, nextActWalkLapAddress);
            return;
        }

        // GPSデータ
        if (this.mDeviceType != CasioLibUtil.DeviceType.GBD_H2000 && this.mDeviceType != CasioLibUtil.DeviceType.DW_H5600
                && this.mDeviceType != CasioLibUtil.DeviceType.GM_H5600
                && this.mDeviceType != CasioLibUtil.DeviceType.GPR_H1000
                && this.mDeviceType != CasioLibUtil.DeviceType.GBX_H5600
                && this.mDeviceType != CasioLibUtil.DeviceType.DW_GH5600
                && interruptWatchData.mActLogHeaderParser.hasGpsData()) {
            // This branch needs GPS data in the saved header and a device type outside the listed
            // ones. Without a saved GPS header, the GPS part restarts from the header.
            if (interruptWatchData.mGpsLogHeaderParser == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() restart from GPS Log header.");
                startReceiveGpsData(actLogHeaderParser, callback);
                return;
            }

            // The saved GPS header becomes current, so it is stored with the log at the end.
            this.mCurrentGpsLogHeaderParser = interruptWatchData.mGpsLogHeaderParser;
            final List<BlockDataParser> gpsLogBlockList = interruptWatchData.mGpsLogBlockDataParserList;
            final int gpsLogDataSize = BlockDataParser.getAllEnabledDataSize(gpsLogBlockList);
            final int nextGpsLogAddress = gpsLogBlockList.isEmpty()
                    ? interruptWatchData.mGpsLogHeaderParser.getFirstBlockAddress()
                    : gpsLogBlockList.get(gpsLogBlockList.size() - 1).getNextBlockAddress();
            this.mTransDataLength += gpsLogDataSize;
            notifyWatchDataTransmitProgress(this.mTransDataLength, this.mTotalDataLength);
            this.mCurrentGpsLogBlockDataParserList.addAll(gpsLogBlockList);
            if (gpsLogDataSize < interruptWatchData.mGpsLogHeaderParser.getTotalLogDataSize()
                    && (gpsLogBlockList.isEmpty() || nextGpsLogAddress != 0)) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() restart from interrupted GPS Log data.");
                // Resuming GPS blocks first opens a new transaction through
                // startReadyToGpsTransDataSequence.
                startReadyToGpsTransDataSequence(new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean doTransmit) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() ready to gps onFinish success="
                                + doTransmit);
                        if (doTransmit) {
                            startReceiveGpsLogData(actLogHeaderParser, interruptWatchData.mGpsLogHeaderParser, callback, nextGpsLogAddress);
                        } else {
                            finish(false);
                        }
                    }
                });
                return;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
        // Every section was complete: the log is marked transferred and goes straight to the end
        // sequence without an end-transaction write.
        final int bit = actLogHeaderParser.getBit();
        this.mActLogGroupHeaderParser.setFinishedForAppTrans(bit);
        startEndOneLogDataCloseSequence(actLogHeaderParser, new IOnFinishListener() {
            @Override
            public void onFinish(boolean doTransmit) {
                callback.onFinish(bit, doTransmit);
            }
        }, false, this.mActLogGroupHeaderParser.hasNeedTransData(), this.mActLogGroupHeaderParser.getAppTransValues());
    }

    /**
     * GPSデータを受信する処理です．GPSデータがない場合はログ一つ分の終了処理に移ります．<br>
     *
     * @param actLogHeaderParser 対象のログに対するヘッダのParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     */
    private void startReceiveGpsData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData() aActLogHeaderParser=" + actLogHeaderParser);
        // Without GPS data the log is marked transferred before the flags are computed, so
        // appTransValues already include it.
        if (!actLogHeaderParser.hasGpsData()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData() GPS data is nothing.");
            this.mActLogGroupHeaderParser.setFinishedForAppTrans(actLogHeaderParser.getBit());
            startEndOneLogDataCloseSequence(actLogHeaderParser, new IOnFinishListener() {
                @Override
                public void onFinish(boolean doTransmit) {
                    callback.onFinish(actLogHeaderParser.getBit(), doTransmit);
                }
            }, false, this.mActLogGroupHeaderParser.hasNeedTransData(), this.mActLogGroupHeaderParser.getAppTransValues());
            return;
        }

        // GPS needs its own transaction, which is opened before its header is read.
        startReadyToGpsTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean doTransmit) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData() onFinish success=" + doTransmit);
                if (doTransmit) {
                    startReceiveGpsLogHeaderData(actLogHeaderParser, callback);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * GPSのログヘッダを一つ受信する処理です．<br>
     *
     * @param actLogHeaderParser 対象のログに対するヘッダのParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     */
    private void startReceiveGpsLogHeaderData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogHeaderData()");

        // Reads this bit's 0x200-byte GPS header slot with data type 33 and 512-byte frames, and
        // saves it to a file whatever the result.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogHeaderData() onFinish success=" + success);

                WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                        bytes,
                        WatchDataForQW3515LogReceiver.this.mDeviceType,
                        WatchDataForQW3515LogReceiver.this.mWatchDataType,
                        WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                        WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_HEADER_D, actLogHeaderParser.getBit() + 1), success));
                if (success) {
                    WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser = new GpsLogHeaderParser(actLogHeaderParser.getBit(), bytes);
                    // Saved as a resume row before the blocks are read, so an interruption during
                    // the GPS blocks can resume from them.
                    final CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                    interruptionInfo.mDataType = DATA_TYPE_GPS_LOG_HEADER;
                    interruptionInfo.mDataNum = actLogHeaderParser.getBit();
                    interruptionInfo.mData = bytes;
                    WatchDataForQW3515LogReceiver.this.getDBHelper().insertWatchDataForInterruptionInfo(interruptionInfo);

                    // Block reads start at the header's first-block address.
                    startReceiveGpsLogData(actLogHeaderParser,
                            WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser,
                            callback,
                            WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser.getFirstBlockAddress());
                } else {
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 33, GpsLogHeaderParser.getHeaderAddress(actLogHeaderParser.getBit()), GpsLogHeaderParser.HEADER_LENGTH, 512, false);
    }

    /**
     * GPSログデータを受信する処理です．<br>
     *
     * @param actLogHeaderParser 対象のActivityログのヘッダParserオブジェクト．<br>
     * @param gpsLogHeaderParser 対象のGPSログのヘッダParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     * @param address 対象のブロックが存在する開始アドレス．<br>
     */
    private void startReceiveGpsLogData(final ActLogHeaderParser actLogHeaderParser, final GpsLogHeaderParser gpsLogHeaderParser,
                                        final IOnFinishReceiveSingleBitCallback callback, int address) {
        // Shared ending: marks the log transferred, then runs the per-log end sequence with an
        // end-transaction write, since GPS opened its own transaction.
        final Runnable endTransactionSequence = new Runnable() {
            @Override
            public void run() {
                WatchDataForQW3515LogReceiver.this.mActLogGroupHeaderParser.setFinishedForAppTrans(gpsLogHeaderParser.getBit());
                WatchDataForQW3515LogReceiver.this.startEndOneLogDataCloseSequence(actLogHeaderParser, new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean doTransmit) {
                        callback.onFinish(gpsLogHeaderParser.getBit(), doTransmit);
                    }
                }, true, WatchDataForQW3515LogReceiver.this.mActLogGroupHeaderParser.hasNeedTransData(), WatchDataForQW3515LogReceiver.this.mActLogGroupHeaderParser.getAppTransValues());
            }
        };

        if (gpsLogHeaderParser.getTotalLogDataCount() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogData() gps log data count is 0.");
            endTransactionSequence.run();
            return;
        }

        // Reads 0x1000-byte blocks with data type 16 in sector mode with 512-byte frames,
        // following each block's next address.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public boolean hasNextBlock(byte[] bytes) {
                BlockDataParser parser = new BlockDataParser(bytes, true);
                return (BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList)
                        + parser.getEnabledData().length) < gpsLogHeaderParser.getTotalLogDataSize()
                        && parser.hasNextBlock();
            }

            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogData() onFinish success=" + success);
                if (success) {
                    final BlockDataParser blockDataParser = new BlockDataParser(bytes, true);
                    // Each block is counted for progress and stored as a resume row numbered by
                    // its list index, which matches what InterruptWatchData expects.
                    WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList.add(blockDataParser);
                    WatchDataForQW3515LogReceiver.this.mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(getTransDataLength(WatchDataForQW3515LogReceiver.this), getTotalDataLength(WatchDataForQW3515LogReceiver.this));

                    // 中断保存
                    final CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                    interruptionInfo.mDataType = DATA_TYPE_GPS_LOG_DATA;
                    interruptionInfo.mDataNum = WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList.indexOf(blockDataParser);
                    interruptionInfo.mData = bytes;
                    WatchDataForQW3515LogReceiver.this.getDBHelper().insertWatchDataForInterruptionInfo(interruptionInfo);

                    // まだログが残っていれば次のブロックを読む
                    if ((BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList)
                            < gpsLogHeaderParser.getTotalLogDataSize()) && blockDataParser.hasNextBlock()) {
                        // The same listener is reused for the next block. With a 10000-byte total
                        // and 3840 enabled bytes per block, a third block is read after 7680, and
                        // the chain ends after it at 11520.
                        startReceiveData(this, (byte) 16, blockDataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
                    } else {
                        // Done: all enabled payloads are joined and saved as one file.
                        final byte[] gpsLogData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                                gpsLogData,
                                WatchDataForQW3515LogReceiver.this.mDeviceType,
                                WatchDataForQW3515LogReceiver.this.mWatchDataType,
                                WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                                WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, gpsLogHeaderParser.getBit() + 1), true));
                        endTransactionSequence.run();
                    }
                } else {
                    // On failure, whatever was collected is still saved with a fail or cancel
                    // suffix before false is reported.
                    final byte[] gpsLogData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                            gpsLogData,
                            WatchDataForQW3515LogReceiver.this.mDeviceType,
                            WatchDataForQW3515LogReceiver.this.mWatchDataType,
                            WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                            WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, gpsLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(gpsLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 16, address, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
    }

    /**
     * Activityログデータを受信する処理です．<br>
     *
     * @param actLogHeaderParser 対象のログに対するヘッダのParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     * @param address 対象のブロックが存在する開始アドレス．<br>
     */
    private void startReceiveActLogData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback, int address) {
        // An empty log section skips straight to the laps, starting from the header's first lap
        // address.
        if (actLogHeaderParser.getTotalLogDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData()"
                + " total log data size is 0.");
            startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
            return;
        }

        // Reads 0x1000-byte blocks with data type 31 in sector mode with 512-byte frames.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public boolean hasNextBlock(byte[] bytes) {
                final BlockDataParser parser = new BlockDataParser(bytes, false);
                // Predicts a next block from the current list plus this block, with the same rule
                // as the continue test in onFinish.
                return (BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList)
                        + parser.getEnabledData().length) < actLogHeaderParser.getTotalLogDataSize()
                        && parser.hasNextBlock();
            }

            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() onFinish success=" + success);
                if (success) {
                    final BlockDataParser blockDataParser = new BlockDataParser(bytes, false);
                    WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList.add(blockDataParser);
                    // Progress counts only payload bytes, the same measure as mTotalDataLength.
                    WatchDataForQW3515LogReceiver.this.mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(getTransDataLength(WatchDataForQW3515LogReceiver.this), getTotalDataLength(WatchDataForQW3515LogReceiver.this));

                    // 中断保存
                    final CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                    interruptionInfo.mDataType = DATA_TYPE_ACT_LOG_DATA;
                    // indexOf gives the position just added: 0 for the first block, or 2 for the
                    // next block after a resume with two saved blocks.
                    interruptionInfo.mDataNum = WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList.indexOf(blockDataParser);
                    interruptionInfo.mData = bytes;
                    WatchDataForQW3515LogReceiver.this.getDBHelper().insertWatchDataForInterruptionInfo(interruptionInfo);

                    // まだログが残っていれば次のブロックを読む
                    if ((BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList)
                            < actLogHeaderParser.getTotalLogDataSize()) && blockDataParser.hasNextBlock()) {
                        // Follows the chain to the block's next address with the same listener.
                        startReceiveData(this, (byte) 31, blockDataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
                    } else {
                        final byte[] actData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                                actData,
                                WatchDataForQW3515LogReceiver.this.mDeviceType,
                                WatchDataForQW3515LogReceiver.this.mWatchDataType,
                                WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                                WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, actLogHeaderParser.getBit() + 1), true));
                        // Log section complete; laps follow from the header's first lap address.
                        startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
                    }
                } else {
                    // Partial data is saved with a fail or cancel suffix before failing.
                    final byte[] actData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                            actData,
                            WatchDataForQW3515LogReceiver.this.mDeviceType,
                            WatchDataForQW3515LogReceiver.this.mWatchDataType,
                            WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                            WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, actLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 31, address, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
    }

    /**
     * Activityログ内のLapデータを受信する処理です．<br>
     *
     * @param actLogHeaderParser 対象のログに対するヘッダのParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     * @param address 対象のブロックが存在する開始アドレス．<br>
     */
    private void startReceiveActLapData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback, int address) {
        // No laps: goes on to the walk-minute laps from their start address in the header.
        if (actLogHeaderParser.getTotalLapDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData() total lap data size is 0.");
            startReceiveActWalkOneMinuteLapData(actLogHeaderParser, callback, actLogHeaderParser.getWalkOneMinuteLapStartAddress());
            return;
        }

        // Same block reading as the log section, with data type 32 and the lap total.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public boolean hasNextBlock(byte[] bytes) {
                BlockDataParser parser = new BlockDataParser(bytes, false);
                return (BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList)
                        + parser.getEnabledData().length) < actLogHeaderParser.getTotalLapDataSize()
                        && parser.hasNextBlock();
            }

            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData() onFinish success=" + success);
                if (success) {
                    BlockDataParser blockDataParser = new BlockDataParser(bytes, false);
                    WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList.add(blockDataParser);
                    WatchDataForQW3515LogReceiver.this.mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(getTransDataLength(WatchDataForQW3515LogReceiver.this), getTotalDataLength(WatchDataForQW3515LogReceiver.this));

                    // 中断保存
                    CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                    interruptionInfo.mDataType = DATA_TYPE_ACT_LAP_DATA;
                    interruptionInfo.mDataNum = WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList.indexOf(blockDataParser);
                    interruptionInfo.mData = bytes;
                    WatchDataForQW3515LogReceiver.this.getDBHelper().insertWatchDataForInterruptionInfo(interruptionInfo);

                    // まだログが残っていれば次のブロックを読む
                    if ((BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList)
                            < actLogHeaderParser.getTotalLapDataSize()) && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 32, blockDataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
                    } else {
                        final byte[] lapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                                lapData,
                                WatchDataForQW3515LogReceiver.this.mDeviceType,
                                WatchDataForQW3515LogReceiver.this.mWatchDataType,
                                WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                                WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, actLogHeaderParser.getBit() + 1), true));
                        // Laps complete; walk-minute laps follow.
                        startReceiveActWalkOneMinuteLapData(actLogHeaderParser, callback, actLogHeaderParser.getWalkOneMinuteLapStartAddress());
                    }
                } else {
                    final byte[] lapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                            lapData,
                            WatchDataForQW3515LogReceiver.this.mDeviceType,
                            WatchDataForQW3515LogReceiver.this.mWatchDataType,
                            WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                            WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, actLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 32, address, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
    }

    /**
     * Activityログ内の歩行1分Lapデータを受信する処理です．<br>
     *
     * @param actLogHeaderParser 対象のログに対するヘッダのParserオブジェクト．<br>
     * @param callback 受信結果通知コールバックオブジェクト．<br>
     * @param address 対象のブロックが存在する開始アドレス．<br>
     */
    private void startReceiveActWalkOneMinuteLapData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback, int address) {
        // No walk-minute laps: goes on to the GPS step.
        if (actLogHeaderParser.getTotalWalkOneMinuteLapDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActWalkOneMinuteLapData() getTotalWalkOneMinuteLapDataSize is 0.");
            startReceiveGpsData(actLogHeaderParser, callback);
            return;
        }

        // Reads with data type 32, like the laps, bounded by the walk-minute lap total.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public boolean hasNextBlock(byte[] bytes) {
                BlockDataParser parser = new BlockDataParser(bytes, false);
                return (BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList)
                        + parser.getEnabledData().length) < actLogHeaderParser.getTotalWalkOneMinuteLapDataSize()
                        && parser.hasNextBlock();
            }

            @Override
            public void onFinish(boolean success, byte[] bytes) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData() onFinish success=" + success);
                if (success) {
                    BlockDataParser blockDataParser = new BlockDataParser(bytes, false);
                    // Blocks go to their own list and are saved with the walk-minute type code, so
                    // resume puts them back into this section.
                    WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList.add(blockDataParser);
                    WatchDataForQW3515LogReceiver.this.mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(getTransDataLength(WatchDataForQW3515LogReceiver.this), getTotalDataLength(WatchDataForQW3515LogReceiver.this));

                    // 中断保存
                    final CasioLibDBHelper.WatchDataForInterruptionInfo interruptionInfo = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    interruptionInfo.mModuleId = WatchDataForQW3515LogReceiver.this.mModuleId;
                    interruptionInfo.mDataType = DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA;
                    interruptionInfo.mDataNum = WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList.indexOf(blockDataParser);
                    interruptionInfo.mData = bytes;
                    WatchDataForQW3515LogReceiver.this.getDBHelper().insertWatchDataForInterruptionInfo(interruptionInfo);

                    // まだログが残っていれば次のブロックを読む
                    if ((BlockDataParser.getAllEnabledDataSize(WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList)
                            < actLogHeaderParser.getTotalWalkOneMinuteLapDataSize()) && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 32, blockDataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
                    } else {
                        final byte[] walkOneMinuteLapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                                walkOneMinuteLapData,
                                WatchDataForQW3515LogReceiver.this.mDeviceType,
                                WatchDataForQW3515LogReceiver.this.mWatchDataType,
                                WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                                WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D, actLogHeaderParser.getBit() + 1), true));
                        // The GPS step comes next; without GPS it ends the log.
                        startReceiveGpsData(actLogHeaderParser, callback);
                    }
                } else {
                    final byte[] walkOneMinuteLapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(WatchDataForQW3515LogReceiver.this.mGattClientService,
                            walkOneMinuteLapData,
                            WatchDataForQW3515LogReceiver.this.mDeviceType,
                            WatchDataForQW3515LogReceiver.this.mWatchDataType,
                            WatchDataForQW3515LogReceiver.this.getFileNamePrefix(),
                            WatchDataForQW3515LogReceiver.this.getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D, actLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 32, address, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
    }

    /**
     * QW3515用のログ関連のデータを受信します．<br>
     *
     * @param aCallback 受信完了通知を受けるリスナー．<br>
     * @param aDataType 要求するデータの種別．<br>
     * @param aAddress 要求するデータの開始アドレス．<br>
     * @param aDataSize 要求するデータのサイズ．<br>
     * @param aOneDataSize 一回の受信で届くデータのサイズ．<br>
     * @param aUseSector セクター単位で受信する場合はtrue．<br>
     */
    private void startReceiveData(final OnFinishReceiveDataListener aCallback, final byte aDataType,
                                  final int aAddress, final int aDataSize, final int aOneDataSize, final boolean aUseSector) {
        // The result record is created here if it does not exist yet.
        if (this.mResultInfo == null) {
            this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        }
        // Each read opens an air-data entry with its data type.
        this.mResultInfo.startWriteAirData(aDataType);
        // Needs mCurrentParameterData from the ready sequence for the MTU size.
        this.mResultInfo.setMtuSize(this.mCurrentParameterData.getCurrentParameterMtuSize());
        // A new QW3515ReceiveDataHandler replaces the current handler before the request is
        // written, so completions and notifications for this read reach it.
        this.mCurrentHandler = new QW3515ReceiveDataHandler(this, this.mHandlerThreadLooper, aUseSector, aDataSize, aOneDataSize, aDataType, aCallback, aAddress);

        // The transaction start names the data type, start address and byte count; the log header
        // of bit 5 asks for 0x100 bytes at 0x1500 with data type 30.
        requestWriteDataRequestSP((byte) 0, aDataType, aAddress, aDataSize);
    }
    // e:end section 2 -------------------------------------------------------------

    // s:start section 3 -------------------------------------------------------------

    private void startReadyToGpsTransDataSequence(final IOnFinishListener callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence().");

        // Uses the same result record as the main transfer, with an air-data entry for data type
        // 14.
        if (this.mResultInfo == null) {
            this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        }
        this.mResultInfo.startWriteAirData((byte) 14);
        this.mResultInfo.setMtuSize(this.mCurrentParameterData.getCurrentParameterMtuSize());
        // Opens a transaction for GPS data: a start request, then a start-state write, then a wait
        // for the watch's start-transaction notification before calling back true.
        this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() > handleMessage()"
                    + " mClose=" + this.mClose + ", what=" + msg.what);
                if (this.mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        // Start状態をconvoyに書き込み，応答を待つ
                        requestWriteConvoy(ConvoyData.createFromStartState());
                        // If the watch does not answer the start state within 5 s, the step ends
                        // as a normal interrupt.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WatchDataForQW3515LogReceiver.getWaitWatchTimeoutTime());
                        break;
                    case MSG_CHANGED_CONVOY_START_STATE:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        ConvoyData convoyData = null;
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }

                        if (convoyData != null && convoyData.getKindOfData() == 0) {
                            mResultInfo.setStartStateReason(convoyData.getStartReason());
                            // State 0 is accepted and the handler waits. Any other state ends the
                            // step, and start reasons 1 or 2 also report a failed completion with
                            // the reason as the code, with a popup only when the stored warning
                            // time is not today.
                            if (convoyData.getStartState() == 0) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
                            } else {
                                final byte startReason = convoyData.getStartReason();
                                if (startReason == 1 || startReason == 2) {
                                    WatchInfo watchInfo =
                                            WatchDataForQW3515LogReceiver.this.getWatchInfo();
                                    final WatchInfo.TimeDataType warningTimeType =
                                            WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP;
                                    final boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(warningTimeType));
                                    if (!isToday) {
                                        watchInfo.setTime(warningTimeType, TimeCorrectInfo.getInstance().currentTimeMillis());
                                        WatchDataForQW3515LogReceiver.this.updateWatchInfo(watchInfo);
                                    }
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                                    WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                                }
                                sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        // データ取得シーケンス開始状態に入った
                        this.mClose = true;
                        callback.onFinish(true);
                        break;
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() interrupt normal.");
                        this.mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        // The close result goes to the callback passed in, so the GPS caller sees
                        // it.
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() interrupt abnormal.");
                        this.mClose = true;
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        ConvoyData convoyData2 = null;
                        if (obj instanceof ConvoyData) {
                            convoyData2 = (ConvoyData) obj;
                        }
                        if (convoyData2 != null && convoyData2.getKindOfData() == 3) {
                            if (convoyData2.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            this.mClose = true;
                            WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, convoyData2.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        requestWriteDataRequestSP((byte) 0, (byte) 14);
    }

    /**
     * ログデータ取得準備シーケンス開始処理です．<br>
     *
     * @see #requestWriteDataRequestSPCcc(boolean)
     */
    private void startReadyToTransDataSequence(final IOnFinishListener callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence().");

        // A fresh result record per run, registered with the analytics server for this device.
        this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        this.mResultInfo.startWriteAirData((byte) 28);
        this.mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(this.mDevice, this.mResultInfo);

        // Setup chain: data-request notifications on, convoy notifications on, start transaction
        // 28, start-state write, start-transaction notification, user or configuration approval,
        // connection parameters, then current parameters 2 echoed back and read again.
        // callback(true) comes once the parameters are stored.
        this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
            private boolean mClose = false;
            // mWriteConvoyCurrentParameter2All0 marks that the next current-parameter-2
            // notification is the first one and must be written back.
            private boolean mWriteConvoyCurrentParameter2All0 = false;
            // mWriteConvoyConnectionParameterNotChange marks that the next connection-parameter
            // notification answers the not-change write.
            private boolean mWriteConvoyConnectionParameterNotChange = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() > handleMessage()"
                    + " mClose=" + this.mClose + ", what=" + msg.what);
                if (this.mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // A normal interrupt records ABORT and closes with a fail reason.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        this.mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        this.mClose = true;
                        WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        ConvoyData convoyData = null;
                        if (obj instanceof ConvoyData) {
                            convoyData = (ConvoyData)obj;
                        }

                        if (convoyData != null && convoyData.getKindOfData() == 3) {
                            if (convoyData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            this.mClose = true;
                            WatchDataForQW3515LogReceiver.this.startCloseSequence(callback, convoyData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        // コンボイのCCC有効化実施
                        requestWriteConvoyCcc(true);
                        break;
                    // Both notification channels are on before the transaction starts, so the
                    // watch's answers can arrive.
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        // トランザクション開始要求
                        requestWriteDataRequestSP((byte) 0, (byte) 28);
                        break;
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        // Start状態をconvoyに書き込み，応答を待つ
                        requestWriteConvoy(ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WatchDataForQW3515LogReceiver.getWaitWatchTimeoutTime());
                        break;
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        // From configuration the transfer starts without asking; otherwise the
                        // user is asked and has 30 s to answer.
                        if (WatchDataForQW3515LogReceiver.this.isOnConfiguration()) {
                            // データ転送の開始を最初に通知しておく
                            notifyWatchDataTransmitProgress(0, false);

                            this.mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataUpdateAsked()");
                            WatchDataForQW3515LogReceiver.this.mGattClientService.notifyWatchDataTransmitAsked(WatchDataForQW3515LogReceiver.this.mDevice, WatchDataForQW3515LogReceiver.this.mWatchDataType);
                            // ユーザーの応答待ちのタイムアウト
                            sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, WatchDataForQW3515LogReceiver.getUserRequestTimeoutTime());
                        }
                        break;
                    case MSG_USER_TRANS_START:
                        // An answer counts only while the 30 s timeout is pending, so a late or
                        // repeated answer is ignored.
                        if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            removeMessages(MSG_USER_REQUEST_TIMEOUT);

                            // データ転送の開始を最初に通知しておく
                            notifyWatchDataTransmitProgress(0, false);

                            this.mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        }
                        break;
                    case MSG_USER_TRANS_NOT_START:
                        // A refusal records USER_CANCEL and ends as a normal interrupt.
                        if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                            removeMessages(MSG_USER_REQUEST_TIMEOUT);
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    case MSG_USER_REQUEST_TIMEOUT:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                        // A timeout reports failure without a popup and then closes normally.
                        WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, false, -1);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // After the not-change write is answered, Android connection parameters
                        // are written and the close sequence is told to restore them. The next
                        // answer moves on to current parameters 2.
                        if (this.mWriteConvoyConnectionParameterNotChange) {
                            this.mWriteConvoyConnectionParameterNotChange = false;
                            WatchDataForQW3515LogReceiver.this.mIsNeedChangeConnectionParameterOnCloseSequence = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid(15000));
                        } else {
                            this.mWriteConvoyCurrentParameter2All0 = true;
                            requestWriteConvoy(ConvoyData.createFromCurrentParameter2());
                        }
                        break;
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:
                        ConvoyData currentPrameterData2 = null;
                        if (obj instanceof ConvoyData) {
                            currentPrameterData2 = (ConvoyData)obj;
                        }

                        // Accepted only with kind 6, a positive MTU and a sector size of at least
                        // 0.
                        if (currentPrameterData2 != null && currentPrameterData2.getKindOfData() == 6 &&
                                currentPrameterData2.getCurrentParameterMtuSize() > 0 && currentPrameterData2.getCurrentParameterDataSizeOf1Sector() >= 0) {
                            mResultInfo.setMtuSize(currentPrameterData2.getCurrentParameterMtuSize());

                            // The first notification is written back as received. The second is
                            // kept as mCurrentParameterData and ends setup with SUCCESS.
                            if (this.mWriteConvoyCurrentParameter2All0) {
                                this.mWriteConvoyCurrentParameter2All0 = false;
                                // 受け取ったパラメータをそのまま書き戻す
                                requestWriteConvoy(currentPrameterData2);
                            } else {
                                WatchDataForQW3515LogReceiver.this.mCurrentParameterData = currentPrameterData2;
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                                callback.onFinish(true);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_CHANGED_CONVOY_START_STATE:
                        // The start-state answer cancels the 5 s timeout.
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        ConvoyData convoyData2 = null;
                        if (obj instanceof ConvoyData) {
                            convoyData2 = (ConvoyData)obj;
                        }

                        if (convoyData2 != null && convoyData2.getKindOfData() == 0) {
                            mResultInfo.setStartStateReason(convoyData2.getStartReason());
                            // State 0 is accepted and the handler waits for the start-transaction
                            // notification. Any other state ends setup as a normal interrupt;
                            // reasons 1 or 2 also report failure, with a popup only when the
                            // stored warning time is not today.
                            if (convoyData2.getStartState() == 0) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                            } else {
                                final byte startReason = convoyData2.getStartReason();
                                if (startReason == 1 || startReason == 2) {
                                    WatchInfo watchInfo =
                                            WatchDataForQW3515LogReceiver.this.getWatchInfo();
                                    final WatchInfo.TimeDataType warningTimeType =
                                            WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP;
                                    final boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(warningTimeType));
                                    if (!isToday) {
                                        watchInfo.setTime(warningTimeType, TimeCorrectInfo.getInstance().currentTimeMillis());
                                        WatchDataForQW3515LogReceiver.this.updateWatchInfo(watchInfo);
                                    }
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                                    WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                                }
                                sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // データ要求のCCC有効化実施
        requestWriteDataRequestSPCcc(true);
    }

    /** QW3515のログ受信完了通知を投げる処理です．<br> */
    private void notifyActivityAndGpsLogReceived(byte[] actLogHeaderData, byte[] actLogData,
                                                 byte[] actLapData, byte[] actWalkOneMinuteLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyActivityAndGpsLogReceived()"
            + " actLogHeaderData=" + CasioLibUtil.toHexString(actLogHeaderData));
        // Hands the six arrays to GattClientService, with null for empty sections.
        this.mGattClientService.notifyActivityAndGpsLogReceived(this.mDevice, actLogHeaderData, actLogData, actLapData,
                actWalkOneMinuteLapData, gpsLogHeaderData, gpsLogData);
    }
    // e:end section 3 -------------------------------------------------------------

    /** このクラスが処理しているログ転送シーケンスのウォッチ名と開始時刻からなるファイル名Prefixを返します．<br> */
    private String getFileNamePrefix() {
        // Watch name, an underscore, then the start time in yyyyMMddHHmm.
        return this.mWatchName + "_" + this.mStartTimeStr;
    }

    /** 対象データ名と受信成功か失敗かの情報からなるファイル名Suffixを返します．<br> */
    private String getFileNameSuffix(String dataName, boolean success) {
        // For the data of bit 2, a failed read gives _act_log3data_fail, or _act_log3data_cancel
        // after a cancel request.
        return "_" + dataName + "_" + (success ? NAME_STATE_SUCCESS : (this.mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL));
    }

    private CasioLibDBHelper getDBHelper() {
        return CasioLib.getInstance().getDBHelper();
    }

    private WatchInfo getWatchInfo() {
        return this.mGattClientService.getWatchInfo(this.mDevice);
    }

    /** 自身のインスタンスがConfiguration時の処理要求で呼び出されたものの場合はtrue．<br> */
    private boolean isOnConfiguration() {
        return this.mOnConfiguration;
    }

    /**
     * 受信完了したログデータを保存し，通知処理を実行します．<br>
     *
     * @param actLogHeaderParser Activityログのヘッダの解析済みのオブジェクト．<br>
     * @see ActLogHeaderParser
     */
    private boolean onActivityAndGpsLogReceived(ActLogHeaderParser actLogHeaderParser) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onActivityAndGpsLogReceived()"
                + " bit=" + actLogHeaderParser.getBit());
        // Header data is passed as stored. Each section's enabled payloads are joined, and an
        // empty section becomes null.
        final byte[] actLogHeaderData = actLogHeaderParser.getData();
        byte[] actLogData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLogBlockDataParserList);
        if (actLogData.length == 0) {
            actLogData = null;
        }
        byte[] actLapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActLapBlockDataParserList);
        if (actLapData.length == 0) {
            actLapData = null;
        }
        byte[] actWalkOneMinuteLapData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentActWalkOneMinuteLapBlockDataParserList);
        if (actWalkOneMinuteLapData.length == 0) {
            actWalkOneMinuteLapData = null;
        }
        // The GPS header is null when this log had no GPS part.
        final byte[] gpsLogHeaderData = (WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser == null) ? null : WatchDataForQW3515LogReceiver.this.mCurrentGpsLogHeaderParser.getData();
        byte[] gpsLogData = BlockDataParser.getAllEnabledData(WatchDataForQW3515LogReceiver.this.mCurrentGpsLogBlockDataParserList);
        if (gpsLogData.length == 0) {
            gpsLogData = null;
        }

        try {
            // Database first, then the notification. A SQLException skips the notification and
            // returns false, which the end sequence turns into an abnormal interrupt.
            saveReceivedWatchDataInfo(actLogHeaderData, actLogData, actLapData, actWalkOneMinuteLapData, gpsLogHeaderData, gpsLogData);
            notifyActivityAndGpsLogReceived(actLogHeaderData, actLogData, actLapData,
                    actWalkOneMinuteLapData, gpsLogHeaderData, gpsLogData);
            return true;
        } catch (SQLException e) {
            Log.e(Log.Tag.FILE, "WatchDataForQW3515LogReceiver - onActivityAndGpsLogReceived() saveReceivedWatchDataInfo", e);
            return false;
        }
    }

    /**
     * 受信したログデータ一式を連結した受信データ情報としてDBに保存します．<br>
     *
     * @return 保存したデータの番号．<br>
     */
    private long saveReceivedWatchDataInfo(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData,
                                           byte[] actWalkOneMinuteLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
        final String address = this.mDevice.getAddress();
        // Builds six records linked head to tail in a fixed order: log header, log, laps,
        // walk-minute laps, GPS header, GPS log. Only the head carries the data type, and the
        // chain goes to insertReceivedWatchDataInfo through the head.
        final CasioLibDBHelper.ReceivedWatchDataInfo actLogHeaderInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLogHeaderInfo.mDeviceAddress = address;
        actLogHeaderInfo.mDataType = this.mWatchDataType;
        actLogHeaderInfo.mData = actLogHeaderData;
        final CasioLibDBHelper.ReceivedWatchDataInfo actLogInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLogInfo.mDeviceAddress = address;
        actLogInfo.mData = actLogData;
        final CasioLibDBHelper.ReceivedWatchDataInfo actLapInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLapInfo.mDeviceAddress = address;
        actLapInfo.mData = actLapData;
        final CasioLibDBHelper.ReceivedWatchDataInfo actWalkOneMinuteLapInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actWalkOneMinuteLapInfo.mDeviceAddress = address;
        actWalkOneMinuteLapInfo.mData = actWalkOneMinuteLapData;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        gpsLogHeaderInfo.mDeviceAddress = address;
        gpsLogHeaderInfo.mData = gpsLogHeaderData;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLogInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        gpsLogInfo.mDeviceAddress = address;
        gpsLogInfo.mData = gpsLogData;
        actLogHeaderInfo.mLinkedDataInfo = actLogInfo;
        actLogInfo.mLinkedDataInfo = actLapInfo;
        actLapInfo.mLinkedDataInfo = actWalkOneMinuteLapInfo;
        actWalkOneMinuteLapInfo.mLinkedDataInfo = gpsLogHeaderInfo;
        gpsLogHeaderInfo.mLinkedDataInfo = gpsLogInfo;
        CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(actLogHeaderInfo);
        // Returns the head's mDataNo as it stands after the insert.
        return actLogHeaderInfo.mDataNo;
    }

    /**
     * DBに保存された受信データ情報をログデータ一式に変換します．<br>
     *
     * @param info 先頭(Actログヘッダ)の受信データ情報．<br>
     */
    public static ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(CasioLibDBHelper.ReceivedWatchDataInfo info) {
        // Walks the links in the order saveReceivedWatchDataInfo set them. A missing link makes
        // that section and every later one null, and a null info gives all nulls.
        final CasioLibDBHelper.ReceivedWatchDataInfo actLogInfo = (info == null) ? null : info.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo actLapInfo = (actLogInfo == null) ? null : actLogInfo.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo actWalkOneMinuteLapInfo = (actLapInfo == null) ? null : actLapInfo.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderInfo = (actWalkOneMinuteLapInfo == null) ? null : actWalkOneMinuteLapInfo.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLogInfo = (gpsLogHeaderInfo == null) ? null : gpsLogHeaderInfo.mLinkedDataInfo;

        final ActivityAndGpsLogInfo result = new ActivityAndGpsLogInfo();
        result.mActLogHeaderData = (info == null) ? null : info.mData;
        result.mActLogData = (actLogInfo == null) ? null : actLogInfo.mData;
        result.mActLapData = (actLapInfo == null) ? null : actLapInfo.mData;
        result.mActWalkOneMinuteLapData = (actWalkOneMinuteLapInfo == null) ? null : actWalkOneMinuteLapInfo.mData;
        result.mGpsLogHeaderData = (gpsLogHeaderInfo == null) ? null : gpsLogHeaderInfo.mData;
        result.mGpsLogData = (gpsLogInfo == null) ? null : gpsLogInfo.mData;
        return result;
    }

    // s:Utility.

    /** ユーザーの転送確認応答待ちのタイムアウト時間を返します．<br> */
    public static long getUserRequestTimeoutTime() {
        return USER_REQUEST_TIMEOUT_TIME;
    }

    // e:Utility.

}
