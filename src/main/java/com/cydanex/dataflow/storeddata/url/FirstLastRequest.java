/*
 * Resolves a time range into a pair of sequence numbers, with their times, for one data type. When
 * the index exists, setInfo takes for fromTime the nearest block start at or after it, and for
 * toTime the nearest block end at or before it. A bound that falls inside a block, or in one of
 * the edge cases below, switches that side to reading the stream, where process keeps the lowest
 * first and highest last sequence it sees. Since process never asks to stop, the request ends
 * through setInfo or an error.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;

import java.util.Collection;

public class FirstLastRequest extends Request {
    /**
     * FindBest takes values from the index, FindTrue waits for stream blocks, and FoundTrue means
     * process has set that side.
     */
    private enum State {FindBest, FindTrue, FoundTrue};
    private final long fromTime;
    private final long toTime;    
    private int resFromSeq = Integer.MAX_VALUE;
    private int resToSeq = Integer.MIN_VALUE;
    private long resFromTime = Long.MAX_VALUE;
    private long resToTime = Long.MIN_VALUE;
    private State fromState = State.FindBest;
    private State toState = State.FindBest;

    public FirstLastRequest(TypeDescriptor descriptor, long fromTime, long toTime) {
        super( descriptor);
        this.fromTime = fromTime;
        this.toTime = toTime;
    }
    
    @Override
    boolean setInfo(TypeInfo info) {
        Collection<TypeInfo.SeqTimeInfo> seqTimeList = info.getSeqTimeList();
        if (fromState == State.FindBest) {
            for (TypeInfo.SeqTimeInfo sti : seqTimeList) {
                if (sti.earliest <= fromTime && fromTime <= sti.latest
                        || (fromTime < sti.earliest && sti.first <= 0)) {
                    // direct hit 
                     fromState = State.FindTrue;
                     break;
                } 
                // Example: fromTime 250 with blocks spanning times 100–200 (sequences 10–19) and
                // 300–400 (sequences 20–29) gives resFromTime 300 and resFromSeq 20. Candidates
                // found before a direct hit are kept.
                if (fromTime <= sti.earliest && sti.earliest < resFromTime) {
                    resFromTime = sti.earliest;
                    resFromSeq = sti.first;                    
                }                
            }
        }
        if ( toState == State.FindBest ) {
            for (TypeInfo.SeqTimeInfo sti : seqTimeList) {
                if (sti.earliest <= toTime && toTime <= sti.latest
                        || toTime > sti.latest && sti.last >= Integer.MAX_VALUE) {
                    // direct hit 
                    toState = State.FindTrue;
                    break;
                }
                // Mirrors the from side: with toTime 250 and the blocks above, this yields time
                // 200 and sequence 19.
                if (resToTime < sti.latest && sti.latest <= toTime) {
                    resToTime = sti.latest;
                    resToSeq = sti.last;                    
                }
            }
        }
        // True ends the request at once. It stays open while either side is FindTrue, and a
        // request whose two sides both stayed FindBest finishes as NotComplete.
        return (fromState == State.FindBest || fromState == State.FoundTrue)
                && (toState == State.FindBest || toState == State.FoundTrue);
    }    

    @Override
    boolean process(Block block) {
        SequenceDataBlock sdb = (SequenceDataBlock) block;
        // A block moves a side to FoundTrue whenever it widens that bound, which includes the
        // first block seen after the MAX_VALUE/MIN_VALUE starting values.
        if (sdb.getFirst() < resFromSeq) {
            resFromSeq = (int) sdb.getFirst();
            resFromTime = sdb.getEarliest();
            fromState = State.FoundTrue;
        }
        if (sdb.getLast() > resToSeq) {
            resToSeq = (int) sdb.getLast();
            resToTime = sdb.getLatest();
            toState = State.FoundTrue;
        }
        return false;
    }

    @Override
    SequenceNumberResult errorResult() {
        return SequenceNumberResult.error;
    }

    @Override
    public SequenceNumberResult finishResult() {
        // The result is Done only when both bounds came from blocks that were read; otherwise the
        // index-based or initial values are returned as NotComplete.
        return SequenceNumberResult.make(
                (fromState == State.FoundTrue && toState == State.FoundTrue)
                ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete,
                resFromSeq, resFromTime, resToSeq, resToTime);
    }

    @Override
    public String toString() {
        return "getSequenceNumber "+getDescriptor();
    }
    
}
