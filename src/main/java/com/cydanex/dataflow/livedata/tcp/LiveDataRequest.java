/*
 * A subscribe or unsubscribe request for one TypeDescriptor, encoded as event UUID, race UUID, int
 * type and a 2-byte flag, 38 bytes in all. A descriptor with no race is sent with a null race.
 * Decoding maps a null race back to the two-argument TypeDescriptor constructor.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 
 * Description of the packet:
 * [header]
 * [UUID for event]
 * [UUID for race]
 * [int type]
 * [2 byte, non-zero means subscribe]
 * 
 */
public class LiveDataRequest implements IRecord {
	
	private final TypeDescriptor descriptor;
	private final boolean subscribe;
	
	public LiveDataRequest(TypeDescriptor descriptor, boolean subscribe) {
		this.descriptor = descriptor;
		this.subscribe = subscribe;
	}
	
	public LiveDataRequest(ByteBuffer buffer) {
		UUID event = Helpers.getUUID(buffer);
		UUID race = Helpers.getUUID(buffer);
		int type = buffer.getInt();
		// Choosing the constructor by race keeps a raceless descriptor raceless after a round trip
		// through toBuffer and back.
		descriptor = (race == null) ? new TypeDescriptor(event, type) : new TypeDescriptor(event, race, type);
		// Any non-zero short means subscribe; toBuffer writes only 1 or 0.
		subscribe = (buffer.getShort() != 0);
	}
	
	@Override
	public RecordInfo getHeader() {
		// 16 + 16 + 4 + 2 = 38 bytes. LiveDataRequestResponse reuses this size to find where its
		// own fields begin.
		return new RecordInfo(LiveDataProviderTCP.idLiveDataRequest, 16 + 16 + 4 + 2);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		Helpers.putUUID(buffer, descriptor.getEvent());
		Helpers.putUUID(buffer, descriptor.hasRace() ? descriptor.getRace() : null);
		buffer.putInt(descriptor.getType());
		buffer.putShort((short)(subscribe ? 1 : 0));
	}
	
	public TypeDescriptor getDescriptor() {
		return descriptor;
	}
	
	public boolean subscribe() {
		return subscribe;
	}

	@Override
	public String toString() {
		return (subscribe ? "Subscribe to " : "Unsubscribe from ") + descriptor;
	}
	
}
