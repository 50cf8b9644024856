/*
 * A record pairing an event UUID with a type and an opaque payload. The header id is the type ORed
 * into 0x11000000, and the size is 16 bytes of UUID plus the payload. Decoding reads the UUID and
 * then the record size minus 16 bytes.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.GallaToProtocol;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * 
 * Description of the packet:
 * [header (id is the event type)]
 * [16 byte event id]
 * [data]
 */
public class EventWithData implements IRecord {
	
	private final int type;
	private final UUID event;
	private final byte[] bytes;
	
	/**
	 * The array is stored as given, and getBytes returns that same reference, so later changes to
	 * it alter what toBuffer writes.
	 */
	public EventWithData(UUID event, int type, byte[] bytes) {
		this.event = event;
		this.type = type;
		this.bytes = bytes;
	}
	
	public EventWithData(RecordInfo header, ByteBuffer buffer) {
		// Example: a record size of 50 reads a 16-byte UUID and then 34 payload bytes.
		this(Helpers.getUUID(buffer),  GallaToProtocol.getType(header), Helpers.getBytes(buffer, header.getRecordSize() - 16));
	}
	
	@Override
	public RecordInfo getHeader() {
		// Example: type 3 with 4 data bytes gives id 0x11000003 and size 20.
		return new RecordInfo(0x11000000 | type, 16 + bytes.length);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		Helpers.putUUID(buffer,  event);
		buffer.put(bytes);
	}
	
	public int getType() {
		return type;
	}
	
	public UUID getEvent() {
		return event;
	}
	
	public byte[] getBytes() {
		return bytes;
	}

	@Override
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof EventWithData))
            return false;

        EventWithData that = (EventWithData)other;

        return this.type == that.type 
        	&& (this.event == that.event || (this.event != null && this.event.equals(that.event)))
        	&& (this.bytes == that.bytes || (this.bytes != null && Arrays.equals(this.bytes, that.bytes)));
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 11 * hash + this.type;
        // Null-safe, matching equals, which treats two null events as equal.
        hash = 11 * hash + (this.event != null ? this.event.hashCode() : 0);
        hash = 11 * hash + Arrays.hashCode(this.bytes);
        return hash;
    }
}
