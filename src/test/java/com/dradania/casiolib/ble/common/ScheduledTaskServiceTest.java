/*
 * Checks GattClientService's scheduling by task type: schedule keeps a Runnable under a type
 * string and sets an AlarmManager alarm whose pending intent carries that type, or a handler delay
 * when exact alarms are not allowed. fire hands an intent of the type to onStartCommand, as an
 * alarm would, and then drains the service's task thread. runTaskThread first advances the
 * Robolectric clock, so handler delays come due. setUp creates a fresh service for each test, and
 * the ran list records task names in the order they run.
 */
package com.dradania.casiolib.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.dradania.casiolib.ble.client.GattClientService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Tasks scheduled by type on GattClientService: exact alarms, the handler fallback, repeats and cancels. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTaskServiceTest {
    private ServiceController<GattClientService> controller;
    private GattClientService service;
    private ShadowAlarmManager alarms;
    /**
     * Tasks append from the task thread while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildService(GattClientService.class).create();
        service = controller.get();
        alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // The exact-alarm permission is static shadow state, so it is set back to true for the
        // tests that follow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.destroy();
    }

    private Runnable task(final String name) {
        return () -> ran.add(name);
    }

    /** The alarm set for this task type, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The task type is carried only as the saved intent's MIME type, so alarms are told
            // apart by it.
            if (type.equals(intent.getType())) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the clock run on and waits until the service's task thread is idle. */
    private static void runTaskThread(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the looper of the service's task thread, found by its name suffix, is idled;
            // other loopers are left untouched.
            if (looper.getThread().getName().endsWith("-ScheduledTaskService")) {
                shadowOf(looper).idle();
            }
        }
    }

    private void fire(String type) {
        // This is the same entry point an alarm's pending intent reaches; start id 1 and flags 0
        // are arbitrary.
        service.onStartCommand(new Intent().setType(type), 0, 1);
        runTaskThread(0);
    }

    @Test
    public void alarmsRunOneShotTasksOnceAndRepeatTasksUntilCancelled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        service.schedule("private/test_once", task("once"), 1000);
        // A delay of 0 with a 30000 ms period makes a repeating task.
        service.schedule("private/test_repeat", task("repeat"), 0, 30000);
        ShadowAlarmManager.ScheduledAlarm once = alarm("private/test_once");
        assertNotNull(once);
        assertEquals(AlarmManager.RTC_WAKEUP, once.type);
        assertNotNull(alarm("private/test_repeat"));

        fire("private/test_once");
        // A one-shot task is dropped once it has run.
        assertFalse(service.hasTask("private/test_once"));
        fire("private/test_repeat");
        fire("private/test_repeat");
        assertEquals(List.of("once", "repeat", "repeat"), ran);
        assertTrue(service.hasTask("private/test_repeat"));
        // A repeating task keeps its type and period after each run.
        assertEquals(30000, service.getScheduledTaskPeriod("private/test_repeat"));

        service.cancel("private/test_repeat");
        // cancel removes both the alarm and the task, so a later intent of that type runs nothing
        // and the period reads -1.
        assertNull(alarm("private/test_repeat"));
        fire("private/test_repeat");
        assertEquals(3, ran.size());
        assertEquals(-1, service.getScheduledTaskPeriod("private/test_repeat"));
    }

    @Test
    public void withoutExactAlarmRightsShortDelaysAndDozeWakeupsRunOnTheHandler() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact alarms, a delay under a minute gets no alarm at all and waits on the
        // handler.
        service.schedule(ScheduledTaskService.TYPE_SCAN, task("scan"), 1000);
        service.schedule("private/test_long", task("long"), 120000);
        assertNull("under a minute: no alarm", alarm(ScheduledTaskService.TYPE_SCAN));
        assertNotNull("a minute or more: an inexact alarm", alarm("private/test_long"));
        // The handler waits at least 5 s.
        runTaskThread(4000);
        assertTrue(ran.isEmpty());
        runTaskThread(1000);
        assertEquals(List.of("scan"), ran);
        assertFalse(service.hasTask(ScheduledTaskService.TYPE_SCAN));

        // Screen off and no exact alarms: the doze wake-up still runs its task.
        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen sends the doze wake-up through the same 5 s handler path.
        shadowOf(power).setIsInteractive(false);
        service.wakeupDozeMode(task("doze"));
        assertEquals(List.of("scan"), ran);
        runTaskThread(5000);
        assertEquals(List.of("scan", "doze"), ran);
        // Screen on: at once, on the caller's thread.
        shadowOf(power).setIsInteractive(true);
        // An interactive screen runs the task synchronously inside wakeupDozeMode.
        service.wakeupDozeMode(task("now"));
        assertEquals(List.of("scan", "doze", "now"), ran);
    }

    @Test
    public void aTypeScheduledAgainOnTheHandlerRunsOnlyTheNewerTask() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        service.schedule("private/test_again", task("old"), 1000);
        // The second schedule of a type replaces the first on the handler. After 5 s only "new"
        // has run, although "old" had the shorter delay.
        service.schedule("private/test_again", task("new"), 2000);
        runTaskThread(5000);
        assertEquals(List.of("new"), ran);
        assertFalse(service.hasTask("private/test_again"));
    }
}
