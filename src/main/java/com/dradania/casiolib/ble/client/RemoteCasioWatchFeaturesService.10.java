package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issues reads and writes on the watch-feature characteristics. When a request cannot be started,
 * listeners hear of it at once through the matching notify call with status 6, so a caller waiting
 * on that callback is not left waiting for a response that will never come.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    private final GattClientService mGattClientService;

    /**
     * Iteration works on a snapshot, so a listener can be removed while notifications are being
     * sent without a ConcurrentModificationException.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<>();

    /**
     * A false result means the read was never issued, so failure is reported right away. Unlike
     * the other reads, this one passes an empty array rather than null, so its listeners get a
     * non-null value even on failure.
     */
    public void readCasioVersionInformation() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
            (byte) 0x20);
        final String LOG_HEADER = "readCasioVersionInformation()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsVersionInformation(6, new byte[] {});
        }
    }

    public void readCasioWatchCondition() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_CONDITION,
            (byte) 0x28);
        final String LOG_HEADER = "readCasioWatchCondition()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsWatchCondition(6, null);
        }
    }

    public void readCasioWatchFace() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_FACE,
            (byte) 0x51);
        final String LOG_HEADER = "readCasioWatchFace()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsWatchFace(6, null);
        }
    }

    public void readCasioWatchName() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME,
            (byte) 0x23);
        final String LOG_HEADER = "readCasioWatchName()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsWatchName(6, null);
        }
    }

    public void readCasioWidgetList() {
        boolean isSuccess = readCharacteristic(BleConstants.GattUuid.CASIO_WIDGET_LIST,
            (byte) 0x52);
        final String LOG_HEADER = "readCasioWidgetList()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsWidgetList(6, null);
        }
    }

    /**
     * The one-byte unit is the read's parameter. On failure it is echoed back so the listener can
     * tell which unit's request failed.
     */
    public void readLocationAndRadioInformation(byte unit) {
        boolean isSuccess = readCharacteristic((byte) 0x24, new byte[] {unit});
        final String LOG_HEADER = "readLocationAndRadioInformation()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " unit=" + unit + ", success=" + isSuccess);
        if (!isSuccess) {
            notifyOnReadWfsLocationAndRadioInformation(6,
                new byte[] {unit});
        }
    }

    public void removeListener(RemoteWatchFeatureServiceListenerBase listener) {
        mListeners.remove(listener);
    }

    /**
     * The packet is the option byte followed by data, capped at 20 bytes in total. So at most 19
     * data bytes are sent, and anything longer is cut off. For example, 25 data bytes give a
     * 20-byte packet and the last 6 are dropped. Empty data sends only the option byte.
     */
    public void writeAllFeatures(byte option, byte[] data) {
        byte[] newValue = new byte[Math.min(data.length + 1, 20)];
        newValue[0] = option;
        System.arraycopy(data, 0, newValue, 1, newValue.length - 1);
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_ALL_FEATURES, newValue,
            2);
        final String LOG_HEADER = "writeAllFeatures()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsAllFeatures(6, null);
        }
    }

    public void writeCasioActivityFace(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_ACTIVITY_FACE, data,
            2, (byte) 0x4E);
        final String LOG_HEADER = "writeCasioActivityFace()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsActivityFace(6);
        }
    }

    public void writeCasioActivityItem(byte[] value) {
        // Values of length 0 to 2 are rejected before anything is written, because the check below
        // reads value[1].
        if (value == null || value.length <= 2) {
            Log.w(Log.Tag.BLUETOOTH,
                "writeCasioActivityItem() invalid value=" + CasioLibUtil.toHexString(value));
            notifyOnWriteWfsActivityItem(6);
            return;
        }
        // Split the write process in two separate writes
        if (value[1] == (byte) 0x46) {
            // When value[1] is 0x46, the first write carries bytes 0..18 and the second carries
            // the rest. For example, a 30-byte value goes out as 19 bytes, then 11.
            final int charSize = 19;
            byte[] characteristicData1 = new byte[charSize];
            System.arraycopy(value, 0, characteristicData1, 0, charSize);
            BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.CASIO_ACTIVITY_ITEM;
            boolean isSuccess1 = writeCharacteristic(characteristicUuid, characteristicData1,
                2, (byte) 0x54);
            final String LOG_HEADER = "writeCasioActivityItem()";
            Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " unit=0 success=" + isSuccess1);
            if (!isSuccess1) {
                notifyOnWriteWfsActivityItem(6);
            }

            // The second half is sent only if the first was accepted. A failed first write has
            // already been reported once, and nothing more is sent.
            if (isSuccess1) {
                final int charSize2 = value.length - charSize;
                byte[] characteristicData2 = new byte[charSize2];
                System.arraycopy(value, charSize, characteristicData2, 0, charSize2);
                isSuccess1 = writeCharacteristic(characteristicUuid, characteristicData2,
                    2, (byte) 0x54);
                Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " unit=1 success=" + isSuccess1);
                if (!isSuccess1) {
                    notifyOnWriteWfsActivityItem(6);
                    return;
                }
            }
        } else {
            boolean isSuccess1 =
                writeCharacteristic(BleConstants.GattUuid.CASIO_ACTIVITY_ITEM, value,
                    2, (byte) 0x54);
            final String LOG_HEADER = "writeCasioActivityItem()";
            Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess1);
            if (!isSuccess1) {
                notifyOnWriteWfsActivityItem(6);
            }
        }
    }

    public void writeCasioActivityList(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_ACTIVITY_LIST, data,
            2, (byte) 0x53);
        final String LOG_HEADER = "writeCasioActivityList()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsActivityList(6);
        }
    }

    public void writeCasioActivitySettings(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_ACTIVITY_SETTINGS, data,
            2, (byte) 0x57);
        final String LOG_HEADER = "writeCasioActivitySettings()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsActivitySettings(6);
        }
    }

    public void writeCasioActivityWidgetList(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_ACTIVITY_WIDGET_LIST,
            data, 2, (byte) 0x58);
        final String LOG_HEADER = "writeCasioActivityWidgetList()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsActivityWidgetList(6);
        }
    }

    public void writeCasioAdvertiseParameterManager(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, value,
                2, (byte) 0x3B);
        final String LOG_HEADER = "writeCasioAdvertiseParameterManager()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsAdvertiseParameterManager(6);
        }
    }

    /**
     * The app id is read as hex text. Its first 20 characters become 10 bytes, two characters
     * each, so "0A1B..." gives 0x0A, 0x1B, and so on. An id shorter than 20 characters, or with
     * non-hex characters, throws here before any write.
     */
    public void writeCasioAppInformation() {
        String appId = getAppInfoAppId(mGattClientService);
        byte[] value = new byte[11];
        Arrays.fill(value, (byte) 0);
        for (int i = 0; i < 10; i++) {
            String temp = appId.substring(i * 2, (i * 2) + 2);
            value[i] = (byte) Integer.parseInt(temp, 16);
        }
        value[10] = (byte) 0x02;
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION, value,
                2, (byte) 0x22);
        final String LOG_HEADER = "writeCasioAppInformation()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsAppInformation(6);
        }
    }

    public void writeCasioCityName(byte[] value) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_CITY_NAME, value,
            2, (byte) 0x1F);
        final String LOG_HEADER = "writeCasioCityName()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            // On failure the city name value is handed back to the listener along with the status.
            notifyOnWriteWfsCityName(6, value);
        }
    }

    public void writeCasioConnectionCheck(byte value) {
        byte[] data = new byte[] {value};
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_CONNECTION_CHECK, data,
                2, (byte) 0x49);
        final String LOG_HEADER = "writeCasioConnectionCheck()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsConnectionCheck(6);
        }
    }

    public void writeCasioConnectionParameterManager(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, value,
                2, (byte) 0x3A);
        final String LOG_HEADER = "writeCasioConnectionParameterManager()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsConnectionParameterManager(6);
        }
    }

    public void writeCasioConvoy(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY, data, 1);
        final String LOG_HEADER = "writeCasioConvoy()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsConvoy(6);
        }
    }

    public void writeCasioCorrectSensor(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_CORRECT_SENSOR, data,
            2, (byte) 0x36);
        final String LOG_HEADER = "writeCasioCorrectSensor()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsCorrectSensor(6, null);
        }
    }

    public void writeCasioCountDownAlarmName(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME, value,
                2, (byte) 0x32);
        final String LOG_HEADER = "writeCasioCountDownAlarmName()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsCountDownAlarmName(6);
        }
    }

    public void writeCasioCurrentTimeManager(byte value) {
        byte[] data = new byte[] {value};
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER, data,
                2, (byte) 0x39);
        final String LOG_HEADER = "writeCasioCurrentTimeManager()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsCurrentTimeManager(6);
        }
    }

    public void writeCasioDataRequestSPForQW3515Lifelog(byte lifelogType, byte subType,
        byte offsetEnable, int getOffset) {
        byte[] value = new byte[7];
        Arrays.fill(value, (byte) 0);
        value[0] = lifelogType;
        value[1] = subType;
        value[2] = offsetEnable;
        // The offset is packed as 4 bytes, least significant first. For example, 0x01020304 is
        // sent as 04 03 02 01.
        value[3] = (byte) (getOffset & 0xFF); // LSB
        value[4] = (byte) ((getOffset >>> 8) & 0xFF);
        value[5] = (byte) ((getOffset >>> 16) & 0xFF);
        value[6] = (byte) ((getOffset >>> 24) & 0xFF); // MSB
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, value,
                2);
        final String LOG_HEADER = "writeCasioDataRequestSPForLifelog()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDataRequestSP(6);
        }
    }

    public void writeCasioDataRequestSPWithLengthUnit(byte optionType, byte operationType,
        int operationSize, int offsetIndex) {
        byte[] data = new byte[7];
        Arrays.fill(data, (byte) 0);
        data[0] = optionType;
        data[1] = operationType;
        // operationSize takes 3 bytes, least significant first, so bits above 24 are dropped.
        // offsetIndex takes 2 bytes, so bits above 16 are dropped. For example, 70000 (0x011170)
        // is sent as 70 11 01, and 300 (0x012C) as 2C 01.
        data[2] = (byte) (operationSize & 0xFF); // LSB
        data[3] = (byte) ((operationSize >>> 8) & 0xFF);
        data[4] = (byte) ((operationSize >>> 16) & 0xFF); // MSB
        data[5] = (byte) (offsetIndex & 0xFF); // LSB
        data[6] = (byte) ((offsetIndex >>> 8) & 0xFF); // MSB
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, data,
                2);
        final String LOG_HEADER = "writeCasioDataRequestSP()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDataRequestSP(6);
        }
    }

    public void writeCasioDestinationOfKeyCommander(String destinationOfKeyCommander,
        boolean showWaitingIcon) {
        // A null destination falls back to "NAP", so a byte value is always written.
        if (destinationOfKeyCommander == null) {
            destinationOfKeyCommander = "NAP";
        }
        byte[] bytes = CasioLibUtil.getBytes(destinationOfKeyCommander);
        boolean isSuccess;
        // The flag only chooses which waiting argument goes with the write. The bytes written are
        // the same in both branches.
        if (showWaitingIcon) {
            isSuccess =
                writeCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                    bytes, 2, BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
        } else {
            isSuccess =
                writeCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                    bytes, 2, (byte) 0x19);
        }
        final String LOG_HEADER = "writeWfsDestinationOfKeyCommander()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess + ", value="
            + destinationOfKeyCommander);
        if (!isSuccess) {
            // A failed write is reported with false as the second argument.
            notifyOnWriteWfsDestinationOfKeyCommander(6, false);
        }
    }

    public void writeCasioDstFlag(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DST_FLAG, value,
                2);
        final String LOG_HEADER = "writeCasioDstFlag()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDstFlag(6);
        }
    }

    public void writeCasioDstSetting(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING, value,
                2, (byte) 0x1E);
        final String LOG_HEADER = "writeCasioDstSetting()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDstSetting(6);
        }
    }

    public void writeCasioDstTransaction(byte valueMsb, byte valueLsb) {
        byte[] value = new byte[2];
        Arrays.fill(value, (byte) 0);
        // Unlike the multi-byte fields elsewhere in this class, this pair is sent most significant
        // byte first.
        value[0] = valueMsb;
        value[1] = valueLsb;
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DST_TRANSACTION, value,
                2, (byte) 0x21);
        final String LOG_HEADER = "writeCasioDstTransaction()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDstTransaction(6);
        }
    }

    public void writeCasioDstWatchState(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE, value,
                2, (byte) 0x1D);
        final String LOG_HEADER = "writeCasioDstWatchState()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsDstWatchState(6);
        }
    }

    public void writeCasioFormAlert(byte[] data) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_FORM_ALERT, data,
            2, (byte) 0x56);
        final String LOG_HEADER = "writeCasioFormAlert()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsFormAlert(6);
        }
    }

    public void writeCasioLocationIndicator(int idMsb, int idLsb, long year, int month) {
        byte[] value = new byte[8];
        // Each id is cast to its low 8 bits. year is sent as its low 32 bits and month as its low
        // 16 bits, each least significant byte first. For example, a year of 258 (0x0102) becomes
        // 02 01 00 00.
        value[0] = (byte) idMsb;
        value[1] = (byte) idLsb;
        value[2] = (byte) (year & 0xFF); // LSB
        value[3] = (byte) ((year >>> 8) & 0xFF);
        value[4] = (byte) ((year >>> 16) & 0xFF);
        value[5] = (byte) ((year >>> 24) & 0xFF); // MSB
        value[6] = (byte) (month & 0xFF); // LSB
        value[7] = (byte) ((month >>> 8) & 0xFF); // MSB
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_INDICATOR, value,
                2, (byte) 0x35);
        final String LOG_HEADER = "writeCasioLocationIndicator()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsLocationIndicator(6);
        }
    }

    public void writeCasioLocationServiceForRunMode(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_CONNECTION_CHECK, value,
                2, (byte) 0x48);
        final String LOG_HEADER = "writeCasioLocationServiceForRunMode()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteLocationServiceForRunMode(6);
        }
    }

    public void writeCasioMissionLog(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_MISSION_LOG, value,
                2, (byte) 0x37);
        final String LOG_HEADER = "writeCasioMissionLog()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsMissionLog(6);
        }
    }

    public void writeCasioNotification(byte[] value) {
        boolean isSuccess = writeCharacteristic(BleConstants.GattUuid.CASIO_NOTIFICATION, value, 1);
        final String LOG_HEADER = "writeCasioNotification()";
        Log.d(Log.Tag.BLUETOOTH,
            LOG_HEADER + " success=" + isSuccess + " Value:" + CasioLibUtil.convertCasioNotificationValueToString(value));
        if (!isSuccess) {
            notifyOnWriteWfsNotification(6);
        }
    }

    public void writeCasioNotificationManager(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER, value,
                2, (byte) 0x3D);
        final String LOG_HEADER = "writeCasioNotificationManager()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsNotificationManager(6);
        }
    }

    public void writeCasioPhysicalSettings(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_PHYSICAL_SETTINGS, value,
                2, (byte) 0x4F);
        final String LOG_HEADER = "writeCasioPhysicalSettings()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsPhysicalSettings(6);
        }
    }

    public void writeCasioReminderName(byte[] value) {
        boolean isSuccess =
            writeCharacteristic(BleConstants.GattUuid.CASIO_REMINDER_NAME, value,
                2, (byte) 0x30);
        final String LOG_HEADER = "writeCasioReminderName()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsReminderName(6);
        }
    }

    public void writeCasioRewriteStepCountData(byte[] value) {
        // At least 17 bytes are required, so the second packet always carries at least one data
        // byte.
        if (value == null || value.length <= 16) {
            Log.w(Log.Tag.BLUETOOTH,
                "writeCasioRewriteStepCountData() invalid value="
                    + CasioLibUtil.toHexString(value));
            notifyOnWriteWfsRewriteStepCountData(6);
            return;
        }
        // Split the write process in two separate writes
        final int charSize = 16;
        // The first packet is an index byte of 0 followed by bytes 0..15 of value, 17 bytes in
        // all. For example, a 40-byte value gives a first packet of 0 plus 16 bytes.
        byte[] characteristicData1 = new byte[charSize + 1];
        characteristicData1[0] = 0;
        System.arraycopy(value, 0, characteristicData1, 0 + 1, charSize);
        BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA;
        boolean isSuccess = writeCharacteristic(characteristicUuid, characteristicData1,
            2, (byte) 0x4D);
        final String LOG_HEADER = "writeCasioRewriteStepCountData()";
        Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " unit=0 success=" + isSuccess);
        if (!isSuccess) {
            notifyOnWriteWfsRewriteStepCountData(6);
        }

        if (isSuccess) {
            // The second packet is an index byte of 1 followed by every byte from 16 on, so its
            // length is value.length - 16 + 1. For a 40-byte value that is 25 bytes. It is sent
            // only after the first packet was accepted.
            byte[] characteristicData2 = new byte[value.length - 15];
            characteristicData2[0] = 1;
            System.arraycopy(value, charSize, characteristicData2, 0 + 1, value.length - 16);
            isSuccess = writeCharacteristic(characteristicUuid, characteristicData2,
                2, (byte) 0x4D);
            Log.d(Log.Tag.BLUETOOTH, LOG_HEADER + " unit=1 success=" + isSuccess);
            if (!isSuccess) {
                notifyOnWriteWfsRewriteStepCountData(6);
            }
        }
    }
}
