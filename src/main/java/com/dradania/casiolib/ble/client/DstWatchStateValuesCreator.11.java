package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the DstWatchStateValues used to write DST, auto and city settings for each supported
 * layout. Every factory returns null when the read values are missing or too short, so callers
 * must handle null.
 */
public class DstWatchStateValuesCreator {

    /**
     * Base of the per-layout value holders. WATCH_NO_HT and WATCH_NO_WT are the watch numbers
     * written into offsets 0 and 1 of the state bytes.
     */
    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aClient, IOnWriteDstWatchStateValuesListener aListener);
    }

    /** H&T/WT, single dst value, dst, auto */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aDstWatchStateValue, final boolean aDstOn, final boolean aAuto) {
        // Single-value path: it works on a 14-byte copy, so the caller's array is never modified.
        // Layout used here: watch numbers at 0 and 1, DST state at 2, home city number at 4, world
        // city number at 6, and further city numbers at 8, 10 and 12.
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst" +
                " value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto +
                ", deviceType=" + theDeviceType);
        // Only 8 bytes are required. The copy below pads an 8-byte input with zeros up to 14
        // bytes, and the writes at 8, 10 and 12 then overwrite that padding. Longer inputs are cut
        // to 14 bytes.
        if (aDstWatchStateValue == null || aDstWatchStateValue.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);
        // setting data processing.
        final byte[] theDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, 14);

        // The home city number is read from offset 4, which none of the writes below touch, so the
        // city lookup further down sees the same value.
        final int theHTCityNo = getDstWatchStateCityNo(theDstWatchStateValue, 4); // home time city no.
        setDstWatchStateWatchNo(theDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(theDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
        // A home city number of 0 leaves the DST state as read, but the watch numbers and the
        // 0xFFFF city slots are still written.
        if (theHTCityNo == 0) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNo, theSettings.mUseAutoRep, aDstOn, aAuto);
        }
        // With an 8-byte input these three slots would otherwise stay zero from the padding.
        setDstWatchStateCityNo(theDstWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 12, 0xFFFF);
        // Both cities are looked up once here and captured by the listener, so the callbacks never
        // re-read the bytes.
        final CityInfo theHTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
        final CityInfo theWTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));
        // This must come after setDstWatchStateDstState so that it works on the updated state.
        updateDstStateIfAutoOn5429(theDstWatchStateValue, theSettings.mUseAutoRep);
        return new DstWatchStateValuesOnSingleValue(theDstWatchStateValue, theSettings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

                    @Override
                    public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aValue, final byte[] aReadValueHT, final byte[] aReadValueWT, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                        final DstWatchStateValuesOnSingleValue theValue = aValue;
                        // Clearing first keeps a repeated callback from appending the entries
                        // twice. Entries are appended HT (0) first, then WT (1).
                        DstWatchStateValuesOnSingleValue.clearValues(theValue);

                        // create Daylight Saving Date Setting Value.
                        DstWatchStateValuesOnSingleValue.appendDstSettingValue(theValue, createDstSettingWithBytes(0, theHTCityInfo, aReadValueHT));
                        DstWatchStateValuesOnSingleValue.appendDstSettingValue(theValue, createDstSettingWithBytes(1, theWTCityInfo, aReadValueWT));

                        // Location and radio information comes from the remote value cache, not
                        // from the read bytes, and is added only when the device settings ask for
                        // it.
                        if (theSettings.mSetLocationAndRadioInformation) {
                            final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache();
                            final byte[] theLocationAndRadioInformationHT = readLocationAndRadioInformationCache(theValueCache, 0);
                            final byte[] theLocationAndRadioInformationWT = readLocationAndRadioInformationCache(theValueCache, 1);
                            DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(theValue, theLocationAndRadioInformationHT);
                            DstWatchStateValuesOnSingleValue.appendLocationAndRadioInformationValue(theValue, theLocationAndRadioInformationWT);
                        }

                        DstWatchStateValuesOnSingleValue.dumpValues(theValue);
                        // This runs only after all values are appended, so the next step sees the
                        // complete set.
                        aOnContinue.run();
                    }

                    @Override
                    public void onReadCityName(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead0, final byte[] aRead1) {
                        // City names are rebuilt only when the device settings enable it;
                        // otherwise nothing is appended here. This callback takes no continuation.
                        if (theSettings.mReadAndWriteCityName) {
                            final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache(); // Cache Data.
                            final CityInfo theHTCityNewInfo = updateCityInfo(theValueCache, theHTCityInfo, 0);
                            final CityInfo theWTCityNewInfo = updateCityInfo(theValueCache, theWTCityInfo, 1);
                            // The HT entry takes its DST flag from the value's HT state, and the
                            // WT entry takes it from checkDstStateWTDstOn.
                            DstWatchStateValuesOnSingleValue.appendCityNameValue(aValue, createCityNameWithBytes(0, theHTCityNewInfo, aRead0, aValue.isDstStateHTDstOn(), theDeviceType));
                            DstWatchStateValuesOnSingleValue.appendCityNameValue(aValue, createCityNameWithBytes(1, theWTCityNewInfo, aRead1, DstWatchStateValuesOnSingleValue.checkDstStateWTDstOn(aValue), theDeviceType));
                        }

                        DstWatchStateValuesOnSingleValue.dumpValues(aValue);
                    }

                    @Override
                    public void onReadSettingForSensor(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        // The sensor bytes pass through unchanged, so the before and after lines
                        // show the same bytes. The user-profile and tide callbacks below behave
                        // the same way.
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aRead));
                    }

                    @Override
                    public void onReadSettingForUserProfile(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aRead));
                    }

                    @Override
                    public void onReadTideData(final DstWatchStateValuesOnSingleValue aValue, final byte[] aRead) {
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aRead));
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aRead));
                    }

                }, null);
    }

    /**
     * Two-city path. The reader must hold at least two city-name entries and three DST-setting
     * entries (HT, WT, sensor), because List.get throws on a shorter list. Null entries, or
     * city-name values under 8 bytes, make this return null.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst2CityMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City aReader, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple deviceType:" + theDeviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] theHTReadCityNameValue = DstWatchStateValuesReaderOnWT2City.getCityNameValueList(aReader).get(0);
        final byte[] theWTReadCityNameValue = DstWatchStateValuesReaderOnWT2City.getCityNameValueList(aReader).get(1);
        final byte[] theHTReadDstSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(0);
        final byte[] theWTReadDstSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(1);
        final byte[] theSensorSettings = DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(2);
        if (theDeviceType == null ||
                theHTReadCityNameValue == null || theHTReadCityNameValue.length < 8 ||
                theWTReadCityNameValue == null || theWTReadCityNameValue.length < 8 ||
                theHTReadDstSettings == null || theWTReadDstSettings == null || theSensorSettings == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);

        // setting data processing.
        final int theHTCityNoValue = getDstWatchStateCityNo(theHTReadCityNameValue, 4);
        // The HT city-name array taken from the list is edited in place with no copy, so the
        // list's element carries the new DST state. The WT city-name bytes are left as read.
        setDstWatchStateDstState(theHTReadCityNameValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        updateDstStateIfAutoOn5429(theHTReadCityNameValue, theSettings.mUseAutoRep);

        // These callbacks only log and continue; all state changes are made before construction.
        return new DstWatchStateValuesOnWt2CityMultiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aValue);
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aReadValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aValue);
            }

            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aValue, final List<byte[]> aWriteDstWatchStateValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aValue);
                aOnContinue.run();
            }

        }, null);
    }

    /**
     * This layout needs all 14 bytes. No device type is used, and the settings come from the
     * default constructor.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(final byte[] aDstWatchStateValue, final boolean aDstOn, final boolean aAuto) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427" +
                "  value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if (aDstWatchStateValue == null || aDstWatchStateValue.length < 14) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings();
        // setting data processing.
        final byte[] theDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, 14);
        // A watch number at offset 0 of 40 or less means the home city is read from offset 4; a
        // higher number means offset 6. For example, 40 reads offset 4 and 41 reads offset 6.
        final int theHTCityNoValue = getDstWatchStateCityNo(theDstWatchStateValue,
                getDstWatchStateWatchNo(theDstWatchStateValue, 0) <= 40 ? 4 : 6);
        setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);

        // city no at offset 6.
        final CityInfo theHTCardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));

        // city no at offset 10.
        final CityInfo theWTCardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 10));

        // city no at offset 12.
        final CityInfo theWT2CardCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 12));
        updateDstStateIfAutoOn5427(theDstWatchStateValue, theSettings.mUseAutoRep);
        return new DstWatchStateValuesOnSingleValue(theDstWatchStateValue, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnSingleValue aValue, final byte[] aReadValueOfStartEndDstWith3Byte, final byte[] aRead1, final List<byte[]> aReadValueList4, final Runnable aOnContinue) {
                // Entries go in pairs, DST setting then city name, for 41, 42 and 43 in that
                // order. Entry 41 is built from the first read bytes and entry 43 from the second,
                // while 42 comes from the city info alone. City names are built with DST off and
                // no read bytes.
                DstWatchStateValuesOnSingleValue.clearValues(aValue);

                // create Daylight Saving Date Setting Value.
                DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValue, createDstSettingWithBytes(41, theHTCardCityInfo, aReadValueOfStartEndDstWith3Byte));
                DstWatchStateValuesOnSingleValue.appendCityNameValue(aValue, createCityName(41, theHTCardCityInfo, false, null));

                DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValue, createDstSetting(42, theWTCardCityInfo));
                DstWatchStateValuesOnSingleValue.appendCityNameValue(aValue, createCityName(42, theWTCardCityInfo, false, null));

                DstWatchStateValuesOnSingleValue.appendDstSettingValue(aValue, createDstSettingWithBytes(43, theWT2CardCityInfo, aRead1));
                DstWatchStateValuesOnSingleValue.appendCityNameValue(aValue, createCityName(43, theWT2CardCityInfo, false, null));

                DstWatchStateValuesOnSingleValue.dumpValues(aValue);
                aOnContinue.run();
            }

        }, null);
    }

    /** H&T/WT, multiple dst value, dst, auto */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnMultiple(final GattClientService aGattClientService,
                                                                               final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader, final boolean aDstOn, final boolean aAuto) {
        // Multiple-value path. Unlike the single-value path, the state bytes come straight from
        // the reader and are edited in place, with no copy.
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        final byte[] theDstWatchStateValue = DstWatchStateValuesReader.getDstWatchStateValue4(aReader);
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple" +
                " value:" + CasioLibUtil.toHexString(theDstWatchStateValue) + ", deviceType:" + theDeviceType);
        if (theDstWatchStateValue == null || theDstWatchStateValue.length < 8) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);
        // setting data processing.
        final int theHTCityNoValue = getDstWatchStateCityNo(theDstWatchStateValue, 4); // home time city no.
        setDstWatchStateWatchNo(theDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(theDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
        if (theHTCityNoValue == 0) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(theDstWatchStateValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        }
        setDstWatchStateCityNo(theDstWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(theDstWatchStateValue, 12, 0xFFFF);
        final CityInfo theHTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
        final CityInfo theWTCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 6));
        updateDstStateIfAutoOn5429(theDstWatchStateValue, theSettings.mUseAutoRep);

        // rebuild the HT/WT dst setting values.
        final byte[] theHTDstSettings =
                DstWatchStateValuesReader.getDstSettingValueList(aReader).get(0);
        final byte[] theWTDstSettings =
                DstWatchStateValuesReader.getDstSettingValueList(aReader).get(1);

        // After the rebuild the list holds exactly the HT and WT entries at 0 and 1; anything past
        // index 1 is dropped.
        DstWatchStateValuesReader.getDstSettingValueList(aReader).clear();
        DstWatchStateValuesReader.getDstSettingValueList(aReader).add(createDstSettingValue(0, theHTCityInfo, theHTDstSettings));
        DstWatchStateValuesReader.getDstSettingValueList(aReader).add(createDstSettingValue(1, theWTCityInfo, theWTDstSettings));


        return new DstWatchStateValuesOnMultiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

            @Override
            public void onWriteDstSettings(final DstWatchStateValuesOnMultiple aValue, final List<byte[]> aWriteValueList8, final Runnable aOnContinue) {
                // Clearing before adding means a repeated write leaves exactly one HT and one WT
                // entry.
                if (theSettings.mSetLocationAndRadioInformation) {
                    final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache();
                    final byte[] theLocationAndRadioInformationHT = readLocationAndRadioInformationCache(theValueCache, 0);
                    final byte[] theLocationAndRadioInformationWT = readLocationAndRadioInformationCache(theValueCache, 1);
                    DstWatchStateValuesOnMultiple.clearLocationAndRadioInformationValueOf(aValue);
                    DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aValue, theLocationAndRadioInformationHT);
                    DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aValue, theLocationAndRadioInformationWT);
                }
                DstWatchStateValuesOnMultiple.dumpOf(aValue);
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnMultiple aValue, final List<byte[]> aReadCityNameValueList) {
                // Same clear-then-add order. aReadCityNameValueList must hold at least two
                // entries.
                if (theSettings.mReadAndWriteCityName) {
                    final RemoteValueCache theValueCache = aConnectWatchClient.getRemoteValueCache(); // Cache Data.
                    DstWatchStateValuesOnMultiple.clearCityNameValueOf(aValue);
                    final CityInfo theHTCityNewInfo = updateCityInfo(theValueCache, theHTCityInfo, 0);
                    final CityInfo theWTCityNewInfo = updateCityInfo(theValueCache, theWTCityInfo, 1);
                    DstWatchStateValuesOnMultiple.addCityNameValueTo(aValue, createCityNameWithBytes(0, theHTCityNewInfo, aReadCityNameValueList.get(0), aValue.isDstStateHTDstOn(), theDeviceType));
                    DstWatchStateValuesOnMultiple.addCityNameValueTo(aValue, createCityNameWithBytes(1, theWTCityNewInfo, aReadCityNameValueList.get(1), DstWatchStateValuesOnMultiple.isDstStateWTDstOnOf(aValue), theDeviceType));
                }

                DstWatchStateValuesOnMultiple.dumpOf(aValue);
            }

            @Override
            public void onReadSettingForSensor(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aRead));
            }

            @Override
            public void onReadSettingForUserProfile(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aRead));
            }

            @Override
            public void onReadTideData(final DstWatchStateValuesOnMultiple aValue, final byte[] aRead) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aRead));
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aRead));
            }

        }, null);
    }

    /**
     * QW3599 path. The reader must hold at least one city-name entry and two DST-setting entries
     * (HT, sensor); only the home time is handled. Null entries, or a city-name value under 8
     * bytes, make this return null.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnQW3599Multiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 aReader, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple deviceType:" + theDeviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] theHTReadCityNameValue = DstWatchStateValuesReaderOnQW3599.getCityNameValueList(aReader).get(0);
        final byte[] theHTReadDstSettings = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(0);
        final byte[] theSensorSettings = DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aReader).get(1);
        if (theDeviceType == null ||
                theHTReadCityNameValue == null || theHTReadCityNameValue.length < 8 ||
                theHTReadDstSettings == null || theSensorSettings == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings theSettings = new DstWatchStateSettings(theDeviceType);

        final int theHTCityNoValue = getDstWatchStateCityNo(theHTReadCityNameValue, 4);
        // The HT city-name array from the list is edited in place, as in the two-city path.
        setDstWatchStateDstState(theHTReadCityNameValue, 2, theHTCityNoValue, theSettings.mUseAutoRep, aDstOn, aAuto);
        updateDstStateIfAutoOn5429(theHTReadCityNameValue, theSettings.mUseAutoRep);

        return new DstWatchStateValuesOnQW3599Multiple(aReader, theSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aReadValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValue);
                aOnContinue.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aReadValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValue);
            }

            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnQW3599Multiple aValue, final List<byte[]> aDstWatchStateValueList, final Runnable aOnContinue) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(aValue);
                aOnContinue.run();
            }

        }, null);
    }

}
