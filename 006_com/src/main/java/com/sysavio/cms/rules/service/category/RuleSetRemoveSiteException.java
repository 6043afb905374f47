package com.sysavio.cms.rules.service.category;

/**
 * Runtime exception for removing a site from a rule set.
 */
public class RuleSetRemoveSiteException extends RuntimeException
{
	/**
	 * Fixed serial version so serialized instances stay readable across recompiles.
	 */
	private static final long serialVersionUID = 1L;

	public RuleSetRemoveSiteException()
	{}

	public RuleSetRemoveSiteException(String msg)
	{
		super(msg);
	}
}
