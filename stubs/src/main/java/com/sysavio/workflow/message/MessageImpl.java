// Stand-in for the workflow message sent to the router: wraps one payload.
package com.sysavio.workflow.message;

import java.io.Serializable;

public class MessageImpl implements IMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private final StringPayload payload;

	public MessageImpl(StringPayload payload) {
		this.payload = payload;
	}

	public StringPayload getPayload() {
		return payload;
	}
}
