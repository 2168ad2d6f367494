/*
 * Collects the findings of one time-correct-info update through setters as the update runs; the
 * update reason, last-known location, the two time-zone flags and the NTP list are the only values
 * it reads back. Request start and end times come from elapsedRealtime, and each NtpData holds one
 * server's answer or failure state, with its clock offset filled in later by setOffset.
 */
package com.dradania.casiolib.gts;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * What one time-correct-info update found: the device state at its start, the location and
 * time zone step, and the accepted NTP samples.
 */
public class Result {
    /**
     * Only field set by the constructor; the rest start at their defaults and are filled in by
     * setters.
     */
    private final GTSClock.UpdateReason mUpdateReason;
    private String mSimOperator;
    private int mNetworkType;
    private boolean mAutoTime;
    private boolean mAutoTimeZone;
    private String mTimeZoneID;
    private long mRequestStartRealtime;
    private long mRequestEndRealtime;
    private Location mLastKnownLocation;
    private String mDiffCacheLOC;
    private boolean mUseTzLib;
    private boolean mUnknownTimeZone;
    private boolean mTimezoneChanged;
    /**
     * Starts true, so the DST step counts as failed unless something calls
     * setTzDSTUpdateFailed(false).
     */
    private boolean mTzDSTUpdateFailed = true;
    private double mLatitude;
    private double mLongitude;
    private String mProvider;
    private long mLocationRealtime;
    private boolean mGetGpsTime;
    private boolean mOffsetUpdateFailed;
    /**
     * Final and created empty; addData appends, so samples accumulate in arrival order with
     * duplicates kept.
     */
    private final List<NtpData> mDataList = new ArrayList<>();

    public Result(GTSClock.UpdateReason aUpdateReason) {
        mUpdateReason = aUpdateReason;
    }

    public GTSClock.UpdateReason getUpdateReason() {
        return mUpdateReason;
    }

    public void setSimOperator(String aSimOperator) {
        mSimOperator = aSimOperator;
    }

    public void setNetworkType(int aNetworkType) {
        mNetworkType = aNetworkType;
    }

    public void setAutoTime(boolean aAutoTime) {
        mAutoTime = aAutoTime;
    }

    public void setAutoTimeZone(boolean aAutoTimeZone) {
        mAutoTimeZone = aAutoTimeZone;
    }

    public void setTimeZoneID(String aTimeZoneID) {
        mTimeZoneID = aTimeZoneID;
    }

    /**
     * aContext is not used; elapsedRealtime keeps counting through wall-clock changes, so start
     * and end bracket the request even if the OS time is corrected meanwhile.
     */
    public void onRequestStart(Context aContext) {
        mRequestStartRealtime = SystemClock.elapsedRealtime();
    }

    public void onRequestEnd() {
        mRequestEndRealtime = SystemClock.elapsedRealtime();
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public void setLastKnownLocation(Location aLocation) {
        mLastKnownLocation = aLocation;
    }

    public void setDiffCacheLOC(String aDiffCacheLOC) {
        mDiffCacheLOC = aDiffCacheLOC;
    }

    public void setUseTzLib(boolean aUseTzLib) {
        mUseTzLib = aUseTzLib;
    }

    /**
     * Like setTimezoneChanged, a one-way flag: nothing in this class clears it.
     */
    public void setUnknownTimezone() {
        mUnknownTimeZone = true;
    }

    public boolean isUnknownTimeZone() {
        return mUnknownTimeZone;
    }

    public void setTimezoneChanged() {
        mTimezoneChanged = true;
    }

    public boolean isTimezoneChanged() {
        return mTimezoneChanged;
    }

    public void setTzDSTUpdateFailed(boolean aFailed) {
        mTzDSTUpdateFailed = aFailed;
    }

    public void setLatitude(double aLatitude) {
        mLatitude = aLatitude;
    }

    public void setLongitude(double aLongitude) {
        mLongitude = aLongitude;
    }

    public void setProvider(String aProvider) {
        mProvider = aProvider;
    }

    public void setLocationRealtime(long aLocationRealtime) {
        mLocationRealtime = aLocationRealtime;
    }

    public void setGetGpsTime(boolean aGetGpsTime) {
        mGetGpsTime = aGetGpsTime;
    }

    /**
     * No check on state: failed samples are stored alongside successful ones.
     */
    public void addData(NtpData aData) {
        mDataList.add(aData);
    }

    /**
     * Returns the list itself, so changes by the caller affect this result; entries stay in the
     * order addData received them.
     */
    public List<NtpData> getDataList() {
        return mDataList;
    }

    public void setOffsetUpdateFailed(boolean aFailed) {
        mOffsetUpdateFailed = aFailed;
    }

    /**
     * One SNTP answer, or the reason a server gave none.
     */
    public static class NtpData {
        public enum State {
            SUCCESS,
            FAILED_TIMEOUT,
            FAILED_UNKNOWN_HOST,
            FAILED_UNKNOWN
        }

        private final NtpServer mNtpServer;
        private final State mState;
        private final String mIPAddress;
        private final int mStratum;
        private final long mTime;
        private final long mReference;
        private final long mRoundtrip;
        /**
         * The only mutable NtpData field: 0 until setOffset is called.
         */
        private long mOffset;

        /**
         * @param aNtpTime server time at the moment of aNtpRef [ms]
         * @param aNtpRef elapsedRealtime when the answer came [ms]
         */
        public NtpData(NtpServer aNtpServer, String aIPAddress, int aStratum, long aNtpTime, long aNtpRef, long aRtt) {
            // Constructor for an answered request; the state is always SUCCESS.
            this(aNtpServer, State.SUCCESS, aIPAddress, aStratum, aNtpTime, aNtpRef, aRtt);
        }

        /**
         * Constructor for a failed request: IP address null, stratum, time, reference and round
         * trip all 0.
         */
        public NtpData(NtpServer aNtpServer, State aState) {
            this(aNtpServer, aState, null, 0, 0, 0, 0);
        }

        private NtpData(NtpServer aNtpServer, State aState, String aIPAddress, int aStratum, long aNtpTime, long aNtpRef, long aRtt) {
            mNtpServer = aNtpServer;
            mState = aState;
            mIPAddress = aIPAddress;
            mStratum = aStratum;
            mTime = aNtpTime;
            mReference = aNtpRef;
            mRoundtrip = aRtt;
        }

        public State getState() {
            return mState;
        }

        public NtpServer getNtpServer() {
            return mNtpServer;
        }

        public String getIPAddress() {
            return mIPAddress;
        }

        public int getStratum() {
            return mStratum;
        }

        public long getTime() {
            return mTime;
        }

        public long getReference() {
            return mReference;
        }

        public long getRoundtrip() {
            return mRoundtrip;
        }

        public long getOffset() {
            return mOffset;
        }

        /**
         * The server time carried forward to aRealtime, less the OS wall time aNow taken at that
         * same moment.
         */
        public void setOffset(long aRealtime, long aNow) {
            // Example: a server time of 1,000,000 taken at realtime 5,000, carried to realtime
            // 7,000, is 1,002,000; with aNow at 1,001,500 the offset is 500, meaning the OS clock
            // is 500 ms behind the server.
            mOffset = mTime + (aRealtime - mReference) - aNow;
        }
    }
}
