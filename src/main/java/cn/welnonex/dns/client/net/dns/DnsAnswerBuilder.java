package cn.welnonex.dns.client.net.dns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds DNS responses for names answered locally, from the hosts table.
 */
public final class DnsAnswerBuilder {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    private static final int TTL_SECONDS = 60;

    /**
     * A response with id 0 to the question (name, type, dnsClass). Its one answer record is ip
     * when ip's family fits the type (A for IPv4, AAAA for IPv6); otherwise it has no answer. ip
     * must be an IP literal, as the hosts table holds.
     */
    public static byte[] build(String name, String ip, int type, int dnsClass) {
        byte[] address;
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            boolean fits = (type == TYPE_A && inetAddress instanceof Inet4Address)
                    || (type == TYPE_AAAA && inetAddress instanceof Inet6Address);
            address = fits ? inetAddress.getAddress() : null;
        } catch (UnknownHostException e) {
            address = null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(512);
        // id 0; flags: response, recursion desired and available, no error
        buffer.putShort((short) 0).putShort((short) 0x8180);
        buffer.putShort((short) 1).putShort((short) (address == null ? 0 : 1));
        buffer.putShort((short) 0).putShort((short) 0);
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            buffer.put((byte) bytes.length).put(bytes);
        }
        buffer.put((byte) 0).putShort((short) type).putShort((short) dnsClass);
        if (address != null) {
            // the name as a pointer to the question's name at offset 12
            buffer.putShort((short) 0xC00C).putShort((short) type).putShort((short) dnsClass);
            buffer.putInt(TTL_SECONDS).putShort((short) address.length).put(address);
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
