/*
 * A flat record of one time-sync log entry. The copying constructor fills its numbered public
 * fields from an AccurateTimeCollectLogInfo. Boolean fields become 1 or 0, and mOSTimeOffset is
 * divided by 1000.0. v15 is not set by that constructor, so it stays null unless it is assigned
 * directly.
 */
package com.dradania.casiolib.gts;

public class AccurateTimeCollectLogItem
{
    public String v15;
    public long vId;
    public long v01_long;
    public String v01;
    public String v02;
    public String v03;
    public String v04;
    public String v05;
    public String v06;
    public String v07;
    public int v08;
    public String v09;
    public int v10;
    public int v11;
    public int v12;
    public int v13;
    public int v14;
    public String v16;
    public int v17;
    public long v18;
    public String v19;
    public int v20;
    public long v21;
    public int v22;
    public long v23;
    public int v24;
    public long v25;
    public int v26;
    public long v27;
    public int v28;
    public long v29;
    public int v30;
    public int v31;
    public double v32;
    public String v33;
    public int v34;
    public int v35;
    public int v36;
    public int v37;

    /**
     * Leaves every field at its Java default: null, 0 or 0.0.
     */
    public AccurateTimeCollectLogItem()
    {

    }

    public AccurateTimeCollectLogItem(AccurateTimeCollectLogInfo info)
    {
        vId = info.mId;
        v01_long = info.mGtsCurrentTimeMillis;
        v01 = info.mGtsCurrentTime;
        v02 = info.mDeviceBrand;
        v03 = info.mDeviceManufacturer;
        v04 = info.mDeviceModel;
        v05 = info.mOSVersion;
        v06 = info.mAppName;
        v07 = info.mAppVersion;
        v08 = info.mGtsUpdateReason;
        v09 = info.mSimOperator;
        v10 = info.mNetworkType;
        v11 = info.mConnectionType;
        v12 = info.mWiFiLinkSpeed;
        // Booleans are stored as 1 for true and 0 for false. v31 uses the same rule.
        v13 = info.mIsAutoTime ? 1 : 0;
        v14 = info.mIsAutoTimeZone ? 1 : 0;
        v16 = info.mOSDiff;
        v17 = info.mLocationProvider;
        v18 = info.mLocPastMinutes;
        v19 = info.mLocDiff;
        v20 = info.mGtsUpdateResult;
        v21 = info.mOffsetPastMinutes;
        v22 = info.mNtpDataListNum;

        v23 = info.mNtp1Rtt;
        v24 = info.mNtp1Stratum;
        v25 = info.mNtp2Rtt;
        v26 = info.mNtp2Stratum;
        v27 = info.mNtp3Rtt;
        v28 = info.mNtp3Stratum;
        v29 = info.mNtp4Rtt;
        v30 = info.mNtp4Stratum;

        v31 = info.mHasGpsTime ? 1 : 0;
        // Floating-point division keeps fractions, so an offset of 1500 becomes 1.5.
        v32 = info.mOSTimeOffset / 1000.0;
        v33 = info.mCacheLocDiff;
        v34 = info.mCityNo;
        v35 = info.mIsGtsCurrentSummerTime;
        v36 = info.mBatteryLevel;
        v37 = info.mIsBatteryCharging;
    }

}
