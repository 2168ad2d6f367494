/*
 * Runs BLE scanning under an explicitly set mode and reconnects paired watches it finds. setMode
 * stores the mode and optional target list, then stops scanning or starts it. It marks the result
 * listener as pairing only in SCAN mode. onLeScan acts only in the two reconnect modes, and only
 * when background connection and auto connection are enabled. It connects a paired watch whose
 * client is DISCONNECTED and which is in the target list, if a list was set.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.Log;

import java.util.List;

public class ManualScanConnector extends ScanConnectorBase {

    public ManualScanConnector(GattClientService gattClientService, IScanCallback scanCallback, Handler handler) {
        super(gattClientService, scanCallback, handler);
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        return mEnableReconnectDeviceList;
    }

    @Override
    public void setMode(Mode mode, List<BluetoothDevice> reconnectDeviceList) {
        mMode = mode;
        // The list is kept as given; null means onLeScan accepts any device.
        mEnableReconnectDeviceList = reconnectDeviceList;
        if (mode == Mode.STOP) {
            stopScan();

        } else if (mode == Mode.RECONNECT) {
            // RECONNECT stops scanning when background connection is off, no watch is paired, or
            // every paired watch is already connected.
            if (!CasioLib.getInstance().getConfig().mEnableBackgroundConnection
                    || !mGattClientService.hasPairingPairedWatch()
                    || mGattClientService.isConnectedAllPairedWatch()) {
                stopScan();

            } else {
                onScanCallBackResultListener.setIsPairing(false);
                startScan();

            }

        } else if (mode == Mode.SCAN_AND_RECONNECT) {
            // Unlike RECONNECT, this mode starts scanning without checking configuration or
            // pairing state.
            onScanCallBackResultListener.setIsPairing(false);
            startScan();
        } else if (mode == Mode.SCAN) {
            onScanCallBackResultListener.setIsPairing(true);
            startScan();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
        // Background connection gates every result, and SCAN mode has no further handling here.
        if (!CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
            return;
        }

        if (mMode == Mode.RECONNECT || mMode == Mode.SCAN_AND_RECONNECT) {
            if (!mGattClientService.isEnabledAutoConnection()) {
                return;
            }
            if (mEnableReconnectDeviceList != null && !mEnableReconnectDeviceList.contains(device)) {
                Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector not connect because not target device. target-list=" + mEnableReconnectDeviceList + ", device=" + device);
                return;
            }
            if (mGattClientService.getWatchInfo(device).isPaired()) {
                ConnectWatchClient client = mGattClientService.getConnectWatchClient(device);
                Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector discovered connect target. device=" + device + ", connectionState=" + client.getConnectionState());
                // A watch that is connecting or connected when seen again is left alone.
                if (client.getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
                    Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector - connect()");
                    mGattClientService.connect(device);
                }
            } else {
                Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector not connect because device is not paired. device=" + device);
            }
        }
    }

    /**
     * Starts in STOP, so results are ignored until setMode selects a reconnect mode.
     */
    private Mode mMode = Mode.STOP;
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;

    @Override
    public String getScheduledTaskType() {
        return "private/scan";
    }
}
