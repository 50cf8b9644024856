/*
 * Latest-value record for a message. The kind and device id are packed into the identifier UUID as
 * its high and low halves. The body is a 4-byte text length, then the text bytes, then a blob that
 * fills the rest. The public DataLatestBytes constructor decodes that layout from a generic
 * payload.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class DataLatestMessage extends IDataLatest {
    private final String text;
    private final byte[] blob;

    public DataLatestMessage(int kind, long deviceId, long timestamp, String text, byte[] blob) {
        // The kind is widened into the high half, and getKind narrows it back, so kind 3 with
        // device 42 gives UUID(3, 42) and getKind returns 3.
        super(new UUID(kind, deviceId), timestamp);
        this.text = text;
        this.blob = blob;
    }

    private DataLatestMessage(UUID id, long timestamp, ByteBuffer b, int size) {
        super(id, timestamp);
        // The length prefix decides where the text ends, and the blob takes the remainder. A
        // 20-byte payload with length 6 leaves a 10-byte blob.
        int len = b.getInt();
        this.text = Helpers.getString(b, len);
        this.blob = Helpers.getBytes(b, size - 4 - len);
    }

    private DataLatestMessage(UUID id, long timestamp, byte[] bytes) {
        this(id, timestamp, ByteBuffer.wrap(bytes), bytes.length);
    }

    public DataLatestMessage(DataLatestBytes data) {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

    public int getKind() {
        return (int) super.getIdentifier().getMostSignificantBits();
    }

    public long getDeviceId() {
        return super.getIdentifier().getLeastSignificantBits();
    }

    public String getText() {
        return text;
    }

    public byte[] getBlob() {
        return blob;
    }

    @Override
    protected int this_size() {
        // the text is stored as its encoded bytes, which may be longer than its char count
        return 4
                + (text == null ? 0 : text.getBytes().length)
                + (blob == null ? 0 : blob.length);
    }

    @Override
    protected void this_to_buffer(ByteBuffer b) {
        // The length written is that of the encoded bytes, matching this_size. Null text writes 0
        // and no text bytes, and a null blob writes nothing.
        b.putInt(text == null ? 0 : text.getBytes().length);
        if (text != null)
            b.put(text.getBytes());
        if (blob != null)
            b.put(blob);
    }

    @Override
    public int id() {
        return DataTypes.LatestMessage;
    }

    @Override
    public String toString() {
        return super.toString() +
                ", '" + text + "'" +
                ", blob " + (blob == null ? null : (blob.length + " bytes"));
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof DataLatestMessage)) {
            return false;
        } else {
            DataLatestMessage that = (DataLatestMessage) other;
            // Arrays.equals treats two null blobs as equal.
            return super.equals(that) &&
                    Comparators.equalObjects(text, that.text) &&
                    Arrays.equals(blob, that.blob);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
