/*
 * Mutable data holder for one workout, returned in arrays by getAdvice. The constructor allocates
 * the plan and the four WorkoutProfile phases, so none of these fields is null on a new object.
 */
package fi.lorvonix.coach;

import fi.lorvonix.common.FbtTargetExercise;

public class TrainingProgramWorkout {
    public int distance;
    public int duration;
    public int dayNumber;
    public int phraseNumber;
    public FbtTargetExercise plan;
    public int trainingEffect;
    public int weekPhraseNumber;
    public WorkoutProfile warmup;
    public WorkoutProfile work;
    public WorkoutProfile rest;
    public WorkoutProfile cooldown;

    /**
     * Phases are allocated up front so code filling or reading them finds objects already in
     * place.
     */
    public TrainingProgramWorkout() {
        plan = new FbtTargetExercise();
        warmup = new WorkoutProfile();
        work = new WorkoutProfile();
        rest = new WorkoutProfile();
        cooldown = new WorkoutProfile();
    }
}
