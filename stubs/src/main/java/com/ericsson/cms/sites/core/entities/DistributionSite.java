// Stand-in for the platform's distribution site: a site that titles are distributed to.
package com.ericsson.cms.sites.core.entities;

/**
 * A site titles are copied to (site_type DISTRIBUTION). It may belong to a logical site.
 */
public class DistributionSite extends Site {
    private static final long serialVersionUID = 1L;

    public DistributionSite() {
    }

    /**
     * @return the logical site among this site's parents, or null when it has none
     */
    public LogicalSite getParent() {
        if (getSiteParents() != null) {
            for (Site parent : getSiteParents()) {
                if (parent instanceof LogicalSite) {
                    return (LogicalSite) parent;
                }
            }
        }
        return null;
    }
}
