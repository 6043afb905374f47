package com.sysavio.cms.rules.service.category;

/**
 * Thrown when rule sets cannot be changed because scheduler jobs are associated with them.
 */
public class RuleSetsAssocWJobExpception extends Exception {

	private static final long serialVersionUID = 1L;
}
