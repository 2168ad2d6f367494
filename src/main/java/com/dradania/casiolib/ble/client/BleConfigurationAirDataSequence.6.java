package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;

/**
 * AirData の更新シーケンスを担当する。
 */
public class BleConfigurationAirDataSequence {

	static final boolean DEBUG = false;

	private volatile Looper mHandlerThreadLooper;
	private DstIdVersion mDstIdVersion = null;
	private DstIdSetting mDstIdSetting = null;
	private DstIdData mDstIdData = null;
	private WatchSoftVersion mWatchSoftVersion = null;
	private WatchSoftSetting mWatchSoftSetting = null;
	private WatchSoftData mWatchSoftData = null;
	private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
	private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
	private StmWatchSoftVersion mStmWatchSoftVersion = null;
	private StmWatchSoftSetting mStmWatchSoftSetting = null;
	private StmWatchSoftData mStmWatchSoftData = null;
	private MapVersion mMapVersion = null;
	private MapSetting mMapSetting = null;
	private MapData mMapData = null;
	private volatile SonyFirmVersion mSonyFirmVersion = null;
	private volatile SonyFirmSetting mSonyFirmSetting = null;
	private BleFirmVersion mBleFirmVersion = null;
	private BleFirmSetting mBleFirmSetting = null;
	private BleFirmData mBleFirmData = null;
	private NordicBleFirmVersion mNordicBleFirmVersion = null;
	private NordicBleFirmSetting mNordicBleFirmSetting = null;
	private SwimFirmVersion mSwimFirmVersion = null;
	private SwimFirmSetting mSwimFirmSetting = null;
	private SwimFirmData mSwimFirmData = null;
	private volatile Handler mCurrentHandler = null;
	private final GattClientService mGattClientService;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final CasioLibUtil.DeviceType mDeviceType;
	
	/**
	 * ログ種別を定義する列挙型です。
	 */
	public enum LogKind {
		DEBUG,
		WARNING,
	}
	
	private static final int MSG_FINISH_READ_VERSION_INFORMATION = 1;
	private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
	/**
	 * Kept apart from the normal step codes 1 and 2 so an abort cannot be mistaken for a finished
	 * read.
	 */
	private static final int MSG_INTERRUPT_ABNORMAL = 999;
	
	public interface IOnLoadConditionDataCallback {
		
		void onLoad(ConditionDataInfo aData);
	}

	/**
	 * バージョン情報とウォッチ状態を読み取り、結果をコールバックに通知します。<br>
	 * 読み取りの制御には Handler を使用します。
	 *
	 * @param aCallback 読み取り結果の通知先
 	 */
	private void loadConditionData(IOnLoadConditionDataCallback aCallback) {

		logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData()");
		
		// Needs mHandlerThreadLooper to have been set through setHandlerThreadLooper first;
		// messages are then handled on that looper's thread. This replaces any earlier current
		// handler and is stored before the version read is requested below.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			
			private boolean mClose = false;
			
			private final ConditionDataInfo mCallbackData = new ConditionDataInfo();
			
			@Override
			public void handleMessage(Message aMessage) {

				logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
				
				// Once the sequence has finished or aborted, every later message is dropped, so
				// the callback runs at most once for this handler even if a late read result or a
				// second abort arrives.
				if (mClose) {
					return;
				}
								
				byte[] aRawData = null;
				
				{
					Object aObject = aMessage.obj;
					// Any payload that is not a byte array is treated as missing and leads to the
					// abnormal path.
					aRawData = ((aObject instanceof byte[]) ? (byte[]) aObject : null);
				}
						
				switch (aMessage.what) {
					
				case MSG_FINISH_READ_VERSION_INFORMATION:

					// A missing payload is not reported here directly but routed through
					// MSG_INTERRUPT_ABNORMAL, so closing and the null callback happen in one
					// place.
					if (aRawData == null) {
						
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}

					
					mCallbackData.setVersionInformation(aRawData);
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_VERSION_INFORMATION");
					
					// The watch condition read is only started after the version information has
					// been stored, so both reads run one after the other.
					readWatchCondition(BleConfigurationAirDataSequence.this);
					break;
												
				case MSG_FINISH_READ_WATCH_CONDITION:

					if (aRawData == null) {
						
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}

					
					mCallbackData.setWatchCondition(aRawData);
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_WATCH_CONDITION");
					
					// Closed before the result is published, so anything queued behind this
					// message is ignored rather than reported a second time.
					mClose = true;
					
					WatchDataSequenceResultInfo aInfo = getResultInfo(BleConfigurationAirDataSequence.this);
					
					// The shared result info is updated before the caller is notified, so the
					// callback already sees the new condition data there.
					aInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), mCallbackData.getVersionInformation());					
					
					aCallback.onLoad(mCallbackData);

					break;
					
				case MSG_INTERRUPT_ABNORMAL:
					
					mClose = true;
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_INTERRUPT_ABNORMAL");
					
					// A null argument is how the callback learns that loading failed.
					aCallback.onLoad(null);
					
				// The abnormal case falls through into default, so anything added under default
				// will also run after an abort.
				default:
					break;
				}
			}
		};
		
		// 状態取得
		requestReadVersionInformation();
	}

	/**
	 * DST ID ファイルを読み出します。
	 */
	private void loadDstDataFiles() {

		DstIdVersion aVersion = DstIdVersion.load(mGattClientService, mDeviceType);
		DstIdSetting aSetting = null;
		if (aVersion != null) {

			aSetting = DstIdSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			// Used only for logging. It is built from the same usePreset flag that the data load
			// below uses, so the logged path matches the file that is read.
			File aPath = AirDataConfig.DstInfoFiles.DstId.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadDstDataFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			DstIdData aData = DstIdData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				// Fields are only replaced when version, setting and data have all loaded. If any
				// of them fails, the values from an earlier load are kept and not cleared.
				mDstIdVersion = aVersion;
				mDstIdSetting = aSetting;
				mDstIdData = aData;
			}
		}
	}
	
	/**
	 * Watch Soft バイナリを読み出します。
	 */
	private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {

		// Relies on version information already being loaded into the condition data. The same
		// protect version picks the version, setting and data files below, so all three come from
		// one matching set.
		int aProtectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
		
		WatchSoftVersion aVersion = WatchSoftVersion.load(mGattClientService, mDeviceType, aProtectVersion);
	
		logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() version=" + aVersion);

		
		WatchSoftSetting aSetting = null;
		if (aVersion != null) {

			aSetting = WatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aProtectVersion);
			
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() setting=" + aSetting);
		}
		
		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType, aProtectVersion);
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName() + ", protectVersion=" + aProtectVersion);

			WatchSoftData aData = WatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName(), aProtectVersion);
		
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() data=" + aData);
			
			
			if (aData != null) {
				
				mWatchSoftVersion = aVersion;
				mWatchSoftSetting = aSetting;
				mWatchSoftData = aData;
			}
		}
	}

	/**
	 * SOTB Watch Soft のバージョンと設定を読み出します。
	 */
	private void loadSotbWatchSoftFiles() {

		SotbWatchSoftVersion aVersion = SotbWatchSoftVersion.load(mGattClientService, mDeviceType);
		if (aVersion != null) {

			// The setting file path is only built for the log line; the setting itself is loaded
			// by SotbWatchSoftSetting.load.
			File aSettingFile = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aSettingFile.getPath());

			SotbWatchSoftSetting aSetting = SotbWatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			if (aSetting != null) {
				
				mSotbWatchSoftVersion = aVersion;
				mSotbWatchSoftSetting = aSetting;
			}
		}
	}

	/**
	 * SOTB Watch Soft バイナリを読み出します。<br>
	 * データはバイト配列の形式となります。
	 * 
	 * @param aArea 対象エリア番号。
	 */
	private byte[] loadSotbWatchSoftData(byte aArea) {
		
		SotbWatchSoftVersion aVersion = mSotbWatchSoftVersion;
		SotbWatchSoftSetting aSetting = mSotbWatchSoftSetting; 

		if (aVersion == null || aSetting == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() version or setting is null.");
			return null;
		}

		String aFileName = null;
		
		// Only areas 0 and 1 are known. Any other value, or a missing name in the setting, gives
		// null.
		if (aArea == 0) {
			
			aFileName = aSetting.getFileNameArea0(); 
			
		} else if (aArea == 1) {
			
			aFileName = aSetting.getFileNameArea1();
		}
		
		if (aFileName == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() unknown area number. num=" + aArea);
			return null;
		}

		File aPath = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftData() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aFileName);
		SotbWatchSoftData aData = SotbWatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aFileName);
		if (aData == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() load data failed.");
			return null;
		}

		return aData.getData();
	}

	/**
	 * STM Watch Soft バイナリを読み出します。
	 */
	private void loadStmWatchSoftFiles() {

		StmWatchSoftVersion aVersion = StmWatchSoftVersion.load(mGattClientService, mDeviceType);
		StmWatchSoftSetting aSetting = null;
		if (aVersion != null) {

			aSetting = StmWatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadStmWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			StmWatchSoftData aData = StmWatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mStmWatchSoftVersion = aVersion;
				mStmWatchSoftSetting = aSetting;
				mStmWatchSoftData = aData;
			}
		}
	}

	/**
	 * Swim Firm バイナリを読み出します。
	 */
	private void loadSwimFirmFiles() {

		SwimFirmVersion aVersion = SwimFirmVersion.load(mGattClientService, mDeviceType);
		SwimFirmSetting aSetting = null;
		if (aVersion != null) {

			aSetting = SwimFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadSwimFirmFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			
			SwimFirmData aData = SwimFirmData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mSwimFirmVersion = aVersion;
				mSwimFirmSetting = aSetting;
				mSwimFirmData = aData;
			}
		}
	}

	/**
	 * GPS 地図バイナリ情報を読み出します。
	 */
	private void loadGpsMapFiles() {

		MapVersion aVersion = MapVersion.load(mGattClientService, mDeviceType);
		MapSetting aSetting = null;
		if (aVersion != null) {

			aSetting = MapSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadGpsMapFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());
			
			MapData aData = MapData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mMapVersion = aVersion;
				mMapSetting = aSetting;
				mMapData = aData;
			}
		}
	}

	/**
	 * GPS Sony バイナリをロードします。
	 */
	private void loadSonyFirmFiles() {
		
		SonyFirmVersion aVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
		SonyFirmSetting aSetting = null;
		if (aVersion != null) {
			
			aSetting = SonyFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {
			
			// Only version and setting are kept here; the binary itself is read later for each
			// area through loadSonyFirmData.
			mSonyFirmVersion = aVersion;
			mSonyFirmSetting = aSetting;

		}
	}

	/**
	 * GPS Sony バイナリを読み出します。<br>
	 * データはバイト配列の形式となります。
	 * 
	 * @param aArea 対象エリア番号。
	 */
	private byte[] loadSonyFirmData(byte aArea) {
		
		// Each volatile field is read once into a local, so the null check and the later use work
		// on the same references even if the fields are replaced meanwhile.
		SonyFirmVersion aVersion = mSonyFirmVersion;
		SonyFirmSetting aSetting = mSonyFirmSetting; 

		if (aVersion == null || aSetting == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() version or setting is null.");
			return null;
		}

		String aFileName = null;
		
		// Only areas 0 and 1 are known. Any other number, or a setting that returns no name for
		// the area, leaves the name null and the method returns null.
		if (aArea == 0) {
			
			aFileName = aSetting.getFileNameArea0(); 
			
		} else if (aArea == 1) {
			
			aFileName = aSetting.getFileNameArea1();
		}
		
		if (aFileName == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() unknown area number. num=" + aArea);
			return null;
		}

		File aPath = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSonyFirmData() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aFileName);
		SonyFirmData aData = SonyFirmData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aFileName);
		if (aData == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() load data failed.");
			return null;
		}

		return aData.getData();
	}

	/**
	 * Nordic BLE Firm のバージョンと設定を読み出します。
	 */
	private void loadNordicBleFirmFiles() {

		NordicBleFirmVersion aVersion = NordicBleFirmVersion.load(mGattClientService, mDeviceType);
		NordicBleFirmSetting aSetting = null;
		if (aVersion != null) {

			aSetting = NordicBleFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			mNordicBleFirmVersion = aVersion;
			mNordicBleFirmSetting = aSetting;
		}
	}

	/**
	 * Reads version information and then watch condition through a temporary listener instead of a
	 * handler. The callback gets condition data only when both reads succeed, and null otherwise.
	 */
	private void loadOnlyVersionInformation(IOnLoadConditionDataCallback aCallback) {
		
		logAirUpdate(LogKind.DEBUG, null, null, "loadOnlyVersionInformation()");
		
		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

			ConditionDataInfo mConditionData;
			
			@Override
			public void onReadVersionInformation(int aStatus, byte[] aData) {

				if (aStatus == BluetoothGatt.GATT_SUCCESS) {
					
					mConditionData = new ConditionDataInfo();
					mConditionData.setVersionInformation(aData);
					
					// つづけて ConditionData を取る
					getWatchFeaturesService(BleConfigurationAirDataSequence.this).readCasioWatchCondition();
					
				} else {
					
					// エラー時は現在の ConditionData を返す
					getWatchFeaturesService(BleConfigurationAirDataSequence.this).removeListener(this);
					
					// This listener is new for each call, so when the first read fails
					// mConditionData is still null and the callback receives null.
					aCallback.onLoad(mConditionData);
				}

			}
			
			@Override
			public void onReadWatchCondition(int aStatus, byte[] aData) {
				
				// リスナーは除去
				getWatchFeaturesService(BleConfigurationAirDataSequence.this).removeListener(this);
				
				// A condition result without an earlier successful version read is reported as
				// null rather than as partial data.
				if (aStatus == BluetoothGatt.GATT_SUCCESS && mConditionData != null) {
					
					// 取得できたので、状態を設定
					mConditionData.setWatchCondition(aData);
					
				} else {

					// エラー
					mConditionData = null;
				}

				aCallback.onLoad(mConditionData);
			}
		});

		// バージョン情報を取得
		mWatchFeaturesService.readCasioVersionInformation();
	}

	private static void logAirUpdate(LogKind aKind, String aSequence, AirData.Type aType, String aMessage) {

		// A null or empty sequence and a null type are left out of the text. For example, sequence
		// "1", type null and message "x" give "[AirUpdate] Seq:1 x".
		String aSequenceText = (TextUtils.isEmpty(aSequence) ? "" : "Seq:" + aSequence + " ");
		String aTypeText = (aType != null ? "DataType:" + aType + " " : "");

		// Any kind other than DEBUG is logged as a warning.
		if (aKind == LogKind.DEBUG) {
			
			Log.d(Log.Tag.BLUETOOTH, "[AirUpdate] " + aSequenceText + aTypeText + aMessage);
			return;
		}

		Log.w(Log.Tag.BLUETOOTH, "[AirUpdate] " + aSequenceText + aTypeText + aMessage);
	}

	/**
	 * Lets code outside the class replace the handler that receives the sequence messages.
	 */
	public static void setCurrentHandler(BleConfigurationAirDataSequence aSequence, Handler aHandler) {
		
		aSequence.mCurrentHandler = aHandler;
	}

	public static void callRequestReadSettingForExercise(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.requestReadSettingForExercise();
	}

	public static void callSetAirDataUpdateCompletedAllResultFailed(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.setAirDataUpdateCompletedAllResultFailed();
	}

	/**
	 * Has to be called before loadConditionData, because the handler created there is bound to
	 * this looper.
	 */
	public static void setHandlerThreadLooper(BleConfigurationAirDataSequence aSequence, Looper aLooper) {
		
		aSequence.mHandlerThreadLooper = aLooper;
	}

	public static void callRequestReadSettingForHeartRateMonitor(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.requestReadSettingForHeartRateMonitor();
	}

	public static void callSetAirDataUpdateCompletedAllResultSucceed(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.setAirDataUpdateCompletedAllResultSucceed();
	}

	/**
	 * BLE Firm 関連の情報を破棄してシーケンスを終了します。
	 */
	private void nextFromBleFirm() {
		
		logAirUpdate(LogKind.DEBUG, null, null, "nextFromBleFirm()");
		
		// Clears both the BLE Firm and the Nordic BLE Firm state before finishing, so a later
		// sequence does not reuse them.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;
		
		finish(true);
	}
}
