package com.gallato.clientmodule.data.containers;

import com.gallato.clientmodule.data.TimeObject;

/**
 * Holds the time objects of one owner, one per timestamp.
 */
public interface ITimeObjectContainer<T extends TimeObject> {

    /**
     * Makes a new empty container for each owner it is attached to.
     */
    interface Factory<C extends ITimeObjectContainer<?>> {
        /**
         * Must return a fresh instance per call; owners never share one container.
         */
        C newContainer();
    }

    /**
     * @return false when an item with the same time is already held
     */
    boolean add(T item);

    int size();

    boolean isEmpty();

    /**
     * @return the latest item at or before time, or null
     */
    T floor(long time);

    /**
     * Exact match only, while floor also accepts any earlier item.
     */
    boolean contains(long time);
}
