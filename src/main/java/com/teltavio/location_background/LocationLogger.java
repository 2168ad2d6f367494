package com.teltavio.location_background;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Log of LocationBackgroundService: its events and every dispatched fix, one line each, appended
 * to location_background.log in the app's files directory (and to logcat) until close().
 */
public class LocationLogger {
    private static final String TAG = "LocationLogger";
    private PrintWriter writer;

    public LocationLogger(Context context) {
        File file = new File(context.getFilesDir(), "location_background.log");
        try {
            writer = new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + file, e);
        }
    }

    public synchronized void logEvent(String tag, String message) {
        write(tag + " " + message);
    }

    /**
     * Writes the fix with the coordinate type and age that the service put in its extras.
     */
    public synchronized void logLocation(Location location) {
        Bundle extras = location.getExtras();
        write("Location " + location.getLatitude() + "," + location.getLongitude()
                + " accuracy=" + location.getAccuracy()
                + (extras == null ? "" : " " + extras.getString("coordinateType")
                        + " ageOfGPS=" + extras.getDouble("ageOfGPS")));
    }

    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    private void write(String line) {
        Log.d(TAG, line);
        if (writer != null) {
            writer.println(System.currentTimeMillis() + " " + line);
        }
    }
}
