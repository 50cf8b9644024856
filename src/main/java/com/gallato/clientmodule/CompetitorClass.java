/*
 * Named competitor class with a UUID, built through the protected constructor by
 * Event.addCompetitorClass; newAttKey issues keys from one static AttachmentKeys shared
 * class-wide.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;

import java.util.UUID;

public class CompetitorClass extends IdBaseNamed {
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	
	public static AttKey newAttKey() {
		return attKeys.newKey();
	}
	
	protected CompetitorClass(UUID id, String name) {
		super(id, name);
	}
}
