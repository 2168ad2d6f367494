/*
 * Holds shared crash-reporting state: a synchronized task set, a weak reference to a Context and a
 * thread factory for worker threads. flushUploads hands the referenced Context to
 * ReportUtil.scheduleUpload.
 */
package app.telemetry;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CrashHandler extends ErrorReporter implements Thread.UncaughtExceptionHandler {
   public static Set tasks = Collections.synchronizedSet(new HashSet());
   public static WeakReference contextRef = null;
   public static final ThreadFactory threadFactory = new ThreadFactory() {
      public final AtomicInteger counter = new AtomicInteger(1);

      @Override
      public final Thread newThread(final Runnable runnable) {
         // Threads are named pama#1, pama#2 and so on from an atomic counter, so names stay unique
         // across concurrent calls.
         return new Thread(runnable, "pama#" + this.counter.getAndIncrement()) {
            @Override
            public final void run() {
               // Any Throwable from the task is caught and dropped, so it never reaches the
               // thread's uncaught-exception handler.
               try {
                  super.run();
               } catch (Throwable e) {
               }

            }
         };
      }
   };

   public static void reportError(ReportEvent event, String tag, String method) {
   }

   public static void report(Throwable error, String tag, String method) {
   }

   public static void flushUploads() {
      WeakReference ref = contextRef;
      // The weak reference is cleared once the Context is collected, and no upload is scheduled
      // then.
      if (ref != null && ref.get() != null) {
         ReportUtil.scheduleUpload((Context)contextRef.get());
      }

   }
}
