/*
 * Contract for a source of stored records. A provider identifies itself, reports request status,
 * maps a time range to sequence numbers, fetches records for sequence intervals up to a record
 * limit, and returns latest values per identifier. Every answer carries a Done, NotComplete or
 * Error code.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.client.io.IStoredDataProgress;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;

public interface IStoredDataProvider {
    String getIdentifier();
    /**
     * In the nested provider, reset also zeroes the request counter after it is read.
     */
    String getRequestStatus(boolean reset);
    SequenceNumberResult getSequenceInterval(TypeDescriptor typeDescriptor,
                                             long fromTime, long toTime);
    /**
     * maxRecords caps the records in one answer; callers such as getAllSequenceData call again for
     * the intervals still missing.
     */
    SequenceDataResult getSequenceData(TypeDescriptor typeDescriptor,
                                       IntIntervals neededSequenceIntervals,
                                       int maxRecords);
    SequenceDataResult getSequenceData(TypeDescriptor typeDescriptor, long minTime, long maxTime,
                                       IntIntervals neededSequenceIntervals, int maxRecords);
    LatestDataResult getLatestData(TypeDescriptor typeDescriptor);
    void setStoredDataProgress(IStoredDataProgress storedDataProgress);
}
