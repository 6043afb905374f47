// Stand-in for the workflow router's error: the router could not be reached.
package com.sysavio.workflow.comm.routing;

public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}
}
