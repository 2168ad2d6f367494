package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * Static factories that build DstWatchStateValues for the different watch-state layouts. Each
 * factory logs and returns null when the input bytes are missing or too short, so callers must
 * handle a null result.
 */
public class DstWatchStateValuesCreator {

    //--------------------------------------------------------------------------------
    // DstWatch State Values
    //--------------------------------------------------------------------------------

    public static abstract class DstWatchStateValues
    {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /**
         * Starts writing the prepared values through the given client and reports the outcome to
         * aListener.
         */
        public abstract void requestWriteWfs(
            final ConnectWatchClient aConnectWatchClient,
            final IOnWriteDstWatchStateValuesListener aListener);

        public abstract boolean isDstStateHTAuto();
        public abstract boolean isDstStateHTDstOn();
    }

    /**
     * Builds values for a two-city world-time layout. It needs a known device type and at least 14
     * bytes, because the city slots sit at offsets 4, 6, 8, 10 and 12. It returns null otherwise.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT2City(GattClientService service,
            ConnectWatchClient client, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = client.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetHTDstOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue="
                + CasioLibUtil.toHexString(aDstWatchStateValue) + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        if (deviceType != null && aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
                // Sets both watch numbers, converts both city numbers and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aFirstWatchNo, int aSecondWatchNo) {
                    // Both city numbers are read before anything is written, so each conversion
                    // works on the number as received.
                    int firstCityNo = DstWatchStateValuesCreator.readDstWatchStateCityNo(aValue, 4);
                    int secondCityNo = DstWatchStateValuesCreator.readDstWatchStateCityNo(aValue, 6);
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(firstCityNo);
                    int androidCityNoFromIOS1 = CityInfo.getAndroidCityNoFromIOS(secondCityNo);
                    DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aValue, 0, aFirstWatchNo);
                    DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aValue, 1, aSecondWatchNo);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 6, androidCityNoFromIOS1);
                    // Slots 8, 10 and 12 always get 65535, whatever they held before.
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 8, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 10, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 12, 65535);
                    // This runs last, after the watch and city numbers are in place.
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT2City aValues, List<byte[]> aCityNames) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                    DstWatchStateValuesOnWT2City.dumpState(aValues);
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT2City aValues, List<byte[]> aDstSettings,
                        Runnable aRunnable) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                    DstWatchStateValuesOnWT2City.dumpState(aValues);
                    // The runnable must be called or the sequence that handed it over does not go
                    // on.
                    aRunnable.run();
                }

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aValues,
                        List<byte[]> aDstWatchStates, List<byte[]> aRadioInformations) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                    DstWatchStateValuesOnWT2City.dumpState(aValues);
                    // The list is cleared first, so it holds only the entries added below in this
                    // order: first value, then second.
                    DstWatchStateValuesOnWT2City.clearDstWatchState(aValues);
                    // aDstWatchStates must hold at least two entries; get(1) throws
                    // IndexOutOfBoundsException otherwise.
                    byte[] firstValue = aDstWatchStates.get(0);
                    // The DST state is written before updateDstWatchStateValue runs. It is
                    // therefore derived from the city number at offset 4 as received, not from the
                    // converted one.
                    DstWatchStateValuesCreator.writeDstWatchStateDstState(firstValue, 2,
                            DstWatchStateValuesCreator.readDstWatchStateCityNo(firstValue, 4), settings.mUseAutoRep,
                            aDstOn, aAuto);
                    updateDstWatchStateValue(firstValue, 0, 1);
                    DstWatchStateValuesOnWT2City.addDstWatchState(aValues, firstValue);
                    byte[] secondValue = aDstWatchStates.get(1);
                    // This uses the single-watch overload. Only watch number 2 and the city at
                    // offset 4 are kept, and offsets 6 to 12 all get 65535.
                    updateDstWatchStateValue(secondValue, 2);
                    DstWatchStateValuesOnWT2City.addDstWatchState(aValues, secondValue);
                    DstWatchStateValuesOnWT2City.dumpState(aValues);
                }

                // Sets the first watch number, converts its city number and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aWatchNo) {
                    // Only the city at offset 4 is converted. Offsets 6 to 12 are overwritten with
                    // 65535.
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(
                            DstWatchStateValuesCreator.readDstWatchStateCityNo(aValue, 4));
                    DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aValue, 0, aWatchNo);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 6, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 8, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 10, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 12, 65535);
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }
            });
        }
        Log.w(tag, "  invalid value.");
        return null;
    }

    /**
     * Builds values for a five-city world-time layout. Only the value bytes are checked (non-null,
     * at least 14 bytes). The device type is passed to DstWatchStateSettings as is.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT5City(GattClientService service,
            ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetHTDstOnWT5City value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType:" + deviceType);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettings,
                        Runnable aRunnable) {
                    DstWatchStateValuesOnWT5City.dumpState(aValues);
                    aRunnable.run();
                }

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues,
                        List<byte[]> aDstWatchStates, List<byte[]> aRadioInformations) {
                    DstWatchStateValuesOnWT5City.clearDstWatchState(aValues);
                    // aDstWatchStates must hold at least three entries. Each entry carries two
                    // watch numbers: entry 0 gets 0 and 1, entry 1 gets 2 and 3, entry 2 gets 4
                    // and 5.
                    byte[] firstValue = aDstWatchStates.get(0);
                    // As in the two-city case, the DST state is derived from the unconverted city
                    // number, before updateDstWatchStateValue rewrites offset 4.
                    DstWatchStateValuesCreator.writeDstWatchStateDstState(firstValue, 2,
                            DstWatchStateValuesCreator.readDstWatchStateCityNo(firstValue, 4), settings.mUseAutoRep,
                            aDstOn, aAuto);
                    updateDstWatchStateValue(firstValue, 0, 1);
                    DstWatchStateValuesOnWT5City.addDstWatchState(aValues, firstValue);
                    byte[] secondValue = aDstWatchStates.get(1);
                    updateDstWatchStateValue(secondValue, 2, 3);
                    DstWatchStateValuesOnWT5City.addDstWatchState(aValues, secondValue);
                    byte[] thirdValue = aDstWatchStates.get(2);
                    updateDstWatchStateValue(thirdValue, 4, 5);
                    DstWatchStateValuesOnWT5City.addDstWatchState(aValues, thirdValue);
                    DstWatchStateValuesOnWT5City.dumpState(aValues);
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNames) {
                    // City names are cleared even when fewer than six names arrive. In that case
                    // the list stays empty.
                    DstWatchStateValuesOnWT5City.clearCityName(aValues);
                    // Six names are needed because indices 0 to 5 are read below. With fewer, none
                    // are added.
                    if (6 <= aCityNames.size()) {
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        int cityNo = aValues.getCityNo(0);
                        // A negative city number skips that slot, so fewer than six names may be
                        // added and the slot index no longer matches the list position.
                        if (cityNo >= 0) {
                            // Slot 0 takes its DST flag from isDstStateHTDstOn. Slots 1 to 5 use
                            // isDstStateDstOn with their own index.
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(0,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo), 0), aCityNames.get(0),
                                    aValues.isDstStateHTDstOn(), deviceType));
                        }
                        int cityNo1 = aValues.getCityNo(1);
                        if (cityNo1 >= 0) {
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(1,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo1), 1), aCityNames.get(1),
                                    aValues.isDstStateDstOn(1), deviceType));
                        }
                        int cityNo2 = aValues.getCityNo(2);
                        if (cityNo2 >= 0) {
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(2,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo2), 2), aCityNames.get(2),
                                    aValues.isDstStateDstOn(2), deviceType));
                        }
                        int cityNo3 = aValues.getCityNo(3);
                        if (cityNo3 >= 0) {
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(3,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo3), 3), aCityNames.get(3),
                                    aValues.isDstStateDstOn(3), deviceType));
                        }
                        int cityNo4 = aValues.getCityNo(4);
                        if (cityNo4 >= 0) {
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(4,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo4), 4), aCityNames.get(4),
                                    aValues.isDstStateDstOn(4), deviceType));
                        }
                        int cityNo5 = aValues.getCityNo(5);
                        if (cityNo5 >= 0) {
                            DstWatchStateValuesOnWT5City.addCityName(aValues,
                                    DstWatchStateValuesCreator.createCityNameWithBytes(5,
                                    DstWatchStateValuesCreator.updateCityInfo(remoteValueCache,
                                    DstWatchStateValuesCreator.findCityInfo(cityNo5), 5), aCityNames.get(5),
                                    aValues.isDstStateDstOn(5), deviceType));
                        }
                    }
                    DstWatchStateValuesOnWT5City.dumpState(aValues);
                }

                // Sets both watch numbers, converts both city numbers and clears the remaining city slots.
                private void updateDstWatchStateValue(byte[] aValue, int aFirstWatchNo, int aSecondWatchNo) {
                    // Both city numbers are read before any write, so the conversion sees the
                    // incoming values.
                    int firstCityNo = DstWatchStateValuesCreator.readDstWatchStateCityNo(aValue, 4);
                    int secondCityNo = DstWatchStateValuesCreator.readDstWatchStateCityNo(aValue, 6);
                    int androidCityNoFromIOS = CityInfo.getAndroidCityNoFromIOS(firstCityNo);
                    int androidCityNoFromIOS1 = CityInfo.getAndroidCityNoFromIOS(secondCityNo);
                    DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aValue, 0, aFirstWatchNo);
                    DstWatchStateValuesCreator.writeDstWatchStateWatchNo(aValue, 1, aSecondWatchNo);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 4, androidCityNoFromIOS);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 6, androidCityNoFromIOS1);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 8, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 10, 65535);
                    DstWatchStateValuesCreator.writeDstWatchStateCityNo(aValue, 12, 65535);
                    DstWatchStateValuesCreator.updateDstState(aValue, settings.mUseAutoRep);
                }
            });
        }
        Log.w(tag, "  invalid value.");
        return null;
    }

    /**
     * Sets the second watch (watch number 1) to aWTCityInfo. Only 8 bytes are required here;
     * copyOf pads to 14 with zero bytes or cuts longer input. For example, an 8-byte input gets
     * bytes 8 to 13 as zero, which the 65535 writes below then replace.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWT(GattClientService service,
            ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, CityInfo aWTCityInfo, boolean aDstOn,
            boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSet value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", cityInfo="
                + aWTCityInfo + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType=" + deviceType);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 8) {
            DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            byte[] newValue = Arrays.copyOf(aDstWatchStateValue, 14);
            setDstWatchStateWatchNo(newValue, 0, 0);
            setDstWatchStateWatchNo(newValue, 1, 1);
            // The DST state at index 3 is derived from the new world-time city number. The city
            // itself is written to offset 6 on the next line.
            setDstWatchStateDstState(newValue, 3, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            setDstWatchStateCityNo(newValue, 6, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(newValue, 8, 65535);
            setDstWatchStateCityNo(newValue, 10, 65535);
            setDstWatchStateCityNo(newValue, 12, 65535);
            // The first watch's city is looked up once, here. The listener keeps using this
            // CityInfo even if the bytes at offset 4 change later.
            CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(newValue, 4));
            // Runs after all DST, watch and city fields are written, so it sees the final layout.
            updateDstStateIfAutoOn5429(newValue, settings.mUseAutoRep);
            return new DstWatchStateValuesOnSingleValue(newValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSetting,
                        byte[] aWTDstSetting, List<byte[]> aLocationAndRadioInformations, Runnable aRunnable) {
                    // Cleared first, so every callback rebuilds the setting list as exactly two
                    // entries: first watch 0, then watch 1.
                    DstWatchStateValuesOnSingleValue.clearValues(aValues);
                    // Only watch 0 is built from the bytes read from the watch. Watch 1 is built
                    // from aWTCityInfo alone, and aWTDstSetting is not used.
                    DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSettingWithBytes(0, htCityInfo, aHTDstSetting));
                    DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSetting(1, aWTCityInfo));
                    // When this flag is off, no location and radio information is appended at all.
                    // When it is on, the entries are appended in the order 0 then 1.
                    if (settings.mSetLocationAndRadioInformation) {
                        byte[] htLocationAndRadioInformation = DstWatchStateValuesCreator
                                .readLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(), 0);
                        byte[] wtLocationAndRadioInformation = DstWatchStateValuesCreator
                                .buildLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo, deviceType);
                        DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(aValues,
                                htLocationAndRadioInformation);
                        DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(aValues,
                                wtLocationAndRadioInformation);
                    }
                    DstWatchStateValuesOnSingleValue.dumpValues(aValues);
                    aRunnable.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aHTCityName,
                        byte[] aWTCityName) {
                    // City names are appended only when this flag is set. Otherwise aValues gets
                    // no city names from this callback.
                    if (settings.mReadAndWriteCityName) {
                        DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityNameWithBytes(0,
                                DstWatchStateValuesCreator.updateCityInfo(aConnectWatchClient.getRemoteValueCache(),
                                htCityInfo, 0),
                                aHTCityName, aValues.isDstStateHTDstOn(), deviceType));
                        // The world-time name is built from aWTCityInfo with null bytes, so
                        // aWTCityName is never used.
                        DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityNameWithBytes(1, aWTCityInfo, null,
                                DstWatchStateValuesOnSingleValue.checkDstStateWTDstOn(aValues), deviceType));
                    }
                    DstWatchStateValuesOnSingleValue.dumpValues(aValues);
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues,
                        byte[] aSettingForSensor) {
                    Log.Tag sensorTag = Log.Tag.BLUETOOTH;
                    Log.d(sensorTag, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensor));
                    // The sensor setting bytes are changed in place, and only when the flag is
                    // set. The before and after logs show the same bytes otherwise.
                    if (settings.mReadAndWriteSettingForSensor) {
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensor,
                                LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo));
                    }
                    Log.d(sensorTag, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensor));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues,
                        byte[] aSettingForUserProfile) {
                    Log.Tag tag = Log.Tag.BLUETOOTH;
                    Log.d(tag, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfile));
                    Log.d(tag, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfile));
                }

                @Override
                public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aTideData) {
                    Log.Tag tag = Log.Tag.BLUETOOTH;
                    Log.d(tag, "TIDE Data before : " + CasioLibUtil.toHexString(aTideData));
                    Log.d(tag, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideData));
                }
            });
        }
        Log.d(tag, "  invalid value.");
        return null;
    }

    /**
     * Sets watch number 42 in slot 1 to cityInfo42. This uses default DstWatchStateSettings and no
     * device type. It needs at least 14 bytes, so copyOf here only cuts longer input and never
     * pads.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(byte[] aDstWatchStateValue,
            CityInfo cityInfo42, boolean aDstOn, boolean aAuto) {
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag,
                "getDstWatchStateValuesSetWTOn5427  value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", cityInfo=" + cityInfo42 + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings();
            byte[] newValue = Arrays.copyOf(aDstWatchStateValue, 14);
            setDstWatchStateWatchNo(newValue, 1, 42);
            setDstWatchStateDstState(newValue, 3, cityInfo42.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            // Offset 10 gets the new city, offset 12 gets 65535, and offsets 4 to 8 keep their
            // incoming values.
            setDstWatchStateCityNo(newValue, 10, cityInfo42.getCityNo());
            setDstWatchStateCityNo(newValue, 12, 65535);
            // Entry 41 is looked up from offset 6. Entry 43 is looked up from 65535, matching what
            // offset 12 now holds.
            CityInfo cityInfo41 = getCityInfo(getDstWatchStateCityNo(newValue, 6));
            CityInfo cityInfo43 = getCityInfo(65535);
            // Runs after the DST state and city numbers are final.
            updateDstStateIfAutoOn5427(newValue, settings.mUseAutoRep);
            return new DstWatchStateValuesOnSingleValue(newValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aHTDstSetting,
                        byte[] aWTDstSetting, List<byte[]> aLocationAndRadioInformations, Runnable aRunnable) {
                    // Rebuilt on every call in a fixed order: 41, 42, 43. Each entry's DST setting
                    // comes right before its city name.
                    DstWatchStateValuesOnSingleValue.clearValues(aValues);
                    // Only entry 41 uses bytes read from the watch. Entries 42 and 43 are built
                    // from CityInfo alone.
                    DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSettingWithBytes(41, cityInfo41, aHTDstSetting));
                    DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues,
                            DstWatchStateValuesCreator.createCityName(41, cityInfo41, false, null));
                    DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSetting(42, cityInfo42));
                    DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues,
                            DstWatchStateValuesCreator.createCityName(42, cityInfo42, false, null));
                    DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSetting(43, cityInfo43));
                    DstWatchStateValuesOnSingleValue.appendCityNameValue(aValues,
                            DstWatchStateValuesCreator.createCityName(43, cityInfo43, false, null));
                    DstWatchStateValuesOnSingleValue.dumpValues(aValues);
                    aRunnable.run();
                }
            });
        }
        Log.d(tag, "  invalid value.");
        return null;
    }
}
