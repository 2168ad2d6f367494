package com.dradania.casiolib.ble.client;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * Every callback is an empty default, so a subclass overrides only the events it handles and
     * ignores the rest.
     */
    public abstract static class RemoteWatchFeatureServiceListenerBase {
        /**
         * The parsed-list overload and the raw-byte overload are separate callbacks. Overriding
         * one does not route calls to the other.
         */
        public void onChangedWfsSettingForHandSet(List<HandSetCommand> command) {
        }

        public void onChangedWfsSettingForHandSet(byte[] value) {
        }

        public void onChangedAllFeatures(byte type, byte[] value) {
        }

        public void onChangedConnectionCheck(byte value) {
        }

        public void onChangedConvoy(byte[] value) {
        }

        public void onChangedCorrectSensor(byte[] value) {
        }

        public void onChangedCurrentTimeManager(byte value) {
        }

        public void onChangedDataRequestSP(byte request_type, byte logical_block_number, int years_bcd_encoded_data_index, int one_generation_older_data_index) {
        }

        public void onChangedDataRequestSPForQW3515Lifelog(byte requestType, byte yearsOr, byte request_port, int unsignedBytesValue) {
        }

        public void onChangedDestinationOfKeyCommander(String wdt_string_data) {
        }

        public void onChangedLocationIndicator(int letter) {
        }

        public void onChangedLocationServiceForRunMode(byte[] value) {
        }

        public void onChangedMultipleAllFeatures(byte[] value) {
        }

        public void onChangedNotificationManager(byte[] notification) {
        }

        public void onChangedSTWControl(byte[] value) {
        }

        public void onChangedServiceDiscoveryManager(byte start) {
        }

        public void onChangedSettingForBLE(byte[] values) {
        }

        public void onChangedSettingForScheduleTimer(byte[] value) {
        }

        public void onChangedSynchronousBuzzer(byte[] notification) {
        }

        public void onChangedWatchCondition(byte[] data) {
        }

        public void onReadAdvertiseParameterManager(int status, byte[] value) {
        }

        public void onReadBLEFeatures(int status, byte[] values) {
        }

        public void onReadCityName(int status, byte[] wdt_string_data) {
        }

        public void onReadConnectionParameterManager(int status, byte[] value) {
        }

        public void onReadCorrectSensor(int status, byte[] value) {
        }

        public void onReadCountDownAlarmName(int status, byte[] value) {
        }

        public void onReadCurrentTimeManager(int status, byte manage_value) {
        }

        public void onReadDestinationOfKeyCommander(int status, String wdt_string_data, boolean supports_changing_the_coordinates_of_Destination) {
        }

        public void onReadDstFlag(int status, byte[] value) {
        }

        public void onReadDstSetting(int status, byte[] value) {
        }

        public void onReadDstWatchState(int status, byte[] value) {
        }

        public void onReadFormAlert(int status, byte[] values) {
        }

        public void onReadKisyuDataInformation(int status, byte[] values) {
        }

        public void onReadLocationAndRadioInformation(int status, byte[] values) {
        }

        public void onReadLocationIndicator(int status, int letter) {
        }

        public void onReadMissionLog(int status, byte[] values) {
        }

        public void onReadModuleId(int status, byte[] values) {
        }

        public void onReadNordicBleFwUpdateInformation(int status, byte[] values) {
        }

        public void onReadNotificationManager(int status, byte[] values) {
        }

        public void onReadOperationLog(int status, byte[] values) {

        }

        public void onReadPhysicalSettings(int status, byte[] values) {

        }

        public void onReadQxCode(int status, byte[] values) {

        }

        public void onReadReminderName(int status, byte[] values) {
        }

        public void onReadSTWControl(int status, byte[] values) {
        }

        public void onReadSettingForALM(int status, byte[] alarm) {
        }

        public void onReadSettingForBasic(int status, byte[] values) {
        }

        public void onReadSettingForBLE(int status, byte[] values, boolean is_casio_watch) {
        }

        public void onReadSettingForCustomAlert(int status, byte[] alarm) {

        }

        public void onReadSettingForCountDownAlarm(int status, byte[] values) {
        }

        public void onReadSettingForExercise(int status, byte[] values) {
        }

        public void onReadSettingForFish(int status, byte[] values) {
        }

        public void onReadSettingForHeartRateMonitor(int status, byte[] values) {
        }

        public void onReadSettingForHeartRateZone(int status, byte[] values) {
        }

        public void onReadSettingForMTRunModeFace(int status, byte[] values) {
        }

        public void onReadSettingForMTSetting(int status, byte[] values) {
        }

        public void onReadSettingForMarkingNaviPoint(int status, byte[] values) {
        }

        public void onReadSettingForModeCustomize(int status, byte[] values) {
        }

        public void onReadSettingForModeCustomize2(int status, byte[] values) {
        }

        public void onReadSettingForModeCustomize3(int status, byte[] values) {
        }

        public void onReadSettingForNotificationMethod(int status, byte[] values) {
        }

        public void onReadSettingForPaceGuide(int status, byte[] values) {
        }

        public void onReadSettingForProgramTMR(int status, byte[] value) {
        }

        public void onReadSettingForRunMeasurement(int status, byte[] values) {
        }

        public void onReadSettingForReminder(int status, byte[] values) {
        }

        public void onReadSettingForRunModeFace(int status, byte[] values) {
        }

        public void onReadSettingForSTW(int status, int timer_index, byte[] values) {

        }

        public void onReadSettingForSTWConnectionParameter(int status, byte[] values) {

        }

        public void onReadSettingForSTWTargetTime(int status, byte[] values) {

        }

        public void onReadSettingForSTWTargetLastTime(int status, byte[] values) {

        }

        public void onReadSettingForSensor(int status, byte[] values) {

        }

        public void onReadSettingForTMR(int status, byte[] values) {

        }

        public void onReadSettingForTargetValue(int status, byte[] values) {

        }

        public void onReadSettingForUserProfile(int status, byte[] values) {
        }

        public void onReadSmartAlarm(int status, byte[] value) {
        }

        public void onReadTideData(int status, byte area_index, byte[] values) {
        }

        public void onReadTimerName(int status, byte[] values) {
        }

        public void onReadTrainingAlert(int status, byte[] wdt_string_data) {
        }

        public void onReadVersionInformation(int status, byte[] value) {
        }

        public void onReadWatchCondition(int status, byte[] wdt_string_data) {
        }

        public void onReadWatchFace(int status, byte[] data) {
        }

        public void onReadWatchName(int status, String wdt_string_data) {
        }

        public void onReadWidgetList(int status, byte[] values) {
        }

        public void onReadAppInformation(int status, boolean value) {
        }

        public void onWriteWfsSettingForBLECcc(int status, boolean isCcc) {
        }

        public void onWriteAllFeaturesCcc(int status) {
        }

        public void onWriteWfsSettingForHandSetCcc(int status, boolean isCcc) {
        }

        public void onWriteWatchName(int status) {
        }

        public void onWriteAllFeatures(int status, byte[] value) {
        }

        public void onWriteMultipleAllFeatures(int status, byte[] value) {
        }

        public void onWriteAppInformation(int status) {
        }

        public void onWriteConnectionCheck(int status) {
        }

        public void onWriteLocationIndicator(int status) {
        }

        public void onWriteLocationServiceForRunMode(int status) {
        }

        public void onWriteDestinationOfKeyCommander(int status, boolean supports_changing_the_coordinates_of_Destination) {
        }

        public void onWriteDestinationOfKeyCommanderCcc(int status, boolean disable_for_xxx) {
        }

        public void onWriteSettingForBasic(int status) {
        }

        public void onWriteSettingForBLE(int status, boolean is_casio_watch) {
        }

        public void onWriteSettingForReminder(int status) {
        }

        public void onWriteReminderName(int status) {
        }

        public void onWriteLocationAndRadioInformation(int status) {
        }

        public void onWriteSynchronousBuzzer(int status) {
        }

        public void onWriteWatchFace(int status) {
        }

        public void onWriteDataRequestSPCcc(int status) {
        }

        public void onWriteDataRequestSP(int status) {
        }

        public void onWriteSettingForHandSet(int status) {
        }

        public void onWriteConvoy(int status) {
        }

        public void onWriteConvoyCcc(int status) {
        }

        public void onWriteVersionInformation(int status) {
        }

        public void onWriteNotification(int status) {
        }

        public void onWriteSettingForScheduleTimer(int status) {
        }

        public void onWriteSettingForFish(int status) {
        }

        public void onWriteMultipleReadRequestForAllFeatures(int status) {
        }

        public void onWriteMultipleAllFeaturesCcc(int status) {
        }

        public void onWriteReadRequestForAllFeatures(int status) {
        }

        public void onWriteWidgetList(int status) {
        }

        public void onWriteTimerName(int status) {
        }

        public void onWriteSettingForTMR(int status) {
        }

        public void onWriteSettingForUserProfile(int status) {
        }

        public void onWriteSettingForSTW(int status) {
        }

        public void onWriteSettingForSTWConnectionParameter(int status) {
        }

        public void onWriteSettingForSTWTargetTime(int status) {
        }

        public void onWriteSettingForSTWTargetLastTime(int status) {
        }

        public void onWriteSettingForSensor(int status) {
        }

        public void onWriteAdvertiseParameterManager(int status) {
        }

        public void onWriteConnectionParameterManager(int status) {
        }

        public void onWriteSettingForALM(int status) {
        }

        public void onWriteSettingForCustomAlert(int status) {
        }

        public void onWriteSettingForCountDownAlarm(int status) {
        }

        public void onWriteCountDownAlarmName(int status) {
        }

        public void onWriteSettingForProgramTMR(int status) {
        }

        public void onWriteSettingForTargetValue(int status) {

        }

        public void onWritePhysicalSettings(int status) {
        }

        public void onWriteSettingForRunMeasurement(int status) {
        }

        public void onWriteCorrectSensor(int status, byte[] value) {
        }

        public void onWriteSettingForExercise(int status) {
        }

        public void onWriteSettingForHeartRateMonitor(int status) {
        }

        public void onWriteSettingForHeartRateZone(int status) {
        }

        public void onWriteSettingForMarkingNaviPoint(int status) {
        }

        public void onWriteMissionLog(int status) {
        }

        public void onWriteDstFlag(int status) {
        }

        public void onWriteDstSetting(int status) {
        }

        public void onWriteLeapSecondInformation(int status) {
        }

        public void onWriteDstTransaction(int status) {
        }

        public void onWriteDstWatchState(int status) {
        }

        public void onWriteCurrentTimeManager(int status) {
        }

        public void onWriteCityName(int status, byte city_index) {
        }

        public void onWriteTideData(int status, byte area_index) {
        }

        public void onWriteNotificationManager(int status) {

        }

        public void onWriteRewriteStepCountData(int status) {
        }

        public void onWriteTrainingAlert(int status) {
        }

        public void onWriteSettingForRunModeFace(final int status) {
        }

        public void onWriteSettingForModeCustomize(final int status) {
        }

        public void onWriteSettingForModeCustomize2(final int status) {
        }

        public void onWriteSettingForModeCustomize3(final int status) {
        }

        public void onWriteSettingForNotificationMethod(final int status) {
        }

        public void onWriteSettingForPaceGuide(final int status) {
        }

        public void onWriteActivityList(final int status) {
        }

        public void onReadActivityList(final int status, final byte[] result) {
        }

        public void onWriteActivityWidgetList(final int status) {
        }

        public void onReadActivityWidgetList(final int status, final byte[] result) {
        }

        public void onWriteActivityFace(final int status) {
        }

        public void onReadActivityFace(final int status, final byte[] result) {
        }

        public void onWriteActivitySettings(final int status) {
        }

        public void onReadActivitySettings(final int status, final byte[] result) {
        }

        public void onWriteActivityItem(final int status) {
        }

        public void onReadActivityItem(final int status, final byte[] result) {
        }

        public void onWriteFormAlert(final int status) {
        }

        public void onWriteSettingForMTSetting(final int status) {
        }

        public void onWriteSettingForMTRunModeFace(final int status) {
        }

        public void onWriteSmartAlarm(final int status) {
        }
    }

    /**
     * The command id is fixed at construction. Motor and counter start at 0 until they are set.
     */
    public static class HandSetCommand {
        public static final int COMMAND_ID_ADD_STEP = 3;
        public static final int COMMAND_ID_SET_POSITION = 2;
        public static final int COMMAND_ID_NORMAL_POSITION = 4;
        public static final int COMMAND_ID_SEND_NORMAL_POSITION = 9;
        public static final int COMMAND_ID_SEND_SET_POSITION = 8;
        public static final int COMMAND_ID_HAND_SET_OUT = 7;
        public static final int COMMAND_ID_HAND_SET_IN = 6;

        private final int mCommandId;
        private int mMotor = 0;
        private int mCounter = 0;

        public HandSetCommand(final int commandId) {
            mCommandId = commandId;
        }

        public int getCommandId() {
            return mCommandId;
        }

        public int getCounter() {
            return mCounter;
        }

        public int getMotor() {
            return mMotor;
        }

        public void setCounter(final int counter) {
            mCounter = counter;
        }

        public void setMotor(final int motor) {
            mMotor = motor;
        }

        @Override
        public String toString() {
            return "HandSetCommand id=" + mCommandId + ", motor=" + mMotor + ", counter=" + mCounter;
        }
    }

    public interface IWriteConvoyDataListener {
        public void onWriteConvoyData(final boolean isSuccess);
    }

    public final static class AlarmInfo {
        public enum Condition {
            OFF, ONETIME, DAILY
        }

        /**
         * The hour is unpadded and the minute is padded to two digits. For example, hour 7 and
         * minute 5 give "7:05".
         */
        private final static String TIME_FORMAT = "%d:%02d";
        private int mHour = 0;
        private int mMinute = 0;
        private Condition mCondition = Condition.OFF;
        private final boolean mSnooze;

        /**
         * Snooze support is fixed per instance. The time starts at 0:00 and the condition starts
         * at OFF.
         */
        public AlarmInfo(final boolean supports_snooze) {
            mSnooze = supports_snooze;
        }

        public Condition getCondition() {
            return mCondition;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        public String getTimeString() {
            // The default locale is passed to String.format, so %d may print digits in the
            // locale's own script.
            return String.format(Locale.getDefault(), TIME_FORMAT, getHour(), getMinute());
        }

        public boolean isSnooze() {
            return mSnooze;
        }

        public void setCondition(final Condition condition) {
            mCondition = condition;
        }

        /**
         * No range check is done here. Whatever is set is what getTimeString prints.
         */
        public void setHour(final int hour) {
            mHour = hour;
        }

        public void setMinute(final int minute) {
            mMinute = minute;
        }
    }

    public enum NotificationManagerLanguageSetting1 {
        NOT_ARABIC(0x00),

        ARABIC_FROM_THE_RIGHT(0x01),

        ARABIC_FROM_THE_LEFT(0x02), ;

        /**
         * This is a linear scan over the codes 0x00 to 0x02. Any other value returns null, so
         * callers must check for null.
         */
        public static NotificationManagerLanguageSetting1 getValueFrom(final int value) {
            for (final NotificationManagerLanguageSetting1 val : NotificationManagerLanguageSetting1.values()) {
                if (val.getIntValue() == value)
                    return val;
            }
            return null;
        }

        private int mIntValue;

        private NotificationManagerLanguageSetting1(final int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }
    }

    public enum NotificationManagerLanguageSetting2 {
        SIMPLIFIED_CHINESE_CHARACTERS(0x00),

        TRADITIONAL_CHINESE_CHARACTERS(0x01),

        JIS_CHINESE_CHARACTERS(0x02),

        KS_CHINESE_CHARACTERS(0x03), ;

        /**
         * This is a linear scan over the codes 0x00 to 0x03. Any other value returns null, so
         * callers must check for null.
         */
        public static NotificationManagerLanguageSetting2 getValueFrom(final int value) {
            for (final NotificationManagerLanguageSetting2 val : NotificationManagerLanguageSetting2.values()) {
                if (val.getIntValue() == value)
                    return val;
            }
            return null;
        }

        private int mIntValue;

        private NotificationManagerLanguageSetting2(final int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() {
            return mIntValue;
        }
    }

    /**
     * These constants carry no explicit code, so only name() and ordinal() identify them.
     * Reordering them changes ordinal().
     */
    public enum NotificationManagerTurningSetting {
        OFF,

        ENABLE,

        DISABLE_DURING_ACTIVITY,;
    }

    /**
     * Each item pairs a bit index from 0 to 5 with a max-size offset. The offsets for the first
     * four items are 8, 10, 12 and 14, two apart.
     */
    public enum NotificationManagerNotificationItem {
        APP_NAME(0, 8),

        TITLE(1, 10),

        SUBTITLE(2, 12),

        MASSAGE(3, 14),

        /**
         * This item and DATE have -1 in place of an offset. Check for -1 before using
         * getMaxSizeOffset() as an index.
         */
        TOTAL_LENGTH_OF_MESSAGE(4, -1),

        DATE(5, -1),

        ;

        private final int mBit;

        private final int mMaxSizeOffset;

        private NotificationManagerNotificationItem(final int bit, final int maxSizeOffset) {
            mBit = bit;
            mMaxSizeOffset = maxSizeOffset;
        }

        public int getBit() {
            return mBit;
        }

        public int getMaxSizeOffset() {
            return mMaxSizeOffset;
        }
    }

    /**
     * Wraps one convoy frame. The first byte is the command, followed by a 16-bit little-endian
     * address and a one-byte length.
     */
    public static class ConvoyRamData {
        static final byte COMMAND_WRITE = 0x00;
        static final byte COMMAND_RAMDATA_NOTIFICATION = 0x01;
        static final byte COMMAND_RAMVER_NOTIFICATION = 0x02;
        static final int COMMAND_OFFSET = 0;

        /**
         * Builds the 4-byte form: command, address low byte, address high byte, length low byte.
         * Example: address 0x0102, length 16 gives {0x01, 0x02, 0x01, 0x10}. Address bits above 16
         * and length bits above 8 are dropped.
         */
        public static ConvoyRamData createFromRamDataNotification(final int ramDataAddress, final int ramDataLength) {
            final byte[] raw = new byte[]{
                    COMMAND_RAMDATA_NOTIFICATION,
                    (byte) (ramDataAddress & 0xFF),
                    (byte) (ramDataAddress >>> 8 & 0xFF),
                    (byte) (ramDataLength & 0xFF)
            };
            return new ConvoyRamData(raw, false);
        }

        public static ConvoyRamData createFromWrite(final int writeAddress, final int writeLength, final long writeData) {
            // Four header bytes (command, address low, address high, length) come before
            // writeLength data bytes.
            byte[] raw = new byte[writeLength + 4];
            raw[COMMAND_OFFSET] = COMMAND_WRITE;
            raw[1] = (byte) (writeAddress & 0xFF);
            // The address is written low byte first, matching how getWriteAddress reads it back.
            raw[2] = (byte) (writeAddress >>> 8 & 0xFF);
            // Only the low 8 bits of writeLength are stored, so the stored value is always 0 to
            // 255.
            raw[3] = (byte) (writeLength & 0xFF);
            // Data bytes follow little-endian; the buffer grows if the value needs more bytes.
            int i = 4;
            // Each pass stores the lowest remaining byte and then shifts it out. The loop ends as
            // soon as the remaining value is zero, so higher bytes stay at the zero fill from
            // allocation, and writeData 0 writes no data bytes at all. Because >>>= shifts in
            // zeros, a negative writeData always runs eight passes. Example: address 0x1234,
            // length 2, data 0x0A0B gives {0x00, 0x34, 0x12, 0x02, 0x0B, 0x0A}.
            for (long l = writeData; l != 0; l >>>= 8) {
                // The buffer is only grown when the value needs more bytes than writeLength
                // reserved. Growing copies the array, so the length byte set above keeps the
                // original writeLength.
                if (raw.length < i + 1) {
                    raw = Arrays.copyOf(raw, i + 1);
                }
                raw[i] = (byte) (l & 0xFF);
                ++i;
            }
            return new ConvoyRamData(raw, false);
        }

        private byte[] mData;

        public ConvoyRamData(final byte[] data) {
            this(data, true);
        }

        /**
         * The factories pass freshly built arrays, so they skip the copy. The public constructor
         * copies the array, so later changes to the caller's array do not reach this object.
         */
        private ConvoyRamData(final byte[] data, final boolean doClone) {
            if (data == null) {
                mData = null;
            } else if (doClone) {
                mData = Arrays.copyOf(data, data.length);
            } else {
                mData = data;
            }
        }

        public byte getCommand() {
            // Returns -1 for a null or empty buffer. As a byte this is 0xFF, which differs from
            // the three command codes.
            if (mData != null && mData.length > 0) {
                return mData[COMMAND_OFFSET];
            }
            return -1;
        }

        /**
         * This returns the internal array itself, so writes through it change this object.
         */
        public byte[] getData() {
            return mData;
        }

        public int getRamDataAddress() {
            return getWriteAddress();
        }

        public int getRamDataLength() {
            return getWriteLength();
        }

        /**
         * Reads bytes 1 and 2 as a little-endian 16-bit value, the same bytes as getWriteAddress.
         * Example: {_, 0x34, 0x12} gives 0x1234 (4660). Returns -1 when there are fewer than three
         * bytes.
         */
        public int getRamVer() {
            if (mData != null && mData.length > 2) {
                return (mData[2] & 0xFF) << 8 | mData[1] & 0xFF;
            }
            return -1;
        }

        public int getWriteAddress() {
            // The address is unsigned 16-bit little-endian, from 0 to 65535, so -1 can only mean
            // the buffer is too short.
            if (mData != null && mData.length > 2) {
                return (mData[2] & 0xFF) << 8 | mData[1] & 0xFF;
            }
            return -1;
        }

        public long getWriteData() {
            long ret = 0;
            // Every byte after the 4-byte header is read as a little-endian value, whatever the
            // length byte says. mData must not be null here, because unlike the other getters this
            // one has no null check. With no data bytes the result is 0. Example: data bytes
            // {0x0B, 0x0A} give 0x0A0B.
            for (int i = 0; i + 4 < mData.length; ++i) {
                ret |= (long) (mData[i + 4] & 0xFF) << i * 8;
            }
            return ret;
        }

        public int getWriteLength() {
            // The mask makes the length unsigned, from 0 to 255. Returns -1 when the buffer has no
            // length byte.
            if (mData != null && mData.length > 3) {
                return mData[3] & 0xFF;
            }
            return -1;
        }
    }
}
