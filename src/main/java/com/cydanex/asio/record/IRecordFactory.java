package com.cydanex.asio.record;

import java.nio.ByteBuffer;

/**
 * Decodes the records of a protocol.
 */
public interface IRecordFactory {

    /**
     * RecordReader allocates a buffer of this size for every header.
     */
    int getHeaderSize();

    /**
     * @param buffer exactly getHeaderSize() bytes
     */
    IRecordHeader readHeader(ByteBuffer buffer);

    /**
     * @param payload exactly the header's record size
     * @return the record, or null for an unknown one
     */
    IRecord readRecord(IRecordHeader header, ByteBuffer payload);
}
