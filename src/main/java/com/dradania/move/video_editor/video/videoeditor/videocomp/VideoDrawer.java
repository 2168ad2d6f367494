/*
 * Renders video frames with OpenGL ES as a GLSurfaceView renderer. Frames posted to the
 * SurfaceTexture land in an external OES texture. A rotation filter draws them into an offscreen
 * framebuffer texture, then a group of time-windowed overlay filters, a process filter and a final
 * display filter each take the previous stage's output texture. The add methods position each
 * overlay, give it a show window and append it to the group. GL objects are made in
 * onSurfaceCreated and sized in onSurfaceChanged, so both must run before any frame is drawn;
 * setMediaTime updates the time and offset and then draws a frame at once.
 */
package com.dradania.move.video_editor.video.videoeditor.videocomp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dradania.move.video_editor.video.videoeditor.filtermanager.AFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.GroupFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.MonoChromeFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.NoFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.ProcessFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.RotationOESFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.WaterMarkFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.AltitudeFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.DistanceFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.GravityFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.HeartRateFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.RecFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.SpeedFilter;
import com.dradania.move.video_editor.video.videoeditor.filtermanager.stampfilter.TimeFilter;
import com.dradania.move.video_editor.video.videoeditor.model.VideoInfo;
import com.dradania.move.video_editor.video.videoeditor.utils.EasyGlUtils;
import com.dradania.move.video_editor.video.videoeditor.utils.MatrixUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoDrawer implements GLSurfaceView.Renderer {
    private static final String TAG = "VideoDrawer";

    /**
     * Wraps the OES texture made in onSurfaceCreated; it is null before that and after release,
     * and getSurfaceTexture hands it out so a producer can write frames into it.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Stages in draw order: mPreFilter samples the OES texture, mBeFilter holds the overlays,
     * mProcessFilter takes the group output, and mShow draws the result to the current
     * framebuffer.
     */
    private RotationOESFilter mPreFilter;
    private AFilter mShow;
    private final GroupFilter mBeFilter;
    private AFilter mProcessFilter;

    /**
     * Starts as sixteen zeros; onVideoChanged fills it and hands it to mPreFilter.
     */
    private float[] showMatrix = new float[16];
    private float[] originalMatrix;
    private int rotation;
    private int viewWidth;
    private int viewHeight;

    /**
     * mTime is passed to the overlay group on every draw, and x and y shift the final viewport.
     */
    private long mTime;
    private int x, y;

    /**
     * A single framebuffer and its RGBA color texture, sized to the view in onSurfaceChanged and
     * reset to zero by release.
     */
    private int[] fFrame = new int[1];
    private int[] fTexture = new int[1];

    /**
     * Only builds filter objects and the display matrix; no GL call is made here, because every GL
     * resource is created later in onSurfaceCreated on the GL thread.
     */
    public VideoDrawer(Context context, Resources resources) {
        Log.e(TAG, "VideoDrawer: ");
        mPreFilter = new RotationOESFilter(resources);
        mShow = new NoFilter(resources);
        mBeFilter = new GroupFilter(resources);
        mProcessFilter = new ProcessFilter(resources);

        originalMatrix = MatrixUtils.getOriginalMatrix();
        MatrixUtils.flip(originalMatrix, false, true);//矩阵上下翻转
        mShow.setMatrix(originalMatrix);
    }

    /**
     * Each add method follows the same steps: build the filter, place it with a pixel rectangle,
     * limit it to a start and end time, then append it to the overlay group.
     */
    public void addTimeFilter(Resources resources, int x, int y, int width, int height, long startTime,
                              long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother) {
        // endTime goes both to the constructor and to setShowTime below, so the filter gets it
        // twice.
        TimeFilter timeFilter = new TimeFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother);
        timeFilter.setPosition(x, y, width, height);
        timeFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(timeFilter);
        Log.e(TAG,"addtimeFilter: ");
    }

    public void addWaterMarkFilter(Resources resources, int x, int y, int width, int height, long startTime, long endTime, String filePathName, int widthScreen, int heightScreen,Context context) {
        WaterMarkFilter waterMarkFilter = new WaterMarkFilter(resources, filePathName, true, widthScreen, heightScreen,endTime,context);
        waterMarkFilter.setPosition(x, y, width, height);
        waterMarkFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(waterMarkFilter);
        Log.e(TAG,"addWaterMarkFilter: ");
    }

    /**
     * Unlike the other overlays, this one needs no screen size, context or time list.
     */
    public void addMonoChromeFilter(Resources resources, int x, int y, int width, int height, long startTime, long endTime) {
        MonoChromeFilter filter = new MonoChromeFilter(resources);
        filter.setPosition(x, y, width, height);
        filter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(filter);
    }

    /**
     * isUnitm only passes through to the filter; the altitude unit choice is made there.
     */
    public void addAltitudeFilter(Resources resources, int x, int y, int width, int height, long startTime,
            long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother, boolean isUnitm) {
        AltitudeFilter altitudeFilter = new AltitudeFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother,isUnitm);
        altitudeFilter.setPosition(x, y, width, height);
        altitudeFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(altitudeFilter);
        Log.e(TAG,"addAltitudeFilter: ");
    }

    public void addGravityFilter(Resources resources, int x, int y, int width, int height, long startTime,
                                 long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother) {
        GravityFilter gravityFilter = new GravityFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother);
        gravityFilter.setPosition(x, y, width, height);
        gravityFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(gravityFilter);
        Log.e(TAG,"addGravityFilter: ");
    }

    public void addHeartRateFilter(Resources resources, int x, int y, int width, int height, long startTime,
                                 long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother) {
        HeartRateFilter heartRateFilter = new HeartRateFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother);
        heartRateFilter.setPosition(x, y, width, height);
        heartRateFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(heartRateFilter);
        Log.e(TAG,"addHeartRateFilter: ");
    }

    public void addRecFilter(Resources resources, int x, int y, int width, int height, long startTime,
                                   long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother) {
        RecFilter recFilter = new RecFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother);
        recFilter.setPosition(x, y, width, height);
        recFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(recFilter);
        Log.e(TAG,"addrecFilter: ");
    }

    public void addDistanceFilter(Resources resources, int x, int y, int width, int height, long startTime,
                                   long endTime, String startTimeString, int widthScreen, int heightScreen,Context context, List<Long> timelist,boolean isOverlayAnother, boolean isUnitKm) {
        DistanceFilter distanceFilter = new DistanceFilter(resources, widthScreen, heightScreen,endTime, context,startTimeString,timelist,isOverlayAnother, isUnitKm);
        distanceFilter.setPosition(x, y, width, height);
        distanceFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(distanceFilter);
        Log.e(TAG,"adddistanceFilter: ");
    }

    public void addSpeedFilter(Resources resources, int x, int y, int width, int height, long startTime,
            long endTime, String startTimeString, int widthScreen, int heightScreen, Context context,
            List<Long> timelist, boolean isOverlayAnother, boolean isUnitKm) {
        SpeedFilter speedFilter = new SpeedFilter(resources, widthScreen, heightScreen, endTime, context,
                startTimeString, timelist, isOverlayAnother, isUnitKm);
        speedFilter.setPosition(x, y, width, height);
        speedFilter.setShowTime(startTime, endTime);
        mBeFilter.addFilter(speedFilter);
        Log.e(TAG, "addSpeedFilter: ");
    }

    /**
     * GLSurfaceView calls this again whenever its EGL context is recreated, so every GL object,
     * including the OES texture, is rebuilt here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.e(TAG, "onSurfaceCreated: ");
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Linear min and mag filtering, because an external OES texture cannot use mipmaps.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Releases the SurfaceTexture left from an earlier surface before wrapping the new texture
        // id.
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(texture[0]);

        mPreFilter.create();
        // Points the rotation filter at the OES texture that the SurfaceTexture fills.
        mPreFilter.setTextureId(texture[0]);

        mBeFilter.create();
        mProcessFilter.create();
        mShow.create();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e(TAG, "onSurfaceChanged: ");
        this.viewWidth = width;
        this.viewHeight = height;
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(1, fTexture, 0);

        GLES20.glGenFramebuffers(1, fFrame, 0);
        EasyGlUtils.genTexturesWithParameter(1, fTexture, 0, GLES20.GL_RGBA, width, height);

        // Only the group and process filters get the size; mPreFilter and mShow draw into whatever
        // viewport is set before them.
        mBeFilter.setSize(width, height);
        mProcessFilter.setSize(width, height);
    }

    /**
     * Reads one GL error code and throws with the op label, for example "draw: glError 1282", so a
     * failure shows up at the step that caused it.
     */
    public void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest frame into the OES texture; this needs the GL context current, which
        // is why drawing must stay on the GL thread.
        surfaceTexture.updateTexImage();
        // render the video frame into the offscreen texture
        EasyGlUtils.bindFrameTexture(fFrame[0], fTexture[0]);
        // The offscreen pass uses the full view at the origin, matching the size of fTexture.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        mPreFilter.draw();
        EasyGlUtils.unBindFrameBuffer();

        mBeFilter.setTextureId(fTexture[0]);//all图层
        // Each overlay gets the media time and can compare it with its show window.
        mBeFilter.draw(mTime);

        // Each stage reads the texture the stage before it wrote.
        mProcessFilter.setTextureId(mBeFilter.getOutputTexture());
        mProcessFilter.draw();

        // Only the final pass is offset: x = 20 shifts the image 20 pixels right, and its
        // rightmost 20 columns fall outside the view.
        GLES20.glViewport(x, y, viewWidth, viewHeight);
        mShow.setTextureId(mProcessFilter.getOutputTexture());
        mShow.draw();
    }

    /**
     * Uses viewWidth and viewHeight, so it should follow onSurfaceChanged; before that both are
     * zero.
     */
    public void onVideoChanged(VideoInfo videoInfo) {
        Log.e(TAG, "onVideoChanged: ");
        setRotation(videoInfo.rotation);
        MatrixUtils.flip(showMatrix, false, true);//矩阵上下翻转
        // For 90 and 270 degrees the source width and height are swapped so scaling matches the
        // displayed shape: a 1920x1080 frame at rotation 90 is fitted as 1080 wide and 1920 high.
        if (videoInfo.rotation == 0 || videoInfo.rotation == 180) {
            MatrixUtils.getShowMatrix(showMatrix, videoInfo.width, videoInfo.height, viewWidth, viewHeight);
        } else {
            MatrixUtils.getShowMatrix(showMatrix, videoInfo.height, videoInfo.width, viewWidth, viewHeight);
        }
        mPreFilter.setMatrix(showMatrix);
    }

    /**
     * Frees filters, the framebuffer, its texture and the SurfaceTexture. Ids reset to zero so a
     * later onSurfaceChanged deletes nothing real. It needs a live surfaceTexture, so it must not
     * run again until onSurfaceCreated makes a new one.
     */
    public void release() {
        mShow.release();
        mProcessFilter.release();
        mPreFilter.release();
        mBeFilter.release();
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        GLES20.glDeleteTextures(1, fTexture, 0);
        fFrame[0] = 0;
        fTexture[0] = 0;
        surfaceTexture.release();
        surfaceTexture = null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * The field keeps the value, and the filter gets it only if it exists, which it does after
     * construction.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (mPreFilter != null)
            mPreFilter.setRotation(rotation);
    }

    /**
     * Draws straight away by calling onDrawFrame, so the caller must be on the GL thread with the
     * context current; the null argument is fine because onDrawFrame never reads it.
     */
    public void setMediaTime(long time, int x, int y) {
        mTime = time;
        this.x = x;
        this.y = y;
        onDrawFrame(null);
    }
}
