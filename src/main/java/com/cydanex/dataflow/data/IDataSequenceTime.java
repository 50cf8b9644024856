/*
 * Base class for sequenced, timed records. The constructor decides, for each value, whether
 * sequence and time fit in 4 bytes instead of 8, and records the result in a flags byte. to_buffer
 * writes the flags, then each field in its chosen width, then the subclass payload; the buffer
 * constructor reads in the same order. seqTimeSize reports the header width implied by the flags,
 * which size() and DataSequenceTimeBytes use to separate header from payload.
 */
package com.cydanex.dataflow.data;

import com.cydanex.utils.Comparators;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.Comparator;

// sequenced/timed data
public abstract class IDataSequenceTime implements IData
{
    private static final byte flagCompressableSequence = 1;
    private static final byte flagCompressableTime = 2;
    
    private final byte flags;
    private final long sequence;
    private final long time;
    
    /**
     * Orders records by sequence only; time is ignored.
     */
    public static Comparator<IDataSequenceTime> sequenceComparator = new Comparator<IDataSequenceTime>()
    {
        @Override
        public int compare(IDataSequenceTime o1, IDataSequenceTime o2)
        {
            return Comparators.compareLongs(o1.getSequence(), o2.getSequence());
        }
    };

    public IDataSequenceTime(long sequence, long time)
    {
        byte f = 0;
        // The sequence is compressible when 0 <= sequence <= 2^32 - 1, so that sequence +
        // Integer.MIN_VALUE fits in an int. For example, 5 is stored as -2147483643.
        if ((sequence >= 0) && (sequence + Integer.MIN_VALUE <= Integer.MAX_VALUE))
            f |= flagCompressableSequence;
        // Time compresses only when it is a whole number of seconds in the same unsigned 32-bit
        // range. For example, 3000 is stored as 3 + Integer.MIN_VALUE, while 3001 or any negative
        // time stays 8 bytes.
        if ((time % 1000 == 0) && (time >= 0) && (time / 1000 + Integer.MIN_VALUE <= Integer.MAX_VALUE))
            f |= flagCompressableTime;
        this.flags = f;
        this.sequence = sequence;
        this.time = time;
    }
    
    public IDataSequenceTime(ByteBuffer buffer)
    {
        this.flags = buffer.get();
        // Undoes the offset in long arithmetic: -2147483643 - Integer.MIN_VALUE gives 5 again.
        this.sequence = (this.flags & flagCompressableSequence) != 0 ? ((long)buffer.getInt() - Integer.MIN_VALUE) : buffer.getLong();
        // Multiplies the stored seconds by 1000 to restore milliseconds.
        this.time = (this.flags & flagCompressableTime) != 0 ? (((long)buffer.getInt() - Integer.MIN_VALUE) * 1000) : buffer.getLong();
    }
    
    public long getSequence()
    {
        return sequence;
    }
    
    public long getTime()
    {
        return time;
    }
    
    protected int seqTimeSize()
    {
        // One flag byte plus 4 or 8 bytes for each field: 9 when both compress, 13 when one does,
        // 17 when neither does.
        return 1 + (((flags & flagCompressableSequence) != 0) ? (Integer.SIZE / 8) : (Long.SIZE / 8)) + (((flags & flagCompressableTime) != 0) ? (Integer.SIZE / 8) : (Long.SIZE / 8));
    }

    protected abstract int this_size();
    
    protected abstract void this_to_buffer(ByteBuffer buffer);
    
    @Override
    public final int size()
    {
        return seqTimeSize() + this_size();
    }

    @Override
    public final void to_buffer(ByteBuffer buffer)
    {
        buffer.put(flags);
        if ((flags & flagCompressableSequence) != 0)
            buffer.putInt((int)(sequence + Integer.MIN_VALUE));
        else
            buffer.putLong(sequence);
        if ((flags & flagCompressableTime) != 0)
            buffer.putInt((int)(time / 1000 + Integer.MIN_VALUE));
        else
            buffer.putLong(time);
        this_to_buffer(buffer);
    }

    public final DataSequenceTimeBytes getDataSequenceTimeBytes()
    {
        // Payload only. The new object derives its flags again from sequence and time, so it
        // writes the same header.
        byte[] bytes = new byte[this_size()];
        this_to_buffer(ByteBuffer.wrap(bytes));
        
        return new DataSequenceTimeBytes(sequence, time, bytes);
    }
    
    @Override
    public String toString()
    {
        return "seq " + sequence + ", time " + TimeUtils.formatDate(time);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof IDataSequenceTime))
            return false;
        
        IDataSequenceTime that = (IDataSequenceTime)other;
        
        return this.sequence == that.sequence && this.time == that.time;
    }

    @Override
    public int hashCode()
    {
        // Uses the low 32 bits of the sequence. Equal records share the sequence, so this agrees
        // with equals.
        return (int)sequence;
    }
}
