/*
 * Competitor entity: an id and name from IdBaseNamed, plus a short name, nationality,
 * CompetitorClass and metadata, all fixed at construction. The metadata string is wrapped in a
 * DefaultMetadata once, and getMetadata returns that same object every time.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;
import com.gallato.clientmodule.metadata.DefaultMetadata;
import com.gallato.clientmodule.metadata.IMetadata;
import com.gallato.clientmodule.metadata.IMetadataContainer;

import java.util.UUID;

public class Competitor extends IdBaseNamed implements IMetadataContainer {
	/**
	 * Static, so every key that newAttKey hands out comes from one AttachmentKeys shared by the
	 * whole class, not by each instance.
	 */
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	public static AttKey newAttKey() { return attKeys.newKey(); }
	
	private final String shortName;
    private final String nationality;
    private final CompetitorClass compclass;
    private final IMetadata metadata;
    
    protected Competitor(UUID id,
    		String name, String shortName,
            String nationality, String metadata,
            CompetitorClass compclass) {
    	super(id, name);
    	this.shortName = shortName;
    	this.nationality = nationality;
    	this.metadata = new DefaultMetadata(metadata);
    	this.compclass = compclass;
    }
    
    public CompetitorClass getCompetitorClass() { return compclass; }
    public String getShortName() { return shortName; }
    public String getNationality() { return nationality; }
    
    @Override
	public IMetadata getMetadata() {
		return metadata;
	}
}
