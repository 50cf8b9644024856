/*
 * Holds time objects in a TreeSet and answers time lookups by building a probe TimeObject for a
 * timestamp and slicing the set around it. The lookups assume the set's ordering compares
 * timestamps.
 */
package com.gallato.clientmodule.data.containers;

import com.gallato.clientmodule.data.TimeObject;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implements [ITimeObjectContainer] interface, keeping its items sorted.
 */
public class TimestampContainer<T extends TimeObject> implements ITimeObjectContainer<T>, Iterable<T> {

    public static class Factory<S extends TimeObject> implements ITimeObjectContainer.Factory<TimestampContainer<S>> {

        @Override
        public TimestampContainer<S> newContainer() {
            return new TimestampContainer<S>();
        }
    }

    private final SortedSet<T> data;

    private TimestampContainer(SortedSet<T> data) {
        this.data = data;
    }

    public TimestampContainer() {
        this(new TreeSet<T>());
    }


    @Override
    public boolean add(T pos) {
        // Returns false when an item comparing equal is already present, leaving the existing one
        // in place.
        return data.add(pos);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    // Probe item used only as a bound for lookups in the sorted set
    private T makeTemporaryItem(long time) {
        return (T) new TimeObject(time);
    }


    @Override
    public T floor(long time) {
        // headSet(time + 1) holds items at or before time, so with items 10, 20 and 30, floor(20)
        // returns 20 and floor(5) returns null.
        SortedSet<T> head = data.headSet(makeTemporaryItem(time + 1));
        return head.isEmpty() ? null : head.last();
    }

    public T higher(long time) {
        // tailSet(time + 1) keeps only items strictly after time, so higher(20) returns 30 and
        // higher(30) returns null.
        SortedSet<T> tail = data.tailSet(makeTemporaryItem(time + 1));
        return tail.isEmpty() ? null : tail.first();
    }

    @Override
    public Iterator<T> iterator() {
        return data.iterator();
    }

    public T get(long time) {
        SortedSet<T> tail = data.tailSet(makeTemporaryItem(time));
        if (tail.isEmpty()) {
            return null;
        }
        T t = tail.first();
        // The first item at or after time may be later, so get(25) finds 30 and returns null.
        return (t.getTimestamp() == time) ? t : null;
    }

    @Override
    public boolean contains(long time) {
        return data.contains(makeTemporaryItem(time));
    }

}
