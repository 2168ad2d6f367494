/*
 * Downloads LLE text data from a server as a WorkManager job and reschedules itself daily at a UTC
 * time of day read from preferences. Callers start either a one-shot job through
 * enqueueOneShotWork or the repeating chain through the public enqueueRepeatWork methods. A repeat
 * job's doWork runs its checks and download, then enqueues the next run through the private
 * enqueueRepeatWork with its own id, unless automatic download is disabled. The download posts a
 * generated id to get an access ticket, then posts the id and ticket to fetch a JSON file into a
 * temporary folder, and only after that succeeds moves the file into the LLE folder under
 * LLEData.DATA_LOCK. Every run writes a scheduled-task log row, and a successful run also stores
 * the last access time and a three-day expiration.
 */
package com.dradania.casiolib.airdata.lle;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.content.Context;
import android.text.TextUtils;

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
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * LLEデータのダウンロード処理.
 */
public class LLEDownloadWorker extends Worker {

    /** LLEダウンロード用WorkManagerタグ.  */
    public static final String WORK_TAG_LLE_DOWNLOAD = "LLEDownload";

    /** リピート登録用WorkManagerタグ.  */
    private static final String WORK_TAG_REPEAT = "Repeat";

    /** ペアリング確認用WorkManagerタグ.  */
    private static final String WORK_TAG_CHECK_PAIRING = "CheckPairing";

    /**
     * The same 5000 ms limit applies to both connecting and reading in getAccessTicket.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    /** アクセスチケット取得URL.  */
    private static final String GET_ACCESS_TICKET_SERVER_URL =
            "https://assist.watchmaker.example/sngs/sv/api.getAccessTicketWatch";
    /**
     * Form field name for the generated id, sent in both the ticket request and the data request.
     */
    private static final String KEY_WSD_ID = "wsdid";

    /** LLEデータ取得サーバURL.  */
    private static final String GET_ACCESS_TEXT_SERVER_URL =
            "https://assist.watchmaker.example/sngs/sv/api.getLLETextWatch";
    /**
     * Form field name for the ticket returned by getAccessTicket, sent only in the data request.
     */
    private static final String KEY_ACCESS_TICKET = "accessticket";

    /** 一時出力フォルダ.  */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "lle_tmp";

    /**
     * Key of the boolean in the worker's output Data, so observers of the returned work id can see
     * whether the download succeeded.
     */
    public static final String OUTPUT_DATA_KEY_SUCCEED = "Succeed";

    public static final String UNIQUE_WORK_NAME_LLE_DOWNLOAD = "LLEDownload";

    /**
     * 次回実行をキューに登録する.
     *
     * @param aContext リクエスト登録に使用するコンテキスト
     */
    public static void enqueueRepeatWork(Context aContext) {
        // Starts the repeat chain at once: the request has no initial delay, and the worker
        // reschedules itself from doWork when it finishes.
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork()");

        // No current worker id is excluded here, so any enqueued or running repeat job blocks a
        // new one and keeps the chain single.
        if (isRepeatWorkerAlreadyEnqueuedOrRunning(aContext, "enqueueRepeatWork(Context)", null)) {
            return;
        }

        // The constraints are empty, so WorkManager does not wait for network or charging before
        // running the job.
        Constraints workConstraints =
                new Constraints.Builder()
                .build();

        // The Repeat tag makes doWork check the auto-download setting and re-enqueue, and the
        // CheckPairing tag makes it require a paired watch that uses LLE data.
        OneTimeWorkRequest justNowRequest =
                new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                .setConstraints(workConstraints)
                .addTag(WORK_TAG_LLE_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag("JustNow")
                .build();
        WorkManager.getInstance(aContext).enqueue(justNowRequest);
    }

    /**
     * 次回実行をキューに登録する.
     * CalendarはUTCのものを使用すること.
     *
     * @param aContext リクエスト登録に使用するコンテキスト
     * @param anUtcCommonCalendar utcのcommonCalendar
     * @param anExpeditor 登録発行元の処理
     */
    public static void enqueueRepeatWork(Context aContext, Calendar anUtcCommonCalendar, String anExpeditor) {
        // Passes a null worker id, so the duplicate check counts every enqueued or running repeat
        // job.
        enqueueRepeatWork(aContext, anUtcCommonCalendar, anExpeditor, null);
    }

    /**
     * 次回実行をキューに登録する.
     * CalendarはUTCのものを使用すること.
     *
     * @param aContext リクエスト登録に使用するコンテキスト
     * @param anUtcCommonCalendar utcのcommonCalendar
     * @param anExpeditor 登録発行元の処理
     */
    private static void enqueueRepeatWork(Context aContext, Calendar anUtcCommonCalendar, String anExpeditor,
                                          UUID aWorkerId) {
        // The caller's time is the reference both for choosing the next run time and for measuring
        // the initial delay.
        long utcCommonCalendarTimeInMillis = anUtcCommonCalendar.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork()"
                + " utcCommonCalendar=" + AirDataConfig.toTimeString(utcCommonCalendarTimeInMillis,
                AirDataConfig.TIMEZONE_UTC)
                + " (=" + AirDataConfig.toTimeString(utcCommonCalendarTimeInMillis) + ")"
                + ", workerTag=" + anExpeditor
        );

        // 次回実行日時の取得
        int lleDataServerAccessTimeInMills = CasioLibPrefs.getLLEDataServerAccessTime(aContext);
        // The stored access time is expected to lie between the two preference bounds, but
        // scheduling continues afterwards with the same value either way.
        NativeReportManager.getInstance().reportAssert(
                CasioLibPrefs.UTC_0100_MS <= lleDataServerAccessTimeInMills, "",
                LLEDownloadWorker.class.getSimpleName(), "enqueueRepeatWork",
                "CasioLibPrefs.UTC_0100_MS <= " + lleDataServerAccessTimeInMills,
                "");
        // Upper bound of the same range check.
        NativeReportManager.getInstance().reportAssert(
                lleDataServerAccessTimeInMills <= CasioLibPrefs.UTC_0400_MS, "",
                LLEDownloadWorker.class.getSimpleName(), "enqueueRepeatWork",
                lleDataServerAccessTimeInMills + " <= CasioLibPrefs.UTC_0400_MS",
                "");

        // 比較用時間を取得
        Calendar utcNextCommonCalendarInMills = TimeCorrectInfo.getCommonCalendarUTC(utcCommonCalendarTimeInMillis);

        // 次回実行時間を設定
        utcNextCommonCalendarInMills.set(Calendar.HOUR_OF_DAY,
                (int) TimeUnit.MILLISECONDS.toHours(lleDataServerAccessTimeInMills) % 24);
        // The stored value is milliseconds since midnight, split into hour, minute and second; for
        // 5,400,000 ms the hour is 1, minutes 90 % 60 = 30 and seconds 5400 % 60 = 0, giving
        // 01:30:00.
        utcNextCommonCalendarInMills.set(Calendar.MINUTE,
                (int) TimeUnit.MILLISECONDS.toMinutes(lleDataServerAccessTimeInMills) % 60);
        // Sub-second remainders are dropped, since the millisecond field is cleared on the next
        // line.
        utcNextCommonCalendarInMills.set(Calendar.SECOND,
                (int) TimeUnit.MILLISECONDS.toSeconds(lleDataServerAccessTimeInMills) % 60);
        utcNextCommonCalendarInMills.set(Calendar.MILLISECOND, 0);

        // 実行日時を比較
        if (utcNextCommonCalendarInMills.before(anUtcCommonCalendar)) {
            // すでに過ぎていたら翌日の同時刻に設定
            utcNextCommonCalendarInMills.add(Calendar.DAY_OF_YEAR, 1);
        }
        // With a 01:30 target and a reference of 03:00, the target is already past and moves to
        // the next day, so the delay below becomes 22.5 hours, or 81,000,000 ms.
        long utcNextAccessTimeInMills = utcNextCommonCalendarInMills.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork()"
                + " utcNextAccessTimeInMills=" + AirDataConfig.toTimeString(utcNextAccessTimeInMills,
                AirDataConfig.TIMEZONE_UTC)
                + " (=" + AirDataConfig.toTimeString(utcNextAccessTimeInMills) + ")");

        // 次回実行領域取得
        long initialDelay = utcNextAccessTimeInMills - utcCommonCalendarTimeInMillis;
        // The check comes after the delay is computed, and it excludes the given worker id so that
        // a repeat job re-enqueueing from its own doWork, while it is still RUNNING, does not
        // count as a duplicate.
        if (isRepeatWorkerAlreadyEnqueuedOrRunning(aContext, "enqueueRepeatWork(Context, Calendar, String)", aWorkerId)) {
            return;
        }

        Constraints workConstraints =
                new Constraints.Builder()
                        .build();

        // This request carries the caller's name as an extra tag, which makes it possible to tell
        // where a scheduled run came from.
        OneTimeWorkRequest justNowRequest =
                new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                        .setConstraints(workConstraints)
                        .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                        .addTag(WORK_TAG_LLE_DOWNLOAD)
                        .addTag(WORK_TAG_REPEAT)
                        .addTag(WORK_TAG_CHECK_PAIRING)
                        .addTag(anExpeditor)
                        .build();
        // Each call enqueues a new unnamed request, so only the tag check above prevents parallel
        // repeat chains.
        WorkManager.getInstance(aContext).enqueue(justNowRequest);
    }

    /**
     * WorkManager calls this constructor itself when it runs the job; callers use the static
     * enqueue methods.
     */
    public LLEDownloadWorker(@NonNull Context aContext, @NonNull WorkerParameters aParams) {
        super(aContext, aParams);
    }

    /**
     * 今すぐの即時実行を登録する.
     *
     * @param aContext リクエスト登録に使用するコンテキスト
     */
    public static UUID enqueueOneShotWork(Context aContext) {
        // The one-shot request gets neither the Repeat tag nor the CheckPairing tag, so doWork
        // skips the auto-download and pairing checks and does not re-enqueue.
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueOneShotWork()");
        // 即時起動用のパラメータを作成
        new Data.Builder()
                .putBoolean(WORK_TAG_CHECK_PAIRING, true);
        Constraints workConstraints =
                new Constraints.Builder()
                        .build();

        OneTimeWorkRequest justNowRequest =
                new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                        .setConstraints(workConstraints)
                        .addTag(WORK_TAG_LLE_DOWNLOAD)
                        .addTag("OneShot")
                        .build();
        WorkManager.getInstance(aContext).enqueue(justNowRequest);
        // Callers can use the returned id to observe the work and read the Succeed output key.
        return justNowRequest.getId();
    }

    /**
     * accessticketの取得.
     *
     * @param aWsdid wsdid
     * @return 取得したアクセスチケット、失敗は空文字
     */
    private static String getAccessTicket(String aWsdid) {
        HttpURLConnection urlConnection = null;
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() aWsdid=" + aWsdid);
        try {
            // The address goes through CasioLibConfig.serverUrl before use, so the effective host
            // is whatever that method returns.
            URL url = new URL(CasioLibConfig.serverUrl(GET_ACCESS_TICKET_SERVER_URL));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            PrintStream printStream = new PrintStream(outputStream, true, "UTF-8");
            // The body is a single form field, wsdid=<id>, written without URL encoding; the
            // generated id holds only digits and letters.
            String sendMessage = String.format(Locale.ENGLISH, "%1$s=%2$s",
                    KEY_WSD_ID, aWsdid);
            printStream.print(sendMessage);
            printStream.close();
            outputStream.close();

            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() send: " + sendMessage);

            String responseData;
            // Reading the status code makes the connection send the request and wait for the
            // response.
            int statusCode = urlConnection.getResponseCode();

            // HttpURLConnection throws from getInputStream for status 400 or above, so those
            // responses end in the catch block and also return an empty string.
            InputStream inputStream = urlConnection.getInputStream();
            responseData = ServerUtil.convertToString(inputStream);

            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() HttpStatusCode: " + statusCode);
            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ResponseData: " + responseData);
            // An access log row is written once the response has been read, whatever its status.
            insertLLEAccessLog();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=" + responseData);
                // The whole response body is used as the ticket, and update treats any non-empty
                // string as success.
                return responseData;
            } else {
                Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=(empty)");
                return "";
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() catch:", e);
            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=(empty)");
            return "";
        } finally {
            if (urlConnection != null) {
                // The connection is disconnected on every exit path, including returns from the
                // try block.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * LLEサーバアクセス時のログを記録する.
     *
     */
    private static void insertLLEAccessLog()
    {
        // ログ登録
        Calendar currentCal = TimeCorrectInfo.getInstance().currentCalendar();
        // The time comes from the corrected clock in TimeCorrectInfo rather than the raw device
        // clock, formatted to the minute with a 24-hour kk field.
        CharSequence time = android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", currentCal);
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        db.insertLog(4, time.toString());
    }

    /**
     * スケジュールタスクの実行ログを記録する.
     *
     * @param isRepeat リクエスト種別
     * @param executionTimeMillis 実行時刻
     * @param succeeded 成功フラグ
     * @param lleDataTimeStamp LLEデータのタイムスタンプ、または失敗理由
     */
    private void insertScheduledTaskLog(boolean isRepeat, long executionTimeMillis, boolean succeeded, String lleDataTimeStamp) {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        // The row records the execution time, LLE download, the request kind, the outcome and
        // either the data timestamp or a failure reason, with this class's name as the source.
        CasioLibDBHelper.ScheduledTaskLog arg = new CasioLibDBHelper.ScheduledTaskLog(
                executionTimeMillis,
                CasioLibDBHelper.ScheduledTaskLog.DataType.LLE.toString(),
                CasioLibDBHelper.ScheduledTaskLog.Operation.DOWNLOAD.toString(),
                isRepeat ? "Repeat" : "OneShot",
                "",
                "",
                succeeded ? "Succeed" : "Failed",
                lleDataTimeStamp,
                getClass().getSimpleName()
        );
        db.insertScheduledTaskLog(arg);
        // Older rows are pruned after every insert, so the log table is trimmed on each run.
        db.deleteOldScheduledTaskLog();
    }

    /**
     * 次回実行のWorkerが既にenqueue、またはrunningかどうか.
     * 同じ次回実行のWorkerが複数動くのを防止するためのチェックを行う。
     *
     * @param aContext コンテキスト
     * @param aCallerName 呼び出し元
     * @param aCurrentRunningWorkerId 実行中の呼び出し元WorkerのID
     * @return 既にenqueueされていればtrue
     */
    private static synchronized boolean isRepeatWorkerAlreadyEnqueuedOrRunning(Context aContext, String aCallerName, UUID aCurrentRunningWorkerId) {
        // The method is synchronized, so concurrent enqueue calls in this process query
        // WorkManager one at a time.
        try {
            WorkManager workManager = WorkManager.getInstance(aContext);
            ListenableFuture<List<WorkInfo>> listenableFuture = workManager.getWorkInfosByTag(WORK_TAG_LLE_DOWNLOAD);
            // get() blocks until WorkManager returns the list; if the query fails, the catch
            // returns false and the caller goes on to enqueue.
            for (WorkInfo info : listenableFuture.get()) {
                Set<String> tagSet = info.getTags();
                boolean isRepeatWork = tagSet.contains(WORK_TAG_REPEAT);
                boolean isEnqueued = info.getState() == WorkInfo.State.ENQUEUED;
                // A RUNNING job with the caller's own id is skipped so the job that is
                // rescheduling itself is not mistaken for a duplicate.
                boolean isRunning = info.getState() == WorkInfo.State.RUNNING && !info.getId().equals(aCurrentRunningWorkerId);
                if (isRepeatWork && (isEnqueued || isRunning)) {
                    // The duplicate is reported along with its state and id before true tells the
                    // caller to skip enqueueing.
                    NativeReportManager.getInstance().reportAssert(false,
                            "Repeat Worker already enqueued or running",
                            LLEDownloadWorker.class.getSimpleName(), aCallerName,
                            "Worker with tag=" + WORK_TAG_LLE_DOWNLOAD + " and tag=" + WORK_TAG_REPEAT + " is already " + info.getState() + ". id=" + info.getId(),
                            null);
                    return true;
                }
            }
        } catch(Exception e) {
            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.isRepeatWorkerAlreadyEnqueuedOrRunning() getWorkInfosByTag failed:", e);
        }
        return false;
    }

    /**
     * LLEデータ有効期限日時を保存する.
     * 取得日付から3日間を有効期限とする.
     *
     * @param aRequestTimeInMills 実行の登録現在時刻
     */
    private void setLLEDataExpirationTime(final Context aContext, long aRequestTimeInMills) {
        // 年月日だけをUTCで取得
        Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The input is the device clock value passed from doWork, not the corrected common time.
        currentCal.setTimeInMillis(aRequestTimeInMills);
        // The calendar is created in UTC, so the truncation below yields UTC midnight. A request
        // at 22:00 UTC expires 50 hours later, at 00:00 UTC three days on.
        currentCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Clearing every field below the day leaves midnight of the request's UTC date, so the
        // expiration always falls on a UTC day boundary.
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);

        // 3日後を保存
        currentCal.add(Calendar.DAY_OF_MONTH, 3);
        // The stored expiration is exactly three UTC days after that midnight.
        CasioLibPrefs.setLLEDataExpirationTime(aContext, currentCal.getTimeInMillis());
    }

    /**
     * LLEのデータをダウンロードして更新する.
     *
     * @param aContext コンテキスト
     */
    private boolean update(final Context aContext) {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.update()");

        // Stays false unless the downloaded file is moved into place, so a failed ticket, folder,
        // download or rename all return false.
        boolean isUpdate = false;

        // ディレクトリ取得
        File dir = LLEData.getDir(aContext);

        // lleidを生成
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        // The id is the current corrected UTC time from year to minute (12 digits) followed by
        // "AA", so runs in the same minute send the same id.
        String lleId = dateFormat.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime()) + "AA";
        String accessTicket = getAccessTicket(lleId);

        // An empty ticket means the request failed, so nothing is downloaded and the existing LLE
        // data is left untouched.
        if (!TextUtils.isEmpty(accessTicket)) {
            File jsonFile;
            // The temporary folder sits next to the LLE folder under the same parent, and the
            // finished file is later moved from it with renameTo.
            File tmp_dir = new File(dir.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);

            // 一時ディレクトリを削除
            CasioLibUtil.deleteFile(tmp_dir);

            // 一時ディレクトリ作成
            if (tmp_dir.exists() || tmp_dir.mkdirs()) {
                // The download goes to the temporary folder first, so a failed or partial download
                // never replaces the current data.
                jsonFile = new File(tmp_dir, "getLLETextWatch.json");

                // The data request sends the same id used for the ticket along with the ticket
                // itself.
                String postData = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s",
                        KEY_WSD_ID, lleId, KEY_ACCESS_TICKET, accessTicket);
                ServerUtil.Downloader downloader = new ServerUtil.Downloader();
                boolean isDl = downloader.download(CasioLibConfig.serverUrl(GET_ACCESS_TEXT_SERVER_URL), jsonFile, postData);

                // ファイルのダウンロードに成功したら本ファイルに上書き
                if (isDl) {
                    // Deleting the old folder and moving the new file in happen under
                    // LLEData.DATA_LOCK, so code holding the same lock never sees the folder half
                    // replaced.
                    synchronized (LLEData.DATA_LOCK) {
                        // The whole LLE folder is removed, so only the newly downloaded file
                        // remains after the rename.
                        CasioLibUtil.deleteFile(dir); // lleフォルダ削除
                        File dstFile = LLEData.getLLEJsonFile(aContext);
                        File parentDirFile = dstFile.getParentFile();
                        // フォルダがなかった場合は作成.
                        if (parentDirFile != null) {
                            // The parent folder may have been deleted just above, so it is
                            // recreated before the rename.
                            parentDirFile.mkdirs();
                        }
                        // If the rename fails, the old data has already been deleted and the new
                        // file stays in the temporary folder.
                        if (jsonFile.renameTo(dstFile)) {
                            isUpdate = true;
                        } else {
                            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.update() failed rename file. file=" + dstFile);
                        }
                    }
                }
            } else {
                Log.w(Log.Tag.OTHER, "LLEDownloadWorker.update() filed make directory. directory=" + tmp_dir);
            }

            // 更新に成功したら一時ディレクトリを削除
            if (isUpdate) {
                // On failure the temporary folder is kept; the next run deletes it before
                // downloading again.
                CasioLibUtil.deleteFile(tmp_dir);
            }
        }

        return isUpdate;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.doWork()");

        Context context = getApplicationContext();

        Data.Builder resultDataBuilder = new Data.Builder();

        // One UTC reference time is used for the log, the last access time and the scheduling of
        // the next repeat.
        Calendar currentTimeCalendar = TimeCorrectInfo.getCommonCalendarUTC();
        long requestTime = currentTimeCalendar.getTimeInMillis();
        // The literal "Repeat" is the same tag that enqueueRepeatWork adds.
        boolean isRepeatRequest = getTags().contains("Repeat");

        // Checking if download of LLE Data is feasible
        if (isRepeatRequest) {
            // The job returns here without re-enqueueing, so with automatic download disabled the
            // repeat chain stops until enqueueRepeatWork is called again.
            if (!CasioLibPrefs.isLLEDataAutoDownloadEnabled(context)) {
                resultDataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
                insertScheduledTaskLog(true, requestTime, false, "isRepeat=true, but isLleDataAutoDownloadEnabled=false");
                return Result.failure(resultDataBuilder.build());
            }
        }
        // Do paired devices use LLE data
        if (getTags().contains(WORK_TAG_CHECK_PAIRING)) {
            // One paired watch whose device type uses LLE data is enough; watches with a null type
            // are skipped.
            List<WatchInfo> watchInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
            boolean hasPairingDeviceWhichUseLLEData = false;
            for (WatchInfo watchInfo : watchInfoList) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                if (deviceType == null || !deviceType.isUseLLEData()) {
                    continue;
                }
                hasPairingDeviceWhichUseLLEData = true;
                break;
            }
            if (!hasPairingDeviceWhichUseLLEData) {

                // Re-register Task when the processing was caused in repeat task
                if (isRepeatRequest) {
                    // The chain stays alive even without a matching watch, so a watch paired later
                    // is served at the next scheduled time.
                    enqueueRepeatWork(context, currentTimeCalendar, "from doWork", getId());
                }
                resultDataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
                insertScheduledTaskLog(isRepeatRequest, requestTime, false, "isCheckPairing=true, but no pairing device use LLE.");
                return Result.failure(resultDataBuilder.build());
            }
        }

        boolean isDownloadSucceeded = update(context);
        String lleDataTimeStamp = "";
        if (isDownloadSucceeded) {
            // The last access time and the expiration are updated only after the new file is
            // actually in place.
            CasioLibPrefs.setLLEDataServerLastAccessTime(context, requestTime);
            setLLEDataExpirationTime(context, TimeCorrectInfo.getDeviceCurrentTimeMillis());
            List<String> lleTimeStampList = LLEData.getLLEFileTimeStamps(context);
            if (!lleTimeStampList.isEmpty()) {
                // Only the first timestamp from LLEData is logged; if the list is empty, the log
                // gets an empty string.
                lleDataTimeStamp = lleTimeStampList.get(0);
            }
        }

        // Re-register Task when the processing was caused in repeat task
        if (isRepeatRequest) {
            // The next run is scheduled whether or not this download succeeded, measured from this
            // run's start time.
            enqueueRepeatWork(context, currentTimeCalendar, "from doWork", getId());
        }

        resultDataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, isDownloadSucceeded);
        insertScheduledTaskLog(isRepeatRequest, requestTime, isDownloadSucceeded, lleDataTimeStamp);
        if (isDownloadSucceeded) {
            return Result.success(resultDataBuilder.build());
        } else {
            // A failed download returns failure rather than retry, so the next attempt is the next
            // scheduled repeat or a new one-shot request.
            return Result.failure(resultDataBuilder.build());
        }
    }
}
