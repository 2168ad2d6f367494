package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

/**
 * Builds the DST watch state values written back to a watch, rebuilding the home time (HT) and
 * world time (WT, WT2) slots from the app's city data.
 */
public class DstWatchStateValuesCreator
{
    /**
     * リスナ：location and radio information for home time を作成する.
     */
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue
    {
        /**
         * Receives the new HT location and radio information value; the WT and WT2 values are only
         * assembled once this has been called.
         */
        void onCreate(byte[] aLocationAndRadioInformationValue_HT);
    }

    public static abstract class DstWatchStateValues
    {
        /**
         * These match the watch numbers written at offset 0 of each watch state value: 0 for HT, 1
         * for WT, and 2 for the WT2 value.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract void requestWriteWfs(ConnectWatchClient aClient,
                                             IOnWriteDstWatchStateValuesListener aListener);

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();
    }

    /**
     * Builds the DST watch state values for a watch with a home time city and two world time cities.
     * Returns null if the read values are invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2CityMultiple(GattClientService aService,
                                                                              ConnectWatchClient aConnectWatchClient,
                                                                              DstWatchStateValuesReaderOnWT2City aReader)
    {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple deviceType:" + deviceType);
        // Watch state list index 0 holds HT and WT, and index 1 holds WT2. Setting list indices 0,
        // 1 and 2 are HT, WT and WT2. A shorter list throws before any validation.
        byte[] dstWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValueList(aReader).get(0);
        byte[] dstWatchStateValueWt2 = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValueList(aReader).get(1);
        byte[] dstSettingValueHt = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(0);
        byte[] dstSettingValueWt = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(1);
        byte[] dstSettingValueWt2 = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstSettingValueList(aReader).get(2);
        // The city numbers at offsets 4 and 6 need at least 8 bytes in both state values. Setting
        // values are only checked for null. Any failure falls through to the null return.
        if (deviceType != null && dstWatchStateValue != null && dstWatchStateValue.length >= 8
                && dstWatchStateValueWt2 != null && dstWatchStateValueWt2.length >= 8 && dstSettingValueHt != null
                && dstSettingValueWt != null && dstSettingValueWt2 != null)
        {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            int htIosCityNo = getDstWatchStateCityNo(dstWatchStateValue, 4);
            int wtIosCityNo = getDstWatchStateCityNo(dstWatchStateValue, 6);
            // The watch stores iOS city numbers, so they are converted before being compared with
            // CityInfo numbers.
            int htCityNo = CityInfo.getAndroidCityNoFromIOS(htIosCityNo);
            int wtCityNo = CityInfo.getAndroidCityNoFromIOS(wtIosCityNo);
            // The HT city comes from the app side, not from the watch; the value read from the
            // watch is only used to detect a change.
            CityInfo htCityInfo = getHTCityInfo(aService, deviceType);
            CityInfo wtCityInfo = getCityInfo(wtCityNo);
            setDstWatchStateWatchNo(dstWatchStateValue, 0, 0);
            setDstWatchStateWatchNo(dstWatchStateValue, 1, 1);
            // If the app's home city differs from the watch's, the DST state at offset 2 is reset
            // to auto for the new city.
            if (htCityNo != htCityInfo.getCityNo())
            {
                setDstWatchStateDstStateAuto(dstWatchStateValue, 2, htCityInfo.getCityNo(), settings.mUseAutoRep, true);
            }
            setDstWatchStateCityNo(dstWatchStateValue, 4, htCityInfo.getCityNo());
            setDstWatchStateCityNo(dstWatchStateValue, 6, wtCityNo);
            // Slots 8, 10 and 12 are always written with 65535, whatever was read.
            setDstWatchStateCityNo(dstWatchStateValue, 8, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 10, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 12, 65535);
            // Summer time is recomputed from the current time only for city number 65533 whose DST
            // state is auto. Other cities keep the state already in the value.
            if (htCityInfo.getCityNo() == 65533 && isDstWatchStateDstStateAuto(dstWatchStateValue, 2, settings.mUseAutoRep))
            {
                TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                boolean isSummerTime;
                // The OS time zone is used unless the test location preference overrides it.
                if (timeCorrectInfo.isCityInfoByOsTimezone() && !useTestLocationForHTCity)
                {
                    isSummerTime = htCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis());
                }
                else
                {
                    isSummerTime = htCityInfo.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(dstWatchStateValue, 2, isSummerTime);
            }
            updateDstStateIfAutoOn5429(dstWatchStateValue, settings.mUseAutoRep);
            // This must run after every update to offset 2, because it takes the final DST-on flag
            // from there.
            setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), htCityInfo.getTimeZone(null),
                    htCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(dstWatchStateValue, 2));
            int wt2CityNo = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(dstWatchStateValueWt2, 4));
            CityInfo wt2CityInfo = getCityInfo(wt2CityNo);
            setDstWatchStateWatchNo(dstWatchStateValueWt2, 0, 2);
            // WT2 gets the same auto reset as HT when the app's city differs from the one the
            // watch reported.
            if (wt2CityNo != wt2CityInfo.getCityNo())
            {
                setDstWatchStateDstStateAuto(dstWatchStateValueWt2, 2, wt2CityInfo.getCityNo(), settings.mUseAutoRep, true);
            }
            setDstWatchStateCityNo(dstWatchStateValueWt2, 4, wt2CityNo);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 6, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 8, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 10, 65535);
            setDstWatchStateCityNo(dstWatchStateValueWt2, 12, 65535);
            return new DstWatchStateValuesOnWt2CityMultiple(aReader, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>(null)
            {
                @Override
                public void onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple aValues,
                                                  List<byte[]> aRadioInformationValueList,
                                                  Runnable aFinishCallback)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                    // When location data is disabled, the finish callback runs at once. Otherwise
                    // it runs only from the asynchronous onCreate below.
                    if (settings.mSetLocationAndRadioInformation)
                    {
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWtCityInfo = DstWatchStateValuesCreator.getUpdatedCityInfo(remoteValueCache,
                                wtCityInfo, 1, wtCityInfo.getCityNo());
                        CityInfo updatedWt2CityInfo = DstWatchStateValuesCreator.getUpdatedCityInfo(remoteValueCache,
                                wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        DstWatchStateValuesCreator.createLocationAndRadioInformationHomeTimeValue(aService,
                                aConnectWatchClient, 0, htCityInfo,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                                new IOnCreateLocationAndRadioInformationHomeTimeValue()
                        {
                            @Override
                            public void onCreate(byte[] aLocationAndRadioInformationValue_HT)
                            {
                                Log.d(Log.Tag.BLUETOOTH,
                                        "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>onCreate");
                                // Use the values already read when present, otherwise create them.
                                byte[] wtValue = aRadioInformationValueList.size() < 2
                                        ? DstWatchStateValuesCreator.createLocationAndRadioInformationValue(1,
                                        updatedWtCityInfo, deviceType)
                                        : aRadioInformationValueList.get(1);
                                byte[] wt2Value = aRadioInformationValueList.size() < 3
                                        ? DstWatchStateValuesCreator.createLocationAndRadioInformationValue(2,
                                        updatedWt2CityInfo, deviceType)
                                        : aRadioInformationValueList.get(2);
                                // The list is cleared first so that index order stays HT, WT, WT2
                                // with no leftover entries.
                                DstWatchStateValuesOnWt2CityMultiple.clearRadioInformationValues(aValues);
                                DstWatchStateValuesOnWt2CityMultiple.addRadioInformationValue(aValues,
                                        aLocationAndRadioInformationValue_HT);
                                DstWatchStateValuesOnWt2CityMultiple.addRadioInformationValue(aValues, wtValue);
                                DstWatchStateValuesOnWt2CityMultiple.addRadioInformationValue(aValues, wt2Value);
                                DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                                aFinishCallback.run();
                            }
                        });
                        // Returning here keeps the finish callback from running twice.
                        return;
                    }
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWt2CityMultiple aValues,
                                           List<byte[]> aCityNameValueList)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                    if (settings.mReadAndWriteCityName)
                    {
                        // The list is rebuilt below as name/extra pairs per city, so indices 2 and
                        // 4 are the WT and WT2 names.
                        byte[] wtCityNameValue = aCityNameValueList.get(2);
                        byte[] wt2CityNameValue = aCityNameValueList.get(4);
                        DstWatchStateValuesOnWt2CityMultiple.clearCityNameValues(aValues);
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityNameValue(0, htCityInfo, null,
                                        aValues.isDstStateHTDstOn(), deviceType));
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityExtraValue(6, htCityInfo));
                        RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWtCityInfo = DstWatchStateValuesCreator.getUpdatedCityInfo(remoteValueCache,
                                wtCityInfo, 1, wtCityInfo.getCityNo());
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityNameValue(1, updatedWtCityInfo, wtCityNameValue,
                                        DstWatchStateValuesOnWt2CityMultiple.isDstStateWTDstOn(aValues), deviceType));
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityExtraValue(7, updatedWtCityInfo));
                        RemoteValueCache remoteValueCache1 = aConnectWatchClient.getRemoteValueCache();
                        CityInfo updatedWt2CityInfo = DstWatchStateValuesCreator.getUpdatedCityInfo(remoteValueCache1,
                                wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityNameValue(2, updatedWt2CityInfo, wt2CityNameValue,
                                        DstWatchStateValuesOnWt2CityMultiple.isDstStateWT2DstOn(aValues), deviceType));
                        DstWatchStateValuesOnWt2CityMultiple.addCityNameValue(aValues,
                                DstWatchStateValuesCreator.createCityExtraValue(8, updatedWt2CityInfo));
                        DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                    }
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple aValues,
                                              List<byte[]> aDstSettingValueList,
                                              Runnable aFinishCallback)
                {
                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                    // HT's setting is always created fresh. WT and WT2 update the values read at
                    // indices 1 and 2, and a shorter list throws.
                    byte[] wtDstSettingValue = aDstSettingValueList.get(1);
                    byte[] wt2DstSettingValue = aDstSettingValueList.get(2);
                    DstWatchStateValuesOnWt2CityMultiple.clearDstSettingValues(aValues);
                    DstWatchStateValuesOnWt2CityMultiple.addDstSettingValue(aValues,
                            DstWatchStateValuesCreator.createDstSettingValue(0, htCityInfo));
                    DstWatchStateValuesOnWt2CityMultiple.addDstSettingValue(aValues,
                            DstWatchStateValuesCreator.updateDstSettingValue(1, wtCityInfo, wtDstSettingValue));
                    DstWatchStateValuesOnWt2CityMultiple.addDstSettingValue(aValues,
                            DstWatchStateValuesCreator.updateDstSettingValue(2, wt2CityInfo, wt2DstSettingValue));
                    DstWatchStateValuesOnWt2CityMultiple.dumpValues(aValues);
                    aFinishCallback.run();
                }
            }, null);
        }
        // Reached only when the validation above fails.
        Log.w(tag, "  invalid value.");
        return null;
    }
}
