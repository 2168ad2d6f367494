package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

///
/// 時刻スタンプフィルター: the values are epoch milliseconds, drawn as the local time
/// Draws the current value (one a frame from DummyData) as text on a 1080x1080 stamp, with the
/// values so far as a line graph when isGraph is set (see TextStampFilter).
///
public class TimeFilter extends TextStampFilter {

    public TimeFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph) {
        super(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph);
    }

    @Override
    protected void drawFrameText(Canvas canvas, Paint paint, int index) {
        long millis = mDummyData.dataList.get(index).longValue();
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
        String date = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(millis));
        drawLines(canvas, paint, time, date);
    }
}
