package com.dradania.casiolib.airdata.cep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * CEP 데이터(JSON)를 서버에서 취득하여 업데이트한다.
 * 프로세스 내에서 1개의 인스턴스만 동작하며, 별도 스레드에서 처리한 결과를 Handler 를 사용하여
 * {@link IOnFileUploadedListener} 로 통지한다.
 */
public final class CEPFileUploader {

    /** CEP 정보 획득 URL */
    private static final String GET_ACCESS_TEXT_SERVER_URL = "https://assist.example/sngs/sv/api.getAssistTextWatch";
    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://assist.example/sngs/sv/api.getAccessTicketWatch";

    /** 서버 액세스를 위한 URL Parameter Key */
    private static final String KEY_WSD_ID = "wsdid";
    private static final String KEY_ACCESS_TICKET = "accessticket";

    /** 통신 타임아웃(밀리초) */
    private static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);
    /** JSON 파일을 일시 저장하는 폴더명 */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "cep_tmp";

    /** 인스턴스 */
    private static final CEPFileUploader INSTANCE = new CEPFileUploader();
    /** 비동기 액세스 용 스레드 */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** 다운로더 */
    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    /**
     * 생성자, 외부에서의 생성을 차단한다.
     */
    private CEPFileUploader() {
    }

    /**
     * CEP 업데이트 결과를 통지하는 콜백
     */
    public interface IOnFileUploadedListener {

        /**
         * CEP 업데이트 결과를 통지한다.
         *
         * @param result true 성공, false 오류 발생.
         */
        void onFileUploaded(boolean result);
    }

    /**
     * 액세스 티켓을 서버에서 취득한다. 동기 처리를 한다.
     *
     * @param aWsdid wsdid
     * @return 액세스 티켓, 취득 실패 시 null
     */
    private static String getAccessTicket(String aWsdid) {
        Log.d(Log.Tag.OTHER, "CEPFileUploader.getAccessTicket() aWsdid=" + aWsdid);

        HttpURLConnection connection = null;

        String responseData = null;
        String sendData;
        int status = 0;
        try {
            // Connects before writing, so the POST body below is sent on an already open
            // connection.
            connection = (HttpURLConnection)new URL(CasioLibConfig.serverUrl(GET_ACCESS_TICKET_SERVER_URL)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            PrintStream ps = new PrintStream(os, true, "UTF-8");
            // The body is just "wsdid=<value>"; the value from update() is digits plus "AA", so
            // nothing in it needs form escaping.
            sendData = String.format(Locale.ENGLISH, "%1$s=%2$s",
                    KEY_WSD_ID, aWsdid);
            ps.print(sendData);

            ps.close();
            os.close();
            Log.d(Log.Tag.OTHER, "CEPFileUploader.getAccessTicket() send: " + sendData);

            // 레스폰스
            status = connection.getResponseCode();
            // An error status makes getInputStream throw, which the catch below turns into a null
            // return.
            String response = ServerUtil.convertToString(connection.getInputStream());
            Log.d(Log.Tag.OTHER, "CEPFileUploader.getAccessTicket() HttpStatusCode: " + status);
            // 액세스 티켓은 로그에 남기지 않는다
            Log.d(Log.Tag.OTHER, "CEPFileUploader.getAccessTicket() ResponseData: "
                    + (response == null ? "null" : "***"));
            // Any status other than 200 also returns null, even if a body was read.
            if (status == HttpURLConnection.HTTP_OK) {
                responseData = response;
            }

            // DB에 로그를 남긴다
            insertCEPAccessLog();

        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "CEPFileUploader.getAccessTicket() catch:", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseData;
    }

    /**
     * CEP 액세스 로그를 남긴다
     */
    private static void insertCEPAccessLog() {
        // 액세스 시간을 현지 시간으로 돌린다
        String time = DateFormat.format("yyyy/MM/dd kk:mm",
                TimeCorrectInfo.getInstance().currentCalendar()).toString();
        // Runs only after a response code was obtained, so connection failures are never written
        // to the DB log.
        CasioLib.getInstance().getDBHelper().insertLog(1, time);
    }

    /**
     * CEP 데이터를 비동기로 업데이트한다.
     * 자동 다운로드가 무효이거나 CEP 데이터를 사용하는 페어링된 시계가 없는 경우 즉시 false 를 통지한다.
     */
    public static void uploadAsync(Context aContext, final IOnFileUploadedListener aListener) {
        // The callback is delivered on the caller's thread and before this method returns when
        // nothing qualifies; otherwise it arrives later on the main thread.
        boolean shouldUpload = false;
        if (CasioLibPrefs.isCEPDataAutoDownloadEnabled(aContext)) {
            for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                if (deviceType != null && deviceType.isUseCEPData()) {
                    shouldUpload = true;
                    break;
                }
            }
        }
        if (shouldUpload) {
            INSTANCE.run(aContext, aListener, new Handler(Looper.getMainLooper()));
        } else {
            aListener.onFileUploaded(false);
        }
    }

    /**
     * CEP數據更新强制注意：除非用户手动更新，否则请使用{@link #uploadAsync(Context, IOnFileUploadedListener)}。
     */
    public static void uploadForceAsync(Context aContext, final IOnFileUploadedListener aListener) {
        // Skips both the auto-download preference and the paired-watch check.
        INSTANCE.run(aContext, aListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * CEP 업데이트 파일을 비동기 액세스.
     *
     * @param aContext Context
     * @param aListener aHandler 를 사용한 결과 통지 리스너
     * @param aHandler IOnFileUploadedListener 의 콜백을 실행하는 스레드 Handler
     */
    private void run(final Context aContext, final IOnFileUploadedListener aListener, final Handler aHandler) {
        // Every request goes through the single INSTANCE and its single-thread executor, so
        // updates in this process run one at a time and never share the temp folder.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    result = update(aContext);
                    Log.d(Log.Tag.OTHER, "CEPFileUploader.run() CEP JSON download " + (result ? "success" : "error"));
                } finally {
                    final boolean fResult = result;
                    aHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            aListener.onFileUploaded(fResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * 업데이트 처리를 실시한다.<br>
     * 업데이트에 성공할 경우 json 파일을 교체한다.
     *
     * @param aContext Context
     *
     * @return true: 성공, false: 실패
     */
    private boolean update(Context aContext) {
        Log.d(Log.Tag.OTHER, "CEPFileUploader.update()");

        // CEP 폴더를 가져온다
        File folder = CEPData.getDir(aContext);

        // wsdid 를 작성
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        // The wsdid is the current UTC time to the minute in "yyyyMMddHHmm" (12 digits) plus "AA",
        // so 14 characters.
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        String wsdid = sdf.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime());
        wsdid += "AA";

        // accessticket 을 획득
        String accessticket = getAccessTicket(wsdid);
        // null covers a network error, an exception and a non-200 status alike.
        if (accessticket == null) {
            // 취득 실패
            return false;
        }

        // json 파일을 임시 폴더(캐시가 아닌) 하단에 다운로드하고 성공 시 원본과 교체하는 형태
        File tmpFolder = new File(folder.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
        // Clears leftovers from a run that stopped partway, so each download starts from an empty
        // temp folder.
        CasioLibUtil.deleteFile(tmpFolder);
        if (!tmpFolder.exists()) {
            if (!tmpFolder.mkdirs()) {
                Log.w(Log.Tag.OTHER, "CEPFileUploader.update() filed make directory. directory=" + tmpFolder);
                return false;
            }
        }

        File tmpFileJson = new File(tmpFolder, "getAssistTextWatch.json");
        String query = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s",
                KEY_WSD_ID, wsdid, KEY_ACCESS_TICKET, accessticket);
        // On failure the temp folder stays behind until the next run clears it.
        if (!mDownloader.download(CasioLibConfig.serverUrl(GET_ACCESS_TEXT_SERVER_URL), tmpFileJson, query)) {
            return false;
        }

        // json을 다운로드했기에 기존 폴더 내용을 삭제해 c/p 한다
        synchronized (CEPData.DATA_LOCK) {
            // CEP 폴더를 삭제한다
            CasioLibUtil.deleteFile(folder);

            // 새로운 JSON 을 C/P 한다
            File output = CEPData.getCEPJsonFile(aContext);
            // Deleting the CEP folder above can remove this parent, so it is recreated before the
            // move.
            File parent = output.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The temp folder is a sibling of the CEP folder, so this is a move within one parent
            // directory. If it fails, the old data is already deleted.
            if (!tmpFileJson.renameTo(output)) {
                Log.w(Log.Tag.OTHER, "CEPFileUploader.update() failed rename file. file=" + output);
                return false;
            }
        }

        // 임시 폴더 하단을 파기한다
        CasioLibUtil.deleteFile(tmpFolder);

        return true;
    }
}
