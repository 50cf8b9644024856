/*
 * Checks the paged B-tree table, whose nodes are written as files in a temporary cache folder,
 * against the simple table as the reference. Both get the same inserts in shuffled order, then
 * their range, time and end lookups are compared through a text form that includes each item's
 * first payload byte. The test also checks that many node files were written and that clear both
 * empties the tree and deletes them.
 */
package com.cydanex.utils.seqtimedatatable;

import com.cydanex.utils.seqtimedatatable.btreememdisk.NodeManager;
import com.cydanex.utils.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;
import com.cydanex.utils.seqtimedatatable.simple.SeqTimeDataTableSimple;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BTreeMemDiskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String text(DataItem item) {
        // Adds the first payload byte, or "-" when there is no payload, so payloads are compared
        // too.
        return item == null ? null : item + ":" + (item.getBytes() == null ? "-" : "" + item.getBytes()[0]);
    }

    static String text(List<DataItem> items) {
        // Null and an empty list both become "none", so the two tables may differ in which of
        // these they return.
        if (items == null || items.isEmpty()) return "none";
        List<String> out = new ArrayList<String>();
        for (DataItem item : items) out.add(text(item));
        return out.toString();
    }

    @Test
    public void pagedTreeAnswersAsTheSimpleTable() throws Exception {
        File cache = folder.newFolder("cache");
        NodeManager manager = new NodeManager(cache, 2, 4);
        SeqTimeDataTableBTreeMemDisk tree = new SeqTimeDataTableBTreeMemDisk(manager);
        SeqTimeDataTableSimple simple = new SeqTimeDataTableSimple();
        List<Integer> seqs = new ArrayList<Integer>();
        // Even sequences 0..598.
        for (int i = 0; i < 300; i++) seqs.add(2 * i);
        Collections.shuffle(seqs, new Random(3));
        for (int seq : seqs) {
            // Time grows with the sequence, in steps of 10 shared by pairs of items.
            DataItem item = new DataItem(seq, (seq / 4) * 10L, seq % 3 == 0 ? null : new byte[] { (byte) seq });
            // For example, seq 6 gets time 10 and payload {6}, and seq 0 gets time 0 with no
            // payload. The same item object goes into both tables.
            tree.insert(item);
            simple.insert(item);
        }
        tree.insert(new DataItem(10, 0, new byte[] { 99 })); // an existing sequence is ignored
        // Probes step by 7 from -3 up to 604, reaching before the first and after the last item.
        // The time probes run from -15 to 3010.
        for (int probe = -3; probe < 605; probe += 7) {
            assertEquals(text(simple.find(probe, probe + 20, 4)), text(tree.find(probe, probe + 20, 4)));
            assertEquals(text(simple.findFirstNotBefore(probe * 5)), text(tree.findFirstNotBefore(probe * 5)));
            assertEquals(text(simple.findLastNotAfter(probe * 5)), text(tree.findLastNotAfter(probe * 5)));
        }
        assertEquals(text(simple.findFirst()), text(tree.findFirst()));
        assertEquals(text(simple.findLast()), text(tree.findLast()));
        // The cache holds a single subfolder, whose files are the tree's nodes.
        File[] nodes = cache.listFiles()[0].listFiles();
        assertTrue(nodes.length > 50);
        tree.clear();
        assertNull(tree.find(0, 1000, 10));
        assertNull(tree.findFirst());
        // clear must also delete the node files.
        assertEquals(0, cache.listFiles()[0].listFiles().length);
    }
}
