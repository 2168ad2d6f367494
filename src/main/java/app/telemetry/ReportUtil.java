/*
 * Shared helpers for the upload path: a file path under the app's files directory, throttled
 * scheduling of all uploads, and reads from the AMSKLG_CFG preferences. scheduleUpload queues one
 * task that runs the once, daily and hourly reports and then the config and trace uploaders, in
 * that order.
 */
package app.telemetry;

import android.content.Context;

import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public abstract class ReportUtil {
   public static long lastRunTime = 0L;
   public static Vector pendingTasks = new Vector();

   public static String getFilePath(Context context, String name) {
      // For example, the name x gives <filesDir>/a/x.
      return context.getFilesDir().getAbsolutePath() + "/a/" + name;
   }

   // Runs the uploads at most once per minute.
   public static void scheduleUpload(final Context context) {
      try {
         boolean due;
         // lastRunTime starts at 0, so the first call is due. For example, a call 30 s after the
         // last run is skipped, and one at 60 s runs.
         if (System.currentTimeMillis() - lastRunTime < 60000L) {
            due = false;
         } else {
            due = true;
         }

         if (due) {
            // The time is stamped before the task runs, so a task that fails still blocks reruns
            // for a minute.
            lastRunTime = System.currentTimeMillis();
            TaskExecutor.getInstance().execute(new Task() {
               @Override
               public final void run() {
                  // One failure stops the steps after it. A RejectedExecutionException is ignored,
                  // and any other error is reported.
                  try {
                     ReportScheduler.submitOnce(context);
                     ReportScheduler.submitDaily(context);
                     ReportScheduler.submitHourly(context);
                     ConfigUploader.upload(context);
                     TraceUploader.upload(context);
                  } catch (RejectedExecutionException e) {
                  } catch (Throwable e) {
                     CrashHandler.report(e, "Lg", "proL");
                  }

               }
            });
         }

      } catch (Throwable e) {
         CrashHandler.report(e, "Lg", "proL");
      }
   }

   public static String getConfigString(Context context, String key) {
      // A missing key reads as an empty string, which callers test with TextUtils.isEmpty.
      return context.getSharedPreferences("AMSKLG_CFG", 0).getString(key, "");
   }
}
