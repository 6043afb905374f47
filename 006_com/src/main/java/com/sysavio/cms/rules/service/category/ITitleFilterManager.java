/*
 * Local EJB contract for reading one or all TreTitleFilter records, saving one, and deleting one
 * either as an object or by its integer id.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TreTitleFilter;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ITitleFilterManager {

	public abstract TreTitleFilter getTitleFilter(int titleFilterId);

	public abstract List<TreTitleFilter> getTitleFilters();

	public abstract void saveTitleFilter(TreTitleFilter titleFilter);

	public abstract void deleteTitleFilter(TreTitleFilter titleFilter);

	public abstract void deleteTitleFilter(int titleFilterId);
}
