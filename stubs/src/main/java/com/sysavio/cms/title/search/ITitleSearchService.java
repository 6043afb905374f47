// Stand-in for the platform's title search contract.
package com.sysavio.cms.title.search;

import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.SearchColumn;
import com.ericsson.cms.search.TitleSearchResult;
import com.sysavio.cms.title.search.entities.SiteType;
import com.sysavio.cms.titlefilter.TitleFilter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Master titles are the titles that are not copies; site titles are the copies of titles made
 * for distribution sites.
 */
@Local
public interface ITitleSearchService {

	/**
	 * @param sorting unused here (always null from the engine)
	 * @param columns fields whose values each row carries; null for none
	 * @return the titles of the filter's criteria mode matching the filter
	 */
	TitleSearchResult getSearchResults(TitleFilter filter, Object sorting, List<SearchColumn> columns);

	/**
	 * @return the master titles, and the site titles of the given sites, matching the filter
	 */
	Collection<Long> geAllTitlesIds(TitleFilter filter, Set<Integer> siteIds, SiteType siteType);

	/**
	 * @return the master titles matching the criteria
	 */
	Collection<Long> getTitleIds(ExpNode criteria);

	/**
	 * @return the site titles of the given sites matching the criteria
	 */
	Collection<Long> getSiteTitleIds(ExpNode criteria, Set<Integer> siteIds, SiteType siteType);

	/**
	 * Same as {@link #getTitleIds(ExpNode)}.
	 */
	Collection<Long> getMasterTitleIdsFromES(ExpNode criteria);

	/**
	 * Same as {@link #getSiteTitleIds(ExpNode, Set, SiteType)}.
	 */
	Collection<Long> getSiteTitleIdsfromES(ExpNode criteria, Set<Integer> siteIds, SiteType siteType);
}
