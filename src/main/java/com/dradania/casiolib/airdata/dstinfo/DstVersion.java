/*
 * Reads the DST rule version CSV, whose first row holds check values and whose second row holds
 * the app version, the watch version and a display version string. checkDstVersionFile validates a
 * candidate file by matching the first row against the second, and returns the app version in BCD
 * or -1. loadDstVersion always loads the bundled asset copy, throwing a RuntimeException if that
 * fails, then prefers a readable downloaded copy. The returned instance's isUseDownloadFile flag
 * is what DstSelections.loadDstSelections reads to choose its selection file. A fake watch version
 * from preferences, when zero or above, replaces the parsed one.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData.FakeType;
import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * Information of DST rule file version.<br>
 *
 * 夏時間ルールバージョンファイル
 */
public final class DstVersion implements IAirDataVersion {

    /** Minimum length of version information */
    private static final int MIN_LENGTH = 3;
    /**
     * indexs of dst rule version
     */
    private static final int INDEX_APP_VERSION = 0;
    /**
     * Column positions within each CSV row; the display version column is text in data rows but an
     * integer length in the size line.
     */
    private static final int INDEX_WATCH_VERSION = 1;
    private static final int INDEX_DISP_VERSION = 2;

    // --------------------------------------------------------------------------
    // members
    // --------------------------------------------------------------------------

    /** Filename of dst rules file. */
    private final String mFileName;

    /** download files? */
    private final boolean mUseDownloadFile;

    /** BCD Value of dst rule(APP) version. */
    private final int mAppVersion;

    /** Value of dst rule(WATCH) version. */
    private final int mWatchVersion;

    /** Display Value of dst rule version. */
    private final String mDispVersion;

    // --------------------------------------------------------------------------
    // methods
    // --------------------------------------------------------------------------

    /**
     * Create DstVersion instance.
     *
     * @param fileName Filename of dst rules file.ファイルの名前
     * @param useDownloadFile use DownloadFile?
     * @param appVersion App-version
     * @param watchVersion Watch-version
     * @param dispVersion Display-version
     */
    private DstVersion(final String fileName, final boolean useDownloadFile,
            final int appVersion, final int watchVersion, final String dispVersion) {
        // Instances come only from load, so every field reflects one parsed data row.
        mFileName = fileName;
        mUseDownloadFile = useDownloadFile;
        mAppVersion = appVersion;
        mWatchVersion = watchVersion;
        mDispVersion = dispVersion;
    }

    /**
     * 夏時間ルールバージョンチェック
     *
     * @param file 対象ファイル
     * @return ファイルが正しく、配置可能な場合、アプリバージョン(BCD値)。それ以外は-1
     */
    public static int checkDstVersionFile(final File file) {

        // A missing file returns -1 before anything is opened.
        if (file.exists() == false) {
            Log.w(Tag.OTHER, "checkDstVersionFile() file is not found.");
            return -1;
        }

        // Stays NO_DATA when the file has no data row after the size line, so ret stays -1.
        CheckFileResult result = CheckFileResult.NO_DATA;
        String[] strs;
        FileReader reader = null;
        String line = null;
        int ret = -1;

        try {
            reader = FileReader.createFromFile(file);

            // CSVファイル文字列サイズの確認用
            final int[] sizeConfirm = new int[MIN_LENGTH];
            // The first row with at least three fields is the size line; only the row after it is
            // checked.
            boolean sizeChecked = false;

            while ((line = reader.readLine()) != null) {

                // Rows with fewer than three fields, including a size line, end validation as a
                // format error.
                strs = line.split(",");

                // データを確認する
                if (strs.length < MIN_LENGTH) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    result = CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (sizeChecked == false) {
                    // サイズ行を解析する
                    sizeConfirm[0] = Integer.parseInt(strs[INDEX_APP_VERSION]);
                    // The third size-line field must be an integer, the expected length of the
                    // display version string.
                    sizeConfirm[1] = Integer.parseInt(strs[INDEX_WATCH_VERSION]);
                    sizeConfirm[2] = Integer.parseInt(strs[INDEX_DISP_VERSION]);
                    sizeChecked = true;

                } else {
                    // データ行を解析する
                    final int appVersion = Integer.parseInt(strs[INDEX_APP_VERSION]);
                    final int watchVersion = Integer.parseInt(strs[INDEX_WATCH_VERSION]);
                    // The display version is not parsed; only its length is compared.
                    final String dispVersion = strs[INDEX_DISP_VERSION];

                    // サイズ行とデータ行(1行のみ)が一致するか確認する
                    boolean sizeCheck = true;
                    // Example: size line "2,3,5" with data row "2,3,1.0.2" passes, since 1.0.2 has
                    // five characters.
                    sizeCheck &= (sizeConfirm[INDEX_APP_VERSION] == appVersion);
                    sizeCheck &= (sizeConfirm[INDEX_WATCH_VERSION] == watchVersion);
                    sizeCheck &= (sizeConfirm[INDEX_DISP_VERSION] == dispVersion.length());

                    if (sizeCheck) {
                        result = CheckFileResult.SUCCESS;

                    } else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }

                    // ret is set only on a full match; any mismatch leaves -1.
                    if (sizeCheck) {
                        ret = BleUtil.toBCDFromInt(appVersion);
                    }

                    // ファイル読み込み後、処理終了
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric version field on either row gives a format error and -1.
            Log.w(Tag.OTHER, "Unknown value:" + line, e);
            result = CheckFileResult.FORMAT_ERR;

        } catch (IOException e) {
            // An I/O failure leaves ret at -1.
            Log.w(Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        final Tag tag = Tag.OTHER;
        Log.d(tag, "checkDstVersionFile() ret=" + ret);
        Log.d(tag, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    /**
     * obtaining version information from dst version file.<br>
     *
     * 夏時間ルールバージョンファイル読み込み.<br>
     *
     * @param reader Reader
     * @param fileName File-Name
     * @param useDownloadFile use Download-File?
     * @param fakeVersion fake Version
     * @return DstVersion(読み込み失敗時はnull)
     * @throws IOException
     */
    private static DstVersion load(final FileReader reader, final String fileName,
            final boolean useDownloadFile, final int fakeVersion) throws IOException {

        // Stays null when no data row has three fields with parseable app and watch versions.
        DstVersion version = null;

        String line;
        String[] strings;
        boolean isLoad = false;
        while ((line = reader.readLine()) != null) {
            // The size line is skipped unchecked; checking belongs to checkDstVersionFile.
            if (isLoad == false) {
                // 先頭行(サイズ行)を読み飛ばす
                isLoad = true;
                continue;
            }

            strings = line.split(",");

            // A short row is skipped and the next one is tried.
            if (strings.length < MIN_LENGTH) {
                Log.w(Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            final String appVersion = strings[INDEX_APP_VERSION];
            final String watchVersion = strings[INDEX_WATCH_VERSION];
            final String dispVersion = strings[INDEX_DISP_VERSION];

            try {
                // The fake version, when zero or above, is stored as given without BCD conversion,
                // while parsed versions are converted.
                final int appVer = Integer.parseInt(appVersion);
                final int watchVer = Integer.parseInt(watchVersion);

                // BCD値で保持(フェイクバージョン指定時はその値)
                version = new DstVersion(fileName, useDownloadFile,
                        BleUtil.toBCDFromInt(appVer),
                        (fakeVersion >= 0)
                                ? fakeVersion
                                : BleUtil.toBCDFromInt(watchVer),
                        dispVersion);
                // The first good data row wins; later rows are ignored.
                break;

            } catch (NumberFormatException e) {
                // A bad row is skipped and the next one is tried.
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return version;
    }

    /**
     * 指定コンテキストから夏時間ルールバージョン記録用ファイルを読み込む.<br>
     *
     * get dst rules data from dst rules file(default:assets, download:download).<br>
     *
     * Obtaining dst rules data from dst version file
     *
     * @param context Context
     * @return Dst バージョン情報
     */
    public static DstVersion loadDstVersion(final Context context) {

        // A negative preference value means no fake version is applied.
        final int airDataFakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, FakeType.DST_RULE);
        DstVersion defaultVersion = null;
        DstVersion downloadVersion = null;
        File file;
        FileReader reader = null;
        try {
            // バージョンファイルにアクセスできなかった場合nullとする
            // assetsにあるバージョンファイルを読み込む
            file = DstInfoFiles.DstRule.VERSION.getLocalFile(context, true);
            // The asset path comes from the same getLocalFile call used for downloads, with true
            // selecting the asset location.
            reader = FileReader.createFromAssets(context, file.getPath());
            defaultVersion = load(reader, file.getName(), false, airDataFakeVersion);

        } catch (IOException e) {
            Log.w(Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // assetsのデータを読み込めなかった場合、アプリが壊れていると判断し、処理を中断する
        if (defaultVersion == null) {
            // Without the bundled asset version there is no fallback, so loading stops here.
            throw new RuntimeException("Dst Version file is broken.");
        }

        // AirDataのバージョンファイルを読み込む(ダウンロードファイルがある場合)
        file = DstInfoFiles.DstRule.VERSION.getLocalFile(context, false);
        // The download copy is optional; its absence silently keeps the asset version.
        if (file.exists()) {
            reader = null;
            try {
                reader = FileReader.createFromFile(file);
                // true marks this instance as download-based, which steers DstSelections to the
                // downloaded selection file.
                downloadVersion = load(reader, file.getName(), true, airDataFakeVersion);

            } catch (IOException e) {
                Log.w(Tag.OTHER, "catch:", e);

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // A loaded download version is returned without comparing its numbers against the asset
        // version.
        return (downloadVersion == null) ? defaultVersion : downloadVersion;
    }

    /**
     * Value in BCD, converted in load.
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
     * BCD of the parsed watch version, or the raw fake version when one is set.
     */
    public int getWatchVersion() {
        return mWatchVersion;
    }

    /**
     * True only for a version read from the downloaded file.
     */
    public boolean isUseDownloadFile() {
        return mUseDownloadFile;
    }
}
