package com.dradania.ble.flutter_ble_app.ble.application.callback;

/**
 * Characteristics found on a connected device and the values they notify.
 */
public interface BleNotifyCallback {
    void onCharacteristicFound(String characteristicUUID);

    void onNotifyResult(String notifyValue);

    void onNotifyInitFailure(Throwable error);
}
