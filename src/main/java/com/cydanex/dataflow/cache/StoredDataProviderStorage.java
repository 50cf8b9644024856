/*
 * Keeps one cache per type descriptor in a map guarded by this object's monitor. A cache is
 * created on demand when a live subscription or an inform call arrives, and a self-rescheduling
 * maintenance pass evicts inactive caches every five seconds. Stored-data queries only look up
 * existing caches and never create them, so without a cache they return a default result. Each
 * answered query increments a request counter. The live connection state is kept in the online
 * flag and pushed to every cache, including caches created later. Sequence-time caches get a
 * B-tree table that shares this storage's node manager.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;
import com.cydanex.utils.seqtimedatatable.btreememdisk.NodeManager;
import com.cydanex.utils.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderStorage extends AbstractStoreDataProvider {
    private final static Logger logger = Logger.getLogger(StoredDataProviderStorage.class);

    /**
     * Spacing between maintenance passes: each pass arms one one-shot wait of this length, which
     * then starts the next pass.
     */
    private final static Duration maintenanceInterval =
            new Duration(5, Duration.Unit.SECONDS);

    /**
     * Read and changed only while holding this object's monitor, either through synchronized
     * methods or synchronized (this) blocks.
     */
    private final Map<TypeDescriptor, TypeCache> map = new HashMap<>();
    private final IOService service;
    private final ILiveDataProvider liveProvider;
    private final ICacheFeatures features;
    private final NodeManager node_manager;
    /**
     * Counts only queries that found an existing cache; getRequestStatus(true) reads it and resets
     * it to zero in one atomic step.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    /**
     * Last live connection state, applied to each newly created cache so that it starts in step
     * with the caches already in the map.
     */
    private boolean online = false;

    public StoredDataProviderStorage(IOService service,
                                     ILiveDataProvider liveProvider,
                                     ICacheFeatures features,
                                     File cache_path,
                                     int cache_max_mem_nodes,
                                     int cache_max_node_size) {
        this.service = service;
        this.liveProvider = liveProvider;
        this.features = features;
        this.node_manager = new NodeManager(cache_path,
                cache_max_mem_nodes, cache_max_node_size);

        // Starts the maintenance chain: the first pass runs at once on the empty map and arms the
        // first timer.
        doMaintenance();
    }

    private final IHandleTimeout handleTimeout = new IHandleTimeout() {
        @Override
        public void handle_timeout(IOError error) {
            // Only a normal expiry continues the chain; a timeout delivered with an error
            // schedules nothing, so maintenance stops there.
            if (error.isOK())
                doMaintenance();
        }
    };

    private void doMaintenance() {
        synchronized (this) {
            // Walks with an explicit iterator so inactive entries can be removed during the loop
            // without a ConcurrentModificationException.
            for (Iterator<Map.Entry<TypeDescriptor, TypeCache>> p = map.entrySet().iterator(); p.hasNext(); ) {
                TypeCache cache = p.next().getValue();
                if (!cache.isActive()) {
                    // Every evicted cache gets cleanup before removal; the base TypeCache version
                    // does nothing.
                    cache.cleanup();
                    p.remove();
                }
            }
        }
        // Scheduled outside the lock; the wait fires once, so the next pass depends on
        // handleTimeout calling back into this method.
        Asio.waitFromNowOnce(service, maintenanceInterval, handleTimeout);
    }

    public String getStatusString() {
        synchronized (this) {
            // Works on a sorted copy of the keys so the output order is stable; a new Race or
            // Event header line is added whenever a descriptor's event race differs from the
            // previous one.
            List<TypeDescriptor> descriptors = new ArrayList<>(map.keySet());
            Collections.sort(descriptors);
            String st =
                    "\n| " + node_manager.statusString();

            EventRace current = null;
            for (TypeDescriptor descriptor : descriptors) {
                EventRace er = descriptor.getEventRace();
                if (!er.equals(current)) {
                    current = er;
                    st = st + (descriptor.hasRace() ? "\n| Race " : "\n| Event ") + current;
                }
                st += "\n|   " + map.get(descriptor);
            }
            return st;
        }
    }

    /**
     * Checks the type flags in a fixed order: sequence-time, then latest, then online. The first
     * match decides the cache kind. Any other type is logged and yields null, which every caller
     * treats as no cache.
     */
    private TypeCache createTypeCache(TypeDescriptor descriptor) {
        int type = descriptor.getType();
        if (DataTypes.isSequenceTimeType(type)) {
            return new SequenceTypeCache(descriptor, liveProvider,
                    new SeqTimeDataTableBTreeMemDisk(node_manager),
                    features.liveToCacheForType(descriptor),
                    features.storedToCacheForType(descriptor));
        } else if (DataTypes.isLatestType(type)) {
            return new LatestTypeCache(descriptor, liveProvider,
                    features.liveToCacheForType(descriptor),
                    features.storedToCacheForType(descriptor));
        } else if (DataTypes.isOnlineType(type)) {
            return new OnlineTypeCache(descriptor, liveProvider);
        } else {
            logger.error("Unknown data type flag: " + Integer.toHexString(type));
            return null;
        }
    }

    /**
     * Looks up the cache and, if allowed, creates and registers it under the monitor, so two
     * concurrent callers cannot both create one. A new cache learns about an existing live
     * connection before it enters the map. Returns null when the cache is absent and createNew is
     * false, or when the type is unknown.
     */
    private synchronized TypeCache getOrCreateIf(TypeDescriptor descriptor,
                                                 boolean createNew) {
        TypeCache cache = map.get(descriptor);
        if (cache == null && createNew) {
            cache = createTypeCache(descriptor);
            if (cache != null) {
                if (online) {
                    cache.liveConnected();
                }
                map.put(descriptor, cache);
            }
        }
        return cache;
    }

    /**
     * Casts only after checking the registered cache's own type, so a descriptor that maps to a
     * different cache kind gives null rather than a ClassCastException.
     */
    private SequenceTypeCache getSequenceTypeCache(TypeDescriptor descriptor,
                                                   boolean createNew) {
        TypeCache cache = getOrCreateIf(descriptor, createNew);
        return cache != null && DataTypes.isSequenceTimeType(cache.getDataDescriptor().getType()) ?
                (SequenceTypeCache) cache
                :
                null;
    }

    private LatestTypeCache getLatestTypeCache(TypeDescriptor descriptor,
                                               boolean createNew) {
        TypeCache cache = getOrCreateIf(descriptor, createNew);
        return cache != null && DataTypes.isLatestType(cache.getDataDescriptor().getType()) ?
                (LatestTypeCache) cache
                :
                null;
    }

    /**
     * Subscribing may create the cache; unsubscribing never does, so unsubscribing an unknown
     * descriptor does nothing.
     */
    public void liveSubscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
        TypeCache cache = getOrCreateIf(descriptor, true);
        if (cache != null)
            cache.liveSubscribe(listener);
    }

    public void liveUnsubscribe(TypeDescriptor descriptor) {
        TypeCache cache = getOrCreateIf(descriptor, false);
        if (cache != null)
            cache.liveUnsubscribe();
    }

    /**
     * Records the state for caches created later and passes it to every current cache while the
     * map is locked.
     */
    public synchronized void liveConnected() {
        online = true;
        for (TypeCache cache : map.values())
            cache.liveConnected();
    }

    public synchronized void liveDisconnected() {
        online = false;
        for (TypeCache cache : map.values()) {
            cache.liveDisconnected();
        }
    }

    /**
     * The inform methods push in data obtained elsewhere; they create the cache if it is missing
     * so that the data is kept.
     */
    protected void informSequenceInterval(TypeDescriptor descriptor,
                                          long fromTime, long toTime,
                                          SequenceNumberResult data) {
        SequenceTypeCache cache = getSequenceTypeCache(descriptor, true);
        if (cache != null)
            cache.informSequenceInterval(fromTime, toTime, data);
    }

    protected void informSequenceData(TypeDescriptor descriptor,
                                      SequenceDataResult data) {
        SequenceTypeCache cache = getSequenceTypeCache(descriptor, true);
        if (cache != null)
            cache.insert(data);
    }

    protected void informLatestData(TypeDescriptor descriptor,
                                    LatestDataResult data) {
        LatestTypeCache cache = getLatestTypeCache(descriptor, true);
        if (cache != null)
            cache.insert(data);
    }

    @Override
    public String getIdentifier() {
        return "Cache storage";
    }

    @Override
    public String getRequestStatus(boolean reset) {
        return "storage " + (reset ? requestCount.getAndSet(0) : requestCount.get());
    }

    /**
     * Without a cache the answer is unknown and the request is not counted.
     */
    @Override
    public SequenceNumberResult getSequenceInterval(
            TypeDescriptor descriptor,
            long fromTime, long toTime) {
        SequenceTypeCache cache = getSequenceTypeCache(descriptor, false);
        if (cache == null) {
            return SequenceNumberResult.unknown;
        } else {
            requestCount.incrementAndGet();
            SequenceNumberResult result = cache.getSequenceInterval(fromTime, toTime);
            if (result.notComplete()) {
                logger.info("Cache miss: " + TimeUtils.formatDate(fromTime) +
                        " <= " + descriptor + " <= " + TimeUtils.formatDate(toTime));
            }
            return result;
        }
    }

    @Override
    public SequenceDataResult getSequenceData(
            TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
        SequenceTypeCache cache = getSequenceTypeCache(descriptor, false);
        if (cache == null) {
            return new SequenceDataResult(StoredDataResult.Code.Done);
        } else {
            requestCount.incrementAndGet();
            SequenceDataResult result =
                    cache.getCachedSequenceDataCached(intervals, max_count);
            // A miss is logged when the cache reports done but returned fewer intervals than were
            // asked. The logged set is requested minus returned, so asking for 1–10 and getting
            // 1–6 logs 7–10.
            if (result.done() && !intervals.equals(result.intervals))
                logger.info("Cache miss: Sequence data " + descriptor +
                        " " + IntIntervals.subtract(intervals, result.intervals));
            return result;
        }
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        LatestTypeCache cache = getLatestTypeCache(descriptor, false);
        if (cache == null) {
            // With no cache this reports NotComplete with a null value, while missing sequence
            // data reports Done.
            return new LatestDataResult(null,
                    StoredDataResult.Code.NotComplete);
        } else {
            requestCount.incrementAndGet();
            LatestDataResult result = cache.getCachedLatestData();
            if (result.notComplete()) {
                logger.info("Cache miss: Latest data " + descriptor);
            }
            return result;
        }
    }
}
