package com.cydanex.client.io;

/**
 * Follows the fetching of stored data.
 */
public interface IStoredDataProgress {

	/**
	 * A stored data check was queued.
	 */
	void begin();

	/**
	 * The queued work is done.
	 */
	void end();

	/**
	 * @param num done so far
	 * @param den out of
	 */
	void progress(long num, long den);

	/**
	 * A fetch failed and will be tried again.
	 */
	void error(String msg);
}
