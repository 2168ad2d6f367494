/*
 * Runs an Android BLE GATT server beside the GattClientService, opening it when Bluetooth is on
 * and routing each incoming read or write request to registered GattServiceBase handlers. onCreate
 * fetches the adapter, registers a connection listener and opens the server if Bluetooth is
 * already enabled; later STATE_ON events schedule a delayed reopen and STATE_OFF cancels it.
 * readyGattServer closes any old server, opens a new one, fills mGattServicesMap from the config
 * and asks each handler to register. mBluetoothGattServer and mGattServicesMap are shared with the
 * binder callbacks and guarded by mGattServerServiceLock. onDestroy removes the listener and
 * closes everything.
 */
package com.dradania.casiolib.ble.server;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE GATT server service
 */
public class GattServerService {
    
    // Application's GATT client Service
    private final GattClientService mGattClientService;
    // Application's device Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Currently open server; null before readyGattServer succeeds, after closeServices, or when
     * the open was skipped for missing permission or returned null. Callbacks read it under
     * mGattServerServiceLock and must handle null.
     */
    private BluetoothGattServer mBluetoothGattServer = null;

    // Service definition class
    public enum GattService {
        /**
         * Keys of mGattServicesMap; the config's mUseGattService array selects which kinds
         * readyGattServer should build.
         */
        KEY_COMMANDER_SERVICE,
        WATCH_FEATURES_SERVICE
    }

    // Map of currently registered GATT services.
    private final Map<GattService, GattServiceBase> mGattServicesMap;

    // Listener for Bluetooth state and connection state changes
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener =
            new IOnConnectionStateChangeListener() {
    
        // Open the GATT server when Bluetooth turns on, cancel the pending open when it turns off
        @Override
        public void onBluetoothStateChange(int status) {
            // The open is scheduled under a fixed key so that a later STATE_OFF can cancel the
            // same pending task by that key before it fires.
            if (status == BluetoothAdapter.STATE_ON) {
    
                GattClientService clientService = getClientService(GattServerService.this);
                // After BLUETOOTH_STATE_ON, wait for the configured delay and
                // open the GATT server if Bluetooth is still enabled.
                clientService.schedule("private/open_gatt_server", new Runnable() {
                    @Override
                    public void run() {
                        // Bluetooth may have been switched off during the delay, so the adapter
                        // state is checked again before opening.
                        if (getBluetoothAdapter(GattServerService.this).isEnabled()){
                            // readyGattServerFor closes any server already open before opening a
                            // new one, so a repeated STATE_ON does not leave two servers.
                            readyGattServerFor(GattServerService.this);
                        }
                    }
                }, CasioLib.getInstance().getConfig().mOpenGattServerDelay);
            } else if (status == BluetoothAdapter.STATE_OFF) {
                // The key must match the one used when scheduling, or the pending open would still
                // run.
                GattClientService clientService = getClientService(GattServerService.this);
                // Cancel the pending GATT server open
                clientService.cancel("private/open_gatt_server");
            }
        }
    
        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            // Nothing to do here
        }
        
        @Override
        public void onConnectionStateChange(
                IOnConnectionStateChangeListener.ConnectionStateChangeArgs connectionStateChangeArgs) {
            // Cancel the server connection of a disconnected device.
    
            final BluetoothGattServer gattServer;
            // Only the reference is copied under the lock; the Bluetooth call below then runs
            // without holding it, so a slow stack call cannot block readyGattServer or the other
            // callbacks.
            synchronized (mGattServerServiceLock) {
                gattServer = mBluetoothGattServer;
            }
            if (gattServer != null) {
                // Only the DISCONNECTED state is handled: when the client side reports the watch
                // gone, the server-side link to the same device is cancelled too, so no stale
                // server connection remains.
                if(connectionStateChangeArgs.mConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED){
                    Log.d(Tag.BLUETOOTH, "disconnect from server.");
    
                    // From API 31 (S) on, server calls need the BLUETOOTH_CONNECT runtime
                    // permission; without it the method logs and gives up instead of making the
                    // call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getClientService(GattServerService.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            return;
                        }
                    }
                    gattServer.cancelConnection(connectionStateChangeArgs.mDevice);
                }
            }
        }
    
        @Override
        public void onScanCallBackFailed() {
            // Nothing to do here
        }
    
        @Override
        public void onFinishedReadAirVersion(boolean isLoaded) {
            // Nothing to do here
        }
    };

    /**
     * Guards mBluetoothGattServer and mGattServicesMap. It is declared after the listener field,
     * but the listener only uses it inside its methods, which run after construction, so the field
     * is set by then.
     */
    private final Object mGattServerServiceLock = new Object();
    
    /**
     * GATT server connection callback
     */
    private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattServerCallback
         * #onCharacteristicReadRequest(android.bluetooth.BluetoothDevice, int, int, android.bluetooth.BluetoothGattCharacteristic)
         */
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic) {
            
            // Handles a client read of a characteristic by offering it to each registered handler
            // in turn; a handler that accepts it must send its own response.
            Log.d(Tag.BLUETOOTH, "onCharacteristicReadRequest UUID=" +characteristic.getUuid());
            
            // Get the specified GattUuid Object (UUID)
            GattUuid service = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            // The service and characteristic UUIDs are turned into GattUuid values so handlers can
            // compare them against the same constants.
            GattUuid current = GattUuid.getGattUuidFromUuid(characteristic.getUuid());

            // Service object collection
            final Map<GattService, GattServiceBase> services;
            
            synchronized (mGattServerServiceLock) {
                // Handlers are iterated over a copy taken under the lock, so readyGattServer or
                // closeServices changing the map cannot break the loop, and handler code runs
                // without the lock held. HashMap order is unspecified, so if two handlers accept
                // the same request, which one wins is not fixed.
                services = new HashMap<>(mGattServicesMap);
            }
            
            // Check all services and they respond to the read request.
            // Each service judges it and consumes it as its own command.
            // If all services ignored it, return the GATT_REQUEST_NOT_SUPPORTED response.
            for (Map.Entry<GattService, GattServiceBase> entry : services.entrySet()) {
                // When you find the command to consume.
                // Finish judging and respond with the finisher service.
                if (entry.getValue().onCharacteristicReadRequest(service, current, device, requestId)) {
                    // The first handler returning true has consumed the request; no further
                    // handler is asked and no error is sent.
                    return;
                }
            }
    
            Log.w(Tag.BLUETOOTH, "unknown characteristic read request. UUID=" + characteristic.getUuid());
            
            final BluetoothGattServer gattServer;
            synchronized (mGattServerServiceLock) {
                gattServer = mBluetoothGattServer;
            }
            
            // Unknown request, respond with an error.
            if (gattServer != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (getClientService(GattServerService.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        return;
                    }
                }
                // No handler accepted it, so the client gets GATT_REQUEST_NOT_SUPPORTED with
                // offset 0 and an empty payload rather than waiting for a reply that never comes.
                gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                        0,
                        new byte[0]);
                
            }
        }
        
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattServerCallback
         * #onCharacteristicWriteRequest(android.bluetooth.BluetoothDevice,
         * int, android.bluetooth.BluetoothGattCharacteristic, boolean, boolean, int, byte[])
         */
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value) {
            
            // Same dispatch as the read path, but the write's responseNeeded flag, offset and
            // value are handed to each handler.
            Log.d(Tag.BLUETOOTH, "onCharacteristicWriteRequest UUID=" + characteristic.getUuid()
                    + ", responseNeeded=" + responseNeeded
                    + ", value=" + Arrays.toString(value));
            
            // Get the specified GattUuid Object (UUID)
            GattUuid service = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid current = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            
            // Service object collection
            final Map<GattService, GattServiceBase> services;
            
            synchronized (mGattServerServiceLock) {
                // Snapshot of the handler map, taken under the lock for the same reasons as in the
                // read path.
                services = new HashMap<>(mGattServicesMap);
            }
            
            // Check all services and they respond to the write request.
            // Each service judges it and consumes it as its own command.
            // If all services ignored it, return the GATT_REQUEST_NOT_SUPPORTED response when needed.
            for (Map.Entry<GattService, GattServiceBase> entry : services.entrySet()) {
                // When you find the command to consume.
                // Finish judging and respond with the finisher service.
                if (entry.getValue().onCharacteristicWriteRequest(service, current,
                        device, requestId, responseNeeded, offset, value)) {
                    // Returning here leaves the response, if the client asked for one, to the
                    // handler that accepted the write.
                    return;
                }
            }
            
            Log.w(Tag.BLUETOOTH, "unknown characteristic write request. UUID=" + characteristic.getUuid());
    
            // A write without response, such as a write command, expects no reply, so an unhandled
            // one is only logged.
            if (responseNeeded) { // レスポンスが必要な場合のみ、レスポンスを送信
                final BluetoothGattServer gattServer;
                synchronized (mGattServerServiceLock) {
                    gattServer = mBluetoothGattServer;
                }
    
                // The server may already be closed by the time the handlers have been tried, so
                // the reference is checked before replying.
                if (gattServer != null) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (getClientService(GattServerService.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            return;
                        }
                    }
                    // 応答を送信します。
                    gattServer.sendResponse(device,
                            requestId,
                            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                            offset,
                            value);
                }
            }
        }
        
        // Server-level connection changes are only logged; disconnects are acted on through the
        // client listener above, which cancels the server connection.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(Tag.BLUETOOTH,
                    "onConnectionStateChange - server device=" + device
                            + ", status=" + status + ", newState=" + newState);
        }
        
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattServerCallback#onDescriptorReadRequest(android.bluetooth.BluetoothDevice,
         * int, int, android.bluetooth.BluetoothGattDescriptor)
         */
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattDescriptor descriptor) {
            
            Log.d(Tag.BLUETOOTH, "onDescriptorReadRequest UUID=" +descriptor.getUuid());
            
            // A descriptor is addressed by its parent characteristic and that characteristic's
            // service, so all three UUIDs are looked up and passed to the handlers.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            
            // Get the specified GattUuid Object (UUID)
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            // The descriptor UUID is what separates, for example, a client configuration
            // descriptor from other descriptors on the same characteristic.
            GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            
            // Service object collection
            final Map<GattService, GattServiceBase> services;
            
            synchronized (mGattServerServiceLock) {
                // Copy of the handler map taken under the lock, so the loop is unaffected by
                // concurrent rebuilds.
                services = new HashMap<>(mGattServicesMap);
            }
            
            // Check all services and they respond to the read request.
            // Each service judges it and consumes it as its own command.
            // If all services ignored it, return the GATT_REQUEST_NOT_SUPPORTED response.
            for (Map.Entry<GattService, GattServiceBase> entry : services.entrySet()) {
                // When you find the command to consume.
                // Finish judging and respond with the finisher service.
                if (entry.getValue().onDescriptorReadRequest(serviceUuid,
                        characteristicUuid,
                        descriptorUuid,
                        device,
                        requestId)) {
                    // A handler that returns true has already answered this descriptor read.
                    return;
                }
            }
    
            Log.w(Tag.BLUETOOTH, "unknown descriptor read request. UUID=" + descriptor.getUuid());
            
            final BluetoothGattServer gattServer;
            
            synchronized (mGattServerServiceLock) {
                gattServer = mBluetoothGattServer;
            }
            
            // Unknown request, respond with an error.
            if (gattServer != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (getClientService(GattServerService.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        return;
                    }
                }
                // Unclaimed descriptor reads get GATT_REQUEST_NOT_SUPPORTED with an empty value at
                // offset 0.
                gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                        0,
                        new byte[0]);
            }
        }
        
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattServerCallback#onDescriptorWriteRequest
         * (android.bluetooth.BluetoothDevice, int, android.bluetooth.BluetoothGattDescriptor,
         * boolean, boolean, int, byte[])
         */
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
            
            // Descriptor writes follow the characteristic write path: handlers first, then an
            // error reply only when the client asked for one.
            Log.d(Tag.BLUETOOTH, "onDescriptorWriteRequest UUID=" + descriptor.getUuid()
                    + ", responseNeeded=" + responseNeeded
                    + ", value=" + Arrays.toString(value));
            
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            
            // Get the specified GattUuid Object (UUID)
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            
            // Service object collection
            final Map<GattService, GattServiceBase> services;
            
            synchronized (mGattServerServiceLock) {
                // Snapshot of the handler map taken under the lock before dispatching.
                services = new HashMap<>(mGattServicesMap);
            }
            
            // Check all services and they respond to the write request.
            // Each service judges it and consumes it as its own command.
            // If all services ignored it, return the GATT_REQUEST_NOT_SUPPORTED response when needed.
            for (Map.Entry<GattService, GattServiceBase> entry : services.entrySet()) {
                // When you find the command to consume.
                // Finish judging and respond with the finisher service.
                if (entry.getValue().onDescriptorWriteRequest(serviceUuid,
                        characteristicUuid,
                        descriptorUuid,
                        device,
                        requestId,
                        responseNeeded,
                        offset,
                        value)) {
                    // The accepting handler owns the response, so nothing more is sent here.
                    return;
                }
            }
            
            Log.w(Tag.BLUETOOTH, "unknown descriptor write request. UUID=" + descriptor.getUuid());
            
            // When responseNeeded is false nothing is sent for an unhandled descriptor write.
            if (responseNeeded) { // レスポンスが必要な場合のみ、レスポンスを送信
                
                final BluetoothGattServer gattServer;
                synchronized (mGattServerServiceLock) {
                    gattServer = mBluetoothGattServer;
                }
                
                // Null here means the server was closed after the handlers were tried; no reply is
                // attempted then.
                if (gattServer != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getClientService(GattServerService.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            return;
                        }
                    }
                    // 応答を送信します。
                    gattServer.sendResponse(device,
                            requestId,
                            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                            offset,
                            value);
                }
            }
        }
    };
    
    /**
     * Main-looper Handler created in onCreate and passed to WatchFeaturesService; it stays null
     * when onCreate returned early because the device has no Bluetooth adapter.
     */
    private Handler mServiceHandler;
    /**
     * Initialize GattServerService.
     * @param gattClientService the GattClientService.
     */
    public GattServerService(GattClientService gattClientService) {
        // The constructor only stores the client service and makes an empty map; the adapter,
        // handler and listener are set up in onCreate, which must run before the server can open.
        mGattClientService = gattClientService;
        // Generate services list
        mGattServicesMap = new HashMap<>();
    }

    /**
     * Static accessors let the anonymous callbacks and other classes reach private fields; they
     * read the fields without taking mGattServerServiceLock.
     */
    public static BluetoothAdapter getBluetoothAdapter(GattServerService gattServerService) {
        return gattServerService.mBluetoothAdapter;
    }
    
    public static BluetoothGattServer getBluetoothGattServer(GattServerService gattServerService) {
        return gattServerService.mBluetoothGattServer;
    }

    public static GattClientService getClientService(GattServerService gattServerService){
        return gattServerService.mGattClientService;
    }
    
    /**
     * Close services
     */
    private void closeServices() {
        // Called while the lock is already held from readyGattServer; Java monitors are reentrant,
        // so the nested synchronized block does not deadlock.
        synchronized (mGattServerServiceLock) {
            Log.d(Tag.BLUETOOTH, "closeServices()");
            // Each handler is closed before the map is cleared, so handlers can release their
            // resources while the server still exists.
            for (Map.Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet()) {
                entry.getValue().close();
            }
            
            mGattServicesMap.clear();
            
            if (mBluetoothGattServer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                } else {
                    // Services are removed from the stack before the server is closed.
                    mBluetoothGattServer.clearServices();
                    mBluetoothGattServer.close();
                }
                // The reference is dropped even when the permission check prevented closing, so
                // callbacks treat the server as gone either way.
                mBluetoothGattServer = null;
            }
            return;
        }
    }
    
    /**
     * Code outside this class that uses the live map from getGattServicesMap should synchronize on
     * this lock, as the callbacks do.
     */
    public static Object getServerServiceLock(GattServerService gattServerService) {
        return gattServerService.mGattServerServiceLock;
    }
    
    public static Map<GattService, GattServiceBase> getGattServicesMap(GattServerService gattServerService) {
        // Returns the live map itself, not a copy; changes made through it affect dispatch
        // directly.
        return gattServerService.mGattServicesMap;
    }
    
    /**
     * Ready Gatt server
     */
    public static void readyGattServerFor(GattServerService gattServerService){
        gattServerService.readyGattServer();
    }
    
    private void readyGattServer() {
        // The whole close-and-rebuild runs under the lock, so a callback's snapshot sees either
        // the old handler set or the complete new one, never a half-built map.
        synchronized (mGattServerServiceLock) {
            closeServices();
            // Configured list of wanted services; when it is empty the method returns after
            // closeServices, leaving no server open.
            List<GattService> gattServiceList = Arrays.asList(CasioLib.getInstance().getConfig().mUseGattService);
            
            if (gattServiceList.isEmpty()) {
                return;
            }
            Log.d(Tag.BLUETOOTH, "readyGattServer()");
            
            // Create GATT server
            BluetoothManager bluetoothManager =
                    (BluetoothManager) mGattClientService.getSystemService(
                            Context.BLUETOOTH_SERVICE);
            
            // Without BLUETOOTH_CONNECT on API 31+, the server is not opened and the null check
            // below ends the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                mBluetoothGattServer = null;
            } else {
                // openGattServer can return null, for example when the stack cannot open a server,
                // which the next check handles.
                mBluetoothGattServer =
                        bluetoothManager.openGattServer(mGattClientService, mGattServerCallbacks);
            }
            
            if (mBluetoothGattServer == null) {
                Log.w(Tag.BLUETOOTH, "BluetoothGattServer is null.");
                return;
            }
            Log.d(Tag.BLUETOOTH, "open Gatt Server.");
            
                // A handler is created here only for WATCH_FEATURES_SERVICE when the config lists
                // it; it receives the open server, this object and mServiceHandler.
                if (gattServiceList.contains(GattService.WATCH_FEATURES_SERVICE)) {
                    mGattServicesMap.put(GattService.WATCH_FEATURES_SERVICE,
                        new WatchFeaturesService(mBluetoothGattServer, this, mServiceHandler));
                }
            
            // Registration is requested only after the map is filled, so each handler's service is
            // added to the server it was built with.
            for (Map.Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet())
            {
                // Request Gatt service registration
                entry.getValue().requestRegisterService();
            }
        }
    }
    
    /**
     * Get GATT Client Service
     * 
     * @return GATT Client Service
     */
    public GattClientService getGattClientService() {
        return mGattClientService;
    }

    /**
     * Get Watch features service object
     * 
     * @return Watch features service object
     */
    public WatchFeaturesService getWatchFeaturesService() {
        synchronized (mGattServerServiceLock) {
            // Returns null when the config did not include WATCH_FEATURES_SERVICE or the server
            // failed to open.
            return (WatchFeaturesService) mGattServicesMap.get(GattService.WATCH_FEATURES_SERVICE);
        }
    }
    
    /**
     * Order matters: the adapter is needed by the Bluetooth state listener's isEnabled check, and
     * the listener is registered before the enabled check so a later STATE_ON still opens the
     * server when Bluetooth starts off.
     */
    public void onCreate() {
        Log.d(Tag.BLUETOOTH,"onCreate() GattServerService");
        mBluetoothAdapter = CasioLibUtil
                .getBluetoothAdapter(mGattClientService);
    
        // If Bluetooth is not supported on this device, do nothing.
        if (mBluetoothAdapter == null) {
            // Without an adapter no listener is added and no server is opened, so this service
            // stays inactive.
            return;
        }
    
        mServiceHandler = new Handler(Looper.getMainLooper());
        
        //Add listener
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    
        // Confirm that Bluetooth of the device is enabled
        if (!mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off, the server is opened later by the STATE_ON path after the
            // configured delay.
            return;
        }

        //Open GATT server
        readyGattServer();
    }
    
    /**
     * Removes the listener before closing, so connection events stop reaching this object before
     * the server and handlers are released.
     */
    public void onDestroy() {
    
        Log.d(Tag.BLUETOOTH,"onDestroy() GattServerService");
        //Remove listener
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    
        //close GATT server
        closeServices();
    }
}
