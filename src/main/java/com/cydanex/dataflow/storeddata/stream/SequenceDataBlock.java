package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every stored item of the sequences first..last, ascending by sequence, and their time span.
 * Body: [long first][long last][long earliest][long latest], then per item [int length][item].
 */
public class SequenceDataBlock extends Block {

    private final long first;
    private final long last;
    private final long earliest;
    private final long latest;
    private final List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();

    /**
     * The four longs make a fixed 32-byte prefix; a shorter body throws, which readBlock turns
     * into null.
     */
    SequenceDataBlock(TypeDescriptor descriptor, ByteBuffer body) {
        super(descriptor);
        first = body.getLong();
        last = body.getLong();
        earliest = body.getLong();
        latest = body.getLong();
        // Everything after the prefix is items, each behind its int length.
        while (body.hasRemaining()) {
            data.add(new DataSequenceTimeBytes(body, body.getInt()));
        }
    }

    /**
     * @return the first sequence covered
     */
    public long getFirst() {
        return first;
    }

    /**
     * @return the last sequence covered
     */
    public long getLast() {
        return last;
    }

    public long getEarliest() {
        return earliest;
    }

    public long getLatest() {
        return latest;
    }

    public List<DataSequenceTimeBytes> getData() {
        return data;
    }
}
