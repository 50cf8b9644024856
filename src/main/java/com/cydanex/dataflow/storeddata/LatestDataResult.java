/*
 * Result of a latest-values request: a collection of entries plus a status code. updateMap merges
 * answers from several providers into one map that keeps the newest entry per identifier.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.utils.CollectionUtils;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class LatestDataResult extends StoredDataResult {
    public final Collection<DataLatestBytes> data; 

    public LatestDataResult(Collection<DataLatestBytes> data, Code code) {
        super(code);
        this.data = CollectionUtils.getNonEmptyCollection(data);
    }

    /**
     * Keeps per identifier the entry with the largest timestamp; ties keep the entry already
     * present. For example, a map entry with timestamp 5 stays against a new one at 5 and is
     * replaced by one at 7.
     */
    public static void updateMap(Map<UUID, DataLatestBytes> result, Collection<DataLatestBytes> newData) {
        for (DataLatestBytes a : newData) {
            UUID id = a.getIdentifier();
            DataLatestBytes b = result.get(id);
            if (b== null || a.getTimestamp() > b.getTimestamp())
                result.put(id, a);
        }
    }
    
    @Override
    public boolean equals(Object other) {
        return super.equals(other) 
                && other instanceof LatestDataResult 
                && data.equals(((LatestDataResult) other).data);
    }

    @Override
    public int hashCode() {
        // Combines the code-only base hash with the data hash, matching equals, which compares
        // both.
        return super.hashCode() + 3 * data.hashCode();
    }

    @Override
    public String toString() {
        if (error())
            return super.toString();
        else
            return super.toString() + " " + data.size() + " items";
    }
}
