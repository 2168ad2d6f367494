package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.HandlerThread;
import android.os.Message;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Watch setting class for watch data acquisition request call.
 *
 */
public class BleConfiguration {

	/**
	 * Delay before message 999 is posted as a timeout for writes that report back through a
	 * listener.
	 */
	private static final long TIMEOUT_TIME;

	private final ConnectWatchClient mConnectWatchClient;
	private final ConnectWatchClient.ConnectType mConnectType;
	/**
	 * -1 means not yet set; setWfsBlefKindsOfConnection uses it to detect the first call.
	 */
	private int mWfsBlefKindsOfConnection = -1;
	private ConfigurationHandlerBase mHandler;
    private final GattClientService mGattClientService;
    private final BluetoothDevice mDevice;
    private final boolean mIsNewConnect;
	private final CasioLibUtil.DeviceType mDeviceType;

	/**
	 * Posts 24 when the watch name write finishes or the service is absent. Posts 999 on a failed
	 * write or a timeout.
	 */
	public void requestWriteCwfsWn(final String name) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + name);

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(24);
			return;
		}
		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWatchName(final int reason) {
				// The listener removes itself so a later write result cannot advance the sequence
				// a second time.
				service.removeListener(this);
				// Cancels the pending timeout before reporting, so only one of 24 or 999 is
				// posted.
				getHandler(BleConfiguration.this).removeMessages(999);
				if (reason == BluetoothGatt.GATT_SUCCESS) {
					getHandler(BleConfiguration.this).sendEmptyMessage(24);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
					getHandler(BleConfiguration.this).sendEmptyMessage(999);
				}
			}
		});
		service.writeCasioWatchName(name);
		// If the result already arrived before this point, 24 is queued. A timeout scheduled now
		// would then post 999 after the success.
		if (mHandler.hasMessages(24)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * Same pattern as requestWriteCwfsWn, with 49 as the completion message.
	 */
	public void requestWriteCwfsSSTWConnectionParameter(final byte[] value) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSSTWConnectionParameter() value=" + Arrays.toString(value));

		// Write Connection Parameter of STW
		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(49);
			return;
		}
		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForSTWConnectionParameter(final int reason) {
				service.removeListener(this);

				getHandler(BleConfiguration.this).removeMessages(
						999);
				if (reason == BluetoothGatt.GATT_SUCCESS) {
					// The remote value cache is copied into the watch info only when the write
					// succeeds.
					getWatchInfo()
							.setRemoteValueCache(
									getConnectWatchClient(BleConfiguration.this).getRemoteValueCache());
					getHandler(BleConfiguration.this).sendEmptyMessage(
							49);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
					getHandler(BleConfiguration.this).sendEmptyMessage(999);
				}
			}
		});
		service.writeCasioSettingForSTWConnectionParameter(value);
		// Skips the timeout if completion was already posted, as in requestWriteCwfsWn.
		if (mHandler.hasMessages(49)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * value must be non-null, since its length is read. Without a device type, or with any length
	 * other than 77, nothing is written and the sequence still advances with 212.
	 */
	public void requestWriteDEXData(final byte[] value) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDEXData()");
        if (mDeviceType == null) {
            mHandler.sendEmptyMessage(212);
            return;
        }

		Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() aDEXDataValue=" + CasioLibUtil.toHexString(value));
		if (value.length != 77) {
			mHandler.sendEmptyMessage(212);
			return;
		}

        final WatchDataWriter watchDataWriter = new WatchDataWriter(mGattClientService, mConnectWatchClient, null);
		watchDataWriter.writeDEXData(value, new IOnFinishListener() {
			@Override
			public void onFinish(final boolean isSuccess) {
				Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() onFinish success=" + isSuccess);
				// Proceed regardless of the write result of DEX Data
				getHandler(BleConfiguration.this).sendEmptyMessage(212);
			}
		});
	}

	/**
	 * No timeout is scheduled here. The sequence waits for the write callback, which posts 101 or
	 * 999.
	 */
	public void requestWriteDstData(final boolean useExecutedData) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData=" + useExecutedData);

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(101);
			return;
		}

		service.writeConvoyData((byte) 2,
				getDstData(useExecutedData), new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			// Called after the data has been written
			@Override
			public void onWriteConvoyData(boolean isSuccess) {
				if (isSuccess) {
					getHandler(BleConfiguration.this).sendEmptyMessage(
							101);
				} else {
					// On write failure, do not advance to the next step
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
					getHandler(BleConfiguration.this).sendEmptyMessage(999);
				}
			}
		});
	}

	/**
	 * The alert level is written without waiting for a result. 4 is posted right away, even when
	 * the service is absent.
	 */
	public void requestWriteIasAl() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");

		// 各サービスから指定タイプのサービスを検索する (Search for the specified type of service from each service)
		final RemoteImmediateAlertService iasService = mConnectWatchClient.getImmediateAlertService();
		if (iasService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
			mHandler.sendEmptyMessage(4);
			return;
		}

		// IAS Alert Level を Write する。
		// Write IAS Alert Level.
		iasService.writeAlertLevel((byte) -12);

		// Advance to next processing
		mHandler.sendEmptyMessage(4);
	}

	/**
	 * Posts 7 on success or when the service is absent, and 999 on failure or timeout.
	 */
	public void requestWriteLlsAlertLevel() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");

		// 各サービスから指定タイプのサービスを検索する (Search for the specified type of service from each service)
		final RemoteLinkLossService llsService = mConnectWatchClient.getLinkLossService();
		if (llsService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(7);
			return;
		}

		// リモートLinkLossServiceに指定したリスナを追加する (Add the specified listener to the remote Link Loss Service)
		llsService.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			@Override
			public void onWriteAlertLevel(final int status, final boolean isUpperLayer) {
				llsService.removeListener(this);
				// Remove Timeout.
				getHandler(BleConfiguration.this).removeMessages(
						999);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Alert Levelの書き込み (Write Alert Level) 完了を通知する (Notify complete completion)
					getHandler(BleConfiguration.this).sendEmptyMessage(
							7);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					getHandler(BleConfiguration.this).sendEmptyMessage(999);
				}
			}
		});

		// Write Alert Levelを行う (Perform Write Alert Level)
		llsService.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));

		// Schedule a timeout unless the result has already arrived
		if (mHandler.hasMessages(7)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * Advances with 109 whether the RAM data write succeeded or not.
	 */
	public void requestWriteWatchRamData(final WatchRamDataWriter.RamDataType ramDataType) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType=" + ramDataType);
        new WatchRamDataWriter(mConnectWatchClient, new WatchRamDataWriter.IOnFinishListener() {
			@Override 
			public void onFinish(final boolean isSuccess) {
				getHandler(BleConfiguration.this).sendEmptyMessage(
						109);
			}
        }).writeRamData(ramDataType);
	}

	/**
	 * The sequence reports through callback and posts no message here.
	 */
	public void requestWriteWatchSettingOnAirData(final int kindsOfConnection, final BleConfigurationAirDataSequence.ISequenceCallback callback) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection=" + kindsOfConnection);

		final BleConfigurationAirDataSequence sequence = new BleConfigurationAirDataSequence(mGattClientService,
				mConnectWatchClient, mDeviceType, kindsOfConnection, callback);
		sequence.writeWatchSetting();
	}

	public void runAsync() {
		Log.d(Log.Tag.BLUETOOTH, "start config.");
		// init() runs before the handler exists. Either way the handler is created, so 999 can
		// still be delivered on failure.
		final boolean initialized = init();

		// Each call starts a new handler thread. All later messages for this configuration run on
		// its looper.
		final HandlerThread thread = new HandlerThread("configuration-handler");
		thread.start();
		mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, thread.getLooper(), BleConfiguration.this);

		if (initialized) {
			// start sequence.
			mHandler.sendEmptyMessage(1);
		} else {
			// init failed
			mHandler.sendEmptyMessage(999);
		}
	}

	/**
	 * runAsync must have been called first, because mHandler is only assigned there. The array is
	 * passed as the message object.
	 */
	public void setDEXData(byte[] value) {
		final Message message = mHandler.obtainMessage(211, value);
		mHandler.sendMessage(message);
	}

	/**
	 * Set when fixed kinds of connection. Notifies the fixed kinds to GattClientService on the first set.
	 *
	 * @param kindsOfConnection Kinds of connection to set.
	 */
	public void setWfsBlefKindsOfConnection(final int kindsOfConnection) {
		// Only the first call after construction notifies the service; later calls just overwrite
		// the stored value. Passing -1 makes the next call count as first again.
		final boolean isFirst = (mWfsBlefKindsOfConnection == -1) ? true : false;
		mWfsBlefKindsOfConnection = kindsOfConnection;
		final Calendar nowTime = TimeCorrectInfo.getInstance().currentCalendarUTC();

		Log.d(Log.Tag.BLUETOOTH, "call notifyOnFixedKindsOfConnection() time=" + CasioLibUtil.toString(nowTime)
				+ ", kindOfConnection=" + mWfsBlefKindsOfConnection+ ", isNewConnect=" + mIsNewConnect
				+ ", firstSet=" + isFirst);
		if (isFirst) {
			mGattClientService.notifyOnFixedKindsOfConnection(mDevice, nowTime, kindsOfConnection, mIsNewConnect);
		}
	}

	/**
	 * Overwrites the advertise parameters in place with the values enabled in the preferences.
	 */
	public void updateCwfsAdvertiseParameterManager(final byte[] value) {
		if (value == null) {
			return;
		}
		// This copy is used only for the before/after log.
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

        final GattClientService service = mGattClientService;
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(service)
				&& value.length > 1) {
			// Advertisement Parameter Manager を書き換える。
			int interval = CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(service);
			value[0] = (byte) (interval & 0xFF);
			value[1] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(service)
				&& value.length > 2) {
			// Single-byte fields keep only the low 8 bits of the preference, so 300 (0x12C) is
			// written as 0x2C.
			value[2] = (byte) CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(service)
				&& value.length > 4) {
			int interval = CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(service);
			value[3] = (byte) (interval & 0xFF);
			value[4] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(service)
				&& value.length > 5) {
			value[5] = (byte) CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service)
				&& value.length > 6) {
			value[6] = (byte) CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(service)
				&& value.length > 8) {
			int interval = CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(service);
			value[7] = (byte) (interval & 0xFF);
			value[8] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(service)
				&& value.length > 9) {
			value[9] = (byte) CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service)
				&& value.length > 10) {
			value[10] = (byte) CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(service)
				&& value.length > 12) {
			int interval = CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(service);
			value[11] = (byte) (interval & 0xFF);
			value[12] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(service)
				&& value.length > 13) {
			value[13] = (byte) CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(service)
				&& value.length > 15) {
			int interval = CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(service);
			value[14] = (byte) (interval & 0xFF);
			value[15] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(service)
				&& value.length > 16) {
			value[16] = (byte) CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(service)
				&& value.length > 18) {
			int len = CasioLibPrefs.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(service);
			value[17] = (byte) (len & 0xFF);
			value[18] = (byte) ((len >> 8) & 0xFF);
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager after  value:" + CasioLibUtil.toHexString(value));
	}

	/**
	 * Overwrites the connection parameters in place with a fixed supervision timeout and the values enabled in the
	 * preferences.
	 */
	public void updateCwfsConnectionParameterManager(final byte[] value) {
		if (value == null) {
			return;
		}
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		// The fixed timeout is written first, so an enabled supervision timeout preference further
		// down replaces it. It is stored low byte first: DC then 05.
		if (value.length > 8) {
			value[7] = (byte) 0xDC; // supervision timeout 0x05DC
			value[8] = (byte) 0x05;
		}

        final GattClientService service = mGattClientService;
		// One byte taken from the low 8 bits of the preference.
		if (CasioLibPrefs.isUseConnectionParamCommand(service)
				&& value.length > 0) {
			value[0] = (byte) CasioLibPrefs.getConnectionParamCommand(service);
		}
		if (CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(service)
				&& value.length > 2) {
			int interval = CasioLibPrefs.getConnectionParamMinimumConnectionInterval(service);
			value[1] = (byte) (interval & 0xFF);
			value[2] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(service)
				&& value.length > 4) {
			int interval = CasioLibPrefs.getConnectionParamMaxConnectionInterval(service);
			value[3] = (byte) (interval & 0xFF);
			value[4] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamConnLatency(service)
				&& value.length > 6) {
			int len = CasioLibPrefs.getConnectionParamConnLatency(service);
			value[5] = (byte) (len & 0xFF);
			value[6] = (byte) ((len >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamSupervisionTimeout(service)
				&& value.length > 8) {
			int timeout = CasioLibPrefs.getConnectionParamSupervisionTimeout(service);
			value[7] = (byte) (timeout & 0xFF);
			value[8] = (byte) ((timeout >> 8) & 0xFF);
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsConnectionParameterManager before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsConnectionParameterManager after  value:" + CasioLibUtil.toHexString(value));
	}

	/**
	 * Modifies the array in place. With no device type the value stays unchanged and is only
	 * logged.
	 */
	public void updateCwfsSBLE(final byte[] value) {
		if (value == null) {
			Log.e(Log.Tag.BLUETOOTH, "updateCwfsSBLE aValue=" + CasioLibUtil.toHexString(value));
			return;
		}

		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		if (mDeviceType != null) {
			// Read Connection IntervalがONになっている場合は書き込まない。
			if (!mDeviceType.isUseReadConnectionInterval()) {
				// The short interval takes precedence over High Performance Mode.
				if (mDeviceType.isUseShortConnectionInterval()) {
					// なお、本設定がONの場合[High Performance Mode]よりも優先される。

					RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(value);
				} else if (!mDeviceType.isEnableHighPerformanceMode()
						|| !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(value)) {
					// High Performance Mode support.
					RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(value, false);
				}
			}

			// Always-connect Part Time Link models keep their reconnect hour and minute as read.
			if (mDeviceType.isPartTimeLink()
					&& !mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
				// Part Time Link models, except always-connect ones: replace invalid auto reconnect hour/minute.

				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(value, mDeviceType, mIsNewConnect);
				// The minute is checked after the hour, and both use the same device type and
				// connection flag.
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(value, mDeviceType, mIsNewConnect);
			}
			if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
	            RemoteCasioWatchFeaturesService.setBLESpecificateValue(value, mDeviceType);
	        }
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + CasioLibUtil.toHexString(value));
	}

	public void updateCwfsSTWConnectionParameter(final byte[] value) {
		if (value == null) {
			return;
		}
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		// Arrays shorter than 10 stay unchanged. Only the first ten bytes are replaced, and any
		// later bytes are kept.
		if (value.length >= 10) {
			// Overwrite with fixed STW connection parameter values.
			value[0] = (byte) 0x10;
			value[1] = 0x00;
			value[2] = (byte) 0x20;
			value[3] = 0x03;
			value[4] = (byte) 0x30;
			value[5] = 0x03;
			value[6] = 0x00;
			value[7] = 0x00;
			value[8] = 0x58;
			value[9] = 0x02;
		}
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter after  value:" + CasioLibUtil.toHexString(value));
	}
}
