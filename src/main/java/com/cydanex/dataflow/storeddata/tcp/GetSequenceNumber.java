/*
 * Request for the sequence numbers stored for one type between two times. After the descriptor,
 * its body is two 8-byte longs, from-time then to-time. Every record therefore has the fixed size
 * sizeRecord.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumber extends GetBase<SequenceNumberResult> {
	private static final int sizeLocal = 8*2;
	protected static final int sizeRecord = sizeBase + sizeLocal;
	private final long fromTime;
	private final long toTime;
	public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime) {
		super(descriptor);
		this.fromTime = fromTime;
		this.toTime = toTime;
	}
	public GetSequenceNumber(RecordInfo header, ByteBuffer buf) {
		super(header, buf);
		// The read order must match thisToBuffer: from-time first, then to-time.
		fromTime = buf.getLong();
		toTime = buf.getLong();
	}
	public long getFromTime() {
		return fromTime;
	}
	public long getToTime() {
		return toTime;
	}
	@Override public void setError() {
		setAndNotify(SequenceNumberResult.error);
	}
	@Override public int thisId() {
		return StoredDataProviderTCP.idGetSequenceNumber;
	}
	@Override public int thisSize() {
		return sizeLocal;
	}
	@Override public void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(fromTime);
		buffer.putLong(toTime);
	}
	@Override public String toString() {
		return TimeUtils.formatDate(fromTime) + " <= " + getDescriptor() + " <= " + TimeUtils.formatDate(toTime);
	}
}
