/*
 * Collects stored records whose sequence numbers fall in the requested intervals, up to limit
 * records. setInfo drops the numbers the index does not hold. process then takes matching records
 * block by block, removes what it covered from the remaining intervals and adds it to
 * resultInterval.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;
import com.cydanex.utils.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceRequest extends Request {
    private IntIntervals intervals;
    private final Collection<DataSequenceTimeBytes> resultList = new ArrayList<>();
    private IntIntervals resultInterval = IntIntervals.empty;
    private int limit;

    public SequenceRequest(TypeDescriptor descriptor, IntIntervals intervals, int limit) {
        super(descriptor);
        this.intervals = intervals;
        this.limit = limit;
    }

    @Override
    boolean process(Block b) {
        SequenceDataBlock block = (SequenceDataBlock) b;
        IntIntervals blockInt = new IntIntervals( (int) block.getFirst(),(int) block.getLast());
        IntIntervals overlap = IntIntervals.intersection(intervals, blockInt);
        if (overlap.isEmpty()) {
            return false;
        }
        List<DataSequenceTimeBytes> blockData = block.getData();
        // A block that lies wholly inside the wanted numbers and fits under the limit is taken
        // whole; otherwise records are filtered one by one.
        if ( overlap.equals(blockInt) && ( limit >= blockData.size())) {           
            resultList.addAll(blockData);
            limit -= blockData.size();
        } else {
            for (DataSequenceTimeBytes data : blockData) {
                int seq = (int) data.getSequence();
                if ( overlap.contains(seq) ) {
                    resultList.add(data);
                    // Example: wanted 5–50, limit 3, a block holding 10–19. Records 10, 11 and 12
                    // are taken, limit reaches 0, and overlap is cut to end at 12, so
                    // resultInterval and the remaining intervals reflect only what was taken.
                    if ( --limit==0 ) {
                        overlap = IntIntervals.subtract(overlap, new IntIntervals( seq+1,Integer.MAX_VALUE));
                        break;
                    }
                }
            }
        }
        resultInterval = IntIntervals.union(resultInterval, overlap);
        intervals = IntIntervals.subtract(intervals, overlap);
        return  intervals.isEmpty() || limit==0;
    }
    
    @Override
    boolean setInfo(TypeInfo info) {
        // True means none of the wanted numbers is stored, so the request finishes empty as Done.
        intervals = IntIntervals.intersection(intervals, info.getIntervals());
        return intervals.isEmpty();
    }

    @Override
    SequenceDataResult errorResult() {
        return new SequenceDataResult(StoredDataResult.Code.Error );
    }

    @Override
    SequenceDataResult finishResult() {
        // NotComplete only when the limit ran out while numbers were still wanted.
        return new SequenceDataResult(resultList, resultInterval, (limit==0 && !intervals.isEmpty() ) ?
                StoredDataResult.Code.NotComplete : StoredDataResult.Code.Done);
    }

    @Override
    public String toString() {
        return "getSequenceData "+getDescriptor() + " " + intervals + " max "+limit;
    }
    
    
}
