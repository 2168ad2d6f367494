/*
 * Decides when to fetch air data from the server, fetches it, and schedules the next fetch.
 * ACTION_CHECK_ACCESS_TIME weighs the stored monthly access slot, the last access time and the
 * failure count against the current time. It then either fetches at once or sets a one-shot
 * RTC_WAKEUP alarm that later starts the service with ACTION_ACCESS. A fetch hands every AirData
 * type to FileUploader, whose callback records the access time, picks a random slot after a first
 * success, and either reschedules for the next slot or retries a day later. Scheduling state is
 * kept in CasioLibPrefs and in one pending alarm.
 */
package com.dradania.casiolib.airdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.PendingIntentCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.FileUploader.IOnFileUploadedListener;
import com.dradania.casiolib.airdata.FileUploader.Result;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * サーバアクセスチェックサービス.
 */
public class ServerCheckService extends Service {

    /** アクセス時刻をチェックするためのアクション. */
    private static final String ACTION_CHECK_ACCESS_TIME
            = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME";
    /** スケジュールされたアクセスアラームのアクション. */
    private static final String ACTION_ACCESS = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS";

    /**
     * Starts the service for the timing check, which may only set an alarm, unlike
     * startCheckAccess, which always fetches.
     */
    public static void checkAccessTime(final Context aContext) {
        Log.d(Tag.OTHER, "ServerCheckService.checkAccessTime()");

        Intent intent = new Intent(aContext, ServerCheckService.class);
        intent.setAction(ACTION_CHECK_ACCESS_TIME);
        CasioLibUtil.startBackgroundService(aContext, intent);
    }

    /**
     * Returns the next slot not before the current time.
     */
    private Calendar getAccessTimeCalendar() {
        final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        return getAccessTimeCalendar(currentTimeMillis);
    }

    /**
     * アクセス時刻にセットされている日時のうち、指定時刻以降で直近のカレンダーを取得する.
     */
    private Calendar getAccessTimeCalendar(long aCurrentTimeMillis) {
        // The stored value packs day*86400 + hour*3600 + minute*60 + second. For example, 479262
        // decodes to day 5 at 13:07:42: 42 seconds, then 7987 % 60 = 7 minutes, then 133 % 24 = 13
        // hours, leaving day 5.
        int serverAccessTime = CasioLibPrefs.getAirDataServerAccessTime(this);

        // 秒
        int second = serverAccessTime % 60;

        // 分
        serverAccessTime = serverAccessTime / 60;
        int minute = serverAccessTime % 60;

        // 時
        serverAccessTime = serverAccessTime / 60;
        int hour = serverAccessTime % 24;

        // 日
        serverAccessTime = serverAccessTime / 24;
        int day = serverAccessTime;
        // Clamping the day to 1..28 keeps it valid in every month, so the set below never rolls
        // into the next month; an unset value of 0 becomes day 1 at 00:00:00.
        if (day < 1) {
            day = 1;
        } else if (28 < day) {
            day = 28;
        }

        // UTCのカレンダー
        Calendar cal = TimeCorrectInfo.getCommonCalendar(AirDataConfig.TIMEZONE_UTC, aCurrentTimeMillis);
        // The slot is placed in the current UTC month; the six-argument set leaves the millisecond
        // field as it came from aCurrentTimeMillis.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, hour, minute, second);

        // 現在時間より過去だったら次月とする.
        if (cal.getTimeInMillis() < aCurrentTimeMillis) {
            // A slot that has already passed moves exactly one month ahead, so the result is the
            // first slot not before aCurrentTimeMillis; December rolls over to January of the next
            // year.
            final int month = cal.get(Calendar.MONTH);
            if (Calendar.DECEMBER == month) {
                // 年は次年にする
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                cal.set(Calendar.MONTH, Calendar.JANUARY);
            } else {
                // 月を次月にする
                cal.set(Calendar.MONTH, month + 1);
            }
        }

        return cal;
    }

    private void checkAccessTime(final int aStartId) {
        final int serverAccessTime = CasioLibPrefs
                .getAirDataServerAccessTime(this);
        final long lastAccessTimeMillis = CasioLibPrefs.getAirDataServerLastAccessTime(this);
        final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        Log.d(Tag.OTHER, "ServerCheckService.checkAccessTime() schedule access ="
                + serverAccessTime);
        Log.d(Tag.OTHER, "ServerCheckService.checkAccessTime() last access time="
                + AirDataConfig.toTimeString(lastAccessTimeMillis));
        Log.d(Tag.OTHER, "ServerCheckService.checkAccessTime() current time    ="
                + AirDataConfig.toTimeString(currentTimeMillis));

        // With neither a slot nor a last access recorded, the server is contacted immediately.
        if (serverAccessTime <= 0 && lastAccessTimeMillis <= 0) {

            // 時間が未指定、かつ、最終アクセス日時の指定がない場合は、即時アクセス.
            accessServer(aStartId);
        } else if (serverAccessTime <= 0) {
            // Without a slot, the next access is 24 hours after the last one. A last access later
            // than now also triggers an immediate access.
            final long oneDayMills = TimeUnit.DAYS.toMillis(1);
            final long schedule = lastAccessTimeMillis + oneDayMills;
            if (schedule < currentTimeMillis || currentTimeMillis < lastAccessTimeMillis) {
                // 最終アクセス日+１日より現在日時が後か
                // または、最終アクセス日が現在日より後に
                // なってしまうようなイレギュラーであればアクセスする.
                accessServer(aStartId);
            } else {
                // 時間が未指定、かつ、最終アクセス日時が指定されている場合、+１日にアクセス.
                setAccessSchedule(schedule);
                stopSelf(aStartId);
            }
        } else {
            // 時刻指定がある場合.
            int retryCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);

            // 時刻が変更された場合としてチェック.
            long lastTimeMillis = lastAccessTimeMillis;
            // A last access in the future means the clock went back. The failure count is then
            // cleared and the current time becomes the base, so the slot or retry is computed from
            // now.
            if (currentTimeMillis < lastAccessTimeMillis) {
                // 前回のアクセス日時が現日時より後ということはあり得ないのでチェックを強制する.
                if (0 < retryCount) {
                    retryCount = 0;
                    CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
                }
                lastTimeMillis = currentTimeMillis;
            }

            // アクセス日時の計算.
            long targetTimeMillis;
            // With no failures, the target is the first slot not before the base; for example, a
            // slot on day 5 with the last access on the 6th targets the 5th of the next month.
            // During retries, the target is the base plus one day.
            if (retryCount <= 0) {
                // 本日アクセス指定の時刻をまわっていれば有効.
                final Calendar cal = getAccessTimeCalendar(lastTimeMillis);
                targetTimeMillis = cal.getTimeInMillis();
            } else {
                // リトライ中は最終アクセス日+1日とする.
                targetTimeMillis = lastTimeMillis + TimeUnit.DAYS.toMillis(1);
            }

            // アクセス日時が現在より前はアクセス.
            if (targetTimeMillis < currentTimeMillis) {
                // A target that has already passed is fetched at once; otherwise the alarm is set
                // and this start id is released.
                accessServer(aStartId);
            } else {
                setAccessSchedule(targetTimeMillis);
                stopSelf(aStartId);
            }
        }
    }

    /**
     * Static wrapper over a private method; the upload callback reaches restoreNextAccessSchedule
     * through it.
     */
    public static void restoreAccessScheduleOf(final ServerCheckService aService) {
        aService.restoreNextAccessSchedule();
    }

    private void accessServer(final int aStartId) {
        Log.d(Tag.OTHER, "ServerCheckService.accessServer() aStartId=" + aStartId);

        // すべての種別を対象とする.
        EnumSet<Type> types = EnumSet.allOf(AirData.Type.class);
        // The upload completes through the callback, which is where this start id is finally
        // passed to stopSelf.
        FileUploader.uploadAsync(this, types, new IOnFileUploadedListener() {

            @Override
            public void onFileUploaded(Result aResult, boolean aReservedDownload) {

                // とりあえずは最終アクセス日時を更新
                CasioLibPrefs.setAirDataServerLastAccessTime(ServerCheckService.this,
                        TimeCorrectInfo.getDeviceCurrentTimeMillis());

                boolean atFirst = false;

                // 次回アクセス時刻が設定されていないことによる初回評価
                if (CasioLibPrefs.getAirDataServerAccessTime(ServerCheckService.this) <= 0) {
                    atFirst = true;
                }

                // On a first success, the random slot is stored before restoreAccessScheduleOf
                // decodes it; an unset slot would instead schedule day 1 at 00:00:00 UTC. Both
                // success results clear the failure count.
                if (aResult == FileUploader.Result.SUCCESS_NO_UPDATE || aResult == Result.SUCCESS_UPDATE) {
                    Log.d(Tag.OTHER, "ServerCheckService.accessServer() onFileUploaded()"
                            + " aResult=" + aResult + ", atFirst=" + atFirst);

                    // まずはすべて成功時の処理

                    if (atFirst) {
                        // サーバーアクセス日時を更新
                        updateServerAccessTime(ServerCheckService.this);
                    }

                    // データが更新された場合はエアデータ更新を通知する.
                    if (aResult == Result.SUCCESS_UPDATE) {
                        // The notification is sent only when the data was updated and FileUploader
                        // reports a reserved download.
                        if (aReservedDownload) {
                            notifyDstDataUpdated(ServerCheckService.this);
                        }
                    }
                    // 次回アクセス予約
                    restoreAccessScheduleOf(ServerCheckService.this);

                } else {
                    // Any other result counts as a failure: the fetch is retried tomorrow, or
                    // after three non-first failures the schedule falls back to the normal slot.
                    Log.w(Tag.OTHER, "ServerCheckService.accessServer() onFileUploaded()"
                            + " aResult=" + aResult + ", atFirst=" + atFirst);

                    // まったくの失敗時のリトライか指定時刻の再評価の処理
                    scheduleNextAccessOnFailed(ServerCheckService.this,
                            atFirst);
                }
                Log
                        .d(Tag.OTHER, "ServerCheckService.accessServer() onFileUploaded()"
                                + " stopSelf() aStartId=" + aStartId);
                // stopSelf(int) stops the service only if no later start request has arrived since
                // aStartId.
                ServerCheckService.this.stopSelf(aStartId);
            }
        });
    }

    public static void scheduleNextAccessOnFailed(final ServerCheckService aService, final boolean aAtFirst) {
        aService.sedNextAccessScheduleOnFailed(aAtFirst);
    }

    public static void notifyDstDataUpdated(final ServerCheckService aService) {
        aService.sendDstDataUpdatedNotification();
    }

    public static void updateServerAccessTime(final ServerCheckService aService) {
        aService.setServerAccessTime();
    }

    private PendingIntent getAccessPendingIntent() {
        Intent intent = new Intent(this, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);

        // Using request code 0 and the same intent every time makes this match the earlier
        // PendingIntent, so the cancel in setAccessSchedule removes the previous alarm; false
        // requests an immutable intent.
        return PendingIntentCompat.getService(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT, false);
    }

    private static boolean hasPairingPairedWatch() {
        return !(CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().isEmpty());
    }

    /**
     * Clears the failure count and sets the alarm for the next slot not before now; both a success
     * and the final failure end here.
     */
    private void restoreNextAccessSchedule() {
        // 正常終了.
        CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
        {
            // 次回の時刻を評価.
            Calendar cal = getAccessTimeCalendar();
            long accessTime = cal.getTimeInMillis();
            setAccessSchedule(accessTime);
        }
    }

    private void sedNextAccessScheduleOnFailed(final boolean aAtFirst) {
        long accessTime = -1; // 1日後に予約時に使用

        // 失敗時は3回までとする.
        final int cancelCount = 3;
        // For example, a stored count of 0 becomes 1 and the fetch retries tomorrow. A stored
        // count of 2 becomes 3 and, unless this is the first evaluation, retries stop and the slot
        // schedule resumes with the count reset.
        int retryCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);
        ++retryCount;

        // 初回アクセスは、失敗回数に関わらず翌日に再試行する.
        if (!aAtFirst && cancelCount <= retryCount) {
            // 最終失敗か.
            restoreNextAccessSchedule();
        } else {
            // 一日後に再試行する.
            Log.d(Tag.OTHER, "ServerCheckService.sedNextAccessScheduleOnFailed() retry next day.");
            CasioLibPrefs.setAirDataServerAccessFailedCount(this, retryCount);
            if (accessTime < 0) {
                accessTime = TimeCorrectInfo.getDeviceCurrentTimeMillis() + TimeUnit.DAYS.toMillis(1);
            }
        }

        // 再試行時刻をアラームに予約する.
        if (0 < accessTime) {
            // Only the retry branch reaches here with a positive time; the final-failure branch
            // keeps -1 because restoreNextAccessSchedule already set its alarm.
            setAccessSchedule(accessTime);
        }
    }

    private void sendDstDataUpdatedNotification() {
        final boolean hasPairingPairedWatch = hasPairingPairedWatch();
        Log.d(Tag.OTHER, "ServerCheckService.sendDstDataUpdatedNotification() hasPairingPairedWatch="
                + hasPairingPairedWatch);
        if (hasPairingPairedWatch) {

            // タイムゾーンデータ更新の通知
            CasioLibUtil.notifyMessage(this, getString(R.string.lib_the_time_zone_data_was),
                    2);
        }
    }

    private void setAccessSchedule(final long atTimeMillis) {
        PendingIntent pi = getAccessPendingIntent();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);

        // RTC_WAKEUP treats atTimeMillis as wall-clock time and wakes the device to deliver the
        // alarm.
        final int type = AlarmManager.RTC_WAKEUP;
        am.set(type, atTimeMillis, pi);

        // 開始時刻をログに残す
        String logTime = AirDataConfig.toTimeString(atTimeMillis, AirDataConfig.TIMEZONE_UTC);
        String logTime2 = AirDataConfig.toTimeString(atTimeMillis);
        Log.d(Tag.OTHER, "ServerCheckService.setAccessSchedule() time=" + logTime + " (=" + logTime2 + ")");

        // 次回アクセス日時を保存.
        CasioLibPrefs.setAirDataServerNextAccessTime(this, atTimeMillis);
    }

    /**
     * Picks second 0-59, minute 0-59, hour 0-23 and day 1-28 and packs them as
     * getAccessTimeCalendar decodes them. The smallest possible result is 86400, so the slot stays
     * positive and later runs no longer count as first.
     */
    private void setServerAccessTime() {
        final Random random = new Random();

        final int secId;
        final int minId;
        final int hourId;
        final int dayId;

        // 秒
        int max = 60;
        secId = random.nextInt(max);
        int serverAccessTime = secId;

        // 分
        max = 60;
        minId = random.nextInt(max);
        serverAccessTime += minId * 60;

        // 時
        max = 24;
        hourId = random.nextInt(max);
        serverAccessTime += hourId * 60 * 60;

        // 日
        max = 28;
        // nextInt(28) gives 0..27, so adding 1 yields a day in 1..28, matching the clamp used when
        // decoding.
        final int day = random.nextInt(max) + 1;
        dayId = day;
        serverAccessTime += dayId * 60 * 60 * 24;

        CasioLibPrefs.setAirDataServerAccessTime(ServerCheckService.this, serverAccessTime);
    }

    /**
     * Starts the service straight into a server access, skipping the timing check.
     */
    public static void startCheckAccess(final Context context) {
        Log.d(Tag.OTHER, "ServerCheckService.startCheckAccess()");

        Intent intent = new Intent(context, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);
        CasioLibUtil.startBackgroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Tag.OTHER, "ServerCheckService.onCreate()");
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        // Returning null means the service cannot be bound and runs only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        Log.d(Tag.OTHER, "ServerCheckService.onStartCommand() start aIntent=" + aIntent);
        // A null intent does no work and asks the system not to restart the service.
        if (aIntent == null) {
            Log.d(Tag.OTHER, "ServerCheckService.onStartCommand() end START_NOT_STICKY");
            return Service.START_NOT_STICKY;
        }
        String action = aIntent.getAction();
        if (ACTION_CHECK_ACCESS_TIME.equals(action)) {

            // アクセスタイミングのチェック.
            checkAccessTime(aStartId);
        } else if (ACTION_ACCESS.equals(action)) {

            // アクセス開始
            accessServer(aStartId);
        }

        Log.d(Tag.OTHER, "ServerCheckService.onStartCommand() end START_REDELIVER_INTENT");
        // START_REDELIVER_INTENT makes the system redeliver the intent if the process dies before
        // stopSelf, so an interrupted check or access runs again.
        return Service.START_REDELIVER_INTENT;
    }

}
