/*
 * Result of a sequence-data request: records, the sequence intervals they cover, and a status
 * code. getAllSequenceData repeats a provider request, each time asking only for the intervals not
 * yet received and with the record budget left. It gathers records and covered intervals across
 * rounds until the provider reports Done, nothing remains wanted, the budget is spent, or a round
 * brings nothing.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.IntIntervals;

import java.util.Collection;
import java.util.LinkedList;

public class SequenceDataResult extends StoredDataResult {
    public final Collection<DataSequenceTimeBytes> data;
    public final IntIntervals intervals;

    public SequenceDataResult(Code code) {
        // An error or done answer without records uses the shared empty interval set.
        this(null, IntIntervals.empty, code);
    }

    public SequenceDataResult(Collection<DataSequenceTimeBytes> data, IntIntervals intervals, Code code) {
        super(code);
        this.data = CollectionUtils.getNonEmptyCollection(data);
        this.intervals = intervals;
    }

    @Override
    public String toString() {
        if (error()) {
            return super.toString();
        } else {
            return super.toString() + " " + data.size() + " in " + intervals;
        }
    }
    
    /**
     * Receives data from provider by parts
     */
    public static SequenceDataResult getAllSequenceData(IStoredDataProvider provider, TypeDescriptor tdesc, IntIntervals wanted, int limit) {
        // Nothing wanted or no budget gives Done with no records, without calling the provider.
        if (wanted.isEmpty() || limit <= 0)
            return new SequenceDataResult(Code.Done);
        
        IntIntervals received = IntIntervals.empty;
        Collection<DataSequenceTimeBytes> data = new LinkedList<DataSequenceTimeBytes>();
        do {
            SequenceDataResult res = provider.getSequenceData(tdesc, wanted, limit);
            // Any failing round discards the records gathered in earlier rounds.
            if (res.error())
                return new SequenceDataResult(Code.Error);
            
            data.addAll(res.data);
            received = IntIntervals.union(received, res.intervals);
            // Shrinking wanted makes the next round ask only for what is still missing.
            wanted = IntIntervals.subtract(wanted, res.intervals);

            if (res.done() || wanted.isEmpty())
                return new SequenceDataResult(data, received, Code.Done);
            // A round with neither records nor intervals would be asked again unchanged, so the
            // fetch ends there.
            if (res.data.isEmpty() && res.intervals.isEmpty())
                break;
            // Each record counts against the budget: with limit 100 and a round of 40 records, the
            // next round asks for at most 60.
            limit -= res.data.size();
        } while (limit > 0);
        // The budget ran out, or a round brought nothing, before the wanted intervals were covered.
        return new SequenceDataResult(data, received, Code.NotComplete);
    }
}
