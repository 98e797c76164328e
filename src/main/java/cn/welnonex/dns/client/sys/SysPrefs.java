/*
 * Keeps the VPN's settings under fixed keys in the default SharedPreferences. Each getter reads
 * the stored value afresh, and each setter writes with apply, which changes the in-memory
 * preferences at once and saves to disk later. DnsVpnService reads the server and the plain-DNS
 * flag on each start; VpnController writes the enabled flag.
 */
package cn.welnonex.dns.client.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The VPN's settings, in the app's default SharedPreferences.
 */
public final class SysPrefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The DoH URL, or the UDP server's address when plain DNS is set. */
    public static String getServerUrl(Context context) {
        // Null until a URL has been saved.
        return prefs(context).getString("pref_server_url", null);
    }

    public static void setServerUrl(Context context, String url) {
        prefs(context).edit().putString("pref_server_url", url).apply();
    }

    public static void setServerName(Context context, String name) {
        prefs(context).edit().putString("pref_server_name", name).apply();
    }

    public static boolean isPlainDns(Context context) {
        return prefs(context).getBoolean("pref_plain_dns", false);
    }

    public static void setPlainDns(Context context, boolean plainDns) {
        prefs(context).edit().putBoolean("pref_plain_dns", plainDns).apply();
    }

    static boolean isDnsEnabled(Context context) {
        // Defaults to false; it holds the user's choice, kept apart from whether the service is
        // running.
        return prefs(context).getBoolean("pref_dns_enabled", false);
    }

    static void setDnsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("pref_dns_enabled", enabled).apply();
    }
}
