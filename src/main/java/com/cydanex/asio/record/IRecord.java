package com.cydanex.asio.record;

import java.nio.ByteBuffer;

/**
 * A record of a wire protocol: a header and a payload.
 */
public interface IRecord {

    /**
     * Its getRecordSize must match what toBuffer writes; RecordWriter checks this.
     */
    IRecordHeader getHeader();

    /**
     * Writes the payload, exactly getHeader().getRecordSize() bytes.
     */
    void toBuffer(ByteBuffer buffer);
}
