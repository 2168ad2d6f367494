/*
 * Bridges a Flutter method channel to the native watch library. receiveMethod dispatches string
 * commands to private helpers and answers through MethodChannel.Result, while asynchronous events
 * go back through CasioWatchLibPlugin.invokeEvent with a "Library." prefix. init loads the config,
 * initializes CasioLib, binds GattClientService and schedules the next alarm. When the binding
 * connects, the ServiceConnection registers this singleton as the BLE event listener, restarts
 * association observing, cancels and checks the download workers, and emits InitCompleted. The
 * bound service is shared state: it is null before binding and after a disconnect, and
 * setLiveCheckResult and setPrivacySetting do nothing while it is null.
 */
package com.dradania.casio_watch_lib;

import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton that also receives extra BLE events from the bound service; of the listener callbacks
 * below, only onLiveCheckRequest does anything, forwarding the request to Flutter.
 */
public class Library implements IOnExtraBleEventListener {

  /**
   * Upper bound for each blocking wait on a cancel operation;
   * cancelDownloadWorkerAndWaitWithAssert waits twice, so it can block its caller for about 400 ms
   * in total.
   */
  private static final long WORK_CANCEL_WAIT_TIMEOUT_MS = 200L;

  private Library() {
  }

  /**
   * Lazily created by getInstance without synchronization. Because the constructor is private, the
   * object that later receives onServiceConnected is always this instance, so passing instance to
   * the listener registration refers to a set value.
   */
  private static Library instance = null;

  public static Library getInstance() {
    if (instance == null) {
      instance = new Library();
    }
    return instance;
  }

  /**
   * Flutter sees every event as "Library." plus the type, for example "Library.InitCompleted",
   * with no payload.
   */
  private void invokeEvent(String type) {
    CasioWatchLibPlugin.invokeEvent("Library." + type, null);
  }

  /**
   * Same prefixing as above, but with a map payload, for example Success and PrivacySetting for
   * PrivacySettingCompleted.
   */
  private void invokeEvent(String type, HashMap map) {
    CasioWatchLibPlugin.invokeEvent("Library." + type, map);
  }

  /**
   * Set only in onServiceConnected and cleared in onServiceDisconnected; init and the guarded
   * setters use it to tell whether the service is bound.
   */
  GattClientService mService = null;

  /**
   * Connection used by init to bind GattClientService; Android delivers these callbacks on the
   * main thread, so the worker waits below block that thread.
   */
  ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The cast assumes the binder is the service's LocalBinder, which holds only when the
      // service runs in the same process.
      GattClientService.LocalBinder binder = (GattClientService.LocalBinder) rawBinder;
      mService = binder.getService();

      mService.addOnExtraBleEventListener(instance);
      Log.d(Log.Tag.OTHER, "GattClientService connected.");
      // Stops and then restarts observing all associations, so each connection begins observing
      // from a stopped state.
      mService.stopObservingAllAssociations();
      mService.startObservingAllAssociations();
      Context context = mService.getApplicationContext();
      // Cancellation runs first, so the following checks only report download workers that are
      // still ENQUEUED after the cancel was requested.
      cancelDownloadWorkerAndWaitWithAssert(context);
      verifyNoExistingWorkerAndReport(context, "LLEDownload",
          LLEDownloadWorker.class.getSimpleName());
      verifyNoExistingWorkerAndReport(context, "CEPDownload",
          CEPDownloadWorker.class.getSimpleName());
      checkAccessTime();
      // The plugin is told before Flutter receives InitCompleted, so plugin-side setup completes
      // before the Dart side reacts.
      CasioWatchLibPlugin.onLibraryInitCompleted();

      invokeEvent("InitCompleted");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // After this, init binds again on its next call, and setLiveCheckResult and
      // setPrivacySetting become no-ops until a new connection arrives.
      mService = null;
      Log.d(Log.Tag.OTHER, "GattClientService disconnected.");
    }

    // Only logs; mService keeps its last value, so init still treats the service as bound.
    public void onBindingDied() {
      Log.d(Log.Tag.OTHER, "GattClientService bindingDead.");
    }
  };

  /**
   * Initialize library
   */
  public void init() {
    // Already bound: re-emit InitCompleted instead of binding a second time; the event is what
    // Flutter waits for.
    if (mService != null) {
      invokeEvent("InitCompleted");
      return ;
    }

    Context context = CasioWatchLibPlugin.getApplicationContext();
    CasioLibConfig config = CasioLibConfig.load(context);
    CasioLib.getInstance().init(context, config);
    GattClientService.bindService(context, mServiceConnection);
    // The return value is only logged; a failure to schedule does not stop initialization.
    boolean result = CWLScheduleWorker.setNextAlarm(context, true);
    Log.d(Log.Tag.OTHER, "Library init CWLScheduleWorker result=" + result);
  }

  private String appVersionName() {
    return CasioLibUtil.getApplicationVersionName(CasioWatchLibPlugin.getApplicationContext());
  }

  /**
   * Keys match those read back in setPrivacySetting, so a map from here can be passed straight
   * back to SetPrivacySetting.
   */
  private HashMap mapFromPrivacySetting(PrivacySettings.Settings setting) {
    HashMap map = new HashMap();
    map.put("IsAnswered", setting.mIsAnswered);
    map.put("Mandatory", setting.mMandatory);
    map.put("OptionAdobeAnalytics", setting.mOptionAdobeAnalytics);
    map.put("OptionGoogleAnalytics", setting.mOptionGoogleAnalytics);
    return map;
  }

  private HashMap privacySetting() {
    Context context = CasioWatchLibPlugin.getApplicationContext();
    PrivacySettings.Settings settings = PrivacySettings.getSettings(context);
    return mapFromPrivacySetting(settings);
  }

  private void setLiveCheckResult(boolean argument) {
    if (mService == null) return ;
    mService.notifyOnSetLiveCheckResult(argument);
  }

  public void notifyLiveCheckRequest() {
    invokeEvent("LiveCheckRequest");
  }

  /**
   * Each value is cast to Boolean, so the argument must carry all four keys with boolean values.
   * The method reports completion later through a PrivacySettingCompleted event, not through its
   * return.
   */
  private void setPrivacySetting(HashMap argument) {
    if (mService == null) return ;

    PrivacySettings.Settings settings = new PrivacySettings.Settings();
    settings.mIsAnswered = (Boolean) argument.get("IsAnswered");
    settings.mMandatory = (Boolean) argument.get("Mandatory");
    settings.mOptionAdobeAnalytics = (Boolean) argument.get("OptionAdobeAnalytics");
    settings.mOptionGoogleAnalytics = (Boolean) argument.get("OptionGoogleAnalytics");

    Log.d(Log.Tag.OTHER, "setPrivacySetting settings.mMandatory=" + settings.mMandatory);

    // When the mandatory consent is declined, the local cache is cleared before the new settings
    // are saved.
    if (!settings.mMandatory) {
      deleteAllCache();
    }

    PrivacySettings.setSettings(mService, settings, new IOnResultCallback() {
      @Override
      public void onResult(boolean b) {
        Log.d(Log.Tag.OTHER, "setPrivacySetting setSettings onResult b=" + b + " settings.mMandatory=" + settings.mMandatory);
        // Runs whatever b is: declining the mandatory consent records the first-boot date even if
        // saving failed.
        if (!settings.mMandatory) {
          Context context = CasioWatchLibPlugin.getApplicationContext();
          CasioLibPrefs.setFirstTimeBootDate(context);
        }

        HashMap map = new HashMap();
        map.put("Success", b);
        // The reply carries the settings read back from storage, so Flutter sees what was actually
        // stored, not what it sent.
        map.put("PrivacySetting", privacySetting());
        invokeEvent("PrivacySettingCompleted", map);
      }
    });

  }

  private String getUsageArea() {
    return CasioLibPrefs.getUsageArea(CasioWatchLibPlugin.getApplicationContext());
  }

  private void setUsageArea(String argument) {
    CasioLibPrefs.setUsageArea(CasioWatchLibPlugin.getApplicationContext(), argument);

    // check if it should sent to AWS or not
    boolean isSend = true;
    // A null area is stored as is, leaves isSend true and leaves the Japan flag unchanged.
    // Example: "cn" becomes "CN", so isSend is false; "jp" becomes "JP", so isJapan is true and
    // isSend stays true.
    if (argument != null) {
      String area = argument.toUpperCase();
      isSend = !area.equals("CN");

      // set flag
      boolean isJapan = area.equals("JP");
      Profile.getInstance().setJapan(isJapan);
    }
    CasioLibPrefs.setSendAWSArea(CasioWatchLibPlugin.getApplicationContext(), isSend);

    Log.d(Log.Tag.OTHER, "setUsageArea arg=" + argument);
    Log.d(Log.Tag.OTHER, "setUsageArea isSend=" + isSend);
  }

  private void checkAccessTime() {
    CasioLib.getInstance().checkAccessTime();
  }

  private void startForegroundService() {
    Context context = CasioWatchLibPlugin.getApplicationContext();
    // From API 35 (VANILLA_ICE_CREAM) the start goes through the CasioLibUtil helper. Older
    // releases send the explicit start intent through ContextCompat.startForegroundService.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      CasioLibUtil.startForegroundService(context, "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", false, true, false, false);
    } else {
      Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND");
      intent.setClass(context, GattClientService.class);
      androidx.core.content.ContextCompat.startForegroundService(context, intent);
    }
  }

  /**
   * Unlike stopGattClientService, which stops the service outright, this sends a stop-foreground
   * command to the running GattClientService.
   */
  private void stopForegroundService() {
    Context context = CasioWatchLibPlugin.getApplicationContext();
    Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND");
    intent.setClass(context, GattClientService.class);
    CasioLibUtil.sendCommandToGattClientService(context, intent);
  }

  private void stopGattClientService() {
    Context context = CasioWatchLibPlugin.getApplicationContext();
    context.stopService(new Intent(context, GattClientService.class));
  }

  /**
   * Checks whether ENQUEUED Workers exist with the given tag and reports an assertion if any are found.
   *
   * @param context Application context
   * @param tag Work tag to check
   * @param workerClassName Worker class name for logging
   */
  private void verifyNoExistingWorkerAndReport(Context context, String tag, String workerClassName) {
    // component and description are shared by the normal report and by both failure reports below,
    // so every report carries the same summary text.
    String component = Library.class.getSimpleName();
    String description = "ENQUEUED Worker with tag=" + tag + " already exists for " + workerClassName;

    Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - checking " + workerClassName + " worker, tag=" + tag);

    try {
      // Find all workers with the tag
      java.util.List<WorkInfo> workItems = WorkManager.getInstance(context)
          .getWorkInfosByTag(tag).get();

      // A null or empty list is logged the same way as a list with no ENQUEUED entries, and no
      // assert is reported.
      if (workItems != null && !workItems.isEmpty()) {
        // Only consider ENQUEUED state workers for assert
        int enqueuedCount = 0;
        // Only ENQUEUED entries count. Example: entries in states ENQUEUED, RUNNING and CANCELLED
        // give a count of 1, so one assert is reported with ", count=1". Work that was just
        // cancelled shows as CANCELLED and is not counted.
        for (WorkInfo workItem : workItems) {
          if (workItem.getState() == WorkInfo.State.ENQUEUED) {
            enqueuedCount++;

            Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - " + workerClassName + " ENQUEUED worker found: " + workItem.getId());
          } else {
            Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - " + workerClassName + " worker found but state is " + workItem.getState() + " (not ENQUEUED): " + workItem.getId());
          }
        }

        if (enqueuedCount > 0) {
          Log.w(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - " + workerClassName + " ENQUEUED worker found with tag=" + tag + ", count=" + enqueuedCount);
          NativeReportManager.getInstance().reportAssert(false,
              "Existing ENQUEUED Worker found before enqueue",
              component, "verifyNoExistingWorkerAndReport",
              description + ", count=" + enqueuedCount, null);
        } else {
          Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - no ENQUEUED " + workerClassName + " worker found, tag=" + tag);
        }
      } else {
        Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - no ENQUEUED " + workerClassName + " worker found, tag=" + tag);
      }
    } catch (ExecutionException e) {
      Log.w(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - ExecutionException occurred for " + workerClassName + " worker, tag=" + tag, e);
      // A failed query is reported with the same summary, with the exception name added to the
      // description.
      NativeReportManager.getInstance().reportAssert(false,
          "Existing ENQUEUED Worker found before enqueue",
          component, "verifyNoExistingWorkerAndReport",
          description + " - ExecutionException", null);
    } catch (InterruptedException e) {
      Log.w(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - InterruptedException occurred for " + workerClassName + " worker, tag=" + tag, e);
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      NativeReportManager.getInstance().reportAssert(false,
          "Existing ENQUEUED Worker found before enqueue",
          component, "verifyNoExistingWorkerAndReport",
          description + " - InterruptedException", null);
    }
  }

  /**
   * Waits for Operation cancellation completion.
   *
   * @param operation Operation to wait for completion
   * @param tag Operation tag (for logging)
   * @return true if completed with a result, false on null result, failure, interruption or timeout
   */
  private boolean waitForWorkCancelCompletion(Operation operation, String tag) {
    // Thread details are gathered only for the log lines. mainThreadId is -1 when there is no main
    // looper, and then isMainThread is false.
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();
    long threadId = currentThread.getId();
    Looper mainLooper = Looper.getMainLooper();
    Thread mainThread = mainLooper != null ? mainLooper.getThread() : null;
    long mainThreadId = mainThread != null ? mainThread.getId() : -1L;
    String threadInfo = " - thread=" + threadName + " (id=" + threadId + ", mainThreadId=" + mainThreadId + ", isMainThread=" + (threadId == mainThreadId) + "), tag=" + tag;

    Log.d(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() START" + threadInfo + ", timeout=" + WORK_CANCEL_WAIT_TIMEOUT_MS + "ms");

    try {
      java.util.concurrent.Future<?> result = operation.getResult();
      // A non-null result counts as completed. A failed operation throws ExecutionException and an
      // unfinished one throws TimeoutException after the wait, and both return false.
      boolean completed = result.get(WORK_CANCEL_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS) != null;

      Log.d(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() COMPLETED" + threadInfo + ", result=" + completed);

      return completed;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() INTERRUPTED" + threadInfo, e);
      return false;
    } catch (ExecutionException e) {
      Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() FAILED" + threadInfo, e);
      return false;
    } catch (TimeoutException e) {
      Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() TIMEOUT" + threadInfo + ", timeout=" + WORK_CANCEL_WAIT_TIMEOUT_MS + "ms");
      return false;
    }
  }

  /**
   * Cancels download Workers (LLE and CEP) using tag-based cancellation and waits for
   * cancellation operation completion (with assert on failure or timeout).
   *
   * @param context Context to get WorkManager instance
   */
  public void cancelDownloadWorkerAndWaitWithAssert(Context context) {
    // Both cancellations are requested before either wait, so they proceed together. The waits run
    // one after the other, and each success flag is passed as the asserted condition.
    String component = Library.class.getSimpleName();
    Log.d(Log.Tag.OTHER, "Library.cancelDownloadWorkerAndWaitWithAssert()");

    // 1. Cancel work by tags
    Operation lleCancelOp = WorkManager.getInstance(context)
        .cancelAllWorkByTag("LLEDownload");
    Operation cepCancelOp = WorkManager.getInstance(context)
        .cancelAllWorkByTag("CEPDownload");

    // 2. Wait for LLE cancellation completion (with assert)
    boolean lleCancelSuccess = waitForWorkCancelCompletion(lleCancelOp, "LLEDownload");
    NativeReportManager.getInstance().reportAssert(lleCancelSuccess,
        "Failed to verify Worker cancellation completion",
        component, "cancelDownloadWorkerAndWaitWithAssert",
        "cancelAllWorkByTag was not completed for tag=LLEDownload", null);

    // 3. Wait for CEP cancellation completion (with assert)
    boolean cepCancelSuccess = waitForWorkCancelCompletion(cepCancelOp, "CEPDownload");
    NativeReportManager.getInstance().reportAssert(cepCancelSuccess,
        "Failed to verify Worker cancellation completion",
        component, "cancelDownloadWorkerAndWaitWithAssert",
        "cancelAllWorkByTag was not completed for tag=CEPDownload", null);
  }

  private void closeApp() {
    // Finishes the task of the activity that the lifecycle callbacks report as current, so it
    // depends on an activity being tracked as current.
    CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity().finishAndRemoveTask();
  }

  private void exitSystem() {
    // Ends the whole process with status 0.
    System.exit(0);
  }

  /**
   * Clears three stores in order: the DB cache, the CWL preferences, and the time-adjustment check
   * counter.
   */
  private void deleteAllCache() {
    CWLDBHelper dbHlp = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
    dbHlp.deleteAllCache();

    CWLPrefs.deleteAllData(CasioWatchLibPlugin.getApplicationContext());
    TimeAdjustmentStatusManager.getInstance().resetCheckCounter();
  }

  /**
   * Dispatch is by exact string match, and unknown types are answered with notImplemented.
   * Arguments are cast to the type each command expects, so a wrong Dart type throws
   * ClassCastException before any reply is sent.
   */
  public void receiveMethod(String type, Object argument, MethodChannel.Result result) {
    // "Init" does not bind anything. It only re-emits InitCompleted when the service is already
    // bound, and it always replies with success.
    if (type.equals("Init")) {
      if (mService != null) {
        invokeEvent("InitCompleted");
      }
      result.success(null);
    } else if (type.equals("AppVersionName")) {
      result.success(appVersionName());
    } else if (type.equals("PrivacySetting")) {
      result.success(privacySetting());
    } else if (type.equals("SetPrivacySetting")) {
      // Replies at once; the saved outcome arrives later as a PrivacySettingCompleted event, and
      // no event arrives when the service is unbound.
      setPrivacySetting((HashMap) argument);
      result.success(null);
    } else if (type.equals("SetLiveCheckResult")) {
      // Unboxing a null argument here throws NullPointerException.
      setLiveCheckResult((Boolean) argument);
      result.success(null);
    } else if (type.equals("UsageArea")) {
      result.success(getUsageArea());
    } else if (type.equals("SetUsageArea")) {
      setUsageArea((String) argument);
      result.success(null);
    } else if (type.equals("CheckAccessTime")) {
      checkAccessTime();
      result.success(null);
    } else if (type.equals("StartForegroundService")) {
      startForegroundService();
      result.success(null);
    } else if (type.equals("StopForegroundService")) {
      stopForegroundService();
      result.success(null);
    } else if (type.equals("IsForegroundServiceStoppedFromUser")) {
      Context ctx = CasioWatchLibPlugin.getApplicationContext();
      result.success(CasioLibPrefs.isForegroundServiceStoppedFromUser(ctx));
    } else if (type.equals("SetForegroundServiceStoppedFromUser")) {
      Context ctx = CasioWatchLibPlugin.getApplicationContext();
      Boolean flag = (Boolean) argument;
      CasioLibPrefs.setForegroundServiceStoppedFromUser(ctx, flag);
      result.success(null);
    } else if (type.equals("GetScheduledTaskLogList")) {
      // Each scheduled-task log row is turned into a map of plain fields so the channel codec can
      // send the list.
      CasioLib lib = CasioLib.getInstance();
      CasioLibDBHelper dbHelper = lib.getDBHelper();
      List<CasioLibDBHelper.ScheduledTaskLog> logList = dbHelper.getScheduledTaskLogList();
      List flutterList = new ArrayList();
      for (CasioLibDBHelper.ScheduledTaskLog log : logList) {
        HashMap map = new HashMap();
        map.put("TimeStamp", log.mTimeStamp);
        map.put("DataType", log.mDataType);
        map.put("Operation", log.mOperation);
        map.put("PeriodicType", log.mPeriodicType);
        map.put("WatchModel", log.mWatchModel);
        map.put("WatchId", log.mWatchId);
        map.put("Result", log.mResult);
        map.put("Detail", log.mDetail);
        map.put("ClassName", log.mClassName);
        flutterList.add(map);
      }
      result.success(flutterList);
    } else if (type.equals("StopGattClientService")) {
      // Stops the service itself. mService is cleared only if onServiceDisconnected runs
      // afterwards.
      stopGattClientService();
      result.success(null);
    } else if (type.equals("CloseApp")) {
      closeApp();
      result.success(null);
    } else if (type.equals("ExitSystem")){
      // System.exit does not return normally, so the process ends before the success reply below
      // is sent.
      exitSystem();
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  // IOnExtraBleEventListener

  @Override
  public void onSetRewriteStepCountData(long timeInMicro, List<Integer> stepCountDataList) {
  }

  /**
   * Connection, timer, buzzer, time-log, notification and step-count callbacks are accepted but do
   * nothing here.
   */
  @Override
  public void onFixedKindsOfConnection(
      BluetoothDevice device,
      Calendar localTime,
      int connectionKind,
      boolean isFirstConnection
  ) {
  }

  @Override
  public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean updated) {
  }

  @Override
  public void onSynchronousBuzzerStateChanged(
      BluetoothDevice device,
      boolean state,
      byte alertSoundMode
  ) {
  }

  @Override
  public void onUpdateTimeConnectionLogHistory(
      BluetoothDevice device,
      List<Calendar> localTimeList,
      int type,
      boolean enable
  ) {
  }

  /**
   * Nothing is forwarded to Flutter when the service reports the result that setLiveCheckResult
   * passed to it.
   */
  @Override
  public void onSetLiveCheckResult(boolean success) {
  }

  @Override
  public void onLiveCheckRequest() {
    // The only listener callback with a body; it becomes a LiveCheckRequest event, which Flutter
    // answers with SetLiveCheckResult.
    this.notifyLiveCheckRequest();
  }

  @Override
  public void onNotificationChanged() {
  }

  @Override
  public void onRewriteStepCountDataRequest() {
  }

  /**
   * Time-zone changes in the app are ignored here, as is the GTS update below.
   */
  @Override
  public void onAppTimeZoneChanged(ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {
  }

  @Override
  public void onGtsUpdated(boolean isAmbiguous) {

  }
}
