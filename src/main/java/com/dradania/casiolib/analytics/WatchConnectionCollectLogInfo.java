/*
 * Gathers a snapshot of phone, app, radio, Bluetooth pairing, screen and battery state into one
 * record of string fields and writes it to the database. setFixedValueAndSave fills most fields at
 * once and updates the stored OS-pairing preferences. It then registers a one-shot battery
 * receiver, and only that receiver fills the battery fields, logs the record and inserts it. The
 * insert therefore runs after the method returns, so any field a caller wants stored must be set
 * before the battery broadcast arrives. LOG_TYPE_BLE changes the pairing step: the flags are
 * reported but the stored pairing state is then reset.
 */
package com.dradania.casiolib.analytics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseDeviceTime;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Use one instance per log entry: the battery receiver keeps a reference to this object and
 * inserts whatever its fields hold when the broadcast is delivered.
 */
public class WatchConnectionCollectLogInfo
{
    /**
     * Stored in mLogType as a decimal string; setFixedValueAndSave treats only LOG_TYPE_BLE
     * differently.
     */
    public static final int LOG_TYPE_BT_OFF = 0;
    public static final int LOG_TYPE_BT_ON = 1;
    public static final int LOG_TYPE_BLE = 2;

    /**
     * Shared formatter giving the collect time to the millisecond; its pattern uses only digits,
     * so Locale.ENGLISH only keeps the output stable across device locales.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    static
    {
        // Forces UTC so mCollectTime does not depend on the device's current time zone.
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    public long mId;
    public String mWatchId;

    /**
     * UTC text form of mCollectTimeMillis; setCollectTime sets both together so they always
     * describe the same instant.
     */
    public String mCollectTime;
    @UseDeviceTime
    public long mCollectTimeMillis;

    public String mCityNo;
    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;
    public String mSimOperator;
    public String mNetworkType;
    public String mConnectionType;
    public String mWiFiLinkSpeed;
    public String mAirplaneMode;
    public String mWiFiState;
    /**
     * Decimal string of one of the LOG_TYPE_* constants.
     */
    public String mLogType;
    /**
     * Battery percentage as text, "-1" until the battery broadcast is handled or when its extras
     * are missing.
     */
    public String mBatteryLevel;
    public String mIsBatteryCharging;
    /**
     * "1" when an address recorded as OS-bonded is no longer bonded, otherwise "0".
     */
    public String mClearOSPairingFlag;
    public String mAppState;
    public String mClearAppPairingFlag;

    public String mBLEWatchModel;
    public String mBLEConnectType;
    public String mBLEDisconnectedState;
    public String mBLEConnectionTime;
    public String mBLEDisconnectedReason;
    public String mBLERssi0;
    public String mBLERssi1;
    public String mBLERssi2;
    public String mBLERssi3;

    public String mAirDataResult;
    public String mAirDataWatchVersion;
    public String mAirDataAppVersion;
    public String mAirDataBatteryLevel;
    public String mAirDataTemperature;
    public String mAirDataFlashStatus;
    public String mAirDataCategories;
    public String mAirDataStartStateReason;
    public String mAirDataMtuSize;
    public String mAirDataRestartSectorCount;

    /**
     * Logs every field at debug level; it runs in the receiver just before the insert, so the
     * output matches the stored row.
     */
    private void dumpStatus()
    {
        Log.Tag TAG = Log.Tag.OTHER;
        Log.d(TAG, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId);
        Log.d(TAG, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo);
        Log.d(TAG, "    DeviceBrand=" + mDeviceBrand + ", DeviceManufacturer=" + mDeviceManufacturer + ", DeviceModel=" + mDeviceModel + ", OSVersion=" + mOSVersion);
        Log.d(TAG, "    AppName=" + mAppName + ", AppVersion=" + mAppVersion);
        Log.d(TAG, "    SimOperator=" + mSimOperator + ", NetworkType=" + mNetworkType + ", ConnectionType=" + mConnectionType + ", WiFiLinkSpeed=" + mWiFiLinkSpeed + ", AirplaneMode=" + mAirplaneMode + ", WiFiState=" + mWiFiState + ", LogType=" + mLogType);
        Log.d(TAG, "    BatteryLevel=" + mBatteryLevel + ", IsBatteryCharging=" + mIsBatteryCharging + ", ClearOSPairingFlag=" + mClearOSPairingFlag);
        Log.d(TAG, "    AppState=" + mAppState + ", ClearAppPairingFlag=" + mClearAppPairingFlag);
        Log.d(TAG, "    BLEWatchModel=" + mBLEWatchModel + ", BLEConnectType=" + mBLEConnectType + ", BLEDisconnectedState=" + mBLEDisconnectedState + ", BLEConnectionTime=" + mBLEConnectionTime + ", BLEDisconnectedReason=" + mBLEDisconnectedReason);
        Log.d(TAG, "    BLERssi0=" + mBLERssi0 + ", BLERssi1=" + mBLERssi1 + ", BLERssi2=" + mBLERssi2 + ", BLERssi3=" + mBLERssi3);
        Log.d(TAG, "    AirData Result=" + mAirDataResult + ", WatchVersion=" + mAirDataWatchVersion + ", AppVersion=" + mAirDataAppVersion + ", Categories=" + mAirDataCategories);
        Log.d(TAG, "    AirData BatteryLevel=" + mAirDataBatteryLevel + ", Temperature=" + mAirDataTemperature + ", FlashStatus=" + mAirDataFlashStatus + ", Categories=" + mAirDataCategories);
        Log.d(TAG, "    AirData StartStateReason=" + mAirDataStartStateReason + ", MtuSize=" + mAirDataMtuSize + ", RestartSectorCount=" + mAirDataRestartSectorCount);
    }

    /**
     * Keeps the raw millis and derives the formatted UTC string from the same value, so the two
     * fields never disagree.
     */
    public void setCollectTime(long millies) {
        mCollectTimeMillis = millies;
        Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(millies);
        mCollectTime = SDF.format(cal.getTime());
    }

    /**
     * Fills the record and schedules its insert; logType selects whether the pairing preferences
     * are updated or reset.
     */
    public void setFixedValueAndSave(Context context, int logType) {
        CityInfo city = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        ApplicationInfo appInfo = context.getApplicationInfo();
        String appVersion = CasioLibUtil.getApplicationVersionName(context);

        // The collect time is the moment of this call, not the later moment when the battery
        // broadcast arrives.
        setCollectTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        mCityNo = String.valueOf(city.getCityNo());
        mDeviceBrand = Build.BRAND;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mOSVersion = Build.VERSION.RELEASE;

        mAppName = appInfo.packageName;
        mAppVersion = appVersion;

        TelephonyManager systemManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When the SIM is not ready, mSimOperator keeps its previous value, which is null on a
        // fresh instance.
        if (systemManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mSimOperator = systemManager.getSimOperator();
        }

        // getDataNetworkType needs READ_PHONE_STATE; without it NETWORK_TYPE_UNKNOWN (0) is
        // recorded instead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            mNetworkType = String.valueOf(systemManager.getDataNetworkType());
        } else {
            mNetworkType = String.valueOf(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        }

        // Both settings default to 0 when absent, so each field holds "0" or "1".
        mAirplaneMode = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        mWiFiState = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0));
        mLogType = String.valueOf(logType);

        // Copied into a new HashSet so the loop below can add addresses without changing the set
        // the prefs helper returned.
        Set<String> osPairingDevices = new HashSet<>(CasioLibPrefs.getOsPairingDeviceSet(context));
        boolean clearOsPairing = CasioLibPrefs.isClearOsPairing(context);
        BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(context);
        // With Bluetooth off, the stored set is left untouched and the clear flag keeps its stored
        // value.
        if (adapter.isEnabled()) {
            Set<BluetoothDevice> bondedDevices;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S  // Android 11 or lower
                    || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                bondedDevices = adapter.getBondedDevices();
            } else {
                // Without BLUETOOTH_CONNECT, do not collect pairing list.
                Log.Tag TAG = Log.Tag.BLUETOOTH;
                Log.w(TAG, "Need BLUETOOTH_CONNECT permission.");
                bondedDevices = Collections.emptySet();
            }

            // Skipped once the flag is already set. Example: stored {A, B}, bonded {A}: B is not
            // found, so the flag becomes true and is persisted unless the log type is BLE.
            if (!clearOsPairing) {
                // A previously paired device that is no longer bonded means the OS pairing was cleared.
                for (String pairingAddr : osPairingDevices) {
                    boolean bonded = false;
                    for (BluetoothDevice device : bondedDevices) {
                        if (pairingAddr.equals(device.getAddress())) {
                            bonded = true;
                            break;
                        }
                    }
                    if (!bonded) {
                        // For BLE logs the flag is only reported here, because the stored pairing
                        // state is reset further down.
                        if (logType != LOG_TYPE_BLE) {
                            CasioLibPrefs.setClearOsPairing(context, true);
                        }
                        clearOsPairing = true;
                        break;
                    }
                }
            }

            // Merges the current bonded addresses into the stored set. Example: stored {A}, bonded
            // {A, C} gives changed=true and saves {A, C}. Unbonded addresses are never removed,
            // which is what lets the check above detect them.
            boolean changed = false;
            for (BluetoothDevice device : bondedDevices) {
                String addr = device.getAddress();
                if (addr != null) {
                    changed |= osPairingDevices.add(addr);
                }
            }
            if (changed && logType != LOG_TYPE_BLE) {
                CasioLibPrefs.setOsPairingDeviceSet(context, osPairingDevices);
            }
        }
        mClearOSPairingFlag = String.valueOf(clearOsPairing ? 1 : 0);
        // A BLE log empties the stored set and clears the flag, so tracking starts again from the
        // next non-BLE log.
        if (logType == LOG_TYPE_BLE) {
            CasioLibPrefs.setOsPairingDeviceSet(context, Collections.<String>emptySet());
            CasioLibPrefs.setClearOsPairing(context, false);
        }
        // 0: all displays off, 1: display on and app in background, 2: display on and app in foreground
        String appState;
        DisplayManager manager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        // Any display not in STATE_OFF counts as on, so a dozing display also counts as on.
        boolean displayOn = Arrays.stream(manager.getDisplays())
                .anyMatch(display -> display.getState() != Display.STATE_OFF);
        if (displayOn) {
            boolean foreground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            appState = String.valueOf(foreground ? 2 : 1);
        } else {
            appState = String.valueOf(0);
        }
        mAppState = appState;
        // Read before the reset below so that this record still shows the flag that was set.
        mClearAppPairingFlag = String.valueOf(CasioLibPrefs.isClearAppPairing(context) ? 1 : 0);
        if (logType == LOG_TYPE_BLE) {
            CasioLibPrefs.setClearAppPairing(context, false);
        }

        // One-shot receiver that completes the record and performs the insert.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first means only the first delivered broadcast is handled, giving
                // one insert per call.
                context.unregisterReceiver(this);

                // Missing extras read as -1, which the checks below turn into the "-1" unknown
                // value.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if (level < 0 || scale < 0) {
                    mBatteryLevel = String.valueOf(-1);
                } else {
                    // Normalises to a percentage when the scale is not 100. Example: level 150,
                    // scale 200 gives 150*100/200 = 75.
                    mBatteryLevel = String.valueOf(scale != 100 ? level * 100 / scale : level);
                }

                if (status < 0) {
                    mIsBatteryCharging = String.valueOf(-1);
                } else {
                    // Only BATTERY_STATUS_CHARGING counts as 1; full, discharging and other
                    // statuses give 0.
                    mIsBatteryCharging = String.valueOf(status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
                }

                dumpStatus();

                // Write primitive log info in here, because of battery value unfixed.
                CasioLib.getInstance().getDBHelper().insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo.this);
            }
        };

        // Placeholders using the same "-1" unknown value as the receiver, until the broadcast
        // fills the real values.
        mBatteryLevel = String.valueOf(-1);
        mIsBatteryCharging = String.valueOf(-1);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current battery state soon afterwards and triggers the insert.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
    }
}
