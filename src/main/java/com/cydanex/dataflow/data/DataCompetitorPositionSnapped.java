/*
 * Extends the raw competitor position with a double offset. The offset is appended after the raw
 * body when writing and read back after it when decoding.
 */
package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DataCompetitorPositionSnapped
        extends DataCompetitorPositionRaw {
    private final double offset;

    public DataCompetitorPositionSnapped(long sequence, long time,
                                         UUID competitor_id, PositionCompressed position, double offset) {
        super(sequence, time, competitor_id, position);
        this.offset = offset;
    }

    protected DataCompetitorPositionSnapped(long sequence, long time, ByteBuffer b) {
        super(sequence, time, b);
        // Runs after the superclass has consumed the id and position, matching this_to_buffer,
        // which writes the offset last.
        offset = b.getDouble();
    }

    public DataCompetitorPositionSnapped(DataSequenceTimeBytes data) {
        this(data.getSequence(), data.getTime(), ByteBuffer.wrap(data.getBytes()));
    }

    @Override
    public int id() {
        return DataTypes.CompetitorPositionSnapped;
    }

    @Override
    protected int this_size() {
        // The 8 bytes of the double are added to the raw body size.
        return 8 + super.this_size();
    }

    @Override
    public void this_to_buffer(ByteBuffer b) {
        super.this_to_buffer(b);
        b.putDouble(offset);
    }

    public double getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "CompetitorPositionSnapped " + formatData() + ", offset " + offset;
    }

    @Override
    public boolean equals(Object other) {
        // Requires the raw fields to match and the offsets to be exactly equal as doubles.
        return other instanceof DataCompetitorPositionSnapped &&
                super.equals(other) &&
                offset == ((DataCompetitorPositionSnapped) other).offset;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
