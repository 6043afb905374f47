// Stand-in for the workflow message marshaller: writes a workflow message as an XML document.
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Marshaller {

	private Marshaller() {
	}

	public static Marshaller newMarshaller() {
		return new Marshaller();
	}

	/**
	 * Gives for example:
	 * <pre>
	 * &lt;WorkflowMessage uid="re0101" type="control"&gt;
	 *   &lt;Command name="create"&gt;&lt;Parameter name="_template"&gt;t1&lt;/Parameter&gt;&lt;/Command&gt;
	 *   &lt;Payload&gt;&lt;Value name="titleId"&gt;12&lt;/Value&gt;&lt;/Payload&gt;
	 * &lt;/WorkflowMessage&gt;
	 * </pre>
	 */
	public Document marshal(WorkflowMessage message) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("WorkflowMessage");
		root.setAttribute("uid", message.getUid());
		root.setAttribute("type", message.getType());
		document.appendChild(root);

		WPCLCommand command = message.getCommand();
		if (command != null) {
			Element commandElement = document.createElement("Command");
			commandElement.setAttribute("name", command.getName());
			appendValues(document, commandElement, "Parameter", command.getParameters());
			root.appendChild(commandElement);
		}

		Element payload = document.createElement("Payload");
		appendValues(document, payload, "Value", message.getPayload().getValues());
		root.appendChild(payload);
		return document;
	}

	private void appendValues(Document document, Element parent, String elementName, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Element element = document.createElement(elementName);
			element.setAttribute("name", entry.getKey());
			element.setTextContent(entry.getValue());
			parent.appendChild(element);
		}
	}
}
