/*
 * Holds, for one type, the newest record per UUID identifier, taken both from live data and from
 * stored latest-data results. It flags the map as complete only after a complete stored result
 * arrives while online; a disconnect or a cleanup clears that flag. All map access takes the
 * object's monitor.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestTypeCache extends TypeCache {
  private final boolean storedToCache;
  private final Map<UUID, DataLatestBytes> map = new HashMap<>();
  /**
   * Set when the map is known to hold every identifier; getCachedLatestData then reports Done
   * instead of NotComplete.
   */
  private boolean hasTrue = false;

  public LatestTypeCache(TypeDescriptor descriptor, ILiveDataProvider liveProvider, boolean liveToCache, boolean storedToCache) {
    super(descriptor, liveProvider, liveToCache);
    this.storedToCache = storedToCache;
  }

  @Override
  public synchronized void liveDisconnected() {
    super.liveDisconnected();
    hasTrue = false;
  }

  @Override
  public void liveDataToCache(byte[] bytes) {
    // A live record replaces the entry for its identifier whatever its timestamp, unlike stored
    // records in insert.
    DataLatestBytes data = new DataLatestBytes(ByteBuffer.wrap(bytes), bytes.length);

    synchronized (this) {
      map.put(data.getIdentifier(), data);
    }
  }

  protected void insert(LatestDataResult data) {
    markDataActivity();
    if (storedToCache && !data.error()) {
      synchronized (this) {
        for (DataLatestBytes d : data.data) {
          UUID id = d.getIdentifier();

          DataLatestBytes cur = map.get(id);
          // A stored record wins only if it is strictly newer: with a current timestamp of 100, an
          // incoming record at 100 is ignored and one at 101 replaces it.
          if ((cur == null) || (d.getTimestamp() > cur.getTimestamp()))
            map.put(id, d);
        }

        // Completeness counts only for a complete result while online, because live updates keep
        // the map current after that point.
        if (online && data.done())
          hasTrue = true;
      }
    }
  }

  public synchronized LatestDataResult getCachedLatestData() {
    markDataActivity();
    return new LatestDataResult(map.values(), hasTrue ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
  }

  @Override
  public synchronized void cleanup() {
    map.clear();
    hasTrue = false;
  }

  @Override
  public synchronized String toString() {
    return "Latest   " + super.toString() + " data:" + (hasTrue ? "true" : (map.isEmpty() ? "none" : "some"));
  }
}
