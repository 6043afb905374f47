/*
 * Exposes three rule actions that wrap a message text in a ValidationMessage with warning, error
 * or info severity. Each action passes its text to raiseMessage, which builds the message object,
 * and raiseMessage can also be called directly with any message type.
 */
package com.sysavio.marvin.actions;

import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.ValidationMessage;
import com.sysavio.marvin.udt.ValidationMessageType;

@ActionAnnotations(name="VALIDATION")
public class ValidationActions extends Action {
	
	@ActionAnnotations.Action(
			name = "raiseWarningLabel",
			params = {"message"},
			parmLabels = {""})
	public ValidationMessage raiseWarning(String message) {
		return raiseMessage(ValidationMessageType.Warning, message);
	}
	
	@ActionAnnotations.Action(
			name = "raiseErrorLabel",
			params = {"message"},
			parmLabels = {""})
	public ValidationMessage raiseError(String message) {
		return raiseMessage(ValidationMessageType.Error, message);
	}
	
	@ActionAnnotations.Action(
			name = "raiseInfoLabel",
			params = {"message"})
	public ValidationMessage raiseInfo(String message) {
		return raiseMessage(ValidationMessageType.Info, message);
	}
	
	/**
	 * The message text is passed through unchanged.
	 */
	public ValidationMessage raiseMessage(ValidationMessageType vmt, String message) {
		return new ValidationMessage(vmt, message);
	}
	
}
