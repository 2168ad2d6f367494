package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds DST Watch State values with home time (HT) and world time (WT) swapped, with one factory
 * per watch variant. Each factory returns null when its input is missing or too short, so callers
 * must handle null.
 */
public class DstWatchStateValuesCreator {

    /**
     * Base for the per-variant results. Index 0 stands for HT and 1 for WT, matching the watch
     * numbers written into the swapped DST setting and radio information values below.
     */
    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient,
                                             IOnWriteDstWatchStateValuesListener aListener);
    }

    //---------------------------------------------------------------------------------------------
    // 現在のv5427指定のコードに対応
    //---------------------------------------------------------------------------------------------

    /**
     * @brief HTとWTを入れ替えたDST Watch State を生成する。
     * @param aSettingFileData 現在の値を元とする
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(final byte[] aSettingFileData) {

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + CasioLibUtil.toHexString(aSettingFileData));

        // At least 14 bytes are needed because the last city number is read at offset 12. Anything
        // past byte 14 is dropped by the copy below.
        if ((aSettingFileData == null)
                || (aSettingFileData.length < 14)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings();
        final byte[] OFF_FIELD = aSettingFileData;
        final int INT_WATCH_NO_1 = getDstWatchStateWatchNo(OFF_FIELD, 0);
        final int INT_WATCH_NO_2 = getDstWatchStateWatchNo(OFF_FIELD, 1);
        // Watch No.の組み合わせで入れ替えパターンを決める
        final int IDX_PATERN;
        // The first watch number at or below 40 gives patterns 1 to 3, and above 40 gives 4 to 6.
        // Within each group, the second number at or below 40, equal to 42, or anything else picks
        // the first, second or third pattern. For example, 5 and 42 give pattern 2, and 41 and 50
        // give pattern 6. So "pattern < 4" means the first number was at most 40, and patterns 1
        // and 4 mean the second was.
        if (INT_WATCH_NO_1 <= 40) {
            if (INT_WATCH_NO_2 <= 40) {
                IDX_PATERN = 1;
            } else if (INT_WATCH_NO_2 == 42) {
                IDX_PATERN = 2;
            } else {
                IDX_PATERN = 3;
            }
        } else {
            if (INT_WATCH_NO_2 <= 40) {
                IDX_PATERN = 4;
            } else {
                if (INT_WATCH_NO_2 == 42) {
                    IDX_PATERN = 5;
                } else {
                    IDX_PATERN = 6;
                }
            }
        }

        // Every swap below reads from OFF_FIELD and writes only to this copy, so each source byte
        // is still the original when it is read.
        final byte[] DST_WATCH_STATE = Arrays.copyOf(OFF_FIELD, 14);

        // Watch No.を入れ替え
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            // Slot 0 takes the old slot 1 number only when that number was at most 40. Otherwise
            // it gets 41.
            DST_WATCH_STATE[0] = OFF_FIELD[1];
        } else {
            setDstWatchStateWatchNo(DST_WATCH_STATE, 0, 41);
        }
        // Slot 1 takes the old slot 0 number only in patterns 1 to 3, where it was at most 40.
        // Otherwise it gets 43.
        if (IDX_PATERN < 4) {
            DST_WATCH_STATE[1] = OFF_FIELD[0];
        } else {
            setDstWatchStateWatchNo(DST_WATCH_STATE, 1, 43);
        }

        // 2, 3バイト目を入れ替え
        DST_WATCH_STATE[2] = OFF_FIELD[3];
        DST_WATCH_STATE[3] = OFF_FIELD[2];

        // 都市No.を入れ替え
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 4, getDstWatchStateCityNo(OFF_FIELD, 8));
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 4, 65535);
        }
        // The source for offset 6 follows the second watch number: at most 40 gives 65535, 42
        // takes old offset 10, and anything else takes old offset 12.
        if ((IDX_PATERN == 1) || (IDX_PATERN == 4)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, 65535);
        } else  if ((IDX_PATERN == 2) || (IDX_PATERN == 5)) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, getDstWatchStateCityNo(OFF_FIELD, 10));
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 6, getDstWatchStateCityNo(OFF_FIELD, 12));
        }

        // Offset 10 is never rewritten and keeps its original city.
        if (IDX_PATERN < 4) {
            setDstWatchStateCityNo(DST_WATCH_STATE, 8, getDstWatchStateCityNo(OFF_FIELD, 4));
            setDstWatchStateCityNo(DST_WATCH_STATE, 12, 65535);
        } else {
            setDstWatchStateCityNo(DST_WATCH_STATE, 8, 65535);
            setDstWatchStateCityNo(DST_WATCH_STATE, 12, getDstWatchStateCityNo(OFF_FIELD, 6));
        }

        // Looked up after the swap, so offsets 6, 10 and 12 give the cities for watch numbers 41,
        // 42 and 43.
        final CityInfo HOME_TIME_CITY_INFO = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 6));
        final CityInfo HOME_TIME_CITY_INFO1 = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 10));
        final CityInfo HOME_TIME_CITY_INFO2 = getCityInfo(getDstWatchStateCityNo(DST_WATCH_STATE, 12));

        // Runs only after all city numbers are in their final place.
        updateDstStateIfAutoOn5427(DST_WATCH_STATE, SETTINGS.mUseAutoRep);

        final int pattern = IDX_PATERN;
        // Each read clears previous values and rebuilds DST setting and city name pairs for 41, 42
        // and 43 in that order. It completes them before aTask runs.
        return new DstWatchStateValuesOnSingleValue(DST_WATCH_STATE, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aDstWatchStateValues,
                                          final byte[] aSettingFieldValue,
                                          final byte[] aMenuValue, final List<byte[]> aDstSettingsValueList,
                                          final Runnable aTask) {

                DstWatchStateValuesOnSingleValue.clearValues(aDstWatchStateValues);
                // Only patterns 3 and 6 feed the menu value into the 41 setting.
                if (pattern == 3 || pattern == 6) {
                    DstWatchStateValuesOnSingleValue.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(41, HOME_TIME_CITY_INFO, aMenuValue));
                } else {
                    DstWatchStateValuesOnSingleValue.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(41, HOME_TIME_CITY_INFO));
                }
                DstWatchStateValuesOnSingleValue.addCityNameValue(aDstWatchStateValues,
                        DstWatchStateValuesCreator.createCityNameValue(41, HOME_TIME_CITY_INFO, false, null));


                DstWatchStateValuesOnSingleValue.addDstSettingValue(aDstWatchStateValues,
                        DstWatchStateValuesCreator.buildDstSettingValue(42, HOME_TIME_CITY_INFO1));
                DstWatchStateValuesOnSingleValue.addCityNameValue(aDstWatchStateValues,
                        DstWatchStateValuesCreator.createCityNameValue(42, HOME_TIME_CITY_INFO1, false, null));

                // Patterns 4 to 6 also build the 43 setting from the setting field value.
                if (pattern < 4) {
                    DstWatchStateValuesOnSingleValue.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(43, HOME_TIME_CITY_INFO2));
                } else {
                    DstWatchStateValuesOnSingleValue.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(43, HOME_TIME_CITY_INFO2, aSettingFieldValue));
                }

                DstWatchStateValuesOnSingleValue.addCityNameValue(aDstWatchStateValues,
                        DstWatchStateValuesCreator.createCityNameValue(43, HOME_TIME_CITY_INFO2, false, null));

                DstWatchStateValuesOnSingleValue.completeValues(aDstWatchStateValues);
                aTask.run();
            }
        }, null);
    }

    //----------------------------------------------------------------------------------------------
    // DST Watch State Factory API
    //----------------------------------------------------------------------------------------------

    /**
     * HTとWTを入れ替えたDstWatchStateを生成する。
     * 読み出し済みのDST Setting値もHT/WTを入れ替えて作り直す。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnMultiple(final GattClientService service,
                                                                                  final ConnectWatchClient aConnectWatchClient,
                                                                                  final DstWatchStateValuesReader aDstWatchStateValuesReader) {

        final CasioLibUtil.DeviceType DEVICE_TYPE = aConnectWatchClient.getDeviceType();

        // The swap below writes straight into this array.
        final byte[] aSettingFileData = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnMultiple value:" + CasioLibUtil.toHexString(aSettingFileData) + ", deviceType:" + DEVICE_TYPE);

        if ((aSettingFileData == null)
                || (aSettingFileData.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings(DEVICE_TYPE);
        // Both city numbers and the full copy are taken before any write, because offsets 2 to 6
        // are overwritten below. Without the copy, byte 3 would receive the already swapped byte
        // 2.
        final int II_HT_CITY_NO = getDstWatchStateCityNo(aSettingFileData, 6);
        final int II_WT_CITY_NO = getDstWatchStateCityNo(aSettingFileData, 4);

        // 受け取ったsettingFileDataのコピー
        final byte[] _DstWatchState = Arrays.copyOf(aSettingFileData, aSettingFileData.length);

        // Watch No.を設定
        setDstWatchStateWatchNo(aSettingFileData, 0, 0);
        setDstWatchStateWatchNo(aSettingFileData, 1, 1);

        // 2, 3バイト目を入れ替え
        aSettingFileData[2] = _DstWatchState[3];
        aSettingFileData[3] = _DstWatchState[2];

        // 都市No.を入れ替え
        setDstWatchStateCityNo(aSettingFileData, 4, II_HT_CITY_NO);
        setDstWatchStateCityNo(aSettingFileData, 6, II_WT_CITY_NO);
        // Offsets 8, 10 and 12 are cleared to 65535, so only the swapped HT/WT pair remains.
        setDstWatchStateCityNo(aSettingFileData, 8, 65535);
        setDstWatchStateCityNo(aSettingFileData, 10, 65535);
        setDstWatchStateCityNo(aSettingFileData, 12, 65535);

        final CityInfo HT_CITY_INFO = getCityInfo(II_HT_CITY_NO);
        final CityInfo WT_CITY_INFO = getCityInfo(II_WT_CITY_NO);

        // Runs only after the city numbers are final.
        updateDstStateIfAutoOn5429(aSettingFileData, SETTINGS.mUseAutoRep);

        // 読み出し済みのDST Setting値をHT/WT入れ替えて作り直す
        final byte[] HT_SETTING_CACHE = (byte[]) DstWatchStateValuesReader.getDstSettingsValueList(aDstWatchStateValuesReader).get(1);
        final byte[] WT_SETTING_CACHE = (byte[]) DstWatchStateValuesReader.getDstSettingsValueList(aDstWatchStateValuesReader).get(0);

        DstWatchStateValuesReader.getDstSettingsValueList(aDstWatchStateValuesReader).clear();
        // Rebuilt HT first, so list positions match watch numbers 0 and 1.
        DstWatchStateValuesReader.getDstSettingsValueList(aDstWatchStateValuesReader).add(createDstSettingValue(0, HT_CITY_INFO, HT_SETTING_CACHE));
        DstWatchStateValuesReader.getDstSettingsValueList(aDstWatchStateValuesReader).add(createDstSettingValue(1, WT_CITY_INFO, WT_SETTING_CACHE));

        return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

            @Override
            public void onWriteDstSettings(DstWatchStateValuesOnMultiple aDstWatchStateValues, List<byte[]> aDstSettingWorldWatchVal, Runnable aTask) {

                // The value at index 1 is relabelled as watch 0 (HT) and the value at index 0 as
                // watch 1 (WT). They are added HT first, so the order matches the watch numbers.
                if (SETTINGS.mSetLocationAndRadioInformation) {

                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    byte[] HT_LOCATION_AND_RADIO = DstWatchStateValuesCreator.getLocationAndRadioInformationValue(remoteValueCache, 1);
                    byte[] WT_LOCATION_AND_RADIO = DstWatchStateValuesCreator.getLocationAndRadioInformationValue(remoteValueCache, 0);

                    // WTのものをHTに、HTのものをWTにセット
                    DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(HT_LOCATION_AND_RADIO, 0);
                    DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(WT_LOCATION_AND_RADIO, 1);

                    DstWatchStateValuesOnMultiple.clearLocationAndRadioInformationValues(aDstWatchStateValues);
                    DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValue(aDstWatchStateValues, HT_LOCATION_AND_RADIO);
                    DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValue(aDstWatchStateValues, WT_LOCATION_AND_RADIO);
                }

                // Called whether or not the location values were replaced. aTask continues only
                // afterwards.
                DstWatchStateValuesOnMultiple.completeValues(aDstWatchStateValues);

                aTask.run();
            }

            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aSettingForSensor) {

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensor));

                // Rewrites aSettingForSensor in place, which is why it is logged before and after.
                // With the flag off the value passes unchanged.
                if (SETTINGS.mReadAndWriteSettingForSensor) {
                    // システムロケールが日本かどうか
                    final boolean IS_HT_CITY_JAPANESE = LocationUtils.isJapanOnSystemLocale();
                    // Read済みのSetting for Sensorを更新し直す
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(aSettingForSensor, IS_HT_CITY_JAPANESE);
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensor));
            }

            @Override
            public void onReadTideData(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aTIDEData) {

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aTIDEData));

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aTIDEData));
            }

            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aDstWatchStateValues, byte[] aSettingForUserProfile) {

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfile));

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfile));
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnMultiple aDstWatchStateValues, final List<byte[]> aDstSettingCityValueList) {

                // Entry 1 of the city name list pairs with the new HT and entry 0 with the new WT,
                // so at least two entries are required. completeValues runs whether or not the
                // flag is set.
                if (SETTINGS.mReadAndWriteCityName) {     // 都市名更新のため

                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo HT_INCREMENT = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, HT_CITY_INFO, 0);
                    final CityInfo WT_INCREMENT = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, WT_CITY_INFO, 1);

                    // HT CityInfoから生成
                    DstWatchStateValuesOnMultiple.addCityNameValue(aDstWatchStateValues, DstWatchStateValuesCreator.createCityNameValue(0, HT_INCREMENT, aDstSettingCityValueList.get(1), aDstWatchStateValues.isDstStateHTDstOn(), DEVICE_TYPE));
                    // WT CityInfoから生成
                    DstWatchStateValuesOnMultiple.addCityNameValue(aDstWatchStateValues, DstWatchStateValuesCreator.createCityNameValue(1, WT_INCREMENT, aDstSettingCityValueList.get(0), DstWatchStateValuesOnMultiple.isDstStateWTDstOn(aDstWatchStateValues), DEVICE_TYPE));
                }

                //次に行く
                DstWatchStateValuesOnMultiple.completeValues(aDstWatchStateValues);
            }
        }, null);
    }

    //---------------------------------------------------------------------------------------------

    /**
     * QW3599向けに、HTとWTを入れ替えたDstWatchStateを生成する。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599(final GattClientService service,
                                                                                final ConnectWatchClient aConnectWatchClient,
                                                                                final byte[] aDstWatchStateValue) {

        final CasioLibUtil.DeviceType DEVICE_TYPE = aConnectWatchClient.getDeviceType();

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599 deviceType=" + DEVICE_TYPE
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));

        // The device type is required as well because the settings are chosen from it.
        if ((DEVICE_TYPE == null)
                || (aDstWatchStateValue == null)
                || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings SETTINGS = new DstWatchStateSettings(DEVICE_TYPE);

        // The listener keeps state between callbacks. The cities and radio values come from
        // onReadDstWatchStateAndRadioInformation. Until that call has run, the other callbacks
        // clear their values and add nothing.
        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, SETTINGS, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {

            // 入れ替え後のHT/WTの都市
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599 aDstWatchStateValues, List<byte[]> aDstSettingsValueList, Runnable aTask) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings() aDstSettingsValueList.size="
                        + aDstSettingsValueList.size());

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
                DstWatchStateValuesOnQW3599.clearDstSettingValues(aDstWatchStateValues);

                // Old entry 1 becomes HT (watch 0) and old entry 0 becomes WT (watch 1). This
                // needs two entries and both recorded cities.
                if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (2 <= aDstSettingsValueList.size())) {
                    DstWatchStateValuesOnQW3599.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(0, mAfterHTCityInfo, aDstSettingsValueList.get(1)));
                    DstWatchStateValuesOnQW3599.addDstSettingValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.buildDstSettingValue(1, mAfterWTCityInfo, aDstSettingsValueList.get(0)));

                    // Radio information is swapped the same way. The stored arrays get their watch
                    // numbers rewritten before they are added.
                    if (SETTINGS.mSetLocationAndRadioInformation && (2 <= mRadioInformationValueList.size())) {
                        DstWatchStateValuesOnQW3599.clearRadioInformationValues(aDstWatchStateValues);

                        // WTのものをHTに、HTのものをWTにセット
                        final byte[] HT_RADIO_INFORMATION = mRadioInformationValueList.get(1);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(HT_RADIO_INFORMATION, 0);
                        DstWatchStateValuesOnQW3599.addRadioInformationValue(aDstWatchStateValues, HT_RADIO_INFORMATION);

                        final byte[] WT_RADIO_INFORMATION = mRadioInformationValueList.get(0);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(WT_RADIO_INFORMATION, 1);
                        DstWatchStateValuesOnQW3599.addRadioInformationValue(aDstWatchStateValues, WT_RADIO_INFORMATION);
                    }
                }

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
                // Runs even when nothing was added.
                aTask.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599 aDstWatchStateValues, List<byte[]> aCityNameValueList) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName() aCityNameValueList.size="
                        + aCityNameValueList.size());

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
                DstWatchStateValuesOnQW3599.clearCityNameValues(aDstWatchStateValues);

                // At least four city name entries are required, although their contents are not
                // reused. Four values are rebuilt in order: HT name, extra 6, WT name, extra 7.
                if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (4 <= aCityNameValueList.size())) {
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo HT_CITY_INFO = DstWatchStateValuesCreator.updateCityInfo(remoteValueCache, mAfterHTCityInfo, 0);
                    final CityInfo WT_CITY_INFO = DstWatchStateValuesCreator.updateCityInfoWithExtra(remoteValueCache, mAfterWTCityInfo, 1,
                            mAfterWTCityInfo.getCityNo());

                    DstWatchStateValuesOnQW3599.addCityNameValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.createCityNameValue(0, HT_CITY_INFO, null, aDstWatchStateValues.isDstStateHTDstOn(), DEVICE_TYPE));
                    DstWatchStateValuesOnQW3599.addCityNameValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.createExtraCityNameValue(6, HT_CITY_INFO));
                    DstWatchStateValuesOnQW3599.addCityNameValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.createCityNameValue(1, WT_CITY_INFO, null, aDstWatchStateValues.isDstStateDstOn(1), DEVICE_TYPE));
                    DstWatchStateValuesOnQW3599.addCityNameValue(aDstWatchStateValues,
                            DstWatchStateValuesCreator.createExtraCityNameValue(7, WT_CITY_INFO));

                    DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
                }

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599 aDstWatchStateValues,
                                                               List<byte[]> aDstWatchStateValueList,
                                                               List<byte[]> aRadioInformationValueList) {

                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
                // Only the first DST Watch State entry is processed. It is modified in place and
                // then re-added.
                DstWatchStateValuesOnQW3599.clearDstWatchStateValues(aDstWatchStateValues);

                final byte[] DST_WATCH_STATE = aDstWatchStateValueList.get(0);
                replaceCityDataOnDstWatchState(DST_WATCH_STATE, DST_WATCH_STATE);
                updateDstWatchStateValue(DST_WATCH_STATE);
                DstWatchStateValuesOnQW3599.addDstWatchStateValue(aDstWatchStateValues, DST_WATCH_STATE);

                // Replaces rather than appends, so a repeated read does not leave older radio
                // values ahead of the new ones.
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);

                DstWatchStateValuesOnQW3599.logValues(aDstWatchStateValues);
            }

            // 2つのDST Watch Stateの間で都市No.と2バイト目を入れ替え、入れ替え後の都市を保持する
            private void replaceCityDataOnDstWatchState(final byte[] aHTDstWatchState, final byte[] aWTDstWatchState) {
                // Both city numbers are read before either is written, so the swap does not copy
                // one city over the other.
                final int INT_WT_CITY_NO = DstWatchStateValuesCreator.readDstWatchStateCityNo(aWTDstWatchState, 4);
                final int INT_HT_CITY_NO = DstWatchStateValuesCreator.readDstWatchStateCityNo(aHTDstWatchState, 4);

                final byte HT_VALUE = aHTDstWatchState[2];
                aHTDstWatchState[2] = aWTDstWatchState[2];
                aWTDstWatchState[2] = HT_VALUE;

                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aHTDstWatchState, 4, INT_WT_CITY_NO);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aWTDstWatchState, 4, INT_HT_CITY_NO);

                // Recorded crosswise: the new HT city comes from the old WT number and the new WT
                // city from the old HT number.
                mAfterHTCityInfo = DstWatchStateValuesCreator.findCityInfo(INT_WT_CITY_NO);
                mAfterWTCityInfo = DstWatchStateValuesCreator.findCityInfo(INT_HT_CITY_NO);
            }

            // 都市No.をAndroid側の番号に変換し、Watch No.と未使用の都市No.を設定し直す
            private void updateDstWatchStateValue(final byte[] aDstWatchState) {
                // Read before offsets 4 and 6 are rewritten with the converted numbers.
                final int INT_CITY_NO_1 = DstWatchStateValuesCreator.readDstWatchStateCityNo(aDstWatchState, 4);
                final int INT_CITY_NO_2 = DstWatchStateValuesCreator.readDstWatchStateCityNo(aDstWatchState, 6);
                final int INT_ANDROID_CITY_NO_1 = CityInfo.getAndroidCityNoFromIOS(INT_CITY_NO_1);
                final int INT_ANDROID_CITY_NO_2 = CityInfo.getAndroidCityNoFromIOS(INT_CITY_NO_2);

                // Both watch numbers are set to 1. Offsets 8 to 12 are cleared to 65535.
                DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aDstWatchState, 0, 1);
                DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aDstWatchState, 1, 1);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aDstWatchState, 4, INT_ANDROID_CITY_NO_1);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aDstWatchState, 6, INT_ANDROID_CITY_NO_2);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aDstWatchState, 8, 65535);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aDstWatchState, 10, 65535);
                DstWatchStateValuesCreator.writeDstWatchStateCityNo(aDstWatchState, 12, 65535);

                // Runs last, so it sees the converted city numbers.
                DstWatchStateValuesCreator.updateDstState(aDstWatchState, SETTINGS.mUseAutoRep);
            }
        }, null);
    }

}
