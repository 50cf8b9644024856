package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * A record factory of the protocol: it reads the RecordInfo header, subclasses decode the payload.
 */
public abstract class ARecordFactory implements IRecordFactory {

    @Override
    public int getHeaderSize(){
        return RecordInfo.headerSize;
    }

    @Override
    public IRecordHeader readHeader(ByteBuffer buffer){
        return new RecordInfo(buffer);
    }

    @Override
    public IRecord readRecord(IRecordHeader header, ByteBuffer payload){
        // The cast relies on the header coming from readHeader above, which always builds a
        // RecordInfo.
        return fromBuffer((RecordInfo) header, payload);
    }

    /**
     * @return the record, or null for an id this factory does not know
     */
    public abstract IRecord fromBuffer(RecordInfo header, ByteBuffer buffer);
}
