/*
 * Runs the step-by-step setup of a connected watch: each request method starts one GATT read or
 * write, or a transfer, and reports the outcome by posting a numbered message to a handler, chosen
 * by device and connect type, on its own HandlerThread. Most GATT steps register a one-shot
 * listener, start the operation and arm a delayed 999 unless the completion code is already
 * queued; the listener cancels that 999. Message 999 closes the configuration and reports failure.
 * The handler marks the two settings finished through ConfigurationHandlerBase, and
 * notifyOnFinishIfNeeded reports success once both are done and no serial request is pending.
 * runAsync must run first.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.dradania.casiolib.util.WatchSerialGetter;
import android.os.SystemClock;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import com.dradania.casiolib.location.LocationAndHeightServer;
import java.util.TimeZone;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.casiolib.util.Log.Tag;
import android.Manifest;
import android.content.pm.PackageManager;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import android.os.HandlerThread;
import android.os.Handler;
import android.os.Looper;

/**
 * An instance holds the state of one configuration run for one device. The constructor fixes the
 * device, client and connect flags, init() resets the per-run flags and registers the shared
 * listeners, and release() removes those listeners and the wake lock again.
 */
public class BleConfiguration {

    /**
     * Listener notified when the BLE configuration finishes.
     */
    public interface IOnBleConfigurationListener {

        /**
         * Called when the configuration is finished.
         * @param theIsSuccess true is success. false is failure.
         * @param theCause the failure cause.
         * @param theStatus the status.
         * @param theMessage the message.
         */
        void onFinish(boolean theIsSuccess, FailureCause theCause, int theStatus, String theMessage);
    }

    /**
     * Upper bound in milliseconds on the partial wake lock taken in init(). With acquire(timeout)
     * the system drops the lock after 60 s even if release() is never reached, which is why
     * release() checks isHeld() before releasing.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60000L;

    /**
     * Poll period in milliseconds between bond-state checks; the pairing loops in
     * WriteCwfsSBLEListener and PairingTask post themselves again after the same 300 ms.
     */
    private static final int WAIT_BONDING_INTERVAl = 300;

    /**
     * Poll count after which an unbonded, not-bonding device counts as timed out; the pairing
     * loops compare against the same value 30, so the wait is about 30 × 300 ms = 9 s.
     */
    private static final int WAIT_BOND_COUNT = 30;

    /**
     * Same value as the count at which WriteCwfsSBLEListener calls createBond(): on its fourth
     * poll, when the wait count has reached 3.
     */
    private static final int WAIT_PAIRING_COUNT = 3;

    public static final String CWFS_CDKC_CTRL = "CTRL";

    /**
     * Same byte value that requestWriteIasAl writes to the Immediate Alert Service.
     */
    private static final byte IAS_AL_REQUEST_DISCOVER = -12;

    /**
     * Default step timeout, 20 s = 20000 ms; a delayed 999 with this delay fires unless a listener
     * removes it first.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * Shorter timeout, 10 s = 10000 ms, used for the GAP device-name read, the Setting for BLE
     * read and the Setting for BLE rewrite after bonding.
     */
    private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

    /**
     * The Enum FailureCause.
     */
    public enum FailureCause {
        /**
         * Default cause. It is also restored whenever the watch request notification arrives, so a
         * plain 999 reports it unless a step set another cause in between.
         */
        UNKNWON,
        /**
         * Set by checkPrimaryServices when the client lacks one of the handler's required primary
         * services.
         */
        NOT_FOUND_SERVICE,
        /**
         * Set by setNoResponseFailedMessage at the moment it arms its delayed 999.
         */
        NO_RESPONSE,
        MISMATCH_AI,
        MISMATCH_KINDS_OF_CONNECTION,
        FORCE_BT_REBOOT,
        FORCE_BT_REBOOT_ON_DISCONNECT,
        SUCCESS_FINDME,
        SUCCESS_AND_DISCONNECT,
        DB_INSERT_ERROR;
    }

    /**
     * Created in runAsync and null before it, so every method that posts to it may be called only
     * after runAsync. release() quits its Looper.
     */
    private ConfigurationHandlerBase mHandler;

    /**
     * Owning service; serves as Context for preferences, the wake lock and permission checks, and
     * stores and persists the WatchInfo of this device.
     */
    private final GattClientService mGattClientService;

    /**
     * Whether this is a new connection. It is exposed to the handler, passed with the
     * kinds-of-connection notification and analytics updates, and used when updateCwfsSBLE
     * replaces auto-reconnect times.
     */
    private final boolean mIsNewConnect;

    private final boolean mIsPairingConnect;

    private final boolean mIsWaitOnFirstWrite;

    /**
     * Together with the device type, selects which handler subclass runAsync creates.
     */
    private final ConnectWatchClient.ConnectType mConnectType;

    /**
     * Receives the single outcome report; it is called only from notifyOnFinishIfNeeded.
     */
    private final IOnBleConfigurationListener mListener;

    /**
     * Source of every remote service, server and GATT wrapper used by the steps. The request
     * methods look services up on it at call time.
     */
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Read from the client once in the constructor; bond-state checks and per-device calls use it.
     */
    private final BluetoothDevice mDevice;

    /**
     * Taken from the client once in the constructor; it may be null, which several methods check
     * for before use.
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * The four service references are captured in init() so that release() removes the shared
     * listeners from the same objects they were added to. Each is null when the watch lacks that
     * service.
     */
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;

    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;

    private RemoteCasioVirtualServerService mCasioVirtualServerService;

    /**
     * Set true by a 999 failure or by cancel(). Once true the handler drops every later message,
     * and notifyOnFinishIfNeeded reports failure.
     */
    private boolean mIsClosed;

    /**
     * Set through finishWriteSetting or finishAllSettings; success needs this and
     * mIsFinishedNotifiedSetting.
     */
    private boolean mIsFinishedWriteSetting;

    /**
     * Set through finishWriteNotifiedSetting or finishAllSettings; read back by the handler
     * through isFinishedNotifiedSetting.
     */
    private boolean mIsFinishedNotifiedSetting;

    /**
     * True while a serial-number request started by requestGetSerialAsync is in flight; it holds
     * back the success report until the request ends.
     */
    private boolean mIsRequestingGetSerial;

    /**
     * -1 until setWfsBlefKindsOfConnection runs; -1 is also how that method detects its first
     * call. The value is passed as the status argument of onFinish.
     */
    private int mWfsBlefKindsOfConnection = -1;

    /**
     * Replaced with a new lock in each init(); accessed only under mWakeLockLock because init()
     * and release() may run on different threads.
     */
    private PowerManager.WakeLock mWakeLock;

    private final Object mWakeLockLock = new Object();

    /**
     * volatile because listener callbacks write it as well as the handler thread, and
     * notifyOnFinishIfNeeded reads it when reporting.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;

    /**
     * Set through the handler's setConnectedMessage. It is handed to onFinish on success only; the
     * failure report passes null.
     */
    private volatile String mConnectedMessage = null;

    /**
     * Shared current-time listener registered in init(). It turns the result of a current-time
     * write into 200, 998 or 999, and requestWriteCctsCt and requestWriteCctsCtNoWaitResponse rely
     * on it for their completion message.
     */
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener =
            new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                @Override
                public void onWriteCurrentTime(final int theStatus, final boolean theIsTheLatestCurrentTimeIncluded) {
                    Log.d(Log.Tag.BLUETOOTH, "WAC-11630 " +
                            "RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() " +
                            "aStatus=" + theStatus);
                    if (theStatus == BluetoothGatt.GATT_SUCCESS) {
                        // 200 marks the current-time write done; the no-wait variant triggers this
                        // same path with a synthetic success.
                        mHandler.sendEmptyMessage(200);
                    } else if (theStatus == 4097) {
                        // Status 4097 maps to 998, which the base handler answers with
                        // disconnectCompatibleForReconnect() without closing the configuration or
                        // calling the listener.
                        mHandler.sendEmptyMessage(998);
                    } else {
                        // Any other non-success status fails the whole configuration.
                        mHandler.sendEmptyMessage(999);
                    }

                }

                // Local time information results are handled by the per-call listener in
                // requestWriteCctsLti instead.
                @Override
                public void onWriteLocalTimeInformation(final int theStatus) {
                    // NOP
                }
            };

    /**
     * Shared virtual-server listener registered in init(). A successful feature write posts 202
     * and a failed one 999; the watch request notification may post 201.
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener =
            new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {

        @Override
        public void onWriteCasioVirtualServerFeature(final int theStatus) {
            if (theStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(202);
            } else {
                mHandler.sendEmptyMessage(999);
            }
        }

        @Override
        public void onChangedCasioANotWReqNot(final int theStatus, final byte theValue) {
            // Any such notification clears a pending 999 timeout and resets the failure cause,
            // even when it does not move the sequence on; only status 2 together with value 1
            // posts 201.
            mHandler.removeMessages(999);
            mFailureCause = FailureCause.UNKNWON;
            if (theStatus != 2) {
                // NOP
            } else if (theValue != 1) {
                // NOP
            } else {
                mHandler.sendEmptyMessage(201);
            }
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(final int theStatus, final boolean theIsTheLatestAlertCccIncluded) {
            // NOP
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(final int theStatus, final boolean theIsTheLatestSettingCccIncluded) {
            // NOP
        }
    };

    /**
     * Shared features listener from init(). It forwards changes pushed by the watch as 209, 206,
     * 207 and 42, while the one-shot listeners in the request methods handle individual reads and
     * writes.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onChangedServiceDiscoveryManager(byte theValue) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.onChangedServiceDiscoveryManager() command=" + (int) theValue);
            // Values other than 1 are ignored.
            if (theValue == 1) {
                // service discovered
                if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                    // For part-time-link-and-always-connect devices the WatchInfo is saved first,
                    // so it is stored before the handler acts on 209.
                    mGattClientService.saveWatchInfo(getWatchInfo());
                }
                mHandler.sendEmptyMessage(209);
            }
        }

        @Override
        public void onChangedDestinationOfKeyCommander(String aDstCommanderDestination) {
            // The destination string travels as the obj of 206.
            Message msg = mHandler.obtainMessage(206, aDstCommanderDestination);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onChangedSettingForBLE(byte[] aData) {
            // The changed bytes are not forwarded; 207 carries no obj.
            mHandler.sendEmptyMessage(207);
        }

        @Override
        public void onWriteLocationIndicator(int aStatus) {
            // 42 is posted whatever aStatus is; the result of the location indicator write is not
            // checked here.
            mHandler.sendEmptyMessage(42);
        }
    };

    /**
     * Shared immediate-alert listener from init(); any alert-level change, whatever the level,
     * posts 208.
     */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

        @Override
        public void onWriteAlertLevelCcc(int theStatus, boolean theIsTheLatestAlertCccIncluded) {
            // NOP
        }

        @Override
        public void onChangedAlertLevel(BleConstants.AlertLevel theLevel) {
            mHandler.sendEmptyMessage(208);
        }
    };

    /**
     * Instantiates a new ble configuration.
     *
     * @param theService the gatt client service
     * @param theIsNewConnect whether it new connection
     * @param theIsPairingConnect whether pairing connection
     * @param theIsWaitOnFirstWrite the is wait on first write
     * @param theConnectType the connect type, see {@link ConnectWatchClient.ConnectType}
     * @param theClient the connect watch client
     * @param theListener the listener
     */
    public BleConfiguration(final GattClientService theService,
                            final boolean theIsNewConnect,
                            final boolean theIsPairingConnect,
                            final boolean theIsWaitOnFirstWrite,
                            final ConnectWatchClient.ConnectType theConnectType,
                            final ConnectWatchClient theClient,
                            final IOnBleConfigurationListener theListener) {
        this.mGattClientService = theService;
        this.mIsNewConnect = theIsNewConnect;
        this.mIsPairingConnect = theIsPairingConnect;
        this.mIsWaitOnFirstWrite = theIsWaitOnFirstWrite;
        this.mConnectType = theConnectType;
        this.mListener = theListener;
        this.mConnectWatchClient = theClient;
        // The device and the device type are captured once here; the whole run uses these values.
        this.mDevice = mConnectWatchClient.getDevice();
        mDeviceType = theClient.getDeviceType();
    }

    /**
     * Handles message 1. Each UUID the concrete handler lists must exist on the client; the first
     * missing one sets NOT_FOUND_SERVICE and posts 999, and if all are present, or the list is
     * empty, 2 starts the configuration proper.
     */
    private void checkPrimaryServices() {
        for (BleConstants.GattUuid uuid : mHandler.getPrimaryServiceUuids()) {
            if (!mConnectWatchClient.hasService(uuid)) {
                Log.w(Log.Tag.BLUETOOTH, "config is failed. not found service:" + uuid.getUuid());
                mFailureCause = FailureCause.NOT_FOUND_SERVICE;
                mHandler.sendEmptyMessage(999);
                return;
            }
        }
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Gets the watch information.
     *
     * @return the watch information
     */
    public WatchInfo getWatchInfo() {
        // Looked up through the service on each call rather than cached here, so callers see the
        // WatchInfo the service currently holds for this device.
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * Gets the kinds of connection by CWFS WFS BLEF.
     * @return the kinds of connection
     */
    public int getWfsBlefKindsOfConnection() {
        return mWfsBlefKindsOfConnection;
    }

    /**
     * Forwards the DEX-received event for this device to the service; no handler message is
     * posted.
     */
    public void notifyAnalyticsDEXDataReceived() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - notifyAnalyticsDEXDataReceived()");
        mGattClientService.notifyAnalyticsDEXDataReceived(mDevice);
    }

    /**
     * Builds the convoy payload for DST data: one element per DST rule entry, then, when
     * theIsReduceLength is true, the DST selection entries packed into chunks of at most 20 bytes.
     * requestSendDstData and requestWriteDstData both send this list with type 2.
     */
    private List<byte[]> getDstData(final boolean theIsReduceLength) {
        final List<byte[]> result = new ArrayList<byte[]>();
        final DstRules aRules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        // Rule entries keep their index order and are never merged, whatever theIsReduceLength
        // says.
        for (int aCount = 0, aSize = aRules.getSize(); aCount < aSize; aCount++) {
            result.add(aRules.getData(aCount));
        }
        // Packing example: selections of 8, 8 and 8 bytes. The first two fit (16 ≤ 20) and are
        // joined; the third would make 24, so the 16-byte chunk is added and the third starts a
        // new buffer, which the last-item check adds, giving chunks of 16 and 8 bytes.
        if (theIsReduceLength) {
            byte[] aTmpData = new byte[0];
            final DstSelections aSelections = CasioLib.getInstance().getAirData().getDstInfo().getDstSelections();
            final int aSize = aSelections.getSize();
            for (int aCount = 0; aCount < aSize; aCount++) {
                final byte[] aData = aSelections.getData(aCount);
                // A selection longer than 20 bytes never fits here, so it becomes a chunk of its
                // own after whatever was pending, even when the pending buffer is still empty.
                if (aTmpData.length + aData.length <= 20) {
                    int length = aTmpData.length;
                    // copyOf grows the buffer to the combined length, and arraycopy places the new
                    // bytes after the old end saved in length.
                    aTmpData = Arrays.copyOf(aTmpData, aTmpData.length + aData.length);
                    System.arraycopy(aData, 0, aTmpData, length, aData.length);
                } else {
                    result.add(aTmpData);
                    // The buffer now refers to the selection's own array; a later append replaces
                    // it with a new copy, so the source array is not changed.
                    aTmpData = aData;
                }
                // The final pending buffer is flushed on the last iteration. With no selections
                // the loop never runs and only the rule entries are returned.
                if (aCount == aSize - 1 && aTmpData.length > 0) {
                    result.add(aTmpData);
                }
            }
        }
        return result;
    }

    /**
     * Compares the calendar day of aMillis with today's, both as UTC calendars from
     * TimeCorrectInfo, so a crossing of local midnight that stays inside the same UTC day still
     * counts as today.
     */
    private static boolean isToday(@UseCommonTime final long aMillis) {
        final Calendar aBaseCal = TimeCorrectInfo.getCommonCalendarUTC(aMillis);
        final Calendar aTodayCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // Both day-of-year and year must match: day 100 of last year is not today even though day
        // 100 matches.
        return aBaseCal.get(Calendar.DAY_OF_YEAR) == aTodayCal.get(Calendar.DAY_OF_YEAR)
                && aBaseCal.get(Calendar.YEAR) == aTodayCal.get(Calendar.YEAR);
    }

    /**
     * Build.VERSION_CODES.S is API level 31, Android 12.
     */
    private boolean isMoreThanAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Prepares one run: resets the per-run flags, clears CTS/LTI data held by the WatchInfo,
     * captures the client's services and attaches the shared listeners, takes a wake lock and
     * clears the stored application name. As shown it always returns true.
     */
    private boolean init() {
        mIsClosed = false;
        mIsFinishedWriteSetting = false;
        mIsFinishedNotifiedSetting = false;
        mIsRequestingGetSerial = false;
        getWatchInfo().clearCtsLtiDataOnConnect();

        // Any of these may be null when the watch does not expose the service; listeners are added
        // only to those present, and release() repeats the same null checks.
        mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
        mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioImmediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();

        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        if (mCasioImmediateAlertService != null) {
            mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
        }

        final String aTag = BleConfiguration.class.getSimpleName();
        // The service is used as Context to obtain the PowerManager.
        final PowerManager aPowerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        synchronized (mWakeLockLock) {
            // A partial wake lock keeps the CPU running while the steps proceed; a fresh lock
            // tagged with the class name is made for each run and given the 60 s limit.
            mWakeLock = aPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, aTag);
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
        // Stores null as the application name preference each time a configuration starts.
        CasioLibPrefs.setNameOfApplication(mGattClientService, null);
        return true;
    }

    private boolean isBonded(final int theState) {
        return theState == BluetoothDevice.BOND_BONDED;
    }

    /**
     * New connect, bonding.
     * @param theNewState state
     * @param theOldState state
     */
    public void bondStateChanged(final int theNewState, final int theOldState) {
        // Only NONE to BONDING (60), BONDING to NONE (61) and BONDING to BONDED (62) are forwarded.
        if (theOldState == BluetoothDevice.BOND_NONE && theNewState == BluetoothDevice.BOND_BONDING) {
            mHandler.sendEmptyMessage(60);
        } else if (theOldState == BluetoothDevice.BOND_BONDING && theNewState == BluetoothDevice.BOND_NONE) {
            mHandler.sendEmptyMessage(61);
        } else if (theOldState == BluetoothDevice.BOND_BONDING && theNewState == BluetoothDevice.BOND_BONDED) {
            mHandler.sendEmptyMessage(62);
        }
    }

    /**
     * Request write version information to CWFS VSVF.
     * @param theOffset the DST version to write
     */
    public void requestWriteCwfsVersionInformation(final int theOffset) {
        // Version information is a single byte here; DST_VERSION.setVersion packs theOffset into
        // it, and the byte[] overload performs the write.
        final byte[] value = new byte[1];
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(value, theOffset);
        requestWriteCwfsVersionInformation(value);
    }

    /**
     * Request write version information to CWFS VSVF.
     * @param value the version information to write
     */
    public void requestWriteCwfsVersionInformation(final byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsVersionInformation() value=" + Arrays.toString(value));
        // Fetched from the client at call time, not from the field captured in init().
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing service is not an error: 38 is posted so the sequence goes on as if the
            // write had succeeded.
            mHandler.sendEmptyMessage(38);
            return;
        }

        // One-shot listener: it removes itself on the first version-information write result, so
        // later writes by other code are not routed to this step.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteVersionInformation(int aStatus) {
                service.removeListener(this);
                // Clears the step's pending 999 timeout before reporting either way.
                mHandler.removeMessages(999);
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // On success the WatchInfo takes the client's remote value cache before 38 is
                    // posted.
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mHandler.sendEmptyMessage(38);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }

        });

        service.writeCasioVersionInformation(value);
        // hasMessages(38) is true only if the result was already posted before this line. Then no
        // timeout is armed, because the listener's removeMessages(999) has already run and would
        // not cancel a later one.
        if (!mHandler.hasMessages(38)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Check and update Cwfs data .
     * @param theCwfsData Cwfs data
     * @return true if theCwfsData is updated
     */
    public boolean checkAndUpdateCwfsDf(final byte[] theCwfsData) {
        // Null input, or input shorter than 17 bytes, is left unchanged and reported as not
        // updated.
        if (theCwfsData == null || theCwfsData.length < 17) {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(theCwfsData));
            return false;
        }
        // Snapshot of the original bytes. theCwfsData itself is edited in place, and the return
        // value tells whether any byte changed.
        final byte[] cwfsDf = Arrays.copyOf(theCwfsData, theCwfsData.length);
        final List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
        // The extra-city handling below runs only when the city code in the DST flag reads as the
        // string "APP".
        final boolean isAppDstFlagCityCode = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(theCwfsData));
        CityInfo extraCity = null;
        // Extra-city name stored in WatchInfo; it is compared with CityInfo.toString() to find the
        // matching entry.
        final String cwfsExtraCityStr = getWatchInfo().getWTExtraCity();
        // Each city in the air-data list is visited. Non-extra cities get their summer-time bit
        // written at once at their own city number, using the device type's view of summer time;
        // an extra city is only remembered, and only under "APP" with a matching name, the last
        // match winning.
        for (CityInfo cityInfo : cityInfoList) {
            if (!cityInfo.isExtra(mDeviceType)) {
                RemoteCasioWatchFeaturesService.setDstFlagSummerTime(theCwfsData, cityInfo.getCityNoOnDstFlag(mDeviceType), cityInfo.isSummerTime(mDeviceType));
            } else if (isAppDstFlagCityCode && cityInfo.toString().equals(cwfsExtraCityStr)) {
                // save extraCity info from apData of Cwfs data
                extraCity = cityInfo;
            }
        }
        
        if (isAppDstFlagCityCode) {
            // The UTC city is the fallback for the APP slot.
            final CityInfo utcCityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
            // The remembered extra city is kept only when its time zone, converted by getTimeZone,
            // equals the time zone already held in the DST flag; otherwise, or when none matched,
            // the UTC city is used.
            if (extraCity != null && RemoteCasioWatchFeaturesService.getDstFlagTimeZone(theCwfsData)
                    == RemoteCasioWatchFeaturesService.getTimeZone(extraCity.getTimeZoneString(mDeviceType))) {
                // write DST info of extraCity info to DST of DstFlag
            } else {
                // write DST info of utcCityInfo to DST of DstFlag
                extraCity = utcCityInfo;
            }
            // One more summer-time bit is written, for the chosen city at its own position in the
            // DST flag.
            RemoteCasioWatchFeaturesService.setDstFlagSummerTime(theCwfsData, extraCity.getCityNoOnDstFlag(mDeviceType), extraCity.isSummerTime(mDeviceType));
        }
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsDf before value:" + Arrays.toString(cwfsDf));
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsDf after  value:" + Arrays.toString(theCwfsData));
        
        // Example: if just one city's summer-time bit changed from 0 to 1, the arrays differ and
        // true is returned, so the caller can write the edited bytes back.
        return !Arrays.equals(theCwfsData, cwfsDf);
    }

    /**
     * Check and update Cwfs second basic city info .
     * @param theCwfsSBasic Cwfs second basic city info
     * @return true if theCwfsSBasic is updated
     */
    public boolean checkAndUpdateCwfsSBasic(final byte[] theCwfsSBasic) {
        // Only null is rejected here; length checks are left to the getter and setters called
        // below.
        if (theCwfsSBasic == null) {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
            return false;
        }
        final byte[] cwfsSBasic = Arrays.copyOf(theCwfsSBasic, theCwfsSBasic.length);
        final List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
        // The second basic city code held in the value selects the CityInfo; the first city with
        // that number is taken.
        final int sBasicCityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(theCwfsSBasic);
        CityInfo basicCity = null;
        for (CityInfo cityInfo : cityInfoList) {
            if (cityInfo.getCityNo() == sBasicCityCode) {
                basicCity = cityInfo;
                break;
            }
        }
        // With no matching city the bytes stay as they were and false is returned.
        if (basicCity != null) {
            // The offset field is 0 when summer time is off and 0x01 << 2 = 4 when it is on for
            // this device type.
            int sBasic2ndCityDstOffset = 0x00;
            if (basicCity.isSummerTime(mDeviceType)) {
                sBasic2ndCityDstOffset = 0x01 << 2;
            }
            // The city's time-zone string for this device type, converted by getTimeZone into the
            // form the setter takes.
            int sBasicCityTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(basicCity.getTimeZoneString(mDeviceType));
            RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(theCwfsSBasic, sBasic2ndCityDstOffset);
            RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(theCwfsSBasic, sBasicCityTimeZone);
        }
        
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(cwfsSBasic));
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(theCwfsSBasic));

        // True only when the offset or time-zone write changed at least one byte compared with the
        // snapshot.
        return !Arrays.equals(theCwfsSBasic, cwfsSBasic);
    }

    /**
     * Delete Watch information.
     */
    public void deleteWatchInfo() {
        // Removes the stored WatchInfo of this device through the service.
        mGattClientService.deleteWatchInfo(getWatchInfo());
    }

    /**
     * Reports at most one outcome per call and returns true only for a success report. A closed
     * configuration reports failure with mFailureCause; an open one reports success once both
     * settings are finished and no serial request is pending. Either report then releases the
     * handler thread, listeners and wake lock.
     */
    public boolean notifyOnFinishIfNeeded() {
        boolean isFinished = false;
        boolean isEnded = false;

        // Failure path: onFinish gets false, the cause and the kinds-of-connection value, with a
        // null message.
        if (mIsClosed) {
            isEnded = true;
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
        } else {
            // While either flag is false, or the serial request is running, nothing is reported or
            // released; a later call has to complete the run.
            if (mIsFinishedWriteSetting && mIsFinishedNotifiedSetting) {
                if (!mIsRequestingGetSerial) {
                    isEnded = true;
                    // Success passes mConnectedMessage, set through setConnectedMessage, and
                    // mFailureCause, which may still be UNKNWON.
                    mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
                    isFinished = true;
                }
            }
        }

        // release() runs after onFinish, so the listener is called while the handler thread and
        // the shared listeners are still in place.
        if (isEnded) {
            release();
        }
        Log.d(Log.Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting=" + mIsFinishedWriteSetting + ", NotifiedSetting="+ mIsFinishedNotifiedSetting + ", RequestingGetSerial=" + mIsRequestingGetSerial);
        return isFinished;
    }

    /**
     * Cancels a running configuration without reporting to the listener: the closed flag makes the
     * handler drop every later message, then the handler thread, listeners and wake lock are
     * released as on the finish path.
     */
    public void cancel() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - cancel()");
        mIsClosed = true;
        if (mHandler != null) {
            // Drops queued steps and pending 999 timeouts before the looper is quit; the listener
            // is not called on this path.
            mHandler.removeCallbacksAndMessages(null);
        }
        release();
    }

    private void release() {
        if (mHandler != null) {
            // Looper.quit() discards the messages still queued, delayed ones included, and ends
            // the handler thread; later posts to this handler are not delivered.
            mHandler.getLooper().quit();
        }

        // Each shared listener is removed from the service reference captured in init(), matching
        // the registrations there.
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

        synchronized (mWakeLockLock) {
            // The lock may already have lapsed through its 60 s timeout, or never been made if
            // init() did not run, hence the null and isHeld() checks.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Asks the GATT layer for the low-power connection priority; no handler message is posted.
     */
    public void requestConnectionPriority() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        mConnectWatchClient.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    /**
     * Tells the service that DEX data is wanted for this device, then posts 210 at once;
     * setDEXData is the method that later posts 211 with the bytes.
     */
    public void requestDEXData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetDEXData()");

        mGattClientService.notifyDEXDataRequested(mDevice);
        mHandler.sendEmptyMessage(210);
    }

    /**
     * Fetches the watch serial in the background when the stored WatchInfo has none and its device
     * type needs one; otherwise does nothing. While the request runs, the success report is held
     * back.
     */
    public void requestGetSerialAsync() {
        WatchInfo watchInfo = getWatchInfo();
        // This device type comes from the WatchInfo, not from mDeviceType.
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();

        if (watchInfo.getSerial() == null && deviceType != null && deviceType.isNeedGetSerial()) {
            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
            // Set before the request starts, so a completion check that runs in between cannot
            // report success too early.
            mIsRequestingGetSerial = true;
            mGattClientService.getWatchSerialGetter().request(watchInfo.getDevice(),
            new WatchSerialGetter.OnGetSerialCallback() {
                @Override
                public void onFinish(WatchSerialGetter.GetSerialResponse response) {
                    // The callback may arrive on any thread; posting to the handler keeps the flag
                    // change and the completion check on the configuration thread. The response
                    // itself is not used.
                    BleConfiguration.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
                            BleConfiguration.this.mIsRequestingGetSerial = false;
                            // Re-checks completion: if both settings finished while the serial was
                            // loading, success is reported now.
                            notifyOnFinishIfNeeded();
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the advertise parameter manager. Outcomes: 55 with a copy of the value on success, 999
     * on a failed read, 55 with a null obj when the service is missing, and 999 from the 20 s
     * timeout when nothing answers.
     */
    public void requestReadCwfsAdvertiseParameterManager() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAdvertiseParameterManager()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(55);
            return;
        }
        // One-shot listener: it removes itself on the first advertise-parameter read result.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAdvertiseParameterManager(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsAdvertiseParameterManager value=" + Arrays.toString(value));
                service.removeListener(this);
                // message 999 reports a failed or timed-out step
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The value is copied so the handler gets its own array, unaffected by later
                    // use of the callback's buffer.
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(55, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAdvertiseParameterManager()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        // Issues the GATT read; the result comes back through the listener above.
        service.readCasioAdvertiseParameterManager();

        // The timeout is armed only when the result has not already been posted; otherwise the
        // listener's earlier removeMessages(999) would not cancel it.
        if (!mHandler.hasMessages(55)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the app information and posts 25 whose obj is a Boolean telling whether it matched;
     * the handler decides how to treat a mismatch. A missing service posts 25 with a null obj.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // match is autoboxed to Boolean as the message obj.
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(25, match);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioAppInformation();

        if (!mHandler.hasMessages(25)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the BLE features. 18 carries the callback's array itself, not a copy as most reads
     * here do; a missing service posts 18 with a null obj and a failure posts 999.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(18, value);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioBLEFeatures();

        if (!mHandler.hasMessages(18)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the key-commander destination; 20 carries the String value, while the callback's match
     * flag is not forwarded.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(20, value);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDestinationOfKeyCommander();

        if (!mHandler.hasMessages(20)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the connection parameter manager. 53 carries a copy of the bytes, which
     * updateCwfsConnectionParameterManager edits in place and
     * requestWriteCwfsConnectionParameterManager writes (54).
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(53, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsConnectionParameterManager()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }

            }
        });
        service.readCasioConnectionParameterManager();

        if (!mHandler.hasMessages(53)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the DST flag. 30 carries a copy, which checkAndUpdateCwfsDf edits in place and
     * requestWriteCwfsDf writes (31).
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(30, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDstFlag();

        if (!mHandler.hasMessages(30)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the DST watch-state characteristic and posts 34 with a copy of the bytes; failure or
     * the 20 s timeout gives 999.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(34, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDstWatchState();

        if (!mHandler.hasMessages(34)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

	/**
	 * Reads through a DstWatchStateValuesReader. No service is looked up and no listener is
	 * detached in this method; the reader's callback drives the outcome.
	 */
	public void requestReadCwfsDstWatchStateReader() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchStateReader()");
        // A new reader is made on each call and captured by the callback, so it can be handed to
        // the handler.
        final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + status);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The reader, not a byte array, is the obj of 35; the handler reads the
                    // collected values from it.
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(35, reader);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReader()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        // The 20 s 999 is armed here too, and the reader's callback clears it on either outcome.
        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow as requestReadCwfsDstWatchStateReader but with the QW3599 reader; both answer with
     * 35, so the obj's class is the only difference the handler sees.
     */
    public void requestReadCwfsDstWatchStateReaderOnQW3599() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnQW3599()");
        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader = new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.requestReadCwfsDstWatchStateReaderOnQW3599 status=" + status);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(35, reader);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnQW3599()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * Same flow again with the WT2City reader, also answering with 35 and the reader object as
     * obj.
     */
    public void requestReadCwfsDstWatchStateReaderOnWT2City() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnWT2City()");
        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader = new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int status) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchStateValues status=" + status);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(35, reader);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnWT2City()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the KisyuDataInformation characteristic and posts 44 with a copy; a missing service
     * posts 44 with a null obj.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(44, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsKisyuDataInformation()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioKisyuDataInformation();

        if (!mHandler.hasMessages(44)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the location indicator; 41 carries the command as an Integer. Status is compared with
     * 0x00, the value of GATT_SUCCESS.
     */
    public void requestReadCwfsLi() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsLi()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(41);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadLocationIndicator(final int status, final int command) {
                Log.d(tag, "onReadDstFlag command=" + command);
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(41, Integer.valueOf(command));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsLi()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioLocationIndicator();

        if (!mHandler.hasMessages(41))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the mission log and posts 50 with a copy of the bytes, 999 on failure or after 20 s.
     */
    public void requestReadCwfsMissionLog() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsMissionLog()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(50);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadMissionLog(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsMissionLog value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(50, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsMissionLog()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioMissionLog();

        if (!mHandler.hasMessages(50))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the module id and posts 43 with a copy. The handler base constructor blanks the
     * display copy of this value for paired watches.
     */
    public void requestReadCwfsModuleId() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsModuleId()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(43);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadModuleId(final int status, final byte[] value) {
                Log.d(tag, "onReadModuleId value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(43, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadModuleId()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioModuleId();

        if (!mHandler.hasMessages(43))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the QX code and posts 58 with a copy; a missing service skips the step with 58 and a
     * null obj.
     */
    public void requestReadCwfsQxCode() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsQxCode()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(58);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadQxCode(final int status, final byte[] value) {
                Log.d(tag, "onReadQxCode value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(58, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadQxCode()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioQxCode();

        if (!mHandler.hasMessages(58))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the ALM setting; 15 carries the callback's array without copying.
     */
    public void requestReadCwfsSALM() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSALM()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(15);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(final int status, final byte[] value) {
                Log.d(tag, "onReadSettingForALM value=" + value);
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(15, value);
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSALM()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForALM();

        if (!mHandler.hasMessages(15))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the Setting for BLE, with the shorter 10 s timeout; 5 carries a copy that
     * updateCwfsSBLE can edit before requestWriteCwfsSBLE writes it.
     */
    public void requestReadCwfsSBLE() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSBLE()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(5);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(final int status, final byte[] value, final boolean isJustBond) {
                Log.d(tag, "onReadSettingForBLE value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(5, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    // A failed read is tolerated when isJustBond is false: 5 is posted with a null
                    // obj. Only when isJustBond is true does the failure become 999.
                    if (!isJustBond) {
                        service.removeListener(this);
                        BleConfiguration.this.mHandler.sendEmptyMessage(5);
                    } else {
                        Log.w(tag, "config is failed. in requestReadCwfsSBLE()");
                        BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    }
                }
            }
        });

        service.readCasioSettingForBLE();

        if (!mHandler.hasMessages(5))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);

    }

    /**
     * Reads the basic setting; 32 carries a copy. With aForceSuccess true a failed read still
     * posts 32, with a null obj, so the sequence goes on without the value.
     */
    public void requestReadCwfsSBasic(final boolean aForceSuccess) {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSBasic()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(32);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(final int status, final byte[] value) {
                Log.d(tag, "onReadSettingForBasic value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(32, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSBasic()");
                    // aForceSuccess picks between skipping on with 32 and failing with 999.
                    BleConfiguration.this.mHandler.sendEmptyMessage(aForceSuccess ? 32 : 999);
                }
            }
        });

        service.readCasioSettingForBasic();

        if (!mHandler.hasMessages(32))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the mode-customize setting and posts 51 with a copy, 999 on failure or after 20 s.
     */
    public void requestReadCwfsSModeCustomize() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(51);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(51, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize();

        if (!mHandler.hasMessages(51))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the second mode-customize setting and posts 57 with a copy.
     */
    public void requestReadCwfsSModeCustomize2() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize2()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(57);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize2(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize2 value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(57, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize2()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize2();

        if (!mHandler.hasMessages(57))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the third mode-customize setting and posts 59 with a copy.
     */
    public void requestReadCwfsSModeCustomize3() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize3()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(59);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize3(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize3 value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(59, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize3()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize3();

        if (!mHandler.hasMessages(59))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the STW connection parameter; 48 carries a copy that updateCwfsSTWConnectionParameter
     * can overwrite before requestWriteCwfsSSTWConnectionParameter writes it (49).
     */
    public void requestReadCwfsSSTWConnectionParameter() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSSTWConnectionParameter()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(48);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTWConnectionParameter(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSSTWConnectionParameter value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(48, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForSTWConnectionParameter();

        if (!mHandler.hasMessages(48))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the STW control characteristic and posts 47 with a copy.
     */
    public void requestReadCwfsSTWControl() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSTWControl()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(47);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSTWControl(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSTWControl value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(47, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSTWControl()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSTWControl();

        if (!mHandler.hasMessages(47))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads version information; on success the WatchInfo takes the client's remote value cache,
     * then 37 carries a copy of the bytes.
     */
    public void requestReadCwfsVersionInformation() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsVersionInformation()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(37);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(final int status, final byte[] value) {
                Log.d(tag, "onReadVersionInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    BleConfiguration.this.getWatchInfo().setRemoteValueCache(BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(37, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsVersionInformation()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioVersionInformation();

        if (!mHandler.hasMessages(37))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the watch condition and posts 46 with a copy.
     */
    public void requestReadCwfsWatchCondition() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsWatchCondition()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(46);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(final int status, final byte[] value) {
                Log.d(tag, "onReadWatchCondition value=" + Arrays.toString(value));
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == 0x00) {
                    final Message message = BleConfiguration.this.mHandler.obtainMessage(46, Arrays.copyOf(value, value.length));
                    BleConfiguration.this.mHandler.sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadWatchCondition()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioWatchCondition();

        if (!mHandler.hasMessages(46))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the watch name; 23 carries the String.
     */
    public void requestReadCwfsWn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(23);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchName(int status, String value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + value);
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(23, value);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

            }
        });
        service.readCasioWatchName();
        if (!mHandler.hasMessages(23)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the GAP device name through the GAP service listener, with the 10 s timeout; 3 carries
     * the name String.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (result == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(3, deviceName);
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadGapsDn()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readDeviceName();
        if (!mHandler.hasMessages(3)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);
        }
    }

    /**
     * Reads the Tx power level; 27 carries no payload, since the callback only reports status.
     */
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
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleConfiguration.this.mHandler.sendEmptyMessage(27);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadTpsTpl()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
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
        // Devices without this need, or with an unknown type, skip straight to 204.
        if (mDeviceType != null && mDeviceType.isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
            WatchInfo info = getWatchInfo();
            // The time of the stored step-count data and the cached characteristic value both come
            // from the WatchInfo.
            final long dataTime = info.getTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME);
            byte[] rewriteStepCountDataValue = info.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA);
            Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime=" + dataTime + ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));

            // Both times are placed in the default time zone from TimeCorrectInfo and cut to
            // midnight below, so the difference counts calendar days, not 24-hour spans.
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

            // Rounding absorbs 23- or 25-hour days: across a one-hour clock change the midnights
            // are 23 h apart, 82,800,000 / 86,400,000 ≈ 0.96, which rounds to 1. Data stamped
            // yesterday 23:00 and checked today 01:00 likewise gives 1.
            final int shiftDays = (int) Math.round((currentCalendar.getTimeInMillis() - dataTimeCalendar.getTimeInMillis()) / (double) ONE_DAY_MILLIS);
            // The cached value is shifted by that number of days before being written back.
            rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(rewriteStepCountDataValue, shiftDays);
            Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() shiftDays=" + shiftDays + ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            // The service check comes after the computation; a missing service skips the write
            // with 204.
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
                    // One-shot: detaches and clears the step's 999 before reporting 204 or 999.
                    service.removeListener(this);
                    BleConfiguration.this.mHandler.removeMessages(999);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BleConfiguration.this.mHandler.sendEmptyMessage(204);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReturnRewriteStepCountData()");
                        BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    }
                }
            });
            service.writeCasioRewriteStepCountData(rewriteStepCountDataValue);
            if (!mHandler.hasMessages(204)) {
                mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
            }
        } else {
            // Every skip path reports 204, so the handler moves on.
            mHandler.sendEmptyMessage(204);
        }
    }

    public void requestReturnTideDataAppSetting(final byte[] tideSettingsValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting()");
        if (mDeviceType != null && mDeviceType.isEnableTideData()) {
            Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() tideSettingsValue=" + CasioLibUtil.toHexString(tideSettingsValue));

            // Only data number 4 leads to a write; any other number posts 205 at once.
            int dataNo = RemoteCasioWatchFeaturesService.getTideDataDataNoOnTideSettings(tideSettingsValue);
            if (dataNo == 4) {
                // 書き戻しの前に待機する
                SystemClock.sleep(2000);
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting() wait 2000ms is finished.");

                // The harbor id is read from the settings value, and the app settings are the
                // value minus its first byte: for 10 input bytes, bytes 1 to 9.
                final int harborsId = RemoteCasioWatchFeaturesService.getTideDataAppHarborsIdOnTideSettings(tideSettingsValue);
                byte[] appTideSettingsValue = Arrays.copyOfRange(tideSettingsValue, 1, tideSettingsValue.length);
                // No handler timeout is armed; 205 comes only from this finish callback, whose
                // success flag is logged but not used.
                new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeTideData(harborsId, appTideSettingsValue, true, new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean isSuccess) {
                        Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() onFinish success=" + isSuccess + ", harborsId=" + harborsId);
                        BleConfiguration.this.mHandler.sendEmptyMessage(205);

                    }
                });
            } else {
                mHandler.sendEmptyMessage(205);
            }
        } else {
            mHandler.sendEmptyMessage(205);
        }
    }

    /**
     * Sends the DST data through the local GATT server's features service as convoy data; 100 on
     * success, 999 on failure.
     */
    public void requestSendDstData(final boolean hasDstSelectionData) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData=" + hasDstSelectionData);
        final GattServerService gattServerService = mGattClientService.getGattServerService();
        if (gattServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
            // Without the server service, 100 is posted and nothing is sent.
            mHandler.sendEmptyMessage(100);
            return;
        }
        WatchFeaturesService watchFeaturesService = gattServerService.getWatchFeaturesService();
        if (watchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(100);
            return;
        }
        // hasDstSelectionData decides whether the packed selection chunks follow the rule entries.
        List<byte[]> dataList = getDstData(hasDstSelectionData);

        // Type byte 2 and the list go to this device. No 999 is armed here, so the step ends only
        // through this callback.
        watchFeaturesService.sendConvoyData(mDevice, (byte) 2, dataList, new WatchFeaturesService.ISendConvoyDataListener() {
            @Override
            public void onSendConvoyData(boolean isSuccess) {
                if (isSuccess) {
                    BleConfiguration.this.mHandler.sendEmptyMessage(100);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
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
        // A per-device preference keyed by address chooses between server-driven correction and a
        // direct sensor write.
        boolean useAutoCorrectAltimeter = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());
        Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter useAutoCorrectAltimeter=" + useAutoCorrectAltimeter);
        if (useAutoCorrectAltimeter) {
            // Server path: 52 follows the correction whether it succeeded or not, with no timeout
            // of its own.
            locationAndHeightServer.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean isSuccess) {
                    Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter success=" + isSuccess);
                    BleConfiguration.this.mHandler.sendEmptyMessage(52);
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
                    BleConfiguration.this.mHandler.removeMessages(999);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // On success the WatchInfo takes the client's remote value cache before
                        // 52.
                        getWatchInfo().setRemoteValueCache(BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
                        BleConfiguration.this.mHandler.sendEmptyMessage(52);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
                        BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    }
                }
            });
            // Direct path writes the altimeter correction value built from (byte) 1 and 0, then
            // waits for onWriteCorrectSensor or the 20 s timeout.
            service.writeCasioCorrectSensor(RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter((byte) 1, 0));
            if (!mHandler.hasMessages(52)) {
                mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Starts an altitude transfer on the convoy receive server with the ABORT timeout type; no
     * handler timeout is armed, and 106 with the result String ends the step.
     */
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
                // The listener detaches itself before posting, so later transfers on the same
                // server are not routed here.
                Message msg = BleConfiguration.this.mHandler.obtainMessage(106, altitudeDataTrans);
                BleConfiguration.this.mHandler.sendMessage(msg);
            }
        });

        // 高度取得のConvoy送信開始
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Writes the CEP watch data; 104 follows whatever the result.
     */
    public void requestTransCEPData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() start.");
        // CEPデータを時計へ書き込む
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean isSucceeded) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() finish.");
                BleConfiguration.this.mHandler.sendEmptyMessage(104);
            }
        }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
    }

    /**
     * Starts a DIVE_V2 transfer; 302 carries the result String, and a missing server posts 302 at
     * once.
     */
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
                Message msg = BleConfiguration.this.mHandler.obtainMessage(302, diveDataV2Trans);
                BleConfiguration.this.mHandler.sendMessage(msg);
            }
        });

        // ダイブデータの受信
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE_V2, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Starts a transfer of the caller's exercise data type; 103 carries the result String.
     */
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
                Message msg = BleConfiguration.this.mHandler.obtainMessage(103, exerciseDataTrans);
                BleConfiguration.this.mHandler.sendMessage(msg);
            }
        });

        // 運動データの受信
        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Starts a FISH transfer; 301 carries the result String.
     */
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
                Message msg = BleConfiguration.this.mHandler.obtainMessage(301, fishDataTrans);
                BleConfiguration.this.mHandler.sendMessage(msg);
            }
        });

        // フィッシュデータの受信
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.FISH, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Fetches analytics data, at most once per UTC day unless force is true; 102 ends the step on
     * every path, carrying the data or nothing.
     */
    public void requestTransGoogleAnalyticsData(final ConvoyDataReceiveServer.TimeOutType type, final boolean force) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + type + ", force=" + force);
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // Once-a-day guard: unless forced, a transfer already stamped on today's UTC date posts
        // 102 without data.
        if (!force && isToday(getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay())) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // The device type supplies the transfer's data type below, so without it the step is
        // skipped.
        if (mDeviceType == null) {
            Log.w(Log.Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // Callback設定
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {    // ConvoyDataReceiveServer Callback(Google Analyticsデータ転送完了)の設定
            @Override
            public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo googleAnalyticsDataTrans) {
                server.removeListener(this);
                // A null result still posts 102, with a null obj; only non-null data updates the
                // WatchInfo.
                if (googleAnalyticsDataTrans != null) {
                    WatchInfo watchInfo = getWatchInfo();
                    // Status data is merged with the kinds-of-connection value and the
                    // new-connection flag.
                    googleAnalyticsDataTrans.updateWatchStatusData(BleConfiguration.this.mGattClientService, watchInfo,
                            BleConfiguration.this.getWfsBlefKindsOfConnection(), BleConfiguration.this.mIsNewConnect);
                    // Only automatic runs stamp the once-a-day time, so a forced run does not
                    // block the next automatic one.
                    if (!force) {
                        watchInfo.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
                        BleConfiguration.this.mGattClientService.updateWatchInfo(watchInfo);
                    }
                }
                Message msg = BleConfiguration.this.mHandler.obtainMessage(102, googleAnalyticsDataTrans);
                BleConfiguration.this.mHandler.sendMessage(msg);
            }
        });

        // Google Analyticsデータ transmission request送信
        // The data type comes from the device type. The caller's TimeOutType decides how the
        // server handles a timeout.
        server.startDataTransfer(mDeviceType.getGoogleAnalyticsDataType(), type);
    }

    /**
     * ログ・ポイントメモリ転送要求命令を送信します。
     * ログを獲得できた後、引数によっては日時情報を更新します。
     *
     * @param aForce true の場合、自動更新の設定を無視して実行する
     */
    public void requestTransLogAndPointMemoryData(final boolean aForce) {
        // Every exit of this method ends the step with 105, whether skipped by preference, skipped
        // as already done today, or finished by the receiver with any result.
        Log.d(Tag.BLUETOOTH, "configuration - requestTransLogAndPointMemoryData() start. force=" + aForce);
        if (!aForce) {
            // ログ・ポイントメモリ自動獲得設定が無効なら無視
            if (!CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService)) {
                Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, setting is disable.");
                this.mHandler.sendEmptyMessage(105);
                return;
            }

            // 自動要求なら、前回の自動取得日が今日でなければ取得する
            final WatchInfo w = this.getWatchInfo();
            // Stored time of the last automatic fetch; if it falls on today's UTC date the step
            // ends with 105.
            final long previousTime = w.getTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO);
            final boolean todaySync = isToday(previousTime);
            if (todaySync) {
                Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, requested on same day.");
                this.mHandler.sendEmptyMessage(105);
                return;
            }
        }
        // The receiver reports through its own IOnFinishListener; its success flag only controls
        // the time stamp.
        final WatchDataForLogReceiver watchDataForLogReceiver = new WatchDataForLogReceiver(mGattClientService, this.mConnectWatchClient,
                new WatchDataForLogReceiver.IOnFinishListener() {
                    @Override
                    public void onFinish(final boolean aSuccess) {
                        Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter() finish. success=" + aSuccess);
                        if (aSuccess && !aForce) {
                            // 成功 && 自動要求なら、日時情報の更新
                            final WatchInfo w = getWatchInfo();
                            // アプリ側の時間で更新する
                            w.setTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
                            BleConfiguration.this.mGattClientService.updateWatchInfo(w);
                        }
                        BleConfiguration.this.mHandler.sendEmptyMessage(105);
                    }
                }, true);
        // Starts the load; this method returns before it finishes.
        watchDataForLogReceiver.loadLogAndPointMemory();
    }

    /**
     * スプリットタイムデータ受信サーバを起動し、時計からスプリットデータを転送要求します。
     *
     * @param tType スプリットデータ転送種類
     */
    public void requestTransSplitData(final ConvoyDataReceiveServer.DataType tType) {
        // Starts a split-data transfer of the given type with the ABORT timeout type; 213 carries
        // the result String, and a missing server posts 213 at once.
        Log.d(Tag.BLUETOOTH, "configuration - requestTransSplitData() dataType=" + tType);

        final ConvoyDataReceiveServer server = this.mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            this.mHandler.sendEmptyMessage(213);
            return;
        }

        // One-shot listener that detaches before forwarding the result.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishSplitDataTrans(final String result) {
                server.removeListener(this);

                final Message m = BleConfiguration.this.mHandler.obtainMessage(213, result);
                BleConfiguration.this.mHandler.sendMessage(m);
            }
        });

        server.startDataTransfer(tType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * エアデータの更新を行います。
     *
     * @param currentMode 接続の種類
     */
    public void requestWriteAirData(final int currentMode) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteAirData() kindsOfConnection=" + currentMode);
        // The air-data sequence gets the service, client, device type and kinds-of-connection
        // value; 108 follows its finish whatever the outcome.
        final BleConfigurationAirDataSequence impl = new BleConfigurationAirDataSequence(mGattClientService, this.mConnectWatchClient, this.mDeviceType, currentMode,
                new BleConfigurationAirDataSequence.ISequenceCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        // 成功フラグは無視して、次の処理を呼び出す
                        BleConfiguration.this.mHandler.sendEmptyMessage(108);
                    }
                });
        // Starts the update; this method returns at once.
        impl.updateAirData();
    }

    /**
     * CASIO Alert Notification Service の Control Pointディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Indication)
     */
    public void requestWriteCansAncpCcc(final boolean enable) {
        // Enables or disables the alert-notification control point indication; 9 on completion,
        // 999 only for a finished failure or the 20 s timeout.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable=" + enable);
        final RemoteCasioAlertNotificationService service = this.mConnectWatchClient.getCasioAlertNotificationService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
            this.mHandler.sendEmptyMessage(9);
            return;
        }

        // Per-call listener, added before the write and detached on its first result.
        final RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener listener = new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {
            @Override
            public void onWriteAlertNotificationControlPointCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                // A non-success status fails the step only when aIsDone is true; otherwise 9 is
                // posted.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(9);
            }
        };
        service.addListener(listener);

        service.writeEnabledAlertNotificationControlPointIndication(enable);
        if (!this.mHandler.hasMessages(9)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 現在時刻を書き込みます。
     */
    public void requestWriteCctsCt() {
        // Writes the current time through BleConfigurationServer. This listener only clears the
        // timeout; the shared listener from init() posts 200, 998 or 999.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        // The server performs the write; a missing server or service skips the step with 200.
        final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (bleConfigurationServer == null) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener listener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus="
                        + aStatus);
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                // A failure is only logged here; the outcome message comes from the shared
                // listener.
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                }
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                // ここにくる想定はない
            }
        };
        service.addListener(listener);

        // Issued through the server, not directly on the remote service.
        bleConfigurationServer.requestWriteCctsCt();
        if (!this.mHandler.hasMessages(200)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 現在時刻を書き込みます。<br>
     * 応答が来なければ、1秒後に書き込み完了として扱います。
     */
    public void requestWriteCctsCtNoWaitResponse() {
        // Like requestWriteCctsCt, but if no write result arrives within 1000 ms the write is
        // treated as successful.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (bleConfigurationServer == null) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        // 応答が来なければ1秒後に書き込み完了として次の処理に移行する
        final WriteCctsCtNoWaitResponseCallbackTask task = new WriteCctsCtNoWaitResponseCallbackTask() {
            // The task is both the current-time listener and the fallback Runnable, so one object
            // can be registered, posted and cancelled.
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                Log.d(Tag.BLUETOOTH,
                        "WAC-11630 BleConfiguration.WriteCctsCtNoWaitResponseCallbackTask#onWriteCurrentTime() aStatus=" + aStatus);
                service.removeListener(this);
                // A real result cancels the fallback; the shared listener handles that same result
                // and posts the outcome.
                BleConfiguration.this.mHandler.removeCallbacks(this);
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                // ここにくる想定はない
            }

            @Override
            public void run() {
                // Fallback after 1 s: the listener is detached so a late result cannot cancel
                // anything.
                service.removeListener(this);

                final BluetoothGattWrapper gatt = BleConfiguration.this.mConnectWatchClient.getBluetoothGatt();
                if (gatt != null) {
                    gatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                }

                // Feeds a synthetic success into the shared listener, which posts 200.
                BleConfiguration.this.mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
            }
        };

        service.addListener(task);

        bleConfigurationServer.requestWriteCctsCt();
        if (!this.mHandler.hasMessages(200)) {
            // The fallback is posted only when 200 is not already queued.
            this.mHandler.postDelayed(task, 1000);
        }
    }

    /**
     * Local Time Informationの設定を書き込みます。
     */
    public void requestWriteCctsLti() {
        // Writes local time information; 17 on success, 999 on failure or after 20 s.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(17);
            return;
        }

        // Per-call listener; current-time results are left to the shared listener.
        final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener listener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                // 何もしない
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                service.removeListener(this);

                BleConfiguration.this.mHandler.removeMessages(999);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    BleConfiguration.this.mHandler.sendEmptyMessage(17);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        };
        service.addListener(listener);

        service.writeLocalTimeInformation();
        if (!this.mHandler.hasMessages(17)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Immediate Alert Service の Alert Levelのnotificationディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCiasAlCcc(final boolean enable) {
        // Enables or disables the immediate-alert level notification; 8 on completion.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable=" + enable);
        final RemoteCasioImmediateAlertService service = this.mConnectWatchClient.getCasioImmediateAlertService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Find Me Service.");
            this.mHandler.sendEmptyMessage(8);
            return;
        }

        final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener listener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
            @Override
            public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteAlertLevelCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                // As with the other CCC writes, only a failed and done write posts 999.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(8);
            }
        };
        service.addListener(listener);

        service.writeEnabledAlertLevelNotification(enable);
        if (!this.mHandler.hasMessages(8)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * コンフィグレーションパラメータの書き込み処理を呼び出します。
     */
    public void requestWriteConfigParameter() {
        // Writes the configuration parameters as convoy data; 303 follows whatever the result.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
        ConfigParameterWriter.write(mGattClientService, mConnectWatchClient, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(final boolean aIsWritten) {
                // 成功フラグは無視して、次の処理を呼び出す
                BleConfiguration.this.mHandler.sendEmptyMessage(303);
            }
        });
    }

    /**
     * CASIO Phone Alert Status Service の Ringer Control Pointディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCpassRcpCcc(final boolean enable) {
        // Enables or disables the ringer control point notification; 10 on completion.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable=" + enable);
        final RemoteCasioPhoneAlertStatusService service = this.mConnectWatchClient.getCasioPhoneAlertStatusService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
            this.mHandler.sendEmptyMessage(10);
            return;
        }

        final RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener listener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
            @Override
            public void onChangedRingerControlPoint(final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteRingerControlPointCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(10);
            }
        };
        service.addListener(listener);

        service.writeEnabledRingerControlPointNotification(enable);
        if (!this.mHandler.hasMessages(10)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Current Time Manager を読み込み、時刻合わせの結果を待ちます。
     *
     * @param aUpdateSetTimeOnCannotUpdate 時刻合わせ不可だった場合に、最終時刻設定日時を更新するかどうか<br>
     * false = 更新しない<br>
     * true = 更新する
     */
    public void requestWriteCurrentTimeManagerTimeUpdate(final boolean aUpdateSetTimeOnCannotUpdate) {
        // Reads the current-time manager and waits for the time-adjustment server's update result;
        // 203 on SUCCESS or CANNOT_UPDATE.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCurrentTimeManagerTimeUpdate()");
        final RemoteCasioWatchFeaturesService service = this.mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            this.mHandler.sendEmptyMessage(203);
            return;
        }

        final TimeAdjustmentServerForAlwaysConnect server = this.mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (server == null) {
            // A missing time-adjustment server fails the step with 999, unlike a missing service,
            // which skips it with 203.
            Log.d(Tag.BLUETOOTH, "not found TimeAdjustmentServerForAlwaysConnect.");
            this.mHandler.sendEmptyMessage(999);
            return;
        }

        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadCurrentTimeManager(final int aStatus, final byte aCurrent) {
                Log.d(Tag.BLUETOOTH, "onReadCurrentTimeManager command=" + aCurrent);
                service.removeListener(this);
                // The read listener only reports failure; a successful read posts nothing, and
                // progress comes from the update-time listener.
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }
            }
        };

        final TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener updateTimeListener = new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {

            @Override
            public void onUpdateTime(final boolean aIsTimeout, final UpdateTimeResult aResult) {
                // Timeout notifications are ignored and leave the listener registered, so it keeps
                // waiting for a result.
                if (aIsTimeout) {
                    return;
                }
                Log.d(Tag.BLUETOOTH, "requestWriteCurrentTimeManagerTimeUpdate() onUpdateTime result=" + aResult +
                        ", updateSetTimeOnCannotUpdate=" + aUpdateSetTimeOnCannotUpdate);
                server.removeOnUpdateTimeListener(this);
                // With aUpdateSetTimeOnCannotUpdate true, CANNOT_UPDATE still stores now as the
                // latest set time and persists the WatchInfo.
                if (aUpdateSetTimeOnCannotUpdate &&
                        aResult == UpdateTimeResult.CANNOT_UPDATE) {
                    // 時刻合わせ試行の結果、時刻合わせ不可だった場合の処理
                    final WatchInfo w = getWatchInfo();
                    w.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());
                    BleConfiguration.this.mGattClientService.updateWatchInfo(w);
                }

                // Results other than SUCCESS and CANNOT_UPDATE fail the step.
                if (aResult != UpdateTimeResult.SUCCESS &&
                        aResult != UpdateTimeResult.CANNOT_UPDATE) {
                    // 成功・時刻合わせ不可以外は失敗扱い
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(203);
            }

            @Override
            public void onModifiedWatchStatus(final boolean aChanged, final boolean aConnectionRequired) {
                // 何もしない
            }

            @Override
            public void onReadWatchConditionAfterUpdateTime() {
                // 何もしない
            }
        };

        // Both listeners are in place before readCasioCurrentTimeManager is called.
        server.addOnUpdateTimeListener(updateTimeListener);
        service.addListener(listener);

        service.readCasioCurrentTimeManager();
        // No 999 timeout is armed in this method; the step ends when one of the two listeners
        // posts.
        this.mHandler.hasMessages(203);
    }

    /**
     * CASIO Virtual Server Service の CASIO_A_NOT_COMPLETE_SETTING_NOTIFY ディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCvssANotComSetNotCcc(final boolean enable) {
        // Enables or disables the complete-setting notification on the virtual server; 14 on
        // completion.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + enable);
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(14);
            return;
        }

        // Per-call listener; the other virtual-server callbacks are ignored here, while the shared
        // listener from init() still receives them.
        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(14);
            }
        };
        service.addListener(listener);

        service.writeEnabledCasioANotComSetNotNotification(enable);
        if (!this.mHandler.hasMessages(14)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Virtual Server Service の CASIO_A_NOT_WATCH_REQUEST_NOTIFICATION ディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCvssANotWReqNotCcc(final boolean enable) {
        // Enables or disables the watch request notification; 13 on completion.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + enable);
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(13);
            return;
        }

        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                    return;
                }

                BleConfiguration.this.mHandler.sendEmptyMessage(13);
            }
        };
        service.addListener(listener);

        service.writeEnabledCasioANotWReqNotNotification(enable);
        if (!this.mHandler.hasMessages(13)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Virtual Server Service の Virtual Server Featureへの書き込み
     */
    public void requestWriteCvssCvsf() {
        // Writes the virtual server feature; 16 on success. The shared listener from init() also
        // sees this result and posts 202 or 999.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(16);
            return;
        }

        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    BleConfiguration.this.mHandler.sendEmptyMessage(16);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }
            }
        };
        service.addListener(listener);

        service.writeCasioVirtualServerFeature();
        if (!this.mHandler.hasMessages(16)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Joins the current-time listener and Runnable, so the same object can be added as a listener,
     * posted with a delay and removed with removeCallbacks.
     */
    public interface WriteCctsCtNoWaitResponseCallbackTask extends
            RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {
    }

    /**
     * ADV_CFG_MNGの設定
     *
     * @param value 書き込む値
     */
    public void requestWriteCwfsAdvertiseParameterManager(byte[] value) {
        // Writes the advertise parameter manager, typically bytes prepared by
        // updateCwfsAdvertiseParameterManager; 56 on success after caching the remote values.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAdvertiseParameterManager() "
                + "value=" + Arrays.toString(value));

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(56);
            return;
        }

        // リスナを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()  {
            @Override
            public void onWriteAdvertiseParameterManager(final int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);
                // Status 0 equals GATT_SUCCESS.
                if (status == 0) {
                    getWatchInfo().setRemoteValueCache(BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(56);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAdvertiseParameterManager()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioAdvertiseParameterManager(value);

        if (!mHandler.hasMessages(
                56)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * All Features の通知指示 (CCC) の設定
     *
     * @param enable true;有効
     */
    public void requestWriteCwfsAfCcc(boolean enable) {
        // Enables or disables the all-features notification; 39 on success.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(39);
            return;
        }

        // Listenerを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAllFeaturesCcc(final int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(39);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        final int state;
        // From API 31 reading the bond state needs BLUETOOTH_CONNECT; without it the state is
        // taken as BOND_NONE.
        if (Build.VERSION.SDK_INT >= 31) {
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                state = BluetoothDevice.BOND_NONE;
            } else {
                state = mConnectWatchClient.getDevice().getBondState();
            }
        } else {
            state = mConnectWatchClient.getDevice().getBondState();
        }
        // On Android 12 or later, for device types with the air-data firmware flag checked here,
        // the write happens only when bonded; otherwise nothing is written and the step ends
        // through the 20 s 999.
        if (isMoreThanAndroid12() &&
                service.getDeviceType().isUseNordicBleFirmAirData()) {
            if (isBonded(state)) {
                service.writeEnabledAllFeaturesNotification(enable);
            }
        } else {
            service.writeEnabledAllFeaturesNotification(enable);
        }

        if (!mHandler.hasMessages(
                39)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the app information; 26 on success.
     */
    public void requestWriteCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(26);
            return;
        }

        // Listenerを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAppInformation(final int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(26);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioAppInformation();

        if (!mHandler.hasMessages(
                26)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Destination of Key Commander の設定
     *
     * @param key 転送先
     * @return CASIO Watch Features Service が無い場合は false
     */
    public boolean requestWriteCwfsCdkc(String key) {
        // Writes the key-commander destination; 21 on completion. Returns false only when the
        // service is missing, after posting 21.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    21);
            return false;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommander(final int status, final boolean enabled) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);

                // A non-success status still counts as done when enabled is false; only a failed
                // write with enabled true posts 999.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    21);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });

        service.writeCasioDestinationOfKeyCommander(key, false);

        if (!mHandler.hasMessages(
                21)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
        // true means the write was started; the result still arrives as 21 or 999.
        return true;
    }

    /**
     * Destination of Key Commander の通知指示 (CCC) の設定
     *
     * @param enable true;有効
     */
    public void requestWriteCwfsCdkcCcc(boolean enable) {
        // Enables or disables the key-commander indication; 22 on completion, with the same
        // enabled-based rule as the key-commander write.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    22);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommanderCcc(
                    final int status, final boolean enabled) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(999);

                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    22);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioDestinationOfKeyCommanderIndication(enable);

        if (!mHandler.hasMessages(
                22)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the connection parameter manager; 54 on success after caching the remote values.
     */
    public void requestWriteCwfsConnectionParameterManager(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsConnectionParameterManager()"
                + " value=" + Arrays.toString(value));

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    54);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteConnectionParameterManager(int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                if (status == 0) {
                    getWatchInfo().setRemoteValueCache(BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    54);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsConnectionParameterManager()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioConnectionParameterManager(value);

        if (!mHandler.hasMessages(
                54)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the DST flag, typically edited by checkAndUpdateCwfsDf; 31 on success.
     */
    public void requestWriteCwfsDf(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    31);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    31);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioDstFlag(value);

        if (!mHandler.hasMessages(31)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 指定のDSTフラグの設定(DST_WT_STATE)
     * See {@link DstWatchStateValuesCreator}
     * @param values DST Wt状態
     */
    public void requestWriteCwfsDstWatchStateValues(final DstWatchStateValuesCreator.DstWatchStateValues values) {
        // Writes DST watch-state values through BleConfigurationServer and the values object; 36
        // with a Boolean on success. Null values or a missing server fail at once with 999.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");

        if (values == null) {
            Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        BleConfigurationServer service =
                mConnectWatchClient.getBleConfigurationServer();
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        // Unless the values report an automatic HT state, the server's current-time DST is set
        // from them first; the HT DST-on flag is copied in either case.
        if (!values.isDstStateHTAuto()) {
            service.setCurrentTimeDst(values.isDstStateHTDstOn());
        }
        service.setDstStateHTDstOn(values.isDstStateHTDstOn());
        values.requestWriteWfs(mConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int status) {
                BleConfiguration.this.mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // 36 carries the DST-on flag as a Boolean.
                    Message msg = BleConfiguration.this.mHandler.obtainMessage(
                            36, values.isDstStateHTDstOn());
                    BleConfiguration.this.mHandler.sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(999);
                }

            }
        });

        // ここではタイムアウトを設定しない
        mHandler.hasMessages(36);
    }

    /**
     * Writes the leap-second information from the air data; 45 on success after caching the remote
     * values.
     */
    public void requestWriteCwfsLeapSecondInformation() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsLeapSecondInformation()");

        // Skipped only for a known device type that does not use leap seconds; a null device type
        // proceeds.
        if (mDeviceType != null && !mDeviceType.isUseLeapSecond()) {
            // 閏秒が未対応のデバイスの場合は、書き込みを行わずに完了とする
            Log.d(Log.Tag.BLUETOOTH, "setting of leap second is unnecessary on this device.");
            mHandler.sendEmptyMessage(45);
            return;
        }

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    45);
            return;
        }

        LeapSecond leapSecond =
                CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLeapSecondInformation(int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                if (status == 0) {
                    getWatchInfo().setRemoteValueCache(BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    45);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        // The five values come from the air data's LeapSecond: current, next, and the year, month
        // and day of the next update.
        service.writeLeapSecondInformation(
                leapSecond.getCurrentLeapSecond(),
                leapSecond.getNextLeapSecond(),
                leapSecond.getNextUpdateYear(),
                leapSecond.getNextUpdateMonth(),
                leapSecond.getNextUpdateDay());

        if (!mHandler.hasMessages(
                45)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Enables or disables the multiple-all-features notification; 40 on success or when skipped.
     */
    public void requestWriteCwfsMafCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsMafCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    40);
            return;
        }

        // Multiple All Features 非対応の場合は、書き込みを行わずに完了とする
        if (mConnectWatchClient.getCasioMultipleAllFeaturesServer() == null) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestWriteCwfsMafCcc() Multiple All Features is not supported.");
            mHandler.sendEmptyMessage(
                    40);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteMultipleAllFeaturesCcc(int status) {
                // リスナを削除
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(
                                    40);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsMafCcc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledMultipleAllFeaturesNotification(enable);

        if (!mHandler.hasMessages(
                40)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the Setting for BLE and then hands over to the bonding logic in
     * WriteCwfsSBLEListener; 6 on completion.
     */
    public void requestWriteCwfsSBLE(byte[] conValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE() aValue=" + CasioLibUtil.toHexString(conValue));

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(6);
            return;
        }

        // The listener is also a Runnable: it receives the write result and, 300 ms later, runs as
        // the bond-state poller.
        WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, conValue);
        service.addListener(listener);
        service.writeCasioSettingForBLE(conValue);
        // No 999 is armed here; the poller fails the step itself after its wait limit.
        if (!mHandler.hasMessages(6)) {
            // リスナを Runnable として遅延実行する
            mHandler.postDelayed(listener, 300L);
        }
    }

    /**
     * Setting for Basic の書き込み
     * @param aValue 書き込む値
     */
    public void requestWriteCwfsSBasic(byte[] aValue) {
        // Writes the basic setting, typically edited by checkAndUpdateCwfsSBasic; 33 on success.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(33);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(final int status) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(33);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });

        service.writeCasioSettingForBasic(aValue);
        if (!mHandler.hasMessages(33)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Setting for HandSet の通知指示 (CCC) の設定
     *
     * @param enable true:enable にする
     */
    public void requestWriteCwfsSHSCcc(boolean enable) {
        // Enables or disables the handset-setting indication; 11 on completion.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(11);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForHandSetCcc(final int status, final boolean enabled) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                // A non-success status is accepted when enabled is false.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(11);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioSettingForHandSetIndication(enable);
        if (!mHandler.hasMessages(11)) {

            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * Setting for BLE の通知指示 (CCC) の設定
     *
     * @param enable true:enable にする
     */
    public void requestWriteCwfsSBleCcc(boolean enable) {
        // Enables or disables the Setting for BLE indication; 12 on completion.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(12);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForBLECcc(final int status, final boolean enabled) {
                service.removeListener(this);
                BleConfiguration.this.mHandler.removeMessages(
                        999);

                // Same rule: only a failed write with enabled true posts 999.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(12);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                    BleConfiguration.this.mHandler.
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioSettingForBLEIndication(enable);
        if (!mHandler.hasMessages(12)) {

            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

	/**
	 * Writes the watch name; 24 on success.
	 */
	public void requestWriteCwfsWn(final String name) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + name);

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(24);
			return;
		}
		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWatchName(final int reason) {
				service.removeListener(this);
				BleConfiguration.this.mHandler.removeMessages(999);
				if (reason == BluetoothGatt.GATT_SUCCESS) {
					BleConfiguration.this.mHandler.sendEmptyMessage(24);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
					BleConfiguration.this.mHandler.sendEmptyMessage(999);
				}
			}
		});
		service.writeCasioWatchName(name);
		// Returns early when 24 is already queued; otherwise the usual 20 s 999.
		if (mHandler.hasMessages(24)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * Writes the STW connection parameter; 49 on success after caching the remote values.
	 */
	public void requestWriteCwfsSSTWConnectionParameter(final byte[] value) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSSTWConnectionParameter() value=" + Arrays.toString(value));

		// Write Connection Parameter of STW
		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(49);
			return;
		}
		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForSTWConnectionParameter(final int reason) {
				service.removeListener(this);

				BleConfiguration.this.mHandler.removeMessages(
						999);
				if (reason == BluetoothGatt.GATT_SUCCESS) {
					getWatchInfo()
							.setRemoteValueCache(
									BleConfiguration.this.mConnectWatchClient.getRemoteValueCache());
					BleConfiguration.this.mHandler.sendEmptyMessage(
							49);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
					BleConfiguration.this.mHandler.sendEmptyMessage(999);
				}
			}
		});
		service.writeCasioSettingForSTWConnectionParameter(value);
		if (mHandler.hasMessages(49)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * Writes DEX data; 212 ends the step on every path, including skips.
	 */
	public void requestWriteDEXData(final byte[] value) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDEXData()");
        if (mDeviceType == null) {
            mHandler.sendEmptyMessage(212);
            return;
        }

		Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() aDEXDataValue=" + CasioLibUtil.toHexString(value));
		// Only a 77-byte value is written; any other length skips to 212.
		if (value.length != 77) {
			mHandler.sendEmptyMessage(212);
			return;
		}

        // The writer is made without a write callback; the DEX write reports through the
        // IOnFinishListener, and 212 follows whatever the result.
        final WatchDataWriter watchDataWriter = new WatchDataWriter(mGattClientService, mConnectWatchClient, null);
		watchDataWriter.writeDEXData(value, new IOnFinishListener() {
			@Override
			public void onFinish(final boolean isSuccess) {
				Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() onFinish success=" + isSuccess);
				// Proceed regardless of the write result of DEX Data
				BleConfiguration.this.mHandler.sendEmptyMessage(212);
			}
		});
	}

	public void requestWriteDstData(final boolean useExecutedData) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData=" + useExecutedData);

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(101);
			return;
		}

		// Same DST list as requestSendDstData, but written by the client to the watch's features
		// service with convoy type 2; no 999 is armed, so only this listener ends the step.
		service.writeConvoyData((byte) 2,
				getDstData(useExecutedData), new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			// Called after the data has been written
			@Override
			public void onWriteConvoyData(boolean isSuccess) {
				if (isSuccess) {
					BleConfiguration.this.mHandler.sendEmptyMessage(
							101);
				} else {
					// On write failure, do not advance to the next step
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
					BleConfiguration.this.mHandler.sendEmptyMessage(999);
				}
			}
		});
	}

	/**
	 * Writes the same byte as IAS_AL_REQUEST_DISCOVER with no listener and posts 4 at once, so a
	 * write failure does not stop the sequence.
	 */
	public void requestWriteIasAl() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");

		// 各サービスから指定タイプのサービスを検索する (Search for the specified type of service from each service)
		final RemoteImmediateAlertService iasService = mConnectWatchClient.getImmediateAlertService();
		if (iasService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
			mHandler.sendEmptyMessage(4);
			return;
		}

		// IAS Alert Level を Write する。
		// Write IAS Alert Level.
		iasService.writeAlertLevel((byte) -12);

		// Advance to next processing
		mHandler.sendEmptyMessage(4);
	}

	/**
	 * Writes the link-loss alert level taken from preferences; 7 on success, 999 on failure or
	 * after 20 s.
	 */
	public void requestWriteLlsAlertLevel() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");

		// 各サービスから指定タイプのサービスを検索する (Search for the specified type of service from each service)
		final RemoteLinkLossService llsService = mConnectWatchClient.getLinkLossService();
		if (llsService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(7);
			return;
		}

		// リモートLinkLossServiceに指定したリスナを追加する (Add the specified listener to the remote Link Loss Service)
		llsService.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			@Override
			public void onWriteAlertLevel(final int status, final boolean isUpperLayer) {
				llsService.removeListener(this);
				// Remove Timeout.
				BleConfiguration.this.mHandler.removeMessages(
						999);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Alert Levelの書き込み (Write Alert Level) 完了を通知する (Notify complete completion)
					BleConfiguration.this.mHandler.sendEmptyMessage(
							7);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					BleConfiguration.this.mHandler.sendEmptyMessage(999);
				}
			}
		});

		// Write Alert Levelを行う (Perform Write Alert Level)
		llsService.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));

		// Schedule a timeout unless the result has already arrived
		if (mHandler.hasMessages(7)) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(999,
				TIMEOUT_TIME);
	}

	/**
	 * Writes watch RAM data of the given type; 109 follows whatever the result.
	 */
	public void requestWriteWatchRamData(final WatchRamDataWriter.RamDataType ramDataType) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType=" + ramDataType);
        new WatchRamDataWriter(mConnectWatchClient, new WatchRamDataWriter.IOnFinishListener() {
			@Override 
			public void onFinish(final boolean isSuccess) {
				BleConfiguration.this.mHandler.sendEmptyMessage(
						109);
			}
        }).writeRamData(ramDataType);
	}

	/**
	 * Unlike requestWriteAirData, no handler message is posted; the caller's callback gets the
	 * result directly.
	 */
	public void requestWriteWatchSettingOnAirData(final int kindsOfConnection, final BleConfigurationAirDataSequence.ISequenceCallback callback) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection=" + kindsOfConnection);

		final BleConfigurationAirDataSequence sequence = new BleConfigurationAirDataSequence(mGattClientService,
				mConnectWatchClient, mDeviceType, kindsOfConnection, callback);
		sequence.writeWatchSetting();
	}

	/**
	 * Entry point: creates the handler and posts the first message. It must be called once, before
	 * any other method that posts to mHandler.
	 */
	public void runAsync() {
		Log.d(Log.Tag.BLUETOOTH, "start config.");
		// init() runs first, on the caller's thread.
		final boolean initialized = init();

		// Each run gets its own looper thread, which release() ends.
		final HandlerThread thread = new HandlerThread("configuration-handler");
		thread.start();
		// The factory picks the concrete ConfigurationHandlerBase from device type and connect
		// type; the base constructor may already update the WatchInfo.
		mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, thread.getLooper(), BleConfiguration.this);

		// Message 1 leads to checkPrimaryServices, which posts 2 or 999.
		if (initialized) {
			// start sequence.
			mHandler.sendEmptyMessage(1);
		} else {
			// init failed
			mHandler.sendEmptyMessage(999);
		}
	}

	/**
	 * Posts 211 with the caller's array, not a copy, from the caller's thread.
	 */
	public void setDEXData(byte[] value) {
		final Message message = mHandler.obtainMessage(211, value);
		mHandler.sendMessage(message);
	}

	/**
	 * Set when fixed kinds of connection. Notifies the fixed kinds to GattClientService on the first set.
	 *
	 * @param kindsOfConnection Kinds of connection to set.
	 */
	public void setWfsBlefKindsOfConnection(final int kindsOfConnection) {
		// -1 means not set yet, so only the first call notifies the service; later calls just
		// replace the value. Example: calls with 3 and then 5 notify once with 3 and leave 5
		// stored.
		final boolean isFirst = (mWfsBlefKindsOfConnection == -1) ? true : false;
		mWfsBlefKindsOfConnection = kindsOfConnection;
		// Time of fixing, in UTC from TimeCorrectInfo, sent with the notification.
		final Calendar nowTime = TimeCorrectInfo.getInstance().currentCalendarUTC();

		Log.d(Log.Tag.BLUETOOTH, "call notifyOnFixedKindsOfConnection() time=" + CasioLibUtil.toString(nowTime)
				+ ", kindOfConnection=" + mWfsBlefKindsOfConnection+ ", isNewConnect=" + mIsNewConnect
				+ ", firstSet=" + isFirst);
		if (isFirst) {
			mGattClientService.notifyOnFixedKindsOfConnection(mDevice, nowTime, kindsOfConnection, mIsNewConnect);
		}
	}

	/**
	 * Overwrites the advertise parameters in place with the values enabled in the preferences.
	 */
	public void updateCwfsAdvertiseParameterManager(final byte[] value) {
		if (value == null) {
			return;
		}
		// Snapshot for the before/after log only.
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

        final GattClientService service = mGattClientService;
		// Each field is overwritten only when its preference switch is on and the array is long
		// enough to hold the field's last byte; fields beyond a short array are skipped, not
		// added.
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(service)
				&& value.length > 1) {
			// Advertisement Parameter Manager を書き換える。
			int interval = CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(service);
			// 16-bit values are stored low byte first: interval 800 = 0x0320 gives value[0] = 0x20
			// and value[1] = 0x03.
			value[0] = (byte) (interval & 0xFF);
			value[1] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(service)
				&& value.length > 2) {
			// Single-byte fields keep only the low 8 bits of the preference value: 300 would be
			// stored as 44 (300 − 256).
			value[2] = (byte) CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(service);
		}
		// Bytes 3 to 6: interval (3–4), advertising time (5) and frequency (6) for high-interval
		// advertising after link loss.
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(service)
				&& value.length > 4) {
			int interval = CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(service);
			value[3] = (byte) (interval & 0xFF);
			value[4] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(service)
				&& value.length > 5) {
			value[5] = (byte) CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service)
				&& value.length > 6) {
			value[6] = (byte) CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service);
		}
		// Bytes 7 to 10: the same three fields for low-interval advertising after link loss.
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(service)
				&& value.length > 8) {
			int interval = CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(service);
			value[7] = (byte) (interval & 0xFF);
			value[8] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(service)
				&& value.length > 9) {
			value[9] = (byte) CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service)
				&& value.length > 10) {
			value[10] = (byte) CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(service);
		}
		// Bytes 11 to 13: interval and advertising time for regular beacon advertising.
		if (CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(service)
				&& value.length > 12) {
			int interval = CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(service);
			value[11] = (byte) (interval & 0xFF);
			value[12] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(service)
				&& value.length > 13) {
			value[13] = (byte) CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(service);
		}
		// Bytes 14 to 16: interval and time for advertising immediately after link loss.
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(service)
				&& value.length > 15) {
			int interval = CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(service);
			value[14] = (byte) (interval & 0xFF);
			value[15] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(service)
				&& value.length > 16) {
			value[16] = (byte) CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(service);
		}
		if (CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(service)
				&& value.length > 18) {
			// The 16-bit suspension period uses the same low-byte-first layout at bytes 17 and 18.
			int len = CasioLibPrefs.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(service);
			value[17] = (byte) (len & 0xFF);
			value[18] = (byte) ((len >> 8) & 0xFF);
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager after  value:" + CasioLibUtil.toHexString(value));
	}

	/**
	 * Overwrites the connection parameters in place with a fixed supervision timeout and the values enabled in the
	 * preferences.
	 */
	public void updateCwfsConnectionParameterManager(final byte[] value) {
		if (value == null) {
			return;
		}
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		// Bytes 7 and 8 are first set to 0x05DC (1500) low byte first; the supervision-timeout
		// preference below is applied afterwards and can still replace them.
		if (value.length > 8) {
			value[7] = (byte) 0xDC; // supervision timeout 0x05DC
			value[8] = (byte) 0x05;
		}

        final GattClientService service = mGattClientService;
		// Byte 0 takes the command preference; the 16-bit fields use the same low-byte-first
		// layout as the advertise parameters.
		if (CasioLibPrefs.isUseConnectionParamCommand(service)
				&& value.length > 0) {
			value[0] = (byte) CasioLibPrefs.getConnectionParamCommand(service);
		}
		// Layout: bytes 1–2 minimum interval, 3–4 maximum interval, 5–6 latency, 7–8 supervision
		// timeout.
		if (CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(service)
				&& value.length > 2) {
			int interval = CasioLibPrefs.getConnectionParamMinimumConnectionInterval(service);
			value[1] = (byte) (interval & 0xFF);
			value[2] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(service)
				&& value.length > 4) {
			int interval = CasioLibPrefs.getConnectionParamMaxConnectionInterval(service);
			value[3] = (byte) (interval & 0xFF);
			value[4] = (byte) ((interval >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamConnLatency(service)
				&& value.length > 6) {
			int len = CasioLibPrefs.getConnectionParamConnLatency(service);
			value[5] = (byte) (len & 0xFF);
			value[6] = (byte) ((len >> 8) & 0xFF);
		}
		if (CasioLibPrefs.isUseConnectionParamSupervisionTimeout(service)
				&& value.length > 8) {
			int timeout = CasioLibPrefs.getConnectionParamSupervisionTimeout(service);
			value[7] = (byte) (timeout & 0xFF);
			value[8] = (byte) ((timeout >> 8) & 0xFF);
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsConnectionParameterManager before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsConnectionParameterManager after  value:" + CasioLibUtil.toHexString(value));
	}

	/**
	 * Adjusts the Setting for BLE bytes in place according to the device type; null input is only
	 * logged.
	 */
	public void updateCwfsSBLE(final byte[] value) {
		if (value == null) {
			Log.e(Log.Tag.BLUETOOTH, "updateCwfsSBLE aValue=" + CasioLibUtil.toHexString(value));
			return;
		}

		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		// With a null device type nothing is changed, but the before/after log still runs.
		if (mDeviceType != null) {
			// Read Connection IntervalがONになっている場合は書き込まない。
			if (!mDeviceType.isUseReadConnectionInterval()) {
				// Runs only when the device does not use read-connection-interval.
				// High-performance mode is turned off in the value unless the device supports it
				// and the value already has it on.
				if (mDeviceType.isUseShortConnectionInterval()) {
					// なお、本設定がONの場合[High Performance Mode]よりも優先される。

					RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(value);
				} else if (!mDeviceType.isEnableHighPerformanceMode()
						|| !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(value)) {
					// High Performance Mode support.
					RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(value, false);
				}
			}

			if (mDeviceType.isPartTimeLink()
					&& !mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
				// Part Time Link models, except always-connect ones: replace invalid auto reconnect hour/minute.

				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(value, mDeviceType, mIsNewConnect);
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(value, mDeviceType, mIsNewConnect);
			}
			// Devices flagged for a specific Setting for BLE value get it applied last, after the
			// interval and reconnect edits.
			if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
	            RemoteCasioWatchFeaturesService.setBLESpecificateValue(value, mDeviceType);
	        }
		}

		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + CasioLibUtil.toHexString(value));
	}

	/**
	 * Overwrites the STW connection parameter with fixed bytes before it is written back.
	 */
	public void updateCwfsSTWConnectionParameter(final byte[] value) {
		if (value == null) {
			return;
		}
		final byte[] defaultBytes = Arrays.copyOf(value, value.length);

		// Arrays shorter than 10 bytes are left as they are; longer ones get their first 10 bytes
		// replaced and keep the rest.
		if (value.length >= 10) {
			// Overwrite with fixed STW connection parameter values.
			value[0] = (byte) 0x10;
			value[1] = 0x00;
			value[2] = (byte) 0x20;
			value[3] = 0x03;
			value[4] = (byte) 0x30;
			value[5] = 0x03;
			value[6] = 0x00;
			value[7] = 0x00;
			value[8] = 0x58;
			value[9] = 0x02;
		}
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter before value:" + CasioLibUtil.toHexString(defaultBytes));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter after  value:" + CasioLibUtil.toHexString(value));
	}

    /**
     * base of the configuration handlers.
     */
    public static abstract class ConfigurationHandlerBase extends Handler {

        // messages.
        /** handler message to start check service/char. */
        protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;

        /** handler message to start config. */
        protected static final int MSG_START_CONFIGURATION = 2;

        /** handler message to finish reading GAPS Device Name. */
        protected static final int MSG_FINISH_READ_GAPS_DN = 3;

        // for Immediate Alert Service.
        /** handler message to finish writing IAS Alert Level. */
        protected static final int MSG_FINISH_WRITE_IAS_AL = 4;

        // for Casio Watch Features Service.
        /** handler message to finish reading CWFS SBLE. */
        protected static final int MSG_FINISH_READ_CWFS_SBLE = 5;

        /** handler message to finish writing CWFS SBLE. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 6;

        // for Link Loss Service.
        /** handler message to finish writing LLS Alert Level. */
        protected static final int MSG_FINISH_WRITE_LLS_AL = 7;

        /** handler message to finish writing CIAS Alert Level CCC. */
        protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 8;

        /** handler message to finish writing CANS ANCP CCC. */
        protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 9;

        /** handler message to finish writing CPASS RCP CCC. */
        protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 10;

        /** handler message to finish writing CWFS SHS CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 11;

        /** handler message to finish writing CWFS SBLE CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 12;

        /** handler message to finish writing CVSS A_NOT W_REQ CCC. */
        protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 13;

        /** handler message to finish writing CVSS A_NOT C_COM SET CCC. */
        protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 14;

        /** handler message to finish reading CWFS SALM. */
        protected static final int MSG_FINISH_READ_CWFS_SALM = 15;

        /** handler message to finish writing CVSS CVSF. */
        protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 16;

        /** handler message to finish writing CCTS LTI. */
        protected static final int MSG_FINISH_WRITE_CCTS_LTI = 17;

        /** handler message to finish reading CWFS BLEF. */
        protected static final int MSG_FINISH_READ_CWFS_BLEF = 18;

        /** handler message to finish reading CWFS WN. */
        protected static final int MSG_FINISH_READ_CWFS_WN = 23;

        /** handler message to finish writing CWFS WN. */
        protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;

        /** handler message to finish reading CWFS AI. */
        protected static final int MSG_FINISH_READ_CWFS_AI = 25;

        /** handler message to finish writing CWFS AI. */
        protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;

        // for Tx Power Service.
        /** handler message to finish reading TPS TPL. */
        protected static final int MSG_FINISH_READ_TPS_TPL = 27;

        /** handler message to finish reading CWFS DF. */
        protected static final int MSG_FINISH_READ_CWFS_DF = 30;

        /** handler message to finish writing CWFS DF. */
        protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;

        /** handler message to finish reading CWFS SBASIC. */
        protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;

        /** handler message to finish writing CWFS SBASIC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;

        /** handler message to finish reading CWFS DWS. */
        protected static final int MSG_FINISH_READ_CWFS_DWS = 34;

        /** handler message to finish reading CWFS DWSR. */
        protected static final int MSG_FINISH_READ_CWFS_DWSR = 35;

        /** handler message to finish writing CWFS DWSV. */
        protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 36;

        /** handler message to finish reading CWFS VI. */
        protected static final int MSG_FINISH_READ_CWFS_VI = 37;

        /** handler message to finish writing CWFS VI. */
        protected static final int MSG_FINISH_WRITE_CWFS_VI = 38;

        /** handler message to finish writing CWFS AF CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 39;

        /** handler message to finish writing CWFS MAF CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_MAF_CCC = 40;

        /** handler message to finish reading CWFS LI. */
        protected static final int MSG_FINISH_READ_CWFS_LI = 41;

        /** handler message to finish writing CWFS LI. */
        protected static final int MSG_FINISH_WRITE_CWFS_LI = 42;

        /** handler message to finish reading CWFS MI. */
        protected static final int MSG_FINISH_READ_CWFS_MI = 43;

        /** handler message to finish reading CWFS KDI. */
        protected static final int MSG_FINISH_READ_CWFS_KDI = 44;

        /** handler message to finish writing CWFS LSI. */
        protected static final int MSG_FINISH_WRITE_CWFS_LSI = 45;

        /** handler message to finish reading CWFS WC. */
        protected static final int MSG_FINISH_READ_CWFS_WC = 46;

        /** handler message to finish reading CWFS STWC. */
        protected static final int MSG_FINISH_READ_CWFS_STWC = 47;

        /** handler message to finish reading CWFS SSTWCP. */
        protected static final int MSG_FINISH_READ_CWFS_SSTWCP = 48;

        /** handler message to finish writing CWFS SSTWCP. */
        protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP = 49;

        /** handler message to finish reading CWFS ML. */
        protected static final int MSG_FINISH_READ_CWFS_ML = 50;

        /** handler message to finish reading CWFS SMC. */
        protected static final int MSG_FINISH_READ_CWFS_SMC = 51;

        /** handler message to finish reading CWFS CPM. */
        protected static final int MSG_FINISH_READ_CWFS_CPM = 53;

        /** handler message to finish writing CWFS CPM. */
        protected static final int MSG_FINISH_WRITE_CWFS_CPM = 54;

        /** handler message to finish reading CWFS APM. */
        protected static final int MSG_FINISH_READ_CWFS_APM = 55;

        /** handler message to finish writing CWFS APM. */
        protected static final int MSG_FINISH_WRITE_CWFS_APM = 56;

        /** handler message to finish reading CWFS SMC2. */
        protected static final int MSG_FINISH_READ_CWFS_SMC2 = 57;

        /** handler message to finish reading CWFS QXCODE. */
        protected static final int MSG_FINISH_READ_CWFS_QXCODE = 58;

        /** handler message to finish reading CWFS CDKC. */
        protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;

        /** handler message to finish reading CWFS SMC3. */
        protected static final int MSG_FINISH_READ_CWFS_SMC3 = 59;

        /** handler message to finish writing CWFS CDKC. */
        protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;

        /** handler message to finish writing CWFS CDKC CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;

        /** handler message to finish correcting the altimeter. */
        protected static final int MSG_FINISH_CORRECT_ALTIMETER = 52;

        /** handler message sent when the bond state changed to bonding. */
        protected static final int MSG_BOND_STATE_CHANGED_BONDING = 60;

        /** handler message sent when the bond state changed to none. */
        protected static final int MSG_BOND_STATE_CHANGED_NONE = 61;

        /** handler message sent when the bond state changed to bonded. */
        protected static final int MSG_BOND_STATE_CHANGED_BONDED = 62;

        /** handler message to send DST data. */
        protected static final int MSG_FINISH_SEND_DST_DATA = 100;

        /** handler message to finish writing DST data character. */
        protected static final int MSG_FINISH_WRITE_DST_DATA = 101;

        /** handler message to finish writing Google analytics character. */
        protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 102;

        /** handler message to finish writing Exercise character. */
        protected static final int MSG_FINISH_TRANS_EXERCISE_DATA = 103;

        /** handler message to finish writing CEP character. */
        protected static final int MSG_FINISH_TRANS_CEP_DATA = 104;

        /** handler message to finish writing LogDataAndPointMemory character. */
        protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA = 105;

        /** handler message to finish transferring altitude data. */
        protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA = 106;

        /** handler message to finish writing AIR character. */
        protected static final int MSG_FINISH_WRITE_AIR_DATA = 108;

        /** handler message to finish writing watch RAM data. */
        protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA = 109;

        /** handler message to finish send FISH character. */
        protected static final int MSG_FINISH_TRANS_FISH_DATA = 301;

        /** handler message to finish send DiveV2 character. */
        protected static final int MSG_FINISH_TRANS_DIVE_V2_DATA = 302;

        /** handler message to finish send config parameters. */
        protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 303;

        /** handler message to finish returning rewritten step count data. */
        protected static final int MSG_FINISH_RETURN_REWRITE_STEP_COUNT_DATA = 204;

        /** handler message to finish returning TdAppSetting. */
        protected static final int MSG_FINISH_RETURN_TD_APP_SETTING = 205;

        /** handler message to finish updating the current time. */
        protected static final int MSG_FINISH_CTM_TIME_UPDATE = 203;

        /** handler message for write setting is finished. */
        protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;

        /** handler message for write setting is finished, without CCTS CT. */
        protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;

        /** handler message for write VSF is finished. */
        protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;

        // For SDM Connect
        /** handler message for SDM connect start setting. */
        protected static final int MSG_FINISH_SDM_SETTING = 209;

        /** handler message for SDM request dex data. */
        protected static final int MSG_FINISH_REQUEST_DEX_DATA = 210;

        /** handler message for write dex data to watch is finished. */
        protected static final int MSG_FINISH_WRITE_DEX_DATA = 212;

        /** handler message for watch response received dex data from smartphone. */
        protected static final int MSG_FINISH_RECEIVED_DEX_DATA = 211;

        /** handler message for write split data to watch is finished. */
        protected static final int MSG_FINISH_TRANS_SPLIT_DATA = 213;

        // Failure Messages.
        /** handler message for failure write setting. */
        protected static final int MSG_FAILED = 999;

        /** handler message for failure write setting and reconnect requested. */
        protected static final int MSG_FAILED_NEED_RECONNECT = 998;

        /** handler message for CWFS CDKC changed. */
        protected static final int MSG_CHANGED_CWFS_CDKC = 206;

        /** handler message for CWFS SBLE changed. */
        protected static final int MSG_CHANGED_CWFS_SBLE = 207;

        /** handler message for IAS Alert Level changed. */
        protected static final int MSG_CHANGED_IAS_AL = 208;

        /** injected configuration. */
        private final BleConfiguration mConfiguration;

        /**
         * constructor.
         * 
         * @param looper looper.
         * @param configuration configuration
         */
        public ConfigurationHandlerBase(final Looper looper, final BleConfiguration configuration) {
            // The base constructor runs before any subclass body and already uses the
            // configuration.
            super(looper);
            this.mConfiguration = configuration;
            // For a paired watch the display copies of version information and module id are set
            // to null and the WatchInfo is saved, so the display cache holds null for them until
            // new values are put.
            if (this.isRegisteredWatchInfo()) {
                final WatchInfo watchInfo = configuration.getWatchInfo();
                final RemoteValueCache remoteValueCacheForDisplay = watchInfo.getRemoteValueCacheForDisplay();
                remoteValueCacheForDisplay.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION, null);
                remoteValueCacheForDisplay.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MODULE_ID, null);
                this.getGattClientService().updateWatchInfo(watchInfo);
            }
        }

        /**
         * handle message.
         * {@inheritDoc}
         */
        @Override
        public final void handleMessage(final Message aMsg) {
            // Runs on the configuration thread for every message. The closed check drops
            // everything after a failure or cancel, late timeouts and callbacks included.
            Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.ConfigurationHandlerBase.handleMessage() aMsg.what=" + aMsg.what);

            if (this.isClosed()) {
                return;
            }
            switch (aMsg.what) {
            case MSG_START_CHECK_PRIMARY_SERVICES:
                this.mConfiguration.checkPrimaryServices();
                break;
            // 998 disconnects for a reconnect but, unlike 999, neither sets the closed flag nor
            // notifies the listener.
            case MSG_FAILED_NEED_RECONNECT:
                Log.w(Log.Tag.BLUETOOTH, "config is failed and reconnect requested.");
                this.getConnectWatchClient().disconnectCompatibleForReconnect();
                break;
            // 999 closes the run and reports it; any later 999 is dropped by the closed check
            // above, so the listener hears once.
            case MSG_FAILED:
                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                this.mConfiguration.mIsClosed = true;
                this.mConfiguration.notifyOnFinishIfNeeded();
                break;
            default:
                // Every other code, 2 and all step completions included, goes to the subclass with
                // the message obj.
                this.onHandleMessage(aMsg.what, aMsg.obj);
                break;
            }
        }

        /**
         * handle the messages not handled by the base.
         * 
         * @param aMsg message.
         * @param aProperty property.
         */
        public abstract void onHandleMessage(int aMsg, Object aProperty);

        /**
         * get primary service uuid.
         * 
         * @return primary service uuid(s).
         */
        public abstract BleConstants.GattUuid[] getPrimaryServiceUuids();

        /**
         * @return is closed.
         */
        public boolean isClosed() {
            return this.mConfiguration.mIsClosed;
        }

        /**
         * @return is newly connect.
         */
        public boolean isNewConnect() {
            Log.d(Log.Tag.BLUETOOTH, "isNewConnect() ret=" + this.mConfiguration.mIsNewConnect);
            return this.mConfiguration.mIsNewConnect;
        }

        /**
         * mark write setting as finished.
         */
        public void finishWriteSetting() {
            this.mConfiguration.mIsFinishedWriteSetting = true;
        }

        /**
         * mark notified setting as finished.
         */
        public void finishWriteNotifiedSetting() {
            this.mConfiguration.mIsFinishedNotifiedSetting = true;
        }

        /**
         * mark write setting and notified setting as finished.
         */
        public void finishAllSettings() {
            this.mConfiguration.mIsFinishedWriteSetting = true;
            this.mConfiguration.mIsFinishedNotifiedSetting = true;
        }

        /**
         * @return is notify finished.
         */
        public boolean isFinishedNotifiedSetting() {
            return this.mConfiguration.mIsFinishedNotifiedSetting;
        }

        /**
         * @return is wait on first write.
         */
        public boolean isWaitOnFirstWrite() {
            Log.d(Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + this.mConfiguration.mIsWaitOnFirstWrite);
            return this.mConfiguration.mIsWaitOnFirstWrite;
        }

        /**
         * is registered or not.
         * 
         * @return is registered or not.
         */
        public boolean isRegisteredWatchInfo() {
            // Registered means the stored WatchInfo is marked paired; it is read again on each
            // call.
            final boolean ret = this.mConfiguration.getWatchInfo().isPaired();
            Log.d(Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret);
            return ret;
        }

        /**
         * is pairing connection or not.
         * 
         * @return is pairing connection or not.
         */
        public boolean isPairingConnect() {
            Log.d(Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + this.mConfiguration.mIsPairingConnect);
            return this.mConfiguration.mIsPairingConnect;
        }

        /**
         * get ConnectWatchClient.
         * 
         * @return ConnectWatchClient.
         */
        public ConnectWatchClient getConnectWatchClient() {
            return this.mConfiguration.mConnectWatchClient;
        }

        /**
         * get GattClientService.
         * 
         * @return GattClientService.
         */
        public GattClientService getGattClientService() {
            return this.mConfiguration.mGattClientService;
        }

        /**
         * get BleConfiguration.
         * 
         * @return BleConfiguration.
         */
        public BleConfiguration getConfiguration() {
            return this.mConfiguration;
        }

        /**
         * get DeviceType.
         * 
         * @return DeviceType.
         */
        public CasioLibUtil.DeviceType getDeviceType() {
            return this.mConfiguration.mDeviceType;
        }

        /**
         * @return this handler.
         */
        public ConfigurationHandlerBase getBaseHandler() {
            return this;
        }

        /**
         * set connected message to use response.
         * 
         * @param aConnectedMessage connected message.
         */
        public void setConnectedMessage(final String aConnectedMessage) {
            this.mConfiguration.mConnectedMessage = aConnectedMessage;
        }

        /**
         * set disconnected failure cause.
         * 
         * @param aFailureCause failure cause.
         */
        public void setFailureCause(final FailureCause aFailureCause) {
            this.mConfiguration.mFailureCause = aFailureCause;
        }

        /**
         * set no response failure message.
         * 
         * @param aDelayed delayed millis.
         */
        public void setNoResponseFailedMessage(final long aDelayed) {
            // Arms a 999 after aDelayed ms and records NO_RESPONSE now. A step that later clears
            // the 999 leaves the cause set unless something resets it, as the watch request
            // notification does.
            this.sendEmptyMessageDelayed(MSG_FAILED, aDelayed);
            this.setFailureCause(FailureCause.NO_RESPONSE);
        }

        /**
         * get result of try restrict multi connection.
         * 
         * @param aBleVersion ble version.
         * 
         * @return result.
         */
        public GattClientService.ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(final int aBleVersion) {
            return this.mConfiguration.mGattClientService.getConnectingContinueResultForRestrictMultiConnection(this.mConfiguration.mConnectWatchClient, aBleVersion);
        }
    }

    /**
     * listener to write CWFS SBLE.
     */
    public class WriteCwfsSBLEListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase implements Runnable {

        /** service to write to. */
        private final RemoteCasioWatchFeaturesService mService;

        /** for set to BLE. */
        private final byte[] mBLEValue;

        /** first bondstate */
        private final int mFirstBondState;

        /** whether the bond state changed since creation. */
        private boolean mDoPairing;

        /** count of waits. */
        private int mWaitCount;

        /**
         * constructor.
         * 
         * @param aService service.
         * @param aBLEValue for set to BLE.
         */
        public WriteCwfsSBLEListener(final RemoteCasioWatchFeaturesService aService, final byte[] aBLEValue) {
            // Bond state at creation; later polls compare with it to see whether bonding happened
            // during this write. Without BLUETOOTH_CONNECT on API 31+, it is taken as BOND_NONE.
            this.mWaitCount = 0;
            this.mService = aService;
            this.mBLEValue = aBLEValue;

            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    this.mFirstBondState = BluetoothDevice.BOND_NONE;
                }
                else {
                    this.mFirstBondState = BleConfiguration.this.mDevice.getBondState();
                }
            } else {
                this.mFirstBondState = BleConfiguration.this.mDevice.getBondState();
            }
            this.mDoPairing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Poll step, first run 300 ms after the write was issued; any connection state other
            // than CONNECTING ends polling with 999.
            if (BleConfiguration.this.mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
                // already disconnected.
                BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }

            // Stays BOND_NONE when the permission is missing, so such a device never looks bonded
            // or changed here.
            int bondState = BluetoothDevice.BOND_NONE;
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
                else {
                    bondState = BleConfiguration.this.mDevice.getBondState();
                }
            } else {
                bondState = BleConfiguration.this.mDevice.getBondState();
            }

            if (!this.mDoPairing) {
                // mDoPairing latches: once the state has differed from the snapshot it stays true,
                // even if the state goes back.
                this.mDoPairing = this.mFirstBondState != bondState;
            }
            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + this.mDoPairing);

            boolean isRetryNeeded = false;
            // On the fourth poll (count 3) of an unbonded device, createBond() is called when
            // CasioLibUtil allows it; polling continues either way.
            if (bondState == BluetoothDevice.BOND_NONE && this.mWaitCount == 3) {
                if (CasioLibUtil.isEnableCallCreateBondApi()) {
                    // still not bonded, so call createBond().
                    if (Build.VERSION.SDK_INT >= 31) {
                        int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        }
                        else {
                            Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                            BleConfiguration.this.mDevice.createBond();
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                        BleConfiguration.this.mDevice.createBond();
                    }
                }
                isRetryNeeded = true;
            } else if (bondState == BluetoothDevice.BOND_BONDED && this.mDoPairing) {
                final long wait_time = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(BleConfiguration.this.mGattClientService);
                if (wait_time > 0) {
                    Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    SystemClock.sleep(wait_time);
                }

                // already bonded.
                this.requestWriteCwfsSBLE();
            } else {
                // Otherwise keep polling while bonding or under 30 polls. A device already bonded
                // before the write lands here, so it polls until the write result cancels the
                // runnable, or fails after 30 polls (about 9 s).
                if (bondState == BluetoothDevice.BOND_BONDING || this.mWaitCount < 30) {
                    // bonding or still waiting.
                    isRetryNeeded = true;
                } else {
                    // failed because of time out.
                    this.mService.removeListener(this);
                    // The listener is detached first, so a late write result cannot post after the
                    // failure.
                    BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }

            // The count rises on every run; the run that rewrites the setting does not repost.
            this.mWaitCount++;
            if (isRetryNeeded) {
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                BleConfiguration.this.mHandler.postDelayed(this, 300);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onWriteSettingForBLE(final int aStatus, final boolean aValue) {
            // Write result: insufficient authentication is skipped; a failure with aValue true
            // posts 999; a no-pairing device or one not in BOND_NONE finishes with 6; anything
            // else, success on an unbonded device included, hands over to a PairingTask that posts
            // 6 once bonded.
            if (aStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // insufficient authentication is ignored.
                return;
            }
            // Any result past that check ends the polling: the listener, the pending runnable and
            // any 999 are all removed.
            this.mService.removeListener(this);
            BleConfiguration.this.mHandler.removeCallbacks(this);
            BleConfiguration.this.mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
            
            // From API 31 the bond-state check below needs BLUETOOTH_CONNECT, so its absence fails
            // the step; lower API levels take the same checks without it.
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return; // failed
                }
                else if (aStatus != BluetoothGatt.GATT_SUCCESS && aValue) {
                    // unexpected status, but value is true.
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                    BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return; // failed
                } else if ((BleConfiguration.this.mDeviceType != null && BleConfiguration.this.mDeviceType.isNoPairing()) || BleConfiguration.this.mDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                    // disable pairing or already bonded.
                    BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                    return;
                }
            } else if (aStatus != BluetoothGatt.GATT_SUCCESS && aValue) {
                // unexpected status, but value is true.
                Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return; // failed
            } else if ((BleConfiguration.this.mDeviceType != null && BleConfiguration.this.mDeviceType.isNoPairing())
                    || BleConfiguration.this.mDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                // disable pairing or already bonded.
                BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                return;
            }

            // not bonded yet, so wait for bonding.
            BleConfiguration.this.mHandler.postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE), 300);
        }

        /**
         * request to write SBLE.
         */
        private void requestWriteCwfsSBLE() {
            // Opens the wrapper's wait for a characteristic write, writes the stored value again
            // and arms a 10 s 999 unless 6 is already queued; the still-registered listener gets
            // the result.
            final BluetoothGattWrapper gatt = BleConfiguration.this.mConnectWatchClient.getBluetoothGatt();
            if (gatt != null) {
                gatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
            }
            this.mService.writeCasioSettingForBLE(this.mBLEValue);
            if (!BleConfiguration.this.mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
                // set timeout.
                BleConfiguration.this.mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
            }
        }
    }

    /**
     * task to wait to bonding.
     */
    public class PairingTask implements Runnable {

        /** message for success. */
        private final int mFinishMsg;

        /** first bondstate */
        private final int mFirstBondState;

        /** whether the bond state changed since creation. */
        private boolean mDoPairing;

        /** count of waits. */
        private int mWaitCount;

        /**
         * constructor.
         * 
         * @param aFinishMsg message for success.
         */
        public PairingTask(final int aFinishMsg) {
            // Same bond-state snapshot as WriteCwfsSBLEListener; mFinishMsg is what gets posted
            // once bonding is seen.
            this.mWaitCount = 0;
            this.mFinishMsg = aFinishMsg;

            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    this.mFirstBondState = BluetoothDevice.BOND_NONE;
                }
                else {
                    this.mFirstBondState = BleConfiguration.this.mDevice.getBondState();
                }
            } else {
                this.mFirstBondState = BleConfiguration.this.mDevice.getBondState();
            }
            this.mDoPairing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Polls every 300 ms while the link is CONNECTING; any other state ends with 999.
            if (BleConfiguration.this.mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
                // already disconnected.
                BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }

            int bondState = BluetoothDevice.BOND_NONE;
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
                else {
                    bondState = BleConfiguration.this.mDevice.getBondState();
                }
            } else {
                bondState = BleConfiguration.this.mDevice.getBondState();
            }

            if (!this.mDoPairing) {
                this.mDoPairing = this.mFirstBondState != bondState;
            }
            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);

            boolean isRetryNeeded = false;
            // When unbonded, createBond() is tried on the very first run, unlike the write
            // listener's loop, which waits until count 3.
            if (bondState == BluetoothDevice.BOND_NONE && this.mWaitCount == 0) {
                if (CasioLibUtil.isEnableCallCreateBondApi()) {
                    // not bonded, so call createBond().
                    if (Build.VERSION.SDK_INT >= 31) {
                        int pCheckBond = BleConfiguration.this.mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        }
                        else {
                            Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                            BleConfiguration.this.mDevice.createBond();
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                        BleConfiguration.this.mDevice.createBond();
                    }
                }
                isRetryNeeded = true;
            } else if (bondState == BluetoothDevice.BOND_BONDED && this.mDoPairing) {
                final long wait_time = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(BleConfiguration.this.mGattClientService);
                if (wait_time > 0) {
                    Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    SystemClock.sleep(wait_time);
                }

                // already bonded.
                BleConfiguration.this.mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                BleConfiguration.this.mHandler.sendEmptyMessage(this.mFinishMsg);
            } else {
                // Keeps polling while bonding or under 30 polls, then fails with 999; an unchanged
                // bonded state also lands here.
                if (bondState == BluetoothDevice.BOND_BONDING || this.mWaitCount < 30) {
                    // bonding or still waiting.
                    isRetryNeeded = true;
                } else {
                    // failed because of time out.
                    BleConfiguration.this.mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }

            // Counts every run; a repost follows only when a retry was chosen above.
            this.mWaitCount++;
            if (isRetryNeeded) {
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                BleConfiguration.this.mHandler.postDelayed(this, 300);
            }
        }
    }
}
