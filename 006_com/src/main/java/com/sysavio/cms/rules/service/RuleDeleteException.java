package com.sysavio.cms.rules.service;

import java.util.List;

import javax.ejb.ApplicationException;

/**
 * Thrown when rule sets may not be deleted; carries the statuses that say why. Nothing of the
 * refused call is kept.
 */
@ApplicationException(rollback = true)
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
