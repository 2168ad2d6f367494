/*
 * Downloads CEP data from a server inside a WorkManager worker and installs it for CEPData to
 * read. A run first gets an access ticket by POSTing a time-based id, then downloads the JSON into
 * a temporary folder beside the data folder. It then deletes the old folder and renames the new
 * file in under CEPData.DATA_LOCK, records the last access time and a seven-day expiry, and writes
 * a task log row. Repeat runs reschedule themselves for the next daily access time taken from
 * preferences, and a tag-based query keeps a second repeat request from being queued while one is
 * pending or running.
 */
package com.dradania.casiolib.airdata.cep;

import static com.dradania.casiolib.util.Log.Tag.OTHER;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * CEPファイルダウンロードワーカークラス.
 */
public class CEPDownloadWorker extends Worker {

    // サーバー接続時ワーカータグ
    public static final String WORK_TAG_DOWNLOAD = "CEPDownload";
    // ペアリングチェック時ワーカータグ
    private static final String WORK_TAG_CHECK_PAIRING = "CheckPairing";
    // 繰り返しワーカータグ
    private static final String WORK_TAG_REPEAT = "Repeat";
    // 出力データ: 成功フラグ
    public static final String OUTPUT_DATA_KEY_SUCCEED = "Succeed";
    // ダウンロードタイムアウト時間(ms)
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    // CEPサーバーURL
    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://assist-server.example/sngs/sv/api.getAccessTicketWatch";
    /**
     * Both endpoint constants go through CasioLibConfig.serverUrl before use, so they are the
     * inputs to that mapping, not the final addresses.
     */
    private static final String GET_ACCESS_TEXT_SERVER_URL = "https://assist-server.example/sngs/sv/api.getAssistTextWatch";
    // データ転送時のKEY
    private static final String KEY_WSD_ID = "wsdid";
    private static final String KEY_ACCESS_TICKET = "accessticket";

    // 一時フォルダ名
    private static final String OUTPUT_TEMP_FOLDER_NAME = "cep_tmp";

    /**
     * Instantiates a new Cep download worker.
     *
     * @param context the context
     * @param params  the params
     */
    public CEPDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * CEPダウンロードワーカー初回実行メソッド
     *
     * @param context the context
     * @return the work id
     */
    public static UUID enqueueOneShotWork(@NonNull Context context) {
        Log.d(OTHER, "CEPDownloadWorker.enqueueOneShotWork()");

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean(WORK_TAG_CHECK_PAIRING, true);

        Constraints.Builder constraintBuilder = new Constraints.Builder();

        // The download tag makes this request visible to the duplicate query. It has neither the
        // repeat tag nor the pairing tag, so doWork skips the auto-download and paired-watch
        // checks and does not reschedule.
        WorkRequest req = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(constraintBuilder.build())
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag("OneShot")
                .build();
        WorkManager.getInstance(context)
                .enqueue(req);

        return req.getId();
    }

    /**
     * CEPダウンロードワーカー再実行メソッド
     *
     * @param context the context
     */
    public static void enqueueRepeatWork(@NonNull Context context) {
        Log.d(OTHER, "CEPDownloadWorker.enqueueRepeatWork()");

        // Refuses to queue when any repeat request is already queued or running; passing null as
        // the id means a running repeat worker also counts as a duplicate.
        if (isRepeatWorkerAlreadyEnqueuedOrRunning(context, "enqueueRepeatWork(Context)", null))
            return;

        // 即時実行の繰り返しワーカーを登録
        Constraints.Builder constraintBuilder = new Constraints.Builder();

        // No initial delay, so the first run starts as soon as WorkManager allows; that run then
        // chains the daily schedule from doWork.
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(constraintBuilder.build())
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag("JustNow")
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Public entry with no id, so a repeat worker that is already running blocks scheduling.
     */
    public static void enqueueRepeatWork(@NonNull Context context, @NonNull Calendar utcCommonCalendar, @NonNull String workerTag) {
        enqueueRepeatWork(context, utcCommonCalendar, workerTag, null);
    }

    /**
     * Finds the next occurrence of the stored daily UTC access time at or after utcCommonCalendar
     * and queues a delayed repeat run for it. From doWork the id is that worker's own, so its
     * RUNNING state is not treated as a duplicate.
     */
    private static void enqueueRepeatWork(@NonNull Context context, @NonNull Calendar utcCommonCalendar, @NonNull String workerTag, @Nullable UUID id) {

        long utcCommonCalendarInMills = utcCommonCalendar.getTimeInMillis();
        Log.d(OTHER, "CEPDownloadWorker.enqueueRepeatWork() utcCommonCalendar=" + AirDataConfig.toTimeString(utcCommonCalendarInMills, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(utcCommonCalendarInMills) + "), workerTag=" + workerTag);
        // The preference holds milliseconds since UTC midnight. The two asserts only report values
        // outside the expected window, and scheduling continues with whatever value was stored.
        int utcNextAccessTimeInMills = CasioLibPrefs.getCEPDataServerAccessTime(context);
        // 01:00(UTC) <= アクセス時刻 <= 04:00(UTC)
        NativeReportManager.getInstance().reportAssert(3600000 <= utcNextAccessTimeInMills, "", "CEPDownloadWorker", "enqueueRepeatWork", "CasioLibPrefs.UTC_0100_MS <= " + utcNextAccessTimeInMills, "");
        NativeReportManager.getInstance().reportAssert(utcNextAccessTimeInMills <= 14400000, "", "CEPDownloadWorker", "enqueueRepeatWork", utcNextAccessTimeInMills + " <= CasioLibPrefs.UTC_0400_MS", "");
        Calendar next = TimeCorrectInfo.getCommonCalendarUTC(utcCommonCalendarInMills);
        // The offset is split into clock fields: 7,200,000 ms gives hour 7,200,000 / 3,600,000 =
        // 2, minute 120 % 60 = 0 and second 7,200 % 60 = 0, so 02:00:00.000 UTC on the input's
        // calendar day.
        next.set(HOUR_OF_DAY, (int) TimeUnit.MILLISECONDS.toHours(utcNextAccessTimeInMills) % 24);
        next.set(MINUTE, (int) TimeUnit.MILLISECONDS.toMinutes(utcNextAccessTimeInMills) % 60);
        next.set(SECOND, (int) TimeUnit.MILLISECONDS.toSeconds(utcNextAccessTimeInMills) % 60);
        next.set(MILLISECOND, 0);
        // If that time of day has already passed, the run moves to the next day: an input of 10:30
        // with a target of 02:00 gives 02:00 the next day and a delay of 15.5 h. An exactly equal
        // time is not before the input, so the delay is 0.
        if (next.before(utcCommonCalendar)) {
            next.add(DAY_OF_YEAR, 1); // 日付は繰り上げる(時分が違うので)
        }
        long utcNextAccessTimeInMillsValid = next.getTimeInMillis();
        Log.d(OTHER, "CEPDownloadWorker.enqueueRepeatWork() utcNextAccessTimeInMills=" + AirDataConfig.toTimeString(utcNextAccessTimeInMillsValid, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(utcNextAccessTimeInMillsValid) + ")");

        // Stays within 0 to just under 24 hours, because both instants come from the same input
        // and the roll-over above adds at most one day.
        long initialDelay = utcNextAccessTimeInMillsValid - utcCommonCalendarInMills;

        if (isRepeatWorkerAlreadyEnqueuedOrRunning(context, "enqueueRepeatWork(Context, Calendar, String)", id))
            return;

        Constraints.Builder constraintBuilder = new Constraints.Builder();

        // workerTag, such as "from doWork", is only a label. Every repeat request carries both the
        // repeat and the pairing tags, so each delayed run re-checks the setting and the paired
        // watches.
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(constraintBuilder.build())
                .setInitialDelay(initialDelay, MILLISECONDS)
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag(workerTag)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Order matters. The auto-download setting is checked first, so a disabled repeat chain ends
     * without rescheduling. The paired-watch check comes next and does reschedule, so the chain
     * keeps running until a CEP-capable watch is paired. Only then is the network used. Every exit
     * writes the "Succeed" flag to the output and one task log row.
     */
    @Override
    public Result doWork() {
        Log.d(OTHER, "CEPDownloadWorker.doWork()");
        Context context = getApplicationContext();

        Data.Builder dataBuilder = new Data.Builder();
        // 現在日時(UTC)
        Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
        // This one UTC instant is reused as the log time, the last access time and the base for
        // the next schedule, so all three agree even if the run is slow.
        long utcCalendarInMills = utcCalendar.getTimeInMillis();
        // Tags are fixed when a request is enqueued, so this tells repeat requests apart from the
        // one-shot request.
        boolean isRepeat = getTags().contains(WORK_TAG_REPEAT);

        // Only repeat runs honour this setting; returning without calling enqueueRepeatWork ends
        // the daily chain until enqueueRepeatWork is called again.
        if (isRepeat && !CasioLibPrefs.isCEPDataAutoDownloadEnabled(context)) {
            dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
            insertScheduledTaskLog(isRepeat, utcCalendarInMills, false, "isRepeat=true, but isCEPDataAutoDownloadEnabled=false");
            return Result.failure(dataBuilder.build()); // 自動ダウンロードの設定がオフの場合は終了する
        }

        // 全ペアリングデバイス確認
        if (getTags().contains(WORK_TAG_CHECK_PAIRING)) {
            boolean isUseCepDevice = false;
            // One paired watch whose device type uses CEP data is enough; watches with a null
            // device type are skipped.
            for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                if (deviceType != null && deviceType.isUseCEPData()) {
                    isUseCepDevice = true;
                    break;
                }
            }
            if (!isUseCepDevice) {
                if (isRepeat)
                {
                    // getId() keeps this running worker from blocking its own successor in the
                    // duplicate check.
                    enqueueRepeatWork(context, utcCalendar, "from doWork", getId());
                }
                dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
                insertScheduledTaskLog(isRepeat, utcCalendarInMills, false, "isCheckPairing=true, but no pairing device use CEP.");
                return Result.failure(dataBuilder.build());
            }
        }

        // On failure, neither the last access time nor the expiry is updated.
        boolean succeed = update(context);
        String startTime = "";
        String endTime = "";
        if (succeed) {
            // 最後のCEP情報正常ダウンロード日を更新
            CasioLibPrefs.setCEPDataServerLastAccessTime(context, utcCalendarInMills);
            // 期限日を7日後に設定
            setCEPDataExpirationTime(context, TimeCorrectInfo.getDeviceCurrentTimeMillis());
            // The first and last file names are logged as the range of the downloaded data; an
            // empty list leaves the reason as " - ".
            List<String> cepNames = CEPData.getCEPFileNames(context);
            if (!cepNames.isEmpty()) {
                startTime = cepNames.get(0);
                endTime = cepNames.get(cepNames.size() - 1);
            }
        }

        // 次回のダウンロードスケジュールを登録する
        if (isRepeat)
        {
            // Rescheduled whether or not the download succeeded, so a failed day is retried at the
            // next daily access time.
            enqueueRepeatWork(context, utcCalendar, "from doWork", getId());
        }

        // Observers of the work id read the result under the "Succeed" key.
        dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, succeed);
        insertScheduledTaskLog(isRepeat, utcCalendarInMills, succeed, startTime + " - " + endTime);

        if (succeed) {
            return Result.success(dataBuilder.build());
        }
        return Result.failure(dataBuilder.build());
    }

    ///// other private methods./////

    private static boolean isRepeatWorkerAlreadyEnqueuedOrRunning(Context context, String calledMethodName, UUID uuid) {

        // Runs the check under the class monitor. The future's get() blocks the calling thread
        // until WorkManager returns the list.
        synchronized (CEPDownloadWorker.class) {

            try {
                @SuppressLint("RestrictedApi")
                List<WorkInfo> workInfoList = WorkManager.getInstance(context).getWorkInfosByTag(WORK_TAG_DOWNLOAD).get();
                for (WorkInfo workInfo : workInfoList) {

                    boolean isRepeat = workInfo.getTags().contains(WORK_TAG_REPEAT);
                    boolean isEnqueued = workInfo.getState() == WorkInfo.State.ENQUEUED;
                    // A RUNNING worker whose id equals uuid is the caller itself inside doWork and
                    // is ignored; an ENQUEUED repeat request always counts.
                    boolean isRunningAndNotCalledFromDoWork = workInfo.getState() == WorkInfo.State.RUNNING && !workInfo.getId().equals(uuid);

                    // Finished, failed or cancelled repeat requests are ignored, and so is any
                    // request without the repeat tag.
                    if (isRepeat && (isEnqueued || isRunningAndNotCalledFromDoWork)) {
                        NativeReportManager.getInstance().reportAssert(false, "Repeat Worker already enqueued or running", CEPDownloadWorker.class.getSimpleName(), calledMethodName, "Worker with tag=" + WORK_TAG_DOWNLOAD + " and tag=" + WORK_TAG_REPEAT + " is already " + workInfo.getState() + ". id=" + workInfo.getId(), null);
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.w(OTHER, "CEPDownloadWorker.isRepeatWorkerAlreadyEnqueuedOrRunning() getWorkInfosByTag failed:", e);
                // When the query fails the answer is false, so the caller goes on to enqueue.
                return false;
            }

            return false;
        }
    }

    /**
     * Writes one row per run, with its type, result and reason, then asks the helper to prune old
     * rows.
     */
    private void insertScheduledTaskLog(final boolean isRepeat, final long time, final boolean isSucceed, final String reason) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        CasioLibDBHelper.ScheduledTaskLog log = new CasioLibDBHelper.ScheduledTaskLog(time, CasioLibDBHelper.ScheduledTaskLog.DataType.CEP.toString() // data
                , CasioLibDBHelper.ScheduledTaskLog.Operation.DOWNLOAD.toString() // operation
                , (isRepeat ? WORK_TAG_REPEAT : "OneShot") // type
                , "" // reqNo1
                , "" // reqNo2
                , (isSucceed ? "Succeed" : "Failed")
                , reason // reason
                , getClass().getSimpleName() //workerName
        );

        dbHelper.insertScheduledTaskLog(log);
        dbHelper.deleteOldScheduledTaskLog();
    }

    /**
     * CEPダウンロードワーカー有効期限設定メソッド
     *
     * @param context    the context
     * @param addingStartTimeMillis the adding start time in millis
     */
    private void setCEPDataExpirationTime(@NonNull Context context, long addingStartTimeMillis) {
        // CEPデータの日時 生成
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // addingStartTimeMillis is device time from doWork, not the common UTC instant used
        // elsewhere in the run.
        calendar.setTimeInMillis(addingStartTimeMillis);
        // The calendar is created in UTC, so the time is cut back to UTC midnight. For example, a
        // download at 15:20 UTC on day D expires at 00:00 UTC on D+7.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(HOUR_OF_DAY, 0);
        calendar.set(MINUTE, 0);
        calendar.set(SECOND, 0);
        calendar.set(MILLISECOND, 0);

        // 有効期間は7日
        calendar.add(DAY_OF_MONTH, 7);

        // CEPData treats the data as valid only while the current device time is before this
        // stored value.
        CasioLibPrefs.setCEPDataExpirationTime(context, calendar.getTimeInMillis());
    }

    /**
     * Uses the response body of the ticket request as the ticket; a non-200 status or any
     * exception yields an empty string.
     */
    @Nullable
    private static String getAccessTicket(@NonNull String aWsdid) {
        Log.d(OTHER, "CEPDownloadWorker.getAccessTicket() aWsdid=" + aWsdid);

        String ret = "";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(CasioLibConfig.serverUrl(GET_ACCESS_TICKET_SERVER_URL));

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The POST body is written after connect(); the form has a single field, the wsdid
            // built in update.
            connection.connect();

            // 送信データ生成
            OutputStream os = connection.getOutputStream();
            // An autoflushing UTF-8 stream; closing it and the output stream sends the body before
            // the response code is requested.
            PrintStream out = new PrintStream(os, true, "UTF-8");
            String postData = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, aWsdid);
            out.print(postData);
            out.close();
            os.close();

            Log.d(OTHER, "CEPDownloadWorker.getAccessTicket() send: " + postData);

            int responseCode = connection.getResponseCode();
            // The body is read before the status is checked; for error statuses
            // HttpURLConnection.getInputStream throws, and the catch turns that into an empty
            // result.
            ret = ServerUtil.convertToString(connection.getInputStream());
            Log.d(OTHER, "CEPDownloadWorker.getAccessTicket() HttpStatusCode: " + responseCode);
            Log.d(OTHER, "CEPDownloadWorker.getAccessTicket() ResponseData: (hidden)");

            // An access-log row is written for every response that was read, whether or not the
            // status is 200.
            insertCEPAccessLog();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                Log.d(OTHER, "CEPDownloadWorker.getAccessTicket() ret=(hidden)");

            }
            else {
                Log.w(OTHER, "CEPDownloadWorker.getAccessTicket() ret=(empty)");
                ret = "";
            }

        } catch (Exception e) {
            Log.w(OTHER, "CEPDownloadWorker.getAccessTicket() catch:", e);
            ret = "";
            Log.w(OTHER, "CEPDownloadWorker.getAccessTicket() ret=(empty)");

        } finally {
            if (connection != null) {
                // The disconnect runs on every path, including failures before connect.
                connection.disconnect();
            }
        }
        return ret;
    }

    private static void insertCEPAccessLog() {
        // Uses the corrected local time from TimeCorrectInfo, not the UTC calendar used for the
        // request id.
        CharSequence time = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar());

        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        dbHelper.insertLog(1, time.toString());
    }

    /**
     * Returns true only when the ticket request, the download and the final rename all succeed.
     */
    private boolean update(@NonNull Context context) {
        Log.d(OTHER, "CEPDownloadWorker.update()");

        File cepDir = CEPData.getDir(context);

        // wsdidの生成
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        // The id is the current UTC time to the minute, twelve digits in the yyyyMMddHHmm pattern,
        // followed by a fixed suffix; the same id goes to both endpoints.
        String wsdid = sdf.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime()) + "AA";

        String accessTicket = getAccessTicket(wsdid);
        // An empty ticket ends the run before any file is touched.
        if (TextUtils.isEmpty(accessTicket)) {
            return false;
        }

        // The temp folder is a sibling of the cep folder under airdata, so the final rename stays
        // within one parent directory.
        File parentDir = cepDir.getParentFile();
        File outputTempDir = new File(parentDir, OUTPUT_TEMP_FOLDER_NAME);

        // 前回ダウンロード結果を削除
        CasioLibUtil.deleteFile(outputTempDir);

        // ディレクトリがなければ作成
        if (!outputTempDir.exists() && !outputTempDir.mkdirs()) {
            Log.w(OTHER, "CEPDownloadWorker.update() filed make directory. directory=" + outputTempDir);
            return false;
        }

        // CEPデータのダウンロード
        File outputFile = new File(outputTempDir, CEPData.CEP_JSON_FILE_NAME);
        // The download request sends both the wsdid and the ticket as form fields, in the form
        // wsdid=id&accessticket=ticket.
        String param = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_WSD_ID, wsdid, KEY_ACCESS_TICKET, accessTicket);

        // A failed download returns before the lock is taken, so the installed data is untouched;
        // the temp folder is deleted at the start of the next run.
        if (!new ServerUtil.Downloader().download(CasioLibConfig.serverUrl(GET_ACCESS_TEXT_SERVER_URL), outputFile, param)) {
            return false;
        }
        // The delete and the rename run under the same lock that CEPData readers take, so a reader
        // sees either the old folder or the new file, never the gap between them.
        synchronized (CEPData.DATA_LOCK) {
            // 前回の保存先を削除
            CasioLibUtil.deleteFile(cepDir);

            // 保存フォルダ作成
            File cepFile = CEPData.getCEPJsonFile(context);
            File parent = cepFile.getParentFile();
            if (parent != null) {
                // Recreates airdata/cep after the delete above; without this folder the rename
                // would fail.
                parent.mkdirs();
            }
            if (!outputFile.renameTo(cepFile)) {
                Log.w(OTHER, "CEPDownloadWorker.update() failed rename file. file=" + cepFile);
                return false;
            }
        }

        // 後処理
        CasioLibUtil.deleteFile(outputTempDir);
        return true;
    }
}
