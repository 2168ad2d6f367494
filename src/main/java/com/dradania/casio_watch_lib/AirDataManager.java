/*
 * Connects a Flutter method channel to the watch library's air-data subsystem. receiveMethod
 * matches each Dart method name and then reads or writes library preferences, sets or clears fake
 * version overrides, deletes downloaded data, lists version details, or starts a forced update.
 * The nested enums mirror the library's AirData.Type and AirData.FakeType so that Dart can
 * exchange plain constant names, and the converters map between the two in both directions. All
 * preference and loader calls go through the GattClientService captured when the singleton is
 * built. startUpdate registers this object as the upload listener, and onFileUploaded turns the
 * upload result into an UpdateResult that is sent back to Dart as an event.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion.DisplayNordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibPrefs.AirDataIntervalAppState;
import com.dradania.casiolib.util.CasioLibPrefs.AirDataIntervalTarget;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The singleton answers Dart calls and also receives upload completion callbacks, because
 * startUpdate passes this instance to FileUploader as the listener.
 */
class AirDataManager implements FileUploader.IOnFileUploadedListener {
    /**
     * Dart identifies each kind of air data by these constant names, which it reads through
     * toString and which are parsed back with valueOf. Renaming a constant breaks the strings the
     * Dart side sends.
     */
    public enum AirData {
        Dst,
        LeapSecond,
        WatchSoft,
        Map,
        SonyFirm,
        CasioFirm,
        BLEFirm,
        SOTBWatchSoft,
        NordicBLEFirm,
        STMWatchSoft,
        SWIMFirm,
    }

    /**
     * Maps each library type to the constant with the same meaning. A Type not listed here returns
     * null. Passing a null type throws NullPointerException, because Java switches on the enum
     * reference.
     */
    public static AirData convertAirData(com.dradania.casiolib.airdata.AirData.Type type) {
        switch (type) {
            case DST_INFO: return AirData.Dst;
            case LEAP_SECOND: return AirData.LeapSecond;
            case WATCH_SOFT: return AirData.WatchSoft;
            case MAP: return AirData.Map;
            case SONY_FIRM: return AirData.SonyFirm;
            case CASIO_FIRM: return AirData.CasioFirm;
            case BLE_FIRM: return AirData.BLEFirm;
            case SOTB_WATCH_SOFT: return AirData.SOTBWatchSoft;
            case NORDIC_BLE_FIRM: return AirData.NordicBLEFirm;
            case STM_WATCH_SOFT: return AirData.STMWatchSoft;
            case SWIM_FIRM: return AirData.SWIMFirm;
        }
        return null;
    }

    /**
     * Inverse of the mapping above; startUpdate and deleteDownloadData depend on it. Any new
     * AirData constant also needs a case here, or it maps to null.
     */
    public static com.dradania.casiolib.airdata.AirData.Type convertAirData(AirData data) {
        switch (data) {
            case Dst: return com.dradania.casiolib.airdata.AirData.Type.DST_INFO;
            case LeapSecond: return com.dradania.casiolib.airdata.AirData.Type.LEAP_SECOND;
            case WatchSoft: return com.dradania.casiolib.airdata.AirData.Type.WATCH_SOFT;
            case Map: return com.dradania.casiolib.airdata.AirData.Type.MAP;
            case SonyFirm: return com.dradania.casiolib.airdata.AirData.Type.SONY_FIRM;
            case CasioFirm: return com.dradania.casiolib.airdata.AirData.Type.CASIO_FIRM;
            case BLEFirm: return com.dradania.casiolib.airdata.AirData.Type.BLE_FIRM;
            case SOTBWatchSoft: return com.dradania.casiolib.airdata.AirData.Type.SOTB_WATCH_SOFT;
            case NordicBLEFirm: return com.dradania.casiolib.airdata.AirData.Type.NORDIC_BLE_FIRM;
            case STMWatchSoft: return com.dradania.casiolib.airdata.AirData.Type.STM_WATCH_SOFT;
            case SWIMFirm: return com.dradania.casiolib.airdata.AirData.Type.SWIM_FIRM;
        }
        return null;
    }

    /**
     * Dart receives and sends these names. The setter only checks for the exact name AWS_S3, so
     * any other value selects Azure.
     */
    public enum AirDataServer {
        Azure,
        AWS_S3,
    }

    /**
     * Finer-grained than AirData, because fake versions are stored separately for DST ID and DST
     * rule data and for each of the three Nordic BLE firmware parts. getVersionInfoList attaches
     * one of these names to each version entry so Dart can refer back to that entry.
     */
    public enum FakeAirData {
        DstId,
        DstRule,
        LeapSecond,
        WatchSoft,
        Map,
        SonyFirm,
        CasioFirm,
        BLEFirm,
        SOTBWatchSoft,
        NordicBLEFirmSoftDevice,
        NordicBLEFirmBootLoader,
        NordicBLEFirmApplication,
        STMWatchSoft,
        SWIMFirm,
    }

    /**
     * One-to-one mapping from the library's fake type. An unlisted value returns null.
     */
    public static FakeAirData convertFakeAirData(com.dradania.casiolib.airdata.AirData.FakeType type) {
        switch (type) {
            case DST_ID: return FakeAirData.DstId;
            case DST_RULE: return FakeAirData.DstRule;
            case LEAP_SECOND: return FakeAirData.LeapSecond;
            case WATCH_SOFT: return FakeAirData.WatchSoft;
            case MAP: return FakeAirData.Map;
            case SONY_FIRM: return FakeAirData.SonyFirm;
            case CASIO_FIRM: return FakeAirData.CasioFirm;
            case BLE_FIRM: return FakeAirData.BLEFirm;
            case SOTB_WATCH_SOFT: return FakeAirData.SOTBWatchSoft;
            case NORDIC_BLE_FIRM_SOFT_DEVICE: return FakeAirData.NordicBLEFirmSoftDevice;
            case NORDIC_BLE_FIRM_BOOT_LOADER: return FakeAirData.NordicBLEFirmBootLoader;
            case NORDIC_BLE_FIRM_APPLICATION: return FakeAirData.NordicBLEFirmApplication;
            case STM_WATCH_SOFT: return FakeAirData.STMWatchSoft;
            case SWIM_FIRM: return FakeAirData.SWIMFirm;
        }
        return null;
    }

    /**
     * Inverse mapping, used to build the preference key that every fake-version get, set and reset
     * call uses.
     */
    public static com.dradania.casiolib.airdata.AirData.FakeType convertFakeAirData(FakeAirData data) {
        switch (data) {
            case DstId: return com.dradania.casiolib.airdata.AirData.FakeType.DST_ID;
            case DstRule: return com.dradania.casiolib.airdata.AirData.FakeType.DST_RULE;
            case LeapSecond: return com.dradania.casiolib.airdata.AirData.FakeType.LEAP_SECOND;
            case WatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.WATCH_SOFT;
            case Map: return com.dradania.casiolib.airdata.AirData.FakeType.MAP;
            case SonyFirm: return com.dradania.casiolib.airdata.AirData.FakeType.SONY_FIRM;
            case CasioFirm: return com.dradania.casiolib.airdata.AirData.FakeType.CASIO_FIRM;
            case BLEFirm: return com.dradania.casiolib.airdata.AirData.FakeType.BLE_FIRM;
            case SOTBWatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.SOTB_WATCH_SOFT;
            case NordicBLEFirmSoftDevice: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_SOFT_DEVICE;
            case NordicBLEFirmBootLoader: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_BOOT_LOADER;
            case NordicBLEFirmApplication: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_APPLICATION;
            case STMWatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.STM_WATCH_SOFT;
            case SWIMFirm: return com.dradania.casiolib.airdata.AirData.FakeType.SWIM_FIRM;
        }
        return null;
    }

    /**
     * Only onFileUploaded produces these values, and Dart receives the constant name in the
     * DataUpdated event.
     */
    public enum UpdateResult {
        /** 最新なのでアップデート不要 */
        AlreadyUpToDate,
        /** アップデートした */
        Updated,
        /** 失敗 */
        Failed,
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AirDataManager sInstance;

    /**
     * This initializer runs once, when the singleton is constructed. It therefore holds whatever
     * Library's mService was at the first getInstance call, and later changes to Library's field
     * are not seen here.
     */
    GattClientService mService = Library.getInstance().mService;

    private AirDataManager() {
    }

    /**
     * Lazily creates the single instance, which also fixes mService at that moment.
     */
    public static AirDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new AirDataManager();
        }
        return sInstance;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //////////////////////////// Called from dart //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public void receiveMethod(String method, Object arguments, MethodChannel.Result methodResult) {
        // The stored AWS flag is turned into an enum name: true gives "AWS_S3", false gives
        // "Azure".
        if (method.equals("AirDataServer")) {
            AirDataServer ret = CasioLibPrefs.isUseAirDataAWSServer(mService) ? AirDataServer.AWS_S3 : AirDataServer.Azure;
            methodResult.success(ret.toString());
        } else if (method.equals("SetAirDataServer")) {
            // Calling equals on the constant means a null or non-string argument just yields
            // false, which selects Azure, instead of throwing.
            boolean b = AirDataServer.AWS_S3.toString().equals(arguments);
            CasioLibPrefs.setUseAirDataAWSServer(mService, b);
            methodResult.success(null);

        } else if (method.equals("UseTestServer")) {
            methodResult.success(CasioLibPrefs.isUseAirDataTestServer(mService));
        } else if (method.equals("SetUseTestServer")) {
            // The argument must be a Boolean; any other type throws ClassCastException before
            // anything is stored.
            CasioLibPrefs.setUseAirDataTestServer(mService, (Boolean) arguments);
            methodResult.success(null);

        } else if (method.equals("EnabledAutoUpdate")) {
            methodResult.success(CasioLibPrefs.isAirDataAutoDownloadEnabled(mService));
        } else if (method.equals("SetEnabledAutoUpdate")) {
            CasioLibPrefs.setAirDataAutoDownloadEnabled(mService, (Boolean) arguments);
            methodResult.success(null);

        } else if (method.equals("NextAutoUpdateTime")) {
            // The stored next access time in epoch milliseconds is turned into a device calendar,
            // then formatted by the shared helper as the string Dart expects.
            long mills = CasioLibPrefs.getAirDataServerNextAccessTime(mService);
            Calendar calendar = TimeCorrectInfo.getDeviceCalendar(mills);
            methodResult.success(CasioWatchLibUtil.getStringForInvoke(calendar));
        } else if (method.equals("GetAirDataWriteConvoyDataInterval")) {
            // The arguments must be a map whose "Target" and "AppState" strings match the
            // preference enum names exactly. valueOf throws IllegalArgumentException for an
            // unknown name and NullPointerException when the key is missing.
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            AirDataIntervalAppState state = AirDataIntervalAppState.valueOf((String) data.get("AppState"));
            methodResult.success(CasioLibPrefs.getAirDataWriteConvoyDataInterval(mService, target, state));

        } else if (method.equals("SetAirDataWriteConvoyDataInterval")) {
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            AirDataIntervalAppState state = AirDataIntervalAppState.valueOf((String) data.get("AppState"));
            // The cast unboxes an Integer. Flutter's standard codec sends Dart ints that do not
            // fit in 32 bits as Long, and such a value would throw ClassCastException here.
            int msec = (int) data.get("msec");
            CasioLibPrefs.setAirDataWriteConvoyDataInterval(mService, target, state, msec);
            methodResult.success(null);

        } else if (method.equals("GetAirDataSleepAfterCrcInterval")) {
            // Reads the pause used after a CRC step for this target and app state, using the same
            // map keys as the convoy interval branch.
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            AirDataIntervalAppState state = AirDataIntervalAppState.valueOf((String) data.get("AppState"));
            methodResult.success(CasioLibPrefs.getAirDataSleepAfterCrcInterval(mService, target, state));

        } else if (method.equals("SetAirDataSleepAfterCrcInterval")) {
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            AirDataIntervalAppState state = AirDataIntervalAppState.valueOf((String) data.get("AppState"));
            // Same 32-bit Integer requirement as the convoy interval setter.
            int msec = (int) data.get("msec");
            CasioLibPrefs.setAirDataSleepAfterCrcInterval(mService, target, state, msec);
            methodResult.success(null);

        } else if (method.equals("GetAirDataUseSameIntervalAsGeneral")) {
            // Only "Target" is read here; this flag does not depend on app state.
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            methodResult.success(CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mService, target));

        } else if (method.equals("SetAirDataUseSameIntervalAsGeneral")) {
            HashMap data = (HashMap) arguments;
            AirDataIntervalTarget target = AirDataIntervalTarget.valueOf((String) data.get("Target"));
            // The cast needs a Boolean under "isSame"; a missing key gives null, and unboxing null
            // throws NullPointerException.
            boolean isSame = (boolean) data.get("isSame");
            CasioLibPrefs.setAirDataUseSameIntervalAsGeneral(mService, target, isSame);
            methodResult.success(null);

        } else if (method.equals("StartUpdateAll")) {
            // Requests every AirData kind. startUpdate turns them into library types and
            // FileUploader decides what actually changes.
            startUpdate(Arrays.asList(AirData.values()));
            methodResult.success(null);
        } else if (method.equals("StartUpdate")) {
            // Each string must be an exact AirData constant name. Duplicates are allowed, because
            // startUpdate collects the targets into a set.
            ArrayList<String> names = (ArrayList<String>) arguments;
            ArrayList<AirData> list = new ArrayList<>();
            for (String name : names) {
                list.add(AirData.valueOf(name));
            }
            startUpdate(list);
            methodResult.success(null);

        } else if (method.equals("GetVersionInfoList")) {
            // Dart receives a list of maps; an empty list means no version is available for that
            // kind and watch model.
            ArrayList<HashMap> ret = getVersionInfoList((HashMap) arguments);
            methodResult.success(ret);

        } else if (method.equals("DeleteDownloadData")) {
            // The deletion is handed to FileUploader, and success is reported as soon as that call
            // returns.
            deleteDownloadData((HashMap) arguments);
            methodResult.success(null);

        } else if (method.equals("SetFakeAirDataVersion")) {
            setFakeAirDataVersion((HashMap) arguments);
            methodResult.success(null);
        } else if (method.equals("IsFakeAirDataVersion")) {
            boolean ret = isFakeAirDataVersion((HashMap) arguments);
            methodResult.success(ret);
        } else if (method.equals("GetFakeAirDataVersion")) {
            // Returns -1 when no fake version is stored, as getFakeAirDataVersion does.
            int ret = getFakeAirDataVersion((HashMap)arguments);
            methodResult.success(ret);
        } else if (method.equals("ClearFakeAirDataVersion")) {
            clearFakeAirDataVersion((HashMap) arguments);
            methodResult.success(null);

        } else if (method.equals("IsUseExternalStorage")) {
            // AirDataConfig holds this setting, not the preferences used by the other branches.
            methodResult.success(AirDataConfig.isUseExternalStorage());

        } else if (method.equals("SetUseExternalStorage")) {
            boolean b = (Boolean) arguments;
            AirDataConfig.setUseExternalStorage(b);
            methodResult.success(null);
        } else {
            // Any unrecognised method name is reported to Dart as not implemented rather than
            // failing.
            methodResult.notImplemented();
        }
    }

    /**
     * Stores a fake version override. DST and leap-second overrides are global, while every other
     * kind is stored per watch model. The device is parsed in every case but is only used in the
     * last branch.
     */
    private void setFakeAirDataVersion(HashMap data) {
        FakeAirData fake = FakeAirData.valueOf((String) data.get("FakeAirData"));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));
        // The cast needs an Integer under "FakeVersion"; the same 32-bit limit applies as for the
        // interval setters.
        int version = (int) data.get("FakeVersion");

        if (fake == FakeAirData.DstId || fake == FakeAirData.DstRule) {
            // DstId and DstRule are stored under their own fake type but share the DST rule reload
            // below, so either override takes effect in the in-memory DST data.
            CasioLibPrefs.setAirDataFakeVersion(mService, convertFakeAirData(fake), version);

            // 現在のDST情報を反映する
            CasioLib.getInstance().getAirData().getDstInfo().loadDstRuleData(mService);  // loadData()ではなく、loadDstRuleData()のみ呼ぶ
        } else if (fake == FakeAirData.LeapSecond) {
            // Only the leap-second data is reloaded; the DST data stays as it was.
            CasioLibPrefs.setAirDataFakeVersion(mService, convertFakeAirData(fake), version);

            // 現在のLeap second情報を反映する
            CasioLib.getInstance().getAirData().getDstInfo().loadLeapSecondData(mService);
        } else {
            // Per-device overrides do not reload any in-memory data here.
            CasioLibPrefs.setAirDataFakeVersion(mService, device, convertFakeAirData(fake), version);
        }
    }

    /**
     * Reports whether an override exists by treating -1 as "none stored". For example, a stored 5
     * returns true, and a cleared key reads back as -1 and returns false. The key layout must
     * match setFakeAirDataVersion, or this reads the wrong preference.
     */
    private boolean isFakeAirDataVersion(HashMap data) {
        FakeAirData fake = FakeAirData.valueOf((String) data.get("FakeAirData"));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));
        int version = -1;
        // The DST and leap-second branches make the same call. They differ only in the fake type
        // that convertFakeAirData produces.
        if (fake == FakeAirData.DstId || fake == FakeAirData.DstRule) {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fake));
        } else if (fake == FakeAirData.LeapSecond) {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fake));
        } else {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, device, convertFakeAirData(fake));
        }

        if (version == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the raw stored override, or -1 when none is set, using the same global versus
     * per-device key choice as the setter.
     */
    private int getFakeAirDataVersion(HashMap data) {
        FakeAirData fake = FakeAirData.valueOf((String) data.get("FakeAirData"));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));
        int version = -1;
        if (fake == FakeAirData.DstId || fake == FakeAirData.DstRule) {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fake));
        } else if (fake == FakeAirData.LeapSecond) {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fake));
        } else {
            version = CasioLibPrefs.getAirDataFakeVersion(mService, device, convertFakeAirData(fake));
        }
        return version;
    }

    /**
     * Mirrors setFakeAirDataVersion. The reset goes to the same global or per-device key, and then
     * the same in-memory reload runs so the DST or leap-second data no longer shows the override.
     */
    private void clearFakeAirDataVersion(HashMap data) {
        FakeAirData fake = FakeAirData.valueOf((String) data.get("FakeAirData"));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));

        if (fake == FakeAirData.DstId || fake == FakeAirData.DstRule) {
            CasioLibPrefs.resetAirDataFakeVersion(mService, convertFakeAirData(fake));

            // 現在のDST情報を反映する
            CasioLib.getInstance().getAirData().getDstInfo().loadDstRuleData(mService);  // loadData()ではなく、loadDstRuleData()のみ呼ぶ
        } else if (fake == FakeAirData.LeapSecond) {
            CasioLibPrefs.resetAirDataFakeVersion(mService, convertFakeAirData(fake));

            // 現在のLeap second情報を反映する
            CasioLib.getInstance().getAirData().getDstInfo().loadLeapSecondData(mService);
        } else {
            CasioLibPrefs.resetAirDataFakeVersion(mService, device, convertFakeAirData(fake));
        }
    }

    /**
     * The "AirData" name is mapped to a library type and "WatchModel" to a DeviceType before
     * FileUploader deletes that data for that model.
     */
    private void deleteDownloadData(HashMap data) {
        com.dradania.casiolib.airdata.AirData.Type type = convertAirData(AirData.valueOf((String) data.get("AirData")));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));
        FileUploader.deleteDownloadData(mService, type, device);
    }

    /**
     * Collects the stored versions for one kind and watch model. Each version object is used as a
     * key in two maps, one for its enabled flag and one for the FakeAirData name that Dart needs
     * to set an override for it. Each branch adds an entry only when the version loaded and the
     * device supports that kind.
     */
    private ArrayList<HashMap> getVersionInfoList(HashMap data) {
        AirData type = AirData.valueOf((String) data.get("AirData"));
        DeviceType device = BleManager.deviceTypeFromString((String) data.get("WatchModel"));

        List<IAirDataVersion> versions = new ArrayList<>();
        Map<IAirDataVersion, Boolean> enables = new HashMap<>();
        Map<IAirDataVersion, FakeAirData> fakeTypes = new HashMap<>();

        // The DST rule version comes from the in-memory DstInfo, has no device or setting check,
        // and is always reported as enabled.
        if (type == AirData.Dst) {
            DstVersion v = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion();
            if (v != null) {
                versions.add(v);
                enables.put(v, true);
                fakeTypes.put(v, FakeAirData.DstRule);
            }

            DstIdVersion v2 = DstIdVersion.load(mService, device);
            if (v2 != null) {
                // The setting is loaded from the preset or the downloaded copy, as the version
                // indicates. A missing setting counts as disabled.
                DstIdSetting s2 = DstIdSetting.load(mService, v2.isUsePreset(), device);
                versions.add(v2);
                enables.put(v2, s2 != null && s2.isEnable());
                fakeTypes.put(v2, FakeAirData.DstId);
            }

        } else if (type == AirData.LeapSecond) {
            LeapSecondVersion v = LeapSecondVersion.load(mService);
            // A leap-second version is left out for models that do not use it, and such an entry
            // is always reported as enabled.
            if (v != null && device.isUseLeapSecond()) {
                versions.add(v);
                enables.put(v, true);
                fakeTypes.put(v, FakeAirData.LeapSecond);
            }

        } else if (type == AirData.WatchSoft) {
            // Produces one entry for each app version that has protected data. If no such version
            // exists, the list stays empty.
            for (int appVersion : AirDataConfig.WatchSoftFiles.WatchSoft.getHasDataProtectVersions(mService, device)) {
                WatchSoftVersion v = WatchSoftVersion.load(mService, device, appVersion);
                if (v != null && device.isUseWatchSoft()) {
                    WatchSoftSetting s = WatchSoftSetting.load(mService, v.isUsePreset(), device, appVersion);
                    versions.add(v);
                    enables.put(v, s != null && s.isEnable());
                    fakeTypes.put(v, FakeAirData.WatchSoft);
                }
            }

        } else if (type == AirData.Map) {
            // The same pattern applies to each single-version kind below: load the version,
            // require device support, load the matching setting, and count a null setting as
            // disabled.
            MapVersion v = MapVersion.load(mService, device);
            if (v != null && device.isUseMap()) {
                MapSetting s = MapSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.Map);
            }

        } else if (type == AirData.SonyFirm) {
            SonyFirmVersion v = SonyFirmVersion.load(mService, device);
            if (v != null && device.isUseSonyFirm()) {
                SonyFirmSetting s = SonyFirmSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.SonyFirm);
            }

        } else if (type == AirData.CasioFirm) {
            CasioFirmVersion v = CasioFirmVersion.load(mService, device);
            if (v != null && device.isUseCasioFirm()) {
                CasioFirmSetting s = CasioFirmSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.CasioFirm);
            }

        } else if (type == AirData.BLEFirm) {
            BleFirmVersion v = BleFirmVersion.load(mService, device);
            if (v != null && device.isUseBleFirmAirData()) {
                BleFirmSetting s = BleFirmSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.BLEFirm);
            }

        } else if (type == AirData.SOTBWatchSoft) {
            SotbWatchSoftVersion v = SotbWatchSoftVersion.load(mService, device);
            if (v != null && device.isUseSotbWatchSoft()) {
                SotbWatchSoftSetting s = SotbWatchSoftSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.SOTBWatchSoft);
            }

        } else if (type == AirData.NordicBLEFirm) {
            // Produces three entries, for soft device, application and boot loader, each with its
            // own enabled flag. Nothing is added when the setting is null, even if the version
            // loaded.
            NordicBleFirmVersion v = NordicBleFirmVersion.load(mService, device);
            if (v != null && device.isUseNordicBleFirmAirData()) {
                NordicBleFirmSetting s = NordicBleFirmSetting.load(mService, v.isUsePreset(), device);
                if (s != null) {
                    DisplayNordicBleFirmVersion ds = new DisplayNordicBleFirmVersion(v.getFileName(), s.getFileName(NordicBleFirmSetting.DataType.ALL));
                    DisplayNordicBleFirmVersion da = new DisplayNordicBleFirmVersion(v.getFileName(), s.getFileName(NordicBleFirmSetting.DataType.ALL));
                    DisplayNordicBleFirmVersion db = new DisplayNordicBleFirmVersion(v.getFileName(), s.getFileName(NordicBleFirmSetting.DataType.BOOTLOADER));
                    versions.add(ds);
                    versions.add(da);
                    versions.add(db);
                    enables.put(ds, s.isEnable(NordicBleFirmSetting.DataType.ALL));
                    enables.put(da, s.isEnable(NordicBleFirmSetting.DataType.ALL));
                    enables.put(db, s.isEnable(NordicBleFirmSetting.DataType.BOOTLOADER));
                    fakeTypes.put(ds, FakeAirData.NordicBLEFirmSoftDevice);
                    fakeTypes.put(da, FakeAirData.NordicBLEFirmApplication);
                    fakeTypes.put(db, FakeAirData.NordicBLEFirmBootLoader);
                }
            }

        } else if (type == AirData.STMWatchSoft) {
            StmWatchSoftVersion v = StmWatchSoftVersion.load(mService, device);
            if (v != null && device.isUseStmWatchSoft()) {
                StmWatchSoftSetting s = StmWatchSoftSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.STMWatchSoft);
            }

        } else if (type == AirData.SWIMFirm) {
            SwimFirmVersion v = SwimFirmVersion.load(mService, device);
            if (v != null && device.isUseSwimFirmAirData()) {
                SwimFirmSetting s = SwimFirmSetting.load(mService, v.isUsePreset(), device);
                versions.add(v);
                enables.put(v, s != null && s.isEnable());
                fakeTypes.put(v, FakeAirData.SWIMFirm);
            }
        }

        // Every object added to versions also got an entry in both maps, so neither lookup below
        // returns null.
        ArrayList<HashMap> ret = new ArrayList<>();
        for (IAirDataVersion v: versions) {
            HashMap map = new HashMap();
            // "Version" is only set for the two per-app-version kinds. The casts hold because
            // those branches only add SotbWatchSoftVersion and WatchSoftVersion objects.
            if (type == AirData.SOTBWatchSoft) {
                map.put("Version", ((SotbWatchSoftVersion)v).getAppVersion());
            } else if (type == AirData.WatchSoft) {
                map.put("Version", ((WatchSoftVersion)v).getAppVersion());
            }
            map.put("FileName", v.getFileName());
            map.put("VersionName", v.getDisplayVersion());
            map.put("Enable", enables.get(v));
            // Dart sends this name back as "FakeAirData" when it gets, sets or clears the override
            // for this entry.
            map.put("FakeAirData", fakeTypes.get(v).toString());
            ret.add(map);
        }
        return ret;
    }

    /**
     * Gathering the converted types into a set removes duplicates, so passing [Map, Map] starts
     * one Map upload. The call returns at once, and the outcome arrives later through
     * onFileUploaded.
     */
    private void startUpdate(List<AirData> list) {
        Set<com.dradania.casiolib.airdata.AirData.Type> targets = new HashSet<>();
        for (AirData data : list) {
            targets.add(convertAirData(data));
        }
        // Passing this instance as the listener makes every forced update report back through the
        // same DataUpdated event.
        FileUploader.uploadForceAsync(mService, targets, this);
    }


    /**
     * The result is reduced to three states: SUCCESS_UPDATE gives Updated, SUCCESS_NO_UPDATE gives
     * AlreadyUpToDate, and any other result gives Failed. isManualUpdate is not used in choosing
     * the result.
     */
    @Override
    public void onFileUploaded(FileUploader.Result result, boolean isManualUpdate) {
        UpdateResult ret;
        if (result == FileUploader.Result.SUCCESS_UPDATE) {
            ret = UpdateResult.Updated;
        } else if (result == FileUploader.Result.SUCCESS_NO_UPDATE) {
            ret = UpdateResult.AlreadyUpToDate;
        } else {
            ret = UpdateResult.Failed;
        }
        HashMap map = new HashMap();
        map.put("UpdateResult", ret.toString());
        invokeEvent("DataUpdated", map);
    }

    /**
     * Adds the class's simple name to the event name, so "DataUpdated" reaches Dart as
     * "AirDataManager.DataUpdated".
     */
    private void invokeEvent(String method, HashMap data) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + method, data);
    }
}
