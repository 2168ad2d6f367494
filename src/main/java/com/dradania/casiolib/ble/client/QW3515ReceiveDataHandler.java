/*
 * Runs on the given looper and drives one transfer of data from the watch, step by step, as each
 * message code arrives. Code 6 sends the request. Code 50 creates the ReceiveData accumulator.
 * Codes 57, 51, 52 and 53 then feed it air data, sector ends, restarts and the final confirmation,
 * and every failure is routed into the abnormal close at code 99. Codes 50 and 6 rebuild or clear
 * mReceiveData. mClose stops all handling once a terminal path has run, and the mismatch counters
 * allow one retry before the transfer aborts.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;

class QW3515ReceiveDataHandler extends Handler {
	final WatchDataForQW3515LogReceiver receiver;
	final boolean useSector;
	final int length;
	final int decodeOneDataSize;
	final byte categories;
	final WatchDataForQW3515LogReceiver.OnFinishReceiveDataListener callback;
	final int address;

	/**
	 * Set by every terminal path (7, a valid 59, 98, 99, and 9 with a next block), so a late
	 * message can never finish or close the transfer a second time.
	 */
	private boolean mClose =false;
	/**
	 * Null until code 50 arrives; codes 51, 52, 53 and 57 send 99 while it is still null, so the
	 * start reply must come first.
	 */
	private WatchDataForQW3515LogReceiver.ReceiveData mReceiveData = null;
	private int mMismatchCrcCount = 0;
	private int mMismatchSectorSizeCount = 0;
	private int mMismatchDataSizeCount = 0;
	/**
	 * Set after a CRC failure so that air data still in flight is dropped; only codes 50 and 52
	 * clear it, which lets data in again.
	 */
	private boolean mCancelReceiveDataForWaitRestart =false;


	public QW3515ReceiveDataHandler( WatchDataForQW3515LogReceiver receiver , Looper looper,
									  boolean useSector, int length, int decodeOneDataSize, byte categories,
									  WatchDataForQW3515LogReceiver.OnFinishReceiveDataListener callback, int address)
	{
		super(looper);
		this.receiver= receiver;
		this.useSector =useSector;
		this.length =length;
		this.decodeOneDataSize =decodeOneDataSize;
		this.categories =categories;
		this.callback =callback;
		this.address =address;
	}

	/**
	 * The close listeners call this when the close finishes rather than when they are created, so
	 * they see whatever data was collected up to that point.
	 */
	public static WatchDataForQW3515LogReceiver.ReceiveData getReceiveData(QW3515ReceiveDataHandler handler)
	{
		return handler.mReceiveData;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Log.d(Log.Tag.BLUETOOTH,
				"WatchDataForQW3515LogReceiver - startReceiveData() > handleMessage() mClose=" +mClose+", what=" +msg.what);
		if( mClose )
		{
			return;
		}

		Object ob = msg.obj;
		if( msg.what == 6 )
		{
			// request the transfer from the given address
			mReceiveData = null;

			receiver.requestWriteDataRequestSP((byte) 0, categories, address, length);
			return;
		}

		if( msg.what == 7 )
		{
			// すべてのトランザクションが終了した
			mClose =true;
			// The result is marked SUCCESS only if a transfer actually started; setSequenceResult
			// ignores it if an earlier result was already set.
			if( mReceiveData != null )
			{
				receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
			}

			callback.onFinish(
					(mReceiveData != null)? true : false,
					(mReceiveData !=null)? mReceiveData.getAllData() : null );
			return;
		}

		if( msg.what == 59 )
		{
			// fail reason notified by the watch
			RemoteCasioWatchFeaturesService.ConvoyData data = (ob
					instanceof RemoteCasioWatchFeaturesService.ConvoyData) ?
					(RemoteCasioWatchFeaturesService.ConvoyData) ob : null;
			// Only ConvoyData of kind 3 is accepted here; a wrong type or kind is handled as an
			// abnormal interrupt through 99.
			if (data != null && data.getKindOfData() == 3) {
				mClose = true;
				// A no-issue reason records ABORT and closes as a normal interrupt; any other
				// reason closes as abnormal and leaves the result unchanged.
				if (data.isFailReasonNoIssue()) {
					receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
				}

				receiver.startCloseSequence(new WatchDataForQW3515LogReceiver.IOnFinishListener()
				{
					@Override
					public void onFinish(boolean success)
					{
						callback.onFinish(false,
								(getReceiveData(QW3515ReceiveDataHandler.this) == null) ? null :
										getReceiveData(QW3515ReceiveDataHandler.this).getAllData());
					}
				},
						(data.isFailReasonNoIssue()) ? WatchDataForQW3515LogReceiver.CloseType.INTERRUPT_NORMAL : WatchDataForQW3515LogReceiver.CloseType.INTERRUPT_ABNORMAL,
						false);
				return;
			}
			else {
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
				sendEmptyMessage(99);
				return;
			}

		}

		// Code 98 arrives either from a user cancel seen in code 57 or as the delayed timeout
		// queued once all data is in; in both cases the close callback reports USER_STOP when the
		// user canceled and ABORT otherwise.
		if( msg.what == 98 )
		{
			Log.d(Log.Tag.BLUETOOTH,
					"WatchDataForQW3515LogReceiver - startReceiveData() interrupt normal.");
			mClose = true;
			receiver.startCloseSequence(new WatchDataForQW3515LogReceiver.IOnFinishListener()
			{
				@Override
				public void onFinish(boolean success)
				{
					receiver.mResultInfo.setSequenceResult((receiver.mUserCanceled) ?
							WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
					callback.onFinish(false, (getReceiveData(QW3515ReceiveDataHandler.this) == null) ? null : getReceiveData(QW3515ReceiveDataHandler.this).getAllData());
					return;
				}
			}, WatchDataForQW3515LogReceiver.CloseType.INTERRUPT_NORMAL, true);
			return;
		}

		if( msg.what == 99 )
		{
			Log.w(Log.Tag.BLUETOOTH,
					"WatchDataForQW3515LogReceiver - startReceiveData() interrupt abnormal.");
			mClose =true;
			receiver.startCloseSequence(new WatchDataForQW3515LogReceiver.IOnFinishListener()
			{
				@Override
				public void onFinish(boolean success)
				{
					callback.onFinish(false, (getReceiveData(QW3515ReceiveDataHandler.this) ==null) ? null : getReceiveData(QW3515ReceiveDataHandler.this).getAllData());
					return;
				}
			}, WatchDataForQW3515LogReceiver.CloseType.INTERRUPT_ABNORMAL, true);
			return;
		}

		if( msg.what == 9 )
		{
			// The callback decides from the data so far whether another block follows: if so, this
			// transfer finishes now and reports success when data exists; if not, request 4 ends
			// the transaction.
			if( callback.hasNextBlock((mReceiveData ==null)? null : mReceiveData.getAllData()) )
			{
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() on sector end. has next block.");
				mClose = true;
				if( mReceiveData !=null )
				{
					receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
				}
				callback.onFinish(
						(mReceiveData != null)? true : false,
						(mReceiveData !=null)? mReceiveData.getAllData() : null );
				return;
			}
			else
			{
				Log.d(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() on sector end. end transaction.");
				receiver.requestWriteDataRequestSP((byte) 4, categories);
			}
			return;
		}

		if( msg.what == 10 )
		{
			Log.w(Log.Tag.BLUETOOTH,
					"WatchDataForQW3515LogReceiver - startReceiveData() mismatch sector size count: " +mMismatchSectorSizeCount);
			// Pre-increment: the first mismatch moves the count from 0 to 1 and asks again with
			// request 6; the second moves it to 2 and aborts. The log shows the value before the
			// increment.
			if( ++mMismatchSectorSizeCount >= 2)
			{
				sendEmptyMessage(99);
			}
			else
			{
				receiver.requestWriteDataRequestSP((byte) 6, categories, 0, 0);
			}
			return;
		}

		if( msg.what == 11 )
		{
			receiver.requestWriteDataRequestSP((byte) 4, categories);
			return;
		}

		if( msg.what == 50 )
		{
			// 送信開始 返り値受信
			mCancelReceiveDataForWaitRestart =false;
			// In sector mode the accumulator also takes the per-sector size from the current
			// parameter data.
			mReceiveData = (useSector)
					? receiver.new ReceiveData(
					length,
					(int)  receiver.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector(),
					decodeOneDataSize)
					: receiver.new ReceiveData(length, decodeOneDataSize );
			return;
		}

		if( msg.what == 51 )
		{
			// Cancels any pending 98 timeout, because the watch is still responding.
			removeMessages(98);
			if( mReceiveData ==null )
			{
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on sector end.");
				sendEmptyMessage(99);
			}
			else
			{
				// A good sector end resets the CRC and sector-size counters, so each sector gets
				// its own single retry, and sends request 7; otherwise request 8 is sent.
				if( mReceiveData.onSectorEnd() )
				{
					// データブロック取得終了完了
					mMismatchCrcCount =0;
					mMismatchSectorSizeCount =0;
					receiver.requestWriteDataRequestSP((byte) 7, categories, 0, 0);
				}
				else
				{
					receiver.requestWriteDataRequestSP((byte) 8, categories, 0, 0);
				}
			}
			return;
		}

		if( msg.what == 52 )
		{
			// 指定処理再試行
			if( mReceiveData ==null )
			{
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on restart sector.");
				sendEmptyMessage(99);
			}
			else
			{
				receiver.mResultInfo.incrementRestartSectorCount();
				// Clearing the wait flag lets the resent sector's air data be accepted again by
				// code 57.
				mReceiveData.onRestartSector();
				mCancelReceiveDataForWaitRestart =false;
			}
			return;
		}

		if( msg.what == 53 )
		{
			// confirmation that all data has been sent
			removeMessages(98);
			if( mReceiveData ==null )
			{
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() not receive data.");
				sendEmptyMessage(99);
			}
			else
			{
				// Closes an open last sector before the total is checked, because the watch may
				// confirm without sending a separate sector end.
				if( !mReceiveData.isSectorEnd() )
				{
					Log.d(Log.Tag.BLUETOOTH,
							"WatchDataForQW3515LogReceiver - startReceiveData() end sector on confirmation all data.");
					mReceiveData.onSectorEnd();
				}
				if( mReceiveData.isReceivedAllData() )
				{
					receiver.requestWriteDataRequestSP((byte) 9, categories, 0, 0);
				}
				else
				{
					Log.w(Log.Tag.BLUETOOTH,
							"WatchDataForQW3515LogReceiver - startReceiveData() mismatch data size count: " +mMismatchCrcCount);
					// A size shortfall aborts at once in sector mode; otherwise one retry is made
					// with request 3, and because mMismatchDataSizeCount is never reset, a second
					// shortfall anywhere in the transfer aborts.
					if (useSector) {
						sendEmptyMessage(99);
						return;
					}
					if (++mMismatchDataSizeCount >= 2) {
						sendEmptyMessage(99);
						return;
					}
					receiver.requestWriteDataRequestSP((byte) 3, categories, 0, 0);
				}
			}
			return;
		}

		if( msg.what == 57 )
		{
			// air data received from the watch
			RemoteCasioWatchFeaturesService.ConvoyData data = (ob
					instanceof RemoteCasioWatchFeaturesService.ConvoyData) ?
					(RemoteCasioWatchFeaturesService.ConvoyData) ob : null;
			if (data == null || data.getKindOfData() != 5) {
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() invalid air data.");
				sendEmptyMessage(99);
				return;
			}

			if (mReceiveData == null) {
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on receive air data.");
				sendEmptyMessage(99);
				return;
			}

			// User cancel is only noticed when air data arrives, and it goes through 98 so that
			// the close can report USER_STOP.
			if( receiver.mUserCanceled )
			{
				Log.d(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() canceled from user.");
				sendEmptyMessage(98);
				return;
			}
			else if (mCancelReceiveDataForWaitRestart) {
				// 部分再送待ち受け中なので何もしない
				Log.d(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() cancel receive data for wait restart.");
				return;
			}

			// A false result from onReceive counts as a CRC mismatch: for example, a first failure
			// makes the count 1 and sends request 6 (or 3 without sectors), and a second failure
			// sends 99.
			if( !mReceiveData.onReceive(data.getAirData()) )
			{
				Log.w(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() mismatch crc count: " +mMismatchCrcCount);
				mCancelReceiveDataForWaitRestart =true;
				if( ++mMismatchCrcCount >= 2 )
				{
					sendEmptyMessage(99);
				}
				else if (useSector) {
					receiver.requestWriteDataRequestSP((byte) 6, categories, 0, 0);
				} else {
					receiver.requestWriteDataRequestSP((byte) 3, categories, 0, 0);
				}
				return;
			}

			if( mReceiveData.isReceivedAllData() )
			{
				Log.d(Log.Tag.BLUETOOTH,
						"WatchDataForQW3515LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
				// After the last byte arrives, a 98 timeout is queued; a code 51 or 53 that
				// arrives before it fires removes it.
				sendEmptyMessageDelayed(98, WatchDataForQW3515LogReceiver.getWaitWatchTimeoutTime());
			}
			return;
		}

	}// end void handleMessage
}
