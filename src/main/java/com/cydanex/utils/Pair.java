/*
 * Bundles two values fixed at creation through make and reads them back through first and second.
 */
package com.cydanex.utils;

/**
 * Immutable pair of two values, either may be null.
 */
public final class Pair<A,B> {

    private final A first;
    private final B second;

    private Pair(A first, B second){
        this.first = first;
        this.second = second;
    }

    public static <A,B> Pair<A,B> make(A first, B second){
        return new Pair<A,B>(first, second);
    }

    public A first(){
        return first;
    }

    public B second(){
        return second;
    }

    /**
     * Prints as (a,b). equals and hashCode are not overridden, so pairs compare by identity.
     */
    @Override
    public String toString(){
        return "(" + first + "," + second + ")";
    }
}
