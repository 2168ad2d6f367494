package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client side class of TxPowerService
 */
public class RemoteTxPowerService extends RemoteGattServiceBase {

    /**
     * Listener of RemoteTxPowerService class
     */
    public interface IRemoteTxPowerServiceListener {
        /**
         * Read the TxPowerLevel completed.
         *
         * @param status the status of the read operation
         */
        void onReadTxPowerLevel(int status);
    }

    /**
     * List of listeners
     */
    private final List<IRemoteTxPowerServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * constructor
     *
     * @param gatt BluetoothGattWrapper
     * @param deviceType connection device type
     */
    public RemoteTxPowerService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType) {
        super(gatt, deviceType, BleConstants.GattUuid.TX_POWER_SERVICE);
    }

    /**
     * Iterate over a copy because a listener may remove itself during the callback, as
     * TxPowerReader does when it stops.
     */
    private void notifyOnReadReadTxPowerLevel(int status) {
        for (IRemoteTxPowerServiceListener listener : (new ArrayList<>(mListeners))) {
            listener.onReadTxPowerLevel(status);
        }
    }

    /**
     * Add listener of RemoteTxPowerService to List.
     *
     * @param listener Listener of RemoteTxPowerService
     */
    public void addListener(IRemoteTxPowerServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onCharacteristicRead(BleConstants.GattUuid service, BleConstants.GattUuid characteristic, int status, byte[] value) {
        if ((service != BleConstants.GattUuid.TX_POWER_SERVICE) || (characteristic != BleConstants.GattUuid.TX_POWER_LEVEL)) {
            return false;
        }
        notifyOnReadReadTxPowerLevel(status);
        return true;
    }

    /**
     * Try to read the TxPowerLevel.
     */
    public void readTxPowerLevel() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "readTxPowerLevel() success=" + isSuccess);
        // A read that could not be issued is reported at once with status 6, so a polling reader
        // still counts the attempt and moves on.
        if (!isSuccess) {
            notifyOnReadReadTxPowerLevel(6);
        }
    }

    public void removeListener(IRemoteTxPowerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Class to Get the TxPowerLevel
     */
    public static class TxPowerReader implements  IRemoteTxPowerServiceListener {

        /**
         * Remote Bluetooth Tx Power Service
         */
        private final RemoteTxPowerService mService;

        /**
         * Handler
         */
        private final Handler mHandler;

        /**
         * Time interval at which to read the TxPowerLevel
         */
        private final long mInterval;

        /**
         * Number of maximum retries
         */
        private final int mMaxCount;

        /**
         * Time out function
         */
        private volatile Runnable mTimeoutTask = null;

        /**
         * True if reading TxPowerLevel, otherwise false
         */
        private volatile boolean mReading = false;

        /**
         * The number of tried reading TxPowerLevel value
         */
        private final AtomicInteger mCount = new AtomicInteger(0);

        /**
         * constructor
         *
         * @param mainService GattClientService
         * @param watchClient ConnectWatchClient
         * @param interval Time interval at which to read the TxPowerLevel
         * @param maxCount Number of maximum retries
         */
        public TxPowerReader(GattClientService mainService, ConnectWatchClient watchClient, long interval, int maxCount) {
            // With no watch client, mService is null, and startReadTxPower registers nothing and
            // reads nothing.
            mService = (watchClient != null) ? watchClient.getTxPowerService() : null;
            mHandler = mainService.getServiceHandler();
            mInterval = interval;
            mMaxCount = maxCount;
        }

        private void postReadRequest() {
            // Every completed read counts one attempt, whatever its status. mCount is never reset,
            // so a restart continues from the earlier count. For example, with mMaxCount 3, the
            // first and second callbacks post a retry, and the third runs the timeout and stops.
            if (mMaxCount <= mCount.incrementAndGet()) {
                if (mTimeoutTask != null) {
                    Log.w(Log.Tag.OTHER, "TxPowerReader postReadRequest() timeout.");
                    // The timeout task runs at most once, on the thread that delivered the last
                    // callback, and is then cleared.
                    mTimeoutTask.run();
                    mTimeoutTask = null;
                }
                // Stop reading TxPowerLevel
                stopReadTxPower();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mReading is checked when the delayed task fires, so a stop during the
                        // wait cancels the pending read.
                        if (mReading) {
                            Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                            // Try to read the TxPowerLevel.
                            mService.readTxPowerLevel();
                        }
                    }
                }, mInterval);
            }
        }

        @Override
        public void onReadTxPowerLevel(int status) {
            // Status is ignored, so a successful read also schedules the next one until the count
            // runs out.
            postReadRequest();
        }

        /**
         * Start reading TxPowerLevel
         *
         * @param timeoutTask Timeout function
         */
        public void startReadTxPower(Runnable timeoutTask) {
            mTimeoutTask = timeoutTask;
            mReading = true;

            // Register listener
            if (mService != null) {
                // The listener is registered before the first read, so that read's completion
                // reaches this reader.
                mService.addListener(this);
                Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                // Try to read the TxPowerLevel.
                mService.readTxPowerLevel();
            }
        }

        /**
         * Stop reading TxPowerLevel
         */
        public void stopReadTxPower() {
            // mReading is cleared first, so a read already posted to the handler does nothing.
            mReading = false;
            if (mService != null) {
                // Deletes the listener.
                mService.removeListener(this);
            }
        }
    }
}
