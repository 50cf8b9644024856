package com.cydanex.utils;

import java.util.List;
import java.util.UUID;

/**
 * Null-safe comparison helpers.
 */
public final class Comparators {

    private Comparators(){}

    public static int compareLongs(long a, long b){
        // Avoids a - b, which overflows, e.g. Long.MIN_VALUE - 1.
        return a<b ? -1 : (a>b ? 1 : 0);
    }

    /**
     * A null UUID sorts before any other.
     */
    public static int compareUUIDs(UUID a, UUID b){
        if(a==null) return b==null ? 0 : -1;
        if(b==null) return 1;
        return a.compareTo(b);
    }

    public static boolean equalObjects(Object a, Object b){
        // Two nulls count as equal.
        return a==null ? b==null : a.equals(b);
    }

    /**
     * Elements are compared in order; null and an empty list are not equal.
     */
    public static boolean equalLists(List<?> a, List<?> b){
        if(a==null || b==null) return a==b;
        if(a.size()!=b.size()) return false;
        for(int i=0; i<a.size(); i++){
            if(!equalObjects(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    public static boolean equalsEpsilon(double a, double b, double eps){
        // Inclusive of eps; a NaN operand always gives false.
        return Math.abs(a-b)<=eps;
    }
}
