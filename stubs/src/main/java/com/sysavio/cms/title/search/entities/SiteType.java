// Stand-in for the title search's site type: which kind of site the site ids given to a search are.
package com.sysavio.cms.title.search.entities;

public enum SiteType {
	DISTRIBUTION_SITE
}
