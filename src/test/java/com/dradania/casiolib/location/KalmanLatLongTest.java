package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fix filter: the first fix seeds it, later fixes pull by accuracy, and elapsed time widens the estimate. */
public class KalmanLatLongTest {

    @Test
    public void fixesAreWeighedByAccuracyAndElapsedTime() {
        KalmanLatLong filter = new KalmanLatLong(3f);
        filter.Process(35.0, 139.0, 10f, 0, 3f);
        assertEquals(35.0, filter.get_lat(), 1e-9);

        // Same time, same accuracy: halfway.
        filter.Process(35.001, 139.002, 10f, 0, 3f);
        assertEquals(35.0005, filter.get_lat(), 1e-9);
        assertEquals(139.001, filter.get_lng(), 1e-9);

        // A poor fix (1 km) at once barely moves the estimate.
        filter.Process(36.0, 139.001, 1000f, 0, 3f);
        assertEquals(35.0005 + 0.9995 * 50 / (50 + 1e6), filter.get_lat(), 1e-9);

        // 100 s at 3 m/s later the estimate is loose: variance 50 + 900, so a 10 m fix takes 950/1050.
        double lat = filter.get_lat();
        filter.Process(35.002, 139.001, 10f, 100000, 3f);
        assertEquals(lat + (35.002 - lat) * (50.0 * 1e6 / (50 + 1e6) + 900) / (50.0 * 1e6 / (50 + 1e6) + 900 + 100), filter.get_lat(), 1e-7);
    }
}
