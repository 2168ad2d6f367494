package com.dradania.casiolib.calendar;

import static org.junit.Assert.assertEquals;

import com.dradania.casiolib.calendar.ScheduleTimerServer.EventInfo;
import com.dradania.casiolib.calendar.ScheduleTimerServer.SettingEventInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which calendar events fill the watch's five schedule timer slots, and in what order. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTimerSelectionTest {
    private static final long MIN = 60_000L;

    private static EventInfo event(String title, int startMin, int endMin) {
        return new EventInfo(title, startMin * MIN, endMin * MIN, 0, 0);
    }

    private static List<String> titles(List<EventInfo> events) {
        List<String> titles = new ArrayList<>();
        for (EventInfo event : events) {
            titles.add(event.getTitle() + (event.getOtherSameScheduleCount() > 0 ? "+" + event.getOtherSameScheduleCount() : ""));
        }
        return titles;
    }

    @Test
    public void currentThenNextThenWaitingBySelectingTimeAfterMergingEqualEvents() {
        int now = 620; // 10:20
        SettingEventInfo setting = new SettingEventInfo(now * MIN);
        setting.updateSettingEventInfos(now * MIN, Arrays.asList(
                event("A", 600, 780),  // 10:00-13:00, running; later overlaps push it to 12:30
                event("B", 610, 660),  // 10:10-11:00, running and started last: current
                event("C", 650, 720),  // 10:50-12:00, first to start after now: next
                event("D", 690, 750),  // 11:30-12:30
                event("x", 840, 900),  // 14:00-15:00, the same as "w": "w" stays and counts it
                event("w", 840, 900),
                event("F", 960, 1020))); // 16:00: no slot left
        assertEquals("B", setting.getCurrentEventInfo().getTitle());
        assertEquals("C", setting.getNextEventInfo().getTitle());
        assertEquals(Arrays.asList("B", "C", "D", "A", "w+1"), titles(setting.getAllEventInfoList()));

        // "Long" (10:00-11:40) is covered by the others up to its end, where "Later" starts: dropped.
        setting.updateSettingEventInfos(now * MIN, Arrays.asList(
                event("Long", 600, 700), event("Early", 605, 650), event("Late", 640, 700), event("Later", 700, 720)));
        assertEquals(Arrays.asList("Early", "Late", "Later"), titles(setting.getAllEventInfoList()));
    }
}
