package cn.welnonex.dns.client.net.doh;

/**
 * UdpServerConnection delivers results only through this subtype; any other callback gets onFailure(null,
 * null) and no query is sent.
 */
public interface DnsCallback extends okhttp3.Callback {

    /**
     * url is the server that answered; data is the raw DNS message, or an answer built locally
     * from the hosts table.
     */
    void onResult(String url, byte[] data);

    void onError(Exception e);

}
