/*
 * Severity levels that ValidationActions attaches to each recorded message.
 */
package com.sysavio.marvin.rules.action;

public enum ValidationMessageType {
	Info,
	Warning,
	Error,
	SweetJesusWeAreAllGoingToDie
}
