package cn.welnonex.dns.client.net.doh;

import cn.welnonex.dns.client.net.dns.DnsQuestion;

/** Interface wrapper for server connections*/
public interface ServerConnection {

  /** Current state of this connection */
  enum State {
    NEW,        // Newly formed
    WORKING,    // All is well
    FAILING,    // Failing state
  }

  /** Sends the serialized DnsQuestion on this connection.
   * The result is delivered to the supplied callback. */
  void send(DnsQuestion question, byte[] serialized, okhttp3.Callback callback);

  /** Returns the server URL */
  String getUrl();

  /** Resets this connection so that it can be retried */
  void reset();
}
