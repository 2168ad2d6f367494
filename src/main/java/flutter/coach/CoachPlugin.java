/*
 * Bridges the "flutter_coach" method channel to native Coach instances, which Dart refers to by
 * integer ids. onAttachedToEngine creates a call log file and registers this object as the
 * handler. onMethodCall logs each call, wraps the reply in LoggingResult and answers a few
 * instance-free methods itself. Everything else goes to dispatchCoachMethod, which looks up the
 * Coach by the "id" argument and routes to a handler that reads typed arguments and converts
 * fixed-point values and maps. A caller must use "init" to get an id and pass it on later calls
 * until "dispose" removes it.
 */
package flutter.coach;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.os.Build;

import fi.lorvonix.coach.Coach;
import fi.lorvonix.coach.CoachRaceType;
import fi.lorvonix.coach.CoachVars;
import fi.lorvonix.coach.TrainingProgramWorkout;
import fi.lorvonix.common.FbtException;
import fi.lorvonix.common.FbtFixedMath;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CoachPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final Companion companion = new Companion(null);
    /**
     * Set in onAttachedToEngine and read through getLogger by LoggingResult; until then it is null
     * and every reader throws an uninitialized-property exception.
     */
    public CallLogger logger;
    /**
     * Kept so onDetachedFromEngine can unregister the handler from the same channel it registered
     * on.
     */
    public MethodChannel channel;
    /**
     * Maps Integer id to Coach. Entries are added only by initCoach and removed by disposeCoach or
     * when the plugin detaches from the engine, so an id is valid from "init" until its "dispose".
     */
    public final Map activeCoaches = new LinkedHashMap();

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any channel call can create a Coach.
        System.loadLibrary("coach");
    }

    // Lets LoggingResult reach the plugin's logger.
    public static final CallLogger getLogger(CoachPlugin plugin) {
        return plugin.logger;
    }

    /**
     * Disposes each coach still registered when the plugin is collected, without clearing the map;
     * after onDetachedFromEngine the map is already empty, so nothing is disposed twice.
     */
    @Override
    public final void finalize() {
        Iterator coaches = activeCoaches.values().iterator();
        while (coaches.hasNext()) {
            ((Coach) coaches.next()).dispose();
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Context applicationContext = binding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The millisecond timestamp in the name gives each attach its own log file in the app's
        // cache directory.
        this.logger = new CallLogger(new File(applicationContext.getCacheDir(), "coach_call_log_android_" + System.currentTimeMillis() + ".log"));
        // Dart must open a channel with this exact name for its calls to arrive here.
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "flutter_coach");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel methodChannel = this.channel;
        // throwUninitializedPropertyAccessException always throws, so the null assignment below is
        // never reached; detaching without a prior attach fails here.
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            methodChannel = null;
        }
        // The handler is cleared, then every coach still registered is disposed and removed.
        methodChannel.setMethodCallHandler(null);
        // Disposing before clear() matters: once the map is cleared the coaches can no longer be
        // reached to release their native state.
        Iterator coach = activeCoaches.values().iterator();
        while (coach.hasNext()) {
            ((Coach) coach.next()).dispose();
        }
        activeCoaches.clear();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        CallLogger callLogger = this.logger;
        if (callLogger == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLogger");
            callLogger = null;
        }
        String method = call.method;
        Intrinsics.checkNotNullExpressionValue(method, "method");
        // Logging comes before any dispatch, so calls that later fail or have bad arguments are
        // still recorded.
        callLogger.logCall(method, call.arguments);
        // All replies below go through this wrapper so that results and error codes are logged
        // too.
        LoggingResult loggingResult = new LoggingResult(result, this);
        try {
            if (method != null) {
                // Only these four methods work without a coach id; any other name, including
                // unknown ones, falls through to dispatchCoachMethod.
                switch (method) {
                    case "setLoggingEnabled":
                        handleSetLoggingEnabled(call, loggingResult);
                        return;
                    case "getPlatformVersion":
                        loggingResult.success("Android " + Build.VERSION.RELEASE);
                        return;
                    case "init":
                        initCoach(loggingResult);
                        return;
                    case "getLoggingEnabled":
                        CallLogger logger = this.logger;
                        if (logger == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mLogger");
                            logger = null;
                        }
                        loggingResult.success(Boolean.valueOf(logger.isLoggingEnabled()));
                        return;
                }
            }
            dispatchCoachMethod(call, loggingResult);
        } catch (FbtException e) {
            loggingResult.error(e.getErrorType().name(), "Coach error calling method " + call.method, null);
        } catch (Exception e) {
            loggingResult.error("UNKNOWN", "Error calling method " + call.method, e);
        }
    }

    /**
     * Creates a coach, registers it under a fresh id and returns that id to Dart; nothing else
     * adds to activeCoaches.
     */
    public final void initCoach(MethodChannel.Result result) {
        Coach coach = new Coach();
        // The identity hash code, moved past any id already in use, serves as the instance id on
        // the Dart side.
        int identityHashCode = System.identityHashCode(coach);
        // Linear probing: if hash 1000 is taken it tries 1001, then 1002, until a free id is
        // found, so two live coaches never share an id. Incrementing past Integer.MAX_VALUE wraps
        // to Integer.MIN_VALUE.
        while (this.activeCoaches.containsKey(Integer.valueOf(identityHashCode))) {
            identityHashCode++;
        }
        this.activeCoaches.put(Integer.valueOf(identityHashCode), coach);
        result.success(Integer.valueOf(identityHashCode));
    }

    public final void dispatchCoachMethod(MethodCall call, MethodChannel.Result result) {
        // Flutter's standard codec delivers a Dart int that fits in 32 bits as Integer; a larger
        // one arrives as Long, and this cast then throws and is reported as "UNKNOWN".
        Integer id = (Integer) call.argument("id");
        if (id == null) {
            result.error("MISSING_ARG", "Coach instance 'id' is required", null);
            return;
        }
        Coach coach = (Coach) this.activeCoaches.get(id);
        if (coach == null) {
            // Also the reply for any call made with an id after its "dispose".
            result.error("UNINITIALIZED", "Coach instance with ID " + id + " not found", null);
            return;
        }
        // The method name is checked only after the id lookup, so an unknown method with a missing
        // or stale id gets MISSING_ARG or UNINITIALIZED rather than notImplemented.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getMetMax":
                    handleGetMetMax(coach, call, result);
                    return;
                case "setParameters":
                    handleSetParameters(coach, call, result);
                    return;
                case "getFeedbackPhraseNumber":
                    handleGetFeedbackPhraseNumber(coach, call, result);
                    return;
                case "getVo2Max":
                    handleGetVo2Max(coach, call, result);
                    return;
                case "getPossibleWeeklyExerciseCount":
                    handleGetPossibleWeeklyExerciseCount(coach, call, result);
                    return;
                case "getMinDaysToRace":
                    handleGetMinDaysToRace(coach, call, result);
                    return;
                case "getCurrentTime":
                    handleGetCurrentTime(coach, call, result);
                    return;
                case "getDateId":
                    handleGetDateId(coach, call, result);
                    return;
                case "getImproveMode":
                    handleGetImproveMode(coach, call, result);
                    return;
                case "getRecommendationExceedBy":
                    handleGetRecommendationExceedBy(coach, call, result);
                    return;
                case "getAdvice":
                    handleGetAdvice(coach, call, result);
                    return;
                case "getMaxNumberOfWeeklyWorkouts":
                    handleGetMaxNumberOfWeeklyWorkouts(coach, call, result);
                    return;
                // Needs no arguments, so it is answered inline with the coach's version.
                case "getCoachVersion":
                    result.success(coach.getVersion());
                    return;
                case "getMonthlyLoad":
                    handleGetMonthlyLoad(coach, call, result);
                    return;
                case "getFitnessClass":
                    handleGetFitnessClass(coach, call, result);
                    return;
                case "getParameters":
                    handleGetParameters(coach, call, result);
                    return;
                case "getPotentialTime":
                    handleGetPotentialTime(coach, call, result);
                    return;
                case "addRunningExercise":
                    handleAddRunningExercise(coach, call, result);
                    return;
                case "getFitnessLevelIncreaseIn28d":
                    handleGetFitnessLevelIncreaseIn28d(coach, call, result);
                    return;
                case "getRunningFitnessLevelEstimate":
                    handleGetRunningFitnessLevelEstimate(coach, call, result);
                    return;
                case "dispose":
                    // The id is passed along so disposeCoach can remove the exact map key the
                    // coach was found under.
                    disposeCoach(id.intValue(), coach, result);
                    return;
            }
        }
        // Reached only with a valid id and a method name no case matches.
        result.notImplemented();
    }

    public final void handleSetLoggingEnabled(MethodCall call, MethodChannel.Result result) {
        // A missing "enabled" key is rejected with MISSING_ARG, while a non-Boolean value fails
        // the cast and becomes "UNKNOWN".
        Boolean enabled = (Boolean) call.argument("enabled");
        if (enabled == null) {
            result.error("MISSING_ARG", "'enabled' is missing", null);
            return;
        }
        CallLogger callLogger = this.logger;
        if (callLogger == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLogger");
            callLogger = null;
        }
        callLogger.setLoggingEnabled(enabled.booleanValue());
        // Replies true rather than echoing the new setting; Dart can read the setting back with
        // "getLoggingEnabled".
        result.success(true);
    }

    public final void handleGetMetMax(Coach coach, MethodCall call, MethodChannel.Result result) {
        // The coach returns a fixed-point value, which fxtod converts to a double before it is
        // sent.
        result.success(Double.valueOf(FbtFixedMath.fxtod(coach.getMetMax())));
    }

    public final void handleSetParameters(Coach coach, MethodCall call, MethodChannel.Result result) {
        Map vars = (Map) call.argument("vars");
        if (vars == null) {
            result.error("MISSING_ARG", "Required argument 'vars' missing", null);
            return;
        }
        // The Dart map is copied into a fresh CoachVars by CoachMapper. A non-zero status is used
        // as an ordinal of FbtException.ErrorType to name the error, and a status outside that
        // enum's range throws and is reported as "UNKNOWN".
        int status = coach.setParameters(CoachMapper.toCoachVars(new CoachVars(), vars));
        if (status != 0) {
            result.error(FbtException.ErrorType.values()[status].name(), "Error setting Coach parameters", null);
        } else {
            // Status is zero here, so success always carries 0.
            result.success(Integer.valueOf(status));
        }
    }

    public final void handleGetFeedbackPhraseNumber(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getFeedbackPhraseNumber());
    }

    public final void handleGetVo2Max(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getVo2Max());
    }

    public final void handleGetPossibleWeeklyExerciseCount(Coach coach, MethodCall call, MethodChannel.Result result) {
        String raceTypeName = (String) call.argument("raceType");
        // valueOf throws on an unknown name, so raceType is null here only when the argument is
        // absent.
        CoachRaceType raceType = raceTypeName != null ? CoachRaceType.valueOf(raceTypeName) : null;
        if (raceType == null) {
            result.error("MISSING_ARG", "'raceType' is missing", null);
        } else {
            result.success(coach.getPossibleWeeklyExerciseCount(raceType));
        }
    }

    public final void handleGetMinDaysToRace(Coach coach, MethodCall call, MethodChannel.Result result) {
        String raceTypeName = (String) call.argument("raceType");
        CoachRaceType raceType = raceTypeName != null ? CoachRaceType.valueOf(raceTypeName) : null;
        if (raceType == null) {
            result.error("MISSING_ARG", "'raceType' is missing", null);
        } else {
            result.success(coach.getMinDaysToRace(raceType));
        }
    }

    public final void handleGetCurrentTime(Coach coach, MethodCall call, MethodChannel.Result result) {
        String raceTypeName = (String) call.argument("raceType");
        CoachRaceType raceType = raceTypeName != null ? CoachRaceType.valueOf(raceTypeName) : null;
        Map vars = (Map) call.argument("vars");
        // Both arguments are required; the vars map is turned into a new CoachVars for this call
        // only and is not stored through setParameters.
        if (raceType == null || vars == null) {
            result.error("MISSING_ARG", "'raceType' or 'vars' is missing", null);
        } else {
            result.success(coach.getCurrentTime(raceType, CoachMapper.toCoachVars(new CoachVars(), vars)));
        }
    }

    public final void handleGetDateId(Coach coach, MethodCall call, MethodChannel.Result result) {
        Integer year = (Integer) call.argument("year");
        Integer month = (Integer) call.argument("month");
        Integer day = (Integer) call.argument("day");
        // All three parts are required, and each must arrive as an Integer for the casts above to
        // succeed.
        if (year == null || month == null || day == null) {
            result.error("MISSING_ARG", "One of 'year', 'month', or 'day' is missing", null);
        } else {
            result.success(coach.getDateId(year.intValue(), month.intValue(), day.intValue()));
        }
    }

    public final void handleGetImproveMode(Coach coach, MethodCall call, MethodChannel.Result result) {
        Integer currentTime = (Integer) call.argument("currentTime");
        Integer potentialTime = (Integer) call.argument("potentialTime");
        Integer chosenTime = (Integer) call.argument("chosenTime");
        // All three times must be present; they are passed through unchanged as ints.
        if (currentTime == null || potentialTime == null || chosenTime == null) {
            result.error("MISSING_ARG", "'currentTime', 'potentialTime', or 'chosenTime' is missing", null);
        } else {
            result.success(coach.getImproveMode(currentTime.intValue(), potentialTime.intValue(), chosenTime.intValue()));
        }
    }

    public final void handleGetRecommendationExceedBy(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getRecommendationExceedBy());
    }

    public final void handleGetAdvice(Coach coach, MethodCall call, MethodChannel.Result result) {
        Integer count = (Integer) call.argument("count");
        List schedule = (List) call.argument("schedule");
        // The optional schedule is converted before count is checked, so a list with a non-integer
        // element fails with "UNKNOWN" even when count is missing. An absent schedule reaches the
        // native call as null.
        int[] scheduleIds = schedule != null ? CollectionsKt.toIntArray(schedule) : null;
        if (count == null) {
            result.error("MISSING_ARG", "'count' is missing", null);
            return;
        }
        TrainingProgramWorkout[] advice = coach.getAdvice(count.intValue(), scheduleIds);
        // The native call must return an array, and every element must be non-null, or these
        // checks throw and the call is reported as "UNKNOWN".
        Intrinsics.checkNotNull(advice);
        // Each workout becomes a map in the same order as the array, so Dart receives a list of
        // maps.
        ArrayList workouts = new ArrayList(advice.length);
        for (TrainingProgramWorkout trainingProgramWorkout : advice) {
            Intrinsics.checkNotNull(trainingProgramWorkout);
            workouts.add(CoachMapper.toWorkoutMap(trainingProgramWorkout));
        }
        result.success(workouts);
    }

    public final void handleGetMaxNumberOfWeeklyWorkouts(Coach coach, MethodCall call, MethodChannel.Result result) {
        Integer improveMode = (Integer) call.argument("improveMode");
        if (improveMode == null) {
            result.error("MISSING_ARG", "'improveMode' is missing", null);
        } else {
            result.success(coach.getMaxNumberOfWeeklyWorkouts(improveMode.intValue()));
        }
    }

    public final void handleGetFitnessClass(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getFitnessClass());
    }

    public final void handleGetMonthlyLoad(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getMonthlyLoad());
    }

    public final void handleGetParameters(Coach coach, MethodCall call, MethodChannel.Result result) {
        CoachVars parameters = coach.getParameters();
        Intrinsics.checkNotNullExpressionValue(parameters, "getParameters(...)");
        result.success(CoachMapper.toVarsMap(parameters));
    }

    public final void handleGetPotentialTime(Coach coach, MethodCall call, MethodChannel.Result result) {
        String raceTypeName = (String) call.argument("raceType");
        CoachRaceType raceType = raceTypeName != null ? CoachRaceType.valueOf(raceTypeName) : null;
        Integer daysToRace = (Integer) call.argument("daysToRace");
        Map vars = (Map) call.argument("vars");
        if (raceType == null || daysToRace == null || vars == null) {
            result.error("MISSING_ARG", "'raceType', 'daysToRace', or 'vars' is missing", null);
        } else {
            result.success(coach.getPotentialTime(raceType, daysToRace.intValue(), CoachMapper.toCoachVars(new CoachVars(), vars)));
        }
    }

    public final void handleAddRunningExercise(Coach coach, MethodCall call, MethodChannel.Result result) {
        Integer dateId = (Integer) call.argument("dateId");
        Integer duration = (Integer) call.argument("duration");
        Integer distance = (Integer) call.argument("distance");
        Integer trainingLoadPeak = (Integer) call.argument("trainingLoadPeak");
        // trainingLoadPeak and maxMet are optional and default to 0. Only dateId, duration and
        // distance cause MISSING_ARG.
        int peak = trainingLoadPeak != null ? trainingLoadPeak.intValue() : 0;
        // An int sent from Dart arrives as Integer and fails this Double cast, so maxMet must be
        // sent as a floating-point value.
        Double maxMet = (Double) call.argument("maxMet");
        double maxMetValue = maxMet != null ? maxMet.doubleValue() : 0.0d;
        if (dateId == null || duration == null || distance == null) {
            result.error("MISSING_ARG", "One of 'dateId', 'duration', or 'distance' is missing", null);
        } else {
            // maxMet is converted to fixed point with dtofx before it reaches the native call.
            result.success(coach.addRunningExercise(dateId.intValue(), duration.intValue(), distance.intValue(), peak, FbtFixedMath.dtofx(maxMetValue)));
        }
    }

    public final void handleGetFitnessLevelIncreaseIn28d(Coach coach, MethodCall call, MethodChannel.Result result) {
        result.success(coach.getFitnessLevelIncreaseIn28d());
    }

    public final void handleGetRunningFitnessLevelEstimate(Coach coach, MethodCall call, MethodChannel.Result result) {
        String raceTypeName = (String) call.argument("raceType");
        CoachRaceType raceType = raceTypeName != null ? CoachRaceType.valueOf(raceTypeName) : null;
        Integer raceTime = (Integer) call.argument("raceTime");
        if (raceType == null || raceTime == null) {
            result.error("MISSING_ARG", "'raceType' or 'raceTime' is missing", null);
        } else {
            // The estimate comes back as fixed point and is converted with fxtod, as for
            // getMetMax.
            result.success(Double.valueOf(FbtFixedMath.fxtod(coach.getRunningFitnessLevelEstimate(raceType, raceTime.intValue()))));
        }
    }

    public final void disposeCoach(int id, Coach coach, MethodChannel.Result result) {
        // Removing before disposing means any later call with this id gets UNINITIALIZED instead
        // of reaching a disposed coach.
        this.activeCoaches.remove(Integer.valueOf(id));
        coach.dispose();
        result.success(true);
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
