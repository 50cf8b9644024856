package com.gallato.clientmodule.metadata;

/**
 * Interface for accessing metadata associated with the object.
 * 
 * @see IMetadataContainer
 */
public interface IMetadata {

	/**
	 * Checks if the text value of this object is empty.
	 * 
	 * @return true, if text value is empty
	 */
	public boolean isEmpty();

	/**
	 * Gets the {@link String} value.
	 * 
	 * @return the text
	 */
	public String getText();
}
