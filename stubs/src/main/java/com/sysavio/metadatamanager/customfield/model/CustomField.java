// Stand-in for the metadata manager's custom field definition: a named custom field of a group, single- or multi-value.
package com.sysavio.metadatamanager.customfield.model;

import java.io.Serializable;

/**
 * Mapped in META-INF/customfield.hbm.xml, table custom_field.
 */
public class CustomField implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/** "Y" when the field may hold several values */
	private String multiValue;

	public CustomField() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMultiValue() {
		return multiValue;
	}

	public void setMultiValue(String multiValue) {
		this.multiValue = multiValue;
	}
}
