package com.gallato.clientmodule.metadata;

/**
 * This interface should be implemented by those objects which contains
 * {@link IMetadata}.
 * 
 */
public interface IMetadataContainer {

	/**
	 * Returns metadata associated to object.
	 * 
	 * @return metadata of object
	 */
	public IMetadata getMetadata();
}
