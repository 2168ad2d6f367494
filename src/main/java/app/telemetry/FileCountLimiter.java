/*
 * Limiter that counts the entries in one directory. isExceeded reports true at 30 or more entries,
 * and a missing directory counts as zero.
 */
package app.telemetry;

import java.io.File;

public class FileCountLimiter extends Limiter {
   public String path;

   public FileCountLimiter(int type, String path, Limiter next) {
      super(next);
      this.path = path;
   }

   // Exceeded once the directory holds 30 or more files.
   @Override
   public boolean isExceeded() {
      String path = this.path;
      int count = 0;

      int fileCount;
      try {
         File dir = new File(path);
         if (dir.exists()) {
            // Any failure, including a null result from File.list, is reported and leaves count at
            // 0, so the limit is not exceeded.
            fileCount = dir.list().length;
         } else {
            fileCount = 0;
         }

         count = fileCount;
      } catch (Throwable e) {
         CrashHandler.report(e, "fus", "gfn");
      }

      boolean exceeded;
      if (count >= 30) {
         exceeded = true;
      } else {
         exceeded = false;
      }

      return exceeded;
   }
}
