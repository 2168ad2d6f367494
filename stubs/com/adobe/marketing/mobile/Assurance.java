// Stand-in for Adobe Experience Platform Mobile SDK (not served): an analytics service that keeps what it is told and sends nothing.
package com.adobe.marketing.mobile;

public final class Assurance {

    private Assurance() {}

    public static String extensionVersion() { return "3.0.0"; }

    public static void registerExtension() {}
}
