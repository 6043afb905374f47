package com.sysavio.marvin.exception;

/**
 * Runtime exception for a rule set whose text-search document cannot be built.
 */
public class BuildRuleTextSearchDocumentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BuildRuleTextSearchDocumentException(Exception cause) {
		super(cause);
	}
}
