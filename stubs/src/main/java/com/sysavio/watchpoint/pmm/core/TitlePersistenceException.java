// Stand-in for the platform's title persistence error: thrown by the title manager when a title cannot be read or stored.
package com.sysavio.watchpoint.pmm.core;

public class TitlePersistenceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TitlePersistenceException(String message) {
		super(message);
	}

	public TitlePersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
