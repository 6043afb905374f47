// Stand-in for the metadata manager's search failure (a title lookup that could not be answered).
package com.sysavio.metadatamanager.exception;

public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
