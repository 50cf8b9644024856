/*
 * Tests DataCache between an ASCII dump replayed as live data and the block file written by
 * StoredDataUrlTest. The service loop runs on a daemon thread while the test thread waits on a
 * blocking queue for relayed bytes. The test then queries the cache directly and expects answers
 * that merge the file's entries with those taken from the live feed.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.StoredDataUrlTest;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.utils.IntIntervals;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J6: DataCache relays a replayed dump and answers stored queries from the file and its cache.
 */
public class DataCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Caches every type from both live and stored data, so both sources feed the cache for the
     * descriptors this test uses.
     */
    static final ICacheFeatures cacheAll = new ICacheFeatures() {
        public boolean liveToCacheForType(TypeDescriptor descriptor) { return true; }
        public boolean storedToCacheForType(TypeDescriptor descriptor) { return true; }
    };

    @Test
    public void cacheRelaysLiveAndServesStoredPlusLive() throws Exception {
        // The file holds sequence items s1 to s3 of seqDesc and the latest item l1 of latestDesc.
        File stored = StoredDataUrlTest.writeFile(folder.newFile("stored.bin"));
        TypeDescriptor desc = StoredDataUrlTest.seqDesc;
        File dump = folder.newFile("live.txt");
        FileWriter w = new FileWriter(dump);
        String ids = desc.getEvent() + " " + desc.getRace();
        w.write("1000 connected\n");
        // Sequence numbers 4 and 5, with payloads 04 and 05, continue the file's 1 to 3 and match
        // l4 and l5 below.
        w.write("101000 12 1970-01-01 00:00:05.000 4 " + ids + " 04\n");
        w.write("101000 12 1970-01-01 00:00:06.000 5 " + ids + " 05\n");
        // Latest data: a newer entry for the file's id, and an id the file lacks.
        DataLatestBytes newer = new DataLatestBytes(StoredDataUrlTest.l1.getIdentifier(), 8000, new byte[] { 8 });
        DataLatestBytes other = new DataLatestBytes(UUID.randomUUID(), 9000, new byte[] { 9 });
        w.write("101000 25 1970-01-01 00:00:08.000 " + newer.getIdentifier() + " " + desc.getEvent() + " 08\n");
        w.write("101000 25 1970-01-01 00:00:09.000 " + other.getIdentifier() + " " + desc.getEvent() + " 09\n");
        w.close();

        IOService service = new IOService();
        DataCache cache = new DataCache(service, new LiveDataProviderAscii(service, dump),
                new StoredDataProviderUrl(stored.toURI().toURL()), cacheAll, folder.newFolder("cache"), 2, 4);
        final BlockingQueue<byte[]> live = new LinkedBlockingQueue<byte[]>();
        // Both subscribers add to one queue, so the asserts below expect the relayed items in dump
        // order: 4, 5, newer, other.
        cache.subscribe(desc, new ILiveDataListener() {
            public void liveData(byte[] bytes) { live.add(bytes); }
        });
        cache.subscribe(StoredDataUrlTest.latestDesc, new ILiveDataListener() {
            public void liveData(byte[] bytes) { live.add(bytes); }
        });
        Thread loop = new Thread() {
            public void run() { service.run(); }
        };
        // Daemon, because the service is never stopped and its thread must not keep the JVM alive.
        loop.setDaemon(true);
        loop.start();

        DataSequenceTimeBytes l4 = new DataSequenceTimeBytes(4, 5000, new byte[] { 4 });
        DataSequenceTimeBytes l5 = new DataSequenceTimeBytes(5, 6000, new byte[] { 5 });
        // A 10 s poll returns null rather than hanging when nothing is relayed, which
        // assertNotNull reports.
        byte[] first = live.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        assertArrayEquals(DataHelper.dataToBytes(l4), first);
        assertArrayEquals(DataHelper.dataToBytes(l5), live.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(DataHelper.dataToBytes(newer), live.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(DataHelper.dataToBytes(other), live.poll(10, TimeUnit.SECONDS));

        SequenceNumberResult snr = cache.getSequenceInterval(desc, 0, Long.MAX_VALUE);
        assertEquals(0, snr.sequenceInterval.getFirst());
        // Only a lower bound is checked, because the file's second block already runs up to
        // Integer.MAX_VALUE.
        assertTrue(snr.toString(), snr.sequenceInterval.getLast() >= 5);
        SequenceDataResult sdr = SequenceDataResult.getAllSequenceData(cache, desc, new IntIntervals(1, 5), 10);
        List<String> got = new ArrayList<String>();
        for (DataSequenceTimeBytes d : sdr.data) got.add(d.toString());
        // Both lists are sorted, so the comparison ignores the order in which file and cache
        // entries come back.
        Collections.sort(got);
        List<String> want = new ArrayList<String>();
        for (DataSequenceTimeBytes d : Arrays.asList(StoredDataUrlTest.s1, StoredDataUrlTest.s2, StoredDataUrlTest.s3, l4, l5))
            want.add(d.toString());
        Collections.sort(want);
        assertEquals(want, got);
        LatestDataResult ldr = cache.getLatestData(StoredDataUrlTest.latestDesc);
        // The first answer already merges the file's entries with the newer live ones.
        assertEquals(StoredDataResult.Code.Done, ldr.code);
        // newer has l1's identifier with the later time 8000, so it replaces l1, and other is
        // added. The result is therefore exactly {newer, other}, with no l1.
        assertEquals(new HashSet<Object>(Arrays.asList(newer, other)), new HashSet<Object>(ldr.data));
        // A partial stored answer, cached while online, is not taken for a complete one.
        TypeDescriptor notStored = new TypeDescriptor(desc.getEvent(), 0x22);
        // The file has no type 0x22. The second query is answered after the first one's partial
        // result has been cached, and it must still report NotComplete.
        assertEquals(StoredDataResult.Code.NotComplete, cache.getLatestData(notStored).code);
        assertEquals(StoredDataResult.Code.NotComplete, cache.getLatestData(notStored).code);
    }
}
