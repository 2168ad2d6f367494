package com.dradania.casiolib.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.DataType;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics blobs received from the watch: the size each version accepts and the battery log fields. */
@RunWith(RobolectricTestRunner.class)
public class WatchGoogleAnalyticsInfoTest {

    private static WatchGoogleAnalyticsInfo parse(String version, byte[] data) throws Exception {
        String name = version.replace("_HAS_WATCH_STATUS_DATA", "HasWatchStatusData");
        Class<?> type = Class.forName(WatchGoogleAnalyticsInfo.class.getName() + "$WatchGoogleAnalyticsInfoVer" + name);
        return (WatchGoogleAnalyticsInfo) type.getConstructor(long.class, byte[].class).newInstance(0L, data);
    }

    @Test
    public void eachVersionAcceptsExactlyTheSizeThatItsTransferReceives() throws Exception {
        int versions = 0;
        for (DataType dataType : DataType.values()) {
            if (!dataType.name().startsWith("GOOGLE_ANALYTICS_VER_")) {
                continue;
            }
            String version = dataType.name().substring("GOOGLE_ANALYTICS_VER_".length());
            int size = dataType.getDataSize();
            assertTrue(version, parse(version, new byte[size]).isEnableDataSize());
            assertFalse(version, parse(version, new byte[size - 1]).isEnableDataSize());
            assertFalse(version, parse(version, new byte[size + 1]).isEnableDataSize());
            versions++;
        }
        assertEquals(21, versions);
    }

    @Test
    public void batteryLogFieldsAndWeeklyPeaks() throws Exception {
        // Version 20 (216 bytes): 24 two-hour records of 6 bytes (battery first, temperature next),
        // then at 158 the latest battery, at 160 eighteen eight-hour battery values (three a day).
        byte[] data = new byte[216];
        Arrays.fill(data, (byte) 0xFF);
        data[0] = 50;
        data[6] = 70;
        data[12] = (byte) 0x90;
        data[158] = 60;
        for (int i = 0; i < 18; i++) {
            data[160 + i] = (byte) (10 + i);
        }
        data[160 + 4] = (byte) 0xFF;
        data[160 + 5] = (byte) 0xFF;
        data[160 + 3] = (byte) 0xFF;
        WatchGoogleAnalyticsInfo info = parse("20", data);
        assertArrayEquals(new byte[] {60}, info.getBatteryLogLatest());
        assertArrayEquals(Arrays.copyOfRange(data, 160, 178), info.getBatteryLogHistory());
        // Today: the highest of the latest value and the two-hour values, read unsigned, 0xFF skipped;
        // a day with no valid value is -1.
        assertArrayEquals(new int[] {0x90, 12, -1, 18, 21, 24, 27}, info.getBatteryPeakOnWeekLog(DeviceType.GWF_300));

        // Where the device type checks the temperature beside each value, values outside -5..45 °C do not count.
        WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoAfterVer2Base base =
                (WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoAfterVer2Base) info;
        byte[] before = new byte[18];
        byte[] beforeTemperature = new byte[18];
        Arrays.fill(before, (byte) 20);
        before[0] = 90;
        beforeTemperature[0] = 46;
        before[1] = 80;
        beforeTemperature[1] = -5;
        int[] peaks = base.getBatteryPeakOnWeekLog(DeviceType.GWR_B3000, new byte[] {100, 40},
                before, new byte[] {-6, 25}, beforeTemperature);
        assertArrayEquals(new int[] {60, 80, 20, 20, 20, 20, 20}, peaks);
    }
}
