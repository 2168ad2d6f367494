package com.dradania.casiolib.ble.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
