/*
 * Takes a device found by a scan, or the scan's error.
 */
package com.dradania.ble.flutter_ble_app.ble.application.callback;

import com.polidea.rxandroidble2.scan.ScanResult;

public interface BleScanCallback {
    void onResult(ScanResult scanResult);

    void onFailure(Throwable error);
}
