/*
 * Checks the download servers for newer data files and, when a check finds one, downloads,
 * validates and installs it, then reports one summary result. The public static entry points queue
 * a run on a single worker thread. update() first runs the DST rule, DstId and leap second steps
 * when they are requested, then runs the firmware, map and watch software steps for the paired
 * watches, and the callback is posted back on the main thread. Each step fetches a version file
 * and compares it with the local one; if newer, it fetches a setting file, the data it names and
 * the version again into a tmp folder, checking contents and MD5 checksums before moving the files
 * into place. S3 downloads are asynchronous, so each one blocks on a CountDownLatch for up to 20
 * seconds while an AWSTransferListener records success in a flag the instance shares across steps.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.AirDataConfig.BleFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstId;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.GpsMapDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.NordicBleFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles;
import com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles;
import com.dradania.casiolib.airdata.AirDataConfig.SwimFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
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
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * サーバーからエアデータをダウンロードして更新する。
 *
 */
public final class FileUploader {
    /**
     * Created eagerly as the only instance. The static entry points all go through it, so every
     * update run shares one executor, one downloader and one success flag.
     */
    private static final FileUploader INSTANCE = new FileUploader();

    /**
     * Name of the scratch subfolder made inside each data type's local folder. Downloads land
     * there first and move into the parent folder only after every check passes; each attempt
     * wipes it before starting.
     */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "tmp";

    /**
     * Upper bound for each wait on an S3 transfer latch: TimeUnit turns 20 seconds into 20000 ms.
     * When the wait runs out, nothing is cancelled; the step just reads the success flag, which is
     * still false unless the active listener already reported completion.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * Single worker thread, so queued update runs execute one after another and never in parallel.
     * This is what lets one instance-wide success flag and one downloader serve every step.
     */
    private final ExecutorService mExecutor;

    /**
     *  エアデータ更新実行後のコールバック。<br />
     *
     */
    public static interface IOnFileUploadedListener {

        /**
         * エアデータ更新実行後の処理。<br />
         *
         * @param aResult 更新結果。
         * @param aUpdateDstRule サマータイム用データが更新されたかどうか。
         */
        public void onFileUploaded(Result aResult, boolean aUpdateDstRule);
    }

    /**
     * エアデータ更新結果。
     */
    public static enum Result {

        /**
         * 更新なし。
         */
        SUCCESS_NO_UPDATE,

        /**
         * 更新成功。
         */
        SUCCESS_UPDATE,

        /**
         * 失敗。
         */
        FAILED
    }

    /**
     * Mutable pair handed from the worker thread to the callback. Its defaults are what the
     * listener receives when update() throws before returning a value.
     */
    public static class ResultInfo {
        public Result mResult;
        /**
         * True only when the DST rule step itself returned SUCCESS_UPDATE; DstId or leap second
         * changes leave it false.
         */
        public boolean mUpdateDstRule;

        private ResultInfo() {
            // Defaults to FAILED and no DST change. run() relies on this for the case where
            // update() never assigns a result.
            mResult = Result.FAILED;
            mUpdateDstRule = false;
        }
    }

    /**
     * Shared by every step. The two download overloads used below behave differently: the URL form
     * returns its success synchronously, while the S3 form reports through a TransferListener and
     * its return value is not used.
     */
    private final ServerUtil.Downloader mDownloader;

    // For AWS S3
    private boolean mIsAWSS3DownloadSuccessed = false;

    // Latch of the most recently created AWSTransferListener; only that listener writes the flag.
    private CountDownLatch mActiveLatch;

    private FileUploader() {
        // One thread for the life of the process; nothing in the shown code shuts it down.
        mExecutor = Executors.newSingleThreadExecutor();
        mDownloader = new ServerUtil.Downloader();
    }

    /**
     * エアデータの更新を非同期実行。<br />
     * 自動ダウンロードが無効の場合はFAILEDを通知する。
     *
     * @param aContext Context
     * @param aUpdateTypes 更新するデータのタイプ
     * @param aListener 更新が実行された後の処理
     */
    public static void uploadAsync(
            final Context aContext, final Set<Type> aUpdateTypes, final IOnFileUploadedListener aListener) {
        // When the preference disables automatic download, the listener hears FAILED, false
        // synchronously on the caller's thread and nothing is queued. Otherwise this returns at
        // once and the result arrives later on the main thread.
        if (!CasioLibPrefs.isAirDataAutoDownloadEnabled(aContext)) {
            aListener.onFileUploaded(Result.FAILED, false);

            return;
        }
        // A fresh Handler on the main Looper is built per call, so the completion callback runs on
        // the main thread whichever thread called this.
        INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * 自動ダウンロードの設定に関わらず、エアデータの更新を非同期実行。<br />
     *
     * @param aContext Context
     * @param aUpdateTypes 更新するデータのタイプ
     * @param aListener 更新が実行された後の処理
     */
    public static void uploadForceAsync(
            final Context aContext, final Set<Type> aUpdateTypes, final IOnFileUploadedListener aListener) {
        // Same path as uploadAsync without the preference check. The choice of AWS or test server
        // is still read from preferences inside update().
        INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * ダウンロード済のデータを全て削除。
     *
     * @param aContext Context
     */
    public static void deleteAllData(Context aContext) {
        // Runs synchronously on the caller's thread rather than on the update executor.
        Log.d(Log.Tag.OTHER, "FileUploader.deleteAllData()");

        // downloadフォルダを物理削除。
        CasioLibUtil.deleteFile(AirDataConfig.getLocalDir(aContext, false));

        // ruleやleapsecondのデータを再読み込み。
        DstInfo dstInfo = CasioLib.getInstance().getAirData().getDstInfo();
        // Reload after deletion so DstInfo's in-memory rules and leap seconds match what is left
        // on disk. Without it, the removed downloads would stay in effect in memory until the next
        // load.
        dstInfo.loadDstRuleData(aContext);
        dstInfo.loadLeapSecondData(aContext);
    }

    /**
     * 指定Typeのダウンロード済のデータを全て削除。
     *
     * @param aContext Context
     * @param aType Type
     * @param aDeviceType DeviceType
     */
    public static void deleteDownloadData(Context aContext, Type aType, CasioLibUtil.DeviceType aDeviceType) {
        // Removes downloaded files of one data type for one device type, on the caller's thread.
        // DST_INFO and LEAP_SECOND also reload DstInfo; the other types only delete.
        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() start airdata-type=" + aType + ", device-type=" + aDeviceType);

        // DST_INFO clears the shared rule files and, separately, the DstId folder of the given
        // device type. LEAP_SECOND clears only the leap second folder. Every other type drops one
        // or more per-device folders.
        if (aType == Type.DST_INFO) {
            CasioLib casioLib = CasioLib.getInstance();
            final DstInfo dstInfo = casioLib.getAirData().getDstInfo();
            // This is the same lock object updateDstRule and updateLeapSecond hold while they
            // delete and rename, so the deletion here cannot interleave with their swap phase.
            synchronized (dstInfo.getDstFileLockObject()) {
                // Iterates the same sortFiles() list that updateDstRule downloads and places, so
                // both touch the same set of rule files.
                for (AirDataConfig.DstInfoFiles.DstRule file : AirDataConfig.DstInfoFiles.DstRule.sortFiles()) {
                    if (file == AirDataConfig.DstInfoFiles.DstRule.MAP_POINT) {
                        // map_pointファイルは物理削除対象外。
                        continue;
                    }
                    // download済のファイルを物理削除。
                    CasioLibUtil.deleteFile(file.getLocalFile(aContext, false));
                }
            }
            // rule群のデータを再読み込み。
            casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

            // Only the given device type's DstId folder is removed, and outside the lock. DstId
            // data of other device types stays, as does the MAP_POINT rule file.
            CasioLibUtil.deleteFile(AirDataConfig.DstInfoFiles.DstId.getLocalDir(aContext, false, aDeviceType));
        } else if (aType == Type.LEAP_SECOND) {
            CasioLib casioLib = CasioLib.getInstance();
            final DstInfo dstInfo = casioLib.getAirData().getDstInfo();
            synchronized (dstInfo.getDstFileLockObject()) {
                // The whole leap second folder goes, including any tmp subfolder left by an
                // earlier update attempt.
                CasioLibUtil.deleteFile(AirDataConfig.DstInfoFiles.LeapSecond.getLocalDir(aContext, false));
            }
            // leapsecondのデータを再読み込み。
            casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);
        } else {
            // 削除するフォルダを収集。
            final List<File> deletedDirList = new ArrayList<>();
            // WATCH_SOFT folders also depend on a protect version, so one device type can own
            // several of them.
            if (aType == Type.WATCH_SOFT) {
                // One folder for each protect version that currently has data for this device
                // type, so all of them are removed, not only the one of a paired watch.
                for (int protectVersion : AirDataConfig.WatchSoftFiles.WatchSoft.getHasDataProtectVersions(aContext, aDeviceType)) {
                    deletedDirList.add(AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(aContext, false, aDeviceType, protectVersion));
                }
            } else if (aType == Type.MAP) {
                // Each of the remaining types maps to exactly one folder derived from the device
                // type alone. A type matching no branch leaves the list empty.
                deletedDirList.add(AirDataConfig.GpsMapDataFiles.Map.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.SONY_FIRM) {
                deletedDirList.add(AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.CASIO_FIRM) {
                deletedDirList.add(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.BLE_FIRM) {
                deletedDirList.add(AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.SOTB_WATCH_SOFT) {
                deletedDirList.add(AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.NORDIC_BLE_FIRM) {
                deletedDirList.add(AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.STM_WATCH_SOFT) {
                deletedDirList.add(AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(aContext, false, aDeviceType));
            } else if (aType == Type.SWIM_FIRM) {
                deletedDirList.add(AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(aContext, false, aDeviceType));
            }

            // ダウンロードしたファイルの削除。
            for (File dir : deletedDirList) {
                // Each collected folder is passed to CasioLibUtil.deleteFile. An empty list makes
                // this a no-op, and nothing in this branch reloads data, unlike the DST and leap
                // second branches.
                CasioLibUtil.deleteFile(dir);
            }
        }

        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() end");
    }

    /**
     * Read by the worker thread right after a latch wait. If the wait ended because the listener
     * counted down, CountDownLatch guarantees the listener's earlier write is visible here.
     */
    private boolean isAWSSS3DownloadSuccessed() {
        return mIsAWSS3DownloadSuccessed;
    }

    /**
     * Called with false by each step just after its listener is created and before the transfer
     * starts, and with true or false by the active listener. The parameter shadows the field,
     * hence the this prefix.
     */
    private void setAWSSDownloadResult(boolean mIsAWSS3DownloadSuccessed) {
        this.mIsAWSS3DownloadSuccessed = mIsAWSS3DownloadSuccessed;
    }

    /**
     * Queues one update on the single worker. The result is posted to aHandler from a finally
     * block, so the listener is called once per run even if update() throws; in that case it gets
     * ResultInfo's defaults, FAILED and false, and the exception still propagates out of the
     * runnable afterwards.
     */
    private void run(
            final Context aContext, final Set<Type> aUpdateTypes, final IOnFileUploadedListener aListener,
            final Handler aHandler) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ResultInfo resultInfo = new ResultInfo();
                try {
                    // Blocking call: every download inside waits on the network or on a latch,
                    // which is why it runs on the executor and not on the caller's thread.
                    resultInfo = update(aContext, aUpdateTypes);
                } finally {
                    // Copied to a final local because the anonymous Runnable below captures it.
                    final ResultInfo fResultInfo = resultInfo;
                    aHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A null listener is accepted; the update still runs and its result is
                            // dropped.
                            if (aListener != null) {
                                aListener.onFileUploaded(fResultInfo.mResult, fResultInfo.mUpdateDstRule);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the worker thread, one step after another, each blocking on its own downloads. DST
     * and leap second data are global and checked once per call; the other types are checked per
     * paired watch. Every step's Result goes into resultList, which is folded into one summary at
     * the end.
     */
    private ResultInfo update(final Context aContext, Set<Type> aUpdateTypes) {
        // This value only gates the per-watch section below. Each step reads the preference again
        // itself to choose between S3 and a plain URL download.
        boolean useAWSServer = CasioLibPrefs.isUseAirDataAWSServer(aContext);
        // Passed down to every step, which uses it to pick the bucket, key or URL.
        boolean useTestServer = CasioLibPrefs.isUseAirDataTestServer(aContext);
        Log.d(Log.Tag.OTHER, "FileUploader.update() useAWSServer=" + useAWSServer + ", useTestServer=" + useTestServer + ", updateTypes=" + aUpdateTypes);

        List<Result> resultList = new ArrayList<>();
        ResultInfo resultInfo = new ResultInfo();

        // サマータイムルールの更新結果。
        Result dstInfoStatus = Result.SUCCESS_NO_UPDATE;
        // dstInfoStatus starts at SUCCESS_NO_UPDATE, so when DST_INFO is not requested the DST
        // flag of the result ends up false. With DST_INFO, the rule files are checked first, then
        // DstId data for two fixed device types.
        if (aUpdateTypes.contains(Type.DST_INFO)) {
            dstInfoStatus = updateDstRule(aContext, useTestServer);
            resultList.add(dstInfoStatus);
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstRule=" + resultList.get(resultList.size() - 1));

            // Fixed device types: their DstId data is refreshed whether or not such a watch is
            // paired. Both results join resultList but do not affect mUpdateDstRule.
            resultList.add(updateDstId(aContext, useTestServer, DeviceType.GPW_2000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + resultList.get(resultList.size() - 1));

            resultList.add(updateDstId(aContext, useTestServer, DeviceType.GWG_B1000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + resultList.get(resultList.size() - 1));
        }

        // Leap second data is global, like the DST rules, and is checked once per call.
        if (aUpdateTypes.contains(Type.LEAP_SECOND)) {
            resultList.add(updateLeapSecond(aContext, useTestServer));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status LeapSecond=" + resultList.get(resultList.size() - 1));
        }

        // 既にチェックしたフォルダを除外するためのセット。
        Set<File> checkedDirSet = new HashSet<>();
        // checkedDirSet, created just above, is shared by all watches and steps of this call. Each
        // step adds its local folder before any work, so two paired watches that resolve to the
        // same folder cause only one check; the second gets SUCCESS_NO_UPDATE.
        CasioLib casioLib = CasioLib.getInstance();
        // Paired watches come from the DB helper. With none paired, only the DST and leap second
        // steps can contribute to the result.
        List<WatchInfo> watchInfoList = casioLib.getDBHelper().getPairedWatchInfoList();
        for (WatchInfo watchInfo : watchInfoList) {
            // Device names that getDeviceType cannot map give null, and such watches are skipped.
            DeviceType deviceType = DeviceType.getDeviceType(watchInfo.getDeviceName());

            // デバイスタイプがnullの場合、次のデバイスへ。
            if (deviceType == null) {
                continue;
            }

            // Per-watch types need a device type using the all-file scheme and either the AWS or
            // the test server preference. With neither preference set, no firmware, map or watch
            // software step runs for any watch.
            if (deviceType.isUseAirDataAllFile() && (useAWSServer || useTestServer)) {
                // -1 means no protect version is known yet; a value is read only when WATCH_SOFT
                // is requested and enabled for this device type.
                int protectVersion = -1;
                if (aUpdateTypes.contains(Type.WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(Type.WATCH_SOFT, deviceType)) {
                    // 時計のバージョン情報から保護バージョンを取得する。
                    byte[] devibeVersionData = watchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_VERSION_INFORMATION);
                    // The protect version is parsed from this watch's cached
                    // CASIO_VERSION_INFORMATION value. The code treats a negative result as
                    // unavailable and then skips the watch software step without adding any
                    // Result.
                    RemoteCasioWatchFeaturesService.VersionInformation versionInformation = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT;
                    protectVersion = versionInformation.getVersion(devibeVersionData);

                    // 保護バージョンの取得ができると下記を実行する。
                    if (protectVersion >= 0) {
                        // The protect version is part of the local folder, so watches with
                        // different protect versions are checked separately even when their device
                        // type is the same.
                        resultList.add(updateWatchSoft(aContext, useTestServer, deviceType, protectVersion, checkedDirSet));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status WatchSoft=" + resultList.get(resultList.size() - 1));
                    }
                }

                // Each block from here adds a Result only when the type was requested and AirData
                // enables it for this device type. Skipped types add nothing, so they can never
                // turn the summary into FAILED.
                if (aUpdateTypes.contains(Type.MAP) && AirData.isEnableAirDataForDeviceType(Type.MAP, deviceType)) {
                    resultList.add(updateMap(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status Map=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.SONY_FIRM) && AirData.isEnableAirDataForDeviceType(Type.SONY_FIRM, deviceType)) {
                    resultList.add(updateSonyFirm(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status SonyFirm=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.CASIO_FIRM) && AirData.isEnableAirDataForDeviceType(Type.CASIO_FIRM, deviceType)) {
                    resultList.add(updateCasioFirm(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status CasioFirm=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.BLE_FIRM) && AirData.isEnableAirDataForDeviceType(Type.BLE_FIRM, deviceType)) {
                    resultList.add(updateBleFirm(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status BleFirm=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.SOTB_WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(Type.SOTB_WATCH_SOFT, deviceType)) {
                    resultList.add(updateSotbWatchSoft(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status SotbWatchSoft=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.NORDIC_BLE_FIRM) && AirData.isEnableAirDataForDeviceType(Type.NORDIC_BLE_FIRM, deviceType)) {
                    resultList.add(updateNordicBleFirm(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status NoldicBleFirm=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.STM_WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(Type.STM_WATCH_SOFT, deviceType)) {
                    resultList.add(updateStmWatchSoft(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status StmWatchSoft=" + resultList.get(resultList.size() - 1));
                }

                if (aUpdateTypes.contains(Type.SWIM_FIRM) && AirData.isEnableAirDataForDeviceType(Type.SWIM_FIRM, deviceType)) {
                    resultList.add(updateSwimFirm(aContext, useTestServer, deviceType, checkedDirSet));
                    Log.d(Log.Tag.OTHER, "FileUploader.update() status SwimFirm=" + resultList.get(resultList.size() - 1));
                }
            }
        }

        // Fold with priority FAILED over SUCCESS_UPDATE over SUCCESS_NO_UPDATE. Example:
        // [SUCCESS_NO_UPDATE, SUCCESS_UPDATE, FAILED] gives FAILED even though one type did
        // update; an empty list gives SUCCESS_NO_UPDATE.
        if (resultList.contains(Result.FAILED)) {
            resultInfo.mResult = Result.FAILED;
        } else if (resultList.contains(Result.SUCCESS_UPDATE)) {
            resultInfo.mResult = Result.SUCCESS_UPDATE;
        } else {
            resultInfo.mResult = Result.SUCCESS_NO_UPDATE;
        }

        // サマータイムの更新有無。
        resultInfo.mUpdateDstRule = (dstInfoStatus == Result.SUCCESS_UPDATE);

        // mUpdateDstRule was taken from the rule step alone, so a summary of SUCCESS_UPDATE can
        // come with false when only other data changed.
        Log.d(Log.Tag.OTHER, "FileUploader.update() return result=" + resultInfo.mResult + ", updateDstRule=" + resultInfo.mUpdateDstRule);

        return resultInfo;
    }

    /**
     * Checks one device type's watch software for one protect version and replaces it when the
     * server has a higher version. Order: claim the folder, reset tmp, read the local version,
     * fetch the server version file and stop if not higher, fetch the setting, fetch the data file
     * it names and verify its MD5, fetch the version file again, then swap files into the local
     * folder. Every failure before the swap returns FAILED with the local files untouched.
     */
    private Result updateWatchSoft(Context aContext, boolean useTestServer, DeviceType deviceType, int protectVersion, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateWatchSoft() device-type=" + deviceType + ", protect-version=" + protectVersion);
        // [ACCS] logs the access time from TimeCorrectInfo's clock, rendered in UTC.
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        // Stays FAILED until the very end; every earlier exit returns a value directly instead of
        // assigning it.
        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = WatchSoftFiles.WatchSoft.getLocalDir(aContext, false, deviceType, protectVersion);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            // Returning SUCCESS_NO_UPDATE keeps a shared folder from being checked twice. If the
            // first attempt on this folder failed, that FAILED is already in resultList from the
            // earlier call.
            return Result.SUCCESS_NO_UPDATE;
        }
        // Claimed before any network work, so even a failed attempt marks the folder as done for
        // the rest of this update() call.
        checkedDirSet.add(localDir);

        // tmp sits inside the destination folder, which keeps the source and target of the final
        // renameTo calls on the same file system.
        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // mkdirs also creates localDir when it is missing. It was just deleted, so a false
            // here means the folders could not be created, and the step fails before any download.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        WatchSoftVersion localVersion = WatchSoftVersion.load(aContext, deviceType, protectVersion);
        // A null local version ends the step with FAILED before anything is downloaded, since
        // there is nothing to compare with.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, WatchSoftFiles.WatchSoft.VERSION.getFileName(deviceType, protectVersion));

        // The preference is read again here instead of reusing update()'s value, and every
        // download in this method repeats the read. S3 pattern used for every download: a
        // one-count latch, a listener that registers that latch as active, the shared flag reset
        // to false, an asynchronous download, then a bounded wait and a read of the flag.
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Creating the listener makes its latch the active one, so a late callback from an
            // earlier, timed-out transfer can no longer change the flag.
            AWSTransferListener listener = new AWSTransferListener(latch);
            // Reset after the listener is registered; from here only this listener can set the
            // flag to true.
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update WatchSoft version check key=" + WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer));
            // Returns before the transfer ends; completion arrives through listener.onStateChanged
            // on another thread.
            mDownloader.download(aContext, WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion), WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                // The boolean from await is ignored. A timeout and a failed transfer both leave
                // the flag false, so both end up as FAILED below.
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // On interruption the stack trace is printed and execution continues to read the
                // flag, as after a timeout.
                e.printStackTrace();
            }

            // For this first version check the flag is tested directly; later downloads store it
            // in a local boolean and test it together with a file check.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update WatchSoft version check url=" + WatchSoftFiles.WatchSoft.VERSION.getServerUrl(useTestServer, deviceType, protectVersion));

            // Plain URL path: the download call itself reports success synchronously, with no
            // latch or flag involved.
            if (!mDownloader.download(WatchSoftFiles.WatchSoft.VERSION.getServerUrl(useTestServer, deviceType, protectVersion), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // checkFile returns the version number parsed from the file, or a negative value that the
        // code treats as invalid.
        int serverVersion = WatchSoftVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 7 against local 7 or 8 gives SUCCESS_NO_UPDATE; only server 8
            // against local 7 continues. The downloaded version file stays in tmp until the next
            // attempt clears the folder.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Removed because this same tmp path receives the version file again after the data has
        // been verified.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, WatchSoftFiles.WatchSoft.SETTING.getFileName(deviceType, protectVersion));
        // Starts false so that only a reported success lets the setting step pass.
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update WatchSoft setting key=" + WatchSoftFiles.WatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, WatchSoftFiles.WatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion), WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update WatchSoft setting url=" + WatchSoftFiles.WatchSoft.SETTING.getServerUrl(useTestServer, deviceType, protectVersion));
            // URL path result is stored in the same variable as the S3 flag, so the check below is
            // identical for both servers.
            downloadSettingResult = mDownloader.download(WatchSoftFiles.WatchSoft.SETTING.getServerUrl(useTestServer, deviceType, protectVersion), serverSettingFile);
        }

        // A setting file that failed to download or fails WatchSoftSetting.checkFile stops the
        // step; the load below relies on the check having passed.
        if (downloadSettingResult == false || !WatchSoftSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // The server setting supplies the data file's name and its expected MD5 checksum, both
        // used below.
        WatchSoftSetting serverSetting = WatchSoftSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        // The data file name comes from the server setting, not from a fixed constant, so it can
        // change from one release to the next.
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update WatchSoft data key=" + WatchSoftFiles.WatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName(), protectVersion) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, WatchSoftFiles.WatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName(), protectVersion), WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update WatchSoft data url=" + WatchSoftFiles.WatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileName(), protectVersion));
            downloadDataResult = mDownloader.download(WatchSoftFiles.WatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileName(), protectVersion), serverDataFile);
        }

        // exists() is checked as well as the download result, because the MD5 step below reads
        // this file.
        if (downloadDataResult == false || !serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // The expected checksum from the setting is compared with the computed one; a mismatch
        // discards the whole attempt and leaves the existing local files as they were.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, WatchSoftFiles.WatchSoft.VERSION.getFileName(deviceType, protectVersion));
        // Second fetch of the version file, made after the data was verified. This copy, not the
        // one compared earlier, is the one placed locally.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update WatchSoft version key=" + WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType, protectVersion), WatchSoftFiles.WatchSoft.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update WatchSoft version url=" + WatchSoftFiles.WatchSoft.VERSION.getServerUrl(useTestServer, deviceType, protectVersion));
            downloadVersionResult = mDownloader.download(WatchSoftFiles.WatchSoft.VERSION.getServerUrl(useTestServer, deviceType, protectVersion), localAppVerFile);
        }

        // Only validity is checked here; the number is not compared again with the first
        // download's or the local one.
        if (downloadVersionResult == false || WatchSoftVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            // Destination for the setting file in localDir; the version file's destination is read
            // two lines below.
            File deviceVersionSoftJsonFile = WatchSoftFiles.WatchSoft.SETTING.getLocalFile(aContext, false, deviceType, protectVersion);
            // The old setting is loaded before its file is deleted, because its getFileName is the
            // only way to find the old data file. If it loads as null, the old data file is left
            // in place.
            WatchSoftSetting deviceVersionSoftSetting = WatchSoftSetting.load(aContext, false, deviceType, protectVersion);
            File deviceVersionSoftZipFile = WatchSoftFiles.WatchSoft.VERSION.getLocalFile(aContext, false, deviceType, protectVersion);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            if (deviceVersionSoftSetting != null) {
                // Deletes the old data file by the name the old setting recorded; a new data file
                // with a different name would otherwise sit next to it.
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // tmp file to local destination. Renames run in HashMap iteration order, and the first
            // renameTo that returns false ends the step with FAILED.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            // The data file keeps the server's file name in localDir, so a later run finds it
            // again through the setting file placed beside it.
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Reloaded only for the log line; a null load prints -1 and does not change the
        // SUCCESS_UPDATE result.
        WatchSoftVersion after = WatchSoftVersion.load(aContext, deviceType, protectVersion);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's GPS map data and replaces it when the server has a newer map
     * version or a newer tz-dst-tbl version. Same flow as the other per-watch steps, except that
     * the version file carries two numbers and is loaded as an object.
     */
    private Result updateMap(Context aContext, boolean useTestServer, DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateMap() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = GpsMapDataFiles.Map.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // The folder depends only on the device type, so paired watches of the same type share one
        // check.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // Failure to create tmp ends the step before the local version is even read.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        MapVersion localVersion = MapVersion.load(aContext, deviceType);
        // A null local MapVersion ends the step with FAILED, since both of its numbers are needed
        // for the comparison.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, GpsMapDataFiles.Map.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Registers this latch as active before the flag is reset below, so only this
            // transfer's outcome can set it.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version check key=" + GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                // Bounded by TIMEOUT_TIME; a transfer still running after it is simply treated as
                // failed.
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // For the first version download, an unsuccessful S3 transfer returns at once.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version check url=" + GpsMapDataFiles.Map.VERSION.getServerUrl(useTestServer, deviceType));

            if (!mDownloader.download(GpsMapDataFiles.Map.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Unlike the integer-returning checks of most other types, MapVersion.checkFile gives a
        // boolean, and the numbers are read by loading the file below.
        if (!MapVersion.checkFile(serverAppVerFile)) {
            return Result.FAILED;
        }

        MapVersion serverVersion = MapVersion.load(serverAppVerFile);
        // A null load after a passing check is still treated as FAILED.
        if (serverVersion == null) {
            return Result.FAILED;
        }

        // 地図バージョン、tz-dst-tblバージョンとも端末以下なら終了。
        if ((serverVersion.getMapVersion() <= localVersion.getMapVersion())
                && (serverVersion.getTzDstTblVersion() <= localVersion.getTzDstTblVersion())) {
            // The update goes ahead when either number is greater. Example: server map 12 / table
            // 5 against local 12 / 4 continues, because the table is newer; server 12 / 5 against
            // local 12 / 5 ends with SUCCESS_NO_UPDATE.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app [map-ver=" + serverVersion.getMapVersion() + ", tz-dst-tbl-ver=" + serverVersion.getTzDstTblVersion() + "], local-app [map-ver=" + localVersion.getMapVersion() + ", tz-dst-tbl-ver=" + localVersion.getTzDstTblVersion() + "]");
            return Result.SUCCESS_NO_UPDATE;
        }

        // The first server version file is dropped; its path is reused for the second download.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, GpsMapDataFiles.Map.SETTING.getFileName(deviceType));
        // Starts false; only a reported download success can make the check below pass.
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles seting key=" + GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles seting url=" + GpsMapDataFiles.Map.SETTING.getServerUrl(useTestServer, deviceType));
            // The URL download's boolean is stored directly; either way an invalid or missing
            // setting fails MapSetting.checkFile below.
            downloadSettingResult = mDownloader.download(GpsMapDataFiles.Map.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // Invalid or missing settings stop the step here, before the data download.
        if (downloadSettingResult == false || !MapSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // The loaded setting names the data file and carries its MD5 checksum.
        MapSetting serverSetting = MapSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        // Same guard pattern as the setting: false unless the chosen download path reports
        // success.
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles data key=" + GpsMapDataFiles.Map.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsMapDataFiles.Map.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles data url=" + GpsMapDataFiles.Map.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));
            downloadDataResult = mDownloader.download(GpsMapDataFiles.Map.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverDataFile);
        }

        // The file must both be reported downloaded and exist before it is hashed.
        if (downloadDataResult == false || !serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // Checksum mismatch ends the step; nothing in localDir has been changed yet.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, GpsMapDataFiles.Map.VERSION.getFileName(deviceType));
        // The second version download goes to the same tmp path that was cleared after the
        // comparison.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version key=" + GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsMapDataFiles.Map.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version url=" + GpsMapDataFiles.Map.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(GpsMapDataFiles.Map.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version file only has to pass MapVersion.checkFile; its numbers are not
        // compared again.
        if (downloadVersionResult == false || !MapVersion.checkFile(localAppVerFile)) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = GpsMapDataFiles.Map.SETTING.getLocalFile(aContext, false, deviceType);
            // Old setting is read before deletion so the old data file can be found by name; a
            // null result leaves that file untouched.
            MapSetting deviceVersionSoftSetting = MapSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = GpsMapDataFiles.Map.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            // Only when the old setting could be loaded is its data file removed.
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Three moves: setting, data file under its server name, and the re-fetched version
            // file; any failed renameTo returns FAILED.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Reload for logging only; a null result logs -1 for both numbers.
        MapVersion after = MapVersion.load(aContext, deviceType);
        if (after == null) {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=-1, tz-dst-tbl-ver=-1");
        } else {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=" + after.getMapVersion() + ", tz-dst-tbl-ver=" + after.getTzDstTblVersion());
        }

        // Reached only after every rename succeeded.
        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's SonyFirm data and replaces it when the server version is higher.
     * The setting here describes two data files, Area0 and Area1, each with its own name and
     * checksum; both must download and verify before anything is placed.
     */
    private Result updateSonyFirm(Context aContext, boolean useTestServer, DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateSonyFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = GpsFirmwareDataFiles.SonyFirm.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Marks the folder before the first download, so a later watch with the same device type
        // returns SUCCESS_NO_UPDATE even if this attempt fails.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // tmp was deleted on the line before; a false from mkdirs means it could not be
            // recreated.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        SonyFirmVersion localVersion = SonyFirmVersion.load(aContext, deviceType);
        // Nothing to compare against without a local version, so the step fails here.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, GpsFirmwareDataFiles.SonyFirm.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // The new listener replaces any earlier one as the active listener.
            AWSTransferListener listener = new AWSTransferListener(latch);
            // Cleared only after the new listener is active, so a stale completion cannot set it
            // back to true.
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SonyFirm version check key=" + GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A transfer that failed, was cancelled or timed out leaves the flag false and ends
            // the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update SonyFirm version check url=" + GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(useTestServer, deviceType));

            // URL path reports synchronously; false ends the step.
            if (!mDownloader.download(GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // A negative value from checkFile marks the server file as invalid.
        int serverVersion = SonyFirmVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 3 against local 3 returns SUCCESS_NO_UPDATE; server 4 against local
            // 3 continues to the setting download.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Cleared so the same path can take the second version download later.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, GpsFirmwareDataFiles.SonyFirm.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SonyFirm setting key=" + GpsFirmwareDataFiles.SonyFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.SonyFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SonyFirm setting url=" + GpsFirmwareDataFiles.SonyFirm.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // The setting must download and pass SonyFirmSetting.checkFile before its two file names
        // are trusted.
        if (downloadSettingResult == false || !SonyFirmSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Supplies getFileNameArea0/getFileNameArea1 and matching checksums; both areas go into
        // the same tmp folder.
        SonyFirmSetting serverSetting = SonyFirmSetting.load(serverSettingFile);

        // サーバーからArea0のデータファイルをダウンロード。
        File serverArea0DataFile = new File(localTmpDir, serverSetting.getFileNameArea0());
        // Area0 is fetched and verified completely before Area1 is started.
        boolean downloadArea0DataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SonyFirm data Area0 key=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea0()) + ", bucket=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea0()), GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer), serverArea0DataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadArea0DataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SonyFirm data Area0 url=" + GpsFirmwareDataFiles.SonyFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea0()));
            downloadArea0DataResult = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea0()), serverArea0DataFile);
        }

        // Area0 must exist after a successful download before its checksum is computed.
        if (downloadArea0DataResult == false || !serverArea0DataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverArea0Checksum = CasioLibUtil.getMD5CheckSum(serverArea0DataFile);
        // Compared with getCheckSumArea0; a mismatch ends the step before Area1 is downloaded.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSumArea0(), serverArea0Checksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum Area0. checksum1=" + serverSetting.getCheckSumArea0() + ", checksum2=" + serverArea0Checksum);
            return Result.FAILED;
        }

        // サーバーからArea1のデータファイルをダウンロード。
        File serverArea1DataFile = new File(localTmpDir, serverSetting.getFileNameArea1());
        // Area1 follows the same download, existence and checksum steps as Area0, with its own
        // name and checksum.
        boolean downloadArea1DataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SonyFirm data Area1 key=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea1()) + ", bucket=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea1()), GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer), serverArea1DataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadArea1DataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SonyFirm data Area1 url=" + GpsFirmwareDataFiles.SonyFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea1()));
            downloadArea1DataResult = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea1()), serverArea1DataFile);
        }

        // Area1 must be reported downloaded and exist before hashing.
        if (downloadArea1DataResult == false || !serverArea1DataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverArea1Checksum = CasioLibUtil.getMD5CheckSum(serverArea1DataFile);
        // Compared with getCheckSumArea1; a mismatch ends the step and discards Area0 too.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSumArea1(), serverArea1Checksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum Area1. checksum1=" + serverSetting.getCheckSumArea1() + ", checksum2=" + serverArea1Checksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, GpsFirmwareDataFiles.SonyFirm.VERSION.getFileName(deviceType));
        // Version file fetched again only after both areas passed their checksums.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SonyFirm version key=" + GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SonyFirm version url=" + GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // A negative version from the re-fetched file ends the step.
        if (downloadVersionResult == false || SonyFirmVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(aContext, false, deviceType);
            // Old setting read first, so both old area files can be found by their recorded names.
            SonyFirmSetting deviceVersionSoftSetting = SonyFirmSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            // When the old setting loads as null, neither old area file is deleted.
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileNameArea0()));
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileNameArea1()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Four moves: setting, both area files under their server names, and the re-fetched
            // version file.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverArea0DataFile, new File(localDir, serverSetting.getFileNameArea0()));
            fileMap.put(serverArea1DataFile, new File(localDir, serverSetting.getFileNameArea1()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Reload is for logging only and cannot change the returned result.
        SonyFirmVersion after = SonyFirmVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's CasioFirm data and replaces it when the server version is higher.
     * The flow matches the single-data-file steps: version, setting, one data file with MD5,
     * version again, then the swap. The data file's variable is named serverArea0DataFile, but the
     * setting supplies a single name and checksum.
     */
    private Result updateCasioFirm(Context aContext, boolean useTestServer, CasioLibUtil.DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateCasioFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = GpsFirmwareDataFiles.CasioFirm.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Claimed here, so repeated device types in the paired list cause one check only.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // Logged as a warning, and FAILED is returned before any network access.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        CasioFirmVersion localVersion = CasioFirmVersion.load(aContext, deviceType);
        // A null local version ends the step before downloading.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Active-listener registration happens in the constructor.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update CasioFirm version check key=" + GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unsuccessful first version download returns FAILED directly.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update CasioFirm version check url=" + GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(useTestServer, deviceType));

            // Synchronous URL download; false ends the step.
            if (!mDownloader.download(GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Negative means the server version file failed validation.
        int serverVersion = CasioFirmVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 10 against local 12 gives SUCCESS_NO_UPDATE; this step never moves
            // to a lower version.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Frees the tmp path for the later re-download of the same file.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, GpsFirmwareDataFiles.CasioFirm.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update CasioFirm setting key=" + GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update CasioFirm setting url=" + GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // Invalid or missing setting ends the step before the data download.
        if (downloadSettingResult == false || !CasioFirmSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Provides one data file name and its checksum.
        CasioFirmSetting serverSetting = CasioFirmSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード。
        File serverArea0DataFile = new File(localTmpDir, serverSetting.getFileName());
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update CasioFirm data key=" + GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer), serverArea0DataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update CasioFirm data url=" + GpsFirmwareDataFiles.CasioFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));
            downloadDataResult = mDownloader.download(GpsFirmwareDataFiles.CasioFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverArea0DataFile);
        }

        // The data file must exist before its checksum is computed.
        if (downloadDataResult == false || !serverArea0DataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverArea0DataFile);
        // Compares the setting's getCheckSum with the computed MD5; a mismatch ends the step.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));
        // Re-download happens only after the data passed its checksum.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update CasioFirm version key=" + GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update CasioFirm version url=" + GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version must again parse to a non-negative number.
        if (downloadVersionResult == false || CasioFirmVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(aContext, false, deviceType);
            // Loaded before deleting so the old data file can be named; null leaves it in place.
            CasioFirmSetting deviceVersionSoftSetting = CasioFirmSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Three moves into localDir; the first renameTo that fails returns FAILED.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverArea0DataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logging only; a null load shows -1.
        CasioFirmVersion after = CasioFirmVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's BleFirm data and replaces it when the server version is higher,
     * following the same version, setting, data with MD5, version again and swap sequence as the
     * other single-file steps.
     */
    private Result updateBleFirm(Context aContext, boolean useTestServer, CasioLibUtil.DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateBleFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = BleFirmwareDataFiles.BleFirm.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // The folder is claimed even if the attempt fails later.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated, so the step stops without downloading.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        BleFirmVersion localVersion = BleFirmVersion.load(aContext, deviceType);
        // FAILED when the local BleFirmVersion cannot be loaded.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Constructing the listener makes it the only one allowed to set the flag.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update BlesFirm version check key=" + BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // First version download must succeed over S3 for the step to continue.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update BleFirm version check url=" + BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(useTestServer, deviceType));

            // URL path: a false return ends the step immediately.
            if (!mDownloader.download(BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // A negative result marks the downloaded version file as invalid.
        int serverVersion = BleFirmVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 6 against local 5 continues; server 5 against local 5 gives
            // SUCCESS_NO_UPDATE.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Deleted so the same path can take the second version file.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, BleFirmwareDataFiles.BleFirm.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update BleFirm setting key=" + BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update BleFirm setting url=" + BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // Checked with BleFirmSetting.checkFile before the setting is loaded.
        if (downloadSettingResult == false || !BleFirmSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // The loaded setting gives the data file's name and its expected MD5.
        BleFirmSetting serverSetting = BleFirmSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update BleFirm data key=" + BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update BleFirm data url=" + BleFirmwareDataFiles.BleFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));
            downloadDataResult = mDownloader.download(BleFirmwareDataFiles.BleFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverDataFile);
        }

        // The data file must be present after a reported success.
        if (downloadDataResult == false || !serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // A checksum mismatch discards the attempt; localDir is unchanged.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));
        // Second version fetch, only after the data has been verified.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update BleFirm version key=" + BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update BleFirm version url=" + BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version file must still be valid.
        if (downloadVersionResult == false || BleFirmVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(aContext, false, deviceType);
            // Read before the local setting file is deleted, to find the old data file's name.
            BleFirmSetting deviceVersionSoftSetting = BleFirmSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Moves setting, data and version from tmp into localDir, in HashMap iteration order.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Reload for the log line only.
        BleFirmVersion after = BleFirmVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's SotbWatchSoft data and replaces it when the server version is
     * higher. Like SonyFirm, the setting describes two data files, Area0 and Area1, each verified
     * by its own MD5 before anything is placed.
     */
    private Result updateSotbWatchSoft(Context aContext, boolean useTestServer, DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateSotbWatchSoft() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Claimed before downloading so other watches of the same device type skip this folder
        // during this run.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // mkdirs failing after the delete ends the step before any download.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        SotbWatchSoftVersion localVersion = SotbWatchSoftVersion.load(aContext, deviceType);
        // No local version, no comparison: the step fails.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Registers the latch as active; a previous transfer's callbacks are ignored for the
            // flag from now on.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version check key=" + SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The first version download over S3 must report COMPLETED within the timeout.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version check url=" + SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(useTestServer, deviceType));

            // URL download result is used directly.
            if (!mDownloader.download(SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // A negative value means the file did not pass validation.
        int serverVersion = SotbWatchSoftVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 2 against local 3 gives SUCCESS_NO_UPDATE; only a strictly higher
            // server version continues.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Frees the tmp path for the later re-download.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, SotbWatchSoftFiles.SotbWatchSoft.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SotbWatchSoft setting key=" + SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft setting url=" + SotbWatchSoftFiles.SotbWatchSoft.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(SotbWatchSoftFiles.SotbWatchSoft.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // The setting must download and pass SotbWatchSoftSetting.checkFile.
        if (downloadSettingResult == false || !SotbWatchSoftSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Gives the names and checksums of both area files.
        SotbWatchSoftSetting serverSetting = SotbWatchSoftSetting.load(serverSettingFile);

        // サーバーからArea0のデータファイルをダウンロード
        File serverArea0DataFile = new File(localTmpDir, serverSetting.getFileNameArea0());
        // Area0 is fetched and verified completely before Area1 starts.
        boolean downloadArea0DataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area0 key=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea0()) + ", bucket=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea0()), SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer), serverArea0DataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadArea0DataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area0 url=" + SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea0()));
            downloadArea0DataResult = mDownloader.download(SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea0()), serverArea0DataFile);
        }

        // Area0 must exist before it is hashed.
        if (downloadArea0DataResult == false || !serverArea0DataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverArea0Checksum = CasioLibUtil.getMD5CheckSum(serverArea0DataFile);
        // Area0 checksum mismatch ends the step before Area1 is requested.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSumArea0(), serverArea0Checksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum Area0. checksum1=" + serverSetting.getCheckSumArea0() + ", checksum2=" + serverArea0Checksum);
            return Result.FAILED;
        }

        // サーバーからArea1のデータファイルをダウンロード
        File serverArea1DataFile = new File(localTmpDir, serverSetting.getFileNameArea1());
        // Area1 goes through the same download, existence and checksum steps.
        boolean downloadArea1DataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area1 key=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea1()) + ", bucket=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileNameArea1()), SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer), serverArea1DataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadArea1DataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area1 url=" + SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea1()));
            downloadArea1DataResult = mDownloader.download(SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileNameArea1()), serverArea1DataFile);
        }

        // Area1 must exist before it is hashed.
        if (downloadArea1DataResult == false || !serverArea1DataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverArea1Checksum = CasioLibUtil.getMD5CheckSum(serverArea1DataFile);
        // Area1 checksum mismatch ends the step; the verified Area0 stays only in tmp.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSumArea1(), serverArea1Checksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum Area1. checksum1=" + serverSetting.getCheckSumArea1() + ", checksum2=" + serverArea1Checksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));
        // Second version download, after both areas verified.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version key=" + SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version url=" + SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version must parse to a non-negative number.
        if (downloadVersionResult == false || SotbWatchSoftVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(aContext, false, deviceType);
            // The old setting, read before deletion, names both old area files.
            SotbWatchSoftSetting deviceVersionSoftSetting = SotbWatchSoftSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            // Old area files are removed only when the old setting could be loaded.
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileNameArea0()));
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileNameArea1()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Four moves from tmp into localDir; a failed rename returns FAILED.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverArea0DataFile, new File(localDir, serverSetting.getFileNameArea0()));
            fileMap.put(serverArea1DataFile, new File(localDir, serverSetting.getFileNameArea1()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logging only; -1 when the reload gives null.
        SotbWatchSoftVersion after = SotbWatchSoftVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's NordicBleFirm data and replaces it when the server version file
     * differs from the local one. Besides one data file per NordicBleFirmSetting.DataType, it
     * fetches an oldap setting and one oldap file per soft device version listed there; every file
     * must verify by MD5 before the old files are deleted and the new ones moved in.
     */
    private Result updateNordicBleFirm(Context aContext, boolean useTestServer, CasioLibUtil.DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateNordicBleFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Claimed up front, like the other per-watch steps.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated, so the step fails before downloading.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        NordicBleFirmVersion localVersion = NordicBleFirmVersion.load(aContext, deviceType);
        // A null local NordicBleFirmVersion ends the step.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // The constructor registers this latch as the active one.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update NordicBleFirm version check key=" + NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An unsuccessful first S3 version download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version check url=" + NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(useTestServer, deviceType));

            // Synchronous URL download; false ends the step.
            if (!mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Boolean validation here, followed by a full load below.
        if (!NordicBleFirmVersion.checkFile(serverAppVerFile)) {
            return Result.FAILED;
        }

        NordicBleFirmVersion serverVersion = NordicBleFirmVersion.load(serverAppVerFile);

        // バージョン情報がサーバーと端末で等しければ、終了。
        if (serverVersion.isEqualVersion(localVersion)) {
            // The step ends only when serverVersion.isEqualVersion(localVersion) is true; there is
            // no greater-than comparison in this method, and both sides are logged via
            // getVersionString.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion.getVersionString() + ", local-app-ver=" + localVersion.getVersionString());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Frees the tmp path for the second version download.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update NordicBleFirm setting key=" + NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm setting url=" + NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // The setting must download and pass NordicBleFirmSetting.checkFile before it is loaded.
        if (downloadSettingResult == false || !NordicBleFirmSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Gives a file name and a checksum for each DataType.
        NordicBleFirmSetting serverSetting = NordicBleFirmSetting.load(serverSettingFile);

        // サーバーから各データファイルをダウンロード
        // ダウンロードするデータファイル
        final Map<NordicBleFirmSetting.DataType, File> serverDataFilesMap = new HashMap<>();

        // Every value of NordicBleFirmSetting.DataType gets its own data file from the server
        // setting. The first failed download or checksum stops the loop and the step.
        for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
            File serverDataFile = new File(localTmpDir, serverSetting.getFileName(dataType));
            // Recorded by type before the download, so the placement block can find each tmp file
            // by its DataType.
            serverDataFilesMap.put(dataType, serverDataFile);
            boolean downloadDataResult = false;

            if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
                // for AWS S3
                CountDownLatch latch = new CountDownLatch(1);
                AWSTransferListener listener = new AWSTransferListener(latch);
                // Cleared per data file, so each iteration's result reflects only its own
                // transfer.
                setAWSSDownloadResult(false);

                Log.d(Log.Tag.OTHER, "update NordicBleFirm data " + dataType.toString() + " key=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName(dataType)) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
                mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName(dataType)), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), serverDataFile, listener);

                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                downloadDataResult = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Log.Tag.OTHER, "update NordicBleFirm data " + dataType.toString() + " url=" + NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName(dataType)));
                downloadDataResult = mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName(dataType)), serverDataFile);
            }

            // Each data file must be reported downloaded and exist before hashing.
            if (downloadDataResult == false || !serverDataFile.exists()) {
                return Result.FAILED;
            }

            // データファイルのMD5チェックサムを算出。
            String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
            // Checked against getCheckSum for this DataType; one mismatch discards the whole
            // attempt.
            if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(dataType), serverChecksum)) {
                Log.d(Log.Tag.OTHER, "mismatch checksum " + dataType.toString() + ". checksum1=" + serverSetting.getCheckSum(dataType) + ", checksum2=" + serverChecksum);
                return Result.FAILED;
            }
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getFileName(deviceType));
        // Second version download, after every data file verified.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update NordicBleFirm version key=" + NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version url=" + NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version file only needs to pass checkFile.
        if (downloadVersionResult == false || !NordicBleFirmVersion.checkFile(localAppVerFile)) {
            return Result.FAILED;
        }

        // oldap settingファイルをダウンロード、読み込み
        File cloudOldapSettingFile = new File(localTmpDir, NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getFileName(deviceType));
        // The oldap setting is fetched only after the main data and the version file have passed
        // their checks.
        boolean downloadOldapSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update NordicBleFirm oldapSetting key=" + NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getAWSS3DownloadKey(useTestServer, deviceType), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), cloudOldapSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadOldapSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm oldapSetting url=" + NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getServerUrl(useTestServer, deviceType));
            downloadOldapSettingResult = mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getServerUrl(useTestServer, deviceType), cloudOldapSettingFile);
        }

        if (downloadOldapSettingResult == false || !NordicBleFirmSetting.checkFile(cloudOldapSettingFile)) {
            return Result.FAILED;
        }

        // Lists soft device versions; each one maps to an oldap file name and checksum.
        NordicBleFirmOldapSetting cloudOldapSetting = NordicBleFirmOldapSetting.load(cloudOldapSettingFile);

        // サーバーからoldapデータファイルをダウンロード。
        final ArrayList<File> serverOldapFileList = new ArrayList<>();

        // One oldap file per soft device version. An empty list downloads nothing and the step
        // goes on to placement.
        for (int softDeviceVersion : cloudOldapSetting.getSoftDeviceVersionList()) {
            File serverOldapFile = new File(localTmpDir, cloudOldapSetting.getFileName(softDeviceVersion));
            // Added before the download so placement moves exactly the files of this list.
            serverOldapFileList.add(serverOldapFile);

            boolean downloadOldapFileResult = false;

            if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
                // for AWS S3
                CountDownLatch latch = new CountDownLatch(1);
                AWSTransferListener listener = new AWSTransferListener(latch);
                // Reset per oldap file so each iteration reads only its own transfer's outcome.
                setAWSSDownloadResult(false);

                Log.d(Log.Tag.OTHER, "update NordicBleFirm oldap data for " + softDeviceVersion + " key=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(useTestServer, deviceType, cloudOldapSetting.getFileName(softDeviceVersion)) + ", bucket=" + NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer));
                mDownloader.download(aContext, NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(useTestServer, deviceType, cloudOldapSetting.getFileName(softDeviceVersion)), NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(useTestServer), serverOldapFile, listener);

                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                downloadOldapFileResult = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Log.Tag.OTHER, "update NordicBleFirm oldap data for " + softDeviceVersion + " url=" + NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(useTestServer, deviceType, cloudOldapSetting.getFileName(softDeviceVersion)));
                downloadOldapFileResult = mDownloader.download(NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(useTestServer, deviceType, cloudOldapSetting.getFileName(softDeviceVersion)), serverOldapFile);
            }

            // Each oldap file must be reported downloaded and exist before hashing.
            if (downloadOldapFileResult == false || !serverOldapFile.exists()) {
                return Result.FAILED;
            }

            // データファイルのMD5チェックサムを算出。
            String serverOldapFileChecksum = CasioLibUtil.getMD5CheckSum(serverOldapFile);
            // Compared with the oldap setting's checksum for this soft device version; a mismatch
            // ends the step.
            if (!CasioLibUtil.isEqualsMD5CheckSum(cloudOldapSetting.getCheckSum(softDeviceVersion), serverOldapFileChecksum)) {
                Log.d(Log.Tag.OTHER, "mismatch checksum " + softDeviceVersion + ". checksum1=" + cloudOldapSetting.getCheckSum(softDeviceVersion) + ", checksum2=" + serverOldapFileChecksum);
                return Result.FAILED;
            }
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getLocalFile(aContext, false, deviceType);
            // Old main setting read before deletion to find the old data files by DataType.
            NordicBleFirmSetting deviceVersionSoftSetting = NordicBleFirmSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            // When the old setting loads as null, none of the old per-type data files are deleted.
            if (deviceVersionSoftSetting != null) {
                for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
                    CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName(dataType)));
                }
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // 既存のoldapデータファイルを削除。
            File oldDeviceVersionSoftOldapJsonFile = NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getLocalFile(aContext, false, deviceType);
            // Old oldap setting, loaded before any rename, names the old oldap files to delete.
            NordicBleFirmOldapSetting oldDeviceVersionSoftOldapSetting = NordicBleFirmOldapSetting.load(aContext, false, deviceType);

            // The old oldap data files are deleted only when the old oldap setting could be
            // loaded.
            if (oldDeviceVersionSoftOldapSetting != null) {
                for (int softDeviceVersion : oldDeviceVersionSoftOldapSetting.getSoftDeviceVersionList()) {
                    CasioLibUtil.deleteFile(new File(localDir, oldDeviceVersionSoftOldapSetting.getFileName(softDeviceVersion)));
                }
            }

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Collects every move for this update: main setting, per-type data files, version
            // file, oldap setting and oldap files.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
                // Each tmp file is looked up by DataType from the map filled during download and
                // placed under the server setting's name.
                fileMap.put(serverDataFilesMap.get(dataType), new File(localDir, serverSetting.getFileName(dataType)));
            }
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            // oldapのファイルを追加。
            fileMap.put(cloudOldapSettingFile, oldDeviceVersionSoftOldapJsonFile);
            // Each oldap file keeps its tmp name, which is the name the oldap setting gave it, so
            // the placed oldap setting and its files match.
            for (File oldapFile : serverOldapFileList) {
                fileMap.put(oldapFile, new File(localDir, oldapFile.getName()));
            }

            // All moves run in HashMap iteration order; the first renameTo that returns false ends
            // the step with FAILED.
            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logs the reloaded version string, or -1 when the reload gives null.
        NordicBleFirmVersion after = NordicBleFirmVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getVersionString()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's StmWatchSoft data and replaces it when the server version is
     * higher, using the version, setting, single data file with MD5, version again and swap
     * sequence.
     */
    private Result updateStmWatchSoft(Context aContext, boolean useTestServer, DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateStmWatchSoft() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = StmWatchSoftFiles.StmWatchSoft.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Folder claimed before any download; later watches of the same type get
        // SUCCESS_NO_UPDATE.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated, so the step ends.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        StmWatchSoftVersion localVersion = StmWatchSoftVersion.load(aContext, deviceType);
        // A null local version ends the step.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, StmWatchSoftFiles.StmWatchSoft.VERSION.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // New listener becomes the active one for the flag.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update StmWatchSoft version check key=" + StmWatchSoftFiles.StmWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, StmWatchSoftFiles.StmWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The first S3 version download must report success.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update StmWatchSoft version check url=" + StmWatchSoftFiles.StmWatchSoft.VERSION.getServerUrl(useTestServer, deviceType));

            // URL download failure ends the step.
            if (!mDownloader.download(StmWatchSoftFiles.StmWatchSoft.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Negative means the server version file is invalid.
        int serverVersion = StmWatchSoftVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 9 against local 8 continues; server 8 against local 8 returns
            // SUCCESS_NO_UPDATE.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Cleared so the path can receive the second version download.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, StmWatchSoftFiles.StmWatchSoft.SETTING.getFileName(deviceType));
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update StmWatchSoft setting key=" + StmWatchSoftFiles.StmWatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, StmWatchSoftFiles.StmWatchSoft.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update StmWatchSoft setting url=" + StmWatchSoftFiles.StmWatchSoft.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(StmWatchSoftFiles.StmWatchSoft.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // Checked with StmWatchSoftSetting.checkFile before loading.
        if (downloadSettingResult == false || !StmWatchSoftSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Names the data file and gives its expected MD5.
        StmWatchSoftSetting serverSetting = StmWatchSoftSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update StmWatchSoft data key=" + StmWatchSoftFiles.StmWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, StmWatchSoftFiles.StmWatchSoft.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update StmWatchSoft data url=" + StmWatchSoftFiles.StmWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));
            downloadDataResult = mDownloader.download(StmWatchSoftFiles.StmWatchSoft.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverDataFile);
        }

        // The data file must be present after a reported success.
        if (downloadDataResult == false || !serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // Checksum mismatch discards the attempt before any local change.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, StmWatchSoftFiles.StmWatchSoft.VERSION.getFileName(deviceType));
        // Second version download, after the data verified.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update StmWatchSoft version key=" + StmWatchSoftFiles.StmWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, StmWatchSoftFiles.StmWatchSoft.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), StmWatchSoftFiles.StmWatchSoft.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update StmWatchSoft version url=" + StmWatchSoftFiles.StmWatchSoft.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(StmWatchSoftFiles.StmWatchSoft.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // Re-fetched version must be valid to proceed to the swap.
        if (downloadVersionResult == false || StmWatchSoftVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = StmWatchSoftFiles.StmWatchSoft.SETTING.getLocalFile(aContext, false, deviceType);
            // Old setting read first to locate the old data file; null leaves it.
            StmWatchSoftSetting deviceVersionSoftSetting = StmWatchSoftSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = StmWatchSoftFiles.StmWatchSoft.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Three moves into localDir; the first failing renameTo returns FAILED.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logging only.
        StmWatchSoftVersion after = StmWatchSoftVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Checks one device type's SwimFirm data and replaces it when the server version is higher,
     * with the same single-data-file sequence as StmWatchSoft.
     */
    private Result updateSwimFirm(Context aContext, boolean useTestServer, DeviceType deviceType, Set<File> checkedDirSet) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateSwimFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // localフォルダ取得。
        final File localDir = SwimFirmwareDataFiles.SwimFirm.getLocalDir(aContext, false, deviceType);

        // 既にチェック済の場合はスキップ。
        if (checkedDirSet.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        // Claimed before any download, like the other per-watch steps.
        checkedDirSet.add(localDir);

        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // tmpフォルダ削除。
        CasioLibUtil.deleteFile(localTmpDir);

        // tmpフォルダ作成。
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated after deletion.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        SwimFirmVersion localVersion = SwimFirmVersion.load(aContext, deviceType);
        // Without a local version the step fails.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        File serverAppVerFile = new File(localTmpDir, SwimFirmwareDataFiles.SwimFirm.VERSION.getFileName());

        // The tmp names for SwimFirm come from VERSION.getFileName() and SETTING.getFileName()
        // without a device type, while the keys, URLs and local folder still take one.
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SwimFirm version check key=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An unsuccessful first S3 version download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update SwimFirm version check url=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl(useTestServer, deviceType));

            // URL download failure ends the step.
            if (!mDownloader.download(SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Negative means invalid.
        int serverVersion = SwimFirmVersion.checkFile(serverAppVerFile);
        if (serverVersion < 0) {
            return Result.FAILED;
        }

        // サーバーのバージョンが端末以下なら終了。
        if (serverVersion <= localVersion.getAppVersion()) {
            // Example: server 4 against local 4 gives SUCCESS_NO_UPDATE; server 5 continues.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // Cleared for the later second version download to the same path.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード、サーバーのsettingファイルを読み込み
        File serverSettingFile = new File(localTmpDir, SwimFirmwareDataFiles.SwimFirm.SETTING.getFileName());
        boolean downloadSettingResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SwimFirm setting key=" + SwimFirmwareDataFiles.SwimFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SwimFirmwareDataFiles.SwimFirm.SETTING.getAWSS3DownloadKey(useTestServer, deviceType), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadSettingResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SwimFirm setting url=" + SwimFirmwareDataFiles.SwimFirm.SETTING.getServerUrl(useTestServer, deviceType));
            downloadSettingResult = mDownloader.download(SwimFirmwareDataFiles.SwimFirm.SETTING.getServerUrl(useTestServer, deviceType), serverSettingFile);
        }

        // The setting must download and pass SwimFirmSetting.checkFile.
        if (downloadSettingResult == false || !SwimFirmSetting.checkFile(serverSettingFile)) {
            return Result.FAILED;
        }

        // Names the data file and gives its expected MD5.
        SwimFirmSetting serverSetting = SwimFirmSetting.load(serverSettingFile);

        // サーバーからデータファイルをダウンロード
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        boolean downloadDataResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SwimFirm data key=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SwimFirmwareDataFiles.SwimFirm.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadDataResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SwimFirm data url=" + SwimFirmwareDataFiles.SwimFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));
            downloadDataResult = mDownloader.download(SwimFirmwareDataFiles.SwimFirm.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverDataFile);
        }

        // The data file must exist before hashing.
        if (downloadDataResult == false || !serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // Checksum mismatch ends the step before local files change.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、再度versionファイルをチェック。
        File localAppVerFile = new File(localTmpDir, SwimFirmwareDataFiles.SwimFirm.VERSION.getFileName());
        // Second version download, after the data verified.
        boolean downloadVersionResult = false;

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update SwimFirm version key=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey(useTestServer, deviceType), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket(useTestServer), localAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadVersionResult = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update SwimFirm version url=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl(useTestServer, deviceType));
            downloadVersionResult = mDownloader.download(SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl(useTestServer, deviceType), localAppVerFile);
        }

        // The re-fetched version must parse to a non-negative number.
        if (downloadVersionResult == false || SwimFirmVersion.checkFile(localAppVerFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            File deviceVersionSoftJsonFile = SwimFirmwareDataFiles.SwimFirm.SETTING.getLocalFile(aContext, false, deviceType);
            // Old setting read before its file is deleted, to name the old data file.
            SwimFirmSetting deviceVersionSoftSetting = SwimFirmSetting.load(aContext, false, deviceType);
            File deviceVersionSoftZipFile = SwimFirmwareDataFiles.SwimFirm.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(deviceVersionSoftJsonFile);
            if (deviceVersionSoftSetting != null) {
                CasioLibUtil.deleteFile(new File(localDir, deviceVersionSoftSetting.getFileName()));
            }
            CasioLibUtil.deleteFile(deviceVersionSoftZipFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Three moves from tmp into localDir.
            fileMap.put(serverSettingFile, deviceVersionSoftJsonFile);
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(localAppVerFile, deviceVersionSoftZipFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logging only; -1 when the reload gives null.
        SwimFirmVersion after = SwimFirmVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * Replaces the shared DST rule file set when the server version differs from the one held in
     * DstInfo. It fetches the version, downloads every file of DstRule.sortFiles() except
     * MAP_POINT into tmp, validates each with its own checker, cross-checks ramadan periods
     * against the rules, then swaps the files under the DST file lock and reloads DstInfo. Only
     * its SUCCESS_UPDATE sets update()'s DST flag.
     */
    private Result updateDstRule(final Context aContext, boolean useTestServer) {
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() start");
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));
        CasioLib casioLib = CasioLib.getInstance();

        Result result = Result.FAILED;

        // ダウンロードフォルダを取得。
        final File localDir = DstInfoFiles.DstRule.getLocalDir(aContext, false);
        // No checkedDirSet here: the rule files are shared by all devices and this step runs once
        // per update() call.
        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
        // 一時フォルダを削除
        CasioLibUtil.deleteFile(localTmpDir);
        // 一時フォルダ作成
        if (!localTmpDir.mkdirs()) {
            // Failure to recreate tmp ends the step before any download.
            Log.w(Log.Tag.OTHER, "FileUploader.updateDstRule() failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        DstVersion before = casioLib.getAirData().getDstInfo().getDstVersion();
        // The local version comes from the DstInfo held in memory, not from a fresh read of the
        // file.
        if (before == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        DstRule file = DstRule.VERSION;
        // Version file goes to tmp under its own name, the same path reused in the file loop
        // below.
        File serverFile = new File(localTmpDir, file.getFileName());

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Listener registration makes this latch the active one for the flag.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check key=" + file.getAWSS3DownloadKey(useTestServer) + ", bucket=" + DstInfoFiles.DstRule.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, file.getAWSS3DownloadKey(useTestServer), DstInfoFiles.DstRule.getAWSS3Bucket(useTestServer), serverFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The version check over S3 is the only download in this method whose flag is tested.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check url=" + file.getServerUrl(useTestServer));

            // URL download failure ends the step.
            if (!mDownloader.download(file.getServerUrl(useTestServer), serverFile)) {
                return Result.FAILED;
            }
        }

        // checkDstVersionFile returns the parsed version, negative when invalid.
        int version = DstVersion.checkDstVersionFile(serverFile);
        if (version < 0) {
            return Result.FAILED;
        }

        // Equality only: server 11 against local 12 still proceeds, so any differing server
        // version replaces the local rules; only an identical number ends the step.
        if (version == before.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + before.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // Cleared so the file loop below can write to this path again.
        CasioLibUtil.deleteFile(serverFile);

        // サーバーから残りのファイルをダウンロード
        for (DstRule dstFile : DstRule.sortFiles()) {
            // MAP_POINT is never downloaded, checked or replaced by this step; the same exclusion
            // recurs in the deletion and placement loops.
            if (dstFile == DstRule.MAP_POINT) {
                continue;
            }

            // Each file lands in tmp under its own name, the path the placement loop later moves
            // from.
            File dstServerFile = new File(localTmpDir, dstFile.getFileName());
            // Neither the S3 flag nor the URL download's return value is read in this loop;
            // whether a file is usable is decided by the per-kind content check that follows.
            if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
                // for AWS S3
                CountDownLatch latch = new CountDownLatch(1);
                AWSTransferListener listener = new AWSTransferListener(latch);
                // Reset per file, although in this loop the value is not read afterwards.
                setAWSSDownloadResult(false);

                Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() file=" + dstFile + ", key=" + dstFile.getAWSS3DownloadKey(useTestServer) + ", bucket=" + DstInfoFiles.DstRule.getAWSS3Bucket(useTestServer));
                mDownloader.download(aContext, dstFile.getAWSS3DownloadKey(useTestServer), DstInfoFiles.DstRule.getAWSS3Bucket(useTestServer), dstServerFile, listener);

                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() file=" + dstFile + ", url=" + dstFile.getServerUrl(useTestServer));
                mDownloader.download(dstFile.getServerUrl(useTestServer), dstServerFile);
            }

            // Each file kind has its own validator; any failure ends the step before local files
            // are touched.
            if (dstFile == DstRule.CITY_HT) {
                if (!CityInfo.Loader.checkCityHtFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.CITY_HTADD) {
                if (!CityInfo.Loader.checkCityHtAddFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.CITY_WT) {
                if (!CityInfo.Loader.checkCityWtFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if ((dstFile == DstRule.RULE) || (dstFile == DstRule.RULE_2)) {
                // RULE and RULE_2 share one validator that takes the kind as a parameter.
                if (!DstRules.checkDstRuleFile(dstServerFile, dstFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.SELECTION) {
                if (!DstSelections.checkDstSlectionFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.RAMADAN) {
                if (!DstRamadan.checkDstRamadanFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.HISTORY) {
                if (!DstHistory.checkDstHistoryFile(dstServerFile)) {
                    return Result.FAILED;
                }
            } else if (dstFile == DstRule.VERSION) {
                if (DstVersion.checkDstVersionFile(dstServerFile) < 0) {
                    return Result.FAILED;
                }
            } else {
                // A kind without a validator throws. In run(), the finally block still posts the
                // default FAILED result to the listener.
                throw new RuntimeException("FileUploader.updateDstRule() uncheck file. file=" + dstFile);
            }
        }

        // ramadanファイルとruleファイルの整合性チェック
        {
            // Cross-file check on the new tmp copies: ramadan periods are validated against the
            // data loaded from the RULE file, and RULE_2 is not consulted. A failure ends the step
            // with nothing replaced.
            File ramadanFile = new File(localTmpDir, DstRule.RAMADAN.getFileName());
            File rateFile = new File(localTmpDir, DstRule.RULE.getFileName());
            DstRules dstRuleData = DstRules.loadDstRulesFromFile(rateFile);
            DstRamadan dstRamadan = DstRamadan.loadDstRamadanFromFile(ramadanFile);
            if (!dstRamadan.checkDstRamadanPeriod(dstRuleData)) {
                return Result.FAILED;
            }
        }

        // Deletion and placement happen under the DstInfo file lock, the same one
        // deleteDownloadData and updateLeapSecond use, so their file operations cannot interleave
        // with this swap.
        synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
            // ファイルを削除。map_pointを除いたファイル。
            for (DstRule dstFile : DstRule.sortFiles()) {
                // Deletes each existing local file of the set before any rename, skipping
                // MAP_POINT again.
                if (dstFile == DstRule.MAP_POINT) {
                    continue;
                }
                // 既存のファイルの削除。
                CasioLibUtil.deleteFile(dstFile.getLocalFile(aContext, false));
            }
            // ファイル配置。map_pointを除いたファイル。
            for (DstRule dstFile : DstRule.sortFiles()) {
                if (dstFile == DstRule.MAP_POINT) {
                    continue;
                }
                // before2 is the verified tmp copy of this file.
                File before2 = new File(localTmpDir, dstFile.getFileName());
                // A failed rename returns FAILED from inside the synchronized block; the lock is
                // released on return.
                if (!before2.renameTo(dstFile.getLocalFile(aContext, false))) {
                    Log.w(Log.Tag.FILE, "FileUploader.updateDstRule() failed to rename " + dstFile.getFileName());
                    return Result.FAILED;
                }
            }
        }

        // DSTルールデータを再ロード。
        casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

        // Set after loadDstRuleData, which runs outside the lock above.
        result = Result.SUCCESS_UPDATE;

        // Reads the version from the freshly reloaded DstInfo.
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ADEF] new app-ver=" + casioLib.getAirData().getDstInfo().getDstVersion().getAppVersion());

        return result;
    }

    /**
     * Replaces the global leap second data when the server version is higher than the one held in
     * DstInfo. It fetches the version, then the LEAPSECOND file and the version again into tmp,
     * validates both, swaps them under the DST file lock and reloads leap second data.
     */
    private Result updateLeapSecond(final Context aContext, boolean useTestServer) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateLeapSecond()");
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));
        CasioLib casioLib = CasioLib.getInstance();

        Result result = Result.FAILED;

        // ダウンロードフォルダを取得。
        final File localDir = DstInfoFiles.LeapSecond.getLocalDir(aContext, false);
        // Like the DST rules, this folder is global, so there is no checkedDirSet.
        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
        // 一時フォルダを削除
        CasioLibUtil.deleteFile(localTmpDir);
        // 一時フォルダ作成
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated, so the step ends.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        LeapSecondVersion before = casioLib.getAirData().getDstInfo().getLeapSecondVersion();
        // Local version is taken from DstInfo's memory; null ends the step.
        if (before == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        DstInfoFiles.LeapSecond file = DstInfoFiles.LeapSecond.VERSION;
        // Version file goes to tmp under its own name; the path is reused for the second download.
        File serverFile = new File(localTmpDir, file.getFileName());

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Registers the active latch before the flag reset.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update LeapSecond version check key=" + file.getAWSS3DownloadKey(useTestServer) + ", bucket=" + DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, file.getAWSS3DownloadKey(useTestServer), DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer), serverFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unsuccessful S3 version download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update LeapSecond version check url=" + file.getServerUrl(useTestServer));

            // URL download failure ends the step.
            if (!mDownloader.download(file.getServerUrl(useTestServer), serverFile)) {
                return Result.FAILED;
            }
        }

        // Negative means the server version file is invalid.
        int version = LeapSecondVersion.checkFile(serverFile);
        if (version < 0) {
            return Result.FAILED;
        }

        // Example: server 30 against local 30 gives SUCCESS_NO_UPDATE; server 31 continues. Unlike
        // updateDstRule, this is a greater-than test.
        if (version <= before.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + before.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // Cleared so the second version download can use this path.
        CasioLibUtil.deleteFile(serverFile);

        // サーバーから残りのファイルをダウンロード
        DstInfoFiles.LeapSecond leapsecond = DstInfoFiles.LeapSecond.LEAPSECOND;
        // The leap second data file goes to tmp under its fixed name.
        File leapsecondServerFile = new File(localTmpDir, leapsecond.getFileName());
        // ダウンロード
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update LeapSecond key=" + leapsecond.getAWSS3DownloadKey(useTestServer) + ", bucket=" + DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, leapsecond.getAWSS3DownloadKey(useTestServer), DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer), leapsecondServerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Here the S3 flag is tested right after the wait, so a failed transfer ends the step
            // before validation.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update LeapSecond url=" + leapsecond.getServerUrl(useTestServer));

            if (!mDownloader.download(leapsecond.getServerUrl(useTestServer), leapsecondServerFile)) {
                return Result.FAILED;
            }
        }
        // LeapSecond.checkFile must accept the downloaded content.
        if (!LeapSecond.checkFile(leapsecondServerFile)) {
            return Result.FAILED;
        }
        // サーバーから残りのファイルをダウンロード
        DstInfoFiles.LeapSecond versionSecond = DstInfoFiles.LeapSecond.VERSION;
        // Second version download into the path cleared above; its content is checked but not
        // compared with the first version number.
        File newversion = new File(localTmpDir, versionSecond.getFileName());
        // ダウンロード
        boolean resultSecond = false;
        // resultSecond starts false just above, so only a reported success passes the check below.
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update LeapSecond version key=" + versionSecond.getAWSS3DownloadKey(useTestServer) + ", bucket=" + DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, versionSecond.getAWSS3DownloadKey(useTestServer), DstInfoFiles.LeapSecond.getAWSS3Bucket(useTestServer), newversion, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            resultSecond = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update LeapSecond version url=" + versionSecond.getServerUrl(useTestServer));
            resultSecond = mDownloader.download(versionSecond.getServerUrl(useTestServer), newversion);
        }
        // Both a failed download and an invalid version file end the step.
        if (!resultSecond || LeapSecondVersion.checkFile(newversion) < 0) {
            return Result.FAILED;
        }

        // The swap runs under the DST file lock shared with updateDstRule and deleteDownloadData.
        synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
            // ファイル削除
            File leapsecondFile = DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(aContext, false);
            // Both local files are deleted first, then the two tmp files are renamed into place in
            // HashMap iteration order.
            File versionFile = DstInfoFiles.LeapSecond.VERSION.getLocalFile(aContext, false);
            CasioLibUtil.deleteFile(leapsecondFile);
            CasioLibUtil.deleteFile(versionFile);
            // ファイル配置
            final Map<File, File> fileMap = new HashMap<>();
            fileMap.put(leapsecondServerFile, leapsecondFile);
            fileMap.put(newversion, versionFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                // A failed rename returns FAILED from within the lock, which is released on
                // return.
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }
        // うるう秒データを再ロード。
        casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);

        // Set after the leap second data was reloaded outside the lock.
        result = Result.SUCCESS_UPDATE;

        // Reads the version from the reloaded DstInfo.
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + casioLib.getAirData().getDstInfo().getLeapSecondVersion().getAppVersion());

        return result;
    }

    /**
     * Replaces the DstId data of one device type when the server version is higher, following the
     * version, setting, data with MD5, version again and swap sequence. update() calls it for two
     * fixed device types, and here every failed S3 transfer returns immediately.
     */
    private Result updateDstId(Context aContext, boolean useTestServer, CasioLibUtil.DeviceType deviceType) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateDstId() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        Result result = Result.FAILED;

        // ダウンロードフォルダを取得。
        final File localDir = DstInfoFiles.DstId.getLocalDir(aContext, false, deviceType);
        // No checkedDirSet: each call targets a different fixed device type.
        final File localTmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);

        // 一時フォルダを削除
        CasioLibUtil.deleteFile(localTmpDir);
        // 一時フォルダ作成
        if (!localTmpDir.mkdirs()) {
            // tmp could not be recreated, so the step ends.
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + localTmpDir);
            return Result.FAILED;
        }

        // 端末にあるversionファイルを読み込み
        DstIdVersion localVersion = DstIdVersion.load(aContext, deviceType);
        // Local DstIdVersion is loaded from disk per device type; null ends the step.
        if (localVersion == null) {
            return Result.FAILED;
        }

        // サーバーからversionファイルをダウンロード、サーバーのversionファイルを読み込み
        DstId file = DstId.VERSION;
        // The file name depends on the device type.
        File serverAppVerFile = new File(localTmpDir, file.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            // Listener registration makes this latch the active one.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update DstId version check key=" + file.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + DstInfoFiles.DstId.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, file.getAWSS3DownloadKey(useTestServer, deviceType), DstInfoFiles.DstId.getAWSS3Bucket(useTestServer), serverAppVerFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unsuccessful S3 version download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update DstId version check url=" + file.getServerUrl(useTestServer, deviceType));

            // URL download failure ends the step.
            if (!mDownloader.download(file.getServerUrl(useTestServer, deviceType), serverAppVerFile)) {
                return Result.FAILED;
            }
        }

        // Negative means the server version file is invalid.
        int version = DstIdVersion.checkFile(serverAppVerFile);
        if (version < 0) {
            return Result.FAILED;
        }

        // Example: server 4 against local 3 continues; server 3 against local 3 returns
        // SUCCESS_NO_UPDATE.
        if (version <= localVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // Cleared so the second version download can use this path.
        CasioLibUtil.deleteFile(serverAppVerFile);

        // サーバーからsettingファイルをダウンロード
        DstId dstIdSetting = DstId.SETTING;
        // Setting file name depends on the device type.
        File serverSettingFile = new File(localTmpDir, dstIdSetting.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update DstId setting key=" + dstIdSetting.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + DstInfoFiles.DstId.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, dstIdSetting.getAWSS3DownloadKey(useTestServer, deviceType), DstInfoFiles.DstId.getAWSS3Bucket(useTestServer), serverSettingFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unlike most per-watch steps, DstId tests the S3 flag immediately after each wait.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update DstId setting url=" + dstIdSetting.getServerUrl(useTestServer, deviceType));

            // URL download failure ends the step.
            if (!mDownloader.download(dstIdSetting.getServerUrl(useTestServer, deviceType), serverSettingFile)) {
                return Result.FAILED;
            }
        }

        // The setting must pass DstIdSetting.checkFile before it is loaded.
        if ((DstIdSetting.checkFile(serverSettingFile) == false)) {
            return Result.FAILED;
        }

        // Gives the data file's name and expected MD5.
        DstIdSetting serverSetting = DstIdSetting.load(serverSettingFile);

        // The data file name comes from the server setting.
        File serverDataFile = new File(localTmpDir, serverSetting.getFileName());
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update DstId data key=" + DstInfoFiles.DstId.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()) + ", bucket=" + DstInfoFiles.DstId.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, DstInfoFiles.DstId.getAWSS3DownloadKey(useTestServer, deviceType, serverSetting.getFileName()), DstInfoFiles.DstId.getAWSS3Bucket(useTestServer), serverDataFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unsuccessful S3 data download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update DstId data url=" + DstInfoFiles.DstId.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()));

            if (!mDownloader.download(DstInfoFiles.DstId.getServerUrl(useTestServer, deviceType, serverSetting.getFileName()), serverDataFile)) {
                return Result.FAILED;
            }
        }

        // Even after a reported success, a missing file ends the step before hashing.
        if (!serverDataFile.exists()) {
            return Result.FAILED;
        }

        // データファイルのMD5チェックサムを算出。
        String serverChecksum = CasioLibUtil.getMD5CheckSum(serverDataFile);
        // Checksum mismatch discards the attempt; local files are unchanged.
        if (!CasioLibUtil.isEqualsMD5CheckSum(serverSetting.getCheckSum(), serverChecksum)) {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + serverSetting.getCheckSum() + ", checksum2=" + serverChecksum);
            return Result.FAILED;
        }

        // サーバーからversionファイルを再度ダウンロード
        DstId versionSecond = DstId.VERSION;
        // Second version download, after the data verified.
        File newVersionFile = new File(localTmpDir, versionSecond.getFileName(deviceType));

        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // for AWS S3
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);

            Log.d(Log.Tag.OTHER, "update DstId version key=" + versionSecond.getAWSS3DownloadKey(useTestServer, deviceType) + ", bucket=" + DstInfoFiles.DstId.getAWSS3Bucket(useTestServer));
            mDownloader.download(aContext, versionSecond.getAWSS3DownloadKey(useTestServer, deviceType), DstInfoFiles.DstId.getAWSS3Bucket(useTestServer), newVersionFile, listener);

            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Unsuccessful second S3 version download ends the step.
            if (isAWSSS3DownloadSuccessed() == false) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update DstId version url=" + versionSecond.getServerUrl(useTestServer, deviceType));

            if (!mDownloader.download(versionSecond.getServerUrl(useTestServer, deviceType), newVersionFile)) {
                return Result.FAILED;
            }
        }

        // The re-fetched version must parse to a non-negative number.
        if (DstIdVersion.checkFile(newVersionFile) < 0) {
            return Result.FAILED;
        }

        // ファイル配置。
        {
            // This swap runs without the DST file lock, unlike the rule and leap second swaps.
            File dstIdSettingFile = DstId.SETTING.getLocalFile(aContext, false, deviceType);
            // Old setting read before deletion to name the old data file; null leaves it in place.
            DstIdSetting dstIdSetting1 = DstIdSetting.load(aContext, false, deviceType);
            File dstIdVersionFile = DstId.VERSION.getLocalFile(aContext, false, deviceType);

            // 物理削除。
            CasioLibUtil.deleteFile(dstIdSettingFile);
            if (dstIdSetting1 != null) {
                CasioLibUtil.deleteFile(new File(localDir, dstIdSetting1.getFileName()));
            }
            CasioLibUtil.deleteFile(dstIdVersionFile);

            // ファイル名変更で移動。
            final Map<File, File> fileMap = new HashMap<>();
            // Three moves from tmp into localDir; the first failing renameTo returns FAILED.
            fileMap.put(serverSettingFile, dstIdSettingFile);
            fileMap.put(serverDataFile, new File(localDir, serverSetting.getFileName()));
            fileMap.put(newVersionFile, dstIdVersionFile);

            for (Entry<File, File> entry : fileMap.entrySet()) {
                if (!entry.getKey().renameTo(entry.getValue())) {
                    Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                    return Result.FAILED;
                }
            }
        }

        // Logging only; -1 when the reload gives null.
        DstIdVersion after = DstIdVersion.load(aContext, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (after == null ? -1 : after.getAppVersion()));

        result = Result.SUCCESS_UPDATE;

        return result;
    }

    /**
     * AWS S3用TransferListener
     */
    public class AWSTransferListener implements TransferListener {
        /**
         * The latch this listener counts down. It is compared by identity with mActiveLatch to
         * tell whether this listener is still the current one.
         */
        private CountDownLatch mLatck;

        /**
         * Registering in the constructor retires any previous listener: its later callbacks still
         * count down its own latch but can no longer write the flag.
         */
        public AWSTransferListener(CountDownLatch aLatck) {
            mLatck = aLatck;
            // Synchronizes on the outer FileUploader, the same monitor onStateChanged uses when it
            // compares and writes.
            synchronized (FileUploader.this) {
                mActiveLatch = aLatck;
            }
        }

        /**
         * Nothing is recorded here; success or failure reaches the flag only through
         * onStateChanged.
         */
        @Override
        public void onError(int id, Exception e) {
        }

        /**
         * Progress is ignored; the waiting step only needs a final state.
         */
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        /**
         * Called by the transfer utility on a thread other than the waiting worker. Only final
         * states touch the flag or the latch.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            // States other than COMPLETED, CANCELED and FAILED match no case and leave the latch
            // and flag alone, so the waiting step keeps waiting until a final state or the
            // timeout.
            switch (state) {
                case COMPLETED:
                    synchronized (FileUploader.this) {
                        // Example: a version download times out, then the setting download's
                        // listener becomes active; if the old transfer completes now, mActiveLatch
                        // differs from its latch and the flag keeps the value the new step set.
                        if (mActiveLatch == mLatck) {
                            setAWSSDownloadResult(true);
                        }
                    }
                    // Counted down outside the lock whether or not this listener is still active;
                    // a countDown on a latch already at zero has no effect.
                    mLatck.countDown();
                    break;
                case CANCELED:
                case FAILED:
                    synchronized (FileUploader.this) {
                        // A cancelled or failed transfer writes false only while this listener is
                        // active, so it cannot clear a later transfer's success.
                        if (mActiveLatch == mLatck) {
                            setAWSSDownloadResult(false);
                        }
                    }
                    // Releases the waiting step at once instead of leaving it until TIMEOUT_TIME.
                    mLatck.countDown();
                    break;
            }
        }
    }
}
