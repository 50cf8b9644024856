/*
 * A sequenced message with a kind, a device id, a text and an optional blob. After the
 * sequence/time header come a 4-byte kind, an 8-byte device id, a 4-byte text length and the text
 * bytes, with the blob taking all remaining bytes. Decoding starts from a DataSequenceTimeBytes,
 * whose payload already excludes the header. Encoding goes through IDataSequenceTime.to_buffer,
 * which writes the header before calling this_to_buffer.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.Arrays;

// event / race / action
public class DataSequenceMessage extends IDataSequenceTime
{
    /**
     * Fixed bytes before the text: 4 for the kind, 8 for the device id and 4 for the text length.
     */
    private static final int baseSize = 16;

    private final int kind;
    private final long deviceId;
    private final String text;
    private final byte[] blob;

    public DataSequenceMessage(long sequence, long time, int kind, long deviceId, String text, byte[] blob)
    {
        super(sequence, time);
        this.kind = kind;
        this.deviceId = deviceId;
        this.text = text;
        this.blob = blob;
    }

    public DataSequenceMessage(DataSequenceTimeBytes data)
    {
        this(data.getSequence(), data.getTime(), data.getBytes());
    }

    private DataSequenceMessage(long sequence, long time, ByteBuffer buffer, int size)
    {
        super(sequence, time);
        this.kind = buffer.getInt();
        this.deviceId = buffer.getLong();
        int len = buffer.getInt();
        // Rejects a negative length, one larger than the bytes left, or one that leaves less than
        // nothing for the blob. For example, size 40 with len 20 leaves 40 - 16 - 20 = 4 blob
        // bytes.
        if ((len < 0) || (len > buffer.remaining()) || (size - baseSize - len < 0))
            throw new ProtocolException("DataSequenceMessage");
        this.text = Helpers.getString(buffer, len);
        this.blob = Helpers.getBytes(buffer, size - baseSize - len);
    }

    private DataSequenceMessage(long sequence, long time, byte[] bytes)
    {
        this(sequence, time, ByteBuffer.wrap(bytes), bytes.length);
    }
    
    public int getKind()
    {
        return kind;
    }

    public long getDeviceId()
    {
        return deviceId;
    }

    public String getText()
    {
        return text;
    }

    public byte[] getBlob()
    {
        return blob;
    }
    
    @Override
    public int id()
    {
        return DataTypes.SequenceMessage;
    }

    @Override
    public int this_size()
    {
        // The text is counted as its encoded bytes, which may be more than its characters.
        return baseSize + ((text == null) ? 0 : text.getBytes().length) + ((blob == null) ? 0 : blob.length);
    }

    @Override
    public void this_to_buffer(ByteBuffer buffer)
    {
        buffer.putInt(kind);
        buffer.putLong(deviceId);
        // A null text is encoded as length 0 with no bytes. The length written here must match the
        // bytes written next, or the blob boundary shifts when reading.
        buffer.putInt(text == null ? 0 : text.getBytes().length);
        if (text != null)
            buffer.put(text.getBytes());
        // The blob's length is not stored; on read it is whatever follows the text.
        if (blob != null)
            buffer.put(blob);
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataSequenceMessage))
            return false;

        DataSequenceMessage that = (DataSequenceMessage)other;

        // As in DataOnlineMessage, kind and device id take part in equality.
        return super.equals(that) &&
                this.kind == that.kind &&
                this.deviceId == that.deviceId &&
                Comparators.equalObjects(this.text, that.text) &&
                Arrays.equals(this.blob, that.blob);
    }

    @Override
    public int hashCode()
    {
        // Hashes on the sequence from the base class, which equal messages share.
        return super.hashCode();
    }
}
