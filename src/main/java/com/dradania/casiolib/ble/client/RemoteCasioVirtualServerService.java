/*
 * Acts as the client for the remote virtual-server GATT service. It writes a feature byte that
 * records which other services the remote exposes, and it switches notifications on two
 * characteristics by writing their CCC descriptors. It also decodes A-NOT-W-REQ-NOT notifications
 * into a service ID and a request type. GATT results come in through onCharacteristicChanged,
 * onCharacteristicWrite and onDescriptorWrite. When a request cannot be posted at all, the write
 * methods report status 6 themselves. Either way, every outcome reaches the listeners through the
 * same private notify methods. The listener list is the only mutable state, and addListener should
 * be called before issuing requests so that no result is missed.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * リモートVirtual-Serverサービス
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {
    /**
     * Bit flags OR-ed into byte 0 of the feature value, one per companion service found on the
     * same remote GATT connection; for example, having only the current-time and immediate-alert
     * services gives 0x01 | 0x08 = 0x09.
     */
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS = 1 << 0;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS = 1 << 1;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS = 1 << 2;
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS = 1 << 3;


    /**
     * [CCTS]仮想サービスID
     */
    public static final int SERVICE_ID_CASIO_CURRENT_TIME_SERVICE = 0x0002;
    /**
     * [CANS]仮想サービスID
     */
    public static final int SERVICE_ID_CASIO_ALERT_NOTIFICATION_SERVICE = 0x0000;
    /**
     * 仮想サービスID
     */
    public static final int SERVICE_ID_CASIO_VIRTUAL_SERVICE = 0x0007;

    /**
     * [DST]仮想サービスID
     */
    public static final int SERVICE_ID_CASIO_DST = 0x0008;

    /**
     * [A-WRite-Request]要求種別(現在日時)
     */
    public static final byte REQUEST_TYPE_CURRENT_TIME = 0x01;
    /**
     * [A-WRite-Request]要求種別(ローカル日時)
     */
    public static final byte REQUEST_TYPE_LOCAL_TIME = 0x02;

    /**
     * Layout of an A-NOT-W-REQ-NOT payload: bytes 0 and 1 hold the service ID low byte first, and
     * byte 2 holds the request type. Each ID byte is masked with 0xFF before shifting so that a
     * negative Java byte does not sign-extend.
     */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK = 0xFF;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX = 0;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_BIT_SHIFT = 0;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX =
            CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX + 1;
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT = 8;
    private static final int CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE = CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX + 1;
    /**
     * The minimum accepted length works out to 3. Longer payloads are accepted, and bytes after
     * index 2 are ignored.
     */
    private static final int CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE = CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE + 1;

    /**
     * A CopyOnWriteArrayList lets addListener and removeListener run from other threads while a
     * notify loop is iterating.
     */
    private final List<IRemoteCasioVirtualServerServiceListener> mListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Binds the base class to CASIO_VIRTUAL_SERVER_SERVICE, so getCharacteristic looks up feature
     * and notification characteristics inside that service only.
     */
    public RemoteCasioVirtualServerService(
            final BluetoothGattWrapper bluetoothGatt, final CasioLibUtil.DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * A-NOT-W-REQ-NOTへ通知
     *
     * @param serviceId     仮想サービスID
     * @param requestType   要求種別
     */
    private void notifyOnChangedCasioANotWReqNot(final int serviceId, final byte requestType) {
        // Iterates over a snapshot, so a listener that adds or removes listeners during its
        // callback does not change who is called in this round. The other notify methods follow
        // the same pattern.
        final Collection<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<>(mListeners);
        for (final IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onChangedCasioANotWReqNot(serviceId, requestType);
        }
    }

    /**
     * A-NOT-COM-SET-NOTへのCCC書き込みを通知
     *
     * @param status        成功/失敗
     * @param enable        ONの時{@code true}/OFFの時{@code false}
     */
    private void notifyOnWriteCasioANotComSetNotCcc(
            final int status, final boolean enable) {
        final Collection<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<>(mListeners);
        for (final IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioANotComSetNotCcc(status, enable);
        }
    }

    /**
     * A-NOT-W-REQ-NOTへのCCC書き込みを通知
     *
     * @param status        成功/失敗
     * @param enable        ONの時{@code true}/OFFの時{@code false}
     */
    private void notifyOnWriteCasioANotWReqNotCcc(
            final int status, final boolean enable) {
        final Collection<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<>(mListeners);
        for (final IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioANotWReqNotCcc(status, enable);
        }
    }

    /**
     * Virtual-Server-Featureへの書き込みを通知
     *
     * @param status        成功/失敗
     */
    private void notifyOnWriteCasioVirtualServerFeature(final int status) {
        final Collection<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<>(mListeners);
        for (final IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioVirtualServerFeature(status);
        }
    }

    /**
     * A-NOT-W-REQ-NOTが変更
     *
     * @param value 値
     */
    private void onCasioANotWReqNotChanged(final byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioANotWReqNotChanged() value=" + Arrays.toString(value));

        // Short payloads are dropped with no listener call, which keeps the index reads below from
        // going out of bounds.
        if (value.length < CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE) {
            // 長さが足りない
            return;
        }

        // Worked example: the payload {0x08, 0x01, 0x02} gives part1 = 8 and part2 = 1 << 8 = 256.
        // The serviceId is then 264, and requestType is 0x02. The payload {0x02, 0x00, 0x01} gives
        // serviceId 2 (SERVICE_ID_CASIO_CURRENT_TIME_SERVICE) with REQUEST_TYPE_CURRENT_TIME.
        final int part1 =
                ((value[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX]
                        & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK)
                        << CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_BIT_SHIFT);
        final int part2 =
                ((value[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX]
                        & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK)
                        << CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT);
        final int serviceId = (part1 + part2);

        final byte requestType = value[CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE];
        // The request type is passed on as received; it is not checked against the REQUEST_TYPE
        // constants.
        notifyOnChangedCasioANotWReqNot(serviceId, requestType);
    }

    /**
     * リスナーを追加
     *
     * @param listener リスナー
     */
    public void addListener(final IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onCharacteristicChanged(
            final GattUuid service, final GattUuid characteristic, final byte[] value) {
        // Only notifications from A-NOT-W-REQ-NOT are consumed. Returning false tells the caller
        // that this object did not handle the event.
        if ((service == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (characteristic == GattUuid.CASIO_A_NOT_W_REQ_NOT)) {
            onCasioANotWReqNotChanged(value);
            return true;
        }

        return false;
    }

    @Override
    public boolean onCharacteristicWrite(
            final GattUuid service, final GattUuid characteristic,
            final int status, final byte[] value) {
        // Completes writeCasioVirtualServerFeature by passing the GATT status to listeners; the
        // written value is not inspected.
        if ((service == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (characteristic == GattUuid.CASIO_VIRTUAL_SERVER_FEATURE)) {
            notifyOnWriteCasioVirtualServerFeature(status);
            return true;
        }

        return false;
    }

    @Override
    public boolean onDescriptorWrite(
            final GattUuid service, final GattUuid characteristic, final GattUuid descriptor,
            final int status) {
        // Both CCC branches pass enable as true, because this callback carries no written value. A
        // false value is passed only by the local failure paths in the write methods.
        if ((service == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (characteristic == GattUuid.CASIO_A_NOT_W_REQ_NOT)
                && (descriptor == GattUuid.CCC)) {
            notifyOnWriteCasioANotWReqNotCcc(status, true);
            return true;
        }
        if ((service == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (characteristic == GattUuid.CASIO_A_NOT_COM_SET_NOT)
                && (descriptor == GattUuid.CCC)) {
            notifyOnWriteCasioANotComSetNotCcc(status, true);
            return true;
        }

        return false;
    }

    /**
     * リスナーを削除
     *
     * @param listener リスナー
     */
    public void removeListener(final IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Virtual-Server-Feature書き込みを行います。
     */
    public void writeCasioVirtualServerFeature() {
        // Builds the flag by probing the remote GATT for each companion service; a service that
        // has not been discovered leaves its bit clear.
        byte featureFlag = 0;
        if (getService(GattUuid.CASIO_CURRENT_TIME_SERVICE) != null) {
            featureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS;
        }
        if (getService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE) != null) {
            featureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS;
        }
        if (getService(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE) != null) {
            featureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS;
        }
        if (getService(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE) != null) {
            featureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS;
        }

        // The value is two bytes long, and the second byte is always 0.
        final byte[] value = {featureFlag, 0};

        // Because this overload takes an All Features class (11), the write goes to the
        // all-features server as a writeRequest when one is set. Otherwise it becomes a direct
        // GATT write with WRITE_TYPE_DEFAULT.
        final boolean success = writeCharacteristic(
                GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                (byte) 11);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioVirtualServerFeature() success=" + success);
        // The write returns false only on the direct path, when the feature characteristic is
        // missing. In that case status 6 is reported, so listeners always get a result through the
        // same callback a real write would use.
        if (!success) {
            notifyOnWriteCasioVirtualServerFeature(6);
        }
    }

    /**
     * A-NOT-COM-SET-NOTの通知を有効化/無効化
     *
     * @param enable    通知有効化の時{@code true}/通知無効化の時{@code false}
     */
    public void writeEnabledCasioANotComSetNotNotification(final boolean enable) {
        // The caller's flag picks which notification value is written to the CCC descriptor.
        final byte[] value =
                enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean success = writeDescriptor(GattUuid.CASIO_A_NOT_COM_SET_NOT, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotComSetNotNotification() success=" + success);
        // This fails when either the characteristic or its CCC descriptor is absent. Listeners
        // then receive status 6 with enable false, whatever was requested.
        if (!success) {
            notifyOnWriteCasioANotComSetNotCcc(6, false);
        }
    }

    /**
     * A-NOT-W-REQ-NOTの通知を有効化/無効化
     *
     * @param enable    通知有効化の時{@code true}/通知無効化の時{@code false}
     */
    public void writeEnabledCasioANotWReqNotNotification(final boolean enable) {
        final byte[] value =
                enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean success = writeDescriptor(GattUuid.CASIO_A_NOT_W_REQ_NOT, GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotWReqNotNotification() success=" + success);
        // Mirrors the A-NOT-COM-SET-NOT path, but reports through onWriteCasioANotWReqNotCcc.
        if (!success) {
            notifyOnWriteCasioANotWReqNotCcc(6, false);
        }
    }

    /**
     * リモートVirtual-Serverサービス リスナー
     */
    public interface IRemoteCasioVirtualServerServiceListener {
        /**
         * A-NOT-W-REQ-NOTが変更
         *
         * @param serviceId     仮想サービスID
         * @param requestType   要求種別
         */
        void onChangedCasioANotWReqNot(int serviceId, byte requestType);

        /**
         * A-NOT-COM-SET-NOTへのCCC書き込みを通知
         *
         * @param status        成功/失敗
         * @param enable        ONの時{@code true}/OFFの時{@code false}
         */
        void onWriteCasioANotComSetNotCcc(int status, boolean enable);

        /**
         * A-NOT-W-REQ-NOTへのCCC書き込みを通知
         *
         * @param status        成功/失敗
         * @param enable        ONの時{@code true}/OFFの時{@code false}
         */
        void onWriteCasioANotWReqNotCcc(int status, boolean enable);

        /**
         * Virtual-Server-Featureへの書き込みを通知
         *
         * @param status        成功/失敗
         */
        void onWriteCasioVirtualServerFeature(int status);
    }
}
