/*
 * Loads tide-station records from a bundled comma-separated asset and encodes one station into a
 * fixed 1009-byte block for a watch. The static load(Context) opens the asset and hands the reader
 * to the private parser. It closes the reader in a finally block and turns an IOException into an
 * empty list. The parser skips the first line, rejoins quoted fields that contain commas, and
 * builds one record per row with 60 HcA and 60 HcP values. getWriteData combines those fields with
 * a time zone and daylight-saving rule looked up from latitude and the app longitude.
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

public final class Port60ComponentTideInfo {

    /**
     * Asset path opened through FileReader.createFromAssets; the parser treats the first line of
     * this file as a header.
     */
    private static final String FILE_NAME = "flutter_assets/packages/casio_watch_lib/assets/tide_csv/move/port_60_component_tide.txt";

    private final int mListNo;
    private final int mId;
    private final String mPortName;
    private final double mLatitude;
    private final double mLongitude;
    private final double mZ0;
    private final String mGraphPattern;
    /**
     * The parser fills each list with exactly 60 values, from columns 9-68 and 69-128;
     * getWriteData uses the first 60 and pads shorter lists with 0.0.
     */
    private List<Double> mHcA;
    private List<Double> mHcP;
    private int mHcT;
    /**
     * Used instead of mLongitude for the time-zone lookup in getWriteData, while mLongitude is the
     * value encoded into the bytes.
     */
    private final double mLongitudeApp;
    private final String mCountry;
    private final String mArea;

    public static List<Port60ComponentTideInfo> load(Context context) {
        List<Port60ComponentTideInfo> portList = null;
        com.dradania.casiolib.util.FileReader tf = null;
        try {
            tf = FileReader.createFromAssets(context, FILE_NAME);
            portList = load(tf);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // tf is still null if createFromAssets itself threw, so there is nothing to close.
            if (tf != null) {
                tf.close();
            }
        }
        // portList stays null when opening or parsing throws IOException, so callers get an empty
        // list instead of null.
        if (portList == null) {
            portList = Collections.emptyList();
        }
        return portList;
    }

    private static List<Port60ComponentTideInfo> load(FileReader tf) throws IOException {
        List<Port60ComponentTideInfo> portList = new ArrayList<>();
        boolean isHeader = true;
        while (true) {
            String line = tf.readLine();
            if (line == null) {
                break;
            }
            if (isHeader) {
                isHeader = false;
                continue;
            }

            // Merge quoted fields that contain commas back into a single value
            String[] organizeTempValues = line.split(",", -1);
            // The split limit of -1 keeps trailing empty fields, so a row ending in commas still
            // yields its full column count. Example: the row 1,2,"Port, Name",3 splits into 1 | 2
            // | "Port | Name" | 3. At i=2 the closing field is j=3 and both quotes are stripped.
            // One merge makes "Port, Name", 3 shifts left and the last slot becomes null, so the
            // array keeps its length.
            for (int i = 0; i < organizeTempValues.length; i++) {
                if (organizeTempValues[i] == null) {
                    continue;
                }
                if (organizeTempValues[i].startsWith("\"")) {
                    // A field longer than one character that both starts and ends with a quote
                    // closes itself (j = i), so only its quotes are stripped. Otherwise the search
                    // for the closing field starts at the next one.
                    for (int j = (organizeTempValues[i].length() > 1 && organizeTempValues[i].endsWith("\"")) ? i : i + 1; j < organizeTempValues.length; j++) {
                        if (organizeTempValues[j] == null) {
                            continue;
                        }
                        if (organizeTempValues[j].endsWith("\"")) {
                            organizeTempValues[i] = organizeTempValues[i].substring(1);
                            organizeTempValues[j] = organizeTempValues[j].substring(0, organizeTempValues[j].length() - 1);
                            // Each pass appends neighbour i+1 to field i and shifts the rest left
                            // one slot, so j-i passes consume every field up to the closing one.
                            for (int k = i; k < j; k++) {
                                organizeTempValues[i] += "," + organizeTempValues[i + 1];
                                if (i + 1 < organizeTempValues.length) {
                                    System.arraycopy(organizeTempValues, i + 2, organizeTempValues, i + 1, organizeTempValues.length - (i + 2));
                                    organizeTempValues[organizeTempValues.length - 1] = null;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // The length is the raw split count, unchanged by merging, and the nulls left by
            // merges sit at the end. 133 covers columns 0 through 132, which are read below.
            if (organizeTempValues.length < 133) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            Log.d(Log.Tag.OTHER, "values.length:" + organizeTempValues.length);
            String str_listNo = organizeTempValues[0];
            String str_id = organizeTempValues[1];
            String portName = organizeTempValues[2];
            String str_latitude = organizeTempValues[3];
            String str_longitude = organizeTempValues[4];
            String str_z0 = organizeTempValues[5];
            // Columns 6 and 7 are not read.
            String graphPattern = organizeTempValues[8];
            List<String> hca = new ArrayList<>();
            // Columns 9-68 hold the 60 HcA values and columns 69-128 hold the 60 HcP values.
            for (int i = 9; i < 69; i++) {
                hca.add(organizeTempValues[i]);
            }
            List<String> hcp = new ArrayList<>();
            for (int i = 69; i < 129; i++) {
                hcp.add(organizeTempValues[i]);
            }
            String str_hct = organizeTempValues[129];
            String str_longitudeApp = organizeTempValues[130];
            String country = organizeTempValues[131];
            String area = organizeTempValues[132];

            // If any number in a row fails to parse, that row is dropped with a warning and
            // reading continues with the next line.
            try {
                int listNo = Integer.parseInt(str_listNo);
                int id = Integer.parseInt(str_id);
                double latitude = Double.parseDouble(str_latitude);
                double longitude = Double.parseDouble(str_longitude);
                double z0 = Double.parseDouble(str_z0);
                List<Double> a = new ArrayList<>();
                for (String a1 : hca) {
                    a.add(Double.parseDouble(a1));
                }
                List<Double> p = new ArrayList<>();
                for (String p1 : hcp) {
                    p.add(Double.parseDouble(p1));
                }
                int hct = Integer.parseInt(str_hct);
                double longitudeApp = Double.parseDouble(str_longitudeApp);
                portList.add(new Port60ComponentTideInfo(listNo, id, portName, latitude, longitude, z0, graphPattern, a, p, hct, longitudeApp, country, area));
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        return portList;
    }

    private Port60ComponentTideInfo(int anListNo, int anId, String aPortName, double aLatitude, double aLongitude,
                                    double anZ0, String aGraphPattern, List<Double> anHcA, List<Double> anHcP, int anHcT, double aLongitudeApp, String aCountry, String aArea) {
        mListNo = anListNo;
        mId = anId;
        mPortName = aPortName;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mZ0 = anZ0;
        mGraphPattern = aGraphPattern;
        mHcA = anHcA;
        mHcP = anHcP;
        mHcT = anHcT;
        mLongitudeApp = aLongitudeApp;
        mCountry = aCountry;
        mArea = aArea;
    }

    public String getArea() {
        return mArea;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getGraphPattern() {
        return mGraphPattern;
    }

    public int getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public int getListNo() {
        return mListNo;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLongitudeApp() {
        return mLongitudeApp;
    }

    public String getPortName() {
        return mPortName;
    }

    /**
     * Returns the list given to the constructor, not a copy, so a caller's changes show up in
     * getWriteData.
     */
    public List<Double> getValue_HcA() {
        return mHcA;
    }

    public List<Double> getValue_HcP() {
        return mHcP;
    }

    public int getValue_HcT() {
        return mHcT;
    }

    /**
     * Layout, with multi-byte values little-endian: 1 list number, 18 name bytes, latitude,
     * longitude, 3 zone bytes, z0, 2 pattern bytes, 60 HcA doubles, 60 HcP doubles and 1 HcT. That
     * totals 1+18+8+8+3+8+2+480+480+1 = 1009, which fills the array exactly.
     */
    public byte[] getWriteData(Context context, CasioLibUtil.DeviceType deviceType) {
        int size = 1009;
        byte[] bytes = new byte[size];
        int pos = 0;
        DstIdData tempDstIdData = DstIdData.load(context, deviceType);
        // The zone lookup uses mLongitudeApp, while the bytes below carry mLongitude.
        CityInfo tempCityInfo = CityInfo.createCityInfoFromTzLib(null, mLatitude, mLongitudeApp, tempDstIdData);

        // Only the low 8 bits survive this cast, and the same holds for HcT at the end.
        bytes[pos++] = (byte) mListNo;
        byte[] portNameBytes = CasioLibUtil.getBytes(mPortName, 18);
        System.arraycopy(portNameBytes, 0, bytes, pos, portNameBytes.length);
        // pos advances a fixed 18 bytes whatever length getBytes returned, which keeps every later
        // offset fixed.
        pos += 18;
        byte[] latitudeBytes = (ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).putDouble(mLatitude).array();
        System.arraycopy(latitudeBytes, 0, bytes, pos, latitudeBytes.length);
        pos += 8;
        byte[] longitudeBytes = (ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).putDouble(mLongitude).array();
        System.arraycopy(longitudeBytes, 0, bytes, pos, longitudeBytes.length);
        pos += 8;

        // The time zone and DST difference are stored divided by 15 with integer division, e.g.
        // 540 becomes 36 and -300 becomes -20.
        bytes[pos++] = (byte) (tempCityInfo.getTimeZone(null) / 15);
        bytes[pos++] = (byte) (tempCityInfo.getDstDiff(null) / 15);
        bytes[pos++] = (byte) tempCityInfo.getDstRule(null);
        byte[] z0Bytes = (ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).putDouble(mZ0).array();
        System.arraycopy(z0Bytes, 0, bytes, pos, z0Bytes.length);
        pos += 8;
        int temp = 0;
        // Letters A-I map to digits 1-9 before parsing, e.g. "AB" becomes 12 and is written as
        // 0x0C then 0x00. An empty or null pattern writes 0.
        if (!TextUtils.isEmpty(this.mGraphPattern)) {
            String tempStr = this.mGraphPattern.replace("A", "1");
            tempStr = tempStr.replace("B", "2");
            tempStr = tempStr.replace("C", "3");
            tempStr = tempStr.replace("D", "4");
            tempStr = tempStr.replace("E", "5");
            tempStr = tempStr.replace("F", "6");
            tempStr = tempStr.replace("G", "7");
            tempStr = tempStr.replace("H", "8");
            tempStr = tempStr.replace("I", "9");
            temp = Integer.parseInt(tempStr);
        }
        bytes[pos++] = (byte) (temp & 0xff);
        bytes[pos++] = (byte) ((temp >> 8) & 0xff);

        // Entries past the list's size stay 0.0 and entries past 60 are ignored, so each table
        // always takes 480 bytes.
        double[] tempDoubleValues = new double[60];
        for (int i = 0; i < tempDoubleValues.length; i++) {
            if (i < mHcA.size()) {
                tempDoubleValues[i] = mHcA.get(i);
            }
            byte[] tmpBytes = (ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).putDouble(tempDoubleValues[i]).array();
            System.arraycopy(tmpBytes, 0, bytes, pos, tmpBytes.length);
            pos += 8;
        }

        // A fresh array is needed so that leftover HcA values never pad the HcP table.
        tempDoubleValues = new double[60];
        for (int i = 0; i < tempDoubleValues.length; i++) {
            if (i < mHcP.size()) {
                tempDoubleValues[i] = mHcP.get(i);
            }
            byte[] tmpBytes = (ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).putDouble(tempDoubleValues[i]).array();
            System.arraycopy(tmpBytes, 0, bytes, pos, tmpBytes.length);
            pos += 8;
        }

        // This is the final byte, at offset 1008.
        bytes[pos] = (byte) mHcT;
        return bytes;
    }

    public double getZ0() {
        return mZ0;
    }
}
