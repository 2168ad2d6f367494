package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

///
/// スピードスタンプフィルター (km/h, or mph when isMiOrFt)
/// Draws the current value (one a frame from DummyData) as text on a 1080x1080 stamp, with the
/// values so far as a line graph when isGraph is set (see TextStampFilter).
///
public class SpeedFilter extends TextStampFilter {

    public SpeedFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph, boolean isMiOrFt) {
        super(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph, "%.1f", isMiOrFt ? "mph" : "km/h");
    }
}
