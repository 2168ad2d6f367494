package com.dradania.gshockmove;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dradania.casio_watch_lib.CasioReportManager;
import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's start: puts the geoid grid where the watch library's configuration (egm_file_path) looks
 * for it, hands the watch library's reports to the app's log, initialises the library (which binds
 * GattClientService) before any screen is shown, and hands WorkManager its configuration (on demand,
 * as the library's workers need it).
 */
public class MainApplication extends Application implements Configuration.Provider {
    private static final String TAG = "MainApplication";
    private static final String EGM_FILE = "egm96-15.pgm";

    @Override
    public void onCreate() {
        super.onCreate();
        copyAssetOnce(EGM_FILE);
        CasioReportManager.getInstance().registerListener(new CasioReportManager.ICasioReportListener() {
            @Override
            public void onReportValue(String title, String value, String stackTrace) {
                Log.w(TAG, title + ": " + value + "\n" + stackTrace);
            }

            @Override
            public void onReportError(String title, String value, Exception e) {
                Log.e(TAG, title + ": " + value, e);
            }
        });
        CasioWatchLibPlugin.initLibrary(this);
    }

    /** Copies an asset into the files directory under its own name, when it is not there yet. */
    private void copyAssetOnce(String name) {
        File file = new File(getFilesDir(), name);
        if (file.exists()) {
            return;
        }
        try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + name, e);
            file.delete();
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
