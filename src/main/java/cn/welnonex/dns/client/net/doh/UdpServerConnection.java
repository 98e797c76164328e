/*
 * Sends DNS queries as plain UDP datagrams to a fixed host on port 53, using a new thread for each
 * send. Results reach the caller only through DnsCallback: onResult carries the server host and
 * the reply bytes, and onError carries any exception. Names found by the app's hosts manager are
 * answered locally with a synthesized response and are never sent.
 */
package cn.welnonex.dns.client.net.doh;

import android.text.TextUtils;

import cn.welnonex.dns.client.net.dns.DnsAnswerBuilder;
import cn.welnonex.dns.client.net.dns.DnsQuestion;
import cn.welnonex.dns.client.self.WelnoNexApp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public final class UdpServerConnection implements ServerConnection {
    final String serverHost;

    /** Returns a new instance for the supplied server host */
    /* nullable */
    public static UdpServerConnection create(String serverHost) {
        // A null or empty host gives null; the host is not resolved here but when each packet's
        // address is built.
        if (TextUtils.isEmpty(serverHost)) {
            return null;
        }
        return new UdpServerConnection(serverHost);
    }

    private UdpServerConnection(String serverHost) {
        this.serverHost = serverHost;
        reset();
    }

    @Override
    public final void send(final DnsQuestion question, final byte[] serialized, final okhttp3.Callback callback) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                DnsCallback cb = null;
                try {
                    if (callback instanceof DnsCallback) {
                        cb = (DnsCallback) callback;
                    } else {
                        // A plain callback gets onFailure with a null call and a null exception,
                        // and nothing is sent.
                        callback.onFailure(null, null);
                        return;
                    }
                    String cncformUrl = question.name;
                    String hostUrl = cncformUrl;
                    // The trailing dot is dropped as in the DoH path, so example.com. is looked up
                    // as example.com.
                    if (!TextUtils.isEmpty(cncformUrl) && cncformUrl.endsWith(".")) {
                        hostUrl = cncformUrl.substring(0, cncformUrl.length() - 1);
                    }
                    String ip = WelnoNexApp.getInstance().getHostsManager().lookup(hostUrl);
                    if (ip != null) {
                        byte[] answer = DnsAnswerBuilder.build(question.name, ip, question.type, question.dnsClass);
                        cb.onResult(serverHost, answer);
                    } else {
                        DatagramSocket socket = new DatagramSocket();
                        DatagramPacket recv;
                        try {
                            // an unanswered query ends in onError instead of waiting forever
                            socket.setSoTimeout(5000);
                            // InetSocketAddress resolves serverHost here on the worker thread; if
                            // the host cannot be resolved, socket.send throws and the catch
                            // reports it through onError.
                            DatagramPacket send = new DatagramPacket(
                                    serialized, serialized.length,
                                    new InetSocketAddress(serverHost, 53)
                            );
                            socket.send(send);
                            // 65535 bytes covers the largest possible UDP payload, so a reply is
                            // never cut short by the buffer.
                            byte[] rbuffer = new byte[65535];
                            recv = new DatagramPacket(rbuffer, rbuffer.length);
                            socket.receive(recv);
                        } finally {
                            socket.close();
                        }
                        // Only the received length is copied out, after the socket is closed, so
                        // the callback gets exactly the reply bytes and not the whole buffer.
                        cb.onResult(serverHost, Arrays.copyOf(recv.getData(), recv.getLength()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError(e);
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
            }
        }.start();

    }

    /**
     * Each send opens and closes its own socket, so there is nothing to rebuild here.
     */
    @Override
    public final void reset() {

    }

    @Override
    public final String getUrl() {
        return serverHost;
    }
}
