/*
 * Builds the base vertex and fragment program on create and has nothing to rebuild on resize.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;

/**
 * Draws the input texture unchanged.
 */
public class NoFilter extends AFilter {

    public NoFilter(Resources res) {
        super(res);
    }

    @Override
    protected void onCreate() {
        createProgram(BASE_VERTEX, BASE_FRAGMENT);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }
}
