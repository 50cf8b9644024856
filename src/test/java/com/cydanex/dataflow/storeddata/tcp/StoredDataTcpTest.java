package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IOService;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataProviderEmpty;
import com.cydanex.dataflow.storeddata.StoredDataProviderFactory;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.StoredDataUrlTest;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.IntIntervals;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J5: StoredDataProviderTCP against StoredDataTcpBridge serving a file.
 */
public class StoredDataTcpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Serves the provider on a free port of a service run in the background; returns the port. */
    static int serve(IStoredDataProvider provider, int requestLimit, IOService service) {
        // An acceptor on port 0 obtains a free port from the system. It is cancelled so the bridge
        // can bind that same port.
        Acceptor probe = new Acceptor(service, 0);
        int port = probe.getPort();
        probe.cancel();
        ExecutorService executor = Executors.newFixedThreadPool(2);
        // The bridge is set up on the shared service before client starts the loop thread. Every
        // test calls serve before client.
        new StoredDataTcpBridge(service, port, 10, requestLimit, provider, executor).start_accept();
        return port;
    }

    /**
     * The loop thread is a daemon, so a service that never stops does not keep the JVM alive. The
     * returned provider uses the same service.
     */
    static IStoredDataProvider client(IOService service, int port) throws Exception {
        final IOService s = service;
        Thread loop = new Thread() {
            public void run() { s.run(); }
        };
        loop.setDaemon(true);
        loop.start();
        return StoredDataProviderFactory.createFromUri(new URI("tcp://127.0.0.1:" + port), service);
    }

    @Test
    public void tcpClientGetsWhatTheServedProviderGives() throws Exception {
        // The same file and the same answer checks as the file-based provider's test, now served
        // over TCP.
        File file = StoredDataUrlTest.writeFile(folder.newFile("stored.bin"));
        IOService service = new IOService();
        int port = serve(new StoredDataProviderUrl(file.toURI().toURL()), 100, service);
        StoredDataUrlTest.assertServes(client(service, port));
    }

    @Test
    public void requestsPastTheLimitAndUnknownTypesAreAnswered() throws Exception {
        File file = StoredDataUrlTest.writeFile(folder.newFile("stored.bin"));
        StoredDataProviderUrl served = new StoredDataProviderUrl(file.toURI().toURL());
        IOService service = new IOService();
        // With a limit of 2 and five requests, at least three go past the limit, yet each must
        // still come back Done.
        IStoredDataProvider tcp = client(service, serve(served, 2, service));
        for (int i = 0; i < 5; i++) {
            // Traced: i=0 asks 1..3 for 3 items, i=1 asks 2..3 for 2, i=2 asks 3..3 for 1, i=3
            // repeats 3 and i=4 repeats 2. This matches 3 - i % 3.
            SequenceDataResult sdr = tcp.getSequenceData(StoredDataUrlTest.seqDesc, new IntIntervals(i % 3 + 1, 3), 10);
            assertEquals(StoredDataResult.Code.Done, sdr.code);
            assertEquals(3 - i % 3, sdr.data.size());
        }
        // A random event UUID has nothing in the file. The client must give exactly the served
        // provider's answer for it.
        TypeDescriptor unknown = new TypeDescriptor(UUID.randomUUID(), 0x12);
        assertEquals(served.getSequenceInterval(unknown, 0, 100), tcp.getSequenceInterval(unknown, 0, 100));
        assertEquals(served.getLatestData(new TypeDescriptor(unknown.getEvent(), 0x22)).code,
                tcp.getLatestData(new TypeDescriptor(unknown.getEvent(), 0x22)).code);
    }

    @Test(timeout = 20000)
    public void aRoundThatBringsNothingEndsTheFetch() throws Exception {
        IOService service = new IOService();
        // The served provider answers every sequence request with NotComplete and no data.
        IStoredDataProvider tcp = client(service, serve(new StoredDataProviderEmpty() {
            @Override
            public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int limit) {
                return new SequenceDataResult(StoredDataResult.Code.NotComplete);
            }
        }, 10, service));
        // The 20 s timeout catches a fetch that keeps asking again. A round that brings nothing
        // must end it with NotComplete.
        assertEquals(StoredDataResult.Code.NotComplete, tcp.getSequenceData(StoredDataUrlTest.seqDesc, new IntIntervals(1, 3), 10).code);
    }

    @Test
    public void fileUriIsResolvedAgainstTheWorkingDirectory() throws Exception {
        // A relative path under the working directory. The file:/target URI below must find this
        // same file, and a null service is passed because no socket is used.
        File file = new File("target/factory-stored.bin");
        StoredDataUrlTest.writeFile(file);
        StoredDataUrlTest.assertServes(StoredDataProviderFactory.createFromUri(new URI("file:/target/factory-stored.bin"), null));
    }

    /** The record's bytes past its header. */
    static ByteBuffer payload(IRecord record) {
        // Constructing RecordInfo on the buffer reads the header from it. The object is dropped,
        // leaving the buffer at the payload.
        ByteBuffer b = RecordWriter.allocate_and_encode(record);
        new RecordInfo(b);
        return b;
    }

    static RecordInfo h(IRecord record) {
        // The header half of a record, which is paired with payload to rebuild the record as a
        // reader would.
        return (RecordInfo) record.getHeader();
    }

    @Test
    public void getAndPutRecordsSurviveTheirBytes() {
        TypeDescriptor desc = StoredDataUrlTest.seqDesc;
        GetSequenceNumber gsn = new GetSequenceNumber(desc, 5, 9);
        // The reference number is set after construction and must still survive the bytes.
        gsn.setRefNum(17);
        GetSequenceNumber gsn2 = new GetSequenceNumber(h(gsn), payload(gsn));
        assertEquals(17, gsn2.getRefNum());
        assertEquals(desc, gsn2.getDescriptor());
        assertEquals(9, gsn2.getToTime());
        GetSequenceNumberV1 v1 = new GetSequenceNumberV1(desc, 77, true);
        v1 = new GetSequenceNumberV1(h(v1), payload(v1));
        assertTrue(v1.requestFirst());
        assertEquals(77, v1.getTime());
        IntIntervals ii = IntIntervals.union(new IntIntervals(1, 2), new IntIntervals(5, 9));
        GetSequenceData gsd = new GetSequenceData(desc, ii, 50);
        // The decoded max count is the constructor's third argument, 20, not the 50 that was
        // encoded.
        gsd = new GetSequenceData(h(gsd), payload(gsd), 20);
        assertEquals(ii, gsd.getIntervals());
        assertEquals(20, gsd.getMaxCount());
        GetLatestData gld = new GetLatestData(desc);
        assertEquals(desc, new GetLatestData(h(gld), payload(gld)).getDescriptor());

        SequenceNumberResult snr = SequenceNumberResult.make(StoredDataResult.Code.Done, 1, 1000, 3, 4000);
        PutSequenceNumber psn = new PutSequenceNumber(4, snr);
        psn = new PutSequenceNumber(h(psn), payload(psn));
        assertEquals(snr, psn.getData());
        assertEquals(4, psn.getRefNum());
        // A single-point result goes through the V1 put record.
        SequenceNumberResult single = SequenceNumberResult.make(StoredDataResult.Code.NotComplete, 3, 4000, 3, 4000);
        PutSequenceNumberV1 psn1 = new PutSequenceNumberV1(4, single);
        assertEquals(single, new PutSequenceNumberV1(h(psn1), payload(psn1)).getData());
        SequenceDataResult sdr = new SequenceDataResult(Arrays.asList(StoredDataUrlTest.s1, StoredDataUrlTest.s3),
                IntIntervals.union(new IntIntervals(1, 1), new IntIntervals(3, 3)), StoredDataResult.Code.Done);
        PutSequenceData psd = new PutSequenceData(5, sdr);
        SequenceDataResult sdr2 = new PutSequenceData(h(psd), payload(psd)).getData();
        assertEquals(sdr.intervals, sdr2.intervals);
        // Copying both lists into ArrayLists compares them element by element, whatever list type
        // the decoder built.
        assertEquals(new ArrayList<Object>(sdr.data), new ArrayList<Object>(sdr2.data));
        LatestDataResult ldr = new LatestDataResult(Arrays.asList(StoredDataUrlTest.l1), StoredDataResult.Code.Done);
        PutLatestData pld = new PutLatestData(6, ldr);
        assertEquals(ldr, new PutLatestData(h(pld), payload(pld)).getData());
    }
}
