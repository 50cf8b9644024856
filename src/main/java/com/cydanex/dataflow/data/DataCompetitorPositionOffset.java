/*
 * Sequence-time record that pairs a competitor id with a position offset, which is held as a whole
 * number of centimetres. The serialized body is the competitor UUID followed by a 4-byte offset,
 * and the byte-buffer constructor reads it back in that order. The public constructor scales the
 * offset by 100 and rounds it, so getOffset returns the value at centimetre precision.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DataCompetitorPositionOffset
        extends IDataSequenceTime {
    private final UUID competitor_id;
    private final int offset_in_cm;

    public DataCompetitorPositionOffset(long sequence, long time,
                                        UUID competitor_id, double offset) {
        super(sequence, time);
        this.competitor_id = competitor_id;
        // Rounds to the nearest centimetre, so 1.237 becomes 124 and reads back as 1.24. After
        // scaling, the value must fit in an int.
        offset_in_cm = (int) Math.round(100.0 * offset);
    }

    protected DataCompetitorPositionOffset(long sequence, long time, ByteBuffer b) {
        super(sequence, time);
        competitor_id = Helpers.getUUID(b);
        // Reads the fields in the same order as this_to_buffer writes them; the buffer must be
        // positioned at the start of the body.
        offset_in_cm = b.getInt();
    }

    public DataCompetitorPositionOffset(DataSequenceTimeBytes data) {
        this(data.getSequence(), data.getTime(), ByteBuffer.wrap(data.getBytes()));
    }

    public UUID getCompetitor() {
        return competitor_id;
    }

    public double getOffset() {
        return offset_in_cm / 100.0;
    }

    @Override
    public int id() {
        return DataTypes.CompetitorPositionOffset;
    }

    @Override
    protected int this_size() {
        // Must equal the byte count this_to_buffer writes: the UUID plus the 4-byte offset.
        return 8 + 4 + 4 + 4;
    }

    @Override
    protected void this_to_buffer(ByteBuffer b) {
        Helpers.putUUID(b, competitor_id);
        b.putInt(offset_in_cm);
    }

    public String formatData() {
        return super.toString() +
                ", comp " + competitor_id +
                ", offset " + getOffset();
    }

    @Override
    public String toString() {
        return "CompetitorPositionOffset " + formatData();
    }

    @Override
    public boolean equals(Object other) {
        // Compares the centimetre integers, so two offsets that round to the same centimetre are
        // equal.
        if (other instanceof DataCompetitorPositionOffset &&
                super.equals(other)) {
            DataCompetitorPositionOffset that = (DataCompetitorPositionOffset) other;
            return competitor_id.equals(that.competitor_id) &&
                    offset_in_cm == that.offset_in_cm;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Uses only the base fields, which stays consistent with equals because equal records have
        // equal base parts.
        return super.hashCode();
    }
}
