package cn.welnonex.dns.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.ui.DnsCounter;
import cn.welnonex.dns.client.self.ui.DnsDataManager;
import cn.welnonex.dns.client.self.ui.HostsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared test steps: a fresh app process, a tap, and DNS query packets as the VPN interface hands them. */
public final class TestSupport {

    /**
     * Builds the app's managers anew from its stored preferences, as a new process does: the
     * singletons from an earlier test or start in this class loader are dropped first.
     */
    public static WelnoNexApp restartApp() throws Exception {
        for (Class<?> type : new Class<?>[] {DnsCounter.class, DnsDataManager.class, HostsManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WelnoNexApp app = (WelnoNexApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** Clicks the view and runs what the click posted to the main thread. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as another activity receives it: through a parcel, so its extras are copies. */
    public static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** A DNS query message for name (without trailing dot) and type, class IN. */
    public static byte[] query(int id, String name, int type) {
        ByteBuffer buffer = ByteBuffer.allocate(300);
        buffer.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            buffer.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        buffer.put((byte) 0).putShort((short) type).putShort((short) 1);
        byte[] message = new byte[buffer.position()];
        buffer.flip();
        buffer.get(message);
        return message;
    }

    /** An IPv4 UDP packet from 10.0.0.2:40000 to 10.0.0.1:53 carrying query(id, name, type). */
    public static byte[] queryPacket(int id, String name, int type) {
        byte[] dns = query(id, name, type);
        ByteBuffer packet = ByteBuffer.allocate(28 + dns.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length)).putInt(0);
        packet.put((byte) 64).put((byte) 17).putShort((short) 0);
        packet.put(new byte[] {10, 0, 0, 2}).put(new byte[] {10, 0, 0, 1});
        packet.putShort((short) 40000).putShort((short) 53).putShort((short) (8 + dns.length)).putShort((short) 0);
        packet.put(dns);
        return packet.array();
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the first reply packet written to out and returns it. */
    public static byte[] awaitReply(final ByteArrayOutputStream out) throws Exception {
        await(() -> out.size() > 0);
        byte[] reply = out.toByteArray();
        out.reset();
        return reply;
    }
}
