/*
 * Holds, for one identifier and timestamp, the control points passed and the time each was passed,
 * and converts them to and from the flat payload bytes carried by DataLatestBytes. Each Entry
 * takes 24 bytes on the wire, a 16-byte UUID and then an 8-byte timestamp. this_to_buffer writes
 * the entries back to back, and the private buffer constructor reads them back in that order. The
 * public list constructor sorts the entries by time and then by control point, so the text that
 * toString joins with arrows reads in passing order.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.StringUtils;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

// action
public class DataMarksPassed extends IDataLatest
{
    /**
     * Entries are ordered by timestamp first, and the control point only breaks ties. equals is
     * defined through this ordering, so two entries are equal exactly when both fields match.
     */
    public static class Entry implements Comparable<Entry>
    {
        /**
         * Wire width of one entry: 16 UUID bytes followed by 8 timestamp bytes, the same order the
         * buffer constructor reads them.
         */
        private static final int size = 24;
        private final UUID controlPointId;
        private final long timestamp;

        public Entry(UUID controlPointId, long timestamp)
        {
            this.controlPointId = controlPointId;
            this.timestamp = timestamp;
        }

        private Entry(ByteBuffer buffer)
        {
            this.controlPointId = Helpers.getUUID(buffer);
            this.timestamp = buffer.getLong();
        }

        public UUID getControlPoint()
        {
            return controlPointId;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        @Override
        public int compareTo(Entry that)
        {
            int c = Comparators.compareLongs(this.timestamp, that.timestamp);
            if (c != 0)
                return c;

            return Comparators.compareUUIDs(this.controlPointId, that.controlPointId);
        }

        @Override
        public boolean equals(Object other)
        {
            return (other instanceof Entry) && (compareTo((Entry)other) == 0);
        }

        @Override
        public int hashCode()
        {
            // Only the timestamp feeds the hash. Entries that compare equal always share a
            // timestamp, so the hash stays consistent with equals.
            return (int)(timestamp ^ (timestamp >>> 32));
        }

        @Override
        public String toString()
        {
            return controlPointId + " @ " + TimeUtils.formatDate(timestamp);
        }
    }
    
    private final List<Entry> marks;

    public DataMarksPassed(UUID competitor_id, long timestamp, List<Entry> marks)
    {
        super(competitor_id, timestamp);
        this.marks = CollectionUtils.getNonEmptyList(marks);
        // Sorting puts the marks in time order. When two marks have the same time, their order
        // falls back to the control point UUID.
        Collections.sort(this.marks);
    }
    
    public DataMarksPassed(DataLatestBytes data)
    {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

    private DataMarksPassed(UUID competitor_id, long timestamp, ByteBuffer buffer, int size)
    {
        super(competitor_id, timestamp);

        // The payload must be a whole number of entries. For example, 72 bytes gives 3 entries,
        // while 50 bytes throws ProtocolException.
        if (size % Entry.size != 0)
            throw new ProtocolException("DataMarksPassed");
        
        int count = size / Entry.size;
        
        this.marks = new ArrayList<Entry>(count);
        
        // Entries keep the order they had in the bytes, which this_to_buffer writes from the
        // sorted list.
        while (count-- != 0)
            this.marks.add(new Entry(buffer));
    }

    private DataMarksPassed(UUID competitor_id, long timestamp, byte[] bytes)
    {
        this(competitor_id, timestamp, ByteBuffer.wrap(bytes), bytes.length);
    }

    @Override
    public int this_size()
    {
        return marks.size() * Entry.size;
    }

    public List<Entry> getMarks()
    {
        return marks;
    }

    @Override
    public void this_to_buffer(ByteBuffer buffer)
    {
        for (Entry mark : marks)
        {
            Helpers.putUUID(buffer, mark.getControlPoint());
            buffer.putLong(mark.getTimestamp());
        }
    }

    @Override
    public int id()
    {
        return DataTypes.MarksPassed;
    }
    
    @Override
    public String toString()
    {
        return "MarksPassed " + super.toString() + ": " + StringUtils.merge(marks, " -> ");
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataMarksPassed))
            return false;

        DataMarksPassed that = (DataMarksPassed)other;

        return super.equals(that) && Comparators.equalLists(this.marks, that.marks);
    }

    @Override
    public int hashCode()
    {
        // The hash comes from the base identifier and timestamp. Equal objects share both, so it
        // agrees with equals.
        return super.hashCode();
    }
}
