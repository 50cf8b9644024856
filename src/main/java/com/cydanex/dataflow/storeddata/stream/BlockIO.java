package com.cydanex.dataflow.storeddata.stream;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the body of a block of a stored-data stream.
 */
public class BlockIO {

    /**
     * Bodies above this length are taken as corrupt.
     */
    public static final int maxBlockLength = 256 * 1024 * 1024;

    private BlockIO() {
    }

    /**
     * @param check true to take a body that its items do not fill exactly as corrupt
     * @return the block, or null when the body is corrupt or cut short
     */
    public static Block readBlock(DataInput in, BlockHeader header, boolean check) throws IOException {
        // The length is bounded before allocating, so a corrupt header cannot ask for an array
        // above 256 MiB (268435456 bytes) or a negative one.
        if (header.getLength() < 0 || header.getLength() > maxBlockLength)
            return null;
        byte[] bytes = new byte[header.getLength()];
        // A body cut short at the end of the stream gives null; any other IOException still
        // propagates.
        try {
            in.readFully(bytes);
        } catch (EOFException ex) {
            return null;
        }
        ByteBuffer body = ByteBuffer.wrap(bytes);
        Block block;
        try {
            switch (header.getKind()) {
            case BlockHeader.kindSequence:
                block = new SequenceDataBlock(header.getTypeDescriptor(), body);
                break;
            case BlockHeader.kindLatest:
                block = new LatestDataBlock(header.getTypeDescriptor(), body);
                break;
            // An unknown kind counts as corrupt, though its body has already been read past.
            default:
                return null;
            }
        } catch (RuntimeException ex) {
            return null;
        }
        // With check, bytes left unread after the block was built make it count as corrupt.
        return (check && body.hasRemaining()) ? null : block;
    }
}
