/*
 * Keeps up regular GATT traffic, every 2 s, on watches reached through a limited random address.
 * After configuration, isLimitedRandomAddress decides whether to schedule a repeating task under a
 * per-device "private/inhibit_service_discovery" type. Each run reads the Tx Power Level
 * characteristic for the two GSHOCK_TYPE_B device types, or writes alert level 0x04 through the
 * Immediate Alert service for other types. The decision is made once per configuration, and close
 * cancels the task.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * ServiceDiscovery抑止サーバー
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {

    // 定期処理の周期
    private static final int WRITE_INTERVAL = 2 * 1000;
    // Immediate Alert 抑止時のWriteAlertLevelの値
    private static final byte INHIBIT_DISCOVER_AL_VALUE = (byte) 0x04;

    public InhibitServiceDiscoveryServer(GattClientService gattClientService, ConnectWatchClient watchClient) {
        mGattClientService = gattClientService;
        mConnectWatchClient = watchClient;
        mImmediateAlertService = watchClient.getImmediateAlertService();
        mDeviceType = watchClient.getDeviceType();
    }

    @Override
    public void close() {
        mGattClientService.cancel(ScheduledTaskService.getType("private/inhibit_service_discovery", mConnectWatchClient.getDevice()));
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int gattStatus) {
        // connectType and gattStatus are ignored; only the address and feature checks decide
        // whether the periodic task starts.
        if (isLimitedRandomAddress()) {
            // WRITE_INTERVAL is passed for both timing arguments, so the task runs every 2000 ms
            // until close cancels it.
            mGattClientService.schedule(ScheduledTaskService.getType("private/inhibit_service_discovery", mConnectWatchClient.getDevice()), new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "run inhibit service discovery.");
                    // The device type is read on each run; a null or any other type takes the
                    // alert-level branch.
                    if (getDeviceType(InhibitServiceDiscoveryServer.this) == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY
                            || getDeviceType(InhibitServiceDiscoveryServer.this) == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
                        runReadTxPower(InhibitServiceDiscoveryServer.this);
                    } else {
                        runWriteAlertLevel(InhibitServiceDiscoveryServer.this);
                    }
                }
            }, WRITE_INTERVAL, WRITE_INTERVAL);
        }
    }

    public boolean isLimitedRandomAddress() {
        // All three conditions must hold, and a null device type makes the result false.
        boolean isLimitedRandomAddress = CasioLibUtil.isRandomAddress(mGattClientService)
                && mDeviceType != null && mDeviceType.isSpecialSupportForRandomAddress();
        if (isLimitedRandomAddress) {
            // The last byte of the cached BLE features value must be 0xFF. Example: {0x01, 0xFF}
            // gives true, while {0xFF, 0x00}, an empty array or no cached value gives false.
            byte[] bleFeatures = mConnectWatchClient.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_BLE_FEATURES);
            isLimitedRandomAddress = (bleFeatures != null && bleFeatures.length > 0) && (bleFeatures[bleFeatures.length - 1] == (byte) 0xFF);
        }
        Log.d(Log.Tag.BLUETOOTH, "isLimitedRandomAddress() ret=" + isLimitedRandomAddress);
        return isLimitedRandomAddress;
    }

    public static CasioLibUtil.DeviceType getDeviceType(InhibitServiceDiscoveryServer server) {
        return server.mDeviceType;
    }

    // ディスカバリを抑止するため、定期的にTx Power Level読み込みをする
    public static void runReadTxPower(InhibitServiceDiscoveryServer server) {
        server.readTxPower();
    }

    // ディスカバリを抑止するため、定期的にAlert Level書き込みをする
    public static void runWriteAlertLevel(InhibitServiceDiscoveryServer server) {
        server.writeAlertLevel();
    }

    private void readTxPower() {
        // Each lookup below logs and returns on null, with no retry until the next periodic run.
        BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
        if (bluetoothGatt == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            return;
        }
        BluetoothGattService txPowerService = bluetoothGatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid());
        if (txPowerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            return;

        }
        BluetoothGattCharacteristic txPowerLevel = txPowerService.getCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL.getUuid());
        if (txPowerLevel == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            return;
        }
        bluetoothGatt.readCharacteristic(txPowerLevel);
    }

    private void writeAlertLevel() {
        // Without an Immediate Alert service the write is skipped silently on each run.
        if (mImmediateAlertService != null) {
            mImmediateAlertService.writeAlertLevel(INHIBIT_DISCOVER_AL_VALUE);
        }
    }

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteImmediateAlertService mImmediateAlertService;
    private final CasioLibUtil.DeviceType mDeviceType;
}
