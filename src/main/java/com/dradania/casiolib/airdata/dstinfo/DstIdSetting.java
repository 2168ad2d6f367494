/*
 * Reads a comma-separated DST ID settings text whose first line is a manifest and whose next
 * usable line describes one data file. The public load overloads open a FileReader from assets or
 * a local file and pass it to the private load(FileReader). That method skips the manifest and
 * builds an immutable DstIdSetting from the first data line that parses. checkFile reads the same
 * layout on its own: it keeps the manifest's values as expected values and compares them with the
 * following line, where the manifest's first field is the length of the data line's file name
 * rather than the name. Every entry point closes its reader in finally and logs an IOException,
 * returning null or false.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * DSTID設定
 */
public final class DstIdSetting {
    /** ファイル名 */
    private final String mFileName;

    /** CheckSum */
    private final String mCheckSum;

    /** データ長 */
    private final long mDataLength;

    /** 拡張情報1 */
    private final int mAcceptor1;

    /** 拡張情報2 */
    private final int mAcceptor2;

    /** イネーブルフラグ */
    private final boolean mEnable;

    /** ファイル名のindex */
    private static final int INDEX_FILE_NAME = 0;

    /** CheckSumのindex */
    private static final int INDEX_CHECK_SUM = 1;

    /** データ長のindex */
    private static final int INDEX_DATA_LENGTH = 2;

    /** 拡張情報1のindex */
    private static final int INDEX_ACCEPTOR_1 = 3;

    /** 拡張情報2のindex */
    private static final int INDEX_ACCEPTOR_2 = 4;

    /** イネーブルフラグのindex */
    private static final int INDEX_ENABLE = 5;

    /** ファイルから読み出すデータ数の最低値 */
    private static final int MIN_LENGTH = 5;

    /**
     * DSTID設定をロードする.<br>
     * <p>
     * ファイルが存在しない場合にはnullを返す。
     * </p>
     *
     * @param context
     *            {@link android.content.Context} ファイル配置ディレクトリの取得に使用する
     * @param useAssets
     *            assetsから初期データを読み込むかどうか
     * @param type
     *            デバイスタイプ
     * @return 指定されたパスから読み込んだDSTID構造体、
     *         ファイルが読めない場合は null.
     */
    public static DstIdSetting load(Context context, boolean useAssets, CasioLibUtil.DeviceType type) {
        // setting stays null when no reader is created, for example when useAssets is false and
        // the local file does not exist.
        DstIdSetting setting = null;
        FileReader reader = null;
        File assets = AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(context, useAssets, type);
        try {
            // With useAssets true, exists() is not checked, because the File only supplies the
            // path of an asset.
            if (useAssets) {
                reader = FileReader.createFromAssets(context, assets.getPath());
            } else if (assets.exists()) {
                reader = FileReader.createFromFile(assets);
            }
            if (reader != null) {
                // A null from the private load, meaning no valid data line, is passed straight to
                // the caller.
                setting = load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // An IOException from opening or reading always makes the result null.
            setting = null;
        } finally {
            if (reader != null) {
                // Closing in finally releases the reader on both the success path and the
                // IOException path.
                reader.close();
            }
        }
        return setting;
    }

    /**
     * DSTID設定をロードする.<br>
     * 指定されたファイルが存在しない場合にはnullを返す。
     * @param file DSTID設定ファイル
     * @return 指定されたパスから読み込んだDSTID設定、ファイルが読めないかエラーが発生した場合は null.
     */
    public static DstIdSetting load(File file) {
        FileReader reader = null;
        try {
            // Unlike the Context overload, this does not check exists() first. Any IOException
            // from opening or reading is logged and gives null.
            reader = FileReader.createFromFile(file);
            return load(reader);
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
     * DSTID設定をロードする.<br>
     * @param reader 読み込み元のテキスト
     * @return 指定されたパスから読み込んだDSTID設定、有効な情報を読み出せなかった場合は null.
     * @throws IOException データのロードに失敗した場合
     */
    private static DstIdSetting load(FileReader reader) throws IOException {
        String line;
        // The first line is treated as the manifest and skipped whatever it contains.
        boolean isMaidfest = true;
        while ((line = reader.readLine()) != null) {
            if (isMaidfest) { //マニフェスト行の解析は行わない
                isMaidfest = false;
                continue;
            }
            // split(",") with no limit drops trailing empty strings, so "a,b,0x10,1,2," gives five
            // fields. Fields are not trimmed, so a space around a number makes decode fail.
            final String[] value = line.split(",");
            // Only five fields are required, because the enable flag is optional.
            if (value.length >= MIN_LENGTH) {
                final String fileName = value[INDEX_FILE_NAME];
                final String checkSum = value[INDEX_CHECK_SUM];
                final String dataLength = value[INDEX_DATA_LENGTH];
                final String acceptor1 = value[INDEX_ACCEPTOR_1];
                final String acceptor2 = value[INDEX_ACCEPTOR_2];
                // A missing enable field defaults to "0x00", which decodes to 0 and so gives
                // false.
                final String enable = (INDEX_ENABLE < value.length) ? value[INDEX_ENABLE] : "0x00";

                try {
                    // decode accepts decimal, 0x or # hex, and leading-0 octal: "0x1A" gives 26
                    // and "010" gives 8. enable is true for any nonzero value, such as "0x01" or
                    // "2". The method returns at the first line that decodes, so later lines are
                    // ignored.
                    return new DstIdSetting(
                            fileName,
                            checkSum,
                            Long.decode(dataLength),
                            Integer.decode(acceptor1),
                            Integer.decode(acceptor2),
                            Integer.decode(enable) != 0);
                } catch (NumberFormatException e) {
                    // A line with an undecodable number is skipped, and the loop tries the next
                    // line.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            } else {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
            }
        }
        // Reached when the text is empty, has only the manifest, or has no line that parses.
        return null;
    }

    /**
     * コンストラクタ.
     * @param fileName ファイル名
     * @param checkSum CheckSum
     * @param dataLength データ長
     * @param acceptor1 拡張情報1
     * @param acceptor2 拡張情報2
     * @param enable イネーブルフラグ
     */
    private DstIdSetting(String fileName, String checkSum, long dataLength, int acceptor1, int acceptor2, boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable= enable;
    }

    /**
     * 書き込んだファイルが正常か判定
     * @param settingFile 判定するDSTID設定ファイル
     * @return true:正常，false:異常
     */
    public static boolean checkFile(File settingFile) {
        boolean isSuccess = false;
        // result stays NO_DATA when the file has no lines or an IOException occurs, and that gives
        // false.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;

        //実ファイルが存在するか確認
        if (!settingFile.exists()) {
            Log.w(Log.Tag.OTHER, "DstIdSetting#checkFile() file is not found.");
            return false;
        }

        FileReader reader = null;
        String line = null;
        /** マニフェスト行のCheckSum */
        String manifestCheckSum = null;
        /** 名前の長さ、(未使用)、データ長、拡張情報1、拡張情報2、イネーブルフラグ */
        int checkResult[] = new int[6];
        // Unlike load, checkFile parses the manifest and requires it to have at least five fields.
        // checkResult uses the INDEX_ constants as slots; slot INDEX_CHECK_SUM is left unused
        // because the checksum is kept as a string in manifestCheckSum.
        boolean isMaidfest = true;

        try {
            reader = FileReader.createFromFile(settingFile);
            while ((line = reader.readLine()) != null) {

                final String[] value = line.split(",");
                // The length check comes before the manifest branch, so a short manifest or a
                // short data line both give FORMAT_ERR.
                if (value.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                } else if (isMaidfest) { //マニフェスト行の期待値を保持する
                    // Manifest field 0 is parsed with parseInt, so only decimal is accepted. For
                    // example, a manifest "7,..." matches a data name "abc.bin", which has 7
                    // characters. The other numeric fields use decode.
                    checkResult[INDEX_FILE_NAME] = Integer.parseInt(value[INDEX_FILE_NAME]);
                    manifestCheckSum = value[INDEX_CHECK_SUM];
                    checkResult[INDEX_DATA_LENGTH] = Integer.decode(value[INDEX_DATA_LENGTH]);
                    checkResult[INDEX_ACCEPTOR_1] = Integer.decode(value[INDEX_ACCEPTOR_1]);
                    checkResult[INDEX_ACCEPTOR_2] = Integer.decode(value[INDEX_ACCEPTOR_2]);
                    // A missing enable field counts as 0 on both the manifest and the data line,
                    // so the defaults agree.
                    checkResult[INDEX_ENABLE] = (INDEX_ENABLE < value.length) ? Integer.decode(value[INDEX_ENABLE]) : 0;
                    isMaidfest = false;
                    continue;
                }
                final String fileName = value[INDEX_FILE_NAME];
                final String checkSum = value[INDEX_CHECK_SUM];
                // The data length is decoded as an int and then widened to long, so a value beyond
                // the int range throws NumberFormatException and gives FORMAT_ERR.
                final long dataLength = Integer.decode(value[INDEX_DATA_LENGTH]);
                final int acceptor1 = Integer.decode(value[INDEX_ACCEPTOR_1]);
                final int acceptor2 = Integer.decode(value[INDEX_ACCEPTOR_2]);
                final int enable = (INDEX_ENABLE < value.length) ? Integer.decode(value[INDEX_ENABLE]) : 0;

                // All six conditions must hold. The checksum is compared as an exact string, so
                // "0x1A" and "0x1a" differ. Numeric fields are compared after decoding, so "0x10"
                // and "16" match.
                if ((checkResult[INDEX_FILE_NAME] == fileName.length())
                        && (manifestCheckSum != null && manifestCheckSum.equals(checkSum))
                        && (checkResult[INDEX_DATA_LENGTH] == dataLength)
                        && (checkResult[INDEX_ACCEPTOR_1] == acceptor1)
                        && (checkResult[INDEX_ACCEPTOR_2] == acceptor2)
                        && (checkResult[INDEX_ENABLE] == enable)) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
                // マニフェスト行の次の1行のみ比較する
                break;
            }
        } catch (NumberFormatException e) {
            // line still holds the line whose number failed to parse, whether it was the manifest
            // or the data line.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // An IOException leaves result at NO_DATA, so the method returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }
        // Only SUCCESS counts. A file with just a manifest line ends as NO_DATA and returns false.
        isSuccess = (result == AirDataConfig.CheckFileResult.SUCCESS) ? true : false;
        Log.d(Log.Tag.OTHER, "DstIdSetting#checkFile() ret=" + isSuccess);
        Log.d(Log.Tag.OTHER, "[VALD] " + settingFile.getName() + ", result=" + result);
        return isSuccess;
    }

    public int getAcceptor1() {
        return mAcceptor1;
    }

    public int getAcceptor2() {
        return mAcceptor2;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public long getDataLength() {
        return mDataLength;
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean isEnable() {
        return mEnable;
    }
}
