/*
 * Serves a second method channel and a progress event channel for the editing work: it adds stamp
 * overlays to videos, applies a monochrome filter to an image or a video, crops and trims videos,
 * extracts frames, clears the cache folder, cancels jobs and reads a file's creation time. A long
 * job keeps the call's Result in pendingResult, and the job answers it later through this class's
 * callbacks (onFinish, onError, saveBitmapOk, saveMonoBitmapOk), while onProgress sends progress
 * to the event sink that onListen stores. isFrameAPI and isVideoAPI record which kind of job ran
 * last so that cancelVideo knows what to stop. Every output file goes into cache/video_editor
 * under a name built from the current time in milliseconds. registerWith must run before any call,
 * because it sets the context that all the work depends on.
 */
package com.dradania.move.video_editor.video.flutter;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dradania.move.video_editor.video.videoeditor.filtermanager.MonoChromeImageFilter;
import com.dradania.move.video_editor.video.videoeditor.utils.MediaMetadataUtil;
import com.dradania.move.video_editor.video.videoeditor.utils.VideoImageSaveTask;
import com.dradania.move.video_editor.video.videoeditor.videocomp.VideoEditor;

import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.List;

public class VideoPlugin implements VideoImageSaveTask.SaveOKCallBack
        , MethodChannel.MethodCallHandler, EventChannel.StreamHandler
        , VideoEditor.OnVideoCutFinishListener, MonoChromeImageFilter.SaveMonoOKCallBack {
    /**
     * Shared instance that getInstance builds lazily; instances created with new do not go through
     * it and share none of its state.
     */
    private static VideoPlugin self = null;
    /**
     * Set only by registerWith; onMethodCall uses it for the cache directory and for resources,
     * and it is null before registration.
     */
    private Context mContext;

    /**
     * Names of the method channel and the event channel that registerWith opens on the messenger.
     */
    static final String CHANNEL = "com.dradania.gshockmove/video_editor";
    static final String EVENTCHANNEL = "com.dradania.gshockmove/video_editor/progress";

    static final String videoFrame = "videoFrame";
    static final String monoChromeEffect = "monoChromeEffect";
    static final String cropVideo = "cropVideo";
    static final String cancelVideo = "cancelVideo";
    static final String trimVideo = "trimVideo";
    static final String deleteDir = "deleteDir";
    static final String getVideoEndTime = "getVideoEndTime";

    /**
     * The name of every stamp method contains "Stamp", and that substring, not this exact list,
     * sends a call into the stamp branch of onMethodCall; any other name that contains it lands in
     * that branch's default case.
     */
    static final String speedStampVideo = "speedStampVideo";
    static final String altitudeStampVideo = "altitudeStampVideo";
    static final String distanceStampVideo = "distanceStampVideo";
    static final String gravityStampVideo = "gravityStampVideo";
    static final String heartRateStampVideo = "heartRateStampVideo";
    static final String recStampVideo = "recStampVideo";
    static final String framesStampVideo = "framesStampVideo";
    static final String timeStampVideo = "timeStampVideo";

    private MethodCall methodCall;
    /**
     * Holds the Result of one pending job at a time. Starting another job replaces it, and the
     * callbacks answer whichever Result is stored at that moment.
     */
    private Result pendingResult;
    /**
     * The editor of the last video job, which cancelVideo stops.
     */
    private VideoEditor videoEditor;
    private VideoImageSaveTask videoImageSaveTask;
    boolean isFrameAPI = false;
    boolean isVideoAPI = false;
    private MonoChromeImageFilter monoChromeImageFilter;

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE_CODE = 1;
    /**
     * Read permission at index 0 and write permission at index 1; verifyStoragePermissions depends
     * on this order.
     */
    private static String[] mPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Null until Dart listens on the progress channel, and onProgress drops updates until then.
     * onCancel does not clear it.
     */
    EventSink eventSink;

    // 自定義例外的代碼
    public static final String CODE_ENCODEFILE_EXCEPTION = "EncodeFileException";

    public static final String CODE_EXPORTFILE_EXCEPTION = "ExportFileException";

    public static final String CODE_LESSSTORAGE_EXCEPTION = "LessStorageException";

    public static final String CODE_PERMISSION_EXCEPTION = "PermissionException";

    public static final String CODE_PARAMNOTSUPPORT_EXCEPTION = "ParamNotSupportException";

    /**
     * Opens this instance's method channel and event channel on the messenger and makes this
     * instance the handler of both, so calls and progress share its fields.
     */
    public void registerWith(Context context, BinaryMessenger messenger){
        this.mContext = context;
        MethodChannel methodChannel = new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(messenger, EVENTCHANNEL);
        eventChannel.setStreamHandler(this);
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized VideoPlugin getInstance() {
        if (self == null) {
            self = new VideoPlugin();
        }
        return self;
    }

    /**
     * Deletes depth-first: the children go before their directory, because File.delete does not
     * remove a directory that is not empty. Failed deletions are not reported.
     */
    private static void deleteCache(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteCache(file);
            }
        }
        dir.delete();

    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // A new editor is built for every call, and later steps configure it for the requested
        // job.
        VideoEditor ve = new VideoEditor(mContext);

        // Only stamp methods take this branch. It marks the job as a video job so that cancelVideo
        // stops the editor instead of the frame task.
        if (call.method.contains("Stamp")) {
            isFrameAPI = false;
            isVideoAPI = true;
            // The data stamps share filter type 3 and each sets an input path, a graph flag, a
            // data list and a stamp label. Only speed, altitude and distance also pass the unit
            // flag. framesStampVideo instead uses filter type 1 with a watermark folder and no
            // graph.
            switch (call.method){
                case speedStampVideo:
                    String speedVideoPath = call.argument("videoPath");
                    List speedDatas = call.argument("datas");
                    // The Boolean argument is unboxed into a primitive, so a missing "isGraph"
                    // throws a NullPointerException here, before the try, and the exception leaves
                    // onMethodCall.
                    boolean isSpeedGraph = call.argument("isGraph");
                    ve.setMiOrFt((Boolean) call.argument("isMiOrFt"));
                    ve.setGraph(isSpeedGraph);
                    ve.setFilterType(3);
                    ve.setStampPath("speed");
                    ve.setDummydataList(speedDatas);
                    ve.setInputVideoPath(speedVideoPath);
                    break;
                case altitudeStampVideo:
                    String HeightVideoPath = call.argument("videoPath");
                    List altitudeDatas = call.argument("datas");
                    boolean isAltitudeGraph = call.argument("isGraph");
                    ve.setMiOrFt((Boolean) call.argument("isMiOrFt"));
                    ve.setGraph(isAltitudeGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(altitudeDatas);
                    ve.setStampPath("altitude");
                    ve.setInputVideoPath(HeightVideoPath);
                    break;
                case distanceStampVideo:
                    String distanceVideoPath = call.argument("videoPath");
                    List distanceDatas = call.argument("datas");
                    boolean isDistanceGraph = call.argument("isGraph");
                    ve.setMiOrFt((Boolean) call.argument("isMiOrFt"));
                    ve.setGraph(isDistanceGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(distanceDatas);
                    ve.setStampPath("distance");
                    ve.setInputVideoPath(distanceVideoPath);
                    break;
                case gravityStampVideo:
                    String gVideoPath = call.argument("videoPath");
                    List gDatas = call.argument("datas");
                    boolean isGGraph = call.argument("isGraph");
                    ve.setGraph(isGGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(gDatas);
                    ve.setStampPath("gravity");
                    ve.setInputVideoPath(gVideoPath);
                    break;
                case heartRateStampVideo:
                    String heartRateVideoPath = call.argument("videoPath");
                    List heartRateDatas = call.argument("datas");
                    boolean isHeartRateGraph = call.argument("isGraph");
                    ve.setGraph(isHeartRateGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(heartRateDatas);
                    ve.setStampPath("heartrate");
                    ve.setInputVideoPath(heartRateVideoPath);
                    break;
                case recStampVideo:
                    String recVideoPath = call.argument("videoPath");
                    List recDatas = call.argument("datas");
                    boolean isRecGraph = call.argument("isGraph");
                    ve.setGraph(isRecGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(recDatas);
                    ve.setStampPath("rec");
                    ve.setInputVideoPath(recVideoPath);
                    break;
                case framesStampVideo:
                    String framesVideoPath = call.argument("videoPath");
                    String framesDir = call.argument("framesDir");
                    ve.setGraph(false);

                    ve.setFilterType(1);
                    ve.setWaterMarkPath(framesDir);
                    ve.setInputVideoPath(framesVideoPath);
                    break;
                case timeStampVideo:
                    String timeVideoPath = call.argument("videoPath");
                    List timeDatas = call.argument("datas");
                    boolean isTimeGraph = call.argument("isGraph");
                    ve.setGraph(isTimeGraph);
                    ve.setFilterType(3);
                    ve.setDummydataList(timeDatas);
                    ve.setStampPath("time");
                    ve.setInputVideoPath(timeVideoPath);
                    break;
                default:
                    // An unknown stamp name is answered right away, and no job is started or
                    // recorded.
                    result.notImplemented();
                    return;
            }

            // The file name is a fixed prefix plus System.currentTimeMillis(), so two jobs started
            // in the same millisecond would get the same path.
            String outputPath = mContext.getCacheDir().getPath() +
                    File.separator + "video_editor" + File.separator + "gshock_"
                    + System.currentTimeMillis() + ".mp4";


            ve.setOutputVideoPath(outputPath);
            // The editor reports its result, errors and progress back to this instance through the
            // listener interface.
            ve.setOnVideoCutFinishListener(VideoPlugin.this);
            try {
                // An exception here answers the Result with an error; otherwise it is answered
                // through onFinish or onError.
                videoEditor = ve;
                ve.clipVideo(0, mContext.getResources(), 0, 15);
            } catch (Exception e) {
                e.printStackTrace();
                result.error("code:" + e.hashCode(), e.getMessage(), null);
                return;
            }
            // The call and Result are stored only after clipVideo returned without throwing; when
            // the start fails, any earlier pendingResult stays in place.
            this.methodCall = call;
            this.pendingResult = result;

        } else {
            switch (call.method) {
                case deleteDir:
                    // Clears cache/video_editor and all of its contents, then creates the folder
                    // again so that later jobs have somewhere to write, and answers true.
                    File file = new File(mContext.getCacheDir(), "video_editor");
                    VideoPlugin.deleteCache(file);
                    try {
                        file.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("code:" + e.hashCode(), e.getMessage(), e.getStackTrace());
                        break;
                    }
                    result.success(true);
                    break;

                case cancelVideo:
                    // isFrameAPI is set to true only by videoFrame, which also creates the task
                    // that is cancelled here.
                    if (isFrameAPI) {
                        videoImageSaveTask.onCancel();
                    }

                    // A stopped video job reports nothing itself, so its call is answered with ""
                    // here; then the cancel call is answered.
                    if (isVideoAPI && videoEditor != null && videoEditor.cancelSubThread()) {
                        pendingResult.success("");
                    }
                    result.success("");
                    break;

                // Frame extraction runs in VideoImageSaveTask and finishes through saveBitmapOk
                // with the list of saved image paths.
                case videoFrame:

                    String videoPath = call.argument("videoPath");
                    // "interval" is unboxed into an int, so it must be present and must be an
                    // integer.
                    int imageNum = call.argument("interval");
                    isFrameAPI = true;
                    isVideoAPI = false;
                    videoImageSaveTask = new VideoImageSaveTask(this.mContext, videoPath, imageNum);
                    videoImageSaveTask.setOnVideoCutFinishListener(this);
                    videoImageSaveTask.setmSaveOKCallBack(this);
                    videoImageSaveTask.execute();
                    this.methodCall = call;
                    this.pendingResult = result;
                    break;

                case monoChromeEffect:

                    boolean isImage = call.argument("isImage");
                    // An image result comes back through saveMonoBitmapOk and a video result
                    // through onFinish or onError, so the video flag is set only when the input is
                    // not an image.
                    isVideoAPI = !isImage;
                    isFrameAPI = false;
                    String path = call.argument("filePath");
                    if (isImage) {
                        // The milliseconds are joined straight to the suffix with no separator,
                        // giving a name such as 1234mono_image.jpg.
                        String imgPath = mContext.getCacheDir().getPath() +
                                File.separator + "video_editor" + File.separator + System.currentTimeMillis() + "mono_image.jpg";
                        this.monoChromeImageFilter = new MonoChromeImageFilter(path, imgPath);
                        monoChromeImageFilter.setSaveMonoOKCallBack(this);
                        monoChromeImageFilter.execute();
                        this.methodCall = call;
                        this.pendingResult = result;
                    } else {
                        String outputPath = mContext.getCacheDir().getPath() + File.separator +
                                "video_editor" + File.separator + System.currentTimeMillis() + "mono_video.mp4";
                        // Filter type 2 selects the monochrome video path; the output has the same
                        // millisecond-based naming as the image case.
                        ve.setFilterType(2);
                        ve.setInputVideoPath(path);
                        ve.setOutputVideoPath(outputPath);
                        ve.setOnVideoCutFinishListener(VideoPlugin.this);
                        try {
                            videoEditor = ve;
                            ve.clipVideo(0, mContext.getResources(), 0, 15);
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.error("code:" + e.hashCode(), e.getMessage(), null);
                            return;
                        }
                        this.methodCall = call;
                        this.pendingResult = result;
                    }

                    break;

                case cropVideo:
                    isVideoAPI = true;
                    isFrameAPI = false;
                    String inputVideoPath = call.argument("videoPath");
                    String outputPath = mContext.getCacheDir().getPath() +
                            File.separator + "video_editor" + File.separator + System.currentTimeMillis() + "crop_video.mp4";
                    // Crop mode is turned on and no filter type is set, so the editor keeps
                    // whatever filter type it starts with.
                    ve.setCrop(true);
                    ve.setInputVideoPath(inputVideoPath);
                    ve.setOutputVideoPath(outputPath);
                    ve.setOnVideoCutFinishListener(VideoPlugin.this);
                    try {
                        videoEditor = ve;
                        ve.clipVideo(0, mContext.getResources(), 0, 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("code:" + e.hashCode(), e.getMessage(), null);
                        return;
                    }
                    this.methodCall = call;
                    this.pendingResult = result;
                    break;

                case trimVideo:
                    isVideoAPI = true;
                    isFrameAPI = false;
                    String path2 = call.argument("videoPath");
                    // Both values are unboxed ints and must be present. They are passed to
                    // clipVideo in place of the fixed 0 and 15 that the other jobs use.
                    int start = call.argument("start");
                    int end = call.argument("end");
                    String outputPath2 = mContext.getCacheDir().getPath() +
                            File.separator + "video_editor" + File.separator + System.currentTimeMillis() + "trim_video.mp4";
                    ve.setFilterType(0);
                    ve.setInputVideoPath(path2);
                    ve.setOutputVideoPath(outputPath2);
                    ve.setOnVideoCutFinishListener(VideoPlugin.this);
                    try {
                        videoEditor = ve;
                        ve.clipVideo(0, mContext.getResources(), start, end);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("code:" + e.hashCode(), e.getMessage(), null);
                        return;
                    }

                    this.methodCall = call;
                    this.pendingResult = result;
                    break;

                case getVideoEndTime:
                    boolean isImageFile = call.argument("isImage");
                    String filePath = call.argument("filePath");
                    // The answer is a success even when the lookup throws; in that case Dart
                    // receives an empty string.
                    String creationTime = "";
                    try {
                        creationTime = MediaMetadataUtil.getCreationTime(filePath, isImageFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result.success(creationTime);
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        }
    }

    @Override
    public void onFinish(final String path) {
        pendingResult.success(path);
    }

    @Override
    public void saveBitmapOk(List<String> list) {
        pendingResult.success(list);
        clearMethodCallAndResult();
    }

    @Override
    public void onProgress(float progress) {
        // Progress is sent only while Dart is listening; before onListen runs, updates are
        // dropped.
        if (eventSink != null) {
            eventSink.success(progress);
        }
    }

    @Override
    public void onError(String code, String exceptionMsg, Object obj) {
        pendingResult.error(code, exceptionMsg, obj);
    }

    @Override
    public void onCancel(Object o) {

    }

    @Override
    public void saveMonoBitmapOk(String imgPath) {
        pendingResult.success(imgPath);
        clearMethodCallAndResult();
    }

    @Override
    public void onListen(Object o, EventSink eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * After this runs, a callback that reaches pendingResult would find it null.
     */
    private void clearMethodCallAndResult() {
        methodCall = null;
        pendingResult = null;
    }

    /* Requests the storage permissions if they are not granted yet */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have read and write permission
        int readPermission = ContextCompat.checkSelfPermission(activity,
                mPermissions[0]);
        int writePermission = ContextCompat.checkSelfPermission(activity,
                mPermissions[1]);
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, mPermissions,
                    REQUEST_EXTERNAL_STORAGE_CODE);
        }
    }
}
