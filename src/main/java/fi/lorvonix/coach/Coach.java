/*
 * Java wrapper that owns three native handles: a main instance, a coach-vars instance and an
 * ete-vars instance. The constructor creates all three through CoachC, and dispose releases them
 * together. Each method forwards to a CoachC static native and passes whichever handles it needs.
 * Per-exercise and per-fitness queries use mInstance, time and parameter reads use the two vars
 * handles, and setParameters uses all three. getDateId, getVersion and the race-type lookups pass
 * no handle. After dispose the fields hold 0, and later calls pass those zeros on.
 */
package fi.lorvonix.coach;

public class Coach {
    private long mCoachVarsInstance;
    private long mEteVarsInstance;
    private long mInstance;

    public Coach() {
        mInstance = 0;
        mCoachVarsInstance = 0;
        mEteVarsInstance = 0;
        // Handles are created in this order, and the same three values are later passed together
        // to freeInstances.
        mInstance = CoachC.createInstance();
        mCoachVarsInstance = CoachC.createCoachVarsInstance();
        mEteVarsInstance = CoachC.createEteVarsInstance();
    }

    public int addRunningExercise(int startTime, int endTime, int avgHr, int aveHrMode, int aveRunningSpeed) {
        // Arguments are matched by position. endTime fills the native duration slot, avgHr fills
        // distance, aveHrMode fills aveHr, and aveRunningSpeed fills aveHrMode.
        return CoachC.addRunningExercise(
                startTime, endTime, avgHr, aveHrMode, aveRunningSpeed, mInstance);
    }

    public void dispose() {
        // One native call frees all three handles. Zeroing the fields afterwards means a second
        // dispose passes zeros instead of stale values.
        CoachC.freeInstances(mInstance, mCoachVarsInstance, mEteVarsInstance);
        mInstance = 0;
        mCoachVarsInstance = 0;
        mEteVarsInstance = 0;
    }

    public TrainingProgramWorkout[] getAdvice(int day, int[] possibleLutIds) {
        return CoachC.getAdvice(day, possibleLutIds, mInstance);
    }

    public int getCurrentTime(CoachRaceType raceType, CoachVars vars) {
        // Passes only the two vars handles; the main instance is not involved.
        return CoachC.getCurrentTime(raceType, vars, mCoachVarsInstance, mEteVarsInstance);
    }

    public int getDateId(int year, int month, int day) {
        // Uses no handle, so the result does not depend on this object's native state.
        return CoachC.getDateId(year, month, day);
    }

    public int getFeedbackPhraseNumber() {
        return CoachC.getFeedbackPhraseNumber(mInstance);
    }

    public int getFitnessClass() {
        return CoachC.getFitnessClass(mInstance);
    }

    public int getFitnessLevelIncreaseIn28d() {
        return CoachC.getFitnessLevelIncreaseIn28d(mInstance);
    }

    public int getImproveMode(int currentLevel, int dateIdStart, int dateIdEnd) {
        return CoachC.getImproveMode(currentLevel, dateIdStart, dateIdEnd);
    }

    public int getMaxNumberOfWeeklyWorkouts(int level) {
        return CoachC.getMaxNumberOfWeeklyWorkouts(level);
    }

    public int getMetMax() {
        return CoachC.getMetMax(mInstance);
    }

    public int getMinDaysToRace(CoachRaceType raceType) {
        return CoachC.getMinDaysToRace(raceType);
    }

    public int getMonthlyLoad() {
        return CoachC.getMonthlyLoad(mInstance);
    }

    public CoachVars getParameters() {
        // Parameters are read from the vars handles, while setParameters also writes through
        // mInstance.
        return CoachC.getParameters(mCoachVarsInstance, mEteVarsInstance);
    }

    public String getVersion() {
        return CoachC.getVersion();
    }

    public int[] getPossibleWeeklyExerciseCount(CoachRaceType raceType) {
        return CoachC.getPossibleWeeklyExerciseCount(raceType);
    }

    public int getPotentialTime(CoachRaceType raceType, int dateId, CoachVars vars) {
        return CoachC.getPotentialTime(raceType, dateId, vars, mCoachVarsInstance, mEteVarsInstance);
    }

    public int getRecommendationExceedBy() {
        return CoachC.getRecommendationExceedBy(mInstance);
    }

    public int getRunningFitnessLevelEstimate(CoachRaceType raceType, int timeS) {
        return CoachC.getRunningFitnessLevelEstimate(raceType, timeS);
    }

    public double getVo2Max() {
        return CoachC.getVo2Max(mInstance);
    }

    public int setParameters(CoachVars params) {
        // The only method that passes all three handles, so it is the path that updates both the
        // main instance and the vars.
        return CoachC.setParameters(params, mInstance, mCoachVarsInstance, mEteVarsInstance);
    }
}
