package com.sysavio.cms.rules.service.category;

/**
 * Thrown when the requested package cannot be retrieved.
 */
public class PackageRetrievalException extends Exception {

	private static final long serialVersionUID = 1L;

	public PackageRetrievalException(String msg) {
		super(msg);
	}
}
