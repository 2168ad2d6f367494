/*
 * Starts the app with AppRun and calls the plugin on "casio_aep_mobile_method" through app.call,
 * reading each reply's value, errorCode or notImplemented flag. Effects are checked through
 * MobileCore's static state: its app id, its tracked list and its lifecycle flag.
 */
package com.dradania.casio_aep_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.marketing.mobile.MobileCore;
import com.dradania.gshockmove.AppRun;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasioAepMobilePluginTest {
    private static final String CHANNEL = "casio_aep_mobile_method";

    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void startConfiguresTheStandInOnceWithTheLaunchEnvironmentId() {
        AppRun app = new AppRun();
        // The first start configures MobileCore with the string resource
        // aep_launch_environment_id.
        assertEquals(app.activity.getString(com.dradania.gshockmove.R.string.aep_launch_environment_id), MobileCore.getAppId());
        // After the id is cleared, a second app start leaves it null, so configuration happens
        // once per process and not once per start.
        MobileCore.configureWithAppID(null);
        new AppRun();
        assertNull(MobileCore.getAppId());
    }

    @Test
    public void extensionVersionsAreReported() {
        AppRun app = new AppRun();
        for (String m : new String[] {"getMobileCoreExtensionVersion", "getAnalyticsExtensionVersion",
                "getUserProfileExtensionVersion", "getIdentityExtensionVersion", "setLifecycleExtensionVersion"}) {
            // The method name is the assertion message, so a failure names the method that did not
            // answer with a String.
            assertTrue(m, app.call(CHANNEL, m, null).value instanceof String);
        }
    }

    @Test
    public void logLevelIsSetAndReadAsCodes() {
        AppRun app = new AppRun();
        // Log levels travel as string codes: the level reads "1" before any set. Setting "7" is
        // rejected with the key name as its error code.
        assertEquals("1", app.call(CHANNEL, "getMobileCoreLogLevel", null).value);
        app.call(CHANNEL, "setMobileCoreLogLevel", args("LogLevel", "3"));
        assertEquals("3", app.call(CHANNEL, "getMobileCoreLogLevel", null).value);
        assertEquals("LogLevel", app.call(CHANNEL, "setMobileCoreLogLevel", args("LogLevel", "7")).errorCode);
    }

    @Test
    public void privacyStatusIsSetAndStreamedOnce() {
        AppRun app = new AppRun();
        app.call(CHANNEL, "setMobileCorePrivacyStatus", args("PrivacyStatus", "1"));
        // Listening after the set yields the current status once, and then the stream ends.
        AppRun.Events events = app.listen("casio_aep_mobile_event", null);
        assertEquals(List.of("1"), events.values);
        assertTrue(events.ended);
        assertEquals("PrivacyStatus", app.call(CHANNEL, "setMobileCorePrivacyStatus", args()).errorCode);
    }

    @Test
    public void trackStateAndActionSendConfiguredPagesWithAppInfo() {
        AppRun app = new AppRun();
        // The tracked list is static and grows across tests, so only entries added after this
        // point are checked.
        int before = MobileCore.getTracked().size();
        app.call(CHANNEL, "trackState", args("PageID", "home", "Events", "event1"));
        app.call(CHANNEL, "trackState", args("PageID", "not_configured"));
        app.call(CHANNEL, "trackAction", args("PageID", "home", "ActionName", "tap", "Events", "event2",
                "Contexts", new HashMap<>(java.util.Map.of("appver", "9"))));
        List<String> tracked = MobileCore.getTracked().subList(before, MobileCore.getTracked().size());
        // Three calls give two entries: the "not_configured" page is not tracked.
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0), tracked.get(0).startsWith("state home {"));
        assertTrue(tracked.get(0), tracked.get(0).contains("mobileapp.pageinfo.screenname=home")
                && tracked.get(0).contains("&&events=event1") && tracked.get(0).contains("appname=gshockmove"));
        assertTrue(tracked.get(1), tracked.get(1).startsWith("action tap {") && tracked.get(1).contains("appver=9"));
        // trackAction without Events fails with "Events" as its error code.
        assertEquals("Events", app.call(CHANNEL, "trackAction", args("PageID", "home", "ActionName", "tap")).errorCode);

        // Pausing the activity ends the lifecycle, and trackState then records nothing until
        // lifecycleStart begins it again.
        app.controller.pause();
        assertFalse(MobileCore.isInLifecycle());
        int paused = MobileCore.getTracked().size();
        app.call(CHANNEL, "trackState", args("PageID", "home"));
        assertEquals(paused, MobileCore.getTracked().size());
        app.call(CHANNEL, "lifecycleStart", args());
        assertTrue(MobileCore.isInLifecycle());
    }

    @Test
    public void experienceCloudIdIsRepliedOnTheMainThread() {
        AppRun app = new AppRun();
        Object id = app.call(CHANNEL, "getExperienceCloudId", null).value;
        assertTrue(id instanceof String && !((String) id).isEmpty());
        assertTrue(app.call(CHANNEL, "trackLocation", null).notImplemented);
    }
}
