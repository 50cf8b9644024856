/*
 * Passes each live message of one data type, wrapped without copying as online data, to a
 * receiver; it keeps the base class's empty stored fetch.
 */
package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataOnlineBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.nio.ByteBuffer;

public class OnlineDataController extends TypeController {

	private final IOnlineDataReceiver receiver;

	public OnlineDataController(TypeDescriptor descriptor, IOnlineDataReceiver receiver) {
		super(descriptor);
		this.receiver = receiver;
	}

	@Override
	public void liveData(byte[] bytes) {
		receiver.onlineData(new DataOnlineBytes(ByteBuffer.wrap(bytes), bytes.length));
	}
}
