package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.Log;

/**
 * Utility class to access to SharedPreferences.
 */
public final class CWLPrefs {

  /**
   * Every key below lives in this one file, so deleteAllData wipes the time adjustment data and
   * the run mode state of every device together.
   */
  private static final String FILE_NAME = "CWLPrefs";
  private static final String KEY_TIME_ADJUSTMENT_COUNT = "time_adjustment_count";
  private static final String KEY_TIME_ADJUSTMENT_UNIX_TIME = "time_adjustment_unix_time";
  private static final String KEY_PREFIX_RUN_MODE_STATE = "run_mode_state_";

  private CWLPrefs() {
  }

  /**
   * Deletes all preferences saved by this application.
   */
  public static void deleteAllData(Context context) {
    Log.d(Log.Tag.OTHER, "CWLPrefs.deleteAllData()");
    SharedPreferences.Editor editor = getEditor(context);
    // commit() writes synchronously, so the data is gone when this returns.
    editor.clear().commit();
  }

  /**
   * Returns SharedPreferences.Editor to save data to the preferences.
   *
   * @param context context
   * @return editor
   */
  private static SharedPreferences.Editor getEditor(Context context) {
    SharedPreferences data = getSharedPreferences(context);
    SharedPreferences.Editor editor = data.edit();
    return editor;
  }

  /**
   * @param context
   * @return aUnixTime of last TimeAdjustment
   */
  public static long getLastTimeAdjustmentUnixTime(Context context) {
    SharedPreferences data = getSharedPreferences(context);
    // -1 means no time adjustment time has been saved yet.
    long retVal = data.getLong(KEY_TIME_ADJUSTMENT_UNIX_TIME,-1);
    return retVal;
  }

  /**
   * @param context context
   * @return state object saved the device
   */
  public static RunModeLocationServer.State getRunModeState(Context context, String deviceId) {
    SharedPreferences data = getSharedPreferences(context);
    // One key per device, e.g. deviceId "abc" gives "run_mode_state_abc". A missing key falls back
    // to STOPPED.
    int ordinal = data.getInt(KEY_PREFIX_RUN_MODE_STATE + deviceId,
        RunModeLocationServer.State.STOPPED.ordinal());
    // The enum ordinal is stored, so reordering or inserting State constants changes what saved
    // values mean. An ordinal outside values() throws.
    return RunModeLocationServer.State.values()[ordinal];
  }

  /**
   * Returns SharedPreferences storing data obtained from the wrist terminal.
   *
   * @param context context
   * @return {@link SharedPreferences} storing data obtained from the wrist terminal
   */
  public static SharedPreferences getSharedPreferences(Context context) {

    SharedPreferences data = context.getSharedPreferences(FILE_NAME,
        Context.MODE_PRIVATE);
    return data;
  }

  /**
   * Returns the count of Time Adjustment.
   *
   * @param context context
   * @return count count of Time Adjustment
   */
  public static int getTimeAdjustmentCount(Context context) {
    SharedPreferences data = getSharedPreferences(context);
    // -1 means the count was never saved, which keeps it distinct from a stored 0.
    int count = data.getInt(KEY_TIME_ADJUSTMENT_COUNT, -1);
    return count;
  }

  /**
   * Set value to the data key
   *
   * @param context context
   * @param value count of Time Adjustment
   */
  public static void setTimeAdjustmentCount(Context context, int value) {
    Log.d(Log.Tag.FILE, "setTimeAdjustmentCount value=" + value);
    SharedPreferences.Editor editor = getEditor(context);
    editor.putInt(KEY_TIME_ADJUSTMENT_COUNT, value);
    editor.commit();
  }

  /**
   * Set TimeAdjustment Value
   *
   * @param context context
   * @param value count of Time Adjustment
   * @param aUnixTime unix time(same as : System.currentTimeMillis)
   */
  public static void setTimeAdjustmentCount(Context context, int value, long aUnixTime) {
    Log.d(Log.Tag.FILE, "setTimeAdjustmentCountData value=" + value
        + " aUnixTime=" + aUnixTime);
    // Count and time go into one commit, so a reader sees either both old or both new values.
    SharedPreferences.Editor editor = getEditor(context);
    editor.putInt(KEY_TIME_ADJUSTMENT_COUNT, value);
    editor.putLong(KEY_TIME_ADJUSTMENT_UNIX_TIME, aUnixTime);
    editor.commit();
  }

  /**
   * @param context context
   * @param deviceId ID of the device
   */
  public static void setRunModeState(Context context, String deviceId, RunModeLocationServer.State state) {
    SharedPreferences.Editor editor = getEditor(context);
    // Stored as an ordinal; this must stay in step with how getRunModeState decodes it.
    editor.putInt(KEY_PREFIX_RUN_MODE_STATE + deviceId, state.ordinal());
    editor.commit();
  }

}
