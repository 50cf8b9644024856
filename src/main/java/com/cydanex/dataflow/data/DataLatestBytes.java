/*
 * Latest-value record whose payload is an opaque byte array following the IDataLatest header. The
 * payload is written as is and counted by its length. DataLatestMessage decodes its fields from
 * this payload.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class DataLatestBytes extends IDataLatest {
    private final byte[] bytes;

    public DataLatestBytes(UUID identifier, long timestamp, byte[] bytes) {
        super(identifier, timestamp);
        this.bytes = bytes;
    }

    /**
     * The size argument covers header and payload together, so a size of base_size + 10 yields a
     * 10-byte payload.
     */
    public DataLatestBytes(ByteBuffer b, int size) {
        super(b);
        // The base header read by super(b) is subtracted; the rest is the payload.
        bytes = Helpers.getBytesNotNull(b, size - base_size);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    protected int this_size() {
        return bytes.length;
    }

    @Override
    protected void this_to_buffer(ByteBuffer b) {
        b.put(bytes);
    }

    @Override
    public int id() {
        return DataTypes.LatestBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof DataLatestBytes)) {
            return false;
        } else {
            DataLatestBytes that = (DataLatestBytes) other;
            // Payloads are compared by content through Arrays.equals, not by reference.
            return super.equals(that) && Arrays.equals(bytes, that.bytes);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
