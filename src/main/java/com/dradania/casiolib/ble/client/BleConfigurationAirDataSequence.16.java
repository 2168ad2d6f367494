package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.List;

import jp.co.casio.crc.CalcCrcApi;

/**
 * アップデート、データ取得のシーケンス
 */
public class BleConfigurationAirDataSequence {

	
	static final boolean DEBUG = false;

	public static class WriteDataInfo {
		public ConditionDataInfo mConditionDataInfo;
		public byte[] mVersionInformation;
		public long mTotalDataLength;
		public int mAcceptor1;
		public int mAcceptor2;
		public WriteAirDataType mDataType;
		public byte[] mData;

		private WriteDataInfo() {}
	}
	
	public enum WriteState {
		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL,
	}

	public static class DataRequestSPData {
		private final byte mCommands;
		private final byte mCategories;

		public DataRequestSPData(final byte command, final byte categories) {
			mCommands = command;
			mCategories = categories;
		}

		public byte getCategories() {
			return mCategories;
		}

		public byte getCommands() {
			return mCommands;
		}
	}

	/**
	 * データ書き込み時に使用するデータの送信状態を管理するクラス
	 */
	public static class WriteData {
		
		/**
		 * MTU分のデータから作られるデータ - 2byteのCRC分 のサイズ
		 */
		private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;

		/**
		 * 同じデータを要求された場合の最大許容回数
		 */
		private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;

		/**
		 * セクターを最初からやり直す場合の最大許容回数
		 */
		private static final int MAX_RESTART_SECTOR_COUNT = 1;

		/**
		 * CRC計算を行うデータのサイズ（既定値は256byte）
		 */
		private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;

		/**
		 * データを区切ったものを積んでいくリスト
		 * 各セクターのデータを載せる
		 */
		private final List<byte[]> mSectorDataList = new ArrayList<byte[]>();

		/**
		 * 現在処理中のセクタデータ内の一塊のデータ（256）のカウント
		 */
		private int mCountInSector = 0;

		/**
		 * 一塊のデータ（256byte）にMTUサイズ分ごとに区切られた合計
		 * （データ転送時に使用される）
		 */
		private byte[] mWriteData = null;

		/**
		 * MTUサイズ
		 */
		private int mMtuSize = 1;

		/**
		 * セクター内のデータを区切ったカウント
		 */
		private int mCountInWriteData = 0;

		/**
		 * 同じデータを要求された回数
		 */
		private int mRequestForSameDataCount = 0;

		/**
		 * 送信中のデータの失敗が起きてセクターを最初からやり直す場合のカウント
		 */
		private int mRestartSectorCount = 0;

		/**
		 * 送信データ全体の合計サイズ
		 */
		private long mWriteAllDataSize = 0L;

		/**
		 * 送信データ全体
		 */
		private byte[] mAllData;

		public void setCurrentParameter(int maxPacketSize, final long sectorSizeV2V2, final long sectorCount) {
			maxPacketSize = Math.min(maxPacketSize, CasioLibUtil.getMaxMtuSizeForAirData());
			// Four bytes of each packet are kept back from the payload, and the floor of 1 keeps
			// the per-packet size positive so packet offsets always advance. For example, a
			// 20-byte packet limit gives 16 payload bytes.
			maxPacketSize -= 4;
			maxPacketSize = Math.max(maxPacketSize, 1);
			setCurrentParameter(maxPacketSize, sectorSizeV2V2, sectorCount, DEFAULT_MAX_WRITE_DATA_SIZE);
		}

		private void setCurrentParameter(int mtuSize, final long sizeOfSector, final long sectorCount,
				final int dataSizeForCrcCalc) {
            mMtuSize = mtuSize;
            mDataSizeForCrcCalc = dataSizeForCrcCalc;

            // 条件コンデレーションデータに沿って、セクター単位で分割する
            mSectorDataList.clear();
            // Sectors before sectorCount are skipped. sizeOfSector must be positive, or this loop
            // never advances. For example, 10000 bytes with 4096-byte sectors and sectorCount 2
            // start at 8192 and leave one 1808-byte sector.
            long startPos = sizeOfSector * sectorCount;
            long leftSize = mAllData.length - startPos;
            while (0 < leftSize) {
                final int partialDataSize = (int) Math.min(sizeOfSector, leftSize);
                final byte[] partialData = new byte[partialDataSize];
                System.arraycopy(mAllData, (int) startPos, partialData, 0, partialDataSize);
                mSectorDataList.add(partialData);

                startPos += sizeOfSector;
                leftSize = mAllData.length - startPos;
            }

            // 全体データのサイズをセクターでの分割済みサイズから計算
            mWriteAllDataSize = mAllData.length - (sizeOfSector * sectorCount);

            logAirUpdateMessage(LogKind.DEBUG,
            		null, null,
                    "WriteData#setCurrentParameter() " + //
                            "allData.length=" + mAllData.length + ", " + //
                            "mtuSize=" + mtuSize + ", " + //
                            "sizeOfSector=" + sizeOfSector + ", " + //
                            "sectorCount=" + sectorCount + ", " + //
                            "dataSizeForCrcCalc=" + dataSizeForCrcCalc);
		}

		public WriteData(byte[] data) {
			// With null, the data is empty, so no sectors are built and hasSectorData is false.
			if (null == data) {
				data = new byte[0];
			}
			mAllData = data;
		}

		private void log(final String fromMethod, final boolean isStart) {
			String message = "WriteData#" + fromMethod;
			message += isStart ? "() [in]" : "() [out]";
			message += " sectorDataList.size=" + mSectorDataList.size();
			message += ", countInSector=" + mCountInSector;
			message += ", writeData.length=" + (null == mWriteData ? -1 : mWriteData.length);
			message += ", countInWriteData=" + mCountInWriteData;
			logAirUpdateMessage(LogKind.DEBUG, null, null, message);
		}

		/**
		 * 送信するデータから送信する一塊のデータを作成
		 */
		private void setWriteData() {
			mWriteData = null;
			mCountInWriteData = 0;
			mRequestForSameDataCount = 0;

			if (mSectorDataList.isEmpty()) {
				return;
			}

			final byte[] tempData = mSectorDataList.get(0);

			// mCountInSector picks the chunk within the head sector. For example, chunk 3 of a
			// 256-byte chunking starts at offset 768.
			final int startPos = mDataSizeForCrcCalc * mCountInSector;
			final int leftSize = tempData.length - startPos;
			if (0 < leftSize) {
				// CRC算出するデータ
				final int partialDataSize = Math.min(mDataSizeForCrcCalc, leftSize);
				// dataSize文のサイズでCRC算出するが、データフォーマットとしてはCRC用に上位と下位の2つ余分にバイトを用意することが要求される
				// ＜CRCを算出させるために決められているのはこのフォーマットサイズだが、実データはもっと小さくてよい＞
				final byte[] tempWriteData = new byte[partialDataSize + 2];
				System.arraycopy(tempData, startPos, tempWriteData, 0, partialDataSize);

				// 対象データのビット反転
				for (int i = 0; i < partialDataSize; i++) {
					// The CRC is computed over the inverted bytes, not the original ones.
					tempWriteData[i] = (byte) (~tempWriteData[i]);
				}

				// 16bitのCRC値算出
				final int crc = CalcCrcApi.calcCrc(partialDataSize, tempWriteData);
				// The CRC is stored low byte first in the two extra slots at the end.
				tempWriteData[partialDataSize] = (byte) (crc & 0xFF);
				tempWriteData[partialDataSize + 1] = (byte) ((crc >>> 8) & 0xFF);

				mWriteData = tempWriteData;
			}
		}

		/**
		 * CRC計算を行うデータサイズの取得呼び出し
		 *
		 * @return CRCを算出させるデータサイズ数
		 */
		public int getDataSizeForCrcCalc() {
			return mDataSizeForCrcCalc;
		}

		public long getWriteAllDataSize() {
			return mWriteAllDataSize;
		}

		/**
		 * 今回送信するための一塊のデータを取得する
		 *
		 * @return 送信するデータ(ない場合はnull)
		 */
		public byte[] getWriteDataInMtu() {
			log("getWriteDataInMtu", true);

			if (null == mWriteData) {
				return null;
			}

			// The chunk, CRC included, is cut into mMtuSize pieces. For example, a 258-byte chunk
			// with mMtuSize 16 gives 16 full pieces and a last piece of 2 bytes.
			final int startPos = mMtuSize * mCountInWriteData;
			final int leftSize = mWriteData.length - startPos;

			// MTUサイズとの差分の結果、データがない場合はnullを返す
			if (leftSize <= 0) {
				return null;
			}

			final int partialDataSize = Math.min(mMtuSize, leftSize);
			final byte[] data = new byte[partialDataSize];

			System.arraycopy(mWriteData, startPos, data, 0, data.length);

			mCountInWriteData += 1; // MTUサイズでさらに分割を行っているため、カウントを追加
			log("getWriteDataInMtu", false);

			return data;
		}

		/**
		 * 書き込み済みデータサイズを取得する
		 *
		 * @return 書き込み済みデータサイズ
		 */
		public long getWriteFinishedDataSize() {
			long leftSize = 0L;
			for (final byte[] tempData : mSectorDataList) {
				leftSize += tempData.length;
			}

			// Progress counts whole sectors only; a partly sent sector counts as not written.
			return mWriteAllDataSize - leftSize;
		}

		public boolean hasSectorData() {
			return (false == mSectorDataList.isEmpty());
		}

		/**
		 * 最終的に送信が完了した時点で行う呼び出し
		 *
		 * @return 送信するセクターデータを全て送信し終えたかどうかの結果
		 */
		public boolean onConfirmationAllData() {
			log("onConfirmationAllData", true);

			// まだMTUサイズ分のデータが残っている可能性があるのでセクター分の送信をする
			if ((null != mWriteData) && !onSectorEnd()) {
				return false;
			}

			if (false == mSectorDataList.isEmpty()) {
				return false;
			}

			log("onConfirmationAllData", false);
			return true;
		}

		/**
		 * 同じデータを要求された場合に呼び出す
		 *
		 * @return 許容回数以下かどうかの結果
		 */
		public boolean onRequestForSameData() {
			log("onRequestForSameData", true);

			// 最大回数以上になっているかの判定
			if (MAX_REQUEST_FOR_SAME_DATA_COUNT < (++mRequestForSameDataCount)) {
				return false;
			}
			mCountInWriteData = 0;
			log("onRequestForSameData", false);
			return true;
		}

		/**
		 * セクターの最初からやり直しをする
		 *
		 * @return 許容回数以下かどうかの結果
		 */
		public boolean onRestartSector() {
			log("onRestartSector", true);

			// 最大回数以上になっているかの判定
			if (MAX_RESTART_SECTOR_COUNT < (++mRestartSectorCount)) {
				return false;
			}
			// -1 makes the next onRestartTransaction step to chunk 0.
			mCountInSector = -1;
			mWriteData = null;
			log("onRestartSector", false);
			return true;
		}

		/**
		 * 途中のトランザクションからやり直しを行う呼び出し
		 */
		public void onRestartTransaction() {
			log("onRestartTransaction", true);

			// After onSectorEnd or onRestartSector this yields chunk 0; otherwise it moves to the
			// next chunk.
			mCountInSector += 1;
			setWriteData();
			log("onRestartTransaction", false);
		}

		/**
		 * セクター単位でのデータ送信が終了した際に呼び出す
		 *
		 * @return 送信するセクターデータを全て送信し終えたかどうかの結果
		 */
		public boolean onSectorEnd() {
			log("onSectorEnd", true);
			if (mSectorDataList.isEmpty()) {
				return false;
			}

			final byte[] tempData = mSectorDataList.get(0);
			final int startPos = mDataSizeForCrcCalc * mCountInSector;
			final int leftSize = tempData.length - startPos;

			// The sector is finished only when the current chunk reaches the sector's end and
			// every piece of it has been handed out. If no data is left at this offset, the sector
			// is dropped without any check.
			if (0 < leftSize) {
				// まだ送信する残りデータがある場合の判定
				if ((null == mWriteData) || // 一塊のフォーマットのデータが存在しない場合
                        ((mWriteData.length - 2) < leftSize)) { // CRC以外のデータサイズよりも残りのデータが長い場合

					return false;
				}

				// 実送信データ長とMTUサイズを考慮したデータ数を比較
				final int mtuDivisionSize = mMtuSize * mCountInWriteData;
				if (0 < (mWriteData.length - mtuDivisionSize)) {
					return false;
				}
			}

			mSectorDataList.remove(0);
			mCountInSector = -1; // -1にすることで次セクターのスタート時にカウントを0としている
			mWriteData = null; // 次データの受信準備としてnull化
			mRestartSectorCount = 0; // セクターでの再送カウントを初期化
			log("onSectorEnd", false);
			return true;
		}

		/**
		 * セクターデータの最初のトランザクションを行う呼び出し
		 */
		public void onStartTransaction() {
			log("onStartTransaction", true);

			mCountInSector = 0;
			setWriteData();
			log("onStartTransaction", false);
		}

		public void setCurrentParameter2(final int mtuSize, final long sizeOfSector, final long sectorCount, final int dataSizeForCrcCalc) {
		    // Unlike the other overload, this one lets CasioLibUtil derive the limit from the
		    // given mtuSize before the same 4-byte reduction.
		    int maxPacketSize = CasioLibUtil.getMaxMtuSizeForAirData(mtuSize);
			maxPacketSize -= 4;
			maxPacketSize = Math.max(maxPacketSize, 1);
			setCurrentParameter(maxPacketSize, sizeOfSector, sectorCount, dataSizeForCrcCalc);
		}

		public void setData(final byte[] data) {
			mAllData = data;
		}
	}

    public enum LogKind {
        DEBUG,
        WARNING,
    }
}
