package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.List;

public class DstWatchStateValuesCreator {
    /**
     * Index of the home-time entry. It is used for CityInfo, DST setting, cache and location
     * lookups, and is always paired with INDEX_WT.
     */
    private static final int INDEX_HT = 0;  // for CityInfo
    private static final int INDEX_WT = 1;  // for CityInfo

    /**
     * Receives the home-time location and radio value once it has been built, which may happen
     * later than the call that starts it. Callers finish their write step only inside this
     * callback.
     */
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aHomeTimeLocationAndRadioInformationValue);
    }

    /**
     * Common view of a DST watch state block. The HT queries report on the home-time entry.
     */
    public abstract static class DstWatchStateValues {
        /**
         * Watch numbers written to bytes 0 and 1 of the state block: home time is always 0 and
         * world time is always 1.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aWriteDstWatchStateValuesListener);
    }

    //======================================================================

    public static DstWatchStateValues getDstWatchStateValuesSetWTOnMultiple(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                DstWatchStateValuesReader aDstWatchStateValuesReader,
                                                CityInfo aWTCityInfo, boolean aDstOn, boolean aAuto) {
        // Sets the world-time city, DST and auto flags in the state value held by the reader, and
        // keeps the home-time city at offset 4. Returns null when the value is missing or shorter
        // than 8 bytes.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        byte[] value = DstWatchStateValuesReader.getDstWatchStateValue(aDstWatchStateValuesReader);
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnMultiple value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType );
        if (null != value && 8 <= value.length) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

            int watchNoHT = 0;                      // 0x00 - Home Time (Fixed)
            int watchNoWT = 1;                      // 0x01 - World Time (Fixed)

            setDstWatchStateWatchNo(value, INDEX_HT, watchNoHT);
            setDstWatchStateWatchNo(value, INDEX_WT, watchNoWT);

            // Layout: bytes 0-1 hold the watch numbers and byte 3 the world-time DST state. The
            // 2-byte city numbers sit at 6 (world time) and at 8, 10 and 12 (set to 0xffff).
            // Offset 4 holds the home-time city and is left untouched.
            int offset = 3;

            setDstWatchStateDstState(value, offset, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);

            offset += 3;
            setDstWatchStateCityNo(value, offset, aWTCityInfo.getCityNo());

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            offset += 2;
            setDstWatchStateCityNo(value, offset, 0xffff);

            // This is read after the writes above, but offset 4 is never written here, so it is
            // the home-time city as read from the watch.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, 4));

            // Runs after all fields are written so it sees the final DST state and city numbers.
            updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

            // Taken before the list is cleared below; once cleared, the list no longer holds the
            // read value.
            final byte[] htDstSetting = DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(0);

            // The list is rebuilt in a fixed order, home time at index 0 and world time at index
            // 1, matching INDEX_HT and INDEX_WT.
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).clear();
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(INDEX_HT, htCityInfo, htDstSetting));    // HomeTime Setting
            DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(INDEX_WT, aWTCityInfo));    // WorldTime Setting

            return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
                @Override
                public void onReadTideData(DstWatchStateValuesOnMultiple aDto, byte[] tideData) {
                    // Tide data is passed through unchanged; the two logs print the same bytes.
                    Log.d(Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tideData));
                    Log.d(Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tideData));
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aDto, byte[] aSettingForSensorValue) {
                    Log.d(Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));

                    // Edits aSettingForSensorValue in place. When the device setting is off, the
                    // bytes go back as read.
                    if (settings.mReadAndWriteSettingForSensor) {
                        boolean isJapanWatchForSettingForSensor = LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo);
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensorValue, isJapanWatchForSettingForSensor);
                    }

                    Log.d(Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aDto, byte[] aSettingForUserProfileValue) {
                    Log.d(Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                    Log.d(Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnMultiple aDto, List<byte[]> aCityNameValueList) {
                    if (settings.mReadAndWriteCityName) {
                        // The home-time name keeps the bytes read from the watch but takes its DST
                        // flag from the current state. World time passes null bytes, so its name
                        // is built from aWTCityInfo alone.
                        CityInfo tempHtCityInfo = updateCityInfo(aConnectWatchClient.getRemoteValueCache(), htCityInfo, INDEX_HT);
                        DstWatchStateValuesOnMultiple.addCityNameValueTo(aDto, createCityNameWithBytes(0, tempHtCityInfo, aCityNameValueList.get(0), aDto.isDstStateHTDstOn(), deviceType));    // Update DST flag
                        DstWatchStateValuesOnMultiple.addCityNameValueTo(aDto, createCityNameWithBytes(1, aWTCityInfo, null, DstWatchStateValuesOnMultiple.isDstStateWTDstOnOf(aDto), deviceType)); // Update DST flag
                    }

                    DstWatchStateValuesOnMultiple.dumpOf(aDto);
                }

                @Override
                public void onWriteDstSettings(DstWatchStateValuesOnMultiple aDto,
                                               List<byte[]> aWriteDstSettingValueList,
                                               Runnable aFinishCallback) {
                    // Home time reuses the cached location value, while world time is built from
                    // aWTCityInfo. The list is cleared first so only these two entries remain, in
                    // HT then WT order.
                    if (settings.mSetLocationAndRadioInformation) {
                        byte[] tempLocationAndRadioInformationHtValue = readLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(), INDEX_HT);
                        byte[] tempLocationAndRadioInformationWtValue = buildLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo, deviceType);

                        DstWatchStateValuesOnMultiple.clearLocationAndRadioInformationValueOf(aDto);
                        DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aDto, tempLocationAndRadioInformationHtValue);
                        DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aDto, tempLocationAndRadioInformationWtValue);
                    }

                    DstWatchStateValuesOnMultiple.dumpOf(aDto);
                    // Runs whether or not the location values were rebuilt.
                    aFinishCallback.run();
                }

            }, null);
        }

        Log.w(Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    //======================================================================
    /* QW3599 models */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                byte[]   aDstWatchStateValue,
                                                CityInfo aWTCityInfo1, boolean aDstOn1, boolean aAuto1) {
        // Single-value variant: the state bytes are passed in directly, and all edits happen in
        // the listener as each value is read.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();

        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599 deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        Log.d(Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1);

        if (null == deviceType || null == aDstWatchStateValue || 8 > aDstWatchStateValue.length) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
            // Set in onReadDstWatchStateAndRadioInformation. The later callbacks rebuild nothing
            // while it is still null, so they depend on that callback running first.
            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aHtwtDstWatchStateValueList, List<byte[]> aCntrlDstWatchStateValueList) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                DstWatchStateValuesOnQW3599.dumpOf(aDto);

                // Cleared so the rebuilt entry is the only state value kept.
                DstWatchStateValuesOnQW3599.clearDstWatchStateValueOf(aDto);
                {
                    byte[] tempHtwtDstWatchStateValue = aHtwtDstWatchStateValueList.get(0);

                    int watchNoHT = DstWatchStateValues.WATCH_NO_HT;
                    int iosCityNoHT = readDstWatchStateCityNo(tempHtwtDstWatchStateValue, 4);

                    // Home-time DST and auto flags are taken from byte 2 as read, so only the
                    // world-time side changes.
                    boolean dstOnHT = isDstStateDstOn2(tempHtwtDstWatchStateValue, 2);
                    boolean autoHT = isDstStateAuto(tempHtwtDstWatchStateValue, 2, settings.mUseAutoRep);

                    int watchNoWT = DstWatchStateValues.WATCH_NO_WT;
                    int iosCityNoWT = aWTCityInfo1.getCityNo();

                    boolean dstOnWT = aDstOn1;
                    boolean autoWT = aAuto1;

                    updateDstWatchStateValue(tempHtwtDstWatchStateValue, watchNoHT, iosCityNoHT, dstOnHT, autoHT, watchNoWT, iosCityNoWT, dstOnWT, autoWT);

                    DstWatchStateValuesOnQW3599.addDstWatchStateValueTo(aDto, tempHtwtDstWatchStateValue);
                }

                // List entry 0 is the same array updated above, so this reads the city number just
                // written at offset 4.
                mHtCityInfo = findCityInfo(readDstWatchStateCityNo(aHtwtDstWatchStateValueList.get(0), 4));
                mHtCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, INDEX_HT, mHtCityInfo.getCityNo());

                DstWatchStateValuesOnQW3599.dumpOf(aDto);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                DstWatchStateValuesOnQW3599.dumpOf(aDto);
                DstWatchStateValuesOnQW3599.clearDstSettingValueOf(aDto);

                // Needs both the HT and WT entries; with fewer, the DST settings stay cleared.
                if (null != mHtCityInfo && 2 <= aDstSettingValueList.size()) {
                    byte[] tempHtDstSettingValue = aDstSettingValueList.get(0);

                    DstWatchStateValuesOnQW3599.addDstSettingValueTo(aDto, createDstSettingWithBytes(INDEX_HT, mHtCityInfo, tempHtDstSettingValue));
                    byte[] tempWtDstSettingValue = createDstSetting(INDEX_WT, aWTCityInfo1);
                    DstWatchStateValuesOnQW3599.addDstSettingValueTo(aDto, tempWtDstSettingValue);

                    if (settings.mSetLocationAndRadioInformation) {
                        DstWatchStateValuesOnQW3599.clearLocationAndRadioInformationValueOf(aDto);
                        createHomeTimeLocationValue(aService, aConnectWatchClient, INDEX_HT, mHtCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] aHomeTimeLocationAndRadioInformationValue) {
                                byte[] tempWorldTimeLocationAndRadioInformationValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);

                                DstWatchStateValuesOnQW3599.addLocationAndRadioInformationValueTo(aDto, aHomeTimeLocationAndRadioInformationValue);
                                DstWatchStateValuesOnQW3599.addLocationAndRadioInformationValueTo(aDto, tempWorldTimeLocationAndRadioInformationValue);

                                Log.d(Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                DstWatchStateValuesOnQW3599.dumpOf(aDto);
                                aFinishCallback.run();
                            }
                        });
                        // Returns so that aFinishCallback runs once, from the location callback,
                        // instead of also running below.
                        return;
                    }
                }

                DstWatchStateValuesOnQW3599.dumpOf(aDto);
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599 aDto, List<byte[]> aCityNameValueList) {
                Log.d(Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()");
                DstWatchStateValuesOnQW3599.dumpOf(aDto);
                DstWatchStateValuesOnQW3599.clearCityNameValueOf(aDto);

                // Expects at least four names. The output order is HT name, HT three-letter code
                // (6), WT name, then WT code (7).
                if (null != mHtCityInfo && 4 <= aCityNameValueList.size()) {
                    byte[] tempHtCityNameValue = aCityNameValueList.get(0);

                    DstWatchStateValuesOnQW3599.clearCityNameValueOf(aDto);
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aDto, createCityNameWithBytes(0, mHtCityInfo, tempHtCityNameValue, aDto.isDstStateHTDstOn(), deviceType));    // Update DST flag
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aDto, buildThreeLetterCodeCityNameValue(6, mHtCityInfo));
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aDto, createCityNameWithBytes(1, aWTCityInfo1, null, aDto.isDstStateDstOn(1), deviceType));    // Update DST flag
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aDto, buildThreeLetterCodeCityNameValue(7, aWTCityInfo1));
                }

                DstWatchStateValuesOnQW3599.dumpOf(aDto);
            }


            // Writes the full state block. City numbers arrive in iOS numbering and are converted
            // with CityInfo.getAndroidCityNoFromIOS before being stored in both the DST state
            // bytes and the city fields.
            private void updateDstWatchStateValue(byte[] aHtwtDstWatchStateValue,
                                                  int aWatchNoHT, int aIosCityNoHT, boolean aDstOnHT, boolean aAutoHT,
                                                  int aWatchNoWT, int aIosCityNoWT, boolean aDstOnWT, boolean aAutoWT) {
                int androidCityNoHT = CityInfo.getAndroidCityNoFromIOS(aIosCityNoHT);
                int androidCityNoWT = CityInfo.getAndroidCityNoFromIOS(aIosCityNoWT);

                // Bytes 0-1 hold the watch numbers, 2-3 the HT and WT DST states, 4 and 6 the HT
                // and WT cities, and 8, 10 and 12 are filled with 0xffff.
                writeDstWatchStateWatchNo(aHtwtDstWatchStateValue, 0, aWatchNoHT);
                writeDstWatchStateWatchNo(aHtwtDstWatchStateValue, 1, aWatchNoWT);

                writeDstWatchStateDstState(aHtwtDstWatchStateValue, 2, androidCityNoHT,   settings.mUseAutoRep, aDstOnHT, aAutoHT);
                writeDstWatchStateDstState(aHtwtDstWatchStateValue, 3, androidCityNoWT, settings.mUseAutoRep, aDstOnWT, aAutoWT);

                writeDstWatchStateCityNo(aHtwtDstWatchStateValue, 4, androidCityNoHT);
                writeDstWatchStateCityNo(aHtwtDstWatchStateValue, 6, androidCityNoWT);

                writeDstWatchStateCityNo(aHtwtDstWatchStateValue, 8, 0xffff);
                writeDstWatchStateCityNo(aHtwtDstWatchStateValue, 10, 0xffff);
                writeDstWatchStateCityNo(aHtwtDstWatchStateValue, 12, 0xffff);

                // Called last so it works on the completed block.
                updateDstState(aHtwtDstWatchStateValue, settings.mUseAutoRep);
            }
        }, null);
    }

    //======================================================================
    /* QW3599 models */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599Multiple(
                                                final GattClientService aService,
                                                final ConnectWatchClient aConnectWatchClient,
                                                DstWatchStateValuesReaderOnQW3599 aDstWatchStateValuesReader,
                                                CityInfo aWTCityInfo1, boolean aDstOn1, boolean aAuto1) {
        // Multiple-value variant: edits the reader's first state value in place before the
        // listener is created, changing only world-time fields.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();

        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple deviceType:" + deviceType);
        Log.d(Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(aWTCityInfo1) + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1);

        byte[] htwtDstWatchStateValue = DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aDstWatchStateValuesReader).get(0);
        byte[] htDstSettingValue = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReader).get(0);
        byte[] wtDstSettingValue = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReader).get(1);

        // Returns null when the device type is unknown, the state value is shorter than 8 bytes,
        // or either DST setting is missing.
        if (null == deviceType || null == htwtDstWatchStateValue || 8 > htwtDstWatchStateValue.length || null == htDstSettingValue || null == wtDstSettingValue) {
            Log.w(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        {
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 0, 0);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 1, 1);

            Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            // Only byte 3, the world-time DST state, is set. Byte 2 and the home-time city at
            // offset 4 keep their read values.
            setDstWatchStateDstState(htwtDstWatchStateValue, 3,
                    aWTCityInfo1.getCityNo(),
                    settings.mUseAutoRep,
                    aDstOn1, aAuto1);
            Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            setDstWatchStateCityNo(htwtDstWatchStateValue, 6, aWTCityInfo1.getCityNo());
            setDstWatchStateCityNo(htwtDstWatchStateValue, 8, 0xffff);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 10, 0xffff);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 12, 0xffff);

            // Runs after the world-time fields are written so it sees the final block.
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);
        }

        // Offset 4 was not written above, so this is the home-time city the watch reported.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, 4));
        Log.d(Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

        return new DstWatchStateValuesOnQW3599Multiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
            @Override
            public void onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple aDto,
                                              List<byte[]> aWriteDstWatchStateValueList,
                                              Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);

                if (settings.mSetLocationAndRadioInformation) {
                    DstWatchStateValuesOnQW3599Multiple.resetLocationAndRadioInformationValues(aDto);

                    // The world-time value is built only after the home-time value arrives, so the
                    // list ends up in HT then WT order.
                    createHomeTimeLocationValue(aService, aConnectWatchClient, INDEX_HT, htCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, (byte[] aHomeTimeLocationAndRadioInformationValue) -> {
                        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");

                        byte[] tempWtLocation_and_RadioInformationValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);

                        DstWatchStateValuesOnQW3599Multiple.appendLocationAndRadioInformationValue(aDto, aHomeTimeLocationAndRadioInformationValue);
                        DstWatchStateValuesOnQW3599Multiple.appendLocationAndRadioInformationValue(aDto, tempWtLocation_and_RadioInformationValue);

                        DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);
                        aFinishCallback.run();
                    });
                }
            }


            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple aDto, List<byte[]> aCityNameValueList) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);

                if (settings.mReadAndWriteCityName) {
                    // Entry 0 is read before the reset so the home-time name keeps its stored
                    // bytes.
                    byte[] tempHtCityNameValue = aCityNameValueList.get(0);

                    DstWatchStateValuesOnQW3599Multiple.resetCityNameValues(aDto);
                    {
                        // The output order is HT name, HT three-letter code (6), WT name, then WT
                        // code (7); world time passes null bytes and is built from aWTCityInfo1
                        // alone.
                        DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aDto, createCityNameWithBytes(0, htCityInfo, tempHtCityNameValue, aDto.isDstStateHTDstOn(), deviceType));

                        byte[] tempHtCityNameValueWithAlias = buildThreeLetterCodeCityNameValue(6, htCityInfo);
                        DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aDto, tempHtCityNameValueWithAlias);

                        DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aDto, createCityNameWithBytes(1, aWTCityInfo1, null, DstWatchStateValuesOnQW3599Multiple.isWtDstStateOn(aDto), deviceType));

                        byte[] tempWtCityNameValueWithAlias = buildThreeLetterCodeCityNameValue(7, aWTCityInfo1);
                        DstWatchStateValuesOnQW3599Multiple.appendCityNameValue(aDto, tempWtCityNameValueWithAlias);
                    }

                    DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);
                }
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple aDto, List<byte[]> aDstSettingsValueList, Runnable aFinishCallback) {
                Log.d(Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);

                // Read before the reset. The home-time setting is rebuilt from it, while the
                // world-time setting is built fresh from aWTCityInfo1.
                byte[] tempHtDstSettingValue = aDstSettingsValueList.get(0);

                DstWatchStateValuesOnQW3599Multiple.resetDstSettingValues(aDto);
                {
                    DstWatchStateValuesOnQW3599Multiple.appendDstSettingValue(aDto, createDstSettingWithBytes(INDEX_HT, htCityInfo, tempHtDstSettingValue));
                    byte[] tempWtDstSettingValue = createDstSetting(INDEX_WT, aWTCityInfo1);
                    DstWatchStateValuesOnQW3599Multiple.appendDstSettingValue(aDto, tempWtDstSettingValue);
                }
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aDto);

                aFinishCallback.run();
            }
        }, null);
    }
}
