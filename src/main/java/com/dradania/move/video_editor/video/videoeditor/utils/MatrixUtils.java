package com.dradania.move.video_editor.video.videoeditor.utils;

import android.opengl.Matrix;

/**
 * Transform matrices for the filters (column-major 4x4, as GLES expects).
 */
public class MatrixUtils {

    private MatrixUtils() {
    }

    public static float[] getOriginalMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Mirrors m in place along x and/or y, and returns it.
     */
    public static float[] flip(float[] m, boolean x, boolean y) {
        if (x || y) {
            Matrix.scaleM(m, 0, x ? -1 : 1, y ? -1 : 1, 1);
        }
        return m;
    }

    /**
     * Fills matrix so that an image of imgWidth x imgHeight fills a view of viewWidth x viewHeight
     * at its own aspect ratio, centred, the overflow cut off (for example the sides of a landscape
     * frame in a square view). Nothing is written while a size is still 0.
     */
    public static void getShowMatrix(float[] matrix, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        if (imgWidth <= 0 || imgHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float viewRatio = (float) viewWidth / viewHeight;
        float imgRatio = (float) imgWidth / imgHeight;
        float[] projection = new float[16];
        float[] camera = new float[16];
        if (imgRatio > viewRatio) {
            float visible = viewRatio / imgRatio;
            Matrix.orthoM(projection, 0, -visible, visible, -1, 1, 1, 3);
        } else {
            float visible = imgRatio / viewRatio;
            Matrix.orthoM(projection, 0, -1, 1, -visible, visible, 1, 3);
        }
        Matrix.setLookAtM(camera, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, camera, 0);
    }
}
