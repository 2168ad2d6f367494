package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public class BleConfigurationHandlers {

    /**
     * Receives message codes and payloads for one stage of a connection. Payloads are type-checked
     * by each handler.
     */
    public interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);
    }


    ///////////
	// ModidTest5501Handler
	///////////

    public static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
        };
        
        public ModidTest5501Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
            super(aLooper, aLeConfiguration);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            // Every call returns the same array instance.
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int aWhat, Object aObj) {
            BleConfiguration config = getConfiguration();

            switch (aWhat) {
                case 2: {
                    // Sleeps for 2000 ms on this handler's thread, so other messages wait until
                    // the write is issued.
                    if(isWaitOnFirstWrite())SystemClock.sleep(2000);
                    config.requestWriteCwfsAfCcc(true);
                    break;
                }

                case 3: {
                    config.requestReadCwfsVersionInformation();
                    break;
                }

                case 37: {
                    config.requestReadCwfsKisyuDataInformation();
                    break;
                }

                case 44: {
                    config.requestReadCwfsModuleId();
                    break;
                }

                case 39: {
                    config.requestReadGapsDn();
                    break;
                }

                case 43: {
                    getConnectWatchClient().updateRemoteValueCacheToConnectingWatchInfo();

                    // The remote value cache is copied into the watch info before settings finish,
                    // and listeners are notified last.
                    finishAllSettings();

                    config.notifyOnFinishIfNeeded();
                    break;
                }

            }
        }

    }


    ///////////
    // QW5501Handler
    ///////////
    
    public static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {

    	//
    	// Constructors
    	//
    	
		public QW5501Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}
		
		
		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {
			
			// Each call builds a new task. Per-connection state such as the analytics info lives
			// in the enclosing handler, not in the task.
			return new SecondHalfConnectHandlerTask();
		}

		
		//
		// Private
		//
		
	    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		
		//
		// SecondHalfConnectHandlerTask
		//
		
		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			/**
			 * Private, so only the enclosing handler can create the task.
			 */
			private SecondHalfConnectHandlerTask() {}

			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5501Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				
				BleConfiguration config = getConfiguration();

				switch (aWhat) {
				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		// A null or non-byte[] payload sends message 999 and writes nothing.
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	// The cached value is updated before the write request is made.
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        case 36: {
				        // The field stays null until a message 102 carrying the info has arrived,
				        // so the null test must come first.
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	// Kinds 3 and 4 write without waiting for a response; all others wait.
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
			        	break;
					}

			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

					    config.requestWriteAirData(mKindsOfConnection);
					    break;
				    }

					case 200: {
						if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							// Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT. Other kinds block
							// this thread for 1 s before the finish steps run.
							SystemClock.sleep(1000L);
						}
				    	// The order is: report the finish to the base handler, end all settings,
				    	// then notify.
				    	BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    case 108: {
				    	config.requestWriteCwfsLeapSecondInformation();
						break;
					}

				    case 45: {
				    	
				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {
				    	
				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}
				    	
				    	// Values stay null when the payload is not a byte[], and that null is
				    	// still passed on.
				    	config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

				    case 6: {
				    	
				    	config.requestReadCwfsModuleId();
						break;
					}

				    case 43: {
				    	
				    	byte[] sd = null;
				    	if (aObj instanceof byte[]) {
				    		sd = (byte[]) aObj;
				    	}

				    	if (null != sd) {
				        	String moduleId = CasioLibUtil.toHexStringNoSpace(sd);
				        	WatchInfo watchInfo = config.getWatchInfo();
				        	GattClientService gattClientService = getGattClientService();
			                if (!TextUtils.isEmpty(moduleId)) {
			                	// Only a changed, non-empty module ID is stored. It clears the
			                	// serial so that stale serial data is not kept with the new ID.
			                	if (!moduleId.equals(watchInfo.getModuleId())) {
				        			watchInfo.setModuleId(moduleId);
				        			watchInfo.setSerial(null);
				        			
				                	gattClientService.updateWatchInfo(watchInfo);
			                	}
				        	}
			                
			        		// The serial is requested whenever a payload arrived, even if the
			        		// module ID is unchanged.
			        		config.requestGetSerialAsync();
				    	}

			        	// This runs even when no module ID payload arrived. It requests END when a
			        	// reset is pending and ABORT otherwise.
			        	if (mIsNeedResetGoogleAnalyticsData) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
			        	} else {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
			        	}
						break;
					}

				}
			}
			
		}
    }


    ///////////
	// QW5526Handler
	///////////

    
    public static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
        //
    	// Constructors
    	//
    	
		public QW5526Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}
		
		
		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {
			
			return new SecondHalfConnectHandlerTask();
		}


	    //
	    // Private
	    //

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        /**
         * Holds the last watch condition payload. While it is null, both condition checks return
         * false.
         */
        private byte[] mWatchConditionValue = null;

        private boolean isEnableWatchCondition() {
            if (null == mWatchConditionValue) return false;
            final int batLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temp = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
			// True unless the watch is both low on battery and below freezing: battery level 18 or
			// more, or temperature 0 or more, passes. Example: level 10 and temperature -3 fails;
			// level 10 and temperature 2 passes.
			return (18 <= batLevel) || (0 <= temp);
        }

        private boolean isEnableWatchConditionForWriteRamData() {
            if (null == mWatchConditionValue) return false;
            final int batLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temp = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            // True when temperature is under 5, or when battery is under 18 and temperature is
            // under 15. Example: level 20 and temperature 10 gives false; level 12 and temperature
            // 10 gives true.
            return (temp < 5) || ((batLevel < 18) && (temp < 15));
        }

        private void setWatchConditionResult(final byte[] values) {
            // Keeps a copy, so later changes to the caller's array do not alter the stored
            // condition.
            mWatchConditionValue = Arrays.copyOf(values, values.length);
        }

        
		//
		// SecondHalfConnectHandlerTask
		//
		
		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			private SecondHalfConnectHandlerTask() {}

			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5526Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				
				BleConfiguration config = getConfiguration();

				switch (aWhat) {
				
				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        case 36: {
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
			        	break;
					}

			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

						// When the watch condition fails, the air data write is skipped and the
						// flow goes straight to message 108.
						if (isEnableWatchCondition()) {
							config.requestWriteAirData(mKindsOfConnection);
						} else {
							sendEmptyMessage(108);
						}
					    break;
				    }

					case 200: {
						if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							SystemClock.sleep(1000L);
						}
				    	BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    case 108: {
				    	
				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {
				    	
				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}
				    	
				    	config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

					case 109: {
						// A failed condition check, or a connection kind outside 0, 1 and 3 with
						// no pending reset, skips the analytics transfer and jumps to message 102.
						if (isEnableWatchCondition()) {
							if (mIsNeedResetGoogleAnalyticsData) {
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else if (0 == mKindsOfConnection || 1 == mKindsOfConnection) {
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (3 == mKindsOfConnection) {
								// Kind 3 requests ABORT with false as the second argument, while
								// kinds 0 and 1 pass true.
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							} else {
								sendEmptyMessage(102);
							}
						} else {
							sendEmptyMessage(102);
						}

						break;
					}

				    case 46: {
				    	if (null != aObj && aObj instanceof byte[]) {
				    		byte[] value = (byte[]) aObj;

					    	setWatchConditionResult(value);
					    	// When the condition allows, the RAM data write runs first; otherwise
					    	// the flow goes straight to message 109.
					    	if (isEnableWatchConditionForWriteRamData()) {
								config.requestWriteWatchRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
							} else {
								sendEmptyMessage(109);
							}
				    	} else {
				    		// A missing or non-byte[] payload sends message 999, and the condition
				    		// stays as it was.
				    		sendEmptyMessage(999);
				    	}

						break;
					}

                    case 58: {
						byte[] codes = null;
                        if (aObj instanceof byte[]) {
							codes = (byte[]) aObj;
                        }

						// The QX code is stored only for a byte[] payload, but the watch condition
						// is read either way.
						if (null != codes) {
							WatchInfo watchInfo = config.getWatchInfo();
							GattClientService gattClientService = getGattClientService();
							watchInfo.setQxCode(codes);
							gattClientService.updateWatchInfo(watchInfo);
						}
						config.requestReadCwfsWatchCondition();

					    break;
                    }

				    case 6: {
				    	
				    	config.requestReadCwfsModuleId();
						break;
					}

				    case 43: {
				    	
				    	byte[] sd = null;
				    	if (aObj instanceof byte[]) {
				    		sd = (byte[]) aObj;
				    	}

				    	if (null != sd) {
				        	String moduleId = CasioLibUtil.toHexStringNoSpace(sd);
				        	WatchInfo watchInfo = config.getWatchInfo();
				        	GattClientService gattClientService = getGattClientService();
			                if (!TextUtils.isEmpty(moduleId)) {
			                	if (!moduleId.equals(watchInfo.getModuleId())) {
				        			watchInfo.setModuleId(moduleId);
				        			watchInfo.setSerial(null);
				        			
				                	gattClientService.updateWatchInfo(watchInfo);
			                	}
				        	}
			                
			        		config.requestGetSerialAsync();
				    	}

						// The device type decides whether the QX code read comes before the watch
						// condition read.
						if (getDeviceType().isNeedReadQxCodeOnConfig()) {
							config.requestReadCwfsQxCode();
						} else {
							config.requestReadCwfsWatchCondition();
						}
						break;
					}

					default: {
						break;
					}
				}
			}
			
		}
		
	}

    public static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {

    	//
    	// Constructors
    	//

		public QW5554Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}


		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {

			return new SecondHalfConnectHandlerTask();
		}


		//
		// Private
		//

	    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


		//
		// SecondHalfConnectHandlerTask
		//

		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			private SecondHalfConnectHandlerTask() {}

			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5554Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

				BleConfiguration config = getConfiguration();

				switch (aWhat) {

				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        case 36: {
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
						break;
					}

					case 103: {
						config.requestWriteAirData(mKindsOfConnection);

						break;
					}

			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

				        // Kinds 0, 1 and 3 transfer exercise data first. Other kinds go to message
				        // 103, which writes the air data.
				        int kindOfConnection = mKindsOfConnection;
				        if((0 == kindOfConnection)
				                || (1 == kindOfConnection)
						                || (3 == kindOfConnection)){
						            config.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE);
					            }else{
						        sendEmptyMessage(103);
				            }
					    break;
				    }

					case 200: {
						if(3 == mKindsOfConnection
								|| 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							SystemClock.sleep(1000L);
						}
				    	BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    case 108: {

				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {

				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}

				    	config.requestWriteCwfsDstWatchStateValues(
								DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

				    case 6: {
			        	if (mIsNeedResetGoogleAnalyticsData) {
			        		// A pending reset requests END for every kind. Without one, kinds
			        		// other than 0, 1 and 3 skip the transfer and go to message 102.
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
			        	} else if (0 == mKindsOfConnection || 1 == mKindsOfConnection) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
			        	} else if (3 == mKindsOfConnection) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
			        	} else {
			        		sendEmptyMessage(102);
			        	}
						break;
					}

					default: {
						break;
					}
				}
			}

		}
    }

}
