package com.cydanex.protocol;

import com.cydanex.asio.record.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * The record header of the protocol: [int id][int payload size], big-endian.
 */
public class RecordInfo implements IRecordHeader {

    public static final int headerSize = 8;

    private final int id;
    private final int recordSize;

    /**
     * @param recordSize the payload size, the header not counted
     */
    public RecordInfo(int id, int recordSize){
        this.id = id;
        this.recordSize = recordSize;
    }

    public RecordInfo(ByteBuffer buffer){
        // Java evaluates arguments left to right, so the id is read before the size, in wire
        // order.
        this(buffer.getInt(), buffer.getInt());
    }

    public int getID(){
        return id;
    }

    @Override
    public int getRecordSize(){
        return recordSize;
    }

    @Override
    public int getHeaderSize(){
        return headerSize;
    }

    @Override
    public void toBuffer(ByteBuffer buffer){
        buffer.putInt(id);
        buffer.putInt(recordSize);
    }

    @Override
    public String toString(){
        // For example "id 0x01000000 size 20".
        return String.format("id 0x%08x size %d", id, recordSize);
    }
}
