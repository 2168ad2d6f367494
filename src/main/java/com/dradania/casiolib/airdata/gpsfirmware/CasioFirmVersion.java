/*
 * Loads version information for the GPS firmware data, made of an integer app version and a
 * display string. It prefers the installed version file and falls back to the preset copy in
 * assets. The public load resolves both locations, passes row parsing to the private load, and
 * returns the first source that yields a valid row, or null if neither does. A fake version stored
 * in preferences replaces the parsed app version when it is zero or greater. checkFile validates a
 * version file on its own by comparing its second row against reference values in the first, and
 * returns the app version or -1.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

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
 * CASIO純正GPSファームウェアバージョン情報を管理するクラスです。<br>
 * {@link AirDataConfig.GpsFirmwareDataFiles.CasioFirm}のバージョンファイルを管理します。
 * @hide
 */
public final class CasioFirmVersion implements IAirDataVersion {
    /** アプリバージョンindex */
    private static final int INDEX_APP_VERSION = 0;
    /** 画面表示用バージョンindex */
    private static final int INDEX_DISP_VERSION = 1;
    /** 必要な列数 */
    private static final int MIN_LENGTH = 2;

    /** ファイル名 */
    private final String mFileName;
    /** プリセットを使用するか? */
    private final boolean mUsePreset;
    /** アプリバージョン */
    private final int mAppVersion;
    /** 画面表示用バージョン */
    private final String mDispVersion;

    /**
     * ファイルを読み込み、バージョン情報を作成します。<br>
     * 設置済みファイルがある場合には、そのファイルを読み込みます。<br>
     * 無い場合にはプリセットファイルを読み込みます。
     * @param context コンテキスト
     * @param deviceType デバイスタイプ
     * @return バージョン情報
     */
    public static CasioFirmVersion load(final Context context, final CasioLibUtil.DeviceType deviceType) {
        // A negative stored value means no override, because the parser applies the fake only when
        // it is zero or greater.
        final int fakeAppVersion = CasioLibPrefs.getAirDataFakeVersion(
                context, deviceType, AirData.FakeType.CASIO_FIRM);

        CasioFirmVersion version = null;
        {
            final File versionFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(
                    context, false, deviceType);

            // The installed file is tried only if it exists. A missing file, an IOException or a
            // file with no valid row each fall through to the preset.
            if (versionFile.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(versionFile);
                    version = load(reader, versionFile.getName(), false, fakeAppVersion);
                    if (version != null) {
                        // Returning inside try still runs finally, so the reader is closed on this
                        // path too.
                        return version;
                    }
                } catch (final IOException ex) {
                    Log.w(Log.Tag.OTHER, "catch:", ex);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        {
            final File versionFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(
                    context, true, deviceType);

            FileReader reader = null;
            try {
                // The preset is opened from assets with no existence check. Failures here are
                // logged only at debug level and lead to a null result.
                reader = FileReader.createFromAssets(context, versionFile.getPath());
                version = load(reader, versionFile.getName(), true, fakeAppVersion);
                if (version != null) {
                    return version;
                }
            } catch (final IOException ex) {
                Log.d(Log.Tag.OTHER, "catch:" + ex);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return null;
    }

    /**
     * バージョンファイルを解析し、バージョン情報を作成する
     * @param reader バージョンファイル読み込み
     * @param fileName ファイル名
     * @param usePreset プリセットファイルを使用するか
     * @param fakeAppVersion アプリバージョンの偽装値
     * @return バージョン情報
     * @throws IOException 読み込みエラー時に送出される
     */
    private static CasioFirmVersion load(final FileReader reader, final String fileName,
            final boolean usePreset, final int fakeAppVersion) throws IOException {
        CasioFirmVersion version = null;

        // As in the settings parser, the header row is skipped and the first row that parses wins;
        // later rows are not read.
        boolean isFirstLine = true;
        while (true) {
            final String line = reader.readLine();

            if (line == null) {
                // 終端に達したらループ終了
                break;
            }

            // ヘッダ行は無視
            if (isFirstLine) {
                isFirstLine = false;
                continue;
            }

            // 各項目の名称一覧
            //  アプリバージョン = int型(parse)
            //  画面表示用バージョン = 1.00など

            final String[] text = line.split(",");

            // Rows with fewer than two fields are logged and skipped.
            if (text.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            try {
                final String appVersionStr = text[INDEX_APP_VERSION];
                final String dispVersionStr = text[INDEX_DISP_VERSION];

                final int appVersion;
                // When an override is active, the app version column is never decoded, so a
                // malformed value there no longer skips the row. For example, a stored 5 yields 5
                // whatever the file says.
                if (0 <= fakeAppVersion) {
                    appVersion = fakeAppVersion;
                } else {
                    appVersion = Integer.decode(appVersionStr);
                }

                // fileName holds only the name without its directory, and usePreset records which
                // source supplied the row.
                version = new CasioFirmVersion(fileName, usePreset, appVersion, dispVersionStr);
            } catch (final NumberFormatException ex) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ex);
                continue;
            }

            break;
        }
        return version;
    }

    /**
     * コンストラクタ
     * @param fileName ファイル名
     * @param usePreset プリセットを使用するか
     * @param appVersion アプリバージョン
     * @param dispVersion 画面表示用バージョン
     */
    private CasioFirmVersion(final String fileName, final boolean usePreset,
            final int appVersion, final String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    /**
     * 取得したファイルの整合性を検査します。
     * @param file 検査対象ファイル
     * @return 成功時はアプリバージョン、失敗時は-1
     */
    public static int checkFile(final File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "CasioFirmVersion#checkFile() file is not found.");
            return -1;
        }

        // Stays NO_DATA when the file has only the reference row or no rows, and -1 is then
        // returned.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;

        String line = null;
        String[] text = null;
        // -1 is returned for every failure; only a full match replaces it.
        int ret = -1;

        try {
            reader = FileReader.createFromFile(file);

            int appVersion = 0;
            int dispVersionLength = 0;

            boolean isFirstLine = true;
            while (true) {
                line = reader.readLine();

                if (line == null) {
                    // 終端に達したらループ終了
                    break;
                }

                text = line.split(",");

                if (text.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (isFirstLine) {
                    // 1行目は検査の基準値として保持(表示用バージョン列はその長さ)
                    isFirstLine = false;

                    // The reference app version goes through decode but the length goes through
                    // parseInt, so only the app version column accepts hex such as 0x10.
                    appVersion = Integer.decode(text[INDEX_APP_VERSION]);
                    dispVersionLength = Integer.parseInt(text[INDEX_DISP_VERSION]);
                    continue;
                }

                // 2行目以降
                final int tmpAppVersion = Integer.decode(text[INDEX_APP_VERSION]);
                final String tmpDispVersion = text[INDEX_DISP_VERSION];

                // 検査
                boolean dataIntegrity = true;

                // For example, reference row "3,4" and data row "3,1.00" pass because "1.00" has 4
                // characters, and 3 is returned. A data row of "3,1.0" would give SIZE_CHECK_ERR
                // and -1.
                dataIntegrity &= appVersion == tmpAppVersion;
                dataIntegrity &= dispVersionLength == tmpDispVersion.length();

                if (dataIntegrity) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                    // The returned value comes from the data row, which by this point equals the
                    // reference value.
                    ret = tmpAppVersion;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
                // Only the second row is checked; later rows are ignored.
                break;
            }
        } catch (final NumberFormatException ex) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, ex);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException ex) {
            Log.w(Log.Tag.OTHER, "catch:", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "CasioFirmVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }

    /**
     * 内部管理用アプリバージョンを取得します。
     * @return 内部管理用アプリバージョン
     */
    public int getAppVersion() {
        // Holds the preference override instead of the file value whenever an override was set at
        // load time.
        return mAppVersion;
    }

    /**
     * {@inheritDoc}
     * @return 画面表示用バージョン
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * {@inheritDoc}
     * @return 設定ファイル自体のファイル名
     */
    @Override
    public String getFileName() {
        return mFileName;
    }


    /**
     * プリセットを使用するか。
     * @return true:使用する false:使用しない
     */
	public boolean isUsePreset() {
		// True when the version came from the assets preset, false when it came from the installed
		// file.
		return this.mUsePreset;
	}
}
