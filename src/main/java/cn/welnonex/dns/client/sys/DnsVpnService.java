package cn.welnonex.dns.client.sys;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import cn.welnonex.dns.client.net.dns.DnsQuestion;
import cn.welnonex.dns.client.net.doh.DnsCallback;
import cn.welnonex.dns.client.net.doh.DohServerConnection;
import cn.welnonex.dns.client.net.doh.ServerConnection;
import cn.welnonex.dns.client.net.doh.Transaction;
import cn.welnonex.dns.client.net.doh.TransactionHandler;
import cn.welnonex.dns.client.net.doh.UdpServerConnection;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.util.threadhelper.TaskRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The VPN that answers the device's DNS queries. Its interface holds a DNS server address that
 * only the interface routes; each IPv4 UDP query to port 53 read there goes to the server in
 * SysPrefs, and the answer goes back to the asker.
 */
public class DnsVpnService extends VpnService implements TransactionHandler {
    private static final String VPN_ADDRESS = "10.111.222.1";
    private static final String DNS_ADDRESS = "10.111.222.2";

    private ParcelFileDescriptor tunnel;
    private Thread reader;
    private volatile ServerConnection serverConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        VpnController.getInstance().setService(this);
    }

    /** Each start takes the server now in SysPrefs; the first one also sets up the interface. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // DohServerConnection.create resolves the server's host, so it runs off the main thread
        TaskRunner.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = SysPrefs.getServerUrl(DnsVpnService.this);
                serverConnection = SysPrefs.isPlainDns(DnsVpnService.this)
                        ? UdpServerConnection.create(url) : DohServerConnection.create(url);
                VpnController.getInstance().onStarted(DnsVpnService.this,
                        serverConnection == null ? null : ServerConnection.State.NEW);
            }
        });
        if (tunnel == null) {
            try {
                tunnel = new Builder()
                        .addAddress(InetAddress.getByName(VPN_ADDRESS), 24)
                        .addDnsServer(InetAddress.getByName(DNS_ADDRESS))
                        .addRoute(InetAddress.getByName(DNS_ADDRESS), 32)
                        .setBlocking(true)
                        .establish();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (tunnel != null) {
                final ParcelFileDescriptor fd = tunnel;
                reader = new Thread() {
                    @Override
                    public void run() {
                        try {
                            relay(new FileInputStream(fd.getFileDescriptor()),
                                    new FileOutputStream(fd.getFileDescriptor()));
                        } catch (IOException e) {
                            // the interface was closed
                        }
                    }
                };
                reader.start();
            }
        }
        return START_STICKY;
    }

    /**
     * Reads packets from in until it ends. Each IPv4 UDP query to port 53 is handled, and its answer
     * is written to out as a reply packet.
     */
    void relay(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32767];
        int length;
        while ((length = in.read(buffer)) >= 0) {
            int ipHeaderLength = (buffer[0] & 0x0f) * 4;
            if (length < 28 || length < ipHeaderLength + 8 || (buffer[0] & 0xf0) != 0x40
                    || buffer[9] != 17 || buffer[ipHeaderLength + 2] != 0 || buffer[ipHeaderLength + 3] != 53) {
                continue;
            }
            Transaction transaction = new Transaction(Arrays.copyOf(buffer, length), ipHeaderLength, length, out);
            DnsQuestion question = DnsQuestion.parse(transaction.query);
            if (question != null) {
                handle(question, transaction);
            }
        }
    }

    /** Sends the question to the server; with no server yet the query is dropped and asked again. */
    @Override
    public void handle(DnsQuestion question, final Transaction transaction) {
        final ServerConnection connection = serverConnection;
        if (connection == null) {
            return;
        }
        connection.send(question, transaction.query, new DnsCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        onResult(connection.getUrl(), body.bytes());
                    } else {
                        onError(new IOException(response.code() + " " + response.message()));
                    }
                }
            }

            @Override
            public void onResult(String url, byte[] data) {
                WelnoNexApp.getInstance().getDnsCounter().increment();
                LocalBroadcastManager.getInstance(DnsVpnService.this).sendBroadcast(new Intent(Names.RESULT.name()));
                VpnController.getInstance().onConnectionStateChanged(DnsVpnService.this, ServerConnection.State.WORKING);
                try {
                    transaction.reply(data);
                } catch (IOException e) {
                    // the interface was closed
                }
            }

            @Override
            public void onError(Exception e) {
                VpnController.getInstance().onConnectionStateChanged(DnsVpnService.this, ServerConnection.State.FAILING);
            }
        });
    }

    /** Closes the interface and its reader, and stops the service. */
    void stopVpn() {
        closeTunnel();
        stopSelf();
    }

    private void closeTunnel() {
        serverConnection = null;
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tunnel = null;
        }
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        VpnController.getInstance().setService(null);
        VpnController.getInstance().onConnectionStateChanged(this, null);
        super.onDestroy();
    }
}
