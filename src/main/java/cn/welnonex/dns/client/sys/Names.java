package cn.welnonex.dns.client.sys;

/**
 * Actions of the app's local broadcasts, by their names.
 */
public enum Names {
    /** A query was answered; the counts have changed. */
    RESULT,
    /** The DNS connection's state has changed. */
    DNS_STATUS,
}
