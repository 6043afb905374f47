// Stand-in for the category manager's error: the categories could not be read.
package com.ericsson.cms.categorymgmt.exception;

public class CategoryManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CategoryManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
