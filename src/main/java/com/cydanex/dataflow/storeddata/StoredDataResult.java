/*
 * Base result carrying a three-way status code, Done, NotComplete or Error, with helpers to test
 * it. The code travels on the wire as a two-byte short holding the enum ordinal.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.protocol.ProtocolException;

import java.nio.ByteBuffer;

public class StoredDataResult {
    public static enum Code {
        Done, NotComplete, Error;

        /**
         * Matches the two bytes that putShort writes and getShort reads.
         */
        public static final int size = 2;

        /**
         * Maps the short by ordinal: 0 Done, 1 NotComplete, 2 Error; any other value throws
         * ProtocolException. Reordering the constants would change the wire values.
         */
        public static Code fromBuffer(ByteBuffer buffer) {
            int n = buffer.getShort();
            for (Code e : Code.values()) {
                if (n == e.ordinal())
                    return e;
            }
        
            throw new ProtocolException("StoredDataError");
        }
        public void toBuffer(ByteBuffer buffer) {
            buffer.putShort((short) this.ordinal());
        }
    }
    
    public final Code code;
    
    protected StoredDataResult(Code code) {
        this.code = code;
    }
    
    public boolean done() {
        return code == Code.Done;
    }
    
    public boolean notComplete() {
        return code == Code.NotComplete;
    }

    public boolean error() {
        return code == Code.Error;
    }    

    @Override
    public boolean equals(Object obj) {
        // Compares codes only; subclasses add their own fields to this check.
        return obj != null && obj instanceof StoredDataResult 
                && code.equals(((StoredDataResult) obj).code);
    }

    @Override
    public int hashCode() {
        return code.ordinal();
    }

    @Override
    public String toString() {
        return code.toString();
    }
}
