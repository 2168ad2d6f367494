/*
 * Queues log uploads of three kinds, tagged b, d and c, each gated by its own Limiter.
 * submitReport runs on TaskExecutor and, under a class-wide lock, builds a LogRecord for the tag.
 * It gives the record a sender made from a zip step, an encrypt-encode-sign chain and a device
 * description, sets a one-hour interval and commits the record to LogQueue. The two RateLimiters
 * are held through weak references and rebuilt after they are collected.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Vector;

public abstract class ReportScheduler {
   public static String[] slots = new String[10];
   public static WeakReference primaryRef = null;
   public static WeakReference secondaryRef = null;
   public static boolean firstRun = true;

   public static void submitReport(final Context context, final Limiter limiter, final String tag) {
      TaskExecutor.getInstance().execute(new Task() {
         @Override
         public final void run() {
            try {
               // Locking on the class serializes record creation and commit across all three
               // report kinds.
               synchronized(ReportScheduler.class) {
                  LogRecord record = LogQueue.createRecord(null);
                  LogQueue.fill(context, record, tag, 1000, 4096000, "1");
                  record.limiter = limiter;
                  // The sender is built only when the record has none, so a record that already
                  // has a sender keeps it.
                  if (record.sender == null) {
                     Context ctx = context;
                     ZipTransform zip = new ZipTransform();
                     SignChain sign = new SignChain();
                     EncodeChain encode = new EncodeChain(sign);
                     // EncryptChain is the head, then EncodeChain, then SignChain, so process runs
                     // them in that order; ZipTransform is passed to the builder as a separate
                     // step.
                     EncryptChain encrypt = new EncryptChain(encode);
                     // Eight device and app values, in this order, fill the format string passed
                     // alongside them.
                     Object[] deviceArgs = {DeviceInfo.getDeviceId(ctx), SystemInfo.getSystemName(), SystemInfo.getSystemDetail(context), DeviceInfo.getSerialNumber(context), Build.MODEL, DeviceInfo.getPackageName(context), DeviceInfo.getAppVersion(context), Build.VERSION.RELEASE};
                     LogRequestBuilder builder = new LogRequestBuilder(ctx, zip, encrypt, "QImtleSI6IiVzIiwicGxhdGZvcm0iOiJhbmRyb2lkIiwiZGl1IjoiJXMiLCJhZGl1IjoiJXMiLCJwa2ciOiIlcyIsIm1vZGVsIjoiJXMiLCJhcHBuYW1lIjoiJXMiLCJhcHB2ZXJzaW9uIjoiJXMiLCJzeXN2ZXJzaW9uIjoiJXMi", deviceArgs);
                     record.sender = new LogSender(builder);
                  }

                  // 3,600,000 ms is one hour.
                  record.intervalMs = 3600000;
                  LogQueue.commit(record);
               }
            } catch (Throwable e) {
               CrashHandler.report(e, "lg", "pul");
            }

         }
      });
   }

   public static void submitDaily(final Context context) {
      Reference ref = secondaryRef;
      if (ref == null || ref.get() == null) {
         // Rebuilt only when missing or collected. It uses a one-hour window, the gKey preference
         // key and a FileCounter.
         secondaryRef = new WeakReference(new RateLimiter(context, 3600000, "gKey", new FileCounter(context, false)));
      }

      Limiter limiter = (Limiter)secondaryRef.get();
      Vector tasks = ReportUtil.pendingTasks;
      submitReport(context, limiter, "b");
   }

   public static void submitHourly(final Context context) {
      Reference ref = primaryRef;
      if (ref == null || ref.get() == null) {
         // Same as the daily path, but with the hKey key, so the two kinds are counted separately.
         primaryRef = new WeakReference(new RateLimiter(context, 3600000, "hKey", new FileCounter(context, false)));
      }

      Limiter limiter = (Limiter)primaryRef.get();
      Vector tasks = ReportUtil.pendingTasks;
      submitReport(context, limiter, "d");
   }

   public static void submitOnce(final Context context) {
      // Only the first call in the process passes true, because firstRun is cleared right after.
      UploadTask limiter = new UploadTask(firstRun);
      firstRun = false;
      Vector tasks = ReportUtil.pendingTasks;
      submitReport(context, limiter, "c");
   }
}
