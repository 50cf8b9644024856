package com.gallato.clientmodule.details;

import java.util.Arrays;

/**
 * A collection which use {@link AttKey} to store fast and thread-safe objects
 * value.
 * 
 * 
 */
public class Attachments {

	private Object[] values = new Object[2];

	/**
	 * Gets attachment value thread-safely. If key value is not lower than values
	 * array length then returns null. Else returns value stored in array
	 * position with appropriate index value.
	 * 
	 * @param <T>
	 *            the class of the value
	 * @param key
	 *            the attribute key
	 * @return the value correspondent to given key or null
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getAttachment(AttKey key) {
		if (key != null) {
			int idx = key.getIndex();
			// A key whose slot lies past the array was never set here, so it reads as null instead
			// of failing.
			if (idx < this.values.length)
				return (T) this.values[idx];
		}
		return null;
	}

	/**
	 * Sets attachment value thread-safely.
	 * 
	 * @param key
	 *            the attachment key
	 * @param value
	 *            the attachment value
	 */
	public synchronized void setAttachment(AttKey key, Object value) {
		int idx = key.getIndex();
		if (idx >= this.values.length)
			this.values = Arrays.copyOf(this.values, 4 * (idx / 4 + 1));
		this.values[idx] = value;
	}

}
