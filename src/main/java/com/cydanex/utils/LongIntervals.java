package com.cydanex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable set of longs held as closed intervals, kept sorted, disjoint and with adjacent
 * intervals merged, so equal sets have equal forms. The whole long range is usable.
 */
public final class LongIntervals {

    public static final LongIntervals empty = new LongIntervals(Collections.<LongInterval>emptyList());

    private static final Comparator<LongInterval> byFirst = new Comparator<LongInterval>() {
        @Override
        public int compare(LongInterval a, LongInterval b){
            return Comparators.compareLongs(a.getFirst(), b.getFirst());
        }
    };

    /**
     * Ascending, disjoint, never adjacent, none empty.
     */
    private final List<LongInterval> intervals;

    private LongIntervals(List<LongInterval> intervals){
        this.intervals = intervals;
    }

    /**
     * @param first lowest value, a first above last gives the empty set.
     * @param last highest value, included.
     */
    public LongIntervals(long first, long last){
        this(new LongInterval(first, last));
    }

    public LongIntervals(LongInterval interval){
        // An empty interval becomes no entry, keeping the list free of empties.
        this(interval.isEmpty() ? Collections.<LongInterval>emptyList() : Collections.singletonList(interval));
    }

    /**
     * Sorts and merges any intervals into the canonical form.
     */
    private static LongIntervals normalise(List<LongInterval> list){
        // Sorts the given list in place; every caller passes a list it made itself.
        Collections.sort(list, byFirst);
        List<LongInterval> out = new ArrayList<LongInterval>();
        LongInterval cur = null;
        for(LongInterval i : list){
            // Empties come from intersection pairs that do not overlap.
            if(i.isEmpty()) continue;
            if(cur==null){
                cur = i;
            } else if(cur.getLast()==Long.MAX_VALUE || i.getFirst()<=cur.getLast()+1){
                // An interval inside cur leaves cur unchanged.
                if(i.getLast()>cur.getLast()) cur = new LongInterval(cur.getFirst(), i.getLast());
            } else {
                out.add(cur);
                cur = i;
            }
        }
        if(cur!=null) out.add(cur);
        return new LongIntervals(out);
    }

    public static LongIntervals union(LongIntervals a, LongIntervals b){
        List<LongInterval> list = new ArrayList<LongInterval>(a.intervals);
        list.addAll(b.intervals);
        return normalise(list);
    }

    public static LongIntervals intersection(LongIntervals a, LongIntervals b){
        List<LongInterval> list = new ArrayList<LongInterval>();
        for(LongInterval i : a.intervals){
            for(LongInterval j : b.intervals){
                // Every pair is intersected; pairs that miss give an empty interval, which
                // normalise drops.
                list.add(new LongInterval(Math.max(i.getFirst(), j.getFirst()), Math.min(i.getLast(), j.getLast())));
            }
        }
        return normalise(list);
    }

    /**
     * @return the values of a that are not in b.
     */
    public static LongIntervals subtract(LongIntervals a, LongIntervals b){
        // The gaps of b over the whole long range, intersected with a.
        List<LongInterval> gaps = new ArrayList<LongInterval>();
        // Gaps start at the bottom of the range, e.g. b = [5..9] gives [MIN..4] and [10..MAX].
        long start = Long.MIN_VALUE;
        boolean open = true;
        for(LongInterval j : b.intervals){
            // A b interval starting at start gives no gap, so every gap added is nonempty.
            if(j.getFirst()>start) gaps.add(new LongInterval(start, j.getFirst()-1));
            // An interval reaching MAX_VALUE leaves no trailing gap, and last+1 would overflow.
            if(j.getLast()==Long.MAX_VALUE){
                open = false;
                break;
            }
            start = j.getLast()+1;
        }
        if(open) gaps.add(new LongInterval(start, Long.MAX_VALUE));
        return intersection(a, new LongIntervals(gaps));
    }

    public boolean isEmpty(){
        return intervals.isEmpty();
    }

    /**
     * @return the number of intervals.
     */
    public int count(){
        return intervals.size();
    }

    /**
     * @return the lowest interval, or null when empty.
     */
    public LongInterval peekHead(){
        return intervals.isEmpty() ? null : intervals.get(0);
    }

    /**
     * @return the highest interval, or null when empty.
     */
    public LongInterval peekTail(){
        return intervals.isEmpty() ? null : intervals.get(intervals.size()-1);
    }

    /**
     * @return the interval holding v, or null.
     */
    public LongInterval enclosing(long v){
        // A linear scan over the intervals.
        for(LongInterval i : intervals){
            if(i.getFirst()<=v && v<=i.getLast()) return i;
        }
        return null;
    }

    public boolean contains(long v){
        return enclosing(v)!=null;
    }

    /**
     * @return the number of values held (saturates at Long.MAX_VALUE).
     */
    public long totalWidth(){
        long total = 0;
        for(LongInterval i : intervals){
            // The width wraps to zero or below past Long.MAX_VALUE values, e.g. [MIN..MAX] gives
            // 0.
            long w = i.getLast()-i.getFirst()+1;
            if(w<=0 || total+w<0) return Long.MAX_VALUE;
            total += w;
        }
        return total;
    }

    @Override
    public boolean equals(Object o){
        return (o instanceof LongIntervals) && intervals.equals(((LongIntervals) o).intervals);
    }

    @Override
    public int hashCode(){
        return intervals.hashCode();
    }

    @Override
    public String toString(){
        // An empty set prints as {} rather than an empty string.
        return isEmpty() ? "{}" : StringUtils.merge(intervals, ",");
    }
}
