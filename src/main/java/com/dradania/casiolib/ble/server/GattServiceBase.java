package com.dradania.casiolib.ble.server;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * BLE GATT server service base class
 */
public abstract class GattServiceBase {
    
    // Application's GATT server opening interface
    private final BluetoothGattServer mBluetoothGattServer;
    
    protected final int NOTIFICATION_MARGIN = 100;
    protected final int INDICATION_MARGIN = 300;
    
    /**
     * Internal workaround for BluetoothGattServer.notifyCharacteristicChanged implementation on API
     * 32 and below.
     *
     * @param context        context used for the permission check
     * @param device         Bluetooth Device
     * @param characteristic Bluetooth Gatt Characteristic
     * @param indicate       Boolean indicate (confirm) or notify (no confirmation)
     * @param value          the characteristic value to be sent to device.
     * @return status of call.
     */
    private final boolean notifyCharacteristicChangedBefore32(Context context,
                                                        BluetoothDevice device,
                                                        BluetoothGattCharacteristic characteristic,
                                                        boolean indicate,
                                                        byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "notifyCharacteristicChangedBefore32()"
                + " UUID=" + characteristic.getUuid()
                + ", indication=" + indicate + ", value=" + Arrays.toString(value));
    
        // This path runs only below API 33, so the check applies to API 31 and 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return false;
            }
        }
        
        // The pre-33 notify call sends the value stored in the characteristic, so it must be set
        // before notifying. The shared characteristic object keeps this value afterwards.
        characteristic.setValue(value); // Set the data to send to the characteristic
        
        // The result only says whether the request was accepted, not whether it was delivered.
        return mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, indicate);
    }
    
    /**
     * Initialize BLE GATT server service.
     *
     * @param gattServer the GATT server opening interface
     */
    public GattServiceBase(BluetoothGattServer gattServer) {
        // Every operation in this class goes through this server. A subclass must not use it after
        // GattServerService has closed it.
        mBluetoothGattServer = gattServer;
    }

    
    /** 
     * Add service.
     * 
     * @param context context of the service
     * @param service service to add
     */
    public final void addService(Context context, BluetoothGattService service) {
    
        // Without BLUETOOTH_CONNECT on API 31+ the service is not added, and no error is reported
        // to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return;
            }
        }
        
        // Adding a service is asynchronous. Completion is reported through
        // BluetoothGattServerCallback.onServiceAdded.
        mBluetoothGattServer.addService(service);
    }
    
    /**
     * Close BluetoothGattService.
     */
    public void close() {
        // do nothing by default
    }
    
    
    /**
     * Get Gatt service instance by UUID.
     * 
     * @param uuid Gatt service UUID
     * @return Gatt service instance
     */
    public final BluetoothGattService getService(GattUuid uuid) {
        // Null if no service with this UUID has been added to the server.
        return mBluetoothGattServer.getService(uuid.getUuid());
    }
    
    
    /**
     * Notification or indication to connected devices.
     *
     * @param context        context used for the permission check
     * @param device         Bluetooth Device
     * @param characteristic Bluetooth Gatt Characteristic
     * @param indication     Boolean indicate (confirm) or notify (no confirmation)
     * @param value          the characteristic value to be sent to device.
     * @return success or failure of notification/indication request
     */
    public final boolean notifyCharacteristicChanged(Context context,
                                                        BluetoothDevice device,
                                                        BluetoothGattCharacteristic characteristic,
                                                        boolean indication,
                                                        byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "notifyCharacteristicChanged() UUID=" + characteristic.getUuid()
                + ", indication=" + indication + ", value=" + Arrays.toString(value));

        // API 33+ implementation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the value is passed straight to the server call. The characteristic's
            // stored value is not changed.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return false;
            }
            
            int statusCode = mBluetoothGattServer.notifyCharacteristicChanged(device,
                    characteristic,
                    indication,
                    value);
            Log.d(Log.Tag.BLUETOOTH, "notifyCharacteristicChanged() statusCode=" + statusCode);
            // The API 33 call returns a BluetoothStatusCodes value. The comparison works because
            // SUCCESS and GATT_SUCCESS are both 0.
            return (statusCode == BluetoothGatt.GATT_SUCCESS);
        } else {    // API 32-
            return notifyCharacteristicChangedBefore32(
                    context,
                    device,
                    characteristic,
                    indication,
                    value);
        }
    }
    
    /**
     * Register service to server (to call addService in inherit class)
     */
    public abstract void requestRegisterService();
    
    /**
     * Process at the event when Read request is received from a connected device.
     * 
     * @param service Gatt service
     * @param characteristic Gatt characteristics
     * @param device Connected devices
     * @param requestId Request ID
     * 
     * @return True if this service has consumed the event
     */
    public boolean onCharacteristicReadRequest(
            GattUuid service,
            GattUuid characteristic,
            BluetoothDevice device,
            int requestId) {
        // The base claims nothing, so the dispatcher moves on to the next service and finally
        // answers GATT_REQUEST_NOT_SUPPORTED.
        return false;
    }
    
    /**
     * Process at the event when Write request is received from a connected device.
     * 
     * @param service Gatt service
     * @param characteristic Gatt characteristics
     * @param device Connected devices
     * @param requestId Request ID
     * @param responseNeeded Is response necessary
     * @param offset Offset of data to be written
     * @param value Value of data to be written
     * 
     * @return True if this service has consumed the event
     */
    public boolean onCharacteristicWriteRequest(
            GattUuid service,
            GattUuid characteristic,
            BluetoothDevice device,
            int requestId,
            boolean responseNeeded,
            int offset,
            byte[] value) {
        // Returning false sends the request on to the next service. A subclass returning true must
        // send any needed response itself.
        return false;
    }
    
    /**
     * Process at the event when Descriptor Read request is received from a connected device.
     * 
     * @param service Gatt service
     * @param characteristic Gatt characteristics
     * @param descriptor Gatt descriptors
     * @param device Connected devices
     * @param requestId Request ID
     * @return True if this service has consumed the event
     */
    public boolean onDescriptorReadRequest(
            GattUuid service,
            GattUuid characteristic,
            GattUuid descriptor,
            BluetoothDevice device,
            int requestId) {
        // Unclaimed here, the request ends in the dispatcher's GATT_REQUEST_NOT_SUPPORTED reply.
        return false;
    }
    
    /**
     * Process at the event when Descriptor Write request is received from a connected device.
     * 
     * @param service Gatt service
     * @param characteristic Gatt characteristics
     * @param descriptor Gatt descriptors
     * @param device Connected devices
     * @param requestId Request ID
     * @param responseNeeded Is response necessary
     * @param offset Offset of data to be written
     * @param value Value of data to be written
     * 
     * @return True if this service has consumed the event
     */
    public boolean onDescriptorWriteRequest(
            GattUuid service,
            GattUuid characteristic,
            GattUuid descriptor,
            BluetoothDevice device,
            int requestId,
            boolean responseNeeded,
            int offset,
            byte[] value) {
        
        // Returning true also takes over the duty to answer when responseNeeded is true.
        return false;
    }
    
    /**
     * Response to GATT Client.
     * 
     * @param context context of the service
     * @param device Connected devices
     * @param requestId Request ID
     * @param status Status
     * @param offset Read offset of data
     * @param responseValue Response value of data to read
     */
    public final void sendResponse(
            Context context,
            BluetoothDevice device,
            int requestId,
            int status,
            int offset,
            byte[] responseValue) {
        Log.d(Log.Tag.BLUETOOTH, "sendResponse() requestId=" + requestId +
                ", status=" + status +
                ", offset=" + offset +
                ", responseValue=" + Arrays.toString(responseValue));
        
        // If the permission is missing, no response is sent and the client's request stays
        // unanswered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                return;
            }
        }
        
        mBluetoothGattServer.sendResponse(device, requestId, status, offset, responseValue);
    }
    
}
