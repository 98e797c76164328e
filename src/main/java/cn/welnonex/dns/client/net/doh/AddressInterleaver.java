/*
 * Separates a list of addresses by family and merges them back in alternating order, IPv6 first at
 * each position, so a caller walking the list in order switches between families.
 */
package cn.welnonex.dns.client.net.doh;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

/** Splits ipv4 and ipv6 and interleaves the two lists. */
public final class AddressInterleaver {
    private final List<InetAddress> ipv4Addresses;
    private final List<InetAddress> ipv6Addresses;

    /**
     * Addresses that are neither Inet4Address nor Inet6Address are dropped, and the order within
     * each family is kept.
     */
    AddressInterleaver(List<InetAddress> allAddresses) {
        ipv4Addresses = new LinkedList<>();
        ipv6Addresses = new LinkedList<>();
        for (InetAddress address : allAddresses) {
            if (address instanceof Inet4Address) {
                ipv4Addresses.add(address);
            } else if (address instanceof Inet6Address) {
                ipv6Addresses.add(address);
            }
        }
    }

    public final LinkedList<InetAddress> interleave() {
        LinkedList<InetAddress> result = new LinkedList<>();
        // With IPv4 a1, a2, a3 and IPv6 b1, the result is b1, a1, a2, a3, because the rest of the
        // longer list follows once the shorter one runs out.
        for (int i = 0; i < Math.max(ipv4Addresses.size(), ipv6Addresses.size()); i++) {
            if (i < ipv6Addresses.size()) {
                result.add(ipv6Addresses.get(i));
            }
            if (i < ipv4Addresses.size()) {
                result.add(ipv4Addresses.get(i));
            }
        }
        return result;
    }
}
