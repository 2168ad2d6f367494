/*
 * Checks the CRC framing of watch data in both directions: WatchDataWriter.WriteData splits data
 * into sector-bounded units of bit-inverted bytes, each closed by a two-byte CRC with the low byte
 * first, and WatchDataForLogReceiver.ReceiveData reassembles such units and refuses a damaged one.
 * The unit helper drains getWriteDataInMtu pieces to rebuild one unit. The writer needs
 * setCurrentParameter first, then onStartTransaction for the first unit and onRestartTransaction
 * for each later one. onSectorEnd reports whether the sector is complete. The receiver test runs a
 * GattClientService under Robolectric, and tearDown destroys it.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jp.co.casio.crc.CalcCrcApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The CRC framing of watch data: units written by WatchDataWriter.WriteData, checked by the log receiver. */
@RunWith(RobolectricTestRunner.class)
public class WatchDataCrcTest {
    /**
     * Only the receiver test sets this, so tearDown must check for null.
     */
    private ServiceController<GattClientService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*7+3 cut to a byte (3, 10, 17, ...), so neighbouring bytes differ and
            // a wrong offset or a missing inversion shows up.
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    /** Joins the MTU pieces of the current unit; null when no unit is left. */
    private static byte[] unit(WatchDataWriter.WriteData writeData, int mtuPayload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] piece;
        // A null piece marks the end of the current unit, so the loop stops at the unit boundary
        // rather than at the end of all data.
        while ((piece = writeData.getWriteDataInMtu()) != null) {
            assertTrue(piece.length <= mtuPayload);
            out.write(piece, 0, piece.length);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    @Test
    public void writerSplitsSectorsIntoInvertedUnitsWithCrcLowByteFirst() {
        byte[] all = data(1000);
        WatchDataWriter.WriteData writeData = new WatchDataWriter.WriteData(all);
        // MTU 247 is capped at 110 for air data, less 4 bytes of header; sectors of 600 from sector 0.
        writeData.setCurrentParameter(247, 600, 0);
        assertEquals(1000, writeData.getWriteAllDataSize());
        writeData.onStartTransaction();
        byte[] unit0 = unit(writeData, 106);
        // 258 is 256 data bytes plus the 2 CRC bytes.
        assertEquals(258, unit0.length);
        for (int i = 0; i < 256; i++) {
            assertEquals((byte) ~all[i], unit0[i]);
        }
        // The CRC covers the 256 bytes as sent, that is, the inverted ones.
        int crc = CalcCrcApi.calcCrc(256, unit0);
        assertEquals((byte) crc, unit0[256]);
        assertEquals((byte) (crc >>> 8), unit0[257]);
        assertFalse("the sector is not finished after unit 0", writeData.onSectorEnd());

        writeData.onRestartTransaction();
        assertEquals(258, unit(writeData, 106).length);
        writeData.onRestartTransaction();
        byte[] unit2 = unit(writeData, 106);
        // The 600-byte sector leaves 600 - 2*256 = 88 data bytes for unit 2, plus 2 CRC bytes,
        // which gives 90.
        assertEquals(90, unit2.length);
        // all[599] is the sector's last byte and sits at 599 - 512 = 87 in unit 2.
        assertEquals((byte) ~all[599], unit2[87]);
        // The finished size counts only whole sectors, so it stays 0 until onSectorEnd confirms
        // sector 0.
        assertEquals(0, writeData.getWriteFinishedDataSize());
        assertTrue(writeData.onSectorEnd());
        assertEquals(600, writeData.getWriteFinishedDataSize());

        // Starting from sector 1 skips the sector the watch already holds.
        writeData.setCurrentParameter(247, 600, 1);
        // 1000 - 600 = 400 bytes remain once sector 0 is skipped.
        assertEquals(400, writeData.getWriteAllDataSize());
        writeData.onStartTransaction();
        assertEquals((byte) ~all[600], unit(writeData, 106)[0]);
    }

    @Test
    public void logReceiverAcceptsTheWritersUnitsAndRejectsAFlippedBit() {
        service = Robolectric.buildService(GattClientService.class).create();
        ConnectWatchClient client = new ConnectWatchClient(service.get(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:11"));
        // The finish callback does nothing; only the ReceiveData results are checked.
        WatchDataForLogReceiver receiver = new WatchDataForLogReceiver(service.get(), client, ok -> { });

        byte[] all = data(512);
        WatchDataWriter.WriteData writeData = new WatchDataWriter.WriteData(all);
        // A 512-byte sector holds exactly two full units of 256.
        writeData.setCurrentParameter(247, 512, 0);
        writeData.onStartTransaction();
        byte[] unit0 = unit(writeData, 106);
        writeData.onRestartTransaction();
        byte[] unit1 = unit(writeData, 106);

        // ReceiveData is built for the expected total of 512 bytes.
        WatchDataForLogReceiver.ReceiveData receiveData = receiver.new ReceiveData(512);
        // Pieces of any length gather until a whole unit is there.
        assertTrue(receiveData.onReceive(Arrays.copyOfRange(unit0, 0, 100)));
        // 100 + 158 bytes complete the 258-byte unit, so split pieces are joined before the CRC
        // check.
        assertTrue(receiveData.onReceive(Arrays.copyOfRange(unit0, 100, 258)));
        assertFalse(receiveData.isReceivedAllData());
        assertTrue(receiveData.onReceive(unit1));
        assertTrue(receiveData.isReceivedAllData());
        // The receiver undoes the inversion, so the original bytes come back.
        assertArrayEquals(all, receiveData.getAllData());

        // The flipped bits are the first data bit, bit 3 of the CRC low byte, and the top bit of
        // the CRC high byte, so damage is caught in the data and in both CRC bytes.
        for (int bit : new int[] {0, 256 * 8 + 3, 257 * 8 + 7}) {
            byte[] bad = unit0.clone();
            bad[bit / 8] ^= (byte) (1 << (bit % 8));
            WatchDataForLogReceiver.ReceiveData check = receiver.new ReceiveData(256);
            assertFalse("bit " + bit, check.onReceive(bad));
            assertFalse(check.isReceivedAllData());
        }
    }
}
