package com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

///
/// 重力加速度スタンプフィルター (G)
/// Draws the current value (one a frame from DummyData) as text on a 1080x1080 stamp, with the
/// values so far as a line graph when isGraph is set (see TextStampFilter).
///
public class GravityFilter extends TextStampFilter {

    public GravityFilter(Resources res, int frameCount, int frameRate, long videoDuration, Context context,
            String path, List dataList, boolean isGraph) {
        super(res, frameCount, frameRate, videoDuration, context, path, dataList, isGraph, "%.1f", "G");
    }
}
