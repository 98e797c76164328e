/*
 * Process-wide counter of DNS queries, holding a lifetime total persisted in the "DnsCounterSp"
 * preferences and a session count kept only in memory; increment raises both and writes the new
 * total back.
 */
package cn.welnonex.dns.client.self.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class DnsCounter {
    private static volatile DnsCounter instance;

    SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public AtomicInteger totalCount;
    public AtomicInteger sessionCount;

    public static DnsCounter getInstance(Context context) {
        if (instance == null) {
            synchronized (DnsCounter.class) {
                if (instance == null) {
                    instance = new DnsCounter(context);
                }
            }
        }
        return instance;
    }

    private DnsCounter(Context context) {
        prefs = context.getSharedPreferences("DnsCounterSp", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The total resumes from the saved value, or 0 on first run; the session count starts at 0
        // on every construction.
        totalCount = new AtomicInteger(prefs.getInt("DnsCountTotal", 0));
        sessionCount = new AtomicInteger();
    }

    public final void increment() {
        sessionCount.incrementAndGet();
        int count = totalCount.incrementAndGet();

        editor.putInt("DnsCountTotal", count);
        // Because the stored total changes on each call, listeners registered on prefs are told
        // about key DnsCountTotal.
        editor.apply();
    }
}
