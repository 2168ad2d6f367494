/*
 * Loads self-check test rows from a comma-separated file in the app's private files directory and
 * merges them into the status records stored for one Bluetooth device. load calls the context
 * overload to open the file, which hands its reader to the parsing overload; every row after the
 * header yields a StatusInfo dated a number of days before the current UTC time, carrying counts,
 * hand detection maximum values and error flags. load then reads all stored statuses for the
 * device, clears their digital attention data, overwrites or appends entries by date and saves the
 * full list.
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

public class SelfCheckTestDataLoader {

    /**
     * Column positions in each CSV row; MIN_LENGTH is one past the last index, the width a short
     * row is padded to.
     */
    private static final int INDEX_BEFORE_DATE = 0;
    private static final int INDEX_CHARGE_POWER = 1;
    private static final int INDEX_BATTERY_PEAK = 2;
    private static final int INDEX_SLEEP_TIME = 3;
    private static final int INDEX_LIGHT_COUNT = 4;
    private static final int INDEX_BUZZER_COUNT = 5;
    private static final int INDEX_TIDE_CALC_COUNT = 6;
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = 7;
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR = 8;
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = 9;
    private static final int INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = 10;
    private static final int INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = 11;
    private static final int INDEX_PULSE_CONTROLLER_ERROR = 12;
    private static final int MIN_LENGTH = 13;

    @SneakyThrows
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {
        String fileName = context.getString(R.string.self_check_test_file_name);
        final File file = new File(context.getFilesDir(), fileName);

        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
            return null;
        }

        // Logged once the file is found, before it is opened.
        Log.w(Log.Tag.OTHER, "[DA] SUCCESSED READ FILE: " + file.getAbsolutePath());

        FileReader r = null;
        try {
            r = FileReader.createFromFile(file);
            return loadTestData(r);

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // Closed in finally so the reader is released on both return and exception paths.
            if (r != null) r.close();
        }

        return null;
    }

    /**
     * Reads line by line, skipping the header; each later line is parsed into a StatusInfo or,
     * when a number is malformed or the day offset is negative, logged and dropped.
     */
    private static List<WatchInfo.StatusInfo> loadTestData(FileReader r) throws IOException {
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        // One base time for the whole file keeps every row's offset relative to the same instant.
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
            // split discards trailing empty fields, so a row ending in commas is shorter than
            // thirteen; Arrays.copyOf pads with nulls, which TextUtils.isEmpty counts as empty.
            if (strings.length < MIN_LENGTH) strings = Arrays.copyOf(strings, MIN_LENGTH);

            String beforeDateString = strings[INDEX_BEFORE_DATE];
            String chargePowerString = strings[INDEX_CHARGE_POWER];
            String batteryPeakString = strings[INDEX_BATTERY_PEAK];
            String sleepTimeString = strings[INDEX_SLEEP_TIME];
            String lightCountString = strings[INDEX_LIGHT_COUNT];
            String buzzerCountString = strings[INDEX_BUZZER_COUNT];
            String tideCalcCountString = strings[INDEX_TIDE_CALC_COUNT];
            String secondHandPositionAutoDetectionMaxValueString = strings[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE];
            String secondHandPositionAutoDetectionPolarityErrorString = strings[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR];
            String secondHandPositionAutoDetectionGearErrorString = strings[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR];
            String minuteHandPositionAutoDetectionMaxValueString = strings[INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE];
            String minuteHandPositionAutoDetectionGearErrorString = strings[INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR];
            String pulseControllerErrorString = strings[INDEX_PULSE_CONTROLLER_ERROR];

            try {
                // The day offset is mandatory: null or empty makes parseInt throw
                // NumberFormatException, caught below, so the row is skipped.
                int beforeDate = Integer.parseInt(beforeDateString);
                // Empty count or value columns become -1, which skips their setter below.
                int chargePower = TextUtils.isEmpty(chargePowerString) ? -1 : Integer.parseInt(chargePowerString);
                int batteryPeak = TextUtils.isEmpty(batteryPeakString) ? -1 : Integer.parseInt(batteryPeakString);
                int sleepTime = TextUtils.isEmpty(sleepTimeString) ? -1 : Integer.parseInt(sleepTimeString);
                int lightCount = TextUtils.isEmpty(lightCountString) ? -1 : Integer.parseInt(lightCountString);
                int buzzerCount = TextUtils.isEmpty(buzzerCountString) ? -1 : Integer.parseInt(buzzerCountString);
                int tideCalcCount = TextUtils.isEmpty(tideCalcCountString) ? -1 : Integer.parseInt(tideCalcCountString);
                int secondHandPositionAutoDetectionMaxValue = TextUtils.isEmpty(secondHandPositionAutoDetectionMaxValueString) ? -1 : Integer.parseInt(secondHandPositionAutoDetectionMaxValueString);
                int minuteHandPositionAutoDetectionMaxValue = TextUtils.isEmpty(minuteHandPositionAutoDetectionMaxValueString) ? -1 : Integer.parseInt(minuteHandPositionAutoDetectionMaxValueString);

                // Error columns turn into booleans: "1" is true, "0" or "2" is false, empty
                // defaults to 0 and so false; text that is not a number throws and drops the row.
                boolean secondHandPositionAutoDetectionPolarityError = (TextUtils.isEmpty(secondHandPositionAutoDetectionPolarityErrorString) ? 0 : Integer.parseInt(secondHandPositionAutoDetectionPolarityErrorString)) == 1;
                boolean secondHandPositionAutoDetectionGearError = (TextUtils.isEmpty(secondHandPositionAutoDetectionGearErrorString) ? 0 : Integer.parseInt(secondHandPositionAutoDetectionGearErrorString)) == 1;
                boolean minuteHandPositionAutoDetectionGearError = (TextUtils.isEmpty(minuteHandPositionAutoDetectionGearErrorString) ? 0 : Integer.parseInt(minuteHandPositionAutoDetectionGearErrorString)) == 1;
                boolean pulseControllerError = (TextUtils.isEmpty(pulseControllerErrorString) ? 0 : Integer.parseInt(pulseControllerErrorString)) == 1;

                // Checked only after every column parsed, so a malformed later column drops a row
                // even when its offset is valid.
                if (beforeDate < 0) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }

                // Cloned so the shared base time is not moved; an offset of 5 yields a date five
                // days before now in UTC.
                Calendar calendar = (Calendar) currentCalendar.clone();
                calendar.add(Calendar.DAY_OF_MONTH, beforeDate * -1);

                int date = WatchInfo.StatusInfo.getDateFromTime(calendar.getTimeInMillis());

                WatchInfo.StatusInfo statusInfo = new WatchInfo.StatusInfo(date);
                if (chargePower >= 0) statusInfo.setChargePowerDa(chargePower);
                if (batteryPeak >= 0) statusInfo.setBatteryPeak(batteryPeak);
                if (sleepTime >= 0) statusInfo.setSleepTime(sleepTime);
                if (lightCount >= 0) statusInfo.setLightCount(lightCount);
                if (buzzerCount >= 0) statusInfo.setBuzzerCount(buzzerCount);
                if (tideCalcCount >= 0) statusInfo.setTideCalcCount(tideCalcCount);
                if (secondHandPositionAutoDetectionMaxValue >= 0) statusInfo.setSecondHandPositionAutoDetectionMaxValue(secondHandPositionAutoDetectionMaxValue);
                // Error flags are set only when their column had text, so an empty column leaves
                // the flag as the new object holds it rather than forcing false.
                if (!TextUtils.isEmpty(secondHandPositionAutoDetectionPolarityErrorString)) statusInfo.setSecondHandPositionAutoDetectionPolarityError(secondHandPositionAutoDetectionPolarityError);
                if (!TextUtils.isEmpty(secondHandPositionAutoDetectionGearErrorString)) statusInfo.setSecondHandPositionAutoDetectionGearError(secondHandPositionAutoDetectionGearError);
                if (minuteHandPositionAutoDetectionMaxValue >= 0) statusInfo.setMinuteHandPositionAutoDetectionMaxValue(minuteHandPositionAutoDetectionMaxValue);
                if (!TextUtils.isEmpty(minuteHandPositionAutoDetectionGearErrorString)) statusInfo.setMinuteHandPositionAutoDetectionGearError(minuteHandPositionAutoDetectionGearError);
                if (!TextUtils.isEmpty(pulseControllerErrorString)) statusInfo.setPulseControllerError(pulseControllerError);

                list.add(statusInfo);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return list;
    }

    private SelfCheckTestDataLoader() { }

    /**
     * Returns false only when the file gave no list; otherwise saves and returns true, even when
     * no rows parsed.
     */
    public static boolean load(Context context, BluetoothDevice device) {
        List<WatchInfo.StatusInfo> list = loadTestData(context);
        if (list == null) return false;

        final CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        // Fetches every stored status for the device over the range 0 to Integer.MAX_VALUE.
        List<WatchInfo.StatusInfo> newList = helper.getWatchStatusList(device, 0, Integer.MAX_VALUE);

        // All stored records are cleared before merging, so dates absent from the file end up
        // without their previous data of that kind.
        for (WatchInfo.StatusInfo item : newList) {
            item.clearDigitalAttentionData();
        }

        // Linear match on date; a row without a match is appended to newList, so a later row with
        // the same date overwrites that appended entry and the last one wins.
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
                // Every field is copied, including ones the row left unset, so a matched record
                // takes the parsed object's value for all twelve.
                oldItem.setChargePowerDa(item.getChargePowerDa());
                oldItem.setBatteryPeak(item.getBatteryPeak());
                oldItem.setSleepTime(item.getSleepTime());
                oldItem.setLightCount(item.getLightCount());
                oldItem.setBuzzerCount(item.getBuzzerCount());
                oldItem.setTideCalcCount(item.getTideCalcCount());
                oldItem.setSecondHandPositionAutoDetectionMaxValue(item.getSecondHandPositionAutoDetectionMaxValue());
                oldItem.setSecondHandPositionAutoDetectionPolarityError(item.isSecondHandPositionAutoDetectionPolarityError());
                oldItem.setSecondHandPositionAutoDetectionGearError(item.isSecondHandPositionAutoDetectionGearError());
                oldItem.setMinuteHandPositionAutoDetectionMaxValue(item.getMinuteHandPositionAutoDetectionMaxValue());
                oldItem.setMinuteHandPositionAutoDetectionGearError(item.isMinuteHandPositionAutoDetectionGearError());
                oldItem.setPulseControllerError(item.isPulseControllerError());
            }

        }

        // Saves the merged list of existing and appended records in one call.
        helper.insertOrUpdateWatchStatusList(device, newList);

        return true;
    }
}
