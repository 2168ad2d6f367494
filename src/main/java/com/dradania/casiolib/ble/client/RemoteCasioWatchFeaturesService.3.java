package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


 public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * Copy-on-write lets listeners be added or removed while a notification is running.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
            new CopyOnWriteArrayList<>();
    public enum NotificationManagerLanguageSetting1 {
        NOT_ARABIC(0),
        ARABIC_FROM_THE_RIGHT(1),
        ARABIC_FROM_THE_LEFT(2);

        private int mIntValue;
        NotificationManagerLanguageSetting1(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() { return mIntValue; }

        /**
         * Returns null when no constant has the given value.
         */
        public static NotificationManagerLanguageSetting1 getValueFrom(int intValue) {
            for (NotificationManagerLanguageSetting1 item : NotificationManagerLanguageSetting1.values()) {
                if (item.getIntValue() == intValue) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum NotificationManagerLanguageSetting2 {
        SIMPLIFIED_CHINESE_CHARACTERS(0),
        TRADITIONAL_CHINESE_CHARACTERS(1),
        JIS_CHINESE_CHARACTERS(2),
        KS_CHINESE_CHARACTERS(3);

        private int mIntValue;
        NotificationManagerLanguageSetting2(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() { return mIntValue; }

        /**
         * Returns null when no constant has the given value.
         */
        public static NotificationManagerLanguageSetting2 getValueFrom(int intValue) {
            for (NotificationManagerLanguageSetting2 item : NotificationManagerLanguageSetting2.values()) {
                if (item.getIntValue() == intValue) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum NotificationManagerTurningSetting {
        OFF,
        ENABLE,
        DISABLE_DURING_ACTIVITY
    }

    /**
     * Each item has a bit position in the requirement byte (byte 7) and the offset of its two-byte
     * max size. An offset of -1 means the item has no max size field.
     */
    public enum NotificationManagerNotificationItem {
        APP_NAME(0,8),
        TITLE(1,10),
        SUBTITLE(2,12),
        MASSAGE(3,14),
        TOTAL_LENGTH_OF_MESSAGE(4,-1),
        DATE(5,-1);

        private final int mBit;
        private final int mMaxSizeOffset;
        NotificationManagerNotificationItem(int bit, int maxSizeOffset) {
            mBit = bit;
            mMaxSizeOffset = maxSizeOffset;
        }

        public int getMaxSizeOffset() {
            return mMaxSizeOffset;
        }

        public int getBit() {
            return mBit;
        }
    }

    /**
     * Paired with the minute default, this gives 5:00 for legacy types and 0:30 otherwise.
     */
    private static int getBLEAutoReconnectHourDefault(CasioLibUtil.DeviceType deviceType) {
        int defaultValue = 0;
        if (deviceType != null && deviceType.isLegacyDefaultAutoReconnectTime()) {
            defaultValue = 5;
        }

        return defaultValue;
    }

    public static int getBLEAutoReconnectMinute(final byte[] dashBoardSetting, final CasioLibUtil.DeviceType deviceType) {
        int defaultValue = getBLEAutoReconnectMinuteDefault(deviceType);
        // Devices using all features keep the reconnect hour, minute and period at 11/12/13
        // instead of 17/18/19.
        int bleAutoReconnectMinuteOffset = getBleAutoReconnectMinuteOffset(deviceType);
        // dashBoardSetting must not be null. A byte outside 0..59, or a short array, falls back to
        // the device default.
        if (dashBoardSetting.length > bleAutoReconnectMinuteOffset) {
            int bleReconnectTimeMinute = 0xFF & dashBoardSetting[bleAutoReconnectMinuteOffset];
            if (0 <= bleReconnectTimeMinute && bleReconnectTimeMinute <= 59) {
                return bleReconnectTimeMinute;
            }
        }

        return defaultValue;
    }

    private static int getBLEAutoReconnectMinuteDefault(CasioLibUtil.DeviceType deviceType) {
        // 30 minutes normally, and 0 for legacy types, so that legacy devices default to 5:00.
        int defaultValue = 30;
        if (deviceType != null && deviceType.isLegacyDefaultAutoReconnectTime()) {
            defaultValue = 0;
        }

        return defaultValue;
    }

    public static int getBLEConnectingPeriod(final byte[] dashboardSetting, final CasioLibUtil.DeviceType deviceType) {
        int result = -1;
        int bleConnectingPeriodOffset = getBleConnectingPeriodOffset(deviceType);
        if (dashboardSetting != null && dashboardSetting.length > bleConnectingPeriodOffset) {
            int period = 0xFF & (int) dashboardSetting[bleConnectingPeriodOffset];
            if (deviceType != null && deviceType.isCountUpConnectingPeriodValue()) {
                // Count-up device types store the period one higher, so raw 3 becomes 2. A raw 0
                // becomes -1, which is the same value returned for missing data.
                period--;
            }
            result = period;
        }
        return result;
    }

    public static int getBLEFKindsOfConnection(final byte[] dashBoardSetting) {
        int result = 0;
        // dashBoardSetting must not be null. Byte 7 is read unsigned, and a short array gives 0.
        if (dashBoardSetting.length > 7) {
            result = 255 & dashBoardSetting[7];
        }
        return result;
    }

    public static int getBasic2ndCityCode(final byte[] b2) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (b2 != null && b2.length >= MINIMUM_LENGTH) {
            final int byteLength = 7;
            // Little-endian 16-bit value in bytes 7-8. For example, 0x34 then 0x12 gives 0x1234 =
            // 4660. All three Basic2ndCity getters require at least 11 bytes.
            result = ((b2[byteLength + 1] & 255) << 8) | (b2[byteLength] & 255);
        }
        return result;
    }

    public static int getBasic2ndCityDstOffset(final byte[] b2) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (b2 != null && b2.length >= MINIMUM_LENGTH) {
            final int byteLength = 8;
            result = b2[byteLength + 1] & 255;
        }
        return result;
    }

    public static int getBasic2ndCityTimeZone(final byte[] b2) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (b2 != null && b2.length >= MINIMUM_LENGTH) {
            final int byteLength = 9;
            // Unlike the DST offset, this byte is not masked, so it is returned signed. For
            // example, 0xF8 yields -8.
            result = b2[byteLength + 1];
        }
        return result;
    }

    private static int getBleAutoReconnectHourOffset(CasioLibUtil.DeviceType deviceType) {
        int offset = 17;
        if (deviceType != null && deviceType.isUseAllFeatures()) {
            offset = 11;
        }

        return offset;
    }

    private static int getBleAutoReconnectMinuteOffset(CasioLibUtil.DeviceType deviceType) {
        int offset = 18;
        if (deviceType != null && deviceType.isUseAllFeatures()) {
            offset = 12;
        }

        return offset;
    }

    private static int getBleConnectingPeriodOffset(CasioLibUtil.DeviceType deviceType) {
        int offset = 19;
        if (deviceType != null && deviceType.isUseAllFeatures()) {
            offset = 13;
        }

        return offset;
    }

    public static  byte getCorrectSensorResult(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length >= 1) {
            return sendDataMethod[0];
        }
        // Data with no first byte yields 1, not 0.
        return 1;
    }

    public static String getDstFlagCityCode(final byte[] b2) {
        final int minimumLength = 17;
        // b2 must not be null. The city code is the first 3 bytes, and shorter data gives an empty
        // string.
        if (b2.length >= minimumLength) {
            byte[] cityCode = new byte[3];
            for (int index = 0; index < cityCode.length; index++) {
                cityCode[index] = b2[index];
            }
            return CasioLibUtil.toString(cityCode);
        }
        return new String();
    }

    public static boolean getDstFlagSummerTime(final byte[] b2, final int timeFlags) {
        final int minimumLength = 17;
        if (b2.length >= minimumLength) {
            final int offset = 4;
            final int byteOffset = offset + (timeFlags / 8);
            final int bitOfOffset = (0x01 << (timeFlags % 8));

            // The bit index is split across bytes starting at byte 4. For example, timeFlags 10
            // reads byte 5, bit 2 (0x04). With a 17-byte array, timeFlags must stay within 0..95
            // or the index runs past the end.
            if ((b2[byteOffset] & bitOfOffset) != 0) {
                return true;
            }
        }
        return false;
    }

    public static int getDstFlagTimeZone(final byte[] b2) {
        final int minimumLength = 17;
        if (b2.length >= minimumLength) {
            final int byteOffset = 3;
            byte timeZone = b2[byteOffset];
            // 0x80 is read as zero. Any other byte is returned as a signed value.
            if (timeZone == (byte) 0x80) {
                timeZone = 0;
            }
            return timeZone;
        }
        return 0;
    }

    private int getEnableAutoReconnectTimeOnMoveHand(int afterMinutes, CasioLibUtil.DeviceType deviceType) {
        int hour = afterMinutes / 60;
        int minutes = afterMinutes % 60;

        if (deviceType != null && deviceType.isMoveHandOnChangeDay()) {
            // For move-hand-on-change-day types, reconnect times from 0:00 to 0:04 are pushed to
            // 0:05. For example, 3 becomes 5, while 65 (1:05) is returned unchanged.
            if (hour == 0 && (0 <= minutes && minutes < 5)) {
                return 5;
            }
        }

        return afterMinutes;
    }

    public static byte[] getLocationServiceForRumModeValue(final byte communicationResultCode, final int elapsedTime) {
        // Fixed 16-byte frame. Only byte 0 and bytes 6-7 vary with the arguments.
        byte[] monitorInfo = new byte[16];
        monitorInfo[0] = communicationResultCode;
        monitorInfo[1] = (byte)0;
        monitorInfo[2] = (byte)0xc8;
        monitorInfo[3] = (byte)0;
        monitorInfo[4] = (byte)0x14;
        monitorInfo[5] = (byte)0x0a;
        // Only the low 16 bits of elapsedTime are sent, little-endian. For example, 300 becomes
        // 0x2C, 0x01.
        monitorInfo[6] = (byte)(elapsedTime & 0xff);
        monitorInfo[7] = (byte)((elapsedTime >> 8) & 0xff);
        monitorInfo[8] = (byte)(0x34);
        monitorInfo[9] = (byte)(0x01);
        monitorInfo[10] = (byte)(0x40);
        monitorInfo[11] = (byte)(0x01);
        monitorInfo[12] = (byte)(0x01);
        monitorInfo[13] = (byte)(0x00);
        monitorInfo[14] = (byte)(0xdc);
        monitorInfo[15] = (byte)(0x05);

        return monitorInfo;
    }

    public static byte getLocationServiceForRunModeCommand(final byte[] monitorInfo) {
        if (monitorInfo != null && monitorInfo.length >= 1) {
            return monitorInfo[0];
        }
        // Data with no first byte yields 0xFF.
        return (byte) 0xFF;
    }

    public static byte getMissionLogCommandId(final byte[] rcLogCommand) {
        if (rcLogCommand != null && rcLogCommand.length >= 1) {
            return rcLogCommand[0];
        }
        return 0;
    }

    public static Calendar getMissionLogEndDateAndTime(final byte[] rcLogCommand) {
        if (rcLogCommand == null || rcLogCommand.length < 7) {
            return null;
        }

        // Bytes 1-6 are BCD year (offset from 2000), month, day, hour, minute and second. Any
        // field out of range makes the result null rather than a rolled-over date.
        int end_year = 2000 + BleUtil.toIntFromBCD(rcLogCommand[1]);
        int end_month = BleUtil.toIntFromBCD(rcLogCommand[2]);
        int end_date = BleUtil.toIntFromBCD(rcLogCommand[3]);
        int end_hour = BleUtil.toIntFromBCD(rcLogCommand[4]);
        int end_minute = BleUtil.toIntFromBCD(rcLogCommand[5]);
        int end_second = BleUtil.toIntFromBCD(rcLogCommand[6]);

        if ((end_month < 1) || (end_month > 12)) {
            return null;
        }
        if ((end_date < 1) || (end_date > 31)) {
            return null;
        }

        if ((end_hour < 0) || (end_hour > 23)) {
            return null;
        }
        if ((end_minute < 0) || (end_minute > 59)) {
            return null;
        }
        if ((end_second < 0) || (end_second > 59)) {
            return null;
        }

        Calendar endTime = TimeCorrectInfo.getCommonCalendarUTC();
        // Clearing the calendar first leaves milliseconds at zero, since set() does not touch
        // them. Calendar months are zero-based, hence end_month - 1.
        endTime.setTimeInMillis(0);
        endTime.set(end_year, end_month - 1, end_date, end_hour, end_minute, end_second);

        return endTime;
    }

    public static byte getNotificationManagerCommand(final byte[] sendData) {
        if (sendData != null && sendData.length >= 1) {
            return sendData[0];
        }
        // Data with no first byte yields -1.
        return -1;
    }

    public static NotificationManagerLanguageSetting1 getNotificationManagerLanguageSetting1(final byte[] sendData) {
        if (sendData != null && sendData.length >= 2) {
            // Only the low two bits count. The value 3 has no match and yields null.
            return NotificationManagerLanguageSetting1.getValueFrom(sendData[1] & 0x03);
        }
        return null;
    }

    public static List<NotificationManagerLanguageSetting2> getNotificationManagerLanguageSetting2List(final byte[] sendData) {
        List<NotificationManagerLanguageSetting2> result = new ArrayList<>();
        if (sendData != null) {
            // Bytes 2 to 5 each give one setting from their low two bits. All four values map, so
            // the list holds one entry per byte present, up to four.
            for (int index = 2; index < 6; index++) {
                if (index < sendData.length) {
                    NotificationManagerLanguageSetting2 setting =
                            NotificationManagerLanguageSetting2.getValueFrom(sendData[index] & 0x03);
                    if (setting != null) {
                        result.add(setting);
                    }
                }
            }
        }
        return result;
    }

    public static int getNotificationManagerNotificationMaxSize(final byte[] sendData, final NotificationManagerNotificationItem item) {
        if (sendData == null) {
            return -1;
        }
        int offset = item.getMaxSizeOffset();
        // The max size is little-endian in two bytes at the item's offset. APP_NAME needs at least
        // 10 bytes, and items with offset -1 always yield -1.
        if (offset >= 0 && sendData.length >= offset + 2) {
            int maxSize = 0xFF & sendData[offset];
            maxSize |= (0xFF & sendData[offset + 1]) << 8;
            return maxSize;
        }
        return -1;
    }

    public static NotificationManagerTurningSetting getNotificationManagerTurningSetting(final byte[] sendData) {
        if (sendData != null && sendData.length >= 7) {
            byte turningSetting = sendData[6];
            // Bit 0 wins over bit 1, so a byte with both set reads as OFF. Data shorter than 7
            // bytes also yields OFF.
            if ((turningSetting & 0x01) != 0) {
                return NotificationManagerTurningSetting.OFF;
            }
            if ((turningSetting & 0x02) != 0) {
                return NotificationManagerTurningSetting.DISABLE_DURING_ACTIVITY;
            }
            return NotificationManagerTurningSetting.ENABLE;
        }
        return NotificationManagerTurningSetting.OFF;
    }

    public static int getSTWControlCommand(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            return 0xFF & sendDataMethod[0];
        }
        return -1;
    }

    private static int getSettingForAlmAlarmOffset(int almAlarmNo) {
        // Alarm numbers are clamped to 1..5, and each alarm takes 4 bytes. For example, alarm 3
        // starts at offset 8.
        if (almAlarmNo < 1) {
            almAlarmNo = 1;
        } else if (almAlarmNo > 5) {
            almAlarmNo = 5;
        }
        final int BLE_SF_ALM_TIME_BYTE_LENGTH = 4;
        final int BLE_SF_ALM_TIME_BASE_OFFSET = 0;
        return BLE_SF_ALM_TIME_BASE_OFFSET + ((almAlarmNo - 1) * BLE_SF_ALM_TIME_BYTE_LENGTH);
    }

    public static byte[] getSynchronousBuzzerStopValue(final byte volume) {
        final byte VALID_BUZZER_VALUE = 2;
        final int BLE_SYNCBUZZER_LENGTH_FOR_STOP_COMMAND = 2;
        // The stop command is always 2 bytes: the fixed value 2, then the volume.
        final byte[] dstBuffer = new byte[BLE_SYNCBUZZER_LENGTH_FOR_STOP_COMMAND];
        dstBuffer[0] = VALID_BUZZER_VALUE;
        dstBuffer[1] = volume;
        return dstBuffer;
    }

    public static byte getSynchronousBuzzerType(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length >= 2) {
            return sendDataMethod[1];
        }
        return -1;
    }

    public static int getTideDataAppHarborsIdOnTideSettings(final byte[] sendDataMethod) {
        int result = -1;
        if(sendDataMethod != null) {
            // Only a command byte of 2 carries tide settings. The harbor id is little-endian in
            // bytes 4-5.
            if(sendDataMethod.length >= 6 && sendDataMethod[0] == 2) {
                int harborsId = 0xFF & sendDataMethod[4];
                harborsId |= (0xFF & sendDataMethod[5]) << 8;
                result = harborsId;
            }
        }
        return result;
    }

    public static byte getTideDataDataNoOnTideSettings(final byte[] sendDataMethod) {
        byte result = -1;
        if(sendDataMethod != null) {
            // Command byte 2 is required here too. Otherwise the result is -1.
            if(sendDataMethod.length >= 2 && sendDataMethod[0] == 2) {
                byte dataNo = sendDataMethod[1];
                result = dataNo;
            }
        }
        return result;
    }

    public static int getWatchConditionBatteryLevel(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            return 0xFF & sendDataMethod[0];
        }
        return -1;
    }

    public static int getWatchConditionFlashStatus(final byte[] sendDataMethod){
        if(sendDataMethod != null && sendDataMethod.length > 2) {
            return 0xFF & sendDataMethod[2];
        }
        return -1;
    }

    public static int getWatchConditionMtuSize(final byte[] sendDataMethod) {
        if(sendDataMethod != null && sendDataMethod.length > 5) {
            int value =0;
            // Little-endian 16-bit value in bytes 4-5. For example, 0xF7, 0x00 gives 247.
            value = (0xFF & sendDataMethod[5]) << 8;
            value |= 0xFF & sendDataMethod[4];
            return value;
        }
        return -1;
    }

    public static int getWatchConditionTemperature(final byte[] sendDataMethod){
        if(sendDataMethod != null && sendDataMethod.length > 1) {
            // Returned signed so that negative temperatures pass through. -1 is also what a
            // missing byte yields.
            return sendDataMethod[1];
        }
        return -1;
    }

    public static int getWfsSettingForSTWDistance(final byte[] sendDataMethod){
        int result = 0;
        if (sendDataMethod != null) {
            if (sendDataMethod.length > 0) {
                // Each byte holds two BCD digits, least significant byte first. For example, 0x56,
                // 0x34, 0x12 gives 56 + 3400 + 120000 = 123456. Missing bytes simply add nothing.
                result += BleUtil.toIntFromBCD(sendDataMethod[0]);
            }
            if (sendDataMethod.length > 1) {
                result += BleUtil.toIntFromBCD(sendDataMethod[1]) * 100;
            }
            if (sendDataMethod.length > 2) {
                result += BleUtil.toIntFromBCD(sendDataMethod[2]) * 10000;
            }
        }
        return  result;
    }

    public static boolean isBLEAlertForAnimation(final byte[] dashBoardSetting) {
        // Only byte 4 is read, but at least 10 bytes are required. Shorter data counts as alert
        // animation on.
        if (dashBoardSetting.length >= 10) {
            // Bit 6 clear means the animation alert is on.
            int animationStatus = 0x40 & dashBoardSetting[4];
            return (animationStatus != 0x40);
        }
        return true;
    }

    public static boolean isBLEAutoReconnectEnable(final byte[] dashBoardSetting, final CasioLibUtil.DeviceType deviceType) {
        int bleAutoReconnectHourOffset = getBleAutoReconnectHourOffset(deviceType);
        if (dashBoardSetting.length > bleAutoReconnectHourOffset) {
            // Bit 7 of the hour byte set means auto reconnect is off. An array too short to hold
            // the hour byte also counts as off.
            int bleAutoReconnectTimeHourStatus = 0x80 & dashBoardSetting[bleAutoReconnectHourOffset];
            return (bleAutoReconnectTimeHourStatus != 0x80);
        }
        return false;
    }

    public static boolean isBLEAvailabilityConfirmationEnable(final byte[] sendDataMethod){
        if (sendDataMethod != null && sendDataMethod.length > 10) {
            return (sendDataMethod[10] & (0x01 << 6)) != 0;
        }
        return false;
    }

    public static boolean isBLEHighPerformanceMode(final byte[] sendData){
        if (sendData != null && sendData.length > 8) {
            int cactionCommandData = (0xff & sendData[5]);
            cactionCommandData |= (0xff & sendData[6]) << 8;
            // Bytes 5-6 hold a little-endian count of 1.25 ms units. For example, 240 units rounds
            // to 300, which is the only interval that counts as high performance. Bytes 7-8 must
            // then equal exactly 0x0001.
            int interval = Math.round(cactionCommandData * 1.25f);

            int configurationBits = 0xff & sendData[7];
            configurationBits |= (0xff & sendData[8]) << 8;

            return interval == 300 && configurationBits == 0x01;
        }

        return false;
    }

    public static boolean isCorrectSensorForAltimeter(final byte[] monitorInfo) {
        if (monitorInfo != null && monitorInfo.length >= 2) {
            return (monitorInfo[1] & 0x01) != 0;
        }
        return false;
    }

    public static boolean isRequiredNotificationManagerNotificationItem(final byte[] sendDataMethod, final NotificationManagerNotificationItem item){
        if(sendDataMethod != null && sendDataMethod.length >= 8) {
            int offset = 7;
            // Shift binds tighter than &, so this is (1 << bit) & byte 7. A clear bit means the
            // item is required, and a set bit means it is not.
            return (0x01 << item.getBit() & sendDataMethod[offset]) == 0;
        }
        return false;
    }

    public static boolean isSynchronousBuzzerStart(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length >= 1) {
            return sendDataMethod[0] == 0;
        }
        return false;
    }
    private boolean isUseDataRequestSPFormatForGpsLog(final byte dataType) {
        // Data types 14, 15 and 16 inclusive use the SP format.
        if (14 <= dataType && dataType <= 16) {
            return true;
        }

        return false;
    }

    public static boolean isWatchConditionFlashStatusNotErase(final byte[] sendDataMethod, final int typeNr) {
        if (sendDataMethod != null && sendDataMethod.length > 2) {
            // The cast keeps only the low 8 bits. So typeNr 7 yields 0x80, which still matches
            // because both sides sign-extend alike, while typeNr 8 to 31 gives 0 and always
            // returns false.
            byte compare = (byte) (0x01 << typeNr);

            if ((sendDataMethod[2] & compare) != 0)
                return true;
        }
        return false;
    }

    public static boolean isWatchConditionHasLifelogDataStatus(final byte[] sendDataMethod) {
        if (sendDataMethod != null && sendDataMethod.length > 8) {
            if ((sendDataMethod[8] & 1) != 0)
                return true;
        }
        return false;
    }

    public static boolean isWatchConditionHasLogDataStatus(final byte[] sendDataMethod){
        if (sendDataMethod != null) {
            if (sendDataMethod.length > 6) {
                // Only status values 1 and 2 count as having log data.
                return (sendDataMethod[6] == 1 || sendDataMethod[6] == 2);
            }
        }
        return false;
    }

    public static boolean isWatchConditionModifiedBt(final byte[] sendDataMethod){
        if(sendDataMethod != null) {
            if(sendDataMethod.length > 7) {
                if((sendDataMethod[7] & (0x01 << 0)) != 0)
                    return true;
            }
        }
        return false;
    }

    public static boolean isWatchConditionModifiedHtCityDst(final byte[] sendDataMethod){
        if(sendDataMethod != null) {
            if(sendDataMethod.length > 7) {
                if((sendDataMethod[7] & (0x01 << 1)) != 0)
                    return true;
            }
        }
        return false;
    }

    public static boolean isWatchConditionModifiedWatchStatusNotPermitted(final byte[] sendDataMethod){
        if(sendDataMethod != null) {
            if(sendDataMethod.length > 7) {
                if((sendDataMethod[7] & (0x01 << 2)) != 0)
                    return true;
            }
        }
        return false;
    }

    public static boolean isWatchConditionNeedEphemerisData(final byte[] sendDataMethod) {
        if(sendDataMethod != null) {
            if(sendDataMethod.length > 3) {
                if(sendDataMethod[3] == 1)
                    return true;
            }
        }
        return false;
    }

    private void notifyOnChangedDestinationOfKeyCommander(final String macAddress) {
        // Listeners are called from a snapshot, so ones added or removed during a callback do not
        // take part in this round.
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedDestinationOfKeyCommander(macAddress);
        }
    }

    private void notifyOnChangedSTWControl(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedSTWControl(sendDataMethod);
        }
    }

    private void notifyOnChangedSettingForBLE(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedSettingForBLE(sendDataMethod);
        }
    }

    private void notifyOnChangedWatchCondition(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedWatchCondition(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsAllFeatures(byte[] sendDataMethod) {
        // Even null or empty data notifies listeners, with -1 and an empty related array. Bytes
        // after the first are passed on as the related features.
        byte allFeature = -1;
        byte[] relatedFeatures = new byte[0];
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            allFeature = sendDataMethod[0];
            relatedFeatures = Arrays.copyOfRange(sendDataMethod, 1, sendDataMethod.length);
        }

        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedAllFeatures(allFeature, relatedFeatures);
        }
    }

    private void notifyOnChangedWfsConnectionCheck(byte[] sendDataMethod) {
        // No notification is sent when there is no first byte.
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            byte connection = sendDataMethod[0];
            List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
            Iterator itr = listeners.iterator();
            while (itr.hasNext()) {
                ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedConnectionCheck(connection);
            }
        }
    }

    private void notifyOnChangedWfsConvoy(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedConvoy(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsCorrectSensor(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedCorrectSensor(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsCurrentTimeManager(byte[] sendDataMethod) {
        // Empty data still notifies listeners, with -1.
        byte currentTimeManager = -1;
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            currentTimeManager = sendDataMethod[0];
        }

        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedCurrentTimeManager(currentTimeManager);
        }
    }

    private void notifyOnChangedWfsDataRequestSP(final byte registry, final byte dataId, final int givenDataLength, final int result) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedDataRequestSP(registry, dataId, givenDataLength, result);
        }
    }

    private void notifyOnChangedWfsDataRequestSPForQW3515Lifelog(final byte registry, final byte lifelogType, final byte graphFlag, final int givenRecordNum) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedDataRequestSPForQW3515Lifelog(registry, lifelogType, graphFlag, givenRecordNum);
        }
    }

    private void notifyOnChangedWfsLocationIndicator(byte[] sendDataMethod) {
        // The indicator is unsigned 0..255, and -1 means no data, but listeners are notified
        // either way.
        int indicator = -1;
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            indicator = 0xFF & sendDataMethod[0];
        }

        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedLocationIndicator(indicator);
        }
    }

    private void notifyOnChangedWfsLocationServiceForRunMode(byte[] monitorInfo) {
        // No notification is sent for null or empty data.
        if (monitorInfo != null && monitorInfo.length > 0) {
            List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
            Iterator itr = listeners.iterator();
            while (itr.hasNext()) {
                ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedLocationServiceForRunMode(monitorInfo);
            }
        }
    }

    private void notifyOnChangedWfsMultipleAllFeatures(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedMultipleAllFeatures(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsNotificationManager(byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedNotificationManager(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsServiceDiscoveryManager(byte[] sendDataMethod) {
        // No notification is sent when there is no first byte.
        if (sendDataMethod != null && sendDataMethod.length > 0) {
            byte serviceDiscoveryManager = sendDataMethod[0];
            List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
            Iterator itr = listeners.iterator();
            while (itr.hasNext()) {
                ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedServiceDiscoveryManager(serviceDiscoveryManager);
            }
        }
    }

    private void notifyOnChangedWfsSettingForHandSet(List<HandSetCommand> commands, byte[] monitorInfo) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            // Each listener gets the parsed commands first, then the raw bytes, before the next
            // listener is called.
            RemoteWatchFeatureServiceListenerBase base = (RemoteWatchFeatureServiceListenerBase) itr.next();
            base.onChangedWfsSettingForHandSet(commands);
            base.onChangedWfsSettingForHandSet(monitorInfo);
        }
    }

    private void notifyOnChangedWfsSettingForScheduleTimer(final byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedSettingForScheduleTimer(sendDataMethod);
        }
    }

    private void notifyOnChangedWfsSynchronousBuzzer(final byte[] sendDataMethod) {
        List<RemoteWatchFeatureServiceListenerBase> listeners = new ArrayList<>(mListeners);
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((RemoteWatchFeatureServiceListenerBase) itr.next()).onChangedSynchronousBuzzer(sendDataMethod);
        }
    }
}
