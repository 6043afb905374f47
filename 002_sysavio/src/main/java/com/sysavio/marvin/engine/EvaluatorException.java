package com.sysavio.marvin.engine;

/**
 * Thrown when a rule cannot be evaluated on a title, e.g. a value that does not parse as its data
 * type.
 */
public class EvaluatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluatorException(String msg) {
		super(msg);
	}

	public EvaluatorException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public EvaluatorException(Throwable cause) {
		super(cause);
	}
}
