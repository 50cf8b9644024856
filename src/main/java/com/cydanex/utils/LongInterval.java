/*
 * Holds one closed range of longs as two fixed ends. Nothing checks that first is at most last, so
 * any pair of longs makes an interval. Equality and hashing use both ends, so two empty intervals
 * with different ends are unequal.
 */
package com.cydanex.utils;

/**
 * Closed interval first..last of longs; first &gt; last is empty.
 */
public final class LongInterval {

    private final long first;
    private final long last;

    public LongInterval(long first, long last){
        this.first = first;
        this.last = last;
    }

    public long getFirst(){
        return first;
    }

    public long getLast(){
        return last;
    }

    public boolean isEmpty(){
        return first>last;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof LongInterval)) return false;
        LongInterval other = (LongInterval) o;
        return first==other.first && last==other.last;
    }

    @Override
    public int hashCode(){
        // Mixes the two ends with 31, so [1..2] gives 33 and [2..1] gives 63.
        return Long.valueOf(first).hashCode()*31 + Long.valueOf(last).hashCode();
    }

    @Override
    public String toString(){
        return "[" + first + ".." + last + "]";
    }
}
