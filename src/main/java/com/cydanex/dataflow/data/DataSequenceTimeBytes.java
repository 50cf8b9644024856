/*
 * Holds a sequence, a time and an undecoded payload, as read off the wire before the concrete type
 * is known. The buffer constructor lets IDataSequenceTime read the flagged header and then takes
 * the rest of size as payload. Typed classes such as DataSequenceMessage then parse getBytes().
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.ProtocolException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DataSequenceTimeBytes extends IDataSequenceTime
{
    private final byte[] bytes;

    public DataSequenceTimeBytes(long sequence, long time, byte[] bytes)
    {
        super(sequence, time);
        this.bytes = bytes;
    }

    public DataSequenceTimeBytes(ByteBuffer buffer, int size)
    {
        super(buffer);
        // The header width depends on the flags just read: 9, 13 or 17 bytes. For example, size 29
        // with both fields compressed leaves 20 payload bytes.
        int length = size - seqTimeSize();
        // A negative or over-long payload throws ProtocolException before any bytes are read.
        if ((length < 0) || (length > buffer.remaining()))
            throw new ProtocolException("DataSequenceTimeBytes");
        this.bytes = new byte[length];
        buffer.get(bytes);
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    @Override
    public int id()
    {
        return DataTypes.SequenceTimeBytes;
    }

    @Override
    public int this_size()
    {
        return bytes.length;
    }

    @Override
    public void this_to_buffer(ByteBuffer buffer)
    {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataSequenceTimeBytes))
            return false;

        DataSequenceTimeBytes that = (DataSequenceTimeBytes)other;

        return super.equals(that) && Arrays.equals(this.bytes, that.bytes);
    }

    @Override
    public int hashCode()
    {
        // Hashes on the sequence, which equal objects share.
        return super.hashCode();
    }
}
