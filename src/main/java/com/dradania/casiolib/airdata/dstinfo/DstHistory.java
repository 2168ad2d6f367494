/*
 * Loads DST history rows of comma-separated fields, using the downloaded file when the DST version
 * says to use downloads and falling back to the bundled asset when that yields no rows. The first
 * line of either source is skipped, and only rows with exactly six fields are kept.
 * checkDstHistoryFile validates a file on its own: its first line gives six expected sizes, which
 * must equal the summed field lengths of the next two lines. getData and getSize then read rows by
 * index.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DST履歴データ定義クラス */
public final class DstHistory {

    // >> ---------- メンバ変数・定数 --------------------
    /** ヘッダを除くデータ行 */
    private final List<String[]> mData;

    /**
     * Field count of each data row and of the size line that checkDstHistoryFile reads.
     */
    private static final int DST_HISTORY_VALUE_LENGTH = 6;

    // >> ---------- コンストラクタ --------------------
    private DstHistory(final List<String[]> data) {
        mData = data;
    }

    // >> ---------- 本・public API ----------
    public static DstHistory loadDstHistory(final Context context) {
        // Both sources add into this one list, and the asset read runs only while it is still
        // empty.
        final List<String[]> data = new ArrayList<String[]>();

        // ダウンロードデータが存在すれば優先的に使用する
        if (CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile()) {
            File file = AirDataConfig.DstInfoFiles.DstRule.HISTORY.getLocalFile(context, false);
            if (file.exists()) {
                FileReader fileReader = null;
                try {
                    fileReader = FileReader.createFromFile(file);
                    // If reading fails partway, rows added so far stay in the list, so the asset
                    // fallback is skipped.
                    load(fileReader, data);
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (fileReader != null) fileReader.close();
                }
            }
        }

        // ダウンロードデータが存在しなければ、アセットデータより読み込む
        if (data.isEmpty()) {
            FileReader fileReader = null;
            try {
                fileReader = FileReader.createFromAssets(context, AirDataConfig.DstInfoFiles.DstRule.HISTORY.getLocalFile(context,true).getPath());
                load(fileReader, data);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (fileReader != null) fileReader.close();
            }
        }

        // The list is empty when neither source gave a valid row.
        return new DstHistory(data);
    }

    /**
     * The first line is skipped; every later line needs exactly six fields, or it is logged and
     * dropped.
     */
    private static void load(FileReader fixedDataReader, final List<String[]> data) throws IOException {
        boolean first = true;
        while (true) {
            String line = fixedDataReader.readLine();
            if (line == null) break;
            if (first) {
                // 1行目は無視
                first = false;
                continue;
            }

            // String.split drops trailing empty strings, so "a,b,,,," gives two fields, and that
            // row is dropped.
            String[] dstHistoryData = line.split(",");
            if (dstHistoryData.length != DST_HISTORY_VALUE_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown DST History data:" + line);
                continue;
            }

            data.add(dstHistoryData);
        }
    }

    /** DST履歴リストのチェックを行います。
     * @param file 対象ファイル
     * @return チェック結果が成功ならtrue */
    public static boolean checkDstHistoryFile(final File file) {
        final boolean ret;
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstHistoryFile() file is not found.");
            return false;
        }

        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader fileReader = null;
        String line = null;
        try {
            fileReader = FileReader.createFromFile(file);

            // size keeps -1 until the first line is parsed; count sums each column's string
            // lengths over the data lines.
            int[] size = new int[DST_HISTORY_VALUE_LENGTH];
            int[] count = new int[DST_HISTORY_VALUE_LENGTH];
            Arrays.fill(size, -1);
            Arrays.fill(count, 0);

            int lineCount = 0;  // データ行数のカウントアップ値
            do {
                line = fileReader.readLine();
                if (line == null) break;

                String[] values = line.split(",");
                // Fewer than six fields is a format error; extra fields are allowed and ignored.
                if (values.length < DST_HISTORY_VALUE_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (lineCount == 0) {
                    // SIZE項目
                    for (int i=0; i < DST_HISTORY_VALUE_LENGTH; ++i) {
                        // A non-numeric value here ends in the NumberFormatException handler below
                        // with FORMAT_ERR.
                        size[i] = Integer.parseInt(values[i]);
                    }
                } else {
                    // データ文字列長の集計
                    for (int i=0; i < DST_HISTORY_VALUE_LENGTH; ++i) {
                        // For example, data lines whose first fields are "ABCDE" and "FGHIJ" give
                        // count[0] = 10, which must equal size[0].
                        count[i] += values[i] == null?0:values[i].length();
                    }
                }

                // 先頭3行のみチェックする
                if (++lineCount > 2){
                    break;
                }
            } while (true);

            // ヘッダ無し/フォーマットエラーの場合はサイズチェックしない
            if (size[0] != -1 && result != AirDataConfig.CheckFileResult.FORMAT_ERR) {
                boolean matched = true;
                for (int i=0;i< DST_HISTORY_VALUE_LENGTH;++i){
                    matched &= size[i] == count[i];
                }
                if (matched){
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                }else{
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }

                if (!matched){
                    Log.w(Log.Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(size) + ", count=" + Arrays.toString(count));
                }
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // Result keeps the value it had before the failure, which is not SUCCESS, so the check
            // returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fileReader != null) fileReader.close();
        }

        // Only SUCCESS passes; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false.
        ret = (result == AirDataConfig.CheckFileResult.SUCCESS);

        Log.d(Log.Tag.OTHER, "checkDstHistoryFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    // >> ---------- 他クラスへの提供 ----------
    public String[] getData(int i) {
        // Index 0 is the first row after the skipped first line; an index out of range throws from
        // List.get.
        return mData.get(i);
    }

    public int getSize() {
        return mData.size();
    }
}
