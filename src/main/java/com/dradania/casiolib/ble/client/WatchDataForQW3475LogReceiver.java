/*
 * Downloads activity logs, lap data and optional GPS logs from a connected watch over BLE, and
 * stores each finished record in the database. A record that an earlier run left half-done is
 * resumed. After a live check, the phases run in order on one worker thread: a ready sequence that
 * negotiates connection parameters, the group header read, up to 100 record headers, then each
 * record's log, lap and GPS blocks, and finally a close sequence that ends or aborts the
 * transaction. Each phase installs its own Handler as mCurrentHandler, and
 * WatchFeatureServiceListener forwards write completions and watch notifications to whichever
 * handler is current. Every received block is also saved as an interruption row keyed by module
 * id, so the next run can pick up where this one stopped.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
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
 * The public entry points are the constructors, loadActAndGpsLog() and the static
 * convertReceivedActivityAndGpsLogInfo(). The nested parsers read fixed offsets of raw
 * little-endian memory images sent by the watch.
 */
public class WatchDataForQW3475LogReceiver {
	// ---------------------------------------------------------------------- class
	public interface IOnFinishListener {
		/**
		 * 終了した際にコールされる
		 *
		 * @param success 成功したか
		 */
		void onFinish(boolean success);
	}

	/**
	 * Plain holder for the five parts of one stored record, filled by
	 * convertReceivedActivityAndGpsLogInfo. Any part may be null when the record had none of it.
	 */
	public static final class ActivityAndGpsLogInfo {
		public byte[] mActLogHeaderData;
		public byte[] mActLogData;
		public byte[] mActLapData;
		public byte[] mGpsLogHeaderData;
		public byte[] mGpsLogData;
	}

	/**
	 * Reads the 256-byte group header, which holds two 100-bit maps: an enable map starting at
	 * byte 0 and a transferred-to-app map starting at byte 0x8A. In both maps a cleared bit means
	 * yes. The parser keeps the caller's array, and setFinishedForAppTrans changes it in place.
	 */
	public static class ActLogGroupHeaderParser {
		/**
		 * Read address and length passed to startReceiveData for the group header, which is read
		 * once per run as a single non-sector block.
		 */
		private static final int HEADER_ADDRESS = 0x0046A000;
		private static final int HEADER_LENGTH = 0x100;

		/**
		 * Raw header bytes as received; when null or too short, every bit test returns false.
		 */
		private final byte[] mData;

		public ActLogGroupHeaderParser(byte[] aData) {
			mData = aData;
		}

		/**
		 * Builds the 13-byte (104-bit) map written back to the watch. It starts as all ones and
		 * clears bit i for every record marked transferred. If only bit 10 is transferred, byte 1
		 * loses mask 0x04 and becomes 0xFB while the rest stay 0xFF; bits 100..103 always stay
		 * set.
		 */
		public byte[] getAppTransValues() {
			byte[] values = new byte[13];
			Arrays.fill(values, (byte) 0xff);
			for (int i = 0; i < 100; i++) {
				if (isFinishedForAppTrans(i)) {
					int b = i / 8;
					int f = (1 << (i % 8));
					values[b] &= ~f;
				}
			}
			return values;
		}

		/**
		 * True while any record is enabled but not yet transferred. Callers evaluate it after
		 * setFinishedForAppTrans, so the record just finished no longer counts.
		 */
		public boolean hasNeedTransData() {
			for (int i = 0; i < 100; i++) {
				boolean result = isEnableLog(i);
				boolean transed = isFinishedForAppTrans(i);
				if (result && !transed) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Bit n lives in byte n/8 at position n%8 of the enable map, and a cleared bit means the
		 * record is enabled. For bit 10 that is byte 1, mask 0x04.
		 */
		public boolean isEnableLog(int aBit) {
			int byteIndex = (aBit / 8);
			int bitIndex = (aBit % 8);
			// 有効無効が Disable(1B) のものは受信しない
			return mData != null && mData.length > byteIndex &&
					((1 << bitIndex) & mData[byteIndex]) == 0x00;
		}

		/**
		 * Same bit layout as isEnableLog but offset to byte 0x8A. Bit 10 is tested in byte 0x8B
		 * with mask 0x04, and a cleared bit means the record was already transferred.
		 */
		public boolean isFinishedForAppTrans(int aBit) {
			int firstIndex = 0x008A;
			int byteIndex = firstIndex + (aBit / 8);
			int bitIndex = (aBit % 8);
			// データ転送済み情報が Used(0B) のものは受信しない
			return mData != null && mData.length > byteIndex &&
					((1 << bitIndex) & mData[byteIndex]) == 0x00;
		}

		/**
		 * Clears the bit in the caller's array so later getAppTransValues and hasNeedTransData
		 * calls treat the record as transferred. Out-of-range bits are ignored.
		 */
		public void setFinishedForAppTrans(int aBit) {
			int firstIndex = 0x008A;
			int byteIndex = firstIndex + (aBit / 8);
			int bitIndex = (aBit % 8);
			if (mData != null && mData.length > byteIndex) {
				mData[byteIndex] &= ~(1 << bitIndex);
			}
		}
	}

	/**
	 * Wraps one record's 256-byte activity log header together with the record's bit in the group
	 * header. Multi-byte fields are little-endian, and every getter returns 0 or null when the
	 * array is too short.
	 */
	public static class ActLogHeaderParser {
		/**
		 * Headers sit back to back from this address, one HEADER_LENGTH slot per bit.
		 */
		private static final int HEADER_FIRST_ADDRESS = 0x0046A100;
		private static final int HEADER_LENGTH = 0x100;

		private final int mBit;
		private final byte[] mData;

		public ActLogHeaderParser(int aBit, byte[] aData) {
			this.mBit = aBit;
			this.mData = aData;
		}

		/**
		 * For bit 2: 0x100 * 2 + 0x0046A100 = 0x0046A300.
		 */
		public static int getHeaderAddress(int aBit) {
			return HEADER_LENGTH * aBit + HEADER_FIRST_ADDRESS;
		}

		public int getBit() {
			return mBit;
		}

		public byte[] getData() {
			return mData;
		}

		/**
		 * Address of the first lap block, from bytes 167..170 with the low byte first. Lap
		 * reception starts here when no lap blocks are resumed.
		 */
		public int getFirstLapDataAddress() {
			if (mData != null && mData.length > 170) {
				int ad1 = (mData[167] & 0xff) | (mData[168] & 0xff) << 8 | (mData[169] & 0xff) << 16;
				return ad1 | (mData[170] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * Address of the first activity log block, from bytes 163..166; bytes 00 10 00 00 give
		 * 0x00001000.
		 */
		public int getFirstLogDataAddress() {
			if (mData != null && mData.length > 166) {
				int ad1 = (mData[163] & 0xff) | (mData[164] & 0xff) << 8 | (mData[165] & 0xff) << 16;
				return ad1 | (mData[166] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * Start time from bytes 149..155: a two-byte year (low byte first), then month 1..12, day,
		 * hour, minute and second. The month is shifted to the zero-based Calendar field on a
		 * calendar obtained from TimeCorrectInfo.getCommonCalendarUTC(0L). It is used to order
		 * records.
		 */
		public Calendar getStartCalendar() {
			if (mData != null && mData.length > 155) {
				int year = (mData[149] & 0xff) | (mData[150] & 0xff) << 8;
				int month = mData[151] & 0xff;
				int day = mData[152] & 0xff;
				int hour = mData[153] & 0xff;
				int minute = mData[154] & 0xff;
				int second = mData[155] & 0xff;
				Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(0L);
				cal.set(year, month - 1, day, hour, minute, second);
				return cal;
			}
			return null;
		}

		/**
		 * Lap payload size from bytes 140..143. The top byte is widened to long, so a value with
		 * bit 31 set stays positive.
		 */
		public long getTotalLapDataSize() {
			if (mData != null && mData.length > 141) {
				int ad1 = (mData[140] & 0xff) | (mData[141] & 0xff) << 8 | (mData[142] & 0xff) << 16;
				return ad1 | (long) (mData[143] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * Activity log payload size from bytes 132..135, built the same way. A value of 0 makes
		 * the log phase jump straight to lap data.
		 */
		public long getTotalLogDataSize() {
			if (mData != null && mData.length > 135) {
				int ad1 = (mData[132] & 0xff) | (mData[133] & 0xff) << 8 | (mData[134] & 0xff) << 16;
				return ad1 | (long) (mData[135] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * A cleared bit 1 (mask 0x02) of byte 0 means the record has a GPS log. A null or empty
		 * header reads as having no GPS.
		 */
		public boolean hasGpsData() {
			return mData != null && mData.length > 0 &&
					(mData[0] & 0x02) == 0x00;
		}

		/**
		 * Compares the seven raw start-time bytes 149..155 with another header, matching a stored
		 * interrupted header to one read in this run. Returns false if either side is too short.
		 */
		public boolean isEqualsStartCalendar(ActLogHeaderParser aParser) {
			if (mData != null && mData.length > 155 &&
					aParser.mData != null && aParser.mData.length > 155) {
				for (int index = 149; index <= 155; index++) {
					if (mData[index] != aParser.mData[index]) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Wraps one linked data block: a 16-byte block header followed by payload. Activity blocks
	 * keep the payload size at bytes 1..2 and the next-block address at bytes 6..9; GPS blocks use
	 * bytes 0..1 and 5..8. Blocks chain until a link of all 0xFF.
	 */
	public static class BlockDataParser {
		/**
		 * Size requested for each block read. Blocks arrive in 512-byte units with sector handling
		 * on.
		 */
		private static final int BLOCK_DATA_LENGTH = 4096;
		private static final int INDEX_DATA_SIZE_ON_GPS = 0;
		private static final int INDEX_DATA_SIZE_ON_ACT = 1;
		private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 5;
		private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 6;

		private final byte[] mData;
		private final int mIndexDataSize;
		private final int mIndexNextBlockFirst;

		public BlockDataParser(byte[] aData, boolean aIsGps) {
			mData = aData;
			mIndexDataSize = aIsGps ? INDEX_DATA_SIZE_ON_GPS : INDEX_DATA_SIZE_ON_ACT;
			mIndexNextBlockFirst = aIsGps ? INDEX_NEXT_BLOCK_FIRST_ON_GPS : INDEX_NEXT_BLOCK_FIRST_ON_ACT;
		}

		/**
		 * Concatenates the raw blocks, block headers included, skipping null arrays.
		 */
		public static byte[] getAllConnectedData(List<BlockDataParser> aBlockDataParserList) {
			byte[] data = new byte[0];
			for (BlockDataParser parser : aBlockDataParserList) {
				if (parser.mData != null) {
					int len = data.length;
					data = Arrays.copyOf(data, len + parser.mData.length);
					System.arraycopy(parser.mData, 0, data, len, parser.mData.length);
				}
			}
			return data;
		}

		/**
		 * Concatenates the payloads of all blocks in list order, each trimmed by getEnabledData.
		 * An empty list gives an empty array, which callers turn into null before storing.
		 */
		public static byte[] getAllEnabledData(List<BlockDataParser> aBlockDataParserList) {
			byte[] data = new byte[0];
			for (BlockDataParser parser : aBlockDataParserList) {
				byte[] block = parser.getEnabledData();
				data = Arrays.copyOf(data, data.length + block.length);
				System.arraycopy(block, 0, data, data.length - block.length, block.length);
			}
			return data;
		}

		/**
		 * Builds the full concatenation only to measure it, so each call copies every payload in
		 * the list.
		 */
		public static int getAllEnabledDataSize(List<BlockDataParser> aBlockDataParserList) {
			return getAllEnabledData(aBlockDataParserList).length;
		}

		/**
		 * Reads the 16-bit payload size (low byte first) and returns that many bytes after the
		 * 16-byte header. A size larger than the block holds is clamped: a 4096-byte block holds
		 * 4080, so a stated 5000 yields 4080 bytes plus a warning. A block too short to hold the
		 * size field yields an empty array.
		 */
		public byte[] getEnabledData() {
			if (mData != null && mData.length > mIndexDataSize + 1) {
				int enbaleDataSize = (mData[mIndexDataSize] & 0xff) | ((mData[mIndexDataSize + 1] & 0xff) << 8);
				int dataSize = mData.length - 16;
				if (dataSize < enbaleDataSize) {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver BlockDataParser - getEnabledData() warning data len. " +
							"enableDataSize=" + enbaleDataSize + ", dataSize=" + dataSize);
					enbaleDataSize = Math.max(0, dataSize);
				}
				return Arrays.copyOfRange(mData, 0x10, 0x10 + enbaleDataSize);
			}
			return new byte[0];
		}

		/**
		 * Little-endian 32-bit address of the next block, or 0 when hasNextBlock is false.
		 */
		public int getNextBlockAddress() {
			if (!hasNextBlock()) {
				return 0;
			}
			int ad1 = (mData[mIndexNextBlockFirst] & 0xff) | (mData[mIndexNextBlockFirst + 1] & 0xff) << 8 | (mData[mIndexNextBlockFirst + 2] & 0xff) << 16;
			return ad1 | (mData[mIndexNextBlockFirst + 3] & 0xff) << 24;
		}

		/**
		 * A link exists only when none of its four bytes is 0xFF. A block too short to hold the
		 * link has none.
		 */
		public boolean hasNextBlock() {
			if (mData != null && mData.length > mIndexNextBlockFirst + 3) {
				// 全バイトが 0xff 以外なら有効とする
				return mData[mIndexNextBlockFirst] != (byte) 0xff &&
						mData[mIndexNextBlockFirst + 1] != (byte) 0xff &&
						mData[mIndexNextBlockFirst + 2] != (byte) 0xff &&
						mData[mIndexNextBlockFirst + 3] != (byte) 0xff;
			}
			return false;
		}
	}

	/**
	 * Wraps one record's 512-byte GPS log header, read from a slot chosen by the same bit as the
	 * activity header. Fields are little-endian and read as 0 when the array is too short.
	 */
	public static class GpsLogHeaderParser {
		private static final int HEADER_FIRST_ADDRESS = 0x00002000;
		private static final int HEADER_LENGTH = 0x200;

		private final int mBit;
		private final byte[] mData;

		public GpsLogHeaderParser(int aBit, byte[] aData) {
			this.mBit = aBit;
			this.mData = aData;
		}

		/**
		 * For bit 2: 0x200 * 2 + 0x2000 = 0x2400.
		 */
		public static int getHeaderAddress(int aBit) {
			return HEADER_LENGTH * aBit + HEADER_FIRST_ADDRESS;
		}

		public int getBit() {
			return mBit;
		}

		public byte[] getData() {
			return mData;
		}

		/**
		 * First GPS block address from bytes 275..278, used when GPS data is received from its
		 * start.
		 */
		public int getFirstBlockAddress() {
			if (mData != null && mData.length > 278) {
				int ad1 = (mData[275] & 0xff) | (mData[276] & 0xff) << 8 | (mData[277] & 0xff) << 16;
				return ad1 | (mData[278] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * Count from bytes 264..267. A value of 0 makes the GPS phase end without reading any
		 * blocks.
		 */
		public int getTotalLogDataCount() {
			if (mData != null && mData.length > 267) {
				int ad1 = (mData[264] & 0xff) | (mData[265] & 0xff) << 8 | (mData[266] & 0xff) << 16;
				return ad1 | (mData[267] & 0xff) << 24;
			}
			return 0;
		}

		/**
		 * GPS payload size from bytes 260..263, the target that block reception counts up to.
		 */
		public long getTotalLogDataSize() {
			if (mData != null && mData.length > 263) {
				int ad1 = (mData[260] & 0xff) | (mData[261] & 0xff) << 8 | (mData[262] & 0xff) << 16;
				return ad1 | (long) (mData[263] & 0xff) << 24;
			}
			return 0;
		}
	}

	/**
	 * Callback for one startReceiveData read. hasNextBlock takes a received block and reports
	 * whether more blocks should follow; header reads keep the default false, and block reads
	 * override it.
	 */
	public abstract static class OnFinishReceiveDataListener {
		public boolean hasNextBlock(byte[] aAllData) {
			return false;
		}

		public abstract void onFinish(boolean aSuccess, byte[] aData);
	}

	/**
	 * Rebuilds an interrupted record from stored rows: at most one activity header, at most one
	 * GPS header, and ordered activity, lap and GPS block lists. Header rows store the record bit
	 * in mDataNum; block rows store their list position.
	 */
	public static class InterruptWatchData {
		private ActLogHeaderParser mActLogHeaderParser = null;
		private final List<BlockDataParser> mActLogBlockDataParserList = new ArrayList<>();
		private final List<BlockDataParser> mActLapBlockDataParserList = new ArrayList<>();
		private GpsLogHeaderParser mGpsLogHeaderParser = null;
		private final List<BlockDataParser> mGpsLogBlockDataParserList = new ArrayList<>();

		/**
		 * Sorts the given list in place by data type, then mDataNum, so blocks of each kind are
		 * appended in stored order. A gap or duplicate number is only logged and the block is
		 * still appended, and a second header replaces the first.
		 */
		public InterruptWatchData(List<CasioLibDBHelper.WatchDataForInterruptionInfo> aDBDataList) {
			Collections.sort(aDBDataList, new Comparator<CasioLibDBHelper.WatchDataForInterruptionInfo>() {
				@Override
				public int compare(final CasioLibDBHelper.WatchDataForInterruptionInfo aItem1, final CasioLibDBHelper.WatchDataForInterruptionInfo aItem2) {
					if (aItem1.mDataType != aItem2.mDataType) {
						return aItem1.mDataType - aItem2.mDataType;
					}
					return aItem1.mDataNum - aItem2.mDataNum;
				}
			});
			for (CasioLibDBHelper.WatchDataForInterruptionInfo info : aDBDataList) {
				if (info.mDataType == DATA_TYPE_ACT_LOG_HEADER) {
					if (mActLogHeaderParser != null) {
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() ActLogHeaderParser is not null.");
					}
					mActLogHeaderParser = new ActLogHeaderParser(info.mDataNum, info.mData);
				} else if (info.mDataType == DATA_TYPE_ACT_LOG_DATA) {
					if (mActLogBlockDataParserList.size() != info.mDataNum) {
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() " +
							"mismatch Act Log Block Data list size and data num. list=" + mActLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
					}
					mActLogBlockDataParserList.add(new BlockDataParser(info.mData, false));
				} else if (info.mDataType == DATA_TYPE_ACT_LAP_DATA) {
					if (mActLapBlockDataParserList.size() != info.mDataNum) {
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() " +
							"mismatch Act Lap Block Data list size and data num. list=" + mActLapBlockDataParserList.size() + ", data-num=" + info.mDataNum);
					}
					mActLapBlockDataParserList.add(new BlockDataParser(info.mData, false));
				} else if (info.mDataType == DATA_TYPE_GPS_LOG_HEADER) {
					if (mGpsLogHeaderParser != null) {
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() GpsLogHeaderParser is not null.");
					}
					mGpsLogHeaderParser = new GpsLogHeaderParser(info.mDataNum, info.mData);
				} else if (info.mDataType == DATA_TYPE_GPS_LOG_DATA) {
					if (mGpsLogBlockDataParserList.size() != info.mDataNum) {
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() " +
							"mismatch GPS Log Block Data list size and data num. list=" + mGpsLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
					}
					mGpsLogBlockDataParserList.add(new BlockDataParser(info.mData, true));
				}
			}
		}
	}
	// ---------------------------------------------------------------------- private member variables
	static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Armed by every request method after a write. Any callback through callHandler removes it, so
	 * it only fires when no BLE result arrives in 10 s.
	 */
	private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
	/**
	 * How long the ready sequence waits for the user to accept the transfer before it ends as a
	 * normal interrupt.
	 */
	private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Pattern for the run's start time in saved file names. It is taken once in loadActAndGpsLog,
	 * so every file of a run shares it.
	 */
	private static final String START_TIME_FORMAT = "yyyyMMddHHmm";
	private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
	/**
	 * %d is filled with the record bit plus one, so bit 2 gives act_log3header.
	 */
	private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
	private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
	private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
	private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
	private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";
	/**
	 * Suffix states chosen by getFileNameSuffix; cancel takes precedence over fail when
	 * mUserCanceled is set.
	 */
	private static final String NAME_STATE_SUCCESS = "success";
	private static final String NAME_STATE_CANCEL = "cancel";
	private static final String NAME_STATE_FAIL = "fail";

	/**
	 * Data type codes stored in interruption rows. Sorting by them places each header type before
	 * the blocks that follow it.
	 */
	private static final int DATA_TYPE_ACT_LOG_HEADER = 1;
	private static final int DATA_TYPE_ACT_LOG_DATA = 2;
	private static final int DATA_TYPE_ACT_LAP_DATA = 3;
	private static final int DATA_TYPE_GPS_LOG_HEADER = 4;
	private static final int DATA_TYPE_GPS_LOG_DATA = 5;

	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final BluetoothDevice mDevice;
	private final CasioLibUtil.DeviceType mDeviceType;
	/**
	 * Chosen in the constructor from the device type. It also filters user-interface callbacks and
	 * is passed with every notification and saved file.
	 */
	private final WatchDataManager.WatchDataType mWatchDataType;
	/**
	 * Module id of the connected watch; keys the interruption rows so they can be loaded and
	 * deleted per module.
	 */
	private final String mModuleId;
	private final IOnFinishListener mCallback;
	/**
	 * When true, the transfer starts without asking the user.
	 */
	private final boolean mOnConfiguration;
	/**
	 * Debug mode skips resuming from interruption rows and accepts units whose two trailing bytes
	 * are zero without a CRC check.
	 */
	private final boolean mDebugMode;
	/**
	 * Receives the user's answer to the transfer prompt and cancel requests, filtered to this
	 * device and data type. Answers are posted to the current handler and only act in the ready
	 * sequence while its 30-second prompt timeout is pending. A cancel only sets mUserCanceled.
	 */
	private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
		@Override
		public void onWatchDataTransmitAskResult(BluetoothDevice aDevice, WatchDataManager.WatchDataType aType, boolean aResult) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + aDevice + ", type=" + aType + ", transmit=" + aResult);
			if (aType == mWatchDataType && mDevice.equals(aDevice)) {
				Handler hander = mCurrentHandler;
				if (hander != null) {
					hander.sendEmptyMessage(aResult ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
				}
			}
		}

		@Override
		public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataManager.WatchDataType aType) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aType);
			if (aType == mWatchDataType && mDevice.equals(aDevice)) {
				mUserCanceled = true;
			}
		}
	};
	/**
	 * Looper of the worker HandlerThread started in loadActAndGpsLog. Every phase handler runs on
	 * it, so phases never handle messages at the same time; finish() quits it.
	 */
	private volatile Looper mHandlerThreadLooper;
	/**
	 * Handler of the running phase, replaced by each new phase. Listener callbacks read it when
	 * posting, so a message always goes to the phase current at that moment.
	 */
	private volatile Handler mCurrentHandler = null;
	private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
	/**
	 * Current parameter 2 as echoed at the end of the ready sequence. Every later read takes its
	 * MTU size from it, so it must be set before startReceiveData or
	 * startReadyToGpsTransDataSequence runs.
	 */
	RemoteCasioWatchFeaturesService.ConvoyData mCurrentParameterData = null;
	private String mWatchName;
	private String mStartTimeStr;
	/**
	 * Group header of this run. setFinishedForAppTrans updates it as records complete, and
	 * finish() drops it.
	 */
	private ActLogGroupHeaderParser mActLogGroupHeaderParser = null;
	/**
	 * Headers of records still to transfer, filled by startReceiveActLogHeader and later sorted by
	 * start time.
	 */
	private final List<ActLogHeaderParser> mActLogHeaderParserList = new ArrayList<>();
	/**
	 * Blocks of the record being received. These lists are cleared before each new record,
	 * pre-filled with resumed blocks after an interruption, and joined by
	 * onActivityAndGpsLogReceived.
	 */
	private final List<BlockDataParser> mCurrentActLogBlockDataParserList = new ArrayList<>();
	private final List<BlockDataParser> mCurrentActLapBlockDataParserList = new ArrayList<>();
	private GpsLogHeaderParser mCurrentGpsLogHeaderParser = null;
	private final List<BlockDataParser> mCurrentGpsLogBlockDataParserList = new ArrayList<>();
	/**
	 * Progress counters in payload bytes. The expected total is computed once after the headers
	 * are read; the received count grows with every block, resumed blocks included.
	 */
	private long mTotalDataLength = 0;
	private long mTransDataLength = 0;
	/**
	 * Last percent reported, repeated with the cancel flag when the close sequence reports a user
	 * cancel.
	 */
	private int mLastNotifyProgress = 0;
	volatile boolean mUserCanceled = false;
	/**
	 * Latch so only the first completion notice of a run is sent. Later calls, including the one
	 * in finish(), return early.
	 */
	private volatile boolean mNotifyCompleteEvent = false;
	/**
	 * Set when the ready sequence changed the connection parameters; the close sequence then
	 * restores the watch's values before ending the transaction.
	 */
	private boolean mIsNeedChangeConnectionParameterOnCloseSequence = false;
	/**
	 * Result record for analytics, created by the ready sequence and restarted per category by
	 * later reads.
	 */
	volatile WatchDataSequenceResultInfo mResultInfo = null;
	/**
	 * Token granted by requestConnectionProcessToken and released once in finish().
	 */
	private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

	// ---------------------------------------------------------------------- methods
	public WatchDataForQW3475LogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback) {
		// Same as the full constructor with configuration mode off, so the user is asked before
		// the transfer starts.
		this(aGattClientService, aConnectWatchClient, aCallback, false);
	}

	/**
	 * Reads the device, device type and features service from the client once. A missing features
	 * service is handled later, in loadActAndGpsLog.
	 */
	public WatchDataForQW3475LogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback, boolean aOnConfiguration) {
		mGattClientService = aGattClientService;
		mConnectWatchClient = aConnectWatchClient;
		mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
		mDevice = aConnectWatchClient.getDevice();
		mDeviceType = aConnectWatchClient.getDeviceType();
		// A fixed list of device types uses ACTIVITY_AND_GPS_LOG_QW3481; every other device uses
		// ACTIVITY_AND_GPS_LOG_QW3475.
		if (mDeviceType == CasioLibUtil.DeviceType.GBD_100 ||
				mDeviceType == CasioLibUtil.DeviceType.GBX_100 ||
				mDeviceType == CasioLibUtil.DeviceType.GBD_200 ||
				mDeviceType == CasioLibUtil.DeviceType.GBD_300 ||
				mDeviceType == CasioLibUtil.DeviceType.GDG_B100) {
			mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481;
		} else {
			mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475;
		}
		// getModuleId is called directly on the returned watch info, so info for mDevice has to
		// exist when the object is built.
		mModuleId = mGattClientService.getWatchInfo(mDevice).getModuleId();
		mCallback = aCallback;
		mOnConfiguration = aOnConfiguration;
		mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(aGattClientService, mWatchDataType);
	}

	/**
	 * Walks the chain written by saveReceivedWatchDataInfo in the same order: activity header,
	 * log, lap, GPS header, GPS log. A null link leaves that part and all later parts null, and a
	 * null argument yields all five fields null.
	 */
	public static ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(CasioLibDBHelper.ReceivedWatchDataInfo aInfo) {
		CasioLibDBHelper.ReceivedWatchDataInfo actLogDataInfo = aInfo == null ? null : aInfo.mLinkedDataInfo;
		CasioLibDBHelper.ReceivedWatchDataInfo actLapDataInfo = actLogDataInfo == null ? null : actLogDataInfo.mLinkedDataInfo;
		CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderDataInfo = actLapDataInfo == null ? null : actLapDataInfo.mLinkedDataInfo;
		CasioLibDBHelper.ReceivedWatchDataInfo gpsLogDataInfo = gpsLogHeaderDataInfo == null ? null : gpsLogHeaderDataInfo.mLinkedDataInfo;
		ActivityAndGpsLogInfo logInfo = new ActivityAndGpsLogInfo();
		logInfo.mActLogHeaderData = aInfo == null ? null : aInfo.mData;
		logInfo.mActLogData = actLogDataInfo == null ? null : actLogDataInfo.mData;
		logInfo.mActLapData = actLapDataInfo == null ? null : actLapDataInfo.mData;
		logInfo.mGpsLogHeaderData = gpsLogHeaderDataInfo == null ? null : gpsLogHeaderDataInfo.mData;
		logInfo.mGpsLogData = gpsLogDataInfo == null ? null : gpsLogDataInfo.mData;
		return logInfo;
	}

	/**
	 * Entry point. Without the features service it reports failure synchronously. Otherwise the
	 * work begins inside the task that runs when requestConnectionProcessToken grants a token.
	 */
	public void loadActAndGpsLog() {
		if (mWatchFeaturesService == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
			mCallback.onFinish(false);
			return;
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() post");
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
			@Override
			public void run(ConnectWatchClient.ConnectionProcessToken aToken) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() run");
				mConnectionProcessToken = aToken;
				// A fresh thread per run; all phase handlers share its looper.
				HandlerThread handlerThread = new HandlerThread("watchdata-qw3475-receiver-handler");
				handlerThread.start();
				mHandlerThreadLooper = handlerThread.getLooper();
				// Listeners are registered before the live check so no watch or user event of this
				// run is missed.
				mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
				mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
				mWatchName = getWatchInfo().getName();
				// Taken once so every file saved in this run carries the same start time in its
				// name.
				mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
				requestLiveCheck();
			}
		});
	}

	// ---------------------------------------------------------------------- private methods

	private void finish(boolean aSuccess) {
		// Final step of every path. It sends the completion notice unless one was already sent,
		// quits the worker looper, unregisters the listeners, returns the token, and only then
		// reports to the caller.
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - finish() success=" + aSuccess);
		notifyWatchDataTransmitCompleted(aSuccess, false, -1);
		mActLogGroupHeaderParser = null;
		// Quitting the looper ends the HandlerThread, and messages still queued are not delivered.
		mHandlerThreadLooper.quit();
		mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
		if (mConnectionProcessToken != null) {
			mConnectionProcessToken.releaseToken();
			mConnectionProcessToken = null;
		}
		mCallback.onFinish(aSuccess);
	}

	/**
	 * Watch name, an underscore, then the run start time in yyyyMMddHHmm.
	 */
	private String getFileNamePrefix() {
		return mWatchName + "_" + mStartTimeStr;
	}

	/**
	 * Produces, for example, _act_log3data_success. A failed part gets cancel when the user
	 * cancelled, and fail otherwise.
	 */
	private String getFileNameSuffix(String aDataTypeName, boolean aSuccess) {
		return "_" + aDataTypeName + "_" + (aSuccess ? NAME_STATE_SUCCESS : (mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL));
	}

	private WatchInfo getWatchInfo() {
		return mGattClientService.getWatchInfo(mDevice);
	}

	private void updateWatchInfo(WatchInfo aWatchInfo) {
		mGattClientService.updateWatchInfo(aWatchInfo);
	}

	/**
	 * The fourth data slot passed to the service is always null here.
	 */
	private void notifyActivityAndGpsLogReceived(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyActivityAndGpsLogReceived() actLogHeaderData=" + CasioLibUtil.toHexString(actLogHeaderData));
		mGattClientService.notifyActivityAndGpsLogReceived(mDevice, actLogHeaderData, actLogData, actLapData, null, gpsLogHeaderData, gpsLogData);
	}

	/**
	 * aShowPopup and reason go straight to the service. Call sites use -1 in general, -2 for a
	 * user cancel, -3 for no data, and the watch's start reason 1 or 2 when the start is refused.
	 */
	private void notifyWatchDataTransmitCompleted(boolean aSuccess, final boolean aShowPopup, final int reason) {
		if (mNotifyCompleteEvent) {
			return;
		}
		mNotifyCompleteEvent = true;
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() success=" + aSuccess + ", showPopup=" + aShowPopup + ", reason=" + reason);
		mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, aSuccess, aShowPopup, reason, null);
	}

	/**
	 * Converts bytes to a clamped percent: 1500 of 6000 gives 25. A zero or negative total sends
	 * nothing, and the clamp keeps the value in 0..100 even if more bytes arrive than the headers
	 * announced.
	 */
	private void notifyWatchDataTransmitProgress(long aWrite, long aTotalSize) {
		if (aTotalSize <= 0) {
			return;
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() write=" + aWrite + ", totalSize=" + aTotalSize);
		notifyWatchDataTransmitProgress(Math.min(Math.max(0, (int) ((aWrite * 100) / aTotalSize)), 100), false);
	}

	/**
	 * Stores the value so a later cancel notice can repeat it.
	 */
	private void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() progress=" + progress + ", canceled=" + canceled);
		mLastNotifyProgress = progress;
		mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, progress, canceled);
	}

	/**
	 * Requests a live check through a one-shot listener that removes itself on the result. An
	 * alive watch starts the transfer; otherwise the run ends in failure.
	 */
	private void requestLiveCheck() {
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
			@Override
			public void onSetLiveCheckResult(boolean alive) {
				Log.d(Log.Tag.OTHER, "WatchDataForQW3475LogReceiver onSetLiveCheckResult() alive=" + alive);
				mGattClientService.removeOnExtraBleEventListener(this);
				if (alive) {
					// Log情報同期要求
					startActAndGpsLog();
				} else {
					finish(false);
				}
			}
		});
		mGattClientService.notifyOnLiveCheckRequest();
	}

	/**
	 * Maps the convoy kind to the completion message its write should raise, queues that message
	 * in the listener, writes, then arms the 10-second abnormal timeout unless the completion is
	 * already queued. An unknown kind aborts at once through MSG_INTERRUPT_ABNORMAL.
	 */
	private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aData.getData()));
		Handler hander = mCurrentHandler;
		int msg;
		switch (aData.getKindOfData()) {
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
				Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + aData.getKindOfData());
				hander.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				return;
		}
		// Queued before the write so a completion arriving immediately already finds its message.
		// Queue order has to match write order.
		mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
		mWatchFeaturesService.writeCasioConvoy(aData.getData());
		// If the completion already arrived, callHandler has posted it, and no timeout is armed.
		if (!hander.hasMessages(msg)) {
			hander.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * CCC writes share one slot in the listener, so only one CCC write can be outstanding at a
	 * time.
	 */
	private void requestWriteConvoyCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoyCcc() enable=" + aEnable);
		Handler hander = mCurrentHandler;
		int msg = aEnable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(aEnable);
		if (!hander.hasMessages(msg)) {
			hander.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Overload for commands that need no address or size; both are sent as 0.
	 */
	void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
		requestWriteDataRequestSP(aCommands, aCategories, 0, 0);
	}

	/**
	 * Same pattern as requestWriteConvoy, but for the data request characteristic. Command 0 and
	 * commands 3, 4, 6, 7, 8 and 9 each map to their MSG_FINISH_WRITE_DRSP_* message; any other
	 * command aborts at once.
	 */
	void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aDataSize) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteWFSDataRequestSP() commands=" + aCommands);
		Handler hander = mCurrentHandler;
		int msg;
		if (aCommands == 0) {
			msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
		} else {
			switch (aCommands) {
				// For command 3, categories 31, 32, 14 and 16 are sent as 28 instead; other
				// categories go out unchanged.
				case 3:
					if (aCategories == 31 ||
							aCategories == 32 ||
							aCategories == 14 ||
							aCategories == 16) {
						aCategories = 28;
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
					Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + aCommands);
					hander.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
					return;
			}
		}
		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
		mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aAddress, aDataSize);
		if (!hander.hasMessages(msg)) {
			hander.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Enables or disables notifications on the data request characteristic, sharing the single CCC
	 * slot with requestWriteConvoyCcc.
	 */
	private void requestWriteDataRequestSPCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteDataRequestSPCcc() enable=" + aEnable);
		Handler hander = mCurrentHandler;
		int msg = aEnable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aEnable);
		if (!hander.hasMessages(msg)) {
			hander.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Joins the payloads of the current record's blocks, turns empty parts into null, stores the
	 * record and notifies listeners. Returns false only when an SQLException is thrown, which
	 * makes the caller abort.
	 */
	private boolean onActivityAndGpsLogReceived(ActLogHeaderParser aActLogHeaderParser) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onActivityAndGpsLogReceived() bit=" + aActLogHeaderParser.getBit());
		byte[] actLogHeaderData = aActLogHeaderParser.getData();
		byte[] actLogData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
		if (actLogData.length == 0) {
			actLogData = null;
		}
		byte[] actLapData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
		if (actLapData.length == 0) {
			actLapData = null;
		}
		byte[] gpsLogHeaderData = mCurrentGpsLogHeaderParser == null ? null : mCurrentGpsLogHeaderParser.getData();
		byte[] gpsLogData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
		if (gpsLogData.length == 0) {
			gpsLogData = null;
		}
		try {
			saveReceivedWatchDataInfo(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
			notifyActivityAndGpsLogReceived(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
			return true;
		} catch (SQLException e) {
			Log.e(Log.Tag.FILE, "WatchDataForQW3475LogReceiver - onActivityAndGpsLogReceived() saveReceivedWatchDataInfo", e);
			return false;
		}
	}

	/**
	 * Activity と GPS の Log データを保存する
	 *
	 * @return 保存したヘッダー情報のデータ番号
	 */
	private long saveReceivedWatchDataInfo(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
		// Builds five rows linked header → log → lap → GPS header → GPS log and inserts them
		// through the header; only the header row gets the data type. Returns the header's mDataNo
		// as it stands after the insert call.
		String deviceAddress = mDevice.getAddress();
		CasioLibDBHelper.ReceivedWatchDataInfo actLogHeaderInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
		actLogHeaderInfo.mDeviceAddress = deviceAddress;
		actLogHeaderInfo.mDataType = mWatchDataType;
		actLogHeaderInfo.mData = actLogHeaderData;
		CasioLibDBHelper.ReceivedWatchDataInfo actLogDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
		actLogDataInfo.mDeviceAddress = deviceAddress;
		actLogDataInfo.mData = actLogData;
		CasioLibDBHelper.ReceivedWatchDataInfo actLapDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
		actLapDataInfo.mDeviceAddress = deviceAddress;
		actLapDataInfo.mData = actLapData;
		CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
		gpsLogHeaderDataInfo.mDeviceAddress = deviceAddress;
		gpsLogHeaderDataInfo.mData = gpsLogHeaderData;
		CasioLibDBHelper.ReceivedWatchDataInfo gpsLogDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
		gpsLogDataInfo.mDeviceAddress = deviceAddress;
		gpsLogDataInfo.mData = gpsLogData;
		actLogHeaderInfo.mLinkedDataInfo = actLogDataInfo;
		actLogDataInfo.mLinkedDataInfo = actLapDataInfo;
		actLapDataInfo.mLinkedDataInfo = gpsLogHeaderDataInfo;
		gpsLogHeaderDataInfo.mLinkedDataInfo = gpsLogDataInfo;
		CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(actLogHeaderInfo);
		return actLogHeaderInfo.mDataNo;
	}

	private CasioLibDBHelper getDBHelper() {
		return CasioLib.getInstance().getDBHelper();
	}
	// ---------------------------------------------------------------------- WatchFeatureServiceListener

	private static final int MSG_USER_TRANS_START = 91;
	/**
	 * Message codes for the phase handlers: 1..16 mean a write finished, 50..59 mean the watch
	 * sent a notification, 90..92 come from the user prompt, and 98 and 99 end a phase normally or
	 * abnormally.
	 */
	private static final int MSG_USER_TRANS_NOT_START = 92;
	private static final int MSG_USER_REQUEST_TIMEOUT = 90;
	private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
	private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
	private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
	private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
	private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
	private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
	private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
	private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 14;
	private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 15;
	private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
	private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
	private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
	private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
	private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
	private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 56;
	private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
	private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 58;
	private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 59;

	/**
	 * Normal interrupt, posted by timeouts and refused starts; each phase then closes with
	 * INTERRUPT_NORMAL.
	 */
	private static final int MSG_INTERRUPT_NORMAL = 98;
	/**
	 * Abnormal interrupt, used for unknown or failed events and for the BLE result timeout.
	 */
	private static final int MSG_INTERRUPT_ABNORMAL = 99;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;

	/**
	 * Bridges service callbacks to the current handler. Convoy and data request completions arrive
	 * in write order, so their expected messages sit in FIFO queues; CCC writes use one slot that
	 * resets to MSG_INTERRUPT_ABNORMAL after each read.
	 */
	public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/**
		 * MSG_INTERRUPT_ABNORMAL in this slot means no CCC write is pending.
		 */
		private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
		/**
		 * Guards the slot and both queues, since setters run on the worker thread while getters
		 * run wherever the service calls back.
		 */
		private final Object mCallbackMsgLock = new Object();

		/**
		 * Take-and-reset read: a second CCC completion without a new write finds
		 * MSG_INTERRUPT_ABNORMAL, and the callers then ignore it.
		 */
		public int getOneTimeWriteCccCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int msg = mOneTimeWriteCccCallbackMsg;
				mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return msg;
			}
		}

		/**
		 * Pops the oldest expected convoy completion. An empty queue yields
		 * MSG_INTERRUPT_ABNORMAL, which aborts the phase.
		 */
		public int getOneTimeWriteConvoyCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				return mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
			}
		}

		public int getOneTimeWriteDataRequestSPCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				return mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ? MSG_INTERRUPT_ABNORMAL : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
			}
		}

		/**
		 * Watch notification on the convoy characteristic. Kinds 0, 3, 4, 5, 6 and 7 map to their
		 * MSG_CHANGED_CONVOY_* message with the parsed data attached; any other kind becomes an
		 * abnormal interrupt.
		 */
		@Override
		public void onChangedConvoy(byte[] aDataFromWatch) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHexString(aDataFromWatch));
			RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(aDataFromWatch);
			int msg;
			switch (data.getKindOfData()) {
				case 0:
					msg = MSG_CHANGED_CONVOY_START_STATE;
					break;
				case 4:
					msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
					break;
				case 6:
					msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
					break;
				case 5:
					msg = MSG_CHANGED_CONVOY_AIR_DATA;
					break;
				case 7:
					msg = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
					break;
				case 3:
					msg = MSG_CHANGED_CONVOY_FAIL_REASON;
					break;
				default:
					msg = MSG_INTERRUPT_ABNORMAL;
					break;
			}
			callHandler(0, msg, data);
		}

		/**
		 * Watch notification on the data request characteristic. Only commands 0, 6, 7 and 9 are
		 * recognised, and the address and sector size are not forwarded.
		 */
		@Override
		public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aReadDataAddress, int aSectorSize) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedDataRequestSP commands=" + CasioLibUtil.toHexString(aCommands) + ", categories=" + CasioLibUtil.toHexString(aCategories));
			int msg;
			switch (aCommands) {
				case 0:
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
			callHandler(0, msg);
		}

		/**
		 * Write completion for a convoy. A non-zero state becomes an abnormal interrupt in
		 * callHandler.
		 */
		@Override
		public void onWriteConvoy(int aState) {
			int msg = getOneTimeWriteConvoyCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoy state=" + aState + ", msg=" + msg);
			callHandler(aState, msg);
		}

		/**
		 * A completion with no pending CCC write is dropped instead of aborting the phase.
		 */
		@Override
		public void onWriteConvoyCcc(int aState) {
			int msg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
			if (msg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(aState, msg);
			}
		}

		/**
		 * An abort-transaction write counts as successful whatever its state, so the close
		 * sequence still goes on to disable notifications.
		 */
		@Override
		public void onWriteDataRequestSP(int aState) {
			int msg = getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSP state=" + aState + ", msg=" + msg);
			callHandler(msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION ? 0 : aState, msg);
		}

		@Override
		public void onWriteDataRequestSPCcc(int aState) {
			int msg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
			if (msg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(aState, msg);
			}
		}

		public void setOneTimeWriteCccCallbackMsg(final int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteCccCallbackMsg = aMsg;
			}
		}

		public void setOneTimeWriteConvoyCallbackMsg(final int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteConvoyCallbackMsgMsgList.add(aMsg);
			}
		}

		public void setOneTimeWriteDataRequestSPCallbackMsg(final int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteDataRequestSPCallbackMsgList.add(aMsg);
			}
		}

		private void callHandler(int aState, int aMsg) {
			callHandler(aState, aMsg, null);
		}

		/**
		 * Cancels the pending BLE result timeout on any callback. It then posts the message (with
		 * the object, if one is given) when the state is 0, and an abnormal interrupt otherwise.
		 * Nothing is posted before the first phase handler exists.
		 */
		private void callHandler(int aState, int aMsg, final Object aObj) {
			if (aMsg == MSG_INTERRUPT_ABNORMAL) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - callHandler interrupt abnormal.");
			}
			Handler handler = mCurrentHandler;
			if (handler != null) {
				handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
				if (aState == 0) {
					if (aObj == null) {
						handler.sendEmptyMessage(aMsg);
					} else {
						handler.sendMessage(handler.obtainMessage(aMsg, aObj));
					}
				} else {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver is failed. what=" + aMsg);
					handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				}
			}
		}
	}
    // ---------------------------------------------------------------------- startReceiveData

	private void startReceiveData(final OnFinishReceiveDataListener aListener, final byte aCategories, int aAddress, final int aDataSize, final int aOneDataSize, final boolean aUseSector) {
		// Starts one read. It restarts the result record for the category, installs a
		// QW3475ReceiveDataHandler with the sizes and listener, then writes start transaction with
		// the address and size. It needs mCurrentParameterData for the MTU, and block reads call
		// it again with the same listener for each next block.
		if (mResultInfo == null) {
			mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
		}
		mResultInfo.startWriteAirData(aCategories);
		mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());
		// Replaces the previous phase handler, so later callbacks reach the read handler.
		mCurrentHandler = new QW3475ReceiveDataHandler(this, mHandlerThreadLooper, aUseSector, aDataSize, aOneDataSize, aCategories, aListener, aAddress);
		requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aDataSize);
	}

    // ---------------------------------------------------------------------- startReceiveActLogGroupHeaderData

    private void startReceiveActLogGroupHeaderData() {
        // Reads the group header as one non-sector block of 0x100 bytes with category 29. The raw
        // bytes are saved to a file even on failure; then the run moves on to the record headers
        // or ends.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean aSuccess, byte[] aData) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData() finished success=" + aSuccess);
                WatchDataManager.saveNewBinaryData(mGattClientService, aData, mDeviceType,
                        mWatchDataType, getFileNamePrefix(),
                        getFileNameSuffix(NAME_DATA_ACT_GROUP_HEADER, aSuccess));
                // Closes the result record of this read, whatever the outcome.
                mResultInfo.finishWriteAirData();
                if (aSuccess) {
                    mActLogGroupHeaderParser = new ActLogGroupHeaderParser(aData);
                    // Activity Log Header 読み出し開始
                    startReceiveActLogHeader();
                } else {
                    // 失敗
                    finish(false);
                }
            }
        }, (byte) 29, ActLogGroupHeaderParser.HEADER_ADDRESS, ActLogGroupHeaderParser.HEADER_LENGTH, ActLogGroupHeaderParser.HEADER_LENGTH, false);
    }

    // ---------------------------------------------------------------------- startReceiveActLogHeader

    private void startReceiveActLogHeader() {
		// Walks bits 0..99 reusing one callback: each success moves to the next bit, bit 99 leads
		// to the data phase, and any failure ends the run. Skipped bits call back synchronously,
		// so a run of skipped bits nests calls on the worker thread.
		startReceiveActLogHeader(0, new IOnFinishReceiveSingleBitCallback() {
			@Override
			public void onFinish(int aBit, boolean aSuccess) {
				if (aSuccess) {
					if (aBit < 99) {
						// 次のActLogデータを読んでいく
						startReceiveActLogHeader(aBit + 1, this);
					} else {
						startReceiveActLogData();
					}
				} else {
					// 失敗
					finish(false);
				}
			}
		});
	}

	/**
	 * Reads a record header only when the group header marks the bit enabled and not yet
	 * transferred; otherwise it reports success at once. A received header joins
	 * mActLogHeaderParserList, and a failure is passed up with the bit.
	 */
	private void startReceiveActLogHeader(final int aBit, final IOnFinishReceiveSingleBitCallback aCallback) {
		// Without a group header the bit fails, which ends the run.
		if (mActLogGroupHeaderParser == null) {
			aCallback.onFinish(aBit, false);
			return;
		}
		boolean isEnableLog = mActLogGroupHeaderParser.isEnableLog(aBit);
		boolean isFinishedForAppTrans = mActLogGroupHeaderParser.isFinishedForAppTrans(aBit);
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() bit=" + aBit + ", isEnableLog=" + isEnableLog + ", isFinishedForAppTrans=" + isFinishedForAppTrans);
		if (isEnableLog && !isFinishedForAppTrans) {
			// ActLog ヘッダー受信
			startReceiveData(new OnFinishReceiveDataListener() {
				@Override
				public void onFinish(boolean aSuccess, byte[] aData) {
					Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() finished bit=" + aBit + ", success=" + aSuccess);
					WatchDataManager.saveNewBinaryData(mGattClientService, aData, mDeviceType,
							mWatchDataType, getFileNamePrefix(),
							getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_HEADER_D, aBit + 1), aSuccess));
					if (aSuccess) {
						mActLogHeaderParserList.add(new ActLogHeaderParser(aBit, aData));
					}
					aCallback.onFinish(aBit, aSuccess);
				}
			}, (byte) 30, ActLogHeaderParser.getHeaderAddress(aBit), ActLogHeaderParser.HEADER_LENGTH, ActLogHeaderParser.HEADER_LENGTH, false);
		} else {
			aCallback.onFinish(aBit, true);
		}
	}

	// ---------------------------------------------------------------------- startReceiveActLogData

	private void startReceiveActLogData(ActLogHeaderParser aActLogHeaderParser, IOnFinishReceiveSingleBitCallback aCallback, int aAddress) {
		// One record's activity log, starting at aAddress: either the header's first block or the
		// next block after resumed ones. A zero size moves straight to lap data.
		if (aActLogHeaderParser.getTotalLogDataSize() == 0) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total log data size is 0.");
			startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
			return;
		}
		startReceiveData(new OnFinishReceiveDataListener() {
			// More blocks follow while the payload so far plus this block's payload stays below
			// the header's size and this block links onward. For example, 3000 bytes collected
			// plus 1000 in this block, against a 5000 total and with a link, keeps going.
			@Override
			public boolean hasNextBlock(byte[] aAllData) {
				BlockDataParser parser = new BlockDataParser(aAllData, false);
				return (BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) + parser.getEnabledData().length < aActLogHeaderParser.getTotalLogDataSize()) && parser.hasNextBlock();
			}

			// For each block: store it, add its payload to progress, and save it as an
			// interruption row numbered by its list position so a later run can resume. The chain
			// ends once the total is reached or the link is all 0xFF; the joined payload is then
			// saved to a file and lap data begins. Otherwise the same listener reads the next
			// block.
			@Override
			public void onFinish(boolean aSuccess, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() onFinish success=" + aSuccess);
				if (aSuccess) {
					BlockDataParser parser = new BlockDataParser(aData, false);
					mCurrentActLogBlockDataParserList.add(parser);
					mTransDataLength += parser.getEnabledData().length;
					notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
					// 通信中断時にデータが消滅しないようActivity Logデータをデータベースに保存する
					CasioLibDBHelper.WatchDataForInterruptionInfo dbData = new CasioLibDBHelper.WatchDataForInterruptionInfo();
					dbData.mModuleId = mModuleId;
					dbData.mDataType = DATA_TYPE_ACT_LOG_DATA;
					// The parser was just appended, so indexOf gives its position, matching the
					// order InterruptWatchData rebuilds.
					dbData.mDataNum = mCurrentActLogBlockDataParserList.indexOf(parser);
					dbData.mData = aData;
					getDBHelper().insertWatchDataForInterruptionInfo(dbData);
					if (BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) >= aActLogHeaderParser.getTotalLogDataSize() ||
							!parser.hasNextBlock()) {
						// 送信完了
						byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
						WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
								mWatchDataType, getFileNamePrefix(),
								getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), true));
						// Act Lap 受信開始
						startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
					} else {
						// Reuses this listener: category 31, a 4096-byte block in 512-byte units,
						// sector mode.
						startReceiveData(this,
								(byte) 31, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
					}
				} else {
					// 失敗
					byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
					// On failure, the payload collected so far is saved with a failure suffix, and
					// the record reports failure.
					WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
							mWatchDataType, getFileNamePrefix(),
							getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), false));
					aCallback.onFinish(aActLogHeaderParser.getBit(), false);
				}
			}
		}, (byte) 31, aAddress, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
	}

	/**
	 * Runs after all headers are read. It sorts them oldest first, computes the expected byte
	 * total, resumes any interrupted record, then receives each remaining record in turn and
	 * closes the transaction.
	 */
	private void startReceiveActLogData() {
		Collections.sort(mActLogHeaderParserList, new Comparator<ActLogHeaderParser>() {
			@Override
			public int compare(final ActLogHeaderParser aItem1, final ActLogHeaderParser aItem2) {
				Calendar cal1 = aItem1.getStartCalendar();
				Calendar cal2 = aItem2.getStartCalendar();
				// A header without a readable start time compares equal to every other header.
				return cal1 == null || cal2 == null ? 0 : cal1.compareTo(cal2);
			}
		});
		mTotalDataLength = 0;
		for (ActLogHeaderParser parser : mActLogHeaderParserList) {
			// The log size counts three times when the record has GPS, plus the lap size. A
			// 1000-byte log with GPS and 200 bytes of laps adds 3200.
			mTotalDataLength += parser.getTotalLogDataSize() * (parser.hasGpsData() ? 3 : 1) + parser.getTotalLapDataSize();
		}
		mTransDataLength = 0;
		mLastNotifyProgress = 0;
		// The callback receives the bit of the record completed by resuming, or -1 when nothing
		// was resumed.
		startReceiveInterruptData(new IOnFinishReceiveSingleBitCallback() {
			@Override
			public void onFinish(int aBit, boolean aSuccess) {
				if (aSuccess) {
					// No record to transfer: close with NO_DATA, which reports reason -3 and
					// finishes unsuccessfully.
					if (mActLogHeaderParserList.isEmpty()) {
						// 1つのデータもない
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								finish(aSuccess);
							}
						}, CloseType.NO_DATA, false);
						return;
					}
					final Iterator<ActLogHeaderParser> iterator = mActLogHeaderParserList.iterator();
					// A Runnable that calls itself acts as the loop over the iterator. Each
					// record's completion calls run() again, and an exhausted iterator closes with
					// SUCCESS.
					new Runnable() {
						@Override
						public void run() {
							// 中断データを削除する
							CasioLibDBHelper dbHelper = getDBHelper();
							// Clears this module's interruption rows before each record, so the
							// table only holds the record in progress. Rows of a resumed record
							// are dropped here once that record is done.
							dbHelper.deleteWatchDataForInterruptionInfo(mModuleId);
							// 残りの未受信データを受信する
							if (iterator.hasNext()) {
								ActLogHeaderParser parser = iterator.next();
								Log.Tag tag = Log.Tag.BLUETOOTH;
								Log.d(tag, "WatchDataForQW3475LogReceiver - startReceiveActLogData() data bit=" + parser.getBit() + ", start=" + parser.getStartCalendar());
								// The record finished by resuming was already stored, so it is
								// skipped.
								if (parser.getBit() == aBit) {
									Log.d(tag, "WatchDataForQW3475LogReceiver - startReceiveActLogData() skip this data for interrupted data.");
									run();
									return;
								}
								// Resets the per-record state left by the previous or resumed
								// record.
								mCurrentActLogBlockDataParserList.clear();
								mCurrentActLapBlockDataParserList.clear();
								mCurrentGpsLogHeaderParser = null;
								mCurrentGpsLogBlockDataParserList.clear();
								// 通信中断時にデータが消滅しないようActivity Log Headerデータをデータベースに保存する
								CasioLibDBHelper.WatchDataForInterruptionInfo dbData = new CasioLibDBHelper.WatchDataForInterruptionInfo();
								dbData.mModuleId = mModuleId;
								dbData.mDataType = DATA_TYPE_ACT_LOG_HEADER;
								dbData.mDataNum = parser.getBit();
								dbData.mData = parser.getData();
								// The header row is written first so a later resume can match this
								// record by its start time.
								dbHelper.insertWatchDataForInterruptionInfo(dbData);
								startReceiveActLogData(parser, new IOnFinishReceiveSingleBitCallback() {
									@Override
									public void onFinish(int aBit, boolean aSuccess) {
										if (aSuccess) {
											// 次のレコードへ
											run();
										} else {
											// 失敗
											finish(false);
										}
									}
								}, parser.getFirstLogDataAddress());
							} else {
								startCloseSequence(new IOnFinishListener() {
									@Override
									public void onFinish(boolean aSuccess) {
										finish(aSuccess);
									}
								}, CloseType.SUCCESS, false);
							}
						}
					}.run();
				} else {
					// 失敗
					finish(false);
				}
			}
		});
	}

	// ---------------------------------------------------------------------- startReceiveActLapData

	private void startReceiveActLapData(ActLogHeaderParser aActLogHeaderParser, IOnFinishReceiveSingleBitCallback aCallback, int aAddress) {
		// Lap phase of one record. It skips to GPS when the header's lap size is 0; otherwise it
		// reads linked blocks with category 32 the same way as the log phase, saving each block as
		// an interruption row.
		if (aActLogHeaderParser.getTotalLapDataSize() == 0) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() total lap data size is 0.");
			startReceiveGpsData(aActLogHeaderParser, aCallback);
			return;
		}
		startReceiveData(new OnFinishReceiveDataListener() {
			// Same rule as in the log phase, measured against the header's lap size.
			@Override
			public boolean hasNextBlock(byte[] aAllData) {
				BlockDataParser parser = new BlockDataParser(aAllData, false);
				return (BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) + parser.getEnabledData().length < aActLogHeaderParser.getTotalLapDataSize()) && parser.hasNextBlock();
			}

			@Override
			public void onFinish(boolean aSuccess, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() onFinish success=" + aSuccess);
				if (aSuccess) {
					BlockDataParser parser = new BlockDataParser(aData, false);
					mCurrentActLapBlockDataParserList.add(parser);
					mTransDataLength += parser.getEnabledData().length;
					notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
					// 通信中断時にデータが消滅しないようActivity Lapデータをデータベースに保存する
					CasioLibDBHelper.WatchDataForInterruptionInfo dbData = new CasioLibDBHelper.WatchDataForInterruptionInfo();
					dbData.mModuleId = mModuleId;
					dbData.mDataType = DATA_TYPE_ACT_LAP_DATA;
					dbData.mDataNum = mCurrentActLapBlockDataParserList.indexOf(parser);
					dbData.mData = aData;
					getDBHelper().insertWatchDataForInterruptionInfo(dbData);
					// Lap chain done: save the joined payload and move on to GPS.
					if (BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) >= aActLogHeaderParser.getTotalLapDataSize() ||
							!parser.hasNextBlock()) {
						// 送信完了
						byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
						WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
								mWatchDataType, getFileNamePrefix(),
								getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), true));
						// GPS Log 受信開始
						startReceiveGpsData(aActLogHeaderParser, aCallback);
					} else {
						startReceiveData(this,
								(byte) 32, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
					}
				} else {
					// 失敗
					byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
					WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
							mWatchDataType, getFileNamePrefix(),
							getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), false));
					aCallback.onFinish(aActLogHeaderParser.getBit(), false);
				}
			}
		}, (byte) 32, aAddress, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
	}

	// ---------------------------------------------------------------------- startReceiveGpsData

	private void startReceiveGpsData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback) {
		// Without GPS, the record is marked transferred and closed without the end-transaction
		// write used after GPS data. With GPS, a category 14 transaction is opened before the GPS
		// header is read.
		if (!aActLogHeaderParser.hasGpsData()) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() GPS data is nothing.");
			// Marked before hasNeedTransData and getAppTransValues are evaluated below, so the map
			// written back already includes this record.
			mActLogGroupHeaderParser.setFinishedForAppTrans(aActLogHeaderParser.getBit());
			startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
				@Override
				public void onFinish(boolean aSuccess) {
					aCallback.onFinish(aActLogHeaderParser.getBit(), aSuccess);
				}
			}, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
			return;
		}
		startReadyToGpsTransDataSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() onFinish success=" + success);
				if (success) {
					startReceiveGpsLogHeaderData(aActLogHeaderParser, aCallback);
				} else {
					finish(false);
				}
			}
		});
	}

	// ---------------------------------------------------------------------- startReceiveGpsLogData

	private void startReceiveGpsLogData(ActLogHeaderParser aActLogHeaderParser, GpsLogHeaderParser aGpsLogHeaderParser, IOnFinishReceiveSingleBitCallback aCallback, int aAddress) {
		// Shared end of the GPS phase: marks the record transferred, then ends the category 14
		// transaction and stores the record through startEndOneLogDataCloseSequence.
		final Runnable endTransactionSequence = new Runnable() {
			@Override
			public void run() {
				mActLogGroupHeaderParser.setFinishedForAppTrans(aGpsLogHeaderParser.getBit());
				startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
					@Override
					public void onFinish(boolean aSuccess) {
						aCallback.onFinish(aGpsLogHeaderParser.getBit(), aSuccess);
					}
				}, true, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
			}
		};

		// A header with no GPS entries ends the phase without reading blocks.
		if (aGpsLogHeaderParser.getTotalLogDataCount() == 0) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() gps log data count is 0.");
			endTransactionSequence.run();
			return;
		}
		// GPS blocks use the GPS layout, category 16, and the GPS header's size as the target;
		// otherwise this works like the activity block loop.
		startReceiveData(new OnFinishReceiveDataListener() {
			@Override
			public boolean hasNextBlock(byte[] aAllData) {
				BlockDataParser parser = new BlockDataParser(aAllData, true);
				return (BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) + parser.getEnabledData().length < aGpsLogHeaderParser.getTotalLogDataSize()) && parser.hasNextBlock();
			}

			@Override
			public void onFinish(boolean aSuccess, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() onFinish success=" + aSuccess);
				if (aSuccess) {
					BlockDataParser parser = new BlockDataParser(aData, true);
					mCurrentGpsLogBlockDataParserList.add(parser);
					mTransDataLength += parser.getEnabledData().length;
					notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
					// 通信中断時にデータが消滅しないようGPS Logデータをデータベースに保存する
					CasioLibDBHelper.WatchDataForInterruptionInfo dbData = new CasioLibDBHelper.WatchDataForInterruptionInfo();
					dbData.mModuleId = mModuleId;
					dbData.mDataType = DATA_TYPE_GPS_LOG_DATA;
					dbData.mDataNum = mCurrentGpsLogBlockDataParserList.indexOf(parser);
					dbData.mData = aData;
					getDBHelper().insertWatchDataForInterruptionInfo(dbData);
					if (BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) >= aGpsLogHeaderParser.getTotalLogDataSize() ||
							!parser.hasNextBlock()) {
						// 送信完了
						byte[] allData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
						WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
								mWatchDataType, getFileNamePrefix(),
								getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), true));
						endTransactionSequence.run();
					} else {
						// 次のブロックデータ受信開始
						startReceiveData(this,
								(byte) 16, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
					}
				} else {
					// 失敗
					byte[] allData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
					WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType,
							mWatchDataType, getFileNamePrefix(),
							getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), false));
					aCallback.onFinish(aGpsLogHeaderParser.getBit(), false);
				}
			}
		}, (byte) 16, aAddress, BlockDataParser.BLOCK_DATA_LENGTH, 512, true);
	}

	// ---------------------------------------------------------------------- startReceiveGpsLogHeaderData

	private void startReceiveGpsLogHeaderData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback) {
		// Reads the 0x200-byte GPS header for the record's bit with category 33. It is saved as a
		// file and as an interruption row, then GPS blocks are read from its first block address.
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData()");
		startReceiveData(new OnFinishReceiveDataListener() {
			@Override
			public void onFinish(boolean aSuccess, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData() onFinish success=" + aSuccess);
				WatchDataManager.saveNewBinaryData(mGattClientService, aData, mDeviceType,
						mWatchDataType, getFileNamePrefix(),
						getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_HEADER_D, aActLogHeaderParser.getBit() + 1), aSuccess));
				if (aSuccess) {
					mCurrentGpsLogHeaderParser = new GpsLogHeaderParser(aActLogHeaderParser.getBit(), aData);
					// 通信中断時にデータが消滅しないようGPS Log Headerデータをデータベースに保存する
					CasioLibDBHelper.WatchDataForInterruptionInfo dbData = new CasioLibDBHelper.WatchDataForInterruptionInfo();
					dbData.mModuleId = mModuleId;
					dbData.mDataType = DATA_TYPE_GPS_LOG_HEADER;
					dbData.mDataNum = aActLogHeaderParser.getBit();
					dbData.mData = aData;
					getDBHelper().insertWatchDataForInterruptionInfo(dbData);
					startReceiveGpsLogData(aActLogHeaderParser, mCurrentGpsLogHeaderParser, aCallback, mCurrentGpsLogHeaderParser.getFirstBlockAddress());
				} else {
					// 失敗
					aCallback.onFinish(aActLogHeaderParser.getBit(), false);
				}
			}
		}, (byte) 33, GpsLogHeaderParser.getHeaderAddress(aActLogHeaderParser.getBit()), GpsLogHeaderParser.HEADER_LENGTH, GpsLogHeaderParser.HEADER_LENGTH, false);
	}

	// ---------------------------------------------------------------------- startReceiveInterruptData

	private void startReceiveInterruptData(final IOnFinishReceiveSingleBitCallback aCallback) {
		// Resume logic. Debug mode and an empty table both report -1, meaning every record is read
		// fresh.
		if (mDebugMode) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() debug mode is on.");
			aCallback.onFinish(-1, true);
			return;
		}
		List<CasioLibDBHelper.WatchDataForInterruptionInfo> dbDataList = getDBHelper().getWatchDataForInterruptionInfoList(mModuleId);
		final InterruptWatchData interruptWatchData = new InterruptWatchData(dbDataList);
		if (interruptWatchData.mActLogHeaderParser == null) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing interrupt watch data.");
			aCallback.onFinish(-1, true);
			return;
		}
		ActLogHeaderParser actLogHeaderParserOnSameStartCalendar = null;
		// The stored header is matched by raw start-time bytes against this run's headers. With no
		// match, -1 is reported, and the stored rows are left for deletion before the next record.
		for (ActLogHeaderParser t : mActLogHeaderParserList) {
			if (t.isEqualsStartCalendar(interruptWatchData.mActLogHeaderParser)) {
				actLogHeaderParserOnSameStartCalendar = t;
				break;
			}
		}
		if (actLogHeaderParserOnSameStartCalendar == null) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing same start calendar data.");
			aCallback.onFinish(-1, true);
			return;
		}
		final ActLogHeaderParser actLogHeaderParserOnSameStartCalendarF = actLogHeaderParserOnSameStartCalendar;
		// With no stored log size or no saved log blocks, nothing is resumed and the record is
		// read again in full.
		if (interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() == 0 || interruptWatchData.mActLogBlockDataParserList.isEmpty()) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() total log data size is 0.");
			aCallback.onFinish(-1, true);
			return;
		}
		// Act Log
		int actData = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLogBlockDataParserList);
		int nextBlockAddress = interruptWatchData.mActLogBlockDataParserList.isEmpty() ? 0 :
				interruptWatchData.mActLogBlockDataParserList.get(interruptWatchData.mActLogBlockDataParserList.size() - 1).getNextBlockAddress();
		// Resumed payload counts toward progress before the chain continues; the same happens for
		// lap and GPS below.
		notifyWatchDataTransmitProgress(mTransDataLength += actData, mTotalDataLength);
		mCurrentActLogBlockDataParserList.addAll(interruptWatchData.mActLogBlockDataParserList);
		// Log chain incomplete: continue from the last saved block's link. The later phases of
		// this record then run as usual.
		if (actData < interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() && nextBlockAddress != 0) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Log data.");
			startReceiveActLogData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextBlockAddress);
			return;
		}
		// Act Lap
		int lapData = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLapBlockDataParserList);
		// With no saved lap blocks, the lap chain starts from the header's first lap address.
		nextBlockAddress = interruptWatchData.mActLapBlockDataParserList.isEmpty() ? interruptWatchData.mActLogHeaderParser.getFirstLapDataAddress() :
				interruptWatchData.mActLapBlockDataParserList.get(interruptWatchData.mActLapBlockDataParserList.size() - 1).getNextBlockAddress();
		notifyWatchDataTransmitProgress(mTransDataLength += lapData, mTotalDataLength);
		mCurrentActLapBlockDataParserList.addAll(interruptWatchData.mActLapBlockDataParserList);
		// An empty lap list counts as resumable even when its first address is 0; a non-empty list
		// needs a link that is not 0.
		if (lapData < interruptWatchData.mActLogHeaderParser.getTotalLapDataSize() &&
				(interruptWatchData.mActLapBlockDataParserList.isEmpty() || nextBlockAddress != 0)) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Lap data.");
			startReceiveActLapData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextBlockAddress);
			return;
		}
		// For a GPS record whose GPS header never arrived, the whole GPS phase is redone.
		// Otherwise the saved GPS blocks are reused, and the chain continues after a fresh
		// category 14 transaction.
		if (interruptWatchData.mActLogHeaderParser.hasGpsData()) {
			if (interruptWatchData.mGpsLogHeaderParser == null) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from GPS Log header.");
				startReceiveGpsData(actLogHeaderParserOnSameStartCalendarF, aCallback);
				return;
			}
			mCurrentGpsLogHeaderParser = interruptWatchData.mGpsLogHeaderParser;
			// GPS Log Data
			int gpsData = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mGpsLogBlockDataParserList);
			final int nextBlockAddressGps = interruptWatchData.mGpsLogBlockDataParserList.isEmpty() ? interruptWatchData.mGpsLogHeaderParser.getFirstBlockAddress() :
					interruptWatchData.mGpsLogBlockDataParserList.get(interruptWatchData.mGpsLogBlockDataParserList.size() - 1).getNextBlockAddress();
			notifyWatchDataTransmitProgress(mTransDataLength += gpsData, mTotalDataLength);
			mCurrentGpsLogBlockDataParserList.addAll(interruptWatchData.mGpsLogBlockDataParserList);
			if (gpsData < interruptWatchData.mGpsLogHeaderParser.getTotalLogDataSize() &&
					(interruptWatchData.mGpsLogBlockDataParserList.isEmpty() || nextBlockAddressGps != 0)) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted GPS Log data.");
				startReadyToGpsTransDataSequence(new IOnFinishListener() {
					@Override
					public void onFinish(boolean success) {
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() ready to gps onFinish success=" + success);
						if (success) {
							startReceiveGpsLogData(actLogHeaderParserOnSameStartCalendarF, interruptWatchData.mGpsLogHeaderParser, aCallback, nextBlockAddressGps);
						} else {
							finish(false);
						}
					}
				});
				return;
			}
		}
		// 全データ受信完了済み
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
		// Everything was already received: mark the record, store it, and report its bit so the
		// record loop skips it.
		final int bit = actLogHeaderParserOnSameStartCalendarF.getBit();
		mActLogGroupHeaderParser.setFinishedForAppTrans(bit);
		startEndOneLogDataCloseSequence(actLogHeaderParserOnSameStartCalendarF, new IOnFinishListener() {
			@Override
			public void onFinish(boolean aSuccess) {
				aCallback.onFinish(bit, aSuccess);
			}
		}, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
	}

	/**
	 * Reports the start to the service, runs the ready sequence, and on success reads the group
	 * header.
	 */
	private void startActAndGpsLog() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startActAndGpsLog() debug=" + mDebugMode);
		mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType);
		startReadyToTransDataSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				// Closes the ready sequence's result record before the next read starts its own.
				mResultInfo.finishWriteAirData();
				if (success) {
					startReceiveActLogGroupHeaderData();
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Opens the main transaction with category 28 and negotiates parameters. The order is: enable
	 * data request notifications, enable convoy notifications, write start transaction, write the
	 * start-state convoy. After the watch's own start transaction, the user is asked unless
	 * mOnConfiguration, then connection parameters and current parameter 2 are exchanged; the
	 * callback gets true only after the second current parameter 2 echo.
	 */
	private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence().");
		mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
		mResultInfo.startWriteAirData((byte) 28);
		mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			// Set once this phase hands off to a close sequence, so late messages are ignored.
			private boolean mClose = false;
			// Tells the first connection parameter echo (the answer to the no-change write) apart
			// from the second (the answer to the requested values).
			private boolean mWriteConvoyConnectionParameterNotChange;
			// Tells the first current parameter 2 echo, which is written back unchanged, apart
			// from the second, which finishes the phase.
			private boolean mWriteConvoyCurrentParameter2All0;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) {
					return;
				}
				Object obj = msg.obj;
				switch (msg.what) {
					case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
						requestWriteConvoyCcc(true);
						break;
					case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
						requestWriteDataRequestSP((byte) 0, (byte) 28);
						break;
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
						// If the watch sends no start state within 5 s, the phase ends as a normal
						// interrupt.
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					case MSG_CHANGED_CONVOY_START_STATE:
						removeMessages(MSG_INTERRUPT_NORMAL);
						RemoteCasioWatchFeaturesService.ConvoyData startState = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							startState = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (startState == null || startState.getKindOfData() != 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid start state data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						mResultInfo.setStartStateReason(startState.getStartReason());
						// State 0 means go ahead; the watch's start transaction notification comes
						// next.
						if (startState.getStartState() == 0) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
							// スタートステータス OK なので、次のメッセージを待つ
						} else {
							// For start reasons 1 and 2 the failure is reported with that reason.
							// The popup flag is set only on the first such refusal of a day,
							// tracked by a time stored in the watch info.
							switch (startState.getStartReason()) {
								case 1:
								case 2:
									WatchInfo watchInfo = getWatchInfo();
									boolean today = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
									if (!today) {
										// 最後に時刻を設定したのと異なる日付であれば転送時刻を更新する
										watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
										updateWatchInfo(watchInfo);
									}
									Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + today);
									notifyWatchDataTransmitCompleted(false, !today, startState.getStartReason());
									break;
							}
							// スタートステータス NG なので、リターンステータスを受け取った事にして終了処理へ
							sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						}
						break;
					// The watch opened the transaction. In configuration mode the transfer starts
					// at once; otherwise the user is asked, with up to 30 s to answer.
					case MSG_CHANGED_DRSP_START_TRANSACTION:
						// スタートトランザクション受信
						if (mOnConfiguration) {
							notifyWatchDataTransmitProgress(0, false);
							mWriteConvoyConnectionParameterNotChange = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
						} else {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataUpdateAsked()");
							mGattClientService.notifyWatchDataTransmitAsked(mDevice, mWatchDataType);
							sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
						}
						break;
					case MSG_CHANGED_CONVOY_FAIL_REASON:
						RemoteCasioWatchFeaturesService.ConvoyData failReason = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							failReason = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (failReason == null || failReason.getKindOfData() != 3) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						// A fail reason with no issue is recorded as ABORT. Either way the close
						// sequence runs without writing a fail reason of its own.
						if (failReason.isFailReasonNoIssue()) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						}
						mClose = true;
						startCloseSequence(aCallback, failReason.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
						break;
					case MSG_USER_TRANS_START:
						// An answer counts only while the prompt timeout is pending, so an answer
						// arriving after the timeout is ignored.
						if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
							removeMessages(MSG_USER_REQUEST_TIMEOUT);
							notifyWatchDataTransmitProgress(0, false);
							mWriteConvoyConnectionParameterNotChange = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
						}
						break;
					case MSG_USER_TRANS_NOT_START:
						if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
							removeMessages(MSG_USER_REQUEST_TIMEOUT);
							sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						}
						break;
					// No answer: report a plain failure, then end normally.
					case MSG_USER_REQUEST_TIMEOUT:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
						notifyWatchDataTransmitCompleted(false, false, -1);
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						break;
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
						// On the first echo, request the transfer values and remember to restore
						// the watch's values when closing. On the second echo, ask for current
						// parameter 2.
						if (mWriteConvoyConnectionParameterNotChange) {
							mWriteConvoyConnectionParameterNotChange = false;
							// 接続パラメータを要望値で更新する
							mIsNeedChangeConnectionParameterOnCloseSequence = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(15000));
						} else {
							mWriteConvoyCurrentParameter2All0 = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromCurrentParameter2());
						}
						break;
					case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:
						RemoteCasioWatchFeaturesService.ConvoyData param2 = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							param2 = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						// Rejects missing data, a wrong kind, an MTU of 0 or less, or a negative
						// sector size.
						if (param2 == null || param2.getKindOfData() != 6 ||
								param2.getCurrentParameterMtuSize() <= 0 || param2.getCurrentParameterDataSizeOf1Sector() < 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						mResultInfo.setMtuSize(param2.getCurrentParameterMtuSize());
						if (mWriteConvoyCurrentParameter2All0) {
							mWriteConvoyCurrentParameter2All0 = false;
							requestWriteConvoy(param2);
						} else {
							// Second echo: keep the parameters for later reads and report success.
							mCurrentParameterData = param2;
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
							aCallback.onFinish(true);
						}
						break;
					// Normal interrupts (timeout, refused start, user refusal) write a fail reason
					// and close as INTERRUPT_NORMAL.
					case MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt normal.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
						break;
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
						mClose = true;
						startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
						break;
				}
			}
		};
		// Starts the chain; every later step is driven by the messages handled above.
		requestWriteDataRequestSPCcc(true);
	}

	// ---------------------------------------------------------------------- startReadyToGpsTransDataSequence (only internal call)

	private void startReadyToGpsTransDataSequence(final IOnFinishListener aCallback) {
		// Opens a second transaction with category 14 for GPS data. It writes start transaction,
		// then start state; the callback gets true when the watch answers with its own start
		// transaction, and the transaction is closed otherwise.
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence().");
		if (mResultInfo == null) {
			mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
		}
		mResultInfo.startWriteAirData((byte) 14);
		// Needs mCurrentParameterData from the ready sequence.
		mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) {
					return;
				}
				Object obj = msg.obj;
				switch (msg.what) {
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					case MSG_CHANGED_CONVOY_START_STATE:
						removeMessages(MSG_INTERRUPT_NORMAL);
						RemoteCasioWatchFeaturesService.ConvoyData startState = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							startState = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (startState == null || startState.getKindOfData() != 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						mResultInfo.setStartStateReason(startState.getStartReason());
						if (startState.getStartState() == 0) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
							// スタートステータス OK なので、次のメッセージを待つ
						} else {
							switch (startState.getStartReason()) {
								case 1:
								case 2:
									WatchInfo watchInfo = getWatchInfo();
									boolean today = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
									if (!today) {
										// 最後に時刻を設定したのと異なる日付であれば転送時刻を更新する
										watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
										updateWatchInfo(watchInfo);
									}
									Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + today);
									notifyWatchDataTransmitCompleted(false, !today, startState.getStartReason());
									break;
							}
							// スタートステータス NG なので、リターンステータスを受け取った事にして終了処理へ
							sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						}
						break;
					// Hands over to the GPS header read, which installs its own handler.
					case MSG_CHANGED_DRSP_START_TRANSACTION: // 転送開始
						mClose = true;
						aCallback.onFinish(true);
						break;
					case MSG_CHANGED_CONVOY_FAIL_REASON:
						RemoteCasioWatchFeaturesService.ConvoyData failReason = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							failReason = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (failReason == null || failReason.getKindOfData() != 3) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						if (failReason.isFailReasonNoIssue()) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						}
						mClose = true;
						startCloseSequence(aCallback, failReason.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
						break;
					case MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt normal.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
						break;
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt abnormal.");
						mClose = true;
						startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
						break;
				}
			}
		};
		requestWriteDataRequestSP((byte) 0, (byte) 14);
	}

	// ---------------------------------------------------------------------- startEndOneLogDataCloseSequence (only internal call)

	private void startEndOneLogDataCloseSequence(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishListener aCallback, boolean needWriteDataRequest, final boolean aHasNeedTransData, final byte[] aLogGroupHeaderAppTransValues) {
		// Ends one record. After GPS data it first writes end transaction for category 14;
		// otherwise it continues at once. The record is then stored, and the log status manager
		// convoy tells the watch whether data remains and which records are done; the watch's echo
		// reports success, while failures and interrupts close through startCloseSequence and
		// report false.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) {
					return;
				}
				Object obj = msg.obj;
				switch (msg.what) {
					// Storing happens here, after the end transaction, so a database failure
					// aborts before the watch is told the record was transferred.
					case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
						// 1本の計測完了
						if (onActivityAndGpsLogReceived(aActLogHeaderParser)) {
							// App転送終了を設定しに行く
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromLogStatusManager(aHasNeedTransData, aLogGroupHeaderAppTransValues));
						} else {
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						}
						break;
					// The watch's echo confirms the status write, and the record is complete.
					case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER:
						mClose = true;
						// Resultを返す
						aCallback.onFinish(true);
						break;
					case MSG_CHANGED_CONVOY_FAIL_REASON:
						RemoteCasioWatchFeaturesService.ConvoyData failReason = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							failReason = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (failReason == null || failReason.getKindOfData() != 3) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						mClose = true;
						if (failReason.isFailReasonNoIssue()) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						}
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								aCallback.onFinish(false);
							}
						}, failReason.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
						break;
					case MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
						mClose = true;
						// The result is set after closing: USER_STOP when the user cancelled,
						// ABORT otherwise.
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								mResultInfo.setSequenceResult(mUserCanceled ?
										WatchDataSequenceResultInfo.SequenceResult.USER_STOP :
										WatchDataSequenceResultInfo.SequenceResult.ABORT);
								aCallback.onFinish(false);
							}
						}, CloseType.INTERRUPT_NORMAL, true);
						break;
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
						mClose = true;
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								aCallback.onFinish(false);
							}
						}, CloseType.INTERRUPT_ABNORMAL, true);
						break;
				}
			}
		};
		// Without a write, the handler is driven as if end transaction had completed.
		if (needWriteDataRequest) {
			requestWriteDataRequestSP((byte) 4, (byte) 14);
		} else {
			mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
		}
	}

	// ---------------------------------------------------------------------- startCloseSequence (only internal call)

	public enum CloseType {
		/**
		 * SUCCESS ends the transaction and every other type aborts it; NO_DATA and
		 * INTERRUPT_ABNORMAL also select the completion reason reported at the end.
		 */
		SUCCESS, NO_DATA, INTERRUPT_NORMAL, INTERRUPT_ABNORMAL
	}

	/**
	 * Closes the main transaction. It optionally writes a fail reason and, once that completes,
	 * waits 3 s if one was written. If parameters were changed it writes no-change and then, on
	 * the echo, the finishing values 380, 400 and 15000. On the next echo it writes end (SUCCESS)
	 * or abort with category 28, then disables convoy and data request notifications, reports
	 * completion, and calls back with whether the type was SUCCESS.
	 */
	void startCloseSequence(final IOnFinishListener aCallback, final CloseType aCloseType, final boolean aWriteFailReason) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence(). type=" + aCloseType +
				", writeFailReason=" + aWriteFailReason + ", isNeedChangeConnectionParameter=" + mIsNeedChangeConnectionParameterOnCloseSequence);
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			// True while waiting for the echo of the no-change write; false for the echo of the
			// finishing values, or when no restore is needed.
			private boolean mWriteConvoyConnectionParameterNotChange;
			private boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) {
					return;
				}
				Object obj = msg.obj;
				switch (msg.what) {
					case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
						requestWriteConvoyCcc(false);
						break;
					case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
						requestWriteConvoyCcc(false);
						break;
					case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
						requestWriteDataRequestSPCcc(false);
						break;
					case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
						mClose = true;
						// The notice depends on the close type and the counters. Abnormal reports
						// -1 with popup, no data reports -3, and an unfinished transfer cancelled
						// by the user repeats the last percent with the cancel flag and reports
						// -2. A complete transfer reports success, and any earlier notice takes
						// precedence because of the latch.
						if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
							notifyWatchDataTransmitCompleted(false, true, -1);
						} else if (aCloseType == CloseType.NO_DATA) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() no data.");
							notifyWatchDataTransmitCompleted(false, true, -3);
						} else if (mTransDataLength < mTotalDataLength && mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
							notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
							notifyWatchDataTransmitCompleted(false, false, -2);
						} else if (mTotalDataLength <= mTransDataLength) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
							notifyWatchDataTransmitCompleted(true, true, -1);
						}
						aCallback.onFinish(aCloseType == CloseType.SUCCESS);
						break;
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
						// Reached directly when no restore is needed, or as the echo of the
						// finishing values.
						if (!mWriteConvoyConnectionParameterNotChange) {
							if (aCloseType == CloseType.SUCCESS) {
								// Transaction END
								requestWriteDataRequestSP((byte) 4, (byte) 28);
							} else {
								// Transaction ABORT
								requestWriteDataRequestSP((byte) 3, (byte) 28);
							}
							break;
						}
						RemoteCasioWatchFeaturesService.ConvoyData param4 = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							param4 = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						// The echo of the no-change write must carry connection parameter data.
						if (param4 == null || param4.getKindOfData() != 4) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() invalid connection parameter data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						mWriteConvoyConnectionParameterNotChange = false;
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
						break;
					case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
						if (aWriteFailReason) {
							// データ送信の停止を3秒待つ
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
							// Blocks the worker thread for 3 s, so no other message of this run is
							// handled meanwhile.
							SystemClock.sleep(3000);
						}
						if (mIsNeedChangeConnectionParameterOnCloseSequence) {
							// 変更しておいた接続パラメータをWatchの値に戻す
							mWriteConvoyConnectionParameterNotChange = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
						} else {
							mWriteConvoyConnectionParameterNotChange = false;
							// Skips the parameter exchange and goes straight to end or abort.
							sendEmptyMessage(MSG_CHANGED_CONVOY_CONNECTION_PARAMETER);
						}
						break;
					// An interrupt while closing stops at once and reports failure without running
					// the remaining steps.
					case MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt normal.");
						mClose = true;
						aCallback.onFinish(false);
						break;
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt abnormal.");
						mClose = true;
						aCallback.onFinish(false);
						break;
				}
			}
		};
		// A successful close writes no fail reason, so it starts at the step after that write.
		if (aCloseType == CloseType.SUCCESS) {
			mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
			return;
		}
		// The fail reason is created with whether the close type is INTERRUPT_NORMAL.
		if (aWriteFailReason) {
			requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(aCloseType == CloseType.INTERRUPT_NORMAL));
		} else {
			mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
		}
	}

	/**
	 * Assembles a read from packets. Fragments are joined until one unit of mOneDataSize payload
	 * plus a two-byte CRC is present; the unit is then checked, bit-inverted and copied into a
	 * sector buffer, and finished sectors are appended to the full result. As an inner class it
	 * reads the outer mDebugMode.
	 */
	public class ReceiveData {
		private static final int DECODE_ONE_DATA_SIZE_256 = 0x100;
		private static final int DECODE_ONE_DATA_SIZE_512 = 0x200;
		/**
		 * Fixed-size result buffer; mAllReceiveDataIndex marks how much of it is filled.
		 */
		private final byte[] mAllReceiveData;
		private final int mSectorSize;
		private final int mOneDataSize;
		private int mAllReceiveDataIndex;
		private byte[] mSectorData = null;
		private int mSectorDataIndex;
		/**
		 * In sector mode onSectorEnd is left to the caller; otherwise a sector is committed as
		 * soon as it is full.
		 */
		private boolean mUseSector;
		/**
		 * Bytes of the unit being assembled across packets.
		 */
		private byte[] mReceivingData = null;

		/**
		 * Non-sector form: the sector is the whole transfer, committed once full.
		 */
		public ReceiveData(int aAllDataSize, int aOneDataSize) {
			this(aAllDataSize, aAllDataSize, aOneDataSize, false);
		}

		/**
		 * Sector form, where the caller ends each sector itself.
		 */
		public ReceiveData(int aAllDataSize, int aSectorSize, int aOneDataSize) {
			this(aAllDataSize, aSectorSize, aOneDataSize, true);
		}

		private ReceiveData(int aAllDataSize, int aSectorSize, int aOneDataSize, boolean aUseSector) {
			mAllReceiveData = new byte[aAllDataSize];
			mAllReceiveDataIndex = 0;
			this.mSectorSize = aSectorSize;
			this.mOneDataSize = aOneDataSize;
			mUseSector = aUseSector;
		}

		/**
		 * Copies a checked unit into the sector buffer, opening a new buffer if none is open. A
		 * unit that would overrun the sector is cut to fit: with 100 bytes left, a 512-byte unit
		 * copies 100.
		 */
		private void registerReceivingData(int aDataLength) {
			if (mSectorData == null) {
				mSectorData = new byte[mSectorSize];
				mSectorDataIndex = 0;
			}
			if (mSectorDataIndex + aDataLength > mSectorData.length) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData over data length. sectorIndex=" + mSectorDataIndex + ", dataLength=" + aDataLength);
				aDataLength = mSectorData.length - mSectorDataIndex;
			}
			System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, aDataLength);
			mSectorDataIndex += aDataLength;
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);

			if (!mUseSector && mSectorData.length <= mSectorDataIndex) {
				onSectorEnd();
			}
		}

		/**
		 * Returns only the filled part, so a short transfer returns fewer bytes than requested.
		 */
		public byte[] getAllData() {
			return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
		}

		public boolean isReceivedAllData() {
			return mAllReceiveData.length <= mAllReceiveDataIndex;
		}

		/**
		 * True when no sector is open: before the first unit, or after a commit or restart.
		 */
		public boolean isSectorEnd() {
			return mSectorData == null;
		}

		/**
		 * 受信したデータの書き込みを行う
		 *
		 * @return 書き込み成否
		 */
		public boolean onReceive(final byte[] aData) {
			// Appends the packet to the pending unit and waits for more until its length minus two
			// reaches mOneDataSize. With a 512-byte unit, packets of 200, 200 and 114 bytes
			// complete it at 514 bytes. Longer input is only logged, and the last two bytes are
			// still taken as the CRC.
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onReceive() data length: " + aData.length);
			if (mReceivingData == null) {
				mReceivingData = Arrays.copyOf(aData, aData.length);
			} else {
				int fromLen = mReceivingData.length;
				mReceivingData = Arrays.copyOf(mReceivingData, fromLen + aData.length);
				System.arraycopy(aData, 0, mReceivingData, fromLen, aData.length);
			}
			int dataLength = mReceivingData.length - 2;
			if (dataLength < mOneDataSize) {
				return true;
			}
			if (dataLength > mOneDataSize) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid data length: " + dataLength);
			}
			// In debug mode, two zero trailing bytes bypass the CRC check; the payload is still
			// inverted and registered.
			if (mDebugMode && mReceivingData[dataLength] == 0 && mReceivingData[mReceivingData.length - 1] == 0) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData no check crc on debug mode.");
				for (int i = 0; i < dataLength; i++) {
					mReceivingData[i] = (byte) ~mReceivingData[i];
				}
				registerReceivingData(dataLength);
				mReceivingData = null;
				return true;
			}

			// The low and high bytes of the CalcCrcApi.calcCrc result must equal the first and second
			// trailing bytes.
			int crc = CalcCrcApi.calcCrc(dataLength, mReceivingData);
			// The CRC is computed over the first dataLength bytes only.
			if ((byte) (crc & 0xFF) == mReceivingData[dataLength] &&
					(byte) ((crc >>> 8) & 0xFF) == mReceivingData[mReceivingData.length - 1]) {
				// CRCチェックOK
				for (int i = 0; i < dataLength; i++) {
					// Each payload byte is bit-inverted before it is kept; the CRC was checked on
					// the bytes as received.
					mReceivingData[i] = (byte) (~mReceivingData[i]);
				}
				registerReceivingData(dataLength);
				mReceivingData = null;
				return true;
			} else {
				// CRCチェック失敗
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData mismatch CRC. crc=" + crc + ", receive=" + CasioLibUtil.toHexString(mReceivingData));
				// On a mismatch the pending bytes are kept; onRestartSector clears them along with
				// the open sector.
				return false;
			}
		}

		/**
		 * Drops the open sector and any pending unit so the sector can be received again from its
		 * start.
		 */
		public void onRestartSector() {
			mSectorData = null;
			mSectorDataIndex = 0;
			mReceivingData = null;
		}

		/**
		 * 受信したセクターデータをAllDataに登録する
		 *
		 * @return 登録成否
		 */
		public boolean onSectorEnd() {
			// Commits the open sector to the result and returns false when no sector is open. A
			// sector that is not full is accepted only if it reaches the end of the result. For
			// example, with a 4096-byte total, 3072 filled and 512 bytes in a 1024-byte sector,
			// 4096 > 3584 rejects it.
			if (mSectorData == null) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onSectorEnd() sector data is null.");
				return false;
			}
			if (mSectorData.length > mSectorDataIndex && mAllReceiveData.length > mAllReceiveDataIndex + mSectorDataIndex) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid sector size. sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex +
						", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
				return false;
			}
			// Copies the whole sector buffer, but never past the end of the result.
			int len = Math.min(mSectorData.length, mAllReceiveData.length - mAllReceiveDataIndex);
			System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, len);
			mAllReceiveDataIndex += len;
			mSectorData = null;
			mSectorDataIndex = 0;
			return true;
		}
	}

	/**
	 * Per-record completion: the bit handled (or -1 when no record was resumed) and whether it
	 * succeeded.
	 */
	public interface IOnFinishReceiveSingleBitCallback {
		void onFinish(int aBit, boolean aSuccess);
	}
}
