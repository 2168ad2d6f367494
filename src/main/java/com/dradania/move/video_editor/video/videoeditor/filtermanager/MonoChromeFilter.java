/*
 * Draws the frame unchanged through an inner pass-through filter, then, while time lies in the
 * show window, draws it again with the grey program under a scissor box so only that rectangle
 * turns grey. onClear is left empty so the grey pass keeps the copy drawn just before it. Window
 * and region stay zero until setShowTime and setPosition.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;
import android.opengl.GLES20;

/**
 * Turns the frame grey (luma weights of BT.601) inside its show window and region; elsewhere the
 * frame passes unchanged.
 */
public class MonoChromeFilter extends NoFilter {
    private static final String MONO_FRAGMENT = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main(){\n"
            + "    vec4 color = texture2D(vTexture, textureCoordinate);\n"
            + "    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    gl_FragColor = vec4(gray, gray, gray, color.a);\n"
            + "}";

    private final NoFilter mNoFilter;
    private int x;
    private int y;
    private int w;
    private int h;
    private long mStartTime;
    private long mEndTime;

    public MonoChromeFilter(Resources res) {
        super(res);
        mNoFilter = new NoFilter(res);
    }

    @Override
    protected void onCreate() {
        createProgram(BASE_VERTEX, MONO_FRAGMENT);
        mNoFilter.create();
    }

    @Override
    public void draw(long time) {
        mNoFilter.setTextureId(getTextureId());
        mNoFilter.draw();
        // Both ends count: a window of 1000 to 2000 greys the frame at 1000 and at 2000.
        if (time >= mStartTime && time <= mEndTime) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // The scissor box uses window pixels measured from the bottom-left corner.
            GLES20.glScissor(x, y, w, h);
            super.draw();
            // Off again so later passes reach the whole target.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    @Override
    protected void onClear() {
        // The unchanged frame drawn first stays outside the region.
    }

    public void setPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    public void setShowTime(long start, long end) {
        mStartTime = start;
        mEndTime = end;
    }

    @Override
    public void release() {
        super.release();
        mNoFilter.release();
    }
}
