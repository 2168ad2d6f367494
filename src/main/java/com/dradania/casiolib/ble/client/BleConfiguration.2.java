package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import android.os.PowerManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;
import java.util.Arrays;

/**
 * Runs the configuration steps that follow a connection to the watch. Each request method starts
 * one GATT read or action. Its result comes back to mHandler as a step message, or as 999 on
 * failure or timeout, and notifyOnFinishIfNeeded reports the outcome and tears everything down.
 */
public class BleConfiguration {
    private static final long TIMEOUT_TIME;

    private final IOnBleConfigurationListener mListener;

    private ConfigurationHandlerBase mHandler;

    private final BluetoothDevice mDevice;

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private RemoteCasioVirtualServerService mCasioVirtualServerService;

    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;

    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;

    private boolean mIsClosed;

    private boolean mIsFinishedWriteSetting;

    private boolean mIsFinishedNotifiedSetting;

    private boolean mIsRequestingGetSerial;

    /**
     * Stays -1 until a value is stored, and is handed to onFinish as is on both success and
     * failure.
     */
    private int mWfsBlefKindsOfConnection = -1;

    private PowerManager.WakeLock mWakeLock;

    private final Object mWakeLockLock = new Object();

    /**
     * Volatile because it is read when finishing and may be written from other threads. Until a
     * cause is set, failures report UNKNWON.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;

    /**
     * Passed to onFinish only on success, and the failure report always passes null.
     */
    private volatile String mConnectedMessage = null;

    /**
     * Ends the configuration at most once per call path. A closed configuration reports failure
     * with no message; otherwise success is reported only after both the write and notify settings
     * are done and no serial request is pending. Returns true only for the success report.
     */
    public boolean notifyOnFinishIfNeeded() {
        boolean isFinished = false;
        boolean isEnded = false;

        // Being closed outranks the finished flags, so a late success cannot be reported after
        // close.
        if (mIsClosed) {
            isEnded = true;
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
        } else {
            if (mIsFinishedWriteSetting && mIsFinishedNotifiedSetting) {
                // A pending serial request holds back the success report. The serial callback
                // clears the flag and calls this method again.
                if (!mIsRequestingGetSerial) {
                    isEnded = true;
                    mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
                    isFinished = true;
                }
            }
        }

        if (isEnded) {
            // Quitting the looper drops anything still queued, including a pending 999 timeout, so
            // no step runs after the report.
            mHandler.getLooper().quit();

            if (mCasioVirtualServerService != null) {
                mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
            }

            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            }

            if (mCasioWatchFeaturesService != null) {
                mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            }

            if (mCasioImmediateAlertService != null) {
                mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
            }

            // Same lock as the other wake lock access, so the check and the release cannot
            // interleave with another thread. The isHeld check avoids releasing a lock that was
            // never or no longer held.
            synchronized (mWakeLockLock) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        // Logged on every call, including the calls that end nothing, so a stalled sequence shows
        // which flag is still blocking it.
        Log.d(Log.Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting=" + mIsFinishedWriteSetting + ", NotifiedSetting="+ mIsFinishedNotifiedSetting + ", RequestingGetSerial=" + mIsRequestingGetSerial);
        return isFinished;
    }

    /**
     * Asks the GATT link for the low power connection priority constant.
     */
    public void requestConnectionPriority() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        mConnectWatchClient.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    /**
     * Notifies the GATT client service first, then queues message 210 so the sequence moves on
     * without waiting for a reply.
     */
    public void requestDEXData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetDEXData()");

        mGattClientService.notifyDEXDataRequested(mDevice);
        // No timeout is armed here, because this step has no reply to wait for.
        mHandler.sendEmptyMessage(210);
    }

    public void requestGetSerialAsync() {
        WatchInfo watchInfo = getWatchInfo();
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();

        // A serial is fetched only when none is known yet and the device type asks for one.
        // Otherwise the flag stays unchanged and the finish check is not held back.
        if (watchInfo.getSerial() == null && deviceType != null && deviceType.isNeedGetSerial()) {
            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
            // Set before the request so that a finish check running meanwhile waits for the
            // serial.
            mIsRequestingGetSerial = true;
            mGattClientService.getWatchSerialGetter().request(watchInfo.getDevice(),
            new WatchSerialGetter.OnGetSerialCallback() {
                @Override
                public void onFinish(WatchSerialGetter.GetSerialResponse response) {
                    // The callback may arrive on another thread. Posting to the handler clears the
                    // flag and runs the finish check on the same thread as the other configuration
                    // steps.
                    getHandler(BleConfiguration.this).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
                            setIsRequestingGetSerial(BleConfiguration.this, false);
                            notifyOnFinishIfNeeded();
                        }
                    });
                }
            });
        }
    }

    public void requestReadCwfsAdvertiseParameterManager() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAdvertiseParameterManager()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        // With no features service the step is skipped, not failed. Message 55 is sent with no
        // payload, so the handler must accept a null object for it.
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(55);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAdvertiseParameterManager(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsAdvertiseParameterManager value=" + Arrays.toString(value));
                // One-shot listener: it is removed on its first callback so a later read of the
                // same characteristic does not drive this step again.
                service.removeListener(this);
                // message 999 reports a failed or timed-out step
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The bytes are copied so the handler works on its own array even if the
                    // caller reuses the buffer after the callback.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(55, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAdvertiseParameterManager()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioAdvertiseParameterManager();

        // Arm the timeout only if the reply has not already queued message 55. If the callback ran
        // before this check, a timeout armed now would fire later and fail a step that already
        // succeeded.
        if (!mHandler.hasMessages(55)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(25);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAppInformation(int status, boolean match) {
                Log.d(Log.Tag.BLUETOOTH, "onReadAppInformation match=" + match);
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The boolean match is boxed into the message object; the status only decides
                    // success or failure.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(25, match);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioAppInformation();

        if (!mHandler.hasMessages(25)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsBLEF() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(18);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadBLEFeatures(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadBLEFeatures value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Unlike the other byte reads, this value is passed on without a copy.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(18, value);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioBLEFeatures();

        if (!mHandler.hasMessages(18)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsCdkc() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(20);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDestinationOfKeyCommander(int status, String value, boolean match) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value=" + value);
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The match flag from this callback is not forwarded; only the string value
                    // reaches the handler.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(20, value);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDestinationOfKeyCommander();

        if (!mHandler.hasMessages(20)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsConnectionParameterManager() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsConnectionParameterManager()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(53);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadConnectionParameterManager(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsConnectionParameterManager value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(53, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsConnectionParameterManager()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }

            }
        });
        service.readCasioConnectionParameterManager();

        if (!mHandler.hasMessages(53)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsDf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(30);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstFlag(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(30, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDstFlag();

        if (!mHandler.hasMessages(30)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(34);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstWatchState(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(34, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDstWatchState();

        if (!mHandler.hasMessages(34)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

	/**
	 * Reads through a DST watch state reader instead of a single characteristic. On success the
	 * reader itself is the payload of message 35. Unlike the other steps, this one has no fallback
	 * when the features service is missing.
	 */
	public void requestReadCwfsDstWatchStateReader() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchStateReader()");
        final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + status);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The handler reads the collected values from the reader, so message 35
                    // carries the object and not a byte copy.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(35, reader);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReader()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        // As in the single reads, the timeout is skipped if message 35 is already queued.
        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow as requestReadCwfsDstWatchStateReader with the QW3599 reader. It shares message
     * 35, so the handler cannot tell the reader variants apart by message code.
     */
    public void requestReadCwfsDstWatchStateReaderOnQW3599() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnQW3599()");
        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader = new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.requestReadCwfsDstWatchStateReaderOnQW3599 status=" + status);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(35, reader);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnQW3599()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * Same flow as requestReadCwfsDstWatchStateReader with the WT2City reader, also reporting
     * through message 35.
     */
    public void requestReadCwfsDstWatchStateReaderOnWT2City() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnWT2City()");
        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader = new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchStateValues status=" + status);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(35, reader);
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnWT2City()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsKisyuDataInformation() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsKisyuDataInformation()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(44);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadKisyuDataInformation(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadKisyuDataInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(44, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsKisyuDataInformation()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });
        service.readCasioKisyuDataInformation();

        if (!mHandler.hasMessages(44)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

}
