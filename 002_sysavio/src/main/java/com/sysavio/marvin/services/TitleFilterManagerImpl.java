/*
 * Deletes, lists, loads and saves title filters through the rulesds persistence unit, with each
 * method limited to the RulesManagement role for its action. Deletion by id loads the entity with
 * find first and passes it to the entity overload, since remove works on a managed instance.
 */
package com.sysavio.marvin.services;

import com.sysavio.cms.rules.service.category.ITitleFilterManager;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TreTitleFilter;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class TitleFilterManagerImpl implements ITitleFilterManager {

	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;
	
	@RolesAllowed("RulesManagement_Delete")
	public void deleteTitleFilter(int titleFilterId) {
		// find returns null for an unknown or removed id, and there is then nothing to delete.
		TreTitleFilter titleFilter = 
			entityManager.find(TreTitleFilter.class, titleFilterId);
		if (titleFilter != null) {
			this.deleteTitleFilter(titleFilter);
		}
	}

	@RolesAllowed("RulesManagement_Delete")
	public void deleteTitleFilter(TreTitleFilter titleFilter) {
		// The entity must be managed in this persistence context; remove throws
		// IllegalArgumentException for a detached instance.
		entityManager.remove(titleFilter);
	}

	@RolesAllowed("RulesManagement_View")
	@SuppressWarnings("unchecked")
	public List<TreTitleFilter> getTitleFilters() {
		Query query = entityManager.createQuery("select tf FROM TitleFilter tf");
		return (List<TreTitleFilter>)query.getResultList();
	}

	@RolesAllowed("RulesManagement_View")
	public TreTitleFilter getTitleFilter(int TitleFilterId) {
		Query query = entityManager.createQuery("select tf FROM TitleFilter tf where titleFilterId = :tfid");
		query.setParameter("tfid", TitleFilterId);
		// getSingleResult throws NoResultException when no filter has the id and
		// NonUniqueResultException when several do.
		TreTitleFilter result = (TreTitleFilter)query.getSingleResult();
		return result;
	}

	@RolesAllowed("RulesManagement_Modify")
	public void saveTitleFilter(TreTitleFilter titleFilter) {
		entityManager.persist(titleFilter);
	}

}
