/*
 * Links three Robolectric shadows through static maps so that frames flow in a test with no real
 * graphics. A buffer swap goes EGL surface → window → encoder and feeds that encoder one byte. A
 * rendered decoder output goes Surface → native pointer → SurfaceTexture and raises that texture's
 * frame event. The shadows only apply when a test lists them in its Robolectric config.
 */
package com.dradania.move.video_editor.video.flutter;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the platform's Surface path between the codecs and GL, which Robolectric has
 * not: an encoder's input Surface takes one one-byte frame each time EGL swaps a window surface
 * made on it, signalEndOfInputStream ends that input, and a decoder built on {@link #DECODER}
 * makes the SurfaceTexture of its output Surface report each decoded frame. No pixels move.
 */
public final class SurfaceCodecShadows {
    /**
     * The maps are concurrent because the shadows can be called from codec or GL threads as well
     * as the test thread. ENCODERS is keyed by the encoder's input Surface, and WINDOWS by the EGL
     * surface made on a window.
     */
    private static final Map<Object, MediaCodec> ENCODERS = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Object> WINDOWS = new ConcurrentHashMap<>();
    /**
     * Keyed by a Surface's native pointer, filled by NativeSurface and read when a decoder
     * renders.
     */
    private static final Map<Long, SurfaceTexture> TEXTURES = new ConcurrentHashMap<>();

    private SurfaceCodecShadows() {
    }

    /** A decoder that passes each sample through; rendering an output buffer reports a frame. */
    public static final ShadowMediaCodec.CodecConfig DECODER = new ShadowMediaCodec.CodecConfig(64, 64, new FrameDecoder());

    /**
     * One shared instance serves every decoder configured with DECODER, so output holds the
     * Surface of whichever decoder was configured last.
     */
    private static final class FrameDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private Surface output;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            output = surface;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Copies the whole sample. The sample must fit in the 64-byte output buffer that
            // DECODER declares.
            out.put(in);
        }
    }

    /**
     * Queues one encoder input buffer, waiting up to one second (1,000,000 µs) for it. With flags
     * 0 the buffer holds a one-byte frame of value 1; with end-of-stream it is empty.
     */
    private static void feed(MediaCodec encoder, int flags) {
        int index = encoder.dequeueInputBuffer(1000000);
        int size = 0;
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            encoder.getInputBuffer(index).put((byte) 1);
            size = 1;
        }
        encoder.queueInputBuffer(index, 0, size, 0, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Building the Surface on a new SurfaceTexture also records it in TEXTURES through
            // NativeSurface. The Surface object is the key that eglSwapBuffers reaches through
            // WINDOWS.
            Surface surface = new Surface(new SurfaceTexture(0));
            ENCODERS.put(surface, codec);
            return surface;
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            // The base shadow releases the buffer first. fakeCodec is the base shadow's codec;
            // only a FrameDecoder with render set reports a frame, so encoders and non-rendering
            // releases do nothing more.
            super.releaseOutputBuffer(index, render);
            Object codec = ReflectionHelpers.getField(this, "fakeCodec");
            if (render && codec instanceof FrameDecoder) {
                long pointer = ReflectionHelpers.getField(((FrameDecoder) codec).output, "mNativeObject");
                // postEventFromNative is the platform's static hook that delivers a
                // SurfaceTexture's frame-available event; it takes the texture wrapped in a
                // WeakReference.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(TEXTURES.get(pointer))));
            }
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // End of input on a Surface encoder becomes an empty input buffer carrying the
            // end-of-stream flag.
            feed(codec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(Surface.class)
    public static class NativeSurface extends ShadowNativeSurface {
        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            long pointer = ShadowNativeSurface.nativeCreateFromSurfaceTexture(texture);
            TEXTURES.put(pointer, texture);
            return pointer;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            WINDOWS.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // A window that is not an encoder's input Surface finds no encoder and feeds nothing.
            // The swap always reports success.
            MediaCodec encoder = ENCODERS.get(WINDOWS.get(surface));
            if (encoder != null) {
                feed(encoder, 0);
            }
            return true;
        }
    }
}
