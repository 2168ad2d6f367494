/*
 * Answers the getWatchStatus channel call with one watch's stored status for a given date.
 * receiveMethod reads identifier and yearMonthDate from the arguments. getWatchStatus resolves the
 * identifier to a BluetoothDevice through BleManager, turns the date string into an int and asks
 * the CasioLib database for a StatusInfo. Its fields are then copied into a string-keyed map for
 * the caller. An unknown watch, a watch without a device, or a date that is not a nonzero number
 * each produce a null success rather than an error.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WatchStatusManager {

  private static WatchStatusManager instance;

  /**
   * Returns null either when BleManager knows no watch for the identifier or when that watch has
   * no device.
   */
  private BluetoothDevice getBluetoothDevice(String identifier) {
    WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);

    if (null == watchInfo) {
      return null;
    }

    BluetoothDevice device = watchInfo.getDevice();

    if (null == device) {
      return null;
    }

    return device;
  }

  public static WatchStatusManager getInstance() {
    if (null == instance) {
      instance = new WatchStatusManager();
    }

    return instance;
  }

  /**
   * getIntYearMonthDate: returns 0 when the string is not a number
   */
  private int getIntYearMonthDate(String yearMonthDate) {
    int date = 0;

    try {
      // An empty, null or non-numeric string fails to parse and leaves 0. The string "0" also
      // gives 0, and the caller rejects 0 in every case.
      date = Integer.parseInt(yearMonthDate);
    }

    catch (NumberFormatException exception) {

    }

    return date;
  }

  private WatchInfo.StatusInfo getWatchStatus(String identifier, String yearMonthDate) {
    BluetoothDevice device = getBluetoothDevice(identifier);

    if (null == device) {
      return null;
    }

    int date = getIntYearMonthDate(yearMonthDate);

    // Zero marks a date that could not be parsed, so the database is not queried.
    if (0 == date) {
      return null;
    }

    return CasioLib.getInstance().getDBHelper().getWatchStatus(device, date);
  }

  /**
   * Prefixes the event name with this class's simple name, so an event named x is sent as
   * WatchStatusManager.x.
   */
  private void invokeEvent(String eventName, HashMap arguments) {
    CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, arguments);
  }

  public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
    if (method.equals("getWatchStatus")) {
      // The arguments must be a HashMap whose two entries are Strings or null; any other type
      // throws ClassCastException.
      HashMap<String, Object> parameter = (HashMap<String, Object>) arguments;
      WatchInfo.StatusInfo statusInfo = getWatchStatus((String)parameter.get("identifier"), (String)parameter.get("yearMonthDate"));

      if (null == statusInfo) {
        result.success(null);
      } else {
        // Each StatusInfo getter fills one fixed key; renaming a key changes the map the caller
        // receives.
        HashMap status = new HashMap();

        status.put("date", statusInfo.getDate());
        status.put("setTimeCount", statusInfo.getSetTimeCount());
        status.put("setTimeOtherBleCount", statusInfo.getSetTimeOtherBLECount());
        status.put("chargePower", statusInfo.getChargePower());
        status.put("chargePowerDa", statusInfo.getChargePowerDa());
        status.put("batteryPeak", statusInfo.getBatteryPeak());
        status.put("sleepTime", statusInfo.getSleepTime());
        status.put("gpsTimePlaceGetCount", statusInfo.getGpsTimePlaceGetCount());
        status.put("autoHandSetHands", statusInfo.getAutoHandSetHands());
        status.put("lightCount", statusInfo.getLightCount());
        status.put("buzzerCount", statusInfo.getBuzzerCount());
        status.put("tideCalcCount", statusInfo.getTideCalcCount());
        status.put("secondHandPositionAutoDetectionMaxValue", statusInfo.getSecondHandPositionAutoDetectionMaxValue());
        status.put("secondHandPositionAutoDetectionPolarityError", statusInfo.isSecondHandPositionAutoDetectionPolarityError());
        status.put("secondHandPositionAutoDetectionGearError", statusInfo.isSecondHandPositionAutoDetectionGearError());
        status.put("minuteHandPositionAutoDetectionMaxValue", statusInfo.getMinuteHandPositionAutoDetectionMaxValue());
        status.put("minuteHandPositionAutoDetectionGearError", statusInfo.isMinuteHandPositionAutoDetectionGearError());
        status.put("pulseControllerError", statusInfo.isPulseControllerError());

        result.success(status);
      }
    } else {
      // Every method name other than getWatchStatus is reported as not implemented.
      result.notImplemented();
    }
  }
}
