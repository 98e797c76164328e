/*
 * Runs DNS queries end to end through MainActivity's home switch, the VPN consent result,
 * DnsVpnService and its relay, against a DnsStubServer in DoH or plain UDP mode. Queries go into
 * relay as packets and come back as packets in asker, where the test reads fixed byte offsets. It
 * also checks that the hosts table answers locally without reaching the stub, along with the query
 * counter, the home screen status texts and the controller's connection state. setUp puts one
 * mapping in the hosts table, and tearDown destroys whichever screen and service a test built.
 */
package cn.welnonex.dns.client.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.TestSupport;
import cn.welnonex.dns.client.net.doh.ServerConnection;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.ui.MainActivity;
import cn.welnonex.dns.client.stubs.DnsStubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class DnsPathTest {
    private WelnoNexApp app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private ServiceController<DnsVpnService> service;
    /**
     * Collects the reply packets the service writes back for ask.
     */
    private final ByteArrayOutputStream asker = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.restartApp();
        // The mapping goes into both the list and the lookup map, in memory only, so relay can
        // answer local.test without a save.
        app.getHostsManager().hostList.add(new HostConfigBean("h", "local.test", "10.9.8.7"));
        app.getHostsManager().hostAddresses.put("local.test", "10.9.8.7");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses config, turns the home switch on through the consent screen, and runs the service the app starts. */
    private void switchOn(DNSConfigBean config) throws Exception {
        // Sets the current config directly on the manager, skipping the DNS tab.
        app.getDnsDataManager().nowDns = config;
        tapSwitch();
        Intent consent = shadowOf(activity).getNextStartedActivity();
        // Granting consent makes the activity start DnsVpnService; that intent is taken and run as
        // a real service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DnsVpnService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DnsVpnService.class, started).create().startCommand(0, 1);
        // Waits until the controller reports a connection state, so no query is sent before the
        // service is set up.
        TestSupport.await(() -> VpnController.getInstance().getState(app).connectionState != null);
        idle();
    }

    private void tapSwitch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        activity.findViewById(R.id.home_switch_btn).performClick();
    }

    private byte[] ask(int id, String name, int type) throws Exception {
        service.get().relay(new ByteArrayInputStream(TestSupport.queryPacket(id, name, type)), asker);
        byte[] reply = TestSupport.awaitReply(asker);
        idle();
        return reply;
    }

    /**
     * Replies carry a 20-byte IPv4 header and an 8-byte UDP header before the DNS message, so
     * offset 28 is the DNS id and the low four bits of offset 31 are the response code.
     */
    private static int rcode(byte[] reply) {
        return reply[31] & 0x0f;
    }

    private static byte[] lastBytes(byte[] reply, int count) {
        return Arrays.copyOfRange(reply, reply.length - count, reply.length);
    }

    private void resolvesThroughStub(DnsStubServer stub, DNSConfigBean config) throws Exception {
        switchOn(config);
        assertEquals(config.getConfigName(), PreferenceManager.getDefaultSharedPreferences(app).getString("pref_server_name", null));
        // Before any query the status reads starting and no offline toast has shown.
        assertEquals(app.getString(R.string.status_starting), status());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.explanation_offline)));

        byte[] reply = ask(0x1234, "a.test", 1);
        assertArrayEquals(new byte[] {0x12, 0x34}, Arrays.copyOfRange(reply, 28, 30));
        assertArrayEquals(new byte[] {10, 0, 0, 2}, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(40000, ((reply[22] & 0xff) << 8) | (reply[23] & 0xff));
        assertArrayEquals(new byte[] {10, 1, 2, 3}, lastBytes(reply, 4));
        // After the first answer the state is WORKING and the status returns to default.
        assertEquals(ServerConnection.State.WORKING, VpnController.getInstance().getState(app).connectionState);
        assertEquals(app.getString(R.string.status_default), status());

        // Type 28 is AAAA; the stub answers b.test with the 16 bytes of 2001:db8::1, and has now
        // had two queries.
        byte[] v6 = ask(0x0101, "b.test", 28);
        assertArrayEquals(new byte[] {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, lastBytes(v6, 16));
        assertEquals(2, stub.queryCount());

        // local.test is answered from the hosts table with the query's id, and the stub count
        // stays at two.
        byte[] local = ask(0x0202, "local.test", 1);
        assertArrayEquals(new byte[] {0x02, 0x02}, Arrays.copyOfRange(local, 28, 30));
        assertArrayEquals(new byte[] {10, 9, 8, 7}, lastBytes(local, 4));
        assertEquals(2, stub.queryCount());

        // A name unknown to both gives response code 3, NXDOMAIN, from the stub; all four queries,
        // the local one included, are counted and shown on the home screen.
        assertEquals(3, rcode(ask(0x0303, "unknown.test", 1)));
        assertEquals(4, app.getDnsCounter().totalCount.get());
        assertEquals("4", ((TextView) activity.findViewById(R.id.home_text_dns_now)).getText().toString());
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.home_text_dns_status)).getText().toString();
    }

    private static Map<String, String> table() {
        Map<String, String> table = new HashMap<>();
        table.put("a.test", "10.1.2.3");
        table.put("b.test", "2001:db8::1");
        return table;
    }

    @Test
    public void dohConfigResolvesThroughTheServerAndTheHostsTable() throws Exception {
        try (DnsStubServer stub = new DnsStubServer(table())) {
            String url = stub.startDoh();
            DNSConfigBean config = new DNSConfigBean("doh", "Stub DoH", url, null, true);
            resolvesThroughStub(stub, config);
            // The DoH URL reaches SysPrefs as the server URL, and the config is not flagged plain.
            assertEquals(url, SysPrefs.getServerUrl(app));
            assertFalse(SysPrefs.isPlainDns(app));
        }
    }

    @Test
    public void udpConfigResolvesThroughTheServerAndTheHostsTable() throws Exception {
        try (DnsStubServer stub = new DnsStubServer(table())) {
            stub.startUdp();
            DNSConfigBean config = new DNSConfigBean("udp", "Stub UDP", "", "127.0.0.1", false);
            resolvesThroughStub(stub, config);
            assertTrue(SysPrefs.isPlainDns(app));
        }
    }

    @Test
    public void switchOffStopsTheService() throws Exception {
        // Clicking the switch a second time disables the controller, and the service stops itself.
        switchOn(new DNSConfigBean("udp", "Local", "", "localhost", false));
        assertTrue(VpnController.getInstance().getState(app).running);
        activity.findViewById(R.id.home_switch_btn).performClick();
        idle();
        assertFalse(VpnController.getInstance().getState(app).enabled);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedConsentTurnsTheSwitchBackOff() {
        tapSwitch();
        // Cancelling consent unchecks the switch and puts the status back to default.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.home_switch_btn)).isChecked());
        assertEquals(app.getString(R.string.status_default), status());
    }

    @Test
    public void unreachableServerShowsWaitingForNetwork() throws Exception {
        // A null prepare result skips consent, so the switch starts the service directly with the
        // config the restarted app holds.
        ShadowVpnService.setPrepareResult(null);
        tapSwitch();
        service = Robolectric.buildService(DnsVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // The main looper is idled inside each poll so status updates posted by the service reach
        // the screen.
        TestSupport.await(() -> {
            idle();
            return app.getString(R.string.status_waiting).equals(status());
        });
        assertEquals(app.getString(R.string.explanation_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.home_switch_btn)).isChecked());
    }

    @Test
    public void failedServerSetsFailingState() throws Exception {
        // The .invalid domain never resolves, so the relayed query gets no reply, is not counted,
        // and the state turns FAILING.
        switchOn(new DNSConfigBean("udp", "Nowhere", "", "nonexistent.invalid", false));
        service.get().relay(new ByteArrayInputStream(TestSupport.queryPacket(1, "a.test", 1)), asker);
        TestSupport.await(() -> VpnController.getInstance().getState(app).connectionState == ServerConnection.State.FAILING);
        assertEquals(0, asker.size());
        assertEquals(0, app.getDnsCounter().totalCount.get());
    }
}
