/*
 * Robolectric tests of the main screen: its four-tab bar, the tab fragments, back-key handling,
 * recreation, and the settings rows for cache, counts and feedback. Each test begins with
 * TestSupport.restartApp, so the app's managers are rebuilt from stored preferences instead of
 * being carried over from an earlier test. The start helper drives the activity to the visible
 * state and runs posted main-thread work. The shown helper finds the one tab fragment that is not
 * hidden, which relies on every tab staying in the fragment manager while only one is shown.
 */
package cn.welnonex.dns.client.self.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.TestSupport;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.ui.home.HomeFragment;
import cn.welnonex.dns.client.self.ui.panel_dns.DnsFragment;
import cn.welnonex.dns.client.self.ui.panel_host.HostListFragment;
import cn.welnonex.dns.client.self.ui.settings.SettingsFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WelnoNexApp app;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Without this, counter increments from another test in the same class loader would show
        // up in this one.
        app = TestSupport.restartApp();
    }

    @After
    public void tearDown() {
        // Only tests that called start have a screen to destroy.
        if (screen != null) {
            screen.destroy();
        }
    }

    private MainActivity start() {
        // setup takes the activity through create, start, resume and visible; the idle that
        // follows runs the fragment work the activity posted.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        Fragment shown = null;
        // Fails the test if more than one fragment is visible; returns null if every tab is
        // hidden.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                assertEquals("one tab at a time", null, shown);
                shown = fragment;
            }
        }
        return shown;
    }

    private static void tap(MainActivity activity, int id) {
        // Looks the id up in the activity's whole view tree, so bottom-bar tabs and fragment views
        // are both found.
        TestSupport.tap(activity.findViewById(id));
    }

    @Test
    public void startShowsHomeTabInContentAboveFourTabBar() {
        MainActivity activity = start();
        // The managers the screens read from must exist once the app has restarted and the screen
        // is up.
        assertNotNull(app.getDnsDataManager());
        assertNotNull(app.getHostsManager());
        assertNotNull(app.getDnsCounter());
        assertEquals(4, ((RadioGroup) activity.findViewById(R.id.main_bottom_bar)).getChildCount());
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        // Each of the four tabs is added as a fragment when the screen starts, not when it is
        // first tapped.
        assertEquals(4, tabs.size());
        Fragment home = shown(activity);
        assertTrue(home instanceof HomeFragment);
        // The home fragment's view sits in the content container above the bar.
        assertSame(activity.findViewById(R.id.main_content), home.getView().getParent());
        // On a fresh start the DNS name field shows the default name string.
        assertEquals(app.getString(R.string.dns_list_item_name_def),
                ((TextView) activity.findViewById(R.id.home_text_dns_name)).getText().toString());
    }

    @Test
    public void tabsShowTheirFragmentAndBackReturnsHome() {
        MainActivity activity = start();
        tap(activity, R.id.include_bottom_bar_tab_dns);
        assertTrue(shown(activity) instanceof DnsFragment);
        tap(activity, R.id.include_bottom_bar_tab_host);
        assertTrue(shown(activity) instanceof HostListFragment);
        tap(activity, R.id.include_bottom_bar_tab_setting);
        assertTrue(shown(activity) instanceof SettingsFragment);

        // onKeyDown returns true to say the key was used; after the posted work runs, home is
        // shown and the activity is not finishing, so back from another tab goes home instead of
        // leaving.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsItsTabsAndFollowsCounts() {
        MainActivity activity = start();
        tap(activity, R.id.include_bottom_bar_tab_dns);
        // Recreation rebuilds the activity; a count of four shows the restored fragments are not
        // added a second time, and the DNS tab is still the one shown.
        screen.recreate();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(activity) instanceof DnsFragment);
        // The increment happens while home is hidden, so the "1" checked below shows that home
        // follows a count change made while it was out of view.
        app.getDnsCounter().increment();
        tap(activity, R.id.include_bottom_bar_tab_home);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("1", ((TextView) activity.findViewById(R.id.home_text_dns_total)).getText().toString());
    }

    @Test
    public void cacheRowFlipsItsSwitch() {
        MainActivity activity = start();
        tap(activity, R.id.include_bottom_bar_tab_setting);
        SwitchCompat cache = activity.findViewById(R.id.setting_switch_cache);
        // The test reads the starting state instead of assuming a default; two taps must flip the
        // switch and then bring it back.
        boolean before = cache.isChecked();
        tap(activity, R.id.setting_btn_cache);
        assertEquals(!before, cache.isChecked());
        tap(activity, R.id.setting_btn_cache);
        assertEquals(before, cache.isChecked());
    }

    @Test
    public void resetCountsZeroesBothAndStaysZeroAfterRestart() throws Exception {
        // Both increments happen before the screen starts, so home shows "2" when it is first
        // drawn.
        app.getDnsCounter().increment();
        app.getDnsCounter().increment();
        MainActivity activity = start();
        assertEquals("2", ((TextView) activity.findViewById(R.id.home_text_dns_total)).getText().toString());
        tap(activity, R.id.include_bottom_bar_tab_setting);
        tap(activity, R.id.setting_btn_count);
        // The reset clears both the total and the session counts in memory, and the home text
        // follows.
        assertEquals(0, app.getDnsCounter().totalCount.get());
        assertEquals(0, app.getDnsCounter().sessionCount.get());
        assertEquals("0", ((TextView) activity.findViewById(R.id.home_text_dns_total)).getText().toString());

        // A second restart rebuilds the counter from stored preferences, so a total of 0 there
        // shows the reset was saved, not only held in memory.
        assertEquals(0, TestSupport.restartApp().getDnsCounter().totalCount.get());
    }

    @Test
    public void feedbackStartsMailIntentToSupport() {
        MainActivity activity = start();
        tap(activity, R.id.include_bottom_bar_tab_setting);
        tap(activity, R.id.setting_btn_feedback);
        // Robolectric records the intent the activity tried to start instead of opening another
        // app, so the test can read it.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The rfc822 type limits the chooser to mail apps; the test expects exactly one recipient
        // and requires a subject and a body.
        assertEquals("message/rfc822", sent.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNotNull(sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
