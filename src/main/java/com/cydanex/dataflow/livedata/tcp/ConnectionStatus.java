/*
 * A live-data record carrying one flag, whether the connection to the data source is up, sent as a
 * 2-byte short after the record header. Decoding treats any non-zero short as true, while encoding
 * writes only 1 or 0, and the header declares a 2-byte payload to match.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * 
 * Description of the packet:
 * [header]
 * [2 byte connected to data source]
 * 
 */
public class ConnectionStatus implements IRecord {
	
	private final boolean connectedToDataSource;
	
	public ConnectionStatus(boolean connectedToDataSource) {
		this.connectedToDataSource = connectedToDataSource;
	}
	
	public ConnectionStatus(ByteBuffer buffer) {
		this(buffer.getShort() != 0);
	}
	
	public boolean getConnectedToDataSource() {
		return connectedToDataSource;
	}
	
	@Override
	public IRecordHeader getHeader() {
		return new RecordInfo(LiveDataProviderTCP.idConnectionStatus, 2);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.putShort((short)(connectedToDataSource ? 1 : 0));
	}
}
