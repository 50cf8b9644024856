/*
 * Base for a request that a worker feeds with index data and stream blocks; its caller blocks in
 * getResult until error or finish puts one result in the queue. setInfo and process return true
 * when the request can finish.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Request { 
    private final TypeDescriptor descriptor;
    /**
     * Capacity 1: if a second result is reported before the first is taken, add throws
     * IllegalStateException.
     */
    private final BlockingQueue<StoredDataResult> queue = new LinkedBlockingQueue<>(1);
    
     public Request(TypeDescriptor descriptor) {
           this.descriptor = descriptor;
     }
     
    public TypeDescriptor getDescriptor() {
        return descriptor;
    }

    public StoredDataResult getResult() throws InterruptedException {
        return queue.take();
    }    
    private void reportResult( StoredDataResult res ) {
        queue.add(res);
    }
    public void error() {
        reportResult(errorResult());
    }
    public void finish(){
        reportResult(finishResult());
    }    
    abstract boolean setInfo( TypeInfo info );
    abstract boolean process(Block block);
    abstract StoredDataResult errorResult();
    abstract StoredDataResult finishResult();
}
