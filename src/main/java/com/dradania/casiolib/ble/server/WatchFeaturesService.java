/*
 * Runs a GATT server service with two characteristics, Data Request SP (write and indicate) and
 * Convoy (notify), each with a CCC descriptor. The descriptors' values are kept in static fields:
 * registration resets them, and descriptor read and write requests go to them. A peer's writes to
 * Data Request SP are decoded into commands, categories, a 24-bit length and a 16-bit unit, then
 * passed to the registered listeners. sendConvoyData builds a transfer on mServiceHandler from
 * these parts. It sends a start indication, then each chunk as a Convoy notification, then an end
 * indication. It then waits for the peer to write Data Request SP or for a timeout.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchFeaturesService extends GattServiceBase {

    /**
     * Is both a listener and a Runnable, so one object can be registered for the peer's reply and
     * posted as the timeout for it; either path removes it from both.
     */
    public interface IDataRequestSPCallback extends IWatchFeatureServiceListener, Runnable {
    }

    /**
     * Gets the decoded fields of each write to Data Request SP; length and unit are 0 if the
     * written packet was too short to hold them.
     */
    public interface IWatchFeatureServiceListener {
        void onWriteRequestDataRequestSP(final byte aCommands, final byte aCategories, final int aLength,
                final int aUnit);
    }

    /**
     * sendConvoyData calls this with false on each failure path or timeout, and with true when the
     * peer writes Data Request SP after the end indication.
     */
    public interface ISendConvoyDataListener {
        void onSendConvoyData(final boolean aIsSuccess);
    }

    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20; // (byte)
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1; // (byte)

    private static final int WFS_DRSP_COMMANDS_OFFSET = 0; // (byte)

    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;

    /**
     * The length goes out little-endian in bytes 2 to 4, so only its low 24 bits are sent; for
     * example 0x012345 is sent as 0x45, 0x23, 0x01.
     */
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xFF; // (byte)

    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0 * Byte.SIZE; // (bit)
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2; // (byte)
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 1 * Byte.SIZE; // (bit)
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3; // (byte)
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 2 * Byte.SIZE; // (bit)
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4; // (byte)

    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;

    /**
     * The unit goes out little-endian in bytes 5 and 6, so only its low 16 bits are sent.
     */
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xFF; // (byte)
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0 * Byte.SIZE; // (bit)
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5; // (byte)
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 1 * Byte.SIZE; // (bit)
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6; // (byte)

    /**
     * How long sendConvoyData waits, after the end indication succeeds, for the peer's write
     * before it reports failure.
     */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5 * 1000; // (millisecond)

    /**
     * Configured value of CCC Descriptor for WFS/Data Request SP.
     */
    private static volatile byte[] sDataRequestSPCccDescVal = {0, 0};

    /**
     * Static like sDataRequestSPCccDescVal, so every instance shares it. requestRegisterService
     * resets it to the default, descriptor writes replace it, and descriptor reads return it.
     */
    private static volatile byte[] sConvoyCccDescVal = {0, 0};

    /**
     * Every method that registers, indicates, notifies or responds gets its GattServerService
     * object through getGattClientService() on this field.
     */
    @Nullable
    private final GattServerService mGattServerService;

    /**
     * Runs each step of sendConvoyData, including the self-reposting chunk Runnable and the reply
     * timeout.
     */
    @NonNull
    private final Handler mServiceHandler;

    /**
     * A copy-on-write list, so a listener can remove itself while it is being called, as the
     * callback in sendConvoyData does.
     */
    @NonNull
    private final List<IWatchFeatureServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * A static entry point to the private indicateDataRequestSP; sendConvoyData uses it for both
     * the start and the end indications.
     */
    public static boolean sendIndicateDataRequestSP(final WatchFeaturesService aWatchFeaturesService,
            final BluetoothDevice aTargetDevice,
            final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {
        return aWatchFeaturesService.indicateDataRequestSP(aTargetDevice,
                aCommands, aCategories, aLength, aUnit);
    }

    public static boolean sendConvoyNotification(final WatchFeaturesService aWatchFeaturesService,
            final BluetoothDevice aTargetDevice, final byte[] aData) {
        return aWatchFeaturesService.notificationConvoy(aTargetDevice, aData);
    }

    @NonNull
    public static Handler getServiceHandler(
            final WatchFeaturesService aWatchFeaturesService) {
        return aWatchFeaturesService.mServiceHandler;
    }

    public WatchFeaturesService(@NonNull final BluetoothGattServer aServer,
            @NonNull final GattServerService aGattServerService,
            @NonNull final Handler aHandler) {
        super(aServer);
        mGattServerService = aGattServerService;
        mServiceHandler = aHandler;
    }

    /**
     * Builds the service and both characteristics, each with its own CCC descriptor, then
     * registers it. The static CCC values are reset here, so any state from an earlier
     * registration is dropped.
     */
    @Override
    public void requestRegisterService() {
        final BluetoothGattService serverService = new BluetoothGattService(
                GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        final BluetoothGattCharacteristic dataRequestSPCharacteristic = new BluetoothGattCharacteristic(
                GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        final BluetoothGattDescriptor dataRequestSPCccDesc = new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Only the static shadow value is set; the descriptor object itself gets no value here,
        // and reads are answered from the shadow.
        sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        dataRequestSPCharacteristic.addDescriptor(dataRequestSPCccDesc);

        final BluetoothGattCharacteristic convoyCharacteristic = new BluetoothGattCharacteristic(
                GattUuid.CASIO_CONVOY.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        final BluetoothGattDescriptor convoyCccDesc = new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        convoyCharacteristic.addDescriptor(convoyCccDesc);

        serverService.addCharacteristic(dataRequestSPCharacteristic);
        serverService.addCharacteristic(convoyCharacteristic);

        addService(mGattServerService.getGattClientService(), serverService);
    }

    private void setValueToDescriptor(@NonNull final BluetoothGattDescriptor aDescriptor,
            @NonNull final byte[] aValue) {
        aDescriptor.setValue(aValue);
    }

    /**
     * On API 33 and above the value goes through BluetoothGatt.writeDescriptor(descriptor, value);
     * below that it is set on the local descriptor object.
     */
    private void setValueToDescriptor(@NonNull final BluetoothGatt aClientService,
            @NonNull final BluetoothGattDescriptor aDescriptor,
            @NonNull final byte[] aValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setValueToDescriptorSince33(aClientService, aDescriptor, aValue);
        } else {
            setValueToDescriptor(aDescriptor, aValue);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void setValueToDescriptorSince33(@NonNull final BluetoothGatt aClientService,
            @NonNull final BluetoothGattDescriptor aDescriptor,
            @NonNull final byte[] aValue) {
        aClientService.writeDescriptor(aDescriptor, aValue);
    }

    /**
     * Returns false without sending if the device is null or the service or characteristic cannot
     * be found. Otherwise it returns the result of notifyCharacteristicChanged.
     */
    private boolean indicateDataRequestSP(final BluetoothDevice aTargetDevice,
            final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {
        Log.d(Tag.BLUETOOTH, "indicateDataRequestSP()" + " commands=" + aCommands + ", categories=" + aCategories
                + ", length=" + aLength + ", unit=" + aUnit);

        if (aTargetDevice == null) {
            Log.w(Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }

        final BluetoothGattService watchFeaturesService = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (watchFeaturesService == null) {
            Log.w(Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }

        final BluetoothGattCharacteristic dataRequestSP = watchFeaturesService.getCharacteristic(BleConstants
                .GattUuid.CASIO_DATA_REQUEST_SP.getUuid());
        if (dataRequestSP == null) {
            Log.w(Tag.BLUETOOTH, "WFS/Data Request SP is not found.");
            return false;
        }

        // A 7-byte packet. For example, commands 0x00, categories 0x02, length 300 and unit 0 give
        // {0x00, 0x02, 0x2C, 0x01, 0x00, 0x00, 0x00}.
        final byte[] dataRequest = new byte[] {
                aCommands,
                aCategories,
                (byte)((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT & WFS_DRSP_LENGTH_BIT_MASK)),
                (byte)((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                (byte)((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                (byte)(aUnit >>> WFS_DRSP_UNIT_FIRST_BIT_SHIFT & WFS_DRSP_UNIT_BIT_MASK),
                (byte)(aUnit >>> WFS_DRSP_UNIT_SECOND_BIT_SHIFT & WFS_DRSP_UNIT_BIT_MASK),
        };

        // The flag passed here is true, matching the characteristic's indicate property;
        // notificationConvoy passes false for its notify-only characteristic.
        final boolean ret = notifyCharacteristicChanged(mGattServerService.getGattClientService(), aTargetDevice,
                dataRequestSP, true, dataRequest);
        Log.d(Tag.BLUETOOTH, "indicateDataRequestSP() ret=" + ret);
        return ret;
    }

    /**
     * Does the same lookups as indicateDataRequestSP, then sends aData as given, in one
     * notification, with no splitting.
     */
    private boolean notificationConvoy(
            final BluetoothDevice aTargetDevice, final byte[] aData) {
        Log.d(Tag.BLUETOOTH, "notificationConvoy() value=" + Arrays.toString(aData));

        if (aTargetDevice == null) {
            Log.w(Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }

        final BluetoothGattService watchFeaturesService = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (watchFeaturesService == null) {
            Log.w(Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }

        final BluetoothGattCharacteristic convoy = watchFeaturesService.getCharacteristic(BleConstants
                .GattUuid.CASIO_CONVOY.getUuid());
        if (convoy == null) {
            Log.w(Tag.BLUETOOTH, "WFS/Convoy is not found.");
            return false;
        }

        final boolean ret = notifyCharacteristicChanged(mGattServerService.getGattClientService(), aTargetDevice,
                convoy, false, aData);
        Log.d(Tag.BLUETOOTH, "notificationConvoy() ret=" + ret);
        return ret;
    }

    public void addListener(@NonNull final IWatchFeatureServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(@NonNull final IWatchFeatureServiceListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Goes through a snapshot of the list, so listeners added or removed during this dispatch do
     * not change this round.
     */
    private void notifyOnWriteRequestDataRequestSP(final byte aCommands, final byte aCategories,
            final int aLength, final int aUnit) {
        final List<IWatchFeatureServiceListener> copiedListeners = new ArrayList<>(mListeners);
        for (final IWatchFeatureServiceListener listener : copiedListeners) {
            listener.onWriteRequestDataRequestSP(aCommands, aCategories, aLength, aUnit);
        }
    }

    @Override
    public void close() {
    }

    /**
     * Handles only writes to Data Request SP. Listeners are notified before the response is sent,
     * and the response echoes the offset and value. Writes to any other target return false with
     * no response.
     */
    @Override
    public boolean onCharacteristicWriteRequest(@Nullable final GattUuid aService,
            @Nullable final GattUuid aCharacteristic, @NonNull final BluetoothDevice aDevice,
            final int aRequestId, final boolean aResponseNeeded, final int aOffset, @Nullable final byte[] aValue) {
        if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE && aCharacteristic == GattUuid.CASIO_DATA_REQUEST_SP) {
            onWriteRequestDataRequestSP(aValue);
            if (aResponseNeeded) {
                sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId,
                        BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Answers CCC reads for either characteristic from the static shadow value, at offset 0. Any
     * other descriptor returns false and gets no response.
     */
    @Override
    public boolean onDescriptorReadRequest(@Nullable final GattUuid aService,
            @Nullable final GattUuid aCharacteristic,
            @Nullable final GattUuid aDescriptor, @NonNull final BluetoothDevice aDevice, final int aRequestId) {
        final byte[] cccDescVal;
        if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE &&
                aCharacteristic == GattUuid.CASIO_DATA_REQUEST_SP && aDescriptor == GattUuid.CCC) {
            cccDescVal = sDataRequestSPCccDescVal;
        } else if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE &&
                aCharacteristic == GattUuid.CASIO_CONVOY && aDescriptor == GattUuid.CCC) {
            cccDescVal = sConvoyCccDescVal;
        } else {
            cccDescVal = null;
        }
        if (cccDescVal == null) {
            return false;
        }
        sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId,
                BluetoothGatt.GATT_SUCCESS, 0, cccDescVal);
        return true;
    }

    /**
     * Stores the result of CasioLibUtil.getSubByteArray for the matching CCC before it responds,
     * and the response echoes the raw value written. Unmatched targets return false and get no
     * response.
     */
    @Override
    public boolean onDescriptorWriteRequest(@Nullable final GattUuid aService,
            @Nullable final GattUuid aCharacteristic, @Nullable final GattUuid aDescriptor,
            @NonNull final BluetoothDevice aDevice, final int aRequestId, final boolean aResponseNeeded,
            final int aOffset, @Nullable final byte[] aValue) {
        final boolean result;
        if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE &&
                aCharacteristic == GattUuid.CASIO_DATA_REQUEST_SP && aDescriptor == GattUuid.CCC) {
            sDataRequestSPCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
            result = true;
        } else if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE &&
                aCharacteristic == GattUuid.CASIO_CONVOY && aDescriptor == GattUuid.CCC) {
            sConvoyCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
            result = true;
        } else {
            result = false;
        }
        if (!result) {
            return false;
        }
        if (aResponseNeeded) {
            sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId,
                    BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
        }
        return true;
    }

    /**
     * Decodes the packet built by indicateDataRequestSP. A null or empty value is dropped without
     * telling any listener. Fields that are missing default to 0xFF for commands and categories
     * and to 0 for length and unit. Length needs at least 5 bytes and unit needs 7. For example,
     * {0x04, 0x02, 0x2C, 0x01, 0x00} gives commands 4, categories 2, length 300 and unit 0.
     */
    private void onWriteRequestDataRequestSP(final byte[] aValue) {
        if (aValue == null || aValue.length == 0) {
            return;
        }

        final int dataRequestSPSize = aValue.length;
        final byte commands = dataRequestSPSize >= Byte.BYTES ? aValue[0] : (byte)0xFF;
        final byte categories = dataRequestSPSize >= Byte.BYTES * 2 ? aValue[Byte.BYTES] : (byte)0xFF;
        final int length = dataRequestSPSize >= Byte.BYTES * 5
                ? (aValue[2] & WFS_DRSP_LENGTH_BIT_MASK)
                        | ((aValue[Byte.BYTES * 3] & WFS_DRSP_LENGTH_BIT_MASK) << Byte.SIZE)
                        | ((aValue[Byte.BYTES * 4] & WFS_DRSP_LENGTH_BIT_MASK) << Byte.SIZE * 2)
                : 0;
        final int unit = dataRequestSPSize >= Byte.BYTES * 7
                ? (aValue[Byte.BYTES * 5] & WFS_DRSP_UNIT_BIT_MASK)
                        | ((aValue[Byte.BYTES * 6] & WFS_DRSP_UNIT_BIT_MASK) << Byte.SIZE)
                : 0;

        notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);
    }

    /**
     * The timeline runs on the service handler. The start indication is sent at once. The first
     * chunk goes at 300 ms, and each later chunk 100 ms after the one before it. After the last
     * chunk the end indication is sent, and then a 5 s wait for the peer's write begins.
     */
    public void sendConvoyData(
            final BluetoothDevice aDevice, final byte aCategories,
            @NonNull final List<byte[]> aData, @NonNull final ISendConvoyDataListener aListener) {
        int totalLength = 0;
        for (final byte[] data : aData) {
            totalLength += data.length;
        }
        // The start indication carries the total byte count of all chunks and unit 0. If it fails,
        // the listener gets false and nothing is posted.
        if (!sendIndicateDataRequestSP(WatchFeaturesService.this, aDevice,
                WatchFeaturesService.WFS_DRSP_COMMANDS_START_TRANSACTION, aCategories,
                totalLength, 0)) {
            Log.w(Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            aListener.onSendConvoyData(false);
            return;
        }

        // Copies the total into a final local so the anonymous Runnable can capture it.
        final int fLength = totalLength;
        // Send each data item as a Convoy notification, then indicate the end of the transaction.
        getServiceHandler(WatchFeaturesService.this).postDelayed(new Runnable() {
            // Index of the next chunk to send; it lives in this Runnable because the same instance
            // reposts itself for each chunk.
            private int mDataIndex = 0;

            @Override
            public void run() {
                // With an empty list this branch runs on the first call at 300 ms, so the end
                // indication follows the start with no chunks between them.
                if (mDataIndex >= aData.size()) {
                    // Sending process is end.
                    // An operation of next step(a Data Request SP configure completing) begins.
                    final IDataRequestSPCallback dataRequestSPCallback = new IDataRequestSPCallback() {

                        @Override
                        public void onWriteRequestDataRequestSP(byte aCommands, byte aCategories, int aLength,
                                int aUnit) {
                            // Accepts any Data Request SP write, whatever its fields. Cancelling
                            // the posted timeout first stops it from later reporting false after
                            // this success.
                            getServiceHandler(WatchFeaturesService.this).removeCallbacks(this);
                            removeListener(this);

                            Log.d(Tag.BLUETOOTH, "onWriteRequestDataRequestSP."
                                    + " commands=" + aCommands + ", categories=" + aCategories +
                                    ", length=" + aLength + ", aUnit=" + aUnit);
                            aListener.onSendConvoyData(true);
                        }

                        // Fires when no write has arrived within
                        // WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP after the end indication.
                        @Override
                        public void run() {
                            Log.w(Tag.BLUETOOTH, "Timeout from write request Data Request SP.");
                            getServiceHandler(WatchFeaturesService.this).removeCallbacks(this);
                            removeListener(this);
                            aListener.onSendConvoyData(false);
                        }
                    };
                    // The listener is registered before the end indication is sent, so a reply
                    // that comes back at once is not missed.
                    addListener(dataRequestSPCallback);
                    if (!sendIndicateDataRequestSP(WatchFeaturesService.this, aDevice,
                            WatchFeaturesService.WFS_DRSP_COMMANDS_END_TRANSACTION, aCategories,
                            fLength, 0)) {
                        Log.w(Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
                        removeListener(dataRequestSPCallback);
                        aListener.onSendConvoyData(false);
                        return;
                    }
                    // The timeout is armed only once the end indication has succeeded; the failure
                    // path above has already removed the listener.
                    getServiceHandler(WatchFeaturesService.this).postDelayed(dataRequestSPCallback,
                            WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
                    return;
                }

                // If a chunk fails, the sequence stops there. No end indication is sent and no
                // further chunk is posted.
                if (!sendConvoyNotification(WatchFeaturesService.this, aDevice, aData.get(mDataIndex))) {
                    Log.w(Tag.BLUETOOTH, "Failed to notification Convoy.");
                    aListener.onSendConvoyData(false);
                    return;
                }
                // With three chunks, they go at 300, 400 and 500 ms, and the end indication at 600
                // ms.
                mDataIndex++;

                // Wait before sending next data.
                getServiceHandler(WatchFeaturesService.this).postDelayed(this, 100/* (ms) */);
            }
        }, 300L);
    }

}
