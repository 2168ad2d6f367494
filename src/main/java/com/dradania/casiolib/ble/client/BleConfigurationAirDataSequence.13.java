package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import java.util.Arrays;

public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;

    private volatile Looper mHandlerThreadLooper;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataSequenceResultInfo mResultInfo;

    /**
     * Fetched once, when the sequence is constructed.
     */
    private final AirData mAirData = CasioLib.getInstance().getAirData();
    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;
    /**
     * Volatile, unlike most of the other data holders.
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private NordicBleFirmVersion mNordicBleFirmVersion = null;
    /**
     * Replaced by each call to writeData.
     */
    private volatile Handler mCurrentHandler = null;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    public enum LogKind {
        DEBUG, WARNING
    }

    /**
     * Runs one transfer. It sets the pacing intervals, resets the result info, installs the
     * transfer-state handler and then issues the CCC request. The outcome reaches aCallback as a
     * WriteState.
     */
    private void writeData(WriteDataInfo writeDataInfo,
                           IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(),
                "writeData(). dataType=" + writeDataInfo.mDataType);
        int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                mGattClientService,
                CasioLibPrefs.AirDataIntervalTarget.General,
                CasioLibPrefs.AirDataIntervalAppState.Foreground);
        int sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                mGattClientService,
                CasioLibPrefs.AirDataIntervalTarget.General,
                CasioLibPrefs.AirDataIntervalAppState.Foreground);

        // The SOTB and STM intervals replace the general ones only when their preference says not
        // to share the general interval. All reads use the Foreground app state.
        if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT &&
                !CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService, CasioLibPrefs.AirDataIntervalTarget.SOTB)) {
            writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
            sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
        }
        if (writeDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT &&
                !CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService, CasioLibPrefs.AirDataIntervalTarget.STM)) {
            writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
            sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
        }
        logAirUpdate(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(),
                "writeData() > writeConvoyDataInterval=" + writeConvoyDataInterval +
                        ", sleepAfterCrcInterval=" + sleepAfterCrcInterval);

        // Initialize reporting information
        final WriteAirDataType dataType = writeDataInfo.mDataType;
        // Both watch-soft types report category 12, while every other type reports its own Drsp
        // categories. The listener below is still given the type's own categories.
        mResultInfo.startWriteAirData(
                (dataType != WriteAirDataType.WATCH_SOFT && dataType != WriteAirDataType.SOTB_WATCH_SOFT) ? dataType
                        .getDrspCategories() : (byte) 12);

        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeDataInfo
                .mDataType.getDrspCategories());

        // Executes processing when the Gatt Server is ready to receive data.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            // This flag is "true" during the first Drsp5 processing
            // in the data transfer.
            // It is necessary to distinguish the timing with a separated flag,
            // because the Drsp5 has three statuses which can represent
            // the suspension of data transfer.
            boolean isFirstDrsp5 = true;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WriteAirDataMessage.TRANSFER_STATE:
                        Drsp5Message drsp5Msg = new Drsp5Message(msg, writeDataInfo.mDataType);
                        logAirUpdate(LogKind.DEBUG, "1", writeDataInfo.mDataType
                                        .getGlobalType(),
                                "transfer-state Drsp5Message=" + drsp5Msg);
                        mResultInfo.countUpDrsp5Notification();

                        // Creating TransferInfo
                        WriteTransferInfo writeTransferInfo = new WriteTransferInfo(
                                writeDataInfo.mVersionInformation, drsp5Msg);

                        // Checking whether dialog is canceled or not.
                        boolean isNeedsCancel = true;

                        // Logging
                        logAirUpdate(LogKind.DEBUG, "2", dataType.getGlobalType(),
                                "transfer-state " + "drspCategory="
                                        + drsp5Msg.getDrspCategories()
                                        + " / sequenceNumber=" + drsp5Msg.getSequenceNumber()
                                        + " / status=" + drsp5Msg.getStatus());

                        // Checking END
                        if (drsp5Msg.getStatus() == 0x00) {
                            // Drops any queued transfer-state messages so that no second callback
                            // follows COMPLETED.
                            removeMessages(WriteAirDataMessage.TRANSFER_STATE);

                            // Logging for abnormal case
                            if (drsp5Msg.getSequenceNumber() != -1) {
                                logAirUpdate(LogKind.WARNING, "3", dataType
                                                .getGlobalType(),
                                        "After status was END, it received CRC. "
                                                + "sequenceNumber=" + drsp5Msg
                                                .getSequenceNumber());
                            }

                            // It received Ctrl Drsp5 lastly. Therefore, it is impossible for the watch to cancel.
                            writeTransferInfo.setWatchContinueState(true);

                            // Notifying setting information and transfer information to upper layer
                            aCallback.onWrite(WriteState.COMPLETED);
                            isNeedsCancel = true;
                        } else if (drsp5Msg.getStatus() == 0xff) {
                            // Creating "Ack Drsp5 message"
                            removeMessages(WriteAirDataMessage.TRANSFER_STATE);
                            writeTransferInfo.setWatchContinueState(true);
                            // The difference is cast to int before the division, so it must stay
                            // within int range. Example: total 2048 and 1024 untransmitted gives
                            // 1024 / 512 = 2 packets sent, and 2 % 4 + 1 = 3 as the next sequence
                            // number, which cycles through 1 to 4.
                            int writePacketCount = (int) (writeDataInfo.mTotalDataLength - mResultInfo
                                    .getUntransmittedByteCount()) / 512;
                            int nextSequenceNumber = writePacketCount % 4 + 1;

                            // Displaying dialog when SequenceNumber is zero (first packet)
                            if (nextSequenceNumber == 0 && writePacketCount == 0) {
                                if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                    // Reports WRITING at most once per write, and only for
                                    // DST_INFO.
                                    if (isFirstDrsp5) {
                                        isFirstDrsp5 = false;
                                        aCallback.onWrite(WriteState.WRITING);
                                    }
                                }
                            }
                        } else {
                            logAirUpdate(LogKind.WARNING, "4", dataType.getGlobalType(),
                                    "transfer-state status=" + drsp5Msg.getStatus());

                            // Canceling instruction from watch
                            removeMessages(WriteAirDataMessage.TRANSFER_STATE);
                            logAirUpdate(LogKind.WARNING, null, null, "WriteAirDataMessage.TRANSFER_STATE: CANCEL_ABNORMAL");
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            isNeedsCancel = true;
                        }
                        // Every branch above leaves this flag true, so any TRANSFER_STATE message
                        // clears a pending WATCH_CANCEL.
                        if (isNeedsCancel) {
                            // Removes processing of watch cancellation.
                            removeMessages(WriteAirDataMessage.WATCH_CANCEL);
                        }
                        break;
                    // This cancel path reports CANCEL_ABNORMAL directly. A TRANSFER_STATE handled
                    // earlier removes any pending WATCH_CANCEL, so this case only runs if it is
                    // still queued.
                    case WriteAirDataMessage.WATCH_CANCEL:
                        removeMessages(WriteAirDataMessage.WATCH_CANCEL);
                        logAirUpdate(LogKind.WARNING, null, null, "WriteAirDataMessage.WATCH_CANCEL: CANCEL_ABNORMAL");
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                }
            }
        };
        // Issued last, after the result info, listener categories and handler for this write are
        // in place.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Builds the DST payload from the rule file and the DST ID data, then writes it. On success it
     * advances to the next DST step.
     */
    private void writeDstData(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        // The level is narrowed to a signed byte before comparing with the M1 level. For example,
        // 0x50 stays 80, but 0xC8 becomes -56.
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.DST_INFO,
                "writeDstData() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // Below the M1 level, nothing is written. The watch is notified with reason 1 and the
        // sequence ends unsuccessfully.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.DST_VERSION.setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
        VersionInformation.DST_ID.setVersion(versionInformation, mDstIdVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mDstIdSetting.getDataLength() + 512L;
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
        byte[] dstIdDataByteArray = mDstIdData.getData();
        // Layout: bytes 0 to 511 hold the DST rules, padded with 0xff, and the DST ID data starts
        // at offset 512. This is why the total length above adds 512 to the ID setting's length.
        byte[] dstInfoDataByteArray = new byte[512 + dstIdDataByteArray.length];
        Arrays.fill(dstInfoDataByteArray, 0, 512, (byte) 0xff);

        DstRules dstRules1 = DstRules
                .loadDstRules(
                        mGattClientService,
                        AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        // An empty rule file aborts the sequence before any transfer starts.
        if (dstRules1.getSize() == 0) {
            logAirUpdate(LogKind.WARNING, null, null, "failed load dst_rule_2 file.");
            finish(false);
            return;
        }
        int writtenDataLength = 0;
        // Rules are packed back to back from offset 0 and must total at most 512 bytes. Rule bytes
        // past 511 would be overwritten by the ID data copied afterwards, or would overrun the
        // array.
        for (int ruleIndex = 0, ruleSize = dstRules1.getSize(); ruleIndex < ruleSize; ruleIndex++) {
            byte[] dstDataByteArray = dstRules1.getData(ruleIndex);
            System.arraycopy(dstDataByteArray, 0, dstInfoDataByteArray,
                    writtenDataLength, dstDataByteArray.length);
            writtenDataLength += dstDataByteArray.length;
        }

        // This copy must come after the rule loop so the ID block at 512 is the final content of
        // that region.
        System.arraycopy(dstIdDataByteArray, 0, dstInfoDataByteArray, 512,
                dstIdDataByteArray.length);
        writeDataInfo.mData = dstInfoDataByteArray;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-2",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeDstData() state=" + state);
                        // On success, the watch info takes the client's current remote value cache
                        // and is pushed to the service before the next step runs.
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            getWatchInfo(BleConfigurationAirDataSequence.this)
                                    .setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this)
                                    .updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // COMPLETED is the only state that continues to the next step. Every other
                        // state ends the sequence unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            advanceFromDstData(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Writes the map data with the map and time zone table versions. On success it advances past
     * the map step.
     */
    private void writeGpsMap(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.MAP,
                "writeGpsMap() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.MAP;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        // The map and time zone DST table versions both come from the same MapVersion.
        VersionInformation.MAP.setVersion(versionInformation, mMapVersion.getMapVersion());
        VersionInformation.TZ_DST_TBL.setVersion(versionInformation, mMapVersion.getTzDstTblVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        writeDataInfo.mData = mMapData.getData();

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-5",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeGpsMap() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            getWatchInfo(BleConfigurationAirDataSequence.this)
                                    .setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this)
                                    .updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Success advances past the map step. Any other state ends the sequence
                        // unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            advanceFromGpsMap(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Records the firmware step for the given part, then writes that part's version. The result is
     * left to aCallback.
     */
    private void writeNordicBleFirm(ConditionDataInfo aConditionDataInfo,
                                    NordicBleFirmVersion.DataType aDataType, IOnWriteCallback aCallback) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.NORDIC_BLE_FIRM,
                "writeNordicBleFirm() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.NORDIC_BLE_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        aDataType.getVersionInformation().setVersion(versionInformation,
                mNordicBleFirmVersion.getVersion(aDataType));
        writeDataInfo.mVersionInformation = versionInformation;

        // No payload, length or acceptors are supplied here. Only the version information and the
        // stored step carry this write.
        writeDataInfo.mTotalDataLength = 0;
        writeDataInfo.mAcceptor1 = 0;
        writeDataInfo.mAcceptor2 = 0;
        writeDataInfo.mData = new byte[0];

        logAirUpdate(LogKind.DEBUG, "2-3", null,
                "writeNordicBleFirm() nordicBleFirmVersion.DataType=" + aDataType);
        // Preferences are keyed by the connected watch's address, and the step is stored before
        // writing starts. It stays recorded even if the write then fails.
        CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());

        switch (aDataType) {
            case SOFT_DEVICE:
                prefs.setNordicBleFirmStep(1);
                // Saves the watch's current version from the unmodified condition info, not from
                // the edited copy.
                prefs.setNordicBleFirmWatchSoftDeviceVerForOldapp(VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(aConditionDataInfo.getVersionInformation()));
                break;
            case BOOTLOADER:
                prefs.setNordicBleFirmStep(2);
                break;
            case APPLICATION:
                prefs.setNordicBleFirmStep(3);
                break;
        }

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-3",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeNordicBleFirm() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            getWatchInfo(BleConfigurationAirDataSequence.this)
                                    .setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this)
                                    .updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Unlike the other writers, this one does not choose the next step. Every
                        // state is passed on to the caller.
                        aCallback.onWrite(state);
                    }
                });
    }

    /**
     * Writes the firmware version using the length and acceptors from its setting.
     */
    private void writeSonyFirm(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SONY_FIRM,
                "writeSonyFirm() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.SONY_FIRM.setVersion(versionInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSonyFirmSetting.getAcceptor2();
        // No byte array is supplied for this type. The length and acceptors come from the firmware
        // setting.
        writeDataInfo.mData = null;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeSonyFirm() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            getWatchInfo(BleConfigurationAirDataSequence.this)
                                    .setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this)
                                    .updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Success continues after the firmware step. Any other state ends the
                        // sequence unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            invokeContinueFromSonyFirm(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Writes the SOTB watch software version using the length and acceptors from its setting.
     */
    private void writeSotbWatchSoft(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SOTB_WATCH_SOFT,
                "writeSotbWatchSoft() battery level=" + CasioLibUtil.toHexString(b));

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        final byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(versionInformation,
                mSotbWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
        // No byte array is supplied for this type. writeData also picks the SOTB-specific
        // intervals for it and reports category 12.
        writeDataInfo.mData = null;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeSotbWatchSoft() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            getWatchInfo(BleConfigurationAirDataSequence.this)
                                    .setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this)
                                            .getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this)
                                    .updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Success continues the watch-soft path. Any other state ends the sequence
                        // unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Describes one write. The private constructor means it is only built by this class's writers.
     */
    public static class WriteDataInfo {

        // Type of data to write
        public WriteAirDataType mDataType;

        // Condition when starting writing
        public ConditionDataInfo mConditionDataInfo;

        // Data to write
        public byte[] mData;

        // Byte length of data to write
        public long mTotalDataLength;

        // Acceptor
        public int mAcceptor1;
        public int mAcceptor2;

        // Version at the writing is completed
        public byte[] mVersionInformation;

        private WriteDataInfo() {}
    }

    /**
     * Transfer info built for each Drsp5 message, with the version set expected after the write.
     */
    private static class WriteTransferInfo extends TransferInfo {
        /**
         * Initializes TransferInfo
         */
        public WriteTransferInfo(byte[] versionInformation, Drsp5Message drsp5Message) {
            super(versionInformation, drsp5Message);
        }
    }

    /**
     * Holds the message.what codes used by the write handler, so the two values must stay
     * distinct.
     */
    public record WriteAirDataMessage() {
        // Message from watch side
        public static final int TRANSFER_STATE = 1;

        // Used to determine whether setting dialog is notifying
        public static final int WATCH_CANCEL = 2;
    }

    public enum WriteState {
        WRITING, COMPLETED, CANCEL_NORMAL, CANCEL_ABNORMAL
    }

    /**
     * Called on the handler's looper thread for outcomes coming from the handler.
     */
    public interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

}
