package com.cydanex.dataflow.livedata.tcp.server;

/**
 * Told of the clients of a LiveDataServerTCP, on its service thread.
 */
public interface IServerListener {

	void newConnection(int id);

	void addedClient(int serial);

	/**
	 * Takes a serial, as addedClient does; newConnection and removedClient take an id.
	 */
	void signinFailed(int serial, String reason);

	void removedClient(int id);
}
