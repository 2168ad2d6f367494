/*
 * Holds one leap-second record read from a comma-separated data file: the current and next
 * leap-second counts, plus the year, month and day fields of the next switch. The public load
 * chooses the source, either the assets copy or the local file when it exists. It hands the open
 * reader to the private load, which skips the header and builds an instance from the first usable
 * data line. Instances are immutable and come only from load. checkFile validates a file on its
 * own by comparing its first and second lines, and reports the outcome as a boolean.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

//----------------------------------------------------------------------------
/* LEAPSECOND情報
*
*/
public final class LeapSecond {
    //------------------------------------------------------------------------
    // コンストラクタ定義
    //------------------------------------------------------------------------
    private LeapSecond(
            int currentLeapSecond,
            int nextLeapSecond,
            int nextUpdateYear,
            int nextUpdateMonth,
            int nextUpdateDay
    ) {
        // Values are stored exactly as parsed, with no range check on month or day.
        mCurrentLeapSecond = currentLeapSecond;
        mNextLeapSecond = nextLeapSecond;
        mNextUpdateYear = nextUpdateYear;
        mNextUpdateMonth = nextUpdateMonth;
        mNextUpdateDay = nextUpdateDay;
    }

    //------------------------------------------------------------------------
    // フィールド定義
    //------------------------------------------------------------------------
    //データ内のレコード長
    private static final int MIN_LENGTH = 5;

    //データ内のカラム位置
    private static final int INDEX_CURRENT_LEAP_SECOND = 0;
    /**
     * Column indexes run from 0 to 4 and must stay below MIN_LENGTH, because both parsers index
     * the split line right after checking its length against MIN_LENGTH.
     */
    private static final int INDEX_NEXT_LEAP_SECOND = 1;
    private static final int INDEX_NEXT_UPDATE_YEAR = 2;
    private static final int INDEX_NEXT_UPDATE_MONTH = 3;
    private static final int INDEX_NEXT_UPDATE_DAY = 4;

    // 現在のLeapSecond
    private final int mCurrentLeapSecond;
    // 次のLeapSecond
    private final int mNextLeapSecond;
    // 次の切り替え年
    private final int mNextUpdateYear;
    // 次の切り替え月
    private final int mNextUpdateMonth;
    // 次の切り替え日
    private final int mNextUpdateDay;

    //------------------------------------------------------------------------
    // メソッド定義
    //------------------------------------------------------------------------
    /** ファイルを読み込む。
     */
    public static LeapSecond load(Context context, boolean forceLoadAssets) {
        // The same flag is passed to getLocalFile. When it is true, the returned path is opened as
        // an asset name and is not checked on disk.
        final File file = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(context, forceLoadAssets);

        FileReader fw = null;
        try {
            // Assets are opened without an exists() check, while the local file is opened only
            // when it exists. If neither branch opens a reader, the method falls through to return
            // null.
            if (forceLoadAssets) {
                fw = FileReader.createFromAssets(context, file.getPath());
            }
            else if (file.exists()) {
                fw = FileReader.createFromFile(file);
            }
            if (fw != null) {
                return load(fw);
            }
        } catch (final IOException e) {
            // I/O failures are logged and swallowed, so callers get null instead of an
            // IOException.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The reader is closed on every path, including after a successful return from the
            // inner load.
            if (fw != null) {
                fw.close();
            }
        }
        return null;
    }

    /**
     * Returns the first data line that has at least MIN_LENGTH fields and whose five fields all
     * parse. Malformed lines are logged and skipped, and null means no such line was found before
     * the end of input.
     */
    private static LeapSecond load(FileReader fw) throws IOException {
        // 一行目（ヘッダ部分）
        boolean firstLoop = true;
        for (;; ) {
            final String tmp = fw.readLine();
            if (tmp == null) {
                break;
            }
            // The first line is a header and is skipped without inspection, so a file with only a
            // header yields null.
            if (firstLoop) {
                firstLoop = false;
                continue;
            }

            // split drops trailing empty fields, so "1,2,3,," gives three elements and fails the
            // length check. Fields are not trimmed, so surrounding spaces make parsing fail.
            final String[] str = tmp.split(",");
            if (str.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + tmp);
                continue;
            }

            // Index配置に変換
            final String currentLeapSecondWord = str[INDEX_CURRENT_LEAP_SECOND];
            final String nextLeapSecondWord = str[INDEX_NEXT_LEAP_SECOND];
            final String nextUpdateYearWord = str[INDEX_NEXT_UPDATE_YEAR];
            final String nextUpdateMonthWord = str[INDEX_NEXT_UPDATE_MONTH];
            final String nextUpdateDayWord = str[INDEX_NEXT_UPDATE_DAY];

            // Every field is read as hexadecimal, so "1A" gives 26 and "10" gives 16, not 10.
            // Fields after the fifth are ignored.
            try {
                // レコード生成＆格納
                return new LeapSecond(
                    Integer.parseInt(currentLeapSecondWord, 16),
                    Integer.parseInt(nextLeapSecondWord, 16),
                    Integer.parseInt(nextUpdateYearWord, 16),
                    Integer.parseInt(nextUpdateMonthWord, 16),
                    Integer.parseInt(nextUpdateDayWord, 16)
                );
            } catch (final NumberFormatException e) {
                // A line with an unparsable field does not end the scan; the loop moves on to the
                // next line.
                Log.w(Log.Tag.OTHER, "Unknown value:" + tmp, e);
            }
        }
        return null;
    }

    /** ファイルが望ましい形式か確認する。
     */
    public static boolean checkFile(File file) {
        // まずファイルの存在確認
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "LeapSecond#checkFile() file is not found.");
            return false;
        }
        // 存在すれば中身を確認
        FileReader fw = null;
        // result starts as NO_DATA and stays there for an empty or one-line file, which makes the
        // method return false.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        String str = null;
        try {
            fw = FileReader.createFromFile(file);
            // 一行目（ヘッダ部分）
            boolean firstLoop = true;
            // Holds the first line's five values for comparison with the second line. Unlike load,
            // this method treats the first line as data rather than a header to skip.
            int[] refInt = new int[MIN_LENGTH];
            for (;; ) {
                str = fw.readLine();
                if (str == null) {
                    break;
                }
                final String[] strsa = str.split(",");
                // A short line, whether first or second, ends the check at once with FORMAT_ERR.
                if (strsa.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                else if (firstLoop) {
                    // Here fields are parsed with Integer.parseInt in base 10, so a value with hex
                    // letters such as "1A" throws and is reported as FORMAT_ERR.
                    firstLoop = false;

                    // １行目が情報なので保存
                    refInt[INDEX_CURRENT_LEAP_SECOND] =
                        Integer.parseInt(strsa[INDEX_CURRENT_LEAP_SECOND]);
                    refInt[INDEX_NEXT_LEAP_SECOND] =
                        Integer.parseInt(strsa[INDEX_NEXT_LEAP_SECOND]);
                    refInt[INDEX_NEXT_UPDATE_YEAR] =
                        Integer.parseInt(strsa[INDEX_NEXT_UPDATE_YEAR]);
                    refInt[INDEX_NEXT_UPDATE_MONTH] =
                        Integer.parseInt(strsa[INDEX_NEXT_UPDATE_MONTH]);
                    refInt[INDEX_NEXT_UPDATE_DAY] =
                        Integer.parseInt(strsa[INDEX_NEXT_UPDATE_DAY]);
                    continue;
                }

                // 情報行
                // ２行目の場合はヘッダーとの整合性をチェックする
                final int objInt0 =
                    Integer.parseInt(strsa[INDEX_CURRENT_LEAP_SECOND]);
                final int objInt1 =
                    Integer.parseInt(strsa[INDEX_NEXT_LEAP_SECOND]);
                final int objInt2 =
                    Integer.parseInt(strsa[INDEX_NEXT_UPDATE_YEAR]);
                final int objInt3 =
                    Integer.parseInt(strsa[INDEX_NEXT_UPDATE_MONTH]);
                final int objInt4 =
                    Integer.parseInt(strsa[INDEX_NEXT_UPDATE_DAY]);

                // refとobjの整合性チェック
                boolean flag = refInt[INDEX_CURRENT_LEAP_SECOND] == objInt0;
                flag &= refInt[INDEX_NEXT_LEAP_SECOND] == objInt1;
                flag &= refInt[INDEX_NEXT_UPDATE_YEAR] == objInt2;
                flag &= refInt[INDEX_NEXT_UPDATE_MONTH] == objInt3;
                flag &= refInt[INDEX_NEXT_UPDATE_DAY] == objInt4;
                // Only the second line is compared, field by field, with the first. Any mismatch
                // gives SIZE_CHECK_ERR, and the break below means later lines are never read.
                if (flag) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                }
                else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
                break;
            }
        } catch (final NumberFormatException e) {
            // A parse failure on either line maps to FORMAT_ERR, and str still holds the offending
            // line for the log.
            Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            // Every break that sets result comes after the last read, so an I/O failure always
            // leaves result at NO_DATA and the method returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }

        // Only SUCCESS gives true. NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false, and the
        // exact result is only logged.
        final boolean ret = result == AirDataConfig.CheckFileResult.SUCCESS;
        Log.d(Log.Tag.OTHER, "LeapSecond#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER,  "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    //------------------------------------------------------------------------
    // JavaBeansメソッド定義
    //------------------------------------------------------------------------
    public int getCurrentLeapSecond() {
        return mCurrentLeapSecond;
    }

    public int getNextLeapSecond() {
        return mNextLeapSecond;
    }

    /**
     * Year, month and day are returned as parsed from hex, with no validation.
     */
    public int getNextUpdateDay() {
        return mNextUpdateDay;
    }

    public int getNextUpdateMonth() {
        return mNextUpdateMonth;
    }

    public int getNextUpdateYear() {
        return mNextUpdateYear;
    }
}
//----------------------------------------------------------------------------
