/*
 * Carries the outcome of starting a work order: the message text reporting success or failure, and
 * the template name that was requested, through plain getters and setters.
 */
package com.sysavio.marvin.actions;

import com.sysavio.marvin.udt.ActionMessage;

public class ProcessingActionResult {
	private ActionMessage message;
	private String templateNames;

	public ProcessingActionResult(ActionMessage message, String templateNames) {
		this.message = message;
		this.templateNames = templateNames;
	}

	public ActionMessage getMessage() {
		return message;
	}

	public void setMessage(ActionMessage message) {
		this.message = message;
	}

	public String getTemplateNames() {
		return templateNames;
	}

	public void setTemplateNames(String templateNames) {
		this.templateNames = templateNames;
	}
}
