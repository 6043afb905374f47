// Stand-in for the platform's logical site: a site that groups other sites.
package com.ericsson.cms.sites.core.entities;

/**
 * A grouping of sites (site_type LOGICAL); its members are its site children.
 */
public class LogicalSite extends Site {
    private static final long serialVersionUID = 1L;

    public LogicalSite() {
    }
}
