/*
 * Robolectric tests for the DNS server connections, the address interleaver and the local answer
 * builder. Each connection test sends a type-A query for a name and waits on a Result future, then
 * checks what kind of value completed it. A DoH reply arrives as an okhttp Response, a UDP reply
 * as raw bytes, and failures as exceptions. Stub servers, a silent TCP socket and a silent UDP
 * socket stand in for working, hanging and mute servers.
 */
package cn.welnonex.dns.client.net.doh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.welnonex.dns.client.TestSupport;
import cn.welnonex.dns.client.net.dns.DnsAnswerBuilder;
import cn.welnonex.dns.client.net.dns.DnsQuestion;
import cn.welnonex.dns.client.stubs.DnsStubServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolverRulesTest {

    /** A DnsCallback that completes with the answer, the response, or the failure. */
    private static final class Result extends CompletableFuture<Object> implements DnsCallback {
        /**
         * CompletableFuture keeps only the first completion, so a later callback for the same
         * query can't change the value a test reads.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            complete(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // The whole Response is kept so that a test can read its headers.
            complete(response);
        }

        @Override
        public void onResult(String url, byte[] data) {
            // The UDP connection reports its answer here, which is why the UDP test casts the
            // result to byte[].
            complete(data);
        }

        @Override
        public void onError(Exception e) {
            // An onError value need not be an IOException; the failed UDP test relies on that to
            // tell this path apart from onFailure.
            complete(e);
        }
    }

    /**
     * Query id 7, type 1 (A); the question is parsed from the same bytes that are sent, so the two
     * always agree.
     */
    private static void send(ServerConnection connection, String name, Result result) {
        byte[] query = TestSupport.query(7, name, 1);
        connection.send(DnsQuestion.parse(query), query, result);
    }

    @Test
    public void createRefusesAllButResolvableHttpsUrls() {
        // Expected null in turn for a plain http scheme, for text that is not a URL, and for a
        // host under the reserved .invalid domain, which never resolves; localhost resolves, so
        // only the last call gets a connection.
        assertNull(DohServerConnection.create("http://localhost/dns-query"));
        assertNull(DohServerConnection.create("not a url"));
        assertNull(DohServerConnection.create("https://nonexistent.invalid/dns-query"));
        assertNotNull(DohServerConnection.create("https://localhost/dns-query"));
    }

    @Test
    public void resetCancelsTheOldClientsCalls() throws Exception {
        // Port 0 picks a free port; the socket never accepts or answers, so the call hangs until
        // reset cancels it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            DohServerConnection connection = DohServerConnection.create("https://127.0.0.1:" + silent.getLocalPort() + "/dns-query");
            Result result = new Result();
            send(connection, "a.test", result);
            // Gives the call time to be under way before reset, so the test checks a call in
            // flight being cancelled.
            Thread.sleep(300);
            connection.reset();
            // If reset left the call alone, get would throw a TimeoutException after five seconds
            // and fail the test.
            Object failure = result.get(5, TimeUnit.SECONDS);
            assertTrue(failure instanceof IOException);
        }
    }

    @Test
    public void responsesCarryTheServerIpAndFailedServersReachOnError() throws Exception {
        try (DnsStubServer stub = new DnsStubServer(Collections.singletonMap("a.test", "10.1.2.3"))) {
            Result result = new Result();
            send(DohServerConnection.create(stub.startDoh()), "a.test", result);
            Response response = (Response) result.get(10, TimeUnit.SECONDS);
            assertEquals("127.0.0.1", response.header("X-OkHttp3-Server-IP"));
        }
        Result failed = new Result();
        // create is expected to return a connection even for a host that can't be resolved; the
        // failure then arrives as an IllegalArgumentException, so it must come through onError.
        send(UdpServerConnection.create("nonexistent.invalid"), "a.test", failed);
        assertTrue(failed.get(10, TimeUnit.SECONDS) instanceof IllegalArgumentException);
    }

    @Test
    public void udpRepliesArriveWholeAndASilentServerEndsInError() throws Exception {
        // Four 60-letter labels plus "test" encode to 250 bytes, so the question alone takes 12 +
        // 250 + 4 = 266 bytes; a reply over 256 bytes shows it was not cut short.
        String label = "l".repeat(60);
        String name = label + "." + label + "." + label + "." + label + ".test";
        try (DnsStubServer stub = new DnsStubServer(Collections.singletonMap(name, "10.1.2.3"))) {
            stub.startUdp();
            Result result = new Result();
            send(UdpServerConnection.create("127.0.0.1"), name, result);
            byte[] reply = (byte[]) result.get(10, TimeUnit.SECONDS);
            assertTrue(reply.length > 256);
            // The A record's four address bytes are the last bytes of the reply.
            assertArrayEquals(new byte[] {10, 1, 2, 3}, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
        }
        // The connection is created from an address with no port, and this socket holds port 53 on
        // loopback without ever answering, so the send is expected to end in a
        // SocketTimeoutException.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
            Result result = new Result();
            send(UdpServerConnection.create("127.0.0.1"), "a.test", result);
            assertTrue(result.get(10, TimeUnit.SECONDS) instanceof SocketTimeoutException);
        }
    }

    @Test
    public void interleaverAlternatesFamiliesIpv6First() throws Exception {
        InetAddress a = InetAddress.getByName("2001:db8::a");
        InetAddress b = InetAddress.getByName("2001:db8::b");
        InetAddress one = InetAddress.getByName("10.0.0.1");
        InetAddress two = InetAddress.getByName("10.0.0.2");
        InetAddress three = InetAddress.getByName("10.0.0.3");
        // From the input order one, a, two, three, b: IPv6 comes first, the families alternate,
        // each keeps its own order, and three is left over at the end.
        assertEquals(Arrays.asList(a, one, b, two, three),
                new AddressInterleaver(Arrays.asList(one, a, two, three, b)).interleave());
    }

    @Test
    public void answerHoldsTheAddressOnlyWhenItsFamilyFitsTheType() {
        byte[] a = DnsAnswerBuilder.build("a.test.", "10.1.2.3", 1, 1);
        // Byte 7 is the low byte of the header's answer count.
        assertEquals(1, a[7]);
        assertArrayEquals(new byte[] {10, 1, 2, 3}, Arrays.copyOfRange(a, a.length - 4, a.length));
        // The question section follows the header as in a query, so parse reads the name back with
        // its trailing dot.
        DnsQuestion echoed = DnsQuestion.parse(a);
        assertEquals("a.test.", echoed.name);
        assertEquals(1, echoed.type);

        // An IPv4 address with type AAAA, and ::1 with type A, each give no answer; ::1 with AAAA
        // gives one.
        assertEquals(0, DnsAnswerBuilder.build("a.test.", "10.1.2.3", 28, 1)[7]);
        assertEquals(0, DnsAnswerBuilder.build("a.test.", "::1", 1, 1)[7]);
        assertEquals(1, DnsAnswerBuilder.build("a.test.", "::1", 28, 1)[7]);
    }
}
