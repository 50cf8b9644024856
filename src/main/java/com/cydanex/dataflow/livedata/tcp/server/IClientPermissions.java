package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Pair;

/**
 * Returned by IClientPermissionsProvider for each sign-in group.
 */
public interface IClientPermissions {

	/**
	 * @return the IO priority of the client's socket
	 */
	int getPriority();

	/**
	 * @return null when the client may connect, else the message and the shutdown severity
	 */
	Pair<String,Short> mayConnect();

	/**
	 * @return null when the client may subscribe, else the reason
	 */
	String maySubscribeTo(TypeDescriptor descriptor, int serialNumber);
}
