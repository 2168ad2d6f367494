package com.dradania.casiolib.ble.client;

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

/**
 * This class runs the air-data update with one watch. Progress is driven by messages posted to the
 * current Handler. For each air-data kind it keeps version and setting slots, and for some kinds a
 * data slot too.
 */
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
            if (BleConfigurationAirDataSequence.getWatchInfo(BleConfigurationAirDataSequence.this).getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.getCurrentHandler(BleConfigurationAirDataSequence.this);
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
            if (BleConfigurationAirDataSequence.getWatchInfo(BleConfigurationAirDataSequence.this).getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.getCurrentHandler(BleConfigurationAirDataSequence.this);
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
            if (BleConfigurationAirDataSequence.getWatchInfo(BleConfigurationAirDataSequence.this).getDevice().equals(aDevice)) {
                final Handler handler = BleConfigurationAirDataSequence.getCurrentHandler(BleConfigurationAirDataSequence.this);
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

    public enum LogKind {DEBUG, WARNING}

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
}
