/*
 * Forwards each stored-data query unchanged to a backing provider and, before returning, passes
 * the result together with its query arguments to StoredDataProviderStorage so that the cache can
 * learn from it. Results, including error results, go back to the caller unmodified; whether the
 * storage keeps them is its own decision.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.utils.IntIntervals;

public class StoredDataProviderGate extends AbstractStoreDataProvider {
  private final IStoredDataProvider provider;
  private final StoredDataProviderStorage storage;

  public StoredDataProviderGate(IStoredDataProvider provider, StoredDataProviderStorage storage) {
    this.provider = provider;
    this.storage = storage;
  }

  @Override
  public String getIdentifier() {
    return "Cache gate to " + provider.getIdentifier();
  }

  @Override
  public String getRequestStatus(boolean reset) {
    return "gate " + provider.getRequestStatus(reset);
  }

  @Override
  public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
    SequenceNumberResult result = provider.getSequenceInterval(descriptor, fromTime, toTime);

    // The storage is informed synchronously and after the backing call returns, so the caller gets
    // the result only once the cache has seen it.
    storage.informSequenceInterval(descriptor, fromTime, toTime, result);

    return result;
  }

  @Override
  public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
    SequenceDataResult result = provider.getSequenceData(descriptor, intervals, max_count);

    // The same result object is handed to the storage and returned, so neither side should change
    // it.
    storage.informSequenceData(descriptor, result);

    return result;
  }

  @Override
  public LatestDataResult getLatestData(TypeDescriptor descriptor) {
    LatestDataResult result = provider.getLatestData(descriptor);

    storage.informLatestData(descriptor, result);

    return result;
  }
}
