/*
 * Takes a write's result as a string, or its error.
 */
package com.dradania.ble.flutter_ble_app.ble.application.callback;

public interface BleWriteCallback {
    void onResult(String value);

    void onFailure(Throwable error);
}
