package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.util.CasioLibUtil;

public class BleConfigurationAirDataSequence {
    /** デバッグフラグ. */
    static final boolean DEBUG = false;

    /** 各 AirData のバージョン. @{ */
    private DstIdVersion mDstIdVersion = null;
    private MapVersion mMapVersion = null;
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    /** @} */

    /** 各 AirData セッティング. @{ */
    private DstIdSetting mDstIdSetting = null;
    private MapSetting mMapSetting = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    /** @} */

    /** 各 AirData データ. @{ */
    private DstIdData mDstIdData = null;
    private MapData mMapData = null;
    private CasioFirmData mCasioFirmData = null;
    /** @} */

    private final ConnectWatchClient mConnectWatchClient;
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * ログの種類.
     */
    public enum LogKind {
        /** デバッグ. */
        DEBUG,
        /** 警告. */
        WARNING
    }

    /**
     * 条件設定情報のロード完了イベントコールバック.
     */
    public interface IOnLoadConditionDataCallback {
        /**
         * ロード完了イベント.
         * @param conditionDataInfo ロードした条件設定情報. null の場合は失敗.
         */
        void onLoad(ConditionDataInfo conditionDataInfo);
    }

    /**
     * Casio ファームウェア更新.
     * <ol>
     *     <li>条件設定情報の確認</li>
     *     <li>Casio ファームウェアの更新が必要か確認</li>
     *     <li>手動接続か確認</li>
     *     <li>手動接続の場合、Casio ファームウェア書き込み</li>
     *     <li>自動接続の場合、裏/表で処理が違う</li>
     *     <li>.. 裏(非パートタイム接続)</li>
     *     <li>.... 裏OKがONの場合、Casio ファームウェア書き込み</li>
     *     <li>.... 裏OKがOFFの場合、フォアグラウンドでリトライし通知</li>
     *     <li>.. 表(パートタイム接続)</li>
     *     <li>.... 通知</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromSonyFirm(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm()");
        mSonyFirmVersion = null;
        mSonyFirmSetting = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-7", null, "nextFromSonyFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                if (checkEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=false");
                    invokeContinueFromCasioFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                    return;
                }
                triggerCasioFirmLoad(BleConfigurationAirDataSequence.this);
                // Casioファーム 更新要否判定
                final boolean updateCasioFirm = isCasioFirmUpdateNeeded(BleConfigurationAirDataSequence.this, conditionDataInfo);
                logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() updateCasioFirm=" + updateCasioFirm);
                if (updateCasioFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isManualConnection=true");
                        // Casioファーム 情報登録更新転送要求
                        writeCasioFirmware(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isAutoConnectOnNotPartime=true");
                        if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // Casioファーム 情報登録更新転送要求
                            writeCasioFirmware(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.CASIO_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() else");
                    // ユーザへ再接続を促す通知
                    invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.CASIO_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                } else {
                    invokeContinueFromCasioFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                    return;
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * SWIM ファームウェア更新.
     * <ol>
     *     <li>条件設定情報の確認</li>
     *     <li>SWIM ファームウェアの更新が必要か確認</li>
     *     <li>手動接続か確認</li>
     *     <li>手動接続の場合、SWIM ファームウェア書き込み</li>
     *     <li>自動接続の場合、裏/表で処理が違う</li>
     *     <li>.. 裏(非パートタイム接続)</li>
     *     <li>.... 裏OKがONの場合、SWIM ファームウェア書き込み</li>
     *     <li>.... 裏OKがOFFの場合、フォアグラウンドでリトライし通知</li>
     *     <li>.. 表(パートタイム接続)</li>
     *     <li>.... 通知</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromCasioFirm(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm()");
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-8", null, "nextFromCasioFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                if (checkEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableAirDataForDeviceType=false");
                    invokeContinueFromSwimFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                    return;
                }
                triggerSwimFirmLoad(BleConfigurationAirDataSequence.this);
                // SWIMファーム 更新要否判定
                final boolean updateSwimFirm = canUpdateSwimFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);

                logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() updateSwimFirm=" + updateSwimFirm);

                if (updateSwimFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isManualConnection=true");
                        // SWIMファーム 情報登録更新転送要求
                        writeSwimFirmData(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isAutoConnectOnNotPartime=true");
                        if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // SWIMファーム 情報登録更新転送要求
                            writeSwimFirmData(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SWIM_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() else");
                    // ユーザへ再接続を促す通知
                    invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SWIM_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                } else {
                    invokeContinueFromSwimFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                    return;
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * Sony ファームウェア更新.
     * @param conditionData 条件設定
     */
    private void nextFromGpsMap(final ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap()");
        mMapVersion = null;
        mMapSetting = null;
        mMapData = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, null, null, "nextFromGpsMap() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                if (checkEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=false");
                    invokeContinueFromSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                    return;
                }
                triggerSonyFirmLoad(BleConfigurationAirDataSequence.this);
                // Sonyファーム 更新要否判定
                final boolean updateSonyFirm = isSonyFirmUpdateNeeded(BleConfigurationAirDataSequence.this, conditionDataInfo);
                logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() updateSonyFirm" + updateSonyFirm);
                if (updateSonyFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isManualConnection=true");
                        // Sonyファーム 情報登録更新転送要求
                        runWriteSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isAutoConnectOnNotPartime=true");
                        if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // Sonyファーム 情報登録更新転送要求
                            runWriteSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SONY_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() else");
                    // ユーザへ再接続を促す通知
                    invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SONY_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                invokeContinueFromSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                return;
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * WatchSoft 更新.
     * <ol>
     *     <li>接続中は更新しないデバイスで接続中の場合は終了</li>
     *     <li>SOTB WatchSoft を使うかで更新対象が違う</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromDstData(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData()");
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        final boolean isConnecting = (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING);
        // 接続中は更新しないデバイスの場合は終了する
        if (mDeviceType.isNotUpdateAirDataWhileConnecting() && isConnecting) {
            logAirUpdate(LogKind.DEBUG, "2-1", null, "isNotUpdateAirDataWhileConnecting && isConnecting");
            finish(true);
            return;
        }

        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionData) {
                if (conditionData == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-3", null, "nextFromDstData() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getDeviceType(BleConfigurationAirDataSequence.this).isUseSotbWatchSoft()) {
                            writeSotbWatchSoftData(BleConfigurationAirDataSequence.this, conditionData);
                        } else {
                            startWatchSoftWrite(BleConfigurationAirDataSequence.this, conditionData);
                        }
                    }
                };

                if (getDeviceType(BleConfigurationAirDataSequence.this).isUseSotbWatchSoft()) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=true");
                    if (checkEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, getDeviceType(BleConfigurationAirDataSequence.this))) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                        invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                        return;
                    }

                    triggerSotbWatchSoftLoad(BleConfigurationAirDataSequence.this);
                    final boolean updateSotbWatchSoft = isSotbWatchSoftUpdateNeeded(BleConfigurationAirDataSequence.this, conditionData);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateSotbWatchSoft=" + updateSotbWatchSoft);
                    if (updateSotbWatchSoft) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, conditionData, runnable);
                            return;
                        }
                        if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                                updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, conditionData, runnable);
                                return;
                            }
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // フォアグラウンドでリトライ
                            runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, conditionData);
                            // ユーザへ再接続を促す通知
                            invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SOTB_WATCH_SOFT, conditionData);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        // ユーザへ再接続を促す通知
                        invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.SOTB_WATCH_SOFT, conditionData);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    } else {
                        invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                        return;
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=false");
                    if (checkEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, getDeviceType(BleConfigurationAirDataSequence.this))) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                        invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                        return;
                    }

                    triggerWatchSoftLoad(BleConfigurationAirDataSequence.this, conditionData);
                    final boolean updateWatchSoft = canUpdateWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateWatchSoft=" + updateWatchSoft);
                    if (updateWatchSoft) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, conditionData, runnable);
                            return;
                        }
                        if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                                updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, conditionData, runnable);
                                return;
                            }
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // フォアグラウンドでリトライ
                            runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, conditionData);
                            // ユーザへ再接続を促す通知
                            invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.WATCH_SOFT, conditionData);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        // ユーザへ再接続を促す通知
                        invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.WATCH_SOFT, conditionData);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    } else {
                        invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                        return;
                    }
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }
}
