package com.gallato.clientmodule.data;

import com.cydanex.utils.Comparators;
import com.cydanex.utils.TimeUtils;
import com.gallato.clientmodule.details.Attachments;

/**
 * Base class for all EMAX Live Data objects that are tied to a given
 * time stamp and can be attached to other data objects.
 * <p>
 * This will probably never be directly instantiated by client code, however
 * it does provide several comparison and other capabilities that one may
 * find useful.
 */
public class TimeObject extends Attachments implements Comparable<TimeObject> {
    private final long time;


    /**
     * Constructor.
     * @param time the time stamp to associate with the object
     */
    public TimeObject(long time) {
        this.time = time;
    }


    /** Returns the time associated with the object. */
    public long getTimestamp() {
        return time;
    }


    /** Used to compare time objects for sorting. */
    public int compareTo(TimeObject that) {
        // Orders by time ascending; objects with the same time compare as 0.
        return Comparators.compareLongs(time, that.time);
    }


    /** Used to test if two time objects are equal. */
    public boolean equals(Object obj) {
        // Matches any TimeObject subclass with the same time; subclasses add their own field
        // checks on top of this.
        return obj instanceof TimeObject && time == ((TimeObject)obj).time;
    }


    /** Generates a hash code for the time object. */
    public int hashCode() {
        // Folds the high 32 bits into the low 32. For example, time 2^32 + 1 gives 1 ^ 1 = 0.
        return (int) (time ^ (time >>> 32));
    }


    /** Returns a string representation of this object. */
    public String toString() {
        return TimeUtils.formatDate(time);
    }
}
