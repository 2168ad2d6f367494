package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;

/**
 * The class of status transfer that performs necessary AirData writing when connecting BLE.
 */
public class BleConfigurationAirDataSequence {
    /**
     * Enable debug mode.
     */
    static final boolean DEBUG = false;

    /**
     * The AirData for watch software version to be written on the watch.
     * See {@link #nextFromWatchSoft(ConditionDataInfo)}
     */
    private WatchSoftVersion mWatchSoftVersion = null;
    /**
     * The AirData for watch software setting to be written on the watch.
     */
    private WatchSoftSetting mWatchSoftSetting = null;
    /**
     * The AirData for watch software data to be written on the watch.
     */
    private WatchSoftData mWatchSoftData = null;

    /**
     * The AirData for SOTB watch software version to be written on the watch.
     * See {@link #nextFromWatchSoft(ConditionDataInfo)}
     */
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    /**
     * The AirData for SOTB watch software setting to be written on the watch.
     */
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    /**
     * The AirData for STM watch software version to be written on the watch.
     * See {@link #nextFromSubWatchSoft(ConditionDataInfo)}
     */
    private StmWatchSoftVersion mStmWatchSoftVersion = null;
    /**
     * The AirData for STM watch software setting to be written on the watch.
     */
    private StmWatchSoftSetting mStmWatchSoftSetting = null;
    /**
     * The AirData for STM watch software data to be written on the watch.
     */
    private StmWatchSoftData mStmWatchSoftData = null;

    /**
     * The AirData for BLE firmware version to be written on the watch.
     * See {@link #nextFromWatchSoft(ConditionDataInfo)}
     */
    private BleFirmVersion  mBleFirmVersion  = null;
    /**
     * The AirData for BLE firmware setting to be written on the watch.
     */
    private BleFirmSetting  mBleFirmSetting  = null;
    /**
     * The AirData for BLE firmware data to be written to the watch.
     */
    private BleFirmData     mBleFirmData     = null;

    /**
     * The AirData for Nordic BLE firmware version to be written on the watch.
     * See {@link #nextFromWatchSoft(ConditionDataInfo)}.
     */
    private NordicBleFirmVersion mNordicBleFirmVersion = null;
    /**
     * The AirData for Nordic BLE firmware setting to be written on the watch.
     */
    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    /**
     * The AirData for swim firmware version to be written on the watch.
     * See {@link #nextFromSwimFirm(ConditionDataInfo)}.
     */
    private SwimFirmVersion mSwimFirmVersion = null;
    /**
     * The AirData for swim firmware setting to be written on the watch.
     */
    private SwimFirmSetting mSwimFirmSetting = null;
    /**
     * The AirData for swim firmware data to be written on the watch.
     */
    private SwimFirmData    mSwimFirmData    = null;

    /* ****************************************************************************************** */

    public enum LogKind {
        /**
         * Severity passed to the logging helpers alongside the step tag.
         */
        DEBUG,
        WARNING
    }

    /**
     * A null argument to onLoad means the condition data failed to load. Every step treats it as
     * fatal and ends the sequence without success.
     */
    public interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo aInfo);
    }

    /**
     * Each write reports its outcome through this single callback, and the caller decides whether
     * to advance or finish.
     */
    public interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

    /**
     * Only COMPLETED moves the sequence forward. Every onWrite handler here ends the sequence
     * without success on any other state, including WRITING.
     */
    public enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    /* ****************************************************************************************** */

    /**
     * Next step from sub watch software: GPS map data.
     */
    private void nextFromSubWatchSoft(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft()");
        // Drops the BLE firmware, Nordic BLE firmware and STM watch software AirData held from
        // earlier steps. The watch software and SOTB fields are left untouched here.
        mBleFirmVersion  = null;
        mBleFirmSetting  = null;
        mBleFirmData     = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        mStmWatchSoftVersion = null;
        mStmWatchSoftSetting = null;
        mStmWatchSoftData    = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-1-5", null, "nextFromSubWatchSoft() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                if (checkEnableAirDataForDeviceType(AirData.Type.MAP, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    /* Loading GPS map data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=true");
                    // The map load is triggered whenever the device type supports MAP, even if no
                    // update turns out to be needed.
                    triggerMapLoad(BleConfigurationAirDataSequence.this);

                    /* Determine GPS map update requirement. */
                    final boolean updateGpsMap = isMapUpdateNeeded(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() updateGpsMap=" + updateGpsMap);
                    // The three update branches share one rule. A manual connection always writes.
                    // A non-part-time auto connection writes only when updates are enabled for it,
                    // and otherwise falls back to a foreground update plus a reconnect
                    // notification. Any other connection sends the notification without the
                    // foreground update. Every path that does not write ends the sequence without
                    // success.
                    if (updateGpsMap) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isManualConnection=true");
                            /* Writing GPS map data. */
                            writeMap(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isAutoConnectOnNotPartime=true");
                            if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing GPS map data. */
                                writeMap(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
                                // Starts the foreground update before the reconnect notification
                                // is sent and before the sequence is finished.
                                runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                                invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.MAP, aConditionDataInfo);
                                // The sequence ends unsuccessfully even though an update is
                                // pending. The user is expected to reconnect for it.
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() else");
                            // Unlike the auto-connect branch, no foreground update is started
                            // here.
                            invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.MAP, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No map update is needed, so the sequence continues to the step after the
                        // map.
                        invokeContinueFromMap(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=false");
                    // Device types without MAP AirData skip straight to the step after the map.
                    invokeContinueFromMap(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                }
            }
        };

        // With no condition data supplied it is loaded and the callback runs when loading ends.
        // Otherwise the supplied data is reused and the callback runs at once on the caller's
        // thread.
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Next step from swim firmware: Nordic BLE firmware or BLE firmware.
     */
    private void nextFromSwimFirm(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm()");
        // Only the swim firmware AirData is dropped in this step.
        mSwimFirmVersion = null;
        mSwimFirmSetting = null;
        mSwimFirmData    = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-2", null, "nextFromSwimFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                // The Nordic BLE firmware check takes precedence, and BLE_FIRM is only considered
                // when the device type does not enable NORDIC_BLE_FIRM. Both branches, and the
                // case where neither is enabled, continue through advanceFromBleFirm().
                if (checkEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    /* Loading Nordic BLE firmware data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-3", AirData.Type.NORDIC_BLE_FIRM, "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    // The load is triggered before the update type is determined, and regardless
                    // of its result.
                    triggerNordicBleFirmLoad(BleConfigurationAirDataSequence.this);

                    /* Determine Nordic BLE firmware update requirement. */
                    final NordicBleFirmVersion.DataType updateNordicBleFirmDataType = getNordicBleFirmUpdateType(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                    logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() updateNordicBleFirmDataType=" + updateNordicBleFirmDataType);
                    if (updateNordicBleFirmDataType != null) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isManualConnection=true");
                            /* Writing Nordic BLE firmware data. */
                            runWriteNordicBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, updateNordicBleFirmDataType, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() writeNordicBleFirm completed state=" + aState);
                                    if (aState == WriteState.COMPLETED) {
                                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                    } else {
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                }
                            });
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing Nordic BLE firmware data. */
                                runWriteNordicBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, updateNordicBleFirmDataType, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aState) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() writeNordicBleFirm completed state=" + aState);
                                        if (aState == WriteState.COMPLETED) {
                                            advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                        } else {
                                            finishSequence(BleConfigurationAirDataSequence.this, false);
                                        }
                                    }
                                });
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                                runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                                // The notification names NORDIC_BLE_FIRM so the reconnect prompt
                                // refers to that data.
                                invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=false");
                            invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No Nordic update is needed, so the flow continues as if the firmware
                        // were already current.
                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                    }
                } else if (checkEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, getDeviceType(BleConfigurationAirDataSequence.this))) {
                    /* Reading BLE firmware data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    // The load is triggered before the update check, and regardless of its result.
                    triggerBleFirmLoad(BleConfigurationAirDataSequence.this);

                    /* Determine BLE firmware update requirement. */
                    final boolean updateBleFirm = isBleFirmUpdateNeeded(BleConfigurationAirDataSequence.this, aConditionDataInfo, false);
                    logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() updateBleFirm=" + updateBleFirm);
                    if (updateBleFirm) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isManualConnection=true");
                            /* Writing BLE firmware data. */
                            sendBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() writeBleFirm completed state=" + aState);
                                    if (aState == WriteState.COMPLETED) {
                                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                    } else {
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                }
                            });
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing BLE firmware data. */
                                sendBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aState) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() writeBleFirm completed state=" + aState);
                                        if (aState == WriteState.COMPLETED) {
                                            advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                        } else {
                                            finishSequence(BleConfigurationAirDataSequence.this, false);
                                        }
                                    }
                                });
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                                runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                                invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.BLE_FIRM, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() else");
                            invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.BLE_FIRM, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No BLE firmware update is needed, so the flow continues past the
                        // firmware step.
                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                    }
                } else {
                    // Device types with neither firmware AirData type enabled skip the firmware
                    // update entirely.
                    advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                }
            }
        };

        // Reuses the condition data if given, otherwise loads it first; see the matching branch in
        // nextFromSubWatchSoft().
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Next step from watch software: STM watch software, then the sub watch software step.
     */
    private void nextFromWatchSoft(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft()");
        // Drops the BLE firmware, Nordic BLE firmware, watch software and SOTB AirData. The STM
        // fields are kept, because this step may still write STM watch software.
        mBleFirmVersion  = null;
        mBleFirmSetting  = null;
        mBleFirmData     = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData    = null;
        mSotbWatchSoftVersion = null;
        mSotbWatchSoftSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-1-4", null, "nextFromWatchSoft() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                // Runs only after the update checks pass, either directly or once the BLE firmware
                // step finishes. It checks isUseStmWatchSoft() again when it runs, so if that is
                // false at that point it writes nothing and does not end the sequence.
                final Runnable next = new Runnable() {
                    @Override
                    public void run() {
                        if (getDeviceType(BleConfigurationAirDataSequence.this).isUseStmWatchSoft()) {
                            /* Write STM watch software data. */
                            writeStmWatchSoftData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        }
                    }
                };
                // Device types that do not use STM watch software go directly to the sub watch
                // software step.
                if (getDeviceType(BleConfigurationAirDataSequence.this).isUseStmWatchSoft()) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=true");
                    // Device types using STM watch software without STM_WATCH_SOFT AirData enabled
                    // also skip to the sub watch software step.
                    if (checkEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, getDeviceType(BleConfigurationAirDataSequence.this))) {
                        /* Loading STM watch software data. */
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=true");
                        triggerStmWatchSoftLoad(BleConfigurationAirDataSequence.this);

                        /* Determine STM watch software update requirement. */
                        final boolean updateStmWatchSoft = isStmWatchSoftUpdateNeeded(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() updateStmWatchSoft=" + updateStmWatchSoft);
                        if (updateStmWatchSoft) {
                            if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isManualConnection=true");
                                // For device types with this flag, the STM watch software write is
                                // deferred. The runnable is handed to the BLE firmware update,
                                // which gets to run before it.
                                if (getDeviceType(BleConfigurationAirDataSequence.this).isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
                                    /* write BLE firmware data before writing STM watch software data. */
                                    updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, aConditionDataInfo, next);
                                } else {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
                                    // Executes the processing of the next step.
                                    next.run();
                                }
                            } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isAutoConnectOnNotPartime=true");
                                if (checkEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
                                    // Same BLE-firmware-first rule as the manual branch, applied
                                    // once automatic updates are enabled for this connection type.
                                    if (getDeviceType(BleConfigurationAirDataSequence.this).isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
                                        /* write BLE firmware data before writing STM watch software data. */
                                        updateBleFirmBeforeWriteSoft(BleConfigurationAirDataSequence.this, aConditionDataInfo, next);
                                    } else {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
                                        // Executes the processing of the next step.
                                        next.run();
                                    }
                                } else {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
                                    // The foreground update is started before the notification and
                                    // before the sequence ends, as in the other steps.
                                    runUpdateAirDataOnForeground(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                                    invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.STM_WATCH_SOFT, aConditionDataInfo);
                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                }
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() else");
                                // Other connection types only get the reconnect notification, and
                                // the sequence ends without success.
                                invokeSendPleaseReconnectForAirDataUpdateNotification(BleConfigurationAirDataSequence.this, WriteAirDataType.STM_WATCH_SOFT, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            // No STM update is needed, so the sub watch software step follows,
                            // with the same condition data passed along.
                            invokeContinueFromSubWatchSoft(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        }
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=false");
                        invokeContinueFromSubWatchSoft(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=false");
                    invokeContinueFromSubWatchSoft(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                }
            }
        };

        // Reuses the condition data if given, otherwise loads it first; see the matching branch in
        // nextFromSubWatchSoft().
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }
}
