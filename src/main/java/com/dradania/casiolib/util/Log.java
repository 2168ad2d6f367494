package com.dradania.casiolib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.dradania.casiolib.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * This is the class to support log processing.
 */
public final class Log {

    /**
     * An enum to indicate log tags.
     */
    public enum Tag {
        /**
         * The log is used to check the operation of user.
         */
        USER("User"),
        /**
         * The log is used to check the operation of Bluetooth.
         */
        BLUETOOTH("Bluetooth"),
        /**
         * The log is used to check the operation of file.
         */
        FILE("File"),
        /**
         * The log is used to check the operation of mail.
         */
        MAIL("Mail"),
        /**
         * The log is used to check the operation of GTS.
         */
        GTS("GTS"),
        /**
         * The log is not classified into any of the above.
         */
        OTHER("Other");

        private String mTag = null;

        private Tag(String tag) {
            mTag = tag;
        }

        /**
         * Gets a log tag.
         */
        public String getTag() {
            return mTag;
        }
    }

    // Log tag.
    private static final String LOGGABLE_TAG = "casiolib";
    // Is the check of loggable executed?
    private static boolean mCheckLoggable = true;
    // Synchronization object for check of loggable.
    private static final Object CHECK_LOGGABLE_LOCK = new Object();
    // Synchronization object for data output to SD card.
    private static final Object SDCARD_OUTPUT_LOCK = new Object();

    // Date format to output to SD card.
    private static final CharSequence FILE_DATE_FORMAT = "log_yyyyMMdd_HHmmss.txt";
    // Format to output to SD card.
    private static final SimpleDateFormat SDF = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    // Object for writing data to SD card.
    private static BufferedWriter sSdcardBufferedWriter = null;
    // Saved full path file name.
    private static String sFilePath = null;

    /**
     * This constructor is disabled.
     */
    private Log() {
    }

    /**
     * Output ERROR level log.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void e(Tag tag, String message) {
        // The isLoggable gate applies only to logcat. The SD card copy below is written whenever
        // output has been started, whatever the level.
        if (Log.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag.getTag(), message);
        }
        outputSdcard(android.util.Log.ERROR, tag.getTag(), message);
    }

    /**
     * Output DEBUG level log.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void d(Tag tag, String message) {
        if (Log.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag.getTag(), message);
        }
        outputSdcard(android.util.Log.DEBUG, tag.getTag(), message);
    }

    /**
     * Output ERROR level log for Xamarin.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void errorForXamarin(String tag, String message) {
        // The Xamarin variants write to logcat only and never to the SD card file.
        if (Log.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, message);
        }
    }

    /**
     * Output WARN level log.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void w(Tag tag, String message) {
        if (Log.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag.getTag(), message);
        }
        outputSdcard(android.util.Log.WARN, tag.getTag(), message);
    }

    /**
     * Output ERROR level log.
     *
     * @param tag     log tag
     * @param message log message
     * @param catched Exception object cached.
     */
    public static void e(Tag tag, String message, Throwable catched) {
        if (Log.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag.getTag(), message, catched);
        }
        // Only the throwable's toString() is appended, with no separator and no stack trace. For
        // example, "catch:" + an IOException gives "catch:java.io.IOException: ...".
        outputSdcard(android.util.Log.ERROR, tag.getTag(), message + catched);
    }

    /**
     * Output WARN level log.
     *
     * @param tag     log tag
     * @param message log message
     * @param catched Exception object cached.
     */
    public static void w(Tag tag, String message, Throwable catched) {
        if (Log.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag.getTag(), message, catched);
        }
        outputSdcard(android.util.Log.WARN, tag.getTag(), message + catched);
    }

    /**
     * Output WARN level log for Xamarin.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void warnForXamarin(String tag, String message) {
        if (Log.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, message);
        }
    }

    /**
     * Output DEBUG level log for Xamarin.
     *
     * @param tag     log tag
     * @param message log message
     */
    public static void debugForXamarin(String tag, String message) {
        if (Log.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, message);
        }
    }

    /**
     * Obtains check flag for loggable.
     *
     * @return check flag for loggable, true: check with android.util.Log.isLoggable / false: always output Log
     */
    public static boolean isCheckLoggable() {
        synchronized (CHECK_LOGGABLE_LOCK) {
            return mCheckLoggable;
        }
    }

    /**
     * Set check flag for loggable.
     *
     * @param loggable check flag for loggable, true: check with android.util.Log.isLoggable / false: always output Log
     */
    public static void setCheckLoggable(boolean loggable) {
        synchronized (CHECK_LOGGABLE_LOCK) {
            mCheckLoggable = loggable;
        }
    }

    /**
     * Checks whether to output log by log level.
     *
     * @param level log level
     * @return Output judgment: true may also be output
     */
    public static boolean isLoggable(int level) {
        if (isCheckLoggable()) {
            // With the check on, output depends on the level set for the fixed "casiolib" tag, not
            // on the per-call Tag. By default that level is INFO, so DEBUG lines are not written
            // to logcat.
            return android.util.Log.isLoggable(LOGGABLE_TAG, level);
        }
        return true;
    }

    /**
     * Outputs logs to SD card.
     * Logs are output by log level, error: [date] [E/tag]: [content]
     *
     * @param level   log level
     * @param tag     log tag
     * @param message log message
     */
    private static void outputSdcard(int level, String tag, String message) {

        // The lock keeps lines from different threads from interleaving. It also keeps start/stop
        // from swapping the writer during a write.
        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                String log;
                try {
                    // Any level other than DEBUG or WARN, including INFO or VERBOSE, is written
                    // with the E prefix.
                    if (level == android.util.Log.DEBUG) {
                        log = SDF.format(Calendar.getInstance().getTime()) + " D/" + tag + ": " + message;
                    } else if (level == android.util.Log.WARN) {
                        log = SDF.format(Calendar.getInstance().getTime()) + " W/" + tag + ": " + message;
                    } else {
                        log = SDF.format(Calendar.getInstance().getTime()) + " E/" + tag + ": " + message;
                    }
                    sSdcardBufferedWriter.write(log);
                    sSdcardBufferedWriter.newLine();
                    // Each line is flushed, so the file stays complete up to the last call even if
                    // the process dies.
                    sSdcardBufferedWriter.flush();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Start output to SD card.
     *
     * @param context    application context
     * @param fileHeader file header
     */
    public static void startSdcardOutput(Context context, String fileHeader) {

        // The lock is reentrant, so the nested stopSdcardOutput call below takes the same lock
        // again. Starting while output is active first closes the previous file.
        synchronized (SDCARD_OUTPUT_LOCK) {
            // Stop any output to SD card that has already started.
            stopSdcardOutput(context);
            // Create output directory.
            File casioDir = new File(Environment.getExternalStorageDirectory(), "casiolib");
            // Check if output directory exists.
            if (!casioDir.exists()) {
                // Create directory if the output directory does not exist.
                if (!casioDir.mkdir()) {
                    // The writer is null at this point, so this warning goes only to logcat.
                    w(Tag.OTHER, "filed make directory. directory=" + casioDir);
                    return;
                }
            }
            // Create log file name.
            String logFileName = fileHeader +
                    DateFormat.format(FILE_DATE_FORMAT, Calendar.getInstance()).toString();
            // Create a file.
            File logFile = new File(casioDir, logFileName);
            // Create a file output stream.
            FileOutputStream fos;
            try {
                // The file name has one-second resolution. A restart within the same second with
                // the same header reuses the file, and append mode keeps its earlier content.
                fos = new FileOutputStream(logFile, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");
                sSdcardBufferedWriter = new BufferedWriter(outputStreamWriter);
                // The path is recorded only after the writer opened. On any failure both stay null
                // and nothing is written to a file.
                sFilePath = logFile.getPath();
            } catch (Exception e) {
                w(Tag.OTHER, "catch:", e);
            }
        }

        // This runs after the lock is released. If opening succeeded, it becomes the first line of
        // the new file.
        d(Tag.FILE, "start output sdcard. app-version=" + CasioLibUtil.getApplicationVersionName(context) +
                ", lib-version=" + context.getString(R.string.lib_version_name));

    }

    /**
     * End output to SD card.
     *
     * @param context application context
     */
    public static void stopSdcardOutput(Context context) {

        String path;
        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                // The writer is detached before closing, so the warning in the catch block goes to
                // logcat only and never to the writer being closed.
                BufferedWriter bufferedWriter = sSdcardBufferedWriter;
                sSdcardBufferedWriter = null;
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    w(Tag.OTHER, "catch:", e);
                }
            }

            // The path is taken under the lock, but scanFile runs outside it so the media scan
            // does not hold up logging.
            path = sFilePath;
            sFilePath = null;
        }

        // Reflect to media scanner if the media file created.
        if (path != null) {
            // The media scan makes the finished log visible to other apps as text/plain.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{path}, new String[]{"text/plain"}, null);
        }

    }

}
