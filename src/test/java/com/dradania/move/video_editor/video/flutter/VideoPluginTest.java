package com.dradania.move.video_editor.video.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;


import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceCodecShadows.Codec.class, SurfaceCodecShadows.Egl.class, SurfaceCodecShadows.NativeSurface.class})
public class VideoPluginTest {
    private static final String CHANNEL = "com.dradania.gshockmove/video_editor";

    private Context context;
    private FlutterEngine engine;
    private final List<Object> progress = new ArrayList<>();

    /** What Dart receives for one call. */
    private static class Reply implements MethodChannel.Result {
        final List<Object> answers = new ArrayList<>();
        String errorCode;

        @Override public void success(Object result) { answers.add(result); }
        @Override public void error(String code, String message, Object details) { errorCode = code; answers.add(message); }
        @Override public void notImplemented() { answers.add("notImplemented"); }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(context);
        engine.getPlugins().add(new VideoEditorPlugin());
        engine.getDartExecutor().listen(CHANNEL + "/progress", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { progress.add(event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, SurfaceCodecShadows.DECODER);
    }

    /** A 2 s 640x360 clip of frames samples of 64 bytes, with a short audio track. */
    private String makeVideo(String name, int frames) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[frames * 64]);
        }
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[frames * 64]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), audio, new byte[300]);
        return file.getPath();
    }

    private Reply call(String method, Map<String, Object> args) {
        Reply reply = new Reply();
        engine.getDartExecutor().send(CHANNEL, method, args, reply);
        return reply;
    }

    /** Runs the main looper until the call is answered. */
    private Object await(Reply reply) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (reply.answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(1, reply.answers.size());
        return reply.answers.get(0);
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void stampVideosAnswerTheirOutputWithProgress() throws Exception {
        String video = makeVideo("stamp.mp4", 6);
        List<Object> datas = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            datas.add(100.0 + i * 3);
        }
        for (String method : Arrays.asList("speedStampVideo", "altitudeStampVideo", "distanceStampVideo",
                "gravityStampVideo", "heartRateStampVideo", "recStampVideo", "timeStampVideo")) {
            progress.clear();
            Object path = await(call(method, args("videoPath", video, "datas", datas, "isGraph", true, "isMiOrFt", false)));
            assertTrue(method + " " + path, path.toString().matches(".*/video_editor/gshock_\\d+\\.mp4"));
            assertTrue(method, new File(path.toString()).length() >= 6);
            assertEquals(method, 1.0f, progress.get(progress.size() - 1));
        }
    }
}
