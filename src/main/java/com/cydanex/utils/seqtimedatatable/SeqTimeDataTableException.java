package com.cydanex.utils.seqtimedatatable;

/**
 * A table could not be read or written.
 */
public class SeqTimeDataTableException extends Exception {

	public SeqTimeDataTableException(String message) {
		super(message);
	}

	/**
	 * Carries the I/O error behind a failed node read or write.
	 */
	public SeqTimeDataTableException(String message, Throwable cause) {
		super(message, cause);
	}
}
