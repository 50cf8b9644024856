/*
 * Holds an amount with a unit and converts to milliseconds by multiplying by the unit's factor;
 * compareTo goes by that millisecond value, so 1 second and 1000 milliseconds compare as 0.
 */
package com.cydanex.utils;

/**
 * An amount of time in a unit.
 */
public final class Duration implements Comparable<Duration> {

    public enum Unit {
        MILLISECONDS(1L), SECONDS(1000L), MINUTES(60000L);

        private final long millis;

        Unit(long millis){
            this.millis = millis;
        }
    }

    private final long amount;
    private final Unit unit;

    public Duration(long amount, Unit unit){
        this.amount = amount;
        this.unit = unit;
    }

    public long inMillis(){
        return amount*unit.millis;
    }

    @Override
    public int compareTo(Duration other){
        return Comparators.compareLongs(inMillis(), other.inMillis());
    }

    @Override
    public String toString(){
        return amount + " " + unit.name().toLowerCase();
    }
}
