/*
 * Plays the Dart side of the "flutter_coach" method channel against the plugin that the app's
 * start registers on the engine, checking replies, error codes and the call log. Each test gets a
 * fresh engine and a fresh id from init in setUp, and passes that id in almost every call. Replies
 * are read synchronously, so every method tested must answer before send returns.
 */
package flutter.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockmove.AppRun;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoachPluginTest {
    private FlutterEngine engine;
    private Object id;

    /** Dart's view of one reply: the value, or the error code, or "notImplemented". */
    private Object call(String method, Object... keysAndValues) {
        // keysAndValues alternates key and value, so it must have even length and a String at each
        // even index, or the cast or index throws.
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // The one-element array lets the anonymous Result store the reply; it is read as soon as
        // send returns, so a reply given later would show up as null.
        Object[] reply = new Object[1];
        engine.getDartExecutor().send("flutter_coach", method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            // Errors are flattened to "error " plus the code, dropping message and details, so
            // assertions compare only the code.
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    /**
     * Only age, maxHr and restHr vary between tests; gender, height and weight stay fixed.
     */
    private static Map<String, Object> vars(int age, int maxHr, int restHr) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("age", age);
        vars.put("gender", 1);
        vars.put("height", 180);
        vars.put("weight", 72);
        vars.put("maxHr", maxHr);
        vars.put("restHr", restHr);
        return vars;
    }

    @Before
    public void setUp() {
        engine = new AppRun().activity.getFlutterEngine(); // the app's start registers CoachPlugin
        id = call("init");
    }

    @Test
    public void parametersLiveFromInitToDispose() {
        Map<String, Object> vars = vars(35, 190, 50);
        // Success replies 0. Age 0 gives INVALID_ARGUMENT, a missing vars or id gives MISSING_ARG,
        // an unknown method gives notImplemented, and after dispose the same id gives
        // UNINITIALIZED.
        assertEquals(0, call("setParameters", "id", id, "vars", vars));
        assertEquals(vars, call("getParameters", "id", id));
        // a nonzero status comes back as its ErrorType name
        assertEquals("error INVALID_ARGUMENT", call("setParameters", "id", id, "vars", vars(0, 190, 50)));
        assertEquals("error MISSING_ARG", call("setParameters", "id", id));
        assertEquals("error MISSING_ARG", call("getParameters"));
        assertEquals("notImplemented", call("noSuchMethod", "id", id));
        assertEquals(true, call("dispose", "id", id));
        assertEquals("error UNINITIALIZED", call("getParameters", "id", id));
    }

    @Test
    public void exercisesFeedTheFitnessQueries() {
        // dateId 19723 is the value getDateId returns for 2024-01-01 below, so this exercise falls
        // on that day.
        assertEquals(0, call("addRunningExercise", "id", id, "dateId", 19723, "duration", 3000, "distance", 10000,
                "trainingLoadPeak", 120, "maxMet", 12.5));
        assertEquals("error MISSING_ARG", call("addRunningExercise", "id", id, "dateId", 19723, "duration", 3000));
        // maxMet travels as fixed point and comes back as a double
        assertEquals(12.5, call("getMetMax", "id", id));
        // 43.75 is the stored maxMet 12.5 × 3.5, and the monthly load 120 equals this single
        // exercise's trainingLoadPeak.
        assertEquals(43.75, call("getVo2Max", "id", id));
        assertEquals(120, call("getMonthlyLoad", "id", id));
        assertEquals(19723, call("getDateId", "id", id, "year", 2024, "month", 1, "day", 1));
        assertEquals("error INVALID_ARGUMENT", call("getDateId", "id", id, "year", 2024, "month", 13, "day", 1));
        assertEquals("error MISSING_ARG", call("getDateId", "id", id, "year", 2024));
    }

    @Test
    public void raceTimesAndAdvice() {
        Map<String, Object> vars = vars(35, 190, 50);
        int current = (Integer) call("getCurrentTime", "id", id, "raceType", "RACE_10K", "vars", vars);
        int potential = (Integer) call("getPotentialTime", "id", id, "raceType", "RACE_10K", "daysToRace", 56, "vars", vars);
        assertTrue(current > 0 && potential < current);
        double level = (Double) call("getRunningFitnessLevelEstimate", "id", id, "raceType", "RACE_10K", "raceTime", current);
        // The expected level is 15.3 × 190 / 50 / 3.5 = 58.14 / 3.5 ≈ 16.61, which depends only on
        // maxHr and restHr.
        assertEquals(15.3 * 190 / 50 / 3.5, level, 0.01);
        // An empty vars map gives NOT_ENOUGH_DATA, while omitting vars entirely gives MISSING_ARG.
        assertEquals("error NOT_ENOUGH_DATA", call("getCurrentTime", "id", id, "raceType", "RACE_10K", "vars", new HashMap<>()));
        assertEquals("error MISSING_ARG", call("getCurrentTime", "id", id, "raceType", "RACE_10K"));
        assertEquals("error UNKNOWN", call("getMinDaysToRace", "id", id, "raceType", "MILE"));

        // For count 7 and schedule [3, 5], four entries are expected, with phrase numbers cycling
        // 3, 5, 3 and the second entry on day 2.
        List<?> advice = (List<?>) call("getAdvice", "id", id, "count", 7, "schedule", Arrays.asList(3, 5));
        assertEquals(4, advice.size());
        assertEquals(Arrays.asList(3, 5, 3), Arrays.asList(((Map<?, ?>) advice.get(0)).get("phraseNumber"),
                ((Map<?, ?>) advice.get(1)).get("phraseNumber"), ((Map<?, ?>) advice.get(2)).get("phraseNumber")));
        assertEquals(2, ((Map<?, ?>) advice.get(1)).get("dayNumber"));
        assertEquals("error MISSING_ARG", call("getAdvice", "id", id));
    }

    @Test
    public void callLogIsWrittenWhileEnabled() throws Exception {
        // Logging starts off, so the 2024-01-01 call (result 19723) must not appear; the
        // 2024-01-02 call (19724) and the MISSING_ARG after enabling must.
        assertEquals(false, call("getLoggingEnabled"));
        call("getDateId", "id", id, "year", 2024, "month", 1, "day", 1);
        assertEquals(true, call("setLoggingEnabled", "enabled", true));
        assertEquals(true, call("getLoggingEnabled"));
        call("getDateId", "id", id, "year", 2024, "month", 1, "day", 2);
        assertEquals("error MISSING_ARG", call("setLoggingEnabled"));

        // Enabling writes exactly one file, named with the coach_call_log_android_ prefix, into
        // the app's cache directory.
        File[] logs = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("coach_call_log_android_"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains(" call getDateId ") && log.contains(" result 19724\n") && log.contains(" result MISSING_ARG\n"));
        assertTrue(log, !log.contains(" result 19723"));
    }
}
