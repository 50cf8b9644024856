package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;

/**
 * Receives the items of a sequence type, live or stored.
 */
public interface ISequenceDataReceiver {

	/**
	 * isLiveData is false for items fetched from storage.
	 */
	void sequenceData(DataSequenceTimeBytes data, boolean isLiveData);
}
