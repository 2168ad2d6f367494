/*
 * Reads and validates a comma-separated setting file describing one data file: its name, checksum
 * text, data length, two acceptor values and an enable flag. The load overloads open a bundled
 * asset, an existing local file or a given file, and share one parser that skips the title line
 * and returns the first data row that decodes. checkFile works separately: it treats the title row
 * as expected values and accepts the file only when the first data row matches them. Failures are
 * logged and reported as null or false rather than thrown.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * WCUXXXXXのAIR Dataファイル
 * {@link AirDataConfig.WatchSoftFiles.WatchSoft#SETTING}
 */
public final class WatchSoftSetting {

    /**
     * Rows need at least five columns; the enable column is optional and defaults to off.
     */
    private static final int MIN_LENGTH = 5;

    /**
     * Column positions in each row; in checkFile's title row the file-name column holds the
     * expected length of the file name instead of a name.
     */
    private static final int INDEX_FILE_NAME = 0;
    private static final int INDEX_CHECK_SUM = 1;
    private static final int INDEX_DATA_LENGTH = 2;
    private static final int INDEX_ACCEPTOR_1 = 3;
    private static final int INDEX_ACCEPTOR_2 = 4;
    private static final int INDEX_ENABLE = 5;

    private final String mFileName;
    private final String mCheckSum;
    private final long mDataLength;
    private final int mAcceptor1;
    private final int mAcceptor2;
    private final boolean mEnable;

    /**
     * ファイルの読み込み
     * @param context Context
     * @param isAsset true:プリセットから読み込むか/ false:ファイルシステムから読み込むか
     * @param type WatchSoftデバイスのタイプ
     * @param version バージョン
     * @return WatchSoftSetting
     */
    public static WatchSoftSetting load(Context context, boolean isAsset, CasioLibUtil.DeviceType type, int version) {
        // A local file that does not exist leaves reader null and the result null.
        File file = AirDataConfig.WatchSoftFiles.WatchSoft.SETTING.getLocalFile(context, isAsset, type, version);
        WatchSoftSetting setting = null;
        FileReader reader = null;
        try {
            if (isAsset) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else if (file.exists()) {
                reader = FileReader.createFromFile(file);
            }
            if (reader != null) {
                setting = load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            setting = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return setting;
    }

    /**
     * ファイルの読み込み
     * @param file ファイル
     * @return ファイルの内容
     */
    public static WatchSoftSetting load(File file) {
        WatchSoftSetting result = null;
        FileReader reader = null;
        try {
            // Unlike the context overload, this one opens the file without checking that it
            // exists.
            reader = FileReader.createFromFile(file);
            result = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            result = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * ファイルの読み込み
     * @param reader FileReader
     * @return ファイルの内容
     * @throws IOException
     */
    private static WatchSoftSetting load(FileReader reader) throws IOException {
        WatchSoftSetting data = null;
        // The first line is a title row and is never parsed here, even if it looks like data.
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
            // Short rows are skipped rather than failing the read, so a later row can still supply
            // the setting.
            if (split.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            String fileName = split[INDEX_FILE_NAME];
            String checkSum = split[INDEX_CHECK_SUM];
            String dataLength = split[INDEX_DATA_LENGTH];
            String acceptor1 = split[INDEX_ACCEPTOR_1];
            String acceptor2 = split[INDEX_ACCEPTOR_2];
            // A missing sixth column counts as "0x00", so the flag is false.
            String enable = (INDEX_ENABLE < split.length ? split[INDEX_ENABLE] : "0x00");

            try {
                // decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "0x100",
                // "#100", "0400" and "256" all give 256 for the data length; acceptors must fit an
                // int, so "0x80000000" fails and the row is skipped.
                data = new WatchSoftSetting(
                        fileName,
                        checkSum,
                        Long.decode(dataLength),
                        (int)Integer.decode(acceptor1).longValue(),
                        (int)Integer.decode(acceptor2).longValue(),
                        Integer.decode(enable) != 0);
                // Only the first row that decodes is used; later rows are never read.
                break;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        // Null when the file is empty, has only the title, or no row decodes.
        return data;
    }

    private WatchSoftSetting(String fileName, String checkSum, long dataLength,
                             int acceptor1, int acceptor2, boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * ファイルサイズの整合性チェック
     * @param file ファイル
     * @return true:正常 / false:異常
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "WatchSoftSetting#checkFile() file is not found.");
            return false;
        }

        boolean ret = false;

        // Only logged; NO_DATA stays when the file ends before a data row, FORMAT_ERR marks a
        // short or undecodable row.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        // Expected values from the title row, indexed by column position; six slots so
        // INDEX_ENABLE fits, while the checksum is kept as text in titleCheckSum instead.
        int[] value = new int[MIN_LENGTH + 1];
        // タイトル行のチェックサム
        String titleCheckSum = null;
        boolean isTitle = true;
        try {
            reader = FileReader.createFromFile(file);
            while (true) {
                if ((line = reader.readLine()) == null) {
                    break;
                }
                String[] split = line.split(",");
                // Unlike load, the title row is also held to the five-column minimum, and any
                // short row ends the check.
                if (split.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                String fileName = split[INDEX_FILE_NAME];
                String checkSum = split[INDEX_CHECK_SUM];
                String dataLength = split[INDEX_DATA_LENGTH];
                String acceptor1 = split[INDEX_ACCEPTOR_1];
                String acceptor2 = split[INDEX_ACCEPTOR_2];
                String enable = (INDEX_ENABLE < split.length ? split[INDEX_ENABLE] : "0x00");

                if (isTitle) {
                    isTitle = false;
                    // The title's first column goes through parseInt, not decode, so "0x8" here is
                    // a format error.
                    value[INDEX_FILE_NAME] = Integer.parseInt(split[INDEX_FILE_NAME]);
                    titleCheckSum = checkSum;
                    // The title's data length must fit an int here, although load reads that
                    // column as a long.
                    value[INDEX_DATA_LENGTH] = Integer.decode(dataLength);
                    value[INDEX_ACCEPTOR_1] = (int)Integer.decode(acceptor1).longValue();
                    value[INDEX_ACCEPTOR_2] = (int)Integer.decode(acceptor2).longValue();
                    value[INDEX_ENABLE] = (INDEX_ENABLE < split.length ? Integer.decode(enable) : 0);
                } else {
                    // For title "8,ab12,0x100,1,2" and row "ABCD.bin,ab12,256,1,2", both lengths
                    // decode to 256, the name has 8 characters, checksums are equal text and
                    // enable is 0 on both sides, so the check succeeds.
                    boolean flag = true;
                    int iVal = -1;
                    if ((iVal = Integer.decode(dataLength)) != value[INDEX_DATA_LENGTH]) {
                        flag = false;
                    }
                    if ((iVal = (int)Integer.decode(acceptor1).longValue()) != value[INDEX_ACCEPTOR_1]) {
                        flag = false;
                    }
                    if ((iVal = (int)Integer.decode(acceptor2).longValue()) != value[INDEX_ACCEPTOR_2]) {
                        flag = false;
                    }
                    iVal = 0;
                    if ((INDEX_ENABLE < split.length)) {
                        iVal = Integer.decode(enable);
                    }
                    if (iVal != value[INDEX_ENABLE]) {
                        flag = false;
                    }
                    if (value[INDEX_FILE_NAME] != fileName.length()) {
                        flag = false;
                    }
                    // Checksums are compared as exact strings, so "AB12" and "ab12" differ.
                    if (titleCheckSum == null || !titleCheckSum.equals(checkSum)) {
                        flag = false;
                    }

                    result = (flag) ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    ret = flag;
                    // Only the first data row is compared.
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // An undecodable number in the title or first data row makes the result false.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // A read error also gives false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "WatchSoftSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    /**
     * Acceptor1の取得
     * @return Acceptor1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * Acceptor2の取得
     * @return Acceptor2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * CheckSumの取得
     * @return CheckSum
     */
    public String getCheckSum() {
        return mCheckSum;
    }

    /**
     * データの長さの取得
     * @return データの長さ
     */
    public long getDataLength() {
        return mDataLength;
    }

    /**
     * ファイル名の取得
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * 有効フラグの取得
     * @return true:有効 / false:無効
     */
    public boolean isEnable() {
        return mEnable;
    }

    @Override
    public String toString() {
        return "WatchSoftSetting{"
                + "mFileName='" + mFileName + '\''
                + ", mCheckSum='" + mCheckSum + '\''
                + ", mDataLength=" + mDataLength
                + ", mAcceptor1=" + mAcceptor1
                + ", mAcceptor2=" + mAcceptor2
                + ", mEnable=" + mEnable
                + '}';
    }
}
