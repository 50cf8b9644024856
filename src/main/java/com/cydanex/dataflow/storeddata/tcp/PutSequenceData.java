/*
 * Encodes and decodes an answer carrying sequence data: a 2-byte result code, a count of sequence
 * intervals, the intervals themselves, then length-prefixed data items. When decoding, the record
 * size from the header shows how many item bytes follow the intervals. Encoding writes the same
 * layout, so thisSize must always equal the bytes thisToBuffer writes.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.IntIntervals;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutSequenceData extends PutBase<SequenceDataResult> {
    public PutSequenceData(int callbackId, SequenceDataResult sdr) {
        super(callbackId, sdr);
    }

    public PutSequenceData(RecordInfo header, ByteBuffer buffer) {
        super(header, readData(header, buffer));
    }

    private static SequenceDataResult readData(RecordInfo header, ByteBuffer buffer) {
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        int count = buffer.getInt();
        // Each interval takes 8 bytes, so a count above remaining/8 cannot fit in the buffer. Such
        // counts, and negative ones, are rejected before any interval is read.
        if(count < 0 || count > buffer.remaining() / 8) throw new ProtocolException("PutLatestData");
        IntIntervals si = GetSequenceData.readSequenceIntervals(buffer, count);
        // 6 is the 2-byte code plus the 4-byte count, plus 8 bytes per interval. For example, a
        // record size of 100 with 3 intervals leaves 100 - 30 = 70 bytes of items.
        int size = header.getRecordSize() - (6+8*si.count());
        Collection<DataSequenceTimeBytes> data = new LinkedList<DataSequenceTimeBytes>();
        while(size > 0) {
            int len = buffer.getInt();
            // An item must fit after its own 4-byte length prefix in what is left of the record,
            // and also in the buffer.
            if(len < 0 || len > size - 4 || len > buffer.remaining()) throw new ProtocolException("PutLatestData");
            data.add(new DataSequenceTimeBytes(buffer,len));
            size -= (4+len);
        }
        // The loop check keeps size from going below zero, so this is reached only when the record
        // is too short to hold even the code, count and intervals.
        if(size < 0) throw new ProtocolException("PutLatestData");
        return new SequenceDataResult(data,si,code);
    }

    @Override
    protected int thisId() {
        return StoredDataProviderTCP.idPutSequenceData;
    }

    @Override
    protected int thisSize() {
        SequenceDataResult sdr = getData();
        // This mirrors the layout read in readData: code and count, then 8 bytes per interval and
        // 4 bytes plus the payload per item.
        int s = 6 + 8*sdr.intervals.count();
        for(DataSequenceTimeBytes d : sdr.data) s += 4+d.size();
        return s;
    }

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceDataResult sdr = getData();
        sdr.code.toBuffer(buffer);
        buffer.putInt(sdr.intervals.count());
        GetSequenceData.writeSequenceIntervals(buffer,sdr.intervals);
        for(DataSequenceTimeBytes d : sdr.data) {
            buffer.putInt(d.size());
            d.to_buffer(buffer);
        }
    }
}
