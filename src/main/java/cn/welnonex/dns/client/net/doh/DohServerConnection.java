/*
 * Sends DNS queries as HTTPS POST requests through OkHttp to one fixed server whose host is
 * resolved once, when the connection is created. create validates and resolves the URL, and the
 * constructor builds the first client through reset. PreResolvedDns then hands those addresses,
 * interleaved by family, to OkHttp for every lookup. send first consults the app's hosts manager
 * and, on a match, answers the callback directly with a synthesized DNS response instead of going
 * to the network. reset swaps in a fresh client and cancels the calls still queued or running on
 * the old one.
 */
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
import okhttp3.ResponseBody;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DohServerConnection implements ServerConnection {
    private final String serverUrl;
    private final List<InetAddress> resolvedAddresses;
    private OkHttpClient client;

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
        // Only https URLs are accepted; a malformed URL, another scheme, an unresolvable host or
        // an empty lookup result all yield null.
        if (!"https".equals(url.getProtocol())) {
            return null;
        }
        InetAddress[] resolved;
        try {
            // This blocking lookup runs only here, and reset rebuilds clients from the same
            // addresses, so they serve the connection for its whole life.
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
        reset();
    }

    /**
     * The caller's serialized array is changed in place and becomes the POST body, so after send
     * it no longer holds its original first two bytes.
     */
    @Override
    public final void send(DnsQuestion question, byte[] serialized, okhttp3.Callback callback) {
        // Remove existing DNS id
        serialized[0] = 0;
        serialized[1] = 0;
        MediaType mimeType = MediaType.get("application/dns-message");
        // Wrap the query in a request body
        RequestBody body = RequestBody.create(mimeType, serialized);
        // Map websocket schemes to their http equivalents
        String url = serverUrl;
        if (url == null) {
            throw new NullPointerException("url == null");
        }
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        }
        Request request = new Request.Builder()
                .url(HttpUrl.get(url))
                .header("User-Agent", String.format("DNS-Master/%s", "1.0.1"))
                .method("POST", body)
                .build();
        String cncformUrl = question.name;
        String hostUrl = cncformUrl;
        // A fully qualified name such as example.com. loses its trailing dot before the hosts
        // lookup.
        if (!TextUtils.isEmpty(cncformUrl) && cncformUrl.endsWith(".")) {
            hostUrl = cncformUrl.substring(0, cncformUrl.length() - 1);
        }
        String ip = WelnoNexApp.getInstance().getHostsManager().lookup(hostUrl);
        // A hosts match never touches the network. The callback is invoked on the calling thread
        // with a null Call and a 200 response whose body is built from the mapped IP. That
        // response carries the same server-IP header that ServerIpHeaderInterceptor adds to real
        // responses.
        if (ip != null) {
            Response.Builder response = new Response.Builder()
                    .header("User-Agent", String.format("DNS-Master/%s", "1.0.1"))
                    .header("X-OkHttp3-Server-IP", ip);
            response.body(ResponseBody.create(mimeType, DnsAnswerBuilder.build(question.name, ip, question.type, question.dnsClass)));
            response.code(200);
            response.protocol(Protocol.HTTP_1_1);
            response.request(request);
            response.message("fake ip");
            try {
                callback.onResponse(null, response.build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without a match, the request runs asynchronously on the client's dispatcher, and
            // OkHttp reports the outcome to the callback.
            client.newCall(request).enqueue(callback);
        }
    }

    @Override
    public final String getUrl() {
        return serverUrl;
    }

    @Override
    public final void reset() {
        // The old calls are cancelled only after the replacement client is assigned, and only
        // calls the old dispatcher still tracks are affected.
        OkHttpClient oldClient = client;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(new PreResolvedDns(resolvedAddresses));
        // The 10 second call timeout bounds the whole call, including connecting and reading the
        // body.
        builder.callTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new ServerIpHeaderInterceptor());
        client = builder.build();
        if (oldClient != null) {
            // Cancel all calls still held by the old client's dispatcher
            for (okhttp3.Call call : oldClient.dispatcher().queuedCalls()) {
                call.cancel();
            }
            for (okhttp3.Call call : oldClient.dispatcher().runningCalls()) {
                call.cancel();
            }
        }
    }

    final class PreResolvedDns implements Dns {
        private final List<InetAddress> addresses;

        PreResolvedDns(List<InetAddress> addresses) {
            this.addresses = new AddressInterleaver(addresses).interleave();
        }

        /**
         * The hostname is ignored: every lookup returns the pre-resolved server addresses, so
         * OkHttp never resolves the host itself.
         */
        @Override
        public final List<InetAddress> lookup(String hostname) {
            return addresses;
        }
    }
}
