package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The header in front of each block: [int kind][int body length][36-byte TypeDescriptor].
 */
public class BlockHeader {

    public static final int kindSequence = 1;
    public static final int kindLatest = 2;

    private final int kind;
    private final int length;
    private final TypeDescriptor descriptor;

    /**
     * @throws java.io.EOFException at the end of the stream
     */
    public BlockHeader(DataInput in) throws IOException {
        // Fields are read in stream order; a stream that ends inside the header also throws
        // EOFException from DataInput.
        kind = in.readInt();
        length = in.readInt();
        // TypeDescriptor.size is 36 bytes here, so a whole header is 4 + 4 + 36 = 44 bytes.
        byte[] bytes = new byte[TypeDescriptor.size];
        in.readFully(bytes);
        descriptor = new TypeDescriptor(ByteBuffer.wrap(bytes));
    }

    public int getKind() {
        return kind;
    }

    /**
     * @return the length of the body that follows
     */
    public int getLength() {
        return length;
    }

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }
}
