/*
 * Carries an online record's timestamp plus an opaque payload, built either directly or from a
 * buffer whose size covers the timestamp and payload together. IDataOnline writes the timestamp
 * and this_to_buffer appends the raw bytes, so size() is 8 plus the payload length.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.ProtocolException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DataOnlineBytes extends IDataOnline
{
    private final byte[] bytes;

    public DataOnlineBytes(long timestamp, byte[] bytes)
    {
        super(timestamp);
        this.bytes = bytes;
    }

    public DataOnlineBytes(ByteBuffer buffer, int size)
    {
        super(buffer);
        // The size includes the 8-byte timestamp read by the base constructor, so the payload is
        // size - base_size and must fit in what remains.
        if ((size - base_size < 0) || (size - base_size > buffer.remaining()))
            throw new ProtocolException("DataOnlineBytes");
        this.bytes = Helpers.getBytesNotNull(buffer, size - base_size);
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    @Override
    protected int this_size()
    {
        // This is the payload length only; IDataOnline.size adds the 8-byte timestamp.
        return bytes.length;
    }

    @Override
    protected void this_to_buffer(ByteBuffer buffer)
    {
        buffer.put(bytes);
    }

    @Override
    public int id()
    {
        return DataTypes.OnlineBytes;
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataOnlineBytes))
            return false;

        DataOnlineBytes that = (DataOnlineBytes)other;

        return super.equals(that) && Arrays.equals(this.bytes, that.bytes);
    }

    @Override
    public int hashCode()
    {
        // Hashes on the timestamp alone, which equal objects always share.
        return super.hashCode();
    }
}
