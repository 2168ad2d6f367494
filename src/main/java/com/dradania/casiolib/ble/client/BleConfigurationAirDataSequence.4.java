package com.dradania.casiolib.ble.client;

import android.os.Handler;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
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
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BLE Configuration Air-Data(デバイス個別アップデート)シーケンス制御.
 */
public class BleConfigurationAirDataSequence {


    static final boolean DEBUG = false;

    /**
     * ログ種別.
     */
    public enum LogKind {
        DEBUG,
        WARNING
    }

    private final ConnectWatchClient mConnectWatchClient;

    private final CasioLibUtil.DeviceType mDeviceType;

    private volatile Handler mCurrentHandler = null;

    private final AirData mAirData = CasioLib.getInstance().getAirData();

    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;

    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;

    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    private StmWatchSoftVersion mStmWatchSoftVersion = null;
    private StmWatchSoftSetting mStmWatchSoftSetting = null;

    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;

    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;

    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;

    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    private NordicBleFirmVersion mNordicBleFirmVersion = null;
    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    private SwimFirmVersion mSwimFirmVersion = null;
    private SwimFirmSetting mSwimFirmSetting = null;
    private SwimFirmData mSwimFirmData = null;


    /**
     * エアデータリクエストチェック完了時に呼ばれるコールバック用.
     */
    public interface ICheckUpdateCallback {

        /**
         * エアデータリクエストチェックが完了した時点で呼ばれる.<br>
         * @param aAirDataTypes 更新アップデート要求のあるAirDataTypes.
         */
        void onFinish(Set<AirData.Type> aAirDataTypes);
    }

    /**
     * BLE Configurationを利用した書き込み完了時に呼び出されるコールバック用.
     */
    public interface IOnWriteCallback {

        /**
         * 更新完了時に呼び出される.<br>
         * @param aState WriteState.
         */
        void onWrite(final WriteState aState);
    }


    /**
     * エアデータの更新要否チェックを行う.
     *
     * @param aInfo エアデータリクエスト情報.
     * @return 更新対象のAirData.TypeのSet
     */
    private Set<AirData.Type> checkUpdateAirDataTarget(final BleConfigurationAirDataSequence.ConditionDataInfo aInfo) {

        logAirUpdate(LogKind.DEBUG, "1", null, "checkUpdateAirDataTarget() aInfo=" + aInfo + " mDeviceType=" + mDeviceType);

        // A HashSet is returned, so the order of the checks below carries no meaning for the
        // caller; any write order has to be decided elsewhere.
        Set<AirData.Type> enabledTypes = new HashSet<>();
        // A missing request or device type yields an empty set, never null, so callers can iterate
        // the result without a null check.
        if ((aInfo == null) || (mDeviceType == null)) {
            // 対象データなし
            return enabledTypes;
        }

        // This guard returns before any type is examined, so when it applies not even DST_INFO or
        // MAP is offered for update.
        if(mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate() && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT)){
            // ウォッチソフトがNOT_ERASE状態の場合は更新対象なし
            return enabledTypes;
        }

        // Each block below follows the same order: load the files into the fields, run the check
        // that reads those fields, then null them. The check methods treat null fields as "no
        // data" and return false, so loading must come first. Clearing afterwards keeps one type's
        // loaded data from outliving this call.
        if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
            loadDstDataFiles();
            boolean isUpdateDst = checkUpdateDstData(aInfo);
            if (isUpdateDst) {
                enabledTypes.add(AirData.Type.DST_INFO);
            }
            mDstIdVersion = null;
            mDstIdSetting = null;
            mDstIdData = null;
        }
        // SOTB_WATCH_SOFT and WATCH_SOFT are exclusive for a device type, so at most one of them
        // can appear in the result.
        if (mDeviceType.isUseSotbWatchSoft()) {
            if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                loadSotbWatchSoftFiles();
                boolean isUpdateSotbWatchSoft = checkUpdateSotbWatchSoft(aInfo);
                if (isUpdateSotbWatchSoft) {
                    enabledTypes.add(AirData.Type.SOTB_WATCH_SOFT);
                }
                mSotbWatchSoftVersion = null;
                mSotbWatchSoftSetting = null;
            }
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                // Unlike the other loaders, the watch soft loader receives the request info.
                loadWatchSoftFiles(aInfo);
                boolean isUpdateWatchSoft = checkUpdateWatchSoft(aInfo);
                if (isUpdateWatchSoft) {
                    enabledTypes.add(AirData.Type.WATCH_SOFT);
                }
                // ClearWatchSoftData
                mWatchSoftVersion = null;
                mWatchSoftSetting = null;
                mWatchSoftData = null;
            }
        }

        if (mDeviceType.isUseStmWatchSoft()) {
            if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
                loadStmWatchSoftFiles();
                boolean isUpdateStmWatchSoft = checkUpdateStmWatchSoft(aInfo);
                if (isUpdateStmWatchSoft) {
                    enabledTypes.add(AirData.Type.STM_WATCH_SOFT);
                }
                mStmWatchSoftVersion = null;
                mStmWatchSoftSetting = null;
            }
        }

        // NORDIC_BLE_FIRM and BLE_FIRM are likewise exclusive. The Nordic check signals an update
        // by returning a non-null version rather than true.
        if (mDeviceType.isUseNordicBleFirmAirData()) {
            if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                loadNordicBleFirmFiles();
                NordicBleFirmVersion updateNordicBleFirm = checkUpdateNordicBleFirm(aInfo);
                if (updateNordicBleFirm != null) {
                    enabledTypes.add(AirData.Type.NORDIC_BLE_FIRM);
                }
                mNordicBleFirmVersion = null;
                mNordicBleFirmSetting = null;
            }
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                loadBleFirmFiles();
                // The flag is taken from the same setting that checkUpdateBleFirm compares it
                // against, so that method's mismatch guard never rejects this call. When the flag
                // is true, the version comparison is skipped.
                boolean isBeforeWatchSoft = (mBleFirmSetting != null) && mBleFirmSetting.isWriteBeforeWatchSoft();
                boolean isUpdateBleFirm = checkUpdateBleFirm(aInfo, isBeforeWatchSoft);
                if (isUpdateBleFirm) {
                    enabledTypes.add(AirData.Type.BLE_FIRM);
                }
                // ClearBleFirmData
                mBleFirmVersion = null;
                mBleFirmSetting = null;
                mBleFirmData = null;
            }
        }

        if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
            loadGpsMapFiles();
            boolean isUpdateGpsMap = checkUpdateGpsMap(aInfo);
            if (isUpdateGpsMap) {
                enabledTypes.add(AirData.Type.MAP);
            }
            // ClearMapData
            mMapVersion = null;
            mMapSetting = null;
            mMapData = null;
        }

        if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
            loadSonyFirmFiles();
            boolean isUpdateSonyFirm = checkUpdateSonyFirm(aInfo);
            if (isUpdateSonyFirm) {
                enabledTypes.add(AirData.Type.SONY_FIRM);
            }
            // ClearSonyFirmData
            mSonyFirmVersion = null;
            mSonyFirmSetting = null;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
            loadCasioFirmFiles();
            boolean isUpdateCasioFirm = checkUpdateCasioFirm(aInfo);
            if (isUpdateCasioFirm) {
                enabledTypes.add(AirData.Type.CASIO_FIRM);
            }
            // ClearCasioFirmData
            mCasioFirmVersion = null;
            mCasioFirmSetting = null;
            mCasioFirmData = null;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
            loadSwimFirmFiles();
            boolean isUpdateSwimFirm = checkUpdateSwimFirm(aInfo);
            if (isUpdateSwimFirm) {
                enabledTypes.add(AirData.Type.SWIM_FIRM);
            }
            // ClearSwimFirmData
            mSwimFirmVersion = null;
            mSwimFirmSetting = null;
            mSwimFirmData = null;
        }
        return enabledTypes;
    }

    /**
     * BLE_FIRMの更新要否をチェックする.
     */
    private boolean checkUpdateBleFirm(final BleConfigurationAirDataSequence.ConditionDataInfo aInfo, final boolean aIsBeforeWatchSoft) {

        if ((mBleFirmVersion == null) || (mBleFirmSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() nothing data.");
            return false;
        }

        // Force update is tested before the enable flag and the versions. A forced type is
        // therefore reported even when its setting is disabled or the watch is already up to date;
        // the other check methods behave the same way.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM)) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() setting is force update.");
            return true;
        }

        // A mismatch means this call is for the other write phase, so the firmware is not reported
        // from it.
        if (mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        // ウォッチソフト前の書き込みでない場合のみバージョンを比較する
        if(!aIsBeforeWatchSoft){

            int majorBleFirmVer = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion(aInfo.getVersionInformation());
            int majorAppBleFirmVer = mBleFirmVersion.getAppVersion();
            logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() ver watch=" + majorBleFirmVer + ", app=" + majorAppBleFirmVer);
            // A watch version of 0 counts as invalid here, while an app version of 0 is accepted.
            if ((majorBleFirmVer <= 0) || (majorAppBleFirmVer < 0)) {

                logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() invalid version data."); // 無効
                return false;
            }

            // An update is needed only when the watch is strictly older. Watch 3, app 5 gives
            // true; watch 5, app 5 gives false.
            if (majorBleFirmVer >= majorAppBleFirmVer) {
                logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() no update.");
                return false;
            }

        }

        // Here the enable flag is checked after the version comparison, whereas the other checks
        // test it first. The result is the same, because both paths return false.
        if (!mBleFirmSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() setting is disable.");
            return false;
        }

        logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() return true.");
        return true;
    }


    /**
     * CASIO_FIRMの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateCasioFirm(final ConditionDataInfo aInfo) {
        if ((mCasioFirmVersion == null) || (mCasioFirmSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() nothing data.");
            return false;
        }

        final List<AirData.Type> forceUpdateList = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
        if (forceUpdateList.contains(AirData.Type.CASIO_FIRM)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null,"checkUpdateCasioFirm() setting is force update.");
            return true;
        }
        if (!mCasioFirmSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null,"checkUpdateCasioFirm() setting is disable.");
            return false;
        }

        int watchCasioFirmVer = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion(aInfo.getVersionInformation());
        int appCasioFirmVer = mCasioFirmVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() ver watch=" + watchCasioFirmVer + ", app=" + appCasioFirmVer);
        // As with BLE_FIRM, a watch version of 0 is rejected, and the watch must be strictly below
        // the app version for an update.
        if ((watchCasioFirmVer <= 0) || (appCasioFirmVer < 0)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        if(watchCasioFirmVer >= appCasioFirmVer)          {
            logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * DSTデータの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateDstData(final ConditionDataInfo aInfo) {
        if ((mDstIdVersion == null) || (mDstIdSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() nothing data.");
            return false;
        }

        final List<AirData.Type> forceUpdateList = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
        if (forceUpdateList.contains(AirData.Type.DST_INFO)) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is force update.");
            return true;
        }
        if (!mDstIdSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is disable.");
            return false;
        }


        // 特定機種ではウォッチソフトのバージョン状態を確認する
        if (mDeviceType == CasioLibUtil.DeviceType.GD_B500 || mDeviceType == CasioLibUtil.DeviceType.WS_B1000|| mDeviceType == CasioLibUtil.DeviceType.GMD_B300|| mDeviceType == CasioLibUtil.DeviceType.F_B100W) {

            // On the listed models, when both the rewritable and the protected watch soft versions
            // read 1, no DST update is offered, whatever the DST versions say.
            int watchSoftDataVer = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aInfo.getVersionInformation());
            int watchSoftProtectVer = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aInfo.getVersionInformation());

            if ((watchSoftDataVer == 0x1) && (watchSoftProtectVer == 0x1)) {

                logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() return false. deviceType=" + mDeviceType + ", protectVersion=" + watchSoftProtectVer + ", watchVer=" + watchSoftDataVer);
                return false;
            }
        }

        // For device types that skip the DST ID, only the DST version decides, and an invalid DST
        // ID is then ignored.
        boolean checkDstId = !mDeviceType.isNoCheckAirDataVersionDstId();

        int watchDstVer = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(aInfo.getVersionInformation());
        // The app DST version comes from the shared AirData DST info, not from the loaded
        // mDstIdVersion; only the DST ID uses the loaded file.
        int appDstVer = mAirData.getDstInfo().getDstVersion().getWatchVersion();

        int watchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aInfo.getVersionInformation());
        int appDstId = mDstIdVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch=" + watchDstVer + ", app=" + appDstVer + ", dst-id watch=" + watchDstId + ", app=" + appDstId);
        // Unlike the firmware checks, 0 is a valid DST version and DST ID; only negative values
        // are rejected.
        if ((watchDstVer < 0) || (appDstVer < 0) || (checkDstId && (watchDstId < 0))  || (checkDstId && (appDstId < 0))) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() invalid version data.");
            return false;
        }

        // An update is needed if either value is behind. For example, DST version watch 4 and app
        // 4 with DST ID watch 2 and app 3 gives true. With the ID check off, the same numbers give
        // false.
        if ((watchDstVer >= appDstVer) && (!checkDstId || (watchDstId >= appDstId))) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }




    /**
     * GPS-MAPデータの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateGpsMap(final ConditionDataInfo aInfo) {
        if ((mMapVersion == null) || (mMapSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() nothing data.");
            return false;
        }

        if(CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.MAP)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is force update.");
            return true;
        }
        if (!mMapSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is disable.");
            return false;
        }

        int watchMapVer = RemoteCasioWatchFeaturesService.VersionInformation.MAP.getVersion(aInfo.getVersionInformation());
        int appMapVer = mMapVersion.getMapVersion();

        int watchTzDstVer = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.getVersion(aInfo.getVersionInformation());
        int appTzDstVer = mMapVersion.getTzDstTblVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() map-ver watch=" + watchMapVer + ", app=" +appMapVer + ", tz-dst-tbl-ver watch=" + watchTzDstVer + ", app=" + appTzDstVer);
        // A negative value on either side for either table suppresses the update entirely, even if
        // the other table is behind.
        if ((watchMapVer < 0) || (appMapVer < 0) || (watchTzDstVer < 0) || (appTzDstVer < 0)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() invalid version data.");

            return false;
        }

        // Either table being behind is enough. For example, map version watch 7 and app 7 with
        // TZ/DST table watch 1 and app 2 returns true.
        if ((watchMapVer >= appMapVer)
                && (watchTzDstVer >= appTzDstVer)
        ) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() no update.");
            return false;
        }

        return true;
    }

    /**
     * エアデータ更新要否のチェックを行うためのpublicメソッド.
     *
     * @param aService GattClientService.
     * @param aWatchInfo 接続先ウォッチ情報.
     * @param aCallback チェック完了時に呼び出すコールバック.
     */
    public static void checkUpdateLatest(final GattClientService aService, final WatchInfo aWatchInfo, final ICheckUpdateCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, null, "checkUpdateLatest() aWatchInfo=" + aWatchInfo);
        // A new sequence object is built on every call and used only for this check, so field
        // state from one check does not carry into another.
        BleConfigurationAirDataSequence airDataSeq = new  BleConfigurationAirDataSequence(aService, aWatchInfo, null);
        airDataSeq.checkUpdateLatestInternal(aWatchInfo, aCallback);
    }

    /**
     * AirData更新チェック.
     * @param aWatchInfo WatchInfo.
     * @param aCallBack callback.
     */
    private void checkUpdateLatestInternal(final WatchInfo aWatchInfo, final ICheckUpdateCallback aCallBack) {

        ConditionDataInfo info = new ConditionDataInfo();

        RemoteValueCache remoteValueCache =  aWatchInfo.getRemoteValueCache();

        // The version information and watch condition come from the remote value cache, not from a
        // fresh GATT read, so the result reflects whatever the cache holds at the time of the
        // call.
        info.setVersionInformation(remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION));
        info.setWatchCondition(aWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_WATCH_CONDITION));

        Set<AirData.Type> set = checkUpdateAirDataTarget(info);

        // The callback runs on the caller's thread before this method returns; no Handler is
        // involved.
        aCallBack.onFinish(set);
    }

}
