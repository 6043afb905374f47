// Stand-in for the platform's category manager: the defined categories are the rows of table category (column path).
package com.ericsson.cms.categorymgmt.service;

import com.ericsson.cms.categorymgmt.exception.CategoryManagerException;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

@Stateless(name = "CategoryManager")
public class CategoryManager implements ICategoryManagerLocal {

	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;

	public boolean isCategoryExists(String categoryPath) throws CategoryManagerException {
		try {
			Number count = (Number) entityManager
					.createNativeQuery("select count(*) from category where path = ?1")
					.setParameter(1, categoryPath)
					.getSingleResult();
			return count.longValue() > 0;
		} catch (PersistenceException e) {
			throw new CategoryManagerException("Could not read category " + categoryPath, e);
		}
	}
}
