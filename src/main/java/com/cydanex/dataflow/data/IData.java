package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

/**
 * A data record that can be written to bytes.
 */
public interface IData
{
    /**
     * @return the record's type id.
     */
    int id();

    /**
     * @return the number of bytes to_buffer writes.
     */
    int size();

    /**
     * Needs room for size() bytes, as that is what it writes.
     */
    void to_buffer(ByteBuffer buffer);
}
