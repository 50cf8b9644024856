package com.gallato.clientmodule.details;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An attachment key points the value stored in {@link Attachments} object.
 * 
 * 
 */
public class AttachmentKeys {

	private AtomicInteger counter = new AtomicInteger();

	/**
	 * Creates a new attribute key.
	 * 
	 * @return the created attribute key
	 */
	public AttKey newKey() {
		// The atomic increment gives every key from this instance a distinct index 0, 1, 2 and so
		// on, even across threads.
		return new AttKey(counter.getAndIncrement());
	}

}
