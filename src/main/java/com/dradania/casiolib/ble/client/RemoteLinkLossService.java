package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side class of LinkLossService
 */
public class RemoteLinkLossService extends RemoteGattServiceBase {

    /**
     * Listener of RemoteLinkLossService class
     */
    public interface IRemoteLinkLossServiceListener {
        /**
         * Write the Alert Level completed.
         *
         * @param status  the status of the operation to write
         * @param success {@code true} if it established it writing alert level, otherwise {@code false}.
         */
        void onWriteAlertLevel(int status, boolean success);
    }

    /**
     * List of listeners
     */
    private final List<IRemoteLinkLossServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * constructor
     *
     * @param gatt BluetoothGattWrapper class
     * @param deviceType connection device type
     */
    public RemoteLinkLossService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType) {
        super(gatt, deviceType, BleConstants.GattUuid.LINK_LOSS_SERVICE);

    }

    private void notifyOnWriteAlertLevel(int status, boolean success) {
        // Iterate over a copy so a listener can add or remove listeners from inside its callback.
        for (IRemoteLinkLossServiceListener listener : (new ArrayList<>(mListeners))) {
            listener.onWriteAlertLevel(status, success);
        }
    }

    /**
     * Add listener of RemoteLinkLossService to List.
     *
     * @param listener Listener of RemoteLinkLossService
     */
    public void addListener(IRemoteLinkLossServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onCharacteristicWrite(BleConstants.GattUuid service, BleConstants.GattUuid characteristic, int status, byte[] value) {
        // Only Alert Level writes on this service are handled. Any other event returns false.
        if ((service != BleConstants.GattUuid.LINK_LOSS_SERVICE) || (characteristic != BleConstants.GattUuid.ALERT_LEVEL)) {
            return false;
        }
        // A completed write always reports success as true; the outcome is carried only by status.
        notifyOnWriteAlertLevel(status, true);
        return true;
    }

    /**
     * Delete listener of RemoteLinkLossService from List.
     *
     * @param listener Listener of RemoteLinkLossService
     */
    public void removeListener(IRemoteLinkLossServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Try writing to the Alert Level.
     *
     * @param alertLevel alertLevel to be written.
     */
    public void writeAlertLevel(BleConstants.AlertLevel alertLevel) {
        // On the GMIX_GBA_400 only, a requested mild alert is sent as no alert. Every other device
        // type and level is written unchanged.
        if ((getDeviceType() == CasioLibUtil.DeviceType.GMIX_GBA_400) && (alertLevel == BleConstants.AlertLevel.MILD_ALERT)) {
            alertLevel = BleConstants.AlertLevel.NO_ALERT;
        }
        byte[] value = new byte[1];
        value[0] = alertLevel.getValue();
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.ALERT_LEVEL, value, 2, (byte) 0);

        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + isSuccess);

        // If the write could not be issued, listeners still get a callback, with status 6 and
        // success false.
        if (!isSuccess) {
            notifyOnWriteAlertLevel(6, false);
        }
    }

}
