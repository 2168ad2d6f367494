/*
 * Work starts with execute, which runs run on a new thread named after the class. The listener and
 * the callback are used inside posted runnables, so both must be set before execute. Every report
 * goes through post, which checks mCancelled again on the main thread, so a cancel that arrives
 * after a report was queued still drops it. Frame files are numbered by paths.size(), so a time
 * with no frame leaves no gap in the names.
 */
package com.dradania.move.video_editor.video.videoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradania.move.video_editor.video.flutter.VideoPlugin;
import com.dradania.move.video_editor.video.videoeditor.videocomp.VideoEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves one JPEG frame of a video every interval seconds, from 0 up to its duration, into
 * cache/video_editor, on a worker thread. Progress, errors and the list of paths are reported on
 * the main thread; a cancelled task reports nothing more.
 */
public class VideoImageSaveTask {
    private static final String TAG = "VideoImageSaveTask";

    public interface SaveOKCallBack {
        void saveBitmapOk(List<String> list);
    }

    private final Context mContext;
    private final String mVideoPath;
    private final int mInterval;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private VideoEditor.OnVideoCutFinishListener mListener;
    private SaveOKCallBack mSaveOKCallBack;
    /**
     * Written by the caller's thread, read by the worker and the main thread; the loop checks it
     * once per frame, so a frame being written still finishes.
     */
    private volatile boolean mCancelled;

    public VideoImageSaveTask(Context context, String videoPath, int interval) {
        mContext = context;
        mVideoPath = videoPath;
        mInterval = interval;
    }

    public void setOnVideoCutFinishListener(VideoEditor.OnVideoCutFinishListener listener) {
        mListener = listener;
    }

    public void setmSaveOKCallBack(SaveOKCallBack callBack) {
        mSaveOKCallBack = callBack;
    }

    public void execute() {
        new Thread(this::run, TAG).start();
    }

    public void onCancel() {
        mCancelled = true;
    }

    private void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || mInterval <= 0) {
                post(() -> mListener.onError(VideoPlugin.CODE_PARAMNOTSUPPORT_EXCEPTION,
                        "no duration or interval " + mInterval, mVideoPath));
                return;
            }
            long durationMs = Long.parseLong(duration);
            long stepMs = mInterval * 1000L;
            // Number of sample times, rounded up: a 10500 ms video at interval 2 gives a step of
            // 2000 ms and (10500 + 1999) / 2000 = 6 times, 0 to 10000 ms.
            long total = (durationMs + stepMs - 1) / stepMs;
            File dir = new File(mContext.getCacheDir(), "video_editor");
            dir.mkdirs();
            // The millisecond prefix gives files of runs started at different times different
            // names in the shared directory.
            String prefix = System.currentTimeMillis() + "frame_";
            List<String> paths = new ArrayList<>();
            for (long timeMs = 0; timeMs < durationMs; timeMs += stepMs) {
                if (mCancelled) {
                    return;
                }
                // getFrameAtTime takes microseconds; CLOSEST_SYNC returns the nearest sync frame,
                // which may lie off timeMs.
                Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    continue;
                }
                File file = new File(dir, prefix + paths.size() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                frame.recycle();
                paths.add(file.getPath());
                // Counts sample times, not saved frames, so it reaches 1 at the last time even
                // when frames were skipped: at 4000 ms with a 2000 ms step and 6 times, (2 + 1) /
                // 6 = 0.5.
                float progress = (float) (timeMs / stepMs + 1) / total;
                post(() -> mListener.onProgress(progress));
            }
            if (!mCancelled) {
                post(() -> mSaveOKCallBack.saveBitmapOk(paths));
            }
        } catch (IOException | RuntimeException e) {
            // A duration that is not a number also lands here, as a RuntimeException from
            // parseLong.
            Log.e(TAG, "frames of " + mVideoPath, e);
            post(() -> mListener.onError(VideoPlugin.CODE_EXPORTFILE_EXCEPTION, e.getMessage(), e.toString()));
        } finally {
            // Caught on its own, so a failing release is only logged and never replaces a report
            // already posted.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release", e);
            }
        }
    }

    private void post(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mCancelled) {
                runnable.run();
            }
        });
    }
}
