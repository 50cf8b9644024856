/*
 * Puts a cache in front of a live data provider and an optional backing stored-data provider, and
 * serves both the live and the stored interfaces from one object. Live subscriptions go to
 * StoredDataProviderStorage. Connection events from the live provider first update that storage
 * and are then passed on to this object's own listeners. Stored queries go to storedProvider,
 * which is either the storage alone or a nested provider that combines the storage with a gate;
 * the gate forwards to the backing provider and feeds each answer back into the storage. A status
 * line is logged at construction and again every five seconds on the IO service.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataProviderNested;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DataCache extends AbstractStoreDataProvider implements ILiveDataProvider {
  private static final Logger logger = Logger.getLogger(DataCache.class);

  /**
   * Delay between status log lines; showStatus re-arms a one-shot wait with it each time.
   */
  private static final Duration statusInterval = new Duration(5, Duration.Unit.SECONDS);

  /**
   * Receives every connection event that the live provider reports to connectionListener. Adding
   * and removing here are not synchronized with that iteration.
   */
  private final List<IConnectionListener> connectionListeners = new LinkedList<IConnectionListener>();

  private final IOService service;
  private final StoredDataProviderStorage storage;
  private final ILiveDataProvider liveProvider;
  private final IStoredDataProvider storedProvider;

  public DataCache(IOService service, ILiveDataProvider liveProvider, IStoredDataProvider storedProvider, ICacheFeatures features, File cachePath, int cacheMaxMemNodes, int cacheMaxNodeSize) {
    this.service = service;
    this.storage = new StoredDataProviderStorage(service, liveProvider, features, cachePath, cacheMaxMemNodes, cacheMaxNodeSize);
    this.liveProvider = liveProvider;
    // With no backing provider the storage answers alone. Otherwise the gate wraps the backing
    // provider so that each of its answers is also recorded in the same storage.
    this.storedProvider = (storedProvider == null) ? storage : new StoredDataProviderNested(storage, new StoredDataProviderGate(storedProvider, storage));
    // Instance field initializers run before the constructor body, so connectionListener and
    // handleTimeout are already set here.
    if (liveProvider != null)
      liveProvider.addConnectionListener(connectionListener);
    showStatus();
  }

  /**
   * Logs the request counters without resetting them, then schedules one wait whose handler calls
   * this method again, which forms an endless chain that any wait error ends.
   */
  private void showStatus() {
    logger.info("Status\n| Requests " + getRequestStatus(false) + storage.getStatusString());

    Asio.waitFromNowOnce(service, statusInterval, handleTimeout);
  }

  private final IHandleTimeout handleTimeout = new IHandleTimeout() {
    @Override
    public void handle_timeout(IOError error) {
      // Only a wait that ends without error re-arms the status log.
      if (error.isOK())
        showStatus();
    }
  };

  @Override
  public String getIdentifier() {
    String lds = (liveProvider != null) ? liveProvider.getIdentifier() : "No LDS";
    String sdp = (storedProvider != null) ? storedProvider.getIdentifier() : "No SDP";
    return "Cache " + lds + " | " + sdp;
  }

  @Override
  public void getTimeOfServer(ITimeOfServer callback) {
    // Reports this machine's UTC clock at the moment of the call, synchronously, instead of asking
    // a server.
    long startTime = TimeUtils.getUTCTime();
    callback.gotTimeOfServer(startTime, 0); // Latency is considered to be 0
  }

  private final IConnectionListener connectionListener = new IConnectionListener() {
    @Override
    public void connected() {
      // The storage is switched first, so the forwarded listeners run against a storage that is
      // already in the new connection state.
      storage.liveConnected();
      for (IConnectionListener listener : connectionListeners)
        listener.connected();
    }

    @Override
    public void disconnected() {
      storage.liveDisconnected();
      for (IConnectionListener listener : connectionListeners)
        listener.disconnected();
    }

    @Override
    public void connectError(String msg) {
      // A failed connect leaves the storage state unchanged and is only passed on.
      for (IConnectionListener listener : connectionListeners)
        listener.connectError(msg);
    }
  };

  @Override
  public void addConnectionListener(IConnectionListener listener) {
    connectionListeners.add(listener);
  }

  @Override
  public void removeConnectionListener(IConnectionListener listener) {
    connectionListeners.remove(listener);
  }

  @Override
  public void subscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
    // The storage takes over the subscription and the listener; this object keeps no per-type
    // state.
    storage.liveSubscribe(descriptor, listener);
  }

  @Override
  public void unsubscribe(TypeDescriptor descriptor) {
    storage.liveUnsubscribe(descriptor);
  }

  @Override
  public String getRequestStatus(boolean reset) {
    // The reset flag passes through, so resetting also clears the counters of the wrapped
    // providers.
    return "cache " + storedProvider.getRequestStatus(reset);
  }

  @Override
  public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
    return storedProvider.getSequenceInterval(descriptor, fromTime, toTime);
  }

  @Override
  public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
    return storedProvider.getSequenceData(descriptor, intervals, max_count);
  }

  @Override
  public LatestDataResult getLatestData(TypeDescriptor descriptor) {
    return storedProvider.getLatestData(descriptor);
  }
}
