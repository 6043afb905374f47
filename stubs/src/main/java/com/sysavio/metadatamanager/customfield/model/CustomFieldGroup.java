// Stand-in for the metadata manager's custom field group: the custom fields defined for one asset path.
package com.sysavio.metadatamanager.customfield.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mapped in META-INF/customfield.hbm.xml, table custom_field_group; its fields are in custom_field.
 */
public class CustomFieldGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/** asset path the group applies to, e.g. "PACKAGE/TITLE" */
	private String assetPath;
	private List<CustomField> customFieldList = new ArrayList<CustomField>();

	public CustomFieldGroup() {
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

	public String getAssetPath() {
		return assetPath;
	}

	public void setAssetPath(String assetPath) {
		this.assetPath = assetPath;
	}

	public List<CustomField> getCustomFieldList() {
		return customFieldList;
	}

	public void setCustomFieldList(List<CustomField> customFieldList) {
		this.customFieldList = customFieldList;
	}
}
