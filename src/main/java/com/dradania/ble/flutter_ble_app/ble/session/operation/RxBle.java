package com.dradania.ble.flutter_ble_app.ble.session.operation;

import android.content.Context;

import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.exceptions.CompositeException;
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
     * Also keeps the BleExceptions that arrive after a connection was disposed (each disconnect
     * gives some, wrapped in an UndeliverableException or a CompositeException) away from the
     * thread's crash handler.
     */
    public static void init(Context context) {
        client = RxBleClient.create(context);
        RxJavaPlugins.setErrorHandler(error -> {
            if (!isBleError(error instanceof UndeliverableException ? error.getCause() : error)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            }
        });
    }

    private static boolean isBleError(Throwable error) {
        if (error instanceof CompositeException) {
            for (Throwable each : ((CompositeException) error).getExceptions()) {
                if (!isBleError(each)) {
                    return false;
                }
            }
            return true;
        }
        return error instanceof BleException;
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
