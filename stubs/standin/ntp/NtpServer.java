// Stands in for the NTP server that the chat and location tasks ask (ntp_host, 127.0.0.1): an SNTP server on UDP
// port 123 of this machine that answers each request with this machine's clock.
package standin.ntp;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class NtpServer {
    public static final int PORT = 123;
    /** Seconds from 1900, where NTP counts from, to 1970. */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    private static DatagramSocket socket;

    private NtpServer() {
    }

    /** Starts the server once; later calls, also from another class loader (the port is then taken), do nothing. */
    public static synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (BindException alreadyServing) {
            return;
        }
        Thread thread = new Thread(NtpServer::serve, "ntp-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve() {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis();
                if (packet.getLength() < 48) {
                    continue;
                }
                int version = (buffer[0] >> 3) & 7;
                // the client's transmit time comes back as the originate time
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = (byte) (version << 3 | 4); // no leap second warning, the client's version, server mode
                // Poll, precision, root delay, root dispersion and reference ID (bytes 2 to 15) go
                // back as the request sent them, whereas an NTP server puts in its own.
                buffer[1] = 1; // stratum 1: a reference clock
                // The reference time is just the receive time here.
                writeTimestamp(buffer, 16, received);
                writeTimestamp(buffer, 32, received);
                writeTimestamp(buffer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
