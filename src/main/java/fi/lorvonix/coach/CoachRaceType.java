package fi.lorvonix.coach;

/**
 * Race distances the coach plans for. The Dart side sends these names as "raceType"; native code
 * reads the ordinal.
 */
public enum CoachRaceType {
    RACE_5K,
    RACE_10K,
    HALF_MARATHON,
    MARATHON
}
