/*
 * Race entity within an Event that keeps one RaceCompetitor per Competitor, keyed by the
 * competitor. The constructor seeds the map from the event's competitor list, addedCompetitor adds
 * further entries, and the getters expose the map read-only.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;
import com.gallato.clientmodule.metadata.DefaultMetadata;
import com.gallato.clientmodule.metadata.IMetadata;
import com.gallato.clientmodule.metadata.IMetadataContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Race extends IdBaseNamed implements IMetadataContainer {
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	public static AttKey newAttKey() { return attKeys.newKey(); }
	
	private final Event event;
	private final Map<Competitor, RaceCompetitor> raceCompetitors = new HashMap<Competitor, RaceCompetitor>();
	private final IMetadata metadata;

	protected Race(final UUID id,
			final String name,
			final String metadata,
			final Event event) {
		super(id, name);
		this.event = event;
		this.metadata = new DefaultMetadata(metadata);
		// Runs after event and metadata are assigned, so each RaceCompetitor receives a Race whose
		// fields are already set.
		for(Competitor comp : event.getCompetitorList())
			addedCompetitor(comp);
	}
	
	protected void addedCompetitor(Competitor comp) {
		// HashMap.put replaces any entry for an equal key, so adding the same competitor twice
		// leaves one new RaceCompetitor.
		raceCompetitors.put(comp, new RaceCompetitor(this, comp));
	}
	
	public Event getEvent() {
		return event;
	}
	
	public Collection<RaceCompetitor> getRaceCompetitorList() {
		// A live read-only view: later addedCompetitor calls show through it, and attempts to
		// remove through it throw UnsupportedOperationException.
		return Collections.unmodifiableCollection(raceCompetitors.values());
	}
	
	public RaceCompetitor getRaceCompetitor(Competitor comp) {
		// Returns null for a competitor with no entry.
		return raceCompetitors.get(comp);
	}

	@Override
	public IMetadata getMetadata() {
		return metadata;
	}
}
