/*
 * Decodes a latest-data block: the constructor reads length-prefixed items until the body is used
 * up, and BlockIO turns any decoding exception into null.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Latest items of one type. Body: per item [int length][item].
 */
public class LatestDataBlock extends Block {

    private final List<DataLatestBytes> data = new ArrayList<DataLatestBytes>();

    LatestDataBlock(TypeDescriptor descriptor, ByteBuffer body) {
        super(descriptor);
        while (body.hasRemaining()) {
            // getInt() runs before the constructor, so the buffer stands just past the length when
            // the item is built.
            data.add(new DataLatestBytes(body, body.getInt()));
        }
    }

    public List<DataLatestBytes> getData() {
        return data;
    }
}
