/*
 * Draws an animated altitude stamp as an OpenGL overlay on video frames. Each draw call builds one
 * frame on a reused 1080x1080 bitmap, where gauge images scale, slide and get masked by
 * stampIndex, the current frame number, and the altitude value at that index in the list built
 * from gpsData is printed in red. The bitmap is uploaded to a single texture, and an inner
 * NoFilter draws it into the viewport from setPosition, but only inside the setShowTime window.
 * onCreate must run before draw because it allocates the bitmap, the GifDecoder and the texture,
 * and release frees them again.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.dradania.move.video_editor.video.videoeditor.filtermanager.NoFilter;
import com.dradania.move.video_editor.video.videoeditor.utils.GifDecoder;
import com.dradania.move.video_editor.video.videoeditor.videocomp.DummyData;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

///
/// アルティチュードスタンプフィルター
///
public class AltitudeFilter extends NoFilter {
    private Context mContext;
    /**
     * Current animation frame. Every threshold is compared against it, it indexes
     * mDummyData.dataList, and createTexture advances it once per call.
     */
    private int stampIndex; 
    private int mFrameRate;
    private int mFrameCount;
    private long mVideoDuration;
    /**
     * Viewport rectangle from setPosition, used by draw for the overlay pass.
     */
    private int x;
    private int y;
    private int h;
    private int w;
    private String mStampPath;
    private int width;
    private int height;
    private boolean mIsGraph;
    private boolean mIsMiOrFt;
    private DummyData mDummyData;
    private GifDecoder mGifDecoder;
    private NoFilter mNoFilter;
    private Bitmap mCanvasBitmap;
    private Bitmap altitudeOne;
    private Bitmap altitudeTwo;
    private Bitmap altitudeThree;
    private Bitmap altitudeFour;
    private Bitmap altitudeFive;
    private Bitmap altitudeSix;
    /**
     * Exclusive time bounds from setShowTime. The overlay is drawn only strictly between them.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Holds the one GL texture name from glGenTextures. It is rebound and refilled on every frame.
     */
    private int[] textures = new int[1];

    public AltitudeFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
                      String path, List gpsData, boolean isGraph, boolean isMiOrFt
    ) {
        super(res);
        mContext = context;
        mFrameCount = frameCount;
        mVideoDuration = videoDuration;
        stampIndex = 0;
        mFrameRate = frameRate;
        // Short clips start partway into the 15-second animation. At 30 fps with a 10000 duration,
        // 30*5000/1000 = 150, so the first five seconds of frames are skipped.
        if (mVideoDuration < 15000) {
            // The long arithmetic already truncates in the integer division, so the floor does not
            // change the value.
            stampIndex = (int) Math.floor(mFrameRate * (15000 - mVideoDuration) / 1000);
        }
        mStampPath = path;
        mDummyData = new DummyData(gpsData, mFrameRate);
        mIsGraph = isGraph;
        mIsMiOrFt = isMiOrFt;

        // Every source image comes from getBitmapResource and is kept until release. A failed load
        // leaves the field null.
        altitudeOne = getBitmapResource(res,"assets/images/sencer_altitude_001.png");
        altitudeTwo = getBitmapResource(res, "assets/images/sencer_altitude_006.png");
        altitudeThree = getBitmapResource(res, "assets/images/sencer_altitude_005.png");
        altitudeFour = getBitmapResource(res, "assets/images/sencer_altitude_002.png");
        altitudeFive = getBitmapResource(res, "assets/images/sencer_altitude_003.png");
        // The flag picks between two variants of the sixth image.
        if (mIsMiOrFt) {
            altitudeSix = getBitmapResource(res, "assets/images/sencer_altitude_004_ft.png");
        } else {
            altitudeSix = getBitmapResource(res, "assets/images/sencer_altitude_004.png");
        }

        // Overlay drawer with onClear made a no-op, so drawing the stamp skips whatever clearing
        // the base class does.
        mNoFilter = new NoFilter(res) {
            @Override
            public void onClear() {
            }
        };
    }

    private void blendFunc() {
        // Uses ONE, ONE_MINUS_SRC_ALPHA because bitmaps uploaded with GLUtils carry premultiplied
        // alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Builds the frame for the current stampIndex into mCanvasBitmap, uploads it to textures[0],
     * then advances the frame counters.
     */
    private void createTexture() {
        // Bind texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Set wrapping mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Thresholds are frame numbers. At 30 fps, 5.0s, 5.4s, 5.5s and 10.0s become 150, 162, 165
        // and 300.
        Bitmap altitudeEightResource = mGifDecoder.setScaleInStamp(altitudeSix, timeToFrameCount(5.0f),
                timeToFrameCount(5.5f), 1.17f);
        Bitmap setNum = setNumAltitude(mContext.getAssets(), timeToFrameCount(5.0f), timeToFrameCount(5.4f),
                timeToFrameCount(10.0f), 1.17f);
        Bitmap scaleOutAltitudeTwo = (mIsGraph) ?
                mGifDecoder.setScaleOutStamp(altitudeTwo, timeToFrameCount(5.0f), timeToFrameCount(5.5f), 0.70f) : null;
        // Graph layers are built only when mIsGraph is set. The others stay null and are skipped
        // below.
        Bitmap setAltitudeThree = (mIsGraph) ?
                setAltitudeMask(scaleOutAltitudeTwo,
                        timeToFrameCount(5.0f), 917, 754) : null;
        Bitmap setAltitudeFour = (mIsGraph) ?
                mGifDecoder.setScaleOutStamp(altitudeThree, timeToFrameCount(5.0f), timeToFrameCount(5.5f), 0.70f) : null;
        // The decoder may return one of its inputs unchanged, which is why the recycle checks
        // below compare against both.
        Bitmap maskAltitude = (mIsGraph) ?
                mGifDecoder.setMaskStamp(setAltitudeFour, setAltitudeThree, timeToFrameCount(5.0f)) : null;
        // Reveals the combined graph upward with the time-based mask overload.
        Bitmap setAltitudeFive = (mIsGraph) ?
                setAltitudeMask(maskAltitude,
                        timeToFrameCount(5.0f), timeToFrameCount(5.5f), 917, 754): null;
        // After endFrame, setParallelMoveEaseOut returns altitudeFive itself, not a new bitmap.
        // That is why setAltitudeSix and setAltitudeSeven are recycled here only when they differ
        // from the source bitmaps.
        Bitmap setAltitudeSix = (mIsGraph) ? setParallelMoveEaseOut(altitudeFive, (1080 - altitudeFive.getWidth())/2,
                timeToFrameCount(5.0f), timeToFrameCount(5.5f), 100) : null;
        // Same slide as setAltitudeSix but with move -100, so this layer enters from the right
        // instead of the left.
        Bitmap setAltitudeSeven = (mIsGraph) ? setParallelMoveEaseOut(altitudeFour, (1080 - altitudeFour.getWidth())/2,
                timeToFrameCount(5.0f), timeToFrameCount(5.5f), -100) : null;

        Canvas canvas = new Canvas(mCanvasBitmap);
        // mCanvasBitmap is reused on every frame, so the previous frame must be wiped first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Alpha 200 of 255 (about 78%) applies to every drawBitmap call below.
        paint.setAlpha(200);
        // Draw order sets stacking: graph layers at the bottom, then the scaled image, the first
        // image and the number on top.
        if (mIsGraph) {
            canvas.drawBitmap(setAltitudeFive, (1080 - setAltitudeFive.getWidth())/2,
                    (1080 - setAltitudeFive.getWidth())/2, paint);
            canvas.drawBitmap(setAltitudeSeven, (1080 - setAltitudeSeven.getWidth())/2,
                    (1080 - setAltitudeSeven.getHeight())/2, paint);
            canvas.drawBitmap(setAltitudeSix, (1080 - setAltitudeSix.getWidth())/2,
                    (1080 - setAltitudeSix.getHeight())/2, paint);
            // Intermediates are per-frame and freed here. The six source bitmaps are kept for
            // later frames.
            scaleOutAltitudeTwo.recycle();
            if (maskAltitude != setAltitudeFour && maskAltitude != setAltitudeThree) maskAltitude.recycle();
            if (setAltitudeSix != altitudeFive) setAltitudeSix.recycle();
            if (setAltitudeSeven != altitudeFour) setAltitudeSeven.recycle();
            setAltitudeThree.recycle();
            setAltitudeFour.recycle();
            setAltitudeFive.recycle();
        }
        canvas.drawBitmap(altitudeEightResource, (1080 - altitudeEightResource.getWidth()) / 2,
                (1080 - altitudeEightResource.getHeight()) / 2, paint);
        canvas.drawBitmap(altitudeOne, (1080 - altitudeOne.getWidth()) / 2,
                (1080 - altitudeOne.getHeight()) / 2, paint);
        canvas.drawBitmap(setNum, (1080 - setNum.getWidth()) / 2,
                (1080 - setNum.getHeight()) / 2, paint);
        // Both are fresh allocations or decoder output on every call, so they are freed after use.
        altitudeEightResource.recycle();
        setNum.recycle();
        //テクスチャに書き込む
        Log.i("GLUtils.texImage2D", "GLUtils.texImage2D:" + stampIndex);
        if(mCanvasBitmap != null){
            // Uploads into whatever texture is bound, which is why textures[0] is bound at the top
            // of this method.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mCanvasBitmap, 0);
        }
        mNoFilter.setTextureId(textures[0]);
        // ステータスインクリメント
        stampIndex++;
        mGifDecoder.stampIndexCount();
    }

    private float timeToFrameCount(float time) {
        // Seconds to frames, for example 30 fps * 5.5 = 165.
        return mFrameRate * time;
    }

    @Override
    public void draw(long time) {
        // The base pass is drawn first and the stamp is blended over it.
        super.draw();
        // Runs on every call, even outside the show window, so stampIndex advances with each video
        // frame.
        createTexture();
        if(time > mStartTime && time < mEndTime) {
            GLES20.glViewport(x, y, w, h);
            blendFunc();
            mNoFilter.draw();
        }
    }

    /**
     * Resolves the Flutter asset path of the video_editor package to its key in the APK and
     * decodes it. On IOException it logs the trace and returns null.
     */
    public Bitmap getBitmapResource(Resources res, String fileName){
        AssetManager assetManager = res.getAssets();
        FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
        String key = flutterLoader.getLookupKeyForAsset(fileName, "video_editor");
        Bitmap bitmap = null;
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(key);
             InputStream stream = fileDescriptor.createInputStream()) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onCreate() {
        // Order matters: the bitmap, the inner filter and the decoder must exist before
        // createTexture uses them.
        super.onCreate();
        mCanvasBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        mNoFilter.create();
        // The decoder is handed the starting stampIndex so its counter matches this filter's.
        mGifDecoder = new GifDecoder(mRes, mFrameCount, mStampPath, mDummyData, stampIndex);

        GLES20.glGenTextures(1, textures, 0);
        // Builds and uploads the first frame, which already consumes one frame index.
        createTexture();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        mNoFilter.setSize(width, height);
        Log.i("onSizeChanged", "onSizeChanged:" + width +" onSizeChanged:" + height);
    }

    @Override
    public void release() {
        // After this call the bitmaps and the texture are gone, so no draw may follow.
        altitudeOne.recycle();
        altitudeTwo.recycle();
        altitudeThree.recycle();
        altitudeFour.recycle();
        altitudeFive.recycle();
        altitudeSix.recycle();
        if(mCanvasBitmap != null) mCanvasBitmap.recycle();
        GLES20.glDeleteTextures(1, textures, 0);
        mNoFilter.release();
    }

    /**
     * Renders the rounded altitude for the current frame and animates it by phase. At 30 fps with
     * arguments 150/162/300: frames below 150 give a blank bitmap, 150–161 scale in, 162–300 show
     * the text as drawn, and above 300 the decoder scales it between 1.35 and 1.0.
     */
    public Bitmap setNumAltitude(AssetManager assets, float scaleOutFrame, float scaleInStartFrame,
                                 float scaleInEndFrame, float maxScale) {
        Bitmap canvasBitmap = Bitmap.createBitmap(1080,1080, Bitmap.Config.ARGB_8888);
        // The list must have an entry for every stampIndex reached, or get throws
        // IndexOutOfBoundsException.
        final String lokiHnumText = String.valueOf(Math.round(mDummyData.dataList.get(stampIndex).floatValue()));
        Canvas canvas = new Canvas(canvasBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        paint.setTypeface(Typeface.createFromAsset(assets, "font/casio_gs_bold_fit.otf"));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        paint.setTextSize(180);
        paint.setColor(Color.RED);
        paint.setAlpha(200);
        // Centres the text horizontally at baseline 580.
        canvas.drawText(lokiHnumText, (1080f - paint.measureText(lokiHnumText)) / 2, 580f, paint);
        Bitmap stampBitmap;
        if (stampIndex >= scaleOutFrame && stampIndex < scaleInStartFrame) {
            stampBitmap = mGifDecoder.setScaleInStamp(canvasBitmap, scaleOutFrame, scaleInStartFrame, maxScale);
        } else if (stampIndex < scaleOutFrame){
            stampBitmap = Bitmap.createBitmap(1080,1080, Bitmap.Config.ARGB_8888);
        } else if (stampIndex > scaleInEndFrame){
            stampBitmap = mGifDecoder.setNumScaleByData(canvasBitmap, 1.35f, 1.0f);
        } else {
            stampBitmap = canvasBitmap;
        }
        // The text bitmap is freed unless it is itself the result.
        if (stampBitmap != canvasBitmap) canvasBitmap.recycle();
        return stampBitmap;
    }

    /**
     * Time-driven reveal: DST_OUT erases every row above positionY, so the visible part grows
     * upward as frames pass.
     */
    public Bitmap setAltitudeMask(Bitmap originBitmap, float scaleOutFrame, float roopFrame, float startPosition, float endPosition) {
        Bitmap maskBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        if (stampIndex >= scaleOutFrame) {
            Canvas canvas = new Canvas(maskBitmap);
            Paint paint = new Paint();
            RectF rectF;
            canvas.drawBitmap(
                    originBitmap,
                    (1080 - originBitmap.getWidth()) / 2,
                    (1080 - originBitmap.getHeight()) / 2,
                    null);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // easeOut関数
            float positionY = startPosition - (endPosition * (float) Math.pow((stampIndex - scaleOutFrame) / (roopFrame - scaleOutFrame), 0.2f));
            // With 917 and 754 at 30 fps (150 to 165): frame 150 erases down to 917, frame 157.5
            // reaches 917-754*0.5^0.2 ≈ 260, and frame 165 reaches 163. Later frames push
            // positionY lower still, and once it is negative nothing is erased.
            rectF = new RectF(0, 0, 1080, positionY);
            canvas.drawRect(rectF, paint);
            paint.setXfermode(null);
            return maskBitmap;
        } else {
            // Before the start frame the result is a transparent bitmap the size of the input.
            maskBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return maskBitmap;
    }

    /**
     * Data-driven reveal: the cut line follows the current altitude value instead of time.
     */
    public Bitmap setAltitudeMask(Bitmap originBitmap, float scaleOutFrame, float startPosition, float ease) {
        Bitmap maskBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        if (stampIndex >= scaleOutFrame) {

            Canvas canvas = new Canvas(maskBitmap);
            Paint paint = new Paint();
            RectF rectF;
            canvas.drawBitmap(
                    originBitmap,
                    (1080 - originBitmap.getWidth()) / 2,
                    (1080 - originBitmap.getWidth()) / 2,
                    null);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // 高度値を高度グラフ上の位置に変換
            float positionY = startPosition - (ease * (mDummyData.dataList.get(stampIndex).floatValue()/11.4f));
            // With 917 and 754, a value of 0 keeps only the rows below 917, 5.7 cuts at 917-377 =
            // 540, and 11.4 cuts at 163.
            rectF = new RectF(0, 0, 1080, positionY);
            canvas.drawRect(rectF, paint);
            paint.setXfermode(null);
            return maskBitmap;
        } else {
            maskBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return maskBitmap;
    }

    /**
     * Slides originBitmap horizontally into x = ease. Inside the window it draws on a fresh
     * 1080x1080 bitmap, before the window it returns a blank bitmap, and after it returns
     * originBitmap itself.
     */
    public  Bitmap setParallelMoveEaseOut(Bitmap originBitmap, float ease, float startFrame, float endFrame, float move) {
        Bitmap moveBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        float easeOut;
        if (stampIndex >= startFrame && stampIndex < endFrame) {
            // The square-root curve moves fast at first. At 30 fps, frame 156 of 150–165 gives
            // sqrt(0.4) ≈ 0.632, so with move 100 the bitmap sits about 37 px left of its final x.
            easeOut = (float) Math.pow((stampIndex - startFrame) / (endFrame - startFrame), 0.5);
            float moveResult = ease + move * easeOut - move;
            Canvas canvas = new Canvas(moveBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(
                    originBitmap, moveResult,
                    (1080 - originBitmap.getHeight()) / 2, paint);
            return moveBitmap;
        } else if(stampIndex < startFrame) {
            moveBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            return moveBitmap;
        } else {
            return originBitmap;
        }
    }

    /**
     * Sets the viewport rectangle that draw applies to the overlay pass.
     */
    public void setPosition(int x, int y, int width, int height){
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
        Log.i("onSizeChanged1", "onSizeChanged1:" + x +" onSizeChanged:" + y);
    }

    /**
     * Bounds are compared exclusively in draw, and in the same units as its time argument.
     */
    public void setShowTime(long start, long end){
        mStartTime = start;
        mEndTime = end;
    }
}
