package com.sysavio.marvin.services.customrules;

/**
 * Used to handle problems loading custom rules.
 * @see {@link CustomRuleProvider}
 */
public class CustomRuleLoadException extends RuntimeException {

	/**
	 * The constant is the same as in RuleNotFoundException, so the two exception types share a
	 * serialization version identifier.
	 */
	private static final long serialVersionUID = 720728937555767344L;

	/**
	 * Default constructor.
	 */
	public CustomRuleLoadException() {
		super();
	}

	/**
	 * Constructor to set a message describing the error
	 * @param pMessage
	 * the message describing the reason for the error
	 */
	public CustomRuleLoadException(String pMessage) {
		super(pMessage);
	}
	
	/**
	 * Constructor setting a message, and wrapping another exception
	 * @param pMessage
	 * the message describing the error 
	 * @param pEx
	 * the exception to wrap
	 */
	public CustomRuleLoadException(String pMessage, Exception pEx) {
		// Only an Exception can be wrapped here, not an arbitrary Throwable such as an Error.
		super(pMessage, pEx);
	}
}
