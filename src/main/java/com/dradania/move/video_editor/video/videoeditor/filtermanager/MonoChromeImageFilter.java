/*
 * Decodes the source, draws it through a zero-saturation colour matrix onto a new ARGB bitmap and
 * writes that as a quality-95 JPEG at the destination, creating parent folders. execute does this
 * on a new thread per call and posts the result to the main looper, where whatever callback is set
 * at that moment receives it.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a greyscale JPEG copy of an image on a worker thread and reports the new path on the
 * main thread; the path is null when the image cannot be read or written.
 */
public class MonoChromeImageFilter {
    private static final String TAG = "MonoChromeImageFilter";

    public interface SaveMonoOKCallBack {
        void saveMonoBitmapOk(String imgPath);
    }

    private final String mSrcPath;
    private final String mDstPath;
    /**
     * Read when the result arrives on the main thread, not when execute is called.
     */
    private SaveMonoOKCallBack mCallBack;

    public MonoChromeImageFilter(String srcPath, String dstPath) {
        mSrcPath = srcPath;
        mDstPath = dstPath;
    }

    public void setSaveMonoOKCallBack(SaveMonoOKCallBack callBack) {
        mCallBack = callBack;
    }

    public void execute() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String path = save();
            mainHandler.post(() -> {
                if (mCallBack != null) {
                    mCallBack.saveMonoBitmapOk(path);
                }
            });
        }, TAG).start();
    }

    private String save() {
        Bitmap src = BitmapFactory.decodeFile(mSrcPath);
        if (src == null) {
            Log.e(TAG, "unreadable image " + mSrcPath);
            return null;
        }
        // A new mutable bitmap, since Canvas cannot draw into an immutable decoded one.
        Bitmap mono = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(mono).drawBitmap(src, 0, 0, paint);
        src.recycle();
        File dst = new File(mDstPath);
        // If creating the folders fails, opening the stream throws and the result is null.
        dst.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dst)) {
            // compress reports an encoding failure by returning false rather than throwing.
            if (!mono.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                Log.e(TAG, "cannot encode " + mDstPath);
                return null;
            }
            return mDstPath;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mDstPath, e);
            return null;
        } finally {
            // Runs on each way out of the try, early returns included.
            mono.recycle();
        }
    }
}
