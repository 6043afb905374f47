package com.sysavio.marvin.services.customrules;

/**
 * Used to handle problems finding custom rules.
 * @see {@link CustomRuleProvider}
 */
public class RuleNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 720728937555767344L;

}
