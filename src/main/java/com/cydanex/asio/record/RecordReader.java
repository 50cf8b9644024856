/*
 * Reads one record as two exact socket reads: a header buffer sized by the factory, then a payload
 * buffer sized by that header. Because TCPSocket.read fills only the room in its buffer, no byte
 * of the following record is consumed. Socket errors, decoding exceptions and out-of-range sizes
 * end with a null record and an error.
 */
package com.cydanex.asio.record;

import com.cydanex.asio.IHandleRead;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;

import java.nio.ByteBuffer;

/**
 * Reads exactly one record from a socket, nothing past it, so the socket can be handed on.
 */
public class RecordReader {

    /**
     * Payloads above this size are taken as a protocol error.
     */
    public static final int maxRecordSize = 64*1024*1024;

    private final TCPSocket socket;
    private final IRecordFactory factory;

    public RecordReader(TCPSocket socket, IRecordFactory factory){
        this.socket = socket;
        this.factory = factory;
    }

    public static void readOneRecord(TCPSocket socket, IRecordFactory factory, IHandleReadRecord handler){
        new RecordReader(socket, factory).read_record(handler);
    }

    public void read_record(final IHandleReadRecord handler){
        final ByteBuffer head = ByteBuffer.allocate(factory.getHeaderSize());
        socket.read(head, new IHandleRead(){
            @Override
            public void handle_read(IOError error){
                if(!error.isOK()){
                    handler.handle_read_record(null, error);
                    return;
                }
                // The read left the position at the limit; flip rewinds it so the factory decodes
                // from the first header byte.
                head.flip();
                final IRecordHeader header;
                try{
                    header = factory.readHeader(head);
                } catch(RuntimeException ex){
                    handler.handle_read_record(null, new IOError("Bad record header: " + ex));
                    return;
                }
                int size = header.getRecordSize();
                // The size is checked before allocating, because a negative size would make
                // allocate throw and the limit of 67,108,864 bytes caps memory for a bad header. A
                // size of 0 gives an empty payload whose read completes at once with OK.
                if(size<0 || size>maxRecordSize){
                    handler.handle_read_record(null, new IOError("Bad record size " + size));
                    return;
                }
                final ByteBuffer payload = ByteBuffer.allocate(size);
                socket.read(payload, new IHandleRead(){
                    @Override
                    public void handle_read(IOError error){
                        if(!error.isOK()){
                            handler.handle_read_record(null, error);
                            return;
                        }
                        payload.flip();
                        IRecord record;
                        try{
                            record = factory.readRecord(header, payload);
                        } catch(RuntimeException ex){
                            handler.handle_read_record(null, new IOError("Bad record " + header + ": " + ex));
                            return;
                        }
                        // The record is null when the factory does not know the type, and the
                        // error is still OK.
                        handler.handle_read_record(record, IOError.ok);
                    }
                });
            }
        });
    }
}
