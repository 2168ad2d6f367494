/*
 * Stores one workout-list string in the private WORKOUT SharedPreferences file for the method
 * channel. GetWorkoutTimerList reads the string and SetWorkoutTimerList writes it. Each answers
 * with a map whose Success entry gives the outcome, and a successful read also carries the string
 * under workoutList. The single instance is created on first use.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WorkoutTimerList {
    private static WorkoutTimerList instance;
    final String KEY_MAP_SUCCESS = "Success";
    /**
     * The map key and the preference key share the same text but are kept as separate constants.
     */
    final String KEY_MAP_WORKOUT_LIST = "workoutList";
    final String KEY_PREF_WORKOUT_LIST = "workoutList";
    final String PREF_NAME = "WORKOUT";

    /**
     * Success is true only when a context exists and the stored string is non-empty; otherwise the
     * map holds just Success set to false.
     */
    private HashMap<String, Object> getWorkoutTimerList() {
        HashMap<String, Object> result = new HashMap<>();
        boolean success = false;
        String workoutList = "";

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    PREF_NAME,
                    Context.MODE_PRIVATE
            );
            if (preferences != null) {
                workoutList = preferences.getString(KEY_PREF_WORKOUT_LIST, "");
                // An empty stored string is treated like a missing one, so no workoutList entry is
                // added.
                if (!TextUtils.isEmpty(workoutList)) {
                    result.put(KEY_MAP_WORKOUT_LIST, workoutList);
                    success = true;
                }
            }
        }

        result.put(KEY_MAP_SUCCESS, success);
        return result;
    }

    private HashMap<String, Object> setWorkoutTimerList(HashMap<String, Object> arguments) {
        boolean success = false;

        String workoutListString = null;
        // A missing workoutList argument leaves null; a value that is not a String throws
        // ClassCastException.
        Object workoutList = arguments.get(KEY_MAP_WORKOUT_LIST);
        if (workoutList != null) {
            workoutListString = (String) workoutList;
        }

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    PREF_NAME,
                    Context.MODE_PRIVATE
            );

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Under SharedPreferences rules, putting null removes the stored key, so a Set
                    // without a list clears it.
                    editor.putString(KEY_PREF_WORKOUT_LIST, workoutListString);
                    // commit writes synchronously and returns whether the write succeeded, and
                    // that result becomes Success.
                    success = editor.commit();
                }
            }
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put(KEY_MAP_SUCCESS, success);
        return result;
    }

    public static WorkoutTimerList getInstance() {
        if (null == instance) {
            instance = new WorkoutTimerList();
        }
        return instance;
    }

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("GetWorkoutTimerList")) {
            result.success(getWorkoutTimerList());
        } else if (method.equals("SetWorkoutTimerList")) {
            // The arguments must be a HashMap, or the cast throws.
            result.success(setWorkoutTimerList((HashMap<String, Object>) arguments));
        } else {
            result.notImplemented();
        }
    }
}
