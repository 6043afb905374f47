// Stand-in for the platform's custom field manager contract.
package com.sysavio.content.contentclass.service;

import com.sysavio.metadatamanager.customfield.model.CustomFieldGroup;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ICustomFieldManager {

	/**
	 * @return every custom field group with its fields loaded
	 */
	List<CustomFieldGroup> getAllGroups();
}
