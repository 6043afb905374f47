// Stand-in for the platform's MSO manager bean (cms/MSOManager/local): answers from tables mso, site_mso and site_title.
package com.ericsson.cms.sites.core.mediapath;

import com.ericsson.cms.sites.core.entities.mediapath.MSO;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * A distribution site serves the MSOs listed for it in table site_mso.
 */
@Stateless(name = "MSOManager")
public class MSOManager implements IMSOManager {

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

    @Override
    public MSO getMSOById(Integer msoId) {
        return entityManager.find(MSO.class, msoId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MSO> getMSOsForSiteTitle(Long siteTitleId) {
        return entityManager.createNativeQuery("select m.* from mso m join site_mso sm on sm.mso_id = m.id "
                + "join site_title st on st.site_id = sm.site_id where st.title_id = ?1 order by m.id", MSO.class)
                .setParameter(1, siteTitleId).getResultList();
    }
}
