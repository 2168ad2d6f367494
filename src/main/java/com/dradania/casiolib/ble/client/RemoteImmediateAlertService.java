/*
 * Writes a one-byte alert level to the remote Immediate Alert service's Alert Level
 * characteristic. Neither overload reports a result to listeners; the outcome of each write is
 * only logged.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants.AlertLevel;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * リモートImmediate-Alertサービス
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase {
    public RemoteImmediateAlertService(
            final BluetoothGattWrapper bluetoothGatt, final CasioLibUtil.DeviceType deviceType) {
        super(bluetoothGatt, deviceType, GattUuid.IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * Alert Level(IAS-Alert-Level)書き込みを行います。
     *
     * @param alertLevel    Alert Level
     */
    public void writeAlertLevel(final AlertLevel alertLevel) {
        // Delegates to the byte overload with the enum's raw value.
        writeAlertLevel(alertLevel.getValue());
    }

    /**
     * Alert Level(IAS-Alert-Level)書き込みを行います。
     *
     * @param alertLevel    Alert Level
     */
    public void writeAlertLevel(final byte alertLevel) {
        final byte[] value = {alertLevel};
        // Uses All Features class 1 when an all-features server is set; otherwise it does a direct
        // write with no response. The write returns false only on the direct path when the
        // characteristic is missing, and nothing beyond the log line follows from that.
        final boolean success = writeCharacteristic(
                GattUuid.ALERT_LEVEL, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                (byte) 1);
        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + success);
    }
}
