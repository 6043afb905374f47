package com.sysavio.marvin.engine;

/**
 * Thrown by a determinator for an operator its data type does not support.
 */
public class IllegalOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalOperationException() {
	}

	public IllegalOperationException(String msg) {
		super(msg);
	}
}
