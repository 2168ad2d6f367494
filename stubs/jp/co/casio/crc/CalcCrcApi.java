package jp.co.casio.crc;

/**
 * Stand-in for the watch maker's CRC library (jp.co.casio.crc), which is not served.
 * A real 16-bit CRC, CRC-16/KERMIT (CCITT polynomial 0x1021 bit-reflected, initial value 0,
 * no final XOR), over the first len bytes of the buffer. Callers store the result low byte first,
 * as a reflected CRC is sent.
 */
public final class CalcCrcApi {

    private CalcCrcApi() {
    }

    public static int calcCrc(int len, byte[] buf) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : (crc >>> 1);
            }
        }
        return crc & 0xFFFF;
    }
}
