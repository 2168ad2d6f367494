/*
 * Downloads log and point-memory records from a connected watch through a data-request (DRSP)
 * characteristic and a convoy characteristic. Once a connection process token is granted, every
 * step runs on one private HandlerThread, and each phase installs its own Handler as
 * mCurrentHandler. WatchFeatureServiceListener turns write acknowledgements and notifications into
 * message codes for that handler, and the user-interface callbacks post the user's answers to it.
 * The phases run in order: a ready sequence, the header read parsed by
 * LogAndPointMemoryHeaderParser, reads of the selected logs and then the point memory, and a close
 * sequence. finish() tears all of this down and calls the owner's callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.TimeDataType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo.SequenceResult;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

public class WatchDataForLogReceiver {

	/**
	 * The transmit-ask and cancel callbacks compare against this type as well as the device, so
	 * requests for other data kinds are ignored. The same type tags every progress or completion
	 * notification and every saved file.
	 */
	private static final WatchDataType WATCH_DATA_TYPE =
			WatchDataType.LOG_AND_POINT_MEMORY;
	
	/**
	 * Package-private. Here it bounds the wait for the watch's start-state notification after the
	 * start state is written. When it expires, the ready sequence ends as a normal interrupt.
	 */
	static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Armed as a delayed MSG_INTERRUPT_ABNORMAL after every DRSP, convoy and CCC write.
	 * callHandler removes it when any acknowledgement or notification arrives, so only 10 s with
	 * no traffic aborts the phase.
	 */
	private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
	
	/**
	 * Time the user has to answer the transmit question. On expiry the ready sequence reports
	 * completion with reason -1 and closes as a normal interrupt.
	 */
	private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Codes 1-15 acknowledge writes this class issues. The request methods queue the expected code
	 * in WatchFeatureServiceListener before writing, and the write callback pops it again.
	 */
	private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE              =   1;
	private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE             =   2;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE            =   3;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE           =   4;
	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION       =   5;
	private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION       =   6;
	private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION         =   7;
	private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR          =   8;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END =   9;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL=  10;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA   =  11;
	private static final int MSG_FINISH_WRITE_CONVOY_START_STATE           =  12;
	private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER  =  13;
	private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER     =  14;
	private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON           =  15;

	/**
	 * Codes 50-58 come from watch notifications mapped in onChangedDataRequestSP and
	 * onChangedConvoy. The convoy codes carry the parsed ConvoyData in Message.obj.
	 */
	private static final int MSG_CHANGED_DRSP_START_TRANSACTION        =    50;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END  =    51;
	private static final int MSG_CHANGED_DRSP_RESTART_SECTOR           =    52;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA    =    53;
	private static final int MSG_CHANGED_CONVOY_START_STATE            =    54;
	private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER   =    55;
	private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER      =    56;
	private static final int MSG_CHANGED_CONVOY_AIR_DATA               =    57;
	private static final int MSG_CHANGED_CONVOY_FAIL_REASON            =    58;

	/**
	 * User-facing events: the 30 s answer timeout and the yes or no answer posted by
	 * onWatchDataTransmitAskResult.
	 */
	private static final int MSG_USER_REQUEST_TIMEOUT    =   90;
	private static final int MSG_USER_TRANS_START        =   91;
	private static final int MSG_USER_TRANS_NOT_START    =   92;
	
	/**
	 * MSG_INTERRUPT_ABNORMAL serves three purposes: it is the sentinel the listener's getters
	 * return when no callback is expected, it is the delayed write timeout, and it is an abort.
	 * Both interrupt codes end the current phase.
	 */
	private static final int MSG_INTERRUPT_NORMAL      =   98;
	private static final int MSG_INTERRUPT_ABNORMAL    =   99;
	
	/**
	 * These words form the last part of each saved file name and are chosen in getFileNameSuffix.
	 */
	private static final String NAME_STATE_SUCCESS	= "success";
	private static final String NAME_STATE_CANCEL		= "cancel";
	private static final String NAME_STATE_FAIL	= "fail";
	
	private static final String NAME_DATA_LOG_HEADER	= "header";
	private static final String NAME_DATA_LOG_DATA	= "data";
	private static final String NAME_DATA_POINT_MEMORY	= "point";
	
	/**
	 * Formats the moment the token task runs. Every file of one download therefore shares the same
	 * prefix, down to the minute.
	 */
	private static final String START_TIME_FORMAT	= "yyyyMMddHHmm";	
	
	/**
	 * The header block is read as one non-sectored transfer of 0x2000 bytes starting at watch
	 * address 0x1000. LogAndPointMemoryHeaderParser indexes the block relative to that start.
	 */
	private static final int READ_HEADER_ADDRESS	= 0x1000;
	private static final int READ_HEADER_ALL_DATA_SIZE	= 0x2000;
	/**
	 * The value MAX_LOG_NUM + 1 (21) is used internally to mean the point-memory step.
	 */
	private static final int MAX_LOG_NUM	= 20;	// 1-20
	
	private final BluetoothDevice		mDevice;
	private final DeviceType			mDeviceType;
	private final ConnectWatchClient	mConnectWatchClient;
	private final GattClientService		mGattClientService;
	/**
	 * When true, the ready sequence skips asking the user. The close sequence then writes back the
	 * connection parameter the watch reported, instead of a finishing one.
	 */
	private final boolean				mOnConfiguration;
	private final RemoteCasioWatchFeaturesService	mWatchFeaturesService;
	private final IOnFinishListener				mCallback;
	
	/**
	 * Set once the token is granted, and joined by getFileNamePrefix for every file of this
	 * download.
	 */
	private String	mWatchName;
	private String	mStartTimeStr;
	
	/**
	 * Looper of the HandlerThread created in the token task. Every phase handler is bound to it,
	 * so their handleMessage calls never overlap; finish() quits it.
	 */
	private volatile Looper mHandlerThreadLooper;
	/**
	 * Held from the token grant until finish(), which releases it and clears the field.
	 */
	private ConnectionProcessToken	mConnectionProcessToken		= null;
	/**
	 * Built from the header block. It is null before the block arrives and after finish(), which
	 * is why onSelectLogHeaderAndTransmit aborts when it finds null.
	 */
	private LogAndPointMemoryHeaderParser	mHeaderParser		= null;
	/**
	 * Last validated current-parameter notification of the ready sequence. startReceiveData reads
	 * its MTU, so it must be set before any data read.
	 */
	ConvoyData mCurrentParameterData		= null;
	
	/**
	 * Byte counts behind the progress percentage. mTotalDataLength is the size of the selected
	 * logs plus the point memory. mTransDataLength grows by one whole item each time an item
	 * finishes.
	 */
	private long	mTotalDataLength		= 0;
	private long	mTransDataLength		= 0;
	/**
	 * Holds the last percentage sent, so that a cancel can be reported at that same value.
	 */
	private int		mLastNotifyProgress		= 0;
	
	/**
	 * Set by the cancel request. Package-private; read here to name failed files as cancel and to
	 * report a user cancel in the close sequence.
	 */
	volatile boolean	mUserCanceled		= false;
	/**
	 * One-shot guard: notifyWatchDataTransmitCompleted reaches GattClientService at most once per
	 * instance, whichever path finishes first. Nothing in this class resets it.
	 */
	private volatile boolean					mNotifyCompleteEvent	= false;
	/**
	 * Handler of the phase that is running now. Each phase replaces it, and listener and user
	 * callbacks post to whichever handler is current when they fire.
	 */
	private volatile Handler	mCurrentHandler			= null;
	/**
	 * Created by startReadyToTransDataSequence and registered with the analytics server. Each read
	 * marks its start and its finish on it.
	 */
	volatile WatchDataSequenceResultInfo	mResultInfo		= null;

	private WatchFeatureServiceListener mWatchFeatureServiceListener	= new WatchFeatureServiceListener();

	/**
	 * Entry points for user decisions. The object is registered in the token task and removed in
	 * finish().
	 */
	private final WatchDataUserInterfaceBase mWatchDataUserInterface =
			new WatchDataUserInterfaceBase() {

				@Override
				public void onWatchDataTransmitAskResult(
						BluetoothDevice aDevice, WatchDataType aDataType,
						boolean aResult) {
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult()"
							+ " device=" + aDevice
							+ ", type=" + aDataType
							+ ", transmit=" + aResult);

					// Answers for other data types or for other devices are dropped.
					if(aDataType != WATCH_DATA_TYPE
							|| !mDevice.equals(aDevice)) {
						return;
					}

					// The answer is posted rather than handled here. The ready-sequence handler
					// can then check, on its own thread, whether its user timeout is still
					// pending.
					Handler handler = mCurrentHandler;
					if(handler != null) {
						if(aResult) {
							handler.sendEmptyMessage(MSG_USER_TRANS_START);
						}
						else {
							// user '転送しない'
							handler.sendEmptyMessage(MSG_USER_TRANS_NOT_START);
						}
					}
				}

				@Override
				public void onWatchDataTransmitCancelRequest(
						BluetoothDevice aDevice, WatchDataType aDataType) {
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest()"
							+ " device=" + aDevice
							+ ", type=" + aDataType);

					if(aDataType != WATCH_DATA_TYPE
							|| !mDevice.equals(aDevice)) {
						return;
					}

					// Only the flag is set and nothing is posted; code that reads mUserCanceled
					// sees the cancel from then on.
					mUserCanceled = true;
				}

				@Override
				public void onSelectLogHeaderAndTransmit(
						BluetoothDevice aDevice, List<Calendar> aHeaderList) {
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit()"
							+ " device=" + aDevice
							+ ", date-list=" + aHeaderList);

					// There is no data-type check here, so any selection for this device starts
					// the log read.
					if(mDevice.equals(aDevice)) {
						// Without a parsed header the chosen dates can't be mapped to log numbers,
						// so the download ends as failed.
						if(mHeaderParser == null) {
							Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit()"
									+ " header parser is null.");
							
							finish(false);
							return;
						}
						
						// ログメモリ受信開始
						startReceiveLogData(aHeaderList);
					}
				}
			};
	
	/**
	 * Translates callbacks of RemoteCasioWatchFeaturesService into messages for mCurrentHandler.
	 * Each write is matched to its acknowledgement by order. CCC writes share a single slot; DRSP
	 * writes and convoy writes each use a FIFO list, so the first acknowledgement takes the code
	 * of the oldest write still waiting.
	 */
	public class WatchFeatureServiceListener extends RemoteWatchFeatureServiceListenerBase
	{
		/**
		 * Reset to MSG_INTERRUPT_ABNORMAL on every read. The CCC write callbacks can therefore
		 * recognise an acknowledgement nobody asked for and ignore it.
		 */
		private volatile int mOneTimeWriteCccCallbackMsg	= MSG_INTERRUPT_ABNORMAL;
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList =
				new ArrayList<Integer>();
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList =
				new ArrayList<Integer>();
		private final Object mCallbackMsgLock = new Object();

		public void setOneTimeWriteCccCallbackMsg(int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteCccCallbackMsg = aMsg;
			}
		}

		public int getOneTimeWriteCccCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int msg = mOneTimeWriteCccCallbackMsg;
				mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return msg;
			}
		}
		
		public void setOneTimeWriteDataRequestSPCallbackMsg(int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteDataRequestSPCallbackMsgList.add(aMsg);
			}
		}
		
		public int getOneTimeWriteDataRequestSPCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				// An empty list means an acknowledgement arrived with no write outstanding.
				// MSG_INTERRUPT_ABNORMAL is returned, and callHandler logs it and aborts the
				// phase.
				return !mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()
						? mOneTimeWriteDataRequestSPCallbackMsgList.remove(0).intValue()
						: MSG_INTERRUPT_ABNORMAL;
			}
		}

		public void setOneTimeWriteConvoyCallbackMsg(int aMsg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteConvoyCallbackMsgMsgList.add(aMsg);
			}
		}

		public int getOneTimeWriteConvoyCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				return !mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()
						? mOneTimeWriteConvoyCallbackMsgMsgList.remove(0).intValue()
						: MSG_INTERRUPT_ABNORMAL;
			}
		}
		
		private void callHandler(int aState, int aMsg) {
			callHandler(aState, aMsg, null);
		}

		/**
		 * First cancels any pending MSG_INTERRUPT_ABNORMAL, which includes the 10 s timeout armed
		 * by the request method. It then posts the code on success, or MSG_INTERRUPT_ABNORMAL on a
		 * GATT error. When no handler is installed the event is dropped.
		 */
		private void callHandler(int aState, int aMsg, Object aObj) {
			if(aMsg == MSG_INTERRUPT_ABNORMAL) {
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - callHandler interrupt abnormal.");
			}
			// Read once into a local, because another thread may replace mCurrentHandler between
			// the null check and the send.
			Handler handler = mCurrentHandler;
			if(handler != null) {
				
				handler.removeMessages(MSG_INTERRUPT_ABNORMAL);

				if(aState == BluetoothGatt.GATT_SUCCESS) {
					if(aObj == null) {
						handler.sendEmptyMessage(aMsg);
					}
					else {
						handler.sendMessage(
								handler.obtainMessage(aMsg, aObj));
					}
				}
				else {
					Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver is failed. "
							+ "what=" + aMsg);

					handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				}
			}
		}
		
		private WatchFeatureServiceListener() {
			super();
		}

		@Override
		public void onChangedDataRequestSP(
				byte aCommand, byte aCategory, int dummyAddress, int dummySize) {
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedDataRequestSP"
					+ " commands=" + aCommand
					+ ", categories=" + CasioLibUtil.toHexString(aCategory));
			
			int msg = MSG_INTERRUPT_ABNORMAL;
			// Category 14 is written by the ready and close sequences, 15 by the header read and
			// 16 by the log and point reads. For these, commands 0, 9, 6 and 7 map to start,
			// all-data confirmation, sector restart and sector end. Anything else becomes
			// MSG_INTERRUPT_ABNORMAL, which aborts the phase.
			if(aCategory == 14
					|| aCategory == 15
					|| aCategory == 16) {
				if (aCommand == 0) {
					msg = MSG_CHANGED_DRSP_START_TRANSACTION;
				}
				else if (aCommand == 9) {
					msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
				}
				else if (aCommand == 6) {
					msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
				}
				else if (aCommand == 7) {
					msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
				}
			}
			
			callHandler(BluetoothGatt.GATT_SUCCESS, msg);
		}

		@Override
		public void onChangedConvoy(byte[] value) {
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedConvoy"
					+ " value=" + CasioLibUtil.toHexString(value));

			// The whole ConvoyData travels as Message.obj, so handlers can recheck its kind and
			// read its fields. Kind 5 maps to MSG_CHANGED_CONVOY_AIR_DATA, which the ready and
			// close handlers here ignore.
			ConvoyData data = new ConvoyData(value);
			byte kindOfData = data.getKindOfData();
			int msg;
			switch (kindOfData) {
			case 0:
				msg = MSG_CHANGED_CONVOY_START_STATE;
				break;
			case 2:
				msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
				break;
			case 4:
				msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
				break;
			case 3:
				msg = MSG_CHANGED_CONVOY_FAIL_REASON;
				break;
			case 5:
				msg = MSG_CHANGED_CONVOY_AIR_DATA;
				break;
			default:
				msg = MSG_INTERRUPT_ABNORMAL;
				break;
			}

			callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
		}
		
		@Override
		public void onWriteDataRequestSP(int status) {

			int msg =  getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSP"
					+ " state=" + status
					+ ", msg=" + msg);

			// An abort write counts as succeeded whatever its status. The close sequence therefore
			// goes on to disable notifications instead of stopping on MSG_INTERRUPT_ABNORMAL.
			if(msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
				status = BluetoothGatt.GATT_SUCCESS;
			}
			
			callHandler(status, msg);
		}

		@Override
		public void onWriteDataRequestSPCcc(int status) {

			int msg =  getOneTimeWriteCccCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSPCcc"
					+ " state=" + status
					+ ", msg=" + msg);

			// When no CCC write was requested, the slot holds MSG_INTERRUPT_ABNORMAL and the
			// callback is dropped rather than aborting the phase.
			if(msg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(status, msg);
			}
		}

		@Override
		public void onWriteConvoy(int status) {

			int msg =  getOneTimeWriteConvoyCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoy"
					+ " state=" + status
					+ ", msg=" + msg);

			callHandler(status, msg);
		}

		@Override
		public void onWriteConvoyCcc(int status) {

			int msg =  getOneTimeWriteCccCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoyCcc"
					+ " state=" + status
					+ ", msg=" + msg);

			if(msg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(status, msg);
			}
		}
	}
	
	/**
	 * Turns byte counts into a whole percentage clamped to 0..100; for example, 3,000 of 12,000
	 * bytes gives 25. The product is computed in long. A total of zero or less sends nothing,
	 * which also avoids dividing by zero.
	 */
	private void notifyWatchDataTransmitProgress(
			long current,
			long max) {
		if(max <= 0) {
			return;
		}
		
		int progress = Math.max(0, (int)(current * 100 / max));
		progress = Math.min(progress, 100);
		notifyWatchDataTransmitProgress(progress, false);
	}

	/**
	 * Shortcut for commands that carry no address or size.
	 */
	void requestWriteDataRequestSP(byte aCommand, byte aCategory) {
		requestWriteDataRequestSP(aCommand, aCategory, 0, 0);
	}

	/**
	 * Maps each chosen header date to a log number and keeps only enabled logs. It sums their byte
	 * lengths plus the point memory, then reads the logs in list order and the point memory last.
	 * A date that matches no header (-1) or a disabled log is skipped silently; a repeated date
	 * adds its log twice.
	 */
	private void startReceiveLogData(List<Calendar> aHeaderList) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData()"
				+ " headerList=" + aHeaderList);

		LogAndPointMemoryHeaderParser parser = mHeaderParser;
		List<Integer> targetLogNumList = new ArrayList<Integer>();
		long totalDataLength = 0;
		for(Calendar cal : aHeaderList) {
			int logNum = parser.getLogNumEquealsOpenCalendar(cal);
			if(1 <= logNum && parser.isEnableLog(logNum)) {
				totalDataLength += parser.getLogTotalLength(logNum);
				targetLogNumList.add(logNum);
			}
		}

		if(parser.isEnablePointMemory()) {
			totalDataLength += parser.getPointMemoryTotalLength();
		}

		// Replaces the provisional header-time total, which covered all enabled data, with the
		// size of what was actually chosen. Progress and the close sequence's end-transaction
		// choice then follow the selection.
		mTotalDataLength = totalDataLength;
		if(totalDataLength > 0) {
			// mTransDataLength was reset to 0 when the header arrived, so this first report is 0%.
			notifyWatchDataTransmitProgress(mTransDataLength, totalDataLength);
			startReceiveLogData(targetLogNumList.iterator());
			return;
		}

		// 受信対象のデータがない場合は、空で通知して終了する
		mGattClientService.notifyWatchDataTransmitNoData(mDevice, WATCH_DATA_TYPE);
		mGattClientService.notifyLogAndPointMemoryDataReceived(
				mDevice, new ArrayList<LogDataInfo>(), new ArrayList<PointMemoryDataInfo>());
		// The close still runs as SUCCESS. With mTotalDataLength 0 it ends only the category-14
		// transaction, and no second completion is sent.
		startCloseSequence(new IOnFinishListener() {

			@Override
			public void onFinish(boolean aSucceeded) {
				finish(aSucceeded);
			}
		}, CloseType.SUCCESS, false);
	}

	/**
	 * Maps the DRSP command to the acknowledgement code it expects. The code is queued before
	 * writing, so an acknowledgement arriving on another thread finds it, and then the 10 s
	 * timeout is armed. A command outside 0, 3, 4, 6, 7, 8 and 9 aborts the phase at once without
	 * writing.
	 */
	void requestWriteDataRequestSP(byte aCommand, byte aCategory,
			int aAddress, int aSize) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteWFSDataRequestSP()"
				+ " commands=" + aCommand);

		int msg;
		Handler handler = mCurrentHandler;
		switch (aCommand) {
		case 0:
			msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
			break;
		case 3:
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
			Log.w(Tag.BLUETOOTH, "unknown commands."
					+ " commands=" + aCommand);

			handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}

		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
		mWatchFeaturesService.writeCasioDataRequestSP(aCommand, aCategory,
				aAddress, aSize);
		
		// If the acknowledgement has already arrived and its message still waits in the queue,
		// callHandler has already cleared timeouts, so a timeout armed now would be left stale.
		// The timeout is therefore armed only while that message is not queued.
		if(!handler.hasMessages(msg)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Stores the percentage in mLastNotifyProgress, so that a later user cancel is reported at the
	 * same value.
	 */
	private void notifyWatchDataTransmitProgress(
			int aProgress,
			boolean aCanceled) {
		
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataProgress()"
				+ " progress=" + aProgress
				+ ", canceled=" + aCanceled);

		mLastNotifyProgress = aProgress;
		mGattClientService.notifyWatchDataTransmitProgressUpdated(
				mDevice, WATCH_DATA_TYPE, aProgress, aCanceled);
	}

	
	/**
	 * Reads one item per call and chains itself through task. It takes the next log from the
	 * iterator, or, once the iterator is empty, the point memory under number 21. After the point
	 * memory, the close sequence runs as SUCCESS.
	 */
	private void startReceiveLogData(
			final Iterator<Integer> aTargetLogNumIterator) {

		int checkLogNum;
		if(aTargetLogNumIterator.hasNext()) {
			checkLogNum = aTargetLogNumIterator.next().intValue();
		}
		else {
			// MAX_LOG_NUM + 1 makes IS_LOG_DATA false, which selects the point-memory branch
			// below.
			checkLogNum = MAX_LOG_NUM + 1;
		}
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData()"
				+ " logNum=" + checkLogNum);
		
		final int targetLogNum = checkLogNum;
		final LogAndPointMemoryHeaderParser parser = mHeaderParser;
		final boolean IS_LOG_DATA = targetLogNum <= MAX_LOG_NUM;
		
		// Byte count requested in the start transaction and added to mTransDataLength after a
		// success. For example, a header with 100 records of 32 bytes gives 3,200.
		final int totalDataLength = IS_LOG_DATA
				? parser.getLogTotalLength(targetLogNum)
				: parser.getPointMemoryTotalLength();
		
		// Continuation after the current item: either another log round, or the close sequence
		// once the point memory is done or skipped.
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {

				if(IS_LOG_DATA) {
					startReceiveLogData(aTargetLogNumIterator);
				}
				else {
					startCloseSequence(new IOnFinishListener() {
						
						@Override
						public void onFinish(boolean aSucceeded) {
							finish(aSucceeded);
						}
					}, CloseType.SUCCESS, false);
				}
			}
		};
		
		// Logs from the iterator were already filtered as enabled. The check matters for the
		// point-memory step, which is skipped when disabled or empty.
		if(IS_LOG_DATA
				? parser.isEnableLog(targetLogNum)
				: parser.isEnablePointMemory()) {
			
			startReceiveData(new IOnFinishReceiveDataListener() {
				
				@Override
				public void onFinish(boolean aSucceeded, byte[] aData) {
					
					// The raw bytes are saved whether or not the read succeeded; the file suffix
					// records success, cancel or fail.
					WatchDataManager.saveNewBinaryData(
							mGattClientService,
							aData, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(),
							IS_LOG_DATA
									? getFileNameSuffixForLogData(targetLogNum, aSucceeded)
									: getFileNameSuffix(NAME_DATA_POINT_MEMORY, aSucceeded));
					
					mResultInfo.finishWriteAirData();
					if(aSucceeded) {
						if(IS_LOG_DATA) {
							notifyLogDataReceived(
									parser.getLogHeaderDataInfo(targetLogNum),
									aData);
						}
						else {
							notifyPointMemoryDataReceived(
									parser.getPointMemoryDataCount(),
									aData);
						}
						
						// Progress grows by the item's header-derived length, not by the bytes
						// actually copied, so the next item's percentages start from a whole-item
						// boundary.
						mTransDataLength += totalDataLength;
						
						task.run();
					}
					else {
						// One failed item ends the whole download; items still left in the
						// iterator are not read.
						finish(false);
					}
				}
				
			}, (byte)16, 
			IS_LOG_DATA
					? parser.getLogAddress(targetLogNum)
					: parser.getPointMemoryAddress(),
			totalDataLength, true);

		}
		else {
			task.run();
		}
	}
	
	/**
	 * 日時とwatch名からファイル名を取得
	 * @return ファイル名prefix
	 */
	private String getFileNamePrefix()
	{
		// For example, watch name W and start string S give W_S, to which getFileNameSuffix
		// appends text such as _header_success.
		return mWatchName + "_" +
				mStartTimeStr;

	}
	
	/**
	 * A failed read is named cancel if the user asked to cancel, and fail otherwise. For example,
	 * a failed read of log 3 after a cancel gives _data3_cancel.
	 */
	private String getFileNameSuffix(String aFileType, boolean aSucceeded) {
		return "_" + aFileType + "_"
				+ (aSucceeded ? NAME_STATE_SUCCESS
						: mUserCanceled
								? NAME_STATE_CANCEL
								: NAME_STATE_FAIL);
	}
	
	private String getFileNameSuffixForLogData(int aLogNum, boolean aSucceeded) {
		return getFileNameSuffix(NAME_DATA_LOG_DATA + String.valueOf(aLogNum), aSucceeded);
	}

	private WatchInfo getWatchInfo() {
		return mGattClientService.getWatchInfo(mDevice);
	}
	
	/**
	 * Ends the download in this order: report completion, unless one was already sent; drop the
	 * parser; quit the looper, which discards any queued or delayed messages; unregister both
	 * listeners; release the token. mCallback is called only after all of these.
	 */
	private void finish(boolean aSucceeded) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - finish()"
				+ " success=" + aSucceeded);
		
		notifyWatchDataTransmitCompleted(aSucceeded, false, -1, null);
		
		mHeaderParser = null;
		mHandlerThreadLooper.quit();

		mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
		mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		
		if(mConnectionProcessToken != null) {
			mConnectionProcessToken.releaseToken();
			mConnectionProcessToken = null;
		}
		
		mCallback.onFinish(aSucceeded);
	}
	
	/**
	 * Splits a log's bytes into mDataCount records of mDataSize bytes each and reports them in one
	 * call with an empty point list. Each record needs at least 32 bytes: year, little-endian, in
	 * bytes 1-2; month through second in 3-7; latitude and longitude as little-endian doubles at 8
	 * and 16; altitude float at 24; pressure at 28; temperature at 30.
	 */
	private void notifyLogDataReceived(
			LogHeaderDataInfo aHeaderData,
			byte[] aData) {
		
		if(aHeaderData == null) {
			Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived()"
					+ " header data is null.");

			return;
		}
		
		if(aData == null) {
			Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived()"
					+ " data is null.");

			return;
		}
		
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived()"
				+ " count=" + aHeaderData.mDataCount
				+ ", size=" + aHeaderData.mDataSize);
		
		List<LogDataInfo> logList = new ArrayList<WatchDataUserInterfaceBase.LogDataInfo>();
		for(int i = 0; i < aHeaderData.mDataCount; i++) {
			int offset = aHeaderData.mDataSize * i;
			// A buffer that is too short stops parsing, and the records parsed so far are still
			// reported. For example, with mDataSize 32 the third record (i = 2) starts at 64 and
			// needs at least 96 bytes.
			if(aData.length < offset + 32) {
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived()"
						+ " invalid data length."
						+ " length=" + aData.length
						+ ", HeaderCount=" + aHeaderData.mDataCount
						+ ", size=" + aHeaderData.mDataSize
						+ ", count=" + i);

				break;
			}
			
			
			LogDataInfo info = new LogDataInfo();
			info.mLogHeaderDate = aHeaderData.mDate;

			int year = (aData[offset + 1] & 0xFF) | (aData[offset + 2] & 0xFF) << 8;
			int month = aData[offset + 3] & 0xFF;
			int day = aData[offset + 4] & 0xFF;
			int hour = aData[offset + 5] & 0xFF;
			int minute = aData[offset + 6] & 0xFF;
			int second = aData[offset + 7] & 0xFF;
			
			Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(0L);
			// Calendar months are zero-based, so the stored month 1..12 is shifted down by one.
			cal.set(year, month - 1, day, hour, minute, second);
			info.mDate = cal;
			
			info.mLatitude = ByteBuffer.wrap(aData, offset + 8, 8).order(
					ByteOrder.LITTLE_ENDIAN).getDouble();

			info.mLongitude = ByteBuffer.wrap(aData, offset + 16, 8).order(
					ByteOrder.LITTLE_ENDIAN).getDouble();
			
			int flagOffset = offset + 24;
			// The byte patterns tested here and below mark a missing value. In that case the field
			// is not assigned.
			if(!(aData[flagOffset    ] == (byte)0xFF // Altitude
					&& aData[flagOffset + 1] == (byte)0xFF
					&& aData[flagOffset + 2] == (byte)0xFF
					&& aData[flagOffset + 3] == (byte)0x7F)) {
				info.mAltitude = ByteBuffer.wrap(aData, flagOffset, 4).order(
						ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			
			flagOffset = offset + 28;
			if(!(aData[flagOffset    ] == (byte)0xFF // Pressure
					&& aData[flagOffset + 1] == (byte)0x7F)) {
				// Masking with 0xFFFF reads pressure as unsigned 0..65535, while temperature below
				// stays a signed short.
				info.mPressure = ByteBuffer.wrap(aData, flagOffset, 2).order(
						ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
			}
			
			flagOffset = offset + 30;
			if(!(aData[flagOffset    ] == (byte)0xFF // Temperature
					&& aData[flagOffset + 1] == (byte)0x7F)) {
				info.mTemperature = ByteBuffer.wrap(aData, flagOffset, 2).order(
						ByteOrder.LITTLE_ENDIAN).getShort();
			}
			
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived()"
					+ " logDataInfo=" + info);
			
			logList.add(info);
		}
		
		mGattClientService.notifyLogAndPointMemoryDataReceived(
				mDevice, logList, new ArrayList<PointMemoryDataInfo>());
	}
	
	/**
	 * Reports, in log-number order, the header info of every enabled log 1..20 whose header lies
	 * inside the block; the list may be empty. The dates sent here are the fields
	 * getLogNumEquealsOpenCalendar later compares against the user's selection.
	 */
	private void notifyLogHeaderDataReceived() {
		
		LogAndPointMemoryHeaderParser parser = mHeaderParser;
		List<LogHeaderDataInfo> list = new ArrayList<WatchDataUserInterfaceBase.LogHeaderDataInfo>();
		
		for(int i = 1; i <= MAX_LOG_NUM; i++) {
			
			if(!parser.isEnableLog(i)) {
				continue;
			}
			
			LogHeaderDataInfo logHeaderData = parser.getLogHeaderDataInfo(i);
			if(logHeaderData != null) {
				list.add(logHeaderData);
			}
		}
		
		// ログヘッダ情報通知
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogHeaderDataReceived()"
				+ " headerList=" + list);

		mGattClientService.notifyLogHeaderDataReceived(mDevice, list);
	}
	
	/**
	 * Uses the log-record layout, but each record is ONE_POINT_MEMORY_DATA_SIZE (35) bytes and
	 * every field after the date sits one byte later: latitude at 9, longitude at 17, altitude at
	 * 25, pressure at 29 and temperature at 31. An icon id sits at 33. The record count comes from
	 * the header, not from the data length.
	 */
	private void notifyPointMemoryDataReceived(
			int aHeaderCount,
			byte[] aData) {
		
		if(aData == null) {
			Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived()"
					+ " data is null.");

			return;
		}
		
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived()"
				+ " count=" + aHeaderCount);

		List<PointMemoryDataInfo> list = new ArrayList<WatchDataUserInterfaceBase.PointMemoryDataInfo>();
		for(int i = 0; i < aHeaderCount; i++) {
			
			int offset = LogAndPointMemoryHeaderParser.ONE_POINT_MEMORY_DATA_SIZE * i;

			// Requires offset + 34 bytes, which is enough for the icon byte at offset + 33. For
			// example, the second record (offset 35) needs 69 bytes.
			if(aData.length < offset + LogAndPointMemoryHeaderParser.ONE_POINT_MEMORY_DATA_SIZE
					- 1) {
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived()"
						+ " invalid data length."
						+ " length=" + aData.length
						+ ", HeaderCount=" + aHeaderCount
						+ ", count=" + i);

				break;
			}
			
			PointMemoryDataInfo info = new PointMemoryDataInfo();

			int year = (aData[offset + 1] & 0xFF) | (aData[offset + 2] & 0xFF) << 8;
			int month = aData[offset + 3] & 0xFF;
			int day = aData[offset + 4] & 0xFF;
			int hour = aData[offset + 5] & 0xFF;
			int minute = aData[offset + 6] & 0xFF;
			int second = aData[offset + 7] & 0xFF;
			
			Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(0L);
			cal.set(year, month - 1, day, hour, minute, second);
			info.mDate = cal;
			
			info.mLatitude = ByteBuffer.wrap(aData, offset + 9, 8).order(
					ByteOrder.LITTLE_ENDIAN).getDouble();

			info.mLongitude = ByteBuffer.wrap(aData, offset + 17, 8).order(
					ByteOrder.LITTLE_ENDIAN).getDouble();
			
			int flagOffset = offset + 25;
			if(!(aData[flagOffset    ] == (byte)0xFF // Altitude
					&& aData[flagOffset + 1] == (byte)0xFF
					&& aData[flagOffset + 2] == (byte)0xFF
					&& aData[flagOffset + 3] == (byte)0x7F)) {
				info.mAltitude = ByteBuffer.wrap(aData, flagOffset, 4).order(
						ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			
			flagOffset = offset + 29;
			if(!(aData[flagOffset    ] == (byte)0xFF // Pressure
					&& aData[flagOffset + 1] == (byte)0x7F)) {
				info.mPressure = ByteBuffer.wrap(aData, flagOffset, 2).order(
						ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
			}
			
			flagOffset = offset + 31;
			if(!(aData[flagOffset    ] == (byte)0xFF // Temperature
					&& aData[flagOffset + 1] == (byte)0x7F)) {
				info.mTemperature = ByteBuffer.wrap(aData, flagOffset, 2).order(
						ByteOrder.LITTLE_ENDIAN).getShort();
			}
			
			info.mIconID = aData[offset + 33] & 0xFF;
			
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived()"
					+ " logDataInfo=" + info);

			list.add(info);
		}
		
		mGattClientService.notifyLogAndPointMemoryDataReceived(
				mDevice, new ArrayList<LogDataInfo>(), list);
	}
	
	/**
	 * Follows the same pattern as requestWriteDataRequestSP, for the convoy characteristic. The
	 * kind byte chooses the expected acknowledgement: 0 start state, 2 current parameter, 3 fail
	 * reason, 4 connection parameter. That code is queued before the write, and the 10 s timeout
	 * is armed. Any other kind aborts without writing.
	 */
	private void requestWriteConvoy(ConvoyData aData) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoy()"
				+ " data=" + CasioLibUtil.toHexString(aData.getData()));

		int msg;
		Handler handler = mCurrentHandler;
		byte kindOfData = aData.getKindOfData();
		switch (kindOfData) {
		case 0:
			msg = MSG_FINISH_WRITE_CONVOY_START_STATE;
			break;
		case 4:
			msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
			break;
		case 2:
			msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER;
			break;
		case 3:
			msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
			break;
		default:
			Log.w(Tag.BLUETOOTH, "unknown kindOfData."
					+ " kindOfData=" + kindOfData);

			handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}

		mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
		mWatchFeaturesService.writeCasioConvoy(aData.getData());
		
		if(!handler.hasMessages(msg)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Convoy and DRSP CCC writes share the single CCC slot, so only one of them may be
	 * outstanding. Both sequences enable or disable the two CCCs one after the other, each waiting
	 * for the previous acknowledgement.
	 */
	private void requestWriteConvoyCcc(boolean aStart) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoyCcc()"
				+ " enable=" + aStart);

		int msg;
		Handler handler = mCurrentHandler;
		if (aStart) {
			msg = MSG_FINISH_WRITE_CONVOY_CCC_ENABLE;
		}
		else {
			msg = MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
		}

		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(aStart);
		
		if(!handler.hasMessages(msg)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	private void requestWriteDataRequestSPCcc(boolean aStart) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteDataRequestSPCcc()"
				+ " enable=" + aStart);

		int msg;
		Handler handler = mCurrentHandler;
		if (aStart) {
			msg = MSG_FINISH_WRITE_DRSP_CCC_ENABLE;
		}
		else {
			msg = MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
		}

		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aStart);
		
		if(!handler.hasMessages(msg)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Single completion callback. aSucceeded is the outcome of one phase or of the whole download,
	 * depending on who passes it.
	 */
	public interface IOnFinishListener {
		void onFinish(boolean aSucceeded);
	}

	/**
	 * SUCCESS ends the transaction with end commands. Both interrupt types abort it, and
	 * INTERRUPT_ABNORMAL also reports a failed completion once notifications are disabled.
	 */
	public enum CloseType {
		SUCCESS,
		INTERRUPT_NORMAL,
		INTERRUPT_ABNORMAL;
	} 

	/**
	 * Installs a close handler that runs this chain: an optional fail-reason write; the connection
	 * parameter written as not-change; the watch reports its parameter; a written-back or
	 * finishing parameter is written; the watch reports again. Next comes an end transaction
	 * (category 16 then 14 when data was selected, otherwise 14 alone) or an abort (14); then
	 * convoy CCC off and DRSP CCC off. aCallback gets true only for SUCCESS; an interrupt at any
	 * step gives false.
	 */
	void startCloseSequence(
			final IOnFinishListener aCallback,
			final CloseType aCloseType,
			final boolean aWriteFailReason) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence()."
				+ " type=" + aCloseType
				+ ", writeFailReason=" + aWriteFailReason);

		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			// Separates the first connection-parameter notification, which answers the not-change
			// write, from the second, which answers the final parameter.
			private boolean mWriteConvoyConnectionParameterNotChange;
			// True while the category-16 end transaction is outstanding, so its acknowledgement is
			// followed by the category-14 end.
			private boolean mWriteDrspEndTransactionGpsLogData;

			// Once set, every later message is dropped, so a late acknowledgement or timeout can't
			// call aCallback a second time.
			private boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {

				if(mClose) {
					return;
				}
				
				ConvoyData connectionData;

				Object obj = msg.obj;
				switch (msg.what) {
				case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:

					if(aWriteFailReason) {
						Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver"
								+ " - startCloseSequence()"
								+ " wait 3 seconds for stop transmit data...");
						// Blocks the handler thread, so no other message on this looper is handled
						// during these 3 s.
						SystemClock.sleep(3000);
					}
					
					connectionData = ConvoyData.createFromConnectionParameterForNotChange();

					
					mWriteConvoyConnectionParameterNotChange = true;
					requestWriteConvoy(connectionData);
					break;
				case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:

					if(mWriteConvoyConnectionParameterNotChange) {
						
						connectionData = null;
						if(obj instanceof ConvoyData) {
							connectionData = (ConvoyData)obj;
						}

						if(connectionData == null
								|| connectionData.getKindOfData() != 4) {
							Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence()"
									+ " invalid connection parameter data.");

							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}

						mWriteConvoyConnectionParameterNotChange = false;

						if(mOnConfiguration) {
							// コンフィグレーション中は、そのまま接続パラメータを戻す。
							requestWriteConvoy(connectionData);
						}
						else {
							// Outside configuration, a fixed finishing parameter set is written
							// instead of the one just reported.
							connectionData = ConvoyData.createFromConnectionParameterForFinishTransData(
									90, 100, 6000);

							requestWriteConvoy(connectionData);
						}
					}
					else {
						if(aCloseType == CloseType.SUCCESS) {
							
							// After a selection, mTotalDataLength holds the selected size. An
							// empty selection (0) therefore ends only the category-14 transaction.
							if(0 < mTotalDataLength) {
								// 転送完了通知送信
								mWriteDrspEndTransactionGpsLogData = true;
								requestWriteDataRequestSP((byte)4, (byte)16);
							}
							else {
								// 転送完了通知送信
								mWriteDrspEndTransactionGpsLogData = false;
								requestWriteDataRequestSP((byte)4, (byte)14);
							}
						}
						else {
							// 転送中キャンセル通知送信
							requestWriteDataRequestSP((byte)3, (byte)14);
						}
					}
					break;
				case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
					
					if(!mWriteDrspEndTransactionGpsLogData) {
						// Success is reported here only when bytes were transferred; the
						// empty-selection path has already sent its notifications.
						if(mTransDataLength > 0 && aCloseType == CloseType.SUCCESS) {
							Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() completed");
							notifyWatchDataTransmitCompleted(true, true, 0, null);
						}
						requestWriteConvoyCcc(false);
					}
					else {
						mWriteDrspEndTransactionGpsLogData = false;
						
						// 転送完了通知送信
						requestWriteDataRequestSP((byte)4, (byte)14);
					}
					break;
				case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:

					requestWriteConvoyCcc(false);
					break;
				case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:

					// Set before the notifications and aCallback, so that anything queued
					// afterwards is ignored.
					mClose = true;

					if(aCloseType == CloseType.INTERRUPT_ABNORMAL) {
						Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() abnormal");
						notifyWatchDataTransmitCompleted(false, true, -1, null);
					}
					else {
						// A cancel is reported only when the download stopped short of the
						// selected total. The progress is re-sent at its last value with the
						// canceled flag, then completion with reason -2.
						if(mTransDataLength < mTotalDataLength
								&& mUserCanceled) {
							Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user cancel");
							notifyWatchDataTransmitProgress(mLastNotifyProgress, true);

							notifyWatchDataTransmitCompleted(false, false, -2, null);
						}
					}
					// Reached for every close type, so the outcome passed on depends on the type
					// alone.
					aCallback.onFinish(aCloseType == CloseType.SUCCESS);
					break;
				
				case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
					
					requestWriteDataRequestSPCcc(false);
					break;
				case MSG_INTERRUPT_NORMAL:
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver"
							+ " - startCloseSequence() interrupt normal.");
					mClose = true;

					// An interrupt during closing skips the remaining steps and reports failure.
					aCallback.onFinish(false);
					break;
				case MSG_INTERRUPT_ABNORMAL:
					Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver"
							+ " - startCloseSequence() interrupt abnormal.");
					mClose = true;

					aCallback.onFinish(false);
					break;
				default:
					// 想定外のメッセージは、無視する
					break;
				}
			}
		};
		
		// SUCCESS, and interrupts without a fail reason, enter the chain by posting the
		// fail-reason acknowledgement code themselves. Otherwise the fail reason is written first,
		// and its real acknowledgement starts the chain.
		if(aCloseType == CloseType.SUCCESS) {
			mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
		}
		else {
			if(aWriteFailReason) {
				requestWriteConvoy(
						ConvoyData.createFromFailReason(
								aCloseType == CloseType.INTERRUPT_NORMAL));
			}
			else {
				mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
			}
		}
	}
	
	/**
	 * コンストラクタ
	 * @param aGattClientService GATT接続サービス。
	 * @param aConnectWatchClient 接続状態へのアクセスclass。
	 * @param aCallback 完了コールバックリスナ。
	 */
	public WatchDataForLogReceiver(
			GattClientService aGattClientService,
			ConnectWatchClient aConnectWatchClient,
			IOnFinishListener aCallback) {
		this(aGattClientService, aConnectWatchClient, aCallback, false);
	}

	/**
	 * Captures the device, its type and the features service from the ConnectWatchClient. Nothing
	 * is registered and no thread is started until loadLogAndPointMemory; the features service may
	 * be null, which loadLogAndPointMemory checks.
	 */
	public WatchDataForLogReceiver(
			GattClientService aGattClientService,
			ConnectWatchClient aConnectWatchClient,
			IOnFinishListener aCallback,
			boolean aOnConfiguration) {
		super();
		mGattClientService = aGattClientService;
		mConnectWatchClient = aConnectWatchClient;
		mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
		mDevice = aConnectWatchClient.getDevice();
		mDeviceType = aConnectWatchClient.getDeviceType();
		mCallback = aCallback;
		mOnConfiguration = aOnConfiguration;
	}

	/**
	 * Starts one read. The result info, created if absent, records the category and the MTU. A
	 * LogReceiveDataHandler built from this read's size, category, address, sector mode and
	 * callback becomes mCurrentHandler. Only then is the DRSP start transaction written, so its
	 * acknowledgement reaches the new handler.
	 */
	private void startReceiveData(
			final IOnFinishReceiveDataListener aCallback,
			final byte aCategory,
			final int aAddress,
			final int aSize,
			final boolean aUseSector) {
		
		if(mResultInfo == null) {
			mResultInfo = new WatchDataSequenceResultInfo(
					mGattClientService, mDeviceType);
		}
		mResultInfo.startWriteAirData(aCategory);
		// Dereferences mCurrentParameterData, so the ready sequence must have succeeded first.
		mResultInfo.setMtuSize(
				mCurrentParameterData.getCurrentParameterMtuSize());
		
		mCurrentHandler = new LogReceiveDataHandler(this, mHandlerThreadLooper, aUseSector, aSize, aCategory, aAddress, aCallback);
		
		requestWriteDataRequestSP((byte)0, aCategory, aAddress, aSize);
	}

	/**
	 * Reads the whole 0x2000-byte header block as one non-sectored transfer on category 15. On
	 * success it rebuilds the parser, resets the progress counters and reports the headers; on
	 * failure it ends the download.
	 */
	private void startReceiveLogHeaderData() {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
				+ "startReceiveLogHeaderData()");
		
		startReceiveData(new IOnFinishReceiveDataListener() {
			
			@Override
			public void onFinish(boolean aSucceeded, byte[] aData) {
				Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
						+ "startReceiveLogHeaderData() finished"
						+ " success=" + aSucceeded);
						
				WatchDataManager.saveNewBinaryData(
						mGattClientService,
						aData, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(),
								getFileNameSuffix(NAME_DATA_LOG_HEADER, aSucceeded));
				
				mResultInfo.finishWriteAirData();
				
				if(aSucceeded) {
					
					mHeaderParser = new LogAndPointMemoryHeaderParser(aData);
					// Provisional total over every enabled item; startReceiveLogData(List)
					// replaces it with the total of the selection.
					mTotalDataLength = mHeaderParser.getAllEnabledDataTotalLength();
					mTransDataLength = 0;
					mLastNotifyProgress = 0;
					notifyLogHeaderDataReceived();
				}
				else {
					finish(false);
				}
			}
		}, (byte)15,
		READ_HEADER_ADDRESS, READ_HEADER_ALL_DATA_SIZE, false);
	}

	/**
	 * Runs after the token grant: it announces the start, runs the ready sequence, and reads the
	 * headers only if that sequence succeeds.
	 */
	private void startLoadLogAndPointMemory() {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - startLoadLogAndPointMemory()");

		mGattClientService.notifyWatchDataTransmitStarted(mDevice, WATCH_DATA_TYPE);

		startReadyToTransDataSequence(new IOnFinishListener() {
			
			@Override
			public void onFinish(boolean aSucceeded) {
				// Closes the category-14 record opened in startReadyToTransDataSequence, whatever
				// the outcome.
				mResultInfo.finishWriteAirData();

				if(aSucceeded) {
					startReceiveLogHeaderData();
				}
				else {
					finish(false);
				}
			}
		});
	}
	
	/**
	 * Chain: DRSP CCC on, convoy CCC on, DRSP start transaction on category 14, then the start
	 * state is written with a 5 s wait. The watch sends its start state and start transaction, and
	 * the user is asked unless in configuration. Then: not-change parameter, watch report, Android
	 * parameter, watch report, current parameter, watch report echoed back, watch report stored,
	 * aCallback(true). A fail reason, rejected start state, timeout or GATT error goes to
	 * startCloseSequence instead.
	 */
	private void startReadyToTransDataSequence(
			final IOnFinishListener aCallback) {
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence().");

		// A fresh result record is made for every download and registered with the analytics
		// server for this device.
		mResultInfo = new WatchDataSequenceResultInfo(
				mGattClientService, mDeviceType);
		mResultInfo.startWriteAirData((byte)14);

		mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(
				mDevice, mResultInfo);
		
		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			private boolean mClose = false;
			// Two-pass flags. The first connection-parameter notification answers the not-change
			// write, and the second answers the Android parameter. Likewise, the first
			// current-parameter notification is echoed back and the second is accepted.
			private boolean mWriteConvoyConnectionParameterNotChange;
			private boolean mWriteConvoyCurrentParameterAll0;
			
			@Override
			public void handleMessage(Message msg) {

				if(mClose) {
					return;
				}
				
				ConvoyData connectionData;
				int startState;
				Object obj = msg.obj;
				switch (msg.what) {
				case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
					requestWriteConvoyCcc(true);
					break;
				case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
					requestWriteDataRequestSP((byte)0, (byte)14);
					break;
				case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
					
					requestWriteConvoy(ConvoyData.createFromStartState());
					
					// If no start-state notification arrives within 5 s, the sequence ends as a
					// normal interrupt, which writes a fail reason to the watch.
					sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);

					break;
				case MSG_CHANGED_DRSP_START_TRANSACTION:

					// In configuration mode the user is not asked, and the connection-parameter
					// step starts at once.
					if(mOnConfiguration) {
						mWriteConvoyConnectionParameterNotChange = true;
						requestWriteConvoy(
								ConvoyData.createFromConnectionParameterForNotChange());
						break;
					}

					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataUpdateAsked()");
					mGattClientService.notifyWatchDataTransmitAsked(
							mDevice, WATCH_DATA_TYPE);
					
					// ユーザー操作待ち、タイムアウト設定
					sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
					break;
				case MSG_CHANGED_CONVOY_FAIL_REASON:

					connectionData = null;
					if(obj instanceof ConvoyData) {
						connectionData = (ConvoyData)obj;
					}

					if(connectionData == null
							|| connectionData.getKindOfData() != 3) {
						Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
								+ "startReadyToTransDataSequence() invalid fail reason data.");

						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}
					
					// A fail reason flagged as no issue counts as an abort and closes normally;
					// any other reason closes abnormally. aWriteFailReason is false here, because
					// the reason came from the watch.
					if(connectionData.isFailReasonNoIssue()) {
						mResultInfo.setSequenceResult(
								SequenceResult.ABORT);
					}
					
					// Set before closing, so that messages still queued for this handler are
					// ignored.
					mClose = true;
					startCloseSequence(aCallback, connectionData.isFailReasonNoIssue()
							? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
					break;
				case MSG_INTERRUPT_NORMAL:
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver"
							+ " - startReadyToTransDataSequence() interrupt normal.");
					mClose = true;
					
					mResultInfo.setSequenceResult(
							SequenceResult.ABORT);
					// A normal interrupt here writes a fail reason to the watch before the close
					// chain starts.
					startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);

					break;
				case MSG_INTERRUPT_ABNORMAL:
					Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver"
							+ " - startReadyToTransDataSequence() interrupt abnormal.");
					mClose = true;

					startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
					break;
				case MSG_CHANGED_CONVOY_START_STATE:
					
					// Cancels the 5 s wait that was armed after the start state was written.
					removeMessages(MSG_INTERRUPT_NORMAL);

					connectionData = null;
					if(obj instanceof ConvoyData) {
						connectionData = (ConvoyData)obj;
					}

					if(connectionData == null
							|| connectionData.getKindOfData() != 0) {
						Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
								+ "startReadyToTransDataSequence() invalid start state data.");

						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}
					
					mResultInfo.setStartStateReason(connectionData.getStartReason());
					startState = connectionData.getStartState();
					// State 0 continues, and the watch's start-transaction notification follows.
					// Any other state ends the sequence normally. For reasons 1 and 2 a failed
					// completion is sent first, with the popup shown only when the warning time
					// stored in WatchInfo is not judged to be today; that time is then updated.
					if(startState == 0) {
						Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
								+ "startReadyToTransDataSequence() start state ok."
								+ " wait for start transaction.");
					}
					else {
						byte startReason = connectionData.getStartReason();
						if(startReason == 1
								|| startReason == 2) {

							WatchInfo info =
									getWatchInfo();

							boolean isToday = CasioLibUtil.isTodayOnGtsTime(
									info.getTime(
											TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));

							if(!isToday) {
								// 本日、未通知なら更新
								info.setTime(
										TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP,
										TimeCorrectInfo.getInstance().currentTimeMillis());
								
								updateWatchInfo(info);
							}
							Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
									+ "notifyAirDataCannotUpdated()"
									+ " isToday=" + isToday);

							notifyWatchDataTransmitCompleted(false, !isToday, startReason, null);
						}

						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
					}
					break;
				case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
					
					if(mWriteConvoyConnectionParameterNotChange) {
					
						mWriteConvoyConnectionParameterNotChange = false;
						
						connectionData =
								ConvoyData.createFromConnectionParameterForAndroid(6000);
								
						requestWriteConvoy(connectionData);
					}
					else {
						
						mWriteConvoyCurrentParameterAll0 = true;

						requestWriteConvoy(ConvoyData.createFromCurrentParameter());
					}
					break;
				case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
					connectionData = null;
					if(obj instanceof ConvoyData) {
						connectionData = (ConvoyData)obj;
					}

					// Besides the kind, the MTU must be positive and the sector size non-negative.
					// The MTU is copied into the result info and reused by every data read.
					if(connectionData == null
							|| connectionData.getKindOfData() != 2
							|| connectionData.getCurrentParameterMtuSize() <= 0
							|| connectionData.getCurrentParameterDataSizeOf1Sector() < 0) {
						
						Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
								+ "startReadyToTransDataSequence() invalid current parameter data.");
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}
					
					mResultInfo.setMtuSize(connectionData.getCurrentParameterMtuSize());
					
					if(mWriteConvoyCurrentParameterAll0) {
						mWriteConvoyCurrentParameterAll0 = false;

						requestWriteConvoy(connectionData);
					}
					else {
						// Only the second, accepted notification is kept for startReceiveData.
						mCurrentParameterData = connectionData;

						mResultInfo.setSequenceResult(
								SequenceResult.SUCCESS);
						aCallback.onFinish(true);
					}
					break;
				case MSG_USER_REQUEST_TIMEOUT:
					Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - "
							+ "notifyWatchDataTransmitCompleted() user_request_timeout");
					// Reports reason -1 without a popup. The normal interrupt that follows writes
					// a fail reason and closes.
					notifyWatchDataTransmitCompleted(false, false, -1, null);

					sendEmptyMessage(MSG_INTERRUPT_NORMAL);
					break;
				case MSG_USER_TRANS_START:

					// If MSG_USER_REQUEST_TIMEOUT was handled first, hasMessages returns false and
					// the late answer does nothing.
					if(hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
						// 上記以降の動作は、ユーザ操作タイムアウト前後の同時動作を考慮して行う。

						removeMessages(MSG_USER_REQUEST_TIMEOUT);
						
						mWriteConvoyConnectionParameterNotChange = true;
						
						requestWriteConvoy(
								ConvoyData.createFromConnectionParameterForNotChange());
					}
					break;
				case MSG_USER_TRANS_NOT_START:

					if(hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
						// 上記以降の動作は、ユーザ操作タイムアウト前後の同時動作を考慮して行う。
						mResultInfo.setSequenceResult(
								SequenceResult.USER_CANCEL);
						removeMessages(MSG_USER_REQUEST_TIMEOUT);
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
					}
					break;
				default:
					// 想定外のメッセージは、無視する
					break;
				}
			}
		};
		
		// The acknowledgement of this first write, MSG_FINISH_WRITE_DRSP_CCC_ENABLE, triggers the
		// convoy CCC write in the handler above.
		requestWriteDataRequestSPCcc(true);
	}
	
	/**
	 * Result of one read. aData is the received bytes, and it is saved by the callers even when
	 * aSucceeded is false.
	 */
	public interface IOnFinishReceiveDataListener {
		void onFinish(boolean aSucceeded, byte[] aData);
	}
	
	/**
	 * Reassembles 258-byte frames (256 payload bytes plus a two-byte CRC) from notifications of
	 * any size. Each frame is checked and un-inverted, frames are gathered into a sector buffer,
	 * and whole sectors are committed into a buffer of the full transfer size. In the non-sector
	 * form the sector size equals the total, so the transfer is one sector; a 0x2000-byte block,
	 * for example, is 32 frames.
	 */
	public class ReceiveData {
		private static final int ONE_DATA_SIZE = 256;
		private byte[] mSectorData	= null;
		private int mSectorDataIndex;
		private byte[] mReceivingData	= null;
		
		private final byte[] mAllReceiveData;
		private int mAllReceiveDataIndex;
		
		private final int mSectorSize;
		/**
		 * When false, registerReceivingData commits a full sector by itself; when true, committing
		 * is left to calls to onSectorEnd.
		 */
		private boolean mUseSector;

		public ReceiveData(int aSize) {
			this(aSize, aSize, false);
		}

		public ReceiveData(int aSize, int aSectorSize) {
			this(aSize, aSectorSize, true);
		}
		
		private ReceiveData(int aSize, int aSectorSize, boolean aUseSector) {
			mAllReceiveData = new byte[aSize];
			
			mAllReceiveDataIndex = 0;
			mSectorSize = aSectorSize;
			mUseSector = aUseSector;
		}

		/**
		 * Copies aCount payload bytes into the sector buffer, which is created on first use at
		 * mSectorSize; bytes past the sector's end are dropped. Progress counts earlier items, the
		 * bytes already committed, and the sector so far.
		 */
		private void registerReceivingData(int aCount) {
			if(mSectorData == null) {
				mSectorData = new byte[mSectorSize];
				mSectorDataIndex = 0;
			}
			
			if(mSectorDataIndex + aCount > mSectorData.length) {
				Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData "
						+ "over data length."
						+ " sectorIndex=" + mSectorDataIndex
						+ ", dataLength=" + aCount);
				
				aCount = mSectorData.length - mSectorDataIndex;
			}
			System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, aCount);
			mSectorDataIndex += aCount;
			
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData "
					+ "inserted new sector data."
					+ " index=" + mSectorDataIndex);
			
			notifyWatchDataTransmitProgress(
					mTransDataLength + mAllReceiveDataIndex + mSectorDataIndex, mTotalDataLength);
			
			if(!mUseSector
					&& mSectorData.length <= mSectorDataIndex) {
				onSectorEnd();
			}
		}
		
		public byte[] getAllData() {
			return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
		}
		
		public boolean isReceivedAllData() {
			return mAllReceiveData.length <= mAllReceiveDataIndex;
		}
		
		/**
		 * True between sectors: no sector buffer exists until the next verified frame arrives.
		 */
		public boolean isSectorEnd() {
			return mSectorData == null;
		}
		
		/**
		 * Appends each notification to mReceivingData until at least 258 bytes are buffered; for
		 * example, 180 then 78 bytes complete one frame with crcOffset 256. Returns true while a
		 * frame is incomplete or after a good frame, and false on a CRC mismatch. A buffer longer
		 * than 258 bytes is logged but still checked as one frame.
		 */
		public boolean onReceive(byte[] aData) {
			Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onReceive() data length: "
					+ aData.length);
			
			if(mReceivingData == null) {
				// The first piece is copied, so later appends never write into the caller's array.
				mReceivingData = Arrays.copyOf(aData, aData.length);
			}
			else {
				int index = mReceivingData.length;
				
				mReceivingData = Arrays.copyOf(mReceivingData,
						index + aData.length);
				System.arraycopy(aData, 0, mReceivingData, index, aData.length);
				
			}
			
			int index = mReceivingData.length;
			
			int crcOffset = index - 2;
			
			if(crcOffset < ONE_DATA_SIZE) {
				// データ受信途中のため、抜ける。
				return true;
			}
			else if(crcOffset > ONE_DATA_SIZE) {
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData "
						+ "invalid data length: " + crcOffset);
			}
			
			int crc = CalcCrcApi.calcCrc(crcOffset, mReceivingData);
			
			// The value from CalcCrcApi.calcCrc must equal the two trailing bytes, low byte first. On a
			// mismatch false is returned with mReceivingData still set; the handler clears it
			// through onRestartSector and asks for the sector again.
			if((byte)(crc & 0xFF) != mReceivingData[crcOffset]
					|| (byte)((crc >>> 8) & 0xFF) != mReceivingData[index - 1]) {
				
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData "
						+ "mismatch CRC."
						+ " crc=" + crc
						+ ", receive=" + CasioLibUtil.toHexString(mReceivingData));
				return false;
			}
			for (int k = 0; k < crcOffset; k++) {
				// The check is over the bytes as sent (inverted, as the writer and the other log
				// receivers compute it); the payload is then inverted back in place, and those
				// bytes are what registerReceivingData copies into the sector.
				mReceivingData[k] = (byte) (mReceivingData[k] ^ 0xFFFFFFFF);
			}
			
			registerReceivingData(crcOffset);
			// Cleared after the copy, so the next notification starts a new frame.
			mReceivingData = null;
			
			return true;
		}

		/**
		 * Drops the partial sector and any half-received frame, so the sector can be received
		 * again from its first frame. Sectors already committed are kept.
		 */
		public void onRestartSector() {
			
			mSectorData = null;
			mSectorDataIndex = 0;
			mReceivingData = null;
		}

		public boolean onSectorEnd() {
			if(mSectorData == null) {
				Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onSectorEnd() sector data is null.");
				return false;
			}
			
			// A partial sector is accepted only if it completes the transfer. For example, with a
			// 1,000-byte total and 4,096-byte sectors, four frames (1,024 bytes) pass, 1,000 bytes
			// are copied and the extra 24 are dropped. A partial sector while more data is still
			// expected returns false.
			if(mSectorData.length > mSectorDataIndex
					&& mAllReceiveData.length > mAllReceiveDataIndex + mSectorDataIndex) {
				Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData "
						+ "invalid sector size."
						+ " sectorData.Len=" + mSectorData.length
						+ ", sectorDataIndex=" + mSectorDataIndex
						+ ", allData.Len=" + mAllReceiveData.length
						+ ", allDataIndex=" + mAllReceiveDataIndex);
				
				return false;
			}

			int len = Math.min(mSectorData.length,
					mAllReceiveData.length - mAllReceiveDataIndex);

			System.arraycopy(mSectorData, 0,
					mAllReceiveData, mAllReceiveDataIndex, len);
			mAllReceiveDataIndex += len;
			
			mSectorData = null;
			mSectorDataIndex = 0;
			
			return true;
		}
	}
	
	private void updateWatchInfo(WatchInfo aInfo) {
		mGattClientService.updateWatchInfo(aInfo);
	}
	
	/**
	 * Public entry point. Without the features service it fails at once. Otherwise all setup waits
	 * for the connection process token: the handler thread starts and the listeners are registered
	 * inside the token task, before any phase runs.
	 */
	public void loadLogAndPointMemory() {
		
		if(mWatchFeaturesService == null) {
			Log.w(Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory()"
					+ " not found CASIO Watch Features Service.");
			mCallback.onFinish(false);
			return;
		}
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() post");
		
		mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, new ConnectionProcessTokenTask() {
			
			@Override
			public void run(ConnectionProcessToken aConnectionToken) {
				Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() run");
				mConnectionProcessToken = aConnectionToken;
				
				// Each download gets its own thread, and finish() quits that thread's looper.
				HandlerThread handlerThread = new HandlerThread("watchdata-receiver-handler");
				handlerThread.start();
				mHandlerThreadLooper = handlerThread.getLooper();
				
				mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
				mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

				mWatchName = getWatchInfo().getName();
				mStartTimeStr = DateFormat.format(
						START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
				
				startLoadLogAndPointMemory();
			}
		});
	}

	/**
	 * Reasons passed in this file: 0 with success after data, -2 for a user cancel, the watch's
	 * start reason 1 or 2, and -1 otherwise.
	 */
	public void notifyWatchDataTransmitCompleted(
			boolean aSuccess,
			boolean aShowPopup,
			int aResultReason,
			byte[] aWatchInformation) {
		
		if(mNotifyCompleteEvent) {
			return;
		}
		mNotifyCompleteEvent = true;
		
		Log.d(Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted()"
				+ " success=" + aSuccess
				+ ", showPopup=" + aShowPopup
				+ ", reason=" + aResultReason);

		mGattClientService.notifyWatchDataTransmitCompleted(
				mDevice, WATCH_DATA_TYPE, aSuccess, aShowPopup, aResultReason,
				aWatchInformation);
	}

	/**
	 * Reads fields from the header block, whose index 0 is watch address 0x1000. Bytes 0..3 form a
	 * little-endian bitmask of disabled logs. The 64-byte header of log n starts at n * 64 and
	 * holds the record count (bytes 0-1), record size (4-5) and start date (6-12). Getters that
	 * index the buffer check its length first and return null, 0, -1 or false when it is too
	 * short.
	 */
	public static class LogAndPointMemoryHeaderParser {

		private static final int ONE_LOG_HEADER_SIZE = 64;
		private static final int LOG_GROUP_HEADER_ADDRESS = 0x1000;
		
		private static final int FIRST_LOG_DATA_ADDRESS = 0xD000;
		private static final int ONE_LOG_DATA_SIZE = 0x1D000;
		
		private static final int ONE_POINT_MEMORY_HEADER_SIZE = 64;
		private static final int POINT_MEMORY_GROUP_HEADER_ADDRESS = 0x2000;

		private static final int FIRST_POINT_MEMORY_DATA_ADDRESS = 0x251000;
		private static final int ONE_POINT_MEMORY_DATA_SIZE = 0x23;
		
		private final byte[] mData;
		
		public LogAndPointMemoryHeaderParser(byte[] aData) {
			mData = aData;
		}
		
		public long getAllEnabledDataTotalLength() {
			long length = 0;
			for(int i = 1; i <= MAX_LOG_NUM; i++) {
				if(isEnableLog(i)) {
					length += getLogTotalLength(i);
				}
			}
			
			if(isEnablePointMemory()) {
				length += getPointMemoryTotalLength();
			}
			
			return length;
		}
		
		/**
		 * Log data sits in fixed slots of 0x1D000 bytes starting at 0xD000. For example, log 3
		 * starts at 0xD000 + 2 * 0x1D000 = 0x47000.
		 */
		public int getLogAddress(int aLogNum) {
			return FIRST_LOG_DATA_ADDRESS + ONE_LOG_DATA_SIZE * (aLogNum - 1);
		}
		
		public LogHeaderDataInfo getLogHeaderDataInfo(int aLogNum) {
			int logHeaderIndex = aLogNum * ONE_LOG_HEADER_SIZE;
			// 13 bytes reach the seconds byte at offset 12 of the log's header.
			if(mData.length < logHeaderIndex + 13) {
				return null;
			}
			
			int headerCount =
					(mData[    logHeaderIndex] & 0xFF)
					| (mData[1 + logHeaderIndex] & 0xFF) << 8;
			
			int dataSize =
					(mData[4 + logHeaderIndex] & 0xFF)
				  | (mData[5 + logHeaderIndex] & 0xFF) << 8;
			
			int year =
				(mData[6 + logHeaderIndex] & 0xFF)
			  | (mData[7 + logHeaderIndex] & 0xFF) << 8;
			
			int month =
				(mData[8 + logHeaderIndex] & 0xFF);
			
			int day =
				(mData[9 + logHeaderIndex] & 0xFF);
			
			int hour =
				(mData[10 + logHeaderIndex] & 0xFF);
			
			int minute =
				(mData[11 + logHeaderIndex] & 0xFF);
			
			int second =
					(mData[12 + logHeaderIndex] & 0xFF);
			
			Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(0L);
			cal.set(year, month - 1, day, hour, minute, second);

			LogHeaderDataInfo logHeaderData = new LogHeaderDataInfo();
			logHeaderData.mDataCount = headerCount;
			logHeaderData.mDataSize = dataSize;
			logHeaderData.mDate = cal;
			
			return logHeaderData;
		}
		
		/**
		 * Compares the calendar's own field values, in its own time zone, with each header's
		 * stored date. Returns the first match 1..20, or -1. Enabled state is not checked here;
		 * the caller checks it.
		 */
		public int getLogNumEquealsOpenCalendar(Calendar aCal) {
			
			for(int i = 1; i <= MAX_LOG_NUM; i++) {
				
				int logHeaderIndex = i * ONE_LOG_HEADER_SIZE;
				if(mData.length < logHeaderIndex + 13) {
					break;
				}
				
				int year =
						(mData[6 + logHeaderIndex] & 0xFF)
						| (mData[7 + logHeaderIndex] & 0xFF) << 8;
				
				int month =
					(mData[8 + logHeaderIndex] & 0xFF);
				
				int day =
					(mData[9 + logHeaderIndex] & 0xFF);
				
				int hour =
					(mData[10 + logHeaderIndex] & 0xFF);
				
				int minute =
					(mData[11 + logHeaderIndex] & 0xFF);
				
				int second =
						(mData[12 + logHeaderIndex] & 0xFF);
				
				if(aCal.get(Calendar.YEAR) == year
						&& aCal.get(Calendar.MONTH) + 1 == month
						&& aCal.get(Calendar.DAY_OF_MONTH) == day
						&& aCal.get(Calendar.HOUR_OF_DAY) == hour
						&& aCal.get(Calendar.MINUTE) == minute
						&& aCal.get(Calendar.SECOND) == second) {

					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Returns count times size; for example, 100 records of 32 bytes give 3,200. The 6-byte
		 * check covers the size field at offsets 4-5.
		 */
		public int getLogTotalLength(int aLogNum) {
			int logHeaderIndex = aLogNum * ONE_LOG_HEADER_SIZE;
			if(mData.length < logHeaderIndex + 6) {
				return 0;
			}
			
			int headerCount =
					(mData[    logHeaderIndex] & 0xFF)
					| (mData[1 + logHeaderIndex] & 0xFF) << 8;
			
			int dataSize =
					(mData[4 + logHeaderIndex] & 0xFF)
				  | (mData[5 + logHeaderIndex] & 0xFF) << 8;

			return headerCount * dataSize;
		}
		
		public int getPointMemoryAddress() {
			return FIRST_POINT_MEMORY_DATA_ADDRESS;
		}
		
		public int getPointMemoryDataCount() {
			// ヘッダデータは LOG_GROUP_HEADER_ADDRESS から読み出しているため、その分ずらして参照する
			int countIndex = POINT_MEMORY_GROUP_HEADER_ADDRESS - LOG_GROUP_HEADER_ADDRESS
					+ ONE_POINT_MEMORY_HEADER_SIZE;
			if(countIndex < mData.length) {
				return mData[countIndex] & 0xFF;
			}
			
			return 0;
		}
		
		/**
		 * The count is one byte, so at most 255 points; for example, 10 points times 35 bytes
		 * gives 350.
		 */
		public int getPointMemoryTotalLength() {
			return getPointMemoryDataCount()
					* ONE_POINT_MEMORY_DATA_SIZE;
		}
		
		/**
		 * A set bit disables a log: log n uses bit n - 1 of the little-endian mask. For example, a
		 * mask of 0x00000004 disables only log 3.
		 */
		public boolean isEnableLog(int aLogNum) {
			if(mData.length < 4) {
				return false;
			}
			
			int flag = 0;
			for (int i = 0; i < 4; i++) {
				flag |=
						((mData[i] & 0xFF) << (i * 8));
			}
			
			return ((1 << (aLogNum - 1)) & flag) == 0;
		}
		
		/**
		 * Enabled only when bit 0 of the point-memory group header is clear and the count is
		 * non-zero, so an empty point memory counts as disabled.
		 */
		public boolean isEnablePointMemory() {
			int groupHeaderIndex = POINT_MEMORY_GROUP_HEADER_ADDRESS - LOG_GROUP_HEADER_ADDRESS;
			if(mData.length <= groupHeaderIndex) {
				return false;
			}
			
			return ((mData[groupHeaderIndex] & 0x01) == 0
					&& getPointMemoryTotalLength() > 0);
		}
	}
}
