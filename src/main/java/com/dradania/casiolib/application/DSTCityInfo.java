/*
 * Pairs a city with a daylight-saving mode (automatic, forced on or forced off) held in two flags,
 * where mDstOn only counts when mAuto is false. Instances travel between components as three
 * Intent extras whose keys share a caller-chosen prefix. From the mode and the city's DST data
 * they decide summer time and the effective time zone.
 */
package com.dradania.casiolib.application;

import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.IntentCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.TimeZone;

public class DSTCityInfo {
    private static final String EXTRA_CITY_INFO = "extra_city_info";
    private static final String EXTRA_AUTO = "extra_auto";
    private static final String EXTRA_DST_ON = "extra_dst_on";

    private final CityInfo mCityInfo;
    private boolean mAuto = false;
    private boolean mDstOn = false;

    public enum DSTSetting {
        AUTO, DST_ON, DST_OFF
    }

    public DSTCityInfo(CityInfo cityInfo) {
        this(cityInfo, true, false);
    }

    /**
     * The CityInfo reference is shared with the source; only the two flags are copied.
     */
    public DSTCityInfo(final DSTCityInfo source) {
        this.mCityInfo = source.mCityInfo;
        this.mAuto = source.mAuto;
        this.mDstOn = source.mDstOn;
    }

    public DSTCityInfo(CityInfo cityInfo, boolean auto, boolean dstOn) {
        this.mCityInfo = cityInfo;
        this.mAuto = auto;
        this.mDstOn = dstOn;
    }

    public static DSTCityInfo createFrom(Intent data, String prefix) {
        final CityInfo cityInfo =
                (CityInfo) IntentCompat.getParcelableExtra(data, prefix + EXTRA_CITY_INFO, CityInfo.class);
        // Missing flags default to auto on and DST off, matching the one-argument constructor; a
        // missing city makes the whole result null.
        final boolean auto = data.getBooleanExtra(prefix + EXTRA_AUTO, true);
        final boolean dstOn = data.getBooleanExtra(prefix + EXTRA_DST_ON, false);
        if (cityInfo == null) {
            return null;
        }
        return new DSTCityInfo(cityInfo, auto, dstOn);
    }

    public void saveDataTo(Intent intent, String prefix) {
        // With prefix "dep_" the keys become dep_extra_city_info and so on, so createFrom must be
        // given the same prefix to read them back.
        intent.putExtra(prefix + EXTRA_CITY_INFO, mCityInfo);
        intent.putExtra(prefix + EXTRA_AUTO, mAuto);
        intent.putExtra(prefix + EXTRA_DST_ON, mDstOn);
    }

    public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
        // Order matters: an enabled city DST rule wins in auto mode, manual mode returns the
        // stored flag, and auto mode without such a rule falls back to the device rule when
        // nonzero, then to the Android time zone when an id exists, else false.
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(deviceType);
        } else if (!mAuto) {
            return mDstOn;
        }

        if (mCityInfo.getDstRule(deviceType) != 0) {
            return mCityInfo.isSummerTime(deviceType);
        } else {
            if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone();
            } else {
                return false;
            }
        }
    }

    public boolean isSummerTime(long localMillis, CasioLibUtil.DeviceType deviceType) {
        // Same decision order as isSummerTime(deviceType), applied to the given local time.
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(localMillis, deviceType);
        } else if (!mAuto) {
            return mDstOn;
        }

        if (mCityInfo.getDstRule(deviceType) != 0) {
            return mCityInfo.isSummerTime(localMillis, deviceType);
        } else {
            if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone(localMillis);
            } else {
                return false;
            }
        }
    }

    public CityInfo getCityInfo() {
        return mCityInfo;
    }

    public void setDSTSetting(DSTSetting dstSetting) {
        // A null setting throws NullPointerException at the switch.
        switch (dstSetting) {
            case AUTO:
                // AUTO leaves mDstOn as it was; getDSTSetting ignores it while mAuto is true.
                mAuto = true;
                break;
            case DST_OFF:
                mAuto = false;
                mDstOn = false;
                break;
            case DST_ON:
                mAuto = false;
                mDstOn = true;
                break;
            default:
                // do nothing.
        }
    }

    public DSTSetting getDSTSetting() {
        if (mAuto) {
            return DSTSetting.AUTO;
        } else if (mDstOn) {
            return DSTSetting.DST_ON;
        } else {
            return DSTSetting.DST_OFF;
        }
    }
    
    public TimeZone getTimeZone(CasioLibUtil.DeviceType deviceType) {
        int timeZone = mCityInfo.getTimeZone(deviceType);
        // The DST difference is added only when isSummerTime reports summer time, so with DST_ON
        // the offset always includes it.
        if (isSummerTime(deviceType)) {
            timeZone += mCityInfo.getDstDiff(deviceType);
        }
        return TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone));
    }
}
