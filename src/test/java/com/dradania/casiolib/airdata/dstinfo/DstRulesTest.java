package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DST model on the preset air data: the three preset rules around their 2025 switch instants
 * for the home-time cities that use them, and the version files that decide an air-data update.
 */
@RunWith(RobolectricTestRunner.class)
public class DstRulesTest {
    private DstInfo dst;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        dst = CasioLib.getInstance().getAirData().getDstInfo();
    }

    private CityInfo city(int no) {
        for (CityInfo city : dst.getCityInfoList()) {
            if (city.getCityNo() == no) {
                return city;
            }
        }
        throw new AssertionError("no city " + no);
    }

    /** Summer time one minute before and one minute after each UTC instant, in turn. */
    private void assertSwitches(int cityNo, int rule, String... instants) {
        CityInfo city = city(cityNo);
        assertEquals(rule, city.getDstRule(DeviceType.GW_B5600));
        for (int i = 0; i < instants.length; i++) {
            long at = Instant.parse(instants[i]).toEpochMilli();
            boolean after = i % 2 == 0;
            assertEquals(instants[i], !after, dst.getDstRules().isSummerTime(city, DeviceType.GW_B5600, at - 60_000));
            assertEquals(instants[i], after, dst.getDstRules().isSummerTime(city, DeviceType.GW_B5600, at + 60_000));
        }
    }

    @Test
    public void presetRulesSwitchAtTheirInstants() {
        // New York: 2nd Sunday of March 02:00 EST, 1st Sunday of November 02:00 EDT.
        assertSwitches(30007, 1, "2025-03-09T07:00:00Z", "2025-11-02T06:00:00Z");
        // London: last Sunday of March and of October, 01:00 UTC.
        assertSwitches(30004, 2, "2025-03-30T01:00:00Z", "2025-10-26T01:00:00Z");
        // Sydney (southern summer): starts 1st Sunday of October 02:00 AEST, ends 1st Sunday of April 03:00 AEDT.
        assertSwitches(30010, 3, "2025-10-04T16:00:00Z", "2026-04-04T16:00:00Z");
        // Tokyo has no rule.
        assertEquals(false, dst.getDstRules().isSummerTime(city(30000), DeviceType.GW_B5600,
                Instant.parse("2025-07-01T00:00:00Z").toEpochMilli()));
    }

    private static File file(String text) throws Exception {
        File file = File.createTempFile("version", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void versionFilesMustAgreeWithTheirHeaderLine() throws Exception {
        assertEquals(2, LeapSecondVersion.checkFile(file("2,4\n2,1.01\n")));
        assertEquals(-1, LeapSecondVersion.checkFile(file("2,4\n3,1.01\n")));
        assertEquals(-1, LeapSecondVersion.checkFile(file("2,4\n2,1.1\n")));
        assertEquals(-1, LeapSecondVersion.checkFile(new File("missing")));
        // The DST version comes back as BCD: app version 12 is 0x12.
        assertEquals(0x12, DstVersion.checkDstVersionFile(file("12,1,4\n12,1,1.12\n")));
        assertEquals(-1, DstVersion.checkDstVersionFile(file("12,1,4\n12,2,1.12\n")));
        assertEquals(2, DstIdVersion.checkFile(file("2,4\n2,1.01\n")));
    }
}
