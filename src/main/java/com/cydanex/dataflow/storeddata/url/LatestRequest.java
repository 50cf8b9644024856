/*
 * Gathers the latest data per UUID for one type by merging each block of that type into a map, and
 * finishes once the number of merged blocks equals the index's block count.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestRequest extends Request {
    private final Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
    private int blocksSeen = 0;
    /**
     * Stays -1 until setInfo runs, so process cannot report completion before the index is known.
     */
    private int blockCount = -1;

    public LatestRequest(TypeDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    boolean process(Block b) {
        LatestDataBlock block = (LatestDataBlock) b;
        LatestDataResult.updateMap(map, block.getData());
        blocksSeen++;
        // Example: with an index count of 3, the third merged block returns true. blocksSeen is
        // never reset, so it carries over between passes.
        return blocksSeen == blockCount;
    }

    @Override
    LatestDataResult errorResult() {
        return new LatestDataResult(null, StoredDataResult.Code.Error);
    }

    @Override
    LatestDataResult finishResult() {
        // Done once every block counted in TypeInfo was seen, NotComplete otherwise.
        return new LatestDataResult(map.values(), (blocksSeen == blockCount) ?
                StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
    }

    @Override
    boolean setInfo(TypeInfo info) {
        blockCount = info.getBlockCount();
        return (blocksSeen == blockCount);
    }

    @Override
    public String toString() {
        return "getLatestData " + getDescriptor();
    }
}
