/*
 * Builds alert payloads and writes them to the watch's more-alert notification service, reporting
 * completion of the long-form write to registered listeners. writeMoreAlert pads a short string
 * into a fixed layout and writes it to MORE_ALERT without any listener callback.
 * writeMoreAlertForLong puts a three-byte header before the string bytes and writes to
 * MORE_ALERT_FOR_LONG. The result of that write reaches listeners either later through
 * onCharacteristicWrite or at once when the write cannot be issued.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side class of MoreAlertForNotificationService
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {

    /**
     * Category Id for the name of a song.
     */
    public static final byte MORE_ALERT_FOR_LONG_CATEGORY_ID_NAME_OF_A_SONG = 10;

    /**
     * Maximum character count accepted by writeMoreAlert; shorter strings are left-padded with
     * spaces up to this width.
     */
    private static final int BYTE_LENGTH_MORE_ALERT_VALUE = 6;

    /**
     * Size of the all-zero payload sent when writeMoreAlert gets null; one less than this is the
     * count of leading zero bytes before a string payload.
     */
    private static final int BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE = 4;

    private static final byte MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME = 0;

    /**
     * Header size of the long payload: pattern/time, category id and alert number, at the three
     * indexes below.
     */
    private static final int BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION = 3;

    /**
     * Passed to CasioLibUtil.getBytes as the length limit for the long alert's string bytes.
     */
    public static final int MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION = 17;

    private static final int MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX = 0;

    private static final int MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX = 1;

    private static final int MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX = 2;

    /**
     * Listener of RemoteMoreAlertNotificationService class
     */
    public interface IRemoteMoreAlertNotificationServiceListener {
        /**
         * Write the MoreAlert completed.
         *
         * @param status the status of the operation to write
         */
        void onWriteMoreAlertForLong(int status);
    }

    /**
     * List of listeners
     */
    private final List<IRemoteMoreAlertNotificationServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * constructor
     *
     * @param gatt BluetoothGattWrapper
     * @param deviceType connection device type
     */
    public RemoteMoreAlertNotificationService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType) {
        super(gatt, deviceType, BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    private void notifyOnWriteMoreAlertForLong(int status) {
        // Iterates a snapshot, so a listener that removes itself during the callback does not
        // affect this dispatch.
        for (IRemoteMoreAlertNotificationServiceListener listener : (new ArrayList<>(mListeners))) {
            listener.onWriteMoreAlertForLong(status);
        }
    }

    /**
     * Add listener of RemoteMoreAlertNotificationService to List.
     *
     * @param listener Listener of RemoteMoreAlertNotificationService
     */
    public void addListener(IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onCharacteristicWrite(BleConstants.GattUuid service, BleConstants.GattUuid characteristic, int status, byte[] value) {
        // Only MORE_ALERT_FOR_LONG results are claimed; a completed MORE_ALERT write returns false
        // here and reaches no listener.
        if ((service != BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE)
                || (characteristic != BleConstants.GattUuid.MORE_ALERT_FOR_LONG)) {
            return false;
        }
        notifyOnWriteMoreAlertForLong(status);
        return true;
    }

    /**
     * Delete listener of RemoteMoreAlertNotificationService from List.
     *
     * @param listener Listener of RemoteMoreAlertNotificationService
     * */
    public void removeListener(IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Write more notification alert.
     *
     * @param alertString Message to send when setting.
     */
    public void writeMoreAlert(String alertString) {
        byte [] value;
        // A null string sends four zero bytes instead of text.
        if (alertString == null) {
            value = new byte[BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE];
            Arrays.fill(value, (byte) 0x00);
        } else {
            int length = alertString.length();
            // The limit counts characters, not encoded bytes; longer input is logged and dropped
            // with nothing written.
            if (length > BYTE_LENGTH_MORE_ALERT_VALUE) {
                Log.w(Log.Tag.BLUETOOTH, "invalid value = " + alertString);
                return;
            }

            // For "AB" the builder holds "." followed by four spaces and "AB", seven characters in
            // all.
            StringBuilder sb = new StringBuilder(BYTE_LENGTH_MORE_ALERT_VALUE + 1);
            sb.append(".");
            for (int i = 0; i < BYTE_LENGTH_MORE_ALERT_VALUE - length; i++) {
                sb.append(" ");
            }
            sb.append(alertString);
            byte[] valueA = CasioLibUtil.getBytes(sb.toString());
            // Three zero bytes come first, then the encoded text; seven encoded bytes give a
            // ten-byte payload.
            value = new byte[BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE - 1 + valueA.length];
            Arrays.fill(value, (byte) 0x00);
            for (int i = 0; i < valueA.length; i++) {
                value[i + BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE - 1] = valueA[i];
            }
        }
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.MORE_ALERT, value, 1, (byte) 14);
        Log.d(Log.Tag.BLUETOOTH, "writeMoreAlert() success=" + isSuccess);
    }

    /**
     * Write the advanced notification settings.
     *
     * @param categoryId More alert category id.
     * @param alertNumber More alert number.
     * @param alertString Message to send when setting.
     */
    public void writeMoreAlertForLong(byte categoryId, byte alertNumber, String alertString) {
        // Layout is header bytes 0 to 2, then the string bytes from index 3 onward.
        byte[] stringValue = CasioLibUtil.getBytes(alertString, MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION);
        byte[] value = new byte[BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION + stringValue.length];
        value[MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX] = MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME;
        value[MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX] = categoryId;
        value[MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX] = alertNumber;
        for (int i = 0; i < stringValue.length; i++) {
            value[i + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION] = stringValue[i];
        }
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.MORE_ALERT_FOR_LONG, value, 2, (byte) 15);
        Log.d(Log.Tag.BLUETOOTH, "writeMoreAlertForLong() success=" + isSuccess);
        // A write that could not be issued is reported to listeners right away; a successful one
        // is reported later through onCharacteristicWrite with the device's status.
        if (!isSuccess) {
            notifyOnWriteMoreAlertForLong(6);
        }
    }
}
