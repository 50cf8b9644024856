/*
 * Older form of the sequence-number request: one time plus a flag that asks for either the first
 * entry on or after that time or the last entry on or before it. Its body is an 8-byte time and a
 * 2-byte flag, 10 bytes in all. The record factory uses that size to tell it apart from a
 * GetSequenceNumber sent with the same id.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumberV1 extends GetBase<SequenceNumberResult> {
	private static final int sizeLocal = 8 + 2;
	/**
	 * The connection's record factory compares the incoming record size against this value to
	 * choose this class.
	 */
	protected static final int sizeRecord = sizeBase + sizeLocal;
	private final long time;
	private final boolean first;
	public GetSequenceNumberV1(TypeDescriptor descriptor, long time, boolean first) {
		super(descriptor);
		this.time = time;
		this.first = first;
	}
	public GetSequenceNumberV1(RecordInfo header, ByteBuffer buf) {
		super(header, buf);
		time = buf.getLong();
		// Any nonzero flag counts as true.
		first = buf.getShort() != 0;
	}
	public boolean requestFirst() {return first;}
	public long getTime() {return time;}
	@Override public void setError() {
		setAndNotify(SequenceNumberResult.error);
	}
	@Override public int thisId() {
		return StoredDataProviderTCP.idGetSequenceNumberMix;
	}
	@Override public int thisSize() {
		return sizeLocal;
	}
	@Override public void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(time);
		buffer.putShort((short)(first ? 1 : 0));
	}
	@Override public String toString() {
		return (first ? "First on or after" : "Last on or before") + " " + TimeUtils.formatDate(time) + " for " + getDescriptor();
	}
}
