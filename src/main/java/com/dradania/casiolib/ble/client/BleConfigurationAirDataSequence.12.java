package com.dradania.casiolib.ble.client;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.dradania.casiolib.Resources2;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Arrays;

public class BleConfigurationAirDataSequence {
	static final boolean DEBUG = false;
	private CasioFirmVersion mCasioFirmVersion = null;
	private CasioFirmSetting mCasioFirmSetting = null;
	private CasioFirmData mCasioFirmData = null;
	private BleFirmVersion mBleFirmVersion = null;
	private BleFirmSetting mBleFirmSetting = null;
	private BleFirmData mBleFirmData = null;
	private boolean mAirDataUpdateCompletedAllResult = false;
	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final WatchInfo mWatchInfo;
	private final CasioLibUtil.DeviceType mDeviceType;
	private final int mKindsOfConnection;

	public enum LogKind {
		DEBUG,
		WARNING,
	}

	public interface ISequenceCallback {
		void onFinish(boolean isSucceed);
	}

	public interface IOnLoadConditionDataCallback {
		void onLoad(ConditionDataInfo aConditionDataInfo);
	}

	/**
	 * Callers in this class treat every state other than COMPLETED as a failure.
	 */
	public enum WriteState {
		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL,
	}

	public interface IOnWriteCallback {
		/**
		 * Notice progress of writing data
		 *  When write is completed, called with COMPLETED
		 */
		void onWrite(WriteState aState);
	}

	/**
	 * One write request: its data type, the watch's version block with the new version set, the
	 * total length and both acceptors from the setting file, and the payload.
	 */
	public static class WriteDataInfo {
		public WriteAirDataType mDataType;
		public ConditionDataInfo mConditionDataInfo;
		public int mAcceptor1;
		public int mAcceptor2;
		public long mTotalDataLength;
		public byte[] mVersionInformation;
		public byte[] mData;

		/**
		 * The private constructor means only this class builds write requests.
		 */
		private WriteDataInfo() {}
	}

	private void sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType aWriteAirDataType,
																 ConditionDataInfo aConditionDataInfo) {
		boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
		boolean isLocalNoonTime = isNoonTimeOnLocalTime();
		boolean isFlashStatusNotErase = aConditionDataInfo.isFlashStatusNotErase(aWriteAirDataType);

		logAirUpdate(LogKind.DEBUG, "3-2", aWriteAirDataType.getGlobalType(),
				"sendPleaseReconnectForAirDataUpdateNotification() type=" + aWriteAirDataType + ", kindOfConnection=" + mKindsOfConnection
						+ ", isToday=" + isToday + ", isNoonTime=" + isLocalNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

		// The reconnect notice goes out only on an auto time connection, when none was sent on the
		// current GTS day, at local noon, and when the flash status check for this type returns
		// false.
		if (isAutoTimeConnection()) {
			if (!isToday &&
					isLocalNoonTime &&
					!isFlashStatusNotErase) {
				Context context = mGattClientService;
				String message = null;
				switch (aWriteAirDataType) {
					case WATCH_SOFT:
					case BLE_FIRM:
					case NORDIC_BLE_FIRM:
						// Battery level is checked only when the device type asks for it;
						// otherwise the temperature rule below may still apply, unless the device
						// type turns it off.
						if (mDeviceType.isCheckBatteryLevelOnUpdateROM() &&
								(aConditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryLevelOnUpdateROM() ||
										aConditionDataInfo.getTemperature() < 15)) {
							message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
									context.getString(Resources2.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
						} else if (!mDeviceType.isNoCheckTemperatureOnAirDataSequence() &&
								aConditionDataInfo.getTemperature() < 15) {
							message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
									context.getString(Resources2.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
						} else {
							message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
									context.getString(Resources2.string.lib_please_connect_the_watch);
						}
						break;
					case MAP:
					case SONY_FIRM:
					case CASIO_FIRM:
					case SOTB_WATCH_SOFT:
					case SWIM_FIRM:
						if (aConditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryM1Level() ||
								aConditionDataInfo.getTemperature() < 15) {
							// Devices on a primary battery always get the temperature-only
							// wording, even when the low battery level caused this branch.
							if (mDeviceType.isUsePrimaryBattery())
								message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
										context.getString(Resources2.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
							else
								message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
										context.getString(Resources2.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
						} else {
							message = context.getString(Resources2.string.lib_a_new_watch_software_update) +
									context.getString(Resources2.string.lib_please_connect_the_watch);
						}
						break;
				}
				// The message stays null for any type not listed above; then nothing is stored or
				// shown.
				if (message != null) {
					// The send time is stored before notifying, so the isToday check blocks any
					// further notice for the rest of that day.
					mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM, TimeCorrectInfo.getInstance().currentTimeMillis());
					mGattClientService.updateWatchInfo(mWatchInfo);
					CasioLibUtil.notifyMessage(mGattClientService, message, 5);
				}
			}
		}
	}

	private void setAirDataUpdateCompletedAllResultFailed() {
		logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultFailed()");
		// Reset to failed; only the succeed setter makes the overall result true.
		mAirDataUpdateCompletedAllResult = false;
	}

	private void setAirDataUpdateCompletedAllResultSucceed() {
		logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultSucceed()");
		mAirDataUpdateCompletedAllResult = true;
	}

	/**
	 * This runs later, when the foreground token is granted. It builds a fresh sequence whose
	 * finish callback does nothing and resumes it after the DST step, using the condition data
	 * captured now.
	 */
	private void setRunUpdateAirDataOnForegroundTask(final ConditionDataInfo aBeforeInfo) {
		logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() post");
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND,
				new ConnectWatchClient.ConnectionProcessTokenTask() {
					@Override
					public void run(ConnectWatchClient.ConnectionProcessToken aConnectionProcessToken) {
						logAirUpdateMessage(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() run");
						BleConfigurationAirDataSequence aBleConfigurationAirDataSequence = new BleConfigurationAirDataSequence(
								getGattClientService(BleConfigurationAirDataSequence.this),
								getConnectWatchClient(BleConfigurationAirDataSequence.this),
								getDeviceType(BleConfigurationAirDataSequence.this),
								getKindsOfConnection(BleConfigurationAirDataSequence.this),
								new ISequenceCallback() {
									@Override
									public void onFinish(boolean isSucceed) {
									}
								});
						setConnectionProcessToken(aBleConfigurationAirDataSequence, aConnectionProcessToken);
						HandlerThread aHandlerThread = new HandlerThread("configuration-airdata-handler");
						// The thread must be started before getLooper(), which returns null for a
						// thread that is not alive.
						aHandlerThread.start();
						Looper aLooper = aHandlerThread.getLooper();
						setHandlerThreadLooper(aBleConfigurationAirDataSequence, aLooper);

						// Listeners are registered on the new instance before it advances, so
						// replies from the watch reach it and not this finished one.
						getGattClientService(aBleConfigurationAirDataSequence).addAirDataUserInterface(getAirDataUserInterface(aBleConfigurationAirDataSequence));
						getWatchFeaturesService(aBleConfigurationAirDataSequence).addListener(getWatchFeatureServiceListener(aBleConfigurationAirDataSequence));
						advanceFromDstData(aBleConfigurationAirDataSequence, aBeforeInfo);
					}
				}
		);
	}

	/**
	 * These static methods let code holding an instance reach its private steps.
	 */
	public static NordicBleFirmVersion.DataType getNordicBleFirmUpdateType(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateNordicBleFirm(aConditionDataInfo);
	}

	public static void requestProgramTmrSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForProgramTMR();
	}

	public static void runWriteDstData(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeDstData(aConditionDataInfo);
	}

	public static boolean isSonyFirmUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateSonyFirm(aConditionDataInfo);
	}

	public static void requestReminderSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, byte aKind) {
		aBleConfigurationAirDataSequence.requestReadSettingForReminder(aKind);
	}

	public static void runWriteGpsMap(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeGpsMap(aConditionDataInfo);
	}

	/**
	 * The Nordic BLE firmware takes precedence over the BLE firmware. When neither is enabled for
	 * the device or neither needs an update, the watch software write runs at once.
	 */
	private void updateBleFirmBeforeWriteWatchSoft(final ConditionDataInfo aConditionDataInfo, final Runnable aWriteWatchSoftRunnable) {
		logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft()");
		if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
			final NordicBleFirmVersion.DataType lNordicBleFirmDataType;
			loadNordicBleFirmFiles();
				lNordicBleFirmDataType = checkUpdateNordicBleFirm(aConditionDataInfo);
				if (lNordicBleFirmDataType != null) {
					if (isManualConnection()) {
						writeNordicBleFirm(aConditionDataInfo, lNordicBleFirmDataType, new IOnWriteCallback() {
							@Override
							public void onWrite(WriteState aState) {
								logAirUpdateMessage(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aState);
								if (aState == WriteState.COMPLETED) {
									// Watch software is written only after the firmware write
									// reports COMPLETED. Any other state ends the whole sequence
									// as failed.
									aWriteWatchSoftRunnable.run();
								} else {
									finishSequence(BleConfigurationAirDataSequence.this, false);
								}
							}
						});
					} else {
						// On an auto connection that is not part time, and when updates are
						// allowed there, the write goes ahead just as on a manual connection.
						if (isAutoConnectOnNotPartime()) {
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								writeNordicBleFirm(aConditionDataInfo, lNordicBleFirmDataType, new IOnWriteCallback() {
									@Override
									public void onWrite(WriteState aState) {
										logAirUpdateMessage(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											aWriteWatchSoftRunnable.run();
										} else {
											finishSequence(BleConfigurationAirDataSequence.this, false);
										}
									}
								});
							} else {
								// When the update is not allowed on this connection, a foreground
								// retry is queued and the user is told to reconnect. Then this run
								// finishes as failed.
								setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
								finish(false);
							}
						} else {
							// Other auto connections only get the notice. No foreground retry is
							// queued.
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
							finish(false);
						}
					}
				} else {
					aWriteWatchSoftRunnable.run();
				}
		} else if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
			loadBleFirmFiles();
				if (checkUpdateBleFirm(aConditionDataInfo, true)) {
					if (isManualConnection()) {
						writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
							@Override
							public void onWrite(WriteState aState) {
								logAirUpdateMessage(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
								if (aState == WriteState.COMPLETED) {
									aWriteWatchSoftRunnable.run();
								} else {
									finishSequence(BleConfigurationAirDataSequence.this, false);
								}
							}
						});
					} else {
						if (isAutoConnectOnNotPartime()) {
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
									@Override
									public void onWrite(WriteState aState) {
										logAirUpdateMessage(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											aWriteWatchSoftRunnable.run();
										} else {
											finishSequence(BleConfigurationAirDataSequence.this, false);
										}
									}
								});
							} else {
								setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
								finish(false);
							}
						} else {
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
							finish(false);
						}
					}
				} else {
					aWriteWatchSoftRunnable.run();
				}
		} else {
			aWriteWatchSoftRunnable.run();
		}
	}

	private void updateDstData() {
		logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData()");
		loadConditionData(new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aConditionDataInfo) {
				// Without condition data no later step can decide anything, so the sequence ends
				// as failed.
				if (aConditionDataInfo == null) {
					logAirUpdateMessage(LogKind.WARNING, "2-1-2", null, "updateDstData() failed load condition data.");
					finishSequence(BleConfigurationAirDataSequence.this, false);
					return;
				}
				if (checkEnableAirDataForDeviceType(AirData.Type.DST_INFO, getDeviceType(BleConfigurationAirDataSequence.this))) {
					// DST data is loaded before the update check reads it.
					triggerDstDataLoad(BleConfigurationAirDataSequence.this);
					boolean lUpdate = isDstDataUpdateNeeded(BleConfigurationAirDataSequence.this, aConditionDataInfo);
					logAirUpdateMessage(LogKind.DEBUG, "2-1-2", null, "updateDstData() update=" + lUpdate);
					if (lUpdate) {
						// The DST write continues the sequence itself, so returning here keeps the
						// next step from running twice.
						runWriteDstData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
						return;
					}
				}
				advanceFromDstData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
			}
		});
	}

	public static boolean isSotbWatchSoftUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateSotbWatchSoft(aConditionDataInfo);
	}

	public static void requestRunMeasurementSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForRunMeasurement();
	}

	public static void runWriteNordicBleFirm(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo, NordicBleFirmVersion.DataType aNordicBleFirmDataType, IOnWriteCallback aCallback) {
		aBleConfigurationAirDataSequence.writeNordicBleFirm(aConditionDataInfo, aNordicBleFirmDataType, aCallback);
	}

	public static boolean isStmWatchSoftUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateStmWatchSoft(aConditionDataInfo);
	}

	public static void requestRunModeFaceSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForRunModeFace();
	}

	public static void runWriteSonyFirm(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeSonyFirm(aConditionDataInfo);
	}

	private void writeBleFirm(final ConditionDataInfo aConditionDataInfo, final IOnWriteCallback aCallback) {
		final WriteDataInfo lWriteDataInfo = new WriteDataInfo();
		lWriteDataInfo.mDataType = WriteAirDataType.BLE_FIRM;
		lWriteDataInfo.mConditionDataInfo = aConditionDataInfo;
		// The watch's version block is copied so the condition data stays unchanged; only the BLE
		// firmware version field is replaced.
		byte[] lVersionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(lVersionInformation, mBleFirmVersion.getAppVersion());
		lWriteDataInfo.mVersionInformation = lVersionInformation;

		// The total length and both acceptors come from the setting file. The payload comes from
		// the data file.
		lWriteDataInfo.mTotalDataLength = mBleFirmSetting.getDataLength();
		lWriteDataInfo.mAcceptor1 = mBleFirmSetting.getAcceptor1();
		lWriteDataInfo.mAcceptor2 = mBleFirmSetting.getAcceptor2();
		lWriteDataInfo.mData = mBleFirmData.getData();

		writeData(lWriteDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(WriteState aState) {
				logAirUpdateMessage(LogKind.DEBUG, "2-2", lWriteDataInfo.mDataType.getGlobalType(), "writeData#writeBleFirm() state=" + aState);
				if (aState == WriteState.COMPLETED) {
					// On completion, the remote value cache is copied into the watch info and
					// saved before the caller is told.
					getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
					getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
				}
				// The caller is told of every state, not only COMPLETED.
				aCallback.onWrite(aState);
			}
		});
	}

	private void writeCasioFirm(final ConditionDataInfo aConditionDataInfo) {
		final WriteDataInfo lWriteDataInfo = new WriteDataInfo();
		lWriteDataInfo.mDataType = WriteAirDataType.CASIO_FIRM;
		lWriteDataInfo.mConditionDataInfo = aConditionDataInfo;
		byte[] lVersionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(lVersionInformation, mCasioFirmVersion.getAppVersion());
		lWriteDataInfo.mVersionInformation = lVersionInformation;

		lWriteDataInfo.mTotalDataLength = mCasioFirmSetting.getDataLength();
		lWriteDataInfo.mAcceptor1 = mCasioFirmSetting.getAcceptor1();
		lWriteDataInfo.mAcceptor2 = mCasioFirmSetting.getAcceptor2();
		lWriteDataInfo.mData = mCasioFirmData.getData();

		writeData(lWriteDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(WriteState aState) {
				logAirUpdateMessage(LogKind.DEBUG, "2-1-7", lWriteDataInfo.mDataType.getGlobalType(), "writeData#writeCasioFirm() state=" + aState);
				if (aState == WriteState.COMPLETED) {
					getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
					getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
				}
				// Only a completed CASIO firmware write moves on to the next step; it passes null
				// condition data. Any other state ends the sequence as failed.
				if (aState == WriteState.COMPLETED) {
					advanceFromCasioFirm(BleConfigurationAirDataSequence.this, null);
				} else {
					finishSequence(BleConfigurationAirDataSequence.this, false);
				}
			}
		});
	}
}
