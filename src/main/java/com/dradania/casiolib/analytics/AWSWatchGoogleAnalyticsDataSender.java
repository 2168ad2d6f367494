/*
 * Builds one analytics record per watch connection and hands it to an Amazon Kinesis Firehose
 * recorder, away from the caller's thread. send checks isAllowed and queues sendInternal on a
 * single-thread executor, so records are built one at a time in submission order. sendInternal
 * checks the device and the AWS privacy setting, then gathers watch, phone and home-city data into
 * a JSON object. It saves and submits that object when the library config enables Firehose. close
 * stops the executor from accepting new work.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSWatchGoogleAnalyticsDataSender {
    private final GattClientService mGattClientService;
    private final ExecutorService mExecutor;

    private final static String POOL = "YOUR_COGNITO_IDENTITY_POOL_ID";
    private final static String STREAM = "app-to-log";

    /**
     * Formats the send time as fourteen digits, from year through second. The static block pins it
     * to the common UTC zone so the value does not depend on the phone's zone; this one formatter
     * is shared by every instance.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    static {
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    public AWSWatchGoogleAnalyticsDataSender(final GattClientService service) {
        mGattClientService = service;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void close() {
        // shutdown refuses new tasks but lets tasks that are already queued run to completion.
        mExecutor.shutdown();
    }

    private boolean isAllowed() {
        // ログ送信禁止
        return false;
    }

    /**
     * Returns at once when isAllowed is false, which is the value isAllowed returns. Otherwise the
     * work runs on the executor, and an AmazonClientException from the credential or recorder
     * calls is logged instead of escaping the worker thread.
     */
    public void send(final WatchGoogleAnalyticsInfo aAnalyticsInfo, final BluetoothDevice aDevice) {
        if (!isAllowed()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendInternal(aAnalyticsInfo, aDevice);

                } catch(final AmazonClientException ex) {
                    Log.w(Tag.OTHER, "catch:", ex);
                }
            }
        });
    }

    private boolean isEnableSendAWSAnalytics() {
        return PrivacySettings.isEnableSendAWSAnalytics(mGattClientService);
    }

    private void sendInternal(final WatchGoogleAnalyticsInfo aAnalyticsInfo, final BluetoothDevice aDevice) {
        if (aDevice == null) {
            return;
        }
        if (!isEnableSendAWSAnalytics()) {
            return;
        }

        final WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
        final String moduleId = watchInfo.getModuleId();
        final String deviceAddress = aDevice.getAddress();
        final String deviceName = watchInfo.getDeviceName();
        final String firstTimeBootDate = CasioLibPrefs.getFirstTimeBootDate(mGattClientService);
        final DSTCityInfo htDstCityInfo = CityReaderWriter.getHTCity(watchInfo);
        // Any missing field drops the whole record with a debug log, so no partial record is
        // built. getWatchInfo must return non-null for a device that reaches this point, since
        // watchInfo is used without a check.
        if (moduleId == null || deviceAddress == null || deviceName == null || firstTimeBootDate == null || htDstCityInfo == null) {
            Log.d(Tag.OTHER, "AWS cannot send. moduleId=" + moduleId + ", deviceAddress=" + deviceAddress + ", deviceName=" + deviceName + ", firstTimeBootDate=" + firstTimeBootDate + ", htDstCityInfo=" + htDstCityInfo);
            return;
        }
        final Calendar now = TimeCorrectInfo.getInstance().currentCalendarUTC();
        final CityInfo htCityInfo = htDstCityInfo.getCityInfo();

        final File cacheDir = mGattClientService.getCacheDir();
        // Set up credentials
        final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(mGattClientService, POOL, Regions.AP_NORTHEAST_1);

        // Create a recorder
        final AbstractKinesisRecorder mFirehoseRecorder = new KinesisFirehoseRecorder(cacheDir, Regions.US_WEST_2, credentialsProvider);

        // The identity comes from the Cognito pool in AP_NORTHEAST_1, while records go to Firehose
        // in US_WEST_2, buffered in the service's cache directory. Without an identity id nothing
        // is recorded.
        final String identityId = credentialsProvider.getIdentityId();
        Log.d(Tag.OTHER, "AWS data sender identityId=" + identityId);
        if (identityId == null) {
            return;
        }

        final JSONObject data = new JSONObject();
        try {
            aAnalyticsInfo.getJSONData(data);
            final TelephonyManager telManager = (TelephonyManager)mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator code is added only when the SIM is ready, so the key is absent on
            // phones without a usable SIM.
            if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                data.accumulate("PLMN_country_smartphone", telManager.getSimOperator());
            }
            data.accumulate("brand_smartphone", Build.BRAND);
            data.accumulate("manufacture_smartphone", Build.MANUFACTURER);
            data.accumulate("hw_machine_smartphone", Build.MODEL);
            data.accumulate("osversion_smartphone", Build.VERSION.RELEASE);
            data.accumulate("module_id", moduleId);
            // sent_date uses the corrected UTC time taken once above, so it matches the instant
            // used for the summer-time check below.
            data.accumulate("sent_date", SDF.format(now.getTime()));
            data.accumulate("identifier", deviceAddress);
            data.accumulate("model_name", deviceName);
            data.accumulate("app_id", RemoteCasioWatchFeaturesService.getAppInfoAppId(mGattClientService));
            data.accumulate("first_time_boot_date", firstTimeBootDate);
            data.accumulate("ht_city_num", String.valueOf(htCityInfo.getCityNo()));
            final boolean isSummerTime = htDstCityInfo.isSummerTime(now.getTimeInMillis(), null);
            // The offset is the home city's standard offset plus its DST difference, added only
            // while summer time applies at now. For example, getTimeZone 60 and getDstDiff 60 give
            // 120 in summer and 60 otherwise.
            final int currentOffset = htCityInfo.getTimeZone(null) + (isSummerTime ? htCityInfo.getDstDiff(null) : 0);
            data.accumulate("timezone_minute", String.valueOf(currentOffset));

            // The text is indented two spaces per level, and the same text is logged. When the
            // config flag mEnableAWSFirehose is set, the record is saved to the STREAM delivery
            // stream and submitted at once, rather than left in the recorder's disk queue.
            final String rec = data.toString(2);
            Log.d(Tag.OTHER, "AWS GA: " + rec);
            if (CasioLib.getInstance().getConfig().mEnableAWSFirehose) {
                mFirehoseRecorder.saveRecord(rec, STREAM);
                mFirehoseRecorder.submitAllRecords();
            } else {
                Log.d(Tag.OTHER, "AWS cannot save and submit records. setting is false.");
            }

        } catch(final JSONException ex) {
            // JSONException can only come from building or printing the object, which happens
            // before saveRecord, so a failure saves nothing.
            Log.w(Tag.OTHER, "catch:", ex);
            return;
        }
    }
}
