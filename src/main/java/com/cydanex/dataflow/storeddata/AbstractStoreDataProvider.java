/*
 * Base class for stored data providers. It answers the time-bounded sequence request by ignoring
 * minTime and maxTime, logging at info level and delegating to the interval-only overload that
 * subclasses implement. It also keeps the progress listener handed in through the setter in a
 * protected field for subclasses.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.IStoredDataProgress;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;

public abstract class AbstractStoreDataProvider implements IStoredDataProvider {
    protected static final Logger logger = Logger.getLogger(AbstractStoreDataProvider.class);
    protected IStoredDataProgress storedDataProgress;

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor typeDescriptor, long minTime, long maxTime, IntIntervals neededSequenceIntervals, int maxRecords){
        logger.info("getSequenceData by time is not implemented yet");
        // The time bounds are dropped, so the result can hold records outside minTime..maxTime.
        return getSequenceData(typeDescriptor, neededSequenceIntervals, maxRecords);
    }

    @Override
    public void setStoredDataProgress(IStoredDataProgress storedDataProgress) {
        this.storedDataProgress = storedDataProgress;
    }
}
