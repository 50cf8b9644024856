package com.cydanex.dataflow.livedata.provider;

/**
 * Follows the state of a live data provider's link to its data source.
 */
public interface IConnectionListener {

    void connected();

    void disconnected();

    /**
     * Gets a text message only, no exception or error code.
     */
    void connectError(String msg);
}
