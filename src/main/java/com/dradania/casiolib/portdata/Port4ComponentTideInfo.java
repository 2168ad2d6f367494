/*
 * Loads per-port tide constants from a comma-separated asset file and packs one port's data into a
 * fixed byte record for a watch. load(Context) opens the asset, passes the reader to the private
 * parser and always closes it, returning an empty list if reading fails. The parser skips a header
 * line, rejoins quoted fields that held commas, and builds one immutable instance per row,
 * skipping rows that are too short or hold unparsable numbers. getWriteData turns an instance's
 * fields, plus zone and DST values that CityInfo derives from its coordinates, into a 163-byte
 * record with little-endian multi-byte values.
 */
package com.dradania.casiolib.portdata;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ﾉｭｰｽ(潮位ｸﾞﾗﾌ)表示用の 4 分点の調和定数.
 *
 */
public final class Port4ComponentTideInfo {
    /**
     * Reads the asset at FILE_NAME and returns each row that parsed, in file order. A failure to
     * open or read is logged, and the caller gets an empty immutable list instead of an exception,
     * so a missing file and an empty file look the same to callers.
     */
    public static List<Port4ComponentTideInfo> load(Context context) {
        FileReader reader = null;
        List<Port4ComponentTideInfo> infoList = null;
        try {
            reader = FileReader.createFromAssets(context, FILE_NAME);
            // If the parser throws partway through, infoList stays null, so rows already parsed
            // are discarded and the empty list is returned.
            infoList = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The reader is closed on both the success and the failure path; it is null only when
            // createFromAssets itself threw.
            if (reader != null) {
                reader.close();
            }
        }

        return (infoList == null ? Collections.<Port4ComponentTideInfo>emptyList() : infoList);
    }

    /**
     * Keeps the one-argument call working by fixing the device type to GPW_2000, which picks the
     * DST id table loaded in the two-argument version.
     */
    @Deprecated
    public byte[] getWriteData(Context context) {
        return getWriteData(context, CasioLibUtil.DeviceType.GPW_2000);
    }

    /**
     * Layout: list number (1 byte), port name (18), latitude and longitude as doubles (8 each),
     * zone, DST offset and DST rule (1 each), Z0 and graph pattern (2 each), twelve 16-bit
     * constants (24), twenty-four monthly floats (96) and the extra time difference (1).
     * Multi-byte values are written low byte first.
     */
    public byte[] getWriteData(Context context, CasioLibUtil.DeviceType deviceType) {
        DstIdData dstIdData = DstIdData.load(context, deviceType);
        // The CityInfo built from this port's coordinates and the device's DST id table supplies
        // the zone, DST offset and DST rule bytes written below.
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null, mLatitude, mLongitude, dstIdData);

        // The 4 + 124 covers the 128 bytes from the zone byte to the end: 3 + 2 + 2 + 24 + 96 + 1,
        // giving 163 bytes in all.
        byte[] writeData = new byte[1 + 18 + 8 + 8 + 4 + 124];
        int offset = 0;
        // The cast keeps only the low 8 bits, so a list number above 255 wraps.
        writeData[offset] = (byte)mListNo;
        offset++;
        // The offset moves by a fixed 18 whatever length getBytes returns, so every later field
        // keeps its position.
        byte[] portNameBytes = CasioLibUtil.getBytes(mPortName, 18);
        System.arraycopy(portNameBytes, 0, writeData, offset, portNameBytes.length);
        offset += 18;

        // Each coordinate is written as its 8 IEEE 754 bytes in little-endian order, at offsets 19
        // and 27.
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLatitude).array(), 0, writeData, offset, 8);
        offset += 8;
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLongitude).array(), 0, writeData, offset, 8);
        offset += 8;
        // Dividing by 15 gives the quarter-hour unit noted when the value is in minutes: 540
        // becomes 36, and integer division drops any remainder.
        writeData[offset] = (byte)(cityInfo.getTimeZone(null) / 15); // 0.25 時間単位
        offset++;
        // The DST offset uses the same quarter-hour scaling, so 60 becomes 4.
        writeData[offset] = (byte)(cityInfo.getDstDiff(null) / 15); // 0.25 時間単位
        offset++;
        // The rule number is written as a single byte, keeping only its low 8 bits.
        writeData[offset] = (byte)cityInfo.getDstRule(null);
        offset++;
        // Z0 is stored in hundredths, rounded, as a 16-bit value: 1.234 becomes 123, written 0x7B
        // then 0x00, and a negative value keeps its two's-complement low 16 bits.
        int z0 = (int)Math.round(mZ0 * 100);
        writeData[offset] = (byte)(z0 & 0x00ff);
        offset++;
        writeData[offset] = (byte)((z0 >> 8) & 0x00ff);
        offset++;
        int graphPatternValue = 0;
        if (!TextUtils.isEmpty(mGraphPattern)) {
            graphPatternValue = Integer.parseInt(mGraphPattern
                    .replace("A", "1")
                    .replace("B", "2")
                    .replace("C", "3")
                    .replace("D", "4")
                    .replace("E", "5")
                    .replace("F", "6")
                    .replace("G", "7")
                    .replace("H", "8")
                    .replace("I", "9"));
        }
        // Stored as 16 bits, low byte first, so 13 is written 0x0D then 0x00.
        writeData[offset] = (byte)(graphPatternValue & 0x00ff);
        offset++;
        writeData[offset] = (byte)((graphPatternValue >> 8) & 0x00ff);
        offset++;

        // The pairs go in the order m2, s2, k1, o1, f4, f6, each g value unchanged then its h
        // value rounded after scaling. The h values are scaled by 100 except F4 and F6, which are
        // scaled by 1000; an m2h of 123.45 becomes 12345.
        List<Integer> valueList_shortSigned_100 = new ArrayList<>();
        valueList_shortSigned_100.add(mValue_m2g);
        valueList_shortSigned_100.add((int)Math.round(mValue_m2h * 100));
        valueList_shortSigned_100.add(mValue_s2g);
        valueList_shortSigned_100.add((int)Math.round(mValue_s2h * 100));
        valueList_shortSigned_100.add(mValue_k1g);
        valueList_shortSigned_100.add((int)Math.round(mValue_k1h * 100));
        valueList_shortSigned_100.add(mValue_o1g);
        valueList_shortSigned_100.add((int)Math.round(mValue_o1h * 100));
        valueList_shortSigned_100.add(mValue_f4);
        valueList_shortSigned_100.add((int)Math.round(mValue_F4 * 1000));
        valueList_shortSigned_100.add(mValue_f6);
        valueList_shortSigned_100.add((int)Math.round(mValue_F6 * 1000));
        // Each entry keeps only its low 16 bits, low byte first, so 12345 (0x3039) is written 0x39
        // then 0x30, and values outside the 16-bit range wrap.
        for (int value_100 : valueList_shortSigned_100) {
            writeData[offset] = (byte)(value_100 & 0x00ff);
            offset++;
            writeData[offset] = (byte)((value_100 >> 8) & 0x00ff);
            offset++;
        }

        // The twelve monthly values come first, then the twelve b values, each multiplied by 10; a
        // NaN, which comes from a blank column, is written as 0. The cast happens before the
        // multiplication, so the product is a float: 1.5 becomes 15.0.
        List<Float> valueList_float_10 = new ArrayList<>();
        valueList_float_10.add(Double.isNaN(mValue_Jan) ? 0 : (float)mValue_Jan * 10);
        valueList_float_10.add(Double.isNaN(mValue_Feb) ? 0 : (float)mValue_Feb * 10);
        valueList_float_10.add(Double.isNaN(mValue_Mar) ? 0 : (float)mValue_Mar * 10);
        valueList_float_10.add(Double.isNaN(mValue_Apr) ? 0 : (float)mValue_Apr * 10);
        valueList_float_10.add(Double.isNaN(mValue_May) ? 0 : (float)mValue_May * 10);
        valueList_float_10.add(Double.isNaN(mValue_June) ? 0 : (float)mValue_June * 10);
        valueList_float_10.add(Double.isNaN(mValue_July) ? 0 : (float)mValue_July * 10);
        valueList_float_10.add(Double.isNaN(mValue_Aug) ? 0 : (float)mValue_Aug * 10);
        valueList_float_10.add(Double.isNaN(mValue_Sep) ? 0 : (float)mValue_Sep * 10);
        valueList_float_10.add(Double.isNaN(mValue_Oct) ? 0 : (float)mValue_Oct * 10);
        valueList_float_10.add(Double.isNaN(mValue_Nov) ? 0 : (float)mValue_Nov * 10);
        valueList_float_10.add(Double.isNaN(mValue_Dec) ? 0 : (float)mValue_Dec * 10);
        valueList_float_10.add(Double.isNaN(mValue_Jan_b) ? 0 : (float)mValue_Jan_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Feb_b) ? 0 : (float)mValue_Feb_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Mar_b) ? 0 : (float)mValue_Mar_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Apr_b) ? 0 : (float)mValue_Apr_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_May_b) ? 0 : (float)mValue_May_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_June_b) ? 0 : (float)mValue_June_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_July_b) ? 0 : (float)mValue_July_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Aug_b) ? 0 : (float)mValue_Aug_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Sep_b) ? 0 : (float)mValue_Sep_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Oct_b) ? 0 : (float)mValue_Oct_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Nov_b) ? 0 : (float)mValue_Nov_b * 10);
        valueList_float_10.add(Double.isNaN(mValue_Dec_b) ? 0 : (float)mValue_Dec_b * 10);
        // One 4-byte buffer serves every value: the absolute putFloat at index 0 overwrites it
        // without moving its position, and its backing array is copied out before the next value
        // replaces it.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value_10 : valueList_float_10) {
            System.arraycopy(byteBuffer.putFloat(0, value_10).array(), 0, writeData, offset, 4);
            offset += 4;
        }

        // The last byte, at offset 162, is timeDiff2 times 60 divided by 15, which is timeDiff2
        // times 4, so 2 becomes 8; nothing follows, so the offset is not advanced.
        writeData[offset] = (byte)((mTimeDiff2 * 60) / 15);

        return writeData;
    }

    /**
     * ﾌｧｲﾙを読み込み、 {@link List} で返す.
     *
     * @param reader ﾌｧｲﾙ読み込みｵﾌﾞｼﾞｪｸﾄ.
     *
     * @return {@link List}.
     *
     * @throws IOException 読み込みに失敗.
     */
    private static List<Port4ComponentTideInfo> load(FileReader reader)
            throws IOException {
        // Lines are read until readLine returns null. The first line is a header and is skipped
        // whatever it contains; each later line yields at most one entry, in file order.
        List<Port4ComponentTideInfo> infoList = new ArrayList<>();
        boolean isTitleRow = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                // EOF
                break;
            }

            if (isTitleRow) {
                isTitleRow = false;
                continue;
            }

            // The -1 limit keeps trailing empty fields, so a row ending in blank monthly or
            // time-difference columns keeps its full field count.
            String[] values = line.split(",", -1);
            // Rejoins a quoted field that contained commas: a field starting with a double quote
            // is merged with the following fields up to the first one ending with a double quote
            // (itself, when it is quoted alone). The commas are restored, the outer quotes are
            // stripped, and the remaining fields shift left. For example, the fields "A and B"
            // become the single field A, B.
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                // Merging shifts fields left and fills the vacated tail slots with null, so null
                // slots are skipped here and in the inner loop.
                if ((value == null) || !value.startsWith("\"")) {
                    continue;
                }

                // The closing quote is looked for in the same field only when that field is longer
                // than one character and also ends with a quote, so a lone quote character opens a
                // group but cannot close it. If no later field ends with a quote, nothing is
                // merged and the value keeps its opening quote.
                for (int j = (value.length() > 1 && value.endsWith("\"")) ? i : i + 1; j < values.length; j++) {
                    value = values[j];
                    if ((value == null) || !value.endsWith("\"")) {
                        continue;
                    }

                    // When i equals j both strips apply to the same string, so a field holding "x"
                    // quoted becomes x.
                    values[i] = values[i].substring(1);
                    values[j] = values[j].substring(0, values[j].length() - 1);
                    // Each pass appends the next field and shifts the rest left by one, so j - i
                    // passes absorb fields i+1 to j. The array keeps its length, leaving j - i
                    // nulls at its end.
                    for (int k = i; k < j; k++) {
                        values[i] = values[i] + "," + values[i + 1];
                        if (i + 1 < values.length) {
                            System.arraycopy(values, i + 2, values, i + 1, values.length - (i + 2));
                            values[values.length - 1] = null;
                        }
                    }
                    break;
                }
            }
            // Merging does not shorten the array, so this count includes the null tail slots. A
            // row with fewer than 47 fields is logged and skipped, and later rows still load.
            if (values.length < 47) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                // 処理を続行
                continue;
            }
            // Columns 6 and 7 are not read, and index 47 is the only optional column.
            String listNoStr = values[0];
            String idStr = values[1];
            String portName = values[2];
            String latitudeStr = values[3];
            String longitudeStr = values[4];
            String z0Str = values[5];
            String graphPattern = values[8];
            String m2gStr = values[9];
            String m2hStr = values[10];
            String s2gStr = values[11];
            String s2hStr = values[12];
            String k1gStr = values[13];
            String k1hStr = values[14];
            String o1gStr = values[15];
            String o1hStr = values[16];
            String f4Str = values[17];
            String f4HStr = values[18];
            String f6Str = values[19];
            String f6HStr = values[20];
            String janStr = values[21];
            String febStr = values[22];
            String marStr = values[23];
            String aprStr = values[24];
            String mayStr = values[25];
            String juneStr = values[26];
            String julyStr = values[27];
            String augStr = values[28];
            String sepStr = values[29];
            String octStr = values[30];
            String novStr = values[31];
            String decStr = values[32];
            String janBStr = values[33];
            String febBStr = values[34];
            String marBStr = values[35];
            String aprBStr = values[36];
            String mayBStr = values[37];
            String juneBStr = values[38];
            String julyBStr = values[39];
            String augBStr = values[40];
            String sepBStr = values[41];
            String octBStr = values[42];
            String novBStr = values[43];
            String decBStr = values[44];
            String country = values[45];
            String area = values[46];
            // A missing column 47, or a null slot left by merging, gives null here, which the
            // parse below turns into 0.
            String timeDiff2Str = (values.length > 47 ? values[47] : null);

            try {
                // Every column from here to f6H must hold a number; a blank or malformed one
                // throws NumberFormatException and the row is dropped.
                int listNo = Integer.parseInt(listNoStr);
                int id = Integer.parseInt(idStr);
                double latitude = Double.parseDouble(latitudeStr);
                double longitude = Double.parseDouble(longitudeStr);
                double z0 = Double.parseDouble(z0Str);
                int m2g = Integer.parseInt(m2gStr);
                double m2h = Double.parseDouble(m2hStr);
                int s2g = Integer.parseInt(s2gStr);
                double s2h = Double.parseDouble(s2hStr);
                int k1g = Integer.parseInt(k1gStr);
                double k1h = Double.parseDouble(k1hStr);
                int o1g = Integer.parseInt(o1gStr);
                double o1h = Double.parseDouble(o1hStr);
                int f4 = Integer.parseInt(f4Str);
                double f4H = Double.parseDouble(f4HStr);
                int f6 = Integer.parseInt(f6Str);
                double f6H = Double.parseDouble(f6HStr);
                // Blank monthly columns become NaN instead of failing the row; getWriteData later
                // writes NaN as 0.
                double jan = (TextUtils.isEmpty(janStr) ? Double.NaN : Double.parseDouble(janStr));
                double feb = (TextUtils.isEmpty(febStr) ? Double.NaN : Double.parseDouble(febStr));
                double mar = (TextUtils.isEmpty(marStr) ? Double.NaN : Double.parseDouble(marStr));
                double apr = (TextUtils.isEmpty(aprStr) ? Double.NaN : Double.parseDouble(aprStr));
                double may = (TextUtils.isEmpty(mayStr) ? Double.NaN : Double.parseDouble(mayStr));
                double june = (TextUtils.isEmpty(juneStr) ? Double.NaN : Double.parseDouble(juneStr));
                double july = (TextUtils.isEmpty(julyStr) ? Double.NaN : Double.parseDouble(julyStr));
                double aug = (TextUtils.isEmpty(augStr) ? Double.NaN : Double.parseDouble(augStr));
                double sep = (TextUtils.isEmpty(sepStr) ? Double.NaN : Double.parseDouble(sepStr));
                double oct = (TextUtils.isEmpty(octStr) ? Double.NaN : Double.parseDouble(octStr));
                double nov = (TextUtils.isEmpty(novStr) ? Double.NaN : Double.parseDouble(novStr));
                double dec = (TextUtils.isEmpty(decStr) ? Double.NaN : Double.parseDouble(decStr));
                double janB = (TextUtils.isEmpty(janBStr) ? Double.NaN : Double.parseDouble(janBStr));
                double febB = (TextUtils.isEmpty(febBStr) ? Double.NaN : Double.parseDouble(febBStr));
                double marB = (TextUtils.isEmpty(marBStr) ? Double.NaN : Double.parseDouble(marBStr));
                double aprB = (TextUtils.isEmpty(aprBStr) ? Double.NaN : Double.parseDouble(aprBStr));
                double mayB = (TextUtils.isEmpty(mayBStr) ? Double.NaN : Double.parseDouble(mayBStr));
                double juneB = (TextUtils.isEmpty(juneBStr) ? Double.NaN : Double.parseDouble(juneBStr));
                double julyB = (TextUtils.isEmpty(julyBStr) ? Double.NaN : Double.parseDouble(julyBStr));
                double augB = (TextUtils.isEmpty(augBStr) ? Double.NaN : Double.parseDouble(augBStr));
                double sepB = (TextUtils.isEmpty(sepBStr) ? Double.NaN : Double.parseDouble(sepBStr));
                double octB = (TextUtils.isEmpty(octBStr) ? Double.NaN : Double.parseDouble(octBStr));
                double novB = (TextUtils.isEmpty(novBStr) ? Double.NaN : Double.parseDouble(novBStr));
                double decB = (TextUtils.isEmpty(decBStr) ? Double.NaN : Double.parseDouble(decBStr));
                // The literal empty string always makes this NaN, so the Jan 2 b value never comes
                // from the file.
                double janB2 = (TextUtils.isEmpty("") ? Double.NaN : Double.parseDouble(""));
                // A blank or missing time-difference column gives 0.
                int timeDiff2 = (TextUtils.isEmpty(timeDiff2Str) ? 0 : Integer.parseInt(timeDiff2Str));
                // Arguments follow the constructor's parameter order; f4H and f6H land in
                // mValue_F4 and mValue_F6.
                infoList.add(new Port4ComponentTideInfo(
                        listNo, id, portName, latitude, longitude, z0, graphPattern,
                        m2g, m2h, s2g, s2h, k1g, k1h, o1g, o1h, f4, f4H, f6, f6H,
                        jan, feb, mar, apr, may, june, july, aug, sep, oct, nov, dec,
                        janB, febB, marB, aprB, mayB, juneB, julyB, augB, sepB, octB, novB, decB,
                        janB2, country, area, timeDiff2));
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught here; the bad row is logged with its text
                // and parsing goes on with the next line.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return infoList;
    }

    /**
     * コンストラクタ.
     *
     * @param listNo Listﾌｧｲﾙ内ﾘｽﾄ番号.
     * @param id ID.
     * @param portName 港名.
     * @param latitude 緯度.
     * @param longitude 経度.
     * @param z0 Z0.
     * @param graphPattern 4分点のｸﾞﾗﾌﾊﾟﾀｰﾝ.
     * @param m2g 用.
     * @param m2h 用.
     * @param s2g 用.
     * @param s2h 用.
     * @param k1g 用.
     * @param k1h 用.
     * @param o1g 用.
     * @param o1h 用.
     * @param f4g 用.
     * @param f4h 用.
     * @param f6g 用.
     * @param f6h 用.
     * @param jan 1月値.
     * @param feb 2月値.
     * @param mar 3月値.
     * @param apr 4月値.
     * @param may 5月値.
     * @param june 6月値.
     * @param july 7月値.
     * @param aug 8月値.
     * @param sep 9月値.
     * @param oct 10月値.
     * @param nov 11月値.
     * @param dec 12月値.
     * @param janB 1月 b 値.
     * @param febB 2月 b 値.
     * @param marB 3月 b 値.
     * @param aprB 4月 b 値.
     * @param mayB 5月 b 値.
     * @param juneB 6月 b 値.
     * @param julyB 7月 b 値.
     * @param augB 8月 b 値.
     * @param sepB 9月 b 値.
     * @param octB 10月 b 値.
     * @param novB 11月 b 値.
     * @param decB 12月 b 値.
     * @param jan2B 1月 2 b 値.
     * @param country 国名.
     * @param area 地域.
     * @param timeDiff2 Time difference2.
     */
    private Port4ComponentTideInfo(
            int listNo, int id, String portName, double latitude, double longitude, double z0, String graphPattern,
            int m2g, double m2h, int s2g, double s2h, int k1g, double k1h, int o1g, double o1h, int f4g, double f4h, int f6g, double f6h,
            double jan, double feb, double mar, double apr, double may, double june, double july, double aug, double sep, double oct, double nov, double dec,
            double janB, double febB, double marB, double aprB, double mayB, double juneB, double julyB, double augB, double sepB, double octB, double novB, double decB, double jan2B,
            String country, String area, int timeDiff2) {
        // Values are stored as given with no checks; rows built by load may carry NaN monthly
        // values and a 0 time difference taken from blank columns.
        mListNo = listNo;
        mId = id;
        mPortName = portName;
        mLatitude = latitude;
        mLongitude = longitude;
        mZ0 = z0;
        mGraphPattern = graphPattern;
        mValue_m2g = m2g;
        mValue_m2h = m2h;
        mValue_s2g = s2g;
        mValue_s2h = s2h;
        mValue_k1g = k1g;
        mValue_k1h = k1h;
        mValue_o1g = o1g;
        mValue_o1h = o1h;
        mValue_f4 = f4g;
        mValue_F4 = f4h;
        mValue_f6 = f6g;
        mValue_F6 = f6h;
        mValue_Jan = jan;
        mValue_Feb = feb;
        mValue_Mar = mar;
        mValue_Apr = apr;
        mValue_May = may;
        mValue_June = june;
        mValue_July = july;
        mValue_Aug = aug;
        mValue_Sep = sep;
        mValue_Oct = oct;
        mValue_Nov = nov;
        mValue_Dec = dec;
        mValue_Jan_b = janB;
        mValue_Feb_b = febB;
        mValue_Mar_b = marB;
        mValue_Apr_b = aprB;
        mValue_May_b = mayB;
        mValue_June_b = juneB;
        mValue_July_b = julyB;
        mValue_Aug_b = augB;
        mValue_Sep_b = sepB;
        mValue_Oct_b = octB;
        mValue_Nov_b = novB;
        mValue_Dec_b = decB;
        mValue_Jan_2_b = jan2B;
        mCountry = country;
        mArea = area;
        mTimeDiff2 = timeDiff2;
    }

    /**
     * ﾘｽﾄ番号を返す.
     *
     * @return ﾘｽﾄ番号.
     */
    public int getListNo() {
        return mListNo;
    }

    /**
     * ID を返す.
     *
     * @return ID.
     */
    public int getId() {
        return mId;
    }

    /**
     * 港名を返す.
     *
     * @return 港名
     */
    public String getPortName() {
        return mPortName;
    }

    /**
     * 緯度を返す.
     *
     * @return 緯度.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * 経度を返す.
     *
     * @return 経度.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Z0 を返す.
     *
     * @return Z0.
     */
    public double getZ0() {
        return mZ0;
    }

    /**
     * 4分点のｸﾞﾗﾌﾊﾟﾀｰﾝ.
     *
     * @return 4分点のｸﾞﾗﾌﾊﾟﾀｰﾝ.
     */
    public String getGraphPattern() {
        return mGraphPattern;
    }

    /**
     * m2g 用を返す.
     *
     * @return m2g 用.
     */
    public int getValue_m2g() {
        return mValue_m2g;
    }

    /**
     * m2h 用を返す.
     *
     * @return m2h 用.
     */
    public double getValue_m2h() {
        return mValue_m2h;
    }

    /**
     * s2g 用を返す.
     *
     * @return s2g 用.
     */
    public int getValue_s2g() {
        return mValue_s2g;
    }

    /**
     * s2h 用を返す.
     *
     * @return s2h 用.
     */
    public double getValue_s2h() {
        return mValue_s2h;
    }

    /**
     * k1g 用を返す.
     *
     * @return k1g 用.
     */
    public int getValue_k1g() {
        return mValue_k1g;
    }

    /**
     * k1h 用を返す.
     *
     * @return k1h 用.
     */
    public double getValue_k1h() {
        return mValue_k1h;
    }

    /**
     * o1g 用を返す.
     *
     * @return o1g 用.
     */
    public int getValue_o1g() {
        return mValue_o1g;
    }

    /**
     * o1h 用を返す.
     *
     * @return o1h 用.
     */
    public double getValue_o1h() {
        return mValue_o1h;
    }

    /**
     * f4 用を返す.
     *
     * @return f4 用.
     */
    public int getValue_f4() {
        return mValue_f4;
    }

    /**
     * F4 用を返す.
     *
     * @return F4 用.
     */
    public double getValue_F4() {
        return mValue_F4;
    }

    /**
     * f6 用を返す.
     *
     * @return f6 用.
     */
    public int getValue_f6() {
        return mValue_f6;
    }

    /**
     * F6 用を返す.
     *
     * @return F6 用.
     */
    public double getValue_F6() {
        return mValue_F6;
    }

    /**
     * 1月値を返す.
     *
     * @return 1月値.
     */
    public double getValue_Jan() {
        return mValue_Jan;
    }

    /**
     * 2月値を返す.
     *
     * @return 2月値.
     */
    public double getValue_Feb() {
        return mValue_Feb;
    }

    /**
     * 3月値を返す.
     *
     * @return 3月値.
     */
    public double getValue_Mar() {
        return mValue_Mar;
    }

    /**
     * 4月値を返す.
     *
     * @return 4月値.
     */
    public double getValue_Apr() {
        return mValue_Apr;
    }

    /**
     * 5月値を返す.
     *
     * @return 5月値.
     */
    public double getValue_May() {
        return mValue_May;
    }

    /**
     * 6月値を返す.
     *
     * @return 6月値.
     */
    public double getValue_June() {
        return mValue_June;
    }

    /**
     * 7月値を返す.
     *
     * @return 7月値.
     */
    public double getValue_July() {
        return mValue_July;
    }

    /**
     * 8月値を返す.
     *
     * @return 8月値.
     */
    public double getValue_Aug() {
        return mValue_Aug;
    }

    /**
     * 9月値を返す.
     *
     * @return 9月値.
     */
    public double getValue_Sep() {
        return mValue_Sep;
    }

    /**
     * 10月値を返す.
     *
     * @return 10月値.
     */
    public double getValue_Oct() {
        return mValue_Oct;
    }

    /**
     * 11月値を返す.
     *
     * @return 11月値.
     */
    public double getValue_Nov() {
        return mValue_Nov;
    }

    /**
     * 12月値を返す.
     *
     * @return 12月値.
     */
    public double getValue_Dec() {
        return mValue_Dec;
    }

    /**
     * 1月 b 値を返す.
     *
     * @return 1月 b 値.
     */
    public double getValue_Jan_b() {
        return mValue_Jan_b;
    }

    /**
     * 2月 b 値を返す.
     *
     * @return 2月 b 値.
     */
    public double getValue_Feb_b() {
        return mValue_Feb_b;
    }

    /**
     * 3月 b 値を返す.
     *
     * @return 3月 b 値.
     */
    public double getValue_Mar_b() {
        return mValue_Mar_b;
    }

    /**
     * 4月 b 値を返す.
     *
     * @return 4月 b 値.
     */
    public double getValue_Apr_b() {
        return mValue_Apr_b;
    }

    /**
     * 5月 b 値を返す.
     *
     * @return 5月 b 値.
     */
    public double getValue_May_b() {
        return mValue_May_b;
    }

    /**
     * 6月 b 値を返す.
     *
     * @return 6月 b 値.
     */
    public double getValue_June_b() {
        return mValue_June_b;
    }

    /**
     * 7月 b 値を返す.
     *
     * @return 7月 b 値.
     */
    public double getValue_July_b() {
        return mValue_July_b;
    }

    /**
     * 8月 b 値を返す.
     *
     * @return 8月 b 値.
     */
    public double getValue_Aug_b() {
        return mValue_Aug_b;
    }

    /**
     * 9月 b 値を返す.
     *
     * @return 9月 b 値.
     */
    public double getValue_Sep_b() {
        return mValue_Sep_b;
    }

    /**
     * 10月 b 値を返す.
     *
     * @return 10月 b 値.
     */
    public double getValue_Oct_b() {
        return mValue_Oct_b;
    }

    /**
     * 11月 b 値を返す.
     *
     * @return 11月 b 値.
     */
    public double getValue_Nov_b() {
        return mValue_Nov_b;
    }

    /**
     * 12月 b 値を返す.
     *
     * @return 12月 b 値.
     */
    public double getValue_Dec_b() {
        return mValue_Dec_b;
    }

    /**
     * 1月 2 b 値を返す.
     *
     * @return 1月 2 b 値.
     */
    @Deprecated
    public double getValue_Jan_2_b() {
        // For instances built by load this is always NaN.
        return mValue_Jan_2_b;
    }

    /**
     * 国名を返す.
     *
     * @return 国名.
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * 地域を返す.
     *
     * @return 地域.
     */
    public String getArea() {
        return mArea;
    }

    /**
     * TimeDiff2 を返す.
     *
     * @return TimeDiff2.
     */
    public int getTimeDiff2() {
        // Is 0 when the column was blank or missing; getWriteData multiplies it by 4 for the last
        // byte of the record.
        return mTimeDiff2;
    }

    /**
     * Asset path opened through FileReader.createFromAssets; the file's first line is treated as a
     * header.
     */
    private static final String FILE_NAME = "flutter_assets/packages/casio_watch_lib/assets/tide_csv/move/port_4_component_tide.txt";
    private final int mListNo;
    private final int mId;
    private final String mPortName;
    private final double mLatitude;
    private final double mLongitude;
    private final double mZ0;
    /**
     * Holds the raw column text; letters become digits only when getWriteData packs it.
     */
    private final String mGraphPattern;
    private final int mValue_m2g;
    private final double mValue_m2h;
    private final int mValue_s2g;
    private final double mValue_s2h;
    private final int mValue_k1g;
    private final double mValue_k1h;
    private final int mValue_o1g;
    private final double mValue_o1h;
    private final int mValue_f4;
    private final double mValue_F4;
    private final int mValue_f6;
    private final double mValue_F6;
    /**
     * This and the other monthly fields hold NaN when their column was blank.
     */
    private final double mValue_Jan;
    private final double mValue_Feb;
    private final double mValue_Mar;
    private final double mValue_Apr;
    private final double mValue_May;
    private final double mValue_June;
    private final double mValue_July;
    private final double mValue_Aug;
    private final double mValue_Sep;
    private final double mValue_Oct;
    private final double mValue_Nov;
    private final double mValue_Dec;
    private final double mValue_Jan_b;
    private final double mValue_Feb_b;
    private final double mValue_Mar_b;
    private final double mValue_Apr_b;
    private final double mValue_May_b;
    private final double mValue_June_b;
    private final double mValue_July_b;
    private final double mValue_Aug_b;
    private final double mValue_Sep_b;
    private final double mValue_Oct_b;
    private final double mValue_Nov_b;
    private final double mValue_Dec_b;
    /**
     * Always NaN when built by load, and getWriteData does not write it.
     */
    @Deprecated
    private final double mValue_Jan_2_b;
    private final String mCountry;
    private final String mArea;
    private final int mTimeDiff2;
}
