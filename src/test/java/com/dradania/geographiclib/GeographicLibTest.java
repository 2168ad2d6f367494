package com.dradania.geographiclib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeographicLibTest {
    @Test
    public void geoidHeightFromTheShippedGrid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File egm = new File(context.getFilesDir(), "egm96-15.pgm"); // put there by the app's start
        // EGM96 heights above WGS84 (15-minute grid values) in metres
        assertEquals(36.4, GeographicLib.getGeoidHeight(egm, 35.68, 139.77), 1.5);   // Tokyo
        assertEquals(-32.8, GeographicLib.getGeoidHeight(egm, 40.7, -74.0), 1.5);    // New York
        assertEquals(-106.3, GeographicLib.getGeoidHeight(egm, 4.5, 78.5), 1.5);     // Indian Ocean low
        assertEquals(0.0, GeographicLib.getGeoidHeight(egm, 91.0, 0.0), 0);
        assertEquals(0.0, GeographicLib.getGeoidHeight(new File(context.getFilesDir(), "none.pgm"), 35.68, 139.77), 0);
    }
}
