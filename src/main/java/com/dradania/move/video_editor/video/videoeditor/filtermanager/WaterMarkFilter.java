/*
 * Draws the frame through the inherited pass-through program, then, inside the show window, blends
 * the current overlay into the set region. The overlay lives in one texture owned here and is
 * drawn by an inner filter whose onClear is empty so the frame beneath survives; a frame file is
 * decoded again only when its index changes.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Draws an overlay image on the frame. With isFrames the path is a folder of overlay frames,
 * spread evenly over the video's duration in file-name order; otherwise it is one image.
 */
public class WaterMarkFilter extends NoFilter {
    private static final String TAG = "WaterMarkFilter";

    private final File[] mFrames;
    private final long mVideoDuration;
    private final NoFilter mNoFilter;
    private final int[] textures = new int[1];
    /**
     * Index now held in the texture; -1 forces the first upload.
     */
    private int mFrameIndex = -1;
    private int x;
    private int y;
    private int w;
    private int h;
    private long mStartTime;
    private long mEndTime;

    public WaterMarkFilter(Resources res, String path, boolean isFrames, int width, int height,
                           long videoDuration, Context context) {
        super(res);
        File file = new File(path);
        File[] frames = isFrames ? file.listFiles((dir, name) -> {
            String lower = name.toLowerCase();
            return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".webp");
        }) : new File[]{file};
        // listFiles gives null for a path that is not a readable folder; the empty array then
        // makes draw skip the overlay.
        mFrames = frames == null ? new File[0] : frames;
        // File order compares path names as strings, so frame10.png sorts before frame2.png.
        Arrays.sort(mFrames);
        mVideoDuration = videoDuration;
        mNoFilter = new NoFilter(res) {
            @Override
            protected void onClear() {
            }
        };
        // Until setPosition, the overlay fills the constructor's width and height from the origin.
        setPosition(0, 0, width, height);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mNoFilter.create();
        GLES20.glGenTextures(1, textures, 0);
    }

    @Override
    public void draw(long time) {
        super.draw();
        if (mFrames.length == 0 || time < mStartTime || time > mEndTime) {
            return;
        }
        // Ten frames over a duration of 5000: time 2400 gives 2400 × 10 / 5000 = 4, time 5000
        // gives 10, capped to 9; a duration of 0 or less keeps frame 0.
        int index = mVideoDuration <= 0 ? 0
                : (int) Math.min(mFrames.length - 1, time * mFrames.length / mVideoDuration);
        if (index != mFrameIndex) {
            Bitmap bitmap = BitmapFactory.decodeFile(mFrames[index].getPath());
            // The old texture and index stay, so this draw shows no overlay and the next one
            // retries.
            if (bitmap == null) {
                Log.e(TAG, "unreadable frame " + mFrames[index]);
                return;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            mFrameIndex = index;
            mNoFilter.setTextureId(textures[0]);
        }
        GLES20.glViewport(x, y, w, h);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Android bitmaps upload premultiplied, so GL_ONE keeps the overlay's colour and the frame
        // shows through by 1 − alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mNoFilter.draw();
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
        GLES20.glDeleteTextures(1, textures, 0);
    }
}
