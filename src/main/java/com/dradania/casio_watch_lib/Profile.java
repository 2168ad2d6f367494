/*
 * Keeps the user's body profile and display unit choices in the private SharedPreferences file
 * PROFILE and serves them to Flutter through receiveMethod. Every reply is a map that carries a
 * Success flag. Height is stored in centimetres and weight in kilograms, and getProfile and
 * setProfile first read the unit choices through getUnitType so they can convert to and from them.
 * With the Japan flag set, the regional unit choices read as off and cannot be written, so values
 * pass through as metric. A missing application context gives defaults or a false Success.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class Profile {

    /**
     * Lazily created shared instance. Objects carry only constant conversion factors, so every
     * instance reads and writes the same preferences file.
     */
    private static Profile instance;

    static final String PREF_NAME = "PROFILE";

    /**
     * These preference keys match the KEY_MAP_ strings below. Preferences are read and written
     * only with KEY_PREF_ names, and channel maps are built only with KEY_MAP_ names.
     */
    static final String KEY_PREF_IS_FEMALE = "IsFemale";
    static final String KEY_PREF_BIRTH_YEAR = "BirthYear";
    static final String KEY_PREF_BIRTH_MONTH = "BirthMonth";
    static final String KEY_PREF_BIRTH_DAY = "BirthDay";
    static final String KEY_PREF_TARGET_STEPS = "TargetSteps";
    static final String KEY_PREF_TARGET_CALORIES = "TargetCalories";
    static final String KEY_PREF_HEIGHT = "Height";
    static final String KEY_PREF_WEIGHT = "Weight";
    static final String KEY_PREF_IS_FEET = "IsFeet";
    static final String KEY_PREF_IS_MILE = "IsMile";
    static final String KEY_PREF_IS_INHG = "IsInHg";
    static final String KEY_PREF_IS_PRESSURE = "IsPressure";
    static final String KEY_PREF_IS_SEXAGESIMAL = "IsSexagesimal";
    static final String KEY_PREF_IS_FAHRENHAUPT = "IsFahrenhaupt";
    static final String KEY_PREF_WEIGHT_UNIT = "WeightUnit";
    static final String KEY_PREF_IS_JAPAN = "IsJapan";

    /**
     * Keys of the maps exchanged with Flutter. Every reply built in this class includes Success.
     */
    static final String KEY_MAP_SUCCESS = "Success";
    static final String KEY_MAP_IS_FEMALE = "IsFemale";
    static final String KEY_MAP_BIRTH_YEAR = "BirthYear";
    static final String KEY_MAP_BIRTH_MONTH = "BirthMonth";
    static final String KEY_MAP_BIRTH_DAY = "BirthDay";
    static final String KEY_MAP_TARGET_STEPS = "TargetSteps";
    static final String KEY_MAP_TARGET_CALORIES = "TargetCalories";
    static final String KEY_MAP_HEIGHT = "Height";
    static final String KEY_MAP_WEIGHT = "Weight";
    static final String KEY_MAP_IS_FEET = "IsFeet";
    static final String KEY_MAP_IS_MILE = "IsMile";
    static final String KEY_MAP_IS_INHG = "IsInHg";
    static final String KEY_MAP_IS_PRESSURE = "IsPressure";
    static final String KEY_MAP_IS_SEXAGESIMAL = "IsSexagesimal";
    static final String KEY_MAP_IS_FAHRENHAUPT = "IsFahrenhaupt";
    static final String KEY_MAP_WEIGHT_UNIT = "WeightUnit";
    static final String KEY_MAP_IS_JAPAN = "IsJapan";

    /**
     * Factors used by the conversion helpers at the end of the class.
     */
    final double ONE_INCH = 2.54;                  /* 1 inch to cm */
    final double ONE_POUND = 0.45359237;           /* 1 pound to kg */
    final double ONE_STONE = 6.35029318;           /* 1 stone to kg */
    final double ONE_CALORIE = 4.184;           /* 1 kcal to j */

    /**
     * Fallbacks returned by getProfile for keys that were never written.
     */
    static final int BIRTH_YEAR_INITIAL_VALUE = 1980;         /* Default birth year */
    static final int BIRTH_MONTH_INITIAL_VALUE = 12;          /* Default birth month */
    static final int BIRTH_DAY_INITIAL_VALUE = 25;            /* Default birth day */
    static final int TARGET_STEPS_INITIAL_VALUE = 8000;       /* Default step target */
    static final int TARGET_CALORIE_INITIAL_VALUE = 2300;     /* Default Calorie target */
    /**
     * This default is in inches: getProfile converts it with inch2cm into a 170.18 cm default,
     * which reads back as 67 in feet mode.
     */
    static final double HEIGHT_INITIAL_VALUE_FEET = 67; /* Default height with unit feet in */
    static final double HEIGHT_INITIAL_VALUE_CM = 170.0;       /* Default height with unit cm */
    static final double WEIGHT_INITIAL_VALUE_KG = 65.0;        /* Default weight with unit kg */
    /**
     * The pound and stone defaults are turned into kilograms before use. A first read in pound
     * mode starts from about 64.86 kg, which converts back to 143.
     */
    static final double WEIGHT_INITIAL_VALUE_LB = 143;         /* Default weight with unit lb */
    static final double WEIGHT_INITIAL_VALUE_ST = 10;          /* Default weight with unit stone */

    /**
     * Returns the same object on every call after the first.
     */
    public static Profile getInstance(){
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    public Profile() {
    }
    /**
     * Defaults to false when nothing is stored or there is no context. The other accessors call it
     * first to decide whether the stored unit choices apply.
     */
    public boolean isJapan() {
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean(KEY_PREF_IS_JAPAN, false);
            }
        }
        return false;
    }

    /**
     * commit writes synchronously, so a getUnitType call right after this sees the new value. The
     * commit result is not passed back.
     */
    public void setJapan(final boolean aEnabledJapan) {
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_PREF_IS_JAPAN, aEnabledJapan);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dispatches a channel call by method name, answering exactly once through aResult; unknown
     * names get notImplemented. For SetProfile and SetUnitType the argument must be a string-keyed
     * HashMap or the cast throws.
     */
    public void receiveMethod(final String aMethod, final Object aArgument, final MethodChannel.Result aResult) {
        if (aMethod.equals("GetProfile")) {
            HashMap<String, Object> aResultProfile = getProfile();
            aResult.success(aResultProfile);
        } else if (aMethod.equals("SetProfile")) {
            HashMap<String, Object> param = (HashMap<String, Object>) aArgument;
            final HashMap<String, Object> result = setProfile(param);
            aResult.success(result);
        } else if (aMethod.equals("GetUnitType")) {
            final HashMap<String, Object> result = getUnitType();
            aResult.success(result);
        } else if (aMethod.equals("SetUnitType")) {
            HashMap<String, Object> param = (HashMap<String, Object>) aArgument;
            final HashMap<String, Object> result = SetUnitType(param);
            aResult.success(result);
        } else if (aMethod.equals("IsJapan")) {
            final boolean isJapan = isJapan();
            final HashMap<String, Object> result = new HashMap<>();
            result.put(KEY_MAP_IS_JAPAN, isJapan);
            result.put(KEY_MAP_SUCCESS, true);
            aResult.success(result);
        } else {
            aResult.notImplemented();
        }

    }

    private HashMap<String, Object> getProfile() {

        // Unit choices are read first because the stored metric values must be converted into
        // them. If getUnitType failed, its map has no unit keys and the code below falls back to
        // metric.
        final HashMap<String, Object> unitTypeResult = this.getUnitType(
                );
        final HashMap<String, Object> profileResult = new HashMap<>();
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        boolean success = false;
        if (context != null) {
            final boolean isJapan = this.isJapan();
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {

                // Japan mode or a missing IsFeet entry both mean centimetres.
                boolean isFeet;
                if (isJapan) {
                    isFeet = false;
                } else {
                    final Boolean valueComp = (Boolean) unitTypeResult.get(KEY_MAP_IS_FEET);
                    if (valueComp == null) {
                        isFeet = false;
                    } else {
                        isFeet = valueComp;
                    }
                }

                double height;
                {
                    // The default is built in centimetres so stored and default values take the
                    // same conversion path. For a never-set height in feet mode, 67 inches becomes
                    // 170.18 cm and is returned as 67.
                    final double default_height = isFeet ? inch2cm(HEIGHT_INITIAL_VALUE_FEET) : HEIGHT_INITIAL_VALUE_CM;
                    height = preferences.getFloat(KEY_PREF_HEIGHT, (float)default_height);
                    // Returned as a Float in inches or centimetres. A stored 180 cm reads as about
                    // 70.87 in feet mode.
                    if (isFeet) {
                        float hheight = (float)cm2inch(height);
                        profileResult.put(KEY_MAP_HEIGHT, hheight);
                    }else{
                        float hheight = (float)height;
                        profileResult.put(KEY_MAP_HEIGHT, hheight);
                    }
                }



                // Weight unit code as the branches below treat it: 0 kilograms, 1 pounds, any
                // other value stones.
                int uinWeight = 0;
                if (isJapan) {
                    uinWeight = 0;
                } else {
                    final Integer valueComp = (Integer) unitTypeResult.get(KEY_MAP_WEIGHT_UNIT);
                    if (valueComp != null) {
                        uinWeight = valueComp;
                    }
                }


                float  weight;
                {
                    // The default is picked in the user's unit and turned into kilograms to match
                    // storage. In stone mode 10 st becomes 63.5029318 kg and is returned as 10
                    // again.
                    double default_weight;
                    if (uinWeight == 0) {
                        default_weight = WEIGHT_INITIAL_VALUE_KG;
                    } else if (uinWeight == 1) {
                        default_weight = pound2kg(WEIGHT_INITIAL_VALUE_LB);
                    } else {
                        default_weight = stone2kg(WEIGHT_INITIAL_VALUE_ST);
                    }
                    weight = preferences.getFloat( KEY_PREF_WEIGHT, (float)default_weight);
                    double  uweight;
                    // Converts stored kilograms into the display unit. A stored 70 kg in pound
                    // mode is returned as about 154.32.
                    if (uinWeight == 0) {
                        uweight = (double)weight;
                    } else if (uinWeight == 1) {
                        uweight = kg2pound((double)weight);
                    } else{
                        uweight = kg2stone((double)weight);
                    }
                    profileResult.put(KEY_MAP_WEIGHT, (float) uweight);
                }



                // The remaining fields need no unit conversion and fall back to the initial-value
                // constants.
                profileResult.put(KEY_MAP_IS_FEMALE,
                        preferences.getBoolean(KEY_PREF_IS_FEMALE, false));
                profileResult.put(KEY_MAP_BIRTH_YEAR,
                        preferences.getInt(KEY_PREF_BIRTH_YEAR, BIRTH_YEAR_INITIAL_VALUE));

                profileResult.put(KEY_MAP_BIRTH_MONTH,
                        preferences.getInt(KEY_PREF_BIRTH_MONTH, BIRTH_MONTH_INITIAL_VALUE));
                profileResult.put(KEY_MAP_BIRTH_DAY,
                        preferences.getInt(KEY_PREF_BIRTH_DAY, BIRTH_DAY_INITIAL_VALUE));
                profileResult.put(KEY_MAP_TARGET_STEPS,
                        preferences.getInt(KEY_PREF_TARGET_STEPS, TARGET_STEPS_INITIAL_VALUE));
                profileResult.put(KEY_MAP_TARGET_CALORIES,
                        preferences.getInt(KEY_PREF_TARGET_CALORIES, TARGET_CALORIE_INITIAL_VALUE));
                // Success reflects only that preferences were readable; the Success flag from the
                // unit lookup is not checked.
                success = true;
            }
        }
        profileResult.put(KEY_MAP_SUCCESS, success);

        return profileResult;
    }

    /**
     * Writes only the keys present in aParams and leaves the rest as stored. Height and weight are
     * converted from the current display units back to centimetres and kilograms first.
     */
    private HashMap<String, Object> setProfile(final HashMap<String, Object> aParams) {
        final HashMap<String, Object> unitTypeResult = this.getUnitType();
        final HashMap<String, Object> result = new HashMap<>();
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        boolean success = false;
        if (context != null) {
            final boolean isJapan = this.isJapan();
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Height must arrive as a Double. In feet mode it is in inches, so 68 is
                    // stored as 172.72 cm, narrowed to float.
                    Double height = (Double) aParams.get(KEY_MAP_HEIGHT);
                    if (height != null) {
                        if (!isJapan) {
                            if ((Boolean) unitTypeResult.get(KEY_MAP_IS_FEET)) {
                                height = inch2cm(height.doubleValue());
                            }
                        }
                        editor.putFloat(KEY_PREF_HEIGHT, height.floatValue());
                    }

                    Double weight = (Double) aParams.get(KEY_MAP_WEIGHT);
                    if (weight != null) {
                        if (!isJapan) {
                            // Unit 1 converts pounds and 2 converts stones; any other code stores
                            // the number as kilograms unchanged. For example, 150 lb is stored as
                            // about 68.04 kg.
                            final Integer weight_unit = (Integer) unitTypeResult.get(KEY_MAP_WEIGHT_UNIT);
                            if (weight_unit == 1) {
                                weight = pound2kg(weight);
                            } else if (weight_unit == 2) {
                                weight = stone2kg(weight);
                            }
                        }
                        editor.putFloat(KEY_PREF_WEIGHT, weight.floatValue());
                    }

                    // Step and calorie targets must arrive as Integer or the cast throws. They are
                    // stored without conversion.
                    Integer value = (Integer) aParams.get(KEY_MAP_TARGET_STEPS);
                    if (value != null) {
                        editor.putInt(KEY_PREF_TARGET_STEPS, value);
                    }

                    value = (Integer) aParams.get(KEY_MAP_TARGET_CALORIES);
                    if (value != null) {
                        editor.putInt(KEY_PREF_TARGET_CALORIES, value);
                    }

                    Boolean female = (Boolean) aParams.get(KEY_MAP_IS_FEMALE);
                    if (female != null) {
                        editor.putBoolean(KEY_PREF_IS_FEMALE, female);
                    }

                    // The birth date is written only when all three parts are given, so a partial
                    // date never mixes with older stored parts.
                    Integer birth_year = (Integer) aParams.get(KEY_MAP_BIRTH_YEAR);
                    Integer birth_month = (Integer) aParams.get(KEY_MAP_BIRTH_MONTH);
                    Integer birth_day = (Integer) aParams.get(KEY_MAP_BIRTH_DAY);
                    if ((birth_year != null) && (birth_month != null) && (birth_day != null)) {
                        editor.putInt(KEY_PREF_BIRTH_YEAR, birth_year);
                        editor.putInt(KEY_PREF_BIRTH_MONTH, birth_month);
                        editor.putInt(KEY_PREF_BIRTH_DAY, birth_day);
                    }
                    // commit applies all the puts above atomically, and its boolean result becomes
                    // Success.
                    success = editor.commit();
                }
            }
        }
        result.put(KEY_MAP_SUCCESS, success);
        return result;
    }

    /**
     * Reads the stored unit flags, forcing mile, inHg, feet, Fahrenhaupt and weight unit to off or
     * 0 in Japan mode. IsPressure and IsSexagesimal are read as stored in either mode. The unit
     * keys are present only when Success is true.
     */
    private HashMap<String, Object> getUnitType() {
        HashMap<String, Object> resultMap = new HashMap<>();

        boolean result = false;

        final Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            final boolean isJapan = this.isJapan();
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                resultMap.put(KEY_MAP_IS_MILE, isJapan ? false : preferences.getBoolean(KEY_PREF_IS_MILE, false));
                resultMap.put(KEY_MAP_IS_INHG, isJapan ? false : preferences.getBoolean(KEY_PREF_IS_INHG, false));
                resultMap.put(KEY_MAP_IS_FEET, isJapan ? false :  preferences.getBoolean(KEY_PREF_IS_FEET, false));
                resultMap.put(KEY_MAP_IS_FAHRENHAUPT, isJapan ? false :preferences.getBoolean(KEY_PREF_IS_FAHRENHAUPT, false));
                resultMap.put(KEY_MAP_IS_PRESSURE, preferences.getBoolean(KEY_PREF_IS_PRESSURE, false));
                resultMap.put(KEY_MAP_IS_SEXAGESIMAL, preferences.getBoolean(KEY_PREF_IS_SEXAGESIMAL, false));
                int weightUint =isJapan ? 0 : preferences.getInt(KEY_PREF_WEIGHT_UNIT, 0);
                resultMap.put(KEY_MAP_WEIGHT_UNIT, weightUint);
                result = true;
            }
            resultMap.put(KEY_MAP_SUCCESS, result);

        }else{
            resultMap.put(KEY_MAP_SUCCESS, result);
        }

        return resultMap;
    }

    /**
     * Stores the unit choices given in aParams; flags must be Boolean and the weight unit Integer.
     * IsPressure and IsSexagesimal are accepted in either mode. In Japan mode the regional choices
     * are skipped and keep their earlier stored values.
     */
    private HashMap<String, Object> SetUnitType(final HashMap<String, Object> aParams) {
        final HashMap<String, Object> result = new HashMap<>();
        boolean success = false;
        final boolean isJapan = this.isJapan();
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    Boolean value = (Boolean) aParams.get(KEY_MAP_IS_PRESSURE);
                    if (value != null) {
                        editor.putBoolean(KEY_PREF_IS_PRESSURE, value);
                    }

                    value = (Boolean) aParams.get(KEY_MAP_IS_SEXAGESIMAL);
                    if (value != null) {
                        editor.putBoolean(KEY_PREF_IS_SEXAGESIMAL, value);
                    }

                    if (!isJapan) {
                        value = (Boolean) aParams.get(KEY_MAP_IS_MILE);
                        if (value != null) {
                            editor.putBoolean(KEY_PREF_IS_MILE, value);
                        }

                        value = (Boolean) aParams.get(KEY_MAP_IS_INHG);
                        if (value != null) {
                            editor.putBoolean(KEY_PREF_IS_INHG, value);
                        }

                        value = (Boolean) aParams.get(KEY_MAP_IS_FEET);
                        if (value != null) {
                            editor.putBoolean(KEY_PREF_IS_FEET, value);
                        }

                        value = (Boolean) aParams.get(KEY_MAP_IS_FAHRENHAUPT);
                        if (value != null) {
                            editor.putBoolean(KEY_PREF_IS_FAHRENHAUPT, value);
                        }

                        Integer valueInt = (Integer) aParams.get(KEY_MAP_WEIGHT_UNIT);
                        if (valueInt != null) {
                            editor.putInt(KEY_PREF_WEIGHT_UNIT, valueInt);
                        }
                    }
                    // Success is the commit result. A missing context or preferences leaves it
                    // false.
                    success = editor.commit();
                }
            }
        }

        result.put(KEY_MAP_SUCCESS, success);
        return result;
    }

    /**
     * Inverse of inch2cm, applied when reading heights in feet mode. For example, 170.18 cm gives
     * 67.
     */
    private double cm2inch(double in_cm) {
        return in_cm / this.ONE_INCH;
    }

    private double inch2cm(double in_inch) {
        return in_inch * this.ONE_INCH;
    }

    /**
     * Used when reading in stone mode. For example, 63.5029318 kg gives 10.
     */
    private double kg2stone(double in_kg) {
        return in_kg / this.ONE_STONE;
    }

    /**
     * Used for both the pound default and incoming pound weights. For example, 143 lb gives about
     * 64.86 kg.
     */
    private double pound2kg(double in_pound) {
        return in_pound * this.ONE_POUND;
    }

    /**
     * Used for both the stone default and incoming stone weights.
     */
    private double stone2kg(double in_stone) {
        return in_stone * this.ONE_STONE;
    }

    private double kg2pound(double in_kg) {
        return in_kg / this.ONE_POUND;
    }

    private double joule2kcal(double in_joule) {
        return in_joule / this.ONE_CALORIE;
    }

    private double kcal2joule(double in_kcal) {
        return in_kcal * this.ONE_CALORIE;
    }

};
