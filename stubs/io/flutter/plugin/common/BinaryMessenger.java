// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served). There is no codec: the
// channels hand their handlers and calls to the messenger, and DartExecutor plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call that native code sends to Dart with MethodChannel.invokeMethod. */
    void invokeFromNative(String channel, String method, Object arguments);
}
