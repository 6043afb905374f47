package com.sysavio.cms.rules.service;

import java.io.Serializable;

/**
 * Whether a rule service operation is allowed, and if not, the error code and its argument.
 */
public class RuleServiceStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean allowed;
	private final String errorCode;
	private final String message;

	public RuleServiceStatus(boolean allowed, String errorCode, String message) {
		this.allowed = allowed;
		this.errorCode = errorCode;
		this.message = message;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
