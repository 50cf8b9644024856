package com.cydanex.dataflow.livedata.tcp.server;

/**
 * Handed in by the application: what the clients of a sign-in group may do.
 */
public interface IClientPermissionsProvider {

	/**
	 * @param group the group the client signed in with
	 * @return the permissions, never null
	 */
	IClientPermissions getPermissions(String group);
}
