/*
 * Starts a workflow for a title by building a "create" control message with the template name and
 * title id, marshalling it to XML text, and sending it through a SOAP router. sendToRouter retries
 * on CommunicationException by sleeping and calling itself, with the delay and retry limit read
 * from configuration on each failure and clamped to fixed ranges. startWorkOrder catches any
 * failure from this chain and stores a failure text in the returned result, so callers get a
 * result object rather than an exception.
 */
package com.sysavio.marvin.actions;

import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.ActionMessage;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.routing.SoapRouter;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.util.Marshaller;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

@ActionAnnotations(name = "PROCESSING")
public class ProcessingActions extends Action {

	private static final String NEPTUNE_SETTINGS_PATH = "com.ericsson.cms.rules";
	private static final String TEMPLATE_NAME_PARAM = "_template";
	private static final String COMMAND_NAME = "create";
	private static final String UID = "re0101";
	private static final Logger logger = Logger.getLogger(ProcessingActions.class);
	
	private static final int DEFAULT_RETRY_DELAY = 30000;
	private static final int DEFAULT_MAX_NUM_RETRIES = 10;
	private static final String PROPERTY_NAME_RETRY_DELAY = "retryDelayMilliseconds";
	private static final String PROPERTY_NAME_MAX_RETRIES = "maxRetries";
	
	/**
	 * Configured values are clamped to these bounds: the delay to 1000 through 300000 ms and the
	 * retry limit to 0 through 100, so a configured delay of 500 becomes 1000.
	 */
	private static final int MIN_RETRY_DELAY_ALLOWED = 1000;
	private static final int MAX_RETRY_DELAY_ALLOWED = 300000;
	private static final int MIN_MAX_RETRIES_ALLOWED = 0;
	private static final int MAX_MAX_RETRIES_ALLOWED = 100;

	/**
	 * Looked up once when the class loads and shared by all instances; the retry getters read the
	 * rules properties through it on every failed send.
	 */
	private static IConfigurationService configReaderService = InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
	

	@ActionAnnotations.Action(
			name = "startWorkOrderLabel",
			params = { "templateName", "title" })
	public ProcessingActionResult startWorkOrder(String templateName, Title title) {
		WorkflowMessage message = WorkflowMessageFactory.createControlMessage(UID);
		WPCLCommand command = new WPCLCommand(COMMAND_NAME);
		command.addParameter(TEMPLATE_NAME_PARAM, templateName);
		message.setCommand(command);
		// The title id is sent as text under "titleId"; the title and its id must be non-null
		// here, since this runs outside the try below.
		message.getPayload().putValue("titleId", title.getId().toString());
		IRoutingService router = new SoapRouter();
		ActionMessage resultMessage = new ActionMessage();

		// The counter starts at 0 and sendToRouter raises it by one on each recursive retry.
		int numRetries = 0;

		// Any exception from sending, including the RuntimeException thrown when retries run out
		// and a rethrown InterruptedException, is caught here, logged, and its text replaces the
		// result message.
		try {
			sendToRouter(router, message, resultMessage, templateName, title, numRetries);
		} catch (Exception e) {
			String stringMessage = "DUDE, there was an error when kicking off " + templateName
								+ " from the actionator for titleId " + title.getId() + ".";
			logger.error(stringMessage, e);
			resultMessage.setMessage(stringMessage);
		}

		return new ProcessingActionResult(resultMessage, templateName);
	}

	/**
	 * Marshals the workflow message to a DOM, writes the root element to a string with an identity
	 * Transformer, and wraps that string as the payload the router sends.
	 */
	private IMessage getMessage(WorkflowMessage wpcl) throws Exception {
		Document document = Marshaller.newMarshaller().marshal(wpcl);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(writer));
		return new MessageImpl(new StringPayload(writer.getBuffer().toString()));
	}

	/**
	 * Sends once; on CommunicationException it sleeps, then either gives up or calls itself with
	 * numRetries plus one. Exceptions of any other type, such as a marshalling failure in
	 * getMessage, pass straight up to startWorkOrder without a retry.
	 */
	private void sendToRouter(IRoutingService router,WorkflowMessage message, ActionMessage resultMessage, String templateName, Title title, int numRetries) throws Exception {		
		boolean canPingRouter = false;

		try{
			router.send(getMessage(message));
			canPingRouter = true;
			String stringMessage = "Kicked off " + templateName + " template for titleId " + title.getId() + ".";
			logger.info(stringMessage);
			resultMessage.setMessage(stringMessage);
		} catch (CommunicationException ce) {
			// Can't communicate with the Router. Sleep for the configured delay and then retry, up to the configured maximum number of times.
			String warnMsg = "Failed to send message to Router";
			logger.warn(warnMsg, ce);
			if (!canPingRouter){
				// Both values are re-read on each failure, so a configuration change takes effect
				// between attempts.
				int retryDelay = getRetryDelay();
				int maxRetries = getMaxNumRetries();
				logger.info("retryDelay : " + retryDelay + ", maxRetries : " + maxRetries);
				// Sleep for a certain amount of time
				try {
					logger.info("Sleeping for " + retryDelay + " milliseconds...");
					Thread.sleep(retryDelay);
				} catch (Exception e) {
					// Only an InterruptedException is rethrown below; any other exception from the
					// sleep is logged and the retry check still runs.
					logger.error(e);
					// An interrupted sleep keeps the thread's interrupt status and ends the retries.
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						throw e;
					}
				}

				// The check is strictly greater-than, so with maxRetries 10 the calls with
				// numRetries 0 through 10 each retry and the call with 11 throws: 12 sends and 12
				// sleeps in all; even with maxRetries 0 the message is sent twice.
				if (numRetries > maxRetries){
					String errMsg = "Failed to kick off " + templateName 
							+ " template for titleId " + title.getId() 
							+ ". Max Retries = " + maxRetries
							+ " reached for pinging router with retryDelay : "
							+ retryDelay
							+ " milliseconds. Abandoning attempts to connect to router.";
					logger.error(errMsg);

					throw new RuntimeException(errMsg);
				} else {
					logger.info("Resending to Router...");
					// Resend - this is a recursive call.
					numRetries++;
					sendToRouter(router, message, resultMessage, templateName, title, numRetries);
				}					
			}
		}
	}
	
	/**
	 * Reads the property as a String; a missing value makes parseInt throw NumberFormatException,
	 * so the default of 30000 stays. The result is then clamped: "500" gives 1000, "600000" gives
	 * 300000, "abc" gives 30000.
	 */
	private int getRetryDelay(){
		int retryDelay = DEFAULT_RETRY_DELAY;
		try {
			retryDelay = Integer.parseInt((String)configReaderService.getProperties(NEPTUNE_SETTINGS_PATH).get(PROPERTY_NAME_RETRY_DELAY));
		} catch (NumberFormatException e){
			logger.warn("Could not parse integer value from rules property : " +  PROPERTY_NAME_RETRY_DELAY);
		}
		
		if (retryDelay < MIN_RETRY_DELAY_ALLOWED){
			retryDelay = MIN_RETRY_DELAY_ALLOWED;
		} 
		if (retryDelay > MAX_RETRY_DELAY_ALLOWED) {
			retryDelay = MAX_RETRY_DELAY_ALLOWED;
		}
		
		return retryDelay;
	}
	
	/**
	 * Same pattern as getRetryDelay with a default of 10: "-3" gives 0, "250" gives 100, and an
	 * unparsable or missing value gives 10.
	 */
	private int getMaxNumRetries(){
		int maxRetries = DEFAULT_MAX_NUM_RETRIES;
		try {
			maxRetries = Integer.parseInt((String)configReaderService.getProperties(NEPTUNE_SETTINGS_PATH).get(PROPERTY_NAME_MAX_RETRIES));
		} catch (NumberFormatException e){
			logger.warn("Could not parse integer value from rules property : " +  PROPERTY_NAME_MAX_RETRIES);
		}
		
		if (maxRetries < MIN_MAX_RETRIES_ALLOWED){
			maxRetries = MIN_MAX_RETRIES_ALLOWED;
		} 
		if (maxRetries > MAX_MAX_RETRIES_ALLOWED){
			maxRetries = MAX_MAX_RETRIES_ALLOWED;
		}
		
		return maxRetries;
	}
}
