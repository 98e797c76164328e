package cn.welnonex.dns.client.net.doh;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One DNS query read from the VPN interface as an IPv4 UDP packet: its DNS message, and the way
 * back to the asker.
 */
public final class Transaction {
    /** The DNS message of the query, a copy that the connection may change. */
    public final byte[] query;
    private final byte[] packet;
    private final int ipHeaderLength;
    private final OutputStream out;

    public Transaction(byte[] packet, int ipHeaderLength, int end, OutputStream out) {
        this.packet = packet;
        this.ipHeaderLength = ipHeaderLength;
        this.query = Arrays.copyOfRange(packet, ipHeaderLength + 8, end);
        this.out = out;
    }

    /**
     * Writes answer to the asker as a UDP packet from the address and port it asked, with the
     * query's id put back in place of the answer's.
     */
    public void reply(byte[] answer) throws IOException {
        byte[] reply = new byte[28 + answer.length];
        reply[0] = 0x45;
        reply[2] = (byte) (reply.length >> 8);
        reply[3] = (byte) reply.length;
        reply[8] = 64;
        reply[9] = 17;
        // source and destination addresses, then ports, swapped
        System.arraycopy(packet, 16, reply, 12, 4);
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, ipHeaderLength + 2, reply, 20, 2);
        System.arraycopy(packet, ipHeaderLength, reply, 22, 2);
        int udpLength = 8 + answer.length;
        reply[24] = (byte) (udpLength >> 8);
        reply[25] = (byte) udpLength;
        System.arraycopy(answer, 0, reply, 28, answer.length);
        System.arraycopy(packet, ipHeaderLength + 8, reply, 28, 2);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((reply[i] & 0xff) << 8) | (reply[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = ~((sum & 0xffff) + (sum >> 16));
        reply[10] = (byte) (sum >> 8);
        reply[11] = (byte) sum;
        synchronized (out) {
            out.write(reply);
        }
    }
}
