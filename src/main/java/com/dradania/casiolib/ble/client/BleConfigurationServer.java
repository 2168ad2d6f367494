/*
 * Drives the watch side of a BLE connection once its GATT services are found. It answers requests
 * the watch pushes: current or local time writes, bonding or a link loss alert, and connection
 * check replies. After configuration ends it starts model-specific data transfers. The constructor
 * registers two listeners on the virtual server and watch features services, and close() removes
 * them. The latest Watch Condition bytes are cached by the features listener, and their log and
 * lifelog status bits gate most receive steps. onFinishedConfiguration picks one chain by device
 * type flags and the kinds-of-connection value; each step is asynchronous and starts the next from
 * its finish callback, mostly only while the connection is still CONNECTED.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.DataType;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.OnStateChangedListener;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.TimeOutType;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.CurrentTimeType;
import com.dradania.casiolib.ble.client.RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener;
import com.dradania.casiolib.ble.client.WatchDataWriter.IWriteCallback;
import com.dradania.casiolib.ble.common.BleConstants.AlertLevel;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Arrays;

/**
 * Manage establishing of connection sequence.
 */
public class BleConfigurationServer implements ICasioLibServer {
    /** CASIO Virtual Server Service. */
    private final RemoteCasioVirtualServerService mCasioVirtualServerService;

    /**
     * Watch Features Service.
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /**
     * The gatt service.
     */
    private final GattClientService mGattClientService;

    /** The connect watch client. */
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * The BLE objects listener.
     */
    private final IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new IRemoteCasioVirtualServerServiceListener() {

        // Write results for the virtual server feature are ignored; the write is only fired from
        // serviceId 7 below, and nothing waits on its outcome.
        @Override
        public void onWriteCasioVirtualServerFeature(final int status) {
            // do nothing.
        }

        // Dispatches requests the watch pushes through this notification by service id and command
        // byte; any pair not matched below is logged and dropped without a reply.
        @Override
        public void onChangedCasioANotWReqNot(final int serviceId,
                final byte command) {
            Log.d(Tag.BLUETOOTH,
                    "BleConfigurationServer#onChangedCasioANotWReqNot() serviceId=" + serviceId + ", requestType=" + command);
            switch (serviceId) {
                case 2: {
                    // For serviceId 2, command 1 writes the current time, but only for device
                    // types that opt in, and command 2 writes local time information.
                    switch (command) {
                        case 1: {
                            final CasioLibUtil.DeviceType currentDevice = mConnectWatchClient.getDeviceType();
                            // The null test matters because the device type can still be unknown
                            // here; in that case the current time request is skipped without any
                            // log.
                            if (currentDevice != null && currentDevice.isWriteCurrentTimeOnChangedCasioANotWReqNot()) {
                                requestWriteCctsCt();
                            }
                            break;
                        }
                        case 2: {
                            requestWriteCctsLti();
                            break;
                        }
                    }
                    break;
                }
                // The command byte is not checked for serviceId 7, so any command with this id
                // triggers the virtual server feature write.
                case 7: {
                    requestWriteCvssCvsf();
                    break;
                }
            }
        }

        // CCC write results for both notifications are ignored; this listener only reacts to the
        // notification values themselves.
        @Override
        public void onWriteCasioANotComSetNotCcc(final int serviceId, final boolean status) {
            // do nothing.
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(final int serviceId, final boolean status) {
            // do nothing.
        }
    };

    /**
     * The CASIO Watch Features service listener.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mCasioWatchFeaturesServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        // Only value 2 does anything, choosing between creating a bond and writing a link loss
        // alert; every other value is just logged.
        @Override
        public void onChangedServiceDiscoveryManager(final byte value) {
            Log.d(Tag.BLUETOOTH, "BleConfigurationServer.onChangedServiceDiscoveryManager() command=" + value);
            switch (value) {
                case 2: {
                    final DeviceType type = mConnectWatchClient.getDeviceType();
                    // Without a device type neither path can be chosen, so the step is abandoned
                    // with an error log and nothing retries it.
                    if (type == null) {
                        Log.e(Tag.BLUETOOTH, "ConnectWatchClient.bondStateChanged() deviceType=null");
                        return;
                    }
                    // Device types flagged for pairing start a bond instead of the Alert Level
                    // write; all others get MILD_ALERT written to the Link Loss Service.
                    if (type.isPairingInsteadOfLlsAl()) {
                        mConnectWatchClient.createBond();
                    } else {
                        requestWriteLlsAl();
                    }
                    break;
                }
            }
        }

        // Answers a connection check value of 0 by writing 1 back through the watch features
        // service; any other value is logged only.
        @Override
        public void onChangedConnectionCheck(final byte value) {
            Log.d(Tag.BLUETOOTH,
                    "BleConfigurationServer onChangedConnectionCheck() command=" + value);
            switch (value) {
                case 0: {
                    requestWriteCc((byte) 1);
                    break;
                }
            }
        }

        // The new Watch Condition is always cached. Only after onFinishedConfiguration has set the
        // flag does it start the receive that matches the device type. The first matching flag
        // wins, in an order that differs from onFinishedConfiguration.
        @Override
        public void onChangedWatchCondition(final byte[] value) {
            setWatchConditionValue(value);
            if(mIsFinishedConfiguration) {
                final DeviceType deviceType = mConnectWatchClient.getDeviceType();
                if (deviceType.isStartQW3475LogReceiveOnConnected()) {
                    // Passing false and -1 limits this to the activity and GPS log; no CEP write
                    // follows, since the flag is false and -1 also fails every kinds test in
                    // startWriteCEPDataForQW3475.
                    startReceiveWatchDataForQW3475(false, -1);
                } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
                    startReceiveLapDataForQW5618();
                } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
                    // Not forced, so the dive receive runs only if the newly cached Watch
                    // Condition has the log data status set.
                    startDiveDataReceive(false);
                } else if (deviceType.isStartQW5641LogReceiveOnConnected()) {
                    startReceiveLapDataForQW5641();
                } else if (deviceType.isStartQW3515LogReceiveOnConnected()) {
                    // Example: (true, true, -1, false) downloads the log if flagged.
                    // startWriteLLEDataForQW3515 then sees -1 and falls to its default branch,
                    // going straight to the lifelog receive and skipping every GNSS LLE write.
                    startReceiveLogDataForQW3515(true, true, -1, false);
                }
            }
        }

        // A read stores the value only on GATT_SUCCESS and, unlike a change notification, never
        // starts a receive even after configuration.
        @Override
        public void onReadWatchCondition(final int status, final byte[] value) {
            if(status == BluetoothGatt.GATT_SUCCESS){
                setWatchConditionValue(value);
            }
        }
    };
    /** The current time type. */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;

    /**
     * DST flag sent with each current time write; it stays false until setDstStateHTDstOn is
     * called.
     */
    private boolean mDstStateHTDstOn;

    /** A value of Watch Condition. */
    private byte[] mWatchConditionValue = null;

    /** Indicates finished configuration. */
    private boolean mIsFinishedConfiguration = false;

    /**
     * Instantiates a new BLE configuration server.
     * 
     * @param aGattClientService
     *            the gatt service.
     * @param aConnectWatchClient
     *            the connect watch client.
     */
    public BleConfigurationServer(final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient) {
        Log.d(Tag.BLUETOOTH, "BleConfigurationServer");
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        // The services are captured once here so close() can remove exactly the listeners added.
        // The request methods below instead fetch services from the connect watch client on each
        // call.
        mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
        // A missing service only costs its listener: its callbacks never arrive, and close() skips
        // it by the same null test.
        if (mCasioVirtualServerService == null) {
            Log.w(Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
        } else {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }
        mCasioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        if (mCasioWatchFeaturesService == null) {
            Log.w(Tag.BLUETOOTH, "BleConfigurationServer CasioWatchFeaturesService is null.");
        } else {
            mCasioWatchFeaturesService.addListener(mCasioWatchFeaturesServiceListener);
        }
    }

    /**
     * Checks if set lifeLog data status in a Watch Condition.
     * 
     * @return true, if an lifeLog is set lifeLog data status.
     */
    private boolean isWatchConditionHasLifelogDataStatus() {
        // Reads the cached copy, so the result reflects the last successful read or change
        // notification of the Watch Condition; before either arrives, the helper is handed null.
        final boolean isLifeLogDataStatus = RemoteCasioWatchFeaturesService
                .isWatchConditionHasLifelogDataStatus(mWatchConditionValue);
        Log.d(Log.Tag.BLUETOOTH,"BleConfigurationServer isWatchConditionHasLifeLogDataStatus() ret=" + isLifeLogDataStatus +
                ", value=" + CasioLibUtil.toHexString(mWatchConditionValue));
        return isLifeLogDataStatus;
    }

    /**
     * Request write Connection Check(CC) to Watch Features Service.
     * @param command
     *          the command to write.
     */
    private void requestWriteCc(final byte command) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCc() command=" + command);
        // The service is looked up at call time rather than taken from mCasioWatchFeaturesService,
        // and a missing service makes the write a logged no-op.
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found Watch Features Service.");
            return;
        }
        service.writeCasioConnectionCheck(command);
    }

    /**
     * Request write Local Time Information(CTS:LTI) to CASIO Current Time Service.
     */
    private void requestWriteCctsLti() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        // Same lookup-then-skip pattern as requestWriteCc; nothing retries the local time write
        // later.
        final RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        service.writeLocalTimeInformation();
    }

    /**
     * Request write CASIO Virtual Server Feature(CVSS:CVSF) to
     * CASIO Virtual Server Service.
     */
    private void requestWriteCvssCvsf() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        // Fetched again here instead of reusing the field captured in the constructor; both come
        // from the same connect watch client getter.
        final RemoteCasioVirtualServerService service = mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }
        service.writeCasioVirtualServerFeature();
    }

    /**
     * Request write Alert Level(LLS: AL) to Link Loss Service.
     */
    private void requestWriteLlsAl() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteLlsAl()");
        // MILD_ALERT is the only level this class writes. A missing Link Loss Service leaves the
        // step undone, with no fallback to bonding.
        final RemoteLinkLossService service = mConnectWatchClient.getLinkLossService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found Link Loss Service.");
            return;
        } else {
            service.writeAlertLevel(AlertLevel.MILD_ALERT);
        }
    }

    /**
     * Acts only while the connect watch client is in LLE. It marks an ENABLE notification as
     * pending, sets the notification start command status to START, then broadcasts the update
     * action. Outside LLE, every chain that ends here does nothing more.
     */
    private void sendNotificationBroadcast() {
        if (mConnectWatchClient.isDuringLLE()) {
            mConnectWatchClient.setPendingNotification(ConnectWatchClient.PendingNotificationType.ENABLE);
            NotificationManagerServer
                    .setStartCommandStatus(NotificationManagerServer.StartCommandStatus.START);
            final Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS");
            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            intent.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * Sets a value of Watch Condition.
     *
     * @param value
     *          A value of Watch Condition.
     */
    private void setWatchConditionValue(final byte[] value) {
        // Stores a copy so later changes to the caller's array cannot alter the cached condition;
        // a null value makes Arrays.copyOf throw NullPointerException.
        mWatchConditionValue = Arrays.copyOf(value, value.length);
    }

    /**
     * Start receive for DIVE specification.
     *
     * @param forceReceive Forcibly receive dive logs.
     * */
    private void startDiveDataReceive(boolean forceReceive){
        Log.d(Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceived! forceReceive=" + forceReceive +
                " isWatchConditionHasLogDataStatus=" + isWatchConditionHasLogDataStatus());
        // With forceReceive false, the receive starts only when the cached Watch Condition has the
        // log data status; onFinishedConfiguration passes true to skip that check.
        if(!(forceReceive || isWatchConditionHasLogDataStatus())){
            return;
        }
        // Looked up on each call; without a convoy server the receive is skipped with a warning
        // and no later step runs.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.w(Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() not found ConvoyDataReceiveServer.");
        } else {
            // The listener removes itself when the dive transfer finishes, so each call leaves no
            // listener behind, and nothing is chained after it.
            server.addListener(new OnStateChangedListener() {
                @Override
                public void onFinishDiveDataTrans(final String name) {
                    Log.d(Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() onFinish watchDataName=" + name);
                    server.removeListener(this);
                }
            });
            // TimeOutType.ABORT is passed to every convoy transfer this class starts.
            server.startDataTransfer(DataType.DIVE, TimeOutType.ABORT);
        }
    }
    
    /**
     * Send Dive Data receive command to CASIO LIB Service to receive QW3599
     * Dive Data.
     */
    private void startReceiveDiveDataDataForQW3599() {
        // Unlike the other receives, this one checks no Watch Condition status; it is started only
        // from onFinishedConfiguration for kinds 0 or 1.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Tag.BLUETOOTH, "BleConfigurationServer startReceiveDiveDataDataForQW3599() not found ConvoyDataReceiveServer.");
        } else {
            // The one-shot listener waits for the exercise-finish callback and removes itself
            // then; nothing else is chained after it.
            server.addListener(new OnStateChangedListener() {
                @Override
                public void onFinishExerciseDataTrans(final String name) {
                    Log.d(Tag.BLUETOOTH, "BleConfigurationServer startReceiveDiveDataDataForQW3599() onFinish watchDataName=" + name);
                    server.removeListener(this);
                }
            });
            server.startDataTransfer(DataType.DIVE_V2, TimeOutType.ABORT);
        }
    }

    /**
     * Send Exercise Data receive command to CASIO LIB Service.
     * 
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     */
    private void startReceiveExerciseDataForQW3475(
            final int aWfsBlefKindsOfConnection) {
        // No status check here; the exercise transfer starts whenever the convoy server exists,
        // and only its finish leads on to the activity and GPS log.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Tag.BLUETOOTH,
                    "BleConfigurationServer startReceiveExerciseDataForQW3475() not found ConvoyDataReceiveServer.");
        } else {
            server.addListener(new OnStateChangedListener() {
                @Override
                public void onFinishExerciseDataTrans(final String name) {
                    Log.d(Tag.BLUETOOTH,
                            "BleConfigurationServer startReceiveExerciseDataForQW3475() onFinish watchDataName=" + name);
                    server.removeListener(this);
                    // The next step runs only if still CONNECTED; after a disconnect the QW3475
                    // chain ends here with no broadcast.
                    if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                        // Passing true asks for the CEP write after the log receive, keyed by the
                        // same kinds-of-connection value given to onFinishedConfiguration.
                        startReceiveWatchDataForQW3475(true, aWfsBlefKindsOfConnection);
                    }
                }
            });
            server.startDataTransfer(DataType.EXERCISE_QW3475, TimeOutType.ABORT);
        }
    }

    /**
     * Send Exercise Data receive command to CASIO LIB Service to receive QW5641
     * Exercise Data.
     */
    private void startReceiveExerciseDataForQW5641() {
        // First step of the QW5641 chain: exercise data first, then split data through
        // startReceiveLapDataForQW5641 if still connected.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Tag.BLUETOOTH,
                    "BleConfigurationServer startReceiveExerciseDataForQW5641() not found ConvoyDataReceiveServer.");
        } else {
            server.addListener(new OnStateChangedListener() {
                @Override
                public void onFinishExerciseDataTrans(final String name) {
                    Log.d(Tag.BLUETOOTH,
                            "BleConfigurationServer startReceiveExerciseDataForQW5641() onFinish watchDataName=" + name);
                    server.removeListener(this);
                    if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                        startReceiveLapDataForQW5641();
                    }
                }
            });
            server.startDataTransfer(DataType.EXERCISE_QW5641, TimeOutType.ABORT);
        }
    }

    /**
     * Send Lap data receive command to CASIO LIB Service to receive QW5618 Lap
     * data, if the Watch Condition has a log data status.
     */
    private void startReceiveLapDataForQW5618() {
        // The lap receive is skipped, with no log, when the cached Watch Condition lacks the log
        // data status.
        if (isWatchConditionHasLogDataStatus()) {
            final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
            if (server == null) {
                Log.w(Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() not found ConvoyDataReceiveServer.");
            } else {
                server.addListener(new OnStateChangedListener() {
                    @Override
                    public void onFinishExerciseDataTrans(final String watchDataName) {
                        Log.d(Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() onFinish watchDataName="
                                + watchDataName);
                        server.removeListener(this);
                    }
                });
                server.startDataTransfer(DataType.LAP, TimeOutType.ABORT);
            }
        }
    }

    /**
     * Send Lap data receive command to CASIO LIB Service to receive QW5641 Lap
     * data.
     */
    private void startReceiveLapDataForQW5641() {
        // Same status gate as the QW5618 lap receive, but the transfer is SPLIT_QW5641 and the
        // listener waits for the split-finish callback instead.
        if (isWatchConditionHasLogDataStatus()) {
            final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
            if (server == null) {
                Log.d(Tag.BLUETOOTH,
                        "BleConfigurationServer startReceiveLapDataForQW5641() not found ConvoyDataReceiveServer.");
            } else {
                server.addListener(new OnStateChangedListener() {
                    @Override
                    public void onFinishSplitDataTrans(final String name) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer startReceiveLapDataForQW5641() onFinish watchDataName=" + name);
                        server.removeListener(this);
                    }
                });
                server.startDataTransfer(DataType.SPLIT_QW5641, TimeOutType.ABORT);
            }
        }
    }

    /**
     * Send Lifelog data receive command to CASIO LIB Service to receive QW3515
     * Lifelog data.
     *
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     */
    private void startReceiveLifelogDataForQW3515(
            final int aWfsBlefKindsOfConnection) {
        // With the lifelog status set, the lifelog is loaded and the chain ends in the receiver's
        // finish callback, which only logs. Without it, the chain ends with the notification
        // broadcast instead.
        if (isWatchConditionHasLifelogDataStatus()) {
            final WatchDataForQW3515LifelogReceiver receiver = new WatchDataForQW3515LifelogReceiver(
                    mGattClientService, mConnectWatchClient,
                    new WatchDataForQW3515LifelogReceiver.IOnFinishListener() {

                        @Override
                        public void onFinish(final boolean aSucceed) {
                            Log.d(Tag.BLUETOOTH,
                                    "BleConfigurationServer startReceiveLifelogDataForQW3515() onFinish success=" + aSucceed);
                        }
                    });
            receiver.loadLifelog();
        } else {
            sendNotificationBroadcast();
        }
    }

    /**
     * Send Activity and GPS data receive command to CASIO LIB Service to
     * receive QW3515 Activity and GPS data.
     *
     * @param aStartWriteLLEData
     *            Should writing command of the LLE data after finishing to
     *            receipt Activity and GPS data.
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence.
     */
    private void startReceiveLogDataForQW3515(
            final boolean aStartWriteLLEData,
            final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection,
            final boolean aOnConfiguration) {
        // If the log status is missing, the download is skipped but the LLE step can still run;
        // when aStartWriteLLEData is false, nothing further happens, not even the broadcast.
        if (isWatchConditionHasLogDataStatus()) {
            final CasioLib lib = CasioLib.getInstance();
            // The config flag is read once into a captured local, so the stop in onFinish pairs
            // with the start here even if the config changes meanwhile.
            final boolean outputSdcardConnectionLog = lib.getConfig().mOutputSdcardConnectionLog;
            if (outputSdcardConnectionLog) {
                // Connection log output to the SD card is opened with this file prefix for the
                // duration of the receive and closed in onFinish.
                Log.startSdcardOutput(mGattClientService, "qw3515_log_data_");
            }

            final WatchDataForQW3515LogReceiver receiver = new WatchDataForQW3515LogReceiver(
                    mGattClientService, mConnectWatchClient,
                    new WatchDataForQW3515LogReceiver.IOnFinishListener() {

                        @Override
                        public void onFinish(final boolean aSucceed) {
                            Log.d(Tag.BLUETOOTH,
                                    "BleConfigurationServer startReceiveWatchDataForQW3475() onFinish success="
                                            + aSucceed);
                            if(outputSdcardConnectionLog) {
                                Log.stopSdcardOutput(mGattClientService);
                            }
                            // The LLE step needs both the caller's request and a live connection,
                            // and the receive result does not affect the choice. In any other
                            // case, including a lost connection, the chain ends with the
                            // notification broadcast.
                            if (aStartWriteLLEData
                                    && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                                startWriteLLEDataForQW3515(
                                        aStartReceiveLifeLogData,
                                        aWfsBlefKindsOfConnection,
                                        aOnConfiguration);
                            } else {
                                sendNotificationBroadcast();
                            }
                        }
                    }, true);
            receiver.loadActAndGpsLog();
        } else {
            if (aStartWriteLLEData) {
                startWriteLLEDataForQW3515(aStartReceiveLifeLogData,
                        aWfsBlefKindsOfConnection, aOnConfiguration);
            }
        }
    }

    /**
     * Send Activity and GPS data receive command to CASIO LIB Service to
     * receive QW3475 Activity and GPS data.
     * 
     * @param aStartWriteCEPData
     *            Should writing command of the CEP data after finishing to
     *            receipt Activity and GPS data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     */
    private void startReceiveWatchDataForQW3475(
            final boolean aStartWriteCEPData,
            final int aWfsBlefKindsOfConnection) {
        // Mirrors the QW3515 log receive: the log status gates the activity and GPS download, and
        // when it is missing the CEP write is still tried if requested.
        if (isWatchConditionHasLogDataStatus()) {
            final CasioLib lib = CasioLib.getInstance();
            final boolean outputSdcardConnectionLog = lib.getConfig().mOutputSdcardConnectionLog;
            if (outputSdcardConnectionLog) {
                Log.startSdcardOutput(mGattClientService, "qw3475_act_and_gps_");
            }

            final WatchDataForQW3475LogReceiver receiver = new WatchDataForQW3475LogReceiver(
                    mGattClientService, mConnectWatchClient,
                    new WatchDataForQW3475LogReceiver.IOnFinishListener() {

                        @Override
                        public void onFinish(final boolean aSucceed) {
                            Log.d(Tag.BLUETOOTH,
                                    "BleConfigurationServer startReceiveWatchDataForQW3475() onFinish success="
                                            + aSucceed);
                            if(outputSdcardConnectionLog) {
                                Log.stopSdcardOutput(mGattClientService);
                            }
                            // Unlike the QW3515 path, a false flag or a lost connection ends the
                            // chain silently; this path never sends the notification broadcast.
                            if (aStartWriteCEPData) {
                                if (mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                                    return;
                                }
                                startWriteCEPDataForQW3475(aWfsBlefKindsOfConnection);
                            }
                        }

                    }, true);
            receiver.loadActAndGpsLog();
        } else {
            if (aStartWriteCEPData) {
                startWriteCEPDataForQW3475(aWfsBlefKindsOfConnection);
            }
        }
    }

    /**
     * Start re-writing the setting for basic service.
     *
     * @param aWfsBlefKindsOfConnection
     *            The kinds of connection of BLE service
     * @param aNeedCallStartReceiveExerciseDataForQW3475
     *            Need to receive the exercise data of QW-3475.
     */
    private void startRewriteSettingForBasicForQW3475(final int aWfsBlefKindsOfConnection,
                                                      final boolean aNeedCallStartReceiveExerciseDataForQW3475) {
        final DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // Only these five models get the Setting for Basic read and possible rewrite; other types
        // go straight to the exercise receive when asked. A null device type fails every
        // comparison and takes that shorter path.
        if(deviceType == DeviceType.GBD_100 || deviceType == DeviceType.GBX_100||
                deviceType == DeviceType.GBD_200 || deviceType == DeviceType.GBD_300 ||deviceType == DeviceType.GDG_B100) {
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if(service == null) {
                Log.d(Tag.BLUETOOTH,"BleConfigurationServer startRewriteSettingForBasicForQW3475() not found CASIO Watch Features Service.");
            } else {
                // This listener stays registered across the read and, if needed, the write. It
                // removes itself at whichever of them ends the step, so the exercise receive
                // starts once.
                service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase(){
                    @Override
                    public void onReadSettingForBasic(final int status, final byte[] value) {
                        Log.d(Tag.BLUETOOTH,"BleConfigurationServer startRewriteSettingForBasicForQW3475() onReadSettingForBasic value=" + CasioLibUtil.toHexString(value));
                        // The value is written back only when the read succeeded and the static
                        // helper returns true for it; the array written is the same one handed to
                        // the helper.
                        if(status == BluetoothGatt.GATT_SUCCESS &&
                            RemoteCasioWatchFeaturesService.updateBasicInvalidSleepStartTime(value)){
                            Log.d(Tag.BLUETOOTH,"BleConfigurationServer startRewriteSettingForBasicForQW3475() onReadSettingForBasic rewrite value=" + CasioLibUtil.toHexString(value));
                            // The listener is kept registered here so onWriteSettingForBasic can
                            // continue the chain after the write completes.
                            service.writeCasioSettingForBasic(value);
                        } else {
                            service.removeListener(this);
                            if(aNeedCallStartReceiveExerciseDataForQW3475){
                                startReceiveExerciseDataForQW3475(aWfsBlefKindsOfConnection);
                            }
                        }
                    }

                    @Override
                    public void onWriteSettingForBasic(final int status) {
                        Log.d(Tag.BLUETOOTH,"BleConfigurationServer startRewriteSettingForBasicForQW3475() onWriteSettingForBasic status=" + status);
                        // The write status is only logged; success and failure both continue to
                        // the exercise receive if it was requested.
                        service.removeListener(this);
                        if(aNeedCallStartReceiveExerciseDataForQW3475){
                            startReceiveExerciseDataForQW3475(aWfsBlefKindsOfConnection);
                        }
                    }
                });
                // The read is issued after the listener is added, so its result reaches
                // onReadSettingForBasic.
                service.readCasioSettingForBasic();
            }
        } else if (aNeedCallStartReceiveExerciseDataForQW3475) {
            startReceiveExerciseDataForQW3475(aWfsBlefKindsOfConnection);
        }
    }

    /**
     * Send schedule timer data to CASIO LIB Service to QW5618 schedule timer.
     */
    private void startSendScheduleTimerForQW5618() {
        final ScheduleTimerServer scheduleTimerServer = mConnectWatchClient.getScheduleTimerServer();
        if (scheduleTimerServer == null) {
            Log.w(Tag.BLUETOOTH, "BleConfigurationServer startSendScheduleTimerForQW5618() not found ScheduleTimerServer.");
            // Without a schedule timer server, the timer send is skipped and the lap receive
            // starts at once, so the chain still reaches its last step.
            startReceiveLapDataForQW5618();
            return;
        }

        // Added before the send request so the update event is not missed. It removes itself on
        // the first event and starts the lap receive whether or not the update succeeded.
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onScheduleTimerScheduleUpdated(final BluetoothDevice aDevice,
                    final boolean aSucceed) {
                Log.d(Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() success=" + aSucceed);
                mGattClientService.removeOnExtraBleEventListener(this);
                startReceiveLapDataForQW5618();
            }
        });
        scheduleTimerServer.requestSendScheduleTimerData((byte) 1);
    }

    /**
     * Send CEP data writing request to CASIO LIB Service after completion of
     * the CEP data is received.
     * 
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     */
    private void startWriteCEPDataForQW3475(
            final int aWfsBlefKindsOfConnection) {
        final CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // CEP is written only for opted-in device types and for kinds 9, 10 or 128, or 13 and 14
        // when the always-connect time adjustment server reports update-at-once. Example: kinds 13
        // with isUpdateTimeAtOnce false writes nothing, and -1 never qualifies.
        if (deviceType.isStartQW3475WriteCEPDataOnConnected()) {
            final boolean isUpdateTimeAtOnce = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect()
                    .isUpdateTimeAtOnce();
            Log.d(Tag.BLUETOOTH,
                    "BleConfigurationServer startWriteCEPDataForQW3475() aWfsBlefKindsOfConnection=" +
                            aWfsBlefKindsOfConnection + ", isUpdateTimeAtOnce=" + isUpdateTimeAtOnce);
            if (aWfsBlefKindsOfConnection == 9 || aWfsBlefKindsOfConnection == 10
                    || aWfsBlefKindsOfConnection == 128
                    || (isUpdateTimeAtOnce && (aWfsBlefKindsOfConnection == 13 || aWfsBlefKindsOfConnection == 14))) {
                // The writer is not kept; the chain ends in its onFinish, which only logs whatever
                // the result.
                new WatchDataWriter(mGattClientService, mConnectWatchClient,
                        new IWriteCallback() {
                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH, "BleConfigurationServer startWriteCEPDataForQW3475() onFinish");
                    }
                }, true).writeWatchData(WatchDataType.CEP);
            }
        }
    }

    /**
     * Send LLE data writing request to CASIO LIB Service after completion of
     * the Lifelog data is received.
     * 
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence.
     */
    private void startWriteLLEDataForQW3515(
            final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection,
            final boolean aOnConfiguration) {
        final CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // Device types that do not opt into LLE writing skip straight to the lifelog receive or
        // the broadcast, just as the default branch below does.
        if (!deviceType.isStartQW3515WriteLLEDataOnConnected()) {
            if (aStartReceiveLifeLogData) {
                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
            } else {
                sendNotificationBroadcast();
            }
            return;
        }

        Log.d(Tag.BLUETOOTH,
                "BleConfigurationServer startWriteLLEDataForQW3515() aWfsBlefKindsOfConnection="
                        + aWfsBlefKindsOfConnection);
        // Only kinds 13 and 14 start the GNSS LLE chain, which runs GPS, QZSS, GALILEO, GLONASS
        // and BeiDou in that order; every other value, including -1 from onChangedWatchCondition,
        // skips it.
        switch (aWfsBlefKindsOfConnection) {
        case 13:
        case 14:
            writeGPSLLEData(aStartReceiveLifeLogData,
                    aWfsBlefKindsOfConnection, aOnConfiguration);
            break;
        default: {
            if (aStartReceiveLifeLogData) {
                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
            } else {
                sendNotificationBroadcast();
            }
            break;
        }
        }
    }

    /**
     * Send BeiDou LLE writing command to CASIO LIB Service after completion of
     * BeiDou LLE data writing command is sent.
     * 
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence
     *
     */
    private void writeBeiDouLLEData(final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection, final boolean aOnConfiguration) {
        // BeiDou is the last link. Whatever its result, the lifelog receive follows if requested
        // and still CONNECTED; otherwise the broadcast is sent, so unlike the earlier links a lost
        // connection still reaches sendNotificationBroadcast here.
        new WatchDataWriter(mGattClientService,
                mConnectWatchClient,
                new IWriteCallback() {

                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer writeBeiDouLLEData() onFinish aSucceed=" + aSucceed);
                        if (aStartReceiveLifeLogData
                                && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                            startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                        } else {
                            sendNotificationBroadcast();
                        }
                    }
                }, aOnConfiguration).writeBeiDouLLEData();
    }

    /**
     * Send GALILEO LLE writing command to CASIO LIB Service after completion of
     * GALILEO LLE data writing command is sent.
     *
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence
     *
     */
    private void writeGALILEOLLEData(final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection, final boolean aOnConfiguration) {
        // Fourth link, started after a successful QZSS write.
        new WatchDataWriter(mGattClientService,
                mConnectWatchClient,
                new IWriteCallback() {

                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer writeGALILEOLLEData() onFinish aSucceed=" + aSucceed);
                        // Success moves on to GLONASS; failure and disconnect are handled exactly
                        // as in the GPS step.
                        if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                            if (aSucceed) {
                                writeGLONASSLLEData(aStartReceiveLifeLogData,
                                        aWfsBlefKindsOfConnection,
                                        aOnConfiguration);
                            } else if (aStartReceiveLifeLogData) {
                                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                            } else {
                                sendNotificationBroadcast();
                            }
                        }
                    }
                }, aOnConfiguration).writeGALILEOLLEData();
    }

    /**
     * Send GLONASS LLE writing command to CASIO LIB Service after completion of
     * GLONASS LLE data writing command is sent.
     * 
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence
     * 
     */
    private void writeGLONASSLLEData(final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection, final boolean aOnConfiguration) {
        new WatchDataWriter(mGattClientService,
                mConnectWatchClient,
                new IWriteCallback() {

                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer writeGLONASSLLEData() onFinish aSucceed=" + aSucceed);
                        // Success moves on to BeiDou; failure and disconnect are handled as in the
                        // GPS step.
                        if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                            if (aSucceed) {
                                writeBeiDouLLEData(aStartReceiveLifeLogData,
                                        aWfsBlefKindsOfConnection,
                                        aOnConfiguration);
                            } else if (aStartReceiveLifeLogData) {
                                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                            } else {
                                sendNotificationBroadcast();
                            }
                        }
                    }
                }, aOnConfiguration).writeGLONASSLLEData();
    }

    /**
     * Send GPS LLE writing command to CASIO LIB Service after completion of GPS
     * LLE data writing command is sent.
     * 
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence
     * 
     */
    private void writeGPSLLEData(final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection, final boolean aOnConfiguration) {
        // First link of the GNSS LLE chain; each write's onFinish starts the next system, so only
        // one LLE writer is active at a time.
        new WatchDataWriter(mGattClientService,
                mConnectWatchClient,
                new IWriteCallback() {

                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer writeGPSLLEData() onFinish aSucceed=" + aSucceed);
                        // A lost connection ends the chain silently with no broadcast. A failed
                        // write skips all remaining systems and jumps to the lifelog receive, or
                        // to the broadcast if no lifelog was requested.
                        if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                            if (aSucceed) {
                                writeQZSSLLEData(aStartReceiveLifeLogData,
                                        aWfsBlefKindsOfConnection,
                                        aOnConfiguration);
                            } else if (aStartReceiveLifeLogData) {
                                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                            } else {
                                sendNotificationBroadcast();
                            }
                        }
                    }
                }, aOnConfiguration).writeGPSLLEData();
    }

    /**
     * Send QZSS LLE writing command to CASIO LIB Service after completion of
     * QZSS LLE data writing command is sent.
     * 
     * @param aStartReceiveLifeLogData
     *            Should start receiving the Lifelog data after finishing to
     *            writing command of the LLE data.
     * @param aWfsBlefKindsOfConnection
     *            the kinds of connection of BLE service.
     * @param aOnConfiguration
     *            Notification of the connection sequence
     * 
     */
    private void writeQZSSLLEData(final boolean aStartReceiveLifeLogData,
            final int aWfsBlefKindsOfConnection, final boolean aOnConfiguration) {
        new WatchDataWriter(mGattClientService,
                mConnectWatchClient,
                new IWriteCallback() {

                    @Override
                    public void onFinish(final boolean aSucceed) {
                        Log.d(Tag.BLUETOOTH,
                                "BleConfigurationServer writeQZSSLLEData() onFinish aSucceed=" + aSucceed);
                        // Success moves on to GALILEO; failure and disconnect are handled as in
                        // the GPS step.
                        if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                            if (aSucceed) {
                                writeGALILEOLLEData(aStartReceiveLifeLogData,
                                        aWfsBlefKindsOfConnection,
                                        aOnConfiguration);
                            } else if (aStartReceiveLifeLogData) {
                                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                            } else {
                                sendNotificationBroadcast();
                            }
                        }
                    }
                }, aOnConfiguration).writeQZSSLLEData();
    }

    @Override
    public void close() {
        // Removes only the two listeners the constructor added, skipping any service that was null
        // then. Listeners added by the receive and rewrite steps remove themselves when their step
        // ends, not here.
        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mCasioWatchFeaturesServiceListener);
        }
    }

    /**
     * Checks if set LogData status in a Watch Condition.
     *
     * @return true, if an LogData is set lifeLog data status.
     */
    public boolean isWatchConditionHasLogDataStatus() {
        // Public form of the log status check; reads the same cached copy as the lifelog check and
        // is used by most receive gates in this class.
        final boolean isLogDataStatus = RemoteCasioWatchFeaturesService
                .isWatchConditionHasLogDataStatus(mWatchConditionValue);
        Log.d(Log.Tag.BLUETOOTH,"BleConfigurationServer isWatchConditionHasLogDataStatus() ret=" + isLogDataStatus +
                ", value=" + CasioLibUtil.toHexString(mWatchConditionValue));
        return isLogDataStatus;
    }

    @Override
    public void onFinishedConfiguration(final ConnectType aConnectType, final int aKindsOfConnection) {
        Log.d(Tag.BLUETOOTH,
            "BleConfigurationServer onFinishedConfiguration() kinds of connection=" + aKindsOfConnection);
        // Set before dispatching so later Watch Condition notifications restart receives; nothing
        // in this class resets it, so it stays true after the first configuration.
        mIsFinishedConfiguration = true;
        final CasioLibUtil.DeviceType deviceType = mConnectWatchClient
                .getDeviceType();
        // The first matching device flag wins. Example QW3515: (true, true, kinds, true) downloads
        // the log if flagged, then runs the GNSS LLE chain for kinds 13 or 14, then receives the
        // lifelog.
        if (deviceType.isStartQW3515LogReceiveOnConnected()) {
            startReceiveLogDataForQW3515(true, true, aKindsOfConnection, true);
        } else if (deviceType.isStartQW3475LogReceiveOnConnected()) {
            // Example: kinds 13 gives true, so after the optional basic setting rewrite, the
            // exercise receive, the activity and GPS log and the CEP write follow in turn. Kinds 0
            // gives false, so only the rewrite runs, and only for the five listed models.
            final boolean aNeedCallStartReceiveExerciseDataForQW3475 =
                    (aKindsOfConnection == 9) ||
                    (aKindsOfConnection == 10) ||
                    (aKindsOfConnection == 13) ||
                    (aKindsOfConnection == 14) ||
                    (aKindsOfConnection == 128);
            startRewriteSettingForBasicForQW3475(aKindsOfConnection, aNeedCallStartReceiveExerciseDataForQW3475);
        } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
            // For QW5618 the schedule timer is sent first and the lap receive follows it; other
            // kinds values start nothing.
            if (aKindsOfConnection == 9 ||
                aKindsOfConnection == 10 ||
                aKindsOfConnection == 13 ||
                aKindsOfConnection == 14) {
                startSendScheduleTimerForQW5618();
            }
        } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
            if (aKindsOfConnection == 9 ||
                    aKindsOfConnection == 10 ||
                    aKindsOfConnection == 13 ||
                    aKindsOfConnection == 14) {
                // Forced, so the dive transfer starts even if the cached Watch Condition lacks the
                // log status.
                startDiveDataReceive(true);
            }
        } else if (deviceType.isStartQW5641LogReceiveOnConnected()) {
            if (aKindsOfConnection == 9 ||
                aKindsOfConnection == 10 ||
                aKindsOfConnection == 13 ||
                aKindsOfConnection == 14) {
                startReceiveExerciseDataForQW5641();
            }
        } else if (deviceType.isStartQW3599LogReceiveOnConnected()) {
            // This device flag reacts to kinds 0 and 1 instead of the 9, 10, 13, 14 set used by
            // the branches above.
            if (aKindsOfConnection == 0 ||
                    aKindsOfConnection == 1) {
                startReceiveDiveDataDataForQW3599();
            }
        }
    }

    /**
     * Request write Current Time(CTS:CT) to CASIO Current Time Service.
     */
    public void requestWriteCctsCt() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCt() CurrentTimeType=" + mCurrentTimeType +
                ", mDstStateHTDstOn=" + mDstStateHTDstOn);

        final RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.e(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        // The first two arguments are fixed. The type and DST flag come from the setters below and
        // stay AUTO and false until those are called.
        service.writeCurrentTime(
                (byte) 1,
                2, mCurrentTimeType, mDstStateHTDstOn);
    }

    public void setCurrentTimeDst(boolean isDst) {
        // Once either DST value is set, no method in this class restores AUTO.
        mCurrentTimeType = isDst ? CurrentTimeType.DST_ON : CurrentTimeType.DST_OFF;
    }

    public void setDstStateHTDstOn(boolean dstStateHTDstOn) {
        // Only stored; it takes effect on the next requestWriteCctsCt, whether that comes from a
        // watch request or a direct call.
        mDstStateHTDstOn = dstStateHTDstOn;
    }
}
