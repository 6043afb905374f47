/*
 * Collects validation messages raised by rules into one list and prints them. Each public raise
 * method fixes a severity and hands off to a private raiseMessage, which builds a
 * ValidationMessage, with or without an xpath, and appends it, so messages keep the order they
 * were raised in. getMessages returns the field's list itself and setMessages replaces it, so a
 * caller holding that list sees later raise calls.
 */
package com.sysavio.marvin.rules.action;

import java.util.ArrayList;
import java.util.List;

public class ValidationActions {

	/**
	 * Nothing in this class clears the list; every raise call appends to whichever list
	 * setMessages last installed.
	 */
	private List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
	
	public void raiseWarning(String message) {
		raiseMessage(ValidationMessageType.Warning, message);
	}

	public void raiseWarning(String message, String xpath) {
		raiseMessage(ValidationMessageType.Warning, message, xpath);
	}

	public void raiseError(String message) {
		raiseMessage(ValidationMessageType.Error, message);
	}

	public void raiseError(String message, String xpath) {
		raiseMessage(ValidationMessageType.Error, message, xpath);
	}

	public void raiseInfo(String message) {
		raiseMessage(ValidationMessageType.Info, message);
	}

	public void raiseInfo(String message, String xpath) {
		raiseMessage(ValidationMessageType.Info, message, xpath);
	}
	
	
	private void raiseMessage(ValidationMessageType messageType, String message, String xpath){
		messages.add(new ValidationMessage(messageType, message, xpath));
	}
	
	private void raiseMessage(ValidationMessageType messageType, String message){
		messages.add(new ValidationMessage(messageType, message));
	}
	
	public void printMessages(){
		for (ValidationMessage message : messages) {
			// Only the type and text are printed; the xpath is left out, so messages raised with
			// and without one print the same.
			System.out.println(message.messageType.toString() + ": " + message.getMessage());
		}
	}
	
	/**
	 * Being a non-static inner class, each instance keeps a reference to the ValidationActions
	 * that created it and must be built through one.
	 */
	public class ValidationMessage{
		private ValidationMessageType messageType;
		private String xpath;
		private String message;
		
		/**
		 * The xpath stays null for messages built by this constructor.
		 */
		public ValidationMessage(ValidationMessageType messageType, String message){
			this.messageType = messageType;
			this.message = message;
		}
		
		public ValidationMessage(ValidationMessageType messageType, String message, String xpath) {
			this.messageType = messageType;
			this.xpath = xpath;
			this.message = message;
		}
		
		public void setMessageType(ValidationMessageType messageType) {
			this.messageType = messageType;
		}
		public ValidationMessageType getMessageType() {
			return messageType;
		}
		public void setXpath(String xpath) {
			this.xpath = xpath;
		}
		public String getXpath() {
			return xpath;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}

	public void setMessages(List<ValidationMessage> messages) {
		this.messages = messages;
	}

	public List<ValidationMessage> getMessages() {
		return messages;
	}

}
