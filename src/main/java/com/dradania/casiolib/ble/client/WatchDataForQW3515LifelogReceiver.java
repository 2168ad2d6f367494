/*
 * Receives lifelog data from a connected watch over BLE GATT, saves each transferred block to
 * storage and the received-data database, and reports start, progress and completion events for
 * the device. After a connection-process token and a live check, the run moves through phases:
 * reading settings, preparing the transfer, transferring blocks, then a close or abort sequence.
 * Each phase installs a new Handler on one per-run HandlerThread as mCurrentHandler. The inner
 * listener turns GATT callbacks into messages for whichever handler is current, using queued
 * message codes to match write results to the request that caused them. Each request arms a
 * MSG_INTERRUPT_ABNORMAL timeout that any callback clears, and finish() tears the run down and may
 * schedule a restart.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

/**
 * QW-3515 端末のライフログ受信処理を行うクラスです。
 *
 */
public class WatchDataForQW3515LifelogReceiver {

	/**
	 * Codes 1 to 14 report that a write issued by this receiver finished, codes 50 to 62 carry
	 * notifications or read results from the watch, 80 is an internal step of the transfer phase,
	 * and 98 and 99 end the current phase normally or abnormally. Each phase handler reacts only
	 * to the codes in its own switch and ignores the rest.
	 */
	private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE			= 1;

	private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE			= 2;

	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE			= 3;

	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE		= 4;

	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION	= 5;

	/**
	 * Posted to itself after WAIT_RESTART_CONVOY_START_STATE_TIME when the watch reports a nonzero
	 * start state with reason 0x07; its handler asks for the start state again unless the user has
	 * cancelled.
	 */
	private static final int MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE	= 6;

	private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION	= 7;

	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 8;

	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID	= 9;

	private static final int MSG_FINISH_WRITE_CONVOY_START_STATE		= 10;

	private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER	= 11;

	private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2	= 12;

	private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON		= 13;

	private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER	= 14;

	private static final int MSG_CHANGED_AF_USER_PROFILE				= 50;

	private static final int MSG_CHANGED_AF_PHYSICAL_SETTINGS			= 51;

	private static final int MSG_CHANGED_DRSP_START_TRANSACTION			= 52;

	private static final int MSG_CHANGED_DRSP_END_TRANSACTION			= 53;

	private static final int MSG_CHANGED_DRSP_ABORT_TRANSACTION			= 54;

	private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END	= 55;

	private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL	= 56;

	private static final int MSG_CHANGED_CONVOY_AIR_DATA				= 57;

	private static final int MSG_CHANGED_CONVOY_START_STATE				= 58;

	private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER	= 59;

	private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2		= 60;

	private static final int MSG_CHANGED_CONVOY_FAIL_REASON				= 61;

	private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER		= 62;

	private static final int MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER	= 80;

	private static final int MSG_INTERRUPT_NORMAL						= 98;

	private static final int MSG_INTERRUPT_ABNORMAL						= 99;

	/**
	 * Sentinel id for an id-less START Transaction write. With commands 0,
	 * requestWriteDataRequestSP tags such a write
	 * MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID instead of
	 * MSG_FINISH_WRITE_DRSP_START_TRANSACTION, which lets the handlers tell the opening request
	 * apart from the echo of a block id.
	 */
	private static final byte INVALID_ID = -1;

	/**
	 * Sent as the total length with INVALID_ID in id-less writes, and also passed as the reason
	 * argument when finish() reports completion.
	 */
	private static final int INVALID_TOTAL_LENGTH = -1;

	/**
	 * BLE による時計データ送信処理を途中中断する理由
	 */
	public enum CloseType {
		/**
		 * BLE による時計データ送信が正常に終わりました。
		 */
		SUCCESS,
		/**
		 * 時計データはありませんでした。
		 */
		NO_DATA,
		/**
		 * ユーザーによる操作や時計側の都合により、時計データ送信を中断しました。
		 */
		INTERRUPT_NORMAL,
		/**
		 * エラーなどにより、時計データ送信を中断しました。
		 */
		INTERRUPT_ABNORMAL,
	}

	/**
	 * BLE による時計データ送信処理の成功/失敗に関するコールバック
	 */
	public interface IOnFinishListener {
		/**
		 * BLE による時計データ送信の処理完了を通知します。
		 * @param success この時計データ送信に成功している場合は true が渡されます。
		 */
		void onFinish(boolean success);
	}

	/**
	 * Wait for a watch notification rather than a write result: the start state after asking for
	 * it, the START Transaction after an id-less request, sector end after the last sector, and
	 * the next transaction after the log status manager write. On expiry a MSG_INTERRUPT_NORMAL or
	 * MSG_INTERRUPT_ABNORMAL is delivered, depending on the step.
	 */
	private static final long WAIT_WATCH_TIMEOUT_TIME							= TimeUnit.SECONDS.toMillis(5);

	/**
	 * Armed by each request* method after issuing a read or write. If no callback reaches
	 * callHandler within this time, MSG_INTERRUPT_ABNORMAL fires and the current phase takes its
	 * abnormal path.
	 */
	private static final long BLE_RESULT_TIMEOUT_TIME							= TimeUnit.SECONDS.toMillis(10);

	/**
	 * Delay before the log status manager is written again when the watch sends a log status
	 * manager notification while no block is open and the receiver is waiting for the next START
	 * or END Transaction.
	 */
	private static final long WAIT_AFTER_LOG_STATUS_MANAGER_TIMEOUT_TIME		= TimeUnit.SECONDS.toMillis(3);

	/**
	 * Retry interval for the start-state check. For example, a start state of 1 with reason 0x07
	 * makes the handler request the start state again after 2000 ms.
	 */
	private static final long WAIT_RESTART_CONVOY_START_STATE_TIME				= TimeUnit.SECONDS.toMillis(2);

	/**
	 * Delay in milliseconds handed to the service scheduler when finish() restarts the load.
	 */
	private static final long RESTART_LOAD_LIFELOG_DELAY				= 0;	// ms

	/**
	 * Threshold in seconds between two END Transactions of one device address. If the previous END
	 * was stored at 1,000,000 ms and the new one comes at 1,400,000 ms, the gap is 400 s, which is
	 * greater than 300, so a restart is scheduled.
	 */
	private static final long RESTART_LOAD_LIFELOG_DISTANCE				= 5 * 60;	// sec

	/**
	 * Cancel requests only set mUserCanceled. The running phase reads the flag later, when air
	 * data arrives or the start-state retry timer fires, and then aborts. Requests for another
	 * device or another data type leave the flag alone.
	 */
	private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
		@Override
		public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType type) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWatchDataTransmitCancelRequest()"
					+ " device=" + device
					+ ", type=" + type
			);

			if (type == mWatchDataType && mDevice.equals(device)) {
				mUserCanceled = true;
			}
		}
	};

	/**
	 * Host service used for events, listener registration, scheduling, broadcasts and watch info.
	 */
	private final GattClientService mGattClientService;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final ConnectWatchClient mConnectWatchClient;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final BluetoothDevice mDevice;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final CasioLibUtil.DeviceType mDeviceType;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final WatchDataManager.WatchDataType mWatchDataType;
	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final IOnFinishListener mCallback;
	/**
	 * One listener instance is registered at the start of each run and removed in finish(), so its
	 * pending message codes outlive a single phase.
	 */
	private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

	/**
	 * コンストラクタから設定され、変化しない値。
	 */
	private final boolean mDebugMode;

	/**
	 * Bytes of all blocks saved during this run. It is the progress numerator, and
	 * startCloseSequence compares it with mTotalDataLength to choose the completion result.
	 */
	private long mTransDataLength = 0;

	/**
	 * Set from the cancel callback and cleared by loadLifelog. It affects the air-data path, the
	 * start-state retry, the Fail Reason flag and the close result.
	 */
	private boolean mUserCanceled = false;

	/**
	 * Read in startSyncSettings and stored with each received block in the database and in the
	 * lifelog-received event.
	 */
	private byte[] mUserProfile = null;

	/**
	 * Read in startSyncSettings after the user profile and stored together with it for each block.
	 */
	private byte[] mPhysicalSettings = null;

	/**
	 * Volatile because callHandler reads it on GATT callback threads while phases replace it.
	 * Messages already queued on an older handler stay there and are ignored once that handler's
	 * mClose is true.
	 */
	private volatile android.os.Handler mCurrentHandler = null;

	/**
	 * Holds the last validated Current Parameter 2 notification once the ready phase has finished
	 * successfully.
	 */
	private RemoteCasioWatchFeaturesService.ConvoyData mCurrentParameterData = null;

	/**
	 * 転送データの総量。
	 */
	private long mTotalDataLength = 0;

	/**
	 * Percentage of the last progress event. When the user cancels it is sent again with the
	 * cancelled flag, so the UI keeps the last reached value.
	 */
	private int mLastNotifyProgress = 0;

	/**
	 * Starts true so notifyWatchDataTransmitCompleted does nothing until startLifelog clears it
	 * after the started event. The first completion call sets it back to true, so a run reports
	 * completion at most once.
	 */
	private volatile boolean mNotifyCompleteEvent = true;

	/**
	 * Created in startSyncSettings and shared with the analytics server. Each phase records its
	 * sequence result and start reason here, and the result is closed with finishWriteAirData
	 * before finish().
	 */
	private volatile WatchDataSequenceResultInfo mResultInfo = null;

	/**
	 * Looper of the per-run HandlerThread. Every phase handler is built on it, so all phase
	 * messages run one at a time on that thread, and finish() quits it.
	 */
	private volatile Looper mHandlerThreadLooper;

	/**
	 * Held from the moment the token task runs until finish() releases it. Other connection
	 * processes are meant to wait on the same token mechanism.
	 */
	private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

	/**
	 * Decided on END Transaction. If it is true, finish() schedules loadLifelog(true) instead of
	 * the LLE notification handling.
	 */
	private boolean mIsRestartLoadLifelog = false;

	/**
	 * Run counter sent with every started, progress and completion event. A fresh loadLifelog sets
	 * it to 1 and each restart adds 1, so three chained restarts report 1, 2, 3 and 4.
	 */
	private int mRestartLoadLifelogCount = 1;

	public WatchDataForQW3515LifelogReceiver(GattClientService gattClientService,
											 ConnectWatchClient connectWatchClient,
											 IOnFinishListener callback) {
		this(gattClientService, connectWatchClient, callback, false);
	}

	/**
	 * Takes the features service, device and device type from the client once. Debug mode is read
	 * from preferences for the LIFELOG type and is used only in log output.
	 */
	public WatchDataForQW3515LifelogReceiver(GattClientService gattClientService,
									  ConnectWatchClient connectWatchClient,
									  IOnFinishListener callback,
									  boolean debugMode) {
		mGattClientService = gattClientService;
		mConnectWatchClient = connectWatchClient;
		// May be null. loadLifelog checks for that before doing anything else.
		mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
		mDevice = connectWatchClient.getDevice();
		mDeviceType = connectWatchClient.getDeviceType();
		mWatchDataType = WatchDataManager.WatchDataType.LIFELOG;
		mCallback = callback;

		mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(gattClientService, mWatchDataType);
	}

	public void loadLifelog() {
		loadLifelog(false);
	}

	/**
	 * Resets all per-run state and then waits for the connection-process token; the token task
	 * starts the thread, registers the listeners and begins the live check. Without a features
	 * service it reports failure through the callback only, and no started or completed event is
	 * sent.
	 */
	public void loadLifelog(boolean isRestart) {
		if (mWatchFeaturesService == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - loadLifelog() not found CASIO Watch Features Service.");
			mCallback.onFinish(false);
			return;
		}

		// 変数の初期化。
		mTransDataLength = 0;
		mUserCanceled = false;
		mUserProfile = null;
		mPhysicalSettings = null;
		mHandlerThreadLooper = null;
		mCurrentHandler = null;
		mCurrentParameterData = null;
		mTotalDataLength = 0;
		mLastNotifyProgress = 0;
		mNotifyCompleteEvent = true;
		mResultInfo = null;
		mConnectionProcessToken = null;
		mIsRestartLoadLifelog = false;

		// A restart counts as another attempt; a fresh call starts the count again at 1.
		if (isRestart) {
			mRestartLoadLifelogCount++;
		} else {
			mRestartLoadLifelogCount = 1;
		}

		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - loadLifelog() post");

		// Everything that touches the watch waits for this token, so the run does not overlap with
		// other processes that use the same token type.
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
			@Override
			public void run(ConnectWatchClient.ConnectionProcessToken token) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - loadLifelog() run");

				// トークンを取得できたため、保持する。
				mConnectionProcessToken = token;

				// ハンドラスレッドを起動する。
				HandlerThread handlerThread = new HandlerThread("watchdata-qw3515-lifelog-receiver-handler");
				handlerThread.start();
				mHandlerThreadLooper = handlerThread.getLooper();

				// リスナーを登録する。
				mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
				mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

				// ライブチェックの要求をアプリ側に通知する。
				requestLiveCheck();
			}
		});
	}

	/**
	 * Watch Feature Service からの通知を現在のハンドラへ伝えるリスナーです。
	 */
	public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

		/**
		 * Message codes of pending Data Request SP writes, oldest first. Each request pushes one
		 * code before writing and each write callback pops the oldest, so results match requests
		 * in the order they were issued.
		 */
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();

		/**
		 * Same first-in, first-out queue for convoy writes, filled by requestWriteConvoy and
		 * drained by onWriteConvoy.
		 */
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

		/**
		 * Guards all three pending-message stores, because they are filled on the handler thread
		 * and drained on GATT callback threads.
		 */
		private final Object mCallbackMsgLock = new Object();

		/**
		 * The CCC writes use a single slot instead of a queue, since only one CCC write is pending
		 * at a time in these sequences. Reading the slot resets it to MSG_INTERRUPT_ABNORMAL.
		 */
		private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

		private WatchFeatureServiceListener() {
		}

		private void callHandler(int state, int what) {
			callHandler(state, what, null);
		}

		/**
		 * Does nothing while no phase handler exists. Otherwise it removes any pending
		 * MSG_INTERRUPT_ABNORMAL, because an answer from the watch cancels the running timeout. It
		 * then forwards the code, with obj when one is given, if the GATT status is 0, and turns
		 * any other status into MSG_INTERRUPT_ABNORMAL.
		 */
		private void callHandler(int state, int what, Object obj) {
			Handler handler = mCurrentHandler;	// アクセス中に NULL になるのを防ぐ
			if (handler == null) return;
			handler.removeMessages(MSG_INTERRUPT_ABNORMAL);

			// 0: GATT 通信成功
			if (state == 0) {
				if (obj == null) {
					handler.sendEmptyMessage(what);
				} else {
					handler.sendMessage(handler.obtainMessage(what, obj));
				}
			} else {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver is failed. what=" + what);
				handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			}
		}

		/**
		 * Read and clear in one step, so one CCC write result can be used only once.
		 */
		private int getOneTimeWriteCccCallbackMsg() {
			// 登録と取り出しの両方で同期を取る。
			synchronized (mCallbackMsgLock) {
				int value = mOneTimeWriteCccCallbackMsg;
				mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return value;
			}
		}

		/**
		 * Returns MSG_INTERRUPT_ABNORMAL when no convoy write is pending, so an unrequested write
		 * result ends the current phase abnormally.
		 */
		private int getOneTimeWriteConvoyCallbackMsg() {
			// 登録と取り出しの両方で同期を取る。
			synchronized (mCallbackMsgLock) {
				return !mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()
						? mOneTimeWriteConvoyCallbackMsgMsgList.remove(0):
						MSG_INTERRUPT_ABNORMAL;
			}
		}

		/**
		 * Same rule as the convoy queue: an empty queue yields MSG_INTERRUPT_ABNORMAL.
		 */
		private int getOneTimeWriteDataRequestSPCallbackMsg() {
			// 登録と取り出しの両方で同期を取る。
			synchronized (mCallbackMsgLock) {
				return !mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()
					? mOneTimeWriteDataRequestSPCallbackMsgList.remove(0):
					MSG_INTERRUPT_ABNORMAL;
			}
		}

		public void setOneTimeWriteCccCallbackMsg(int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteCccCallbackMsg = msg;
			}
		}

		public void setOneTimeWriteConvoyCallbackMsg(int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
			}
		}

		public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
			}
		}

		@Override
		public void onChangedConvoy(byte[] value) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onChangedConvoy() value=" + CasioLibUtil.toHexString(value));

			// Notifications are always forwarded with status 0. Kinds 0, 3, 4, 5, 6 and 7 map to
			// their own codes; any other kind, such as 1 or 2, becomes MSG_INTERRUPT_ABNORMAL and
			// ends the current phase.
			RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(value);
			int msg = MSG_INTERRUPT_ABNORMAL;

			switch(convoyData.getKindOfData()){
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
			}

			callHandler(0, msg, convoyData);
		}

		@Override
		public void onChangedDataRequestSPForQW3515Lifelog(byte commands, byte categories, byte aId, int aTotalLength) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onChangedDataRequestSP()" +
					" commands=" + CasioLibUtil.toHexString(commands) +
					", categories=" + CasioLibUtil.toHexString(categories) +
					", aId=" + CasioLibUtil.toHexString(aId) +
					", aTotalLength=" + aTotalLength
			);

			int msg = MSG_INTERRUPT_ABNORMAL;

			// Commands 0, 3, 4, 7 and 8 map to their own codes and any other command becomes
			// MSG_INTERRUPT_ABNORMAL. The id and total length are packed into a DRSPLifelogData
			// for every command.
			switch (commands) {
				case 0:
					msg = MSG_CHANGED_DRSP_START_TRANSACTION;
					break;
				case 3:
					msg = MSG_CHANGED_DRSP_ABORT_TRANSACTION;
					break;
				case 4:
					msg = MSG_CHANGED_DRSP_END_TRANSACTION;
					break;
				case 7:
					msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
					break;
				case 8:
					msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL;
					break;
			}

			callHandler(0, msg, new DRSPLifelogData(aId, aTotalLength));
		}

		@Override
		public void onReadPhysicalSettings(int state, byte[] value) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onReadPhysicalSettings()" +
					" aStatus=" + state +
					" value=" + CasioLibUtil.toHexString(value)
			);
			// A nonzero read status becomes MSG_INTERRUPT_ABNORMAL inside callHandler, so the
			// settings phase aborts.
			callHandler(state, MSG_CHANGED_AF_PHYSICAL_SETTINGS, value);
		}

		@Override
		public void onReadSettingForUserProfile(int state, byte[] value) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onReadSettingForUserProfile()" +
					" aStatus=" + state +
					" value=" + CasioLibUtil.toHexString(value)
			);
			callHandler(state, MSG_CHANGED_AF_USER_PROFILE, value);
		}

		@Override
		public void onWriteConvoy(int state) {
			// Pops the code queued by requestWriteConvoy, so the handler learns which convoy write
			// finished.
			int writeMsg = getOneTimeWriteConvoyCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteConvoy()" +
					" state=" + state +
					", msg=" + writeMsg
			);
			callHandler(state, writeMsg);
		}

		@Override
		public void onWriteConvoyCcc(int state) {
			int writeMsg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteConvoyCcc()" +
					" state=" + state +
					", msg=" + writeMsg
			);
			// A CCC result with no pending CCC write is dropped, so it does not reach the handler
			// and does not clear the running timeout.
			if (writeMsg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(state, writeMsg);
			}
		}

		@Override
		public void onWriteDataRequestSP(int state) {
			int writeMsg = getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteDataRequestSP()" +
					" state=" + state +
					", msg=" + writeMsg
			);
			// ABORT Transaction の書き込み結果は、失敗でも成功として扱う。
			callHandler(writeMsg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION ? 0 : state, writeMsg);
		}

		@Override
		public void onWriteDataRequestSPCcc(int state) {
			int writeMsg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteDataRequestSPCcc()" +
					" state=" + state +
					", msg=" + writeMsg
			);
			// Same rule as the convoy CCC callback: with no pending CCC write, nothing is
			// forwarded.
			if (writeMsg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(state, writeMsg);
			}
		}
	}

	/**
	 * Teardown order: completion event (skipped if a phase already sent one), looper quit so no
	 * later phase message runs, listener removal, token release, then the caller's callback. After
	 * a failed live check, startLifelog never ran and mNotifyCompleteEvent is still true, so only
	 * onFinish(false) reaches the caller.
	 */
	private void finish(boolean success) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - finish() success=" + success + ", mIsRestartLoadLifelog=" + mIsRestartLoadLifelog);

		// ライフログ読み込み完了を通知する。
		notifyWatchDataTransmitCompleted(success, false, INVALID_TOTAL_LENGTH, mRestartLoadLifelogCount);
		// スレッドを終了する。
		mHandlerThreadLooper.quit();
		// リスナーを解除する。
		mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
		// ライフログ読み込み完了処理が終わったため、トークンを解放する。
		if (mConnectionProcessToken != null) {
			mConnectionProcessToken.releaseToken();
			mConnectionProcessToken = null;
		}
		// ライフログ読み込み完了を通知する。
		mCallback.onFinish(success);

		// The restart runs through the service scheduler after RESTART_LOAD_LIFELOG_DELAY.
		// loadLifelog(true) clears this flag again, so each further restart needs its own END
		// Transaction decision.
		if (mIsRestartLoadLifelog) {
			mGattClientService.schedule("private/restart_load_lifelog", new Runnable() {
				@Override
				public void run() {
					loadLifelog(true);
				}
			}, RESTART_LOAD_LIFELOG_DELAY);
		} else {
			// LLE中の場合は通知の有効化を行う。
			if (mConnectWatchClient.isDuringLLE()) {
				mConnectWatchClient.setPendingNotification(ConnectWatchClient.PendingNotificationType.ENABLE);
				NotificationManagerServer.setStartCommandStatus(NotificationManagerServer.StartCommandStatus.START);
				final Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS");
				intent.setPackage(mGattClientService.getPackageName());
				mGattClientService.sendBroadcast(intent);
			}
		}
	}

	private WatchInfo getWatchInfo() {
		return mGattClientService.getWatchInfo(mDevice);
	}

	/**
	 * ライフログ読み込みの完了を通知。
	 * @param success ライフログ読み込みが成功したのならtrue
	 * @param showPopup POPUP を表示する
	 * @param reason POPUP 表示の理由
	 */
	private void notifyWatchDataTransmitCompleted(boolean success, boolean showPopup, int reason, int restartLoadLifelogCount) {
		if (mNotifyCompleteEvent) return;
		mNotifyCompleteEvent = true;
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - notifyWatchDataTransmitCompleted()"
				+ " success=" + success
				+ ", showPopup=" + showPopup
				+ ", reason=" + reason
				+ ", mRestartLoadLifelogCount=" + restartLoadLifelogCount
		);
		mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, success, showPopup, reason, null, restartLoadLifelogCount);
	}

	/**
	 * BLEライフログ転送の進捗を通知。
	 * @param progress //進捗[%] 0-100で指定
	 * @param loadCanceledRequest //ライフログ読み込みのキャンセルがユーザーから要求されたのならtrue
	 * @param restartLoadLifelogCount 読み込み回数
	 */
	private void notifyWatchDataTransmitProgress(int progress, boolean loadCanceledRequest, int restartLoadLifelogCount) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - notifyWatchDataTransmitProgress()"
				+ " progress=" + progress
				+ ", canceled=" + loadCanceledRequest
				+ ", mRestartLoadLifelogCount=" + restartLoadLifelogCount
		);
		mLastNotifyProgress = progress;
		mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, progress, loadCanceledRequest, restartLoadLifelogCount);
	}

	/**
	 * 時計へのライブチェック応答要求。
	 * 生存が確認できなかった場合はそのまま終了。
	 */
	private void requestLiveCheck() {
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase(){
			@Override
			public void onSetLiveCheckResult(boolean isAlive) {
				Log.d(Log.Tag.OTHER, "WatchDataForQW3515LifelogReceiver onSetLiveCheckResult() alive=" + isAlive);

				mGattClientService.removeOnExtraBleEventListener(this);
				if (isAlive) {
					startLifelog();
				} else {
					finish(false);
				}
			}
		});
		mGattClientService.notifyOnLiveCheckRequest();
	}

	/**
	 * The handler is captured once so a phase change during the call does not move the timeout to
	 * another handler. If the result is already queued, callHandler has removed the timeout, so
	 * none is armed; a stray timeout on a handler that has closed is ignored by its mClose check.
	 */
	private void requestReadPhysicalSettings() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestReadPhysicalSettings()");
		final Handler currentHandler = mCurrentHandler;
		mWatchFeaturesService.readCasioPhysicalSettings();
		if (!currentHandler.hasMessages(MSG_CHANGED_AF_PHYSICAL_SETTINGS)) {
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * First step of the settings phase. The result comes back as MSG_CHANGED_AF_USER_PROFILE, and
	 * the timeout is armed only if that result is not queued yet.
	 */
	private void requestReadUserProfile() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestReadUserProfile()");
		final Handler currentHandler = mCurrentHandler;
		mWatchFeaturesService.readCasioSettingForUserProfile();
		if (!currentHandler.hasMessages(MSG_CHANGED_AF_USER_PROFILE)) {
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Maps the convoy kind to the write-result code, queues that code, writes the data and arms
	 * the timeout. Kinds without a write code, such as 5, end the phase at once with
	 * MSG_INTERRUPT_ABNORMAL and nothing is written.
	 */
	private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHexString(convoyData.getData()));

		final Handler currentHandler = mCurrentHandler;
		final byte kindOfData = convoyData.getKindOfData();
		final int msg;
		if(kindOfData == 0){
			msg = MSG_FINISH_WRITE_CONVOY_START_STATE;		// 0x00: Start State
		} else if(kindOfData == 4){
			msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;	// 0x04: Connection Parameter
		} else if(kindOfData == 6){
			msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;	// 0x06: Current Parameter 2
		} else if(kindOfData == 3){
			msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;		// 0x03: Fail Reason
		} else if(kindOfData == 7){
			msg = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;		// 0x07: Log Status Manager
		} else {
			Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
			currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}
		mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
		mWatchFeaturesService.writeCasioConvoy(convoyData.getData());

		if (!currentHandler.hasMessages(msg)) {
			// タイムアウト時のメッセージを設定する。
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Uses the single CCC slot, so only one CCC write should be outstanding when this runs.
	 */
	private void requestWriteConvoyCcc(boolean enable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteConvoyCcc() enable=" + enable);

		final Handler currentHandler = mCurrentHandler;
		final int msg;
		if (enable) {
			msg = MSG_FINISH_WRITE_CONVOY_CCC_ENABLE;
		} else {
			msg = MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
		}

		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);

		if (!currentHandler.hasMessages(msg)) {
			// タイムアウト時のメッセージを設定する。
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Id-less form: sends INVALID_ID and INVALID_TOTAL_LENGTH, so with commands 0 the result is
	 * tagged MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID.
	 */
	private void requestWriteDataRequestSP(byte commands, byte category) {
		requestWriteDataRequestSP(commands, category, INVALID_ID, INVALID_TOTAL_LENGTH);
	}

	/**
	 * Only commands 0, 3 and 7 are sent. For example, commands 0 with id 5 is tagged
	 * MSG_FINISH_WRITE_DRSP_START_TRANSACTION, commands 0 with INVALID_ID is tagged
	 * ..._INVALID_ID, and commands 4 ends the phase abnormally without writing.
	 */
	private void requestWriteDataRequestSP(byte commands, byte category, byte aId, int aTotalLength) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteWFSDataRequestSP()"
				+ " commands=" + commands
				+ " aId=" + CasioLibUtil.toHexString(aId)
				+ " aTotalLength=" + aTotalLength
		);

		final Handler currentHandler = mCurrentHandler;
		final int msg;
		if (commands == 0) {
			if (aId == INVALID_ID) {
				msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID;
			} else {
				msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
			}
		} else if (commands == 3) {
			msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
		} else if (commands == 7) {
			msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
		} else {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteDataRequestSP() unknown commands. commands=" + commands);
			currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}

		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
		mWatchFeaturesService.writeCasioDataRequestSPForQW3515Lifelog(commands, category, aId, aTotalLength);

		if (!currentHandler.hasMessages(msg)) {
			// タイムアウト時のメッセージを設定する。
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Enabling this CCC opens the ready phase, and disabling it is the last write of the close
	 * sequence.
	 */
	private void requestWriteDataRequestSPCcc(boolean enable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteDataRequestSPCcc() enable=" + enable);

		final Handler currentHandler = mCurrentHandler;
		final int msg;
		if (enable) {
			msg = MSG_FINISH_WRITE_DRSP_CCC_ENABLE;
		} else {
			msg = MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
		}

		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);

		if (!currentHandler.hasMessages(msg)) {
			// タイムアウト時のメッセージを設定する。
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * ライフログの読み込みを開始します。
	 */
	private void startLifelog() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startLifelog() debug=" + mDebugMode);

		// ライフログ読み込み開始を通知する。
		mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType, mRestartLoadLifelogCount);
		// Cleared only after the started event is sent, so a completion event can never come
		// before it.
		mNotifyCompleteEvent = false;

		// 時計のユーザープロフィールと物理設定を読み込みます。
		startSyncSettings(new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				if (success) {
					startReadyToTransData();
				} else {
					// mResultInfo exists here because startSyncSettings creates it before it sends
					// any request.
					mResultInfo.finishWriteAirData();
					finish(false);
				}
			}
		});
	}

	/**
	 * Closes the air-data record whatever the outcome, then either moves on to the transfer phase
	 * or finishes with failure.
	 */
	private void startReadyToTransData() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransData() debug=" + mDebugMode);

		// ライフログ転送開始可能の判断を行います。
		startReadyToTransDataSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				mResultInfo.finishWriteAirData();

				if (success) {
					startTransData();
				} else {
					finish(false);
				}
			}
		});
	}

	private void startSyncSettings(final IOnFinishListener aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings().");

		// The result record is created and registered with analytics at the start of each run, so
		// later phases write into the record of the current run.
		mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
		mResultInfo.startWriteAirData((byte) 46);
		mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

		// The settings phase reads the user profile, then the physical settings, then reports
		// success. An abnormal interrupt goes to the abort sequence, which writes Fail Reason and
		// ABORT, and a normal interrupt goes straight to the close sequence.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				// Set when the phase ends; later messages such as a timeout already queued are
				// then ignored.
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() > handleMessage what=" + msg.what);

				Object msgObj = (msg.obj);
				switch (msg.what) {
					case MSG_CHANGED_AF_USER_PROFILE: { // CHAR_AF_USER_PROFILE の読み込み完了
						// Anything that is not a byte array, including null, is treated as a
						// failed read and ends the phase abnormally.
						final byte[] userProfile = (msgObj instanceof byte[]) ? (byte[]) msgObj : null;
						if (userProfile == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() invalid user profile.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}

						mUserProfile = userProfile;

						// 物理設定の読み込み。
						requestReadPhysicalSettings();

						break;
					}
					case MSG_CHANGED_AF_PHYSICAL_SETTINGS: { // PHYSICAL SETTINGS の読み込み完了
						final byte[] physicalSettings = (msgObj instanceof byte[]) ? (byte[]) msgObj : null;
						if (physicalSettings == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() invalid physical settings.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}

						// Closed before the callback runs, because the callback builds the next
						// phase handler and this handler must not react to late messages after
						// that.
						mClose = true;

						mPhysicalSettings = physicalSettings;
						// 時計側の設定情報の読み込み完了。
						aCallback.onFinish(true);
						break;
					}
					case MSG_INTERRUPT_NORMAL: // 中断の要求を受けた場合の処理
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() interrupt normal.");
						mClose = true;
						startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					case MSG_INTERRUPT_ABNORMAL: // 例外発生時の処理
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() interrupt abnormal.");
						mClose = true;
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
						break;
				}
			}
		};

		// CHAR_AF_USER_PROFILE を読み込む。
		requestReadUserProfile();
	}

	/**
	 * 時計のスタート状態の確認及び、転送開始要求をします。
	 *
	 * @param aCallback 結果通知の callback
	 */
	private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence().");

		// The ready phase chains: DRSP CCC on, convoy CCC on, id-less START, start-state request,
		// then waiting for the watch's START Transaction. After that the connection parameter is
		// written twice and Current Parameter 2 is written and then echoed back before the phase
		// reports success.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			/**
			 * シーケンスの終了時に true になり、以降のメッセージを無視する。
			 */
			boolean mClose = false;

			/**
			 * ConnectionParameter (変更なし) の書き込み後、その通知を待っている間は true。
			 */
			boolean mWriteConvoyConnectionParameterNotChange;

			/**
			 * CurrentParameter2 を書き込んだ後、その通知を待っている間は true。
			 * 通知で受け取った値を時計に書き戻すために利用する。
			 */
			boolean mWriteConvoyCurrentParameter2All0;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() > handleMessage what=" + msg.what);

				final Object msgObj = (msg.obj);
				switch (msg.what) {
					// Each write result starts the next step, so the order of the CCC and START
					// writes comes from this chain of cases.
					case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
						// Convoy のインジケーションを許可する。
						requestWriteConvoyCcc(true);
						break;
					case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
						// ID 無しの START Transaction を時計に書き込む。
						requestWriteDataRequestSP((byte) 0, (byte) 46);
						break;
					// The watch has 5 s to answer with a start state; otherwise
					// MSG_INTERRUPT_NORMAL aborts the phase.
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID:
						// 時計の状態を読み込み。
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
						// ライフログの開始状態を待つための時計の待ち時間設定。
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					// Retry step after reason 0x07. A user cancel during the wait becomes an
					// abnormal interrupt, so the abort sequence runs and its Fail Reason flag is
					// set from mUserCanceled.
					case MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE:
						if (mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() canceled from user.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}

						// 時計の状態の再読み込み。
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
						// ライフログの開始状態を待つための時計の待ち時間設定。
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					case MSG_CHANGED_CONVOY_START_STATE:
						// 既存のタイムアウトメッセージを削除する。
						removeMessages(MSG_INTERRUPT_NORMAL);

						final RemoteCasioWatchFeaturesService.ConvoyData startStateDataObj = (msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? (RemoteCasioWatchFeaturesService.ConvoyData) msgObj : null;
						if (startStateDataObj == null || startStateDataObj.getKindOfData()!=0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() invalid start state data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}

						// The start reason is recorded even when the start state is 0.
						mResultInfo.setStartStateReason(startStateDataObj.getStartReason());
						if (startStateDataObj.getStartState() != 0) {
							byte reason = startStateDataObj.getStartReason();
							final int RECEIVE_SUCCESS_WAIT_TO_RETRY = 0x07;
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() Start State != 0x01. reason=" + CasioLibUtil.toHexString(reason));
							// For reasons 0x01 and 0x02 the completion is sent here with that
							// reason byte and a popup flag, then the phase is interrupted
							// normally. The popup is shown only when the stored warning time is
							// not today, and that time is then set to now, so a second such
							// failure on the same day sends showPopup false.
							if (reason == 0x01 || reason == 0x02) {
								WatchInfo watchInfo = getWatchInfo();
								boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
								if (!isToday) {
									watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
									updateWatchInfo(watchInfo);
								}
								Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() isToday=" + isToday);
								notifyWatchDataTransmitCompleted(false, !isToday, reason, mRestartLoadLifelogCount);
								sendEmptyMessage(MSG_INTERRUPT_NORMAL);
							} else if(reason == RECEIVE_SUCCESS_WAIT_TO_RETRY){
								Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() in preparation.");
								// 時計の準備中のため、待機後に Start State を再確認する。
								sendEmptyMessageDelayed(MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE, WAIT_RESTART_CONVOY_START_STATE_TIME);
							} else {
								sendEmptyMessage(MSG_INTERRUPT_NORMAL);
							}
						} else {
							// ライフログデータの転送待ち。
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
						}
						break;
					// START Transaction from the watch means the transfer can begin: the wait
					// timeout is removed, 0 % progress is reported, and the connection-parameter
					// exchange begins.
					case MSG_CHANGED_DRSP_START_TRANSACTION: // Data Request SP に対しての START Transaction コマンド
						if (msgObj instanceof DRSPLifelogData) {
							// 既存のタイムアウトメッセージを削除する。
							removeMessages(MSG_INTERRUPT_NORMAL);

							// 進捗 0% を通知する。
							notifyWatchDataTransmitProgress(0, false, mRestartLoadLifelogCount);

							mWriteConvoyConnectionParameterNotChange = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() > handleMessage. not DRSPLifelogData");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						}
						break;
					// The first connection-parameter notification, after the no-change write,
					// leads to the write with 15000. The second leads to the Current Parameter 2
					// request, and the flags record which of the two has arrived.
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
						if (mWriteConvoyConnectionParameterNotChange) {
							mWriteConvoyConnectionParameterNotChange = false;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(15000));
						} else {
							mWriteConvoyCurrentParameter2All0 = true;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromCurrentParameter2());
						}
						break;
					case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: // Current Parameter 2 を取得。
						final RemoteCasioWatchFeaturesService.ConvoyData currentParameterDataObj = (msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? (RemoteCasioWatchFeaturesService.ConvoyData) msgObj : null;
						// Rejected unless it is kind 6 with an MTU above 0 and a sector size of at
						// least 0.
						if (currentParameterDataObj == null || currentParameterDataObj.getKindOfData()!=6 || currentParameterDataObj.getCurrentParameterMtuSize() <= 0 || currentParameterDataObj.getCurrentParameterDataSizeOf1Sector() < 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}
						mResultInfo.setMtuSize(currentParameterDataObj.getCurrentParameterMtuSize());
						// The first Current Parameter 2 notification is written back to the watch
						// unchanged, and only the notification that follows it ends the phase with
						// success.
						if (mWriteConvoyCurrentParameter2All0) {
							mWriteConvoyCurrentParameter2All0 = false;
							requestWriteConvoy(currentParameterDataObj);
						} else {
							// ライフログデータの転送準備設定完了。
							mCurrentParameterData = currentParameterDataObj;
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
							aCallback.onFinish(true);
						}
						break;
					// An ABORT from the watch in this phase still uses startAbortSequenceFromApp,
					// so Fail Reason and ABORT are written before the close.
					case MSG_CHANGED_DRSP_ABORT_TRANSACTION: // Data Request SP に対しての ABORT Transaction コマンド。
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() abort.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					case MSG_INTERRUPT_NORMAL: // 中断の要求を受けた場合や、タイムアウトで来た場合の処理
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() interrupt normal.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					case MSG_INTERRUPT_ABNORMAL: // 例外発生時の処理
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
						mClose = true;
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
						break;
				}
			}
		};

		// CHAR_DATA_REQUEST_SP の Client Characteristic Configuration に対して、インジケーションを許可する。
		requestWriteDataRequestSPCcc(true);
	}

	/**
	 * finish(false) runs whatever the result. A successful close has already sent its completion
	 * event with success true, and finish's own event is then suppressed by mNotifyCompleteEvent.
	 */
	private void startTransData() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransData() debug=" + mDebugMode);

		// ライフログデータの転送開始。
		startTransDataSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				mResultInfo.finishWriteAirData();
				finish(false);
			}
		});
	}

	/**
	 * ライフログデータを受信し、保存を行います。
	 * ライフログ転送の開始処理は、当メソッドの呼び出し前に済ませておく必要があります。
	 *
	 * @param aCallback 結果通知の callback
	 */
	private void startTransDataSequence(final IOnFinishListener aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence().");

		// Per block: id-less START, the watch's START with id and length, air-data sectors, the
		// watch's sector end, our sector end, then the log status manager write and a wait for the
		// next START or END Transaction. END Transaction closes the run with SUCCESS.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			/**
			 * シーケンスの終了時に true になり、以降のメッセージを無視する。
			 */
			boolean mClose = false;
			/**
			 * MSG_CHANGED_DRSP_START_TRANSACTION で取得する転送データ内容。
			 * MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END で転送完了後に利用される。
			 */
			DRSPLifelogData mDRSPLifelogData = null;

			/**
			 * 受信中のデータ。
			 */
			ReceiveData mReceiveData = null;

			// True between the end of the log status manager write and the next START or END
			// Transaction; only then does a log status manager notification schedule another
			// write.
			boolean isWaitingForReceiveStartEndTransaction = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage what=" + msg.what
						+ ", mDRSPLifelogData=" + mDRSPLifelogData
						+ ", mReceiveData=" + mReceiveData
						+ ", isWaitingForReceiveStartEndTransaction=" + isWaitingForReceiveStartEndTransaction
				);

				final Object msgObj = (msg.obj);
				switch (msg.what) {
					// After the id-less START write the watch has 5 s to announce a block or end;
					// otherwise the normal interrupt closes the run.
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID:
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					// The write result has already cleared the 10 s write timeout. A 5 s abnormal
					// timeout now covers the wait for the next transaction.
					case MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER:
						removeMessages(MSG_INTERRUPT_ABNORMAL);
						sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, WAIT_WATCH_TIMEOUT_TIME);
						isWaitingForReceiveStartEndTransaction = true;
						break;
					case MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER: {
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromLogStatusManagerAllZero(14));
						break;
					}
					case MSG_CHANGED_DRSP_START_TRANSACTION: // Data Request SP に対しての START Transaction コマンド
						// 既存のメッセージを削除する。
						removeMessages(MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END);
						removeMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
						removeMessages(MSG_INTERRUPT_NORMAL);
						isWaitingForReceiveStartEndTransaction = false;

						if (msgObj instanceof DRSPLifelogData) {
							DRSPLifelogData startTransactionDataObj = (DRSPLifelogData) msgObj;
							// A negative length is rejected before allocation. A very large one,
							// such as Integer.MAX_VALUE, can throw OutOfMemoryError, which is
							// caught and ends the phase abnormally.
							if (startTransactionDataObj.totalLength < 0) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. invalid totalLength=" + startTransactionDataObj.totalLength);
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								break;
							}
							mDRSPLifelogData = startTransactionDataObj;
							// データの保存管理オブジェクトをセットする。
							try {
								mReceiveData = new ReceiveData(startTransactionDataObj.totalLength);
							} catch (OutOfMemoryError e) {
								Log.e(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. cannot allocate totalLength=" + startTransactionDataObj.totalLength, e);
								mReceiveData = null;
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								break;
							}
							// START Transaction を時計に書き込む。
							requestWriteDataRequestSP((byte) 0, (byte) 46, mDRSPLifelogData.id, mDRSPLifelogData.totalLength);
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. not DRSPLifelogData");
						}
						break;
					// A sector failure from the watch goes to startAbortSequenceFromWatch, which
					// writes only ABORT and no Fail Reason before the close.
					case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL: // セクター確認失敗時の処理
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() sector fail.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startAbortSequenceFromWatch(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					// Once our sector-end write has finished, the log status manager write starts
					// through a message on this handler instead of being issued directly.
					case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: // セクター確認終了の書き込み完了
						sendEmptyMessage(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
						break;
					case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: // セクター確認終了合図の受信
						// A sector end without an open block, either before any START or after the
						// block was saved, ends the phase abnormally.
						if (mReceiveData == null) {
							// タイムアウトメッセージを削除する。
							removeMessages(MSG_INTERRUPT_NORMAL);
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() not start transaction on sector end.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}
						if (msgObj instanceof DRSPLifelogData) {
							// タイムアウトメッセージを削除する。
							removeMessages(MSG_INTERRUPT_NORMAL);
							DRSPLifelogData abortTransactionDataObj = (DRSPLifelogData) msgObj;
							int allLength = mReceiveData.getAllDataLength();
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
									+ " data.totalLength=" + abortTransactionDataObj.totalLength
									+ ", mReceiveData.getAllDataLength=" + allLength
							);
							// 総データ量の比較。
							if (abortTransactionDataObj.totalLength != allLength) {
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								break;
							}
							// データの保存。
							final byte[] ALL_DATA = mReceiveData.getAllData();

							if((mDRSPLifelogData.id) == 0x0){
								Log.w(Log.Tag.BLUETOOTH
										, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
										+ " > handleMessage. ID=0x00 receivedData="
										+ CasioLibUtil.toHexString(ALL_DATA)
								);
								// Only the block with id 0 sets the progress total: four bytes at
								// offset 10, read with get4bytesToLong, plus 14. If those bytes
								// give 2000, mTotalDataLength becomes 2014. Other blocks leave it
								// unchanged, and without an id-0 block it stays 0.
								if(ALL_DATA.length > 14){
									// ID=0x00 のデータから総データ量を求める。
									mTotalDataLength =
											CasioLibUtil.get4bytesToLong(ALL_DATA, 10) + 14;
									Log.w(Log.Tag.BLUETOOTH
											, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
													+ " > handleMessage. ID=0x00 mTotalDataLength="
													+ mTotalDataLength
									);
								}
							}
							// Saved as text storage first; the database history and the
							// lifelog-received event follow inside the try block.
							WatchDataManager.saveNewTextData(
									mGattClientService
									,ALL_DATA
									,mDeviceType
									,mWatchDataType
							);
							// 受信履歴を追加する。
							CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
							try {
								CasioLibDBHelper.ReceivedWatchDataInfo info = new CasioLibDBHelper.ReceivedWatchDataInfo();
								info.mDeviceAddress = mConnectWatchClient.getDevice().getAddress();
								info.mDataType = mWatchDataType;
								info.mData = ALL_DATA;
								info.mUserProfile = mUserProfile;
								info.mPhysicalSettings = mPhysicalSettings;
								dbHelper.insertReceivedWatchDataInfo(info);

								//ライフログが受信されたことを通知する
								mGattClientService.notifyLifelogReceived(mDevice,ALL_DATA,mUserProfile,mPhysicalSettings);

								Log.d(Log.Tag.BLUETOOTH
										, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
												+ " > handleMessage. mTransDataLength="
												+ mTransDataLength
								);
								// The progress is computed in long arithmetic: after 1007 of 2014
								// bytes, 100 * 1007 / 2014 gives 50. The cancel flag travels with
								// each progress event.
								mTransDataLength += info.mData.length;

								notifyWatchDataTransmitProgress((int)(100 * mTransDataLength / mTotalDataLength), mUserCanceled, mRestartLoadLifelogCount);
								// The block is closed only after a successful insert. From then
								// on, air data is rejected until the next START, and log status
								// manager notifications are handled.
								mReceiveData = null;
							} catch (SQLException e) {
								Log.e(Log.Tag.FILE, "WatchDataForQW3515LifelogReceiver.startTransDataSequence() insertReceivedWatchDataInfo", e);
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							}
							// セクター確認終了を時計に書き込む。
							requestWriteDataRequestSP((byte) 7, (byte) 46, abortTransactionDataObj.id, abortTransactionDataObj.totalLength);
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. not DRSPLifelogData");
						}
						break;
					case MSG_CHANGED_DRSP_ABORT_TRANSACTION: // Data Request SP に対しての ABORT Transaction コマンド。
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() abort.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					case MSG_CHANGED_DRSP_END_TRANSACTION: // Data Request SP に対しての END Transaction コマンド。
						// END Transaction cancels a pending log status manager write, so no write
						// follows the end of the transfer.
						if (hasMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER)) {
							removeMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
						}
						isWaitingForReceiveStartEndTransaction = false;
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						// チェック用に時間を記憶。
						long newTime = TimeCorrectInfo.getInstance().currentTimeMillis();

						// The last END time is stored per device address. The difference in whole
						// seconds is compared with RESTART_LOAD_LIFELOG_DISTANCE, and the new time
						// is saved for the next comparison.
						long prevTime = CasioLibPrefs.getLifelogLastEndTransactionTime(mGattClientService, mConnectWatchClient.getDevice().getAddress());
						long min = TimeUnit.MILLISECONDS.toSeconds(newTime - prevTime);
						mIsRestartLoadLifelog = (min > RESTART_LOAD_LIFELOG_DISTANCE);
						CasioLibPrefs.setLifelogLastEndTransactionTime(mGattClientService, mConnectWatchClient.getDevice().getAddress(), newTime);
						Log.d(Log.Tag.BLUETOOTH
								, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
										+ " MSG_CHANGED_DRSP_END_TRANSACTION: now=" + newTime
										+ ", prev=" + prevTime + ", min(sec)=" + min
										+ " => mIsRestartLoadLifelog=" + mIsRestartLoadLifelog
						);

						startCloseSequence(aCallback, CloseType.SUCCESS);
						break;
					case MSG_CHANGED_CONVOY_AIR_DATA: // AirData の受信処理。
						final RemoteCasioWatchFeaturesService.ConvoyData airDataObj = (msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? (RemoteCasioWatchFeaturesService.ConvoyData) msgObj : null;
						// Only kind 5 counts as air data; any other ConvoyData here ends the phase
						// abnormally.
						if (airDataObj == null || airDataObj.getKindOfData()!=5) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() invalid air data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}
						if (mReceiveData ==  null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() not start transaction on receive air data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}

						// A user cancel during the transfer is turned into an abnormal interrupt,
						// so the abort path runs and its Fail Reason is written with the cancelled
						// flag set.
						if(mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() canceled from user.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							break;
						}

						// セクターごとの AIR データ受信完了処理。
						ReceiveData.ReceiveResult result = mReceiveData.onReceive(airDataObj.getAirData());
						// NEED_MORE_DATA waits for more chunks. CRC_OK stores a sector, and after
						// the last sector a 5 s wait for the sector end is armed. CRC_NG and
						// OVERFLOW end the phase abnormally.
						switch (result) {
							case NEED_MORE_DATA:
								break;
							case CRC_OK:
								Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
										+ " mDRSPLifelogData.totalLength=" + mDRSPLifelogData.totalLength
										+ ", mReceiveData.mAllReceiveDataIndex=" + mReceiveData.mAllReceiveDataIndex
								);

								if((mDRSPLifelogData.totalLength - mReceiveData.mAllReceiveDataIndex) < 0){
									sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								}

								if (mReceiveData.isReceivedAllData()) {
									Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() all data received. wait for confirmation all data.");
									sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
									break;
								}

								break;
							case CRC_NG:
							case OVERFLOW:
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								break;
						}
						break;
					// In this phase a normal interrupt, such as a missed START or sector end, goes
					// straight to the close sequence without writing Fail Reason or ABORT.
					case MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() interrupt normal.");
						mClose = true;
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL);
						break;
					case MSG_INTERRUPT_ABNORMAL: // 例外発生時の処理
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() interrupt abnormal.");
						isWaitingForReceiveStartEndTransaction = false;
						mClose = true;
						startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
						break;
					case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER: {
						// Log status manager notifications are handled only while no block is
						// open. They clear the abnormal timeout and, while waiting for a
						// transaction, schedule another write 3 s later.
						if (mReceiveData ==  null) {
							removeMessages(MSG_INTERRUPT_ABNORMAL);
							if(isWaitingForReceiveStartEndTransaction){
								sendEmptyMessageDelayed(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER, WAIT_AFTER_LOG_STATUS_MANAGER_TIMEOUT_TIME);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		};

		// ID 無しの START Transaction を時計に書き込む。
		requestWriteDataRequestSP((byte) 0, (byte) 46);
	}

	private void startCloseSequence(IOnFinishListener aCallback, final CloseType aCloseType) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence()."
				+ " type=" + aCloseType
				+ " mUserCanceled=" + mUserCanceled
				+ " mTransDataLength=" + mTransDataLength
				+ " mTotalDataLength=" + mTotalDataLength
		);

		// The close writes the connection parameter without change, then the finishing parameters
		// 380, 400 and 15000. It then disables the convoy CCC and then the Data Request SP CCC,
		// and finally reports completion and calls the callback.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			/**
			 * シーケンスの終了時に true になり、以降のメッセージを無視する。
			 */
			boolean mClose = false;

			/**
			 * ConnectionParameter (変更なし) の書き込み後、その通知を待っている間は true。
			 */
			boolean mWriteConvoyConnectionParameterNotChange = true;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() > handleMessage what=" + msg.what);

				final Object msgObj = (msg.obj);
				switch (msg.what) {
					// A write result does not mean the watch has sent its notification yet, so a
					// 10 s timeout covers that wait.
					case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER: // 接続パラメータ設定時の処理。
						// 通知が来ない場合に備えて、タイムアウトを設定しておく。
						sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
						break;
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: // 接続パラメータ設定時の処理。
						// The first notification must be kind 4 and leads to the
						// finishing-parameter write. The second leads to the CCC disables.
						if (mWriteConvoyConnectionParameterNotChange) {
							final RemoteCasioWatchFeaturesService.ConvoyData connectionParameterDataObj = (msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) ? (RemoteCasioWatchFeaturesService.ConvoyData) msgObj : null;
							if (connectionParameterDataObj == null || connectionParameterDataObj.getKindOfData()!=4) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() invalid connection parameter data.");
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								break;
							}
							mWriteConvoyConnectionParameterNotChange = false;
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
							break;
						}
						// インジケーションの解除。
						requestWriteConvoyCcc(false);
						break;
					case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
						// Data Request SP のインジケーションの解除。
						requestWriteDataRequestSPCcc(false);
						break;
					case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: // インジケーション解除後の処理。
						mClose = true;
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() MSG_FINISH_WRITE_DRSP_CCC_DISABLE "
								+ (mTransDataLength < mTotalDataLength && mUserCanceled));
						// Checked in this order: a user cancel with bytes still missing, an
						// abnormal close type, totals that differ, otherwise success. With no
						// blocks received both totals are 0, so a normal close reports success.
						if (mTransDataLength < mTotalDataLength && mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() user cancel");
							notifyWatchDataTransmitProgress(mLastNotifyProgress, true, mRestartLoadLifelogCount);
							notifyWatchDataTransmitCompleted(false, false, -2, mRestartLoadLifelogCount);
						} else if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() abnormal");
							notifyWatchDataTransmitCompleted(false, true, -1, mRestartLoadLifelogCount);
						} else if (mTotalDataLength != mTransDataLength) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() mTotalDataLength != mTransDataLength");
							notifyWatchDataTransmitCompleted(false, true, -1, mRestartLoadLifelogCount);
						} else {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() finish all data transmit.");
							notifyWatchDataTransmitCompleted(true, true, -1, mRestartLoadLifelogCount);
						}

						// The callback gets true only for a SUCCESS close; any other close type
						// passes false even when the completion event above said success.
						if (aCloseType == CloseType.SUCCESS) {
							aCallback.onFinish(true);
						} else {
							aCallback.onFinish(false);
						}
						break;
					// If a close step fails or times out, completion is sent without a popup and
					// the callback still runs, so finish() can release everything; the CCC
					// disables are skipped.
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() MSG_INTERRUPT_ABNORMAL");
						notifyWatchDataTransmitCompleted(false, false, -1, mRestartLoadLifelogCount);
						if (aCloseType == CloseType.SUCCESS) {
							aCallback.onFinish(true);
						} else {
							aCallback.onFinish(false);
						}
						break;
				}
			}
		};

		requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
	}

	/**
	 * アプリ側の理由で BLE によるライフログ転送を中断します。
	 * Fail Reason と ABORT Transaction を時計に書き込んだ後、終了処理を行います。
	 *
	 * @param aCallback 完了時の callback
	 * @param aType BLE によるライフログ転送の失敗理由
	 */
	private void startAbortSequenceFromApp(IOnFinishListener aCallback, final CloseType aType) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromApp(). type=" + aType + ", mUserCanceled=" + mUserCanceled);

		// Fail Reason is written first, then ABORT, then the close sequence runs. A failed write
		// or a timeout skips the rest and goes straight to the close. The wrapped callback always
		// passes false on.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			/**
			 * シーケンスの終了時に true になり、以降のメッセージを無視する。
			 */
			boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromApp() > handleMessage what=" + msg.what);

				switch (msg.what) {
					// Fail Reason has been written, so the ABORT Transaction follows.
					case MSG_FINISH_WRITE_CONVOY_FAIL_REASON: // 転送失敗通知後。
						requestWriteDataRequestSP((byte) 3, (byte) 46);
						break;
					case MSG_INTERRUPT_ABNORMAL: // 書き込み失敗またはタイムアウト時の処理
					case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
						mClose = true;
						// Watch 側に転送失敗通知を伝えた後に動作する。
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean success) {
								aCallback.onFinish(false);
							}
						}, aType);
						break;
				}
			}
		};

		// Fail Reason を時計に書き込む。
		requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(mUserCanceled || aType == CloseType.INTERRUPT_NORMAL));
	}
	/**
	 * 時計側の理由で BLE によるライフログ転送を中断します。
	 * ABORT Transaction を時計に書き込んだ後、終了処理を行います。
	 *
	 * @param aCallback 完了時の callback
	 * @param aType BLE によるライフログ転送の失敗理由
	 */
	private void startAbortSequenceFromWatch(final IOnFinishListener aCallback, final CloseType aType) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromWatch(). type=" + aType);

		// Used when the watch reported the failure itself. Only ABORT is written before the close
		// sequence, and the caller always receives false.
		mCurrentHandler = new android.os.Handler(mHandlerThreadLooper) {

			/**
			 * シーケンスの終了時に true になり、以降のメッセージを無視する。
			 */
			boolean mClose = false;

			@Override
			public void handleMessage(Message msg) {
				if (mClose) return;

				Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromWatch() > handleMessage what=" + msg.what);

				switch (msg.what) {
					case MSG_INTERRUPT_ABNORMAL: // 書き込み失敗またはタイムアウト時の処理
					case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: // 転送失敗通知後。
						mClose = true;
						// Watch 側に転送失敗通知を伝えた後に動作する。
						startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean success) {
								aCallback.onFinish(false);
							}
						}, aType);
						break;
				}
			}
		};

		// ABORT Transaction を時計に書き込む。
		requestWriteDataRequestSP((byte) 3, (byte) 46);
	}

	private void updateWatchInfo(WatchInfo watchInfo) {
		mGattClientService.updateWatchInfo(watchInfo);
	}

	/**
	 * CHAR_DATA_REQUEST_SP の通知内容を保持するクラス
	 */
	public static final class DRSPLifelogData {
		/**
		 * The block id echoed back in the START and sector-end writes.
		 */
		public final byte id;
		/**
		 * For START it is the block size used to allocate the buffer; for sector end it is
		 * compared with the bytes stored. The id-less form carries -1.
		 */
		public final int totalLength;

		public DRSPLifelogData(byte id, int totalLength) {
			this.id = id;
			this.totalLength = totalLength;
		}

		@Override
		public String toString() {
			return "DRSPLifelogData{" +
					"id=" + CasioLibUtil.toHexString(id) +
					", totalLength=" + totalLength +
					'}';
		}
	}

	/**
	 * 受信した AirData をセクター単位で検証し、蓄積するクラス
	 */
	public static final class ReceiveData {

		/**
		 * 記録用の配列
		 */
		private final byte[] mAllReceiveData;

		/**
		 * データ保存配列のインデックス
		 */
		private int mAllReceiveDataIndex;

		/**
		 * Bytes of the sector being assembled, including its 2 trailing CRC bytes. It is null
		 * between sectors and is reset only after a CRC match.
		 */
		private byte[] mReceivingData = null;

		/**
		 * Largest payload one sector may carry, without its CRC bytes.
		 */
		private static final int DECODE_ONE_DATA_SIZE_512 = 512;

		/**
		 * Sized once from the START length. With length 0 the buffer is already full, and a 2-byte
		 * chunk is checked as an empty sector.
		 */
		public ReceiveData(int totalLength) {
			// 全てのデータを格納するための領域を確保する。
			mAllReceiveData = new byte[totalLength];
			mAllReceiveDataIndex = 0;
		}

		/**
		 * Copies the checked payload into place. If the copy is out of range, System.arraycopy
		 * throws before writing anything, the exception is logged, and the index is not advanced.
		 */
		private void registerReceivingData(int length) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData registerReceivingData()"
							+ " aDataLength=" + length
							+ ", mReceivingData.length=" + mReceivingData.length
							+ ", mAllReceiveData.length=" + mAllReceiveData.length
							+ ", mAllReceiveDataIndex=" + mAllReceiveDataIndex
			);
			try{
				System.arraycopy(mReceivingData, 0, mAllReceiveData, mAllReceiveDataIndex, length);
				mAllReceiveDataIndex += length;
			}catch(Exception ex){
				Log.e(Log.Tag.BLUETOOTH
						, "WatchDataForQW3515LifelogReceiver.ReceiveData registerReceivingData() arraycopy.", ex);
				return;
			}
		}

		/**
		 * Returns a copy trimmed to the stored bytes, so callers cannot change the buffer.
		 */
		public byte[] getAllData(){
			return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
		}

		public int getAllDataLength() {
			return mAllReceiveDataIndex;
		}

		/**
		 * True once the stored bytes reach the START length.
		 */
		public boolean isReceivedAllData() {
			return mAllReceiveData.length <= mAllReceiveDataIndex;
		}

		/**
		 * Appends the chunk and checks the sector when its payload reaches min(512, remaining).
		 * For a 1300-byte block the sectors are 512, 512 and 276. Chunks of 200, 200 and 114 make
		 * 514 bytes, a 512-byte payload, and the CRC check runs; three 180-byte chunks make 540, a
		 * 538-byte payload, which gives OVERFLOW.
		 */
		public ReceiveResult onReceive(byte[] airReceiveData) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive() aData.length: " + airReceiveData.length);
			ReceiveResult receiveResult = ReceiveResult.NEED_MORE_DATA;
			// 保存済のデータが無い場合は、そのままコピー、
			// 有りの場合は、受け取り済みのデータと結合する。
			if (mReceivingData == null) {
				mReceivingData = Arrays.copyOf(airReceiveData, airReceiveData.length);
			} else {
				int oldLength = mReceivingData.length;
				mReceivingData = Arrays.copyOf(mReceivingData, oldLength + airReceiveData.length);
				System.arraycopy(airReceiveData, 0, mReceivingData, oldLength, airReceiveData.length);
			}
			// CRC (2 バイト) を除いた受信中のデータ長さ。
			int dataLength = mReceivingData.length - 2;
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive()"
							+ " dataLength=" + dataLength
							+ ", mAllReceiveData.length=" + mAllReceiveData.length
							+ ", mAllReceiveDataIndex=" + mAllReceiveDataIndex
			);
			if (dataLength > DECODE_ONE_DATA_SIZE_512) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData invalid data length: " + dataLength);
				receiveResult = ReceiveResult.OVERFLOW;
			} else if (dataLength == Math.min(DECODE_ONE_DATA_SIZE_512, mAllReceiveData.length - mAllReceiveDataIndex)) {// データ長が1セクターぶんになったら、CRC チェックを行う。
				// CRC チェック。
				int calcCrc = CalcCrcApi.calcCrc(dataLength, mReceivingData);
				// The CRC is computed over the received payload before inversion and compared low
				// byte first: the low byte is at dataLength and the high byte at dataLength + 1.
				if ((byte)(calcCrc & 0x00FF) == mReceivingData[dataLength] && (byte)((calcCrc >>> 8) & 0x00FF) == mReceivingData[dataLength + 1]) {
					// データの反転。
					for (int i = 0; i < dataLength; i++) {
						// XOR with the int 0xFFFFFFFF, narrowed back to a byte, flips all 8 bits,
						// so 0x0F becomes 0xF0; the stored data is the inverted payload.
						mReceivingData[i]  ^= 0xFFFFFFFF;
					}
					registerReceivingData(dataLength);	// 1セクターぶんのデータを記録する。
					mReceivingData = null;	// CRC が一致すれば初期化する。
					receiveResult = ReceiveResult.CRC_OK;
				} else {
					Log.w(Log.Tag.BLUETOOTH
							, "WatchDataForQW3515LifelogReceiver.ReceiveData mismatch CRC."
							+ " crc=" + calcCrc
							+ ", receive=" + CasioLibUtil.toHexString(mReceivingData));
					receiveResult = ReceiveResult.CRC_NG;
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive() ret=" + receiveResult);
			return receiveResult;
		}

		@Override
		public String toString() {
			return "ReceiveData{" +
					"mAllReceiveData=" + CasioLibUtil.byteArrayLengthOrNull(mAllReceiveData) +
					", mAllReceiveDataIndex=" + mAllReceiveDataIndex +
					", mReceivingData=" + CasioLibUtil.byteArrayLengthOrNull(mReceivingData) +
					'}';
		}

		/**
		 * Result of one onReceive call; the transfer handler aborts on CRC_NG and OVERFLOW.
		 */
		public enum ReceiveResult {
			/**
			 * データ量が足りないので、もっと AirData を受け取る必要がある。
			 */
			NEED_MORE_DATA,
			/**
			 * CRC が一致して、AirData の書き込みが完了した。
			 */
			CRC_OK,
			/**
			 * CRC が一致せず、受信にエラーが出た。
			 */
			CRC_NG,
			/**
			 * データ長が 1 セクターの上限を超えた。
			 */
			OVERFLOW
		}
	}
}
