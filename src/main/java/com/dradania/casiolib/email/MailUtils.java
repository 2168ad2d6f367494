/*
 * Helpers for parsing mail headers and server response lines: extracting a sender address from a
 * header, splitting on a single space, parsing integers with -1 as the failure value, and sorting
 * an int array in descending order in place. Quoted spans found by a regex are recorded as Range
 * values so that findLocation can skip delimiters inside quotes.
 */
package com.dradania.casiolib.email;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * メール関連のユーティリティです。
 */
public class MailUtils {

    public static final class Const {

        private Const() {}
        
        /**
         * 20 seconds expressed as milliseconds, 20000.
         */
        public static final int RESPONSE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);
        
        public static final String CRLF = "\r\n";

        private static final String RESPONSE_SPLIT_STR = " ";
    }

    private MailUtils() {
    }

    /**
     * 指定文字列内の位置を取得します。正規表現でマッチした部分に含まれている
     * 場合はスキップします。
     * 
     * @param line         対象の文字列
     * @param key          検索文字列
     * @param rangeList    文字列集合
     * @return 指定文字列内の位置。存在しない場合は-1
     */
    private static int findLocation(String line, String key, List<Range> rangeList) {
        // Returns the first occurrence of key outside every range, resuming one past each skipped
        // hit. Range ends are exclusive, so a hit right at a match's end is not skipped.
        // A null list behaves like a plain indexOf.
        int fromIndex = 0;
        while (true) {
            int location = line.indexOf(key, fromIndex);
            if (location < 0) {
                return -1;
            }

            if (rangeList == null) {
                return location;
            }

            boolean match = true;
            for (Range range : rangeList) {
                if (range.mStart <= location && location < range.mEnd) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return location;
            } else {
                fromIndex = location + 1;
            }
        }
    }

    /**
     * メールヘッダ文字列からアドレス部分を抜き出します。
     * @param fromHeader メールヘッダ文字列
     * @return アドレス部分の文字列
     */
    public static String getAddressFromHeader(String fromHeader) {
        
        // Null in gives null out, before any logging.
        if (fromHeader == null) {
            return null;
        }
        
        // ヘッダからメールアドレス部分を抜き出す処理
        // 2. ","が含まれていたら","以降をカットする
        // 3. 先頭の「""」で囲まれた文字列 + 空白を切り捨てる
        // 5. "< >"で囲まれている文字列を取得する ※名前+アドレスの場合を想定
        
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [in] line=" + fromHeader);
        
        String line = fromHeader;
        line = line.trim();

        /*
         * 2. "," を含む場合は","以降の文字列をカットする
         */
        Pattern pattern = Pattern.compile("\".*?[^\\\\]\"");
        // The pattern matches each quoted span up to the first quote not preceded by a backslash.
        // Commas inside quotes are skipped, so only the first of several addresses is kept. For
        // example, "Doe, J" <a@b>, c@d becomes "Doe, J" <a@b>.
        int location = findLocation(line, ",", getMatchingRanges(pattern.matcher(line)));
        if (location >= 0) {
            line = line.substring(0, location);
        }
        
        /*
         * 3. 「""」で囲まれた文字列 + 「 」 or タブを切り捨てる
         */
        Matcher sender = Pattern.compile("\".*\"( |\t)").matcher(line);
        // The greedy pattern removes everything up to the last quote that is followed by a space
        // or tab, which drops a quoted display name. Continuing the example gives <a@b>.
        if (sender.find()) {
            line = sender.replaceFirst("");
        }
        
        /*
         * 5. 「< 」～「>」までを取得
         */
        List<Range> rangeList = getMatchingRanges(pattern.matcher(line));
        // Ranges are recomputed on the shortened line, and brackets inside quoted spans are
        // ignored. Continuing the example returns a@b.
        int start = findLocation(line, "<", rangeList);
        int end = findLocation(line, ">", rangeList);
        if (start >= 0 && end >= 0 && start < end) {
            
            String ret = line.substring(start + 1, end);
            Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);
            return ret;
        } else {

            // 左記文字列以外で、""などで囲まれた文字列は必ずメールアドレス部分より前に存在しているので、
            // 1つ目のマッチした文字列より後ろであるかを判定します。最後まで条件にマ ッチした文字列が存在しない場合は、結果に名前が入ります。
            if (rangeList != null && rangeList.size() > 1) {
                // Only the first quoted span is kept, so only spaces inside that span are skipped
                // when cutting at the first space.
                Range range = rangeList.get(0);
                rangeList.clear();
                rangeList.add(range);
            }

            // The result is the text before the first space, trimmed; for example, a@b (Name)
            // gives a@b. With no space, the whole line is returned.
            int location2 = findLocation(line, " ", rangeList);
            String from = location2 >= 0 ? line.substring(0, location2) : line;
            from = from.trim();

            Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + from);
            return from;
        }
    }

    /**
     * 文字列のマッチ位置リストを取得します。
     * 
     * @param matcher 正規表現のマッチ
     * @return マッチ位置リスト
     */
    private static List<Range> getMatchingRanges(Matcher matcher) {
        
        List<Range> rangeList = new ArrayList<Range>();
        // Collects every non-overlapping match as a start-inclusive, end-exclusive range. The list
        // is empty, never null, when nothing matches.
        while (matcher.find()) {
            rangeList.add(new Range(matcher.start(), matcher.end()));
        }
        return rangeList;
    }
    
    /**
     * 降順でソート
     */
    public static void sortDescendingOrder(int[] array) {
         // Sorts a copy ascending, then writes it back into the caller's array in reverse; for
         // example, {3,1,2} becomes {3,2,1}.
         int[] number = Arrays.copyOf(array, array.length);
         Arrays.sort(number);
         for (int index = 0; index < number.length; index++) {
           array[index] = number[number.length - index - 1];
         }
    }
    
    /**
     * スプリット
     */
    public static String[] split(String line) {
        // String.split treats the separator as a regex; a single space matches literally, and
        // consecutive spaces give empty elements.
        return line.split(Const.RESPONSE_SPLIT_STR);
    }

    /**
     * 文字列から数値に変換
     * @param value 変換する文字列
     * @return 不正の場合は-1を返す。
     */
    public static int toInt(String value) {
        
        int ret = -1;
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so both
            // give -1; a real "-1" cannot be told apart from a failure.
            ret = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return ret;
    }
    
    /**
     * Holds a match position from Matcher, with mStart inclusive and mEnd exclusive, as
     * findLocation expects.
     */
    public static class Range {
        
        public final int mStart;

        public final int mEnd;

        public Range(int start, int end) {
            mStart = start;
            mEnd = end;
        }
    }
}
