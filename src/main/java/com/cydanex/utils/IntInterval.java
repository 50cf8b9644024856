/*
 * Immutable pair of int bounds whose equality and hash go by both ends, so empty intervals such as
 * 3..2 and 5..1 are distinct values.
 */
package com.cydanex.utils;

/**
 * Closed interval first..last of ints; first &gt; last is empty.
 */
public final class IntInterval {

    private final int first;
    private final int last;

    public IntInterval(int first, int last){
        this.first = first;
        this.last = last;
    }

    public int getFirst(){
        return first;
    }

    public int getLast(){
        return last;
    }

    public boolean isEmpty(){
        return first>last;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof IntInterval)) return false;
        IntInterval other = (IntInterval) o;
        return first==other.first && last==other.last;
    }

    @Override
    public int hashCode(){
        // For 2..5 the hash is 2*31+5 = 67; int overflow just wraps.
        return first*31 + last;
    }

    @Override
    public String toString(){
        return "[" + first + ".." + last + "]";
    }
}
