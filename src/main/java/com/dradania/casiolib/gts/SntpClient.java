/*
 * Queries a time server once over UDP and keeps the corrected wall-clock time together with the
 * monotonic tick count at which it was valid. requestTime builds a 48-byte client packet carrying
 * the local send time, reads the reply into the same buffer, rejects it unless length, mode and
 * echoed send time match, then combines the four timestamps into an offset and a round-trip time.
 * Results go into fields that the getters read and change only on success; any failure is kept in
 * mError.
 */
package com.dradania.casiolib.gts;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP (RFC 4330) client: one request, one answer. After a successful requestTime() the
 * server's time is getNtpTime() at the elapsedRealtime getNtpTimeReference().
 */
public class SntpClient {
    public static final int NTP_PORT = 123;

    /**
     * Size of a bare NTP header; replies shorter than this are rejected.
     */
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    /**
     * Byte offsets of the stratum and of the three 8-byte timestamps read back from the reply.
     */
    private static final int STRATUM_OFFSET = 1;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900-01-01 (NTP epoch) to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private String mIPAddress;
    private int mStratum;
    private long mNtpTime;
    /**
     * elapsedRealtime() at the moment the reply arrived, so the current time is mNtpTime +
     * (elapsedRealtime() - mNtpTimeReference).
     */
    private long mNtpTimeReference;
    /**
     * Network delay in ms: elapsed ticks for the exchange minus the time the server held the
     * request.
     */
    private long mRoundTripTime;
    private Exception mError;

    /**
     * A failed name lookup is caught here and reported as false with mError set, like any failure
     * in the address-based call.
     */
    public boolean requestTime(String aHost, int aTimeoutMs) {
        try {
            return requestTime(InetAddress.getByName(aHost), NTP_PORT, aTimeoutMs);
        } catch (Exception e) {
            mError = e;
            return false;
        }
    }

    public boolean requestTime(InetAddress aAddress, int aPort, int aTimeoutMs) {
        mError = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(aTimeoutMs);
            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Mode sits in bits 0-2 and version in bits 3-5, so the byte is 3 | 24 = 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            final long requestTime = System.currentTimeMillis();
            // The monotonic tick count lets the reply time be derived from one wall-clock read,
            // unaffected by a clock change during the exchange.
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, aAddress, aPort));

            // Receives into the request buffer, so every later read sees the reply bytes.
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            // Example: sent at 1,000,000 ms, reply 40 ticks later, gives responseTime 1,000,040.
            final long responseTime = requestTime + (responseTicks - requestTicks);

            final int mode = buffer[0] & 0x7;
            if (response.getLength() < NTP_PACKET_SIZE
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)) {
                throw new IOException("Not an SNTP server answer: mode=" + mode);
            }
            final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            // The server echoes the sent stamp as originate time; the sent time is encoded and
            // decoded the same way so both sides carry identical millisecond truncation.
            if (originateTime != readTimeStamp(timeStampOf(requestTime), 0)) {
                throw new IOException("SNTP answer to another request");
            }
            final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // offset = ((T2 - T1) + (T3 - T4)) / 2, rtt = (T4 - T1) - (T3 - T2)
            final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            // Example: T1=1000, T2=1510, T3=1512, T4=1040 gives offset (510 + 472) / 2 = 491 and
            // rtt 40 - 2 = 38.
            mRoundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            // Corrected time at the moment of the reply; in the example 1040 + 491 = 1531.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            // Masked so strata above 127 do not turn negative.
            mStratum = buffer[STRATUM_OFFSET] & 0xff;
            mIPAddress = aAddress.getHostAddress();
            return true;
        } catch (Exception e) {
            mError = e;
            return false;
        }
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    public int getStratum() {
        return mStratum;
    }

    public long getNtpTime() {
        return mNtpTime;
    }

    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    public long getRoundTripTime() {
        return mRoundTripTime;
    }

    public Exception getError() {
        return mError;
    }

    private static byte[] timeStampOf(long aMillis) {
        final byte[] bytes = new byte[8];
        writeTimeStamp(bytes, 0, aMillis);
        return bytes;
    }

    /** Reads an NTP timestamp (seconds and fraction since 1900) as Java milliseconds. */
    static long readTimeStamp(byte[] aBuffer, int aOffset) {
        final long seconds = readUnsigned32(aBuffer, aOffset);
        final long fraction = readUnsigned32(aBuffer, aOffset + 4);
        // The fraction is in units of 2^-32 s, so multiplying by 1000 and shifting right 32 gives
        // whole ms, truncated; half a second, 2^31, becomes 500.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    /** Writes Java milliseconds as an NTP timestamp. */
    static void writeTimeStamp(byte[] aBuffer, int aOffset, long aMillis) {
        // floorDiv and floorMod keep times before 1970 right: -1 ms becomes second -1 plus 999 ms.
        final long seconds = Math.floorDiv(aMillis, 1000L) + OFFSET_1900_TO_1970;
        // Example: 250 ms gives (250 << 32) / 1000 = 2^30, a quarter of 2^32.
        final long fraction = (Math.floorMod(aMillis, 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            aBuffer[aOffset + i] = (byte) (seconds >> (24 - 8 * i));
            aBuffer[aOffset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private static long readUnsigned32(byte[] aBuffer, int aOffset) {
        // Masking with 0xffL stops negative bytes from sign-extending into the upper bits.
        return ((aBuffer[aOffset] & 0xffL) << 24) | ((aBuffer[aOffset + 1] & 0xffL) << 16)
                | ((aBuffer[aOffset + 2] & 0xffL) << 8) | (aBuffer[aOffset + 3] & 0xffL);
    }
}
