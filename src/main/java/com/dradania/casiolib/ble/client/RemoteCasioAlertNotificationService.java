package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casio alert notification service for remote device.
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {
    /**
     * Category ID.
     */
    public static final byte CATEGORY_ID_EMAIL_KEY = 0x01;
    /**
     * Category ID.
     */
    public static final byte CATEGORY_ID_SMS_MMS_KEY = 0x05;
    /**
     * Category ID.
     */
    public static final byte CATEGORY_ID_SCHEDULE_KEY = 0x07;
    /**
     * Category ID.
     */
    public static final byte CATEGORY_ID_INCOMING_CALL_KEY = 0x03;
    /**
     * Category ID.
     */
    public static final byte CATEGORY_ID_SNS_KEY = 0x0D;

    /**
     * Byte layout of the new alert value: category ID at 0, number at 1, information bytes from 2
     * on.
     */
    private static final int NEW_ALERT_NUMBER_INDEX = 1;
    private static final int BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER = 2;

    /**
     * Max length for new alert string.
     */
    public static final int MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION = 18;

    private static final int NEW_ALERT_CATEGORY_ID_INDEX = 0;

    /**
     * The copy-on-write list lets listeners be added or removed from any thread, including from
     * inside a callback.
     */
    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners
        = new CopyOnWriteArrayList<RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener>();

    /**
     * Constructor.
     *
     * @param bluetoothGattWrapper
     * @param deviceType
     */
    public RemoteCasioAlertNotificationService(BluetoothGattWrapper bluetoothGattWrapper, DeviceType deviceType) {
        super(bluetoothGattWrapper, deviceType,
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    /**
     * Add listener.
     * @param listener
     */
    public void addListener(IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }
    /**
     * Remove listener.
     * @param listener
     */
    public void removeListener(IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean onDescriptorWrite(GattUuid serviceUuid, GattUuid characteristicUuid, GattUuid descriptorUuid, int status) {
        // Returns true only for the CCC of the control point in this service, which marks the
        // event as handled. All other descriptor writes are left to other handlers.
        if (serviceUuid == GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE) {
            if (characteristicUuid == GattUuid.ALERT_NOTIFICATION_CONTROL_POINT) {
                if (descriptorUuid == GattUuid.CCC) {
                    notifyOnWriteAlertNotificationControlPointCcc(status, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Write to enable or disable notification for alert notification control point.
     * @param enable true for enable, false for disable.
     */
    public void writeEnabledAlertNotificationControlPointIndication(boolean enable) {
        byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean result = writeDescriptor(GattUuid.ALERT_NOTIFICATION_CONTROL_POINT, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledAlertNotificationControlPointIndication() success=" + result );
        // A write that is not started produces no GATT callback, so listeners are told at once
        // with GATT_REQUEST_NOT_SUPPORTED.
        if (!result) {
            notifyOnWriteAlertNotificationControlPointCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Write new alert.
     * @param categoryId
     * @param number
     * @param information
     */
    public void writeNewAlert(byte categoryId, byte number, String information) {
        // The information string is encoded with MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION
        // passed as the byte limit.
        byte[] informationAsBytes = CasioLibUtil.getBytes(information, MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION);

        // Value length is the two header bytes plus the encoded information, e.g. 5 information
        // bytes give 7 bytes in all.
        byte[] value = new byte[BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER + informationAsBytes.length];
        value[NEW_ALERT_CATEGORY_ID_INDEX] = categoryId;
        value[NEW_ALERT_NUMBER_INDEX] = number;
        for (int index = 0; index < informationAsBytes.length; index++) {
            value[index + BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER] = informationAsBytes[index];
        }

        boolean result = writeCharacteristic(GattUuid.NEW_ALERT, value,
                1, (byte) 7);
        Log.d(Tag.BLUETOOTH, "writeNewAlert() success=" + result );
    }

    private void notifyOnWriteAlertNotificationControlPointCcc(int status, boolean isDone) {
        // Iterates over a snapshot, so a listener that adds or removes listeners does not change
        // who is called in this round.
        List<IRemoteCasioAlertNotificationServiceListener> listeners = new ArrayList<RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener>(mListeners);
        for (IRemoteCasioAlertNotificationServiceListener listener : listeners) {
            listener.onWriteAlertNotificationControlPointCcc(status, isDone);
        }
    }

    /**
     * Listener.
     */
    public interface IRemoteCasioAlertNotificationServiceListener {
        /**
         * Write Client Characteristic Configuration Descriptor for Alert Notification Control Point characteristic callback.
         * @param status GATT status deifned in {@link BluetoothGatt}
         * @param isDone true when the write was done and called back, false when it was not started.
         */
        void onWriteAlertNotificationControlPointCcc(int status, boolean isDone);
    }
}
