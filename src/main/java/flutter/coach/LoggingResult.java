/*
 * Wraps a MethodChannel.Result so that each success or error reply is passed to Flutter and then
 * recorded in the plugin's CallLogger; notImplemented replies are forwarded but not logged.
 */
package flutter.coach;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class LoggingResult implements MethodChannel.Result {
    public final MethodChannel.Result result;
    /**
     * Holds the same object as result and is used only for notImplemented.
     */
    public final MethodChannel.Result fallback;
    public final CoachPlugin plugin;

    public LoggingResult(MethodChannel.Result result, CoachPlugin plugin) {
        this.result = result;
        this.plugin = plugin;
        this.fallback = result;
    }

    @Override
    public void success(Object obj) {
        // The reply reaches Flutter before the logger is touched.
        this.result.success(obj);
        CallLogger logger = CoachPlugin.getLogger(this.plugin);
        if (logger == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLogger");
            logger = null;
        }
        logger.logResult(obj);
    }

    @Override
    public void error(String errorCode, String str, Object obj) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.result.error(errorCode, str, obj);
        CallLogger logger = CoachPlugin.getLogger(this.plugin);
        if (logger == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLogger");
            logger = null;
        }
        // Only the error code is recorded; the message and details are not logged.
        logger.logResult(errorCode);
    }

    @Override
    public void notImplemented() {
        this.fallback.notImplemented();
    }
}
