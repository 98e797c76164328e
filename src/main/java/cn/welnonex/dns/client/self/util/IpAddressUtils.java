package cn.welnonex.dns.client.self.util;

/**
 * Checks IP literals by their text alone, so no name is ever looked up.
 */
public final class IpAddressUtils {

    /**
     * True for a dotted IPv4 address or an IPv6 address (with "::" at most once and an IPv4 tail
     * allowed), false for anything else.
     */
    public static boolean isValidIp(String ip) {
        return ip != null && (isIpv4(ip) || isIpv6(ip));
    }

    private static boolean isIpv4(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    private static boolean isIpv6(String ip) {
        int gap = ip.indexOf("::");
        if (gap != ip.lastIndexOf("::")) return false;
        String[] groups = ip.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (i == groups.length - 1 && group.contains(".")) {
                if (!isIpv4(group)) return false;
                count += 2;
            } else if (group.matches("[0-9a-fA-F]{1,4}")) {
                count++;
            } else if (!group.isEmpty() || gap < 0) {
                return false;
            }
        }
        return gap < 0 ? count == 8 : count < 8;
    }
}
