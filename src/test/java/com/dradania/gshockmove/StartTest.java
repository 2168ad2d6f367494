package com.dradania.gshockmove;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its real start (MainApplication, which initialises the watch library, then
 * MainActivity), prints each channel that the plugins registered and the watch library's events.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndRegistersItsChannels() {
        AppRun app = new AppRun();
        for (String channel : app.dart.getChannels()) {
            System.out.println("channel: " + channel);
        }
        AppRun.Events events = app.listen("casio_watch_lib_event", null);
        app.call("casio_watch_lib", "Library.Init", null);
        boolean initCompleted = false;
        for (Object event : events.values) {
            Object name = ((Map<?, ?>) event).get("name");
            System.out.println("casio_watch_lib_event: " + name);
            initCompleted |= "Library.InitCompleted".equals(name);
        }
        assertTrue(app.dart.getChannels().contains("com.dradania.gshockmove/notification_listener"));
        assertTrue(initCompleted);
    }
}
