/*
 * Renders an animated heart-rate overlay onto video frames with OpenGL ES. Five PNG layers from
 * Flutter assets and per-frame values from a data list are composited on every draw onto one
 * reused 1080×1080 bitmap. That bitmap is uploaded as a texture and drawn by an inner filter
 * through a viewport with alpha blending. A frame counter, stampIndex, drives every animation: the
 * helper methods read it to choose masks, slides, scales and the number shown, and createTexture
 * advances it by one after each upload. onCreate must run before draw, because it allocates the
 * canvas bitmap, the decoder and the texture; release frees them, and setPosition and setShowTime
 * set where and when the overlay is visible.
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.dradania.move.video_editor.video.videoeditor.filtermanager.NoFilter;
import com.dradania.move.video_editor.video.videoeditor.utils.GifDecoder;
import com.dradania.move.video_editor.video.videoeditor.videocomp.DummyData;

import io.flutter.FlutterInjector;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HeartRateFilter extends NoFilter {
    private Context mContext;

    private Bitmap mCanvasBitmap;
    /**
     * Inner filter that draws the uploaded texture; its onClear is emptied so drawing the overlay
     * does not wipe the video frame already rendered beneath it.
     */
    private NoFilter mNoFilter;
    private GifDecoder mGifDecoder;
    private Bitmap heartRateOne;
    private Bitmap heartRateTwo;
    private Bitmap heartRateThree;
    private Bitmap heartRateFour;
    private Bitmap heartRateFive;

    public static final int WATERMARKWIDTH = 200;
    private int x;
    private int y;
    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;
    /**
     * Holds the single GL texture name created in onCreate and reused for every frame.
     */
    private int[] textures = new int[1];

    private long mStartTime;
    private long mEndTime;
    private long mVideoDuration; // 動画の再生時間
    /**
     * Frame counter read by every animation helper; advanced once per createTexture call, whether
     * or not the overlay is inside its show window.
     */
    private int stampIndex;       // stampが所持しているindexの番号
    private String mStampPath;
    DummyData mDummyData;
    private int mFrameCount;
    private int mFrameRate; //フレームレート
    private boolean mIsGraph;

    public HeartRateFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph) {
        super(res);
        mContext = context;
        mFrameCount = frameCount;
        mVideoDuration = videoDuration;
        mFrameRate = frameRate;
        stampIndex = 0;
        // A video shorter than 15 s starts the counter partway through the 15 s animation, so that
        // advancing one step per frame ends at the 15 s mark. Example: 30 fps and 10000 ms give
        // floor(30 × 5000 / 1000) = 150, the 5 s point.
        if (mVideoDuration < 15000) {
            stampIndex = (int) Math.floor(mFrameRate * (15000 - mVideoDuration) / 1000);
        }
        mStampPath = path;
        mDummyData = new DummyData(dataList, mFrameRate);
        mIsGraph = isGraph;
        heartRateOne = getBitmapResource(res, "assets/images/sencer_heartrate_001.png");
        heartRateTwo = getBitmapResource(res, "assets/images/sencer_heartrate_002.png");
        heartRateThree = getBitmapResource(res, "assets/images/sencer_heartrate_003.png");
        heartRateFour = getBitmapResource(res, "assets/images/sencer_heartrate_004.png");
        heartRateFive = getBitmapResource(res, "assets/images/sencer_heartrate_005.png");

        mNoFilter = new NoFilter(res) {
            @Override
            public void onClear() {
            }
        };
    }


    private void blendFunc() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added unscaled and the destination is kept by one minus source alpha,
        // which suits the premultiplied colour that Android bitmaps upload.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void createTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]); // 画像を画面に反映させる場所を設定
        // 画像の縮小時の補間設定
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // 画像の拡大時の補間設定
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 画像のX軸方向（横方向）での繰り返し回数の設定
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 画像のY軸方向（縦方向）での繰り返し回数の設定
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);


        // Layer timings are given in frames: at 30 fps, 5 s becomes frame 150 and 5.5 s frame 165.
        Bitmap heartRateFourRate = mGifDecoder.setScaleInStamp(heartRateFour, timeToFrameCount(5f), timeToFrameCount(5.5f), 1.17f);
        Bitmap heartRateFiveParallel = setParallelMoveEaseOut(heartRateFive, timeToFrameCount(5.0f), timeToFrameCount(5.6f));
        Bitmap heartRateNum = setNumHeartRate(mContext.getAssets(), timeToFrameCount(5.0f), timeToFrameCount(5.4f), timeToFrameCount(10f), 1.17f);
        // テクスチャ用bitmap作成
        Canvas canvas = new Canvas(mCanvasBitmap);
        // The canvas bitmap is reused every frame, so it is cleared to full transparency first;
        // otherwise earlier frames would pile up.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);  //アンチエイリアスをかける
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Alpha 200 of 255 is applied to every layer drawn with this paint.
        paint.setAlpha(200);

        // The two sweeping graph layers are drawn only in graph mode; the first runs from 5 s to
        // 10 s, the second from 10 s to 15 s.
        if(mIsGraph) {
            Bitmap heartRateOneMask = setHeartRateMask(heartRateOne, timeToFrameCount(5f), timeToFrameCount(10f));
            Bitmap heartRateTwoMask = setHeartRateMask(heartRateTwo, timeToFrameCount(10f), timeToFrameCount(15f));
            // Each layer is centred in the 1080-pixel square by offsetting it half of the leftover
            // width and height.
            canvas.drawBitmap(heartRateOneMask, (1080 - heartRateOneMask.getWidth()) / 2, (1080 - heartRateOneMask.getHeight()) / 2, paint);
            canvas.drawBitmap(heartRateTwoMask, (1080 - heartRateTwoMask.getWidth()) / 2, (1080 - heartRateTwoMask.getHeight()) / 2, paint);
            heartRateOneMask.recycle();
            heartRateTwoMask.recycle();
        }
        canvas.drawBitmap(heartRateThree,(1080 - heartRateThree.getWidth())/2,(1080 - heartRateThree.getHeight())/2, paint);
        canvas.drawBitmap(heartRateFourRate,(1080 - heartRateFourRate.getWidth())/2,(1080 - heartRateFourRate.getHeight())/2, paint);
        canvas.drawBitmap(heartRateFiveParallel,(1080 - heartRateFiveParallel.getWidth())/2,(1080 - heartRateFiveParallel.getHeight())/2, paint);
        canvas.drawBitmap(heartRateNum,(1080 - heartRateNum.getWidth())/2,(1080 - heartRateNum.getHeight())/2, paint);
        // The per-frame bitmaps are recycled right after compositing, since new ones are made on
        // every call.
        heartRateFourRate.recycle();
        heartRateFiveParallel.recycle();
        heartRateNum.recycle();

        // GLSLに渡すためのテクスチャを作る
        Log.i("GLUtils.texImage2D", "GLUtils.texImage2D:" + stampIndex);
        mGifDecoder.stampIndexCount();
        if (mCanvasBitmap != null) {
            // Uploads the composited bitmap to mip level 0 of the texture bound at the top of this
            // method.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mCanvasBitmap, 0);
        }

        mNoFilter.setTextureId(textures[0]);

        // Incremented last, because every helper above reads the current value to build this
        // frame.
        stampIndex++;
    }

    private float timeToFrameCount(float time) {
        // Converts seconds to a frame index at the given rate, e.g. 5.4 s at 30 fps is 162.
        return mFrameRate * time;
    }

    @Override
    public void draw(long time) {
        super.draw();

        // Rebuilding the texture before the time check keeps the frame counter moving even while
        // the overlay is hidden.
        createTexture();

        // Both bounds are exclusive; the viewport comes from setPosition, not from onSizeChanged.
        if (time > mStartTime && time < mEndTime) {
            int x2 = this.x;
            int y2 = this.y;
            int viewWidth2 = this.viewWidth;
            int viewHeight2 = this.viewHeight;
            GLES20.glViewport(x2, y2, viewWidth2, viewHeight2);
            blendFunc();
            mNoFilter.draw();
        }
    }

    public Bitmap getBitmapResource(Resources resources, String path) {
        AssetManager assetManager = resources.getAssets();
        Bitmap bitmap = null;
        try {
            // flutterから画像を探す場合に必要な処理
            String assetPackage = "video_editor";
            // Flutter bundles plugin assets under a lookup key that depends on the package name,
            // so the raw path is mapped to that key before it is opened.
            String assetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(path, assetPackage);

            try (AssetFileDescriptor afd = assetManager.openFd(assetPath);
                 InputStream istr = afd.createInputStream()) {
                bitmap = BitmapFactory.decodeStream(istr);
            }
        } catch (IOException e) {
            // On an IOException the method returns null.
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // The decoder and texture must exist before the first createTexture call, which uses both.
        mCanvasBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        mNoFilter.create();
        // The decoder receives the starting frame index computed in the constructor.
        mGifDecoder = new GifDecoder(mRes, mFrameCount, this.mStampPath, mDummyData, this.stampIndex);

        GLES20.glGenTextures(1, textures, 0);
        createTexture();
    }

    /**
     * サイズ変更の通知をできるメソッド
     *
     * @param width
     * @param height
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        mNoFilter.setSize(width, height);

        Log.i("onSizeChanged", "onSizeChanged:" + width + " onSizeChanged:" + height);
    }

    /**
     * 描画の最終処理を行う
     * ビットマップのクリーンアップを行う
     * クリーンアップ済みのビットマップは、再度使用できない
     * nullを割り当てない限りgcとして残り続ける
     */
    @Override
    public void release() {

        // bitmapのリサイクル
        heartRateOne.recycle();
        heartRateTwo.recycle();
        heartRateThree.recycle();
        heartRateFour.recycle();
        heartRateFive.recycle();
        if (mCanvasBitmap != null) {
            mCanvasBitmap.recycle();
        }
        GLES20.glDeleteTextures(1, textures, 0);
        mNoFilter.release();
    }

    /**
     * 0~4段階でマスクを渡す
     * @param srcMaskOne
     * @param minIndex
     * @param maxIndex
     * @return
     */
    public Bitmap setHeartRateMask(Bitmap srcMaskOne, float minIndex, float maxIndex) {
        // Returns a fully transparent bitmap when the counter lies outside the open interval
        // (minIndex, maxIndex).
        Bitmap setStampMask = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Bitmap maskMoveOne = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Bitmap maskMoveTwo = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        if (this.stampIndex > minIndex && this.stampIndex < maxIndex) {
            Canvas canvas = new Canvas(setStampMask);
            Paint paint = new Paint();
            // The interval is split into four equal periods, and the visible strip sweeps across
            // once per period. Example: min 150, max 300, counter 170 gives a period of 37.5,
            // moveNum 20 / 37.5 ≈ 0.533 and rightMove ≈ 835.
            float range = (maxIndex - minIndex)/4.0f;
            float moveNum =  (this.stampIndex - minIndex )% range / range;
            float rightMove = 1566*moveNum;
            canvas.drawBitmap(srcMaskOne,0,0,null);
            // Drawing a transparent bitmap with SRC_OUT leaves zero wherever it covers, so these
            // two draws erase [rightMove, rightMove+1080) and [rightMove−1566, rightMove−486).
            // Only a 486-pixel strip ending at rightMove stays visible, e.g. x 349 to 835 in the
            // example above.
            paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_OUT));
            canvas.drawBitmap(maskMoveOne,rightMove,0,paint);
            canvas.drawBitmap(maskMoveTwo, rightMove - 1080 - 486,0,paint);
            paint.setXfermode(null);
        }
        return setStampMask;
    }

    public Bitmap setNumHeartRate(AssetManager assetManager, float start, float end, float remain, float changeNum) {

        Bitmap res = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        // The counter indexes the data list directly, so the list needs an entry for every frame
        // index reached.
        float num = mDummyData.dataList.get(this.stampIndex).floatValue();
        Canvas canvas = new Canvas(res);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Typeface typeface = Typeface.createFromAsset(assetManager, "font/casio_gs_bold_fit.otf");
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5.0f);
        paint.setTextSize(260.0f);
        paint.setColor(Color.RED);
        paint.setAlpha(200);
        float counter = paint.measureText("0");
        // Left padding of two, one or zero digit widths right-aligns one-, two- and three-digit
        // values in a three-digit field; 72 starts one "0" width in from the left.
        int digit = num < 10 ? 2 : num < 100 ? 1 : 0;

        canvas.drawText(String.valueOf((int) num), counter * digit, 540, paint);

        // Phases: blank before start, scaled in over [start, end), static up to remain, then a
        // one-second pulse after remain.
        if (this.stampIndex >= start && this.stampIndex  < end) {
            return mGifDecoder.setScaleInStamp(res, start, end, changeNum);
        } else if (this.stampIndex  < start) {
            return Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        } else if (this.stampIndex  > remain) {
            return setNumScale(res, 1.1f, 1.0f, mFrameRate, 270.0f,450.0f);
        }
        return res;
    }

    // 現在の値とbaseNumの比からスケールを決める
    public Bitmap setNumScale(Bitmap srcNum, float maxScale, float minScale, float baseNum) {
        // A zero baseNum returns the source itself, not a copy.
        if (baseNum == 0.0f) {
            return srcNum;
        }
        Matrix matrix = new Matrix();
        float num = mDummyData.dataList.get(stampIndex).floatValue();
        float scale = 1.0f;
        // Below baseNum the scale runs linearly from minScale at 0 to 1 at baseNum: minScale 0.8,
        // baseNum 100 and value 50 give 0.9. Above baseNum it rises to maxScale at the data
        // maximum.
        if (num < baseNum) {
            scale = minScale + num / baseNum * (1.0f - minScale);
        } else {
            float maxOfTest = mDummyData.maxOfTest;
            if (maxOfTest != baseNum) {
                scale = 1.0f + (num - baseNum) / (maxOfTest - baseNum) * (maxScale - 1.0f);
            }
        }
        if (scale == 1.0) {
            return srcNum.copy(Bitmap.Config.ARGB_8888, true);
        }
        matrix.preScale(scale, scale);
        // The result's size changes with the scale, unlike the pulse overload below.
        return Bitmap.createBitmap(srcNum, 0, 0, srcNum.getWidth(), srcNum.getHeight(), matrix, true);
    }

    public Bitmap setNumScale(Bitmap srcNum, float smallScale, float largeScale, float rangeFrame, float px, float py) {
        Bitmap bitmap = Bitmap.createBitmap(srcNum.getWidth(),srcNum.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint mPaint= new Paint();
        mPaint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        Matrix matrix = new Matrix();
        // Position within the current cycle of rangeFrame frames, in [0, 1).
        float range = (stampIndex % rangeFrame) / rangeFrame;
        float scale;
        if (range < 0.5) {
            scale = (smallScale - largeScale) * (float)Math.pow(range, 0.5);
        } else {
            scale = (smallScale - largeScale) * (1.0f - range);
        }
        // With the arguments 1.1 and 1.0 used above, the scale is 1.0 at the cycle start and 1.1
        // at a quarter. It peaks near 1.14 just before half, drops to 1.1 at half, and returns
        // linearly to 1.0.
        scale = largeScale + scale * 2.0f;
        // The scale is applied around (px, py); anything pushed past the source's size is clipped,
        // because the output keeps that size.
        matrix.setScale(scale, scale, px, py);

            canvas.drawBitmap(srcNum, matrix, mPaint);
        return bitmap;
    }

    public Bitmap setParallelMoveEaseOut(Bitmap src, float start, float end) {
        Bitmap res = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Bitmap srcCover = Bitmap.createBitmap(204,1080,Bitmap.Config.ARGB_8888);
        if (this.stampIndex > start && this.stampIndex < end) {
            Canvas canvas = new Canvas(res);
            Paint paint = new Paint();
            // Offset eases out from −204 to 0 through t^0.2. Example: halfway, 0.5^0.2 ≈ 0.871
            // gives about −26 pixels, so most of the travel happens early.
            float leftMove = (float) (Math.pow(((this.stampIndex - start) / (end - start)),0.2) * 204 - 204);
            canvas.drawBitmap(src, (1080 - src.getWidth()) / 2 + leftMove, 0, null);

            // The transparent 204-pixel cover drawn with SRC_OUT erases the left strip, so the
            // layer slides in from behind that edge.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            canvas.drawBitmap(srcCover, 0,0,paint);
        } else if (this.stampIndex >= end){
            res.recycle();
            // From end onward the unmoved source is returned as a copy; at or before start the
            // result stays blank.
            res = src.copy(Bitmap.Config.ARGB_8888, true);
        }
        srcCover.recycle();
        return res;
    }

    /**
     * 表示する位置とサイズをセットする
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.viewWidth = width;
        this.viewHeight = height;
        Log.i("onSizeChanged1", "onSizeChanged1:" + x + " onSizeChanged:" + y);
    }

    /**
     * stampを表示する時間を設定
     */
    public void setShowTime(long startTime, long endTime) {
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }
}
