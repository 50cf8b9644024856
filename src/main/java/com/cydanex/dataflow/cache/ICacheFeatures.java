package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Handed in by the application: which types the cache keeps.
 */
public interface ICacheFeatures {

    /**
     * @return true to keep the live data of the type
     */
    boolean liveToCacheForType(TypeDescriptor descriptor);

    /**
     * @return true to keep the stored data fetched for the type
     */
    boolean storedToCacheForType(TypeDescriptor descriptor);
}
