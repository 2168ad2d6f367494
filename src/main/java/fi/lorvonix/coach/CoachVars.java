package fi.lorvonix.coach;

/**
 * The runner's parameters. Native code reads and fills these fields by name; a new instance holds
 * zeros until it is filled.
 */
public class CoachVars {
    public int age;
    public int gender;
    public int height;
    public int weight;
    public int maxHr;
    public int restHr;
}
