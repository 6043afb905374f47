// Stand-in for the workflow router contract: hands a message on to the workflow engine.
package com.sysavio.workflow.comm.routing;

import com.sysavio.workflow.message.IMessage;

public interface IRoutingService {

	void send(IMessage message) throws CommunicationException;
}
