/*
 * A record pairing an EventRace with a type and an opaque data payload, used both to encode and to
 * decode. The header id is the type ORed into 0x10000000, and the declared size counts 32 bytes
 * for the EventRace plus the payload length. The decoding constructor relies on the same 32 to
 * work out how many payload bytes follow.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.GallaToProtocol;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 
 * Description of the packet:
 * [header (id is the event type)]
 * [EventRace object]
 * [data]
 */
public class EventRaceWithData implements IRecord {
	
	private final int type;
	private final EventRace event_race;
	private final byte[] bytes;
	
	public EventRaceWithData(EventRace event_race, int type, byte[] bytes) {
		this.event_race = event_race;
		this.type = type;
		this.bytes = bytes;
	}
	
	public EventRaceWithData(RecordInfo header, ByteBuffer buffer) {
		// Example: a record size of 100 reads an EventRace from the buffer and then 68 payload
		// bytes. The type comes from the header, not the body.
		this(new EventRace(buffer),  GallaToProtocol.getType(header), Helpers.getBytes(buffer, header.getRecordSize() - 32));
	}
	
	@Override
	public RecordInfo getHeader() {
		// Example: type 5 with 10 data bytes gives id 0x10000005 and size 42.
		return new RecordInfo(0x10000000 | type, 32 + bytes.length);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		event_race.to_buffer(buffer);
		buffer.put(bytes);
	}
	
	public int getType() {
		return type;
	}
	
	public EventRace getEventRace() {
		return event_race;
	}
	
	public byte[] getBytes() {
		return bytes;
	}

	@Override
    public boolean equals(Object other)
    {
        // Equal when the types match and both the event race and the payload contents are equal;
        // two null fields count as equal.
        if (other == null || !(other instanceof EventRaceWithData))
            return false;

        EventRaceWithData that = (EventRaceWithData)other;

        return this.type == that.type 
        	&& (this.event_race == that.event_race || (this.event_race != null && this.event_race.equals(that.event_race)))
        	&& (this.bytes == that.bytes || (this.bytes != null && Arrays.equals(this.bytes, that.bytes)));
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 31 * hash + this.type;
        // Needs a non-null event race. The payload is hashed by content, so equal arrays give
        // equal hashes, as equals requires.
        hash = 31 * hash + this.event_race.hashCode();
        hash = 31 * hash + Arrays.hashCode(this.bytes);
        return hash;
    }

}
