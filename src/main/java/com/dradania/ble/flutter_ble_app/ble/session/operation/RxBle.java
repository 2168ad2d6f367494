package com.dradania.ble.flutter_ble_app.ble.session.operation;

import android.content.Context;

import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Holds the process-wide RxBleClient. init makes it, markState records that it is ready, and
 * create hands out an operator over it.
 */
public final class RxBle {
    private static RxBleClient client;
    private static boolean enable;

    private RxBle() {
    }

    /**
     * Also routes errors that arrive after a connection was disposed (a BleException wrapped in an
     * UndeliverableException, as every disconnect gives) away from the thread's crash handler.
     */
    public static void init(Context context) {
        client = RxBleClient.create(context);
        RxJavaPlugins.setErrorHandler(error -> {
            if (!(error instanceof UndeliverableException && error.getCause() instanceof BleException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            }
        });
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
