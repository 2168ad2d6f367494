// Stand-in for Adobe Experience Platform Mobile SDK (not served): an analytics service that keeps what it is told and sends nothing.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobileCore {
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;
    private static String appId;
    private static boolean inLifecycle;
    private static final List<String> tracked = Collections.synchronizedList(new ArrayList<>());

    private MobileCore() {}

    public static String extensionVersion() { return "3.0.0"; }

    public static void setApplication(Application app) { application = app; }

    public static Application getApplication() { return application; }

    public static void setLogLevel(LoggingMode mode) { logLevel = mode; }

    public static LoggingMode getLogLevel() { return logLevel; }

    public static void start(AdobeCallback<?> callback) { if (callback != null) callback.call(null); }

    public static void configureWithAppID(String id) { appId = id; }

    public static void setPrivacyStatus(MobilePrivacyStatus status) { privacyStatus = status; }

    /**
     * Adobe's SDK answers this callback asynchronously; this stub calls it at once with the stored
     * status.
     */
    public static void getPrivacyStatus(AdobeCallback<MobilePrivacyStatus> callback) { callback.call(privacyStatus); }

    public static void lifecycleStart(Map<String, String> contexts) {
        inLifecycle = true;
        tracked.add("lifecycleStart " + new HashMap<>(contexts == null ? Map.of() : contexts));
    }

    public static void lifecyclePause() {
        inLifecycle = false;
        tracked.add("lifecyclePause");
    }

    /**
     * Here trackState and trackAction only append a line to tracked, whereas the real SDK
     * dispatches them as events to its extensions.
     */
    public static void trackState(String state, Map<String, String> data) { tracked.add("state " + state + " " + data); }

    public static void trackAction(String action, Map<String, String> data) { tracked.add("action " + action + " " + data); }

    /** What the app told the stand-in (lifecycle, states, actions), oldest first. */
    public static List<String> getTracked() { return new ArrayList<>(tracked); }

    public static String getAppId() { return appId; }

    public static boolean isInLifecycle() { return inLifecycle; }
}
