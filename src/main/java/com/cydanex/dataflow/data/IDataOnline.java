/*
 * Base class for online records that carry only a timestamp. to_buffer writes the 8-byte timestamp
 * and then the subclass payload, and size() is 8 plus this_size(). getDataOnlineBytes packs only
 * the payload into a DataOnlineBytes with the same timestamp, from which a DataOnlineMessage can
 * be rebuilt.
 */
package com.cydanex.dataflow.data;

import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

public abstract class IDataOnline implements IData
{
    protected static final int base_size = 8;
    
    private final long timestamp;
    
    public IDataOnline(long timestamp)
    {
        this.timestamp = timestamp;
    }
    
    public IDataOnline(ByteBuffer buffer)
    {
        this.timestamp = buffer.getLong();
    }

    public long getTimestamp()
    {
        return timestamp;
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
        buffer.putLong(timestamp);
        this_to_buffer(buffer);
    }

    public DataOnlineBytes getDataOnlineBytes()
    {
        // Payload only; the timestamp travels as a separate field of the result.
        byte[] bytes = new byte[this_size()];
        this_to_buffer(ByteBuffer.wrap(bytes));
        
        return new DataOnlineBytes(timestamp, bytes);
    }
    
    @Override
    public String toString()
    {
        return "time " + TimeUtils.formatDate(timestamp);
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof IDataOnline))
            return false;
        
        IDataOnline that = (IDataOnline)other;
        
        // Compares only the timestamp; subclasses add their own fields on top of this check.
        return this.timestamp == that.timestamp;
    }

    @Override
    public int hashCode()
    {
        return (int)(timestamp ^ (timestamp >>> 32));
    }
}
