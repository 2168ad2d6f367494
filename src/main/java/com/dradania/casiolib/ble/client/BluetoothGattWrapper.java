/*
 * Serializes Android GATT operations so that only one read or write is in flight at a time. Each
 * public read or write queues a task on a single-thread executor. The task closes a shared
 * ConditionVariable and records what it is waiting for in volatile fields. It then posts the real
 * BluetoothGatt call to the main looper and blocks until a matching callback method opens the
 * variable, the call fails, or a timeout expires. The callback methods are meant to be invoked
 * from the app's GATT callback. close() releases any blocked task and shuts the queue down, so
 * later requests are dropped.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Wrapper of BluetoothGatt.<br>
 */
public final class BluetoothGattWrapper {
    /**
     * Maximum time in milliseconds (10 s) that a queued task blocks waiting for its callback
     * before moving on to the next queued operation.
     */
    private static final long WAITING_TIMEOUT = 10000L;
    /**
     * Longer 20 s wait, chosen in writeCharacteristic only when the waiting type is
     * WRITE_APP_CONTROL.
     */
    private static final long WAITING_TIMEOUT_APP_CONTROL = 20000L;

    /**
     * Tells the callback methods which completion the blocked task expects; a callback whose kind
     * differs from the current value is ignored.
     */
    public enum WaitingType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI,
        /**
         * onCharacteristicWrite never matches this type, so a write queued with it is released
         * only by openWaitingOfType(WRITE_APP_CONTROL), by a failed or refused call, or by the 20
         * s timeout.
         */
        WRITE_APP_CONTROL,
    }

    private final Context mContext;
    private final BluetoothGatt mBluetoothGatt;
    /**
     * Single thread, so queued tasks run strictly in submission order, and each holds the thread
     * while it blocks on mConditionVariable.
     */
    private final ExecutorService mQueuingExecutor;
    /**
     * BluetoothGatt calls are posted here so they run on the main thread, while the executor
     * thread is left free to block.
     */
    private final Handler mMainHandler;
    /**
     * Written by the executor thread and read by the callback methods, hence volatile; null means
     * no operation is waiting.
     */
    private volatile WaitingType mWaitingType = null;
    /**
     * Target of the pending read or characteristic write, compared by service and characteristic
     * UUID in the callbacks.
     */
    private volatile BluetoothGattCharacteristic mWaitingCharacteristic = null;
    /**
     * Target of the pending descriptor write, compared in onDescriptorWrite.
     */
    private volatile BluetoothGattDescriptor mWaitingDescriptor = null;
    /**
     * Created open so nothing blocks before the first task; each task closes it itself, and
     * close() reopens it to wake a blocked task.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);
    /**
     * Holds the last value sent by writeCharacteristic for each service and characteristic pair;
     * it is emptied by close().
     */
    private final RemoteValueCache mWriteValueCache = new RemoteValueCache();

    private BluetoothGattWrapper(Context ctx, BluetoothGatt bluetoothGatt) {
        mContext = ctx;
        mBluetoothGatt = bluetoothGatt;
        mQueuingExecutor = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates a BluetoothGattWrapper based on BluetoothGatt.<br>
     *
     * @param ctx context
     * @param bluetoothGatt BluetoothGatt
     * @return BluetoothGattWrapper, or null if bluetoothGatt is null
     */
    @Nullable
    public static BluetoothGattWrapper newInstance(@NonNull Context ctx,
                                                   @NonNull BluetoothGatt bluetoothGatt) {
        // Returns null rather than throwing when no BluetoothGatt is supplied, despite the
        // @NonNull annotation, so callers must check the result.
        if (bluetoothGatt == null) {
            return null;
        } else {
            return new BluetoothGattWrapper(ctx, bluetoothGatt);
        }
    }

    /**
     * Uses the control mechanism to synchronize the BLE API.<br>
     * <p>
     * See {@link BluetoothGatt#close()}.<br>
     * </p>
     */
    public void close() {
        // From Android 12 (S) onward, BLUETOOTH_CONNECT must be granted at runtime; without it the
        // close call is skipped with a warning, but the local cleanup below still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            } else {
                mBluetoothGatt.close();
            }
        } else {
            mBluetoothGatt.close();
        }
        // Opening first wakes a task blocked in block(), so it can finish. shutdownNow then
        // discards tasks still queued, and later requests see isShutdown() and return early.
        mConditionVariable.open();
        mQueuingExecutor.shutdownNow();
        mWriteValueCache.clear();
    }

    /**
     * See {@link BluetoothGatt#connect()}.<br>
     *
     * @return true if the connection is initiated successfully.
     */
    public boolean connect() {
        // The same permission guard as close(), but here a missing permission is reported as
        // false, like a failed connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return false;
            } else {
                return mBluetoothGatt.connect();
            }
        } else {
            return mBluetoothGatt.connect();
        }
    }

    /**
     * See {@link BluetoothGatt#disconnect()}.<br>
     */
    public void disconnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            } else {
                mBluetoothGatt.disconnect();
            }
        } else {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Discovers services offered by the remote device.<br>
     * See {@link BluetoothGatt#discoverServices()}.<br>
     *
     * @return true, if the remote service discovery has been started
     */
    public boolean discoverServices() {
        // Returns false when the permission is missing, so callers cannot tell a refusal from a
        // discovery that failed to start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return false;
            } else {
                return mBluetoothGatt.discoverServices();
            }
        } else {
            return mBluetoothGatt.discoverServices();
        }
    }

    /**
     * See {@link BluetoothGatt#getDevice()}.<br>
     */
    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * See {@link BluetoothGatt#getService(UUID)}.<br>
     *
     * @param uuid UUID
     * @return BluetoothGattService. BluetoothGattService not found if null.
     */
    public BluetoothGattService getService(UUID uuid) {
        return mBluetoothGatt.getService(uuid);
    }

    /**
     * See {@link RemoteValueCache}.<br>
     * This class retains the value of the request of the BLE API.<br>
     */
    public RemoteValueCache getWriteValueCache() {
        return mWriteValueCache;
    }

    /**
     * BLE API callback.<br>
     */
    public void onCharacteristicRead(@NonNull BluetoothGattCharacteristic characteristic) {
        // Ignores reads when no read is pending, for example a late callback that arrives after
        // the waiting task timed out and reset mWaitingType to null.
        if (mWaitingType != WaitingType.READ_CHARACTERISTIC) {
            return;
        }

        UUID waitingServiceUuid = mWaitingCharacteristic.getService().getUuid();
        UUID waitingCharacteristicUuid = mWaitingCharacteristic.getUuid();
        UUID serviceUuid = characteristic.getService().getUuid();
        UUID characteristicUuid = characteristic.getUuid();

        // Both UUIDs must match, because the same characteristic UUID may appear under different
        // services. Only a read of the exact pending characteristic releases the waiting task.
        if (waitingServiceUuid.equals(serviceUuid)
                && waitingCharacteristicUuid.equals(characteristicUuid)) {
            mConditionVariable.open();
        }
    }

    /**
     * BLE API callback.<br>
     */
    public void onCharacteristicWrite(@NonNull BluetoothGattCharacteristic characteristic) {
        // Only plain WRITE_CHARACTERISTIC waits are released here; a write queued as
        // WRITE_APP_CONTROL falls through and keeps waiting.
        if (mWaitingType != WaitingType.WRITE_CHARACTERISTIC) {
            return;
        }

        UUID waitingServiceUuid = mWaitingCharacteristic.getService().getUuid();
        UUID waitingCharacteristicUuid = mWaitingCharacteristic.getUuid();
        UUID serviceUuid = characteristic.getService().getUuid();
        UUID characteristicUuid = characteristic.getUuid();

        if (waitingServiceUuid.equals(serviceUuid)
                && waitingCharacteristicUuid.equals(characteristicUuid)) {
            mConditionVariable.open();
        }
    }

    /**
     * BLE API callback.<br>
     */
    public void onDescriptorWrite(@NonNull BluetoothGattDescriptor descriptor) {
        if (mWaitingType != WaitingType.WRITE_DESCRIPTOR) {
            return;
        }

        UUID waitingServiceUuid = mWaitingDescriptor.getCharacteristic().getService().getUuid();
        UUID waitingCharacteristicUuid = mWaitingDescriptor.getCharacteristic().getUuid();
        UUID waitingDescriptorUuid = mWaitingDescriptor.getUuid();
        UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();
        UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
        UUID descriptorUuid = descriptor.getUuid();

        // Service, characteristic and descriptor UUIDs must all match, for example the CCC
        // descriptor of one specific characteristic.
        if (waitingServiceUuid.equals(serviceUuid)
                && waitingCharacteristicUuid.equals(characteristicUuid)
                && waitingDescriptorUuid.equals(descriptorUuid)) {
            mConditionVariable.open();
        }
    }

    /**
     * BLE API callback.<br>
     */
    public void onReadRemoteRssi() {
        openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
    }


    /**
     * Generic release used for waits with no dedicated matching logic, such as READ_REMOTE_RSSI
     * and WRITE_APP_CONTROL; nothing happens unless the given type is the one currently awaited.
     */
    public void openWaitingOfType(WaitingType waitingType) {
        if (mWaitingType == waitingType) {
            mConditionVariable.open();
        }
    }

    /**
     * See {@link BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)}.<br>
     * Uses the control mechanism to synchronize the BLE API.<br>
     *
     * @param characteristic BluetoothGattCharacteristic
     */
    public void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        try {
            // Early exit after close(); the catch below still covers a shutdown that happens
            // between this check and execute().
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown."
                        + " characteristic=" + characteristic.getUuid());
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closed before the GATT call is posted, so an immediate open() from a failure
                    // on the main thread cannot be cancelled by a later close and turned into a
                    // full timeout.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.READ_CHARACTERISTIC;
                    mWaitingCharacteristic = characteristic;

                    // The GATT call runs on the main thread, while this executor thread goes on to
                    // block below.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    // Releases the waiting task at once, so a missing permission
                                    // costs no 10 s timeout.
                                    mConditionVariable.open();
                                    return;
                                }
                            }

                            // A false return means no callback will follow, so the variable is
                            // opened here instead.
                            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to readCharacteristic."
                                        + " UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // block() returns false on timeout; in both cases the task ends and the next
                    // queued operation may start, without knowing whether this read completed.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readCharacteristic."
                                + " UUID=" + characteristic.getUuid());
                    }
                    // Cleared so a late callback for this read can no longer open the variable for
                    // a later operation.
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * See {@link BluetoothGatt#readRemoteRssi()}.<br>
     * Uses the control mechanism to synchronize the BLE API.<br>
     */
    public void readRemoteRssi() {
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    // No target is recorded; any onReadRemoteRssi callback releases this wait.
                    mWaitingType = WaitingType.READ_REMOTE_RSSI;

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    mConditionVariable.open();
                                    return;
                                }
                            }

                            if (!mBluetoothGatt.readRemoteRssi()) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to readRemoteRssi.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRemoteRssi.");
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Calls the hidden BluetoothGatt#refresh() method by reflection.<br>
     */
    public void refresh() {
        Log.d(Log.Tag.BLUETOOTH, "call refresh() API.");
        try {
            // refresh() is not part of the public BluetoothGatt API, so it is looked up by name at
            // run time.
            Method localMethod = BluetoothGatt.class.getMethod("refresh");
            localMethod.invoke(mBluetoothGatt);
        } catch (Exception e) {
            // Any failure is logged with this one message, whether the method is absent, not
            // accessible, or throws when invoked.
            Log.w(Log.Tag.BLUETOOTH, "not found BluetoothGatt#refresh() method.");
        }
    }

    /**
     * See {@link BluetoothGatt#requestConnectionPriority(int)}.<br>
     */
    public boolean requestConnectionPriority(int connectionPriority) {
        // The connection priority request is made directly, not queued, so it does not wait behind
        // pending reads or writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return false;
            }
        }
        Log.d(Log.Tag.BLUETOOTH, "call requestConnectionPriority() API.");
        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * See {@link BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)}.<br>
     * Uses the control mechanism to synchronize the BLE API.<br>
     *
     * @param characteristic BluetoothGattCharacteristic
     * @param value value to write
     */
    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic,
                                    @NonNull byte[] value) {
        // Uses the normal 10 s timeout and is released by onCharacteristicWrite.
        writeCharacteristic(characteristic, value, WaitingType.WRITE_CHARACTERISTIC);
    }

    /**
     * See {@link BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)}.<br>
     * Uses the control mechanism to synchronize the BLE API.<br>
     *
     * @param characteristic BluetoothGattCharacteristic
     * @param srcValue value to write; it is copied before queuing
     * @param waitingType WaitingType
     */
    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic,
                                    @NonNull byte[] srcValue,
                                    @NonNull WaitingType waitingType) {
        // Copied so that changes the caller makes to its array after this returns cannot alter the
        // bytes written later from the queue.
        byte[] value = Arrays.copyOf(srcValue, srcValue.length);
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown."
                        + " characteristic=" + characteristic.getUuid()
                        + ", writeType=" + characteristic.getWriteType());
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    // The caller's waiting type decides both which callback releases the wait and
                    // which timeout is used below.
                    mWaitingType = waitingType;
                    mWaitingCharacteristic = characteristic;

                    mMainHandler.post(new Runnable() {
                        // Main-thread body: checks permission, logs and caches the value, then
                        // picks the API-level-specific write.
                        private void writeCharacteristic() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic."
                                            + " UUID=" + characteristic.getUuid());
                                    mConditionVariable.open();
                                    return;
                                }
                            }
                            Log.d(Log.Tag.BLUETOOTH,
                                    "writeCharacteristic. value=" + CasioLibUtil.toHexString(value));
                            //Put the value of request to cache.
                            GattUuid waitingGattService =
                                    GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
                            GattUuid waitingGattCharacteristic =
                                    GattUuid.getGattUuidFromUuid(characteristic.getUuid());
                            // The value is cached before the write is issued, so it stays in the
                            // cache even if the write is then refused or times out.
                            mWriteValueCache.put(waitingGattService, waitingGattCharacteristic, value);

                            // API 33 added a writeCharacteristic overload that takes the value
                            // directly and returns a status code; older devices use the deprecated
                            // setValue-then-write form.
                            if (Build.VERSION.SDK_INT >= 33) {
                                writeCharacteristicSince33(characteristic);
                            } else {
                                writeCharacteristic(characteristic);
                            }
                        }

                        // Legacy path: the value is stored on the shared characteristic object,
                        // and the boolean result tells whether the write was started.
                        private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic."
                                            + " UUID=" + characteristic.getUuid());
                                    mConditionVariable.open();
                                    return;
                                }
                            }
                            characteristic.setValue(value);
                            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic."
                                        + " UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }

                        // API 33 path; the bytes are passed directly, and any status other than
                        // BluetoothStatusCodes.SUCCESS is treated as a failure.
                        private void writeCharacteristicSince33(BluetoothGattCharacteristic characteristic) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic."
                                            + " UUID=" + characteristic.getUuid());
                                    mConditionVariable.open();
                                    return;
                                }
                            }
                            // The characteristic's own write type is kept, so a characteristic set
                            // for write-without-response stays that way.
                            int status = mBluetoothGatt.writeCharacteristic(characteristic, value, characteristic.getWriteType());
                            if (status != BluetoothStatusCodes.SUCCESS) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic."
                                        + " UUID=" + characteristic.getUuid()
                                        + ", StatusCode=" + status);
                                mConditionVariable.open();
                            }
                        }

                        @Override
                        public void run() {
                            writeCharacteristic();
                        }
                    });

                    // For example, WRITE_APP_CONTROL waits up to 20000 ms, while
                    // WRITE_CHARACTERISTIC waits 10000 ms.
                    long timeout = (waitingType == WaitingType.WRITE_APP_CONTROL)
                            ? WAITING_TIMEOUT_APP_CONTROL
                            : WAITING_TIMEOUT;
                    if  (!mConditionVariable.block(timeout)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeCharacteristic."
                                + " UUID=" + characteristic.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * See {@link BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)}.<br>
     * Uses the control mechanism to synchronize the BLE API.<br>
     *
     * @param descriptor BluetoothGattDescriptor
     * @param srcValue value to write; it is copied before queuing
     */
    public void writeDescriptor(@NonNull BluetoothGattDescriptor descriptor,
                                @NonNull byte[] srcValue) {
        // Copied for the same reason as in writeCharacteristic: the array is read later on the
        // main thread.
        byte[] value = Arrays.copyOf(srcValue, srcValue.length);
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown."
                        + " descriptor=" + descriptor.getUuid());
                return;
            }
            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConditionVariable.close();
                    mWaitingType = WaitingType.WRITE_DESCRIPTOR;
                    // mWaitingCharacteristic is not touched; onDescriptorWrite compares only
                    // against this descriptor.
                    mWaitingDescriptor = descriptor;

                    mMainHandler.post(new Runnable() {
                        // Legacy descriptor write: the value is set on the descriptor object
                        // first, even if the permission check then aborts.
                        private void writeDescriptor() {
                            descriptor.setValue(value);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    mConditionVariable.open();
                                    return;
                                }
                            }

                            Log.d(Log.Tag.BLUETOOTH,
                                    "writeDescriptor. value=" + CasioLibUtil.toHexString(value));
                            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor."
                                        + " UUID=" + descriptor.getUuid());
                                mConditionVariable.open();
                            }
                        }

                        // API 33 form, which passes the value directly and checks a
                        // BluetoothStatusCodes result instead of a boolean.
                        private void writeDescriptorSince33() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                    mConditionVariable.open();
                                    return;
                                }
                            }

                            Log.d(Log.Tag.BLUETOOTH,
                                    "writeDescriptor. value=" + CasioLibUtil.toHexString(value));
                            int status = mBluetoothGatt.writeDescriptor(descriptor, value);
                            if (status != BluetoothStatusCodes.SUCCESS) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor."
                                        + " UUID=" + descriptor.getUuid()
                                        + ", StatusCode=" + status);
                                mConditionVariable.open();
                            }
                        }

                        @Override
                        public void run() {
                            // For the Client Characteristic Configuration descriptor, local
                            // notification delivery is switched as well as the remote value
                            // written.
                            if (GattUuid.CCC.getUuid().equals(descriptor.getUuid())) {
                                // Any value other than BleConstants.DISABLE_NOTIFICATION_VALUE
                                // counts as enabling, so both notify and indicate values turn
                                // local delivery on.
                                boolean enable = !Arrays.equals(BleConstants.DISABLE_NOTIFICATION_VALUE, value);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        && mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                } else {
                                    // The result is only logged; a false result does not stop the
                                    // descriptor write below.
                                    boolean result = mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);
                                    Log.d(Log.Tag.BLUETOOTH,
                                            "setCharacteristicNotification. success=" + result + ", enable=" + enable);
                                }
                            }
                            // Runs in every case, including when the notification setup above was
                            // skipped for lack of permission; writeDescriptor() checks the
                            // permission again and opens the variable if it is missing.
                            writeDescriptor();
                        }
                    });

                    // Descriptor writes always use the 10 s timeout; the wait ends on a matching
                    // onDescriptorWrite, a failure, or the timeout.
                    if  (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeDescriptor."
                                + " UUID=" + descriptor.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

}
