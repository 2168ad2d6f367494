/*
 * Reads a JSON file cached under the app's files directory in airdata/lle, whose parallel arrays
 * hold names, hex-encoded contents, lengths and timestamps for the files of the systems listed in
 * LLEDataType. getLLEData holds DATA_LOCK, checks the expiration time kept in preferences, wipes
 * the folder once it has passed, and otherwise decodes the requested entry into bytes. The list
 * getters and getLLEDataTime reread the same file on every call, without the lock or the expiry
 * check. setLLEDataTransferTime copies the GPS entry's timestamp into preferences, keyed by
 * Bluetooth device name.
 */
package com.dradania.casiolib.airdata.lle;

import android.content.Context;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLEData {
    /**
     * lle_s_{yyyy}_{MMdd}形式の発効日
     */
    private static final String LLE_S_DATE_FORMAT = "'lle_s'_yyyy_MMdd";
    /**
     * The quotes make lle_s literal text rather than pattern letters; the static block sets its
     * zone to UTC, so the formatted day does not depend on the device's zone.
     */
    private static final SimpleDateFormat SDF_LLE_FILE_NAME_PREFIX =
            new SimpleDateFormat(LLE_S_DATE_FORMAT, Locale.ENGLISH);
    static final String LLE_JSON_FILE_NAME = "getLLETextWatch.json";
    /**
     * Json内arrayキー名
     */
    private static final String LLE_JSON_KEY_FILE_CONTENTS = "filecontents";
    private static final String LLE_JSON_KEY_FILE_LENGTHS = "filelengths";
    private static final String LLE_JSON_KEY_FILE_NAMES = "filenames";
    private static final String LLE_JSON_KEY_FILE_TIMESTAMPS = "filetimestamps";
    /**
     * Package-private so other classes in this package can synchronize on the same monitor; here
     * it guards the folder delete and the read inside getLLEData.
     */
    static final Object DATA_LOCK;
    private static final String FOLDER_NAME = "lle";
    static {
        SDF_LLE_FILE_NAME_PREFIX.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        DATA_LOCK = new Object();
    }

    private LLEData() {
    }

    /**
     * Returns true while the data is still usable, and also when no positive expiration is stored.
     * Example: expiration 1000 and device time 999 gives true; device time 1000 gives false and
     * deletes all data as a side effect.
     */
    private static boolean checkOver3Days(final Context context) {
        boolean ret = true;
        long expirationTime = CasioLibPrefs.getLLEDataExpirationTime(context);
        if (expirationTime > 0) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(expirationTime);
            calendar1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(TimeCorrectInfo.getDeviceCurrentTimeMillis());
            calendar2.setTimeZone(TimeZone.getTimeZone("UTC"));
            // before() compares the instants in milliseconds, so the UTC zones set above do not
            // change the result.
            ret = calendar2.before(calendar1);
        }
        if (!ret) {
            // Callers may already hold DATA_LOCK; Java monitors are reentrant, so the nested
            // synchronized in deleteAllData does not block.
            deleteAllData(context);
        }
        return ret;
    }

    public static void deleteAllData(final Context context) {
        Log.d(Log.Tag.OTHER, "LLEData deleteAllData()");
        synchronized (DATA_LOCK) {
            CasioLibUtil.deleteFile(getDir(context));
        }
    }

    public static File getDir(final Context context) {
        return new File(new File(context.getFilesDir(), "airdata"), FOLDER_NAME);
    }

    /**
     * Returns null when the data has expired, the file is missing or unreadable, the type's name
     * is absent, the contents array is too short, or any token fails to parse. filenames[i] pairs
     * with filecontents[i] by position.
     */
    public static byte[] getLLEData(final Context context, final LLEDataType type) {
        byte[] byteArray = null;
        synchronized (DATA_LOCK) {
            boolean over3Days = checkOver3Days(context);
            if (over3Days) {
                JSONObject hashJsonObject = getLLEJsonObject(context);
                if (hashJsonObject != null) {
                    try {
                        List<String> fileNames = new ArrayList<>();
                        JSONArray filenames = hashJsonObject.getJSONArray(LLE_JSON_KEY_FILE_NAMES);
                        for (int i = 0, len = filenames.length(); i < len; i++) {
                            fileNames.add(filenames.getString(i));
                        }
                        int index = fileNames.indexOf(type.getFilename());
                        if (index >= 0) {
                            JSONArray filecontents = hashJsonObject.getJSONArray(LLE_JSON_KEY_FILE_CONTENTS);
                            // Guards against a contents array shorter than the names array, which
                            // would make getString throw.
                            if (filecontents.length() >= index + 1) {
                                List<Byte> byteList = new ArrayList<>();
                                String fileProperties= filecontents.getString(index);
                                // A limit of 0 drops trailing empty strings, but a leading or
                                // doubled space still yields an empty token whose parse throws.
                                // byteArray is only set after the loop, so the result stays null.
                                String[] perFilecontentsProperties= fileProperties.split(" ", 0);
                                for (String perFilecontentsProperty : perFilecontentsProperties) {
                                    // Parsed as base 16, and the cast keeps the low 8 bits: "1a"
                                    // gives 26, "ff" gives 255 and then -1, and "100" gives 0.
                                    byteList.add((byte) Integer.parseInt(perFilecontentsProperty, 0x10));
                                }
                                // A contents string made only of spaces splits into no tokens, so
                                // nothing is allocated and null is returned.
                                if (!byteList.isEmpty()) {
                                    byteArray = new byte[byteList.size()];
                                    for (int i = 0; i < byteArray.length; i++) {
                                        byteArray[i] = byteList.get(i);
                                    }
                                }
                            }
                        }
                    }
                    catch (JSONException | NumberFormatException ex) {
                        Log.w(Log.Tag.FILE, "catch:", ex);
                    }
                }
            }
        }
        return byteArray;
    }

    /**
     * Pairs names with timestamps by index and returns the timestamp of the GPS entry. It returns
     * "" when the two arrays differ in length or no GPS entry exists; for example, 5 names and 4
     * timestamps give "".
     */
    public static String getLLEDataTime(final Context context) {
        List<String> fileNames = getLLEFileName(context);
        List<String> mLLEFileTimestampList = getLLEFileTimeStamps(context);
        if (!(fileNames == null || mLLEFileTimestampList == null)) {
            String gpsFileName = LLEData.LLEDataType.GPS.getFilename();
            if (fileNames.size() == mLLEFileTimestampList.size()) {
                for (int i = 0;i < fileNames.size() && i < mLLEFileTimestampList.size();i++) {
                    if (fileNames.get(i).equals(gpsFileName)) {
                        return (mLLEFileTimestampList.get(i));
                    }
                }
            }
        }
        return ("");
    }

    public static String getLLEDataTransferTime(final Context context, final String bluetoothDeviceName) {
        return (CasioLibPrefs.getLLEDataTransferTime(context, bluetoothDeviceName));
    }

    /**
     * Returns an empty list when the file is missing or unparseable. If an element fails part way,
     * the names collected before it are still returned.
     */
    public static List<String> getLLEFileName(final Context context) {
        List<String> fileNames = new ArrayList<>();
        JSONObject hashJsonObject = getLLEJsonObject(context);
        if (hashJsonObject != null) {
             try {
                 JSONArray filenames = hashJsonObject.getJSONArray(LLE_JSON_KEY_FILE_NAMES);
                 for (int i=0,len=filenames.length();i<len;i++) {
                     fileNames.add(filenames.getString(i));
                 }
             }
             catch (JSONException ex) {
                 Log.w(Log.Tag.FILE, "catch:", ex);
             }
         }
        return (fileNames);
    }

    public static List<String> getLLEFileTimeStamps(final Context context) {
        List<String> fileTimestamps = new ArrayList<>();
        JSONObject hashJsonObject = getLLEJsonObject(context);
        if (hashJsonObject != null) {
            try {
                JSONArray llefiletimestamps = hashJsonObject.getJSONArray(LLE_JSON_KEY_FILE_TIMESTAMPS);
                for (int i=0,len=llefiletimestamps.length();i<len;i++) {
                    fileTimestamps.add(llefiletimestamps.getString(i));
                }
            }
            catch (JSONException ex) {
                Log.w(Log.Tag.FILE, "catch:", ex);
            }
        }
        return (fileTimestamps);
    }

    /**
     * org.json's getInt also accepts numeric strings and truncates doubles. A failing element ends
     * the loop and keeps the earlier values.
     */
    public static List<Integer> getLLEFilelengths(final Context context) {
        List<Integer> filelengths = new ArrayList<>();
        JSONObject hashJsonObject = getLLEJsonObject(context);
        if (hashJsonObject != null) {
            try {
                JSONArray llefilelengths = hashJsonObject.getJSONArray(LLE_JSON_KEY_FILE_LENGTHS);
                for (int i=0,len=llefilelengths.length();i<len;i++) {
                    filelengths.add(Integer.valueOf(llefilelengths.getInt(i)));
                }
            }
            catch (JSONException ex) {
                Log.w(Log.Tag.FILE, "catch:", ex);
            }
        }
        return (filelengths);
    }

    public static File getLLEJsonFile(final Context context) {
        return new File(getDir(context), LLE_JSON_FILE_NAME);
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates because newlines between
     * tokens are only whitespace. Any failure, including malformed JSON, is logged and yields
     * null. The reader is closed in every case.
     */
    private static JSONObject getLLEJsonObject(final Context context) {
        FileReader fr = null;
        try {
            File getLLEFile = getLLEJsonFile(context);
            if (!getLLEFile.exists()) {
                return null;
            }

            StringBuilder stringBuilder = new StringBuilder();
            fr = FileReader.createFromFile(getLLEFile);
            String one_line;
            while ((one_line = fr.readLine()) != null) {
                stringBuilder.append(one_line);
            }
            return new JSONObject(stringBuilder.toString());
        }
        catch (Exception ex) {
            Log.w(Log.Tag.FILE, "catch:", ex);
            return null;
        }
        finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    public static void setLLEDataTransferTime(final Context context,
                                              final String bluetoothDeviceName) {
        // An empty timestamp leaves any value already stored for this device unchanged.
        String strTimestamp = getLLEDataTime(context);
        if (!strTimestamp.isEmpty()) {
            CasioLibPrefs.setLLEDataTransferTime(context, bluetoothDeviceName, strTimestamp);
        }
    }

    /**
     * Each constant's file name must equal an entry in the JSON's filenames array for getLLEData
     * to find its contents.
     */
    public enum LLEDataType {
        /**
         * Beidou <Beidouのファイル名>
         */
        BEIDOU("lle_bds.lle"),
        /**
         * Galileo <Galileoのファイル名>
         */
        GALILEO("lle_gal.lle"),
        /**
         * Glonass <Glonassのファイル名>
         */
        GLONASS("lle_glo.lle"),
        /**
         * GPS <GPSのファイル名>
         */
        GPS("lle_gps.lle"),
        /**
         * QZSS <QZSSのファイル名>
         */
        QZSS("lle_qzss.lle");

        private final String mFilename;

        LLEDataType(final String filename) {
            mFilename = filename;
        }

        public String getFilename() {
            return mFilename;
        }

    }
}
