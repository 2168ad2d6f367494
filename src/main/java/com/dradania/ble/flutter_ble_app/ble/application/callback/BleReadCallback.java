/*
 * Takes the bytes a characteristic read returned, or its error.
 */
package com.dradania.ble.flutter_ble_app.ble.application.callback;

public interface BleReadCallback {
    void onResult(byte[] bytes);

    void onFailure(Throwable error);
}
