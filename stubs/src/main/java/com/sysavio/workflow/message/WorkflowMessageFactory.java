// Stand-in for the workflow message factory: makes control messages (messages that carry a command).
package com.sysavio.workflow.message;

public class WorkflowMessageFactory {

	public static final String CONTROL = "control";

	private WorkflowMessageFactory() {
	}

	public static WorkflowMessage createControlMessage(String uid) {
		return new WorkflowMessage(uid, CONTROL);
	}
}
