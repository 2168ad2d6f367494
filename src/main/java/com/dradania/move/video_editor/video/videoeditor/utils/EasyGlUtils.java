/*
 * Render-to-texture helpers: allocate empty textures of a given size, attach one to a framebuffer
 * as its colour target, and return drawing to the default framebuffer. The filters call the first
 * on resize and wrap each offscreen pass between the other two.
 */
package com.dradania.move.video_editor.video.videoeditor.utils;

import android.opengl.GLES20;

/**
 * Offscreen texture and framebuffer helpers.
 */
public class EasyGlUtils {

    private EasyGlUtils() {
    }

    /**
     * Makes size empty textures of width x height in textures[start..], each with linear filtering
     * and edge clamping.
     */
    public static void genTexturesWithParameter(int size, int[] textures, int start, int glFormat, int width, int height) {
        GLES20.glGenTextures(size, textures, start);
        for (int i = 0; i < size; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[start + i]);
            // Null data reserves storage without filling it; ES 2.0 needs the same value as
            // internal and pixel format.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Unbinding keeps later texture calls off the last texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Later draws go to textureId through the framebuffer frameBufferId.
     */
    public static void bindFrameTexture(int frameBufferId, int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        // Level 0 as colour attachment 0; the framebuffer stays bound until unBindFrameBuffer.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    public static void unBindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
