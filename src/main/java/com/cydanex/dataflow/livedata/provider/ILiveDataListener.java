package com.cydanex.dataflow.livedata.provider;

/**
 * Receives the encoded items of one subscribed type.
 */
public interface ILiveDataListener {

    /**
     * Called once per item of the subscribed type.
     */
    void liveData(byte[] bytes);
}
