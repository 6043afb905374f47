// Stand-in for the platform's custom field manager: reads the custom field groups and their fields from the database.
package com.sysavio.content.contentclass.service;

import com.sysavio.metadatamanager.customfield.model.CustomFieldGroup;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless(name = "CustomFieldManagerService")
public class CustomFieldManagerService implements ICustomFieldManager {

	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;

	@SuppressWarnings("unchecked")
	public List<CustomFieldGroup> getAllGroups() {
		// fields fetched with the groups, so the list can be read after the transaction
		return entityManager.createQuery(
				"select distinct g from CustomFieldGroup g left join fetch g.customFieldList order by g.id")
				.getResultList();
	}
}
