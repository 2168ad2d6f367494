package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer1;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer2;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer3;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer4;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5HasWatchStatusData;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer6;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer7;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer8;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer9;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer10;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer11;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer12;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer13;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer14;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer15;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer16;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer17;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer18;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer19;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer20;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo.SequenceResult;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ReceivedWatchDataInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Convoy Data Receiver
 * 
 */
public class ConvoyDataReceiveServer implements ICasioLibServer
{
	/** The Listeners to data transfer */
	private final List<OnStateChangedListener> mListeners = new CopyOnWriteArrayList<OnStateChangedListener>();
	
	/** Gatt Client Service */
	private final GattClientService mGattClientService;
	
	/** Server for managing BLE connection */
	private final ConnectWatchClient mConnectWatchClient;
	
	/** Handler for Service */
	private final Handler mServiceHandler;

	/** Device Type */
	private final DeviceType mDeviceType;

	/** Current state */
	private volatile State mState = State.WAIT;

	/** Current {@link DataType} */
	private volatile DataType mDataType = null;
	
	/** Length for start transaction */
	private volatile int mLengthForStartTransaction = 0;

	/** Length unit for start transaction */
	private volatile int mUnitForStartTransaction = 0;
	
	/** Data Transfer Timeout task. */
	private volatile Runnable mTimeoutTask = null;

	/** The last read data */
	private byte[] mLastReadData = null;
	
	/** The name when last read data is saved */
	private String mWatchDataName = null;
	
	/** Sequence Result Info. */
	private WatchDataSequenceResultInfo mResultInfo = null;

	/** Holds a connection process tokens */
	private ConnectionProcessToken mConnectionProcessToken = null;

	/**
	 * REQUEST_TIMEOUT is the wait, in ms, for each GATT reply. TRANS_TIMEOUT is the wait between
	 * data chunks, restarted on each chunk only for extend-timeout types.
	 */
	private static final int REQUEST_TIMEOUT = 20000;
	private static final int TRANS_TIMEOUT = 5000; 
	
	/** RemoteCasioWatchFeaturesService. */
	private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;
	
	/** RemoteWatchFeatureServiceListener */
	private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

	/**
	 * This constructor placed RemoteWatchFeatureServiceListener in RemoteCasioWatchFeaturesService.
	 * 
	 * @param aGattClientService Gatt Client Service
	 * @param aConnectWatchClient Server for managing BLE connection
	 * @param aDeviceType Device Type
	 * @param aServiceHandler Handler for Service
	 */
	public ConvoyDataReceiveServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient,
			DeviceType aDeviceType, Handler aServiceHandler)
	{
		Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer.ConvoyDataReceiveServer() aDeviceType=" + aDeviceType);
		
		mGattClientService = aGattClientService;
		mConnectWatchClient = aConnectWatchClient;
		mServiceHandler = aServiceHandler;
		mDeviceType = aDeviceType;
		
		// The feature listener is registered only here. If the service is absent now, every later
		// request fails.
		mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
		if (mWatchFeaturesService != null) mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
	}
	
	/**
	 * Adds the Listener to watch finished data transfer
	 * 
	 * @param aListener Listener
	 */
	public void addListener(OnStateChangedListener aListener)
	{
		mListeners.add(aListener);
	}

	/**
	 * Cancel timeout task.
	 */
	private void cancelTimeoutTask()
	{
		mGattClientService.cancel(ScheduledTaskService.getType("private/convoy_data_receive",
				mConnectWatchClient.getDevice()));
	}

	/**
	 * Change the state of this object. If state is {@code WAIT}, Clear field value.
	 * 
	 * @param aState State to change
	 * @param aCallback The callback after change status, or {@code null} if there is no
	 */
	private void changeState(final State aState, final Runnable aCallback)
	{
		// CLOSED is terminal, and a change to the current state does nothing, so the callback is
		// not run in either case. The new state is stored before any asynchronous step, so later
		// callers already see it.
		if ((mState == State.CLOSED) || (mState == aState)) return;
		
		final State prevState = mState;
		mState = aState;
		
		Runnable changeStateTask = new Runnable()
		{
			public void run()
			{
				if (aState == State.WAIT)
				{
					Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer.changeState() => changeStateTask.run()");
					
					// These fields are cleared before the callback below runs, which is why
					// callers capture mDataType and mWatchDataName beforehand.
					mDataType = null;
					mLastReadData = null;
					mWatchDataName = null;
					mTimeoutTask = null;
					
					notifyOnStateChanged();
					
					// Release lock
					if (mConnectionProcessToken != null)
					{
						mConnectionProcessToken.releaseToken();
						mConnectionProcessToken = null;
					}
				}
				
				if (aCallback != null)
				{
					aCallback.run();
				}
			}
		};
		
		// Entering TRANS enables notifications first. The callback, which sends the start command,
		// runs only after the CCCD write reply.
		if (aState == State.TRANS)
		{
			notifyOnStateChanged();
			
			requestWriteEnabledCCCD(true, changeStateTask);
		}
		else if (aState == State.WAIT)
		{
			// Returning to WAIT disables notifications before clearing fields and releasing the
			// token. The failure status of a disable write is ignored, so teardown still proceeds.
			requestWriteEnabledCCCD(false, changeStateTask);
			
			cancelTimeoutTask();
		}
		else
		{
			// Any other target is CLOSED. Leaving an active transfer reports it as failed, and the
			// cleanup runs at once with no CCCD write.
			if (prevState == State.TRANS)
			{
				notifyOnFinishForFailed(mDataType);
			}
			
			notifyOnStateChanged();
			changeStateTask.run();
		}
	}

	/**
	 * Change the state {@link State#WAIT} and notify failed.
	 */
	private void failAndChangeState()
	{
		// The data type is read now because returning to WAIT clears mDataType before the callback
		// runs.
		final DataType dataType = mDataType;
		
		changeState(State.WAIT, new Runnable()
		{
			public void run()
			{
				notifyOnFinishForFailed(dataType);
			}
		});
	}

	/**
	 * Finish data transfer.
	 * 
	 * @param aData The received data
	 */
	private void finishDataTrans(byte[] aData)
	{
		final long current = TimeCorrectInfo.getInstance().currentTimeMillis();
		
		if (mResultInfo != null)
		{
			mResultInfo.setSequenceResult(SequenceResult.SUCCESS);
			mResultInfo.finishWriteAirData();
			mResultInfo = null;
		}
		
		// Chunks from chained types are appended to earlier data. For example, 10 bytes of FISH
		// followed by 6 bytes of FISH_SAVE give one 16-byte array.
		if (mLastReadData == null)
		{
			mLastReadData = aData;
		}
		else if (aData != null)
		{
			byte[] result = Arrays.copyOf(mLastReadData, mLastReadData.length + aData.length);
			System.arraycopy(aData, 0, result, mLastReadData.length, aData.length);
			mLastReadData = result;
		}
		
		final byte[] data;
		
		final DataType dataType = mDataType;
		if (dataType == null)
		{
			data = mLastReadData;
		}
		else
		{
			// A chained type keeps the state in TRANS, sends a fresh start command and keeps the
			// collected data.
			DataType nextDataType = dataType.getNextReceiveDataType();
			if (nextDataType != null)
			{
				startNextDataTransfer(nextDataType);
				return;
			}
			
			data = mLastReadData;
			
			// Laptime data is reported only after the stopwatch setting has also been read from
			// the watch.
			if (dataType == DataType.LAPTIME)
			{
				requestReadWFSSettingForSTW();
				return;
			}
		}
		
		// The types listed here are saved as watch data. Everything else must be one of the
		// analytics versions. A null or unmatched type is reported as failed.
		if ((dataType != DataType.SPLIT_SINGLE) && (dataType != DataType.SPLIT) && (dataType != DataType.LAP_SINGLE) && (dataType != DataType.LAP)
				&& (dataType != DataType.SPLIT_QW5641) && (dataType != DataType.EXERCISE) && (dataType != DataType.EXERCISE_QW5594)
				&& (dataType != DataType.EXERCISE_QW3475) && (dataType != DataType.EXERCISE_QW5602) && (dataType != DataType.ALTITUDE)
				&& (dataType != DataType.DIVE) && (dataType != DataType.DIVE_V2) && (dataType != DataType.FISH) && (dataType != DataType.FISH_SAVE) && (dataType != DataType.EXERCISE_QW5641)
				&& (dataType != DataType.EXERCISE_QW3552) && (dataType != DataType.LIFELOG_QW5736) && (dataType != DataType.OPERATION_LOG))
		{
			if (dataType == DataType.GOOGLE_ANALYTICS_VER_1)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer1(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_2)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer2(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_3)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer3(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_4)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer4(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_5)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer5(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer5HasWatchStatusData(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_6)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer6(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_7)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer7(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_8)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer8(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_9)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer9(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_10)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer10(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_11)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer11(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_12)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer12(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_13)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer13(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_14)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer14(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_15)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer15(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_16)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer16(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_17)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer17(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_18)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer18(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_19)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer19(current, data));
					}
				});
			}
			else if (dataType == DataType.GOOGLE_ANALYTICS_VER_20)
			{
				changeState(State.WAIT, new Runnable()
				{
					public void run()
					{
						notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer20(current, data));
					}
				});
			}
			else
			{
				failAndChangeState();
			}
		}
		else
		{
			final WatchDataType notifyDataType = getNotifyDataType(dataType);
			// Captured before the state change clears mWatchDataName.
			final String beforeSaveWatchDataName = mWatchDataName;
			
			changeState(State.WAIT, new Runnable()
			{
				public void run()
				{
					String saveWatchDataName = saveAndNotifyForGattClientService(dataType, false, data);
					if (saveWatchDataName == null)
					{
						// A null name means this category was handled in the other save call, so
						// the name captured before the state change is used instead.
						saveWatchDataName = beforeSaveWatchDataName;
					}
					
					// LAP and SPLIT_QW5641 are tested by data type because their WatchDataType
					// values are not in this set.
					if ((notifyDataType == WatchDataType.SPLIT) || (notifyDataType == WatchDataType.SPLIT_SINGLE) || (notifyDataType == WatchDataType.LAP_SINGLE)
							|| (dataType == DataType.LAP) || (dataType == DataType.SPLIT_QW5641))
					{
						notifyOnFinishSplit(saveWatchDataName);
					}
					else if ((notifyDataType == WatchDataType.EXERCISE) || (notifyDataType == WatchDataType.EXERCISE_QW5594)
							|| (notifyDataType == WatchDataType.EXERCISE_QW3475) || (notifyDataType == WatchDataType.EXERCISE_QW5602)
							|| (notifyDataType == WatchDataType.EXERCISE_QW5641) || (notifyDataType == WatchDataType.EXERCISE_QW3552)
							|| (notifyDataType == WatchDataType.LIFELOG_QW5736))
					{
						notifyOnFinishExercise(saveWatchDataName);
					}
					else if (notifyDataType == WatchDataType.ALTITUDE)
					{
						notifyOnFinishAltitude(saveWatchDataName);
					}
					else if (notifyDataType == WatchDataType.DIVE)
					{
						notifyOnFinishDive(saveWatchDataName);
					}
					else if (notifyDataType == WatchDataType.DIVE_V2)
					{
						notifyOnFinishDiveV2(saveWatchDataName);
					}
					else if ((notifyDataType == WatchDataType.FISH) || (dataType == DataType.FISH_SAVE))
					{
						notifyOnFinishFish(saveWatchDataName);
					}
					else if (notifyDataType == WatchDataType.OPERATION_LOG)
					{
						notifyOnFinishOperationLog(saveWatchDataName);
					}
				}
			});
		}
	}

	/**
	 * Gets the {@link WatchDataType} for the arguments.
	 * 
	 * @param aDataType DataType
	 * 
	 * @return The {@link WatchDataType}
	 */
	private static WatchDataType getNotifyDataType(DataType aDataType)
	{
		// LAPTIME and the analytics types map to null. Callers skip watch-data start, completion
		// and failure notices for null. FISH_SAVE is reported as FISH.
		switch (aDataType)
		{
			case LAPTIME:
				return null;
			case SPLIT_SINGLE:
				return WatchDataType.SPLIT_SINGLE;
			case SPLIT:
				return WatchDataType.SPLIT;
			case SPLIT_QW5641:
				return WatchDataType.SPLIT_QW5641;
			case LAP_SINGLE:
				return WatchDataType.LAP_SINGLE;
			case LAP:
				return WatchDataType.LAP;
			case EXERCISE:
				return WatchDataType.EXERCISE;
			case EXERCISE_QW5594:
				return WatchDataType.EXERCISE_QW5594;
			case EXERCISE_QW3475:
				return WatchDataType.EXERCISE_QW3475;
			case EXERCISE_QW5602:
				return WatchDataType.EXERCISE_QW5602;
			case ALTITUDE:
				return WatchDataType.ALTITUDE;
			case DIVE:
				return WatchDataType.DIVE;
			case DIVE_V2:
				return WatchDataType.DIVE_V2;
			case FISH:
			case FISH_SAVE:
				return WatchDataType.FISH;
			case EXERCISE_QW5641:
				return WatchDataType.EXERCISE_QW5641;
			case EXERCISE_QW3552:
				return WatchDataType.EXERCISE_QW3552;
			case LIFELOG_QW5736:
				return WatchDataType.LIFELOG_QW5736;
			case OPERATION_LOG:
				return WatchDataType.OPERATION_LOG;

			default:
				break;
		}
		
		return null;
	}

	/**
	 * Notify result of altitude data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishAltitude(final String aWatchDataName)
	{
		// Every notifier posts to the service handler, so listeners always run on its looper. Each
		// iterates a copy of the listener list, so listeners may add or remove themselves while
		// being called.
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishAltitudeDataTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result of dive data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishDive(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishDiveDataTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result of dive v2 data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishDiveV2(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishDiveDataV2Trans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result of exercise data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishExercise(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishExerciseDataTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result of fish data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishFish(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishFishDataTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result when the data transfer processing finish for failed.
	 * 
	 * @param aDataType The DataType
	 */
	private void notifyOnFinishForFailed(final DataType aDataType)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				// The sequence result is closed here as well, so a failed transfer still finishes
				// writing its air data.
				if (mResultInfo != null)
				{
					mResultInfo.finishWriteAirData();
					mResultInfo = null;
				}
				
				final WatchDataType notifyDataType = getNotifyDataType(aDataType);
				if (notifyDataType != null)
				{
					// On failure the watch-data notice carries success false, -1 and no data.
					mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(), notifyDataType, false, false, -1,
							null);
				}
				
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					if (aDataType == DataType.LAPTIME)
					{
						listener.onFinishLaptimeDataTrans(null, false);
					}
					else if ((aDataType == DataType.SPLIT_SINGLE) || (aDataType == DataType.SPLIT) || (aDataType == DataType.LAP_SINGLE) 
							|| (aDataType == DataType.LAP) || (aDataType == DataType.SPLIT_QW5641))
					{
						listener.onFinishSplitDataTrans(null);
					}
					else if ((aDataType == DataType.EXERCISE) || (aDataType == DataType.EXERCISE_QW5594)
							|| (aDataType == DataType.EXERCISE_QW3475) || (aDataType== DataType.EXERCISE_QW5602)
							|| (aDataType == DataType.EXERCISE_QW5641) || (aDataType == DataType.EXERCISE_QW3552)
							|| (aDataType == DataType.LIFELOG_QW5736))
					{
						listener.onFinishExerciseDataTrans(null);
					}
					else if (aDataType == DataType.ALTITUDE)
					{
						listener.onFinishAltitudeDataTrans(null);
					}
					else if (aDataType == DataType.DIVE)
					{
						listener.onFinishDiveDataTrans(null);
					}
					else if (aDataType == DataType.DIVE_V2)
					{
						listener.onFinishDiveDataV2Trans(null);
					}
					else if ((aDataType == DataType.FISH) || (aDataType == DataType.FISH_SAVE))
					{
						listener.onFinishFishDataTrans(null);
					}
					else if (aDataType == DataType.OPERATION_LOG)
					{
						listener.onFinishOperationLogTrans(null);
					}
					else if ((aDataType == DataType.GOOGLE_ANALYTICS_VER_1)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_2)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_3)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_4)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_5)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_6)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_7)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_8)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_9)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_10)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_11)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_12)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_13)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_14)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_15)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_16)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_17)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_18)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_19)
							|| (aDataType == DataType.GOOGLE_ANALYTICS_VER_20))
					{
						listener.onFinishGoogleAnalyticsDataTrans(null);
					}
				}
			}
		});
	}

	/**
	 * Notify result of Google Analytics data transfer.
	 * 
	 * @param aData WatchGoogleAnalyticsInfo
	 */
	private void notifyOnFinishForGoogleAnalytics(final WatchGoogleAnalyticsInfo aData)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishGoogleAnalyticsDataTrans(aData);
				}
			}
		});
	}
	
	/**
	 * Notify result when stopwatch information is acquired.
	 * 
	 * @param aData The LaptimeInfo
	 * @param aResult Whether to be able to insert the DB
	 */
	private void notifyOnFinishForLaptime(final LaptimeInfo aData, final boolean aResult)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishLaptimeDataTrans(aData, aResult);
				}
			}
		});
	}

	/**
	 * Notify result of operation log data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishOperationLog(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishOperationLogTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify result of split data transfer.
	 * 
	 * @param aWatchDataName The name when data is saved
	 */
	private void notifyOnFinishSplit(final String aWatchDataName)
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onFinishSplitDataTrans(aWatchDataName);
				}
			}
		});
	}

	/**
	 * Notify the change of state to listeners.
	 */
	private void notifyOnStateChanged()
	{
		mServiceHandler.post(new Runnable()
		{
			public void run()
			{
				State state = mState;
				List<OnStateChangedListener> list = new ArrayList<OnStateChangedListener>(mListeners);
				for (OnStateChangedListener listener : list)
				{
					listener.onStateChanged(state);
				}
			}
		});
	}
	
	/**
	 * Called when configuration processing finished.
	 * 
	 * @param aType The configuration type
	 * @param aStatus The status code
	 */
	@Override
	public void onFinishedConfiguration(ConnectType aType, int aStatus)
	{
		// nop
	}
	
	/**
	 * Called when read Watch Feature Service.
	 * 
	 * @param aLength The length of the string data
	 */
	private void onReadWFSSettingForSTW(final int aLength)
	{
		// The reply is ignored unless a laptime transfer is still current. The type may have been
		// cleared by a failure or timeout in the meantime.
		if (mDataType == DataType.LAPTIME)
		{
			if (mLastReadData == null)
			{
				failAndChangeState();
			}
			else
			{
				final LaptimeInfo data = new LaptimeInfo(mDeviceType, mLastReadData, true);
				if (data.isInvalid())
				{
					failAndChangeState();
				}
				else
				{
					// The length comes from the stopwatch setting just read; the unit comes from
					// the stored preferences.
					data.setLength(aLength);
					data.setLengthUnit(CasioLibPrefs.getStopwatchUnit(mGattClientService));
					
					changeState(State.WAIT, new Runnable()
					{
						public void run()
						{
							boolean result = CasioLib.getInstance().getDBHelper().insertLaptimeInfo(data);
							
							notifyOnFinishForLaptime(data, result);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Requests read Watch Feature Service for STW.
	 */
	private void requestReadWFSSettingForSTW()
	{
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "ConvoyDataReceiveServer start requestReadWFSSettingForSTW");
		
		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null)
		{
			Log.d(tag, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}
		
		// A pending message 1 means the request is still waiting. The timeout removes nothing, and
		// a reply that arrives after it finds no message and is dropped.
		final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					failAndChangeState();
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase()
		{
			@Override
			public void onReadSettingForSTW(final int aStatus, final int aLength, final byte[] aData)
			{
				// The one-shot listener is removed on the first reply, even a late one.
				service.removeListener(this);
				if (handler.hasMessages(1))
				{
					handler.removeMessages(1);
					
					mServiceHandler.post(new Runnable()
					{
						public void run()
						{
							if (aStatus == BluetoothGatt.GATT_SUCCESS)
							{
								onReadWFSSettingForSTW(aLength);
							}
							else
							{
								failAndChangeState();
							}
						}
					});
				}
			}
		});
		
		service.readCasioSettingForSTW();
	}

	/**
	 * Requests write enabled {@code Convoy Service CCCD} or {@code Data Request SP}. When the
	 * process complete, invoke the callback.
	 * 
	 * @param aEnable enable or disable
	 * @param aCallback The callback after change status, or {@code null} if there is no
	 */
	private void requestWriteEnabledCCCD(final boolean aEnable, final Runnable aCallback)
	{
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "ConvoyDataReceiveServer requestWriteEnabledCCCD enable=" + aEnable);
		
		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null)
		{
			Log.d(tag, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}
		
		final DataType dataType = mDataType;
		if (dataType == null)
		{
			Log.w(tag, "ConvoyDataReceiver requestWriteEnabledCCCD() dataType is null. enable=" + aEnable);
			return;
		}
		
		// This timeout fires on the service handler's looper, while the other request timeouts use
		// the main looper.
		final Handler handler = new Handler(mServiceHandler.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					failAndChangeState();
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase()
		{
			@Override
			public void onWriteConvoyCcc(final int aStatus)
			{
				service.removeListener(this);
				if (handler.hasMessages(1))
				{
					handler.removeMessages(1);
					
					mServiceHandler.post(new Runnable()
					{
						public void run()
						{
							// When disabling, a failed write still counts as done, so the WAIT
							// cleanup always runs.
							if ((aStatus == BluetoothGatt.GATT_SUCCESS) || (!aEnable))
							{
								if (aCallback != null)
								{
									aCallback.run();
								}
							}
							else
							{
								failAndChangeState();
							}
						}
					});
				}
			}

			@Override
			public void onWriteDataRequestSPCcc(final int aStatus)
			{
				// On success, or when disabling, this listener stays registered, so the same
				// listener also receives the convoy CCCD reply that completes the chain. The 20 s
				// timer covers both writes.
				if ((aStatus != BluetoothGatt.GATT_SUCCESS) && aEnable)
				{
					service.removeListener(this);
				}
				
				mServiceHandler.post(new Runnable()
				{
					public void run()
					{
						if ((aStatus == BluetoothGatt.GATT_SUCCESS) || (!aEnable))
						{
							service.writeEnabledCasioConvoyNotification(aEnable);
						}
						else
						{
							failAndChangeState();
						}
					}
				});
			}
		});
		
		// Remote DRSP types enable Data Request SP first, and the convoy CCCD is written from its
		// reply. Other types write only the convoy CCCD.
		if (dataType.isUseRemoteDrsp())
		{
			if (dataType.isUseRemoteDrspNotification())
			{
				service.writeEnabledCasioDataRequestSPNotification(aEnable);
			}
			else
			{
				service.writeEnabledCasioDataRequestSPIndication(aEnable);
			}
		}
		else
		{
			service.writeEnabledCasioConvoyNotification(aEnable);
		}
	}

	/**
	 * Requests write data request with sp.
	 * 
	 * @param aCommands COMMANDS VALUE
	 */
	private void requestWriteWFSDataRequestSP(final byte aCommands)
	{
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "ConvoyDataReceiveServer requestWriteWFSDataRequestSP commands=" + aCommands);
		
		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null)
		{
			Log.d(tag, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}
		
		final DataType dataType = mDataType;
		if (dataType == null)
		{
			Log.w(tag, "ConvoyDataReceiver requestWriteWFSDataRequestSP() dataType is null. commands=" + aCommands);
			return;
		}
		
		final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					failAndChangeState();
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
		
		// Read before the write, so the locally processed reply uses the size of the type the
		// request was sent for.
		final int length = dataType.getDataSize();
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase()
		{
			@Override
			public void onWriteDataRequestSP(final int aStatus)
			{
				service.removeListener(this);
				if (handler.hasMessages(1))
				{
					handler.removeMessages(1);
					
					mServiceHandler.post(new Runnable()
					{
						public void run()
						{
							if (aStatus == BluetoothGatt.GATT_SUCCESS)
							{
								final DataType subjectDataType = mDataType;
								// If the type does not expect the watch to answer this command
								// over Data Request SP, a successful write is treated as the
								// watch's reply. The command is processed locally with the fixed
								// data size and unit -1. Fixed-size types therefore allocate their
								// buffer on the write reply. Remote DRSP types wait for
								// onChangedDataRequestSP, except for commands 0x03 and 0x04, which
								// they also process locally.
								if ((subjectDataType != null) && !subjectDataType.receiveRemoteDrspIndCommand(aCommands))
								{
									mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length, -1);
								}
							}
							else
							{
								failAndChangeState();
							}
						}
					});
				}
			}
		});
		
		// Only the start command of category 0x32 types sends the length and unit given to
		// startDataTransfer. Every other write sends the fixed data size, which is 0 for remote
		// DRSP types.
		if (dataType.isSendLengthAndUnitForStartTransaction() && (aCommands == 0))
		{
			service.writeCasioDataRequestSPWithLengthUnit(aCommands, dataType.getDataRequestSPCategory(), mLengthForStartTransaction,
					mUnitForStartTransaction);
		}
		else
		{
			service.writeCasioDataRequestSP(aCommands, dataType.getDataRequestSPCategory(), length);
		}
	}
	
	/**
	 * Release previous timeout task, and set up other timeout task.
	 */
	private void resetTimeoutTask()
	{
		// Both cancel and schedule use the same per-device key, so at most one transfer timer is
		// pending. With TimeOutType.NONE no task exists and nothing is rescheduled.
		cancelTimeoutTask();
		
		Runnable timeoutTask = mTimeoutTask;
		if (timeoutTask != null)
		{
			mGattClientService.schedule(ScheduledTaskService.getType("private/convoy_data_receive", mConnectWatchClient.getDevice()),
					timeoutTask, TRANS_TIMEOUT);
		}
	}
	
	/**
	 * Adds the data to the database, notify to GattClientService.
	 * 
	 * @param aDataType Data Type
	 * @param beforeWriteEndTransaction Is it this method executed before writing the END trn command?
	 * @param aData data
	 * 
	 * @return The name when data is saved
	 */
	private String saveAndNotifyForGattClientService(DataType aDataType, boolean beforeWriteEndTransaction, byte[] aData)
	{
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "ConvoyDataReceiveServer saveAndNotifyForGattClientService aDataType=" + aDataType
				+ ", beforeWriteEndTransaction=" + beforeWriteEndTransaction);
		Log.d(tag, "ConvoyDataReceiveServer saveAndNotifyForGattClientService mDataType=" + mDataType);

		// Categories 0x00, 0x11 and 0x32 are saved before the END command, the others after it
		if ((aDataType.getDataRequestSPCategory() == 0x00) || (aDataType.getDataRequestSPCategory() == 0x11) || (aDataType.getDataRequestSPCategory() == 0x32))
		{
			// Categories 0x00, 0x11 and 0x32 are saved from requestWriteEndTransaction (true); all
			// other categories are saved from finishDataTrans (false). The call that does not
			// match returns null without saving or notifying.
			if (!beforeWriteEndTransaction)
			{
				return null;
			}
		}
		else
		{
			if (beforeWriteEndTransaction)
			{
				return null;
			}
		}

		final WatchDataType notifyDataType = getNotifyDataType(aDataType);

		String name = WatchDataManager.saveNewTextData(mGattClientService, aData, mDeviceType, notifyDataType);

		CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
		ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
		info.mDeviceAddress = mConnectWatchClient.getDevice().getAddress();
		info.mDataType = notifyDataType;
		DataType currentDataType = mDataType;
		// The unit is stored only for types that sent length and unit at start.
		if ((currentDataType != null) && currentDataType.isSendLengthAndUnitForStartTransaction())
		{
			info.mUnit = mUnitForStartTransaction;
		}
		info.mData = aData;

		long id = helper.insertReceivedWatchDataInfo(info);

		// The save counts as successful when the database insert did not return -1.
		mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(), notifyDataType, id != -1, false, 0, aData);
		
		return name;
	}
	
	/**
	 * Start next data transfer.
	 * 
	 * @param aDataType Next DataType
	 */
	private void startNextDataTransfer(DataType aDataType)
	{
		Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer startNextDataTransfer() prev=" + mDataType + ", next=" + aDataType);
		
		// The state stays TRANS. mLastReadData is kept so the next type's data is appended to it.
		mDataType = aDataType;
		
		requestWriteWFSDataRequestSP((byte) 0x00);
		
		resetTimeoutTask();
	}

	/**
	 * Start automatically received data.
	 * 
	 * @param aDataType Current {@link DataType}
	 * @param aTimeOutType The flag that time out
	 */
	public void startDataTransfer(final DataType aDataType, TimeOutType aTimeOutType)
	{
		Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer startDataTransfer type=" + aDataType + ", timeout=" + aTimeOutType + ", state=" + mState);
		
		if (aDataType == null) return;
		
		final TimeOutType timeOutType = aTimeOutType;
		
		ConnectionProcessTokenTask task = new ConnectionProcessTokenTask()
		{
			@Override
			public void run(ConnectionProcessToken aToken)
			{
				// Transfers are serialized by the connection token. A request whose turn comes
				// while another transfer is active releases the token and is reported as failed.
				if (mState != State.WAIT)
				{
					aToken.releaseToken();
					notifyOnFinishForFailed(aDataType);
					return;
				}
				
				requestLiveCheck(aToken, aDataType, timeOutType);
			}
		};
		
		mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER, aDataType.name(), task);
	}

	/**
	 * Start automatically received data.
	 * 
	 * @param aDataType Current {@link DataType}
	 * @param aLength Length
	 * @param aunit Length Unit
	 * @param aTimeOutType The flag that time out
	 */
	public void startDataTransfer(final DataType aDataType, int aLength, int aunit, TimeOutType aTimeOutType)
	{
		Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer startDataTransfer type=" + aDataType + ", aLength=" + aLength
				+ ", aUnit=" + aunit + ", timeout=" + aTimeOutType + ", state=" + mState);
		
		if (aDataType == null) return;
		
		final int length = aLength;
		final int unit = aunit;
		final TimeOutType timeOutType = aTimeOutType;
		
		ConnectionProcessTokenTask task = new ConnectionProcessTokenTask()
		{
			@Override
			public void run(ConnectionProcessToken aToken)
			{
				if (mState != State.WAIT)
				{
					aToken.releaseToken();
					notifyOnFinishForFailed(aDataType);
					return;
				}
				
				requestLiveCheck(aToken, aDataType, length, unit, timeOutType);
			}
		};
		
		mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER, aDataType.name(), task);
	}

	/**
	 * Requests a live check, then starts the data transfer if the device is alive.
	 * 
	 * @param aToken The Token
	 * @param aDataType Current {@link DataType}
	 * @param aTimeOutType The flag that time out
	 */
	private void requestLiveCheck(final ConnectionProcessToken aToken, final DataType aDataType, final TimeOutType aTimeOutType)
	{
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase()
		{
			@Override
			public void onSetLiveCheckResult(boolean aAlive)
			{
				Log.d(Tag.OTHER, "ConvoyDataReceiveServer onSetLiveCheckResult() alive=" + aAlive);
				
				// The live-check listener is one-shot and removed on the first result.
				mGattClientService.removeOnExtraBleEventListener(this);
				
				if (aAlive)
				{
					mDataType = aDataType;
					mLastReadData = null;
					mWatchDataName = null;
					// From here the token belongs to this object until the state returns to WAIT.
					mConnectionProcessToken = aToken;
					
					final WatchDataType notifyDataType = getNotifyDataType(aDataType);
					if (notifyDataType != null)
					{
						mGattClientService.notifyWatchDataTransmitStarted(mConnectWatchClient.getDevice(), notifyDataType);
					}
					
					changeState(State.TRANS, new Runnable()
					{
						public void run()
						{
							// In schedule-timer log mode, no start command is sent from this side.
							if (!CasioLibPrefs.isScheduleTimerLogMode(mGattClientService))
							{
								requestWriteWFSDataRequestSP((byte) 0x00);
							}
							
							if (aTimeOutType != TimeOutType.NONE)
							{
								mTimeoutTask = new Runnable()
								{
									public void run()
									{
										Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");
										
										// On timeout, ABORT sends the abort command (0x03) and END
										// sends the end command (0x04). The reply is then handled
										// as that command.
										if (aTimeOutType == TimeOutType.ABORT)
										{
											requestWriteWFSDataRequestSP((byte) 0x03);
										}
										else if (aTimeOutType == TimeOutType.END)
										{
											requestWriteWFSDataRequestSP((byte) 0x04);
										}
									}
								};
								
								resetTimeoutTask();
							}
						}
					});
					
					return;
				}
				
				// The watch is not alive, so nothing was changed; only the token is returned and
				// the failure reported.
				aToken.releaseToken();
				notifyOnFinishForFailed(aDataType);
			}
		});
		
		mGattClientService.notifyOnLiveCheckRequest();
	}

	/**
	 * Requests a live check, then starts the data transfer with length and unit if the device is alive.
	 * 
	 * @param aToken The Token.
	 * @param aDataType Current {@link DataType}
	 * @param aLength Length
	 * @param aUnit Length Unit
	 * @param aTimeOutType The flag that time out
	 */
	private void requestLiveCheck(final ConnectionProcessToken aToken, final DataType aDataType, final int aLength, final int aUnit, final TimeOutType aTimeOutType)
	{
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase()
		{
			@Override
			public void onSetLiveCheckResult(boolean aAlive)
			{
				Log.d(Tag.OTHER, "ConvoyDataReceiveServer onSetLiveCheckResult() alive=" + aAlive);
				
				mGattClientService.removeOnExtraBleEventListener(this);
				
				if (aAlive)
				{
					mDataType = aDataType;
					// Kept for the start command of category 0x32 types and for the unit stored
					// with the saved data.
					mLengthForStartTransaction = aLength;
					mUnitForStartTransaction = aUnit;
					mLastReadData = null;
					mWatchDataName = null;
					mConnectionProcessToken = aToken;
					
					final WatchDataType notifyDataType = getNotifyDataType(aDataType);
					if (notifyDataType != null)
					{
						mGattClientService.notifyWatchDataTransmitStarted(mConnectWatchClient.getDevice(), notifyDataType);
					}
					
					changeState(State.TRANS, new Runnable()
					{
						public void run()
						{
							if (!CasioLibPrefs.isScheduleTimerLogMode(mGattClientService))
							{
								requestWriteWFSDataRequestSP((byte) 0x00);
							}
							
							if (aTimeOutType != TimeOutType.NONE)
							{
								mTimeoutTask = new Runnable()
								{
									public void run()
									{
										Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");
										
										if (aTimeOutType == TimeOutType.ABORT)
										{
											requestWriteWFSDataRequestSP((byte) 0x03);
										}
										else if (aTimeOutType == TimeOutType.END)
										{
											requestWriteWFSDataRequestSP((byte) 0x04);
										}
									}
								};
								
								resetTimeoutTask();
							}
						}
					});
					
					return;
				}
				
				aToken.releaseToken();
				notifyOnFinishForFailed(aDataType);
			}
		});
		
		mGattClientService.notifyOnLiveCheckRequest();
	}
	
	/**
	 * Gets the State of this object.
	 * 
	 * @return State
	 */
	public State getState()
	{
		return mState;
	}
	
	/**
	 * Removes the Listener from this object.
	 * 
	 * @param aListener Listener
	 */
	public void removeListener(OnStateChangedListener aListener)
	{
		mListeners.remove(aListener);
	}

	/**
	 * Stop the BLE service of this object. After calling this method, it can't be connection.
	 */
	@Override
	public void close()
	{
		// The listener and service are dropped before the state change, so the CLOSED cleanup
		// writes nothing to the watch.
		if (mWatchFeaturesService != null)
		{
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
			mWatchFeaturesService = null;
		}

		changeState(State.CLOSED, null);
	}
	
	/**
	 * State of this object
	 */
	public enum State
	{
		/**
		 * CLOSED is terminal: once set, changeState ignores every later state.
		 */
		WAIT,
		TRANS,
		CLOSED
	}
	
	/**
	 * Data Type
	 */
	public enum DataType
	{
		LAPTIME((byte) 0x00, 0)
		{
			@Override
			public boolean isUseRemoteDrspNotification()
			{
				return false;
			}
			
			// LAPTIME treats every command as answered by the watch, so none of its commands are
			// processed locally. Its start, end and abort all come from Data Request SP.
			@Override
			public boolean receiveRemoteDrspIndCommand(byte aCommands)
			{
				return true;
			}
		},
		SPLIT_SINGLE((byte) 0x00, 0),
		SPLIT((byte) 0x00, 0)
		{
			// Extend-timeout types restart the transfer timer on every chunk instead of timing the
			// transfer as a whole.
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		SPLIT_QW5641((byte) 0x00, 0)
		{
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		LAP_SINGLE((byte) 0x00, 0),
		LAP((byte) 0x00, 0)
		{
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		EXERCISE((byte) 0x11, 0),
		EXERCISE_QW5594((byte) 0x11),
		/**
		 * True makes this type read its size from the first two bytes of the data.
		 */
		EXERCISE_QW3475((byte) 0x11, true) {
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		ALTITUDE((byte) 0x19, 0),
		DIVE((byte) 0x22, 0),
		DIVE_V2((byte) 0x22, 0),
		/**
		 * A finished FISH transfer continues directly with FISH_SAVE.
		 */
		FISH((byte) 0x25, 0)
		{
			@Override
			public DataType getNextReceiveDataType()
			{
				return DataType.FISH_SAVE;
			}
		},
		FISH_SAVE((byte) 0x26, 0),
		EXERCISE_QW5602((byte) 0x11, 0),
		EXERCISE_QW5641((byte) 0x11)
		{
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		EXERCISE_QW3552((byte) 0x11, 0),
		LIFELOG_QW5736((byte) 0x11, 0),
		
		OPERATION_LOG((byte) 0x32)
		{
			@Override
			public boolean isExtendTimeout()
			{
				return true;
			}
		},
		
		GOOGLE_ANALYTICS_VER_1((byte) 0x05, 102),
		/**
		 * A 242-byte buffer that also accepts 241 bytes as complete.
		 */
		GOOGLE_ANALYTICS_VER_2((byte) 0x05, 242, 241),
		GOOGLE_ANALYTICS_VER_3((byte) 0x05, 272),
		GOOGLE_ANALYTICS_VER_4((byte) 0x05, 28),
		GOOGLE_ANALYTICS_VER_5((byte) 0x05, 171),
		GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA((byte) 0x05, 171),
		GOOGLE_ANALYTICS_VER_6((byte) 0x05, 241),
		GOOGLE_ANALYTICS_VER_7((byte) 0x05, 34),
		GOOGLE_ANALYTICS_VER_8((byte) 0x05, 452),
		GOOGLE_ANALYTICS_VER_9((byte) 0x05, 172),
		GOOGLE_ANALYTICS_VER_10((byte) 0x05, 102),
		GOOGLE_ANALYTICS_VER_11((byte) 0x05, 462),
		GOOGLE_ANALYTICS_VER_12((byte) 0x05, 76),
		GOOGLE_ANALYTICS_VER_13((byte) 0x05, 414),
		GOOGLE_ANALYTICS_VER_14((byte) 0x05, 476),
		GOOGLE_ANALYTICS_VER_15((byte) 0x05, 112),
		GOOGLE_ANALYTICS_VER_16((byte) 0x05, 220),
		GOOGLE_ANALYTICS_VER_17((byte) 0x05, 116),
		GOOGLE_ANALYTICS_VER_18((byte) 0x05, 216),
		GOOGLE_ANALYTICS_VER_19((byte) 0x05, 314),
		GOOGLE_ANALYTICS_VER_20((byte) 0x05, 216);

		/** The Category number for Data Request SP Characteristic */
		private final byte mDrspCategory;
		
		/** The size of the transferring data */
		private final int mDataSize;
		
		/** Maximum allowed size data */
		private final int mAllowDataSize;

		/** Whether to use the LENGTH data on the received data */
		private final boolean mUseDataSizeOnReceiveData;

		/** Whether We need to send length and unit when start transaction */
		private final boolean mSendLengthAndUnitForStartTransaction;

		/**
		 * Constructor
		 * 
		 * @param aDrspCategory The Category number
		 */
		DataType(byte aDrspCategory)
		{
			// An allowed size of -1 means only a full buffer counts as complete; a data size of 0
			// means the watch sends the length.
			this(aDrspCategory, 0, -1);
		}

		/**
		 * Constructor
		 * 
		 * @param aDrspCategory The Category number
		 * @param aDataSize The size of the transferring data
		 */
		DataType(byte aDrspCategory, int aDataSize)
		{
			this(aDrspCategory, aDataSize, -1);
		}

		/**
		 * Constructor
		 * 
		 * @param aDrspCategory The Category number
		 * @param aDataSize The size of the transferring data
		 * @param aAllowDataSize Maximum allowed size data
		 */
		DataType(byte aDrspCategory, int aDataSize, int aAllowDataSize)
		{
			this(aDrspCategory, aDataSize, aAllowDataSize, false);
		}

		/**
		 * Constructor
		 * 
		 * @param aDrspCategory The Category number
		 * @param aUseDataSizeOnReceiveData Whether to use the LENGTH data on the received data
		 */
		DataType(byte aDrspCategory, boolean aUseDataSizeOnReceiveData)
		{
			this(aDrspCategory, 0, -1, aUseDataSizeOnReceiveData);
		}

		/**
		 * Constructor
		 * 
		 * @param aDrspCategory The Category number
		 * @param aDataSize The size of the transferring data
		 * @param aAllowDataSize Maximum allowed size data
		 * @param aUseDataSizeOnReceiveData Whether to use the LENGTH data on the received data
		 */
		DataType(byte aDrspCategory, int aDataSize, int aAllowDataSize, boolean aUseDataSizeOnReceiveData)
		{
			mDrspCategory = aDrspCategory;
			mDataSize = aDataSize;
			mAllowDataSize = aAllowDataSize;
			mUseDataSizeOnReceiveData = aUseDataSizeOnReceiveData;
			// Only category 0x32 sends length and unit with the start command.
			mSendLengthAndUnitForStartTransaction = (aDrspCategory == 0x32);
		}
		
		/**
		 * Gets Maximum allowed size data.
		 * 
		 * @return The {@code Allow data size}
		 */
		public int getAllowDataSize()
		{
			return mAllowDataSize;
		}
		
		/**
		 * Gets the Category number for Data Request SP Characteristic.
		 * 
		 * @return The {@code Data Request SP Category}
		 */
		public byte getDataRequestSPCategory()
		{
			return mDrspCategory;
		}
		
		/**
		 * Gets the Size of the transferring data.
		 * 
		 * @return The {@code Data size}
		 */
		public int getDataSize()
		{
			return mDataSize;
		}
		
		/**
		 * Gets the DataType to be received next of the current DataType, or {@code null} if there is no.
		 * 
		 * @return The DataType to be received next of the current DataType, or {@code null} if there is no
		 */
		public DataType getNextReceiveDataType()
		{
			return null;
		}
		
		/**
		 * Gets the flag indicating that time out of this is extended.
		 * 
		 * @return {@code true} represents that time out of this is extended, otherwise {@code false}
		 */
		public boolean isExtendTimeout()
		{
			return false;
		}
		
		/**
		 * Gets the flag indicating that length and length unit of this is sent to device for receive.
		 * 
		 * @return {@code true} represents that length and length unit of this is sent to device for receive, otherwise {@code false}
		 */
		public boolean isSendLengthAndUnitForStartTransaction()
		{
			return mSendLengthAndUnitForStartTransaction;
		}
		
		/**
		 * Gets the flag indicating that whether to use the LENGTH data on the received data.
		 * 
		 * @return {@code true} represents that whether to use the LENGTH data on the received data, otherwise {@code false}
		 */
		public boolean isUseDataSizeOnReceiveData()
		{
			return mUseDataSizeOnReceiveData;
		}
		
		/**
		 * Gets the flag whether to use the {@code Remote Data Request} or not.
		 * 
		 * @return true represents to use the {@code Remote Data Request}, otherwise false
		 */
		public boolean isUseRemoteDrsp()
		{
			// A data size of 0 or less means the watch reports the length itself over Data Request
			// SP. Every type built without a size (size 0) works this way; the analytics types
			// with fixed sizes do not.
			return (mDataSize <= 0);
		}
		
		/**
		 * Gets the flag whether to use the {@code Remote Data Request} characteristic is a notification method or not.
		 * 
		 * @return true represents to use the {@code Remote Data Request} on notification method, otherwise that requires indication method
		 */
		public boolean isUseRemoteDrspNotification()
		{
			return true;
		}
		
		/**
		 * Gets the flag indicating that can be handled the remote_drsp_ind command for the argument as a normal reply.
		 * 
		 * @param aCommands COMMANDS VALUE
		 * @return {@code true} if the command can be handled as a normal reply, otherwise {@code false}
		 */
		public boolean receiveRemoteDrspIndCommand(byte aCommands)
		{
			// By default, only the start command (0x00) of a remote DRSP type is answered by the
			// watch. Every other command is handled locally after its write succeeds.
			return isUseRemoteDrsp() && (aCommands == 0x00);
		}
	}
	
	/**
	 * Interface for listening to change state
	 */
	public abstract static class OnStateChangedListener
	{
		/**
		 * Notify a change of the Altitude data transfer state.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishAltitudeDataTrans(String aWatchDataName)
		{
			// nop
		}

		/**
		 * Notify a change of the Dive data transfer state.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishDiveDataTrans(String aWatchDataName)
		{
			// nop
		}

		/**
		 * Notify a change of the Dive V2 data transfer state.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishDiveDataV2Trans(String aWatchDataName)
		{
			// nop
		}
		
		/**
		 * Notify a change of the Excercise data transfer state.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishExerciseDataTrans(String aWatchDataName)
		{
			// nop
		}
		
		/**
		 * Notify a change of the Fish data transfer state.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishFishDataTrans(String aWatchDataName)
		{
			// nop
		}
		
		/**
		 * Notify result when Google Analytics data transfer.
		 * 
		 * @param aData WatchGoogleAnalyticsInfo
		 */
		public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aData)
		{
			// nop
		}
		
		/**
		 * Notify result when stopwatch information is acquired.
		 * 
		 * @param aInfo The LaptimeInfo
		 * @param aSaveDB Whether to be able to insert the DB
		 */
		public void onFinishLaptimeDataTrans(LaptimeInfo aInfo, boolean aSaveDB)
		{
			// nop
		}
		
		/**
		 * Notify result of operation log data transfer.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishOperationLogTrans(String aWatchDataName)
		{
			// nop
		}
		
		/**
		 * Notify result of split data transfer.
		 * 
		 * @param aWatchDataName The name when data is saved
		 */
		public void onFinishSplitDataTrans(String aWatchDataName)
		{
			// nop
		}
		
		/**
		 * Notify a change of the state.
		 * 
		 * @param aState State to change
		 */
		public void onStateChanged(State aState)
		{
			// nop
		}
	}
	
	/**
	 * Receives convoy chunks and Data Request SP commands. It is registered once in the
	 * constructor and removed in close. Its buffer and index are touched only from runnables
	 * posted to the service handler.
	 */
	private final class RemoteWatchFeatureServiceListener extends RemoteWatchFeatureServiceListenerBase
	{
		/** The Data of this receiving */
		private byte[] mData = null;
		
		/** The index of receiving data */
		private int mDataIndex = 0;
		
		/** The flag indicating that this transaction is canceled */
		private boolean mIsCanceled = false;

		/**
		 * Add data of this receiving.
		 * 
		 * @param aData Receiving data
		 */
		private void addData(byte[] aData)
		{
			final DataType dataType = mDataType;
			if ((dataType != null) && dataType.isUseDataSizeOnReceiveData())
			{
				final int length = aData.length;
				for (int i = 0; i < length; ++i)
				{
					// For types that carry their own length, every byte is inverted in place
					// before use, so the caller's array is changed. For example 0x12 becomes 0xED,
					// and the length bytes below are read only after this inversion.
					aData[i] ^= 0xFFFFFFFF;
				}
				
				// A zero-length buffer is the placeholder set by the start command for
				// length-header types. It means the size is not yet known. If the first chunk has
				// fewer than two bytes, the buffer stays empty and the chunk goes to the overflow
				// branch below.
				if ((mData != null) && (mData.length == 0))
				{
					if (aData.length < 2)
					{
						Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer Invalid receive data on UseDataSizeOnReceiveData!!! data="
								+ CasioLibUtil.toHexString(aData));
					}
					else
					{
						// The first chunk starts with a little-endian 16-bit size. The buffer also
						// holds those two header bytes, because the same chunk is then copied in
						// from index 0. For example, bytes 0x10 0x02 give 0x0210 = 528, so the
						// buffer is 530 bytes.
						final int size = (aData[0] & 0xFF) | ((aData[1] & 0xFF) << 8);
						mData = new byte[size + 2];
					}
				}
			}
			
			if (mData == null)
			{
				Log.w(Tag.BLUETOOTH, "Not Start Transaction!!!");
			}
			else if ((mDataIndex + aData.length) > mData.length)
			{
				Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer Out of Data!!! Expect data size " + mData.length
						+ ", but it's " + (mDataIndex + aData.length) + ".");
				
				// The index still advances on overflow. This keeps it past the buffer length, so
				// the completion test never matches and the end command's size check fails the
				// transfer.
				mDataIndex += aData.length;
			}
			else
			{
				System.arraycopy(aData, 0, mData, mDataIndex, aData.length);
				mDataIndex += aData.length;
			}
		}

		/**
		 * Check whether the current data is canceled.
		 * 
		 * @param aValue CONVOY VALUE
		 * 
		 * @return {@code true} represents that current data is canceled, otherwise {@code false}
		 */
		private boolean isCanceled(byte[] aValue)
		{
			// The watch's cancel marker is exactly the two bytes 0x03 0x00.
			if ((aValue != null) && (aValue.length == 2) && (aValue[0] == 0x03) && (aValue[1] == 0x00))
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Check whether the current data is completed.
		 * 
		 * @return {@code true} represents that current data is completed, otherwise {@code false}.
		 */
		private boolean isFinished()
		{
			DataType dataType = mDataType;
			if ((dataType == null) || (mData == null)) return false;

			// The transfer is complete when the buffer is exactly full, or when the count equals
			// the type's allowed size. Only GOOGLE_ANALYTICS_VER_2 sets one: its 242-byte buffer
			// counts as complete at 241 or 242 bytes. Every other type uses -1, which a count
			// never reaches.
			return (mData.length == mDataIndex) || (dataType.getAllowDataSize() == mDataIndex);
		}

		/**
		 * Print current data.
		 * 
		 * @param aData Data
		 */
		private void log(byte[] aData)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("DATA [");
			boolean first = true;
			for (byte b : aData)
			{
				if (!first)
				{
					sb.append(" ");
				}
				
				int i = b & 0xFF;
				if (i < 0x10)
				{
					// The int 0 is appended, padding one-digit values: 0x0A prints as "0a".
					sb.append(0x00);
				}
				
				sb.append(Integer.toHexString(i));
				first = false;
			}
			sb.append("]");
			
			Log.d(Tag.OTHER, sb.toString());
		}

		/**
		 * Requests write end transaction.
		 */
		private void requestWriteEndTransaction()
		{
			final DataType dataType = mDataType;
			if (dataType != null)
			{
				mWatchDataName = saveAndNotifyForGattClientService(dataType, true, mData);
			}
			else
			{
				Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer.RemoteWatchFeatureServiceListener.requestWriteEndTransaction() mDataType=" + mDataType);
			}
			
			requestWriteWFSDataRequestSP((byte) 0x04);
		}
		
		@Override
		public void onChangedConvoy(final byte[] aValue)
		{
			mServiceHandler.post(new Runnable()
			{
				public void run()
				{
					// Chunks that arrive outside a transfer are dropped.
					if (mState != State.TRANS) return;
					
					if (isCanceled(aValue))
					{
						Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer receive canceled. value=" + CasioLibUtil.toHexString(aValue));
						
						// Abort is sent once per transfer, and only if the data is not yet
						// complete. The timer is stopped either way.
						if (!isFinished() && !mIsCanceled)
						{
							mIsCanceled = true;
							
							requestWriteWFSDataRequestSP((byte) 0x03);
						}
						
						cancelTimeoutTask();
						return;
					}
					
					// After a cancel, further chunks are dropped until the next start command
					// clears the flag.
					if (mIsCanceled) return;
					
					Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer add data. size=" + (aValue == null ? 0 : aValue.length));
					
					addData(aValue);

					DataType dataType = mDataType;
					if (dataType != null)
					{
						final boolean isFinished = isFinished();
						if (isFinished)
						{
							cancelTimeoutTask();
							
							// On completion, the end command is written only for fixed-size types,
							// or when the device uses all features. Otherwise the watch's own end
							// command over Data Request SP finishes the transfer.
							if (!dataType.isUseRemoteDrsp() || mDeviceType.isUseAllFeatures())
							{
								requestWriteEndTransaction();
							}
						}
						else if (dataType.isExtendTimeout())
						{
							// For extend-timeout types, the timer restarts on every chunk, so only
							// a gap between chunks times out.
							resetTimeoutTask();
						}
					}
				}
			});
		}

		@Override
		public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, final int aUnit)
		{
			mServiceHandler.post(new Runnable()
			{
				public void run()
				{
					Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer onChangedDataRequestSP() commands=" + CasioLibUtil.toHexString(aCommands) 
							+ ", categories=" + CasioLibUtil.toHexString(aCategories)
							+ ", length=" + aLength
							+ ", unit=" + aUnit);
					
					DataType dataType = mDataType;
					if ((mState != State.TRANS) || (dataType == null) || !dataType.isUseRemoteDrsp()) return;

					processDataRequestCommand(aCommands, aLength, aUnit);
				}
			});
		}

		/**
		 * Processes the data request command.
		 * 
		 * @param aCommands The data request command
		 * @param length The length
		 * @param unit The unit
		 */
		public void processDataRequestCommand(byte aCommands, int length, int unit)
		{
			final DataType dataType = mDataType;
			if (dataType == null) return;

			if (aCommands == 0x00)
			{
				// The start command resets the receive state. Length-header types get the empty
				// placeholder. Others get a buffer of max(length, allowed size), so a remote
				// length of 0 with allowed size -1 gives 0 bytes and ends at once.
				mDataIndex = 0;
				mIsCanceled = false;

				if (dataType.isUseDataSizeOnReceiveData())
				{
					mData = new byte[0];
				}
				else
				{
					mData = new byte[Math.max(length, dataType.getAllowDataSize())];

					if (mData.length == 0)
					{
						Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer end data transfer, because data length is 0.");
						requestWriteEndTransaction();
					}
				}
			}
			else if (aCommands == 0x04)
			{
				// No start command was seen for this end command.
				if (mData == null)
				{
					Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer No Data!!!");

					failAndChangeState();
				}
				else if ((mData.length != mDataIndex) && (dataType.getAllowDataSize() != mDataIndex))
				{
					Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer Data size dose not match!!! Expect data size "
							+ mData.length + ", but it's " + mDataIndex + ".");

					failAndChangeState();
				}
				else
				{
					Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer finish data transfer. size=" + mData.length);
					log(mData);
					finishDataTrans(mData);
				}

				// Receive state is reset after every end command, whether it succeeded or failed.
				mData = null;
				mDataIndex = 0;
				mIsCanceled = false;
			}
			else if (aCommands == 0x03)
			{
				Log.w(Tag.BLUETOOTH, "ConvoyDataReceiveServer Abort transaction!!!");

				// The abort result is recorded before failure handling closes the sequence result.
				if (mResultInfo != null)
				{
					mResultInfo.setSequenceResult(SequenceResult.ABORT);
				}

				failAndChangeState();

				mData = null;
				mDataIndex = 0;
				mIsCanceled = false;
			}
		}
	}
	
	/**
	 * Time out type
	 */
	public enum TimeOutType
	{
		/**
		 * NONE starts no transfer timer.
		 */
		NONE,
		ABORT,
		END;
	}
}
