/*
 * Finds the version of the watch soft data from a comma-separated version file, preferring a local
 * copy and falling back to the copy bundled in app assets. Both sources go through the private
 * load, which skips the first line and builds an immutable instance from the first usable row.
 * That instance records the file name, whether the preset was used, the app version and the
 * display text. A fake version from preferences, when zero or more, replaces the app version read
 * from the file. checkFile separately validates a file's data row against its header and returns
 * the app version or -1.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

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
 * SOTB watch soft version.
 */
public final class SotbWatchSoftVersion implements IAirDataVersion {

    /** 最低限の要素数. */
    private static final int MIN_LENGTH = 2;

    /** インデクス：アプリバージョン. */
    private static final int INDEX_APP_VERSION = 0;

    /** インデクス：表示バージョン. */
    private static final int INDEX_DISP_VERSION = 1;

    /** ファイル名. */
    private final String mFileName;

    /** preset用フラグ. */
    private final boolean mUsePreset;

    /** アプリバージョン. */
    private final int mAppVersion;

    /** 表示バージョン. */
    private final String mDispVersion;

    /**
     * バージョン情報の取得.
     * @param context アプリケーションコンテキスト
     * @param deviceType デバイス種別
     * @return バージョン情報
     */
    public static SotbWatchSoftVersion load(final Context context, final CasioLibUtil.DeviceType deviceType) {
        // フェイクを取得
        final int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(
                context, deviceType, AirData.FakeType.SOTB_WATCH_SOFT);

        // ローカルのバージョンファイルを取得
        File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(context, false, deviceType);
        // The local copy is tried first. If it is missing, unreadable or has no usable row,
        // control falls through to the assets copy.
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                final SotbWatchSoftVersion version = load(reader, file.getName(), false, fakeVersion);
                if (version != null) {
                    return version;
                }
            } catch (final IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // Assetsのバージョンファイルを取得
        file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(context, true, deviceType);
        FileReader reader = null;
        try {
            // Assets are opened with no existence check. A failure here is logged only at debug
            // level, and the method then returns null.
            reader = FileReader.createFromAssets(context, file.getPath());
            final SotbWatchSoftVersion version = load(reader, file.getName(), true, fakeVersion);
            if (version != null) {
                return version;
            }
        } catch (final IOException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }

    /**
     * バージョン情報の取得.
     * @param reader FileReader
     * @param fileName ファイル名
     * @param isPreset プリセットフラグ
     * @param fakeVersion フェイクバージョン
     * @return バージョン情報
     * @throws IOException IOException
     */
    private static SotbWatchSoftVersion load(final FileReader reader, final String fileName
            , final boolean isPreset, final int fakeVersion) throws IOException {
        // The first line is a header and is skipped, so a file with only that line yields null.
        boolean first = true;
        String line;
        while ((line = reader.readLine()) != null) {
            if (first) {
                first = false;
                continue;
            }

            final String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                // メッセージ出力:設定ファイル不正
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            final String appVersion = values[INDEX_APP_VERSION];
            final String version = values[INDEX_DISP_VERSION];

            try {
                // With a fake version of 0 or more, the file's app version is never decoded. Any
                // row with two fields is then accepted even if its first column is not a number;
                // for example, fake 7 and row "abc,1.0" give app version 7. Otherwise decode
                // accepts decimal, hex or octal.
                return new SotbWatchSoftVersion(fileName, isPreset, fakeVersion >= 0
                        ? fakeVersion : Integer.decode(appVersion).intValue(), version);
            } catch (final NumberFormatException e) {
                // メッセージ出力:設定ファイル不正
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                // An undecodable app version skips to the next row, so the first parsable row
                // wins.
                continue;
            }
        }
        return null;
    }

    /**
     * constructor.
     * @param fileName ファイル名
     * @param usePreset プリセットフラグ
     * @param appVersion アプリバージョン
     * @param dispVersion 表示バージョン
     */
    private SotbWatchSoftVersion(final String fileName, final boolean usePreset, final int appVersion
            , final String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /* --- function --- */
    /**
     * ファイルのチェック.
     * @param file ファイル
     * @return アプリバージョン / -1:異常
     */
    public static int checkFile(final File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "SotbWatchSoftVersion#checkFile() file is not found.");
            return -1;
        }

        // [結果判定]
        AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;
        FileReader reader = null;
        int result = -1;
        try {
            reader = FileReader.createFromFile(file);
            String[] values;
            // The header row holds the expected app version and, in its second column, the
            // expected length of the display version text.
            final int[] header = new int[2];
            boolean replaceFlag = true;
            while ((line = reader.readLine()) != null) {
                values = line.split(",");
                if (values.length < MIN_LENGTH) {
                    // メッセージ出力:設定ファイル不正
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                } else if (replaceFlag) {
                    replaceFlag = false;
                    // ヘッダー数値を格納
                    header[INDEX_APP_VERSION] = Integer.decode(values[INDEX_APP_VERSION]);
                    // The display length uses parseInt, so it must be decimal, while the app
                    // version goes through decode.
                    header[INDEX_DISP_VERSION] = Integer.parseInt(values[INDEX_DISP_VERSION]);
                } else {
                    final int appVersion = Integer.decode(values[INDEX_APP_VERSION]);
                    final String dispVersion = values[INDEX_DISP_VERSION];
                    // Example: header "0x10,5" and row "16,1.2.3". 16 equals 0x10 and "1.2.3" has
                    // 5 characters, so the check succeeds and the method returns 16.
                    final boolean isError = !((header[INDEX_APP_VERSION] == appVersion)
                            & (header[INDEX_DISP_VERSION] == dispVersion.length()));
                    if (!isError) {
                        ret = AirDataConfig.CheckFileResult.SUCCESS;
                        result = appVersion;
                    } else {
                        ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    }
                    // Only the first row after the header is checked; nothing after it is read.
                    break;
                }
            }
        } catch (final NumberFormatException e) {
            // メッセージ出力:設定ファイル不正
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "SotbWatchSoftVersion#checkFile() ret=" + result);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);
        // result stays -1 for a missing, short, unparsable or mismatched file, and for a header
        // with no data row.
        return result;
    }

    /* --- getter --- */
    /**
     * mAppVersion を取得します.
     * @return mAppVersion
     */
    public int getAppVersion() {
        // This may be the fake version from preferences rather than the value in the file.
        return mAppVersion;
    }

    /* (非 Javadoc)
     * @see com.dradania.casiolib.airdata.IAirDataVersion#getDisplayVersion()
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /* (非 Javadoc)
     * @see com.dradania.casiolib.airdata.IAirDataVersion#getFileName()
     */
    @Override
    public String getFileName() {
        // The name only, taken from File.getName, without its directory.
        return mFileName;
    }

    /**
     * mUsePreset を取得します.
     * @return mUsePreset
     */
    public boolean isUsePreset() {
        // True when the value came from the assets copy because the local copy gave no result.
        return mUsePreset;
    }

}
