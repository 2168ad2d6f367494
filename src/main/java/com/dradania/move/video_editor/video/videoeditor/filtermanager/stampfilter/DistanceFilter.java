package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

///
/// ディスタンススタンプフィルター (km, or mi when isMiOrFt)
/// Draws the current value (one a frame from DummyData) as text on a 1080x1080 stamp, with the
/// values so far as a line graph when isGraph is set (see TextStampFilter).
///
public class DistanceFilter extends TextStampFilter {

    public DistanceFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph, boolean isMiOrFt) {
        super(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph, "%.2f", isMiOrFt ? "mi" : "km");
    }
}
