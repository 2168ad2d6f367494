package com.dradania.move.video_editor.video.videoeditor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.dradania.move.video_editor.video.videoeditor.videocomp.DummyData;

/**
 * Frame-by-frame animation steps shared by the stamps. It keeps its own frame index, which the
 * stamp advances once per frame with stampIndexCount, up to the last frame of the stamp. Every
 * step returns a new bitmap, so callers may recycle the result; before a step's start frame it
 * is a blank (transparent) bitmap. The resources and the stamp's name are not needed by the
 * steps.
 */
public class GifDecoder {
    private final int mFrameCount;
    private final DummyData mDummyData;
    private int stampIndex;

    public GifDecoder(Resources res, int frameCount, String stampPath, DummyData dummyData, int stampIndex) {
        mFrameCount = frameCount;
        mDummyData = dummyData;
        this.stampIndex = stampIndex;
    }

    public void stampIndexCount() {
        if (stampIndex < mFrameCount) {
            stampIndex++;
        }
    }

    /**
     * Pops the bitmap in: from startFrame it grows from nothing to maxScale in the first 70% of the
     * step and settles back to its own size by endFrame.
     */
    public Bitmap setScaleInStamp(Bitmap src, float startFrame, float endFrame, float maxScale) {
        if (stampIndex < startFrame) {
            return blank(src);
        }
        if (stampIndex >= endFrame) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        float progress = (stampIndex - startFrame) / (endFrame - startFrame);
        float scale = progress < 0.7f ? maxScale * progress / 0.7f
                : maxScale - (maxScale - 1.0f) * (progress - 0.7f) / 0.3f;
        return scaled(src, scale);
    }

    /**
     * Zooms the bitmap out to its size: from startFrame it shrinks from 1 / minScale of its size,
     * eased out, to its own size at endFrame.
     */
    public Bitmap setScaleOutStamp(Bitmap src, float startFrame, float endFrame, float minScale) {
        if (stampIndex < startFrame) {
            return blank(src);
        }
        if (stampIndex >= endFrame) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        float progress = (float) Math.sqrt((stampIndex - startFrame) / (endFrame - startFrame));
        float start = 1.0f / minScale;
        return scaled(src, start + (1.0f - start) * progress);
    }

    /**
     * Keeps the part of src that lies under the opaque part of mask, both centred.
     */
    public Bitmap setMaskStamp(Bitmap src, Bitmap mask, float startFrame) {
        Bitmap result = blank(src);
        if (stampIndex < startFrame || mask == null) {
            return result;
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, (src.getWidth() - mask.getWidth()) / 2f,
                (src.getHeight() - mask.getHeight()) / 2f, paint);
        return result;
    }

    /**
     * Scales the bitmap about its centre by the current value: minScale at 0, maxScale at the
     * largest value of the data.
     */
    public Bitmap setNumScaleByData(Bitmap src, float maxScale, float minScale) {
        float value = mDummyData.dataList.get(Math.min(stampIndex, mDummyData.dataList.size() - 1)).floatValue();
        float ratio = mDummyData.maxOfTest > 0 ? Math.max(0f, Math.min(1f, value / mDummyData.maxOfTest)) : 0f;
        return scaled(src, minScale + (maxScale - minScale) * ratio);
    }

    private static Bitmap blank(Bitmap src) {
        return Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The bitmap scaled about its centre on a canvas of its own size.
     */
    private static Bitmap scaled(Bitmap src, float scale) {
        Bitmap result = blank(src);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, src.getWidth() / 2f, src.getHeight() / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        new Canvas(result).drawBitmap(src, matrix, paint);
        return result;
    }
}
