package com.sysavio.cms.rules.service;

import java.util.List;

/**
 * Thrown when rule sets may not be deleted; carries the statuses that say why.
 */
public class RuleDeleteException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<RuleServiceStatus> reasons;

	public RuleDeleteException(List<RuleServiceStatus> reasons) {
		super("Rule set delete refused: " + reasons.size() + " reason(s)");
		this.reasons = reasons;
	}

	public List<RuleServiceStatus> getReasons() {
		return reasons;
	}
}
