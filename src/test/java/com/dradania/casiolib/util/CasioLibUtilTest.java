package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UTC offsets between minutes and the "+h[:mm]" text that cities and the watch use. */
@RunWith(RobolectricTestRunner.class)
public class CasioLibUtilTest {
    @Test
    public void timeZoneTextKeepsTheSignBothWays() {
        String[] texts = {"+9", "+5:30", "-3:30", "-0:30", "+0", "-5"};
        int[] minutes = {540, 330, -210, -30, 0, -300};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], CasioLibUtil.getTimeZone(minutes[i]));
            assertEquals(texts[i], minutes[i], CasioLibUtil.getTimeZone(texts[i]));
        }
    }
}
