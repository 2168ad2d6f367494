/*
 * Finds the app version and display version string for a device type and version, preferring a
 * local file and falling back to the bundled preset asset. Both sources go through one parser that
 * skips the title line and takes the first usable row, and a debug preference can replace the
 * parsed app version with a fixed number. checkFile validates a local file on its own by comparing
 * its first data row with expectations in the title row, and returns the app version or -1.
 */
package com.dradania.casiolib.airdata.watchsoft;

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

/**
 * WCUXXXXXのAIR Dataファイル
 * {@link AirDataConfig.WatchSoftFiles.WatchSoft#VERSION}
 */
public final class WatchSoftVersion implements IAirDataVersion {

    private static final int MIN_LENGTH = 2;

    private static final int INDEX_APP_VERSION = 0;
    private static final int INDEX_DISP_VERSION = 1;

    private final String mFileName;
    private final boolean mUsePreset;
    /**
     * Either the decoded first column or the debug fake version, when that preference is zero or
     * more.
     */
    private final int mAppVersion;
    private final String mDispVersion;

    /**
     * シートバージョンファイルを読み込む
     * @param context Context
     * @param type WatchSoftデバイスのタイプ
     * @param version バージョン
     * @return Version
     */
    public static WatchSoftVersion load(Context context, CasioLibUtil.DeviceType type, int version) {
        // デバッグ設定値取得
        int fake_version = CasioLibPrefs.getAirDataFakeVersion(context, type, AirData.FakeType.WATCH_SOFT);

        // Local storage is tried first, and read only if the file exists.
        File file = AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, false, type, version);
        WatchSoftVersion data = null;

        Log.d(Log.Tag.OTHER, "");

        // Localから読み込み
        FileReader reader = null;
        if (file.exists()) {
            try {
                reader = FileReader.createFromFile(file);
                // Returning inside try still runs finally, so the reader is closed; a local file
                // that exists but yields no row, or fails to read, falls through to the preset.
                if ((data = load(reader, file.getName(), false, fake_version)) != null) {
                    return data;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        // Localから読み込めない場合
        file = AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, true, type, version);
        reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            data = load(reader, file.getName(), true, fake_version);
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return data;
    }

    /**
     * ファイルから読み込む
     * @param reader FileReader
     * @param fileName ファイル名
     * @param usePreset true:プリセットファイルを使用しているか / false:使用していない
     * @return Version
     * @throws IOException
     */
    private static WatchSoftVersion load(FileReader reader, String fileName, boolean usePreset, int fake_version) throws IOException {
        WatchSoftVersion data = null;
        boolean isTitle = true;
        String line = null;
        while (true) {
            if ((line = reader.readLine()) == null) {
                break;
            }
            if (isTitle) {
                isTitle = false;
                continue;
            }
            String[] split = line.split(",");
            // Rows with fewer than two columns are skipped.
            if (split.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            String appVersion = split[INDEX_APP_VERSION];
            String dispVersion = split[INDEX_DISP_VERSION];
            try {
                // With a fake version of zero or more the first column is not decoded, so a
                // non-numeric value there no longer skips the row; otherwise "0x0102" gives 258.
                data = new WatchSoftVersion(
                        fileName,
                        usePreset,
                        fake_version >= 0 ? fake_version : Integer.decode(appVersion),
                        dispVersion
                );
                // The first usable row wins.
                break;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        return data;
    }

    private WatchSoftVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * ファイルサイズの整合性チェック
     * @param file ファイル
     * @return 正常:アプリバージョン / 異常:-1
     */
    public static int checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "WatchSoftVersion#checkFile() file is not found.");
            return -1;
        }

        // Stays -1 unless a data row matches; a file with only a title returns -1 with NO_DATA.
        int ret = -1;
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        // Slot 0 holds the expected app version, slot 1 the expected length of the display version
        // string.
        int[] value = new int[MIN_LENGTH];
        boolean isTitle = true;
        try {
            reader = FileReader.createFromFile(file);
            while (true) {
                if ((line = reader.readLine()) == null) {
                    break;
                }
                String[] split = line.split(",");
                // The title row also needs two columns; a short row ends the check as a format
                // error.
                if (split.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (isTitle) {
                    isTitle = false;
                    value[INDEX_APP_VERSION] = Integer.decode(split[INDEX_APP_VERSION]);
                    // The title's second column must be plain decimal, as it is parsed with
                    // parseInt.
                    value[INDEX_DISP_VERSION] = Integer.parseInt(split[INDEX_DISP_VERSION]);
                } else {
                    int iVal = -1;
                    boolean flag = true;
                    // For title "0x0102,5" and row "258,1.0.2", both versions decode to 258 and
                    // "1.0.2" has 5 characters, so 258 is returned; a mismatch in either gives -1.
                    if ((iVal = Integer.decode(split[INDEX_APP_VERSION])) != value[INDEX_APP_VERSION]) {
                        flag = false;
                    }
                    if (split[INDEX_DISP_VERSION].length() != value[INDEX_DISP_VERSION]) {
                        flag = false;
                    }
                    result = (flag) ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    ret = (flag) ? iVal : -1;
                    // Only the title and the first data row are examined.
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // Undecodable numbers leave ret at -1.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "WatchSoftVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    /**
     * バージョン名の取得
     * @return バージョン名
     */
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

    /**
     * True when the local file was missing or unusable and the preset asset supplied the data.
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    @Override
    public String toString() {
        return "WatchSoftVersion{"
                + "mFileName='" + mFileName + '\''
                + ", mUsePreset=" + mUsePreset
                + ", mAppVersion=" + mAppVersion
                + ", mDispVersion='" + mDispVersion + '\''
                + '}';
    }
}
