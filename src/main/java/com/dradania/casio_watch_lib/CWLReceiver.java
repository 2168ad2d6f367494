/*
 * Handles system broadcasts and the app's own alarm. After boot, or after a clock or time-zone
 * change, it reschedules the daily alarm through CWLScheduleWorker. When CWL_ALARM fires, it
 * starts the library's foreground service and enqueues the worker.
 */
package com.dradania.casio_watch_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * バックグラウンドでの受信処理を実現する
 */
public class CWLReceiver extends BroadcastReceiver {

  /**
   * @param aIntent intent (action名)
   */
  @Override
  public void onReceive(final Context context, final Intent aIntent) {
    Log.d(Log.Tag.OTHER, "CWLReceiver onReceive aIntent=" + aIntent);
    String action = aIntent.getAction();

    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      // 直前に短期アラームが設定されている場合は次回アラームの設定をスキップする
      if (CWLScheduleWorker.shouldSkipNextAlarmOnBoot(context)) {
        // Returns here if a 60-second alarm was set less than 120 s before boot, so no 8:00 alarm
        // is scheduled.
        Log.d(Log.Tag.OTHER, "CWLReceiver BOOT_COMPLETED: skip setNextAlarm because short alarm was recently set.");
        return;
      }
      CWLScheduleWorker.setNextAlarm(context, false);
      return;
    }

    // android.intent.action.TIME_SET または android.intent.action.TIMEZONE_CHANGED
    if (Intent.ACTION_TIME_CHANGED.equals(action) ||
        Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      CWLScheduleWorker.setNextAlarm(context, false);
      return;
    }

    if (CWLScheduleWorker.ACTION_NAME.equals(action)) {
      Log.d(Log.Tag.OTHER, "WAC-11062 Case=E CWLReceiver#onReceive()");
      // Foregroundサービス起動
      CasioLibUtil.startForegroundService(context,
          "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND",
          true, false, true, true);

      // The delay is in milliseconds, so the worker is enqueued to run 10 ms after the foreground
      // service start is requested.
      CWLScheduleWorker.execDelayed(context, 10L);
      return;
    }
  }
}
