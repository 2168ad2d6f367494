/*
 * Calls CWLReceiver.onReceive directly with system broadcast intents and reads the alarms it
 * leaves in Robolectric's shadow AlarmManager.
 */
package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily alarm CWLReceiver keeps: the next 08:00 after clock changes and boot, none right
 * after a short alarm was set.
 */
@RunWith(RobolectricTestRunner.class)
public class CWLReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void timeZoneChangeSetsTheNextEightOClockAlarm() {
        new CWLReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The difference must be in (0, 24 h], so the alarm is the next 08:00 strictly ahead and
        // never one already past.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertEquals(true, ahead > 0 && ahead <= 24L * 3600 * 1000);
    }

    @Test
    public void bootRightAfterAShortAlarmSetsNoOther() {
        CWLScheduleWorker.setNextAlarm(app, true);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // getNextScheduledAlarm removes the short alarm from the shadow's queue, so a later peek
        // sees only alarms added after this point.
        alarms().getNextScheduledAlarm();

        new CWLReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // peek does not remove anything; null shows that the boot broadcast scheduled nothing.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
