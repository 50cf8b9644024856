/*
 * Checks the wire protocol in two ways. Each record type is encoded with RecordWriter and read
 * back through a record factory, and a live loopback session checks keep-alive handling. Each
 * factory reads its own set of records, and the sign-in factory returns null for a UTCTime.
 * session puts a reader with a read timeout on the accepting end and, optionally, a keep-alive
 * writer on the connecting end. It lets the loop run for four timeouts, then cancels everything
 * from inside the loop so that run can return.
 */
package com.cydanex.protocol;

import com.cydanex.asio.IHandleAccept;
import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Acceptor;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.dataflow.data.DataOnlineMessage;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.livedata.tcp.provider.RecordFactoryProvider;
import com.cydanex.dataflow.livedata.tcp.server.RecordFactoryServer;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Duration;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProtocolTest {

    /**
     * One factory for each reading end. Each assertion picks the factory that decodes that record.
     */
    private static final IRecordFactory provider = new RecordFactoryProvider();
    private static final IRecordFactory server = new RecordFactoryServer();

    @SuppressWarnings("unchecked")
    static <R extends IRecord> R roundTrip(IRecord record, IRecordFactory factory) {
        ByteBuffer b = RecordWriter.allocate_and_encode(record);
        return (R) factory.readRecord(factory.readHeader(b), b);
    }

    @Test
    public void liveRecordsSurviveTheirBytes() {
        UUID event = UUID.randomUUID(), race = UUID.randomUUID();
        byte[] bytes = { 9, 8, 7 };
        TypeDescriptor desc = new TypeDescriptor(event, race, 0x12);

        assertTrue(((ConnectionStatus) roundTrip(new ConnectionStatus(true), provider)).getConnectedToDataSource());
        HandleAlias alias = roundTrip(new HandleAlias(7, desc), provider);
        assertEquals(7, alias.getHandle());
        assertEquals(desc, alias.getTypeDescriptor());
        HandleWithData hwd = roundTrip(new HandleWithData(300, bytes), provider);
        assertEquals(300, hwd.getHandle());
        assertArrayEquals(bytes, hwd.getBytes());
        assertEquals(new EventWithData(event, 0x25, bytes), roundTrip(new EventWithData(event, 0x25, bytes), provider));
        EventRaceWithData erwd = new EventRaceWithData(new EventRace(event, race), 0x12, bytes);
        assertEquals(erwd, roundTrip(erwd, provider));
        // Not a record: it round-trips through its own byte form, and the accented text checks
        // string encoding.
        DataOnlineMessage online = new DataOnlineMessage(5, 1, 2, "\u00e9t\u00e9", bytes);
        assertEquals(online, new DataOnlineMessage(online.getDataOnlineBytes()));

        LiveDataRequest request = roundTrip(new LiveDataRequest(new TypeDescriptor(event, 0x32), false), server);
        assertEquals(new TypeDescriptor(event, 0x32), request.getDescriptor());
        assertFalse(request.subscribe());
        // The denied response carries the request back, and the request's descriptor must survive.
        LiveDataRequestResponse denied = roundTrip(LiveDataRequestResponse.createDenied(request, "no"), provider);
        assertTrue(denied.isDenied());
        assertEquals("no", denied.getMessage());
        assertEquals(request.getDescriptor(), denied.getRequest().getDescriptor());

        assertEquals(123L, ((UTCTime) roundTrip(new UTCTime(123L), server)).getTime());
        // A negative time must survive too.
        assertEquals(-4L, ((UTCTime) roundTrip(new UTCTime(-4L), provider)).getTime());
        Shutdown shutdown = roundTrip(new Shutdown(100, "Keep-alive too low"), provider);
        assertEquals(100, shutdown.getSeverity());
        assertEquals("Keep-alive too low", shutdown.getMessage());
        // A null message reads back as an empty string.
        assertEquals("", ((Shutdown) roundTrip(new Shutdown(1, null), SignIn.signInFactory)).getMessage());

        // 1L << 40 needs more than 32 bits, so it tests the full 64-bit field. Three seconds must
        // read back as 3000 ms.
        SignIn signIn = roundTrip(new SignIn("TTCM", "client id", 1L << 40, new Duration(3, Duration.Unit.SECONDS)), provider);
        assertEquals("TTCM", signIn.get_group());
        assertEquals("client id", signIn.get_identifier());
        assertEquals(1L << 40, signIn.custom());
        assertEquals(3000, signIn.get_keep_alive().inMillis());
        // Unlike Shutdown's message, a null group reads back as null.
        SignIn reply = roundTrip(new SignIn(null, "server", 4, GallaToDefaults.DefaultKeepAlive), SignIn.signInFactory);
        assertNull(reply.get_group());
        assertEquals("server", reply.get_identifier());
        // The sign-in factory returns null for a record it does not handle.
        assertNull(roundTrip(new UTCTime(1), SignIn.signInFactory));
    }

    @Test
    public void zeroBytesReadAsNullUuidAndNullBytes() {
        ByteBuffer b = ByteBuffer.allocate(16);
        Helpers.putUUID(b, null);
        // flip sets the limit to the 16 bytes just written and moves reads back to the start.
        b.flip();
        assertNull(Helpers.getUUID(b));
        // A zero length gives null from getBytes but an empty array from getBytesNotNull.
        assertNull(Helpers.getBytes(b, 0));
        assertEquals(0, Helpers.getBytesNotNull(b, 0).length);
        assertEquals("", Helpers.getString(b, 0));
        try {
            // A negative length must raise ProtocolException rather than return anything.
            Helpers.getBytes(b, -1);
            throw new AssertionError("negative length taken");
        } catch (ProtocolException expected) {
        }
    }

    /** Connects a socket pair over loopback, then runs the test's session on it for a while. */
    static List<String> session(final long keepAlive, final long timeout) throws Exception {
        final IOService service = new IOService();
        final Acceptor acceptor = new Acceptor(service, 0);
        final List<String> seen = new ArrayList<String>();
        final TCPSocket client = new TCPSocket(service);
        // ends[0] is the reader and ends[1] the writer. Both are set inside loop callbacks, so the
        // final cancel can reach them.
        final Object[] ends = new Object[2];
        acceptor.accept(new IHandleAccept() {
            public void handle_accept(TCPSocket socket, IOError error) {
                // Only one connection is expected, so the acceptor is cancelled at once.
                acceptor.cancel();
                // A one-element array lets the error handler refer to the reader that is still
                // being constructed.
                final RecordReaderKeepAlive[] reader = new RecordReaderKeepAlive[1];
                reader[0] = new RecordReaderKeepAlive(socket, provider, new IHandleReadRecordKeepAlive() {
                    public void handle_read_record_keep_alive(IRecord record) {
                        seen.add("record");
                    }
                }, new IHandleKeepAliveError() {
                    public void handle_keep_alive_error(IOError error, KeepAliveError type) {
                        seen.add(type.toString());
                        // Cancelling on the first error means later timeouts are not recorded as
                        // well.
                        reader[0].cancel();
                    }
                }, timeout);
                ends[0] = reader[0];
            }
        });
        client.connect(new InetSocketAddress("127.0.0.1", acceptor.getPort()), new IHandleConnect() {
            public void handle_connect(IOError error) {
                // With keepAlive at 0 the client sends nothing, so the reader should time out.
                if (keepAlive > 0)
                    ends[1] = new WriterKeepAlive(client, null, keepAlive);
            }
        });
        Thread loop = new Thread() {
            public void run() { service.run(); }
        };
        loop.start();
        // For example, session(50, 300) runs for 1.2 s with keep-alives every 50 ms.
        Thread.sleep(4 * timeout);
        // The cancels run as a callback on the loop thread, so the reader, writer and socket are
        // touched only from that thread. ends[0] must already be set by then.
        service.add_custom_callback(new com.cydanex.asio.IHandleCustomCallback() {
            public void handle_custom_callback() {
                ((RecordReaderKeepAlive) ends[0]).cancel();
                if (ends[1] != null) ((WriterKeepAlive) ends[1]).cancel();
                client.cancel();
            }
        });
        loop.join(5000);
        // The loop must have ended after the cancels; a thread still running fails the test.
        assertFalse(loop.isAlive());
        return seen;
    }

    @Test
    public void keepAlivesHoldAnIdleLink() throws Exception {
        // Keep-alives every 50 ms within a 300 ms timeout: no record and no error may be reported.
        assertEquals(new ArrayList<String>(), session(50, 300));
    }

    @Test
    public void silentPeerTimesOut() throws Exception {
        // Nothing is sent for 800 ms, so exactly one ReadTimeout is reported before the reader is
        // cancelled.
        List<String> seen = session(0, 200);
        assertEquals(1, seen.size());
        assertEquals("ReadTimeout", seen.get(0));
    }
}
