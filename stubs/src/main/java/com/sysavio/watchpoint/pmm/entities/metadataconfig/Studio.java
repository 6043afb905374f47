// Stand-in for the metadata configuration's studio option: display name, organization name and code.
package com.sysavio.watchpoint.pmm.entities.metadataconfig;

import java.io.Serializable;

public class Studio implements Serializable {

	private static final long serialVersionUID = 1L;

	private String displayName;
	private String organizationName;
	private String organizationCode;

	public Studio() {
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationCode() {
		return organizationCode;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}
}
