/*
 * Writes test files of stored-data blocks, each made of a fixed-size header followed by a body.
 * The body is built in memory first because its length goes into the header. Callers chain
 * sequence, latest and raw in the order the blocks should appear in the file, then call close. The
 * one stream over the file is the only state these calls share. A sequence body starts with four
 * longs before its items, while a latest body holds only its items.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes stored-data block files for the tests, in the layout the README gives.
 */
public class BlockFiles {

    /**
     * Stream over the whole file. Each block and each raw run is appended to it in call order.
     */
    private final DataOutputStream out;

    /**
     * Opens the file at once, creating or truncating it. It stays open until close.
     */
    public BlockFiles(File file) throws IOException {
        out = new DataOutputStream(new FileOutputStream(file));
    }

    /**
     * The body begins with 32 bytes: first, last, earliest and latest as longs, in that order,
     * followed by the items.
     */
    public BlockFiles sequence(TypeDescriptor desc, long first, long last, long earliest, long latest,
            List<? extends IData> items) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeLong(first);
        b.writeLong(last);
        b.writeLong(earliest);
        b.writeLong(latest);
        // Passes both the buffer and its stream, so the items are appended after the four longs in
        // the same body.
        return block(BlockHeader.kindSequence, desc, body, b, items);
    }

    public BlockFiles latest(TypeDescriptor desc, List<? extends IData> items) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        return block(BlockHeader.kindLatest, desc, body, new DataOutputStream(body), items);
    }

    /**
     * Writes each item as a 4-byte length plus its bytes. It then writes a 44-byte header of kind,
     * body length, event UUID, race UUID and type, and then the body. For example, a latest block
     * with one 10-byte item has a 14-byte body and is 58 bytes in all.
     */
    private BlockFiles block(int kind, TypeDescriptor desc, ByteArrayOutputStream body, DataOutputStream b,
            List<? extends IData> items) throws IOException {
        for (IData item : items) {
            byte[] bytes = DataHelper.dataToBytes(item);
            b.writeInt(bytes.length);
            b.write(bytes);
        }
        // The body must be complete before the header is written, since the body's size is the
        // header's second field.
        out.writeInt(kind);
        out.writeInt(body.size());
        out.writeLong(desc.getEvent().getMostSignificantBits());
        out.writeLong(desc.getEvent().getLeastSignificantBits());
        // A descriptor without a race still writes 16 zero bytes, so every header keeps the same
        // length.
        out.writeLong(desc.hasRace() ? desc.getRace().getMostSignificantBits() : 0);
        out.writeLong(desc.hasRace() ? desc.getRace().getLeastSignificantBits() : 0);
        out.writeInt(desc.getType());
        body.writeTo(out);
        return this;
    }

    /** Writes raw bytes, e.g. a damaged block. */
    public BlockFiles raw(byte[] bytes) throws IOException {
        // Written as is, with no header or length.
        out.write(bytes);
        return this;
    }

    public void close() throws IOException {
        out.close();
    }
}
