/*
 * Stand-in for the public NTP pool servers named in casiolib gts.NtpServer: a small local SNTP
 * (RFC 4330) responder that answers every client request from this machine's real clock.
 * Run: java -cp <classes> localserver.SntpResponder [port=123] [stratum=2]
 * The pool host names are pointed at this machine through the JVM setting
 * -Djdk.net.hosts.file=stubs/localserver/hosts.
 */
package localserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class SntpResponder implements Runnable {
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket mSocket;
    private final int mStratum;

    public SntpResponder(int port, int stratum) throws IOException {
        mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        mStratum = stratum;
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public void close() {
        mSocket.close();
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                final long receiveTime = System.currentTimeMillis();
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue; // not a client request
                }
                final byte[] reply = new byte[48];
                final int version = (buffer[0] >> 3) & 0x7;
                reply[0] = (byte) ((version << 3) | 4); // LI 0, client's version, mode 4 (server)
                reply[1] = (byte) mStratum;
                reply[2] = buffer[2];                  // poll interval as asked
                reply[3] = (byte) -20;                 // precision about 1 us
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4); // reference id
                writeTimeStamp(reply, 16, receiveTime); // reference time
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = client's transmit
                writeTimeStamp(reply, 32, receiveTime);
                writeTimeStamp(reply, 40, System.currentTimeMillis());
                mSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    System.err.println("SntpResponder: " + e);
                }
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        final long seconds = millis / 1000L + OFFSET_1900_TO_1970;
        final long fraction = ((millis % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        final SntpResponder responder = new SntpResponder(
                args.length > 0 ? Integer.parseInt(args[0]) : 123,
                args.length > 1 ? Integer.parseInt(args[1]) : 2);
        System.out.println("SntpResponder on udp/" + responder.getPort());
        responder.run();
    }
}
