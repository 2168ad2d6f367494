package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * リモートGATTサービスベース
 */
public abstract class RemoteGattServiceBase {
    /**
     * Delay in milliseconds between consecutive command writes. ConvoyWriteListener passes it to
     * Handler.postDelayed.
     */
    public static final int WRITE_COMMAND_MARGIN = 100;

    private final BluetoothGattWrapper mBluetoothGatt;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final GattUuid mServiceUuid;
    /**
     * Read and written without a lock. volatile makes a newly set server visible to other threads.
     * While it is non-null, the overloads that take allFeaturesClass send requests through this
     * server.
     */
    private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;

    /**
     * コンストラクタ
     *
     * @param bluetoothGatt Bluetooth GATTラッパー
     * @param deviceType    デバイスタイプ
     * @param serviceUuid   サービス UUID
     */
    public RemoteGattServiceBase(
            final BluetoothGattWrapper bluetoothGatt,
            final CasioLibUtil.DeviceType deviceType,
            final GattUuid serviceUuid) {
        mBluetoothGatt = bluetoothGatt;
        mDeviceType = deviceType;
        mServiceUuid = serviceUuid;
    }

    /**
     * Characteristic取得
     *
     * @param characteristicUuid Characteristic UUID
     * @return {@link android.bluetooth.BluetoothGattCharacteristic}
     */
    public final BluetoothGattCharacteristic getCharacteristic(final GattUuid characteristicUuid) {
        // Returns null when the service lookup gives null or the service has no such
        // characteristic. Every read and write below then returns false and posts nothing.
        final BluetoothGattService service = getService(mServiceUuid);
        return (service != null) ? service.getCharacteristic(characteristicUuid.getUuid()) : null;
    }

    /**
     * Device取得
     *
     * @return {@link android.bluetooth.BluetoothDevice}
     */
    public final BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * デバイスタイプを取得
     *
     * @return デバイスタイプ
     */
    public final CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Service取得
     *
     * @param serviceUuid Service UUID
     * @return {@link android.bluetooth.BluetoothGattService}
     */
    public final BluetoothGattService getService(final GattUuid serviceUuid) {
        return mBluetoothGatt.getService(serviceUuid.getUuid());
    }

    /**
     * All Featuresを使用するかを返す
     *
     * @return All Featuresを使用する場合{@code true}/しない場合{@code false}
     */
    public final boolean isUsedAllFeatures() {
        return mAllFeaturesServer != null;
    }

    public final void setAllFeaturesServer(
            final RemoteCasioAllFeaturesServer server) {
        mAllFeaturesServer = server;
    }

    /**
     * Characteristic読み込みを行います。
     *
     * @param characteristic Characteristic UUID
     * @return 読み込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean readCharacteristic(final GattUuid characteristic) {
        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + characteristic);
        final BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }
        // true means the request was posted, not that it completed. The result arrives through
        // onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(gattCharacteristic);
        return true;
    }

    /**
     * Characteristic書き込みを行います。
     *
     * @param characteristic Characteristic UUID
     * @param value          書き込む値
     * @param writeType      Write Type
     * @return 書き込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean writeCharacteristic(
            final GattUuid characteristic, final byte[] value, final int writeType) {
        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + characteristic
                + ", value=" + CasioLibUtil.toHexString(value) + ", writeType=" + writeType);
        final BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }
        // The write type is set on the characteristic before posting, so this write uses it.
        gattCharacteristic.setWriteType(writeType);
        mBluetoothGatt.writeCharacteristic(gattCharacteristic, value);
        return true;
    }

    /**
     * Characteristic読み込みを行います。
     *
     * @param characteristic    Characteristic UUID
     * @param allFeaturesClass  All Featuresクラス
     * @return 読み込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean readCharacteristic(
            final GattUuid characteristic, final byte allFeaturesClass) {
        // Without an All Features server, this falls back to a direct GATT read of the
        // characteristic.
        if (mAllFeaturesServer == null) {
            return readCharacteristic(characteristic);
        }

        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic()"
                + " UUID=" + characteristic + ", allFeaturesClass=" + CasioLibUtil.toHexString(allFeaturesClass));
        // Here the UUID is only logged. The server is addressed by allFeaturesClass alone, with no
        // option bytes.
        mAllFeaturesServer.readRequest(allFeaturesClass, null);
        return true;
    }

    /**
     * Characteristic書き込みを行います。
     *
     * @param characteristic    Characteristic UUID
     * @param value             書き込む値
     * @param writeType         Write Type
     * @param waitingType       待機タイプ
     * @return 書き込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean writeCharacteristic(
            final GattUuid characteristic, final byte[] value, final int writeType,
            final BluetoothGattWrapper.WaitingType waitingType) {
        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + characteristic
                + ", value=" + CasioLibUtil.toHexString(value) + ", writeType=" + writeType
                + ", waitingType=" + waitingType);
        final BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }
        gattCharacteristic.setWriteType(writeType);
        mBluetoothGatt.writeCharacteristic(gattCharacteristic, value, waitingType);
        return true;
    }

    /**
     * Characteristic読み込みを行います。
     *
     * @param allFeaturesClass  All Featuresクラス
     * @param option            オプション
     * @return 読み込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean readCharacteristic(
            final byte allFeaturesClass, final byte[] option) {
        // This overload names no characteristic, so it has no direct fallback and fails when no
        // server is set.
        if (mAllFeaturesServer == null) {
            Log.w(Log.Tag.BLUETOOTH, "post readCharacteristic() AllFeaturesServer is null."
                    + " allFeaturesClass=" + CasioLibUtil.toHexString(allFeaturesClass)
                    + ", option=" + CasioLibUtil.toHexString(option));
            return false;
        }
        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic()"
                + " allFeaturesClass=" + CasioLibUtil.toHexString(allFeaturesClass)
                + ", option=" + CasioLibUtil.toHexString(option));
        mAllFeaturesServer.readRequest(allFeaturesClass, option);
        return true;
    }

    /**
     * Characteristic書き込みを行います。
     *
     * @param characteristic    Characteristic UUID
     * @param value             書き込む値
     * @param writeType         Write Type
     * @param allFeaturesClass  All Featuresクラス
     * @return 書き込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean writeCharacteristic(
            final GattUuid characteristic, final byte[] value, final int writeType,
            final byte allFeaturesClass) {
        // Without an All Features server, this falls back to a direct write using writeType.
        if (mAllFeaturesServer == null) {
            return writeCharacteristic(characteristic, value, writeType);
        }

        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic()"
                + " UUID=" + characteristic + ", value=" + CasioLibUtil.toHexString(value)
                + ", writeType=" + writeType
                + ", allFeaturesClass=" + CasioLibUtil.toHexString(allFeaturesClass));
        // Through the server, writeType and the UUID are only logged and do not shape the request.
        mAllFeaturesServer.writeRequest(allFeaturesClass, value);
        return true;
    }

    /**
     * CharacteristicのDescriptor書き込みを行います。
     *
     * @param characteristic Characteristic UUID
     * @param descriptor     Descriptor UUID
     * @param value          書き込む値
     * @return 書き込み結果(成功:{@code true}/失敗:{@code false})
     */
    public final boolean writeDescriptor(
            final GattUuid characteristic, final GattUuid descriptor,
            final byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "post writeDescriptor() CharUUID=" + characteristic
                + ", DescUUID=" + descriptor + ", value=" + CasioLibUtil.toHexString(value));
        final BluetoothGattCharacteristic gattCharacteristic =
                getCharacteristic(characteristic);
        // Fails if either the characteristic or its descriptor is missing. Nothing is posted in
        // that case.
        if (gattCharacteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }
        final BluetoothGattDescriptor gattDescriptor =
                gattCharacteristic.getDescriptor(descriptor.getUuid());
        if (gattDescriptor == null) {
            Log.w(Log.Tag.BLUETOOTH, "  descriptor is not found.");
            return false;
        }
        mBluetoothGatt.writeDescriptor(gattDescriptor, value);
        return true;
    }

    /**
     * Characteristic変更通知
     *
     * @param service        Service UUID
     * @param characteristic Characteristic UUID
     * @param value          値
     * @return 処理済みされた場合は{@code true}、そうでなければ{@code false}
     */
    public boolean onCharacteristicChanged(
            final GattUuid service, final GattUuid characteristic, final byte[] value) {
        // The default claims no event. Subclasses return true only for events they consume.
        return false;
    }

    /**
     * Characteristic読み込み結果通知
     *
     * @param service        Service UUID
     * @param characteristic Characteristic UUID
     * @param status         結果
     * @param value          値
     * @return 処理済みされた場合は{@code true}、そうでなければ{@code false}
     */
    public boolean onCharacteristicRead(
            final GattUuid service, final GattUuid characteristic,
            final int status, final byte[] value) {
        return false;
    }

    /**
     * Characteristic書き込み結果通知
     *
     * @param service        Service UUID
     * @param characteristic Characteristic UUID
     * @param status         結果
     * @param value          値
     * @return 処理済みされた場合は{@code true}、そうでなければ{@code false}
     */
    public boolean onCharacteristicWrite(
            final GattUuid service, final GattUuid characteristic,
            final int status, final byte[] value) {
        return false;
    }

    /**
     * Descriptor書き込み結果通知
     *
     * @param service        Service UUID
     * @param characteristic Characteristic UUID
     * @param descriptor     Descriptor UUID
     * @param status         結果
     * @return 処理済みされた場合は{@code true}、そうでなければ{@code false}
     */
    public boolean onDescriptorWrite(
            final GattUuid service, final GattUuid characteristic, final GattUuid descriptor,
            final int status) {
        return false;
    }
}
