/*
 * Connects Flutter to native code: a method channel named "video_editor" answers
 * getPlatformVersion and verifyStoragePermissions, and a new VideoPlugin gets the application
 * context and messenger so it can register its own editing channels. Registration runs either
 * through the engine lifecycle in onAttachedToEngine or through the static registerWith, which
 * goes through Companion and also opens a "video_editor/progress" event channel. Context, channels
 * and the current Activity live in static fields, so every instance, including the extra handler
 * instances that Companion creates, reads and writes the same state.
 */
package com.dradania.move.video_editor.video.flutter;

import kotlin.NotImplementedError;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VideoEditorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private static MethodChannel methodChannel;
  private static Context context;
  private static EventChannel eventChannel;
  /**
   * Null until an activity attaches, and null again after onDetachedFromActivity; onMethodCall
   * passes whatever it holds, null included, to verifyStoragePermissions.
   */
  private static Activity activity;
  /**
   * Holder for the static registration path; its marker constructor only forwards to the private
   * one.
   */
  public static final Companion Companion = new Companion(null);


  // Static registration entry point; delegates to Companion.registerWith.
  public static final void registerWith(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Companion.registerWith( flutterPluginBinding);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    // Kept for later verifyStoragePermissions calls. It is cleared when the activity detaches for
    // good, and refreshed on reattach after a configuration change.
    activity = binding.getActivity();
    // A throwaway VideoPlugin checks read and write storage permission as soon as an activity
    // attaches, and asks for them if either is missing.
    new VideoPlugin().verifyStoragePermissions(binding.getActivity());
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
    context = flutterPluginBinding.getApplicationContext();
    // Bound to the engine's DartExecutor with this instance as the handler. Companion.registerWith
    // uses the same channel name, so on a shared messenger the handler that is set last answers.
    methodChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "video_editor");
    methodChannel.setMethodCallHandler(this);
    // The new VideoPlugin registers its own method and event channels and is not kept here;
    // Flutter holds it only as their handler.
    new VideoPlugin().registerWith(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onCancel(Object arguments) {
    String str = "An operation is not implemented: ";
    String msg = str + "Not yet implemented";
    throw new NotImplementedError(msg);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  /**
   * Leaves the activity field unchanged; onReattachedToActivityForConfigChanges overwrites it once
   * the new activity is ready.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    // Throws if neither registration path ever set the static channel; otherwise only the handler
    // is removed and the channel object stays in the field.
    MethodChannel channel = methodChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
    }
    channel.setMethodCallHandler((MethodChannel.MethodCallHandler)null);
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    String str = "An operation is not implemented: ";
    String msg = str + "Not yet implemented";
    throw new NotImplementedError(msg);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    if (Intrinsics.areEqual(call.method, "getPlatformVersion")) {
      StringBuilder builder = new StringBuilder();
      String str = "Android ";
      // Answers with the OS release string, for example "Android 14".
      result.success(builder.append(str).append(Build.VERSION.RELEASE).toString());
    } else if (Intrinsics.areEqual(call.method, "verifyStoragePermissions")) {
      try {
        new VideoPlugin().verifyStoragePermissions(activity);
        // true means only that the check ran and any permission request was issued. The user's
        // choice arrives later through the activity and not through this result.
        result.success(Boolean.valueOf(true));
      }catch (Exception exception){
        // Any exception becomes a Flutter error whose message is the exception's message and whose
        // details are its toString.
        result.error("verify_storagePermission_ error",exception.getMessage(),exception.toString());
      }

    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    activity = binding.getActivity();
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Sets the static context, creates the progress event channel and the "video_editor" method
     * channel on the binding's messenger, then hands the same messenger to a new VideoPlugin.
     */
    public final void registerWith(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");

      context = flutterPluginBinding.getApplicationContext();
      eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "video_editor/progress");
      EventChannel currentEventChannel = eventChannel;
      if (currentEventChannel == null) {
        Intrinsics.throwUninitializedPropertyAccessException("eventChannel");
      }

      // The event channel and the method channel each get their own new VideoEditorPlugin instead
      // of sharing one. Because the fields are static, both instances still see the same context,
      // channels and activity.
      currentEventChannel.setStreamHandler(new VideoEditorPlugin());
      methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "video_editor");
      MethodChannel currentMethodChannel = methodChannel;
      if (currentMethodChannel == null) {
        Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
      }

      currentMethodChannel.setMethodCallHandler(new VideoEditorPlugin());
      new VideoPlugin().registerWith(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
