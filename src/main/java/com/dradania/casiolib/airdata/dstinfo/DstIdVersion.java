/*
 * Loads the DST ID version information, preferring the local file and falling back to the asset
 * copy, and checks a written version file. load(Context) reads a stored fake version, tries the
 * local file and then the asset, passing usePreset false or true so the result records which
 * source it came from. The private load skips the manifest line and builds the object from the
 * first data line that has at least two fields and decodes. checkFile compares the manifest line,
 * which holds the version and the display-string length, with the line after it.
 */
package com.dradania.casiolib.airdata.dstinfo;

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
 * DSTID用のバージョン情報
 *
 */
public final class DstIdVersion implements IAirDataVersion {
    /** アプリバージョン */
    private final int mAppVersion;

    /** UI表示用のバージョン文字列 */
    private final String mDispVersion;

    /** 使用するDSTIDのバージョンプリセット値 trueはプリセット利用 */
    private final boolean mUsePreset;

    /** ファイル名 */
    private final String mFileName;

    /** アプリバージョンのindex */
    private static final int INDEX_APP_VERSION = 0;

    /** UI用のバージョンのindex */
    private static final int INDEX_DISP_VERSION = 1;

    /** ファイルから読み出すデータ数の最低値 */
    private static final int MIN_LENGTH = 2;

    /**
     * バージョン情報をロードする.<br>
     * ファイルが存在しなかった場合は、assetsにあるファイルからバージョン情報を読み込む。<br>
     * @param context {@link android.content.Context} ファイル配置ディレクトリの取得に使用する
     * @param type デバイスタイプ
     * @return 指定されたパスから読み込んだバージョン情報.<br>
     *         ファイルが読めない場合は null.
     */
    public static DstIdVersion load(Context context, CasioLibUtil.DeviceType type) {
        //外部変更バージョン値
        DstIdVersion version;
        // A non-negative fakeVersion replaces the version read from either source. A negative
        // value leaves the file's value unchanged.
        int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, AirData.FakeType.DST_ID);
        File file = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, false, type);
        FileReader reader = null;
        if (file.exists()) {
            try {
                reader = FileReader.createFromFile(file);
                // If this returns null (no valid data line) or throws IOException, the code falls
                // through to the asset copy instead of returning.
                version = load(reader, file.getName(), false, fakeVersion);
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

        //ローカルファイルから読み込めなければassetsから読み込む
        file = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, true, type);
        reader = null;
        try {
            reader = FileReader.createFromAssets(context, file.getPath());
            version = load(reader, file.getName(), true, fakeVersion);
            if (version != null) {
                return version;
            }
        } catch (IOException e) {
            // An asset failure is logged only at debug level and ends in null.
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // Reached only when neither the local file nor the asset yields a valid data line.
        return null;
    }

    /**
     * バージョン情報をロードする.<br>
     * @param reader 読み込み元のデータ
     * @param fileName 読み込んだデータが保持されているファイル名
     * @param usePreset 使用するDSTIDのバージョンプリセット値 trueはプリセット利用
     * @param fakeVersion 変更後のDSTID バージョン値 (負の値の場合は変更なし)
     * @return 指定されたパスから読み込んだバージョン情報.<br>
     *         ファイルが読めない場合は null.
     * @throws IOException データのロードに失敗した場合
     */
    private static DstIdVersion load(FileReader reader, String fileName, boolean usePreset, int fakeVersion) throws IOException {
        String line;
        boolean isMaidfest = true;
        while ((line = reader.readLine()) != null) {
            // The manifest line is skipped here, unlike in checkFile, which parses it.
            if (isMaidfest) { //マニフェスト行の解析は行わない
                isMaidfest = false;
                continue;
            }
            final String[] value = line.split(",");
            // Only two fields are needed; any further fields are ignored.
            if (value.length >= MIN_LENGTH) {
                final String appVersion = value[INDEX_APP_VERSION];
                final String dispVersion = value[INDEX_DISP_VERSION];

                try {
                    // 0以上のバージョン値が指定されている場合は置き換える
                    int iAppVersion = (fakeVersion >= 0) ? fakeVersion : Integer.decode(appVersion);
                    return new DstIdVersion(fileName, usePreset, iAppVersion, dispVersion);
                } catch (NumberFormatException e) {
                    // A line that fails to decode is skipped, and the loop tries the next line.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            } else {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
            }
        }
        return null;
    }
    /**
     * コンストラクタ.
     * @param fileName ファイル名
     * @param usePreset 使用するDSTIDのバージョンプリセット値 trueはプリセット利用
     * @param appVersion アプリバージョン
     * @param dispVersion UI表示用のバージョン文字列
     */
    private DstIdVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * 書き込んだファイルが正常か判定
     * @param versionFile 判定するバージョンファイル
     * @return 正常な場合はバージョン値，異常な場合は-1
     */
    public static int checkFile(File versionFile) {
        // -1 is returned when the file is missing, has a format error, does not match, has no data
        // line, or throws IOException.
        int returnVersion = -1;
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;

        //実ファイルが存在するか確認
        if (!versionFile.exists()) {
            Log.w(Log.Tag.OTHER, "DstIdVersion#checkFile() file is not found.");
            return -1;
        }

        FileReader reader = null;
        String line = null;
        boolean isMaidfest = true;
        /** バージョン, ファイル名の長さ */
        int checkResult[] = new int[2];

        // The manifest gives the expected version (decode) and the expected display-string length
        // (parseInt, decimal only), stored in the INDEX_ slots.
        try {
            reader = FileReader.createFromFile(versionFile);
            while ((line = reader.readLine()) != null) {

                final String[] value = line.split(",");
                // A short manifest or a short data line gives FORMAT_ERR and -1.
                if (value.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                } else if (isMaidfest) { //マニフェスト行の期待値を保持する
                    checkResult[INDEX_APP_VERSION] = Integer.decode(value[INDEX_APP_VERSION]);
                    // For example, a manifest "0x03,4" accepts the data line "3,1.02", because
                    // 0x03 decodes to 3 and "1.02" has 4 characters.
                    checkResult[INDEX_DISP_VERSION] = Integer.parseInt(value[INDEX_DISP_VERSION]);

                    isMaidfest = false;
                    continue;
                }
                final int appVersion = Integer.decode(value[INDEX_APP_VERSION]);
                final String dispVersion = value[INDEX_DISP_VERSION];

                // The non-short-circuit & gives the same result as && here, since both sides are
                // plain comparisons. Only the length of the display string is checked, so "1.02"
                // and "2.01" both pass against 4. The returned version is the file's value;
                // fakeVersion is not applied.
                if ((checkResult[INDEX_APP_VERSION] == appVersion) & (checkResult[INDEX_DISP_VERSION] == dispVersion.length())) {
                    returnVersion = appVersion;
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    returnVersion = -1;
                }
                // マニフェスト行の次の1行のみ比較する
                break;
            }
        } catch (NumberFormatException e) {
            // A number that fails to parse on either line gives FORMAT_ERR and -1.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
            returnVersion = -1;
        } catch (IOException e) {
            // An IOException leaves returnVersion at -1 and result at NO_DATA.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }
        Log.d(Log.Tag.OTHER, "DstIdVersion#checkFile() ret=" + returnVersion);
        Log.d(Log.Tag.OTHER, "[VALD] " + versionFile.getName() + ", result=" + result);
        return returnVersion;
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

    /**
     * true when load(Context) got the version from the asset copy, false when it came from the
     * local file.
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }
}
