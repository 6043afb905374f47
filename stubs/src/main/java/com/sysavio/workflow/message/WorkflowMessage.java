// Stand-in for a workflow message: its id, its kind, the command it carries and a payload of named values.
package com.sysavio.workflow.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uid;
	private final String type;
	private WPCLCommand command;
	private final Payload payload = new Payload();

	WorkflowMessage(String uid, String type) {
		this.uid = uid;
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public String getType() {
		return type;
	}

	public WPCLCommand getCommand() {
		return command;
	}

	public void setCommand(WPCLCommand command) {
		this.command = command;
	}

	public Payload getPayload() {
		return payload;
	}

	/**
	 * Named values carried with the message, in the order put.
	 */
	public static class Payload implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Map<String, String> values = new LinkedHashMap<String, String>();

		public void putValue(String name, String value) {
			values.put(name, value);
		}

		public Map<String, String> getValues() {
			return values;
		}
	}
}
