package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Told of the subscriptions clients make on a live data server.
 */
public interface ISubscriptionInfo {

	/**
	 * The first client subscribed the type.
	 */
	void someSubscriptions(TypeDescriptor descriptor);

	/**
	 * The last client left the type.
	 */
	void noSubscriptions(TypeDescriptor descriptor);

	/**
	 * Told for each client, besides someSubscriptions and noSubscriptions for the first and last.
	 */
	void addedSubscription(TypeDescriptor descriptor, int client);

	void removedSubscription(TypeDescriptor descriptor, int client);
}
