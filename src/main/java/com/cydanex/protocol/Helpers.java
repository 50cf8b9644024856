package com.cydanex.protocol;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads and writes the protocol's fields.
 */
public class Helpers {

    private Helpers(){}

    /**
     * @return the UUID of the next 16 bytes, or null when all are zero
     */
    public static UUID getUUID(ByteBuffer buffer){
        long msb = buffer.getLong();
        long lsb = buffer.getLong();
        // All-zero bytes stand for null, matching putUUID, so a null UUID survives a round trip.
        return (msb==0 && lsb==0) ? null : new UUID(msb, lsb);
    }

    /**
     * Writes 16 bytes, all zero for null.
     */
    public static void putUUID(ByteBuffer buffer, UUID uuid){
        buffer.putLong(uuid==null ? 0 : uuid.getMostSignificantBits());
        buffer.putLong(uuid==null ? 0 : uuid.getLeastSignificantBits());
    }

    /**
     * @return the next n bytes, or null for 0
     */
    public static byte[] getBytes(ByteBuffer buffer, int n){
        // Callers that must tell 0 from absent get null here, unlike getBytesNotNull.
        return n==0 ? null : getBytesNotNull(buffer, n);
    }

    /**
     * @return the next n bytes, an empty array for 0
     */
    public static byte[] getBytesNotNull(ByteBuffer buffer, int n){
        // Checked before allocating, so a bad length from the wire throws ProtocolException
        // instead of allocating or underflowing.
        if(n<0 || n>buffer.remaining()) throw new ProtocolException("Bad length " + n + ", " + buffer.remaining() + " left");
        byte[] bytes = new byte[n];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * @return the string of the next n bytes, "" for 0; the writers use String.getBytes()
     */
    public static String getString(ByteBuffer buffer, int n){
        // Uses the platform default charset, as String.getBytes() does on the writing side; both
        // ends must share it.
        return new String(getBytesNotNull(buffer, n));
    }
}
