// Stand-in for a field of a platform subscription profile: its identifier (the xpath a rule's enhancement action names), display name and data type.
package com.ericsson.cms.me.service.dto;

import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementField;
import com.sysavio.marvin.udt.DataTypes;

import java.io.Serializable;

public class MEProfileField implements IMetadataEnhancementField, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fieldIdentifier;
	private final String displayName;
	private final DataTypes dataType;

	public MEProfileField(String fieldIdentifier, String displayName, DataTypes dataType) {
		this.fieldIdentifier = fieldIdentifier;
		this.displayName = displayName;
		this.dataType = dataType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFieldIdentifier() {
		return fieldIdentifier;
	}

	public DataTypes getDataType() {
		return dataType;
	}

	public String getDatatype() {
		return dataType.name().toLowerCase();
	}
}
