package com.cydanex.dataflow.storeddata;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.StoredDataResult.Code;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chains providers and asks them in constructor order. Interval lookups merge partial answers
 * through SequenceNumberResult.update and stop at the first Done. A sequence fetch returns the
 * first answer that holds records. Latest lookups merge the newest entry per identifier until some
 * provider answers Done. Each request method bumps an atomic counter, which getRequestStatus
 * reports with every child's status.
 */
public class StoredDataProviderNested extends AbstractStoreDataProvider {
    /**
     * Separate from the base class logger, so these messages are logged under this class.
     */
    private static final Logger logger = Logger.getLogger(StoredDataProviderNested.class);
    private final List<IStoredDataProvider> providers = new ArrayList<IStoredDataProvider>();
    /**
     * Atomic so that increments from concurrent requests are not lost and a reset reads and zeroes
     * in one step.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    
    public StoredDataProviderNested(IStoredDataProvider ... providers) {
        this.providers.addAll(Arrays.asList(providers));
    }
    
    @Override
    public String getIdentifier() {
        String ret = "Nested [";
        boolean first = true;
        for (IStoredDataProvider sdp : providers) {
            if (first)
                first = false;
            else
                ret += ", ";
            ret += sdp.getIdentifier();
        }
        return ret + "]";
    }

    @Override
    public String getRequestStatus(boolean reset) {
        // The reset flag is passed on, so every child also resets its own status.
        String ret = "nested " + (reset ? requestCount.getAndSet(0) : requestCount.get()) + " [";
        boolean first = true;
        for (IStoredDataProvider sdp : providers) {
            if (first)
                first = false;
            else
                ret += ", ";
            ret += sdp.getRequestStatus(reset);
        }
        return ret + "]";
    }
    
    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor typeDescriptor, long fromTime, long toTime) {
        requestCount.incrementAndGet();
        // Starting from unknown, the first answer with a range or an error replaces it through
        // update.
        SequenceNumberResult best = SequenceNumberResult.unknown;
        for (IStoredDataProvider provider : providers) {
            logger.debug("Request from " + provider.getIdentifier() + ": " + TimeUtils.formatDate(fromTime) + " <= data <= " + TimeUtils.formatDate(toTime));
            SequenceNumberResult upd = provider.getSequenceInterval(typeDescriptor, fromTime, toTime);
            // A Done answer is final, and later providers are not asked.
            if (upd.done())
                return upd;
            best = SequenceNumberResult.update(best, upd);
        }
        return best;
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor typeDescriptor, IntIntervals neededSequenceIntervals, int fetch_limit) {
        // Returns before counting, so trivial requests do not show in the request status.
        if (neededSequenceIntervals.isEmpty() || fetch_limit <= 0 || providers.isEmpty())
            return new SequenceDataResult(Code.Done);
        
        requestCount.incrementAndGet();
        boolean someError = false;
        for (IStoredDataProvider provider : providers) {
            logger.debug("Request from " + provider.getIdentifier() + ": " + neededSequenceIntervals + " max " + fetch_limit);
            // Every provider gets the same full intervals and limit; the intervals are narrowed
            // only for the returned code.
            SequenceDataResult res = provider.getSequenceData(typeDescriptor, neededSequenceIntervals, fetch_limit);
            if (res.error()) {
                someError = true;
            } else if (!res.data.isEmpty()) {
                neededSequenceIntervals = IntIntervals.subtract(neededSequenceIntervals, res.intervals);
                // The code comes from coverage, not from the provider. For example, needing 0..99
                // and getting 0..49 yields NotComplete, so getAllSequenceData asks again for
                // 50..99.
                return new SequenceDataResult(res.data, res.intervals, neededSequenceIntervals.isEmpty() ? Code.Done : Code.NotComplete);
            }
        }
        // With no records anywhere, one failing provider turns the answer into Error; otherwise it
        // is Done with nothing.
        return new SequenceDataResult(someError ? Code.Error : Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor typeDescriptor) {
        requestCount.incrementAndGet();
        boolean someError = false;
        Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
        for (IStoredDataProvider provider : providers) {
            LatestDataResult res = provider.getLatestData(typeDescriptor);
            // A complete answer ends the search, merged into the entries gathered before it.
            if (res.done()) {
                if (map.isEmpty())
                    return res;
                LatestDataResult.updateMap(map, res.data);
                return new LatestDataResult(map.values(), Code.Done);
            }
            if (res.error())
                someError = true;
            else
                LatestDataResult.updateMap(map, res.data);
        }
        
        // Error only when something failed and nothing was found. Gathered entries, even alongside
        // failures, come back as NotComplete, and so does an empty map with no failures.
        return someError && map.isEmpty() ? 
                new LatestDataResult(null, Code.Error) : 
                new LatestDataResult(map.values(), Code.NotComplete);
    }
}
