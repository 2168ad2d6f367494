package com.dradania.casiolib.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

    @Test
    public void bcdConversionBothWays() {
        // Two decimal digits per byte, high nibble first; values above 0x7F stay unsigned.
        assertEquals(25, BleUtil.toIntFromBCD((byte) 0x25));
        assertEquals(99, BleUtil.toIntFromBCD((byte) 0x99));
        assertEquals(0, BleUtil.toIntFromBCD((byte) 0x00));
        assertEquals((byte) 0x25, BleUtil.toBCDFromInt(25));
        assertEquals((byte) 0x99, BleUtil.toBCDFromInt(99));
        assertEquals((byte) 0x05, BleUtil.toBCDFromInt(5));
        // A year goes out as its last two digits (callers pass year % 100).
        assertEquals((byte) 0x26, BleUtil.toBCDFromInt(2026 % 100));
        for (int i = 0; i < 100; i++) {
            assertEquals(i, BleUtil.toIntFromBCD(BleUtil.toBCDFromInt(i)));
        }
    }

    @Test
    public void bcdFieldsReadFromWatchRecords() {
        // Mission log end: id, then BCD year (from 2000), month, day, hour, minute, second, in UTC.
        Calendar end = RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(
                new byte[] {1, 0x26, 0x12, 0x31, 0x23, 0x59, 0x58});
        assertEquals(2026, end.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, end.get(Calendar.MONTH));
        assertEquals(31, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, end.get(Calendar.MINUTE));
        assertEquals(58, end.get(Calendar.SECOND));
        assertEquals(0, end.get(Calendar.MILLISECOND));
        // A field out of range (month 0x13, hour 0x24) or a short record gives no time.
        assertNull(RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(new byte[] {1, 0x26, 0x13, 1, 0, 0, 0}));
        assertNull(RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(new byte[] {1, 0x26, 0x12, 1, 0x24, 0, 0}));
        assertNull(RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(new byte[] {1, 0x26, 0x12, 1, 0, 0}));
        // Stopwatch distance: two BCD digits a byte, lowest byte first.
        assertEquals(123456, RemoteCasioWatchFeaturesService.getWfsSettingForSTWDistance(new byte[] {0x56, 0x34, 0x12}));
        assertEquals(9999, RemoteCasioWatchFeaturesService.getWfsSettingForSTWDistance(new byte[] {(byte) 0x99, (byte) 0x99}));
    }
}
