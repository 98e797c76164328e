package cn.welnonex.dns.client.net.doh;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.i;
import okhttp3.t;
import okhttp3.z;

/**
 * Adds the address from the chain's connection to every response as an X-OkHttp3-Server-IP header.
 */
public final class ServerIpHeaderInterceptor implements t {
        @Override
        public final z a(t.a chain) throws IOException {
            i conn = chain.b();
            // The address is read before the chain proceeds. With no connection, the response
            // passes through unchanged.
            InetAddress server = conn != null ? conn.a().c.getAddress() : null;
            z response = chain.a(chain.a());
            if (server != null) {
                z.a builder = response.a();
                builder.f.c("X-OkHttp3-Server-IP", server.getHostAddress());
                return builder.a();
            }
            return response;
        }
    }
