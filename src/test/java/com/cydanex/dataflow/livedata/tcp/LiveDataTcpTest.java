package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.LiveDataBridge;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.provider.LiveDataProviderFactory;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.livedata.tcp.server.IClientPermissions;
import com.cydanex.dataflow.livedata.tcp.server.IClientPermissionsProvider;
import com.cydanex.dataflow.livedata.tcp.server.IServerListener;
import com.cydanex.dataflow.livedata.tcp.server.LiveDataServerTCP;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Pair;
import com.cydanex.utils.TimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J4: a dump replayed through LiveDataBridge and LiveDataServerTCP to a tcp:// client.
 */
public class LiveDataTcpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Allows the group "TTCM" and refuses any other. */
    static final IClientPermissionsProvider permissions = new IClientPermissionsProvider() {
        // A null from mayConnect admits the group. Otherwise the pair carries the refusal text,
        // which appears in both the server's and the client's error messages in
        // refusedSignInIsAConnectError.
        public IClientPermissions getPermissions(final String group) {
            return new IClientPermissions() {
                public int getPriority() { return 0; }
                public Pair<String, Short> mayConnect() {
                    return "TTCM".equals(group) ? null : Pair.make("unknown group " + group, (short) 1);
                }
                // Returns null for every descriptor and serial number, just as mayConnect does for
                // an admitted group.
                public String maySubscribeTo(TypeDescriptor descriptor, int serialNumber) { return null; }
            };
        }
    };

    /**
     * Turns connection events into strings; the tests match the "error " prefix and the exact
     * words "connected" and "disconnected".
     */
    static IConnectionListener recorder(final BlockingQueue<String> events) {
        return new IConnectionListener() {
            public void connected() { events.add("connected"); }
            public void disconnected() { events.add("disconnected"); }
            public void connectError(String msg) { events.add("error " + msg); }
        };
    }

    /**
     * Daemon, so a client that keeps trying to reconnect does not keep the JVM alive after the
     * test.
     */
    static Thread runInBackground(final IOService service) {
        Thread t = new Thread() {
            public void run() { service.run(); }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Uses a throwaway IOService, because the acceptor only probes for a port and is cancelled at
     * once.
     */
    static int freePort() {
        Acceptor probe = new Acceptor(new IOService(), 0);
        int port = probe.getPort();
        probe.cancel();
        return port;
    }

    @Test
    public void dumpReachesTcpClientThroughServer() throws Exception {
        UUID event = UUID.randomUUID(), race = UUID.randomUUID();
        byte[] payload = { 1, 2, 3, (byte) 0xff };
        // The second line waits 1 s after it, so the client has subscribed when the third comes.
        File dump = folder.newFile("live.txt");
        FileWriter w = new FileWriter(dump);
        w.write("1000 connected\n");
        // The payload hex 010203ff is the payload array above. The assertion below expects
        // sequence 2 as the first item the client receives, so sequence 1 goes out before the
        // client is subscribed.
        w.write("101000 12 2026-01-01 00:00:01.000 1 " + event + " " + race + " 010203ff\n");
        w.write("101000 12 2026-01-01 00:00:02.000 2 " + event + " " + race + " 010203ff\n");
        w.close();

        IOService service = new IOService();
        int port = freePort();
        LiveDataServerTCP server = new LiveDataServerTCP(service, permissions, port, "test server", 10, 100);
        // The bridge feeds what the dump provider replays into the server, which relays it to
        // subscribed TCP clients.
        new LiveDataBridge(new LiveDataProviderAscii(service, dump), server).start();
        ILiveDataProvider client = LiveDataProviderFactory.createFromUri(
                new URI("tcp://127.0.0.1:" + port), service, "TTCM", "test client");
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final BlockingQueue<byte[]> data = new LinkedBlockingQueue<byte[]>();
        final BlockingQueue<Long> times = new LinkedBlockingQueue<Long>();
        client.addConnectionListener(recorder(events));
        TypeDescriptor descriptor = new TypeDescriptor(event, race, 0x12);
        client.subscribe(descriptor, new ILiveDataListener() {
            public void liveData(byte[] bytes) { data.add(bytes); }
        });
        runInBackground(service);

        assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
        byte[] got = data.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        long time = TimeUtils.parseDate("2026-01-01 00:00:02.000").getTime();
        // The expected bytes are built from the sequence number, parsed time and payload of the
        // dump's second data line.
        assertArrayEquals(DataHelper.dataToBytes(new DataSequenceTimeBytes(2, time, payload)), got);
        client.getTimeOfServer(new ITimeOfServer() {
            public void gotTimeOfServer(long time, long precision) { times.add(time); }
        });
        Long serverTime = times.poll(10, TimeUnit.SECONDS);
        assertNotNull(serverTime);
        // Server and client share this process's clock, so the reported server time must be within
        // 5 s of the local time.
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 5000);

        // The dropped server is seen as a disconnect, then as failing reconnects.
        server.cancel();
        assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));
        // After the disconnect, the next event must be an error from a failed attempt to connect
        // again.
        String next = events.poll(10, TimeUnit.SECONDS);
        assertTrue(next, next.startsWith("error "));
        // The client goes on trying to connect, so its loop thread is left to end with the JVM.
    }

    /**
     * The first time query is issued before the loop runs and its link is then refused. A second
     * query made after the refusal must still get an answer.
     */
    @Test
    public void aTimeQueryLostWithTheLinkDoesNotBlockTheNext() throws Exception {
        IOService service = new IOService();
        int port = freePort();
        final int[] signIns = { 0 };
        // Refuses the first sign-in and allows the later ones.
        new LiveDataServerTCP(service, new IClientPermissionsProvider() {
            public IClientPermissions getPermissions(String group) {
                // The counter makes the first call use "OTHER", which the permissions refuse;
                // later calls use the real group and are admitted.
                return permissions.getPermissions(signIns[0]++ == 0 ? "OTHER" : group);
            }
        }, port, "test server", 10, 100);
        LiveDataProviderTCP client = new LiveDataProviderTCP(service, new InetSocketAddress("127.0.0.1", port), false, "TTCM", "test client");
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        client.addConnectionListener(recorder(events));
        final BlockingQueue<Long> times = new LinkedBlockingQueue<Long>();
        ITimeOfServer time = new ITimeOfServer() {
            public void gotTimeOfServer(long time, long precision) { times.add(time); }
        };
        // Issued before runInBackground, so the query is pending when the first sign-in is
        // refused.
        client.getTimeOfServer(time);
        runInBackground(service);
        String refused = events.poll(10, TimeUnit.SECONDS);
        assertTrue(refused, refused.startsWith("error "));
        client.getTimeOfServer(time);
        // Only one answer is awaited, so this shows that a query made after the refusal is
        // answered.
        assertNotNull(times.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void refusedSignInIsAConnectError() throws Exception {
        IOService service = new IOService();
        int port = freePort();
        LiveDataServerTCP server = new LiveDataServerTCP(service, permissions, port, "test server", 10, 100);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        server.addServerListener(new IServerListener() {
            public void newConnection(int id) { }
            public void addedClient(int serial) { }
            // The server reports the refusal reason here; the same queue also collects the
            // client's connection events, so their order can be checked.
            public void signinFailed(int serial, String reason) { events.add("server " + reason); }
            public void removedClient(int id) { }
        });
        ILiveDataProvider client = LiveDataProviderFactory.createFromUri(
                new URI("tcp://127.0.0.1:" + port), service, "OTHER", "test client");
        client.addConnectionListener(recorder(events));
        TypeDescriptor descriptor = new TypeDescriptor(UUID.randomUUID(), 0x32);
        client.subscribe(descriptor, new ILiveDataListener() {
            public void liveData(byte[] bytes) { }
        });
        Thread loop = runInBackground(service);
        // The server prefixes the permission text with "Access denied | ", and its report arrives
        // before the client's error.
        assertEquals("server Access denied | unknown group OTHER", events.poll(10, TimeUnit.SECONDS));
        String event = events.poll(10, TimeUnit.SECONDS);
        assertTrue(event, event.startsWith("error ") && event.contains("unknown group OTHER"));
        // After the only descriptor is unsubscribed and the server cancelled, the loop thread must
        // end within 10 s. This differs from the first test, where the subscribed client keeps
        // reconnecting.
        client.unsubscribe(descriptor);
        server.cancel();
        loop.join(10000);
        assertFalse(loop.isAlive());
    }
}
