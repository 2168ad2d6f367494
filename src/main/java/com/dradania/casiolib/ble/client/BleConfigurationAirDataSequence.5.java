package com.dradania.casiolib.ble.client;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.LogKind.DEBUG;

import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;
import java.util.Calendar;

/**
 * Gathers the version, setting and data files for each air-data type and decides, per kind of
 * connection, which of them the watch should receive. finish() releases what the sequence
 * registered.
 */
public class BleConfigurationAirDataSequence {

    private final ISequenceCallback mCallback;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final WatchInfo mWatchInfo;
    private final int mKindsOfConnection;

    private final DeviceType mDeviceType;

    private final WatchDataSequenceResultInfo mResultInfo;

    private boolean mAirDataUpdateCompletedAllResult = false;

    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
    private StmWatchSoftVersion mStmWatchSoftVersion = null;
    private StmWatchSoftSetting mStmWatchSoftSetting = null;
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;
    private SwimFirmVersion mSwimFirmVersion = null;
    private SwimFirmSetting mSwimFirmSetting = null;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;
    private volatile Looper mHandlerThreadLooper;

    public enum LogKind {
        DEBUG, WARNING,
    }

    public interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    /**
     * All checkUpdate methods follow the same order. Missing files give false, a forced type gives
     * true and skips the enable and version checks, a disabled setting gives false, then the
     * versions are compared.
     */
    private boolean checkUpdateSonyFirm(ConditionDataInfo conditionDataInfo) {
        if (mSonyFirmVersion == null || mSonyFirmSetting == null) {
            logAirUpdate(DEBUG, "2-1-6", null, "checkUpdateSonyFirm() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SONY_FIRM)) {
            logAirUpdate(DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is force update.");
            return true;
        }
        if (!mSonyFirmSetting.isEnable()) {
            logAirUpdate(DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSonyFirmVersion.getAppVersion();
        logAirUpdate(DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm()" +
            " ver watch=" + verInfoVersion + ", app=" + verFileVersion);
        // The watch must report a version above 0, but a file version of 0 is accepted. For
        // example, watch=0 and app=3 gives false, while watch=1 and app=0 passes on to the
        // comparison below.
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm() invalid version data.");
            return false;
        }
        // An update happens only when the app file is strictly newer. Watch=5, app=5 gives false;
        // watch=5, app=6 gives true.
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateSotbWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mSotbWatchSoftVersion == null || mSotbWatchSoftSetting == null) {
            logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SOTB_WATCH_SOFT)) {
            logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is force update.");
            return true;
        }
        if (!mSotbWatchSoftSetting.isEnable()) {
            logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSotbWatchSoftVersion.getAppVersion();
        logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateStmWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mStmWatchSoftVersion == null || mStmWatchSoftSetting == null) {
            logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.STM_WATCH_SOFT)) {
            logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is force update.");
            return true;
        }
        if (!mStmWatchSoftSetting.isEnable()) {
            logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mStmWatchSoftVersion.getAppVersion();
        logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateSwimFirm(ConditionDataInfo conditionDataInfo) {
        if (mSwimFirmVersion == null || mSwimFirmSetting == null) {
            logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SWIM_FIRM)) {
            logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is force update.");
            return true;
        }
        if (!mSwimFirmSetting.isEnable()) {
            logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSwimFirmVersion.getAppVersion();
        logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        // Unlike the other checks, a watch version of 0 counts as valid here. So watch=0, app=1
        // updates the swim firmware, whereas the same numbers give false elsewhere.
        if (verInfoVersion < 0 || verFileVersion < 0) {
            logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(DEBUG, "2-1-8", null, "checkUpdateSwimFirm() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
            logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() nothing data.");
            return false;
        }
        boolean isForceUpdate = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.WATCH_SOFT);
        // On kind-of-connection 5 the force flag is ignored, and the enable and version checks
        // below still decide.
        if (isForceUpdate) {
            // kind-of-connection 5: reconnect return setting
            if (mKindsOfConnection != 5) {
                logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update.");
                return true;
            } else {
                logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update," +
                    " kind-of-connection is reconnect return setting.");
            }
        }
        if (!mWatchSoftSetting.isEnable()) {
            logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is disable.");
            return false;
        }
        // The protect-area version and the assets version are only logged. The decision uses only
        // the rewritable watch version and the file version.
        int verInfoVersionOfProtect = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mWatchSoftVersion.getAppVersion();
        String verAssets = AirDataConfig.WatchSoftFiles.WatchSoft.getAssetsVersion(mGattClientService, true, mDeviceType);
        logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() protect-ver=" + verInfoVersionOfProtect +
            ", ver watch=" + verInfoVersion + ", app=" + verFileVersion + ", assets=" + verAssets);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(DEBUG, "2-1-3", null, "checkUpdateWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private void finish(boolean result) {

        logAirUpdate(DEBUG, null, null, "finish()");

        // Quitting the looper first drops messages still queued on the handler thread, so no
        // pending step runs while listeners and the token are being removed.
        mHandlerThreadLooper.quit();

        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        // The token is cleared after release so it is released only once.
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        // The caller is told the result before the completed-all notifications go out.
        mCallback.onFinish(result);
        // Both overloads are sent for the same device. The second carries the result, which stays
        // false unless it is set to true.
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice(), getAirDataUpdateCompletedAllResult());

    }
    private boolean getAirDataUpdateCompletedAllResult() {
        return mAirDataUpdateCompletedAllResult;
    }

    /**
     * True only for kinds 13 and 14.
     */
    private boolean isAutoConnectOnNotPartime() {
        if (mKindsOfConnection == 14) return true;
        if (mKindsOfConnection == 13) return true;
        return false;
    }

    /**
     * Covers the kinds in isAutoConnectOnNotPartime() plus kind 3.
     */
    private boolean isAutoTimeConnection() {
        if (mKindsOfConnection == 3) return true;
        if (mKindsOfConnection == 14) return true;
        if (mKindsOfConnection == 13) return true;
        return false;
    }

    /**
     * Wraps AirData.isEnableAirDataForDeviceType() and only adds a log line when the type is not
     * allowed for the device type.
     */
    private static boolean isEnableAirDataForDeviceType(Type airDataType, DeviceType deviceType) {
        if (AirData.isEnableAirDataForDeviceType(airDataType, deviceType)) {
            return true;
        }
        logAirUpdate(DEBUG, null, airDataType, "isEnableAirDataForDeviceType() return false." +
            " airDataType=" + airDataType + ", deviceType=" + deviceType);
        return false;
    }

    /**
     * An update is allowed only while the app is in the foreground and the connection token was
     * not taken from the app setting. Either one failing blocks it.
     */
    private boolean isEnableUpdateForAutoConnectOnNotParttime() {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean lockFromAppSetting = mConnectWatchClient.isGetConnectionProcessTokenFromAppSetting();
        logAirUpdate(DEBUG, null, null, "isEnableUpdateForNotPartTime()" +
            " isApplicationInForeground=" + isApplicationInForeground + ", lockFromAppSetting=" + lockFromAppSetting);
        if (!isApplicationInForeground) return false;
        if (lockFromAppSetting) return false;
        return true;
    }

    /**
     * Kinds 0, 1, 5, 9, 10 and 128 count as manual. Any other value is not manual.
     */
    private boolean isManualConnection() {
        if (mKindsOfConnection == 0) return true;
        if (mKindsOfConnection == 1) return true;
        if (mKindsOfConnection == 5) return true;
        if (mKindsOfConnection == 9) return true;
        if (mKindsOfConnection == 10) return true;
        if (mKindsOfConnection == 128) return true;
        return false;
    }

    private boolean isNoonTimeOnLocalTime() {
        // The hour comes from TimeCorrectInfo's calendar, not directly from the system clock.
        int hour = TimeCorrectInfo.getInstance().currentCalendar().get(Calendar.HOUR_OF_DAY);
        // The window is 9:00 up to but not including 21:00. For example, 8:59 and 21:00 both give
        // false, and 20:59 gives true.
        return ((9 <= hour) && (hour < 21));
    }

    /**
     * All or nothing: the fields are set only when version, setting and data all load. Any null
     * returns early and leaves the earlier field values unchanged.
     */
    private void loadBleFirmFiles() {

        GattClientService gattClientService = mGattClientService;
        DeviceType deviceType = mDeviceType;

        BleFirmVersion bleFirmVersion = BleFirmVersion.load(gattClientService, deviceType);
        if (bleFirmVersion == null) {
            return;
        }

        // isUsePreset() from the version file selects the source for the setting, the directory
        // and the data. All three therefore come from the same place.
        BleFirmSetting bleFirmSetting = BleFirmSetting.load(gattClientService,
                bleFirmVersion.isUsePreset(), deviceType);
        if (bleFirmSetting == null) {
            return;
        }

        // The directory is used only for the log line. BleFirmData.load() is given the same flags
        // rather than this path.
        File saveDirBleFirm = AirDataConfig.BleFirmwareDataFiles.BleFirm
                .getLocalDir(gattClientService, bleFirmVersion.isUsePreset(), deviceType);
        logAirUpdate(DEBUG, null, null, "loadBleFirmFiles() usePreset=" + bleFirmVersion.isUsePreset()
                + ", path=" + saveDirBleFirm.getPath() + "/" + bleFirmSetting.getFileName());
        BleFirmData bleFirmData = BleFirmData.load(gattClientService,
                bleFirmVersion.isUsePreset(), deviceType, bleFirmSetting.getFileName());
        if (bleFirmData == null) {
            return;
        }

        // The three fields are assigned together, so either all of them are replaced or none are.
        mBleFirmVersion = bleFirmVersion;
        mBleFirmSetting = bleFirmSetting;
        mBleFirmData = bleFirmData;
    }

    /** CASIOファーム更新用ファイルをロードする
     */
    private void loadCasioFirmFiles() {

        GattClientService gattClientService = mGattClientService;
        DeviceType deviceType = mDeviceType;

        CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(gattClientService, deviceType);
        if (casioFirmVersion == null) {
            return;
        }

        // The setting, directory and data all follow the version file's isUsePreset(), so they are
        // read from the same source.
        CasioFirmSetting casioFirmSetting = CasioFirmSetting.load(gattClientService,
                    casioFirmVersion.isUsePreset(), deviceType);
        if (casioFirmSetting == null) {
            return;
        }

        File saveDirCasioFirm = AirDataConfig.GpsFirmwareDataFiles.CasioFirm
                .getLocalDir(gattClientService, casioFirmVersion.isUsePreset(), deviceType);
        logAirUpdate(DEBUG, null, null, "loadCasioFirmFiles() usePreset=" + casioFirmVersion.isUsePreset()
                + ", path=" + saveDirCasioFirm.getPath() + "/" + casioFirmSetting.getFileName());
        CasioFirmData casioFirmData = CasioFirmData.load(gattClientService,
                casioFirmVersion.isUsePreset(), deviceType, casioFirmSetting.getFileName());
        if (casioFirmData == null) {
            return;
        }

        // The three fields are assigned only after every load succeeded. A null at any step keeps
        // the previous values.
        mCasioFirmVersion = casioFirmVersion;
        mCasioFirmSetting = casioFirmSetting;
        mCasioFirmData = casioFirmData;
    }


}
