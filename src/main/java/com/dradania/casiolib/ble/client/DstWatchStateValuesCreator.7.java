package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Create DstWatchStateValues,  processing by model name.
 */
public class DstWatchStateValuesCreator {

	/**
	 * Receives the HT location and radio information value once it has been built. The caller
	 * finishes its work inside onCreate.
	 */
	public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
		void onCreate(byte[] htValue);
	}

	/**
	 * Base of the 'Dst Watch State' values read from the watch.
	 */
	public abstract static class DstWatchStateValues {
		/**
		 * Watch number 0 is HT and 1 is the first WT. These match the numbers written into byte 0
		 * and byte 1 of a state value.
		 */
		protected static final int WATCH_NO_HT = 0;
		protected static final int WATCH_NO_WT = 1;

		public abstract boolean isDstStateHTAuto();

		public abstract boolean isDstStateHTDstOn();

		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
	}

	/**
	 * Read value of 'Dst Watch State' on WT-5City
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value read value
	 * @return DstWatchStateValuesOnWT5City
	 */
	public static DstWatchStateValues getDstWatchStateValuesOnWT5City(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnWT5City value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
		// Offsets 4, 6, 8, 10 and 12 each take a two-byte city number below. The last slot ends at
		// byte 13, so fewer than 14 bytes cannot hold them.
		if ((value == null) || (value.length < 14)) {
			Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		return new DstWatchStateValuesOnWT5City(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {

			private final List<CityInfo> mCityList = new ArrayList<>();
			private final List<byte[]> mRadioInformationValueList = new ArrayList<>();
			private boolean mIsReplaceHTCity = false;

			@Override
			public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> values, List<byte[]> rawRadioInformationValues) {
				// Everything is cleared first so that a repeated read replaces the earlier state
				// instead of adding to it.
				DstWatchStateValuesOnWT5City.clearDstWatchState(aValues);
				mCityList.clear();
				mIsReplaceHTCity = false;
				{
					byte[] dstWatchStateValue01 = values.get(0);
					// Only the first value gets the phone's HT city. The other two pass null and
					// keep the city the watch reported at offset 4.
					CityInfo htCityInfo = getHTCityInfo(aService, deviceType);
					updateDstWatchStateValue(dstWatchStateValue01, 0, 1, htCityInfo);
					// This must run after updateDstWatchStateValue. Byte 2 may have been rewritten
					// there, and this call reads its DST-on flag.
					setCtsLtiDataOnConnect2(aService, aConnectWatchClient.getDevice(),
							htCityInfo.getTimeZone(null), htCityInfo.getDstDiff(null),
							isDstStateDstOn2(dstWatchStateValue01, 2));
					DstWatchStateValuesOnWT5City.addDstWatchState(aValues, dstWatchStateValue01);
					// mCityList index is the watch number: 0 is HT, 1 to 5 are WT1 to WT5.
					// onReadCityName and onReadDstSettings rely on this order.
					mCityList.add(htCityInfo);
					mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue01, 6)));
				}
				{
					byte[] dstWatchStateValue23 = values.get(1);
					updateDstWatchStateValue(dstWatchStateValue23, 2, 3, null);
					DstWatchStateValuesOnWT5City.addDstWatchState(aValues, dstWatchStateValue23);
					mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue23, 4)));
					mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue23, 6)));
				}
				{
					byte[] dstWatchStateValue45 = values.get(2);
					updateDstWatchStateValue(dstWatchStateValue45, 4, 5, null);
					DstWatchStateValuesOnWT5City.addDstWatchState(aValues, dstWatchStateValue45);
					mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue45, 4)));
					mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue45, 6)));
				}

				DstWatchStateValuesOnWT5City.dumpState(aValues);

				// The radio values are kept for onReadDstSettings. It reads entries 1 to 5, and
				// the HT entry is built again there.
				mRadioInformationValueList.clear();
				mRadioInformationValueList.addAll(rawRadioInformationValues);
			}

			// Rewrites one watch-state value in place for the watch pair aWatchNo1 and aWatchNo2.
			// With a non-null currentHTCityInfo, the phone's HT city replaces the one at offset 4.
			private void updateDstWatchStateValue(byte[] aValue, int aWatchNo1, int aWatchNo2, CityInfo currentHTCityInfo) {
				int cityNo4FromIOSValue = readDstWatchStateCityNo(aValue, 4);
				int cityNo6FromIOSValue = readDstWatchStateCityNo(aValue, 6);

				// City numbers read from the watch are passed through getAndroidCityNoFromIOS
				// before they are written back.
				int cityNo4FromAndroid = CityInfo.getAndroidCityNoFromIOS(cityNo4FromIOSValue);
				int cityNo6FromAndroid = CityInfo.getAndroidCityNoFromIOS(cityNo6FromIOSValue);
				writeDstWatchStateWatchNo(aValue, 0, aWatchNo1);
				writeDstWatchStateWatchNo(aValue, 1, aWatchNo2);
				// If the watch's HT city differs from the phone's, byte 2 is rewritten as auto for
				// the phone's city. mIsReplaceHTCity is also set, which later drops the watch's HT
				// city-name bytes.
				if (currentHTCityInfo != null && cityNo4FromAndroid != currentHTCityInfo.getCityNo()) {
					mIsReplaceHTCity = true;
					writeDstWatchStateDstStateAuto(aValue, 2, currentHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
				}
				writeDstWatchStateCityNo(aValue, 4, currentHTCityInfo != null ? currentHTCityInfo.getCityNo() : cityNo4FromAndroid);
				writeDstWatchStateCityNo(aValue, 6, cityNo6FromAndroid);
				// Only offsets 4 and 6 carry cities in this layout. The remaining slots are filled
				// with 65535.
				writeDstWatchStateCityNo(aValue, 8, 65535);
				writeDstWatchStateCityNo(aValue, 10, 65535);
				writeDstWatchStateCityNo(aValue, 12, 65535);
				// For HT city number 0xfffd with auto DST, the DST-on flag is recomputed from the
				// current time rather than kept from the watch.
				if (currentHTCityInfo != null && currentHTCityInfo.getCityNo() == 0xfffd) {
					boolean isDstStateAuto = isDstStateAuto(aValue, 2, settings.mUseAutoRep);
					if (isDstStateAuto) {
						boolean isDstStateDstOn;
						TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
						boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						// Android time zone rules are used only when the city info comes from the
						// OS time zone and no test location is set. Otherwise the city's own
						// summer time rules decide.
						if (tci.isCityInfoByOsTimezone() && !isUseTestLocation) {
							isDstStateDstOn = currentHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
						} else {
							isDstStateDstOn = currentHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
						}
						writeDstWatchStateDstStateDstOn(aValue, 2, isDstStateDstOn);
					}
				}

				// This is kept last so it works on the fully rewritten bytes.
				updateDstState(aValue, settings.mUseAutoRep);
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> values) {
				DstWatchStateValuesOnWT5City.clearCityName(aValues);
				// mCityList is filled only by onReadDstWatchStateAndRadioInformation. With fewer
				// than six cities or values, no names are added, but the state is still dumped.
				if ((6 <= mCityList.size()) && (6 <= values.size())) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					CityInfo detailCityInfoWT1 = updateCityInfo(remoteValueCache, mCityList.get(1), 1);
					CityInfo detailCityInfoWT2 = updateCityInfo(remoteValueCache, mCityList.get(2), 2);
					CityInfo detailCityInfoWT3 = updateCityInfo(remoteValueCache, mCityList.get(3), 3);
					CityInfo detailCityInfoWT4 = updateCityInfo(remoteValueCache, mCityList.get(4), 4);
					CityInfo detailCityInfoWT5 = updateCityInfo(remoteValueCache, mCityList.get(5), 5);

					// When the HT city was replaced, null is passed instead of the watch's bytes.
					// The name is then built from the phone's city info alone.
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(0, mCityList.get(0), mIsReplaceHTCity ? null : values.get(0),
							aValues.isDstStateHTDstOn(), deviceType));
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(1, detailCityInfoWT1, values.get(1), aValues.isDstStateDstOn(1), deviceType));
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(2, detailCityInfoWT2, values.get(2), aValues.isDstStateDstOn(2), deviceType));
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(3, detailCityInfoWT3, values.get(3), aValues.isDstStateDstOn(3), deviceType));
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(4, detailCityInfoWT4, values.get(4), aValues.isDstStateDstOn(4), deviceType));
					DstWatchStateValuesOnWT5City.addCityName(aValues, createCityNameWithBytes(5, detailCityInfoWT5, values.get(5), aValues.isDstStateDstOn(5), deviceType));
				}
				DstWatchStateValuesOnWT5City.dumpState(aValues);
			}

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> values, Runnable aFinishCallback) {
				// aFinishCallback is run exactly once on every path below. Callers wait for it.
				DstWatchStateValuesOnWT5City.clearDstSetting(aValues);
				if ((6 <= mCityList.size()) && (6 <= values.size())) {
					CityInfo cityInfoHT = mCityList.get(0);
					CityInfo cityInfoWT1 = mCityList.get(1);
					CityInfo cityInfoWT2 = mCityList.get(2);
					CityInfo cityInfoWT3 = mCityList.get(3);
					CityInfo cityInfoWT4 = mCityList.get(4);
					CityInfo cityInfoWT5 = mCityList.get(5);

					// The HT setting is built from the city info only, and values.get(0) is not
					// used.
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSetting(0, cityInfoHT));
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSettingWithBytes(1, cityInfoWT1, values.get(1)));
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSettingWithBytes(2, cityInfoWT2, values.get(2)));
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSettingWithBytes(3, cityInfoWT3, values.get(3)));
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSettingWithBytes(4, cityInfoWT4, values.get(4)));
					DstWatchStateValuesOnWT5City.addDstSetting(aValues, createDstSettingWithBytes(5, cityInfoWT5, values.get(5)));

					// Location values are built only when enabled and all six radio entries were
					// read. Otherwise the callback runs at once.
					if (settings.mSetLocationAndRadioInformation && (6 <= mRadioInformationValueList.size())) {
						DstWatchStateValuesOnWT5City.clearLocationAndRadioInfo(aValues);
						final byte[] radioInformationOnWT1 = mRadioInformationValueList.get(1);
						final byte[] radioInformationOnWT2 = mRadioInformationValueList.get(2);
						final byte[] radioInformationOnWT3 = mRadioInformationValueList.get(3);
						final byte[] radioInformationOnWT4 = mRadioInformationValueList.get(4);
						final byte[] radioInformationOnWT5 = mRadioInformationValueList.get(5);
						RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
						final CityInfo updatedCityInfoWT1 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT1, 1, cityInfoWT1.getCityNo());
						final CityInfo updatedCityInfoWT2 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT2, 2, cityInfoWT2.getCityNo());
						final CityInfo updatedCityInfoWT3 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT3, 3, cityInfoWT3.getCityNo());
						final CityInfo updatedCityInfoWT4 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT4, 4, cityInfoWT4.getCityNo());
						final CityInfo updatedCityInfoWT5 = updateCityInfoWithExtra(remoteValueCache, cityInfoWT5, 5, cityInfoWT5.getCityNo());
						// Completion is deferred to onCreate. aFinishCallback runs only after the
						// HT value has been handed back.
						createHomeTimeLocationValue(aService, aConnectWatchClient, 0, cityInfoHT,
								settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
							@Override
							public void onCreate(byte[] htValue) {
								// Each WT keeps the latitude and longitude read from the watch.
								// Only the city info is refreshed from the cache.
								byte[] value1 = createWorldTimeLocationAndRadioInformationValue(
										1, updatedCityInfoWT1, readLocationAndRadioInformationLatitude(radioInformationOnWT1),
										readLocationAndRadioInformationLongitude(radioInformationOnWT1), deviceType);
								byte[] value2 = createWorldTimeLocationAndRadioInformationValue(
										2, updatedCityInfoWT2, readLocationAndRadioInformationLatitude(radioInformationOnWT2),
										readLocationAndRadioInformationLongitude(radioInformationOnWT2), deviceType);
								byte[] value3 = createWorldTimeLocationAndRadioInformationValue(
										3, updatedCityInfoWT3, readLocationAndRadioInformationLatitude(radioInformationOnWT3),
										readLocationAndRadioInformationLongitude(radioInformationOnWT3), deviceType);
								byte[] value4 = createWorldTimeLocationAndRadioInformationValue(
										4, updatedCityInfoWT4, readLocationAndRadioInformationLatitude(radioInformationOnWT4),
										readLocationAndRadioInformationLongitude(radioInformationOnWT4), deviceType);
								byte[] value5 = createWorldTimeLocationAndRadioInformationValue(
										5, updatedCityInfoWT5, readLocationAndRadioInformationLatitude(radioInformationOnWT5),
										readLocationAndRadioInformationLongitude(radioInformationOnWT5), deviceType);
								// The order is HT first, then WT1 to WT5, so list position equals
								// watch number.
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, htValue);
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, value1);
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, value2);
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, value3);
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, value4);
								DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aValues, value5);
								DstWatchStateValuesOnWT5City.dumpState(aValues);

								aFinishCallback.run();
							}
						});
					} else {
						DstWatchStateValuesOnWT5City.dumpState(aValues);

						aFinishCallback.run();
					}
				} else {
					DstWatchStateValuesOnWT5City.dumpState(aValues);

					aFinishCallback.run();
				}
			}

		}, null);
	}

	/**
	 * Read 'Dst Watch State' value of 'private service' on multiple 'Dst Watch State'.
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param aDstWatchStateValuesReader 'DstWatchStateValuesReader' instance
	 */
	public static DstWatchStateValues getDstWatchStateValuesReadWTOnMultiple(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			final DstWatchStateValuesReader aDstWatchStateValuesReader) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		byte[] dstWatchStateValue4 = DstWatchStateValuesReader.getDstWatchStateValue4(aDstWatchStateValuesReader);
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWTOnMultiple value:" + CasioLibUtil.toHexString(dstWatchStateValue4) + ", deviceType:" + deviceType);
		// For multiple watch states, this single value is the only one checked before
		// construction.
		if ((dstWatchStateValue4 == null) || (dstWatchStateValue4.length < 8)) {
			Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}

		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);

		// The listener overrides nothing, so the base listener's defaults handle every read.
		return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>(){
		}, null);
	}

	/**
	 * Read 'Dst Watch State' value of 'private service',
	 * swapping HomeTime and WorldTime.
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value the value of 'Dst Watch State' 
	 * @return DstWatchStateValues 
	 */
	public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWT value:"+ CasioLibUtil.toHexString(value) + ", deviceType=" + deviceType);

		// Bytes 2 and 3 and the city numbers at offsets 4 and 6 are read here. Anything shorter
		// than 8 bytes lacks them.
		if (value == null || value.length < 8) {
			Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}
		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

		// create dummy value that extends size to 14 bytes.
		byte[] valueExt = Arrays.copyOf(value, 14);

		int cityNoHT = getDstWatchStateCityNo(value, 6);
		int cityNoWT = getDstWatchStateCityNo(value, 4);
		setDstWatchStateWatchNo(valueExt, 0, 0);
		setDstWatchStateWatchNo(valueExt, 1, 1);
		// Bytes 2 and 3 are exchanged to match the city swap. The HT city is taken from offset 6
		// and the WT city from offset 4, and they are written back the other way round.
		valueExt[2] = value[3];
		valueExt[3] = value[2];

		setDstWatchStateCityNo(valueExt, 4, cityNoHT);
		setDstWatchStateCityNo(valueExt, 6, cityNoWT);
		setDstWatchStateCityNo(valueExt, 8, 65535);
		setDstWatchStateCityNo(valueExt, 10, 65535);
		setDstWatchStateCityNo(valueExt, 12, 65535);

		// These are looked up from the pre-swap numbers. The HT info goes with watch number 0 in
		// the listener below.
		final CityInfo htCityInfo = getCityInfo(cityNoHT);
		final CityInfo wtCityInfo = getCityInfo(cityNoWT);
		// This runs after the swap, so it sees the exchanged DST bytes.
		updateDstStateIfAutoOn5429(valueExt, settings.mUseAutoRep);

		return new DstWatchStateValuesOnSingleValue(valueExt, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

			@Override
			public void onReadDstSettings(DstWatchStateValuesOnSingleValue value, byte[] wtDstSettingsValue, byte[] htDstSettingsValue, List<byte[]> values, Runnable aFinishCallback) {
				DstWatchStateValuesOnSingleValue.clearValues(value);
				DstWatchStateValuesOnSingleValue.appendDstSettingValue(value, createDstSettingWithBytes(0, htCityInfo, htDstSettingsValue));
				DstWatchStateValuesOnSingleValue.appendDstSettingValue(value, createDstSettingWithBytes(1, wtCityInfo, wtDstSettingsValue));
				if (settings.mSetLocationAndRadioInformation) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					byte[] readLocationAndRadioInformationCacheWT1 = readLocationAndRadioInformationCache(remoteValueCache, 1);
					byte[] readLocationAndRadioInformationCacheHT = readLocationAndRadioInformationCache(remoteValueCache, 0);
					// The cached location values are also swapped. The former WT1 entry becomes
					// watch 0 and the former HT entry becomes watch 1. It is appended first, so
					// list order follows the new watch numbers.
					setWatchNo(readLocationAndRadioInformationCacheWT1, 0);
					setWatchNo(readLocationAndRadioInformationCacheHT, 1);
					DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(value, readLocationAndRadioInformationCacheWT1);
					DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(value, readLocationAndRadioInformationCacheHT);
				}
				DstWatchStateValuesOnSingleValue.dumpValues(value);
				aFinishCallback.run();
			}

			@Override
			public void onReadCityName(DstWatchStateValuesOnSingleValue value, byte[] wtCityNameValue, byte[] htCityNameValue) {
				if (settings.mReadAndWriteCityName) {
					RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					CityInfo updatedHTCityInfo = updateCityInfo(remoteValueCache, htCityInfo, 0);
					CityInfo updatedWTCityInfo = updateCityInfo(remoteValueCache, wtCityInfo, 1);

					DstWatchStateValuesOnSingleValue.appendCityNameValue(value, createCityNameWithBytes(0, updatedHTCityInfo, htCityNameValue, value.isDstStateHTDstOn(), deviceType));
					// The WT DST-on state comes from the swapped value, not from the HT flag.
					DstWatchStateValuesOnSingleValue.appendCityNameValue(value, createCityNameWithBytes(1, updatedWTCityInfo, wtCityNameValue, DstWatchStateValuesOnSingleValue.checkDstStateWTDstOn(value), deviceType));
				}
				DstWatchStateValuesOnSingleValue.dumpValues(value);
			}

			@Override
			public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue value, byte[] settingForSensor) {
				Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(settingForSensor));
				if (settings.mReadAndWriteSettingForSensor) {
					// The sensor setting is rewritten for the HT/WT swap only when it is enabled.
					// The result depends on whether the system locale is Japan.
					boolean isJapanCurrently = LocationUtils.isJapanOnSystemLocale();
					RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(settingForSensor, isJapanCurrently);
				}
				Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(settingForSensor));
			}

			@Override
			public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue value, byte[] settingForUserProfile) {
				Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(settingForUserProfile));
				Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(settingForUserProfile));
			}

			@Override
			public void onReadTideData(DstWatchStateValuesOnSingleValue value, byte[] tideData) {
				Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tideData));
				Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tideData));
			}
		}, null);
	}

	/**
	 * Read 'Dst Watch State' value of 'private service'.
	 * only WT
	 * @param aService 'GattClientService' instance
	 * @param aConnectWatchClient 'ConnectWatchClient' instance.
	 * @param value the value of 'Dst Watch State' 
	 * @return DstWatchStateValues 
	 */
	public static DstWatchStateValues getDstWatchStateValuesReadWT(
			final GattClientService aService,
			final ConnectWatchClient aConnectWatchClient,
			byte[] value) {
		final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
		Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWT value:"+ CasioLibUtil.toHexString(value));

		if (value == null || value.length < 8) {
			Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
			return null;
		}
		final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);
		// The value is used as read. Unlike the swap case, it is not extended to 14 bytes.
		return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {}, null);
	}

}
