// Stand-in for the workflow message contract: a message carrying one payload.
package com.sysavio.workflow.message;

public interface IMessage {

	Object getPayload();
}
