// Stand-in for the platform's workflow router: there is no workflow engine here, so each message sent is kept in memory, in order, for callers to read.
package com.sysavio.watchpoint.routing;

import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.message.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapRouter implements IRoutingService {

	private static final List<IMessage> SENT = Collections.synchronizedList(new ArrayList<IMessage>());

	public void send(IMessage message) {
		SENT.add(message);
	}

	/**
	 * @return the messages sent so far, oldest first (a copy)
	 */
	public static List<IMessage> getSentMessages() {
		synchronized (SENT) {
			return new ArrayList<IMessage>(SENT);
		}
	}
}
