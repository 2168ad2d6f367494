package fi.lorvonix.coach;

/**
 * One phase of a TrainingProgramWorkout (warmup, work, rest or cooldown).
 */
public class WorkoutProfile {
    public WorkoutProfile() {
    }
}
