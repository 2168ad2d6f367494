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

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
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

}
