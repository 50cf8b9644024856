package com.cydanex.asio.record;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Encodes records, each as its header and its payload, big-endian.
 */
public class RecordWriter {

    private RecordWriter(){}

    /**
     * @return the encoded record, flipped for reading
     */
    public static ByteBuffer allocate_and_encode(IRecord record){
        return allocate_and_encode(Collections.singletonList(record));
    }

    /**
     * @return the records one after the other, flipped for reading
     */
    public static ByteBuffer allocate_and_encode(Collection<? extends IRecord> records){
        // The first pass sums the sizes so one buffer holds all records; example: headers of 8 and
        // payloads of 100 and 20 give 136.
        int size = 0;
        for(IRecord record : records){
            size += record.getHeader().getHeaderSize() + record.getHeader().getRecordSize();
        }
        // A new ByteBuffer is big-endian by default.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        for(IRecord record : records){
            IRecordHeader header = record.getHeader();
            header.toBuffer(buffer);
            int start = buffer.position();
            record.toBuffer(buffer);
            // A payload of the wrong length would misframe every record after it on the reader.
            if(buffer.position()-start!=header.getRecordSize()){
                throw new IllegalStateException("Record " + header + " wrote " + (buffer.position()-start) + " bytes");
            }
        }
        buffer.flip();
        return buffer;
    }
}
