// Stand-in for the platform's MSO manager contract: reads MSOs.
package com.ericsson.cms.sites.core.mediapath;

import com.ericsson.cms.sites.core.entities.mediapath.MSO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IMSOManager {

    /**
     * @return the MSO with this id, or null
     */
    MSO getMSOById(Integer msoId);

    /**
     * @return the MSOs served by the distribution site the title (a site copy) is on
     */
    List<MSO> getMSOsForSiteTitle(Long siteTitleId);
}
