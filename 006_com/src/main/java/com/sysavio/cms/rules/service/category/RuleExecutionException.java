package com.sysavio.cms.rules.service.category;

/**
 * Runtime exception for a rule run that failed.
 */
public class RuleExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuleExecutionException(String msg, Exception cause) {
		super(msg, cause);
	}
}
