package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataLatestBytes;

/**
 * Receives the items of a latest-data type, live or stored.
 */
public interface ILatestDataReceiver {

	/**
	 * isLiveData is false for items fetched from storage.
	 */
	void latestData(DataLatestBytes data, boolean isLiveData);
}
