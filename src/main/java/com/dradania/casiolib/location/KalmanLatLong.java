package com.dradania.casiolib.location;

/**
 * A one-dimensional Kalman filter over latitude and longitude. The state is the position and
 * one variance in square metres; each fix's accuracy [m] is its measurement error, and the
 * variance grows by q² per second between fixes, q being the expected speed [m/s].
 */
public class KalmanLatLong {
    private static final float MIN_ACCURACY = 1f;

    private float mQMetresPerSecond;
    private long mTimeStampMilliseconds;
    private double mLat;
    private double mLng;
    /** Negative until the first fix. */
    private float mVariance = -1f;

    public int consecutiveRejectCount = 0;

    public KalmanLatLong(float aQMetresPerSecond) {
        mQMetresPerSecond = aQMetresPerSecond;
    }

    public double get_lat() {
        return mLat;
    }

    public double get_lng() {
        return mLng;
    }

    /**
     * Feeds one fix.
     *
     * @param aTimeStampMilliseconds time of the fix [ms]
     * @param aQMetresPerSecond expected speed from now on [m/s]
     */
    public void Process(double aLat, double aLng, float aAccuracy, long aTimeStampMilliseconds, float aQMetresPerSecond) {
        mQMetresPerSecond = aQMetresPerSecond;
        final float accuracy = Math.max(aAccuracy, MIN_ACCURACY);
        if (mVariance < 0) {
            mTimeStampMilliseconds = aTimeStampMilliseconds;
            mLat = aLat;
            mLng = aLng;
            mVariance = accuracy * accuracy;
            return;
        }
        final long duration = aTimeStampMilliseconds - mTimeStampMilliseconds;
        if (duration > 0) {
            // The position may have moved by q metres per second since the last fix.
            mVariance += duration * mQMetresPerSecond * mQMetresPerSecond / 1000f;
            mTimeStampMilliseconds = aTimeStampMilliseconds;
        }
        final float gain = mVariance / (mVariance + accuracy * accuracy);
        mLat += gain * (aLat - mLat);
        mLng += gain * (aLng - mLng);
        mVariance = (1f - gain) * mVariance;
    }
}
