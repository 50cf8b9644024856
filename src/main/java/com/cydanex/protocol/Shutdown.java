/*
 * Encodes and decodes the record a server sends when it closes a connection. create() reads the
 * severity short and takes the rest of the payload, the record size minus 2, as the message.
 */
package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;

import java.nio.ByteBuffer;

/**
 * The server closes the connection: [short severity][message bytes]. The severity is the
 * client's reconnect delay in seconds.
 */
public class Shutdown implements IRecord {

    public static final int id = 0x02000000;

    private final int severity;
    private final String message;

    /**
     * @param message may be null
     */
    public Shutdown(int severity, String message){
        this.severity = severity;
        this.message = message;
    }

    public static Shutdown create(RecordInfo header, ByteBuffer buffer){
        short severity = buffer.getShort();
        // A payload of just 2 bytes gives the message "", not null; a size under 2 makes Helpers
        // throw ProtocolException.
        return new Shutdown(severity, Helpers.getString(buffer, header.getRecordSize() - 2));
    }

    public int getSeverity(){
        return severity;
    }

    public String getMessage(){
        return message;
    }

    @Override
    public RecordInfo getHeader(){
        return new RecordInfo(id, 2 + (message==null ? 0 : message.getBytes().length));
    }

    @Override
    public void toBuffer(ByteBuffer buffer){
        // The int is cut to 16 bits, so 70000 is written as 4464.
        buffer.putShort((short) severity);
        if(message!=null) buffer.put(message.getBytes());
    }

    @Override
    public String toString(){
        return "Shutdown " + severity + " " + message;
    }
}
