/*
 * Sequence-time record of a control point's compressed position together with an integer order.
 * The body is the control point UUID, then a 4-byte order, then the position encoding. The private
 * buffer constructor reads it in that order, reached through the DataSequenceTimeBytes
 * constructor. Equality covers all three fields plus the base sequence-time fields.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DataControlPointPosition extends IDataSequenceTime {
    private final UUID controlPointId;
    private final int order;
    private final PositionCompressed position;

    public DataControlPointPosition(long sequence, long time,
                                    UUID cp_id, int order,
                                    PositionCompressed position) {
        super(sequence, time);
        this.controlPointId = cp_id;
        this.order = order;
        this.position = position;
    }

    /**
     * Expects the buffer at the start of the body; the fields are read in the same order
     * this_to_buffer writes them.
     */
    private DataControlPointPosition(long sequence, long time, ByteBuffer b) {
        super(sequence, time);
        this.controlPointId = Helpers.getUUID(b);
        this.order = b.getInt();
        this.position = new PositionCompressed(b);
    }

    public DataControlPointPosition(DataSequenceTimeBytes data) {
        this(data.getSequence(), data.getTime(), ByteBuffer.wrap(data.getBytes()));
    }

    public UUID getControlPointId() {
        return controlPointId;
    }

    public int getOrder() {
        return order;
    }

    public PositionCompressed getPosition() {
        return position;
    }

    @Override
    public int id() {
        return DataTypes.ControlPointPosition;
    }

    @Override
    protected int this_size() {
        // Sixteen bytes for the UUID halves, 4 for the order, plus the position's own size.
        return 8 + 8 + 4 + position.size();
    }

    @Override
    protected void this_to_buffer(ByteBuffer b) {
        Helpers.putUUID(b, controlPointId);
        b.putInt(order);
        position.to_buffer(b);
    }

    @Override
    public String toString() {
        return "ControlPointPosition " +
                super.toString() +
                ", CP-id " + controlPointId +
                ", order " + order +
                ", pos " + position
                ;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof DataControlPointPosition) || !super.equals(other))
            return false;
        else {
            DataControlPointPosition that = (DataControlPointPosition) other;
            // The order must match as well, so the same point and position with a different order
            // counts as a different record.
            return controlPointId.equals(that.controlPointId) &&
                    order == that.order &&
                    position.equals(that.position);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
