// Stand-in for the platform's site manager bean (cms/SiteManager/local): answers from tables site and site_title.
package com.ericsson.cms.sites.core;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.Site;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * A title is on a distribution site when table site_title holds the pair (title_id, site_id).
 */
@Stateless(name = "SiteManager")
public class SiteManager implements ISiteManager {

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

    @Override
    public Site getSite(Integer siteId) {
        return entityManager.find(Site.class, siteId);
    }

    @Override
    public DistributionSite getAssociatedDistributionSite(Long titleId) {
        List<?> siteIds = entityManager.createNativeQuery("select site_id from site_title where title_id = ?1")
                .setParameter(1, titleId).getResultList();
        if (siteIds.isEmpty()) {
            return null;
        }
        Site site = getSite(((Number) siteIds.get(0)).intValue());
        return site instanceof DistributionSite ? (DistributionSite) site : null;
    }

    @Override
    public Integer getDistributionSiteId(Long titleId) {
        DistributionSite site = getAssociatedDistributionSite(titleId);
        return site == null ? null : site.getId();
    }
}
