package com.dradania.ble.flutter_ble_app.ble.session.operation;

import android.content.Context;

import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;

/**
 * Holds the process-wide RxBleClient. init makes it, markState records that it is ready, and
 * create hands out an operator over it.
 */
public final class RxBle {
    private static RxBleClient client;
    private static boolean enable;

    private RxBle() {
    }

    public static void init(Context context) {
        client = RxBleClient.create(context);
    }

    public static void enableLog(boolean enable) {
        RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(enable ? LogConstants.VERBOSE : LogConstants.NONE)
                .build());
    }

    public static void markState() {
        enable = client != null;
    }

    public static boolean isEnable() {
        return enable;
    }

    public static RxBleOperator create() {
        return new RxBleOperator(client);
    }
}
