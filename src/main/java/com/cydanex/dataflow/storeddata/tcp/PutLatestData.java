/*
 * Reply carrying the newest stored data: a 2-byte result code followed by each item as a 4-byte
 * length and that many bytes. The decode side walks the record size item by item and rejects
 * lengths that overrun the record or the buffer.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutLatestData extends PutBase<LatestDataResult> {
	public PutLatestData(int refNum, LatestDataResult data) {
		super(refNum, data);
	}
	public PutLatestData(RecordInfo header, ByteBuffer buf) {
		super(header, readData(header, buf));
	}
	private static LatestDataResult readData(RecordInfo header, ByteBuffer buf) {
		StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buf);
		// Bytes left after the code. E.g. a record of size 18 holding items of 3 and 5 bytes
		// leaves 16, then 16 - 7 = 9, then 9 - 9 = 0, and the loop ends.
		int size = header.getRecordSize() - 2;
		Collection<DataLatestBytes> data = new LinkedList<DataLatestBytes>();
		int len;
		// Each item uses 4 bytes of length plus its data, which must fit in what is left of the
		// record and in the buffer.
		for (; size > 0; size -= (4 + len)) {
			len = buf.getInt();
			if (len < 0 || len > size - 4 || len > buf.remaining()) throw new ProtocolException("PutLatestData");
			data.add(new DataLatestBytes(buf, len));
		}
		// Only reached when the record is shorter than the 2-byte code, since the length check
		// keeps size from going below zero inside the loop.
		if (size < 0) throw new ProtocolException("PutLatestData");
		return new LatestDataResult(data, code);
	}
	@Override protected int thisId() {
		return StoredDataProviderTCP.idPutLatestData;
	}
	@Override protected int thisSize() {
		// Must match thisToBuffer: 2 code bytes plus 4 + size for each item.
		int s = 2;
		for (DataLatestBytes d : getData().data) {
			s += (4 + d.size());
		}
		return s;
	}
	@Override protected void thisToBuffer(ByteBuffer buf) {
		LatestDataResult ldr = getData();
		ldr.code.toBuffer(buf);
		for (DataLatestBytes d : ldr.data) {
			buf.putInt(d.size());
			d.to_buffer(buf);
		}
	}
}
