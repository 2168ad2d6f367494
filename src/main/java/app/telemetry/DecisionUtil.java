/*
 * Singleton that decides whether a feature is allowed, based on Android API levels. init loads a
 * preference flag and the app's targetSdkVersion into a Settings2 holder, then calls DeviceSync.
 * isAllowed returns true when the caller skips the check, and otherwise asks Settings2.isEnabled.
 * The settings field is volatile and is recreated when null, so calls made before init use the
 * defaults.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class DecisionUtil {
   public volatile Settings2 settings = new Settings2();

   public DecisionUtil() {
      Base64Util.decode(TextUtils.isDigitsOnly("HttpsDecisionUtil") ? "SPUtil" : "HttpsDecisionUtil");
   }

   public static DecisionUtil getInstance() {
      return DecisionUtil.SingletonHolder.INSTANCE;
   }

   public void init(Context context) {
      if (this.settings == null) {
         this.settings = new Settings2();
      }

      // Preference a3 in open_common, which defaults to true, chooses whether the target SDK is
      // considered in isEnabled.
      this.settings.useTargetSdk = PrefUtil.getBoolean(context, "open_common", "a3", true);
      this.settings.loadTargetSdk(context);
      DeviceSync.getInstance(context).sync();
   }

   /**
    * The parameter is reused as the result: true passes straight through, and false is replaced by
    * the settings decision.
    */
   public boolean isAllowed(boolean skipCheck) {
      if (!skipCheck) {
         if (this.settings == null) {
            this.settings = new Settings2();
         }

         skipCheck = this.settings.isEnabled();
      } else {
         skipCheck = true;
      }

      return skipCheck;
   }

   public static final class Settings2 {
      public int targetSdk;
      public boolean useTargetSdk;
      public boolean forced;

      public Settings2() {
         this.targetSdk = 0;
         this.useTargetSdk = true;
         this.forced = false;
      }

      /**
       * Behaves like the no-argument constructor; the byte argument is ignored.
       */
      public Settings2(byte unused) {
         this();
      }

      public final void loadTargetSdk(Context context) {
         // targetSdkVersion is read only once, and a positive value that is already set is kept.
         if (context != null && this.targetSdk <= 0) {
            this.targetSdk = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
         }

      }

      // Enabled when forced, or when both the device and the target SDK are at API 28 or higher.
      public final boolean isEnabled() {
         boolean forced = this.forced;
         boolean enabled = true;
         if (!forced) {
            boolean deviceAtLeastP;
            if (Build.VERSION.SDK_INT >= 28) {
               deviceAtLeastP = true;
            } else {
               deviceAtLeastP = false;
            }

            boolean result;
            if (this.useTargetSdk) {
               // A targetSdk of 0 or less is treated as 28 and passes. For example, targetSdk 26
               // fails, while 0 or 30 pass.
               if ((this.targetSdk <= 0 ? 28 : this.targetSdk) >= 28) {
                  result = true;
               } else {
                  result = false;
               }
            } else {
               result = true;
            }

            if (!deviceAtLeastP || !result) {
               enabled = false;
            }
         }

         return enabled;
      }
   }

   /**
    * The holder is initialized on the first getInstance call, and class initialization makes the
    * single instance creation thread-safe.
    */
   public abstract static class SingletonHolder {
      public static DecisionUtil INSTANCE = new DecisionUtil();
   }
}
