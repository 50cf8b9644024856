package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * A block of a stored-data stream: items of one type descriptor.
 */
public abstract class Block {

    /**
     * Every item of the block is of this one type.
     */
    private final TypeDescriptor descriptor;

    protected Block(TypeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }
}
