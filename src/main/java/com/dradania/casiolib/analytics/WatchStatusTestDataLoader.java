/*
 * Loads watch status test rows, a day offset, a set-time count and a charge power, from a
 * comma-separated file in external storage and merges them into the status records stored for one
 * Bluetooth device. load calls the context overload to open the file; the parsing overload turns
 * each row after the header into a StatusInfo dated that many days before the current UTC time.
 * load then clears the watch status data on every stored record, overwrites or appends by date,
 * and writes the whole list back.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.SneakyThrows;

public class WatchStatusTestDataLoader {

    private static final int INDEX_BEFORE_DATE = 0;
    private static final int INDEX_SET_TIME_COUNT = 1;
    private static final int INDEX_CHARGE_POWER = 2;
    private static final int MIN_LENGTH = 3;

    @SneakyThrows
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {
        String fileName = context.getString(R.string.watch_status_test_file_name);
        // Unlike the other loaders here, the file is looked up in the external storage root rather
        // than the app's files directory.
        final File file = new File(Environment.getExternalStorageDirectory(), fileName);

        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
            return null;
        }

        FileReader r = null;
        try {
            r = FileReader.createFromFile(file);
            return loadTestData(r);

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (r != null) r.close();
        }

        return null;
    }

    /**
     * Skips the header; lines with a malformed number or a negative offset are logged and dropped,
     * the rest become StatusInfo objects in file order.
     */
    private static List<WatchInfo.StatusInfo> loadTestData(FileReader r) throws IOException {
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        Calendar currentCalendar = TimeCorrectInfo.getInstance().currentCalendarUTC();
        boolean firstLine = true;
        String line;

        while ((line = r.readLine()) != null) {
            // the first line is a header
            if (firstLine) {
                firstLine = false;
                continue;
            }

            String[] strings = line.split(",");
            // split drops trailing empty fields, so padding with nulls keeps every column index
            // readable; TextUtils.isEmpty treats null as empty.
            if (strings.length < MIN_LENGTH) strings = Arrays.copyOf(strings, MIN_LENGTH);

            String beforeDateString = strings[INDEX_BEFORE_DATE];
            String setTimeCountString = strings[INDEX_SET_TIME_COUNT];
            String chargePowerString = strings[INDEX_CHARGE_POWER];

            try {
                int beforeDate = Integer.parseInt(beforeDateString);
                // An empty set-time count becomes 0 and an empty charge power -1; both are set
                // unconditionally below, so -1 is stored as is.
                int setTimeCount = TextUtils.isEmpty(setTimeCountString) ? 0 : Integer.parseInt(setTimeCountString);
                int chargePower = TextUtils.isEmpty(chargePowerString) ? -1 : Integer.parseInt(chargePowerString);

                if (beforeDate < 0) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                // Cloned so the shared base is unchanged; offset 1 gives yesterday's date in UTC.
                Calendar calendar = (Calendar) currentCalendar.clone();
                calendar.add(Calendar.DAY_OF_MONTH, beforeDate * -1);

                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());

                WatchInfo.StatusInfo statusInfo = new WatchInfo.StatusInfo(date);
                statusInfo.setSetTimeCount(setTimeCount);
                statusInfo.setChargePower(chargePower);

                list.add(statusInfo);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return list;
    }

    private WatchStatusTestDataLoader() { }

    /**
     * Returns false only when no list was read; otherwise saves and returns true.
     */
    public static boolean load(Context context, BluetoothDevice device) {
        List<WatchInfo.StatusInfo> list = loadTestData(context);
        if (list == null) return false;

        final CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        List<WatchInfo.StatusInfo> newList = helper.getWatchStatusList(device, 0, Integer.MAX_VALUE);

        // Clearing first means stored dates missing from the file lose their old watch status
        // data.
        for (WatchInfo.StatusInfo item : newList) {
            item.clearWatchStatusData();
        }

        // Matches by date; unmatched rows are appended, so with duplicate dates in the file the
        // last row's values remain.
        for (WatchInfo.StatusInfo item : list) {
            WatchInfo.StatusInfo oldItem = null;
            for (WatchInfo.StatusInfo info : newList) {
                if (item.getDate() == info.getDate()) {
                    oldItem = info;
                    break;
                }
            }

            if(oldItem == null) {
                newList.add(item);
            } else {
                oldItem.setSetTimeCount(item.getSetTimeCount());
                oldItem.setChargePower(item.getChargePower());
            }

        }

        helper.insertOrUpdateWatchStatusList(device, newList);

        return true;
    }
}
