/*
 * Runs the app under Robolectric and checks the "convert" method on the "amap" channel. The method
 * reads a flat list of latitude and longitude values two at a time and answers with a list of the
 * same layout.
 */
package com.dradania.amap;

import static org.junit.Assert.assertEquals;

import com.dradania.gshockmove.AppRun;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmapPluginTest {
    @Test
    public void convertsWgs84PairsToGcj02() {
        FlutterEngine engine = new AppRun().activity.getFlutterEngine(); // the app's start registers AmapPlugin
        // A one-slot array holds the reply because the anonymous Result can only write to an
        // effectively final variable. It is read straight after send, so the reply must arrive
        // before send returns.
        Object[] reply = new Object[1];
        // Beijing, a pair that cannot be read, Paris (outside China: unchanged), an odd trailing value
        engine.getDartExecutor().send("amap", "convert", Collections.singletonMap("points",
                Arrays.asList(39.9042, 116.4074, null, 1.0, 48.85, 2.35, 7.0)), new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            @Override public void error(String code, String message, Object details) { reply[0] = code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        List<?> points = (List<?>) reply[0];
        // The call sends seven values and gets six back: three pairs are answered, and the
        // unpaired trailing 7.0 is dropped.
        assertEquals(6, points.size());
        assertEquals(39.90560, (Double) points.get(0), 1e-5);
        assertEquals(116.41365, (Double) points.get(1), 1e-5);
        // The pair holding null comes back as 0.0, 0.0, and the point outside China comes back
        // unchanged.
        assertEquals(Arrays.asList(0.0, 0.0, 48.85, 2.35), points.subList(2, 6));
    }
}
