/*
 * Checks TimeCorrectInfo's global time sync against a local SNTP responder. startWithResponder
 * runs the responder on port 123, the standard NTP port, with a chosen stratum on its own thread.
 * It then creates LibService, delivers pending commands and waits until the flow log shows the
 * Init update finished. Later updates (time zone, demo mode) are checked the same way, through the
 * flow log.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.dradania.casiolib.LibService;

import localserver.SntpResponder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Global time sync against the local SNTP responder (the pool hosts resolve to this machine). */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private SntpResponder responder;

    private LibService startWithResponder(int stratum) throws Exception {
        responder = new SntpResponder(123, stratum);
        new Thread(responder).start();
        LibService lib = new LibService();
        lib.deliverCommands();
        // The Init update must finish before offsets are read, or they would still hold their
        // starting values.
        assertTrue(finished("Update (Init) finished."));
        return lib;
    }

    /** The flow log grows on the library's thread: a copy is searched. */
    private static boolean finished(String line) throws InterruptedException {
        // await polls the condition; the copy keeps the search off the list while the library
        // thread appends to it.
        return LibService.await(() -> new java.util.ArrayList<>(TimeCorrectInfo.getInstance().getFlowLogList()).stream().anyMatch(l -> l.endsWith(line)));
    }

    @After
    public void stop() {
        // Every test starts a responder, so it is always set here.
        responder.close();
    }

    @Test
    public void startCorrectsTheClockFromTheSntpAnswers() throws Exception {
        startWithResponder(2);
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        assertFalse(info.isOSTimeOffsetFailed());
        // A nonzero realtime stamp shows that an offset was recorded.
        assertTrue(info.getOSTimeOffsetRealtime() != 0);
        assertTrue(Math.abs(info.getOSTimeOffset()) < 500);
        assertTrue(Math.abs(info.currentTimeMillis() - System.currentTimeMillis()) < 500);
    }

    @Test
    public void zoneChangeMovesTheAppCityToTheNewZone() throws Exception {
        LibService lib = startWithResponder(2);
        java.util.TimeZone before = java.util.TimeZone.getDefault();
        try {
            // The default zone is set before the broadcast because the update reads it; the old
            // zone is put back in finally.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
            lib.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIMEZONE_CHANGED)
                    .putExtra(android.content.Intent.EXTRA_TIMEZONE, "Asia/Tokyo"));
            lib.deliverCommands();
            assertTrue(finished("Update (Timezone) finished."));
            assertEquals("Asia/Tokyo", TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());
            // 540 minutes is UTC+9.
            assertEquals(540, TimeCorrectInfo.getInstance().getCityInfo().getTimeZone(null));
        } finally {
            java.util.TimeZone.setDefault(before);
        }
    }

    @Test
    public void answersAboveStratumFourAreDroppedAndTheGpsOffsetTakesOver() throws Exception {
        LibService lib = startWithResponder(5);
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        // Stratum 5 answers are refused, so the OS time offset is marked as failed.
        assertTrue(info.isOSTimeOffsetFailed());

        // The GPS time is set 5000 ms ahead of the system clock, with offset 5000, stamped at the
        // current elapsed realtime.
        info.setGpsTimeAndOffset(System.currentTimeMillis() + 5000, 5000, SystemClock.elapsedRealtime());
        lib.service.requestUpdateTimeCorrectInfoForDemoMode();
        lib.deliverCommands();
        assertTrue(finished("Update (DemoMode) finished."));
        assertFalse(info.isOSTimeOffsetFailed());
        // With the SNTP path failed, the demo-mode update takes the GPS offset of 5000.
        assertEquals(5000, info.getOSTimeOffset());
    }
}
