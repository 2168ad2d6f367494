/*
 * Static JNI declarations with no Java bodies, one per operation the Coach wrapper forwards. Three
 * create methods return long handles, and freeInstances releases them. The instance-bound methods
 * take one or more of those handles as trailing arguments. Others, such as getDateId, getVersion
 * and the race-type lookups, take none. The class loads no library itself, so the native library
 * must already be loaded when the first method runs, or the call throws UnsatisfiedLinkError.
 */
package fi.lorvonix.coach;

public class CoachC {
    public static native int addRunningExercise(
            int startTime, int duration, int distance, int aveHr, int aveHrMode, long mInstance);

    /**
     * Returns the handle that Coach stores as mCoachVarsInstance and passes as coachVars.
     */
    public static native long createCoachVarsInstance();

    /**
     * Returns the handle that Coach stores as mEteVarsInstance and passes as eteVars.
     */
    public static native long createEteVarsInstance();

    /**
     * Returns the main handle, passed as mInstance or instance to the per-exercise queries.
     */
    public static native long createInstance();

    /**
     * Takes all three handles in creation order and releases them in one call.
     */
    public static native void freeInstances(
            long mInstance, long mCoachVarsInstance, long mEteVarsInstance);

    /**
     * Returns TrainingProgramWorkout objects built on the native side for the given day and
     * candidate ids.
     */
    public static native TrainingProgramWorkout[] getAdvice(
            int day, int[] possibleLutIds, long mInstance);

    public static native int getCurrentTime(
            CoachRaceType raceType, CoachVars params, long coachVars, long eteVars);

    public static native int getDateId(int year, int month, int day);

    public static native int getFeedbackPhraseNumber(long instance);

    public static native int getFitnessClass(long instance);

    public static native int getFitnessLevelIncreaseIn28d(long instance);

    public static native int getImproveMode(
            int currentLevel, int dateIdStart, int dateIdEnd);

    public static native int getMaxNumberOfWeeklyWorkouts(int level);

    public static native int getMetMax(long instance);

    public static native int getMinDaysToRace(CoachRaceType raceType);

    public static native int getMonthlyLoad(long instance);

    /**
     * Returns a CoachVars built from the two vars handles.
     */
    public static native CoachVars getParameters(long coachVars, long eteVars);

    public static native String getVersion();

    public static native int[] getPossibleWeeklyExerciseCount(CoachRaceType raceType);

    public static native int getPotentialTime(
            CoachRaceType raceType, int dateId, CoachVars params, long coachVars, long eteVars);

    public static native int getRecommendationExceedBy(long instance);

    public static native int getRunningFitnessLevelEstimate(
            CoachRaceType raceType, int timeS);

    public static native double getVo2Max(long instance);

    public static native int setParameters(
            CoachVars params, long mInstance, long coachVars, long eteVars);
}
