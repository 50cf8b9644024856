/*
 * Base of the request records a client sends to fetch stored data. Each request holds a type
 * descriptor and a reference number, and encodes itself as a record whose id combines a subclass
 * id with that number. It also carries a one-slot queue that hands the answer to a waiting caller,
 * who blocks in get() until set(), setError() or setAndNotify() supplies a result.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class GetBase<R> implements IRecord {
	static final int sizeBase = TypeDescriptor.size;
	private final TypeDescriptor descriptor;
	/**
	 * One slot: if a second result is offered before the first is taken, setAndNotify throws.
	 */
	private final BlockingQueue<R> queue = new ArrayBlockingQueue<R>(1);
	private int refNum;
	GetBase(TypeDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	/**
	 * Reads the descriptor from the front of the body and keeps only the reference-number bits of
	 * the header id.
	 */
	GetBase(RecordInfo header, ByteBuffer buf) {
		this(new TypeDescriptor(buf));
		setRefNum(header.getID() & StoredDataProviderTCP.refNumMask);
	}
	public TypeDescriptor getDescriptor() {
		return descriptor;
	}
	public R get() {
		try {
			// Blocks until a result arrives; returns null if the waiting thread is interrupted.
			return queue.take();
		}
		catch (InterruptedException ex) {
			return null;
		}
	}
	void setAndNotify(R data) {
		if (!queue.offer(data)) throw new RuntimeException("Double addition");
	}
	public void set(PutBase<R> put) {
		setAndNotify(put.getData());
	}
	public abstract void setError();
	public final void setRefNum(int u) {refNum = u;}
	public int getRefNum() {return refNum;}
	abstract int thisId();
	abstract int thisSize();
	abstract void thisToBuffer(ByteBuffer buf);
	@Override public IRecordHeader getHeader() {
		// the reference number must fit into the low 20 bits of the record id
		if (refNum < 0 || refNum > StoredDataProviderTCP.refNumMask) {
			throw new RuntimeException("GetBase reference number");
		}
		// The size counts the descriptor plus the subclass body, e.g. sizeBase + 20 for a
		// sequence-data request with two intervals.
		return new RecordInfo(thisId() | refNum, sizeBase + thisSize());
	}
	@Override public void toBuffer(ByteBuffer buf) {
		descriptor.toBuffer(buf);
		thisToBuffer(buf);
	}
}
