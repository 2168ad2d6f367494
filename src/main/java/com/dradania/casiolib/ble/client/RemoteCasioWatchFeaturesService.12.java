package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// Client-side write methods for the Casio watch features characteristics and descriptors.
// A failed write is reported to the listeners with status 6.
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * -1 means no convoy write type has been captured yet; it is set only when
     * writeEnabledCasioConvoyNotification finds the convoy characteristic.
     */
    private int mConvoyWriteType = -1;

    /**
     * Reports the convoy transfer outcome. It receives false when the watch's reply has a
     * different sequence number or transfer type, when the data exceeds the size the watch offers,
     * or when a chunk write fails.
     */
    public interface IWriteConvoyDataListener {
        void onWriteConvoyData(boolean success);
    }

    //------------------------------------------------------------
    // <p>CASIO Synchronous Buzzer書き込み</p>
    //------------------------------------------------------------
    public void writeCasioSynchronousBuzzer(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_SYNCHRONOUS_BUZZER, value
            , 2, (byte) 76);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioSynchronousBuzzer() success=" + success);

        if (!success) {
            notifyOnWriteWfsSynchronousBuzzer(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Timer Name書き込み</p>
    //------------------------------------------------------------
    public void writeCasioTimerName(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_TIMER_NAME, value
            , 2, (byte) 68);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioTimerName() success=" + success);

        if (!success) {
            notifyOnWriteWfsTimerName(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Training Alert書き込み</p>
    //------------------------------------------------------------
    public void writeCasioTrainingAlert(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_TRAINING_ALERT, value
            , 2, (byte) 85);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioTrainingAlert() success=" + success);

        if (!success) {
            notifyOnWriteWfsTrainingAlert(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Version Information書き込み</p>
    //------------------------------------------------------------
    public void writeCasioVersionInformation(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION, value
            , 2, (byte) 32);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioVersionInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsVersionInformation(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Watchface書き込み</p>
    //------------------------------------------------------------
    public void writeCasioWatchFace(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_WATCH_FACE, value
            , 2, (byte) 81);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioWatchFace() success=" + success);

        if (!success) {
            notifyOnWriteWfsWatchFace(6);
        }
    }

    public void writeCasioWatchName(String watchName) {
        // The watch name is resized to the model's limit. Arrays.copyOf pads a short name with
        // zero bytes and cuts a long one. For example, 3 name bytes with a limit of 8 give the 3
        // bytes followed by 5 zeros.
        boolean success = false;

        // 時計名を取得
        byte[] value = CasioLibUtil.getBytes(watchName);

        // 機種ごとの最大長に合わせる
        value = Arrays.copyOf(value, CasioLibUtil.getLimitedWatchNameLength(getDeviceType()));

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME, value
            , 2, (byte) 35);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioWatchName() success=" + success);

        if (!success) {
            notifyOnWriteWfsWatchName(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Widget List書き込み</p>
    //------------------------------------------------------------
    public void writeCasioWidgetList(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_WIDGET_LIST, value
            , 2, (byte) 82);

        Log.d(Log.Tag.BLUETOOTH, "writeCasioWidgetList() success=" + success);

        if (!success) {
            notifyOnWriteWfsWidgetList(6);
        }
    }

    //------------------------------------------------------------
    // <p>Convoy転送開始</p>
    // <p>ConvoyのDATA開始要求読み込み結果待機用のリスナを登録の上、Convoyデータ開始要求をCASIO Data Request SPに書き込む。</p>
    //------------------------------------------------------------
    public void writeConvoyData(final byte sequenceNumber, final List<byte[]> convoyDataList, final IWriteConvoyDataListener callback) {
        // DataSizeの計算
        int dataSize = 0;
        // An empty list gives a total of 0, and the start request is still written with that size.
        for (byte[] data : convoyDataList) {
            dataSize += data.length;
        }
        // A final copy is needed because the anonymous listener below captures it.
        final int totalDataSize = dataSize;

        // 一回だけ実行されるので、無名クラスで実装・登録
        addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWfsConvoy(int status, byte[] value) {
                // Removing the listener first makes it fire once, whichever path below returns.
                removeListener(this);

                // シーケンス番号が異なる場合はfalseで返す（自身で呼ばない限り発生しないはず）
                if (value[0] != sequenceNumber) {
                    callback.onWriteConvoyData(false);
                    return;
                }

                int offset = 1;
                // Reply layout: byte 0 is the sequence number, byte 1 the transfer type, and bytes
                // 2-3 the available data size. After this line, offset points at byte 2.
                ConvoyDataType convoyDataType = ConvoyDataType.fromValue(value, offset++);

                // Convoyデータの転送種別が異なる場合はfalseで返す（自身で呼ばない限り発生しないはず）
                if (convoyDataType != ConvoyDataType.DATA) {
                    callback.onWriteConvoyData(false);
                    return;
                }

                // 送信可能Dataサイズを取得（このサイズ以上は送れない）
                int availableDataSize = CasioLibUtil.getInt16(value, offset);
                // The size check compares the summed length of all chunks, not the length of any
                // single chunk.
                offset += 2;

                // 送信サイズが送信可能サイズよりも大きい場合にはエラーとしてfalseを返す
                if (totalDataSize > availableDataSize) {
                    callback.onWriteConvoyData(false);
                    return;
                }

                // 非同期処理にするためのRx処理
                Observable.from(convoyDataList)
                    // シーケンシャル処理にするための遅延
                    .concatMap(target -> {
                        // concatMap sends one chunk at a time, in list order, each held back 10
                        // ms. For example, 3 chunks take at least 30 ms before the completion
                        // request.
                        return Observable.just(target)
                            .delay(10, TimeUnit.MILLISECONDS);
                    })
                    // 書き込み要求
                    .map(target -> {
                        // Each chunk gets a two-byte header. For example, an 18-byte chunk becomes
                        // a 20-byte write: [sequenceNumber, DATA, 18 data bytes].
                        byte[] writeValue = new byte[target.length + 2];

                        int writeOffset = 0;
                        // Every chunk repeats the sequence number of this transfer.
                        writeValue[writeOffset++] = sequenceNumber;
                        writeValue[writeOffset++] = ConvoyDataType.DATA.getValue();

                        // Dataをコピー
                        System.arraycopy(target, 0, writeValue, writeOffset, target.length);

                        // Convoy chunks are written without response, unlike the other
                        // characteristic writes in this class.
                        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY, writeValue,
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        Log.d(Log.Tag.BLUETOOTH, "convoyWrite() success=" + success);

                        if (!success) {
                            callback.onWriteConvoyData(false);
                            return false;
                        }
                        return true;
                    })
                    .toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resultList -> {
                        // ConvoyのDATA送信完了要求へ
                        writeConvoyDataCompleteAsync(sequenceNumber, callback);
                    });
            }
        });

        // ConvoyDataのDataRequestSPへ書き込み
        writeCasioDataRequestSP((byte) 0, sequenceNumber, dataSize);
    }

    //------------------------------------------------------------
    // <p>CASIO All Features Notification有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledAllFeaturesNotification(boolean enabled) {
        boolean success = false;

        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        // 書き込む
        success = writeDescriptor(BleConstants.GattUuid.CASIO_ALL_FEATURES, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAllFeaturesNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsAllFeaturesCcc(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Convoy 有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledCasioConvoyNotification(boolean enabled) {
        boolean success = false;

        BluetoothGattCharacteristic characteristic = getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY);
        if (characteristic != null) {
            // The current write type is kept in mConvoyWriteType before it is forced to the
            // default type. If the characteristic is not found, nothing is changed, but the
            // descriptor write is still attempted.
            mConvoyWriteType = characteristic.getWriteType();
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        success = writeDescriptor(BleConstants.GattUuid.CASIO_CONVOY, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioConvoyNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsConvoyCcc(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Data Request SP有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledCasioDataRequestSPIndication(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_INDICATION_VALUE;
        } else {
            // Disabling writes the notification-off value. In the Client Characteristic
            // Configuration descriptor, that one value turns off both notifications and
            // indications. The same holds for the other indication methods.
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        // Descriptor書き込み
        success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPIndication() success=" + success);

        if (!success) {
            notifyOnWriteWfsDataRequestSPCcc(6);
        }
    }

    /**
     * This writes the same descriptor as writeEnabledCasioDataRequestSPIndication, so whichever
     * runs last sets the mode. Both report a failure through the same listener call.
     */
    public void writeEnabledCasioDataRequestSPNotification(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        // Descriptor書き込み
        success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsDataRequestSPCcc(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Destination of Key Commander有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledCasioDestinationOfKeyCommanderIndication(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_INDICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        success = writeDescriptor(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDestinationOfKeyCommanderIndication() success=" + success);

        if (!success) {
            notifyOnWriteDestinationOfKeyCommanderCcc(6, false);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Setting for BLE有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledCasioSettingForBLEIndication(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_INDICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        success = writeDescriptor(BleConstants.GattUuid.CASIO_SETTING_FOR_BLE, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForBLEIndication() success=" + success);

        if (!success) {
            notifyOnWriteWfsSettingForBLECcc(6, false);
        }
    }


    //------------------------------------------------------------
    // <p>CASIO Setting for HandSet有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledCasioSettingForHandSetIndication(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_INDICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        success = writeDescriptor(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForHandSetIndication() success=" + success);

        if (!success) {
            // On devices that use all features, a failed write is reported with status 0 instead
            // of 6.
            int statusCode = 6;
            if (getDeviceType().isUseAllFeatures()) {
                statusCode = 0;
            }
            notifyOnWriteWfsSettingForHandSetCcc(statusCode, false);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Multiple All Features Notification有効化書き込み</p>
    //------------------------------------------------------------
    public void writeEnabledMultipleAllFeaturesNotification(boolean enabled) {
        boolean success = false;

        // 書き込む
        byte[] value;
        if (enabled) {
            value = BleConstants.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BleConstants.DISABLE_NOTIFICATION_VALUE;
        }

        success = writeDescriptor(BleConstants.GattUuid.CASIO_MULTIPLE_ALL_FEATURES, BleConstants.GattUuid.CCC, value);

        Log.d(Log.Tag.BLUETOOTH, "writeEnabledMultipleAllFeaturesNotification() success=" + success);

        if (!success) {
            notifyOnWriteWfsMultipleAllFeaturesCcc(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Leap Second Information書き込み</p>
    //------------------------------------------------------------
    public void writeLeapSecondInformation(int value1, int value2
        , int value34, int value5, int value6) {
        // The payload is always 6 bytes. Only the low 8 bits of value1, value2, value5 and value6
        // are sent, so 300 is sent as 44. value34 takes two bytes, low byte first, so 0x0102 is
        // sent as 0x02, 0x01.
        boolean success = false;

        // 書き込む
        byte[] value = new byte[]{
            (byte) (value1 & 0xff)
            , (byte) (value2 & 0xff)
            , (byte) (value34 & 0xff), (byte) ((value34 >>> 8) & 0xff)
            , (byte) (value5 & 0xff)
            , (byte) (value6 & 0xff)
        };

        success = writeCharacteristic(BleConstants.GattUuid.CASIO_LEAP_SECOND_INFORMATION, value
            , 2, (byte) 37);

        Log.d(Log.Tag.BLUETOOTH, "writeLeapSecondInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLeapSecondInformation(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Location And Radio Information書き込み</p>
    //------------------------------------------------------------
    public void writeLocationAndRadioInformation(byte[] settingValue) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, settingValue
            , 2, (byte) 36);

        Log.d(Log.Tag.BLUETOOTH, "writeLocationAndRadioInformation() success=" + success);

        if (!success) {
            notifyOnWriteWfsLocationAndRadioInformation(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Multiple All Features書き込み</p>
    //------------------------------------------------------------
    public void writeMultipleAllFeatures(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_MULTIPLE_ALL_FEATURES, value
            , 2);

        Log.d(Log.Tag.BLUETOOTH, "writeMultipleAllFeatures() success=" + success);

        if (!success) {
            // Listeners must accept a null value here, because a failed write passes no data.
            notifyOnWriteWfsMultipleAllFeatures(6, null);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Multiple Read Request for All Featurs書き込み</p>
    //------------------------------------------------------------
    public void writeMultipleReadRequestForAllFeatures(byte[] value) {
        boolean success = false;

        // 書き込む
        success = writeCharacteristic(BleConstants.GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES, value
            , 1);

        Log.d(Log.Tag.BLUETOOTH, "writeMultipleReadRequestForAllFeatures() success=" + success);

        if (!success) {
            notifyOnWriteWfsMultipleReadRequestForAllFeatures(6);
        }
    }

    //------------------------------------------------------------
    // <p>CASIO Read Request for All Features書き込み</p>
    //------------------------------------------------------------
    public void writeReadRequestForAllFeatures(byte paramsId, byte[] paramsValue) {
        boolean success = false;

        // 書き込む
        int dataSize = 0;
        // A null or empty paramsValue gives a one-byte write that holds only paramsId. Otherwise
        // the parameters follow it; for example, two parameter bytes give a 3-byte write.
        if (paramsValue != null) {
            dataSize = paramsValue.length;
        }
        byte[] value = new byte[1 + dataSize];

        int offset = 0;
        value[offset++] = paramsId;

        if (dataSize > 0) {
            System.arraycopy(paramsValue, 0, value, offset, dataSize);
        }

        success = writeCharacteristic(BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, value
            , 1);

        Log.d(Log.Tag.BLUETOOTH, "writeReadRequestForAllFeatures() success=" + success);

        if (!success) {
            notifyOnWriteWfsReadRequestForAllFeatures(6);
        }
    }
}
