// Stand-in for the platform's site manager contract: reads sites and the site a title copy is on.
package com.ericsson.cms.sites.core;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.Site;

import javax.ejb.Local;

@Local
public interface ISiteManager {

    /**
     * @return the site with this id, or null
     */
    Site getSite(Integer siteId);

    /**
     * @return the distribution site the title (a site copy) is on, or null
     */
    DistributionSite getAssociatedDistributionSite(Long titleId);

    /**
     * @return the id of the distribution site the title is on, or null
     */
    Integer getDistributionSiteId(Long titleId);
}
