/*
 * Drives the DNS tab of MainActivity under Robolectric with two saved configs, one DoH and one
 * plain, and checks choosing, adding, editing and deleting rows. Each result is checked against
 * the in-memory DnsDataManager, the "DnsSp" preferences and a freshly restarted app. Rows follow a
 * fixed layout: position 0 is the default entry, positions 1 to n are the saved configs, and n+1
 * is the add row. Edits go through EditDNSActivity, whose result runEditor feeds back into the
 * tab.
 */
package cn.welnonex.dns.client.self.ui.panel_dns;

import static cn.welnonex.dns.client.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.TestSupport;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.ui.DnsDataManager;
import cn.welnonex.dns.client.self.ui.MainActivity;
import cn.welnonex.dns.client.sys.DnsVpnService;
import cn.welnonex.dns.client.sys.SysPrefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class DnsScreensTest {
    /**
     * A DoH config given by URL with no address, and a plain config given by address with an empty
     * URL; the last constructor argument is the HTTPS flag.
     */
    private final DNSConfigBean first = new DNSConfigBean("sig-1", "First", "https://one.test/dns-query", null, true);
    private final DNSConfigBean second = new DNSConfigBean("sig-2", "Second", "", "127.0.0.1", false);
    private DnsDataManager data;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Saving before MainActivity is built means the screen loads both configs from storage, so
        // they appear as rows 1 and 2.
        data = TestSupport.restartApp().getDnsDataManager();
        data.dnsList.addAll(Arrays.asList(first, second));
        data.saveDnsList();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // Rows are only laid out once the DNS tab is shown, which tapRow needs.
        tap(activity.findViewById(R.id.include_bottom_bar_tab_dns));
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    private void tapRow(int position, int id) {
        RecyclerView list = activity.findViewById(R.id.dns_content_recyclerView);
        // findViewHolderForAdapterPosition only finds rows already bound, so a position past the
        // last row fails with a NullPointerException rather than an assertion.
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    /** Runs the edit screen that the DNS tab opened, lets it act, and hands its result back. */
    private EditDNSActivity runEditor(java.util.function.Consumer<EditDNSActivity> user) {
        // getNextStartedActivity consumes the intent the tab started, so runEditor must be called
        // once per opened editor.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        EditDNSActivity editor = Robolectric.buildActivity(EditDNSActivity.class, TestSupport.parcelled(opened)).setup().get();
        user.accept(editor);
        // Hands the editor's result code and intent to the tab as onActivityResult would get them;
        // idling the main looper then runs whatever the tab posts before the caller asserts.
        shadowOf(activity).receiveResult(opened, shadowOf(editor).getResultCode(), TestSupport.parcelled(shadowOf(editor).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static String stored(String key) {
        // Reads the raw preference string, or null once the key is removed, so tests see what was
        // written and not just what the manager holds.
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("DnsSp", Activity.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void choosingARowKeepsItAndMovesTheRunningVpn() throws Exception {
        // A null prepare result lets the home switch start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        tap(activity.findViewById(R.id.include_bottom_bar_tab_home));
        tap(activity.findViewById(R.id.home_switch_btn));
        // Drops the service start caused by the switch, so the check below sees only the restart
        // caused by choosing a row.
        shadowOf(activity).getNextStartedService();
        tap(activity.findViewById(R.id.include_bottom_bar_tab_dns));

        // Tapping the body of row 2 chooses the second config; it is then persisted under NowDns,
        // copied into SysPrefs as a plain address, and the running service is started again.
        tapRow(2, R.id.dns_item_edit_layout);
        assertTrue(stored("NowDns").contains("sig-2"));
        assertEquals(second, TestSupport.restartApp().getDnsDataManager().getNowDns());
        assertEquals("127.0.0.1", SysPrefs.getServerUrl(activity));
        assertTrue(SysPrefs.isPlainDns(activity));
        assertEquals(DnsVpnService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        tap(activity.findViewById(R.id.include_bottom_bar_tab_home));
        assertEquals("Second", ((TextView) activity.findViewById(R.id.home_text_dns_name)).getText().toString());
        tap(activity.findViewById(R.id.include_bottom_bar_tab_dns));
        // Choosing row 0 removes NowDns and leaves the default config, whose sig the test names,
        // as the current one.
        tapRow(0, R.id.dns_item_normal_layout);
        assertNull(stored("NowDns"));
        assertEquals("welnonex", data.getNowDns().getSig());
    }

    @Test
    public void addSavesANewDohConfigWithHttpsInFront() throws Exception {
        // With two configs the add row sits at position 3.
        tapRow(3, R.id.dns_item_add_layout);
        runEditor(editor -> {
            // Save checks run in order: an empty name is refused first, then an empty URL.
            tap(editor.findViewById(R.id.include_title_bar_btn_save));
            assertEquals(editor.getString(R.string.toast_edit_name), ShadowToast.getTextOfLatestToast());
            ((EditText) editor.findViewById(R.id.edit_input_name)).setText("Added");
            tap(editor.findViewById(R.id.include_title_bar_btn_save));
            assertEquals(editor.getString(R.string.toast_edit_url), ShadowToast.getTextOfLatestToast());
            EditText url = editor.findViewById(R.id.edit_input_url);
            url.append("d");
            assertEquals("https://d", url.getText().toString());
            url.append("ns.added.test/dns-query");
            tap(editor.findViewById(R.id.include_title_bar_btn_save));
        });
        ArrayList<DNSConfigBean> saved = TestSupport.restartApp().getDnsDataManager().dnsList;
        // The new config is appended after the two saved ones, at index 2, and survives a restart.
        assertEquals(3, saved.size());
        assertEquals("Added", saved.get(2).getConfigName());
        assertEquals("https://dns.added.test/dns-query", saved.get(2).getIntelDomain());
        assertTrue(saved.get(2).isHttpsServer());
    }

    @Test
    public void udpConfigNeedsItsAddress() {
        tapRow(3, R.id.dns_item_add_layout);
        EditDNSActivity editor = runEditor(e -> {
            ((EditText) e.findViewById(R.id.edit_input_name)).setText("Plain");
            // Choosing the UDP radio makes the IP field required, so the first save is refused
            // with the IP toast.
            tap(e.findViewById(R.id.edit_input_radio_btn_udp));
            tap(e.findViewById(R.id.include_title_bar_btn_save));
            assertEquals(e.getString(R.string.toast_edit_ip), ShadowToast.getTextOfLatestToast());
            ((EditText) e.findViewById(R.id.edit_input_ip)).setText("127.0.0.1");
            tap(e.findViewById(R.id.include_title_bar_btn_save));
        });
        // A valid save finishes the editor, and the tab's in-process list already holds the added
        // plain config.
        assertTrue(editor.isFinishing());
        DNSConfigBean added = data.dnsList.get(2);
        assertFalse(added.isHttpsServer());
        assertEquals("127.0.0.1", added.getIntelAddress());
    }

    @Test
    public void editMergesIntoTheSameItemAndPersists() throws Exception {
        // These taps choose row 1, reveal its edit controls, then press edit, which starts the
        // editor filled from that config.
        tapRow(1, R.id.dns_item_edit_layout);
        tapRow(1, R.id.dns_item_edit_img_edit);
        tapRow(1, R.id.dns_item_edit_btn_edit);
        runEditor(editor -> {
            EditText name = editor.findViewById(R.id.edit_input_name);
            assertEquals("First", name.getText().toString());
            assertEquals("https://one.test/dns-query",
                    ((EditText) editor.findViewById(R.id.edit_input_url)).getText().toString());
            name.setText("Renamed");
            tap(editor.findViewById(R.id.include_title_bar_btn_save));
        });
        // assertSame shows the edit changes the existing bean in place rather than adding a copy;
        // since row 1 was chosen, the renamed current config is persisted too.
        assertSame(first, data.dnsList.get(0));
        assertEquals("Renamed", first.getConfigName());
        assertEquals(2, data.dnsList.size());
        DnsDataManager restarted = TestSupport.restartApp().getDnsDataManager();
        assertEquals("Renamed", restarted.dnsList.get(0).getConfigName());
        assertEquals("Renamed", restarted.getNowDns().getConfigName());
    }

    /**
     * Row 0 uses the normal layout's check image and the others use the edit layout's, so the id
     * depends on position.
     */
    private boolean checked(int position) {
        RecyclerView list = activity.findViewById(R.id.dns_content_recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(
                position == 0 ? R.id.dns_item_normal_img_check : R.id.dns_item_edit_img_check).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deleteRemovesTheConfigAndTheChosenOneFallsBackToDefault() throws Exception {
        // Choosing the second config first shows that deleting another config keeps the choice,
        // which moves up to row 1.
        tapRow(2, R.id.dns_item_edit_layout);
        tapRow(1, R.id.dns_item_edit_img_edit);
        tapRow(1, R.id.dns_item_edit_btn_delete);
        assertEquals(Arrays.asList(second), data.dnsList);
        assertFalse(stored("DnsList").contains("sig-1"));
        assertEquals(second, data.getNowDns());
        assertTrue(checked(1));
        assertFalse(checked(0));

        // Deleting the chosen config makes the default current again and leaves storage with an
        // empty list.
        tapRow(1, R.id.dns_item_edit_img_edit);
        tapRow(1, R.id.dns_item_edit_btn_delete);
        assertEquals("welnonex", data.getNowDns().getSig());
        assertTrue(checked(0));
        assertTrue(TestSupport.restartApp().getDnsDataManager().dnsList.isEmpty());
    }

    @Test
    public void rowsMapDefaultFirstConfigsFromOneAndAddLast() {
        // A fresh adapter over two configs has four rows: default, the two configs, and add; the
        // default and add rows have no item.
        DnsListAdapter adapter = new DnsListAdapter(activity);
        adapter.setItems(data.dnsList);
        assertEquals(4, adapter.getItemCount());
        assertEquals(R.layout.dns_list_item_normal, adapter.getLayoutRes(adapter.getItemViewType(0)));
        assertEquals(R.layout.dns_list_item_edit, adapter.getLayoutRes(adapter.getItemViewType(1)));
        assertEquals(R.layout.dns_list_item_edit, adapter.getLayoutRes(adapter.getItemViewType(2)));
        assertEquals(R.layout.dns_list_item_add, adapter.getLayoutRes(adapter.getItemViewType(3)));
        assertNull(adapter.getItem(0));
        assertSame(first, adapter.getItem(1));
        assertSame(second, adapter.getItem(2));
        assertNull(adapter.getItem(3));
        // A bean whose sig matches no config leaves the list unchanged.
        adapter.updateItem(new DNSConfigBean("sig-3", "Other", "", "10.0.0.1", false));
        assertEquals(Arrays.asList(first, second), data.dnsList);
    }
}
