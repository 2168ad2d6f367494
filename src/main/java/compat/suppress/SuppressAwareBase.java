/*
 * Records one throwable as suppressed by another. It uses Throwable.addSuppressed when the
 * detected Android SDK level is at least 19 or cannot be found, and otherwise falls back to the
 * superclass's a. The level is read once, by reflection, in SdkVersionHolder's static initializer.
 * On a plain JVM sdkInt stays null and addSuppressed is used.
 */
package compat.suppress;

public abstract class SuppressAwareBase extends e4.a_2 {

    private final boolean isSdkAtLeast(final int minimumSdkLevel) {
        final Integer sdk = SdkVersionHolder.sdkInt;
        // A null level means not on Android, which is treated as new enough.
        return sdk == null || sdk >= minimumSdkLevel;
    }

    @Override
    public void a(final Throwable cause, final Throwable exception) {
        // Throwable.addSuppressed is available on Android from API level 19.
        if (this.isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.a(cause, exception);
        }
    }

    public static final class SdkVersionHolder {
        public static final SdkVersionHolder instance = new SdkVersionHolder();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT by reflection; stays null off Android or for non-positive values.
        static {
            Integer result;
            try {
                final Class<?> clazz = Class.forName("android.os.Build$VERSION");
                final Object sdk = clazz.getField("SDK_INT").get(null);
                result = sdk instanceof Integer ? ((Integer) sdk) : null;
            } catch (Throwable e) {
                result = null;
            }
            // For example, a reflected value of 0 is stored as null and therefore counts as new
            // enough.
            sdkInt = result != null && result > 0 ? result : null;
        }
    }
}
