package cn.welnonex.dns.client.sys;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.welnonex.dns.client.net.doh.ServerConnection;

/**
 * Starts and stops the DNS VPN and holds its state for the screens.
 */
public final class VpnController {
    private static final VpnController instance = new VpnController();

    private DnsVpnService service;
    private ServerConnection.State connectionState;

    public static VpnController getInstance() {
        return instance;
    }

    /**
     * Marks DNS enabled and starts the VPN service. A service already running takes the server now
     * in SysPrefs.
     */
    public synchronized void start(Context context) {
        SysPrefs.setDnsEnabled(context, true);
        context.startService(new Intent(context, DnsVpnService.class));
    }

    public synchronized void stop(Context context) {
        SysPrefs.setDnsEnabled(context, false);
        if (service != null) {
            service.stopVpn();
        }
        context.stopService(new Intent(context, DnsVpnService.class));
        announce(context);
    }

    public synchronized VpnStatus getState(Context context) {
        return new VpnStatus(SysPrefs.isDnsEnabled(context), service != null, connectionState);
    }

    synchronized void setService(DnsVpnService service) {
        this.service = service;
    }

    /** Keeps the connection's new state and announces a change with Names.DNS_STATUS. */
    synchronized void onConnectionStateChanged(Context context, ServerConnection.State state) {
        if (state == connectionState) return;
        connectionState = state;
        announce(context);
    }

    /** Keeps a start's connection state, null when its server can't be reached, and announces it. */
    synchronized void onStarted(Context context, ServerConnection.State state) {
        connectionState = state;
        announce(context);
    }

    /** Tells the screens with Names.DNS_STATUS to read the state again. */
    private void announce(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Names.DNS_STATUS.name()));
    }
}
