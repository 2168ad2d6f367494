/*
 * Runs a Bluetooth LE scan and passes each result, after a name filter, to the subclass hook
 * onLeScan and to the optional IScanCallback. A preference chooses between the legacy adapter scan
 * and BluetoothLeScanner. startScan and stopScan only post work to mCallScanHandler, and the
 * internal methods change mIsScanning and mScanner under mScanLock. A running scan also has a
 * repeating task, keyed by getScheduledTaskType(), that calls restartScanIfNeeded; stopping
 * cancels it. A scan failure clears the scanning state so that a later start is not skipped.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.dradania.casiolib.ble.common.IOnScanCallBackResultListener;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.List;

/**
 * LE スキャンを行い、スキャン結果をサブクラスとコールバックへ渡す基底クラスです
 * スキャン中は getScheduledTaskType() の種別で定期的にスキャンを張り直します
 */
public abstract class ScanConnectorBase {

    /**
     * スキャン接続のモード
     */
    public enum Mode {
        STOP,
        RECONNECT,
        SCAN,
        SCAN_AND_RECONNECT
    }

    /**
     * スキャン結果を受け取るコールバック
     */
    public interface IScanCallback {
        void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord);
    }

    /**
     * Android lowers a scan that runs longer than 30 minutes to opportunistic, so a running scan
     * is started again after this period.
     */
    private static final long SCAN_RESTART_PERIOD = 25 * 60 * 1000L;

    protected final GattClientService mGattClientService;
    /**
     * Start and stop work is posted to this handler, so it runs in posting order on one thread.
     */
    protected final Handler mCallScanHandler;
    protected final IOnScanCallBackResultListener onScanCallBackResultListener;
    private final IScanCallback mScanCallback;

    /**
     * Guards mIsScanning and mScanner, which the handler thread, the scan callbacks and the
     * scheduled restart task all touch.
     */
    private final Object mScanLock = new Object();
    private boolean mIsScanning = false;
    /**
     * Set only on the BluetoothLeScanner path; stopScanInternal uses null to mean the legacy
     * startLeScan path was used.
     */
    private BluetoothLeScanner mScanner = null;

    protected ScanConnectorBase(GattClientService gattClientService, IScanCallback scanCallback, Handler handler) {
        mGattClientService = gattClientService;
        mScanCallback = scanCallback;
        mCallScanHandler = handler;
        // Read once at construction, so a later change to the service field is not seen here.
        onScanCallBackResultListener = gattClientService.mOnScanCallBackResultListener;
    }

    public abstract Mode getMode();

    public abstract List<BluetoothDevice> getReconnectDeviceList();

    public abstract void setMode(Mode mode, List<BluetoothDevice> reconnectDeviceList);

    public abstract String getScheduledTaskType();

    /**
     * Hook for subclasses; it only gets results that pass the name filter, and scanRecord is never
     * null.
     */
    public void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
    }

    public void cancelReconnect(BluetoothDevice device) {
    }

    public BluetoothGatt getNewConnection(BluetoothDevice device) {
        return null;
    }

    /**
     * スキャン中であればスキャンを張り直します
     */
    public void restartScanIfNeeded() {
        synchronized (mScanLock) {
            if (!mIsScanning) {
                return;
            }
        }
        Log.d(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " restartScanIfNeeded()");
        // Both calls only post, so the stop runs before the start on the handler thread; the stop
        // also cancels the repeating task and the start schedules it again.
        stopScan();
        startScan();
    }

    protected boolean isBluetoothAdapterEnabled() {
        return mGattClientService.isBluetoothAdapterEnabled();
    }

    protected void startScan() {
        mCallScanHandler.post(new Runnable() {
            @Override
            public void run() {
                startScanInternal();
            }
        });
    }

    protected void stopScan() {
        mCallScanHandler.post(new Runnable() {
            @Override
            public void run() {
                stopScanInternal();
            }
        });
    }

    private boolean hasScanPermission() {
        // Below Android 12 (S) there is no runtime scan permission to check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_SCAN permission.");
            return false;
        }
        return true;
    }

    private void startScanInternal() {
        synchronized (mScanLock) {
            // A second start while scanning returns here, before the restart task would be
            // scheduled a second time.
            if (mIsScanning) {
                return;
            }
            BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
            if (adapter == null || !isBluetoothAdapterEnabled() || !hasScanPermission()) {
                Log.w(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " startScan() not ready. adapter=" + adapter);
                return;
            }
            // Unless it equals the legacy constant, the preference value is passed straight to
            // ScanSettings as the scan mode.
            int scanMode = CasioLibPrefs.getScanMode(mGattClientService);
            Log.d(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " startScan() scanMode=" + scanMode);
            if (scanMode == CasioLibPrefs.SCAN_MODE_LEGACY) {
                if (!adapter.startLeScan(mLeScanCallback)) {
                    // A legacy start that fails is reported with code -1, and mIsScanning stays
                    // false.
                    onScanFailed(-1);
                    return;
                }
            } else {
                mScanner = adapter.getBluetoothLeScanner();
                if (mScanner == null) {
                    // A missing scanner returns without setting mIsScanning and without reporting
                    // a failure, so a later start tries again.
                    Log.w(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " startScan() scanner is null.");
                    return;
                }
                ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
                // Null filters ask for every advertisement; dispatchScanResult filters by name
                // afterwards.
                mScanner.startScan(null, settings, mLeScanCallbackForScanner);
            }
            mIsScanning = true;
        }
        // Runs outside the lock. The first restart comes 25 minutes after the start and then every
        // 25 minutes; each run stops and restarts the scan.
        mGattClientService.schedule(getScheduledTaskType(), new Runnable() {
            @Override
            public void run() {
                restartScanIfNeeded();
            }
        }, SCAN_RESTART_PERIOD, SCAN_RESTART_PERIOD);
    }

    private void stopScanInternal() {
        // Cancelled before the state check, so a stop also clears a scheduled restart when no scan
        // is marked active.
        mGattClientService.cancel(getScheduledTaskType());
        synchronized (mScanLock) {
            if (!mIsScanning) {
                return;
            }
            mIsScanning = false;
            if (!hasScanPermission()) {
                return;
            }
            BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
            if (mScanner != null) {
                // Stopping needs the adapter on; with it off the scan has already ended.
                if (isBluetoothAdapterEnabled()) {
                    mScanner.stopScan(mLeScanCallbackForScanner);
                }
                mScanner = null;
            } else if (adapter != null) {
                adapter.stopLeScan(mLeScanCallback);
            }
        }
        Log.d(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " stopScan()");
    }

    /**
     * Only supported watch names reach the subclass and the scan callback. A connector without a
     * scan callback (the FW update one) looks for a device outside the name filter and picks its
     * own targets, so it gets every result.
     */
    private void dispatchScanResult(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
        if (mScanCallback != null && !mGattClientService.isEnabledDeviceName(deviceName)) {
            return;
        }
        if (scanRecord == null) {
            // An empty array is put in for a missing record, so both receivers always get a
            // non-null array.
            scanRecord = new byte[0];
        }
        onLeScan(device, deviceName, rssi, scanRecord);
        if (mScanCallback != null) {
            mScanCallback.onLeScan(device, deviceName, rssi, scanRecord);
        }
    }

    private void onScanFailed(int errorCode) {
        Log.w(Log.Tag.BLUETOOTH, getClass().getSimpleName() + " onScanFailed() errorCode=" + errorCode);
        synchronized (mScanLock) {
            // Clearing the flag lets the next startScanInternal pass its mIsScanning check instead
            // of returning early.
            mIsScanning = false;
            mScanner = null;
        }
        // The counter only counts while pairing; the failure is reported to the listeners then.
        if (onScanCallBackResultListener.onScanCallBackFailedCounter() > 0) {
            mGattClientService.notifyOnScanCallBackFailed();
        }
    }

    private final ScanCallback mLeScanCallbackForScanner = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // The name and raw bytes come from the scan record; both are null when the result
            // carries no record.
            dispatchScanResult(result.getDevice(), (record != null) ? record.getDeviceName() : null,
                    result.getRssi(), (record != null) ? record.getBytes() : null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result is sent on one at a time through the single-result path, marked
            // as an all-matches callback.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ScanConnectorBase.this.onScanFailed(errorCode);
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = null;
            // On S and later, reading the device name also needs BLUETOOTH_CONNECT; without it the
            // name stays null and is filtered as such.
            if (hasScanPermission() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                deviceName = device.getName();
            }
            dispatchScanResult(device, deviceName, rssi, scanRecord);
        }
    };
}
