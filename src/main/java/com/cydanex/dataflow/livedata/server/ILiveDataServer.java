package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Serves live data to its subscribed clients.
 */
public interface ILiveDataServer {

	/**
	 * The info is then told of client subscriptions, as ISubscriptionInfo describes.
	 */
	void addSubscriptionInfo(ISubscriptionInfo info);

	void removeSubscriptionInfo(ISubscriptionInfo info);

	/**
	 * Sends the encoded item to every client subscribed to the type.
	 */
	void send(TypeDescriptor descriptor, byte[] bytes);

	/**
	 * Tells the clients whether the data source is connected.
	 */
	void setConnectionStatus(boolean connected);

	void cancel();
}
