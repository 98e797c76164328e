/*
 * Main screen that hosts four tab fragments switched by a bottom radio group, starts and stops the
 * VPN through VpnController, and keeps the home tab's switch, status text and query counts
 * current. On creation it takes the DNS and counter managers from the application, adds or
 * restores the tabs, registers a local broadcast receiver and two preference listeners, and tries
 * a start if the VPN is enabled but not running. Turning the home switch on copies the current DNS
 * choice into SysPrefs before starting; starting needs consent from VpnService.prepare, whose
 * answer returns through onActivityResult with request code 100.
 */
package cn.welnonex.dns.client.self.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.net.doh.ServerConnection;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.ui.home.HomeFragment;
import cn.welnonex.dns.client.self.ui.panel_dns.DnsFragment;
import cn.welnonex.dns.client.self.ui.panel_host.HostListFragment;
import cn.welnonex.dns.client.self.ui.settings.SettingsFragment;
import cn.welnonex.dns.client.sys.Names;
import cn.welnonex.dns.client.sys.SysPrefs;
import cn.welnonex.dns.client.sys.VpnController;
import cn.welnonex.dns.client.sys.VpnStatus;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        RadioGroup.OnCheckedChangeListener,
        HomeFragment.HomeEventListener,
        DnsFragment.DnsConfigListener {

    private HomeFragment homeFragment;
    private DnsFragment dnsFragment;
    private HostListFragment hostListFragment;
    private SettingsFragment settingsFragment;
    private RadioGroup bottomBar;       //事实上这是底部栏的tab

    private Fragment currentFragment;
    private DnsDataManager dnsDataManager;
    private DnsCounter dnsCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverUrl = SysPrefs.getServerUrl(this);
        if (serverUrl == null) {
            getSharedPreferences("MainActivity_BACK", MODE_PRIVATE);
            String savedUrl = SysPrefs.getServerUrl(this);
            if (savedUrl != null) {
                SysPrefs.setServerUrl(this, savedUrl);
            }
        }

        // Requires the application class to be WelnoNexApp. Its onCreate has already built the
        // managers used here.
        WelnoNexApp app=(WelnoNexApp)getApplicationContext();
        dnsDataManager=app.getDnsDataManager();
        dnsCounter=app.getDnsCounter();

        setContentView(R.layout.main_activity);

        bottomBar = (RadioGroup) findViewById(R.id.main_bottom_bar);
        bottomBar.setOnCheckedChangeListener(this);
        // Only a fresh start adds the fragments; after recreation the fragment manager already
        // holds them, and adding again would stack duplicate tabs in main_content, so the existing
        // ones are looked up instead.
        if (savedInstanceState == null) {
            // add each tab fragment, hidden at first
            if (homeFragment == null) {
                homeFragment = HomeFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, homeFragment).hide(homeFragment).commit();
            }
            if (dnsFragment == null) {
                dnsFragment = DnsFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, dnsFragment).hide(dnsFragment).commit();
            }
            if (hostListFragment == null) {
                hostListFragment = HostListFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, hostListFragment).hide(hostListFragment).commit();
            }
            if (settingsFragment == null) {
                settingsFragment = SettingsFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, settingsFragment).hide(settingsFragment).commit();
            }
        } else {
            // the fragment manager has brought the tabs back from the saved state
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeFragment) homeFragment = (HomeFragment) f;
                else if (f instanceof DnsFragment) dnsFragment = (DnsFragment) f;
                else if (f instanceof HostListFragment) hostListFragment = (HostListFragment) f;
                else if (f instanceof SettingsFragment) settingsFragment = (SettingsFragment) f;
            }
        }
        // Called directly rather than through the radio group, so the home tab is shown while
        // currentFragment is still null, which shows it without hiding anything or refreshing
        // status.
        onCheckedChanged(bottomBar, R.id.include_bottom_bar_tab_home);

        // Receive runtime status broadcasts
        IntentFilter filter = new IntentFilter(Names.RESULT.name());
        filter.addAction(Names.DNS_STATUS.name());
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        // Fetch DNS status
        VpnStatus vpnStatus = VpnController.getInstance().getState(this);
        if (vpnStatus.enabled) {
            // VPN is stopped, show VPN permit invitation
            if (!vpnStatus.running) {
                tryStartVpn();
            }
        }
        // Both listeners feed onSharedPreferenceChanged: the counter preferences supply the total
        // and the default preferences the server keys; both are removed in onDestroy.
        dnsCounter.prefs.registerOnSharedPreferenceChangeListener(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts the service and zeroes the session count, so the home tab's session figure counts
     * queries since this start.
     */
    private void startVpn() {
        VpnController.getInstance().start(this);
        dnsCounter.sessionCount.getAndSet(0);
    }

    /**
     * Starts at once only when consent already exists; otherwise prepareVpn opens the consent
     * screen and onActivityResult finishes the start.
     */
    private void tryStartVpn() {
        if (prepareVpn()) {
            startVpn();
        }
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles keys from both registered preference files, each checked on its own; homeFragment is
     * set in onCreate before registration, so it is non-null here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        if ("pref_server_url".equals(key) || "server".equals(key)) {
            // Observe the preference to re-build server UI
            homeFragment.refreshDnsName();
        }
        if("DnsCountTotal".equals(key)){
            // Runs after each DnsCounter.increment, since that changes the stored total; the
            // in-memory session count is read at the same time.
            homeFragment.updateCounts(dnsCounter.totalCount.get(),dnsCounter.sessionCount.get());
            homeFragment.refreshDnsName();
        }
    }


    /**
     * Local-broadcast receiver for the two action names registered in onCreate: a RESULT broadcast
     * redraws the counts and a DNS_STATUS broadcast reruns refreshStatus.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Names.RESULT.name().equals(intent.getAction())) {
                homeFragment.updateCounts(dnsCounter.totalCount.get(),dnsCounter.sessionCount.get());
            } else if (Names.DNS_STATUS.name().equals(intent.getAction())) {
                refreshStatus();
            }
        }
    };

    /**
     * Returns true only when VpnService.prepare gives null, meaning consent was already granted; a
     * non-null intent opens the system consent screen under request code 100 and returns false, as
     * does a NullPointerException from prepare.
     */
    private boolean prepareVpn() {
        // Try to start VPN
        Intent i;
        try {
            i = VpnService.prepare(MainActivity.this);
        } catch (NullPointerException e) {
            // Prepare not working, probably immature device
            return false;
        }
        if (i != null) {
            Log.i("MainActivity", "Prepare VPN with activity");
            startActivityForResult(i, 100);
            return false;
        }
        // Already prepared
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 pairs this with prepareVpn's consent screen; granting starts the VPN
        // and resets the session count, refusing stops it.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                startVpn();
            } else {
                VpnController.getInstance().stop(this);
            }
        }
    }

    /**
     * Undoes each registration made in onCreate; the counter preferences belong to a process-wide
     * singleton that outlives this activity.
     */
    @Override
    public void onDestroy() {
        // unregister statusReceiver from the local broadcast manager
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        dnsCounter.prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The home tab gets main_bk_bottom_bar and the other three share main_bk_bottom_bar_write; an
     * unknown id changes nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.include_bottom_bar_tab_dns:
                bottomBar.setBackgroundResource(R.drawable.main_bk_bottom_bar_write);
                showFragment(dnsFragment);
                break;
            case R.id.include_bottom_bar_tab_home:
                bottomBar.setBackgroundResource(R.drawable.main_bk_bottom_bar);
                showFragment(homeFragment);
                break;
            case R.id.include_bottom_bar_tab_host:
                bottomBar.setBackgroundResource(R.drawable.main_bk_bottom_bar_write);
                showFragment(hostListFragment);
                break;
            case R.id.include_bottom_bar_tab_setting:
                bottomBar.setBackgroundResource(R.drawable.main_bk_bottom_bar_write);
                showFragment(settingsFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the target is already current. The first call only shows the target and
     * skips refreshStatus; each later switch hides the old tab and shows the new one in one
     * transaction.
     */
    private void showFragment(final Fragment to) {
        if (currentFragment != to) {
            if (currentFragment == null) {
                getSupportFragmentManager().beginTransaction().show(to).commit();
            } else {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(to).commit();
                //切换fragment后刷新VPN状态
                refreshStatus();
            }
            currentFragment = to;
        }
    }

    /**
     * getNowDns never returns null, so turning the switch on always copies the choice and returns
     * true; false comes back only when the switch is turned off. HTTPS entries supply their domain
     * string as the server URL and plain entries their address, with the plain-DNS flag set to the
     * opposite of isHttpsServer; the built-in default is HTTPS, so its domain string is used.
     */
    @Override
    public final boolean onHomeSwitchChanged(boolean isChecked) {
        if (isChecked) {
            if (dnsDataManager.getNowDns() != null) {

                DNSConfigBean ipBean = dnsDataManager.getNowDns();
                SysPrefs.setServerName(this, ipBean.getConfigName());
                SysPrefs.setPlainDns(this, !ipBean.isHttpsServer());
                SysPrefs.setServerUrl(this, ipBean.isHttpsServer()?ipBean.getIntelDomain():ipBean.getIntelAddress());
                tryStartVpn();
                return true;
            }
        } else {
            VpnController.getInstance().stop(this);
        }
        return false;
    }

    /**
     * Applies a new DNS choice only while the home switch is on, copying it into SysPrefs the same
     * way onHomeSwitchChanged does and trying a start again; with the switch off, the choice is
     * applied when the switch is next turned on.
     */
    @Override
    public final void onDnsConfigChanged() {
        if (homeFragment.homeSwitch.isChecked()) {
            DNSConfigBean ipBean = dnsDataManager.getNowDns();
            SysPrefs.setServerName(this, ipBean.getConfigName());
            SysPrefs.setPlainDns(this, !ipBean.isHttpsServer());
            SysPrefs.setServerUrl(this, ipBean.isHttpsServer()?ipBean.getIntelDomain():ipBean.getIntelAddress());
            tryStartVpn();
        }
    }

    /**
     * On Android 6.0 and later, true when the active network has the VPN transport, false with no
     * active network or no capabilities. Earlier versions scan for an interface that is up and
     * whose name starts with tun, pptp or l2tp; a SocketException or no match gives false.
     */
    private boolean isVpnNetworkActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //android 6.0以上
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) {
                return false;
            }
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            try {                                               //android 6.0以下
                Enumeration<NetworkInterface> ifaceList = NetworkInterface.getNetworkInterfaces();
                while (ifaceList.hasMoreElements()) {
                    NetworkInterface iface = ifaceList.nextElement();
                    String ifaceName = iface.getName();
                    if (iface.isUp() && (ifaceName != null) && (ifaceName.startsWith("tun") || ifaceName.startsWith("pptp") || ifaceName.startsWith("l2tp"))) {
                        return true;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Syncs the home switch with the controller's enabled flag and picks status and explanation
     * string ids, with -1 meaning none; each homeFragment call is skipped until the fragment is
     * attached. Enabled with no connection state gives waiting and offline, enabled with state NEW
     * gives starting, and any other enabled state leaves both at -1; disabled sets only the VPN
     * explanation, and only when a VPN network is active. Example: disabled with no VPN interface
     * up gives showStatus(-1, -1).
     */
    private void refreshStatus() {
        VpnStatus vpnStatus = VpnController.getInstance().getState(this);
        //开关
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.setSwitchChecked(vpnStatus.enabled);
        }
        int status = -1;
        int explanation = -1;
        if (vpnStatus.enabled) {
            if (vpnStatus.connectionState == null) {
                status = R.string.status_waiting;
                explanation = R.string.explanation_offline;
            } else if (vpnStatus.connectionState == ServerConnection.State.NEW) {
                status = R.string.status_starting;
                explanation = R.string.explanation_starting;
            }
        } else {
            if (isVpnNetworkActive()) {
                explanation = R.string.explanation_vpn;
            }
        }
        if (homeFragment != null && homeFragment.isAdded()) homeFragment.showStatus(status, explanation);
    }

    /**
     * Back on any tab but home checks the home button, which fires onCheckedChanged to switch
     * tabs, and consumes the key; back on home falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentFragment != homeFragment) {
                    bottomBar.check(R.id.include_bottom_bar_tab_home);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
