package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;
import java.util.Locale;

///
/// RECスタンプフィルター: a blinking REC mark over the recorded seconds as m:ss
/// Draws the current value (one a frame from DummyData) as text on a 1080x1080 stamp, with the
/// values so far as a line graph when isGraph is set (see TextStampFilter).
///
public class RecFilter extends TextStampFilter {

    public RecFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph) {
        super(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph);
    }

    @Override
    protected void drawFrameText(Canvas canvas, Paint paint, int index) {
        // The mark shows for the first half of every second.
        if (index % mFrameRate < mFrameRate / 2) {
            paint.setColor(Color.RED);
            canvas.drawCircle(300f, 520f, 50f, paint);
            paint.setColor(Color.WHITE);
        }
        paint.setTextSize(160);
        canvas.drawText("REC", 380f, 580f, paint);
        int seconds = (int) value(index);
        String elapsed = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        paint.setTextSize(120);
        canvas.drawText(elapsed, (1080f - paint.measureText(elapsed)) / 2, 740f, paint);
    }
}
