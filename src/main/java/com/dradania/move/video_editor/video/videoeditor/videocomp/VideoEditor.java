/*
 * The setters store the job's options in fields; clipVideo then starts run on a new thread, and
 * run checks the input, calls transcode and posts the result. transcode owns every codec, EGL and
 * muxer resource for one job and releases them all in its finally block, whether it returns, fails
 * or is cancelled. Its loop interleaves three steps: feeding compressed samples to the decoder,
 * draining the encoder into the muxer, and drawing each decoded frame through the drawer into the
 * encoder. A decoded frame is handed from the frame thread to the worker through mFrameLock and
 * mFrameAvailable. mCancelled is shared by the caller, the worker and the main thread, and every
 * loop and report checks it.
 */
package com.dradania.move.video_editor.video.videoeditor.videocomp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.dradania.move.video_editor.video.flutter.VideoPlugin;
import com.dradania.move.video_editor.video.videoeditor.model.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Re-encodes a part of a video through VideoDrawer on a worker thread: the decoder renders each
 * frame into the drawer's SurfaceTexture, the drawer runs the chosen filter into an EGL window
 * surface of the H.264 encoder, and the muxer writes the encoded frames and the audio track's
 * samples of the same part to the output MP4. Progress, the result path and errors are reported
 * on the main thread; a cancelled job removes its output and reports nothing.
 */
public class VideoEditor {
    private static final String TAG = "VideoEditor";
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Wait of 10 ms for a codec buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Longest wait for the SurfaceTexture to signal a decoded frame before the job fails.
     */
    private static final long FRAME_WAIT_MS = 2500;
    /**
     * Asks eglChooseConfig for a config whose surfaces can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public interface OnVideoCutFinishListener {
        void onFinish(String path);

        void onProgress(float progress);

        void onError(String code, String exceptionMsg, Object obj);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed as it stands to the speed, altitude and distance stamp filters.
     */
    private boolean mMiOrFt;
    /**
     * Passed to every stamp filter.
     */
    private boolean mGraph;
    /**
     * 0 plain, 1 overlay frames (watermark), 2 monochrome, 3 sensor stamp.
     */
    private int mFilterType;
    private String mStampPath;
    /**
     * Raw sensor values passed to the stamp filters.
     */
    private List mDummydataList;
    private String mInputVideoPath;
    private String mOutputVideoPath;
    private String mWaterMarkPath;
    private boolean mCrop;
    private OnVideoCutFinishListener mListener;
    private volatile boolean mCancelled;
    /**
     * Thread of the current job; clipVideo and cancelSubThread check whether it is alive.
     */
    private Thread mSubThread;

    /**
     * Set by makeEglCurrent and reset to the NO_ values by releaseEgl; used by the draw loop to
     * present frames.
     */
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private final Object mFrameLock = new Object();
    /**
     * Set by the frame thread's listener and cleared by awaitFrame on the worker, both under
     * mFrameLock.
     */
    private boolean mFrameAvailable;

    public VideoEditor(Context context) {
        mContext = context;
    }

    public void setMiOrFt(Boolean miOrFt) {
        // A null Boolean counts as false.
        mMiOrFt = miOrFt != null && miOrFt;
    }

    public void setGraph(boolean graph) {
        mGraph = graph;
    }

    public void setFilterType(int filterType) {
        mFilterType = filterType;
    }

    public void setStampPath(String stampPath) {
        mStampPath = stampPath;
    }

    public void setDummydataList(List dummydataList) {
        mDummydataList = dummydataList;
    }

    public void setInputVideoPath(String inputVideoPath) {
        mInputVideoPath = inputVideoPath;
    }

    public void setOutputVideoPath(String outputVideoPath) {
        mOutputVideoPath = outputVideoPath;
    }

    public void setWaterMarkPath(String waterMarkPath) {
        mWaterMarkPath = waterMarkPath;
    }

    /**
     * Crops the output to a centred square of the frame's shorter side.
     */
    public void setCrop(boolean crop) {
        mCrop = crop;
    }

    public void setOnVideoCutFinishListener(OnVideoCutFinishListener listener) {
        mListener = listener;
    }

    /**
     * Starts the job on its own thread: the part from startSecond (moved later by clipPointMs) to
     * endSecond, cut at the video's end.
     */
    public void clipVideo(int clipPointMs, Resources resources, int startSecond, int endSecond) {
        // For example startSecond 2, clipPointMs 500 and endSecond 10 give 2,500,000 to 10,000,000
        // us.
        long startUs = startSecond * 1000000L + clipPointMs * 1000L;
        long endUs = endSecond * 1000000L;
        // A running job is cancelled and joined first, which blocks the caller until its loop sees
        // the flag.
        if (mSubThread != null && mSubThread.isAlive()) {
            mCancelled = true;
            try {
                mSubThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reset only after the join, so the new job does not start cancelled.
        mCancelled = false;
        mSubThread = new Thread(() -> run(resources, startUs, endUs), TAG);
        mSubThread.start();
    }

    /**
     * Stops the running job. Returns false when no job was running.
     */
    public boolean cancelSubThread() {
        // The flag is set either way; a job stopped this way deletes its output in run.
        boolean running = mSubThread != null && mSubThread.isAlive();
        mCancelled = true;
        return running;
    }

    private void run(Resources resources, long startUs, long endUs) {
        // Made before the try so the catch block can delete the file.
        File output = new File(mOutputVideoPath);
        try {
            if (mInputVideoPath == null || !new File(mInputVideoPath).isFile()) {
                post(() -> mListener.onError(VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION,
                        "no video at " + mInputVideoPath, mInputVideoPath));
                return;
            }
            output.getParentFile().mkdirs();
            transcode(resources, startUs, endUs);
            // transcode returns normally when its loop stops on the flag, so the partial file is
            // deleted here and nothing is reported.
            if (mCancelled) {
                output.delete();
                return;
            }
            // One runnable, so the final progress always comes before onFinish.
            post(() -> {
                mListener.onProgress(1.0f);
                mListener.onFinish(mOutputVideoPath);
            });
        } catch (Exception e) {
            Log.e(TAG, "clipVideo " + mInputVideoPath, e);
            output.delete();
            // IllegalArgumentException marks bad input, such as no video track, an empty part or
            // an unknown stamp; every other failure gets the encode code.
            String code = e instanceof IllegalArgumentException
                    ? VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION : VideoPlugin.CODE_ENCODEFILE_EXCEPTION;
            post(() -> mListener.onError(code, e.getMessage(), e.toString()));
        }
    }

    private void transcode(Resources resources, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        VideoDrawer drawer = null;
        Surface decoderSurface = null;
        Surface encoderSurface = null;
        // The frame-available callback needs a looper; the worker has none and blocks in
        // awaitFrame, so the callback runs on this thread.
        HandlerThread frameThread = new HandlerThread(TAG + "Frames");
        boolean muxerStarted = false;
        try {
            extractor.setDataSource(mInputVideoPath);
            int videoTrack = selectTrack(extractor, "video/");
            if (videoTrack < 0) {
                throw new IllegalArgumentException("no video track in " + mInputVideoPath);
            }
            extractor.selectTrack(videoTrack);
            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            VideoInfo info = new VideoInfo();
            info.width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            info.height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            info.rotation = integer(inputFormat, MediaFormat.KEY_ROTATION, 0);
            // 30 is used when the track gives no frame rate.
            int frameRate = integer(inputFormat, MediaFormat.KEY_FRAME_RATE, 30);
            if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
                // The end is cut to the track's duration when the track gives one.
                endUs = Math.min(endUs, inputFormat.getLong(MediaFormat.KEY_DURATION));
            }
            if (endUs <= startUs) {
                throw new IllegalArgumentException("empty part " + startUs + ".." + endUs + " us");
            }
            long durationMs = (endUs - startUs) / 1000;

            // The output stands upright, so a turned video swaps its sides; sizes stay even.
            boolean turned = info.rotation == 90 || info.rotation == 270;
            int width = turned ? info.height : info.width;
            int height = turned ? info.width : info.height;
            if (mCrop) {
                // For example 1920x1080 at rotation 90 becomes 1080x1920, and cropping makes it
                // 1080x1080.
                width = height = Math.min(width, height);
            }
            // Clears the low bit to round down to even: 1081 becomes 1080.
            width &= ~1;
            height &= ~1;

            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Four bits per pixel each second: 1080x1920 gives 8,294,400 bit/s.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // One key frame a second.
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderSurface = encoder.createInputSurface();
            encoder.start();
            // The encoder's input surface becomes the current EGL window on this thread, so every
            // GL call the drawer makes renders into the encoder.
            makeEglCurrent(encoderSurface);

            drawer = new VideoDrawer(mContext, resources);
            addFilter(drawer, resources, width, height, durationMs, frameRate);
            // The drawer's renderer-style callbacks are driven by hand with null GL arguments, in
            // a view's order: created, then changed to the output size.
            drawer.onSurfaceCreated(null, null);
            drawer.onSurfaceChanged(null, width, height);
            drawer.onVideoChanged(info);
            frameThread.start();
            SurfaceTexture surfaceTexture = drawer.getSurfaceTexture();
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                synchronized (mFrameLock) {
                    mFrameAvailable = true;
                    mFrameLock.notifyAll();
                }
            }, new Handler(frameThread.getLooper()));
            // The decoder renders into a Surface over the drawer's texture, so decoded frames
            // never leave the GPU.
            decoderSurface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, decoderSurface, null, 0);
            decoder.start();

            muxer = new MediaMuxer(mOutputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            audioExtractor.setDataSource(mInputVideoPath);
            int audioTrack = selectTrack(audioExtractor, "audio/");
            int muxerAudioTrack = -1;
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
                // The audio track is added before the muxer starts, since MediaMuxer takes no
                // tracks after start.
                muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            }
            int muxerVideoTrack = -1;

            // Decoding must begin at a key frame; the frames between it and startUs are decoded
            // but not drawn.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            while (!encoderDone && !mCancelled) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        // Input ends when the extractor has no more samples or a sample lies past
                        // endUs.
                        if (size < 0 || time > endUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, extractor.getSampleFlags());
                            extractor.advance();
                        }
                    }
                }

                // Drains what the encoder has ready; the muxer starts once the encoder's format
                // is known.
                while (true) {
                    // No wait while the decoder still runs, so draining never stalls feeding;
                    // after the decoder ends, each try waits 10 ms.
                    int index = encoder.dequeueOutputBuffer(encoded, decoderDone ? TIMEOUT_US : 0);
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The format arrives before the first data buffer; the muxer starts here,
                        // once both tracks are added.
                        muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    } else if (index >= 0) {
                        ByteBuffer data = encoder.getOutputBuffer(index);
                        boolean config = (encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // Codec-config buffers are not written as samples; that data reaches the
                        // muxer through the output format.
                        if (!config && encoded.size > 0 && muxerStarted) {
                            data.position(encoded.offset);
                            data.limit(encoded.offset + encoded.size);
                            muxer.writeSampleData(muxerVideoTrack, data, encoded);
                        }
                        encoder.releaseOutputBuffer(index, false);
                        if ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoderDone = true;
                            break;
                        }
                    }
                }

                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                    if (index >= 0) {
                        long time = decoded.presentationTimeUs;
                        // Only frames inside the part are drawn: with a key frame at 1.5 s and a
                        // start at 2.5 s, the frames from 1.5 s up to 2.5 s are dropped.
                        boolean render = decoded.size > 0 && time >= startUs && time <= endUs;
                        // Releasing with render true sends the frame to the SurfaceTexture, whose
                        // callback awaitFrame then waits for.
                        decoder.releaseOutputBuffer(index, render);
                        if (render) {
                            awaitFrame();
                            // Media time in milliseconds from the start of the part.
                            drawer.setMediaTime((time - startUs) / 1000, 0, 0);
                            drawer.onDrawFrame(null);
                            // EGL takes nanoseconds, so the shifted microseconds are multiplied by
                            // 1000; the output starts at 0.
                            EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, (time - startUs) * 1000);
                            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
                            // For example start 2,000,000, end 10,000,000 and time 6,000,000 give
                            // 0.5.
                            float progress = Math.min(1.0f, (float) (time - startUs) / (endUs - startUs));
                            post(() -> mListener.onProgress(progress));
                        }
                        if ((decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // The encoder then ends its output with an end-of-stream buffer, which
                            // ends the outer loop.
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
            }

            // Audio is copied after the video from the second extractor, and only once the muxer
            // has started, since writing to an unstarted muxer fails.
            if (muxerStarted && muxerAudioTrack >= 0 && !mCancelled) {
                copyAudio(audioExtractor, audioTrack, muxer, muxerAudioTrack, startUs, endUs);
            }
        } finally {
            // Codecs go before the drawer and EGL, and the EGL surface is destroyed before the
            // encoder's surface; stop is only called on a started muxer, because stopping an
            // unstarted one throws.
            frameThread.quitSafely();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (drawer != null) {
                drawer.release();
            }
            if (decoderSurface != null) {
                decoderSurface.release();
            }
            releaseEgl();
            if (encoderSurface != null) {
                encoderSurface.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
            extractor.release();
            audioExtractor.release();
        }
    }

    private void addFilter(VideoDrawer drawer, Resources resources, int width, int height, long durationMs, int frameRate) {
        switch (mFilterType) {
            case 1:
                drawer.addWaterMarkFilter(resources, 0, 0, width, height, 0, durationMs, mWaterMarkPath,
                        width, height, mContext);
                break;
            case 2:
                drawer.addMonoChromeFilter(resources, 0, 0, width, height, 0, durationMs);
                break;
            case 3:
                addStampFilter(drawer, resources, width, height, durationMs, frameRate);
                break;
            default:
                break;
        }
    }

    /**
     * A stamp is a square of the frame's shorter side, centred. The drawer's screen-size
     * arguments carry the stamp's frame count (15 s of frames) and frame rate.
     */
    private void addStampFilter(VideoDrawer drawer, Resources resources, int width, int height, long durationMs, int frameRate) {
        // For example a 1920x1080 frame gives a 1080 side at x 420, y 0.
        int side = Math.min(width, height);
        int x = (width - side) / 2;
        int y = (height - side) / 2;
        // At 30 fps this is 450 frames.
        int frameCount = frameRate * 15;
        // A missing stamp falls to the default branch and fails as bad input.
        String stamp = mStampPath == null ? "" : mStampPath;
        switch (stamp) {
            case "speed":
                drawer.addSpeedFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph, mMiOrFt);
                break;
            case "altitude":
                drawer.addAltitudeFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph, mMiOrFt);
                break;
            case "distance":
                drawer.addDistanceFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph, mMiOrFt);
                break;
            case "gravity":
                drawer.addGravityFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph);
                break;
            case "heartrate":
                drawer.addHeartRateFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph);
                break;
            case "rec":
                drawer.addRecFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph);
                break;
            case "time":
                drawer.addTimeFilter(resources, x, y, side, side, 0, durationMs, stamp, frameCount, frameRate,
                        mContext, mDummydataList, mGraph);
                break;
            default:
                throw new IllegalArgumentException("unknown stamp " + mStampPath);
        }
    }

    /**
     * MediaFormat.getInteger with a default needs API 29; minSdk is 24.
     */
    private static int integer(MediaFormat format, String key, int defaultValue) {
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 when there is none.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The audio samples of the part, moved to start at 0 like the video.
     */
    private void copyAudio(MediaExtractor extractor, int audioTrack, MediaMuxer muxer, int track, long startUs, long endUs) {
        // The track's largest sample size sizes the buffer, with 256 KiB when the track gives
        // none.
        int capacity = integer(extractor.getTrackFormat(audioTrack), MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024);
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The seek can land before startUs; those samples are read and skipped.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (!mCancelled) {
            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            if (size < 0 || time > endUs) {
                break;
            }
            if (time >= startUs) {
                // Offset 0 and the time shifted by startUs: a sample at 2,600,000 us with a start
                // of 2,500,000 is written at 100,000 us.
                info.set(0, size, time - startUs, extractor.getSampleFlags());
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }
    }

    /**
     * Waits up to FRAME_WAIT_MS for the next frame and throws when it does not arrive; the
     * deadline is fixed up front, so early wakeups do not lengthen the wait.
     */
    private void awaitFrame() {
        synchronized (mFrameLock) {
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!mFrameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("decoded frame did not arrive");
                }
                try {
                    mFrameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted", e);
                }
            }
            // Cleared so the next wait needs a new frame.
            mFrameAvailable = false;
        }
    }

    /**
     * Sets up an RGBA8888, ES 2, recordable config and binds a context and a window surface on the
     * encoder's input surface to the calling thread.
     */
    private void makeEglCurrent(Surface surface) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // The call can succeed with no match, so the count is checked too.
        if (!EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no recordable EGL config");
        }
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], surface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed");
        }
    }

    private void releaseEgl() {
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEglDisplay);
        }
        // The reset lets a later job start from the NO_ values.
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
        mEglContext = EGL14.EGL_NO_CONTEXT;
        mEglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void post(Runnable runnable) {
        mMainHandler.post(() -> {
            // Checked when the runnable runs, so a cancel made after posting still drops the
            // report.
            if (!mCancelled && mListener != null) {
                runnable.run();
            }
        });
    }
}
