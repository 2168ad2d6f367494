package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the DstWatchStateValues set for each watch type. It edits the read state bytes in place
 * and supplies listeners that rebuild settings, names and location values from the phone's home
 * city.
 */
public class DstWatchStateValuesCreator {

    /**
     * Receives the home time location and radio information value once it has been built. Callers
     * finish their step inside onCreate.
     */
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aHTLocationAndRadioInformationValue);
    }

    /**
     * WATCH_NO_HT and WATCH_NO_WT are watch numbers 0 and 1. The WT2City path uses 2 for its
     * second world watch.
     */
    public static abstract class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /** ホームタイムの DST が Auto かどうかを返します。 */
        public abstract boolean isDstStateHTAuto();

        /** ホームタイムの夏時間が on かどうかを返します。 */
        public abstract boolean isDstStateHTDstOn();

        /** 呼び出し元で行っている値の編集内容を書き込みます。 */
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aOnWriteDstWatchStateValuesListener);
    }

    /**
     * QW3599/MULTIPLE と通信を行う DstWatchStateValues セットを返します。<br>
     * このセットは複数の DstWatchState/DstSetting/  Location And Radio Information を喰ったり吐き出したりします。<br>
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599Multiple(
            GattClientService aService,
            ConnectWatchClient aConnectWatchClient,
            DstWatchStateValuesReaderOnQW3599 aReader) {

        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple deviceType:" + deviceType);

        // The state list must hold at least one entry and the setting list at least two. The null
        // check below catches null entries, but a shorter list throws IndexOutOfBoundsException
        // here.
        final byte[] org_value_wfs                  = DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aReader).get(0);
        final byte[] org_value_dst_setting_home     = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(0);
        final byte[] org_value_dst_setting_world    = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(1);

        if( deviceType == null || org_value_wfs == null || org_value_wfs.length < 8 || org_value_dst_setting_home == null || org_value_dst_setting_world == null ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        // Offsets 4 and 6 hold the home and world city numbers in iOS numbering, and they are
        // converted to Android numbers before any comparison.
        final int org_wfs_city_no_home          = getDstWatchStateCityNo(org_value_wfs, 4);
        final int org_wfs_city_no_world         = getDstWatchStateCityNo(org_value_wfs, 6);

        final int org_android_city_no_home      = CityInfo.getAndroidCityNoFromIOS(org_wfs_city_no_home);
        final int org_android_city_no_world     = CityInfo.getAndroidCityNoFromIOS(org_wfs_city_no_world);

        final CityInfo city_info_home           = getHTCityInfo(aService, deviceType);
        final CityInfo city_info_world          = getCityInfo(org_android_city_no_world);


        // Bytes 0 and 1 are overwritten with the watch numbers, whatever was read.
        setDstWatchStateWatchNo(org_value_wfs, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(org_value_wfs, 1, DstWatchStateValues.WATCH_NO_WT);

        // The auto DST flag is forced only when the home city on the phone differs from the one
        // the watch reported, so an unchanged city keeps the watch's own DST state. Both sides are
        // Android numbers, which is why the read values were converted first.
        if (org_android_city_no_home != city_info_home.getCityNo()) {
          setDstWatchStateDstStateAuto(org_value_wfs, 2,  city_info_home.getCityNo(), settings.mUseAutoRep, true);
        }

        // WFS の city_no は IOS の値だからなー
        setDstWatchStateCityNo(org_value_wfs, 4, city_info_home.getCityNo());
        setDstWatchStateCityNo(org_value_wfs, 6, org_android_city_no_world);
        // Offsets 8 to 12 are set to 0xFFFF, whatever the watch sent.
        setDstWatchStateCityNo(org_value_wfs, 8, 0xFFFF);
        setDstWatchStateCityNo(org_value_wfs, 10, 0xFFFF);
        setDstWatchStateCityNo(org_value_wfs, 12, 0xFFFF);

        // This runs only for home city number 65533, and only when the slot is in auto DST. The
        // DST-on bit is then recomputed from the current time. It uses the OS time zone when city
        // info comes from it and the test location preference is off, and the city's own rules
        // otherwise.
        if( city_info_home.getCityNo() == 65533 ) {
          if( isDstWatchStateDstStateAuto(org_value_wfs, 2, settings.mUseAutoRep) ) {
            final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
            boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
            setDstWatchStateDstStateDstOn(org_value_wfs, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? city_info_home.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis())
                                                                                                                                : city_info_home.isSummerTime(tc_info.currentTimeMillis(), null) );
          }
        }
        // Runs after every write above, so it works on the final city numbers and DST bits.
        updateDstStateIfAutoOn5429(org_value_wfs, settings.mUseAutoRep);

        // Must follow the DST edits, since it passes the DST-on bit as finally written and the
        // time data has to agree with the state sent to the watch.
        setCtsLtiDataOnConnectForWatchInfo(aService,
                aConnectWatchClient.getDevice(),
                city_info_home.getTimeZone(null),
                city_info_home.getDstDiff(null),
                isDstWatchStateDstStateDstOn(org_value_wfs, 2) );

        // The listener keeps the home and world city info and the settings computed here. Later
        // callbacks use these even if the phone's home city has changed in between.
        return new DstWatchStateValuesOnQW3599Multiple(aReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>(null) {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);

                // Only the world setting is taken from what was read; the home setting is rebuilt
                // wholly from city_info_home. The list must hold at least two entries.
                final byte[] org_dst_setting_world  = aDstSettingValueList.get(1);

                // Reset before appending so a repeated callback does not add entries twice. Home
                // must be appended before world.
                DstWatchStateValuesOnQW3599Multiple.resetDstSettingValues(aValues);
                DstWatchStateValuesOnQW3599Multiple.appendDstSettingValue(aValues, createDstSetting(0, city_info_home));
                DstWatchStateValuesOnQW3599Multiple.appendDstSettingValue(aValues, createDstSettingWithBytes(1, city_info_world, org_dst_setting_world));
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);
                // With city names disabled, the name values stay as read.
                if( !settings.mReadAndWriteCityName )
                    return;

                // Index 2 is taken as the world name, so the list needs at least three entries.
                // The home name is built with null bytes, so it never keeps what the watch held.
                final byte[] org_city_name_world  = aCityNameValueList.get(2);

                DstWatchStateValuesOnQW3599Multiple.resetCityNameValues(aValues);
                DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aValues, createCityNameWithBytes(0, city_info_home, null, aValues.isDstStateHTDstOn(), deviceType));
                // Slots 6 and 7 carry the three-letter codes that go with name slots 0 and 1.
                DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aValues, buildThreeLetterCodeCityNameValue(6, city_info_home));

                // Built here from the remote value cache as it stands when names are read, not
                // when the set was created.
                CityInfo updated_city_info_world = updateCityInfoWithExtra( aConnectWatchClient.getRemoteValueCache(),
                                                                            city_info_world,
                                                                            DstWatchStateValues.WATCH_NO_WT,
                                                                            city_info_world.getCityNo() );

                DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aValues, createCityNameWithBytes(1, updated_city_info_world, org_city_name_world, DstWatchStateValuesOnQW3599Multiple.isWtDstStateOn(aValues), deviceType));
                DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aValues, buildThreeLetterCodeCityNameValue(7, updated_city_info_world));
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);
            }

            @Override
            public void onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple aValues, List<byte[]> aRadioInformationValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");

                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);
                // Every path ends by running aFinishCallback exactly once. On this early exit the
                // location values stay as read.
                if( !settings.mSetLocationAndRadioInformation ) {
                    aFinishCallback.run();
                    return;
                }

                CityInfo updated_city_info_world = updateCityInfoWithExtra( aConnectWatchClient.getRemoteValueCache(),
                                                                            city_info_world,
                                                                            DstWatchStateValues.WATCH_NO_WT,
                                                                            city_info_world.getCityNo() );
                // The finish callback runs only from onCreate, so this step completes only once
                // the home value has been created.
                createHomeTimeLocationValue( aService,
                        aConnectWatchClient,
                        0,
                        city_info_home,
                        settings.mSetLocationAndRadioInformationOnHighAccuracy,
                        deviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] aHTLocationAndRadioInformationValue) {
                                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>onCreate");

                                byte[] wt_location_and_radio_information_value;
                                // Fewer than two read values means no world entry came back, so
                                // one is built. Otherwise the read bytes are reused unchanged.
                                if( aRadioInformationValueList.size() < 2 ) {
                                    // 読み出した値が存在しなかった場合は作成する
                                    wt_location_and_radio_information_value = buildLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, updated_city_info_world, deviceType);

                                } else {
                                    // 読み出した値をそのまま使う
                                    wt_location_and_radio_information_value = aRadioInformationValueList.get(1);
                                }

                                // The home value goes first, then world, matching watch numbers 0
                                // and 1.
                                DstWatchStateValuesOnQW3599Multiple.resetLocationAndRadioInformationValues(aValues);
                                DstWatchStateValuesOnQW3599Multiple.appendLocationAndRadioInformationValue(aValues, aHTLocationAndRadioInformationValue);
                                DstWatchStateValuesOnQW3599Multiple.appendLocationAndRadioInformationValue(aValues, wt_location_and_radio_information_value);

                                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValues);
                                aFinishCallback.run();
                            }
                        } );
            }

        }, null );
    }

    //------------------------------------------------------------------------------------------------------------------
    // WT2City
    //------------------------------------------------------------------------------------------------------------------

    /**
     * WT2City と通信を行う DstWatchStateValues セットを返します。<br>
     * このセットは DstWatchState/DstSetting/  Location And Radio Information を喰ったり吐き出したりします。<br>
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2City(GattClientService aService, ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // States shorter than 14 bytes are refused, since city numbers are written up to offset
        // 12.
        if( deviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 14 ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>(null) {
            // Filled by onReadDstWatchStateAndRadioInformation and read by the later callbacks,
            // which leave values unchanged if it has not run. Cities are kept in order: home,
            // world watch 1, watch 2.
            private final List<CityInfo> mCityList = new ArrayList<>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            /** ホームタイムの都市を置き換えた場合 true を設定します。 */
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                DstWatchStateValuesOnWT2City.dumpState(aValues);
                // Cleared each time so a repeated read does not stack entries or keep an old
                // replace flag.
                DstWatchStateValuesOnWT2City.clearDstWatchState(aValues);
                mCityList.clear();
                mIsReplaceHTCity = false;

                final byte[] dstWatchStateEntryValue = aDstWatchStateValueList.get(0);
                final CityInfo city_info_home = getHTCityInfo(aService, deviceType);
                updateDstWatchStateValue(dstWatchStateEntryValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, city_info_home);
                setCtsLtiDataOnConnect2(aService,
                        aConnectWatchClient.getDevice(),
                        city_info_home.getTimeZone(null),
                        city_info_home.getDstDiff(null),
                        isDstStateDstOn2(dstWatchStateEntryValue, 2));
                DstWatchStateValuesOnWT2City.addDstWatchState(aValues, dstWatchStateEntryValue);
                mCityList.add(city_info_home);
                // Offset 6 is read only after updateDstWatchStateValue has rewritten it, so the
                // lookup gets the converted number and not the raw value from the watch. Moving
                // this above the update call would change which city is found.
                mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateEntryValue, 6)));

                // The second entry holds a single watch, number 2. Passing no city info keeps its
                // city at offset 4 and leaves mIsReplaceHTCity untouched.
                final byte[] nonExistentWatchStateValue = aDstWatchStateValueList.get(1);
                updateDstWatchStateValue(nonExistentWatchStateValue, 2, null);
                DstWatchStateValuesOnWT2City.addDstWatchState(aValues, nonExistentWatchStateValue);
                mCityList.add(findCityInfo(readDstWatchStateCityNo(nonExistentWatchStateValue, 4)));
                DstWatchStateValuesOnWT2City.dumpState(aValues);

                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                DstWatchStateValuesOnWT2City.dumpState(aValues);

                // Needs the three cities from the state read and at least three settings.
                // Otherwise the settings stay as read and only the finish callback runs.
                if( 3 <= mCityList.size() && 3 <= aDstSettingValueList.size() ) {
                    final CityInfo cityInfoHt = mCityList.get(0);

                    final CityInfo cityInfoWt0 = mCityList.get(1);
                    final CityInfo cityInfoWt1 = mCityList.get(2);
                    DstWatchStateValuesOnWT2City.clearDstSetting(aValues);
                    DstWatchStateValuesOnWT2City.addDstSetting(aValues, createDstSetting(0, cityInfoHt));
                    DstWatchStateValuesOnWT2City.addDstSetting(aValues, createDstSettingWithBytes(1, cityInfoWt0, aDstSettingValueList.get(1)));
                    DstWatchStateValuesOnWT2City.addDstSetting(aValues, createDstSettingWithBytes(2, cityInfoWt1, aDstSettingValueList.get(2)));

                    // Location and radio values are rebuilt only when enabled and at least three
                    // were read. The read latitude and longitude of both world watches are kept
                    // while their city info is refreshed. Otherwise this falls through with the
                    // new DST settings already in place.
                    if( settings.mSetLocationAndRadioInformation && 3 <= mRadioInformationValueList.size() ) {
                        DstWatchStateValuesOnWT2City.clearLocationAndRadioInfo(aValues);
                        final byte[] wt1_radio_information_value = mRadioInformationValueList.get(1);
                        final byte[] wt2_radio_information_value = mRadioInformationValueList.get(2);
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        final CityInfo updated_city_info_wt0 = updateCityInfoWithExtra(remoteValueCache, cityInfoWt0, DstWatchStateValues.WATCH_NO_WT, cityInfoWt0.getCityNo());
                        final CityInfo updated_city_info_wt1 = updateCityInfoWithExtra(remoteValueCache, cityInfoWt1, 2, cityInfoWt1.getCityNo());

                        createHomeTimeLocationValue(
                                aService,
                                aConnectWatchClient,
                                0,
                                cityInfoHt,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy,
                                deviceType,
                                new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                    @Override
                                    public void onCreate(byte[] aHTLocationAndRadioInformationValue) {
                                        byte[] wt_location_and_radio_information_value = createWorldTimeLocationAndRadioInformationValue(
                                                        DstWatchStateValues.WATCH_NO_WT,
                                                        updated_city_info_wt0,
                                                        readLocationAndRadioInformationLatitude(wt1_radio_information_value),
                                                        readLocationAndRadioInformationLongitude(wt1_radio_information_value),
                                                        deviceType);
                                        byte[] wtb_location_and_radio_information_value = createWorldTimeLocationAndRadioInformationValue(
                                                        2,
                                                        updated_city_info_wt1,
                                                        readLocationAndRadioInformationLatitude(wt2_radio_information_value),
                                                        readLocationAndRadioInformationLongitude(wt2_radio_information_value),
                                                        deviceType);
                                        DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aValues, aHTLocationAndRadioInformationValue);
                                        DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aValues, wt_location_and_radio_information_value);
                                        DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aValues, wtb_location_and_radio_information_value);
                                        DstWatchStateValuesOnWT2City.dumpState(aValues);
                                        aFinishCallback.run();
                                    }
                                } );

                        // Returning here keeps aFinishCallback from running twice. On this path it
                        // runs only inside onCreate, after the home value has been built.
                        return;
                    }
                }
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City aValues, List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                DstWatchStateValuesOnWT2City.dumpState(aValues);

                // Needs three cities and six name values, a name and a three-letter code per
                // watch. Otherwise names stay as read. No finish callback is run here.
                if( 3 <= mCityList.size() && 6 <= aCityNameValueList.size() ) {
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo updated_city_info_wt0 = updateCityInfo(remoteValueCache, mCityList.get(1), DstWatchStateValues.WATCH_NO_WT);
                    final CityInfo updated_city_info_wt1 = updateCityInfo(remoteValueCache, mCityList.get(2), 2);

                    DstWatchStateValuesOnWT2City.clearCityName(aValues);
                    // When the home city was replaced, its name is built from scratch instead of
                    // over the read bytes.
                    DstWatchStateValuesOnWT2City.addCityName(aValues, createCityNameWithBytes(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                    DstWatchStateValuesOnWT2City.addCityName(aValues, buildThreeLetterCodeValue(6, mCityList.get(0), aCityNameValueList.get(1), deviceType));
                    DstWatchStateValuesOnWT2City.addCityName(aValues, createCityNameWithBytes(1, updated_city_info_wt0, aCityNameValueList.get(2), aValues.isDstStateDstOn(1), deviceType));
                    DstWatchStateValuesOnWT2City.addCityName(aValues, buildThreeLetterCodeValue(7, updated_city_info_wt0, aCityNameValueList.get(3), deviceType));
                    DstWatchStateValuesOnWT2City.addCityName(aValues, createCityNameWithBytes(2, updated_city_info_wt1, aCityNameValueList.get(4), aValues.isDstStateDstOn(2), deviceType));
                    DstWatchStateValuesOnWT2City.addCityName(aValues, buildThreeLetterCodeValue(8, updated_city_info_wt1, aCityNameValueList.get(5), deviceType));
                    DstWatchStateValuesOnWT2City.dumpState(aValues);
                }
            }

            // Rewrites a two-watch state entry in place. Watch numbers go to bytes 0 and 1 and
            // city numbers start at offset 4. Offsets 8 to 12 become 0xFFFF, and mIsReplaceHTCity
            // is set when the home city differs.
            private void updateDstWatchStateValue(byte[] aDstWatchStateEntryValue, int aWatchNo0, int aWatchNo1, CityInfo aCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                final int wfs_city_no0 = readDstWatchStateCityNo(aDstWatchStateEntryValue, 4);
                final int wfs_city_no1 = readDstWatchStateCityNo(aDstWatchStateEntryValue, 6);

                final int android_city_no0 = CityInfo.getAndroidCityNoFromIOS(wfs_city_no0);
                final int android_city_no1 = CityInfo.getAndroidCityNoFromIOS(wfs_city_no1);

                writeDstWatchStateWatchNo(aDstWatchStateEntryValue, 0, aWatchNo0);
                writeDstWatchStateWatchNo(aDstWatchStateEntryValue, 1, aWatchNo1);
                if (aCityInfo != null && android_city_no0 != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    writeDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 4, (aCityInfo != null ? aCityInfo.getCityNo() : android_city_no0));   // WFS の city_no は IOS の値だからなー
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 6, android_city_no1);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 8, 0xFFFF);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 10, 0xFFFF);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 12, 0xFFFF);

                if (aCityInfo != null && aCityInfo.getCityNo() == 65533) {
                    if (isDstStateAuto(aDstWatchStateEntryValue, 2, settings.mUseAutoRep)) {
                        final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
                        boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                        writeDstWatchStateDstStateDstOn(aDstWatchStateEntryValue, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? aCityInfo.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis()) : aCityInfo.isSummerTime(tc_info.currentTimeMillis(), null));
                    }
                }
                updateDstState(aDstWatchStateEntryValue, settings.mUseAutoRep);
            }

            // Single-watch variant: only offset 4 keeps a city number, and offsets 6 to 12 become
            // 0xFFFF.
            private void updateDstWatchStateValue(byte[] aDstWatchStateEntryValue, int aWatchNo, CityInfo aCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                final int android_city_no = CityInfo.getAndroidCityNoFromIOS(readDstWatchStateCityNo(aDstWatchStateEntryValue, 4));

                writeDstWatchStateWatchNo(aDstWatchStateEntryValue, 0, aWatchNo);
                if (aCityInfo != null && android_city_no != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    writeDstWatchStateDstStateAuto(aDstWatchStateEntryValue, 2, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 4, (aCityInfo != null ? aCityInfo.getCityNo() : android_city_no));
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 6, 0xFFFF);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 8, 0xFFFF);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 10, 0xFFFF);
                writeDstWatchStateCityNo(aDstWatchStateEntryValue, 12, 0xFFFF);

                if (aCityInfo != null && aCityInfo.getCityNo() == 65533) {
                    if (isDstStateAuto(aDstWatchStateEntryValue, 2, settings.mUseAutoRep)) {
                        final TimeCorrectInfo tc_info = TimeCorrectInfo.getInstance();
                        boolean use_test_location_for_ht_city = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                        writeDstWatchStateDstStateDstOn(aDstWatchStateEntryValue, 2, tc_info.isCityInfoByOsTimezone() && !use_test_location_for_ht_city ? aCityInfo.isSummerTimeOnAndroidTimeZone(tc_info.currentTimeMillis()) : aCityInfo.isSummerTime(tc_info.currentTimeMillis(), null));
                    }
                }
                updateDstState(aDstWatchStateEntryValue, settings.mUseAutoRep);
            }

        }, null );
    }
}
