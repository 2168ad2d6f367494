/*
 * Pairs a watch id with the time its deletion was requested, formatted as UTC text to millisecond
 * precision.
 */
package com.dradania.casiolib.analytics;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WatchidRequestedToDeleteItem {

    public String v01;
    public String v02;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * Leaves both fields null.
     */
    public WatchidRequestedToDeleteItem() {}

    public WatchidRequestedToDeleteItem(String watchId, long requestedAt) {
        this.v01 = watchId;
        // A new formatter per call, with English locale and UTC zone, so the text does not depend
        // on device settings.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        this.v02 = dateFormat.format(TimeCorrectInfo.getCommonDate(requestedAt));
    }

    @Override
    public String toString() {
        return "WatchidRequestedToDeleteItem{" +
                "v01=" + v01 +
                ", v02=" + v02 +
                '}';
    }
}
