// Stand-in for the platform's category manager contract.
package com.ericsson.cms.categorymgmt.service;

import com.ericsson.cms.categorymgmt.exception.CategoryManagerException;

import javax.ejb.Local;

@Local
public interface ICategoryManagerLocal {

	/**
	 * @param categoryPath full path of a category, names joined by "/", e.g. "Movies/Action"
	 * @return true when the category is defined
	 */
	boolean isCategoryExists(String categoryPath) throws CategoryManagerException;
}
