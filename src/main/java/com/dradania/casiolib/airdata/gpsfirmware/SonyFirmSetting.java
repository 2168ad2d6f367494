/*
 * Parses a comma-separated setting file for GPS firmware updates into an immutable value object,
 * and separately checks such a file for consistency. The public load overloads open a FileReader
 * on either an asset path or a plain file, hand it to the private parser, and close it in a
 * finally block. They return null on I/O failure or when no usable row exists. The parser skips
 * the first line and builds the object from the first later row that has at least seven fields and
 * decodes cleanly, while checkFile treats the first line as expected values and compares the
 * second line against them.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * SONY-GPS更新セッティングクラス.
 */
public final class SonyFirmSetting {

    /** 最低要素数. */
    private static final int MIN_LENGTH = 7;

    /** インデックス：ファイル名チェックサム(0). */
    private static final int INDEX_FILE_NAME_AREA_0 = 0;
    /** インデックス：ファイル数チェックサム(0). */
    private static final int INDEX_CHECK_SUM_AREA_0 = 1;
    /** インデックス：ファイル名チェックサム(1). */
    private static final int INDEX_FILE_NAME_AREA_1 = 2;
    /** インデックス：ファイル数チェックサム(1). */
    private static final int INDEX_CHECK_SUM_AREA_1 = 3;
    /** インデックス:GPSライブラリデータバイトサイズ. */
    private static final int INDEX_DATA_LENGTH = 4;
    /** インデックス:アクセプター1. */
    private static final int INDEX_ACCEPTOR_1 = 5;
    /** インデックス:アクセプター2. */
    private static final int INDEX_ACCEPTOR_2 = 6;
    /** インデックス:イネーブル. */
    private static final int INDEX_ENABLE = 7;


    /** ファイル名 領域0. */
    private final String mFileNameArea0;
    /** ファイル数 領域0. */
    private final String mCheckSumArea0;
    /** ファイル名 領域1. */
    private final String mFileNameArea1;
    /** ファイル数 領域1. */
    private final String mCheckSumArea1;
    /** GPSライブラリデータバイトサイズ. */
    private final long mDataLength;
    /** アクセプター1. */
    private final int mAcceptor1;
    /** アクセプター2. */
    private final int mAcceptor2;

    /** 有効フラグ. */
    private final boolean mEnable;

    /**
     * セッティングファイル読み込み.<br>
     * @param context コンテキスト
     * @param useInternalData 内蔵固定のデータを参照する場合はTrue.
     * @param type デバイスタイプ
     * @return セッティングモデル
     */
    public static SonyFirmSetting load(Context context, boolean useInternalData, DeviceType type) {
        // The same descriptor resolves to an asset path or a local-storage path depending on
        // useInternalData; in the asset case the path is used as the asset name.
        File file = GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(context, useInternalData, type);
        FileReader reader = null;
        SonyFirmSetting result = null;
        try {
            if (useInternalData) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else if (file.exists()) {
                reader = FileReader.createFromFile(file);
            }
            // When useInternalData is false and the file does not exist, reader stays null and
            // null is returned without any log entry.
            if (reader != null) {
                result = load(reader);
            }

        } catch (IOException ex) {
            // The failure is turned into a null result, so callers test for null rather than
            // catching exceptions.
            Log.w(Tag.OTHER, "catch:", ex);
            result = null;
        } finally {
            // The reader is closed whether parsing returned an object, returned null or threw.
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * セッティングファイル読み込み.<br>
     * @param file ファイル
     * @return セッティングモデル
     */
    public static SonyFirmSetting load(File file) {
        FileReader reader = null;
        SonyFirmSetting result = null;
        try {
            // Unlike the Context overload, this one does not check that the file exists first; an
            // IOException from createFromFile becomes a null result.
            reader = FileReader.createFromFile(file);
            result = load(reader);

        } catch (IOException ex) {
            Log.w(Tag.OTHER, "catch:", ex);
            result = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /** 読み込み. */
    private static SonyFirmSetting load(FileReader fr) throws IOException {
        // The first line is a header and is never parsed, even if it looks like data.
        boolean isFirst = true;
        String line = null;
        while ((line = fr.readLine()) != null) {
            if (isFirst) {
                isFirst = false;
                continue;
            }
            String[] ary = line.split(",");
            // A row with fewer than seven fields is logged and skipped, and the loop tries the
            // next row.
            if (ary.length >= MIN_LENGTH) {
                String fnArea0 = ary[INDEX_FILE_NAME_AREA_0];
                String sumArea0 = ary[INDEX_CHECK_SUM_AREA_0];
                String fnArea1 = ary[INDEX_FILE_NAME_AREA_1];
                String sumArea1 = ary[INDEX_CHECK_SUM_AREA_1];
                String dl = ary[INDEX_DATA_LENGTH];
                String acp1 = ary[INDEX_ACCEPTOR_1];
                String acp2 = ary[INDEX_ACCEPTOR_2];
                // The enable column is optional; a seven-field row keeps this default, which
                // decodes to 0 and gives a disabled setting.
                String enb = "0x00";
                if (INDEX_ENABLE < ary.length) {
                    enb = ary[INDEX_ENABLE];
                }
                try {
                    // Long.decode and Integer.decode accept decimal, 0x-prefixed hex and
                    // leading-zero octal, so "0x10" gives 16. A decode failure goes to the catch
                    // and the loop moves on, so a later valid row can still be returned. Enable is
                    // true for any nonzero value, such as "0x01" or "2".
                    return new SonyFirmSetting(fnArea0, sumArea0,
                            fnArea1, sumArea1,
                            Long.decode(dl), Integer.decode(acp1), Integer.decode(acp2),
                            Integer.decode(enb) != 0);
                } catch (NumberFormatException ex) {
                    Log.w(Tag.OTHER, "Unknown value:" + line, ex);
                }
            } else {
                Log.w(Tag.OTHER, "Unknown value:" + line);
            }
        }
        // Reached for an empty file, a header-only file, or when every row was short or malformed.
        return null;
    }

    /**
     * コンストラクタ.<br>
     * @param fnArea0 ファイル名(領域0)
     * @param sumArea0 ファイル数(領域0)
     * @param fnArea1 ファイル名(領域1)
     * @param sumArea1 ファイル数(領域1)
     * @param dl データサイズ(byte)
     * @param acp1 アクセプタ1
     * @param acp2 アクセプタ2
     * @param enb 有効フラグ
     */
    private SonyFirmSetting(String fnArea0, String sumArea0,
            String fnArea1, String sumArea1, long dl, int acp1, int acp2, boolean enb) {
        mFileNameArea0 = fnArea0;
        mCheckSumArea0 = sumArea0;
        mFileNameArea1 = fnArea1;
        mCheckSumArea1 = sumArea1;
        mDataLength = dl;
        mAcceptor1 = acp1;
        mAcceptor2 = acp2;
        mEnable = enb;
    }

    /** ファイルチェック. */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Tag.OTHER, "SonyFirmSetting#checkFile() file is not found.");
            return false;
        }

        // NO_DATA stays as the result when the file is empty or has only its first line, which
        // makes the method return false.
        CheckFileResult result = CheckFileResult.NO_DATA;

        // 1行目の値で2行目を検証する
        // 0=ファイル名(領域0)
        // 1=ファイル数(領域0)
        // 2=ファイル名(領域1)
        // 3=ファイル数(領域1)
        // 4=GPSライブラリデータバイトサイズ
        // 5=アクセプタ1
        // 6=アクセプタ2
        // 7=有効フラグ
        int[] lengthChecker = new int[8];
        // The first line's checksum strings are compared verbatim with the second line's, with no
        // trimming or decoding.
        String checkSumArea0 = null;
        String checkSumArea1 = null;
        {
            FileReader reader = null;
            String line = null;
            try {
                reader = FileReader.createFromFile(file);

                boolean isFirst = true;
                while ((line = reader.readLine()) != null) {
                    String[] ary = line.split(",");
                    // Unlike load, the first line must also have at least seven fields, otherwise
                    // the check ends with FORMAT_ERR.
                    if (ary.length < MIN_LENGTH) {
                        Log.w(Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break; // ループを抜ける
                    }
                    if (isFirst) {
                        // Fields 0 and 2 of the first line are expected character lengths of the
                        // second line's names and are read with parseInt, so hex is rejected here.
                        // Fields 4 to 7 are expected numeric values read with decode. Example: a
                        // first-line field 0 of 6 matches the name "a0.bin".
                        lengthChecker[0] = Integer.parseInt(ary[INDEX_FILE_NAME_AREA_0]);
                        checkSumArea0 = ary[INDEX_CHECK_SUM_AREA_0];
                        lengthChecker[2] = Integer.parseInt(ary[INDEX_FILE_NAME_AREA_1]);
                        checkSumArea1 = ary[INDEX_CHECK_SUM_AREA_1];
                        lengthChecker[4] = Integer.decode(ary[INDEX_DATA_LENGTH]);
                        lengthChecker[5] = Integer.decode(ary[INDEX_ACCEPTOR_1]);
                        lengthChecker[6] = Integer.decode(ary[INDEX_ACCEPTOR_2]);
                        lengthChecker[7] = 0;
                        if (INDEX_ENABLE < ary.length) {
                            lengthChecker[7] = Integer.decode(ary[INDEX_ENABLE]);
                        }
                        isFirst = false;
                        continue;
                    }
                    String fnArea0 = ary[INDEX_FILE_NAME_AREA_0];
                    String sumArea0 = ary[INDEX_CHECK_SUM_AREA_0];
                    String fnArea1 = ary[INDEX_FILE_NAME_AREA_1];
                    String sumArea1 = ary[INDEX_CHECK_SUM_AREA_1];
                    // The data length is decoded as an int here, so a value outside int range
                    // throws NumberFormatException and ends as FORMAT_ERR.
                    int dl = Integer.decode(ary[INDEX_DATA_LENGTH]);
                    int acp1 = Integer.decode(ary[INDEX_ACCEPTOR_1]);
                    int acp2 = Integer.decode(ary[INDEX_ACCEPTOR_2]);
                    int enb = 0;
                    if (INDEX_ENABLE < ary.length) {
                        enb = Integer.decode(ary[INDEX_ENABLE]);
                    }
                    // Numeric fields are compared by value, so "0x10" on one line matches "16" on
                    // the other.
                    boolean check1 = (lengthChecker[0] == fnArea0.length());
                    boolean check2 = (checkSumArea0 != null && checkSumArea0.equals(sumArea0));
                    boolean check3 = (lengthChecker[2] == fnArea1.length());
                    boolean check4 = (checkSumArea1 != null && checkSumArea1.equals(sumArea1));
                    boolean check5 = (lengthChecker[4] == dl);
                    boolean check6 = (lengthChecker[5] == acp1);
                    boolean check7 = (lengthChecker[6] == acp2);
                    boolean check8 = (lengthChecker[7] == enb);

                    // The non-short-circuit & evaluates all eight checks; none has side effects,
                    // so the outcome is the same as with &&. Only the second line is examined, and
                    // later lines are ignored.
                    if (check1 & check2 & check3 & check4 & check5 & check6 & check7 & check8) {
                        result = CheckFileResult.SUCCESS;
                    } else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }
                    break; // ループを抜ける
                }

            } catch (NumberFormatException ex) {
                // line still holds the row being parsed when the exception occurred, so the log
                // shows it; a NumberFormatException from either row gives FORMAT_ERR.
                Log.w(Tag.OTHER, "Unknown value:" + line, ex);
                result = CheckFileResult.FORMAT_ERR;
            } catch (IOException ex) {
                // On an I/O failure the result keeps its earlier value, normally NO_DATA, so false
                // is returned.
                Log.w(Tag.OTHER, "catch:", ex);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }


        // Only SUCCESS counts; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all return false.
        boolean ret = (result == CheckFileResult.SUCCESS);
        Log.d(Tag.OTHER, "SonyFirmSetting#checkFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    /**
     * ファイル名（領域0）を返す.
     * @return ファイル名
     */
    public String getFileNameArea0() {
        return mFileNameArea0;
    }

    /**
     * ファイル数（領域0）を返す.
     * @return ファイル数
     */
    public String getCheckSumArea0() {
        // This is the raw string from the row; it is never decoded.
        return mCheckSumArea0;
    }

    /**
     * ファイル名（領域1）を返す.
     * @return ファイル名
     */
    public String getFileNameArea1() {
        return mFileNameArea1;
    }

    /**
     * ファイル数（領域1）を返す.
     * @return ファイル数
     */
    public String getCheckSumArea1() {
        return mCheckSumArea1;
    }

    /**
     * GPSライブラリデータ バイトサイズ値を返す.
     * @return GPSライブラリデータ バイトサイズ
     */
    public long getDataLength() {
        // Parsed with Long.decode in load, so values beyond int range are kept here.
        return mDataLength;
    }

    /**
     * アクセプタ1.
     * @return アクセプタ1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * アクセプタ2.
     * @return アクセプタ2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * 有効フラグを返す.
     * @return 有効フラグ
     */
    public boolean isEnable() {
        // True when the row's enable column decoded to a nonzero value.
        return mEnable;
    }
}
