package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataOnlineBytes;

/**
 * Receives the items of an online (live only) type.
 */
public interface IOnlineDataReceiver {

	/**
	 * Gets live items only; there is no isLiveData flag.
	 */
	void onlineData(DataOnlineBytes data);
}
