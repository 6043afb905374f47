package com.sysavio.marvin.udt;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "validationMessage")
public class ValidationMessage extends ActionMessage {
	/**
	 * Severity of the message; the text itself is held by ActionMessage.
	 */
	private ValidationMessageType	messageType;

	/**
	 * For the XML binding, which needs a no-argument constructor.
	 */
	public ValidationMessage() {
		super();
	}

	/**
	 * @param messageType
	 * @param msg
	 */
	public ValidationMessage(ValidationMessageType messageType, String msg) {
		// The text goes to the parent class; only the type is kept here.
		super(msg);

		this.messageType = messageType;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(ValidationMessageType messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the messageType
	 */
	@XmlElement (nillable = true)
	public ValidationMessageType getMessageType() {
		return messageType;
	}
	
	
}
