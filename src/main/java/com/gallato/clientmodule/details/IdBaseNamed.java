package com.gallato.clientmodule.details;

import java.util.UUID;

/**
 * An object of the event model with its id and name, and attachments.
 */
public class IdBaseNamed extends Attachments {

	private final UUID id;
	private final String name;

	protected IdBaseNamed(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Printing shows only the name, so two objects with one name print alike.
	 */
	@Override
	public String toString() {
		return name;
	}
}
