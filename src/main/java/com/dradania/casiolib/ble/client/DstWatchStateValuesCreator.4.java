package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * DstWatchStateのイメージ作成のためのクラス。
 */
public class DstWatchStateValuesCreator {

    /**
     * DSTサービス利用時と非利用時で共通とする処理について定義したクラス。
     */
    public static abstract class DstWatchStateValues {
        /** 0番目の設定に対応するワールドタイム番号 */
        protected static final int WATCH_NO_HT = 0;
        /** 1番目の設定に対応するワールドタイム番号 */
        protected static final int WATCH_NO_WT = 1;

        /** DSTサービス利用時と非利用時に共通するimageを転送する処理 */
        public abstract void requestWriteWfs(ConnectWatchClient connectWatchClient, IOnWriteDstWatchStateValuesListener listener);

        /**
         * ホームタイムDSTステータスを表すフラグを取得する
         * @return ホームタイムDSTステータスを表すフラグ
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * ホームタイムのAUTOステータスを表すフラグを取得する
         * @return ホームタイムが自動設定ステータスである場合はtrue, そうでない場合はfalse
         */
        public abstract boolean isDstStateHTAuto();
    }

    /**
     * Location And Radio Informationに設定する値を生成した際に呼び出されるリスナ。
     */
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        /**
         * Receives the finished home time value. The callers pass it on as the first entry of the
         * Location and Radio Information list.
         */
        void onCreate(byte[] aHomeTimeValue);
    }

    /**
     * DSTサービス利用時と非利用時で共通とする処理について定義したクラス。
     * @param aService サービス
     * @param aConnectWatchClient 接続しているBluetoothデバイス
     * @param aDstWatchStateValuesReader DstWatchStateの値の読み込み結果
     * @return DSTサービス利用時と非利用時で共通とする処理について定義したクラス
     */
    public static DstWatchStateValues getDstWatchStateValuesOnMultiple(
            final GattClientService aService, final ConnectWatchClient aConnectWatchClient,
            final DstWatchStateValuesReader aDstWatchStateValuesReader) {
        // The value array and the reader's DST setting list are changed in place. The returned
        // object wraps the same reader.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        final byte[] value = DstWatchStateValuesReader.getDstWatchStateValue4(aDstWatchStateValuesReader);
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnMultiple value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
        // Offsets 4 and 6 are read as city numbers, so a value shorter than 8 bytes returns null
        // and nothing is changed.
        if ((value == null) || (value.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        CityInfo ht = getHTCityInfo(aService, deviceType);

        // Read offsets 4 and 6 before the setters below overwrite them. The old values decide
        // whether the home time city changed.
        final int beforeWT1Id = getDstWatchStateCityNo(value, 4);
        final int beforeWT2Id = getDstWatchStateCityNo(value, 6);

        // The watch holds iOS style city numbers. Convert them before comparing with
        // CityInfo.getCityNo(), which uses the Android numbering.
        final int wt1AndroidCityId = CityInfo.getAndroidCityNoFromIOS(beforeWT1Id);
        final int wt2AndroidCityId = CityInfo.getAndroidCityNoFromIOS(beforeWT2Id);
        // The world time city is taken from offset 6 (wt2AndroidCityId). wt1AndroidCityId, read
        // from offset 4, is only used below to compare against the new home time city.
        final CityInfo wt1 = getCityInfo(wt2AndroidCityId);

        // ワールドタイム番号
        setDstWatchStateWatchNo(value, 0/*WatchNo0*/, WATCH_NO_HT);
        setDstWatchStateWatchNo(value, 1/*WatchNo1*/, WATCH_NO_WT);

        // HTの都市が変わった場合はDSTステータスをAutoに設定する。
        if (wt1AndroidCityId != ht.getCityNo()) {
            // DST is forced to Auto only when the home time city differs from the stored one. If
            // the city is unchanged, the DST state already on the watch is kept.
            setDstWatchStateDstStateAuto(value, 2/*HT*/, ht.getCityNo(), settings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(value, 4/*HT*/, ht.getCityNo());
        setDstWatchStateCityNo(value, 6/*WT*/, wt2AndroidCityId);
        // Offsets 8, 10 and 12 are always set to 65535, so only the home time and one world time
        // slot stay in use.
        setDstWatchStateCityNo(value, 8, 65535);
        setDstWatchStateCityNo(value, 10, 65535);
        setDstWatchStateCityNo(value, 12, 65535);

        // HTがMy CityでAutoの場合、夏時間判定。
        if ((ht.getCityNo() == 65533)
                && isDstWatchStateDstStateAuto(value, 2/*HT*/, settings.mUseAutoRep)) {
            final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
            boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
            boolean isDST;
            // Summer time comes from the Android time zone only when city info follows the OS time
            // zone and the test location preference is off. Otherwise CityInfo's own rule is used.
            if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                isDST = ht.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
            } else {
                isDST = ht.isSummerTime(tci.currentTimeMillis(), null);
            }
            setDstWatchStateDstStateDstOn(value, 2/*HT*/, isDST);
        }
        // Runs after the DST on flag for My City is set, so that it sees the final Auto/DST bits
        // at offset 2.
        updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

        // タイムゾーンとDst差分の設定
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                ht.getTimeZone(null), ht.getDstDiff(null), isDstWatchStateDstStateDstOn(value, 2/*HT*/));

        // Take the WT1 DST setting before the clear on the next line, or it is lost. The list must
        // already hold an entry at index 1, or get() throws.
        final byte[] wt1DstSetting = DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).get(/*WatchNo:*/1/*WT1*/);
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).clear();

        // DST設定値を更新する。
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(WATCH_NO_HT, ht));
        // The list order must stay HT first, then WT, matching watch numbers 0 and 1.
        DstWatchStateValuesReader.getDstSettingValueList(aDstWatchStateValuesReader).add(createDstSettingValue(WATCH_NO_WT, wt1, wt1DstSetting));

        return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
            /** isJapan()の判定済みかどうか */
            private boolean mCheckedIsJapan = false;
            private boolean mIsJapan = false;

            /** 日本かどうかを判定する（結果は保持する）。 */
            private boolean isJapan() {
                // The Japan check is done at most once per listener. The first callback that needs
                // it pays for the lookup, and later callbacks reuse the result.
                if (mCheckedIsJapan) return mIsJapan;

                mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(aService, aService.getServiceHandler());
                mCheckedIsJapan = true;

                return mIsJapan;
            }

            @Override
            public void onReadSettingForSensor(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteSettingForSensor) {
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onReadSettingForUserProfile(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteSettingForUserProfile) {
                    RemoteCasioWatchFeaturesService.updateSettingForUserProfile(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onReadTideData(
                    final DstWatchStateValuesOnMultiple aValues, final byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aValue));

                if (settings.mReadAndWriteTideData) {
                    RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(aValue, isJapan());
                }

                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aValue));
            }

            @Override
            public void onWriteDstSettings(
                    final DstWatchStateValuesOnMultiple aValues, final List<byte[]> aRadioInformationValueList, final Runnable aFinishCallback) {
                // aFinishCallback has to run on both branches. On the Location and Radio
                // Information branch it runs only inside onCreate, after the home time value has
                // been built.
                if (settings.mSetLocationAndRadioInformation) {
                    final CityInfo updatedWt1 = updateCityInfoWithExtra(
                            aConnectWatchClient.getRemoteValueCache(), wt1, WATCH_NO_WT, wt1.getCityNo());

                    createHomeTimeLocationValue(aService, aConnectWatchClient, WATCH_NO_HT, ht, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                        @Override
                        public void onCreate(final byte[] aHomeTimeValue) {
                            // With fewer than two read values, the world time entry is built from
                            // the updated WT1 city. Otherwise the value read from the watch at
                            // index 1 is reused unchanged.
                            final byte[] rmcValue = (aRadioInformationValueList.size() < 2) ? buildLocationAndRadioInformationWorldTimeValue(WATCH_NO_WT, updatedWt1, deviceType) : aRadioInformationValueList.get(WATCH_NO_WT);

                            // Clear first so the list ends up holding exactly two entries, home
                            // time then world time.
                            DstWatchStateValuesOnMultiple.clearLocationAndRadioInformationValueOf(aValues);
                            DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aValues, aHomeTimeValue);
                            DstWatchStateValuesOnMultiple.addLocationAndRadioInformationValueTo(aValues, rmcValue);

                            DstWatchStateValuesOnMultiple.dumpOf(aValues);

                            aFinishCallback.run();
                        }
                    });
                } else {
                    DstWatchStateValuesOnMultiple.dumpOf(aValues);

                    aFinishCallback.run();
                }
            }

            @Override
            public void onReadCityName(
                    final DstWatchStateValuesOnMultiple aValues, final List<byte[]> aCityNameValues) {
                if (settings.mReadAndWriteCityName) {
                    // aCityNameValues must hold at least two entries. Index 1 is the stored WT1
                    // name passed on to createCityNameWithBytes.
                    final byte[] wt1Latin1_java = aCityNameValues.get(/*WatchNo1*/1);

                    DstWatchStateValuesOnMultiple.clearCityNameValueOf(aValues);
                    DstWatchStateValuesOnMultiple.addCityNameValueTo(aValues, createCityNameWithBytes(
                            WATCH_NO_HT, ht, null, aValues.isDstStateHTDstOn(), deviceType));

                    final CityInfo wt1CityInfo = updateCityInfoWithExtra(
                            aConnectWatchClient.getRemoteValueCache(), wt1, WATCH_NO_WT, wt1.getCityNo());
                    DstWatchStateValuesOnMultiple.addCityNameValueTo(aValues, createCityNameWithBytes(
                            WATCH_NO_WT, wt1CityInfo, wt1Latin1_java, DstWatchStateValuesOnMultiple.isDstStateWTDstOn(aValues), deviceType));
                }

                DstWatchStateValuesOnMultiple.dumpOf(aValues);
            }
        });
    }

    /**
     * DSTサービス利用時と非利用時で共通とする処理について定義したクラス。
     *
     * @param aService service
     * @param aConnectWatchClient 接続しているBluetoothデバイス
     * @param aDstWatchStateValue DstWatchStateの値
     * @return DSTサービス利用時と非利用時で共通とする処理について定義したクラス
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599(
            final GattClientService aService, final ConnectWatchClient aConnectWatchClient,
            final byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599 deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // Offsets up to 12 are read and written as city numbers, hence the 14 byte minimum. A null
        // device type is rejected too, because the settings depend on it.
        if ((deviceType == null) || (aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
            /** 設定対象となる都市のリスト（HT、WT1） */
            private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
            /** Location and Radio Informationを読み込んだ生データ */
            private final List<byte[]> mRadioInformationValueList = new ArrayList<byte[]>();
            /** HTを変更したかどうか。trueのときは、読み込んだHTの都市名を使用しない */
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aValueList, final List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                DstWatchStateValuesOnQW3599.dumpOf(aValues);

                // All per-read state is reset so that a repeated read does not add a second set of
                // values or cities.
                DstWatchStateValuesOnQW3599.clearDstWatchStateValueOf(aValues);
                mCityList.clear();
                // Reset because it is only set when this read finds a changed home time city.
                mIsReplaceHTCity = false;

                final byte[] dstWatchStateValue = aValueList.get(/*DstWatchStateValueIndex*/0);

                final CityInfo newHTCityInfo = getHTCityInfo(aService, deviceType);
                updateDstWatchStateValue(dstWatchStateValue, WATCH_NO_HT, WATCH_NO_WT, newHTCityInfo);

                // タイムゾーンとDst差分の設定
                setCtsLtiDataOnConnect2(aService, aConnectWatchClient.getDevice(),
                        newHTCityInfo.getTimeZone(null), newHTCityInfo.getDstDiff(null), isDstStateDstOn2(dstWatchStateValue, 2/*HT*/));

                // CityInfoとByteDataの更新
                DstWatchStateValuesOnQW3599.addDstWatchStateValueTo(aValues, dstWatchStateValue);
                mCityList.add(newHTCityInfo);
                // Read offset 6 after updateDstWatchStateValue has rewritten it, so the stored
                // Android city number is used.
                mCityList.add(findCityInfo(readDstWatchStateCityNo(dstWatchStateValue, 6/*WT2*/)));

                DstWatchStateValuesOnQW3599.dumpOf(aValues);

                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            /** DstWatchStateの値を新しいHTの都市に合わせて更新する */
            private void updateDstWatchStateValue(
                    final byte[] aDstWatchStateValue, final int aWatchNo0, final int aWatchNo1, final CityInfo aNewHTCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");

                // 今、セットされているHT,WT2のAndroid版City No.を取得
                final int beforeHTCityNo = readDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/);
                final int beforeWT2CityNo = readDstWatchStateCityNo(aDstWatchStateValue, 6/*WT2*/);
                final int androidHTCityNo = CityInfo.getAndroidCityNoFromIOS(beforeHTCityNo);
                final int androidWT2CityNo = CityInfo.getAndroidCityNoFromIOS(beforeWT2CityNo);

                // ワールドタイム番号
                writeDstWatchStateWatchNo(aDstWatchStateValue, 0/*WatchNo0*/, aWatchNo0);
                writeDstWatchStateWatchNo(aDstWatchStateValue, 1/*WatchNo1*/, aWatchNo1);

                // A null new home time city leaves the stored city number in place and never
                // switches DST to Auto.
                final boolean isNewHTCity = aNewHTCityInfo != null;
                if (isNewHTCity && (androidHTCityNo != aNewHTCityInfo.getCityNo())) {
                    // Marks that the stored home time city name must not be reused in
                    // onReadCityName.
                    mIsReplaceHTCity = true;

                    // HTの都市が変わった場合はDSTステータスをAutoに設定する。
                    writeDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, aNewHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }
                writeDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/, isNewHTCity ? aNewHTCityInfo.getCityNo() : androidHTCityNo);
                writeDstWatchStateCityNo(aDstWatchStateValue, 6/*WT2*/, androidWT2CityNo);
                writeDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                writeDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                writeDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                // HTがMy CityでAutoの場合、夏時間判定。
                if (isNewHTCity && (aNewHTCityInfo.getCityNo() == 65533)
                        && isDstStateAuto(aDstWatchStateValue, 2/*HT*/, settings.mUseAutoRep)) {
                    final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                    boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                    boolean isDST;
                    if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                        isDST = aNewHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                    } else {
                        isDST = aNewHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                    }
                    writeDstWatchStateDstStateDstOn(aDstWatchStateValue, 2/*HT*/, isDST);
                }

                updateDstState(aDstWatchStateValue, settings.mUseAutoRep);
            }

            /** DstWatchStateの値をHTのみの設定として新しいHTの都市に合わせて更新する */
            private void updateDstWatchStateValue(
                    final byte[] aDstWatchStateValue, final int aWatchNo0, final CityInfo aNewHTCityInfo) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");

                final int androidHTCityNo = CityInfo.getAndroidCityNoFromIOS(readDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/));

                // ワールドタイム番号
                writeDstWatchStateWatchNo(aDstWatchStateValue, 0/*WatchNo0*/, aWatchNo0);

                final boolean isNewHTCity = aNewHTCityInfo != null;
                if (isNewHTCity && (androidHTCityNo != aNewHTCityInfo.getCityNo())) {
                    mIsReplaceHTCity = true;

                    writeDstWatchStateDstStateAuto(aDstWatchStateValue, 2/*HT*/, aNewHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }
                writeDstWatchStateCityNo(aDstWatchStateValue, 4/*HT*/, isNewHTCity ? aNewHTCityInfo.getCityNo() : androidHTCityNo);
                // This HT-only form also clears offset 6, so no world time city is left.
                writeDstWatchStateCityNo(aDstWatchStateValue, 6, 65535);
                writeDstWatchStateCityNo(aDstWatchStateValue, 8, 65535);
                writeDstWatchStateCityNo(aDstWatchStateValue, 10, 65535);
                writeDstWatchStateCityNo(aDstWatchStateValue, 12, 65535);

                // HTがMy CityでAutoの場合、夏時間判定。
                if (isNewHTCity && (aNewHTCityInfo.getCityNo() == 65533)
                        && isDstStateAuto(aDstWatchStateValue, 2/*HT*/, settings.mUseAutoRep)) {
                    final TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                    boolean isDebugParameter = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                    boolean isDST;
                    if (tci.isCityInfoByOsTimezone() && !isDebugParameter) {
                        isDST = aNewHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                    } else {
                        isDST = aNewHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                    }
                    writeDstWatchStateDstStateDstOn(aDstWatchStateValue, 2/*HT*/, isDST);
                }

                updateDstState(aDstWatchStateValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadCityName(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()"
                        + " mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                DstWatchStateValuesOnQW3599.dumpOf(aValues);

                if ((3 <= mCityList.size()) && (4 <= aCityNameValueList.size())) {
                    final CityInfo newWT1CityInfo = updateCityInfo(
                            aConnectWatchClient.getRemoteValueCache(), mCityList.get(/*CityListIndex*/1), WATCH_NO_WT);

                    // Names are rebuilt in this order: HT name, HT three-letter code (6), WT1
                    // name, WT1 three-letter code (7). Each one uses the matching read entry at
                    // index 0 to 3.
                    DstWatchStateValuesOnQW3599.clearCityNameValueOf(aValues);
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aValues, createCityNameWithBytes(
                            WATCH_NO_HT, mCityList.get(/*CityListIndex*/0), mIsReplaceHTCity ? null : aCityNameValueList.get(/*CityNameIndex*/0), aValues.isDstStateHTDstOn(), deviceType));
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aValues, buildThreeLetterCodeValue(
                            6, mCityList.get(/*CityListIndex*/0), aCityNameValueList.get(/*CityNameIndex*/1), deviceType));
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aValues, createCityNameWithBytes(
                            WATCH_NO_WT, newWT1CityInfo, aCityNameValueList.get(/*CityNameIndex*/2), aValues.isDstStateDstOn(WATCH_NO_WT), deviceType));
                    DstWatchStateValuesOnQW3599.addCityNameValueTo(aValues, buildThreeLetterCodeValue(
                            7, newWT1CityInfo, aCityNameValueList.get(/*CityNameIndex*/3), deviceType));

                    DstWatchStateValuesOnQW3599.dumpOf(aValues);
                }
            }

            @Override
            public void onReadDstSettings(
                    final DstWatchStateValuesOnQW3599 aValues, final List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                DstWatchStateValuesOnQW3599.dumpOf(aValues);

                // Both lists need entries at indexes 0 and 1. If either is shorter, nothing is
                // rebuilt, but aFinishCallback still runs.
                if ((2 <= mCityList.size()) && (2 <= aDstSettingValueList.size())) {
                    final CityInfo ht = mCityList.get(/*CityListIndex*/0);
                    final CityInfo wt1 = mCityList.get(/*CityListIndex*/1);

                    DstWatchStateValuesOnQW3599.clearDstSettingValueOf(aValues);
                    // The home time DST setting is built fresh from the city. For WT1, the read
                    // setting at index 1 is passed in together with the city.
                    DstWatchStateValuesOnQW3599.addDstSettingValueTo(aValues, createDstSetting(0, ht));
                    DstWatchStateValuesOnQW3599.addDstSettingValueTo(aValues, createDstSettingWithBytes(1, wt1, aDstSettingValueList.get(/*DstSettingValueIndexWT1*/1)));
                    if (settings.mSetLocationAndRadioInformation && (2 <= mRadioInformationValueList.size())) {
                        // Cleared before the asynchronous build, so the list stays empty until
                        // onCreate adds the two new entries.
                        DstWatchStateValuesOnQW3599.clearLocationAndRadioInformationValueOf(aValues);

                        // Only the latitude and longitude of the stored WT1 value are kept. The
                        // rest is rebuilt from the updated WT1 city.
                        final byte[] rmcValue = mRadioInformationValueList.get(/*RadioInformationValueIndex*/1);
                        final CityInfo wt1CityInfo = updateCityInfoWithExtra(
                                aConnectWatchClient.getRemoteValueCache(), wt1, 1, wt1.getCityNo());
                        createHomeTimeLocationValue(aService, aConnectWatchClient, 0/*RadioInformationIndex*/, ht,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(final byte[] aHomeTimeValue) {
                                final byte[] rmcValueWithWT1 = createWorldTimeLocationAndRadioInformationValue(
                                        1, wt1CityInfo, readLocationAndRadioInformationLatitude(rmcValue), readLocationAndRadioInformationLongitude(rmcValue), deviceType);

                                DstWatchStateValuesOnQW3599.addLocationAndRadioInformationValueTo(aValues, aHomeTimeValue);
                                DstWatchStateValuesOnQW3599.addLocationAndRadioInformationValueTo(aValues, rmcValueWithWT1);

                                DstWatchStateValuesOnQW3599.dumpOf(aValues);

                                aFinishCallback.run();
                            }
                        });
                        // Return here because aFinishCallback is run later inside onCreate.
                        // Falling through would run it a second time, before the radio values are
                        // added.
                        return;
                    }
                }

                aFinishCallback.run();
            }
        });
    }
}
