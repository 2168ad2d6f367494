/*
 * Checks the byte records the watch library builds for the first port of its tide tables. The
 * four-component record is read field by field at fixed offsets, and the sixty-component record is
 * matched to the same port id and name.
 */
package com.dradania.casiolib.portdata;

import static org.junit.Assert.assertEquals;

import com.dradania.casiolib.LibService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tide records for a port, built from the port tables the library reads at the start. */
@RunWith(RobolectricTestRunner.class)
public class TideDataTest {

    @Test
    public void fourComponentRecordHoldsThePortInTheWatchLayout() {
        LibService lib = new LibService();
        Port4ComponentTideInfo tokyo = CasioLib.getInstance().getPort4ComponentTideInfoList().get(0);
        // The record is wrapped as little-endian because every multi-byte field read below (short,
        // float, double) is stored low byte first.
        ByteBuffer data = ByteBuffer.wrap(tokyo.getWriteData(lib.service, DeviceType.GPW_2000)).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals(163, data.capacity());
        assertEquals(1, data.get(0));
        assertEquals("Tokyo", new String(data.array(), 1, 5));
        assertEquals(0, data.get(6));
        assertEquals(35.65, data.getDouble(19), 0);
        assertEquals(139.77, data.getDouble(27), 0);
        assertEquals(36, data.get(35));        // +9:00 in quarter hours
        assertEquals(113, data.getShort(38));  // z0 1.13 m in cm
        assertEquals(1, data.getShort(40));    // graph pattern A
        assertEquals(155, data.getShort(42));  // M2g
        assertEquals(5020, data.getShort(44)); // M2h x100
        // Monthly values are 4-byte floats starting at offset 66. The first twelve end at 66 + 12
        // * 4 = 114, which is where the second set's January sits.
        assertEquals(-80f, data.getFloat(66), 0);  // January x10
        assertEquals(0f, data.getFloat(66 + 12 * 4), 0); // blank January B
        // Byte 162 comes right after the second twelve floats (66 + 24 * 4 = 162) and is the last
        // byte of the 163-byte record.
        assertEquals(36, data.get(162));       // TimeDiff2 9 h
    }

    @Test
    public void sixtyComponentRecordIsFoundUnderTheSamePortId() {
        LibService lib = new LibService();
        Port60ComponentTideInfo tokyo = CasioLib.getInstance().getPort60ComponentTideInfoList().get(0);
        assertEquals(1, tokyo.getId());
        byte[] data = tokyo.getWriteData(lib.service, DeviceType.GPW_2000);
        assertEquals(1, data[0]);
        assertEquals("Tokyo", new String(data, 1, 5));
    }
}
