/*
 * Reads and checks a table of per-rule Ramadan periods and tests whether an instant falls inside
 * one of them. Each row is an 11-column comma-separated line: a rule number, then the start and
 * end year, month, day, hour and minute, in the column order fixed by the INDEX constants.
 * checkDstRamadanFile validates a file on its own, using a header line of column sums as a
 * checksum. loadDstRamadan or loadDstRamadanFromFile then parse the rows into int arrays for a
 * DstRamadan instance. isRamadan and checkDstRamadanPeriod walk those arrays, building Calendar
 * values from them in a given zone or in UTC.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DstRamadan {
    // === Constants
    
    private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

    /**
     * Column positions, used both for the split CSV fields and for the int arrays held in mData,
     * which load builds in this same order.
     */
    private static final int INDEX_DST_RULE = 0;
    private static final int INDEX_START_YEAR = 1;
    private static final int INDEX_START_MONTH = 2;
    private static final int INDEX_START_DAY = 3;
    private static final int INDEX_START_HOUR = 4;
    private static final int INDEX_START_MINUTE = 5;
    private static final int INDEX_END_YEAR = 6;
    private static final int INDEX_END_MONTH = 7;
    private static final int INDEX_END_DAY = 8;
    private static final int INDEX_END_HOUR = 9;
    private static final int INDEX_END_MINUTE = 10;

    /**
     * Minimum number of columns per line; shorter lines are rejected by the check and skipped by
     * load, while extra trailing columns are ignored.
     */
    private static final int DST_RAMADAN_VALUE_LENGTH = 11;
    
    // === Variables

    private final List<int[]> mData;
    
    // === Methods
    
    public boolean isRamadan(int rule, TimeZone tz, long timeMillis, int bias) {
        // The instant being tested, expressed in the requested zone so it compares on the same
        // timeline as the start and end built below.
        Calendar now = TimeCorrectInfo.getCommonCalendar(tz, timeMillis);
        
        // Seconds and milliseconds are cleared once only, because the loop overwrites year through
        // minute on every row and never touches these two fields; values from an earlier row
        // therefore never carry into the next.
        Calendar start = TimeCorrectInfo.getCommonCalendar(tz);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        Calendar end = TimeCorrectInfo.getCommonCalendar(tz);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        
        // Every row whose rule matches is tried in list order, and the first window that contains
        // now wins; rows for other rules are ignored, and an empty list gives false.
        for (int[] values : mData) {
            if (rule == values[INDEX_DST_RULE]) {
                start.set(Calendar.YEAR, values[INDEX_START_YEAR]);
                // Months are stored 1-based in the data but Calendar months are 0-based, so a
                // stored 3 becomes 2 (March).
                start.set(Calendar.MONTH, values[INDEX_START_MONTH] - 1);
                start.set(Calendar.DAY_OF_MONTH, values[INDEX_START_DAY]);
                start.set(Calendar.HOUR_OF_DAY, values[INDEX_START_HOUR]);
                start.set(Calendar.MINUTE, values[INDEX_START_MINUTE]);
                
                end.set(Calendar.YEAR, values[INDEX_END_YEAR]);
                end.set(Calendar.MONTH, values[INDEX_END_MONTH] - 1);
                end.set(Calendar.DAY_OF_MONTH, values[INDEX_END_DAY]);
                end.set(Calendar.HOUR_OF_DAY, values[INDEX_END_HOUR]);
                end.set(Calendar.MINUTE, values[INDEX_END_MINUTE]);
                
                // Only the start is moved earlier by bias minutes, so the window opens early while
                // the end stays put; for example, a start of 20:00 with bias 60 opens the window
                // at 19:00.
                start.setTimeInMillis(start.getTimeInMillis() - TimeUnit.MINUTES.toMillis(bias));
                
                if (isRamadan(now, start, end)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Both bounds are strict, so an instant exactly equal to start or end is not inside the
     * period.
     */
    private static boolean isRamadan(Calendar now, Calendar start, Calendar end) {
        return now.after(start) && now.before(end);
    }
    
    /**
     * Keeps the given list as the row data that isRamadan and checkDstRamadanPeriod iterate.
     */
    public DstRamadan(List<int[]> data) {
        mData = data;
    }

    // -------------------------------------------------------------------------

    public static boolean checkDstRamadanFile(File dstRamadanFile) {

        // A missing file fails at once without reaching the NO_DATA logging at the end.
        if (!dstRamadanFile.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstRamadanFile() file is not found.");
            return false;
        }

        // Stays NO_DATA when the file has no lines, which makes the method return false.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;

        FileReader reader = null;
        String str = null;
        try {
            reader = FileReader.createFromFile(dstRamadanFile);

            // 先頭行は各列の合計値（サイズ情報）
            boolean goneFirstLine = false;
            // size holds the header's expected column sums and starts at -1 so a never-read header
            // can be detected; count accumulates the actual sums of the data rows.
            int[] size = new int[DST_RAMADAN_VALUE_LENGTH];
            int[] count = new int[DST_RAMADAN_VALUE_LENGTH];
            Arrays.fill(size, -1);
            Arrays.fill(count, 0);

            // Any failed line sets FORMAT_ERR and breaks out of the loop, so later lines are never
            // examined.
            for (str = reader.readLine(); str != null; str = reader.readLine()) {
                String[] values = str.split(",");
                // A short line is a format error whether it is the header or a data row.
                if (values.length < DST_RAMADAN_VALUE_LENGTH) {
                    // 未知形式のデータ
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                // The first line is taken as the header of per-column totals rather than as a
                // period row.
                if (!goneFirstLine) {
                    try {
                        size[INDEX_DST_RULE]      = Integer.parseInt(values[INDEX_DST_RULE]);
                        size[INDEX_START_YEAR]    = Integer.parseInt(values[INDEX_START_YEAR]);
                        size[INDEX_START_MONTH]   = Integer.parseInt(values[INDEX_START_MONTH]);
                        size[INDEX_START_DAY]     = Integer.parseInt(values[INDEX_START_DAY]);
                        size[INDEX_START_HOUR]    = Integer.parseInt(values[INDEX_START_HOUR]);
                        size[INDEX_START_MINUTE]  = Integer.parseInt(values[INDEX_START_MINUTE]);
                        size[INDEX_END_YEAR]      = Integer.parseInt(values[INDEX_END_YEAR]);
                        size[INDEX_END_MONTH]     = Integer.parseInt(values[INDEX_END_MONTH]);
                        size[INDEX_END_DAY]       = Integer.parseInt(values[INDEX_END_DAY]);
                        size[INDEX_END_HOUR]      = Integer.parseInt(values[INDEX_END_HOUR]);
                        size[INDEX_END_MINUTE]    = Integer.parseInt(values[INDEX_END_MINUTE]);
                    } catch (NumberFormatException e) {
                        // 未知形式のデータ
                        Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // From here on every line is treated as a data row.
                    goneFirstLine = true;
                    continue;
                }

                try {
                    // Each field must parse as an int and fall in range: rule 1 to 40, years 2000
                    // to 2099, months 1 to 12, days 1 to 31, hours 0 to 23, minutes 0 to 59. The
                    // day is not checked against the length of its month.
                    int dstRule      = Integer.parseInt(values[INDEX_DST_RULE]);
                    int startYear   = Integer.parseInt(values[INDEX_START_YEAR]);
                    int startMonth  = Integer.parseInt(values[INDEX_START_MONTH]);
                    int startDay    = Integer.parseInt(values[INDEX_START_DAY]);
                    int startHour   = Integer.parseInt(values[INDEX_START_HOUR]);
                    int startMinute = Integer.parseInt(values[INDEX_START_MINUTE]);
                    int endYear     = Integer.parseInt(values[INDEX_END_YEAR]);
                    int endMonth    = Integer.parseInt(values[INDEX_END_MONTH]);
                    int endDay      = Integer.parseInt(values[INDEX_END_DAY]);
                    int endHour     = Integer.parseInt(values[INDEX_END_HOUR]);
                    int endMinute   = Integer.parseInt(values[INDEX_END_MINUTE]);

                    // 値チェック
                    if (dstRule < 1 || 40 < dstRule) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (startYear < 2000 || 2099 < startYear) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid start-year:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (startMonth < 1 || 12 < startMonth) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid start-month:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (startDay < 1 || 31 < startDay) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid start-day:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (startHour < 0 || 23 < startHour) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid start-hour:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (startMinute < 0 || 59 < startMinute) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid start-minute:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (endYear < 2000 || 2099 < endYear) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid end-year:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (endMonth < 1 || 12 < endMonth) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid end-month:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (endDay < 1 || 31 < endDay) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid end-day:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (endHour < 0 || 23 < endHour) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid end-hour:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else if (endMinute < 0 || 59 < endMinute) {
                        // 不正な値
                        Log.w(Log.Tag.OTHER, "invalid end-minute:" + str);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
 
                    // Valid rows add each column into count; for example, two rows with rules 1
                    // and 2 make count[0] equal 3, which the header's first value must match.
                    count[INDEX_DST_RULE] += dstRule;

                    count[INDEX_START_YEAR] += startYear;
                    count[INDEX_START_MONTH] += startMonth;
                    count[INDEX_START_DAY] += startDay;
                    count[INDEX_START_HOUR] += startHour;
                    count[INDEX_START_MINUTE] += startMinute;

                    count[INDEX_END_YEAR] += endYear;
                    count[INDEX_END_MONTH] += endMonth;
                    count[INDEX_END_DAY] += endDay;
                    count[INDEX_END_HOUR] += endHour;
                    count[INDEX_END_MINUTE] += endMinute;
                } catch (NumberFormatException e) {
                    // 未知形式のデータ
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
            }
            
            // size[0] not being -1 shows that a header line was reached; a header that failed
            // part-way through parsing is excluded by the FORMAT_ERR test instead.
            if (size[0] != -1 && result != AirDataConfig.CheckFileResult.FORMAT_ERR) {
                boolean eq = true;
                for (int i = 0; i < size.length; i++) {
                    // All eleven column sums must match; one mismatch in any column gives
                    // SIZE_CHECK_ERR.
                    eq &= size[i] == count[i];
                }
                if (eq) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }

                if (!eq) {
                    Log.w(Log.Tag.OTHER, "checkDstRamadanFile size=" + Arrays.toString(size) + ", count=" + Arrays.toString(count));
                }
            }

        } catch (IOException e) {
            // An I/O failure leaves result at a non-SUCCESS value, so the method returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS counts as a pass; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all return false.
        boolean ret = result == AirDataConfig.CheckFileResult.SUCCESS;
        
        Log.Tag tag = Log.Tag.OTHER;
        Log.d(tag, "checkDstRamadanFile() ret=" + ret);
        Log.d(tag, "[VALD] " + dstRamadanFile.getName() + ", result=" + result);
        
        return ret;
    }

    // -------------------------------------------------------------------------

    /** DSTラマダン期間情報を読み込むメソッド 
     *
     * @param reader 読み込み元
     * @param dataList 読み込んだ期間情報の格納先
     */
    private static void load(FileReader reader, List<int[]> dataList) throws IOException {
        String str;

        // The header line is skipped unparsed, since it holds checksums rather than a period.
        boolean goneFirstLine = false;

        for (str = reader.readLine(); str != null; str = reader.readLine()) {
            if (!goneFirstLine) {
                goneFirstLine = true;
                continue;
            }
            String[] values = str.split(",");
            // Unlike checkDstRamadanFile, bad lines here are skipped one by one instead of
            // stopping the read, and the value ranges are not re-checked.
            if (values.length < DST_RAMADAN_VALUE_LENGTH) {
                // 未知形式のデータ
                Log.w(Log.Tag.OTHER, "Unknown DST Ramadan data:" + str);
                continue;
            }

            try {
                int dstRule      = Integer.parseInt(values[INDEX_DST_RULE]);
                int startYear   = Integer.parseInt(values[INDEX_START_YEAR]);
                int startMonth  = Integer.parseInt(values[INDEX_START_MONTH]);
                int startDay    = Integer.parseInt(values[INDEX_START_DAY]);
                int startHour   = Integer.parseInt(values[INDEX_START_HOUR]);
                int startMinute = Integer.parseInt(values[INDEX_START_MINUTE]);
                int endYear     = Integer.parseInt(values[INDEX_END_YEAR]);
                int endMonth    = Integer.parseInt(values[INDEX_END_MONTH]);
                int endDay      = Integer.parseInt(values[INDEX_END_DAY]);
                int endHour     = Integer.parseInt(values[INDEX_END_HOUR]);
                int endMinute   = Integer.parseInt(values[INDEX_END_MINUTE]);

                // The array order matches the INDEX constants, which isRamadan and
                // checkDstRamadanPeriod rely on.
                dataList.add(new int[] {dstRule, startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour, endMinute});
            } catch (NumberFormatException e) {
                // 未知形式のデータ
                Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            }
        }
    }
    
    public static DstRamadan loadDstRamadan(Context context) {
        // The download copy is tried only when the DST version reports it in use and the file
        // exists.
        List<int[]> dataList = new ArrayList<int[]>();
        
        // 1) DST Ramadan上書きファイルがあれば上書きファイルを優先して使用
        if (CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile()) {
            // The download copy is looked up with false here, while the asset path below uses
            // true.
            File f = AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, false);
            
            if (f.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(f);
                    // If an IOException stops reading part-way, any rows already added stay in
                    // dataList, and the asset fallback is then skipped because the list is not
                    // empty.
                    load(reader, dataList);
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        
        // 2) dataListに何も読み込まれなかった場合は、Assetsの内容を使用
        if (dataList.isEmpty()) {
            // The bundled asset is used whenever the first step added no rows, whether the
            // download copy was disabled, missing, empty or made up only of unparseable lines.
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(context,
                        AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, true).getPath());
                load(reader, dataList);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        
        // The list may still be empty if both sources yield nothing, in which case isRamadan
        // always returns false.
        DstRamadan dst = new DstRamadan(dataList);
        
        return dst;
    }
    
    public static DstRamadan loadDstRamadanFromFile(File file) {
        List<int[]> dataList = new ArrayList<int[]>();
        
        // 1) ファイルがあれば使用 OR ファイルがなければ空を使用
        if (file.exists()) {
            // A missing file is not an error: the result is an instance with no rows.
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                load(reader, dataList);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        
        DstRamadan dst = new DstRamadan(dataList);
        
        return dst;
    }

    /**
     * DSTルール及びDSTのラマダン期間をDSTルールの期間内に収まっているかチェックするメソッド
     *
     * @param rules DSTルールリスト
     * @return true=全てのラマダン期間がチェックを通過、false=いずれかの期間がチェックに失敗
     */
    public boolean checkDstRamadanPeriod(DstRules rules) {


        // Periods are built in UTC here, unlike isRamadan, which uses the caller's zone and
        // applies a bias.
        Calendar utcStart = TimeCorrectInfo.getCommonCalendarUTC();

        utcStart.set(Calendar.SECOND, 0);
        utcStart.set(Calendar.MILLISECOND, 0);

        Calendar utcEnd = TimeCorrectInfo.getCommonCalendarUTC();
        utcEnd.set(Calendar.SECOND, 0);
        utcEnd.set(Calendar.MILLISECOND, 0);

        // The check stays true for an empty list, since no row can fail.
        boolean ret = true;

        for (int[] values : mData) {

            // "values"は[dstRule, startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour, endMinute]

            int dstRule = values[INDEX_DST_RULE];

            // UTCカレンダーに期間を設定
            utcStart.set(Calendar.YEAR, values[INDEX_START_YEAR]);
            // The same 1-based to 0-based month conversion as in isRamadan; the two Calendar
            // objects are reused and overwritten for each row.
            utcStart.set(Calendar.MONTH, values[INDEX_START_MONTH] - 1);
            utcStart.set(Calendar.DAY_OF_MONTH, values[INDEX_START_DAY]);
            utcStart.set(Calendar.HOUR_OF_DAY, values[INDEX_START_HOUR]);
            utcStart.set(Calendar.MINUTE, values[INDEX_START_MINUTE]);

            utcEnd.set(Calendar.YEAR, values[INDEX_END_YEAR]);
            utcEnd.set(Calendar.MONTH, values[INDEX_END_MONTH] - 1);
            utcEnd.set(Calendar.DAY_OF_MONTH, values[INDEX_END_DAY]);
            utcEnd.set(Calendar.HOUR_OF_DAY, values[INDEX_END_HOUR]);
            utcEnd.set(Calendar.MINUTE, values[INDEX_END_MINUTE]);

            // The row's rule, its UTC start and end, and its printed values are passed to
            // DstRules, and the loop stops at the first row that fails.
            if (rules.checkDstRamadanPeriod(dstRule, utcStart, utcEnd, Arrays.toString(values)) == false) {
                ret = false;
                break;
            }

        }

        Log.Tag tag = Log.Tag.OTHER;
        Log.d(tag, "checkDstRamadanPeriod() ret=" + ret);
        // The logged result is FORMAT_ERR for any failing period, since this method has no
        // separate result code for a period mismatch.
        Log.d(tag, "[VALD] " + AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getFileName() + ", result="
                + (ret ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.FORMAT_ERR));

        return ret;
    }
}
