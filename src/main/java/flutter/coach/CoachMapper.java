package flutter.coach;

import fi.lorvonix.coach.CoachVars;
import fi.lorvonix.coach.TrainingProgramWorkout;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the maps of the Dart side and the coach's objects. Map keys are the field
 * names.
 */
public final class CoachMapper {
    private CoachMapper() {
    }

    /**
     * Copies the map's values into vars and returns it; a key that is absent keeps the field's
     * value. Numbers may arrive as Integer, Long or Double.
     */
    public static CoachVars toCoachVars(CoachVars vars, Map map) {
        vars.age = intOf(map, "age", vars.age);
        vars.gender = intOf(map, "gender", vars.gender);
        vars.height = intOf(map, "height", vars.height);
        vars.weight = intOf(map, "weight", vars.weight);
        vars.maxHr = intOf(map, "maxHr", vars.maxHr);
        vars.restHr = intOf(map, "restHr", vars.restHr);
        return vars;
    }

    public static Map<String, Object> toVarsMap(CoachVars vars) {
        Map<String, Object> map = new HashMap<>();
        map.put("age", vars.age);
        map.put("gender", vars.gender);
        map.put("height", vars.height);
        map.put("weight", vars.weight);
        map.put("maxHr", vars.maxHr);
        map.put("restHr", vars.restHr);
        return map;
    }

    public static Map<String, Object> toWorkoutMap(TrainingProgramWorkout workout) {
        Map<String, Object> map = new HashMap<>();
        map.put("dayNumber", workout.dayNumber);
        map.put("distance", workout.distance);
        map.put("duration", workout.duration);
        map.put("phraseNumber", workout.phraseNumber);
        map.put("trainingEffect", workout.trainingEffect);
        map.put("weekPhraseNumber", workout.weekPhraseNumber);
        return map;
    }

    private static int intOf(Map map, String key, int fallback) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
