/*
 * Pairs one race with one competitor and an optional route, and carries attachments through its
 * Attachments base. Equality and hashing use only the race and the competitor, so two instances
 * for the same pair match whatever their routes or attachments.
 */
package com.gallato.clientmodule;

import com.cydanex.utils.Comparators;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.Attachments;

/**
 * A race competitor.
 * 
 * Hashcode and equals are based on the underlying race and competitor.
 * 
 */
public class RaceCompetitor extends Attachments {
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	
	public static AttKey newAttKey() {
		return attKeys.newKey();
	}
	
	private final Race race;
	private final Competitor competitor;
	
	/**
	 * Starts null; getRoute returns null until setRoute assigns a route, and setRoute(null) clears
	 * it again.
	 */
	private Route route = null;
	
	protected RaceCompetitor(Race race, Competitor competitor) {
		this.race = race;
		this.competitor = competitor;
	}
	
	/**
	 * @return never null
	 */
	public Race getRace() {
		return race;
	}

	/**
	 * @return never null
	 */
	public Competitor getCompetitor() {
		return competitor;
	}
	
	public void setRoute(Route route) {
		this.route = route;
	}
	
	public Route getRoute() {
		return route;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other==null || !(other instanceof RaceCompetitor)) return false;
		final RaceCompetitor that = (RaceCompetitor)other;
		
		return Comparators.equalObjects(this.race, that.race) && Comparators.equalObjects(this.competitor, that.competitor);
	}

    @Override
    public int hashCode() {
    	// Combines the two hashes by XOR, taking 0 for a null field, so equal pairs get equal
    	// codes.
    	return (race != null ? race.hashCode() : 0) ^ (competitor != null ? competitor.hashCode() : 0);
    }
}
