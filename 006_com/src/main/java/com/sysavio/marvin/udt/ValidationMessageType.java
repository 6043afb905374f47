package com.sysavio.marvin.udt;

import javax.xml.bind.annotation.XmlEnum;

/**
 * @hidden
 */
@XmlEnum
public enum ValidationMessageType {
	/**
	 * Constant names are the XML values, so renaming one breaks reading of existing documents.
	 */
	Info,
	Warning,
	Error,
	/**
	 * The most severe message type.
	 */
	SweetJesusWeAreAllGoingToDie;
}
