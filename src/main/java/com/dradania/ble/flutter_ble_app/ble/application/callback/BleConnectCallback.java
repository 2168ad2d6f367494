package com.dradania.ble.flutter_ble_app.ble.application.callback;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Connection state changes of one device, and the error that ended its connection.
 */
public interface BleConnectCallback {
    void onConnectResult(RxBleDevice rxBleDevice, RxBleConnection.RxBleConnectionState rxBLEConnectionState);

    void onFailure(Throwable error, RxBleDevice rxBleDevice);
}
