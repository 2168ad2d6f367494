/*
 * Reads and validates the comma-separated setting table for watch soft data: two areas, each with
 * a file name and a checksum, plus a data size, two acceptor numbers and an enable flag. Both
 * public load methods open a FileReader, from app assets for presets or from a file, and hand it
 * to the private load, which skips the first line and builds an immutable instance from the first
 * row that parses. The reader is closed in finally on every path. checkFile works on its own,
 * treating the first full row as a header of expected values and verifying the next row against
 * it. Failures are logged and become null or false, not exceptions.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * SOTB watch soft setting.
 */
public final class SotbWatchSoftSetting {

    /** 最低限の要素数. */
    private static final int MIN_LENGTH = 8;

    /** インデクス：ファイル名(エリア0). */
    private static final int INDEX_FILE_NAME_AREA_0 = 0;

    /** インデクス：チェックサム(エリア0). */
    private static final int INDEX_CHECK_SUM_AREA_0 = 1;

    /** インデクス：ファイル名(エリア1). */
    private static final int INDEX_FILE_NAME_AREA_1 = 2;

    /** インデクス：チェックサム(エリア1). */
    private static final int INDEX_CHECK_SUM_AREA_1 = 3;

    /** インデクス：データサイズ. */
    private static final int INDEX_DATA_LENGTH = 4;

    /** インデクス：受信者1. */
    private static final int INDEX_ACCEPTOR_1 = 5;

    /** インデクス：受信者2. */
    private static final int INDEX_ACCEPTOR_2 = 6;

    /** インデクス：ステータス. */
    private static final int INDEX_ENABLE = 7;

    /** ファイル名(エリア0). */
    private final String mFileNameArea0;

    /** チェックサム(エリア0). */
    private final String mCheckSumArea0;

    /** ファイル名(エリア1). */
    private final String mFileNameArea1;

    /** チェックサム(エリア1). */
    private final String mCheckSumArea1;

    /** データサイズ. */
    private final long mDataLength;

    /** 受信者1. */
    private final int mAcceptor1;

    /** 受信者2. */
    private final int mAcceptor2;

    /** ステータス. */
    private final boolean mEnable;

    /**
     * 設定情報の取得.
     * @param context アプリケーションコンテキスト
     * @param isPreset プリセットフラグ
     * @param deviceType デバイス種別
     * @return 設定情報
     */
    public static SotbWatchSoftSetting load(final Context context, final boolean isPreset,
            final CasioLibUtil.DeviceType deviceType) {
        // The location depends on isPreset and deviceType, and the same File serves either as an
        // asset path or as a real file.
        final File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(context, isPreset,
                deviceType);

        FileReader reader = null;
        try {
            // Preset copies are read from assets without an existence check. A local copy is
            // opened only if it exists; otherwise reader stays null and the method returns null
            // without any exception.
            if (isPreset) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else if (file.exists()) {
                reader = FileReader.createFromFile(file);
            }

            if (reader != null) {
                return load(reader);
            }
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // Runs on every path, including the early return from load(reader), so the reader
            // never stays open.
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * 設定情報の取得.
     * @param file ファイル
     * @return 設定情報
     */
    public static SotbWatchSoftSetting load(final File file) {
        // Unlike the Context overload there is no existence check here; any IOException from
        // opening or reading is logged and gives null.
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(file);
            return load(reader);
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * 設定情報の取得.
     * @param reader FileReader
     * @return 設定情報
     * @throws IOException IOException
     */
    private static SotbWatchSoftSetting load(final FileReader reader) throws IOException {
        // The first line is a header and is always skipped, so a file with only one line returns
        // null.
        boolean first = true;
        String line;
        while ((line = reader.readLine()) != null) {
            if (first) {
                first = false;
                continue;
            }

            // split drops trailing empty strings and does not trim, so a row ending in empty
            // columns can count fewer than MIN_LENGTH fields and be skipped.
            final String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                // メッセージ出力:設定ファイル不正
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            final String fileNameArea0 = values[INDEX_FILE_NAME_AREA_0];
            final String checkSumArea0 = values[INDEX_CHECK_SUM_AREA_0];
            final String fileNameArea1 = values[INDEX_FILE_NAME_AREA_1];
            final String checkSumArea1 = values[INDEX_CHECK_SUM_AREA_1];
            final String dataLength = values[INDEX_DATA_LENGTH];
            final String acceptor1 = values[INDEX_ACCEPTOR_1];
            final String acceptor2 = values[INDEX_ACCEPTOR_2];
            final String enable = values[INDEX_ENABLE];

            // Long.decode and Integer.decode accept decimal, 0x or # hex and leading-zero octal.
            // For example, "a.bin,ABCD,b.bin,EF01,0x100,1,2,1" gives a data length of 256 and
            // enable true. Any nonzero enable value counts as true.
            try {
                return new SotbWatchSoftSetting(
                        fileNameArea0
                        , checkSumArea0
                        , fileNameArea1
                        , checkSumArea1
                        , Long.decode(dataLength)
                        , Integer.decode(acceptor1)
                        , Integer.decode(acceptor2)
                        , Integer.decode(enable).intValue() != 0);
            } catch (final NumberFormatException e) {
                // メッセージ出力:設定ファイル不正
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                // A row that fails to parse is skipped, so the first parsable row after the header
                // wins and later rows are never read.
                continue;
            }
        }
        return null;
    }

    /**
     * constructor.
     */
    private SotbWatchSoftSetting(final String fileNameArea0, final String checkSumArea0,
            final String fileNameArea1, final String checkSumArea1, final long dataLength,
            final int acceptor1, final int acceptor2, final boolean enable) {
        mFileNameArea0 = fileNameArea0;
        mCheckSumArea0 = checkSumArea0;
        mFileNameArea1 = fileNameArea1;
        mCheckSumArea1 = checkSumArea1;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /* --- function --- */
    /**
     * ファイルのチェック.
     * @param file ファイル
     * @return true:正常 / false:異常
     */
    public static boolean checkFile(final File file) {
        // A missing file returns false before any reading and without the [VALD] log line.
        if (file.exists() == false) {
            Log.w(Log.Tag.OTHER, "SotbWatchSoftSetting#checkFile() file is not found.");
            return false;
        }

        // [結果判定]
        AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;
        String line = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(file);
            String[] values;
            // The header row holds the expected values: lengths for the two file-name columns,
            // checksum text for the checksum columns, and numbers for the rest. Slots 1 and 3 stay
            // unused because checksums are kept as strings.
            final int[] header = new int[8];
            String headerCheckSumArea0 = null;
            String headerCheckSumArea1 = null;
            // replaceFlag marks that the next full row is the header. Unlike load, this first row
            // is parsed, and a short row anywhere ends the check with FORMAT_ERR.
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
                    // ヘッダー値を格納
                    header[INDEX_FILE_NAME_AREA_0] = Integer.parseInt(values[INDEX_FILE_NAME_AREA_0]);
                    headerCheckSumArea0 = values[INDEX_CHECK_SUM_AREA_0];
                    header[INDEX_FILE_NAME_AREA_1] = Integer.parseInt(values[INDEX_FILE_NAME_AREA_1]);
                    headerCheckSumArea1 = values[INDEX_CHECK_SUM_AREA_1];
                    header[INDEX_DATA_LENGTH] = Integer.decode(values[INDEX_DATA_LENGTH]);
                    header[INDEX_ACCEPTOR_1] = Integer.decode(values[INDEX_ACCEPTOR_1]);
                    header[INDEX_ACCEPTOR_2] = Integer.decode(values[INDEX_ACCEPTOR_2]);
                    header[INDEX_ENABLE] = Integer.decode(values[INDEX_ENABLE]);
                } else {
                    final String fileNameArea0 = values[INDEX_FILE_NAME_AREA_0];
                    final String checkSumArea0 = values[INDEX_CHECK_SUM_AREA_0];
                    final String fileNameArea1 = values[INDEX_FILE_NAME_AREA_1];
                    final String checkSumArea1 = values[INDEX_CHECK_SUM_AREA_1];
                    // The data length is decoded as an int here, so a value beyond int range
                    // raises NumberFormatException and ends in FORMAT_ERR.
                    final int dataLength = Integer.decode(values[INDEX_DATA_LENGTH]);
                    final int acceptor1 = Integer.decode(values[INDEX_ACCEPTOR_1]);
                    final int acceptor2 = Integer.decode(values[INDEX_ACCEPTOR_2]);
                    final int enable = Integer.decode(values[INDEX_ENABLE]);
                    // ファイル名は長さ、チェックサムは文字列、その他は数値で比較
                    final boolean isError = !((header[INDEX_FILE_NAME_AREA_0] == fileNameArea0.length())
                            & (headerCheckSumArea0 != null && headerCheckSumArea0.equals(checkSumArea0))
                            & (header[INDEX_FILE_NAME_AREA_1] == fileNameArea1.length())
                            & (headerCheckSumArea1 != null && headerCheckSumArea1.equals(checkSumArea1))
                            & (header[INDEX_DATA_LENGTH] == dataLength)
                            & (header[INDEX_ACCEPTOR_1] == acceptor1)
                            & (header[INDEX_ACCEPTOR_2] == acceptor2)
                            & (header[INDEX_ENABLE] == enable));
                    // Example: header "5,ABCD,5,EF01,256,1,2,1" against
                    // "a.bin,ABCD,b.bin,EF01,0x100,1,2,1". Both names are 5 characters long, the
                    // checksums match and 0x100 equals 256, so the result is SUCCESS. Any single
                    // mismatch gives SIZE_CHECK_ERR. The non-short-circuit & evaluates every
                    // comparison.
                    if (isError) {
                        ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    } else {
                        ret = AirDataConfig.CheckFileResult.SUCCESS;
                    }
                    // Only the row right after the header is checked; nothing after it is read.
                    break;
                }
            }
        } catch (final NumberFormatException e) {
            // メッセージ出力:設定ファイル不正
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // A parse failure in either the header or the data row ends here as FORMAT_ERR.
            ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            // ret is set only just before a break, so an IOException leaves it at NO_DATA and the
            // result is false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        final boolean result;
        // Only SUCCESS maps to true. NO_DATA (for example, a file holding just a header row),
        // FORMAT_ERR and SIZE_CHECK_ERR all map to false.
        if (ret == AirDataConfig.CheckFileResult.SUCCESS) {
            result = true;
        } else {
            result = false;
        }

        Log.d(Log.Tag.OTHER, "SotbWatchSoftSetting#checkFile() ret=" + result);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);
        return result;
    }

    /* --- getter --- */
    /**
     * mAcceptor1 を取得します.
     * @return mAcceptor1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * mAcceptor2 を取得します.
     * @return mAcceptor2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * mCheckSumArea0 を取得します.
     * @return mCheckSumArea0
     */
    public String getCheckSumArea0() {
        return mCheckSumArea0;
    }

    /**
     * mCheckSumArea1 を取得します.
     * @return mCheckSumArea1
     */
    public String getCheckSumArea1() {
        return mCheckSumArea1;
    }

    /**
     * mDataLength を取得します.
     * @return mDataLength
     */
    public long getDataLength() {
        // Decoded with Long.decode in load, so hex or octal forms in the file arrive here as plain
        // numbers.
        return mDataLength;
    }

    /**
     * mFileNameArea0 を取得します.
     * @return mFileNameArea0
     */
    public String getFileNameArea0() {
        // This is the raw column text; split does not trim, so surrounding spaces are kept.
        return mFileNameArea0;
    }

    /**
     * mFileNameArea1 を取得します.
     * @return mFileNameArea1
     */
    public String getFileNameArea1() {
        return mFileNameArea1;
    }

    /**
     * mEnable を取得します.
     * @return mEnable
     */
    public boolean isEnable() {
        // True for any nonzero enable column, for example 2 or 0x1.
        return mEnable;
    }

}
