/*
 * An online message holding a kind code, a device id, a text and an optional blob. They are
 * encoded as a 4-byte kind, an 8-byte device id, a 4-byte text length and the text bytes, with the
 * blob filling whatever remains. The message is decoded from the payload of a DataOnlineBytes,
 * whose timestamp is held separately. IDataOnline.getDataOnlineBytes builds such a payload from
 * this_to_buffer for the reverse trip.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DataOnlineMessage extends IDataOnline
{
    private final int kind;
    private final long deviceId;
    private final String text;
    private final byte[] blob;

    public DataOnlineMessage(long timestamp, int kind, long deviceId, String text, byte[] blob)
    {
        super(timestamp);
        this.kind = kind;
        this.deviceId = deviceId;
        this.text = text;
        this.blob = blob;
    }

    public DataOnlineMessage(DataOnlineBytes data)
    {
        this(data.getTimestamp(), data.getBytes());
    }

    private DataOnlineMessage(long timestamp, ByteBuffer buffer, int size)
    {
        super(timestamp);
        this.kind = buffer.getInt();
        this.deviceId = buffer.getLong();
        int len =buffer.getInt();
        // The 16 fixed bytes plus the text length must fit within size. For example, size 30 with
        // len 10 leaves 30 - 16 - 10 = 4 blob bytes, while a negative len or one beyond the
        // remaining bytes throws.
        if ((len < 0) || (len > buffer.remaining()) || (size - 4 - 8 - 4 - len < 0))
            throw new ProtocolException("DataOnlineMessage");
        this.text = Helpers.getString(buffer, len);
        this.blob = Helpers.getBytes(buffer, size - 4 - 8 - 4 - len);
    }

    private DataOnlineMessage(long timestamp, byte[] bytes)
    {
        this(timestamp, ByteBuffer.wrap(bytes), bytes.length);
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
    protected int this_size()
    {
        // The text is counted as its encoded bytes, which may be more than its characters.
        return 4 + 8 + 4 + ((text == null) ? 0 : text.getBytes().length) + ((blob == null) ? 0 : blob.length);
    }

    @Override
    protected void this_to_buffer(ByteBuffer buffer)
    {
        buffer.putInt(kind);
        buffer.putLong(deviceId);
        // A null text is written as length 0 with no text bytes after it.
        buffer.putInt(text == null ? 0 : text.getBytes().length);
        if (text != null)
            buffer.put(text.getBytes());
        // The blob has no length field of its own, so the reader takes every byte left after the
        // text.
        if (blob != null)
            buffer.put(blob);
    }

    @Override
    public int id()
    {
        return DataTypes.OnlineMessage;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", '" + text + "', blob " + ((blob == null) ? null : (blob.length + " bytes"));
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataOnlineMessage))
            return false;

        DataOnlineMessage that = (DataOnlineMessage)other;

        return super.equals(that) &&
                this.kind == that.kind &&
                this.deviceId == that.deviceId &&
                Comparators.equalObjects(this.text, that.text) &&
                Arrays.equals(this.blob, that.blob);
    }

    @Override
    public int hashCode()
    {
        // Hashes on the base timestamp, which equal messages share.
        return super.hashCode();
    }
}
