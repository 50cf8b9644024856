/*
 * Base of the reply records: pairs a reference number, taken from the request being answered, with
 * a result value. The header id is the subclass id combined with that number. Unlike requests, the
 * header size is the body size alone, since no descriptor is written.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public abstract class PutBase<R> implements IRecord {
	private final int refNum;
	private final R data;
	protected PutBase(int refNum, R data) {
		this.refNum = refNum; this.data = data;
	}
	protected PutBase(RecordInfo header, R data) {
		// Keeps only the reference-number bits of the received id.
		this(header.getID() & StoredDataProviderTCP.refNumMask, data);
	}
	public R getData() {
		return data;
	}
	public int getRefNum() {
		return refNum;
	}
	protected abstract int thisId();
	protected abstract int thisSize();
	protected abstract void thisToBuffer(ByteBuffer buf);
	public IRecordHeader getHeader() {return new RecordInfo(thisId() | refNum, thisSize());}
	public void toBuffer(ByteBuffer b) {thisToBuffer(b);}
	@Override public String toString() {
		return data.toString();
	}
}
