package com.cydanex.dataflow.livedata.provider;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * A source of live data, one listener per subscribed type.
 */
public interface ILiveDataProvider {

    String getIdentifier();

    /**
     * The time arrives through the callback, not as a return value.
     */
    void getTimeOfServer(ITimeOfServer callback);

    void addConnectionListener(IConnectionListener listener);

    void removeConnectionListener(IConnectionListener listener);

    void subscribe(TypeDescriptor descriptor, ILiveDataListener listener);

    /**
     * Takes only the descriptor, since each type has a single listener.
     */
    void unsubscribe(TypeDescriptor descriptor);
}
