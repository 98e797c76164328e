package cn.welnonex.dns.client.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Test stand-in for the outside DNS servers the app talks to: a DNS-over-HTTPS server (RFC 8484
 * POST on https://localhost:PORT/dns-query) and a plain UDP DNS server on 127.0.0.1:53. Both answer
 * real DNS wire-format queries from a fixed table: A for IPv4 entries, AAAA for IPv6 entries, an
 * empty NOERROR answer when the family does not match the query type, NXDOMAIN for unknown names.
 */
public final class DnsStubServer implements Closeable {
    private static final String[] TRUST_PROPS = {
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final Map<String, byte[]> table = new HashMap<>();
    private final AtomicInteger queries = new AtomicInteger();
    private final String[] savedProps = new String[TRUST_PROPS.length];
    private MockWebServer doh;
    private Path trustStore;
    private DatagramSocket udp;
    private Thread udpThread;

    /** table: lower-case names without trailing dot -> IP literal (IPv4 or IPv6) */
    public DnsStubServer(Map<String, String> table) {
        for (Map.Entry<String, String> e : table.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
            String ip = e.getValue();
            try { // only checked literals reach getByName, so no name lookup happens
                if (!ip.contains(":") && !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) throw new IOException();
                this.table.put(name, InetAddress.getByName(ip).getAddress());
            } catch (IOException ex) {
                throw new IllegalArgumentException("not an IP literal: " + ip, ex);
            }
        }
    }

    /** Starts DoH on localhost (any free port) over TLS and makes the JVM trust it; returns the URL. */
    public synchronized String startDoh() throws IOException {
        if (doh != null) throw new IllegalStateException("DoH already started");
        HeldCertificate cert = new HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        char[] password = "dnsstub".toCharArray();
        Path file = Files.createTempFile("dns-stub-trust", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, password);
            ks.setCertificateEntry("dns-stub", cert.certificate());
            ks.store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot write trust store", e);
        }
        trustStore = file;
        String[] values = {file.toAbsolutePath().toString(), new String(password), "PKCS12"};
        for (int i = 0; i < TRUST_PROPS.length; i++) {
            savedProps[i] = System.getProperty(TRUST_PROPS[i]);
            System.setProperty(TRUST_PROPS[i], values[i]);
        }
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = String.valueOf(request.getPath()).split("\\?")[0];
                if (!path.equals("/dns-query")) return new MockResponse().setResponseCode(404);
                if (!"POST".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
                queries.incrementAndGet();
                byte[] reply = answer(request.getBody().readByteArray());
                if (reply == null) return new MockResponse().setResponseCode(400);
                return new MockResponse().setHeader("Content-Type", "application/dns-message")
                        .setBody(new Buffer().write(reply));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        doh = server;
        return "https://localhost:" + server.getPort() + "/dns-query";
    }

    /** Starts plain DNS on UDP 127.0.0.1:53 (we run as root), answering each datagram on a daemon thread. */
    public synchronized void startUdp() throws IOException {
        if (udp != null) throw new IllegalStateException("UDP already started");
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 53));
        udp = socket;
        Thread t = new Thread(() -> serveUdp(socket), "dns-stub-udp");
        t.setDaemon(true);
        t.start();
        udpThread = t;
    }

    private void serveUdp(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                queries.incrementAndGet();
                byte[] reply = answer(Arrays.copyOfRange(buf, in.getOffset(), in.getOffset() + in.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return; // closed by close()
            }
        }
    }

    /** Builds the DNS response for a wire-format query, or null if the query is malformed. */
    private byte[] answer(byte[] q) {
        if (q.length < 12 || (q[2] & 0x80) != 0 || (((q[4] & 0xff) << 8) | (q[5] & 0xff)) < 1) return null;
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (true) {
            if (pos >= q.length) return null;
            int len = q[pos++] & 0xff;
            if (len == 0) break;
            if (len > 63 || pos + len > q.length) return null; // pointers and bad lengths refused
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos, len, StandardCharsets.ISO_8859_1));
            pos += len;
        }
        if (pos + 4 > q.length) return null;
        int qtype = ((q[pos] & 0xff) << 8) | (q[pos + 1] & 0xff);
        byte[] addr = table.get(name.toString().toLowerCase(Locale.ROOT));
        boolean fits = addr != null && ((qtype == 1 && addr.length == 4) || (qtype == 28 && addr.length == 16));
        Buffer out = new Buffer();
        out.writeByte(q[0]).writeByte(q[1]);
        out.writeByte(0x80 | (q[2] & 0x01)); // QR=1, opcode 0, RD copied
        out.writeByte(0x80 | (addr == null ? 3 : 0)); // RA=1, rcode
        out.writeShort(1).writeShort(fits ? 1 : 0).writeShort(0).writeShort(0);
        out.write(q, 12, pos + 4 - 12);
        if (fits) {
            out.writeShort(0xC00C).writeShort(qtype).writeShort(1).writeInt(60);
            out.writeShort(addr.length).write(addr);
        }
        return out.readByteArray();
    }

    /** How many DNS queries this server has received (DoH and UDP together). */
    public int queryCount() {
        return queries.get();
    }

    /** Stops whatever was started. */
    @Override public synchronized void close() {
        if (udp != null) {
            udp.close();
            udp = null;
            try { // the port is free only once the thread blocked in receive has left it
                udpThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (doh != null) {
            try {
                doh.shutdown();
                Files.deleteIfExists(trustStore);
            } catch (IOException ignored) {
                // best effort; the trust store file is also marked deleteOnExit
            }
            doh = null;
            for (int i = 0; i < TRUST_PROPS.length; i++) {
                if (savedProps[i] == null) System.clearProperty(TRUST_PROPS[i]);
                else System.setProperty(TRUST_PROPS[i], savedProps[i]);
            }
        }
    }
}
