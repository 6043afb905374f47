package com.sysavio.cms.rules.service.category;

import java.util.List;

import javax.ejb.ApplicationException;

/**
 * Runtime exception for removing a site from rule sets that are not on it; carries their ids.
 * Nothing of the refused call is kept.
 */
@ApplicationException(rollback = true)
public class RuleSetsNotAssocWSiteExpception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<Integer> ruleSetIds;

	public RuleSetsNotAssocWSiteExpception(List<Integer> ruleSetIds) {
		super("Rule sets not associated with the site: " + ruleSetIds);
		this.ruleSetIds = ruleSetIds;
	}

	public List<Integer> getRuleSetIds() {
		return ruleSetIds;
	}
}
