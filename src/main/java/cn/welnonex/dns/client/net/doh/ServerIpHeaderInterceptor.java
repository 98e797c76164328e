/*
 * Network interceptor that tags each response with the IP address of the server it came from, in
 * an X-OkHttp3-Server-IP header.
 */
package cn.welnonex.dns.client.net.doh;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;

public final class ServerIpHeaderInterceptor implements Interceptor {
        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Connection conn = chain.connection();
            // The address is read from the connection's route before proceeding; without a
            // connection, the response passes through unchanged.
            InetAddress server = conn != null ? conn.route().socketAddress().getAddress() : null;
            Response response = chain.proceed(chain.request());
            if (server != null) {
                Response.Builder builder = response.newBuilder();
                builder.addHeader("X-OkHttp3-Server-IP", server.getHostAddress());
                return builder.build();
            }
            return response;
        }
    }
