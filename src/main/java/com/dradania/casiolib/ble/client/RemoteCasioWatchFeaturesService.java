package com.dradania.casiolib.ble.client;

/**
 * Constants describing byte layouts of watch characteristic values. An _OFFSET is a byte index
 * into a value, a _BIT or _BIT_MASK selects bits inside that byte, and several _OFFSET constants
 * share one index. For example, the 24-hour, sound, auto-light, power-saving, beep and vibration
 * bits all live in byte 0, so changing one must read, modify and write that byte rather than
 * overwrite it.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    // Number of bits in one byte
    private static final int BITS_PER_BYTE = 8;

    // Maximum number of alarms
    private static final int WFS_ALM_MAX_ALARM_SIZE = 5;
    // Size of alarm in each index
    private static final int WFS_ALM_ONE_ALARM_BYTE_SIZE = 4;
    // Character to set
    private static final byte WFS_ALM_SET_ALARM_ON_CONDITION = (byte) 0x40;
    // Character to understand whether you have set
    private static final byte WFS_ALM_ALARM_BITMASK_ON_CONDITION = (byte) 0x40;
    // Character to set One Time
    private static final byte WFS_ALM_SET_ONE_TIME_ON_CONDITION = (byte) 0x20;
    // Character to understand whether to set One Time
    private static final byte WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION = (byte) 0x20;
    // Value to turn off the logical AND.
    private static final byte WFS_ALM_CLEAR_SET_ALARM_ON_CONDITION = (byte) 0x9F;
    // Alarm top offset
    private static final int WFS_ALM_CONDITION_OFFSET_ALARM = 0;
    // Offset of alarm hours
    private static final int WFS_ALM_HOUR_OFFSET_ALARM = 2;
    // Minute offset of alarm
    private static final int WFS_ALM_MINUTE_OFFSET_ALARM = 3;

    // Length of AppID
    private static final int WFS_APP_INFO_APP_ID_LENGTH = 10;
    // APP info basic offset
    private static final int WFS_APP_INFO_OS_OFFSET = 10;
    // Numeric value indicating Android
    @SuppressWarnings("unused")
    public static final int WFS_APP_INFO_OS_ANDROID = 0x02;
    // Bit mask for APP info
    private static final int WFS_APP_INFO_OS_BIT_MASK = 0xff;

    // mandatory data size
    public static final int WFS_BASIC_MANDATORY_VALUE_LENGTH = 2;
    // Second page data size
    public static final int WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH = 11;
    // Basic time display offset
    public static final int WFS_BASIC_OFFSET_24_HOUR_DISPLAY = 0;
    // Bit position of basic time display
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_24_HOUR_DISPLAY = 0b00000001;
    // Basic key operation sound offset
    public static final int WFS_BASIC_OFFSET_OPERATION_SOUND = 0;
    // Bit position of basic key operation sound
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_OPERATION_SOUND = 0b00000010;
    // Basic auto light operation offset
    public static final int WFS_BASIC_OFFSET_AUTO_LIGHT = 0;
    // Bit position of basic auto light operation
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_AUTO_LIGHT = 0b00000100;
    // Basic energy saving function offset
    public static final int WFS_BASIC_OFFSET_POWER_SAVING = 0;
    // Bit position of basic energy saving function
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_POWER_SAVING = 0b00010000;
    // Basic Beep offset
    public static final int WFS_BASIC_OFFSET_BEEP = 0;
    // Bit position of basic beep
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_BEEP = 0b00100000;
    // Basic Vibration offset
    public static final int WFS_BASIC_OFFSET_VIBRATION = 0;
    // Bit position of basic vibration
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_BIT_VIBRATION = 0b01000000;
    // Offset by number of seconds of basic illumination
    public static final int WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT = 1;
    // Relative value 1 of the number of seconds of basic illumination
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE1 = 3;
    // Relative value 2 of the number of seconds of basic illumination
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE2 = 6;
    // Secondary city time zone offset
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET = 10;

    // City code population offset
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET = 7;
    // City code population offset
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET = 8;
    // City code population mask
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_CODE_BIT_MASK = 0xff;
    // City code population first bit shift
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT = 0;
    // Second digit bit shift of City code
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT = 8;
    // Secondary city DST offset
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET = 9;
    // Secondary city DST Bitmask
    @SuppressWarnings("unused")
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK = 0xff;
    // Secondary city - Winter hours
    @SuppressWarnings("unused")
    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_STANDARD_TIME = 0;
    // Secondary city - Summer time
    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_DAYLIGHT_TIME = 4;

    // Value offset number of seconds for BLE connection
    @SuppressWarnings("unused")
    private static final int WFS_BLE_CONNECTING_PERIOD_OFFSET = 19;
    // Value offset number of seconds for BLE connection (all features)
    @SuppressWarnings("unused")
    private static final int WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET = 13;
    // Bit mask for BLE connection time
    @SuppressWarnings("unused")
    private static final int WFS_BLE_CONNECTING_PERIOD_BIT_MASK = 0xff;
    // BLE connection time value 5 min.
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_FIVE_MINUTE = 5;
    // BLE connection time 10 minute value
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TEN_MINUTE = 10;
    // BLE connection time 60 minute value
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_HOUR = 60;
    // BLE connection time 90 minute value
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_AND_HALF_HOURS = 90;
    // BLE connection time 120 minute value
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TWO_HOURS = 120;
    // BLE connection time 3 minute value
    @SuppressWarnings("unused")
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_THREE_MINUTE = 3;

    // Animation status offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_ANIMATION = 4;
    // Animation status bit position
    @SuppressWarnings("unused")
    public final static int WFS_BLE_BIT_ANIMATION = 0b01000000;
    // Incoming call notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_CALL = 0;
    // Send alert offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_MAIL = 0;
    // Calendar notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_CALENDAR = 1;
    // SNS arrival notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_SNS = 2;
    // Alarm notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_ALARM = 3;
    // others notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_OTHERS = 0;
    // Vibration notification offset
    @SuppressWarnings("unused")
    public final static int WFS_BLE_OFFSET_VIBRATION = 3;

    //Incoming call notification shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_CALL = 6;
    // Send alert shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_MAIL = 2;
    // Calendar notification shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_CALENDAR = 6;
    // SNS arrival shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_SNS = 4;
    // Alarm shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_ALARM = 4;
    // Other shift
    @SuppressWarnings("unused")
    public final static int WFS_BLE_SHIFT_OTHERS = 0;

    // Bit mask of a notification value
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_MASK = 0x03;

    // Notification value: Display only
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_ONLY_DISPLAY = 0x00;
    // Notification value: Electronic sound
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_ELECTRONIC_SOUND = 0x01;
    // Notification value: Vibration
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_VIBRATION = 0x02;
    // Notification value: Vibration and electronic sound
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND = 0x03;
    // Length of the BLE setting value
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VALUE_LENGTH = 10;
    // The bit mask of vibration strength
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VIBRATION_MASK = 0x0f;
    // Vibration A
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VIBRATION_A = 0x00;
    // Vibration B
    public final static int WFS_BLE_VIBRATION_B = 0x01;
    // Vibration C
    @SuppressWarnings("unused")
    public final static int WFS_BLE_VIBRATION_C = 0x02;

    // Display time 2 sec
    public final static int WFS_BLE_ALARM_2_SECONDS = 2;
    // Display time 5 sec
    public final static int WFS_BLE_ALARM_5_SECONDS = 5;
    // Display time 10 sec
    public final static int WFS_BLE_ALARM_10_SECONDS = 10;
    // Bitmask
    @SuppressWarnings("unused")
    public final static int WFS_BLE_ALARM_MASK = 0x0f;

    /**
     * Connection parameter offsets and masks
     */
    // Connection Interval
    private final static int WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET = 5;
    /**
     * The connection interval is a 16-bit little-endian value in bytes 5 and 6. For example, bytes
     * 0x2C, 0x01 give 0x2C | (0x01 << 8) = 300.
     */
    private final static int WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT = 0;
    /**
     * BLE counts connection intervals in 1.25 ms steps, so a raw count of 240 is 240 × 1.25 = 300
     * ms.
     */
    @SuppressWarnings("unused")
    private final static float WFS_BLE_CONNECTION_INTERVAL_COLLECTION = 1.25f;
    /**
     * Java bytes are signed, so 0xC8 reads as -56. Without the 0xff mask, it would sign-extend and
     * corrupt the high byte of the combined value.
     */
    private final static int WFS_BLE_CONNECTION_INTERVAL_BIT_MASK = 0xff;
    /**
     * This is the high byte of the interval, read one index after the low byte.
     */
    private final static int WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET = 6;
    /**
     * Shifting by 8 places the byte at 6 above the byte at 5.
     */
    private final static int WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT = 8;
    // Slave latency
    private final static int WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET = 7;
    /**
     * Slave latency uses the same little-endian pair layout as the interval, in bytes 7 and 8.
     */
    private final static int WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT = 0;
    /**
     * Mask each byte before shifting, for the same sign-extension reason as the interval.
     */
    private final static int WFS_BLE_SLAVE_LATENCY_BIT_MASK = 0xff;
    /**
     * This is the high byte of the slave latency.
     */
    private final static int WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET = 8;
    /**
     * For example, bytes 0x04, 0x00 give a latency of 4.
     */
    private final static int WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT = 8;
    // Offset of the kind of connection
    private final static int WFS_BLEF_KINDS_OF_CONNECTION_OFFSET = 7;
    /**
     * Negative, so it lies outside the 0..255 range a masked byte can hold and can never collide
     * with a real connection kind.
     */
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN = -1;
    /**
     * Connection kinds are not numbered in declaration order, and the taken values are 0..14, 17,
     * 0x80, -1, -2 and -3. A new kind must avoid all of them.
     */
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_PAIRING = 0;
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT = 1;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME = 2;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION = 3;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME = 4;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_LOCATION_INDICATOR = 7;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_STW = 6;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_MISSION_LOG = 8;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_FISH_LOG = 17;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_RETURN_SETTING = 5;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_PAIRING_NOT_PARTTIME = 9;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_NOT_PARTTIME = 10;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME_NOT_PARTTIME = 11;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME_NOT_PARTTIME = 12;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_CONNECT_RELEASING_SLEEP_NOT_PARTTIME = 13;
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_CONNECT_LINK_LOSS_NOT_PARTTIME = 14;
    /**
     * As a Java byte, 0x80 reads back as -128, so a raw byte never equals this int constant. Mask
     * the byte with WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK first, which turns -128 into 128.
     */
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_AFTER_BLE_UPDATE = 0x80;

    /**
     * Like UNKNOWN and LOCATION_POINT, this code is negative, so it can only be assigned locally
     * and never decoded from a masked byte.
     */
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION_NOT_PARTTIME = -3;
    /**
     * Also negative and distinct from -1 and -3. It is unrelated to RECONNECT_LOCATION_INDICATOR,
     * which is 7.
     */
    @SuppressWarnings("unused")
    public final static int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT_LOCATION_POINT = -2;
    /**
     * Masking yields 0..255. That lets 0x80 match, and it guarantees the negative codes -1, -2 and
     * -3 can never be produced from a byte read off the watch.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK = 0xff;
    // Numerical offsets that indicate connection timing in AvailabilityFlag (Flag)
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_OFFSET = 10;

    // Availability flag bit mask
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK = 0x40;
    // Terminate requests
    @SuppressWarnings("unused")
    public final static int WFS_BLE_TERMINATE_AND_ADVERTISING_AGAIN_REQUEST = 0x03;
    /**
     * This value goes in the byte at WFS_BLE_TERMINATE_REQUEST_OFFSET (9). It is the plain
     * alternative to WFS_BLE_TERMINATE_AND_ADVERTISING_AGAIN_REQUEST (0x03).
     */
    public final static int WFS_BLE_TERMINATE_REQUEST = 0;
    // Offset of the terminate request
    public final static int WFS_BLE_TERMINATE_REQUEST_OFFSET = 9;
    // Availability flag bit mask for confirmation data
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK = 0x80;

    // Second availability flag offset
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_2_OFFSET = 4;

    // Second availability flag bit masks
    // b3: Disable MTU request，b2: Using Advertise according to iBeacon standard
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK = 0x08;
    /**
     * This bit shares byte 4 with the MTU bit (0x08). Set it with OR and clear it with AND of the
     * complement, so the other bit survives.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK = 0x04;

    // BLE functional settings offset and bitmasks
    // Numeric offset that indicates the time from connection for AvailablityFlagAutoReconnect (Flag) to automatic reconnection
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET = 17;
    // Hour bit mask
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK = 0x7f;
    // Numeric offset that indicates the time from connection for AvailablityFlagAutoReconnect (Flag) to automatic reconnection (if hour・in case of minute all features offset equal）
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET = 11;
    /**
     * The hour byte packs the enable flag (0x80) above a 7-bit hour (0x7f), so 0x85 means enabled
     * at hour 5. The legacy defaults form 5:00, while the non-legacy defaults form 0:30.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY = 5;
    /**
     * Compare the whole byte against this sentinel before masking. After masking with 0x7f it
     * becomes hour 127, and the 0x80 enable bit is also set.
     */
    @SuppressWarnings("unused")
    private final static byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_ON = (byte) 0xff;
    /**
     * 0xfe also has the 0x80 bit set, so the enable bit alone cannot tell it apart from 0xff.
     * Masked, it gives hour 126, outside 0..23.
     */
    @SuppressWarnings("unused")
    private final static byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID_OFF = (byte) 0xfe;
    /**
     * The non-legacy default hour, paired with WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT (30).
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT = 0;
    /**
     * MIN and MAX form the inclusive hour range 0..23, which fits inside the 0x7f mask.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_MIN = 0;
    /**
     * Any masked value above 23, including the 126 and 127 left by the sentinels, falls outside
     * this range.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_HOUR_MAX = 23;
    // Enabling AvailablityFlagAutoReconnect (Flag)
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK = 0x80;

    // Numeric offset (minute) indicating the time from connection to automatic reconnection in AvailablityFlagAutoReconnect (Flag)
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET = 18;
    /**
     * Each all-features offset is 6 below its normal one: hour 17→11, minute 18→12, and connecting
     * period 19→13. Minute always follows hour by one byte.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET = 12;
    /**
     * The minute uses the full byte with no flag bit, so the sentinels 0xff and 0xfe read as 255
     * and 254 after masking, both above MAX (59).
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK = 0xff;
    /**
     * Together with the legacy hour default of 5, this gives 5:00.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY = 0;
    /**
     * Check for these byte sentinels before range-checking the minute.
     */
    @SuppressWarnings("unused")
    private final static byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_ON = (byte) 0xff;
    @SuppressWarnings("unused")
    private final static byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID_OFF = (byte) 0xfe;
    /**
     * Together with the hour default of 0, this gives 0:30.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT = 30;
    /**
     * 0 is the general lower bound for minutes.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN = 0;
    /**
     * An alternative lower bound of 5 under the _EDIFICE name; the upper bound stays 59.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN_EDIFICE = 5;
    /**
     * The inclusive minute range is MIN (0 or 5) to 59.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_AUTO_RECONNECT_MINUTE_MAX = 59;

    // Value indicating connection interval parameter
    @SuppressWarnings("unused")
    private final static int WFS_BLE_CONNECTION_INTERVAL_NORMAL = 300;
    /**
     * This value equals WFS_BLE_CONNECTION_INTERVAL_NORMAL, so choosing high performance does not
     * change the interval; only the slave latency differs.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE = 300;
    /**
     * This is the only interval value here that differs from 300.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_CONNECTION_INTERVAL_SHORT = 100;

    // Value indicating slave latency parameter
    @SuppressWarnings("unused")
    private final static int WFS_BLE_SLAVE_LATENCY_NORMAL = 4;
    /**
     * Slave latency is the number of connection events the watch may skip, so 1 instead of 4 keeps
     * it answering more often.
     */
    @SuppressWarnings("unused")
    private final static int WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE = 1;

    // Connection check commands
    public static final byte WFS_CC_CHECK_FROM_WATCH = 0;
    /**
     * 0 marks a check sent by the watch and 1 marks the app's reply. Answering with 0 would look
     * like another check.
     */
    public static final byte WFS_CC_RESPONSE_FROM_APP = 1;

    // Command status results
    public static final byte WFS_CS_RESULT_FAIL = 1;
    /**
     * Success is 0 and failure is 1, so the byte must not be read as a boolean where non-zero
     * means true.
     */
    public static final byte WFS_CS_RESULT_SUCCESS = 0;

    // Time adjustment commands
    public static final byte WFS_CTM_COMMAND_CHECK = 1;
    /**
     * These commands are declared alphabetically, not by value. Values 0..7 are each used exactly
     * once, so a new command needs 8 or higher.
     */
    public static final byte WFS_CTM_COMMAND_FAIL = 5;
    public static final byte WFS_CTM_COMMAND_FORCED_TIME_ADJUST_FROM_APP = 6;
    /**
     * NOT_NEED_CHANGE (4) and FAIL (5) sit between the write steps and the app-initiated requests
     * FORCED (6) and OS (7).
     */
    public static final byte WFS_CTM_COMMAND_NOT_NEED_CHANGE = 4;
    public static final byte WFS_CTM_COMMAND_OS_TIME_ADJUST_REQUEST_FROM_APP = 7;
    /**
     * PREPARE is 0, the lowest value, followed numerically by CHECK (1), WRITE (2) and
     * UPDATE_CONNECTION_INTERVAL (3).
     */
    public static final byte WFS_CTM_COMMAND_PREPARE = 0;
    public static final byte WFS_CTM_COMMAND_UPDATE_CONNECTION_INTERVAL = 3;
    public static final byte WFS_CTM_COMMAND_WRITE = 2;

    // Offset of how citycode and DST setting information is related in the number of characteristic values
    @SuppressWarnings("unused")
    public final static int WFS_DF_OFFSET_CITYCODE = 0;

    // Offset of how DST setting information is related in the number of characteristic values
    @SuppressWarnings("unused")
    public final static int WFS_DF_OFFSET_DST_OF_CITY = 4;

    // Offset of how the time difference setting information related in the number of characteristic values
    @SuppressWarnings("unused")
    public final static int WFS_DF_OFFSET_TIMEZONE = 3;

    // The size of how CityCode setting information related in the number of characteristic values
    @SuppressWarnings("unused")
    public final static int WFS_DF_SIZE_OF_CITYCODE = 3;

    // The size of how setting related to characteristic values
    public final static int WFS_DF_VALUE_LENGTH = 17;

    // Non-acquisition time zone value
    public final static int WFS_DF_TIMEZONE_UNKNOWN = -128;

    /**
     * String constant; match it with equals(), since == compares references.
     */
    @SuppressWarnings("unused")
    public final static String DKC_NAP = "NAP";
    // 未取得 (Not acquired) City
    public final static String DKC_NOT_FOUND = "Not Found";

    // City name code operation unit
    // HT
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_HT = (byte) 0x00;
    // WT1
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT1 = (byte) 0x01;
    // WT2
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT2 = (byte) 0x02;
    // WT3
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT3 = (byte) 0x03;
    // WT4
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT4 = (byte) 0x04;
    // WT5
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT5 = (byte) 0x05;
    // Harbor
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_HARBOR = (byte) 0x10;
    // Three-letter code HT
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_HT_THREE_LETTER_CODE = (byte) 0x06;
    // Three-letter code WT1
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT1_THREE_LETTER_CODE = (byte) 0x07;
    // Three-letter code WT2
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT2_THREE_LETTER_CODE = (byte) 0x08;
    // Three-letter code WT3
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT3_THREE_LETTER_CODE = (byte) 0x09;
    // Three-letter code WT4
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT4_THREE_LETTER_CODE = (byte) 0x0A;
    // Three-letter code WT5
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_WT5_THREE_LETTER_CODE = (byte) 0x0B;
    // Unknown
    @SuppressWarnings("unused")
    public final static byte WFS_CITY_NAME_UNIT_UNKNOWN = (byte) 0xFF;

    // Stopwatch Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_STOP_WATCH_DATA = (byte) 0x00;
    // DST Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_DST_DATA = (byte) 0x02;
    // RAM Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_RAM_DATA = (byte) 0x03;
    // RF Config Parameter
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_RF_CONFIG_PARAMETER = (byte) 0x04;
    // Google Analytics
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GOOGLE_ANALYTICS = (byte) 0x05;
    // Read Watch Setting
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_READ_WATCH_SETTING = (byte) 0x0C;
    // Write Watch Setting
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_WRITE_WATCH_SETTING = (byte) 0x0D;
    // GPS Log
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GPS_LOG = (byte) 0x0E;
    // GPS Log Header and Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GPS_LOG_HEADER_AND_HEADER = (byte) 0x0F;
    // GPS Log Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GPS_LOG_DATA = (byte) 0x10;
    // Exercise Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_EXERCISE_DATA = (byte) 0x11;
    // Course and POI
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_COURSE_AND_POI = (byte) 0x12;
    // POI Header
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_POI_HEADER = (byte) 0x13;
    // POI Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_POI_DATA = (byte) 0x14;
    // Course Header
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_COURSE_HEADER = (byte) 0x15;
    // Course Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_COURSE_DATA = (byte) 0x16;
    // Delete course and POI
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI = (byte) 0x17;
    // CEP Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_CEP_DATA = (byte) 0x18;
    // Altitude Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ALTITUDE_DATA = (byte) 0x19;
    // BLE Firm Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_BLE_FIRM_DATA = (byte) 0x1A;
    // SOTB Watch Rom Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_SOTB_WATCH_ROM_DATA = (byte) 0x1B;
    // Act Log
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ACT_LOG = (byte) 0x1C;
    // Act Log Group Header
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ACT_LOG_GROUP_HEADER = (byte) 0x1D;
    // Act Log Header
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ACT_LOG_HEADER = (byte) 0x1E;
    // Act Log Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ACT_LOG_DATA = (byte) 0x1F;
    // Act Lap Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_ACT_LAP_DATA = (byte) 0x20;
    // GPS Log Header
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GPS_LOG_HEADER = (byte) 0x21;
    // Dive Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_DIVE_DATA = (byte) 0x22;
    // Tide Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_TIDE_DATA = (byte) 0x23;
    // Fish Log Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_FISH_LOG_DATA = (byte) 0x25;
    // Fish Log Save Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_FISH_LOG_SAVE_DATA = (byte) 0x26;
    // QR Code
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_QR_CODE = (byte) 0x27;
    // DEX
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_DEX = (byte) 0x28;
    // BEIDOU LLE
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_BEIDOU_LLE = (byte) 0x29;
    // Galileo LLE
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GAILIEO_LLE = (byte) 0x2A;
    // GLONASS LLE
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GLONASS_LLE = (byte) 0x2B;
    // GPS LLE
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_GPS_LLE = (byte) 0x2C;
    // QZSS LLE
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_QZSS_LLE = (byte) 0x2D;
    // Lifelog
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_LIFELOG = (byte) 0x2E;
    // STM Watch Rom Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_STM_WATCH_ROM_DATA = (byte) 0x2F;
    // PDR Firm Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_PDR_FIRM_DATA = (byte) 0x30;
    // Swim Firm Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_SWIM_FIRM_DATA = (byte) 0x31;
    // Dive Data V2
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_DIVE_DATA_V2 = (byte) 0x38;
    // Operation Log
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_OPERATION_LOG = (byte) 0x32;

    // Start Transaction
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_START_TRANSACTION = (byte) 0x00;
    // Restart transaction
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_RESTART_TRANSACTION = (byte) 0x02;
    // Abort transaction
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_ABORT_TRANSACTION = (byte) 0x03;
    // End transaction
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_END_TRANSACTION = (byte) 0x04;
    // Request data same
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_REQUEST_FOR_SAME_DATA = (byte) 0x05;
    // Restart from sector
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_RESTART_SECTOR = (byte) 0x06;
    // Confirm sector end
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_CONFIRMATION_SECTOR_END = (byte) 0x07;
    // Confirm sector fail
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_CONFIRMATION_SECTOR_FAIL = (byte) 0x08;
    // Confirm all data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_COMMANDS_CONFIRMATION_ALL_DATA = (byte) 0x09;

    /**
     * Data Request Setting Point specific offsets and masks
     */
    // Base length offset with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    // Byte bit mask of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_BIT_MASK = 0xff;
    // First byte bit shift of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    // Second byte bit shift of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    // Third byte bit shift of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;
    // Second byte offset of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    // Third byte offset of base length with value of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;
    // Read Unit offset with value of characteristics value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
    // Read Unit byte bit mask of characteristics value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_UNIT_BIT_MASK = 0xff;
    // Read unit first byte bit shift of characteristic value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    // Read unit second byte bit shift of characteristics value
    @SuppressWarnings("unused")
    private final static int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;
    // Offset of how the first categories are related in the number of characteristic values
    private final static int WFS_DRSP_CATEGORIES_OFFSET = 1;
    // Offset of how the first commands are related in the number of characteristic values
    private final static int WFS_DRSP_COMMANDS_OFFSET = 0;
}
