/*
 * Result of mapping a time range to a range of sequence numbers, holding the sequence interval
 * together with the matching sample times. The shared error, unknown and empty constants use the
 * inverted interval 0..-1. make folds inverted bounds into those constants. update merges partial
 * answers from several providers by widening the sequence range to cover both, taking each end's
 * sample time from whichever answer supplied that end.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.utils.IntInterval;
import com.cydanex.utils.LongInterval;

public class SequenceNumberResult extends StoredDataResult {
    public final IntInterval sequenceInterval;
    public final LongInterval timeInterval;

    /**
     * Error, NotComplete and Done with no range; equals compares code and intervals, so these
     * equal any instance built with the same values.
     */
    public final static SequenceNumberResult error = new SequenceNumberResult(Code.Error);
    public final static SequenceNumberResult unknown = new SequenceNumberResult(Code.NotComplete);
    public final static SequenceNumberResult empty = new SequenceNumberResult(Code.Done);

    private SequenceNumberResult(Code code, IntInterval sequenceInterval, LongInterval timeInterval) {
        super(code);
        this.sequenceInterval = sequenceInterval;
        this.timeInterval = timeInterval;
    }
    private SequenceNumberResult(Code code) {
        // First greater than last marks an interval with no numbers, the same inverted shape that
        // make treats as empty.
        this(code, new IntInterval(0, -1), new LongInterval(0, -1));
    }
    /**
     * Error always maps to the shared error constant, whatever the bounds. Inverted sequence or
     * time bounds map to empty for Done and to unknown otherwise; for example, make(Done, 10, t1,
     * 5, t2) gives empty.
     */
    public static SequenceNumberResult make(Code code, int fromSequence, long fromTime, int toSequence, long toTime) {
        if (code == Code.Error)
            return error;
        if (fromSequence > toSequence || fromTime > toTime)
            return code == Code.Done ? empty : unknown;
        else 
            return new SequenceNumberResult(code, new IntInterval(fromSequence, toSequence), new LongInterval(fromTime, toTime));
    }

    
    /**
     * Precedence runs in this order: a Done current stays, a Done update wins, and errors yield to
     * any answer with a range. An empty range yields to a non-empty one. Only two NotComplete
     * ranges are merged.
     */
    public static SequenceNumberResult update(SequenceNumberResult current, SequenceNumberResult upd) {
        if (current.done())
            return current;
        if (upd.done())
            return upd;
        // An error update replaces only a NotComplete current with no range, such as the unknown
        // starting value, so a found range is never lost to a later failure.
        if (upd.error())
            return current.notComplete() && current.sequenceInterval.isEmpty() ? upd : current;
        if (current.error())
            return !upd.sequenceInterval.isEmpty() ? upd : current;
        if (current.sequenceInterval.isEmpty())
            return upd;
        if (upd.sequenceInterval.isEmpty())
            return current;

        int fromSequence = current.sequenceInterval.getFirst();
        long fromSampleTime = current.timeInterval.getFirst();

        // Each end's time follows its sequence end. For example, current 10..20 and update 5..15
        // give 5..20, with the update's first time and the current's last time.
        if (upd.sequenceInterval.getFirst() < fromSequence) {
            fromSequence = upd.sequenceInterval.getFirst();
            fromSampleTime = upd.timeInterval.getFirst();
        }

        int toSequence = current.sequenceInterval.getLast();
        long toSampleTime = current.timeInterval.getLast();

        if (upd.sequenceInterval.getLast() > toSequence) {
            toSequence = upd.sequenceInterval.getLast();
            toSampleTime = upd.timeInterval.getLast();
        }

        // When the update adds nothing beyond current, the current object is returned as is.
        if (fromSequence == current.sequenceInterval.getFirst() && toSequence == current.sequenceInterval.getLast())
            return current;
        else 
            return new SequenceNumberResult(Code.NotComplete, 
                                            new IntInterval(fromSequence, toSequence), 
                                            new LongInterval(fromSampleTime, toSampleTime));        
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SequenceNumberResult && super.equals(other)) {
            SequenceNumberResult that = (SequenceNumberResult) other;
            return this.sequenceInterval.equals(that.sequenceInterval) && this.timeInterval.equals(that.timeInterval);
        } else 
            return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + 3 * sequenceInterval.hashCode() + 7 * timeInterval.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + sequenceInterval + " " + timeInterval;
    }
    
}
