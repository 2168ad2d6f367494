package fi.lorvonix.common;

/**
 * The planned exercise of a TrainingProgramWorkout.
 */
public class FbtTargetExercise {
    public FbtTargetExercise() {
    }
}
