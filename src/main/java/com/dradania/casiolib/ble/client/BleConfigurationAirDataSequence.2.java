package com.dradania.casiolib.ble.client;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.util.List;
import java.util.Set;

public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;

    public enum LogKind {
        DEBUG,
        WARNING
    }

    public enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    /**
     * Volatile, so a looper set on one thread is seen by callbacks that may run on another.
     */
    private volatile Looper mHandlerThreadLooper;

    private NordicBleFirmVersion mNordicBleFirmVersion = null;

    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final WatchInfo mWatchInfo;

    private final CasioLibUtil.DeviceType mDeviceType;

    private final int mKindsOfConnection;

    private final ISequenceCallback mCallback;

    public interface IOnLoadConditionDataCallback {

        void onLoad(ConditionDataInfo data);

    }

    public interface IOnWriteCallback {

        void onWrite(WriteState state);

    }

    public interface ICheckUpdateCallback {

        void onFinish(Set<AirData.Type> airDataTargets);

    }

    public void writeWatchSetting() {
        // Without the features service nothing can be written. The sequence finishes with false
        // right away and no token is requested.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null, "writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }
        // Only this kind of connection may write the watch setting
        if (mKindsOfConnection != 5) {
            logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() no update. kinds of connection is not target.");
            // The limit is cleared here too, so a value left from this call cannot lead to a write
            // on a later call.
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }
        final WatchInfo.TimeDataType timeDataType = WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA;
        final long writeLimitTime = mWatchInfo.getTime(timeDataType);
        final long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The write limit is cleared before it is compared, so a stored limit allows at most one
        // attempt. Any later call reads 0 and ends with no update.
        mWatchInfo.setTime(timeDataType, 0L);
        final LogKind kind = LogKind.DEBUG;
        logAirUpdate(kind, null, null, "writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + currentTime);
        // A limit earlier than the corrected current time means the window has passed. For
        // example, limit 1000 against current 1500 finishes with false.
        if (writeLimitTime < currentTime) {
            logAirUpdate(kind, null, null, "writeWatchSetting() no update.");
            mCallback.onFinish(false);
            return;
        }
        logAirUpdate(kind, null, null, "writeWatchSetting() post");
        // Nothing below runs until the connection process token is granted.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            public void run(final ConnectWatchClient.ConnectionProcessToken token) {
                logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() run");
                // The token, handler thread, air data interface and listener are all set up before
                // writeAirData starts.
                mConnectionProcessToken = token;
                initializeSequence();
                final HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
                handlerThread.start();
                mHandlerThreadLooper = handlerThread.getLooper();
                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                writeAirData(new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        // Any state other than COMPLETED, including both cancel kinds, finishes
                        // the sequence as not completed.
                        finishSequence(state == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    private boolean checkUpdateNordicBleFirm(final ConditionDataInfo info, final NordicBleFirmVersion.DataType dataType) {
        final LogKind kind = LogKind.DEBUG;
        logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() dataType=" + dataType);
        // Version and setting must both be present. If either is null the result is false, even
        // when forced.
        if (mNordicBleFirmVersion != null && mNordicBleFirmSetting != null) {
            final List<AirData.Type> forceUpdateAirDataTypes = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
            final AirData.Type nordicBleFirmType = AirData.Type.NORDIC_BLE_FIRM;
            final boolean forceUpdate = forceUpdateAirDataTypes.contains(nordicBleFirmType);
            final NordicBleFirmSetting.DataType settingDataType = dataType.getSettingDataType();
            final RemoteCasioWatchFeaturesService.VersionInformation versionInformation = dataType.getVersionInformation();
            final boolean settingEnable = mNordicBleFirmSetting.isEnable(settingDataType);
            logAirUpdate(kind, "2-3", null,
                    "checkUpdateNordicBleFirm() forceUpdate=" + forceUpdate + ", settingEnable=" + settingEnable);
            // Forcing overrides a disabled setting. Without it, a disabled type ends the check
            // before any version is read.
            if (!forceUpdate && !settingEnable) {
                return false;
            }
            final int watchVersion = versionInformation.getVersion(info.getVersionInformation());
            final int appVersion = mNordicBleFirmVersion.getVersion(dataType);
            logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() ver watch=" + watchVersion + ", app=" + appVersion);
            // Unless forced, a watch version of 0 or below, or a negative app version, counts as
            // invalid. An app version of 0 is still accepted.
            if (!forceUpdate && (watchVersion <= 0 || appVersion < 0)) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() invalid version data.");
                return false;
            }
            // Only a strictly newer app version is written. Watch 3 with app 3 gives no update,
            // while watch 3 with app 4 does. Forcing skips this check and the one above.
            if (!forceUpdate && watchVersion >= appVersion) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() no update.");
                return false;
            }
            final File localDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(mGattClientService,
                    mNordicBleFirmVersion.isUsePreset(), mDeviceType);
            logAirUpdate(kind, null, null,
                    "checkUpdateNordicBleFirm() usePreset=" + mNordicBleFirmVersion.isUsePreset() + ", path="
                    + localDir.getPath() + "/" + mNordicBleFirmSetting.getFileName(settingDataType));
            // The firmware file must load even when forced. A missing file always gives false.
            if (NordicBleFirmData.load(mGattClientService, mNordicBleFirmVersion.isUsePreset(), mDeviceType,
                    mNordicBleFirmSetting.getFileName(settingDataType)) == null) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() data is null.");
                return false;
            }
            // A soft device update also needs the additional-info setting and its own data file.
            // Both are chosen by the watch's BLE_ADDITIONAL_INFO2 version.
            if (dataType == NordicBleFirmVersion.DataType.SOFT_DEVICE) {
                final NordicBleFirmOldapSetting oldapSetting = NordicBleFirmOldapSetting.load(mGattClientService,
                        mNordicBleFirmVersion.isUsePreset(), mDeviceType);
                if (oldapSetting == null) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() setting is null.");
                    return false;
                }
                final int additionalInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(info.getVersionInformation());
                if (!forceUpdate && !oldapSetting.isEnable(additionalInfoVersion)) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() setting is disable.");
                }
                if (NordicBleFirmData.load(mGattClientService, mNordicBleFirmVersion.isUsePreset(), mDeviceType,
                        oldapSetting.getFileName(additionalInfoVersion)) == null) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() oldap data is null.");
                    return false;
                }
            }
            logAirUpdate(kind, "2-3", nordicBleFirmType, "checkUpdateNordicBleFirm() return true.");
            return true;
        }
        logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() nothing data.");
        return false;
    }

    /**
     * The new looper replaces any stored one. The listener stays registered only while the version
     * information is being read.
     */
    private void checkUpdate(final ICheckUpdateCallback callback) {
        final HandlerThread handlerThread = new HandlerThread("configuration-airdata-checkupdate-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        loadOnlyVersionInformation(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo data) {
                // The looper is quit and the listener removed before the targets are computed, so
                // the thread ends once the version data has arrived.
                mHandlerThreadLooper.quit();

                mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

                final Set<AirData.Type> airDataTargets = getAirDataTargets(data);
                callback.onFinish(airDataTargets);
            }
        });
    }

    private void notifyAirDataProgress(final AirData.Type type, final int progress, final boolean canceled) {
        // Every progress call is logged, DST info included, even though DST info is not passed on.
        logAirUpdate(LogKind.DEBUG, null, type, "notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        // DST info progress is not reported
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), type, progress, canceled);
        }
    }

} // end of class
