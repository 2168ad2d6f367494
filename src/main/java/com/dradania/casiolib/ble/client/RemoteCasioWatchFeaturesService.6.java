package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This class parses values from the watch features service and notifies listeners. Its static
 * helpers edit raw setting arrays in place at fixed byte offsets.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<>();
    private final GattClientService mGattClientService;

    /**
     * Called to notify the completion of writing Timer Name.
     */
    private void notifyOnWriteWfsTimerName(int status) {
        // This iterates a copy, so listeners added or removed during a callback take effect only
        // from the next notification.
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteTimerName(status);
        }
    }

    /**
     * Called to notify the completion of writing Watch Name.
     */
    private void notifyOnWriteWfsWatchName(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteWatchName(status);
        }
    }

    /**
     * Called to notify the completion of writing Synchronous Buzzer.
     */
    private void notifyOnWriteWfsSynchronousBuzzer(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteSynchronousBuzzer(status);
        }
    }

    /**
     * Called to notify the completion of writing Training Alert.
     */
    private void notifyOnWriteWfsTrainingAlert(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteTrainingAlert(status);
        }
    }

    /**
     * Called to notify the completion of writing Version Information.
     */
    private void notifyOnWriteWfsVersionInformation(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteVersionInformation(status);
        }
    }

    /**
     * Called to notify the completion of writing WatchFace.
     */
    private void notifyOnWriteWfsWatchFace(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteWatchFace(status);
        }
    }

    /**
     * Called to notify the completion of writing Widget List.
     */
    private void notifyOnWriteWfsWidgetList(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteWidgetList(status);
        }
    }

    /**
     * Called to notify the completion of writing smart alarm data.
     */
    private void notifyOnWriteWfsSmartAlarm(int status) {
        final List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase listener: listeners) {
            listener.onWriteSmartAlarm(status);
        }
    }

    /**
     * Called to notify the completion of writing TideData.
     */
    private void notifyOnWriteWfsTideData(int status, byte[] aValue) {
        byte cityId = -1;
        if (aValue != null && 1 <= aValue.length) {
            // cityId is -1 for a null or empty value, the first byte for values shorter than 20
            // bytes, and 0 for values of 20 bytes or more.
            cityId = (aValue.length < 20) ? aValue[0] : 0;
        }
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteTideData(status, cityId);
        }
    }

    /**
     * Called to notify the completion of writing Setting for Sensor
     */
    private void notifyOnWriteWfsSettingForSensor(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteSettingForSensor(status);
        }
    }

    /**
     * Called to notify the completion of writing Setting for Target Value
     */
    private void notifyOnWriteWfsSettingForTargetValue(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteSettingForTargetValue(status);
        }
    }

    /**
     * Called to notify the completion of writing Setting for User Profile
     */
    private void notifyOnWriteWfsSettingForUserProfile(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteSettingForUserProfile(status);
        }
    }

    /**
     * Called to notify the completion of writing Setting for TMR
     */
    private void notifyOnWriteWfsSettingForTMR(int status) {
        for (RemoteWatchFeatureServiceListenerBase listener: new ArrayList<>(mListeners)) {
            listener.onWriteSettingForTMR(status);
        }
    }

    /**
     * Called to notify the change of Data Request SP.
     */
    private void onCasioDataRequestSPChanged(final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioDataRequestSPChanged() aValue=" + CasioLibUtil.toHexString(aValue));
        if (aValue == null || aValue.length == 0) {
            return;
        }

        final int additionalInfo;
        // Byte 1 selects the payload layout. A one-byte value gets 0xff here, so it takes the last
        // branch unless isUseDataRequestSPFormatForGpsLog accepts 0xff.
        final byte networkSettingType = (2 <= aValue.length) ? aValue[1] : (byte)0xff;
        int contentsCode;
        if (isUseDataRequestSPFormatForGpsLog(networkSettingType)) {
            contentsCode = 0;
            int lapCounter = 0;
            // The contents code is a little-endian 32-bit value in bytes 6 to 9, and stays 0 for
            // shorter values. The lap counter is always 0 in this layout.
            if (10 <= aValue.length) {
                contentsCode = (aValue[6] & 0xff)
                        | ((aValue[7] & 0xff) << 8)
                        | ((aValue[8] & 0xff) << 16)
                        | ((aValue[9] & 0xff) << 24);
            }
            additionalInfo = lapCounter;
        } else if (networkSettingType == 46) {
            int dataNumber = 0;
            long lapTime = 0;
            // This needs at least 7 bytes: byte 2 is the data number and bytes 3 to 6 feed
            // get4bytesToLong, and both stay 0 for shorter values. This layout is reported through
            // its own notification and skips the generic one.
            if (6 < aValue.length) {
                dataNumber = aValue[2];
                lapTime = CasioLibUtil.get4bytesToLong(aValue, 3);
            }
            notifyOnChangedWfsDataRequestSPForQW3515Lifelog(
                    aValue[0], aValue[1],
                    (byte)dataNumber,
                    (int)lapTime);
            return;
        } else {
            contentsCode = 0;
            // The default layout has a 24-bit little-endian contents code in bytes 2 to 4 (01 02
            // 03 gives 0x030201, 197121) and a 16-bit unsigned lap counter in bytes 5 and 6. Each
            // field stays 0 when the value is too short for it.
            if (5 <= aValue.length) {
                contentsCode =
                        (aValue[2] & 0xff) |
                                ((aValue[3] & 0xff) << 8) |
                                ((aValue[4] & 0xff) << 16);
            }
            int lapCounter = 0;
            if (7 <= aValue.length) {
                lapCounter = (aValue[5] & 0xff) |
                        ((aValue[6] & 0xff) << 8);
            }
            additionalInfo = lapCounter;
        }
        notifyOnChangedWfsDataRequestSP(
                aValue[0],
                networkSettingType,
                contentsCode,
                additionalInfo);
    }

    /**
     * Called to notify the change of Setting for BLE.
     */
    private void onCasioSettingForBLEChanged(final byte[] settingForBLE) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForBLEChanged " + Arrays.toString(settingForBLE));
        notifyOnChangedSettingForBLE(settingForBLE);
    }

    /**
     * Called to notify the change of HandSet Information.
     */
    private void onCasioSettingForHandSetChanged(byte[] aValue) {
        if (aValue == null || aValue.length == 0) {
            return;
        }

        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag, "onCasioSettingForHandSetChanged() value=" + Arrays.toString(aValue));

        final byte len = aValue[0];
        if ((len % 4) != 0) {
            Log.w(tag, "WFS/Setting for Hand Set/Invalid len. len=" + len);
            return;
        }
        // Byte 0 counts the payload bytes after it, four per command, so a len of 8 needs at least
        // 9 bytes. Trailing bytes beyond that are ignored. A len of 0, or a negative len divisible
        // by 4, passes both checks and yields an empty command list.
        final int valueSize = 1 + len;
        if (aValue.length < valueSize) {
            Log.w(tag, "WFS/Setting for Hand Set/Invalid value size. len=" + len + ", size=" + aValue.length);
            return;
        }

        final List<HandSetCommand> commandList = new ArrayList<>();
        int i;
        for (i = 1; i < valueSize; ) {
            final int id = aValue[i++];

            // 24-bit counter, the top byte keeps its sign
            final int counter = (aValue[i++] & 0xff)
                    | ((aValue[i++] & 0xff) << 8)
                    | (aValue[i++] << 16);

            // The id byte packs the hand number in its low nibble and the motor in its high
            // nibble, e.g. 0xA1 gives hand 1, motor 10. The counter bytes 0x10 0x00 0xFF give
            // -65520.
            final HandSetCommand command = new HandSetCommand(id & 0x0f);
            command.setMotor((id & 0xf0) >>> 4);
            command.setCounter(counter);
            commandList.add(command);
        }
        notifyOnChangedWfsSettingForHandSet(commandList, aValue);
    }

    private void onReadWfsAppInformation(int status, byte[] data) {
        boolean isSupportCsm = false;
        int offset = 0;
        if (status == BluetoothGatt.GATT_SUCCESS && data != null) {
            // the app id takes the first 10 bytes, followed by the platform id
            offset = 10;
            // At least 11 bytes are needed. A failed read, null data or a shorter value leaves
            // isSupportCsm false.
            if (offset < data.length) {
                StringBuilder builder = new StringBuilder(20);
                // This renders the 10 id bytes as 20 lowercase hex digits, two per byte, e.g. 0x0B
                // becomes "0b", for comparison with getAppInfoAppId.
                for (int i = 0; i < offset; i++) {
                    builder.append(Integer.toHexString((data[i] >> 4) & 0xf));
                    builder.append(Integer.toHexString(data[i] & 0xf));
                }
                String uuid = builder.toString();
                final int platformId = data[offset++] & 0xff;
                if (platformId == 2
                        && getAppInfoAppId(mGattClientService).equals(uuid)) {
                    isSupportCsm = true;
                }
            }
        }
        notifyOnReadWfsAppInformation(status, isSupportCsm);
    }

    private void onReadWfsSettingForSTW(int status, byte[] settingForSTW) {
        final int distance = getWfsSettingForSTWDistance(settingForSTW);
        notifyOnReadWfsSettingForSTW(status, distance, settingForSTW);
    }

    private void onReadWfsWatchName(int status, byte[] aValue) {
        String watchName = null;
        if (aValue != null) {
            int empty = 0;
            for (byte d : aValue) {
                if (d == '\0') {
                    empty++;
                }
            }
            // Every zero byte is dropped, not only trailing ones, and the first pass counts them
            // so the buffer has the exact size. A null value passes a null name on.
            byte[] buf = new byte[aValue.length - empty];
            int cursor = 0;
            for (byte d: aValue) {
                if (d == '\0') {
                    continue;
                }
                buf[cursor] = d;
                cursor = cursor + 1;
            }
            watchName = CasioLibUtil.toString(buf);
        }
        notifyOnReadWfsWatchName(status, watchName);
    }

    public static void setBLEShortConnectionInterval(byte[] value) {
        // Short Connection Interval
        if (value != null && value.length > 8) {
            // 100 ms in 1.25 ms units is 80 (0x50), written little-endian to bytes 5 and 6. The
            // array needs at least 9 bytes because bytes 5 to 8 are written.
            int interval = Math.round(100 / 1.25f);    // unit 1.25msec
            value[5] = (byte)(interval & 0xff);
            value[5 + 1] = (byte)((interval >>> 8) & 0xff);
            value[5 + 2] = (byte)0x04;
            value[5 + 3] = (byte)0x00;
        }
    }

    public static void setBLEHighPerformanceMode(byte[] value, boolean enabled) {
        if (value != null && value.length > 8) {
            // 300 ms is 240 (0xF0). Byte 7 is 0x01 when enabled and 0x04 otherwise, the same flag
            // the short interval writes.
            int interval = Math.round(300 / 1.25f);    // unit 1.25msec
            int intervalFlag = enabled ? 0x01 : 0x04;
            value[5] = (byte)(interval & 0xff);
            value[5 + 1] = (byte)((interval >>> 8) & 0xff);
            value[5 + 2] = (byte)(intervalFlag & 0xff);
            value[5 + 3] = (byte)0x00;
        }
    }

    public static void setBLEAvailabilityConfirmationEnable(byte[] value, boolean enabled) {
        if (value == null || value.length <= 10) {
            return;
        }
        if (enabled) {
            // This is bit 6 of byte 10. An array shorter than 11 bytes is left unchanged.
            value[10] |= 0x40;
        } else {
            value[10] &= ~0x40;
        }
    }

    public static void setBLEAvailabilityConfirmationData(byte[] value, boolean value1) {
        if (value == null || value.length <= 10) {
            return;
        }
        if (value1) {
            // This is bit 7 of byte 10, next to the bit set by
            // setBLEAvailabilityConfirmationEnable.
            value[10] |= 0x80;
        } else {
            value[10] &= ~0x80;
        }
    }

    public static byte[] setBLEAlertForSNS(byte[] value, int value1) {
        // The alert setters need a non-null array of at least 10 bytes, modify it in place and
        // return the same array. Each input is masked to its field width, so 5 in a 2-bit field
        // writes 1. This field is byte 2, bits 4 and 5.
        if (value.length >= 10) {
            value[2] &= ~0x30;
            value[2] |= (value1 & 3) << 4;
        }
        return value;
    }

    public static byte[] setBLEAlertForMail(byte[] value, int value1) {
        if (value.length >= 10) {
            // Byte 0 holds three 2-bit fields: call in bits 6-7, mail in bits 2-3 and others in
            // bits 0-1. Each setter clears only its own bits.
            value[0] &= ~0x0c;
            value[0] |= (value1 & 3) << 2;
        }
        return value;
    }

    public static byte[] setBLEAlertForCall(byte[] value, int value1) {
        if (value.length >= 10) {
            value[0] &= ~0xc0;
            value[0] |= (value1 & 3) << 6;
        }
        return value;
    }

    public static byte[] setBLEAlertForCalendar(byte[] value, int value1) {
        if (value.length >= 10) {
            value[1] &= ~0xc0;
            value[1] |= (value1 & 3) << 6;
        }
        return value;
    }

    public static byte[] setBLEAlertForAlarm(byte[] value, int value1) {
        if (value.length >= 10) {
            // Byte 3 holds alarm in the high nibble and vibration in the low nibble.
            value[3] &= ~0xf0;
            value[3] |= (value1 & 15) << 4;
        }
        return value;
    }

    public static byte[] setBLEAlertForVibration(byte[] value, int value1) {
        if (value.length >= 10) {
            value[3] &= ~0x0f;
            value[3] |= (value1 & 15);
        }
        return value;
    }

    public static byte[] setBLEAlertForOthers(byte[] value, int value1) {
        if (value.length >= 10) {
            value[0] &= ~0x03;
            value[0] |= (value1 & 0x3);
        }
        return value;
    }

    public static byte[] setBLEAlertForAnimation(byte[] value, boolean value1) {
        if (value.length >= 10) {
            // The bit is inverted: bit 6 of byte 4 set means animation off.
            if (value1) {
                value[4] &= ~0x40;
            } else {
                value[4] |= 0x40;
            }
        }
        return value;
    }

    public static void setBLEAutoReconnectValue(
            final byte[] readValue, final byte[] writeValue, CasioLibUtil.DeviceType deviceType) {

        final int hourOffset = getBleAutoReconnectHourOffset(deviceType);
        final int minuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (readValue == null
                || readValue.length <= Math.max(hourOffset, minuteOffset)
                || writeValue == null
                || writeValue.length <= Math.max(hourOffset, minuteOffset)) {
            return;
        }
        // The whole hour and minute bytes are copied, so bit 7 of the hour byte comes along.
        // Nothing is copied unless both arrays reach both offsets.
        writeValue[hourOffset] = readValue[hourOffset];
        writeValue[minuteOffset] = readValue[minuteOffset];
    }

    public static byte[] setBLEAutoReconnectHour(
            byte[] value, int value1, CasioLibUtil.DeviceType deviceType) {

        final int hourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (value.length > hourOffset) {
            // Bit 7, the flag used by setBLEAutoReconnectEnable, is kept, and the hour goes into
            // the low 7 bits.
            value[hourOffset] &= 0x80;
            value[hourOffset] |= (value1 & 0x7f);
        }
        return value;
    }

    public static byte[] setBLEAutoReconnectMinute(
            byte[] value, int value1, CasioLibUtil.DeviceType deviceType) {

        final int minuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        if (value.length > minuteOffset) {
            value[minuteOffset] = (byte) (value1 & 0xff);
        }
        return value;
    }

    public static void setBLEAutoReconnectEnable(
            byte[] values, boolean isEnabled, CasioLibUtil.DeviceType deviceType) {

        final int off = getBleAutoReconnectHourOffset(deviceType);
        if (values == null || values.length <= off) {
            return;
        }
        // Bit 7 of the hour byte is a disable flag: clear means enabled.
        if (isEnabled) {
            values[off] &= 0x7f;
        } else {
            values[off] |= 0x80;
        }
    }

    public static void setBLEConnectingPeriod(
            byte[] origValue, CasioLibUtil.DeviceType deviceType, int connectingPeriod) {

        final int offset = getBleConnectingPeriodOffset(deviceType);
        if (origValue != null && origValue.length > offset) {
            // Count-up device types store the period plus one, e.g. 5 is written as 6. The result
            // is cut to 8 bits, so 255 counts up to 0.
            origValue[offset] = (byte)((
                            ((deviceType != null && deviceType.isCountUpConnectingPeriodValue())
                                    ? (connectingPeriod + 1) : connectingPeriod)
                            & 0xff));
        }
    }

    public static void setDstFlagTimeZone(final byte[] dstFlagSettings, int value1) {
        // The DST setters need a non-null array of at least 17 bytes. Bytes 0-2 hold the city
        // code, byte 3 the time zone and bytes 4 onward the flag bits.
        if (17 <= dstFlagSettings.length) {
            dstFlagSettings[3] = (byte) (value1 & 0xff);
        }
    }

    public static void setDstFlagSummerTime(final byte[] dstFlagSettings, int dstFlagNumber, boolean value1) {
        if (17 <= dstFlagSettings.length) {
            // Flags start at byte 4, eight per byte: flag 10 is byte 5, bit 2. With 17 bytes,
            // flags 0 to 103 fit, and a flag whose byte lies past the end throws
            // ArrayIndexOutOfBoundsException.
            int arrayIndex = dstFlagNumber / 8 + 4;
            if (value1) {
                dstFlagSettings[arrayIndex] |= (1 << dstFlagNumber % 8);
            } else {
                dstFlagSettings[arrayIndex] &= ~(1 << dstFlagNumber % 8);
            }
        }
    }

    public static void setDstFlagCityCode(final byte[] dstFlagSettings, final String value1) {
        // Only three-character codes are written, into bytes 0 to 2.
        if (17 <= dstFlagSettings.length && value1.length() == 3) {
            byte[] data = CasioLibUtil.getBytes(value1);
            for (int i = 0; i < 3; i++) {
                dstFlagSettings[i] = data[i];
            }
        }
    }

    public static void setBasic2ndCityTimeZone(byte[] timeZone2ndCityData, int value1) {
        if (timeZone2ndCityData != null && 11 <= timeZone2ndCityData.length) {
            timeZone2ndCityData[10] = (byte)value1;
        }
    }

    public static void setBasic2ndCityCode(byte[] timeZone2ndCityData, int value1) {
        if (timeZone2ndCityData != null && 11 <= timeZone2ndCityData.length) {
            // The code is little-endian in bytes 7 and 8, e.g. 0x0123 writes 0x23 then 0x01. All
            // 2nd city setters need 11 bytes; byte 9 holds the DST offset and byte 10 the time
            // zone.
            timeZone2ndCityData[7] = (byte)(value1 & 0xff);
            timeZone2ndCityData[7 + 1] = (byte)((value1 >>> 8) & 0xff);
        }
    }

    public static void setBasic2ndCityDstOffset(byte[] timeZone2ndCityData, int value1) {
        if (timeZone2ndCityData != null && 11 <= timeZone2ndCityData.length) {
            timeZone2ndCityData[9] = (byte)(value1 & 0xff);
        }
    }

    /**
     * Moves the auto reconnect time in the BLE settings away from the times used by the other
     * paired watches and stores the chosen time in the watch info.
     */
    private void setEnableAutoReconnectTime(byte[] bleSettings) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        BluetoothDevice device = getDevice();
        CasioLibUtil.DeviceType deviceType = getDeviceType();
        int requestedTime = getBLEAutoReconnectHour(bleSettings, deviceType) * 60
                + getBLEAutoReconnectMinute(bleSettings, deviceType);

        // auto connect times taken by the other paired watches
        final List<Integer> usedTimes = new ArrayList<>();
        // This collects the times claimed by every other paired watch. This watch's own entry is
        // skipped, so its previous time never counts as a conflict.
        for (WatchInfo info : dbHelper.getPairedWatchInfoList()) {
            if (!device.equals(info.getDevice())) {
                for (int time : getAllAutoConnectTime(info.getDeviceType(), info.getAutoConnectTime())) {
                    usedTimes.add(time);
                }
            }
        }

        // Times are minutes since midnight, e.g. 7:30 is 450. The requested time is snapped by
        // getEnableAutoReconnectTimeOnMoveHand first, and every time returned by
        // getAllAutoConnectTime for it must be free of the used times.
        final int startTime = getEnableAutoReconnectTimeOnMoveHand(requestedTime, deviceType);
        int[] times = getAllAutoConnectTime(deviceType, startTime);
        int time = startTime;
        int index = 0;
        while (index < usedTimes.size()) {
            final int usedTime = usedTimes.get(index);
            boolean conflict = false;
            for (int candidate : times) {
                if (candidate == usedTime) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                index++;
                continue;
            }
            // On a conflict this steps forward 2 minutes, wrapping at 1440 (1439 + 2 becomes 1),
            // and snaps again. The scan restarts from the first used time because the new
            // candidate set must be checked against all of them.
            time = getEnableAutoReconnectTimeOnMoveHand((time + 2) % (int) TimeUnit.DAYS.toMinutes(1L), deviceType);
            times = getAllAutoConnectTime(deviceType, time);
            if (startTime == time) {
                // went round the whole day without a free time
                break;
            }
            index = 0;
        }

        // Only hour and minute change; setBLEAutoReconnectHour keeps the enable bit. The chosen
        // time is stored in the watch info, so later runs for other watches treat it as used.
        setBLEAutoReconnectHour(bleSettings, time / 60, deviceType);
        setBLEAutoReconnectMinute(bleSettings, time % 60, deviceType);
        WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
        watchInfo.setAutoConnectTime(time);
        mGattClientService.updateWatchInfo(watchInfo);
    }

    public static void setNotificationManagerCommand(byte[] value, byte value1) {
        if (value != null && value.length >= 1) {
            value[0] = value1;
        }
    }

    public static void setBLESpecificateValue(byte[] bleSettings, CasioLibUtil.DeviceType deviceType) {
        if (bleSettings != null && bleSettings.length > 4) {
            // A null or part-time link device type keeps bytes 0 to 3 as read, while byte 4 is
            // still adjusted below.
            if (deviceType == null || deviceType.isPartTimeLinkAndAlwaysConnect()) {
                // nothing
            } else {
                if (CasioLibUtil.isNeedCorrectQualcommBT5_0()) {
                    bleSettings[0] = 0x0f;
                    bleSettings[1] = 0x0f;
                    bleSettings[2] = 0x0f;
                } else {
                    bleSettings[0] = 0x0a;
                    bleSettings[1] = 0x0a;
                    bleSettings[2] = 0x0a;
                }
                bleSettings[3] = 0x06;
            }
            // Bit 2 of byte 4 is always cleared. Bit 3 is set for
            // isUseDisableMtuReqBitForBLEValue, which takes precedence, cleared for
            // isUseAirDataAllFile, and left as read otherwise.
            bleSettings[4] &= ~4;
            if (deviceType != null && deviceType.isUseDisableMtuReqBitForBLEValue()) {
                bleSettings[4] |= 0x08;
            } else if (deviceType != null && deviceType.isUseAirDataAllFile()){
                bleSettings[4] &= ~0x08;
            }
        }
    }

    public static enum NotificationManagerLanguageSetting1 {
        NOT_ARABIC(0),
        ARABIC_FROM_THE_RIGHT(1), // start from the right
        ARABIC_FROM_THE_LEFT(2); // start from the left

        /**
         * This returns null for a value no constant carries.
         */
        public static NotificationManagerLanguageSetting1 getValueFrom(final int value) {
            for (NotificationManagerLanguageSetting1 setting : NotificationManagerLanguageSetting1.values()) {
                if (setting.getIntValue() == value) {
                    return setting;
                }
            }
            return null;
        }

        private int mIntValue;

        private NotificationManagerLanguageSetting1(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }
    }

    public static enum NotificationManagerLanguageSetting2 {
        SIMPLIFIED_CHINESE_CHARACTERS(0),
        TRADITIONAL_CHINESE_CHARACTERS(1),
        JIS_CHINESE_CHARACTERS(2),
        KS_CHINESE_CHARACTERS(3);

        public static NotificationManagerLanguageSetting2 getValueFrom(final int value) {
            for (NotificationManagerLanguageSetting2 setting : NotificationManagerLanguageSetting2.values()) {
                if (setting.getIntValue() == value) {
                    return setting;
                }
            }
            return null;
        }

        private int mIntValue;

        private NotificationManagerLanguageSetting2(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }
    }

    public static void setNotificationManagerLanguageSetting1(final byte[] data, final NotificationManagerLanguageSetting1 language) {
        if (data != null && data.length >= 2) {
            // A null language writes 0, the same as NOT_ARABIC.
            data[1] = (byte)((language == null) ? 0 : (language.getIntValue() & 0x03));
        }
    }

    public static void setNotificationManagerLanguageSetting2List(final byte[] data, List<NotificationManagerLanguageSetting2> languageList) {
        if (data != null) {
        for (int i = 0; i < 4; i++) {
            // At most four entries go into bytes 2 to 5, and entries past the fourth are ignored.
            // Missing or null entries write 0, the value of SIMPLIFIED_CHINESE_CHARACTERS.
            // languageList must be non-null when data is.
            final NotificationManagerLanguageSetting2 language = (i < languageList.size()) ? languageList.get(i) : null;
            if (data.length < (2 + i + 1)) {
                // out of length
                break;
            }
            data[2 + i] = (byte)((language == null) ? 0 : (language.getIntValue() & 0x03));
        }
        }
    }

    public static void setAlmFromAlarmInfo(
            byte[] value, AlarmInfo alarmInfo, int index) {

        final int off = getSettingForAlmAlarmOffset(index);
        // The 0x9f mask clears bits 5 and 6 and keeps the rest. ONETIME sets both bits, DAILY only
        // bit 6, and other conditions leave both clear. Hour and minute go to off + 2 and off + 3,
        // off + 1 is untouched, and the length is not checked.
        value[off] &= 0x9f;
        switch (alarmInfo.getCondition()) {
            case ONETIME:
                value[off] |= 0x60;
                break;
            case DAILY:
                value[off] |= 0x40;
                break;
            default:
                break;
        }
        value[off + 2] = (byte)alarmInfo.getHour();
        value[off + 3] = (byte)alarmInfo.getMinute();

    }

}
