/*
 * Runs library self-tests on request from the method channel: Geoid, EncryptDecrypt and Crc each
 * run the matching test object, built with the plugin's stored application context, and answer
 * success(null), while any other name gets notImplemented. The context must be set by initLibrary
 * or engine attachment first.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.util.CrcTest;
import com.dradania.casiolib.util.EncryptTest;
import com.dradania.casiolib.util.GeoidTest;

import io.flutter.plugin.common.MethodChannel;

public class CasioSOTest {
    private static final String TAG = "CasioSOTest";
    private static CasioSOTest sInstance;
    private CasioSOTest() {
    }

    private void encryptDecrypt() {
        EncryptTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
    }

    private void crc() {
        CrcTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
    }

    public void geoid() {

        GeoidTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
}

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls build only one.
     */
    public static synchronized CasioSOTest getInstance() {
        if (sInstance == null) {
            sInstance = new CasioSOTest();
        }
        return sInstance;
    }

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("Geoid")) {
            geoid();
            result.success(null);
        } else if (method.equals("EncryptDecrypt")) {
            encryptDecrypt();
            result.success(null);
        } else if (method.equals("Crc")) {
            crc();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
