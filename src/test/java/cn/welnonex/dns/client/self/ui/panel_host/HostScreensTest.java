/*
 * Drives the hosts tab of MainActivity under Robolectric, adding, editing and deleting a
 * domain-to-IP mapping through EditHostActivity. After each change it checks HostsManager's
 * lookup, its list and a restarted app's copy. It also checks the IP literal rules of
 * IpAddressUtils.isValidIp. Each test adds its own mapping to a freshly restarted app.
 */
package cn.welnonex.dns.client.self.ui.panel_host;

import static cn.welnonex.dns.client.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.TestSupport;
import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.ui.HostsManager;
import cn.welnonex.dns.client.self.ui.MainActivity;
import cn.welnonex.dns.client.self.util.IpAddressUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {
    private HostsManager hosts;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        hosts = TestSupport.restartApp().getHostsManager();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        tap(activity.findViewById(R.id.include_bottom_bar_tab_host));
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    private void tapRow(int position, int id) {
        RecyclerView list = activity.findViewById(R.id.host_content_recyclerView);
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    private EditHostActivity openedEditor() {
        // peekNextStartedActivity leaves the intent queued, so handBack can still take it with
        // getNextStartedActivity and pair it with the result.
        return Robolectric.buildActivity(EditHostActivity.class, TestSupport.parcelled(shadowOf(activity).peekNextStartedActivity())).setup().get();
    }

    private static void type(EditHostActivity editor, String domain, String ip) {
        ((EditText) editor.findViewById(R.id.edit_input_url)).setText(domain);
        ((EditText) editor.findViewById(R.id.edit_input_ip)).setText(ip);
        // One tap of save per call, so each call either shows a toast or sets a result.
        tap(editor.findViewById(R.id.include_title_bar_btn_save));
    }

    private void handBack(EditHostActivity editor) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Delivers the editor's result to the tab and idles the main looper so the tab's update
        // runs before any assertion.
        shadowOf(activity).receiveResult(opened, shadowOf(editor).getResultCode(), TestSupport.parcelled(shadowOf(editor).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(String domain, String ip) {
        tap(activity.findViewById(R.id.host_title_btn_add));
        EditHostActivity editor = openedEditor();
        type(editor, domain, ip);
        handBack(editor);
    }

    @Test
    public void addRefusesEmptyAndMalformedThenSavesAndResolves() throws Exception {
        // Checks run in order: empty domain, then empty IP, then an IP that is not a valid literal
        // because 300 is above 255; none of these finish the editor.
        tap(activity.findViewById(R.id.host_title_btn_add));
        EditHostActivity editor = openedEditor();
        type(editor, "", "");
        assertEquals(editor.getString(R.string.toast_edit_url), ShadowToast.getTextOfLatestToast());
        type(editor, "ads.test", "");
        assertEquals(editor.getString(R.string.toast_edit_ip), ShadowToast.getTextOfLatestToast());
        type(editor, "ads.test", "300.1.1.1");
        assertEquals(editor.getString(R.string.toast_edit_real_ip), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        type(editor, "ads.test", "127.0.0.2");
        handBack(editor);

        // lookup on the same manager sees the mapping at once, and the restart shows it was
        // stored.
        assertEquals("127.0.0.2", hosts.lookup("ads.test"));
        HostConfigBean saved = TestSupport.restartApp().getHostsManager().hostList.get(0);
        assertEquals("ads.test", saved.getDomain());
        assertEquals("127.0.0.2", saved.getIntelAddress());
    }

    @Test
    public void editRenamedDomainDropsItsOldKeyEverywhere() throws Exception {
        add("old.test", "127.0.0.2");
        // Tapping the host image shows the row's buttons; edit then opens the editor filled with
        // the current domain.
        tapRow(0, R.id.host_item_edit_img_host);
        tapRow(0, R.id.host_item_edit_btn_edit);
        EditHostActivity editor = openedEditor();
        assertEquals("old.test", ((EditText) editor.findViewById(R.id.edit_input_url)).getText().toString());
        type(editor, "new.test", "::1");
        handBack(editor);

        // Renaming moves the mapping: the old domain no longer resolves, in memory or after a
        // restart, and the list still holds one entry.
        assertNull(hosts.lookup("old.test"));
        assertEquals("::1", hosts.lookup("new.test"));
        assertEquals(1, hosts.hostList.size());
        HostsManager restarted = TestSupport.restartApp().getHostsManager();
        assertEquals("new.test", restarted.hostList.get(0).getDomain());
        assertNull(restarted.lookup("old.test"));
    }

    @Test
    public void deleteDropsTheMappingEverywhere() throws Exception {
        add("gone.test", "127.0.0.2");
        // Deleting removes both the list entry and its lookup key, and the stored list is empty
        // after a restart.
        tapRow(0, R.id.host_item_edit_img_host);
        tapRow(0, R.id.host_item_edit_btn_delete);
        assertTrue(hosts.hostList.isEmpty());
        assertNull(hosts.lookup("gone.test"));
        assertTrue(TestSupport.restartApp().getHostsManager().hostList.isEmpty());
    }

    @Test
    public void ipLiteralsAloneAreValid() {
        // Valid forms include dotted IPv4 up to 255 per part, compressed and full IPv6, and IPv6
        // ending in an IPv4 part.
        for (String ip : new String[] {"1.2.3.4", "255.255.255.255", "::", "::1", "2001:db8::1", "fe80:0:0:0:0:0:0:1", "::ffff:1.2.3.4"}) {
            assertTrue(ip, IpAddressUtils.isValidIp(ip));
        }
        // Rejected forms include wrong part counts, a part above 255 or longer than three digits,
        // host names, two "::" runs, too many or too few IPv6 groups, a group over four hex
        // digits, non-hex digits and an IPv4 part followed by "::".
        for (String ip : new String[] {"", "1.2.3", "1.2.3.256", "1.2.3.4.5", "01234.1.1.1", "localhost", "a.b.c.d",
                "1::2::3", "1:2:3:4:5:6:7", "1:2:3:4:5:6:7:8:9", "12345::1", "::g", "1.2.3.4::"}) {
            assertFalse(ip, IpAddressUtils.isValidIp(ip));
        }
    }
}
