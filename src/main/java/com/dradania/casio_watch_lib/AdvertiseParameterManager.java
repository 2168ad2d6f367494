/*
 * Bridges a Flutter method channel to the advertise settings that CasioLibPrefs stores, letting
 * the Dart side read or replace 13 flag-and-value pairs in one call. The singleton manager takes
 * its Context from the GattClientService that Library already holds, so Library must be set up
 * before the first getInstance call. On a get, receiveMethod reads all 26 preferences into an
 * AdvertiseParameter and replies with its map form. On a set, it parses the incoming map into an
 * AdvertiseParameter, writes every field back through the matching CasioLibPrefs setter, and
 * replies with null. AdvertiseParameter fixes the map keys used in both directions, so both paths
 * share one schema.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Routes the two advertise-parameter channel calls and holds the Context that every preference
 * read and write uses; it keeps no copy of the values itself.
 */
public class AdvertiseParameterManager {
    /**
     * Created on the first getInstance call and kept for the life of the process, so the service
     * and Context captured below are never refreshed afterwards.
     */
    private static AdvertiseParameterManager instance;
    /**
     * Read once while the singleton is built. If Library's mService is still null at that moment,
     * the initializer on the next line throws a NullPointerException and no instance is stored, so
     * a later call tries again.
     */
    GattClientService mService = Library.getInstance().mService;
    /**
     * Field initializers run in source order, so mService is already assigned here; moving this
     * line above it would make every construction fail with a NullPointerException.
     */
    Context mContext = mService.getApplicationContext();

    /**
     * Private so that getInstance is the only way to build the object; the field initializers
     * above do all the real setup.
     */
    private AdvertiseParameterManager() {
    }

    /**
     * Lazy creation with a plain null check and no locking. Every caller after the first gets the
     * same object, and with it the Context fixed at that first call.
     */
    public static AdvertiseParameterManager getInstance() {
        if (instance == null) {
            instance = new AdvertiseParameterManager();
        }
        return instance;
    }

    /**
     * Dispatches on the exact, case-sensitive method name; a null call throws before any branch
     * runs. Each branch answers the result exactly once, by success or notImplemented, and a
     * parsing exception in the set branch escapes without answering.
     */
    public void receiveMethod(String call, Object argument, MethodChannel.Result result) {
        // Read path: each preference is fetched from CasioLibPrefs on every request rather than
        // cached, so a value written elsewhere between calls is picked up.
        if (call.equals("GetAdvertiseParameter")) {
            // Arguments are positional and follow the constructor order exactly: a use flag, then
            // its value, for each of the 13 settings, 26 in all. Because the values alternate
            // between boolean and int, swapping two int arguments still compiles, so any new
            // setting must be added in the same slot here, in the constructor, in the map
            // constructor, in toHashMap and in the set branch.
            AdvertiseParameter ap = new AdvertiseParameter(
                    CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext),
                    CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext),
                    CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext),
                    CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext),

                    CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext),
                    CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext),

                    CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext),
                    CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext),

                    CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext),
                    CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext),
                    CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext),
                    CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext),

                    CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext),
                    CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext),
                    CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext),
                    CasioLibPrefs.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext));

            // Sends the map to Flutter with Boolean and Integer values under the same keys the set
            // branch expects, so a map fetched here can be edited and sent straight back.
            result.success(ap.toHashMap());
        } else if (call.equals("SetAdvertiseParameter")) {
            // The whole map is parsed before any preference is written. A missing key or a value
            // of the wrong type throws here, and it does so before any of the writes below run, so
            // no partial update is stored.
            AdvertiseParameter ap = new AdvertiseParameter((HashMap) argument);

            // Writes follow the same flag-then-value pairing as the read branch. Each setter is
            // called separately, so if one call throws partway through, the settings before it are
            // stored and the rest are not.
            CasioLibPrefs.setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext, ap.useAfterSleepResetOrKeyFunctionAdvertiseInterval);
            CasioLibPrefs.setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext, ap.afterSleepResetOrKeyFunctionAdvertiseInterval);
            CasioLibPrefs.setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext, ap.useAfterSleepResetOrKeyFunctionAdvertisingTime);
            CasioLibPrefs.setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext, ap.afterSleepResetOrKeyFunctionAdvertisingTime);

            // High-interval group after link loss. This group and the low-interval group below are
            // the only ones with a frequency pair, giving three pairs each against two for the
            // groups that have none.
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, ap.useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, ap.highIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, ap.useHighIntervalAdvertisementAfterLinkLossAdvertisingTime);
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, ap.highIntervalAdvertisementAfterLinkLossAdvertisingTime);
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, ap.useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, ap.highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);

            // Low-interval group after link loss, with the same three pairs as the high-interval
            // group above.
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, ap.useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, ap.lowIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, ap.useLowIntervalAdvertisementAfterLinkLossAdvertisingTime);
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, ap.lowIntervalAdvertisementAfterLinkLossAdvertisingTime);
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, ap.useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, ap.lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);

            // Regular beacon group, two pairs: advertise interval and advertising time.
            CasioLibPrefs.setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext, ap.useRegularBeaconAdvertisementAdvertiseInterval);
            CasioLibPrefs.setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext, ap.regularBeaconAdvertisementAdvertiseInterval);
            CasioLibPrefs.setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext, ap.useRegularBeaconAdvertisementAdvertisingTime);
            CasioLibPrefs.setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext, ap.regularBeaconAdvertisementAdvertisingTime);

            // Advertise-immediately group after link loss, two pairs, followed by the standalone
            // period-until-suspension pair.
            CasioLibPrefs.setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext, ap.useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext, ap.advertiseImmediatelyAfterLinkLossAdvertiseInterval);
            CasioLibPrefs.setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext, ap.useAdvertiseImmediatelyAfterLinkLossAdvertisingTime);
            CasioLibPrefs.setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext, ap.advertiseImmediatelyAfterLinkLossAdvertisingTime);
            // The period-until-suspension setting has no group of its own; it is handled last in
            // every method of this file.
            CasioLibPrefs.setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext, ap.usePeriodUntilSuspensionOfAutoAdvertise);
            CasioLibPrefs.setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext, ap.periodUntilSuspensionOfAutoAdvertise);
            // Replies with null only after every setter has returned, so a Dart caller that awaits
            // this reply sees all 13 pairs already stored.
            result.success(null);
        } else {
            // Any other method name gets notImplemented, which the Flutter side sees as a
            // missing-plugin error rather than a failure result.
            result.notImplemented();
        }
    }

    /**
     * Value holder for the 26 settings and the one place that defines their map keys. It is an
     * inner, non-static class, so each instance keeps a reference to the manager that created it
     * and needs that manager in order to be built.
     */
    public class AdvertiseParameter {
        /**
         * Each setting is a boolean use flag beside an int value. The flag and the value are
         * stored and passed on separately, and nothing in this file checks one against the other
         * or limits the int's range.
         */
        boolean useAfterSleepResetOrKeyFunctionAdvertiseInterval;
        int afterSleepResetOrKeyFunctionAdvertiseInterval;
        boolean useAfterSleepResetOrKeyFunctionAdvertisingTime;
        int afterSleepResetOrKeyFunctionAdvertisingTime;

        /**
         * Group of three pairs: advertise interval, advertising time and frequency to advertise.
         */
        boolean useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval;
        int highIntervalAdvertisementAfterLinkLossAdvertiseInterval;
        boolean useHighIntervalAdvertisementAfterLinkLossAdvertisingTime;
        int highIntervalAdvertisementAfterLinkLossAdvertisingTime;
        boolean useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;
        int highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;

        /**
         * Mirrors the high-interval group field for field.
         */
        boolean useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval;
        int lowIntervalAdvertisementAfterLinkLossAdvertiseInterval;
        boolean useLowIntervalAdvertisementAfterLinkLossAdvertisingTime;
        int lowIntervalAdvertisementAfterLinkLossAdvertisingTime;
        boolean useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;
        int lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;

        /**
         * Two pairs only; this group has no frequency setting.
         */
        boolean useRegularBeaconAdvertisementAdvertiseInterval;
        int regularBeaconAdvertisementAdvertiseInterval;
        boolean useRegularBeaconAdvertisementAdvertisingTime;
        int regularBeaconAdvertisementAdvertisingTime;

        /**
         * Two pairs, then the period-until-suspension pair, which stands on its own.
         */
        boolean useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval;
        int advertiseImmediatelyAfterLinkLossAdvertiseInterval;
        boolean useAdvertiseImmediatelyAfterLinkLossAdvertisingTime;
        int advertiseImmediatelyAfterLinkLossAdvertisingTime;
        /**
         * Last pair in the positional order used by the constructor and by both call sites in
         * receiveMethod.
         */
        boolean usePeriodUntilSuspensionOfAutoAdvertise;
        int periodUntilSuspensionOfAutoAdvertise;

        /**
         * Copies the 26 arguments into fields one to one, with no checks or defaults, so whatever
         * the preferences return is passed unchanged to the channel reply.
         */
        public AdvertiseParameter(
                boolean useAfterSleepResetOrKeyFunctionAdvertiseInterval,
                int afterSleepResetOrKeyFunctionAdvertiseInterval,
                boolean useAfterSleepResetOrKeyFunctionAdvertisingTime,
                int afterSleepResetOrKeyFunctionAdvertisingTime,

                boolean useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval,
                int highIntervalAdvertisementAfterLinkLossAdvertiseInterval,
                boolean useHighIntervalAdvertisementAfterLinkLossAdvertisingTime,
                int highIntervalAdvertisementAfterLinkLossAdvertisingTime,
                boolean useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise,
                int highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise,

                boolean useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval,
                int lowIntervalAdvertisementAfterLinkLossAdvertiseInterval,
                boolean useLowIntervalAdvertisementAfterLinkLossAdvertisingTime,
                int lowIntervalAdvertisementAfterLinkLossAdvertisingTime,
                boolean useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise,
                int lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise,

                boolean useRegularBeaconAdvertisementAdvertiseInterval,
                int regularBeaconAdvertisementAdvertiseInterval,
                boolean useRegularBeaconAdvertisementAdvertisingTime,
                int regularBeaconAdvertisementAdvertisingTime,

                boolean useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval,
                int advertiseImmediatelyAfterLinkLossAdvertiseInterval,
                boolean useAdvertiseImmediatelyAfterLinkLossAdvertisingTime,
                int advertiseImmediatelyAfterLinkLossAdvertisingTime,
                boolean usePeriodUntilSuspensionOfAutoAdvertise,
                int periodUntilSuspensionOfAutoAdvertise) {

            // Plain assignments in the same order as the parameter list, kept paired so that each
            // flag stays next to its value.
            this.useAfterSleepResetOrKeyFunctionAdvertiseInterval = useAfterSleepResetOrKeyFunctionAdvertiseInterval;
            this.afterSleepResetOrKeyFunctionAdvertiseInterval = afterSleepResetOrKeyFunctionAdvertiseInterval;
            this.useAfterSleepResetOrKeyFunctionAdvertisingTime = useAfterSleepResetOrKeyFunctionAdvertisingTime;
            this.afterSleepResetOrKeyFunctionAdvertisingTime = afterSleepResetOrKeyFunctionAdvertisingTime;

            this.useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval = useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval;
            this.highIntervalAdvertisementAfterLinkLossAdvertiseInterval = highIntervalAdvertisementAfterLinkLossAdvertiseInterval;
            this.useHighIntervalAdvertisementAfterLinkLossAdvertisingTime = useHighIntervalAdvertisementAfterLinkLossAdvertisingTime;
            this.highIntervalAdvertisementAfterLinkLossAdvertisingTime = highIntervalAdvertisementAfterLinkLossAdvertisingTime;
            this.useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise = useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;
            this.highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise = highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;

            this.useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval = useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval;
            this.lowIntervalAdvertisementAfterLinkLossAdvertiseInterval = lowIntervalAdvertisementAfterLinkLossAdvertiseInterval;
            this.useLowIntervalAdvertisementAfterLinkLossAdvertisingTime = useLowIntervalAdvertisementAfterLinkLossAdvertisingTime;
            this.lowIntervalAdvertisementAfterLinkLossAdvertisingTime = lowIntervalAdvertisementAfterLinkLossAdvertisingTime;
            this.useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise = useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;
            this.lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise = lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise;

            this.useRegularBeaconAdvertisementAdvertiseInterval = useRegularBeaconAdvertisementAdvertiseInterval;
            this.regularBeaconAdvertisementAdvertiseInterval = regularBeaconAdvertisementAdvertiseInterval;
            this.useRegularBeaconAdvertisementAdvertisingTime = useRegularBeaconAdvertisementAdvertisingTime;
            this.regularBeaconAdvertisementAdvertisingTime = regularBeaconAdvertisementAdvertisingTime;

            this.useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval = useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval;
            this.advertiseImmediatelyAfterLinkLossAdvertiseInterval = advertiseImmediatelyAfterLinkLossAdvertiseInterval;
            this.useAdvertiseImmediatelyAfterLinkLossAdvertisingTime = useAdvertiseImmediatelyAfterLinkLossAdvertisingTime;
            this.advertiseImmediatelyAfterLinkLossAdvertisingTime = advertiseImmediatelyAfterLinkLossAdvertisingTime;
            this.usePeriodUntilSuspensionOfAutoAdvertise = usePeriodUntilSuspensionOfAutoAdvertise;
            this.periodUntilSuspensionOfAutoAdvertise = periodUntilSuspensionOfAutoAdvertise;
        }

        /**
         * Builds a parameter set from a channel map using keys that are the field names with an
         * uppercase first letter, the same keys toHashMap writes. Every key must be present:
         * map.get returns null for a missing key, and the unboxing cast then throws a
         * NullPointerException.
         */
        public AdvertiseParameter(HashMap map) {
            // Each cast needs the exact boxed type. A Boolean becomes boolean and an Integer
            // becomes int; a Long, which Flutter's standard codec sends for a Dart int that does
            // not fit in 32 bits, throws a ClassCastException instead.
            this.useAfterSleepResetOrKeyFunctionAdvertiseInterval =
                    (boolean) map.get("UseAfterSleepResetOrKeyFunctionAdvertiseInterval");
            // For example, a value of 160 sent from Dart arrives as an Integer and unboxes to 160,
            // while a value above 2147483647 arrives as a Long and makes this cast throw.
            this.afterSleepResetOrKeyFunctionAdvertiseInterval =
                    (int) map.get("AfterSleepResetOrKeyFunctionAdvertiseInterval");
            this.useAfterSleepResetOrKeyFunctionAdvertisingTime =
                    (boolean) map.get("UseAfterSleepResetOrKeyFunctionAdvertisingTime");
            this.afterSleepResetOrKeyFunctionAdvertisingTime =
                    (int) map.get("AfterSleepResetOrKeyFunctionAdvertisingTime");

            // Keys are matched case-sensitively, so a Dart map that spells this key with a
            // lowercase first letter fails with a NullPointerException instead of falling back to
            // a default.
            this.useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval =
                    (boolean) map.get("UseHighIntervalAdvertisementAfterLinkLossAdvertiseInterval");
            this.highIntervalAdvertisementAfterLinkLossAdvertiseInterval =
                    (int) map.get("HighIntervalAdvertisementAfterLinkLossAdvertiseInterval");
            this.useHighIntervalAdvertisementAfterLinkLossAdvertisingTime =
                    (boolean) map.get("UseHighIntervalAdvertisementAfterLinkLossAdvertisingTime");
            this.highIntervalAdvertisementAfterLinkLossAdvertisingTime =
                    (int) map.get("HighIntervalAdvertisementAfterLinkLossAdvertisingTime");
            this.useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise =
                    (boolean) map.get("UseHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise");
            this.highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise =
                    (int) map.get("HighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise");

            this.useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval =
                    (boolean) map.get("UseLowIntervalAdvertisementAfterLinkLossAdvertiseInterval");
            this.lowIntervalAdvertisementAfterLinkLossAdvertiseInterval =
                    (int) map.get("LowIntervalAdvertisementAfterLinkLossAdvertiseInterval");
            this.useLowIntervalAdvertisementAfterLinkLossAdvertisingTime =
                    (boolean) map.get("UseLowIntervalAdvertisementAfterLinkLossAdvertisingTime");
            this.lowIntervalAdvertisementAfterLinkLossAdvertisingTime =
                    (int) map.get("LowIntervalAdvertisementAfterLinkLossAdvertisingTime");
            this.useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise =
                    (boolean) map.get("UseLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise");
            this.lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise =
                    (int) map.get("LowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise");

            this.useRegularBeaconAdvertisementAdvertiseInterval =
                    (boolean) map.get("UseRegularBeaconAdvertisementAdvertiseInterval");
            this.regularBeaconAdvertisementAdvertiseInterval =
                    (int) map.get("RegularBeaconAdvertisementAdvertiseInterval");
            this.useRegularBeaconAdvertisementAdvertisingTime =
                    (boolean) map.get("UseRegularBeaconAdvertisementAdvertisingTime");
            this.regularBeaconAdvertisementAdvertisingTime =
                    (int) map.get("RegularBeaconAdvertisementAdvertisingTime");

            // Fields are read in the same order as toHashMap writes them, which makes it easier to
            // check the two lists against each other when a key changes.
            this.useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval =
                    (boolean) map.get("UseAdvertiseImmediatelyAfterLinkLossAdvertiseInterval");
            this.advertiseImmediatelyAfterLinkLossAdvertiseInterval =
                    (int) map.get("AdvertiseImmediatelyAfterLinkLossAdvertiseInterval");
            this.useAdvertiseImmediatelyAfterLinkLossAdvertisingTime =
                    (boolean) map.get("UseAdvertiseImmediatelyAfterLinkLossAdvertisingTime");
            this.advertiseImmediatelyAfterLinkLossAdvertisingTime =
                    (int) map.get("AdvertiseImmediatelyAfterLinkLossAdvertisingTime");
            this.usePeriodUntilSuspensionOfAutoAdvertise =
                    (boolean) map.get("UsePeriodUntilSuspensionOfAutoAdvertise");
            // Unknown extra keys in the map are ignored, since only these 26 lookups are made.
            this.periodUntilSuspensionOfAutoAdvertise =
                    (int) map.get("PeriodUntilSuspensionOfAutoAdvertise");
        }

        /**
         * Produces a fresh map on each call holding all 26 entries. Booleans are autoboxed to
         * Boolean and ints to Integer, which the Flutter codec sends as Dart bool and int values.
         */
        public HashMap toHashMap() {
            // Declared as a raw HashMap, so the String-key and Object-value types are not checked
            // by the compiler at the put calls below.
            HashMap map = new HashMap<String, Object>();

            // The key strings here must match the ones the map constructor reads, one for one, or
            // a get followed by a set stops working for that setting.
            map.put("UseAfterSleepResetOrKeyFunctionAdvertiseInterval",
                    this.useAfterSleepResetOrKeyFunctionAdvertiseInterval);
            map.put("AfterSleepResetOrKeyFunctionAdvertiseInterval",
                    this.afterSleepResetOrKeyFunctionAdvertiseInterval);
            map.put("UseAfterSleepResetOrKeyFunctionAdvertisingTime",
                    this.useAfterSleepResetOrKeyFunctionAdvertisingTime);
            map.put("AfterSleepResetOrKeyFunctionAdvertisingTime",
                    this.afterSleepResetOrKeyFunctionAdvertisingTime);

            map.put("UseHighIntervalAdvertisementAfterLinkLossAdvertiseInterval",
                    this.useHighIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            map.put("HighIntervalAdvertisementAfterLinkLossAdvertiseInterval",
                    this.highIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            map.put("UseHighIntervalAdvertisementAfterLinkLossAdvertisingTime",
                    this.useHighIntervalAdvertisementAfterLinkLossAdvertisingTime);
            map.put("HighIntervalAdvertisementAfterLinkLossAdvertisingTime",
                    this.highIntervalAdvertisementAfterLinkLossAdvertisingTime);
            map.put("UseHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
                    this.useHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);
            map.put("HighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
                    this.highIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);

            map.put("UseLowIntervalAdvertisementAfterLinkLossAdvertiseInterval",
                    this.useLowIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            map.put("LowIntervalAdvertisementAfterLinkLossAdvertiseInterval",
                    this.lowIntervalAdvertisementAfterLinkLossAdvertiseInterval);
            map.put("UseLowIntervalAdvertisementAfterLinkLossAdvertisingTime",
                    this.useLowIntervalAdvertisementAfterLinkLossAdvertisingTime);
            map.put("LowIntervalAdvertisementAfterLinkLossAdvertisingTime",
                    this.lowIntervalAdvertisementAfterLinkLossAdvertisingTime);
            map.put("UseLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
                    this.useLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);
            map.put("LowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
                    this.lowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise);

            map.put("UseRegularBeaconAdvertisementAdvertiseInterval",
                    this.useRegularBeaconAdvertisementAdvertiseInterval);
            map.put("RegularBeaconAdvertisementAdvertiseInterval",
                    this.regularBeaconAdvertisementAdvertiseInterval);
            map.put("UseRegularBeaconAdvertisementAdvertisingTime",
                    this.useRegularBeaconAdvertisementAdvertisingTime);
            map.put("RegularBeaconAdvertisementAdvertisingTime",
                    this.regularBeaconAdvertisementAdvertisingTime);

            map.put("UseAdvertiseImmediatelyAfterLinkLossAdvertiseInterval",
                    this.useAdvertiseImmediatelyAfterLinkLossAdvertiseInterval);
            map.put("AdvertiseImmediatelyAfterLinkLossAdvertiseInterval",
                    this.advertiseImmediatelyAfterLinkLossAdvertiseInterval);
            map.put("UseAdvertiseImmediatelyAfterLinkLossAdvertisingTime",
                    this.useAdvertiseImmediatelyAfterLinkLossAdvertisingTime);
            map.put("AdvertiseImmediatelyAfterLinkLossAdvertisingTime",
                    this.advertiseImmediatelyAfterLinkLossAdvertisingTime);
            map.put("UsePeriodUntilSuspensionOfAutoAdvertise",
                    this.usePeriodUntilSuspensionOfAutoAdvertise);
            map.put("PeriodUntilSuspensionOfAutoAdvertise",
                    this.periodUntilSuspensionOfAutoAdvertise);

            // The caller takes ownership of the new map; no instance keeps a reference to it, so
            // changing it does not affect this object.
            return map;
        }
    }
}
