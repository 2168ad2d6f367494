/*
 * Samples the decoder's external texture through an OES fragment shader, so onBindTexture binds it
 * to the external target on unit 0 instead of GL_TEXTURE_2D. onSetExpandData uploads the base
 * matrix times a rotation about z to the matrix uniform.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws the decoder's external OES texture, turned by the video's rotation so the frame stands
 * upright.
 */
public class RotationOESFilter extends AFilter {
    private static final String OES_FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES vTexture;\n"
            + "void main(){\n"
            + "    gl_FragColor = texture2D(vTexture, textureCoordinate);\n"
            + "}";

    private int rotation;

    public RotationOESFilter(Resources res) {
        super(res);
    }

    /**
     * Read at each matrix upload, not kept in any stored matrix.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    protected void onCreate() {
        createProgram(BASE_VERTEX, OES_FRAGMENT);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }

    @Override
    protected void onSetExpandData() {
        float[] rotate = new float[16];
        float[] result = new float[16];
        // The angle is the negated rotation in degrees: 90 turns vertex (1, 0) to (0, −1).
        Matrix.setRotateM(rotate, 0, -rotation, 0.0f, 0.0f, 1.0f);
        // In base × rotate the rotation applies to a vertex first.
        Matrix.multiplyMM(result, 0, getMatrix(), 0, rotate, 0);
        GLES20.glUniformMatrix4fv(mHMatrix, 1, false, result, 0);
    }

    @Override
    protected void onBindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getTextureId());
        GLES20.glUniform1i(mHTexture, 0);
    }
}
