package com.sysavio.marvin.ret;

/**
 * This exception is thrown when something has gone wrong in 
 * a RetTree object
 * 
 * Type: RetTreeException
 */
public class RetTreeException extends Exception {

	/**
	 * The exception's fields carry no extra state, so a fixed serial id is enough.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor with the exception text
	 * @param text exception text
	 */
	public RetTreeException(String text){
		super(text);
	}
	
	/**
	 * Constructor
	 */
	public RetTreeException(){
		
	}
}
