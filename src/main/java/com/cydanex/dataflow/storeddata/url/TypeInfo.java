/*
 * Holds the index for one data type, built from a full stream pass: the number of blocks of that
 * type, the union of the sequence ranges of its sequence data blocks, and one sequence-and-time
 * span per such block, in stream order. SequenceRequest narrows its intervals with it,
 * LatestRequest compares against the block count, and FirstLastRequest scans the spans.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;
import com.cydanex.utils.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;

// saved blocks information
public class TypeInfo  {
    public static class SeqTimeInfo {
        public final int first;
        public final int last;
        public final long earliest;
        public final long latest;
        public SeqTimeInfo(int first, int last, long earliest, long latest) {
            this.first = first;
            this.last = last;
            this.earliest = earliest;
            this.latest = latest;
        }
    }
    private int blockCount = 0; // count of all blocks
    private IntIntervals  intervals = IntIntervals.empty; // recorded sequence numbers
    private final Collection<SeqTimeInfo> seqTimeList = new ArrayList<SeqTimeInfo>();
    
    public void incBlockCount() { 
        blockCount++;
    }
    public int getBlockCount() {
        return blockCount;
    }
    
    public void addInterval(IntIntervals si) {
        intervals = IntIntervals.union(intervals, si); 
    }   
    public IntIntervals getIntervals() {
        return intervals;
    }
 
    /**
     * Returns the live list held in the field, not a copy.
     */
    public Collection<SeqTimeInfo> getSeqTimeList() {
        return seqTimeList;
    }

    /**
     * Every block raises the count, but only sequence data blocks add ranges and spans, so the
     * count and the list size can differ.
     */
    public void addBlockInfo(Block block) {
        blockCount++; // count all blocks
        if( block instanceof SequenceDataBlock ) { // include just sequence numbers
            SequenceDataBlock sdb = (SequenceDataBlock) block;
            int first =  (int) sdb.getFirst();
            int last =  (int) sdb.getLast();
            addInterval( new IntIntervals(first,last));
            seqTimeList.add( new SeqTimeInfo(first, last, sdb.getEarliest(), sdb.getLatest()));
        } 
    }
    
    
}
