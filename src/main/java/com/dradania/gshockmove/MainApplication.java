package com.dradania.gshockmove;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

/**
 * The app's start: initialises the watch library (which binds GattClientService) before any screen
 * is shown, and hands WorkManager its configuration (on demand, as the library's workers need it).
 */
public class MainApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        CasioWatchLibPlugin.initLibrary(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
