package cn.welnonex.dns.client.net.dns;

import java.nio.charset.StandardCharsets;

/**
 * The question of a DNS query: the name in its full form with the trailing dot ("example.com."),
 * the type (1 for A, 28 for AAAA) and the class.
 */
public final class DnsQuestion {
    public final String name;
    public final int type;
    public final int dnsClass;

    DnsQuestion(String name, int type, int dnsClass) {
        this.name = name;
        this.type = type;
        this.dnsClass = dnsClass;
    }

    /**
     * Reads the first question of a DNS message. Returns null when the message has none, is cut
     * short or compresses the name.
     */
    public static DnsQuestion parse(byte[] message) {
        if (message.length < 12 || readShort(message, 4) == 0) return null;
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (offset < message.length && message[offset] != 0) {
            int length = message[offset] & 0xff;
            if (length > 63 || offset + 1 + length > message.length) return null;
            name.append(new String(message, offset + 1, length, StandardCharsets.US_ASCII)).append('.');
            offset += 1 + length;
        }
        if (offset + 5 > message.length) return null;
        return new DnsQuestion(name.length() == 0 ? "." : name.toString(),
                readShort(message, offset + 1), readShort(message, offset + 3));
    }

    static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
