/*
 * Tests the asynchronous IO service on real loopback sockets, with one IOService per test. Each
 * test runs the service on the test thread. Run returns once the handlers leave no pending work,
 * so the assertions come after it. The tests cover a persistent connect that succeeds only once a
 * listener appears, run being held open by a keep-running timer until another thread releases it,
 * and length-prefixed records written in one buffer but read back one per call.
 */
package com.cydanex.asio;

import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.asio.session.IHandlePersistentConnect;
import com.cydanex.asio.session.PersistentConnect;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class IOServiceTest {

    /** A record of a string, its header the string's length, for the test only. */
    static class TextRecord implements IRecord {
        final String text;
        TextRecord(String text) { this.text = text; }
        /**
         * The header is four bytes holding the text length as an int, and getRecordSize reports
         * that length as the number of payload bytes that follow.
         */
        public IRecordHeader getHeader() {
            return new IRecordHeader() {
                public int getRecordSize() { return text.length(); }
                public int getHeaderSize() { return 4; }
                public void toBuffer(ByteBuffer b) { b.putInt(text.length()); }
            };
        }
        /**
         * The payload is getBytes while the size is the char count; the two agree for the ASCII
         * strings used in these tests.
         */
        public void toBuffer(ByteBuffer b) { b.put(text.getBytes()); }
    }

    static final IRecordFactory factory = new IRecordFactory() {
        public int getHeaderSize() { return 4; }
        // Reads the length int and wraps it in a TextRecord's header only so that getRecordSize
        // returns it; the string itself is zero bytes and is never used.
        public IRecordHeader readHeader(ByteBuffer b) { return new TextRecord(new String(new byte[b.getInt()])).getHeader(); }
        // Every remaining byte of p becomes the text, so this relies on p holding exactly this
        // record's payload.
        public IRecord readRecord(IRecordHeader h, ByteBuffer p) {
            byte[] bytes = new byte[p.remaining()];
            p.get(bytes);
            return new TextRecord(new String(bytes));
        }
    };

    /**
     * Port 0 makes the system choose a free port, and the acceptor is cancelled so a test can bind
     * that port again itself.
     */
    static int freePort(IOService service) {
        Acceptor probe = new Acceptor(service, 0);
        int port = probe.getPort();
        probe.cancel();
        return port;
    }

    /**
     * No listener exists on the port until the 300 ms timer fires, so the connect can only succeed
     * by trying again after failing; the elapsed-time check of at least 300 ms confirms it did not
     * get through earlier.
     */
    @Test
    public void persistentConnectRetriesUntilTheServerIsThere() {
        final IOService service = new IOService();
        final int port = freePort(service);
        // got[0] is the connecting side and got[1] the side the acceptor returned; both must be
        // set before run returns.
        final TCPSocket[] got = new TCPSocket[2];
        final long start = System.currentTimeMillis();
        PersistentConnect.connect(service, new InetSocketAddress("127.0.0.1", port), new IHandlePersistentConnect() {
            public void handle_persistent_connect(TCPSocket socket) {
                got[0] = socket;
            }
        }, new Duration(50, Duration.Unit.MILLISECONDS));
        Asio.waitFromNowOnce(service, new Duration(300, Duration.Unit.MILLISECONDS), new IHandleTimeout() {
            public void handle_timeout(IOError error) {
                final Acceptor acceptor = new Acceptor(service, port);
                acceptor.accept(new IHandleAccept() {
                    public void handle_accept(TCPSocket socket, IOError error) {
                        got[1] = socket;
                        // Cancelling the acceptor after its single connection removes its pending
                        // accept, so run can come to an end.
                        acceptor.cancel();
                    }
                });
            }
        });
        service.run();
        assertNotNull(got[0]);
        assertNotNull(got[1]);
        assertTrue(System.currentTimeMillis() - start >= 300);
        got[0].cancel();
        got[1].cancel();
    }

    @Test
    public void runEndsWithTheWorkAndKeepRunningHoldsIt() throws Exception {
        final IOService service = new IOService();
        final List<String> seen = new ArrayList<String>();
        // The hold timer keeps run from returning while there is no other work, until the second
        // thread cancels it.
        final Timer hold = Asio.keepRunning(service);
        Timer cancelled = Asio.waitFromNowOnce(service, new Duration(1, Duration.Unit.MINUTES), new IHandleTimeout() {
            public void handle_timeout(IOError error) {
                seen.add("timer " + error.isCancelled());
            }
        });
        // A cancelled timer still calls its handler, with isCancelled true. The second cancel must
        // not add another call, since the expected list holds exactly one timer entry.
        cancelled.cancel();
        cancelled.cancel();
        // run is called on this thread, so the callback posted from the other thread must see this
        // thread as the current one.
        final Thread loop = Thread.currentThread();
        long start = System.currentTimeMillis();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                service.add_custom_callback(new IHandleCustomCallback() {
                    public void handle_custom_callback() {
                        seen.add("callback on loop " + (Thread.currentThread() == loop));
                    }
                });
                // The callback is posted before the hold is cancelled, and the assertion requires
                // it to have run. Run returns only after the cancel, which the other thread makes
                // after sleeping 200 ms.
                Asio.cancelTimer(service, hold);
            }
        }.start();
        service.run();
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(Arrays.asList("timer true", "callback on loop true"), seen);
        service.run(); // nothing left: returns at once
    }

    @Test
    public void recordsAreReadOneAtATime() {
        final IOService service = new IOService();
        final Acceptor acceptor = new Acceptor(service, 0);
        final List<String> read = new ArrayList<String>();
        final TCPSocket client = new TCPSocket(service);
        acceptor.accept(new IHandleAccept() {
            public void handle_accept(final TCPSocket socket, IOError error) {
                acceptor.cancel();
                List<IRecord> two = new ArrayList<IRecord>();
                two.add(new TextRecord("first"));
                two.add(new TextRecord("second!"));
                // Both records are encoded into one buffer and sent in a single write, so the
                // reader has to split them by their headers.
                socket.write(RecordWriter.allocate_and_encode(two), new IHandleWrite() {
                    public void handle_write(IOError error) {
                        // Closing the server side after the write makes the client's third read
                        // end with read_eof instead of waiting.
                        socket.cancel();
                    }
                });
            }
        });
        client.connect(new InetSocketAddress("127.0.0.1", acceptor.getPort()), new IHandleConnect() {
            public void handle_connect(IOError error) {
                assertTrue(error.isOK());
                RecordReader.readOneRecord(client, factory, new IHandleReadRecord() {
                    public void handle_read_record(IRecord record, IOError error) {
                        read.add(((TextRecord) record).text);
                        // The second record is read with a new RecordReader instance, so the
                        // earlier static read must not have consumed any of its bytes.
                        new RecordReader(client, factory).read_record(new IHandleReadRecord() {
                            public void handle_read_record(IRecord record, IOError error) {
                                read.add(((TextRecord) record).text);
                                RecordReader.readOneRecord(client, factory, new IHandleReadRecord() {
                                    public void handle_read_record(IRecord record, IOError error) {
                                        // End of stream is checked by identity, so read_eof is a
                                        // shared instance.
                                        assertSame(IOError.read_eof, error);
                                        client.cancel();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        service.run();
        assertEquals(Arrays.asList("first", "second!"), read);
        assertFalse(service.get_read_count() == 0);
    }
}
