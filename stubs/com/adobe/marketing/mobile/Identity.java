// Stand-in for Adobe Experience Platform Mobile SDK (not served): an analytics service that keeps what it is told and sends nothing.
package com.adobe.marketing.mobile;

import java.util.UUID;

public final class Identity {
    private static String experienceCloudId;

    private Identity() {}

    public static String extensionVersion() { return "3.0.0"; }

    public static void registerExtension() {}

    /** A local id, made once (no server is asked). */
    public static synchronized void getExperienceCloudId(AdobeCallback<String> callback) {
        if (experienceCloudId == null) {
            UUID u = UUID.randomUUID();
            experienceCloudId = Long.toUnsignedString(u.getMostSignificantBits()) + Long.toUnsignedString(u.getLeastSignificantBits());
        }
        callback.call(experienceCloudId);
    }
}
