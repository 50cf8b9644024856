/*
 * Checks stored-data providers against a block file holding two sequence blocks and one latest
 * block. StoredDataProviderUrl must answer latest, interval and sequence queries from the file. A
 * block it cannot read must make a sequence query end with Error, and a nested chain with an empty
 * provider in front must answer like the URL provider alone. The static descriptors, data items
 * and writeFile are also used by DataCacheTest.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.stream.BlockFiles;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.utils.IntIntervals;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * J3 at provider level and J7: a block file read through StoredDataProviderUrl.
 */
public class StoredDataUrlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed ids keep the descriptors equal wherever they are used; l1's id is random, but as a
     * static it stays the same for the whole run.
     */
    public static final UUID event = UUID.fromString("11111111-2222-3333-4444-555555555555");
    public static final TypeDescriptor seqDesc = new TypeDescriptor(event, UUID.fromString("66666666-7777-8888-9999-000000000000"), 0x12);
    public static final TypeDescriptor latestDesc = new TypeDescriptor(event, 0x25);
    public static final DataSequenceTimeBytes s1 = new DataSequenceTimeBytes(1, 1000, new byte[] { 1 });
    public static final DataSequenceTimeBytes s2 = new DataSequenceTimeBytes(2, 2500, new byte[] { 2, 2 });
    public static final DataSequenceTimeBytes s3 = new DataSequenceTimeBytes(3, 4000, new byte[] { 3 });
    /**
     * DataCacheTest reuses l1's identifier for a newer live entry that must replace l1.
     */
    public static final DataLatestBytes l1 = new DataLatestBytes(UUID.randomUUID(), 5000, new byte[] { 7 });

    /** Two sequence blocks of seqDesc (1..2 and 3..), one latest block of latestDesc. */
    public static File writeFile(File file) throws Exception {
        // The first block covers numbers 0 to 2 with times 1000 to 2500, matching s1 and s2. The
        // second runs from 3 to Integer.MAX_VALUE at time 4000 for s3. The open-ended block makes
        // the interval query give 0 and Integer.MAX_VALUE.
        new BlockFiles(file)
                .sequence(seqDesc, 0, 2, 1000, 2500, Arrays.asList(s1, s2))
                .latest(latestDesc, Arrays.asList(l1))
                .sequence(seqDesc, 3, Integer.MAX_VALUE, 4000, 4000, Arrays.asList(s3))
                .close();
        return file;
    }

    /** Asks latest data first, so the sequence requests come after a first full read. */
    public static void assertServes(IStoredDataProvider p) {
        LatestDataResult ldr = p.getLatestData(latestDesc);
        assertEquals(StoredDataResult.Code.Done, ldr.code);
        assertEquals(Arrays.asList(l1), new ArrayList<DataLatestBytes>(ldr.data));
        SequenceNumberResult snr = p.getSequenceInterval(seqDesc, 0, Long.MAX_VALUE);
        assertEquals(StoredDataResult.Code.Done, snr.code);
        assertEquals(0, snr.sequenceInterval.getFirst());
        assertEquals(Integer.MAX_VALUE, snr.sequenceInterval.getLast());
        // The range 2 to 3 crosses both sequence blocks, so s2 must come from the first block and
        // s3 from the second.
        SequenceDataResult sdr = p.getSequenceData(seqDesc, new IntIntervals(2, 3), 10);
        assertEquals(StoredDataResult.Code.Done, sdr.code);
        assertEquals(Arrays.asList(s2, s3), new ArrayList<DataSequenceTimeBytes>(sdr.data));
    }

    @Test
    public void urlProviderAnswersFromTheFile() throws Exception {
        File file = writeFile(folder.newFile("stored.bin"));
        assertServes(new StoredDataProviderUrl(file.toURI().toURL()));
    }

    @Test
    public void damagedBlockGivesAnError() throws Exception {
        File file = folder.newFile("damaged.bin");
        // An unreadable block comes before a valid one holding s1, and the query for s1 must then
        // report Error rather than return s1.
        new BlockFiles(file).raw(new byte[4 + 4 + 36]) // a block of kind 0, which no reader knows
                .sequence(seqDesc, 0, 1, 1000, 1000, Arrays.asList(s1)).close();
        StoredDataProviderUrl p = new StoredDataProviderUrl(file.toURI().toURL());
        assertEquals(StoredDataResult.Code.Error, p.getSequenceData(seqDesc, new IntIntervals(1, 1), 10).code);
    }

    @Test
    public void nestedChainAsksEachProvider() throws Exception {
        File file = writeFile(folder.newFile("nested.bin"));
        // The empty provider comes first, and the chain must still give the same answers as the
        // URL provider on its own.
        assertServes(new StoredDataProviderNested(new StoredDataProviderEmpty(),
                new StoredDataProviderUrl(file.toURI().toURL())));
    }
}
