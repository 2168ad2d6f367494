/*
 * Reads the version file of the same GPS firmware data, preferring a local copy and falling back
 * to the bundled asset, and separately checks such a file. load first reads a fake-version
 * preference, then tries the local file, and opens the asset copy only if the local attempt yields
 * null. Both attempts use the private parser, which skips the header line and builds an object
 * from the first row that has two fields and a decodable version. A non-negative fake version
 * replaces the decoded app version. checkFile compares a file's second line with the expectations
 * in its first and returns the version or -1.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData.FakeType;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * SONY-GPSアップデートバージョンクラス.
 */
public final class SonyFirmVersion implements IAirDataVersion {


    /** 最低要素数. */
    private static final int MIN_LENGTH = 2;

    /** インデックス：アプリバージョン. */
    private static final int INDEX_APP_VERSION = 0;
    /** インデックス：表示用バージョン. */
    private static final int INDEX_DISP_VERSION = 1;


    /** ファイル名. */
    private final String mFileName;
    /** プリセットデータ使用. */
    private final boolean mUsePreset;
    /** アプリバージョン. */
    private final int mAppVersion;
    /** 表示用バージョン. */
    private final String mDispVersion;

    /**
     * バージョンファイル読み込み.<br>
     * @param context コンテキスト
     * @param type デバイスタイプ
     * @return バージョンモデル.
     */
    public static SonyFirmVersion load(Context context, DeviceType type) {
        // A negative value means no override; any value of 0 or more is used as the app version
        // whatever the file contains.
        int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, type, FakeType.SONY_FIRM);

        {
            File file = GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, false, type);
            // If the local file is missing, control goes straight to the asset fallback.
            if (file.exists()) {
                FileReader reader = null;
                SonyFirmVersion result = null;
                try {
                    reader = FileReader.createFromFile(file);
                    result = load(reader, file.getName(), false, fakeVersion);
                } catch (IOException ex) {
                    Log.w(Tag.OTHER, "catch:", ex);
                    result = null;
                } finally {
                    // A non-null result is returned from inside finally after closing the reader.
                    // A null result, from an empty, header-only or malformed file or an I/O error,
                    // falls through to the asset block.
                    if(result != null){
                        if (reader != null) {
                            reader.close();
                        }
                        return result;
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        {
            // An asset failure is logged only at debug level, and its null becomes the final
            // result of load.
            File file = GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, true, type);
            FileReader reader = null;
            SonyFirmVersion result = null;
            try {
                reader = FileReader.createFromAssets(context, file.getPath());
                result = load(reader, file.getName(), true, fakeVersion);
            } catch (IOException ex) {
                Log.d(Tag.OTHER, "catch:" + ex);
                result = null;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return result;
        }
    }

    /** 読み込み. */
    private static SonyFirmVersion load(FileReader fr, String fileName, boolean useAsset, int fakeVersion) throws IOException {
        boolean isFirst = true;
        String line = null;
        while ((line = fr.readLine()) != null) {
            if (isFirst) {
                isFirst = false;
                continue;
            }
            String[] ary = line.split(",");
            if (ary.length >= MIN_LENGTH) {
                String appVer = ary[INDEX_APP_VERSION];
                String dispVer = ary[INDEX_DISP_VERSION];
                try {
                    int ver;
                    // With an override, the version column is not decoded, so a malformed version
                    // does not cause the row to be skipped.
                    if (fakeVersion >= 0) {
                        ver = fakeVersion;
                    } else {
                        // Integer.decode accepts forms such as "0x0A" (10) or "12"; on failure the
                        // row is logged and the next row is tried.
                        ver = Integer.decode(appVer);
                    }
                    return new SonyFirmVersion(fileName, useAsset, ver, dispVer);
                } catch (NumberFormatException ex) {
                    Log.w(Tag.OTHER, "Unknown value:" + line, ex);
                }
            } else {
                Log.w(Tag.OTHER, "Unknown value:" + line);
            }
        }
        // Null when no row after the header qualifies.
        return null;
    }

    /**
     * コンストラクタ.<br>
     * @param useAsset アセット使用
     * @param appVersionStr アプリバージョン
     * @param dispVersion 表示用バージョン
     */
    private SonyFirmVersion(String fileName, boolean useAsset, int appVersionStr, String dispVersion) {
        mFileName = fileName;
        mUsePreset = useAsset;
        mAppVersion = appVersionStr;
        mDispVersion = dispVersion;
    }

    /** ファイルチェック. */
    public static int checkFile(File file) {
        // -1 covers both a missing file and every failed check, because only a successful check
        // changes fileVersion.
        if (!file.exists()) {
            Log.w(Tag.OTHER, "SonyFirmVersion#checkFile() file is not found.");
            return -1;
        }

        CheckFileResult result = CheckFileResult.NO_DATA;

        // 1行目の値で2行目を検証する
        // 0=アプリバージョン
        // 1=表示用バージョン
        int[] sizeChecker = new int[2];
        int fileVersion = -1;
        {
            FileReader reader = null;
            String line = null;
            try {
                reader = FileReader.createFromFile(file);

                boolean isFirst = true;
                while ((line = reader.readLine()) != null) {
                    String[] ary = line.split(",");
                    if (ary.length < MIN_LENGTH) {
                        Log.w(Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break; // ループを抜ける
                    }
                    if (isFirst) {
                        // The first line gives the expected app version (read with decode) and the
                        // expected character length of the display version (read with parseInt).
                        // Example: first line "3,5" and second line "3,1.0.3" pass because "1.0.3"
                        // has 5 characters, so 3 is returned.
                        sizeChecker[0] = Integer.decode(ary[INDEX_APP_VERSION]);
                        sizeChecker[1] = Integer.parseInt(ary[INDEX_DISP_VERSION]);
                        isFirst = false;
                        continue;
                    }

                    int ver = Integer.decode(ary[INDEX_APP_VERSION]);
                    String dispVer = ary[INDEX_DISP_VERSION];
                    boolean check1 = (sizeChecker[0] == ver);
                    boolean check2 = (sizeChecker[1] == dispVer.length());

                    boolean check = check1 & check2;
                    if(check){
                        result = CheckFileResult.SUCCESS;
                    } else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }
                    // fileVersion is set only on success; SIZE_CHECK_ERR leaves it at -1.
                    if (check) {
                        fileVersion = ver;
                    }
                    // Rows after the second line are never read.
                    break; // ループを抜ける
                }
            } catch (NumberFormatException ex) {
                Log.w(Tag.OTHER, "Unknown value:" + line, ex);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException ex) {
                // An I/O failure leaves the result at NO_DATA and returns -1.
                Log.w(Tag.OTHER, "catch:", ex);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }


        Log.d(Tag.OTHER, "SonyFirmVersion#checkFile() ret=" + fileVersion);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return fileVersion;
    }

    @Override
    public String getFileName() {
        // This is the file name only, without its directory, of the file the data came from.
        return mFileName;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * アプリバージョンを返す.
     * @return アプリバージョン
     */
    public int getAppVersion() {
        return mAppVersion;
    }

    /**
     * プリセットデータを使用するか否か.
     * @return プリセット使用フラグ
     */
    public boolean isUsePreset() {
        // True when the data came from the asset copy, which load uses only when the local file
        // was absent or gave no usable row.
        return mUsePreset;
    }
}
