/*
 * Stores the downloaded CEP payload as one JSON file in airdata/cep under the app's files
 * directory, and reads it back. getCEPData first runs the validity check, which deletes the whole
 * folder once the data is stale. It then turns the "filecontents" strings of space-separated hex
 * into one byte array. The validity test uses the stored expiration time when it is positive, and
 * otherwise looks for a "filenames" entry from today's UTC date. DATA_LOCK is shared with the
 * download worker, which swaps the file under the same lock.
 */
package com.dradania.casiolib.airdata.cep;

import static com.dradania.casiolib.util.Log.Tag.FILE;
import static com.dradania.casiolib.util.Log.Tag.OTHER;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

/**
 * CEP data.
 */
public class CEPData {

    // CEPデータ保存フォルダ名
    private static final String FOLDER_NAME = "cep";

    // CEPファイル名Prefix
    private static final SimpleDateFormat SDF_CEP_FILE_NAME_PREFIX = new SimpleDateFormat("'cep_s'_yyyy_MMdd", Locale.ENGLISH);

    static {
        // The prefix is formatted in the common UTC zone, so it matches file names from the
        // current UTC day rather than the device's local day.
        SDF_CEP_FILE_NAME_PREFIX.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    // CEP JSONのファイル名一覧リスト キー名
    private static final String CEP_JSON_KEY_FILE_NAMES = "filenames";
    // CEP JSONのファイル内容リスト キー名
    private static final String CEP_JSON_KEY_FILE_CONTENTS = "filecontents";
    // CEP JSONファイル名
    /* package */ static final String CEP_JSON_FILE_NAME = "getAssistTextWatch.json";


    // CEP Data Lock
    /* package */ static final Object DATA_LOCK = new Object();

    private CEPData() {
        // do nothing
    }

    /**
     * CEPデータ1週間有効期限チェック
     *
     * @param context the context
     * @return true:1週間以内.
     */
    private static boolean checkOver1Week(@NonNull Context context) {
        // Returns true while the data is still usable, and deletes all stored data whenever it
        // returns false. A stored value of 0 or less means no expiration was recorded, so the
        // file-name check in the else branch is used instead.
        long expiredTime = CasioLibPrefs.getCEPDataExpirationTime(context);
        if (expiredTime > 0) {
            // CEPデータの日時 生成
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(expiredTime);

            // 現在日時 生成
            Calendar current = Calendar.getInstance();
            current.setTimeInMillis((TimeCorrectInfo.getDeviceCurrentTimeMillis()));
            current.setTimeZone(TimeZone.getTimeZone("UTC"));
            // before() compares instants, so the zone change above does not alter the result; a
            // current time equal to the expiry counts as expired.
            boolean isOk = current.before(calendar);
            if (!isOk) {
                deleteAllData(context);
            }
            return isOk;
        }
        else {
            // Fallback: the data counts as valid only if some listed name starts with today's UTC
            // prefix, that is "cep_s_" plus the year, an underscore, the month and the day. A
            // missing file or an empty name list gives no match, so the data is deleted.
            String expectFolderName = SDF_CEP_FILE_NAME_PREFIX.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime());
            boolean isOk = false;
            for (String name : getCEPFileNames(context)) {
                if (name.startsWith(expectFolderName)) {
                    isOk = true;
                    break;
                }
            }
            if (!isOk) {
                deleteAllData(context);
            }
            return isOk;
        }

    }

    /**
     * Delete all data.
     *
     * @param context the context
     */
    public static void deleteAllData(@NonNull Context context) {
        Log.d(OTHER, "CEPData deleteAllData()");
        // Held so a delete cannot interleave with the worker's delete-and-rename swap; the monitor
        // is reentrant, so getCEPData can reach this while already holding it.
        synchronized (DATA_LOCK) {
            CasioLibUtil.deleteFile(getDir(context));
        }
    }

    /**
     * CEPデータ取得メソッド
     *
     * @param context the context
     * @return CEPデータ
     */
    @Nullable
    public static byte[] getCEPData(@NonNull Context context) {
        // The whole check-then-read runs under DATA_LOCK, so the file cannot be replaced between
        // validation and parsing.
        synchronized (DATA_LOCK) {
            // 1週間有効期限チェック
            if (!checkOver1Week(context)) {
                return null;
            }

            byte[] bytes = null;
            JSONObject jsonObject = getCEPJsonObject(context);
            if (jsonObject != null) {
                try {
                    ArrayList<Byte> bytesList = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_CONTENTS);
                    for (int i = 0, max = jsonArray.length(); i < max; i++) {
                        // Each array element is a string of hex tokens separated by single spaces,
                        // and every token becomes one byte: "0A FF" gives 10 and 255, and the cast
                        // stores 255 as -1. A non-hex token throws, the exception is logged, and
                        // null is returned because bytes is assigned only after the full list is
                        // built.
                        for (String hexString : jsonArray.getString(i).split(" ")) {
                            bytesList.add((byte) Integer.parseInt(hexString, 16));
                        }
                    }

                    // An empty token list leaves bytes null, so callers get null both for no data
                    // and for a failure.
                    if (!bytesList.isEmpty()) {
                        int max = bytesList.size();
                        bytes = new byte[max];
                        for (int i = 0; i < max; i++) {
                            bytes[i] = bytesList.get(i);
                        }
                    }
                } catch (Exception e) {
                    Log.w(FILE, "catch:", e);
                }
            }
            return bytes;
        }
    }

    /**
     * CEPファイル名一覧取得メソッド
     *
     * @param context the context
     * @return CEPファイル名一覧
     */
    @NonNull
    public static List<String> getCEPFileNames(@NonNull Context context) {
        // Takes no lock itself; returns an empty list when the file is missing or unparsable, or
        // has no "filenames" array.
        List<String> fileNames = new ArrayList<>();
        JSONObject jsonObject = getCEPJsonObject(context);
        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_NAMES);
                for (int i = 0, max = jsonArray.length(); i < max; i++) {
                    fileNames.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Log.w(FILE, "catch:", e);
            }
        }

        return fileNames;
    }

    /**
     * Gets CEP json file.
     *
     * @param context the context
     * @return the CEP json file
     */
    @NonNull
    public static File getCEPJsonFile(@NonNull Context context) {
        return new File(getDir(context), CEP_JSON_FILE_NAME);
    }

    @Nullable
    private static JSONObject getCEPJsonObject(@NonNull Context context) {
        // Stays null when the file does not exist or when any read or parse step throws; a reader
        // that was opened is closed in both cases.
        JSONObject jsonObject = null;
        FileReader reader = null;
        try {
            File file = getCEPJsonFile(context);
            if (file.exists()) {
                StringBuilder body = new StringBuilder();
                reader = FileReader.createFromFile(file);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are appended without separators, so any line breaks in the file are
                    // dropped before parsing.
                    body.append(line);
                }
                jsonObject = new JSONObject(body.toString());
            }
        }
        catch (Exception e) {
            Log.w(FILE, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return jsonObject;
    }

    /**
     * Gets dir.
     *
     * @param context the context
     * @return the dir
     */
    @NonNull
    public static File getDir(@NonNull Context context) {
        // Resolves to airdata/cep under the files directory; the worker puts its temporary folder
        // beside it, under airdata.
        return new File(new File(context.getFilesDir(), "airdata"), FOLDER_NAME);
    }
}
