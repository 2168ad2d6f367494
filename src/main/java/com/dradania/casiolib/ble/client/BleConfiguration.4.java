package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Runs single configuration steps against a connected watch. Each step reports only through
 * mHandler: it posts its own completion code when done, or when the step does not apply, or when
 * the needed service is absent. It posts 999 when the step fails.
 */
public class BleConfiguration {

    /**
     * Delay before a pending GATT request is reported as failed (999) if no callback removes it
     * first.
     */
    private static final long TIMEOUT_TIME;
    /**
     * Shorter timeout, used only for the GAP device-name read.
     */
    private static final long TIMEOUT_TIME_SHORT;


    private final CasioLibUtil.DeviceType mDeviceType;
    private final GattClientService mGattClientService;
    private ConfigurationHandlerBase mHandler;
    private final BluetoothDevice mDevice;
    private final ConnectWatchClient mConnectWatchClient;


    public void requestReadCwfsWn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing service is not treated as failure. Posting the completion code lets the
            // sequence move on.
            mHandler.sendEmptyMessage(23);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchName(int status, String value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + value);
                // The listener unregisters on first use, so later watch-name reads on the same
                // service do not re-trigger this step.
                service.removeListener(this);
                // The pending timeout is cleared before any result is posted, so success and
                // timeout cannot both be delivered.
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(23, value);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

            }
        });
        service.readCasioWatchName();
        // The callback may already have posted 23 during readCasioWatchName(). In that case no
        // timeout is armed, so a stale 999 cannot follow the result.
        if (!mHandler.hasMessages(23)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadGapsDn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadGapsDn()");
        RemoteGAPService service = mConnectWatchClient.getGAPService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GAP Service.");
            mHandler.sendEmptyMessage(3);
            return;
        }
        service.addListener(new RemoteGAPService.IRemoteGATServiceListener() {
            @Override
            public void onReadDeviceName(int result, String deviceName) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDeviceName value=" + deviceName);
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (result == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(3, deviceName);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadGapsDn()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readDeviceName();
        // Same rule as the watch-name read: arm the timeout only if the result has not already
        // been posted.
        if (!mHandler.hasMessages(3)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);
        }
    }

    public void requestReadTpsTpl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadTpsTpl()");
        final RemoteTxPowerService service = mConnectWatchClient.getTxPowerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found TxPower Service.");
            mHandler.sendEmptyMessage(27);
            return;
        }
        service.addListener(new RemoteTxPowerService.IRemoteTxPowerServiceListener() {
            @Override
            public void onReadTxPowerLevel(int status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadTxPowerLevel status=" + status);
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    getHandler(BleConfiguration.this).sendEmptyMessage(27);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadTpsTpl()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }
            }
        });
        service.readTxPowerLevel();
        if (!mHandler.hasMessages(27)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReturnRewriteStepCountData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData()");
        // Runs only when the device type asks for it. A null device type falls through to posting
        // 204 straight away.
        if (mDeviceType != null && mDeviceType.isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
            WatchInfo info = getWatchInfo();
            final long dataTime = info.getTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME);
            byte[] rewriteStepCountDataValue = info.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA);
            Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime=" + dataTime + ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));

            TimeZone timeZone = TimeCorrectInfo.getInstance().getDefaultTimeZone();
            Calendar dataTimeCalendar = TimeCorrectInfo.getCommonCalendar(timeZone, dataTime);
            Calendar currentCalendar = TimeCorrectInfo.getCommonCalendar(timeZone, TimeCorrectInfo.getInstance().currentTimeMillis());
            Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime=" + CasioLibUtil.toString(dataTimeCalendar) + ", current=" + CasioLibUtil.toString(currentCalendar));
            dataTimeCalendar.set(Calendar.MILLISECOND, 0);
            dataTimeCalendar.set(Calendar.SECOND, 0);
            dataTimeCalendar.set(Calendar.MINUTE, 0);
            dataTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MINUTE, 0);
            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

            // Both calendars were set to midnight, so this counts calendar days, not elapsed
            // 24-hour spans. For example, data at 23:00 on the 10th and now at 01:00 on the 12th
            // gives 2, even though only 26 hours passed.
            final int shiftDays = (int) ((currentCalendar.getTimeInMillis() - dataTimeCalendar.getTimeInMillis()) / ONE_DAY_MILLIS);
            rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(rewriteStepCountDataValue, shiftDays);
            Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() shiftDays=" + shiftDays + ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                mHandler.sendEmptyMessage(204);
                return;
            }
            // 書き戻しの前に待機する
            SystemClock.sleep(2000);
            Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData() wait 2000ms is finished.");

            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteRewriteStepCountData(int status) {
                    service.removeListener(this);
                    getHandler(BleConfiguration.this).removeMessages(999);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        getHandler(BleConfiguration.this).sendEmptyMessage(204);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReturnRewriteStepCountData()");
                        getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    }
                }
            });
            // The written value is the cached value adjusted by shiftDays, not the raw cache.
            service.writeCasioRewriteStepCountData(rewriteStepCountDataValue);
            // Arm the timeout only if the write callback has not already posted 204.
            if (!mHandler.hasMessages(204)) {
                mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
            }
        } else {
            mHandler.sendEmptyMessage(204);
        }
    }

    public void requestReturnTideDataAppSetting(final byte[] tideSettingsValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting()");
        if (mDeviceType != null && mDeviceType.isEnableTideData()) {
            Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() tideSettingsValue=" + CasioLibUtil.toHexString(tideSettingsValue));

            int dataNo = RemoteCasioWatchFeaturesService.getTideDataDataNoOnTideSettings(tideSettingsValue);
            // Only data number 4 is written back. Any other value completes the step without
            // writing.
            if (dataNo == 4) {
                // 書き戻しの前に待機する
                SystemClock.sleep(2000);
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting() wait 2000ms is finished.");

                final int harborsId = RemoteCasioWatchFeaturesService.getTideDataAppHarborsIdOnTideSettings(tideSettingsValue);
                // The first byte of the settings is dropped. The caller must pass a non-null array
                // of at least one byte.
                byte[] appTideSettingsValue = Arrays.copyOfRange(tideSettingsValue, 1, tideSettingsValue.length);
                new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeTideData(harborsId, appTideSettingsValue, true, new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean isSuccess) {
                        Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() onFinish success=" + isSuccess + ", harborsId=" + harborsId);
                        // 205 is posted whether the write succeeded or failed, so a tide
                        // write-back failure never stops the sequence.
                        getHandler(BleConfiguration.this).sendEmptyMessage(205);

                    }
                });
            } else {
                mHandler.sendEmptyMessage(205);
            }
        } else {
            mHandler.sendEmptyMessage(205);
        }
    }

    public void requestSendDstData(final boolean hasDstSelectionData) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData=" + hasDstSelectionData);
        final GattServerService gattServerService = mGattClientService.getGattServerService();
        if (gattServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
            // A missing GATT server or Watch Features Service completes the step (100) instead of
            // failing it.
            mHandler.sendEmptyMessage(100);
            return;
        }
        WatchFeaturesService watchFeaturesService = gattServerService.getWatchFeaturesService();
        if (watchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(100);
            return;
        }
        List<byte[]> dataList = getDstData(hasDstSelectionData);

        // No timeout is armed here. Completion depends entirely on the convoy listener firing.
        watchFeaturesService.sendConvoyData(mDevice, (byte) 2, dataList, new WatchFeaturesService.ISendConvoyDataListener() {
            @Override
            public void onSendConvoyData(boolean isSuccess) {
                if (isSuccess) {
                    getHandler(BleConfiguration.this).sendEmptyMessage(100);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
    }

    public void requestStartCorrectAltimeter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestStartCorrectAltimeter()");
        LocationAndHeightServer locationAndHeightServer = mConnectWatchClient.getLocationAndHeightServer();
        if (locationAndHeightServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Location & Height Server.");
            mHandler.sendEmptyMessage(52);
            return;
        }
        // This per-device preference chooses between location-based correction and a direct
        // correct-sensor write to the watch.
        boolean useAutoCorrectAltimeter = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());
        Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter useAutoCorrectAltimeter=" + useAutoCorrectAltimeter);
        if (useAutoCorrectAltimeter) {
            locationAndHeightServer.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean isSuccess) {
                    Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter success=" + isSuccess);
                    // 52 is posted regardless of isSuccess, so a failed auto-correction does not
                    // fail the sequence.
                    getHandler(BleConfiguration.this).sendEmptyMessage(52);
                }
            });
        } else {
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                mHandler.sendEmptyMessage(52);
                return;
            }
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCorrectSensor(int status, byte[] value) {
                    service.removeListener(this);
                    getHandler(BleConfiguration.this).removeMessages(999);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // On success the client's remote value cache is copied into WatchInfo, so
                        // the stored state reflects the sensor write.
                        getWatchInfo().setRemoteValueCache(getConnectWatchClient(BleConfiguration.this).getRemoteValueCache());
                        getHandler(BleConfiguration.this).sendEmptyMessage(52);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
                        getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    }
                }
            });
            service.writeCasioCorrectSensor(RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter((byte) 1, 0));
            // Arm the timeout only if the write callback has not already posted 52.
            if (!mHandler.hasMessages(52)) {
                mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
            }
        }
    }

    public void requestTransAltitudeData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransAltitudeData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(106);
            return;
        }

        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(高度データ転送完了)の設定
            @Override
            public void onFinishAltitudeDataTrans(String altitudeDataTrans) {
                server.removeListener(this);
                // The transfer result string travels as msg.obj. Neither failure (999) nor a local
                // timeout is raised here; the ABORT timeout type is left to the server.
                Message msg = getHandler(BleConfiguration.this).obtainMessage(106, altitudeDataTrans);
                getHandler(BleConfiguration.this).sendMessage(msg);
            }
        });

        // 高度取得のConvoy送信開始
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    public void requestTransCEPData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() start.");
        // CEPデータを時計へ書き込む
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean isSucceeded) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() finish.");
                getHandler(BleConfiguration.this).sendEmptyMessage(104);
            }
        }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
    }

    public void requestTransDiveV2Data() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransDiveV2Data()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(302);
            return;
        }

        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(ダイブデータ転送完了)の設定
            @Override
            public void onFinishDiveDataV2Trans(String diveDataV2Trans) {
                server.removeListener(this);
                // The dive result string travels as msg.obj with 302. No local timeout is armed.
                Message msg = getHandler(BleConfiguration.this).obtainMessage(302, diveDataV2Trans);
                getHandler(BleConfiguration.this).sendMessage(msg);
            }
        });

        // ダイブデータの受信
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE_V2, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    public void requestTransExerciseData(final ConvoyDataReceiveServer.DataType dataType) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransExerciseData() dataType=" + dataType);
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(103);
            return;
        }

        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(運動データ転送完了)の設定
            @Override
            public void onFinishExerciseDataTrans(String exerciseDataTrans) {
                server.removeListener(this);
                // The exercise result string travels as msg.obj with 103. The caller chooses the
                // data type that is transferred.
                Message msg = getHandler(BleConfiguration.this).obtainMessage(103, exerciseDataTrans);
                getHandler(BleConfiguration.this).sendMessage(msg);
            }
        });

        // 運動データの受信
        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    public void requestTransFishData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransFishData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(301);
            return;
        }

        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(フィッシュデータ転送完了)の設定
            @Override
            public void onFinishFishDataTrans(String fishDataTrans) {
                server.removeListener(this);
                // The fish result string travels as msg.obj with 301. No local timeout is armed.
                Message msg = getHandler(BleConfiguration.this).obtainMessage(301, fishDataTrans);
                getHandler(BleConfiguration.this).sendMessage(msg);
            }
        });

        // フィッシュデータの受信
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.FISH, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    public void requestTransGoogleAnalyticsData(final ConvoyDataReceiveServer.TimeOutType type, final boolean force) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + type + ", force=" + force);
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // Unless forced, the transfer runs at most once per calendar day, judged by the last
        // stored transfer time.
        if (!force && isToday(getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay())) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(Google Analyticsデータ転送完了)の設定
            @Override
            public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo googleAnalyticsDataTrans) {
                server.removeListener(this);
                // A null result is still posted with 102, but it does not update watch status or
                // the daily timestamp.
                if (googleAnalyticsDataTrans != null) {
                    WatchInfo watchInfo = getWatchInfo();
                    googleAnalyticsDataTrans.updateWatchStatusData(getGattClientService(BleConfiguration.this), watchInfo,
                            getWfsBlefKindsOfConnection(BleConfiguration.this), isNewConnect(BleConfiguration.this));
                    // Forced transfers leave the once-a-day timestamp alone, so they do not block
                    // the next unforced transfer that day.
                    if (!force) {
                        watchInfo.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
                        getGattClientService(BleConfiguration.this).updateWatchInfo(watchInfo);
                    }
                }
                Message msg = getHandler(BleConfiguration.this).obtainMessage(102, googleAnalyticsDataTrans);
                getHandler(BleConfiguration.this).sendMessage(msg);
            }
        });

        // Google Analyticsデータ transmission request送信
        if (mDeviceType == null) {
            // Without a device type there is no data type to request, so the step completes with
            // 102 and no transfer.
            Log.w(Log.Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // The data type comes from the device type. The caller's TimeOutType decides how the
        // server handles a timeout.
        server.startDataTransfer(mDeviceType.getGoogleAnalyticsDataType(), type);
    }


}
