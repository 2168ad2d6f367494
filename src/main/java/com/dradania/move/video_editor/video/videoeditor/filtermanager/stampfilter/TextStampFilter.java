/*
 * Renders one stamp frame on the CPU per createTexture and uploads it: the subclass's text on a
 * 1080×1080 bitmap, scaled by the GifDecoder for the pop-in, copied at alpha 200 onto a reused
 * canvas bitmap with the graph added, then loaded into the texture an inner filter draws.
 * stampIndex counts frames from the clip's offset, and the decoder keeps its own index from the
 * same start; createTexture advances both. draw calls createTexture every time but blends the
 * stamp into the set viewport only strictly inside the show window.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.dradania.move.video_editor.video.videoeditor.filtermanager.NoFilter;
import com.dradania.move.video_editor.video.videoeditor.utils.GifDecoder;
import com.dradania.move.video_editor.video.videoeditor.videocomp.DummyData;

import java.util.List;
import java.util.Locale;

///
/// What the text stamps share: each draws the current value (one a frame from DummyData) as text
/// on a 1080x1080 stamp, with the values so far as a line graph when isGraph is set. Like the other
/// stamps it pops in from 5.0 s to 5.5 s of the 15 s stamp, and a clip shorter than 15 s starts
/// partway in. A subclass only draws the text of one frame.
///
abstract class TextStampFilter extends NoFilter {
    private Context mContext;
    /**
     * Current frame; indexes the data list and the graph and grows by one per createTexture.
     */
    private int stampIndex;
    /**
     * Offset frame where this clip and its graph begin.
     */
    private int mStartIndex;
    protected int mFrameRate;
    private int mFrameCount;
    private long mVideoDuration;
    private int x;
    private int y;
    private int w;
    private int h;
    private String mStampPath;
    private boolean mIsGraph;
    /**
     * Null after the shorter constructor, so a subclass built that way draws its own text in
     * drawFrameText.
     */
    private String mFormat;
    private String mUnit;
    protected DummyData mDummyData;
    private GifDecoder mGifDecoder;
    private NoFilter mNoFilter;
    private Bitmap mCanvasBitmap;
    /**
     * Both 0 until setShowTime, and draw's strict test then never passes.
     */
    private long mStartTime;
    private long mEndTime;
    private int[] textures = new int[1];

    TextStampFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph) {
        super(res);
        mContext = context;
        mFrameCount = frameCount;
        mVideoDuration = videoDuration;
        mFrameRate = frameRate;
        stampIndex = 0;
        if (mVideoDuration < 15000) {
            // At 30 fps a 10000 ms clip starts at 30 × 5000 / 1000 = 150, 5 s into the 15 s stamp,
            // so clip and stamp end together; clips of 15 s or more start at 0.
            stampIndex = (int) (mFrameRate * (15000 - mVideoDuration) / 1000);
        }
        mStartIndex = stampIndex;
        mStampPath = path;
        mDummyData = new DummyData(dataList, mFrameRate);
        mIsGraph = isGraph;
        // onClear is emptied so the frame already drawn stays under the stamp.
        mNoFilter = new NoFilter(res) {
            @Override
            protected void onClear() {
            }
        };
    }

    /** A stamp that shows the value in format (Locale.US) over unit. */
    TextStampFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph, String format, String unit) {
        this(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph);
        mFormat = format;
        mUnit = unit;
    }

    private void createTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        Bitmap text = drawText();
        // The pop-in runs from frame 5·rate to 5.5·rate, peaking at 1.17×: at 30 fps, frame 157
        // has progress 7/15 and scale 1.17 × 0.467 / 0.7 ≈ 0.78.
        Bitmap stamp = mGifDecoder.setScaleInStamp(text, mFrameRate * 5.0f, mFrameRate * 5.5f, 1.17f);
        text.recycle();
        Canvas canvas = new Canvas(mCanvasBitmap);
        // CLEAR wipes the last frame's pixels, alpha included.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        // Alpha 200 of 255 makes the stamp slightly see-through.
        paint.setAlpha(200);
        canvas.drawBitmap(stamp, 0, 0, paint);
        stamp.recycle();
        // The graph starts when the pop-in does.
        if (mIsGraph && stampIndex >= mFrameRate * 5.0f) {
            drawGraph(canvas);
        }
        // textures[0] is still bound from the top of this method.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mCanvasBitmap, 0);
        mNoFilter.setTextureId(textures[0]);
        // Both counters step together; the decoder's stops at frameCount.
        stampIndex++;
        mGifDecoder.stampIndexCount();
    }

    protected float value(int index) {
        // index must lie within the data list.
        return mDummyData.dataList.get(index).floatValue();
    }

    private Bitmap drawText() {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/casio_gs_bold_fit.otf"));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.WHITE);
        drawFrameText(canvas, paint, stampIndex);
        return bitmap;
    }

    /**
     * Draws frame index's text with paint, which is white, filled and in the stamp's font: by
     * default the value over its unit.
     */
    protected void drawFrameText(Canvas canvas, Paint paint, int index) {
        drawLines(canvas, paint, String.format(Locale.US, mFormat, value(index)), mUnit);
    }

    /** The common layout: a large line centred above a small one. */
    protected static void drawLines(Canvas canvas, Paint paint, String large, String small) {
        paint.setTextSize(180);
        // Subtracting the text width from 1080 and halving centres each line.
        canvas.drawText(large, (1080f - paint.measureText(large)) / 2, 580f, paint);
        paint.setTextSize(80);
        canvas.drawText(small, (1080f - paint.measureText(small)) / 2, 700f, paint);
    }

    /**
     * The values from the stamp's first frame up to this one, over the 15 s width, scaled to the
     * largest value.
     */
    private void drawGraph(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.RED);
        // A max of 0 becomes 1, so all-zero data lies flat on the baseline.
        float max = mDummyData.maxOfTest == 0 ? 1 : mDummyData.maxOfTest;
        float span = mFrameRate * 15.0f;
        Path path = new Path();
        for (int i = mStartIndex; i <= stampIndex; i++) {
            // x runs from 140 at frame 0 to 940 at 15·rate, y from 980 up to 780 at the max: at 30
            // fps, frame 225 with half the max gives (540, 880).
            float px = 140 + 800 * i / span;
            float py = 980 - 200 * value(i) / max;
            if (i == mStartIndex) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(long time) {
        super.draw();
        // Runs even outside the show window, so the counter advances once per draw.
        createTexture();
        // Both ends are exclusive, unlike the watermark and mono filters.
        if (time > mStartTime && time < mEndTime) {
            GLES20.glViewport(x, y, w, h);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Premultiplied blending, as for the watermark.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            mNoFilter.draw();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The canvas bitmap, decoder and texture name must exist before createTexture below uses
        // them.
        mCanvasBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        mNoFilter.create();
        mGifDecoder = new GifDecoder(mRes, mFrameCount, mStampPath, mDummyData, stampIndex);
        GLES20.glGenTextures(1, textures, 0);
        // Uploads the first frame now, so the counters have already advanced once at the first
        // draw.
        createTexture();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        mNoFilter.setSize(width, height);
        Log.i("onSizeChanged", "onSizeChanged:" + width + " onSizeChanged:" + height);
    }

    @Override
    public void release() {
        super.release();
        mNoFilter.release();
        GLES20.glDeleteTextures(1, textures, 0);
        // Null if release comes before create.
        if (mCanvasBitmap != null) mCanvasBitmap.recycle();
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
}
