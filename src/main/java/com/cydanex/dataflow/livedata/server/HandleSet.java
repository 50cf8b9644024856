package com.cydanex.dataflow.livedata.server;

import java.util.BitSet;

public class HandleSet {
	
	// Used to keep track of handles, so that they can be reused.
	private final BitSet handleSet = new BitSet(64);
	
	/**
	 * Returns the lowest free handle, so a handle freed earlier is handed out again before any
	 * higher one is used.
	 */
	public int newHandle() {
		int handle = handleSet.nextClearBit(0);
		handleSet.set(handle);
		return handle;
	}
	
	public void freeHandle(int handle) {
		handleSet.clear(handle);
	}
}
