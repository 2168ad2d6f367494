/*
 * Wraps the pass-through draw in a framebuffer whose colour target is a texture of the current
 * size, so the result stays offscreen; setSize rebuilds that texture and release frees it after
 * the program.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dradania.move.video_editor.video.videoeditor.utils.EasyGlUtils;

/**
 * Renders its input into its own offscreen texture, read back through getOutputTexture.
 */
public class ProcessFilter extends NoFilter {
    private final int[] fFrame = new int[1];
    private final int[] fTexture = new int[1];

    public ProcessFilter(Resources res) {
        super(res);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Deletes the old size's objects; the 0s held before the first call are ignored.
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(1, fTexture, 0);
        GLES20.glGenFramebuffers(1, fFrame, 0);
        EasyGlUtils.genTexturesWithParameter(1, fTexture, 0, GLES20.GL_RGBA, width, height);
    }

    @Override
    public void draw() {
        EasyGlUtils.bindFrameTexture(fFrame[0], fTexture[0]);
        // The viewport matches the texture.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        super.draw();
        // Back to the default framebuffer for the next draw.
        EasyGlUtils.unBindFrameBuffer();
    }

    @Override
    public int getOutputTexture() {
        return fTexture[0];
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(1, fTexture, 0);
    }
}
