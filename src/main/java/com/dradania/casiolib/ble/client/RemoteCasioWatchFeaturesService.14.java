package com.dradania.casiolib.ble.client;
import java.util.Arrays;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    public static class ConvoyData {

        static final int KIND_OF_DATA_OFFSET                 = 0;
        static final byte KIND_OF_DATA_START_STATE           = (byte)0x00;
        static final byte KIND_OF_DATA_AIR_DATA_INFORMATION  = (byte)0x01;
        static final byte KIND_OF_DATA_CURRENT_PARAMETER     = (byte)0x02;
        static final byte KIND_OF_DATA_FAIL_REASON           = (byte)0x03;
        static final byte KIND_OF_DATA_CONNECTION_PARAMETER  = (byte)0x04;
        static final byte KIND_OF_DATA_AIR_DATA              = (byte)0x05;
        static final byte KIND_OF_DATA_CURRENT_PARAMETER_2   = (byte)0x06;
        static final byte KIND_OF_DATA_LOG_STATUS_MANAGER    = (byte)0x07;

        static final byte START_STATE_REASON_LOW_BATTERY     = (byte)0x01;
        static final byte START_STATE_REASON_LOW_TEMPERATURE = (byte)0x02;
        static final byte START_STATE_REASON_LOW_FLASH_IS_NOT_ERASE = (byte)0x03;
        static final byte START_STATE_REASON_LOW_BUSY        = (byte)0x04;
        static final byte START_STATE_REASON_IN_PREPARATION  = (byte)0x07;

        private byte[] mData;

        /** Creates an instance holding a copy of the given data. */
        public ConvoyData(byte[] data) {
            this(data, true);
        }

        /** @param copy whether the given data is copied or held as it is */
        public ConvoyData(byte[] data, boolean copy) {
            // A null array is kept as null; every getter except getData and getAirData then
            // returns its sentinel.
            if (data == null) {
                mData = null;
            }
            else {
                // With copy false the caller's array is shared, so later changes to it show
                // through. The factories pass only fresh arrays.
                mData = (copy) ? Arrays.copyOf(data, data.length) : data;
            }
        }

        public static ConvoyData createFromStartState() {
            // A new array is all zero, so byte 0 already equals KIND_OF_DATA_START_STATE.
            return new ConvoyData(new byte[3], false);
        }

        public static ConvoyData createFromAirDataInformation(long majorVersion, long minorVersion, int majorSector, int minorSector, int stopSector) {
            // Kind byte, two 32-bit little-endian versions, then three sectors truncated to their
            // low byte.
            byte[] array = new byte[12];
            array[0] = KIND_OF_DATA_AIR_DATA_INFORMATION;
            array[1] = (byte)(majorVersion & 0xff);
            array[2] = (byte)((majorVersion >>> 8) & 0xff);
            array[3] = (byte)((majorVersion >>> 16) & 0xff);
            array[4] = (byte)((majorVersion >>> 24) & 0xff);
            array[5] = (byte)(minorVersion & 0xff);
            array[6] = (byte)((minorVersion >>> 8) & 0xff);
            array[7] = (byte)((minorVersion >>> 16) & 0xff);
            array[8] = (byte)((minorVersion >>> 24) & 0xff);
            array[9] = (byte)(majorSector & 0xff);
            array[10] = (byte)(minorSector & 0xff);
            array[11] = (byte)(stopSector & 0xff);
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromCurrentParameter() {
            byte[] array = new byte[11];
            array[0] = KIND_OF_DATA_CURRENT_PARAMETER;
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromCurrentParameter2() {
            byte[] array = new byte[14];
            array[0] = KIND_OF_DATA_CURRENT_PARAMETER_2;
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromFailReason(boolean isNoIssue) {
            byte[] array = new byte[2];
            array[0] = KIND_OF_DATA_FAIL_REASON;
            array[1] = (isNoIssue) ? (byte)0x00 : (byte)0x01;
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromLogStatusManagerAllZero(int sessionCount) {
            // Needs sessionCount >= 0, so that there is room for the kind byte. The session bytes
            // stay zero.
            byte[] array = new byte[sessionCount + 1];
            array[0] = KIND_OF_DATA_LOG_STATUS_MANAGER;
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromLogStatusManager(boolean isNoError, byte[] actualSessionAndStatus) {
            // Layout is kind, error flag (0x00 = no error), then the session/status bytes from
            // byte 2.
            byte[] array = new byte[actualSessionAndStatus.length + 2];
            array[0] = KIND_OF_DATA_LOG_STATUS_MANAGER;
            array[1] = (isNoError) ? (byte)0x00 : (byte)0x01;
            System.arraycopy(actualSessionAndStatus, 0, array, 2, actualSessionAndStatus.length);
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromSotbData(byte type, byte[] dataList) {
            // type is written as given, so it may be any kind value.
            byte[] array = new byte[dataList.length + 1];
            array[0] = type;
            System.arraycopy(dataList, 0, array, 1, dataList.length);
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromConnectionParameterForAndroid(int interval) {
            // Integer division truncates, e.g. interval 300 gives 30, sent as bytes 0x1E,0x00 in
            // 8..9.
            int connInterval = interval / 10; // ConnectionInterval(100nS)=ConnInterval(1.25mS)
            byte[] array = new byte[10];
            array[0] = KIND_OF_DATA_CONNECTION_PARAMETER;
            array[1] = 0x01;
            array[2] = 24;   // MinInterval(1.25mS) 0x0018 固定
            array[3] = 0x00; //
            array[4] = 24;   // MaxInterval(1.25mS) 0x0018 固定
            array[5] = 0x00; //
            array[6] = 0x00; // Latency 0x0000 固定
            array[7] = 0x00; //
            array[8] = (byte)((connInterval) & 0xff);
            array[9] = (byte)((connInterval >>> 8) & 0xff);
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromConnectionParameterForNotChange() {
            byte[] array = new byte[10];
            array[0] = KIND_OF_DATA_CONNECTION_PARAMETER;
            // Flag 0x00 is sent with the remaining eight bytes left at zero.
            array[1] = 0x00;
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromConnectionParameterForFinishTransData(int timeoutSecond, int latency, int interval) {
            // minInterval, maxInterval: ConnectionInterval(100nS)=ConnInterval(1.25mS)
            int minInterval = timeoutSecond * 100 / 125;
            int maxInterval = latency * 100 / 125;
            int connInterval = interval / 10; // ConnectionInterval(100nS)=ConnInterval(1.25mS)
            byte[] array = new byte[10];
            array[0] = KIND_OF_DATA_CONNECTION_PARAMETER;
            array[1] = 0x01;
            array[2] = (byte)(minInterval & 0x00000ff);         // MinInterval(1.25mS)
            array[3] = (byte)((minInterval >>> 8) & 0xff);
            array[4] = (byte)(maxInterval & 0x00000ff);         // MaxInterval(1.25mS)
            array[5] = (byte)((maxInterval >>> 8) & 0xff);
            array[6] = 0x04;                                    // Latency(sampling number) 0x0004 固定
            array[7] = 0x00;
            array[8] = (byte)(connInterval & 0x00000ff);        // ConnectionInterval(1.25mS)
            array[9] = (byte)((connInterval >>> 8) & 0xff);
            return new ConvoyData(array, false);
        }

        public static ConvoyData createFromAirData(byte[] airData) {
            byte[] array = new byte[airData.length + 1];
            array[0] = KIND_OF_DATA_AIR_DATA;
            System.arraycopy(airData, 0, array, 1, airData.length);
            return new ConvoyData(array, false);
        }

        public byte[] getData() {
            return mData;
        }

        public byte getKindOfData() {
            // 0xff matches no KIND_OF_DATA constant, so null or empty data falls to the default
            // branches.
            return (mData != null && mData.length > KIND_OF_DATA_OFFSET) ? mData[KIND_OF_DATA_OFFSET] : (byte)0xff;
        }

        public byte getStartState() {
            return (mData != null && mData.length > 1) ? mData[1] : (byte)0xff;
        }

        public byte getStartReason() {
            return (mData != null && mData.length > 2) ? mData[2] : (byte)0xff;
        }

        public boolean isFailReasonNoIssue() {
            return (mData != null && mData.length > 1 && mData[1] == 0x00);
        }

        public byte[] getSotbDataValue() {
            // A one-byte payload gives an empty array, because copyOfRange(1, 1) is empty.
            return (mData != null && mData.length != 0) ? Arrays.copyOfRange(mData, 1, mData.length) : new byte[0];
        }

        public long getCurrentParameterDataSizeOf1Sector() {
            int byteOffset = 0;

            switch (getKindOfData()) {
                case KIND_OF_DATA_CURRENT_PARAMETER  : byteOffset = 5; break;
                case KIND_OF_DATA_CURRENT_PARAMETER_2: byteOffset = 6; break;
                default: return 0xffffffff;
            }

            // byteOffset is the highest byte read, so the length must exceed it.
            if ((mData == null) || (mData.length <= byteOffset)) {
                return 0xffffffff;
            }

            // The int literal 0xffffffff is -1, so a wrong kind or short data returns -1L. The
            // value is four little-endian bytes ending at byteOffset: kind 0x02 reads bytes 2..5
            // and kind 0x06 reads 3..6. The top byte is shifted as an int before the cast to long.
            return ((long)((mData[byteOffset] & 0xFF) << 24)) |
                    ((mData[byteOffset - 1] & 0xFF) << 16) |
                    ((mData[byteOffset - 2] & 0xFF) << 8) |
                    (mData[byteOffset - 3] & 0xFF);
        }

        public int getCurrentParameterMtuSize() {
            switch (getKindOfData()) {
                case KIND_OF_DATA_CURRENT_PARAMETER  :
                    // Kind 0x02 carries a one-byte MTU at byte 1. Kind 0x06 carries two
                    // little-endian bytes at 1..2, e.g. 0xF7,0x00 gives 247.
                    return ((mData == null) || (mData.length <= 1)) ? 0xffffffff : (mData[1] & 0xff);
                case KIND_OF_DATA_CURRENT_PARAMETER_2:
                    return ((mData == null) || (mData.length <= 2)) ? 0xffffffff : (((mData[2] & 0xff) << 8) | (mData[1] & 0xff));
                default: return 0xffffffff;
            }
        }

        public int getCurrentParameterMtuSizeOnAppData() {
            switch (getKindOfData()) {
                case KIND_OF_DATA_CURRENT_PARAMETER  :
                case KIND_OF_DATA_CURRENT_PARAMETER_2:
                    // Both kinds are read here as two little-endian bytes at 1..2, unlike
                    // getCurrentParameterMtuSize.
                    return ((mData == null) || (mData.length <= 2)) ? 0xffffffff : (((mData[2] & 0xff) << 8) | (mData[1] & 0xff));
                default: return 0xffffffff;
            }
        }

        public long getCurrentParameterOffsetSector() {
            int byteOffset = 0;

            switch (getKindOfData()) {
                case KIND_OF_DATA_CURRENT_PARAMETER  : byteOffset = 9;  break;
                case KIND_OF_DATA_CURRENT_PARAMETER_2: byteOffset = 10; break;
                default: return 0xffffffff;
            }

            // A payload too short for this field yields 0 rather than the -1 sentinel the other
            // getters return.
            if ((mData == null) || ((mData.length - 1) < byteOffset)) {
                return 0x00; // 登録されていない可能性もある場合は0
            }

            return ((long)((mData[byteOffset] & 0xFF) << 24)) |
                    ((mData[byteOffset - 1] & 0xFF) << 16) |
                    ((mData[byteOffset - 2] & 0xFF) << 8) |
                    (mData[byteOffset - 3] & 0xFF);
        }

        public byte getCurrentParameterAreaNumber() {
            int byteOffset = 0;

            switch (getKindOfData()) {
                case KIND_OF_DATA_CURRENT_PARAMETER  : byteOffset = 10; break;
                case KIND_OF_DATA_CURRENT_PARAMETER_2: byteOffset = 11; break;
                default: return (byte)0xff;
            }

            return ((mData == null) || (mData.length <= byteOffset)) ? (byte)0xff : mData[byteOffset];
        }

        public int getCurrentParameter2DataSizeForCrcCalc() {
            // Bytes 12..13 are little-endian. The kind byte is not checked here, only the length.
            if ((mData == null) || (mData.length <= 13)) {
                return 0xffffffff;
            }

            return ((mData[13] & 0xff) << 8) | (mData[12] & 0xff);
        }

        public byte[] getAirData() {
            // Needs non-null data with at least the kind byte; there is no guard here.
            return Arrays.copyOfRange(mData, 1, mData.length);
        }
    }

    /**
     * Each constant names byte offsets into the version block. The skipped offsets are reserved.
     */
    public enum VersionInformation {
        DST_VERSION(0),
        DST_ID(1),
        PROTECT_WATCH_SOFT(2),
        REWRITABLE_WATCH_SOFT(3),
        MAP(4),
        TZ_DST_TBL(5),
        // Reserve (6)
        SONY_FIRM(7, 8),
        CASIO_FIRM(9),
        // Reserve (10, 11)
        BLE_FIRM_VER(12),
        BLE_ADDITIONAL_INFO1(13),
        BLE_ADDITIONAL_INFO2(14),
        // Reserve (15)
        REWRITABLE_SUB_WATCH_SOFT(16),
        // Reserve (17)
        SWIM_FIRM(18);

        private final int mOffset1;
        private final int mOffset2;

        VersionInformation(int offset) {
            // single-byte version: no second offset
            this(offset, -1);
        }

        VersionInformation(int offset1, int offset2) {
            mOffset1 = offset1;
            mOffset2 = offset2;
        }

        /**
         * Returns -1 when the array is null or too short to hold the field.
         */
        public int getVersion(byte[] actualData) {
            return (mOffset2 == -1) ? getVersion(actualData, mOffset1) : getVersion(actualData, mOffset1, mOffset2);
        }

        public void setVersion(byte[] actualData, int version) {
            if (mOffset2 == -1) {
                setVersion(actualData, version, mOffset1);
            }
            else {
                setVersion(actualData, version, mOffset1, mOffset2);
            }
        }

        private static int getVersion(byte[] actualData, int offset) {
            return ((actualData == null) || (actualData.length <= offset)) ? -1 : (actualData[offset] & 0xFF);
        }

        private static void setVersion(byte[] actualData, int version, int offset) {
            if ((actualData != null) && (actualData.length > offset)) {
                actualData[offset] = (byte)(version & 0xff);
            }
        }

        private static int getVersion(byte[] actualData, int offset1, int offset2) {
            // Only offset2 is checked, so offset2 must be the larger offset.
            return ((actualData == null) || (actualData.length <= offset2)) ? -1 : ((((int)actualData[offset2]) & 0xff) << 8) | (((int)actualData[offset1]) & 0xff);
        }

        private static void setVersion(byte[] actualData, int version, int offset1, int offset2) {
            // A null or short array is left untouched and nothing signals the skip.
            if ((actualData != null) && (actualData.length > offset2)) {
                actualData[offset1] = (byte)(version & 0xff);
                actualData[offset2] = (byte)((version >>> 8) & 0xff);
            }
        }
    }


}
