/*
 * Base for OpenGL ES 2.0 filters that draw one texture over a full-screen quad. create() just
 * calls the subclass's onCreate, and createProgram is the helper that compiles, links and caches
 * attribute and uniform handles. draw runs a fixed chain of overridable hooks: clear, use program,
 * upload the matrix, bind the input texture to unit 0, draw a four-vertex triangle strip. Vertex
 * and coordinate buffers are built once and reused; the matrix and texture id are set between
 * draws. Every GL call needs a current context on the calling thread.
 */
package com.dradania.move.video_editor.video.videoeditor.filtermanager;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.dradania.move.video_editor.video.videoeditor.utils.MatrixUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of every GL filter: one program that draws the input texture over a full-screen quad with
 * a transform matrix. Programs are built in create(), so it must run with a current GL context.
 */
public abstract class AFilter {
    private static final String TAG = "AFilter";

    /**
     * Attribute and uniform names here must match the names createProgram looks up.
     */
    protected static final String BASE_VERTEX = "attribute vec4 vPosition;\n"
            + "attribute vec2 vCoord;\n"
            + "uniform mat4 vMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main(){\n"
            + "    gl_Position = vMatrix * vPosition;\n"
            + "    textureCoordinate = vCoord;\n"
            + "}";
    protected static final String BASE_FRAGMENT = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main(){\n"
            + "    gl_FragColor = texture2D(vTexture, textureCoordinate);\n"
            + "}";

    // 頂点座標とテクスチャ座標（トライアングルストリップ）
    private static final float[] POSITION = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Each pair matches the POSITION vertex at the same index: (-1, 1) gets (0, 0) and (1, -1)
     * gets (1, 1).
     */
    private static final float[] COORD = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    protected Resources mRes;
    /**
     * 0 until createProgram runs; release deletes it.
     */
    protected int mProgram;
    /**
     * Looked up by name after linking; -1 when the shaders have no active variable of that name.
     */
    protected int mHPosition;
    protected int mHCoord;
    protected int mHMatrix;
    protected int mHTexture;
    protected int mWidth;
    protected int mHeight;
    /**
     * Direct buffers built once in the constructor and read by GL on every onDraw.
     */
    private final FloatBuffer mVerBuffer;
    private final FloatBuffer mTexBuffer;
    /**
     * setMatrix keeps the caller's array, so later changes to it appear at the next draw.
     */
    private float[] matrix = MatrixUtils.getOriginalMatrix();
    /**
     * Texture name 0, GL's default texture, until setTextureId is called.
     */
    private int textureId = 0;

    public AFilter(Resources res) {
        mRes = res;
        mVerBuffer = toBuffer(POSITION);
        mTexBuffer = toBuffer(COORD);
    }

    /**
     * Final so every creation goes through onCreate.
     */
    public final void create() {
        onCreate();
    }

    public void setSize(int width, int height) {
        onSizeChanged(width, height);
    }

    /**
     * The program must be in use before onSetExpandData and onBindTexture, since uniform calls
     * apply to the current program.
     */
    public void draw() {
        onClear();
        onUseProgram();
        onSetExpandData();
        onBindTexture();
        onDraw();
    }

    /**
     * Filters that depend on the media time override this; the others ignore the time.
     */
    public void draw(long time) {
        // The time is dropped here; only overriding filters use it.
        draw();
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Filters that render offscreen return their texture; -1 means they draw to the bound target.
     */
    public int getOutputTexture() {
        // -1 means this filter has no texture of its own.
        return -1;
    }

    public void release() {
        // The input texture is not deleted here.
        GLES20.glDeleteProgram(mProgram);
    }

    protected abstract void onCreate();

    protected abstract void onSizeChanged(int width, int height);

    protected final void createProgram(String vertex, String fragment) {
        mProgram = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // GL keeps attached shaders alive until the program is deleted, so deleting them after
        // linking frees them with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        // A link failure is only logged; the handle lookups below still run.
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        mHPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mHCoord = GLES20.glGetAttribLocation(mProgram, "vCoord");
        mHMatrix = GLES20.glGetUniformLocation(mProgram, "vMatrix");
        mHTexture = GLES20.glGetUniformLocation(mProgram, "vTexture");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure is logged and the shader id is returned anyway.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    protected void onClear() {
        // Clears to transparent black, and the depth buffer too.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    protected void onUseProgram() {
        GLES20.glUseProgram(mProgram);
    }

    protected void onSetExpandData() {
        GLES20.glUniformMatrix4fv(mHMatrix, 1, false, matrix, 0);
    }

    protected void onBindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Points the sampler at unit 0, the unit activated above.
        GLES20.glUniform1i(mHTexture, 0);
    }

    protected void onDraw() {
        GLES20.glEnableVertexAttribArray(mHPosition);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(mHPosition, 2, GLES20.GL_FLOAT, false, 0, mVerBuffer);
        GLES20.glEnableVertexAttribArray(mHCoord);
        GLES20.glVertexAttribPointer(mHCoord, 2, GLES20.GL_FLOAT, false, 0, mTexBuffer);
        // Four vertices form two triangles covering the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so later drawing in the same context does not read these arrays.
        GLES20.glDisableVertexAttribArray(mHPosition);
        GLES20.glDisableVertexAttribArray(mHCoord);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float in native byte order, so the 8 floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
