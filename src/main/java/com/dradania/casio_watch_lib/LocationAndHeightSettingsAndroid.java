/*
 * Bridges the location-and-height settings between a Flutter method channel and the stored library
 * preferences. receiveMethod dispatches each call by name to a getter or setter in CasioLibPrefs.
 * Accuracy and power settings are stored as android.location.Criteria integers but travel over the
 * channel as names ("NoRequirement", "Low", "Medium", "High"), so paired int-to-name and
 * name-to-int converters translate in each direction. The one instance is built on first use from
 * the library's GATT client service and keeps that service and its application context for every
 * later call.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.location.Criteria;
import android.os.Build;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

public class LocationAndHeightSettingsAndroid {

    private static LocationAndHeightSettingsAndroid instance;

    GattClientService mService;
    Context mContext;

    /**
     * "Fine" is both the fallback of convertAccuracy and the fixed answer getAccuracyString gives
     * on API level 34 and above.
     */
    final String accuracyFineName = "Fine";

    private final int noRequirement = 0;
    private final int accuracyLow = 1;
    private final int accuracyMedium = 2;
    private final int accuracyHigh = 3;
    private final int powerLow = 1;
    private final int powerMedium = 2;
    private final int powerHigh = 3;

    /**
     * The names "Low", "Medium" and "High" are shared by the accuracy and the power conversions,
     * so both settings use the same strings on the channel.
     */
    private final String noRequirementName = "NoRequirement";
    private final String accuracyLowName = "Low";
    private final String accuracyMediumName = "Medium";
    private final String accuracyHighName = "High";

    /**
     * Maps Criteria.ACCURACY_FINE to "Fine" and ACCURACY_COARSE to "Coarse"; any other value logs
     * a warning and falls back to "Fine", so the caller gets one of just two strings.
     */
    private String convertAccuracy(int nativeAccuracy) {
        String ret;
        switch (nativeAccuracy) {
            case Criteria.ACCURACY_FINE:
                ret = accuracyFineName;
                break;
            case Criteria.ACCURACY_COARSE:
                ret = "Coarse";
                break;
            default:
                ret = accuracyFineName;
                Log.w(Log.Tag.OTHER, "GetHorizontalAccuracy no mapped. nativeAccuracy=" + nativeAccuracy);
                break;
        }
        return ret;
    }

    /**
     * Turns a stored horizontal-accuracy int into its channel name, e.g. a stored
     * Criteria.ACCURACY_MEDIUM becomes "Medium"; a value outside the four known constants logs a
     * warning and reads as "High".
     */
    private String convertHorizontalAccuracy(int nativeAccuracy) {
        String ret;
        switch (nativeAccuracy) {
            case Criteria.NO_REQUIREMENT:
                ret = noRequirementName;
                break;
            case Criteria.ACCURACY_LOW:
                ret = accuracyLowName;
                break;
            case Criteria.ACCURACY_MEDIUM:
                ret = accuracyMediumName;
                break;
            case Criteria.ACCURACY_HIGH:
                ret = accuracyHighName;
                break;
            default:
                ret = accuracyHighName;
                Log.w(Log.Tag.OTHER, "convertHorizontalAccuracy no mapped. nativeAccuracy=" + nativeAccuracy);
                break;
        }
        return ret;
    }

    /**
     * Same table shape as the accuracy converters but keyed on the Criteria.POWER_ constants,
     * reusing the accuracy names, e.g. POWER_LOW becomes "Low"; unknown values log and read as
     * "High".
     */
    private String convertPowerRequirement(int nativeRequirement) {
        String ret;
        switch (nativeRequirement) {
            case Criteria.NO_REQUIREMENT:
                ret = noRequirementName;
                break;
            case Criteria.POWER_LOW:
                ret = accuracyLowName;
                break;
            case Criteria.POWER_MEDIUM:
                ret = accuracyMediumName;
                break;
            case Criteria.POWER_HIGH:
                ret = accuracyHighName;
                break;
            default:
                ret = accuracyHighName;
                Log.w(Log.Tag.OTHER, "convertPowerRequirement no mapped. nativeRequirement=" + nativeRequirement);
                break;
        }
        return ret;
    }

    /**
     * Same mapping as the horizontal converter; it is kept separate so the warning names the
     * vertical setting.
     */
    private String convertVerticalAccuracy(int nativeAccuracy) {
        String ret;
        switch (nativeAccuracy) {
            case Criteria.NO_REQUIREMENT:
                ret = noRequirementName;
                break;
            case Criteria.ACCURACY_LOW:
                ret = accuracyLowName;
                break;
            case Criteria.ACCURACY_MEDIUM:
                ret = accuracyMediumName;
                break;
            case Criteria.ACCURACY_HIGH:
                ret = accuracyHighName;
                break;
            default:
                ret = accuracyHighName;
                Log.w(Log.Tag.OTHER, "convertVerticalAccuracy no mapped. nativeAccuracy=" + nativeAccuracy);
                break;
        }
        return ret;
    }

    /**
     * Inverse of the int-to-name converter, using exact, case-sensitive matches: "Low" gives
     * ACCURACY_LOW, which reads back as "Low", but "low" matches nothing, logs a warning and
     * becomes ACCURACY_HIGH. A null name throws NullPointerException at the first equals.
     */
    private int convertHorizontalAccuracy(String accuracy) {
        int ret;
        if (accuracy.equals(noRequirementName)) {
            ret = Criteria.NO_REQUIREMENT;
        } else if (accuracy.equals(accuracyLowName)) {
            ret = Criteria.ACCURACY_LOW;
        } else if (accuracy.equals(accuracyMediumName)) {
            ret = Criteria.ACCURACY_MEDIUM;
        } else if (accuracy.equals(accuracyHighName)) {
            ret = Criteria.ACCURACY_HIGH;
        } else {
            ret = Criteria.ACCURACY_HIGH;
            Log.w(Log.Tag.OTHER, "convertHorizontalAccuracy no mapped. accuracy=" + accuracy);
        }
        return ret;
    }

    /**
     * Name-to-int for power: "Medium" gives Criteria.POWER_MEDIUM, and any unmatched name is
     * stored as POWER_HIGH after a warning.
     */
    private int convertPowerRequirement(String requirement) {
        int ret;
        if (requirement.equals(noRequirementName)) {
            ret = Criteria.NO_REQUIREMENT;
        } else if (requirement.equals(accuracyLowName)) {
            ret = Criteria.POWER_LOW;
        } else if (requirement.equals(accuracyMediumName)) {
            ret = Criteria.POWER_MEDIUM;
        } else if (requirement.equals(accuracyHighName)) {
            ret = Criteria.POWER_HIGH;
        } else {
            ret = Criteria.POWER_HIGH;
            Log.w(Log.Tag.OTHER, "convertPowerRequirement no mapped. requirement=" + requirement);
        }
        return ret;
    }

    /**
     * Name-to-int for vertical accuracy, with the same case-sensitive matching and HIGH fallback
     * as the horizontal version.
     */
    private int convertVerticalAccuracy(String accuracy) {
        int ret;
        if (accuracy.equals(noRequirementName)) {
            ret = Criteria.NO_REQUIREMENT;
        } else if (accuracy.equals(accuracyLowName)) {
            ret = Criteria.ACCURACY_LOW;
        } else if (accuracy.equals(accuracyMediumName)) {
            ret = Criteria.ACCURACY_MEDIUM;
        } else if (accuracy.equals(accuracyHighName)) {
            ret = Criteria.ACCURACY_HIGH;
        } else {
            ret = Criteria.ACCURACY_HIGH;
            Log.w(Log.Tag.OTHER, "convertVerticalAccuracy no mapped. accuracy=" + accuracy);
        }
        return ret;
    }

    /**
     * Below API level 34 the answer is derived from the stored horizontal accuracy; from 34 on it
     * is always "Fine", whatever horizontal accuracy is stored.
     */
    private String getAccuracyString() {
        String ret;
        if (android.os.Build.VERSION.SDK_INT < 34) {
            ret = getAccuracyStringBefore34();
        } else {
            ret = accuracyFineName;
        }
        return ret;
    }

    // Derives the fine/coarse accuracy from the stored horizontal accuracy via Criteria
    private String getAccuracyStringBefore34() {
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mService));
        int accuracy = criteria.getAccuracy();
        String ret = convertAccuracy(accuracy);
        return ret;
    }

    /**
     * Lazily creates the single instance on the first call and returns that same object
     * afterwards.
     */
    public static LocationAndHeightSettingsAndroid getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightSettingsAndroid();
        }
        return instance;
    }

    /**
     * Reads the library's service at construction, so Library must already hold a service before
     * the first getInstance call, or getApplicationContext fails.
     */
    private LocationAndHeightSettingsAndroid() {
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    /**
     * Dispatches a channel call by name. Getters reply with the stored value, setters store the
     * argument and reply null, and any other name replies notImplemented.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("MinimumTime")) {
            result.success(CasioLibPrefs.getLocationAndHeightMinimumTime(mContext));
        } else if (method.equals("SetMinimumTime")) {
            // The (int) cast unboxes an Integer argument; a Long or any other boxed type throws
            // ClassCastException here, and the same holds for the other int and boolean setters.
            CasioLibPrefs.setLocationAndHeightMinimumTime(mContext, (int)arguments);
            result.success(null);
        } else if (method.equals("MinimumDistance")) {
            result.success(CasioLibPrefs.getLocationAndHeightMinimumDistance(mContext));
        } else if (method.equals("SetMinimumDistance")) {
            CasioLibPrefs.setLocationAndHeightMinimumDistance(mContext, (int)arguments);
            result.success(null);
        } else if (method.equals("Accuracy")) {
            // There is no matching setter; on older API levels this value follows whatever
            // SetHorizontalAccuracy stored.
            result.success(getAccuracyString());
        } else if (method.equals("AltitudeRequired")) {
            result.success(CasioLibPrefs.getLocationAndHeightAltitudeRequired(mContext));
        } else if (method.equals("SetAltitudeRequired")) {
            CasioLibPrefs.setLocationAndHeightAltitudeRequired(mContext, (boolean)arguments);
            result.success(null);
        } else if (method.equals("CostAllowed")) {
            result.success(CasioLibPrefs.getLocationAndHeightCostAllowed(mContext));
        } else if (method.equals("SetCostAllowed")) {
            CasioLibPrefs.setLocationAndHeightCostAllowed(mContext, (boolean)arguments);
            result.success(null);
        } else if (method.equals("HorizontalAccuracy")) {
            // Stored as a Criteria constant, replied as its name.
            int horizontalAccuracy = CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mContext);
            String strHorizontalAccuracy = convertHorizontalAccuracy(horizontalAccuracy);
            result.success(strHorizontalAccuracy);
        } else if (method.equals("SetHorizontalAccuracy")) {
            // The name is turned into a Criteria int before storing, so an unrecognised name is
            // saved as ACCURACY_HIGH.
            int horizontalAccuracy = convertHorizontalAccuracy((String)arguments);
            CasioLibPrefs.setLocationAndHeightHorizontalAccuracy(mContext, horizontalAccuracy);
            result.success(null);
        } else if (method.equals("PowerRequirement")) {
            int powerRequirement = CasioLibPrefs.getLocationAndHeightPowerRequirement(mContext);
            String strPowerRequirement = convertPowerRequirement(powerRequirement);
            result.success(strPowerRequirement);
        } else if (method.equals("SetPowerRequirement")) {
            int powerRequirement = convertPowerRequirement((String)arguments);
            CasioLibPrefs.setLocationAndHeightPowerRequirement(mContext, powerRequirement);
            result.success(null);
        } else if (method.equals("VerticalAccuracy")) {
            int verticalAccuracy = CasioLibPrefs.getLocationAndHeightVerticalAccuracy(mContext);
            String strVerticalAccuracy = convertVerticalAccuracy(verticalAccuracy);
            result.success(strVerticalAccuracy);
        } else if (method.equals("SetVerticalAccuracy")) {
            int verticalAccuracy = convertVerticalAccuracy((String)arguments);
            CasioLibPrefs.setLocationAndHeightVerticalAccuracy(mContext, verticalAccuracy);
            result.success(null);
        } else if (method.equals("TimeFilter")) {
            long timeFilter = CasioLibPrefs.getLocationAndHeightTimeFilter(mContext);
            result.success(timeFilter);
        } else if (method.equals("SetTimeFilter")) {
            // Number.longValue accepts either an Integer or a Long, since the channel codec sends
            // values that fit in 32 bits as Integer.
            long timeFilter = ((Number)arguments).longValue();
            CasioLibPrefs.setLocationAndHeightTimeFilter(mContext, timeFilter);
            result.success(null);
        } else if (method.equals("HorizontalAccuracyFilter")) {
            int horizontalAccuracyFilter = CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mContext);
            result.success(horizontalAccuracyFilter);
        } else if (method.equals("SetHorizontalAccuracyFilter")) {
            CasioLibPrefs.setLocationAndHeightHorizontalAccuracyFilter(mContext, (int)arguments);
            result.success(null);
        } else if (method.equals("VerticalAccuracyFilter")) {
            int verticalAccuracyFilter = CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mContext);
            result.success(verticalAccuracyFilter);
        } else if (method.equals("SetVerticalAccuracyFilter")) {
            CasioLibPrefs.setLocationAndHeightVerticalAccuracyFilter(mContext, (int)arguments);
            result.success(null);
        } else if (method.equals("KalmanFilter")) {
            boolean enabled = CasioLibPrefs.getLocationAndHeightKalmanFilter(mContext);
            result.success(enabled);
        } else if (method.equals("SetKalmanFilter")) {
            CasioLibPrefs.setLocationAndHeightKalmanFilter(mContext, (boolean)arguments);
            result.success(null);
        } else if (method.equals("Timeout")) {
            long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mContext);
            result.success(timeout);
        } else if (method.equals("SetTimeout")) {
            long timeout = ((Number)arguments).longValue();
            CasioLibPrefs.setLocationAndHeightTimeout(mContext, timeout);
            result.success(null);
        } else {
            // Unrecognised method names are reported to Flutter as not implemented rather than
            // failing.
            result.notImplemented();
        }

    }
}
