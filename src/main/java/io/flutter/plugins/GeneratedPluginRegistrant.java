/*
 * Adds each of the app's plugins to the given engine's plugin registry in a fixed order. Each
 * plugin gets its own try block, so a plugin whose construction or registration throws is logged
 * under its own name and skipped, while the plugins after it are still added. The last block
 * catches Throwable rather than Exception.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins of the app with the engine (the file that the Flutter tool generates).
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Nothing is returned and nothing is rethrown, so a plugin that fails to register shows up
     * only as an error entry tagged GeneratedPluginRegistrant, and the engine runs on without it.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.dradania.amap.AmapPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin amap, com.dradania.amap.AmapPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradania.casio_aep_mobile.CasioAepMobilePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin casio_aep_mobile, com.dradania.casio_aep_mobile.CasioAepMobilePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradania.casio_watch_lib.CasioWatchLibPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin casio_watch_lib, com.dradania.casio_watch_lib.CasioWatchLibPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradania.ble.flutter_ble_app.FlutterBleAppPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_ble_lib, com.dradania.ble.flutter_ble_app.FlutterBleAppPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.dradania.move.video_editor.video.flutter.VideoEditorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin video_editor, com.dradania.move.video_editor.video.flutter.VideoEditorPlugin", e);
        }
        // This block is kept last, so even an Error here cannot stop an earlier plugin from
        // registering.
        try {
            // loads the native coach library: a missing library is an Error, not an Exception
            flutterEngine.getPlugins().add(new flutter.coach.CoachPlugin());
        } catch (Throwable e) {
            Log.e(TAG, "Error registering plugin flutter_coach, flutter.coach.CoachPlugin", e);
        }
    }
}
