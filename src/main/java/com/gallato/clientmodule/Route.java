/*
 * Route entity carrying only an id and name from IdBaseNamed and a metadata object built once from
 * the given string. newAttKey draws each key from a single AttachmentKeys shared by the Route
 * class.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;
import com.gallato.clientmodule.metadata.DefaultMetadata;
import com.gallato.clientmodule.metadata.IMetadata;
import com.gallato.clientmodule.metadata.IMetadataContainer;

import java.util.UUID;

public class Route extends IdBaseNamed implements IMetadataContainer {
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	public static AttKey newAttKey() { return attKeys.newKey(); }
	
	private final IMetadata metadata;

	protected Route(UUID id, String name, String metadata) {
		super(id, name);
		this.metadata = new DefaultMetadata(metadata);
	}

	@Override
	public IMetadata getMetadata() {
		return metadata;
	}
}
