package cn.welnonex.dns.client.net.doh;

import android.text.TextUtils;

import cn.welnonex.dns.client.net.dns.DnsAnswerBuilder;
import cn.welnonex.dns.client.net.dns.DnsQuestion;
import cn.welnonex.dns.client.self.WelnoNexApp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.aa;
import okhttp3.internal.c_2;
import okhttp3.o;
import okhttp3.s;
import okhttp3.u;
import okhttp3.v;
import okhttp3.w;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

/**
 * Sends queries as DNS-over-HTTPS POSTs. Names found in the app's hosts table are answered
 * locally, with no network call.
 */
public final class DohServerConnection implements ServerConnection {
    private final String serverUrl;
    private final List<InetAddress> resolvedAddresses;
    private v client;

    /** Returns a new DnsOverHttps instance, pre-resolved with the supplied server url */
    /* nullable */
    public static DohServerConnection create(String serverUrl) {
        // Validate the URL
        URL url;
        try {
            url = new URL(serverUrl);
        } catch (MalformedURLException ex) {
            return null;
        }
        // Only https URLs pass; any other scheme gives null.
        if (!"https".equals(url.getProtocol())) {
            return null;
        }
        InetAddress[] resolved;
        try {
            // The server host is resolved once, at creation. Every later request reuses these
            // addresses through PreResolvedDns.
            resolved = InetAddress.getAllByName(url.getHost());
        } catch (UnknownHostException e) {
            return null;
        }
        if (resolved.length == 0) {
            return null;
        }
        return new DohServerConnection(serverUrl, Arrays.asList(resolved));
    }

    private DohServerConnection(String serverUrl, List<InetAddress> resolvedAddresses) {
        this.serverUrl = serverUrl;
        this.resolvedAddresses = resolvedAddresses;
        // reset builds the first client, so client is set before any send.
        reset();
    }

    @Override
    public final void send(DnsQuestion question, byte[] serialized, okhttp3.f callback) {
        // Remove existing DNS id
        serialized[0] = 0;
        // The id is the first two bytes. The caller's array is changed in place.
        serialized[1] = 0;
        u mimeType = u.a("application/dns-message");
        // Wrap the query in a request body
        y body = y.a(mimeType, serialized, serialized.length);
        // Map websocket schemes to their http equivalents
        String url = serverUrl;
        if (url == null) {
            throw new NullPointerException("url == null");
        }
        // The prefix match ignores case, so "WSS:" maps to "https:" as well.
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        }
        x request = new x.a()
                .a(s.d(url))
                .a("User-Agent", String.format("DNS-Master/%s", "1.0.1"))
                .a("POST", body)
                .a();
        String cncformUrl = question.name;
        String hostUrl = cncformUrl;
        if (!TextUtils.isEmpty(cncformUrl) && cncformUrl.endsWith(".")) {
            hostUrl = cncformUrl.substring(0, cncformUrl.length() - 1);
        }
        String ip = WelnoNexApp.getInstance().getHosts().lookup(hostUrl);
        // On a hit, a 200 reply carrying the locally built answer goes straight to callback on the
        // calling thread.
        if (ip != null) {
            z.a response = new z.a()
                    .a("User-Agent", String.format("DNS-Master/%s", "1.0.1"))
                    .a("X-OkHttp3-Server-IP", ip);
            response.g = aa.a(mimeType, DnsAnswerBuilder.build(question.name, ip, question.type, question.dnsClass));
            response.c = 200;
            response.b = Protocol.HTTP_1_1;
            response.a = request;
            response.d = "fake ip";
            try {
                callback.a(response.a());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            w.a(client, request, false).a(callback);
        }
    }

    @Override
    public final String getUrl() {
        return serverUrl;
    }

    @Override
    public final void reset() {
        // The replacement client is built first. The old one is kept only for the cancellation
        // below.
        v oldClient = client;
        v.a builder = new v.a();
        builder.t = new PreResolvedDns(resolvedAddresses);
        builder.x = c_2.a("timeout", TimeUnit.SECONDS);
        builder.f.add(new ServerIpHeaderInterceptor());
        client = new v(builder);
        if (oldClient != null) {
            // Cancel all calls still held by the old client's dispatcher
            for (okhttp3.e call : oldClient.c.a()) {
                call.a();
            }
            for (okhttp3.e call : oldClient.c.b()) {
                call.a();
            }
        }
    }

    /**
     * Answers every hostname with the same interleaved server addresses.
     */
    final class PreResolvedDns implements o {
        private final List<InetAddress> addresses;

        PreResolvedDns(List<InetAddress> addresses) {
            this.addresses = new AddressInterleaver(addresses).interleave();
        }

        @Override
        public final List<InetAddress> a(String hostname) {
            return addresses;
        }
    }
}
