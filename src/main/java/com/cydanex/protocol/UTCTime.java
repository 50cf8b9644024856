/*
 * Carries a single long as an 8-byte payload; the same record serves as the request, with time 0,
 * and as the server's answer.
 */
package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;

import java.nio.ByteBuffer;

/**
 * A time request (0) or the answering UTC time in ms: [long time].
 */
public class UTCTime implements IRecord {

    public static final int id = 0x06000000;

    private final long time;

    public UTCTime(long time){
        this.time = time;
    }

    public UTCTime(ByteBuffer buffer){
        this(buffer.getLong());
    }

    public long getTime(){
        return time;
    }

    @Override
    public RecordInfo getHeader(){
        return new RecordInfo(id, 8);
    }

    @Override
    public void toBuffer(ByteBuffer buffer){
        buffer.putLong(time);
    }
}
