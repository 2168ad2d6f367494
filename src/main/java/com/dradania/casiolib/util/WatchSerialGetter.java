/*
 * Looks up a watch's serial on a server by module id and stores it in the watch's WatchInfo, and
 * separately asks that server to delete data for a module id. Both calls queue work on one
 * executor, so requests complete in submission order, and each result is posted to a main-looper
 * Handler. request reads the module id from the service, posts it through post, parses the JSON
 * reply, writes the fields into the WatchInfo and saves it through the service before delivering a
 * snapshot. close stops the executor; a request after that throws RejectedExecutionException.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the serial server for a watch's serial and warranty by its module id, and asks it to delete
 * the personal data kept for a module id. Requests run one at a time on a background thread; the
 * callbacks run on the main thread.
 */
public class WatchSerialGetter {

    /** Placeholder address; the config's server_base_url points it elsewhere. */
    private static final String SERVER_URL = "https://serial.example";
    /**
     * Paths are joined to the base here and then passed through CasioLibConfig.serverUrl in post.
     */
    private static final String GET_SERIAL_URL = SERVER_URL + "/api/getSerial";
    private static final String DELETE_PERSONAL_INFO_URL = SERVER_URL + "/api/deletePersonalInfo";
    /**
     * Connect and read timeouts in ms, 10 s each.
     */
    private static final int TIMEOUT = 10000;

    /** Serial value of a watch the server does not know. */
    public static final String SERIAL_NG = "NG";

    public interface OnGetSerialCallback {
        void onFinish(GetSerialResponse response);
    }

    /**
     * Built in deliver from the request's outcome and the WatchInfo values as they stand
     * afterwards.
     */
    public static class GetSerialResponse {
        /** Result of this request: null when it could not be made, "NG" when refused, else the serial. */
        public String mGetSerial;
        /** Serial now stored for the watch. */
        public String mSavedSerial;
        public String mModelNameGlobal;
        public String mWarrantyStartDate;
        public String mWarrantyPeriod;
    }

    private final GattClientService mService;
    /**
     * One worker thread, so a second request waits for the first to finish.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WatchSerialGetter(GattClientService aService) {
        mService = aService;
    }

    /**
     * Already queued requests still run; new ones are refused.
     */
    public void close() {
        mExecutor.shutdown();
    }

    /**
     * Fetches the serial of a connected watch and stores it with the warranty in its WatchInfo.
     */
    public void request(final BluetoothDevice aDevice, final OnGetSerialCallback aCallback) {
        final WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        final String moduleId = watchInfo == null ? null : watchInfo.getModuleId();
        // Without a module id nothing is sent, but the callback still fires with a null serial and
        // whatever WatchInfo holds.
        if (moduleId == null) {
            Log.d(Log.Tag.OTHER, "WatchSerialGetter.request() no module id. device=" + aDevice);
            deliver(aCallback, null, watchInfo);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String serial = null;
                try {
                    final HttpURLConnection connection = post(GET_SERIAL_URL, moduleId);
                    try {
                        final int code = connection.getResponseCode();
                        // Only 200 yields a serial; 404 means the server does not know the module;
                        // any other code leaves serial null.
                        if (code == HttpURLConnection.HTTP_OK) {
                            final JSONObject json = new JSONObject(ServerUtil.convertToString(connection.getInputStream()));
                            // A reply without "serial" throws JSONException here, so none of the
                            // fields below are written.
                            serial = json.getString("serial");
                            // optString with a null fallback passes null to the setter for a
                            // missing key.
                            watchInfo.setModelNameGlobal(json.optString("model_name_global", null));
                            watchInfo.setWarrantyStartDate(json.optString("warranty_start_date", null));
                            watchInfo.setWarrantyPeriod(json.optString("warranty_period", null));
                        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                            serial = SERIAL_NG;
                        }
                    } finally {
                        // Runs even when reading or parsing throws, so the connection is always
                        // released.
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    Log.w(Log.Tag.OTHER, "WatchSerialGetter.request() catch:", e);
                    // Any failure yields null, so nothing is stored or saved.
                    serial = null;
                }
                // Both a real serial and "NG" are stored and saved; null leaves the stored serial
                // as it was.
                if (serial != null) {
                    watchInfo.setSerial(serial);
                    mService.updateWatchInfo(watchInfo);
                }
                // The callback fires on every path, success or not.
                deliver(aCallback, serial, watchInfo);
            }
        });
    }

    /**
     * Asks the server to delete the personal data of one module id. The result is true only when
     * the server confirmed the deletion.
     */
    public void requestDeletePersonalInfo(final String aModuleId, final IOnResultCallback aCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays false on any code other than 200 and on an IOException.
                boolean result = false;
                try {
                    final HttpURLConnection connection = post(DELETE_PERSONAL_INFO_URL, aModuleId);
                    try {
                        result = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "WatchSerialGetter.requestDeletePersonalInfo() catch:", e);
                }
                final boolean fResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        aCallback.onResult(fResult);
                    }
                });
            }
        });
    }

    /**
     * The body is fully written and its stream closed before returning, so the caller's
     * getResponseCode reads the server's answer. Example: module id "A B" is sent as
     * module_id=A+B.
     */
    private static HttpURLConnection post(String aUrl, String aModuleId) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(CasioLibConfig.serverUrl(aUrl)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(("module_id=" + URLEncoder.encode(aModuleId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * WatchInfo is read on the calling thread before posting, so the callback gets values as of
     * delivery, not as of its run.
     */
    private void deliver(final OnGetSerialCallback aCallback, String aSerial, WatchInfo aWatchInfo) {
        final GetSerialResponse response = new GetSerialResponse();
        response.mGetSerial = aSerial;
        if (aWatchInfo != null) {
            response.mSavedSerial = aWatchInfo.getSerial();
            response.mModelNameGlobal = aWatchInfo.getModelNameGlobal();
            response.mWarrantyStartDate = aWatchInfo.getWarrantyStartDate();
            response.mWarrantyPeriod = aWatchInfo.getWarrantyPeriod();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onFinish(response);
            }
        });
    }
}
