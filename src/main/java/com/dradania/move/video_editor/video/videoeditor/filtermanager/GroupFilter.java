/*
 * Chains child filters: draw hands each filter the previous one's output and points one
 * framebuffer at one of two textures of the current size, alternating so no pass samples the
 * texture it writes. create, setSize and release are forwarded to every child in the list, so a
 * child added later misses the calls already made.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dradania.move.video_editor.video.videoeditor.utils.EasyGlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another, each drawing the previous result into one of two offscreen
 * textures. With no filter the output is the input texture itself.
 */
public class GroupFilter extends AFilter {
    private final List<AFilter> mFilters = new ArrayList<>();
    private final int[] fFrame = new int[1];
    /**
     * Pass i draws into fTexture[i % 2].
     */
    private final int[] fTexture = new int[2];
    private int outputTexture;

    public GroupFilter(Resources res) {
        super(res);
    }

    public void addFilter(AFilter filter) {
        mFilters.add(filter);
    }

    @Override
    protected void onCreate() {
        for (AFilter filter : mFilters) {
            filter.create();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Frees the old size's objects first; before the first call the arrays hold 0, which these
        // deletes ignore.
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(2, fTexture, 0);
        GLES20.glGenFramebuffers(1, fFrame, 0);
        EasyGlUtils.genTexturesWithParameter(2, fTexture, 0, GLES20.GL_RGBA, width, height);
        for (AFilter filter : mFilters) {
            filter.setSize(width, height);
        }
    }

    @Override
    public void draw(long time) {
        outputTexture = getTextureId();
        for (int i = 0; i < mFilters.size(); i++) {
            AFilter filter = mFilters.get(i);
            // Three filters run input → fTexture[0] → fTexture[1] → fTexture[0], leaving the
            // result in fTexture[0].
            int target = fTexture[i % 2];
            EasyGlUtils.bindFrameTexture(fFrame[0], target);
            // Overlays move the viewport and turn blending on; each pass starts from the full view.
            GLES20.glViewport(0, 0, mWidth, mHeight);
            filter.setTextureId(outputTexture);
            filter.draw(time);
            // Blending left on would mix the next pass with its target's old contents.
            GLES20.glDisable(GLES20.GL_BLEND);
            EasyGlUtils.unBindFrameBuffer();
            // The next pass reads what this one wrote.
            outputTexture = target;
        }
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void release() {
        for (AFilter filter : mFilters) {
            filter.release();
        }
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(2, fTexture, 0);
    }
}
