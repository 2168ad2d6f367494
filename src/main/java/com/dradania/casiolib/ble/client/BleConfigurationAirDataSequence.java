package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.CANCEL_ABNORMAL;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.CANCEL_NORMAL;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.COMPLETED;
import static com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.WriteState.WRITING;
import android.os.SystemClock;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import android.os.HandlerThread;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import java.io.File;
import java.util.List;
import android.os.Message;
import com.dradania.casiolib.ble.common.BleConstants;
import java.util.HashSet;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import java.util.Calendar;
import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import java.util.Arrays;
import android.content.Context;
import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import java.util.ArrayList;
import jp.co.casio.crc.CalcCrcApi;

public class BleConfigurationAirDataSequence {

    //================================
    // コンストラクタに渡される値、ウォッチ情報
    //================================
    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final WatchInfo mWatchInfo;

    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * This is -1 for instances created by the static checkUpdate.
     */
    private final int mKindsOfConnection;

    /**
     * This is null for instances created by the static checkUpdate.
     */
    private final ISequenceCallback mCallback;

    private final WatchDataSequenceResultInfo mResultInfo;

    /**
     * The AirData instance is fetched once, when the object is built, and shared with the rest of
     * the library through the CasioLib singleton.
     */
    private final AirData mAirData = CasioLib.getInstance().getAirData();

    /**
     * Every version, setting and data field below starts as null, and stays null for any kind this
     * sequence has not loaded.
     */
    private DstIdVersion mDstIdVersion = null;

    private DstIdSetting mDstIdSetting = null;

    private DstIdData mDstIdData = null;

    private WatchSoftVersion mWatchSoftVersion = null;

    private WatchSoftSetting mWatchSoftSetting = null;

    private WatchSoftData mWatchSoftData = null;

    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;

    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    private StmWatchSoftVersion mStmWatchSoftVersion = null;

    private StmWatchSoftSetting mStmWatchSoftSetting = null;

    private StmWatchSoftData mStmWatchSoftData = null;

    private MapVersion mMapVersion = null;

    private MapSetting mMapSetting = null;

    private MapData mMapData = null;

    /**
     * Unlike most of the other slots, the Sony firmware fields are volatile.
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;

    private volatile SonyFirmSetting mSonyFirmSetting = null;

    private CasioFirmVersion mCasioFirmVersion = null;

    private CasioFirmSetting mCasioFirmSetting = null;

    private CasioFirmData mCasioFirmData = null;

    private BleFirmVersion mBleFirmVersion = null;

    private BleFirmSetting mBleFirmSetting = null;

    private BleFirmData mBleFirmData = null;

    private NordicBleFirmVersion mNordicBleFirmVersion = null;

    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    private SwimFirmVersion mSwimFirmVersion = null;

    private SwimFirmSetting mSwimFirmSetting = null;

    private SwimFirmData mSwimFirmData = null;

    /**
     * The handler is read from listener callbacks as well as set by the sequence. It is volatile
     * so those readers see either the current handler or null, which they check before sending.
     */
    private volatile Handler mCurrentHandler = null;

    private volatile Looper mHandlerThreadLooper;

    /**
     * Every MSG_ constant goes to the same Handler, so each value must differ from all the others.
     * This includes the 100–120 change and request group and the 998/999 interrupts. The numbering
     * has gaps and is not in order, so check the whole list before adding a value.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;

    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;

    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;

    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;

    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;

    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;

    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;

    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;

    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;

    private static final int MSG_FINISH_WRITE_VERSION_INFORMATION = 14;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;

    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;

    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;

    private static final int MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION = 19;

    private static final int MSG_FINISH_READ_VERSION_INFORMATION = 1;

    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;

    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 30;

    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE = 31;

    private static final int MSG_FINISH_READ_DST_SETTING = 32;

    private static final int MSG_FINISH_WRITE_DST_SETTING = 33;

    private static final int MSG_FINISH_READ_CITY_NAME = 34;

    private static final int MSG_FINISH_WRITE_CITY_NAME = 35;

    private static final int MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION = 36;

    private static final int MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION = 37;

    private static final int MSG_FINISH_READ_SETTING_FOR_BASIC = 38;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_BASIC = 39;

    private static final int MSG_FINISH_READ_SETTING_FOR_SENSOR = 40;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_SENSOR = 41;

    private static final int MSG_FINISH_READ_SETTING_FOR_ALM = 42;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_ALM = 43;

    private static final int MSG_FINISH_READ_SETTING_FOR_TMR = 44;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_TMR = 45;

    private static final int MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME = 46;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME = 47;

    private static final int MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR = 48;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR = 49;

    private static final int MSG_FINISH_READ_TIMER_NAME = 50;

    private static final int MSG_FINISH_WRITE_TIMER_NAME = 51;

    private static final int MSG_FINISH_READ_SETTING_FOR_EXERCISE = 52;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_EXERCISE = 53;

    private static final int MSG_FINISH_READ_TIDE_DATA = 54;

    private static final int MSG_FINISH_WRITE_TIDE_DATA = 55;

    private static final int MSG_FINISH_READ_REMINDER_NAME = 56;

    private static final int MSG_FINISH_WRITE_REMINDER_NAME = 57;

    private static final int MSG_FINISH_READ_SETTING_FOR_REMINDER = 58;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_REMINDER = 59;

    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE = 60;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE = 61;

    private static final int MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT = 62;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT = 63;

    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT = 64;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT = 65;

    private static final int MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR = 66;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR = 67;

    private static final int MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD = 68;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD = 69;

    private static final int MSG_FINISH_READ_NOTIFICATION_MANAGER = 70;

    private static final int MSG_FINISH_WRITE_NOTIFICATION_MANAGER = 71;

    private static final int MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE = 72;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE = 73;

    private static final int MSG_FINISH_READ_SETTING_FOR_USER_PROFILE = 74;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE = 75;

    private static final int MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT = 76;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT = 77;

    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2 = 78;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2 = 79;

    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_3 = 80;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_3 = 81;

    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE = 117;

    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE = 118;

    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 100;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 106;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 105;

    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 104;

    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 103;

    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 102;

    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 101;

    private static final int MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION = 120;

    private static final int MSG_CHANGED_CONVOY_START_STATE = 107;

    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 108;

    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 109;

    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 110;

    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 111;

    private static final int MSG_GET_REWRITE_STEP_COUNT_DATA = 116;

    private static final int MSG_INTERRUPT_ABNORMAL = 999;

    private static final int MSG_INTERRUPT_NORMAL = 998;

    private static final int MSG_REQUEST_WRITE_DRSP = 119;

    private static final int MSG_USER_REQUEST_TIMEOUT = 112;

    private static final int MSG_USER_AIR_DATA_UPDATE = 113;

    private static final int MSG_USER_AIR_DATA_NOT_UPDATE = 114;

    private static final int MSG_USER_AIR_DATA_CANCEL_REQUEST = 115;

    private static final long WAIT_TIME_BEFORE_SEND_AIR_DATA;

    static {
        // The delay before air data is sent is 15 seconds.
        WAIT_TIME_BEFORE_SEND_AIR_DATA = TimeUnit.SECONDS.toMillis(15);
    }

    private static final long WAIT_TIME_BEFORE_START_STM_TRANSACTION;

    static {
        WAIT_TIME_BEFORE_START_STM_TRANSACTION = TimeUnit.SECONDS.toMillis(5);
    }

    private static final long WAIT_WATCH_TIMEOUT_TIME;

    static {
        WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    }

    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;

    static {
        // Waiting for confirmation of a sector end is given 15 seconds. That is three times the 5
        // seconds allowed for other watch replies.
        WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15);
    }

    private static final long BLE_RESULT_TIMEOUT_TIME;

    static {
        // A BLE result is waited for up to 10 seconds.
        BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    }

    private static final long USER_REQUEST_TIMEOUT_TIME;

    static {
        // A request to the user times out after 30 seconds.
        USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);
    }

    public static final long DIFF_SOTB_AND_STM_TIME;

    static {
        DIFF_SOTB_AND_STM_TIME = TimeUnit.SECONDS.toMillis(20);
    }

    static final boolean DEBUG = false;

    private static final long DEBUG_CALLBACK_DELAY = 10L;

    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {

        @Override
        public void onAirDataUpdateAskResult(final BluetoothDevice aDevice, final AirData.Type aType,
                final boolean aInfoUpdateResult) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, aType, "onAirDataUpdateAskResult() device=" + aDevice + ", type=" + aType + ", update=" + aInfoUpdateResult);
            // Callbacks for any device other than this sequence's watch are dropped. If no handler
            // is current, the event is also dropped and not queued.
            if (BleConfigurationAirDataSequence.this.mWatchInfo.getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.this.mCurrentHandler;
                if (handler != null) {
                    // The air-data type goes as the message object, so the handler knows which
                    // kind the user answered for.
                    handler.sendMessage(handler.obtainMessage(aInfoUpdateResult ?
                            MSG_USER_AIR_DATA_UPDATE : MSG_USER_AIR_DATA_NOT_UPDATE, aType));
                }
            }
        }

        @Override
        public void onAirDataUpdateCancelRequest(final BluetoothDevice aDevice, final AirData.Type aType) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, aType, "onAirDataUpdateCancelRequest() device=" + aDevice + ", type=" + aType);
            if (BleConfigurationAirDataSequence.this.mWatchInfo.getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.this.mCurrentHandler;
                if (handler != null) {
                    // The cancel request keeps its type in the message object, just as the update
                    // answer does.
                    handler.sendMessage(handler.obtainMessage(MSG_USER_AIR_DATA_CANCEL_REQUEST, aType));
                }
            }
        }

        @Override
        public void onAirDataUpdateForSTMAskResult(final BluetoothDevice aDevice, final boolean aInfoUpdateResult) {
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, null, "onAirDataUpdateForSTMAskResult() device=" + aDevice + ", update=" + aInfoUpdateResult);
            if (BleConfigurationAirDataSequence.this.mWatchInfo.getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.this.mCurrentHandler;
                if (handler != null) {
                    if (aInfoUpdateResult) {
                        // A yes answer and a no answer both lead to MSG_REQUEST_WRITE_DRSP. Only
                        // the yes answer waits first, for the time
                        // getWaitTimeBeforeStartStmTransaction() returns. The STM callback carries
                        // no type, so the message carries no object.
                        handler.sendEmptyMessageDelayed(MSG_REQUEST_WRITE_DRSP, BleConfigurationAirDataSequence.getWaitTimeBeforeStartStmTransaction());
                    } else {
                        handler.sendEmptyMessage(MSG_REQUEST_WRITE_DRSP);
                    }
                }
            }
        }
    };

    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * This starts as false for every new instance, including one that reuses an earlier result
     * record.
     */
    private boolean mAirDataUpdateCompletedAllResult = false;

    // ●コンストラクタ
    public BleConfigurationAirDataSequence(final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient,
            final CasioLibUtil.DeviceType aDeviceType,
            final int aKindsOfConnection,
            final ISequenceCallback aCallback) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        // The features service is taken from the client once and kept for the life of this
        // sequence.
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        // The device held here is what the listener callbacks compare against, to pick out events
        // for this watch.
        mWatchInfo = aGattClientService.getWatchInfo(aConnectWatchClient.getDevice());
        mDeviceType = aDeviceType;
        mKindsOfConnection = aKindsOfConnection;
        mCallback = aCallback;
        final AnalyticsServer analyticsServer = aGattClientService.getAnalyticsServer();
        final WatchDataSequenceResultInfo result = analyticsServer.getAirDataSequenceResultInfo(
            aConnectWatchClient.getDevice());
        // The result record is kept per device in the analytics server. A sequence that starts
        // again for the same device keeps adding to the existing record. A new record is
        // registered at once so that later instances find it.
        if (result == null) {
            // 作成
            mResultInfo = new WatchDataSequenceResultInfo(aGattClientService, aDeviceType);
            analyticsServer.setAirDataSequenceResultInfo(aConnectWatchClient.getDevice(),
                mResultInfo);
        }
        else {
            // 途中から
            mResultInfo = result;
        }
    }

    public enum LogKind {
        DEBUG,
        WARNING;
    }

    /**
     * シーケンス終了を受け取るコールバックインターフェースです。
     */
    public interface ISequenceCallback {

        /**
         * シーケンスの終了を通知します。
         *
         * @param result シーケンスの結果
         */
        void onFinish(boolean result);
    }

    /**
     * Air データ更新要否の判定結果を受け取るコールバックインターフェースです。
     *
     * @see #checkUpdate(GattClientService, BluetoothDevice, ICheckUpdateCallback)
     */
    public interface ICheckUpdateCallback {

        /**
         * Air データの更新要否の判定結果を通知します。
         *
         * @param kindsOfUpdate 更新要の種類のリスト
         */
        void onFinish(Set<AirData.Type> kindsOfUpdate);
    }

    /**
     * Air データの更新要否を判定します。
     *
     * @param aGattClientService GattClientService のインスタンス
     * @param aDevice            ターゲットの端末
     * @param callback           呼び出し元に結果を通知するコールバック
     */
    public static void checkUpdate(final GattClientService aGattClientService,
            final BluetoothDevice aDevice,
            final ICheckUpdateCallback callback) {
        logAirUpdate(LogKind.DEBUG, "1", null, "checkUpdate() aDevice=" + aDevice);

        final ConnectWatchClient connectWatchClient = aGattClientService.getConnectWatchClient(aDevice);
        // The instance built here runs only the update check. Its kinds of connection is -1, and
        // it has no sequence callback; the answer goes to the callback passed in.
        final BleConfigurationAirDataSequence sequence = new BleConfigurationAirDataSequence(
            aGattClientService, connectWatchClient, connectWatchClient.getDeviceType(), -1, null);
        sequence.checkUpdate(callback);
    }

    //================================
    // SOFT_DEVICE、BOOTLOADER、APPLICATION の順に更新要否を判定し、
    // 最初に更新が必要な種類を返却。どれも不要なら null を返却
    //================================
    private NordicBleFirmVersion.DataType checkUpdateNordicBleFirm(final ConditionDataInfo aDataInfo) {
        // The order of these checks decides what is reported. Only one type comes back per call.
        // BOOTLOADER is reported only when SOFT_DEVICE needs nothing, and APPLICATION only when
        // both earlier ones need nothing.
        if (checkUpdateNordicBleFirm(aDataInfo, NordicBleFirmVersion.DataType.SOFT_DEVICE)) {
            return NordicBleFirmVersion.DataType.SOFT_DEVICE;
        }
        if (checkUpdateNordicBleFirm(aDataInfo, NordicBleFirmVersion.DataType.BOOTLOADER)) {
            return NordicBleFirmVersion.DataType.BOOTLOADER;
        }
        if (checkUpdateNordicBleFirm(aDataInfo, NordicBleFirmVersion.DataType.APPLICATION)) {
            return NordicBleFirmVersion.DataType.APPLICATION;
        }
        return null;
    }

    /**
     * 進捗率を通知します。<br>
     * 進捗率は 0 ～ 95 の範囲に収めます。
     *
     * @param aType      更新データ種類
     * @param index      完了した量
     * @param totalIndex 全体の量（0 以下の場合は通知しない）
     * @param update     更新する場合はtrue
     * @see #notifyAirDataProgress(AirData.Type, int, boolean)
     */
    private void notifyAirDataProgress(final AirData.Type aType, final long index,
            final long totalIndex, final boolean update) {
        // A zero or negative total would divide by zero or give a meaningless ratio, so no
        // progress is sent at all in that case.
        if (0 >= totalIndex) {
            return;
        }
        // Worked example: index 50 of 200 gives 25 - 5 = 20. index 1 of 100 gives -4, which is
        // clamped to 0. index equal to totalIndex gives 95, and any index past totalIndex is
        // capped at 95. So this path never reports 100. The product is taken in long before
        // dividing, and only the quotient is cast to int.
        notifyAirDataProgress(aType,
            Math.min(Math.max(0, (int) (index * 100L / totalIndex) - 5), 95), update);
    }

    public static enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL;
    }

    public interface IOnLoadConditionDataCallback {

        void onLoad(ConditionDataInfo data);
    }

    public interface IOnWriteCallback {

        void onWrite(WriteState state);
    }

    public void writeWatchSetting() {
        // Without the features service nothing can be written. The sequence finishes with false
        // right away and no token is requested.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null, "writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }
        // Only this kind of connection may write the watch setting
        if (mKindsOfConnection != 5) {
            logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() no update. kinds of connection is not target.");
            // The limit is cleared here too, so a value left from this call cannot lead to a write
            // on a later call.
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }
        final WatchInfo.TimeDataType timeDataType = WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA;
        final long writeLimitTime = mWatchInfo.getTime(timeDataType);
        final long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The write limit is cleared before it is compared, so a stored limit allows at most one
        // attempt. Any later call reads 0 and ends with no update.
        mWatchInfo.setTime(timeDataType, 0L);
        final LogKind kind = LogKind.DEBUG;
        logAirUpdate(kind, null, null, "writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + currentTime);
        // A limit earlier than the corrected current time means the window has passed. For
        // example, limit 1000 against current 1500 finishes with false.
        if (writeLimitTime < currentTime) {
            logAirUpdate(kind, null, null, "writeWatchSetting() no update.");
            mCallback.onFinish(false);
            return;
        }
        logAirUpdate(kind, null, null, "writeWatchSetting() post");
        // Nothing below runs until the connection process token is granted.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            public void run(final ConnectWatchClient.ConnectionProcessToken token) {
                logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() run");
                // The token, handler thread, air data interface and listener are all set up before
                // writeAirData starts.
                mConnectionProcessToken = token;
                setAirDataUpdateCompletedAllResultSucceed();
                final HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
                handlerThread.start();
                mHandlerThreadLooper = handlerThread.getLooper();
                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                writeWatchSetting(new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        // Any state other than COMPLETED, including both cancel kinds, finishes
                        // the sequence as not completed.
                        finish(state == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    private boolean checkUpdateNordicBleFirm(final ConditionDataInfo info, final NordicBleFirmVersion.DataType dataType) {
        final LogKind kind = LogKind.DEBUG;
        logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() dataType=" + dataType);
        // Version and setting must both be present. If either is null the result is false, even
        // when forced.
        if (mNordicBleFirmVersion != null && mNordicBleFirmSetting != null) {
            final List<AirData.Type> forceUpdateAirDataTypes = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
            final AirData.Type nordicBleFirmType = AirData.Type.NORDIC_BLE_FIRM;
            final boolean forceUpdate = forceUpdateAirDataTypes.contains(nordicBleFirmType);
            final NordicBleFirmSetting.DataType settingDataType = dataType.getSettingDataType();
            final RemoteCasioWatchFeaturesService.VersionInformation versionInformation = dataType.getVersionInformation();
            final boolean settingEnable = mNordicBleFirmSetting.isEnable(settingDataType);
            logAirUpdate(kind, "2-3", null,
                    "checkUpdateNordicBleFirm() forceUpdate=" + forceUpdate + ", settingEnable=" + settingEnable);
            // Forcing overrides a disabled setting. Without it, a disabled type ends the check
            // before any version is read.
            if (!forceUpdate && !settingEnable) {
                return false;
            }
            final int watchVersion = versionInformation.getVersion(info.getVersionInformation());
            final int appVersion = mNordicBleFirmVersion.getVersion(dataType);
            logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() ver watch=" + watchVersion + ", app=" + appVersion);
            // Unless forced, a watch version of 0 or below, or a negative app version, counts as
            // invalid. An app version of 0 is still accepted.
            if (!forceUpdate && (watchVersion <= 0 || appVersion < 0)) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() invalid version data.");
                return false;
            }
            // Only a strictly newer app version is written. Watch 3 with app 3 gives no update,
            // while watch 3 with app 4 does. Forcing skips this check and the one above.
            if (!forceUpdate && watchVersion >= appVersion) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() no update.");
                return false;
            }
            final File localDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(mGattClientService,
                    mNordicBleFirmVersion.isUsePreset(), mDeviceType);
            logAirUpdate(kind, null, null,
                    "checkUpdateNordicBleFirm() usePreset=" + mNordicBleFirmVersion.isUsePreset() + ", path="
                    + localDir.getPath() + "/" + mNordicBleFirmSetting.getFileName(settingDataType));
            // The firmware file must load even when forced. A missing file always gives false.
            if (NordicBleFirmData.load(mGattClientService, mNordicBleFirmVersion.isUsePreset(), mDeviceType,
                    mNordicBleFirmSetting.getFileName(settingDataType)) == null) {
                logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() data is null.");
                return false;
            }
            // A soft device update also needs the additional-info setting and its own data file.
            // Both are chosen by the watch's BLE_ADDITIONAL_INFO2 version.
            if (dataType == NordicBleFirmVersion.DataType.SOFT_DEVICE) {
                final NordicBleFirmOldapSetting oldapSetting = NordicBleFirmOldapSetting.load(mGattClientService,
                        mNordicBleFirmVersion.isUsePreset(), mDeviceType);
                if (oldapSetting == null) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() setting is null.");
                    return false;
                }
                final int additionalInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(info.getVersionInformation());
                if (!forceUpdate && !oldapSetting.isEnable(additionalInfoVersion)) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() setting is disable.");
                    return false;
                }
                if (NordicBleFirmData.load(mGattClientService, mNordicBleFirmVersion.isUsePreset(), mDeviceType,
                        oldapSetting.getFileName(additionalInfoVersion)) == null) {
                    logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() oldap data is null.");
                    return false;
                }
            }
            logAirUpdate(kind, "2-3", nordicBleFirmType, "checkUpdateNordicBleFirm() return true.");
            return true;
        }
        logAirUpdate(kind, "2-3", null, "checkUpdateNordicBleFirm() nothing data.");
        return false;
    }

    /**
     * The new looper replaces any stored one. The listener stays registered only while the version
     * information is being read.
     */
    private void checkUpdate(final ICheckUpdateCallback callback) {
        final HandlerThread handlerThread = new HandlerThread("configuration-airdata-checkupdate-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        loadOnlyVersionInformation(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo data) {
                // The looper is quit and the listener removed before the targets are computed, so
                // the thread ends once the version data has arrived.
                mHandlerThreadLooper.quit();

                mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

                final Set<AirData.Type> airDataTargets = checkUpdateAirDataTarget(data);
                callback.onFinish(airDataTargets);
            }
        });
    }

    private void notifyAirDataProgress(final AirData.Type type, final int progress, final boolean canceled) {
        // Every progress call is logged, DST info included, even though DST info is not passed on.
        logAirUpdate(LogKind.DEBUG, null, type, "notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        // DST info progress is not reported
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), type, progress, canceled);
        }
    }

    /**
     * Each static helper forwards to the matching instance method on aObject, which must be
     * non-null. The handler calls them with the enclosing sequence object.
     */
    public static boolean checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence aObject) {
        return aObject.isAutoConnectOnNotPartime();
    }

    public static void readSettingForTargetValue(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadSettingForTargetValue();
    }

    public static void startWatchSettingWrite(BleConfigurationAirDataSequence aObject, IOnWriteCallback aCallback) {
        aObject.writeWatchSetting(aCallback);
    }

    public static boolean isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence aObject) {
        return aObject.isEnableUpdateForAutoConnectOnNotParttime();
    }

    public static void readSettingForUserProfile(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadSettingForUserProfile();
    }

    public static void startWatchSoftWrite(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.writeWatchSoft(aConditionDataInfo);
    }

    public static boolean checkManualConnection(BleConfigurationAirDataSequence aObject) {
        return aObject.isManualConnection();
    }

    public static void readTideData(BleConfigurationAirDataSequence aObject, byte aTideNumber) {
        aObject.requestReadTideData(aTideNumber);
    }

    public static long getUserRequestTimeoutTime() {
        return USER_REQUEST_TIMEOUT_TIME;
    }

    public static void triggerBleFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadBleFirmFiles();
    }

    public static void readTimerName(BleConfigurationAirDataSequence aObject, byte aTimerNumber) {
        aObject.requestReadTimerName(aTimerNumber);
    }

    public static long getWaitTimeBeforeSendAirData() {
        return WAIT_TIME_BEFORE_SEND_AIR_DATA;
    }

    public static void triggerCasioFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadCasioFirmFiles();
    }

    public static void readWatchCondition(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadWatchCondition();
    }

    public static long getWaitTimeBeforeStartStmTransaction() {
        return WAIT_TIME_BEFORE_START_STM_TRANSACTION;
    }

    public static void triggerConditionDataLoad(BleConfigurationAirDataSequence aObject, IOnLoadConditionDataCallback aCallback) {
        aObject.loadConditionData(aCallback);
    }

    public static void writeCityName(BleConfigurationAirDataSequence aObject, byte aCityNumber) {
        aObject.requestWriteCityName(aCityNumber);
    }

    public static long getWaitWatchTimeoutTime() {
        return WAIT_WATCH_TIMEOUT_TIME;
    }

    public static void triggerDstDataLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadDstDataFiles();
    }

    public static void writeConvoy(BleConfigurationAirDataSequence aObject, RemoteCasioWatchFeaturesService.ConvoyData aConvoyData) {
        aObject.requestWriteConvoy(aConvoyData);
    }

    public static long getWaitWatchTimeoutTimeForConfirmationSectorEnd() {
        return WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;
    }

    public static void triggerGpsMapLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadGpsMapFiles();
    }

    public static void writeConvoyCcc(BleConfigurationAirDataSequence aObject, boolean aIsChangeConfig) {
        aObject.requestWriteConvoyCcc(aIsChangeConfig);
    }

    /**
     * This check needs no instance: it depends only on the air data type and device type passed
     * in.
     */
    public static boolean checkAirDataEnabledForDeviceType(AirData.Type aType, CasioLibUtil.DeviceType aDeviceType) {
        return isEnableAirDataForDeviceType(aType, aDeviceType);
    }

    public static void triggerNordicBleFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadNordicBleFirmFiles();
    }

    public static void writeDataRequestSP(BleConfigurationAirDataSequence aObject, byte aDataType, byte aValue) {
        aObject.requestWriteDataRequestSP(aDataType, aValue);
    }

    /**
     * This is a static form of logAirUpdate, so code outside an instance context can log through
     * it.
     */
    public static void logAirUpdateMessage(LogKind aLogKind, String aPrefix, AirData.Type aType, String aLog) {
        logAirUpdate(aLogKind, aPrefix, aType, aLog);
    }

    public static byte[] loadSonyFirmDataFor(BleConfigurationAirDataSequence aObject, byte aIndex) {
        return aObject.loadSonyFirmData(aIndex);
    }

    public static void writeDataRequestSPCcc(BleConfigurationAirDataSequence aObject, boolean aIsChangeConfig) {
        aObject.requestWriteDataRequestSPCcc(aIsChangeConfig);
    }

    public static void triggerSonyFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSonyFirmFiles();
    }

    public static void writeDstSetting(BleConfigurationAirDataSequence aObject, byte aDstNumber) {
        aObject.requestWriteDstSetting(aDstNumber);
    }

    public static byte[] loadSotbWatchSoftDataFor(BleConfigurationAirDataSequence aObject, byte aIndex) {
        return aObject.loadSotbWatchSoftData(aIndex);
    }

    public static void writeDstWatchState(BleConfigurationAirDataSequence aObject, byte aDstNumber) {
        aObject.requestWriteDstWatchState(aDstNumber);
    }

    public static void triggerSotbWatchSoftLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSotbWatchSoftFiles();
    }

    public static void writeLocationAndRadioInformation(BleConfigurationAirDataSequence aObject, byte aCityNumber) {
        aObject.requestWriteLocationAndRadioInformation(aCityNumber);
    }

    public static void triggerStmWatchSoftLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadStmWatchSoftFiles();
    }

    public static void writeNotificationManager(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteNotificationManager();
    }

    public static void triggerSwimFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSwimFirmFiles();
    }

    public static void writeReminderName(BleConfigurationAirDataSequence aObject, byte aReminderNumber) {
        aObject.requestWriteReminderName(aReminderNumber);
    }

    public static void triggerWatchSoftLoad(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.loadWatchSoftFiles(aConditionDataInfo);
    }

    public static void writeSettingForAlm(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForALM();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     */
    public static void advanceFromBleFirm(BleConfigurationAirDataSequence aObject) {
        aObject.nextFromBleFirm();
    }

    public static void writeSettingForBasic(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForBasic();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromCasioFirm(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromCasioFirm(aConditionDataInfo);
    }

    public static void writeSettingForCustomAlert(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForCustomAlert();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromDstData(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromDstData(aConditionDataInfo);
    }

    public static void writeSettingForExercise(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForExercise();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromGpsMap(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromGpsMap(aConditionDataInfo);
    }

    /**
     * 腕時計設定の書き込み.
     *
     * @param aCallback 書き込み状態を受け取るコールバック
     */
    private void writeWatchSetting(final IOnWriteCallback aCallback){
        // This type sets the global type used for logs and progress notices. It also sets the DRSP
        // categories sent in the closing step.
        final WriteAirDataType writeAirDataType = mDeviceType.isUseSotbWatchSoft() ?
                WriteAirDataType.SOTB_WATCH_SOFT : WriteAirDataType.WATCH_SOFT;
                logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting()");

                // The same category value goes to the listener, to the opening request and to the
                // data request 4 sent on message 81. Keep them matched.
                mResultInfo.startWriteAirData((byte) 13);

                // The listener's target is set before any request goes out. The end-transaction
                // step follows the same order.
                mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);

                // 書き込みシーケンス用のHandlerを生成
                final boolean useWT5City = mDeviceType.isUseWT5City();
                final boolean useWT2City = mDeviceType.isUseWT2City();
                final boolean useCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();
                // Each call builds a new handler, so every counter and flag starts at zero or
                // false. Every message runs on mHandlerThreadLooper's thread, so this state is
                // touched by one thread only. mHandlerThreadLooper must be set before this method
                // runs.
                mCurrentHandler = new Handler(mHandlerThreadLooper) {

                    private int mWriteDstWatchStateCount = 0;
                    private int mWriteDstSettingCount = 0;
                    private int mWriteCityNameCount = 0;
                    private boolean mWriteCityNameThreeLetterCode = false;
                    private int mWriteCityNameThreeLetterCodeCount = 0;

                    private int mWriteLocationAndRadioInformationCount = 0;
                    private int mWriteTimerNameCount = 0;
                    private int mWriteTideDataCount = 0;
                    private int mWriteReminderNameCount = 0;
                    private int mWriteSettingForReminderCount = 0;
                    private boolean mWriteWatchSoftEndTransaction = false;
                    // Once finish sets this, every later message is ignored, including late
                    // replies or another 999.
                    private boolean mClose = false;

                    /**
                     * ハンドラメッセージ.受信したメッセージに応じて次の書き込み要求を行う.
                     * @param aMessage メッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
                        if (!mClose) {
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstWatchStateCount=" + mWriteDstWatchStateCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstSettingCount=" + mWriteDstSettingCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameCount=" + mWriteCityNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameThreeLetterCodeCount=" + mWriteCityNameThreeLetterCodeCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteLocationAndRadioInformationCount=" + mWriteLocationAndRadioInformationCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTimerNameCount=" + mWriteTimerNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTideDataCount=" + mWriteTideDataCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteReminderNameCount=" + mWriteReminderNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteSettingForReminderCount=" + mWriteSettingForReminderCount);

                            // Each what value is the cue for one step, so every write must draw
                            // the reply that starts the next step. The chain runs DST watch state,
                            // DST setting, city name, location and radio, basic through mode
                            // customize 3, data request 4, and then 9 twice. If a reply is
                            // missing, the chain stalls.
                            switch(aMessage.what) {
                            // エラーが発生した場合
                            case 999:
                                // On error the sequence ends with CANCEL_ABNORMAL. The result
                                // status is not set here, so it keeps whatever it already held.
                                finish(false);
                                break;
                            // When neither city variant is in use, -1 is sent in place of index 0.
                            // The reply to it still comes through the 31 branch with a count of 1,
                            // and that branch moves straight to DST setting.
                            case 7:
                                // City 設定
                                if (useWT5City || useWT2City) {
                                    writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)0);
                                } else {
                                    // 以降のシーケンスへ
                                    writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)-1);
                                }
                                break;
                            case 31:
                                // City 設定
                                ++mWriteDstWatchStateCount;
                                // WT-5 writes DST watch state indexes 0, 2 and 4: reply 1 sends 2,
                                // reply 2 sends 4, and reply 3 moves on to DST setting index 0.
                                // WT-2 writes 0 and 2. Any other device sends only the opening
                                // request and goes to DST setting 0 on the first reply.
                                if(useWT5City && mWriteDstWatchStateCount < 3){ // WT-5
                                    if(mWriteDstWatchStateCount == 1){
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)2);
                                    } else {
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)4);
                                    }
                                } else if(useWT2City && mWriteDstWatchStateCount < 2){ // WT-2
                                    if(mWriteDstWatchStateCount == 1){
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)2);
                                    }
                                } else {
                                    writeDstSetting(BleConfigurationAirDataSequence.this, (byte)0);
                                }
                                break;
                            case 33:
                                ++mWriteDstSettingCount;
                                // The count is the next index. Other devices write indexes 0 and
                                // 1, WT-2 writes 0 to 2, and WT-5 writes 0 to 5. After that, city
                                // names start from 0.
                                if(mWriteDstSettingCount < 2 || (useWT5City && mWriteDstSettingCount < 6) || (useWT2City && mWriteDstSettingCount < 3)){
                                    writeDstSetting(BleConfigurationAirDataSequence.this, (byte)mWriteDstSettingCount);
                                } else {
                                    writeCityName(BleConfigurationAirDataSequence.this, (byte)0);
                                }
                                break;
                            case 35:
                                // 都市名の書き込み後、3レターコード対応機種は番号 6 以降で3レターコードを書き込む
                                if (!mWriteCityNameThreeLetterCode) {
                                    ++mWriteCityNameCount;
                                    // The limits match the DST setting step: 2, 3 (WT-2) or 6
                                    // (WT-5) names. Three-letter-code devices then run a second
                                    // pass offset by 6, so WT-5 writes names 0 to 5 and then 6 to
                                    // 11, while other devices write 0, 1, 6 and 7.
                                    if (mWriteCityNameCount >= 2 && (!useWT5City || mWriteCityNameCount >= 6) && (!useWT2City || mWriteCityNameCount >= 3)) {
                                        if (useCityNameThreeLetterCode) {
                                            // The flag is set before the first three-letter write,
                                            // so that write's reply is counted by the second
                                            // counter and not the first.
                                            mWriteCityNameThreeLetterCode = true;
                                            writeCityName(BleConfigurationAirDataSequence.this, (byte)6);
                                        } else {
                                            writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                                        }
                                    } else {
                                        writeCityName(BleConfigurationAirDataSequence.this, (byte)mWriteCityNameCount);
                                    }
                                } else {
                                    ++mWriteCityNameThreeLetterCodeCount;
                                    // The same limits as the first pass apply, counted from the
                                    // write of index 6. For WT-2 that means indexes 6, 7 and 8.
                                    if (mWriteCityNameThreeLetterCodeCount >= 2 && (!useWT5City || mWriteCityNameThreeLetterCodeCount >= 6) && (!useWT2City || mWriteCityNameThreeLetterCodeCount >= 3)) {
                                        writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                                    } else {
                                        writeCityName(BleConfigurationAirDataSequence.this, (byte)(mWriteCityNameThreeLetterCodeCount + 6));
                                    }
                                }
                                break;
                            case 37:
                                ++mWriteLocationAndRadioInformationCount;
                                // Location and radio information uses the same index ranges as DST
                                // setting: 0 to 1, 0 to 2 (WT-2) or 0 to 5 (WT-5). The basic
                                // setting follows.
                                if(mWriteLocationAndRadioInformationCount < 2 || (useWT5City && mWriteLocationAndRadioInformationCount < 6) || (useWT2City && mWriteLocationAndRadioInformationCount < 3)){
                                    writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)mWriteLocationAndRadioInformationCount);
                                } else {
                                    writeSettingForBasic(BleConfigurationAirDataSequence.this);
                                }
                                break;
                            case 39:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForSensor();
                                break;
                            case 41:
                                writeSettingForAlm(BleConfigurationAirDataSequence.this);
                                break;
                            case 43:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForTMR();
                                break;
                            case 45:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForSTWTargetTime();
                                break;
                            case 47:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForProgramTMR();
                                break;
                            case 49:
                                BleConfigurationAirDataSequence.this.requestWriteTimerName((byte) 1);
                                break;
                            case 51:
                                mWriteTimerNameCount++;
                                // Message 49 writes timer name 1. Replies 1 to 4 write names 2 to
                                // 5, and the fifth reply moves on to exercise. That makes five
                                // names in total.
                                if (mWriteTimerNameCount < 5) {
                                    BleConfigurationAirDataSequence.this.requestWriteTimerName((byte)(mWriteTimerNameCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    writeSettingForExercise(BleConfigurationAirDataSequence.this);
                                }
                                break;
                            case 53:
                                BleConfigurationAirDataSequence.this.requestWriteTideData((byte)2);
                                break;
                            case 55:
                                mWriteTideDataCount++;
                                // Tide data starts at index 2. Replies 1 to 3 write 3, 4 and 5,
                                // and the fourth reply starts reminder names at 1.
                                if (mWriteTideDataCount < 4) {
                                    BleConfigurationAirDataSequence.this.requestWriteTideData((byte)(mWriteTideDataCount + 2));
                                } else {
                                    // 以降のシーケンスへ
                                    writeReminderName(BleConfigurationAirDataSequence.this, (byte)1);
                                }
                                break;
                            case 57:
                                mWriteReminderNameCount++;
                                // Reminder names 1 to 5 are written: 1 comes from the tide step
                                // and 2 to 5 from here.
                                if (mWriteReminderNameCount < 5) {
                                    writeReminderName(BleConfigurationAirDataSequence.this, (byte)(mWriteReminderNameCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    BleConfigurationAirDataSequence.this.requestWriteSettingForReminder((byte)1);
                                }
                                break;
                            case 59:
                                mWriteSettingForReminderCount++;
                                // Reminder settings 1 to 5 are written, and then the run mode
                                // face.
                                if (mWriteSettingForReminderCount < 5) {
                                    BleConfigurationAirDataSequence.this.requestWriteSettingForReminder((byte)(mWriteSettingForReminderCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    BleConfigurationAirDataSequence.this.requestWriteSettingForRunModeFace();
                                }
                                break;
                            case 61:
                                writeSettingForCustomAlert(BleConfigurationAirDataSequence.this);
                                break;
                            case 63:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForRunMeasurement();
                                break;
                            case 65:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForHeartRateMonitor();
                                break;
                            case 67:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForNotificationMethod();
                                break;
                            case 69:
                                writeNotificationManager(BleConfigurationAirDataSequence.this);
                                break;
                            case 71:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForTargetValue();
                                break;
                            case 73:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForUserProfile();
                                break;
                            case 75:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForMarkingNaviPoint();
                                break;
                            case 77:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForModeCustomize();
                                break;
                            // Dispatch depends only on the what value, not on where a case sits in
                            // the switch.
                            case 118:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForModeCustomize2();
                                break;
                            case 79:
                                BleConfigurationAirDataSequence.this.requestWriteSettingForModeCustomize3();
                                break;
                            case 81:
                                writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte)4, (byte)13);
                                break;
                            case 9:
                                // Message 9 is expected twice. The first time it sets the flag,
                                // points the listener at this write type's DRSP categories and
                                // sends data request 4 with them. The second time it reports 100%
                                // and completion, then finishes. Nothing in this handler clears
                                // the flag.
                                if (mWriteWatchSoftEndTransaction) {
                                    // The success path reports progress and completion here, and
                                    // finish then sends its own progress notice.
                                    mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), 100, false);
                                    mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
                                    // Handler処理を終了し、呼び出し元へ終了を通知する
                                    finish(true);
                                } else {
                                    mWriteWatchSoftEndTransaction = true;
                                    // The target categories change before the closing request is
                                    // sent, mirroring the order used at the start.
                                    mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
                                    writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte)4, writeAirDataType.getDrspCategories());
                                }
                                break;
                            }
                        }
                    }

                    // finish is the only exit: 999 calls it with false and the second message 9
                    // calls it with true.
                    private void finish(boolean aIsSuccess) {
                        // シーケンス処理終了を通知
                        BleConfigurationAirDataSequence.this.notifyAirDataProgress(writeAirDataType.getGlobalType(), 100, !aIsSuccess);
                        // 成功の場合、Resultのステータスを成功に設定
                        if (aIsSuccess) {
                            // Only success writes a status here. A failed run leaves the result as
                            // it was.
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        // The write is closed on both paths, after the status is set.
                        mResultInfo.finishWriteAirData();
                        // mClose is set before the callback, so anything the callback triggers
                        // that reaches this handler is ignored.
                        mClose = true;
                        // This handler only ever reports COMPLETED or CANCEL_ABNORMAL, never
                        // WRITING or CANCEL_NORMAL.
                        aCallback.onWrite(aIsSuccess ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
                    }
                };
                // This request goes out only after mCurrentHandler is assigned, so the handler
                // that drives the remaining steps already exists when the chain begins.
                requestWriteDataRequestSP((byte)0, (byte)13);
    }

    /**
     * コンストラクタ.シーケンス処理で必要なオブジェクト等を引数からセット、又は、インスタンス化する.
     * @param aGattClientService	: GattClientService
     * @param aWatchInfo			: WatchInfo
     * @param aCallback			: シーケンス完了通知を受取るコールバックオブジェクト
     */
    public BleConfigurationAirDataSequence(GattClientService aGattClientService, WatchInfo aWatchInfo, ISequenceCallback aCallback) {
        // This constructor gives no connect client or features service, and it fixes
        // mKindsOfConnection at -1. aWatchInfo must be non-null, because its device type is read
        // here and shared with the new result info.
        mGattClientService = aGattClientService;
        mConnectWatchClient = null;
        mWatchFeaturesService = null;
        mWatchInfo = aWatchInfo;
        mDeviceType = aWatchInfo.getDeviceType();
        mKindsOfConnection = -1;
        mCallback = aCallback;
        mResultInfo = new WatchDataSequenceResultInfo(aGattClientService, mDeviceType);
    }

    /**
     * エアデータの更新要否チェックを行う.
     *
     * @param aInfo エアデータリクエスト情報.
     * @return 更新対象のAirData.TypeのSet
     */
    private Set<AirData.Type> checkUpdateAirDataTarget(final BleConfigurationAirDataSequence.ConditionDataInfo aInfo) {

        logAirUpdate(LogKind.DEBUG, "1", null, "checkUpdateAirDataTarget() aInfo=" + aInfo + " mDeviceType=" + mDeviceType);

        // A HashSet is returned, so the order of the checks below carries no meaning for the
        // caller; any write order has to be decided elsewhere.
        Set<AirData.Type> enabledTypes = new HashSet<>();
        // A missing request or device type yields an empty set, never null, so callers can iterate
        // the result without a null check.
        if ((aInfo == null) || (mDeviceType == null)) {
            // 対象データなし
            return enabledTypes;
        }

        // This guard returns before any type is examined, so when it applies not even DST_INFO or
        // MAP is offered for update.
        if(mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate() && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT)){
            // ウォッチソフトがNOT_ERASE状態の場合は更新対象なし
            return enabledTypes;
        }

        // Each block below follows the same order: load the files into the fields, run the check
        // that reads those fields, then null them. The check methods treat null fields as "no
        // data" and return false, so loading must come first. Clearing afterwards keeps one type's
        // loaded data from outliving this call.
        if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
            loadDstDataFiles();
            boolean isUpdateDst = checkUpdateDstData(aInfo);
            if (isUpdateDst) {
                enabledTypes.add(AirData.Type.DST_INFO);
            }
            mDstIdVersion = null;
            mDstIdSetting = null;
            mDstIdData = null;
        }
        // SOTB_WATCH_SOFT and WATCH_SOFT are exclusive for a device type, so at most one of them
        // can appear in the result.
        if (mDeviceType.isUseSotbWatchSoft()) {
            if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                loadSotbWatchSoftFiles();
                boolean isUpdateSotbWatchSoft = checkUpdateSotbWatchSoft(aInfo);
                if (isUpdateSotbWatchSoft) {
                    enabledTypes.add(AirData.Type.SOTB_WATCH_SOFT);
                }
                mSotbWatchSoftVersion = null;
                mSotbWatchSoftSetting = null;
            }
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                // Unlike the other loaders, the watch soft loader receives the request info.
                loadWatchSoftFiles(aInfo);
                boolean isUpdateWatchSoft = checkUpdateWatchSoft(aInfo);
                if (isUpdateWatchSoft) {
                    enabledTypes.add(AirData.Type.WATCH_SOFT);
                }
                // ClearWatchSoftData
                mWatchSoftVersion = null;
                mWatchSoftSetting = null;
                mWatchSoftData = null;
            }
        }

        if (mDeviceType.isUseStmWatchSoft()) {
            if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
                loadStmWatchSoftFiles();
                boolean isUpdateStmWatchSoft = checkUpdateStmWatchSoft(aInfo);
                if (isUpdateStmWatchSoft) {
                    enabledTypes.add(AirData.Type.STM_WATCH_SOFT);
                }
                mStmWatchSoftVersion = null;
                mStmWatchSoftSetting = null;
            }
        }

        // NORDIC_BLE_FIRM and BLE_FIRM are likewise exclusive. The Nordic check signals an update
        // by returning a non-null version rather than true.
        if (mDeviceType.isUseNordicBleFirmAirData()) {
            if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                loadNordicBleFirmFiles();
                NordicBleFirmVersion.DataType updateNordicBleFirm = checkUpdateNordicBleFirm(aInfo);
                if (updateNordicBleFirm != null) {
                    enabledTypes.add(AirData.Type.NORDIC_BLE_FIRM);
                }
                mNordicBleFirmVersion = null;
                mNordicBleFirmSetting = null;
            }
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                loadBleFirmFiles();
                // The flag is taken from the same setting that checkUpdateBleFirm compares it
                // against, so that method's mismatch guard never rejects this call. When the flag
                // is true, the version comparison is skipped.
                boolean isBeforeWatchSoft = (mBleFirmSetting != null) && mBleFirmSetting.isWriteBeforeWatchSoft();
                boolean isUpdateBleFirm = checkUpdateBleFirm(aInfo, isBeforeWatchSoft);
                if (isUpdateBleFirm) {
                    enabledTypes.add(AirData.Type.BLE_FIRM);
                }
                // ClearBleFirmData
                mBleFirmVersion = null;
                mBleFirmSetting = null;
                mBleFirmData = null;
            }
        }

        if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
            loadGpsMapFiles();
            boolean isUpdateGpsMap = checkUpdateGpsMap(aInfo);
            if (isUpdateGpsMap) {
                enabledTypes.add(AirData.Type.MAP);
            }
            // ClearMapData
            mMapVersion = null;
            mMapSetting = null;
            mMapData = null;
        }

        if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
            loadSonyFirmFiles();
            boolean isUpdateSonyFirm = checkUpdateSonyFirm(aInfo);
            if (isUpdateSonyFirm) {
                enabledTypes.add(AirData.Type.SONY_FIRM);
            }
            // ClearSonyFirmData
            mSonyFirmVersion = null;
            mSonyFirmSetting = null;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
            loadCasioFirmFiles();
            boolean isUpdateCasioFirm = checkUpdateCasioFirm(aInfo);
            if (isUpdateCasioFirm) {
                enabledTypes.add(AirData.Type.CASIO_FIRM);
            }
            // ClearCasioFirmData
            mCasioFirmVersion = null;
            mCasioFirmSetting = null;
            mCasioFirmData = null;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
            loadSwimFirmFiles();
            boolean isUpdateSwimFirm = checkUpdateSwimFirm(aInfo);
            if (isUpdateSwimFirm) {
                enabledTypes.add(AirData.Type.SWIM_FIRM);
            }
            // ClearSwimFirmData
            mSwimFirmVersion = null;
            mSwimFirmSetting = null;
            mSwimFirmData = null;
        }
        return enabledTypes;
    }

    /**
     * BLE_FIRMの更新要否をチェックする.
     */
    private boolean checkUpdateBleFirm(final BleConfigurationAirDataSequence.ConditionDataInfo aInfo, final boolean aIsBeforeWatchSoft) {

        if ((mBleFirmVersion == null) || (mBleFirmSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() nothing data.");
            return false;
        }

        // Force update is tested before the enable flag and the versions. A forced type is
        // therefore reported even when its setting is disabled or the watch is already up to date;
        // the other check methods behave the same way.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM)) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() setting is force update.");
            return true;
        }

        // A mismatch means this call is for the other write phase, so the firmware is not reported
        // from it.
        if (mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        // ウォッチソフト前の書き込みでない場合のみバージョンを比較する
        if(!aIsBeforeWatchSoft){

            int majorBleFirmVer = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion(aInfo.getVersionInformation());
            int majorAppBleFirmVer = mBleFirmVersion.getAppVersion();
            logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() ver watch=" + majorBleFirmVer + ", app=" + majorAppBleFirmVer);
            // A watch version of 0 counts as invalid here, while an app version of 0 is accepted.
            if ((majorBleFirmVer <= 0) || (majorAppBleFirmVer < 0)) {

                logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() invalid version data."); // 無効
                return false;
            }

            // An update is needed only when the watch is strictly older. Watch 3, app 5 gives
            // true; watch 5, app 5 gives false.
            if (majorBleFirmVer >= majorAppBleFirmVer) {
                logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() no update.");
                return false;
            }

        }

        // Here the enable flag is checked after the version comparison, whereas the other checks
        // test it first. The result is the same, because both paths return false.
        if (!mBleFirmSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() setting is disable.");
            return false;
        }

        logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() return true.");
        return true;
    }

    /**
     * CASIO_FIRMの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateCasioFirm(final ConditionDataInfo aInfo) {
        if ((mCasioFirmVersion == null) || (mCasioFirmSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() nothing data.");
            return false;
        }

        final List<AirData.Type> forceUpdateList = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
        if (forceUpdateList.contains(AirData.Type.CASIO_FIRM)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null,"checkUpdateCasioFirm() setting is force update.");
            return true;
        }
        if (!mCasioFirmSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", null,"checkUpdateCasioFirm() setting is disable.");
            return false;
        }

        int watchCasioFirmVer = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion(aInfo.getVersionInformation());
        int appCasioFirmVer = mCasioFirmVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() ver watch=" + watchCasioFirmVer + ", app=" + appCasioFirmVer);
        // As with BLE_FIRM, a watch version of 0 is rejected, and the watch must be strictly below
        // the app version for an update.
        if ((watchCasioFirmVer <= 0) || (appCasioFirmVer < 0)) {

            logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        if(watchCasioFirmVer >= appCasioFirmVer)          {
            logAirUpdate(LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * DSTデータの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateDstData(final ConditionDataInfo aInfo) {
        if ((mDstIdVersion == null) || (mDstIdSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() nothing data.");
            return false;
        }

        final List<AirData.Type> forceUpdateList = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes;
        if (forceUpdateList.contains(AirData.Type.DST_INFO)) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is force update.");
            return true;
        }
        if (!mDstIdSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is disable.");
            return false;
        }


        // 特定機種ではウォッチソフトのバージョン状態を確認する
        if (mDeviceType == CasioLibUtil.DeviceType.GD_B500 || mDeviceType == CasioLibUtil.DeviceType.WS_B1000|| mDeviceType == CasioLibUtil.DeviceType.GMD_B300|| mDeviceType == CasioLibUtil.DeviceType.F_B100W) {

            // On the listed models, when both the rewritable and the protected watch soft versions
            // read 1, no DST update is offered, whatever the DST versions say.
            int watchSoftDataVer = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aInfo.getVersionInformation());
            int watchSoftProtectVer = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aInfo.getVersionInformation());

            if ((watchSoftDataVer == 0x1) && (watchSoftProtectVer == 0x1)) {

                logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() return false. deviceType=" + mDeviceType + ", protectVersion=" + watchSoftProtectVer + ", watchVer=" + watchSoftDataVer);
                return false;
            }
        }

        // For device types that skip the DST ID, only the DST version decides, and an invalid DST
        // ID is then ignored.
        boolean checkDstId = !mDeviceType.isNoCheckAirDataVersionDstId();

        int watchDstVer = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(aInfo.getVersionInformation());
        // The app DST version comes from the shared AirData DST info, not from the loaded
        // mDstIdVersion; only the DST ID uses the loaded file.
        int appDstVer = mAirData.getDstInfo().getDstVersion().getWatchVersion();

        int watchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aInfo.getVersionInformation());
        int appDstId = mDstIdVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch=" + watchDstVer + ", app=" + appDstVer + ", dst-id watch=" + watchDstId + ", app=" + appDstId);
        // Unlike the firmware checks, 0 is a valid DST version and DST ID; only negative values
        // are rejected.
        if ((watchDstVer < 0) || (appDstVer < 0) || (checkDstId && (watchDstId < 0))  || (checkDstId && (appDstId < 0))) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() invalid version data.");
            return false;
        }

        // An update is needed if either value is behind. For example, DST version watch 4 and app
        // 4 with DST ID watch 2 and app 3 gives true. With the ID check off, the same numbers give
        // false.
        if ((watchDstVer >= appDstVer) && (!checkDstId || (watchDstId >= appDstId))) {

            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }

    /**
     * GPS-MAPデータの更新要否をチェックする.
     *
     * @return 更新が必要: true
     */
    private boolean checkUpdateGpsMap(final ConditionDataInfo aInfo) {
        if ((mMapVersion == null) || (mMapSetting == null)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() nothing data.");
            return false;
        }

        if(CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.MAP)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is force update.");
            return true;
        }
        if (!mMapSetting.isEnable()) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is disable.");
            return false;
        }

        int watchMapVer = RemoteCasioWatchFeaturesService.VersionInformation.MAP.getVersion(aInfo.getVersionInformation());
        int appMapVer = mMapVersion.getMapVersion();

        int watchTzDstVer = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.getVersion(aInfo.getVersionInformation());
        int appTzDstVer = mMapVersion.getTzDstTblVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() map-ver watch=" + watchMapVer + ", app=" +appMapVer + ", tz-dst-tbl-ver watch=" + watchTzDstVer + ", app=" + appTzDstVer);
        // A negative value on either side for either table suppresses the update entirely, even if
        // the other table is behind.
        if ((watchMapVer < 0) || (appMapVer < 0) || (watchTzDstVer < 0) || (appTzDstVer < 0)) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() invalid version data.");

            return false;
        }

        // Either table being behind is enough. For example, map version watch 7 and app 7 with
        // TZ/DST table watch 1 and app 2 returns true.
        if ((watchMapVer >= appMapVer)
                && (watchTzDstVer >= appTzDstVer)
        ) {

            logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() no update.");
            return false;
        }

        return true;
    }

    /**
     * エアデータ更新要否のチェックを行うためのpublicメソッド.
     *
     * @param aService GattClientService.
     * @param aWatchInfo 接続先ウォッチ情報.
     * @param aCallback チェック完了時に呼び出すコールバック.
     */
    public static void checkUpdateLatest(final GattClientService aService, final WatchInfo aWatchInfo, final ICheckUpdateCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, null, "checkUpdateLatest() aWatchInfo=" + aWatchInfo);
        // A new sequence object is built on every call and used only for this check, so field
        // state from one check does not carry into another.
        BleConfigurationAirDataSequence airDataSeq = new  BleConfigurationAirDataSequence(aService, aWatchInfo, null);
        airDataSeq.checkUpdateLatestInternal(aWatchInfo, aCallback);
    }

    /**
     * AirData更新チェック.
     * @param aWatchInfo WatchInfo.
     * @param aCallBack callback.
     */
    private void checkUpdateLatestInternal(final WatchInfo aWatchInfo, final ICheckUpdateCallback aCallBack) {

        ConditionDataInfo info = new ConditionDataInfo();

        RemoteValueCache remoteValueCache =  aWatchInfo.getRemoteValueCache();

        // The version information and watch condition come from the remote value cache, not from a
        // fresh GATT read, so the result reflects whatever the cache holds at the time of the
        // call.
        info.setVersionInformation(remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION));
        info.setWatchCondition(aWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_WATCH_CONDITION));

        Set<AirData.Type> set = checkUpdateAirDataTarget(info);

        // The callback runs on the caller's thread before this method returns; no Handler is
        // involved.
        aCallBack.onFinish(set);
    }

    /**
     * All checkUpdate methods follow the same order. Missing files give false, a forced type gives
     * true and skips the enable and version checks, a disabled setting gives false, then the
     * versions are compared.
     */
    private boolean checkUpdateSonyFirm(ConditionDataInfo conditionDataInfo) {
        if (mSonyFirmVersion == null || mSonyFirmSetting == null) {
            logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SONY_FIRM)) {
            logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is force update.");
            return true;
        }
        if (!mSonyFirmSetting.isEnable()) {
            logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSonyFirmVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm()" +
            " ver watch=" + verInfoVersion + ", app=" + verFileVersion);
        // The watch must report a version above 0, but a file version of 0 is accepted. For
        // example, watch=0 and app=3 gives false, while watch=1 and app=0 passes on to the
        // comparison below.
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(LogKind.DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm() invalid version data.");
            return false;
        }
        // An update happens only when the app file is strictly newer. Watch=5, app=5 gives false;
        // watch=5, app=6 gives true.
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-6", Type.SONY_FIRM, "checkUpdateSonyFirm() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateSotbWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mSotbWatchSoftVersion == null || mSotbWatchSoftSetting == null) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SOTB_WATCH_SOFT)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is force update.");
            return true;
        }
        if (!mSotbWatchSoftSetting.isEnable()) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSotbWatchSoftVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateStmWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mStmWatchSoftVersion == null || mStmWatchSoftSetting == null) {
            logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.STM_WATCH_SOFT)) {
            logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is force update.");
            return true;
        }
        if (!mStmWatchSoftSetting.isEnable()) {
            logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mStmWatchSoftVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateSwimFirm(ConditionDataInfo conditionDataInfo) {
        if (mSwimFirmVersion == null || mSwimFirmSetting == null) {
            logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() nothing data.");
            return false;
        }
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.SWIM_FIRM)) {
            logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is force update.");
            return true;
        }
        if (!mSwimFirmSetting.isEnable()) {
            logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is disable.");
            return false;
        }
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mSwimFirmVersion.getAppVersion();
        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() ver watch=" +
            verInfoVersion + ", app=" + verFileVersion);
        // Unlike the other checks, a watch version of 0 counts as valid here. So watch=0, app=1
        // updates the swim firmware, whereas the same numbers give false elsewhere.
        if (verInfoVersion < 0 || verFileVersion < 0) {
            logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() no update.");
            return false;
        }
        return true;
    }

    private boolean checkUpdateWatchSoft(ConditionDataInfo conditionDataInfo) {
        if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() nothing data.");
            return false;
        }
        boolean isForceUpdate = CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.WATCH_SOFT);
        // On kind-of-connection 5 the force flag is ignored, and the enable and version checks
        // below still decide.
        if (isForceUpdate) {
            // kind-of-connection 5: reconnect return setting
            if (mKindsOfConnection != 5) {
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update.");
                return true;
            } else {
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update," +
                    " kind-of-connection is reconnect return setting.");
            }
        }
        if (!mWatchSoftSetting.isEnable()) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is disable.");
            return false;
        }
        // The protect-area version and the assets version are only logged. The decision uses only
        // the rewritable watch version and the file version.
        int verInfoVersionOfProtect = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verInfoVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(
            conditionDataInfo.getVersionInformation());
        int verFileVersion = mWatchSoftVersion.getAppVersion();
        String verAssets = AirDataConfig.WatchSoftFiles.WatchSoft.getAssetsVersion(mGattClientService, true, mDeviceType);
        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() protect-ver=" + verInfoVersionOfProtect +
            ", ver watch=" + verInfoVersion + ", app=" + verFileVersion + ", assets=" + verAssets);
        if (verInfoVersion <= 0 || verFileVersion < 0) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() invalid version data.");
            return false;
        }
        if (verInfoVersion >= verFileVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() no update.");
            return false;
        }
        return true;
    }

    private void finish(boolean result) {

        logAirUpdate(LogKind.DEBUG, null, null, "finish()");

        // Quitting the looper first drops messages still queued on the handler thread, so no
        // pending step runs while listeners and the token are being removed.
        mHandlerThreadLooper.quit();

        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        // The token is cleared after release so it is released only once.
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        // The caller is told the result before the completed-all notifications go out.
        mCallback.onFinish(result);
        // Both overloads are sent for the same device. The second carries the result, which stays
        // false unless it is set to true.
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice(), getAirDataUpdateCompletedAllResult());

    }

    private boolean getAirDataUpdateCompletedAllResult() {
        return mAirDataUpdateCompletedAllResult;
    }

    /**
     * True only for kinds 13 and 14.
     */
    private boolean isAutoConnectOnNotPartime() {
        if (mKindsOfConnection == 14) return true;
        if (mKindsOfConnection == 13) return true;
        return false;
    }

    /**
     * Covers the kinds in isAutoConnectOnNotPartime() plus kind 3.
     */
    private boolean isAutoTimeConnection() {
        if (mKindsOfConnection == 3) return true;
        if (mKindsOfConnection == 14) return true;
        if (mKindsOfConnection == 13) return true;
        return false;
    }

    /**
     * Wraps AirData.isEnableAirDataForDeviceType() and only adds a log line when the type is not
     * allowed for the device type.
     */
    private static boolean isEnableAirDataForDeviceType(Type airDataType, DeviceType deviceType) {
        if (AirData.isEnableAirDataForDeviceType(airDataType, deviceType)) {
            return true;
        }
        logAirUpdate(LogKind.DEBUG, null, airDataType, "isEnableAirDataForDeviceType() return false." +
            " airDataType=" + airDataType + ", deviceType=" + deviceType);
        return false;
    }

    /**
     * An update is allowed only while the app is in the foreground and the connection token was
     * not taken from the app setting. Either one failing blocks it.
     */
    private boolean isEnableUpdateForAutoConnectOnNotParttime() {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean lockFromAppSetting = mConnectWatchClient.isGetConnectionProcessTokenFromAppSetting();
        logAirUpdate(LogKind.DEBUG, null, null, "isEnableUpdateForNotPartTime()" +
            " isApplicationInForeground=" + isApplicationInForeground + ", lockFromAppSetting=" + lockFromAppSetting);
        if (!isApplicationInForeground) return false;
        if (lockFromAppSetting) return false;
        return true;
    }

    /**
     * Kinds 0, 1, 5, 9, 10 and 128 count as manual. Any other value is not manual.
     */
    private boolean isManualConnection() {
        if (mKindsOfConnection == 0) return true;
        if (mKindsOfConnection == 1) return true;
        if (mKindsOfConnection == 5) return true;
        if (mKindsOfConnection == 9) return true;
        if (mKindsOfConnection == 10) return true;
        if (mKindsOfConnection == 128) return true;
        return false;
    }

    private boolean isNoonTimeOnLocalTime() {
        // The hour comes from TimeCorrectInfo's calendar, not directly from the system clock.
        int hour = TimeCorrectInfo.getInstance().currentCalendar().get(Calendar.HOUR_OF_DAY);
        // The window is 9:00 up to but not including 21:00. For example, 8:59 and 21:00 both give
        // false, and 20:59 gives true.
        return ((9 <= hour) && (hour < 21));
    }

    /**
     * All or nothing: the fields are set only when version, setting and data all load. Any null
     * returns early and leaves the earlier field values unchanged.
     */
    private void loadBleFirmFiles() {

        GattClientService gattClientService = mGattClientService;
        DeviceType deviceType = mDeviceType;

        BleFirmVersion bleFirmVersion = BleFirmVersion.load(gattClientService, deviceType);
        if (bleFirmVersion == null) {
            return;
        }

        // isUsePreset() from the version file selects the source for the setting, the directory
        // and the data. All three therefore come from the same place.
        BleFirmSetting bleFirmSetting = BleFirmSetting.load(gattClientService,
                bleFirmVersion.isUsePreset(), deviceType);
        if (bleFirmSetting == null) {
            return;
        }

        // The directory is used only for the log line. BleFirmData.load() is given the same flags
        // rather than this path.
        File saveDirBleFirm = AirDataConfig.BleFirmwareDataFiles.BleFirm
                .getLocalDir(gattClientService, bleFirmVersion.isUsePreset(), deviceType);
        logAirUpdate(LogKind.DEBUG, null, null, "loadBleFirmFiles() usePreset=" + bleFirmVersion.isUsePreset()
                + ", path=" + saveDirBleFirm.getPath() + "/" + bleFirmSetting.getFileName());
        BleFirmData bleFirmData = BleFirmData.load(gattClientService,
                bleFirmVersion.isUsePreset(), deviceType, bleFirmSetting.getFileName());
        if (bleFirmData == null) {
            return;
        }

        // The three fields are assigned together, so either all of them are replaced or none are.
        mBleFirmVersion = bleFirmVersion;
        mBleFirmSetting = bleFirmSetting;
        mBleFirmData = bleFirmData;
    }

    /** CASIOファーム更新用ファイルをロードする
     */
    private void loadCasioFirmFiles() {

        GattClientService gattClientService = mGattClientService;
        DeviceType deviceType = mDeviceType;

        CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(gattClientService, deviceType);
        if (casioFirmVersion == null) {
            return;
        }

        // The setting, directory and data all follow the version file's isUsePreset(), so they are
        // read from the same source.
        CasioFirmSetting casioFirmSetting = CasioFirmSetting.load(gattClientService,
                    casioFirmVersion.isUsePreset(), deviceType);
        if (casioFirmSetting == null) {
            return;
        }

        File saveDirCasioFirm = AirDataConfig.GpsFirmwareDataFiles.CasioFirm
                .getLocalDir(gattClientService, casioFirmVersion.isUsePreset(), deviceType);
        logAirUpdate(LogKind.DEBUG, null, null, "loadCasioFirmFiles() usePreset=" + casioFirmVersion.isUsePreset()
                + ", path=" + saveDirCasioFirm.getPath() + "/" + casioFirmSetting.getFileName());
        CasioFirmData casioFirmData = CasioFirmData.load(gattClientService,
                casioFirmVersion.isUsePreset(), deviceType, casioFirmSetting.getFileName());
        if (casioFirmData == null) {
            return;
        }

        // The three fields are assigned only after every load succeeded. A null at any step keeps
        // the previous values.
        mCasioFirmVersion = casioFirmVersion;
        mCasioFirmSetting = casioFirmSetting;
        mCasioFirmData = casioFirmData;
    }

	/**
	 * バージョン情報とウォッチ状態を読み取り、結果をコールバックに通知します。<br>
	 * 読み取りの制御には Handler を使用します。
	 *
	 * @param aCallback 読み取り結果の通知先
 	 */
	private void loadConditionData(IOnLoadConditionDataCallback aCallback) {

		logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData()");
		
		// Needs mHandlerThreadLooper to have been set through setHandlerThreadLooper first;
		// messages are then handled on that looper's thread. This replaces any earlier current
		// handler and is stored before the version read is requested below.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			
			private boolean mClose = false;
			
			private final ConditionDataInfo mCallbackData = new ConditionDataInfo();
			
			@Override
			public void handleMessage(Message aMessage) {

				logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
				
				// Once the sequence has finished or aborted, every later message is dropped, so
				// the callback runs at most once for this handler even if a late read result or a
				// second abort arrives.
				if (mClose) {
					return;
				}
								
				byte[] aRawData = null;
				
				{
					Object aObject = aMessage.obj;
					// Any payload that is not a byte array is treated as missing and leads to the
					// abnormal path.
					aRawData = ((aObject instanceof byte[]) ? (byte[]) aObject : null);
				}
						
				switch (aMessage.what) {
					
				case MSG_FINISH_READ_VERSION_INFORMATION:

					// A missing payload is not reported here directly but routed through
					// MSG_INTERRUPT_ABNORMAL, so closing and the null callback happen in one
					// place.
					if (aRawData == null) {
						
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}

					
					mCallbackData.setVersionInformation(aRawData);
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_VERSION_INFORMATION");
					
					// The watch condition read is only started after the version information has
					// been stored, so both reads run one after the other.
					readWatchCondition(BleConfigurationAirDataSequence.this);
					break;
												
				case MSG_FINISH_READ_WATCH_CONDITION:

					if (aRawData == null) {
						
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						return;
					}

					
					mCallbackData.setWatchCondition(aRawData);
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_WATCH_CONDITION");
					
					// Closed before the result is published, so anything queued behind this
					// message is ignored rather than reported a second time.
					mClose = true;
					
					WatchDataSequenceResultInfo aInfo = BleConfigurationAirDataSequence.this.mResultInfo;
					
					// The shared result info is updated before the caller is notified, so the
					// callback already sees the new condition data there.
					aInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), mCallbackData.getVersionInformation());					
					
					aCallback.onLoad(mCallbackData);

					break;
					
				case MSG_INTERRUPT_ABNORMAL:
					
					mClose = true;
					
					logAirUpdateMessage(LogKind.DEBUG, "1", null, "loadConditionData() MSG_INTERRUPT_ABNORMAL");
					
					// A null argument is how the callback learns that loading failed.
					aCallback.onLoad(null);
					
				// The abnormal case falls through into default, so anything added under default
				// will also run after an abort.
				default:
					break;
				}
			}
		};
		
		// 状態取得
		requestReadVersionInformation();
	}

	/**
	 * DST ID ファイルを読み出します。
	 */
	private void loadDstDataFiles() {

		DstIdVersion aVersion = DstIdVersion.load(mGattClientService, mDeviceType);
		DstIdSetting aSetting = null;
		if (aVersion != null) {

			aSetting = DstIdSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			// Used only for logging. It is built from the same usePreset flag that the data load
			// below uses, so the logged path matches the file that is read.
			File aPath = AirDataConfig.DstInfoFiles.DstId.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadDstDataFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			DstIdData aData = DstIdData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				// Fields are only replaced when version, setting and data have all loaded. If any
				// of them fails, the values from an earlier load are kept and not cleared.
				mDstIdVersion = aVersion;
				mDstIdSetting = aSetting;
				mDstIdData = aData;
			}
		}
	}

	
	/**
	 * Watch Soft バイナリを読み出します。
	 */
	private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {

		// Relies on version information already being loaded into the condition data. The same
		// protect version picks the version, setting and data files below, so all three come from
		// one matching set.
		int aProtectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
		
		WatchSoftVersion aVersion = WatchSoftVersion.load(mGattClientService, mDeviceType, aProtectVersion);
	
		logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() version=" + aVersion);

		
		WatchSoftSetting aSetting = null;
		if (aVersion != null) {

			aSetting = WatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aProtectVersion);
			
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() setting=" + aSetting);
		}
		
		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType, aProtectVersion);
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName() + ", protectVersion=" + aProtectVersion);

			WatchSoftData aData = WatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName(), aProtectVersion);
		
			logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() data=" + aData);
			
			
			if (aData != null) {
				
				mWatchSoftVersion = aVersion;
				mWatchSoftSetting = aSetting;
				mWatchSoftData = aData;
			}
		}
	}

	/**
	 * SOTB Watch Soft のバージョンと設定を読み出します。
	 */
	private void loadSotbWatchSoftFiles() {

		SotbWatchSoftVersion aVersion = SotbWatchSoftVersion.load(mGattClientService, mDeviceType);
		if (aVersion != null) {

			// The setting file path is only built for the log line; the setting itself is loaded
			// by SotbWatchSoftSetting.load.
			File aSettingFile = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aSettingFile.getPath());

			SotbWatchSoftSetting aSetting = SotbWatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			if (aSetting != null) {
				
				mSotbWatchSoftVersion = aVersion;
				mSotbWatchSoftSetting = aSetting;
			}
		}
	}

	/**
	 * SOTB Watch Soft バイナリを読み出します。<br>
	 * データはバイト配列の形式となります。
	 * 
	 * @param aArea 対象エリア番号。
	 */
	private byte[] loadSotbWatchSoftData(byte aArea) {
		
		SotbWatchSoftVersion aVersion = mSotbWatchSoftVersion;
		SotbWatchSoftSetting aSetting = mSotbWatchSoftSetting; 

		if (aVersion == null || aSetting == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() version or setting is null.");
			return null;
		}

		String aFileName = null;
		
		// Only areas 0 and 1 are known. Any other value, or a missing name in the setting, gives
		// null.
		if (aArea == 0) {
			
			aFileName = aSetting.getFileNameArea0(); 
			
		} else if (aArea == 1) {
			
			aFileName = aSetting.getFileNameArea1();
		}
		
		if (aFileName == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() unknown area number. num=" + aArea);
			return null;
		}

		File aPath = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftData() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aFileName);
		SotbWatchSoftData aData = SotbWatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aFileName);
		if (aData == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() load data failed.");
			return null;
		}

		return aData.getData();
	}

	/**
	 * STM Watch Soft バイナリを読み出します。
	 */
	private void loadStmWatchSoftFiles() {

		StmWatchSoftVersion aVersion = StmWatchSoftVersion.load(mGattClientService, mDeviceType);
		StmWatchSoftSetting aSetting = null;
		if (aVersion != null) {

			aSetting = StmWatchSoftSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadStmWatchSoftFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			StmWatchSoftData aData = StmWatchSoftData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mStmWatchSoftVersion = aVersion;
				mStmWatchSoftSetting = aSetting;
				mStmWatchSoftData = aData;
			}
		}
	}

	/**
	 * Swim Firm バイナリを読み出します。
	 */
	private void loadSwimFirmFiles() {

		SwimFirmVersion aVersion = SwimFirmVersion.load(mGattClientService, mDeviceType);
		SwimFirmSetting aSetting = null;
		if (aVersion != null) {

			aSetting = SwimFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadSwimFirmFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());

			
			SwimFirmData aData = SwimFirmData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mSwimFirmVersion = aVersion;
				mSwimFirmSetting = aSetting;
				mSwimFirmData = aData;
			}
		}
	}

	/**
	 * GPS 地図バイナリ情報を読み出します。
	 */
	private void loadGpsMapFiles() {

		MapVersion aVersion = MapVersion.load(mGattClientService, mDeviceType);
		MapSetting aSetting = null;
		if (aVersion != null) {

			aSetting = MapSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			File aPath = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadGpsMapFiles() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aSetting.getFileName());
			
			MapData aData = MapData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aSetting.getFileName());
			if (aData != null) {
				
				mMapVersion = aVersion;
				mMapSetting = aSetting;
				mMapData = aData;
			}
		}
	}

	/**
	 * GPS Sony バイナリをロードします。
	 */
	private void loadSonyFirmFiles() {
		
		SonyFirmVersion aVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
		SonyFirmSetting aSetting = null;
		if (aVersion != null) {
			
			aSetting = SonyFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {
			
			// Only version and setting are kept here; the binary itself is read later for each
			// area through loadSonyFirmData.
			mSonyFirmVersion = aVersion;
			mSonyFirmSetting = aSetting;

		}
	}

	/**
	 * GPS Sony バイナリを読み出します。<br>
	 * データはバイト配列の形式となります。
	 * 
	 * @param aArea 対象エリア番号。
	 */
	private byte[] loadSonyFirmData(byte aArea) {
		
		// Each volatile field is read once into a local, so the null check and the later use work
		// on the same references even if the fields are replaced meanwhile.
		SonyFirmVersion aVersion = mSonyFirmVersion;
		SonyFirmSetting aSetting = mSonyFirmSetting; 

		if (aVersion == null || aSetting == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() version or setting is null.");
			return null;
		}

		String aFileName = null;
		
		// Only areas 0 and 1 are known. Any other number, or a setting that returns no name for
		// the area, leaves the name null and the method returns null.
		if (aArea == 0) {
			
			aFileName = aSetting.getFileNameArea0(); 
			
		} else if (aArea == 1) {
			
			aFileName = aSetting.getFileNameArea1();
		}
		
		if (aFileName == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() unknown area number. num=" + aArea);
			return null;
		}

		File aPath = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSonyFirmData() usePreset=" + aVersion.isUsePreset() + ", path=" + aPath.getPath() + "/" + aFileName);
		SonyFirmData aData = SonyFirmData.load(mGattClientService, aVersion.isUsePreset(), mDeviceType, aFileName);
		if (aData == null) {
			
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() load data failed.");
			return null;
		}

		return aData.getData();
	}

	/**
	 * Nordic BLE Firm のバージョンと設定を読み出します。
	 */
	private void loadNordicBleFirmFiles() {

		NordicBleFirmVersion aVersion = NordicBleFirmVersion.load(mGattClientService, mDeviceType);
		NordicBleFirmSetting aSetting = null;
		if (aVersion != null) {

			aSetting = NordicBleFirmSetting.load(mGattClientService, aVersion.isUsePreset(), mDeviceType);
		}

		if (aVersion != null && aSetting != null) {

			mNordicBleFirmVersion = aVersion;
			mNordicBleFirmSetting = aSetting;
		}
	}

	/**
	 * Reads version information and then watch condition through a temporary listener instead of a
	 * handler. The callback gets condition data only when both reads succeed, and null otherwise.
	 */
	private void loadOnlyVersionInformation(IOnLoadConditionDataCallback aCallback) {
		
		logAirUpdate(LogKind.DEBUG, null, null, "loadOnlyVersionInformation()");
		
		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

			ConditionDataInfo mConditionData;
			
			@Override
			public void onReadVersionInformation(int aStatus, byte[] aData) {

				if (aStatus == BluetoothGatt.GATT_SUCCESS) {
					
					mConditionData = new ConditionDataInfo();
					mConditionData.setVersionInformation(aData);
					
					// つづけて ConditionData を取る
					BleConfigurationAirDataSequence.this.mWatchFeaturesService.readCasioWatchCondition();
					
				} else {
					
					// エラー時は現在の ConditionData を返す
					BleConfigurationAirDataSequence.this.mWatchFeaturesService.removeListener(this);
					
					// This listener is new for each call, so when the first read fails
					// mConditionData is still null and the callback receives null.
					aCallback.onLoad(mConditionData);
				}

			}
			
			@Override
			public void onReadWatchCondition(int aStatus, byte[] aData) {
				
				// リスナーは除去
				BleConfigurationAirDataSequence.this.mWatchFeaturesService.removeListener(this);
				
				// A condition result without an earlier successful version read is reported as
				// null rather than as partial data.
				if (aStatus == BluetoothGatt.GATT_SUCCESS && mConditionData != null) {
					
					// 取得できたので、状態を設定
					mConditionData.setWatchCondition(aData);
					
				} else {

					// エラー
					mConditionData = null;
				}

				aCallback.onLoad(mConditionData);
			}
		});

		// バージョン情報を取得
		mWatchFeaturesService.readCasioVersionInformation();
	}

	private static void logAirUpdate(LogKind aKind, String aSequence, AirData.Type aType, String aMessage) {

		// A null or empty sequence and a null type are left out of the text. For example, sequence
		// "1", type null and message "x" give "[AirUpdate] Seq:1 x".
		String aSequenceText = (TextUtils.isEmpty(aSequence) ? "" : "Seq:" + aSequence + " ");
		String aTypeText = (aType != null ? "DataType:" + aType + " " : "");

		// Any kind other than DEBUG is logged as a warning.
		if (aKind == LogKind.DEBUG) {
			
			Log.d(Log.Tag.BLUETOOTH, "[AirUpdate] " + aSequenceText + aTypeText + aMessage);
			return;
		}

		Log.w(Log.Tag.BLUETOOTH, "[AirUpdate] " + aSequenceText + aTypeText + aMessage);
	}

	/**
	 * Lets code outside the class replace the handler that receives the sequence messages.
	 */
	public static void setCurrentHandler(BleConfigurationAirDataSequence aSequence, Handler aHandler) {
		
		aSequence.mCurrentHandler = aHandler;
	}

	public static void callRequestReadSettingForExercise(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.requestReadSettingForExercise();
	}

	public static void callSetAirDataUpdateCompletedAllResultFailed(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.setAirDataUpdateCompletedAllResultFailed();
	}

	/**
	 * Has to be called before loadConditionData, because the handler created there is bound to
	 * this looper.
	 */
	public static void setHandlerThreadLooper(BleConfigurationAirDataSequence aSequence, Looper aLooper) {
		
		aSequence.mHandlerThreadLooper = aLooper;
	}

	public static void callRequestReadSettingForHeartRateMonitor(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.requestReadSettingForHeartRateMonitor();
	}

	public static void callSetAirDataUpdateCompletedAllResultSucceed(BleConfigurationAirDataSequence aSequence) {
		
		aSequence.setAirDataUpdateCompletedAllResultSucceed();
	}

	/**
	 * BLE Firm 関連の情報を破棄してシーケンスを終了します。
	 */
	private void nextFromBleFirm() {
		
		logAirUpdate(LogKind.DEBUG, null, null, "nextFromBleFirm()");
		
		// Clears both the BLE Firm and the Nordic BLE Firm state before finishing, so a later
		// sequence does not reuse them.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;
		
		finish(true);
	}

    /**
     * Casio ファームウェア更新.
     * <ol>
     *     <li>条件設定情報の確認</li>
     *     <li>Casio ファームウェアの更新が必要か確認</li>
     *     <li>手動接続か確認</li>
     *     <li>手動接続の場合、Casio ファームウェア書き込み</li>
     *     <li>自動接続の場合、裏/表で処理が違う</li>
     *     <li>.. 裏(非パートタイム接続)</li>
     *     <li>.... 裏OKがONの場合、Casio ファームウェア書き込み</li>
     *     <li>.... 裏OKがOFFの場合、フォアグラウンドでリトライし通知</li>
     *     <li>.. 表(パートタイム接続)</li>
     *     <li>.... 通知</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromSonyFirm(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm()");
        mSonyFirmVersion = null;
        mSonyFirmSetting = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-7", null, "nextFromSonyFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                if (checkAirDataEnabledForDeviceType(AirData.Type.CASIO_FIRM, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=false");
                    BleConfigurationAirDataSequence.this.nextFromCasioFirm(conditionDataInfo);
                    return;
                }
                triggerCasioFirmLoad(BleConfigurationAirDataSequence.this);
                // Casioファーム 更新要否判定
                final boolean updateCasioFirm = BleConfigurationAirDataSequence.this.checkUpdateCasioFirm(conditionDataInfo);
                logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() updateCasioFirm=" + updateCasioFirm);
                if (updateCasioFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isManualConnection=true");
                        // Casioファーム 情報登録更新転送要求
                        writeCasioFirmware(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isAutoConnectOnNotPartime=true");
                        if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // Casioファーム 情報登録更新転送要求
                            writeCasioFirmware(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() else");
                    // ユーザへ再接続を促す通知
                    BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                } else {
                    BleConfigurationAirDataSequence.this.nextFromCasioFirm(conditionDataInfo);
                    return;
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * SWIM ファームウェア更新.
     * <ol>
     *     <li>条件設定情報の確認</li>
     *     <li>SWIM ファームウェアの更新が必要か確認</li>
     *     <li>手動接続か確認</li>
     *     <li>手動接続の場合、SWIM ファームウェア書き込み</li>
     *     <li>自動接続の場合、裏/表で処理が違う</li>
     *     <li>.. 裏(非パートタイム接続)</li>
     *     <li>.... 裏OKがONの場合、SWIM ファームウェア書き込み</li>
     *     <li>.... 裏OKがOFFの場合、フォアグラウンドでリトライし通知</li>
     *     <li>.. 表(パートタイム接続)</li>
     *     <li>.... 通知</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromCasioFirm(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm()");
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-8", null, "nextFromCasioFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                if (checkAirDataEnabledForDeviceType(AirData.Type.SWIM_FIRM, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableAirDataForDeviceType=false");
                    BleConfigurationAirDataSequence.this.nextFromSwimFirm(conditionDataInfo);
                    return;
                }
                triggerSwimFirmLoad(BleConfigurationAirDataSequence.this);
                // SWIMファーム 更新要否判定
                final boolean updateSwimFirm = canUpdateSwimFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);

                logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() updateSwimFirm=" + updateSwimFirm);

                if (updateSwimFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isManualConnection=true");
                        // SWIMファーム 情報登録更新転送要求
                        writeSwimFirmData(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isAutoConnectOnNotPartime=true");
                        if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // SWIMファーム 情報登録更新転送要求
                            writeSwimFirmData(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() else");
                    // ユーザへ再接続を促す通知
                    BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                } else {
                    BleConfigurationAirDataSequence.this.nextFromSwimFirm(conditionDataInfo);
                    return;
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * Sony ファームウェア更新.
     * @param conditionData 条件設定
     */
    private void nextFromGpsMap(final ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap()");
        mMapVersion = null;
        mMapSetting = null;
        mMapData = null;
        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo conditionDataInfo) {
                if (conditionDataInfo == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, null, null, "nextFromGpsMap() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                if (checkAirDataEnabledForDeviceType(AirData.Type.SONY_FIRM, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=true");
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=false");
                    BleConfigurationAirDataSequence.this.nextFromSonyFirm(conditionDataInfo);
                    return;
                }
                triggerSonyFirmLoad(BleConfigurationAirDataSequence.this);
                // Sonyファーム 更新要否判定
                final boolean updateSonyFirm = isSonyFirmUpdateNeeded(BleConfigurationAirDataSequence.this, conditionDataInfo);
                logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() updateSonyFirm" + updateSonyFirm);
                if (updateSonyFirm) {
                    if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isManualConnection=true");
                        // Sonyファーム 情報登録更新転送要求
                        runWriteSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                        return;
                    }
                    if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isAutoConnectOnNotPartime=true");
                        if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=true");
                            // Sonyファーム 情報登録更新転送要求
                            runWriteSonyFirm(BleConfigurationAirDataSequence.this, conditionDataInfo);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=false");
                        // フォアグラウンドでリトライ
                        BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(conditionDataInfo);
                        // ユーザへ再接続を促す通知
                        BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, conditionDataInfo);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() else");
                    // ユーザへ再接続を促す通知
                    BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, conditionDataInfo);
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                BleConfigurationAirDataSequence.this.nextFromSonyFirm(conditionDataInfo);
                return;
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /**
     * WatchSoft 更新.
     * <ol>
     *     <li>接続中は更新しないデバイスで接続中の場合は終了</li>
     *     <li>SOTB WatchSoft を使うかで更新対象が違う</li>
     * </ol>
     * @param conditionData 条件設定
     */
    private void nextFromDstData(ConditionDataInfo conditionData) {
        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData()");
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        final boolean isConnecting = (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING);
        // 接続中は更新しないデバイスの場合は終了する
        if (mDeviceType.isNotUpdateAirDataWhileConnecting() && isConnecting) {
            logAirUpdate(LogKind.DEBUG, "2-1", null, "isNotUpdateAirDataWhileConnecting && isConnecting");
            finish(true);
            return;
        }

        // 条件設定情報とモデル別エアデータ設定
        final IOnLoadConditionDataCallback check00 = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo conditionData) {
                if (conditionData == null) {
                    // 条件設定の取得に失敗
                    logAirUpdateMessage(LogKind.WARNING, "2-1-3", null, "nextFromDstData() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (BleConfigurationAirDataSequence.this.mDeviceType.isUseSotbWatchSoft()) {
                            writeSotbWatchSoftData(BleConfigurationAirDataSequence.this, conditionData);
                        } else {
                            startWatchSoftWrite(BleConfigurationAirDataSequence.this, conditionData);
                        }
                    }
                };

                if (BleConfigurationAirDataSequence.this.mDeviceType.isUseSotbWatchSoft()) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=true");
                    if (checkAirDataEnabledForDeviceType(AirData.Type.SOTB_WATCH_SOFT, BleConfigurationAirDataSequence.this.mDeviceType)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                        BleConfigurationAirDataSequence.this.nextFromWatchSoft(conditionData);
                        return;
                    }

                    triggerSotbWatchSoftLoad(BleConfigurationAirDataSequence.this);
                    final boolean updateSotbWatchSoft = isSotbWatchSoftUpdateNeeded(BleConfigurationAirDataSequence.this, conditionData);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateSotbWatchSoft=" + updateSotbWatchSoft);
                    if (updateSotbWatchSoft) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(conditionData, runnable);
                            return;
                        }
                        if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                                BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(conditionData, runnable);
                                return;
                            }
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // フォアグラウンドでリトライ
                            BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(conditionData);
                            // ユーザへ再接続を促す通知
                            BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, conditionData);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        // ユーザへ再接続を促す通知
                        BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, conditionData);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    } else {
                        BleConfigurationAirDataSequence.this.nextFromWatchSoft(conditionData);
                        return;
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=false");
                    if (checkAirDataEnabledForDeviceType(AirData.Type.WATCH_SOFT, BleConfigurationAirDataSequence.this.mDeviceType)) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                        BleConfigurationAirDataSequence.this.nextFromWatchSoft(conditionData);
                        return;
                    }

                    triggerWatchSoftLoad(BleConfigurationAirDataSequence.this, conditionData);
                    final boolean updateWatchSoft = canUpdateWatchSoft(BleConfigurationAirDataSequence.this, conditionData);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateWatchSoft=" + updateWatchSoft);
                    if (updateWatchSoft) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(conditionData, runnable);
                            return;
                        }
                        if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                // WatchSoftのエアデータを転送する前に、ファーム更新が必要なら、先に転送する
                                BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(conditionData, runnable);
                                return;
                            }
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // フォアグラウンドでリトライ
                            BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(conditionData);
                            // ユーザへ再接続を促す通知
                            BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, conditionData);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                            return;
                        }
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        // ユーザへ再接続を促す通知
                        BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, conditionData);
                        finishSequence(BleConfigurationAirDataSequence.this, false);
                        return;
                    } else {
                        BleConfigurationAirDataSequence.this.nextFromWatchSoft(conditionData);
                        return;
                    }
                }
            }
        };
        if (conditionData == null) {
            loadConditionData(check00);
        } else {
            check00.onLoad(conditionData);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Next step from sub watch software: GPS map data.
     */
    private void nextFromSubWatchSoft(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft()");
        // Drops the BLE firmware, Nordic BLE firmware and STM watch software AirData held from
        // earlier steps. The watch software and SOTB fields are left untouched here.
        mBleFirmVersion  = null;
        mBleFirmSetting  = null;
        mBleFirmData     = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        mStmWatchSoftVersion = null;
        mStmWatchSoftSetting = null;
        mStmWatchSoftData    = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-1-5", null, "nextFromSubWatchSoft() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                if (checkAirDataEnabledForDeviceType(AirData.Type.MAP, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    /* Loading GPS map data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=true");
                    // The map load is triggered whenever the device type supports MAP, even if no
                    // update turns out to be needed.
                    triggerGpsMapLoad(BleConfigurationAirDataSequence.this);

                    /* Determine GPS map update requirement. */
                    final boolean updateGpsMap = BleConfigurationAirDataSequence.this.checkUpdateGpsMap(aConditionDataInfo);
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() updateGpsMap=" + updateGpsMap);
                    // The three update branches share one rule. A manual connection always writes.
                    // A non-part-time auto connection writes only when updates are enabled for it,
                    // and otherwise falls back to a foreground update plus a reconnect
                    // notification. Any other connection sends the notification without the
                    // foreground update. Every path that does not write ends the sequence without
                    // success.
                    if (updateGpsMap) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isManualConnection=true");
                            /* Writing GPS map data. */
                            BleConfigurationAirDataSequence.this.writeGpsMap(aConditionDataInfo);
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing GPS map data. */
                                BleConfigurationAirDataSequence.this.writeGpsMap(aConditionDataInfo);
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
                                // Starts the foreground update before the reconnect notification
                                // is sent and before the sequence is finished.
                                BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
                                BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aConditionDataInfo);
                                // The sequence ends unsuccessfully even though an update is
                                // pending. The user is expected to reconnect for it.
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() else");
                            // Unlike the auto-connect branch, no foreground update is started
                            // here.
                            BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No map update is needed, so the sequence continues to the step after the
                        // map.
                        BleConfigurationAirDataSequence.this.nextFromGpsMap(aConditionDataInfo);
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=false");
                    // Device types without MAP AirData skip straight to the step after the map.
                    BleConfigurationAirDataSequence.this.nextFromGpsMap(aConditionDataInfo);
                }
            }
        };

        // With no condition data supplied it is loaded and the callback runs when loading ends.
        // Otherwise the supplied data is reused and the callback runs at once on the caller's
        // thread.
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Next step from swim firmware: Nordic BLE firmware or BLE firmware.
     */
    private void nextFromSwimFirm(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm()");
        // Only the swim firmware AirData is dropped in this step.
        mSwimFirmVersion = null;
        mSwimFirmSetting = null;
        mSwimFirmData    = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-2", null, "nextFromSwimFirm() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                // The Nordic BLE firmware check takes precedence, and BLE_FIRM is only considered
                // when the device type does not enable NORDIC_BLE_FIRM. Both branches, and the
                // case where neither is enabled, continue through advanceFromBleFirm().
                if (checkAirDataEnabledForDeviceType(AirData.Type.NORDIC_BLE_FIRM, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    /* Loading Nordic BLE firmware data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-3", AirData.Type.NORDIC_BLE_FIRM, "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    // The load is triggered before the update type is determined, and regardless
                    // of its result.
                    triggerNordicBleFirmLoad(BleConfigurationAirDataSequence.this);

                    /* Determine Nordic BLE firmware update requirement. */
                    final NordicBleFirmVersion.DataType updateNordicBleFirmDataType = getNordicBleFirmUpdateType(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                    logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() updateNordicBleFirmDataType=" + updateNordicBleFirmDataType);
                    if (updateNordicBleFirmDataType != null) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isManualConnection=true");
                            /* Writing Nordic BLE firmware data. */
                            runWriteNordicBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, updateNordicBleFirmDataType, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() writeNordicBleFirm completed state=" + aState);
                                    if (aState == WriteState.COMPLETED) {
                                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                    } else {
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                }
                            });
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing Nordic BLE firmware data. */
                                runWriteNordicBleFirm(BleConfigurationAirDataSequence.this, aConditionDataInfo, updateNordicBleFirmDataType, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aState) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() writeNordicBleFirm completed state=" + aState);
                                        if (aState == WriteState.COMPLETED) {
                                            advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                        } else {
                                            finishSequence(BleConfigurationAirDataSequence.this, false);
                                        }
                                    }
                                });
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                                BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
                                // The notification names NORDIC_BLE_FIRM so the reconnect prompt
                                // refers to that data.
                                BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-3", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=false");
                            BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No Nordic update is needed, so the flow continues as if the firmware
                        // were already current.
                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                    }
                } else if (checkAirDataEnabledForDeviceType(AirData.Type.BLE_FIRM, BleConfigurationAirDataSequence.this.mDeviceType)) {
                    /* Reading BLE firmware data. */
                    logAirUpdateMessage(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    // The load is triggered before the update check, and regardless of its result.
                    triggerBleFirmLoad(BleConfigurationAirDataSequence.this);

                    /* Determine BLE firmware update requirement. */
                    final boolean updateBleFirm = BleConfigurationAirDataSequence.this.checkUpdateBleFirm(aConditionDataInfo, false);
                    logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() updateBleFirm=" + updateBleFirm);
                    if (updateBleFirm) {
                        if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isManualConnection=true");
                            /* Writing BLE firmware data. */
                            BleConfigurationAirDataSequence.this.writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() writeBleFirm completed state=" + aState);
                                    if (aState == WriteState.COMPLETED) {
                                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                    } else {
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                }
                            });
                        } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                /* Writing BLE firmware data. */
                                BleConfigurationAirDataSequence.this.writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aState) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() writeBleFirm completed state=" + aState);
                                        if (aState == WriteState.COMPLETED) {
                                            advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                                        } else {
                                            finishSequence(BleConfigurationAirDataSequence.this, false);
                                        }
                                    }
                                });
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                                BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
                                BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            logAirUpdateMessage(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() else");
                            BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    } else {
                        // No BLE firmware update is needed, so the flow continues past the
                        // firmware step.
                        advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                    }
                } else {
                    // Device types with neither firmware AirData type enabled skip the firmware
                    // update entirely.
                    advanceFromBleFirm(BleConfigurationAirDataSequence.this);
                }
            }
        };

        // Reuses the condition data if given, otherwise loads it first; see the matching branch in
        // nextFromSubWatchSoft().
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Next step from watch software: STM watch software, then the sub watch software step.
     */
    private void nextFromWatchSoft(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft()");
        // Drops the BLE firmware, Nordic BLE firmware, watch software and SOTB AirData. The STM
        // fields are kept, because this step may still write STM watch software.
        mBleFirmVersion  = null;
        mBleFirmSetting  = null;
        mBleFirmData     = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData    = null;
        mSotbWatchSoftVersion = null;
        mSotbWatchSoftSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aConditionDataInfo) {
                // A load failure stops the whole sequence; no later step runs.
                if (aConditionDataInfo == null) {
                    logAirUpdateMessage(LogKind.WARNING, "2-1-4", null, "nextFromWatchSoft() failed load condition data.");
                    finishSequence(BleConfigurationAirDataSequence.this, false);
                    return;
                }
                // Runs only after the update checks pass, either directly or once the BLE firmware
                // step finishes. It checks isUseStmWatchSoft() again when it runs, so if that is
                // false at that point it writes nothing and does not end the sequence.
                final Runnable next = new Runnable() {
                    @Override
                    public void run() {
                        if (BleConfigurationAirDataSequence.this.mDeviceType.isUseStmWatchSoft()) {
                            /* Write STM watch software data. */
                            writeStmWatchSoftData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        }
                    }
                };
                // Device types that do not use STM watch software go directly to the sub watch
                // software step.
                if (BleConfigurationAirDataSequence.this.mDeviceType.isUseStmWatchSoft()) {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=true");
                    // Device types using STM watch software without STM_WATCH_SOFT AirData enabled
                    // also skip to the sub watch software step.
                    if (checkAirDataEnabledForDeviceType(AirData.Type.STM_WATCH_SOFT, BleConfigurationAirDataSequence.this.mDeviceType)) {
                        /* Loading STM watch software data. */
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=true");
                        triggerStmWatchSoftLoad(BleConfigurationAirDataSequence.this);

                        /* Determine STM watch software update requirement. */
                        final boolean updateStmWatchSoft = isStmWatchSoftUpdateNeeded(BleConfigurationAirDataSequence.this, aConditionDataInfo);
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() updateStmWatchSoft=" + updateStmWatchSoft);
                        if (updateStmWatchSoft) {
                            if (checkManualConnection(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isManualConnection=true");
                                // For device types with this flag, the STM watch software write is
                                // deferred. The runnable is handed to the BLE firmware update,
                                // which gets to run before it.
                                if (BleConfigurationAirDataSequence.this.mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
                                    /* write BLE firmware data before writing STM watch software data. */
                                    BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(aConditionDataInfo, next);
                                } else {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
                                    // Executes the processing of the next step.
                                    next.run();
                                }
                            } else if (checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isAutoConnectOnNotPartime=true");
                                if (isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence.this)) {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
                                    // Same BLE-firmware-first rule as the manual branch, applied
                                    // once automatic updates are enabled for this connection type.
                                    if (BleConfigurationAirDataSequence.this.mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
                                        /* write BLE firmware data before writing STM watch software data. */
                                        BleConfigurationAirDataSequence.this.updateBleFirmBeforeWriteWatchSoft(aConditionDataInfo, next);
                                    } else {
                                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
                                        // Executes the processing of the next step.
                                        next.run();
                                    }
                                } else {
                                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
                                    // The foreground update is started before the notification and
                                    // before the sequence ends, as in the other steps.
                                    BleConfigurationAirDataSequence.this.setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
                                    BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aConditionDataInfo);
                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                }
                            } else {
                                logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() else");
                                // Other connection types only get the reconnect notification, and
                                // the sequence ends without success.
                                BleConfigurationAirDataSequence.this.sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aConditionDataInfo);
                                finishSequence(BleConfigurationAirDataSequence.this, false);
                            }
                        } else {
                            // No STM update is needed, so the sub watch software step follows,
                            // with the same condition data passed along.
                            BleConfigurationAirDataSequence.this.nextFromSubWatchSoft(aConditionDataInfo);
                        }
                    } else {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=false");
                        BleConfigurationAirDataSequence.this.nextFromSubWatchSoft(aConditionDataInfo);
                    }
                } else {
                    logAirUpdateMessage(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=false");
                    BleConfigurationAirDataSequence.this.nextFromSubWatchSoft(aConditionDataInfo);
                }
            }
        };

        // Reuses the condition data if given, otherwise loads it first; see the matching branch in
        // nextFromSubWatchSoft().
        if (aInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aInfo);
        }
    }

    // endregion

    // region 内部クラスから private メソッドを呼び出すためのメソッド

    public static Set invokeCheckUpdateAirDataTarget(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateAirDataTarget(info);
    }

    public static void readMarkingNaviPointSetting(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForMarkingNaviPoint();
    }

    public static void invokeSetRunUpdateAirDataOnForegroundTask(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        sequence.setRunUpdateAirDataOnForegroundTask(info);
    }

    public static boolean invokeCheckUpdateBleFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, boolean flag) {
        return sequence.checkUpdateBleFirm(info, flag);
    }

    public static void readModeCustomizeSetting(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize();
    }

    public static void invokeUpdateBleFirmBeforeWriteWatchSoft(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, Runnable runnable) {
        sequence.updateBleFirmBeforeWriteWatchSoft(info, runnable);
    }

    public static boolean invokeCheckUpdateCasioFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateCasioFirm(info);
    }

    public static void readModeCustomizeSetting2(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize2();
    }

    public static void invokeUpdateDstData(BleConfigurationAirDataSequence sequence) {
        sequence.updateDstData();
    }

    public static boolean invokeCheckUpdateDstData(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateDstData(info);
    }

    public static void readModeCustomizeSetting3(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize3();
    }

    public static void invokeWriteBleFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, IOnWriteCallback callback) {
        sequence.writeBleFirm(info, callback);
    }

    // endregion

    // region シーケンス

    /**
     * 時計設定の読み取りシーケンスを開始します。<br>
     *
     * <p>読み取り完了後は {@link #writeDataRequestSP(BleConfigurationAirDataSequence, byte, byte)} へ遷移します。<br>
     *
     * @param writeCallback {@link IOnWriteCallback}
     */
    private void readWatchSetting(final IOnWriteCallback writeCallback){
        logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting()");

        // Category 12 matches the one passed to requestWriteDataRequestSP below and to
        // writeDataRequestSP after the last read.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);

        // The model flags are read once when the sequence starts and stay fixed for every loop of
        // this handler.
        final boolean isWT5City = mDeviceType.isUseWT5City();
        final boolean isWT2City = mDeviceType.isUseWT2City();
        final boolean isUseCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();

        // Each run gets a new handler with fresh counters. The request helpers post their skip
        // replies to mCurrentHandler, so the handler must be stored there before any request is
        // sent.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private boolean mReadCityNameThreeLetterCode = false;
            private int mReadCityNameThreeLetterCodeCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                // Once WHAT_CLOSE_SEQUENCE or WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE has been
                // handled, every later message is dropped, including late read replies. So this
                // handler reports the cancel callback or the success result at most once.
                if (mClose) return;

                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstWatchStateCount=" + mReadDstWatchStateCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstSettingCount=" + mReadDstSettingCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameCount=" + mReadCityNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameThreeLetterCodeCount=" + mReadCityNameThreeLetterCodeCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadLocationAndRadioInformationCount=" + mReadLocationAndRadioInformationCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTimerNameCount=" + mReadTimerNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTideDataCount=" + mReadTideDataCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadReminderNameCount=" + mReadReminderNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadSettingForReminderCount=" + mReadSettingForReminderCount);

                switch (msg.what) {

                    case MessageValues.WHAT_READ_WATCH_SETTING:
                        BleConfigurationAirDataSequence.this.requestReadDstWatchState();
                        break;

                    case MessageValues.WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE:
                        // Setting mClose first means no message after this one can start another
                        // read or report a cancel.
                        mClose = true;
                        // 正常に完了した場合はこのメッセージで終わる
                        BleConfigurationAirDataSequence.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        BleConfigurationAirDataSequence.this.mResultInfo.finishWriteAirData();
                        BleConfigurationAirDataSequence.this.mConnectWatchClient.setNextDisconnectedIsUpdateWatchSoft();
                        break;

                    case MessageValues.WHAT_READ_DST_WATCH_STATE:
                        mReadDstWatchStateCount++;
                        // Unlike the later loops there is no BY_NORMAL floor here. A model with
                        // neither city flag reads the DST watch state once, through the request
                        // sent on WHAT_READ_WATCH_SETTING, and goes straight on to the DST
                        // setting. WT5 reads 3 entries and WT2 reads 2.
                        if ((isWT5City && (mReadDstWatchStateCount < MessageValues.DATA_SIZE_DST_WATCH_STATE)) ||
                                (isWT2City && (mReadDstWatchStateCount < MessageValues.DATA_SIZE_DST_WATCH_STATE_GSW_H1000))
                                ) {
                            BleConfigurationAirDataSequence.this.requestReadDstWatchState();
                        } else {
                            BleConfigurationAirDataSequence.this.requestReadDstSetting();
                        }
                        break;

                    case MessageValues.WHAT_READ_DST_SETTING:
                        mReadDstSettingCount++;
                        // Every model reads at least DATA_SIZE_DST_SETTING_BY_NORMAL entries, and
                        // the WT5 and WT2 flags only raise that limit, to 6 and 3. The count is
                        // checked after the increment, so a limit of 2 means two replies: the
                        // first gives 1 and asks again, the second gives 2 and moves on. If both
                        // flags are set, the larger limit wins.
                        if ((mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING_BY_NORMAL) ||
                                (isWT5City && (mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING)) ||
                                (isWT2City && (mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING_GSW_H1000))
                        ) {
                            BleConfigurationAirDataSequence.this.requestReadDstSetting();
                        } else {
                            BleConfigurationAirDataSequence.this.requestReadCityName((byte)0);
                        }
                        break;

                    case MessageValues.WHAT_READ_CITY_NAME:
                        // The same WHAT_READ_CITY_NAME reply serves two passes, and this flag
                        // decides which counter it advances. The first pass asks for numbers from
                        // 0. The second pass runs only on models using three-letter codes and asks
                        // for numbers from 6.
                        if (!mReadCityNameThreeLetterCode) {
                            mReadCityNameCount++;
                            if ((mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME_BY_NORMAL) ||
                                    (isWT5City && (mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME)) ||
                                    (isWT2City && (mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME_GSW_H1000))
                                    ) {
                                // The count after the increment is the next number to read. A
                                // normal model reads 0 and 1, a WT2 model reads 0 to 2, and a WT5
                                // model reads 0 to 5.
                                BleConfigurationAirDataSequence.this.requestReadCityName((byte)mReadCityNameCount);
                            } else {
                                if(isUseCityNameThreeLetterCode){
                                    mReadCityNameThreeLetterCode = true;
                                    // 3レターコードの都市名は番号6から
                                    BleConfigurationAirDataSequence.this.requestReadCityName((byte)6);
                                } else {
                                    BleConfigurationAirDataSequence.this.requestReadLocationAndRadioInformation((byte)0);
                                }
                            }
                        } else {
                            mReadCityNameThreeLetterCodeCount++;
                            if ((mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_BY_NORMAL) ||
                                    (isWT5City && (mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE)) ||
                                    (isWT2City && (mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_GSW_H1000))
                                    ) {
                                // Numbers run on from 6. A normal model reads 6 and 7, a WT2 model
                                // reads 6 to 8, and a WT5 model reads 6 to 11.
                                BleConfigurationAirDataSequence.this.requestReadCityName((byte)(6 + mReadCityNameThreeLetterCodeCount));
                            } else {
                                BleConfigurationAirDataSequence.this.requestReadLocationAndRadioInformation((byte)0);
                            }
                        }
                        break;

                    case MessageValues.WHAT_READ_LOCATION_AND_RADIO_INFORMATION:
                        mReadLocationAndRadioInformationCount++;
                        if ((mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_BY_NORMAL) ||
                                (isWT5City && (mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION)) ||
                                (isWT2City && (mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_GSW_H1000))
                                ) {
                            BleConfigurationAirDataSequence.this.requestReadLocationAndRadioInformation((byte)(mReadLocationAndRadioInformationCount));
                        } else {
                            BleConfigurationAirDataSequence.this.requestReadSettingForBasic();
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_BASIC:
                        readSensorSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_SENSOR:
                        BleConfigurationAirDataSequence.this.requestReadSettingForALM();
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_ALM:
                        readTmrSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_TMR:
                        readStwTargetTimeSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_STW_TARGET_TIME:
                        requestProgramTmrSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_PROGRAM_TMR:
                        readTimerName(BleConfigurationAirDataSequence.this, (byte) 1);
                        break;

                    case MessageValues.WHAT_READ_TIMER_NAME:
                        mReadTimerNameCount++;
                        if (mReadTimerNameCount < MessageValues.DATA_SIZE_TIMER_NAME) {
                            // Timer names are numbered from 1, so the next number is the count
                            // plus one. With DATA_SIZE_TIMER_NAME at 5, this reads 1 to 5.
                            readTimerName(BleConfigurationAirDataSequence.this, (byte)(mReadTimerNameCount + 1));
                        } else {
                            BleConfigurationAirDataSequence.this.requestReadSettingForExercise();
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_EXERCISE:
                        readTideData(BleConfigurationAirDataSequence.this, (byte) 2); // 2から開始
                        break;

                    case MessageValues.WHAT_READ_TIDE_DATA:
                        mReadTideDataCount++;
                        if (mReadTideDataCount < MessageValues.DATA_SIZE_TIDE_DATA) {
                            // Tide data is numbered from 2. With DATA_SIZE_TIDE_DATA at 4, this
                            // reads 2, 3, 4 and 5.
                            readTideData(BleConfigurationAirDataSequence.this, (byte)(mReadTideDataCount + 2));
                        } else {
                            BleConfigurationAirDataSequence.this.requestReadReminderName((byte)1);
                        }
                        break;

                    case MessageValues.WHAT_READ_REMINDER_NAME:
                        mReadReminderNameCount++;
                        if (mReadReminderNameCount < MessageValues.DATA_SIZE_REMINDER_NAME) {
                            // Reminder names are numbered 1 to 5, and the count after the
                            // increment plus one gives the next number.
                            BleConfigurationAirDataSequence.this.requestReadReminderName((byte)(mReadReminderNameCount + 1));
                        } else {
                            requestReminderSetting(BleConfigurationAirDataSequence.this, (byte)1);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_REMINDER:
                        mReadSettingForReminderCount++;
                        if (mReadSettingForReminderCount < MessageValues.DATA_SIZE_SETTING_FOR_REMINDER) {
                            // Reminder settings are numbered 1 to 5 in the same way as the names.
                            // Reaching 5 moves on to the run mode face setting.
                            requestReminderSetting(BleConfigurationAirDataSequence.this, (byte)(mReadSettingForReminderCount + 1));
                        } else {
                            requestRunModeFaceSetting(BleConfigurationAirDataSequence.this);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_RUN_MODE_FACE:
                        BleConfigurationAirDataSequence.this.requestReadSettingForCustomAlert();
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_CUSTOM_ALERT:
                        requestRunMeasurementSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_RUN_MEASUREMENT:
                        BleConfigurationAirDataSequence.this.requestReadSettingForHeartRateMonitor();
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_HEART_RATE_MONITOR:
                        readSettingForNotificationMethod(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_NOTIFICATION_METHOD:
                        BleConfigurationAirDataSequence.this.requestReadNotificationManager();
                        break;

                    case MessageValues.WHAT_READ_NOTIFICATION_MANAGER:
                        readSettingForTargetValue(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_TARGET_VALUE:
                        readSettingForUserProfile(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_USER_PROFILE:
                        readMarkingNaviPointSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_MARKING_NAVI_POINT_SETTING:
                        readModeCustomizeSetting(BleConfigurationAirDataSequence.this);
                        break;

                    // Mode customize is read in the order 1, 3, 2, and only the reply for 2 ends
                    // the reading phase. Reordering these cases changes which reply triggers the
                    // save and the write step.
                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE:
                        readModeCustomizeSetting3(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE3:
                        readModeCustomizeSetting2(BleConfigurationAirDataSequence.this);
                        break;

                    // This is the last read of the sequence. The cache gathered on the connection
                    // is copied into the watch info and the info is saved. Only after that does
                    // the sequence move on to the write step with category 12.
                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE2:


                        // 成功処理
                        BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
                        BleConfigurationAirDataSequence.this.mWatchInfo.getRemoteValueCache().dump();
                        // The write limit is one hour past the corrected current time. For
                        // example, a current time of 1,000,000,000,000 ms stores
                        // 1,000,003,600,000.
                        final long savingTime = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        BleConfigurationAirDataSequence.this.mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA,
                                savingTime);
                        BleConfigurationAirDataSequence.this.mGattClientService.saveWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfoConnectedTime(BleConfigurationAirDataSequence.this.mWatchInfo, BleConfigurationAirDataSequence.this.mKindsOfConnection);

                        // 書き込みシーケンス(RequestWriteDataRequestSP)へ遷移
                        writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte) 4, (byte) 12);
                        break;

                    case MessageValues.WHAT_CLOSE_SEQUENCE:
                        mClose = true;
                        // Cancellation is always reported as CANCEL_ABNORMAL here. This handler
                        // never reports COMPLETED, because its normal end is the disconnect
                        // message above.
                        writeCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;

                    default: // nop
                }

            }
        };

        // This request starts the sequence. From then on the handler advances one step per reply.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    /**
     * 書き換え用の歩数データを要求し、取得できた場合はキャッシュと時計情報に保存します。<br>
     */
    private void requestGetRewriteStepCountData() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData()");

        // The handler is captured now so the reply goes to the sequence that asked, even if
        // mCurrentHandler is replaced before the watch answers.
        final Handler currentHandler = mCurrentHandler;

        OnExtraBleEventListenerBase listener = new OnExtraBleEventListenerBase() {

            @Override
            public void onSetRewriteStepCountData(long dataTimeInMillis, List<Integer> stepCountData) {
                logAirUpdateMessage(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() dataTimeInMillis=" + dataTimeInMillis + ", stepCountData=" + stepCountData);
                // The listener removes itself on its first call, so each request has exactly one
                // reply handled.
                BleConfigurationAirDataSequence.this.mGattClientService.removeOnExtraBleEventListener(this);

                // Data is stored only when the time is positive and at least one value arrived.
                // Otherwise nothing is saved, but the sequence still advances.
                if ((dataTimeInMillis > 0) && !stepCountData.isEmpty()) {
                    BleConfigurationAirDataSequence.this.mWatchInfo.setTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME,
                            dataTimeInMillis);

                    byte[] value = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(stepCountData);
                    // The same value goes into both the connection cache and the watch info cache
                    // so the two agree. The watch info is then written back with updateWatchInfo.
                    BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache().put(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA,
                            value
                    );
                    BleConfigurationAirDataSequence.this.mWatchInfo.getRemoteValueCache().put(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA,
                            value
                    );
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                    logAirUpdateMessage(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() save rewrite data. value=" + CasioLibUtil.toHexString(value));
                } else {
                    logAirUpdateMessage(LogKind.WARNING, null, null, "requestGetRewriteStepCountData() step count data is nothing.");
                }
                // 変更が無くても、シーケンスを進める
                currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_REWRITE_STEP_COUNT);
            }

        };
        // The listener is registered before the request is sent, so an immediate reply is not
        // missed.
        mGattClientService.addOnExtraBleEventListener(listener);
        mGattClientService.notifyOnRewriteStepCountDataRequest();
    }

    private void requestReadCityName(byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadCityName() watchNo=" + watchNo);

        Handler currentHandler = mCurrentHandler;

        // A null device type is treated as supporting the read. When the model does not support
        // it, no BLE read is made. The reply message is posted directly so the handler still
        // counts this entry and moves on.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            mWatchFeaturesService.readCasioCityName(watchNo);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_CITY_NAME);
        }
    }

    private void requestReadDstSetting() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstSetting()");
        mWatchFeaturesService.readCasioDstSetting();
    }

    private void requestReadDstWatchState() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstWatchState()");
        mWatchFeaturesService.readCasioDstWatchState();
    }

    /**
     * 位置・周波数情報の読み取りを要求します。<br>
     *
     * @param index 読み取る番号
     */
    private void requestReadLocationAndRadioInformation(byte index){
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadLocationAndRadioInformation() watchNo=" + index);

        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule as the city name read. An unsupported model still
        // produces one WHAT_READ_LOCATION_AND_RADIO_INFORMATION per index, so the loop counts
        // through to its limit.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            mWatchFeaturesService.readLocationAndRadioInformation(index);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_LOCATION_AND_RADIO_INFORMATION);
        }
    }

    /**
     * BLEFirm更新情報を取得するコマンドを投げます。<br>
     */
    private void requestReadNordicBleFwUpdateInformation() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNordicBleFwUpdateInformation()");
        mWatchFeaturesService.readCasioNordicBleFwUpdateInformation();
    }

    /**
     * Notification Manager設定を読み取ります。<br><br>
     */
    private void requestReadNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNotificationManager()");
        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. A null device type reads from the watch, and an
        // unsupported model posts the reply at once.
        if(null == mDeviceType || mDeviceType.isEnableNotificationManager()) {
            mWatchFeaturesService.readCasioNotificationManager();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_NOTIFICATION_MANAGER);
        }
    }

    /**
     * リマインダー名称の読み取りを要求します。<br><br>
     *
     * @param unit 1～5まで
     */
    private void requestReadReminderName(byte unit){
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadReminderName() unit=" + unit);

        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. Each unit still yields one WHAT_READ_REMINDER_NAME, so
        // the name loop ends after the same number of steps either way.
        if (null == mDeviceType || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioReminderName(unit);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_REMINDER_NAME);
        }
    }

    /**
     * ALMに関する設定を読み取ります。<br><br>
     */
    private void requestReadSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForALM()");
        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. A null device type reads from the watch.
        if(null == mDeviceType || mDeviceType.isEnableAlmSetting()) {
            mWatchFeaturesService.readCasioSettingForALM();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_SETTING_FOR_ALM);
        }
    }

    /**
     * 基本設定を読み取ります。<br><br>
     */
    private void requestReadSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForBasic()");

        Handler currentHandler = mCurrentHandler;
        // This follows the same skip rule. A null device type reads from the watch.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            mWatchFeaturesService.readCasioSettingForBasic();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_SETTING_FOR_BASIC);
        }
    }

    // endregion

    // region MessageValues

    /**
     * シーケンスハンドラー用のメッセージを定義するクラスです。<br>
     */
    private static final class MessageValues {

        /** データを読み取った Characteristic の数に対する定数です。 */
        private static final int DATA_SIZE_DST_WATCH_STATE          = 3;

        private static final int DATA_SIZE_DST_WATCH_STATE_GSW_H1000 = 2;

        private static final int DATA_SIZE_DST_SETTING              = 6;

        private static final int DATA_SIZE_DST_SETTING_GSW_H1000    = 3;

        /**
         * The BY_NORMAL sizes are the floor every model reads. The unsuffixed sizes apply only to
         * WT5 models, and the GSW_H1000 sizes apply only to WT2 models.
         */
        private static final int DATA_SIZE_DST_SETTING_BY_NORMAL     = 2;

        private static final int DATA_SIZE_CITY_NAME                        = 6;

        private static final int DATA_SIZE_CITY_NAME_GSW_H1000              = 3;

        private static final int DATA_SIZE_CITY_NAME_BY_NORMAL              = 2;

        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE      = 6;

        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_GSW_H1000 = 3;

        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_BY_NORMAL = 2;

        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION   = 6;

        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_GSW_H1000 = 3;

        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_BY_NORMAL = 2;

        private static final int DATA_SIZE_TIMER_NAME   = 5;

        private static final int DATA_SIZE_TIDE_DATA                        = 4;

        /**
         * Reminder settings are read by number from 1, so this size is also the last number read.
         */
        private static final int DATA_SIZE_SETTING_FOR_REMINDER             = 5;

        private static final int DATA_SIZE_REMINDER_NAME                    = 5;

        /**
         * 接続後の設定読み込みシーケンス
         */
        private static final int WHAT_READ_WATCH_SETTING                        = 7;

        /**
         * The handler dispatches on these values, so each must be distinct. They need not follow
         * the read order: MODE_CUSTOMIZE3 is 117 but is read before MODE_CUSTOMIZE2.
         */
        private static final int WHAT_READ_DST_WATCH_STATE                      = 30;

        private static final int WHAT_READ_DST_SETTING                          = 32;

        private static final int WHAT_READ_CITY_NAME                            = 34;

        private static final int WHAT_READ_LOCATION_AND_RADIO_INFORMATION       = 36;

        private static final int WHAT_READ_SETTING_FOR_BASIC                    = 38;

        private static final int WHAT_READ_SETTING_FOR_SENSOR                   = 40;

        private static final int WHAT_READ_SETTING_FOR_ALM                      = 42;

        private static final int WHAT_READ_SETTING_FOR_TMR                      = 44;

        private static final int WHAT_READ_SETTING_FOR_STW_TARGET_TIME          = 46;

        private static final int WHAT_READ_SETTING_FOR_PROGRAM_TMR              = 48;

        private static final int WHAT_READ_TIMER_NAME                           = 50;

        private static final int WHAT_READ_SETTING_FOR_EXERCISE                 = 52;

        private static final int WHAT_READ_TIDE_DATA                            = 54;

        private static final int WHAT_READ_REMINDER_NAME                        = 56;

        private static final int WHAT_READ_SETTING_FOR_REMINDER                 = 58;

        private static final int WHAT_READ_SETTING_FOR_RUN_MODE_FACE            = 60;

        private static final int WHAT_READ_SETTING_FOR_CUSTOM_ALERT             = 62;

        private static final int WHAT_READ_SETTING_FOR_RUN_MEASUREMENT          = 64;

        private static final int WHAT_READ_SETTING_FOR_HEART_RATE_MONITOR       = 66;

        private static final int WHAT_READ_SETTING_FOR_NOTIFICATION_METHOD      = 68;

        private static final int WHAT_READ_NOTIFICATION_MANAGER                 = 70;

        private static final int WHAT_READ_SETTING_FOR_TARGET_VALUE             = 72;

        private static final int WHAT_READ_SETTING_FOR_USER_PROFILE             = 74;

        private static final int WHAT_READ_MARKING_NAVI_POINT_SETTING           = 76;

        private static final int WHAT_READ_MODE_CUSTOMIZE                       = 78;

        private static final int WHAT_READ_MODE_CUSTOMIZE2                      = 80;

        private static final int WHAT_READ_REWRITE_STEP_COUNT                   = 116;

        private static final int WHAT_READ_MODE_CUSTOMIZE3                      = 117;

        /** シーケンス完了後の切断メッセージ */
        private static final int WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE = 9;

        /** シーケンスを閉じるメッセージ */
        private static final int WHAT_CLOSE_SEQUENCE = 999;

        /**
         * The class only holds constants and is never instantiated.
         */
        private MessageValues(){}
    }

    private void requestReadSettingForCustomAlert() {
        final String methodName = "requestReadSettingForCustomAlert()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        // The volatile field is read once, so any skip message goes to the handler that was
        // current when the step began.
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // With a null device type the capability check is skipped and the read always goes out.
        // Only a known type without the feature is answered here, with 62, so the sequence moves
        // on without a round trip to the watch.
        if (deviceType != null) {
            if (!deviceType.isEnableCustomAlertSetting()) {
                handler.sendEmptyMessage(62);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForCustomAlert();
    }

    private void requestReadSettingForExercise() {
        final String methodName = "requestReadSettingForExercise()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableExerciseSetting()) {
                handler.sendEmptyMessage(52);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForExercise();
    }

    private void requestReadSettingForHeartRateMonitor() {
        final String methodName = "requestReadSettingForHeartRateMonitor()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableHeartRateMonitorSetting()) {
                handler.sendEmptyMessage(66);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();
    }

    private void requestReadSettingForMarkingNaviPoint() {
        final String methodName = "requestReadSettingForMarkingNaviPoint()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableMarkingNaviPointSetting()) {
                handler.sendEmptyMessage(76);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();
    }

    private void requestReadSettingForModeCustomize() {
        final String methodName = "requestReadSettingForModeCustomize()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomizeSetting()) {
                handler.sendEmptyMessage(117);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize();
    }

    private void requestReadSettingForModeCustomize2() {
        final String methodName = "requestReadSettingForModeCustomize2()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomize2Setting()) {
                handler.sendEmptyMessage(78);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize2();
    }

    private void requestReadSettingForModeCustomize3() {
        final String methodName = "requestReadSettingForModeCustomize3()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableModeCustomize3Setting()) {
                handler.sendEmptyMessage(80);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize3();
    }

    private void requestReadSettingForNotificationMethod() {
        final String methodName = "requestReadSettingForNotificationMethod()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableNotificationMethodSetting()) {
                handler.sendEmptyMessage(68);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForNotificationMethod();
    }

    private void requestReadSettingForProgramTMR() {
        final String methodName = "requestReadSettingForProgramTMR()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableProgramTmrSetting()) {
                handler.sendEmptyMessage(48);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForProgramTMR();
    }

    private void requestReadSettingForReminder(byte reminderNo) {
        // The reminder number is logged as "unit" and passed through without any range check.
        final String methodName = "requestReadSettingForReminder() unit=" + reminderNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableReminderSetting()) {
                // This is the same capability flag as the reminder name write, but reading reports
                // 58 and that write reports 57, so the two steps stay distinguishable.
                handler.sendEmptyMessage(58);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForReminder(reminderNo);
    }

    private void requestReadSettingForRunMeasurement() {
        final String methodName = "requestReadSettingForRunMeasurement()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableRunMeasurementSetting()) {
                handler.sendEmptyMessage(64);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForRunMeasurement();
    }

    private void requestReadSettingForRunModeFace() {
        final String methodName = "requestReadSettingForRunModeFace()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableRunModeFaceSetting()) {
                handler.sendEmptyMessage(60);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForRunModeFace();
    }

    private void requestReadSettingForSTWTargetTime() {
        final String methodName = "requestReadSettingForSTWTargetTime()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableStwTargetTimeSetting()) {
                handler.sendEmptyMessage(46);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForSTWTargetTime();
    }

    private void requestReadSettingForSensor() {
        final String methodName = "requestReadSettingForSensor()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isUseReadAndWriteSettingForSensor()) {
                handler.sendEmptyMessage(40);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForSensor();
    }

    private void requestReadSettingForTMR() {
        final String methodName = "requestReadSettingForTMR()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTmrSetting()) {
                handler.sendEmptyMessage(44);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForTMR();
    }

    private void requestReadSettingForTargetValue() {
        final String methodName = "requestReadSettingForTargetValue()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTargetValueSetting()) {
                handler.sendEmptyMessage(72);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForTargetValue();
    }

    private void requestReadSettingForUserProfile() {
        final String methodName = "requestReadSettingForUserProfile()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableUserProfileSetting()) {
                handler.sendEmptyMessage(74);
                return;
            }
        }
        mWatchFeaturesService.readCasioSettingForUserProfile();
    }

    /**
     * The city number is passed through without any range check. Code 54 is reported when tide
     * data is unsupported.
     */
    private void requestReadTideData(byte cityNo) {
        final String methodName = "requestReadTideData() unit=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTideData()) {
                handler.sendEmptyMessage(54);
                return;
            }
        }
        mWatchFeaturesService.readCasioTideData(cityNo);
    }

    private void requestReadTimerName(byte timerNo) {
        final String methodName = "requestReadTimerName() unit=" + timerNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableTimerNameSetting()) {
                handler.sendEmptyMessage(50);
                return;
            }
        }
        mWatchFeaturesService.readCasioTimerName(timerNo);
    }

    /**
     * There is no capability check, so version information is requested for every device type.
     */
    private void requestReadVersionInformation() {
        logAirUpdate(LogKind.DEBUG, "1", null, "requestReadVersionInformation()");
        mWatchFeaturesService.readCasioVersionInformation();
    }

    /**
     * There is no capability check, so the watch condition is requested for every device type.
     */
    private void requestReadWatchCondition() {
        final String methodName = "requestReadWatchCondition()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        mWatchFeaturesService.readCasioWatchCondition();
    }

    private void requestWriteCityName(byte cityNo) {
        final String methodName = "requestWriteCityName() watchNo=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // The capability check comes before the cache lookup, so an unsupported device answers
            // 35 even when no city name is cached.
            if (!deviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
                handler.sendEmptyMessage(35);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(cityNo);
        // A missing cached value fails the step with 999 and no write is attempted.
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no City Name data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioCityName(data);
    }

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData data) {
        final String methodName = "requestWriteConvoy() data="
                + CasioLibUtil.toHexString(data.getData());
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        int callbackMsg = 0;
        final byte kindOfData = data.getKindOfData();
        // Only kinds 1, 3, 4 and 5 are sent, mapped to result codes 15 to 18. Any other kind, 2
        // included, fails the step and nothing is written.
        switch (kindOfData) {
            case 1:
                callbackMsg = 15;
                break;
            case 3:
                callbackMsg = 16;
                break;
            case 4:
                callbackMsg = 17;
                break;
            case 5:
                callbackMsg = 18;
                break;
            default:
                logAirUpdate(LogKind.WARNING, null ,null, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(999);
                return;
        }

        // The listener keeps this code for the next convoy write only, so it must be set before
        // the write is issued. Otherwise a fast completion would find no code or a stale one.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(data.getData());
    }

    private void requestWriteConvoyCcc(boolean enable) {
        final String methodName = "requestWriteConvoyCcc() enable=" + enable;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        int callbackMsg;
        if (enable) {
            callbackMsg = 5;
        } else {
            callbackMsg = 6;
        }
        // Convoy and DataRequestSP notification writes share one one-time CCC slot in the
        // listener, so issue one and let it finish before the other. Enabling reports code 5,
        // disabling reports 6.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
    }

    private void requestWriteDataRequestSP(byte commands, byte kindOfInfo) {
        final String methodName = "requestWriteWFSDataRequestSP() commands=" + commands;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        final Handler handler = mCurrentHandler;
        int callbackMsg = 0;

        // Commands 0, 3, 4, 6, 7, 8 and 9 map in order to result codes 7 to 13. Any other command,
        // such as 1, 2 or 5, fails the step and nothing is written.
        switch (commands) {
            case 0:
                callbackMsg = 7;
                break;
            case 3:
                callbackMsg = 8;
                break;
            case 4:
                callbackMsg = 9;
                break;
            case 6:
                callbackMsg = 10;
                break;
            case 7:
                callbackMsg = 11;
                break;
            case 8:
                callbackMsg = 12;
                break;
            case 9:
                callbackMsg = 13;
                break;
            default:
                logAirUpdate(LogKind.WARNING, null ,null, "unknown commands. commands=" + commands);
                handler.sendEmptyMessage(999);
                return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        // kindOfInfo is passed through unchanged, and the last argument is always 0 here.
        mWatchFeaturesService.writeCasioDataRequestSP(commands, kindOfInfo, 0);
    }

    private void requestWriteDataRequestSPCcc(boolean enable) {
        final String methodName = "requestWriteDataRequestSPCcc() enable=" + enable;
        logAirUpdate(LogKind.DEBUG, "4", null, methodName);
        int callbackMsg;
        if (enable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        // Enabling reports code 3, disabling reports 4. This uses the same CCC slot as the convoy
        // notification write.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
    }

    /**
     * There is no capability check, so only a missing cached value for this watch number stops the
     * write.
     */
    private void requestWriteDstSetting(byte watchNo) {
        final String methodName = "requestWriteDstSetting() watchNo=" + watchNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final byte[] data = mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no DST Setting data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(data);
    }

    private void requestWriteDstWatchState(byte watchNo) {
        final String methodName = "requestWriteDstWatchState() watchNo=" + watchNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final byte[] data;
        // A negative watch number (-128 to -1) writes the whole cached characteristic value. Zero
        // and above use the per-watch lookup.
        if (watchNo < 0) {
            data = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            data = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);
        }
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no DST Watch State data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(data);
    }

    private void requestWriteLocationAndRadioInformation(byte cityNo) {
        final String methodName = "requestWriteLocationAndRadioInformation() watchNo=" + cityNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // The capability check comes before the cache lookup, so an unsupported device answers
            // 37 without needing cached location data.
            if (!deviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
                handler.sendEmptyMessage(37);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(cityNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Location & Radio Information data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeLocationAndRadioInformation(data);
    }

    private void requestWriteNotificationManager() {
        final String methodName = "requestWriteNotificationManager()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // Code 71 is reported when the device type has no notification manager. The cache is
            // not read in that case.
            if (!deviceType.isEnableNotificationManager()) {
                handler.sendEmptyMessage(71);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no NotificationMethod data");
            handler.sendEmptyMessage(999);
            return;
        }
        // The command in the fetched value is set to 49 before the write, so this needs a non-null
        // value from the cache lookup above.
        RemoteCasioWatchFeaturesService.setNotificationManagerCommand(data, (byte) 49);
        mWatchFeaturesService.writeCasioNotificationManager(data);
    }

    private void requestWriteReminderName(byte reminderNo) {
        final String methodName = "requestWriteReminderName() unit=" + reminderNo;
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(57);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().getReminderNameValue(reminderNo);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Reminder Name data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioReminderName(data);
    }

    private void requestWriteSettingForALM() {
        final String methodName = "requestWriteSettingForALM()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableAlmSetting()) {
                handler.sendEmptyMessage(43);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Setting for ALM data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForALM(data);
    }

    private void requestWriteSettingForBasic() {
        final String methodName = "requestWriteSettingForBasic()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            // Code 39 is reported when Basic settings are not part of the ROM update for this
            // device type. The cache is not read in that case.
            if (!deviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
                handler.sendEmptyMessage(39);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no Setting for Basic data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForBasic(data);
    }

    private void requestWriteSettingForCustomAlert() {
        final String methodName = "requestWriteSettingForCustomAlert()";
        logAirUpdate(LogKind.DEBUG, null, null, methodName);
        final Handler handler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null) {
            if (!deviceType.isEnableCustomAlertSetting()) {
                // This is the write counterpart of the custom alert read. It reports 63 when
                // unsupported, against 62 for the read.
                handler.sendEmptyMessage(63);
                return;
            }
        }
        final byte[] data = mWatchInfo.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null ,null, "no CustomAlert data");
            handler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForCustomAlert(data);
    }

    /**
     * Shared shape of every requestWrite* method: if the device type says the watch lacks the
     * setting, post the message for the next step; if no cached value exists, post 999 to end the
     * sequence abnormally; otherwise write the cached value. When the write is issued, this method
     * posts no message itself.
     */
    private void requestWriteSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForExercise()");
        // Read the volatile field once so every message from this call goes to the same handler,
        // even if mCurrentHandler is replaced meanwhile.
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // A null device type does not skip the step: the method goes on to read the cache and
        // write.
        if (deviceType != null && !deviceType.isEnableExerciseSetting()) {
            // Not supported by this watch: go on with the next step.
            currentHandler.sendEmptyMessage(53);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
        // A missing cache entry ends the whole sequence through 999 rather than skipping only this
        // setting.
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Exercise data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForExercise(value);
    }

    private void requestWriteSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(67);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no HeartRateMonitor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
    }

    private void requestWriteSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(77);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no MarkingNaviPoint data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
    }

    private void requestWriteSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            currentHandler.sendEmptyMessage(118);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize(value);
    }

    private void requestWriteSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(79);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize2 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
    }

    private void requestWriteSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(81);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize3 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize3(value);
    }

    private void requestWriteSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(69);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
    }

    private void requestWriteSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForProgramTMR()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableProgramTmrSetting()) {
            currentHandler.sendEmptyMessage(49);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Program TMR data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForProgramTMR(value);
    }

    /**
     * The cached reminder value is looked up per unit, so each unit needs its own call.
     */
    private void requestWriteSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForReminder() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(59);
            return;
        }
        // This value comes from a unit-keyed getter, not the plain service/characteristic lookup.
        final byte[] settingForReminderValue = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);
        if (settingForReminderValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for Reminder data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForReminder(settingForReminderValue);
    }

    private void requestWriteSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(65);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunMeasurement data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
    }

    private void requestWriteSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunModeFace()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableRunModeFaceSetting()) {
            currentHandler.sendEmptyMessage(61);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunModeFace data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
    }

    private void requestWriteSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForSTWTargetTime()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableStwTargetTimeSetting()) {
            currentHandler.sendEmptyMessage(47);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no STW TargetTime data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSTWTargetTime(value);
    }

    private void requestWriteSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForSensor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Unlike its siblings, this step is gated by the sensor read-and-write flag, not an
        // isEnable* flag.
        if (deviceType != null && !deviceType.isUseReadAndWriteSettingForSensor()) {
            currentHandler.sendEmptyMessage(41);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for Sensor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForSensor(value);
    }

    private void requestWriteSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTMR()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTmrSetting()) {
            currentHandler.sendEmptyMessage(45);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Setting for TMR data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTMR(value);
    }

    private void requestWriteSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(73);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no TargetValue data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTargetValue(value);
    }

    private void requestWriteSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(75);
            return;
        }
        final byte[] value = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no UserProfile data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForUserProfile(value);
    }

    /**
     * Tide data is cached per unit and is written with its first byte split off.
     */
    private void requestWriteTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteTideData() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTideData()) {
            currentHandler.sendEmptyMessage(55);
            return;
        }
        final byte[] tideDataValue = mWatchInfo.getRemoteValueCache().getTideDataValue(unit);
        if (tideDataValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Tide Data data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        // The first byte is the unit, the rest the tide data itself.
        mWatchFeaturesService.writeCasioTideData(tideDataValue[0],
                Arrays.copyOfRange(tideDataValue, 1, tideDataValue.length));
    }

    /**
     * The timer name is cached per unit and is written as one whole array, with no byte split off.
     */
    private void requestWriteTimerName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteTimerName() unit=" + (int) unit);
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableTimerNameSetting()) {
            currentHandler.sendEmptyMessage(51);
            return;
        }
        final byte[] timerNameValue = mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);
        if (timerNameValue == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no Timer Name data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioTimerName(timerNameValue);
    }

    /**
     * Runs one sequence after the BLE firmware update finishes. The callback receives the final
     * WriteState, at most once per handler, because both terminal messages set mClose first.
     */
    private void runReconnectAfterBleUpdateFinishProcess(final IOnWriteCallback callback) {
        final WriteAirDataType writeAirDataType = WriteAirDataType.NORDIC_BLE_FIRM;
        logAirUpdate(LogKind.DEBUG, "24-2", writeAirDataType.getGlobalType(),
                "runReconnectAfterBleUpdateFinishProcess()");
        // Set the categories the listener waits for before the handler exists and before the first
        // CCC write. Otherwise replies from that write could be matched against stale categories.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());

        // Steps of the sequence run as messages on the handler thread.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Once true, every later message is only logged and then ignored.
            private boolean mClose = false;
            // Starts as CANCEL_ABNORMAL, so a close (4) arriving before 102 or 110 is reported as
            // a failure.
            private WriteState mWriteState = WriteState.CANCEL_ABNORMAL;

            @Override
            public void handleMessage(final Message message) {
                // Logged before the mClose check, so messages that arrive after closing still show
                // up in the log.
                logAirUpdate(LogKind.DEBUG, "24-2 or 25", writeAirDataType.getGlobalType(), "runReconnectAfterBleUpdateFinishProcess() > handleMessage() mClose=" + mClose + ", what="
                                + message.what);
                // Message codes not handled below are dropped without effect.
                if (!mClose) {
                    final Object obj = message.obj;
                    final int what = message.what;
                    if (what == 3) {
                        writeDataRequestSPCcc(BleConfigurationAirDataSequence.this, true);
                        return;
                    }
                    // Ends the sequence normally. If 102 already ran, the state is COMPLETED and
                    // the success notice was already sent, so the failure notice and
                    // finishAirDataUpdate are skipped.
                    if (what == 4) {
                        mClose = true;
                        // Covers both CANCEL_NORMAL and the initial CANCEL_ABNORMAL. Either way
                        // the update is reported as not completed.
                        if (mWriteState != WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getDevice(), writeAirDataType.getGlobalType(), false);
                            BleConfigurationAirDataSequence.this.setAirDataUpdateCompletedAllResultFailed();
                        }
                        callback.onWrite(mWriteState);
                        return;
                    }
                    if (what == 6) {
                        writeDataRequestSPCcc(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    if (what == 8) {
                        writeDataRequestSPCcc(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    // Success: record COMPLETED and report the update as done, then disable the
                    // CCC. The callback is deferred until the close message 4.
                    if (what == 102) {
                        mWriteState = WriteState.COMPLETED;
                        BleConfigurationAirDataSequence.this.mGattClientService
                                .notifyAirDataUpdateCompleted(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                        .getDevice(), writeAirDataType.getGlobalType(), true);
                        // Passing false here disables the CCC that was enabled at the start.
                        writeDataRequestSPCcc(BleConfigurationAirDataSequence.this, false);
                        return;
                    }
                    // Cancel path. The state becomes CANCEL_NORMAL whatever the payload is. Only
                    // the sequence result depends on the ConvoyData check.
                    if (what == 110) {
                        final RemoteCasioWatchFeaturesService.ConvoyData data;
                        // Any other payload type, or null, is treated as having no data, so the
                        // ABORT marking below is skipped.
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        } else {
                            data = null;
                        }
                        // ABORT is recorded only when all three conditions hold: kind of data is 3
                        // and the fail reason reports no issue.
                        if (data != null && data.getKindOfData() == 3 && data.isFailReasonNoIssue()) {
                            BleConfigurationAirDataSequence.this.mResultInfo
                                    .setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Answer the watch with request code 3 for the same categories registered
                        // on the listener.
                        writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte) 3, writeAirDataType.getDrspCategories());
                        return;
                    }
                    // Abnormal end, including the 999 posted by the requestWrite* methods. Unlike
                    // 4, this does not notify the GATT service or call finishAirDataUpdate; it
                    // only reports CANCEL_ABNORMAL.
                    if (what == 999) {
                        mClose = true;
                        callback.onWrite(WriteState.CANCEL_ABNORMAL);
                        return;
                    }
                }
            }
        };
        // Starts the sequence by enabling the CCC. The handler is assigned first so the messages
        // this produces find it in place.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Static entry point that only delegates to the instance check.
     */
    public static boolean verifyGpsMapUpdate(final BleConfigurationAirDataSequence sequence,
                                             final ConditionDataInfo conditionDataInfo) {
        return sequence.checkUpdateGpsMap(conditionDataInfo);
    }

    /**
     * Static entry point that only delegates to the instance read request.
     */
    public static void readSettingForNotificationMethod(final BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForNotificationMethod();
    }

    /**
     * Static entry point that only delegates to the instance firmware write.
     */
    public static void writeCasioFirmware(final BleConfigurationAirDataSequence sequence,
                                          final ConditionDataInfo conditionDataInfo) {
        sequence.writeCasioFirm(conditionDataInfo);
    }

	/**
	 * One write request: its data type, the watch's version block with the new version set, the
	 * total length and both acceptors from the setting file, and the payload.
	 */
	public static class WriteDataInfo {

		public WriteAirDataType mDataType;

		public ConditionDataInfo mConditionDataInfo;

		public int mAcceptor1;

		public int mAcceptor2;

		public long mTotalDataLength;

		public byte[] mVersionInformation;

		public byte[] mData;

		/**
		 * The private constructor means only this class builds write requests.
		 */
		private WriteDataInfo() {}
    }

	private void sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType aWriteAirDataType,
																 ConditionDataInfo aConditionDataInfo) {
		boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
		boolean isLocalNoonTime = isNoonTimeOnLocalTime();
		boolean isFlashStatusNotErase = aConditionDataInfo.isFlashStatusNotErase(aWriteAirDataType);

		logAirUpdate(LogKind.DEBUG, "3-2", aWriteAirDataType.getGlobalType(),
				"sendPleaseReconnectForAirDataUpdateNotification() type=" + aWriteAirDataType + ", kindOfConnection=" + mKindsOfConnection
						+ ", isToday=" + isToday + ", isNoonTime=" + isLocalNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

		// The reconnect notice goes out only on an auto time connection, when none was sent on the
		// current GTS day, at local noon, and when the flash status check for this type returns
		// false.
		if (isAutoTimeConnection()) {
			if (!isToday &&
					isLocalNoonTime &&
					!isFlashStatusNotErase) {
				Context context = mGattClientService;
				String message = null;
				switch (aWriteAirDataType) {
					case WATCH_SOFT:
					case BLE_FIRM:
					case NORDIC_BLE_FIRM:
						// Battery level is checked only when the device type asks for it;
						// otherwise the temperature rule below may still apply, unless the device
						// type turns it off.
						if (mDeviceType.isCheckBatteryLevelOnUpdateROM() &&
								(aConditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryLevelOnUpdateROM() ||
										aConditionDataInfo.getTemperature() < 15)) {
							message = context.getString(R.string.lib_a_new_watch_software_update) +
									context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
						} else if (!mDeviceType.isNoCheckTemperatureOnAirDataSequence() &&
								aConditionDataInfo.getTemperature() < 15) {
							message = context.getString(R.string.lib_a_new_watch_software_update) +
									context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
						} else {
							message = context.getString(R.string.lib_a_new_watch_software_update) +
									context.getString(R.string.lib_please_connect_the_watch);
						}
						break;
					case MAP:
					case SONY_FIRM:
					case CASIO_FIRM:
					case SOTB_WATCH_SOFT:
					case SWIM_FIRM:
						if (aConditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryM1Level() ||
								aConditionDataInfo.getTemperature() < 15) {
							// Devices on a primary battery always get the temperature-only
							// wording, even when the low battery level caused this branch.
							if (mDeviceType.isUsePrimaryBattery())
								message = context.getString(R.string.lib_a_new_watch_software_update) +
										context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
							else
								message = context.getString(R.string.lib_a_new_watch_software_update) +
										context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
						} else {
							message = context.getString(R.string.lib_a_new_watch_software_update) +
									context.getString(R.string.lib_please_connect_the_watch);
						}
						break;
				}
				// The message stays null for any type not listed above; then nothing is stored or
				// shown.
				if (message != null) {
					// The send time is stored before notifying, so the isToday check blocks any
					// further notice for the rest of that day.
					mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM, TimeCorrectInfo.getInstance().currentTimeMillis());
					mGattClientService.updateWatchInfo(mWatchInfo);
					CasioLibUtil.notifyMessage(mGattClientService, message, 5);
				}
			}
		}
	}

	private void setAirDataUpdateCompletedAllResultFailed() {
		logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultFailed()");
		// Reset to failed; only the succeed setter makes the overall result true.
		mAirDataUpdateCompletedAllResult = false;
	}

	private void setAirDataUpdateCompletedAllResultSucceed() {
		logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultSucceed()");
		mAirDataUpdateCompletedAllResult = true;
	}

	/**
	 * This runs later, when the foreground token is granted. It builds a fresh sequence whose
	 * finish callback does nothing and resumes it after the DST step, using the condition data
	 * captured now.
	 */
	private void setRunUpdateAirDataOnForegroundTask(final ConditionDataInfo aBeforeInfo) {
		logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() post");
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND,
				new ConnectWatchClient.ConnectionProcessTokenTask() {
					@Override
					public void run(ConnectWatchClient.ConnectionProcessToken aConnectionProcessToken) {
						logAirUpdateMessage(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() run");
						BleConfigurationAirDataSequence aBleConfigurationAirDataSequence = new BleConfigurationAirDataSequence(
								BleConfigurationAirDataSequence.this.mGattClientService,
								BleConfigurationAirDataSequence.this.mConnectWatchClient,
								BleConfigurationAirDataSequence.this.mDeviceType,
								BleConfigurationAirDataSequence.this.mKindsOfConnection,
								new ISequenceCallback() {
									@Override
									public void onFinish(boolean isSucceed) {
									}
								});
						aBleConfigurationAirDataSequence.mConnectionProcessToken = aConnectionProcessToken;
						HandlerThread aHandlerThread = new HandlerThread("configuration-airdata-handler");
						// The thread must be started before getLooper(), which returns null for a
						// thread that is not alive.
						aHandlerThread.start();
						Looper aLooper = aHandlerThread.getLooper();
						setHandlerThreadLooper(aBleConfigurationAirDataSequence, aLooper);

						// Listeners are registered on the new instance before it advances, so
						// replies from the watch reach it and not this finished one.
						aBleConfigurationAirDataSequence.mGattClientService.addAirDataUserInterface(aBleConfigurationAirDataSequence.mAirDataUserInterface);
						aBleConfigurationAirDataSequence.mWatchFeaturesService.addListener(aBleConfigurationAirDataSequence.mWatchFeatureServiceListener);
						advanceFromDstData(aBleConfigurationAirDataSequence, aBeforeInfo);
					}
				}
		);
	}

	/**
	 * These static methods let code holding an instance reach its private steps.
	 */
	public static NordicBleFirmVersion.DataType getNordicBleFirmUpdateType(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateNordicBleFirm(aConditionDataInfo);
	}

	public static void requestProgramTmrSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForProgramTMR();
	}

	public static void runWriteDstData(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeDstData(aConditionDataInfo);
	}

	public static boolean isSonyFirmUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateSonyFirm(aConditionDataInfo);
	}

	public static void requestReminderSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, byte aKind) {
		aBleConfigurationAirDataSequence.requestReadSettingForReminder(aKind);
	}

	public static void runWriteGpsMap(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeGpsMap(aConditionDataInfo);
	}

	/**
	 * The Nordic BLE firmware takes precedence over the BLE firmware. When neither is enabled for
	 * the device or neither needs an update, the watch software write runs at once.
	 */
	private void updateBleFirmBeforeWriteWatchSoft(final ConditionDataInfo aConditionDataInfo, final Runnable aWriteWatchSoftRunnable) {
		logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft()");
		if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
			final NordicBleFirmVersion.DataType lNordicBleFirmDataType;
			loadNordicBleFirmFiles();
				lNordicBleFirmDataType = checkUpdateNordicBleFirm(aConditionDataInfo);
				if (lNordicBleFirmDataType != null) {
					if (isManualConnection()) {
						writeNordicBleFirm(aConditionDataInfo, lNordicBleFirmDataType, new IOnWriteCallback() {
							@Override
							public void onWrite(WriteState aState) {
								logAirUpdateMessage(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aState);
								if (aState == WriteState.COMPLETED) {
									// Watch software is written only after the firmware write
									// reports COMPLETED. Any other state ends the whole sequence
									// as failed.
									aWriteWatchSoftRunnable.run();
								} else {
									finishSequence(BleConfigurationAirDataSequence.this, false);
								}
							}
						});
					} else {
						// On an auto connection that is not part time, and when updates are
						// allowed there, the write goes ahead just as on a manual connection.
						if (isAutoConnectOnNotPartime()) {
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								writeNordicBleFirm(aConditionDataInfo, lNordicBleFirmDataType, new IOnWriteCallback() {
									@Override
									public void onWrite(WriteState aState) {
										logAirUpdateMessage(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											aWriteWatchSoftRunnable.run();
										} else {
											finishSequence(BleConfigurationAirDataSequence.this, false);
										}
									}
								});
							} else {
								// When the update is not allowed on this connection, a foreground
								// retry is queued and the user is told to reconnect. Then this run
								// finishes as failed.
								setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
								finish(false);
							}
						} else {
							// Other auto connections only get the notice. No foreground retry is
							// queued.
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aConditionDataInfo);
							finish(false);
						}
					}
				} else {
					aWriteWatchSoftRunnable.run();
				}
		} else if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
			loadBleFirmFiles();
				if (checkUpdateBleFirm(aConditionDataInfo, true)) {
					if (isManualConnection()) {
						writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
							@Override
							public void onWrite(WriteState aState) {
								logAirUpdateMessage(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
								if (aState == WriteState.COMPLETED) {
									aWriteWatchSoftRunnable.run();
								} else {
									finishSequence(BleConfigurationAirDataSequence.this, false);
								}
							}
						});
					} else {
						if (isAutoConnectOnNotPartime()) {
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								writeBleFirm(aConditionDataInfo, new IOnWriteCallback() {
									@Override
									public void onWrite(WriteState aState) {
										logAirUpdateMessage(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											aWriteWatchSoftRunnable.run();
										} else {
											finishSequence(BleConfigurationAirDataSequence.this, false);
										}
									}
								});
							} else {
								setRunUpdateAirDataOnForegroundTask(aConditionDataInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
								finish(false);
							}
						} else {
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aConditionDataInfo);
							finish(false);
						}
					}
				} else {
					aWriteWatchSoftRunnable.run();
				}
		} else {
			aWriteWatchSoftRunnable.run();
		}
	}

	private void updateDstData() {
		logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData()");
		loadConditionData(new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aConditionDataInfo) {
				// Without condition data no later step can decide anything, so the sequence ends
				// as failed.
				if (aConditionDataInfo == null) {
					logAirUpdateMessage(LogKind.WARNING, "2-1-2", null, "updateDstData() failed load condition data.");
					finishSequence(BleConfigurationAirDataSequence.this, false);
					return;
				}
				if (checkAirDataEnabledForDeviceType(AirData.Type.DST_INFO, BleConfigurationAirDataSequence.this.mDeviceType)) {
					// DST data is loaded before the update check reads it.
					triggerDstDataLoad(BleConfigurationAirDataSequence.this);
					boolean lUpdate = BleConfigurationAirDataSequence.this.checkUpdateDstData(aConditionDataInfo);
					logAirUpdateMessage(LogKind.DEBUG, "2-1-2", null, "updateDstData() update=" + lUpdate);
					if (lUpdate) {
						// The DST write continues the sequence itself, so returning here keeps the
						// next step from running twice.
						runWriteDstData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
						return;
					}
				}
				advanceFromDstData(BleConfigurationAirDataSequence.this, aConditionDataInfo);
			}
		});
	}

	public static boolean isSotbWatchSoftUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateSotbWatchSoft(aConditionDataInfo);
	}

	public static void requestRunMeasurementSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForRunMeasurement();
	}

	public static void runWriteNordicBleFirm(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo, NordicBleFirmVersion.DataType aNordicBleFirmDataType, IOnWriteCallback aCallback) {
		aBleConfigurationAirDataSequence.writeNordicBleFirm(aConditionDataInfo, aNordicBleFirmDataType, aCallback);
	}

	public static boolean isStmWatchSoftUpdateNeeded(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		return aBleConfigurationAirDataSequence.checkUpdateStmWatchSoft(aConditionDataInfo);
	}

	public static void requestRunModeFaceSetting(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence) {
		aBleConfigurationAirDataSequence.requestReadSettingForRunModeFace();
	}

	public static void runWriteSonyFirm(BleConfigurationAirDataSequence aBleConfigurationAirDataSequence, ConditionDataInfo aConditionDataInfo) {
		aBleConfigurationAirDataSequence.writeSonyFirm(aConditionDataInfo);
	}

	private void writeBleFirm(final ConditionDataInfo aConditionDataInfo, final IOnWriteCallback aCallback) {
		final WriteDataInfo lWriteDataInfo = new WriteDataInfo();
		lWriteDataInfo.mDataType = WriteAirDataType.BLE_FIRM;
		lWriteDataInfo.mConditionDataInfo = aConditionDataInfo;
		// The watch's version block is copied so the condition data stays unchanged; only the BLE
		// firmware version field is replaced.
		byte[] lVersionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(lVersionInformation, mBleFirmVersion.getAppVersion());
		lWriteDataInfo.mVersionInformation = lVersionInformation;

		// The total length and both acceptors come from the setting file. The payload comes from
		// the data file.
		lWriteDataInfo.mTotalDataLength = mBleFirmSetting.getDataLength();
		lWriteDataInfo.mAcceptor1 = mBleFirmSetting.getAcceptor1();
		lWriteDataInfo.mAcceptor2 = mBleFirmSetting.getAcceptor2();
		lWriteDataInfo.mData = mBleFirmData.getData();

		writeData(lWriteDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(WriteState aState) {
				logAirUpdateMessage(LogKind.DEBUG, "2-2", lWriteDataInfo.mDataType.getGlobalType(), "writeData#writeBleFirm() state=" + aState);
				if (aState == WriteState.COMPLETED) {
					// On completion, the remote value cache is copied into the watch info and
					// saved before the caller is told.
					BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
					BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
				}
				// The caller is told of every state, not only COMPLETED.
				aCallback.onWrite(aState);
			}
		});
	}

	private void writeCasioFirm(final ConditionDataInfo aConditionDataInfo) {
		final WriteDataInfo lWriteDataInfo = new WriteDataInfo();
		lWriteDataInfo.mDataType = WriteAirDataType.CASIO_FIRM;
		lWriteDataInfo.mConditionDataInfo = aConditionDataInfo;
		byte[] lVersionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(lVersionInformation, mCasioFirmVersion.getAppVersion());
		lWriteDataInfo.mVersionInformation = lVersionInformation;

		lWriteDataInfo.mTotalDataLength = mCasioFirmSetting.getDataLength();
		lWriteDataInfo.mAcceptor1 = mCasioFirmSetting.getAcceptor1();
		lWriteDataInfo.mAcceptor2 = mCasioFirmSetting.getAcceptor2();
		lWriteDataInfo.mData = mCasioFirmData.getData();

		writeData(lWriteDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(WriteState aState) {
				logAirUpdateMessage(LogKind.DEBUG, "2-1-7", lWriteDataInfo.mDataType.getGlobalType(), "writeData#writeCasioFirm() state=" + aState);
				if (aState == WriteState.COMPLETED) {
					BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
					BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
				}
				// Only a completed CASIO firmware write moves on to the next step; it passes null
				// condition data. Any other state ends the sequence as failed.
				if (aState == WriteState.COMPLETED) {
					advanceFromCasioFirm(BleConfigurationAirDataSequence.this, null);
				} else {
					finishSequence(BleConfigurationAirDataSequence.this, false);
				}
			}
		});
	}

    /**
     * Runs one transfer. It sets the pacing intervals, resets the result info, installs the
     * transfer-state handler and then issues the CCC request. The outcome reaches aCallback as a
     * WriteState.
     */
    private void writeData(WriteDataInfo writeDataInfo,
                           IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(),
                "writeData(). dataType=" + writeDataInfo.mDataType);
        int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                mGattClientService,
                CasioLibPrefs.AirDataIntervalTarget.General,
                CasioLibPrefs.AirDataIntervalAppState.Foreground);
        int sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                mGattClientService,
                CasioLibPrefs.AirDataIntervalTarget.General,
                CasioLibPrefs.AirDataIntervalAppState.Foreground);

        // The SOTB and STM intervals replace the general ones only when their preference says not
        // to share the general interval. All reads use the Foreground app state.
        if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT &&
                !CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService, CasioLibPrefs.AirDataIntervalTarget.SOTB)) {
            writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
            sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
        }
        if (writeDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT &&
                !CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService, CasioLibPrefs.AirDataIntervalTarget.STM)) {
            writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
            sleepAfterCrcInterval = CasioLibPrefs.getAirDataSleepAfterCrcInterval(
                    mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM,
                    CasioLibPrefs.AirDataIntervalAppState.Foreground);
        }
        logAirUpdate(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(),
                "writeData() > writeConvoyDataInterval=" + writeConvoyDataInterval +
                        ", sleepAfterCrcInterval=" + sleepAfterCrcInterval);

        // Initialize reporting information
        final WriteAirDataType dataType = writeDataInfo.mDataType;
        // Both watch-soft types report category 12, while every other type reports its own Drsp
        // categories. The listener below is still given the type's own categories.
        mResultInfo.startWriteAirData(
                (dataType != WriteAirDataType.WATCH_SOFT && dataType != WriteAirDataType.SOTB_WATCH_SOFT) ? dataType
                        .getDrspCategories() : (byte) 12);

        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeDataInfo
                .mDataType.getDrspCategories());

        // Executes processing when the Gatt Server is ready to receive data.
        mCurrentHandler = new AirDataWriteHandler(this, mHandlerThreadLooper, writeDataInfo,
                writeConvoyDataInterval, sleepAfterCrcInterval, aCallback);
        // Drsp5-based variant of this handler (needs Drsp5Message, TransferInfo and result-info
        // members that nothing defines), kept for reference:
        // mCurrentHandler = new Handler(mHandlerThreadLooper) {

            // // This flag is "true" during the first Drsp5 processing
            // // in the data transfer.
            // // It is necessary to distinguish the timing with a separated flag,
            // // because the Drsp5 has three statuses which can represent
            // // the suspension of data transfer.
            // boolean isFirstDrsp5 = true;

            // @Override
            // public void handleMessage(Message msg) {
                // switch (msg.what) {
                    // case WriteAirDataMessage.TRANSFER_STATE:
                        // Drsp5Message drsp5Msg = new Drsp5Message(msg, writeDataInfo.mDataType);
                        // logAirUpdate(LogKind.DEBUG, "1", writeDataInfo.mDataType
                                        // .getGlobalType(),
                                // "transfer-state Drsp5Message=" + drsp5Msg);
                        // mResultInfo.countUpDrsp5Notification();

                        // // Creating TransferInfo
                        // WriteTransferInfo writeTransferInfo = new WriteTransferInfo(
                                // writeDataInfo.mVersionInformation, drsp5Msg);

                        // // Checking whether dialog is canceled or not.
                        // boolean isNeedsCancel = true;

                        // // Logging
                        // logAirUpdate(LogKind.DEBUG, "2", dataType.getGlobalType(),
                                // "transfer-state " + "drspCategory="
                                        // + drsp5Msg.getDrspCategories()
                                        // + " / sequenceNumber=" + drsp5Msg.getSequenceNumber()
                                        // + " / status=" + drsp5Msg.getStatus());

                        // // Checking END
                        // if (drsp5Msg.getStatus() == 0x00) {
                            // // Drops any queued transfer-state messages so that no second callback
                            // // follows COMPLETED.
                            // removeMessages(WriteAirDataMessage.TRANSFER_STATE);

                            // // Logging for abnormal case
                            // if (drsp5Msg.getSequenceNumber() != -1) {
                                // logAirUpdate(LogKind.WARNING, "3", dataType
                                                // .getGlobalType(),
                                        // "After status was END, it received CRC. "
                                                // + "sequenceNumber=" + drsp5Msg
                                                // .getSequenceNumber());
                            // }

                            // // It received Ctrl Drsp5 lastly. Therefore, it is impossible for the watch to cancel.
                            // writeTransferInfo.setWatchContinueState(true);

                            // // Notifying setting information and transfer information to upper layer
                            // aCallback.onWrite(WriteState.COMPLETED);
                            // isNeedsCancel = true;
                        // } else if (drsp5Msg.getStatus() == 0xff) {
                            // // Creating "Ack Drsp5 message"
                            // removeMessages(WriteAirDataMessage.TRANSFER_STATE);
                            // writeTransferInfo.setWatchContinueState(true);
                            // // The difference is cast to int before the division, so it must stay
                            // // within int range. Example: total 2048 and 1024 untransmitted gives
                            // // 1024 / 512 = 2 packets sent, and 2 % 4 + 1 = 3 as the next sequence
                            // // number, which cycles through 1 to 4.
                            // int writePacketCount = (int) (writeDataInfo.mTotalDataLength - mResultInfo
                                    // .getUntransmittedByteCount()) / 512;
                            // int nextSequenceNumber = writePacketCount % 4 + 1;

                            // // Displaying dialog when SequenceNumber is zero (first packet)
                            // if (nextSequenceNumber == 0 && writePacketCount == 0) {
                                // if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                    // // Reports WRITING at most once per write, and only for
                                    // // DST_INFO.
                                    // if (isFirstDrsp5) {
                                        // isFirstDrsp5 = false;
                                        // aCallback.onWrite(WriteState.WRITING);
                                    // }
                                // }
                            // }
                        // } else {
                            // logAirUpdate(LogKind.WARNING, "4", dataType.getGlobalType(),
                                    // "transfer-state status=" + drsp5Msg.getStatus());

                            // // Canceling instruction from watch
                            // removeMessages(WriteAirDataMessage.TRANSFER_STATE);
                            // logAirUpdate(LogKind.WARNING, null, null, "WriteAirDataMessage.TRANSFER_STATE: CANCEL_ABNORMAL");
                            // aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            // isNeedsCancel = true;
                        // }
                        // // Every branch above leaves this flag true, so any TRANSFER_STATE message
                        // // clears a pending WATCH_CANCEL.
                        // if (isNeedsCancel) {
                            // // Removes processing of watch cancellation.
                            // removeMessages(WriteAirDataMessage.WATCH_CANCEL);
                        // }
                        // break;
                    // // This cancel path reports CANCEL_ABNORMAL directly. A TRANSFER_STATE handled
                    // // earlier removes any pending WATCH_CANCEL, so this case only runs if it is
                    // // still queued.
                    // case WriteAirDataMessage.WATCH_CANCEL:
                        // removeMessages(WriteAirDataMessage.WATCH_CANCEL);
                        // logAirUpdate(LogKind.WARNING, null, null, "WriteAirDataMessage.WATCH_CANCEL: CANCEL_ABNORMAL");
                        // aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        // break;
                // }
            // }
        // };
        // Issued last, after the result info, listener categories and handler for this write are
        // in place.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Builds the DST payload from the rule file and the DST ID data, then writes it. On success it
     * advances to the next DST step.
     */
    private void writeDstData(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        // The level is narrowed to a signed byte before comparing with the M1 level. For example,
        // 0x50 stays 80, but 0xC8 becomes -56.
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.DST_INFO,
                "writeDstData() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // Below the M1 level, nothing is written. The watch is notified with reason 1 and the
        // sequence ends unsuccessfully.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.DST_VERSION.setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
        VersionInformation.DST_ID.setVersion(versionInformation, mDstIdVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mDstIdSetting.getDataLength() + 512L;
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
        byte[] dstIdDataByteArray = mDstIdData.getData();
        // Layout: bytes 0 to 511 hold the DST rules, padded with 0xff, and the DST ID data starts
        // at offset 512. This is why the total length above adds 512 to the ID setting's length.
        byte[] dstInfoDataByteArray = new byte[512 + dstIdDataByteArray.length];
        Arrays.fill(dstInfoDataByteArray, 0, 512, (byte) 0xff);

        DstRules dstRules1 = DstRules
                .loadDstRules(
                        mGattClientService,
                        AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        // An empty rule file aborts the sequence before any transfer starts.
        if (dstRules1.getSize() == 0) {
            logAirUpdate(LogKind.WARNING, null, null, "failed load dst_rule_2 file.");
            finish(false);
            return;
        }
        int writtenDataLength = 0;
        // Rules are packed back to back from offset 0 and must total at most 512 bytes. Rule bytes
        // past 511 would be overwritten by the ID data copied afterwards, or would overrun the
        // array.
        for (int ruleIndex = 0, ruleSize = dstRules1.getSize(); ruleIndex < ruleSize; ruleIndex++) {
            byte[] dstDataByteArray = dstRules1.getData(ruleIndex);
            System.arraycopy(dstDataByteArray, 0, dstInfoDataByteArray,
                    writtenDataLength, dstDataByteArray.length);
            writtenDataLength += dstDataByteArray.length;
        }

        // This copy must come after the rule loop so the ID block at 512 is the final content of
        // that region.
        System.arraycopy(dstIdDataByteArray, 0, dstInfoDataByteArray, 512,
                dstIdDataByteArray.length);
        writeDataInfo.mData = dstInfoDataByteArray;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-2",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeDstData() state=" + state);
                        // On success, the watch info takes the client's current remote value cache
                        // and is pushed to the service before the next step runs.
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            BleConfigurationAirDataSequence.this.mWatchInfo
                                    .setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // COMPLETED is the only state that continues to the next step. Every other
                        // state ends the sequence unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            advanceFromDstData(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Writes the map data with the map and time zone table versions. On success it advances past
     * the map step.
     */
    private void writeGpsMap(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.MAP,
                "writeGpsMap() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.MAP;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        // The map and time zone DST table versions both come from the same MapVersion.
        VersionInformation.MAP.setVersion(versionInformation, mMapVersion.getMapVersion());
        VersionInformation.TZ_DST_TBL.setVersion(versionInformation, mMapVersion.getTzDstTblVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        writeDataInfo.mData = mMapData.getData();

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-5",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeGpsMap() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            BleConfigurationAirDataSequence.this.mWatchInfo
                                    .setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Success advances past the map step. Any other state ends the sequence
                        // unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            advanceFromGpsMap(BleConfigurationAirDataSequence.this, null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Records the firmware step for the given part, then writes that part's version. The result is
     * left to aCallback.
     */
    private void writeNordicBleFirm(ConditionDataInfo aConditionDataInfo,
                                    NordicBleFirmVersion.DataType aDataType, IOnWriteCallback aCallback) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.NORDIC_BLE_FIRM,
                "writeNordicBleFirm() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.NORDIC_BLE_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        aDataType.getVersionInformation().setVersion(versionInformation,
                mNordicBleFirmVersion.getVersion(aDataType));
        writeDataInfo.mVersionInformation = versionInformation;

        // No payload, length or acceptors are supplied here. Only the version information and the
        // stored step carry this write.
        writeDataInfo.mTotalDataLength = 0;
        writeDataInfo.mAcceptor1 = 0;
        writeDataInfo.mAcceptor2 = 0;
        writeDataInfo.mData = new byte[0];

        logAirUpdate(LogKind.DEBUG, "2-3", null,
                "writeNordicBleFirm() nordicBleFirmVersion.DataType=" + aDataType);
        // Preferences are keyed by the connected watch's address, and the step is stored before
        // writing starts. It stays recorded even if the write then fails.
        CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());

        switch (aDataType) {
            case SOFT_DEVICE:
                prefs.setNordicBleFirmStep(1);
                // Saves the watch's current version from the unmodified condition info, not from
                // the edited copy.
                prefs.setNordicBleFirmWatchSoftDeviceVerForOldapp(VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(aConditionDataInfo.getVersionInformation()));
                break;
            case BOOTLOADER:
                prefs.setNordicBleFirmStep(2);
                break;
            case APPLICATION:
                prefs.setNordicBleFirmStep(3);
                break;
        }

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-3",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeNordicBleFirm() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            BleConfigurationAirDataSequence.this.mWatchInfo
                                    .setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Unlike the other writers, this one does not choose the next step. Every
                        // state is passed on to the caller.
                        aCallback.onWrite(state);
                    }
                });
    }

    /**
     * Writes the firmware version using the length and acceptors from its setting.
     */
    private void writeSonyFirm(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SONY_FIRM,
                "writeSonyFirm() battery level=" + CasioLibUtil.toHexString(b));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.SONY_FIRM.setVersion(versionInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSonyFirmSetting.getAcceptor2();
        // No byte array is supplied for this type. The length and acceptors come from the firmware
        // setting.
        writeDataInfo.mData = null;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-6",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeSonyFirm() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            BleConfigurationAirDataSequence.this.mWatchInfo
                                    .setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Success continues after the firmware step. Any other state ends the
                        // sequence unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.nextFromSonyFirm(null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    /**
     * Writes the SOTB watch software version using the length and acceptors from its setting.
     */
    private void writeSotbWatchSoft(ConditionDataInfo aConditionDataInfo) {
        int level = aConditionDataInfo.getBatteryLevel();
        byte b = (byte) level;
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SOTB_WATCH_SOFT,
                "writeSotbWatchSoft() battery level=" + CasioLibUtil.toHexString(b));

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (b < mDeviceType.getBatteryM1Level()) {
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                        writeDataInfo.mDataType.getGlobalType(),
                        1);
                finish(false);
                return;
            }
        }

        // Setting version
        final byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);
        VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(versionInformation,
                mSotbWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;

        writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
        // No byte array is supplied for this type. writeData also picks the SOTB-specific
        // intervals for it and reports category 12.
        writeDataInfo.mData = null;

        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3",
                                writeDataInfo.mDataType.getGlobalType(),
                                "writeData#writeSotbWatchSoft() state=" + state);
                        if (state == WriteState.COMPLETED) {
                            // Update version information in WatchInfo
                            BleConfigurationAirDataSequence.this.mWatchInfo
                                    .setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient
                                            .getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService
                                    .updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Success continues the watch-soft path. Any other state ends the sequence
                        // unsuccessfully.
                        if (state == WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.nextFromWatchSoft(null);
                        } else {
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                });
    }

    // /**
     // * Transfer info built for each Drsp5 message, with the version set expected after the write.
     // */
    // private static class WriteTransferInfo extends TransferInfo {

        // /**
         // * Initializes TransferInfo
         // */
        // public WriteTransferInfo(byte[] versionInformation, Drsp5Message drsp5Message) {
            // super(versionInformation, drsp5Message);
        // }
    // }

    // /**
     // * Holds the message.what codes used by the write handler, so the two values must stay
     // * distinct.
     // */
    // public record WriteAirDataMessage() {

        // // Message from watch side
        // public static final int TRANSFER_STATE = 1;

        // // Used to determine whether setting dialog is notifying
        // public static final int WATCH_CANCEL = 2;
    // }

    public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 待ち受け中のカテゴリを保持します。
         */
        private volatile byte mTargetDataRequestSPCategories = -1;

        /**
         * CCCの本体からの通知待ちの待ち受けメッセージを保持します。
         */
        private volatile int mOneTimeWriteCccCallbackMsg = 999;

        /**
         * 設定データの本体からの通知待ちの待ち受けメッセージをリスト形式でに保持します。
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();

        /**
         * 設定データの本体からの通知待ちの待ち受けメッセージをリスト形式でに保持します。
         */
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();

        /**
         * Guards the read-and-reset of mOneTimeWriteCccCallbackMsg and every access to both
         * pending-message lists, so a value queued by one thread is handed out exactly once.
         */
        private final Object mCallbackMsgLock = new Object();

        /**
         * コンストラクタです。
         */
        private WatchFeatureServiceListener() {
        }

        /**
         * CCCの通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            // Reads and resets to 999 in one locked step, so a second call before a new value is
            // stored gets 999 rather than the same message again.
            final int result;
            synchronized (mCallbackMsgLock) {
                result = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 999;
            }
            return result;
        }

        /**
         * 設定データの通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            final int result;
            synchronized (mCallbackMsgLock) {
                // The list works as a FIFO: the oldest pending message is handed out first, and an
                // empty list yields 999.
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    result = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    result = 999;
                }
            }
            return result;
        }

        /**
         * Convoy の通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            final int result;
            synchronized (mCallbackMsgLock) {
                // Same FIFO rule as the DataRequestSP list: oldest first, and 999 when nothing is
                // pending.
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    result = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    result = 999;
                }
            }
            return result;
        }

        private void callHandler(int status, final int msg) {
            callHandler(status, msg, null);
        }

        /**
         * Posts the outcome of a watch notification to the sequence handler. Any non-success
         * status is turned into 999, whatever msg was. If no handler exists yet, the outcome is
         * dropped.
         */
        private void callHandler(int status, final int msg, Object obj) {
            // 999 は異常（対応するメッセージなし）を表します。
            if (msg == 999) {
                logAirUpdateMessage(LogKind.WARNING, null, null, "callHandler interrupt abnormal.");
            }
            Handler handler = BleConfigurationAirDataSequence.this.mCurrentHandler;
            if (handler != null) {
                // Clears any queued 999 before posting, so an earlier failure message cannot be
                // handled after this newer result.
                handler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (obj == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, obj));
                    }
                } else {
                    logAirUpdateMessage(LogKind.WARNING, null, null, "AirDataSequence is failed. what=" + msg);
                    handler.sendEmptyMessage(999);
                }
            }
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadDstWatchState state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 30);
        }

        @Override
        public void onReadCityName(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadCityName state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 34);
        }

        @Override
        public void onReadDstSetting(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadDstSetting state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 32);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadLocationAndRadioInformation state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 36);
        }

        /**
         * Maps the convoy data kind to a handler message and passes the parsed ConvoyData along as
         * obj. Kinds 0, 6, 2, 3 and 4 map to 107, 109, 108, 110 and 111. Any other kind becomes
         * 999.
         */
        @Override
        public void onChangedConvoy(byte[] value) {
            final int what;
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onChangedConvoy value=" + CasioLibUtil.toHexString(value));
            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            switch (convoyData.getKindOfData()) {
                case 0:
                    what = 107;
                    break;
                case 6:
                    what = 109;
                    break;
                case 2:
                    what = 108;
                    break;
                case 3:
                    what = 110;
                    break;
                case 4:
                    what = 111;
                    break;
                default:
                    what = 999;
                    break;
            }
            // Status is always GATT_SUCCESS here, so an unknown kind reaches the handler as a 999
            // message that still carries its ConvoyData.
            callHandler(BluetoothGatt.GATT_SUCCESS, what, convoyData);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int user, int pass) {
            final int what;
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onChangedDataRequestSP commands=" + commands + ", categories=" + CasioLibUtil.toHexString(categories) + ", target-categories=" + mTargetDataRequestSPCategories);
            final DataRequestSPData data =
                    new DataRequestSPData(commands, categories);
            // A notification counts only when its category equals the one being waited for. Any
            // other category becomes 999 even if its command is known.
            if (data.getCategories() == mTargetDataRequestSPCategories) {
                switch (data.getCommands()) {
                    case 0x00:
                        what = 120;
                        break;
                    case 0x02:
                        what = 101;
                        break;
                    case 0x09:
                        what = 106;
                        break;
                    case 0x04:
                        what = 102;
                        break;
                    case 0x05:
                        what = 103;
                        break;
                    case 0x06:
                        what = 104;
                        break;
                    case 0x07:
                        what = 105;
                        break;
                    default:
                        what = 999;
                }
            } else {
                what = 999;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, what, data);
        }

        public void setTargetDataRequestSPCategories(byte targetDataRequestSPCategories) {
            mTargetDataRequestSPCategories = targetDataRequestSPCategories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        @Override
        public void onWriteVersionInformation(int state) {
            logAirUpdateMessage(LogKind.DEBUG, "7-1", null, "onWriteVersionInformation state=" + state);
            callHandler(state, 14);
        }

        @Override
        public void onReadVersionInformation(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadVersionInformation state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            if(state == 0) {
                BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
                BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
            }
            callHandler(state, 1, value);
        }

        @Override
        public void onReadWatchCondition(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadWatchCondition state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 2, value);
        }

        @Override
        public void onWriteSettingForBasic(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForBasic state=" + state);
            callHandler(state, 39);
        }

        @Override
        public void onReadSettingForBasic(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForBasic state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 38);
        }

        @Override
        public void onWriteSettingForSensor(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForSensor state=" + state);
            callHandler(state, 41);
        }

        @Override
        public void onReadSettingForSensor(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForSensor state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 40);
        }

        @Override
        public void onWriteSettingForALM(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForALM state=" + state);
            callHandler(state, 43);
        }

        @Override
        public void onReadSettingForALM(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForALM state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 42);
        }

        @Override
        public void onWriteSettingForTMR(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForTMR state=" + state);
            callHandler(state, 45);
        }

        @Override
        public void onReadSettingForTMR(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForTMR state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 44);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForSTWTargetTime state=" + state);
            callHandler(state, 47);
        }

        @Override
        public void onReadSettingForSTWTargetTime(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForSTWTargetTime state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 46);
        }

        @Override
        public void onWriteSettingForProgramTMR(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForProgramTMR state=" + state);
            callHandler(state, 49);
        }

        @Override
        public void onReadSettingForProgramTMR(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForProgramTMR state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 48);
        }

        @Override
        public void onWriteTimerName(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteTimerName state=" + state);
            callHandler(state, 51);
        }

        @Override
        public void onReadTimerName(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadTimerName state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 50);
        }

        @Override
        public void onWriteSettingForExercise(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForExercise state=" + state);
            callHandler(state, 53);
        }

        @Override
        public void onReadSettingForExercise(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForExercise state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 52);
        }

        @Override
        public void onWriteTideData(int state, byte index) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteTideData state=" + state);
            callHandler(state, 55);
        }

        @Override
        public void onReadTideData(int state, byte index, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadTideData state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 54);
        }

        @Override
        public void onWriteReminderName(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteReminderName state=" + state);
            callHandler(state, 57);
        }

        @Override
        public void onReadReminderName(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadReminderName state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 56);
        }

        @Override
        public void onWriteSettingForReminder(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForReminder state=" + state);
            callHandler(state, 59);
        }

        @Override
        public void onReadSettingForReminder(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForReminder state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 58);
        }

        @Override
        public void onWriteSettingForRunModeFace(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForRunModeFace state=" + state);
            callHandler(state, 61);
        }

        @Override
        public void onReadSettingForRunModeFace(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForRunModeFace state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 60);
        }

        @Override
        public void onWriteSettingForCustomAlert(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForCustomAlert state=" + state);
            callHandler(state, 63);
        }

        @Override
        public void onReadSettingForCustomAlert(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForCustomAlert state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 62);
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForHeartRateMonitor state=" + state);
            callHandler(state, 67);
        }

        @Override
        public void onReadSettingForHeartRateMonitor(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForHeartRateMonitor state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 66);
        }

        @Override
        public void onWriteSettingForRunMeasurement(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForRunMeasurement state=" + state);
            callHandler(state, 65);
        }

        @Override
        public void onReadSettingForRunMeasurement(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForRunMeasurement state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 64);
        }

        @Override
        public void onWriteSettingForNotificationMethod(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForNotificationMethod state=" + state);
            callHandler(state, 69);
        }

        @Override
        public void onReadSettingForNotificationMethod(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForNotificationMethod state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 68);
        }

        @Override
        public void onWriteNotificationManager(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteNotificationManager state=" + state);
            callHandler(state, 71);
        }

        @Override
        public void onReadNotificationManager(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadNotificationManager state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 70);
        }

        @Override
        public void onWriteSettingForTargetValue(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForTargetValue state=" + state);
            callHandler(state, 73);
        }

        @Override
        public void onReadSettingForTargetValue(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForTargetValue state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 72);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForMarkingNaviPoint state=" + state);
            callHandler(state, 77);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForMarkingNaviPoint state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 76);
        }

        @Override
        public void onWriteSettingForUserProfile(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForUserProfile state=" + state);
            callHandler(state, 75);
        }

        @Override
        public void onReadSettingForUserProfile(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForUserProfile state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 74);
        }

        @Override
        public void onWriteSettingForModeCustomize(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize state=" + state);
            callHandler(state, 118);
        }

        @Override
        public void onReadSettingForModeCustomize(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 117);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize2 state=" + state);
            callHandler(state, 79);
        }

        @Override
        public void onReadSettingForModeCustomize2(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize2 state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 78);
        }

        @Override
        public void onWriteSettingForModeCustomize3(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize3 state=" + state);
            callHandler(state, 81);
        }

        @Override
        public void onReadSettingForModeCustomize3(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize3 state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 80);
        }

        @Override
        public void onWriteDstWatchState(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDstWatchState state=" + state);
            callHandler(state, 31);
        }

        @Override
        public void onWriteLocationAndRadioInformation(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteLocationAndRadioInformation state=" + state);
            callHandler(state, 37);
        }

        @Override
        public void onWriteCityName(int state, byte cityIndex) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteCityName state=" + state);
            callHandler(state, 35);
        }

        @Override
        public void onWriteDstSetting(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDstSetting state=" + state);
            callHandler(state, 33);
        }

        @Override
        public void onWriteDataRequestSPCcc(int state) {
            int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDataRequestSPCcc state=" + state + ", msg=" + msg);
            if(msg != 999) {
                callHandler(state, msg);
            }
        }

        @Override
        public void onWriteConvoyCcc(int state) {
            int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteConvoyCcc state=" + state + ", msg=" + msg);
            if(msg != 999) {
                callHandler(state, msg);
            }
        }

        @Override
        public void onWriteDataRequestSP(int state) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDataRequestSP state=" + state + ", msg=" + msg);
            if(msg == 8) { // メッセージ8の場合は成功として扱う
                state = 0;
            }
            callHandler(state, msg);
        }

        @Override
        public void onWriteConvoy(int state) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteConvoy state=" + state + ", msg=" + msg);
            callHandler(state, msg);
        }

        @Override
        public void onReadNordicBleFwUpdateInformation(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadNordicBleFwUpdateInformation state=" + state);
            callHandler(0, 19);
        }
    }

    /**
     * DateRequest通知のデータを管理するクラスです。
     */
    public static class DataRequestSPData {

        /**
         * コマンドです。
         */
        private final byte mCommands;

        /**
         * カテゴリです。
         */
        private final byte mCategories;

        /**
         * コンストラクタです。
         * @param commands コマンド
         * @param categories カテゴリ
         */
        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        /**
         * コマンドを取得します。
         * @return コマンド
         */
        public byte getCommands() {
            return mCommands;
        }

        /**
         * カテゴリを取得します。
         * @return カテゴリ
         */
        public byte getCategories() {
            return mCategories;
        }
    }

    /**
     * Swim Firmを更新します。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeSwimFirm(final ConditionDataInfo conditionDataInfo) {
        // The battery level is narrowed to a byte before logging and before the comparison with
        // getBatteryM1Level().
        final byte level = (byte) conditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SWIM_FIRM, "writeSwimFirm() battery level=" + CasioLibUtil.toHexString(level));

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SWIM_FIRM;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;

        // The battery gate applies only to device types that ask for it. Other types go straight
        // to the write.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (level < mDeviceType.getBatteryM1Level()) {
                // 1: バッテリーレベル不足
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
                finish(false);
                return;
            }
        }

        // setVersion is given a fresh copy, so whatever it changes does not land in the array
        // returned by getVersionInformation().
        final byte[] providedVersionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.setVersion(providedVersionInformation, mSwimFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mSwimFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSwimFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSwimFirmSetting.getAcceptor2();
        writeDataInfo.mData = mSwimFirmData.getData();
        
        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeSwimFirm() state=" + state);
                        // On completion the watch info takes the client's current remote value
                        // cache and is pushed to GattClientService. This happens before the
                        // sequence continues, so later steps see the new cache.
                        if (state == WriteState.COMPLETED) {
                        	BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Only COMPLETED moves on to the next step. Every other state, WRITING
                        // included, ends the sequence as failed.
                        if (state == WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.nextFromSwimFirm(null);
                        } else {
                            // 他処理はこの後実行しない
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

    /**
     * Watch Softを更新します。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeWatchSoft(final ConditionDataInfo conditionDataInfo) {
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;

        // Same copy rule as writeSwimFirm: the version is stamped into a new array. Watch soft has
        // no battery gate in this method.
        final byte[] providedVersionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(providedVersionInformation, mWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mWatchSoftData.getData();
        
        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeWatchSoft() state=" + state);
                        if (state == WriteState.COMPLETED) {
                        	BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Only COMPLETED moves on. Any other state ends the sequence as failed and
                        // no further air data is written.
                        if (state == WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.nextFromWatchSoft(null);
                        } else {
                            // 他処理はこの後実行しない
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

    /**
     * STM watch-soft を更新する処理です。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeStmWatchSoft(final ConditionDataInfo conditionDataInfo) {
        final byte level = (byte) conditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() battery level=" + CasioLibUtil.toHexString(level));
        
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.STM_WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;
        
        // バッテリーチェック
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            final long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            final long airDataWriteSucceedTime = mWatchInfo.getAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT);
            logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() airDataWriteSucceedTime=" + airDataWriteSucceedTime);
            final long elapsedTime = currentTimeMillis - airDataWriteSucceedTime;
            logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() currentTime - airDataWriteSucceedTime=" + elapsedTime);
            // SOTB watch-soft が未書き込み、または書き込みから一定時間経過している場合のみバッテリーレベルを判定します。
            if ((airDataWriteSucceedTime == 0L || elapsedTime >= DIFF_SOTB_AND_STM_TIME) && level < mDeviceType.getBatteryM1Level()) {
                // 1: バッテリーレベル不足
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
                finish(false);
                return;
            }
        }
        
        // Copied for the same reason as in writeSwimFirm, so the sub watch soft version is stamped
        // into a new array.
        final byte[] providedVersionInformation = Arrays.copyOf(
                conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.setVersion(
                providedVersionInformation, mStmWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mStmWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mStmWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mStmWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mStmWatchSoftData.getData();

        
    	writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeStmWatchSoft() state=" + state);   
                        if (state == WriteState.COMPLETED) {
                            // target-data が更新されたので、WatchInfo を更新して GattClientService へ通知します。
                    		BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence.this.mConnectWatchClient.getRemoteValueCache());
                            BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence.this.mWatchInfo);
                        }
                        // Only COMPLETED moves on. Any other state ends the sequence as failed.
                        if (state == WriteState.COMPLETED) {
                            BleConfigurationAirDataSequence.this.nextFromSubWatchSoft(null);
                    	} else {
                    		// 他処理はこの後実行しない
                        	finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

	/**
	 * Static entry point that lets callers outside this instance start the TMR setting read.
	 */
	static public void readTmrSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForTMR();
	}

	
	/**
	 * The array is passed to the service as given. The version is not stamped here.
	 */
	public void requestWriteVersionInformation(final byte[] paramArray) {
        logAirUpdate(LogKind.DEBUG, "7-1", null, "requestWriteVersionInformation() value=" + CasioLibUtil.toHexString(paramArray));
        mWatchFeaturesService.writeCasioVersionInformation(paramArray);
    }

    /**
     * .air の処理を実行します。
     */
    public void updateAirData() {
        // Without the features service the sequence fails at once. No connection token is
        // requested and no handler thread is started.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null, "updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
        } else {

            logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() post");
            // The steps below run only once the connection process token is granted, not at the
            // time of this call.
            mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                public void run(final ConnectWatchClient.ConnectionProcessToken token) {
                    logAirUpdateMessage(LogKind.DEBUG, null, null, "updateAirData() run");
                    BleConfigurationAirDataSequence.this.mConnectionProcessToken = token;
                    // The overall result starts out as succeeded. Later failure paths go through
                    // finishSequence(false).
                    BleConfigurationAirDataSequence.this.setAirDataUpdateCompletedAllResultSucceed();
                    // The handler thread must be running and its looper stored before the listener
                    // is registered. Until then callHandler finds no handler and drops watch
                    // results.
                    final HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
                    handlerThread.start();
                    setHandlerThreadLooper(BleConfigurationAirDataSequence.this, handlerThread.getLooper());

                    // Both listeners are registered before any request is sent, so the first
                    // replies from the watch are not missed.
                    BleConfigurationAirDataSequence.this.mGattClientService.addAirDataUserInterface(BleConfigurationAirDataSequence.this.mAirDataUserInterface);
                    BleConfigurationAirDataSequence.this.mWatchFeaturesService.addListener(BleConfigurationAirDataSequence.this.mWatchFeatureServiceListener);

                    // 128: BLE ファームウェア更新後の再接続
                    if (BleConfigurationAirDataSequence.this.mKindsOfConnection == 128) {
                        logAirUpdateMessage(LogKind.DEBUG, "24-2", AirData.Type.NORDIC_BLE_FIRM, "Reconnect after ble update");
                        BleConfigurationAirDataSequence.this.runReconnectAfterBleUpdateFinishProcess(new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState state) {
                                if (state == WriteState.COMPLETED) {
                                    triggerConditionDataLoad(BleConfigurationAirDataSequence.this,
                                            new IOnLoadConditionDataCallback() {
                                                @Override
                                                public void onLoad(final ConditionDataInfo conditionDataInfo) {
                                                    // A null result counts as failure. DST data is
                                                    // applied only when the device type skips the
                                                    // not-erase check, or when the watch soft flash
                                                    // status is not "not erase".
                                                    if (conditionDataInfo != null) {
                                                        if (!BleConfigurationAirDataSequence.this.mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate() ||
                                                                !conditionDataInfo.isFlashStatusNotErase(
                                                                        WriteAirDataType.WATCH_SOFT)) {
                                                            BleConfigurationAirDataSequence.this.updateDstData();
                                                            return;
                                                        }
                                                    }
                                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                                }
                                            });
                                } else {
                                    // Any state other than COMPLETED from the reconnect process
                                    // ends the sequence without loading condition data.
                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                }
                            }
                        });
                    } else {
                        triggerConditionDataLoad(BleConfigurationAirDataSequence.this,
                                new IOnLoadConditionDataCallback() {
                                    @Override
                                    public void onLoad(final ConditionDataInfo conditionDataInfo) {
                                        // Same rule as in the reconnect branch. Both copies must
                                        // be kept alike.
                                        if (conditionDataInfo != null) {
                                            if (!BleConfigurationAirDataSequence.this.mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate() ||
                                                    !conditionDataInfo.isFlashStatusNotErase(
                                                            WriteAirDataType.WATCH_SOFT)) {
                                                BleConfigurationAirDataSequence.this.updateDstData();
                                                return;
                                            }
                                        }
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                });
                    }
                }
            });
        }
    }

	/**
	 * Static wrappers like this one only delegate to the instance method. They let code outside
	 * the instance drive each step.
	 */
	public static void finishSequence(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, boolean b) {
		bleConfigurationAirDataSequence.finish(b);
	}

	public static void writeSwimFirmData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeSwimFirm(conditionDataInfo);
	}

	public static void readSensorSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForSensor();
	}

	public static void writeSotbWatchSoftData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeSotbWatchSoft(conditionDataInfo);
	}

	public static void readStwTargetTimeSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForSTWTargetTime();
	}

	public static void writeStmWatchSoftData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeStmWatchSoft(conditionDataInfo);
	}

	/**
	 * Returns whatever checkUpdateWatchSoft decides for this condition data. No state is changed
	 * here.
	 */
	public static boolean canUpdateWatchSoft(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		return bleConfigurationAirDataSequence.checkUpdateWatchSoft(conditionDataInfo);
	}

	
	public static boolean canUpdateSwimFirm(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		return bleConfigurationAirDataSequence.checkUpdateSwimFirm(conditionDataInfo);
	}

    public static class ConditionDataInfo {

        private byte[] mWatchConditionValue = null;

        private byte[] mVersionInformationValue = null;

        public void setWatchCondition(byte[] value) {
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }

        public void setVersionInformation(byte[] value) {
            mVersionInformationValue = Arrays.copyOf(value, value.length);
        }

        /* watch condition */
        public boolean isFlashStatusNotErase(WriteAirDataType type) {
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(
                            mWatchConditionValue,
                            type.getWatchConditionBit());
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        /* version information */
        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }
    }

    public static enum WriteAirDataType {
        DST_INFO            (AirData.Type.DST_INFO         , (byte) 11, 0, 0),
        WATCH_SOFT          (AirData.Type.WATCH_SOFT       , (byte) 1 , 1, 0),
        SOTB_WATCH_SOFT     (AirData.Type.SOTB_WATCH_SOFT  , (byte) 27, 1, 0),
        STM_WATCH_SOFT      (AirData.Type.STM_WATCH_SOFT   , (byte) 47, 1, 0),
        MAP                 (AirData.Type.MAP              , (byte) 7 , 2, 0),
        SONY_FIRM           (AirData.Type.SONY_FIRM        , (byte) 9 , 3, 0),
        CASIO_FIRM          (AirData.Type.CASIO_FIRM       , (byte) 10, 4, 0),
        BLE_FIRM            (AirData.Type.BLE_FIRM         , (byte) 26, 5, 0),
        NORDIC_BLE_FIRM     (AirData.Type.NORDIC_BLE_FIRM  , (byte) 26, 5, 0),
        SWIM_FIRM           (AirData.Type.SWIM_FIRM        , (byte) 49, 6, 0);

        ;

        private final AirData.Type mType;

        private final byte mDrspCategories;

        private final int mWatchConditionBit;

        private final int mTimeoutMinute;

        private WriteAirDataType(AirData.Type type, byte drspCategories, int watchConditionBit, int timeoutMinute) {
            mType = type;
            mDrspCategories = drspCategories;
            mWatchConditionBit = watchConditionBit;
            mTimeoutMinute = timeoutMinute;
        }

        public static byte getDrspCategoriesOf(WriteAirDataType writeAirDataType) {
            return writeAirDataType.mDrspCategories;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        public AirData.Type getGlobalType() {
            return mType;
        }

        public int getWatchConditionBit() {
            return mWatchConditionBit;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }
    }

	/**
	 * データ書き込み時に使用するデータの送信状態を管理するクラス
	 */
	public static class WriteData {

		
		/**
		 * MTU分のデータから作られるデータ - 2byteのCRC分 のサイズ
		 */
		private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;

		/**
		 * 同じデータを要求された場合の最大許容回数
		 */
		private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;

		/**
		 * セクターを最初からやり直す場合の最大許容回数
		 */
		private static final int MAX_RESTART_SECTOR_COUNT = 1;

		/**
		 * CRC計算を行うデータのサイズ（既定値は256byte）
		 */
		private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;

		/**
		 * データを区切ったものを積んでいくリスト
		 * 各セクターのデータを載せる
		 */
		private final List<byte[]> mSectorDataList = new ArrayList<byte[]>();

		/**
		 * 現在処理中のセクタデータ内の一塊のデータ（256）のカウント
		 */
		private int mCountInSector = 0;

		/**
		 * 一塊のデータ（256byte）にMTUサイズ分ごとに区切られた合計
		 * （データ転送時に使用される）
		 */
		private byte[] mWriteData = null;

		/**
		 * MTUサイズ
		 */
		private int mMtuSize = 1;

		/**
		 * セクター内のデータを区切ったカウント
		 */
		private int mCountInWriteData = 0;

		/**
		 * 同じデータを要求された回数
		 */
		private int mRequestForSameDataCount = 0;

		/**
		 * 送信中のデータの失敗が起きてセクターを最初からやり直す場合のカウント
		 */
		private int mRestartSectorCount = 0;

		/**
		 * 送信データ全体の合計サイズ
		 */
		private long mWriteAllDataSize = 0L;

		/**
		 * 送信データ全体
		 */
		private byte[] mAllData;

		public void setCurrentParameter(int maxPacketSize, final long sectorSizeV2V2, final long sectorCount) {
			maxPacketSize = Math.min(maxPacketSize, CasioLibUtil.getMaxMtuSizeForAirData());
			// Four bytes of each packet are kept back from the payload, and the floor of 1 keeps
			// the per-packet size positive so packet offsets always advance. For example, a
			// 20-byte packet limit gives 16 payload bytes.
			maxPacketSize -= 4;
			maxPacketSize = Math.max(maxPacketSize, 1);
			setCurrentParameter(maxPacketSize, sectorSizeV2V2, sectorCount, DEFAULT_MAX_WRITE_DATA_SIZE);
		}

		private void setCurrentParameter(int mtuSize, final long sizeOfSector, final long sectorCount,
				final int dataSizeForCrcCalc) {
            mMtuSize = mtuSize;
            mDataSizeForCrcCalc = dataSizeForCrcCalc;

            // 条件コンデレーションデータに沿って、セクター単位で分割する
            mSectorDataList.clear();
            // Sectors before sectorCount are skipped. sizeOfSector must be positive, or this loop
            // never advances. For example, 10000 bytes with 4096-byte sectors and sectorCount 2
            // start at 8192 and leave one 1808-byte sector.
            long startPos = sizeOfSector * sectorCount;
            long leftSize = mAllData.length - startPos;
            while (0 < leftSize) {
                final int partialDataSize = (int) Math.min(sizeOfSector, leftSize);
                final byte[] partialData = new byte[partialDataSize];
                System.arraycopy(mAllData, (int) startPos, partialData, 0, partialDataSize);
                mSectorDataList.add(partialData);

                startPos += sizeOfSector;
                leftSize = mAllData.length - startPos;
            }

            // 全体データのサイズをセクターでの分割済みサイズから計算
            mWriteAllDataSize = mAllData.length - (sizeOfSector * sectorCount);

            logAirUpdateMessage(LogKind.DEBUG,
            		null, null,
                    "WriteData#setCurrentParameter() " + //
                            "allData.length=" + mAllData.length + ", " + //
                            "mtuSize=" + mtuSize + ", " + //
                            "sizeOfSector=" + sizeOfSector + ", " + //
                            "sectorCount=" + sectorCount + ", " + //
                            "dataSizeForCrcCalc=" + dataSizeForCrcCalc);
		}

		public WriteData(byte[] data) {
			// With null, the data is empty, so no sectors are built and hasSectorData is false.
			if (null == data) {
				data = new byte[0];
			}
			mAllData = data;
		}

		private void log(final String fromMethod, final boolean isStart) {
			String message = "WriteData#" + fromMethod;
			message += isStart ? "() [in]" : "() [out]";
			message += " sectorDataList.size=" + mSectorDataList.size();
			message += ", countInSector=" + mCountInSector;
			message += ", writeData.length=" + (null == mWriteData ? -1 : mWriteData.length);
			message += ", countInWriteData=" + mCountInWriteData;
			logAirUpdateMessage(LogKind.DEBUG, null, null, message);
		}

		/**
		 * 送信するデータから送信する一塊のデータを作成
		 */
		private void setWriteData() {
			mWriteData = null;
			mCountInWriteData = 0;
			mRequestForSameDataCount = 0;

			if (mSectorDataList.isEmpty()) {
				return;
			}

			final byte[] tempData = mSectorDataList.get(0);

			// mCountInSector picks the chunk within the head sector. For example, chunk 3 of a
			// 256-byte chunking starts at offset 768.
			final int startPos = mDataSizeForCrcCalc * mCountInSector;
			final int leftSize = tempData.length - startPos;
			if (0 < leftSize) {
				// CRC算出するデータ
				final int partialDataSize = Math.min(mDataSizeForCrcCalc, leftSize);
				// dataSize文のサイズでCRC算出するが、データフォーマットとしてはCRC用に上位と下位の2つ余分にバイトを用意することが要求される
				// ＜CRCを算出させるために決められているのはこのフォーマットサイズだが、実データはもっと小さくてよい＞
				final byte[] tempWriteData = new byte[partialDataSize + 2];
				System.arraycopy(tempData, startPos, tempWriteData, 0, partialDataSize);

				// 対象データのビット反転
				for (int i = 0; i < partialDataSize; i++) {
					// The CRC is computed over the inverted bytes, not the original ones.
					tempWriteData[i] = (byte) (~tempWriteData[i]);
				}

				// 16bitのCRC値算出
				final int crc = CalcCrcApi.calcCrc(partialDataSize, tempWriteData);
				// The CRC is stored low byte first in the two extra slots at the end.
				tempWriteData[partialDataSize] = (byte) (crc & 0xFF);
				tempWriteData[partialDataSize + 1] = (byte) ((crc >>> 8) & 0xFF);

				mWriteData = tempWriteData;
			}
		}

		/**
		 * CRC計算を行うデータサイズの取得呼び出し
		 *
		 * @return CRCを算出させるデータサイズ数
		 */
		public int getDataSizeForCrcCalc() {
			return mDataSizeForCrcCalc;
		}

		public long getWriteAllDataSize() {
			return mWriteAllDataSize;
		}

		/**
		 * 今回送信するための一塊のデータを取得する
		 *
		 * @return 送信するデータ(ない場合はnull)
		 */
		public byte[] getWriteDataInMtu() {
			log("getWriteDataInMtu", true);

			if (null == mWriteData) {
				return null;
			}

			// The chunk, CRC included, is cut into mMtuSize pieces. For example, a 258-byte chunk
			// with mMtuSize 16 gives 16 full pieces and a last piece of 2 bytes.
			final int startPos = mMtuSize * mCountInWriteData;
			final int leftSize = mWriteData.length - startPos;

			// MTUサイズとの差分の結果、データがない場合はnullを返す
			if (leftSize <= 0) {
				return null;
			}

			final int partialDataSize = Math.min(mMtuSize, leftSize);
			final byte[] data = new byte[partialDataSize];

			System.arraycopy(mWriteData, startPos, data, 0, data.length);

			mCountInWriteData += 1; // MTUサイズでさらに分割を行っているため、カウントを追加
			log("getWriteDataInMtu", false);

			return data;
		}

		/**
		 * 書き込み済みデータサイズを取得する
		 *
		 * @return 書き込み済みデータサイズ
		 */
		public long getWriteFinishedDataSize() {
			long leftSize = 0L;
			for (final byte[] tempData : mSectorDataList) {
				leftSize += tempData.length;
			}

			// Progress counts whole sectors only; a partly sent sector counts as not written.
			return mWriteAllDataSize - leftSize;
		}

		public boolean hasSectorData() {
			return (false == mSectorDataList.isEmpty());
		}

		/**
		 * 最終的に送信が完了した時点で行う呼び出し
		 *
		 * @return 送信するセクターデータを全て送信し終えたかどうかの結果
		 */
		public boolean onConfirmationAllData() {
			log("onConfirmationAllData", true);

			// まだMTUサイズ分のデータが残っている可能性があるのでセクター分の送信をする
			if ((null != mWriteData) && !onSectorEnd()) {
				return false;
			}

			if (false == mSectorDataList.isEmpty()) {
				return false;
			}

			log("onConfirmationAllData", false);
			return true;
		}

		/**
		 * 同じデータを要求された場合に呼び出す
		 *
		 * @return 許容回数以下かどうかの結果
		 */
		public boolean onRequestForSameData() {
			log("onRequestForSameData", true);

			// 最大回数以上になっているかの判定
			if (MAX_REQUEST_FOR_SAME_DATA_COUNT < (++mRequestForSameDataCount)) {
				return false;
			}
			mCountInWriteData = 0;
			log("onRequestForSameData", false);
			return true;
		}

		/**
		 * セクターの最初からやり直しをする
		 *
		 * @return 許容回数以下かどうかの結果
		 */
		public boolean onRestartSector() {
			log("onRestartSector", true);

			// 最大回数以上になっているかの判定
			if (MAX_RESTART_SECTOR_COUNT < (++mRestartSectorCount)) {
				return false;
			}
			// -1 makes the next onRestartTransaction step to chunk 0.
			mCountInSector = -1;
			mWriteData = null;
			log("onRestartSector", false);
			return true;
		}

		/**
		 * 途中のトランザクションからやり直しを行う呼び出し
		 */
		public void onRestartTransaction() {
			log("onRestartTransaction", true);

			// After onSectorEnd or onRestartSector this yields chunk 0; otherwise it moves to the
			// next chunk.
			mCountInSector += 1;
			setWriteData();
			log("onRestartTransaction", false);
		}

		/**
		 * セクター単位でのデータ送信が終了した際に呼び出す
		 *
		 * @return 送信するセクターデータを全て送信し終えたかどうかの結果
		 */
		public boolean onSectorEnd() {
			log("onSectorEnd", true);
			if (mSectorDataList.isEmpty()) {
				return false;
			}

			final byte[] tempData = mSectorDataList.get(0);
			final int startPos = mDataSizeForCrcCalc * mCountInSector;
			final int leftSize = tempData.length - startPos;

			// The sector is finished only when the current chunk reaches the sector's end and
			// every piece of it has been handed out. If no data is left at this offset, the sector
			// is dropped without any check.
			if (0 < leftSize) {
				// まだ送信する残りデータがある場合の判定
				if ((null == mWriteData) || // 一塊のフォーマットのデータが存在しない場合
                        ((mWriteData.length - 2) < leftSize)) { // CRC以外のデータサイズよりも残りのデータが長い場合

					return false;
				}

				// 実送信データ長とMTUサイズを考慮したデータ数を比較
				final int mtuDivisionSize = mMtuSize * mCountInWriteData;
				if (0 < (mWriteData.length - mtuDivisionSize)) {
					return false;
				}
			}

			mSectorDataList.remove(0);
			mCountInSector = -1; // -1にすることで次セクターのスタート時にカウントを0としている
			mWriteData = null; // 次データの受信準備としてnull化
			mRestartSectorCount = 0; // セクターでの再送カウントを初期化
			log("onSectorEnd", false);
			return true;
		}

		/**
		 * セクターデータの最初のトランザクションを行う呼び出し
		 */
		public void onStartTransaction() {
			log("onStartTransaction", true);

			mCountInSector = 0;
			setWriteData();
			log("onStartTransaction", false);
		}

		public void setCurrentParameter2(final int mtuSize, final long sizeOfSector, final long sectorCount, final int dataSizeForCrcCalc) {
		    // Unlike the other overload, this one lets CasioLibUtil derive the limit from the
		    // given mtuSize before the same 4-byte reduction.
		    int maxPacketSize = CasioLibUtil.getMaxMtuSizeForAirData(mtuSize);
			maxPacketSize -= 4;
			maxPacketSize = Math.max(maxPacketSize, 1);
			setCurrentParameter(maxPacketSize, sizeOfSector, sectorCount, dataSizeForCrcCalc);
		}

		public void setData(final byte[] data) {
			mAllData = data;
		}
    }

    /**
     * Drives one air data write as a chain of handler messages, where msg.what selects the step.
     * handleMessage and the runnables posted here run on the looper thread given to the constructor.
     */
    private static final class AirDataWriteHandler extends Handler
    {
        final BleConfigurationAirDataSequence sequence;
        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo;
        final int writeConvoyDataInterval;
        final int sleepAfterCrcInterval;
        final BleConfigurationAirDataSequence.IOnWriteCallback callback;

        private final BleConfigurationAirDataSequence.WriteData mWriteData;
        private     boolean                             mCancelRequest = false;
        private     boolean                             mClose = false;
        private     BleConfigurationAirDataSequence.WriteState              mWriteState = WRITING;
        private     boolean                             mWaitWriteConvoyForRestartTransaction = false;
        private     int                                 mInterruptAbnormalCount = 0;

        /**
         * writeConvoyDataInterval is the gap between chunk writes and sleepAfterCrcInterval the extra
         * gap at a sector boundary, both in milliseconds as passed to postDelayed.
         */
        public AirDataWriteHandler(BleConfigurationAirDataSequence sequence, Looper looper, BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo, int writeConvoyDataInterval, int sleepAfterCrcInterval, BleConfigurationAirDataSequence.IOnWriteCallback callback)
        {
            super(looper);
            this.sequence = sequence;
            this.writeDataInfo = writeDataInfo;
            this.writeConvoyDataInterval = writeConvoyDataInterval;
            this.sleepAfterCrcInterval = sleepAfterCrcInterval;
            this.callback = callback;

            // SONY_FIRM and SOTB_WATCH_SOFT replace this payload later, when the current parameters
            // arrive.
            mWriteData = new BleConfigurationAirDataSequence.WriteData(writeDataInfo.mData);
        }

        /**
         * True after 4, 19 or the third 999. From then on, handleMessage ignores every message.
         */
        public static boolean isClosed(AirDataWriteHandler handler) {
            return handler.mClose;
        }

        /**
         * Reports progress and outcome for the current mWriteState. COMPLETED reports 100 percent and
         * success, and CANCEL_ABNORMAL reports failure and marks all results failed. Other states
         * report finished and total sizes. CANCEL_NORMAL reaches the service only as a progress value
         * and is logged only for a user cancel.
         */
        private void notifyProgressAndCompleted() {
            // write percent
            if (mWriteState == COMPLETED) {
                sequence.notifyAirDataProgress(writeDataInfo.mDataType.getGlobalType(), 100, false);
            } else {
                sequence.notifyAirDataProgress(writeDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
            }

            // notify completed
            if (mWriteState == COMPLETED) {
                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() success");
                sequence.mGattClientService.notifyAirDataUpdateCompleted(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), true);
            } else if (mWriteState == CANCEL_ABNORMAL) {
                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() failed");
                sequence.mGattClientService.notifyAirDataUpdateCompleted(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), false);
                sequence.setAirDataUpdateCompletedAllResultFailed();
            } else if (mWriteState == CANCEL_NORMAL && mCancelRequest) {
                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "21", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() user_canceled");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // This log runs before the close check, so messages dropped after closing still appear.
            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "writeData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

            // A closed handler drops every message, including timeouts still queued.
            if (mClose) {
                // nop
            } else {
                Object obj = msg.obj;

                // While an abort is running (CANCEL_NORMAL), only the teardown messages get through.
                // These are 999, 16 (fail reason written, sends DRSP abort), 8 (DRSP abort written,
                // disables convoy CCC), 6 (convoy CCC disabled, disables DRSP CCC), 110 and 4 (close).
                // Everything else is dropped, including a second 998, so the normal abort starts only
                // once. CANCEL_ABNORMAL has no such filter.
                if (mWriteState == CANCEL_NORMAL &&
                        msg.what != 999 &&
                        msg.what != 16 &&
                        msg.what != 110 &&
                        msg.what != 8 &&
                        msg.what != 6 &&
                        msg.what != 4) {
                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "writeData() ignore message because run abort sequence. message=" + msg.what);
                }
                else {
                    if (msg.what == 119) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_REQUEST_WRITE_DRSP");
                        // Cancels the user-request timeout armed on the STM path at 5 once DRSP is
                        // requested.
                        removeMessages(112);
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 0, writeDataInfo.mDataType.getDrspCategories());
                        // Arms the watchdog. The next watch reply removes 998 before it fires.
                        sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                    }
                    else if (msg.what == 120) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION");
                        // STM and SOTB watch soft wait getStartTransactionDelayTime before the
                        // transaction starts. Other types start at once.
                        if (writeDataInfo.mDataType != WriteAirDataType.STM_WATCH_SOFT && writeDataInfo.mDataType != WriteAirDataType.SOTB_WATCH_SOFT) {
                            sendEmptyMessage(100);
                        }
                        else {
                            sendEmptyMessageDelayed(100, getWaitTimeBeforeStartStmTransaction());
                        }
                    }
                    else if (msg.what == 998) {
                        // 998 serves both as the watchdog timeout and as the normal abort. It marks
                        // all results failed, moves to CANCEL_NORMAL and writes a normal fail reason.
                        // Its completion (16) starts the teardown chain.
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "16", writeDataInfo.mDataType.getGlobalType(), "handleMessage() interrupt normal.");
                        sequence.setAirDataUpdateCompletedAllResultFailed();
                        mWriteState = CANCEL_NORMAL;
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                    }
                    else if (msg.what == 7) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_START_TRANSACTION");
                    }
                    else if (msg.what == 3) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CCC_ENABLE");
                        BleConfigurationAirDataSequence.writeConvoyCcc(sequence, true);
                    }
                    else if (msg.what == 5) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CCC_ENABLE");
                        // STM asks the user before requesting DRSP. The reply (113 or 114) or the 112
                        // timeout decides how it continues.
                        if (writeDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "4", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateForSTMAsked()");
                            sequence.mGattClientService.notifyAirDataUpdateForSTMAsked(sequence.mWatchInfo.getDevice());
                            sendEmptyMessageDelayed(112, BleConfigurationAirDataSequence.getUserRequestTimeoutTime());
                        }
                        else {
                            sendEmptyMessage(119);
                        }
                    }
                    else if (msg.what == 6) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CCC_DISABLE");
                        BleConfigurationAirDataSequence.writeDataRequestSPCcc(sequence, false);
                    }
                    else if (msg.what == 8) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION");
                        BleConfigurationAirDataSequence.writeConvoyCcc(sequence, false);
                    }
                    else if (msg.what == 4) {
                        // mClose is set first, so nothing queued after this final step is handled.
                        mClose = true;
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CCC_DISABLE, mWriteState=" + mWriteState);
                        // CANCEL_ABNORMAL sets no result here. Whatever was stored earlier, for
                        // example ABORT from 110, stays.
                        if (mWriteState == COMPLETED) {
                            sequence.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        else if (mWriteState == CANCEL_NORMAL) {
                            sequence.mResultInfo.setSequenceResult(mCancelRequest ?
                                    WatchDataSequenceResultInfo.SequenceResult.USER_STOP :
                                    WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        sequence.mResultInfo.finishWriteAirData();
                        callback.onWrite(mWriteState);
                    }
                    else if (msg.what == 11) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END");
                        removeMessages(998);
                        // A user cancel (115) only sets a flag. It takes effect here, between sectors,
                        // and the return keeps the next sector from starting.
                        if (mCancelRequest) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "21", writeDataInfo.mDataType.getGlobalType(), "handleMessage() Canceled from user request.");
                            sendEmptyMessage(998);
                            return;
                        }
                        // If more sector data remains, the next sector starts with its first chunk.
                        // Otherwise the watch's all-data confirmation is awaited under the watchdog.
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData != null) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "11", writeDataInfo.mDataType.getGlobalType(), "handleMessage() next sector data for no notification.");
                                BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                            }
                            else {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() next sector data is null.");
                                sendEmptyMessage(999);
                            }
                        }
                        else {
                            sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "waiting for MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                        }
                    }
                    else if (msg.what == 12) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL");
                        removeMessages(998);
                    }
                    else if (msg.what == 13) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "15-1 or 15-2", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA");
                        removeMessages(998);
                    }
                    else if (msg.what == 14) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_VERSION_INFORMATION");
                    }
                    else if (msg.what == 17) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER");
                    }
                    else if (msg.what == 15) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION");
                    }
                    else if (msg.what == 18) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_AIR_DATA");
                        // Once 104 has allowed a sector restart, completions of chunks still in flight
                        // must not push more chunks from the old position. Only 101 or 10 clear this
                        // flag and restart from the sector.
                        if (mWaitWriteConvoyForRestartTransaction) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() wait write convoy for restart transaction.");
                            return;
                        }
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            postDelayed(new WriteConvoyRunnable(this, writeData), writeConvoyDataInterval);
                            return;
                        }
                        // A null chunk means the current sector is fully sent. onRestartTransaction
                        // moves to the next sector.
                        mWriteData.onRestartTransaction();
                        byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                        if (restartSectorData != null) {
                            // Crossing into the next sector adds sleepAfterCrcInterval to the usual
                            // gap. With 20 and 100, the first chunk of the next sector goes out 120 ms
                            // after the last write finished.
                            postDelayed(new RestartTransactionRunnable(this, restartSectorData), writeConvoyDataInterval + sleepAfterCrcInterval);
                            return;
                        } else {
                            // No data is left at all. The sector-end confirmation is awaited with its
                            // own timeout.
                            sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTimeForConfirmationSectorEnd());
                        }
                    }
                    else if (msg.what == 100) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_START_TRANSACTION");
                        // A null first chunk means there is nothing to send, so it is an abnormal
                        // interrupt.
                        mWriteData.onStartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "10-2", writeDataInfo.mDataType.getGlobalType(), "");
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        } else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 101) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_RESTART_TRANSACTION");
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 10) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_DRSP_RESTART_SECTOR");
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] restartSectorData = mWriteData.getWriteDataInMtu();
                        if (restartSectorData != null) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() restart sector data for no notification.");
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(restartSectorData));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() restart sector data is null.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 104) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_RESTART_SECTOR");
                        // The restart is counted even when onRestartSector refuses it.
                        sequence.mResultInfo.incrementRestartSectorCount();
                        if (mWriteData.onRestartSector()) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "18-1 and 18-2", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartSector is allow.");
                            // The flag is set before the 1000 ms pause, so chunk completions arriving
                            // during the pause send nothing.
                            mWaitWriteConvoyForRestartTransaction = true;
                            postDelayed(new WriteDataRequestSPRunnable(this), 1000L);
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 103) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA");
                        // If onRequestForSameData refuses, or there is no chunk to resend, the write
                        // aborts abnormally.
                        if (mWriteData.onRequestForSameData()) {
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData != null) {
                                BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                            }
                            else {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRequestForSameData data is null.");
                                sendEmptyMessage(999);
                            }
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 102) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "15-1 or 15-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                        // The success time is stored before deciding between the settings read and
                        // direct completion, so both paths record it.
                        if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                            long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                            sequence.mWatchInfo.setAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT, currentTimeMillis);
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() setAirDataWriteSucceedTime=" + currentTimeMillis);
                        }

                        // For these types completion also disables convoy CCC, and its completion
                        // leads through 6 to 4. The watch-soft branch does not start that chain here.
                        // When the device needs a rewrite, the read callback $31$11 receives this
                        // handler.
                        if (writeDataInfo.mDataType != WriteAirDataType.WATCH_SOFT && writeDataInfo.mDataType != WriteAirDataType.SOTB_WATCH_SOFT) {
                            mWriteState = COMPLETED;
                            notifyProgressAndCompleted();
                            BleConfigurationAirDataSequence.writeConvoyCcc(sequence, false);
                        }
                        else {
                            if (!sequence.mDeviceType.isNothingToRewriteOnUpdateROM()) {
                                sequence.readWatchSetting(new ReadWatchSettingCallback(this, this));
                            }
                            else {
                                mWriteState = COMPLETED;
                                notifyProgressAndCompleted();
                            }
                        }
                    }
                    else if (msg.what == 105) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END");
                        removeMessages(998);
                        // onSectorEnd's result picks the DRSP value. True sends 7 and reports
                        // progress, false sends 8.
                        boolean isDataSize1Sector = mWriteData.onSectorEnd();
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "13", writeDataInfo.mDataType.getGlobalType(), "Data Size of 1Sector ?=" + isDataSize1Sector);
                        if (isDataSize1Sector) {
                            BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 7, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                            sequence.notifyAirDataProgress(writeDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        else {
                            BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 8, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                        }
                    }
                    else if (msg.what == 106) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                        removeMessages(998);
                        // Some devices send no last sector-end confirmation for DST_INFO. The final
                        // sector is therefore closed locally before the total is checked.
                        if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO && sequence.mDeviceType.isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo()) {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() call onSectorEnd before onConfirmationAllData.");
                            mWriteData.onSectorEnd();
                        }

                        // A mismatch in the total written size aborts abnormally instead of sending
                        // DRSP 9.
                        boolean isDataSizeAllData = mWriteData.onConfirmationAllData();
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "Write Data Length ?=" + isDataSizeAllData);
                        if (isDataSizeAllData) {
                            BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 9, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "14-1 or 14-2", writeDataInfo.mDataType.getGlobalType(), "handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 115) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                        // The flag is read only here, at 11, in notifyProgressAndCompleted and at 4,
                        // where it picks USER_STOP over ABORT. A message carrying another data type
                        // leaves it unset.
                        if (msg.obj == writeDataInfo.mDataType.getGlobalType()) {
                            mCancelRequest = true;
                        }
                    }
                    else if (msg.what == 16) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "16 or 17", writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_WRITE_CONVOY_FAIL_REASON");
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 3, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                    }
                    else if (msg.what == 110) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "19 or 20", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_FAIL_REASON");
                        sequence.setAirDataUpdateCompletedAllResultFailed();
                        // A kind 3 fail reason without an issue records ABORT. The state still becomes
                        // CANCEL_ABNORMAL. Because 110 passes the abort filter, a watch-side failure
                        // also overrides a running normal abort.
                        if ((obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) && ((RemoteCasioWatchFeaturesService.ConvoyData) obj).getKindOfData() == 3) {
                            RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                            if (convoyData.isFailReasonNoIssue()) {
                                sequence.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                        }
                        mWriteState = CANCEL_ABNORMAL;
                        BleConfigurationAirDataSequence.writeDataRequestSP(sequence, (byte) 3, WriteAirDataType.getDrspCategoriesOf(writeDataInfo.mDataType));
                    }
                    else if (msg.what == 111) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "10-1", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_CONNECTION_PARAMETER");
                        // The value is passed through unchanged.
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                    }
                    else if (msg.what == 999) {
                        // The count is never reset, so three abnormal interrupts across the whole
                        // write close the handler.
                        mInterruptAbnormalCount++;
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        sequence.setAirDataUpdateCompletedAllResultFailed();

                        // On the third abnormal interrupt the handler closes at once and reports
                        // CANCEL_ABNORMAL without running the teardown chain. For example, count 1
                        // writes the fail reason, count 2 sleeps and writes it again, and count 3
                        // closes.
                        if (mInterruptAbnormalCount >= 3) {
                            mClose = true;
                            sequence.mResultInfo.finishWriteAirData();
                            callback.onWrite(CANCEL_ABNORMAL);
                        }
                        else {
                            if (mWriteState == CANCEL_ABNORMAL) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "on interrupted abnormal more than once. waiting...");
                                // This sleep blocks the looper thread for 3000 ms. Every queued
                                // message and posted runnable on this handler waits with it, and
                                // pending timeouts fire late.
                                SystemClock.sleep(3000);
                            }

                            mWriteState = CANCEL_ABNORMAL;
                            BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        }
                    }
                    else if (msg.what == 108 || msg.what == 109) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_CURRENT_PARAMETER");
                        removeMessages(998);

                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }

                        if (convoyData != null && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)) {
                            // Nordic BLE firmware is not streamed through this chunk path. Its update
                            // information is read instead, and 19 finishes the sequence.
                            if (writeDataInfo.mDataType == WriteAirDataType.NORDIC_BLE_FIRM) {
                                sequence.requestReadNordicBleFwUpdateInformation();
                                return;
                            }
                            int mtuSize = convoyData.getCurrentParameterMtuSize();
                            long dataSizeOf1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                            long offsetSector = convoyData.getCurrentParameterOffsetSector();
                            byte areaNumber = convoyData.getCurrentParameterAreaNumber();
                            // The MTU must be positive. A sector size of 0 passes this check.
                            if (mtuSize > 0 && dataSizeOf1Sector >= 0) {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() current parameter data. mtuSize=" + mtuSize + ", dataSizeOf1Sector=" + dataSizeOf1Sector + ", offsetSector=" + offsetSector + ", areaNumber=" + areaNumber);

                                // SONY_FIRM and SOTB_WATCH_SOFT replace the payload with the data for
                                // the watch's area number before the sizes are applied, so the
                                // parameters describe the image actually sent. A load failure aborts
                                // abnormally.
                                if (writeDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                    byte[] sonyFirmData = BleConfigurationAirDataSequence.loadSonyFirmDataFor(sequence, areaNumber);
                                    if (sonyFirmData != null) {
                                        mWriteData.setData(sonyFirmData);
                                    } else {
                                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() load sony firm data failed.");
                                        sendEmptyMessage(999);
                                        return;
                                    }
                                }
                                else if (writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                                    byte[] sotbWatchSoftData = BleConfigurationAirDataSequence.loadSotbWatchSoftDataFor(sequence, areaNumber);
                                    if (sotbWatchSoftData != null) {
                                        mWriteData.setData(sotbWatchSoftData);
                                    } else {
                                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() load sotb watch soft data failed.");
                                        sendEmptyMessage(999);
                                        return;
                                    }
                                }

                                // The possibly reduced MTU is the one recorded in the result and used
                                // for chunking.
                                int mtuSizeT = CasioLibUtil.getSmallMtuSizeIfNeed(mtuSize);
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MTUSize=" + mtuSizeT);
                                sequence.mResultInfo.setMtuSize(mtuSizeT);

                                // Kind 6 carries an extra data size for CRC calculation. Kind 2 does
                                // not.
                                if (convoyData.getKindOfData() == 2) {
                                    mWriteData.setCurrentParameter(mtuSizeT, dataSizeOf1Sector, offsetSector);
                                }
                                else {
                                    mWriteData.setCurrentParameter2(mtuSizeT, dataSizeOf1Sector, offsetSector, convoyData.getCurrentParameter2DataSizeForCrcCalc());
                                }

                                long totalDataLength = writeDataInfo.mTotalDataLength;
                                // The watch already holds offsetSector full sectors. For example,
                                // total 100000, sector 4096 and offset 10 give 40960 rewritten and
                                // 59040 still to send. A result of zero or less means nothing is left
                                // to write, and it is handled as an abnormal interrupt.
                                long rewrittenDataSize = dataSizeOf1Sector * offsetSector;
                                long writeDataLength = totalDataLength - rewrittenDataSize;
                                if (writeDataLength <= 0) {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, "17", writeDataInfo.mDataType.getGlobalType(), "handleMessage() writeDataSize <= 0. size=" + writeDataLength);
                                    sendEmptyMessage(999);
                                    return;
                                }

                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() totalDataLength=" + totalDataLength + ", rewrittenDataSize=" + rewrittenDataSize + ", writeDataSize=" + writeDataLength);
                                BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(totalDataLength, writeDataLength, writeDataInfo.mAcceptor1, writeDataInfo.mAcceptor2, writeDataInfo.mDataType.getTimeoutMinute()));
                            }
                            else {
                                BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid current parameter data.");
                                sendEmptyMessage(999);
                            }
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 19) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION");

                        // 19 writes an air data information with every size and field zero, records
                        // SUCCESS and closes without calling callback.onWrite. The next disconnect is
                        // flagged as the Nordic firmware update.
                        BleConfigurationAirDataSequence.writeConvoy(sequence, RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(0L, 0L, 0, 0, 0));

                        mClose = true;
                        sequence.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        sequence.mResultInfo.finishWriteAirData();
                        sequence.mConnectWatchClient.setNextDisconnectedIsUpdateNordicBleFirm();
                        // The watch info is saved after the Nordic flag is set on the connect client.
                        sequence.mGattClientService.saveWatchInfo(sequence.mWatchInfo);
                        sequence.mGattClientService.updateWatchInfoConnectedTime(sequence.mWatchInfo, sequence.mKindsOfConnection);
                    }
                    else if (msg.what == 107) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_CHANGED_CONVOY_START_STATE");
                        removeMessages(998);

                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }

                        if (convoyData != null && convoyData.getKindOfData() == 0) {
                            sequence.mResultInfo.setStartStateReason(convoyData.getStartReason());

                            boolean check1 = convoyData.getStartState() == 0;
                            boolean check2 = false;

                            // 最低バッテリー残量のチェックを行っているかの判断をする
                            if (check1 && writeDataInfo.mDataType == WriteAirDataType.WATCH_SOFT) {
                                if (sequence.mDeviceType.isCheckBatteryLevelOnUpdateROM()) {
                                    if (writeDataInfo.mConditionDataInfo.getBatteryLevel() < sequence.mDeviceType.getBatteryLevelOnUpdateROM()) {
                                        check1 = false;
                                        check2 = true;
                                    }
                                }
                            }

                            // 更新開始状態のチェック (更新準備状態になっているか?)
                            if (check1) {
                                // DST_INFO skips the user prompt and goes straight to version
                                // information under the watchdog. Other types ask the user and wait up
                                // to the user-request timeout (112).
                                if (writeDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "");
                                    sequence.notifyAirDataProgress(writeDataInfo.mDataType.getGlobalType(), 0, false);
                                    sequence.requestWriteVersionInformation(writeDataInfo.mVersionInformation);
                                    sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                                    return;
                                }
                                else {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateAsked()");
                                    sequence.mGattClientService.notifyAirDataUpdateAsked(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType());
                                    sendEmptyMessageDelayed(112, BleConfigurationAirDataSequence.getUserRequestTimeoutTime());
                                    return;
                                }
                            }
                            else {
                                byte reason = convoyData.getStartReason();
                                if (check2) {
                                    reason = 1;
                                }

                                if (sequence.mDeviceType.isAlwaysNotifyAirDataStartReason()) {
                                    BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "5", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() reason=" + reason);
                                    sequence.mGattClientService.notifyAirDataCannotUpdated(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), reason);
                                }
                                else {
                                    // Without isAlwaysNotifyAirDataStartReason, only reasons 1 and 2
                                    // are reported. They are reported at most once per GTS day, or
                                    // every time when the device checks battery level. The notify time
                                    // is stored before the notification.
                                    if (reason == 1 ||
                                        reason == 2) {
                                        boolean isToday = CasioLibUtil.isTodayOnGtsTime(sequence.mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "5", writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() reason=" + reason + ", isToday=" + isToday);
                                        if (sequence.mDeviceType.isCheckBatteryLevelOnUpdateROM() || !isToday) {
                                            sequence.mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                            sequence.mGattClientService.notifyAirDataCannotUpdated(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), reason);
                                        }
                                    }
                                }
                                // Every not-ready start ends in a normal abort.
                                sendEmptyMessage(998);
                                return;
                            }
                        }
                        else {
                            BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.WARNING, null, writeDataInfo.mDataType.getGlobalType(), "handleMessage() invalid start state data.");
                            sendEmptyMessage(999);
                        }
                    }
                    else if (msg.what == 116) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "MSG_GET_REWRITE_STEP_COUNT_DATA");
                        // Version information is written under the watchdog, the same as the DST_INFO
                        // path at 107.
                        sequence.requestWriteVersionInformation(writeDataInfo.mVersionInformation);
                        sendEmptyMessageDelayed(998, BleConfigurationAirDataSequence.getWaitWatchTimeoutTime());
                    }
                    else if (msg.what == 113) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "MSG_USER_AIR_DATA_UPDATE");

                        // A user reply counts only while the 112 user-request timeout is still queued
                        // and its type matches this write. A late or foreign reply is ignored.
                        if (hasMessages(112)) {
                            AirData.Type type = null;
                            if (obj instanceof AirData.Type) {
                                type = (AirData.Type) obj;
                            }

                            if (writeDataInfo.mDataType.getGlobalType() == type) {
                                removeMessages(112);

                                sequence.notifyAirDataProgress(writeDataInfo.mDataType.getGlobalType(), 0, false);

                                // Watch soft types on devices that need it fetch step count data
                                // first. Every other case goes straight to 116.
                                if ((writeDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || writeDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) && sequence.mDeviceType.isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
                                    sequence.requestGetRewriteStepCountData();
                                }
                                else {
                                    sendEmptyMessage(116);
                                }
                            }
                        }
                    }
                    else if (msg.what == 114) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, "6", writeDataInfo.mDataType.getGlobalType(), "MSG_USER_AIR_DATA_NOT_UPDATE");

                        // Same rule as 113: only a pending prompt for this data type can be declined.
                        if (hasMessages(112)) {
                            AirData.Type type = null;
                            if (obj instanceof AirData.Type) {
                                type = (AirData.Type) obj;
                            }

                            if (writeDataInfo.mDataType.getGlobalType() == type) {
                                removeMessages(112);

                                // A declined update records USER_CANCEL, then runs the normal abort.
                                sequence.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                sendEmptyMessage(998);
                            }
                        }
                    }
                    else if (msg.what == 112) {
                        BleConfigurationAirDataSequence.logAirUpdateMessage(LogKind.DEBUG, null, writeDataInfo.mDataType.getGlobalType(), "notifyAirDataCannotUpdated() user_request_timeout");
                        // -1 is the reason passed for a user-request timeout, followed by a normal
                        // abort.
                        sequence.mGattClientService.notifyAirDataCannotUpdated(sequence.mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), -1);
                        sendEmptyMessage(998);
                    }
                }
            }
        }

        /**
         * Delayed write of writeData as a convoy for the current data type.
         */
        private static final class WriteConvoyRunnable implements Runnable {
            final byte[] writeData;
            final AirDataWriteHandler owner;

            public WriteConvoyRunnable(AirDataWriteHandler outer, byte[] writeData) {
                this.owner = outer;
                this.writeData = writeData;
            }

            @Override
            public void run() {
                // Skipped once the sequence is closed, so a late post cannot write after teardown.
                if (AirDataWriteHandler.isClosed(this.owner)) {
                    return;
                }
                BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.DEBUG, "11", this.owner.writeDataInfo.mDataType.getGlobalType(), "");
                RemoteCasioWatchFeaturesService.ConvoyData createFromAirData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.writeData);
                BleConfigurationAirDataSequence.writeConvoy(this.owner.sequence, createFromAirData);
            }
        }

        /**
         * Delayed rewrite of nextWriteData that restarts the transaction when no notification arrived.
         */
        private static final class RestartTransactionRunnable implements Runnable {
            final byte[] nextWriteData;
            final AirDataWriteHandler owner;

            public RestartTransactionRunnable(AirDataWriteHandler outer, byte[] nextWriteData) {
                this.owner = outer;
                this.nextWriteData = nextWriteData;
            }

            @Override
            public void run() {
                // Skipped once the sequence is closed, so a late post does not restart a finished
                // transaction.
                if (AirDataWriteHandler.isClosed(this.owner)) {
                    return;
                }
                BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.DEBUG, null, this.owner.writeDataInfo.mDataType.getGlobalType(), "handleMessage() restart transaction for no notification.");
                RemoteCasioWatchFeaturesService.ConvoyData createFromAirData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(this.nextWriteData);
                BleConfigurationAirDataSequence.writeConvoy(this.owner.sequence, createFromAirData);
            }
        }

        /**
         * Delayed data request write with code 6, using the categories of the current data type.
         */
        private static final class WriteDataRequestSPRunnable implements Runnable {
            final AirDataWriteHandler owner;

            public WriteDataRequestSPRunnable(AirDataWriteHandler outer) {
                this.owner = outer;
            }

            @Override
            public void run() {
                // Skipped once the sequence is closed.
                if (AirDataWriteHandler.isClosed(this.owner)) {
                    return;
                }
                BleConfigurationAirDataSequence.writeDataRequestSP(this.owner.sequence, (byte) 6, BleConfigurationAirDataSequence.WriteAirDataType.getDrspCategoriesOf(this.owner.writeDataInfo.mDataType));
            }
        }

        /**
         * Write callback. A COMPLETED state does nothing. Any other state restores the data request
         * categories and handler for the current data type, logs a warning, then sends message 999.
         */
        private static final class ReadWatchSettingCallback implements BleConfigurationAirDataSequence.IOnWriteCallback {
            final Handler handler;
            final AirDataWriteHandler owner;

            public ReadWatchSettingCallback(AirDataWriteHandler outer, Handler handler) {
                this.owner = outer;
                this.handler = handler;
            }

            @Override
            public void onWrite(BleConfigurationAirDataSequence.WriteState writeState) {
                if (writeState != BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    this.owner.sequence.mWatchFeatureServiceListener.setTargetDataRequestSPCategories(this.owner.writeDataInfo.mDataType.getDrspCategories());
                    BleConfigurationAirDataSequence.setCurrentHandler(this.owner.sequence, this.handler);
                    BleConfigurationAirDataSequence.logAirUpdateMessage(BleConfigurationAirDataSequence.LogKind.WARNING, null, this.owner.writeDataInfo.mDataType.getGlobalType(), "handleMessage() readWatchSetting is failed.");
                    this.owner.sendEmptyMessage(999);
                }
            }
        }
    }
}
