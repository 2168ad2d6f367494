/*
 * Checks the video_editor method channel that the app's start registers: the platform version
 * answer, an unknown method, and the storage permission request made through the attached
 * MainActivity.
 */
package com.dradania.move.video_editor.video.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.dradania.gshockmove.AppRun;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorPluginTest {

    /**
     * Answers are collected without running the looper, so the list holds only answers given
     * during send itself. An error adds its code, and an unimplemented call adds the word
     * notImplemented.
     */
    private static List<Object> send(FlutterEngine engine, String method) {
        List<Object> answers = new ArrayList<>();
        engine.getDartExecutor().send("video_editor", method, null, new MethodChannel.Result() {
            @Override public void success(Object result) { answers.add(result); }
            @Override public void error(String code, String message, Object details) { answers.add(code); }
            @Override public void notImplemented() { answers.add("notImplemented"); }
        });
        return answers;
    }

    @Test
    public void answersPlatformVersionAndAsksForStorageThroughTheActivity() {
        AppRun app = new AppRun(); // the app's start registers VideoEditorPlugin and attaches MainActivity
        FlutterEngine engine = app.activity.getFlutterEngine();
        assertEquals("[Android 15]", send(engine, "getPlatformVersion").toString());
        assertEquals("[notImplemented]", send(engine, "rotate").toString());

        Activity activity = app.activity;
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The start had already asked for both storage permissions, since neither was granted
        // beforehand in this test.
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // verifyStoragePermissions answers true, and the last permission request seen afterwards
        // carries request code 1.
        assertEquals("[true]", send(engine, "verifyStoragePermissions").toString());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
