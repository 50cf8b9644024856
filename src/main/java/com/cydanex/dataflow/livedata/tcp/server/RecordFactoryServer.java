/*
 * Decodes, by header ID, the two record types a signed-in client may send: a time request and a
 * subscription request. Any other ID yields null, which ClientIO logs and ignores.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.UTCTime;

import java.nio.ByteBuffer;

public class RecordFactoryServer extends ARecordFactory {
	@Override
	public IRecord fromBuffer(final RecordInfo header, final ByteBuffer buffer) {
		switch (header.getID()) {
		/* Time request */
		case UTCTime.id:
			return new UTCTime(buffer);
		/* Subscription request */
		case LiveDataProviderTCP.idLiveDataRequest:
			return new LiveDataRequest(buffer);
		}
		return null;
	}
}
