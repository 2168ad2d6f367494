package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

public class DstWatchStateValuesCreator {

    /**
     * DST情報書き込み用クラス
     */
    public static abstract class DstWatchStateValues {

        /**
         * 時計番号 HOME TIME
         */
        protected static final int WATCH_NO_HT = 0x0000;

        /**
         * 時計番号 WORLD TIME
         */
        protected static final int WATCH_NO_WT = 0x0001;

        /**
         * HOME TIMEのDST状態取得
         * @return Home TimeのHOME, AUTO状態
         *              true : Home TimeがAUTOの場合
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * HOME TIMEのDST状態取得
         * @return Home TimeのDST状態
         *              true : Home TimeがDSTの場合
         *              false: Home TimeがDSTでない場合
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * DST情報書き込み
         */
        public abstract void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener);

    }

    /**
     * The state record from the reader is modified in place here, before any listener runs, and
     * the listeners below capture the city info derived from it.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 aDstWatchStateValuesReaderOnQW3599) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple deviceType:" + deviceType);

        // The reader's lists must already hold these entries. The checks below only cover null
        // elements and length. 8 bytes cover the two city numbers at offsets 4 and 6.
        byte[] dstWatchStateValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aDstWatchStateValuesReaderOnQW3599).get(0);
        byte[] htDstSettingValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReaderOnQW3599).get(0);
        byte[] wtDstSettingValue = (byte[]) DstWatchStateValuesReaderOnQW3599.getDstSettingValueList(aDstWatchStateValuesReaderOnQW3599).get(1);
        if((deviceType == null)
                || (null == dstWatchStateValue)
                || (8 > dstWatchStateValue.length)
                || (null == htDstSettingValue)
                || (null == wtDstSettingValue)){
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        //都市番号付け替え
        replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue, dstWatchStateValue, false);

        //HT,WTの順番を都市番号の順番に付け替え
        updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue, 0, 1);

        //CityInfo取得
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 4));
        final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 6));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));

        return new DstWatchStateValuesOnQW3599Multiple(aDstWatchStateValuesReaderOnQW3599, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {

            public void onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                DstWatchStateValuesOnWt2CityMultiple.dumpValues(sender);

                if(settings.mSetLocationAndRadioInformation) {
                    byte[] htRadioInformationValue = aReadedValueList.get(0);
                    byte[] wtRadioInformationValue = aReadedValueList.get(1);
                    DstWatchStateValuesOnWt2CityMultiple.clearRadioInformationValues(sender);

                    //都市情報付け替え
                    DstWatchStateValuesCreator.setWatchNoOnRadioInformation(wtRadioInformationValue, 0);
                    DstWatchStateValuesCreator.setWatchNoOnRadioInformation(htRadioInformationValue, 1);

                    //HT Setting 書き込み
                    DstWatchStateValuesOnWt2CityMultiple.addRadioInformationValue(sender, wtRadioInformationValue);

                    //WT Setting 書き込み
                    DstWatchStateValuesOnWt2CityMultiple.addRadioInformationValue(sender, htRadioInformationValue);

                    DstWatchStateValuesOnWt2CityMultiple.dumpValues(sender);
                }

                // The callback runs even when no radio information is written.
                aCallbackOnWriteComplete.run();
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnQW3599Multiple sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(sender);

                final byte[] htDstSettingValue = aReadedValueList.get(0);
                final byte[] wtDstSettingValue = aReadedValueList.get(1);
                DstWatchStateValuesOnQW3599Multiple.clearDstSettingValues(sender);

                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));

                //DST設定書き込み
                final byte[] newHTDstSetingValue = createDstSettingValue(0, htCityInfo, wtDstSettingValue);
                DstWatchStateValuesOnQW3599Multiple.addDstSettingValue(sender, newHTDstSetingValue);
                final byte[] newWTDstSettingValue = createDstSettingValue(1, wtCityInfo, htDstSettingValue);
                DstWatchStateValuesOnQW3599Multiple.addDstSettingValue(sender, newWTDstSettingValue);

                DstWatchStateValuesOnQW3599Multiple.dumpValues(sender);
                aCallbackOnWriteComplete.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnQW3599Multiple sender, List<byte[]> aReadedValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                DstWatchStateValuesOnQW3599Multiple.dumpValues(sender);

                if(settings.mReadAndWriteCityName){
                    // Only entries 0 and 2 are used. Index 0 feeds the WT write and index 2 the HT
                    // write, crossing them as with the DST settings.
                    final byte[] wtCityNameValue = aReadedValueList.get(0);
                    final byte[] htCityNameValue = aReadedValueList.get(2);
                    DstWatchStateValuesOnQW3599Multiple.clearCityNameValues(sender);

                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    // htCityInfo and wtCityInfo must be non-null here, since getCityNo is called
                    // on them directly.
                    final CityInfo cityHT = getCachedCityInfoByCityNo(remoteValueCache,htCityInfo, 0, htCityInfo.getCityNo());
                    final CityInfo cityWT = getCachedCityInfoByCityNo(remoteValueCache,wtCityInfo, 1, wtCityInfo.getCityNo());

                    //都市名書き込み　HT
                    final byte[] newHTCityNameValue = createCityNameValue(0, cityHT, htCityNameValue, sender.isDstStateHTDstOn(), deviceType);
                    DstWatchStateValuesOnQW3599Multiple.addCityNameValue(sender, newHTCityNameValue);

                    //GMT書き込み　HT
                    final byte[] newHTGMTTimeDifValue = createTimeDifferenceValue(6, cityHT);
                    DstWatchStateValuesOnQW3599Multiple.addCityNameValue(sender, newHTGMTTimeDifValue);

                    //都市名書き込み　WT
                    final byte[] newWTCityNameValue = createCityNameValue(1, cityWT, wtCityNameValue, DstWatchStateValuesOnQW3599Multiple.isDstStateWTDstOn(sender), deviceType);
                    DstWatchStateValuesOnQW3599Multiple.addCityNameValue(sender, newWTCityNameValue);

                    //GMT書き込み　WT
                    final byte[] newWTGMTTimeDifValue = createTimeDifferenceValue(7, cityWT);
                    DstWatchStateValuesOnQW3599Multiple.addCityNameValue(sender, newWTGMTTimeDifValue);

                    DstWatchStateValuesOnQW3599Multiple.dumpValues(sender);
                }

            }
        }, null);
    }

    /**
     * aWTCityNum picks which world-time slot, 1 or 2, trades places with home time. Null is
     * returned when the device type is unknown or the record is shorter than 14 bytes, so callers
     * must handle null.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2City(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aDstWatchStateValue, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", aWTCityNum=" + aWTCityNum);
        if((deviceType == null)
                || (null == aDstWatchStateValue)
                || (14 > aDstWatchStateValue.length)){
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        final byte[] dstWatchStateValue = aDstWatchStateValue;

        return new DstWatchStateValuesOnWT2City(dstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;

            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT2City sender, List<byte[]> aReadedValueList, Runnable aCallbackOnWriteComplete) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings() aDstSettingsValueList.size=" + aReadedValueList.size());
                DstWatchStateValuesOnWT2City.dumpValues(sender);
                DstWatchStateValuesOnWT2City.clearDstSettingValues(sender);

                // With aReadedValueList = [s0, s1, s2] and aWTCityNum 2, the output is [new HT
                // from s2, s1, new WT2 from s0]. The swapped pair is rebuilt from each other's old
                // settings, and the remaining world-time slot is copied unchanged. If this check
                // fails, the setting list is left cleared and the callback still runs.
                if((mAfterHTCityInfo != null)
                        && (mAfterWTCityInfo != null)
                        && (3 <= aReadedValueList.size())) {

                    //DST設定
                    final byte[] newHTDstSetingValue = DstWatchStateValuesCreator.createDstSettingValue(0, mAfterHTCityInfo, aReadedValueList.get(aWTCityNum));
                    DstWatchStateValuesOnWT2City.addDstSettingValue(sender, newHTDstSetingValue);

                    for(int i = 1; i <= 2 ; i++){
                        if(aWTCityNum == i){
                            final byte[] newWTDstSetingValue = DstWatchStateValuesCreator.createDstSettingValue(aWTCityNum, mAfterWTCityInfo, aReadedValueList.get(0));
                            DstWatchStateValuesOnWT2City.addDstSettingValue(sender, newWTDstSetingValue);
                        } else {
                            DstWatchStateValuesOnWT2City.addDstSettingValue(sender, aReadedValueList.get(i));
                        }
                    }

                    if(settings.mSetLocationAndRadioInformation) {
                        // With fewer than three radio records, the clear below is skipped and
                        // sender keeps what it already holds. Slot order matches the DST settings
                        // above, and each record is stamped with the watch number of the slot it
                        // now fills.
                        if(3 <= mRadioInformationValueList.size()){
                            //都市情報付け替え
                            DstWatchStateValuesOnWT2City.clearRadioInformationValues(sender);
                            final byte[] htRadioInformationValue = mRadioInformationValueList.get(aWTCityNum);
                            setWatchNoOnRadioInformation(htRadioInformationValue, 0);
                            //HT Setting 書き込み
                            DstWatchStateValuesOnWT2City.addRadioInformationValue(sender, htRadioInformationValue);

                            for(int i = 1; i <= 2 ; i++){
                                if(aWTCityNum == i){
                                    final byte[] wtRadioInformationValue = mRadioInformationValueList.get(0);
                                    //都市情報付け替え
                                    setWatchNoOnRadioInformation(wtRadioInformationValue, aWTCityNum);
                                    //WT Setting 書き込み
                                    DstWatchStateValuesOnWT2City.addRadioInformationValue(sender, wtRadioInformationValue);
                                } else {
                                    final byte[] wtRadioInformationValue = mRadioInformationValueList.get(i);
                                    //都市情報付け替え
                                    setWatchNoOnRadioInformation(wtRadioInformationValue, i);
                                    //WT Setting 書き込み
                                    DstWatchStateValuesOnWT2City.addRadioInformationValue(sender, wtRadioInformationValue);
                                }
                            }
                        }
                    }

                }
                DstWatchStateValuesOnWT2City.dumpValues(sender);
                aCallbackOnWriteComplete.run();
            }

            // Both city numbers are read before anything is written, so getAndroidCityNoFromIOS
            // converts the values left by replaceCityDataOnDstWatchState. Offsets 8, 10 and 12 are
            // overwritten with 65535 whatever was read, so the record needs at least 14 bytes.
            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aHTWatchNo, int aWTWatchNo){
                //付け替え
                final int htCityNo = readCityNo(aDstWatchStateValue, 4);
                final int wtCityNo = readCityNo(aDstWatchStateValue, 6);
                final int htCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(htCityNo);
                final int wtCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                DstWatchStateValuesCreator.setWatchNo(aDstWatchStateValue, 0, aHTWatchNo);
                DstWatchStateValuesCreator.setWatchNo(aDstWatchStateValue, 1, aWTWatchNo);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 4, htCityCodeReplace);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 6, wtCityCodeReplace);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 8, 65535);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 10, 65535);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 12, 65535);

                //DST定義データ設定
                DstWatchStateValuesCreator.setDstAutoRep(aDstWatchStateValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City sender, List<byte[]> aReadedValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() aCityNameValueList.size=" + aReadedValueList.size());
                DstWatchStateValuesOnWT2City.dumpValues(sender);
                DstWatchStateValuesOnWT2City.clearCityNameValues(sender);

                // Only the size of aReadedValueList is checked. None of its entries is used, and
                // every name is built with a null base record. The world-time slot not involved in
                // the swap keeps the city sender currently holds, so findCityInfo must return an
                // entry for that number.
                if((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null)
                        && (6 <= aReadedValueList.size())){
                    CityInfo afterHtCityInfo = null;
                    CityInfo afterWT1CityInfo = null;
                    CityInfo afterWT2CityInfo = null;
                    final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    afterHtCityInfo = getCachedCityInfo(remoteValueCache, mAfterHTCityInfo, 0);
                    if(aWTCityNum == 1){
                        afterWT1CityInfo = getCachedCityInfoByCityNo(remoteValueCache, mAfterWTCityInfo, 1, mAfterWTCityInfo.getCityNo());
                        final CityInfo initialWT2CityInfo = findCityInfo(sender.getCityNo(0x02));
                        afterWT2CityInfo = getCachedCityInfoByCityNo(remoteValueCache, initialWT2CityInfo, 0x02, initialWT2CityInfo.getCityNo());
                    } else {
                        final CityInfo initialWT1CityInfo = findCityInfo(sender.getCityNo(1));
                        afterWT1CityInfo = getCachedCityInfoByCityNo(remoteValueCache, initialWT1CityInfo, 1, initialWT1CityInfo.getCityNo());
                        afterWT2CityInfo = getCachedCityInfoByCityNo(remoteValueCache, mAfterWTCityInfo, 0x02, mAfterWTCityInfo.getCityNo());
                    }

                    //都市名書き込み　HT
                    final byte[] newHTCityNameValue = createCityNameValue(0, afterHtCityInfo, null, sender.isDstStateHTDstOn(), deviceType);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newHTCityNameValue);

                    //GMT書き込み　HT
                    final byte[] newGMTTimeDifValue = createTimeDifferenceValue(6, afterHtCityInfo);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newGMTTimeDifValue);

                    //都市名書き込み　WT1
                    final byte[] newWT1CityNameValue = createCityNameValue(1, afterWT1CityInfo, null, sender.isDstStateDstOn(1), deviceType);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newWT1CityNameValue);

                    //GMT書き込み　WT1
                    final byte[] newWT1GMTTimeDifValue = createTimeDifferenceValue(7, afterWT1CityInfo);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newWT1GMTTimeDifValue);

                    //都市名書き込み　WT2
                    final byte[] newWT2CityNameValue = createCityNameValue(0x02, afterWT2CityInfo, null, sender.isDstStateDstOn(0x02), deviceType);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newWT2CityNameValue);

                    //GMT書き込み　WT2
                    final byte[] newWT2GMTTimeDifValue = createTimeDifferenceValue(8, afterWT2CityInfo);
                    DstWatchStateValuesOnWT2City.addCityNameValue(sender, newWT2GMTTimeDifValue);
                    DstWatchStateValuesOnWT2City.dumpValues(sender);
                }

                DstWatchStateValuesOnWT2City.dumpValues(sender);
            }

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City sender, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                DstWatchStateValuesOnWT2City.dumpValues(sender);
                DstWatchStateValuesOnWT2City.clearDstWatchStateValues(sender);

                final byte[] htDstWatchStateValue = aDstWatchStateValueList.get(0);
                final byte[] wtDstWatchStateValue = aDstWatchStateValueList.get(1);

                //都市番号付け替え
                if(aWTCityNum == 1) {
                    replaceCityDataOnDstWatchState(htDstWatchStateValue, htDstWatchStateValue, false);
                } else if(aWTCityNum == 2){
                    replaceCityDataOnDstWatchState(htDstWatchStateValue, wtDstWatchStateValue, true);
                }

                //HT,WTの順番を都市番号の順番に付け替え
                updateDstWatchStateValue(htDstWatchStateValue, 0, 1);
                DstWatchStateValuesOnWT2City.addDstWatchStateValue(sender, htDstWatchStateValue);

                // The second record holds a single city. It gets watch number 2, and offsets 6 to
                // 12 are filled with 65535.
                updateDstWatchStateValue(wtDstWatchStateValue, 0x02);
                DstWatchStateValuesOnWT2City.addDstWatchStateValue(sender, wtDstWatchStateValue);

                mRadioInformationValueList.clear();
                // Only the array references are kept. setWatchNoOnRadioInformation later edits
                // these arrays in place, so the caller's arrays change as well.
                mRadioInformationValueList.addAll(aRadioInformationValueList);

                DstWatchStateValuesOnWT2City.dumpValues(sender);
            }

            private void updateDstWatchStateValue(byte[] aDstWatchStateValue, int aWTWatchNo){
                //付け替え
                final int wtCityNo = readCityNo(aDstWatchStateValue, 4);
                final int wtCityCodeReplace = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                DstWatchStateValuesCreator.setWatchNo(aDstWatchStateValue, 0, aWTWatchNo);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 4, wtCityCodeReplace);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 6, 65535);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 8, 65535);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 10, 65535);
                DstWatchStateValuesCreator.writeCityNo(aDstWatchStateValue, 12, 65535);

                //DST定義データ設定
                DstWatchStateValuesCreator.setDstAutoRep(aDstWatchStateValue, settings.mUseAutoRep);
            }

            // Trades the home-time city with the chosen world-time city. When aIsReplace is false,
            // both arguments are the same two-city record, with HT at offset 4 and WT at offset 6.
            // When it is true, WT is the first city, at offset 4, of its own record. Both city
            // numbers are read before either write. With one shared buffer, writing offset 4 first
            // would lose the HT number that offset 6 needs. The lookups afterwards give the new
            // owners: HT 100 and WT 200 before the swap yield mAfterHTCityInfo for 200 and
            // mAfterWTCityInfo for 100.
            private void replaceCityDataOnDstWatchState(byte[] aBufferHtDstWatch, byte[] aBufferWTDstWatch, boolean aIsReplace){
                final int wtCityNumOrig = readCityNo(aBufferWTDstWatch, aIsReplace?0x04:0x06);
                final int htCityNumOrig = readCityNo(aBufferHtDstWatch, 0x04);
                // Byte 2 of the HT record moves together with the city number. It is exchanged
                // with byte 3 of the same record, or with byte 2 of the separate WT record.
                byte temp = aBufferHtDstWatch[2];
                aBufferHtDstWatch[2] = aBufferWTDstWatch[aIsReplace?2:3];
                aBufferWTDstWatch[aIsReplace?2:3] = temp;
                writeCityNo(aBufferHtDstWatch, 4, wtCityNumOrig);
                writeCityNo(aBufferWTDstWatch, aIsReplace?4:6, htCityNumOrig);

                mAfterHTCityInfo = findCityInfo(wtCityNumOrig);
                mAfterWTCityInfo = findCityInfo(htCityNumOrig);
            }

        }, null);
    }
}
