/*
 * A record that sends a payload under a numeric handle instead of a full descriptor. The handle
 * travels in the header id, ORed into 0x12000000, so the body holds only the payload and its size
 * is the array length.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * 
 * Description of the packet:
 * [header]
 * [data]
 * 
 */
public class HandleWithData implements IRecord {
	
	private final int handle;
	private final byte[] bytes;
	
	public HandleWithData(int handle, byte[] bytes) {
		this.handle = handle;
		this.bytes = bytes;
	}
	
	public HandleWithData(RecordInfo header, ByteBuffer buffer) {
		// The handle comes from the header through GallaToProtocol.getType, and the whole record
		// size is read as payload.
		this(GallaToProtocol.getType(header),  Helpers.getBytes(buffer, header.getRecordSize()));
	}
	
	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(0x12000000 | handle, bytes.length);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.put(bytes);
	}
	
	public int getHandle() {
		return handle;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
}
