/*
 * Holds a metadata text with every ###BREAKLINE### marker turned into a newline; null text stays
 * null.
 */
package com.gallato.clientmodule.metadata;

/**
 * Default implementation of {@link IMetadata}
 * 
 * 
 */
public class DefaultMetadata implements IMetadata {

	private final static String BREAK_LINE = "###BREAKLINE###";
	private final String text;

	public DefaultMetadata(String text) {
		if (text != null) {
			// The marker has no regex metacharacters, so replaceAll matches it literally.
			this.text = text.replaceAll(BREAK_LINE, "\n");
		} else {
			this.text = text;
		}
	}

	public boolean isEmpty() {
		return this.text == null || this.text.equals("");
	}

	public String getText() {
		return this.text;
	}

}
