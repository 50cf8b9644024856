/*
 * Checks the set algebra of IntIntervals and LongIntervals: union merging of adjacent and
 * overlapping intervals, subtraction, intersection, empty intervals where first is greater than
 * last, and bounds at the extremes of int and long.
 */
package com.cydanex.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IntervalsTest {

    @Test
    public void unionMergesAdjacentAndOverlapping() {
        // 3 and 4 are adjacent integers, so the union is the single interval [1,6].
        IntIntervals a = IntIntervals.union(new IntIntervals(1, 3), new IntIntervals(4, 6));
        assertEquals(new IntIntervals(1, 6), a);
        assertEquals(1, a.count());
        // [5,8] overlaps [1,6] to give [1,8], while [10,12] stays apart because 9 is missing. The
        // total width of 8 + 3 = 11 counts the integers inclusively.
        IntIntervals b = IntIntervals.union(new IntIntervals(10, 12), IntIntervals.union(a, new IntIntervals(5, 8)));
        assertEquals(2, b.count());
        assertEquals(new IntInterval(1, 8), b.peekHead());
        assertEquals(new IntInterval(10, 12), b.enclosing(11));
        assertNull(b.enclosing(9));
        assertEquals(11L, b.totalWidth());
    }

    @Test
    public void subtractSplitsAndIntersectionKeepsCommonPart() {
        // Removing 4..5 splits [1,10] into [1,3] and [6,10]. Intersecting that with [4,7] leaves
        // [6,7].
        IntIntervals d = IntIntervals.subtract(new IntIntervals(1, 10), new IntIntervals(4, 5));
        assertEquals(IntIntervals.union(new IntIntervals(1, 3), new IntIntervals(6, 10)), d);
        assertTrue(IntIntervals.subtract(new IntIntervals(2, 3), new IntIntervals(1, 10)).isEmpty());
        assertEquals(new IntIntervals(6, 7), IntIntervals.intersection(d, new IntIntervals(4, 7)));
        assertTrue(IntIntervals.intersection(d, new IntIntervals(4, 5)).isEmpty());
    }

    @Test
    public void firstAboveLastIsEmpty() {
        // First above last gives an empty set, not a reversed interval.
        assertTrue(new IntIntervals(0, -1).isEmpty());
        assertEquals(IntIntervals.empty, new IntIntervals(new IntInterval(5, 4)));
        assertTrue(new LongIntervals(8, 7).isEmpty());
        // (3,2) is empty, so the union leaves (1,2) unchanged.
        assertEquals(new LongIntervals(1, 2), LongIntervals.union(new LongIntervals(1, 2), new LongIntervals(3, 2)));
    }

    @Test
    public void extremeValuesDoNotOverflow() {
        // MIN..0 and MAX-1..MAX must stay two intervals. The adjacency test at MAX must not wrap
        // around to MIN.
        IntIntervals top = IntIntervals.union(new IntIntervals(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                new IntIntervals(Integer.MIN_VALUE, 0));
        assertEquals(2, top.count());
        assertTrue(top.contains(Integer.MAX_VALUE));
        assertFalse(IntIntervals.subtract(new IntIntervals(6, Integer.MAX_VALUE), new IntIntervals(1, 5)).isEmpty());
        // 0 and 1 are adjacent, so the union covers every long.
        LongIntervals all = LongIntervals.union(new LongIntervals(Long.MIN_VALUE, 0), new LongIntervals(1, Long.MAX_VALUE));
        assertEquals(1, all.count());
        assertTrue(LongIntervals.subtract(new LongIntervals(5, 9), all).isEmpty());
        // Removing MAX from all longs leaves a tail ending at MAX - 1.
        LongIntervals hole = LongIntervals.subtract(all, new LongIntervals(Long.MAX_VALUE, Long.MAX_VALUE));
        assertEquals(Long.MAX_VALUE - 1, hole.peekTail().getLast());
        assertFalse(hole.contains(Long.MAX_VALUE));
    }
}
