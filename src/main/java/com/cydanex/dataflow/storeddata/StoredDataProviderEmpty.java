/*
 * Provider with no data. Its interval lookup answers unknown, its sequence fetch answers Done with
 * no records, and its latest lookup answers NotComplete with no entries. In a nested chain, none
 * of these answers stops the later providers from being asked.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.StoredDataResult.Code;
import com.cydanex.utils.IntIntervals;

public class StoredDataProviderEmpty extends AbstractStoreDataProvider {
   @Override
    public String getIdentifier() {
        return "Empty";
    }

    @Override
    public String getRequestStatus(boolean reset) {
        return "empty";
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor typeDescriptor, long fromTime, long toTime) {
        return SequenceNumberResult.unknown;
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor typeDescriptor, IntIntervals neededSequenceIntervals, int fetch_limit) {
        // Done with no records ends getAllSequenceData at once; the nested provider skips it
        // because the data is empty.
        return new SequenceDataResult(Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor typeDescriptor) {
        // NotComplete rather than Done keeps the nested provider asking the next provider for
        // latest values.
        return new LatestDataResult(null, Code.NotComplete);
    }
}
