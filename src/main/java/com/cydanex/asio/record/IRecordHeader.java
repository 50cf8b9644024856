package com.cydanex.asio.record;

import java.nio.ByteBuffer;

/**
 * The header that goes in front of each record's payload.
 */
public interface IRecordHeader {

    /**
     * @return the payload size, the header not counted
     */
    int getRecordSize();

    /**
     * RecordWriter adds this to the buffer size it allocates.
     */
    int getHeaderSize();

    void toBuffer(ByteBuffer buffer);
}
