package com.gallato.clientmodule.data.containers;

/**
 * Handed in by the application: told of each item a container stored.
 */
public interface IDataHook<O, D> {

    /**
     * No return value, so a hook cannot refuse an item.
     */
    void gotData(O obj, D data);
}
