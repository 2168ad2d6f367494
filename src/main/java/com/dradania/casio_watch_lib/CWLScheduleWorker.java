/*
 * Schedules and runs the app's periodic job. setNextAlarm picks a time either 60 seconds from now
 * or at the next 8:00 and passes it to setAlarm, which registers a one-shot broadcast to
 * CWLReceiver under request code 1500. The receiver then enqueues this Worker. Its doWork issues
 * the Dex and time-adjustment notifications and schedules the next 8:00 alarm. The time a short
 * alarm is set is kept in a private preferences file so shouldSkipNextAlarmOnBoot can check it,
 * and a static timestamp drops doWork runs that come within 60 s of the previous one.
 */
package com.dradania.casio_watch_lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.PendingIntentCompat;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * AlarmManagerを使用して、アプリの定期処理を設定する
 */
public class CWLScheduleWorker extends Worker {

  /**
   * setNextAlarm schedules with this action and CWLReceiver matches against it, so its value must
   * stay the same between scheduling and delivery.
   */
  public static String ACTION_NAME = "CWL_ALARM";

  /**
   * Device time of the last doWork call, kept only in memory, so it is 0 again after a process
   * restart and the next run is not throttled.
   */
  private static long beforeTime = 0L;
  private static final String TAG = "CWLScheduleWorker";
  private static final String PREF_NAME = "CWLScheduleWorkerPref";
  private static final String PREF_KEY_LAST_SHORT_ALARM_SET_TIME = "lastShortAlarmSetTime";
  /**
   * 120 000 ms: a boot within two minutes of a 60-second alarm being set skips rescheduling.
   */
  private static final long SHORT_ALARM_GUARD_MILLIS = 120 * 1000;

  /**
   * @param context
   * @param aParams
   */
  public CWLScheduleWorker(Context context, WorkerParameters aParams) {
    super(context, aParams);
  }

  /**
   * アラームの解除
   * @param aContext
   * @param aAction
   * @param aAlarmID
   */
  public static void cancelAlarm(Context aContext, String aAction, int aAlarmID) {
    // AlarmReceiver 定義
    Intent intent = new Intent(aContext, CWLReceiver.class);
    // The component, action and request code must match those used in setAlarm for the lookup to
    // refer to the same alarm.
    intent.setAction(aAction);

    // PendingIntent 取得
    PendingIntent sender = PendingIntentCompat.getBroadcast(aContext, aAlarmID, intent,
        PendingIntent.FLAG_ONE_SHOT, false);
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker cancelAlarm sender=" + sender);

    // システムのalarmServiceを取得
    if (sender != null) {
      // Both the PendingIntent itself and any alarm AlarmManager holds for it are cancelled.
      sender.cancel();
      AlarmManager manager = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
      manager.cancel(sender);
    }
  }

  /**
   * 遅延実行のセット
   * @param aContext
   * @param aUnitSec 遅延時間（ミリ秒）
   */
  public static void execDelayed(Context aContext, long aUnitSec) {
    // OneTimeWorkRequestクラス
    WorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(CWLScheduleWorker.class);
    // tag
    workBuilder.addTag(TAG);
    // 指定ミリ秒後に実行させる
    workBuilder.setInitialDelay(aUnitSec, TimeUnit.MILLISECONDS);
    // WorkRequest に build する
    WorkRequest myWork = workBuilder.build();
    // WorkManager を使って enqueue する（実行する）
    WorkManager.getInstance(aContext).enqueue(myWork);
  }

  /**
   * 短期アラームを設定した時刻を記録する
   * @param aContext
   * @param aTime
   */
  private static void saveShortAlarmSetTime(Context aContext, long aTime) {
    // Kept in its own preferences file, separate from CWLPrefs. apply() updates memory at once and
    // writes to disk in the background.
    SharedPreferences pref = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    pref.edit().putLong(PREF_KEY_LAST_SHORT_ALARM_SET_TIME, aTime).apply();
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker saveShortAlarmSetTime=" + aTime);
  }

  /**
   * アラームのセット
   * @param aContext
   * @param aAction
   * @param aAlarmID
   * @param aAlarmTimeMil
   * @param aAlarmLevel 0: setExactAndAllowWhileIdle, それ以外: setAlarmClock（正確なアラームが許可されていない場合は set）
   * @return true: 成功(false: 失敗)
   */
  @TargetApi(23)
  public static boolean setAlarm(Context aContext, String aAction, int aAlarmID,
          long aAlarmTimeMil, int aAlarmLevel) {
    // Becomes true whenever ALARM_SERVICE is available, whichever scheduling call is then used.
    boolean result = false;

    /* アラームを起動するクラスを指定 */
    Intent intent = new Intent(aContext, CWLReceiver.class);

    /* アクションを指定 */
    intent.setAction(aAction);

    /* 次回起動指定用の加工 */
    PendingIntent sender = PendingIntentCompat.getBroadcast(aContext, aAlarmID, intent,
            PendingIntent.FLAG_ONE_SHOT, false);

    // アラーム時間を指定
    AlarmManager am = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      if (aAlarmLevel == 0) {
        // On Android 12 and later without exact-alarm permission, the inexact set() is used
        // instead, and the system may deliver it later than aAlarmTimeMil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
          Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
          am.set(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
        } else {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
        Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
        am.set(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
      } else {
        // Any non-zero level uses setAlarmClock, with a null show intent.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(aAlarmTimeMil, null), sender);
      }
      result = true;
    }
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker setAlarm alarmID=" + aAlarmID
            + " alarmTimeMil=" + aAlarmTimeMil
            + " alarmLevel=" + aAlarmLevel
            + " result=" + result);
    return result;
  }

  /**
   * 次回アラームの設定
   * @param aContext
   * @param needImmediatePolling true: 60秒後, false: 次の8:00
   */
  public static boolean setNextAlarm(Context aContext, boolean needImmediatePolling) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());

    if (needImmediatePolling) {
      // 60秒後にアラームを設定
      calendar.add(Calendar.SECOND, 60);
      // Records when this short alarm was requested, not when it fires, which is the value
      // shouldSkipNextAlarmOnBoot measures from.
      saveShortAlarmSetTime(aContext, System.currentTimeMillis());
    } else {
      // 8時以降なら翌日の8:00、それ以前なら当日の8:00に設定する
      if (calendar.get(Calendar.HOUR_OF_DAY) >= 8)
        calendar.add(Calendar.DATE, 1);
      // Example: at 07:30 the result is 08:00 today. At 08:00 or 21:15 the date is advanced first,
      // giving 08:00 tomorrow. Milliseconds are not cleared, so the current millisecond part is
      // kept.
      calendar.set(Calendar.HOUR_OF_DAY, 8);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
    }

    // Every call uses request code 1500 and ACTION_NAME, so short and daily alarms share one
    // PendingIntent identity, and a later call takes the place of the earlier alarm in
    // AlarmManager.
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker setNextAlarm=" + calendar.getTime());
    // 上記タイミングでセットされているアラームが起動する
    return CWLScheduleWorker.setAlarm(aContext, ACTION_NAME, 1500,
        calendar.getTimeInMillis(), 0);
  }

  /**
   * BOOT_COMPLETED 受信時に, 前回の短期アラーム設定（60秒後）から短時間しか経過していない場合は, setNextAlarm() をスキップする.
   * @param aContext
   */
  public static boolean shouldSkipNextAlarmOnBoot(Context aContext) {
    SharedPreferences pref = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    long lastShortAlarmSetTime = pref.getLong(PREF_KEY_LAST_SHORT_ALARM_SET_TIME, 0);
    // 0 is the default when no short alarm was ever recorded, so boot always reschedules in that
    // case.
    if (lastShortAlarmSetTime == 0) {
      return false;
    }
    long elapsed = System.currentTimeMillis() - lastShortAlarmSetTime;
    // Example: set at T, boot at T+90 000 ms gives elapsed 90 000 < 120 000, so skip; boot at
    // T+150 000 reschedules. A clock moved backwards gives a negative elapsed value, which also
    // skips.
    boolean skip = elapsed < SHORT_ALARM_GUARD_MILLIS;
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker shouldSkipNextAlarmOnBoot elapsed=" + elapsed + " skip=" + skip);
    return skip;
  }

  @Override
  public ListenableWorker.Result doWork() {
    Log.d(Log.Tag.OTHER, "CWLScheduleWorker doWork!");
    long time = TimeCorrectInfo.getDeviceCurrentTimeMillis();
    // 前回実行から60秒以内の呼び出しは処理しない
    if (beforeTime == 0 || time - beforeTime > 60000) {
      DexServiceManager.getInstance().issueNotifyIfNeeded();
      TimeAdjustmentStatusManager.getInstance().issueNotifyIfNeeded(false);
      // Always chooses the next 8:00, using the plugin's application context rather than the
      // worker's.
      CWLScheduleWorker.setNextAlarm(CasioWatchLibPlugin.getApplicationContext(),false);
    } else {
      Log.d(Log.Tag.OTHER, "CWLScheduleWorker onStartCommand called frequently");
    }
    // Updated on skipped runs too, so calls arriving every 30 s keep being skipped, each one
    // moving the window forward.
    beforeTime = time;

    // Indicate whether the work finished successfully with the Result
    return ListenableWorker.Result.success();
  }
}
