/*
 * Collects the outcome and statistics of one air data write sequence, in volatile fields that
 * other threads may read and dumpStatus logs. startWriteAirData opens a write and sets the result
 * to UNKNOWN. setSequenceResult then accepts only the first outcome, until finishWriteAirData ends
 * the write. updateConditionData records the watch's battery and flash status on every call, but
 * keeps its version bytes only once; from them it builds an app-side copy with the versions of
 * each enabled kind of air data written in. The byte counters give the remaining size of the
 * current write.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public class WatchDataSequenceResultInfo {

	/**
	 * Integer.MIN_VALUE marks a value that has not been reported yet, so a real negative reading
	 * such as a temperature below zero is not taken for unset.
	 */
	public static final int INIT_VALUE =Integer.MIN_VALUE;

	/**
	 * getValue returns each result as a numeric string code.
	 */
	public enum SequenceResult {
		UNEXE("0"),
		SUCCESS("1"),
		USER_CANCEL("2"),
		USER_STOP("3"),
		ABORT("4"),
		DISCONNECT("5"),
		UNKNOWN("99");

		private final String mValue;

		SequenceResult(final String value){
			mValue = value;
		}

		public String getValue(){
			return mValue;
		}
	}

	private final Context mContext;
	private final CasioLibUtil.DeviceType mDeviceType;

	public volatile SequenceResult mResult;		// 実行結果
	public volatile byte[] mWatchVersionInformation =null;
	public volatile byte[] mAppVersionInformation =null;
	public volatile int mDrspCategories;		// 処理対象カテゴリ
	public volatile int mBatteryLevel;			// バッテリー残量
	public volatile int mTemperature;			// 外気温
	public volatile int mFlashStatus;			// フラッシュの状態
	public volatile int mStartStateReason;		// 同期開始状態通知
	public volatile int mMtuSize;				// MTUサイズ
	public volatile int mRestartSectorCount;	// 部分再送リクエストの数
	public volatile int mDrsp5NotificationCount;	// DRSP-5 通知の数
	private volatile long mTotalByteCount;		// 送信対象の総バイト数
	private volatile long mTransmittedByteCount;	// 送信済みバイト数

	private volatile boolean mWritingAirData =false;

	public WatchDataSequenceResultInfo(final Context context, final CasioLibUtil.DeviceType deviceType)
	{
		mContext =context;
		mDeviceType =deviceType;
		reset();
	}

	/**
	 * Called only from the constructor; the version arrays are left out because they start as
	 * null.
	 */
	private void reset()
	{
		// mDeviceType ... 初期化時に設定済み
		mResult =SequenceResult.UNEXE;
		mDrspCategories =INIT_VALUE;
		mBatteryLevel =INIT_VALUE;
		mTemperature =INIT_VALUE;
		mFlashStatus =INIT_VALUE;
		mStartStateReason =INIT_VALUE;
		mMtuSize =INIT_VALUE;
		mRestartSectorCount =0;
		mDrsp5NotificationCount =0;
		mTotalByteCount =0;
		mTransmittedByteCount =0;
		// mWritingAirData ... 書き込み開始・終了状態なので初期化しない
		return;
	}

	public void dumpStatus()
	{
		Log.Tag tag =Log.Tag.OTHER;
		Log.d(tag, "dump SequenceResultInfo status. Result=" +mResult+ ", writing=" +mWritingAirData);
		Log.d(tag, "    WatchVersionInformation=" +CasioLibUtil.toHexString(mWatchVersionInformation)+ ", AppVersionInformation=" +CasioLibUtil.toHexString(mAppVersionInformation));
		Log.d(tag, "    DrspCategories=" +mDrspCategories+ ", BatteryLevel=" +mBatteryLevel+ ", Temperature=" +mTemperature+ ", FlashStatus=" +mFlashStatus);
		Log.d(tag, "    StartStateReason=" +mStartStateReason+ ", MtuSize=" +mMtuSize+ ", RestartSectorCount=" +mRestartSectorCount+ ", Drsp5NotificationCount=" +mDrsp5NotificationCount+ ", UntransmittedByteCount=" +getUntransmittedByteCount());
		return;
	}

	/**
	 * The & 0xFF turns the signed byte into 0..255; for example (byte)0x85, which is -123, is
	 * stored as 133. Battery, temperature, flash status and the version arrays are kept from
	 * earlier updates.
	 */
	public void startWriteAirData(final byte categories)
	{
		mWritingAirData =true;
		mResult =SequenceResult.UNKNOWN;
		mDrspCategories =categories & 0xFF;
		mStartStateReason =INIT_VALUE;
		mMtuSize =INIT_VALUE;
		mRestartSectorCount =0;
		mDrsp5NotificationCount =0;
		mTotalByteCount =0;
		mTransmittedByteCount =0;
		return;
	}

	public void finishWriteAirData()
	{
		mWritingAirData =false;
		return;
	}


	public void setSequenceResult(SequenceResult result)
	{
		Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - setSequenceResult() before-result=" +mResult+ ", new-result=" +result);
		// For example, after startWriteAirData, SUCCESS replaces UNKNOWN and a later ABORT is
		// ignored; when no write is open, every call is ignored.
		if( mWritingAirData && mResult ==SequenceResult.UNKNOWN )
		{
			// まだ変更されていないときのみ変更可能とする
			mResult =result;
		}
		return;
	}

	public void countUpDrsp5Notification()
	{
		++mDrsp5NotificationCount;
		return;
	}

	/**
	 * Starting a new total also zeroes the sent count, so progress restarts from the full size.
	 */
	public void setTotalByteCount(long totalByteCount)
	{
		mTotalByteCount =totalByteCount;
		mTransmittedByteCount =0;
		return;
	}

	public void addTransmittedByteCount(long byteCount)
	{
		mTransmittedByteCount +=byteCount;
		return;
	}

	/**
	 * Bytes of the current write not yet sent: the total given to setTotalByteCount less what
	 * addTransmittedByteCount has counted.
	 */
	public long getUntransmittedByteCount()
	{
		// Clamped at zero: a total of 100 with 120 counted as sent gives 0, not -20.
		return Math.max(mTotalByteCount - mTransmittedByteCount, 0);
	}

	public void incrementRestartSectorCount()
	{
		++mRestartSectorCount;
		return;
	}

	public void updateConditionData(int battery, int temperature, int flashStatus, byte[] watchVersion)
	{
		mBatteryLevel =battery;
		mTemperature =temperature;
		mFlashStatus =flashStatus;

		// Only the first non-null version array is kept; later calls refresh just battery,
		// temperature and flash status.
		if( mWatchVersionInformation ==null && watchVersion !=null )
		{
			final Context c =mContext;
			final CasioLibUtil.DeviceType type =mDeviceType;

			// 一回目の場合のみ更新する
			mWatchVersionInformation =watchVersion;
			// The copy gets overwritten field by field below, so the watch's own version bytes
			// stay as reported.
			mAppVersionInformation =Arrays.copyOf(watchVersion, watchVersion.length);

			// 有効なエアデータのアプリ側バージョン番号を設定
			if( AirData.isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType) ) {
				DstIdSetting dst = null;
				DstIdVersion dstVersion = DstIdVersion.load(c, type);
				if( dstVersion !=null )
				{
					dst =DstIdSetting.load(c, dstVersion.isUsePreset(), type);
				}
				if( dst != null && dst.isEnable() )
				{
					// The DST version field takes the watch version from the library's loaded air
					// data, while the DST ID field takes the app version from dstVersion.
					RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(mAppVersionInformation,
							CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion());
					RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.setVersion(mAppVersionInformation,
							dstVersion.getAppVersion());
				}
			}
			if( AirData.isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType) ) {
				// The soft version read from the watch's own bytes selects which stored watch
				// software version and setting are loaded.
				final int softVersion =RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(watchVersion);
				WatchSoftVersion watchVersion2 = WatchSoftVersion.load(c, type, softVersion);
				WatchSoftSetting watchSoft = null;
				if( watchVersion2 !=null )
				{
					watchSoft =WatchSoftSetting.load(c, watchVersion2.isUsePreset(), type, softVersion);
				}
				if( watchSoft != null && watchSoft.isEnable() )
				{
					RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(mAppVersionInformation,
							watchVersion2.getAppVersion());
				}
			}
			if( AirData.isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType) ) {
				MapSetting map = null;
				MapVersion mapVersion = MapVersion.load(c, type);
				if( mapVersion !=null )
				{
					map =MapSetting.load(c, mapVersion.isUsePreset(), type);
				}
				if( map != null && map.isEnable() )
				{
					// Map data fills two fields, the map version and the time zone DST table
					// version.
					RemoteCasioWatchFeaturesService.VersionInformation.MAP.setVersion(mAppVersionInformation,
							mapVersion.getMapVersion());
					RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.setVersion(mAppVersionInformation,
							mapVersion.getTzDstTblVersion());
				}
			}
			if( AirData.isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType) ) {
				SonyFirmSetting sonyFirm = null;
				SonyFirmVersion sonyVersion = SonyFirmVersion.load(c, type);
				if( sonyVersion !=null )
				{
					sonyFirm =SonyFirmSetting.load(c, sonyVersion.isUsePreset(), type);
				}
				if( sonyFirm != null && sonyFirm.isEnable() )
				{
					RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.setVersion(mAppVersionInformation,
							sonyVersion.getAppVersion());
				}
			}
			if( AirData.isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType) ) {
				CasioFirmSetting casioFirm = null;
				CasioFirmVersion casioVersion = CasioFirmVersion.load(c, type);
				if( casioVersion !=null )
				{
					casioFirm =CasioFirmSetting.load(c, casioVersion.isUsePreset(), type);
				}
				if( casioFirm != null && casioFirm.isEnable() )
				{
					RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(mAppVersionInformation,
							casioVersion.getAppVersion());
				}
			}
		}// end if
		return;
	}// end updateConditionData

	public void setMtuSize(int mtuSize)
	{
		mMtuSize =mtuSize;
		return;
	}

	public void setStartStateReason(byte reason)
	{
		// Stored as unsigned 0..255, the same way as the categories in startWriteAirData.
		mStartStateReason =reason & 0xFF;
		return;
	}

}
