/*
 * Loads digital attention test rows from a comma-separated file in the app's private files
 * directory and merges them into the status records stored for one Bluetooth device. The public
 * load calls the context overload, which opens the file and passes the reader to the parsing
 * overload. Each parsed row becomes a StatusInfo whose date is counted back in days from the
 * current UTC time. load then fetches the device's stored statuses, clears their digital attention
 * data, overlays the parsed rows by date and writes the whole list back.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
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

public class DigitalAttentionTestDataLoader {

    /**
     * Column positions in each CSV row; MIN_LENGTH is the column count a short row is padded to,
     * so every index below it can be read.
     */
    private static final int INDEX_BEFORE_DATE = 0;
    private static final int INDEX_CHARGE_POWER = 1;
    private static final int INDEX_BATTERY_PEAK = 2;
    private static final int INDEX_SLEEP_TIME = 3;
    private static final int INDEX_GPS_TIME_PLACE_GET_COUNT = 4;
    private static final int INDEX_AUTO_HAND_SET_HOUR = 5;
    private static final int INDEX_AUTO_HAND_SET_MINUTE = 6;
    private static final int INDEX_AUTO_HAND_SET_SECOND = 7;
    private static final int MIN_LENGTH = 8;

    @SneakyThrows
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {
        String fileName = context.getString(R.string.digital_attention_test_file_name);
        final File file = new File(context.getFilesDir(), fileName);

        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
            return null;
        }

        // Logged as soon as the file exists, before it is opened or parsed.
        Log.w(Log.Tag.OTHER, "[DA] SUCCESSED READ FILE: " + file.getAbsolutePath());

        FileReader r = null;
        try {
            r = FileReader.createFromFile(file);
            return loadTestData(r);

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The finally block closes the reader whether parsing returned a list or threw.
            if (r != null) r.close();
        }

        return null;
    }

    /**
     * Skips the header line and turns each later line into a StatusInfo; a line whose numbers fail
     * to parse or whose day offset is negative is logged and dropped, so the list holds only
     * usable rows in file order.
     */
    private static List<WatchInfo.StatusInfo> loadTestData(FileReader r) throws IOException {
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        // The base time is read once, so every row is offset from the same instant.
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
            // String.split drops trailing empty fields, so "3,10" gives two elements; padding with
            // nulls makes the missing columns readable, and TextUtils.isEmpty treats null as
            // empty.
            if (strings.length < MIN_LENGTH) strings = Arrays.copyOf(strings, MIN_LENGTH);

            String beforeDateString = strings[INDEX_BEFORE_DATE];
            String chargePowerString = strings[INDEX_CHARGE_POWER];
            String batteryPeakString = strings[INDEX_BATTERY_PEAK];
            String sleepTimeString = strings[INDEX_SLEEP_TIME];
            String gpsCountString = strings[INDEX_GPS_TIME_PLACE_GET_COUNT];
            String autoHandSetHourString = strings[INDEX_AUTO_HAND_SET_HOUR];
            String autoHandSetMinuteString = strings[INDEX_AUTO_HAND_SET_MINUTE];
            String autoHandSetSecondString = strings[INDEX_AUTO_HAND_SET_SECOND];

            try {
                // The day offset is required: an empty or null column makes parseInt throw
                // NumberFormatException, which drops the row in the catch below.
                int beforeDate = Integer.parseInt(beforeDateString);
                // -1 marks an empty optional column so its setter is skipped below.
                int chargePower = TextUtils.isEmpty(chargePowerString) ? -1 : Integer.parseInt(chargePowerString);
                int batteryPeak = TextUtils.isEmpty(batteryPeakString) ? -1 : Integer.parseInt(batteryPeakString);
                int sleepTime = TextUtils.isEmpty(sleepTimeString) ? -1 : Integer.parseInt(sleepTimeString);
                int gpsCount = TextUtils.isEmpty(gpsCountString) ? -1 : Integer.parseInt(gpsCountString);

                if (beforeDate < 0) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                // Cloned so the shared base stays unchanged; an offset of 2 gives a calendar two
                // days before now in UTC.
                Calendar calendar = (Calendar) currentCalendar.clone();
                calendar.add(Calendar.DAY_OF_MONTH, beforeDate * -1);

                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());

                WatchInfo.StatusInfo statusInfo = new WatchInfo.StatusInfo(date);
                if (chargePower >= 0) statusInfo.setChargePowerDa(chargePower);
                if (batteryPeak >= 0) statusInfo.setBatteryPeak(batteryPeak);
                if (sleepTime >= 0) statusInfo.setSleepTime(sleepTime);
                if (gpsCount >= 0) statusInfo.setGpsTimePlaceGetCount(gpsCount);

                // One bit per non-empty hand column, hour 4, minute 2, second 1; only presence
                // counts, so hour and second filled with minute empty gives 5.
                int handFlag = 0;
                if (!TextUtils.isEmpty(autoHandSetHourString)) handFlag |= (1 << 2);
                if (!TextUtils.isEmpty(autoHandSetMinuteString)) handFlag |= (1 << 1);
                if (!TextUtils.isEmpty(autoHandSetSecondString)) handFlag |= (1 << 0);
                statusInfo.setAutoHandSetHands(handFlag);

                list.add(statusInfo);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return list;
    }

    private DigitalAttentionTestDataLoader() { }

    /**
     * Returns false only when no list could be read; an empty list is still written back and
     * returns true.
     */
    public static boolean load(Context context, BluetoothDevice device) {
        List<WatchInfo.StatusInfo> list = loadTestData(context);
        if (list == null) return false;

        final CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        List<WatchInfo.StatusInfo> newList = helper.getWatchStatusList(device, 0, Integer.MAX_VALUE);

        // Clearing every stored record first means dates missing from the file lose their old
        // digital attention data when the list is saved.
        for (WatchInfo.StatusInfo item : newList) {
            item.clearDigitalAttentionData();
        }

        // Matches by date with a linear search; an unmatched row is appended, so a later row with
        // the same date finds it and overwrites it, and the last such row wins.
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
                // All five fields are copied, including ones the row left unset, so the stored
                // record takes whatever the parsed object holds for them.
                oldItem.setChargePowerDa(item.getChargePowerDa());
                oldItem.setBatteryPeak(item.getBatteryPeak());
                oldItem.setSleepTime(item.getSleepTime());
                oldItem.setGpsTimePlaceGetCount(item.getGpsTimePlaceGetCount());
                oldItem.setAutoHandSetHands(item.getAutoHandSetHands());
            }

        }

        // The whole merged list, old dates and new, is written in one call.
        helper.insertOrUpdateWatchStatusList(device, newList);

        return true;
    }
}
