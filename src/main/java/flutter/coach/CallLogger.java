package flutter.coach;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Call log of CoachPlugin: while logging is enabled, each call and each reply is appended to the
 * log file as one line, "<ms> call <method> <arguments>" or "<ms> result <value>". Logging is off
 * until setLoggingEnabled(true).
 */
public final class CallLogger {
    private static final String TAG = "CallLogger";
    private final File file;
    private boolean loggingEnabled;

    public CallLogger(File file) {
        this.file = file;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public void logCall(String method, Object arguments) {
        write("call " + method + " " + text(arguments));
    }

    public void logResult(Object result) {
        write("result " + text(result));
    }

    private static String text(Object value) {
        return value instanceof int[] ? Arrays.toString((int[]) value) : String.valueOf(value);
    }

    private synchronized void write(String line) {
        if (!loggingEnabled) {
            return;
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
        }
    }
}
