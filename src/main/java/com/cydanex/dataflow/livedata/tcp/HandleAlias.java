/*
 * A record binding an integer handle to the TypeDescriptor it stands for, written as a 4-byte int
 * followed by the descriptor's own encoding. The header uses a fixed id and a fixed size of 40
 * bytes.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class HandleAlias implements IRecord {
	
	private final int handle;
	private final TypeDescriptor descriptor;
	
	
	public HandleAlias(int handle, TypeDescriptor descriptor) {
		this.handle = handle;
		this.descriptor = descriptor;
	}
	
	/**
	 * Reads in the same order that toBuffer writes, handle first and then descriptor.
	 */
	public HandleAlias(ByteBuffer buffer) {
		this.handle = buffer.getInt();
		this.descriptor = new TypeDescriptor(buffer);
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(50331648, 40);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.putInt(handle);
		descriptor.toBuffer(buffer);
	}
	
	public int getHandle() {
		return handle;
	}
	
	public TypeDescriptor getTypeDescriptor() {
		return descriptor;
	}

}
