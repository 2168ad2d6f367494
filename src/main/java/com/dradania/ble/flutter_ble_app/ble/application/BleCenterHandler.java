/*
 * Offers a single shared entry point to Bluetooth for the plugin. An RxBleOperator handles
 * scanning, connecting, reading and writing, and the system BluetoothManager handles adapter
 * on/off, the enabled check and the list of connected devices. initRxBle must run before scan,
 * stopScan, connectByDevice, disconnect, readAction or writeAction, because they all call
 * mOperator, which is null until then and again after deinit. Reactive calls are subscribed at
 * once, their subscriptions are passed to mOperator.add, and each outcome goes to the caller's
 * callback object. refreshDeviceCache opens its own raw GATT connection only to invoke the hidden
 * refresh method on it.
 */
package com.dradania.ble.flutter_ble_app.ble.application;

import static android.content.ContentValues.TAG;

import com.polidea.rxandroidble2.RxBleDevice;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.dradania.ble.flutter_ble_app.ble.BLEPeripheral;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleConnectCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleNotifyCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleReadCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleScanCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleWriteCallback;
import com.dradania.ble.flutter_ble_app.ble.session.operation.RxBle;
import com.dradania.ble.flutter_ble_app.ble.session.operation.RxBleOperator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleCenterHandler
{
    /**
     * Set by initRxBle and cleared by deinit; any operator-backed method called outside that
     * window throws NullPointerException.
     */
    private RxBleOperator mOperator;
    /**
     * Fetched on first use from whichever Context is passed to an adapter method, then kept for
     * the life of the singleton, so later contexts are ignored.
     */
    private BluetoothManager mBluetoothManager;

    private BleCenterHandler()
    {

    }

    public static BleCenterHandler getInstance()
    {
        return SingletonHolder.getInstance2();
    }

    /**
     * The JVM initializes this holder, and so INSTANCE, on the first getInstance call, giving lazy
     * creation that is thread-safe without locking.
     */
    public static class SingletonHolder
    {
        private static final BleCenterHandler INSTANCE = new BleCenterHandler();

        private SingletonHolder()
        {

        }

        public static BleCenterHandler getInstance2()
        {
            return INSTANCE;
        }

    }

    /**
     * Returns false when the device has no adapter; otherwise returns BluetoothAdapter.enable(),
     * which reports whether turning on began, not that the radio is already on.
     */
    public boolean bluetoothON(Context context)
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) new ContextWrapper(context).getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager.getAdapter() != null)
        {
            return mBluetoothManager.getAdapter().enable();
        }
        return false;
    }

    /**
     * Mirrors bluetoothON: false without an adapter, otherwise the result of disable(), which
     * signals that shutdown started.
     */
    public boolean bluetoothOFF(Context context)
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) new ContextWrapper(context).getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager.getAdapter() != null)
        {
            return mBluetoothManager.getAdapter().disable();
        }

        return false;
    }

    /**
     * Scanning is stopped first, and the state listener is registered before the connection is set
     * up, so the connect callback is attached before the attempt begins.
     */
    public void connectByDevice(RxBleDevice device,
                                BleConnectCallback connectCallback, BleNotifyCallback notifyCallback)
    {
        mOperator.stopScan();
        mOperator.setUpConnectionState(device, connectCallback);
        mOperator.setUpConnection(device, connectCallback, notifyCallback);
    }

    /**
     * The operator is released only when RxBle.isEnable() is true; otherwise mOperator stays set.
     * A second call after release does nothing because of the null check.
     */
    public void deinit(Context context)
    {
        if (RxBle.isEnable())
        {
            if (mOperator != null) {
                mOperator.release();
                mOperator = null;
            }
        }

    }

    public void disconnect(String device)
    {
        mOperator.disconnect(device);
    }

    public List<BluetoothDevice> getConnectedDevices(Context context)
    {
        List<BluetoothDevice> list;
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) new ContextWrapper(context).getSystemService(Context.BLUETOOTH_SERVICE);
        }

        // Asks the system for devices on the GATT profile whose state is STATE_CONNECTED.
        list = mBluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT,new int[]{BluetoothProfile.STATE_CONNECTED});

        // An empty result is swapped for a new ArrayList; a non-empty list is returned as the
        // system gave it.
        if(list.isEmpty()){
            Log.d(TAG,"list contains 0 BluetoothDevices");
            return new ArrayList<BluetoothDevice>();
        }
        else{
            Log.d(TAG,"list contains "+list.size()+" BluetoothDevices");
            return list;
        }
    }

    /**
     * Each call sets up RxBle with logging off, marks its state and replaces mOperator with a
     * freshly created operator.
     */
    public void initRxBle(Context context)
    {
        RxBle.init(context);
        RxBle.enableLog(false);
        RxBle.markState();
        mOperator = RxBle.create();
    }

    public boolean isBluetoothEnabled(Context context)
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) new ContextWrapper(context).getSystemService(Context.BLUETOOTH_SERVICE);
        }
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // A device without a Bluetooth adapter counts as disabled.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }

    public void readAction(String key, BLEPeripheral device, final BleReadCallback callback)
    {
        // key must be a characteristic UUID in text form; a malformed key makes UUID.fromString
        // throw IllegalArgumentException before anything is subscribed. Read bytes go to onResult
        // and an error to onFailure.
        mOperator.add(mOperator.readCharacteristic(device.getIdentifier(), UUID.fromString(key))
                .subscribe((v) -> {
                    callback.onResult((byte[]) v);
                }, (e) -> {
                    callback.onFailure((Throwable) e);
                }));
    }

    public void scan(final BleScanCallback scanCallback, ScanFilter scanSettings)
    {
        // When the default adapter is off, the method returns without calling either callback. The
        // ScanFilter parameter is passed unchanged to mOperator.scan.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            return;
        }
        mOperator.add(mOperator.scan(scanSettings)
                .subscribe((v) -> {
                    scanCallback.onResult((ScanResult) v);
                }, (e) -> {
                    scanCallback.onFailure((Throwable) e);
                }));
    }

    public void stopScan()
    {
        mOperator.stopScan();
    }

    public void writeAction(byte[] bytes, String key, BLEPeripheral device, final BleWriteCallback bleWriteCallback)
    {
        // Every success is reported as the fixed string SUCCESS and the emitted value is
        // discarded; key follows the same UUID rule as readAction.
        mOperator.add(mOperator.writeCharacteristic(device.getIdentifier(), UUID.fromString(key), bytes)
                .subscribe((v) -> {
                    bleWriteCallback.onResult("SUCCESS");
                }, (e) -> {
                    bleWriteCallback.onFailure((Throwable) e);
                }));
    }

    public void refreshDeviceCache(BluetoothDevice device, Context context) {
        try {
            // autoConnect is false, so connectGatt attempts a direct connection; the callback
            // serves only to get a BluetoothGatt on which refresh can run. A null device or a null
            // context leads into the NullPointerException catch.
            device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    Log.d(TAG, "super.onConnectionStateChange(gatt, status, newState);");
                    // Status 0 is BluetoothGatt.GATT_SUCCESS. Both branches refresh and then close
                    // the GATT; only the log text differs, so the first state change of any kind
                    // ends this connection.
                    if(status == 0){
                        Log.d(TAG, "refreshDeviceCache is " + refreshDeviceCache(gatt) + ", newState: " + newState);
                    }else {
                        Log.d(TAG, "status: " + status + ", " + "result refreshDeviceCache is " + refreshDeviceCache(gatt) + ", newState: " + newState);
                    }
                }

                // This override and the ones after it only call super and log.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    Log.d(TAG, "super.onServicesDiscovered(gatt, status);");
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    Log.d(TAG, "super.onCharacteristicRead(gatt, characteristic, status);");
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    Log.d(TAG, "super.onCharacteristicWrite(gatt, characteristic, status);");
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    Log.d(TAG, "super.onCharacteristicChanged(gatt, characteristic);");
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    Log.d(TAG, "super.onDescriptorRead(gatt, descriptor, status);");
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    Log.d(TAG, "super.onDescriptorWrite(gatt, descriptor, status);");
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                    Log.d(TAG, "super.onReliableWriteCompleted(gatt, status);");
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    Log.d(TAG, "super.onReadRemoteRssi(gatt, rssi, status);");
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    Log.d(TAG, "super.onMtuChanged(gatt, mtu, status);");
                }

                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                    Log.d(TAG, "super.onPhyUpdate(gatt, txPhy, rxPhy, status);");
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(gatt, txPhy, rxPhy, status);
                    Log.d(TAG, "super.onPhyRead(gatt, txPhy, rxPhy, status);");
                }
            });
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "illegalArgumentException occurred while refreshing device");
        } catch(NullPointerException e) {
            Log.e(TAG, "nullPointerException occurred while refreshing device");
        }
    }

    // Calls the hidden BluetoothGatt.refresh() via reflection, then disconnects and closes the GATT.
    private boolean refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        try {
            BluetoothGatt localBluetoothGatt = bluetoothGatt;
            // getMethod throws NoSuchMethodException when refresh is missing, rather than
            // returning null, so that case goes to the catch and returns false.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                // The unboxing expects refresh to return a Boolean; a null return throws here and
                // is handled by the catch, which still disconnects and closes.
                boolean success = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                // The GATT is disconnected and closed here after refresh, and also in the catch
                // below when refresh throws.
                localBluetoothGatt.disconnect();
                localBluetoothGatt.close();
                return success;
            }
        }
        catch(Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // Reached only after an exception has been caught, since getMethod never returns null.
        return false;
    }

}
