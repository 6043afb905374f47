package com.sysavio.cms.rules.service.category;

/**
 * Thrown when the requested event cannot be retrieved.
 */
public class EventRetrivalException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventRetrivalException(String msg) {
		super(msg);
	}
}
