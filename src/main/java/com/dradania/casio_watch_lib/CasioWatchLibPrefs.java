/*
 * Keeps each watch's run mode state in a private SharedPreferences file, one int per watch under
 * the key run_mode_state_ plus the device id. setRunModeState stores the enum ordinal and
 * getRunModeState maps it back through State.values(), falling back to STOPPED when nothing is
 * stored; deleteWatch removes, for one device, every key built from the prefixes in
 * WATCH_DATA_PREFIXES.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dradania.casiolib.location.RunModeLocationServer.State;

import java.util.Arrays;
import java.util.List;

public class CasioWatchLibPrefs {

    private static final String FILE_NAME =
            "CasioWatchLibPrefs";

    private static final String RUN_MODE_STATE_PREFIX =
            "run_mode_state_";

    /**
     * Every prefix a per-watch key is built from belongs in this list, because deleteWatch removes
     * exactly prefix + deviceId for each entry and nothing else.
     */
    private static final List<String> WATCH_DATA_PREFIXES =
            Arrays.asList(RUN_MODE_STATE_PREFIX);

    static void deleteWatch(Context context,
                            String deviceId) {
        SharedPreferences.Editor editor =
                getEditor(context);
        for (String prefix : WATCH_DATA_PREFIXES) {
            editor.remove(prefix + deviceId);
        }
        // commit writes synchronously, so the removal has reached the file by the time deleteWatch
        // returns.
        editor.commit();
    }

    static Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    private static int getInt(Context context,
                              String key) {
        return getInt(context, key, -1);
    }

    static State getRunModeState(Context context,
                                 String deviceId) {
        int notExist = State.CANNOT_STARTED.ordinal();
        int defValue = State.STOPPED.ordinal();
        int value = getInt(
                context,
                RUN_MODE_STATE_PREFIX + deviceId,
                defValue);
        // The stored int is an index into State.values(), so reordering the enum constants would
        // change what previously saved values mean.
        return State.values()[value];
    }

    static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);
    }

    private static void putInt(Context context,
                               String key,
                               int value) {
        SharedPreferences.Editor editor =
                getEditor(context);
        editor.putInt(key, value);
        // commit rather than apply, so the new state is persisted before setRunModeState returns
        // and an immediate getRunModeState sees it.
        editor.commit();
    }

    static void setRunModeState(Context context,
                                String deviceId,
                                State state) {
        putInt(context,
                RUN_MODE_STATE_PREFIX + deviceId,
                state.ordinal());
    }

    private static int getInt(Context context,
                              String key,
                              int notExist) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(key, notExist);
    }

}
