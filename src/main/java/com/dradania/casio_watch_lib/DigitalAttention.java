/*
 * Serves Flutter method-channel calls about a watch's stored daily status records and its digital
 * attention settings. receiveMethod dispatches by method name to private helpers. Each helper
 * resolves the string identifier to a BluetoothDevice through BleManager, then to a WatchInfo
 * through the GattClientService, and acts only when that watch is paired. Results go back as
 * HashMaps: a "Result" boolean for the flag and test-data calls, or a "DigitalAttentionDataList"
 * of per-day maps for the range queries. The service reference is read from Library when the
 * singleton is built, so Library must already hold its service at the first getInstance call.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.analytics.DigitalAttentionTestDataLoader;
import com.dradania.casiolib.analytics.SelfCheckTestDataLoader;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.StatusInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DigitalAttention {
    /**
     * Read once when the singleton is constructed; nothing in this class reassigns it, and every
     * helper goes through this reference.
     */
    GattClientService mService = Library.getInstance().mService;

    private static DigitalAttention instance = null;
    /**
     * Lazy, unsynchronized creation; the first call is also the moment mService is captured from
     * Library.
     */
    public static DigitalAttention getInstance(){
        if( instance == null ) {
            instance = new DigitalAttention();
        }
        return instance;
    }

    /**
     * Compares method against fixed names and returns after the first match; an unknown name gets
     * notImplemented. The type of arg depends on the method. It is a String identifier for the
     * single-watch calls, and a HashMap with "Identifier" plus further keys for
     * GetDigitalAttentionDataFromDays and SetEnableUpdateData. A mismatched type throws
     * ClassCastException before result is answered.
     */
    public void receiveMethod(String method, Object arg, MethodChannel.Result result) {
        if (method.equals("GetDigitalAttention30DaysData")) {
            String identifier = (String) arg;
            HashMap map = getDigitalAttention30DaysData(identifier);
            result.success(map);
            return;
        }

        if (method.equals("GetDigitalAttentionDataFromDays")) {
            HashMap map = (HashMap) arg;
            HashMap results = getDigitalAttentionDataFromDays(map);
            result.success(results);
            return;
        }

        if (method.equals("ReplaceTestData")) {
            String identifier = (String) arg;
            HashMap map = replaceTestData(identifier);
            result.success(map);
            return;
        }

        if (method.equals("IsEnableUpdateData")) {
            String identifier = (String) arg;
            HashMap map = isEnableUpdateData(identifier);
            result.success(map);
            return;
        }

        if (method.equals("SetEnableUpdateData")) {
            HashMap map = (HashMap) arg;
            HashMap results = setEnableUpdateData(map);
            result.success(results);
            return;
        }

        if (method.equals("ReplaceSelfCheckTestData")) {
            String identifier = (String) arg;
            HashMap results = replaceSelfCheckTestData(identifier);
            result.success(results);
            return;
        }
        result.notImplemented();
    }

    /**
     * Returns null when BleManager has no WatchInfo for the identifier or that WatchInfo has no
     * device. Callers pass the result on to mService.getWatchInfo and then check only the
     * WatchInfo it returns.
     */
    private BluetoothDevice getBluetoothDevice(String identifier){
        WatchInfo deviceInfo = BleManager.getInstance().getWatchInfo(identifier);
        if(deviceInfo == null)return null;
        BluetoothDevice bluetoothDevice = deviceInfo.getDevice();
        if(bluetoothDevice == null)return null;

        return bluetoothDevice;
    }

    /**
     * Runs DigitalAttentionTestDataLoader for a paired watch and reports its boolean; an unknown
     * or unpaired watch reports false without loading anything.
     */
    private HashMap replaceTestData(String identifier) {
        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);
        boolean result = false;
        if( watchInfo != null && watchInfo.isPaired() ) {
            result = DigitalAttentionTestDataLoader.load(mService.getApplicationContext(), watchInfo.getDevice());
        }
        HashMap map = new HashMap();
        map.put("Result", result);
        return map;
    }

    /**
     * Same flow as replaceTestData, but the loader is SelfCheckTestDataLoader.
     */
    private HashMap replaceSelfCheckTestData(String identifier) {
        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);
        boolean result = false;
        if( watchInfo != null && watchInfo.isPaired() ) {
            result = SelfCheckTestDataLoader.load(mService.getApplicationContext(), watchInfo.getDevice());
        }
        HashMap map = new HashMap();
        map.put("Result", result);
        return map;
    }

    /**
     * Reports the watch's update flag. An unknown or unpaired watch also gives false, so false
     * alone does not tell "disabled" apart from "no paired watch".
     */
    private HashMap isEnableUpdateData(String identifier) {
        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);
        boolean result = false;
        if( watchInfo != null && watchInfo.isPaired() ) {
            result = watchInfo.isEnableUpdateDigitalAttentionData();
        }
        HashMap map = new HashMap();
        map.put("Result", result);
        return map;
    }

    /**
     * arg must hold "Identifier" as a String and "Enable" as a Boolean; a missing "Enable" makes
     * the unboxing cast throw NullPointerException.
     */
    private HashMap setEnableUpdateData(HashMap arg) {
        String identifier = (String) arg.get("Identifier");
        boolean enable = (boolean) arg.get("Enable");

        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);
        if( watchInfo != null && watchInfo.isPaired() ) {
            // The flag is changed on the WatchInfo, then persisted through saveWatchInfo.
            watchInfo.setEnableUpdateDigitalAttentionData(enable);
            mService.saveWatchInfo(watchInfo);
        }
        HashMap map = new HashMap();
        // Always true, even when the watch was unknown or unpaired and nothing was stored.
        map.put("Result", true);
        return map;
    }

    /**
     * Returns an empty map, with no "DigitalAttentionDataList" key, when the watch is unknown or
     * unpaired. It returns the key with an empty list when the watch is paired but has no records
     * in the window.
     */
    private HashMap getDigitalAttention30DaysData(String identifier) {
        HashMap result = new HashMap();
        List<HashMap> data = new ArrayList<>();

        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);

        if( watchInfo != null ) {
            if( watchInfo.isPaired() ) {
                // 30日分の WatchStatus データを取得する
                Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
                int endDays = StatusInfo.getDateFromTime(cal.getTimeInMillis());
                // Steps back 29 days from today's UTC date, so today plus 29 earlier days span 30
                // dates; if today is 31 March, the start is 2 March.
                cal.add(Calendar.DAY_OF_MONTH, -29);
                int startDays = StatusInfo.getDateFromTime(cal.getTimeInMillis());

                CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
                List<StatusInfo> list = helper.getWatchStatusList(watchInfo.getDevice(), startDays, endDays);
                // Each StatusInfo becomes one map. The key spellings, including the
                // lower-case-first count keys, are what the Dart caller looks up.
                for(StatusInfo status: list) {
                    HashMap item = new HashMap();
                    item.put("Date", status.getDate());
                    // "SelfCharge" comes from getChargePowerDa, while "ChargePower" comes from
                    // getChargePower.
                    item.put("SelfCharge", status.getChargePowerDa());
                    item.put("ChargePower", status.getChargePower());
                    item.put("BatteryPeak", status.getBatteryPeak());
                    item.put("SleepInMinute", status.getSleepTime());
                    item.put("GpsTimePlaceGetCount", status.getGpsTimePlaceGetCount());

                    List<Integer> hands = new ArrayList<>();
                    // Only bits 0 to 2 are read, giving HandType values 0, 1 and 2; higher bits
                    // are ignored. For example, a mask of 5 (binary 101) yields [0, 2].
                    int value = status.getAutoHandSetHands();
                    // ビットマスクしたら Dart 側の Enum にキャスト
                    if( (value & (1 << 0)) != 0 )
                        hands.add( HandType.HomeTimeSecond.getValue() );
                    if( (value & (1 << 1)) != 0 )
                        hands.add( HandType.HomeTimeMinute.getValue() );
                    if( (value & (1 << 2)) != 0 )
                        hands.add( HandType.HomeTimeHour12.getValue() );

                    item.put("AutoHandSetHands", hands);

                    item.put("tideCalcCount", status.getTideCalcCount());
                    item.put("lightCount", status.getLightCount());
                    item.put("buzzerCount", status.getBuzzerCount());
                    item.put("SecondHandPositionAutoDetectionMaxValue", status.getSecondHandPositionAutoDetectionMaxValue());
                    item.put("MinuteHandPositionAutoDetectionMaxValue", status.getMinuteHandPositionAutoDetectionMaxValue());
                    item.put("SecondHandPositionAutoDetectionPolarityError", status.isSecondHandPositionAutoDetectionPolarityError());
                    item.put("SecondHandPositionAutoDetectionGearError", status.isSecondHandPositionAutoDetectionGearError());
                    item.put("MinuteHandPositionAutoDetectionGearError", status.isMinuteHandPositionAutoDetectionGearError());
                    item.put("PulseControllerError", status.isPulseControllerError());
                    data.add( item );
                }

                // The list is attached only inside the paired branch.
                result.put("DigitalAttentionDataList", data);
            }
        }
        return result;
    }

    /**
     * args must hold "Identifier" as a String and "BeforeDays" as an Integer; a missing
     * "BeforeDays" throws NullPointerException on unboxing.
     */
    private HashMap getDigitalAttentionDataFromDays(HashMap args) {
        String identifier = (String) args.get("Identifier");
        int beforeDays = (int) args.get("BeforeDays");

        HashMap result = new HashMap();
        List<HashMap> data = new ArrayList<>();

        BluetoothDevice bluetoothDevice = getBluetoothDevice(identifier);
        WatchInfo watchInfo = mService.getWatchInfo(bluetoothDevice);

        if( watchInfo != null ) {
            if( watchInfo.isPaired() ) {
                // beforeDays 日分の WatchStatus データを取得する
                Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
                int endDays = StatusInfo.getDateFromTime(cal.getTimeInMillis());
                // Moves back beforeDays minus 1 days, so the window holds beforeDays dates
                // including today. BeforeDays 7 moves back 6 days and BeforeDays 1 stays on today.
                // BeforeDays 0 moves one day forward, putting startDays after endDays.
                cal.add(Calendar.DAY_OF_MONTH, (beforeDays - 1 ) * -1);
                int startDays = StatusInfo.getDateFromTime(cal.getTimeInMillis());

                CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
                Log.d(Log.Tag.OTHER, "getDigitalAttentionDataFromDays identifier=" + identifier + " beforeDays=" + beforeDays);
                Log.d(Log.Tag.OTHER, "getDigitalAttentionDataFromDays beforeDaysDate=" + startDays + " todayDate=" + endDays);
                List<StatusInfo> list = helper.getWatchStatusList(watchInfo.getDevice(), startDays, endDays);
                // The per-record map building repeats the loop in getDigitalAttention30DaysData,
                // so a key or field change must be made in both places.
                for(StatusInfo status: list) {
                    HashMap item = new HashMap();
                    item.put("Date", status.getDate());
                    item.put("SelfCharge", status.getChargePowerDa());
                    item.put("ChargePower", status.getChargePower());
                    item.put("BatteryPeak", status.getBatteryPeak());
                    item.put("SleepInMinute", status.getSleepTime());
                    item.put("GpsTimePlaceGetCount", status.getGpsTimePlaceGetCount());

                    List<Integer> hands = new ArrayList<>();
                    int value = status.getAutoHandSetHands();
                    // ビットマスクしたら Dart 側の Enum にキャスト
                    if( (value & (1 << 0)) != 0 )
                        hands.add( HandType.HomeTimeSecond.getValue() );
                    if( (value & (1 << 1)) != 0 )
                        hands.add( HandType.HomeTimeMinute.getValue() );
                    if( (value & (1 << 2)) != 0 )
                        hands.add( HandType.HomeTimeHour12.getValue() );

                    item.put("AutoHandSetHands", hands);

                    item.put("tideCalcCount", status.getTideCalcCount());
                    item.put("lightCount", status.getLightCount());
                    item.put("buzzerCount", status.getBuzzerCount());
                    item.put("SecondHandPositionAutoDetectionMaxValue", status.getSecondHandPositionAutoDetectionMaxValue());
                    item.put("MinuteHandPositionAutoDetectionMaxValue", status.getMinuteHandPositionAutoDetectionMaxValue());
                    item.put("SecondHandPositionAutoDetectionPolarityError", status.isSecondHandPositionAutoDetectionPolarityError());
                    item.put("SecondHandPositionAutoDetectionGearError", status.isSecondHandPositionAutoDetectionGearError());
                    item.put("MinuteHandPositionAutoDetectionGearError", status.isMinuteHandPositionAutoDetectionGearError());
                    item.put("PulseControllerError", status.isPulseControllerError());
                    data.add( item );
                }

                result.put("DigitalAttentionDataList", data);
            }
        }
        return result;
    }
}
