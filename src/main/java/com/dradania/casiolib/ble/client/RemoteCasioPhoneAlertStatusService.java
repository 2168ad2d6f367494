/*
 * Client for the phone alert status service. It turns ringer control point notifications from the
 * watch into listener calls carrying the first value byte, and reports the outcome of enabling or
 * disabling those notifications. Its overrides of onCharacteristicChanged and onDescriptorWrite
 * claim an event by returning true only when the service and characteristic (and, for descriptors,
 * the CCC descriptor) match. Listeners live in a copy-on-write list, and each dispatch iterates
 * over a snapshot, so adding or removing a listener during a callback affects only later events.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "CASIO Phone Alert Status" サービスのBLE Clinet
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase
{
    // Control Point Values
    // 0x01 – Silent Mode: Enable silent mode
    // 0x02 – Mute Once: Mute the currently active alert, if possible
    // 0x03 – Cancel Silent Mode: Disable silent mode
    public static final byte RINGER_CONTROL_POINT_SILENT_MODE = 0x01;
    public static final byte RINGER_CONTROL_POINT_MUTE_ONCE = 0x02;
    public static final byte RINGER_CONTROL_POINT_CANCEL_SILENT_MODE = 0x03;

    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public interface IRemoteCasioPhoneAlertStatusServiceListener
    {
        void onChangedRingerControlPoint(byte value);

        /**
         * success is true when the descriptor write was issued and status comes from its result;
         * it is false when the write could not be issued.
         */
        void onWriteRingerControlPointCcc(final int status, final boolean success); // GATTデータ書き込みの結果
    }

    public RemoteCasioPhoneAlertStatusService(final BluetoothGattWrapper gattWrapper, CasioLibUtil.DeviceType deviceType)
    {
        super(gattWrapper, deviceType, BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public void addListener(IRemoteCasioPhoneAlertStatusServiceListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(IRemoteCasioPhoneAlertStatusServiceListener listener)
    {
        mListeners.remove(listener);
    }

    private void notifyOnRingerControlPointWriteRequest(byte value)
    {
        final List<IRemoteCasioPhoneAlertStatusServiceListener> listeners = new ArrayList<>(mListeners);

        for(IRemoteCasioPhoneAlertStatusServiceListener listener : listeners)
        {
            listener.onChangedRingerControlPoint(value);
        }
    }

    private void notifyOnWriteRingerControlPointCcc(final int status, final boolean success)
    {
        final List<IRemoteCasioPhoneAlertStatusServiceListener> listeners = new ArrayList<>(mListeners);

        for(IRemoteCasioPhoneAlertStatusServiceListener listener : listeners)
        {
            listener.onWriteRingerControlPointCcc(status, success);
        }
    }

    /**
     * Ringer Control Pointに変更があった時の処理
     */
    private void onRingerControlPointWriteRequest(byte[] characteristicValue)
    {
        // An empty value is dropped without notifying listeners.
        if(characteristicValue.length == 0)
        {
            return;
        }
        // Only the first byte is forwarded and any further bytes are ignored; values 0x01 to 0x03
        // correspond to the constants above.
        notifyOnRingerControlPointWriteRequest(characteristicValue[0]);
    }

    @Override
    public boolean onCharacteristicChanged(final BleConstants.GattUuid serviceUuid,
                                           final BleConstants.GattUuid characteristicUuid, final byte[] characteristicValue)
    {
        // Enum identity comparison; returning false marks the event as not handled here.
        if(serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE)
        {
            if(characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT)
            {
                onRingerControlPointWriteRequest(characteristicValue);
                return true;
            }
        }
        return false;
    }

    /**
     * GATTデータ書き込みの結果の処理
     */
    @Override
    public boolean onDescriptorWrite(final BleConstants.GattUuid serviceUuid, final BleConstants.GattUuid characteristicUuid, final BleConstants.GattUuid descriptorUuid, final int status)
    {
        if(serviceUuid == BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE)
        {
            if(characteristicUuid == BleConstants.GattUuid.RINGER_CONTROL_POINT)
            {
                if(descriptorUuid == BleConstants.GattUuid.CCC)
                {
                    // success is true because the write was issued; status carries the actual GATT
                    // result, which may still be a failure.
                    notifyOnWriteRingerControlPointCcc(status, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Control Pointへの通知要求（※ServerからのCharacteristicValueChangedを通知するか否かの設定要求）
     */
    public void writeEnabledRingerControlPointNotification(final boolean enabled)
    {
        // Notifications are switched on or off by writing the ringer control point's client
        // configuration descriptor.
        byte[] value = enabled ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean success = writeDescriptor(BleConstants.GattUuid.RINGER_CONTROL_POINT, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledRingerControlPointNotification() success=" + success);
        // When the write cannot be issued, listeners are told at once with
        // GATT_REQUEST_NOT_SUPPORTED and success false, so they hear an outcome either way.
        if(!success)
        {
            notifyOnWriteRingerControlPointCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }
}
