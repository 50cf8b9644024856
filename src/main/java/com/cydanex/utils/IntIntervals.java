package com.cydanex.utils;

/**
 * Immutable set of ints held as closed intervals, in the canonical form of {@link LongIntervals}
 * which holds the values.
 */
public final class IntIntervals {

    /**
     * Immutable, so this one instance serves every empty result.
     */
    public static final IntIntervals empty = new IntIntervals(LongIntervals.empty);

    private final LongIntervals set;

    private IntIntervals(LongIntervals set){
        this.set = set;
    }

    /**
     * @param first lowest value, a first above last gives the empty set.
     * @param last highest value, included.
     */
    public IntIntervals(int first, int last){
        // Ints widen to longs exactly, so every int set is also a valid long set.
        this(new LongIntervals(first, last));
    }

    public IntIntervals(IntInterval interval){
        this(interval.getFirst(), interval.getLast());
    }

    public static IntIntervals union(IntIntervals a, IntIntervals b){
        return new IntIntervals(LongIntervals.union(a.set, b.set));
    }

    public static IntIntervals intersection(IntIntervals a, IntIntervals b){
        return new IntIntervals(LongIntervals.intersection(a.set, b.set));
    }

    /**
     * @return the values of a that are not in b.
     */
    public static IntIntervals subtract(IntIntervals a, IntIntervals b){
        return new IntIntervals(LongIntervals.subtract(a.set, b.set));
    }

    public boolean isEmpty(){
        return set.isEmpty();
    }

    /**
     * @return the number of intervals.
     */
    public int count(){
        return set.count();
    }

    /**
     * @return the lowest interval, or null when empty.
     */
    public IntInterval peekHead(){
        return toInt(set.peekHead());
    }

    /**
     * @return the interval holding v, or null.
     */
    public IntInterval enclosing(int v){
        return toInt(set.enclosing(v));
    }

    public boolean contains(int v){
        return set.contains(v);
    }

    /**
     * @return the number of values held.
     */
    public long totalWidth(){
        // A long, since the whole int range holds 4294967296 values, more than an int can count.
        return set.totalWidth();
    }

    /**
     * Every bound held came from an int, so the casts lose nothing; null passes through.
     */
    private static IntInterval toInt(LongInterval i){
        return i==null ? null : new IntInterval((int) i.getFirst(), (int) i.getLast());
    }

    @Override
    public boolean equals(Object o){
        // Equal sets compare equal because the long form they wrap is canonical.
        return (o instanceof IntIntervals) && set.equals(((IntIntervals) o).set);
    }

    @Override
    public int hashCode(){
        return set.hashCode();
    }

    @Override
    public String toString(){
        return set.toString();
    }
}
