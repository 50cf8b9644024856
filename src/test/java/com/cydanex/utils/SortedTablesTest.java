/*
 * Checks that the B-tree sorted set and the simple sorted set agree on the floor of every probe
 * over the same shuffled values with repeats. It also checks how the B-tree's double iterator
 * moves past its last element, and the simple sequence-time table's lookups by sequence range and
 * by time.
 */
package com.cydanex.utils;

import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.simple.SeqTimeDataTableSimple;
import com.cydanex.utils.sortedset.ISortedSet;
import com.cydanex.utils.sortedset.SortedSetSimple;
import com.cydanex.utils.sortedset.btree.SortedSetBTree;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * J10: the sorted sets and the simple sequence table.
 */
public class SortedTablesTest {

    /**
     * Natural Integer order.
     */
    private static final Comparator<Integer> order = new Comparator<Integer>() {
        @Override
        public int compare(Integer a, Integer b) {
            return a.compareTo(b);
        }
    };

    @Test
    public void bTreeAndSimpleSetAgreeOnFloor() {
        ISortedSet<Integer> simple = new SortedSetSimple<Integer>(order);
        ISortedSet<Integer> btree = new SortedSetBTree<Integer>(order);
        List<Integer> values = new ArrayList<Integer>();
        // 700 multiples of 3, from 0 to 2097.
        for (int i = 0; i < 700; i++) values.add(3 * i);
        values.addAll(values.subList(0, 50)); // repeats are ignored
        // A fixed seed keeps the insertion order the same on every run.
        Collections.shuffle(values, new Random(7));
        for (Integer v : values) {
            simple.add(v);
            btree.add(v);
        }
        for (int probe = -2; probe < 2105; probe++) {
            // The floor is the largest multiple of 3 not above the probe, capped at 2097. For
            // example, probe 7 gives 6 and probe 2104 gives 2097, while negative probes have no
            // floor and get() returns null.
            Integer expected = probe < 0 ? null : Math.min(probe / 3 * 3, 2097);
            assertEquals(expected, simple.getFloor(probe).get());
            assertEquals(expected, btree.getFloor(probe).get());
        }
        // Iteration crosses leaves in order and wraps through the head.
        com.cydanex.utils.sortedset.IDoubleIterator<Integer> it = btree.getFloor(600);
        it.next();
        assertEquals(Integer.valueOf(603), it.get());
        // The floor of 5000 is 2097. One next steps past the end, where get() is null, and another
        // wraps around to the smallest value, 0.
        it = btree.getFloor(5000);
        it.next();
        assertNull(it.get());
        it.next();
        assertEquals(Integer.valueOf(0), it.get());
    }

    @Test
    public void simpleTableFindsBySequenceAndTime() {
        SeqTimeDataTableSimple table = new SeqTimeDataTableSimple();
        // Inserted out of order, with time = seq × 100.
        for (int seq : new int[] { 5, 1, 3, 4, 2 }) table.insert(new DataItem(seq, seq * 100L, null));
        table.insert(new DataItem(3, 999L, null)); // first one wins
        // Sequences 2..5 are present, but the limit of 2 returns only the first two, in sequence
        // order.
        List<DataItem> found = table.find(2, 5, 2);
        assertEquals(2, found.size());
        assertEquals(2, found.get(0).getSequence());
        assertEquals(3, found.get(1).getSequence());
        // The first item with sequence 3, at time 300, was kept.
        assertEquals(300L, table.find(3, 3, 10).get(0).getTime());
        assertNull(table.find(6, 9, 10));
        // At time 250, the first item not before it is sequence 3 at 300 and the last not after it
        // is sequence 2 at 200. 501 lies past the last time and 99 before the first, so both give
        // null.
        assertEquals(3, table.findFirstNotBefore(250).getSequence());
        assertEquals(2, table.findLastNotAfter(250).getSequence());
        assertNull(table.findFirstNotBefore(501));
        assertNull(table.findLastNotAfter(99));
    }
}
