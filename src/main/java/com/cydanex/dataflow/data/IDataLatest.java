/*
 * Base class for latest-value records keyed by an identifier UUID and a timestamp. to_buffer
 * writes the identifier and the timestamp and then the subclass payload via this_to_buffer. size()
 * adds base_size to this_size(), so the two abstract methods must agree on the payload length.
 * getDataLatestBytes wraps only the payload with the same key, and subclasses decode it again
 * through their DataLatestBytes constructors.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

// latest valued data
public abstract class IDataLatest implements IData
{
    /**
     * 24 header bytes: a 16-byte UUID and an 8-byte timestamp.
     */
    protected static final int base_size = 8 + 8 + 8;

    private final UUID identifier;
    private final long timestamp;

    public IDataLatest(UUID identifier, long timestamp)
    {
        this.identifier = identifier;
        this.timestamp  = timestamp;
    }
    
    public IDataLatest(ByteBuffer buffer)
    {
        this.identifier = Helpers.getUUID(buffer);
        this.timestamp = buffer.getLong();
    }

    public long getTimestamp()
    {
        return timestamp;
    }
    
    public UUID getIdentifier()
    {
        return identifier;
    }

    protected abstract int this_size();
    
    protected abstract void this_to_buffer(ByteBuffer buffer);
    
    @Override
    public final int size()
    {
        return base_size + this_size();
    }

    @Override
    public final void to_buffer(ByteBuffer buffer)
    {
        Helpers.putUUID(buffer, identifier);
        buffer.putLong(timestamp);
        this_to_buffer(buffer);
    }
    
    public DataLatestBytes getDataLatestBytes()
    {
        // The array is sized from this_size, so a this_to_buffer that writes more bytes than that
        // overflows the wrapped buffer.
        byte[] bytes = new byte[this_size()];
        this_to_buffer(ByteBuffer.wrap(bytes));
        
        return new DataLatestBytes(identifier, timestamp, bytes);
    }
    
    @Override
    public String toString()
    {
        return "id " + identifier + ", time " + TimeUtils.formatDate(timestamp);
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof IDataLatest))
            return false;

        IDataLatest that = (IDataLatest)other;

        // Subclass equality builds on this check, and the hash below uses the same two fields.
        return this.timestamp == that.timestamp && Comparators.equalObjects(this.identifier, that.identifier);
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 47 * hash + (this.identifier != null ? this.identifier.hashCode() : 0);
        hash = 47 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        return hash;
    }
}
