/*
 * Sequence-time record of a competitor's compressed position. The body is the competitor UUID
 * followed by the position's own encoding, and the buffer constructor reads both back in that
 * order. Other records extend it and append their own fields after this body.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DataCompetitorPositionRaw
        extends IDataSequenceTime {
    private final UUID competitor_id;
    private final PositionCompressed position;

    public DataCompetitorPositionRaw(long sequence, long time,
                                     UUID competitor_id, PositionCompressed position) {
        super(sequence, time);
        this.competitor_id = competitor_id;
        this.position = position;
    }

    protected DataCompetitorPositionRaw(long sequence, long time, ByteBuffer b) {
        super(sequence, time);
        competitor_id = Helpers.getUUID(b);
        // PositionCompressed consumes its own bytes from the buffer, leaving the position just
        // after this body for subclasses.
        position = new PositionCompressed(b);
    }

    public DataCompetitorPositionRaw(DataSequenceTimeBytes data) {
        this(data.getSequence(), data.getTime(), ByteBuffer.wrap(data.getBytes()));
    }

    public UUID getCompetitor() {
        return competitor_id;
    }

    public PositionCompressed getPosition() {
        return position;
    }

    @Override
    public int id() {
        return DataTypes.CompetitorPositionRaw;
    }

    @Override
    protected int this_size() {
        // Two 8-byte halves of the UUID plus whatever the position reports as its size.
        return 8 + 8 + position.size();
    }

    @Override
    protected void this_to_buffer(ByteBuffer b) {
        Helpers.putUUID(b, competitor_id);
        position.to_buffer(b);
    }

    public String formatData() {
        return super.toString() +
                ", comp " + competitor_id +
                ", pos " + position;
    }

    @Override
    public String toString() {
        return "CompetitorPositionRaw " + formatData();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DataCompetitorPositionRaw && super.equals(other)) {
            DataCompetitorPositionRaw that = (DataCompetitorPositionRaw) other;
            // Both the id and the compressed position must match, on top of the base sequence-time
            // equality.
            return competitor_id.equals(that.competitor_id) &&
                    position.equals(that.position);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
