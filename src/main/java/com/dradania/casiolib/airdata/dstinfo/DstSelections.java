/*
 * Validates and loads the DST selection CSV, whose first row holds column totals used as a
 * checksum and whose other rows each hold a sequence number, a time-zone offset in hours, a DST
 * shift in hours and a rule number. checkDstSlectionFile parses every row strictly and accepts the
 * file only when each row is in range and the totals match. load parses leniently, skipping bad
 * rows, and packs each row into four bytes with both time values in 15-minute units.
 * loadDstSelections reads the downloaded file when the current DstVersion reports downloads in
 * use, and falls back to the bundled asset when that yields no rows.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Information of DST selection.<br>
 *
 * 夏時間データ選択用ファイル
 */
public final class DstSelections {

    /**
     * dst selection size of 1 item.
     */
    private static final int DST_SELECTION_VALUE_LENGTH = 4;

    /**
     * indexs of dst selection
     */
    private static final int INDEX_NO = 0;
    /**
     * Column positions shared by the CSV rows and the packed byte entries; TIMEZONE and DST_DIFF
     * are hours in the file but 15-minute units in the bytes.
     */
    private static final int INDEX_TIMEZONE = 1;
    private static final int INDEX_DST_DIFF = 2;
    private static final int INDEX_DST_RULE = 3;

    // --------------------------------------------------------------------------
    // members
    // --------------------------------------------------------------------------

    /** DstSelection data */
    private final List<byte[]> mData;

    // --------------------------------------------------------------------------
    // methods
    // --------------------------------------------------------------------------

    /**
     * Create DstSelection instance
     *
     * @param data DstSelections
     */
    public DstSelections(final List<byte[]> data) {

        // The list is kept by reference, so later changes to the caller's list show through
        // getData and getSize.
        mData = data;
    }

    /**
     * 夏時間情報選択用ファイルチェック
     *
     * @param file 対象ファイル
     * @return ファイルが正しく、配置可能な場合、true
     */
    public static boolean checkDstSlectionFile(final File file) {

        if (file.exists() == false) {
            Log.w(Tag.OTHER, "checkDstSlectionFile() file is not found.");
            return false;
        }

        // Stays NO_DATA when the file has no rows at all, which makes the method return false.
        CheckFileResult result = CheckFileResult.NO_DATA;
        String[] strs;
        FileReader reader = null;
        String line = null;

        try {
            reader = FileReader.createFromFile(file);

            // CSVファイル値の確認用
            // size:サイズ行で指定された値、readCount:データ行の値の合計
            final int[] size = new int[DST_SELECTION_VALUE_LENGTH];
            final int[] readCount = new int[DST_SELECTION_VALUE_LENGTH];
            // The -1 start lets the final check tell whether a size line was ever read.
            Arrays.fill(size, -1);
            Arrays.fill(readCount, 0);

            // 番号は0からの連番
            int index = -1;
            // The first row with at least four fields is the size line; every later row is a data
            // row.
            boolean sizeChecked = false;
            while ((line = reader.readLine()) != null) {
                // String.split drops trailing empty fields, so a row like "1,2,3," yields three
                // fields and fails the length check.
                strs = line.split(",");

                if (strs.length < DST_SELECTION_VALUE_LENGTH) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    result = CheckFileResult.FORMAT_ERR;
                    break;
                }

                if (sizeChecked == false) {
                    // サイズ行を解析する
                    size[0] = Integer.parseInt(strs[0]);
                    // The size line's time columns go through the same hour-to-minute conversion,
                    // so they compare against minute sums; a size value of "4" means 240 minutes.
                    size[1] = parseHourToMinite(strs[1]);
                    size[2] = parseHourToMinite(strs[2]);
                    size[3] = Integer.parseInt(strs[3]);
                    sizeChecked = true;

                } else {
                    // データ行を解析する
                    final int no = Integer.parseInt(strs[INDEX_NO]);
                    final int timeZone = parseHourToMinite(strs[INDEX_TIMEZONE]);
                    final int dstDiff = parseHourToMinite(strs[INDEX_DST_DIFF]);
                    final int dstRule = Integer.parseInt(strs[INDEX_DST_RULE]);

                    // データ行の合計を求める
                    readCount[INDEX_NO] += no;
                    readCount[INDEX_TIMEZONE] += timeZone;
                    readCount[INDEX_DST_DIFF] += dstDiff;
                    readCount[INDEX_DST_RULE] += dstRule;

                    // Rows must be numbered 0, 1, 2 … in order, so a gap or reordering fails, and
                    // at most 41 data rows pass.
                    index++;
                    if ((no != index) || (no < 0) || (40 < no)) {
                        Log.w(Tag.OTHER, "invalid no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // ±840 minutes is ±14 hours; "5.75" gives 345 and passes.
                    if ((timeZone < -840) || (840 < timeZone)) {
                        Log.w(Tag.OTHER, "invalid timezone:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // Only shifts of 0, 0.5, 1 or 2 hours are accepted.
                    if (!((dstDiff == 0) || (dstDiff == 30) || (dstDiff == 60) || (dstDiff == 120))) {
                        Log.w(Tag.OTHER, "invalid dst-diff:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if ((dstRule < 0) || (45 < dstRule)) {
                        Log.w(Tag.OTHER, "invalid dst-rule:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                }
            }

            // サイズ行の値とデータ行の合計が一致するか確認
            if ((size[INDEX_NO] != -1) && (result != CheckFileResult.FORMAT_ERR)) {
                boolean isSuccess = true;
                for (int i = 0; i < DST_SELECTION_VALUE_LENGTH; i++) {
                    // Example: rows "0,9,0,0" and "1,-5,1,3" sum to no=1, timezone=540-300=240,
                    // diff=60, rule=3, so the size line "1,4,1,3" matches.
                    isSuccess &= (size[i] == readCount[i]);
                }

                if (isSuccess) {
                    result = CheckFileResult.SUCCESS;

                } else {
                    result = CheckFileResult.SIZE_CHECK_ERR;
                }

                if (isSuccess == false) {
                    Log.w(Tag.OTHER, "checkDstSlectionFile size=" + Arrays.toString(size) +
                            ", count=" + Arrays.toString(readCount));
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric field in any row, including the size line, ends validation here as a
            // format error.
            Log.w(Tag.OTHER, "Unknown value:" + line, e);
            result = CheckFileResult.FORMAT_ERR;

        } catch (IOException e) {
            // result can only be NO_DATA or FORMAT_ERR at this point, so an I/O failure returns
            // false.
            Log.w(Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only a SUCCESS result returns true.
        final boolean ret = (result == CheckFileResult.SUCCESS) ? true : false;
        final Tag tag = Tag.OTHER;
        Log.d(tag, "checkDstSlectionFile() ret=" + ret);
        Log.d(tag, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }


    /**
     * Load DST Selections resources.<br>
     *
     * DST Selections資源ロード
     *
     * @param reader Reader
     * @param list 読み込み結果の格納先
     *
     * @throws IOException
     */
    private static void load(final FileReader reader, final List<byte[]> list) throws IOException {

        String line;
        String[] strings;
        boolean isLoad = false;
        while ((line = reader.readLine()) != null) {
            // The size line is skipped unchecked; no totals are compared when loading.
            if (isLoad == false) {
                // 先頭行(サイズ行)を読み飛ばす
                isLoad = true;
                continue;
            }

            strings = line.split(",");
            // Short rows are skipped rather than ending the load.
            if (strings.length < DST_SELECTION_VALUE_LENGTH) {
                Log.w(Tag.OTHER, "Unknown DST Selection data:" + line);
                continue;
            }

            final String no = strings[INDEX_NO];
            final String timeZone = strings[INDEX_TIMEZONE];
            final String dstDiff = strings[INDEX_DST_DIFF];
            final String dstRule = strings[INDEX_DST_RULE];

            try {
                // 時差/夏時間を分に換算
                final int pt = Math.round(Float.parseFloat(timeZone) * 60);
                final int dt = Math.round(Float.parseFloat(dstDiff) * 60);

                // byte型で時差/夏時間を保持(15分単位)
                final byte[] val = new byte[DST_SELECTION_VALUE_LENGTH];
                val[INDEX_NO] = (byte) Integer.parseInt(no);
                // Integer division truncates toward zero: 345 minutes gives 23, -210 gives -14,
                // and a remainder such as 6 minutes from "0.1" is lost. Values within the
                // validation limits (±56 units, no ≤ 40, rule ≤ 45) fit in a byte.
                val[INDEX_TIMEZONE] = (byte) (pt / 15);
                val[INDEX_DST_DIFF] = (byte) (dt / 15);
                val[INDEX_DST_RULE] = (byte) Integer.parseInt(dstRule);

                list.add(val);

            } catch (NumberFormatException e) {
                // Only this row is dropped; later rows still load.
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    /**
     * 指定コンテキストから夏時間情報選択記録用ファイルを読み込む.<br>
     *
     * get dst selection data from dst rules file(default:assets, download:download).<br>
     *
     * 夏時間ルールのダウンロードファイルがある場合、そちらを読み込む.<br>
     * ダウンロード用データが読み込めなかった場合、assets用ファイルを読み込む.
     *
     * @param context Context
     * @return 夏時間情報選択ファイル読み込み結果。
     * ダウンロード用・assets用どちらからも取得できなかった場合、データが空の結果
     */
    public static DstSelections loadDstSelections(final Context context) {

        final List<byte[]> list = new ArrayList<>();

        FileReader reader = null;
        File file;

        // The flag comes from the DstVersion held by the CasioLib instance, so that version
        // decides which selection file is read.
        if (CasioLib.getInstance().getAirData().getDstInfo()
                .getDstVersion().isUseDownloadFile()) {
            file = DstInfoFiles.DstRule.SELECTION.getLocalFile(context, false);
            if (file.exists()) {
                try {
                    reader = FileReader.createFromFile(file);
                    // If an I/O error hits partway through, rows already added stay and the asset
                    // fallback below is skipped.
                    load(reader, list);
                } catch (IOException e) {
                    Log.w(Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }

        // Covers a missing download file, a read failure before any row, and a file whose rows
        // were all rejected.
        if (list.isEmpty()) {
            reader = null;
            try {
                reader = FileReader.createFromAssets(context,
                        DstInfoFiles.DstRule.SELECTION.getLocalFile(context, true).getPath());
                load(reader, list);

            } catch (IOException e) {
                Log.w(Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // The list is empty when neither source gave a usable row.
        return new DstSelections(list);
    }

    /**
     * change "hour" to "minite" from "hour-value String"
     * @param value hour-value String
     * @return minite-value
     */
    private static int parseHourToMinite(final String value) {
        // Math.round rounds half up: "1.5" gives 90.
        return Math.round(Float.parseFloat(value) * 60);
    }

    public byte[] getData(final int index) {
        // Returns the stored array itself, so writes to it change this instance's data.
        return mData.get(index);
    }

    public int getSize() {
        return mData.size();
    }
}
