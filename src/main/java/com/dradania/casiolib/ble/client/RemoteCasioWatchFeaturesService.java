package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import android.bluetooth.BluetoothGatt;
import com.dradania.casiolib.application.WatchInfo;
import android.bluetooth.BluetoothDevice;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibDBHelper;
import android.bluetooth.BluetoothGattService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log.Tag;
import java.util.Locale;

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
    public final static byte WFS_DRSP_CATEGORIES_COURSE_AND_POI = (byte) 0x12;

    // POI Header
    public final static byte WFS_DRSP_CATEGORIES_POI_HEADER = (byte) 0x13;

    // POI Data
    public final static byte WFS_DRSP_CATEGORIES_POI_DATA = (byte) 0x14;

    // Course Header
    public final static byte WFS_DRSP_CATEGORIES_COURSE_HEADER = (byte) 0x15;

    // Course Data
    public final static byte WFS_DRSP_CATEGORIES_COURSE_DATA = (byte) 0x16;

    // Delete course and POI
    public final static byte WFS_DRSP_CATEGORIES_DELETE_COURSE_AND_POI = (byte) 0x17;

    // CEP Data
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
    public final static byte WFS_DRSP_CATEGORIES_TIDE_DATA = (byte) 0x23;

    // Fish Log Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_FISH_LOG_DATA = (byte) 0x25;

    // Fish Log Save Data
    @SuppressWarnings("unused")
    public final static byte WFS_DRSP_CATEGORIES_FISH_LOG_SAVE_DATA = (byte) 0x26;

    // QR Code
    public final static byte WFS_DRSP_CATEGORIES_QR_CODE = (byte) 0x27;

    // DEX
    public final static byte WFS_DRSP_CATEGORIES_DEX = (byte) 0x28;

    // BEIDOU LLE
    public final static byte WFS_DRSP_CATEGORIES_BEIDOU_LLE = (byte) 0x29;

    // Galileo LLE
    public final static byte WFS_DRSP_CATEGORIES_GAILIEO_LLE = (byte) 0x2A;

    // GLONASS LLE
    public final static byte WFS_DRSP_CATEGORIES_GLONASS_LLE = (byte) 0x2B;

    // GPS LLE
    public final static byte WFS_DRSP_CATEGORIES_GPS_LLE = (byte) 0x2C;

    // QZSS LLE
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

    public static final byte WFS_LI_COMMAND_PRESERVATION_LOCATION = (byte) 0x00;

    public static final byte WFS_LI_COMMAND_CLEAR_LOCATION = (byte) 0x01;

    public static final byte WFS_LI_COMMAND_CALCULATES_DISTANCE_AZIMUTH = (byte) 0x02;

    public static final byte WFS_LI_RESULT_SUCCESS = (byte) 0x00;

    public static final byte WFS_LI_RESULT_FAIL_CURRENT_LOCATION = (byte) 0x01;

    /** The value which indicates failure of unknown cause. */
    public static final byte WFS_LI_RESULT_FAIL_UNKNOWN = (byte) 0x02;

    public static final byte WFS_LI_RESULT_FAIL_NO_PRESERVED_LOCATION = (byte) 0x03;

    public static final byte WFS_SDM_COMMAND_NOT_FINISH = 0x00;

    public static final byte WFS_SDM_COMMAND_FINISH = 0x01;

    public static final byte WFS_SDM_COMMAND_SEND_REQUEST_WRITE_LLS_AL = 0x02;

    public static final byte WFS_NM_COMMAND_START_BY_USER = 0x00;

    public static final byte WFS_NM_COMMAND_START_BY_WAKING_UP = 0x01;

    public static final byte WFS_NM_COMMAND_START_BY_RECEIVING_RESTARTED = 0x02;

    public static final byte WFS_NM_COMMAND_PAUSE_BY_DATA_TRANSFER = 0x10;

    public static final byte WFS_NM_COMMAND_PAUSE_BY_SETTING_OPERATION = 0x11;

    public static final byte WFS_NM_COMMAND_PAUSE_BY_ACTIVITY_MODE = 0x12;

    public static final byte WFS_NM_COMMAND_STOP_BY_SET_OFF = 0x20;

    public static final byte WFS_NM_COMMAND_READ_SETTINGS = 0x30;

    public static final byte WFS_NM_COMMAND_CHANGE_SETTINGS_BY_CHANGED_LANGUAGE = 0x31;

    public static final byte WFS_NM_COMMAND_CHANGE_SETTINGS_BY_CHANGED_NOTIFICATION_PERIOD = 0x32;

    /** Bit shift value of the motor bits within the command byte. */
    private static final int WFS_HAND_SET_MOTOR_BIT_SHIFT = 4;

    private static final int WFS_HAND_SET_MOTOR_BIT_MASK = 0xF0;

    private static final int WFS_HAND_SET_COUNTER_BIT_MASK = 0xFF;

    private static final int WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT = 0;

    private static final int WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT = 8;

    private static final int WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT = 16;

    private static final int WFS_HAND_SET_COMMAND_ID_BIT_MASK = 0x0F;

    /** Length of one command. */
    private static final int WFS_HAND_SET_A_COMMAND_BYTE_SIZE = 4;

    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;

    private static final int WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET = 0;

  public static final int WFS_TMR_STATE_OFFSET = 6;

  public static final int WFS_TMR_SECOND_OFFSET = 2;

  public static final int WFS_TMR_MINUTE_OFFSET = 1;

  public static final int WFS_TMR_HOUR_OFFSET = 0;

  public static final byte WFS_TMR_STATE_RESET_TMR1 = (byte) 0xFC;

  public static final byte WFS_ST_COMMAND_REQUEST_FROM_WATCH_AUTO = (byte) 0x00;

  public static final byte WFS_ST_COMMAND_REQUEST_FROM_APP_AUTO = (byte) 0x01;

  public static final byte WFS_SB_TYPE_TIMER = (byte) 0x00;

  public static final byte WFS_SB_TYPE_ALARM = (byte) 0x01;

  public static final byte WFS_SB_TYPE_AUTO_LAP = (byte) 0x02;

  public static final byte WFS_TD_UNIT_TIDE_SETTINGS = (byte) 0x02;

  public static final byte WFS_DST_TRAN_TRANSACTION_START = (byte) 0x00;

  public static final byte WFS_DST_TRAN_TRANSACTION_END = (byte) 0x01;

  public static final byte WFS_DST_TRAN_COMMAND_CONNECTION = (byte) 0x00;

  public static final byte WFS_DST_TRAN_COMMAND_WT = (byte) 0x01;

  public static final byte WFS_DST_TRAN_COMMAND_REPLACE = (byte) 0x02;

  public static final byte WFS_DST_TRAN_COMMAND_HT_DST = (byte) 0x03;

  public static final byte WFS_DST_TRAN_COMMAND_READ_WT = (byte) 0x04;

  public static final byte WFS_ML_COMMAND_NO_FUNCTION = (byte) 0x00;

  public static final byte WFS_ML_COMMAND_START = (byte) 0x01;

  public static final byte WFS_ML_COMMAND_CONTINUE = (byte) 0x02;

  public static final byte WFS_ML_COMMAND_STOP = (byte) 0x03;

  public static final byte WFS_LSRM_COMMAND_START_FROM_WATCH = (byte) 0x00;

  public static final byte WFS_LSRM_COMMAND_STOP_FROM_WATCH = (byte) 0x01;

  public static final byte WFS_LSRM_COMMAND_GPS_IS_AVAILABLE_FROM_APP = (byte) 0x03;

  public static final byte WFS_LSRM_COMMAND_GPS_IS_NOT_AVAILABLE_FROM_APP = (byte) 0x04;

  public static final byte WFS_LSRM_COMMAND_DISTANCE_NOTIFICATION_FROM_APP = (byte) 0x05;

  public static final byte WFS_LSRM_COMMAND_START_RESUME_FROM_WATCH = (byte) 0x06;

  public static final byte WFS_LSRM_COMMAND_SUSPEND_FROM_WATCH = (byte) 0x07;

  private static final int WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET = 1;

  private static final int WFS_DST_TRAN_COMMAND_OFFSET = 1;

  private static final int WFS_DST_TRAN_TRANSACTION_OFFSET = 0;

  public static final byte WFS_SB_COMMAND_START = (byte) 0x00;

  public static final byte WFS_SB_COMMAND_STOP_AT_APP = (byte) 0x02;

  private static final int WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET = 2;

  public static final byte WFS_ST_COMMAND_REQUEST_FROM_APP_USER = (byte) 0x02;

  /**
   * Copy-on-write iteration works on a snapshot, so listeners can be added or removed while others
   * are being notified.
   */
  private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
      new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

  private int mConvoyWriteType = -1;

  private final GattClientService mGattClientService;

  private final Handler mServiceHandler;

  public RemoteCasioWatchFeaturesService(BluetoothGattWrapper gattWrapper, CasioLibUtil.DeviceType deviceType,
                                         GattClientService gattClientService, Handler serviceHandler) {
    super(gattWrapper, deviceType, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
    mGattClientService = gattClientService;
    mServiceHandler = serviceHandler;
  }

  public static Handler getServiceHandler(RemoteCasioWatchFeaturesService service) {
    return service.mServiceHandler;
  }

  public void readCasioSettingForPaceGuide() {
    final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_PACE_GUIDE, (byte) 0x80);
    Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForPaceGuide() success=" + success);
    if (!success) {
      notifyOnReadWfsSettingForPaceGuide(6, null);
    }
  }

  /**
   * @param aId The value which indicate Info-Id.
   */
  public void readCasioSettingForPaceGuide(byte aId) {
    final boolean success = readCharacteristic((byte) 0x80, new byte[]{aId});
    Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForPaceGuide() aId=" + aId + ", success=" + success);
    if (!success) {
      notifyOnReadWfsSettingForPaceGuide(6, new byte[]{aId});
    }
  }

  /**
   * Reads unit 0 and, if that request was accepted, unit 1.
   */
  public void readCasioTideData() {
    boolean success;

    final byte unitTideSettings = (byte) 0x00;
    success = readCharacteristic((byte) 0x2E, new byte[]{unitTideSettings});
    Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=" + unitTideSettings + " success=" + success);
    if (!success) {
      notifyOnReadWfsTideData(6, new byte[]{0x00});
    }
    // The unit 1 read is requested only when the unit 0 read was accepted.
    if (success) {
      final byte unitHomeTideSettings = (byte) 0x01;
      success = readCharacteristic((byte) 0x2E, new byte[]{unitHomeTideSettings});
      Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=" + unitHomeTideSettings + " success=" + success);
      if (!success) {
        notifyOnReadWfsTideData(6, new byte[]{0x00});
      }
    }
  }

  /**
   * @param unit The value which indicate Unit.<br/>
   */
  public void readCasioTideData(byte unit) {
    final boolean success = readCharacteristic((byte) 0x2E, new byte[]{unit});
    Log.d(Log.Tag.BLUETOOTH, "readCasioTideData() unit=" + unit + ", success=" + success);
    if (!success) {
      notifyOnReadWfsTideData(6, new byte[]{unit});
    }
  }

  /**
   * @param grsValue The value which indicate Command.<br/>
   * @param drspValue In drspValue<br/>
   */
  public void writeCasioDataRequestSP(byte grsValue, byte drspValue) {
    byte command[] = new byte[]{grsValue, drspValue};
    final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
    if (!success) {
      notifyOnWriteWfsDataRequestSP(6);
    }
  }

  /**
   * @param grsValue The value which indicate Command.<br/>
   * @param drspValue In drspValue<br/>
   * @param drspExtensionValue In drspExtensionValue<br/>
   */
  public void writeCasioDataRequestSP(byte grsValue, byte drspValue, int drspExtensionValue) {
    // For these drsp values the 10-byte form is used, with the first extension zero and this value
    // as the second.
    if (isUseDataRequestSPFormatForGpsLog(drspValue)) {
      writeCasioDataRequestSP(grsValue, drspValue, 0, drspExtensionValue);
    } else {
      // Five bytes: command, drsp, then the extension as 24 bits, low byte first. Bits above 24
      // are dropped, so 0x0A0B0C is sent as 0C 0B 0A.
      byte[] command = new byte[5];
      Arrays.fill(command, (byte) 0);
      command[0] = grsValue;
      command[1] = drspValue;
      command[2] = (byte) (drspExtensionValue & 0xFF);
      command[3] = (byte) (drspExtensionValue >>> 8 & 0xFF);
      command[4] = (byte) (drspExtensionValue >>> 16 & 0xFF);
      final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
      if (!success) {
        notifyOnWriteWfsDataRequestSP(6);
      }
    }
  }

  /**
   * @param grsValue The value which indicates Command.<br/>
   * @param drspValue In drspValue<br/>
   * @param drspExtension1Value In drspExtension1Value<br/>
   * @param drspExtension2Value In drspExtension2Value<br/>
   */
  public void writeCasioDataRequestSP(byte grsValue, byte drspValue, int drspExtension1Value, int drspExtension2Value) {
    // Ten bytes: command, drsp, then both extensions as full 32-bit values, low byte first.
    byte[] command = new byte[10];
    Arrays.fill(command, (byte) 0);
    command[0] = grsValue;
    command[1] = drspValue;
    command[2] = (byte) (drspExtension1Value & 0xFF);
    command[3] = (byte) (drspExtension1Value >>> 8 & 0xFF);
    command[4] = (byte) (drspExtension1Value >>> 16 & 0xFF);
    command[5] = (byte) (drspExtension1Value >>> 24 & 0xFF);
    command[6] = (byte) (drspExtension2Value & 0xFF);
    command[7] = (byte) (drspExtension2Value >>> 8 & 0xFF);
    command[8] = (byte) (drspExtension2Value >>> 16 & 0xFF);
    command[9] = (byte) (drspExtension2Value >>> 24 & 0xFF);
    final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
    if (!success) {
      notifyOnWriteWfsDataRequestSP(6);
    }
  }

  /**
   * Packs up to four hand set commands: a length byte, then per command the id (low 4 bits)
   * and motor (high 4 bits), followed by a 24-bit little-endian counter.
   * @param value The value which indicate Command.<br/>
   */
  public void writeCasioSettingForHandSet(List<HandSetCommand> value) {
    // Null, empty or more than four commands are rejected with the same failure notification as a
    // refused write.
    if (value == null || (value.size() == 0) || (value.size() > 4)) {
      Log.w(Log.Tag.BLUETOOTH, "Invalid Hand Set commands. " + value);
      notifyOnWriteWfsSettingForHandSet(6);
      return;
    }
    final int commandByteSize = value.size() * WFS_HAND_SET_A_COMMAND_BYTE_SIZE;
    byte[] command = new byte[1 + commandByteSize];
    // The first byte is the payload length in bytes, not the number of commands. Three commands
    // give 12 here and a 13-byte array.
    command[0] = (byte) commandByteSize;
    int position = 1;
    for (HandSetCommand commandItem : value) {
      int id = commandItem.getCommandId();
      int motor = commandItem.getMotor();
      int pulse = commandItem.getCounter();
      // The id goes in the low nibble and the motor in the high nibble, each cut to 4 bits. Id 2
      // with motor 3 gives 0x32.
      command[position] = (byte) ((id & WFS_HAND_SET_COMMAND_ID_BIT_MASK) | ((motor << WFS_HAND_SET_MOTOR_BIT_SHIFT) & WFS_HAND_SET_MOTOR_BIT_MASK));
      // The counter is sent as 24 bits, low byte first, and bits above 24 are dropped. 0x012345
      // becomes 45 23 01.
      command[position + 1] = (byte) ((pulse >>> WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
      command[position + 2] = (byte) ((pulse >>> WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
      command[position + 3] = (byte) ((pulse >>> WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);

      position += WFS_HAND_SET_A_COMMAND_BYTE_SIZE;
    }
    writeCasioSettingForHandSet(command);
  }

  /**
   * @param value The value which indicate Command.<br/>
   */
  public void writeCasioSettingForHandSet(byte[] value) {
    final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 0x1A);
    Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForHandSet() success=" + success);
    if (!success) {
      notifyOnWriteWfsSettingForHandSet(6);
    }
  }

  /**
   * @param unit The value which indicate Unit.<br/>
   * @param value The value which indicate Command.<br/>
   */
  public void writeCasioTideData(byte unit, byte[] value) {
    // value must not be null. The unit byte is prepended, so the frame is one byte longer than
    // value.
    byte[] command = new byte[value.length + 1];
    command[0] = unit;
    System.arraycopy(value, 0, command, 1, value.length);
    final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_TIDE_DATA, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 0x2E);
    Log.d(Log.Tag.BLUETOOTH, "writeCasioTideData() unit=" + unit + ", success=" + success);
    if (!success) {
      notifyOnWriteWfsTideData(6, new byte[]{unit});
    }
  }

  /**
   * Writes the first 16 bytes as unit 0 and, if that request was accepted, the rest as unit 1.
   * @param value In value
   */
  public void writeCasioTideData(byte[] value) {
    // More than 16 bytes are required so that the unit 1 frame carries at least one byte. Exactly
    // 16 is rejected.
    if (value == null || value.length <= 16) {
      Log.w(Log.Tag.BLUETOOTH, "writeCasioTideData() invalid value=" + CasioLibUtil.toHexString(value));
      notifyOnWriteWfsTideData(6, new byte[]{0x00});
      return;
    }
    boolean success;
    final byte unitTideSettings = (byte) 0x00;
    byte[] home = new byte[17];
    home[0] = unitTideSettings;
    // The first 16 bytes go to unit 0 in a 17-byte frame.
    System.arraycopy(value, 0, home, 1, 16);
    success = writeCharacteristic(BleConstants.GattUuid.CASIO_TIDE_DATA, home, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 0x2E);
    Log.d(Log.Tag.BLUETOOTH, "writeCasioTideData() unit=" + unitTideSettings + " success=" + success);
    if (!success) {
      notifyOnWriteWfsTideData(6, new byte[]{0x00});
    }
    // Unit 1 is written only when the unit 0 request was accepted.
    if (success) {
      final byte unitHomeTideSettings = (byte) 0x01;
      // This frame holds one unit byte plus everything past the first 16 bytes. A 20-byte value
      // gives a 5-byte frame carrying bytes 16 to 19.
      byte[] target = new byte[value.length - 15];
      target[0] = unitHomeTideSettings;
      System.arraycopy(value, 16, target, 1, value.length - 16);
      success = writeCharacteristic(BleConstants.GattUuid.CASIO_TIDE_DATA, target, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 0x2E);
      Log.d(Log.Tag.BLUETOOTH, "writeCasioTideData() unit=" + unitHomeTideSettings + " success=" + success);
      if (!success) {
        notifyOnWriteWfsTideData(6, new byte[]{0x00});
      }
    }
  }

  /**
   * Encodes up to eight counts as 4-byte little-endian values.
   * @param value The value which indicate Pulse Count.<br/>
   */
  public static byte[] getRewriteStepCountDataValue(List<Integer> value) {
    final int maxAltimeterCount = 8;
    byte[] result = new byte[maxAltimeterCount * WFS_HAND_SET_A_COMMAND_BYTE_SIZE];
    // Fewer than eight counts leave the remaining entries zero, and counts past the eighth are
    // ignored, so the result is always 32 bytes.
    for (int i = 0; i < value.size() && i < maxAltimeterCount; i++) {
      // 99999 needs only 17 bits, so the top byte is always zero. 100000 clamps to 99999 and is
      // written as 9F 86 01 00.
      int count = Math.min(Math.max(0, value.get(i)), 99999);  // clamp to 0..99999
      result[i * WFS_HAND_SET_A_COMMAND_BYTE_SIZE + 0] = (byte) (count & 0xFF);
      result[i * WFS_HAND_SET_A_COMMAND_BYTE_SIZE + 1] = (byte) ((count >>> 8) & 0xFF);
      result[i * WFS_HAND_SET_A_COMMAND_BYTE_SIZE + 2] = (byte) ((count >>> 16) & 0xFF);
      result[i * WFS_HAND_SET_A_COMMAND_BYTE_SIZE + 3] = (byte) ((count >>> 24) & 0xFF);
    }
    return result;
  }

  /**
   * Shifts the eight 4-byte entries by the given count; vacated entries stay zero.
   * @param value In value
   * @param shift In shift
   */
  public static byte[] getRewriteStepCountDataValue(byte[] value, int shift) {
    final int maxAltimeterCount = 8;
    byte[] result = new byte[maxAltimeterCount * WFS_HAND_SET_A_COMMAND_BYTE_SIZE];
    for (int i = 0; i < maxAltimeterCount; i++) {
      // A positive shift moves entries to higher indexes and a negative one to lower. With shift
      // 1, entry 0 moves to slot 1, the old entry 7 is dropped and slot 0 stays zero. Each copied
      // source entry must lie within value, or arraycopy throws.
      final int valueIndex = i - shift;
      if (0 <= valueIndex && valueIndex < maxAltimeterCount) {
        System.arraycopy(value, valueIndex * WFS_HAND_SET_A_COMMAND_BYTE_SIZE, result, i * WFS_HAND_SET_A_COMMAND_BYTE_SIZE, WFS_HAND_SET_A_COMMAND_BYTE_SIZE);
      }
    }
    return result;
  }

  public static byte[] createCorrectSensorValueForAltimeter(final byte sensorCommand, int value) {
    final int minimum = -17895698;   // min
    final int maximum = 32767;  // max
    if (value > maximum) {
      value = maximum;
    } else if (value < minimum) {
      value = minimum;
    }
    // After clamping, only the low 16 bits are sent, low byte first, behind a fixed 0x01. 300
    // gives {sensorCommand, 0x01, 0x2C, 0x01}.
    return new byte[]{sensorCommand, (byte) 0x01, (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
  }

  /**
   * @param time time zone offset in 15-minute units
   */
  public static String getTimeZone(int time) {
    // The value is passed on as time * 15, so 36 becomes 540.
    return CasioLibUtil.getTimeZone(time * 15);
  }

  /**
   * @return the time zone offset of the given id in 15-minute units
   */
  public static int getTimeZone(String id) {
    // Integer division drops the remainder toward zero: 345 gives 23 and -345 gives -23.
    return CasioLibUtil.getTimeZone(id) / 15;
  }

  public static void replaceBLEAutoReconnectHourIfInvalid(byte[] value, CasioLibUtil.DeviceType type) {
    replaceBLEAutoReconnectHourIfInvalid(value, type, false);
  }

  /**
   * Replaces an invalid hour (-1 or -2) with the default; -1 also enables and -2 disables auto reconnect.
   */
  public static void replaceBLEAutoReconnectHourIfInvalid(byte[] value, CasioLibUtil.DeviceType type, boolean forceReplace) {
    final int hourOffset = getBleAutoReconnectHourOffset(type);
    // Arrays too short to hold the hour are left untouched.
    if (value.length > hourOffset) {
      byte hour = value[hourOffset];
      // A forced replace resets the hour even when it is valid. The enable flag then changes only
      // if the hour was -1 or -2.
      if (hour == -1 || forceReplace) {
        setBLEAutoReconnectHour(value, getBLEAutoReconnectHourDefault(type), type);
        if (hour == -1) {
          setBLEAutoReconnectEnable(value, true, type);
        } else if (hour == -2) {
          setBLEAutoReconnectEnable(value, false, type);
        }
      } else if (hour == -2) {
        setBLEAutoReconnectHour(value, getBLEAutoReconnectHourDefault(type), type);
        setBLEAutoReconnectEnable(value, false, type);
      }
    }
  }

  public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] value, CasioLibUtil.DeviceType type) {
    replaceBLEAutoReconnectMinuteIfInvalid(value, type, false);
  }

  public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] value, CasioLibUtil.DeviceType type, boolean forceReplace) {
    final int minuteOffset = getBleAutoReconnectMinuteOffset(type);
    if (value.length > minuteOffset) {
      byte minute = value[minuteOffset];
      // Unlike the hour, the minute replacement never touches the enable flag.
      if (minute == -1 || minute == -2 || forceReplace) {
        setBLEAutoReconnectMinute(value, getBLEAutoReconnectMinuteDefault(type), type);
      }
    }
  }

  private static int checkBLEAlarmValue(int value) {
    // Only 2, 5 and 10 are accepted; anything else becomes 2.
    if (value != 2 && value != 5 && value != 10) {
      return 2;
    }
    return value;
  }

  private static int checkBLEAlertValue(int value) {
    return value != 0 && value != 1 && value != 2 && value != 3 ? 0 : value;
  }

  private static int checkBLEVibrationValue(int value) {
    return value != 0 && value != 1 && value != 2 ? 0 : value;
  }

  /**
   * Spreads the device's time adjustment count evenly over one day, starting at the given minute.
   */
  public static int[] getAllAutoConnectTime(CasioLibUtil.DeviceType type, int firstTime) {
    if (type == null) {
      // Without a device type only the given start time is returned.
      return new int[]{firstTime};
    }
    final int count = type.getTimeAdjustmentCount();
    int[] times = new int[count];
    final int minutesPerDay = (int) TimeUnit.DAYS.toMinutes(1L);
    // count must be positive, or this division throws. With count 4 and firstTime 300 the interval
    // is 360 and the times are 300, 660, 1020 and 1380.
    final int interval = minutesPerDay / count;
    for (int i = 0; i < count; i++) {
      // The modulo wraps past the end of the day: count 2 with firstTime 1200 gives 1200 and 480.
      times[i] = (interval * i + firstTime) % minutesPerDay;
    }
    return times;
  }

  public static void getAlmToAlarmInfo(byte[] value, AlarmInfo info, int index) {
    final int offset = getSettingForAlmAlarmOffset(index);
    final byte flags = value[offset];
    // Bit 0x40 turns the alarm on and bit 0x20 then picks one-time over daily. 0x20 is ignored
    // while 0x40 is clear.
    if ((flags & 0x40) == 0x40) {
      if ((flags & 0x20) == 0x20) {
        info.setCondition(AlarmInfo.Condition.ONETIME);
      } else {
        info.setCondition(AlarmInfo.Condition.DAILY);
      }
    } else {
      info.setCondition(AlarmInfo.Condition.OFF);
    }
    // Hour and minute sit at offset + 2 and offset + 3; offset + 1 is not read.
    info.setHour(value[offset + 2]);
    info.setMinute(value[offset + 3]);
  }

  /**
   * Returns the stored 20-character app id, creating and storing a new random one if none is valid.
   */
  public static String getAppInfoAppId(Context context) {
    String appId = CasioLibPrefs.getAppInfoAppId(context);
    // Any stored id of exactly 20 characters is reused as is, and its contents are not checked.
    if (appId != null && appId.length() == 20) {
      return appId;
    }
    StringBuilder builder = new StringBuilder(20);
    byte[] randomBytes = new byte[10];
    new Random().nextBytes(randomBytes);
    for (int i = 0; i < 10; i++) {
      byte b = randomBytes[i];
      // Masking after the shift strips sign extension, so byte -1 gives "ff". Ten bytes give
      // twenty lowercase hex digits.
      builder.append(Integer.toHexString(b >> 4 & 0xF));
      builder.append(Integer.toHexString(b & 0xF));
    }
    String newAppId = builder.toString();
    CasioLibPrefs.setAppInfoAppId(context, newAppId);
    return newAppId;
  }

  public static int getBLEAlertForAlarm(byte[] value) {
    if (value.length >= 10) {
      // The alarm setting is the high nibble of byte 3. Arrays shorter than 10 bytes return 0
      // without this check.
      return checkBLEAlarmValue(value[3] >> 4 & 0xF);
    }
    return 0;
  }

  public static int getBLEAlertForCalendar(byte[] value) {
    if (value.length >= 10) {
      return checkBLEAlertValue(value[1] >> 6 & 0x3);
    }
    return 0;
  }

  public static int getBLEAlertForCall(byte[] value) {
    if (value.length >= 10) {
      return checkBLEAlertValue(value[0] >> 6 & 0x3);
    }
    return 0;
  }

  public static int getBLEAlertForMail(byte[] value) {
    if (value.length >= 10) {
      return checkBLEAlertValue(value[0] >> 2 & 0x3);
    }
    return 0;
  }

  public static int getBLEAlertForOthers(byte[] value) {
    if (value.length >= 10) {
      return checkBLEAlertValue(value[0] & 0x3);
    }
    return 0;
  }

  public static int getBLEAlertForSNS(byte[] value) {
    if (value.length >= 10) {
      return checkBLEAlertValue(value[2] >> 4 & 0x3);
    }
    return 0;
  }

  public static int getBLEAlertForVibration(byte[] value) {
    if (value.length >= 10) {
      return checkBLEVibrationValue(value[3] & 0xF);
    }
    return 0;
  }

  public static int getBLEAutoReconnectHour(byte[] value, CasioLibUtil.DeviceType type) {
    final int hourDefault = getBLEAutoReconnectHourDefault(type);
    final int hourOffset = getBleAutoReconnectHourOffset(type);
    if (value.length > hourOffset) {
      // The top bit is masked off before the range check, so 0x85 reads as 5. Results from 24 to
      // 127, including a stored -1, fall back to the default.
      int hour = value[hourOffset] & 0x7F;
      if (hour >= 0 && hour <= 23) {
        return hour;
      }
    }
    return hourDefault;
  }

    public static enum NotificationManagerLanguageSetting1 {
        NOT_ARABIC(0),
        ARABIC_FROM_THE_RIGHT(1),
        ARABIC_FROM_THE_LEFT(2);

        private int mIntValue;

        NotificationManagerLanguageSetting1(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() { return mIntValue; }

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
    }

    public static enum NotificationManagerLanguageSetting2 {
        SIMPLIFIED_CHINESE_CHARACTERS(0),
        TRADITIONAL_CHINESE_CHARACTERS(1),
        JIS_CHINESE_CHARACTERS(2),
        KS_CHINESE_CHARACTERS(3);

        private int mIntValue;

        NotificationManagerLanguageSetting2(int intValue) {
            mIntValue = intValue;
        }

        public int getIntValue() { return mIntValue; }

        public static NotificationManagerLanguageSetting2 getValueFrom(final int value) {
            for (NotificationManagerLanguageSetting2 setting : NotificationManagerLanguageSetting2.values()) {
                if (setting.getIntValue() == value) {
                    return setting;
                }
            }
            return null;
        }
    }

    public enum NotificationManagerTurningSetting {
        OFF,
        ENABLE,
        DISABLE_DURING_ACTIVITY;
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

    public static int getBasic2ndCityCode(final byte[] basic2ndCity) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (basic2ndCity != null && basic2ndCity.length >= MINIMUM_LENGTH) {
            final int byteLength = 7;
            // Little-endian 16-bit value in bytes 7-8. For example, 0x34 then 0x12 gives 0x1234 =
            // 4660. All three Basic2ndCity getters require at least 11 bytes.
            result = ((basic2ndCity[byteLength + 1] & 255) << 8) | (basic2ndCity[byteLength] & 255);
        }
        return result;
    }

    public static int getBasic2ndCityDstOffset(final byte[] basic2ndCity) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (basic2ndCity != null && basic2ndCity.length >= MINIMUM_LENGTH) {
            final int byteLength = 8;
            result = basic2ndCity[byteLength + 1] & 255;
        }
        return result;
    }

    public static int getBasic2ndCityTimeZone(final byte[] basic2ndCity) {
        final int MINIMUM_LENGTH = 11;
        int result = 0;
        if (basic2ndCity != null && basic2ndCity.length >= MINIMUM_LENGTH) {
            final int byteLength = 9;
            // Unlike the DST offset, this byte is not masked, so it is returned signed. For
            // example, 0xF8 yields -8.
            result = basic2ndCity[byteLength + 1];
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

    public static String getDstFlagCityCode(final byte[] dstFlag) {
        final int minimumLength = 17;
        // dstFlag must not be null. The city code is the first 3 bytes, and shorter data gives an
        // empty string.
        if (dstFlag.length >= minimumLength) {
            byte[] cityCode = new byte[3];
            for (int index = 0; index < cityCode.length; index++) {
                cityCode[index] = dstFlag[index];
            }
            return CasioLibUtil.toString(cityCode);
        }
        return new String();
    }

    public static boolean getDstFlagSummerTime(final byte[] dstFlag, final int timeFlags) {
        final int minimumLength = 17;
        if (dstFlag.length >= minimumLength) {
            final int offset = 4;
            final int byteOffset = offset + (timeFlags / 8);
            final int bitOfOffset = (0x01 << (timeFlags % 8));

            // The bit index is split across bytes starting at byte 4. For example, timeFlags 10
            // reads byte 5, bit 2 (0x04). With a 17-byte array, timeFlags must stay within 0..95
            // or the index runs past the end.
            if ((dstFlag[byteOffset] & bitOfOffset) != 0) {
                return true;
            }
        }
        return false;
    }

    public static int getDstFlagTimeZone(final byte[] dstFlag) {
        final int minimumLength = 17;
        if (dstFlag.length >= minimumLength) {
            final int byteOffset = 3;
            byte timeZone = dstFlag[byteOffset];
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

    private void notifyOnReadWfsActivityFace(int aStatus, byte[] aValue) {
        // Like most notify methods here, this one forwards status and value unchanged, with no
        // null or length check. Each listener must handle a failed status or a null or short value
        // itself. All listeners receive the same array instance, so one that changes it changes it
        // for the others.
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityFace(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivityItem(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityItem(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivityList(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityList(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivitySettings(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivitySettings(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivityWidgetList(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityWidgetList(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsAdvertiseParameterManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadAdvertiseParameterManager(aStatus, aValue);
        }
    }

    /**
     * Only a flag reaches listeners here; no bytes are forwarded.
     */
    private void notifyOnReadWfsAppInformation(int aStatus, boolean aIsInformationAvailable) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadAppInformation(aStatus, aIsInformationAvailable);
        }
    }

    private void notifyOnReadWfsBLEFeatures(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadBLEFeatures(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCityName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCityName(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsConnectionParameterManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadConnectionParameterManager(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCorrectSensor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCorrectSensor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCountDownAlarmName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCountDownAlarmName(aStatus, aValue);
        }
    }

    /**
     * Passes on only the first byte, as a signed value from -128 to 127. A null or empty value
     * gives -1, which cannot be told apart from a real first byte of 0xFF.
     */
    private void notifyOnReadWfsCurrentTimeManager(int aStatus, byte[] aValue) {
        byte offsetToUtcSecond = -1;

        if (aValue != null) {
            if (aValue.length > 0) {
                offsetToUtcSecond = aValue[0];
            }
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCurrentTimeManager(aStatus, offsetToUtcSecond);
        }
    }

    /**
     * Receives already separated name and flag values rather than raw bytes. Any decoding happens
     * before this method is called.
     */
    private void notifyOnReadWfsDestinationOfKeyCommander(int aStatus, String aName, boolean aEnabled) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDestinationOfKeyCommander(aStatus, aName, aEnabled);
        }
    }

    private void notifyOnReadWfsDstFlag(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstFlag(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsDstSetting(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstSetting(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsDstWatchState(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstWatchState(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsFormAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadFormAlert(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsKisyuDataInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadKisyuDataInformation(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsLocationAndRadioInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadLocationAndRadioInformation(aStatus, aValue);
        }
    }

    /**
     * Passes on only the first byte, widened to an unsigned int from 0 to 255. For example, 0xC8
     * becomes 200. Because of the mask, -1 can only mean the value was null or empty.
     */
    private void notifyOnReadWfsLocationIndicator(int aStatus, byte[] aValue) {
        int value = -1;

        if (aValue != null) {
            if (aValue.length > 0) {
                value = aValue[0] & 0xFF;
            }
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadLocationIndicator(aStatus, value);
        }
    }

    private void notifyOnReadWfsMissionLog(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadMissionLog(aStatus, aValue);
        }
    }

    /**
     * Only a successful read with a non-null value is written to the display cache. A failed read
     * leaves any earlier cached module id in place, yet listeners are still called with the failed
     * status.
     */
    private void notifyOnReadWfsModuleId(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            // The cache is written and handed back to the GATT client service before any listener
            // runs. Moving this below the loop would let listeners act before the display cache
            // changes.
            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MODULE_ID, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadModuleId(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsNordicBleFwUpdateInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadNordicBleFwUpdateInformation(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsNotificationManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadNotificationManager(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsOperationLog(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadOperationLog(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsPhysicalSettings(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadPhysicalSettings(aStatus, aValue);
        }
    }

    /**
     * Same rule as the module id: only a successful, non-null read updates the display cache, and
     * that happens before listeners are called. Listeners are called on failure too.
     */
    private void notifyOnReadWfsQxCode(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_QX_CODE, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadQxCode(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsReminderName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadReminderName(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSTWControl(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSTWControl(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForALM(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForALM(aStatus, aValue);
        }
    }

    /**
     * The extended flag is passed through untouched. This method does not check it against the
     * length of aValue.
     */
    private void notifyOnReadWfsSettingForBLE(int aStatus, byte[] aValue, boolean aExtended) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForBLE(aStatus, aValue, aExtended);
        }
    }

    private void notifyOnReadWfsSettingForBasic(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForBasic(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForCountDownAlarm(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForCountDownAlarm(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForCustomAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForCustomAlert(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForExercise(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForExercise(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForFish(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForFish(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForHeartRateMonitor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForHeartRateMonitor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForHeartRateZone(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForHeartRateZone(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMTRunModeFace(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMTRunModeFace(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMTSetting(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMTSetting(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMarkingNaviPoint(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMarkingNaviPoint(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize2(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize2(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize3(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize3(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForNotificationMethod(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForNotificationMethod(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForPaceGuide(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForPaceGuide(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForProgramTMR(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForProgramTMR(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForReminder(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForReminder(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForRunMeasurement(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForRunMeasurement(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForRunModeFace(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForRunModeFace(aStatus, aValue);
        }
    }

    /**
     * The id is passed through untouched next to the raw value. This method neither range-checks
     * it nor matches it against the bytes.
     */
    private void notifyOnReadWfsSettingForSTW(int aStatus, int aId, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTW(aStatus, aId, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWConnectionParameter(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWConnectionParameter(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetLastTime(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWTargetLastTime(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetTime(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWTargetTime(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSensor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSensor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForTMR(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForTMR(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForTargetValue(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForTargetValue(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForUserProfile(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForUserProfile(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSmartAlarm(int aStatus, byte[] aValue) {
        // Logs the status once per read and once more for each listener called. If nothing is
        // registered, only the first line appears.
        Log.d(Log.Tag.BLUETOOTH, "notifyOnReadWfsSmartAlarm() aStatus=" + aStatus);

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            Log.d(Log.Tag.BLUETOOTH, "notifyOnReadWfsSmartAlarm() => onReadSmartAlarm");
            l.onReadSmartAlarm(aStatus, aValue);
        }
    }

    /**
     * Splits a tide-data read into a type byte and content. A null or empty value gives type -1
     * and an empty array. A value of 1 to 19 bytes takes its first byte as the type. A value of 20
     * bytes or more keeps type 0x00 and passes every byte on as content. Listeners never receive
     * null content from here.
     */
    private void notifyOnReadWfsTideData(int aStatus, byte[] aValue) {
        byte type = 0x00;

        if (aValue != null) {
            if (aValue.length >= 1) {
                // Only values shorter than 20 bytes carry a leading type byte. A 20-byte value is
                // passed on whole with type 0x00, even if its first byte is not zero.
                if (aValue.length < 20) {
                    // first byte holds the type
                    type = aValue[0];
                }
            } else {
                // invalid length
                type = -1;
            }
        } else {
            // invalid value
            type = -1;
        }

        byte[] content = null;

        // Because type is a signed byte, a leading 0xFF in a short value also reads as -1. It is
        // then reported the same as missing data, with empty content. For example, {0xFF, 0x01}
        // gives type -1 and content {}.
        if (type == -1) {
            content = new byte[0];
        } else if (type == 0x00) {
            content = aValue;
        } else { // strip the type byte
            // This branch is reached only when aValue is non-null with 1 to 19 bytes, so the
            // length is at least 0. For example, {0x02, 0x10, 0x20} gives type 2 and content
            // {0x10, 0x20}. A one-byte {0x03} gives type 3 and an empty array.
            content = new byte[aValue.length -1];
            System.arraycopy(aValue, 1/*offset*/, content, 0/*offset*/, content.length);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTideData(aStatus, type, content);
        }
    }

    private void notifyOnReadWfsTimerName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTimerName(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsTrainingAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTrainingAlert(aStatus, aValue);
        }
    }

    /**
     * Same rule as the module id: only a successful, non-null read updates the display cache, and
     * that happens before listeners are called. Listeners are called on failure too.
     */
    private void notifyOnReadWfsVersionInformation(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadVersionInformation(aStatus, aValue);
        }
    }

    /**
     * The value array is forwarded as given, with no copy and no null check. Every listener gets
     * the same reference, so a listener that changes it changes what later listeners see.
     */
    private void notifyOnReadWfsWatchCondition(final int status, final byte[] value) {
        // Delivery runs over a copy of the list, so a listener added or removed during a callback
        // takes effect only from the next notification. If a listener throws, the remaining
        // listeners are skipped and the exception reaches the caller. Every notify method in this
        // class repeats this pattern.
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchCondition(status, value);
        }
    }

    /**
     * The same reference goes to every listener, and it may be null.
     */
    private void notifyOnReadWfsWatchFace(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchFace(status, value);
        }
    }

    /**
     * The string is forwarded as is, so null or empty values reach listeners unchanged.
     */
    private void notifyOnReadWfsWatchName(final int status, final String value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchName(status, value);
        }
    }

    /**
     * The same reference goes to every listener, and it may be null.
     */
    private void notifyOnReadWfsWidgetList(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWidgetList(status, value);
        }
    }

    /**
     * This calls onWriteDestinationOfKeyCommanderCcc. notifyOnWriteWfsDestinationOfKeyCommander
     * calls a different listener method, so the two events reach different handlers.
     */
    private void notifyOnWriteDestinationOfKeyCommanderCcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommanderCcc(status, value);
        }
    }

    /**
     * Status-only notification; no payload is passed to listeners.
     */
    private void notifyOnWriteLocationServiceForRunMode(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationServiceForRunMode(status);
        }
    }

    private void notifyOnWriteWfsActivityFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityFace(status);
        }
    }

    private void notifyOnWriteWfsActivityItem(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityItem(status);
        }
    }

    private void notifyOnWriteWfsActivityList(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityList(status);
        }
    }

    private void notifyOnWriteWfsActivitySettings(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivitySettings(status);
        }
    }

    private void notifyOnWriteWfsActivityWidgetList(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityWidgetList(status);
        }
    }

    private void notifyOnWriteWfsAdvertiseParameterManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAdvertiseParameterManager(status);
        }
    }

    /**
     * Null, empty and one-byte values all reach listeners as an empty array, never null. For
     * example, {0x01, 0x02, 0x03} is delivered as {0x02, 0x03}.
     */
    private void notifyOnWriteWfsAllFeatures(final int status, final byte[] value) {
        // Listeners get the written value without its leading byte.
        final byte[] writtenValue = ((value != null) && (value.length > 0)) ? Arrays.copyOfRange(value, 1, value.length) : new byte[0];
        // One trimmed copy is shared by all listeners. Changes a listener makes affect later
        // listeners, but not the caller's array.
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeatures(status, writtenValue);
        }
    }

    /**
     * Status-only; the Ccc write carries no value to listeners, unlike the boolean-carrying Ccc
     * notifications for BLE, HandSet and DestinationOfKeyCommander.
     */
    private void notifyOnWriteWfsAllFeaturesCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeaturesCcc(status);
        }
    }

    private void notifyOnWriteWfsAppInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAppInformation(status);
        }
    }

    /**
     * (byte) 0xff is -1 as a Java byte. A listener that compares the result with the int literal
     * 0xff (255) never matches, so it has to compare with (byte) 0xff. A written first byte of
     * 0xff cannot be told apart from a missing value. For example, {0x07, 0x41} is delivered as
     * 0x07 and the later bytes are dropped.
     */
    private void notifyOnWriteWfsCityName(final int status, final byte[] value) {
        // First byte of the written value, or 0xff when there is none.
        final byte writtenValue = ((value != null) && (value.length >= 1)) ? value[0] : (byte) 0xff;
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCityName(status, writtenValue);
        }
    }

    private void notifyOnWriteWfsConnectionCheck(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConnectionCheck(status);
        }
    }

    private void notifyOnWriteWfsConnectionParameterManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConnectionParameterManager(status);
        }
    }

    private void notifyOnWriteWfsConvoy(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoy(status);
        }
    }

    private void notifyOnWriteWfsConvoyCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoyCcc(status);
        }
    }

    /**
     * The value is forwarded untrimmed and uncopied, the same way as the read notifications.
     */
    private void notifyOnWriteWfsCorrectSensor(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCorrectSensor(status, value);
        }
    }

    private void notifyOnWriteWfsCountDownAlarmName(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCountDownAlarmName(status);
        }
    }

    private void notifyOnWriteWfsCurrentTimeManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCurrentTimeManager(status);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSP(status);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSPCcc(status);
        }
    }

    /**
     * This is the non-Ccc counterpart of notifyOnWriteDestinationOfKeyCommanderCcc. The boolean is
     * forwarded unchanged.
     */
    private void notifyOnWriteWfsDestinationOfKeyCommander(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommander(status, value);
        }
    }

    private void notifyOnWriteWfsDstFlag(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstFlag(status);
        }
    }

    private void notifyOnWriteWfsDstSetting(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstSetting(status);
        }
    }

    private void notifyOnWriteWfsDstTransaction(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstTransaction(status);
        }
    }

    private void notifyOnWriteWfsDstWatchState(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstWatchState(status);
        }
    }

    private void notifyOnWriteWfsFormAlert(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteFormAlert(status);
        }
    }

    private void notifyOnWriteWfsLeapSecondInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLeapSecondInformation(status);
        }
    }

    private void notifyOnWriteWfsLocationAndRadioInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationAndRadioInformation(status);
        }
    }

    private void notifyOnWriteWfsLocationIndicator(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationIndicator(status);
        }
    }

    private void notifyOnWriteWfsMissionLog(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMissionLog(status);
        }
    }

    /**
     * Unlike notifyOnWriteWfsAllFeatures, this passes the full array, leading byte included, and
     * may pass null.
     */
    private void notifyOnWriteWfsMultipleAllFeatures(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleAllFeatures(status, value);
        }
    }

    /**
     * Status-only, unlike notifyOnWriteWfsMultipleAllFeatures, which also forwards the value.
     */
    private void notifyOnWriteWfsMultipleAllFeaturesCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleAllFeaturesCcc(status);
        }
    }

    /**
     * Status-only counterpart of notifyOnWriteWfsReadRequestForAllFeatures for the multiple
     * variant.
     */
    private void notifyOnWriteWfsMultipleReadRequestForAllFeatures(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsNotification(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteNotification(status);
        }
    }

    private void notifyOnWriteWfsNotificationManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteNotificationManager(status);
        }
    }

    private void notifyOnWriteWfsPhysicalSettings(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWritePhysicalSettings(status);
        }
    }

    /**
     * Status-only; the data that is read back arrives through other notifications.
     */
    private void notifyOnWriteWfsReadRequestForAllFeatures(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsReminderName(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteReminderName(status);
        }
    }

    private void notifyOnWriteWfsRewriteStepCountData(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteRewriteStepCountData(status);
        }
    }

    private void notifyOnWriteWfsSettingForALM(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForALM(status);
        }
    }

    /**
     * This calls onWriteSettingForBLE, while the Ccc variant below calls
     * onWriteWfsSettingForBLECcc. Renaming one listener method does not rename the other.
     */
    private void notifyOnWriteWfsSettingForBLE(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBLE(status, value);
        }
    }

    /**
     * The listener method name here carries the Wfs prefix, unlike most targets in this class.
     */
    private void notifyOnWriteWfsSettingForBLECcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForBLECcc(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBasic(status);
        }
    }

    private void notifyOnWriteWfsSettingForCountDownAlarm(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCountDownAlarm(status);
        }
    }

    private void notifyOnWriteWfsSettingForCustomAlert(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCustomAlert(status);
        }
    }

    private void notifyOnWriteWfsSettingForExercise(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForExercise(status);
        }
    }

    private void notifyOnWriteWfsSettingForFish(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForFish(status);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHandSet(status);
        }
    }

    /**
     * As with the BLE Ccc variant, the target listener method carries the Wfs prefix.
     */
    private void notifyOnWriteWfsSettingForHandSetCcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForHandSetCcc(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForHeartRateMonitor(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHeartRateMonitor(status);
        }
    }

    private void notifyOnWriteWfsSettingForHeartRateZone(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHeartRateZone(status);
        }
    }

    private void notifyOnWriteWfsSettingForMTRunModeFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMTRunModeFace(status);
        }
    }

    private void notifyOnWriteWfsSettingForMTSetting(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMTSetting(status);
        }
    }

    private void notifyOnWriteWfsSettingForMarkingNaviPoint(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMarkingNaviPoint(status);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize(status);
        }
    }

    /**
     * Each ModeCustomize variant calls its own listener method; a listener has to implement each
     * one it cares about.
     */
    private void notifyOnWriteWfsSettingForModeCustomize2(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize2(status);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize3(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize3(status);
        }
    }

    private void notifyOnWriteWfsSettingForNotificationMethod(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForNotificationMethod(status);
        }
    }

    private void notifyOnWriteWfsSettingForPaceGuide(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForPaceGuide(status);
        }
    }

    private void notifyOnWriteWfsSettingForProgramTMR(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForProgramTMR(status);
        }
    }

    private void notifyOnWriteWfsSettingForReminder(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForReminder(status);
        }
    }

    private void notifyOnWriteWfsSettingForRunMeasurement(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForRunMeasurement(status);
        }
    }

    private void notifyOnWriteWfsSettingForRunModeFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForRunModeFace(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTW(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWConnectionParameter(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWConnectionParameter(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetLastTime(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetLastTime(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetTime(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetTime(status);
        }
    }

    private void notifyOnWriteWfsSettingForScheduleTimer(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForScheduleTimer(status);
        }
    }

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

    /**
     * 通知・マネージャ通知の最大長をセットする。
     *
     * @param aVal             通知・マネージャ通知バイトデータ
     * @param aItem            最大長オフセットを持つ項目
     * @param aMaxSize         最大長
     */
    public static void setNotificationManagerNotificatinMaxSize(
            byte[] aVal, NotificationManagerNotificationItem aItem, int aMaxSize) {
        if (aVal != null) {
            int theOffset = aItem.getMaxSizeOffset();

            // The field is two bytes, so both offset and offset + 1 must fit; a shorter buffer is
            // left unchanged. A null aVal is ignored, but a null aItem throws
            // NullPointerException.
            if (theOffset >= 0 && aVal.length >= (theOffset + 2)) {
                // Writes the size low byte first. Example: APP_NAME with aMaxSize 300 (0x012C)
                // gives aVal[8] = 0x2C and aVal[9] = 0x01. Bits above 16 are dropped, so 65536 is
                // written as 0.
                aVal[theOffset] = (byte) (aMaxSize & 0x00FF);
                theOffset += 1;
                aVal[theOffset] = (byte) ((aMaxSize >> 8) & 0x00FF);
            }
        }
    }

    /**
     * 10バイト目の値が10〜15の場合は2に置き換える。
     * @param aVal バイトデータ
     * @return 置き換えた場合は true
     */
    public static boolean updateBasicInvalidSleepStartTime(byte[] aVal) {
        // Index 10 exists only when the length is at least 11. Bytes are signed, so any value 0x80
        // or above is negative and never matches.
        if (aVal != null && aVal.length > 10) {
            if (10 <= aVal[10] && aVal[10] <= 15) {
                aVal[10] = 0x02;
                return true;
            }
        }
        return false;
    }

    /**
     * "ホーム時刻"のフラグを書き換える
     * @param aVal バイトデータ
     * @param aIsUse ホーム時刻を使う場合は true
     */
    public static void updateSettingForSensorValueForHomeTime(byte[] aVal, boolean aIsUse) {
        // Bytes 0 to 4 are touched, so a buffer shorter than five bytes, or null, is left
        // unchanged.
        if (aVal != null && aVal.length >= 5) {
            // Turning home time on also clears bit 1 of bytes 0 to 3. Turning it off clears only
            // bit 0 of byte 4 and leaves bytes 0 to 3 alone, so the two calls are not inverses.
            if (aIsUse) {
                // 0〜3バイト目のビット1を落とす
                aVal[0] = (byte) ((aVal[0] & ~0x02) & 0x00FF);
                // The trailing & 0x00FF makes no difference once the value is cast to byte.
                aVal[1] = (byte) ((aVal[1] & ~0x02) & 0x00FF);
                aVal[2] = (byte) ((aVal[2] & ~0x02) & 0x00FF);
                aVal[3] = (byte) ((aVal[3] & ~0x02) & 0x00FF);
                // 4バイト目のビット0を立てる
                aVal[4] = (byte) (aVal[4] | 0x01);
            } else {
                // 4バイト目のフラグを落とす
                aVal[4] = (byte) ((aVal[4] & ~0x01) & 0x00FF);
            }
        }
    }

    /**
     * ホーム時刻とワールド時刻のフラグを入れ替える
     * @param aVal バイトデータ
     * @param aIsUse ホーム時刻を使う場合は true
     */
    public static void updateSettingForSensorValueForSwapHomeTimeAndWorldTime(byte[] aVal, boolean aIsUse) {
        // Needs at least five bytes because both flags sit in byte 4; shorter or null buffers are
        // left unchanged.
        if (aVal != null && aVal.length >= 5) {
            // チェック
            boolean theIsUseHomeTime = ((aVal[4] & 0x0001) == 0x0001);
            boolean theIsUseWorldTime = ((aVal[4] & 0x0002) == 0x0002);
            // 入れ替えて設定する
            updateSettingForSensorValueForHomeTime(aVal, theIsUseWorldTime && aIsUse);
            // World time always takes the old home-time flag, whatever aIsUse is. Example: byte 4
            // = 0x01 gives byte 4 = 0x02.
            updateSettingForSensorValueForWorldTime(aVal, theIsUseHomeTime);
        }
    }

    /**
     * Rewrites only bit 1 (0x02) of byte 4. This is the bit that
     * updateSettingForSensorValueForSwapHomeTimeAndWorldTime reads as the world-time flag.
     */
    public static void updateSettingForSensorValueForWorldTime(byte[] aVal, boolean aIsUse) {
        // Needs five bytes. Null or shorter buffers are left unchanged.
        if (aVal != null && aVal.length >= 5) {
            if (aIsUse) {
                // 4バイト目のビットを立てる
                aVal[4] = (byte) (aVal[4] | 0x02);
            } else {
                // 4バイト目のフラグを落とす
                aVal[4] = (byte) ((aVal[4] & ~0x02) & 0x00FF);
            }
        }
    }

    /**
     * Converts in place and only when aMetricEnable is true. Each unit flag is cleared as its
     * value is converted, so a second call on the same buffer changes nothing.
     */
    public static void updateSettingForUserProfile(byte[] aVal, boolean aMetricEnable) {
        // メートル法が有効な場合、インチ・ポンドで指定された身長と体重をメートル法の値に変換する
        if (aVal != null && aVal.length >= 6) {
            if (aMetricEnable) {
                // 身長がインチ指定か調べる
                if ((aVal[0] & 0x04) != 0) {
                    aVal[0] = (byte) ((aVal[0] & ~0x04) & 0x00FF);

                    // 身長
                    int theMetricHeight = (aVal[1] & 0x00FF) | ((aVal[2] & 0x00FF) << 8);
                    // Inches divided by 0.3937, rounded. Example: 70 gives 70 / 0.3937 = 177.8,
                    // which rounds to 178.
                    theMetricHeight = Math.round(theMetricHeight / 0.3937F);
                    // 61〜272の範囲に収める
                    theMetricHeight = Math.max(61, Math.min(theMetricHeight, 272));
                    aVal[1] = (byte) ((theMetricHeight & 0x00FF));
                    aVal[2] = (byte) ((theMetricHeight >> 8) & 0x00FF);
                }
                // 体重がポンド指定か調べる
                if ((aVal[0] & 0x08) != 0) {
                    aVal[0] = (byte) ((aVal[0] & ~0x08) & 0x00FF);

                    // 体重
                    int theMetricWeight = ((aVal[3] & 0x00FF) | ((aVal[4] & 0x00FF) << 8));
                    // Pounds divided by 2.2046, rounded. Example: 150 gives 68.04, which rounds to
                    // 68.
                    theMetricWeight = Math.round(theMetricWeight / 2.2046F);
                    // 5〜453の範囲に収める
                    theMetricWeight = Math.max(5, Math.min(theMetricWeight, 453));
                    aVal[3] = (byte) ((theMetricWeight & 0x00FF));
                    aVal[4] = (byte) ((theMetricWeight >> 8) & 0x00FF);
                }
            }
        }
    }

    /**
     * 0、3、4バイト目をクリアする。
     * @param aVal バイトデータ
     */
    public static void updateTideDataForResetOnTideSettingsWithoutUnit(byte[] aVal) {
        if (aVal != null && aVal.length >= 1) {
            aVal[0] = 0x00;
            aVal[3] = 0x00;
            aVal[4] = 0x00;
        }
    }

    /**
     * メートル法が有効な場合、5バイト目の単位フラグを落とす
     * @param aVal バイトデータ
     * @param aMetricEnabled true メートル法
     */
    public static void updateTideDataOnTideSettingsWithoutUnit(byte[] aVal,
            boolean aMetricEnabled) {
        // Byte 5 is written, so six bytes are required. When aMetricEnabled is false the buffer is
        // not changed.
        if (aVal != null && aVal.length >= 6) {
            if (aMetricEnabled) {
                // Clears only bit 0 of byte 5; the other bits are kept.
                aVal[5] = (byte) ((aVal[5] & ~0x01) & 0x00FF);
            }
        }
    }

    /**
     * @param listener リスナー
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase listener) {
        // Duplicates are not checked, so adding the same listener twice stores it twice.
        this.mListeners.add(listener);
    }

    /**
     * ALM2の設定を使うか判定する。
     * @return 全機能を使用し、かつ機種が2つ以上のアラーム設定に対応している場合は true
     */
    public boolean isUseSettingForALM2() {
        // A null device type makes the result false instead of throwing.
        CasioLibUtil.DeviceType theDeviceType = getDeviceType();
        return (this.isUsedAllFeatures() && theDeviceType != null
                && theDeviceType.isUseOver2AlmSetting());
    }

    /**
     *
     * @param aServiceUuid サービスUUID
     * @param aCharacteristicUuid キャラクタリスティックUUID
     * @param aCharacteristicValue データ
     * @return 処理した場合は true
     */
    @Override
    public boolean onCharacteristicChanged(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid,
                                           byte[] aCharacteristicValue) {
        // Characteristics of any other service are not handled here, and false is returned.
        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value is passed on as a null string rather than being converted.
                String theDestinationCharacteristicUuidString = (aCharacteristicValue == null) ?
                        null : CasioLibUtil.toString(aCharacteristicValue);
                notifyOnChangedDestinationOfKeyCommander(theDestinationCharacteristicUuidString);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                onCasioSettingForBLEChanged(aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             HANDSET
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                onCasioSettingForHandSetChanged(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                onCasioDataRequestSPChanged(aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Normal
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                this.notifyOnChangedWfsConvoy(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                this.notifyOnChangedWfsAllFeatures(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                this.notifyOnChangedWfsMultipleAllFeatures(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                this.notifyOnChangedWatchCondition(aCharacteristicValue);
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                // The command is decoded and shown only for pre-alpha builds. The listener
                // notification below happens in every build.
                if (CasioLibUtil.isPreAlphaApplication(mGattClientService)) {
                    int theCommand = this.getSTWControlCommand(aCharacteristicValue);
                    CasioLibUtil.notifyMessage(mGattClientService,
                            "STW Control Command: " + theCommand,
                            998);
                }
                this.notifyOnChangedSTWControl(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                this.notifyOnChangedWfsLocationIndicator(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                this.notifyOnChangedWfsCorrectSensor(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                this.notifyOnChangedWfsCurrentTimeManager(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER) {
                this.notifyOnChangedWfsSettingForScheduleTimer(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER) {
                this.notifyOnChangedWfsNotificationManager(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER) {
                this.notifyOnChangedWfsServiceDiscoveryManager(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE) {
                this.notifyOnChangedWfsLocationServiceForRunMode(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONNECTION_CHECK) {
                this.notifyOnChangedWfsConnectionCheck(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SYNCHRONOUS_BUZZER) {
                this.notifyOnChangedWfsSynchronousBuzzer(aCharacteristicValue);
                return true;
            }
        }

        // Also reached for characteristics of this service that no branch handles, and for
        // CASIO_WATCH_CONDITION.
        return false;
    }

    /**
     *
     * @param aServiceUuid サービスUUID
     * @param aCharacteristicUuid キャラクタリスティックUUID
     * @param aStatus ステータス
     * @param aCharacteristicValue データ
     * @return 処理した場合は true
     */
    @Override
    public boolean onCharacteristicRead(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid, int aStatus,
                                          byte[] aCharacteristicValue)
    {
        // デバッグログ出力
        Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead() aServiceUuid=" + aServiceUuid + ", aCharacteristicUuid=" + aCharacteristicUuid + ", aStatus=" + aStatus);
        // The status is passed to each listener unchanged, so listeners also receive reads that
        // did not succeed and must check it themselves.
        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value is passed on as a null string.
                String theDestinationCharacteristicUuidString = (aCharacteristicValue == null) ?
                        null : CasioLibUtil.toString(aCharacteristicValue);
                this.notifyOnReadWfsDestinationOfKeyCommander(aStatus, theDestinationCharacteristicUuidString, true);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                this.notifyOnReadWfsDstFlag(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_BLE_FEATURES) {
                this.notifyOnReadWfsBLEFeatures(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                this.notifyOnReadWfsSettingForBLE(aStatus, aCharacteristicValue, true);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                this.notifyOnReadWfsSettingForALM(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                this.notifyOnReadWfsSettingForTMR(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                this.notifyOnReadWfsSettingForBasic(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                this.onReadWfsSettingForSTW(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                this.notifyOnReadWfsDstWatchState(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                this.notifyOnReadWfsDstSetting(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                this.notifyOnReadWfsCityName(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Get version information
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                this.notifyOnReadWfsVersionInformation(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Normal
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                this.onReadWfsAppInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                this.onReadWfsWatchName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MODULE_ID) {
                this.notifyOnReadWfsModuleId(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION) {
                this.notifyOnReadWfsKisyuDataInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                this.notifyOnReadWfsWatchCondition(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                this.notifyOnReadWfsLocationAndRadioInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                this.notifyOnReadWfsSettingForSTWTargetTime(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                this.notifyOnReadWfsSettingForProgramTMR(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                this.notifyOnReadWfsSettingForSTWConnectionParameter(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                this.notifyOnReadWfsSTWControl(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                this.notifyOnReadWfsSettingForExercise(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                this.notifyOnReadWfsTideData(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                this.notifyOnReadWfsSettingForSensor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                this.notifyOnReadWfsReminderName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                this.notifyOnReadWfsSettingForReminder(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                this.notifyOnReadWfsCountDownAlarmName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                this.notifyOnReadWfsSettingForCountDownAlarm(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                this.notifyOnReadWfsSettingForSTWTargetLastTime(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                this.notifyOnReadWfsLocationIndicator(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                this.notifyOnReadWfsCorrectSensor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                this.notifyOnReadWfsMissionLog(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                this.notifyOnReadWfsSettingForModeCustomize(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                this.notifyOnReadWfsCurrentTimeManager(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER) {
                this.notifyOnReadWfsConnectionParameterManager(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER) {
                this.notifyOnReadWfsAdvertiseParameterManager(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER) {
                this.notifyOnReadWfsNotificationManager(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE) {
                this.notifyOnReadWfsSettingForRunModeFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT) {
                this.notifyOnReadWfsSettingForCustomAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT) {
                this.notifyOnReadWfsSettingForRunMeasurement(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR) {
                this.notifyOnReadWfsSettingForHeartRateMonitor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD) {
                this.notifyOnReadWfsSettingForNotificationMethod(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE) {
                this.notifyOnReadWfsSettingForTargetValue(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TIMER_NAME) {
                this.notifyOnReadWfsTimerName(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE) {
                this.notifyOnReadWfsSettingForUserProfile(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT) {
                this.notifyOnReadWfsSettingForMarkingNaviPoint(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2) {
                this.notifyOnReadWfsSettingForModeCustomize2(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_FISH) {
                this.notifyOnReadWfsSettingForFish(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_FACE) {
                this.notifyOnReadWfsActivityFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_PHYSICAL_SETTINGS) {
                this.notifyOnReadWfsPhysicalSettings(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SMART_ALARM) {
                this.notifyOnReadWfsSmartAlarm(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_FACE) {
                this.notifyOnReadWfsWatchFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WIDGET_LIST) {
                this.notifyOnReadWfsWidgetList(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_LIST) {
                this.notifyOnReadWfsActivityList(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_ITEM) {
                this.notifyOnReadWfsActivityItem(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TRAINING_ALERT) {
                this.notifyOnReadWfsTrainingAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_FORM_ALERT) {
                this.notifyOnReadWfsFormAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_SETTINGS) {
                this.notifyOnReadWfsActivitySettings(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_WIDGET_LIST) {
                this.notifyOnReadWfsActivityWidgetList(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3) {
                this.notifyOnReadWfsSettingForModeCustomize3(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_OPERATION_LOG) {
                this.notifyOnReadWfsOperationLog(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_QX_CODE) {
                this.notifyOnReadWfsQxCode(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PACE_GUIDE) {
                this.notifyOnReadWfsSettingForPaceGuide(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE) {
                this.notifyOnReadWfsSettingForMTRunModeFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE) {
                this.notifyOnReadWfsSettingForHeartRateZone(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MT_SETTING) {
                this.notifyOnReadWfsSettingForMTSetting(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Nordic BLE FW Update service
            ============================================================================== */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION) {
                this.notifyOnReadWfsNordicBleFwUpdateInformation(aStatus, aCharacteristicValue);
                return true;
            }
        }

        // 対応するキャラクタリスティックが無かった場合は false を返す
        return false;
    }

    //-----------------------------------------------------------------------
    // Public methods: onCharacteristicWrite.
    //-----------------------------------------------------------------------


    @Override
    public boolean onCharacteristicWrite(GattUuid aServiceUuid, GattUuid aCharacteristicUuid, int aResult, byte[] aValue) {
        // The method returns true only for a characteristic of this service that it recognises.
        // Any other service or characteristic gives false, so the caller knows the callback was
        // not handled here. Arguments are compared with ==, so they must be the very GattUuid
        // constants, not equal copies.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // Only some branches forward aValue: city name, all features, multiple all
                // features, tide data and correct sensor. The rest report just the result.
                // Destination of key commander and setting for BLE also pass true as a second
                // argument.
                notifyOnWriteWfsDestinationOfKeyCommander(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnWriteWfsDstWatchState(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CITY_NAME) {
                notifyOnWriteWfsCityName(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnWriteWfsVersionInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                notifyOnWriteWfsAllFeatures(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsMultipleReadRequestForAllFeatures(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                notifyOnWriteWfsMultipleAllFeatures(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnWriteWfsLocationAndRadioInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LEAP_SECOND_INFORMATION) {
                notifyOnWriteWfsLeapSecondInformation(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnWriteWfsSettingForSTWTargetTime(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnWriteWfsSettingForProgramTMR(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnWriteWfsSettingForSTWConnectionParameter(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnWriteWfsSettingForExercise(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TIDE_DATA) {
                notifyOnWriteWfsTideData(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnWriteWfsSettingForSensor(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_REMINDER_NAME) {
                notifyOnWriteWfsReminderName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnWriteWfsSettingForReminder(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnWriteWfsCountDownAlarmName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnWriteWfsSettingForCountDownAlarm(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnWriteWfsSettingForSTWTargetLastTime(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnWriteWfsLocationIndicator(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnWriteWfsCorrectSensor(aResult, aValue);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MISSION_LOG) {
                notifyOnWriteWfsMissionLog(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnWriteWfsSettingForModeCustomize(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                notifyOnWriteWfsCurrentTimeManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER) {
                notifyOnWriteWfsConnectionParameterManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER) {
                notifyOnWriteWfsAdvertiseParameterManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER) {
                notifyOnWriteWfsSettingForScheduleTimer(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_NOTIFICATION_MANAGER) {
                notifyOnWriteWfsNotificationManager(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_NOTIFICATION) {
                notifyOnWriteWfsNotification(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE) {
                notifyOnWriteWfsSettingForRunModeFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT) {
                notifyOnWriteWfsSettingForCustomAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT) {
                notifyOnWriteWfsSettingForRunMeasurement(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR) {
                notifyOnWriteWfsSettingForHeartRateMonitor(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD) {
                notifyOnWriteWfsSettingForNotificationMethod(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TARGET_VALUE) {
                notifyOnWriteWfsSettingForTargetValue(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TIMER_NAME) {
                notifyOnWriteWfsTimerName(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_USER_PROFILE) {
                notifyOnWriteWfsSettingForUserProfile(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE) {
                notifyOnWriteLocationServiceForRunMode(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONNECTION_CHECK) {
                notifyOnWriteWfsConnectionCheck(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2) {
                notifyOnWriteWfsSettingForModeCustomize2(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_FISH) {
                notifyOnWriteWfsSettingForFish(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SYNCHRONOUS_BUZZER) {
                notifyOnWriteWfsSynchronousBuzzer(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_REWRITE_STEP_COUNT_DATA) {
                notifyOnWriteWfsRewriteStepCountData(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_FACE) {
                notifyOnWriteWfsActivityFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_PHYSICAL_SETTINGS) {
                notifyOnWriteWfsPhysicalSettings(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SMART_ALARM) {
                notifyOnWriteWfsSmartAlarm(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_FACE) {
                notifyOnWriteWfsWatchFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_WIDGET_LIST) {
                notifyOnWriteWfsWidgetList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_LIST) {
                notifyOnWriteWfsActivityList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_ITEM) {
                notifyOnWriteWfsActivityItem(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_TRAINING_ALERT) {
                notifyOnWriteWfsTrainingAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_FORM_ALERT) {
                notifyOnWriteWfsFormAlert(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_SETTINGS) {
                notifyOnWriteWfsActivitySettings(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ACTIVITY_WIDGET_LIST) {
                notifyOnWriteWfsActivityWidgetList(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3) {
                notifyOnWriteWfsSettingForModeCustomize3(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_PACE_GUIDE) {
                notifyOnWriteWfsSettingForPaceGuide(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE) {
                notifyOnWriteWfsSettingForMTRunModeFace(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE) {
                notifyOnWriteWfsSettingForHeartRateZone(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_MT_SETTING) {
                notifyOnWriteWfsSettingForMTSetting(aResult);
                return true;
            }
        }
        // This is reached both for other services and for an unlisted characteristic of this
        // service.
        return false;
    }

    //-----------------------------------------------------------------------
    // Public methods: onDescriptorWrite.
    //-----------------------------------------------------------------------


    @Override
    public boolean onDescriptorWrite(GattUuid aServiceUuid, GattUuid aCharacteristicUuid, GattUuid aDescriptorUuid, int aResult) {
        // Descriptor writes follow the same rule: true when handled, false for anything unmatched.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            // Here the key commander notification and the BLE setting notification pass true, as
            // their characteristic-write counterparts do.
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteDestinationOfKeyCommanderCcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForBLECcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForHandSetCcc(aResult, true);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                // This branch and the convoy branch below match on the characteristic alone. A
                // write to any of their descriptors lands here, not only a CCC write, while the
                // other branches require CCC.
                notifyOnWriteWfsDataRequestSPCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                // Restore the convoy write type that was saved before this descriptor write.
                if (mConvoyWriteType != -1) {
                    BluetoothGattService wfs = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (wfs != null) {
                        BluetoothGattCharacteristic convoy = wfs.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());
                        if (convoy != null) {
                            // The saved type is applied only when both the service and the convoy
                            // characteristic can still be found. Otherwise it is dropped below
                            // without being applied.
                            convoy.setWriteType(mConvoyWriteType);
                        }
                    }
                    // This is cleared in every case, so a saved type is restored at most once. A
                    // later convoy descriptor write leaves the write type alone unless a new type
                    // has been saved by then.
                    mConvoyWriteType = -1;
                }
                // Listeners are notified after the restore, so the characteristic already carries
                // the saved write type again when they run.
                notifyOnWriteWfsConvoyCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsAllFeaturesCcc(aResult);
                return true;
            } else if (aCharacteristicUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES && aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsMultipleAllFeaturesCcc(aResult);
                return true;
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------
    // Public methods: read CASIO watch features service.
    //-----------------------------------------------------------------------


    public void readCasioActivityFace(byte aActivityFace) {
        // The byte array is the request parameter. The same face is echoed back on failure so the
        // listener can match the failure to its request.
        boolean success = readCharacteristic((byte) 78, new byte[] { aActivityFace });
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityFace() aActivityFace=" + aActivityFace
                + ", success=" + success);
        // On a refused request the listener gets result 6 straight away. On success nothing is
        // notified from here.
        if (!success) {
            notifyOnReadWfsActivityFace(6, new byte[] { aActivityFace });
        }
    }

    public void readCasioActivityItem(byte aActivityType, byte aSubClass, byte aSubClassKeyItem) {
        // Sub class 70 ignores aSubClassKeyItem and reads key items 0 and 1 in turn. Every other
        // sub class reads only the requested key item. The payload is {0, activity type, sub
        // class, key item}, and the leading 0 is logged as the unit.
        if (aSubClass == 70) {
            // For this sub class, read key items 0 and 1.
            boolean success = readCharacteristic((byte) 84,
                    new byte[] { 0, aActivityType, aSubClass, 0 });
            Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                    + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=0 success=" + success);
            if (!success) {
                // A failed item read passes null rather than echoing the request, so the listener
                // cannot tell from the notification which item failed.
                notifyOnReadWfsActivityItem(6, null);
            }

            // The second read is issued only if the first was accepted. A refusal at either step
            // gives exactly one failure notification and stops further reads.
            if (success) {
                success = readCharacteristic((byte) 84,
                        new byte[] { 0, aActivityType, aSubClass, 1 });
                Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                        + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=1 success=" + success);
                if (!success) {
                    notifyOnReadWfsActivityItem(6, null);
                    return; // stop loading.
                }
            }
        } else {
            // Same payload layout as above, with the caller's key item in the last byte.
            boolean success = readCharacteristic((byte) 84,
                    new byte[] { 0, aActivityType, aSubClass, aSubClassKeyItem });
            Log.d(Log.Tag.BLUETOOTH, "readCasioActivityItem() unit=0 activityType=" + CasioLibUtil.toHexString(aActivityType)
                    + " subClass=" + CasioLibUtil.toHexString(aSubClass) + " subClassKeyItem=" + CasioLibUtil.toHexString(aSubClassKeyItem) + " success=" + success);
            if (!success) {
                notifyOnReadWfsActivityItem(6, null);
            }
        }
    }

    public void readCasioActivityList() {
        // Reads without a parameter use the overload that takes the characteristic constant and
        // the byte code. A failure passes null data.
        boolean success = readCharacteristic(GattUuid.CASIO_ACTIVITY_LIST, (byte) 83);
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityList() success=" + success);
        if (!success) {
            notifyOnReadWfsActivityList(6, null);
        }
    }

    public void readCasioActivitySettings() {
        boolean success = readCharacteristic(GattUuid.CASIO_ACTIVITY_SETTINGS, (byte) 87);
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivitySettings() success=" + success);
        if (!success) {
            notifyOnReadWfsActivitySettings(6, null);
        }
    }

    public void readCasioActivityWidgetList(byte aActivityType) {
        // The activity type is sent as the parameter and echoed back on failure, as in
        // readCasioActivityFace.
        boolean success = readCharacteristic((byte) 88, new byte[] { aActivityType });
        Log.d(Log.Tag.BLUETOOTH, "readCasioActivityWidgetList() aActivityType=" + aActivityType
                + ", success=" + success);
        if (!success) {
            notifyOnReadWfsActivityWidgetList(6, new byte[] { aActivityType });
        }
    }

    public void readCasioAdvertiseParameterManager() {
        boolean success = readCharacteristic(GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, (byte) 59);
        Log.d(Log.Tag.BLUETOOTH, "readCasioAdvertiseParameterManager() success=" + success);
        if (!success) {
            notifyOnReadWfsAdvertiseParameterManager(6, null);
        }
    }

    public void readCasioAppInformation() {
        boolean success = readCharacteristic(GattUuid.CASIO_APP_INFORMATION, (byte) 34);
        Log.d(Log.Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
        if (!success) {
            // The app information failure passes false instead of data, so its listener has a
            // different shape from the byte-array reads.
            notifyOnReadWfsAppInformation(6, false);
        }
    }

    public void readCasioBLEFeatures() {
        boolean success = readCharacteristic(GattUuid.CASIO_BLE_FEATURES, (byte) 16);
        Log.d(Log.Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            // This failure passes an empty array rather than null, so this listener always
            // receives a non-null array on failure.
            notifyOnReadWfsBLEFeatures(6, new byte[0]);
        }
    }

    public void readCasioCityName(byte aUnit) {
        // The unit is the only parameter byte and is echoed back in the failure notification, so
        // each unit's failure can be told apart.
        boolean success = readCharacteristic((byte) 31, new byte[] { aUnit });
        Log.d(Log.Tag.BLUETOOTH, "readCasioCityName() unit=" + aUnit
                + ", success=" + success);
        if (!success) {
            notifyOnReadWfsCityName(6, new byte[] { aUnit });
        }
    }

    public void readCasioConnectionParameterManager() {
        boolean success = readCharacteristic(GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, (byte) 58);
        Log.d(Log.Tag.BLUETOOTH, "readCasioConnectionParameterManager() success=" + success);
        if (!success) {
            // As with the other manager reads, failure carries null data and only the result
            // identifies it.
            notifyOnReadWfsConnectionParameterManager(6, null);
        }
    }

    public void readCasioCorrectSensor() {
        boolean success = readCharacteristic(GattUuid.CASIO_CORRECT_SENSOR, (byte) 54);
        Log.d(Log.Tag.BLUETOOTH, "readCasioCorrectSensor() success=" + success);
        if (!success) {
            // The correct-sensor read follows the same pattern: a refused request gives result 6
            // with null data.
            notifyOnReadWfsCorrectSensor(6, null);
        }
    }

    /**
     * Starts a read of the count down alarm name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioCountDownAlarmName(byte aUnit) {
        // The unit is the only payload byte. On failure it is echoed back in the notification so
        // the listener can match the failure to the unit it asked for.
        boolean success = readCharacteristic((byte) 50, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioCountDownAlarmName() unit=" + aUnit + ", success=" + success);
        // Logging comes before the failure notification, so within this method the log line is
        // written before any listener reacts to status 6.
        if (!success)
            notifyOnReadWfsCountDownAlarmName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the form alert of the given target.
     *
     * @param aAlertTarget Target for alert
     */
    public void readCasioFormAlert(byte aAlertTarget) {
        // The alert target is sent as the payload and echoed in the failure notification, the same
        // way as the unit-based reads.
        boolean success = readCharacteristic((byte) 86, new byte[]{aAlertTarget});

        Log.d(Log.Tag.BLUETOOTH, "readCasioFormAlert() aAlertTarget=" + aAlertTarget + ", success=" + success);
        // Status 6 is the one failure code every read in this class reports. Changing it in one
        // place would make that read report differently from all the others.
        if (!success)
            notifyOnReadWfsFormAlert(6, new byte[]{aAlertTarget});
    }

    /**
     * Starts a read of the current time manager setting of a connected device.
     */
    public void readCasioCurrentTimeManager() {
        // This read uses its own UUID with the byte 57, while readCasioSettingForModeCustomize
        // passes 56.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER,
                (byte) 57
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioCurrentTimeManager() success=" + success);
        // This failure passes null rather than an empty array. Listeners of this class must accept
        // both shapes, depending on which read failed.
        if (!success)
            notifyOnReadWfsCurrentTimeManager(6, null);
    }

    /**
     * Starts a read of the destination of key commander of a connected device.
     */
    public void readCasioDestinationOfKeyCommander() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, (byte) 25);

        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);
        // Besides the null payload, false is passed as a third argument. readCasioSettingForBLE
        // does the same with an empty array.
        if (!success)
            notifyOnReadWfsDestinationOfKeyCommander(6, null, false);
    }

    /**
     * Starts a read of the DST flag of a connected device.
     */
    public void readCasioDstFlag() {
        // No byte is passed here, unlike the other UUID-based reads. This is the only call to the
        // one-argument overload.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_FLAG
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        // This failure passes an empty array, not null. The DST, operation log, QX code, basic,
        // TMR, BLE, STW and ALM reads do the same, while most other reads pass null.
        if (!success)
            notifyOnReadWfsDstFlag(6, new byte[] {});

    }

    /**
     * Starts a read of the DST settings of a connected device.
     */
    public void readCasioDstSetting() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_SETTING,
                (byte) 30
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
        if (!success)
            notifyOnReadWfsDstSetting(6, new byte[] {});

    }

    /**
     * Starts a read of the DST watch state of a connected device.
     */
    public void readCasioDstWatchState() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
                (byte) 29
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
        if (!success)
            notifyOnReadWfsDstWatchState(6, new byte[] {});
    }

    /**
     * Starts a read of the Kisyu data information of a connected device.
     */
    public void readCasioKisyuDataInformation() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION,
                (byte) 39
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioKisyuDataInformation() success=" + success);
        if (!success)
            notifyOnReadWfsKisyuDataInformation(6, null);
    }

    /**
     * Starts a read of the location indicator of a connected device.
     */
    public void readCasioLocationIndicator() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_LOCATION_INDICATOR,
                (byte) 53
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioLocationIndicator() success=" + success);
        if (!success)
            notifyOnReadWfsLocationIndicator(6, null);
    }

    /**
     * Starts a read of the mission log of a connected device.
     */
    public void readCasioMissionLog() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_MISSION_LOG,
                (byte) 55
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioMissionLog() success=" + success);
        if (!success)
            notifyOnReadWfsMissionLog(6, null);
    }

    /**
     * Starts a read of the module ID of a connected device.
     */
    public void readCasioModuleId() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_MODULE_ID, (byte) 38);

        Log.d(Log.Tag.BLUETOOTH, "readCasioModuleId() success=" + success);
        if (!success)
            notifyOnReadWfsModuleId(6, null);
    }

    /**
     * Starts a read of the Nordic BLE FW update information of a connected device.
     */
    public void readCasioNordicBleFwUpdateInformation() {
        // Java bytes are signed, so (byte) -124 has the bit pattern 0x84. A positive literal
        // cannot exceed 127 without the cast.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION,
                (byte) -124
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioNordicBleFwUpdateInformation() success=" + success);
        if (!success)
            notifyOnReadWfsNordicBleFwUpdateInformation(6, null);
    }

    /**
     * Starts a read of the notification manager setting of a connected device.
     */
    public void readCasioNotificationManager() {
        // The payload is the fixed byte 0x30 rather than a caller-supplied unit. Unlike the
        // unit-based reads, the failure notification passes null instead of echoing the payload.
        boolean success = readCharacteristic((byte) 61, new byte[]{0x30});

        Log.d(Log.Tag.BLUETOOTH, "readCasioNotificationManager() success=" + success);
        if (!success)
            notifyOnReadWfsNotificationManager(6, null);
    }

    /**
     * Starts a read of the operation log of a connected device.
     */
    public void readCasioOperationLog() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_OPERATION_LOG,
                (byte) 90
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioOperationLog() success=" + success);
        if (!success)
            notifyOnReadWfsOperationLog(6, new byte[] {});
    }

    /**
     * Starts a read of the physical settings of a connected device.
     */
    public void readCasioPhysicalSettings() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_PHYSICAL_SETTINGS,
                (byte) 79
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioPhysicalSettings() success=" + success);
        if (!success)
            notifyOnReadWfsPhysicalSettings(6, null);
    }

    /**
     * Starts a read of the QX code of a connected device.
     */
    public void readCasioQxCode() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_QX_CODE, (byte) 91);

        Log.d(Log.Tag.BLUETOOTH, "readCasioQxCode() success=" + success);
        if (!success)
            notifyOnReadWfsQxCode(6, new byte[] {});
    }

    /**
     * Starts a read of the reminder name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioReminderName(byte aUnit) {
        // The unit byte is echoed back on failure, the same as in readCasioSettingForReminder,
        // which uses 49 instead of 48.
        boolean success = readCharacteristic((byte) 48, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioReminderName() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsReminderName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the STW control of a connected device.
     */
    public void readCasioSTWControl() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_STW_CONTROL,
                (byte) 44
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSTWControl() success=" + success);
        if (!success)
            notifyOnReadWfsSTWControl(6, null);
    }

    /**
     * Starts a read of the ALM settings of a connected device; with ALM2 in use, the second part
     * is read once the first read could be started.
     */
    public void readCasioSettingForALM() {
        // With ALM2 in use, the same characteristic is read twice, with 21 and then 22. The second
        // read is tried only once the first has started, so one call sends at most one failure
        // notification.
        if (isUseSettingForALM2()) {
            boolean success = readCharacteristic(
                    BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    (byte) 21
            );

            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + success);
            if (!success)
                notifyOnReadWfsSettingForALM(6, new byte[] {});

            // If the first read could not be started, its failure is already reported above.
            // Trying the second read would then send a second status 6 notification for the same
            // call.
            if (success) {
                success = readCharacteristic(
                        BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                        (byte) 22
                );

                Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + success);
                // This failure passes the same empty payload as a failure of the first part, so a
                // listener cannot tell from the payload which part failed.
                if (!success)
                    notifyOnReadWfsSettingForALM(6, new byte[] {});
            }
            // Without this return, the single-read path below would also run and request 21 a
            // second time.
            return;
        }

        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                (byte) 21
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForALM(6, new byte[] {});
    }

    /**
     * Starts a read of the BLE settings of a connected device.
     */
    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_BLE,
                (byte) 17
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        // The failure notification carries an empty payload and false, matching the shape used by
        // readCasioDestinationOfKeyCommander apart from the payload type.
        if (!success)
            notifyOnReadWfsSettingForBLE(6, new byte[] {}, false);

    }

    /**
     * Starts a read of the basic settings of a connected device.
     */
    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC,
                (byte) 19
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForBasic(6, new byte[] {});
    }

    /**
     * Starts a read of the custom alert settings of a connected device.
     */
    public void readCasioSettingForCustomAlert() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, (byte) 63);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForCustomAlert() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForCustomAlert(6, null);
    }

    /**
     * Starts a read of the count down alarm setting of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioSettingForCountDownAlarm(byte aUnit) {
        // The unit is echoed on failure. The matching name read, readCasioCountDownAlarmName, uses
        // 50 instead of 51.
        boolean success = readCharacteristic((byte) 51, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForCountDownAlarm() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsSettingForCountDownAlarm(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the exercise settings of a connected device.
     */
    public void readCasioSettingForExercise() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE, (byte) 45);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForExercise() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForExercise(6, null);
    }

    /**
     * Starts a read of the fish settings of a connected device.
     */
    public void readCasioSettingForFish() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_FISH,
                (byte) 75
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForFish() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForFish(6, null);
    }

    /**
     * Starts a read of the heart rate monitor settings of a connected device.
     */
    public void readCasioSettingForHeartRateMonitor() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR,
                (byte) 65
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForHeartRateMonitor() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForHeartRateMonitor(6, null);
    }

    /**
     * Starts a read of the heart rate zone settings of a connected device.
     */
    public void readCasioSettingForHeartRateZone() {
        // (byte) -126 has the bit pattern 0x82.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE, (byte) -126);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForHeartRateZone() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForHeartRateZone(6, null);
    }

    /**
     * Starts a read of the MT run mode face settings of a connected device.
     */
    public void readCasioSettingForMTRunModeFace() {
        // (byte) -127 has the bit pattern 0x81.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE, (byte) -127);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMTRunModeFace() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMTRunModeFace(6, null);
    }

    /**
     * Starts a read of the MT setting of a connected device.
     */
    public void readCasioSettingForMTSetting() {
        // (byte) -125 has the bit pattern 0x83.
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_MT_SETTING, (byte) -125);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMTSetting() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMTSetting(6, null);
    }

    /**
     * Starts a read of the marking navigation point settings of units 0 and 1; unit 1 is read
     * only when the read of unit 0 could be started.
     */
    public void readCasioSettingForMarkingNaviPoint() {
        // Unit 0 is read first and unit 1 second. If unit 0 fails, unit 1 is never tried. If only
        // unit 1 fails, the listener may already have a normal result for unit 0.
        boolean success = readCharacteristic((byte) 70, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMarkingNaviPoint() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForMarkingNaviPoint(6, null);

        if (success) {
            success = readCharacteristic((byte) 70, new byte[]{1});

            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForMarkingNaviPoint() unit=1 success=" + success);
            // Both failures here pass null, so the notification does not say which unit could not
            // be read.
            if (!success)
                notifyOnReadWfsSettingForMarkingNaviPoint(6, null);
        }
    }

    /**
     * Starts a read of the mode customize settings of a connected device.
     */
    public void readCasioSettingForModeCustomize() {
        // Passes the byte 56, while readCasioCurrentTimeManager passes 57 with its own UUID.
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE,
                (byte) 56
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize(6, null);
    }

    /**
     * Starts a read of the mode customize 2 settings of units 0 and 1; unit 1 is read only when
     * the read of unit 0 could be started.
     */
    public void readCasioSettingForModeCustomize2() {
        // Same two-unit order as the marking navigation point read. Unit 1 is requested only after
        // unit 0 has started.
        boolean success = readCharacteristic((byte) 74, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize2() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize2(6, null);

        if (success) {
            success = readCharacteristic((byte) 74, new byte[]{1});
            
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize2() unit=1 success=" + success);
            // Both unit failures send null, so the failed unit cannot be told apart from the
            // payload.
            if (!success)
                notifyOnReadWfsSettingForModeCustomize2(6, null);
        }
    }

    /**
     * Starts a read of the mode customize 3 settings of a connected device.
     */
    public void readCasioSettingForModeCustomize3() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3,
                (byte) 89
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForModeCustomize3() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForModeCustomize3(6, null);
    }

    /**
     * Starts a read of the notification method settings of a connected device.
     */
    public void readCasioSettingForNotificationMethod() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD,
                (byte) 66
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForNotificationMethod() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForNotificationMethod(6, null);
    }

    /**
     * Starts a read of the program TMR settings of a connected device.
     */
    public void readCasioSettingForProgramTMR() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                (byte) 42
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForProgramTMR() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForProgramTMR(6, null);
    }

    /**
     * Starts a read of the reminder setting of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioSettingForReminder(byte aUnit) {
        boolean success = readCharacteristic((byte) 49, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForReminder() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsSettingForReminder(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the run measurement settings of a connected device.
     */
    public void readCasioSettingForRunMeasurement() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT,
                (byte) 64
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForRunMeasurement() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForRunMeasurement(6, null);
    }

    /**
     * Starts a read of the run mode face settings of a connected device.
     */
    public void readCasioSettingForRunModeFace() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE,
                (byte) 62
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForRunModeFace() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForRunModeFace(6, null);
    }

    /**
     * Starts a read of the stopwatch settings of a connected device.
     */
    public void readCasioSettingForSTW() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
                (byte) 28
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
        // Besides the empty payload, -1 is passed as the second argument. A listener has to accept
        // that value on this failure path.
        if (!success)
            notifyOnReadWfsSettingForSTW(6, -1, new byte[] {});
    }

    /**
     * Starts a read of the stopwatch connection parameter of a connected device.
     */
    public void readCasioSettingForSTWConnectionParameter() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, (byte) 43);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWConnectionParameter() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWConnectionParameter(6, null);
    }

    /**
     * Starts a read of the stopwatch target last time of a connected device.
     */
    public void readCasioSettingForSTWTargetLastTime() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME, (byte) 52);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetLastTime() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWTargetLastTime(6, null);
    }

    /**
     * Starts a read of the stopwatch target time of units 0 and 1; unit 1 is read only when the
     * read of unit 0 could be started.
     */
    public void readCasioSettingForSTWTargetTime() {
        // Units 0 and 1 are read in order, and a failure of unit 0 ends the call with a single
        // notification.
        boolean success = readCharacteristic((byte) 41, new byte[]{0});

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetTime() unit=0 success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSTWTargetTime(6, null);

        if (success) {
            success = readCharacteristic((byte) 41, new byte[]{1});
            
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTWTargetTime() unit=1 success=" + success);
            // As with unit 0, a null payload is passed, so the failed unit is not identified.
            if (!success)
                notifyOnReadWfsSettingForSTWTargetTime(6, null);
        }
    }

    /**
     * Starts a read of the sensor settings of a connected device.
     */
    public void readCasioSettingForSensor() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR, (byte) 47);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSensor() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForSensor(6, null);
    }

    /**
     * Starts a read of the timer settings of a connected device.
     */
    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SETTING_FOR_TMR,
                (byte) 24
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForTMR(6, new byte[] {});
    }

    /**
     * Starts a read of the target value settings of a connected device.
     */
    public void readCasioSettingForTargetValue() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, (byte) 67);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTargetValue() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForTargetValue(6, null);
    }

    /**
     * Starts a read of the user profile settings of a connected device.
     */
    public void readCasioSettingForUserProfile() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE, (byte) 69);

        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForUserProfile() success=" + success);
        if (!success)
            notifyOnReadWfsSettingForUserProfile(6, null);
    }

    /**
     * Starts a read of the smart alarm of a connected device.
     */
    public void readCasioSmartAlarm() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_SMART_ALARM,
                (byte) 80
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioSmartAlarm() success=" + success);
        if (!success)
            notifyOnReadWfsSmartAlarm(6, null);
    }

    /**
     * Starts a read of the timer name of the given unit.
     *
     * @param aUnit Unit
     */
    public void readCasioTimerName(byte aUnit) {
        // The unit byte is echoed in the failure notification so the listener knows which timer
        // name could not be read.
        boolean success = readCharacteristic((byte) 68, new byte[]{aUnit});

        Log.d(Log.Tag.BLUETOOTH, "readCasioTimerName() unit=" + aUnit + ", success=" + success);
        if (!success)
            notifyOnReadWfsTimerName(6, new byte[]{aUnit});
    }

    /**
     * Starts a read of the training alert of a connected device.
     */
    public void readCasioTrainingAlert() {
        boolean success = readCharacteristic(
                BleConstants.GattUuid.CASIO_TRAINING_ALERT,
                (byte) 85
        );

        Log.d(Log.Tag.BLUETOOTH, "readCasioTrainingAlert() success=" + success);
        if (!success)
            notifyOnReadWfsTrainingAlert(6, null);
    }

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
            writeCharacteristic(BleConstants.GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE, value,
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

    /**
     * Sends alarm settings either whole or as two writes tagged 21 and 22. The split is used when
     * isUseSettingForALM2() holds and at least 20 bytes are given. In the split case, bytes past
     * index 19 are not sent.
     */
    public void writeCasioSettingForALM(byte[] value) {
        if (isUseSettingForALM2()) {
            if (value.length >= 20) {
                // Written in two parts: bytes 0-3, then bytes 4-19
                byte[] part1 = Arrays.copyOfRange(value, 0, 4);
                boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                                      part1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 21);
                Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + success);
                // Part 2 is skipped when part 1 fails, so the second half never goes out alone.
                if (!success) {
                    notifyOnWriteWfsSettingForALM(6);
                    return;
                }
                byte[] part2 = Arrays.copyOfRange(value, 4, 20);
                success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                              part2, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 22);
                Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnWriteWfsSettingForALM(6);
                }
                return;
            }
        }
        // Reached when the split mode is off or the value is shorter than 20 bytes; the whole
        // array then goes out in one write tagged 21.
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_ALM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 21);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForALM(6);
        }
    }

    public void writeCasioSettingForBLE(byte[] value) {
        // Works on a copy, so whatever setEnableAutoReconnectTime changes affects only what is
        // sent, not the caller's array.
        byte[] setting = Arrays.copyOf(value, value.length);
        setEnableAutoReconnectTime(setting);

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            // All three BLE writes pass false as the second callback argument on failure.
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBLEForDisconnect(byte[] value) {
        byte[] setting = Arrays.copyOf(value, value.length);
        // The value must hold at least 10 bytes. Byte 9 is forced to 0 on a copy, leaving the
        // caller's array unchanged. All three BLE writes share tag 17 and report failure the same
        // way.
        setting[9] = 0;

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBLEForReconnect(byte[] value) {
        byte[] setting = Arrays.copyOf(value, value.length);
        // This is the counterpart of the disconnect write: the same copy, with byte 9 set to 3
        // instead of 0.
        setting[9] = 3;

        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BLE,
                                    setting, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 17);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForBLEForReconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(6, false);
        }
    }

    public void writeCasioSettingForBasic(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_BASIC,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 19);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(6);
        }
    }

    public void writeCasioSettingForCountDownAlarm(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 51);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForCountDownAlarm() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForCountDownAlarm(6);
        }
    }

    public void writeCasioSettingForCustomAlert(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 63);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForCustomAlert() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForCustomAlert(6);
        }
    }

    public void writeCasioSettingForExercise(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_EXERCISE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 45);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForExercise() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForExercise(6);
        }
    }

    public void writeCasioSettingForFish(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_FISH,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 75);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForFish() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForFish(6);
        }
    }

    public void writeCasioSettingForHeartRateMonitor(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 65);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForHeartRateMonitor() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHeartRateMonitor(6);
        }
    }

    public void writeCasioSettingForHeartRateZone(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -126);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForHeartRateZone() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHeartRateZone(6);
        }
    }

    public void writeCasioSettingForMTRunModeFace(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -127);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForMTRunModeFace() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForMTRunModeFace(6);
        }
    }

    public void writeCasioSettingForMTSetting(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MT_SETTING,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -125);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForMTSetting() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForMTSetting(6);
        }
    }

    /**
     * Needs at least 17 bytes. Null or shorter input is logged and reported as a failure without
     * any write. Unit 1 is sent only after writeCharacteristic returned true for unit 0, so a
     * rejected first unit never leaves the second one sent alone.
     */
    public void writeCasioSettingForMarkingNaviPoint(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 16) {
            // Unit 0 is always the first 16 bytes behind the prefix 0, 17 bytes in all.
            byte[] data = new byte[17];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 16);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                                  (byte) 70);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(6);
                return;
            }
            // Unit 1 takes everything from byte 16 on, plus its prefix. A 32-byte value gives 17
            // bytes here; a 17-byte value gives only 2.
            data = new byte[value.length - 15];
            data[0] = 1;
            System.arraycopy(value, 16, data, 1,
                             value.length - 16);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                          (byte) 70);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForMarkingNaviPoint(6);
            }
            return;
        }
        // Reached for null or for values of 16 bytes or fewer.
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForMarkingNaviPoint() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForMarkingNaviPoint(6);
    }

    public void writeCasioSettingForModeCustomize(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 56);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForModeCustomize(6);
        }
    }

    /**
     * Same two-unit scheme as the navi-point write, but split after 17 bytes, so at least 18 are
     * needed. Unit 1 is skipped if unit 0 fails.
     */
    public void writeCasioSettingForModeCustomize2(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 17) {
            byte[] data = new byte[18];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 17);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                                  (byte) 74);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForModeCustomize2(6);
                return;
            }
            // A 34-byte value gives 18 bytes to each unit; an 18-byte value leaves unit 1 with 2.
            data = new byte[value.length - 16];
            data[0] = 1;
            System.arraycopy(value, 17, data, 1,
                             value.length - 17);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                          (byte) 74);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForModeCustomize2(6);
            }
            return;
        }
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize2() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForModeCustomize2(6);
    }

    public void writeCasioSettingForModeCustomize3(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 89);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForModeCustomize3() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForModeCustomize3(6);
        }
    }

    public void writeCasioSettingForNotificationMethod(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 66);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForNotificationMethod() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForNotificationMethod(6);
        }
    }

    public void writeCasioSettingForPaceGuide(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_PACE_GUIDE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) -128);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForPaceGuide() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForPaceGuide(6);
        }
    }

    public void writeCasioSettingForProgramTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 42);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForProgramTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForProgramTMR(6);
        }
    }

    public void writeCasioSettingForReminder(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_REMINDER,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 49);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForReminder() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForReminder(6);
        }
    }

    public void writeCasioSettingForRunMeasurement(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 64);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForRunMeasurement() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForRunMeasurement(6);
        }
    }

    public void writeCasioSettingForRunModeFace(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 62);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForRunModeFace() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForRunModeFace(6);
        }
    }

    public void writeCasioSettingForSTW(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 28);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTW(6);
        }
    }

    public void writeCasioSettingForSTWConnectionParameter(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                              (byte) 43);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWConnectionParameter() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTWConnectionParameter(6);
        }
    }

    public void writeCasioSettingForSTWTargetLastTime(byte[] value) {
        boolean success =
                writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME,
                                    value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                    (byte) 52);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetLastTime() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTWTargetLastTime(6);
        }
    }

    /**
     * Same two-unit split as the navi-point write: unit 0 carries bytes 0-15 and unit 1 the rest,
     * both sent with tag 41.
     */
    public void writeCasioSettingForSTWTargetTime(byte[] value) {
        // 2 units: each prefixed by its unit number
        if (value != null && value.length > 16) {
            byte[] data = new byte[17];
            data[0] = 0;
            System.arraycopy(value, 0, data, 1, 16);
            boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME,
                                                  data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 41);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() unit=0 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
                return;
            }
            // With 20 input bytes, unit 1 is 5 bytes: the prefix 1 plus bytes 16-19.
            data = new byte[value.length - 15];
            data[0] = 1;
            System.arraycopy(value, 16, data, 1,
                             value.length - 16);
            success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME,
                                          data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 41);
            Log.d(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() unit=1 success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForSTWTargetTime(6);
            }
            return;
        }
        Log.w(Tag.BLUETOOTH, "writeCasioSettingForSTWTargetTime() invalid value="
                + CasioLibUtil.toHexString(value));
        notifyOnWriteWfsSettingForSTWTargetTime(6);
    }

    /**
     * Builds and writes one schedule-timer entry. The two times are handled independently, so
     * either can be absent while the other is set.
     */
    public void writeCasioSettingForScheduleTimer(byte timerNo,
                                                  int time1_calendarField, long time1_timeMillis,
                                                  long time2_timeMillis) {
        // The frame is always 12 bytes: the timer number, the calendar field, then two 5-byte
        // times starting at offsets 2 and 7.
        byte[] data = new byte[12];
        data[0] = timerNo;
        // Only the low 8 bits of the int survive the cast, so the field value has to fit in one
        // byte.
        data[1] =
                (byte) time1_calendarField;
        // Each time is 5 BCD bytes (yy MM dd HH mm) in UTC; all 0xFF means no time
        if (time1_timeMillis <= 0) {
            // Any value at or below zero counts as no time, including the epoch itself. The fill
            // end index is exclusive, so 2..7 covers bytes 2 through 6.
            Arrays.fill(data, 2,
                        7, (byte) 0xFF);
        } else {
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time1_timeMillis);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so January (0) is sent as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Two BCD digits hold only 0-99, so the century is dropped: 2025 becomes 25, sent as
            // 0x25.
            data[2] =
                    BleUtil.toBCDFromInt(year % 100);
            data[3] =
                    BleUtil.toBCDFromInt(month);
            data[4] =
                    BleUtil.toBCDFromInt(day);
            // For 14:05 this gives hour 0x14 and minute 0x05.
            data[5] =
                    BleUtil.toBCDFromInt(hour);
            data[6] =
                    BleUtil.toBCDFromInt(minute);
        }
        // The second time follows the same rule as the first, filling bytes 7 through 11 when
        // absent.
        if (time2_timeMillis <= 0) {
            Arrays.fill(data, 7,
                        12, (byte) 0xFF);
        } else {
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time2_timeMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            data[7] =
                    BleUtil.toBCDFromInt(year % 100);
            data[8] =
                    BleUtil.toBCDFromInt(month);
            data[9] =
                    BleUtil.toBCDFromInt(day);
            data[10] =
                    BleUtil.toBCDFromInt(hour);
            data[11] =
                    BleUtil.toBCDFromInt(minute);
        }
        // This goes out as a single write, and its length never varies.
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER,
                                              data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                              (byte) 60);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForScheduleTimer() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForScheduleTimer(6);
        }
    }

    public void writeCasioSettingForSensor(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_SENSOR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 47);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForSensor() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSensor(6);
        }
    }

    public void writeCasioSettingForTMR(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TMR,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 24);
        Log.d(Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(6);
        }
    }

    public void writeCasioSettingForTargetValue(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_TARGET_VALUE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 67);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForTargetValue() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTargetValue(6);
        }
    }

    public void writeCasioSettingForUserProfile(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SETTING_FOR_USER_PROFILE,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 69);
        Log.d(Tag.BLUETOOTH, "writeCasioSettingForUserProfile() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForUserProfile(6);
        }
    }

    public void writeCasioSmartAlarm(byte[] value) {
        boolean success = writeCharacteristic(GattUuid.CASIO_SMART_ALARM,
                                              value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 80);
        Log.d(Tag.BLUETOOTH, "writeCasioSmartAlarm() success=" + success);
        if (!success) {
            notifyOnWriteWfsSmartAlarm(6);
        }
    }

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
        // The total goes to the start request and to the listener below, which ends the transfer with it.
        final int totalDataSize = dataSize;

        // The Convoy transfer runs on ConvoyWriteListener (the Data Request SP / Convoy write results).
        addListener(new ConvoyWriteListener(this, callback, convoyDataList, sequenceNumber, totalDataSize));
        // Rx (RxJava 1) variant of the same transfer, kept for reference:
        // // 一回だけ実行されるので、無名クラスで実装・登録
        // addListener(new RemoteWatchFeatureServiceListenerBase() {
        //     @Override
        //     public void onReadWfsConvoy(int status, byte[] value) {
        //         // Removing the listener first makes it fire once, whichever path below returns.
        //         removeListener(this);

        //         // シーケンス番号が異なる場合はfalseで返す（自身で呼ばない限り発生しないはず）
        //         if (value[0] != sequenceNumber) {
        //             callback.onWriteConvoyData(false);
        //             return;
        //         }

        //         int offset = 1;
        //         // Reply layout: byte 0 is the sequence number, byte 1 the transfer type, and bytes
        //         // 2-3 the available data size. After this line, offset points at byte 2.
        //         ConvoyDataType convoyDataType = ConvoyDataType.fromValue(value, offset++);

        //         // Convoyデータの転送種別が異なる場合はfalseで返す（自身で呼ばない限り発生しないはず）
        //         if (convoyDataType != ConvoyDataType.DATA) {
        //             callback.onWriteConvoyData(false);
        //             return;
        //         }

        //         // 送信可能Dataサイズを取得（このサイズ以上は送れない）
        //         int availableDataSize = CasioLibUtil.getInt16(value, offset);
        //         // The size check compares the summed length of all chunks, not the length of any
        //         // single chunk.
        //         offset += 2;

        //         // 送信サイズが送信可能サイズよりも大きい場合にはエラーとしてfalseを返す
        //         if (totalDataSize > availableDataSize) {
        //             callback.onWriteConvoyData(false);
        //             return;
        //         }

        //         // 非同期処理にするためのRx処理
        //         Observable.from(convoyDataList)
        //             // シーケンシャル処理にするための遅延
        //             .concatMap(target -> {
        //                 // concatMap sends one chunk at a time, in list order, each held back 10
        //                 // ms. For example, 3 chunks take at least 30 ms before the completion
        //                 // request.
        //                 return Observable.just(target)
        //                     .delay(10, TimeUnit.MILLISECONDS);
        //             })
        //             // 書き込み要求
        //             .map(target -> {
        //                 // Each chunk gets a two-byte header. For example, an 18-byte chunk becomes
        //                 // a 20-byte write: [sequenceNumber, DATA, 18 data bytes].
        //                 byte[] writeValue = new byte[target.length + 2];

        //                 int writeOffset = 0;
        //                 // Every chunk repeats the sequence number of this transfer.
        //                 writeValue[writeOffset++] = sequenceNumber;
        //                 writeValue[writeOffset++] = ConvoyDataType.DATA.getValue();

        //                 // Dataをコピー
        //                 System.arraycopy(target, 0, writeValue, writeOffset, target.length);

        //                 // Convoy chunks are written without response, unlike the other
        //                 // characteristic writes in this class.
        //                 boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY, writeValue,
        //                     BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        //                 Log.d(Log.Tag.BLUETOOTH, "convoyWrite() success=" + success);

        //                 if (!success) {
        //                     callback.onWriteConvoyData(false);
        //                     return false;
        //                 }
        //                 return true;
        //             })
        //             .toList()
        //             .subscribeOn(Schedulers.io())
        //             .observeOn(AndroidSchedulers.mainThread())
        //             .subscribe(resultList -> {
        //                 // ConvoyのDATA送信完了要求へ
        //                 writeConvoyDataCompleteAsync(sequenceNumber, callback);
        //             });
        //     }
        // });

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

    public final static class AlarmInfo {

        public enum Condition {
            OFF,
            ONETIME,
            DAILY;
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
        SONY_FIRM(7, 8),
        CASIO_FIRM(9),
        BLE_FIRM_VER(12),
        BLE_ADDITIONAL_INFO1(13),
        BLE_ADDITIONAL_INFO2(14),
        REWRITABLE_SUB_WATCH_SOFT(16),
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

    /**
     * Runs one Convoy transfer. The first successful Data Request SP result starts writing the
     * dataList items in order. The next successful SP result, after the last item, ends the transfer.
     * Any failure removes this listener and reports false.
     */
    private static class ConvoyWriteListener extends RemoteWatchFeatureServiceListenerBase {
        final RemoteCasioWatchFeaturesService service;
        final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener;
        final List dataList;
        boolean mBeforeWriteConvoy = true;
        private int mDataIndex = 0;
        final byte categories;
        final int length;

        public ConvoyWriteListener(RemoteCasioWatchFeaturesService service,
                                   RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener,
                                   List dataList,
                                   byte categories,
                                   int length) {
            this.service = service;
            this.listener = listener;
            this.dataList = dataList;
            this.categories = categories;
            this.length = length;
        }

        @Override
        public void onWriteConvoy(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(Log.Tag.BLUETOOTH, "Failed to write Convoy.");
                service.removeListener(this);
                listener.onWriteConvoyData(false);
                return;
            }
            // Each following write waits WRITE_COMMAND_MARGIN ms. The index only advances on the
            // handler's thread.
            final Handler handler = RemoteCasioWatchFeaturesService.getServiceHandler(service);
            // 次のConvoyデータを書き込み、全て書き込んだらData Request SPを書き込む
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ++mDataIndex;
                    if (mDataIndex < dataList.size()) {
                        service.writeCasioConvoy((byte[]) dataList.get(mDataIndex));
                    } else {
                        service.writeCasioDataRequestSP(
                                (byte) 4, categories, length);
                    }
                }
            }, RemoteGattServiceBase.WRITE_COMMAND_MARGIN);
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(Log.Tag.BLUETOOTH, "Failed to write Data Request SP.");
                service.removeListener(this);
                listener.onWriteConvoyData(false);
                return;
            }
            // With an empty dataList, the first successful SP result ends the transfer at once with
            // true.
            if (mBeforeWriteConvoy && dataList.size() > 0) {
                mBeforeWriteConvoy = false;
                mDataIndex = 0;
                service.writeCasioConvoy((byte[]) dataList.get(0));
            } else {
                service.removeListener(this);
                listener.onWriteConvoyData(true);
            }
        }
    }
}
