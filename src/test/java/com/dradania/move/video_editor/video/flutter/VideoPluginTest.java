/*
 * Runs the video plugin's jobs end to end through its method channel on a started app.
 * MediaExtractor, MediaMetadataRetriever and MediaCodec are shadowed, so a clip is a few fake
 * samples and the encoder writes one byte per frame. Each test sends a call, idles the main looper
 * until the call has its single answer, then checks the output file or error code; progress events
 * are gathered from the companion progress stream. Missing files and out-of-range arguments are
 * covered alongside each job.
 */
package com.dradania.move.video_editor.video.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;


import com.dradania.gshockmove.AppRun;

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

/**
 * Native graphics mode makes Bitmap compress, decode and pixel reads real. The three
 * SurfaceCodecShadows classes supply the Surface path between codecs and GL that the jobs rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceCodecShadows.Codec.class, SurfaceCodecShadows.Egl.class, SurfaceCodecShadows.NativeSurface.class})
public class VideoPluginTest {
    private static final String CHANNEL = "com.dradania.gshockmove/video_editor";

    private Context context;
    private FlutterEngine engine;
    // Every progress event in arrival order. Tests read the last element, which is 1.0f once a job
    // ends.
    private final List<Object> progress = new ArrayList<>();

    /** What Dart receives for one call. */
    private static class Reply implements MethodChannel.Result {
        /**
         * An error also adds its message, so await returns on an error just as on success; the
         * code is kept separately for checks.
         */
        final List<Object> answers = new ArrayList<>();
        String errorCode;

        @Override public void success(Object result) { answers.add(result); }
        @Override public void error(String code, String message, Object details) { errorCode = code; answers.add(message); }
        @Override public void notImplemented() { answers.add("notImplemented"); }
    }

    // Each test starts its own app. The progress listener is attached before any call, and AVC
    // decoding is routed to the shadow's pass-through decoder.
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new AppRun().activity.getFlutterEngine(); // the app's start registers VideoEditorPlugin
        engine.getDartExecutor().listen(CHANNEL + "/progress", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { progress.add(event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, SurfaceCodecShadows.DECODER);
    }

    /** A 2 s 640x360 clip of frames samples of 64 bytes, with a short audio track. */
    private String makeVideo(String name, int frames) throws Exception {
        // The file exists on disk filled with zeros, but the samples extraction reads come from
        // the shadow extractor registered under the same path.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[frames * 64]);
        }
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        // Duration is fixed, so the clip lasts 2 s whatever the frame count; the trim from 3 to 5
        // s below lies past it.
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[frames * 64]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // These 300 audio bytes are what the stamp test expects to find again in each output file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), audio, new byte[300]);
        return file.getPath();
    }

    // Sends without idling the looper. The answer may arrive later, so callers pass the Reply to
    // await.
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

    // Builds a map from alternating keys and values: args("interval", 1) gives {interval=1}. Keys
    // must be strings and the argument count even.
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void stampVideosAnswerTheirOutputWithProgress() throws Exception {
        // Six frames and fifteen values (100, 103, …, 142) feed all seven stamp methods in turn on
        // the same clip, with isGraph true and isMiOrFt false.
        String video = makeVideo("stamp.mp4", 6);
        List<Object> datas = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            datas.add(100.0 + i * 3);
        }
        for (String method : Arrays.asList("speedStampVideo", "altitudeStampVideo", "distanceStampVideo",
                "gravityStampVideo", "heartRateStampVideo", "recStampVideo", "timeStampVideo")) {
            // Clearing before each method makes the last progress value belong to that method's
            // run.
            progress.clear();
            Object path = await(call(method, args("videoPath", video, "datas", datas, "isGraph", true, "isMiOrFt", false)));
            assertTrue(method + " " + path, path.toString().matches(".*/video_editor/gshock_\\d+\\.mp4"));
            // One byte per frame from the test encoder, and the 300 bytes of audio samples.
            assertEquals(method, 6 + 300, new File(path.toString()).length());
            assertEquals(method, 1.0f, progress.get(progress.size() - 1));
        }
    }

    @Test
    public void framesStampOverlaysAFolderOfFramesAndUnknownStampStartsNothing() throws Exception {
        // Two blank 64x64 PNG frames, 0.png and 1.png, make up the folder that framesStampVideo
        // overlays.
        String video = makeVideo("frames.mp4", 4);
        File frames = new File(context.getFilesDir(), "frames");
        frames.mkdirs();
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(frames, i + ".png"))) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Object path = await(call("framesStampVideo", args("videoPath", video, "framesDir", frames.getPath())));
        assertTrue(path.toString(), path.toString().endsWith(".mp4") && new File(path.toString()).isFile());

        // The unknown stamp is not awaited. The looper is idled about 200 ms (20 steps of 10 ms),
        // after which exactly one notImplemented and nothing else must have arrived.
        Reply unknown = call("snowStampVideo", args("videoPath", video));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("notImplemented"), unknown.answers);
    }

    private String makeImage(String name) throws Exception {
        // A 32x24 JPEG filled with one strong red, so a grey result is easy to tell apart from the
        // input.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 30, 60));
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void monoChromeEffectTurnsAnImageAndAVideoGrey() throws Exception {
        Object image = await(call("monoChromeEffect", args("isImage", true, "filePath", makeImage("red.jpg"))));
        assertTrue(image.toString(), image.toString().endsWith("mono_image.jpg"));
        Bitmap mono = BitmapFactory.decodeFile(image.toString());
        // The centre pixel's channels must lie within 4 of each other, and red must be above 40 so
        // an all-black picture does not count as grey.
        int pixel = mono.getPixel(16, 12);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.green(pixel)) < 4
                && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 4 && Color.red(pixel) > 40);
        // A missing image answers null rather than an error.
        assertEquals(null, await(call("monoChromeEffect", args("isImage", true, "filePath", "/no/such.jpg"))));

        Object video = await(call("monoChromeEffect", args("isImage", false, "filePath", makeVideo("mono.mp4", 3))));
        assertTrue(video.toString(), video.toString().endsWith("mono_video.mp4") && new File(video.toString()).isFile());
    }

    @Test
    public void cropAndTrimVideoAnswerTheirOutputAndTrimChecksItsBounds() throws Exception {
        String video = makeVideo("clip.mp4", 3);
        Object cropped = await(call("cropVideo", args("videoPath", video)));
        assertTrue(cropped.toString(), cropped.toString().endsWith("crop_video.mp4") && new File(cropped.toString()).isFile());
        // Trimming from 0 to 1 s lies inside the 2 s clip and succeeds.
        Object trimmed = await(call("trimVideo", args("videoPath", video, "start", 0, "end", 1)));
        assertTrue(trimmed.toString(), trimmed.toString().endsWith("trim_video.mp4") && new File(trimmed.toString()).isFile());

        // A start at 3 s is past the 2 s clip, so the reply is the CODE_PARAMNOTSUPPORT_EXCEPTION
        // error, as is cropping a path with no file. await still returns because errors are
        // recorded as answers.
        Reply late = call("trimVideo", args("videoPath", video, "start", 3, "end", 5));
        await(late);
        assertEquals(VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION, late.errorCode);
        Reply missing = call("cropVideo", args("videoPath", "/no/such.mp4"));
        await(missing);
        assertEquals(VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION, missing.errorCode);
    }

    @Test
    public void videoFrameSavesOneFrameEachIntervalSeconds() throws Exception {
        // No file is written here. The metadata shadow alone supplies a 2500 ms duration and
        // frames at 0, 1 and 2 s, keyed by the path.
        String video = new File(context.getFilesDir(), "thumbs.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        for (long second = 0; second < 3; second++) {
            ShadowMediaMetadataRetriever.addFrame(video, second * 1000000, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
        // A 1 s interval over 2.5 s saves the frames at 0, 1 and 2 s: three paths, each decodable
        // as an image. An interval of 0 is refused below.
        List<?> paths = (List<?>) await(call("videoFrame", args("videoPath", video, "interval", 1)));
        assertEquals(3, paths.size());
        for (Object path : paths) {
            assertNotNull(BitmapFactory.decodeFile(path.toString()));
        }
        assertEquals(1.0f, progress.get(progress.size() - 1));

        Reply zero = call("videoFrame", args("videoPath", video, "interval", 0));
        await(zero);
        assertEquals(VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION, zero.errorCode);
    }

    @Test
    public void getVideoEndTimeReadsTheImageAndVideoDates() throws Exception {
        String image = makeImage("dated.jpg");
        ExifInterface exif = new ExifInterface(image);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
        exif.saveAttributes();
        // The image's EXIF original date is answered exactly as written.
        assertEquals("2024:05:06 07:08:09", await(call("getVideoEndTime", args("isImage", true, "filePath", image))));

        String video = makeVideo("dated.mp4", 1);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DATE, "20240506T070809.000Z");
        // For a video the retriever's date metadata comes back unchanged. A missing image answers
        // an empty string, not an error.
        assertEquals("20240506T070809.000Z", await(call("getVideoEndTime", args("isImage", false, "filePath", video))));
        assertEquals("", await(call("getVideoEndTime", args("isImage", true, "filePath", "/no/such.jpg"))));
    }

    @Test
    public void getVideoEndTimeDuringAJobLeavesTheJobItsAnswer() throws Exception {
        String video = makeVideo("busy.mp4", 3);
        // Both calls are sent before any looper run, so the date query arrives while the crop job
        // is under way. The crop still gets its own output path, and the date call gets exactly
        // one answer.
        Reply job = call("cropVideo", args("videoPath", video));
        Reply date = call("getVideoEndTime", args("isImage", false, "filePath", video));
        assertTrue(await(job).toString().endsWith("crop_video.mp4"));
        assertEquals(1, date.answers.size());
    }

    @Test
    public void deleteDirLeavesAnEmptyOutputFolder() throws Exception {
        // Output lives under the cache dir's video_editor folder, not the files dir used for
        // inputs. A nested folder holding an empty file is left there first.
        File dir = new File(context.getCacheDir(), "video_editor/old");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "a.mp4")).close();
        assertEquals(true, await(call("deleteDir", null)));
        File root = new File(context.getCacheDir(), "video_editor");
        // deleteDir answers true and keeps the folder itself, with nothing inside.
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
    }

    @Test
    public void cancelVideoStopsTheRunningJobAndAnswersBothCalls() throws Exception {
        // 400 frames give a long job, and fifteen values of 3 with isGraph false feed the gravity
        // stamp.
        String video = makeVideo("long.mp4", 400);
        List<Object> datas = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            datas.add(3);
        }
        File root = new File(context.getCacheDir(), "video_editor");
        // Created beforehand so that root.list() below returns an array even if the job never made
        // the folder.
        root.mkdirs();
        Reply job = call("gravityStampVideo", args("videoPath", video, "datas", datas, "isGraph", false));
        Reply cancel = call("cancelVideo", null);
        // Both replies already hold an empty string, with no looper run in between.
        assertEquals(Arrays.asList(""), cancel.answers);
        assertEquals(Arrays.asList(""), job.answers);
        // Waits up to 10 s for the thread named VideoEditor to end. After that, the partly written
        // output must be gone and the job must not have been answered a second time.
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("VideoEditor"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, root.list().length);
        assertEquals(1, job.answers.size());
    }
}
