/*
 * Single-point form of the sequence-number answer: one sequence int, one time long and the 2-byte
 * code, 14 bytes in all. It is tagged with the mix id rather than the range id.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class PutSequenceNumberV1 extends PutBase<SequenceNumberResult> {
    public PutSequenceNumberV1(int callbackId, SequenceNumberResult snr) {
        super(callbackId, snr);
    }

    public PutSequenceNumberV1(RecordInfo header, ByteBuffer buffer) {
        super(header, readData(buffer));
    }

    private static SequenceNumberResult readData(ByteBuffer buffer) {
        int seq = buffer.getInt();
        long time = buffer.getLong();
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        // The one sequence and time are used as both ends, so the decoded result covers a single
        // point.
        return SequenceNumberResult.make(code,seq,time,seq,time);
    }

    @Override
    protected int thisId() {
        return StoredDataProviderTCP.idPutSequenceNumberMix;
    }

    @Override
    protected int thisSize() {
        return 4 + 8 + 2;
    }

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceNumberResult snr = getData();
        // Only the first ends of the intervals go on the wire, so the last ends of a wider range
        // are dropped.
        buffer.putInt(snr.sequenceInterval.getFirst());
        buffer.putLong(snr.timeInterval.getFirst());
        snr.code.toBuffer(buffer);
    }
}
