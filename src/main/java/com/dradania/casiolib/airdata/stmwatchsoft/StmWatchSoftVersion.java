/*
 * Reads a watch software version CSV, made of a numeric app version and a display version string,
 * and validates a downloaded copy of it. load tries the downloaded file first. It falls back to
 * the preset asset only when that file is missing or yields nothing usable, and it closes each
 * reader in finally. A stored fake version of zero or more replaces the parsed app version.
 * checkFile checks the second line against a header line of expected values and returns the app
 * version, or -1.
 */
package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public final class StmWatchSoftVersion implements IAirDataVersion {

    // Index of version file
    private static final int INDEX_APP_VERSION = 0;
    /**
     * In checkFile's header line, this column holds the expected length of the display version
     * string, not the string itself.
     */
    private static final int INDEX_DISP_VERSION = 1;

    private static final int MIN_LENGTH = 2;

    private final String mFileName;
    /**
     * This is true when the values came from the asset fallback rather than the downloaded file.
     */
    private final boolean mUsePreset;
    private final int mAppVersion;
    private final String mDispVersion;

    /**
     * get StmWatchSoftVersion
     *
     * @param context  Context
     * @param deviceType DeviceType
     * @return StmWatchSoftVersion StmWatchSoftVersion
     */
    public static StmWatchSoftVersion load(Context context, CasioLibUtil.DeviceType deviceType) {
        StmWatchSoftVersion versions = null;
        // The fake version is read once and applied to whichever file gets parsed. A negative
        // value means the file's own value is used.
        int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, deviceType, AirData.FakeType.STM_WATCH_SOFT);

        // Passing false selects the downloaded location.
        File file = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION.getLocalFile(context, false, deviceType);
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                versions = load(reader, file.getName(), false, fakeVersion);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            // versions is null after an IOException or when the file has no usable data line. Both
            // cases fall through to the preset asset.
            if (versions != null) {
                return versions;
            }
        }

        // Read preset data when no downloaded StmWatchSoft version could be read
        file = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION.getLocalFile(context, true, deviceType);
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            versions = load(reader, file.getName(), true, fakeVersion);
        } catch (IOException e) {
            // Asset failures are logged only at debug level and leave versions null, so load
            // itself can return null.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return versions;
    }

    /**
     * Callers pass file.getName() as allDir, and that value becomes mFileName.
     */
    private static StmWatchSoftVersion load(FileReader reader, String allDir, boolean usePreset, int fakeVersion) throws IOException {
        boolean skip = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            if (skip) {
                skip = false;
                continue;
            }
            String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            String appVersionStr = values[INDEX_APP_VERSION];
            // The display version is kept as a raw string and is not checked here.
            String dispVersion = values[INDEX_DISP_VERSION];
            try {
                int appVersion;
                // When a fake version is set, the app column is never decoded, so a malformed
                // value there still produces an object. For example, fake 5 with the line
                // "0x10,1.0.0" gives 5, while fake -1 gives 16.
                if (fakeVersion >= 0) {
                    appVersion = fakeVersion;
                } else {
                    appVersion = Integer.decode(appVersionStr);
                }
                return new StmWatchSoftVersion(allDir, usePreset, appVersion, dispVersion);
            } catch (NumberFormatException e) {
                // A bad number discards only this line, and the next line is tried.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    private StmWatchSoftVersion(String allDir, boolean usePreset, int appVersion, String dispVersion) {
        mFileName = allDir;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * Check Version file
     *
     * @param file version file
     * @return Version: Valid , -1: Invalid
     */
    public static int checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "StmWatchSoftVersion#checkFile() file is not found.");
            return -1;
        }
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        int ret = -1;
        FileReader reader = null;
        try {
            String line = null;
            try {
                reader = FileReader.createFromFile(file);
                boolean skip = true;
                // values holds the header's expected app version and the expected display version
                // length.
                int[] values = new int[MIN_LENGTH];
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] valuesStr = line.split(",");
                    // A short line, including a short header, ends the check with FORMAT_ERR.
                    if (valuesStr.length < MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (skip) {
                        skip = false;
                        values[INDEX_APP_VERSION] = Integer.decode(valuesStr[INDEX_APP_VERSION]);
                        // The header's display column goes through parseInt, so it must be plain
                        // decimal.
                        values[INDEX_DISP_VERSION] = Integer.parseInt(valuesStr[INDEX_DISP_VERSION]);
                    } else {
                        int appVersion = Integer.decode(valuesStr[INDEX_APP_VERSION]);
                        String dispVersion = valuesStr[INDEX_DISP_VERSION];
                        // For example, header "0x10,5" and line "16,1.0.0" give SUCCESS: 16 equals
                        // 0x10, and "1.0.0" is 5 characters long. The method then returns 16.
                        boolean check = (values[INDEX_APP_VERSION] == appVersion)       ///////< App version
                                ////////////<Display version length>//////////////////////////
                                & (values[INDEX_DISP_VERSION] == dispVersion.length());
                        if (check) {
                            result = AirDataConfig.CheckFileResult.SUCCESS;
                            // The returned value is the file's own app version. The fake version
                            // is not applied in checkFile.
                            ret = appVersion;
                        } else {
                            result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                result = AirDataConfig.CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                // An IOException leaves ret at -1 and result at NO_DATA.
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d(Log.Tag.OTHER, "StmWatchSoftVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        // -1 covers every failure, including a missing file, a format error, a mismatch and an
        // empty data section.
        return ret;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public boolean isUsePreset() {
        return mUsePreset;
    }

}
