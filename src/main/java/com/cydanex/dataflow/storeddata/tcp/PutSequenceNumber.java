/*
 * Encodes and decodes a fixed 26-byte answer holding a sequence range and its time range. The
 * fields are first and last sequence as ints, first and last time as longs, then the 2-byte result
 * code. readData and thisToBuffer must keep the same field order.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class PutSequenceNumber extends PutBase<SequenceNumberResult> {
    public PutSequenceNumber(int callbackId, SequenceNumberResult snr) {
        super(callbackId, snr);
    }

    public PutSequenceNumber(RecordInfo header, ByteBuffer buffer) {
        super(header, readData(buffer));
    }

    private static SequenceNumberResult readData(ByteBuffer buffer) {
        int fromSeq = buffer.getInt();
        int toSeq = buffer.getInt();
        long fromTime = buffer.getLong();
        long toTime = buffer.getLong();
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        // make takes the code, then the "from" sequence and time, then the "to" pair. This differs
        // from the wire order, where both sequences come before both times.
        return SequenceNumberResult.make(code,fromSeq,fromTime,toSeq,toTime);
    }

    @Override
    protected int thisId() {
        return StoredDataProviderTCP.idPutSequenceNumber;
    }

    @Override
    protected int thisSize() {
        return 4+4+8+8+2;
    }

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceNumberResult snr = getData();
        buffer.putInt(snr.sequenceInterval.getFirst());
        buffer.putInt(snr.sequenceInterval.getLast());
        buffer.putLong(snr.timeInterval.getFirst());
        buffer.putLong(snr.timeInterval.getLast());
        snr.code.toBuffer(buffer);
    }
}
