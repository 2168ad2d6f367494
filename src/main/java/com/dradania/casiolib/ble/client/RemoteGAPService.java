/*
 * Reads the remote GAP Device Name characteristic and hands the result to listeners as a String.
 * readDeviceName posts the read, and the answer arrives later through onCharacteristicRead. If the
 * characteristic is missing, the answer is delivered at once with status 6 and a null name.
 * Listeners live in a copy-on-write list and are snapshotted before each round of callbacks.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * リモートGAPサービス
 */
public class RemoteGAPService extends RemoteGattServiceBase {
    private final List<IRemoteGATServiceListener> mListeners =
            new CopyOnWriteArrayList<>();

    public RemoteGAPService(
            final BluetoothGattWrapper bluetoothGatt, final CasioLibUtil.DeviceType deviceType) {
        super(bluetoothGatt, deviceType, GattUuid.GAP_SERVICE);
    }

    /**
     * Device Name(GAP-Device-Name)へ通知
     *
     * @param status        成功/失敗
     * @param deviceName    デバイス名
     */
    private void notifyOnReadDeviceName(final int status, final byte[] deviceName) {
        // A null byte array becomes a null name, so listeners must handle a null deviceName on the
        // failure path; any other value is converted with CasioLibUtil.toString.
        final String str = (deviceName == null) ? null : CasioLibUtil.toString(deviceName);
        final Collection<IRemoteGATServiceListener> listeners =
                new ArrayList<>(mListeners);
        for (final IRemoteGATServiceListener listener : listeners) {
            listener.onReadDeviceName(status, str);
        }
    }

    /**
     * リスナーを追加
     *
     * @param listener リスナー
     */
    public void addListener(final IRemoteGATServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onCharacteristicRead(
            final GattUuid service, final GattUuid characteristic,
            final int status, final byte[] value) {
        // Only Device Name reads inside the GAP service are consumed; any other read is left
        // unhandled by returning false.
        if ((service == GattUuid.GAP_SERVICE)
                && (characteristic == GattUuid.DEVICE_NAME)) {
            notifyOnReadDeviceName(status, value);
            return true;
        }
        return false;
    }

    /**
     * Device Name(GAP-Device-Name)読み込みを行います。
     */
    public void readDeviceName() {
        // This uses the plain read overload, so the all-features server is never involved, even
        // when one is set.
        final boolean success = readCharacteristic(GattUuid.DEVICE_NAME);
        Log.d(Log.Tag.BLUETOOTH, "readDeviceName() success=" + success);
        // Status 6 with a null value is reported synchronously, so a listener may be called before
        // readDeviceName returns.
        if (!success) {
            notifyOnReadDeviceName(6, null);
        }
    }

    /**
     * リスナーを削除
     *
     * @param listener リスナー
     */
    public void removeListener(final IRemoteGATServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * リモートGATサービス リスナー
     */
    public interface IRemoteGATServiceListener {
        /**
         * Device Name(GAP-Device-Name)へ通知
         *
         * @param status        成功/失敗
         * @param deviceName    デバイス名
         */
        void onReadDeviceName(int status, String deviceName);
    }
}
