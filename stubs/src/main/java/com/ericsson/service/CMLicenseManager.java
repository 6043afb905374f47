// Stand-in for the platform's content-licence manager bean (cms/CMLicenseManager/local): licences are rows of table content_license.
package com.ericsson.service;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless(name = "CMLicenseManager")
public class CMLicenseManager implements ICMLicenseManager {

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

    @Override
    public License findById(Long licenseId) {
        List<?> names = entityManager.createNativeQuery("select name from content_license where id = ?1")
                .setParameter(1, licenseId).getResultList();
        if (names.isEmpty()) {
            return null;
        }
        String name = (String) names.get(0);
        return () -> name;
    }
}
