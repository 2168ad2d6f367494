package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the DST watch state for a connected watch from the value read from it. In both variants
 * the home time city is always replaced by the phone's home time city, and the world time cities
 * are kept.
 */
public class DstWatchStateValuesCreator {

	/**
	 * Receives the home time location and radio information bytes. The finish callback in
	 * onReadDstSettings waits for this, so it must be called exactly once.
	 */
	public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
		void onCreate(byte[] aLocation);
	}

	public abstract static class DstWatchStateValues {
		/**
		 * WATCH_NO_WT also serves as the index into the radio information list in
		 * onReadDstSettings.
		 */
		protected static final int WATCH_NO_HT = 0;
		protected static final int WATCH_NO_WT = 1;

		public abstract boolean isDstStateHTAuto();

		public abstract boolean isDstStateHTDstOn();

		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
	}

	/**
	 *  Get DstWatchStateValues instance.
	 * @param aValue 5427=14bytes, 5429=8bytes
	 */
	public static DstWatchStateValues getDstWatchStateValues(final GattClientService aService, ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
		CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.Tag tag = Log.Tag.BLUETOOTH;
		Log.d(tag, "getDstWatchStateValues value:" + CasioLibUtil.toHexString(aValue) + ", deviceType:" + deviceType);
		// Eight bytes is the minimum because the city numbers are read at offsets 4 and 6. Shorter
		// values produce no state at all.
		if ((aValue == null) || (aValue.length < 8)) {
			Log.w(tag, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		final CityInfo homeTimeCityInfo = getHTCityInfo(aService, deviceType);

		int cityNoHTiOS = getDstWatchStateCityNo(aValue, 4);
		int cityNoWTiOS = getDstWatchStateCityNo(aValue, 6);

		int cityNoHT = CityInfo.getAndroidCityNoFromIOS(cityNoHTiOS);
		int cityNoWT = CityInfo.getAndroidCityNoFromIOS(cityNoWTiOS);

		final CityInfo worldTimeCityInfo = getCityInfo(cityNoWT);

		// Arrays.copyOf pads an 8-byte value with zeros up to the 14-byte layout. Bytes past 14
		// are dropped.
		final byte[] value = Arrays.copyOf(aValue, 14);
		setDstWatchStateWatchNo(value, 0, DstWatchStateValues.WATCH_NO_HT);
		setDstWatchStateWatchNo(value, 1, DstWatchStateValues.WATCH_NO_WT);
		// The DST state is reset to auto only when the watch's home city differs from the phone's.
		// A watch already on the same city keeps its own DST state.
		if (cityNoHT != homeTimeCityInfo.getCityNo()) {
			setDstWatchStateDstStateAuto(value, 2, homeTimeCityInfo.getCityNo(), settings.mUseAutoRep, true);
		}
		setDstWatchStateCityNo(value, 4, homeTimeCityInfo.getCityNo());
		setDstWatchStateCityNo(value, 6, cityNoWT);
		// Unused city slots at offsets 8, 10 and 12 are filled with 65535.
		setDstWatchStateCityNo(value, 8, 65535);
		setDstWatchStateCityNo(value, 10, 65535);
		setDstWatchStateCityNo(value, 12, 65535);
		// For city 65533 with auto DST, the DST-on flag comes from the current time. The OS time
		// zone is used unless the test location preference is set.
		if ((homeTimeCityInfo.getCityNo() == 65533) && isDstWatchStateDstStateAuto(value, 2, settings.mUseAutoRep)) {
			TimeCorrectInfo info = TimeCorrectInfo.getInstance();
			boolean useTestLocTime = CasioLibPrefs.isUseTestLocationForHTCity(aService);
			setDstWatchStateDstStateDstOn(value, 2, (info.isCityInfoByOsTimezone() && !useTestLocTime) ? homeTimeCityInfo.isSummerTimeOnAndroidTimeZone(info.currentTimeMillis()) : homeTimeCityInfo.isSummerTime(info.currentTimeMillis(), null));
		}
		// This must run after the DST-on flag above is set, because it works from the final auto
		// state.
		updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

		// The DST-on flag is read back from the value, so this call must stay after every DST
		// update.
		setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), homeTimeCityInfo.getTimeZone(null), homeTimeCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(value, 2));

		return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>(null) {
			// isJapan() is computed on first use and then reused by the sensor, user profile and
			// tide callbacks.
			private boolean mCheckedIsJapan = false;
			private boolean mIsJapan = false;

			private boolean isJapan() {
				if (mCheckedIsJapan) {
					return mIsJapan;
				}
				mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(aService, aService.getServiceHandler());
				mCheckedIsJapan = true;
				return mIsJapan;
			}

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSettingValue, byte[] aWTDstSettingValue, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
				// The buffer is cleared first so that a repeated read does not append the settings
				// twice.
				DstWatchStateValuesOnSingleValue.clearValues(aValues);
				// The home time setting is built from the phone's city only; aHTDstSettingValue is
				// ignored. World time keeps the bytes read from the watch.
				DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues, createDstSetting(DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo));
				DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues, createDstSettingWithBytes(DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo, aWTDstSettingValue));
				if (settings.mSetLocationAndRadioInformation) {
					RemoteValueCache aRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo updatedCityInfoWT = updateCityInfoWithExtra(aRemoteValueCache, worldTimeCityInfo, DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo.getCityNo());
					// This may complete later. The early return below keeps aFinishCallback from
					// running before the values are appended, or running twice.
					createHomeTimeLocationValue(aService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
						public void onCreate(byte[] aHomeTimeValue) {
							// With fewer than two radio information entries, the world time value
							// is built locally. Otherwise the entry read from the watch is reused.
							byte[] worldTimeValue = aRadioInformationValueList.size() < 2 ? buildLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, updatedCityInfoWT, deviceType) : aRadioInformationValueList.get(DstWatchStateValues.WATCH_NO_WT);
							// Values are appended home time first, then world time.
							DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(aValues, aHomeTimeValue);
							DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(aValues, worldTimeValue);
							DstWatchStateValuesOnSingleValue.dumpValues(aValues);
							aFinishCallback.run();
						}
					});
					return;
				}

				DstWatchStateValuesOnSingleValue.dumpValues(aValues);
				aFinishCallback.run();
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aHTCityNameValue, byte[] aWTCityNameValue) {
				if (settings.mReadAndWriteCityName) {
					// Home time passes no read bytes, while world time passes the bytes read from
					// the watch.
					DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues, createCityNameWithBytes(DstWatchStateValues.WATCH_NO_HT, homeTimeCityInfo, null, aValues.isDstStateHTDstOn(), deviceType));

					RemoteValueCache aRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo updatedCityInfoWT = updateCityInfoWithExtra(aRemoteValueCache, worldTimeCityInfo, DstWatchStateValues.WATCH_NO_WT, worldTimeCityInfo.getCityNo());
					DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues, createCityNameWithBytes(DstWatchStateValues.WATCH_NO_WT, updatedCityInfoWT, aWTCityNameValue, checkDstStateWTDstOn(aValues), deviceType));
				}
				DstWatchStateValuesOnSingleValue.dumpValues(aValues);
			}

			@Override
			public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensorValue) {
				Log.d(tag, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));
				if (settings.mReadAndWriteSettingForSensor) {
					RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aSettingForSensorValue, isJapan());
				}
				Log.d(tag, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
			}

			@Override
			public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForUserProfileValue) {
				Log.d(tag, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
				if (settings.mReadAndWriteSettingForUserProfile) {
					RemoteCasioWatchFeaturesService.updateSettingForUserProfile(aSettingForUserProfileValue, isJapan());
				}
				Log.d(tag, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
			}

			@Override
			public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aTideDataValue) {
				Log.d(tag, "TIDE Data before : " + CasioLibUtil.toHexString(aTideDataValue));
				if (settings.mReadAndWriteTideData) {
					RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(aTideDataValue, isJapan());
				}
				Log.d(tag, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideDataValue));
			}
		}, null);
	}

	/**
	 * This variant needs the full 14 bytes. The watch number is at offset 0, home city at 6, and
	 * world cities at 10 and 12. Offset 8 is copied unchanged.
	 */
	public static DstWatchStateValues getDstWatchStateValuesOn5427(final GattClientService aService, ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
		Log.Tag tag = Log.Tag.BLUETOOTH;
		Log.d(tag, "getDstWatchStateValuesOn5427  value:" + CasioLibUtil.toHexString(aValue));
		if ((aValue == null) || (aValue.length < 14)) {
			Log.d(tag, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings();

		final CityInfo homeTimeCityInfo = getHTCityInfo(aService, aConnectWatchClient.getDeviceType());

		// The number is read from the input before the copy is overwritten with 41. The DST reset
		// below therefore depends on what the watch sent.
		int iWatchNo = getDstWatchStateWatchNo(aValue, 0);
		int cityNoHTiOS = getDstWatchStateCityNo(aValue, 6);
		int cityNoW1iOS = getDstWatchStateCityNo(aValue, 10);
		int cityNoW2iOS = getDstWatchStateCityNo(aValue, 12);

		int cityNoHT = CityInfo.getAndroidCityNoFromIOS(cityNoHTiOS);
		int cityNoW1 = CityInfo.getAndroidCityNoFromIOS(cityNoW1iOS);
		int cityNoW2 = CityInfo.getAndroidCityNoFromIOS(cityNoW2iOS);

		final byte[] aWfsDstWatchStateValue = Arrays.copyOf(aValue, 14);
		setDstWatchStateWatchNo(aWfsDstWatchStateValue, 0, 41);
		if (iWatchNo == 41) {
			if (cityNoHT != homeTimeCityInfo.getCityNo()) {
				setDstWatchStateDstStateAuto(aWfsDstWatchStateValue, 2, homeTimeCityInfo.getCityNo(), settings.mUseAutoRep, true);
			}
		}
		// Offset 4 is not used in this layout and is set to 65535.
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 4, 65535);
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 6, homeTimeCityInfo.getCityNo());
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 10, cityNoW1);
		setDstWatchStateCityNo(aWfsDstWatchStateValue, 12, cityNoW2);

		final CityInfo worldTimeCityInfo1 = getCityInfo(cityNoW1);
		final CityInfo worldTimeCityInfo2 = getCityInfo(cityNoW2);

		if ((homeTimeCityInfo.getCityNo() == 65533) && isDstWatchStateDstStateAuto(aWfsDstWatchStateValue, 2, settings.mUseAutoRep)) {
			TimeCorrectInfo info = TimeCorrectInfo.getInstance();
			boolean useTestLocTime = CasioLibPrefs.isUseTestLocationForHTCity(aService);
			setDstWatchStateDstStateDstOn(aWfsDstWatchStateValue, 2, (info.isCityInfoByOsTimezone() && !useTestLocTime) ? homeTimeCityInfo.isSummerTimeOnAndroidTimeZone(info.currentTimeMillis()) : homeTimeCityInfo.isSummerTime(info.currentTimeMillis(), null));
		}
		updateDstStateIfAutoOn5427(aWfsDstWatchStateValue, settings.mUseAutoRep);
		setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), homeTimeCityInfo.getTimeZone(null), homeTimeCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(aWfsDstWatchStateValue, 2));

		return new DstWatchStateValuesOnSingleValue(aWfsDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>(null) {
			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSettingValue, byte[] aW1DstSettingValue, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
				DstWatchStateValuesOnSingleValue.clearValues(aValues);
				// Watch numbers 41, 42 and 43 are home time, first world time and second world
				// time, each followed by its city name.
				DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues, createDstSetting(41, homeTimeCityInfo));
				DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues, createCityName(41, homeTimeCityInfo, false, null));

				DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues, createDstSetting(42, worldTimeCityInfo1));
				DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues, createCityName(42, worldTimeCityInfo1, false, null));

				DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues, createDstSettingWithBytes(43, worldTimeCityInfo2, aW1DstSettingValue));
				DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues, createCityName(43, worldTimeCityInfo2, false, null));

				DstWatchStateValuesOnSingleValue.dumpValues(aValues);
				aFinishCallback.run();
			}
		}, null);
	}

}
