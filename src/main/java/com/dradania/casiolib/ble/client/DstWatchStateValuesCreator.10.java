package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds DstWatchStateValues that exchange the home-time city with one chosen world-time city. One
 * factory serves watches with HT, WT and WT2, the other watches with HT and WT to WT5. Both return
 * null when the input fails their checks.
 */
public class DstWatchStateValuesCreator {

    /**
     * WATCH_NO_HT and WATCH_NO_WT are the watch numbers of the home-time slot and the first
     * world-time slot.
     */
    public static abstract class DstWatchStateValues {

        protected final static int WATCH_NO_HT = 0;
        protected final static int WATCH_NO_WT = 1;

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient,
                                          final IOnWriteDstWatchStateValuesListener aOnWriteDstWatchStateValues);

        /**
         * Getting if DST state of HT (city 1) is on or not.
         *
         * @return true means DST ON (for city 1) , false means DST OFF (for city 1).
         */
        public abstract boolean isDstStateHTDstOn();

        public abstract boolean isDstStateHTAuto();
    }

    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(final GattClientService aGattClientService,
                                                                                      final ConnectWatchClient aConnectWatchClient,
                                                                                      final DstWatchStateValuesReaderOnWT2City aDstWatchStateValues,
                                                                                      final int aWTCityNum) {
        final CasioLibUtil.DeviceType lDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple deviceType:"
                + lDeviceType + ", aWTCityNum=" + aWTCityNum);

        // The lists are indexed before the null checks, so mDstWatchStateValues needs at least two
        // entries and mDstSettingValues at least three, or get throws.
        byte[] lHTDstWatchStateValue = aDstWatchStateValues.mDstWatchStateValues.get(0);
        byte[] lWTDstWatchStateValue = aDstWatchStateValues.mDstWatchStateValues.get(1);
        byte[] lHTDstSettingValue = aDstWatchStateValues.mDstSettingValues.get(0);
        byte[] lWTDstSettingValue = aDstWatchStateValues.mDstSettingValues.get(1);
        byte[] lWT2DstSettingValue = aDstWatchStateValues.mDstSettingValues.get(2);

        // Only 1 (WT) and 2 (WT2) are valid here. Watch state values need at least 8 bytes because
        // city numbers are read at offsets 4 and 6 below. Setting values are only checked for
        // null.
        if (lDeviceType == null
                || !(aWTCityNum == 1 || aWTCityNum == 2)
                || lHTDstWatchStateValue == null
                || lHTDstWatchStateValue.length < 8
                || lWTDstWatchStateValue == null
                || lWTDstWatchStateValue.length < 8
                || lHTDstSettingValue == null
                || lWTDstSettingValue == null
                || lWT2DstSettingValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The first state value holds HT and WT, and the second holds WT2 in its first half. So WT
        // swaps inside the HT value, and WT2 swaps across the two values with the flag set.
        if (aWTCityNum == 1) {
            // HT, WT
            replaceCityDataOnDstWatchStateOnWT2City(lHTDstWatchStateValue, lHTDstWatchStateValue, false);
        } else {
            // HT, WT2
            replaceCityDataOnDstWatchStateOnWT2City(lHTDstWatchStateValue, lWTDstWatchStateValue, true);
        }

        final DstWatchStateSettings lDstWatchStateSettings = new DstWatchStateSettings(lDeviceType);
        /* WatchNo update */
        updateDstWatchStateValueOnWT2City(lDstWatchStateSettings, lHTDstWatchStateValue, 0, 1);
        updateDstWatchStateValueOnWT2City(lDstWatchStateSettings, lWTDstWatchStateValue, 2);

        // These are read after the swap and the watch-number update, so they describe the city
        // each slot will hold. Every callback of the listener below reuses these three objects.
        CityInfo lHTCityInfo = getCityInfo(getDstWatchStateCityNo(lHTDstWatchStateValue, 4));
        CityInfo lWTCityInfo = getCityInfo(getDstWatchStateCityNo(lHTDstWatchStateValue, 6));
        CityInfo lWT2CityInfo = getCityInfo(getDstWatchStateCityNo(lWTDstWatchStateValue, 4));

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple htCityInfo=" + CasioLibUtil.toString(lHTCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wtCityInfo=" + CasioLibUtil.toString(lWTCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wt2CityInfo=" + CasioLibUtil.toString(lWT2CityInfo));

        return new DstWatchStateValuesOnWt2CityMultiple(aDstWatchStateValues, lDstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aInstance, final List<byte[]> aDstWatchStateValues, Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);

                // The entries are re-added in a new order, after a reset so that a repeated
                // callback does not append to the old list. With WT, the old WT entry becomes
                // watch 0, the old HT entry becomes watch 1, and WT2 passes through. With WT2, the
                // old WT2 entry becomes watch 0, WT stays in the middle, and the old HT entry
                // becomes watch 2 at the end.
                if (lDstWatchStateSettings.mSetLocationAndRadioInformation) {
                    byte[] lBytesHT = aDstWatchStateValues.get(0);
                    byte[] lBytesWT = aDstWatchStateValues.get(1);
                    byte[] lBytesWT2 = aDstWatchStateValues.get(2);
                    DstWatchStateValuesOnWt2CityMultiple.resetLocationAndRadioInformationValue(aInstance);
                    if (aWTCityNum == 1) {
                        // HT, WT
                        setWatchNo(lBytesWT, 0);
                        setWatchNo(lBytesHT, 1);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesHT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT2);
                    } else {
                        // HT, WT2
                        setWatchNo(lBytesWT2, 0);
                        setWatchNo(lBytesHT, 2);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT2);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesWT);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aInstance, lBytesHT);
                    }
                    DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);
                }
                // This runs even when location and radio information is not used, so the write
                // sequence always continues.
                andThen.run();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple aInstance, List<byte[]> aDstSettingValues, final Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);

                byte[] lHTDstSettingValue = aDstSettingValues.get(0);
                byte[] lWTDstSettingValue = aDstSettingValues.get(1);
                byte[] lWT2DstSettingValue = aDstSettingValues.get(2);
                DstWatchStateValuesOnWt2CityMultiple.resetDstSettingValue(aInstance);
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(lHTDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(lWTDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wt2DstSettingValue=" + CasioLibUtil.toHexString(lWT2DstSettingValue));

                byte[] lDstSettingValue = null;
                // Each setting follows its city. The new HT city, formerly in the selected WT
                // slot, reuses that slot's old setting bytes under slot number 0, and the old HT
                // bytes move to the selected slot. The slot not involved is copied as read.
                if (aWTCityNum == 1) {
                    // HT, WT
                    lDstSettingValue = createDstSettingWithBytes(0, lHTCityInfo, lWTDstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lDstSettingValue);
                    lDstSettingValue = createDstSettingWithBytes(1, lWTCityInfo, lHTDstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lDstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lWT2DstSettingValue);
                } else {
                    // HT, WT2
                    lDstSettingValue = createDstSettingWithBytes(0, lHTCityInfo, lWT2DstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lDstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lWTDstSettingValue);
                    lDstSettingValue = createDstSettingWithBytes(2, lWT2CityInfo, lHTDstSettingValue);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aInstance, lDstSettingValue);
                }
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);
                andThen.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWt2CityMultiple aInstance, List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);

                // Names come in pairs per city, so indexes 0, 2 and 4 are the HT, WT and WT2 name
                // values and the list needs at least five entries. The paired three-letter values
                // are not read but rebuilt from the city info, with 0x06, 0x07 and 0x08 for slots
                // 0, 1 and 2.
                if (lDstWatchStateSettings.mReadAndWriteCityName) {
                    byte[] lBytesHT = aCityNameValues.get(0);
                    byte[] lBytesWT = aCityNameValues.get(2);
                    byte[] lBytesWT2 = aCityNameValues.get(4);
                    DstWatchStateValuesOnWt2CityMultiple.resetCityNameValue(aInstance);
                    final RemoteValueCache lRemoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    CityInfo lHTCityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lHTCityInfo, 0, lHTCityInfo.getCityNo());
                    CityInfo lWTCityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lWTCityInfo, 1, lWTCityInfo.getCityNo());
                    CityInfo lWT2CityInfoWithInfo = updateCityInfoWithExtra(lRemoteValueCache, lWT2CityInfo, 2, lWT2CityInfo.getCityNo());
                    byte[] lCityNameValue = null;
                    // Name bytes are swapped the same way as the settings, while the DST flag for
                    // each slot is queried from the instance for that slot.
                    if (aWTCityNum == 1) {
                        // HT, WT
                        lCityNameValue = createCityNameWithBytes(0, lHTCityInfoWithInfo, lBytesWT, aInstance.isDstStateHTDstOn(), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x06, lHTCityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(1, lWTCityInfoWithInfo, lBytesHT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aInstance), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x07, lWTCityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(2, lWT2CityInfoWithInfo, lBytesWT2, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aInstance), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x08, lWT2CityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                    } else {
                        // HT, WT2
                        lCityNameValue = createCityNameWithBytes(0, lHTCityInfoWithInfo, lBytesWT2, aInstance.isDstStateHTDstOn(), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x06, lHTCityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(1, lWTCityInfoWithInfo, lBytesWT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aInstance), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x07, lWTCityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);

                        lCityNameValue = createCityNameWithBytes(2, lWT2CityInfoWithInfo, lBytesHT, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aInstance), lDeviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                        lCityNameValue = buildThreeLetterCodeCityNameValue(0x08, lWT2CityInfoWithInfo);
                        DstWatchStateValuesOnWt2CityMultiple.addCityName(aInstance, lCityNameValue);
                    }
                    DstWatchStateValuesOnWt2CityMultiple.dumpState(aInstance);
                }
            }
        }, null);
    }

    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(final GattClientService aGattClientService,
                                                                                 final ConnectWatchClient aConnectWatchClient,
                                                                                 final byte[] aDstWatchStateValue,
                                                                                 final int aWTCityNum) {
        final CasioLibUtil.DeviceType lDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnWT5City value:"
                + CasioLibUtil.toHexString(aDstWatchStateValue) + ", deviceType=" + lDeviceType
                + ", WTCityNum=" + aWTCityNum);

        // At least 14 bytes are required, the same layout whose last city field starts at offset
        // 12 in updateDstWatchStateValue. aWTCityNum is not range-checked here.
        if (aDstWatchStateValue == null
                || aDstWatchStateValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings lDstWatchStateSettings = new DstWatchStateSettings(lDeviceType);

        return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, lDstWatchStateSettings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            // These stay null until onReadDstWatchStateAndRadioInformation has swapped the cities,
            // and they stay null for good when aWTCityNum is outside 1 to 5. While they are null,
            // onReadDstSettings and onReadCityName only clear their lists and add nothing.
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;

            private final List<byte[]> mRadioInformationValueList
                    = new ArrayList<byte[]>();

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT5City aInstance, final List<byte[]> aDstSettingValues, final Runnable andThen) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);

                DstWatchStateValuesOnWT5City.clearDstSetting(aInstance);
                CityInfo lHTCityInfo = mAfterHTCityInfo;
                CityInfo lWTCityInfo = mAfterWTCityInfo;
                // All six setting values are needed: index 0 is HT and 1 to 5 are WT to WT5. Slot
                // 0 is rebuilt from the selected WT's old bytes with the new HT city, and slot
                // aWTCityNum is rebuilt from the old HT bytes; the other slots pass through
                // unchanged. Example: aWTCityNum 3 builds slot 0 from entry 3 and slot 3 from
                // entry 0.
                if (lHTCityInfo != null && lWTCityInfo != null && 6 <= aDstSettingValues.size()) {
                    //* 1st Watch value
                    DstWatchStateValuesOnWT5City.addDstSetting(aInstance, createDstSettingWithBytes(0, lHTCityInfo, aDstSettingValues.get(aWTCityNum)));
                    //* 2nd - 5th Watch value
                    for (int i = 1; i <= 5; ++i) {
                        if (aWTCityNum == i) {
                            DstWatchStateValuesOnWT5City.addDstSetting(aInstance, createDstSettingWithBytes(aWTCityNum, lWTCityInfo, aDstSettingValues.get(0)));
                        } else {
                            DstWatchStateValuesOnWT5City.addDstSetting(aInstance, aDstSettingValues.get(i));
                        }
                    }
                    if (lDstWatchStateSettings.mSetLocationAndRadioInformation) {
                        // Radio information is rebuilt only when all six entries were kept;
                        // otherwise the instance's existing radio information is left as it is.
                        // The two swapped entries receive watch numbers 0 and aWTCityNum, and
                        // every other entry keeps its own index.
                        if (6 <= mRadioInformationValueList.size()) {
                            DstWatchStateValuesOnWT5City.clearLocationAndRadioInfo(aInstance);
                            byte[] lRadioValue = mRadioInformationValueList.get(aWTCityNum);
                            setWatchNo(lRadioValue, 0);
                            DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aInstance, lRadioValue);
                            for (int i = 1; i <= 5; ++i) {
                                if (aWTCityNum == i) {
                                    lRadioValue = mRadioInformationValueList.get(0);
                                    setWatchNo(lRadioValue, aWTCityNum);
                                    DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aInstance, lRadioValue);
                                } else {
                                    lRadioValue = mRadioInformationValueList.get(i);
                                    setWatchNo(lRadioValue, i);
                                    DstWatchStateValuesOnWT5City.addLocationAndRadioInfo(aInstance, lRadioValue);
                                }
                            }
                        }
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);
                andThen.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aInstance, List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);

                DstWatchStateValuesOnWT5City.clearCityName(aInstance);
                // This has the same precondition as onReadDstSettings: both swapped cities known
                // and six name values, HT first. The selected WT slot uses the old HT name bytes
                // with mAfterWTCityInfo. Other slots look up their city from the instance's
                // current city number.
                if (mAfterHTCityInfo != null && mAfterWTCityInfo != null && 6 <= aCityNameValues.size()) {
                    //* 1st Watch value
                    final RemoteValueCache lRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    DstWatchStateValuesOnWT5City.addCityName(aInstance, createCityNameWithBytes(0, updateCityInfo(lRemoteValueCache, mAfterHTCityInfo, 0), aCityNameValues.get(aWTCityNum), aInstance.isDstStateHTDstOn(), lDeviceType));
                    //* 2nd - 5th Watch value
                    for (int i = 1; i <= 5; ++i) {
                        final CityInfo lCityInfo = (aWTCityNum == i)? mAfterWTCityInfo : findCityInfo(aInstance.getCityNo(i));
                        final byte[] lCityNameBytes = (aWTCityNum == i)? aCityNameValues.get(0) : aCityNameValues.get(i);
                        DstWatchStateValuesOnWT5City.addCityName(aInstance, createCityNameWithBytes(i, updateCityInfo(lRemoteValueCache, lCityInfo, i), lCityNameBytes, aInstance.isDstStateDstOn(i), lDeviceType));
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT5City aInstance, final List<byte[]> aDstWatchStateValues, final List<byte[]> aRadioInformationValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);

                DstWatchStateValuesOnWT5City.clearDstWatchState(aInstance);
                // Each DstWatchState value carries two watches: HT/WT, WT2/WT3, WT4/WT5.
                byte[] lBytesHT = aDstWatchStateValues.get(0);
                byte[] lBytesWT = aDstWatchStateValues.get(1);
                byte[] lBytesWT2 = aDstWatchStateValues.get(2);
                // Watch n sits in value n / 2, in the first half (city at offset 4, state byte 2)
                // when n is even and in the second half (offset 6, byte 3) when n is odd. So WT2
                // and WT4 pass true, while WT, WT3 and WT5 pass false. Example: aWTCityNum 5 uses
                // value 2 with the flag false.
                if (aWTCityNum == 1) {
                    // HT, WT
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesHT, false);
                } else if (aWTCityNum == 2 || aWTCityNum == 3) {
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesWT, (aWTCityNum == 2));
                } else if (aWTCityNum == 4 || aWTCityNum == 5) {
                    replaceCityDataOnDstWatchState(lBytesHT, lBytesWT2, (aWTCityNum == 4));
                }

                // Watch numbers are rewritten by position after the swap: 0 and 1 in the first
                // value, 2 and 3 in the second, 4 and 5 in the third. The values are then added in
                // that same order.
                updateDstWatchStateValue(lBytesHT, 0, 1);
                DstWatchStateValuesOnWT5City.addDstWatchState(aInstance, lBytesHT);
                updateDstWatchStateValue(lBytesWT, 2, 3);
                DstWatchStateValuesOnWT5City.addDstWatchState(aInstance, lBytesWT);
                updateDstWatchStateValue(lBytesWT2, 4, 5);
                DstWatchStateValuesOnWT5City.addDstWatchState(aInstance, lBytesWT2);

                /* Kept for onReadDstSettings */
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValues);
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                DstWatchStateValuesOnWT5City.dumpState(aInstance);
            }

            /**
             * Swaps the HT city with the selected WT city and remembers both resulting cities.
             */
            private void replaceCityDataOnDstWatchState(byte[] aWatchState0, byte[] aWatchState1, boolean isHTCityConfigCheck) {
                final int lWTCityNo = readDstWatchStateCityNo(aWatchState1, (isHTCityConfigCheck? 4 : 6));
                final int lHTCityNo = readDstWatchStateCityNo(aWatchState0, 4);

                byte lWatchState = aWatchState0[2];
                aWatchState0[2] = aWatchState1[(isHTCityConfigCheck? 2 : 3)];
                aWatchState1[(isHTCityConfigCheck? 2 : 3)] = lWatchState;

                // Replace.
                writeDstWatchStateCityNo(aWatchState0, 4, lWTCityNo);
                writeDstWatchStateCityNo(aWatchState1, (isHTCityConfigCheck? 4 : 6), lHTCityNo);

                // After the swap the HT slot holds the old WT city and the selected WT slot holds
                // the old HT city. The later callbacks build settings and names from these two
                // fields.
                mAfterHTCityInfo = findCityInfo(lWTCityNo);
                mAfterWTCityInfo = findCityInfo(lHTCityNo);
            }

            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aHTWatchType, int aWTWatchType) {
                // The city numbers read here are the already swapped ones. Each is converted with
                // CityInfo.getAndroidCityNoFromIOS and written back at the same offset.
                int lHTCityNoAsFW100 = CityInfo.getAndroidCityNoFromIOS(readDstWatchStateCityNo(aDstWatchStateValue, 4));
                int lWTCityNoAsFW100 = CityInfo.getAndroidCityNoFromIOS(readDstWatchStateCityNo(aDstWatchStateValue, 6));

                /* WatchNo update */
                writeDstWatchStateWatchNo(aDstWatchStateValue, 0, aHTWatchType);
                writeDstWatchStateWatchNo(aDstWatchStateValue, 1, aWTWatchType);

                /* CityNo update */
                final int lCityNoAsFW100OfThreeLetter = 0xFFFF;
                writeDstWatchStateCityNo(aDstWatchStateValue, 4, lHTCityNoAsFW100);               // HTCity
                writeDstWatchStateCityNo(aDstWatchStateValue, 6, lWTCityNoAsFW100);               // WTCity
                writeDstWatchStateCityNo(aDstWatchStateValue, 8, lCityNoAsFW100OfThreeLetter);
                writeDstWatchStateCityNo(aDstWatchStateValue, 10, lCityNoAsFW100OfThreeLetter);
                writeDstWatchStateCityNo(aDstWatchStateValue, 12, lCityNoAsFW100OfThreeLetter);

                updateDstState(aDstWatchStateValue, lDstWatchStateSettings.mUseAutoRep);
            }
        }, null);
    }
}
