package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues;
import com.dradania.casiolib.util.CasioLibUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DST, city-name and location records that home/world-time writes send, built from a city. */
@RunWith(RobolectricTestRunner.class)
public class DstValueRecordsTest {

    private static byte[] name19(int watchNo, String name) {
        byte[] value = new byte[19];
        value[0] = (byte) watchNo;
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, value, 1, bytes.length);
        return value;
    }

    @Test
    public void dstSettingAndLocationRecordsFromACity() {
        // City 0x1234 at UTC+9:00 with a 60-minute DST difference and rule 7.
        CityInfo city = CityInfo.createDummyCityInfoFrom(0x1234, 540, 60, 7);
        assertArrayEquals(new byte[] {1, 0x34, 0x12, 36, 4, 7}, DstWatchStateValuesCreator.createDstSetting(1, city));

        // A city the watch list lacks (0xFFFD) keeps zone, difference and rule read from the watch.
        byte[] read = {9, 9, 9, 0x20, 0x04, 0x05, 0x77};
        CityInfo unsupported = CityInfo.createDummyCityInfoFrom(DstWatchStateValuesCreator.CITY_NO_UNSUPPORT, 330, 60, 0);
        assertArrayEquals(new byte[] {2, (byte) 0xFD, (byte) 0xFF, 0x20, 0x04, 0x05},
                DstWatchStateValuesCreator.createDstSettingWithBytes(2, unsupported, read));
        // Any other city, or a short read value, is built from the city.
        assertArrayEquals(DstWatchStateValuesCreator.createDstSetting(2, city),
                DstWatchStateValuesCreator.createDstSettingWithBytes(2, city, read));
        assertArrayEquals(new byte[] {2, (byte) 0xFD, (byte) 0xFF, 22, 4, 0},
                DstWatchStateValuesCreator.createDstSettingWithBytes(2, unsupported, new byte[] {1, 2}));

        // No position: number, reason in the high nibble, zeros to 19 bytes.
        byte[] noPosition = DstWatchStateValuesCreator.createNoPositionLocationAndRadioInformationValue(0x101, 3);
        byte[] expected = new byte[19];
        expected[0] = 0x01;
        expected[1] = 0x30;
        assertArrayEquals(expected, noPosition);
        // With a position: 0x01, latitude and longitude as big-endian doubles, radio id.
        byte[] position = DstWatchStateValuesCreator.createLocationWithPosition(1, 35.5, -139.25, 0x104);
        assertEquals(19, position.length);
        assertEquals(1, position[1]);
        assertEquals(35.5, ByteBuffer.wrap(position, 2, 8).getDouble(), 0);
        assertEquals(-139.25, ByteBuffer.wrap(position, 10, 8).getDouble(), 0);
        assertEquals(4, position[18]);
    }

    @Test
    public void cityNameOfACityTheWatchLacksIsTheUtcOffsetUnlessTheWatchHasAName() {
        CityInfo unsupported = CityInfo.createDummyCityInfoFrom(DstWatchStateValuesCreator.CITY_NO_UNSUPPORT, 330, 60, 0);
        assertArrayEquals(name19(0, "UTC+ 5:30"),
                DstWatchStateValuesCreator.createCityNameWithBytes(0, unsupported, null, false, null));
        assertArrayEquals(name19(1, "UTC+ 6:30"),
                DstWatchStateValuesCreator.createCityNameWithBytes(1, unsupported, null, true, null));
        // An offset name read from the watch is made anew; any other non-empty name is kept.
        assertArrayEquals(name19(1, "UTC+ 5:30"),
                DstWatchStateValuesCreator.createCityNameWithBytes(1, unsupported, name19(1, "UTC+ 9:00"), false, null));
        assertArrayEquals(name19(1, "HOME"),
                DstWatchStateValuesCreator.createCityNameWithBytes(1, unsupported, name19(7, "HOME"), false, null));
        CityInfo minus = CityInfo.createDummyCityInfoFrom(DstWatchStateValuesCreator.CITY_NO_UNSUPPORT, -210, 0, 0);
        byte[] gpr = DstWatchStateValuesCreator.createCityNameWithBytes(0, minus, null, false, CasioLibUtil.DeviceType.GPR_B1000);
        byte[] colon = name19(0, "UTC- 3:30");
        colon[7] = (byte) 0x81;
        assertArrayEquals(colon, gpr);
    }

    @Test
    public void homeTimeDstStateOnA14ByteValue() {
        // Watch numbers 0 and 1, home city 65532 at offset 4.
        byte[] value = {0, 1, 0, 0, (byte) 0xFC, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};
        DstWatchStateValues on = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(value, true, false);
        assertTrue(on.isDstStateHTDstOn());
        assertFalse(on.isDstStateHTAuto());
        // City 65532 never takes auto DST, and asking for it turns DST off.
        DstWatchStateValues auto = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(value, true, true);
        assertFalse(auto.isDstStateHTDstOn());
        assertFalse(auto.isDstStateHTAuto());
        assertEquals("the read value is not changed", 0, value[2]);
        assertNull(DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(Arrays.copyOf(value, 13), true, false));
    }
}
