/*
 * Reads a comma-separated version file for the three Nordic BLE firmware parts and turns it into a
 * map from part name to integer version. The context-based loader first reads preset values from
 * preferences, then tries the downloaded file and falls back to the bundled asset file; both paths
 * share one private parser. A preset other than -1 replaces the version the file gives for that
 * part. The static file checker is separate: it tests the header row against the totals of the
 * later rows, without building an instance. Instances are read-only once made and can be compared
 * part by part.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NordicBleFirmVersion implements IAirDataVersion {

    /**
     * Each constant ties the name used in the file's first column to a setting data type, a
     * version-information item of the watch features service, and the fake type used to look up a
     * preset version in preferences. SOFT_DEVICE and APPLICATION share the setting type ALL.
     */
    public enum DataType {
        SOFT_DEVICE("softdevice", NordicBleFirmSetting.DataType.ALL,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2,
                AirData.FakeType.NORDIC_BLE_FIRM_SOFT_DEVICE),
        BOOTLOADER("bootloader", NordicBleFirmSetting.DataType.BOOTLOADER,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO1,
                AirData.FakeType.NORDIC_BLE_FIRM_BOOT_LOADER),
        APPLICATION("application", NordicBleFirmSetting.DataType.ALL,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER,
                AirData.FakeType.NORDIC_BLE_FIRM_APPLICATION),
        ;

        private final String mDataTypeName;
        private final NordicBleFirmSetting.DataType mSettingDataType;
        private final RemoteCasioWatchFeaturesService.VersionInformation mVersionInformation;
        private final AirData.FakeType mFakeType;

        private DataType(String dataTypeName, NordicBleFirmSetting.DataType settingDataType,
                         RemoteCasioWatchFeaturesService.VersionInformation versionInformation,
                         AirData.FakeType fakeType) {
            this.mDataTypeName = dataTypeName;
            this.mSettingDataType = settingDataType;
            this.mVersionInformation = versionInformation;
            this.mFakeType = fakeType;
        }

        /**
         * The returned name is the key used in both the version map and the preset map.
         */
        public static String getDataTypeName(DataType type) {
            return type.mDataTypeName;
        }

        public static AirData.FakeType getFakeType(DataType type) {
            return type.mFakeType;
        }

        public NordicBleFirmSetting.DataType getSettingDataType() {
            return mSettingDataType;
        }

        public RemoteCasioWatchFeaturesService.VersionInformation getVersionInformation() {
            return mVersionInformation;
        }
    }

    /**
     * These indexes pick columns from a split row; checkFile also uses them as slots in its
     * two-element check array.
     */
    private static final int INDEX_DATA_TYPE_NAME = 0;
    private static final int INDEX_VERSION = 1;
    /**
     * Rows with fewer than two columns are skipped by the parser but make checkFile fail; columns
     * after the second are ignored by both.
     */
    private static final int MIN_LENGTH = 2;
    private final String mFileName;
    /**
     * Keyed by the first-column text, so rows whose name matches no constant are stored but never
     * read through getVersion.
     */
    private final Map<String, Integer> mVersionMap;
    private final boolean mUsePreset;

    /**
     * Instancing version information from file.
     * @param versionFile version information file.
     * @return If the file is invalid, null is returned.
     */
    public static NordicBleFirmVersion load(File versionFile) {
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(versionFile);
            // An empty preset map means every version comes straight from the file; any
            // IOException gives null.
            return load(reader, versionFile.getName(), false, new HashMap<String, Integer>());
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Instancing version information from the downloaded file, or else from the application assets file.
     * @param context Application context.
     * @param deviceType Target device type.
     * @return If the file is invalid, null is returned.
     */
    public static NordicBleFirmVersion load(Context context, CasioLibUtil.DeviceType deviceType) {
        // A stored value of -1 leaves that part to the file, while any other value, including 0,
        // overrides the file's version during parsing.
        Map<String, Integer> presetVersionMap = new HashMap<>();
        for (DataType type : DataType.values()) {
            int presetVersion = CasioLibPrefs.getAirDataFakeVersion(context, deviceType, DataType.getFakeType(type));
            presetVersionMap.put(DataType.getDataTypeName(type), presetVersion);
        }

        // load the downloaded version file
        File downloadFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(context, false, deviceType);
        // The downloaded file wins when it exists and parses; a missing file, an IOException or a
        // bad version value all fall through to the asset file.
        if (downloadFile.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(downloadFile);
                NordicBleFirmVersion version = load(reader, downloadFile.getName(), false, presetVersionMap);
                if (version != null) {
                    return version;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // fall back to the preset version file in assets
        File assetsFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(context, true, deviceType);
        FileReader reader = null;
        try {
            // The asset is opened by the path that getLocalFile returned for the asset case, not
            // from the file system.
            reader = FileReader.createFromAssets(context, assetsFile.getPath());
            NordicBleFirmVersion version = load(reader, assetsFile.getName(), true, presetVersionMap);
            if (version != null) {
                return version;
            }
        } catch (IOException e) {
            // An asset failure is only logged, and null is returned below.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * The first line is dropped as a header whatever it holds. Versions are parsed with
     * Integer.decode, so "258", "0x102" and "#102" all give 258, and a leading 0 means octal. One
     * bad value throws away the whole file, even rows already parsed. A preset is applied only to
     * a part that has a row in the file, so a part missing from the file stays -1 even when a
     * preset exists.
     */
    private static NordicBleFirmVersion load(FileReader fileReader, String fileName, boolean usePresetFile,
                                             Map<String, Integer> presetVersionMap) throws IOException {
        // 最後まで読めれば良しとする.
        Map<String, Integer> versionMap = new HashMap<>();
        boolean isHeader = true;
        while (true) {
            String line = fileReader.readLine();
            if (line == null) {
                break;
            }
            // headerは破棄する.
            if (isHeader) {
                isHeader = false;
                continue;
            }
            String[] item = line.split(",");
            if (item.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String dataType = item[INDEX_DATA_TYPE_NAME];
            String versionStr = item[INDEX_VERSION];
            try {
                // The preset is checked before decoding, so a malformed version for a
                // preset-covered part is never parsed and does not fail the load.
                Integer preset = presetVersionMap.get(dataType);
                int version;
                if (preset == null || preset == -1) {
                    version = Integer.decode(versionStr);
                } else {
                    version = preset;
                }
                // If a name appears twice, the later row wins.
                versionMap.put(dataType, version);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                // A null map marks the parse as failed; the loop stops at once.
                versionMap = null;
                break;
            }
        }

        // バージョンの解析に失敗した場合はnull.
        return (versionMap != null) ? new NordicBleFirmVersion(fileName, usePresetFile, versionMap, presetVersionMap) : null;
    }

    private NordicBleFirmVersion(String fileName, boolean usePresetFile, Map<String, Integer> versionMap,
                                 Map<String, Integer> presetVersionMap) {
        mFileName = fileName;
        mUsePreset = usePresetFile;
        // Copied so that later changes to the caller's map cannot alter this instance.
        mVersionMap = new HashMap<>(versionMap);
    }

    /**
     * Check for invalid file.
     * @param versionFile Target file.
     * @return If the file is invalid, false is returned.
     */
    public static boolean checkFile(File versionFile) {
        if (!versionFile.exists()) {
            Log.w(Log.Tag.OTHER, "NordicBleFirmVersion#checkFile() file is not found.");
            return false;
        }

        boolean ret = false;
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        try {
            reader = FileReader.createFromFile(versionFile);
            boolean isHeader = true;
            int[] check = new int[2];
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] item = line.split(",");
                // Unlike the parser, a short row anywhere, header included, fails the whole check.
                if (item.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (isHeader) {
                    isHeader = false;
                    check[INDEX_DATA_TYPE_NAME] = Integer.parseInt(item[INDEX_DATA_TYPE_NAME]);
                    check[INDEX_VERSION] = Integer.decode(item[INDEX_VERSION]);
                } else {
                    check[INDEX_DATA_TYPE_NAME] -= item[INDEX_DATA_TYPE_NAME].length();
                    check[INDEX_VERSION] -= Integer.decode(item[INDEX_VERSION]);
                }
            }

            // ヘッダーの値から各行の長さ・バージョンを引いて0になれば成功とする.
            if (!isHeader) {
                ret = ((check[INDEX_DATA_TYPE_NAME] == 0) & (check[INDEX_VERSION] == 0));
                if (ret) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d(Log.Tag.OTHER, "NordicBleFirmVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + versionFile.getName() + ", result=" + result);
        return ret;
    }

    @Override
    public String getDisplayVersion() {
        // not implemented!
        return null;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param dataType Target data type.
     * @return If no version is recorded for the data type, -1 is returned.
     */
    public int getVersion(DataType dataType) {
        Integer version = mVersionMap.get(DataType.getDataTypeName(dataType));
        if (version == null) {
            return -1;
        }
        return version;
    }

    /**
     * Gives, for example, "softdevice:1,bootloader:2,application:-1", always in enum order, with
     * -1 for each part the file lacked.
     */
    public String getVersionString() {
        StringBuffer result = new StringBuffer();
        List<String> correctVersionList = new ArrayList<>();
        for (DataType dataType : DataType.values()) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(DataType.getDataTypeName(dataType));
            result.append(":");
            result.append(getVersion(dataType));
        }
        return result.toString();
    }

    /**
     * Compares only the three part versions, so two parts that are both missing count as equal;
     * file name and preset flag are ignored.
     */
    public boolean isEqualVersion(NordicBleFirmVersion version) {
        for (DataType type : DataType.values()) {
            if (version.getVersion(type) != this.getVersion(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for instances parsed from the asset file, since only that branch passes true to
     * the parser.
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * Holds a file name and ready-made display text exactly as given, without parsing; unlike the
     * outer class, its getDisplayVersion returns the supplied string.
     */
    public static class DisplayNordicBleFirmVersion implements IAirDataVersion {

        private final String mFileName;
        private final String mDisplayVersion;

        public DisplayNordicBleFirmVersion(String fileName, String displayVersion) {
            mFileName = fileName;
            mDisplayVersion = displayVersion;
        }

        @Override
        public String getDisplayVersion() {
            return mDisplayVersion;
        }

        @Override
        public String getFileName() {
            return mFileName;
        }
    }
}
