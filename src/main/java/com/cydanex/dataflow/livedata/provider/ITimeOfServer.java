package com.cydanex.dataflow.livedata.provider;

/**
 * The callback of ILiveDataProvider.getTimeOfServer.
 */
public interface ITimeOfServer {

    /**
     * @param time the server's UTC time in ms
     * @param precision how far off it may be, in ms
     */
    void gotTimeOfServer(long time, long precision);
}
