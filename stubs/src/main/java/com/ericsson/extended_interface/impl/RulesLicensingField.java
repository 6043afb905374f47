// Stand-in for a content-licensing field: its identifier (what a rule's LICENSE field names) and its data type.
package com.ericsson.extended_interface.impl;

import com.ericsson.extended_interface.IRulesLicensingField;

import java.io.Serializable;

public class RulesLicensingField implements IRulesLicensingField, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fieldIdentifier;
	private final DataType fieldDataType;

	public RulesLicensingField(String fieldIdentifier, DataType fieldDataType) {
		this.fieldIdentifier = fieldIdentifier;
		this.fieldDataType = fieldDataType;
	}

	public String getFieldIdentifier() {
		return fieldIdentifier;
	}

	public DataType getFieldDataType() {
		return fieldDataType;
	}
}
