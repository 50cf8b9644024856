/*
 * Serializes an IData into a new array sized by data.size(); to_buffer must write exactly that
 * many bytes, or the buffer overflows or leaves trailing zeros.
 */
package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

public class DataHelper {
    public static byte[] dataToBytes(IData data) {
        byte[] bytes = new byte[data.size()];
        ByteBuffer b = ByteBuffer.wrap(bytes);
        data.to_buffer(b);
        return bytes;
    }
}
