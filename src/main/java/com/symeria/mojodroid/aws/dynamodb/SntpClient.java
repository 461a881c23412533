package com.symeria.mojodroid.aws.dynamodb;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * An NTP (Network Time Protocol) client which exchanges the message in SNTP
 * (Simple Network Time Protocol) format. It's usually used to request current time
 * from an NTP server, and/or synchronize the clock of a device against the server.
 */
public class SntpClient {
    /**
     * These keep their previous values when a request fails; on a fresh client they stay 0.
     */
    private long ntpTime;
    private long ntpTimeReference;
    private long roundTripTime;

    /**
     * Sends an SNTP request to the given host and processes the response.
     *
     * @param ntpHost host name of the server.
     * @param timeout network timeout in milliseconds.
     * @return true if the transaction was successful.
     */
    public boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(ntpHost);

            byte[] buffer = new byte[48];
            // Port 123 is the standard NTP port; the 48-byte buffer is reused for the reply.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Derived from the monotonic clock so a wall-clock change during the exchange does not
            // skew the result.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // The reply overwrote the buffer, so offset 24 now holds the request's transmit time
            // echoed by the server.
            long originTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            long delayTime = responseTicks - requestTicks
                    - (transmitTime - receiveTime);
            // Clock offset is averaged over both legs and added to the local reply time. Example:
            // request 1000, server receive 1600, server transmit 1610, reply 1210 gives (600 +
            // 400) / 2 + 1210 = 1710, and delay 210 - 10 = 200.
            long ntpTime = ((receiveTime - originTime)
                    + (transmitTime - responseTime))
                    / 2 + responseTime;

            this.ntpTime = ntpTime;
            this.ntpTimeReference = responseTicks;
            this.roundTripTime = delayTime;
        } catch (Exception ignore) {
            return false;
        } finally {
            if (socket != null) socket.close();
        }
        return true;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    public long getRoundTripTime() {
        return roundTripTime;
    }

    private long readUnsignedInt(byte[] buffer, int offset) {
        // Masking stops sign extension; the long result keeps values of 2^31 and above positive.
        int b0 = (buffer[offset] & 0xFF);
        int b1 = (buffer[offset + 1] & 0xFF);
        int b2 = (buffer[offset + 2] & 0xFF);
        int b3 = (buffer[offset + 3] & 0xFF);
        return (long) b0 << 24 | (long) b1 << 16 | (long) b2 << 8 | (long) b3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // Converts from the NTP epoch to Unix milliseconds; the fraction is in units of 1/2^32 s,
        // so 0x80000000 reads as 500 ms.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;

        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        // Example: 500 ms gives 500 * 2^32 / 1000 = 0x80000000.
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);

        // Lowest fraction byte is filled with random noise.
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }

}
