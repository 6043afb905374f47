// Stand-in for the platform title filter's criteria mode: whether a filter applies to master titles or series.
package com.sysavio.cms.titlefilter;

/**
 * Kind of title a filter selects: ordinary (master) titles or series titles.
 */
public enum CriteriaMode {
	MASTER,
	SERIES
}
