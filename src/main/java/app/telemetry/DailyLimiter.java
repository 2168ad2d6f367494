/*
 * Limits reporting per calendar day by keeping a "yyyyMMdd|count" string in the AMSKLG_CFG shared
 * preferences, under the key held in field. addCount adds to today's count and isExceeded reads
 * that count back against threshold. getLimit picks a size limit and, when a limiter is chained,
 * returns the larger of the two. A SystemInfo.getState value of 1 changes all three: counting is
 * skipped, isExceeded returns true and the default limit is used.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DailyLimiter extends Limiter {
   public Context ctx;
   public boolean enabled;
   public int limit;
   public int threshold;
   public String field = "iKey";
   public int defaultLimit = 0;

   public DailyLimiter(Context ctx, boolean enabled, int limit, int threshold, String field, int defaultLimit) {
      this.setup(ctx, enabled, limit, threshold, field, defaultLimit);
   }

   @Override
   public int getLimit() {
      int limit;
      // Falls back to defaultLimit when state is 1 or the configured limit is zero or negative. A
      // non-positive or maximal default then means no limit; for example, limit 0 with default 0
      // gives Integer.MAX_VALUE.
      if (SystemInfo.getState(this.ctx) == 1 || (limit = this.limit) <= 0) {
         limit = this.defaultLimit;
         if (limit <= 0 || limit >= Integer.MAX_VALUE) {
            limit = Integer.MAX_VALUE;
         }
      }

      Limiter next = this.next;
      return next != null ? Math.max(limit, next.getLimit()) : limit;
   }

   // Stores "yyyyMMdd|count", adding to the stored count when it is from today.
   @Override
   public void addCount(int count) {
      // Nothing is recorded while state is 1.
      if (SystemInfo.getState(this.ctx) != 1) {
         String today = StringUtil.formatDate(System.currentTimeMillis(), "yyyyMMdd");
         String stored = ReportUtil.getConfigString(this.ctx, this.field);
         if (!TextUtils.isEmpty(stored)) {
            String[] parts = stored.split("\\|");
            if (parts != null && parts.length >= 2) {
               // A stored count from today is added to. For example, a stored 5 plus count 3
               // writes today|8, while a stored 5 from an earlier day with count 3 writes today|3.
               // A non-numeric count makes parseInt throw.
               if (today.equals(parts[0])) {
                  count += Integer.parseInt(parts[1]);
               }
            } else {
               // A stored value without a "|" separator is removed, and the fresh value is written
               // after it.
               String key = this.field;
               SharedPreferences.Editor editor = this.ctx.getSharedPreferences("AMSKLG_CFG", 0).edit();
               editor.remove(key);
               editor.apply();
            }
         }

         String value = today + "|" + count;
         SharedPreferences.Editor editor = this.ctx.getSharedPreferences("AMSKLG_CFG", 0).edit();
         editor.putString(this.field, value);
         editor.apply();
      }
   }

   @Override
   public boolean isExceeded() {
      // Returns true when state is 1, when nothing is stored, when the stored day is not today, or
      // when today's count is below threshold. Otherwise a disabled limiter returns false.
      if (SystemInfo.getState(this.ctx) == 1) {
         return true;
      } else if (!this.enabled) {
         return false;
      } else {
         String stored = ReportUtil.getConfigString(this.ctx, this.field);
         if (TextUtils.isEmpty(stored)) {
            return true;
         }

         String[] parts = stored.split("\\|");
         if (parts != null && parts.length >= 2) {
            String day = parts[0];
            return !StringUtil.formatDate(System.currentTimeMillis(), "yyyyMMdd").equals(day) || Integer.parseInt(parts[1]) < this.threshold;
         }

         // A malformed stored value is removed and treated the same as an empty store.
         String key = this.field;
         SharedPreferences.Editor editor = this.ctx.getSharedPreferences("AMSKLG_CFG", 0).edit();
         editor.remove(key);
         editor.apply();
         return true;
      }
   }

   /**
    * Assigns every field at once. The constructor uses it, so the field initializers are
    * overwritten immediately.
    */
   public final void setup(Context ctx, boolean enabled, int limit, int threshold, String field, int defaultLimit) {
      this.ctx = ctx;
      this.enabled = enabled;
      this.limit = limit;
      this.threshold = threshold;
      this.field = field;
      this.defaultLimit = defaultLimit;
   }
}
