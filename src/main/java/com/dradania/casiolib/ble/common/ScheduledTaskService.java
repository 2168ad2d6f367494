package com.dradania.casiolib.ble.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base service that runs tasks scheduled by type through the AlarmManager or a Handler.
 */
public abstract class ScheduledTaskService extends Service {

    /**
     * A broadcasted action about a task.
     */
    private static final String ACTION_SCHEDULED_TASK = "com.dradania.casiolib.ble.common.action.SCHEDULED_TASK";

    /**
     * 60000 ms = 60 s.
     */
    private static final long SCHEDULE_HANDLER_DELAY = 60000L;

    //[ TYPE_* are MIME-Types used as the intent type. The first part (top level type) is "private". ]
    public static final String TYPE_CALENDAR = "private/calendar";
    public static final String TYPE_CONVOY_DATA_RECEIVE = "private/convoy_data_receive";
    public static final String TYPE_SCAN = "private/scan";
    public static final String TYPE_START_OBSERVING = "private/start_observing";
    public static final String TYPE_EXTEND_CONNECTING = "private/extend_connecting";
    public static final String TYPE_TERMINATE_TIMEOUT = "private/terminate_timeout";
    public static final String TYPE_CONNECT_EVENT_TRACKER = "private/connect_event_tracker";
    public static final String TYPE_SYNCHRONOUS_BUZZER_STOP_TIMER = "private/synchronous_buzzer_stop_timer";
    public static final String TYPE_READ_TX_POWER_POLLING = "private/read_tx_power_polling";
    public static final String TYPE_CLEANUP_COLLECTION_LOG = "private/cleanup_collection_log";
    public static final String TYPE_TIME_ADJUSTMENT_ALWAYS_CONNECT_TIMEOUT = "private/time_adjustment_always_connect_timeout";
    public static final String TYPE_CONFIG_PARAMETER_WRITER = "private/config_parameter_writer";
    public static final String TYPE_DEMO_LOCATION_POLLING = "private/demo_location_polling";
    public static final String TYPE_LIVE_CHECK_TIMEOUT = "private/live_check_timeout";
    public static final String TYPE_REBOOT_BT = "private/reboot_bt";
    public static final String TYPE_CONNECTION_TIMEOUT = "private/connection_timeout";
    public static final String TYPE_COUNTRY_JUDGMENT = "private/country_judgment";
    public static final String TYPE_COUNTRY_MAXMIND_TIMEOUT = "private/country_maxmind_timeout";
    public static final String TYPE_MAIL_POLLING = "private/mail_polling";
    public static final String TYPE_MAIL_MANUAL = "private/mail_manual";
    public static final String TYPE_RESET_CONNECT_AUTO_FOR_AUTO_CONNECT_TIME = "private/reset_connect_auto_for_auto_connect_time";
    public static final String TYPE_SCAN_FOR_NORDIC_BLE_FIRM = "private/scan_for_nordic_ble_firm";
    public static final String TYPE_SCAN_TIMEOUT_FOR_NORDIC_BLE_FIRM = "private/scan_timeout_for_nordic_ble_firm";
    public static final String TYPE_REWRITE_STEP_COUNT_DATA_REQUEST_TIMEOUT = "private/rewrite_step_count_data_request_timeout";
    public static final String TYPE_GTS_LOG = "private/gts_log";
    public static final String TYPE_RESTART_LOAD_LIFELOG = "private/restart_load_lifelog";
    public static final String TYPE_CONNECTION_UPDATE = "private/connection_update";
    public static final String TYPE_OPEN_GATT_SERVER = "private/open_gatt_server";
    public static final String TYPE_READ_TX_POWER_FAIL = "private/read_tx_power_fail";
    public static final String TYPE_READ_REMOTE_RSSI = "private/read_remote_rssi";
    public static final String TYPE_BACKGROUND_SCAN_TIMEOUT = "private/background_scan_timeout";
    public static final String TYPE_RESET_UPDATE_ENABLED_SCAN_CONNECTOR = "private/reset_update_enabled_scan_connector";
    public static final String TYPE_INHIBIT_SERVICE_DISCOVERY = "private/inhibit_service_discovery";

    /*
     * This is only used by implementation of this class. this type
     * is never exposed to derived classes.
     */
    private static final String TYPE_WAKEUP_DOZE_MODE = "private/wakeup_doze_mode";

    /** The timeout for the wake lock is 10 seconds (10 * 1000 msec). */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 1000;

    private String doze_mode_log_path;

    private File file;
    private final String DOZE_MODE_LOG_FILE = "doze_mode_log";
    private final String DOZE_MODE_LOG_FILE_EXT = ".txt";

    private BufferedWriter writer = null;

    /**
     * The ScheduledTaskReceiver instance created/assigned on the onCreate().
     */
    private ScheduledTaskReceiver mScheduledTaskReceiver;

    /**
     * This map contains the currently scheduled tasks.
     */
    private final Map<String, ScheduledTask> mTaskMap = new ConcurrentHashMap<>();

    /**
     * This map contains the time at which the task was scheduled.
     */
    private final Map<ScheduledTask, Long> mTaskDelayTimeMap = new ConcurrentHashMap<>();

    /**
     * This map contains the currently running tasks of Runnable type.
     */
    private final Map<ScheduledTask, Runnable> mScheduleTaskRunnableMap = new ConcurrentHashMap<>();

    /**
     * This map contains the number of times the task has been scheduled.
     */
    private final Map<ScheduledTask, Integer> mScheduleTaskCountMap = new ConcurrentHashMap<>();

    /**
     * Created in onCreate on a dedicated HandlerThread. Its looper is quit in onDestroy.
     */
    private Handler mTaskHandler;

    /**
     * Set the schedule of specific type task.
     *
     * @param aType the type of task
     * @param aTask the task which will performed.
     * @param aDelayMillis the delay time until the task starts.
     */
    public final void schedule(@NonNull final String aType, @NonNull final Runnable aTask, final long aDelayMillis) {
        String log = "ScheduledTaskService#schedule() type=" + aType + ", delay=" + aDelayMillis;
        Log.d(Tag.OTHER, log);
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(log);
        }

        // A later call with the same type replaces the mapped task, and its alarm replaces the
        // earlier one through the shared PendingIntent. The map entry must exist before the alarm
        // or Handler fires, because both look the task up by type.
        final ScheduledTask lScheduledTask = new ScheduledTask(aType, aTask);
        mTaskMap.put(aType, lScheduledTask);
        schedule(lScheduledTask, aDelayMillis);
    }

    /**
     * Set the schedule of specific type task. A positive period means the task is performed repeatedly
     * with that period until being canceled.
     *
     * @param aType the type of task
     * @param aTask the task which will performed.
     * @param aDelayMillis the delay time until the task starts.
     * @param aPeriodMillis a positive period means the task is performed repeatedly.
     */
    public final void schedule(@NonNull final String aType, @NonNull final Runnable aTask, final long aDelayMillis, final long aPeriodMillis) {
        String log = "ScheduledTaskService#schedule() type=" + aType + ", delay=" + aDelayMillis + ", period=" + aPeriodMillis;
        Log.d(Tag.OTHER, log);
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(log);
        }

        final ScheduledTask lScheduledTask = new ScheduledTask(aType, aTask, aPeriodMillis);
        mTaskMap.put(aType, lScheduledTask);
        schedule(lScheduledTask, aDelayMillis);
    }

    private void schedule(@NonNull final ScheduledTask aScheduledTask, final long aDelayMillis) {
        if(TYPE_SCAN.equals(aScheduledTask.mType)) {
            // A scan scheduled while the application is in the background and the companion mode
            // is used is cancelled instead of scheduled.
            if(!CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground() && CasioLibUtil.isUseCompanion()) {
                Log.w(Tag.OTHER, "ScheduledTaskService#schedule()" + aScheduledTask.mType + "is canceled in background");
                cancel(TYPE_SCAN);
                return;
            }
        }

        final AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock time, so the trigger is the current device time plus the
        // delay.
        final long lTriggerAtMills = TimeCorrectInfo.getDeviceCurrentTimeMillis() + aDelayMillis;

        // One PendingIntent per type. Scheduling the same type again with FLAG_UPDATE_CURRENT
        // replaces its earlier alarm. cancel(type) depends on rebuilding the same intent here.
        final PendingIntent lPendingIntent = createPendingIntent(aScheduledTask.mType);
        boolean checkCanScheduleExactAlarms = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkCanScheduleExactAlarms = lAlarmManager.canScheduleExactAlarms();
        }
        // On API 31+ without exact-alarm permission, delays under 60 s go to the Handler and
        // longer ones go to an alarm that may be deferred. Otherwise an exact wake-up alarm is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkCanScheduleExactAlarms) {
            if (aDelayMillis < SCHEDULE_HANDLER_DELAY) {
                scheduleHandler(aScheduledTask, aDelayMillis);
            } else {// if delayTime is more than 60 sec, set AlarmManager.
                setAndAllowWhileIdleWithLimit(lAlarmManager, lTriggerAtMills, lPendingIntent);
            }
        } else {
            lAlarmManager.setExact(AlarmManager.RTC_WAKEUP, lTriggerAtMills, lPendingIntent);
        }
        // The count starts at 1 only on first scheduling. postTask increments it for repeats.
        if (mScheduleTaskCountMap.get(aScheduledTask) == null) {
            mScheduleTaskCountMap.put(aScheduledTask, 1);
        }
        // An existing timestamp is kept. postTask removes it before rescheduling, so this records
        // the latest scheduling time.
        if (mTaskDelayTimeMap.get(aScheduledTask) != null) {
            return;
        }
        mTaskDelayTimeMap.put(aScheduledTask, TimeCorrectInfo.getDeviceCurrentTimeMillis());
    }

    @NonNull
    private PendingIntent createPendingIntent(String aType){
        final Intent lIntent = new Intent(ACTION_SCHEDULED_TASK);
        lIntent.setType(aType);
        lIntent.setPackage(getPackageName());

        return PendingIntentCompat.getBroadcast(this, -1, lIntent, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    /**
     * No equals or hashCode is defined, so instances are compared by identity. Two tasks of the
     * same type are separate keys in the per-task maps.
     */
    public static final class ScheduledTask {
        /**
         * The type.
         */
        public final String mType;

        /**
         * The task.
         */
        public final Runnable mTask;

        /**
         * The period.
         */
        public final long mPeriod;

        /**
         * Constructor - Defaults the period to be -1.
         *
         * @param aType type
         * @param aTask task
         */
        public ScheduledTask(final String aType, final Runnable aTask) {
            // Period -1 marks a one-shot task. Every period <= 0 is treated as one-shot.
            this(aType, aTask, -1);
        }

        /**
         * Constructor
         *
         * @param aType type
         * @param aTask task
         * @param aPeriod the tasks period.
         */
        public ScheduledTask(final String aType, final Runnable aTask, final long aPeriod) {
            mType = aType;
            mTask = aTask;
            mPeriod = aPeriod;
        }
    }

    /**
     * Gets a type which includes the Bluetooth address of the device without colons.
     *
     * @param aBaseType A base type
     * @param aBluetoothDevice A peripheral
     *
     * @return An original type
     */
    public static String getType(@NonNull final String aBaseType, @Nullable final BluetoothDevice aBluetoothDevice) {
        // With no device, the base type is returned unchanged. Otherwise the 17-character
        // colon-separated address becomes 12 hex digits appended after "_".
        if (aBluetoothDevice == null) {
            return aBaseType;
        }

        return aBaseType + "_" + aBluetoothDevice.getAddress().replace(":", "");
    }

    /**
     * This method is written log in external file.
     *
     * @param aMessage logging message
     */
    private synchronized void logWrite(@NonNull final String aMessage) {
        // Appends one line to a per-day file named doze_mode_log + yyyyMMdd + .txt in the external
        // files directory. Any exception is logged and not rethrown, including one from an
        // unavailable directory, so scheduling continues.
        Calendar lCalendar = TimeCorrectInfo.getCommonCalendar();
        try {
            if (doze_mode_log_path == null) {
                doze_mode_log_path = getExternalFilesDir(null).getAbsolutePath();
            }
            final String lLogFileName = "yyyyMMdd";

            SimpleDateFormat lFormat = new SimpleDateFormat(lLogFileName, Locale.US);
            // Uses the calendar's zone so the file date matches the timestamp written in the line.
            lFormat.setTimeZone(lCalendar.getTimeZone());

            String lDatePath = lFormat.format(lCalendar.getTime());
            if (file == null || !Files.exists(Paths.get(doze_mode_log_path + "/" + DOZE_MODE_LOG_FILE + lDatePath + DOZE_MODE_LOG_FILE_EXT))) {
                file = new File(doze_mode_log_path, DOZE_MODE_LOG_FILE + lDatePath + DOZE_MODE_LOG_FILE_EXT);
            }
            final FileOutputStream lOutputStream = new FileOutputStream(file, true);
            final OutputStreamWriter lStreamWriter = new OutputStreamWriter(lOutputStream, "UTF-8");
            writer = new BufferedWriter(lStreamWriter);
            writer.write(CasioLibUtil.toString(lCalendar) + " " + aMessage);
            writer.newLine();
            writer.flush();

            // make sure to close the file
            lOutputStream.close();
            lStreamWriter.close();
            writer.close();
        } catch (Exception e) {
            Log.e(Tag.OTHER, e.toString());
        } finally {
            // The field is nulled so the next call starts with a new writer.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                writer = null;
            }
        }
    }

    /**
     * Post the task.
     *
     * @param aScheduledTask scheduled task which posted to Handler.
     * @param aIsCancel Set true if finish the task after posted to Handler.
     */
    private void postTask(@NonNull final ScheduledTask aScheduledTask, final boolean aIsCancel) {
        // Elapsed time since the recorded scheduling time. For example, recorded at T and fired at
        // T+30000 gives 30000. With nothing recorded it equals the current time.
        final long lDelayedTime = TimeCorrectInfo.getDeviceCurrentTimeMillis() - (mTaskDelayTimeMap.get(aScheduledTask) == null ? 0 : mTaskDelayTimeMap.get(aScheduledTask));
        mTaskDelayTimeMap.remove(aScheduledTask);
        // -1 when no count is recorded.
        final Integer lCount = mScheduleTaskCountMap.get(aScheduledTask) == null ? -1 : mScheduleTaskCountMap.get(aScheduledTask);
        String logMessage = "ScheduledTaskService#postTask() type=" + aScheduledTask.mType + ", delayedTime=" + lDelayedTime + ", period=" + aScheduledTask.mPeriod + ", count=" + lCount;
        Log.d(Tag.OTHER, logMessage);
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(logMessage);
        }
        // A one-shot task is removed before it runs. A repeating task is rescheduled with its
        // period as the delay before it runs, so task duration does not shift the next start.
        if (aIsCancel) {
            mTaskMap.remove(aScheduledTask.mType);
            mScheduleTaskCountMap.remove(aScheduledTask);
            mScheduleTaskRunnableMap.remove(aScheduledTask);
        } else {
            mScheduleTaskCountMap.put(aScheduledTask, lCount + 1);
            schedule(aScheduledTask, aScheduledTask.mPeriod);
        }
        // Records the time used by the next delayedTime measurement.
        if (!aIsCancel && mTaskDelayTimeMap.get(aScheduledTask) == null) {
            mTaskDelayTimeMap.put(aScheduledTask, TimeCorrectInfo.getDeviceCurrentTimeMillis());
        }
        // The task runs on the HandlerThread, not on the calling thread.
        mTaskHandler.post(aScheduledTask.mTask);
    }

    private void scheduleHandler(@NonNull final ScheduledTask aTask, final long aDelayTime){
        Log.d(Tag.OTHER, "ScheduledTaskService#scheduleHandler() type=" + aTask.mType + ", delay=" + aDelayTime);
        final ScheduledTask aScheduledTask = aTask;
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                final ScheduledTask lScheduledTask = mTaskMap.get(aScheduledTask.mType);

                // A null entry means the type was cancelled or finished. The alarm is cancelled
                // and the wake lock released so nothing stays pending.
                if (lScheduledTask == null) {// Stop repetitions for which cancel() was successful at calling.
                    mScheduleTaskRunnableMap.remove(aScheduledTask);
                    ScheduledTaskService.this.cancel(aScheduledTask.mType);
                    releaseWakeLock();
                    Log.d(Tag.OTHER, "ScheduledTaskService#scheduleHandler() removeCallbacks type=" + aScheduledTask.mType);
                    mTaskHandler.removeCallbacks(this);
                    return;
                }

                // A newer task of the same type replaced this one and runs from its own schedule.
                if (lScheduledTask != aScheduledTask) {
                    mScheduleTaskRunnableMap.remove(aScheduledTask);
                    return;
                }

                final boolean lIsCancel = (lScheduledTask.mPeriod <= 0);

                if (!lIsCancel) {// Repeat preparation
                    // Removes the queued copy of this task's runnable before postTask reschedules
                    // it, so only one copy is pending at a time.
                    mTaskHandler.removeCallbacks(mScheduleTaskRunnableMap.get(aScheduledTask));
                }
                postTask(aScheduledTask, lIsCancel);
            }
        };

        // Stored so cancel() and the repeat path can remove it from the Handler.
        mScheduleTaskRunnableMap.put(aScheduledTask, lRunnable);

        final long lTriggerAtMills;
        // Handler delays have a 5000 ms floor. For example, 1000 becomes 5000 and 30000 stays
        // 30000. Callers only pass values under 60000.
        if (aDelayTime < 5000) {
            lTriggerAtMills = 5000;
        } else {
            lTriggerAtMills = aDelayTime;
        }

        mTaskHandler.postDelayed(mScheduleTaskRunnableMap.get(aScheduledTask), lTriggerAtMills);
    }

    private long mSetAndAllowBeforeTime = 0l;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long SET_AND_ALLOW_WHILE_IDLE_TERM = 15 * 60 * 1000;
    private void setAndAllowWhileIdleWithLimit(@NonNull AlarmManager lAlarmManager, long lTriggerAtMills, @NonNull PendingIntent lPendingIntent){
        long now = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // setAndAllowWhileIdle() is used at most once per 15 minutes. Within that span a plain
        // set() is used, which may be deferred while idle. With the initial value 0, the first
        // call always takes this branch.
        if(now - mSetAndAllowBeforeTime > SET_AND_ALLOW_WHILE_IDLE_TERM) {// setAndAllowWhileIdle() is used at most once per 15 minutes.
            lAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTriggerAtMills, lPendingIntent);
            mSetAndAllowBeforeTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        } else {
            lAlarmManager.set(AlarmManager.RTC_WAKEUP, lTriggerAtMills, lPendingIntent);
        }
    }

    /**
     * Cancel the schedule of the specific type.
     *
     * @param aType the type of the scheduled task
     */
    public final void cancel(@NonNull final String aType) {
        String log = "ScheduledTaskService#cancel() type=" + aType;
        Log.d(Tag.OTHER, log);
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(log);
        }
        // These lookups key the per-task maps by the object currently mapped to the type, so they
        // must run before mTaskMap.remove(aType). The alarm is cancelled even when no task is
        // mapped, so a pending broadcast for a stale type is dropped too.
        if (mTaskMap.get(aType) != null) {
            Log.d(Tag.OTHER, "ScheduledTaskService#removeCallbacks() type=" + aType);
            mTaskHandler.removeCallbacks(mScheduleTaskRunnableMap.remove(mTaskMap.get(aType)));
            mScheduleTaskCountMap.remove(mTaskMap.get(aType));
            mTaskDelayTimeMap.remove(mTaskMap.get(aType));
        }
        mTaskMap.remove(aType);
        final AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        lAlarmManager.cancel(createPendingIntent(aType));
    }

    /**
     * Get the period of the scheduled task.
     *
     * @param aType the type of task. Must not be {@code null}.
     *
     * @return the scheduled task. -1 if there are no specified task.
     */
    public final long getScheduledTaskPeriod(@NonNull final String aType) {
        // -1 is also the period of a one-shot task, so it does not by itself mean that no task
        // exists.
        final ScheduledTask lScheduledTask = mTaskMap.get(aType);
        if (lScheduledTask == null) {
            return -1;
        }

        return lScheduledTask.mPeriod;
    }

    /**
     * Returns whether the specified type of the task is scheduled or not.
     *
     * @param aType the type of the scheduled task
     *
     * @return {@code false} if the task is not scheduled or has been cancelled/finished.
     */
    public final boolean hasTask(@NonNull final String aType) {
        // True from schedule until cancel() or until a one-shot task is posted.
        return mTaskMap.containsKey(aType);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final String lServiceSimpleName = getClass().getSimpleName();

        Log.d(Tag.OTHER, "ScheduledTaskService(" + lServiceSimpleName + ").onCreate() start");

        // Thread name is "<subclass>-ScheduledTaskService". It is also the wake lock tag.
        final String lHandlerThreadName = lServiceSimpleName + "-" + ScheduledTaskService.class.getSimpleName();
        final HandlerThread lHandlerThread = new HandlerThread(lHandlerThreadName);
        lHandlerThread.start();

        mTaskHandler = new Handler(lHandlerThread.getLooper());

        final PowerManager lPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final WakeLock lWakeLock =
                lPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lHandlerThreadName);

        // getClass() makes the receiver start the concrete subclass, not this base class.
        mScheduledTaskReceiver = new ScheduledTaskReceiver(getClass(), lWakeLock, ScheduledTaskService.WAKE_LOCK_TIMEOUT);

        try {
            // Register the broadcast receiver dynamically.
            final IntentFilter lIntentFilter = new IntentFilter(ACTION_SCHEDULED_TASK, "private" + "/*");

            // Not exported, so only broadcasts from this package are received. A malformed type is
            // only logged.
            ContextCompat.registerReceiver(this, mScheduledTaskReceiver, lIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } catch (final IntentFilter.MalformedMimeTypeException e) {
            Log.e(Tag.OTHER, "catch:", e);
        }

        Log.d(Tag.OTHER, "ScheduledTaskService(" + lServiceSimpleName + ").onCreate() end");
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops Handler tasks still pending.
        mTaskHandler.getLooper().quit();
        unregisterReceiver(mScheduledTaskReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(@Nullable final Intent aIntent, final int aFlags, final int aStartId) {
        final String lServiceSimpleName = getClass().getSimpleName();

        Log.d(Tag.OTHER, "ScheduledTaskService(" + lServiceSimpleName + ").onStartCommand() start aIntent=" + aIntent +
                ", aFlags=" + aFlags +
                ", aStartId=" + aStartId);

        // A sticky restart delivers a null intent, which carries no task.
        if (aIntent != null) {
            final String lType = aIntent.getType();
            if (lType != null) {
                final ScheduledTask lScheduledTask = mTaskMap.get(lType);

                Log.d(Tag.OTHER, "ScheduledTaskService#onStartCommand() type=" + lType);

                if (lScheduledTask == null) {
                    // Do not post task if the task has already been cancelled/finished.
                    // Cancel(remove from AlarmManager queue) should be called to avoid unwanted receiving of the broadcast,
                    // also, related wake lock should be released as well.
                    cancel(lType);
                    // The receiver acquired the wake lock before starting the service. Nothing
                    // will run here, so it is released at once.
                    releaseWakeLock();
                } else {
                    // A non-positive period means a one-shot task.
                    final boolean lIsCancel = (lScheduledTask.mPeriod <= 0);
                    postTask(lScheduledTask, lIsCancel);
                }
            }
        }

        Log.d(Tag.OTHER, "ScheduledTaskService(" + lServiceSimpleName + ").onStartCommand() end");

        // START_STICKY lets the system recreate the service with a null intent.
        return START_STICKY;
    }

    /**
     * Releases the wake lock acquired by the receiver.
     * If not called, the wake lock is released automatically after WAKE_LOCK_TIMEOUT.
     */
    public void releaseWakeLock() {
        mScheduledTaskReceiver.releaseWakeLock();
    }

    /**
     * Runs the task at once if the screen is on, otherwise wakes the device from doze mode
     * with an alarm and runs the task then.
     *
     * @param aTask the task to run.
     */
    public final void wakeupDozeMode(@NonNull final Runnable aTask) {
        final PowerManager lPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // While the screen is on, the task runs synchronously on the calling thread and is never
        // mapped.
        if (lPowerManager.isInteractive()) {
            Log.d(Tag.OTHER, "ScheduledTaskService#wakeupDozeMode() screen is on.");
            aTask.run();
            return;
        }
        Log.d(Tag.OTHER, "ScheduledTaskService#wakeupDozeMode()");
        final String lType = TYPE_WAKEUP_DOZE_MODE;
        final ScheduledTask lScheduledTask = new ScheduledTask(lType, aTask);
        mTaskMap.put(lType, lScheduledTask);

        final AlarmManager lAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // 10 ms after now.
        final long lTriggerAtMills = TimeCorrectInfo.getDeviceCurrentTimeMillis() + 10;// set short time

        final PendingIntent lPendingIntent = createPendingIntent(lType);
        boolean checkCanScheduleExactAlarms = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkCanScheduleExactAlarms = lAlarmManager.canScheduleExactAlarms();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkCanScheduleExactAlarms) {
            scheduleHandler(lScheduledTask, 0);
            return;
        }
        lAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTriggerAtMills, lPendingIntent);
        // Uses the same PendingIntent as the alarm above. An alarm clock is allowed to wake the
        // device from doze.
        AlarmManager.AlarmClockInfo lAlarmClockInfo = new AlarmManager.AlarmClockInfo(lTriggerAtMills, null);
        lAlarmManager.setAlarmClock(lAlarmClockInfo, lPendingIntent);
    }
}
