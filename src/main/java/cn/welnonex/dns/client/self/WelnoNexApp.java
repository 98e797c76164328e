/*
 * Application subclass that, when the process starts, records itself in a static field and builds
 * the shared task runner, helper, counter, hosts and DNS-config singletons, keeping references so
 * activities can reach the managers through the getters. The static instance is null until
 * onCreate runs, so nothing may call getInstance earlier.
 */
package cn.welnonex.dns.client.self;

import android.app.Application;

import cn.welnonex.dns.client.self.ui.DnsCounter;
import cn.welnonex.dns.client.self.ui.DnsDataManager;
import cn.welnonex.dns.client.self.ui.HostsManager;
import cn.welnonex.dns.client.self.util.app.AppHelper;
import cn.welnonex.dns.client.self.util.threadhelper.TaskRunner;

public class WelnoNexApp extends Application {
    private static WelnoNexApp instance;

    public static WelnoNexApp getInstance() {
        return instance;
    }

    protected TaskRunner taskRunner;
    protected AppHelper appHelper;
    protected DnsDataManager dnsDataManager;
    protected DnsCounter dnsCounter;
    protected HostsManager hostsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers are built, since each of them receives this object as its
        // context.
        instance = this;
        WelnoNexApp app = getInstance();
        taskRunner = TaskRunner.getInstance();
        appHelper = AppHelper.getInstance();
        dnsCounter = DnsCounter.getInstance(app);
        hostsManager = HostsManager.getInstance(app);
        dnsDataManager = DnsDataManager.getInstance(app);
    }

    public final DnsDataManager getDnsDataManager() {
        return dnsDataManager;
    }

    public final DnsCounter getDnsCounter() {
        return dnsCounter;
    }
    public final HostsManager getHostsManager() {
        return hostsManager;
    }
}
