/*
 * Sends air data (course and POI, CEP, satellite LLE, DEX, tide and other single blocks) to a
 * connected watch, and deletes course data, through the CASIO Watch Features Service. Most public
 * entry points check their input, obtain a connection process token from ConnectWatchClient, and
 * then, inside the token task, start a HandlerThread, register the listeners and install a Handler
 * in mCurrentHandler. That Handler steps through the transfer as a message-driven state machine.
 * WatchFeatureServiceListener turns GATT results and watch notifications into messages for
 * whichever handler is current, and the request* methods pair each GATT operation with its
 * expected result message and a 10 s failure timeout. finish() undoes the setup, releases the
 * token and reports to IWriteCallback, while WriteData and WriteDataSimple cut the payload into
 * sectors, CRC blocks and MTU-sized pieces.
 */
package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_BEIDOU_LLE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_CEP_DATA;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_COURSE_AND_POI;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_COURSE_DATA;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_COURSE_HEADER;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_DEX;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_GAILIEO_LLE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_GLONASS_LLE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_GPS_LLE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_POI_DATA;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_POI_HEADER;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_QR_CODE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_QZSS_LLE;
import static com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.WFS_DRSP_CATEGORIES_TIDE_DATA;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ScheduledTaskLog;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.co.casio.crc.CalcCrcApi;

/**
 * 時計へのデータ書き込みクラス
 */
public class WatchDataWriter
{
    /** 書き込み要求元へのコールバック */
    public interface IWriteCallback
    {
        /**
         * 書き込み完了時に呼び出される。
         *
         * @param aSucceeded true以外は失敗
         */
        void onFinish(boolean aSucceeded);

        /**
         * ウォッチの設定情報を受け取った時に呼び出される。
         *
         * @param aDevice              対象デバイス
         * @param aWatchConfigurations ウォッチの設定情報
         */
        default void onConfigurationReceived(BluetoothDevice aDevice, WatchConfigurations aWatchConfigurations)
        {
        }
    }

    /**
     * Value in milliseconds that writeData and writeDataSimple print in their debug log lines.
     */
    private static final int WRITE_CONVOY_DATA_INTERVAL = 50;

    /**
     * Not used by the handlers: the sectored and simple writes use 50 ms, the DEX and tide
     * handlers (DexDataWriteHandler, TideDataWriteHandler) a 400 ms gap of their own.
     */
    private static final int WRITE_CONVOY_DATA_INTERVAL_ON_LONG = 400;

    /** 以下メッセージ関係 **/
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;

    /**
     * These MSG_FINISH_* values mark the result of a GATT write or read that this class issued.
     * The request* methods register the value they expect before writing, and
     * WatchFeatureServiceListener posts it when the result comes back. The same value is checked
     * with hasMessages before a timeout is armed.
     */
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

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;

    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;

    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;

    private static final int MSG_FINISH_WRITE_TD = 19;

    /**
     * MSG_CHANGED_* values are posted when the watch notifies a change, with the parsed data as
     * obj. Values 50 to 56 come from the Data Request SP command byte in onChangedDataRequestSP
     * (commands 0, 2, 4, 5, 6, 7, 9). Values 57 to 61 come from the convoy kind-of-data byte in
     * onChangedConvoy (kinds 0, 2, 6, 3, 4).
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;

    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 51;

    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 52;

    private static final int MSG_CHANGED_CONVOY_START_STATE = 57;

    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 58;

    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 59;

    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 60;

    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 61;

    /**
     * Posted by onReadWatchCondition with the raw condition bytes as obj; only the handler
     * installed by loadConditionData acts on it.
     */
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;

    /**
     * Failure message shared by every step. It is posted when a GATT result has a non-zero state,
     * when a command, kind or category does not match, when a write result arrives with no
     * registered expectation, or when BLE_RESULT_TIMEOUT_TIME passes. It also serves as the
     * nothing-registered value returned by the listener's one-time getters.
     */
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Posted by deleteCourseData's handler when the watch does not finish within
     * WAIT_WATCH_TIMEOUT_TIME or reports a non-zero start state. That handler answers it by
     * writing a convoy fail reason and ending in CANCEL_NORMAL.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;

    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 53;

    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 54;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 55;

    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 56;

    /**
     * Posted by mWatchDataUserInterface with the requested WatchDataType as obj. Each handler
     * decides what to do with it; deleteCourseData's handler lets it fall to its default branch,
     * so it changes nothing there.
     */
    private static final int MSG_USER_WATCH_DATA_CANCEL_REQUEST = 93;

    /**
     * 5000 ms, package-private so other classes in this package can read it. deleteCourseData
     * posts MSG_INTERRUPT_NORMAL after this delay once Start Transaction is written, and again
     * each time the watch reports start state 0.
     */
    static final long WAIT_WATCH_TIMEOUT_TIME;
    static
    {
        TimeUnit unit = TimeUnit.SECONDS;

        WAIT_WATCH_TIMEOUT_TIME = unit.toMillis(5);
    }

    /**
     * 70 000 ms, computed once when the class loads and package-private like the other wait times.
     */
    static final long WAIT_WATCH_TIMEOUT_TIME_FOR_LONG;
    static
    {
        TimeUnit unit = TimeUnit.SECONDS;

        WAIT_WATCH_TIMEOUT_TIME_FOR_LONG = unit.toMillis(70);
    }

    /**
     * 30 000 ms, package-private like the other wait times.
     */
    static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;
    static
    {
        TimeUnit unit = TimeUnit.SECONDS;

        WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = unit.toMillis(30);
    }

    /**
     * 10 000 ms. Each request* method arms MSG_INTERRUPT_ABNORMAL with this delay after issuing
     * its GATT operation. callHandler removes that pending message whenever any result or
     * notification arrives, so a run fails this way only after 10 s with no event at all.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME;
    static
    {
        TimeUnit unit = TimeUnit.SECONDS;

        BLE_RESULT_TIMEOUT_TIME = unit.toMillis(10);
    }

    /**
     * Registered with GattClientService by init() or deleteCourseData() and removed in finish(),
     * so cancel requests reach this writer only while a run is active.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase()
    {
        @Override
        public void onWatchDataTransmitCancelRequest(final BluetoothDevice aDevice, final WatchDataType aWatchDataType)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aWatchDataType);

            // Cancel requests addressed to any other device are dropped.
            if (mDevice.equals(aDevice))
            {
                // mCurrentHandler is volatile and is replaced between steps; reading it once means
                // the null check and the send use the same handler. A request that arrives before
                // any handler is installed is lost.
                Handler handler = mCurrentHandler;
                if (null != handler)
                {
                    handler.sendMessage(handler.obtainMessage(MSG_USER_WATCH_DATA_CANCEL_REQUEST, aWatchDataType));
                }
            }
        }
    };

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    final DeviceType mDeviceType;
    private final IWriteCallback mCallback;
    /**
     * true only when the four-argument constructor was given true; the three-argument constructor
     * passes false.
     */
    final boolean mOnConfiguration;

    /**
     * Looper of the HandlerThread started for the current run. Every handler is built on it, so
     * all state-machine messages run on that one thread. finish() quits it, which stops the thread
     * and drops any messages still queued.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Handler for the current step. It is replaced as a run moves on, for example from
     * loadConditionData's handler to the write handler in writeCEPData and writeLLEData. It is
     * read by the listener and cancel callbacks, hence volatile, and the request* methods need it
     * set before they are called.
     */
    private volatile Handler mCurrentHandler = null;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /**
     * Set by the first notifyWatchDataTransmitCompleted call and never cleared, so one writer
     * reports at most one completion in its lifetime. Later calls, including finish()'s fallback
     * failure, are ignored.
     */
    private volatile boolean mNotifyCompleteEvent = false; // true(完了イベント発行済)
    /**
     * Completion type used for finish()'s fallback event. Tide and DEX writes never set it, so
     * finish() sends no completion event for them; the unsupported-type branch of writeWatchData
     * also leaves it null.
     */
    private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;
    /**
     * Created per run in init() but not in deleteCourseData. loadConditionData fills it with
     * battery, temperature and flash status, and writeData starts it and hands it to the analytics
     * server. Package-private.
     */
    volatile WatchDataSequenceResultInfo mResultInfo = null;
    /**
     * Token granted by requestConnectionProcessToken and held for the whole run. finish() releases
     * it and clears the field, so a later finish() skips the release.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * コンストラクタ
     *
     * @param aService  GATTクライアントサービス
     * @param aCallback 書き込み要求元へのコールバック
     */
    public WatchDataWriter(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback)
    {
        // Same as the four-argument form with aOnConfiguration false.
        this(aService, aConnectWatchClient, aCallback, false);
    }

    /**
     * コンストラクタ
     *
     * @param aService          GATTクライアントサービス
     * @param aCallback         書き込み要求元へのコールバック
     * @param aOnConfiguration  機器設定実行中の場合はtrue
     */
    public WatchDataWriter(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final boolean aOnConfiguration)
    {
        super();

        mGattClientService = aService;
        mConnectWatchClient = aConnectWatchClient;
        // aConnectWatchClient is dereferenced here, so it must not be null. The service, device
        // and device type are captured once; a null service or device is only caught later by
        // checkClassVariable().
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = aConnectWatchClient.getDevice();
        mDeviceType = aConnectWatchClient.getDeviceType();
        mCallback = aCallback;
        mOnConfiguration = aOnConfiguration;
    }

    /**
     * Deletes course and POI data on the watch. Unlike the write entry points it does not call
     * checkClassVariable() and does its own setup instead of init(), so no mResultInfo is created.
     * The run ends through the private deleteCourseData handler, and finish() receives true only
     * for COMPLETED.
     */
    public void deleteCourseData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() post");

        // All setup happens inside the token task, so it waits until ConnectWatchClient grants a
        // WATCH_DATA_WRITER token; finish() releases that token.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() run");

                mConnectionProcessToken = aToken;
                // Same steps as init() except for mResultInfo: a new looper thread plus both
                // listener registrations, all of which finish() later undoes.
                HandlerThread thread = new HandlerThread("watchdata-writer-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();
                mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                // The started event uses the COURSE global type. Because
                // mNotifyCompleteEventDataType is COURSE, finish() also sends a failed completion
                // unless a completion was already sent.
                mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
                deleteCourseData(new IOnWriteCallback()
                {
                    @Override
                    public void onWrite(final WriteState aWriteState)
                    {
                        // Only WriteState.COMPLETED counts as success; CANCEL_NORMAL and
                        // CANCEL_ABNORMAL both report false.
                        finish(aWriteState == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    /**
     * Writes a course header and body without POI. Both arrays are required, and their full
     * lengths are used as the data lengths.
     */
    public void writeCourseData(final byte[] aCourseHeaderData, final byte[] aCourseData)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() headerData.Len=" + ((null == aCourseHeaderData) ? -1 : aCourseHeaderData.length)
                + ", data.Len=" + ((null != aCourseData) ? aCourseData.length : -1));

        // Input errors are reported synchronously through mCallback before any token is requested,
        // so no finish() runs and nothing needs releasing.
        if ((null == aCourseHeaderData) || (null == aCourseData))
        {
            Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() data is null");
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
                // Goes through preWriteCourseData, so a CEP download runs before the course write
                // starts. The null POI arguments make writeCourseData build only the course and
                // course header entries.
                preWriteCourseData(aCourseHeaderData, aCourseHeaderData.length, aCourseData, aCourseData.length, null, 0, null, 0);
            }
        });
    }

    public void writeTideData(int aPortId, byte[] aTideDataValue, IOnFinishListener aCallback)
    {
        writeTideData(aPortId, aTideDataValue, false, aCallback);
    }

    /**
     * aCallback must not be null, because it is called on every path. When the port is found, the
     * run ends through finish(), so mCallback also gets the result, and aCallback is called only
     * after finish() has released the token.
     */
    public void writeTideData(int aPortId, final byte[] aTideDataValue, boolean aWriteResetTideData, final IOnFinishListener aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeTideData() portId=" + aPortId + ", TideDataValue=" + CasioLibUtil.toHexString(aTideDataValue) + ", aWriteResetTideData=" + aWriteResetTideData);

        byte[] writeData = null;
        // The port id is looked up first among the 4-component ports and then among the
        // 60-component ports. The first match supplies the prepared write data for this device
        // type.
        for (Port4ComponentTideInfo tideInfo : CasioLib.getInstance().getPort4ComponentTideInfoList())
        {
            if (tideInfo.getId() == aPortId)
            {
                writeData = tideInfo.getWriteData(mGattClientService, mDeviceType);
                break;
            }
        }
        if (null == writeData)
        {
            for (Port60ComponentTideInfo tideInfo : CasioLib.getInstance().getPort60ComponentTideInfoList())
            {
                if (tideInfo.getId() == aPortId)
                {
                    writeData = tideInfo.getWriteData(mGattClientService, mDeviceType);
                    break;
                }
            }
        }

        // The class check comes after the lookup, so the lookup runs even when the write cannot go
        // ahead.
        if (!checkClassVariable())
        {
            aCallback.onFinish(false);
            return;
        }

        if (null == writeData)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeTideData() not found port id=" + aPortId);
            // An unknown port with aWriteResetTideData set falls back to writeResetTideData. That
            // method writes directly, without a token or handler thread, and never calls
            // mCallback.
            if (aWriteResetTideData)
            {
                writeResetTideData(aTideDataValue, aCallback);
                return;
            }
            aCallback.onFinish(false);
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeTideData() post");
        final byte[] fWriteData = writeData;
        // Tide writes take a WATCH_DATA_WRITER_FOR_TIDE token and never set
        // mNotifyCompleteEventDataType, so no started or completed transmit event is sent for
        // them.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeTideData() run");

                mConnectionProcessToken = aToken;
                init();
                writeTideData(fWriteData, aTideDataValue, new IOnFinishListener()
                {
                    @Override
                    public void onFinish(boolean aSucceeded)
                    {
                        // finish() runs first, so the looper, listeners and token are cleaned up
                        // before the caller learns the result.
                        finish(aSucceeded);
                        aCallback.onFinish(aSucceeded);
                    }
                });
            }
        });
    }

    /**
     * With no group, a COURSE request reaches the unsupported branch, so through this overload
     * only CEP does useful work.
     */
    public void writeWatchData(WatchDataManager.WatchDataType aType)
    {
        writeWatchData(aType, (String) null);
    }

    public void writeWatchData(final WatchDataManager.WatchDataType aType, final String aGroup)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + aType + ", group=" + aGroup);

        // getWriteWatchDataTypeFrom returns the first enum constant with the given global type:
        // COURSE gives COURSE, and LLE gives BEIDOU_LLE. Only COURSE with a group and CEP are
        // written below. Any other type still takes the token and runs init(), then fails in the
        // unsupported branch.
        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aType);
        if (null == writeType)
        {
            Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aType);
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");

                mConnectionProcessToken = aToken;
                init();

                // Course with a group: course data is required and POI data is optional. Both are
                // loaded from CourseData by the group name.
                if ((writeType == WriteWatchDataType.COURSE) && (null != aGroup))
                {
                    mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                    CourseData.DataInfo courseDataInfo = CourseData.getCourseDataInfo(aGroup);
                    if (null == courseDataInfo)
                    {
                        Log.w(Tag.BLUETOOTH, "failed load course data.");
                        finish(false);
                        return;
                    }
                    CourseData.DataInfo poiDataInfo = CourseData.getPOIDataInfo(aGroup);
                    preWriteCourseData(courseDataInfo.mHeaderData, courseDataInfo.mHeaderDataLength, courseDataInfo.mData, courseDataInfo.mDataLength,
                            (null == poiDataInfo) ? null : poiDataInfo.mHeaderData,
                            (null == poiDataInfo) ? 0 : poiDataInfo.mHeaderDataLength,
                            (null != poiDataInfo) ? poiDataInfo.mData : null,
                            (null != poiDataInfo) ? poiDataInfo.mDataLength : 0);
                    return;
                }

                // CEP is written only after the watch condition is read, and writeCEPData may skip
                // the write when the watch does not need the data.
                if (writeType == WriteWatchDataType.CEP)
                {
                    mNotifyCompleteEventDataType = WriteWatchDataType.CEP;
                    writeCEPData(WriteWatchDataType.CEP);
                    return;
                }

                // Reached after init(), so finish(false) is needed to quit the looper, unregister
                // the listeners and release the token.
                Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data.");
                finish(false);
            }
        });
    }

    /**
     * Writes one unsectored block of the given type through writeDataSimple. No started event is
     * sent here, but mNotifyCompleteEventDataType is set, so finish() sends a failed completion
     * unless one was already sent.
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aType, final byte[] aWriteData)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + aType + ", data-len=" + ((null == aWriteData) ? "null" : String.valueOf(aWriteData.length)));

        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aType);
        if (null == writeType)
        {
            Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aType);
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = writeType;
                writeDataSimple(writeType, aWriteData, new IOnFinishListener()
                {
                    @Override
                    public void onFinish(boolean aSucceeded)
                    {
                        finish(aSucceeded);
                    }
                });
            }
        });
    }

    /**
     * Writes BeiDou LLE data. The other LLE entry points differ from this one only in the
     * WriteWatchDataType they pass. The data is loaded and written only after writeLLEData has
     * read the watch condition, and the outcome reaches mCallback through finish().
     */
    public void writeBeiDouLLEData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData()");
        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.BEIDOU_LLE;
                writeLLEData(WriteWatchDataType.BEIDOU_LLE);
            }
        });
    }

    /**
     * Takes a WATCH_DATA_WRITER_FOR_DEX token and writes aWriteData unsectored. aCallback must not
     * be null. Like tide writes, this leaves mNotifyCompleteEventDataType unset, and both
     * mCallback (through finish()) and aCallback get the result.
     */
    public void writeDEXData(final byte[] aWriteData, final IOnFinishListener aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() DEXDataValue=" + CasioLibUtil.toHexString(aWriteData));
        if (!checkClassVariable())
        {
            aCallback.onFinish(false);
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_DEX, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() run");

                mConnectionProcessToken = aToken;
                init();
                writeDexDataSequence(aWriteData, new IOnFinishListener()
                {
                    @Override
                    public void onFinish(boolean aSucceeded)
                    {
                        finish(aSucceeded);
                        aCallback.onFinish(aSucceeded);
                    }
                });
            }
        });
    }

    /**
     * Galileo counterpart of writeBeiDouLLEData, passing WriteWatchDataType.GAILIEO_LLE.
     */
    public void writeGALILEOLLEData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData()");
        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.GAILIEO_LLE;
                writeLLEData(WriteWatchDataType.GAILIEO_LLE);
            }
        });
    }

    /**
     * GLONASS counterpart of writeBeiDouLLEData.
     */
    public void writeGLONASSLLEData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData()");
        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.GLONASS_LLE;
                writeLLEData(WriteWatchDataType.GLONASS_LLE);
            }
        });
    }

    /**
     * GPS counterpart of writeBeiDouLLEData.
     */
    public void writeGPSLLEData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData()");
        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.GPS_LLE;
                writeLLEData(WriteWatchDataType.GPS_LLE);
            }
        });
    }

    /**
     * QZSS counterpart of writeBeiDouLLEData.
     */
    public void writeQZSSLLEData()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData()");
        if (!checkClassVariable())
        {
            if (null != mCallback)
            {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER, new ConnectWatchClient.ConnectionProcessTokenTask()
        {
            @Override
            public void run(ConnectWatchClient.ConnectionProcessToken aToken)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData() run");

                mConnectionProcessToken = aToken;
                init();
                mNotifyCompleteEventDataType = WriteWatchDataType.QZSS_LLE;
                writeLLEData(WriteWatchDataType.QZSS_LLE);
            }
        });
    }

    /**
     * Public so that handlers can report the real result, and the first call wins. For example,
     * writeCEPData's skip path reports success here and then calls finish(false). finish()'s
     * failure fallback is then dropped by the flag, so the UI sees success while mCallback gets
     * false.
     */
    public void notifyWatchDataTransmitCompleted(WriteWatchDataType aDataType, boolean aSucceeded, boolean aShowPopup, int aReason, byte[] aData)
    {
        if (mNotifyCompleteEvent)
        {
            return;
        }
        mNotifyCompleteEvent = true;

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success=" + aSucceeded + ", showPopup=" + aShowPopup + ", reason=" + aReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, aDataType.getGlobalType(), aSucceeded, aShowPopup, aReason, aData);
    }

    /**
     * Checks only the features service and the device. A false result makes the entry point report
     * failure before any token is requested.
     */
    private boolean checkClassVariable()
    {
        if (null == mWatchFeaturesService)
        {
            Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() not found CASIO Watch Features Service.");

            return false;
        }

        if (null == mDevice)
        {
            Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() BluetoothDevice is null.");

            return false;
        }

        return true;
    }

    /**
     * Per-run setup that must happen before any handler is built, since handlers take
     * mHandlerThreadLooper and the request* methods use mCurrentHandler. getLooper() waits until
     * the new thread has its looper, so the field is ready when this method returns.
     */
    private void init()
    {
        HandlerThread thread = new HandlerThread("watchdata-writer-handler");
        thread.start();
        mHandlerThreadLooper = thread.getLooper();
        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        // A fresh result object for each run, tied to this device type.
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
    }

    /**
     * Maps LLE write types to the LLE type carried by progress events. It is only called for types
     * whose global type is LLE, and among those GPS_LLE is the one that takes the default branch.
     */
    private WatchDataManager.LLEType convertDataTypeToLLEType(WriteWatchDataType aDataType)
    {
        switch (aDataType)
        {
            case BEIDOU_LLE:
                return WatchDataManager.LLEType.BeiDou;
            case GAILIEO_LLE:
                return WatchDataManager.LLEType.Galileo;
            case GLONASS_LLE:
                return WatchDataManager.LLEType.GLONASS;
            case QZSS_LLE:
                return WatchDataManager.LLEType.QZSS;
            default:
                return WatchDataManager.LLEType.GPS;
        }
    }

    /**
     * Chooses which stored LLE data LLEData.getLLEData loads. As in convertDataTypeToLLEType, any
     * type not listed maps to GPS.
     */
    private LLEData.LLEDataType getLLEDataType(WriteWatchDataType aDataType)
    {
        switch (aDataType)
        {
            case BEIDOU_LLE:
                return LLEData.LLEDataType.BEIDOU;
            case GAILIEO_LLE:
                return LLEData.LLEDataType.GALILEO;
            case GLONASS_LLE:
                return LLEData.LLEDataType.GLONASS;
            case QZSS_LLE:
                return LLEData.LLEDataType.QZSS;
            default:
                return LLEData.LLEDataType.GPS;
        }
    }

    /**
     * Adds a CEP row to the scheduled task log and then prunes old rows. The device address is
     * taken from the live GATT connection; each missing link in that chain gives an empty address
     * instead of stopping the log.
     */
    private void insertWriteCEPDataLog(boolean aSucceeded, String aMessage)
    {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        String address;
        if (null == mConnectWatchClient)
        {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() mConnectWatchClient is null.");

            address = "";
        }
        else
        {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (null == bluetoothGatt)
            {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothGatt is null.");

                address = "";
            }
            else
            {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (null == bluetoothDevice)
                {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothDevice is null.");

                    address = "";
                }
                else
                {
                    address = bluetoothDevice.getAddress();
                    if (null == address)
                    {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() deviceAddress is null.");

                        address = "";
                    }
                }
            }
        }

        // Row fields in order: current UTC time in ms, data type CEP, operation TRANS_TO_WATCH, an
        // empty field, device type, address, Succeed or Failed, aMessage, and this class's simple
        // name.
        ScheduledTaskLog itemCEP =
                new ScheduledTaskLog(
                        TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                        ScheduledTaskLog.DataType.CEP.toString(),
                        ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                        "",
                        String.valueOf(mConnectWatchClient.getDeviceType()),
                        address,
                        (aSucceeded) ? "Succeed" : "Failed",
                        aMessage,
                        this.getClass().getSimpleName());

        dbHelper.insertScheduledTaskLog(itemCEP);
        dbHelper.deleteOldScheduledTaskLog();
    }

    /**
     * Same as insertWriteCEPDataLog but with data type LLE; writeLLEData puts the
     * WriteWatchDataType into aMessage.
     */
    private void insertWriteLLEDataLog(boolean aSucceeded, String aMessage)
    {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        String address;
        if (null == mConnectWatchClient)
        {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() mConnectWatchClient is null.");

            address = "";
        }
        else
        {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (null == bluetoothGatt)
            {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothGatt is null.");

                address = "";
            }
            else
            {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (null == bluetoothDevice)
                {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothDevice is null.");

                    address = "";
                }
                else
                {
                    address = bluetoothDevice.getAddress();
                    if (null == address)
                    {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() deviceAddress is null.");

                        address = "";
                    }
                }
            }
        }

        ScheduledTaskLog itemLLE =
                new ScheduledTaskLog(
                        TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                        ScheduledTaskLog.DataType.LLE.toString(),
                        ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                        "",
                        String.valueOf(mConnectWatchClient.getDeviceType()),
                        address,
                        (aSucceeded) ? "Succeed" : "Failed",
                        aMessage,
                        this.getClass().getSimpleName());

        dbHelper.insertScheduledTaskLog(itemLLE);
        dbHelper.deleteOldScheduledTaskLog();
    }

    /**
     * Adds a history line of the form "yyyy/MM/dd/HH:mm Result" for this device's address, using
     * the watch-corrected time in the default time zone. COMPLETED gives Success and USER_CANCEL
     * gives Cancel; CANCEL_NORMAL, CANCEL_ABNORMAL and WRITING all give Failure.
     */
    private void saveCEPLogHistory(WriteState aWriteState)
    {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        String date = DateFormat.format("yyyy/MM/dd/HH:mm", TimeCorrectInfo.getCommonCalendar(timeCorrectInfo.getDefaultTimeZone(), currentTimeMillis)).toString();
        String result;
        switch (aWriteState)
        {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
            default:
                result = "Failure";
                break;
        }
        // The first argument 3 keeps CEP lines apart from the LLE lines, which saveLLELogHistory
        // writes with 5.
        CasioLib.getInstance().getDBHelper().insertLog(3, mDevice.getAddress(), date + " " + result);
    }

    /**
     * LLE version of saveCEPLogHistory, with the same result mapping.
     */
    private void saveLLELogHistory(WriteState aWriteState)
    {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        String date = DateFormat.format("yyyy/MM/dd/HH:mm", TimeCorrectInfo.getCommonCalendar(timeCorrectInfo.getDefaultTimeZone(), currentTimeMillis)).toString();
        String result;
        switch (aWriteState)
        {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
            default:
                result = "Failure";
                break;
        }
        CasioLib.getInstance().getDBHelper().insertLog(5, mDevice.getAddress(), date + " " + result);
    }

    /**
     * Ends a run, and the order of steps matters. The fallback completion is sent first. Quitting
     * the looper then stops further handler messages, and unregistering stops new events. The
     * token is released before mCallback hears the result. Looper.quit() lets the message being
     * handled finish, so the handler callback that calls this still returns normally.
     */
    private void finish(boolean aSucceeded)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - finish()");

        // Sends a failure completion; if a real completion was already sent, the
        // mNotifyCompleteEvent flag makes this a no-op.
        if (null != mNotifyCompleteEventDataType)
        {
            // 完了通知が未発行の場合は失敗として通知する。
            notifyWatchDataTransmitCompleted(mNotifyCompleteEventDataType, false, false, -1, null);
        }

        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        if (null != mConnectionProcessToken)
        {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }

        if (null != mCallback)
        {
            mCallback.onFinish(aSucceeded);
        }
    }

    /**
     * LLE progress events carry the LLE type as an extra argument; every other type uses the
     * shorter form.
     */
    void notifyWatchDataProgress(final WriteWatchDataType aDataType, final int aProgress, final boolean aCanceled)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataProgress() progress=" + aProgress + ", canceled=" + aCanceled);

        if (aDataType.getGlobalType() == WatchDataManager.WatchDataType.LLE)
        {
            mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aDataType.getGlobalType(), aProgress, aCanceled, convertDataTypeToLLEType(aDataType));
        }
        else
        {
            mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aDataType.getGlobalType(), aProgress, aCanceled);
        }
    }

    /**
     * Converts a byte count to a percentage held in the range 0 to 95. For example, 50 of 200
     * gives 25, minus 5 is 20; 3 of 100 gives -2, which is raised to 0; 200 of 200 gives 100,
     * which is capped at 95. A total of zero or less sends nothing, which also avoids dividing by
     * zero.
     */
    void notifyWatchDataProgress(final WriteWatchDataType aDataType, final long aCurrent, final long aTotal, final boolean aCanceled)
    {
        if (0 >= aTotal)
        {
            return;
        }

        int progress = (int) (aCurrent * 100 / aTotal);
        // 完了前に100%とならないよう範囲を制限する
        progress = Math.min(Math.max(0, progress - 5), 95);
        notifyWatchDataProgress(aDataType, progress, aCanceled);
    }

    /**
     * 書き込み対象データ種別
     *
     */
    public static enum WriteWatchDataType
    {
        /** コース */
        COURSE(WatchDataType.COURSE, WFS_DRSP_CATEGORIES_COURSE_DATA, 0),

        /** コースヘッダ */
        COURSE_HEADER(WatchDataType.COURSE, WFS_DRSP_CATEGORIES_COURSE_HEADER, 0),

        /** POI */
        POI(WatchDataType.COURSE, WFS_DRSP_CATEGORIES_POI_DATA, 0),

        /** POIヘッダ */
        POI_HEADER(WatchDataType.COURSE, WFS_DRSP_CATEGORIES_POI_HEADER, 0),

        /** CEP */
        CEP(WatchDataType.CEP, WFS_DRSP_CATEGORIES_CEP_DATA, 0),

        /** QR Code */
        QR_CODE(WatchDataType.QR_CODE, WFS_DRSP_CATEGORIES_QR_CODE, 0),

        /** BeiDou LLE */
        BEIDOU_LLE(WatchDataType.LLE, WFS_DRSP_CATEGORIES_BEIDOU_LLE, 0),

        /** GAILIEO LLE */
        GAILIEO_LLE(WatchDataType.LLE, WFS_DRSP_CATEGORIES_GAILIEO_LLE, 0),

        /** GLONASS LLE */
        GLONASS_LLE(WatchDataType.LLE, WFS_DRSP_CATEGORIES_GLONASS_LLE, 0),

        /** GPS LLE */
        GPS_LLE(WatchDataType.LLE, WFS_DRSP_CATEGORIES_GPS_LLE, 0),

        /** QZSS LLE */
        QZSS_LLE(WatchDataType.LLE, WFS_DRSP_CATEGORIES_QZSS_LLE, 0);

        /**
         * コンストラクタ
         *
         * @param aType グローバルのデータ種別
         */
        private WriteWatchDataType(final WatchDataType aType, final byte aCategories, final int aTimeoutMinute)
        {
            // Every constant passes a timeout of 0 minutes. Several constants share a global type
            // (four for COURSE, five for LLE), which is why getWriteWatchDataTypeFrom can return
            // only the first constant of each group.
            mType = aType;
            mDrspCategories = aCategories;
            mTimeoutMinute = aTimeoutMinute;
        }

        private final WatchDataType mType;

        /**
         * Data Request SP category byte for this data. writeData and writeDataSimple set it as the
         * listener's filter, so Data Request SP notifications for other categories become
         * MSG_INTERRUPT_ABNORMAL.
         */
        private final byte mDrspCategories;

        private final int mTimeoutMinute;

        /**
         * Data Request SPのカテゴリを返す。
         *
         * @return カテゴリ
         */
        public byte getDrspCategories()
        {
            return mDrspCategories;
        }

        /**
         * タイムアウト時間(分)を返す。
         *
         * @return タイムアウト時間(分)
         */
        public int getTimeoutMinute()
        {
            return mTimeoutMinute;
        }

        /**
         * データに対応したグローバルのデータ種別を返す。
         *
         * @return グローバルのデータ種別
         */
        public WatchDataType getGlobalType()
        {
            return mType;
        }

        /**
         * グローバルのデータ種別から対応する書き込み対象データ種別を返す。
         *
         * @return 書き込み対象データ種別
         * @param aType グローバルのデータ種別
         */
        public static WriteWatchDataType getWriteWatchDataTypeFrom(final WatchDataManager.WatchDataType aType)
        {
            // values() is in declaration order, so the first constant with the global type wins.
            // The method returns null when no constant has that type, and the public
            // writeWatchData methods report that as a failure.
            for (WriteWatchDataType dataType : WriteWatchDataType.values())
            {
                if (dataType.getGlobalType() == aType)
                {
                    return dataType;
                }
            }

            return null;
        }

    }

    /**
     * 書き込み中断・トランザクション再送用のクラス
     *
     */
    public static class WriteData
    {
        /**
         * Default CRC block size in bytes, used by setCurrentParameter(int, long, long).
         */
        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256; // デフォルトのrangeLength

        /**
         * One resend per block: the first Request for Same Data rewinds the block, and the second
         * makes onRequestForSameData return false. setWriteData resets the counter for each new
         * block.
         */
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1; // Request for data with the same Request Parameter Set 最大リトライ回数

        /**
         * One restart per sector: a second Restart Sector for the same sector makes
         * onRestartSector return false. onSectorEnd resets the count.
         */
        private static final int MAX_RESTART_SECTOR_COUNT = 1; // Restart sector 最大リトライ回数

        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE; // CRC計算単位のデータ数 デフォルトは「256」

        /**
         * Sectors not yet finished, starting from the starting sequence number. Index 0 is the
         * sector being written, and onSectorEnd removes it.
         */
        private final List<byte[]> mSectorDataList = new ArrayList<>();

        /**
         * Set to -1 after a sector ends or restarts, so the next onRestartTransaction increment
         * lands on block 0.
         */
        private int mCountInSector = 0; // sector毎の書き込み済データのindexを保持。

        /**
         * The MTU minus 4, at least 1; it stays 1 until setCurrentParameter runs.
         */
        private int mMtuSize = 1; // MTU単位の書き込みサイズ

        private int mCountInWriteData = 0; // Write Data毎の書き込み済データのindexを保持。

        /**
         * Holds one CRC block plus its 2 CRC bytes. It is null when the head sector has no block
         * at mCountInSector, and after a sector ends or restarts.
         */
        private byte[] mWriteData = null; // Write Data(CRCデータ付き)

        private int mRequestForSameDataCount = 0;

        private int mRestartSectorCount = 0;

        /**
         * Bytes from the starting sector to the end of the data. setCurrentParameter fixes this
         * value, and getWriteFinishedDataSize subtracts from it.
         */
        private long mWriteAllDataSize = 0;

        private byte[] mAllData; // 全データ

        public void setCurrentParameter(int aMtu, long aSectorSize, long aSequenceNo)
        {
            // Caps aMtu at CasioLibUtil.getMaxMtuSizeForAirData(), subtracts 4 and keeps at least
            // 1. If the cap is not lower, an MTU of 247 gives 243-byte pieces, and an MTU of 4 or
            // less gives 1. The CRC block stays at 256 bytes.
            setCurrentParameter(Math.max(Math.min(aMtu, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1), aSectorSize, aSequenceNo, DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        public void setCurrentParameter2(int aMtu, long aSectorSize, long aSequenceNo, int aMaxWriteDataSize)
        {
            // Same rule, but the cap comes from getMaxMtuSizeForAirData(aMtu) and the block size
            // from aMaxWriteDataSize.
            setCurrentParameter(Math.max(CasioLibUtil.getMaxMtuSizeForAirData(aMtu) - 4, 1), aSectorSize, aSequenceNo, aMaxWriteDataSize);
        }

        /**
         * Rebuilds the sector list from sector aSequenceNo on, so a transfer can resume partway
         * through the data. With 1000 bytes, sector size 400 and sequence 1, sector 1 holds bytes
         * 400 to 799, sector 2 holds 800 to 999, and mWriteAllDataSize is 600. The loop stops only
         * once aSectorSize * sectorNo reaches the data length, so aSectorSize must be positive.
         */
        private void setCurrentParameter(int aMtu, long aSectorSize, long aSequenceNo, int aMaxWriteDataSize)
        {
            mMtuSize = aMtu;
            mDataSizeForCrcCalc = aMaxWriteDataSize;

            mSectorDataList.clear();
            for (long sectorNo = aSequenceNo; 0 < (mAllData.length - (aSectorSize * sectorNo)); ++sectorNo)
            {
                int sectorLen = (int) Math.min(aSectorSize, mAllData.length - (aSectorSize * sectorNo));
                byte[] sectorData = new byte[sectorLen];
                System.arraycopy(mAllData, (int) (aSectorSize * sectorNo), sectorData, 0, sectorLen);

                mSectorDataList.add(sectorData);
            }

            mWriteAllDataSize = mAllData.length - (aSectorSize * aSequenceNo);
        }

        public WriteData(final byte[] aData)
        {
            super();

            // A null payload becomes an empty array, so setCurrentParameter builds no sectors and
            // there is nothing to send.
            mAllData = (null == aData) ? new byte[0] : aData;
        }

        /**
         * Builds the block at mCountInSector in the head sector and resets the piece counter and
         * the same-data retry count. For a 600-byte sector and 256-byte blocks, count 0 gives
         * bytes 0 to 255 and count 1 gives 256 to 511. Count 2 gives 512 to 599 (88 bytes, 90 with
         * CRC), and count 3 leaves mWriteData null.
         */
        private void setWriteData()
        {
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;

            // With no sectors left, mWriteData stays null and getWriteDataInMtu returns null.
            if (mSectorDataList.isEmpty())
            {
                return;
            }

            byte[] sectorData = mSectorDataList.get(0);

            int writeIndex = (mDataSizeForCrcCalc * mCountInSector); // CRC計算対象のデータ単位毎のindex
            int writeLength = sectorData.length - writeIndex; // 書き込み対象データ長
            // CRC計算単位毎の書き込みデータを作成
            if (0 < writeLength)
            {
                writeLength = Math.min(mDataSizeForCrcCalc, writeLength);
                byte[] writeData = new byte[writeLength + 2];
                System.arraycopy(sectorData, writeIndex, writeData, 0, writeLength);
                // データをビット反転
                for (int j = 0; j < writeLength; ++j)
                {
                    // XOR with 0xFFFFFFFF followed by the narrowing cast flips all eight bits of
                    // each byte. The inverted bytes are both what is sent and what CalcCrcApi.calcCrc
                    // receives.
                    writeData[j] = (byte) (writeData[j] ^ 0xFFFFFFFF);
                }
                int crcResult = CalcCrcApi.calcCrc(writeLength, writeData);
                // CRCのデータを追加
                writeData[writeLength] = (byte) (crcResult & 0xFF);
                // The CRC follows the data, low byte first, and only its lower 16 bits are kept.
                writeData[writeLength + 1] = (byte) ((crcResult >>> 8) & 0xFF);

                mWriteData = writeData;
            }
        }

        /**
         * Debug trace of the sector and block counters, written on entry ([in]) and exit ([out])
         * of each step.
         */
        private void log(String aTag, boolean aDirectionIn)
        {
            StringBuilder logStr = new StringBuilder();
            logStr.append("WatchDataWriter - WriteData#");
            logStr.append(aTag);
            logStr.append((aDirectionIn) ? "() [in]" : "() [out]");
            logStr.append(" sectorDataList.size=");
            logStr.append(mSectorDataList.size());
            if (false == mSectorDataList.isEmpty())
            {
                logStr.append(", sectorData.length=");
                logStr.append(mSectorDataList.get(0).length);
            }
            logStr.append(", countInSector=");
            logStr.append(mCountInSector);
            logStr.append(", writeData.length=");
            logStr.append((null == mWriteData) ? -1 : mWriteData.length);
            logStr.append(", countInWriteData=");
            logStr.append(mCountInWriteData);

            Log.d(Tag.BLUETOOTH, logStr.toString());
        }

        /**
         * トランザクション開始時の処理
         */
        public void onStartTransaction()
        {
            // Start Transaction begins the head sector at block 0.
            log("onStartTransaction", true);
            mCountInSector = 0;

            setWriteData();
            log("onStartTransaction", false);
        }

        /**
         * トランザクション再送時の処理
         */
        public void onRestartTransaction()
        {
            log("onRestartTransaction", true);
            // Each Restart Transaction moves to the next block of the head sector. After
            // onSectorEnd or onRestartSector set the count to -1, it moves to block 0.
            mCountInSector += 1;

            setWriteData();
            log("onRestartTransaction", false);
        }

        /**
         * 該当sector全データ書き込み終了時の処理
         *
         * @return true(該当sectorのデータが全て書き込み済み) or false(該当sectorに書き込むデータが存在しない or 書き込みが未完了)
         */
        public boolean onSectorEnd()
        {
            // A sector is done only when its last block is built and every piece of that block has
            // been taken. With a 600-byte sector, 256-byte blocks and 243-byte pieces: at count 1,
            // 344 bytes remain but the block holds 256, so the result is false. At count 2 the
            // 90-byte block fits, and the result is true only after its single piece was taken. A
            // count past the end of the sector ends it at once.
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty())
            {
                return false;
            }

            byte[] sectorData = mSectorDataList.get(0);

            int writeIndex = (mDataSizeForCrcCalc * mCountInSector); // CRC計算対象のデータ単位毎のindex
            int writeLength = sectorData.length - writeIndex; // 書き込み対象データ長
            if (0 < writeLength)
            {
                if ((null == mWriteData) || (mWriteData.length - 2 < writeLength))
                {
                    return false;
                }
                else if (0 < mWriteData.length - (mMtuSize * mCountInWriteData))
                {
                    return false;
                }
            }

            mSectorDataList.remove(0);
            // Set to -1 so the next onRestartTransaction increment starts the next sector at block
            // 0.
            mCountInSector = -1;
            mWriteData = null;
            // The restart budget applies per sector.
            mRestartSectorCount = 0;
            log("onSectorEnd", false);

            return true;
        }

        /**
         * 全data書き込み完了通知への返答処理
         *
         * @return 全てのデータ書き込み完了処理可否
         */
        public boolean onConfirmationAllData()
        {
            // Succeeds only if every sector ends up removed. A pending block must first close its
            // sector. A single sector left over is then tried once more, which succeeds only if
            // its count is already past its end.
            log("onConfirmationAllData", true);
            if ((null != mWriteData) && (!onSectorEnd()))
            {
                return false;
            }

            if ((mSectorDataList.size() == 1) && (!onSectorEnd()))
            {
                return false;
            }

            if (!mSectorDataList.isEmpty())
            {
                return false;
            }
            log("onConfirmationAllData", false);

            return true;
        }

        /**
         * 書き込み済データ再取得通知受信時の処理
         *
         * @return データ書き込み可否
         */
        public boolean onRequestForSameData()
        {
            // The watch asked for the current block again, so pieces restart from the beginning of
            // mWriteData.
            log("onRequestForSameData", true);

            ++mRequestForSameDataCount;
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount)
            {
                // リトライ回数超過
                return false;
            }

            mCountInWriteData = 0;
            log("onRequestForSameData", false);

            return true;
        }

        /**
         * 該当セクタのリセット通知受信時の処理
         *
         * @return データ書き込み可否
         */
        public boolean onRestartSector()
        {
            // The watch asked for the head sector again: the block is dropped and the count set to
            // -1, so the next onRestartTransaction begins the same sector at block 0.
            log("onRestartSector", true);

            ++mRestartSectorCount;
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount)
            {
                // リトライ回数超過
                return false;
            }

            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);

            return true;
        }

        /**
         * MTU単位のデータ取得処理
         *
         * @return 書き込みデータ(1つの「Write Data」）
         */
        public byte[] getWriteDataInMtu()
        {
            // Hands out the current block in MTU-sized pieces. A 258-byte block with 243-byte
            // pieces gives 243 bytes, then 15, then null; null is also returned when no block is
            // set.
            log("getWriteDataInMtu", true);

            if (null == mWriteData)
            {
                return null;
            }

            int writeIndex = (mMtuSize * mCountInWriteData);
            if (0 >= mWriteData.length - writeIndex)
            {
                // 書き込み対象なし
                return null;
            }

            int length = Math.min(mMtuSize, mWriteData.length - writeIndex);
            byte[] writeDataInMtu = new byte[length];
            System.arraycopy(mWriteData, writeIndex, writeDataInMtu, 0, writeDataInMtu.length);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);

            return writeDataInMtu;
        }

        public boolean hasSectorData()
        {
            return false == mSectorDataList.isEmpty();
        }

        /**
         * Counts only whole sectors: the bytes of the sector being written stay in the subtracted
         * sum until onSectorEnd removes it. With sectors of 400 and 200 bytes, the result is 0
         * until the first sector ends, then 400, then 600.
         */
        public long getWriteFinishedDataSize()
        {
            long writeNotFinishedSize = 0;
            for (byte[] sectorData : mSectorDataList)
            {
                writeNotFinishedSize += sectorData.length;
            }

            return (mWriteAllDataSize - writeNotFinishedSize);
        }

        public long getWriteAllDataSize()
        {
            return mWriteAllDataSize;
        }

        /**
         * Replaces the payload only; the sectors are rebuilt from it at the next
         * setCurrentParameter call.
         */
        public void setData(byte[] aData)
        {
            mAllData = aData;
        }
    }

    /**
     * Unsectored counterpart of WriteData: the payload is sent as MTU-sized pieces in order,
     * without CRC blocks or retry counters.
     */
    public static class WriteDataSimple
    {
        private int mMtuSize = 1; // MTU単位の書き込みサイズ

        private int mCountInWriteData = 0; // Write Data毎の書き込み済データのindexを保持。

        private byte[] mAllData; // 全データ

        public void setCurrentParameter(int aMtu)
        {
            // Same MTU rule as WriteData.setCurrentParameter2: the capped MTU minus 4, at least 1.
            mMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(aMtu) - 4, 1);
        }

        public WriteDataSimple(final byte[] aData)
        {
            super();

            mAllData = (null == aData) ? new byte[0] : aData;
        }

        /**
         * 全データ送信済みかを返す。
         *
         * @return true(全データ送信済み)
         */
        public boolean isSendAllData()
        {
            // True once the pieces handed out cover the payload. With 500 bytes and 243-byte
            // pieces, the result is false after 1 and 2 pieces (243 and 486 bytes) and true after
            // 3. An empty payload is complete from the start.
            if (null == mAllData)
            {
                return true;
            }

            return 0 >= (mAllData.length - (mMtuSize * mCountInWriteData));
        }

        /**
         * MTU単位のデータ取得処理
         *
         * @return 書き込みデータ(1つの「Write Data」）
         */
        public byte[] getWriteDataInMtu()
        {
            // In that example the third piece is the last 14 bytes, and the call after it returns
            // null.
            if (null == mAllData)
            {
                return null;
            }

            int writeIndex = (mMtuSize * mCountInWriteData);
            if (0 >= mAllData.length - writeIndex)
            {
                // 書き込み対象なし
                return null;
            }

            int length = Math.min(mMtuSize, mAllData.length - writeIndex);
            byte[] writeDataInMtu = new byte[length];
            System.arraycopy(mAllData, writeIndex, writeDataInMtu, 0, writeDataInMtu.length);
            mCountInWriteData++;

            return writeDataInMtu;
        }

        /**
         * Does not reset the piece counter, so the new payload is read from the offset already
         * reached.
         */
        public void setData(byte[] aData)
        {
            mAllData = aData;
        }
    }

    /**
     * データ書き込み完了後の後処理コールバック
     *
     */
    public interface IOnWriteCallback
    {
        /**
         * データ書き込み完了時に呼び出される。
         *
         * @param aState 書き込み状態
         */
        void onWrite(final WriteState aState);
    }

    /**
     * 時計状態読み込み完了後のコールバック
     *
     */
    public interface IOnLoadConditionDataCallback
    {
        /**
         * 時計状態読み込み完了時に呼び出される。
         *
         * @param aData 時計状態(失敗時はnull)
         */
        void onLoad(ConditionDataInfo aData);
    }

    /**
     * 対象データを書き込む際に必要な要素を保持するクラス
     *
     */
    public static class WriteDataInfo
    {
        /**
         * Selects the category and global type for this entry.
         */
        public WriteWatchDataType mDataType;

        /**
         * Set only on the course entry and on the CEP and LLE entries; the course header and POI
         * entries leave it false.
         */
        public boolean mUpdateProgress;

        /**
         * Set from the array length for CEP and LLE. For course and POI it comes from the separate
         * length values that writeCourseData receives alongside the arrays.
         */
        public long mTotalDataLength;

        public byte[] mData;

        /**
         * Defaults of 250 and 245; no method in this class changes them.
         */
        public int mAcceptor1 = 250;

        public int mAcceptor2 = 245;

        /**
         * Only this class creates instances.
         */
        private WriteDataInfo()
        {
            super();
        }
    }

    /**
     * 書き込み状態
     *
     */
    public static enum WriteState
    {
        /** 処理中 */
        WRITING,

        /** 成功 */
        COMPLETED,

        /** 正常中断 */
        CANCEL_NORMAL,

        /** 異常中断 */
        CANCEL_ABNORMAL,

        /** ユーザーによるキャンセル */
        USER_CANCEL
    }

    /**
     * 接続パラメータの書き込み状態
     *
     */
    public static enum WriteConnectionParameterState
    {
        START,
        END,
        FAIL
    }

    /**
     * 時計状態を保持するクラス
     *
     */
    public static class ConditionDataInfo
    {
        /**
         * Raw Watch Condition bytes; the getters decode them through
         * RemoteCasioWatchFeaturesService.
         */
        private byte[] mWatchConditionValue;

        private ConditionDataInfo()
        {
            super();
        }

        public int getBatteryLevel()
        {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getFlashStatus()
        {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        public int getTemperature()
        {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public boolean isWatchConditionNeedEphemerisData()
        {
            return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
        }

        public void setWatchCondition(byte[] aValue)
        {
            // Keeps a copy, so later changes to the caller's array do not alter the stored
            // condition. aValue must not be null.
            mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
        }
    }

    /**
     * Data Request SPの通知内容
     *
     */
    public static class DataRequestSPData
    {
        /**
         * Command and category bytes from one Data Request SP notification, passed as obj with the
         * matching message.
         */
        private final byte mCommands;

        private final byte mCategories;

        public DataRequestSPData(byte aCommands, byte aCategories)
        {
            super();

            mCommands = aCommands;
            mCategories = aCategories;
        }

        public byte getCategories()
        {
            return mCategories;
        }

        public byte getCommands()
        {
            return mCommands;
        }
    }

    /**
     * CASIO Watch Features Serviceからの通知をハンドラへ中継するリスナー
     *
     */
    public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
    {
        /**
         * Category the current write expects in Data Request SP notifications. The initial -1
         * makes the filter in onChangedDataRequestSP accept every category. Afterwards the field
         * keeps the last value set.
         */
        private volatile byte mTargetDataRequestSPCategories = -1;

        /**
         * A single slot, not a queue: a second CCC request before the first result overwrites it.
         * Both CCC result callbacks read this same slot.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

        /**
         * Queues for Data Request SP writes and convoy writes. Each request appends its expected
         * message and each write result removes the head, so results are matched to requests in
         * the order they were issued.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();

        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        /**
         * One lock guards the slot and both queues; they are filled by the request* methods and
         * read by the service callbacks.
         */
        private final Object mCallbackMsgLock = new Object();

        private WatchFeatureServiceListener()
        {
            super();
        }

        private void callHandler(int aState, int aWhat)
        {
            callHandler(aState, aWhat, null);
        }

        /**
         * Every result or notification first removes any pending MSG_INTERRUPT_ABNORMAL, which
         * cancels the timeout armed by the last request. A state of 0 posts aWhat, with aObj when
         * given. Any other state posts MSG_INTERRUPT_ABNORMAL instead, so a failed GATT operation
         * takes the handler's failure branch.
         */
        private void callHandler(int aState, int aWhat, Object aObj)
        {
            if (MSG_INTERRUPT_ABNORMAL == aWhat)
            {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter - callHandler interrupt abnormal.");
            }

            // Events that arrive while no handler is installed are dropped.
            Handler handler = mCurrentHandler;
            if (null == handler)
            {
                return;
            }

            handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
            if (0 == aState)
            {
                if (null == aObj)
                {
                    handler.sendEmptyMessage(aWhat);
                    return;
                }
                handler.sendMessage(handler.obtainMessage(aWhat, aObj));
                return;
            }

            Log.w(Tag.BLUETOOTH, "WatchDataWriter is failed. what=" + aWhat);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
        }

        /**
         * Read and reset: the slot returns to MSG_INTERRUPT_ABNORMAL, so a second CCC result for
         * one request posts nothing.
         */
        public int getOneTimeWriteCccCallbackMsg()
        {
            synchronized (mCallbackMsgLock)
            {
                int msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return msg;
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg()
        {
            synchronized (mCallbackMsgLock)
            {
                return !mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ? mOneTimeWriteConvoyCallbackMsgMsgList.remove(0) : MSG_INTERRUPT_ABNORMAL;
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg()
        {
            synchronized (mCallbackMsgLock)
            {
                return !mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ? mOneTimeWriteDataRequestSPCallbackMsgList.remove(0) : MSG_INTERRUPT_ABNORMAL;
            }
        }

        @Override
        public void onChangedConvoy(byte[] aValue)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onChangedConvoy value=" + CasioLibUtil.toHexString(aValue));

            ConvoyData convoyData = new ConvoyData(aValue);
            int msgWhat;
            // Convoy kinds 0, 2, 3, 4 and 6 map to their messages. Any other kind becomes
            // MSG_INTERRUPT_ABNORMAL, still carrying the ConvoyData.
            switch (convoyData.getKindOfData())
            {
                case 0:
                    msgWhat = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 2:
                    msgWhat = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
                    break;
                case 3:
                    msgWhat = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    msgWhat = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 6:
                    msgWhat = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                default:
                    msgWhat = MSG_INTERRUPT_ABNORMAL;
                    break;
            }
            callHandler(0, msgWhat, convoyData);
        }

        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aRangeStart, int aRangeLength)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onChangedDataRequestSP commands=" + aCommands + ", categories=" + CasioLibUtil.toHexString(aCategories) + ", target-categories=" + mTargetDataRequestSPCategories);

            DataRequestSPData data = new DataRequestSPData(aCommands, aCategories);
            int msgWhat = MSG_INTERRUPT_ABNORMAL;
            // A notification for a category other than the target, or with a command outside 0, 2,
            // 4, 5, 6, 7 and 9, is posted as MSG_INTERRUPT_ABNORMAL with the data attached.
            if ((0 > mTargetDataRequestSPCategories) || (data.getCategories() == mTargetDataRequestSPCategories))
            {
                switch (data.getCommands())
                {
                    case 0:
                        msgWhat = MSG_CHANGED_DRSP_START_TRANSACTION;
                        break;
                    case 2:
                        msgWhat = MSG_CHANGED_DRSP_RESTART_TRANSACTION;
                        break;
                    case 4:
                        msgWhat = MSG_CHANGED_DRSP_END_TRANSACTION;
                        break;
                    case 5:
                        msgWhat = MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA;
                        break;
                    case 6:
                        msgWhat = MSG_CHANGED_DRSP_RESTART_SECTOR;
                        break;
                    case 7:
                        msgWhat = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                        break;
                    case 9:
                        msgWhat = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                        break;
                    default:
                        break;
                }
            }
            callHandler(0, msgWhat, data);
        }

        @Override
        public void onReadWatchCondition(int aState, byte[] aValue)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onReadWatchCondition state=" + aState + ", value=" + CasioLibUtil.toHexString(aValue));
            callHandler(aState, MSG_FINISH_READ_WATCH_CONDITION, aValue);
        }

        @Override
        public void onWriteConvoy(int aState)
        {
            // A convoy write result that arrives with an empty queue gets MSG_INTERRUPT_ABNORMAL
            // and so ends in the handler's failure branch.
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoy state=" + aState + ", msg=" + msg);
            callHandler(aState, msg);
        }

        @Override
        public void onWriteConvoyCcc(int aState)
        {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
            // A CCC result with no registered expectation posts nothing, unlike convoy and Data
            // Request SP results.
            if (MSG_INTERRUPT_ABNORMAL != msg)
            {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteDataRequestSP(int aState)
        {
            // The queue head is taken before the state is examined, so even a failed result
            // consumes its entry.
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSP state=" + aState + ", msg=" + msg);
            // Abort Transactionの書き込み結果は常に成功として扱う
            callHandler((MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION == msg) ? 0 : aState, msg);
        }

        @Override
        public void onWriteDataRequestSPCcc(int aState)
        {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
            if (MSG_INTERRUPT_ABNORMAL != msg)
            {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteTideData(int aState, byte aUnit)
        {
            Log.d(Tag.BLUETOOTH, "WatchDataWriter - onWriteTideData state=" + aState + ", unit=" + aUnit);
            // Tide results have no registered expectation: each one posts MSG_FINISH_WRITE_TD, or
            // MSG_INTERRUPT_ABNORMAL on failure, whatever aUnit is.
            callHandler(aState, MSG_FINISH_WRITE_TD);
        }

        public void setOneTimeWriteCccCallbackMsg(int aMsg)
        {
            synchronized (mCallbackMsgLock)
            {
                mOneTimeWriteCccCallbackMsg = aMsg;
            }
        }

        public void setOneTimeWriteConvoyCallbackMsg(int aMsg)
        {
            synchronized (mCallbackMsgLock)
            {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(aMsg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int aMsg)
        {
            synchronized (mCallbackMsgLock)
            {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(aMsg);
            }
        }

        /**
         * Set by each write that filters on one category; deleteCourseData sets the delete
         * category.
         */
        public void setTargetDataRequestSPCategories(byte aCategories)
        {
            mTargetDataRequestSPCategories = aCategories;
        }
    }

    /**
     * Data Request SPの書き込み
     *
     * @param aCommands CASIO Watch Features Service の Data Request SP コマンド
     */
    void requestWriteDataRequestSP(byte aCommands, byte aCategories)
    {
        // Uses a range length of 0.
        requestWriteDataRequestSP(aCommands, aCategories, 0);
    }

    /**
     * Data Request SPの書き込み
     *
     * @param aCommands CASIO Watch Features Service の Data Request SP コマンド
     */
    void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aRangeLength)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - requestWriteWFSDataRequestSP() commands=" + aCommands + ", categories=" + aCategories + ", length=" + aRangeLength);

        // mCurrentHandler must already hold the handler that expects the result; it is read once
        // here.
        Handler handler = mCurrentHandler;
        int msgWhat;
        // Only commands 0, 3, 4, 6, 7, 8 and 9 can be sent. Any other command posts
        // MSG_INTERRUPT_ABNORMAL without writing anything.
        switch (aCommands)
        {
            case 0:
                msgWhat = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;

            case 3:
                msgWhat = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                break;

            case 4:
                msgWhat = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;

            case 6:
                msgWhat = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
                break;

            case 7:
                msgWhat = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                break;

            case 8:
                msgWhat = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
                break;

            case 9:
                msgWhat = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
                break;

            default:
                Log.w(Tag.BLUETOOTH, "unknown commands. commands=" + aCommands);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        // The expectation is registered before the write, so a result that arrives at once still
        // finds its message.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msgWhat);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aRangeLength);
        // If the result message is already queued, no timeout is armed. Otherwise
        // MSG_INTERRUPT_ABNORMAL fires after 10 s unless callHandler removes it when a result
        // arrives.
        if (!handler.hasMessages(msgWhat))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Turns Data Request SP notifications on or off. It shares the single CCC slot with
     * requestWriteConvoyCcc, so the two must not overlap.
     */
    void requestWriteDataRequestSPCcc(boolean aIsEnable)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - requestWriteDataRequestSPCcc() enable=" + aIsEnable);

        Handler handler = mCurrentHandler;
        int msgWhat = (aIsEnable) ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgWhat);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aIsEnable);
        if (!handler.hasMessages(msgWhat))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Convoy notification counterpart of requestWriteDataRequestSPCcc, with the same slot and
     * timeout.
     */
    void requestWriteConvoyCcc(boolean aIsEnable)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoyCcc() enable=" + aIsEnable);

        Handler handler = mCurrentHandler;
        int msgWhat = (aIsEnable) ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgWhat);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(aIsEnable);
        if (!handler.hasMessages(msgWhat))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Writes a convoy value. Only kinds 1, 3, 4 and 5 can be sent; any other kind posts
     * MSG_INTERRUPT_ABNORMAL without a write.
     */
    void requestWriteConvoy(final ConvoyData aData)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aData.getData()));

        Handler handler = mCurrentHandler;
        byte kindOfData = aData.getKindOfData();
        int msgWhat;
        switch (kindOfData)
        {
            case 1:
                msgWhat = MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION;
                break;

            case 3:
                msgWhat = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;

            case 4:
                msgWhat = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;

            case 5:
                msgWhat = MSG_FINISH_WRITE_CONVOY_AIR_DATA;
                break;

            default:
                Log.w(Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msgWhat);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if (!handler.hasMessages(msgWhat))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * No expectation is registered, because onWriteTideData always posts MSG_FINISH_WRITE_TD; only
     * the timeout needs arming.
     */
    void requestWriteTideData(byte aKindOfTidePortType, byte[] aTideDataValue)
    {
        Handler handler = mCurrentHandler;
        mWatchFeaturesService.writeCasioTideData(aKindOfTidePortType, aTideDataValue);
        if (!handler.hasMessages(MSG_FINISH_WRITE_TD))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Called only from loadConditionData, after its handler is installed.
     */
    private void requestReadWatchCondition()
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - requestReadWatchCondition()");

        Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        if (!handler.hasMessages(MSG_FINISH_READ_WATCH_CONDITION))
        {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Reads the Watch Condition with a short-lived handler and calls aCallback on the handler
     * thread. The callback receives the decoded data, or null after a failed read, malformed data
     * or the 10 s timeout. The callback's own next step then replaces mCurrentHandler.
     */
    private void loadConditionData(final IOnLoadConditionDataCallback aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - loadConditionData()");

        mCurrentHandler = new Handler(mHandlerThreadLooper)
        {
            private boolean mClose = false;

            private final ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(final Message aMsg)
            {
                Log.d(Tag.BLUETOOTH, "WatchDataWriter - loadConditionData() handleMessage() aMsg.what=" + aMsg.what);

                // Once the callback has run, any late message, such as a stale timeout, is
                // ignored.
                if (mClose)
                {
                    return;
                }

                final Object obj = aMsg.obj;

                switch (aMsg.what)
                {
                    case MSG_FINISH_READ_WATCH_CONDITION:
                        // Anything other than a byte array is treated as a failure, which reaches
                        // the callback as null through the MSG_INTERRUPT_ABNORMAL branch.
                        byte[] watchCondition = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (null == watchCondition)
                        {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mCallbackData.setWatchCondition(watchCondition);
                        mClose = true;
                        // Battery, temperature and flash status go into mResultInfo before the
                        // callback decides whether to write.
                        mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), null);
                        aCallback.onLoad(mCallbackData);
                        return;

                    case MSG_INTERRUPT_ABNORMAL:
                        mClose = true;
                        aCallback.onLoad(null);
                        return;

                    default:
                        return;
                }
            }
        };

        requestReadWatchCondition();
    }

    /**
     * Delete sequence run as a state machine. On the normal path, Data Request SP CCC is turned
     * on, then convoy CCC, then Start Transaction is written for the delete category with a 5 s
     * wait. The watch's End Transaction sets COMPLETED, and both CCCs are turned off in reverse
     * order. Cancel paths write a convoy fail reason, then Abort Transaction, then the same CCC
     * teardown. The last CCC result reports the delete outcome and calls aCallback.
     */
    private void deleteCourseData(final IOnWriteCallback aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData()");

        final WatchDataType watchDataType = WatchDataType.COURSE;
        // During the delete, Data Request SP notifications for any other category become
        // MSG_INTERRUPT_ABNORMAL.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI);
        mCurrentHandler = new Handler(mHandlerThreadLooper)
        {
            private boolean mClose = false;

            private WriteState mWriteState = WriteState.WRITING;

            // Counts failures in this delete run; the third failure ends it.
            private int mInterruptAbnormalCount = 0; // 中断異常発生回数

            @Override
            public void handleMessage(final Message aMsg)
            {
                if (mClose)
                {
                    return;
                }

                final Object obj = aMsg.obj;

                switch (aMsg.what)
                {
                    // Data Request SP notifications are now on, so convoy notifications are turned
                    // on next.
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        return;

                    // Final step of every path except the third failure. Only COMPLETED and
                    // CANCEL_ABNORMAL send a delete-completed event here; CANCEL_NORMAL sends
                    // none, and a start-reason failure was already reported when the start state
                    // arrived.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        if (WriteState.COMPLETED == mWriteState)
                        {
                            Log.d(Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() success");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, true, 0);
                        }
                        else if (WriteState.CANCEL_ABNORMAL == mWriteState)
                        {
                            Log.d(Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() failed");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, false, -1);
                        }
                        aCallback.onWrite(mWriteState);
                        return;

                    // Start Transaction (command 0) for the delete category, plus a 5 s
                    // MSG_INTERRUPT_NORMAL in case nothing further arrives.
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI);
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        return;

                    // Convoy notifications are off; Data Request SP notifications are turned off
                    // last.
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        return;

                    // The listener always treats abort results as success, so teardown continues
                    // with the convoy CCC.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        return;

                    // Once the fail reason is written, the transaction is aborted with command 3.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        requestWriteDataRequestSP((byte) 3, WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI);
                        return;

                    // The watch ended the transaction, so the delete succeeded and teardown
                    // begins.
                    case MSG_CHANGED_DRSP_END_TRANSACTION:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        return;

                    // The start-state notification replaces the pending 5 s timer. Start state 0
                    // arms a new 5 s wait for End Transaction. Any other state first reports start
                    // reason 1 or 2 as a failed delete with that reason, then ends the run on the
                    // normal-cancel path.
                    case MSG_CHANGED_CONVOY_START_STATE:
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if ((null == convoyData) || (0 != convoyData.getKindOfData()))
                        {
                            Log.w(Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (0 == convoyData.getStartState())
                        {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                            return;
                        }
                        byte startReason = convoyData.getStartReason();
                        if ((1 == startReason) || (2 == startReason))
                        {
                            Log.d(Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType, false, startReason);
                        }
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        return;
                    }

                    // The watch reported a failure itself, so no fail reason is written and the
                    // transaction is aborted at once.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI);
                        return;

                    // Timeout or a non-zero start state: a fail reason is written with true, which
                    // leads to Abort Transaction and teardown.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(ConvoyData.createFromFailReason(true));
                        return;

                    // Failure path: write a fail reason with false and continue as for a cancel.
                    // On the third failure the run ends at once without further writes. When a
                    // failure arrives while already in CANCEL_ABNORMAL, the handler thread sleeps
                    // 3 s first, which also delays every other queued message.
                    case MSG_INTERRUPT_ABNORMAL:
                        ++mInterruptAbnormalCount;
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (3 <= mInterruptAbnormalCount)
                        {
                            mClose = true;
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;
                        }
                        if (WriteState.CANCEL_ABNORMAL == mWriteState)
                        {
                            Log.w(Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(ConvoyData.createFromFailReason(false));
                        return;

                    default:
                        return;
                }
            }
        };

        // The handler is installed before this first request, because the request reads
        // mCurrentHandler.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Single-entry sectored write, used for CEP and LLE. The category drives the analytics result,
     * the listener filter and SingleWriteDataHandler. aCompleteEventDataType is the type its
     * completion event reports; for the CEP step after a course write, that type is COURSE.
     */
    private void writeData(final WriteDataInfo aWriteDataInfo, final WriteWatchDataType aCompleteEventDataType, final IOnWriteCallback aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeData(). dataType=" + aWriteDataInfo.mDataType + ", completeDataType=" + aCompleteEventDataType + ", writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);

        final byte categories = aWriteDataInfo.mDataType.getDrspCategories();
        mResultInfo.startWriteAirData(categories);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(categories);
        mCurrentHandler = new SingleWriteDataHandler(this, mHandlerThreadLooper, aWriteDataInfo, aCompleteEventDataType, aCallback);

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Multi-entry write under one category byte, used for course and POI. It leaves the listener's
     * category filter as it was; on a fresh writer that is still -1, which accepts every category.
     * With aStartFromEndAllPosition, only the last entry is handed to WriteDataHandler.
     */
    private void writeData(final byte aDataType, final List<WriteDataInfo> aDataList, final boolean aStartFromEndAllPosition, final IOnWriteCallback aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);
        for (WriteDataInfo writeDataInfo : aDataList)
        {
            Log.d(Tag.BLUETOOTH, "    write data type=" + writeDataInfo.mDataType);
        }

        mResultInfo.startWriteAirData(aDataType);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);
        mCurrentHandler = new WriteDataHandler(this, mHandlerThreadLooper, aStartFromEndAllPosition ? aDataList.subList(aDataList.size() - 1, aDataList.size()) : aDataList, aDataType, aCallback, false);

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Unsectored write, driven by SimpleWriteDataHandler: after the CCCs and Start Transaction, each
     * MTU piece follows the previous write result by 50 ms. Once every piece is out, the watch is
     * asked to confirm all data. aCallback receives true only for COMPLETED.
     */
    private void writeDataSimple(final WriteWatchDataType aDataType, final byte[] aWriteData, final IOnFinishListener aCallback)
    {
        final byte categories = aDataType.getDrspCategories();
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeType=" + aDataType + ", writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(categories);
        mCurrentHandler = new SimpleWriteDataHandler(this, mHandlerThreadLooper, aWriteData, categories, aDataType, aCallback);

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Same flow as writeDataSimple with the fixed category 40, driven by DexDataWriteHandler.
     * aDexData must not be null.
     */
    private void writeDexDataSequence(final byte[] aDexData, final IOnFinishListener aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeDexDataSequence(). writeData.Len=" + aDexData.length);

        final byte categories = WFS_DRSP_CATEGORIES_DEX;
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(categories);
        mCurrentHandler = new DexDataWriteHandler(this, mHandlerThreadLooper, aDexData, aCallback);

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Fallback for an unknown tide port that writes directly, outside the token and handler
     * machinery. A one-shot listener removes itself on the first tide write result and reports
     * state 0 as success. No timeout is armed, and mCallback is not called.
     */
    private void writeResetTideData(byte[] aTideDataValue, final IOnFinishListener aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeResetTideData() tideDataValue=" + CasioLibUtil.toHexString(aTideDataValue));

        RemoteCasioWatchFeaturesService.updateTideDataForResetOnTideSettingsWithoutUnit(aTideDataValue);
        mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()
        {
            @Override
            public void onWriteTideData(int aState, byte aKindOfTidePortType)
            {
                mWatchFeaturesService.removeListener(this);
                aCallback.onFinish(aState == 0);
            }
        });
        mWatchFeaturesService.writeCasioTideData((byte) 2, aTideDataValue);
    }

    /**
     * CEP step, reached directly from writeWatchData and after a course write; it reads the watch
     * condition first. A failed read ends with finish(false). A watch that needs no ephemeris data
     * gets a success event but finish(false). Missing CEP data fails a CEP-only request but
     * completes a course request as a success. Otherwise the data is written and the outcome is
     * logged.
     */
    private void writeCEPData(final WriteWatchDataType aCompleteEventDataType)
    {
        loadConditionData(new IOnLoadConditionDataCallback()
        {
            @Override
            public void onLoad(final ConditionDataInfo aData)
            {
                if (null == aData)
                {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() failed load condition data.");

                    insertWriteCEPDataLog(false, "writeCEPData() failed load condition data.");

                    finish(false);
                    return;
                }

                // Skips the transfer when the decoded Watch Condition says no ephemeris data is
                // needed; the skip is logged as a success.
                if (!aData.isWatchConditionNeedEphemerisData())
                {
                    // 時計がエフェメリスデータを必要としない場合は書き込みをスキップする。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() watch condition not need ephemeris data.");

                    insertWriteCEPDataLog(true, "writeCEPData() watch condition not need ephemeris data.");

                    // UIレイヤに対して完了を通知
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);

                    // The success event above was already sent, so finish()'s failure fallback is
                    // dropped and only mCallback sees false.
                    finish(false);
                    return;
                }

                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.CEP;
                writeDataInfo.mUpdateProgress = true;
                byte[] cepData = CEPData.getCEPData(mGattClientService);
                writeDataInfo.mData = cepData;

                // CEP data that cannot be loaded is saved as CANCEL_NORMAL, which
                // saveCEPLogHistory records as Failure.
                if (null == cepData)
                {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() write data is null. cmpleteEventDataType=" + aCompleteEventDataType);

                    saveCEPLogHistory(WriteState.CANCEL_NORMAL);
                    insertWriteCEPDataLog(false, "writeCEPData() write data is null.");

                    // A standalone CEP request fails with reason -3 when its data is missing.
                    if (aCompleteEventDataType == writeDataInfo.mDataType)
                    {
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);

                        finish(false);
                        return;
                    }
                    else
                    {
                        // CEP以外の書き込みに続く場合は、元の書き込みを成功として完了する。
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);

                        // After a course write, the course itself succeeded, so the run ends as a
                        // success even without CEP data.
                        finish(true);
                        return;
                    }
                }
                writeDataInfo.mTotalDataLength = cepData.length;

                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback()
                {
                    @Override
                    public void onWrite(WriteState aWriteState)
                    {
                        saveCEPLogHistory(aWriteState);
                        insertWriteCEPDataLog((aWriteState == WriteState.COMPLETED), "");

                        // Both the history log and the scheduled-task log are written before
                        // finish() reports the result.
                        finish((aWriteState == WriteState.COMPLETED));
                    }
                });
            }
        });

    }

    /**
     * LLE step for all five satellite types, with the same decision order as writeCEPData. The
     * difference is that missing LLE data is always a failure with reason -3 and is saved as
     * CANCEL_ABNORMAL.
     */
    private void writeLLEData(final WriteWatchDataType aCompleteEventDataType)
    {
        loadConditionData(new IOnLoadConditionDataCallback()
        {
            @Override
            public void onLoad(final ConditionDataInfo aData)
            {
                if (null == aData)
                {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() failed load condition data.");

                    insertWriteLLEDataLog(false, "writeLLEData(" + aCompleteEventDataType + ") failed load condition data.");

                    finish(false);
                    return;
                }

                if (!aData.isWatchConditionNeedEphemerisData())
                {
                    // 時計がエフェメリスデータを必要としない場合は書き込みをスキップする。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() watch condition not need ephemeris data.");

                    // UIレイヤに対して完了を通知
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);

                    insertWriteLLEDataLog(true, "writeLLEData(" + aCompleteEventDataType + ") watch condition not need ephemeris data.");

                    finish(false);
                    return;
                }

                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = aCompleteEventDataType;
                writeDataInfo.mUpdateProgress = true;
                byte[] lleData = LLEData.getLLEData(mGattClientService, getLLEDataType(aCompleteEventDataType));
                writeDataInfo.mData = lleData;

                if (null == lleData)
                {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() write data is null. aCompleteEventDataType=" + aCompleteEventDataType);

                    saveLLELogHistory(WriteState.CANCEL_ABNORMAL);
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);
                    insertWriteLLEDataLog(false, "writeLLEData(" + aCompleteEventDataType + ") write data is null.");

                    finish(false);
                    return;
                }
                writeDataInfo.mTotalDataLength = lleData.length;

                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback()
                {
                    @Override
                    public void onWrite(WriteState aWriteState)
                    {
                        saveLLELogHistory(aWriteState);
                        // Only a completed BeiDou write records the transfer time for this device
                        // address.
                        if ((aCompleteEventDataType == WriteWatchDataType.BEIDOU_LLE)
                            && (aWriteState == WriteState.COMPLETED))
                        {
                            // 北斗LLEの転送時刻を保存する。
                            LLEData.setLLEDataTransferTime(mGattClientService, mDevice.getAddress());
                        }
                        insertWriteLLEDataLog(aWriteState == WriteState.COMPLETED,
                                "writeLLEData(" + aCompleteEventDataType + ") "
                                        + "=> onWrite() aWriteState=" + aWriteState);

                        finish((aWriteState == WriteState.COMPLETED));
                    }
                });
            }
        });
    }

    /**
     * Tide write through TideDataWriteHandler, filtered on the tide category. aWriteData must not
     * be null, because its length is logged first.
     */
    private void writeTideData(final byte[] aWriteData, final byte[] aTideDataValue, final IOnFinishListener aCallback)
    {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeTideData(). writeData.Len=" + aWriteData.length);

        final byte categories = WFS_DRSP_CATEGORIES_TIDE_DATA;
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(categories);
        mCurrentHandler = new TideDataWriteHandler(this, mHandlerThreadLooper, aWriteData, aTideDataValue, aCallback);

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Runs a one-shot CEP download before every course write and waits for it to end. Any finished
     * state counts, so a failed or cancelled download still lets the course write go ahead.
     */
    private void preWriteCourseData(final byte[] aCourseHeaderData,
                                    final int aCourseHeaderDataLength,
                                    final byte[] aCourseData,
                                    final int aCourseDataLength,
                                    final byte[] aPOIHeaderData,
                                    final int aPOIHeaderDataLength,
                                    final byte[] aPOIData,
                                    final int aPOIDataLength)
    {
        final UUID uuid = CEPDownloadWorker.enqueueOneShotWork(mGattClientService);
        Observer<WorkInfo> observer = new Observer<WorkInfo>()
        {
            @Override
            public void onChanged(WorkInfo aWorkInfo)
            {
                if (null == aWorkInfo)
                {
                    return;
                }

                Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() => onChanged() workInfo.getState()=" + aWorkInfo.getState());

                // Only finished states (succeeded, failed or cancelled) pass; intermediate states
                // keep waiting.
                if (!aWorkInfo.getState().isFinished())
                {
                    return;
                }

                // CEPの取得処理が完了したので監視を解除する。
                WorkManager.getInstance(mGattClientService).getWorkInfoByIdLiveData(uuid).removeObserver(this);

                // The observer is removed before writing, so later emissions of the same LiveData
                // cannot start a second write. LiveData delivers onChanged on the main thread, so
                // the course write starts there.
                writeCourseData(aCourseHeaderData, aCourseHeaderDataLength, aCourseData, aCourseDataLength, aPOIHeaderData, aPOIHeaderDataLength, aPOIData, aPOIDataLength);
            }
        };

        // observeForever has no lifecycle owner, so only the removal inside onChanged ends the
        // observation.
        WorkManager.getInstance(mGattClientService).getWorkInfoByIdLiveData(uuid).observeForever(observer);
        Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() observeForever called.");
    }

    /**
     * コースデータの書き込み
     *
     * @param aCourseHeaderData 書き込みコースヘッダデータ
     * @param aCourseData       書き込みコースデータ
     * @param aPOIHeaderData    書き込みPOIヘッダデータ
     * @param aPOIData          書き込みPOIデータ
     */
    private void writeCourseData(
            final byte[] aCourseHeaderData, final int aCourseHeaderDataLength,
            final byte[] aCourseData, final int aCourseDataLength,
            final byte[] aPOIHeaderData, final int aPOIHeaderDataLength,
            final byte[] aPOIData, final int aPOIDataLength
    )
    {
        // Builds the entry list in a fixed order: course data, course header, then POI data and
        // POI header. Only the course entry updates progress, and the given lengths, not the array
        // lengths, become mTotalDataLength.
        List<WriteDataInfo> writeList = new ArrayList<>();

        // コースデータ
        WriteDataInfo course = new WriteDataInfo();
        course.mDataType = WriteWatchDataType.COURSE;
        course.mUpdateProgress = true;
        course.mData = aCourseData;
        course.mTotalDataLength = aCourseDataLength;
        writeList.add(course);

        // ヘッダデータ
        WriteDataInfo courseHeader = new WriteDataInfo();
        courseHeader.mDataType = WriteWatchDataType.COURSE_HEADER;
        courseHeader.mUpdateProgress = false;
        courseHeader.mData = aCourseHeaderData;
        courseHeader.mTotalDataLength = aCourseHeaderDataLength;
        writeList.add(courseHeader);

        // POI entries are added only when both POI arrays exist; with only one of them, neither is
        // written.
        if ((null != aPOIData) && (null != aPOIHeaderData))
        {
            // POIデータ
            WriteDataInfo poi = new WriteDataInfo();
            poi.mDataType = WriteWatchDataType.POI;
            poi.mUpdateProgress = false;
            poi.mData = aPOIData;
            poi.mTotalDataLength = aPOIDataLength;
            writeList.add(poi);

            // ヘッダデータ
            WriteDataInfo poiHeader = new WriteDataInfo();
            poiHeader.mDataType = WriteWatchDataType.POI_HEADER;
            poiHeader.mUpdateProgress = false;
            poiHeader.mData = aPOIHeaderData;
            poiHeader.mTotalDataLength = aPOIHeaderDataLength;
            writeList.add(poiHeader);
        }

        writeData(WFS_DRSP_CATEGORIES_COURSE_AND_POI, writeList, false, new IOnWriteCallback()
        {
            @Override
            public void onWrite(final WriteState aWriteState)
            {
                // A completed course write continues with the CEP step, which then reports the
                // completion for COURSE. Any other state ends the run as a failure.
                if (aWriteState == WriteState.COMPLETED)
                {
                    writeCEPData(WriteWatchDataType.COURSE);
                }
                else
                {
                    finish(false);
                }
            }
        });
    }

}
