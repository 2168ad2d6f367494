/*
 * Keeps a single scheduled task that fires five seconds before the nearest upcoming calendar
 * reminder, then sends that event's title to the connected watch as an alert.
 * onFinishedConfiguration registers a content observer on reminders, marks the server configured
 * and then sets or cancels the alarm according to the calendar notification preference. Calendar
 * changes re-run setScheduleAlarm, which scans upcoming event instances and their reminders and
 * replaces the scheduled task only when the chosen reminder differs. When the task runs, it sends
 * the alert, clears the stored alarm and schedules the next one. mSetAlarmTimerInfo and
 * mFinishedConfiguration are shared state guarded by mCalenderLockObject.
 */
package com.dradania.casiolib.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Class of the Calendar server.
 *
 */
public class CalendarServer implements ICasioLibServer {

    /**
     * Title sent when the event title is empty or cannot be shown on the watch without substitute
     * characters.
     */
    private static final String NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE = "Calendar";

    /**
     * Lead time used in two places: the task fires this early, and reminders closer than this to
     * now are not considered.
     */
    private static final long TIME_TO_SET_EARLY_A_TIMER = TimeUnit.SECONDS.toMillis(5);

    /**
     * Delivers onChange on the looper of the handler passed to the constructor.
     */
    private final ContentObserver mContentObserver;
    /**
     * Set only in onFinishedConfiguration; AlarmTimerTask sends an alert only while it is true.
     */
    private boolean mFinishedConfiguration = false;
    private final GattClientService mGattClientService;

    private static final String[] INSTANCE_PROJECTION = new String[]{
        Instances.EVENT_ID,
        Instances.BEGIN,
        Instances.TITLE
    };

    private static final String[] REMINDERS_PROJECTION = new String[]{
        Reminders.MINUTES
    };

    /**
     * Upper bound on how many upcoming instances one lookup examines.
     */
    private static final int CHECK_EVENT_SIZE = 100;
    /**
     * Guards mSetAlarmTimerInfo and mFinishedConfiguration across the observer thread and the main
     * thread.
     */
    private final Object mCalenderLockObject = new Object();
    /**
     * Describes the alarm currently scheduled; it is empty (all numeric fields zero) when nothing
     * is scheduled.
     */
    private final AlarmEventInfo mSetAlarmTimerInfo = new AlarmEventInfo(null);
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Constructor of this class.
     */
    public CalendarServer(GattClientService gattClientService,
        ConnectWatchClient connectWatchClient,
        Handler handler) {

        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;

        mContentObserver = new ContentObserver(new Handler(handler.getLooper())) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Only notifications for calendar provider URIs trigger a rescheduling.
                if (uri.toString().startsWith("content://com.android.calendar")) {
                    Calendar cal = TimeCorrectInfo.getDeviceCalendar();
                    Log.d(Tag.OTHER, "onChange " + cal.get(Calendar.DATE) + "日"
                        + cal.get(Calendar.HOUR_OF_DAY) + "時"
                        + cal.get(Calendar.MINUTE) + "分"
                        + cal.get(Calendar.SECOND) + "秒"
                        + cal.get(Calendar.MILLISECOND));
                    onCalenderChanged();
                }
            }
        };
    }

    /** Cancel set schedule of alarm. */
    private void cancelScheduleAlarm() {
        synchronized (mCalenderLockObject) {
            GattClientService gattService = mGattClientService;

            // The task key is built from "private/calendar" and the device, so each device has at
            // most one calendar task to cancel.
            gattService.cancel(ScheduledTaskService.getType("private/calendar",
                mConnectWatchClient.getDevice()));
            if (AlarmEventInfo.isEmptyInfo(mSetAlarmTimerInfo)) {
                Log.d(Tag.USER, "cancelScheduleAlarm cancel Timer [ nil ]");
            } else {
                // Recomputes the fire time the same way setScheduleAlarm does (begin minus
                // reminder minus lead), for logging only.
                Calendar cal = TimeCorrectInfo.getDeviceCalendar(
                    AlarmEventInfo.getBeginMillisFrom(mSetAlarmTimerInfo)
                        - AlarmEventInfo.getReminderMillisFrom(mSetAlarmTimerInfo)
                        - TIME_TO_SET_EARLY_A_TIMER);
                Log.d(Tag.USER, "cancelScheduleAlarm cancel Timer ["
                    + cal.get(Calendar.DATE) + "日"
                    + cal.get(Calendar.HOUR_OF_DAY) + "時"
                    + cal.get(Calendar.MINUTE) + "分"
                    + cal.get(Calendar.SECOND) + "秒"
                    + cal.get(Calendar.MILLISECOND) + "]");
            }
            // Clearing means the next setScheduleAlarm finds no current alarm to match and
            // schedules whatever it finds.
            AlarmEventInfo.resetInfo(mSetAlarmTimerInfo);
        }
    }

    /**
     * It is an event on calendar is changed.
     *
     */
    private void onCalenderChanged() {
        Log.d(Tag.OTHER, "onCalenderChanged");
        if (!CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            //It will do nothing because notify scheduler's alarm setting is inactive.
            Log.d(Tag.USER, "no notify schedule's alarm. calendar notification setting is false.");
            return;
        }

        setScheduleAlarm();
    }

    @Override
    public void close() {
        cancelScheduleAlarm();
        // Cancels the pending task before stopping change notifications.
        mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * It is an event on schedule's message display setting is changed.
     */
    public void onCalendarNotificationChanged() {
        Log.d(Tag.USER, "onCalendarNotificationChanged");
        if (CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            setScheduleAlarm();
        } else {
            cancelScheduleAlarm();
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType,
                                        int serviceState) {
        GattClientService gattService = mGattClientService;
        // The observer is registered only here, so calendar changes are ignored until
        // configuration finishes; descendant URIs are not observed.
        gattService.getContentResolver().registerContentObserver(
            Reminders.CONTENT_URI,
            false,
            mContentObserver
        );

        // Written under the lock because AlarmTimerTask reads it on the main thread.
        synchronized (mCalenderLockObject) {
            mFinishedConfiguration = true;
        }
        onCalendarNotificationChanged();
    }

    /**
     * Returns the instance and reminder whose alert time (begin minus reminder) is the earliest
     * one strictly after scheduleTimeMillis, or null if the query fails or no reminder qualifies.
     */
    private AlarmEventInfo getNearestAlarmEventInfo(long scheduleTimeMillis) {
        AlarmEventInfo info = new AlarmEventInfo(null);
        GattClientService gattClientService = mGattClientService;
        ContentResolver contentResolver = gattClientService.getContentResolver();
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        long nearestEventTime = Long.MAX_VALUE;
        // The Instances URI takes a begin and end time; the window runs from the threshold to the
        // largest long.
        ContentUris.appendId(builder, scheduleTimeMillis);
        ContentUris.appendId(builder, Long.MAX_VALUE);

        // The instances window also returns instances that began earlier but overlap it; this
        // selection keeps only those starting at or after the threshold.
        String selection = Instances.BEGIN + ">=" + scheduleTimeMillis;
        String sortOldNew = Instances.BEGIN + " asc";
        // The limit is appended to the sort order, so only the 100 earliest-starting instances are
        // checked.
        String sortOrderNearestNews = sortOldNew + " limit " + CHECK_EVENT_SIZE;

        Cursor instanceCursor = contentResolver.query(builder.build(),
                INSTANCE_PROJECTION, selection, null, sortOrderNearestNews);
        if (instanceCursor == null) {
            return null;
        }

        int columnIndexEventId = instanceCursor.getColumnIndex(Instances.EVENT_ID);
        int columnIndexBegin = instanceCursor.getColumnIndex(Instances.BEGIN);
        int columnIndexTitle = instanceCursor.getColumnIndex(Instances.TITLE);

        while (instanceCursor.moveToNext()) {
            long eventId = instanceCursor.getLong(columnIndexEventId);
            long eventBegin = instanceCursor.getLong(columnIndexBegin);
            String eventTitle = instanceCursor.getString(columnIndexTitle);

            // An event can have several reminders; each one is a candidate alert time.
            Cursor reminderCursor = Reminders.query(contentResolver,
                eventId, REMINDERS_PROJECTION);
            int columnIndexMinutes = reminderCursor.getColumnIndex(Reminders.MINUTES);
            while (reminderCursor.moveToNext()) {
                long minutes = reminderCursor.getLong(columnIndexMinutes);
                long reminderMillis = TimeUnit.MINUTES.toMillis(minutes);
                long nearestAlarmTime = eventBegin - reminderMillis;
                // Example: threshold 10:00:05, event at 10:30 with reminders of 15 and 40 minutes
                // gives candidates 10:15 and 09:50; only 10:15 passes. On equal times the first
                // one seen is kept.
                if (nearestEventTime > nearestAlarmTime
                    && nearestAlarmTime > scheduleTimeMillis) {
                    nearestEventTime = nearestAlarmTime;
                    AlarmEventInfo.setIdOf(info, eventId);
                    AlarmEventInfo.setBeginMillisOf(info, eventBegin);
                    AlarmEventInfo.setReminderMillisOf(info, reminderMillis);
                    AlarmEventInfo.setTitleOf(info, eventTitle);
                }
            }
            reminderCursor.close();
        }
        instanceCursor.close();

        // Still at the sentinel means no reminder produced a qualifying time.
        if (nearestEventTime == Long.MAX_VALUE) {
            return null;
        }

        return info;
    }

    /**
     * Set the schedule of alarm.
     *
     */
    private void setScheduleAlarm() {
        TimeCorrectInfo.getInstance();
        long currentMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // Searching from now plus the lead keeps afterTime positive, because a chosen alert time
        // lies strictly after this.
        long correctMillis = currentMillis + TIME_TO_SET_EARLY_A_TIMER;

        AlarmEventInfo nearestInfo = getNearestAlarmEventInfo(correctMillis);
        if (nearestInfo != null) {
            synchronized (mCalenderLockObject) {
                // equals ignores the title, so a title-only edit leaves the existing task and its
                // captured title in place.
                if (!nearestInfo.equals(mSetAlarmTimerInfo)) {
                    // Java monitors are reentrant, so taking the same lock again inside
                    // cancelScheduleAlarm is allowed here.
                    cancelScheduleAlarm();

                    AlarmEventInfo.copyFrom(mSetAlarmTimerInfo, nearestInfo);

                    GattClientService gattClientService = mGattClientService;
                    // Example: now 10:00:00 and alert time 10:15:00 give afterTime = 15 min − 5 s
                    // = 895,000 ms, so the task fires at 10:14:55.
                    long afterTime = AlarmEventInfo.getBeginMillisFrom(mSetAlarmTimerInfo)
                        - AlarmEventInfo.getReminderMillisFrom(mSetAlarmTimerInfo)
                        - currentMillis
                        - TIME_TO_SET_EARLY_A_TIMER;
                    // The title is captured when the task is created; later changes to the stored
                    // info do not affect it.
                    Runnable task = new AlarmTimerTask(AlarmEventInfo.getTitleFrom(mSetAlarmTimerInfo));
                    gattClientService.schedule(ScheduledTaskService.getType("private/calendar",
                        mConnectWatchClient.getDevice()), task, afterTime);

                    Calendar cal = TimeCorrectInfo.getDeviceCalendar(
                        currentMillis + afterTime);
                    Log.d(Tag.USER, "setScheduleAlarm set Timer ["
                        + cal.get(Calendar.DATE) + "日"
                        + cal.get(Calendar.HOUR_OF_DAY) + "時"
                        + cal.get(Calendar.MINUTE) + "分"
                        + cal.get(Calendar.SECOND) + "秒"
                        + cal.get(Calendar.MILLISECOND) + "]");
                }
            }
        } else {
            // No upcoming reminder exists, so any pending task is dropped.
            cancelScheduleAlarm();
        }
    }

    /**
     * This is an event to arrive at alarm time of schedules.
     *
     */
    public class AlarmTimerTask implements Runnable {
        private final String mTitle;
        /**
         * The task may run on a scheduler thread; its work is posted to the main looper.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        public AlarmTimerTask(String title) {
            mTitle = title;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Calendar cal = TimeCorrectInfo.getDeviceCalendar();
                    Log.d(Tag.USER, "AlarmTimerTask "
                        + cal.get(Calendar.DATE) + "日"
                        + cal.get(Calendar.HOUR_OF_DAY) + "時"
                        + cal.get(Calendar.MINUTE) + "分"
                        + cal.get(Calendar.SECOND) + "秒"
                        + cal.get(Calendar.MILLISECOND));

                    synchronized (mCalenderLockObject) {
                        if (mFinishedConfiguration) {
                            // The title is converted for the device type; if the converted text
                            // contains a substitute character, as checked by
                            // getIndexOfSubstituteChar with 18, the default title is sent instead.
                            String title = NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE;
                            if (!TextUtils.isEmpty(mTitle)) {
                                String convertTitle = CasioLibUtil.convertToDisplayString(mTitle, mConnectWatchClient.getDeviceType());
                                if (CasioLibUtil.getIndexOfSubstituteChar(convertTitle, 18) < 0) {
                                    title = convertTitle;
                                }
                            }

                            RemoteCasioAlertNotificationService alertSvc = mConnectWatchClient.getCasioAlertNotificationService();
                            // When the watch has no alert notification service, the alert is
                            // skipped but scheduling continues.
                            if (alertSvc != null) {
                                byte categoryId = (byte) 7;
                                byte messageNum = (byte) 1;
                                alertSvc.writeNewAlert(categoryId, messageNum, title);
                            }
                        }
                        // Cleared even when no alert was sent, so the following setScheduleAlarm
                        // schedules the next reminder.
                        AlarmEventInfo.resetInfo(mSetAlarmTimerInfo);
                    }

                    // Chains the alarms: each firing schedules the next qualifying reminder.
                    setScheduleAlarm();
                }
            });
        }

        public static String getTaskTitle(AlarmTimerTask tmp) {
            return tmp.mTitle;
        }
    }

    /**
     * These static accessors expose private state and methods to other code;
     * isFinishedConfiguration reads the flag without taking the lock.
     */
    public static AlarmEventInfo getSetAlarmTimerInfo(CalendarServer obj) {
        return obj.mSetAlarmTimerInfo;
    }

    public static boolean isFinishedConfiguration(CalendarServer obj) {
        return obj.mFinishedConfiguration;
    }

    public static void handleCalenderChanged(CalendarServer obj) {
        obj.onCalenderChanged();
    }

    public static ConnectWatchClient getConnectWatchClient(CalendarServer obj) {
        return obj.mConnectWatchClient;
    }

    public static Object getCalenderLockObject(CalendarServer obj) {
        return obj.mCalenderLockObject;
    }

    public static void rescheduleAlarm(CalendarServer obj) {
        obj.setScheduleAlarm();
    }

    /**
     * Mutable record of one chosen reminder; equality and hash use only id, begin and reminder
     * time, never the title.
     */
    public static final class AlarmEventInfo {
        private static final int HASHCODE_DEFAULT_VALUE = 17;
        private static final int HASHCODE_TIMES_NUMBER = 31;
        private static final int INTEGER_BIT_SIZE = 32;

        private long mBeginMillis = 0;
        private long mId = 0;
        private long mReminderMillis = 0;

        private String mTitle;

        public static String getTitleFrom(CalendarServer.AlarmEventInfo alarmEventInfo) {
            return alarmEventInfo.getTitle();
        }

        public static void setReminderMillisOf(CalendarServer.AlarmEventInfo alarmEventInfo, long reminderMillis) {
            alarmEventInfo.setReminderMillis(reminderMillis);
        }

        public static void setTitleOf(CalendarServer.AlarmEventInfo alarmEventInfo, String title) {
            alarmEventInfo.setTitle(title);
        }

        public static void setIdOf(CalendarServer.AlarmEventInfo alarmEventInfo, long id) {
            alarmEventInfo.setId(id);
        }

        public static void setBeginMillisOf(CalendarServer.AlarmEventInfo alarmEventInfo, long beginMillis) {
            alarmEventInfo.setBeginMillis(beginMillis);
        }

        public static boolean isEmptyInfo(CalendarServer.AlarmEventInfo alarmEventInfo) {
            return alarmEventInfo.isEmpty();
        }

        public static void copyFrom(CalendarServer.AlarmEventInfo alarmEventInfo, CalendarServer.AlarmEventInfo nearestInfo) {
            alarmEventInfo.set(nearestInfo);
        }

        public static void resetInfo(CalendarServer.AlarmEventInfo alarmEventInfo) {
            alarmEventInfo.clear();
        }

        public static long getBeginMillisFrom(CalendarServer.AlarmEventInfo alarmEventInfo) {
            return alarmEventInfo.getBeginMillis();
        }

        public static long getReminderMillisFrom(CalendarServer.AlarmEventInfo alarmEventInfo) {
            return alarmEventInfo.getReminderMillis();
        }

        /**
         * The tag argument is ignored; callers here pass null.
         */
        public AlarmEventInfo(AlarmEventInfoTag tag) {
            this();
        }

        private AlarmEventInfo() {

        }

        private void clear() {
            mId = 0;
            mBeginMillis = 0;
            mReminderMillis = 0;
            mTitle = null;
        }

        private long getBeginMillis() {
            return mBeginMillis;
        }

        private long getReminderMillis() {
            return mReminderMillis;
        }

        private String getTitle() {
            return mTitle;
        }

        private boolean isEmpty() {
            return mId == 0 && mBeginMillis == 0 && mReminderMillis == 0;
        }

        private void set(CalendarServer.AlarmEventInfo info) {
            mId = info.mId;
            mBeginMillis = info.mBeginMillis;
            mReminderMillis = info.mReminderMillis;
            mTitle = info.mTitle;
        }

        private void setBeginMillis(long beginMillis) {
            mBeginMillis = beginMillis;
        }

        private void setId(long id) {
            mId = id;
        }

        private void setReminderMillis(long reminderMillis) {
            mReminderMillis = reminderMillis;
        }

        private void setTitle(String title) {
            mTitle = title;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AlarmEventInfo)) {
                return false;
            }
            AlarmEventInfo other = (AlarmEventInfo) obj;
            if (mId != other.mId) {
                return false;
            }
            if (mBeginMillis != other.mBeginMillis) {
                return false;
            }
            if (mReminderMillis != other.mReminderMillis) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int hashCode = HASHCODE_DEFAULT_VALUE;
            // Each long is folded into an int by XORing its high and low 32 bits, then combined
            // with the 31-multiplier scheme.
            hashCode = HASHCODE_TIMES_NUMBER * hashCode + (int) (mId ^ (mId >>> INTEGER_BIT_SIZE));
            hashCode = HASHCODE_TIMES_NUMBER * hashCode
                + (int) (mBeginMillis ^ (mBeginMillis >>> INTEGER_BIT_SIZE));
            hashCode = HASHCODE_TIMES_NUMBER * hashCode
                + (int) (mReminderMillis ^ (mReminderMillis >>> INTEGER_BIT_SIZE));
            return hashCode;
        }
    }
}
