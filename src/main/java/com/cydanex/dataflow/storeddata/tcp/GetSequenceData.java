/*
 * Request for stored data within a set of sequence-number intervals, capped at a maximum count.
 * After the descriptor, the wire body is a 4-byte count followed by one 8-byte start/end pair per
 * interval. The decode constructor infers the number of pairs from the record size and clamps the
 * count to a limit given by the receiver.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.IntInterval;
import com.cydanex.utils.IntIntervals;

import java.nio.ByteBuffer;

public class GetSequenceData extends GetBase<SequenceDataResult>{
	private final IntIntervals intervals;
	private final int maxCount;
	public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int maxCount) {
		super(descriptor);
		this.maxCount = maxCount;
		this.intervals = intervals;
	}
	public GetSequenceData(RecordInfo header, ByteBuffer buf, int limit) {
		super(header,buf);
		// The client's count is capped, e.g. 5000 with a limit of 1024 becomes 1024.
		maxCount = Math.min(buf.getInt(), limit);
		// The record size minus the descriptor and the 4-byte count gives the pair bytes: with two
		// intervals the body is 20 bytes, so (20 - 4) / 8 = 2 pairs are read.
		intervals = readSequenceIntervals(buf, (header.getRecordSize() - sizeBase - 4) / 8);
	}
	static IntIntervals readSequenceIntervals(ByteBuffer buf, int count) {
		IntIntervals si = IntIntervals.empty;
		while (count-- > 0) {
			int start = buf.getInt();
			int end = buf.getInt();
			// Pairs are merged by union, so the result is their combined set rather than a list of
			// the pairs as sent.
			si = IntIntervals.union(si, new IntIntervals(start, end));
		}
		return si;
	}
	static void writeSequenceIntervals(ByteBuffer buf, IntIntervals intervals) {
		// Writes the head interval's first and last, then rebinds the local variable to what
		// remains, until nothing is left.
		while (!intervals.isEmpty()) {
			IntInterval s = intervals.peekHead();
			buf.putInt(s.getFirst());
			buf.putInt(s.getLast());
			intervals = IntIntervals.subtract(intervals, new IntIntervals(s));
		}
	}
	public IntIntervals getIntervals() {return intervals;}
	public int getMaxCount() {return maxCount;}
	@Override public void setError() {
		setAndNotify(new SequenceDataResult(StoredDataResult.Code.Error));
	}
	@Override public int thisId() {
		return StoredDataProviderTCP.idGetSequenceData;
	}
	@Override public int thisSize() {
		return 4 + 8 * intervals.count();
	}
	@Override public void thisToBuffer(ByteBuffer buffer) {
		buffer.putInt(maxCount);
		writeSequenceIntervals(buffer, intervals);
	}
	@Override public String toString() {
		return intervals + " max " + maxCount + " from " + getDescriptor();
	}
}
