/*
 * Flat, column-style copy of a WatchConnectionCollectLogInfo, where each vNN field maps to one
 * source field as its trailing comment says. The copying constructor copies text fields by
 * reference and parses the numeric string fields into ints. Any value that does not parse,
 * including null, becomes -1, the same value the source already uses for unknown battery data.
 */
package com.dradania.casiolib.analytics;

public class WatchConnectionCollectLogItem {
    public long vId;                 // Id
    public String v01;               // WatchId
    public long v02_long;            // CollectTimeMillis
    public String v02;               // CollectTime

    public String v03;               // CityNo
    public String v04;               // Build.BRAND
    public String v05;               // Build.MANUFACTURER
    public String v06;               // Build.MODEL
    public String v07;               // Build.VERSION.RELEASE
    public String v08;               // AppName (package name)
    public String v09;               // CasioLibUtil.getApplicationVersionName

    public String v10;               // TelephonyManager.getSimOperator
    public int v11;                  // TelephonyManager.getDataNetworkType
    public int v12;                  // ConnectionType
    public int v13;                  // WiFiLinkSpeed
    public int v14;                  // AirplaneMode
    public int v15;                  // Settings.Global.WIFI_ON
    public int v16;                  // LogType
    public int v17;                  // BatteryLevel
    public int v18;                  // IsBatteryCharging
    public int v19;                  // ClearOSPairingFlag
    public int v20;                  // AppState
    public int v21;                  // ClearAppPairingFlag

    public String v22;               // BLEWatchModel
    public String v23;               // BLEConnectType
    public String v24;               // BLEDisconnectedState
    public String v25;               // BLEConnectionTime
    public String v26;               // BLEDisconnectedReason
    public String v27;               // BLERssi0
    public String v28;               // BLERssi1
    public String v29;               // BLERssi2
    public String v30;               // BLERssi3

    public String v31;               // AirDataResult
    public String v32;               // AirDataWatchVersion
    public String v33;               // AirDataAppVersion
    public String v34;               // AirDataCategories
    public String v35;               // AirDataBatteryLevel
    public String v36;               // AirDataTemperature
    public String v37;               // AirDataFlashStatus
    public String v38;               // AirDataStartStateReason
    public String v39;               // AirDataMtuSize
    public String v40;               // AirDataRestartSectorCount

    /**
     * Leaves every field at its default, null or 0, for callers that fill the fields directly.
     */
    public WatchConnectionCollectLogItem() {}

    /**
     * Takes a snapshot: later changes to info are not reflected, so build the item after the info
     * is complete.
     */
    public WatchConnectionCollectLogItem(WatchConnectionCollectLogInfo info) {
        vId = info.mId;
        v01 = info.mWatchId;
        v02_long = info.mCollectTimeMillis;
        v02 = info.mCollectTime;
        v03 = info.mCityNo;
        v04 = info.mDeviceBrand;
        v05 = info.mDeviceManufacturer;
        v06 = info.mDeviceModel;
        v07 = info.mOSVersion;
        v08 = info.mAppName;
        v09 = info.mAppVersion;
        v10 = info.mSimOperator;
        // Example: "13" becomes 13, while a null or empty field becomes -1.
        v11 = parseInt(info.mNetworkType);
        v12 = parseInt(info.mConnectionType);
        v13 = parseInt(info.mWiFiLinkSpeed);
        v14 = parseInt(info.mAirplaneMode);
        v15 = parseInt(info.mWiFiState);
        v16 = parseInt(info.mLogType);
        // An unknown battery level is already "-1", so here -1 can mean either unknown or
        // unparsable.
        v17 = parseInt(info.mBatteryLevel);
        v18 = parseInt(info.mIsBatteryCharging);
        v19 = parseInt(info.mClearOSPairingFlag);
        v20 = parseInt(info.mAppState);
        v21 = parseInt(info.mClearAppPairingFlag);

        v22 = info.mBLEWatchModel;
        v23 = info.mBLEConnectType;
        v24 = info.mBLEDisconnectedState;
        v25 = info.mBLEConnectionTime;
        v26 = info.mBLEDisconnectedReason;
        v27 = info.mBLERssi0;
        v28 = info.mBLERssi1;
        v29 = info.mBLERssi2;
        v30 = info.mBLERssi3;

        v31 = info.mAirDataResult;
        v32 = info.mAirDataWatchVersion;
        v33 = info.mAirDataAppVersion;
        // Unlike the source field order, categories come before the air-data battery level here.
        v34 = info.mAirDataCategories;
        v35 = info.mAirDataBatteryLevel;
        v36 = info.mAirDataTemperature;
        v37 = info.mAirDataFlashStatus;
        v38 = info.mAirDataStartStateReason;
        v39 = info.mAirDataMtuSize;
        v40 = info.mAirDataRestartSectorCount;
    }

    /**
     * Returns -1 for any NumberFormatException, for example on null, empty, non-digit or
     * out-of-range text such as "2147483648".
     */
    private int parseInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (Exception ex) {
            return -1;
        }
    }
}
