/*
 * Request for the newest stored data of one type. Its body is the descriptor alone, so thisSize
 * adds nothing and thisToBuffer writes nothing.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class GetLatestData extends GetBase<LatestDataResult> {
	public GetLatestData(TypeDescriptor descriptor) {
		super(descriptor);
	}
	public GetLatestData(RecordInfo header, ByteBuffer buf) {
		super(header, buf);
	}
	@Override public void setError() {
		// An error answer carries no data, only the Error code.
		setAndNotify(new LatestDataResult(null, StoredDataResult.Code.Error));
	}
	@Override int thisId() {
		return StoredDataProviderTCP.idGetLatestData;
	}
	@Override int thisSize() {
		return 0;
	}
	@Override void thisToBuffer(ByteBuffer buf) {	}
	@Override public String toString() {
		return "Latest " + getDescriptor();
	}
}
