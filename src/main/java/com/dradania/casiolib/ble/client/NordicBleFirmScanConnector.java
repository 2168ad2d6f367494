/*
 * Starts a scan for a watch's firmware-update identity and passes to the callback only
 * advertisements from the address one above the reconnect device's with the fixed local name.
 * setMode controls the work. A single-device list computes that address, starts the scan, and sets
 * up a sixty-second timeout and a Bluetooth state listener. STOP, or any other list, clears the
 * devices and removes both. The timeout and the state listener each end by calling setMode(STOP),
 * so every stop goes through one path.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan connector class for FW update device.
 *
 */
public class NordicBleFirmScanConnector extends ScanConnectorBase {
    /**
     * Callback.
     */
    public interface INordicScanCallback extends IScanCallback {
        /**
         * Called after the timeout task has already switched this connector to STOP.
         */
        void onTimeout();
    }

    /** for timeout. */
    private static final int SCAN_TIMEOUT_FOR_RECONNECT = 60 * 1000;

    private final INordicScanCallback mCallback;
    private Mode mMode = Mode.STOP;
    /** Reconnect device of last call to setMode(). */
    private BluetoothDevice mOriginDevice = null;
    /**
     * Null while stopped or when no adapter is available; onLeScan then forwards nothing, because
     * equals(null) is false.
     */
    private BluetoothDevice mFwUpdateDevice = null;

    /**
     * Constructor.
     * @param gattClientService GattClientSerice
     * @param callback callback.
     */
    public NordicBleFirmScanConnector(GattClientService gattClientService, INordicScanCallback callback) {
        super(gattClientService, null, gattClientService.getCallScanConnectHandler());
        mCallback = callback;
    }

    @Override
    public String getScheduledTaskType() {
        return "private/scan_for_nordic_ble_firm";
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    public void onLeScan(BluetoothDevice device, String localName, int rssi, byte[] advertisedData) {
        // Both the computed address and the exact local name must match; other advertisements are
        // dropped silently.
        if (device.equals(mFwUpdateDevice) && (localName != null) && localName.equals("GSR-H1000-FWUP")) {
            if (mCallback != null) {
                mCallback.onLeScan(device, localName, rssi, advertisedData);
            }
        }
    }

    /**
     * Every branch calls resetFwUpdateDevice first, so the devices from an earlier call never
     * survive into a new mode.
     */
    @Override
    public void setMode(Mode mode, List<BluetoothDevice> reconnectDeviceList) {
        mMode = mode;

        if (mode == Mode.STOP) {
            resetFwUpdateDevice(null);
            stopScan();
            removeStopScanListener();
        } else if ((reconnectDeviceList != null) && (reconnectDeviceList.size() == 1) ){
            resetFwUpdateDevice(reconnectDeviceList.get(0));
            startScan();
            addStopScanListener();
        } else {
            // Reached for a null list, an empty list or one with several devices; scanning is torn
            // down as for STOP, but mMode keeps the requested mode.
            Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - reconnect device is only one.");

            resetFwUpdateDevice(null);
            stopScan();
            removeStopScanListener();
        }
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        // Builds a new list on each call with at most one entry, the device given to the last
        // accepted setMode.
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        if (mOriginDevice != null) {
            list.add(mOriginDevice);
        }
        return list;
    }

    private void addStopScanListener() {
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // Uses the same key that removeStopScanListener cancels, so stopping removes this pending
        // timeout.
        mGattClientService.schedule("private/scan_timeout_for_nordic_ble_firm", new Runnable() {
            @Override
            public void run() {
                Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - addStopScanListener() timeout");

                // Stopping before the callback unregisters the state listener and the scheduled
                // key before the client hears of the timeout.
                setMode(Mode.STOP, null);

                if ( mCallback != null ) {
                    mCallback.onTimeout();
                }
            }
        }, SCAN_TIMEOUT_FOR_RECONNECT);
    }

    private void removeStopScanListener() {
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mGattClientService.cancel("private/scan_timeout_for_nordic_ble_firm");
    }

    private void resetFwUpdateDevice(BluetoothDevice reconnectDevice) {
        // The original device is stored even if the shifted address cannot be resolved below.
        mOriginDevice = reconnectDevice;
        mFwUpdateDevice = null;

        // FW update device has +1 address..

        if (reconnectDevice != null) {
            String[] addr = reconnectDevice.getAddress().split(":");

            Integer[] byteAddress = new Integer[addr.length];
            for (int i = 0; i < addr.length; i++) {
                byteAddress[i] = Integer.decode("0x" + addr[i]);
            }

            // Adds one to the address as a 48-bit number, carrying from the last byte. For
            // example, "AA:BB:CC:DD:EE:FF" has a last byte of 0x100, which becomes 0 and carries,
            // so EE becomes EF, giving "AA:BB:CC:DD:EF:00". An all-FF address wraps to all zeros.
            for (int i = byteAddress.length - 1; i >= 0; --i) {
                ++byteAddress[i];

                if (byteAddress[i] <= 255) {
                    break;
                }
                byteAddress[i] = 0;
            }

            StringBuilder newAddr = new StringBuilder();
            for (int index = 0; index < addr.length; ++index) {
                if (index != 0) {
                    newAddr.append(":");
                }
                // Two uppercase hex digits per byte rebuild the colon-separated form that
                // getRemoteDevice accepts.
                newAddr.append(String.format("%02X", byteAddress[index]));
            }

            BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
            if (adapter == null) {
                Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - resetFwUpdateDevice() BluetoothAdapter is null.");
            } else {
                // mFwUpdateDevice stays null here, which disables forwarding in onLeScan.
                mFwUpdateDevice = adapter.getRemoteDevice(newAddr.toString());
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - resetFwUpdateDevice() device=" + reconnectDevice
                + ", fwUpdateDevice=" + mFwUpdateDevice);
    }

    /**
     * Registered only between addStopScanListener and removeStopScanListener, and only the
     * Bluetooth state change has an effect.
     */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onScanCallBackFailed() {
            // Do nothing.
        }

        @Override
        public void onFinishedReadAirVersion(boolean isSuccess) {
            // Do nothing.
        }

        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs args) {
            // Do nothing.
        }

        @Override
        public void onBluetoothStateChange(int state) {
            Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - onBluetoothStateChange() state=" + state);

            // Any Bluetooth state change stops scanning.
            setMode(Mode.STOP, null);
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo info) {
            // Do nothing.
        }

    };
}
