/*
 * Callback receiving a type, a result flag, error text and a JMS message count.
 */
package com.sysavio.cms.rules.service.category;

public interface EventHandlerCallback {

	public void onMessage(String type, boolean result, String errMessage, int jmsMessageCount);
	
}
