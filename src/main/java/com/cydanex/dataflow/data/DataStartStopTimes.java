/*
 * Start and stop times with a timestamp, kept as latest-only data. The payload is two 8-byte
 * longs, start and then stop, written after the identifier and timestamp that IDataLatest writes.
 * The DataLatestBytes constructor rebuilds the object by reading those two longs back in the same
 * order.
 */
package com.cydanex.dataflow.data;

import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

// all
public class DataStartStopTimes extends IDataLatest
{
    private static final UUID dummy = new UUID(0, 0);
    
    private final long start;
    private final long stop;

    public DataStartStopTimes(long timestamp, long start, long stop)
    {
        super(dummy, timestamp);
        this.start = start;
        this.stop = stop;
    }

    public DataStartStopTimes(DataLatestBytes data)
    {
        super(data.getIdentifier(), data.getTimestamp());
        // A payload shorter than 16 bytes makes getLong throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data.getBytes());
        this.start = buffer.getLong();
        this.stop = buffer.getLong();
    }

    public long getStartTime()
    {
        return start;
    }

    public long getStopTime()
    {
        return stop;
    }

    @Override
    public int id()
    {
        return DataTypes.StartStopTimes;
    }

    @Override
    protected int this_size()
    {
        // Two longs of 8 bytes each.
        return 16;
    }

    @Override
    protected void this_to_buffer(ByteBuffer buffer)
    {
        buffer.putLong(start);
        buffer.putLong(stop);
    }

    private static String timeToString(long time)
    {
        // A time of zero is shown as "unknown" rather than formatted as a date.
        return time == 0 ? "unknown" : TimeUtils.formatDate(time);
    }
    
    @Override
    public String toString()
    {
        return "start " + timeToString(getStartTime()) + ", stop " + timeToString(getStopTime()) + ", timestamp " + TimeUtils.formatDate(getTimestamp());
    }
}
