package com.gallato.clientmodule.details;

/**
 * This class implements the attribute key part of attachment mechanism.
 * 
 * 
 */
public class AttKey {

	/**
	 * Fixed for the key's lifetime; Attachments uses it directly as an array slot, so each key
	 * always maps to one slot.
	 */
	private final int index;

	/**
	 * Creates a new attribute key. This constructor here is protected in order
	 * to create new attribute keys only in this module. To get an attribute key
	 * you have to use method {@link AttachmentKeys#newKey()}.
	 * 
	 * @param index
	 *            the index of new key
	 */
	protected AttKey(int index) {
		this.index = index;
	}

	/**
	 * Gets the index of this attribute key.
	 * 
	 * @return the index of this attribute key
	 */
	protected int getIndex() {
		return index;
	}

}
