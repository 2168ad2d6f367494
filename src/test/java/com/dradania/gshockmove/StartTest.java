package com.dradania.gshockmove;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app from its real start and prints each channel that the plugins registered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndRegistersItsChannels() {
        AppRun app = new AppRun();
        for (String channel : app.dart.getChannels()) {
            System.out.println("channel: " + channel);
        }
        assertTrue(app.dart.getChannels().contains("com.dradania.gshockmove/notification_listener"));
    }
}
