package cn.welnonex.dns.client.sys;

import cn.welnonex.dns.client.net.doh.ServerConnection;

/**
 * What VpnController tells of the DNS VPN at one moment.
 */
public final class VpnStatus {
    /** The user has turned DNS on. */
    public final boolean enabled;
    /** The VPN service is up. */
    public final boolean running;
    /** The server connection's state; null while there is no connection. */
    public final ServerConnection.State connectionState;

    VpnStatus(boolean enabled, boolean running, ServerConnection.State connectionState) {
        this.enabled = enabled;
        this.running = running;
        this.connectionState = connectionState;
    }
}
