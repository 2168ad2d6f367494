package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

/**
 * CasioWatch機へ書き込むWatch DST State関連の値を生成するJava Classです。
 */
public class DstWatchStateValuesCreator {

    /**
     * Home TimeのLocation And Radio Information Valueの生成時に呼び出されるリスナです。
     */
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        /**
         * Location And Radio Information Valueの生成通知。
         * @param aLocationAndRadioInfoHomeTimeValue 生成したHome TimeのLocation And Radio Information Value
         */
        void onCreate(byte[] aLocationAndRadioInfoHomeTimeValue);
    }

    // **************************************************
    // インナー classes
    // **************************************************

    /**
     * DST Watch State関連のDST Setting、City Name、DST Watch State、Location And Radio Informationの値を持つClass
     */
    public static abstract class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /**
         * HTのDSTオン指定値がDSTオンならtrueを返します。
         * @return HTのDSTオン指定値がDSTオンならtrue
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * HTのAuto設定値がAutoならtrueを返します。
         * @return HTのAuto設定値がAutoならtrue
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * 渡されたConnectWatchClientで値をWFSへ書き込みます。
         * @param aConnectWatchClient Bluetooth接続済みの対象ConnectWatchClientのインスタンス
         * @param aOnWriteDstWatchStateValuesListener 書き込み完了のリスナ
         */
        public abstract void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aOnWriteDstWatchStateValuesListener);
    }

    // **************************************************
    // Public メソッド群
    // **************************************************

    /**
     * WT2-City用のDST Watch State値を生成します。<br>
     * <br>
     * WT2-City用のDST Watch State値のWatch No.は、以下の状態となります。<br>
     * <br>
     * <ul>
     *   <li>HT ... 0固定</li>
     *   <li>WT ... aWTCityInfo1を設定</li>
     *   <li>WT2 ... aWTCityInfo2を設定</li>
     * </ul>
     * @param aGattClientService {@link GattClientService} オブジェクト
     * @param aConnectWatchClient Bluetooth接続済みの対象ConnectWatchClientのインスタンス
     * @param aHomeTimeDstWatchStateLocalValue HT用のDST Watch Stateのバイト配列値
     * @param aWTCityInfo1 WTのCityInfoのオブジェクト
     * @param aDstOn1 aWTCityInfo1がDSTオン(true)か否(false)か
     * @param aAuto1 aWTCityInfo1のDSTがAuto(true)か否(false)か
     * @param aWTCityInfo2 WT2のCityInfoのオブジェクト
     * @param aDstOn2 aWTCityInfo2がDSTオン(true)か否(false)か
     * @param aAuto2 aWTCityInfo2のDSTがAuto(true)か否(false)か
     * @return HT、WT、WT2の値が格納されるDstWatchStateValuesオブジェクト。値が不正な場合はnull
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2City(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] aHomeTimeDstWatchStateLocalValue, final CityInfo aWTCityInfo1, final boolean aDstOn1, final boolean aAuto1, final CityInfo aWTCityInfo2, final boolean aDstOn2, final boolean aAuto2) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aHomeTimeDstWatchStateLocalValue));
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + aWTCityInfo2 + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        // Only a non-null device type and a home-time state of at least 8 bytes are accepted.
        // Anything else falls through to the null return below. Only this input array is
        // length-checked; the per-watch arrays handed to the listener later are not.
        if (deviceType != null && aHomeTimeDstWatchStateLocalValue != null && 8 <= aHomeTimeDstWatchStateLocalValue.length) {
            final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnWT2City(aHomeTimeDstWatchStateLocalValue, dstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>(null) {
                // This is set only in onReadDstWatchStateAndRadioInformation. onReadDstSettings
                // and onReadCityName skip building their values while it is null, so they rely on
                // that callback having run first.
                private CityInfo mHtCityInfo = null;
                // This overload fills one record that carries two watches, HT in slot 0 and WT in
                // slot 1. Layout: watch numbers at bytes 0 and 1, DST state at bytes 2 and 3, and
                // two-byte city numbers at 4 and 6. The fields at 8, 10 and 12 are marked unused
                // with 0xFFFF. Both city numbers pass through getAndroidCityNoFromIOS before
                // anything is written.
                private void updateDstWatchStateValue(byte[] aTargetDstWatchStateValue, int htWatchNo, int htCityNo, boolean htDstOn, boolean htAutoDst, int wtWatchNo, int wtCityNo, boolean wtDstOn, boolean wtAutoDst) {
                    int htAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(htCityNo);
                    int wtAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(wtCityNo);
                    // write Watch No
                    writeDstWatchStateWatchNo(aTargetDstWatchStateValue, 0, htWatchNo);
                    writeDstWatchStateWatchNo(aTargetDstWatchStateValue, 1, wtWatchNo);
                    // dst State, auto
                    writeDstWatchStateDstState(aTargetDstWatchStateValue, 2, htAndroidCityNo, dstWatchStateSettings.mUseAutoRep, htDstOn, htAutoDst);
                    writeDstWatchStateDstState(aTargetDstWatchStateValue, 3, wtAndroidCityNo, dstWatchStateSettings.mUseAutoRep, wtDstOn, wtAutoDst);
                    // city no.
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 4, htAndroidCityNo);
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 6, wtAndroidCityNo);
                    // 未使用のcity no.
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 8, 0xFFFF);
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 10, 0xFFFF);
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 12, 0xFFFF);
                    // This runs last so that it sees the state bytes and city numbers already
                    // written into the array.
                    writeDstStateIfAutoOn(aTargetDstWatchStateValue, dstWatchStateSettings.mUseAutoRep);
                }
                @Override
                public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aHomeTimeDstWatchStateLocals, final List<byte[]> aGlobalRadioInformationValues) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                    DstWatchStateValuesOnWT2City.clearDstWatchState(aDstWatchStateValues);
                    // HTとWTのDst Watch State値を作成します。
                    byte[] htDstWatchStateValue = aHomeTimeDstWatchStateLocals.get(0);
                    int homeTimeCityNo = readDstWatchStateCityNo(htDstWatchStateValue, 4);
                    updateDstWatchStateValue(htDstWatchStateValue, 0, homeTimeCityNo, isDstStateDstOn2(htDstWatchStateValue, 2), isDstStateAuto(htDstWatchStateValue, 2, dstWatchStateSettings.mUseAutoRep), 1, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    DstWatchStateValuesOnWT2City.addDstWatchState(aDstWatchStateValues, htDstWatchStateValue);
                    // The city number is re-read from offset 4 after the update, so the lookup
                    // uses the value just written rather than homeTimeCityNo.
                    mHtCityInfo = findCityInfo(readDstWatchStateCityNo(htDstWatchStateValue, 4));
                    // The HT city info is refreshed from the connection's remote value cache for
                    // watch number 0.
                    mHtCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, 0, mHtCityInfo.getCityNo());
                    // WT2のDst Watch State値を作成します。
                    byte[] wtDstWatchStateValue = aHomeTimeDstWatchStateLocals.get(1);
                    updateDstWatchStateValue(wtDstWatchStateValue, 2, aWTCityInfo2.getCityNo(), aDstOn2, aAuto2);
                    DstWatchStateValuesOnWT2City.addDstWatchState(aDstWatchStateValues, wtDstWatchStateValue);
                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                }
                @Override
                public void onReadDstSettings(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aDstSettingValues, final Runnable aFinishCallback) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                    // DST Setting値の作成
                    DstWatchStateValuesOnWT2City.clearDstSetting(aDstWatchStateValues);
                    // With no HT city, or fewer than three setting values, the DST settings stay
                    // cleared and the sequence still finishes.
                    if (mHtCityInfo == null || aDstSettingValues.size() < 3) {
                        DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                        aFinishCallback.run();
                    } else {
                        // Only the HT setting keeps the bytes read from the watch. The WT and WT2
                        // settings are built fresh from their CityInfo. They are added in
                        // watch-number order 0, 1, 2.
                        DstWatchStateValuesOnWT2City.addDstSetting(aDstWatchStateValues, createDstSettingWithBytes(0, mHtCityInfo, aDstSettingValues.get(0)));
                        DstWatchStateValuesOnWT2City.addDstSetting(aDstWatchStateValues, createDstSetting(1, aWTCityInfo1));
                        DstWatchStateValuesOnWT2City.addDstSetting(aDstWatchStateValues, createDstSetting(2, aWTCityInfo2));
                        if (dstWatchStateSettings.mSetLocationAndRadioInformation) {
                            // Location And Radio Information値の作成
                            DstWatchStateValuesOnWT2City.clearLocationAndRadioInfo(aDstWatchStateValues);
                            // The home-time value is produced asynchronously. On this branch the
                            // finish callback runs only inside onCreate, after all three location
                            // values have been added in HT, WT, WT2 order.
                            createHomeTimeLocationValue(aGattClientService, aConnectWatchClient, 0, mHtCityInfo, dstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                @Override
                                public void onCreate(byte[] aLocationAndRadioInfoHomeTimeValue) {
                                    byte[] wtLocationAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                                    byte[] wt2LocatoinAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                                    DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aDstWatchStateValues, aLocationAndRadioInfoHomeTimeValue);
                                    DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aDstWatchStateValues, wtLocationAndRadioInfoValue);
                                    DstWatchStateValuesOnWT2City.addLocationAndRadioInfo(aDstWatchStateValues, wt2LocatoinAndRadioInfoValue);
                                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                                    aFinishCallback.run();
                                }
                            });
                        } else {
                            DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                            aFinishCallback.run();
                        }
                    }
                }
                @Override
                public void onReadCityName(final DstWatchStateValuesOnWT2City aDstWatchStateValues, final List<byte[]> aCityNameValues) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                    DstWatchStateValuesOnWT2City.clearCityName(aDstWatchStateValues);
                    // With no HT city, or fewer than six name values, city names stay cleared. Six
                    // entries are built: a main and a sub name for each of HT, WT and WT2. The sub
                    // names use numbers 6, 7 and 8.
                    if (mHtCityInfo != null && aCityNameValues.size() >= 6) {
                        // City Name値の作成
                        byte[] homeTimeCityNameValueFromWfs = aCityNameValues.get(0);
                        DstWatchStateValuesOnWT2City.clearCityName(aDstWatchStateValues);
                        // Only the home-time name reuses the bytes read from the watch. The
                        // world-time names pass null and are built from CityInfo alone.
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, createCityNameWithBytes(0, mHtCityInfo, homeTimeCityNameValueFromWfs, aDstWatchStateValues.isDstStateHTDstOn(), deviceType)); // home time
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(6, mHtCityInfo)); // home sub time
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, createCityNameWithBytes(1, aWTCityInfo1, null, aDstWatchStateValues.isDstStateDstOn(1), deviceType)); // world time
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(7, aWTCityInfo1)); // world sub time
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, createCityNameWithBytes(2, aWTCityInfo2, null, aDstWatchStateValues.isDstStateDstOn(2), deviceType)); // world 2 time
                        DstWatchStateValuesOnWT2City.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(8, aWTCityInfo2)); // world 2 sub time
                    }
                    DstWatchStateValuesOnWT2City.dumpState(aDstWatchStateValues);
                }
                // This overload writes a single-watch record. Only offsets 0, 2, 4, 8, 10 and 12
                // are touched.
                private void updateDstWatchStateValue(byte[] aTargetDstWatchStateValue, int winchNo_HT_WT_WT2, int aCityNo, boolean dstOn, boolean autoDst) {
                    int androidCityNo = CityInfo.getAndroidCityNoFromIOS(aCityNo);
                    // write Watch No
                    writeDstWatchStateWatchNo(aTargetDstWatchStateValue, 0, winchNo_HT_WT_WT2);
                    // dst State, auto
                    writeDstWatchStateDstState(aTargetDstWatchStateValue, 2, androidCityNo, dstWatchStateSettings.mUseAutoRep, dstOn, autoDst);
                    // city no.
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 4, androidCityNo);
                    // 未使用のcity no.
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 8, 0xFFFF);
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 10, 0xFFFF);
                    writeDstWatchStateCityNo(aTargetDstWatchStateValue, 12, 0xFFFF);
                    writeDstStateIfAutoOn(aTargetDstWatchStateValue, dstWatchStateSettings.mUseAutoRep);
                }
            }, null);
        }
        Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * WT2-City用のDST Watch State値を、読み出し済みの値を元に生成します。<br>
     * <br>
     * WT2-City用のDST Watch State値のWatch No.は、以下の状態となります。<br>
     * <br>
     * <ul>
     *   <li>HT ... 0固定</li>
     *   <li>WT ... aWTCityInfo1を設定</li>
     *   <li>WT2 ... aWTCityInfo2を設定</li>
     * </ul>
     * @param aGattClientService {@link GattClientService} オブジェクト
     * @param aConnectWatchClient Bluetooth接続済みの対象ConnectWatchClientのインスタンス
     * @param aDstWatchStateValuesReaderOnWT2City 読み出し済みのDst Watch State Valueを持つオブジェクト
     * @param aWTCityInfo1 WTのCityInfoのオブジェクト
     * @param aDstOn1 aWTCityInfo1がDSTオン(true)か否(false)か
     * @param aAuto1 aWTCityInfo1のDSTがAuto(true)か否(false)か
     * @param aWTCityInfo2 WT2のCityInfoのオブジェクト
     * @param aDstOn2 aWTCityInfo2がDSTオン(true)か否(false)か
     * @param aAuto2 aWTCityInfo2のDSTがAuto(true)か否(false)か
     * @return HT、WT、WT2の値が格納されるDstWatchStateValuesオブジェクト。値が不正な場合はnull
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2CityMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City aDstWatchStateValuesReaderOnWT2City, final CityInfo aWTCityInfo1, final boolean aDstOn1, final boolean aAuto1, final CityInfo aWTCityInfo2, final boolean aDstOn2, final boolean aAuto2) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple deviceType:" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(aWTCityInfo1) + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + CasioLibUtil.toString(aWTCityInfo2) + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        // The reader must already hold at least two watch-state entries and three local entries. A
        // shorter list makes get throw IndexOutOfBoundsException rather than yield null.
        byte[] htAWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchState(aDstWatchStateValuesReaderOnWT2City).get(0);
        byte[] wtWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getDstWatchState(aDstWatchStateValuesReaderOnWT2City).get(1);
        byte[] htBWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocalDstWatchState(aDstWatchStateValuesReaderOnWT2City).get(0);
        byte[] wt2WatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocalDstWatchState(aDstWatchStateValuesReaderOnWT2City).get(1);
        byte[] wtbWatchStateValue = (byte[]) DstWatchStateValuesReaderOnWT2City.getLocalDstWatchState(aDstWatchStateValuesReaderOnWT2City).get(2);
        // Any missing array, or an HT/WT array under 8 bytes, returns null before anything is
        // modified. The local arrays are checked only for null, not for length.
        if (deviceType == null
                || htAWatchStateValue == null || htAWatchStateValue.length < 8
                || wtWatchStateValue == null || wtWatchStateValue.length < 8
                || htBWatchStateValue == null
                || wt2WatchStateValue == null
                || wtbWatchStateValue == null
        ) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        // WT値の更新
        final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings(deviceType);
        // write Watch No.
        setDstWatchStateWatchNo(htAWatchStateValue, 0, 0);
        setDstWatchStateWatchNo(htAWatchStateValue, 1, 1);
        // write Watch No. 1 dst state
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htAWatchStateValue));
        // Unlike the non-Multiple path, the city number is written as getCityNo returns it, with
        // no getAndroidCityNoFromIOS step.
        setDstWatchStateDstState(htAWatchStateValue, 3, aWTCityInfo1.getCityNo(), dstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htAWatchStateValue));
        // write Watch No. 1 city no.
        setDstWatchStateCityNo(htAWatchStateValue, 6, aWTCityInfo1.getCityNo());
        // Offsets 8, 10 and 12 are marked unused with 0xFFFF, the same as in the other layouts.
        setDstWatchStateCityNo(htAWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(htAWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(htAWatchStateValue, 12, 0xFFFF);
        // This runs after every field of the HT/WT record has been written.
        updateDstStateIfAutoOn5429(htAWatchStateValue, dstWatchStateSettings.mUseAutoRep);
        // The HT city comes from offset 4, which this method never writes. It is therefore the
        // home city as read from the watch. All callbacks below use this captured value.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htAWatchStateValue, 4));
        // write Watch No. 2
        setDstWatchStateWatchNo(wtWatchStateValue, 0, 2);
        // write Watch No. 2 dst state
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(wtWatchStateValue));
        setDstWatchStateDstState(wtWatchStateValue, 2, aWTCityInfo2.getCityNo(), dstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(wtWatchStateValue));
        setDstWatchStateCityNo(wtWatchStateValue, 4, aWTCityInfo2.getCityNo());
        setDstWatchStateCityNo(wtWatchStateValue, 6, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(wtWatchStateValue, 12, 0xFFFF);
        // This overload is given state byte 2 and city offset 4, the positions where WT2's state
        // and city were just written.
        updateDstStateIfAutoOn5429(wtWatchStateValue, 2, dstWatchStateSettings.mUseAutoRep, 4);
        Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htAWatchStateValue));
        Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue=" + CasioLibUtil.toHexString(wtWatchStateValue));

        return new DstWatchStateValuesOnWt2CityMultiple(aDstWatchStateValuesReaderOnWT2City, dstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>(null) {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aHomeTimeDstWatchStateLocals, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                // The finish callback is run only inside the home-time location callback, after
                // the HT, WT and WT2 location values have been added in that order.
                if (dstWatchStateSettings.mSetLocationAndRadioInformation) {
                    // Location And Radio Information値の作成
                    DstWatchStateValuesOnWt2CityMultiple.resetLocationAndRadioInformationValue(aDstWatchStateValues);
                    createHomeTimeLocationValue(aGattClientService, aConnectWatchClient, 0, htCityInfo, dstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, aHomeTimeLocationAndRadioInfoValue -> {
                        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");
                        byte[] wtLocationAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                        byte[] wt2LocatoinAndRadioInfoValue = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, aHomeTimeLocationAndRadioInfoValue);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, wtLocationAndRadioInfoValue);
                        DstWatchStateValuesOnWt2CityMultiple.addLocationAndRadioInformation(aDstWatchStateValues, wt2LocatoinAndRadioInfoValue);
                        DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                        aFinishCallback.run();
                    });
                }
            }
            @Override
            public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                // Names are built only when the settings allow city-name read/write. The list must
                // then hold at least one entry, for the home-time bytes read from the watch.
                if (dstWatchStateSettings.mReadAndWriteCityName) {
                    // City Name値の作成
                    byte[] homeTimeCityNameValueFromWfs = aCityNameValues.get(0);
                    DstWatchStateValuesOnWt2CityMultiple.resetCityNameValue(aDstWatchStateValues);
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, createCityNameWithBytes(0, htCityInfo, homeTimeCityNameValueFromWfs, aDstWatchStateValues.isDstStateHTDstOn(), deviceType)); // home time
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(6, htCityInfo)); // home sub time
                    // The WT and WT2 DST flags are queried from the values object rather than
                    // taken from aDstOn1 and aDstOn2 directly.
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, createCityNameWithBytes(1, aWTCityInfo1, null, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWTDstOn(aDstWatchStateValues), deviceType)); // world time
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(7, aWTCityInfo1)); // world sub time
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, createCityNameWithBytes(2, aWTCityInfo2, null, DstWatchStateValuesOnWt2CityMultiple.queryDstStateWT2DstOn(aDstWatchStateValues), deviceType)); // world 2 time
                    DstWatchStateValuesOnWt2CityMultiple.addCityName(aDstWatchStateValues, buildThreeLetterCodeCityNameValue(8, aWTCityInfo2)); // world 2 sub time
                    DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                }
            }
            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aDstWatchStateValues, final List<byte[]> aDstSettingValues, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                // DST Setting値の作成
                byte[] homeTimeDstSettingFromWfs = aDstSettingValues.get(0);
                DstWatchStateValuesOnWt2CityMultiple.resetDstSettingValue(aDstWatchStateValues);
                DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aDstWatchStateValues, createDstSettingWithBytes(0, htCityInfo, homeTimeDstSettingFromWfs));
                DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aDstWatchStateValues, createDstSetting(1, aWTCityInfo1));
                DstWatchStateValuesOnWt2CityMultiple.addDstSetting(aDstWatchStateValues, createDstSetting(2, aWTCityInfo2));
                DstWatchStateValuesOnWt2CityMultiple.dumpState(aDstWatchStateValues);
                aFinishCallback.run();
            }
        }, null);
    }
}
