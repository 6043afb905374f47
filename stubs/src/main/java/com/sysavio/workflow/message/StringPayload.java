// Stand-in for the workflow text payload: the marshalled text of a workflow message.
package com.sysavio.workflow.message;

import java.io.Serializable;

public class StringPayload implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	public StringPayload(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public String toString() {
		return text;
	}
}
